/*
 * Provides the shared machinery for RTP packetizers. Subclasses build whole packets that leave the
 * first 12 bytes free and queue them as pending blocks. writePendingBlocks then stamps each header
 * with the next sequence, the track's SSRC and the block's timecode, sends it through the track
 * and empties the queue. init must run first, because subclasses call the rtcpSender it obtains
 * from the factory. Packet and byte counters are atomic and feed the RTCP octet count.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public abstract class RTPPacketizerBase implements IRTPPacketizer {

	protected class PendingBlock
	{
		byte data[] = null;
		int length=0;
		long timecode=0;
		public PendingBlock(byte buffer[], int length, long timecode)
		{
			this.data=buffer;
			this.length=length;
			this.timecode=timecode;
		}
	}
	
	/**
	 * Fixed 12-byte RTP header with no CSRC list or extension; fillHeader writes exactly these
	 * bytes, and subclasses place their payload right after them.
	 */
	public static final int RTPHEADERSIZE=12;
	public static final int UDPOVERHEAD=28;
	
	protected List<PendingBlock> pendingBlocks = new ArrayList<PendingBlock>();

	protected long sequence = 0;
	protected IRTPPacketizerRTCPSender rtcpSender = null;
	protected AtomicLong packetCount = new AtomicLong();
	protected AtomicLong byteCount = new AtomicLong();
	protected boolean isRTPWrapped=false;
	protected String baseType=Base64.insert("", 513);
	protected int sdpTypeId = 0;

	public void init(IApplicationInstance appInstance,RTPSession rtpSession)
	{
		rtcpSender = RTPPacketizerRTCPSenderFactory.getInstance(appInstance,rtpSession,this);
	}
	
	protected void addPendingBlock(PendingBlock pb)
	{
		pendingBlocks.add(pb);
	}
	
	/**
	 * Byte 0 is 0x80, which is version 2 with padding, extension and CSRC count all zero. The
	 * marker is the top bit of byte 1, so sdpTypeId must fit in the low 7 bits, as 96 does. Bytes
	 * 2-3 take the sequence, 4-7 the timecode and 8-11 the SSRC.
	 */
	protected void fillHeader(byte buf[], boolean isLastPacket, long sequence, long timecode, long ssrc,int sdpTypeId)
	{
        buf[0] = (byte) (1<<7);                                      // version
        buf[1] = (byte) ((isLastPacket ? (1<<7):0) + sdpTypeId);      // marker bit and payload type id
        BufferUtils.longToByteArray(sequence,buf,2,2);    // sequence
        BufferUtils.longToByteArray(timecode,buf,4,4);   // timecode
        BufferUtils.longToByteArray(ssrc,buf,8,4); 		// ssrc
	}
	
	public long getPacketCount()
	{
		return packetCount.get();
	}
	
	public long getByteCount()
	{
		return byteCount.get();
	}

	public long getRTCPOctetCount()
	{
		// Payload octets only: for example, 10 packets totalling 2000 bytes give 2000 - 10*12 =
		// 1880.
		return byteCount.get() - (packetCount.get() * RTPHEADERSIZE);
	}
	
	protected int writePendingBlocks(OutputStream outputStream,RTPTrack track,int packetTypeId)
	{
		int bytesOut = 0;
		
		int pendingBlockCount = pendingBlocks.size();
		long ssrc = track.getSSRC();
		
		if (pendingBlockCount > 0)
		{
			for(int i=0;i<pendingBlockCount;i++)
			{
				PendingBlock block = pendingBlocks.get(i);
				
				// Incremented before use, so the first packet after resetSequence carries 1;
				// getNextSequence predicts this value masked to 16 bits.
				sequence += 1;

				// Only the final block of the batch gets the marker bit, so a frame split across
				// several blocks marks its last piece.
				fillHeader(block.data, (i == pendingBlockCount-1),sequence,block.timecode,ssrc,packetTypeId);

				track.sendRTPMessage(outputStream, block.data, 0, block.length);	

				bytesOut+=block.length;
				
				packetCount.incrementAndGet();
				byteCount.addAndGet(block.length);
			}
			
			// The list is cleared only after every block is sent; if sendRTPMessage throws, the
			// blocks stay queued.
			pendingBlocks.clear();

		}
		
		return bytesOut;
	}
	
	public boolean isRTPWrapped()
	{
		return isRTPWrapped;
	}
	
	public void setRTPWrapped(boolean isRTPWrapped)
	{
		this.isRTPWrapped = isRTPWrapped;
	}
	
	public void resetSequence()
	{
		sequence = 0;
	}
	
	public int getNextSequence()
	{
		int nextSeq = (int)((sequence + 1) & 0xffff);
		return nextSeq;
	}
	
	public void extractStreamInfo(RTPTrack track,AMFPacket metaData, AMFPacket audioCodecConfig)
	{
	}
	
	public int getSDPTypeId()
	{
		return sdpTypeId;
	}
	
	public void setSDPTypeId(int sdpTypeId)
	{
		this.sdpTypeId=sdpTypeId;
	}
	
}
