/*
 * Keeps a DVR store's entries in one DvrChannelManifest per type code, held in a TreeMap that is
 * locked for every lookup, insert and swap. Writers take indexes from the getNext*Index methods,
 * then add entries through addToManifest, which builds channels for unknown types and passes the
 * added entries to persistEntries. importManifest does the same with another manifest's entries in
 * start-time order. The per-type queries fall back to empty or sentinel values when a type has no
 * channel, and serialize and deserialize move all channels as bytes.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The manifest of a DVR stream store: one channel manifest per entry type (onMetadata 0, audio 8, video 9,
 * data 18, time map 998, codec 999), the allocation of entry indexes and the selection of entries to purge.
 * Subclasses decide where added entries go besides memory.
 */
public abstract class DvrManifestBase implements IDvrManifest
{
	private static final Class<DvrManifestBase> logClass = DvrManifestBase.class;

	/**
	 * These types get channels up front and are the ones importManifest copies; the three media
	 * types share one chunk index sequence.
	 */
	public static final int[] CHANNEL_TYPES = {0, 8, 9, 18, 998, 999};
	public static final int[] MEDIA_TYPES = {8, 9, 18};

	protected static final int SERIALIZE_VERSION = 1;

	protected IDvrStreamStore store = null;
	/**
	 * Every access to this map takes its lock; channel methods are then called outside that lock.
	 */
	protected final TreeMap<Integer, DvrChannelManifest> channels = new TreeMap<Integer, DvrChannelManifest>();
	protected boolean supportsPlaylistShorter = false;
	/**
	 * These settings are read only when a channel is built, so changing them later affects only
	 * channels created afterwards.
	 */
	protected int keepCount = 10;
	protected int playlistShortCount = 2;
	protected boolean refreshDisabled = false;

	/**
	 * Each is the next index to hand out; the allocator may skip past it to stay above entries
	 * already present.
	 */
	protected int nextChunkIndex = 0;
	protected int nextTimeMapIndex = 0;
	protected int nextCodecIndex = 0;
	protected int nextMetadataIndex = 0;

	protected IDvrTimeMap timeMap = null;

	public DvrManifestBase()
	{
		// Runs from the constructor, so a subclass override of createChannel runs before the
		// subclass's own fields are initialized.
		createChannels();
	}

	public DvrManifestBase(IDvrStreamStore store)
	{
		this.store = store;
		createChannels();
	}

	protected void createChannels()
	{
		synchronized(channels)
		{
			channels.clear();
			for (int type : CHANNEL_TYPES)
				channels.put(type, createChannel(type));
			// The time map wraps the 998 channel and is rebuilt whenever that channel is replaced.
			timeMap = new DvrTimeMap(channels.get(998), this);
		}
	}

	protected DvrChannelManifest createChannel(int type)
	{
		DvrChannelManifest channel = new DvrChannelManifest(type, supportsPlaylistShorter, keepCount, playlistShortCount);
		channel.setContextStr(getContextStr());
		return channel;
	}

	public void initialize()
	{
	}

	public String getContextStr()
	{
		return store == null ? "" : store.getContextStr();
	}

	public IDvrStreamStore getStore()
	{
		return store;
	}

	/**
	 * While disabled, refreshManifest() does nothing (used while an archive is loaded into the manifest).
	 */
	public void disableManifestRefresh(boolean disable)
	{
		this.refreshDisabled = disable;
	}

	public void refreshManifest()
	{
	}

	public DvrChannelManifest getManifestChannel(int type)
	{
		synchronized(channels)
		{
			return channels.get(type);
		}
	}

	public IDvrTimeMap getTimeMap()
	{
		return timeMap;
	}

	private final boolean hasEntries(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		// A type counts as present only if its channel exists and holds at least one entry.
		return channel != null && !channel.isEmpty();
	}

	public boolean hasVideo()
	{
		return hasEntries(9);
	}

	public boolean hasAudio()
	{
		return hasEntries(8);
	}

	public boolean hasData()
	{
		return hasEntries(18);
	}

	public boolean hasOnMetadata()
	{
		return hasEntries(0);
	}

	// ***** index allocation: past every index already in the manifest

	private final int lastIndex(int... types)
	{
		// Gives the highest index among the last recorded entries of the given types, or -1 when
		// none has any.
		int last = -1;
		for (int type : types)
		{
			DvrManifestEntry entry = getLastRecordedEntry(type);
			if (entry != null)
				last = Math.max(last, entry.getIndex());
		}
		return last;
	}

	public synchronized int getNextChunkIndex()
	{
		// Example: nextChunkIndex 5 with a last media index of 9 gives 10, and the next call gives
		// at least 11; an empty manifest starts at 0. Audio, video and data draw from this one
		// sequence.
		int index = Math.max(nextChunkIndex, lastIndex(MEDIA_TYPES) + 1);
		nextChunkIndex = index + 1;
		return index;
	}

	/**
	 * Time map, codec and onMetadata entries each count on their own, by the same rule.
	 */
	public synchronized int getNextTimeMapIndex()
	{
		int index = Math.max(nextTimeMapIndex, lastIndex(998) + 1);
		nextTimeMapIndex = index + 1;
		return index;
	}

	public synchronized int getNextCodecIndex()
	{
		int index = Math.max(nextCodecIndex, lastIndex(999) + 1);
		nextCodecIndex = index + 1;
		return index;
	}

	public synchronized int getNextMetadataIndex()
	{
		int index = Math.max(nextMetadataIndex, lastIndex(0) + 1);
		nextMetadataIndex = index + 1;
		return index;
	}

	public long getDvrTime(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		// -1 stands for a type with no channel.
		return channel == null ? -1 : channel.getDvrTime();
	}

	// ***** adding and removing entries

	public void addToManifest(List<DvrManifestEntry> entries)
	{
		addEntries(entries, true);
	}

	protected void addEntries(List<DvrManifestEntry> entries, boolean persist)
	{
		// A null or empty list does nothing, and persistEntries is not called.
		if (entries == null || entries.isEmpty())
			return;

		List<DvrManifestEntry> added = new ArrayList<DvrManifestEntry>();
		for (DvrManifestEntry entry : entries)
		{
			// Null items are skipped and not passed to persistEntries.
			if (entry == null)
				continue;
			DvrChannelManifest channel = getManifestChannel(entry.getType());
			if (channel == null)
			{
				// A type outside CHANNEL_TYPES gets a channel on first use, built with the current
				// settings.
				synchronized(channels)
				{
					channel = createChannel(entry.getType());
					channels.put(entry.getType(), channel);
				}
			}
			channel.addToManifest(entry);
			added.add(entry);
		}

		// Only entries that went into a channel are persisted, in list order.
		if (persist && !added.isEmpty())
			persistEntries(added);
	}

	/**
	 * Called with the entries just added to the manifest (not for imported ones unless asked).
	 */
	protected void persistEntries(List<DvrManifestEntry> entries)
	{
	}

	/**
	 * Only recorded entries of the standard types are copied; other types in the source are left
	 * out.
	 */
	public void importManifest(IDvrManifest fromManifest, boolean persistEntries)
	{
		if (fromManifest == null)
			return;

		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		for (int type : CHANNEL_TYPES)
		{
			DvrChannelManifest channel = fromManifest.getManifestChannel(type);
			if (channel != null)
				entries.addAll(channel.getRecordedEntries());
		}
		// Sorting by start timecode merges all types into one timeline before adding;
		// Collections.sort is stable, so entries with an equal start keep the type order 0, 8, 9,
		// 18, 998, 999.
		Collections.sort(entries, new Comparator<DvrManifestEntry>()
		{
			public int compare(DvrManifestEntry a, DvrManifestEntry b)
			{
				return Long.compare(a.getStartTimecode(), b.getStartTimecode());
			}
		});
		// The flag chooses whether imported entries also reach persistEntries.
		addEntries(entries, persistEntries);
	}

	public List<DvrManifestEntry> purgeEntries(DvrManifestEntryRangeGroup rangeGroup)
	{
		List<DvrManifestEntry> removed = new ArrayList<DvrManifestEntry>();
		// A null group, null or empty ranges, and unknown types remove nothing; the result lists
		// what the channels actually removed.
		if (rangeGroup == null)
			return removed;

		for (DvrManifestEntryRange range : rangeGroup.ranges)
		{
			if (range == null || range.isEmpty())
				continue;
			DvrChannelManifest channel = getManifestChannel(range.getType());
			if (channel != null)
				removed.addAll(channel.remove(range));
		}
		return removed;
	}

	/**
	 * Selects what can go when everything before dvrTime is dropped: media entries that end before it, and the
	 * onMetadata, time map and codec entries that an entry starting at or before it has replaced.
	 */
	public DvrManifestEntryRangeGroup getEntriesToPurge(long dvrTime)
	{
		DvrManifestEntryRangeGroup group = new DvrManifestEntryRangeGroup();
		for (int type : MEDIA_TYPES)
		{
			DvrChannelManifest channel = getManifestChannel(type);
			if (channel == null || channel.isEmpty())
				continue;
			DvrManifestEntryRange range = channel.getLiveRangeEndingBeforeTime(dvrTime);
			if (range != null && !range.isEmpty())
				group.addRange(range);
		}

		// An onMetadata, time map or codec entry stays in force until a later one replaces it, so
		// the one current at dvrTime is kept.
		int[] replacedTypes = {0, 998, 999};
		for (int type : replacedTypes)
		{
			DvrChannelManifest channel = getManifestChannel(type);
			if (channel == null || channel.isEmpty())
				continue;
			DvrManifestEntry current = channel.getRecordedEntryStartingBeforeTime(dvrTime, true);
			DvrManifestEntry first = channel.getFirstEntry();
			// Example: codec entries 3, 4 and 5 with entry 5 current at dvrTime give range 3..4;
			// if the first entry is itself current, nothing is purged.
			if (current != null && first != null && first.getIndex() < current.getIndex())
				group.addRange(new DvrManifestEntryRange(type, first.getIndex(), current.getIndex() - 1));
		}
		return group;
	}

	// ***** queries delegated to the channel of a type

	public DvrManifestEntry getRecordedEntryByTimeKey(int type, long time)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? null : channel.getRecordedEntryByTimeKey(time);
	}

	public DvrManifestEntry getRecordedEntryByIndex(int type, int index)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? null : channel.getRecordedEntryByIndex(index);
	}

	public List<DvrManifestEntry> getRecordedEntriesInRange(DvrManifestEntryRange range)
	{
		// A null or empty range gives a fresh empty list, not null.
		if (range == null || range.isEmpty())
			return new ArrayList<DvrManifestEntry>();
		DvrChannelManifest channel = getManifestChannel(range.getType());
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getRecordedEntriesInRange(range.getStartIndex(), range.getEndIndex());
	}

	public List<DvrManifestEntry> getRecordedEntries(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getRecordedEntries();
	}

	public List<DvrManifestEntry> getRecordedEntries(int type, long startTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getRecordedEntries(startTime);
	}

	public List<DvrManifestEntry> getRecordedEntries(int type, long startTime, long endTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getRecordedEntries(startTime, endTime);
	}

	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long startTime, int limit)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getRecordedEntriesWithLimit(startTime, limit);
	}

	public List<DvrManifestEntry> getLiveEntries(int type, long startTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getLiveEntries(startTime);
	}

	public List<DvrManifestEntry> getLiveEntriesWithLimit(int type, long startTime, int limit)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getLiveEntriesWithLimit(startTime, limit);
	}

	public int getNumberLiveEntries(int type, long startTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? 0 : channel.getNumberLiveEntries(startTime);
	}

	public int getNumberLiveEntries(int type, long startTime, long endTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? 0 : channel.getNumberLiveEntries(startTime, endTime);
	}

	public int getNumberRecordedEntries(int type, long startTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? 0 : channel.getNumberRecordedEntries(startTime);
	}

	public int getNumberRecordedEntries(int type, long startTime, long endTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? 0 : channel.getNumberRecordedEntries(startTime, endTime);
	}

	/**
	 * Unknown types return the requested time unchanged.
	 */
	public long getClosestStartTime(int type, long time)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? time : channel.getClosestStartTime(time);
	}

	public DvrManifestEntry getFirstEntry(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? null : channel.getFirstEntry();
	}

	public DvrManifestEntry getLastRecordedEntry(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? null : channel.getLastRecordedEntry();
	}

	public DvrManifestEntry getLastLiveEntry(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? null : channel.getLastLiveEntry();
	}

	public long getRecordedDuration(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? -1 : channel.getRecordedDuration();
	}

	public long getLiveDuration(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? -1 : channel.getLiveDuration();
	}

	/**
	 * Unknown types leave the time unchanged, here and in expandEndTime.
	 */
	public long expandStartTime(int type, long startTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? startTime : channel.expandStartTime(startTime);
	}

	public long expandEndTime(int type, long endTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? endTime : channel.expandEndTime(endTime);
	}

	/**
	 * The codec entry in force at a time is the last one starting at or before it; the result is
	 * null if there is none or if that entry is not a codec entry.
	 */
	public DvrManifestCodecEntry getCodecEntryForTime(long time)
	{
		DvrChannelManifest channel = getManifestChannel(999);
		if (channel == null)
			return null;
		DvrManifestEntry entry = channel.getRecordedEntryStartingBeforeTime(time, true);
		return entry instanceof DvrManifestCodecEntry ? (DvrManifestCodecEntry)entry : null;
	}

	/**
	 * Same lookup for onMetadata entries.
	 */
	public DvrManifestOnMetadataEntry getMetadataEntryForTime(long time)
	{
		DvrChannelManifest channel = getManifestChannel(0);
		if (channel == null)
			return null;
		DvrManifestEntry entry = channel.getRecordedEntryStartingBeforeTime(time, true);
		return entry instanceof DvrManifestOnMetadataEntry ? (DvrManifestOnMetadataEntry)entry : null;
	}

	// ***** serialization: version, channel count, then [length][channel] for each channel

	public byte[] serialize(boolean noEntries)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try
		{
			List<DvrChannelManifest> list;
			synchronized(channels)
			{
				list = new ArrayList<DvrChannelManifest>(channels.values());
			}
			// DataOutputStream writes big-endian ints, which matches the default byte order that
			// deserialize reads with.
			dos.writeByte(SERIALIZE_VERSION);
			dos.writeInt(list.size());
			for (DvrChannelManifest channel : list)
			{
				byte[] data = channel.serialize(noEntries);
				dos.writeInt(data.length);
				dos.write(data);
			}
			dos.flush();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("DvrManifestBase.serialize: " + e.toString(), e);
		}
		return baos.toByteArray();
	}

	public void deserialize(byte[] data)
	{
		// Null or empty data changes nothing.
		if (data == null || data.length == 0)
			return;
		try
		{
			ByteBuffer in = ByteBuffer.wrap(data);
			// The version byte is read but not checked.
			in.get(); // version
			int count = in.getInt();
			Map<Integer, DvrChannelManifest> read = new TreeMap<Integer, DvrChannelManifest>();
			for (int i = 0; i < count; i++)
			{
				int len = in.getInt();
				byte[] block = new byte[len];
				in.get(block);
				// Each channel is built with type -1 and takes its real type from its own bytes.
				DvrChannelManifest channel = new DvrChannelManifest(-1, supportsPlaylistShorter, keepCount, playlistShortCount);
				channel.setContextStr(getContextStr());
				channel.deserialize(block);
				read.put(channel.getType(), channel);
			}
			// Read channels are swapped in only after every block has parsed, so a failure midway
			// leaves the current channels as they were; types missing from the data keep their
			// existing channels.
			synchronized(channels)
			{
				channels.putAll(read);
				// Rebuilt because the 998 channel may have just been replaced.
				timeMap = new DvrTimeMap(channels.get(998), this);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("DvrManifestBase.deserialize: " + e.toString(), e);
		}
	}

	@Override
	public String toString()
	{
		// The output is the class name and context, then one type:size pair per channel, where
		// size is the channel's index map size, such as 8:120.
		StringBuilder sb = new StringBuilder(getClass().getSimpleName()).append("[").append(getContextStr());
		synchronized(channels)
		{
			for (Map.Entry<Integer, DvrChannelManifest> e : channels.entrySet())
				sb.append(" ").append(e.getKey()).append(":").append(e.getValue().getIndexMap().size());
		}
		return sb.append("]").toString();
	}
}
