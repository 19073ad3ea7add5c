/*
 * Receives the data packets of a live Smooth stream, one call for each packet.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.amf.AMFPacket;

/**
 * Told of each data packet (type 18/15) the live Smooth packetizer receives when data events are on.
 */
public interface IHTTPStreamerSmoothLivePacketizerDataHandler
{
	public void onFillChunkDataPacket(AMFPacket packet);
}
