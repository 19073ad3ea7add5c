/*
 * Describes a requested playlist window as start and end values in a chosen time scale, with
 * DVR_TIME and bounds of 0 by default. An end of zero or below counts as no end, and such a
 * request is treated as live.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class DvrPlaylistRequest
{
	private IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.DVR_TIME;
	private long playlistStart = 0;
	private long playlistEnd = 0;
	
	public DvrPlaylistRequest()
	{
	}
	
	public DvrPlaylistRequest(IDvrConstants.DvrTimeScale timeScale)
	{
		this.timeScale = timeScale;
	}

	public void setPlaylistStart(long playlistStart)
	{
		this.playlistStart = playlistStart;
	}

	public long getPlaylistStart()
	{
		return playlistStart;
	}

	public void setPlaylistEnd(long playlistEnd)
	{
		this.playlistEnd = playlistEnd;
	}

	public long getPlaylistEnd()
	{
		return playlistEnd;
	}

	public void setTimeScale(IDvrConstants.DvrTimeScale timeScale)
	{
		this.timeScale = timeScale;
	}

	public IDvrConstants.DvrTimeScale getTimeScale()
	{
		return timeScale;
	}
	
	final public boolean isLiveRequest()
	{
		return !hasSpecifiedEnd();
	}

	/**
	 * The start value plays no part: an end of 0 or -1 means live, while an end of 5000 means a
	 * bounded request.
	 */
	public boolean hasSpecifiedEnd()
	{
		return playlistEnd>0;
	}
	
	@Override
	public String toString()
	{
		// The end value is shown only when one has been specified.
		return String.format(FileChunk.valueOf(17 + 27, ""), isLiveRequest() ? Base64.insert("", 830 / 147) : FileChunk.valueOf(66 + 103, ""), timeScale, playlistStart, hasSpecifiedEnd() ? ""+playlistEnd : FileChunk.valueOf(9 * 39, ""));
	}
	
}
