/*
 * Checks RTP sequence tracking and the RTCP receiver report block built from it. rtpPacket writes
 * a 12-byte RTP header carrying the given sequence number, timestamp and SSRC, big-endian.
 * RTPSequence and RTPReceiverReportHandler read these packets, and fillInRTCP writes the report
 * block from what has been seen.
 */
package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.BufferUtils;

import org.junit.Test;

public class RTPReceiverReportTest
{
	private static byte[] rtpPacket(int seq, long timestamp, long ssrc)
	{
		byte[] b = new byte[12];
		// 0x80 means RTP version 2 with no padding, no extension and no CSRCs.
		b[0] = (byte)0x80;
		b[2] = (byte)(seq >> 8);
		b[3] = (byte)seq;
		for (int i = 0; i < 4; i++)
		{
			b[4 + i] = (byte)(timestamp >> (24 - 8 * i));
			b[8 + i] = (byte)(ssrc >> (24 - 8 * i));
		}
		return b;
	}

	@Test
	public void sequenceRollsOverPast65535()
	{
		RTPSequence sequence = new RTPSequence();
		int[] seqs = {65534, 65535, 0, 1};
		long[] expected = {65534, 65535, 65536, 65537};
		for (int i = 0; i < seqs.length; i++)
		{
			sequence.handleRTPPacket(null, rtpPacket(seqs[i], 0, 1), 0, 12);
			// Sequence 0 after 65535 reads as 65536: the 16-bit number is extended by a cycle
			// count.
			assertEquals(expected[i], sequence.longValue());
		}
		// a late packet from before the wrap keeps its own cycle
		sequence.handleRTPPacket(null, rtpPacket(65535, 0, 1), 0, 12);
		assertEquals(65535, sequence.longValue());
	}

	@Test
	public void receiverReportBlockCarriesLossAndSequence()
	{
		RTPReceiverReportHandler handler = new RTPReceiverReportHandler();
		byte[] block = new byte[32];
		// Before any packet the handler has nothing to report and returns false.
		assertFalse(handler.fillInRTCP(block, 8, -1));

		// packets 65533..2 with 65535 and 1 lost: 6 expected, 4 received
		int[] seqs = {65533, 65534, 0, 2};
		for (int seq : seqs)
			handler.handleRTPPacket(null, null, rtpPacket(seq, 1000, 0x11223344L), 0, 12);

		assertTrue(handler.fillInRTCP(block, 8, 0x12345678L));
		assertEquals(0x11223344L, BufferUtils.byteArrayToLong(block, 8, 4));
		// Lost packets over expected, in 1/256 units: (2 << 8) / 6 = 85.
		assertEquals((2 << 8) / 6, block[12] & 0xff); // fraction lost
		assertEquals(2, BufferUtils.byteArrayToLong(block, 12, 4) & 0xffffff); // cumulative lost
		// One cycle, 0x10000, plus the highest sequence seen, 2.
		assertEquals(0x10002L, BufferUtils.byteArrayToLong(block, 16, 4)); // extended highest sequence: one cycle
		// The LSR field holds the value passed as the third argument.
		assertEquals(0x12345678L, BufferUtils.byteArrayToLong(block, 24, 4)); // LSR

		// nothing lost since the last report: fraction 0, cumulative stays
		handler.handleRTPPacket(null, null, rtpPacket(3, 1000, 0x11223344L), 0, 12);
		assertTrue(handler.fillInRTCP(block, 8, -1));
		assertEquals(0, block[12] & 0xff);
		assertEquals(2, BufferUtils.byteArrayToLong(block, 12, 4) & 0xffffff);
	}
}
