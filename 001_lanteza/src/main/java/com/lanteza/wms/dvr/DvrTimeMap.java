/*
 * Answers time-scale questions for a manifest from its time map channel. getTimeMap turns each
 * time map entry into a record. spans gives each record a length in DVR time, ending at the next
 * record or at the recording end found in the manifest. containsTime and toDvr search those spans
 * in the requested scale. Every query rebuilds the records and spans from the channel, so nothing
 * is cached and results follow the manifest as it grows or is purged. A null channel makes every
 * query empty, null or a pass-through.
 */
package com.lanteza.wms.dvr;

import java.util.ArrayList;
import java.util.List;

/**
 * The time map of a manifest: its time map entries (type 998) in DVR time order. Each record is valid from its
 * DVR time up to the next record's DVR time (the last one up to the end of the recording), and over that span
 * packet and UTC time advance with DVR time.
 */
public class DvrTimeMap implements IDvrTimeMap
{
	private final IDvrChannelManifest timeMapChannel;
	private final IDvrManifest manifest;

	public DvrTimeMap(IDvrChannelManifest timeMapChannel, IDvrManifest manifest)
	{
		this.timeMapChannel = timeMapChannel;
		this.manifest = manifest;
	}

	public List<TimeMapRecord> getTimeMap()
	{
		List<TimeMapRecord> result = new ArrayList<TimeMapRecord>();
		if (timeMapChannel == null)
			return result;
		for (DvrManifestEntry entry : timeMapChannel.getRecordedEntries())
		{
			if (entry instanceof DvrManifestTimeMapEntry)
			{
				TimeMapRecord record = ((DvrManifestTimeMapEntry)entry).getTimeMapping();
				// An entry without a stored mapping falls back to its own start timecode, packet
				// start and UTC start.
				if (record == null)
					record = new TimeMapRecord(entry.getStartTimecode(), entry.getPacketStartTime(), entry.getUtcStartTime());
				result.add(record);
			}
		}
		return result;
	}

	public DvrManifestEntry getRecordedEntryStartingBeforeTime(long time, boolean inclusive)
	{
		if (timeMapChannel == null)
			return null;
		return timeMapChannel.getRecordedEntryStartingBeforeTime(time, inclusive);
	}

	public DvrManifestEntry getLastRecordedEntry()
	{
		if (timeMapChannel == null)
			return null;
		return timeMapChannel.getLastRecordedEntry();
	}

	public List<DvrManifestTimeMapEntry> getRecordedEntriesInRange(int startIndex, int endIndex)
	{
		List<DvrManifestTimeMapEntry> result = new ArrayList<DvrManifestTimeMapEntry>();
		if (timeMapChannel == null)
			return result;
		for (DvrManifestEntry entry : timeMapChannel.getRecordedEntriesInRange(startIndex, endIndex))
		{
			if (entry instanceof DvrManifestTimeMapEntry)
				result.add((DvrManifestTimeMapEntry)entry);
		}
		return result;
	}

	/**
	 * @return the DVR time where the recording described by the map ends (-1 if unknown)
	 */
	protected long getEndDvrTime()
	{
		long end = -1;
		if (manifest != null)
		{
			// The end is the latest stop timecode among the last recorded entries of these types.
			// Types with no entries are skipped, and the result stays -1 when none exist.
			int[] types = {8, 9, 18};
			for (int type : types)
			{
				DvrManifestEntry last = manifest.getLastRecordedEntry(type);
				if (last != null)
					end = Math.max(end, last.getStopTimecode());
			}
		}
		return end;
	}

	private static long start(TimeMapRecord record, IDvrConstants.DvrTimeScale timeScale)
	{
		switch (timeScale)
		{
		case PACKET_TIME:
			return record.packetTimecode;
		case UTC_TIME:
			return record.utcTimecode;
		default:
			return record.dvrTime;
		}
	}

	/**
	 * @return the length of each record's span in DVR time; the last one ends at the recording's end
	 */
	private long[] spans(List<TimeMapRecord> records)
	{
		long[] lengths = new long[records.size()];
		long end = getEndDvrTime();
		for (int i = 0; i < lengths.length; i++)
		{
			long spanEnd = (i + 1 < lengths.length) ? records.get(i + 1).dvrTime : end;
			// Clamped at 0, so an unknown end (-1) or out-of-order records give an empty span
			// instead of a negative one.
			lengths[i] = Math.max(0, spanEnd - records.get(i).dvrTime);
		}
		return lengths;
	}

	public boolean containsTime(long time, IDvrConstants.DvrTimeScale timeScale)
	{
		List<TimeMapRecord> records = getTimeMap();
		if (records.isEmpty())
			return false;
		long[] lengths = spans(records);
		for (int i = 0; i < lengths.length; i++)
		{
			long s = start(records.get(i), timeScale);
			// Both ends are inclusive, so a time exactly at a span's end also matches, and the
			// earlier record is found first.
			if (time >= s && time <= s + lengths[i])
				return true;
		}
		return false;
	}

	/**
	 * Converts a time of the given scale to DVR time. A time inside a record's span maps into it; a time in
	 * no span maps to the start of the first span after it, or to the end of the recording when none follows.
	 */
	public long toDvr(long time, IDvrConstants.DvrTimeScale timeScale)
	{
		if (timeScale == null || timeScale == IDvrConstants.DvrTimeScale.DVR_TIME)
			return time;

		List<TimeMapRecord> records = getTimeMap();
		if (records.isEmpty())
			return time;

		long[] lengths = spans(records);
		long nextStart = Long.MAX_VALUE;
		long nextDvr = -1;
		for (int i = 0; i < lengths.length; i++)
		{
			TimeMapRecord record = records.get(i);
			long s = start(record, timeScale);
			// Example: take records at DVR 0 / packet 1000 and DVR 5000 / packet 20000, with a
			// recording end of 8000. The spans are 5000 and 3000. Packet 3000 lies in [1000, 6000]
			// and maps to 0 + 2000 = 2000.
			if (time >= s && time <= s + lengths[i])
				return record.dvrTime + (time - s);
			// With the same records, packet 10000 lies in no span. The nearest later start is
			// 20000, so it maps to DVR 5000.
			if (s > time && s < nextStart)
			{
				nextStart = s;
				nextDvr = record.dvrTime;
			}
		}
		if (nextDvr >= 0)
			return nextDvr;

		// When no span starts after the time, it maps to the last record's end: with the same
		// records, packet 30000 maps to 5000 + 3000 = 8000.
		int last = records.size() - 1;
		return records.get(last).dvrTime + lengths[last];
	}
}
