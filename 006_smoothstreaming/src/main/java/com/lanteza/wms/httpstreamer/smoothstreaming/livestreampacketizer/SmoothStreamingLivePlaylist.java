/*
 * Keeps live Smooth renditions in an ordered list keyed by bitrate string, each entry holding its
 * own position as its index. put replaces an entry with the same bitrate in place, keeping its
 * index, and appends any other, so indexes always equal list positions. The list methods are
 * synchronized; the audio and bitrate fields have plain accessors.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A live Smooth multi-bitrate playlist: the video renditions by bitrate string, in playlist order,
 * plus the audio stream and the first rendition's bitrates.
 */
public class SmoothStreamingLivePlaylist
{
	private List<SmoothStreamingLivePlaylistEntry> entries = new ArrayList<SmoothStreamingLivePlaylistEntry>();
	private String audioStreamName = null;
	private String audioBitrate = null;
	private int entryBitrateTotal = 0;
	private int entryBitrateAudio = 0;
	private int entryBitrateVideo = 0;
	private int entryType = 9;

	/**
	 * Overwrites the entry's bitrate with the key, so get and contains find it under that key.
	 */
	public synchronized void put(String bitrate, SmoothStreamingLivePlaylistEntry entry)
	{
		entry.setBitrate(bitrate);
		int pos = indexOf(bitrate);
		if (pos >= 0)
		{
			entry.setIndex(pos);
			entries.set(pos, entry);
		}
		else
		{
			entry.setIndex(entries.size());
			entries.add(entry);
		}
	}

	/**
	 * A linear search, where entries with a null bitrate never match.
	 */
	private final int indexOf(String bitrate)
	{
		for (int i = 0; i < entries.size(); i++)
		{
			String entryBitrate = entries.get(i).getBitrate();
			if (entryBitrate != null && entryBitrate.equals(bitrate))
				return i;
		}
		return -1;
	}

	public synchronized SmoothStreamingLivePlaylistEntry get(String bitrate)
	{
		int pos = indexOf(bitrate);
		return pos >= 0 ? entries.get(pos) : null;
	}

	public synchronized SmoothStreamingLivePlaylistEntry get(int index)
	{
		return (index >= 0 && index < entries.size()) ? entries.get(index) : null;
	}

	public synchronized boolean contains(String bitrate)
	{
		return indexOf(bitrate) >= 0;
	}

	public synchronized int size()
	{
		return entries.size();
	}

	// bitrate strings in playlist order
	public synchronized List<String> getBitrates()
	{
		List<String> ret = new ArrayList<String>();
		for (SmoothStreamingLivePlaylistEntry entry : entries)
			ret.add(entry.getBitrate());
		return ret;
	}

	// stream names of the renditions in playlist order, then the audio stream if it is not one of them
	public synchronized List<String> getStreamNames()
	{
		List<String> ret = new ArrayList<String>();
		for (SmoothStreamingLivePlaylistEntry entry : entries)
		{
			// Duplicate and null stream names are skipped.
			if (entry.getStreamName() != null && !ret.contains(entry.getStreamName()))
				ret.add(entry.getStreamName());
		}
		if (audioStreamName != null && !ret.contains(audioStreamName))
			ret.add(audioStreamName);
		return ret;
	}

	// gives each entry whose bitrate is a key of bitrateMap the mapped bitrate
	public synchronized void remapBitrates(Map<String, String> bitrateMap)
	{
		for (SmoothStreamingLivePlaylistEntry entry : entries)
		{
			// Entries stay in place and keep their indexes; bitrates not in the map are left
			// alone.
			String newBitrate = bitrateMap.get(entry.getBitrate());
			if (newBitrate != null)
				entry.setBitrate(newBitrate);
		}
	}

	public String getAudioStreamName()
	{
		return audioStreamName;
	}

	public void setAudioStreamName(String audioStreamName)
	{
		this.audioStreamName = audioStreamName;
	}

	public String getAudioBitrate()
	{
		return audioBitrate;
	}

	public void setAudioBitrate(String audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}

	public void setEntryBitrateTotal(int entryBitrateTotal)
	{
		this.entryBitrateTotal = entryBitrateTotal;
	}

	public int getEntryBitrateAudio()
	{
		return entryBitrateAudio;
	}

	public void setEntryBitrateAudio(int entryBitrateAudio)
	{
		this.entryBitrateAudio = entryBitrateAudio;
	}

	public void setEntryBitrateVideo(int entryBitrateVideo)
	{
		this.entryBitrateVideo = entryBitrateVideo;
	}

	public void setEntryType(int entryType)
	{
		this.entryType = entryType;
	}
}
