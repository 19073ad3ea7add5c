package com.lanteza.wms.rtp.packetizer;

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
	public static final long NTP_EPOCH_OFFSET = 2208988800L; // seconds from 1900 to 1970

	protected long reportInterval = 5000;
	protected long lastReportTime = -1;

	public void init(IApplicationInstance appInstance, RTPSession rtpSession, IRTPPacketizer packetizer)
	{
	}

	public int sendRTCP(OutputStream outputStream, IRTPPacketizer packetizer, IMediaStream stream, RTPTrack track, AMFPacket amfPacket, long timecode)
	{
		long now = System.currentTimeMillis();
		if (lastReportTime != -1 && now - lastReportTime < reportInterval)
			return 0;
		if (track == null || !track.isRTCP())
			return 0;

		int timescale = track.getTimescale();
		if (timescale <= 0)
			timescale = 1000;
		long rtpTimestamp = (timecode * timescale) / 1000L;

		byte[] report = buildSenderReport(track.getSSRC(), now, rtpTimestamp, packetizer.getPacketCount(), packetizer.getRTCPOctetCount());
		lastReportTime = now;
		return track.sendRCTPMessage(outputStream, report, 0, report.length);
	}

	/**
	 * A sender report without report blocks: 28 bytes
	 */
	public static byte[] buildSenderReport(long ssrc, long wallClockMillis, long rtpTimestamp, long packetCount, long octetCount)
	{
		byte[] b = new byte[28];
		b[0] = (byte)0x80; // version 2, no padding, no report blocks
		b[1] = (byte)RTCP_SR;
		b[2] = 0;
		b[3] = 6; // length in 32 bit words minus one
		putInt(b, 4, ssrc);
		long seconds = wallClockMillis / 1000L + NTP_EPOCH_OFFSET;
		long fraction = ((wallClockMillis % 1000L) << 32) / 1000L;
		putInt(b, 8, seconds);
		putInt(b, 12, fraction);
		putInt(b, 16, rtpTimestamp);
		putInt(b, 20, packetCount);
		putInt(b, 24, octetCount);
		return b;
	}

	private static void putInt(byte[] b, int offset, long value)
	{
		b[offset] = (byte)((value >> 24) & 0xff);
		b[offset + 1] = (byte)((value >> 16) & 0xff);
		b[offset + 2] = (byte)((value >> 8) & 0xff);
		b[offset + 3] = (byte)(value & 0xff);
	}
}
