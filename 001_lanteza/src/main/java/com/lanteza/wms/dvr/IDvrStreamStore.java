/*
 * Contract for one stored version of a stream. It records chunks and onMetadata into its manifest
 * and storage, serves chunks and manifest entries back by index or by time, and reports its media
 * and abilities. It owns one purge controller, which reads getDvrStorageWindowSeconds and
 * getManifest and calls purgeEntries with the group to delete.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import java.util.List;

public interface IDvrStreamStore
{
	public void init();
	public void shutdown();
	public boolean hasVideo();
	public boolean hasAudio();
	public boolean hasData();
	public boolean hasOnMetadata();
	public boolean canRecord();
	public void setCanRecord(boolean canRecord);
	public boolean canPlay();
	public void setCanPlay(boolean canPlay);
	public boolean hasEncryption();
	public void setHasEncryption(boolean hasEncryption);
	public boolean isRecordingPaused();
	public boolean isRecording();
	public boolean isLive();
	public boolean isLoaded();
	public boolean startRecording();
	public boolean pauseRecording();
	public boolean resumeRecording();
	public boolean stopRecording();
	public void start();
	public void reset();
	public long storeChunks(int videoDuration, DvrPacketHolder videoHolder, int audioDuration, DvrPacketHolder audioHolder, int dataDuration, DvrPacketHolder dataHolder);
	public boolean storeOnMetadata(long initialPacketTimecode, long finalPacketTimecode, AMFPacket amfPacket);
	public DvrChunk getDvrChunkNearTime(int packetType, long packetTime, long toleranceMs);
	public DvrChunk getDvrChunkByIndex(int packetType, int chunkIndex);
	public DvrManifestEntry getRecordedEntryByIndex(int type, int index);
	public DvrManifestEntry getRecordedEntryByTime(int type, long time);
	public List<DvrManifestEntry> getLiveEntriesWithLimit(int entryType, long sequenceNumber, int limit);
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int entryType, long sequenceNumber, int limit);
	public long getClosestStartTime(int packetType, long packetTime);
	/**
	 * DvrPurgeControllerBase calls this only with a non-empty group, and logs any exception it
	 * throws together with getContextStr.
	 */
	public void purgeEntries(DvrManifestEntryRangeGroup entries);
	public String getStreamName();
	public String getContextStr();
	public IDvrPurgeController getPurgeController();
	/**
	 * Given in seconds. The purge controller turns it into ms, and a value of 0 disables purging.
	 */
	public int getDvrStorageWindowSeconds();
	public IDvrChunker getChunker();
	public IDvrFileSystem getFileSystem();
	public WMSProperties getProperties();
	public IApplicationInstance getAppInstance();
	/**
	 * May be null; both the purge controller and DvrTimeScaleUtils check for that before use.
	 */
	public IDvrManifest getManifest();
	public IDvrStreamManager getDvrManager();
	public void addManifestEntries(List<DvrManifestEntry> dvrEntries);
	public String getCupertinoMediaName();
	public String getSmoothRandomString();
	public String getSanJoseRandomString();
}
