/*
 * Packetizes MP3 audio into fragments that each carry a 4-byte payload header with the fragment
 * offset, then queues and writes them through the base class. getDescribeInfo probes the first
 * frame header of a sample audio packet for sample rate and channel mode. It stores the results in
 * the timescale and channels fields and folds them into the SDP text. handleAMFPacket does not
 * read those fields. It takes its timestamp scale from the track.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

//ISO/IEC 11172-3 (MP3)					Recommendations (RFC2250)
public class RTPPacketizerRFC2250MP3 extends RTPPacketizerAudioBase implements IRTPPacketizer
{		
	/**
	 * Leaves 1356 bytes of audio per fragment after the 4-byte header.
	 */
	protected int maxPacketSize = 1360;
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	
	/**
	 * Both fields start at -1 and are overwritten on each getDescribeInfo call.
	 */
	protected int timescale = -1;
	protected int channels = -1;
	
	
	public RTPPacketizerRFC2250MP3()
	{
		sdpTypeId = 14;
	}
	
	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack track, AMFPacket amfPacket, long timeCode)
	{
		int totalSent = 0;
		
		totalSent += rtcpSender.sendRTCP(outputStream, this, stream, track, amfPacket, timeCode);
  
		try
		{
			if (amfPacket.getSize() < 2)
				return totalSent;
			
			int audioFirstByte = amfPacket.getFirstByte();
			int audioCodecId = FLVUtils.getAudioCodec(audioFirstByte);

			// Audio codec id 2 is required. Other packets return only the RTCP count.
			if (audioCodecId != 2) // mp3
				return totalSent;			
			
			int headerSize = 4;  
			byte[] audioData = amfPacket.getData();
			// Skips the single leading tag byte, so the payload is the packet size minus 1.
			int audioOffset = 1;
			int audioSize = amfPacket.getSize() - audioOffset;
			int timescale = track.getTimescale();
			
			int audioDataOffset = 0;
			do
			{
				// For example, 3000 audio bytes split into 1356, 1356 and 288 bytes. Their offset
				// fields are 0, 1356 and 2712.
				int packetLength = maxPacketSize - headerSize;
				if (packetLength > audioSize - audioDataOffset)
					packetLength = audioSize - audioDataOffset;
				int blockLength = 12 + headerSize + packetLength; 
				byte[] sendBuffer = new byte[blockLength]; 
				// The scale comes from the track rather than from the timescale field, so 500 ms
				// at 44100 becomes 22050.
				PendingBlock pbo = new PendingBlock(sendBuffer, sendBuffer.length, timeCode * (long)timescale / 1000L);
				addPendingBlock(pbo);
				
				// bytes 12-13 stay zero (MBZ), bytes 14-15 hold the fragment offset
				BufferUtils.intToByteArray(audioDataOffset, sendBuffer, 12+2, 2);

				System.arraycopy(audioData, audioOffset+audioDataOffset, sendBuffer, 12+headerSize, packetLength);
				
				audioDataOffset += packetLength;
				
			} while(audioDataOffset < audioSize);
			
			totalSent += writePendingBlocks(outputStream, track, sdpTypeId);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(FileChunk.valueOf(81 + 28, "") + e.toString());
			e.printStackTrace();
		}
		
		return totalSent;
	}
	
	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack track)
	{
		int totalSent = 0;
		return totalSent;
	}

	public RTPDescribeInfo getDescribeInfo(RTPTrack track, IMediaStream stream, AMFPacket audioPacket, AMFPacket videoPacket, int avcProfile, int timescale)
	{
		StringBuffer sdpStrSB = new StringBuffer();

		// Resetting channels means a call without a usable header reports 0 channels rather than a
		// value left from an earlier call.
		channels = 0;
		
		this.timescale = timescale;
		
		try
		{
			if (audioPacket != null)
			{
				byte[] audioData = audioPacket.getData();
				int audioOffset = 1;
				int audioSize = audioPacket.getSize() - audioOffset;

				byte[] audioDecoderSpecialInfo = new byte[4];
				// The packet must hold at least 5 bytes. A shorter one throws, and the catch below
				// logs it, which leaves the SDP text empty.
				System.arraycopy(audioData, audioOffset, audioDecoderSpecialInfo, 0, audioDecoderSpecialInfo.length);

				//
				// Parse MP3 header
				//

				MP3HeaderData headerData = new MP3HeaderData();

				int headerOffset = 0;
				headerOffset = MP3BufferedDecoder.syncHeader((byte) 0x00, audioDecoderSpecialInfo, headerData);
				// A zero return is treated as no header found. The timescale then stays as passed
				// in, and channels stays 0.
				if (headerOffset != 0)
				{
					MP3BufferedDecoder.decodeHeader(headerOffset, 0, headerData);
					// The decoded sample rate is used only when the caller supplied no positive
					// timescale.
					if (this.timescale <= 0)
						this.timescale = MP3BufferedDecoder.frequency(headerData);

					channels = 0;
					// Modes 0, 1 and 2 map to 2 channels and mode 3 to 1. Any other value leaves
					// 0.
					switch (headerData.h_mode)
					{
						case 0:
							channels = 2;
							break;
						case 1:
							channels = 2;
							break;
						case 2:
							channels = 2;
							break;
						case 3:
							channels = 1;
							break;
					}
				}
			}
			
			int useType = this.sdpTypeId;

			// The timescale and channel count are concatenated with an empty string between them,
			// around the type id and fixed text.
			sdpStrSB.append(Base64.insert("", 76 + 45) + useType + FileChunk.valueOf(95 + 6, "") + this.timescale + "" + this.channels + FileChunk.valueOf(-57 - -53, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC2250MP3.class).error(Base64.insert("", 86 + 59) + e.toString());
		}
		
		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		describeInfo.setSDPStr(sdpStrSB.toString());
		describeInfo.setTimescale(this.timescale);
		describeInfo.setChannels(channels);
		describeInfo.setSDPTypeId(this.sdpTypeId);
		
		return describeInfo;
	}
}
