/*
 * Splits one video packet into RTP-sized fragments and queues them with the base class's
 * pending-block machinery, then sends them through writePendingBlocks. Before anything else, each
 * call to handleAMFPacket hands the packet to rtcpSender. It returns the byte counts reported by
 * both. getDescribeInfo is independent of the packet flow. It builds the SDP text from sdpTypeId
 * and a timescale.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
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

public class RTPPacketizerRFC2190H263 extends RTPPacketizerVideoBase implements IRTPPacketizer
{		
	/**
	 * Evaluates to 1438. With a 2-byte payload header, each fragment carries at most 1436 bytes of
	 * video data.
	 */
	protected int maxPacketSize = 1400 + 12 + 8 + 18;
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	protected boolean isBalanced = true;
		
	public RTPPacketizerRFC2190H263()
	{
		sdpTypeId = 96;
	}
	
	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack track, AMFPacket amfPacket, long timeCode)
	{
		int totalSent = 0;
		
		// RTCP goes out before the size and codec checks, so a packet that is rejected below still
		// counts any RTCP bytes sent here.
		totalSent += rtcpSender.sendRTCP(outputStream, this, stream, track, amfPacket, timeCode);
  
		try
		{
			if (amfPacket.getSize() < 2)
				return totalSent;
			
			int videoById0 = amfPacket.getFirstByte();
			int videoById1 = amfPacket.getSecondByte();

			int videoCodecId = FLVUtils.getVideoCodec(videoById0);
			// Only codec id 9 is packetized. Any other codec returns just the RTCP count.
			if (videoCodecId != 9)
				return totalSent;			

			int headerSize = 2;  
			byte[] videoData = amfPacket.getData();
			// The first three bytes of the packet data are skipped and never copied into a
			// fragment.
			int videoOffset = 3;
			int videoSize = amfPacket.getSize() - videoOffset;
			int timescale = track.getTimescale();
			
			int videoDataOffset = 0;
			// A do-while always emits at least one block, so a 3-byte packet yields one fragment
			// with an empty payload. For example, 3000 bytes of video split into 1436, 1436 and
			// 128 bytes, giving blocks of 1450, 1450 and 142 bytes.
			do
			{
				int packetLength = maxPacketSize - headerSize;
				if (packetLength > videoSize - videoDataOffset)
					packetLength = videoSize - videoDataOffset;
				int blockLength = 12 + headerSize + packetLength; 
				byte[] sendBuffer = new byte[blockLength]; 
				// Converts the millisecond time code to track units. For example, 1000 ms at a
				// timescale of 90000 gives 90000. Every fragment of one packet shares this
				// timestamp.
				PendingBlock pbo = new PendingBlock(sendBuffer, sendBuffer.length, timeCode * (long)timescale / 1000L);
				addPendingBlock(pbo);
				
				// The first payload-header byte is 4 only on the fragment holding offset 0 and 0
				// on the rest. Bytes 0 to 11 are not written here.
				sendBuffer[12] = (byte)((videoDataOffset == 0)?4:0);
				System.arraycopy(videoData, videoOffset+videoDataOffset, sendBuffer, 12+headerSize, packetLength);
				
				videoDataOffset += packetLength;
				
			} while(videoDataOffset < videoSize);
			
			// Sends every block queued in the loop in a single call, after the whole packet has
			// been fragmented.
			totalSent += writePendingBlocks(outputStream, track, sdpTypeId);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC2190H263.class).error(FileChunk.valueOf(-30 + 85, "") + e.toString());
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
		
		// A missing or non-positive timescale falls back to 90000, and that value is stored in the
		// returned info.
		if (timescale <= 0)
			timescale = 90000;
		
		try
		{
			int useType = this.sdpTypeId;
			
			sdpStrSB.append(FileChunk.valueOf(41 * 35, "") + useType + Base64.insert("", 106 - 10) + timescale + FileChunk.valueOf(-55 - -4, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC2190H263.class).error(Base64.insert("", 1077 / 216) + e.toString());
		}		
		
		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		describeInfo.setSDPStr(sdpStrSB.toString());
		describeInfo.setTimescale(timescale);
		describeInfo.setSDPTypeId(this.sdpTypeId);
		
		return describeInfo;
	}
}
