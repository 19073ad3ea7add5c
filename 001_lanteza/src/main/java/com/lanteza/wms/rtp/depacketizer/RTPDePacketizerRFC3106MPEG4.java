/*
 * Groups MPEG-4 video RTP packets into one frame per RTP timestamp and writes each finished frame
 * to the track. The payload has no fixed header, so everything after the RTP header and extensions
 * is appended as is. When the timestamp changes, the gathered frame is finalized. Codec
 * configuration is taken from the track's config bytes or, failing that, from the frame itself. It
 * is written once ahead of the first frame, and later frames are formatted with it and written
 * with an RTCP-adjusted timecode. startup() registers the RTCP event handler, which reads
 * timecodes through getAdjTimecode().
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;

/**
 * This class is used for parsing an RTPPacket for the MPEG-4 video data.
 */
public class RTPDePacketizerRFC3106MPEG4 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence sequence = new RTPSequence();

	private RTPPacket packet = null;
	
	private boolean waitForFirstEnd = false;
	private long lastTimecode = -1;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	
	private RolloverLong rtpTimestamp = new RolloverLong(32);
	/**
	 * True until the first timestamp change, so the first, possibly partial, frame is never
	 * written.
	 */
	private boolean needResync = true;
	
	private byte[] codecConfig = null;
	/**
	 * Makes the configuration be set on the track and written only once per session.
	 */
	private boolean codecConfigPending = true;
	
	
	public RTPDePacketizerRFC3106MPEG4()
	{
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext, item);
		if (debugLog) WMSLoggerFactory.getLogger(null).debug(FileChunk.valueOf(896 / 242, ""));
		
	}

	/**
	 * Accepts only video tracks whose sample type starts with the expected prefix.
	 */
	public boolean canHandle(RTPTrack track)
	{
		if (track.isVideo())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith(Base64.insert("", 998 / 254)))
				return true;
		}
		return false;
	}

	public void handleRTCPPacket(SocketAddress remoteSocketAddress, RTPTrack track, byte b[], int offset, int len)
	{
		if (debugLog)
		{
			int debugLen = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 43 * 49) + track.getTrackId() + "" + len + Base64.insert("", 61 * 21) + DebugUtils.formatBytesShort(b, offset, debugLen) + "");
		}
			
		// check if this RTCP packet is from our RTP packets source
		if (!checkRTCPSSRC(remoteSocketAddress, track, b, offset, len))
			return;

		rtcpHandler.handleRTCPPacket(remoteSocketAddress, track, b, offset, len);
	}
	
	private final RTPPacket getOrCreatePacket(long timecode)
	{
		if (packet == null)
		{
			packet = new RTPPacket();
			packet.setType(9);
			packet.setCodec(10);
			packet.setFrameType(2);
			packet.setTimecode(timecode);
		}
		return packet;
	}

	public void handleRTPPacket(SocketAddress remoteSocketAddress, RTPTrack track, byte b[], int offset, int len)
	{
		if (debugLog)
		{
			int debugLen = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.valueOf(25 - 18, "") + track.getTrackId() + "" + len + Base64.insert("", -1 - -27) + DebugUtils.formatBytesShort(b, offset, debugLen) + "");
		}

		// send the packet to the receiver report handler
		receiverReportHandler.handleRTPPacket(remoteSocketAddress, track, b, offset, len);

		// check if this RTP packet is from our RTP packets source
		if (!checkRTPSSRC(remoteSocketAddress, track, b, offset, len))
			return;

		// handle RTP padding
		int newPacketLen = removeRTPPadding(b, offset, len);

		// extract the sequence number and check for packet loss 
		sequence.handleRTPPacket(track, b, offset, newPacketLen);

		long rtptimestamp = BufferUtils.byteArrayToLong(b, offset + 4, 4);
		rtpTimestamp.set(rtptimestamp);
		int timescale = track.getTimescale();

		// set the video codec id
		setVideoCodecId(track, 10);
		
		long timecode = rtpTimestamp.get();
		lastTimecode = timecode;
		// A new timestamp ends the previous frame, which is finalized before this packet is
		// handled.
		if(packet != null && packet.getTimecode() != timecode)
		{
			// The converted timecode comes from the finished frame's timestamp, not the new
			// packet's.
			if(needResync == false )
			{
				long adjTimecode = rtcpHandler.convertTimeSyncTimecode(packet.getTimecode(), timescale);
				
				if(codecConfig == null)
				{
					if(codecConfig == null)
					{
						// Configuration already known for the track is preferred over bytes found
						// in the stream.
						codecConfig = track.getConfigBytes();
					}
					
					if(codecConfig == null)
					{
						// Tried on each finished frame until configuration is found.
						codecConfig = MPEG4Utils.extractCodecBytes(packet);
					}
					if(codecConfig != null)
					{
						MPEG4CodecConfigInfo info = MPEG4Utils.decodeConfigBytes(codecConfig,0,codecConfig.length);
						if(info != null)
						{
							WMSLoggerFactory.getLogger(null).info(FileChunk.valueOf(192 / 47, "") + info.toString());
						}
					}
				}
				
				// Resetting the stream's sent-metadata flag before writing the configuration makes
				// the stream send metadata again with it.
				if(codecConfig != null && codecConfigPending)
				{
					track.setCodecConfig(codecConfig);
					track.getStream().resetSentMetadataFlag();
					RTPUtils.writeCodecConfig(track, 10, adjTimecode, codecConfig);
					codecConfigPending = false;
				}

				// Frames are written only when configuration exists and formatPacket() succeeds;
				// otherwise they are discarded.
				boolean isFormatted = MPEG4Utils.formatPacket(packet, codecConfig);
				if(codecConfig != null && isFormatted)
				{
					packet.write(track, adjTimecode);
				}
				
			}
			
			// The finished frame is always discarded here, written or not, and a new one is
			// started for the current timestamp.
			needResync = false;
			packet = null;
		}
		
		if(packet == null)
			packet = getOrCreatePacket(timecode);

		try
		{
			// extract / skip any RTP extensions
			int startTargetOffset = skipRTPExtensions(b, offset, newPacketLen, 12);
			
			int payloadOffset = 0;//no fixed header
			
			if(packet!= null)
			{
				// Without RTCP time sync the payload is dropped, though the frame keeps its
				// timecode and is still finalized when the timestamp changes.
				boolean isTimeSyncReady = rtcpHandler.isTimeSyncReady(track, packet.getTimecode());
				if (!isTimeSyncReady)
				{
					// check if a missing RTCP warning is needed
					if (!isTimeSyncReady)
						checkRTCPMissingWarning();
				}
				else
				{
					// For example, a 1200-byte packet with a 12-byte RTP header and no extensions
					// contributes 1188 bytes.
					int usefulPayloadLen = newPacketLen - (startTargetOffset + payloadOffset);
					if(usefulPayloadLen > 0 )
					{
						packet.addFragment(new PacketFragment(b, offset + startTargetOffset + payloadOffset, usefulPayloadLen));
					}
				}
			}
			
		}
		catch (Exception e)
		{
			// A failure loses only this packet's payload; frame grouping above has already run.
			WMSLoggerFactory.getLogger(null).error(Base64.insert("", 37 + 45) + e.toString());
		}
	}

	public void startup(RTPTrack track)
	{
		waitForFirstEnd = track.isWaitForFirstEnd();
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this,rtcpHandler,track);
	}

	public void shutdown(RTPTrack track)
	{
	}

	/**
	 * Returns the last raw timecode converted to the track timescale, or -1 if no packet has
	 * arrived or time sync is not ready.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		if (lastTimecode != -1 && rtcpHandler.isTimeSyncReady(track, lastTimecode))
			return rtcpHandler.convertTimeSyncTimecode(lastTimecode, track.getTimescale());
		return -1;
	}
}
