/*
 * Declares the contract for a per-media Smooth Streaming index. An index is initialised with a
 * session, an application context, names and a timecode window, then opened and indexed. After
 * that it is queried for the title, playlist text, stream names, PlayReady key and encryptors, and
 * fragment data by type, bitrate and timecode, and finally closed.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

import java.util.List;

public interface IHTTPStreamerSmoothStreamerIndex
{
	
	/**
	 * The session that builds indexes calls init, then open, then indexFile, and caches the index
	 * only if all three return without throwing.
	 */
	public void init(IHTTPStreamerSession httpSession,IHTTPStreamerApplicationContext appContext,String streamName, String mediaName,long index_videoStartTimecode,long index_endTimecode);
	public void indexFile();
	public void close();
	public void open();
	
	public String getTitleStr();
	public void setTitleStr(String titleStr);
	public String getPlaylistStr();
	public PacketFragmentList getFragment(int fragmentType,int bitrate,long streamTimecode,boolean requestedTimecode);
	public List<String> getStreamNames();
	
	public IHTTPStreamerSession getHttpStreamerSession();
	public String getStreamName();
	public PlayReadyKeyInfo getPlayReadyKeyInfo();
	public PlayReadyEncryptor getPlayReadyEncryptorAudio();
	public PlayReadyEncryptor getPlayReadyEncryptorVideo();
	public long getIndexVideoStartTimecode();
	public void setIndexVideoStartTimecode(long index_videoStartTimecode);
	
	public IHTTPStreamerApplicationContext getAppContext();
}
