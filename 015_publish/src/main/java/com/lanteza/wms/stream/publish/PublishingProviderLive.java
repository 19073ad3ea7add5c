/*
 * Republishes a stream that is already live in the application instance by polling its buffered
 * play packets on each play call and forwarding the ones not yet sent to a Publisher. New packets
 * are found by comparing the newest packet's sequence number with lastSeq. The first call picks a
 * start point: the newest packet plus the stream's last key frame, or, with
 * startOnPreviousKeyFrame, a buffered key frame within startOnPreviousBufferTime of the end.
 * sendPacket rebases every timecode against lastAbsTimecode, adds timeOffset, and sends metadata
 * and codec config once, ahead of the first payload that passes the rebasing check.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.ArrayList;
import java.util.List;

public class PublishingProviderLive extends PublishingProviderBase implements IPublishingProvider
{
	/**
	 * Added to every rebased outgoing timecode.
	 */
	private long timeOffset = 0;
	private String streamName = null;
	private boolean firstPlay = true;
	/**
	 * Sequence number of the last packet forwarded, or -1 until the constructor or the first play
	 * sets it; the next play sends only packets after it.
	 */
	private long lastSeq = -1;
	/**
	 * Absolute timecode of the chosen start point; sendPacket subtracts it so output timecodes
	 * begin near zero.
	 */
	private long lastAbsTimecode = -1;
	private long realTimeStartTime = -1;
	/**
	 * While true, video packets are dropped until a key frame arrives; play sets it again when
	 * packets were lost between calls.
	 */
	private boolean waitForKeyFrame = true;
	private boolean debugEnabled = false;

	/**
	 * Cleared at the first video (or audio) packet, after that track's codec config packet, if the
	 * stream has one, has been sent.
	 */
	private boolean pendingVideoConfig = true;
	private boolean pendingAudioConfig = true;
	/**
	 * Maximum wall-clock publishing time in ms, counted from the first play call; 0 means no
	 * limit.
	 */
	private long duration = 0L;
	private boolean playing = true;
	private long playStartTime = -1;

	private boolean pendingMetadata = true;
	private boolean startOnPreviousKeyFrame = false;
	/**
	 * How many ms of video timecode the first play walks back through when looking for a start key
	 * frame.
	 */
	private long startOnPreviousBufferTime = 4100L;
	/**
	 * Span of video time from the chosen start key frame to the newest buffered packet; later
	 * calls hold back roughly this much of the newest video so output keeps the same distance
	 * behind live.
	 */
	private long keyFrameLeadTime = 0;
	
	/**
	 * Records the newest buffered packet's seq and timecode so the first play treats everything up
	 * to it as already seen; if the stream is missing or empty these stay -1 and debugEnabled
	 * stays false.
	 */
	public  PublishingProviderLive(Publisher publisher, long timeOffset, String streamName)
	{
		this.timeOffset = timeOffset;
		this.streamName = streamName;
		IMediaStream stream = publisher.getAppInstance().getStreams().getStream(this.streamName);
		if (stream == null)
			return;
        List packetList = stream.getPlayPackets();
        if(packetList.size() == 0)
        	return;
        AMFPacket pkt = (AMFPacket)packetList.get(packetList.size()-1);
        lastSeq = pkt.getSeq();
        lastAbsTimecode = pkt.getAbsTimecode();
        debugEnabled = WMSLoggerFactory.getLogger(PublishingProviderLive.class).isDebugEnabled();
	}

	public void close()
	{
	}

	/**
	 * @param publisher
	 * @return true continue to publish file; false end the publish of this file.
	 */
	public boolean play(Publisher publisher)
	{
		// if the publish duration is exceeded end and set playing flag to false
		MediaStreamMap streams = publisher.getAppInstance().getStreams();
        long currTime = System.currentTimeMillis();
        // The duration clock starts at the first call, even if the stream does not exist yet.
        if(playStartTime < 0)
        	playStartTime = currTime;
        
        // Example: duration 60000 and first call at T; any call at T+60000 or later returns false,
        // and since playing is never set back to true, every later call also returns false.
        if(duration > 0 && ((currTime - playStartTime) >= duration))
        {
			playing = false;
        	return playing;
        }
        
        IMediaStream stream = streams.getStream(streamName);
	
        if(stream == null)
        	return playing;
        
		// Get the packets for this stream
        List packetList = stream.getPlayPackets();
		if(packetList.size() == 0)
    		return playing;

		// Set at the first call that sees packets, unless setRealTimeStartTime already supplied a
		// value.
		if(realTimeStartTime < 0)
		{
			this.realTimeStartTime = currTime;
		}
        
		if(firstPlay)
		{
			// get the last packet
	        AMFPacket pkt = (AMFPacket)packetList.get(packetList.size()-1);
	        // get the last keyframe in the packet cache
            AMFPacket keyFramePacket = stream.getLastKeyFrame();
            
            if(startOnPreviousKeyFrame)
            {
            	// walk back through the buffered video looking for a key frame within startOnPreviousBufferTime
            	long PlayWindowDuration = 0;
            	long lastTimecode = -1;
            
            	// Walks from newest to oldest, summing gaps between consecutive video timecodes;
            	// negative gaps count as 0 and gaps over 1500 ms count as 33, so a timecode jump
            	// does not use up the window. Example: frames 33 ms apart exhaust 4100 ms after
            	// about 125 frames, and if no key frame is met by then the newest-packet start is
            	// kept.
            	for(int i=packetList.size()-1;i>=0;i--)
            	{
            		AMFPacket curPacket = (AMFPacket)packetList.get(i);
            		if(curPacket == null)
            			continue;
                	// only video packets count toward the window
                	if(curPacket.getType() == 9)
                	{
                		long curTimecode = curPacket.getAbsTimecode();
                		if(lastTimecode >= 0)
                		{
                			long offset = (lastTimecode - curTimecode);
                			if(offset < 0)
                				offset = 0;
                			if(offset > 1500)
                				offset = 33;
							PlayWindowDuration += offset;
							// stop once the window reaches startOnPreviousBufferTime
							if(PlayWindowDuration >= startOnPreviousBufferTime)
								break;
                		}
                		lastTimecode = curTimecode;
                		// if this is a keyframe then use this as the play point
                		if(FLVUtils.isVideoKeyFrame(curPacket))
                		{
                			// Start at this key frame; keyFramePacket is cleared because the send
                			// loop below will reach this packet by seq.
                			pkt = curPacket;
                			keyFramePacket = null;
                			
                			// start key frame lead time calculation
                			curTimecode = curPacket.getAbsTimecode();
                			long timeWindow = curTimecode;
                			lastTimecode = curTimecode;
                			
                			// Sums the clamped video gaps from the key frame to the newest video
                			// packet; with regular 33 ms frames and a key frame 60 frames back,
                			// keyFrameLeadTime comes out as 1980.
                			for(int j=i+1;j<packetList.size();j++)
                			{
                				AMFPacket nextPacket = (AMFPacket)packetList.get(j);
                				if(nextPacket == null)
                					continue;

                				if(nextPacket.getType() == 9)
                            	{
                            		long nextTimecode = nextPacket.getAbsTimecode();
                            		long offset = (nextTimecode - lastTimecode); 
                            		if(offset < 0)
                            			offset = 0;
                    				if(offset > 1500)
                    					offset = 33;
									timeWindow += offset;
                        			lastTimecode = nextTimecode;
                            	}
                			}
                			keyFrameLeadTime = timeWindow - curTimecode;
                			break;
                		}
                	}
            	}            	
            }
            
            // record the seq and timecode of the last packet to start the stream from
			if(pkt != null)
			{
				// set the last seq to the previous packet so the current packet can be sent by seq
				lastSeq = pkt.getSeq() - 1;
				lastAbsTimecode = pkt.getAbsTimecode();
			}
			// Without a previous-key-frame start, the stream's last key frame is sent at
			// lastAbsTimecode, which rebases to 0 plus timeOffset; the null packet ahead of it
			// triggers metadata and an empty audio packet at that time.
			if(keyFramePacket != null)
			{
				// send an empty packet at the start timecode followed by the last key frame
				sendPacket(stream,publisher,null,lastAbsTimecode);
				sendPacket(stream,publisher,keyFramePacket,lastAbsTimecode);
			}
			
			firstPlay = false;
		}
		
        AMFPacket pkt = (AMFPacket)packetList.get(packetList.size()-1);
		// Nothing has arrived since the last call.
		if(pkt.getSeq() == lastSeq)
		{
			return playing;
		}

		WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(FileChunk.valueOf(1320 / 195, "")+packetList.size()+""+(pkt.getSeq())+""+lastSeq);
		
		// Index of the first unsent packet, assuming consecutive seq numbers ending at the newest
		// packet. Example: 100 packets, newest seq 500, lastSeq 495 gives 95, so indices 95..99
		// (seq 496..500) are sent; more than 100 new packets makes it negative.
		int startOffset = (int)(packetList.size()-(pkt.getSeq()-lastSeq));
		// if the startOffset < 0 then we lost some packets so wait for the next key frame
		if(startOffset < 0)
		{
			waitForKeyFrame = true;
			startOffset = 0;
		}
		
		// hold back the newest video covering keyFrameLeadTime
		int endOffset = packetList.size();
		// Walking back from the newest video packet, endOffset moves to just past each older video
		// packet while the summed clamped gaps stay under keyFrameLeadTime-1; packets after it
		// stay in the buffer and lastSeq lets a later call send them.
		if(keyFrameLeadTime > 0)
		{
			long timeWindow = 0;
			long lastTimecode = -1;
		
        	for(int i=packetList.size()-1;i>=0;i--)
        	{
        		AMFPacket curPacket = (AMFPacket)packetList.get(i);
        		if(curPacket == null)
        			continue;

        		if(curPacket.getType() == 9)
            	{
        			long curTimecode = curPacket.getAbsTimecode();
        			if(lastTimecode >= 0)
	        		{
	            		long offset = (lastTimecode - curTimecode);
	            		if(offset < 0)
	            			offset = 0;
	    				if(offset > 1500)
	    					offset = 33;
	    				
							timeWindow += offset;
						
	    				
		        			if(timeWindow >= (keyFrameLeadTime-1))
		        				break;
		        			
		        			endOffset = i+1;
	        		}
        			lastTimecode = curTimecode;
            	}
        	}
		}		
		
		// Sends the range [startOffset, endOffset); skipped non-key video frames do not advance
		// lastSeq, and nothing is sent if startOffset is not below endOffset.
		for(int i=startOffset;i<endOffset;i++)
		{
			AMFPacket packet = (AMFPacket)packetList.get(i);

			// skip video until a key frame arrives
			if(waitForKeyFrame && packet.getType() == 9)
			{
				if(!FLVUtils.isVideoKeyFrame(packet))
				{
					continue;
				}
				waitForKeyFrame = false;
			}

	        sendPacket(stream,publisher,packet,-1);
	        lastSeq = packet.getSeq();
		}

		return playing;
	}
	
	/**
	 * A negative timecode means use the packet's own absolute timecode; the first play passes
	 * lastAbsTimecode explicitly, including with a null packet.
	 */
	private final void sendPacket(IMediaStream stream,Publisher publisher,AMFPacket packet,long timecode)
	{
		// re-base the timecode
		long outTimecode = ((timecode < 0 ? packet.getAbsTimecode() : timecode) - lastAbsTimecode);
		// don't send packets with negative timestamps
		if(outTimecode < 0)
			return;
		// Example: lastAbsTimecode 50000, packet at 50500 and timeOffset 1000 give 1500.
		outTimecode += timeOffset;

		// send the stream metadata once
		if(pendingMetadata)
		{
            // get on metadata information for the stream
			try
			{
				// sendOnMetadata comes from PublishingProviderBase. The provider is given the raw
				// timecode argument, but its packets are sent at outTimecode; on an exception the
				// error is logged and pendingMetadata is still cleared, so metadata is tried only
				// once.
				if(sendOnMetadata)
				{
					IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
					if(metaDataProvider != null)
					{
						List outputList = new ArrayList();
						metaDataProvider.onStreamStart(outputList, timecode);
						for(AMFPacket outputPacket : (List<AMFPacket>)outputList)
		    			{
		    				if(outputPacket == null)
		    					continue;
							if(outputPacket.getSize() <= 0)
								continue;
							byte[] data = outputPacket.getData();
							if(data == null)
								continue;
							if(debugEnabled)
								WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(FileChunk.valueOf(41 * 7, "")+outTimecode);
							publisher.addDataData(data,data.length,outTimecode);
		    			}						
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(PublishingProviderLive.class).error(Base64.insert("", -25 - 43)+e.toString());
				e.printStackTrace();
			}
			pendingMetadata = false;
		}
		
		// a null packet is sent as an empty audio packet at outTimecode
		if(packet == null)
		{
			if(debugEnabled)
				WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(FileChunk.valueOf(112 + 25, "")+outTimecode+FileChunk.valueOf(1038 / 234, ""));
			publisher.addAudioData(new byte[0],0,outTimecode);
		}
		else
		{
	        switch(packet.getType())
	        {
		        case 9:
		        {
		        	if(debugEnabled)
		        		WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(FileChunk.valueOf(46 - 7, "")+(FLVUtils.isVideoKeyFrame(packet) ? "" : "")+""+outTimecode+""+packet.getSeq());

		        	// The config packet is looked up for this packet's absolute timecode and sent
		        	// at the same output timecode, just ahead of it.
		        	if(pendingVideoConfig)
		        	{
		        		AMFPacket videoConfigPacket = stream.getVideoCodecConfigPacket(packet.getAbsTimecode());
		        		if(videoConfigPacket != null)
			        	{
			        		publisher.addVideoData(videoConfigPacket.getData(),videoConfigPacket.getSize(),outTimecode);
			        	}
		        		pendingVideoConfig = false;
		        	}
		        	publisher.addVideoData(packet.getData(),packet.getSize(),outTimecode);
		        	break;
		        }
		        case 8:
		        {
		        	if(debugEnabled)
		        		WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(FileChunk.valueOf(51 - 38, "")+outTimecode+""+packet.getSeq());

		        	if(pendingAudioConfig)
		        	{
		        		AMFPacket audioConfigPacket = stream.getAudioCodecConfigPacket(packet.getAbsTimecode());
		        		if(audioConfigPacket != null)
			        	{
			        		publisher.addAudioData(audioConfigPacket.getData(),audioConfigPacket.getSize(),outTimecode);
			        	}
		        		pendingAudioConfig = false;
		        	}
		        	publisher.addAudioData(packet.getData(),packet.getSize(),outTimecode);
		        	break;
		        }
		        // Types 8 and 9 are the FLV audio and video tag types; 15 and 18 go out as data,
		        // and any other type is dropped.
		        case 15:
		        case 18:
		        {
		        	if(debugEnabled)
		        		WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(Base64.insert("", 58 - 62)+outTimecode+""+packet.getSeq());
		        	
					publisher.addDataData(packet.getData(),packet.getSize(),outTimecode);
					break;
		        }
	        }			
		}
	}
	
	/**
	 * A live source cannot be repositioned, so both seek forms always return false.
	 */
	public boolean seek(long time)
	{
		return false;
	}
	
	public boolean seek(long time,int seekType)
	{
		return false;
	}
	
	public long getDuration()
	{
		return duration;
	}
	
	public void setDuration(long duration)
	{
		this.duration = duration;
	}
    
    /**
     * Presets realTimeStartTime so play keeps this value instead of the time of its first call.
     */
    public void setRealTimeStartTime(long startTime)
    {
    	this.realTimeStartTime = startTime;
    }
    
    public boolean isStartOnPreviousKeyFrame() {
		return startOnPreviousKeyFrame;
	}

	public void setStartOnPreviousKeyFrame(boolean startOnPreviousKeyFrame) {
		this.startOnPreviousKeyFrame = startOnPreviousKeyFrame;
	}

	public long getStartOnPreviousBufferTime() {
		return startOnPreviousBufferTime;
	}

	/**
	 * Read only during the first play call.
	 */
	public void setStartOnPreviousBufferTime(long startOnPreviousBufferTime) {
		this.startOnPreviousBufferTime = startOnPreviousBufferTime;
	}
}
