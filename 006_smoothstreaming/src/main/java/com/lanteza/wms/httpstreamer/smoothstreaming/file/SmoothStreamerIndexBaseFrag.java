/*
 * Holds one VOD fragment; firstSample is inclusive and lastSample exclusive, as addFrag sets them
 * and readFragment reads them.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

/**
 * One fragment of a VOD track index: its start and end timecodes (100ns units; endTimecode -1 when open)
 * and the sample range of the track it covers.
 */
public class SmoothStreamerIndexBaseFrag
{
	public long timecode = 0;
	public long endTimecode = -1;
	public long firstSample = 0;
	public long lastSample = 0;

	public SmoothStreamerIndexBaseFrag()
	{
	}

	public SmoothStreamerIndexBaseFrag(long timecode, long endTimecode)
	{
		this.timecode = timecode;
		this.endTimecode = endTimecode;
	}
}
