/*
 * Declares the callbacks a fragment producer drives. A chunk is started with a stream mode, frame
 * size and timecode, filled with packet holders, and ended at a timecode. Metadata and audio and
 * video codec info are passed through separate calls.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

/**
 * Where SanJosePacketHandler writes its fragments (the live packetizer).
 */
public interface ISanJoseChunkWriter
{
	public void startChunk(int streamMode, int mediaWidth, int mediaHeight, long timecode);
	public void endChunk(long timecode);
	public void addToChunk(SanJosePacketHolder packetHolder);
	public void setMetaData(SanJosePacketHolder metaHolder);
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfo);
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfo);
}
