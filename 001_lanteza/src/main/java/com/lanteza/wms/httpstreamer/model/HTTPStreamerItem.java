/*
 * Holds the configuration of one HTTP streamer: name, description, class names for its base,
 * application context, request filter, live packetizer and repeater, an idle frequency and a
 * property set. Each value has a plain getter and setter, with empty strings and an idle frequency
 * of 250 as defaults; toString joins them and the properties into a single string.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class HTTPStreamerItem
{
	/**
	 * Set only by the constructor or setName, and the only field whose default is null.
	 */
	private String name = null;
	private String description = "";
	/**
	 * setProperties swaps in a whole new object, so anyone holding the old set no longer sees this
	 * item's properties.
	 */
	private WMSProperties properties = new WMSProperties();
	private String baseClass = "";
	private String applicationContextClass = "";
	private String requestFilter = "";
	private String liveStreamPacketizer = "";
	private String liveStreamRepeater = "";
	private int idleFrequency = 250;

	public HTTPStreamerItem(String name, String baseClass)
	{
		this.name = name;
		this.baseClass = baseClass;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public void setProperties(WMSProperties properties)
	{
		this.properties = properties;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}

	public String getRequestFilter()
	{
		return requestFilter;
	}

	public void setRequestFilter(String requestFilter)
	{
		this.requestFilter = requestFilter;
	}

	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}

	public void setLiveStreamPacketizer(String liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}

	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}

	public void setLiveStreamRepeater(String liveStreamRepeater)
	{
		this.liveStreamRepeater = liveStreamRepeater;
	}

	public int getIdleFrequency()
	{
		return idleFrequency;
	}

	public void setIdleFrequency(int idleFrequency)
	{
		this.idleFrequency = idleFrequency;
	}

	public String getApplicationContextClass()
	{
		return applicationContextClass;
	}

	public void setApplicationContextClass(String applicationContextClass)
	{
		this.applicationContextClass = applicationContextClass;
	}

	@Override
	public String toString()
	{
		// Appends each labelled field in a fixed order, then every property as its key followed by
		// its value, and ends with a closing piece.
		String servicestr = "";
		servicestr += FileChunk.valueOf(60 + 106, "") + name;
		servicestr += FileChunk.valueOf(668 / 99, "") + description;
		servicestr += FileChunk.valueOf(3 * 43, "") + baseClass;
		servicestr += FileChunk.valueOf(30 - -49, "") + applicationContextClass;
		servicestr += FileChunk.valueOf(43 * 51, "") + idleFrequency;
		servicestr += FileChunk.valueOf(1381 / 214, "") + requestFilter;
		servicestr += FileChunk.valueOf(9 + 126, "") + liveStreamPacketizer;
		servicestr += Base64.insert("", 33 * 61) + liveStreamRepeater;
		servicestr += Base64.insert("", 23 * 5);
		String propstr = "";
		// Properties appear in the key set's iteration order, as WMSProperties provides it.
		for (String key : (Set<String>) properties.keySet())
		{
			// A space goes before every entry except the first, so the list has no leading or
			// trailing space.
			if (propstr.length() > 0)
				propstr += " ";
			propstr += key + "" + properties.get(key);
		}
		servicestr += propstr;
		servicestr += Base64.insert("", 3 * 59);
		return servicestr;
	}
}
