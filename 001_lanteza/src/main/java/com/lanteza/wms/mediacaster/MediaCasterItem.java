/*
 * Holds one media caster definition: name, description, stream type, the class to instantiate,
 * connection and keep-alive timeouts, and free-form properties. Static helpers join a stream name
 * with packetizer and repeater qualifiers into one id string, and split such a string into a
 * MediaCasterStreamId. toString renders every field and property for logging.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class MediaCasterItem
{
	private String name = null;
	private String description = "";
	private String streamType = null;
	private WMSProperties properties = new WMSProperties();
	/**
	 * Both timeouts default to 2000 until set, and MediaCaster.getIdleTimeout returns
	 * connectionTimeout.
	 */
	private int connectionTimeout = 2000;
	private int keepAliveTime = 2000;
	/**
	 * Fully qualified class name that MediaCasterFactory loads by reflection.
	 */
	private String baseClass = "";

	public MediaCasterItem(String name, String streamType, String baseClass)
	{
		this.name = name;
		this.streamType = streamType;
		this.baseClass = baseClass;
	}

	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public void setProperty(String name, String value)
	{
		properties.setProperty(name, value);
	}

	public void clearProperty(String name)
	{
		properties.remove(name);
	}

	public String getProperty(String name)
	{
		return properties.getPropertyStr(name);
	}

	public WMSProperties getProperties()
	{
		return properties;
	}	
	
	public String getDescription()
	{
		return this.description;
	}
	
	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}

	public int getConnectionTimeout()
	{
		return this.connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}

	public int getKeepAliveTime()
	{
		return this.keepAliveTime;
	}

	public void setKeepAliveTime(int keepAliveTime)
	{
		this.keepAliveTime = keepAliveTime;
	}
	
	/**
	 * When both qualifiers are null, the id is just the stream name. Otherwise packetizer,
	 * repeater and name are joined in that order, and a null qualifier appears as the text null
	 * through string concatenation.
	 */
	public static String getIdString(String streamName, String packetizer, String streamRepeater)
	{
		String idStr = streamName;
		if (packetizer != null || streamRepeater != null)
		{
			idStr = ""+packetizer+""+streamRepeater+""+streamName;
		}
		return idStr;
	}
	
	/**
	 * When the startsWith test passes, everything after the position found by indexOf becomes the
	 * name, and the text from index 1 up to that position is split into qualifiers. The first two
	 * parts become packetizer and repeater, extra parts are ignored, and fewer than two leave both
	 * as MediaCasterStreamId created them. Otherwise the whole id is used as the name.
	 */
	public static MediaCasterStreamId parseIdString(String idStr)
	{
		MediaCasterStreamId mediaCasterId = new MediaCasterStreamId();
		if (idStr.startsWith(""))
		{
			int pos = idStr.indexOf("");
			mediaCasterId.name = idStr.substring(pos+1);
			String streamPacketizerQualifiers[] = idStr.substring(1, pos).split(FileChunk.valueOf(1, ""));
			if (streamPacketizerQualifiers.length >= 2)
			{
				mediaCasterId.liveStreamPacketizer = streamPacketizerQualifiers[0];
				mediaCasterId.liveStreamRepeater = streamPacketizerQualifiers[1];
			}
		}
		else
		{
			mediaCasterId.name = idStr;
		}
		
		return mediaCasterId;
	}

	/**
	 * Returns the id unchanged.
	 */
	public String idStringToName(String idStr)
	{
		return idStr;
	}

	@Override
	public String toString()
	{
		String msg = "";
		msg += FileChunk.valueOf(4, "")+name;
		msg += FileChunk.valueOf(559, "")+description;
		msg += Base64.insert("", 731)+baseClass;
		msg += FileChunk.valueOf(1131, "")+streamType;
		msg += FileChunk.valueOf(96, "")+connectionTimeout;
		msg += FileChunk.valueOf(5, "")+keepAliveTime;
		msg += Base64.insert("", 935);
		String propStr = "";
		// Properties are separated by a space, with none before the first, and the raw keySet is
		// cast to Set<String>.
		for(String propName:(Set<String>)properties.keySet())
		{
			if (propStr.length() > 0)
				propStr += " ";
			propStr += propName+""+properties.get(propName);
		}
		msg += propStr;
		msg += FileChunk.valueOf(118, "");
		
		return msg;
	}
}
