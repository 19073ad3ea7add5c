/*
 * Packetizes AAC frames into exactly one RTP packet each. Each frame gets a length prefix made of
 * one 0xff byte per full 255 bytes plus a final remainder byte. Timecodes follow the same
 * sample-rate conversion and 1 ms snapping as the AAC packetizer. Each packet is sent at once
 * through writePendingBlocks, so flushPackets has nothing to send. getDescribeInfo builds the SDP
 * media and fmtp lines. It takes fmtp values, config and clock rate from the stream's RTP audio
 * track when that track's info passes a check. Otherwise it builds a default StreamMuxConfig bit
 * string from the decoded AAC config.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitWriter;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

public class RTPPacketizerMPEG4LATM extends RTPPacketizerAudioBase implements IRTPPacketizer {

	protected int timescale 			= -1;
	protected int channels 				= -1;
	protected int sampleCount           = 1024;

	protected int lastAACSampleRate = -1;
	protected long lastAACTimecode 	= -1;   
	
    public RTPPacketizerMPEG4LATM()
    {
    	sdpTypeId=96;
    }
    
    public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack track, AMFPacket amfPacket, long absTimecode)
	{
		int bytesOut  = 0;
		
		// RTCP is offered before the packet checks, so skipped packets can still trigger a report.
		bytesOut += rtcpSender.sendRTCP(outputStream, this, stream, track, amfPacket, absTimecode);

		try
		{

			if (amfPacket.getSize() < 4)
				return bytesOut;
				
			int audioHeader = amfPacket.getFirstByte();
			
			int c = amfPacket.getSecondByte();
			
			int encoding = FLVUtils.getAudioCodec(audioHeader);

			// for codec 10 only packets whose second byte is 1 are sent
			if (encoding == 10 && c != 1)
				return bytesOut;

            // Timescale, channels and samples per frame are learned once from the stream's codec
            // config; until that succeeds, no frames are sent.
            if (timescale < 0)
            {
            	AMFPacket audioCodecCfg = stream.getAudioCodecConfigPacket(absTimecode);
            	if (audioCodecCfg != null && audioCodecCfg.getSize() >= 4)
            	{
     				AACFrame aacCodecConfig = AACUtils.decodeAACCodecConfig(audioCodecCfg.getData(), 2);
     				if (aacCodecConfig != null)
     				{
     					timescale = aacCodecConfig.getSampleRate();
     					channels = aacCodecConfig.getChannels();
     					sampleCount = aacCodecConfig.getSampleCount();
     				}
            	}
            }		
            
            if (timescale > 0)
            {
	            long currentTimecode = Math.round(absTimecode * timescale / 1000.0);
	            
				// Correct for rounding error in sound frame timecodes
	            if (lastAACSampleRate != -1 && lastAACSampleRate == timescale)
	            {
	            	// The same snapping as the AAC packetizer: if the predicted next frame time
	            	// maps within 1 ms of the arrival, the exact frame step is kept, so rounding
	            	// does not build up drift.
	            	long nextCurrentTimecode = lastAACTimecode + sampleCount;
		            long nextAbsTimecode = Math.round(nextCurrentTimecode * 1000.0 / lastAACSampleRate);
		            
		            if ((int)Math.abs(nextAbsTimecode - absTimecode) <= 1)
		            {
		            	currentTimecode = nextCurrentTimecode;
		            	lastAACTimecode = nextCurrentTimecode;
		            }
		            else
		            	lastAACTimecode = Math.round(absTimecode * lastAACSampleRate / 1000.0);
	            }
	            else
	            {
	            	lastAACSampleRate = timescale;
	            	lastAACTimecode = Math.round(absTimecode * lastAACSampleRate / 1000.0);
	            }

				byte buf[] = amfPacket.getData();
				int offset = 2;
				// Frame bytes after the two tag bytes; the size check above makes this at least 2.
				int frameLen = amfPacket.getSize()-offset;
				
				// payload length: one 0xff per 255 bytes, then the remainder
				int auHeaderLen=frameLen;
				int auIndex=0;
				// The prefix is at most six bytes: 300 gives ff 2d, exactly 255 gives ff 00, and
				// 510 gives ff ff 00. Frames up to 1529 bytes fit. A frame of 1530 bytes or more
				// needs a seventh byte, which raises an exception that the catch below logs,
				// dropping that frame.
				byte auHeader[]=new byte[6];
				while(auHeaderLen>255)
				{
					auHeader[auIndex]=(byte)0xff;
					auIndex+=1;
					auHeaderLen-=255;
				}
				if (auHeaderLen==255)
				{
					auHeader[auIndex]=(byte)0xff;
					auIndex+=1;
					auHeader[auIndex]=(byte)0x00;
					auIndex+=1;
				}
				else
				{
					auHeader[auIndex]=(byte)auHeaderLen;
					auIndex+=1;
				}

				int bufIndex = 0;
				int packetSize = RTPHEADERSIZE+auIndex+frameLen;
				byte newBuf[] = new byte[packetSize];
				// Uses the snapped currentTimecode, unlike the sliced path of the AAC packetizer.
				PendingBlock pb = new PendingBlock(newBuf,packetSize,currentTimecode);
				addPendingBlock(pb);
				
				System.arraycopy(auHeader,0,newBuf,RTPHEADERSIZE+bufIndex,auIndex);
				bufIndex+=auIndex;

				System.arraycopy(buf,offset,newBuf,RTPHEADERSIZE+bufIndex,frameLen);

				// Only one block is queued, so every packet carries the marker bit.
				bytesOut += writePendingBlocks(outputStream, track, sdpTypeId);
            }
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(FileChunk.valueOf(37,"")+e.toString());
			e.printStackTrace();
			
		}
		return bytesOut;
	}
	
	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack track)
	{
		// no pending packets in this path
		return 0;
	}
	
	/**
	 * The defaults are first 15, second 2, third 0 and fifth -1, and any negative value leaves its
	 * fmtp parameter out. If the track check passes, a missing entry sets its value to -1, while a
	 * value that fails to parse keeps its default. If the check fails, the first three defaults
	 * are emitted and the fifth is omitted.
	 */
	public RTPDescribeInfo getDescribeInfo(RTPTrack track, IMediaStream stream, AMFPacket amfPacket, AMFPacket audioCodecConfig, int audioCodecId,int timescale)
	{
		StringBuffer sdp = new StringBuffer();
		
		channels = 0;
		this.timescale = timescale;

		try
		{

			long timecode = 0;
			if (amfPacket != null)
				timecode=amfPacket.getAbsTimecode();

			int thirdFmtpValue=0;
			
			String streamConfig=null;

			
			int fifthFmtpValue=-1;
			int firstFmtpValue=15;
			int secondFmtpValue=2;
			int audioChannels=-1;			
			int audioClockRate=-1;
			
			if (stream != null)
			{
				RTPStream rtpStream = stream.getRTPStream();
				if (rtpStream != null)
				{
					RTPTrack audioTrack = rtpStream.getAudioTrack();
					if (audioTrack != null)
					{

						// Track info is used only when this entry matches the expected value,
						// ignoring case; otherwise clock rate and channels stay -1 and the
						// defaults apply.
						String trackCheckValue = audioTrack.getTrackInfo(Base64.insert("", 1311));
						if(trackCheckValue != null && trackCheckValue.equalsIgnoreCase(Base64.insert("",3)))
						{
							
							String thirdFmtpInfo = audioTrack.getTrackInfo(FileChunk.valueOf(94,""));
							if (thirdFmtpInfo != null)
							{
								try
								{
									thirdFmtpValue=Integer.parseInt(thirdFmtpInfo);
								}
								catch(Exception e)
								{
									// keep the default on a malformed value
								}
							}
							else
								thirdFmtpValue=-1;
							
		            		// A config string supplied by the track takes the place of the built
		            		// default StreamMuxConfig below.
		            		String trackConfig = audioTrack.getTrackInfo(FileChunk.valueOf(1029,""));
		            		if (trackConfig != null)
		            		{
		            			streamConfig = trackConfig;
		            		}
		            		
							String fifthFmtpInfo = audioTrack.getTrackInfo(Base64.insert("", 3));
							if (fifthFmtpInfo != null)
							{
								try
								{
									fifthFmtpValue=Integer.parseInt(fifthFmtpInfo);
								}
								catch(Exception e)
								{
									// keep the default on a malformed value
								}
							}
							else
								fifthFmtpValue=-1;
							
							String firstFmtpInfo = audioTrack.getTrackInfo(FileChunk.valueOf(4,""));
							if (firstFmtpInfo != null)
							{
								try
								{
									firstFmtpValue=Integer.parseInt(firstFmtpInfo);
								}
								catch(Exception e)
								{
									// keep the default on a malformed value
								}
							}
							else
								firstFmtpValue=-1;
							
							String secondFmtpInfo = audioTrack.getTrackInfo(FileChunk.valueOf(3,""));
							if (secondFmtpInfo != null)
							{
								try
								{
									secondFmtpValue=Integer.parseInt(secondFmtpInfo);
								}
								catch(Exception e)
								{
									// keep the default on a malformed value
								}
							}
							else
								secondFmtpValue=-1;
							
							audioClockRate=audioTrack.getTimescale();
							
							audioChannels=audioTrack.getChannelCount();
							
						}
					}
				}
			}
			
			// Defaults for the mux config when no codec config decodes.
			int audioObjectType=2;
			int rateIndex=4;
			int channelIndex=2;
			int frameLengthFlag=0;
			int auxSampleCount=255;
			
			byte[] configValue = new byte[1];
			
			if (audioCodecConfig != null && audioCodecConfig.getSize() >= 4)
         	{
				configValue = new byte[audioCodecConfig.getSize()-2];
         		System.arraycopy(audioCodecConfig.getData(), 2, configValue,0, configValue.length);
         		
 				AACFrame aacCodecConfig = AACUtils.decodeAACCodecConfig(configValue, 0);
 				if (aacCodecConfig != null)
 				{
     				if (this.timescale <= 0)
     				{
     					this.timescale = aacCodecConfig.getSampleRate();
     				}
     				channels = aacCodecConfig.getChannels();
     				
     				audioObjectType=aacCodecConfig.getProfileObjectType();
     				rateIndex=aacCodecConfig.getRateIndex();
     				channelIndex=aacCodecConfig.getChannelIndex();
 				}
         	}

			// no config from the track: build a default StreamMuxConfig
			if (streamConfig == null)
			{
				// The fields written below add up to exactly 48 bits, filling these 6 bytes.
				byte newbuf[]=new byte[6];
				BitWriter bw = new BitWriter(newbuf);
				
				bw.putInt(1, 0);//defaultAudioMuxVersion = 0;
				bw.putInt(1, 1);//defaultAllStreamSameTimeFraming = 1;
				bw.putInt(6, 0);//defaultNumSubFrames = 0;
				bw.putInt(4, 0);//defaultNumPrograms = 0;
				
				bw.putInt(3, 0);//defaultNumLayer = 0;
				
				// Layer = 0
				bw.putInt(5, audioObjectType);		//audio object type 2:LC 
				bw.putInt(4, rateIndex);				//sampling frequency index 4:44100 3:48000
				bw.putInt(4, channelIndex);			//channel configuration index 2:2 channels
				bw.putInt(3, frameLengthFlag);
				
				bw.putInt(1, 0);
				bw.putInt(1, 0);
				bw.putInt(1, 0);
				bw.putInt(8, auxSampleCount);//constant 255
				bw.putInt(6, 0);//defaultFillBits = 0;
				
				streamConfig = BufferUtils.encodeHexString(newbuf);

			}

			// A track clock rate replaces the config timescale and its channel count; a higher
			// rate doubles the samples per frame, for example 1024 to 2048 when 24000 becomes
			// 48000.
			if (audioClockRate > 0)
			{
				if (audioClockRate > this.timescale)
					sampleCount = sampleCount << 1;
				
				this.timescale = audioClockRate;
				channels = audioChannels;
			}
			
			sdp.append(FileChunk.valueOf(391,"")+sdpTypeId+Base64.insert("",81)+this.timescale+""+channels+Base64.insert("",2583));
			
			// Each present parameter is appended in a fixed order; substring(1) then drops the
			// first character of the joined string, and the stream config is written in upper
			// case.
			String fmtp = "";
			if (firstFmtpValue >= 0)
				fmtp += FileChunk.valueOf(85,"")+firstFmtpValue;
			if (secondFmtpValue >= 0)
				fmtp += Base64.insert("",26)+secondFmtpValue;
			if (thirdFmtpValue >= 0)
				fmtp += Base64.insert("",150)+thirdFmtpValue;
			if (streamConfig != null)
				fmtp += FileChunk.valueOf(-42,"")+streamConfig.toUpperCase();
			if (fifthFmtpValue >= 0)
				fmtp += Base64.insert("",3009)+fifthFmtpValue;
			if (fmtp.length() > 0)
				fmtp = fmtp.substring(1);
			
			// The fmtp line follows, with the payload type id and parameters separated by a space.
			sdp.append(Base64.insert("",81)+sdpTypeId+" "+fmtp+FileChunk.valueOf(1209,""));
             
		}
		catch(Exception e)
		{
			// On an exception, the partial SDP text and the timescale and channels set so far are
			// still returned.
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(FileChunk.valueOf(6,"")+e.toString());
		}
		
		
		RTPDescribeInfo rtpDescribeInfo = new RTPDescribeInfo();
		rtpDescribeInfo.setSDPStr(sdp.toString());
		rtpDescribeInfo.setTimescale(this.timescale);
		rtpDescribeInfo.setChannels(channels);
		rtpDescribeInfo.setSDPTypeId(sdpTypeId);
		return rtpDescribeInfo;
	}
}
