/*
 * Definition of a live stream packetizer. Its name and class are set at construction. It also
 * holds a description, repeater player and receiver class names, a repeater flag and properties.
 * LiveStreamPacketizerBase.init merges these properties into the packetizer and reads the repeater
 * flag, which exempts it from idle timeouts.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.wms.application.WMSProperties;

public class LiveStreamPacketizerItem
{
	private String name = null;
	private String description = "";
	private String baseClass = null;
	private String liveRepeaterPlayerClass = null;
	private String liveRepeaterReceiverClass = null;
	/**
	 * Read once in LiveStreamPacketizerBase.init, so changing it later does not affect packetizers
	 * that already exist.
	 */
	private boolean isRepeater = false;
	private WMSProperties properties = new WMSProperties();

	public LiveStreamPacketizerItem(String name, String baseClass)
	{
		this.name = name;
		this.baseClass = baseClass;
	}

	public String getName()
	{
		return name;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getLiveRepeaterPlayerClass()
	{
		return liveRepeaterPlayerClass;
	}

	public void setLiveRepeaterPlayerClass(String liveRepeaterPlayerClass)
	{
		this.liveRepeaterPlayerClass = liveRepeaterPlayerClass;
	}

	public String getLiveRepeaterReceiverClass()
	{
		return liveRepeaterReceiverClass;
	}

	public void setLiveRepeaterReceiverClass(String liveRepeaterReceiverClass)
	{
		this.liveRepeaterReceiverClass = liveRepeaterReceiverClass;
	}

	public boolean isRepeater()
	{
		return isRepeater;
	}

	public void setRepeater(boolean isRepeater)
	{
		this.isRepeater = isRepeater;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * Leaves out the description and the repeater class names.
	 */
	@Override
	public String toString()
	{
		return "LiveStreamPacketizerItem[name=" + name + ", baseClass=" + baseClass + ", isRepeater=" + isRepeater + ", properties=" + properties + "]";
	}
}
