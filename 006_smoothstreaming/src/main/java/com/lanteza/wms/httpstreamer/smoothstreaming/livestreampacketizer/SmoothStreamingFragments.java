/*
 * Keeps one live track's finished fragments in start-time order, with every access guarded by one
 * lock. addFragment stores fragments and records the latest media info. trim drops old ones, and
 * the query methods return time spans, manifest time lists or a fragment's bytes. Durations and
 * tolerances given in milliseconds are converted to timecode units with
 * LiveStreamPacketizerSmoothStreaming.MILLISTOSILVERLIGHT.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * The finished live fragments of one track (8 audio, 9 video, 18 data), by start time (100ns units).
 * trim() keeps the fragments of the buffer/manifest window (and at least the minimum fragment counts).
 */
public class SmoothStreamingFragments
{
	private int type = 0;
	/**
	 * Exposed through getLock so callers can hold it across several calls.
	 */
	private Object lock = new Object();
	private SortedMap<Long, SmoothStreamingFragment> fragments = new TreeMap<Long, SmoothStreamingFragment>();
	private SmoothStreamingMediaInfoAudio mediaInfoAudio = null;
	private SmoothStreamingMediaInfoVideo mediaInfoVideo = null;

	/**
	 * Target durations are in milliseconds, and trim uses the larger of the two.
	 */
	private int smoothBufferTargetDuration = 50000;
	private int smoothManifestTargetDuration = 24000;
	private int smoothBufferMinFragmentCount = 4;
	private int smoothManifestMinFragmentCount = 4;
	private String contextStr = "";

	public SmoothStreamingFragments(int type)
	{
		this.type = type;
	}

	public int getType()
	{
		return type;
	}

	public Object getLock()
	{
		return lock;
	}

	public void addFragment(long startTimecode, SmoothStreamingFragment fragment)
	{
		synchronized (lock)
		{
			// A fragment with the same start time replaces the old one. Media info is kept from
			// the latest fragment that carries it.
			fragments.put(new Long(startTimecode), fragment);
			if (fragment.getMediaInfoAudio() != null)
				mediaInfoAudio = fragment.getMediaInfoAudio();
			if (fragment.getMediaInfoVideo() != null)
				mediaInfoVideo = fragment.getMediaInfoVideo();
		}
	}

	/**
	 * Drops the oldest fragments that end before the window (the longer of the buffer and manifest target
	 * durations) counted back from the last start time, or from minStartTimecode when that is earlier,
	 * so that audio and video keep the same span; keeps at least the larger minimum fragment count.
	 */
	public void trim(long minStartTimecode)
	{
		synchronized (lock)
		{
			if (fragments.isEmpty())
				return;

			long reference = fragments.lastKey().longValue();
			// A minStartTimecode of zero or less is ignored.
			if (minStartTimecode > 0 && minStartTimecode < reference)
				reference = minStartTimecode;

			long window = ((long) Math.max(smoothBufferTargetDuration, smoothManifestTargetDuration)) * LiveStreamPacketizerSmoothStreaming.MILLISTOSILVERLIGHT;
			int minCount = Math.max(smoothBufferMinFragmentCount, smoothManifestMinFragmentCount);

			// Only the oldest fragments are removed, one at a time. With a last start of 100 s and
			// a 50 s window, fragments ending before 50 s go while more than the minimum count
			// remain.
			while (fragments.size() > minCount)
			{
				Long firstKey = fragments.firstKey();
				SmoothStreamingFragment first = fragments.get(firstKey);
				if (first.getStopTimecode() >= reference - window)
					break;
				fragments.remove(firstKey);
			}
		}
	}

	public void clear()
	{
		synchronized (lock)
		{
			fragments.clear();
		}
	}

	public int size()
	{
		synchronized (lock)
		{
			return fragments.size();
		}
	}

	public long getLastStartTimecode()
	{
		synchronized (lock)
		{
			return fragments.isEmpty() ? -1 : fragments.lastKey().longValue();
		}
	}

	// total span from the first start to the last stop
	public long getDuration()
	{
		synchronized (lock)
		{
			if (fragments.isEmpty())
				return 0;
			// For example, a first start of 10 s and a last stop of 60 s give 50 s.
			return fragments.get(fragments.lastKey()).getStopTimecode() - fragments.firstKey().longValue();
		}
	}

	/**
	 * {first start, last stop, span of the last minFragmentCount fragments}, or null when empty.
	 */
	public long[] getStartStopTimecodes(int minFragmentCount)
	{
		synchronized (lock)
		{
			if (fragments.isEmpty())
				return null;

			List<SmoothStreamingFragment> list = new ArrayList<SmoothStreamingFragment>(fragments.values());
			long start = list.get(0).getStartTimecode();
			long stop = list.get(list.size() - 1).getStopTimecode();
			// A count below 1 counts as 1. With 10 fragments and a count of 3, the span runs from
			// fragment 7's start to the last stop.
			int firstIndex = Math.max(0, list.size() - Math.max(1, minFragmentCount));
			long span = stop - list.get(firstIndex).getStartTimecode();
			return new long[] { start, stop, span };
		}
	}

	/**
	 * {start, stop} of each fragment that starts within [minTime, maxTime); when that gives fewer than
	 * minFragmentCount fragments, the last minFragmentCount fragments instead.
	 */
	public List<long[]> getTimeInfo(long minTime, long maxTime, int minFragmentCount)
	{
		List<long[]> ret = new ArrayList<long[]>();
		synchronized (lock)
		{
			List<SmoothStreamingFragment> list = new ArrayList<SmoothStreamingFragment>(fragments.values());
			for (SmoothStreamingFragment fragment : list)
			{
				long start = fragment.getStartTimecode();
				if (start >= minTime && start < maxTime)
					ret.add(new long[] { start, fragment.getStopTimecode() });
			}

			// The fallback is used only when more fragments exist than matched. With a count of 4
			// and 2 of 10 matched, fragments 6 to 9 are returned, and with fewer than 4 stored,
			// all of them are.
			if (ret.size() < minFragmentCount && ret.size() < list.size())
			{
				ret.clear();
				int firstIndex = Math.max(0, list.size() - minFragmentCount);
				for (int i = firstIndex; i < list.size(); i++)
					ret.add(new long[] { list.get(i).getStartTimecode(), list.get(i).getStopTimecode() });
			}
		}
		return ret;
	}

	public PacketFragmentList getFragmentBytes(long fragmentTime, boolean infoOnly)
	{
		return getFragmentBytes(fragmentTime, infoOnly, 0);
	}

	/**
	 * The bytes of the fragment that starts at fragmentTime (or within toleranceMillis of it); with infoOnly
	 * only its moof (the header without the 8-byte mdat header). Null when there is no such fragment.
	 */
	public PacketFragmentList getFragmentBytes(long fragmentTime, boolean infoOnly, int toleranceMillis)
	{
		SmoothStreamingFragment fragment = null;
		synchronized (lock)
		{
			fragment = fragments.get(new Long(fragmentTime));
			if (fragment == null && toleranceMillis > 0)
			{
				long tolerance = ((long) toleranceMillis) * LiveStreamPacketizerSmoothStreaming.MILLISTOSILVERLIGHT;
				long bestDelta = Long.MAX_VALUE;
				// The upper bound plus 1 makes both ends of the tolerance inclusive. The nearest
				// start wins, and on a tie the earlier start stays.
				for (SmoothStreamingFragment candidate : fragments.subMap(new Long(fragmentTime - tolerance), new Long(fragmentTime + tolerance + 1)).values())
				{
					long delta = Math.abs(candidate.getStartTimecode() - fragmentTime);
					if (delta < bestDelta)
					{
						bestDelta = delta;
						fragment = candidate;
					}
				}
			}
		}

		if (fragment == null)
			return null;

		PacketFragmentList src = fragment.getFragmentList();
		// Returns the fragment's own stored list.
		if (!infoOnly)
			return src;

		PacketFragmentList ret = new PacketFragmentList();
		List<IPacketFragment> list = src.getFragments();
		if (list.size() > 0)
		{
			IPacketFragment header = list.get(0);
			// Drops the 8-byte mdat header from the first fragment. A header of 8 bytes or less
			// gives an empty list.
			if (header.getLen() > 8)
				ret.addPacketFragment(new PacketFragment(header.getBuffer(), header.getOffset(), header.getLen() - 8));
		}
		return ret;
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}

	public void setSmoothBufferTargetDuration(int smoothBufferTargetDuration)
	{
		this.smoothBufferTargetDuration = smoothBufferTargetDuration;
	}

	public void setSmoothManifestTargetDuration(int smoothManifestTargetDuration)
	{
		this.smoothManifestTargetDuration = smoothManifestTargetDuration;
	}

	public void setSmoothBufferMinFragmentCount(int smoothBufferMinFragmentCount)
	{
		this.smoothBufferMinFragmentCount = smoothBufferMinFragmentCount;
	}

	public void setSmoothManifestMinFragmentCount(int smoothManifestMinFragmentCount)
	{
		this.smoothManifestMinFragmentCount = smoothManifestMinFragmentCount;
	}

	public String getContextStr()
	{
		return contextStr;
	}

	public void setContextStr(String contextStr)
	{
		this.contextStr = contextStr;
	}
}
