/*
 * Builds, for each bitrate store held by the playlist alignment, a list of contiguous recorded
 * time spans, finds the gaps in each list, and turns spans plus gaps into alignment entries in
 * which gaps are filled with segments taken from other bitrates. createAlignment runs a full pass
 * and updateAlignment an incremental one, and both follow the same order: collect spans, find
 * interior gaps, find exterior gaps, drop gaps that every bitrate shares, then build the map. The
 * span arrays are indexed by position among bitrates with a non-null store, in the iteration order
 * of getBitRates, so span collection and map building rely on seeing the same set order.
 * Per-bitrate results persist in DvrPlaylistAlignmentEntry objects kept by the playlist alignment,
 * and the update pass resumes from them.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestTimeMapEntry;
import com.lanteza.wms.dvr.IDvrConstants.DvrTimeScale;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.IDvrTimeMap;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class DvrMbrAlignmentResolver implements IDvrMbrAlignmentResolver
{
	/**
	 * Diagnostic switches, all false by default; the constructor may override them from properties
	 * and setLogging may replace them later.
	 */
	private boolean logSpans = false;
	private boolean logDetails = false;
	private boolean logGapMath = false;
	private boolean logToSystem = false; 
	/**
	 * Cached once at construction; isGapLargeEnough and the first gap-fill check use this copy,
	 * not a fresh read from the playlist alignment.
	 */
	private int minimumGapSize;
	/**
	 * Source of bitrates, stores, timescale, alignment type and minimum gap, and the holder of the
	 * per-bitrate alignment entries this class builds and reads back.
	 */
	private IDvrMbrPlaylistAlignment playlistAlignment;

	private static final Class<DvrMbrAlignmentResolver> loggerClass = DvrMbrAlignmentResolver.class;
	

	/**
	 * Reads the minimum gap and the four logging flags from the playlist alignment; each flag
	 * keeps its current value when its property is absent.
	 */
	public DvrMbrAlignmentResolver(IDvrMbrPlaylistAlignment playlistAlignment)
	{
		this.playlistAlignment = playlistAlignment;
		this.minimumGapSize = playlistAlignment.getMinimumGapSize();
		WMSProperties props = playlistAlignment.getProperties();
		logSpans = props.getPropertyBoolean(Base64.insert("", 441 / 109), logSpans);
		logDetails = props.getPropertyBoolean(Base64.insert("", 758 / 137), logDetails);
		logGapMath = props.getPropertyBoolean(FileChunk.valueOf(3 * 39, ""), logGapMath);
		logToSystem = props.getPropertyBoolean(Base64.insert("", 800 / 200), logToSystem);
	}
	
	public boolean isLogToSystem()
	{
		return logToSystem;
	}

	/**
	 * Replaces all four logging switches at once, overriding whatever the properties supplied.
	 */
	public void setLogging(boolean logToSystem, boolean logSpans, boolean logDetails, boolean logGapMath)
	{
		this.logToSystem = logToSystem;
		this.logSpans = logSpans;
		this.logDetails = logDetails;
		this.logGapMath = logGapMath;
	}
	
	/**
	 * The steps must run in this order: exterior gaps read earlier alignment entries, duplicate
	 * removal needs every bitrate's interior and exterior gaps, and map building consumes the gaps
	 * that remain.
	 */
	public void createAlignment()
	{
		DvrChunkSpans[] dvrChunkSpans = getStoreSpans();			// build lists of timestamps from each bitrate
		deduceInteriorGaps(dvrChunkSpans);							// identifies potential gaps in playlist times
		deduceExteriorGaps(dvrChunkSpans);
		removeDuplicateGaps(dvrChunkSpans);
		createPlaylistMap(dvrChunkSpans);							// build a map of replacements for any gaps
	}
	
	/**
	 * Same pipeline as createAlignment, but spans cover only chunks recorded after each bitrate's
	 * last alignment, and the map step appends to the existing entries instead of creating new
	 * ones.
	 */
	public void updateAlignment()
	{
		DvrChunkSpans[] dvrChunkSpans = getStoreSpansUpdate();		// build updates to lists of timestamps from each bitrate
		deduceInteriorGaps(dvrChunkSpans);
		deduceExteriorGaps(dvrChunkSpans);
		removeDuplicateGaps(dvrChunkSpans);
		updatePlaylistMap(dvrChunkSpans);	
	}

	/**
	 * Builds one DvrChunkSpans per bitrate that has a store. A missing store leaves a null slot at
	 * the end of the array rather than a hole, because the index only advances for stores that
	 * exist.
	 */
	public DvrChunkSpans[] getStoreSpans()
	{
		Set<Long> bitRates = playlistAlignment.getBitRates();
		DvrChunkSpans[] dvrChunkSpans = new DvrChunkSpans[bitRates.size()];
		int index = 0;
		for (Long bitrate : bitRates)
		{
			IDvrStreamStore store = playlistAlignment.getStore(bitrate);
			if (store == null)
				continue;
			
			// The span list is tagged with its bitrate so deduceExteriorGaps can look up that
			// bitrate's earlier alignment entry.
			dvrChunkSpans[index] = buildSpans(store, playlistAlignment.getAlignmentType());
			dvrChunkSpans[index].setBitrate(bitrate);
			
			if (logSpans)
				dumpSpans(Base64.insert("", 775 / 123) + store.getContextStr(), dvrChunkSpans[index]);
			
			++index;
		}
		
		// The second dump runs after all lists are built; it walks the bitrates again with the
		// same null-store skip, so the index matches the slot filled in the first loop.
		if (logSpans)
		{
			index = 0;
			for (Long bitrate : bitRates)
			{
				IDvrStreamStore store = playlistAlignment.getStore(bitrate);
				if (store == null)
					continue;
				
				dumpSpans(Base64.insert("", 12 + 63) + store.getContextStr(), dvrChunkSpans[index]);
				
				++index;
			}
		}
		
		return dvrChunkSpans;
	}

	/**
	 * Incremental counterpart of getStoreSpans: for each bitrate it passes the existing alignment
	 * entry to buildUpdateSpans, so the spans start after the last aligned chunk.
	 */
	public DvrChunkSpans[] getStoreSpansUpdate()
	{
		Set<Long> bitRates = playlistAlignment.getBitRates();
		DvrChunkSpans[] dvrChunkSpans = new DvrChunkSpans[bitRates.size()];
		int index = 0;
		for (Long bitrate : bitRates)
		{
			DvrPlaylistAlignmentEntry playlistAlignmentEntry = playlistAlignment.getAlignmentByBitrate(bitrate);
			IDvrStreamStore store = playlistAlignment.getStore(bitrate);
			if (store == null)
				continue;
			
			dvrChunkSpans[index] = buildUpdateSpans(playlistAlignmentEntry, store, playlistAlignment.getAlignmentType());
			dvrChunkSpans[index].setBitrate(bitrate);
			
			if (logSpans)
				dumpSpans(FileChunk.valueOf(-2 - 45, "") + store.getContextStr(), dvrChunkSpans[index]);
			
			++index;
		}
		
		if (logSpans)
		{
			index = 0;
			for (Long bitrate : bitRates)
			{
				IDvrStreamStore store = playlistAlignment.getStore(bitrate);
				if (store == null)
					continue;
				
				dumpSpans(FileChunk.valueOf(62 - 27, "") + store.getContextStr(), dvrChunkSpans[index]);
				
				++index;
			}
		}
		
		return dvrChunkSpans;
	}

	/**
	 * Logs every span of one bitrate with its position, then the gap set of that bitrate; a null
	 * list is skipped.
	 */
	private final void dumpSpans(String file, DvrChunkSpans spans)
	{
		if (spans == null)
			return;
		int size = spans.size();
		for (int i = 0; i < size; i++)
		{
			DvrChunkSpan dvrChunkSpan = spans.get(i);
			logMessage(String.format(Base64.insert("", 834/151), file, spans.identifier, i, dvrChunkSpan));
		}
		
		TreeSet<DvrSpanGap> gaps = spans.gaps;
		dumpGaps(file + " " + spans.identifier, gaps);
	}
	
	private final void dumpGaps(String file, TreeSet<DvrSpanGap> gaps)
	{
		for (DvrSpanGap gap : gaps)
		{
			logMessage(String.format(Base64.insert("", 38 + 48), file, gap));
		}
	}

	/**
	 * Turns the store's time map into spans of consecutive manifest chunks. Each span takes its
	 * times from one time map record, its start index from the chunk that record maps to, and its
	 * duration from the DVR time up to the next mapped record. Worked case: first manifest entry
	 * index 3 starting at 1000, time map records at 900 and 5000 (chunk 12), last entry index 20
	 * stopping at 9000 give spans [3..11] lasting 4000 and [12..20] lasting 4000, with the first
	 * span's dvrTime raised from 900 to 1000.
	 */
	private final DvrChunkSpans buildSpans(IDvrStreamStore store, int alignmentType)
	{
		// Locking the store keeps the manifest and time map consistent with each other while they
		// are read.
		synchronized(store)
		{
			DvrChunkSpans spans = new DvrChunkSpans(store.getStreamName());
	
			IDvrManifest manifest = store.getManifest();
			
			DvrManifestEntry firstManifestEntry = manifest.getFirstEntry(alignmentType);
			DvrManifestEntry endManifestEntry = manifest.getLastRecordedEntry(alignmentType);
			// With no first or last recorded entry for this alignment type, an empty list is
			// returned, which the gap passes treat as a bitrate without content.
			if (firstManifestEntry == null || endManifestEntry == null)
				return spans;
	
			IDvrTimeMap timemap = manifest.getTimeMap();
			// Starting from the time map record at or before the first manifest start makes the
			// first span cover the opening chunk.
			final DvrManifestTimeMapEntry firstTimemapEntry = (DvrManifestTimeMapEntry)timemap.getRecordedEntryStartingBeforeTime(firstManifestEntry.getStartTimecode(), true);
			final DvrManifestTimeMapEntry endTimemapEntry = (DvrManifestTimeMapEntry)timemap.getLastRecordedEntry();
	
			final List<DvrManifestTimeMapEntry> timemapEntries = timemap.getRecordedEntriesInRange(firstTimemapEntry.getIndex(), endTimemapEntry.getIndex());
			final int len = timemapEntries.size();
			final long[] durations = new long[len];
			// One slot more than the record count, so the last span's end index can be taken from
			// the slot after it.
			final long[] indices = new long[len + 1];
	
			long previousDvrTime = firstManifestEntry.getStartTimecode();
			indices[0] = firstManifestEntry.getIndex();
			
			// map each duration from the timemap to the manifest and extract the set of timecodes
			// presently occupied by content
			// notably we don't care about the returned types, just the contiguous times
			for (int i = 1; i < len; i++)
			{
				DvrManifestTimeMapEntry timemapEntry = timemapEntries.get(i);
	
				TimeMapRecord record = timemapEntry.getTimeMapping();
				long nextDvrTime = record.dvrTime;
				int chunkIndex = timemapEntry.getChunkIndex();
				DvrManifestEntry manifestEntry = manifest.getRecordedEntryByIndex(alignmentType, chunkIndex);
				if (logDetails)
					logMessage(String.format(Base64.insert("", 53 * 27), FileChunk.valueOf(35 * 55, ""), record, manifestEntry));
				// Only records that map to a recorded manifest entry set a start index and close
				// the previous duration; previousDvrTime only moves forward on such records.
				if (manifestEntry != null)
				{
					indices[i] = chunkIndex;
					durations[i - 1] = nextDvrTime - previousDvrTime;
	
					previousDvrTime = nextDvrTime;
				}
			}
	
			// The last span runs up to the stop time of the last recorded manifest entry rather
			// than to another time map record.
			durations[len - 1] = endManifestEntry.getStopTimecode() - previousDvrTime;
			// Stored as last index plus one so that endIndex = indices[i + 1] - 1 yields an
			// inclusive end for every span, the last one included.
			indices[len] = endManifestEntry.getIndex() + 1;
	
			for (int i = 0; i < len; i++)
			{
				TimeMapRecord timeMapping = timemapEntries.get(i).getTimeMapping();
				DvrChunkSpan span = DvrChunkSpan.create(timeMapping);
				span.duration = durations[i];
				span.startIndex = indices[i];
				span.endIndex = indices[i + 1] - 1;
				// The time map record before the first manifest entry may predate it, so the first
				// span's three clocks are raised to the manifest entry's start values.
				if (i == 0)
				{
					span.dvrTime = Math.max(span.dvrTime, firstManifestEntry.getStartTimecode());
					span.utcTimecode = Math.max(span.utcTimecode, firstManifestEntry.getUtcStartTime());
					span.packetTimecode = Math.max(span.packetTimecode, firstManifestEntry.getPacketStartTime());
				}
				spans.addSpan(span);
			}
	
			return spans;
		}
	}

	/**
	 * Same span construction as buildSpans, but it begins at the manifest entry right after the
	 * last store index the existing alignment recorded, so only new chunks become spans. An empty
	 * list results when no such entry exists yet.
	 */
	private final DvrChunkSpans buildUpdateSpans(DvrPlaylistAlignmentEntry playlistAlignmentEntry, IDvrStreamStore store, int alignmentType)
	{
		synchronized(store)
		{
			DvrChunkSpans spans = new DvrChunkSpans(store.getStreamName());
	
			IDvrManifest manifest = store.getManifest();
			
			DvrManifestEntry firstManifestEntry = manifest.getRecordedEntryByIndex(alignmentType, playlistAlignmentEntry.getLastAlignmentStoreIndex() + 1);
			DvrManifestEntry endManifestEntry = manifest.getLastRecordedEntry(alignmentType);
			if (firstManifestEntry == null || endManifestEntry == null)
				return spans;
	
			IDvrTimeMap timemap = manifest.getTimeMap();
			final DvrManifestTimeMapEntry firstTimemapEntry = (DvrManifestTimeMapEntry)timemap.getRecordedEntryStartingBeforeTime(firstManifestEntry.getStartTimecode(), true);
			final DvrManifestTimeMapEntry endTimemapEntry = (DvrManifestTimeMapEntry)timemap.getLastRecordedEntry();
	
			final List<DvrManifestTimeMapEntry> timemapEntries = timemap.getRecordedEntriesInRange(firstTimemapEntry.getIndex(), endTimemapEntry.getIndex());
			final int len = timemapEntries.size();
			final long[] durations = new long[len];
			final long[] indices = new long[len + 1];
	
			long previousDvrTime = firstManifestEntry.getStartTimecode();
			indices[0] = firstManifestEntry.getIndex();
			
			// map each duration from the timemap to the manifest and extract the set of timecodes
			// presently occupied by content
			// notably we don't care about the returned types, just the contiguous times
			for (int i = 1; i < len; i++)
			{
				DvrManifestTimeMapEntry timemapEntry = timemapEntries.get(i);
	
				TimeMapRecord record = timemapEntry.getTimeMapping();
				long nextDvrTime = record.dvrTime;
				int chunkIndex = timemapEntry.getChunkIndex();
				DvrManifestEntry manifestEntry = manifest.getRecordedEntryByIndex(alignmentType, chunkIndex);
				if (logDetails)
					logMessage(String.format(FileChunk.valueOf(-48 - -15, ""), FileChunk.valueOf(35 * 31, ""), record, manifestEntry));
				if (manifestEntry != null)
				{
					indices[i] = chunkIndex;
					durations[i - 1] = nextDvrTime - previousDvrTime;
	
					previousDvrTime = nextDvrTime;
				}
			}
	
			durations[len - 1] = endManifestEntry.getStopTimecode() - previousDvrTime;
			indices[len] = endManifestEntry.getIndex() + 1;
	
			for (int i = 0; i < len; i++)
			{
				TimeMapRecord timeMapping = timemapEntries.get(i).getTimeMapping();
				DvrChunkSpan span = DvrChunkSpan.create(timeMapping);
				span.duration = durations[i];
				span.startIndex = indices[i];
				span.endIndex = indices[i + 1] - 1;
				if (i == 0)
				{
					span.dvrTime = Math.max(span.dvrTime, firstManifestEntry.getStartTimecode());
					span.utcTimecode = Math.max(span.utcTimecode, firstManifestEntry.getUtcStartTime());
					span.packetTimecode = Math.max(span.packetTimecode, firstManifestEntry.getPacketStartTime());
				}
				spans.addSpan(span);
			}
	
			return spans;
		}
	}

	/**
	 * Looks for a recorded chunk at the given time in another bitrate's store: lower bitrates
	 * first, then higher ones. Returns the first match wrapped with its store, or null when no
	 * other bitrate covers the time.
	 */
	final DvrMbrAlternateEntry findAlternateEntry(final int alignmentType, final long timeValue, final DvrTimeScale timescale, final Long beginningBitrate)
	{
		if (logDetails)
			logMessage(Base64.insert("", 17*25) + timeValue + Base64.insert("",69+68) + timescale + FileChunk.valueOf(74+35, "") + beginningBitrate);		

		// look in lower tiers first; choose highest possible tier
		{
		Set<Long> lowerBitRates = (playlistAlignment.getLowerBitRates(beginningBitrate));
		if (!CollectionUtils.isEmpty(lowerBitRates))
		{
			// The lower set is walked from its last element backwards; with an ascending set this
			// tries the nearest lower bitrate first.
			Long[] lowerArray = lowerBitRates.toArray(new Long[0]);
			for (int i = lowerArray.length - 1; i >= 0; --i)
			{
				Long bitrate = lowerArray[i];
				IDvrStreamStore store = playlistAlignment.getStore(bitrate);
				DvrManifestEntry entry = findEntryInStore(alignmentType, timeValue, timescale, store);
				if (entry != null)
				{
					if (logDetails)
						logMessage(String.format(Base64.insert("", 4 - -15), FileChunk.valueOf(30 - -9, ""), beginningBitrate, store.getStreamName(), entry));
					return new DvrMbrAlternateEntry(entry, store);
				}
			}
		}
		}

		// no luck in lower tiers; now check higher ones
		{
		Set<Long> higherBitrates = playlistAlignment.getHigherBitRates(beginningBitrate);
		if (!CollectionUtils.isEmpty(higherBitrates))
		{
			// Higher bitrates are tried in the set's own iteration order.
			for (Long bitrate : higherBitrates)
			{
				IDvrStreamStore store = playlistAlignment.getStore(bitrate);
				DvrManifestEntry entry = findEntryInStore(alignmentType, timeValue, timescale, store);
				if (entry != null)
				{
					if (logDetails)
						logMessage(String.format(Base64.insert("", 11 * 31), FileChunk.valueOf(1374 / 245, ""), beginningBitrate, store.getStreamName(), entry));
					return new DvrMbrAlternateEntry(entry, store);
				}
			}
		}
		}

		if (logDetails)
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.insert("", 1205 / 223), FileChunk.valueOf(-65 - 36, "")));
		return null;
	}

	/**
	 * Returns null when there is no store or its time map does not contain the time in the given
	 * timescale. Otherwise the time is converted to DVR time, snapped to the closest manifest
	 * start for the alignment type, and that entry is returned.
	 */
	private final DvrManifestEntry findEntryInStore(int alignmentType, long timeValue, DvrTimeScale timescale, IDvrStreamStore store)
	{
		if (store == null)
			return null;
		IDvrManifest manifest = store.getManifest();
		IDvrTimeMap timemap = manifest.getTimeMap();
		if (!timemap.containsTime(timeValue, timescale))
			return null;
		
		long closestTime = manifest.getClosestStartTime(alignmentType, timemap.toDvr(timeValue, timescale));
		DvrManifestEntry entry = manifest.getRecordedEntryByTimeKey(alignmentType, closestTime);
		return entry;
	}
	
	// finds gaps between consecutive spans within each bitrate
	protected void deduceInteriorGaps(DvrChunkSpans[] dvrChunkSpans)
	{
		DvrTimeScale timescale = playlistAlignment.getTimeScale();
		int minGapSize = playlistAlignment.getMinimumGapSize();

		long lastPacketTimecode = 0;
		long lastUtcTimecode = 0;
		long lastPacketEnd = 0;
		long lastUtcEnd = 0;
		long lastDuration = 0;

		int bitratePosition = 0;
		for (DvrChunkSpans spans : dvrChunkSpans)
		{
			if (spans == null)
				continue;
			int len = spans.size();
			if (len == 0)
				continue;
			// The first span seeds the running values for each bitrate, so nothing carries over
			// from the previous bitrate.
			DvrChunkSpan span = spans.get(0);

			lastPacketTimecode = span.packetTimecode;
			lastUtcTimecode = span.utcTimecode;
			lastPacketEnd = lastPacketTimecode;
			lastUtcEnd = lastUtcTimecode;
			lastDuration = span.duration;

			for (int i = 1; i < len; i++)
			{
				DvrChunkSpan timemapRecord = spans.get(i);
				if (logDetails)
					logMessage(String.format(Base64.insert("", 323/49), FileChunk.valueOf(77 + 20, ""), bitratePosition, i, timemapRecord, timescale));
				long packetTimecode = timemapRecord.packetTimecode;
				long utcTimecode = timemapRecord.utcTimecode;
				// Packet time uses packet timecodes; every other timescale, DVR time included,
				// compares UTC timecodes here.
				if (timescale == DvrTimeScale.PACKET_TIME)
				{
					lastPacketEnd = lastPacketTimecode + lastDuration;
					if (Math.abs(lastPacketEnd - packetTimecode) > minGapSize)
					{
						if (packetTimecode > lastPacketEnd)
						{
							DvrSpanGap gap = new DvrSpanGap(timescale, lastPacketEnd, packetTimecode);
							spans.addGap(gap);
							if (logDetails)
								logMessage(String.format(Base64.insert("", 953/225), Base64.insert("", 119 + 67), gap));
						}
						else
						{
							if (logDetails)
								logMessage(String.format(FileChunk.valueOf(-50 - 51, ""), FileChunk.valueOf(625/160, ""), lastPacketEnd, packetTimecode));
						}
					}
				}
				else
				{
					lastUtcEnd = lastUtcTimecode + lastDuration;
					if (Math.abs(lastUtcEnd - utcTimecode) > minGapSize)
					{
						if (utcTimecode > lastUtcEnd)
						{
							DvrSpanGap gap = new DvrSpanGap(timescale, lastUtcEnd, utcTimecode);
							spans.addGap(gap);
							if (logDetails)
								logMessage(String.format(Base64.insert("", 1457/226), Base64.insert("", 21 * 51), gap));
						}
						else
						{
							if (logDetails)
								logMessage(String.format(Base64.insert("", 245/80), Base64.insert("", 47 + 85), lastUtcEnd, utcTimecode));
						}
					}
				}
				
				// update for next iteration
				lastPacketTimecode = packetTimecode;
				lastUtcTimecode = utcTimecode;
				lastDuration = timemapRecord.duration;
			}
			
			// Only used in log output to identify which bitrate a span belongs to.
			++bitratePosition;
		}
	}


	/**
	 * Adds leading and trailing gaps so every bitrate reaches the same overall range. A first pass
	 * finds the earliest start and latest end over all bitrates; a second pass adds, per bitrate,
	 * a gap from its previous aligned end (or the earliest start when it has none) to its first
	 * span, and a gap from its last span's end to the latest end. Worked case with no earlier
	 * alignments: A covers 0-10000 and B covers 2000-10000, so B gets the leading gap [0, 2000]
	 * and neither gets a trailing gap.
	 */
	protected void deduceExteriorGaps(DvrChunkSpans[] dvrChunkSpans)
	{
		DvrTimeScale timescale = playlistAlignment.getTimeScale();
		int minGapSize = playlistAlignment.getMinimumGapSize();

		// -1 marks "not yet set"; the min and max updates below only start once a real value has
		// been seen.
		long firstPlaylistEntry = -1;
		long lastPlaylistEntry = -1;
		boolean validEntry = false;
		
		// find first and last alignment times, for the timescale
		for (DvrChunkSpans spans : dvrChunkSpans)
		{
			if (spans == null)
				continue;
			long first = 0;
			long end = 0;
			// An empty bitrate can still push the overall end forward using the end of the last
			// span from its previous alignment, but it never sets the overall start.
			if (spans.size() == 0)
			{
				long bitrate = spans.getBitrate();
				DvrPlaylistAlignmentEntry entry = playlistAlignment.getAlignmentByBitrate(bitrate);
				if (entry != null)
				{
					DvrChunkSpan span = entry.getLastSpan();
					if (span != null)
					{
						long duration = span.duration;
						if (timescale == DvrTimeScale.PACKET_TIME)
							end = span.getPacketTimecode() + duration;
						else if (timescale == DvrTimeScale.UTC_TIME)
							end = span.getUtcTimecode() + duration;
						else
							end = span.getDvrTime() + duration;
						// empty set of spans doesn't alter first
						if (lastPlaylistEntry == -1)
							lastPlaylistEntry = end;
						else
							lastPlaylistEntry = Math.max(lastPlaylistEntry, end);
					}
				}
			}
			else
			{
				// At least one bitrate has new spans; without any, no exterior gaps are added at
				// all.
				validEntry = true;
				
				TimeMapRecord mapfirstEntry = spans.getFirstSpan();
				DvrChunkSpan mapLastEntry = spans.getLastSpan();

				if (timescale == DvrTimeScale.PACKET_TIME)
				{
					first = mapfirstEntry.packetTimecode;
					end = mapLastEntry.packetTimecode + mapLastEntry.duration;
				}
				else if (timescale == DvrTimeScale.UTC_TIME)
				{
					first = mapfirstEntry.utcTimecode;
					end = mapLastEntry.utcTimecode + mapLastEntry.duration;
				}
				else
				{
					first = mapfirstEntry.dvrTime;
					end = mapLastEntry.dvrTime + mapLastEntry.duration;
				}

				if (firstPlaylistEntry == -1)
					firstPlaylistEntry = first;
				else
					firstPlaylistEntry = Math.min(firstPlaylistEntry, first);

				if (lastPlaylistEntry == -1)
					lastPlaylistEntry = end;
				else
					lastPlaylistEntry = Math.max(lastPlaylistEntry, end);
			}
		}

		
		if (!validEntry)			// no store entries
			return;
		
		// Second pass: each bitrate's starting point is where its own previous alignment ended.
		for (DvrChunkSpans spans : dvrChunkSpans)
		{
			if (spans == null)
				continue;
			long end = -1;
			long bitrate = spans.getBitrate();
			DvrPlaylistAlignmentEntry entry = playlistAlignment.getAlignmentByBitrate(bitrate);
			if (entry != null)
			{
				DvrChunkSpan span = entry.getLastSpan();
				if (span != null)
				{
					long duration = span.duration;
					if (timescale == DvrTimeScale.PACKET_TIME)
						end = Math.max(span.getPacketTimecode() + duration, end);
					else if (timescale == DvrTimeScale.UTC_TIME)
						end = Math.max(span.getUtcTimecode() + duration, end);
					else
						end = Math.max(span.getDvrTime() + duration, end);
				}
			}

			// With no earlier alignment, the bitrate is measured from the earliest start across
			// all bitrates.
			if (end == -1)
				end = firstPlaylistEntry;

			// A bitrate with no new spans gets one gap covering its whole missing range, from its
			// previous end to the overall end.
			if (spans.size() == 0)	// no spans
			{
				if (Math.abs(end - lastPlaylistEntry) > minGapSize)
				{
					DvrSpanGap gap = new DvrSpanGap(timescale, end, lastPlaylistEntry);
					spans.addGap(gap);
				}

				continue;
			}
 			
			long gapEnd = 0;
			TimeMapRecord mapfirstEntry = spans.get(0);
			long packetTimeBegin = mapfirstEntry.packetTimecode;
			long utcTimeBegin = mapfirstEntry.utcTimecode;
			// As in the interior pass, only packet time uses packet timecodes; other timescales
			// use UTC timecodes for both the leading and trailing checks.
			if (timescale == DvrTimeScale.PACKET_TIME)
			{
				if (Math.abs(end - packetTimeBegin) > minGapSize)
				{
					DvrSpanGap gap = new DvrSpanGap(timescale, end, packetTimeBegin);
					spans.addGap(gap);
				}
			}
			else
			{
				if (Math.abs(end - utcTimeBegin) > minGapSize)
				{
					DvrSpanGap gap = new DvrSpanGap(timescale, end, utcTimeBegin);
					spans.addGap(gap);
				}
			}
			
			DvrChunkSpan mapLastEntry = spans.getLastSpan();
			if (timescale == DvrTimeScale.PACKET_TIME)
			{
				gapEnd = mapLastEntry.packetTimecode + mapLastEntry.duration;
				if (Math.abs(gapEnd - lastPlaylistEntry) > minGapSize)
				{
					DvrSpanGap gap = new DvrSpanGap(timescale, gapEnd, lastPlaylistEntry);
					spans.addGap(gap);
				}
			}
			else
			{
				gapEnd = mapLastEntry.utcTimecode + mapLastEntry.duration;
				if (Math.abs(gapEnd - lastPlaylistEntry) > minGapSize)
				{
					DvrSpanGap gap = new DvrSpanGap(timescale, gapEnd, lastPlaylistEntry);
					spans.addGap(gap);
				}
			}			
		}
	}

	/**
	 * Intersects the gap sets of all bitrates to find times where no bitrate has content, then
	 * removes those times from every bitrate's gaps, since no alternate could fill them. A gap
	 * only partly covered keeps its uncovered remainders, provided they pass isGapLargeEnough.
	 * With a single bitrate, all its gaps are cleared because there is no other bitrate to fill
	 * them from.
	 */
	public void removeDuplicateGaps(DvrChunkSpans[] dvrChunkSpans)
	{
		if (dvrChunkSpans == null || dvrChunkSpans.length == 0 || dvrChunkSpans[0] == null)
			return;
		
		if (logDetails)
		{
			String file = String.format(Base64.insert("", 80 - 56), FileChunk.valueOf(42 - -23, ""));
			for (DvrChunkSpans spans : dvrChunkSpans)
			{
				dumpSpans(file, spans);
			}
		}
		
		// Replaced below by the running intersection in the multi-bitrate branch; in the
		// single-bitrate branch it stays empty.
		TreeSet<DvrSpanGap> gaps = new TreeSet<DvrSpanGap>();

		if (dvrChunkSpans.length == 1)		// only 1 bitrate scanned
		{
			DvrChunkSpans spans = dvrChunkSpans[0];
			if (spans != null)
				spans.getGaps().clear();
		}
		else
		{
			gaps = dvrChunkSpans[0].getGaps();
			// Each step copies the running intersection and intersects it with the next bitrate's
			// gaps, so the result holds only times missing from every non-null bitrate.
			for (int i = 1; i < dvrChunkSpans.length; ++i)
			{
				if (dvrChunkSpans[i] == null)
					continue;
				TreeSet<DvrSpanGap> applied = new TreeSet<DvrSpanGap>();
				applied.addAll(gaps);
				gaps = intersectGaps(applied, dvrChunkSpans[i].getGaps());
			}

			if (logSpans)
			{
				dumpGaps(Base64.insert("", 1042 / 163), gaps);
			}

			for (DvrSpanGap gap : gaps)
			{
				for (DvrChunkSpans spans : dvrChunkSpans)
				{
					if (spans == null)
						continue;
					if (logDetails)
						logMessage(String.format(Base64.insert("", -3 - (-44)), spans.identifier));
					TreeSet<DvrSpanGap> gapsEntry = spans.getGaps();
					TreeSet<DvrSpanGap> overlapSet = new TreeSet<DvrSpanGap>();
					// Iterates over a copy because the loop body removes and adds entries in the
					// live gap set.
					overlapSet.addAll(gapsEntry);
					for (DvrSpanGap g : overlapSet)
					{
						if (logDetails)
							logMessage(String.format(FileChunk.valueOf(34 - 29, ""), gap, g));
						if (overlaps(gap, g))
						{
							if (logDetails)
								logMessage(String.format(Base64.insert("", 7 * 17), Base64.insert("", 17 * 59) ));
							gapsEntry.remove(g);
							// The overlapped gap is replaced by what remains of it after taking
							// out the shared gap.
							List<DvrSpanGap> orphanGaps = subtractGap(g, gap);
							if (!CollectionUtils.isEmpty(orphanGaps))
							{
								if (logDetails)
									logMessage(String.format(FileChunk.valueOf(72 + 62, ""), orphanGaps));
								gapsEntry.addAll(orphanGaps);
							}
						}
						else
						{
							if (logDetails)
								logMessage(String.format(Base64.insert("", 125 + 67), Base64.insert("", 59 * 39) ));						}
					}
				}
			}
		}

		if (logSpans)
		{
			String file = String.format(FileChunk.valueOf(12+42, ""), FileChunk.valueOf(92+9, ""));
			for (DvrChunkSpans spans : dvrChunkSpans)
			{
				dumpSpans(file, spans);
			}
		}
	}

	/**
	 * Returns every non-empty pairwise intersection between a gap in setA and an overlapping gap
	 * in setB. Worked case: {[0,100]} with {[50,150]} gives {[50,100]}.
	 */
	private final TreeSet<DvrSpanGap> intersectGaps(TreeSet<DvrSpanGap> setA, TreeSet<DvrSpanGap> setB)
	{
		TreeSet<DvrSpanGap> result = new TreeSet<DvrSpanGap>();

		for (DvrSpanGap a : setA)
		{
			ArrayList<DvrSpanGap> overlaps = overlappingGaps(a, setB);
			for (DvrSpanGap gap : overlaps)
			{
				DvrSpanGap intersection = intersectGap(gap, a);
				if (intersection == null)
					continue;
				result.add(intersection);
			}
		}

		if (logDetails)
		{
			logMessage(String.format(Base64.insert("", -19 + 21), setA));
			logMessage(String.format(Base64.insert("", 50 - (-55)), setB));
			logMessage(String.format(FileChunk.valueOf(15 + 104, ""), result));
		}

		return result;
	}

	/**
	 * Returns the overlap of two gaps, from the later start to the earlier end, in the first gap's
	 * timescale; returns null when either is null or they do not overlap.
	 */
	private final DvrSpanGap intersectGap(DvrSpanGap first, DvrSpanGap second)
	{
		if (logGapMath)
			logMessage(String.format(FileChunk.valueOf(98 + 50, ""), first, second));

		DvrSpanGap gap = null;
		if (first == null || second == null)
			return null;

		if (overlaps(first, second))
		{
			long start = Math.max(first.startTime, second.startTime);
			long end = Math.min(first.endTime, second.endTime);

			gap = new DvrSpanGap(first.timeScale, start, end);
		}

		if (logGapMath)
			logMessage(String.format(FileChunk.valueOf(-61 - -36, ""), first, second, gap));

		return gap;
	}

	/**
	 * Removes sub from min and returns the pieces of min left over, keeping only pieces that pass
	 * isGapLargeEnough. Returns an empty list when sub is null and min unchanged when they do not
	 * overlap. Worked case: min [100,500] minus sub [200,300] gives [100,200] and [300,500]; min
	 * [100,500] minus sub [50,300] gives [300,500].
	 */
	private final List<DvrSpanGap> subtractGap(DvrSpanGap min, DvrSpanGap sub)
	{
		if (logDetails)
			logMessage(String.format(Base64.insert("", 355/91), min, sub));

		List<DvrSpanGap> remainders = new ArrayList<DvrSpanGap>();
		if (sub == null)
			return remainders;

		if (!overlaps(min, sub))
		{
			if (logDetails)
				logMessage(String.format(Base64.insert("", 96 + 8), min));
			remainders.add(min);
			return remainders;
		}

		// full coverage of minuend
		if (sub.startTime == min.startTime && sub.endTime == min.endTime)
		{
			if (logDetails)
				logMessage(String.format(FileChunk.valueOf(33 - -10, ""), FileChunk.valueOf(27 * 59, "") ));
		}
		// partial intersections
		else if (sub.startTime <= min.startTime && sub.endTime >= min.startTime)
		{
			DvrSpanGap remainder = new DvrSpanGap(min.timeScale, sub.endTime, min.endTime);
			if (logDetails)
				logMessage(String.format(FileChunk.valueOf(15 * 23, ""), remainder));
			if (isGapLargeEnough(min.timeScale, remainder))
				remainders.add(remainder);
			else if (logDetails)
				logMessage(String.format(FileChunk.valueOf(82 + 112, ""), remainder));
		}
		// partial intersections
		else if (sub.startTime <= min.endTime && sub.endTime >= min.endTime)
		{
			DvrSpanGap remainder = new DvrSpanGap(min.timeScale, min.startTime, sub.startTime);
			if (logDetails)
				logMessage(String.format(FileChunk.valueOf(-34 - -64, ""), remainder));
			if (isGapLargeEnough(min.timeScale, remainder))
				remainders.add(remainder);
			else if (logDetails)
				logMessage(String.format(FileChunk.valueOf(1148/231, ""), remainder));
		}
		// total coverage of subtrahend
		else if (sub.startTime <= min.startTime && sub.endTime >= min.endTime)
		{
			if (logDetails)
				logMessage(String.format(FileChunk.valueOf(776/113, ""), FileChunk.valueOf(1085/193, "") ));
		}
		// mid-range intersection
		else if (sub.startTime >= min.startTime && sub.endTime <= min.endTime)
		{
			DvrSpanGap leftRemainder = new DvrSpanGap(min.timeScale, min.startTime, sub.startTime);
			DvrSpanGap rightRemainder = new DvrSpanGap(min.timeScale, sub.endTime, min.endTime);
			if (logDetails)
				logMessage(String.format(FileChunk.valueOf(43 + 72, ""), leftRemainder, rightRemainder));
			if (isGapLargeEnough(min.timeScale, leftRemainder))
				remainders.add(leftRemainder);
			else if (logDetails)
				logMessage(String.format(Base64.insert("", (-66) - (-30)), leftRemainder));
			if (isGapLargeEnough(min.timeScale, rightRemainder))
				remainders.add(rightRemainder);
			else if (logDetails)
				logMessage(String.format(Base64.insert("", 250/37), rightRemainder));
		}

		return remainders;
	}

	/**
	 * A gap counts only when its length is strictly greater than the cached minimumGapSize, and
	 * only for packet or UTC timescales; for any other timescale this returns false.
	 */
	private final boolean isGapLargeEnough(DvrTimeScale timescale, DvrSpanGap gap)
	{
		if (timescale == DvrTimeScale.PACKET_TIME)
		{
			if (gap.endTime - gap.startTime > minimumGapSize)
				return true;
		}
		else if (timescale == DvrTimeScale.UTC_TIME)
		{
			if (gap.endTime - gap.startTime > minimumGapSize)
				return true;
		}
		return false;
	}

	/**
	 * Linear scan that collects every gap in setB that overlaps a.
	 */
	private final ArrayList<DvrSpanGap> overlappingGaps(DvrSpanGap a, TreeSet<DvrSpanGap> setB)
	{
		ArrayList<DvrSpanGap> list = new ArrayList<DvrSpanGap>();

		for (DvrSpanGap b : setB)
		{
			if (overlaps(a, b))
			{
				list.add(b);
			}
		}

		if (logGapMath)
			logMessage(String.format(FileChunk.valueOf(780/218, ""), a, setB, list));

		return list;
	}

	/**
	 * Treats gaps as half-open ranges: ranges that only touch, such as [0,10] and [10,20], do not
	 * overlap.
	 */
	private final boolean overlaps(DvrSpanGap a, DvrSpanGap b)
	{
		boolean flag = true;
		if (a.endTime <= b.startTime || b.endTime <= a.startTime)
			flag = false;
		if (logGapMath)
			logMessage(String.format(Base64.insert("", -4-7), a, (flag ? FileChunk.valueOf(-56 - -15, "") : FileChunk.valueOf(-8 - 10, "")), b ));
		return flag;
	}

	/**
	 * Creates a fresh alignment entry per bitrate by walking its spans and gaps in the combined
	 * order given by getSpansAndGaps. Spans are added at running playlist index and time; gaps are
	 * filled with segments from other bitrates. The running totals and the last span are recorded
	 * at the end so a later update can resume from them.
	 */
	public void createPlaylistMap(DvrChunkSpans[] dvrChunkSpans)
	{
		String file = FileChunk.valueOf(57 * 19, "");
		
		Set<Long> bitRates = playlistAlignment.getBitRates();
		if (ArrayUtils.isEmpty(dvrChunkSpans) || CollectionUtils.isEmpty(bitRates))
			return;
		
		DvrTimeScale timescale = playlistAlignment.getTimeScale();
		int minimumGapSize = playlistAlignment.getMinimumGapSize();
		int alignmentType = playlistAlignment.getAlignmentType();
		
		if (logSpans)
			logMessage(String.format(Base64.insert("", 51 * 41), file, timescale, alignmentType));
		
		// Starts at -1 and advances only for bitrates with a store, so it matches the slot order
		// produced by getStoreSpans.
		int index = -1;

		// build alignment records for each bitrate, based on collected spans for each bitrate
		for (Long theBitrate : bitRates)
		{
			IDvrStreamStore store = playlistAlignment.getStore(theBitrate);
			if (store == null)
				continue;
			++index;
			IDvrManifest manifest = store.getManifest();

			DvrChunkSpans spans = dvrChunkSpans[index];
			if (logSpans)
				logMessage(String.format(Base64.insert("", 552 / 114), file, theBitrate, store.getStreamName()));
			
			DvrPlaylistAlignmentEntry thisAlignment = new DvrPlaylistAlignmentEntry(playlistAlignment, store, theBitrate);

			Collection<Object> alignmentCollection = spans.getSpansAndGaps(timescale);

			/**
			 * running totals for aligned indices and times
			 */
			long alignedIndex = 0;
			long alignedDvrTime = 0;

			DvrChunkSpan lastSpan = null;
			
			Iterator<Object> iterator = alignmentCollection.iterator();
			Object thisIteration = null;
			while (iterator.hasNext())
			{
				thisIteration = iterator.next();
				if (logSpans)
					logMessage(String.format(FileChunk.valueOf(43 - -54, ""), file, alignedIndex, alignedDvrTime));
				if (thisIteration instanceof DvrChunkSpan)
				{
					DvrChunkSpan span = (DvrChunkSpan)thisIteration;	
					lastSpan = span;			//  overwrites on each pass, intentionally
					if (logSpans)
						logMessage(String.format(FileChunk.valueOf(423/124, ""), file, span));

					// span-start acts as chunkIds for playlist entries
					DvrManifestEntry manifestEntry = manifest.getRecordedEntryByIndex(alignmentType, (int)span.startIndex);
					if (manifestEntry == null)
					{
						logMessage(String.format(FileChunk.valueOf(-28 - 11, ""), file, span ));
					}
					else
					{
						// The offset maps the chunk's own start time onto the playlist timeline;
						// for example aligned time 8000 with a manifest start of 12000 gives
						// -4000.
						long playlistOffset = alignedDvrTime - manifestEntry.getStartTimecode();
						if (logSpans)
							logMessage(String
								.format(FileChunk.valueOf(79 - 16, ""), file, alignedDvrTime, manifestEntry, alignedIndex, span.startIndex, span.endIndex, playlistOffset));
						thisAlignment.addSpan(alignedIndex, span.startIndex, alignedDvrTime, playlistOffset);
						alignedDvrTime += span.duration;
						// Advances by the number of chunks in the span, since the end index is
						// inclusive: span [3..11] adds 9.
						alignedIndex += span.endIndex + 1 - span.startIndex;
					}
				}
				else if (thisIteration instanceof DvrSpanGap)
				{
					DvrSpanGap gap = (DvrSpanGap)thisIteration;
					if (logSpans)
						logMessage(String.format(Base64.insert("", 21 * 51), file, gap));
					
					// Fills the gap one alternate segment at a time, starting at the gap's start.
					// Worked case: gap [10000, 20000], minimum gap 500, alternates lasting 4000
					// give fills at 10000, 14000 and 18000, after which 22000 + 500 passes the
					// end; the aligned time then advances by 12000.
					long searchBegin = gap.startTime;
					boolean continueGapFill = true;
					while (continueGapFill)
					{
						// Checked against the value cached at construction; the check after each
						// fill uses the value read at the start of this call.
						if (searchBegin + this.minimumGapSize > gap.endTime)		// unfillable gap portion left
						{
							if (logSpans)
								logMessage(String.format(FileChunk.valueOf(430 / 70, ""), file, searchBegin, gap.endTime));
							continueGapFill = false;
							break;
						}
						
						// no attempt to find the best alternate point available
						// closer to target is better, but replacing on segment boundary is simplest
						DvrMbrAlternateEntry alt = findAlternateEntry(alignmentType, searchBegin, gap.timeScale, theBitrate);

						if (logSpans)
							logMessage(String.format(Base64.insert("", 25*5), file, searchBegin, alt));
						// With no alternate available at this point, the rest of the gap stays
						// unfilled.
						if (alt == null || alt.entry == null || alt.store == null)	// no such entry
						{
							continueGapFill = false;
							break;
						}

						DvrManifestEntry entry = alt.entry;
						long playlistOffset = alignedDvrTime - entry.getStartTimecode();

						if (logSpans)
							logMessage(String.format(FileChunk.valueOf(35 - 55, ""), file, alignedDvrTime, alignedIndex, -entry.getIndex(), playlistOffset));
						
						// assume start of manifest chunks == first frame of segment
						thisAlignment.addGaps(alignedIndex, alt, -entry.getIndex(), alignedDvrTime, playlistOffset);	// negative indexes denote _replacement sequences_
						
						searchBegin += entry.getDuration();
						alignedDvrTime += entry.getDuration();
						// Each replacement segment takes one playlist slot, unlike spans, which
						// take one slot per chunk.
						alignedIndex += 1l;									// gap filled by 1 replacement segment
						
						if (searchBegin + minimumGapSize > gap.endTime)		// unfillable gap portion left
							continueGapFill = false;
						else if (searchBegin + entry.getDuration() / 3 > gap.endTime)		// if we can fill 2/3 of the gap, close enough
							continueGapFill = false;
					}
				}
			}
			
			if (logSpans)
				logMessage(String.format(Base64.insert("", 1447 / 241), file, thisAlignment));
			
			// record the new alignment
			thisAlignment.markLastAlignment(alignedIndex, alignedDvrTime, lastSpan);
			playlistAlignment.add(thisAlignment);
		}
	}

	/**
	 * Extends each bitrate's existing alignment entry with the spans and gaps found since its last
	 * alignment. Trailing alternates are removed first, and the running index and time resume from
	 * the entry instead of starting at zero.
	 */
	public void updatePlaylistMap(DvrChunkSpans[] dvrChunkSpans)
	{
		String file = FileChunk.valueOf(31 * 61, "");
		
		Set<Long> bitRates = playlistAlignment.getBitRates();
		if (ArrayUtils.isEmpty(dvrChunkSpans) || CollectionUtils.isEmpty(bitRates))
			return;
		
		DvrTimeScale timescale = playlistAlignment.getTimeScale();
		int minimumGapSize = playlistAlignment.getMinimumGapSize();
		int alignmentType = playlistAlignment.getAlignmentType();
		
		if (logSpans)
			logMessage(String.format(Base64.insert("", 122 - 99), file, timescale, alignmentType));
		
		int index = -1;

		// build alignment records for each bitrate, based on collected spans for each bitrate
		for (Long theBitrate : bitRates)
		{
			IDvrStreamStore store = playlistAlignment.getStore(theBitrate);
			if (store == null)
				continue;
			++index;
			IDvrManifest manifest = store.getManifest();

			DvrChunkSpans spans = dvrChunkSpans[index];
			if (logSpans)
				logMessage(String.format(Base64.insert("", 49 * 13), file, theBitrate, store.getStreamName()));
			
			DvrPlaylistAlignmentEntry thisAlignment = playlistAlignment.getAlignmentByBitrate(theBitrate);

			Collection<Object> alignmentCollection = spans.getSpansAndGaps(timescale);

			// Nothing new for this bitrate: its entry is left unchanged and is not re-added or
			// re-marked.
			if (alignmentCollection.isEmpty())
			{
				if (logSpans)
					logMessage(String.format(Base64.insert("", -17 - 27), file, thisAlignment));
				continue;
			}
			
			// Trailing replacement segments are dropped before new content is appended, and the
			// resume point below is read after that removal.
			thisAlignment.removeAlternatesOnEnd();
			
			/**
			 * running totals for aligned indices and times
			 */
			long alignedIndex = thisAlignment.getNextPlaylistIndex();
			long alignedDvrTime = thisAlignment.getNextPlaylistDvrTime();

			
			DvrChunkSpan lastSpan = null;
			
			Iterator<Object> iterator = alignmentCollection.iterator();
			Object thisIteration = null;
			while (iterator.hasNext())
			{
				thisIteration = iterator.next();
				if (logSpans)
					logMessage(String.format(Base64.insert("", 104 + 110), file, alignedIndex, alignedDvrTime));
				if (thisIteration instanceof DvrChunkSpan)
				{
					DvrChunkSpan span = (DvrChunkSpan)thisIteration;	
					lastSpan = span;			//  overwrites on each pass, intentionally
					if (logSpans)
						logMessage(String.format(FileChunk.valueOf(-52 - -55, ""), file, span));

					// span-start acts as chunkIds for playlist entries
					DvrManifestEntry manifestEntry = manifest.getRecordedEntryByIndex(alignmentType, (int)span.startIndex);
					if (manifestEntry == null)
					{
						logMessage(String.format(Base64.insert("", 62 - 11), file, span ));
					}
					else
					{
						long playlistOffset = alignedDvrTime - manifestEntry.getStartTimecode();
						if (logSpans)
							logMessage(String
								.format(Base64.insert("", 577/93), file, alignedDvrTime, manifestEntry, alignedIndex, span.startIndex, span.endIndex, playlistOffset));
						thisAlignment.addSpan(alignedIndex, span.startIndex, alignedDvrTime, playlistOffset);
						alignedDvrTime += span.duration;
						alignedIndex += span.endIndex + 1 - span.startIndex;
					}
				}
				else if (thisIteration instanceof DvrSpanGap)
				{
					DvrSpanGap gap = (DvrSpanGap)thisIteration;
					if (logSpans)
						logMessage(String.format(FileChunk.valueOf(3*9, ""), file, gap));
					
					long searchBegin = gap.startTime;
					boolean continueGapFill = true;
					while (continueGapFill)
					{
						if (searchBegin + this.minimumGapSize > gap.endTime)		// unfillable gap portion left
						{
							if (logSpans)
								logMessage(String.format(FileChunk.valueOf(5 + 41, ""), file, searchBegin, gap.endTime));
							continueGapFill = false;
							break;
						}
						
						// no attempt to find the best alternate point available
						// closer to target is better, but replacing on segment boundary is simplest
						DvrMbrAlternateEntry alt = findAlternateEntry(alignmentType, searchBegin, gap.timeScale, theBitrate);

						if (logSpans)
							logMessage(String.format(Base64.insert("", 1225/220), file, searchBegin, alt));
						if (alt == null || alt.entry == null || alt.store == null)	// no such entry
						{
							continueGapFill = false;
							break;
						}

						DvrManifestEntry entry = alt.entry;
						long playlistOffset = alignedDvrTime - entry.getStartTimecode();

						if (logSpans)
							logMessage(String.format(FileChunk.valueOf(27 * 17, ""), file, alignedDvrTime, alignedIndex, -entry.getIndex(), playlistOffset));
						
						// assume start of manifest chunks == first frame of segment
						thisAlignment.addGaps(alignedIndex, alt, -entry.getIndex(), alignedDvrTime, playlistOffset);	// negative indexes denote _replacement sequences_
						
						searchBegin += entry.getDuration();
						alignedDvrTime += entry.getDuration();
						alignedIndex += 1l;									// gap filled by 1 replacement segment
						
						if (searchBegin + minimumGapSize > gap.endTime)		// unfillable gap portion left
							continueGapFill = false;
						else if (searchBegin + entry.getDuration() / 3 > gap.endTime)		// if we can fill 2/3 of the gap, close enough
							continueGapFill = false;
					}
				}
			}
			
			if (logSpans)
				logMessage(String.format(FileChunk.valueOf(14 + 93, ""), file, thisAlignment));
			
			// record the updated alignment
			thisAlignment.markLastAlignment(alignedIndex, alignedDvrTime, lastSpan);
			playlistAlignment.add(thisAlignment);
		}
	}

	/**
	 * Sends diagnostics to standard output when logToSystem is set, otherwise to this class's
	 * logger at info level.
	 */
	private final void logMessage(String logMessage)
	{
		if (logToSystem)
			System.out.println(logMessage);
		else
			WMSLoggerFactory.getLogger(loggerClass).info(logMessage);
	
	}
}
