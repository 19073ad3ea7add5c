/*
 * Checks the sorter's release rule with hand-made arrival times: nothing leaves before the delay,
 * and a due packet takes along every held packet whose timecode is up to its own, sorted.
 */
package com.lanteza.wms.stream.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.lanteza.wms.amf.AMFPacket;

import java.util.List;

import org.junit.Test;

public class LiveReceiverPacketSorterTest
{
	private static AMFPacket packet(int type, long timecode)
	{
		return new AMFPacket(type, 1, 0, timecode, timecode);
	}

	@Test
	public void packetsLeaveInTimecodeOrderOnceTheyWaitedTheDelay()
	{
		LiveReceiverPacketSorter sorter = new LiveReceiverPacketSorter();
		AMFPacket video40 = packet(9, 40);
		AMFPacket audio20 = packet(8, 20);
		AMFPacket data30 = packet(18, 30);
		sorter.addVideo(video40, 1000);
		sorter.addAudio(audio20, 1010);
		sorter.addData(data30, 1020);

		// Cutoff 950: no packet arrived by then, so nothing is due.
		assertEquals(0, sorter.getPackets(1050, 100).size());

		// Cutoff 1000: video40 is due, and its timecode 40 covers all three packets, which leave
		// as 20, 30, 40.
		List<?> out = sorter.getPackets(1100, 100);
		assertEquals(3, out.size());
		assertSame(audio20, out.get(0));
		assertSame(data30, out.get(1));
		assertSame(video40, out.get(2));
		assertEquals(0, sorter.getPackets(2000, 100).size());
	}

	@Test
	public void laterPacketsStayUntilTheirOwnDelay()
	{
		LiveReceiverPacketSorter sorter = new LiveReceiverPacketSorter();
		AMFPacket first = packet(8, 100);
		AMFPacket later = packet(8, 200);
		AMFPacket sameTimecode = packet(9, 100);
		sorter.addPacket(first, 0);
		sorter.addPacket(later, 90);
		sorter.addPacket(sameTimecode, 95);

		// Cutoff 0: only first is due; sameTimecode also has timecode 100 and leaves with it,
		// while later at 200 stays.
		List<?> out = sorter.getPackets(100, 100);
		assertEquals(2, out.size());
		assertSame(first, out.get(0));
		assertSame(sameTimecode, out.get(1));

		out = sorter.getPackets(190, 100);
		assertEquals(1, out.size());
		assertSame(later, out.get(0));
	}
}
