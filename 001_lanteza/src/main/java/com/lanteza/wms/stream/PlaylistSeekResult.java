/*
 * Result of a reader seek. It is created with the requested timecode, then filled with the found
 * stream position, timecode, flags and type. A separate video position and video timecode can be
 * set apart from the main ones.
 */
package com.lanteza.wms.stream;

public class PlaylistSeekResult
{
	private long searchTimecode = 0;
	private long resultTimecode = 0;
	private long resultVideoTimecode = 0;
	private IMediaReaderStreamPosition streamPos = null;
	/**
	 * setResults leaves this alone, so it stays null until setVideoStreamPos is called.
	 */
	private IMediaReaderStreamPosition videoStreamPos = null;
	private int resultFlags = 0;
	private int resultType = 0;

	public PlaylistSeekResult(long searchTimecode)
	{
		this.searchTimecode = searchTimecode;
	}

	public void setResults(IMediaReaderStreamPosition streamPos, long resultTimecode, int resultFlags, int resultType)
	{
		this.streamPos = streamPos;
		this.resultTimecode = resultTimecode;
		// The video timecode starts out equal to the result timecode. Call setResultVideoTimecode
		// after setResults, or this line overwrites the value.
		this.resultVideoTimecode = resultTimecode;
		this.resultFlags = resultFlags;
		this.resultType = resultType;
	}

	public void setSearchTimecode(long searchTimecode)
	{
		this.searchTimecode = searchTimecode;
	}

	public long getResultTimecode()
	{
		return resultTimecode;
	}

	public void setResultTimecode(long resultTimecode)
	{
		this.resultTimecode = resultTimecode;
	}

	public long getResultVideoTimecode()
	{
		return resultVideoTimecode;
	}

	public void setResultVideoTimecode(long resultVideoTimecode)
	{
		this.resultVideoTimecode = resultVideoTimecode;
	}

	public IMediaReaderStreamPosition getStreamPos()
	{
		return streamPos;
	}

	public IMediaReaderStreamPosition getVideoStreamPos()
	{
		return videoStreamPos;
	}

	public void setVideoStreamPos(IMediaReaderStreamPosition videoStreamPos)
	{
		this.videoStreamPos = videoStreamPos;
	}
}
