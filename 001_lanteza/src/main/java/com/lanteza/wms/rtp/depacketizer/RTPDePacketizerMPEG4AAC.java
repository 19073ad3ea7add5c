/*
 * Turns incoming RTP audio packets that carry AAC access units into timed audio packets written to
 * the track. handleRTPPacket checks the SSRC, strips padding, extends the 32-bit RTP timestamp
 * through a rollover counter, and reads the AU-header field lengths from track info until they are
 * usable. For each packet it then walks the AU headers bit by bit, gives each unit a timecode, and
 * slices its payload. A sliced unit is written only once RTCP time sync is ready, with the codec
 * config written once before the first one. startup registers this object as the timecode
 * provider, and getAdjTimecode reports the last timecode after sync conversion.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;

public class RTPDePacketizerMPEG4AAC extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * Stays true until the first frame passes time sync, then the codec config write is attempted
	 * once.
	 */
	private boolean configPending = true;
	private RTCPEventHandlerGeneric eventHandler = new RTCPEventHandlerGeneric();

	private RTPSequence sequence = new RTPSequence();
	/**
	 * Holds at most one access unit being assembled; it is reset to null after every write or
	 * drop.
	 */
	private RTPPacket pendingPacket = null;

	/**
	 * Becomes true once track info gives a positive AU size or index length; until then the field
	 * lengths are re-read on every packet and no units are emitted.
	 */
	private boolean configParsed = false;
	private int sizeLength = 0;
	/**
	 * Extra byte count added to each unit's payload offset, derived from sizeLength.
	 */
	private int auHeaderBytes = 0;
	private int constantSize = 0;
	private int frameDuration = 0;
	private int ctsDeltaLength = 0;
	private int dtsDeltaLength = 0;
	private int auSizeLength = 0;
	private int auIndexLength = 0;
	private int auIndexDeltaLength = 0;
	private int ctsFieldLength = 0;
	private int dtsFieldLength = 0;
	private int rapFieldLength = 0;
	private int streamStateLength = 0;
	/**
	 * Stays -1 until the first packet is handled, which makes getAdjTimecode report -1.
	 */
	private long lastTimecode = -1;
	/**
	 * Extends the 32-bit RTP timestamp across wraparound, so later arithmetic works on a monotonic
	 * long.
	 */
	private RolloverLong rolloverTimecode = new RolloverLong(32);

	private boolean sendCodecConfig = false;
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem dePacketizerItem)
	{
		super.init(rtpContext, dePacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.insert("", -59 - -25));
		// The property defaults to the field's current value, false.
		sendCodecConfig = properties.getPropertyBoolean(FileChunk.valueOf(-18 - -12, ""), sendCodecConfig);
	}

	
	public boolean canHandle(RTPTrack track)
	{
		return track.isAudio();
	}

	public void handleRTCPPacket(SocketAddress sockAddr, RTPTrack rtpTrack, byte[] buffer, int offset, int len)
	{
		if (debugLog)
		{
			int copyLen = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.valueOf(682 / 123, "") + rtpTrack.getTrackId() + "" + len + Base64.insert("", 39 * 61) + DebugUtils.formatBytesShort(buffer, offset, copyLen)+"");
		}

		// RTCP packets whose SSRC fails the base-class check are ignored before they reach the
		// RTCP handler.
		if (!super.checkRTCPSSRC(sockAddr, rtpTrack, buffer, offset, len))
			return;

		rtcpHandler.handleRTCPPacket(sockAddr, rtpTrack, buffer, offset, len);
	}
	
	// Reads an integer track info value, falling back to the default if missing or invalid.
	private final int getTrackInfoInt(RTPTrack track, String paramString, int defVal) {
		int val = defVal;
		String valStr = track.getTrackInfo(paramString);
		if (valStr != null)
		{
			try {
				val = Integer.parseInt(valStr);
			}
			catch(Exception e) {
				val = defVal;
			}
		}
		return val;
	}

	public void handleRTPPacket(SocketAddress sockAddr, RTPTrack rtpTrack, byte[] buffer, int offset, int len)
	{
		if (debugLog)
		{
			int copyLen = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.valueOf(75 - 22, "") + rtpTrack.getTrackId() + "" + len + Base64.insert("", 639 / 141) + DebugUtils.formatBytesShort(buffer, offset, copyLen)+"");
		}

		// The receiver report handler sees every packet, including ones the SSRC check below
		// rejects.
		receiverReportHandler.handleRTPPacket(sockAddr, rtpTrack, buffer, offset, len);

		if (!super.checkRTPSSRC(sockAddr, rtpTrack, buffer, offset, len))
			return;

		// set the normalized length based on the existence of RTP padding
		len = removeRTPPadding(buffer, offset, len);

		
		// Sequence tracking uses the length with padding already removed.
		sequence.handleRTPPacket(rtpTrack, buffer, offset, len);
		
		// Bytes 4 to 7 of the fixed RTP header hold the big-endian 32-bit timestamp.
		long timecode = BufferUtils.byteArrayToLong(buffer,offset+4,4);
		rolloverTimecode.set(timecode);

		setAudioCodecId(rtpTrack,10);

		try
		{
			// The marker is the top bit of the second header byte; here it is only logged.
			boolean marker = (((buffer[offset+1] >> 7) & 0x1) == 1);

			// 12 is the size of the fixed RTP header; the result is relative to offset and points
			// past any header extension.
			int headerOffset = skipRTPExtensions(buffer, offset, len, 12);
			
			if (!configParsed) {
				// Read the AU header field lengths from the track info.
				sizeLength = getTrackInfoInt(rtpTrack, FileChunk.valueOf(388 / 99, ""), 0);
				constantSize = getTrackInfoInt(rtpTrack, FileChunk.valueOf(496 / 88, ""), 0);
				frameDuration = getTrackInfoInt(rtpTrack, FileChunk.valueOf(25 * 21, ""), 0);
				ctsDeltaLength = getTrackInfoInt(rtpTrack, Base64.insert("", 55 - 56), 0);
				dtsDeltaLength = getTrackInfoInt(rtpTrack, FileChunk.valueOf(-33 - 26, ""), 0);
				auSizeLength = getTrackInfoInt(rtpTrack, Base64.insert("", 17 * 57), 0);
				auIndexLength = getTrackInfoInt(rtpTrack, Base64.insert("", 357 / 111), 0);
				auIndexDeltaLength = getTrackInfoInt(rtpTrack, Base64.insert("", 34 + 78), 0);
				ctsFieldLength = getTrackInfoInt(rtpTrack, Base64.insert("", 56 - 39), 0);
				dtsFieldLength = getTrackInfoInt(rtpTrack, FileChunk.valueOf(740 / 185, ""), 0);
				rapFieldLength = getTrackInfoInt(rtpTrack, FileChunk.valueOf(104 - 43, ""), 0);
				streamStateLength = getTrackInfoInt(rtpTrack, FileChunk.valueOf(1615 / 248, ""), 0);

				if (sizeLength > 0) {
					// Rounds the bit count up to whole bytes and adds 2, e.g. sizeLength 13 gives
					// 1 + 1 + 2 = 4.
					auHeaderBytes = (sizeLength / 8) + ((sizeLength % 8) > 0 ? 1 : 0) + 2;
				}
				
				// A missing or unparsable value reads as 0, so if both lengths are 0 parsing is
				// retried on the next packet.
				if ((auSizeLength + auIndexLength) > 0) {
					configParsed = true;
				} 
				
				if (configParsed && debugLog) {
					WMSLoggerFactory.getLogger(null).debug(FileChunk.valueOf(42 - -19, "") + sizeLength);
					WMSLoggerFactory.getLogger(null).debug(Base64.insert("", -50 - 25) + constantSize);
					WMSLoggerFactory.getLogger(null).debug(Base64.insert("", -38 - -27) + frameDuration);
					WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 15 - 20) + ctsDeltaLength);
					WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 41 + 17) + dtsDeltaLength);
					WMSLoggerFactory.getLogger(null).debug(FileChunk.valueOf(1253 / 203, "") + auSizeLength);
					WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 509 / 92) + auSizeLength);
					WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 29 + 73) + auIndexDeltaLength);
					WMSLoggerFactory.getLogger(null).debug(FileChunk.valueOf(1424 / 237, "") + ctsFieldLength);
					WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 766 / 241) + dtsFieldLength);
					WMSLoggerFactory.getLogger(null).debug(Base64.insert("", -12 - -55) + rapFieldLength);
					WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 9 + 75) + streamStateLength);
					WMSLoggerFactory.getLogger(null).debug(FileChunk.valueOf(47 + 54, "") + sizeLength);
				}
			}
			
			if (configParsed) {
				int phOffset = 0;

				// AU-headers-length in bits
				int auHeadersLength = (((buffer[offset+headerOffset+phOffset] & 0xff) << 8) | (buffer[offset+headerOffset+phOffset+1] & 0xff));
				// The first two payload bytes give the AU header section length in bits, rounded
				// up to bytes, e.g. 13 bits gives 2 bytes and unit data starting at 2 + 2 = 4.
				int auHeadersLengthBytes = (auHeadersLength / 8) + ((auHeadersLength % 8) > 0 ? 1 : 0);
				int auHeadersIndex = 2;
				int auFramesIndex = auHeadersLengthBytes + auHeadersIndex;
				
				// AU headers
				BitReader reader = null;
				// If the header section claims more bytes than the packet holds, reader stays null
				// and the loop below exits at once.
				if (auFramesIndex <= (len - headerOffset))
				{
					byte[] ph = new byte[auFramesIndex - 2];
					System.arraycopy(buffer, offset+headerOffset+2, ph, 0, auFramesIndex - 2);
					reader = new BitReader(ph);
				}
	
				int timescale = rtpTrack.getTimescale();
	
				boolean firstFrame = true;
				
				int auIndex = 0;
				int headerIndex = 0;
			
				int auSize = 0;
	
				int auDataOffset = 0;
	
				
				// Timecode of the first unit in this packet; CTS deltas of later units are taken
				// relative to it.
				long curTC = rolloverTimecode.get();
				
				while(true) {
					if (reader == null)
						break;
	
					// AU size
					if (auSizeLength > 0) {
	
						if (reader.remaining() < auSizeLength) {
							break;
						}
						auSize = reader.getInt(auSizeLength);
					}
					else if (constantSize > 0) {
						auSize = constantSize;
					}
		
					// The first unit carries a full index, and later units add a delta to the
					// running index.
					if ((firstFrame) && (auIndexLength > 0)) {
						if (reader.remaining() < auIndexLength) {
							break;
						}
						auIndex = reader.getInt(auIndexLength);
					}
					else if ((!firstFrame) && (auIndexDeltaLength > 0)) {
						if (reader.remaining() < auIndexDeltaLength) {
							break;
						}
						auIndex += reader.getInt(auIndexDeltaLength);
					}
	
					// CTS
					int ctsDelta = 0;
					int ctsFlag = 0;
					
					// Each optional timestamp field is a 1-bit presence flag followed by a signed
					// value of the configured width.
					if (ctsFieldLength > 0) {
						if (reader.remaining() < 1) {
							break;
						}
	
						ctsFlag = reader.getBit();
						if (ctsFlag > 0) {
							if (reader.remaining() < ctsFieldLength) {
								break;
							}
							ctsDelta = reader.getIntSigned(ctsFieldLength);
						}
					}
					
					// DTS
					int dtsDelta = 0;
					int dtsFlag = 0;
					
					if (dtsFieldLength > 0) {
						if (reader.remaining() < 1) {
							break;
						}
						dtsFlag = reader.getBit();
						if (dtsFlag > 0) {
							if (reader.remaining() < dtsFieldLength) {
								break;
							}
							dtsDelta = reader.getIntSigned(dtsFieldLength);
						}
					}
	
					// RAP
					int rapFlag = 0;
					if (rapFieldLength > 0) {
						if (reader.remaining() < 1) {
							break;
						}
						rapFlag = reader.getBit();
					}
	
					// Stream state
					int streamState = 0;
					if (streamStateLength > 0) {
						if (reader.remaining() < streamStateLength) {
							break;
						}
						streamState = reader.getInt(streamStateLength);
					}

					// timecode increment
					if (!firstFrame) {
						long nextTC = rolloverTimecode.get();
						if (ctsFlag == 0) {
							if (frameDuration > 0)
								nextTC += frameDuration;
							else
								nextTC += rtpTrack.getSamplesPerFrame();
						}
						else {
							nextTC = (curTC+(long)ctsDelta);
						}
						rolloverTimecode.setAbs(nextTC);
					}
					
					// dts increment
					if (dtsFlag > 0) {
						long nextTC = rolloverTimecode.get() + dtsDelta;
						rolloverTimecode.setAbs(nextTC);
					}
				
					if (debugLog)
					{
						WMSLoggerFactory.getLogger(null).debug(FileChunk.valueOf(-26 - -35, "") + marker + Base64.insert("", 1602 / 245) + rolloverTimecode.get() + Base64.insert("", 45 * 51) + auSize +
												FileChunk.valueOf(-22 - -13, "") + auIndex + FileChunk.valueOf(31 - 10, "") + ctsDelta + FileChunk.valueOf(532 / 159, "") + dtsDelta + FileChunk.valueOf(72 - 20, "") + rapFlag + Base64.insert("", 1359 / 246) + streamState);
					}
		
					if (auSize > 0) {
						// Units lie back to back after the header section, and auDataOffset is the
						// sum of the sizes of the units before this one.
						int auBufOffset = offset+headerOffset+auFramesIndex+auHeaderBytes+auDataOffset;
						int fragSize = ((offset+len) - auBufOffset);
						// Only a unit that fits entirely in this packet is emitted; a partial unit
						// is skipped, since no fragment is kept across packets.
						if (fragSize >= auSize) {
							if (pendingPacket == null) {
								pendingPacket = new RTPPacket();
								pendingPacket.setType(8);
								pendingPacket.setCodec(10);
								pendingPacket.setFrameType(15);
								pendingPacket.setTimecode(rolloverTimecode.get());
							}
							
							IPacketFragment newFragment = new PacketFragment(buffer, auBufOffset, auSize);
							pendingPacket.addFragment(newFragment);
							IPacketFragment frag = pendingPacket.getFragments().get(0);
							// If the unit begins with a 7-byte header that decodes to a frame
							// exactly the size of the unit, that header is stripped. Before that,
							// a 2-byte codec config is built from it when the track has none.
							if (frag != null && frag.getLen()>=7) {
								AACFrame aacFrame = AACUtils.decodeFrame(frag.getBuffer(), frag.getOffset());
								if (aacFrame != null) {
									if (debugLog)
										WMSLoggerFactory.getLogger(null).info(FileChunk.valueOf(-54 - 21, "") + pendingPacket.getSize() + FileChunk.valueOf(3 * 39, "") + aacFrame.toString());
									if (aacFrame.getSize() == pendingPacket.getSize()) {
										if (rtpTrack.getCodecConfig() == null) {
											byte[] codecConfig = new byte[2];
											AACUtils.encodeAACCodecConfig(aacFrame, codecConfig, 0);
											rtpTrack.setCodecConfig(codecConfig);
										}
										// strip the 7 byte ADTS header
										frag.setOffset(frag.getOffset()+7);
										frag.setLen(frag.getLen()-7);
										pendingPacket.setSize(pendingPacket.getSize()-7);
									}
								}
							}
							
							// Until RTCP time sync is ready for this timecode, the assembled unit
							// is dropped and the missing-RTCP warning check runs.
							boolean timeSyncReady = rtcpHandler.isTimeSyncReady(rtpTrack, pendingPacket.getTimecode());
							if (!timeSyncReady)
							{
								pendingPacket = null;								
								if (!timeSyncReady)
								{
									super.checkRTCPMissingWarning();
								}
							}
							else
							{
								long adjTimecode = rtcpHandler.convertTimeSyncTimecode(rolloverTimecode.get(), timescale);
									
								// configPending is cleared even when the track has no codec config
								// yet, so the config is written only if it exists when the first
								// frame passes time sync.
								if (configPending) {
									byte[] codecConfig = rtpTrack.getCodecConfig();
									if (codecConfig != null) {
										if (debugLog) {
											WMSLoggerFactory.getLogger(null).info(Base64.insert("", 1139 / 168)+DebugUtils.formatBytesShort(codecConfig));
											AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
											if (aacFrame != null)
												WMSLoggerFactory.getLogger(null).info(FileChunk.valueOf(22 - -43, "")+aacFrame.toString());
										}
										RTPUtils.writeCodecConfig(rtpTrack, adjTimecode, codecConfig);
									}
									configPending = false;
								}
									
								if (debugLog)
									pendingPacket.setDebugLog(true);
								
								pendingPacket.write(rtpTrack, adjTimecode);
								pendingPacket = null;
							}
						}
					}
					
					// The offset and index still advance when auSize is 0 or the unit was skipped,
					// so later units keep their positions.
					auDataOffset += auSize;
					headerIndex ++;
	
					firstFrame = false;	
					
					// count() is the number of header bits consumed, and the loop ends once it
					// covers the declared AU-headers length.
					if (reader.count() >= auHeadersLength) {
						break;
					}
				}
			}
			// Records the last unit's timecode for getAdjTimecode; this runs whether or not any
			// unit was written.
			lastTimecode = rolloverTimecode.get();
		}
		catch (Exception e)
		{
			// Any exception while parsing ends work on this packet; it is logged and the next
			// packet is handled normally.
			WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(FileChunk.valueOf(48 - 59, "") + e.toString());
			e.printStackTrace();
		}
	}

	public void startup(RTPTrack rtpTrack)
	{
		// Lets RTCP events ask this object for the current adjusted timecode through
		// getAdjTimecode.
		eventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(eventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}

	public void shutdown(RTPTrack rtpTrack)
	{
	}

	@Override
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		// Returns -1 before any RTP packet is seen or while time sync is not ready, and otherwise
		// the sync-converted timecode of the last unit.
		if (lastTimecode == -1)
			return -1;

		if (rtcpHandler.isTimeSyncReady(rtpTrack, lastTimecode))
			return rtcpHandler.convertTimeSyncTimecode(lastTimecode, rtpTrack.getTimescale());

		return -1;
	}
}
