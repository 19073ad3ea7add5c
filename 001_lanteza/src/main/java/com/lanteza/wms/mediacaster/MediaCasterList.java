/*
 * Holds media caster definitions in a concurrent map keyed by name, read either by one name or as
 * the whole live map.
 */
package com.lanteza.wms.mediacaster;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The media caster definitions of a VHost (MediaCasters.xml) by name
 */
public class MediaCasterList
{
	private Map<String, MediaCasterItem> mediaCasterDefs = new ConcurrentHashMap<String, MediaCasterItem>();

	public Map<String, MediaCasterItem> getMediaCasterDefs()
	{
		return mediaCasterDefs;
	}

	public MediaCasterItem getMediaCasterDef(String name)
	{
		// This guard is needed because ConcurrentHashMap throws NullPointerException on a null
		// key; a null name simply yields null.
		if (name == null)
			return null;
		return mediaCasterDefs.get(name);
	}
}
