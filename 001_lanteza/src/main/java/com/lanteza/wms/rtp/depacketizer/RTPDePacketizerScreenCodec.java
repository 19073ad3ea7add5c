/*
 * Reassembles frames from RTP packets whose first payload byte carries start-of-frame,
 * end-of-frame, frame-type and codec bits, and writes each complete frame straight to the track.
 * handleRTPPacket collects payloads through getOrCreatePacket. Any sequence break discards data
 * until a start-of-frame packet arrives. On end-of-frame the frame is written with an
 * RTCP-synchronized timecode, but only if time sync is ready; otherwise it is dropped. RTCP
 * packets feed rtcpHandler, and startup registers this object as the timecode provider used by
 * getAdjTimecode.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public class RTPDePacketizerScreenCodec extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{

	private RTPSequence sequence = new RTPSequence();
	/**
	 * Latest RTP timestamp, set for every packet that passes the SSRC check, even packets that are
	 * later discarded.
	 */
	private long adjTimecodeBase = -1;
	private RTCPEventHandlerGeneric timecodeEventHandler = new RTCPEventHandlerGeneric();
	private RolloverLong timestamp = new RolloverLong(32);
	private boolean waitForFirstEnd = false;
	/**
	 * Frame under assembly; reset to null after each write, drop or sequence break.
	 */
	private RTPPacket packet = null;
	/**
	 * -1 makes the very first packet count as a sequence break, so assembly begins at a
	 * start-of-frame.
	 */
	private long lastSequence = -1;
	private boolean waitForKeyFrame = true;

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext, item);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.valueOf(618 / 203, ""));
	}

	/**
	 * Accepts video tracks whose sample type starts, case-insensitively, with a fixed prefix; a
	 * null sample type is rejected.
	 */
	public boolean canHandle(RTPTrack rtpTrack)
	{
		if (rtpTrack.isVideo())
		{
			String sampleType = rtpTrack.getSampleType();
			if ( sampleType != null && sampleType.toLowerCase().startsWith(FileChunk.valueOf(-39 - 43, "")))
				return true;
		}

		return false;
	}

	public void handleRTCPPacket(SocketAddress socketAddress, RTPTrack rtpTrack, byte[] rtcp, int offset, int len)
	{
		if (debugLog)
		{
			int maxLen = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 1474 / 235) + rtpTrack.getTrackId() + "" + len + Base64.insert("", 347 / 100) + DebugUtils.formatBytesShort(rtcp, offset, maxLen) + "");
		}

		if (!checkRTCPSSRC(socketAddress, rtpTrack, rtcp, offset, len))
			return;

		rtcpHandler.handleRTCPPacket(socketAddress, rtpTrack, rtcp, offset, len);

		return;
	}

	private final void clearPacket()
	{
		packet = null;
	}

	/**
	 * The codec bits map 0 to 3 and every other value to 6. Only the first call per frame sets the
	 * timecode and frame type.
	 */
	private final RTPPacket getOrCreatePacket(long timecode, int codec, int frameType)
	{
		if (packet == null)
		{
			packet = new RTPPacket();
			packet.setType(9);
			packet.setCodec(codec == 0 ? 3 : 6);
			packet.setFrameType(frameType);
			packet.setTimecode(timecode);;
		}
		return packet;
	}

	public void handleRTPPacket(SocketAddress socketAddress, RTPTrack rtpTrack, byte[] rtp, int offset, int len)
	{
		if (debugLog)
		{
			int maxLen = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.insert("", -41 - -50) + rtpTrack.getTrackId() + "" + len + FileChunk.valueOf(375 / 99, "") + DebugUtils.formatBytesShort(rtp, offset, maxLen) + "");
		}

		receiverReportHandler.handleRTPPacket(socketAddress, rtpTrack, rtp, offset, len);

		if (!checkRTPSSRC(socketAddress, rtpTrack, rtp, offset, len))
			return;

		len = removeRTPPadding(rtp, offset, len);
		sequence.handleRTPPacket(rtpTrack, rtp, offset, len);
		long rtpTimestamp = BufferUtils.byteArrayToLong(rtp, offset + 4, 4);
		timestamp.set(rtpTimestamp);
		adjTimecodeBase = timestamp.get();
		int timescale = rtpTrack.getTimescale();

		try
		{
			int offsetIn = 0;
			len -= offsetIn;
			offsetIn += 12; // skip RTP header
			offsetIn = skipRTPExtensions(rtp, offset, len, offsetIn);

			// Payload header bits: 0x40 marks start of frame and 0x20 end of frame, bits 3-4 give
			// the frame type and bits 1-2 the codec. Example: 0x6A is start and end, with frame
			// type 1 and codec bits 1.
			boolean isStartFrame = (rtp[offset + offsetIn + 0] & 0x40) == 0x40;
			boolean isEndFrame = (rtp[offset + offsetIn + 0] & 0x20) == 0x20;
			int frameType = rtp[(offset + offsetIn + 0)] >> 3 & 0x03;
			int codecId = rtp[(offset + offsetIn + 0)] >> 1 & 0x03;

			// Frame data begins after a 2-byte payload header.
			offsetIn++;
			offsetIn++; // toss one byte

			setVideoCodecId(rtpTrack, codecId == 0 ? 3 : 6);

			RTPPacket appPacket = null;

			// This also fires for the first packet, because lastSequence starts at -1.
			if (lastSequence == -1 || (lastSequence + 1) != sequence.longValue())
			{
				// wait for entire frame when sequence does not match
				waitForKeyFrame = true;
				clearPacket();
			}

			// first packet in sequence is start of frame
			if (waitForKeyFrame && isStartFrame)
				waitForKeyFrame = false;

			if (waitForKeyFrame)
			{
				clearPacket();
			}
			else
			{
				appPacket = getOrCreatePacket(timestamp.get(), codecId, frameType);
				appPacket.addFragment(new PacketFragment(rtp, offset + offsetIn, len - offsetIn));

			}

			if (appPacket != null && isEndFrame)
			{

				// Without RTCP time sync the complete frame is dropped.
				boolean timecodeOK = rtcpHandler.isTimeSyncReady(rtpTrack, appPacket.getTimecode());
				if (!timecodeOK)
				{
					clearPacket();

					if (!timecodeOK)
						checkRTCPMissingWarning();

				}
				else
				{
					long adjTimecode = rtcpHandler.convertTimeSyncTimecode(timestamp.get(), timescale);

					if (debugLog)
						appPacket.setDebugLog(true);

					// Writes straight to the track instead of going through sendPacket.
					appPacket.write(rtpTrack, adjTimecode);
					clearPacket();
				}
			}

			// Updated for every packet, including discarded ones, so only real breaks trigger
			// waiting; after an exception it is not updated.
			lastSequence = sequence.longValue();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.insert("", 32 - 20) + e.toString());
		}
	}

	public void startup(RTPTrack rtpTrack)
	{
		waitForFirstEnd = rtpTrack.isWaitForFirstEnd();

		timecodeEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(timecodeEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}

	public void shutdown(RTPTrack rtpTrack)
	{
	}

	/**
	 * Returns -1 until a packet has arrived and time sync is ready for its timestamp.
	 */
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		if (adjTimecodeBase != -1)
		{
			if (rtcpHandler.isTimeSyncReady(rtpTrack, adjTimecodeBase))
			{
				return rtcpHandler.convertTimeSyncTimecode(adjTimecodeBase, rtpTrack.getTimescale());
			}
		}
		return -1;
	}

}
