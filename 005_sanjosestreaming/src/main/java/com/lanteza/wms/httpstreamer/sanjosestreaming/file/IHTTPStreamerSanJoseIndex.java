/*
 * Contract for a SanJose stream index. It covers initialising from the request data, opening,
 * indexing and closing, and fetching a chunk by rendition position and chunk number. It also
 * reports rendition names and bitrates, the playlist string, ABST data per stream name, and a play
 * window of start and duration that can be changed after init.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.List;

public interface IHTTPStreamerSanJoseIndex
{
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String httpProviderName, final String streamExt, final String streamName, final long playStart, final long playDuration);
	public void indexFile(IHTTPStreamerSession httpSession);
	public void close();
	public void open();
	public LiveStreamPacketizerSanJoseChunk getChunk(int bitrateIndex, long chunkId);
	public IHTTPStreamerApplicationContext getApplicationContext();
	public IHTTPStreamerSession getHttpStreamerSession();
	public String getStreamName();
	public List<String> getStreamNames();
	public List<String> getStreamNamesRaw();
	public List<Long> getBitrates();
	public String getPlaylistStr();
	public byte [] getABSTData(String streamName);
	/**
	 * Maps a bitrate string, in the form getBitrates values print as, back to a stream name.
	 */
	public String bitrateStrToStreamName(String bitrateStr);

	public long getPlayStart();
	public void setPlayStart(long s);

	public long getPlayDuration();
	public void setPlayDuration(long d);
	
	public TranscoderVODSession getTranscoderSession();
}
