/*
 * Builds Smooth Streaming manifests and media fragments for DVR stream stores. getAbsolutePlaylist
 * writes a manifest for one store, and getMultibitratePlaylist combines one audio stream index
 * with one video index that holds a quality level per bitrate. Both take manifest entries, turn
 * them into shifted entries and format them with the build* helpers, converting millisecond times
 * to 100-nanosecond ticks. getDvrSmoothStreamingFragmentsByIndex and
 * getDvrSmoothStreamingFragmentsByTime load one stored chunk, optionally encrypt its samples with
 * PlayReady, and rewrite its atom tree so it carries read-ahead entries for the chunks that
 * follow. timeToPlaylistIndex and the by-index fragment path depend on the same
 * IDvrMbrPlaylistAlignment to map between playlist indexes and actual stores.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptionResult;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomTreeToBytes;
import com.lanteza.wms.parsers.atom.IAtom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Relies on helpers from DvrPlayerAdapterBase such as getEntries, dvrEntriesToShiftedEntries,
 * calculateDuration, calcBitrate, getChunkHeader, getDvrProperties, getChunkEncryptionDelegate and
 * determineStreamVersion. Its own state is limited to the fields below.
 */
public class DvrPlayerAdapterSmoothStreaming extends DvrPlayerAdapterBase
{
	private static final Class<DvrPlayerAdapterSmoothStreaming> logClass = DvrPlayerAdapterSmoothStreaming.class;
	private static final Object logPrefix = Base64.insert("",15 * 7);
		
	// number of bytes at the start of a video frame left unencrypted for PlayReady
	protected int dvrSmoothPlayReadyH264ClearSize = 5;
	
	// When searching for fragments near a time, return the best match within N milliseconds above or below the requested value
	private long nearTimeTolerance = 50L;
	
	// lock used around the encryption routines
	private Object encryptorLock = new Object();

	// caps how many encryption errors are logged
	private static int encryptionErrorCount = 0;
	

	/**
	 * Starts from the base class result. When a context is given, a boolean property read from
	 * that context's properties overrides it, with the base value as the default. A null context
	 * keeps the base value.
	 */
	@Override
	protected boolean isDebug(IHTTPStreamerApplicationContext httpStreamerContext)
	{
		boolean isDebug = super.isDebug(httpStreamerContext);
		if (httpStreamerContext != null)
		{
			WMSProperties props = httpStreamerContext.getProperties();
			isDebug = props.getPropertyBoolean(Base64.insert("",9 * 41),isDebug);
		}
		return isDebug;
	}

	
	/**
	 * Returns the single-store manifest as bytes, or null when the store is null, has no video,
	 * has no video entries or shifted entries, or when any exception is thrown. The header, video
	 * index, optional audio index, optional protection header and closing string are appended in
	 * that order.
	 */
	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext httpStreamerContext, IDvrStreamStore dvrManifestStore, DvrPlaylistRequest request)
	{
		if (dvrManifestStore == null)
			return null;
		boolean isDebug = isDebug(httpStreamerContext);
		if (isDebug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.valueOf(17 + 36, ""),logPrefix, request, dvrManifestStore.getContextStr()));

		DvrPlayerAdapterContextSmooth context = createSmoothContext(httpStreamerContext);
			
		try
		{
			DvrPlaylistRequest convertedRequest = null;
			// Stays 0 when there is no request, so the codec entry for time 0 is then used.
			long playlistStartRequested = 0;
			if (request != null)
			{
				// The request is converted to the store's own time scale before its playlist start
				// is read, and the codec lookup below uses that converted value.
				convertedRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrManifestStore,request);
				if (convertedRequest != null)
					playlistStartRequested = convertedRequest.getPlaylistStart();
			}
			
			// set if this is a live request; the store could have started live but transitioned to vod
			boolean definitelyLive = request == null || request.isLiveRequest(); 
			
			// The manifest is written as live only when the request asks for live and the store
			// itself is still live. A store that has turned into VOD therefore gets the VOD header
			// even for a live request.
			boolean isLive = definitelyLive && dvrManifestStore.isLive();

			// Written into the live header below reduced by one. For example, a minimum of 3
			// available chunks is written as 2.
			int minimumAvailableChunks = dvrManifestStore.getDvrManager().getMinimumAvailableChunks();
			
			StringBuffer fileContent = new StringBuffer();
			fileContent.append(Base64.insert("",911 / 226)).append("\n");
			
			if (!dvrManifestStore.hasVideo())
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.valueOf(391 / 61, ""),logPrefix, dvrManifestStore));
				return null;
			}
			
			// Media type 9 is used here for the video entries and media type 8 for the audio
			// entries below.
			List<DvrManifestEntry> dvrEntries = getEntries(9,dvrManifestStore,request,true);
			if (dvrEntries == null || dvrEntries.isEmpty())
				return null;

			DvrManifestCodecEntry codecEntry = null;
			DvrManifestCodecEntry playlistCodecEntry = dvrManifestStore.getManifest().getCodecEntryForTime(playlistStartRequested);
			// The instanceof test only screens out null. If no codec entry exists for the start
			// time, codecEntry stays null.
			if (playlistCodecEntry != null && playlistCodecEntry instanceof DvrManifestCodecEntry)
				codecEntry = playlistCodecEntry;
			
			// No alignment entry is passed, so the shifted entries come straight from this one
			// store.
			List<DvrMbrShiftedEntry> shiftedEntries = dvrEntriesToShiftedEntries(httpStreamerContext,dvrManifestStore,dvrEntries,request,null);
			if (CollectionUtils.isEmpty(shiftedEntries))
			{
				return null;
			}
			// calculateDuration works in milliseconds. For example, 60000 ms becomes 600,000,000
			// ticks after the scaling below.
			long maxDuration = calculateDuration(shiftedEntries);
			long dvrWindowDuration = determineDvrWindowDuration(dvrManifestStore.getDvrStorageWindowSeconds());

			// smooth uses units of 100 nanoseconds
			maxDuration *= 10000;
			dvrWindowDuration *= 10000;
			
			// Ten million ticks per second, which matches the 100-nanosecond units used for every
			// time value in the manifest.
			long timeScale = 10000000L;
			
			if (isLive)
			{
				String sClockType = context.sUseAggressiveDvrDvrLive?Base64.insert("",55 * 53):FileChunk.valueOf(15 + 64, "");
				String sCanSeek = context.sUseAggressiveDvrCanSeek?Base64.insert("",772 / 111):FileChunk.valueOf(35 * 31, "");
				fileContent.append(String.format(Base64.insert("",47 * 11), context.majorVersion, context.minorVersion, timeScale, sClockType, sCanSeek));
				fileContent.append(String.format(FileChunk.valueOf(7 + 122, ""),minimumAvailableChunks-1,dvrWindowDuration));
			}
			else
			{
				String sCanPause = context.sUseAggressiveDvrCanPause?Base64.insert("",19 * 43):Base64.insert("",82 - 30);
				String sCanSeek = context.sUseAggressiveVodCanSeek?Base64.insert("",113 + 27):FileChunk.valueOf(594 / 138, "");
				fileContent.append(String.format(Base64.insert("",31 * 55),context.majorVersion, context.minorVersion, timeScale,sCanPause,sCanSeek));
				fileContent.append(String.format(Base64.insert("",43 * 27),context.includeVodDuration?maxDuration:0L));
			}
			
			fileContent.append("\n");
			
			// average bitrate across the entries for each media type
			int bitrate = 0;

			// video streams
			bitrate = calcBitrate(dvrEntries);
			// When calcBitrate finds no usable average, video falls back to 400000 and audio to
			// 12500.
			if (bitrate <= 0)
				bitrate = 400000;
			String streamIndex = buildVideoStreamIndex(dvrManifestStore, context, shiftedEntries, codecEntry, bitrate,null);			
			fileContent.append(streamIndex);
			
			// audio streams
			if (dvrManifestStore.hasAudio())
			{
				List<DvrManifestEntry> audioEntries = getEntries(8,dvrManifestStore,request,true);
				// shiftedEntries is replaced with the audio list here. The protection header below
				// is therefore built from audio entries when the store has audio, and from video
				// entries otherwise.
				shiftedEntries = dvrEntriesToShiftedEntries(httpStreamerContext,dvrManifestStore,audioEntries,request,null);
				bitrate = calcBitrate(audioEntries);
				if (bitrate <= 0)
					bitrate = 12500;
				
				streamIndex = buildAudioStreamIndex(dvrManifestStore, context, shiftedEntries, codecEntry, bitrate,null);
				fileContent.append(streamIndex);
			}
			
			// An empty result means no encryption delegate, no PlayReady key info or a failure; in
			// any of these cases nothing is appended.
			String protectionHeader = buildProtectionHeader(httpStreamerContext,dvrManifestStore,shiftedEntries);
			if (!StringUtils.isEmpty(protectionHeader))
			{
				fileContent.append(protectionHeader);
			}

			fileContent.append(Base64.insert("",59 * 27)); 
			
			String retStr = fileContent.toString();
			
			if (isDebug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.insert("",183 / 37),logPrefix,dvrManifestStore.getContextStr(),retStr));

			// Encoded with the platform default charset, since getBytes is called without
			// arguments.
			return retStr.getBytes();
		}
		catch(Exception e)
		{
			// Any failure, including a null codec entry reaching the builders, is logged here and
			// leads to the null return below.
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.valueOf(7 * 51, ""),logPrefix,dvrManifestStore.getContextStr()),e);
			e.printStackTrace();
		}

		return null;
	}
	
	
	/**
	 * Builds the protection block from the encryption info of the first shifted entry only. It
	 * returns an empty string when there is no delegate, no entries, no info, info that is not
	 * PlayReady, or an exception while reading the header bytes.
	 */
	private final String buildProtectionHeader(IHTTPStreamerApplicationContext httpStreamerContext,IDvrStreamStore cacheStore,List<DvrMbrShiftedEntry> shiftedEntries)
	{
		StringBuffer header = new StringBuffer();
		DvrBaseEncryptionInfoDelegate encryptionDelegate = getChunkEncryptionDelegate(cacheStore);
		if (encryptionDelegate != null)
		{
			if (!shiftedEntries.isEmpty())
			{
				DvrMbrShiftedEntry shiftedEntry = shiftedEntries.get(0);
				DvrManifestEntry dvrEntry = shiftedEntry.entry;
				// The manifest index is a long but is cast to int for getEncryptionInfo.
				long index = dvrEntry.getIndex();
				// the protection header comes from the encryption info of the first entry
				IDvrEncryptionInfo encryption = encryptionDelegate.getEncryptionInfo(2, (int) index, dvrEntry, httpStreamerContext, cacheStore);
				if (encryption != null)
				{
					if (encryption instanceof PlayReadyKeyInfo)
					{
						PlayReadyKeyInfo prKeyInfo = (PlayReadyKeyInfo)encryption;
						
						String drmHeaderStr = "";
						try
						{
							byte[] drmHeader = prKeyInfo.getProtectionHeaderBytes();
							// When the key info has no header bytes, the block is still written,
							// with empty data between its opening and closing strings.
							if (drmHeader != null)
								drmHeaderStr = Base64.encodeBytes(drmHeader, 8);
							
							header.append(Base64.insert("",35 * 45));
							header.append(Base64.insert("",37 * 21) + drmHeaderStr + Base64.insert("",116 / 31) + "\n");
							header.append(Base64.insert("",11 * 49));
						}
						catch(Exception e)
						{
							// Failures are logged only while the shared counter is below 8; later
							// failures are silently swallowed, and the header remains empty.
							if (encryptionErrorCount < 8)
							{
								WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.valueOf(27 - 38, ""),logPrefix,cacheStore.getContextStr(),index,encryption,e.getMessage(),dvrEntry),e);
								encryptionErrorCount++;
								e.printStackTrace();
							}
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.valueOf(-16 - -51, ""),logPrefix,encryption));
					}
				}
			}
		}
		
		return header.toString();
	}
	
	
	// helper to compute the dvr window in milliseconds
	protected long determineDvrWindowDuration(int dvrStorageWindowSeconds)
	{
		long dvrWindowDurationMillis = 0;
		// Non-positive window values give 0. For example, 120 seconds gives 120000 ms, which
		// callers scale to 1,200,000,000 ticks.
		if (dvrStorageWindowSeconds > 0)
			dvrWindowDurationMillis = dvrStorageWindowSeconds * 1000;
		return dvrWindowDurationMillis;
	}
	
	
	// master playlist handler
	public String getMultibitratePlaylist(IHTTPStreamerApplicationContext httpStreamerContext,Map<String, String> spec, IApplicationInstance appInstance, DvrSessionInfo sessionInfo, String multiBitratePlaylistName, boolean useMultiBitrateAlignment,SmoothStreamingLivePlaylist smoothLivePlaylist,DvrPlaylistRequest playlistRequest,IDvrMbrPlaylistAlignment mbrAlignment)
	{
		// Builds the multi-bitrate manifest from the live playlist's bitrate levels. It picks one
		// store for the audio index, resolves a store for each level, and writes one video header
		// and chunk list from the first level that has entries, plus one quality level for each
		// level with entries. Any exception is logged and an empty string is returned.
		try
		{
			StringBuffer retBuff = new StringBuffer();

			boolean isDebug = isDebug(httpStreamerContext);
			if (isDebug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.valueOf(18 - -37, ""),logPrefix,playlistRequest,appInstance.getName(),sessionInfo,multiBitratePlaylistName));

			// use the session dvr manager
			String dvrManagerID = sessionInfo.getDvrManagerId();
			
			// -1 marks that the value is not read yet; it is taken from the audio store if one is
			// used, otherwise from the first resolved video level.
			int minimumAvailableChunks = -1;
			
			DvrPlayerAdapterContextSmooth context = createSmoothContext(httpStreamerContext);
			
			IDvrStreamStore firstStore = null;
			// Default audio bitrate, replaced by the first named level's bitrate in the loop below
			// and possibly by the playlist's audio bitrate later.
			int firstBitrateLowest = 12500;
			
			{
				String firstStoreSpec = null;
				String audioStoreSpec = smoothLivePlaylist.getAudioStreamName();
				
				// firstStoreSpec falls back to whatever first stream is in the list
				List<String> allLevels = smoothLivePlaylist.getBitrates();
				// The first level with a stream name sets both firstStoreSpec and
				// firstBitrateLowest. A later level whose stream name equals the playlist's audio
				// stream name replaces firstStoreSpec but not the bitrate. For example, levels
				// 300000 and 800000 with the audio stream on 800000 give the 800000 store with
				// bitrate 300000.
				for(String sLevel:allLevels)
				{
					int iLevel = Integer.parseInt(sLevel);
					SmoothStreamingLivePlaylistEntry entry = smoothLivePlaylist.get(sLevel);
					String storeSpec = entry.getStreamName();
					if (storeSpec == null)
						continue;
					if (firstStoreSpec == null)
					{
						firstStoreSpec = storeSpec;
						firstBitrateLowest = iLevel;
					}
					if (storeSpec.equals(audioStoreSpec))
						firstStoreSpec = storeSpec;
				}
				
				// If no level had a stream name, firstStoreSpec is still null when this lookup
				// runs.
				IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrManagerID,firstStoreSpec, true);
				if (dvrStreamManager == null)
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("",359 / 102),logPrefix,appInstance==null?"":appInstance.getContextStr(),firstStoreSpec));
				else
				{
					String realStoreName  = determineStreamVersion(dvrStreamManager,firstStoreSpec);
					firstStore = dvrStreamManager.getStreamStore(realStoreName);
					if (firstStore == null)
						WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.valueOf(322 / 61, ""),logPrefix,appInstance==null?"":appInstance.getContextStr(),firstStoreSpec,realStoreName));
				}
			}
			
			// all live if this stays true
			boolean isLive = true;

			List<String> sLevels = smoothLivePlaylist.getBitrates();
			
			// prepass
			Map<String,IDvrStreamStore> levelAndStoreName = new HashMap<String,IDvrStreamStore>();
			// Resolves each level to its store once so the audio and video passes can reuse it.
			// Levels whose manager or store cannot be found are left out of the map and are
			// skipped with a warning later.
			for(String sLevel : sLevels)
			{
				SmoothStreamingLivePlaylistEntry entry = smoothLivePlaylist.get(sLevel);
				IDvrStreamStore dvrEntryStore = null;
				
				String storeName = entry.getStreamName();
				IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrManagerID,storeName, true);
				if (dvrStreamManager == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.valueOf(662 / 134, ""),logPrefix,appInstance==null?"":appInstance.getContextStr(),storeName));
					continue;
				}
				String realStoreName  = determineStreamVersion(dvrStreamManager,storeName);
				dvrEntryStore = dvrStreamManager.getStreamStore(realStoreName);
				if (dvrEntryStore == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("",57 * 13),logPrefix,appInstance==null?"":appInstance.getContextStr(),storeName,realStoreName));
					continue;
				}
				levelAndStoreName.put(sLevel,dvrEntryStore);
				
				// A single non-live store makes the whole manifest VOD.
				if (!dvrEntryStore.isLive())
					isLive = false;
				
				// If the chosen audio store could not be resolved, the first resolved level store
				// that has audio takes its place.
				if (firstStore == null && dvrEntryStore.hasAudio())
					firstStore = dvrEntryStore;
			}
			
			// a request can only be live if all the stores are live
			if (playlistRequest != null)
			{
				// Without a request, isLive depends only on the stores; with a request, it must
				// also be a live request.
				boolean slowYet = isLive && playlistRequest.isLiveRequest();
				isLive = slowYet;
			}
			
			long timeScale = 10000000L;
			long dvrWindowDuration = 0;
			long maxDuration = 0;
			
			String finalIndexEntryList = "";
			// The audio stream index is written only when a store with audio was found; otherwise
			// finalIndexEntryList stays empty.
			if (firstStore != null && firstStore.hasAudio())
			{
				IDvrManifest firstManifest = firstStore.getManifest();
				
				// Each store converts the request with its own time map, since the stores can use
				// different time scales.
				DvrPlaylistRequest convertedRequest = DvrTimeScaleUtils.convertToDvrTimeScale(firstManifest.getTimeMap(),playlistRequest);
				
				DvrManifestCodecEntry codecEntry = null;
				DvrManifestCodecEntry playlistCodecEntry = firstManifest.getCodecEntryForTime(convertedRequest.getPlaylistStart());
				if (playlistCodecEntry != null && playlistCodecEntry instanceof DvrManifestCodecEntry)
					codecEntry = playlistCodecEntry;
				
				if (minimumAvailableChunks == -1)
				{
					minimumAvailableChunks = firstStore.getDvrManager().getMinimumAvailableChunks();
				}

				List<DvrManifestEntry> dvrEntries = getEntries(8,firstStore,convertedRequest,false);
				if (dvrEntries != null && !dvrEntries.isEmpty())
				{
					// Without alignment, the bitrate comes from the playlist's entry audio bitrate
					// when it is positive, otherwise from its parsed audio bitrate string. With
					// alignment, it is the average over the audio entries, falling back to
					// firstBitrateLowest.
					if (!useMultiBitrateAlignment)
					{
						if (smoothLivePlaylist.getEntryBitrateAudio() > 0)
							firstBitrateLowest = smoothLivePlaylist.getEntryBitrateAudio();
						else if (smoothLivePlaylist.getAudioBitrate() != null)
							firstBitrateLowest = Integer.parseInt(smoothLivePlaylist.getAudioBitrate());
					}
					
					DvrPlaylistAlignmentEntry alignmentEntry = null;
					// The alignment entry is looked up by stream name and may be null; it is
					// passed on to dvrEntriesToShiftedEntries and buildAudioStreamIndex.
					if (mbrAlignment != null)
						alignmentEntry = mbrAlignment.get(firstStore.getStreamName());
					
					List<DvrMbrShiftedEntry> shiftedEntries = dvrEntriesToShiftedEntries(httpStreamerContext,firstStore,dvrEntries,playlistRequest,alignmentEntry);
							
					int bitrate = firstBitrateLowest;
					if (useMultiBitrateAlignment)
					{
						bitrate = calcBitrate(dvrEntries);
						if (bitrate <= 0)
							bitrate = firstBitrateLowest;
					}
					finalIndexEntryList = buildAudioStreamIndex(firstStore, context, shiftedEntries, codecEntry, bitrate, alignmentEntry);
				}
				else
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("",51 - 26),logPrefix,firstStore.getContextStr()));
				}
			}
			
			String protectionHeader = "";
			StringBuffer qualityLevelBuff = new StringBuffer();
			String chunkEntries = "";
			// headerWritten, firstChunkIndex and qualityIndex carry state across levels, so the
			// header and session index come from the first level with entries and the quality
			// indexes stay consecutive.
			boolean headerWritten = false;
			long firstChunkIndex = -1;
			int qualityIndex = 0;
			
			for(String sLevel : sLevels)
			{				
				// selectable quality level
				int iLevel = Integer.parseInt(sLevel);
				
				IDvrStreamStore dvrEntryStore = levelAndStoreName.get(sLevel);

				if (dvrEntryStore == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.valueOf(85 + 124, ""),logPrefix,appInstance==null?"":appInstance.getContextStr(),sLevel));
					continue;
				}
	
				if(minimumAvailableChunks == -1)
				{
					minimumAvailableChunks = dvrEntryStore.getDvrManager().getMinimumAvailableChunks();
				}

				IDvrManifest manifest = dvrEntryStore.getManifest();
				
				DvrPlaylistRequest convertedRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(),playlistRequest);
				List<DvrManifestEntry> manifestEntries = getEntries(9,dvrEntryStore,convertedRequest,false);
				DvrManifestCodecEntry codecEntry = null;
				DvrManifestCodecEntry playlistCodecEntry = manifest.getCodecEntryForTime(convertedRequest.getPlaylistStart());
				if (playlistCodecEntry != null && playlistCodecEntry instanceof DvrManifestCodecEntry)
					codecEntry = playlistCodecEntry;
				// Levels without entries write nothing and do not advance qualityIndex. For
				// example, if the second of three levels is empty, the others get indexes 0 and 1.
				if (manifestEntries.size()>0)
				{
					DvrPlaylistAlignmentEntry alignmentEntry = null;
					if (mbrAlignment != null)
						alignmentEntry = mbrAlignment.get(dvrEntryStore.getStreamName());
					
					List<DvrMbrShiftedEntry> shiftedEntries = dvrEntriesToShiftedEntries(httpStreamerContext,dvrEntryStore,manifestEntries,playlistRequest,alignmentEntry);
					if (firstChunkIndex == -1 && !CollectionUtils.isEmpty(shiftedEntries))
					{
						// Recorded on the session only once, from the first level whose shifted
						// entries are not empty.
						firstChunkIndex = getFirstIndex(shiftedEntries);
						sessionInfo.setFirstChunkIndex(firstChunkIndex);
					}
					
					// the stream header, chunk list and durations come from the first level with entries
					if (!headerWritten)
					{
						protectionHeader = buildProtectionHeader(httpStreamerContext,dvrEntryStore,shiftedEntries);
						// The stream count passed here is the number of resolved stores, counted
						// before any level is skipped for having no entries.
						qualityLevelBuff.append(buildVideoStreamHeader(dvrEntryStore, levelAndStoreName.size(), shiftedEntries, codecEntry));
						qualityLevelBuff.append("\n");
						maxDuration = calculateDuration(shiftedEntries);
						dvrWindowDuration = determineDvrWindowDuration(dvrEntryStore.getDvrStorageWindowSeconds());
						chunkEntries = buildChunkEntries(context, shiftedEntries);
						headerWritten = true;
					}
					
					String videoQualityLevel = buildVideoQualityLevel(context, qualityIndex, shiftedEntries, codecEntry, iLevel);
					qualityLevelBuff.append(videoQualityLevel);
					qualityLevelBuff.append("\n");
					qualityIndex++;
				}
			}
			
			// The chunk list and the closing string of the video index are written only when some
			// level supplied chunk entries.
			if(!StringUtils.isEmpty(chunkEntries))
			{
				qualityLevelBuff.append(chunkEntries);
				qualityLevelBuff.append(FileChunk.valueOf(97 + 81, ""));
				qualityLevelBuff.append("\n");
			}
			
			// smooth uses units of 100 nanoseconds
			maxDuration *= 10000;
			dvrWindowDuration *= 10000;
			
			// The header uses the same flags and formats as getAbsolutePlaylist, with the duration
			// and window taken from the first level that has entries.
			if (isLive)
			{
				String sClockType = context.sUseAggressiveDvrDvrLive?FileChunk.valueOf(-56 - 35, ""):FileChunk.valueOf(322 / 48, "");
				String sCanSeek = context.sUseAggressiveDvrCanSeek?Base64.insert("",49 * 27):FileChunk.valueOf(677 / 110, "");
				retBuff.append(String.format(Base64.insert("",1289 / 222), context.majorVersion, context.minorVersion, timeScale, sClockType, sCanSeek));
				retBuff.append(String.format(Base64.insert("",25 * 53),minimumAvailableChunks-1,dvrWindowDuration));
			}
			else
			{
				String sCanPause = context.sUseAggressiveDvrCanPause?FileChunk.valueOf(9 * 25, ""):FileChunk.valueOf(89 - 34, "");
				String sCanSeek = context.sUseAggressiveVodCanSeek?Base64.insert("",248 / 74):FileChunk.valueOf(-19 - 12, "");
				retBuff.append(String.format(FileChunk.valueOf(21 * 27, ""), context.majorVersion, context.minorVersion, timeScale, sCanPause, sCanSeek));
				retBuff.append(String.format(Base64.insert("",54 + 36), context.includeVodDuration?maxDuration:0L));
			}
			
			retBuff.append("\n");
			// The order is header, audio stream index, video header, quality levels and chunk
			// list, protection header, then the closing string.
			retBuff.append(finalIndexEntryList);
			retBuff.append(qualityLevelBuff);
			if (!StringUtils.isEmpty(protectionHeader))
				retBuff.append(protectionHeader);
	
			retBuff.append(FileChunk.valueOf(-16 - 33, ""));
	
			if (isDebug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.valueOf(29 + 120, ""),logPrefix,retBuff.toString()));
					
			return retBuff.toString();
	
			}	
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.valueOf(-44 - 50, ""), logPrefix, multiBitratePlaylistName), e);
			e.printStackTrace();
		}
		
		return "";
	}	
	
	/**
	 * Writes a complete audio stream index with one quality level and the chunk list, or an empty
	 * string when there are no shifted entries. The chunk count written is the number of shifted
	 * entries, and the URL wraps the store's random string between fixed strings.
	 */
	private final String buildAudioStreamIndex(IDvrStreamStore indexStore,DvrPlayerAdapterContextSmooth context, List<DvrMbrShiftedEntry> shiftedEntries,DvrManifestCodecEntry codecEntry,int bitRate,DvrPlaylistAlignmentEntry mbrAlignmentEntry)
	{
		StringBuffer indexFile = new StringBuffer();
		int entrycount = shiftedEntries.size();
		String randomStr = getRandomString(indexStore);
		if (entrycount>0)
		{
			int chunkCount = entrycount;
			String sUrl = FileChunk.valueOf(51 + 105, "") + randomStr + FileChunk.valueOf(61 - -55, "");
			indexFile.append(String.format(Base64.insert("",1075 / 240),chunkCount,1,sUrl)).append("\n");
			indexFile.append(buildAudioQualityLevel(context, 0, shiftedEntries, codecEntry, bitRate));
			indexFile.append("\n");
			indexFile.append(buildChunkEntries(context, shiftedEntries));
			indexFile.append(FileChunk.valueOf(13 - -32, "")).append("\n");
			
		}
		return indexFile.toString();
	}
	
	/**
	 * Callers check that the list is not empty before calling this.
	 */
	private final long getFirstIndex(List<DvrMbrShiftedEntry> shiftedEntries)
	{
		return shiftedEntries.get(0).index;
	}
	
	/**
	 * Formats one audio quality level from the codec entry's audio info, with the codec config
	 * written as hex. A null codec entry or null audio codec throws, which the playlist methods'
	 * catch blocks handle.
	 */
	private final String buildAudioQualityLevel(DvrPlayerAdapterContextSmooth context,int index,List<DvrMbrShiftedEntry> shiftedEntries,DvrManifestCodecEntry codecEntry,int bitRate)
	{
		MediaCodecInfoAudio audioCodec = codecEntry.getAudioCodec();
		int audioCodecId = audioCodec.getCodecId();
		int samplingRate = audioCodec.getAudioSampleFrequency();
		String hexPrivateData = BufferUtils.encodeHexString(audioCodec.getCodecConfig());
		String fourCC = Base64.insert("",25 * 3);
		String audioTag = FileChunk.valueOf(9 * 39, "");

		// Codec ids 10 and 2 select their own fourCC and tag strings; any other id keeps the
		// defaults set above.
		if (audioCodecId == 10)
		{
			fourCC = Base64.insert("",37 * 15);
			audioTag = Base64.insert("",-13 - -59);
		}
		else if (audioCodecId == 2)
		{
			fourCC = FileChunk.valueOf(788 / 240, "");
			audioTag = Base64.insert("",37 * 61);
		}
		String formatStr = String.format(FileChunk.valueOf(-13 - 53, ""),
											index,bitRate,fourCC,samplingRate,audioCodec.getAudioChannels(),audioTag,hexPrivateData);
		return formatStr + FileChunk.valueOf(-45 - 38, "");
	}
	
	/**
	 * Writes a complete video stream index containing quality level 0, the chunk list and the
	 * closing string, with the display width and height taken from the codec entry. It returns an
	 * empty string when there are no shifted entries.
	 */
	private final String buildVideoStreamIndex(IDvrStreamStore indexStore,DvrPlayerAdapterContextSmooth context,List<DvrMbrShiftedEntry> shiftedEntries,DvrManifestCodecEntry codecEntry,int bitRate,DvrPlaylistAlignmentEntry alignmentEntry)
	{
		StringBuffer indexFile = new StringBuffer();
		int entrycount = shiftedEntries.size();
		String randomStr = getRandomString(indexStore);
		if (entrycount>0)
		{

			MediaCodecInfoVideo codecInfo = codecEntry.getVideoCodec();
			int maxHeight = codecInfo.getDisplayHeight();
			int maxWidth = codecInfo.getDisplayWidth();

			String sUrl = FileChunk.valueOf(682 / 141, "") + randomStr + Base64.insert("",-112 + 125);

			// Width and height are each passed twice, filling both pairs of size fields in the
			// format.
			indexFile.append(String.format(Base64.insert("",115 + 116),shiftedEntries.size(),1,maxWidth,maxHeight,maxWidth,maxHeight,sUrl)).append("\n");
			indexFile.append(buildVideoQualityLevel(context, 0, shiftedEntries, codecEntry, bitRate));
			indexFile.append("\n");
			indexFile.append(buildChunkEntries(context, shiftedEntries));
			indexFile.append(Base64.insert("",113 - 43)).append("\n");
			
		}
		return indexFile.toString();
	}
	
	/**
	 * Writes only the opening line of a video stream index, with a caller-supplied stream count.
	 * The quality levels, chunk list and closing string are appended separately by
	 * getMultibitratePlaylist.
	 */
	private final String buildVideoStreamHeader(IDvrStreamStore indexStore,int streamCount,List<DvrMbrShiftedEntry> shiftedEntries,DvrManifestCodecEntry codecEntry)
	{
		String header = "";
		int entrycount = shiftedEntries.size();
		String randomStr = getRandomString(indexStore);
		if (entrycount>0)
		{

			MediaCodecInfoVideo codecInfo = codecEntry.getVideoCodec();
			int maxHeight = codecInfo.getDisplayHeight();
			int maxWidth = codecInfo.getDisplayWidth();

			String sUrl = FileChunk.valueOf(4 - -46, "") + randomStr + FileChunk.valueOf(35 * 15, "");

			header = String.format(Base64.insert("",1136 / 178),entrycount,streamCount,maxWidth,maxHeight,maxWidth,maxHeight,sUrl);
		}
		return header;
		
	}
	
	/**
	 * Formats one video quality level from the codec's display size, the context's AVC fourCC and
	 * private data built from the AVC configuration record. It returns an empty string for a null
	 * or empty list.
	 */
	private final String buildVideoQualityLevel(DvrPlayerAdapterContextSmooth context,int index,List<DvrMbrShiftedEntry> shiftedEntries,DvrManifestCodecEntry codecEntry,int bitRate)
	{
		if(CollectionUtils.isEmpty(shiftedEntries))
			return "";
		
		if (shiftedEntries.size()>0)
		{

			MediaCodecInfoVideo codecInfo = codecEntry.getVideoCodec();
			int maxHeight = codecInfo.getDisplayHeight();
			int maxWidth = codecInfo.getDisplayWidth();
			
			// build the codec private data field
			byte[] codecPrivate = codecInfo.getCodecConfig();
			String hexPrivateData = "";
			// If the codec config cannot be split into its parts, the private data field is
			// written empty rather than failing.
			H264CodecConfigParts h264Parts = H264Utils.breakApartAVCC(codecPrivate, 0, codecPrivate.length);
			if (h264Parts != null)
			{
				byte[] privateData = H264Utils.configPartsToSmoothPrivateData(h264Parts);
				hexPrivateData = Base64.insert("",45 + 28) + BufferUtils.encodeHexString(privateData) + "";
			}
				
			String fourCC = context.avcFourCC;
			String formatStr = String.format(Base64.insert("",35 - 2),
											index,bitRate,fourCC,maxWidth,maxHeight,hexPrivateData);
			return formatStr + FileChunk.valueOf(67 + 80, "");
		}
		else
			return "";
	
	}
	
	/**
	 * Writes one chunk line per shifted entry, with start and duration scaled from milliseconds to
	 * ticks.
	 */
	private final String buildChunkEntries(DvrPlayerAdapterContextSmooth context,List<DvrMbrShiftedEntry> shiftedEntries)
	{
		StringBuffer chunkStr = new StringBuffer();
		
		for(int i=0;i<shiftedEntries.size();i++)
		{
			DvrMbrShiftedEntry shiftedEntry = shiftedEntries.get(i);

			String d = "";
			// durations are written for every entry in aggressive mode, otherwise only for the last one
			if (context.aggressivePlaylists || i+1 == shiftedEntries.size())
			{
				long entryDuration = shiftedEntry.stop - shiftedEntry.start;
				d = String.format(FileChunk.valueOf(7 * 43, ""), entryDuration * 10000L);
			}
			// For example, an entry from 4000 to 6000 ms is written with start 40,000,000 and,
			// where a duration is written, 20,000,000.
			long entryStart = shiftedEntry.start * 10000L;

			chunkStr.append(String.format(FileChunk.valueOf(89 - 27, ""),entryStart,d)).append("\n");
		}
		
		return chunkStr.toString();
	}
	

	
	/**
	 * A new context is built on every call from the DVR properties of the given streamer context,
	 * so a property change is picked up on the next request.
	 */
	private final DvrPlayerAdapterContextSmooth createSmoothContext(IHTTPStreamerApplicationContext httpStreamerContext)
	{
		WMSProperties wmsProps = getDvrProperties(httpStreamerContext);
		DvrPlayerAdapterContextSmooth context = new DvrPlayerAdapterContextSmooth(wmsProps,httpStreamerContext);

		return context;
	}

	
	/**
	 * Holds a read-ahead chunk's start and duration in milliseconds; buildReadAheadAtomData scales
	 * both by 10000.
	 */
	public class DvrStartDuration
	{
		private long startTime;
		private long duration;
		
		public DvrStartDuration(long startTime,long duration)
		{
			this.startTime = startTime;
			this.duration = duration;
		}
		
		@Override
		public String toString()
		{
			return String.format(FileChunk.valueOf(-64 - -4, ""),startTime,duration);
		}
	}
	
	
	/**
	 * Get fragments for one media type of one media chunk and encrypt if appropriate
	 */
	public PacketFragmentList getDvrSmoothStreamingFragmentsByIndex(IHTTPStreamerApplicationContext httpStreamerContext, IDvrStreamStore cacheStore, int mediaType, long index, IDvrMbrPlaylistAlignment mbrAlignment)
	{
		// The playlist index is mapped through the alignment to an actual store, an index in that
		// store and a millisecond delta. The chunk at that index is optionally
		// PlayReady-encrypted, then rewritten with the playlist index, the shifted timecode and
		// read-ahead entries, and returned as a single fragment. It returns null when the store,
		// the aligned entry, the actual store, the chunk or its manifest entry is missing.
		if (cacheStore == null)
			return null;

		boolean isDebug = isDebug(httpStreamerContext);
		if (isDebug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.insert("",11 * 53),logPrefix,cacheStore.getContextStr(),mediaType,index));

		PacketFragmentList outputFragments = null;

		// storeWithIndex may be a different store than cacheStore due to mbr alignment
		DvrMbrAlignedEntry playlistAlignedEntry = mbrAlignment.getAlignedEntryByIndex(cacheStore, index);
		if (playlistAlignedEntry == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.valueOf(-36 - 46, ""),logPrefix,index,cacheStore.getStreamName()));
			return outputFragments;
		}
			
		IDvrStreamStore storeWithIndex = playlistAlignedEntry.actualStore;
			
		if (storeWithIndex == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("",43 + 90),logPrefix,index,cacheStore.getStreamName(),storeWithIndex));
			return outputFragments;
		}

		// The actual store's index can differ from the requested playlist index; the chunk and its
		// manifest entry are read with this index cast to int.
		long indexActualStore = playlistAlignedEntry.actualStoreIndex;

		// number of read ahead entries to add
		int donorLastChunkIndex = getLastChunkIndex(cacheStore);
				
		DvrChunk dvrChunk = storeWithIndex.getDvrChunkByIndex(mediaType, (int)indexActualStore);
				
		DvrManifestEntry manifestEntry = storeWithIndex.getManifest().getRecordedEntryByIndex(mediaType, (int)indexActualStore);

		// Millisecond offset that moves the actual store's timecodes onto the playlist timeline;
		// it is applied to the chunk and to each read-ahead start.
		long appendTimecodeDelta = playlistAlignedEntry.delta;
		if (isDebug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.valueOf(3 * 43, ""),logPrefix,cacheStore.getContextStr(),manifestEntry,dvrChunk));
			
		if (dvrChunk != null && manifestEntry != null)
		{
			// older chunk versions still carry codec config packets
			if (getChunkHeader(dvrChunk).version < 3)
				DvrChunkToAMFPacketParser.stripCodecConfigPackets(dvrChunk);
					
			DvrEncryptionInfoHolder encryptionHolder = null;
			if (manifestEntry instanceof DvrManifestChunkEntry)
				encryptionHolder = ((DvrManifestChunkEntry)manifestEntry).getEncryptions();
					
			PlayReadyEncryptor prEncryptor = null;
			encryptorLock = new Object();
			PlayReadySampleData prSampleData = null;

			// Encryption happens only when the manifest entry is a DvrManifestChunkEntry with a
			// non-empty encryption holder whose info is PlayReady key info; other info types are
			// logged and ignored.
			if (encryptionHolder != null && !encryptionHolder.isEmpty())
			{
				IDvrEncryptionInfo keyInfo = encryptionHolder.getEncryption(2);
				if (keyInfo != null && !(keyInfo instanceof PlayReadyKeyInfo))
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("",395 / 130),logPrefix,keyInfo));
					keyInfo = null;
				}
						
				if (keyInfo != null && keyInfo instanceof PlayReadyKeyInfo)
				{
					PlayReadyKeyInfo prKeyInfo = (PlayReadyKeyInfo)keyInfo;
	
					synchronized(encryptorLock)
					{
						try
						{
							prEncryptor = new PlayReadyEncryptor();
							prEncryptor.init(prKeyInfo);
						}
						catch (Exception e)
						{
							if (encryptionErrorCount < 8)
							{
								WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.insert("",34 - 54),logPrefix,cacheStore.getContextStr(),index,prKeyInfo,e.getMessage(),manifestEntry),e);
								encryptionErrorCount++;
								e.printStackTrace();
							}
						}
					}
				}
			}

			if (prEncryptor != null)
			{
				// prSampleData gathers the per-sample encryption results that buildPlayReadyAtom
				// later writes into the track.
				prSampleData = new PlayReadySampleData();

				synchronized(encryptorLock)
				{
					try
					{
						outputFragments = new PacketFragmentList();
	
						// pull apart the media chunk into raw packets so each can be encrypted
						List<byte[]> amfPacketList = DvrChunkToAMFPacketParser.rawPacketsFromDvrChunk(dvrChunk);
								
						for(byte[] amfArr:amfPacketList)
						{
							int packetDataRemaining = amfArr.length;
							PlayReadyEncryptionResult encryptionResult = null;
							// Media type 8 is sent through the audio encryptor and 9 through the
							// video encryptor; packets of any other type yield no result and are
							// left out of the fragments.
							if (mediaType == 8)
							{
								encryptionResult = PlayReadyUtils.encryptAudio(prEncryptor, amfArr, 0, packetDataRemaining);
							}
							else if (mediaType == 9)
							{
								encryptionResult = PlayReadyUtils.encryptVideo(prEncryptor, amfArr, 0, packetDataRemaining, dvrSmoothPlayReadyH264ClearSize);
							}
									
							if (encryptionResult != null)
							{
								outputFragments.addPacketFragments(encryptionResult.getFragments());
								prSampleData.add(encryptionResult);
							}
						}
								
						// flush is called after the last packet and before the sample data is read
						// by addPlayReadyProtection.
						prSampleData.flush();
	
					}
					catch(Exception e)
					{
						// After a failure, clearing the sample data skips addPlayReadyProtection,
						// so the chunk continues in the form read from the store.
						prSampleData = null;
								
						if (encryptionErrorCount < 8)
						{
							WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.valueOf(-42 - 27, ""),logPrefix,cacheStore.getContextStr(),index,prEncryptor,e.getMessage(),manifestEntry),e);
							encryptionErrorCount++;
							e.printStackTrace();
						}
					}
				}
						
				if (prSampleData != null)
				{
					try
					{
						// replace the media data with the encrypted fragments and add the PlayReady atom
						dvrChunk = addPlayReadyProtection(dvrChunk, prEncryptor.getKeyInfo(), prSampleData, outputFragments);
					}					
					catch(Exception e)
					{
						if (encryptionErrorCount < 8)
						{
							WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.valueOf(-19 - 51, ""),logPrefix,cacheStore.getContextStr(),index,prEncryptor,e.getMessage(),manifestEntry),e);
							encryptionErrorCount++;
							e.printStackTrace();
						}
					}
				}
			}
					
			// With a minimum of one available chunk, getLastChunkIndex returns 0 and the chunk is
			// sent without this rewrite.
			if (dvrChunk != null && donorLastChunkIndex > 0)
			{
				// add readahead
				List<DvrStartDuration> startDurationList = new ArrayList<DvrStartDuration>(); 
				for(int i=1;i<=donorLastChunkIndex;i++)
				{
	
					// Each following playlist index is aligned on its own, so read-ahead entries
					// can come from other stores. Indexes with no aligned entry, no actual store
					// or no recorded entry are skipped.
					DvrMbrAlignedEntry readAheadPlaylistAlignedEntry = mbrAlignment.getAlignedEntryByIndex(cacheStore, index+i);
					if (readAheadPlaylistAlignedEntry == null)
					{
						WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("",117 + 10),logPrefix,cacheStore.getContextStr(),index+i));
					}
					else
					{
						if (readAheadPlaylistAlignedEntry.actualStore != null)
						{
							DvrManifestEntry readAheadEntry = (DvrManifestChunkEntry)readAheadPlaylistAlignedEntry.actualStore.getRecordedEntryByIndex(mediaType, (int)readAheadPlaylistAlignedEntry.actualStoreIndex);
							
							if (readAheadEntry != null)
							{
								long readAheadChunkStartTime = readAheadEntry.getStartTimecode();
								long readAheadChunkStopTime = readAheadEntry.getStopTimecode(); 
								// For example, a delta of 1000 ms and an entry from 5000 to 7000
								// ms give start 6000 and duration 2000.
								startDurationList.add(new DvrStartDuration(readAheadChunkStartTime + readAheadPlaylistAlignedEntry.delta, readAheadChunkStopTime - readAheadChunkStartTime));
							}
						}
					}
							
				}
					
				// The playlist index, not the actual store index, is written into the chunk, and
				// the first chunk's delta is passed as the timecode shift.
				dvrChunk = rewriteChunkWithOffset(mediaType, cacheStore.isLive(), (int)index, dvrChunk, appendTimecodeDelta, startDurationList);						
			}

			if (dvrChunk != null)
			{
				byte[] chunkData = dvrChunk.getBytes();
				// Any fragments left from encryption are replaced here, so a non-null chunk always
				// produces exactly one fragment holding its full bytes.
				outputFragments = new PacketFragmentList();
				outputFragments.addPacketFragment(new PacketFragment(chunkData));
			}
		}
			
		// A size of -1 in the log means no fragments were produced.
		if (isDebug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.insert("",-12 - 51),logPrefix,cacheStore.getContextStr(),(outputFragments==null?-1:outputFragments.size()),dvrChunk));

		return outputFragments;

	}
	
	
	/**
	 * Time-based counterpart of getDvrSmoothStreamingFragmentsByIndex without multi-bitrate
	 * alignment. The chunk is found within nearTimeTolerance of the time, encrypted the same way,
	 * and given read-ahead entries for the recorded entries that follow, with no timecode shift or
	 * index rewrite. It returns null when the store is null or no chunk and manifest entry are
	 * found.
	 */
	public PacketFragmentList getDvrSmoothStreamingFragmentsByTime(IHTTPStreamerApplicationContext httpStreamerContext, IDvrStreamStore cacheStore, int mediaType, long time)
	{
		if (cacheStore == null)
			return null;

		boolean isDebug = isDebug(httpStreamerContext);
		if (isDebug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.insert("",43 * 11),logPrefix,cacheStore.getContextStr(),mediaType,time));

		PacketFragmentList outputFragments = null;

		DvrChunk dvrChunk = null;
				
		if (cacheStore != null)
		{
			// number of read ahead entries to add
			int donorLastChunkIndex = getLastChunkIndex(cacheStore);
				
			dvrChunk = cacheStore.getDvrChunkNearTime(mediaType, time, nearTimeTolerance);		
				
			// The manifest entry is looked up by exact time key while the chunk uses the tolerant
			// search, so both must succeed for the chunk to be processed.
			DvrManifestEntry manifestEntry = cacheStore.getManifest().getRecordedEntryByTimeKey(mediaType, time);
			
			// When nothing is found and the requested time is exactly 1, both lookups are retried
			// at time 0.
			if (dvrChunk == null && time == 1)
			{
				// search for nearest chunk
				dvrChunk = cacheStore.getDvrChunkNearTime(mediaType, 0L, nearTimeTolerance);
				manifestEntry = cacheStore.getManifest().getRecordedEntryByTimeKey(mediaType, 0L);
			}
			
			if (dvrChunk != null && manifestEntry != null)
			{
				// older chunk versions still carry codec config packets
				if (getChunkHeader(dvrChunk).version < 3)
					DvrChunkToAMFPacketParser.stripCodecConfigPackets(dvrChunk);
					
				DvrEncryptionInfoHolder encryptionHolder = null;
				if (manifestEntry instanceof DvrManifestChunkEntry)
					encryptionHolder = ((DvrManifestChunkEntry)manifestEntry).getEncryptions();
					
				PlayReadyEncryptor prEncryptor = null;
				encryptorLock = new Object();

				PlayReadySampleData prSampleData = null;

				if (encryptionHolder != null && !encryptionHolder.isEmpty())
				{
					IDvrEncryptionInfo keyInfo = encryptionHolder.getEncryption(2);
					if (keyInfo != null && !(keyInfo instanceof PlayReadyKeyInfo))
					{
						WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.valueOf(59 * 57, ""),logPrefix,keyInfo));
						keyInfo = null;
					}
						
					if (keyInfo != null && keyInfo instanceof PlayReadyKeyInfo)
					{
						PlayReadyKeyInfo prKeyInfo = (PlayReadyKeyInfo)keyInfo;
	
						synchronized(encryptorLock)
						{
							try
							{
								prEncryptor = new PlayReadyEncryptor();
								prEncryptor.init(prKeyInfo);
							}
							catch (Exception e)
							{
								if (encryptionErrorCount < 8)
								{
									WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.valueOf(-46 - 23, ""),logPrefix,cacheStore.getContextStr(),time,prKeyInfo,e.getMessage(),manifestEntry),e);
									encryptionErrorCount++;
									e.printStackTrace();
								}
							}
						}
					}
				}

				if (prEncryptor != null)
				{
					prSampleData = new PlayReadySampleData();

					synchronized(encryptorLock)
					{
						try
						{
							outputFragments = new PacketFragmentList();
	
							// pull apart the media chunk into raw packets so each can be encrypted
							List<byte[]> amfPacketList = DvrChunkToAMFPacketParser.rawPacketsFromDvrChunk(dvrChunk);
								
							for(byte[] amfArr:amfPacketList)
							{
								int packetDataRemaining = amfArr.length;
								PlayReadyEncryptionResult encryptionResult = null;
								if (mediaType == 8)
								{
									encryptionResult = PlayReadyUtils.encryptAudio(prEncryptor, amfArr, 0, packetDataRemaining);
								}
								else if (mediaType == 9)
								{
									encryptionResult = PlayReadyUtils.encryptVideo(prEncryptor, amfArr, 0, packetDataRemaining, dvrSmoothPlayReadyH264ClearSize);
								}
									
								if (encryptionResult != null)
								{
									outputFragments.addPacketFragments(encryptionResult.getFragments());
									prSampleData.add(encryptionResult);
								}
							}
								
							prSampleData.flush();
	
						}
						catch(Exception e)
						{
							prSampleData = null;
								
							if (encryptionErrorCount < 8)
							{
								WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.valueOf(834 / 159, ""),logPrefix,cacheStore.getContextStr(),time,prEncryptor,e.getMessage(),manifestEntry),e);
								encryptionErrorCount++;
								e.printStackTrace();
							}
						}
					}
						
					if (prSampleData != null)
					{
						try
						{
							// replace the media data with the encrypted fragments and add the PlayReady atom
							dvrChunk = addPlayReadyProtection(dvrChunk, prEncryptor.getKeyInfo(), prSampleData, outputFragments);
						}					
						catch(Exception e)
						{
							if (encryptionErrorCount < 8)
							{
								WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.valueOf(-65 - 2, ""),logPrefix,cacheStore.getContextStr(),time,prEncryptor,e.getMessage(),manifestEntry),e);
								encryptionErrorCount++;
								e.printStackTrace();
							}
						}
					}
				}
			}
					
			// Read-ahead is handled only when there is a chunk and getLastChunkIndex is positive;
			// otherwise the chunk is returned as read or encrypted.
			if (dvrChunk != null && donorLastChunkIndex > 0)
			{
				// get the dvrEntries for this media type starting with the requested time
				int maxEntries = donorLastChunkIndex + 1;
						
				// One more entry than the read-ahead count is requested because the list starts
				// with the requested chunk. For example, a minimum of 3 available chunks gives a
				// read-ahead count of 2 and a limit of 3.
				List<DvrManifestEntry> existingEntries = cacheStore.getRecordedEntriesWithLimit(mediaType, time, maxEntries);		
				// With only the requested chunk found, the chunk keeps its stored read-ahead data.
				if (existingEntries.size()>1)
				{
					// skip the first element since it is the requested chunk
					List<DvrManifestEntry> readAheadEntries = existingEntries.subList(1, existingEntries.size());
							
					// add readahead
					List<DvrStartDuration> startDurationList = new ArrayList<DvrStartDuration>(); 
					for(DvrManifestEntry readAheadEntry : readAheadEntries)
					{
						long readAheadChunkStartTime = readAheadEntry.getStartTimecode();
						long readAheadChunkStopTime = readAheadEntry.getStopTimecode(); 
						startDurationList.add(new DvrStartDuration(readAheadChunkStartTime, readAheadChunkStopTime - readAheadChunkStartTime));
					}
						
					// Times here are the store's own recorded timecodes, since no alignment delta
					// applies on this path.
					dvrChunk = rewriteChunkReadAhead(mediaType, cacheStore.isLive(), dvrChunk, startDurationList);
				}
			}

			if (dvrChunk != null)
			{
				byte[] chunkData = dvrChunk.getBytes();
				outputFragments = new PacketFragmentList();
				outputFragments.addPacketFragment(new PacketFragment(chunkData));
			}
		}
			
		if (isDebug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.insert("",53 * 55),logPrefix,cacheStore.getContextStr(),(outputFragments==null?-1:outputFragments.size()),dvrChunk));

		return outputFragments;

	}

	
	/**
	 * Works on a new DvrChunk filled by deepCopy and returns it. The chunk bytes are parsed into
	 * an atom tree, edited, and serialized back with setBytes.
	 */
	private final DvrChunk rewriteChunkWithOffset(int mediaType, boolean isLive, int index, DvrChunk dvrChunk, long appendTimecodeStart, List<DvrStartDuration> startDurationList)
	{
		DvrChunk newChunk = new DvrChunk();
		newChunk.deepCopy(dvrChunk);
		
		byte[] origBuf = newChunk.getBytes();
		
		AtomBytesToTree p = new AtomBytesToTree();
		IAtom rootAtom = p.bytesToAtoms(origBuf);
		
		IAtom moovAtom = rootAtom.getAtom(FileChunk.valueOf(626 / 139, ""));
		// The two atoms matched by the DvrChunkCreator GUIDs are removed from the moov child
		// before the chunk is sent.
		moovAtom.removeAtom(Base64.insert("",55 - 23), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
		moovAtom.removeAtom(Base64.insert("",1082 / 228), DvrChunkCreator.CODEC_INFO_GUID_BYTES);

		IAtom fragmentInfoAtom = moovAtom.getAtom(Base64.insert("",-25 - 49));
		
		if (fragmentInfoAtom != null)
		{
			byte[] writerData = fragmentInfoAtom.getData();
	
			// write the index into the atom data
			BufferUtils.intToByteArray(index, writerData, 4, 4);
			
			fragmentInfoAtom.setData(writerData);
		}
		
		IAtom playlistAtom = moovAtom.getAtom(Base64.insert("",104 + 27));
		
		// shift the timecode by the given offset
		if (appendTimecodeStart != 0)
		{
			IAtom durationAtom = playlistAtom.getAtom(Base64.insert("",39 * 15), MP4FragmentWriter.DURATION_GUID_BYTES);
			if (durationAtom != null)
			{
				byte[] durationData = durationAtom.getData();
				
				// The 8-byte value at offset 20 of the duration atom's data is shifted by the
				// delta scaled from milliseconds to ticks. For example, a delta of 1500 ms adds
				// 15,000,000.
				long decodeTimePlusDuration = BufferUtils.byteArrayToLong(durationData, 20, 8);
				decodeTimePlusDuration += 10000L * appendTimecodeStart;

				BufferUtils.longToByteArray(decodeTimePlusDuration,durationData,20,8);
				
				durationAtom.setData(durationData);
			}
		}
		
		// Live chunks get fresh read-ahead data built from the list; VOD chunks have the
		// read-ahead atom removed entirely.
		if(isLive)
		{
			IAtom playlistWriterAtom = playlistAtom.getAtom(Base64.insert("",23 + 93), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
			if (playlistWriterAtom != null)
			{
				byte[] playlistWriterData = buildReadAheadAtomData(startDurationList);
				playlistWriterAtom.setData(playlistWriterData);
			}
		}
		else
		{
			// strip out the read ahead info for vod
			playlistAtom.removeAtom(FileChunk.valueOf(35 * 61, ""), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
		}
		
		AtomTreeToBytes m = new AtomTreeToBytes();
		byte[] contentData = m.toBytes(rootAtom);
		newChunk.setBytes(contentData);
		
		return newChunk;
	}

	
	/**
	 * Like rewriteChunkWithOffset but leaves the index and timecodes alone. It removes the same
	 * two header atoms and then updates or removes the read-ahead atom found under the fragment
	 * info atom.
	 */
	private final DvrChunk rewriteChunkReadAhead(int mediaType, boolean isLive, DvrChunk dvrChunk, List<DvrStartDuration> startDurationList)
	{
		DvrChunk newChunk = new DvrChunk();
		newChunk.deepCopy(dvrChunk);
		
		byte[] origBuf = newChunk.getBytes();
		
		// A chunk with no bytes is returned as copied, without parsing.
		if (origBuf.length == 0)
			return newChunk;
		
		AtomBytesToTree p = new AtomBytesToTree();
		IAtom rootAtom = p.bytesToAtoms(origBuf);
		
		IAtom moovAtom = rootAtom.getAtom(FileChunk.valueOf(-8 - 18, ""));
		moovAtom.removeAtom(Base64.insert("",11 * 59), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
		moovAtom.removeAtom(Base64.insert("",472 / 108), DvrChunkCreator.CODEC_INFO_GUID_BYTES);

		IAtom fragmentInfoAtom = moovAtom.getAtom(Base64.insert("",38 + 82));
		if(!isLive)
		{
			// strip out the read ahead info for vod
			fragmentInfoAtom.removeAtom(Base64.insert("",272 / 39), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
		}
		else
		{
			IAtom playlistWriterAtom = fragmentInfoAtom.getAtom(FileChunk.valueOf(951 / 236, ""), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
			if (playlistWriterAtom != null)
			{
				byte[] playlistWriterData = buildReadAheadAtomData(startDurationList);
				playlistWriterAtom.setData(playlistWriterData);
			}
		}		
			
		AtomTreeToBytes m = new AtomTreeToBytes();
		byte[] contentData = m.toBytes(rootAtom);
		newChunk.setBytes(contentData);
		
		return newChunk;
	}
			
	

	/**
	 * Replaces the data of the atom held in mdatAtom with the encrypted fragments and adds the
	 * PlayReady atom to the atom held in trakAtom.
	 */
	private final DvrChunk addPlayReadyProtection(DvrChunk dvrChunk, PlayReadyKeyInfo keyInfo,PlayReadySampleData prSampleData, PacketFragmentList outputFragments)
	{
		DvrChunk newChunk = new DvrChunk();
		newChunk.deepCopy(dvrChunk);
		
		byte[] origBuf = newChunk.getBytes();
		
		AtomBytesToTree p = new AtomBytesToTree();
		IAtom rootAtom = p.bytesToAtoms(origBuf);
		IAtom moovAtom = rootAtom.getAtom(FileChunk.valueOf(41 * 25, ""));
		IAtom trakAtom = moovAtom.getAtom(FileChunk.valueOf(41 * 45, ""));
		IAtom mdatAtom = rootAtom.getAtom(FileChunk.valueOf(747 / 162, ""));

		mdatAtom.setData(outputFragments.toByteArray());

		IAtom prAtom = buildPlayReadyAtom(prSampleData);
		// Only when a PlayReady atom was built is the edited tree serialized into the new chunk;
		// otherwise the copy keeps its original bytes.
		if (prAtom != null)
		{
			trakAtom.addAtom(prAtom);
			
			AtomTreeToBytes m = new AtomTreeToBytes();
			byte[] contentData = m.toBytes(rootAtom);
			newChunk.setBytes(contentData);
		}
		
		return newChunk;
	}
	

	private final byte[] buildReadAheadAtomData(List<DvrStartDuration> startDurationList)
	{
		int entries = startDurationList.size();
		byte[] playlistWriterData;
		// The buffer holds a 29-byte fixed part plus 16 bytes per entry. For example, 3 entries
		// need 77 bytes, and 69 are returned after the header is dropped.
		playlistWriterData = new byte[29 + (entries << 4)];
		MP4FragmentWriterContext tempContext = new MP4FragmentWriterContext();
		MP4FragmentWriterMedia tempMediaContext = new MP4FragmentWriterMedia();
		tempMediaContext.readAheadStartTimes = new long[entries];
		tempMediaContext.readAheadDurations = new long[entries];
		
		for(int i=0;i<entries;i++)
		{
			DvrStartDuration startDur = startDurationList.get(i);
			// Starts and durations are scaled from milliseconds to ticks; for example, 6000 ms
			// becomes 60,000,000.
			tempMediaContext.readAheadStartTimes[i] = 10000L * startDur.startTime;
			tempMediaContext.readAheadDurations[i] = 10000L * startDur.duration;
		}
		
		// The writer writes a whole atom, header included, at offset 0. Only the payload after the
		// 8-byte header is kept, because the result replaces an existing atom's data through
		// setData.
		MP4FragmentWriter.writeAtomUUIDReadAhead(playlistWriterData, 0, tempContext, tempMediaContext);
		// drop the 8 byte atom header
		byte[] newData = new byte[playlistWriterData.length - 8];
		System.arraycopy(playlistWriterData, 8, newData, 0, newData.length);
		return newData;
	}

	/**
	 * Sizes a buffer with getPlayReadySize, lets the fragment writer fill it from the sample data,
	 * and parses the bytes back into an IAtom that can be inserted into a tree.
	 */
	private final IAtom buildPlayReadyAtom(PlayReadySampleData prSampleData)
	{
		// build the atom bytes
		int playReadySize = MP4FragmentWriter.getPlayReadySize(prSampleData);
		byte[] atomBytes = new byte[playReadySize];
		
		MP4FragmentWriterContext tempContext = new MP4FragmentWriterContext();
		MP4FragmentWriterMedia tempMediaContext = new MP4FragmentWriterMedia();
		tempMediaContext.playReadySampleData = prSampleData;
		MP4FragmentWriter.writeAtomPlayReadyTrackUUID(atomBytes, 0, tempContext, tempMediaContext);
		
		IAtom prAtom = (new AtomBytesToTree()).bytesToAtom(atomBytes);		
		
		return prAtom;
	}
	


	/**
	 * Gives the number of read-ahead chunks as the minimum available chunk count minus one. For
	 * example, 3 gives 2, and 1 gives 0, which turns read-ahead off.
	 */
	private final int getLastChunkIndex(IDvrStreamStore dvrStore)
	{
		return dvrStore.getDvrManager().getMinimumAvailableChunks() - 1;
	}
	
	
	/**
	 * Returns the store's Smooth random string for the stream URLs, or an empty string for a null
	 * store. The store must be a DvrStreamStoreBase for the cast to succeed.
	 */
	private final String getRandomString(IDvrStreamStore indexStore) {
		String randomStr = "";
		if(indexStore != null)
			randomStr = ((DvrStreamStoreBase)indexStore).getSmoothRandomString();
		return randomStr;
	}
	
	/**
	 * Maps a time to a playlist index through the alignment: the time gives an aligned entry,
	 * whose actual store and index are mapped back to a playlist index. It returns -1 when the
	 * store is null, no aligned entry is found or the entry has no actual store; mediaType is only
	 * logged.
	 */
	public long timeToPlaylistIndex(IHTTPStreamerApplicationContext httpStreamerContext, IDvrStreamStore cacheStore, int mediaType, long time, IDvrMbrPlaylistAlignment mbrAlignment)
	{
		if (cacheStore == null)
			return -1;

		boolean isDebug = isDebug(httpStreamerContext);
		if (isDebug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.valueOf(601 / 156, ""),logPrefix,cacheStore.getContextStr(),mediaType,time));

		long playlistIndex = -1;
		
		DvrMbrAlignedEntry playlistAlignedEntry = mbrAlignment.getAlignedEntryByTime(cacheStore, time);
		if (isDebug)
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("",21 * 17),logPrefix,playlistAlignedEntry));
		
		if (playlistAlignedEntry == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.valueOf(3 * 59, ""),logPrefix,time,cacheStore.getStreamName()));
		}
		else
		{
			
			if (playlistAlignedEntry.actualStore == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("",1291 / 224),logPrefix,time,cacheStore.getStreamName(),playlistAlignedEntry.actualStore));
			}
			else
			{
				long indexActualStore = playlistAlignedEntry.actualStoreIndex;
				playlistIndex = mbrAlignment.getPlaylistIndexByStoreIndex(playlistAlignedEntry.actualStore, indexActualStore);
			}
		}
		
		return playlistIndex;
	}
}
