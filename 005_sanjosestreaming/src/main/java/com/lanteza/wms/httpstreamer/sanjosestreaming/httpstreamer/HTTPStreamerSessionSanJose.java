/*
 * Keeps the per-session state for this streaming protocol. Indexes are created lazily, cached by
 * key in a map that is synchronized on itself, and closed when the session shuts down. Delivered
 * live and on-demand chunks move the session's stream position, and on-demand chunks that are not
 * consecutive are logged as seeks. Request ids are remembered so callers can tell whether a
 * request is the first with that id, and session create and destroy events are passed on to the
 * application's module functions.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseLiveIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HTTPStreamerSessionSanJose extends HTTPStreamerSessionBase implements IHTTPSessionNotify
{
	private Map<String, IHTTPStreamerSanJoseIndex> indexes = new HashMap<String, IHTTPStreamerSanJoseIndex>();
	private long lastChunkIndex = -1;
	private Set<String> firstABSTRequestIds = new HashSet<String>();

	public HTTPStreamerSessionSanJose()
	{
		this.connectionHolder.setConnectionType(4);
		this.setSessionProtocol(2);
		this.setSessionTimeout(20000);
	}
	
	/**
	 * After this returns the map is empty, so a later getIndex or getIndexLive call builds a fresh
	 * index.
	 */
	private final void closeAllIndexes()
	{
		// copy and clear the indexes under the lock, then close them outside it
		List<IHTTPStreamerSanJoseIndex> closeList = new ArrayList<IHTTPStreamerSanJoseIndex>();
		synchronized (indexes)
		{
			closeList.addAll(indexes.values());
			indexes.clear();
		}
		for (IHTTPStreamerSanJoseIndex index : closeList)
		{
			index.close();
		}
	}
	
	/**
	 * Indexes are closed before the base shutdown. For validated sessions, logging values are
	 * filled in only around the disconnect entry and cleared afterwards.
	 */
	public void shutdown()
	{
		closeAllIndexes();

		super.shutdown();
		if (isValidated())
		{
			updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(getAppInstance()).info(null, null, FileChunk.valueOf(57*31, ""), "disconnect", 200, getSessionId());
			clearLoggingValues();
		}
	}	
	
	public boolean containsIndex(String indexKey)
	{
		boolean isContainsKey = false;
		synchronized (this.indexes)
		{
			isContainsKey = this.indexes.containsKey(indexKey);
		}
		return isContainsKey;
	}
	
	/**
	 * Runs init with play start 0 and duration -1, then open, then indexFile. Any exception logs a
	 * warning, closes the partial index while ignoring errors from close, and returns null. The
	 * result is not cached here.
	 */
	public static IHTTPStreamerSanJoseIndex createIndexLive(IHTTPStreamerApplicationContext applicationContext, IHTTPStreamerSession httpSession, String streamName, String baseURL, String indexKey)
	{
		IHTTPStreamerSanJoseIndex index = null;
		boolean indexInitSuccess = false;
		try
		{
			index = new HTTPStreamerSanJoseLiveIndex();
			index.init(applicationContext, httpSession, streamName, baseURL, indexKey, 0, -1);
			index.open();
			index.indexFile(httpSession);
			indexInitSuccess = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(com.lanteza.util.Base64.insert("", 1218/198) + e.toString());
		}
		
		if (indexInitSuccess == false)
		{
			try
			{
				if (index != null)
					index.close();
			}
			catch (Exception e){}
			index = null;
		}
		
		return index;
	}

	/**
	 * Creation happens while the map lock is held, so concurrent callers with the same key wait
	 * and then share one index. A failed creation returns null and is not cached, so the next call
	 * tries again.
	 */
	public IHTTPStreamerSanJoseIndex getIndexLive(IHTTPStreamerApplicationContext applicationContext, IHTTPStreamerSession httpSession, String streamName, String baseURL, String indexKey)
	{
		IHTTPStreamerSanJoseIndex index = null;
		synchronized (this.indexes)
		{
			index = this.indexes.get(indexKey);
			if (index == null)
			{
				index = createIndexLive(applicationContext, httpSession, streamName, baseURL, indexKey);
				if (index != null)
					this.indexes.put(indexKey, index);
			}
		}
		return index;
	}

	/**
	 * playStart and playDuration are used only when the index for indexKey is first created. An
	 * index already cached under that key is returned unchanged, whatever these arguments are. The
	 * index goes into the map only after indexFile succeeds.
	 */
	public IHTTPStreamerSanJoseIndex getIndex(IHTTPStreamerApplicationContext applicationContext, IHTTPStreamerSession httpSession, String streamName, String baseURL, String indexKey, long playStart, long playDuration)
	{
		IHTTPStreamerSanJoseIndex index = null;

		IApplicationInstance applicationInstance = applicationContext.getAppInstance();

		synchronized (this.indexes)
		{
			index = this.indexes.get(indexKey);
			if (index == null)
			{
				boolean indexInitSuccess = false;
				try
				{
					index = new HTTPStreamerSanJoseIndex();
					index.init(applicationContext, httpSession, streamName, baseURL, indexKey, playStart, playDuration);
					index.open();
					index.indexFile(httpSession);
					this.indexes.put(indexKey, index);
					indexInitSuccess = true;
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(com.lanteza.util.Base64.insert("", 1436/245) + e.toString());
				}
				
				if (indexInitSuccess == false)
				{
					try
					{
						if (index != null)
							index.close();
					}
					catch (Exception e){}
					index = null;
				}
			}
		}

		return index;
	}

	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		// Adds a fixed protocol label to the global log values on top of the ones the base class
		// sets.
		WMSLoggerFactory.putGlobalLogValue(FileChunk.valueOf(-3+52, ""), "http (sanjose)");
	}

	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}
	
	/**
	 * Moves the stream position to the end of the chunk. A null chunk is ignored.
	 */
	public void logLiveChunk(LiveStreamPacketizerSanJoseChunk chunk)
	{
		if (chunk == null)
			return;
		
		synchronized (this.lock)
		{
			setStreamPosition(chunk.getStartTimecode() + chunk.getDuration());
		}
	}

	/**
	 * A chunk index that does not follow the previous one is logged as a seek to that chunk's
	 * start. For example, after chunk 4, chunk 7 logs a seek and chunk 5 does not. The initial
	 * lastChunkIndex of -1 means the first chunk is never treated as a seek.
	 */
	public void logVODChunk(LiveStreamPacketizerSanJoseChunk chunk)
	{
		if (chunk == null)
			return;

		synchronized (this.lock)
		{
			long chunkIndex = chunk.getChunkIndex();
			long startTC = chunk.getStartTimecode();
			long duration = chunk.getDuration();

			if (lastChunkIndex >= 0 && chunkIndex != lastChunkIndex + 1)
			{
				setStreamPosition(startTC);
				WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream, FileChunk.valueOf(118/36, ""), "seek", 200, this.stream.getName());
			}
			lastChunkIndex = chunkIndex;
			setStreamPosition(startTC + duration);
		}
	}
	
	/**
	 * Returns true until addFirstABSTRequest has been called with the same id. The check and the
	 * add are separate calls, each taking the lock on its own.
	 */
	public boolean isFirstABSTRequest(String requestId)
	{
		boolean isFirst = true;
		synchronized (this.firstABSTRequestIds)
		{
			isFirst = !this.firstABSTRequestIds.contains(requestId);
		}
		return isFirst;
	}
	
	public void addFirstABSTRequest(String requestId)
	{
		synchronized (this.firstABSTRequestIds)
		{
			this.firstABSTRequestIds.add(requestId);
		}
	}
	
	/**
	 * 
	 *	HTTPSession notifications
	 */
	
	public void notifyHTTPSessionCreate(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		// The cast requires httpSession to be an instance of this class. Any other type throws a
		// ClassCastException.
		appInstance.getModFunctions().onHTTPSanJoseStreamingSessionCreate((HTTPStreamerSessionSanJose)httpSession);
	}

	public void notifyHTTPSessionDestroy(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		appInstance.getModFunctions().onHTTPSanJoseStreamingSessionDestroy((HTTPStreamerSessionSanJose)httpSession);
	}
}
