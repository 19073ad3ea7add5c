/*
 * Receives a live stream one chunk at a time: startChunk opens a chunk with stream mode, codecs
 * and start timecode, addToChunk adds packets and endChunk closes it at a timecode. The is-methods
 * tell which tracks and codecs it accepts.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public interface ILiveStreamPacketizerChunkWriter
{
	public void startChunk(int streamMode, int videoCodec, int audioCodec, long timecode);
	public void endChunk(long timecode);
	public void addToChunk(LiveStreamPacketizerPacketHolder holder);
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio);
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo);
	public boolean isPacketizeAudio();
	public boolean isPacketizeVideo();
	public boolean isPacketizeData();
	public boolean isValidAudioCodec(int codec);
	public boolean isValidVideoCodec(int codec);
}
