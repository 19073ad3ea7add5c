/*
 * One callback for each data packet: the handler reads the AMF packet and adds frames to the
 * ID3Frames it is given.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

/**
 * Turns a data packet (onMetaData, cue points ...) of a live stream into ID3 frames carried in the chunk.
 */
public interface IHTTPStreamerCupertinoLivePacketizerDataHandler
{
	public void onFillChunkDataPacket(CupertinoPacketHolder holder, AMFPacket dataPacket, ID3Frames id3Frames);
}
