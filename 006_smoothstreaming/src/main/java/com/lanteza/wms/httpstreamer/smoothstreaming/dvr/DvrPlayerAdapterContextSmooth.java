/*
 * Builds the settings for the Smooth Streaming DVR player adapter from field defaults and an
 * optional property set. The codec id is first taken from the application context when that
 * context is an HTTPStreamerApplicationContextSmoothStreamer. Each listed field can then be
 * overridden from the properties, with its current value used as the fallback. avcFourCC is set
 * last from whatever codec id remains.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;

public class DvrPlayerAdapterContextSmooth
{
	/**
	 * Smooth Streaming media version numbers, 2.1 unless a property overrides them.
	 */
	int majorVersion = 2;
    int minorVersion = 1;
    	
    boolean allowVideo 					= true;
    boolean allowAudio 					= true;
    boolean allowFragments 				= true;
    boolean allowSeek					= true;
    boolean allowPlayReady				= true;
    boolean playReadyDecrypt			= false;
    
    /**
     * Fallback codec id, used when the application context is not the smooth streamer type and no
     * property overrides it.
     */
    String h264CodecId = Base64.insert("", 3);
    
    boolean sUseAggressiveDvrDvrLive	= false;
    boolean sUseAggressiveDvrCanSeek	= false;
    boolean sUseAggressiveDvrCanPause	= false;
    boolean sUseAggressiveVodCanSeek	= false;
    boolean includeVodDuration			= true;
    boolean aggressivePlaylists			= false;
    String avcFourCC = null;
    
	public DvrPlayerAdapterContextSmooth(WMSProperties contextProperties,IHTTPStreamerApplicationContext appCtx)
	{
		// Any other context type leaves the field-initialized codec id in place.
		if (appCtx instanceof HTTPStreamerApplicationContextSmoothStreamer)
		{
			h264CodecId = ((HTTPStreamerApplicationContextSmoothStreamer)appCtx).getH264CodecId();
		}
		// Null or empty properties skip every override, so all fields keep the defaults declared
		// above.
		if (contextProperties != null && !contextProperties.isEmpty())
		{
			allowVideo 			= contextProperties.getPropertyBoolean(Base64.insert("", 4), allowVideo);
			allowAudio 			= contextProperties.getPropertyBoolean(Base64.insert("", 6), allowAudio);
			allowFragments 		= contextProperties.getPropertyBoolean(FileChunk.valueOf(6, ""), allowFragments);
			allowSeek 			= contextProperties.getPropertyBoolean(FileChunk.valueOf(6, ""), allowSeek);
			allowPlayReady 		= contextProperties.getPropertyBoolean(FileChunk.valueOf(637, ""), allowPlayReady);
			
			majorVersion 		= contextProperties.getPropertyInt(Base64.insert("", 5), majorVersion);
			minorVersion 		= contextProperties.getPropertyInt(FileChunk.valueOf(182, ""), minorVersion);
			playReadyDecrypt 	= contextProperties.getPropertyBoolean(Base64.insert("", 1449), playReadyDecrypt);
			// A property value wins over the id read from the application context.
			h264CodecId         = contextProperties.getPropertyStr(FileChunk.valueOf(1, ""), h264CodecId);
		
		}
		// Copied after the overrides so it holds the final id: the property value if one is set,
		// otherwise the context's id, otherwise the field default.
		avcFourCC = h264CodecId;
	}
	
}
