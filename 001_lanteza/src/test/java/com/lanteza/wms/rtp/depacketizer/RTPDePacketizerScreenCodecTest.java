package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.util.Arrays;

import org.junit.Test;

public class RTPDePacketizerScreenCodecTest
{
	// RTP header, the start/end flags byte, a byte the depacketizer skips, then the payload
	private static byte[] rtp(int seq, long timestamp, int flags, byte[] payload)
	{
		byte[] b = new byte[12 + 2 + payload.length];
		b[0] = (byte)0x80;
		b[3] = (byte)seq;
		BufferUtils.longToByteArray(timestamp, b, 4, 4);
		b[12] = (byte)flags;
		System.arraycopy(payload, 0, b, 14, payload.length);
		return b;
	}

	@Test
	public void frameAfterALostEndPacketIsWrittenAlone() throws Exception
	{
		RecordingStream recorder = new RecordingStream();
		RTPTrack track = recorder.videoTrack();
		RTPDePacketizerScreenCodec dePacketizer = new RTPDePacketizerScreenCodec();
		dePacketizer.init(null, null);
		dePacketizer.startup(track);

		// frame one starts in packet 1 and goes on in 2; its end packet 3 is lost; packet 4 is all of frame two
		byte[][] packets = { rtp(1, 0, 0x40, new byte[]{1, 1}), rtp(2, 0, 0x00, new byte[]{2, 2}), rtp(4, 9000, 0x60, new byte[]{4, 4}) };
		for (byte[] packet : packets)
			dePacketizer.handleRTPPacket(null, track, packet, 0, packet.length);

		assertEquals(1, recorder.packets.size());
		assertEquals(100L, (long) recorder.timecodes.get(0));
		byte[] written = recorder.packets.get(0).toByteArray();
		assertArrayEquals(new byte[]{4, 4}, Arrays.copyOfRange(written, 1, written.length));
	}
}
