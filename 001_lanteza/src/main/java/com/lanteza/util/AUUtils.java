/*
 * Reads raw audio from an InputStream in fixed-size blocks: readHeader consumes a 24-byte header,
 * then readSample or readSamples pull sample bytes. Each method logs read exceptions rather than
 * throwing them, and returns false or null when the stream is null or has ended.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.InputStream;

public class AUUtils
{
	public static boolean readHeader(InputStream in)
	{
	    byte[] hdrBytes = new byte[24];
	    boolean eof = true;
	    
		if (in == null)
			return false;
	    
	    try
	    {
	    	// The header bytes go into a local array and are dropped; only whether read returned
	    	// -1 matters, so false means the stream had already ended.
	    	if (in.read(hdrBytes, 0, 24) == -1)
	    		eof = false;
	    }
	    catch(Exception e)
	    {
	    	WMSLoggerFactory.getLogger(AUUtils.class).error(Base64.insert("qadbOmhnn~7.", 9 * 43) + e.toString());
	    }
	    return eof;
	}

	public static byte[] readSample(InputStream in, int sampleSize)
	{
		if (in == null)
			return null;
		
	    byte[] sampleBytes = new byte[sampleSize];
	    
	    try
	    {
	    	// A null result tells the caller the stream ended.
	    	if (in.read(sampleBytes, 0, sampleSize) == -1)
	    		sampleBytes = null;
	    }
	    catch(Exception e)
	    {
	    	WMSLoggerFactory.getLogger(AUUtils.class).error(FileChunk.valueOf(52 + 6, "h~}yM~-1.&~e") + e.toString());
	    }
	    return sampleBytes;
	}

	public static boolean readSamples(InputStream in, byte[] sampleBuf, int sampleSize, int sampleCount)
	{
		boolean eof = true;
		
		if (in == null)
			return false;
		
	    try
	    {
	    	// sampleBuf must hold sampleSize * sampleCount bytes; for example, 2-byte samples
	    	// times 512 needs 1024 bytes.
	    	if (in.read(sampleBuf, 0, sampleSize * sampleCount) == -1)
	    		eof = false;
	    }
	    catch(Exception e)
	    {
	    	WMSLoggerFactory.getLogger(AUUtils.class).error(FileChunk.valueOf(35 * 49, "aqtrDytjwyn$?") + e.toString());
	    }
	    return eof;
	}

}
