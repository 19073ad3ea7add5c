package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChannelManifest;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrRecordingListener;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Provides collection of playlist alignments for a multiple bit-rate DVR Stream with both index and timestamp-based lookup functions.
 */
public abstract class DvrMbrPlaylistAlignmentBase implements IDvrRecordingListener, IDvrMbrPlaylistAlignment
{
	private static final Class<DvrMbrPlaylistAlignmentBase>	logClass					= DvrMbrPlaylistAlignmentBase.class;
	
	// Used to detect alignment/disalignment status between entries in milliseconds for packet time and ms for UTC
	protected int											minimumPacketTimeGapSize	= 100;
	protected int											minimumUtcTimeGapSize		= 750;

	protected final HashMap<String, DvrPlaylistAlignmentEntry> streamMap				= new HashMap<String, DvrPlaylistAlignmentEntry>();
	protected final TreeMap<Long, DvrPlaylistAlignmentEntry>  sortedMap				= new TreeMap<Long, DvrPlaylistAlignmentEntry>();
	protected TreeMap<Long, IDvrStreamStore>                  orderedStores			= new TreeMap<Long, IDvrStreamStore>();
	protected int                                             alignmentType           	= 9;
	protected IDvrConstants.DvrTimeScale                      timeScale               = IDvrConstants.DvrTimeScale.PACKET_TIME;
	protected String                                          id;

	protected boolean	doDebug = false;
	protected boolean	doAlignmentResolutionDebug = false;
	
	protected WMSProperties properties	= new WMSProperties();

	public DvrMbrPlaylistAlignmentBase(List<Long> bitRates, List<IDvrStreamStore> stores)
	{
		int i = 0;
		for (Long bitRate : bitRates)
			orderedStores.put(bitRate, stores.get(i++));

		id = DvrMbrAlignmentManager.getInstance().determineId(orderedStores.values());
		for (IDvrStreamStore store : stores)
			store.getDvrManager().addDvrRecordingListener(this);

		IApplicationInstance app = null;

		for (IDvrStreamStore store : stores)
		{
			if (app == null)
				app = store.getAppInstance();
			
			if (!store.hasVideo()){
				this.alignmentType=8;
			}
		}
		
		if (app != null)
		{
			WMSProperties dvrAppProperties = app.getDvrProperties();
			properties.putAll(dvrAppProperties);
		}


		this.minimumPacketTimeGapSize   = properties.getPropertyInt(FileChunk.valueOf(43 + 122, ""), minimumPacketTimeGapSize);
		this.minimumUtcTimeGapSize      = properties.getPropertyInt(FileChunk.valueOf(92 - 90, ""), minimumUtcTimeGapSize);
		
		this.doAlignmentResolutionDebug = properties.getPropertyBoolean(Base64.insert("", 124 + 97), doDebug);
		this.doDebug                    = properties.getPropertyBoolean(Base64.insert("", -52 - -18), doDebug);

		boolean forceUtcTimeScale         = properties.getPropertyBoolean(Base64.insert("", 44 + 72), false);
		if (forceUtcTimeScale)
		{
			timeScale = IDvrConstants.DvrTimeScale.UTC_TIME;
		}
		else
		{
			timeScale = DvrMbrUtils.chooseAlignmentTimeScale(stores);
		}
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * Adds an alignment entry for the specified stream (based on a playlist index)
	 */
	public void add(DvrPlaylistAlignmentEntry entry)
	{
		streamMap.put(entry.getStreamName(), entry);
		sortedMap.put(entry.getBitRate(), entry);
	}

	/**
	 * Gets an alignment entry by stream name
	 */
	public DvrPlaylistAlignmentEntry get(String streamName)
	{
		return streamMap.get(streamName);
	}

	/**
	 * Returns the number of alignment entries (one for each stream)
	 */
	public int size()
	{
		return streamMap.size();
	}

	/**
	 * Returns a list of alignment entries that come before the specified store, in ascending bit rate order
	 */
	public List<DvrPlaylistAlignmentEntry> getAlignmentsBefore(IDvrStreamStore store)
	{
		List<DvrPlaylistAlignmentEntry> result = new ArrayList<DvrPlaylistAlignmentEntry>();
		Collection<DvrPlaylistAlignmentEntry> bitRates = sortedMap.values();
		for (DvrPlaylistAlignmentEntry bitRate : bitRates)
		{
			if (bitRate.getStreamName().equals(store.getStreamName()))
			{
				break;
			}
			else
			{
				result.add(bitRate);
			}
		}
		return result;
	}

	/**
	 * Returns a list of alignment entries that come after the specified store, in ascending bit rate order
	 */
	public List<DvrPlaylistAlignmentEntry> getAlignmentsAfter(IDvrStreamStore store)
	{
		List<DvrPlaylistAlignmentEntry> result = new ArrayList<DvrPlaylistAlignmentEntry>();
		Collection<DvrPlaylistAlignmentEntry> bitRates = sortedMap.values();
		boolean found = false;

		for (DvrPlaylistAlignmentEntry bitRate : bitRates)
		{
			if (bitRate.getStreamName().equals(store.getStreamName()))
			{
				found = true;
			}
			else if (found)
			{
				result.add(bitRate);
			}
		}
		return result;
	}

	/**
	 * Provides the "playlist" index for an aligned entry that exists for the specified store
	 */
	public synchronized long getPlaylistIndexByStoreIndex(IDvrStreamStore store, long idx)
	{
		if (doDebug)
		{
			WMSLoggerFactory.getLogger(logClass).info(
					String.format(Base64.insert("", 15 * 43), store.getStreamName(), idx));
			
			Collection<DvrPlaylistAlignmentEntry> bitRates = sortedMap.values();
			for (DvrPlaylistAlignmentEntry bitrate : bitRates)
			{
				logStoreManifest(bitrate.getStore());
				WMSLoggerFactory.getLogger(logClass).info(Base64.insert("", 42 + 3) + bitrate);
			}
		}
		DvrPlaylistAlignmentEntry entry = get(store.getStreamName());
		return entry.getPlaylistIndex(idx);
	}

	/**
	 * Given a stream store entry and a playlist index, determines the actual entry that exists during alignment
	 * (or null if none exists)
	 * 
	 * @return DvrMbrAlignedEntry containing alignment information for the entry
	 */
	public synchronized DvrMbrAlignedEntry getAlignedEntryByIndex(IDvrStreamStore store, long idx)
	{
		boolean alt = false;
		long streamIndex = idx;
		long jumpDelta = 0;
		IDvrStreamStore entryStore = null;
		
		if (doDebug)
		{
			WMSLoggerFactory.getLogger(logClass).info(
					String.format(FileChunk.valueOf(59 * 47, ""), store.getStreamName(), idx));
			
			Collection<DvrPlaylistAlignmentEntry> bitRates = sortedMap.values();
			for (DvrPlaylistAlignmentEntry bitrate : bitRates)
			{
				logStoreManifest(bitrate.getStore());
				WMSLoggerFactory.getLogger(logClass).info(Base64.insert("", 829 / 139) + bitrate);
			}
		}
		
		// Recalculate if the index lies past an entry's last playlist index and that entry doesn't hold it.
		recalculateIfIndexBeyondEntries(idx);
		
		DvrPlaylistAlignmentEntry entry = get(store.getStreamName());
		if (entry != null)
		{
			alt = entry.hasAlternative(idx);
			if (!alt)
			{
				streamIndex = entry.getStoreIndex(idx);
				jumpDelta = entry.getStoreDelta(idx);
				entryStore = store;
				if(streamIndex >= 0){
				
					DvrManifestEntry logEntry=entryStore.getRecordedEntryByIndex(alignmentType, (int)streamIndex);
					
					if (logEntry==null){
						
						if (doDebug)
						{
							WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.insert("", 21 + 1), idx, store.getStreamName(), streamIndex));
						}
						
						recalculateAlignment();
						alt = true;
						jumpDelta = 0;
						streamIndex = -1;
						entryStore = null; 
					}
				}

			}

			if (alt)
			{
				DvrPlaylistAlignmentEntry altEntry = findAlignmentEntry(store, idx);
				if (altEntry != null)
				{
					entryStore = altEntry.getStore();
					streamIndex = altEntry.getStoreIndex(idx);
					jumpDelta = altEntry.getStoreDelta(idx);
					DvrManifestEntry finalEntry = entryStore.getRecordedEntryByIndex(alignmentType, (int)streamIndex);
					if (doDebug)
					{
						WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.insert("", 1160 / 237), idx, entryStore, streamIndex, jumpDelta, finalEntry));
					}
					if (finalEntry == null)
					{
						entryStore = null;
						jumpDelta = 0;
						streamIndex = -1;
					}
				}
				else
				{
					if (doDebug)
					{
						WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.valueOf(33 - 9, ""), store, idx));
					}
				}
			}

		}
		DvrMbrAlignedEntry resolvedEntry=new DvrMbrAlignedEntry(store,idx,entryStore,  streamIndex, jumpDelta);
		
		if (doAlignmentResolutionDebug || doDebug)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.valueOf(94 - 32, ""), store.getStreamName(), idx, resolvedEntry));
		}

		return resolvedEntry;
	}

	/**
	 * Given a stream store entry and a playlist timestamp, determines the actual entry that exists during alignment
	 * (or null if none exists)
	 * 
	 * @return DvrMbrAlignedEntry containing alignment information for the entry
	 */
	public synchronized DvrMbrAlignedEntry getAlignedEntryByTime(IDvrStreamStore store, long time)
	{
		boolean alt = false;
		long entryIndex = -1;
		long adjustedTime = time;
		IDvrStreamStore entryStore = null;

		if (doDebug)
		{
			WMSLoggerFactory.getLogger(logClass).info(
					String.format(Base64.insert("", 61 * 39), store.getStreamName(), time));
			
			Collection<DvrPlaylistAlignmentEntry> bitRates = sortedMap.values();
			for (DvrPlaylistAlignmentEntry bitrate : bitRates)
			{
				logStoreManifest(bitrate.getStore());
				WMSLoggerFactory.getLogger(logClass).info(FileChunk.valueOf(3 * 57, "") + bitrate);
			}
		}

		recalculateIfNeeded();
		
		// Find the playlist entry for the specified store
		DvrPlaylistAlignmentEntry entry = get(store.getStreamName());
		if (entry != null)
		{
			alt = entry.hasAlternativeByTime(time);

			if (!alt)
			{
				// The playlist entry has the alignment time; check that the store has an entry at the adjusted time too.
				adjustedTime = entry.getStoreAdjustedTime(time);
				
				DvrManifestEntry finalEntry = store.getRecordedEntryByTime(alignmentType, adjustedTime);
				if (finalEntry == null){
					// It could be that the playlist has a slightly different time than the entries in the stream.  Check closest time.
					long closestTime=store.getClosestStartTime(alignmentType, adjustedTime);
					long absDelta=Math.abs(closestTime - adjustedTime);
					long threshold=500;
						if (absDelta < threshold){	// Less than a 1/2 second is accepted.
						finalEntry=store.getRecordedEntryByTime(alignmentType, closestTime);
					}
				}
				
				if (finalEntry == null)
				{
					if (doDebug)
					{
						WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.insert("", 154 / 34), time, store.getStreamName(), adjustedTime));
					}
					recalculateAlignment();
					alt = true;
					entryStore = null;
				}
				else
				{
					entryIndex = finalEntry.getIndex();
					entryStore = store;
				}
			}

			if (alt)
			{
				DvrPlaylistAlignmentEntry altEntry = findAlignmentEntryByTime(store, time);
				if (altEntry != null)
				{
					adjustedTime = altEntry.getStoreAdjustedTime(time);
					entryStore = altEntry.getStore();
					DvrManifestEntry finalEntry = entryStore.getRecordedEntryByTime(alignmentType, adjustedTime);
					if (finalEntry == null)
					{
						entryStore = null;
						entryIndex = -1;
					}
					else
					{
						entryIndex = finalEntry.getIndex();
					}
					
					if (doDebug)
					{
						WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.valueOf(118 + 12, ""), time, entryStore, adjustedTime, finalEntry));
					}
				}
				else
				{
					if (doDebug)
					{
						WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.insert("", 29 + 60), store, time));
					}
				}
			}

		}
		DvrMbrAlignedEntry resolvedEntry=new DvrMbrAlignedEntry(store,time,entryStore,  entryIndex, time-adjustedTime);
		
		if (doAlignmentResolutionDebug || doDebug)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.valueOf(47 * 35, ""), store.getStreamName(), time, resolvedEntry));
		}

		return resolvedEntry;
	}
	
	private final void logStoreManifest(IDvrStreamStore store)
	{
		if (doDebug)
		{
			DvrChannelManifest storeManifestChannel = store.getManifest().getManifestChannel(9);
			DvrManifestEntry firstEntry = storeManifestChannel.getFirstEntry();
			DvrManifestEntry lastRecordedEntry = storeManifestChannel.getLastRecordedEntry();

			WMSLoggerFactory.getLogger(logClass).info(
					String.format(FileChunk.valueOf(-40 - 31, ""), 
							store.getStreamName(), firstEntry.getIndex(), lastRecordedEntry.getIndex(), firstEntry, lastRecordedEntry)
					);
		}
	}
	
	// Recalculates if one of the streams lacks an index beyond the last playlist index our alignment knows about
	private final void recalculateIfIndexBeyondEntries(long index)
	{
		// Only recalculate if there is more than 1 stream
		DvrPlaylistAlignmentEntry bitrates[] = sortedMap.values().toArray(new DvrPlaylistAlignmentEntry[0]);
		boolean isMisaligned = false;
		if (bitrates.length > 1)
		{
			for (DvrPlaylistAlignmentEntry bitrate : bitrates)
			{
				long lastStoredIndex = bitrate.getLastPlaylistIndex();
				boolean lowerTimeScaleThanOnlyStore = (index > lastStoredIndex);
				if (lowerTimeScaleThanOnlyStore && !bitrate.hasEntry(index))
				{
					isMisaligned = true;
					break;
				}
			}
		}
		
		if (isMisaligned)
		{
			recalculateAlignment();
		}
	}
	
	// Recalculates when the streams' deltas since the last alignment have drifted apart
	private final void recalculateIfNeeded()
	{
		if (needsRecalculated())
			recalculateAlignment();
	}
 
	public abstract void recalculateAlignment();
	
	public boolean needsRecalculated()
	{
		// Only recalculate if there is more than 1 stream
		DvrPlaylistAlignmentEntry bitrates[] = sortedMap.values().toArray(new DvrPlaylistAlignmentEntry[0]);
		boolean isMisaligned = false;
		if (bitrates.length > 1)
		{
			long deltaSinceLastAlignment = bitrates[0].getDeltaSinceLastAlignment(alignmentType);
			for (int i = 1; i < bitrates.length; i++)
			{
				if (Math.abs(bitrates[i].getDeltaSinceLastAlignment(alignmentType)-deltaSinceLastAlignment) > 100L)
				{
					isMisaligned = true;
					break;
				}
			}
			
		}
		
		return isMisaligned;
	}

	// Searches the lower bit rates (nearest first), then the higher ones, for an entry holding the playlist index.
	private final DvrPlaylistAlignmentEntry findAlignmentEntry(IDvrStreamStore store, long playlistIndex)
	{
		DvrPlaylistAlignmentEntry refEntry = null;
		List<DvrPlaylistAlignmentEntry> bitrates = getAlignmentsBefore(store);
		if (!bitrates.isEmpty())
		{
			Collections.reverse(bitrates);// Find the next lowest or backup one.
			refEntry = findEntryByIndex(playlistIndex, bitrates);
		}

		// If a matching entry isn't yet found, search for one in the remaining bit rates
		if (refEntry == null)
		{
			bitrates = getAlignmentsAfter(store);
			if (!bitrates.isEmpty()){
				refEntry = findEntryByIndex(playlistIndex, bitrates);
			}				
		}
		return refEntry;
	}

	// Searches the lower bit rates (nearest first), then the higher ones, for an entry holding the playlist time.
	private final DvrPlaylistAlignmentEntry findAlignmentEntryByTime(IDvrStreamStore store, long playlistTime)
	{
		DvrPlaylistAlignmentEntry refEntry = null;
		List<DvrPlaylistAlignmentEntry> bitrates = getAlignmentsBefore(store);
		if (!bitrates.isEmpty())
		{
			Collections.reverse(bitrates);// Find the next lowest or backup one.
			refEntry = findEntryByTime(playlistTime, bitrates);
		}

		// If a matching entry isn't yet found, search for one in the remaining bit rates
		if (refEntry == null)
		{
			bitrates = getAlignmentsAfter(store);
			if (!bitrates.isEmpty())
				refEntry = findEntryByTime(playlistTime, bitrates);
		}
		return refEntry;
	}

	private final DvrPlaylistAlignmentEntry findEntryByTime(long time, List<DvrPlaylistAlignmentEntry> bitrates)
	{
		DvrPlaylistAlignmentEntry refEntry = null;
		for (DvrPlaylistAlignmentEntry bitRate : bitrates)
		{
			if (bitRate.hasEntryByTime(time))
			{
				refEntry = bitRate;
				break;
			}
		}
		return refEntry;
	}

	private final DvrPlaylistAlignmentEntry findEntryByIndex(long index, List<DvrPlaylistAlignmentEntry> bitrates)
	{
		DvrPlaylistAlignmentEntry refEntry = null;
		for (DvrPlaylistAlignmentEntry bitRate : bitrates)
		{
			if (bitRate.hasEntry(index))
			{
				refEntry = bitRate;
				break;
			}
		}
		return refEntry;
	}

	public String getId()
	{
		return id;
	}

	public int getAlignmentType()
	{
		return alignmentType;
	}

	public Set<Long> getBitRates()
	{
		return orderedStores.keySet();
	}

	public Set<Long> getLowerBitRates(Long playlistBitRate)
	{
		Set<Long> bitrateStoreMap = orderedStores.headMap(playlistBitRate).keySet();
		TreeSet<Long> result = new TreeSet<Long>();
		result.addAll(bitrateStoreMap);
		return result;
	}

	public Set<Long> getHigherBitRates(Long playlistBitRate)
	{
		Set<Long> bitrateStoreMap = orderedStores.tailMap(playlistBitRate).keySet();
		TreeSet<Long> result = new TreeSet<Long>();
		result.addAll(bitrateStoreMap);
		result.remove(playlistBitRate);
		return result;
	}

	public IDvrStreamStore getStore(Long bitRate)
	{
		return orderedStores.get(bitRate);
	}

	public DvrPlaylistAlignmentEntry getAlignmentByBitrate(Long bitRate)
	{
		return sortedMap.get(bitRate);
	}

	public IDvrConstants.DvrTimeScale getTimeScale()
	{
		return timeScale;
	}

	public void setTimeScale(IDvrConstants.DvrTimeScale timeScale)
	{
		this.timeScale = timeScale;
	}

	/**
	 * Specifies the minimum jump or gap size necessary to be considered in an aligned state, based on whether the time scale is set to UTC or packet.
	 *
	 * @return int
	 */
	public int getMinimumGapSize()
	{
		return timeScale == IDvrConstants.DvrTimeScale.UTC_TIME ? minimumUtcTimeGapSize : minimumPacketTimeGapSize;
	}
	
	public void timeReset(IDvrStreamStore store, long storeTime, long oldStartUTCTime, TimeMapRecord oldTimeMapRecord)
	{
		recalculateIfNeeded();
	}

	/**
	 * @see com.lanteza.wms.dvr.IDvrRecordingListener#recordingResumed(IDvrStreamStore)
	 */
	public void recordingResumed(IDvrStreamStore store)
	{
	}

	/**
	 * @see com.lanteza.wms.dvr.IDvrRecordingListener#recordingStarted(IDvrStreamStore)
	 */
	public void recordingStarted(IDvrStreamStore store)
	{
	}

	/**
	 * @see com.lanteza.wms.dvr.IDvrRecordingListener#recordingReset(IDvrStreamStore)
	 */
	public void recordingReset(IDvrStreamStore store)
	{
	}

	/**
	 * @see com.lanteza.wms.dvr.IDvrRecordingListener#recordingStopped(IDvrStreamStore)
	 */
	public void recordingStopped(IDvrStreamStore store)
	{
	}

	/**
	 * @see com.lanteza.wms.dvr.IDvrRecordingListener#recordingPaused(IDvrStreamStore)
	 */
	public void recordingPaused(IDvrStreamStore store)
	{
	}	
}
