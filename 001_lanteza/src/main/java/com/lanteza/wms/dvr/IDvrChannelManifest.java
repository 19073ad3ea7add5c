/*
 * Contract for the entries of one manifest type. It exposes recorded and live entry views,
 * searchable by index and by time, and it can be serialized and read back. DvrTimeMap reads the
 * time map channel through getRecordedEntries, getRecordedEntriesInRange,
 * getRecordedEntryStartingBeforeTime and getLastRecordedEntry, and copies out only the time map
 * entries it finds.
 */
package com.lanteza.wms.dvr;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

public interface IDvrChannelManifest
{
	public void addToManifest(DvrManifestEntry me);
	/**
	 * purge and remove return lists of entries, so callers receive entries rather than a count.
	 */
	public List<DvrManifestEntry> purge(int time);
	public List<DvrManifestEntry> remove(DvrManifestEntryRange range);
	public boolean isEmpty();
	public long getDvrTime();
	public int getType();
	public void setDvrTime(long dvrTime);
	public int getLastRecordedIndex();
	public List<DvrManifestEntry> getRecordedEntries();
	public List<DvrManifestEntry> getRecordedEntriesInRange(int startIndex, int endIndex);
	public Map<Integer, DvrManifestEntry> getIndexMap();
	public DvrManifestEntry getRecordedEntryByTimeKey(long indexTime);
	public DvrManifestEntry getRecordedEntryByIndex(int index);
	/**
	 * DvrTimeMap passes its time and inclusive flag straight through to this method and returns
	 * its result unchanged, null included.
	 */
	public DvrManifestEntry getRecordedEntryStartingBeforeTime(long time, boolean inclusive);
	public List<DvrManifestEntry> getRecordedEntries(long startTime);
	public List<DvrManifestEntry> getRecordedEntries(long startTime, long endTime);
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(long startTime, int limit);
	public long getRecordedDuration();
	public long getLiveDuration();
	public long getClosestStartTime(long startTime);
	public List<DvrManifestEntry> getLiveEntries();
	public List<DvrManifestEntry> getLiveTailEntries(int index);
	public int getNumberLiveEntries(long startTime);
	public int getNumberLiveEntries(long startTime, long endTime);
	public int getNumberRecordedEntries(long startTime);
	public int getNumberRecordedEntries(long startTime, long endTime);
	public List<DvrManifestEntry> getLiveEntries(long startTime);
	public List<DvrManifestEntry> getLiveEntriesWithLimit(long startTime, int limit);
	public int getFirstIndex();
	public DvrManifestEntry getFirstEntry();
	public DvrManifestEntry getLastLiveEntry();
	public DvrManifestEntry getLastRecordedEntry();
	public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long beforeTime);
	public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long beforeTime, boolean inclusive);
	/**
	 * Serialization comes in two forms, a stream writer and a byte array, each with a noEntries
	 * flag. deserialize accepts either a byte array or a ByteBuffer.
	 */
	public void serialize(DataOutputStream out, boolean noEntries);
	public byte[] serialize(boolean noEntries);
	public void deserialize(byte[] buf);
	public void deserialize(ByteBuffer in);
	public long expandStartTime(long startTime);
	public long expandEndTime(long endTime);
}
