/*
 * Packetizes FLV Speex audio packets into RTP payload blocks and describes the track for SDP. For
 * each AMF packet, handleAMFPacket first lets the RTCP sender emit any report. It then strips the
 * one-byte FLV audio header and splits the rest into chunks of at most maxPacketSize bytes. Each
 * chunk is queued as a pending block with a converted timestamp, and the queue is written in one
 * step. getDescribeInfo sets the timescale and channel fields from its arguments and the config
 * packet before building the description.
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

public class RTPPacketizerSpeex extends RTPPacketizerAudioBase implements IRTPPacketizer
{
	/**
	 * Upper bound on Speex bytes per RTP block, not counting padding or the 12-byte header area.
	 */
	protected int maxPacketSize = 1438;
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	protected int timescale = -1;
	protected int channels = -1;

	public RTPPacketizerSpeex()
	{
		// 96 is the first value of the RTP dynamic payload type range.
		sdpTypeId=96;
	}
	
	public int handleAMFPacket(OutputStream dos, IMediaStream stream, RTPTrack connInfo, AMFPacket amfPacket, long adjustedTimecode) 
	{
		int sent = 0;
		sent += rtcpSender.sendRTCP(dos,this, stream,connInfo, amfPacket, adjustedTimecode);
		try
		{
	    	// 11 is the FLV Speex audio codec id
	    	if (amfPacket.getSize() < 2 || FLVUtils.getAudioCodec(amfPacket.getFirstByte()) != 11)
	    		return sent;

	    	int bytesActuallyRead = 0;
	    	//use the frame fragment (with Speex FLV header removed)
	    	byte[] srcData = amfPacket.getData();
	    	// Offset 1 skips the FLV audio tag byte, so srcSize is always at least 1 here and the
	    	// loop below runs at least once.
	    	int srcOffset = 1;
	    	int srcSize = amfPacket.getSize() - 1;
	    	
	    	// This local shadows the field, so block timestamps use the track's timescale, not the
	    	// one set by getDescribeInfo.
	    	int timescale = connInfo.getTimescale();
	    	
	    	do
	    	{
	    		int copysize = Math.min(maxPacketSize, srcSize - bytesActuallyRead);
	    		int padding = 0;
	    		// Padding rounds each payload up to a multiple of 4 bytes. With srcSize 3000 the
	    		// chunks are 1438, 1438 and 124; the first two get 2 padding bytes each and the
	    		// last gets none.
	    		if ((copysize % 4) > 0)
	    			padding = 4-(copysize % 4);
	    		
	    		// The first 12 bytes are left free for the RTP fixed header, so the payload starts
	    		// at offset 12.
	    		int msgSize = 12 + copysize + padding;
	    		byte[] data = new byte[msgSize];
	    		// Milliseconds become timescale units: 500 ms at a 16000 timescale gives 8000. All
	    		// chunks of one packet share this timestamp.
	    		PendingBlock pb = new PendingBlock(data, msgSize, adjustedTimecode*timescale / 1000);
	    		addPendingBlock(pb);
	    		
	    		System.arraycopy(srcData, srcOffset + bytesActuallyRead, data, 12, copysize);
	    			
	    		// Padding is filled with 0x7F first, then 0xFF.
	    		for(int i=0;i<padding;i++)
	    			data[12 + copysize + i] = (byte)((i==0)?0x7F:0xFF);
	    		
		    	bytesActuallyRead += copysize;
		    	
	    	}
	    	while(bytesActuallyRead < srcSize);
	    	
	    	// If an exception is thrown before this line, the method returns only the RTCP count.
	    	sent += writePendingBlocks(dos,connInfo, sdpTypeId);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerSpeex.class).error(Base64.insert("", 1629 / 240) + e.toString());
			e.printStackTrace();
		}

		return sent;
	}
	
	public int flushPackets(OutputStream dos,IMediaStream stream, RTPTrack connInfo)
	{
		// Returns 0, since each handleAMFPacket call already writes its queued blocks before
		// returning.
		return 0;		
	}

	public RTPDescribeInfo getDescribeInfo(RTPTrack streamObj, IMediaStream stream, AMFPacket configPacket, AMFPacket packet, int headerLen, int timescale)
	{
		StringBuffer sb = new StringBuffer();
		// The track is mono unless the config packet's first byte has its low bit set.
		channels = 1;
		this.timescale = timescale;
		try
		{
			if(configPacket!=null)
			{
				byte[] data = configPacket.getData();
				int size = configPacket.getSize()-1;
				
				// 16000 is the default only when a config packet exists; with none, a non-positive
				// timescale argument is kept as is.
				if(this.timescale<=0)
					this.timescale = 16000;
				if((data[0]&1) == 1)
					channels=2;
			}
			
			sb.append(FileChunk.valueOf(-1 - 49, "") + sdpTypeId + FileChunk.valueOf(3 * 41, "") + this.timescale + "" + channels + Base64.insert("", 27 * 25));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerSpeex.class).error(FileChunk.valueOf(15 - -8, "") + e.toString());
		}
		
		// The description is built even if building the string failed, in which case the SDP
		// string is empty.
		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		describeInfo.setSDPStr(sb.toString());
		describeInfo.setTimescale(this.timescale);
		describeInfo.setChannels(this.channels);
		describeInfo.setSDPTypeId(sdpTypeId);
			
		return describeInfo;
	}		
	
}
