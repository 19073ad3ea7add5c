/*
 * A DVR stream store that can play but never records. Storage setup, purge control, chunk
 * retrieval and artifact removal do nothing, and the manifest is a DvrRepeaterManifest built
 * around this store. Every recording control only logs a warning with the store context and
 * returns false. Only the live flag can change after construction, through setIsLive.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collection;

public class DvrRepeaterStreamStore extends DvrStreamStoreBase implements IDvrStreamStore {

	private static final Class<DvrRepeaterStreamStore> logClass = DvrRepeaterStreamStore.class;

	public DvrRepeaterStreamStore(IDvrStreamManager manager, String streamName) {
		// The flags are set after the base constructor runs, so these are the values the store
		// starts with.
		super(manager, streamName);

		// Boolean properties
		super.canRecord = false;
		super.canPlay = true;
		super.isRecording = false;
		super.isLive = false;
		super.isRecordingPaused = false;
	}

	@Override
	public void init() {
		super.init();
	}

	protected void initializeStorageSystem() {

	}

	protected void initPurgeController() {

	}

	protected DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry manifestChunkEntry) {
		// This store reads no chunk from storage, so callers get null for every manifest entry.
		return null;
	}

	public void createManifest() {
		// Replaces any earlier manifest; the new one is given this store and initialized before
		// anything reads it.
		super.manifest = new DvrRepeaterManifest(this);
		super.manifest.initialize();
	}

	protected void removeArtifacts(Collection<DvrManifestEntry> manifestEntries) {

	}

	public void setIsLive(boolean live) {
		super.isLive = live;
	}

	public boolean startRecording() {
		// Recording is refused here and in the three methods below. The warning carries
		// getContextStr() to identify the stream, and false tells the caller nothing changed.
		WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.valueOf(23 * 59, ""), Base64.insert("", -8 - 53), getContextStr()));
		return false;
	}

	public boolean pauseRecording() {
		WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.valueOf(17 * 5, ""), Base64.insert("", 47 * 19), getContextStr()));
		return false;
	}

	public boolean resumeRecording() {
		WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.valueOf(1034 / 157, ""), Base64.insert("", 451 / 139), getContextStr()));
		return false;
	}

	@Override
	public boolean stopRecording() {
		WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.valueOf(39 * 63, ""), FileChunk.valueOf(731 / 113, ""), getContextStr()));
		return false;
	}

}
