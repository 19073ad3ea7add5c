/*
 * Listener for the life of a VOD index. HTTPStreamerSessionCupertino has the application context
 * raise onCreate before init, and onInit, onOpen and onIndex after the matching step. It raises
 * onDestroy after close, including for an index whose build failed. The fileExt, subFilePath and
 * queryString arguments line up with the stream extension, request file and session query it
 * passes; the query is null when there is no session.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

public interface IHTTPStreamerCupertinoVODActionNotify
{
	public void onCreate(IHTTPStreamerCupertinoIndex index, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String fileExt, String subFilePath, String queryString);
	public void onInit(IHTTPStreamerCupertinoIndex index, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String fileExt, String subFilePath, String queryString);
	public void onOpen(IHTTPStreamerCupertinoIndex index, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String fileExt, String subFilePath, String queryString);
	public void onIndex(IHTTPStreamerCupertinoIndex index, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String fileExt, String subFilePath, String queryString);
	/**
	 * The fill callbacks take the index item and chunk instead of file and query, and index
	 * building and closing never raise them.
	 */
	public void onFillChunkStart(IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean isResume);
	public void onFillChunkEnd(IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean isResume);
	public void onDestroy(IHTTPStreamerCupertinoIndex index);
}
