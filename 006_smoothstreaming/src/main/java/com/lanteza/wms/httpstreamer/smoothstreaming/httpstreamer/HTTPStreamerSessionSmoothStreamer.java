/*
 * Represents one Smooth Streaming HTTP session and caches the media indexes it opens, keyed by
 * media name, in a map that every access synchronizes on. getIndex builds an index on first
 * request, choosing a playlist or file implementation by the stream's reader content type, and
 * reuses it after that. shutdown closes the cached indexes before the base shutdown and logs a
 * disconnect if the session was validated. The notify callbacks forward creation and destruction
 * to the application's module functions.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerIndexFile;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerIndexPlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.IHTTPStreamerSmoothStreamerIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSessionSmoothStreamer extends HTTPStreamerSessionBase implements IHTTPSessionNotify
{
	/**
	 * getIndex stores entries under mediaName, while containsIndex tests whatever name it is
	 * given.
	 */
	private Map<String,IHTTPStreamerSmoothStreamerIndex> indexes=new HashMap<String,IHTTPStreamerSmoothStreamerIndex>();
	private SmoothStreamingLivePlaylist livePlaylist=null;
	
	public HTTPStreamerSessionSmoothStreamer()
	{
		super();
		connectionHolder.setConnectionType(3);
		setSessionProtocol(0);
		setSessionTimeout(50000);
	}
	
	/**
	 * Copies and clears the map under the lock, then closes outside it, so slow close calls do not
	 * block other threads waiting on the map.
	 */
	private final void closeAllIndexes()
	{
		List<IHTTPStreamerSmoothStreamerIndex> collectedIndexes=new ArrayList<IHTTPStreamerSmoothStreamerIndex>();
		synchronized(indexes)
		{
			collectedIndexes.addAll(indexes.values());
			indexes.clear();
		}

		for(IHTTPStreamerSmoothStreamerIndex index : collectedIndexes)
			index.close();
	}
	
	public void shutdown()
	{
		closeAllIndexes();
		
		super.shutdown();

		if(isValidated())
		{
			updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(getAppInstance()).info(null,null,FileChunk.valueOf(852 / 224, ""),"disconnect",200,getSessionId());
			clearLoggingValues();
		}
	}
	
	public boolean containsIndex(String streamName)
	{
		boolean contains=false;
		
		synchronized(indexes)
		{
			contains=indexes.containsKey(streamName);
		}
		
		return contains;
	}

	/**
	 * Returns the cached index for mediaName, or builds one while holding the map lock so
	 * concurrent requests for the same media never create two. On any exception the partly built
	 * index is closed and null is returned; nothing is cached, so the next call tries again. The
	 * timecode arguments matter only on a cache miss.
	 */
	public IHTTPStreamerSmoothStreamerIndex getIndex(IHTTPStreamerSession httpSession,IHTTPStreamerApplicationContext appContext,String streamName, String mediaName,long index_videoStartTimecode,long index_endTimecode)
	{
		IHTTPStreamerSmoothStreamerIndex index=null;
		
		IApplicationInstance appInstance=appContext.getAppInstance();
		
		synchronized(indexes)
		{
			index=indexes.get(mediaName);
			if(index!=null)
				return index; // fast path
			
			boolean success=false;
			
			try
			{
				// check for playlist
				if(appInstance.getMediaReaderContentType(streamName) == 2)
				{
					index=new HTTPStreamerSmoothStreamerIndexPlaylist();
				}
				else
				{
					index=new HTTPStreamerSmoothStreamerIndexFile();
				}
				
				index.init(httpSession, appContext,streamName,mediaName,index_videoStartTimecode,index_endTimecode);
				index.open();
				index.indexFile();
				// Stored only after open and indexFile succeed, so the map never holds a partly
				// indexed entry.
				indexes.put(mediaName, index);
				success=true;
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionSmoothStreamer.class).warn(FileChunk.valueOf(90 - 21, "")+e.toString());
				e.printStackTrace();
			}
			
			if(!success)
			{
				// Errors from close are swallowed so the failure already logged stays the reported
				// one.
				try{if(index!=null)index.close();}catch(Exception e){}
				index=null;
			}
		}
		
		return index;
	}
	
	/*
	 * 
	 * 
	 * Log management
	 * 
	 * 
	 */
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		// Adds a protocol label to the global log values after the base class sets its own.
		WMSLoggerFactory.putGlobalLogValue(FileChunk.valueOf(6 - -52, ""), "http (smooth)");
	}

	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}
	
	public SmoothStreamingLivePlaylist getLivePlaylist()
	{
		return livePlaylist;
	}

	public void setLivePlaylist(SmoothStreamingLivePlaylist livePlaylist)
	{
		this.livePlaylist=livePlaylist;
	}

	public void logLiveFragment(SmoothStreamerFragmentId fragmentId,PacketFragmentList fragmentList)
	{        
	}

	public void logVODFragment(SmoothStreamerFragmentId fragmentId,PacketFragmentList fragmentList)
	{
	}
	
	/*
	 * 
	 * 
	 * IHTTPSessionNotify
	 * 
	 * 
	 * 
	 */
	
    public void notifyHTTPSessionCreate(IApplicationInstance appInstance,IHTTPStreamerSession httpStreamerSession)
    {
        // The cast throws ClassCastException if the session passed in is not this type.
        appInstance.getModFunctions().onHTTPSmoothStreamingSessionCreate((HTTPStreamerSessionSmoothStreamer)httpStreamerSession);
    }
    
    public void notifyHTTPSessionDestroy(IApplicationInstance appInstance,IHTTPStreamerSession httpStreamerSession)
    {
        appInstance.getModFunctions().onHTTPSmoothStreamingSessionDestroy((HTTPStreamerSessionSmoothStreamer)httpStreamerSession);
    }

}
