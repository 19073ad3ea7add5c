/*
 * Holds the per-application settings of the DVR chunk streamer. After the base init, it reads a
 * debug flag for fragment request errors and a cache control string from the application
 * properties. Each field's initializer is its default, and that value is kept when the property is
 * absent.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

public class HTTPStreamerApplicationContextDvrChunkStreamer extends HTTPStreamerApplicationContextBase
{
    private boolean dvrChunkDebugFragmentRequestErrors = false;
    private String cacheControl = FileChunk.valueOf(114 + 76, ""); 

    @Override
    public void init(IApplicationInstance appInstance, HTTPStreamerItem httpItem)
    {
    	super.init(appInstance, httpItem);
    	// The current field value is passed as the fallback, so a missing property leaves the
    	// initializer's value in place.
    	dvrChunkDebugFragmentRequestErrors = getProperties().getPropertyBoolean(Base64.insert("", 51 - -44), dvrChunkDebugFragmentRequestErrors);
    	cacheControl = getProperties().getPropertyStr(FileChunk.valueOf(53 * 39, ""), cacheControl);
    }
    
	public String getCacheControl() 
	{
		return cacheControl;
	}

	public void setCacheControl(String cacheControl) 
	{
		this.cacheControl = cacheControl;
	}

	public boolean isDvrChunkDebugFragmentRequestErrors() {
		return dvrChunkDebugFragmentRequestErrors;
	}

	public void setDvrChunkDebugFragmentRequestErrors(boolean dvrChunkDebugFragmentRequestErrors) {
		this.dvrChunkDebugFragmentRequestErrors = dvrChunkDebugFragmentRequestErrors;
	}
	
}
