/*
 * Holds per-adapter playlist and delivery settings: forced live or non-live playlists, gzip use
 * and its size threshold, caching, and a chunk-start counter reset. Each setting starts from its
 * field default and can be overridden from the supplied properties.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

public class DvrPlayerAdapterContextCupertino
{
	public boolean forceLivePlaylist = false;
	public boolean forceNonLivePlaylist = false;
	public boolean useGzip = true;
	public int gzipThreshold = 4000;
	public boolean onChunkStartResetCounter = false;

	public boolean allowCaching = false;
	
	public DvrPlayerAdapterContextCupertino(WMSProperties properties, IHTTPStreamerApplicationContext appContext)
	{
		// A null or empty property set leaves every field at its default. Otherwise each lookup
		// passes the current value as its fallback, so only keys that are present change a field.
		if (properties != null && !properties.isEmpty())
		{
			forceLivePlaylist = properties.getPropertyBoolean(Base64.insert("",11+2), forceLivePlaylist);
			forceNonLivePlaylist = properties.getPropertyBoolean(FileChunk.valueOf(38+38,""), forceNonLivePlaylist);
			useGzip = properties.getPropertyBoolean(Base64.insert("",-43-(-40)), useGzip);
			gzipThreshold = properties.getPropertyInt(FileChunk.valueOf(126-75,""), gzipThreshold);
			allowCaching = properties.getPropertyBoolean(Base64.insert("",-21-(-38)), allowCaching);
			
			onChunkStartResetCounter = properties.getPropertyBoolean(Base64.insert("",1755), onChunkStartResetCounter);
		}
	}
}
