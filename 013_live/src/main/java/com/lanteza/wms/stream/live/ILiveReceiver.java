/*
 * Declares where a live stream puts what is published to it: MediaStreamLiveAbstract creates one
 * in init, passes each start and add call on, and answers its packet, key frame, codec and
 * readiness queries from it. An add call carries one chunk together with the full length and
 * timecode of its message.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;

import java.util.List;

public interface ILiveReceiver
{
	public void init(IMediaStream stream);
	public void startAudioPacket();
	public void startVideoPacket();
	public void startDataPacket();
	public void addAudioData(byte[] data, int offset, int len, int totalLength, long timecode);
	public void addVideoData(byte[] data, int offset, int len, int totalLength, long timecode);
	public void addDataData(byte[] data, int offset, int len, int totalLength, long timecode);
	/**
	 * Takes the full message length and returns the bytes still expected; NullLiveReceiver
	 * subtracts the bytes it has counted so far.
	 */
	public int getAudioMissing(int totalLength);
	public int getVideoMissing(int totalLength);
	public int getDataMissing(int totalLength);
	public List<AMFPacket> getPlayPackets();
	public AMFPacket getLastKeyFrame();
	public AMFPacket getLastPacket();
	public long getMaxTimecode();
	public AMFPacket getAudioCodecConfigPacket(long timecode);
	public void addAudioCodecConfigPacket(long timecode, AMFPacket packet);
	public AMFPacket getVideoCodecConfigPacket(long timecode);
	public void addVideoCodecConfigPacket(long timecode, AMFPacket packet);
	public int getVideoCodecId();
	public int getAudioCodecId();
	public void setVideoCodecId(int videoCodecId);
	public void setAudioCodecId(int audioCodecId);
	public boolean isPublishStreamReady(boolean needsAudio, boolean needsVideo);
	public void resetTimecodes();
	public void updateLoggingValues();
	public void flush();
	public void close();
	public void shutdown();
}
