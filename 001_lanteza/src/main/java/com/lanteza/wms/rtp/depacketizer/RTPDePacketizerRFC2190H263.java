/*
 * Groups RTP packets into video frames by timestamp: a packet with a new timestamp sends the
 * pending frame and starts another, so a frame is sent only after a later one begins. Each
 * packet's 2-byte payload header, optional extra byte and extra header bytes are stripped, and the
 * rest is appended as a fragment once RTCP time sync covers the frame's timecode. The first
 * fragment's picture header sets the frame type, and if none is a key frame by the 300th sent
 * frame, key frames are forced periodically. syncTimecode holds the latest timestamp for
 * getAdjTimecode.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitWriter;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h263.H263Frame;
import com.lanteza.wms.media.h263.H263Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public class RTPDePacketizerRFC2190H263 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence sequence = new RTPSequence();
	/**
	 * Frame under assembly, keyed by its timecode.
	 */
	private RTPPacket packet = null;
	private byte[] pendingBytes = null;
	private BitWriter bitWriter = null;
	private long prevTimecode = -1;
	private int fragmentCount = 0;
	private int frameCount = 0;
	private H263Frame frame = null;
	private byte[] headerBuf = null;
	private byte[] modeBuf = null;
	private Object lock = new Object();
	private long syncTimecode = -1;
	private long startTimecode = -1;
	private boolean waitForFirstEnd = false;
	private int mbCount = 0;
	private boolean seenKeyFrame = false;
	private int lostCount = 0;
	private byte[] extraBuf = null;
	private RTCPEventHandlerGeneric rtcpListener = new RTCPEventHandlerGeneric();
	private RolloverLong timestamp = new RolloverLong(32);
	private boolean timeSynced = false;
	private long firstSeq = -1;
	private RTPPacket currentPacket = null;
	private boolean enabled = true;
	/**
	 * Two bytes added before the payload at each picture start; Java zero-fills them when init
	 * allocates them.
	 */
	private byte[] modeBytes = null;
	/**
	 * Counts frames sent, not RTP packets received.
	 */
	private long packetCount = 0;
	/**
	 * packetCount at the latest decoded key frame, or -1 if none.
	 */
	private long keyFrameSeq = -1;
	private boolean keyFrameForced = false;
	private int keyFrameInterval = 30*10;
	private int gobInterval = 48;
	
	@Override
	public void init(RTPContext rtpContextCtx, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContextCtx, rtpDePacketizerItem);
	 
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.valueOf(57 * 7, ""));
		
		// Must run before handleRTPPacket, which adds these bytes as a fragment.
		modeBytes = new byte[2];
	}

	/**
	 * Accepts only video tracks whose lower-cased sample type starts with a fixed prefix.
	 */
	public boolean canHandle(RTPTrack track)
	{
		if (track.isVideo())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith(FileChunk.valueOf(93 + 115, "")))
			{
				return true;
			}
		}
		return false;
	}

	public void handleRTCPPacket(SocketAddress inAddr, RTPTrack track, byte[] data, int offset, int length)
	{
		if (debugLog)
		{
			int logLen = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.valueOf(1120 / 171, "")+track.getTrackId() + "" + length + Base64.insert("", 114 + 9) + DebugUtils.formatBytesShort(data, offset, logLen) + "");
		}

		if (!checkRTCPSSRC(inAddr, track, data, offset, length))
			return;

		rtcpHandler.handleRTCPPacket(inAddr, track, data, offset, length);		
	}

	/**
	 * Creates the frame as an inter frame (type 2); its first fragment may change the type.
	 */
	private final RTPPacket getOrCreatePacket(long timecode)
	{
		if (packet == null)
		{
			packet = new RTPPacket();
			packet.setType(9);
			packet.setCodec(9);
			packet.setFrameType(2);
			packet.setTimecode(timecode);
		}
		
		return packet;
	}
	
	public void handleRTPPacket(SocketAddress inAddr, RTPTrack track, byte[] data, int offset, int length)
	{
		if (debugLog)
		{
			int logLen = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 699 / 158)+track.getTrackId() + "" + length + FileChunk.valueOf(208 / 58, "") + DebugUtils.formatBytesShort(data, offset, logLen) + "");
		}

		receiverReportHandler.handleRTPPacket(inAddr, track, data, offset, length);
		
		if (!checkRTPSSRC(inAddr, track, data, offset, length))
			return;

		int end = removeRTPPadding(data, offset, length);

		sequence.handleRTPPacket(track, data, offset, end);

		long time32 = BufferUtils.byteArrayToLong(data, offset+4, 4);
		timestamp.set(time32);
		
		long timeScale = track.getTimescale();
		
		setVideoCodecId(track, 9);
		
		long timecode = timestamp.get();
		// Updated for every packet before any sync check.
		syncTimecode = timecode;
		
		// a new timestamp starts a new frame: send the previous one
		if (packet != null && packet.getTimecode() != timecode)
		{
			sendPacket(track, packet, false);
			packetCount++;
			packet = null;
		}
		
		if (packet == null)
			packet = getOrCreatePacket(timecode);
		
		try
		{
			int hdrLen = skipRTPExtensions(data, offset, end, 12);
			
			int hdrOfs = 0;

			// payload header: picture start flag, extra byte flag, 6-bit extra header length, 3 end bits
			boolean extraByte = ((data[offset+hdrLen+hdrOfs] >> 1) & 0x01) == 1;
			boolean pictureStart = ((data[offset+hdrLen+hdrOfs] >> 2) & 0x01) == 1;
			int extraLenHigh = data[offset+hdrLen+hdrOfs] & 1;
			hdrOfs++;
			
			// Example: byte 0 = 0x05 and byte 1 = 0x18 give pictureStart true, extraByte false and
			// extraHdrLen 32 + 3 = 35.
			int extraHdrLen = (extraLenHigh << 5) + ((data[offset+hdrLen+hdrOfs] >> 3) & 0x1F);
			int endBits = data[offset+hdrLen+hdrOfs] & 7;
			hdrOfs++;
			
			if (extraByte)
				hdrOfs++;

			if (packet != null)
			{
				boolean timeSyncReady = rtcpHandler.isTimeSyncReady(track, packet.getTimecode());
				
				// Without sync the payload is dropped, but the frame object stays and is still
				// sent when the timestamp changes, possibly empty.
				if (!timeSyncReady)
				{
					if (!timeSyncReady)
						checkRTCPMissingWarning();
				}
				else
				{
					if (extraHdrLen > 0)
						hdrOfs += extraHdrLen;
					
					// Measured before the picture-start bytes are added, so a picture-start packet
					// can still be the frame's first fragment.
					boolean firstFragment = packet.getSize() <= 0;
					
					// restore the two zero bytes left out at a picture start
					if (pictureStart)
						packet.addFragment(new PacketFragment(modeBytes));
					
					int dataLen = end - (hdrLen+hdrOfs);
					if (dataLen > 0)
					{
						// At least 5 bytes are needed to decode the picture header; otherwise the
						// type stays 2.
						if (firstFragment && dataLen >= 5)
						{
							int frameType = 2;
							H263Frame h263Frame = H263Utils.decodeH263Header(data, offset+hdrLen+hdrOfs, dataLen);
							if (h263Frame != null)
								frameType = h263Frame.frameType;

							if (frameType == 1)
								keyFrameSeq = packetCount;
							
							// Forcing starts only if packetCount reaches exactly 300 with no key
							// frame seen. It is never turned off, even after real key frames
							// appear.
							if (keyFrameSeq < 0 && packetCount == keyFrameInterval)
							{
								WMSLoggerFactory.getLogger(null).warn(FileChunk.valueOf(5 * 43, "")+keyFrameInterval);
								keyFrameForced = true;
							}	
							
							// if no keyframe was found in the stream then periodically force one
							if (keyFrameForced && (packetCount - keyFrameInterval) % gobInterval == 0)
								frameType = 1;
							
							packet.setFrameType(frameType);
						}
						
						packet.addFragment(new PacketFragment(data, offset+hdrLen+hdrOfs, dataLen));
					}
				}
			}
		}
		catch(Exception e)
		{
			// The failure is logged, and fragments added earlier stay in the frame.
			WMSLoggerFactory.getLogger(null).error(Base64.insert("", 7 * 31)+e.toString());
		}
	}

	public void startup(RTPTrack track)
	{
		// Stored from the track; handleRTPPacket does not read it.
		waitForFirstEnd = track.isWaitForFirstEnd();

		rtcpListener.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpListener);
		
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{
	}

	/**
	 * Returns -1 until a packet has arrived and RTCP time sync covers its timestamp.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		if (syncTimecode != -1 && rtcpHandler.isTimeSyncReady(track, syncTimecode))
			return rtcpHandler.convertTimeSyncTimecode(syncTimecode, track.getTimescale());
		return -1;
	}	

}
