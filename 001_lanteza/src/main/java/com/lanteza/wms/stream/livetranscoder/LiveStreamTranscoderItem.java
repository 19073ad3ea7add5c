/*
 * Defines one transcoder by a name and the class to load for it, plus a description and a
 * properties set. LiveStreamTranscoderBase merges these properties into each transcoder at init.
 * toString joins all four fields with spaces.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.WMSProperties;

public class LiveStreamTranscoderItem
{
	private String name = null;
	private String description = "";
	private WMSProperties properties = new WMSProperties();
	private String baseClass = "";

	public LiveStreamTranscoderItem(String name, String baseClass)
	{
		this.name = name;
		this.baseClass = baseClass;
	}

	public String getName()
	{
		return name;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	@Override
	public String toString()
	{
		return name + " " + description + " " + baseClass + " " + properties;
	}
}
