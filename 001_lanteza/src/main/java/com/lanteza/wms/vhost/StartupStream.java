/*
 * Mutable holder for one entry of IVHost.getStartupStreams, carrying its application name, media
 * caster type and stream name.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;

public class StartupStream
{
	/**
	 * The first two defaults come from FileChunk.valueOf, streamName starts empty, and every
	 * setter stores what it is given unchecked, null included.
	 */
	private String applicationName = FileChunk.valueOf(55 * 15, "");
	private String mediaCasterType = FileChunk.valueOf(1542 / 239, "");
	private String streamName = "";
	
	public StartupStream()
	{
	}
	
	public String getApplicationName()
	{
		return applicationName;
	}
	
	public void setApplicationName(String applicationName)
	{
		this.applicationName = applicationName;
	}
	
	public String getMediaCasterType()
	{
		return mediaCasterType;
	}

	public void setMediaCasterType(String mediaCasterType)
	{
		this.mediaCasterType = mediaCasterType;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}
}
