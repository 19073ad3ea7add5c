/*
 * Collects MPEG-2 video RTP packets into one frame per RTP timestamp and writes each finished
 * frame to the track. When a packet arrives with a new timestamp, the frame gathered so far is
 * finalized. The first time codec configuration bytes are found in a frame, they are stored on the
 * track and written out ahead of it. The frame is then formatted and written with an RTCP-adjusted
 * timecode. Each packet's MPEG video-specific header is parsed for the picture coding type and its
 * length, and only the bytes after it are appended. startup() registers the RTCP event handler,
 * which reads timecodes back through getAdjTimecode().
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.SocketAddress;

/**
 * This class is used for parsing an RTPPacket for the MPEG-2 video data.
 */
public class RTPDePacketizerRFC2250MPEG2 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence sequence = new RTPSequence();

	private RTPPacket packet = null;
	
	private boolean waitForFirstEnd = false;
	private long lastTimecode = -1;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	
	private RolloverLong rtpTimestamp = new RolloverLong(32);
	/**
	 * True until the first timestamp change, so the first frame, which may have begun mid-picture,
	 * is never written.
	 */
	private boolean needResync = true;
	
	/**
	 * Codec configuration found in the first frame that yields any; kept for every later frame and
	 * passed to formatPacket().
	 */
	private byte[] codecConfig = null;
	/**
	 * Makes the configuration be set on the track and written only once per session.
	 */
	private boolean codecConfigPending = true;
	
	/**
	 * Used only while debugDump is true, as the file that receives the raw bytes of each written
	 * frame.
	 */
	private String dumpFilePath = Base64.insert("", 801 / 122);
	private boolean debugDump = false;

	
	public RTPDePacketizerRFC2250MPEG2()
	{
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext, item);
		if (debugLog) WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 488 / 88));
		
		// Deleting an existing dump file at init makes each session's dump start empty, since
		// frames are appended later.
		if(debugDump)
		{
			try
			{
				File f = new File(dumpFilePath);
				if(f.exists())
				{
					f.delete();
				}
			}
			catch (Exception e)
			{
			}
			
		}
	}

	public boolean canHandle(RTPTrack track)
	{
		if (track.isVideo())
		{
			String sampleType = track.getSampleType();
			if ( sampleType != null && sampleType.toLowerCase().startsWith(FileChunk.valueOf(31 * 37, "")))
				return true;
		}
		
		return false;
	}

	public void handleRTCPPacket(SocketAddress remoteSocketAddress, RTPTrack track, byte b[], int offset, int len)
	{
		if (debugLog)
		{
			int debugLen = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 61 * 9) + track.getTrackId() + "" + len + Base64.insert("", 35 * 29) + DebugUtils.formatBytesShort(b, offset, debugLen) + "");
		}
		
		// check if this RTCP packet is from our RTP packets source
		if (!checkRTCPSSRC(remoteSocketAddress, track, b, offset, len))
			return;

		rtcpHandler.handleRTCPPacket(remoteSocketAddress, track, b, offset, len);
	}
	
	/**
	 * Returns the current frame, creating one with the fixed video type, codec, default frame type
	 * and the given timecode only when none exists.
	 */
	private final RTPPacket getOrCreatePacket(long timecode)
	{
		if (packet == null)
		{
			packet = new RTPPacket();
			packet.setType(9);
			packet.setCodec(11);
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
			WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 11 * 45) + track.getTrackId() + "" + len + Base64.insert("", 31 * 11) + DebugUtils.formatBytesShort(b, offset, debugLen) + "");
		}

		// send the packet to the receiver report handler
		receiverReportHandler.handleRTPPacket(remoteSocketAddress, track, b, offset, len);

		// check if this RTP packet is from our RTP packets source
		if (!checkRTPSSRC(remoteSocketAddress, track, b, offset, len))
			return;

		// handle padding
		int newPacketLen = removeRTPPadding(b, offset, len);

		// extract the sequence number and check for packet loss 
		sequence.handleRTPPacket(track, b, offset, newPacketLen);

		// get the 32 bit RTP timestamp from the RTP header 
		long rtptimestamp = BufferUtils.byteArrayToLong(b, offset + 4, 4);
		rtpTimestamp.set(rtptimestamp);
		int timescale = track.getTimescale();

		// set the video codec id
		setVideoCodecId(track, 11);
		
		long timecode = rtpTimestamp.get();
		lastTimecode = timecode;
		// A timestamp change marks the end of the previous frame, so it is finalized before this
		// packet's payload is handled.
		if(packet != null && packet.getTimecode() != timecode)
		{
			if(needResync == false )
			{
				// Converts the finished frame's own timecode, not the new packet's, to the track
				// timescale.
				long adjTimecode = rtcpHandler.convertTimeSyncTimecode(packet.getTimecode(), timescale);
				
				if(codecConfig == null)
				{
					// Tried on each finished frame until some frame yields configuration bytes.
					codecConfig = MPEG2Utils.extractCodecBytes(packet);
					if(codecConfig != null)
					{
						MPEG2CodecConfigInfo info = MPEG2Utils.decodeConfigBytes(codecConfig,0,codecConfig.length);
						if(info != null)
						{
							WMSLoggerFactory.getLogger(null).info(Base64.insert("", 47 * 15) + info.toString());
						}
					}
				}
				
				// Resetting the stream's sent-metadata flag before writing the configuration makes
				// the stream send metadata again with it.
				if(codecConfig != null && codecConfigPending)
				{
					track.setCodecConfig(codecConfig);
					track.getStream().resetSentMetadataFlag();
					RTPUtils.writeCodecConfig(track, 11, adjTimecode, codecConfig);
					codecConfigPending = false;
				}
				
				// The frame is written only if configuration is known and formatPacket() accepts
				// it; otherwise it is silently discarded.
				boolean isFormatted = MPEG2Utils.formatPacket(packet, codecConfig);
				if(codecConfig != null && isFormatted)
				{
					packet.write(track, adjTimecode);
					
					if(debugDump)
					{
						try
						{
							File f =new File(dumpFilePath);
							RandomAccessFile raf = new RandomAccessFile(f, FileChunk.valueOf(78 + 61, ""));
							// Seeking to the current length appends this frame after those already
							// dumped.
							raf.seek(raf.length());
							
							for(IPacketFragment frag : packet.getFragments())
							{
								raf.write(frag.getBuffer(),frag.getOffset(),frag.getLen());
							}
							raf.close();
						}
						catch (Exception e)
						{
						}
						
					}
				}
				
			}
			
			// A frame is discarded whenever the timestamp changes, whether it was written or not,
			// and the new packet starts a new one.
			needResync = false;
			packet = null;
		}
		
		if(packet == null)
			packet = getOrCreatePacket(timecode);

		try
		{
			// extract / skip any RTP extensions
			int startTargetOffset = skipRTPExtensions(b, offset, newPacketLen, 12);
			
			int payloadOffset = 0;
			
			//MPEG Video-specific header
			{
				// Reads the first header byte's bit 2; when set, an MPEG-2 extension follows the
				// four-byte base header. The second byte is skipped.
				int longIntraSliceFlag = ((b[offset + startTargetOffset + payloadOffset] >> 2) & 0x01) == 1 ? 1 : 0;
				payloadOffset++;
				
				// Each pre-increment moves to the next header byte; if that reaches the end of the
				// payload, the packet carries no video data and is ignored.
				if( (startTargetOffset + ++payloadOffset) >= newPacketLen)
					return;
				
				int activeN = ((b[offset + startTargetOffset + payloadOffset] >> 7) & 0x01) == 1 ? 1 : 0;
				int newPictureHeader = ((b[offset + startTargetOffset + payloadOffset] >> 6) & 0x01) == 1 ? 1 : 0;
				int sequenceHeaderPresent = ((b[offset + startTargetOffset + payloadOffset] >> 5) & 0x01) == 1 ? 1 : 0;
				int beginningOfSlice = ((b[offset + startTargetOffset + payloadOffset] >> 4) & 0x01) == 1 ? 1 : 0;
				int endOfSlice = ((b[offset + startTargetOffset + payloadOffset] >> 3) & 0x01) == 1 ? 1 : 0;
				// The low three bits give the picture coding type, which later sets the frame
				// type.
				int pictureCodingType = b[offset + startTargetOffset + payloadOffset] & 0x07;
				
				if( (startTargetOffset + ++payloadOffset) >= newPacketLen)
					return;
				
				int full_pel_backward_vector = ((b[offset + startTargetOffset + payloadOffset] >> 7) & 0x01) == 1 ? 1 : 0;
				int backward_f_code = (b[offset + startTargetOffset + payloadOffset] >> 4) & 0x07;
				int full_pel_forward_vector = ((b[offset + startTargetOffset + payloadOffset] >> 3) & 0x01) == 1 ? 1 : 0;
				int forward_f_code = b[offset + startTargetOffset + payloadOffset] & 0x07;
				
				if( (startTargetOffset + ++payloadOffset) >= newPacketLen)
					return;
				
				// skip the MPEG-2 specific header extension
				if(longIntraSliceFlag != 0)
				{
					// Bit 6 of the extension's first byte and of its fourth byte select further
					// skipped sections below.
					int extra_bit_mpeg2_slice_info = ((b[offset + startTargetOffset + payloadOffset + 0] >> 6) & 0x01) == 1 ? 1 : 0;
					
					int info2 = ((b[offset + startTargetOffset + payloadOffset + 3] >> 6) & 0x01) == 1 ? 1 : 0;
					
					payloadOffset += 4;
					
					if( (startTargetOffset + payloadOffset) >= newPacketLen)
						return;
					
					if(info2 != 0)
					{
						payloadOffset += 4;
						
						if( (startTargetOffset + payloadOffset) >= newPacketLen)
							return;
					}
					
					if(extra_bit_mpeg2_slice_info != 0)
					{
						// The byte at the current offset, times four, is skipped; for example, a
						// value of 3 skips 12 more bytes.
						payloadOffset += (b[offset + startTargetOffset + payloadOffset] & 0xff) << 2;
						
						if( (startTargetOffset + payloadOffset) >= newPacketLen)
							return;
					}
				}
				
				
				if(packet != null)
				{
					// map the picture coding type (1 = I, 3 = B, 4 = D) to a frame type
					int frameType = 2;
					if(pictureCodingType == 0x01)
						frameType = 1;
					else if(pictureCodingType == 0x03 || pictureCodingType == 0x04)
						frameType = 3;
					// Set from each packet, so the frame type that remains is the one from the
					// frame's last packet.
					packet.setFrameType(frameType);
					
					// Without RTCP time sync, payload is not added, so the frame holding this
					// timecode collects nothing from this packet.
					boolean isTimeSyncReady = rtcpHandler.isTimeSyncReady(track, packet.getTimecode());
					if (!isTimeSyncReady)
					{
						// check if a missing RTCP warning is needed
						if (!isTimeSyncReady)
							checkRTCPMissingWarning();
					}
					else
					{
						// For example, with a 12-byte RTP header and no extension, a 4-byte base
						// header and a 1000-byte packet, 984 bytes are appended.
						int usefulPayloadLen = newPacketLen - (startTargetOffset + payloadOffset);
						if(usefulPayloadLen > 0 )
						{
							packet.addFragment(new PacketFragment(b, offset + startTargetOffset + payloadOffset, usefulPayloadLen));
						}
					}
				}
			}
			
		}
		catch (Exception e)
		{
			// A failed parse only loses this packet's payload; frame grouping above has already
			// run.
			WMSLoggerFactory.getLogger(null).error(FileChunk.valueOf(1514 / 239, "") + e.toString());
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
