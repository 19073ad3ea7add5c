/*
 * Builds a set of named transcoding destinations from the first segment of a media list, then
 * routes packet batches to them by name. getTranscoderSession scans the renditions and skips any
 * that lack a transcoder property string. It registers one destination for each remaining
 * rendition, keyed by its total bitrate as text. transcode later looks a destination up by that
 * key and hands it the packets. The lock field guards the destinations map during both
 * registration and lookup.
 */
package com.lanteza.wms.transcoder.vod;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseIndex;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderVODSession
{
	/**
	 * Keyed by destination name; adding a repeated name replaces the earlier destination.
	 */
	private Map<String, TranscoderVODDestination> destinations = new HashMap<String, TranscoderVODDestination>();
	
	private Object lock = new Object();
	
	private String contextStr = null;
	
    
	public TranscoderVODSession()
	{
	}
	
	/**
	 * The name and back-link to this session are set before the destination is put in the map
	 * under the lock, so a lookup cannot find it without them.
	 */
	public TranscoderVODDestination addDestination(String destName)
	{
		TranscoderVODDestination dest = null;
		dest = new TranscoderVODDestination();
		dest.setName(destName);
		dest.setSession(this);
		synchronized(lock)
		{
			destinations.put(destName, dest);
		}
		return dest;
	}
	
	public TranscoderVODDestination getDestination(String destName)
	{
		synchronized(lock)
		{
			return destinations.get(destName);
		}
	}
	
	/**
	 * Only the first segment's renditions are examined. Returns null when the segment is missing,
	 * the rendition list is empty, or no rendition carries transcoder data; an exception is logged
	 * and whatever was built so far is returned.
	 */
	public static TranscoderVODSession getTranscoderSession(MediaList medialist, String ctxStr)
    {
    	TranscoderVODSession transcoderSession = null;
    	try
    	{
    		MediaListSegment seg = medialist.getFirstSegment();
    		if (seg == null)
    		{
    			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(Base64.insert("", 95 - 38) + ctxStr + FileChunk.valueOf(98 - 80, ""));
    		}
    		else
    		{
        		List<MediaListRendition> renditions = seg.getRenditions();
        		if (renditions.size() <= 0)
        		{
        			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(FileChunk.valueOf(-9 - 23, "") + ctxStr + FileChunk.valueOf(-59 - 28, ""));
        		}
        		else
        		{
        			for(MediaListRendition rendition : renditions)
        			{
        				String transcoderData = null;
        				
        				WMSProperties tcfProperties =rendition.getProperties();
        				if (tcfProperties != null)
        				{
        					transcoderData = tcfProperties.getPropertyStr(FileChunk.valueOf(18 - 47, ""), null);
        				}
        				if (transcoderData == null)
        					continue;
        				
        		    	rendition.getName();
        		    	long bitrate = rendition.getBitrateTotal();
        				// The bitrate text becomes the destination key, e.g. 800000 gives
        				// "800000"; two renditions with equal bitrate share a key, so the later
        				// one replaces the earlier.
        				String destName =  bitrate +"";
        		    	
                    	// Created lazily, so a media list whose renditions all lack transcoder
                    	// data yields null rather than an empty session.
                    	if (transcoderSession == null)
                    		transcoderSession = new TranscoderVODSession();

                		synchronized(transcoderSession.lock)
                		{                			
                    		transcoderSession.setContextStr(ctxStr);
                    		TranscoderVODDestination dest = transcoderSession.addDestination(destName);
                			dest.setRendition(rendition);
                			dest.setTranscoderData(transcoderData);
                		}
                		System.out.println(Base64.insert("", 98 - 54) + transcoderData);
        			}
        		}
    		}
    	}
    	catch(Exception e)
    	{	
    		WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(FileChunk.valueOf(817 / 159, "") + ctxStr + Base64.insert("", 469 / 69) + e.toString());
    	}
    	return transcoderSession;
    }

	/**
	 * Packets for an unknown name are dropped after the size is printed. Only the map lookup holds
	 * the lock; the destination's transcode runs outside it.
	 */
	public void transcode(String destName, List<AMFPacket> packets)
	{
		System.out.println(FileChunk.valueOf(1195 / 228, "") + destName + Base64.insert("", 1411 / 216) + packets.size());
		TranscoderVODDestination dest = null;
		synchronized(lock)
		{
			dest = destinations.get(destName);
		}
		if (dest != null)
    		dest.transcode(packets);
	}
	
	public String getContextStr()
	{
		return contextStr;
	}
	
	public void setContextStr(String ctxStr)
	{
		contextStr = ctxStr;
	}
	
}
