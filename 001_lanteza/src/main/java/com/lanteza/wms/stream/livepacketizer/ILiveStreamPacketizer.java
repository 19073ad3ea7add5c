/*
 * Contract for a packetizer that repackages a live stream's packets. LiveStreamPacketizerBase
 * records the start time on startStream and refreshes a last-update time on each handlePacket or
 * touch, which lets an idle check remove a stalled packetizer. The repeater flags exempt a
 * packetizer from that check. getRepeaterLastSeqence returns -1 in the base.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;

public interface ILiveStreamPacketizer
{
	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem liveStreamPacketizerItem);
	public void startStream(IMediaStream stream);
	public void handlePacket(IMediaStream stream, AMFPacket packet);
	public void resetStream(IMediaStream stream);
	public void shutdown();
	public void touch(long currentTime);
	public String getContextStr();
	public WMSProperties getProperties();
	public IApplicationInstance getApplicationInstance();
	public int getLiveStreamPacketizerId();
	public void setLiveStreamPacketizerId(int liveStreamPacketizerId);
	public boolean isRepeater();
	public boolean isRepeaterEdge();
	public void setRepeaterEdge(boolean isRepeaterEdge);
	public long getRepeaterLastSeqence();
}
