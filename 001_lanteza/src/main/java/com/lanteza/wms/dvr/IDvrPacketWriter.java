/*
 * Contract for writing chunks, with methods to start, fill and end a chunk. It also takes codec
 * info and onMetadata packets, and reports whether audio, video and data can be recorded.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public interface IDvrPacketWriter
{
	public void sendOnMetadata(long timecode, AMFPacket amfPacket);
	public void startChunk(int chunkIndex, int videoCodec, int audioCodec, long fillerTimecodeCounter, long currentFillerTimecode);
	public void endChunk(long videoTimecode, long audioTimecode);
	public void addToChunk(DvrPacketHolder dph);
	public void setCodecInfoAudio(MediaCodecInfoAudio info);
	public void setCodecInfoVideo(MediaCodecInfoVideo info);
	public boolean canRecordAudio();
	public boolean canRecordVideo();
	public boolean canRecordData();
}
