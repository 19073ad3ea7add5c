/*
 * Buffers packets together with their arrival time and releases them in timecode order: the add
 * calls only append, and getPackets decides what leaves. Both paths are synchronized on the
 * sorter, so packets can be added from one thread while another collects them.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Puts packets that arrive out of order back in timecode order. A packet is held until it has
 * waited the sort delay; then it goes out together with every held packet whose timecode is not
 * after its own, sorted by timecode (packets with equal timecodes keep their arrival order).
 */
public class LiveReceiverPacketSorter
{
	private List<SortEntry> entries = new ArrayList<SortEntry>();

	private static class SortEntry
	{
		AMFPacket packet;
		long arrivalTime;

		SortEntry(AMFPacket packet, long arrivalTime)
		{
			this.packet = packet;
			this.arrivalTime = arrivalTime;
		}
	}

	private static final Comparator<SortEntry> ORDER = new Comparator<SortEntry>()
	{
		public int compare(SortEntry a, SortEntry b)
		{
			return Long.compare(a.packet.getAbsTimecode(), b.packet.getAbsTimecode());
		}
	};

	public void addAudio(AMFPacket packet, long currentTime)
	{
		addPacket(packet, currentTime);
	}

	public void addVideo(AMFPacket packet, long currentTime)
	{
		addPacket(packet, currentTime);
	}

	public void addData(AMFPacket packet, long currentTime)
	{
		addPacket(packet, currentTime);
	}

	public synchronized void addPacket(AMFPacket packet, long currentTime)
	{
		entries.add(new SortEntry(packet, currentTime));
	}

	/**
	 * Returns the packets that are due at currentTime with the given sort delay (ms), in timecode order.
	 */
	@SuppressWarnings("rawtypes")
	public synchronized List getPackets(long currentTime, int sortDelay)
	{
		List<AMFPacket> ret = new ArrayList<AMFPacket>();

		// Example: with a delay of 100 at time 100 the cutoff is 0, so a packet that arrived at 0
		// is due and one that arrived at 90 is not.
		long cutoff = currentTime - sortDelay;
		boolean due = false;
		// The highest timecode among the due packets; every held packet at or below it leaves now,
		// even one that has not waited the delay, so nothing that leaves later can have an earlier
		// timecode.
		long releaseTC = Long.MIN_VALUE;
		for(SortEntry entry : entries)
		{
			if (entry.arrivalTime <= cutoff)
			{
				due = true;
				releaseTC = Math.max(releaseTC, entry.packet.getAbsTimecode());
			}
		}

		// This also covers an empty sorter: no packet is due, so an empty list comes back.
		if (!due)
			return ret;

		List<SortEntry> released = new ArrayList<SortEntry>();
		Iterator<SortEntry> iter = entries.iterator();
		while(iter.hasNext())
		{
			SortEntry entry = iter.next();
			if (entry.packet.getAbsTimecode() <= releaseTC)
			{
				released.add(entry);
				iter.remove();
			}
		}

		// a stable sort: packets with equal timecodes keep their arrival order
		Collections.sort(released, ORDER);
		for(SortEntry entry : released)
			ret.add(entry.packet);

		return ret;
	}
}
