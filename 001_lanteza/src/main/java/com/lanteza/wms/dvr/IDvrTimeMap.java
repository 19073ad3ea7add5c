/*
 * Contract implemented by DvrTimeMap: the records, lookups of time map entries, and membership and
 * DVR conversion for a time given in any scale.
 */
package com.lanteza.wms.dvr;

import java.util.List;

public interface IDvrTimeMap
{
	public List<TimeMapRecord> getTimeMap();
	public DvrManifestEntry getRecordedEntryStartingBeforeTime(long time, boolean inclusive);
	public DvrManifestEntry getLastRecordedEntry();
	public List<DvrManifestTimeMapEntry> getRecordedEntriesInRange(int startIndex, int endIndex);
	public boolean containsTime(long time, IDvrConstants.DvrTimeScale timeScale);
	public long toDvr(long time, IDvrConstants.DvrTimeScale timeScale);
}
