/*
 * Builds RTCP sender report packets and converts Java millisecond timestamps to 64-bit NTP form.
 * createSenderReport copies a template byte array, then writes the track's SSRC, an NTP timestamp,
 * an RTP timestamp, and the packet and octet counts into it at fixed offsets. toNtpTime produces
 * values in the 64-bit form that the report's NTP field holds.
 */
package com.lanteza.wms.util;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPTrack;

public class RTCPUtils
{	
	/**
	 * Java epoch milliseconds at which the 32-bit NTP seconds count wraps: 2^32 s minus 2208988800
	 * s, which gives 2085978496 s.
	 */
	protected static final long msb0baseTime = 2085978496000L;
	/**
	 * The NTP epoch in Java epoch milliseconds, 2208988800 seconds before the Java epoch.
	 */
	protected static final long msb1baseTime = -2208988800000L;
	
	public static final byte[] SR_PACKET = new byte[] {};
	
	/**
	 * After the 4-byte header, the SSRC goes in bytes 4-7, the NTP timestamp in 8-15, the RTP
	 * timestamp in 16-19, the packet count in 20-23 and the octet count in 24-27. On an exception
	 * the error is logged and the array as filled so far is returned.
	 */
	public static byte[] createSenderReport(RTPTrack rtpTrack, long ntpTS, long rtpTS, long packetCount, long octetCount)
	{
		byte[] sr = null;
		
		try
		{
			sr = new byte[SR_PACKET.length];
			System.arraycopy(SR_PACKET, 0, sr, 0, sr.length);
			
			long ssrc = rtpTrack.getSSRC();
			int offset = 4;
			BufferUtils.longToByteArray(ssrc, sr, offset,4);
			offset += 4;
			
			BufferUtils.longToByteArray(ntpTS, sr, offset,8);
			offset += 8;

			BufferUtils.longToByteArray(rtpTS, sr, offset,4);
			offset += 4;

			BufferUtils.longToByteArray(packetCount, sr, offset,4);
			offset += 4;
		
			BufferUtils.longToByteArray(octetCount, sr, offset,4);
		}
		catch (Exception e)
		{
	       	WMSLoggerFactory.getLogger(RTCPUtils.class).error(com.lanteza.io.FileChunk.valueOf(776 / 164,"")+e.toString());
			e.printStackTrace();
		}
		
		return sr;
	}

	public static long toNtpTime(long time)
	{
		// Times before the wrap point are counted from the NTP epoch and get the top seconds bit
		// set; later times are counted from the wrap point with that bit clear.
		boolean msb0 = time < msb0baseTime;
	    long base = msb0?msb1baseTime:msb0baseTime;
	    time -= base;
	    // Scales the millisecond remainder to a 32-bit fraction: 500 ms gives 500 * 2^32 / 1000 =
	    // 0x80000000.
	    long partial = (time % 1000) * 0x100000000L / 1000;
	    // Example: time 0 gives 2208988800 seconds, which is 0x83AA7E80, so OR-ing the top bit
	    // changes nothing and the result is 0x83AA7E80 << 32 with a zero fraction.
	    long ntpTime = (time / 1000) | (msb0?0x80000000L:0);
	    ntpTime <<= 32;
	    ntpTime |= partial;
		return ntpTime;
	}

}
