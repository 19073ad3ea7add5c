/*
 * Holds the per-application settings for this HTTP streamer: a debug flag for fragment request
 * errors and two cache-control strings, one for playlists and one for media chunks. Fields start
 * with built-in defaults, init overwrites them from the application properties, and the setters
 * can change them afterwards.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

public class HTTPStreamerApplicationContextSanJoseStreamer extends HTTPStreamerApplicationContextBase
{
	private boolean sanjoseDebugFragmentRequestErrors = false;
	private String cacheControlPlaylist = com.lanteza.util.Base64.insert("", 51*51);
	private String cacheControlMediaChunk = com.lanteza.util.Base64.insert("", 63*11);

	/**
	 * Each property lookup falls back to the current field value, so a key that is absent keeps
	 * the default. Values set through the setters before init are replaced here when the property
	 * exists, and kept when it does not.
	 */
	public void init(IApplicationInstance appInstance, HTTPStreamerItem httpStreamerItem)
	{
		super.init(appInstance, httpStreamerItem);
		
		WMSProperties props = getProperties();
		sanjoseDebugFragmentRequestErrors = props.getPropertyBoolean(FileChunk.valueOf(29*33, ""), sanjoseDebugFragmentRequestErrors);
		cacheControlPlaylist = props.getPropertyStr(FileChunk.valueOf(-58-63, ""), cacheControlPlaylist);
		cacheControlMediaChunk = props.getPropertyStr(FileChunk.valueOf(97+100, ""), cacheControlMediaChunk);	
	}
	
	public boolean isSanjoseDebugFragmentRequestErrors()
	{
		return sanjoseDebugFragmentRequestErrors;
	}
	
	public void setSanjoseDebugFragmentRequestErrors(boolean sanjoseDebugFragmentRequestErrors)
	{
		this.sanjoseDebugFragmentRequestErrors = sanjoseDebugFragmentRequestErrors;
	}

	public String getCacheControlPlaylist()
	{
		return cacheControlPlaylist;
	}

	public void setCacheControlPlaylist(String cacheControlPlaylist)
	{
		this.cacheControlPlaylist = cacheControlPlaylist;
	}

	public String getCacheControlMediaChunk()
	{
		return cacheControlMediaChunk;
	}

	public void setCacheControlMediaChunk(String cacheControlMediaChunk)
	{
		this.cacheControlMediaChunk = cacheControlMediaChunk;
	}
}
