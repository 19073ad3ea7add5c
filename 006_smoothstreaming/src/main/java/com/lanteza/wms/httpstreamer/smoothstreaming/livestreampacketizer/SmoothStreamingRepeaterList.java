/*
 * Appends records under a lock supplied by the owner and numbers them 0, 1, 2 and so on. A reader
 * fetches every record after the last number it saw. trim only removes records from the front, so
 * a saved afterSeq keeps its meaning.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import java.util.ArrayList;
import java.util.List;

/**
 * The repeater records of one track of a live Smooth packetizer, numbered in the order added.
 * trim() drops the records before the oldest fragment start still inside the repeater window.
 */
public class SmoothStreamingRepeaterList
{
	private Object lock = null;
	private int type = 0;
	/**
	 * Starts at -1 so the first record gets 0, and a reader passing -1 gets every record.
	 */
	private long lastSequence = -1;
	private List<SmoothStreamingRepeaterHolder> items = new ArrayList<SmoothStreamingRepeaterHolder>();

	public SmoothStreamingRepeaterList(Object lock, int type)
	{
		this.lock = lock;
		this.type = type;
	}

	public int getType()
	{
		return type;
	}

	public void addRepeaterItem(SmoothStreamingRepeaterHolder item)
	{
		synchronized (lock)
		{
			lastSequence++;
			item.setSequence(lastSequence);
			items.add(item);
		}
	}

	public long getRepeaterLastSeqence()
	{
		synchronized (lock)
		{
			return lastSequence;
		}
	}

	// copies the records numbered after afterSeq
	public void getRepeaterItems(List<SmoothStreamingRepeaterHolder> list, long afterSeq)
	{
		synchronized (lock)
		{
			for (SmoothStreamingRepeaterHolder item : items)
			{
				if (item.getSequence() > afterSeq)
					list.add(item);
			}
		}
	}

	/**
	 * Keeps the records from the oldest fragment start (type 1) that lies within targetDuration (ms)
	 * of the reference time (the last fragment start, or minLastStartTimecode when that is earlier);
	 * at least minFragmentCount fragment starts are kept.
	 */
	public void trim(int minFragmentCount, int targetDuration, long minLastStartTimecode)
	{
		synchronized (lock)
		{
			List<Integer> startIndexes = new ArrayList<Integer>();
			for (int i = 0; i < items.size(); i++)
			{
				if (items.get(i).getRepeaterType() == SmoothStreamingRepeaterHolder.REPEATER_START)
					startIndexes.add(Integer.valueOf(i));
			}
			if (startIndexes.size() <= minFragmentCount)
				return;

			long reference = items.get(startIndexes.get(startIndexes.size() - 1).intValue()).getStartTime();
			if (minLastStartTimecode > 0 && minLastStartTimecode < reference)
				reference = minLastStartTimecode;
			long cutoff = reference - ((long) targetDuration) * LiveStreamPacketizerSmoothStreaming.MILLISTOSILVERLIGHT;

			int keepFrom = -1;
			int lastAllowed = startIndexes.size() - minFragmentCount;
			// Stopping at lastAllowed keeps at least minFragmentCount starts. With 6 starts and a
			// minimum of 4, lastAllowed is 2, so at most what precedes the third start is dropped.
			// If no start reaches the cutoff, keepFrom ends on that third start.
			for (int i = 0; i <= lastAllowed; i++)
			{
				int index = startIndexes.get(i).intValue();
				keepFrom = index;
				if (items.get(index).getStartTime() >= cutoff)
					break;
			}

			// A keepFrom of 0 means the first record is itself the kept start, so nothing is
			// cleared.
			if (keepFrom > 0)
				items.subList(0, keepFrom).clear();
		}
	}
}
