/*
 * Rebuilds video frames from RTP packets whose payload begins with a 4-byte header carrying
 * key-frame, auxiliary-block and second-block flags. handleRTPPacket filters by SSRC, strips
 * padding, updates the sequence tracker and rolling timestamp, and collects auxiliary block bytes
 * across consecutive packets into a description that parsePayloadDescription searches for codec
 * config. After the auxiliary blocks, the media bytes are added as fragments of a pending
 * RTPPacket, which is sent when a packet has the marker bit set. waitingForStart, lastSeq and
 * firstTimecode link successive calls: a sequence gap flushes the partial frame and usually waits
 * for the next marker. startup registers the RTCP listener that reads getAdjTimecode.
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
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerQuicktimeH264 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * Yields the sequence number of each accepted packet; it drives gap detection and the
	 * continuation check for auxiliary blocks.
	 */
	private RTPSequence sequence = new RTPSequence();
	/**
	 * Frame being assembled; null between frames and whenever assembly is reset.
	 */
	private RTPPacket packet = null;
	
	/**
	 * Auxiliary block bytes gathered so far, and the sequence of the last packet appended to them
	 * (-1 when nothing is in progress).
	 */
	private byte[] codecConfigBuf = null;
	private long configSeq = -1;
	
	/**
	 * Only setCodecConfig synchronizes on this object.
	 */
	private Object lock = new Object();
	
	/**
	 * Set to the timestamp of every accepted packet, not only the first, so it always holds the
	 * latest accepted timecode.
	 */
	private long firstTimecode = -1;
	private long lastSeq = -1;
	private boolean waitingForStart = true;
	private int frameCount = 0;
	
	private RTCPEventHandlerGeneric rtcpListener = new RTCPEventHandlerGeneric();
	private RolloverLong timestamp = new RolloverLong(32);
	/**
	 * Latches once a config is known, so auxiliary blocks are no longer reassembled.
	 */
	private boolean codecConfigReady = false;
	
	@Override
	public void init(RTPContext rtpContextCtx, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContextCtx, rtpDePacketizerItem);
	 
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.valueOf(67 + 124, ""));
	}

	/**
	 * Accepts only video tracks whose lower-cased sample type starts with a fixed prefix.
	 */
	public boolean canHandle(RTPTrack track)
	{
		if (track.isVideo())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith(Base64.insert("", 73 + 92)))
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
			WMSLoggerFactory.getLogger(null).debug(FileChunk.valueOf(69 + 32, "")+track.getTrackId() + "" + length + FileChunk.valueOf(63 * 63, "") + DebugUtils.formatBytesShort(data, offset, logLen) + "");
		}
		
		// Packets that fail the SSRC check never reach rtcpHandler.
		if (!checkRTCPSSRC(inAddr, track, data, offset, length))
			return;

		rtcpHandler.handleRTCPPacket(inAddr, track, data, offset, length);	
	}

	/**
	 * Copies the slice so the track does not share the caller's buffer, which is often
	 * codecConfigBuf or the packet array.
	 */
	public void setCodecConfig(RTPTrack track, byte[] data, int offset, int length)
	{
		synchronized(lock)
		{
			byte[] buf = new byte[length];
			System.arraycopy(data, offset, buf, 0, length);
			
			track.setCodecConfig(buf);
			codecConfigReady = true;
		}
	}
	
	@Override
	protected boolean isCodecConfig(RTPTrack track)
	{
		if (codecConfigReady)
			return true;
		
		codecConfigReady = track.isCodecConfig();
		return codecConfigReady;
	}
		
	@Override
	protected byte[] getCodecConfig(RTPTrack track)
	{
		return track.getCodecConfig();
	}
	
	public static String logTimeContext(RTPTrack track)
	{
		String ret = "";
		Date now = new Date();
		FastDateFormat tf = FastDateFormat.getInstance(FileChunk.valueOf(-41 - 50, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		ret = (track != null ? track.getStream().getStreamName() : FileChunk.valueOf(46 + 1, "")) + FileChunk.valueOf(109 + 3, "") + tf.format(now) + FileChunk.valueOf(13 * 35, "");
		return ret;
	}

	/**
	 * Accepts data only if its first four bytes match a fixed tag, then walks entries from offset
	 * 8: each has a 2-byte length that excludes its 4-byte header and a 2-byte type. Inside a
	 * matching entry it reads a sized atom, skips fixed description fields and a length-prefixed
	 * string, then scans child atoms for one whose body becomes the codec config.
	 */
	public void parsePayloadDescription(RTPTrack track, byte[] data)
	{
		String type = "";
		if (data.length >= 4)
		{
			type = BufferUtils.byteArrayToString(data, 0, 4);
		}
		
		if (!type.equals(Base64.insert("", 298 / 53)))
			return;
			
		int ofs = 8;
		while(ofs < data.length)
		{
			int boxLen = BufferUtils.byteArrayToInt(data, ofs, 2);
	 
			String box = BufferUtils.byteArrayToString(data, ofs+2, 2);
	 
	 		// An exception while reading one entry is logged, and the walk goes on with the next
	 		// entry.
	 		try
			{
		 		if (box.equals(Base64.insert("", 102 - 1)))
				{
					int atomOfs = ofs + 4;
					int boxEnd = atomOfs + BufferUtils.byteArrayToInt(data, atomOfs, 4);
						
					String dref = BufferUtils.byteArrayToString(data, atomOfs+4, 4);
			 
					if (dref.equals(FileChunk.valueOf(9 * 21, ""))) 
					{
						int descOfs = atomOfs + 8;
						// Fixed-size description fields, 42 bytes in total.
						int vdon1 = 8+4+4+4+4+2+2+4+4+4+2;
						
						int vdon1Off = descOfs+vdon1;
						int vdon2Len = BufferUtils.byteArrayToInt(data, vdon1Off, 1);
									
						String vdon2 = BufferUtils.byteArrayToString(data, vdon1Off+1, vdon2Len);
								
						// Example: a 10-byte string gives vdonLen 53, so child atoms start at
						// descOfs + 83.
						int vdonLen = vdon1 + (1+vdon2Len);
						
						// walk the child atoms that follow the fixed description fields
						int parmOfs = descOfs + (vdonLen+30);
						while(true)
						{
							int parmLen = BufferUtils.byteArrayToInt(data, parmOfs, 4);
							// A zero length would never advance parmOfs, so it ends the scan.
							if (parmLen == 0)
								break;
								
							String parmType = BufferUtils.byteArrayToString(data, parmOfs+4, 4);
							if (parmType.equals(Base64.insert("", 114 + 19)))
							{
								// The body excludes the child atom's 8-byte length and type
								// header.
								setCodecConfig(track, data, parmOfs+8, parmLen-8);
							}
						
							parmOfs += parmLen;
							if (parmOfs >= boxEnd)
								break;
						}
			 
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(Base64.insert("", 76 + 66)+e.toString());
				e.printStackTrace();
			}

			ofs += boxLen + 4;
			// Stops when at most four bytes remain, too few for another entry.
			if (ofs+4 >= data.length)
				break;
		}
	}
	
	public void handleRTPPacket(SocketAddress inAddr, RTPTrack track, byte[] data, int offset, int length)
	{
		if (debugLog)
		{
			int logLen = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.valueOf(3 * 9, "")+track.getTrackId() + "" + length + FileChunk.valueOf(27 * 49, "") + DebugUtils.formatBytesShort(data, offset, logLen) + "");
		}
		
		// The receiver report handler sees every packet, including ones the SSRC check then drops.
		receiverReportHandler.handleRTPPacket(inAddr, track, data, offset, length);

		if (!checkRTPSSRC(inAddr, track, data, offset, length))
			return;
		
		// end is the payload end counted from offset after padding is removed; all header offsets
		// below are compared against it.
		int end = removeRTPPadding(data, offset, length);

		sequence.handleRTPPacket(track, data, offset, end);

		// Bytes 4-7 of the RTP header hold the 32-bit timestamp.
		long time32 = BufferUtils.byteArrayToLong(data, offset+4, 4);
		timestamp.set(time32);
 
		setVideoCodecId(track, 7);

		try
		{
			boolean marker = (((data[offset+1]) >> 7) & 0x01) == 1;
			// Starts from the 12-byte fixed RTP header and adds any extension bytes.
			int hdrLen = skipRTPExtensions(data, offset, end, 12);
			
			// The payload header is always 4 bytes; auxiliary and media data follow it.
			int hdrOfs = 4;			
			
			int hdrType = (data[offset+hdrLen+0] >> 2) & 0x03;
			boolean keyFrame = ((data[offset+hdrLen+0] >> 1) & 0x01) == 1;
			boolean auxFrame = (data[offset+hdrLen+0] & 0x01) == 1;

			boolean dbl = (((data[offset+hdrLen+1]) >> 7) & 0x01) == 1;

			boolean lastBit = (((data[offset+hdrLen+2]) >> 7) & 0x01) == 1;
			
			int auxLen = 0;
			int blockSize = 0;
			int paddingLen = 0;
			
			if (auxFrame)
			{
				boolean IBit = (((data[offset+hdrLen+hdrOfs+0]) >> 7) & 0x01) == 1;
				boolean EBit = (((data[offset+hdrLen+hdrOfs+0]) >> 6) & 0x01) == 1;
				boolean OBit = (((data[offset+hdrLen+hdrOfs+0]) >> 5) & 0x01) == 1;
				boolean UBit = (((data[offset+hdrLen+hdrOfs+0]) >> 4) & 0x01) == 1;
				// Block size is a big-endian count at bytes 2-3 of the block and covers its own
				// 4-byte header. For example, 37 gives 3 padding bytes, 40 bytes skipped, and 36
				// bytes copied after the header.
				blockSize = ((data[offset+hdrLen+hdrOfs+2] & 0xFF) << 8) + (data[offset+hdrLen+hdrOfs+3] & 0xFF);
				paddingLen = 4 - (blockSize % 4);
				if (paddingLen == 4)
					paddingLen = 0;
				
				int blockDataLen = blockSize+paddingLen-4;
				// A block that does not fit discards any partial description and drops the whole
				// packet.
				if (blockDataLen < 0 || hdrLen+hdrOfs+4+blockDataLen > end)
				{
					codecConfigBuf = null;
					configSeq = -1;
					return;
				}
				
				if (!isCodecConfig(track))
				{
					// The O flag starts a fresh accumulation and replaces any earlier buffer.
					if (OBit)
					{
						codecConfigBuf = new byte[blockDataLen];
						
						System.arraycopy(data, offset+hdrLen+hdrOfs+4, codecConfigBuf, 0, codecConfigBuf.length);
						configSeq = sequence.longValue();
					}
					else
					{
						// A continuation is appended only if it directly follows the last appended
						// packet. Otherwise it is ignored, and later continuations fail the same
						// test until a new O block arrives.
						if (codecConfigBuf != null && configSeq != -1 && sequence.longValue() == configSeq + 1)
						{
							byte[] newBuf = new byte[codecConfigBuf.length+blockDataLen];
							System.arraycopy(codecConfigBuf, 0, newBuf, 0, codecConfigBuf.length);
							
							System.arraycopy(data, offset+hdrLen+hdrOfs+4, newBuf, codecConfigBuf.length, blockDataLen);
							
							codecConfigBuf = newBuf;
							configSeq = sequence.longValue();
						}
					}
					
					// The U flag ends the description: it is parsed and cleared.
					if (UBit)
					{
						if (codecConfigBuf != null)
						{
							parsePayloadDescription(track, codecConfigBuf);
							codecConfigBuf = null;
						}
						configSeq = -1;
					}
				}
				
				auxLen += blockSize+paddingLen;
			}

			// skip a second length-prefixed, 4-byte padded block
			if (dbl)
			{
				// This block's length sits at bytes 2-3 after the auxiliary data; it is padded to
				// 4 bytes like the auxiliary block and skipped entirely.
				int skipLen = ((data[offset+hdrLen+hdrOfs+auxLen+2] & 0xFF) << 8) + (data[offset+hdrLen+hdrOfs+auxLen+3] & 0xFF);
				int skipPad = 4 - (skipLen % 4);
				if (skipPad == 4)
					skipPad = 0;
				
				auxLen += skipLen+skipPad;
			}

			// Until a marker packet arrives, payloads are dropped. The marker packet only records
			// seq and time, so the next packet begins a whole frame.
			if (waitingForStart)
			{
				if (marker)
				{
					firstTimecode = timestamp.get();
					lastSeq = sequence.longValue();
					waitingForStart = false;
				}
		
				frameCount++;
				packet = null;
		
				if (debugLog)
					WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+Base64.insert("", 58 + 85)+frameCount);	
			}
			else
			{
				long seq = sequence.longValue();
				if (lastSeq != -1 && lastSeq+1 != seq)
				{
					boolean flushPacket = true;
					
					// A repeated or late packet is ignored, and the pending frame stays as it is.
					if (seq <= lastSeq)
					{
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+FileChunk.valueOf(45 * 33, "")+seq+Base64.insert("", 16 - -10)+lastSeq);
						return;
					}
	
					if (lastSeq+2 == seq)
					{
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+Base64.insert("", 53 * 19)+seq+Base64.insert("", 828 / 202)+lastSeq );

						// With one packet missing, assembly continues only if a partial frame
						// exists and the new timestamp differs, meaning the loss fell between
						// frames. Example: lastSeq 100, seq 102, frame at 9000, new at 12000: the
						// partial frame is sent and 102 starts a new frame. At 9000, it waits for
						// the next marker.
						if (firstTimecode == -1 || (packet == null || firstTimecode == timestamp.get()))
						{
							waitingForStart = true;
							frameCount = 0;
						}
					}
					else
					{
						waitingForStart = true;
						frameCount = 0;
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+FileChunk.valueOf(312 / 57, "")+seq+FileChunk.valueOf(20 - 7, "")+lastSeq );
					}
					
					if (flushPacket)
					{	
						if (packet != null)
						{
							if (debugLog)
								WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+Base64.insert("", 63 * 53));
							// A frame cut short by a gap is still sent, with true where
							// marker-completed frames pass false.
							sendPacket(track, packet, true);
						}
						packet = null;
					}
					
					if (waitingForStart)
					{
						packet = null;
						// The current packet's payload is dropped as well.
						return;
					}
				}
					
				firstTimecode = timestamp.get();
				lastSeq = sequence.longValue();

				if (debugLog)
					WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 572 / 127) + (end - (hdrLen + hdrOfs + auxLen)) +FileChunk.valueOf(920 / 233, "")+timestamp+Base64.insert("", 53 * 53)+marker+Base64.insert("", 19 - -24)+sequence.longValue());
						
			
				// A packet with no bytes left after its headers adds no fragment but can still end
				// the frame.
				if (hdrLen + hdrOfs + auxLen < end)
				{
					if (packet == null)
					{
						// 1: key frame, 2: inter frame
						int frameType = keyFrame?1:2;
	
						// Frame type and timecode come from the frame's first packet.
						packet = new RTPPacket();
						packet.setType(9);
						packet.setCodec(7);
						packet.setFrameType(frameType);
						packet.setTimecode(timestamp.get());
					}
	
					PacketFragment newFrag = new PacketFragment(data, offset+hdrLen + hdrOfs + auxLen, end - (hdrLen + hdrOfs + auxLen));
					packet.addFragment(newFrag);
				}

				// The marker bit ends the frame.
				if (marker && packet != null)
				{
					sendPacket(track, packet, false);
					packet = null;
				}				
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(FileChunk.valueOf(319 / 51, "")+e.toString());
			e.printStackTrace();
		}

	}

	public void startup(RTPTrack track)
	{
		// When the track does not wait for the first end, packets are taken at once; lastSeq stays
		// -1, so the first packet skips the gap check.
		waitingForStart = track.isWaitForFirstEnd();
		
		rtcpListener.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpListener);
		
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);

	}

	public void shutdown(RTPTrack track)
	{
	}
		
	/**
	 * Returns -1 until a packet has been accepted and RTCP time sync covers its timestamp.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		if (firstTimecode != -1 && rtcpHandler.isTimeSyncReady(track, firstTimecode))
			return rtcpHandler.convertTimeSyncTimecode(firstTimecode, track.getTimescale());
		return -1;
	}

}
