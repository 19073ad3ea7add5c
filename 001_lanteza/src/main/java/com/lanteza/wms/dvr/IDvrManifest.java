/*
 * Contract for a stream's whole manifest: per-type channels, the time map, entry lookups by type,
 * index and time, adding, importing and purging entries, and serialization. The purge controller
 * uses it in two steps: first getEntriesToPurge for a cutoff DVR time, then the store's
 * purgeEntries with the resulting group. DvrTimeMap reads getLastRecordedEntry for several types
 * to find where the recording ends.
 */
package com.lanteza.wms.dvr;

import java.util.List;

public interface IDvrManifest
{
	public void initialize();
	public String getContextStr();

	public DvrChannelManifest getManifestChannel(int type);
	/**
	 * DvrTimeScaleUtils converts playlist request times through this map. It passes requests
	 * through unchanged when the map is null.
	 */
	public IDvrTimeMap getTimeMap();

	public boolean hasVideo();
	public boolean hasAudio();
	public boolean hasData();
	public boolean hasOnMetadata();

	public void refreshManifest();

	public int getNextChunkIndex();
	public int getNextTimeMapIndex();
	public int getNextCodecIndex();
	public int getNextMetadataIndex();

	public long getDvrTime(int type);

	public void addToManifest(List<DvrManifestEntry> entries);
	public void importManifest(IDvrManifest fromManifest, boolean persistEntries);
	public List<DvrManifestEntry> purgeEntries(DvrManifestEntryRangeGroup rangeGroup);
	/**
	 * DvrPurgeControllerBase calls this with its cutoff and treats a null or empty group as
	 * nothing to purge.
	 */
	public DvrManifestEntryRangeGroup getEntriesToPurge(long dvrTime);

	public DvrManifestEntry getRecordedEntryByTimeKey(int type, long time);
	public DvrManifestEntry getRecordedEntryByIndex(int type, int index);
	public List<DvrManifestEntry> getRecordedEntriesInRange(DvrManifestEntryRange range);
	public List<DvrManifestEntry> getRecordedEntries(int type);
	public List<DvrManifestEntry> getRecordedEntries(int type, long startTime);
	public List<DvrManifestEntry> getRecordedEntries(int type, long startTime, long endTime);
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long startTime, int limit);
	public List<DvrManifestEntry> getLiveEntries(int type, long startTime);
	public List<DvrManifestEntry> getLiveEntriesWithLimit(int type, long startTime, int limit);
	public int getNumberLiveEntries(int type, long startTime);
	public int getNumberLiveEntries(int type, long startTime, long endTime);
	public int getNumberRecordedEntries(int type, long startTime);
	public int getNumberRecordedEntries(int type, long startTime, long endTime);
	public long getClosestStartTime(int type, long time);
	public DvrManifestEntry getFirstEntry(int type);
	/**
	 * DvrTimeMap takes the stop timecode of this entry for several types and skips null results.
	 */
	public DvrManifestEntry getLastRecordedEntry(int type);
	public DvrManifestEntry getLastLiveEntry(int type);
	public long getRecordedDuration(int type);
	public long getLiveDuration(int type);
	public long expandStartTime(int type, long startTime);
	public long expandEndTime(int type, long endTime);

	public DvrManifestCodecEntry getCodecEntryForTime(long time);
	public DvrManifestOnMetadataEntry getMetadataEntryForTime(long time);

	public byte[] serialize(boolean noEntries);
	public void deserialize(byte[] data);
}
