/*
 * Packetizes AAC frames carried in AMF packets into RTP payloads that begin with an AU-header
 * section giving each frame's size in bits. Small frames are collected in pendingFragments, up to
 * maxAudioGroupSize frames and maxPacketSize payload bytes. flushPendingFragments turns a group
 * into one pending block, which writePendingBlocks sends. A frame too big for one packet first
 * flushes the group, then is split into several packets. RTP timecodes use sample-rate units taken
 * from the stream's codec config and are snapped to whole frame steps when arrival times agree
 * within 1 ms.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerMPEG4AAC extends RTPPacketizerAudioBase implements IRTPPacketizer {
	/**
	 * Limit on payload bytes after the 12-byte RTP header; both size checks below leave out
	 * RTPHEADERSIZE, so a full packet can reach 1372 bytes.
	 */
	protected int maxPacketSize = 1360;
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	/**
	 * Maximum frames grouped into one packet; a stream property can override it once, on the first
	 * packet.
	 */
	protected int maxAudioGroupSize 	= 4;
	protected int pendingCount 			= 0;
	protected int pendingSize 			= 0;
	/**
	 * Timecode of the first frame in the current group, or -1 when no group is open.
	 */
	protected long pendingTimecode 		= -1;
	/**
	 * Sample rate used as the RTP clock; it stays -1 until a codec config is decoded, and frames
	 * are dropped while it is unknown.
	 */
	protected int timescale 			= -1;
	protected int channels 				= -1;
	protected int sampleCount           = 1024;

	protected long lastTimecode = -1;
	protected int lastAACSampleRate = -1;
	protected long lastAACTimecode 	= -1;
	
	protected boolean inited = false;
	
	   
    public RTPPacketizerMPEG4AAC()
    {
    	sdpTypeId=96;
    }
    
	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack track, AMFPacket amfPacket, long absTimecode)
	{
		int bytesOut  = 0;
		
		if (!inited)
		{
			if (stream != null)
			{
        		WMSProperties streamProps = stream.getProperties();
        		if (streamProps != null)
        			maxAudioGroupSize = streamProps.getPropertyInt(Base64.insert("",6), maxAudioGroupSize);
			}
			inited = true;
		}
		
		// RTCP is offered before any packet checks, so even packets that are skipped below can
		// trigger a report.
		bytesOut += rtcpSender.sendRTCP(outputStream, this, stream, track, amfPacket, absTimecode);
		
		try
		{

			if (amfPacket.getSize() < 4)
				return bytesOut;
				
			int audioHeader = amfPacket.getFirstByte();
			
			int c = amfPacket.getSecondByte();
			
			int encoding = FLVUtils.getAudioCodec(audioHeader);

			// Codec config packets carry no audio; their content is read instead through
			// stream.getAudioCodecConfigPacket.
			if (FLVUtils.isAudioCodecConfig(amfPacket))
				return bytesOut;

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
	            // Milliseconds to sample units: for example, 1000 ms at 44100 Hz gives 44100.
	            long currentTimecode = Math.round(absTimecode * timescale / 1000.0);
	            
				// Correct for rounding error in sound frame timecodes
	            if (lastAACSampleRate != -1 && lastAACSampleRate == timescale)
	            {
	            	// With lastAACTimecode 44100 and 1024 samples per frame, the prediction is
	            	// 45124, which maps back to round(1023.2) = 1023 ms. An arrival of 1022-1024
	            	// ms takes 45124 exactly; any other arrival resynchronizes from absTimecode.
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
				// Skips the two leading tag bytes read above as audioHeader and the second byte,
				// leaving the raw frame.
				int offset = 2;
				int adtsLen = amfPacket.getSize()-offset;
				// Frame size in bits, written into each fragment's AU header.
				int adtsLen2 = adtsLen<<3;

				// Two bytes of AU-headers length plus one 2-byte AU header plus the frame.
				int x = 4+adtsLen;
				if (x > maxPacketSize)
				{
					// Flush pending AAC packets we have first.
					flushPendingFragments(outputStream, pendingCount, pendingSize, pendingTimecode);
					bytesOut += writePendingBlocks(outputStream, track, sdpTypeId);
					
					pendingCount = 0;
					pendingSize = 0;
					pendingTimecode = -1;
					
					// Room left for frame data after the 2-byte length field and one 2-byte AU
					// header: 1356 with the default size.
					int maxLoad = maxPacketSize-2-2;
					
					// Ceiling division for the piece count, then an even slice size: 3000 bytes
					// with maxLoad 1356 gives 3 pieces of 1000.
					int count = (adtsLen / maxLoad) + ((adtsLen % maxLoad) > 0 ? 1 : 0);
					int adtsSliceSize = (adtsLen / count) + ((adtsLen % count) > 0 ? 1 : 0);
					
					int adtsPos = 0;
					int pocnt = 0;
					do
					{
						c = adtsSliceSize;
						if (adtsPos + c > adtsLen)
							c = adtsLen - adtsPos;
						
						int packetSize = RTPHEADERSIZE+4+c;
						byte newbuf[] = new byte[packetSize];
						
						// Every piece shares one timecode, computed by truncating integer division
						// of absTimecode rather than from currentTimecode; writePendingBlocks
						// marks only the last piece.
						PendingBlock pb = new PendingBlock(newbuf,packetSize,(absTimecode * timescale / 1000));
						addPendingBlock(pb);
						
						// Each piece gets one 16-bit AU header holding the whole frame's size in
						// bits, not the size of the slice.
						BufferUtils.intToByteArray(16,newbuf,RTPHEADERSIZE,2); // length of au headers in bits
						BufferUtils.intToByteArray(adtsLen2,newbuf,RTPHEADERSIZE+2,2); //a[0] frame size
						
						System.arraycopy(buf,offset+adtsPos,newbuf,RTPHEADERSIZE+4,c);
												
						pocnt += 1;
						adtsPos += c;
						
					} while(adtsPos < adtsLen);

					bytesOut += writePendingBlocks(outputStream, track, sdpTypeId);
				}
				else
				{
					// Length field, one 2-byte AU header per frame including the new one, and all
					// frame bytes. For example, 3 pending frames of 900 bytes in total plus a new
					// 400-byte frame need 2+8+1300 = 1310, which fits 1360.
					int testPendingSize = 2+2*(pendingCount+1)+ (pendingSize + adtsLen);
					if (!(pendingCount < maxAudioGroupSize && testPendingSize <= maxPacketSize))
					{
						flushPendingFragments(outputStream, pendingCount, pendingSize, pendingTimecode);
						bytesOut += writePendingBlocks(outputStream, track, sdpTypeId);
						
						pendingCount = 0;
						pendingSize = 0;
						pendingTimecode = -1;
					}

					pendingFragments.add(new PacketFragment(buf, offset, adtsLen)); 
					pendingCount += 1;
					pendingSize += adtsLen;
					// A group takes its timecode from its first frame.
					if (pendingTimecode < 0)
						pendingTimecode = currentTimecode;
				}
            }
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(FileChunk.valueOf(56,"")+e.toString());
			e.printStackTrace();
			
		}
		return bytesOut;
	}
	
	/**
	 * Sizes the packet from the passed count and byte total, so these must match the fragments
	 * held in pendingFragments. The layout is a 16-bit AU-headers length (16 bits per frame), then
	 * one 16-bit size in bits per frame, then the frames back to back. For example, frames of 300
	 * and 400 bytes give a 718-byte packet with headers 32, 2400 and 3200.
	 */
	final private void flushPendingFragments(OutputStream outputStream,int pendingCount,int pendingSize,long timecode)
	{
		int pendingFragmentCount = pendingFragments.size();
		
		if (pendingFragmentCount > 0)
		{
			int packetSize = RTPHEADERSIZE+2+2*pendingCount+pendingSize;
			byte newbuf[] = new byte[packetSize];
			
			PendingBlock pb = new PendingBlock(newbuf,packetSize,timecode);
			addPendingBlock(pb);
			
			int bufOffset = RTPHEADERSIZE;

			// Add length header for frames
			BufferUtils.intToByteArray(8*2*pendingCount,newbuf,bufOffset,2);
			bufOffset += 2;
			
			for (int i = 0 ; i < pendingFragmentCount ; i++)
			{
				PacketFragment fragment = pendingFragments.get(i);
				BufferUtils.intToByteArray(fragment.getLen()*8,newbuf,bufOffset,2);
				bufOffset += 2;
			}
			
			for (int i = 0 ; i < pendingFragmentCount ; i++)
			{
				PacketFragment fragment = pendingFragments.get(i);
				System.arraycopy(fragment.getBuffer(),fragment.getOffset(), newbuf, bufOffset, fragment.getLen());
				bufOffset += fragment.getLen();
			}
			
			pendingFragments.clear();
		}
	}
		
	/**
	 * Sends a partly filled group; without this call, the frames still waiting when the stream
	 * ends are never sent.
	 */
	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack track)
	{
		int bytesOut  = 0;

		if (pendingCount > 0)
		{
			flushPendingFragments(outputStream, pendingCount, pendingSize, pendingTimecode);
			bytesOut += writePendingBlocks(outputStream, track, sdpTypeId);

			pendingCount = 0;
			pendingSize = 0;
			pendingTimecode = -1;
		}

		return bytesOut;
	}
	
	/**
	 * Resets channels and takes the given timescale, falling back to the decoded config's sample
	 * rate when that is not positive. The config bytes after the 2-byte tag header are hex-encoded
	 * into the second SDP line; with no usable config, a single zero byte is encoded.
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
 				}
         	}
			
			// First SDP line, built from the payload type id, the timescale and the channel count.
			sdp.append(FileChunk.valueOf(39,"")+sdpTypeId+FileChunk.valueOf(37,"")+this.timescale+""+channels+Base64.insert("",78));
			sdp.append(FileChunk.valueOf(71,"")+sdpTypeId+FileChunk.valueOf(-52,"")+BufferUtils.encodeHexString(configValue)+Base64.insert("",-86));
             
		}
		catch(Exception e)
		{
			// On an exception, whatever SDP text was built so far is still returned below.
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(FileChunk.valueOf(-41,"")+e.toString());
		}
		
		
		RTPDescribeInfo rtpDescribeInfo = new RTPDescribeInfo();
		rtpDescribeInfo.setSDPStr(sdp.toString());
		rtpDescribeInfo.setTimescale(this.timescale);
		rtpDescribeInfo.setChannels(channels);
		rtpDescribeInfo.setSDPTypeId(sdpTypeId);
		return rtpDescribeInfo;
	}

	public int getMaxAudioGroupSize() {
		return maxAudioGroupSize;
	}

	public void setMaxAudioGroupSize(int maxAudioGroupSize) {
		this.maxAudioGroupSize = maxAudioGroupSize;
	}
	
}
