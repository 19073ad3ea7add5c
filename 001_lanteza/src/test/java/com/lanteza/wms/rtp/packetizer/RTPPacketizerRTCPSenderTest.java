/*
 * Checks that RTPPacketizerRTCPSender writes an RTCP sender report for an interleaved track, then
 * holds back the next one until its interval has passed. The track belongs to a stream with a
 * session, uses channel 3 for RTCP and a 90 kHz timescale. The report goes to a
 * ByteArrayOutputStream behind the 4-byte interleave header.
 */
package com.lanteza.wms.rtp.packetizer;

import static org.junit.Assert.assertEquals;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class RTPPacketizerRTCPSenderTest
{
	@Test
	public void senderReportGoesOutInterleavedOncePerInterval()
	{
		RTPStream stream = new RTPStream(null, "1");
		stream.setSession(new RTPSession("session1"));
		RTPTrack track = new RTPTrack("trackID=1");
		stream.addTrack(track);
		track.setInterleaved(true);
		track.setRTCPOutPortNum(3);
		track.setTimescale(90000);

		RTPPacketizerRTCPSender sender = new RTPPacketizerRTCPSender();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int written = sender.sendRTCP(out, new RTPPacketizerMPEG4AAC(), null, track, null, 2000);

		byte[] b = out.toByteArray();
		// 4 bytes for '$', channel and length, then a 28-byte SR with no report blocks. Its length
		// field of 6 counts 32-bit words minus one.
		assertEquals(32, written);
		assertEquals(32, b.length);
		assertEquals('$', b[0]);
		assertEquals(3, b[1]); // RTCP channel
		assertEquals(28, ((b[2] & 0xff) << 8) | (b[3] & 0xff));
		assertEquals(0x80, b[4] & 0xff);
		assertEquals(200, b[5] & 0xff); // SR
		assertEquals(6, b[7]);
		assertEquals(track.getSSRC(), BufferUtils.byteArrayToLong(b, 8, 4));
		// 2000 ms × 90000 / 1000 = 180000.
		assertEquals(180000L, BufferUtils.byteArrayToLong(b, 20, 4)); // 2000 ms at 90 kHz
		assertEquals(0L, BufferUtils.byteArrayToLong(b, 24, 4)); // packets sent
		long ntpSeconds = BufferUtils.byteArrayToLong(b, 12, 4);
		// NTP seconds are the wall clock plus the offset from the Unix epoch to the NTP epoch,
		// checked within 2 s.
		assertEquals(System.currentTimeMillis() / 1000L + 2208988800L, ntpSeconds, 2);

		// the next report waits for the interval
		assertEquals(0, sender.sendRTCP(out, new RTPPacketizerMPEG4AAC(), null, track, null, 2040));
		assertEquals(32, out.size());
	}
}
