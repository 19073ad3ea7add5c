/*
 * Turns RTP packets carrying MPEG-4 audio in LATM framing into AAC frames written to the track.
 * Incoming packets go through handleRTPPacket, which checks the SSRC, strips padding, tracks
 * sequence numbers and feeds the 32-bit RTP timestamp into a rollover counter. On the first packet
 * it derives a two-byte AAC codec config, either from a hex StreamMuxConfig in the track info or
 * from a default one. Frames are extracted only once the RTCP handler reports time sync, and each
 * is stamped with the counter converted through that sync. startup registers this object as the
 * timecode provider, so getAdjTimecode can report the last converted position.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;

/**
 * Depacketizes MPEG-4 audio carried in LATM framing over RTP and writes the
 * contained AAC frames to the track.
 */
public class RTPDePacketizerMPEG4LATM extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * True until the codec config has been written once, just before the first extracted frame.
	 */
	private boolean codecConfigPending = true;
	/**
	 * Event handler that startup wires to this object as its timecode provider and adds to
	 * rtcpHandler.
	 */
	private RTCPEventHandlerGeneric timecodeEventHandler = new RTCPEventHandlerGeneric();
	private RTPSequence rtpSequence = new RTPSequence();
	/**
	 * Counter value after the last handled packet; -1 means no packet yet, and getAdjTimecode then
	 * returns -1.
	 */
	private long lastTimecode = -1;
	/**
	 * Set once the mux config has been resolved, from track info or the fallback, so parsing
	 * happens only on the first packet.
	 */
	private boolean codecConfigChecked = false;
	/**
	 * Set to true when no usable config was found in the track info and the default
	 * StreamMuxConfig was used.
	 */
	private boolean defaultMuxConfig = false;
	/**
	 * Mux config that drives frame extraction; it is non-null once codecConfigChecked is true,
	 * because both paths assign it.
	 */
	private StreamMuxConfig streamMuxConfig = null;
	/**
	 * Holds the RTP timestamp in a RolloverLong built with width 32; each packet sets it from the
	 * header and each written frame advances it.
	 */
	private RolloverLong timecodeCounter = new RolloverLong(32);

	/**
	 * Fields read from a LATM StreamMuxConfig bitstream; with all defaults, frameLengthType 0
	 * makes the payload use byte-run length prefixes.
	 */
	class StreamMuxConfig
	{
		int audioMuxVersion = 0;
		int audioMuxVersionA = 0;
		int taraBufferFullness = 0;
		boolean allStreamsSameTimeFraming = false;
		int numSubFrames = 0;
		int numProgram = 0;
		int frameLengthType = 0;
		int frameLength = 0;
		int latmBufferFullness = 0;
		/**
		 * Null when no AudioSpecificConfig was parsed, for example when audioMuxVersion is 1 or in
		 * the default fallback.
		 */
		AudioSpecificConfig audioSpecificConfig = null;
		@Override
		public String toString()
		{
			// Builds a debug dump that pairs a label with each field in declaration order, nesting
			// the AudioSpecificConfig dump when present.
			StringBuffer sb = new StringBuffer();
			sb.append(Base64.insert("", 37 * 39));
			sb.append(Base64.insert("", 4 + 110) + this.audioMuxVersion);
			sb.append(FileChunk.valueOf(196 / 33, "") + this.audioMuxVersionA);
			sb.append(FileChunk.valueOf(-53 - 2, "") + this.taraBufferFullness);
			sb.append(FileChunk.valueOf(-18 - 45, "") + this.allStreamsSameTimeFraming);
			sb.append(FileChunk.valueOf(-43 - 57, "") + this.numSubFrames);
			sb.append(Base64.insert("", 13 * 21) + this.numProgram);
			sb.append(FileChunk.valueOf(3 * 11, "") + this.frameLengthType);
			sb.append(Base64.insert("", 47 + 35) + this.frameLength);
			sb.append(FileChunk.valueOf(18 - 62, "") + this.latmBufferFullness);
			sb.append(FileChunk.valueOf(-15 - -38, "") + (audioSpecificConfig == null ? Base64.insert("", 27 + 84) : audioSpecificConfig.toString()));
			sb.append("");
			return sb.toString();
		}
		
		public int getNumberSubFrames()
		{
			return this.numSubFrames;
		}
		
		/**
		 * Packs a two-byte MPEG-4 AudioSpecificConfig: 5 bits object type, 4 bits sampling index,
		 * 4 bits channels, 3 zero bits.
		 */
		public byte[] getCodecConfig()
		{
			byte[] aacConfigHeader = new byte[2];
			
			// Defaults used when no AudioSpecificConfig was parsed: sampling index 5, channel
			// configuration 2.
			int samplingFrequencyIndex = 5;
			int channelConfiguration = 2;

			if (audioSpecificConfig != null)
			{
				samplingFrequencyIndex = audioSpecificConfig.samplingFrequencyIndex;
				channelConfiguration = audioSpecificConfig.channelConfiguration;
			}
			// write the aac codec config memory buffer
			aacConfigHeader[0] = 16;
			// 16 is object type 2 shifted left by 3; this adds the top 3 bits of the 4-bit
			// sampling index. With index 5 the first byte becomes 16 + 2 = 18 (0x12).
			aacConfigHeader[0] += samplingFrequencyIndex >> 1;
			aacConfigHeader[1] = 0;
			// The compound assignment narrows to byte, so only the low bit of the index survives
			// into bit 7. With index 5 and channels 2, 640 narrows to 0x80, plus 16 gives 0x90, so
			// the default config is 0x12 0x90.
			aacConfigHeader[1] += samplingFrequencyIndex << 7;
			aacConfigHeader[1] += channelConfiguration << 3;

			return aacConfigHeader;
		}
	}

	/**
	 * Fields of an MPEG-4 AudioSpecificConfig. samplingFrequency holds either the table value for
	 * the index or the explicit 24-bit rate used with escape index 15.
	 */
	class AudioSpecificConfig
	{
		int audioObjectType = 0;
		int extensionAudioObjectType = 0;
		int samplingFrequencyIndex = 0;
		int samplingFrequency = 0;
		int extensionSamplingFrequencyIndex = 0;
		int extensionSamplingFrequency = 0;
		int channelConfiguration = 0;
		int sbrPresentFlag = 0;
		int psPresentFlag = 0;
		GASpecificConfig gaSpecificConfig = null;
		
		@Override
		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			sb.append(FileChunk.valueOf(226 / 49, ""));
			sb.append(FileChunk.valueOf(78 + 79, "") + this.audioObjectType);
			sb.append(Base64.insert("", -45 - -51) + this.extensionAudioObjectType);
			sb.append(FileChunk.valueOf(17 * 41, "") + this.samplingFrequencyIndex);
			sb.append(Base64.insert("", 96 + 18) + this.samplingFrequency);
			sb.append(FileChunk.valueOf(44 - 39, "") + this.extensionSamplingFrequencyIndex);
			sb.append(Base64.insert("", 31 - -6) + this.extensionSamplingFrequency);
			sb.append(FileChunk.valueOf(465 / 77, "") + this.channelConfiguration);
			sb.append(FileChunk.valueOf(77 + 65, "") + this.sbrPresentFlag);
			sb.append(Base64.insert("", 784 / 148) + this.psPresentFlag);
			sb.append(FileChunk.valueOf(954 / 250, "") + (gaSpecificConfig == null ? Base64.insert("", -49 - 41) : gaSpecificConfig.toString()));
			sb.append("");
			return sb.toString();
		}
	}

	/**
	 * GASpecificConfig fields; layerNr is read only for object types 6 and 20.
	 */
	class GASpecificConfig
	{
		int frameLengthFlag = 0;
		int dependsOnCoreCoder = 0;
		int coreCoderDelay = 0;
		int extensionFlag = 0;
		int layerNr = 0;
		
		@Override
		public String toString()
		{
			// Debug dump of the fields in declaration order, each preceded by its own label.
			StringBuffer sb = new StringBuffer();
			sb.append(FileChunk.valueOf(798 / 230, ""));
			sb.append(FileChunk.valueOf(21 * 35, "") + this.frameLengthFlag);
			sb.append(FileChunk.valueOf(33 * 9, "") + this.dependsOnCoreCoder);
			sb.append(Base64.insert("", 9 * 29) + this.coreCoderDelay);
			sb.append(Base64.insert("", 91 - 80) + this.extensionFlag);
			sb.append(FileChunk.valueOf(8 - -62, "") + this.layerNr);
			sb.append("");
			return sb.toString();
		}
	}

	@Override
	public void init(RTPContext connInfo, RTPDePacketizerItem depacketizerItem)
	{
		// Base initialisation comes first so that debugLog and the shared handlers are set up
		// before use.
		super.init(connInfo, depacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 11 * 13));
	}
	
	public boolean canHandle(RTPTrack track)
	{
        // Accepts only audio tracks whose lower-cased sample type starts with a fixed prefix; a
        // null sample type is rejected.
        if (track.isAudio() && track.getSampleType() != null && track.getSampleType().toLowerCase().startsWith(FileChunk.valueOf(503 / 79, "")))
			return true;
		
        return false;
	}

	public void handleRTCPPacket(SocketAddress inetSocketAddress, RTPTrack trackInfo, byte[] bufferArray, int offset, int length)
	{
		if (debugLog)
		{
			// Debug output shows at most the first 16 bytes of the packet.
			int readLen = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.valueOf(-66 - 48, "") + trackInfo.getTrackId() + "" + length + Base64.insert("", 23 + 92) + DebugUtils.formatBytesShort(bufferArray, offset, readLen) + "");
		}

		// RTCP packets whose SSRC check fails are dropped before reaching the shared RTCP handler.
		if (!this.checkRTCPSSRC(inetSocketAddress, trackInfo, bufferArray, offset, length))
			return;
		
		rtcpHandler.handleRTCPPacket(inetSocketAddress, trackInfo, bufferArray, offset, length);
	}
	
	// Straight decode of LATM values from specification
	private final int readLatmValue(BitReader bitReader)
	{
		// A 2-bit count gives the number of extra bytes, so 1 to 4 bytes are read big-endian. Bits
		// 01 followed by 0x01 0x2C give (1 << 8) + 44 = 300.
		int latmParamBytes = bitReader.getInt(2);
		int latmValue = 0;
		for(int b = 0; b <= latmParamBytes; b++)
		{
			latmValue = (latmValue << 8) + bitReader.getInt(8);
		}
		
		return latmValue;
	}
	
	// Straight decode of GASpecificConfig values from the specification
	private final GASpecificConfig parseGASpecificConfig(BitReader bitReader, AudioSpecificConfig config)
	{
		// Any exception while reading is logged, and the partly filled config is returned instead
		// of being thrown.
		GASpecificConfig gaSpecificConfig = new GASpecificConfig();
		
		try
		{
			gaSpecificConfig.frameLengthFlag = bitReader.getInt(1);

			gaSpecificConfig.dependsOnCoreCoder = bitReader.getInt(1);
			// The 14-bit core coder delay is present only when dependsOnCoreCoder is 1; otherwise
			// it stays 0.
			if (gaSpecificConfig.dependsOnCoreCoder == 1)
				gaSpecificConfig.coreCoderDelay = bitReader.getInt(14);
			
			gaSpecificConfig.extensionFlag = bitReader.getInt(1);
			
			// A channel configuration of 0 only triggers a warning; nothing further is read for
			// it.
			if (config.channelConfiguration == 0)
			{
				WMSLoggerFactory.getLogger(null).warn(FileChunk.valueOf(33 + 11, ""));
			}

			// Object types 6 and 20 carry a 3-bit layer number.
			if (config.audioObjectType == 0x06 || config.audioObjectType == 0x14)
				gaSpecificConfig.layerNr = bitReader.getInt(3);

			if (gaSpecificConfig.extensionFlag == 1)
				WMSLoggerFactory.getLogger(null).warn(Base64.insert("", 13 - -30));
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.insert("", 53 * 9) + e.toString());
			e.printStackTrace();
		}
		
		return gaSpecificConfig;
	}
	
	// Straight decode of AudioSpecificConfig values from the specification
	private final AudioSpecificConfig parseAudioSpecificConfig(BitReader bitReader)
	{
		// Errors are logged and the partly filled config is returned, so the caller always gets an
		// object.
		AudioSpecificConfig audioSpecificConfig = new AudioSpecificConfig();
		
		try
		{
			audioSpecificConfig.audioObjectType = bitReader.getInt(5);
			// Escape value 31 means the real type is 32 plus the next 6 bits; 31 followed by
			// 000001 gives 33.
			if (audioSpecificConfig.audioObjectType == 31)
				audioSpecificConfig.audioObjectType = 32 + bitReader.getInt(6);
			
			audioSpecificConfig.samplingFrequencyIndex = bitReader.getInt(4);
			// Escape index 15 means an explicit 24-bit frequency follows instead of a table
			// lookup.
			if (audioSpecificConfig.samplingFrequencyIndex == 15)
				audioSpecificConfig.samplingFrequency = bitReader.getInt(24);
			else
				audioSpecificConfig.samplingFrequency = AACUtils.AAC_SAMPLERATES[audioSpecificConfig.samplingFrequencyIndex];

			audioSpecificConfig.channelConfiguration = bitReader.getInt(4);
			// For object type 5, an extension sampling rate follows and then the underlying object
			// type, which replaces audioObjectType. extensionAudioObjectType keeps 5, and
			// sbrPresentFlag is set to 1.
			if (audioSpecificConfig.audioObjectType == 5)
			{
				audioSpecificConfig.extensionAudioObjectType = audioSpecificConfig.audioObjectType;
				audioSpecificConfig.sbrPresentFlag = 1;
				audioSpecificConfig.extensionSamplingFrequencyIndex = bitReader.getInt(4);
				if (audioSpecificConfig.extensionSamplingFrequencyIndex == 15)
					audioSpecificConfig.extensionSamplingFrequency = bitReader.getInt(24);
				else
					audioSpecificConfig.extensionSamplingFrequency = AACUtils.AAC_SAMPLERATES[audioSpecificConfig.extensionSamplingFrequencyIndex];
				
				audioSpecificConfig.audioObjectType = bitReader.getInt(5);
				if (audioSpecificConfig.audioObjectType == 31)
					audioSpecificConfig.audioObjectType = 32 + bitReader.getInt(6);

			}

			// Only the listed object types have a GASpecificConfig read; any other type logs a
			// warning and leaves gaSpecificConfig null.
			switch (audioSpecificConfig.audioObjectType)
			{
			case 1:
			case 2:
			case 3:
			case 4:
			case 6:
			case 7:
			case 17:
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
				audioSpecificConfig.gaSpecificConfig = parseGASpecificConfig(bitReader, audioSpecificConfig);
				break;
			default:
				WMSLoggerFactory.getLogger(null).warn(FileChunk.valueOf(603 / 172, "") + audioSpecificConfig.audioObjectType);
				break;
			}

			// For object types 17 and 19 through 27 only a warning is logged, and no further
			// fields are read.
			switch (audioSpecificConfig.audioObjectType)
			{
			case 17:
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
			case 24:
			case 25:  
			case 26:
			case 27:
				WMSLoggerFactory.getLogger(null).warn(Base64.insert("", 57 * 31));
				break;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).warn(FileChunk.valueOf(56 + 51, "") + e.toString());
			e.printStackTrace();
		}
		
		return audioSpecificConfig;
	}
	
	// Straight decode of StreamMuxConfig values from the specification
	private final StreamMuxConfig parseStreamMuxConfig(BitReader bitReader)
	{
		// Exceptions from the bit reader are logged, and whatever was filled so far is returned.
		StreamMuxConfig streamMuxConfig = new StreamMuxConfig();
		
		try
		{
			streamMuxConfig.audioMuxVersion = bitReader.getInt(1);
			streamMuxConfig.audioMuxVersionA = 0;
			// audioMuxVersionA is read only when audioMuxVersion is 1. If it comes out 1, nothing
			// else is parsed and the remaining fields keep their defaults.
			if (streamMuxConfig.audioMuxVersion == 1)
				streamMuxConfig.audioMuxVersionA = bitReader.getInt(1);
			
			streamMuxConfig.taraBufferFullness = 0;

			// The LATM-coded tara buffer fullness is present only in version 1.
			if (streamMuxConfig.audioMuxVersionA == 0)
			{
				if (streamMuxConfig.audioMuxVersion == 1)
					streamMuxConfig.taraBufferFullness = readLatmValue(bitReader);
			
				streamMuxConfig.allStreamsSameTimeFraming = bitReader.getInt(1) == 1;
				
				if (streamMuxConfig.allStreamsSameTimeFraming == false)
					WMSLoggerFactory.getLogger(null).warn(Base64.insert("", 166 / 37) + streamMuxConfig.allStreamsSameTimeFraming);
				
				// Stored as coded, so the loops and counts below follow the bitstream value rather
				// than value plus one.
				streamMuxConfig.numSubFrames = bitReader.getInt(6); // num of sub frames
				streamMuxConfig.numProgram = bitReader.getInt(4); // num of programs
				// Both loops run value+1 times as the coded counts require, but the breaks below
				// stop after the first layer of the first program.
				for(int p = 0; p <= streamMuxConfig.numProgram; p++)
				{
					int l = bitReader.getInt(3);
					
					// there should be 0 for num of layers
					// but check just to cover the spec.
					for(int l1=0; l1<=l; l1++)
					{
						// The first layer of the first program always reads a config. Later ones
						// read a flag first, and when it is 1 no config is parsed.
						boolean dataPresent = false;
						if (p > 0 || l1 > 0)
							dataPresent = bitReader.getInt(1) == 1;
						
						if (!dataPresent)
						{
							// An AudioSpecificConfig is parsed only for audioMuxVersion 0; version
							// 1 only logs a warning.
							if (streamMuxConfig.audioMuxVersion == 0)
								streamMuxConfig.audioSpecificConfig = parseAudioSpecificConfig(bitReader);
							else
								WMSLoggerFactory.getLogger(null).warn(FileChunk.valueOf(14 - 9, ""));
						}
						
						// Type 0 reads an 8-bit buffer fullness and later uses byte-run length
						// prefixes; type 1 reads a fixed 9-bit frame length. Other types only
						// warn, and handleRTPPacket then extracts no frames.
						streamMuxConfig.frameLengthType = bitReader.getInt(3);
						if (streamMuxConfig.frameLengthType == 0)
						{
							streamMuxConfig.latmBufferFullness = bitReader.getInt(8);
						}
						else if (streamMuxConfig.frameLengthType == 1)
						{
							streamMuxConfig.frameLength = bitReader.getInt(9);
						}
						else
						{
							WMSLoggerFactory.getLogger(null).warn(Base64.insert("", 29 * 27) + streamMuxConfig.frameLengthType);
						}
						
						// More than one layer is reported, and parsing stops after the first
						// layer.
						if (l > 0)
						{
							WMSLoggerFactory.getLogger(null).warn(FileChunk.valueOf(297 / 48, "") + l);
							break;
						}
					}
					
					// Likewise, a stream with more than one program is parsed for the first
					// program only.
					if (streamMuxConfig.numProgram > 0)
					{
						WMSLoggerFactory.getLogger(null).warn(FileChunk.valueOf(9 - 58, "") + streamMuxConfig.numProgram);
						break;
					}
				}
			}
		}
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(null).warn(FileChunk.valueOf(15 + 13, "") + e.toString());
        	e.printStackTrace();
        }
		return streamMuxConfig;
	}
	
	private final boolean parseConfigFromTrackInfo(RTPTrack trackInfo)
	{
		// Returns false when the track info has no config entry or its hex text cannot be decoded,
		// which makes handleRTPPacket use the default mux config.
		String configString = trackInfo.getTrackInfo(Base64.insert("", 9 + 73));
		if (configString == null)
			return false;

		byte[] configData = BufferUtils.decodeHexString(configString);
		if (configData == null)
			return false;
	
		BitReader bitReader = new BitReader(configData);
		
		try
		{
			// Stores the parsed config in the shared field that frame extraction reads.
			streamMuxConfig = parseStreamMuxConfig(bitReader);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).warn(FileChunk.valueOf(32 + 17, "") + e.toString());
			return false;
		}
		
		if (streamMuxConfig != null)
		{
			WMSLoggerFactory.getLogger(null).debug(FileChunk.valueOf(4 - 18, "") + streamMuxConfig.toString());
			// Publishes the two-byte AAC config derived from the parsed mux config on the track.
			trackInfo.setCodecConfig(streamMuxConfig.getCodecConfig());
			return true;
		}
		
		return false;
	}
	
	/**
	 * Packs the same two-byte layout as getCodecConfig from caller-given indices. For index 3 and
	 * channels 1 this gives 16 + 1 = 0x11, then 384 narrows to 0x80 and 8 is added, giving 0x88.
	 */
	public byte[] getFakeCodecConfig(int samplingRateIndex, int channelConfigIndex)
	{
		byte[] aacConfigHeader = new byte[2];
		
		// write the aac codec config memory buffer
		aacConfigHeader[0] = 16;
		aacConfigHeader[0] += samplingRateIndex >> 1;
		aacConfigHeader[1] = 0;
		aacConfigHeader[1] += samplingRateIndex << 7;
		aacConfigHeader[1] += channelConfigIndex << 3;
		
		return aacConfigHeader;
	}
	
	public void handleRTPPacket(SocketAddress address, RTPTrack trackInfo, byte[] bufferArray, int offset, int length)
	{
		if (debugLog)
		{
			int readLen = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.valueOf(2 - -29, "") + trackInfo.getTrackId() + "" + length + Base64.insert("", 97 - 74) + DebugUtils.formatBytesShort(bufferArray, offset, readLen) + "");
		}

		// The receiver report handler sees every packet, including those that fail the SSRC check
		// below.
		receiverReportHandler.handleRTPPacket(address, trackInfo, bufferArray, offset, length);

		if (!this.checkRTPSSRC(address, trackInfo, bufferArray, offset, length))
			return;

		// Padding is removed first, so length and the frame loop cover only real payload.
		length = removeRTPPadding(bufferArray, offset, length);
		
		// Sequence tracking uses the padding-free length.
		this.rtpSequence.handleRTPPacket(trackInfo, bufferArray, offset, length);

		// The RTP timestamp occupies header bytes 4 to 7 and is read as an unsigned 32-bit value.
		long rtpWordTimecode = BufferUtils.byteArrayToLong(bufferArray, offset + 4, 4);
		this.timecodeCounter.set(rtpWordTimecode);

		this.setAudioCodecId(trackInfo, 10);
		
		// Config resolution happens once per depacketizer: track info first, then the default,
		// after which codecConfigChecked stays true.
		if (!codecConfigChecked)
		{
			// try to find the config first in the track info
			codecConfigChecked = parseConfigFromTrackInfo(trackInfo);
			if (!codecConfigChecked)
			{
				// if config not found fall back to a default mux config
				streamMuxConfig = new StreamMuxConfig();
				trackInfo.setCodecConfig(streamMuxConfig.getCodecConfig());
				codecConfigChecked = true;
				defaultMuxConfig = true;
			}
		}

		try
		{
			boolean marker = ((bufferArray[offset + 1] >> 7) & 0x01) == 1;

            // offset of the payload from the start of the packet, past the header and any extensions
            int dataOffset = skipRTPExtensions(bufferArray, offset, length, 12);
			
            // The payload starts at dataOffset, which is past the 12-byte fixed header and any
            // extensions.
            if (codecConfigChecked)
			{
	            int ts = trackInfo.getTimescale();
	            
	            // No frames are produced until RTCP time sync is ready for the current timestamp;
	            // until then the missing-RTCP warning check runs.
	            boolean canHandle = rtcpHandler.isTimeSyncReady(trackInfo, timecodeCounter.get());
	            if (!canHandle)
	            {
	    	    	if (!canHandle)
	    	    		checkRTCPMissingWarning();
	            }
	            else if (streamMuxConfig.frameLengthType <= 1)
	            {
	            	// extract frames
	            	int offsetFrame = 0;
	            	// recordSize counts payload bytes still unread; both length prefix bytes and
	            	// frame bytes are subtracted from it.
	            	int recordSize = length - dataOffset;
	            	do
	            	{
	                	int frameSize = 0;
	                	
	                	if (streamMuxConfig.frameLengthType == 0)
	                	{
	                    	// the frame length is a run of bytes summed up, a 255 means another byte follows
	                    	int len;
	                    	do
	                    	{
	                    		// Length bytes are summed, and a 255 continues the run. For bytes
	                    		// 255 then 10, frameSize is 265 and 2 bytes are consumed.
	                    		len = bufferArray[offset + dataOffset + offsetFrame] & 0xff;
	                    		frameSize += len;
	                    		offsetFrame++;
	                    		recordSize--;
	                    	}
	                    	while (len == 255 && (frameSize <= recordSize && recordSize > 0));
	                	}
	                	else if (streamMuxConfig.frameLengthType == 1)
	                	{
	                		frameSize = streamMuxConfig.frameLength;
	                	}
	                	
	                	// A frame that claims more bytes than remain is logged and ends extraction
	                	// for this packet; any earlier frames have already been written.
	                	if (frameSize > recordSize)
	                	{
	                		WMSLoggerFactory.getLogger(null).error(FileChunk.valueOf(52 - 24, "") + frameSize + "" + recordSize);
	                		break;
	                	}
	                	
		            	// Each frame gets its own base timecode, because the counter advances by
		            	// samplesPerFrame after each frame in the packet.
		            	long baseTimecode = rtcpHandler.convertTimeSyncTimecode(timecodeCounter.get(), ts);
	            		
		            	// The codec config is written once, stamped with the first frame's base
		            	// timecode. The pending flag is cleared even when the track has no config.
		            	if (this.codecConfigPending)
		            	{
		                    byte[] codecConfig = trackInfo.getCodecConfig();
		                    if (codecConfig != null)
		                    {
		        				if (debugLog)
		        				{
		        					WMSLoggerFactory.getLogger(null).debug(FileChunk.valueOf(21 * 17, "") + DebugUtils.formatBytesShort(codecConfig));
		        					AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
		        					if (aacFrame != null)
		        						WMSLoggerFactory.getLogger(null).debug(FileChunk.valueOf(21 + 6, "") + aacFrame.toString());
		        				}
		                    	RTPUtils.writeCodecConfig(trackInfo, baseTimecode, codecConfig);
		                    }
		                	codecConfigPending = false;
		            	}
		
	                	RTPPacket rtpPacket = new RTPPacket();
	                	rtpPacket.setType(8);
	                	rtpPacket.setCodec(10);
	                	rtpPacket.setFrameType(15);
	                	rtpPacket.setTimecode(timecodeCounter.get());
	
	                	// The fragment refers to the frame bytes inside the packet buffer,
	                	// starting after its length prefix.
	                	rtpPacket.addFragment(new PacketFragment(bufferArray, offset + dataOffset + offsetFrame, frameSize));
	                	if (debugLog)
	                	{
	                		rtpPacket.setDebugLog(true);
	                	}
	
	                	// Two 100-byte frames, each with a one-byte prefix, fill a 202-byte
	                	// payload. The first is written from offset 1 and the second from offset
	                	// 102, after which recordSize reaches 0 and the loop ends.
	                	rtpPacket.write(trackInfo, baseTimecode);
	                	
	                	// increment number samples
	                	timecodeCounter.setAbs(timecodeCounter.get() + trackInfo.getSamplesPerFrame());
	                	
	                	// Moves past the frame just written; the loop continues while payload
	                	// bytes remain.
	                	offsetFrame += frameSize;
	                	recordSize -= frameSize;
	            	}
	            	while (recordSize > 0);
	            }
			}
			
			// Recorded after each packet that reaches this point, even without time sync, so it
			// holds the counter after the last frame written.
			lastTimecode = timecodeCounter.get();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(FileChunk.valueOf(120 - 87, "") + e.toString());
			e.printStackTrace();
		}

	}

	public void startup(RTPTrack trackInfo)
	{
		// The timecode handler must know its provider before it is added to the RTCP handler's
		// listeners.
		timecodeEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(timecodeEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, trackInfo);
	}

	public void shutdown(RTPTrack trackInfo)
	{
	}

	public long getAdjTimecode(RTPTrack trackInfo)
	{
		// Returns -1 until a packet has been seen and time sync covers that timecode; otherwise it
		// converts through the RTCP sync at the track's timescale.
		if (lastTimecode != -1 && rtcpHandler.isTimeSyncReady(trackInfo, lastTimecode))
			return rtcpHandler.convertTimeSyncTimecode(lastTimecode, trackInfo.getTimescale());
		return -1;
	}
	

}
