/*
 * Caches the VOD indexes a session opens in a map keyed by the whole request, building each one on
 * first use through createIndex. createIndex runs init, open and indexing with a listener notice
 * after every step, and closes the index if any step throws. doesFileExist builds a throwaway
 * index the same way and closes it before returning. shutdown empties the map under its lock,
 * closes each index outside the lock, then runs the base shutdown. The chunk log methods move the
 * session's stream position under the base class lock as chunks are served.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexFile;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexPlaylist;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A Cupertino (HLS) session: keeps the VOD indexes (File for one media file, Playlist for a multi-bitrate
 * media list) it has opened, and the stream position of the chunks it served.
 */
public class HTTPStreamerSessionCupertino extends HTTPStreamerSessionBase implements IHTTPSessionNotify
{
	public static final int CONNECTIONTYPE = 2;
	public static final int SESSIONPROTOCOL = 1;

	/**
	 * Guarded by synchronizing on the map itself, as getIndex and shutdown do.
	 */
	private Map<String, IHTTPStreamerCupertinoIndex> indexes = new HashMap<String, IHTTPStreamerCupertinoIndex>();
	/**
	 * Starts at -1, so the first VOD chunk logged is never treated as a seek.
	 */
	private long lastChunkIndex = -1;

	public HTTPStreamerSessionCupertino()
	{
		this.connectionHolder.setConnectionType(CONNECTIONTYPE);
		this.setSessionProtocol(SESSIONPROTOCOL);
	}

	/**
	 * Builds, opens and indexes the index of a VOD file or media list; null when that fails.
	 */
	private static IHTTPStreamerCupertinoIndex createIndex(HTTPStreamerApplicationContextCupertinoStreamer appContext, IHTTPStreamerSession httpSession, String requestFile,
			String streamExt, String streamName, long playStart, long playDuration)
	{
		IApplicationInstance appInstance = appContext.getAppInstance();
		String queryStr = httpSession == null ? null : httpSession.getQueryStr();

		IHTTPStreamerCupertinoIndex index = null;
		boolean success = false;
		try
		{
			// content type 2: a media list of renditions (multi-bitrate playlist)
			boolean isPlaylist = appInstance.getMediaReaderContentType(streamExt) == 2;
			if (isPlaylist)
				index = new HTTPStreamerCupertinoIndexPlaylist();
			else
				index = new HTTPStreamerCupertinoIndexFile();

			// Each notice follows the step it names, except onCreate, which comes before init, so
			// a listener sees the index at every stage.
			appContext.notifyVODListenerOnCreate(index, appContext, httpSession, streamExt, requestFile, queryStr);
			index.init(appContext, httpSession, requestFile, streamExt, streamName, playStart, playDuration);
			appContext.notifyVODListenerOnInit(index, appContext, httpSession, streamExt, requestFile, queryStr);
			index.open();
			appContext.notifyVODListenerOnOpen(index, appContext, httpSession, streamExt, requestFile, queryStr);
			// indexFile is not on the interface, so the index is cast back to the class picked
			// above.
			if (isPlaylist)
				((HTTPStreamerCupertinoIndexPlaylist) index).indexFile(httpSession);
			else
				((HTTPStreamerCupertinoIndexFile) index).indexFile(httpSession);
			appContext.notifyVODListenerOnIndex(index, appContext, httpSession, streamExt, requestFile, queryStr);
			// success is set only after the last notice, so a throwing listener also causes the
			// index to be closed and dropped.
			success = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionCupertino.class).warn("HTTPStreamerSessionCupertino.createIndex[" + streamExt + ":" + streamName + "]: " + e.toString());
		}

		// index stays null only when the failure came before either class was built, which leaves
		// nothing to close.
		if (!success && index != null)
		{
			closeIndex(appContext, index);
			index = null;
		}
		return index;
	}

	private static void closeIndex(HTTPStreamerApplicationContextCupertinoStreamer appContext, IHTTPStreamerCupertinoIndex index)
	{
		try
		{
			index.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionCupertino.class).warn("HTTPStreamerSessionCupertino.closeIndex: " + e.toString());
		}
		// shutdown passes null when the index's context has another type; the index is then closed
		// without an onDestroy notice.
		if (appContext != null)
			appContext.notifyVODListenerOnDestroy(index);
	}

	/**
	 * The index of the request, made the first time it is asked for and kept for the session.
	 */
	public IHTTPStreamerCupertinoIndex getIndex(HTTPStreamerApplicationContextCupertinoStreamer appContext, IHTTPStreamerSession httpSession, String requestFile, String streamExt,
			String streamName, long playStart, long playDuration)
	{
		// Example: requestFile a.mp4, extension mp4, stream a, start 0, duration -1 gives the key
		// a.mp4|mp4|a|0|-1, so each play range gets its own index.
		String indexKey = requestFile + "|" + streamExt + "|" + streamName + "|" + playStart + "|" + playDuration;
		// Because building happens under the lock, two requests for one key build it only once,
		// while requests for other keys wait meanwhile. A failed build is not stored, so the next
		// call tries again.
		synchronized (indexes)
		{
			IHTTPStreamerCupertinoIndex index = indexes.get(indexKey);
			if (index == null)
			{
				index = createIndex(appContext, httpSession, requestFile, streamExt, streamName, playStart, playDuration);
				if (index != null)
					indexes.put(indexKey, index);
			}
			return index;
		}
	}

	/**
	 * True when the VOD file (or media list) can be indexed and has something to play.
	 */
	public static boolean doesFileExist(HTTPStreamerApplicationContextCupertinoStreamer appContext, String requestFile, String streamExt, String streamName, IHTTPStreamerSession httpSession)
	{
		// The index never enters the session map, and createIndex has already closed it when it
		// returns null.
		IHTTPStreamerCupertinoIndex index = createIndex(appContext, httpSession, requestFile, streamExt, streamName, 0, -1);
		if (index == null)
			return false;

		boolean exists = false;
		if (index instanceof HTTPStreamerCupertinoIndexPlaylist)
			exists = !index.getStreamNames().isEmpty();
		else
			exists = index.getIndexCount() > 0;

		closeIndex(appContext, index);
		return exists;
	}

	public void shutdown()
	{
		List<IHTTPStreamerCupertinoIndex> closeList = new ArrayList<IHTTPStreamerCupertinoIndex>();
		synchronized (indexes)
		{
			// Copying and clearing under the lock lets close and the listener notices run without
			// holding it.
			closeList.addAll(indexes.values());
			indexes.clear();
		}
		for (IHTTPStreamerCupertinoIndex index : closeList)
		{
			HTTPStreamerApplicationContextCupertinoStreamer appContext = null;
			if (index.getApplicationContext() instanceof HTTPStreamerApplicationContextCupertinoStreamer)
				appContext = (HTTPStreamerApplicationContextCupertinoStreamer) index.getApplicationContext();
			closeIndex(appContext, index);
		}

		// The base shutdown runs only after every index is closed.
		super.shutdown();
	}

	public void logLiveChunk(LiveStreamPacketizerCupertinoChunk chunk)
	{
		if (chunk == null)
			return;

		synchronized (this.lock)
		{
			setStreamPosition(chunk.getStartTimecode() + chunk.getDuration());
		}
	}

	/**
	 * VOD chunks out of order are a seek: the position jumps to the chunk start, then moves to its end.
	 */
	public void logVODChunk(LiveStreamPacketizerCupertinoChunk chunk)
	{
		if (chunk == null)
			return;

		synchronized (this.lock)
		{
			long chunkIndex = chunk.getChunkIndex();
			// Example: after chunk 4, chunk 5 only moves the position to its end, while chunk 9
			// first sets the position to its start, then to its end.
			if (lastChunkIndex >= 0 && chunkIndex != lastChunkIndex + 1)
				setStreamPosition(chunk.getStartTimecode());
			lastChunkIndex = chunkIndex;
			setStreamPosition(chunk.getStartTimecode() + chunk.getDuration());
		}
	}

	public void notifyHTTPSessionCreate(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		// The session passed in must be an HTTPStreamerSessionCupertino, or the cast throws
		// ClassCastException.
		appInstance.getModFunctions().onHTTPCupertinoStreamingSessionCreate((HTTPStreamerSessionCupertino) httpSession);
	}

	public void notifyHTTPSessionDestroy(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		appInstance.getModFunctions().onHTTPCupertinoStreamingSessionDestroy((HTTPStreamerSessionCupertino) httpSession);
	}
}
