/*
 * Declares what a chunk sink takes in: startChunk with the stream mode, both codecs and the start
 * time in ms and 90kHz ticks, addToChunk for each packet, and endChunk with a time. The
 * isPacketize flags tell which kinds of stream it takes.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

/**
 * Where CupertinoPacketHandler writes its chunks: the live packetizer, or the VOD chunker.
 */
public interface ICupertinoChunkWriter
{
	public void startChunk(int streamMode, int videoCodecType, MediaCodecInfoVideo codecInfoVideo, int audioCodecType, MediaCodecInfoAudio codecInfoAudio, long timecode, long timecode90);
	public void endChunk(long timecode);
	public void addToChunk(CupertinoPacketHolder packetHolder);
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio);
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo);
	public boolean isPacketizeVideo();
	public boolean isPacketizeAudio();
	public boolean isPacketizeData();
}
