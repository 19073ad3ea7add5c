/*
 * Provides shared DVR playback helpers for player adapters. They choose a stream store version and
 * snap requested start and end times to entries the store holds, limited by its storage window.
 * They check whether a manifest can serve a request and fetch manifest entries for video or audio.
 * They build a DvrPlaylistRequest through a delegate class named in the application's DVR
 * properties and estimate bitrate from chunk sizes. They also turn manifest entries into shifted
 * entries, using the items of a multi-bitrate alignment entry when one is given. Verbose logging
 * of aligner items, shifted entries and store timelines is switched by debug checks that let
 * properties override the field defaults.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.impl.DvrPlaylistRequestDelegateFactory;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.DvrMbrAlternateEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class DvrPlayerAdapterBase implements IDvrPlayerAdapter
{
	private static final Class<DvrPlayerAdapterBase> CLASS = DvrPlayerAdapterBase.class;
	private static final Object lp = Base64.insert("", 29 * 11);
	
	/**
	 * Per-instance defaults for the debug checks near the end of the class; application context
	 * properties and then the instance DVR properties can override each one per call.
	 */
	protected boolean debug = false;
	protected boolean debugDvrShifted = false; 						// enables or disables MBR DVR shift debugging
	protected boolean debugDvrDetailsOnRecordDNE = false;			// enables or disables full recording-missing debugging 

	/**
	 * Chooses a store in fallback order: the exact-name store when the name parses to a version,
	 * else the default streaming store, else the highest versioned store. The result is that
	 * store's stream name, or null when the manager is null or no store is found.
	 */
	@Override
	public String determineStreamVersion(IDvrStreamManager manager, String streamName)
	{
		String streamVersion = null;
		if (manager != null)
		{
			IDvrStreamStore store = null;
			// A result of -1 or lower means the name carries no version, so the exact-name lookup
			// is skipped and the fallbacks decide.
			int versionNumber = DvrStreamManagerUtils.parseVersionedStreamForVersion(streamName);
			if (versionNumber > -1)
				store = manager.getStreamStore(streamName);

			if (store == null)
				store = manager.getDefaultStreamingStore();
			if (store == null)
				store = manager.getHighestVersionedStore();
			
			if (store != null)
				streamVersion = store.getStreamName();
		}
		return streamVersion;
	}
	
	/**
	 * Uses media level 8 only for audio-only stores; a store with video, or with neither track,
	 * uses 9. It then delegates to the overload that applies the storage window.
	 */
	protected long determineDvrStartTime(long start, IDvrStreamStore dvrStreamStore)
	{
		if (dvrStreamStore == null)
			return start;
		
		int eMediaLevel;
		if (dvrStreamStore.hasVideo() == false && dvrStreamStore.hasAudio() == true)
			eMediaLevel = 8; // audio
		else
			eMediaLevel = 9; // video
		
		return determineDvrStartTime(eMediaLevel, start, dvrStreamStore);
	}
	
	/**
	 * Same media-level choice as the start variant, but no storage window is applied; the end is
	 * only snapped to the closest entry start the store reports.
	 */
	protected long determineDvrEndTime(long end, IDvrStreamStore dvrStreamStore)
	{
		if (dvrStreamStore == null)
			return end;
		
		int eMediaLevel;
		if (dvrStreamStore.hasVideo() == false && dvrStreamStore.hasAudio() == true)
			eMediaLevel = 8; // audio
		else
			eMediaLevel = 9; // video
				
		return dvrStreamStore.getClosestStartTime(eMediaLevel, end);		
	}
	
	protected long determineDvrStartTime(int eMediaLevel, long start, IDvrStreamStore dvrStreamStore)
	{
		if (dvrStreamStore == null)
			return start;
		
		// A window of zero or less disables the clamp, so any start is passed straight to the
		// snap.
		int dvrStorageWindowInSeconds = dvrStreamStore.getDvrStorageWindowSeconds();
		if (dvrStorageWindowInSeconds > 0)
		{  // if have time window that is being applied to DVR storage, only allow Start to go back into that past amount of time
			// Example: a purge-controller time of 1,000,500 ms and a 600 s window give 1000 s now,
			// so startBuffer is (1000 - 600) * 1000 = 400,000 ms. A start of 100,000 is raised to
			// 400,000, while 500,000 is kept. The division drops the extra 500 ms.
			long twMS = dvrStreamStore.getPurgeController().getCurrentTime();
			long utcNowInSeconds = twMS / 1000;
			long startBuffer = (utcNowInSeconds - dvrStorageWindowInSeconds) * 1000;
			// Guards the case where the window is longer than the elapsed clock time, which would
			// make the buffer negative.
			if (startBuffer < 0)
				startBuffer = 0;
			if (start < startBuffer)
			{
				start = startBuffer;
			}			
			
		}
		// The possibly clamped start is snapped to the closest entry start time for this media
		// level, so callers get a time that matches a real entry.
		long startTime = dvrStreamStore.getClosestStartTime(eMediaLevel, start);
		return startTime;
	}
	
	/**
	 * Uses the store to retrieve the manifest and sees if there are any entries to fill a single request.
	 */
	public boolean isPlaylistReady(IDvrStreamStore dvrStreamStore, DvrPlaylistRequest playlistRequest)
	{
		// Only a loaded store can be ready; a null or unloaded store gives false.
		if (dvrStreamStore != null && dvrStreamStore.isLoaded() == true)
		{
			IDvrStreamManager dvrManager = dvrStreamStore.getDvrManager();
			// A loaded store that has lost its manager is logged and reported as not ready rather
			// than queried.
			if (dvrManager == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(String.format(
						FileChunk.valueOf(1449 / 213, ""), lp, dvrStreamStore));
				return false; // unloaded store -- means not ready
			}
			IDvrManifest manifest = dvrStreamStore.getManifest();
			if (manifest == null)
				return false;
			
			// A null request becomes a default request, so the time-scale conversion and the live
			// check below have an object to read.
			if (playlistRequest == null)
				playlistRequest = new DvrPlaylistRequest();
			
			int eMediaLevel;
			
			// convert playlist request to correct time scale
			DvrPlaylistRequest convertedPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), playlistRequest);
			// If conversion yields null, a default request supplies start and end instead.
			if (convertedPlaylistRequest == null)
				convertedPlaylistRequest = new DvrPlaylistRequest();
			
			long start = convertedPlaylistRequest.getPlaylistStart();
			long end = convertedPlaylistRequest.getPlaylistEnd();
			
			// Here a store with neither track falls to audio (8), while determineDvrStartTime
			// falls to video (9) in that case.
			if (dvrStreamStore.hasVideo())
				eMediaLevel = 9; // video
			else
				eMediaLevel = 8; // audio
				
			int numEntries = 0;
			
			// The live flag is read from the original request, while start and end come from the
			// converted one. Live counts entries from start on; recorded counts entries between
			// start and end.
			if (playlistRequest.isLiveRequest() == true)
				numEntries = manifest.getNumberLiveEntries(eMediaLevel, start);
			else
				numEntries = manifest.getNumberRecordedEntries(eMediaLevel, start, end);
			return numEntries > 0;
		}
		else
			return false;
	}
	
	public boolean isPlaylistReady(List<IDvrStreamStore> dvrStreamStores, DvrPlaylistRequest playlistRequest)
	{
		// Ready only when every store is ready; the first unready store returns false at once, and
		// a null or empty list is never ready.
		if (CollectionUtils.isEmpty(dvrStreamStores))
		{
			return false;
		}
		else
		{
			for (IDvrStreamStore dvrStreamStore : dvrStreamStores)
			{
				if(!isPlaylistReady(dvrStreamStore, playlistRequest))
					return false;
			}
			return true;
		}
	}
	
	/**
	 * Span from the first entry's start to the last entry's stop, in the entries' own time units.
	 * Example: a first start of 10,000 and a last stop of 16,000 give 6,000. Null lists and lists
	 * of zero or one entry give 0.
	 */
	protected long calculateDuration(List<DvrMbrShiftedEntry> shiftedEntries)
	{
		long duration = 0;
		
		if (shiftedEntries != null)
		{
			int entryCount = shiftedEntries.size();
			if (entryCount > 1)
			{
				long offsetToStart = shiftedEntries.get(0).start;
				
				DvrMbrShiftedEntry lastEntry = shiftedEntries.get(entryCount - 1);
				long endTime = lastEntry.stop;
				duration = endTime - offsetToStart;
			}
		}
		
		return duration;
	}

	public int calcBitrate(IDvrStreamStore store, int eMediaLevel, long dt)
	{
		// Passes a limit of 5 to the manifest query, so the estimate rests on a few recorded
		// entries around dt rather than the whole recording.
		List<DvrManifestEntry> rawEntries = store.getManifest().getRecordedEntriesWithLimit(eMediaLevel, dt, 5);
		return calcBitrate(rawEntries);
	}

	public int calcBitrate(List<DvrManifestEntry> rawEntries)
	{
		int bitrate = 0; 
		if (rawEntries != null && rawEntries.isEmpty() == false)
		{
			long total = 0;
			long periodDuration = 0;
			for (DvrManifestEntry entry : rawEntries)
			{
				if (entry instanceof DvrManifestChunkEntry)
				{
					DvrManifestChunkEntry cce = (DvrManifestChunkEntry)entry;
					total += cce.getDvrArtifact().size;
					periodDuration += cce.getDuration();
				}
			}
			
			if (periodDuration > 0)
			{				
				bitrate = (int)((total*8*1000) / periodDuration);
			}
		}
		return bitrate;
	}

	protected List<DvrManifestEntry> getEntries(IDvrStreamStore dvrStreamStore, DvrPlaylistRequest playlistRequest, boolean expandTime)
	{
		if (dvrStreamStore == null)
			return null;
		else if (dvrStreamStore.hasVideo())
			return getEntries(9, dvrStreamStore, playlistRequest, expandTime);
		else if (dvrStreamStore.hasAudio())
			return getEntries(8, dvrStreamStore, playlistRequest, expandTime);
		else
			return null;
	}
	
	/**
	 * Retrieve entries from the manifest for the given media type that match the playlist request,
	 * optionally expanding the start and stop times.
	 */
	protected List<DvrManifestEntry> getEntries(int eMediaLevel, IDvrStreamStore dvrStreamStore, DvrPlaylistRequest playlistRequest, boolean expandTime)
	{
		if (dvrStreamStore == null)
			return null;
		
		IDvrManifest manifest = dvrStreamStore.getManifest();
		// A null request is served like a live request that starts at time 0.
		if (playlistRequest == null)
		{
			// same as live request with 0 start
			return manifest.getLiveEntries(eMediaLevel, 0);
		}
		else
		{
			List<DvrManifestEntry> entries = null;
			// The live path is taken only when the request asks for live and the store is still
			// live; a live request on a finished store falls through to the recorded queries.
			boolean isLiveRequest = playlistRequest.isLiveRequest() && dvrStreamStore.isLive();
			
			// convert playlist request to correct time scale
			DvrPlaylistRequest convertedPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStreamStore.getManifest().getTimeMap(), playlistRequest);
				
			long start = convertedPlaylistRequest.getPlaylistStart();
			
			// Expansion widens the start through the manifest before any query. The stop is
			// widened only when the request specifies an end.
			if (expandTime)
				start = manifest.expandStartTime(eMediaLevel, start);
			
			if (isLiveRequest) 
				return manifest.getLiveEntries(eMediaLevel, start);
			
			if (convertedPlaylistRequest.hasSpecifiedEnd())
			{
				long stop = convertedPlaylistRequest.getPlaylistEnd();
				if (expandTime)
					stop = manifest.expandEndTime(eMediaLevel, stop);
				entries = manifest.getRecordedEntries(eMediaLevel, start, stop);
			}
			else
				entries = manifest.getRecordedEntries(eMediaLevel, start);
			return entries;
		}
	}
	
	/**
	 * Returns the application instance's DVR properties object itself, or a new empty
	 * WMSProperties when the context, instance or properties are missing, so callers can read
	 * properties without null checks.
	 */
	protected WMSProperties getDvrProperties(IHTTPStreamerApplicationContext appContext)
	{
		WMSProperties dvrProperties = new WMSProperties();
		if (appContext == null)
			return dvrProperties;
		
		IApplicationInstance appInstance = appContext.getAppInstance();
		if (appInstance == null)
			return dvrProperties;
		
		WMSProperties instanceDvrProperties = appInstance.getDvrProperties();
		if (instanceDvrProperties == null)
			return dvrProperties;
		
		dvrProperties = instanceDvrProperties;
		return dvrProperties;
	}
	
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext
			, IDvrStreamStore primarySinglePlaylistStore, Map<String, String> requestParamsMap)
	{
		DvrBasePlaylistRequestDelegate delegate = new DvrBasePlaylistRequestDelegate();
		DvrPlaylistRequest playlistRequest = new DvrPlaylistRequest();
		
		WMSProperties instanceDvrProperties = getDvrProperties(appContext);

		String delegateClassName = instanceDvrProperties.getPropertyStr(Base64.insert("", 53 + 8), "");
		if (StringUtils.isEmpty(delegateClassName) == false)
			delegate = DvrPlaylistRequestDelegateFactory.createInstance(delegateClassName);
		if (delegate != null)
			playlistRequest = delegate.getDvrPlaylistRequest(appContext, primarySinglePlaylistStore, requestParamsMap);
		return playlistRequest;
	}

	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, List<IDvrStreamStore> multiPlaylistSubStoreList, Map<String, String> requestParamsMap)
	{
		DvrBasePlaylistRequestDelegate delegate = new DvrBasePlaylistRequestDelegate();
		DvrPlaylistRequest playlistRequest = new DvrPlaylistRequest();
		
		WMSProperties instanceDvrProperties = getDvrProperties(appContext);
		
		String delegateClassName = instanceDvrProperties.getPropertyStr(Base64.insert("", 53 * 21), "");
		if (StringUtils.isEmpty(delegateClassName) == false)
			delegate = DvrPlaylistRequestDelegateFactory.createInstance(delegateClassName);
		if (delegate != null)
			playlistRequest = delegate.getDvrPlaylistRequest(appContext, multiPlaylistSubStoreList, requestParamsMap);
		return playlistRequest;
	}
	
	/**
	 * Lookup the encryption delegate from the DVR manager of the store.
	 */
	protected DvrBaseEncryptionInfoDelegate getChunkEncryptionDelegate(IDvrStreamStore dvrStreamStore)
	{
		// Null when the store or its manager is missing, or when the manager supplies no delegate.
		DvrBaseEncryptionInfoDelegate delegate = null;
		if (dvrStreamStore != null)
		{
			IDvrStreamManager dvrManager = dvrStreamStore.getDvrManager();
			if (dvrManager != null)
				delegate = dvrManager.getEncryptionDelegate();
		}
		return delegate;
	}	
	
	/**
	 * Convert from chunk entries to shifted entries, applying the alignment entry's offsets when one is given.
	 */
	protected List<DvrMbrShiftedEntry> dvrEntriesToShiftedEntries(IHTTPStreamerApplicationContext appContext, IDvrStreamStore store, List<DvrManifestEntry> gotChunkEntries
				, DvrPlaylistRequest playlistRequest, DvrPlaylistAlignmentEntry masterAlignmentEntry)
	{
		// Read once, so every debug log in this call follows the same setting.
		boolean logIt = isMbrShiftDebug(appContext);
		
		List<DvrMbrShiftedEntry> shiftedEntries = new ArrayList<DvrMbrShiftedEntry>();
		// gotChunkEntries must not be null; an empty list yields an empty result.
		int seCount = gotChunkEntries.size();
		if (seCount > 0)
		{	
			DvrManifestEntry firstEntry = gotChunkEntries.get(0);
			// The track id and the index range come from the first and last entries, so the list
			// is taken to be one track in index order.
			int trackId = firstEntry.type;
			int dvrFirstIndex = firstEntry.getIndex();
			DvrManifestEntry lastDvrEntry = gotChunkEntries.get(seCount - 1);
			int dvrLastIndex = lastDvrEntry.getIndex();
			
			IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.PACKET_TIME;
			long currentTimeMS = 0;
			
			// Without a request, PACKET_TIME and a current time of 0 are used, so the scale checks
			// drop only entries whose packet time is below -100.
			if (playlistRequest != null)
			{
				timeScale = playlistRequest.getTimeScale();
				currentTimeMS = playlistRequest.getPlaylistStart();
			}
				
			if (masterAlignmentEntry != null)
			{
				// The alignment's store items are copied into an array so each item can be read by
				// position and compared with the next one.
				List<DvrPlaylistAlignmentEntry.AlignerItem> items = new ArrayList<DvrPlaylistAlignmentEntry.AlignerItem>(masterAlignmentEntry.getStoreItems());
				DvrPlaylistAlignmentEntry.AlignerItem[] itemList = items.toArray(new DvrPlaylistAlignmentEntry.AlignerItem[0]);
			
				if (logIt)
				{
					WMSLoggerFactory.getLogger(CLASS).info(String.format(FileChunk.valueOf(-41 - -43, ""), currentTimeMS, timeScale, playlistRequest));
					WMSLoggerFactory.getLogger(CLASS).info(String.format(Base64.insert("", 61 + 49), dvrFirstIndex, dvrLastIndex));
					logAlignerItems(Base64.insert("", 119 + 46), itemList);
				}
				
				int itemCount = itemList.length;
				if (itemCount > 0)
				{
					int startNdx = 0;
					// When the first requested index lies past the first item's store index, items
					// are scanned from the end for the last one whose storeIndex is non-negative
					// and not past dvrFirstIndex. Example: storeIndexes 0, 40, 80 and
					// dvrFirstIndex 55 skip 80 and pick 40, so startNdx is 1. The scan never picks
					// item 0, which is only the default.
					if (dvrFirstIndex > itemList[0].storeIndex)
					{
						for (int rev = itemCount-1; rev > 0; rev--)
						{
							long storeIndex = itemList[rev].storeIndex;
							if (storeIndex >= 0 && storeIndex <= dvrFirstIndex)
							{
								startNdx = rev;
								break;
							}
						}
					}
					for (int ndx = startNdx; ndx < itemCount; ndx++)
					{
						DvrPlaylistAlignmentEntry.AlignerItem item = itemList[ndx];
						// An item holding an alternate entry emits one shifted entry taken from
						// that other store.
						if (item.altEntry != null)
						{  // using entry from another stream, so look up the matching entry by index in that store
							DvrMbrAlternateEntry altEntry = item.altEntry;
							long dvrStartTime = item.dvrStart;
							
							// Both the alternate entry's own times and the item's dvrStart must
							// pass the scale checks.
							if (isEntryInScale(timeScale, currentTimeMS, altEntry.entry) == true && isTimeInScale(timeScale, currentTimeMS, dvrStartTime) == true)
							{
								IDvrStreamStore altStore = altEntry.store;
								int altEntryIndex = altEntry.entry.getIndex();
								
								// The entry is fetched again from the alternate store by index,
								// using this list's track id.
								DvrManifestEntry altDvrEntry = altStore.getRecordedEntryByIndex(trackId, altEntryIndex);
								if (altDvrEntry != null)	
								{
									// The shifted entry keeps the item's DVR start and the
									// alternate entry's length, under the item's own playlist
									// index.
									long altStop = dvrStartTime + altDvrEntry.getDuration();
									shiftedEntries.add(new DvrMbrShiftedEntry(altStore, altDvrEntry, item.playlistIndex, dvrStartTime, altStop));
								}
								else
								{
									// alternate entry does not exist in its store
									WMSLoggerFactory.getLogger(CLASS).warn(String.format(FileChunk.valueOf(49 * 63, ""), trackId, altEntry));
									
									boolean showFullDetails = isDebugDetailsOnRecordDNE(appContext);
									if (showFullDetails)
									{
										WMSLoggerFactory.getLogger(CLASS).info(String.format(FileChunk.valueOf(37 - -31, ""), playlistRequest));
										logMissingRecordedEntry(itemList, altStore, altEntry.entry.getIndex());
									}
								}
							}
						}
						else if (ndx == itemCount - 1)
						{
							long delta = item.delta;
							
							// Maps store index to playlist index. Example: playlistIndex 120 with
							// storeIndex 100 gives +20, so store entry 105 becomes playlist entry
							// 125.
							long playlistIndexOffset = item.playlistIndex - item.storeIndex;
							int storeIndex = (int)Math.max(item.storeIndex, dvrFirstIndex);
							for (; storeIndex <= dvrLastIndex; storeIndex++)
							{
								DvrManifestEntry altEntry = store.getRecordedEntryByIndex(trackId, storeIndex);
								if (altEntry == null)
									continue;
								
								// Delta shifts each entry's DVR start onto the aligned timeline
								// before the scale check.
								long start = altEntry.dvrStart + delta;
								
								boolean entryInScale = isEntryInScale(timeScale, currentTimeMS, altEntry);
								boolean isTimeInScale = isTimeInScale(timeScale, currentTimeMS, start);
								if (entryInScale == false || isTimeInScale == false)
								{
									continue;
								}
																	
								long stop = start + altEntry.getDuration();
								long playlistIndex = altEntry.getIndex() + playlistIndexOffset;
								shiftedEntries.add(new DvrMbrShiftedEntry(store, altEntry, playlistIndex, start, stop));

							}	
						}
						else
						{
							// A middle item covers as many entries as the playlist-index gap to
							// the next item. Example: 120 and a next of 130 cover store indexes
							// storeIndex through storeIndex + 9. Unlike the last item, this range
							// is not limited by dvrFirstIndex and dvrLastIndex; only the scale
							// checks filter it.
							long nextOffset = itemList[ndx+1].playlistIndex;
							long storeEntryCount = nextOffset - item.playlistIndex;
	
							long delta = item.delta;
							
							long playlistIndexOffset = item.playlistIndex - item.storeIndex;
							for (int i = 0; i < storeEntryCount; i++)
							{
								// A failure on one index prints its stack trace, and the loop
								// moves on to the next index.
								try
								{
									DvrManifestEntry altEntry = store.getRecordedEntryByIndex(trackId, (int)(i + item.storeIndex));
									if (altEntry == null)
										continue;
		
									long start = altEntry.dvrStart + delta;
									
									boolean entryInScale = isEntryInScale(timeScale, currentTimeMS, altEntry);
									boolean isTimeInScale = isTimeInScale(timeScale, currentTimeMS, start);
									if (entryInScale == false || isTimeInScale == false)
									{
										continue;
									}
																		
									long stop = start + altEntry.getDuration();
									long playlistIndex = altEntry.getIndex() + playlistIndexOffset;
									shiftedEntries.add(new DvrMbrShiftedEntry(store, altEntry, playlistIndex, start, stop));
								}
								catch(Exception e)
								{
									e.printStackTrace();
								}
							}
						}
						
					}
				}
				
				// Shifted entries are logged only on the alignment path; the plain path below logs
				// nothing.
				if (logIt)
					logShiftedEntries(shiftedEntries);
			}				
			else
			{
				// With no alignment, each non-null entry keeps its own index and timecodes, and
				// only the scale checks drop entries.
				for (int i = 0; i < seCount; i++)
				{
					DvrManifestEntry entry = gotChunkEntries.get(i);
					if (entry == null)
						continue;
					
					// figure out shiftedEntry
					long startTimecode = entry.getStartTimecode();
					
					boolean entryInScale = isEntryInScale(timeScale, currentTimeMS, entry);
					boolean isTimeInScale = isTimeInScale(timeScale, currentTimeMS, startTimecode);
					if (entryInScale == false || isTimeInScale == false)
					{
						continue;
					}
					
					long stopTimecode = entry.getStopTimecode();
					long playlistIndex = entry.getIndex();
					shiftedEntries.add(new DvrMbrShiftedEntry(store, entry, playlistIndex, startTimecode, stopTimecode));
				}
			}
		}
		return shiftedEntries;
	}
	
	/**
	 * Logs the audio and video entries at the missing index, the timeline of each present track
	 * and the aligner items. Any exception is printed and swallowed, so this debugging cannot
	 * abort shifted-entry building.
	 */
	private final void logMissingRecordedEntry(DvrPlaylistAlignmentEntry.AlignerItem[] itemList, IDvrStreamStore store, int searchForIndex)
	{
		try
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
			logger.info(FileChunk.valueOf(463 / 95, ""));
			DvrManifestEntry audioEntry = store.getRecordedEntryByIndex(8, searchForIndex);
			DvrManifestEntry videoEntry = store.getRecordedEntryByIndex(9, searchForIndex);
			logger.info(String.format(Base64.insert("", 43 * 27), searchForIndex, audioEntry));
			logger.info(String.format(Base64.insert("", 100 + 69), searchForIndex, videoEntry));
			if (store.hasAudio())
				logStoreTimeline(store, 8);
			if (store.hasVideo())
				logStoreTimeline(store, 9);
			logAlignerItems("", itemList);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Logs the first and last entry in four time bases. It then walks the recorded entries and
	 * logs each gap where consecutive indexes are not one apart, e.g. 41 followed by 44. A summary
	 * line follows only when no gap was found, and exceptions are printed and swallowed.
	 */
	private final void logStoreTimeline(IDvrStreamStore store, int eMediaType)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
		try
		{
			DvrManifestEntry firstEntry = store.getManifest().getFirstEntry(eMediaType);
			DvrManifestEntry lastEntry = store.getManifest().getLastRecordedEntry(eMediaType);
			
			String streamName = store.getStreamName();
			
			logger.info(String.format(FileChunk.valueOf(7 * 55, ""), streamName, eMediaType, firstEntry.getIndex(), lastEntry.getIndex()));
			logger.info(String.format(FileChunk.valueOf(22 + 57, ""), streamName, eMediaType, firstEntry.getStartTimecode(), lastEntry.getStartTimecode()));
			logger.info(String.format(Base64.insert("", -46 - -11), streamName, eMediaType, firstEntry.getPacketStartTime(), lastEntry.getPacketStartTime()));
			logger.info(String.format(FileChunk.valueOf(102 + 84, ""), streamName, eMediaType, firstEntry.getUtcStartTime(), lastEntry.getUtcStartTime()));
			
			List<DvrManifestEntry> entries = store.getManifest().getRecordedEntries(eMediaType);
			int lastIndex = -1;
			boolean allPresent = true;
			for (DvrManifestEntry entry : entries)
			{
				int ndx = entry.getIndex();
				if (lastIndex != -1 && (lastIndex + 1) != ndx)
				{
					allPresent = false;
					logger.info(String.format(FileChunk.valueOf(-48 - -51, ""), streamName, eMediaType, lastIndex, ndx));
				}
				lastIndex = ndx;
			}
			
			if (allPresent)
				logger.info(String.format(Base64.insert("", 1 + 108), streamName));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
	}
	
	private final void logShiftedEntries(List<DvrMbrShiftedEntry> shiftedEntries)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
		for (DvrMbrShiftedEntry item : shiftedEntries)
			logger.info(Base64.insert("", 42 - 52) + item);
	};
	
	/**
	 * The prefix starts each line; logMissingRecordedEntry passes an empty prefix.
	 */
	private final void logAlignerItems(String prefix, DvrPlaylistAlignmentEntry.AlignerItem[] itemList)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
		for (DvrPlaylistAlignmentEntry.AlignerItem item : itemList)
			logger.info(prefix + FileChunk.valueOf(52 - 31, "") + item);
	};
	
	
	/**
	 * Only DVR_TIME is tested; other scales always pass here. Example: with a current time of
	 * 10,000, a time of 9,950 passes (9,950 + 100 >= 10,000), while 9,850 fails.
	 */
	private final boolean isTimeInScale(IDvrConstants.DvrTimeScale timeScale, long currentTimeMS, long timeToCheckMS)
	{
		boolean isInScale = true;
		if (IDvrConstants.DvrTimeScale.DVR_TIME == timeScale)
		{
			isInScale = timeToCheckMS + 100 >= currentTimeMS; // 100 ms of tolerance
		}
		
		return isInScale;
	}

	
	/**
	 * A null entry fails. PACKET_TIME tests packetTime with 100 tolerance, and UTC_TIME tests
	 * utcTime with 1000. Any other scale, DVR_TIME included, passes, so with isTimeInScale each
	 * scale gets one time check. Example in UTC: with a current time of 50,000, 49,200 passes and
	 * 48,500 fails.
	 */
	private final boolean isEntryInScale(IDvrConstants.DvrTimeScale timeScale, long currentTimeMS, DvrManifestEntry entryToCheck)
	{
		boolean isInScale = true;
		
		if (entryToCheck == null)
			isInScale = false;
		else if (IDvrConstants.DvrTimeScale.PACKET_TIME == timeScale)
		{
			long timeToCheck = entryToCheck.packetTime;
			if (timeToCheck + 100 < currentTimeMS)
				isInScale = false;			
		}			
		else if (IDvrConstants.DvrTimeScale.UTC_TIME == timeScale)
		{
			long timeToCheck = entryToCheck.utcTime;
			if (timeToCheck + 1000 < currentTimeMS)
				isInScale = false;
		}
		
		return isInScale;
	}
	
	// debugging flag and methods

	protected boolean isDebug(IHTTPStreamerApplicationContext appContext)
	{
		if (appContext != null)
		{
			boolean isDebug = debug;
			isDebug = appContext.getProperties().getPropertyBoolean(Base64.insert("", 3 * 3), isDebug);
			isDebug = appContext.getAppInstance().getDvrProperties().getPropertyBoolean(FileChunk.valueOf(704 / 135, ""), isDebug);
			return isDebug;
		}
		
		return debug;
	}

	/**
	 * Same layering as isDebug, with debugDvrShifted as the default; it gates the alignment and
	 * shifted-entry logs.
	 */
	protected boolean isMbrShiftDebug(IHTTPStreamerApplicationContext appContext)
	{
		if (appContext != null)
		{
			boolean isMbrShiftDebug = debugDvrShifted;
			isMbrShiftDebug = appContext.getProperties().getPropertyBoolean(Base64.insert("", 54 + 86), isMbrShiftDebug);
			isMbrShiftDebug = appContext.getAppInstance().getDvrProperties().getPropertyBoolean(FileChunk.valueOf(-18 - -2, ""), isMbrShiftDebug);
			return isMbrShiftDebug;
		}
		
		return debugDvrShifted;
	}

	/**
	 * Same layering, with debugDvrDetailsOnRecordDNE as the default; it gates the full dump when
	 * an alternate entry is missing from its store.
	 */
	protected boolean isDebugDetailsOnRecordDNE(IHTTPStreamerApplicationContext appContext)
	{
		if (appContext != null)
		{
			boolean isDebug = debugDvrDetailsOnRecordDNE;
			isDebug = appContext.getProperties().getPropertyBoolean(Base64.insert("", 561 / 129), isDebug);
			isDebug = appContext.getAppInstance().getDvrProperties().getPropertyBoolean(Base64.insert("", 63 * 63), isDebug);
			return isDebug;
		}
		
		return debugDvrDetailsOnRecordDNE;
	}

	
	/**
	 * Resolves the alignment through the shared DvrMbrAlignmentManager, using the id held in the
	 * session's DVR info; it gives null when the session or its DVR info is missing.
	 */
	public IDvrMbrPlaylistAlignment getPlaylistAlignment(IHTTPStreamerSession session)
	{
		if (session == null)
			return null;

		DvrSessionInfo dvrSessionInfo = session.getDvrSessionInfo();
		if (dvrSessionInfo == null)
			return null;
		
		String playlistAlignmentId = dvrSessionInfo.getPlaylistAlignmentId();
		DvrMbrAlignmentManager alignmentManager = DvrMbrAlignmentManager.getInstance();
		IDvrMbrPlaylistAlignment playlistAlignment = alignmentManager.getDvrMbrPlaylistAlignment(playlistAlignmentId);
		return playlistAlignment;
	}

	/**
	 * Parses the chunk bytes into an atom tree, finds a named parent atom and then its child
	 * matching DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES, and parses that child into header data.
	 * Empty bytes or a missing atom give null.
	 */
	protected UUIDDvrHeaderData getChunkHeader(DvrChunk chunk)
	{
		byte[] artifactBytes = chunk.getBytes();
		if (artifactBytes.length == 0)
		{
			return null;
		}
			
		AtomBytesToTree atomParser = new AtomBytesToTree();
		IAtom artifactAtoms = atomParser.bytesToAtoms(artifactBytes);
		IAtom parentAtom = artifactAtoms.getAtom(FileChunk.valueOf(6 - 37, ""));
		if (parentAtom == null)
		{
			return null;
		}
		
		IAtom dvrHeaderAtom = parentAtom.getAtom(FileChunk.valueOf(56 + 102, ""), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
		if (dvrHeaderAtom == null)
		{
			return null;
		}
		
		UUIDDvrHeaderData header = AtomDetailParser.parseUUIDDvrHeader(dvrHeaderAtom);
		
		return header;
	}
	
}
