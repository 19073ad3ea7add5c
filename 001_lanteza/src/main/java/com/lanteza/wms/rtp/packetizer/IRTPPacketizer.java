/*
 * Turns a stream's AMF packets into RTP packets for one track, writing them to an output stream
 * through handleAMFPacket and flushPackets, which both return ints. It also describes the track
 * for SDP. Its packet and octet counts are what RTPPacketizerRTCPSender puts into its sender
 * reports.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

public interface IRTPPacketizer
{
	public void init(IApplicationInstance appInstance, RTPSession rtpSession);
	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack track, AMFPacket amfPacket, long timecode);
	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack track);
	public RTPDescribeInfo getDescribeInfo(RTPTrack track, IMediaStream stream, AMFPacket metaData, AMFPacket codecConfig, int dataRate, int timescale);
	public void extractStreamInfo(RTPTrack track, AMFPacket metaData, AMFPacket codecConfig);
	public long getPacketCount();
	public long getRTCPOctetCount();
	public void setRTPWrapped(boolean isRTPWrapped);
	public int getNextSequence();
	public void setSDPTypeId(int sdpTypeId);
}
