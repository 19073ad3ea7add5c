/*
 * Callbacks around a store's chunk additions and purges. The post-purge call also receives the
 * list of entries that were removed.
 */
package com.lanteza.wms.dvr;

import java.util.List;

public interface IDvrStoreChunkListener
{
	public void preChunkAdded(IDvrStreamStore store);
	public void postChunkAdded(IDvrStreamStore store);
	public void preChunksPurged(IDvrStreamStore store, DvrManifestEntryRangeGroup entries);
	public void postChunksPurged(IDvrStreamStore store, DvrManifestEntryRangeGroup entries, List<DvrManifestEntry> removedEntries);
}
