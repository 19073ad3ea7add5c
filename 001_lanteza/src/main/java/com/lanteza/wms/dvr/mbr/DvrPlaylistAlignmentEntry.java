package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.Collection;
import java.util.TreeMap;

/**
 * Class to maintain an alignment between the store index (0..#of chunks in store) with the playlist index (0..#of chunks in playlist)
 * 
 */
public class DvrPlaylistAlignmentEntry 
{
	/**
	 * Item class to build alignment
	 */
	public class AlignerItem
	{
		public long storeIndex = -1; //can be inserted and will be -1
		public long playlistIndex = -1;
		public long dvrStart = -1;
		public DvrMbrAlternateEntry altEntry = null;
		public long delta = 0;

		public AlignerItem(long playlistIndex, long storeIndex, long dvrStart, long delta, DvrMbrAlternateEntry altEntry)
		{
			this.playlistIndex = playlistIndex;
			this.storeIndex = storeIndex;
			this.dvrStart = dvrStart;
			this.delta = delta;
			this.altEntry = altEntry;
		}

		@Override
		public String toString()
		{
			if(this.altEntry == null)
			{
				return String.format(Base64.insert("", -20 - -4), 
						playlistIndex, storeIndex, dvrStart, delta);
			}
			else
			{
				return String.format(Base64.insert("", 515 / 77), 
						playlistIndex, dvrStart, delta, altEntry);
			}
		}
	}

	private IDvrStreamStore store;
	private String streamName;
	private long bitRate;
		
	/**
	 * Align store to playlist, where the key = the store index ... can be negative to indicate to use alternative stream entry.
	 */
	private final TreeMap<Long,AlignerItem> items = new TreeMap<Long,AlignerItem>();
	
	/**
	 * Search optimization. Map where the key = starttime of dvr entries from an index in 'items' or the dvr entry of the alt stream.
	 */
	private final TreeMap<Long,Long> dvrStartToPlaylistIndex = new TreeMap<Long,Long>();

	/**
	 * Search optimization. Map where the key = abs(store index) with a value corresponding to the playlist index of that store index. 
	 */
	private final TreeMap<Long,Long> storeIndexToPlaylistIndex = new TreeMap<Long,Long>();
	
	private IDvrMbrPlaylistAlignment playlistAlignment;
	
	//Next valid calculation info
	private long lastAlignmentTime = 0;
	private int lastAlignmentStoreIndex = 0;
	private long nextPlaylistIndex = 0;
	private long nextPlaylistDvrTime = 0;
	private DvrChunkSpan lastSpan;
	

	public DvrPlaylistAlignmentEntry(IDvrMbrPlaylistAlignment playlistAlignment, IDvrStreamStore store, long bitRate)
	{
		this.playlistAlignment = playlistAlignment;
		this.store = store;
		this.streamName = store.getStreamName();
		this.bitRate = bitRate;
	}
	
	public String getStreamName()
	{
		return streamName;
	}

	/**
	 * 
	 * @return The collection of alignment info for each store->playlistEntry
	 */
	public Collection<AlignerItem> getStoreItems()
	{
		return this.items.values();
	}

	public Long getBitRate()
	{
		return this.bitRate;
	}


	public IDvrStreamStore getStore()
	{
		return store;
	}

	public void setLastAlignmentTime(long lastAlignmentStartTC)
	{
		this.lastAlignmentTime = lastAlignmentStartTC;
	}
	
	/**
	 * 
	 * @param playlistIndex Index of new chunk in playlist
	 * @param storeIndex Index of new chunk in store
	 * @param dvrStart Start time in DVR timecode milliseconds
	 * @param delta Difference in dvr start to the last manifest entry alignment time
	 */
	public synchronized void addSpan(long playlistIndex, long storeIndex, long dvrStart, long delta)
	{
		this.items.put(playlistIndex, new AlignerItem(playlistIndex, storeIndex, dvrStart, delta, null));
		this.dvrStartToPlaylistIndex.put(dvrStart, playlistIndex);
		this.storeIndexToPlaylistIndex.put(Math.abs(storeIndex), playlistIndex);
	}	
	
	/**
	 * 
	 * @param playlistIndex Index of new chunk in playlist
	 * @param alternate Alternate entry
	 * @param alternateIndex Index of new alternate chunk in the stream it represents
	 * @param dvrStart Start time in IDvr timecode milliseconds, of the alternate chunk
	 * @param delta Difference in dvr start to the last manifest entry alignment time
	 */
	public synchronized void addGaps(long playlistIndex, DvrMbrAlternateEntry alternate, long alternateIndex, long dvrStart, long delta)
	{
		this.items.put(playlistIndex, new AlignerItem(playlistIndex, alternateIndex, dvrStart, delta, alternate));
		this.dvrStartToPlaylistIndex.put(dvrStart, playlistIndex);
	}
	
	public synchronized void removeItem(AlignerItem item)
	{
		long playlistIndex = item.playlistIndex;
		long dvrStart = item.dvrStart;
		long storeIndex = item.storeIndex; //note can be negative if it represents an alternate index
		this.items.remove(playlistIndex);
		this.dvrStartToPlaylistIndex.remove(dvrStart);
		if(storeIndex >= 0) //will be negative for an alternate stream
			this.storeIndexToPlaylistIndex.remove(storeIndex);
	}
	
	/**
	 * Remove all alternates from the end of the sorted map ... this can happen without warning when a store goes away
	 */
	public synchronized void removeAlternatesOnEnd()
	{
		while(this.items.isEmpty() == false)
		{
			Long playlistIndex = this.items.lastKey();
			AlignerItem item = this.items.get(playlistIndex);
			if(item != null && item.altEntry != null) //alternate
			{
				this.nextPlaylistDvrTime = item.dvrStart;
				this.nextPlaylistIndex = item.playlistIndex;
				removeItem(item);
			}
			else
				return;
		}
	}
	
	public boolean hasEntry(long playlistIndex)
	{
		AlignerItem item = CollectionUtils.floorValue(items, playlistIndex);
		boolean ret = false;
		if(item != null)
			ret = item.altEntry == null;

		return ret;
	}
	
	public boolean hasAlternative(long playlistIndex)
	{
		AlignerItem item = this.items.get(playlistIndex);
		boolean ret = false;
		if(item != null)
			ret = item.altEntry != null;

		return ret;
	}

	public boolean hasEntryByTime(long dvrTime)
	{
		Long key = CollectionUtils.floorKey(this.dvrStartToPlaylistIndex, dvrTime);
		if(key == null)
			return false;
		
		Long playlistIndex = this.dvrStartToPlaylistIndex.get(key);
		if(playlistIndex == null)
			return false; 
		
		AlignerItem item = this.items.get(playlistIndex);
		boolean ret = false;
		if(item != null)
			ret = item.altEntry == null;

		return ret;
	}


	public boolean hasAlternativeByTime(long dvrTime)
	{
		Long key = CollectionUtils.floorKey(this.dvrStartToPlaylistIndex, dvrTime);
		if(key == null)
			return false;
		
		Long playlistIndex = this.dvrStartToPlaylistIndex.get(key);
		if(playlistIndex == null)
			return false; 
			
		AlignerItem item = this.items.get(playlistIndex);
		boolean ret = false;
		if(item != null)
			ret = item.altEntry != null;

		return ret;
	}

	/**
	 * @param playlistIndex
	 * @return The store index of this video file based on the given playlistIndex
	 */
	public long getStoreIndex(long playlistIndex)
	{
		Long key = CollectionUtils.floorKey(this.items, playlistIndex);
		if(key == null)
			return playlistIndex;
		
		AlignerItem item = this.items.get(key);
		long offset = key - item.storeIndex;
		playlistIndex -= offset;
		
		return playlistIndex;
	}
	
	/**
	 * @param storeIndex
	 * @return The playlist index of this video file based on the given storeIndex
	 */
	public long getPlaylistIndex(long storeIndex)
	{
		Long key = CollectionUtils.floorKey(this.storeIndexToPlaylistIndex, storeIndex);
		if(key == null)
			return -1;
		
		Long playlistIndex = this.storeIndexToPlaylistIndex.get(key);
		if(playlistIndex == null)
			return -1;

		long diff = storeIndex - key;
		playlistIndex += diff;
		
		return playlistIndex;
	}
	
	/**
	 * @param dvrTime
	 * @return The adjusted time of the given dvr time for this store
	 */
	public long getStoreAdjustedTime(long dvrTime)
	{
		Long key = CollectionUtils.floorKey(this.dvrStartToPlaylistIndex, dvrTime);
		if(key == null)
			return dvrTime;
		
		Long playlistIndex = this.dvrStartToPlaylistIndex.get(key);
		if(playlistIndex == null)
			return dvrTime;
		
		AlignerItem item = this.items.get(playlistIndex);
		
		dvrTime -= item.delta;

		return dvrTime;
	}
	
	
	/**
	 * @param playlistIndex
	 * @return The essential "delta" stored in the align item that contains this playlist index; if no delta is found then '0' is returned.
	 */
	public long getStoreDelta(long playlistIndex)
	{
		AlignerItem item = CollectionUtils.floorValue(this.items, playlistIndex);
		
		if(item == null)
			return 0;
		
		return item.delta;
	}

	/**
	 * @return The difference between the store's current dvr time and the last alignment marked for this store.
	 */
	public long getDeltaSinceLastAlignment(int i)
	{
		return this.store.getManifest().getDvrTime(i) - this.lastAlignmentTime;
	}

	/**
	 * Mark the information from which future calculations should be done. 
	 */
	public void markLastAlignment(long nextPlaylistIndex, long nextDvrTime, DvrChunkSpan span)
	{
		this.nextPlaylistIndex = nextPlaylistIndex;
		this.nextPlaylistDvrTime = nextDvrTime;

		DvrManifestEntry lastEntry = store.getManifest().getLastRecordedEntry(this.playlistAlignment.getAlignmentType());
		if (lastEntry != null)
		{
			this.lastAlignmentTime = lastEntry.getStopTimecode();
			this.lastAlignmentStoreIndex = lastEntry.getIndex();
		}
		if (span != null)
			this.lastSpan = span;
	}

	public DvrChunkSpan getLastSpan()
	{
		return this.lastSpan;
	}
	
	
	public long getLastPlaylistIndex()
	{
		if(this.items.isEmpty())
			return -1;
		
		return this.items.lastKey().longValue();
	}
	
	public int getLastAlignmentStoreIndex()
	{
		return this.lastAlignmentStoreIndex;
	}
	
	public long getNextPlaylistIndex()
	{
		return this.nextPlaylistIndex;
	}
	
	
	public long getNextPlaylistDvrTime()
	{
		return nextPlaylistDvrTime;
	}
	
	
	public IDvrConstants.DvrTimeScale getTimeScale()
	{
		return this.playlistAlignment.getTimeScale();
	}
	
	@Override
	public String toString()
	{
		String sig = FileChunk.valueOf(-52 - 49, "") + bitRate + 
				FileChunk.valueOf(-45 - 47, "") + streamName + FileChunk.valueOf(1539 / 241, "");
		for(final Long index : items.keySet())
		{
			sig += String.format(FileChunk.valueOf(21 - -19, ""),
					index.longValue(), items.get(index));		
		}

		return sig;
	}

}
