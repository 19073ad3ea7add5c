/*
 * Before each media packet, decides whether a sender report is due. If it is, builds a 28-byte
 * report from the track's SSRC, the wall clock, the packet's RTP timestamp and the packetizer's
 * packet and octet counts, then sends it through the track's RTCP path. It returns 0 whenever
 * nothing is sent.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

/**
 * Sends an RTCP sender report (RFC 3550 section 6.4.1) before the media packet when the report interval has passed
 */
public class RTPPacketizerRTCPSender implements IRTPPacketizerRTCPSender
{
	public static final int RTCP_SR = 200;

	protected long reportInterval = 5000;
	protected long lastReportTime = -1;

	public void init(IApplicationInstance appInstance, RTPSession rtpSession, IRTPPacketizer packetizer)
	{
	}

	public int sendRTCP(OutputStream outputStream, IRTPPacketizer packetizer, IMediaStream stream, RTPTrack track, AMFPacket amfPacket, long timecode)
	{
		long now = System.currentTimeMillis();
		// The first call always passes, because lastReportTime starts at -1. The time is updated
		// only when a report is actually sent.
		if (lastReportTime != -1 && now - lastReportTime < reportInterval)
			return 0;
		if (track == null || !track.isRTCP())
			return 0;

		int timescale = track.getTimescale();
		if (timescale <= 0)
			timescale = 1000;
		// Converts milliseconds to the track clock. Example: timecode 2000 at timescale 90000
		// gives 180000. A missing timescale makes the RTP timestamp equal the timecode.
		long rtpTimestamp = (timecode * timescale) / 1000L;

		byte[] report = buildSenderReport(track.getSSRC(), now, rtpTimestamp, packetizer.getPacketCount(), packetizer.getRTCPOctetCount());
		lastReportTime = now;
		return track.sendRCTPMessage(outputStream, report, 0, report.length);
	}

	/**
	 * A sender report without report blocks: 28 bytes
	 */
	private static byte[] buildSenderReport(long ssrc, long wallClockMillis, long rtpTimestamp, long packetCount, long octetCount)
	{
		// Byte 2, the high byte of the length, stays 0.
		byte[] b = new byte[28];
		b[0] = (byte)0x80; // version 2, no padding, no report blocks
		b[1] = (byte)RTCP_SR;
		b[3] = 6; // length in 32 bit words minus one
		BufferUtils.longToByteArray(ssrc, b, 4, 4);
		BufferUtils.longToByteArray(SystemUtils.toNTPTime(wallClockMillis), b, 8, 8);
		BufferUtils.longToByteArray(rtpTimestamp, b, 16, 4);
		BufferUtils.longToByteArray(packetCount, b, 20, 4);
		BufferUtils.longToByteArray(octetCount, b, 24, 4);
		return b;
	}
}
