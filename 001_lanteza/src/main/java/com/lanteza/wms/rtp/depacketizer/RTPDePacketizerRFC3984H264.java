/*
 * Rebuilds H.264 access units from RTP payloads that hold single NAL units, STAP-A aggregates or
 * FU-A fragments, and writes each NAL with a 4-byte big-endian length prefix. handleRTPPacket
 * groups the payloads of all packets that share an RTP timestamp into pendingPacket. When the
 * timestamp changes, it passes the finished packet to sendPacket. sendPacket holds each packet
 * back by one call, so a held packet can get a corrected timecode when the next one has a lower
 * timecode. Sequence gaps put the parser into a discard state that ends at the next timestamp
 * change. RTCP packets feed rtcpHandler, which getAdjTimecode uses once startup has registered
 * this object as timecode provider.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerRFC3984H264 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * Its longValue is compared against lastSequence to detect lost, late or duplicate packets.
	 */
	private RTPSequence sequence = new RTPSequence();
	/**
	 * Frame under assembly for the current RTP timestamp; it is null between frames and is created
	 * by ensurePacket when the first payload is stored.
	 */
	private RTPPacket pendingPacket = null;
	private byte[] scratchBuffer = null;
	private byte[] frameBuffer = null;
	private Object lock = new Object();
	/**
	 * RTP timestamp of the last accepted packet, or -1 before any; getAdjTimecode converts it.
	 */
	private long syncTimecode = -1;
	/**
	 * -1 means no packet has been accepted yet, so the first packet is never treated as a gap.
	 */
	private long lastSequence = -1;
	/**
	 * While true, packets are discarded until one with a new RTP timestamp arrives.
	 */
	private boolean waitForKeyFrame = false;
	private int skippedPackets = 0;
	private boolean unusedFlag = false;
	/**
	 * Running byte count of the NAL being rebuilt from FU-A pieces, including its 1-byte
	 * reconstructed header.
	 */
	private int fragmentLength = 0;
	/**
	 * 5-byte prefix of the open FU-A NAL: 4 length bytes that flushFuaHeader fills in later, then
	 * the rebuilt NAL header.
	 */
	private byte[] fuaHeaderBuffer = null;
	private RTCPEventHandlerGeneric timecodeEventHandler = new RTCPEventHandlerGeneric();
	/**
	 * Holds each packet's 32-bit RTP timestamp; get() is compared with lastTimestamp to find frame
	 * boundaries.
	 */
	private RolloverLong timestamp = new RolloverLong(32);
	/**
	 * Latched: once the track reports codec config, this stays true.
	 */
	private boolean codecConfigFound = false;
	/**
	 * Timecode of the last packet passed to the base sendPacket; used to average a timecode that
	 * goes backwards.
	 */
	private long lastTimecode = -1;
	/**
	 * -1 before the first packet, so the first timestamp seen does not count as a new frame.
	 */
	private long lastTimestamp = -1;
	/**
	 * Packet held back by sendPacket until the next one arrives.
	 */
	private RTPPacket previousPacket = null;
	/**
	 * Number of sequence gaps seen without an accepted in-order packet between them; above 30 it
	 * forces the discard state.
	 */
	private int consecutiveLostCount = 0;
	private WMSLoggingThrottle logThrottle = new WMSLoggingThrottle();
	/**
	 * When true, payloads are stored unparsed and start codes are turned into lengths in
	 * sendPacket.
	 */
	private boolean fragmentOnly = false;
	/**
	 * Size limit for a pending frame; 0 turns the check off.
	 */
	private long maxPacketSize = 0;

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext, item);
		
		// The current field values serve as defaults when the properties are absent.
		fragmentOnly = properties.getPropertyBoolean(FileChunk.valueOf(1553 / 222, ""), fragmentOnly);
		maxPacketSize = properties.getPropertyLong(Base64.insert("", 5 - 29), maxPacketSize);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 63 * 31));
	}

	public boolean canHandle(RTPTrack rtpTrack)
	{
		return rtpTrack.isVideo();
	}

	public void handleRTCPPacket(SocketAddress socketAddress, RTPTrack rtpTrack, byte[] rtcp, int offset, int len)
	{
		if (debugLog)
		{
			int maxLen = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.valueOf(1420 / 247, "") + rtpTrack.getTrackId() + "" + len + FileChunk.valueOf(-54 - 4, "") + DebugUtils.formatBytesShort(rtcp, offset, maxLen) + "");
		}

		if (!checkRTCPSSRC(socketAddress, rtpTrack, rtcp, offset, len))
			return;

		rtcpHandler.handleRTCPPacket(socketAddress, rtpTrack, rtcp, offset, len);

		return;
	}

	@Override
	protected boolean isCodecConfig(RTPTrack rtpTrack)
	{
		if (!codecConfigFound)
			codecConfigFound = rtpTrack.isCodecConfig();

		return codecConfigFound;
	}

	@Override
	protected byte[] getCodecConfig(RTPTrack rtpTrack)
	{
		return rtpTrack.getCodecConfig();
	}

	/**
	 * Writes fragmentLength big-endian into bytes 0-3 of the open FU-A prefix, which completes
	 * that NAL's length field. It is called before any new NAL is added and before a frame is
	 * sent, so the size is final. Example: fragmentLength 1401 gives 00 00 05 79.
	 */
	private final void flushFuaHeader()
	{
		if (fuaHeaderBuffer != null)
		{
			fuaHeaderBuffer[0] = (byte)((fragmentLength >> 24) & 0xFF);
			fuaHeaderBuffer[1] = (byte)((fragmentLength >> 16) & 0xFF);
			fuaHeaderBuffer[2] = (byte)((fragmentLength >> 8) & 0xFF);
			fuaHeaderBuffer[3] = (byte)((fragmentLength) & 0xFF);
		}

		// Clearing the buffer makes repeated calls do nothing until the next FU-A start.
		fuaHeaderBuffer = null;
		fragmentLength = 0;
	}

	/**
	 * Only the first call per frame creates the packet, so its timecode is the timestamp of the
	 * frame's first stored payload.
	 */
	private final void ensurePacket(long timecode)
	{
		if (pendingPacket == null)
		{
			int frameType = 1;
			pendingPacket = new RTPPacket();
			pendingPacket.setType(9);
			pendingPacket.setCodec(7);
			pendingPacket.setFrameType(frameType);
			pendingPacket.setTimecode(timecode);;
		}
	}

	/**
	 * Builds a log prefix from the stream name, or a fixed text when the track is null, followed
	 * by the current time in the default zone and locale.
	 */
	public static String logTimeContext(RTPTrack rtpTrack)
	{
		String timeContextStr = "";

		Date date = new Date();
		FastDateFormat logDate = FastDateFormat.getInstance(FileChunk.valueOf(119 - 67, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		timeContextStr = (rtpTrack == null ? Base64.insert("", 91 + 84) : rtpTrack.getStream().getStreamName()) + Base64.insert("", 28 + 55) + logDate.format(date) + Base64.insert("", 229 / 65);

		return timeContextStr;
	}

	public static String logContext(RTPTrack rtpTrack)
	{
		String contextStr = "";
		contextStr = (rtpTrack == null ? FileChunk.valueOf(93 - 7, "") : rtpTrack.getStream().getStreamName());
		return contextStr;
	}
	
	public void handleRTPPacket(SocketAddress socketAddress, RTPTrack rtpTrack, byte[] rtp, int offset, int len)
	{
		if (debugLog)
		{
			int maxLen = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.valueOf(5 - 20, "") + rtpTrack.getTrackId() + "" + len + FileChunk.valueOf(13 + 29, "") + DebugUtils.formatBytesShort(rtp, offset, maxLen) + "");
		}

		// The receiver report handler sees every packet, including those the SSRC check rejects.
		receiverReportHandler.handleRTPPacket(socketAddress, rtpTrack, rtp, offset, len);

		if (!checkRTPSSRC(socketAddress, rtpTrack, rtp, offset, len))
			return;

		// From here on, len excludes the RTP padding bytes.
		len = removeRTPPadding(rtp, offset, len);
		sequence.handleRTPPacket(rtpTrack, rtp, offset, len);
		// Bytes 4-7 of the RTP header hold the timestamp.
		long rtpTimestamp = BufferUtils.byteArrayToLong(rtp, offset + 4, 4);

		timestamp.set(rtpTimestamp);

		setVideoCodecId(rtpTrack, 7);

		try
		{
			boolean marker = (rtp[offset + 1] >> 7 & 0x1) == 1;
			boolean newFrame = false;

			// check if timecode has changed
			if (timestamp.get() != lastTimestamp)
			{
				// A new timestamp means the previous frame is complete: any open FU-A length is
				// closed and the frame is sent.
				if (pendingPacket != null)
				{
					flushFuaHeader();
					sendPacket(rtpTrack, pendingPacket, false);
				}

				pendingPacket = null;

				// newFrame is set only when an earlier timestamp existed, so the very first packet
				// cannot end the discard state.
				if (lastTimestamp >= 0)
					newFrame = true;

				lastTimestamp = timestamp.get();
			}

			if (pendingPacket != null)
			{
				// drop extremely large packets
				if (maxPacketSize > 0 && pendingPacket.getSize() > maxPacketSize)
				{
					WMSLoggerFactory.getLogger(null).warn(FileChunk.valueOf(33 * 31, "") + logContext(rtpTrack) + Base64.insert("", 62 - -52) + pendingPacket.getSize() + Base64.insert("", 614 / 160) + maxPacketSize);
					pendingPacket = null;
				}
			}

			// offsetIn is relative to offset; the 12-byte fixed header comes first, then whatever
			// skipRTPExtensions advances past.
			int offsetIn = 0;
			len -= offsetIn;
			offsetIn += 12; // skip RTP header
			offsetIn = skipRTPExtensions(rtp, offset, len, offsetIn);

			// Packets that share the previous timestamp are dropped. The first packet of a new
			// timestamp ends the wait. lastSequence is set one below it, so the gap check passes;
			// for sequence 500 it becomes 499.
			if (waitForKeyFrame)
			{
				if (!newFrame)
				{
					skippedPackets++;
					pendingPacket = null;

					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + Base64.insert("", 3 * 41) + skippedPackets);

					return;
				}
				else
				{
					syncTimecode = timestamp.get();
					lastSequence = sequence.longValue() - 1;
					waitForKeyFrame = false;
				}
			}
			long currSequence = sequence.longValue();

			// Any sequence other than lastSequence + 1 counts as a gap.
			if (lastSequence != -1 && (lastSequence + 1) != currSequence)
			{
				int unusedCounter = 0;
				consecutiveLostCount++;

				if (consecutiveLostCount > 30)
				{
					int lostFlag = 1;
					waitForKeyFrame = true;
					skippedPackets = 0;

					if (debugLog)
					{
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + Base64.insert("", 25 * 37) + currSequence + FileChunk.valueOf(43 - 7, "") + lastSequence + FileChunk.valueOf(54 + 59, "") + consecutiveLostCount);
					}

				}
				else
				{
					// A late or duplicate packet is dropped without touching lastSequence, but it
					// still raises consecutiveLostCount.
					if (currSequence <= lastSequence)
					{
						if (debugLog)
						{
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + FileChunk.valueOf(47 - -57, "") + currSequence + Base64.insert("", 55 * 21) + lastSequence + FileChunk.valueOf(23 * 37, "") + consecutiveLostCount);
						}
						return;
					}
					else
					{
						// A forward jump means packets are missing, so the current frame cannot be
						// completed.
						int lostFlag = 1;
						waitForKeyFrame = true;
						skippedPackets = 0;
						if (debugLog)
						{
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + Base64.insert("", 1022 / 171) + currSequence + Base64.insert("", 120 - 110) + lastSequence + Base64.insert("", 51 + 111) + consecutiveLostCount);
						}
					}
				}
				if (waitForKeyFrame)
				{
					// The partial frame is dropped. The current sequence is recorded, so the next
					// in-order packet is accepted once the timestamp changes.
					pendingPacket = null;
					lastSequence = sequence.longValue();
					return;
				}
			}

			// Accepted packet: record its position and reset the loss run.
			syncTimecode = timestamp.get();
			lastSequence = sequence.longValue();
			consecutiveLostCount = 0;

			if (offsetIn < len)
			{
				if (fragmentOnly)
				{
					ensurePacket(timestamp.get());
					PacketFragment fragment = new PacketFragment(rtp, offset + offsetIn, len - offsetIn);
					pendingPacket.addFragment(fragment);
				}
				else
				{

					// The low 5 bits of the first payload byte are the NAL unit type.
					int nalUnitType = rtp[offset + offsetIn + 0] & 0x1f;

					if (nalUnitType == 30)
					{
						offsetIn += 12; // skip 12-byte header of NAL type 30
						nalUnitType = rtp[offset + offsetIn + 0] & 0x1f;
					}

					// The NAL, including its header byte, is stored after a 4-byte big-endian
					// length. Example: pktLen 300 gives 00 00 01 2C.
					if (nalUnitType >= 0 && nalUnitType <= 23) // single NAL unit
					{
						int pktLen = len - offsetIn; // RTP header removed previously
						if (debugLog)
						{

							WMSLoggerFactory.getLogger(null).debug(FileChunk.valueOf(-58 - -62, "") + timestamp.get() + FileChunk.valueOf(1585 / 230, "") + pktLen);
						}

						if (pktLen > 0)
						{
							ensurePacket(timestamp.get());
							// Closes any open FU-A before a new NAL is appended, so the earlier
							// NAL keeps its correct length.
							flushFuaHeader();
							byte[] lengthBytes = new byte[4];
							lengthBytes[0] = (byte)((pktLen >> 24) & 0xFF);
							lengthBytes[1] = (byte)((pktLen >> 16) & 0xFF);
							lengthBytes[2] = (byte)((pktLen >> 8) & 0xFF);
							lengthBytes[3] = (byte)((pktLen) & 0xFF);

							PacketFragment fragment2 = new PacketFragment(lengthBytes, 0, lengthBytes.length);
							pendingPacket.addFragment(fragment2);

							PacketFragment fragment = new PacketFragment(rtp, offset + offsetIn, len - offsetIn);
							pendingPacket.addFragment(fragment);
						}
					}
					else if (nalUnitType == 24) // STAP-A unit
					{
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 23 + 101) + timestamp.get());

						//skip trough NAL units
						int maxOffset = len - offsetIn - 1;
						int pos = offset + offsetIn + 1;

						int offsetPos = 0;

						do
						{
							// Fewer than 2 remaining bytes cannot hold another size field.
							if (maxOffset - offsetPos < 2)
								break;
							int len2 = BufferUtils.byteArrayToInt(rtp, pos + offsetPos, 2);
							if (len2 == 0)
								break;

							offsetPos += 2;

							// An oversized entry is skipped, and offsetPos still advances by len2,
							// which ends the loop. Example: maxOffset 100, offsetPos 2, len2 120
							// exceeds 98, so it is skipped and offsetPos becomes 122.
							if (len2 > 0 && len2 <= (maxOffset - offsetPos))
							{
								int naluType = rtp[pos + offsetPos] & 0x1f;

								if (debugLog)
									WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 57 * 17) + timestamp.get() + FileChunk.valueOf(50 + 33, "") + len2);
								// only NAL unit types 1-23 other than 14 are forwarded
								if (naluType >= 1 && (naluType <= 23 && naluType != 14))
								{
									ensurePacket(timestamp.get());
									flushFuaHeader();
									byte[] lengthBytes = new byte[4];
									lengthBytes[0] = (byte)((len2 >> 24) & 0xFF);
									lengthBytes[1] = (byte)((len2 >> 16) & 0xFF);
									lengthBytes[2] = (byte)((len2 >> 8) & 0xFF);
									lengthBytes[3] = (byte)((len2) & 0xFF);

									PacketFragment fragment2 = new PacketFragment(lengthBytes, 0, lengthBytes.length);
									pendingPacket.addFragment(fragment2);

									PacketFragment fragment = new PacketFragment(rtp, pos + offsetPos, len2);
									pendingPacket.addFragment(fragment);
								}
							}
							offsetPos += len2;
						}
						while (offsetPos < maxOffset);
					}
					else if (nalUnitType == 28) //FU-A unit
					{
						// The FU header byte must be present after the indicator.
						if (offsetIn + 1 < len)
						{
							// The S bit is the top bit of the FU header and marks the first
							// fragment.
							boolean startBit = (rtp[offset + offsetIn + 1] >> 7 & 0x1) == 1;

							if (debugLog)
								WMSLoggerFactory.getLogger(null).debug(Base64.insert("", -13 - 36) + timestamp.get() + FileChunk.valueOf(28 + 121, "") + startBit);

							ensurePacket(timestamp.get());
							if (startBit)
							{
								// The rebuilt NAL header combines the indicator's top 3 bits with
								// the FU header's low 5 type bits. fragmentLength starts at the
								// payload after the two FU bytes plus 1 for that header; 1402
								// remaining bytes give 1401.
								flushFuaHeader();
								int indicator = rtp[offset + offsetIn + 0] & 255;
								int fuhdr = rtp[offset + offsetIn + 1] & 255;
								int headerLen = 0;
								int h265_NALU_type = (fuhdr) & 0x1f;
								int header = (indicator & 0xe0) | h265_NALU_type;

								fuaHeaderBuffer = new byte[5];
								fragmentLength = (len - offsetIn - 2) + 1;

								fuaHeaderBuffer[4] = (byte)(header & 0xff);
								PacketFragment fragment2 = new PacketFragment(fuaHeaderBuffer, 0, fuaHeaderBuffer.length);
								pendingPacket.addFragment(fragment2);
							}
							else
							{
								// Continuation and end fragments only add their data bytes to the
								// running length.
								fragmentLength += (len - offsetIn - 2);
							}

							// Fragment data starts after the indicator and FU header bytes.
							PacketFragment fragment = new PacketFragment(rtp, offset + offsetIn + 2, len - offsetIn - 2);
							pendingPacket.addFragment(fragment);
						}
					}
					else if (nalUnitType == 25) //STAP-B unit
					{
						// STAP-B, MTAP16, MTAP24 and FU-B payloads are not stored; each case only
						// logs a throttled warning.
						if (logThrottle.doLog())
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(FileChunk.valueOf(895 / 156, ""));

					}
					else if (nalUnitType == 26) //MTAP16 unit
					{
						if (logThrottle.doLog())
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(Base64.insert("", 87 - 25));
					}
					else if (nalUnitType == 27) //MTAP24 unit
					{
						if (logThrottle.doLog())
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(FileChunk.valueOf(22 + 83, ""));
					}
					else if (nalUnitType == 29) //FU-B unit
					{
						if (logThrottle.doLog())
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(FileChunk.valueOf(1100 / 232, ""));
					}
				}
			}

		}
		catch (Exception e)
		{
			// The failed packet is lost, and the state fields keep whatever values they had
			// reached.
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(FileChunk.valueOf(-15 - 2, "") + e.toString());
			e.printStackTrace();
		}
	}

	public void startup(RTPTrack rtpTrack)
	{
		// The track decides whether parsing starts in the discard state.
		waitForKeyFrame = rtpTrack.isWaitForFirstEnd();

		timecodeEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(timecodeEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}

	public void shutdown(RTPTrack rtpTrack)
	{
	}

	/**
	 * Returns -1 until a packet has been accepted and rtcpHandler reports time sync ready for its
	 * timestamp.
	 */
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		if (syncTimecode != -1)
		{
			if (rtcpHandler.isTimeSyncReady(rtpTrack, syncTimecode))
			{
				return rtcpHandler.convertTimeSyncTimecode(syncTimecode, rtpTrack.getTimescale());
			}
		}
		return -1;
	}

	/**
	 * Passes on the previously held packet and holds the new one, so the first call sends nothing.
	 * If the new packet's timecode is lower, the held packet gets the average of lastTimecode and
	 * the new timecode. Its original value goes into the timeoffset, in converted units. Example:
	 * lastTimecode 9000, held 12000, new 10800 gives 9900 and offset conv(12000) - conv(9900).
	 */
	@Override
	protected void sendPacket(RTPTrack rtpTrack, RTPPacket rtpPacket, boolean flush)
	{
		if (fragmentOnly)
			rtpPacket.h264StartCodesToLengths();

		RTPPacket sendPacket = null;

		if (previousPacket != null)
		{
			sendPacket = previousPacket;
			long prevTimecode, currTimecode;
			prevTimecode = sendPacket.getTimecode();
			currTimecode = rtpPacket.getTimecode();

			if (currTimecode < prevTimecode)
			{
				long newTimecode = currTimecode;
				long oldTimecode = prevTimecode;

				if (lastTimecode != -1)
					newTimecode = (lastTimecode + currTimecode) / 2;

				int timescale = rtpTrack.getTimescale();

				long newTimecodeMS = rtcpHandler.convertTimeSyncTimecode(newTimecode, timescale);
				long oldTimecodeMS = rtcpHandler.convertTimeSyncTimecode(oldTimecode, timescale);

				//use current timecode for offset
				sendPacket.setTimecode(newTimecode);
				sendPacket.setTimeoffset(oldTimecodeMS - newTimecodeMS);

			}
		}

		previousPacket = rtpPacket;

		if (sendPacket != null)
		{
			lastTimecode = sendPacket.getTimecode();
			super.sendPacket(rtpTrack, sendPacket, flush);
		}

		return;
	}

}
