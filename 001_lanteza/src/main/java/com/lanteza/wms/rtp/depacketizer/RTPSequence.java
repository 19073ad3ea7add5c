/*
 * Turns each packet's 16-bit sequence into a running long value. The first packet seeds it, and
 * each later packet takes the value nearest to the previous one.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.rtp.model.RTPTrack;

/**
 * Extends the 16-bit RTP sequence number of each packet over rollovers
 */
public class RTPSequence
{
	private long value = -1;

	public void handleRTPPacket(RTPTrack track, byte[] data, int offset, int length)
	{
		if (length < 4)
			return;
		int seq16 = BufferUtils.byteArrayToInt(data, offset + 2, 2);
		if (value == -1)
		{
			value = seq16;
			return;
		}
		long cycles = value & ~0xffffL;
		long candidate = cycles | seq16;
		long delta = candidate - value;
		// Example: value 65535 and seq 3 give candidate 3 and delta -65532, so the new value
		// becomes 65539.
		if (delta < -0x8000)
			candidate += 0x10000;
		else if (delta > 0x8000 && candidate >= 0x10000)
			candidate -= 0x10000;
		value = candidate;
	}

	public long longValue()
	{
		return value;
	}
}
