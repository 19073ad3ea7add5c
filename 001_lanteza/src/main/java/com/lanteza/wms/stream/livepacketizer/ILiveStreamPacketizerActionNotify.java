/*
 * Listener for a live stream packetizer's create, init and destroy events. Create and init also
 * carry the stream name.
 */
package com.lanteza.wms.stream.livepacketizer;

public interface ILiveStreamPacketizerActionNotify
{
	public void onLiveStreamPacketizerCreate(ILiveStreamPacketizer liveStreamPacketizer, String streamName);
	public void onLiveStreamPacketizerInit(ILiveStreamPacketizer liveStreamPacketizer, String streamName);
	public void onLiveStreamPacketizerDestroy(ILiveStreamPacketizer liveStreamPacketizer);
}
