/*
 * Base for a per-chunk index entry: it holds the chunk's start and stop timecodes and its
 * position, and getTrimmedDuration reads the timecodes from the first and last entries.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

public abstract class HTTPStreamerSanJoseIndexItemBase implements IHTTPStreamerSanJoseIndexItem
{
	private long startTimecode = 0;
	private long stopTimecode = 0;
	private int index = 0;
	
	public long getStartTimecode()
	{
		return startTimecode;
	}
	
	public void setStartTimecode(long startTimecode)
	{
		this.startTimecode = startTimecode;
	}

	public long getStopTimecode()
	{
		return stopTimecode;
	}
	
	public void setStopTimecode(long stopTimecode)
	{
		this.stopTimecode = stopTimecode;
	}
	
	public int getIndex()
	{
		return index;
	}
	
	public void setIndex(int index)
	{
		this.index = index;
	}
}
