/*
 * Turns a media reader's first metadata buffer into a Base64 string.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;

import java.nio.ByteBuffer;
import java.util.List;

public class SanJoseHTTPStreamerUtils
{
	/**
	 * Returns null when the reader has no metadata buffers or encoding throws; array() takes the
	 * whole backing array, ignoring the buffer's position and limit.
	 */
	public static String extractMetaDataString(IMediaReader mediaReader)
	{
		String metaDataString = null;
		List<ByteBuffer> metadata = mediaReader.getMetadata();
		try
		{
        	if(metadata.size() > 0)
            	metaDataString = Base64.encodeBytes(metadata.get(0).array(), 8);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SanJoseHTTPStreamerUtils.class).error(Base64.insert("", 76) + e.toString());
		}
		
		return metaDataString;
	}
    
}
