/*
 * Contract for the packetizer that owns all stores of one stream. It is set up with init and keeps
 * a recording store and a default streaming store among its stores. It drives recording start,
 * stop, pause and resume, and passes chunks and onMetadata on through storeChunks and
 * storeOnMetadata. It fans out recording and store events to registered listeners and exposes the
 * settings its stores read, such as the window in seconds. It also exchanges state changes,
 * manifest entries and repeater items by stream name.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import java.util.List;

public interface IDvrStreamManager extends ILiveStreamPacketizer
{
	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem packetizerItem);
	public String getStreamBaseName();
	public IDvrStreamStore getRecordingStreamStore();
	public void setRecordingStreamStore(IDvrStreamStore dvrStream);
	public void setDefaultStreamingStore(IDvrStreamStore dvrStore);
	public IDvrStreamStore getDefaultStreamingStore();
	public List<IDvrStreamStore> getStreamStores();
	public IDvrStreamStore getHighestVersionedStore();
	public IDvrStreamStore getStreamStore(String streamName);
	/**
	 * Each recording call here returns a store, while the matching IDvrStreamStore methods return
	 * booleans.
	 */
	public IDvrStreamStore startRecording();
	public IDvrStreamStore stopRecording();
	public IDvrStreamStore pauseRecording();
	public IDvrStreamStore resumeRecording();
	public IDvrStreamStore loadArchivedStore(String streamName, DvrManifestHolder manifestHolder);
	public void resetStream(IMediaStream stream);
	public void resetStream();
	public boolean canRecord();
	public boolean isRecording();
	public boolean isRecordingPaused();
	public void shutdown();
	/**
	 * The id and holder pairs for video and audio match IDvrStreamStore.storeChunks, with a
	 * rollover id and holder in the data position.
	 */
	public long storeChunks(int videoChunkId, DvrPacketHolder videoPackets, int audioChunkId, DvrPacketHolder audioPackets, int rolloverId, DvrPacketHolder rolloverPackets);
	public boolean storeOnMetadata(long tcInMillis, long tcInMillisUtc, AMFPacket dataPacket);
	public void addDvrRecordingListener(IDvrRecordingListener listener);
	public void notifyTimeReset(IDvrStreamStore stream, long originalAbsoluteTcInMillis, long newAbsoluteTcInMillis,TimeMapRecord timeMapRecord);
	public void addDvrStoreListener(IDvrStoreListener listener);
	public void notifyDvrStreamStorageDeleted(IDvrStreamStore dvrStream, IDvrFileSystem fileSystem,boolean success);
	public IApplicationInstance getApplicationInstance();
	public WMSProperties getProperties();
	/**
	 * IDvrStreamStore has a method of the same name. DvrPurgeControllerBase reads the store's
	 * value and multiplies it by 1000 to get its window in ms.
	 */
	public int getDvrStorageWindowSeconds();
	public int getMinimumAvailableChunks();
	public String getArchiveStrategy();
	public String getDvrStorageDir();
	public IDvrStreamVersionHandler getStreamVersionHandler();
	public String getDvrFileSystemClass();
	public void startStream(IMediaStream stream);
	public void addRepeaterHeartBeatItem();
	public void stateChange(String streamName, DvrStreamStoreState state);
	public void initialManifest(String streamName, IDvrManifest dvrManifest);
	public void initialManifestEnd(String streamName);
	public void getInitialRepeaterItems(List<DvrRepeaterHolder> initPackets);
	public void purgeManifestEntries(String streamName, DvrManifestEntryRangeGroup rangeGroup);
	public void addManifestEntries(String streamName, List<DvrManifestEntry> dvrManifestEntries);
	public void getRepeaterItemsDvr(List<DvrRepeaterHolder> items, long sequence);
	public DvrBaseEncryptionInfoDelegate getEncryptionDelegate();
	public String getEncryptionRepeaterSharedSecret();
	public boolean isActive();
	public String getContextStr();
}
