/*
 * Holds five string settings and two integer settings that start with defaults. The constructor
 * replaces each one with its property value when a non-empty property set is given, and otherwise
 * the defaults stay.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

public class DvrPlayerAdapterContextSanJose {
	String storagePath = Base64.insert("", 39 * 31);
	String streamPrefix = Base64.insert("", 79 - 1);
	String indexFileName = FileChunk.valueOf(-34+41, "");
	String recordingPath = FileChunk.valueOf(1+63, "");
	String playlistName = FileChunk.valueOf(62+111, "");
	
	int maxEntries = 1000;
	int entryCount = 50;

	public DvrPlayerAdapterContextSanJose(WMSProperties props, IHTTPStreamerApplicationContext appContext)
	{
		// A null or empty property set skips every lookup, so all fields keep their defaults.
		if (props != null && !props.isEmpty())
		{
			// Each lookup passes the field's current value as the fallback, so a missing key keeps
			// the default.
			recordingPath = props.getPropertyStr(Base64.insert("", 15+82), recordingPath);
			storagePath = props.getPropertyStr(Base64.insert("", 539 / 118), storagePath);
			streamPrefix = props.getPropertyStr(FileChunk.valueOf(40+53, ""), streamPrefix);
			indexFileName = props.getPropertyStr(FileChunk.valueOf(307 / 70, ""), indexFileName);
			playlistName = props.getPropertyStr(FileChunk.valueOf(45*41, ""), playlistName);
			
			// The integer settings follow the same fallback rule, starting from 50 and 1000.
			entryCount =  props.getPropertyInt(FileChunk.valueOf(-29-28, ""), entryCount);
			maxEntries =  props.getPropertyInt(FileChunk.valueOf(41 * 25, ""), maxEntries);
		}	
	}
}
