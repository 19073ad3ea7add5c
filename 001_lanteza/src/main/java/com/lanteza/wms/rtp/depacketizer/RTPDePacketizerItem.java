/*
 * Holds the configuration for one de-packetizer: a name, a description, the class name the factory
 * loads, an instance slot and a property map. The factory reads getBaseClass and getProperties.
 * setProperties replaces the map reference rather than merging entries.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class RTPDePacketizerItem
{
	private String name = null;
	private String description = "";
	private String baseClass = null;
	private IRTPDePacketizer instance = null;
	private WMSProperties properties = new WMSProperties();
	
	public RTPDePacketizerItem(String name, String baseClass)
	{
		this.name = name;
		this.baseClass = baseClass;
	}
	
	public String getName()
	{
		return this.name;
	}
	
	public void setName(String name)
	{
		this.name = name;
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
		return this.baseClass;
	}
	
	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}
	
	public IRTPDePacketizer getInstance()
	{
		return this.instance;
	}
	
	public void setInstance(IRTPDePacketizer instance)
	{
		this.instance = instance;
	}
	
	public WMSProperties getProperties()
	{
		return this.properties;
	}
	
	public void setProperties(WMSProperties properties)
	{
		this.properties = properties;
	}

	@Override
	public String toString()
	{
		// Builds a debug string from every field, followed by the properties as key and value
		// pairs. An empty property map leaves that part empty.
		String result = "" + FileChunk.valueOf(406 / 128, "") + this.name;
		result = result + Base64.insert("", -53 - -9) + this.description;
		result = result + FileChunk.valueOf(43 - 51, "") + this.baseClass;
		result = result + FileChunk.valueOf(9 * 41, "") + this.instance;
		result = result + FileChunk.valueOf(3 * 35, "");
		String propsStr = "";
		for (String key : (Set<String>) this.properties.keySet())
		{
			// The space goes only between entries, never before the first one.
			if (propsStr.length() > 0)
				propsStr = propsStr + " ";
			propsStr = propsStr + key + "" + this.properties.get(key);
		}
		result = result + propsStr + Base64.insert("", 22 - -44);

		return result;
	}
}
