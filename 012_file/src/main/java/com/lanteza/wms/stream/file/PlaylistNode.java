/*
 * One playlist item: the file name, extension and query string, the play start and length in ms,
 * and the playReset value the item was added with. startTC and stopTC start at -1 and count as
 * valid only once set to 0 or more, and getDuration uses both.
 */
package com.lanteza.wms.stream.file;

/**
 * One item of a playlist: a file with the part of it to play (start and length in ms; a start
 * below 0 or a length below 0 means from the beginning and to the end).
 */
public class PlaylistNode
{
	private String name = null;
	private String streamExt = null;
	/**
	 * The no-argument constructor leaves a name-less node with an empty query string, a start of
	 * 0, a length of -1 and playReset 1.
	 */
	private String queryStr = "";
	private double playStart = 0;
	private double playLen = -1;
	private int playReset = 1;
	private long startTC = -1;
	private long stopTC = -1;
	private boolean sentStreamNotFound = false;

	public PlaylistNode()
	{
	}

	public PlaylistNode(String name, String streamExt, String queryStr, double playStart, double playLen, int playReset)
	{
		this.name = name;
		this.streamExt = streamExt;
		this.queryStr = queryStr;
		this.playStart = playStart;
		this.playLen = playLen;
		// MediaStreamFilePlay passes its play transition as playReset, so nodes that were appended
		// hold 0.
		this.playReset = playReset;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public double getPlayStart()
	{
		return playStart;
	}

	public double getPlayLen()
	{
		return playLen;
	}

	public int getPlayReset()
	{
		return playReset;
	}

	public boolean isStartTCValid()
	{
		return startTC >= 0;
	}

	public long getStartTC()
	{
		return startTC;
	}

	public void setStartTC(long startTC)
	{
		this.startTC = startTC;
	}

	public boolean isStopTCValid()
	{
		return stopTC >= 0;
	}

	public long getStopTC()
	{
		return stopTC;
	}

	public void setStopTC(long stopTC)
	{
		this.stopTC = stopTC;
	}

	/**
	 * The length of the node in ms once its start and stop are known, else 0.
	 */
	public long getDuration()
	{
		if (!isStartTCValid() || !isStopTCValid())
			return 0;
		// Start 2000 and stop 8000 give 6000; a stop before the start, such as 1500, gives 0
		// instead of a negative length.
		return Math.max(0, stopTC - startTC);
	}

	public boolean isSentStreamNotFound()
	{
		return sentStreamNotFound;
	}

	public void setSentStreamNotFound(boolean sentStreamNotFound)
	{
		this.sentStreamNotFound = sentStreamNotFound;
	}
}
