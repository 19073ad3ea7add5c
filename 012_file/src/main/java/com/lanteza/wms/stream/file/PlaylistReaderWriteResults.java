/*
 * Counts what one media reader pass wrote, by packet type, and keeps the first and last timecodes
 * and whether the pass reached the end of the file; PlaylistCursor.getWriteResults makes a new one
 * for each pass.
 */
package com.lanteza.wms.stream.file;

/**
 * What a media reader wrote in one pass.
 */
public class PlaylistReaderWriteResults
{
	private int audioPackets = 0;
	private int videoPackets = 0;
	private int dataPackets = 0;
	private long firstTC = -1;
	private long lastTC = -1;
	private int totalSize = 0;
	private boolean hitEnd = false;

	public int getAudioPackets()
	{
		return audioPackets;
	}

	public void incAudioPackets()
	{
		audioPackets++;
	}

	public int getVideoPackets()
	{
		return videoPackets;
	}

	public void incVideoPackets()
	{
		videoPackets++;
	}

	public void incDataPackets()
	{
		dataPackets++;
	}

	public long getFirstTC()
	{
		return firstTC;
	}

	public long getLastTC()
	{
		return lastTC;
	}

	/**
	 * Sets the timecode of the packet written last; the first one set is the pass's first timecode.
	 */
	public void setLastTC(long lastTC)
	{
		// firstTC is taken from the first call only, while firstTC is still -1: calls with 40 and
		// then 80 leave firstTC 40 and lastTC 80.
		if (firstTC == -1)
			firstTC = lastTC;
		this.lastTC = lastTC;
	}

	public void setTotalSize(int totalSize)
	{
		this.totalSize = totalSize;
	}

	public boolean isHitEnd()
	{
		return hitEnd;
	}

	public void setHitEnd(boolean hitEnd)
	{
		this.hitEnd = hitEnd;
	}
}
