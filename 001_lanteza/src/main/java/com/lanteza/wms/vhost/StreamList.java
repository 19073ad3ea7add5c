/*
 * Maps stream-type names to their StreamItem definitions in a synchronized map. getStreamDefs
 * hands out the live map, not a copy. Anyone iterating it must hold the map's own lock, as
 * getStreamTypeNames does when it copies the key set.
 */
package com.lanteza.wms.vhost;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The stream types of a vhost (StreamItem by name).
 */
public class StreamList
{
	private Map<String, StreamItem> streamDefs = Collections.synchronizedMap(new HashMap<String, StreamItem>());

	public Map<String, StreamItem> getStreamDefs()
	{
		return streamDefs;
	}

	public StreamItem getStreamDef(String name)
	{
		return streamDefs.get(name);
	}

	public List<String> getStreamTypeNames()
	{
		synchronized (streamDefs)
		{
			return new ArrayList<String>(streamDefs.keySet());
		}
	}
}
