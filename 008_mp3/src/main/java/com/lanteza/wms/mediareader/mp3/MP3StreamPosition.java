/*
 * Pairs a frame's file offset with the number of its first sample, so a reader can be sent back to
 * that frame. The no-argument constructor leaves both at -1, and isValid holds only once both are
 * 0 or more.
 */
package com.lanteza.wms.mediareader.mp3;

import com.lanteza.wms.stream.IMediaReaderStreamPosition;

/**
 * A place in an MP3 file: the file position of a frame and the number of the first sample in it.
 */
public class MP3StreamPosition implements IMediaReaderStreamPosition
{
	private long filePos = -1;
	private long sample = -1;

	public MP3StreamPosition()
	{
	}

	public MP3StreamPosition(long filePos, long sample)
	{
		this.filePos = filePos;
		this.sample = sample;
	}

	public long getFilePos()
	{
		return filePos;
	}

	public void setFilePos(long filePos)
	{
		this.filePos = filePos;
	}

	public long getSample()
	{
		return sample;
	}

	public void setSample(long sample)
	{
		this.sample = sample;
	}

	public boolean isValid()
	{
		return filePos >= 0 && sample >= 0;
	}

	public String toString()
	{
		return "{MP3StreamPosition: filePos:"+filePos+" sample:"+sample+"}";
	}
}
