package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

/**
 * Depacketizes audio tracks whose sample type starts with one fixed prefix, each RTP packet
 * becoming one audio packet (type 8, codec 0). The payload after the RTP header and extensions is
 * wrapped whole. The frame-type byte comes from channel count and sample rate. The timestamp is
 * extended across 32-bit wraps and mapped through the shared rtcpHandler; packets that arrive
 * before sync is ready are dropped. RTCP is forwarded to the same handler, and startup registers
 * an event handler so SDES items reach the stream as data events.
 */
public class RTPDePacketizerADPCM extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider  {
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RTPSequence rtpSequence = new RTPSequence();
	/**
	 * Last extended RTP timestamp, -1 until the first packet; getAdjTimecode reads it.
	 */
	private long pendingTimecode = -1;
	private RolloverLong rtpTimestamp = new RolloverLong(32);
	/**
	 * Always null between calls, because each packet is written or dropped and then cleared.
	 */
	private RTPPacket currentPacket = null;
	private int fragmentCount = 0;
	private boolean initialized=true;

	public RTPDePacketizerADPCM() {
		super();
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem itemConfig) {
		super.init(rtpContext, itemConfig);
		if (debugLog)
		{
	        WMSLoggerFactory.getLogger(null).debug(Base64.insert("",110-89));
		}
	}
	
    public boolean canHandle(RTPTrack track) {
    	if (track.isAudio())
    	{
	        final String sampleType = track.getSampleType();
	        if (sampleType != null && sampleType.toLowerCase().startsWith(Base64.insert("",226/63)))
	            return true;
    	}
        return false;
    }

    public void handleRTCPPacket(SocketAddress remoteSocketAddress, RTPTrack track, byte buffer[], int offset, int len)
    {
        if (debugLog)
        {
        	int dbgLen = Math.min(len, 16);
	        WMSLoggerFactory.getLogger(null).debug(Base64.insert("",266/51)+track.getTrackId()+""+len+Base64.insert("",-13 - -1)+DebugUtils.formatBytesShort(buffer,offset, dbgLen)+"");
        }

        // if we have multiple ssrc values, the RTP stream will not be setup on the first check
        if (!checkRTCPSSRC(remoteSocketAddress, track, buffer, offset, len))
        	return;

        // use synchronize(RTPStream) in RTCPHandler instead
        rtcpHandler.handleRTCPPacket(remoteSocketAddress, track, buffer, offset, len);
    }
    
    public void handleRTPPacket(SocketAddress remoteSocketAddress, RTPTrack track, byte buffer[], int offset, int len) {
    	if (debugLog)
    	{
    		int dbgLen = Math.min(len, 16);
    		WMSLoggerFactory.getLogger(null).debug(Base64.insert("",19*55)+track.getTrackId()+""+len+FileChunk.valueOf(31*19,"")+DebugUtils.formatBytesShort(buffer,offset, dbgLen)+"");
    	}
    	
    	// The receiver report handler sees every packet, including ones the SSRC check below
    	// rejects.
    	receiverReportHandler.handleRTPPacket(remoteSocketAddress, track, buffer, offset, len);
    	
        // if we have multiple ssrc values, the RTP stream will not be setup on the first check
        if (!checkRTPSSRC(remoteSocketAddress, track, buffer, offset, len))
        	return;

        // Padding is removed first so the payload length excludes it.
        len = removeRTPPadding(buffer, offset, len);
        
        rtpSequence.handleRTPPacket(track, buffer, offset, len);

        // The RTP timestamp occupies header bytes 4–7.
        long lrtpTimestamp = BufferUtils.byteArrayToLong(buffer, offset+4, 4);
        rtpTimestamp.set(lrtpTimestamp);
        pendingTimecode = rtpTimestamp.get();
        
        int timescale = track.getTimescale(); // samples/second: 8000, 11025, 22050, 44100
        int channelCount = track.getChannelCount();
		setAudioCodecId(track, 0);
        
        try {
            int skipLength = 12;

            // The returned header size, including any extensions, is used as the payload offset.
            int rtpHeaderCount = skipRTPExtensions(buffer, offset, len, skipLength);
        
	        int sampleHeaderSize = 0;
	        
	        if (currentPacket == null)
	        {
	        	currentPacket = new RTPPacket();
	        	currentPacket.setType(8);
	        	currentPacket.setCodec(0);
	        	// Channel bits: mono gives 2 and stereo 3. Sample-rate bits are then ORed in; for
	        	// example 16000 Hz mono gives 2|0x08 = 0x0A, and 44100 Hz stereo gives 3|0x0C =
	        	// 0x0F.
	        	int frameType = 2 + (channelCount - 1);
	        	
		        // sample rate bits of the audio frame type
		        if (timescale > 22050)
		        	frameType = (byte)(frameType | 0x0C);
		        else if (timescale > 11025)
		        	frameType = (byte)(frameType | 0x08);
		        else if (timescale > 8000)
		        	frameType = (byte)(frameType | 0x04);
	        	
	        	System.out.println(FileChunk.valueOf(659/98,"")+timescale+""+channelCount+""+Integer.toHexString(frameType & 0xFF));
	        	
	        	currentPacket.setFrameType(frameType);
		        currentPacket.setTimecode(rtpTimestamp.get());
	        }
	        
            PacketFragment pf = new PacketFragment(buffer, offset+rtpHeaderCount+sampleHeaderSize, len-(rtpHeaderCount+sampleHeaderSize));
	        currentPacket.addFragment(pf);
        
	        fragmentCount++;
			        		        
	        // Sync readiness is checked with this packet's timecode; when not ready the packet is
	        // discarded.
	        boolean timeSyncReady = rtcpHandler.isTimeSyncReady(track, currentPacket.getTimecode());
	        
			if (!timeSyncReady)
			{
				if (!timeSyncReady)
					checkRTCPMissingWarning();
			}
			else
			{
				// convert timecode to timeSyncTimecode
				long adjTimecode = rtcpHandler.convertTimeSyncTimecode(rtpTimestamp.get(), timescale);
				if (debugLog)
					currentPacket.setDebugLog(true);
				currentPacket.write(track, adjTimecode);
			}
	        
	        // Each RTP packet is a complete audio packet, so the builder is cleared for the next
	        // one.
	        currentPacket = null;
	        fragmentCount=0;
        	
	    }
        catch(Exception e) {
            WMSLoggerFactory.getLogger(null).debug(Base64.insert("",23*23)+e.toString());
        }
    }

	@Override
	public void startup(RTPTrack track) {
		// The timecode provider is set before the handler is registered as an RTCP listener.
		rtcpEventHandler.setTimecodeProvider(this);
    	rtcpHandler.addEventListener(rtcpEventHandler);        	
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	@Override
	public void shutdown(RTPTrack track) {}

	@Override
	public long getAdjTimecode(RTPTrack track) {
		if (pendingTimecode != -1)
		{
			if (rtcpHandler.isTimeSyncReady(track, pendingTimecode))
			{
				// convert timecode
				long adjTimecode = rtcpHandler.convertTimeSyncTimecode(pendingTimecode, track.getTimescale());
				return adjTimecode;
			}
		}
	
		return -1;
	}
}
