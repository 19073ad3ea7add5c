/*
 * Keeps an in-memory index of one channel's DVR manifest entries, stored twice: by sequence index
 * in indexMap and by start timecode in timeIndexMap, with putEntry and removeEntry changing both
 * under the instance lock. Recorded queries read every stored entry. Live queries are cut at the
 * front by firstLiveIndex and minStartTime, which purge sets, and, when supportsPlaylistShorter is
 * on, lose the playlistShortCount newest entries at the end. purge also deletes entries lying more
 * than keepCount indices behind the live start. serialize and deserialize write and read the
 * settings followed by length-prefixed entry bytes, and most queries copy results into new
 * collections under the lock, logging and swallowing exceptions.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class DvrChannelManifest implements IDvrChannelManifest  
{
	private final static Class<DvrChannelManifest> logClass = DvrChannelManifest.class;
	
	protected static final boolean debugManifest = false;
	
	/**
	 * Number of indices kept behind the live start before purge deletes them; the constructor
	 * replaces this default.
	 */
	private int keepCount = 10;
	/**
	 * How many of the newest entries live queries withhold, applied only when
	 * supportsPlaylistShorter is true.
	 */
	private int playlistShortCount = 2;

	/**
	 * Stop timecode of the entry most recently put, unless setDvrTime overwrote it since.
	 */
	protected long dvrTime = 0;
	protected int type;
	protected boolean supportsPlaylistShorter = false;
	
	/**
	 * dvrStart of the first live entry, set by purge; the lower bound for every live time query.
	 */
	private long minStartTime = 0;
	/**
	 * First index treated as live; stays 0 until purge finds an entry at the requested index.
	 */
	private int firstLiveIndex = 0;

	/**
	 * Only used as context in log messages.
	 */
	protected String contextStr = "";

	/**
	 * Keyed by start timecode, so an entry with the same start as an earlier one replaces it here
	 * while both stay in indexMap under their own indices.
	 */
	private final TreeMap<Long, DvrManifestEntry> timeIndexMap = new TreeMap<Long, DvrManifestEntry>();
	protected final TreeMap<Integer, DvrManifestEntry> indexMap = new TreeMap<Integer, DvrManifestEntry>();
	
	public DvrChannelManifest(int type, boolean supportsPlaylistShorter, int keepCount, int playlistShortCount)
	{
		this.type = type;
		this.keepCount = keepCount;
		this.playlistShortCount = playlistShortCount;
		this.supportsPlaylistShorter = supportsPlaylistShorter;
		if (!this.supportsPlaylistShorter)
		{
			int shortCount = 0;
		}
	}
	
	public void setContextStr(String contextStr)
	{
		this.contextStr = contextStr;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrChannelManifest#addToManifest(com.lanteza.wms.dvr.DvrManifestEntry)
	 */
	@Override
	public void addToManifest(DvrManifestEntry me)
	{
		// The entry is filed under its own index and start timecode; dvrTime takes this entry's
		// stop timecode even when older entries are added later.
		long startTc = me.getStartTimecode();
		putEntry(me.getIndex(), startTc, me);
	}

	private final void putEntry(Integer index, Long start, DvrManifestEntry me)
	{
		// Both maps and dvrTime change inside one lock, so a reader never sees an entry in only
		// one map.
		synchronized(this)
		{
			indexMap.put(index, me);
			timeIndexMap.put(start, me);
			dvrTime = me.getStopTimecode();
		}
	}
	
	@Override
	public synchronized List<DvrManifestEntry> purge(int time)
	{
		// The time argument is used as an entry index, not a timecode.
		List<DvrManifestEntry> delList = new ArrayList<DvrManifestEntry>();
		
		DvrManifestEntryRange range = new DvrManifestEntryRange(type);
		try
		{
			// firstKey throws on an empty map; the catch below then returns an empty list without
			// changing firstLiveIndex.
			int first = indexMap.firstKey();
			
			int minStart = time - 1;
			// firstLiveIndex moves to time even when no entry exists there; minStartTime and the
			// stored entries then stay unchanged.
			firstLiveIndex = minStart + 1;
			
			DvrManifestEntry me = indexMap.get(firstLiveIndex);
			
			if(me != null)
			{
				minStartTime = me.dvrStart;
				
				// Example: time 25, keepCount 10, first key 3 gives firstLiveIndex 25 and
				// lastIndex 14, so indices 3 to 14 are deleted and 15 to 24 remain behind the live
				// start.
				int lastIndex = (time - 1) - keepCount;
				// Skips deletion when nothing old enough exists, which would otherwise form an
				// inverted range.
				if (lastIndex >= first && lastIndex >= 0)
				{
					range = new DvrManifestEntryRange(type, first, lastIndex);
					delList = remove(range);
				}
			}
				
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.insert("", 54 - 34), Base64.insert("", 9 * 25), contextStr, type, time, ex.getMessage()), ex);
			ex.printStackTrace();
		}
		
		// Holds the removed entries in index order, or an empty list after a failure.
		return delList;
	}
	
	
	@Override
	public List<DvrManifestEntry> remove(DvrManifestEntryRange range)
	{
		List<DvrManifestEntry> delList = new ArrayList<DvrManifestEntry>();
		try
		{
			// A null or empty range removes nothing and returns an empty list.
			if (range == null || range.isEmpty())
				return delList;
			
			synchronized(this)
			{
				// getIndexRange returns a separate TreeMap with both ends inclusive, so removing
				// entries while iterating its values leaves the iteration undisturbed.
				SortedMap<Integer, DvrManifestEntry> entries = getIndexRange(range.getStartIndex(), range.getEndIndex());
				for(DvrManifestEntry e: entries.values())
				{
					delList.add(e);
					removeEntry(e);
				}
			}	
								
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.valueOf(84 - 56, ""), Base64.insert("", 51 * 29), contextStr, ex.getMessage()), ex);
		}
		
		return delList;
	}

	private final void removeEntry(DvrManifestEntry me)
	{
		try
		{
			// A null entry is ignored.
			if (me==null)
				return;
			synchronized(this)
			{
				int index = me.getIndex();
				long start = me.getStartTimecode();
				// Removal uses the entry's own index and start timecode; the timeIndexMap key goes
				// away even if it now maps to another entry with the same start.
				indexMap.remove(index);
				timeIndexMap.remove(start);
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.valueOf(29 * 11, ""), Base64.insert("", 6 + 2), contextStr, me, ex.getMessage()), ex);
		}
		
	}

	public boolean isEmpty()
	{
		// Only timeIndexMap is checked.
		return timeIndexMap.isEmpty();
	}

	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrChannelManifest#getDvrTime()
	 */
	@Override
	public long getDvrTime()
	{
		return dvrTime;
	}

	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrChannelManifest#getType()
	 */
	@Override
	public int getType()
	{
		return type;
	}

	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrChannelManifest#setDvrTime(long)
	 */
	@Override
	public void setDvrTime(long dvrTime)
	{
		// The next putEntry overwrites this value.
		this.dvrTime = dvrTime;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrChannelManifest#getLastRecordedIndex()
	 */
	@Override
	public int getLastRecordedIndex()
	{
		// An empty manifest reports 0.
		if (indexMap.isEmpty())
			return 0;
		else 
			return indexMap.lastKey();
	}
	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrChannelManifest#getRecordedEntries()
	 */
	@Override
	public List<DvrManifestEntry> getRecordedEntries()
	{
		List<DvrManifestEntry> stl = new ArrayList<DvrManifestEntry>();
		
		synchronized(this)
		{
			try
			{
				// Covers every entry with index 0 or above, in index order.
				SortedMap<Integer, DvrManifestEntry> index = getRecordedIndexMap();
				stl.addAll(index.values());
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.valueOf(1422 / 239, ""), FileChunk.valueOf(122 - 25, ""), contextStr, type, ex.getMessage()), ex);
				ex.printStackTrace();
			}
		}	
		return stl;
	}

	@Override
	public List<DvrManifestEntry> getRecordedEntriesInRange(int startIndex, int endIndex)
	{
		List<DvrManifestEntry> stl = new ArrayList<DvrManifestEntry>();

		synchronized(this)
		{
			try
			{
				// Both bounds are inclusive; a start above the end yields an empty list.
				SortedMap<Integer, DvrManifestEntry> index = getIndexRange(startIndex, endIndex);
				stl.addAll(index.values());
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.insert("", 444 / 77), FileChunk.valueOf(483 / 138, ""), contextStr, type, startIndex, endIndex, ex.getMessage()), ex);
				ex.printStackTrace();
			}
		}	
		return stl;		
	}

	@Override
	public Map<Integer, DvrManifestEntry> getIndexMap()
	{
		// A read-only view rather than a copy, so it shows later additions and removals.
		return Collections.unmodifiableMap(indexMap);
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrChannelManifest#getRecordedEntryByTimeKey(long)
	 */
	@Override
	public DvrManifestEntry getRecordedEntryByTimeKey(long indexTime)
	{
		DvrManifestEntry re = null;
		synchronized(this)
		{
			// Exact match on start timecode only; any other time gives null.
			re = timeIndexMap.get(indexTime);
		}	
		return re;
	}
	
	private final DvrManifestEntry findEntryByTime(long indexTime)
	{
		DvrManifestEntry re = null;
		synchronized(this)
		{
			try
			{
				// An exact hit is used first; otherwise the entry with the greatest start before
				// indexTime. Example: starts 0, 4000 and 8000 with indexTime 5000 give the entry
				// at 4000.
				re = timeIndexMap.get(indexTime);
				if (re == null)
				{
					// If indexTime precedes every start, or the map is empty, lastKey throws and
					// the result stays null.
					long last = timeIndexMap.headMap(indexTime).lastKey();
					re = timeIndexMap.get(last);
				}
			}
			catch(Exception ex)
			{	//IGNORE
			}
		}	
		return re;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrChannelManifest#getRecordedEntryByIndex(int)
	 */
	@Override
	public DvrManifestEntry getRecordedEntryByIndex(int index)
	{
		DvrManifestEntry re = null;
		synchronized(this)
		{
			try
			{
				re = indexMap.get(index);
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.valueOf(-29 - -44, ""), FileChunk.valueOf(43 * 53, ""), contextStr, type, index, ex.getMessage()), ex);
				ex.printStackTrace();
			}
		}	
		return re;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrChannelManifest#getRecordedEntryStartingBeforeTime(long, boolean)
	 */
	@Override
	public DvrManifestEntry getRecordedEntryStartingBeforeTime(long time, boolean inclusive)
	{
		DvrManifestEntry me = null;
		
		synchronized(this)
		{
			try
			{
				// Example: starts 0, 4000 and 8000 with time 8000 give the entry at 8000 when
				// inclusive and the one at 4000 when not.
				SortedMap<Long, DvrManifestEntry> tm = getTimeMapHead(time, inclusive);
				// When nothing starts before time, the lookup in the empty map returns null.
				long last = tm.isEmpty() ? 0: tm.lastKey();
				me = tm.get(last);
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.valueOf(33 * 9, ""), FileChunk.valueOf(-63 - -5, ""), contextStr, type, time, ex.getMessage()), ex);
				ex.printStackTrace();
			}
		}
		return me;
	}
	


	@Override
	public List<DvrManifestEntry> getRecordedEntries(long startTime)
	{
		List<DvrManifestEntry> stl = new ArrayList<DvrManifestEntry>();
		
		synchronized(this)
		{
			try
			{
				// Filters only by start timecode at or after startTime and ignores the live
				// bounds.
				SortedMap<Long, DvrManifestEntry> tm = getRecordedTimeMapTail(startTime, true);
				stl.addAll(tm.values());
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.valueOf(93 + 64, ""), Base64.insert("", 37 - -62), contextStr, type, startTime, ex.getMessage()), ex);
				ex.printStackTrace();
			}
		}	
		return stl;		
	}
	
	@Override
	public List<DvrManifestEntry> getRecordedEntries(long startTime, long endTime)
	{
		List<DvrManifestEntry> stl = new ArrayList<DvrManifestEntry>();
		
		synchronized(this)
		{
			try
			{
				// Entries starting in the half-open interval from startTime up to endTime.
				SortedMap<Long, DvrManifestEntry> tm = getRecordedTimeSubMap(startTime, true, endTime, false);
				stl.addAll(tm.values());
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.insert("", -3 - 9), Base64.insert("", -61 + 113), contextStr, type, startTime, ex.getMessage()), ex);
				ex.printStackTrace();
			}
		}	
		return stl;		
	}
	
	protected SortedMap<Long, DvrManifestEntry> getRecordedTimeSubMap(long startTime, boolean startInclusive, long endTime, boolean endInclusive)
	{
		SortedMap<Long, DvrManifestEntry> tm = new TreeMap<Long, DvrManifestEntry>();
		synchronized(this)
		{	
			try
			{
				// A start above the end returns an empty map, because TreeMap.subMap would throw
				// for inverted keys.
				if (startTime <= endTime)
				{
					// subMap includes the start key and excludes the end key; the two flags then
					// adjust each side. Example: starts 0, 4000 and 8000 with 0 to 8000 exclusive
					// give two entries, inclusive give three.
					tm.putAll(timeIndexMap.subMap(startTime, endTime));
					if (!startInclusive)
					{
						if (tm.containsKey(startTime))
							tm.remove(startTime);
					}			
					if (endInclusive)
					{
						DvrManifestEntry me = timeIndexMap.get(endTime);
						if (me != null)
							tm.put(endTime, me);
					}			
				}
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.insert("", 19 - -17), FileChunk.valueOf(57 * 13, ""), contextStr, type, ex.getMessage()), ex);
				ex.printStackTrace();
			}
		}	
		return tm;
	}

	@Override
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(long startTime, int limit)
	{
		List<DvrManifestEntry> stl = new ArrayList<DvrManifestEntry>();
		
		synchronized(this)
		{
			try
			{
				List<DvrManifestEntry> lme = getRecordedEntries(startTime);
				// A negative limit makes subList throw; the catch then leaves the empty list as
				// the result.
				stl = lme.subList(0, Math.min(lme.size(), limit));
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.valueOf(763 / 217, ""), Base64.insert("", 628 / 135), contextStr, type, startTime, limit, ex.getMessage()), ex);
				ex.printStackTrace();
			}
		}	
		return stl;		
	}


	@Override
	public long getRecordedDuration()
	{
		long duration = -1;
		
		synchronized(this)
		{
			try
			{
				// The first entry comes from getFirstIndex, so entries purge kept behind the live
				// start are not counted.
				DvrManifestEntry first = getFirstEntry();
				DvrManifestEntry last =getLastRecordedEntry();
				// -1 means either end entry is missing. Example: first start 100000 and last stop
				// 160000 give 60000.
				if (first != null && last != null)
					duration = last.getStopTimecode() - first.getStartTimecode();

			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.insert("", 719 / 144), FileChunk.valueOf(8 - -11, ""), contextStr, type, ex.getMessage()), ex);
				ex.printStackTrace();
			}
		}	
		return duration;
	}

	@Override
	public long getLiveDuration()
	{
		long duration = -1;
		
		synchronized(this)
		{
			try
			{
				DvrManifestEntry first = getFirstEntry();
				// Ends at the last live entry, which excludes the withheld newest entries when
				// shortening is on.
				DvrManifestEntry last = getLastLiveEntry();
				if (first != null && last != null)
					duration = last.getStopTimecode() - first.getStartTimecode();

			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.insert("", 51 * 5), FileChunk.valueOf(75 + 72, ""), contextStr, type, ex.getMessage()), ex);
				ex.printStackTrace();
			}
		}	
		return duration;
	}
	
	@Override	

	public long getClosestStartTime(long startTime)
	{
		long ft = startTime;
		
		synchronized(this)
		{
			try
			{					
				// With no entries, the requested time is returned as is.
				if (timeIndexMap.isEmpty())
					return startTime;
				
				long last = timeIndexMap.lastKey();
				try		{		
					// Smallest start at or after startTime; if none exists, the exception leaves
					// the highest start in place.
					long up = timeIndexMap.tailMap(startTime).firstKey();
					last = up;
				} 
				catch (Exception e) {}

				long first = timeIndexMap.firstKey();
				try		{		
					// Largest start before startTime; if none exists, the lowest start remains.
					long low = timeIndexMap.headMap(startTime).lastKey();
					first = low;
				} 
				catch (Exception e) {}

				long f1 = Math.abs(startTime - last);
				long f2 = Math.abs(startTime - first);

				// A tie goes to the later start. Example: starts 4000 and 8000 with 6000 give
				// 8000, and 5000 gives 4000.
				if (f1 == 0 || f1 <= f2)
					ft = last;
				else
					ft = first;
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.insert("", 126 + 49), FileChunk.valueOf(888 / 151, ""), contextStr, type, startTime, ex.getMessage()), ex);
				ex.printStackTrace();
			}
		}
		return ft;
	}

	@Override
	public List<DvrManifestEntry> getLiveEntries()
	{
		List<DvrManifestEntry> stl = new ArrayList<DvrManifestEntry>();
		
		synchronized(this)
		{
			try
			{
				// Indices from firstLiveIndex on, with the newest playlistShortCount removed when
				// shortening is on.
				SortedMap<Integer, DvrManifestEntry> index = getLiveIndexMap();
				stl.addAll(index.values());
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.valueOf(190 / 32, ""), Base64.insert("", 674 / 98), contextStr, type, ex.getMessage()), ex);
				ex.printStackTrace();
			}
		}	
		return stl;
	}

	@Override
	public List<DvrManifestEntry> getLiveTailEntries(int index)
	{
		List<DvrManifestEntry> stl = new ArrayList<DvrManifestEntry>();
		
		synchronized(this)
		{
			try
			{
				// Starts from the given index instead of firstLiveIndex but still drops the newest
				// entries when shortening is on.
				SortedMap<Integer, DvrManifestEntry> im = getIndexMapTail(index);
				stl.addAll(im.values());
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.valueOf(-3 - 24, ""), Base64.insert("", 25 * 51), contextStr, type, ex.getMessage()), ex);
				ex.printStackTrace();
			}
		}	
		return stl;
	}

	
	@Override
	public int getNumberLiveEntries(long startTime)
	{
		int size = 0;
		synchronized(this)
		{
			// No catch is needed here because the helper catches its own exceptions and returns
			// whatever it collected.
			SortedMap<Long, DvrManifestEntry> tm = getLiveTimeMapTail(startTime, true);
			size = tm.size();
		}	
		return size;		
	}

	@Override
	public int getNumberLiveEntries(long startTime, long endTime)
	{
		int size = 0;
		synchronized(this)
		{
			// Counts live entries starting from the later of minStartTime and startTime, up to but
			// not including endTime.
			SortedMap<Long, DvrManifestEntry> tm = getLiveTimeSubMap(startTime, true, endTime, false);
			size = tm.size();
		}	
		return size;	
	}
	
	@Override
	public int getNumberRecordedEntries(long startTime)
	{
		int size = 0;
		synchronized(this)
		{
			SortedMap<Long, DvrManifestEntry> tm = getRecordedTimeMapTail(startTime, true);
			size = tm.size();
		}	
		return size;		
	}

	@Override
	public int getNumberRecordedEntries(long startTime, long endTime)
	{
		int size = 0;
		synchronized(this)
		{
			SortedMap<Long, DvrManifestEntry> tm = getRecordedTimeSubMap(startTime, true, endTime, false);
			size = tm.size();
		}	
		return size;	
	}
	
	@Override
	public List<DvrManifestEntry> getLiveEntries(long startTime)
	{
		List<DvrManifestEntry> stl = new ArrayList<DvrManifestEntry>();
		
		synchronized(this)
		{
			try
			{
				// Entries starting at or after the later of minStartTime and startTime, trimmed
				// like other live results.
				SortedMap<Long, DvrManifestEntry> tm = getLiveTimeMapTail(startTime, true);
				stl.addAll(tm.values());
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.insert("", 59 * 47), FileChunk.valueOf(45 * 7, ""), contextStr, type, startTime, ex.getMessage()), ex);
				ex.printStackTrace();
			}
		}	
		return stl;
	}

	@Override
	public List<DvrManifestEntry> getLiveEntriesWithLimit(long startTime, int limit)
	{
		List<DvrManifestEntry> stl = new ArrayList<DvrManifestEntry>();
		
		synchronized(this)
		{
			try
			{
				List<DvrManifestEntry> lme = getLiveEntries(startTime);
				stl = lme.subList(0, Math.min(lme.size(), limit));
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.insert("", 318 / 52), Base64.insert("", 55 * 37), contextStr, type, startTime, limit, ex.getMessage()), ex);
				ex.printStackTrace();
			}
		}	
		return stl;
	}
		
	@Override	

	public int getFirstIndex()
	{		
		// Example: firstLiveIndex 25 with lowest key 15 gives 25; before any purge it gives the
		// lowest key. Throws NoSuchElementException on an empty map, so callers check for
		// emptiness first.
		return Math.max(firstLiveIndex,indexMap.firstKey());
	}

	@Override
	public DvrManifestEntry getFirstEntry()
	{
		synchronized(this)
		{
			if (indexMap.isEmpty())
				return null;

			// Can be null when no entry is stored at that index.
			int index = getFirstIndex(); 
			return indexMap.get(index);
		}
	}

	@Override
	public DvrManifestEntry getLastLiveEntry()
	{
		synchronized(this)
		{
			if (indexMap.isEmpty())
				return null;

			// Example: last index 40 with playlistShortCount 2 gives index 38; null if 38 is not
			// stored.
			int last = indexMap.lastKey();
			if (supportsPlaylistShorter)
				last -= playlistShortCount;
			return indexMap.get(last);
		}
	}

	@Override
	public DvrManifestEntry getLastRecordedEntry()
	{
		synchronized(this)
		{
			if (indexMap.isEmpty())
				return null;

			return indexMap.get(indexMap.lastKey());
		}
	}

	@Override
	public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long beforeTime)
	{
		// The live entries that both start and stop before beforeTime; the range covers the index
		// of the earliest to the latest of them.
		SortedMap<Long, DvrManifestEntry> tm = getLiveTimeMapBefore(beforeTime);
		// With no such entries, an empty range of this type is returned.
		if (tm.isEmpty())
			return new DvrManifestEntryRange(type);

		int start = tm.get(tm.firstKey()).index;
		int end = tm.get(tm.lastKey()).index;

		return new DvrManifestEntryRange(type, start, end);
	}
	

	@Override
	public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long beforeTime, boolean inclusive)
	{
		SortedMap<Long, DvrManifestEntry> tm = getLiveTimeMapBefore(beforeTime);
		// The inclusive variant also drops the latest qualifying entry, so it needs at least two.
		// Example: qualifying indices 25 to 30 become 25 to 29.
		if (tm.isEmpty() || (inclusive && tm.size() < 2))
			return new DvrManifestEntryRange(type);

		if (inclusive)
		{
			//drop the last key
			Long lk = tm.lastKey();
			tm.remove(lk);
		}

		int start = tm.get(tm.firstKey()).index;
		int end = tm.get(tm.lastKey()).index;

		return new DvrManifestEntryRange(type, start, end);
	}
	

//HELPERS
	private final SortedMap<Long, DvrManifestEntry> getTimeMapHead(long beforeTime, boolean inclusive)
	{
		// headMap excludes beforeTime; inclusive adds an entry that starts exactly at it.
		SortedMap<Long, DvrManifestEntry> re  = new TreeMap<Long, DvrManifestEntry>();
		
		synchronized(this)
		{	
			try
			{
				re.putAll(timeIndexMap.headMap(beforeTime));
				if (inclusive)
				{
					DvrManifestEntry me = timeIndexMap.get(beforeTime);
					if (me != null)
						re.put(beforeTime, me);
				}			
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.valueOf(342 / 72, ""), Base64.insert("", 60 - -24), contextStr, type, beforeTime, inclusive, ex.getMessage()), ex);
				ex.printStackTrace();
			}
		}	
		return re;
	}
	
	protected SortedMap<Long, DvrManifestEntry> getRecordedTimeMapTail(long startTime, boolean inclusive)
	{
		SortedMap<Long, DvrManifestEntry> re  = new TreeMap<Long, DvrManifestEntry>();
		
		synchronized(this)
		{	
			try
			{
				// tailMap includes startTime; the flag below removes it for the exclusive case.
				re.putAll(timeIndexMap.tailMap(startTime));
				if (!inclusive)
				{
					if (re.containsKey(startTime))
						re.remove(startTime);
				}			
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.insert("", 53 * 43), Base64.insert("", -50 - 48), contextStr, type, startTime, inclusive, ex.getMessage()), ex);
				ex.printStackTrace();
			}
		}	
		return re;
	}
	
	
	private final SortedMap<Integer, DvrManifestEntry> getIndexRange(int start, int end)
	{
		SortedMap<Integer, DvrManifestEntry> re  = new TreeMap<Integer, DvrManifestEntry>();
		
		synchronized(this)
		{	
			try
			{
				// A start above the end returns an empty map instead of letting subMap throw.
				if (start <= end)
				{
					// subMap excludes end, so the entry at end is added next to make both bounds
					// inclusive. Example: 3 to 14 includes index 14.
					re.putAll(indexMap.subMap(start, end));
					DvrManifestEntry me = indexMap.get(end);
					if (me != null)
						re.put(end, me);
				}			
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.valueOf(13 * 25, ""), Base64.insert("", 1322 / 249), contextStr, type, start, end, ex.getMessage()), ex);
				ex.printStackTrace();
			}
		}	
		return re;
	}

	protected SortedMap<Integer, DvrManifestEntry> getRecordedIndexMap()
	{
		SortedMap<Integer, DvrManifestEntry> re  = new TreeMap<Integer, DvrManifestEntry>();
		
		synchronized(this)
		{	
			try
			{
				// Indices below 0 are left out.
				re.putAll(indexMap.tailMap(0));
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.valueOf(263 / 74, ""), Base64.insert("", 1069 / 158), contextStr, type, ex.getMessage()), ex);
				ex.printStackTrace();
			}
		}	
		return re;
	}



	/**
	 * Takes live entries starting before beforeTime, already shortened when that is on, then drops
	 * the latest one if its stop reaches beforeTime. Example: entries 24000 to 28000 and 20000 to
	 * 24000 with beforeTime 26000 drop the first. Only the latest entry is checked.
	 */
	private final SortedMap<Long, DvrManifestEntry> getLiveTimeMapBefore(long beforeTime)
	{
		SortedMap<Long, DvrManifestEntry> re  = null;
		
		synchronized(this)
		{	
			//RHS exclusive - exclude any items that start at the time provided
			re = getTimeSubMapFromMin(beforeTime, false);
			try
			{
				if (!re.isEmpty())
				{
					long last = re.lastKey();
					DvrManifestEntry me = re.get(last);
					if (me.getStopTimecode() >= beforeTime)
							re.remove(last);
				}
				
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.insert("", 483 / 150), FileChunk.valueOf(480 / 99, ""), contextStr, type, beforeTime, ex.getMessage()), ex);
				ex.printStackTrace();
			}
		}	
		return re;
	}
	

	private final SortedMap<Long, DvrManifestEntry> getLiveTimeMapTail(long startTime, boolean inclusive)
	{
		SortedMap<Long, DvrManifestEntry> re  = new TreeMap<Long, DvrManifestEntry>();
		
		synchronized(this)
		{	
			try
			{
				// Live queries never reach below minStartTime, whatever startTime the caller
				// passes.
				long start = Math.max(this.minStartTime, startTime);
				re.putAll(timeIndexMap.tailMap(start));
				if (!inclusive)
				{
					if (re.containsKey(start))
						re.remove(start);
				}			
				// Trimming happens after the range is cut, so the withheld entries are removed
				// only if they fall inside it.
				if (supportsPlaylistShorter)
					shortenPlaylist(re);
				
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.insert("", -13 - -53), Base64.insert("", 580 / 147), contextStr, type, startTime, inclusive, ex.getMessage()), ex);
				ex.printStackTrace();
			}
		}	
		return re;
	}
	

	//called by getLiveTimeMapBefore
	private final SortedMap<Long, DvrManifestEntry> getTimeSubMapFromMin(long endTime, boolean inclusive)
	{
		// The window runs from minStartTime up to endTime; if endTime is below minStartTime it
		// stays empty, but shortening still runs on it.
		SortedMap<Long, DvrManifestEntry> re  = new TreeMap<Long, DvrManifestEntry>();
		
		synchronized(this)
		{	
			try
			{
				if (minStartTime <= endTime)
				{
					re.putAll(timeIndexMap.subMap(minStartTime, endTime));
					if (inclusive)
					{
						DvrManifestEntry me = timeIndexMap.get(endTime);
						if (me != null)
							re.put(endTime, me);
					}			
				}
				if (supportsPlaylistShorter)
					shortenPlaylist(re);
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.valueOf(48 - 13, ""), FileChunk.valueOf(15 + 26, ""), contextStr, type, endTime, inclusive, ex.getMessage()), ex);
				ex.printStackTrace();
			}
		}	
		return re;
	}


//only used by getNumberLiveEntries
	private final SortedMap<Long, DvrManifestEntry> getLiveTimeSubMap(long startTime, boolean startInclusive, long endTime, boolean endInclusive)
	{
		SortedMap<Long, DvrManifestEntry> tm = new TreeMap<Long, DvrManifestEntry>();
		synchronized(this)
		{	
			try
			{
				// The lower bound is the later of minStartTime and startTime.
				long start = Math.max(minStartTime, startTime);
				if (start <= endTime)
				{
					tm.putAll(timeIndexMap.subMap(start, endTime));
					if (!startInclusive)
					{
						if (tm.containsKey(startTime))
							tm.remove(startTime);
					}			
					if (endInclusive)
					{
						DvrManifestEntry me = timeIndexMap.get(endTime);
						if (me != null)
							tm.put(endTime, me);
					}			
				}
				if (supportsPlaylistShorter)
					shortenPlaylist(tm);
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.insert("", 1031 / 186), Base64.insert("", 897 / 142), contextStr, type, ex.getMessage()), ex);
				ex.printStackTrace();
			}
		}	
		return tm;
	}
	
	private final void shortenPlaylist(SortedMap<Long, DvrManifestEntry> re)
	{
		// Nothing is trimmed while the manifest has no entries.
		if (CollectionUtils.isEmpty(indexMap))
			return;
		
		// Walks back from the highest stored index, one step per withheld entry, and removes from
		// re the key equal to each entry's dvrStart when present. Example: highest index 40 with
		// count 2 checks indices 40 and 39.
		int last = indexMap.lastKey();
		
		for(int i=0; i < playlistShortCount && ! re.isEmpty(); i++)
		{
			// A missing index still uses up one step of the count.
			DvrManifestEntry me = indexMap.get(last);

			if (me != null)
			{
				long key = me.dvrStart;	
				if (re.containsKey(key))
					me = re.remove(key);
			}	
			
			last--;
		}
	}
	

	
	private final SortedMap<Integer, DvrManifestEntry> getLiveIndexMap()
	{
		// Live entries begin at the index purge last set.
		return getIndexMapTail(firstLiveIndex);
	}
	
	private final SortedMap<Integer, DvrManifestEntry> getIndexMapTail(int firstIndex)
	{
		SortedMap<Integer, DvrManifestEntry> re  = new TreeMap<Integer, DvrManifestEntry>();
		synchronized(this)
		{	
			try
			{
				re.putAll(indexMap.tailMap(firstIndex));
				// Unlike shortenPlaylist, this removes the copy's own highest keys, so the
				// withheld entries are the newest ones at or after firstIndex.
				if (supportsPlaylistShorter)
				{
					for(int i=0; i < playlistShortCount && ! re.isEmpty(); i++)
						re.remove(re.lastKey());
				}
				
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.valueOf(8 - -17, ""), FileChunk.valueOf(-24 - -44, ""), contextStr, type, ex.getMessage()), ex);
				ex.printStackTrace();
			}
		}	
		return re;
	}


	/**
	 * 
	 * version
	 * type
	 * playlistShortCount
	 * keepCount
	 * supportsPlaylistShorter
	 * firstLiveIndex
	 * minStartTime
	 * numEntries
	 *   [len][buf]
	 *   
	 * @param out
	 * @param noEntries
	 */
	@Override
	public void serialize(DataOutputStream out, boolean noEntries)
	{ 
		try
		{
			// Big-endian layout from DataOutputStream: byte version 1, int type, int
			// playlistShortCount, int keepCount, flag byte, int firstLiveIndex, long minStartTime,
			// int count, totalling 30 header bytes, then an int length and the bytes for each
			// entry.
			out.writeByte(1);			//version		
			out.writeInt(type);			//type		
			out.writeInt(playlistShortCount);	//playlistShorter		
			out.writeInt(keepCount);	//keepCount		
			out.writeByte(supportsPlaylistShorter ? 1 : 0);	//supportsPlaylistShorter		
			out.writeInt(firstLiveIndex);	//firstLiveIndex		
			out.writeLong(minStartTime); //minStartTime		
			// noEntries keeps the full header but writes a count of 0.
			if (noEntries)
				out.writeInt(0);		//no entries		
			else
			{
				// Entries come from getRecordedEntries, so indices below 0 are not written.
				List<DvrManifestEntry> entries = getRecordedEntries();
				if (entries==null || entries.isEmpty())
					out.writeInt(0);	//no entries		
				else
				{
					out.writeInt(entries.size());			//numEntries
					for(DvrManifestEntry entry:entries)
					{
						byte[] mb = entry.serialize();
						out.writeInt(mb.length);
						out.write(mb);
					}
				}
			}
		}
		catch(Exception ex)
		{
			// A failure partway leaves whatever bytes were already written in the stream.
			WMSLoggerFactory.getLogger(logClass).error(Base64.insert("",83) + ex.toString());
			ex.printStackTrace();
		}
			
	}
	
	public byte[] serialize(boolean noEntries)
	{
		// DataOutputStream adds no buffering, so every byte is already in baos when it is read
		// without a flush.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		serialize(dos, noEntries);
		return baos.toByteArray();
	}
	
	/**
	 * version
	 * type
	 * playlistShortCount
	 * keepCount
	 * supportsPlaylistShorter
	 * firstLiveIndex
	 * minStartTime
	 * numEntries
	 *   [len][buf]
	 *   
	 * @param buf
	 */

	@Override
	public void deserialize(byte[] buf)
	{
		// ByteBuffer defaults to big-endian, matching the order DataOutputStream writes.
		deserialize(ByteBuffer.wrap(buf));
	}
	
	public void deserialize(ByteBuffer in) 
	{		
		
		try
		{ 
			// Fields are read in the order serialize writes them; the version byte does not change
			// how the rest is parsed.
			byte version = in.get();
			int localType = in.getInt();
			int localPlaylistShorter = in.getInt();
			int localKeepCount = in.getInt();
			byte supportsPlaylistShorter = in.get();
			int localFirstLiveIndex = in.getInt();
			long localMinStartTime = in.getLong();
			
			int numEntries = in.getInt();
			for(int i = 0; i < numEntries; i++)
			{
				int len = in.getInt();
				DvrManifestEntry entry = null;
				// A zero length adds nothing; a negative one also skips without reading.
				if (len > 0)
				{
					byte[] mb = new byte[len];
					in.get(mb,0,len);
					entry = DvrManifestEntryFactory.deserialize(mb);
					// Each entry goes in as soon as it is read, so entries read before a later
					// failure remain, merged with any already present, and dvrTime follows the
					// last one added.
					addToManifest(entry);
				}
			}
			
			//no error - set all atomically
			type = localType;
			firstLiveIndex = localFirstLiveIndex;
			minStartTime = localMinStartTime;
			this.supportsPlaylistShorter = (supportsPlaylistShorter != 0);
			playlistShortCount = localPlaylistShorter;
			keepCount = localKeepCount;

		}
		catch(Exception ex)
		{
			// The log gives the buffer capacity and the position the read reached.
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.valueOf(79 - 29, "") + in.capacity() + "" + in.position() + FileChunk.valueOf(130 / 38, "") + ex.toString());
			ex.printStackTrace();
		}

	}

	@Override
	public long expandStartTime(long startTime)
	{
		synchronized(this)
		{
			// Snaps back to the start of the entry starting at or before startTime. Example:
			// starts 0, 4000 and 8000 with 5000 give 4000; a time before all entries comes back
			// unchanged.
			DvrManifestEntry me = findEntryByTime(startTime);
			return me != null ? me.getStartTimecode() : startTime;
		}	
	}
	
	@Override
	public long expandEndTime(long endTime)
	{
		synchronized(this)
		{
			// Returns the stop of the entry starting at or before endTime. Example: 5000 falls in
			// the entry starting at 4000, so that entry's stop is returned; with no such entry
			// endTime comes back unchanged.
			DvrManifestEntry me = findEntryByTime(endTime);
			return me != null ? me.getStopTimecode() : endTime;
		}	
	}
}
