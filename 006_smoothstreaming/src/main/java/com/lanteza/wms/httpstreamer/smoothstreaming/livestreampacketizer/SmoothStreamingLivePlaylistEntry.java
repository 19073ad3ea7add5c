/*
 * A plain value holder with no checks or derived values: each field changes only through its
 * setter, and only index, bitrate, stream name and video bitrate can be read back. Nothing here
 * keeps the string bitrates and the numeric ones in agreement; that is left to the caller.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

/**
 * One video rendition of a live Smooth multi-bitrate playlist (SMIL): stream name and bitrates; index is its place in the playlist.
 */
public class SmoothStreamingLivePlaylistEntry
{
	private int index = 0;
	private String bitrate = null;
	private String playlistBitrate = null;
	private String streamName = null;
	private String streamExt = null;
	private int bitrateNum = 0;
	/**
	 * The three entryBitrate fields hold the total, audio and video bitrates as ints. They are
	 * separate from the string bitrate and playlistBitrate.
	 */
	private int entryBitrateTotal = 0;
	private int entryBitrateAudio = 0;
	private int entryBitrateVideo = 0;
	/**
	 * entryType starts at 9, the value the repeater and cursor code use for video.
	 */
	private int entryType = 9;

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	public String getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(String bitrate)
	{
		this.bitrate = bitrate;
	}

	public void setPlaylistBitrate(String playlistBitrate)
	{
		this.playlistBitrate = playlistBitrate;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public void setBitrateNum(int bitrateNum)
	{
		this.bitrateNum = bitrateNum;
	}

	public void setEntryBitrateTotal(int entryBitrateTotal)
	{
		this.entryBitrateTotal = entryBitrateTotal;
	}

	public void setEntryBitrateAudio(int entryBitrateAudio)
	{
		this.entryBitrateAudio = entryBitrateAudio;
	}

	public int getEntryBitrateVideo()
	{
		return entryBitrateVideo;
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
