/*
 * Collects the time spans recorded for one stream together with the gaps between them, and answers
 * range questions on a chosen time scale. Spans keep insertion order, and the first and last
 * lookups treat that order as chronological. Gaps are kept in their natural sort order. Index
 * access goes through get, which turns out-of-range errors into null, so on an empty collection
 * the earliest and latest queries return -1. getSpansAndGaps merges both into one sequence ordered
 * by start time.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.TimeMapRecord;

import java.util.ArrayList;
import java.util.Collection;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Holds a list of chunk spans and a sorted set of span gaps.
 *
 */



public class DvrChunkSpans
{
	public ArrayList<DvrChunkSpan> spans = new ArrayList<DvrChunkSpan>();
	/**
	 * A TreeSet drops any gap that compares equal to one already present.
	 */
	public TreeSet<DvrSpanGap> gaps = new TreeSet<DvrSpanGap>();
	public String identifier;

	/**
	 * Just sets the DvrChunkSpans identifier
	 * 
	 * @param identifier
	 */
	public DvrChunkSpans(String identifier)
	{
		this.identifier = identifier;
	}


	public void addSpan(DvrChunkSpan newSpan)
	{
		this.spans.add(newSpan);
	}

	public int size()
	{
		return this.spans.size();
	}

	/**
	 * Returns null instead of throwing when the index is out of range.
	 */
	public DvrChunkSpan get(int index)
	{
		DvrChunkSpan result = null;
		try
		{
			result = this.spans.get(index);
		}
		catch (Exception ex)
		{
		}
		return result;
	}

	public void addGap(DvrSpanGap gap)
	{
		this.gaps.add(gap);
	}


	public TreeSet<DvrSpanGap> getGaps()
	{
		return gaps;
	}


	public ArrayList<DvrChunkSpan> getSpans()
	{
		return spans;
	}


	/**
	 * Tests the given span against the range from the first span's start to the last span's end on
	 * the chosen scale. Ranges that merely touch count as outside: with spans covering 1000 to
	 * 5000, a span starting at 5000 gives true, and so does one starting at 800 with duration 200,
	 * since it ends at 1000.
	 */
	public boolean fallsOutside(DvrChunkSpan trackTimeSpan, IDvrConstants.DvrTimeScale ts)
	{
		long startTime = -1;
		long endTime = -1;
		long thisStartTime = -1;
		long thisEndTime = -1;
		
		
		
		boolean result = false;
		
		// Despite its name this is the last span in the list.
		DvrChunkSpan penultimate = this.get(this.size()-1);
		switch (ts)
		{
		case DVR_TIME:
			startTime = trackTimeSpan.dvrTime;
			endTime = startTime + trackTimeSpan.duration;
			
			
			thisStartTime = this.get(0).dvrTime;
			
			thisEndTime = penultimate.dvrTime + penultimate.duration;
			break;
		case PACKET_TIME:
			startTime = trackTimeSpan.packetTimecode;
			endTime = startTime + trackTimeSpan.duration;
			
			thisStartTime = this.get(0).packetTimecode;
			thisEndTime = penultimate.packetTimecode+penultimate.duration;
			break;
			
		case UTC_TIME:
			startTime = trackTimeSpan.utcTimecode;
			endTime = startTime + trackTimeSpan.duration;

			thisStartTime = this.get(0).utcTimecode;
			thisEndTime = penultimate.utcTimecode+penultimate.duration;
			break;
		}
		
		// The span falls outside if it starts at or after the end of these spans,
		// or ends at or before their beginning
		
			
		if (startTime >= thisEndTime)  // setting the result to true
		{
			result=true;
		}

		if (endTime <= thisStartTime)  // setting the result to true
		{
			result = true;
		}
		return result;
	}

	public long getEarliestTime(IDvrConstants.DvrTimeScale timescale)
	{
		long result = -1;
		
		TimeMapRecord first = getFirstSpan();
		if (first == null)
			return -1;
			
		switch (timescale)
		{
		case DVR_TIME:
			result = first.dvrTime;
			break;
		case PACKET_TIME:
			result = first.packetTimecode;
			break;
		case UTC_TIME:
			result = first.utcTimecode;
			break;
		}
		return result;
	}
	
	
	public DvrChunkSpan getFirstSpan()
	{
		return this.get(0);
	}

	public DvrChunkSpan getLastSpan()
	{
		return this.get(this.size()-1);
	}

	/**
	 * End of the last span: for a last span at UTC 10000 with duration 2000, UTC_TIME gives 12000.
	 */
	public long getLatestTime(IDvrConstants.DvrTimeScale ts)
	{
		long result = -1;
		DvrChunkSpan latest = getLastSpan();
		if (latest == null)
			return -1;
		long duration = latest.duration;
		
		switch (ts)
		{
		case DVR_TIME:
			result = latest.dvrTime + duration;
			break;
		case PACKET_TIME:
			result = latest.packetTimecode + duration;
			break;
		case UTC_TIME:
			result = latest.utcTimecode + duration;
			break;
		}
		return result;
		
	}

	/**
	 * Any scale other than PACKET_TIME, DVR_TIME included, keys spans by UTC time. Gaps are put
	 * after the spans, so a gap starting at the same key replaces that span. The result is a view
	 * of a local TreeMap, in ascending key order.
	 */
	public Collection<Object> getSpansAndGaps(IDvrConstants.DvrTimeScale timeScale)
	{
		TreeMap<Long,Object> spansAndGaps = new TreeMap<Long, Object>();
		
		for (DvrChunkSpan chunkSpan : spans)
		{
			if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
				spansAndGaps.put(chunkSpan.packetTimecode, chunkSpan);
			else
				spansAndGaps.put(chunkSpan.utcTimecode, chunkSpan);
		}
		
		for (DvrSpanGap spanGap : gaps)
		{
			spansAndGaps.put(spanGap.startTime, spanGap);
		}

		Collection<Object> result = spansAndGaps.values(); 
		return result;		
	}
	

	


	private long bitrate;


	/**
	 * The argument is unboxed into a primitive field, so callers must pass a non-null value.
	 */
	public void setBitrate(Long bitrate)
	{
		this.bitrate = bitrate;
	}

	public long getBitrate()
	{
		return this.bitrate;
	}
	

}
