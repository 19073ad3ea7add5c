/*
 * Reassembles video frames from RTP packets. After the SSRC check, padding removal and timestamp
 * unrolling, it parses the payload descriptor and appends the remaining bytes as a fragment of the
 * current RTPPacket. A packet with the RTP marker bit closes the frame and passes it to the base
 * class's sendPacket. A forward gap in sequence numbers discards the partial frame and drops
 * packets until a marker packet arrives, while an older packet is dropped alone. keyTimecode holds
 * the timestamp of the last accepted packet and is what getAdjTimecode converts.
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

public class RTPDePacketizerVP8 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	public final static int FLAGS_ISFIRST = 0x80;
	public final static int FLAGS_ISLAST = 0x40;
	public final static int FLAGS_ISKEY = 0x01;
		
	private RTPSequence sequence = new RTPSequence();
	/**
	 * The frame under assembly. ensurePacket creates it at the first fragment, and it is cleared
	 * after it is sent or when a gap starts a resync.
	 */
	private RTPPacket packet = null;
	private byte[] cachedBytes = null;
	private byte[] pendingBytes = null;
	private Object lock = new Object();
	/**
	 * Timestamp of the last accepted packet, or of the marker packet that ended a resync, and -1
	 * before either.
	 */
	private long keyTimecode = -1;
	/**
	 * Extended sequence number of the last packet taken, or -1 before the first. Each new packet
	 * is compared against it to find gaps.
	 */
	private long lastSequence = -1;
	/**
	 * While true, every packet is discarded until one carries the marker bit.
	 */
	private boolean waitingForSync = false;
	private int frameCount = 0;
	private boolean unusedFlag = false;
	private int unusedCount = 0;
	private byte[] scratchBytes = null;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RolloverLong timestamp = new RolloverLong(32);
	private boolean unusedFlag2 = false;
	private long lastTimecode = -1;
	private long syncTimecode = -1;
	private RTPPacket pendingPacket = null;
	/**
	 * Counts gaps since the last in-order packet and goes back to 0 only when a packet is
	 * accepted.
	 */
	private int lossCount = 0;
	private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem depacketizerItem)
	{
		super.init(rtpContext, depacketizerItem);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.valueOf(17 * 15, ""));
	}

	@Override
	public boolean canHandle(RTPTrack track)
	{
		if (track.isVideo())
		{
			String sampleType = track.getSampleType();
			if (sampleType!=null && sampleType.toLowerCase().startsWith(FileChunk.valueOf(-13 - -43, "")))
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
			WMSLoggerFactory.getLogger(null).debug(FileChunk.valueOf(492 / 137, "")+track.getTrackId()+""+length+Base64.insert("", 29 * 31)+DebugUtils.formatBytesShort(data, offset, traceCount)+"");
		}

		if (!checkRTCPSSRC(addr, track, data, offset, length))
			return;
	
		rtcpHandler.handleRTCPPacket(addr, track, data, offset, length);
	}
	
	/**
	 * Keeps an existing packet, so the frame timecode stays that of its first fragment.
	 */
	private final void ensurePacket(long timecode)
	{
		if (packet == null)
		{ 
			packet = new RTPPacket();
			packet.setType(9);
			packet.setCodec(8);
			packet.setFrameType(2);
			packet.setTimecode(timecode);
		}		
	}
	
	/**
	 * Builds a debug prefix from the stream name, or a fixed text when track is null, plus the
	 * current time formatted in the system's default zone and locale.
	 */
	public static String logTimeContext(RTPTrack track)
	{
		String debugStr = "";
		
		Date today = new Date();
		FastDateFormat formatter = FastDateFormat.getInstance(FileChunk.valueOf(9 + 120, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		
		debugStr += track==null?FileChunk.valueOf(39 * 19, ""):track.getStream().getStreamName();
		debugStr += Base64.insert("", 803 / 121);
		debugStr += formatter.format(today);
		debugStr += Base64.insert("", 61 - 1);
		
		return debugStr;
	}

	@Override
	public void handleRTPPacket(SocketAddress addr, RTPTrack track, byte[] data, int offset, int length)
	{
		if (debugLog)
		{
			int traceCount = Math.min(length,16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.valueOf(57 * 5, "")+track.getTrackId()+""+length+Base64.insert("", 514 / 137)+DebugUtils.formatBytesShort(data, offset, traceCount)+"");
		}

		receiverReportHandler.handleRTPPacket(addr, track, data, offset, length);
		
		if (!checkRTPSSRC(addr, track, data, offset, length))
			return;
		
		int payloadLength = removeRTPPadding(data, offset, length);

		sequence.handleRTPPacket(track, data, offset, payloadLength);
		
		long rtpTimecode = BufferUtils.byteArrayToLong(data, offset + 4, 4); 
		timestamp.set(rtpTimecode);
		
		setVideoCodecId(track, 8);	
		
		try
		{
			int pos = skipRTPExtensions(data, offset, payloadLength, 12);
										
			boolean isLast = false;
			// Bit 7 of the second RTP header byte is the marker bit, which is used here as the
			// end-of-frame flag.
			isLast = ((data[offset+1]>>7)&0x01)==1;
			
			if (waitingForSync)
			{
				// The marker ends the broken frame, so the next packet begins a new frame and is
				// compared against this sequence number.
				if (isLast)
				{
					keyTimecode = timestamp.get();
					lastSequence = sequence.longValue();
					waitingForSync = false;
				}
				
				frameCount++;
				packet = null;
					
				if (debugLog)
					WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+Base64.insert("", 12 + 94)+frameCount);
			}
			else
			{
				long sequenceLong = sequence.longValue();
				// Any number other than last + 1 is a gap. For example, with a last value of 100,
				// a packet numbered 102 is a forward gap and a packet numbered 99 is older.
				if (lastSequence != -1 && lastSequence+1 != sequenceLong)
				{
					lossCount++;
					if (lossCount > 30)
					{
						waitingForSync = true;
						frameCount = 0;
						
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+FileChunk.valueOf(88 + 96, "")+sequenceLong+FileChunk.valueOf(49 * 63, "")+lastSequence+Base64.insert("", 364 / 92)+lossCount);
					}
					else
					{
						// An older or duplicate packet is dropped without changing lastSequence or
						// starting a resync.
						if (sequenceLong <= lastSequence)
						{
							if (debugLog)
								WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+Base64.insert("", 27 * 43)+sequenceLong+Base64.insert("", -3 - -28)+lastSequence+FileChunk.valueOf(57 * 33, "")+lossCount);
							return;
						}
						
						// A forward gap means fragments were lost, so the partial frame is
						// discarded and assembly waits for the next marker.
						waitingForSync = true;
						frameCount = 0;
						
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+FileChunk.valueOf(202 / 60, "")+sequenceLong+Base64.insert("", 43 * 45)+lastSequence+Base64.insert("", 25 * 11)+lossCount);
					}
					
					if (waitingForSync)
					{
						packet = null;
						lastSequence = sequence.longValue();
						return;			
					}
				}
				
				keyTimecode = timestamp.get();
				lastSequence = sequence.longValue();

				lossCount = 0;

				// enter the vp8 depacketizer
				int vpos = pos;
				if (vpos < payloadLength)
				{
					// the payload descriptor (X, R, N, S, R, partition index) and the extension bytes that X announces
					byte descriptor = data[offset+vpos];
					vpos++;
					// With the X bit set, an extension byte follows. Its 0x80 bit adds a picture
					// ID of 2 bytes if that ID's top bit is set and 1 byte otherwise, 0x40 adds
					// one byte, and 0x30 shares one byte. For example, descriptor 0x90 with
					// extension 0x80 and ID byte 0x81 moves vpos to pos + 4.
					if ((descriptor & 0x80) != 0 && vpos < payloadLength)
					{
						byte extension = data[offset+vpos];
						vpos++;
						if ((extension & 0x80) != 0 && vpos < payloadLength)
							vpos += (data[offset+vpos] & 0x80) != 0 ? 2 : 1;
						if ((extension & 0x40) != 0)
							vpos++;
						if ((extension & 0x30) != 0)
							vpos++;
					}
					// the VP8 header at the start of partition 0 marks a key frame by a cleared lowest bit
					boolean isKey = (descriptor & 0x17) == 0x10 && vpos < payloadLength && (data[offset+vpos] & 0x01) == 0;
					// A packet with no bytes after the descriptor adds no fragment, and its marker
					// does not close the frame.
					if (vpos < payloadLength)
					{
						ensurePacket(timestamp.get());
						// A key frame sets frame type 1, and later fragments keep it because
						// ensurePacket reuses the packet.
						if (isKey)
							packet.setFrameType(1);
						PacketFragment fragment = new PacketFragment(data, offset + vpos, payloadLength - vpos);
						packet.addFragment(fragment);
													
						if (isLast)
						{
							if (packet != null)
							{
								sendPacket(track, packet, false);
							}
								
							packet = null;
						}
					}
				}
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(FileChunk.valueOf(193 / 55, "")+e.toString());
			
			e.printStackTrace();
		}
	}

	@Override
	public void startup(RTPTrack track)
	{
		// When the track asks to wait, the stream starts by dropping packets until the first
		// marker arrives.
		waitingForSync = track.isWaitForFirstEnd();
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
		// Returns -1 until a packet has been accepted and RTCP time sync covers its timestamp.
		if (keyTimecode == -1 || !rtcpHandler.isTimeSyncReady(track, keyTimecode))
			return -1;
		
		return rtcpHandler.convertTimeSyncTimecode(keyTimecode, track.getTimescale());
	}
	
}
