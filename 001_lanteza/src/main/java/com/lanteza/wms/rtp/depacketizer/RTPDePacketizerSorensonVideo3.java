/*
 * Receives the RTP and RTCP packets of a video track accepted by canHandle and handles each RTP
 * packet as follows. It checks the SSRC, strips the padding, records the sequence number and
 * unrolls the 32-bit RTP timestamp into timecode. It then prints the payload and reads three flag
 * bits from the start of the payload. startup registers this object as the timecode provider for
 * RTCP events. getAdjTimecode converts the latest timecode through rtcpHandler once time sync is
 * ready.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public class RTPDePacketizerSorensonVideo3 extends RTPDePacketizerVideoBase
		implements
			IRTPDePacketizer,
			IRTPTimecodeProvider
{
	private RTPSequence sequence = new RTPSequence();
	/**
	 * Stays -1 until the first RTP packet passes the SSRC check, and getAdjTimecode returns -1
	 * while it does.
	 */
	private long timecode = -1;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	/**
	 * Takes each 32-bit RTP timestamp through set, and get gives the value stored in timecode.
	 */
	private RolloverLong timestamp = new RolloverLong(32);
	private boolean waitForFirstEnd = false;

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem depacketizerItem)
	{
		super.init(rtpContext, depacketizerItem);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 39 * 47));
	}

	@Override
	public boolean canHandle(RTPTrack track)
	{
		if (track.isVideo())
		{
			String sampleType = track.getSampleType();
			if (sampleType!=null && sampleType.toLowerCase().startsWith(Base64.insert("", -38 - -52)))
				return true;
		}
		return false;
	}

	@Override
	public void handleRTCPPacket(SocketAddress addr, RTPTrack track, byte[] data, int offset, int length)
	{

		if (debugLog)
		{
			int traceCount = Math.min(length,16);
			WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 63 * 57)+track.getTrackId()+""+length+Base64.insert("", 15 * 19)+DebugUtils.formatBytesShort(data, offset, traceCount)+"");
		}

		// RTCP packets from another SSRC are dropped here, before they reach the shared
		// rtcpHandler.
		if (!checkRTCPSSRC(addr, track, data, offset, length))
			return;

		rtcpHandler.handleRTCPPacket(addr, track, data, offset, length);
	}

	@Override
	public void handleRTPPacket(SocketAddress addr, RTPTrack track, byte[] data, int offset, int length)
	{
	
		if (debugLog)
		{
			int traceCount = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.valueOf(23 * 3, "")+track.getTrackId()+""+length+Base64.insert("", 844 / 241)+DebugUtils.formatBytesShort(data, offset, traceCount)+"");
		}

		// Runs before the SSRC check, so the receiver report handler also sees packets that the
		// check drops.
		receiverReportHandler.handleRTPPacket(addr, track, data, offset, length);

		if (!checkRTPSSRC(addr, track, data, offset, length))
			return;

		// The returned length excludes the padding bytes, and every later read is bounded by
		// payloadLength instead of length.
		int payloadLength = removeRTPPadding(data, offset, length);

		sequence.handleRTPPacket(track, data, offset, payloadLength);
		
		// Reads the 32-bit timestamp field, which sits at bytes 4 to 7 of the fixed RTP header.
		long rtpTimecode = BufferUtils.byteArrayToLong(data, offset + 4, 4); 
		timestamp.set(rtpTimecode);
		timecode = timestamp.get();
		
		int timescale = track.getTimescale();	
		
		setVideoCodecId(track, 2);
			
		try
		{
			System.out.println(DebugUtils.formatBytes(data, offset, Math.min(payloadLength, 128)));
			
			System.out.println(Base64.insert("", 682 / 101)+timestamp.get()+Base64.insert("", 209 / 39)+payloadLength+FileChunk.valueOf(-28 - -6, "")+sequence.longValue());
			int tempSize = 0;
			// Starts at 12, the fixed RTP header size, and returns the payload start relative to
			// offset.
			int pos = skipRTPExtensions(data, offset, payloadLength, 12);
			
			BitReader reader = new BitReader(data, offset + payloadLength);
			// The reader counts bits from the start of the array, so the byte position is shifted
			// left by 3; for example, offset 0 and pos 12 skip 96 bits.
			reader.skip((offset+pos+tempSize) << 3);
			
			// Skips one bit and then reads three single-bit flags in order.
			reader.skip(1);
			int reconstructFlag = reader.getInt(1);
			int truemotionFlag = reader.getInt(1); 
			int cbpVlcIndex = reader.getInt(1); 
		}
		catch (Exception e)
		{			
			WMSLoggerFactory.getLogger(null).error(FileChunk.valueOf(31 * 45, "")+e.toString());
		}

	}

	@Override
	public void startup(RTPTrack track)
	{
		waitForFirstEnd = track.isWaitForFirstEnd();
		
		rtcpEventHandler.setTimecodeProvider(this);
		
		rtcpHandler.addEventListener(rtcpEventHandler);
		
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);		
	}

	@Override
	public void shutdown(RTPTrack track)
	{
	}

	
	///
	// IRTPTimecodeProvider
	///
		
	@Override
	public long getAdjTimecode(RTPTrack track)
	{
		// Returns -1 until a timecode exists and RTCP time sync is ready for it.
		if (timecode == -1 || !rtcpHandler.isTimeSyncReady(track, timecode))
			return -1;
		
		return rtcpHandler.convertTimeSyncTimecode(timecode, track.getTimescale());
	}
}
