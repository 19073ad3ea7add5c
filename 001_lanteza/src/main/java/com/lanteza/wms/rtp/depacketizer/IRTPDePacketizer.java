/*
 * Reads incoming RTP and RTCP packets for the tracks it accepts. canHandle picks the tracks, init
 * ties it to an RTP context and its list item, and startup and shutdown bracket each track. The
 * receiver report handler supplies the RTCP report blocks.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public interface IRTPDePacketizer
{
	public void setProperties(WMSProperties properties);
	public WMSProperties getProperties();
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem);
	public boolean canHandle(RTPTrack track);
	public void startup(RTPTrack track);
	public void shutdown(RTPTrack track);
	public void handleRTCPPacket(SocketAddress address, RTPTrack track, byte[] data, int offset, int length);
	public void handleRTPPacket(SocketAddress address, RTPTrack track, byte[] data, int offset, int length);
	public RTPReceiverReportHandler getReceiverReportHandler();
}
