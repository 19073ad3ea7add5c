/*
 * Turns FLV-wrapped H.264 video packets into RTP payloads following RFC 3984, and builds the
 * matching SDP description. handleAMFPacket reads a stream property once to pick one of two
 * packing paths. Both paths learn the NAL length-field size from the AVC sequence header, split
 * each frame into its length-prefixed NAL units, queue finished buffers through addPendingBlock,
 * and send them with writePendingBlocks at the end of the frame. Small units go out alone or
 * grouped in STAP-A packets (type 24), and large ones are split into FU-A fragments (type 28). The
 * codec config fields, the pending fragment list and its counters persist across calls.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerRFC3984H264 extends RTPPacketizerVideoBase implements IRTPPacketizer
{	
	/**
	 * Upper bound on RTP payload bytes, not counting the 12 bytes left for the header; every
	 * grouping and fragmenting decision compares against it.
	 */
	protected int maxPacketSize = 1360;
	/**
	 * Small NAL units waiting to be grouped by the multi path. pendingCount and pendingSize must
	 * match this list's length and total NAL bytes, because flushPendingFragments sizes its buffer
	 * from them.
	 */
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	/**
	 * Chooses evenly sized FU-A fragments instead of full-sized ones followed by a short
	 * remainder.
	 */
	protected boolean isBalanced = true;
	protected int pendingCount = 0;
	protected int pendingSize = 0;
	protected long lastTimecode = -1;
	
	/**
	 * Chooses between the two packing paths; a stream property read on the first handleAMFPacket
	 * call can override this default.
	 */
	protected boolean singleOptimization = true;
	protected boolean inited = false;
	
	/**
	 * Set from the AVC sequence header and kept for later frames; its nalUnitLen gives the byte
	 * size of each NAL length prefix.
	 */
	protected H264CodecConfigParts h264CodecConfigPart = null;
	protected H264CodecConfigInfo h264CodecConfigInfo = null;
	
	public RTPPacketizerRFC3984H264()
	{
		// 97 lies in the dynamic RTP payload type range 96-127 and is used both in the SDP and
		// when writing packets.
		sdpTypeId = 97;
	}

	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack videoTrack, AMFPacket amfPacket, long ts)
	{
		// The property is read only once, so later changes to it have no effect on this instance.
		if (!inited)
		{
			if (stream != null)
			{
				WMSProperties streamProps = stream.getProperties();
				if (streamProps != null)
				{
					singleOptimization = streamProps.getPropertyBoolean(Base64.insert("", 35 * 17),singleOptimization);
				}
			}
			
			inited=true;
		}
		
		if (singleOptimization)
			return handleAMFPacketSingleOptimization(outputStream, stream, videoTrack, amfPacket, ts);
		else
			return handleAMFPacketMultiOptimization(outputStream, stream, videoTrack, amfPacket, ts);
	}
	
	/**
	 * Walks the NAL units of one frame and batches small ones into STAP-A packets as they
	 * accumulate, flushing whenever the batch would overflow maxPacketSize and at the end of the
	 * frame. Large units are sent as FU-A fragments.
	 */
	public int handleAMFPacketMultiOptimization(OutputStream outputStream, IMediaStream stream, RTPTrack videoTrack, AMFPacket amfPacket, long ts)
	{
   		int bytesWritten = 0;
   		// RTCP gets a chance to send before every packet, including config packets and packets too
   		// short to parse, and its bytes are counted in the result.
   		bytesWritten += rtcpSender.sendRTCP(outputStream, this, stream, videoTrack, amfPacket, ts);
		
		try
		{
			// 9 bytes is the 5-byte FLV video tag header plus at least one 4-byte NAL length
			// prefix.
			if (amfPacket.getSize()>=9)
			{                        
				byte[] dataBuffer = amfPacket.getData();
				int packetSize = amfPacket.getSize();
				int firstByte = amfPacket.getFirstByte();
				int secondByte = amfPacket.getSecondByte();
				
				// In FLV, codec id 7 is AVC, AVCPacketType 0 is the sequence header and 1 is NAL
				// data. Any other AVC packet type stops here and produces no RTP data.
				if (FLVUtils.getVideoCodec(firstByte)==7 && secondByte!=1)
				{
					if (secondByte==0)
					{
						// The AVCC record starts after the 5-byte tag header: flags, packet type
						// and a 3-byte composition time.
						h264CodecConfigPart = H264Utils.breakApartAVCC(dataBuffer,5,packetSize - 5);
						h264CodecConfigInfo = H264Utils.decodeAVCC(dataBuffer,5);;
					}
				}
				else if (!FLVUtils.isVideoCodecConfig(amfPacket))
				{
					int timescale = videoTrack.getTimescale();
					// Adds the composition offset, then converts milliseconds to track units. For
					// example, ts 1000, offset 40 and timescale 90000 give 1040*90000/1000 =
					// 93600.
					long timecode = (ts+FLVUtils.getVideoTimecodeOffset(dataBuffer))*timescale/1000L;
					lastTimecode = timecode;
					
					// Falls back to 4-byte length prefixes when no sequence header has been seen
					// yet.
					int nalUnitLen = 4;
					if (h264CodecConfigInfo!=null)
						nalUnitLen = h264CodecConfigInfo.nalUnitLen;
					
					int nextIndex = 5;
					
					while(nextIndex+nalUnitLen<=packetSize)
					{
						int nalUnitSize = BufferUtils.byteArrayToInt(dataBuffer, nextIndex, nalUnitLen);
						nextIndex += nalUnitLen;
						
						// A zero, negative or overrunning length ends parsing, but units already
						// queued for this frame are still sent.
						if (nalUnitSize<=0 || nextIndex+nalUnitSize>packetSize)
							break;

						if (nalUnitSize>maxPacketSize)
						{
						    // Pending small units are flushed first so that packets keep bitstream
						    // order.
						    if (pendingCount > 0)
						    {
						        this.flushPendingFragments(outputStream, pendingCount, pendingSize, timecode);
						        pendingCount = 0;
						        pendingSize = 0;
						    }
						        
						    if (isBalanced)
						   	{
    							int totalBytes = nalUnitSize-1;
    				   			// Rounds up the fragment count, with each fragment carrying at
    				   			// most maxPacketSize-2 bytes after the FU indicator and FU header,
    				   			// then spreads the bytes evenly. For example, nalUnitSize 3000 and
    				   			// max 1360 give totalBytes 2999; 2999/1358 is 2 remainder 283, so
    				   			// there are 3 fragments of 1000, 1000 and 999 bytes.
    				   			int fragmentCount = (totalBytes/(maxPacketSize-2))+(totalBytes%(maxPacketSize-2)>0?1:0);
    				   			int bytesPerFragment = (totalBytes/fragmentCount)+(totalBytes%fragmentCount>0?1:0);
    				
    				   			// if at the end then adjust size
    				   			int offset = 1;
    				   			// Copying starts at offset 1 because the original NAL header byte
    				   			// is not sent; its bits are carried in the FU indicator and FU
    				   			// header instead.
    				   			byte nalType = dataBuffer[nextIndex];
    				   			
    				   			int fragmentNum = 0;
    							do
    				   			{
    				   				int bytesInPacket = bytesPerFragment;
    								if (offset+bytesInPacket>nalUnitSize)
    				   				{
    				   					bytesInPacket = nalUnitSize-offset;
    				   				}
    				   				
    								// 14 is 12 bytes of RTP header room plus the FU indicator and
    								// the FU header.
    								int outLen = bytesInPacket+14;
    								byte[] outBuffer = new byte[outLen];
    								addPendingBlock(new PendingBlock(outBuffer, outLen, timecode));
    								int index = 12;
    				
    	               				// The FU indicator keeps the F and NRI bits of the NAL header
    	               				// and sets type 28 (FU-A).
    	               				outBuffer[index++] = (byte)((nalType&0xe0) + 28);
    	               				// The FU header sets the start bit 0x80 on the first fragment
    	               				// and the end bit 0x40 on the fragment that reaches the end,
    	               				// plus the original 5-bit NAL type.
    	               				outBuffer[index++] = (byte)(((fragmentNum==0) ? 0x80 : 0x00) + ((offset+bytesInPacket>=nalUnitSize) ? 0x40 : 0x00) + (nalType&0x1f));
    	               				
    	               				System.arraycopy(dataBuffer, nextIndex+offset, outBuffer, index, bytesInPacket);
    	               				
    								fragmentNum++;
    								offset += bytesInPacket;
    							} while(offset<nalUnitSize);
    					   	}
    					   	else
    					   	{
    				   			int offset = 1;
    				   			byte nalType = dataBuffer[nextIndex];
    				   			
    				   			int fragmentNum = 0;
    							do
    				   			{
    				   				// Full-sized fragments with a short last one: a 3000-byte unit
    				   				// gives 1358, 1358 and 283 bytes.
    				   				int bytesInPacket = maxPacketSize-2;
    								if (offset+bytesInPacket>nalUnitSize)
    								{
    									bytesInPacket = nalUnitSize-offset;
    								}
    				   				
    								int outLen = bytesInPacket+14;
    								byte[] outBuffer = new byte[outLen];
    								addPendingBlock(new PendingBlock(outBuffer, outLen, timecode));
    								int index = 12;
    				   				
    	               				outBuffer[index++] = (byte)((nalType&0xe0) + 28);
    	               				outBuffer[index++] = (byte)(((fragmentNum==0) ? 0x80 : 0x00) + ((offset+bytesInPacket>=nalUnitSize) ? 0x40 : 0x00) + (nalType&0x1f));
    	               				
    	               				System.arraycopy(dataBuffer, nextIndex+offset, outBuffer, index, bytesInPacket);
    	               				
    							    fragmentNum++;
    								offset += bytesInPacket;
    							} while(offset<nalUnitSize);   				   		
    					   	}
						    
						}
						else
						{
							// STAP-A size is 1 header byte plus a 2-byte length for each unit plus
							// the data. With two pending 600-byte units, adding a 200-byte unit
							// gives 1+6+1400 = 1407 > 1360, so the two are flushed first.
							if (1+(2*(pendingCount+1))+(pendingSize+nalUnitSize) > maxPacketSize)
							{
						        this.flushPendingFragments(outputStream, pendingCount, pendingSize, timecode);
						        pendingCount = 0;
						        pendingSize = 0;
							}
									
							// Stored as buffer, offset and length; the frame-end flush below means
							// that no batch spans two frames with different timecodes.
							pendingFragments.add(new PacketFragment(dataBuffer, nextIndex, nalUnitSize));
							pendingCount++;
							pendingSize += nalUnitSize;
						}
						
						// start at the next packet
						nextIndex +=nalUnitSize;
						// Stops when the last unit ends exactly at packetSize.
						if(nextIndex>=packetSize)
							break;
					}
					
					if (pendingCount>0)
					{
				        this.flushPendingFragments(outputStream, pendingCount, pendingSize, timecode);
				        pendingCount = 0;
				        pendingSize = 0;
					}
					
			   		// All blocks queued for this frame are written together.
			   		bytesWritten += this.writePendingBlocks(outputStream, videoTrack, sdpTypeId);
				}
			}
		}
		catch(Exception e)
		{
			// Errors are logged and swallowed, and the RTCP bytes already counted are still
			// returned.
			WMSLoggerFactory.getLogger(RTPPacketizerRFC3984H264.class).error(Base64.insert("", 15 * 9)+e.toString());
			e.printStackTrace();
		}
		return bytesWritten;
	}
	
	/**
	 * Builds one RTP payload from the pending list and empties the list. A lone unit is sent as a
	 * single NAL unit packet without STAP-A framing, and two or more go into one STAP-A.
	 */
	private final void flushPendingFragments(OutputStream outputStream, int pendingCount, int pendingSize, long timecode)
	{
	    int size = pendingFragments.size();
		if (size > 0)
		{
			if (size == 1)
			{
				PacketFragment fragment = pendingFragments.remove(0);
				
				int outLen = 12+fragment.getLen();
				byte[] outBuffer = new byte[outLen];
				addPendingBlock(new PendingBlock(outBuffer, outLen, timecode));
				int index = 12;
	
				System.arraycopy(fragment.getBuffer(), fragment.getOffset(), outBuffer, index, fragment.getLen());
			}
			else
			{
				int outLen = 12+1+(2*pendingCount)+pendingSize;
				byte[] outBuffer = new byte[outLen];
				addPendingBlock(new PendingBlock(outBuffer, outLen, timecode));
				int index = 12;
				
				// The STAP-A header is type 24 with the F and NRI bits zero.
				outBuffer[index++]=24;
				
				while (size>0)
				{
					PacketFragment fragment = pendingFragments.remove(0);
							
					// Each unit is prefixed with its length as a 2-byte field.
					BufferUtils.intToByteArray(fragment.getLen(), outBuffer, index, 2);
					index+=2;
					System.arraycopy(fragment.getBuffer(), fragment.getOffset(), outBuffer, index, fragment.getLen());
					index += fragment.getLen();
					size--;
				}
			}
		}		
	}
	
	/**
	 * Writes nothing and always returns 0.
	 */
	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack videoTrack)
	{
		int bytesWritten = 0;
		return bytesWritten;
	}
	
	/**
	 * Builds the SDP media description from the first video frame's codec config. Size strings
	 * come from the stream's RTP video track when the config lacks them, and the timescale and
	 * payload type are recorded on the result.
	 */
	public RTPDescribeInfo getDescribeInfo(RTPTrack videoTrack, IMediaStream stream, AMFPacket metaData, AMFPacket videoFirstFrame, int dateRate, int timeScale)
	{
		StringBuffer sdpStr = new StringBuffer();
		
		// 90000 Hz is used as the RTP clock rate when no positive timescale is given.
		if (timeScale<=0)
			timeScale=90000;

		try
		{
			String spsParamsStr = Base64.insert("", 39 * 13);
			String sizeStr = null;
			String framesizeStr =null;
			double frameRate = 0.0;
			
			boolean useDisplaySize = false;

			if (videoTrack!=null)
			{
				RTPStream rtpStream = videoTrack.getRTPStream();
				if (rtpStream!=null)
				{
					IApplicationInstance appInstance = rtpStream.getAppInstance();
					if (appInstance!=null)
					{
						// An application RTP property switches the size strings from coded width
						// and height to display width and height.
						useDisplaySize = appInstance.getRTPProperties().getPropertyBoolean(Base64.insert("", 19 * 9), useDisplaySize);
					}
				}	
			}
			
			long timecode = 0;
			if (metaData!=null)
			{
				timecode = metaData.getAbsTimecode();
			}

			// Requires 7 bytes: the 5-byte tag header plus the first bytes of the AVCC record.
			if (videoFirstFrame!=null && videoFirstFrame.getSize() >= 7)
			{
				byte[] dataBuffer = videoFirstFrame.getData();
				int packetSize = videoFirstFrame.getSize();
				H264CodecConfigParts h264CodecConfigPart = H264Utils.breakApartAVCC(dataBuffer,5,packetSize - 5);
				if (h264CodecConfigPart!=null)
				{
					// A failure while decoding size and frame rate is ignored, so the profile and
					// parameter set strings below can still be added.
					try
					{
						H264CodecConfigInfo h264CodecConfigInfo = H264Utils.decodeAVCC(dataBuffer,5);
						if (h264CodecConfigInfo!=null)
						{
							frameRate = h264CodecConfigInfo.frameRate;
							
							if (useDisplaySize)
							{
							   	sizeStr = ""+h264CodecConfigInfo.displayWidth+""+h264CodecConfigInfo.displayHeight;
							   	framesizeStr = FileChunk.valueOf(1072 / 215, "")+h264CodecConfigInfo.displayHeight+""+h264CodecConfigInfo.displayWidth;
							}
							else
							{
							   	sizeStr = ""+h264CodecConfigInfo.width+""+h264CodecConfigInfo.height;
								framesizeStr = FileChunk.valueOf(57 * 55, "")+h264CodecConfigInfo.height+""+h264CodecConfigInfo.width;						
							}
						}
					}
					catch(Exception e)
					{}
					
					String profileLevelIdStr = h264CodecConfigPart.getProfileLevelIdStr();
					if (profileLevelIdStr.length()>0)
					{
						spsParamsStr += FileChunk.valueOf(49 * 11, "")+profileLevelIdStr.toUpperCase();
					}
					
					
					String spropParameterSetsStr = h264CodecConfigPart.getSpropParameterSetsStr();
					if (spropParameterSetsStr.length()>0)
					{
						spsParamsStr += Base64.insert("", -49 - 27)+spropParameterSetsStr;
					}
				}
			}
			
			// Either string missing from the codec config is taken from the stream's own RTP video
			// track when it has one.
			if ((framesizeStr==null || sizeStr ==null) && stream!=null)
			{
				RTPStream rtpStream = stream.getRTPStream();
				if (rtpStream!=null)
				{
					RTPTrack localVideoTrack = rtpStream.getVideoTrack();
					if (localVideoTrack!=null)
					{
						if (framesizeStr==null)
						{
							String tempStr = localVideoTrack.getTrackInfo(Base64.insert("", -38 - 8));
							if (tempStr!=null)
								framesizeStr = tempStr;
						}
						
						if (sizeStr ==null)
						{
							int frameWidth = localVideoTrack.getFrameWidth();
							int frameHeight = localVideoTrack.getFrameHeight();
							if (useDisplaySize)
							{
								frameWidth = localVideoTrack.getDisplayWidth();
								frameHeight = localVideoTrack.getDisplayHeight();
							}

							// Size is left out when the track reports zero or negative dimensions.
							if (frameWidth>0 && frameHeight>0)
							{							
								sizeStr = ""+frameWidth+""+frameHeight;
							}
						}
					}
				}
			}
			
			// This local copy shadows the field; both hold the same value here.
			int sdpTypeId = this.sdpTypeId;
			sdpStr.append(FileChunk.valueOf(-32 + 61, "")+sdpTypeId + FileChunk.valueOf(5 * 33, "") + timeScale + Base64.insert("", 54 + 119));
			sdpStr.append(Base64.insert("", 46 + 125)+sdpTypeId+ " " + spsParamsStr + Base64.insert("", 414 / 81));
			// Each optional attribute is appended only when its value was found, and frame rate
			// only when it is positive.
			if (framesizeStr !=null)
				sdpStr.append(Base64.insert("", 3 * 53) + framesizeStr + FileChunk.valueOf(19 * 23, ""));
			if (sizeStr !=null)
				sdpStr.append(FileChunk.valueOf(59 * 43, "")+sdpTypeId + " " + sizeStr + FileChunk.valueOf(707 / 152, ""));
			if (frameRate>0.0)
				sdpStr.append(Base64.insert("", 13 * 41)+frameRate+ FileChunk.valueOf(-15 - 51, ""));

		}
		catch(Exception e)
		{
			// On error, the SDP built so far is still returned.
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.insert("", 30 - -38) + e.toString());
		}
		
		RTPDescribeInfo info = new RTPDescribeInfo();
		info.setSDPStr(sdpStr.toString());
		info.setTimescale(timeScale);
		info.setSDPTypeId(this.sdpTypeId);

		return info;
	}
	
	/**
	 * A first pass measures the frame. If it has two or more units, none larger than
	 * maxPacketSize, and their STAP-A form fits, the whole frame goes into one STAP-A packet.
	 * Otherwise each unit is sent alone or as FU-A fragments, with no partial grouping.
	 */
	public int handleAMFPacketSingleOptimization(OutputStream outputStream, IMediaStream stream, RTPTrack videoTrack, AMFPacket amfPacket, long ts)
	{
   		int bytesWritten = 0;
   		bytesWritten += rtcpSender.sendRTCP(outputStream, this, stream, videoTrack, amfPacket, ts);

		try
		{
			if (amfPacket.getSize()>=9)
			{    
				byte[] dataBuffer = amfPacket.getData();
				int packetSize = amfPacket.getSize();
				int firstByte = amfPacket.getFirstByte();
				int secondByte = amfPacket.getSecondByte();
				
				if (FLVUtils.getVideoCodec(firstByte)==7 && secondByte!=1)
				{
					if (secondByte==0)
					{
						h264CodecConfigPart = H264Utils.breakApartAVCC(dataBuffer,5,packetSize - 5);
						h264CodecConfigInfo = H264Utils.decodeAVCC(dataBuffer,5);;
					}
				}
				else if (!FLVUtils.isVideoCodecConfig(amfPacket))
				{
					int timescale = videoTrack.getTimescale();
					long timecode = (ts + FLVUtils.getVideoTimecodeOffset(dataBuffer))*timescale/1000L;
					lastTimecode = timecode;

					// combinationPossible counts the units, and singlePacketFound marks any unit
					// too big for one packet.
					int combinationPossible = 0;
			    	int combinedFrameSize = 0;
					int singlePacketFound = 0;
					
					int nalUnitLen = 4;
					if (h264CodecConfigInfo!=null)
						nalUnitLen = h264CodecConfigInfo.nalUnitLen;
					
					int nextIndex = 5;
					
					while(nextIndex+nalUnitLen<=packetSize)
					{
						int nalUnitSize = BufferUtils.byteArrayToInt(dataBuffer, nextIndex, nalUnitLen);
						nextIndex += nalUnitLen;
						
						if (nalUnitSize<=0 || nextIndex+nalUnitSize>packetSize)
							break;

						// count NAL units and the STAP-A payload size (2 byte length + data each)
						combinationPossible++;
			    		combinedFrameSize += 2;
			    		combinedFrameSize+=nalUnitSize;

						if (nalUnitSize>maxPacketSize)
						{
							singlePacketFound=1;
						}

						// start at the next packet
						nextIndex +=nalUnitSize;
						if(nextIndex>=packetSize)
							break;
					}
					// STAP-A header byte
					combinedFrameSize++;
					
					// single NAL unit per RTP packet
					// -> FU-A for large packets
					// mult NAL units per RTP packet
					// -> STAP-A for small packets
					if (singlePacketFound==0 && combinationPossible>1 && combinedFrameSize<=maxPacketSize)
					{
						// For example, units of 20, 8 and 500 bytes give 3*2+528+1 = 535 <= 1360,
						// so one 547-byte buffer (12 bytes of header room plus 535) is sent.
						int outLen = 12+combinedFrameSize;
						byte[] outBuffer = new byte[outLen];
						addPendingBlock(new PendingBlock(outBuffer, outLen, timecode));
						int index = 12;
						
						outBuffer[index++]=24;
						// The second pass re-reads the length prefixes with the same stop rules,
						// so it writes exactly the units that were counted.
						nextIndex = 5;
						while(nextIndex+nalUnitLen<=packetSize)
						{
							int nalUnitSize = BufferUtils.byteArrayToInt(dataBuffer, nextIndex, nalUnitLen);
							nextIndex += nalUnitLen;
							
							if (nalUnitSize<=0 || nextIndex+nalUnitSize>packetSize)
								break;

				        	BufferUtils.intToByteArray(nalUnitSize, outBuffer, index, 2);
			        		index+=2;
		
				        	System.arraycopy(dataBuffer, nextIndex, outBuffer, index, nalUnitSize);
				        	index += nalUnitSize;
				        	nextIndex += nalUnitSize;
							if (nextIndex>=packetSize)
								break;
						}
					}
					else
					{
						nextIndex = 5;
					
						while(nextIndex+nalUnitLen<=packetSize)
						{
							int nalUnitSize = BufferUtils.byteArrayToInt(dataBuffer, nextIndex, nalUnitLen);
							nextIndex += nalUnitLen;
							
							if (nalUnitSize<=0 || nextIndex+nalUnitSize>packetSize)
								break;
							
							if (nalUnitSize<=maxPacketSize)
						   	{
					   			// fits in one packet: write it as a single NAL unit packet
								int outLen = 12+nalUnitSize;
								byte[] outBuffer = new byte[outLen];
								addPendingBlock(new PendingBlock(outBuffer, outLen, timecode));
								int index = 12;
						
								System.arraycopy(dataBuffer, nextIndex, outBuffer, index, nalUnitSize);
				   			}
				   			else
				   			{
				   				// Splits into full-sized FU-A fragments, as the multi path's
				   				// unbalanced branch does.
				   				int offset = 1;
				   				byte nalType = dataBuffer[nextIndex];
				   				int fragmentNum = 0;
								do
				   				{
				   					int bytesInPacket = maxPacketSize-2;
									if (offset+bytesInPacket>nalUnitSize)
									{
										bytesInPacket = nalUnitSize-offset;
									}
				   					
									int outLen = bytesInPacket+14;
									byte[] outBuffer = new byte[outLen];
									addPendingBlock(new PendingBlock(outBuffer, outLen, timecode));
									int index = 12;
		               				
		               				outBuffer[index++] = (byte)((nalType&0xe0) + 28);
		               				outBuffer[index++] = (byte)(((fragmentNum==0) ? 0x80 : 0x00) + ((offset+bytesInPacket>=nalUnitSize) ? 0x40 : 0x00) + (nalType&0x1f));
		               				
		               				System.arraycopy(dataBuffer, nextIndex+offset, outBuffer, index, bytesInPacket);
		               				
		               				fragmentNum++;
									offset += bytesInPacket;
								} while(offset<nalUnitSize);   				   		
				   			}
							
							nextIndex +=nalUnitSize;
							if (nextIndex>=packetSize)
								break;
						}
					}					
				    
			   		bytesWritten += this.writePendingBlocks(outputStream, videoTrack, sdpTypeId);		    
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC3984H264.class).error(FileChunk.valueOf(-36 - -61, "")+e.toString());
			e.printStackTrace();
		}
		
		return bytesWritten;
	}

}
