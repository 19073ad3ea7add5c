/*
 * Holds a stream name and bitrate that callers set after construction. The constructor ignores the
 * index passed to it, so an item keeps no link back to that index.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

/**
 * One rendition of a live multi-bitrate index: the stream name and its bitrate.
 */
public class HTTPStreamerSanJoseLiveIndexItem
{
	private String streamName = null;
	/**
	 * Zero until setBitrate is called.
	 */
	private long bitrate = 0;

	public HTTPStreamerSanJoseLiveIndexItem(HTTPStreamerSanJoseLiveIndex index)
	{
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public long getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(long bitrate)
	{
		this.bitrate = bitrate;
	}
}
