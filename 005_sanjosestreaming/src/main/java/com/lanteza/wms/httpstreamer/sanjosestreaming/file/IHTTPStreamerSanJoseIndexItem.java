package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

/**
 * One fragment of a VOD index: its number and its start/stop timecodes (milliseconds).
 */
public interface IHTTPStreamerSanJoseIndexItem
{
	public long getStartTimecode();
	public void setStartTimecode(long startTimecode);
	public long getStopTimecode();
	public void setStopTimecode(long stopTimecode);
	public int getIndex();
	public void setIndex(int index);
}
