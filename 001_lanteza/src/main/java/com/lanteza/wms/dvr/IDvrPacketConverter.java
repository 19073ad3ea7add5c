/*
 * Contract that builds DvrChunk objects. Audio, video and data chunks come from a packet holder
 * with a start, an index and a duration in milliseconds; an onMetadata chunk comes from a single
 * packet.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;

public interface IDvrPacketConverter
{
	public DvrChunk createDvrAudioChunk(long chunkStart, int chunkIndex, int chunkDurationMilliSec, DvrPacketHolder packetHolder);
	public DvrChunk createDvrVideoChunk(long chunkStart, int chunkIndex, int chunkDurationMilliSec, DvrPacketHolder packetHolder);
	public DvrChunk createDvrDataChunk(long chunkStart, int chunkIndex, int chunkDurationMilliSec, DvrPacketHolder packetHolder);
	public DvrChunk createDvrOnMetadataChunk(long timecode, long dvrStart, AMFPacket packet);
}
