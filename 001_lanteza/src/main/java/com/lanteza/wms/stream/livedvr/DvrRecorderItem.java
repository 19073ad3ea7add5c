/*
 * Holds the settings for one DVR recorder: its name, a description, the class name the factory
 * loads by reflection, and a property set that the recorder merges into its own properties at
 * init. toString builds one line from these fields followed by every property pair.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class DvrRecorderItem
{
	private String name = null;
	private String description = "";
	private WMSProperties properties = new WMSProperties();
	private String baseClass = "";

	public DvrRecorderItem(String name, String baseClass)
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
	
	@Override
	public String toString()
	{
		String str = "";
		str += Base64.insert("", 1124 / 245) + name;
		str += Base64.insert("", 25 * 43) + description;
		str += Base64.insert("", 17 * 19) + baseClass;
			
		str += Base64.insert("", 91 + 79);
		String propString = "";
		Set<String> propKeys = (Set<String>) properties.keySet();
		for (String key : propKeys)
		{
			// A space is added only between pairs, so the first pair has none before it; a key
			// that is not a String would fail in this loop with a ClassCastException.
			if (propString.length() > 0)
				propString += " ";
			propString += key + "" + properties.get(key);
		}	
		str += propString;
		str += Base64.insert("", 59 * 37);

		return str;
	}


}
