/*
 * Contract that decides, for a stream manager and a stream name, which existing store to record
 * into or play from and which archive strategy applies. For archived versions, it decides whether
 * to load, handle or delete each one, given the set of versions already loaded.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import java.util.SortedSet;

public interface IDvrStreamVersionHandler
{
	public String getArchiveStrategy(IDvrStreamManager streamManager, String streamName);
	public IDvrStreamStore determineExistingStoreForRecording(IDvrStreamManager streamManager, String streamName);
	public IDvrStreamStore determineExistingStoreForPlaying(IDvrStreamManager streamManager, String streamName);
	public boolean handleArchivedStream(IDvrStreamManager streamManager, String streamBaseName, String versionedStreamName, SortedSet<Integer> streamVersionsLoaded, DvrManifestHolder manifestHolder);
	public boolean shouldLoadArchivedStream(IDvrStreamManager streamManager, String streamBaseName, String versionedStreamName, SortedSet<Integer> streamVersionsLoaded, DvrManifestHolder manifestHolder);
	public boolean shouldDeleteArchivedStream(IDvrStreamManager streamManager, IDvrStreamStore streamStore);
}
