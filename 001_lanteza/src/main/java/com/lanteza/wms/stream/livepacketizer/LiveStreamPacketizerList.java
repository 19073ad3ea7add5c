/*
 * Registry of live stream packetizer definitions keyed by name. Lookups return null for unknown
 * names, containsLiveStreamPacketizerDef tells a missing key from one mapped to null, and the map
 * itself is returned for filling.
 */
package com.lanteza.wms.stream.livepacketizer;

import java.util.HashMap;
import java.util.Map;

public class LiveStreamPacketizerList
{
	private Map<String, LiveStreamPacketizerItem> liveStreamPacketizerDefs = new HashMap<String, LiveStreamPacketizerItem>();

	public Map<String, LiveStreamPacketizerItem> getLiveStreamPacketizerDefs()
	{
		return liveStreamPacketizerDefs;
	}

	public LiveStreamPacketizerItem getLiveStreamPacketizerDef(String name)
	{
		return liveStreamPacketizerDefs.get(name);
	}

	public boolean containsLiveStreamPacketizerDef(String name)
	{
		return liveStreamPacketizerDefs.containsKey(name);
	}
}
