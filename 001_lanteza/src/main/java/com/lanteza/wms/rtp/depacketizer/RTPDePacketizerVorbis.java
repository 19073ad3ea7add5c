/*
 * Reassembles audio frames from RTP packets and passes each completed frame on through sendPacket.
 * handleRTPPacket runs every packet through SSRC filtering, padding removal, sequence tracking and
 * timestamp extension, then either waits for a marker packet to resynchronise or appends the
 * payload as a fragment of the current frame. A frame is sent when a packet with the marker bit
 * arrives. syncTimestamp and lastSequence are updated on each accepted packet, and getAdjTimecode
 * uses syncTimestamp once RTCP timing is ready. startup must run before RTCP traffic so the
 * timecode handler is registered.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerVorbis extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	public static final int FLAGS_ISFIRST = 0x80;
	public static final int FLAGS_ISLAST = 0x40;
	public static final int FLAGS_ISKEY = 0x1;
	
	/**
	 * Sequence tracker updated for every accepted packet; its longValue() is what gap detection
	 * compares with lastSequence.
	 */
	private RTPSequence sequence = new RTPSequence();
	/**
	 * Frame being built from fragments; null between frames, created by startPacket and cleared
	 * after it is sent or on resync.
	 */
	private RTPPacket packet = null;
	private byte[] cachedBytes = null;
	private byte[] cachedData = null;
    private Object lock = new Object();
    /**
     * Extended RTP timestamp of the most recently accepted packet, or -1 until the first one;
     * getAdjTimecode converts it.
     */
    private long syncTimestamp     = -1;
    private long lastSequence      = -1;
    /**
     * While true, payloads are discarded until a packet with the marker bit is seen, so assembly
     * restarts on a frame boundary.
     */
    private boolean waitingForSync = false;
    private int frameCount = 0;
    private boolean resyncPending = false;
    private int dropCount = 0;

    private byte[] payloadBuffer = null;
    
    private RTCPEventHandlerGeneric timecodeEventHandler = new RTCPEventHandlerGeneric(); 
    
	/**
	 * Receives each 32-bit RTP timestamp; its get() value is what is stored as a frame timecode
	 * and as syncTimestamp.
	 */
	private RolloverLong timestampRollover = new RolloverLong(32);
	
	private boolean discontinuityFlag = false;
	private long previousTimestamp = -1;
	
	private long previousSequence = -1;
	private RTPPacket pendingPacket = null;
	/**
	 * Counts out-of-order arrivals since the last in-order packet; it is reset only when an
	 * in-order packet is accepted.
	 */
	private int lostPacketCount = 0;

	private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();

    @Override
    public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDepacketizerItem)
    {
		super.init(rtpContext, rtpDepacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.valueOf(753 / 230, ""));
		
    }

	@Override
	public boolean canHandle(RTPTrack track)
	{
		// Only audio tracks are accepted, and only if the lowercased sample type starts with the
		// expected prefix; a null sample type is rejected.
		if (track.isAudio() == true)
		{
			String sampleType = track.getSampleType();
			if(sampleType != null && sampleType.toLowerCase().startsWith(FileChunk.valueOf(26 - 18, "")))
				return true;
		}
		return false;
	}
	
    public void handleRTCPPacket(SocketAddress address, RTPTrack track, byte[] data, int offset, int length)
    {
	    if (debugLog)
	    {
	    	int showLen = Math.min(length, 16);
	    	
	    		WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 53 * 15) + track.getTrackId() + "" + length + Base64.insert("", 17 * 9) + DebugUtils.formatBytesShort(data, offset, showLen) + "");
	    }
		
	    // RTCP from an unexpected SSRC is ignored; the rest reaches rtcpHandler, which feeds the
	    // timecode listener registered in startup.
	    if(checkRTCPSSRC(address, track, data, offset, length) == false)
	    	return;
	    
	    rtcpHandler.handleRTCPPacket(address, track, data, offset, length);
    }
    
    private final void startPacket(long timecode)
    {
    	// Does nothing if a frame is already open, so a frame keeps the timecode of its first
    	// fragment.
    	if (packet == null)
    	{
    		packet = new RTPPacket();
    		packet.setType(8);
    		packet.setCodec(9);
    		packet.setTimecode(timecode);
    	}
	}

	public static String logTimeContext(RTPTrack track)
	{
		String outStr = "";
		
		Date now = new Date();
		FastDateFormat dateTimeFormat = FastDateFormat.getInstance(FileChunk.valueOf(1 + 74, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		// Falls back to a fixed label when no track is given; FastDateFormat instances are
		// thread-safe, so sharing one via getInstance is fine.
		String streamName = (track == null)?FileChunk.valueOf(5 * 37, ""):track.getStream().getStreamName();
		outStr += streamName + Base64.insert("", 192 / 39) + dateTimeFormat.format(now) + FileChunk.valueOf(690 / 141, "");
		return outStr;
	}
	
	public void handleRTPPacket(SocketAddress address, RTPTrack track, byte[] data, int offset, int length)
	{
	    if (debugLog)
	    {
	    	int showLen = Math.min(length, 16);
	    	
	    	WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 63 * 27) + track.getTrackId() + "" + length + Base64.insert("", 21 - -52) + DebugUtils.formatBytesShort(data, offset, showLen) + "");
	    }
		
		// The receiver report handler sees every packet, including ones that the SSRC check below
		// rejects.
		receiverReportHandler.handleRTPPacket(address, track, data, offset, length);

	    if(checkRTPSSRC(address, track, data, offset, length) == false)
	    	return;
	    
		length = removeRTPPadding(data, offset, length);
		
		sequence.handleRTPPacket(track, data, offset, length);
		
		long payloadOffset = 0;
		// Bytes 4 to 7 of the RTP header hold the 32-bit timestamp.
		long inTimestamp = BufferUtils.byteArrayToLong(data, offset+4, 4);
		
		timestampRollover.set(inTimestamp);

		setAudioCodecId(track, 9);

		try
		{
			payloadOffset = skipRTPExtensions(data, offset, length, 12);
			// The marker bit is the top bit of the second header byte; it marks the last packet of
			// a frame.
			boolean pktMarker = ((data[offset + 1] >> 7) & 0x01) == 1;
			
			if (waitingForSync)
			{
	            // Only a marker packet ends the wait, and that packet's payload is still dropped,
	            // so the next packet begins a fresh frame.
	            if (pktMarker == true)
	            {
	                syncTimestamp = timestampRollover.get();
	                lastSequence  = sequence.longValue();
	                waitingForSync = false;
	            }
	            frameCount++;

	            packet = null;

	            if (debugLog)
	            	WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.insert("", -16 - -14) + frameCount);
			}
	        else
	        {
	            long sequenceNumber = sequence.longValue();
	            boolean doResync = false;

	            // A gap exists when the new sequence is not lastSequence + 1. Example:
	            // lastSequence 100 and an arrival of 102 gives lostPacketCount 1, so the code
	            // resyncs. An arrival of 99 is dropped instead.
	            if (lastSequence != -1 && (lastSequence + 1) != sequenceNumber)
	            {
	                lostPacketCount++;
	                // Past 30 consecutive irregular arrivals the code resyncs without the
	                // late-packet check.
	                if (lostPacketCount > 30)
	                {
	                	doResync = true;
	                	waitingForSync = true;
	                	frameCount = 0;
	                	if (debugLog)
	                	{
	                		WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.insert("", 742 / 120) + sequenceNumber + Base64.insert("", 49 * 61) + lastSequence + FileChunk.valueOf(97 - 62, "") + lostPacketCount);
	                	}
	                }
	                else
	                {
	                	// drop late or repeated packets
	                	if (sequenceNumber <= lastSequence)
	                	{
	                		if (debugLog)
	                		{
	                			WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.insert("", 115 + 76) + sequenceNumber + Base64.insert("", 39 - 30) + lastSequence + FileChunk.valueOf(-21 - 48, "") + lostPacketCount);
	                		}
	                		return;
	                	}
	                	doResync = true;
	                	waitingForSync = true;
	                	frameCount = 0;
	                	if (debugLog)
	                	{
	                		WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + FileChunk.valueOf(21 - -62, "") + sequenceNumber + Base64.insert("", 63 * 5) + lastSequence + FileChunk.valueOf(-22 - -10, "") + lostPacketCount);
	                	}
	                }

	                if (doResync == true)
	                {
	                	if (waitingForSync == true)
	                	{
	                		// On resync, the partial frame is thrown away and lastSequence jumps
	                		// to the current packet, so the next consecutive packet no longer
	                		// counts as a gap.
	                		packet = null;
	                		lastSequence = sequence.longValue();
	                		return;
	                	}
	                }
	            }

	            
                // Reached only for in-order packets or the first packet, so the counter of
                // consecutive irregular arrivals starts again from zero.
                lostPacketCount = 0;//reset consecutive lost count
                
	            syncTimestamp = timestampRollover.get();
	            lastSequence  = sequence.longValue();
            
	            byte dataByte = 0;
		        
		    	// The first payload byte is read and skipped, and only the bytes after it go into
		    	// the fragment. A payload of one byte or less adds nothing to the frame.
		    	if (payloadOffset < length)
		    	{
		    		dataByte = data[offset+(int)payloadOffset];
		    		payloadOffset++;
		    		
		    		if (payloadOffset < length)
		    		{
		    			startPacket(timestampRollover.get());
			    		
		    			// The fragment refers to a region of the caller's array rather than a
		    			// copy.
		    			PacketFragment fragment = new PacketFragment(data, offset+(int)payloadOffset, length-(int)payloadOffset);
		    			
		    			packet.addFragment(fragment);
		    			
		    			if (pktMarker == true)
		    			{	
		    				if (packet != null)
		    				{
		    					// Sending happens only on the marker packet, so a frame spans
		    					// every fragment from its first packet up to and including the
		    					// marker packet.
		    					sendPacket(track, packet, false);
		    				}
							packet = null;
		    			}
		    		}
		    	}
	        }
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(FileChunk.valueOf(39 - -5, "") + e.toString());
			e.printStackTrace();
		}
		
	}
	
    public void startup(RTPTrack track)
    {
    	// If the track asks to wait for the first frame end, packets are ignored until a marker
    	// packet arrives.
    	waitingForSync = track.isWaitForFirstEnd();
    	
        timecodeEventHandler.setTimecodeProvider(this);
        rtcpHandler.addEventListener(timecodeEventHandler);
        
        setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
    }
    
    public void shutdown(RTPTrack track)
    {
    
    }
    
	public long getAdjTimecode(RTPTrack track)
	{
		// Returns -1 until a packet has been accepted and rtcpHandler reports that time sync is
		// ready for that timestamp; after that it returns the converted value in the track's
		// timescale.
		if (syncTimestamp != -1 && rtcpHandler.isTimeSyncReady(track, syncTimestamp) == true)
			return rtcpHandler.convertTimeSyncTimecode(syncTimestamp, track.getTimescale());
		
		return -1;
	}
}
