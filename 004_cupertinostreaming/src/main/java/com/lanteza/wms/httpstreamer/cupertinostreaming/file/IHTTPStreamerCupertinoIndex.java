/*
 * Contract shared by HTTPStreamerCupertinoIndexFile and HTTPStreamerCupertinoIndexPlaylist.
 * HTTPStreamerSessionCupertino drives it in a fixed order: init, then open, then the concrete
 * class's indexFile, and close when the index is dropped. It asks the list and count queries only
 * after that sequence.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

import java.util.List;

/**
 * The index of a VOD rendition: its items (chunks), playlist text and chunks. File: one media file; Playlist: a multi-bitrate set.
 */
public interface IHTTPStreamerCupertinoIndex
{
	/**
	 * doesFileExist calls this with playStart 0 and playDuration -1. getIndex passes the request's
	 * values, which are also part of its cache key.
	 */
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String fileName, String streamExt, String streamName, long playStart, long playDuration);
	public String getStreamNameByBitrate(long bitrate);
	/**
	 * HTTPStreamerSessionCupertino catches and logs anything close throws, then still sends
	 * onDestroy.
	 */
	public void close();
	public void open();
	/**
	 * shutdown uses this to find the context for the onDestroy notice; a context of any other type
	 * gets no notice.
	 */
	public IHTTPStreamerApplicationContext getApplicationContext();
	public List<String> getStreamNamesRaw();
	/**
	 * An empty list here makes doesFileExist report a playlist index as having nothing to play.
	 */
	public List<String> getStreamNames();
	public List<Long> getStreamBitrates();
	public LiveStreamPacketizerCupertinoChunk getChunk(String chunkFileName, boolean audioOnly);
	public String getPlaylistStr(boolean audioOnly);
	public int addIndexItem(IHTTPStreamerCupertinoIndexItem indexItem);
	/**
	 * A count of 0 makes doesFileExist report a file index as having nothing to play.
	 */
	public int getIndexCount();
	public IHTTPStreamerCupertinoIndexItem getIndexItem(int index);
	public String getTitleStr();
	public void setTitleStr(String title);
	public boolean isDoEncryption();
	public CupertinoEncInfo getEncInfo();
	public String getEncURL();
	public IHTTPStreamerSession getHttpStreamerSession();
	public String getStreamName();
	public int getStreamMode();
	public void setStreamMode(int streamMode);
	public int getAudioBitrate();
	public int getID3Bitrate(boolean includeTitle);
	public void setAudioBitrate(int audioBitrate);
	public int getVideoBitrate();
	public void setVideoBitrate(int videoBitrate);
	public int getAudioCodec();
	public void setAudioCodec(int audioCodec);
	public ID3Frames getID3FramesHeader();
	public ID3Frames getID3FramesFooter();
	public ID3Frames getID3FramesHeaderAudio();
	public ID3Frames getID3FramesFooterAudio();
	public MediaCodecInfoVideo getCodecInfoVideo();
	public MediaCodecInfoAudio getCodecInfoAudio();
	public String getCodecsStr();
	public String getCodecsAudioStr();
	public String getResolutionStr();
	public double getDuration();
	public void setDuration(double duration);
	public WMSProperties getProperties();
	public long getPlayStart();
	public long getPlayDuration();
	public void fillChunk(IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean audioOnly);
}
