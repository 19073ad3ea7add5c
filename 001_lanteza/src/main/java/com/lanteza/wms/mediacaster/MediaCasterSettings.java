/*
 * Plain holder of two settings: a processor count that defaults to 4, and a HostPortConfig created
 * along with the object.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.vhost.HostPortConfig;

/**
 * VHost wide media caster settings: connector processors and the socket settings of outgoing connections
 */
public class MediaCasterSettings
{
	private int mediaCasterProcessorCount = 4;
	/**
	 * There is no setter, so callers change the returned HostPortConfig in place; each settings
	 * object owns its own.
	 */
	private HostPortConfig mediaCasterHostPortConfig = new HostPortConfig();

	public int getMediaCasterProcessorCount()
	{
		return mediaCasterProcessorCount;
	}

	public void setMediaCasterProcessorCount(int mediaCasterProcessorCount)
	{
		this.mediaCasterProcessorCount = mediaCasterProcessorCount;
	}

	public HostPortConfig getMediaCasterHostPortConfig()
	{
		return mediaCasterHostPortConfig;
	}
}
