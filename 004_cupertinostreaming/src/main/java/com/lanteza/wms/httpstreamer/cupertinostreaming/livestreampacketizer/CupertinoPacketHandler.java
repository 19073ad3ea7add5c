/*
 * Turns a live stream's FLV-style packets (type 9 video, 8 audio, 18 data) into timed chunks
 * written through an ICupertinoChunkWriter. handlePacket can first reorder packets by arrival
 * time; the three-argument handlePacket then drops video until a key frame and drops out-of-order
 * timecodes, reads H.264, AAC or MP3 settings, smooths audio timecodes and wraps packets in
 * CupertinoPacketHolder objects. handleHolder passes each holder to handleHolderInternal, which
 * picks chunk starts and ends; holders it marks "add" are kept in the holders list and replayed
 * when it asks for a flush. setChunkWriter must be called before packets arrive.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * All per-stream progress lives in plain instance fields and nothing here synchronizes, so one
 * instance follows one stream and its calls must not overlap.
 */
public class CupertinoPacketHandler {
	private static final Class<CupertinoPacketHandler> CLASS = CupertinoPacketHandler.class;

	/**
	 * Set by resetStream; the next chunk decision then forces a new chunk, and the flag is cleared
	 * once it has been used.
	 */
	private boolean pendingFirstChunk = false;
	
	/**
	 * Video packets are dropped until a key frame arrives, so each run of video starts decodable.
	 */
	private boolean waitingForKeyFrame = true;
	/**
	 * Last accepted timecode per packet kind; -1 means nothing accepted yet, so the first packet
	 * of each kind always passes the ordering check.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;

	/**
	 * Each is cleared after the first codec-config log for its media kind, so the configuration is
	 * logged once per handler even if config packets repeat.
	 */
	private boolean videoConfigPending=true;
	private boolean audioConfigPending=true;
	/**
	 * The most recent decoded AAC config; its sample rate and frame sample count drive the AAC
	 * timecode smoothing.
	 */
	private AACFrame aacFrame = null;
	private int aacSampleRate = -1;
	/**
	 * Running audio sample position used to rebuild exact 90 kHz timecodes from sample counts
	 * instead of millisecond timecodes.
	 */
	private long aacExpectedSamples = -1;
	private int mp3SampleRate = -1;
	private long mp3ExpectedSamples = -1;
    /**
     * Collects audio holders until audioGroupCount of them exist, then the group goes to
     * handleHolder as one holder.
     */
    private CupertinoPacketHolder audioGroupHolder = null;

    /**
     * Codec ids reported by the published stream; they stay -1 until the stream reports them.
     */
    private int videoCodecId = -1;
    private int audioCodecId = -1;
    /**
     * Codec ids taken from the first packet of each kind; startChunk falls back to these when the
     * published ids are still -1.
     */
    private int firstVideoCodecId = -1;
    private int firstAudioCodecId = -1;
    
    private boolean started = false;
    /**
     * Timecode of the first holder seen before start; measures how long the handler has waited for
     * codec info.
     */
    private long firstTimecode = -1;
    /**
     * Mode 1 is the default; handleHolderInternal switches to 2 or 3 when it starts without usable
     * video.
     */
    private int packetizeMode = 1; // 1 = audio and video, 2 = mp3 audio only, 3 = aac audio only
    
    /**
     * Holders held back by handleHolderInternal, waiting for codec info before start or for the
     * next chunk once a break is chosen.
     */
    private List<CupertinoPacketHolder> holders = new ArrayList<CupertinoPacketHolder>();
	
	/**
	 * Number of audio packets grouped into one holder.
	 */
	private int audioGroupCount = 3;
	/**
	 * Limit, in packet-timecode milliseconds, for waiting for codec info before starting anyway.
	 */
	private int waitForCodecTime = 9000;
	/**
	 * Target chunk length in milliseconds; video breaks align to multiples of it.
	 */
	private int chunkDurationTarget = 10000;
	private int chunkDurationTolerance = 500;
	/**
	 * Cap on held holders; past it, start or a chunk end is forced so the list cannot grow without
	 * bound.
	 */
	private int maxSaveHolderSize=500;
	/**
	 * A chunk is broken once more than this many key frames have been counted for it.
	 */
	private int maxChunkKeyCount = 50;
    /**
     * When true, chunk breaks use the video composition offset added to the timecode, so they
     * follow presentation time.
     */
    private boolean chunkBreakOnPTS = true;
    /**
     * Milliseconds of wall-clock time packets spend in the sorter; zero or less disables sorting.
     */
    private int packetSortTime = 0;
    
    private boolean debugAACTimecodes = false;
    private boolean debugMP3Timecodes = false;
    
	/**
	 * Reused buffer and header object for parsing each MP3 packet's 4-byte frame header during
	 * timecode smoothing.
	 */
	private byte[] mp3HeaderBytes = null;
	private MP3HeaderData mp3HeaderData = null;

	private boolean enableDataEvents = true;
	
	/**
	 * Codec info for the chunk being built; each is handed to the writer once per chunk, tracked
	 * by the matching Sent flag.
	 */
	private MediaCodecInfoAudio chunkAudioCodecInfo = null;
	private boolean audioCodecInfoSent = false;
	private MediaCodecInfoVideo chunkVideoCodecInfo = null;
	private boolean videoCodecInfoSent = false;

	/**
	 * End time of the latest audio holder; once it reaches chunkBreakTimecode the open chunk can
	 * close.
	 */
	private long lastAudioEnd = -1;
	/**
	 * Timecode of the key frame chosen to begin the next chunk.
	 */
	private long chunkBreakTimecode = -1;
    /**
     * True once a break key frame is chosen; until the chunk closes, later video is held for the
     * next chunk.
     */
    private boolean chunkOpen = false;
    private long chunkStartTime = -1;
    private long chunkStartTime90 = -1;
    /**
     * Window for the chunk being built; targetWindowEnd is the next multiple of
     * chunkDurationTarget above the first key frame's check time.
     */
    private long targetWindowStart = -1;
    private long targetWindowEnd = -1;
    private long keyFrameCount = 0;
    
    /**
     * chunkStartCalled tells whether the writer has an open chunk; chunkEndPending defers endChunk
     * until the next holder supplies the end time.
     */
    private boolean chunkStartCalled = false;
    private boolean chunkEndPending = false;
    
	private ICupertinoChunkWriter chunkWriter = null;
	
	/**
	 * A codec-config video packet seen while waiting for a key frame; it is emitted just before
	 * the next accepted video packet.
	 */
	private AMFPacket pendingVideoConfig = null;
	
	private boolean flag =true;
	private String streamName = null;
	
	/**
	 * Counts of consecutive out-of-order packets; the Warned flags limit the warning to once per
	 * reset.
	 */
	private int audioGapCount = 0;
	private int videoGapCount = 0;
	private boolean audioGapWarned = true;
	private boolean videoGapWarned = true;

	/**
	 * Latest codec info decoded from config or header data; it is attached to every holder created
	 * afterwards.
	 */
	private MediaCodecInfoAudio audioCodecInfo = null;
	private MediaCodecInfoVideo videoCodecInfo = null;
    
	/**
	 * Reorders packets when packetSortTime is positive.
	 */
	private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();
    
    /**
     * If set and no video codec was reported by the time the wait for codecs runs out, H.264 (id
     * 7) is assumed.
     */
    private boolean assumeStreamHasVideo = false;

    public void startStream(IMediaStream stream)
    {
    	// Clears timing, gap and key-frame state but, unlike resetStream, leaves pendingFirstChunk
    	// untouched.
    	resetChunkState();
        WMSLoggerFactory.getLogger(CLASS).info(FileChunk.valueOf(108 - 33, "") + streamPath(stream) + "");
    }
    
    public void resetStream(IMediaStream stream)
    {
        // Same clearing as resetChunkState, plus pendingFirstChunk so the next chunk decision
        // starts a new chunk; the fresh sorter means packets still held by the old one are no
        // longer released here.
        audioGapCount = 0;
        videoGapCount = 0;
        audioGapWarned = true;
    	videoGapWarned = true;
    	
    	lastAudioTimecode = -1;
        lastVideoTimecode = -1;
        lastDataTimecode = -1;
    	
        waitingForKeyFrame = true;
        pendingFirstChunk = true;
        packetSorter = new LiveReceiverPacketSorter();
    }
    
    private final void resetChunkState(){
        audioGapCount = 0;
        videoGapCount = 0;
        audioGapWarned = true;
    	videoGapWarned = true;
    	
    	lastAudioTimecode = -1;
        lastVideoTimecode = -1;
        lastDataTimecode = -1;
    	
        waitingForKeyFrame = true;
        packetSorter = new LiveReceiverPacketSorter();
    }
    
    private final String streamPath(IMediaStream stream)
    {
    	// Joins application, instance and stream names for log messages.
    	return stream.getStreams().getAppInstance().getApplication().getName() + "" + stream.getStreams().getAppInstance().getName() + "" + stream.getName();
    }
    
    public void handlePacket(IMediaStream stream, AMFPacket packet)
    {
    	// With sorting off, packets go straight through; otherwise each packet is added with the
    	// current wall-clock time and every packet the sorter releases for packetSortTime is
    	// processed in order.
    	if (packetSortTime <= 0)
    		handlePacketSorted(stream, packet);
    	else
    	{
    		long nowMS = System.currentTimeMillis();
    		packetSorter.addPacket(packet, nowMS);
    		List<AMFPacket> packetList = packetSorter.getPackets(nowMS, packetSortTime);
    		if (packetList.size() > 0)
    		{
    			for (AMFPacket packetSorted : packetList)
        			handlePacketSorted(stream, packetSorted);
    		}
    	}
    }
    
    public void handlePacketSorted(IMediaStream stream, AMFPacket packet)
    {
    	// The path is refreshed on every packet because handleHolderInternal logs with streamName
    	// and has no stream argument.
    	streamName = streamPath(stream);
    	
    	handlePacket(stream, packet, false);
    }
    
    public void handlePacket(IMediaStream stream, AMFPacket packet, boolean notUsed)
    {
    	try
		{
	    	long packetTimecode = packet.getAbsTimecode();
	    	int packetType = packet.getType();
			int packetSize = packet.getSize();
	    	// Empty packets are ignored before any state changes.
	    	if (packetSize <= 0)
	    		return;
	    	
	    	boolean isConfig = false;
	    	boolean isKeyFrame = false;
	    	boolean allowPacket = true;

	    	
	        // Until started, the published codec ids are polled on every packet, because the
	        // stream may report them only after packets begin.
	        if (!started)
	        {
	            if (videoCodecId == -1)
	            {
	                videoCodecId = stream.getPublishVideoCodecId();
	                if (videoCodecId != -1)
	                {
	                    WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.valueOf(47 * 61, "") + streamPath(stream) + FileChunk.valueOf(398 / 57, "") + FLVUtils.videoCodecToString(videoCodecId) + Base64.insert("", 62 + 87) + isValidVideoCodec(videoCodecId));
	                }
	            }
	            if (audioCodecId == -1)
	            {
	                audioCodecId = stream.getPublishAudioCodecId();
	                if (audioCodecId != -1)
	                {
	                    WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.insert("", -19 - -37) + streamPath(stream) + FileChunk.valueOf(1303 / 199, "") + FLVUtils.audioCodecToString(audioCodecId) + FileChunk.valueOf(47 * 17, "") + isValidAudioCodec(audioCodecId));
	                }
	            }
	        }
	        
	        int videoCodec = -1;
	        int audioCodec = -1;
	        
	    	// Type 9 is an FLV video tag; its first byte carries the codec id and frame type.
	    	if (packetType == 9)
	    	{
	    		isConfig = FLVUtils.isVideoCodecConfig(packet);
	    		isKeyFrame = FLVUtils.isVideoKeyFrame(packet);
	    		
	    		videoCodec = FLVUtils.getVideoCodec(packet.getFirstByte());
	    		if (firstVideoCodecId == -1 && videoCodec != -1)
	    			firstVideoCodecId = videoCodec;
	    		
	    		if (isConfig)
	    		{
	    			switch(videoCodecId)
	    			{
	    			case 7:
           		
	    				// For H.264 the AVC configuration record starts after the 5-byte video tag
	    				// header, so a packet of 5 bytes or less has nothing to decode; the same
	    				// bytes are copied as the codec config.
	    				H264CodecConfigInfo avccInfo = packet.getSize() > 5 ? H264Utils.decodeAVCC(packet.getData(), 5) : null;
	    				if(avccInfo!=null)
	    				{
	    					byte codecConfig[] = new byte[packet.getSize()-5];
	    					System.arraycopy(packet.getData(), 5, codecConfig, 0, codecConfig.length);
	    					videoCodecInfo = new MediaCodecInfoVideo();
	    					videoCodecInfo.setCodecId(7);
	    					videoCodecInfo.setVideoLevel(avccInfo.levelIDC);
	    					videoCodecInfo.setVideoProfile(avccInfo.profileIDC);
	    					videoCodecInfo.setVideoWidth(avccInfo.width);
	    					videoCodecInfo.setVideoHeight(avccInfo.height);
	    					videoCodecInfo.setDisplayWidth(avccInfo.displayWidth);
	    					videoCodecInfo.setDisplayHeight(avccInfo.displayHeight);
	    					videoCodecInfo.setFrameRate(avccInfo.frameRate);
	    					videoCodecInfo.setCodecConfig(codecConfig);

	    					if(videoConfigPending){
	    						String codecString = FileChunk.valueOf(438 / 101, "") + avccInfo.profileIDC + "" + avccInfo.levelIDC;
	    						// The two log calls differ only in level: profile 66 with level 30
	    						// or below takes the first message.
	    						if(avccInfo.profileIDC == 66 && avccInfo.levelIDC <= 30)
	    							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.insert("", 126 + 66) + streamPath(stream) + FileChunk.valueOf(198 / 66, "") + codecString + Base64.insert("", 643 / 156) + avccInfo.toString());
	    						else
	    							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.insert("", 415 / 86) + streamPath(stream) + Base64.insert("", 26 - 25) + codecString + FileChunk.valueOf(23 * 43, "") + avccInfo.toString());
                    	   
	    						videoConfigPending = false;
	    					}
	    				}
	    				break;
	    			}
	    		}
	    		
	    		if (waitingForKeyFrame)
	    		{
	    			// A non-key video packet is dropped while waiting; a config packet is kept in
	    			// pendingVideoConfig so the decoder setup is not lost.
	    			if (isKeyFrame)
	    			{
	    				waitingForKeyFrame = false;
	    			}
	    			else
	    			{
	    				allowPacket = false;
	    				if (isConfig)
	    					pendingVideoConfig = packet;
	    			}
	    		}
	    	}
	    	else if (packetType == 8)
	    	{	    		
	    		// Type 8 is an FLV audio tag; codec 10 is AAC and 2 is MP3.
	    		isConfig = FLVUtils.isAudioCodecConfig(packet);
	    		
	    		audioCodec = FLVUtils.getAudioCodec(packet.getFirstByte());
	    		if (firstAudioCodecId == -1 && audioCodec != -1)
	    			firstAudioCodecId = audioCodec;

	    		if (isConfig && audioCodec == 10)
	    		{
	    			// The AAC config starts after the audio header byte and the AAC packet-type
	    			// byte, so at least 4 bytes are needed to hold a 2-byte config.
	    			aacFrame = packet.getSize() >= 4? AACUtils.decodeAACCodecConfig(packet.getData(), 2) : null;
	    			if (aacFrame != null)
	    			{
    					byte codecConfig[] = new byte[packet.getSize()-2];
    					System.arraycopy(packet.getData(), 2, codecConfig, 0, codecConfig.length);
    					audioCodecInfo = new MediaCodecInfoAudio();
    					audioCodecInfo.setCodecId(10);
    					audioCodecInfo.setAudioObjectType(aacFrame.getProfileObjectType());
    					audioCodecInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
    					audioCodecInfo.setAudioChannels(aacFrame.getChannels());
    					audioCodecInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
    					audioCodecInfo.setCodecConfig(codecConfig);
	    		
    					if(audioConfigPending)
    					{
    						String codecString = FileChunk.valueOf(791 / 115, "") + aacFrame.getProfileObjectType();
    						if(aacFrame.getChannels() <= 2 && aacFrame.getSampleRate() <= 48000)
    							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.valueOf(49 * 29, "") + streamPath(stream) + Base64.insert("", -41 - -30) + codecString + FileChunk.valueOf(-38 - -16, "") + aacFrame.toString());
	    					else 
	    						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.insert("", 59 * 57) + streamPath(stream) + FileChunk.valueOf(35 - -31, "") + codecString + FileChunk.valueOf(1252 / 200, "") + aacFrame.toString());
	    					
	    					audioConfigPending = false;
    					}
	    			}
	    		}
	    		
	    		// MP3 has no config packet, so codec info comes from the 4-byte frame header after
	    		// the audio tag byte; because audioCodecInfo stays set, this runs only for the
	    		// first valid header.
	    		if (audioCodec == 2 && audioCodecInfo == null && packet.getSize() >= 5)
	    		{
		    		byte mp3Header[] = new byte[4];
		    		MP3HeaderData mp3HeaderData = new MP3HeaderData();
	    			System.arraycopy(packet.getData(), 1, mp3Header, 0, 4);
	    			int mp3Headerword = MP3BufferedDecoder.syncHeader((byte)0, mp3Header, mp3HeaderData);
	    			if (mp3Headerword != 0)
	    			{
	    				MP3BufferedDecoder.decodeHeader(mp3Headerword, 0, mp3HeaderData);
	                	
	   			        int channels = 2;
	   			        // Header mode 3 is single channel; the other modes give two channels.
	   			        switch(mp3HeaderData.h_mode)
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
	   			        
						audioCodecInfo = new MediaCodecInfoAudio();
						audioCodecInfo.setCodecId(2);
						audioCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(mp3HeaderData.h_layer));
						audioCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3HeaderData));
						audioCodecInfo.setAudioChannels(channels);
						audioCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3HeaderData));
	   			        
	   			        if(audioConfigPending)
	   			        {
	   			        	String codecString = audioCodecInfo.toCodecsStr();
	   			        	// Object type 34 gets an info log; any other MP3 object type gets a
	   			        	// warning.
	   			        	if(audioCodecInfo.getAudioObjectType() != 34)
	   			        		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.insert("", 91 - 24) + streamPath(stream) + Base64.insert("", 67 + 29) + codecString + Base64.insert("", -35 - 20));
					        else
					            WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.valueOf(41 - 28, "") + streamPath(stream) + Base64.insert("", 27 - 3) + codecString + Base64.insert("", 35 * 9));
					        
	   			        	audioConfigPending = false;
	   			        }
	    			}
				}
	    	}
	    	else if (packetType == 18)
	    	{
	    		// allow data packets
	    	}
	    	else
	    		allowPacket = false;
	    	
	    	if (allowPacket)
	    	{
	    		if (packetType == 9)
	    		{	    			
	    			// A video timecode lower than the last accepted one is dropped and counted;
	    			// equal timecodes pass.
	    			if (lastVideoTimecode >= 0 && packetTimecode < lastVideoTimecode)
	    			{
	    				if (videoGapWarned)
	    				{
	    					WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.valueOf(16 - 9, "") + streamPath(stream) + FileChunk.valueOf(1246 / 246, "") + packetTimecode + "" + lastVideoTimecode);
	    					videoGapWarned = false;
	    				}
	    				videoGapCount++;
	    			}
	    			else
	    			{
	    				lastVideoTimecode = packetTimecode;
	    				videoGapCount = 0;

		    			if (allowPacket)
		    			{
		    				if (pendingVideoConfig != null)
		    				{
		    					// The held config is stamped with the current packet's timecode so
		    					// it sorts right before it; 90 ticks per millisecond gives the 90
		    					// kHz clock.
		    					CupertinoPacketHolder pendingHolder = new CupertinoPacketHolder(pendingVideoConfig, 9, videoCodec, true, packetTimecode, 90*packetTimecode);
		    					pendingVideoConfig = null;
		    					handleHolder(pendingHolder);
		    				}
		    				
		    				CupertinoPacketHolder holder = new CupertinoPacketHolder(packet, 9, videoCodec, isConfig, packetTimecode, 90*packetTimecode);
		    				holder.setKey(isKeyFrame);
		    				holder.setCodecInfo(videoCodecInfo);
		    				handleHolder(holder);
		    			}
	    			}
	    		}
	    		else if (packetType == 8)
	    		{
	    			if (lastAudioTimecode >= 0 && packetTimecode < lastAudioTimecode)
	    			{
	    				if (audioGapWarned)
	    				{
	    					WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.valueOf(95 - 27, "") + streamPath(stream) + Base64.insert("", 395 / 118) + packetTimecode + "" + lastAudioTimecode);
	    					audioGapWarned = false;
	    				}
	    				audioGapCount++;
	    			}
	    			else
	    			{
	    				lastAudioTimecode = packetTimecode;
	    				audioGapCount = 0;
	    				
	    				// Defaults to the millisecond timecode scaled to 90 kHz; the MP3 and AAC
	    				// branches below may replace it with a sample-exact value.
	    				long timecode90 = 90*packetTimecode;
	    				
	    				// Example at 44100 Hz with 1152-sample frames: a packet at 1000 ms sets
	    				// expected samples to 44100; the next at 1026 ms predicts 45252 samples,
	    				// round(1000*45252/44100) = 1026, so the difference is 0 and timecode90
	    				// becomes round(90000*45252/44100) = 92351 instead of 92340.
	    				if (packetSize >= 5 && audioCodec == 2)
	    				{
	    					if (mp3HeaderBytes == null)
	    					{
	    						mp3HeaderBytes = new byte[4];
	    						mp3HeaderData = new MP3HeaderData();
	    					}
	    		    		System.arraycopy(packet.getData(), 1, mp3HeaderBytes, 0, 4);
	    	    			int mp3header = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3HeaderData);
	    					if (mp3header != 0)
	    					{
	    	    				MP3BufferedDecoder.decodeHeader(mp3header, 0, mp3HeaderData);
	    	    				int framesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
	    	    				int sampleRate = MP3BufferedDecoder.frequency(mp3HeaderData);

	    	    				// A first packet or a sample-rate change restarts the sample count
	    	    				// from the packet's own timecode.
	    	    				if (mp3SampleRate == -1 || mp3SampleRate != sampleRate)
	    	    				{
	    	    					mp3SampleRate = sampleRate;
	    	    					mp3ExpectedSamples = Math.round(packetTimecode * mp3SampleRate / 1000.0);
	    	    				}
	    	    				else
	    	    				{
		    	    				long framesPerFrame2 = mp3ExpectedSamples + framesPerFrame;
		    	    				long nextTimecode1 = Math.round(1000.0 * framesPerFrame2 / mp3SampleRate);
		    	    				int timeDiff1 = (int)Math.abs(nextTimecode1 - packetTimecode);
		    	    				if (debugMP3Timecodes)
		    	    					System.out.println(FileChunk.valueOf(-29 - -36, "") + timeDiff1 + FileChunk.valueOf(92 + 50, "") + nextTimecode1 + "" + packetTimecode + "" + mp3SampleRate);
		    	    				// Within 1 ms of the prediction, the sample count advances by
		    	    				// one frame; otherwise it resyncs to the packet timecode and
		    	    				// the plain 90 kHz value is kept.
		    	    				if (timeDiff1 <= 1)
		    	    				{
		    	    					mp3ExpectedSamples = framesPerFrame2;
		    	    					timecode90 = Math.round((double)(90000L*framesPerFrame2)/mp3SampleRate);
		    	    				}
		    	    				else
		    	    				{
		    	    					mp3ExpectedSamples = Math.round(packetTimecode * mp3SampleRate / 1000.0);
		    	    					if (debugMP3Timecodes)
		    	    						System.out.println(FileChunk.valueOf(17 * 17, "") + mp3ExpectedSamples);
		    	    				}
	    	    				}
	    					}
	    				}
	    				else if (!isConfig && audioCodec == 10 && aacFrame != null)
	    				{
	    					if (aacSampleRate == -1 || aacSampleRate != aacFrame.getSampleRate())
	    					{
	    						aacSampleRate = aacFrame.getSampleRate();
		    					aacExpectedSamples = Math.round(packetTimecode * aacSampleRate / 1000.0);
	    					}
	    					else
	    					{
	    						long aacFramesPerFrame = aacFrame.getSampleCount();
	    						long framesPerFrame2 = aacExpectedSamples + aacFramesPerFrame;
	    						long nextTimecode1 = Math.round(1000.0 * framesPerFrame2 / aacSampleRate);
	    						int timeDiff1 = (int)Math.abs(nextTimecode1 - packetTimecode);
	    						if (debugAACTimecodes)
	    							System.out.println(Base64.insert("", 16 + 56) + timeDiff1 + Base64.insert("", 584 / 151) + nextTimecode1 + "" + packetTimecode + "" + aacSampleRate);
	    						if (timeDiff1 <= 1)
	    						{
	    							aacExpectedSamples = framesPerFrame2;
	    							timecode90 = Math.round((double)(90000L*framesPerFrame2)/aacSampleRate);
	    						}
	    						else
	    						{
	    							aacExpectedSamples = Math.round(packetTimecode * aacSampleRate / 1000.0);
	    							if (debugAACTimecodes)
	    								System.out.println(FileChunk.valueOf(335 / 103, "") + aacExpectedSamples);
	    						}
	    					}

	    				}

	    				if (allowPacket)
	    				{
		    				CupertinoPacketHolder holder = new CupertinoPacketHolder(packet, 8, audioCodec, isConfig, packetTimecode, timecode90);
		    				holder.setCodecInfo(audioCodecInfo);
		    				
		    				// Audio reaches handleHolder in groups; a group's timecodes come from
		    				// its first packet, and a partial group waits until enough packets
		    				// arrive.
		    				if(audioGroupHolder == null)
		    				{
		    					audioGroupHolder = new CupertinoPacketHolder(null, 8, audioCodec, false, packetTimecode, timecode90);
		    					audioGroupHolder.setCodecInfo(audioCodecInfo);
		    				}
		
		    				audioGroupHolder.addHolder(holder);
		    				if(audioGroupHolder.getPacketCount() >= audioGroupCount)
		    				{
		    					handleHolder(audioGroupHolder);
		    					audioGroupHolder = null;
		    				}
	    				}
	    			}
	    		}
	    		else if (packetType == 18)
	    		{
	    			// Data packets older than the last accepted one are dropped silently and do
	    			// not count as gaps.
	    			if (lastDataTimecode < 0 || packetTimecode >= lastDataTimecode)
	    			{
	    				lastDataTimecode = packetTimecode;

	    				if (allowPacket)
	    				{
			    			CupertinoPacketHolder holder = new CupertinoPacketHolder(packet, 18, -1, isConfig, packetTimecode, 90*packetTimecode);
			    			holder.setKey(isKeyFrame);
			    			handleHolder(holder);
	    				}
	    			}
	    		}
	    		
	    	}
		}
		catch(Exception e)
		{
			// A failure on one packet is logged and the packet skipped; the gap check below still
			// runs.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.valueOf(1138 / 185, "") + e.toString());
			e.printStackTrace();
		}
    	
    	// More than 10 consecutive out-of-order audio or video packets make the handler reset its
    	// timing state and wait for a new key frame, which also starts a new chunk.
    	if (audioGapCount > 10 || videoGapCount > 10)
    	{
    		WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.valueOf(14 - -3, "") + streamPath(stream) + FileChunk.valueOf(104 + 115, "") + audioGapCount + "" + videoGapCount + Base64.insert("", -43 - 27));
    		audioGapCount = 0;
    		videoGapCount = 0;
    		resetStream(stream);
    	}
    }
    
    public void handleHolder(CupertinoPacketHolder packetHolder)
    {
    	try
    	{
    		// The live holder count is passed so the internal check can force progress when too
    		// many are held.
    		HandlerHolderResult result = handleHolderInternal(packetHolder, false, holders.size());
    		if (result.add)
    			holders.add(packetHolder);
    		// On flush every held holder is replayed in order with a count of 0, so the size
    		// limits cannot trigger during replay; holders that ask to be kept again form the new
    		// list.
    		if (result.flush)
    		{
    			List<CupertinoPacketHolder> newPacketHolders = new ArrayList<CupertinoPacketHolder>();
    			for(CupertinoPacketHolder holder : holders)
    			{
    				if (handleHolderInternal(holder, true, 0).add)
    					newPacketHolders.add(holder);
    			}
    			holders.clear();
    			holders = newPacketHolders;
    		}
    	}
    	catch(Exception e)
    	{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.valueOf(826 / 120, "") + e.toString());
			e.printStackTrace();
    	}
    }

    public boolean isValidVideoCodec(int videoCodecId)
    {
    	// Only H.264 (FLV codec 7) counts as valid video.
    	return videoCodecId == 7;
    }

    public boolean isValidAudioCodec(int audioCodecId)
    {
    	// AAC (10) and MP3 (2) count as valid audio.
    	return audioCodecId == 10 || audioCodecId == 2;
    }

    // add: keep the holder for later processing; flush: re-process the kept holders
	class HandlerHolderResult
	{
        boolean add = false;
        boolean flush = false;
	}
    
    /**
     * Returns whether to keep the holder for later (add) and whether to replay held holders
     * (flush); a holder not kept is written to the current chunk, started on demand.
     */
    public HandlerHolderResult handleHolderInternal(CupertinoPacketHolder packetHolder, boolean flushing, int packetHolderSize)
    {
    	HandlerHolderResult result = new HandlerHolderResult();
        long startTime = packetHolder.getTimecode();
        long startTime90 = packetHolder.getTimecode90();
        boolean doEndChunk = false;
        
        // Break checks use this time; with chunkBreakOnPTS the video composition offset is added
        // so breaks track presentation time.
        long chunkBreakCheckTime = packetHolder.getTimecode();
    	
        int packetHolderType = packetHolder.getType();
    	long timecodeOffset = 0;
    	if (packetHolderType == 9 && packetHolder.getPacket() != null)
    		timecodeOffset = FLVUtils.getVideoTimecodeOffset(packetHolder.getPacket());
    	if (chunkBreakOnPTS)
    		chunkBreakCheckTime += timecodeOffset;
    	
    	
    	// Audio group holders have a duration, so endTime marks where their audio ends.
    	long endTime = startTime + packetHolder.getDuration();
    	int packetHolderCodec = packetHolder.getCodec();    	
		
    	if (!started)
    	{
    		// allow sorting of received packets to get all codec config info before starting
    		if (firstTimecode == -1)
    			firstTimecode = startTime;
    		
    		// Start as soon as both codec ids are known and the codec info each one needs (H.264
    		// config, AAC config) has arrived; MP3 and other codecs need no config.
    		if (videoCodecId != -1 && audioCodecId != -1 &&
    			(videoCodecId != 7 || videoCodecInfo != null) &&
				(audioCodecId != 10 || audioCodecInfo != null))
    		{
    			started = true;
    			result.add = true;
    			result.flush = true;
    		}
    		else
    		{
    			// Otherwise keep holding until more than maxSaveHolderSize holders are held or
    			// 9000 ms (by default) of packet time has passed since the first holder.
    			if (packetHolderSize > maxSaveHolderSize || startTime-firstTimecode > waitForCodecTime)
    			{
    				started = true;
        			result.add = true;
        			result.flush = true;

        			if (assumeStreamHasVideo && videoCodecId == -1)
        			{
        				videoCodecId = 7;
      	                WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(Base64.insert("", 39 - -11), FileChunk.valueOf(294 / 71, ""), StringUtils.valueOf(streamName), FLVUtils.videoCodecToString(videoCodecId)));
        			}
    			}
    			else
    			{
    				result.add = true;
    			}
    		}
    		
			// On start, unusable codecs are logged and the mode is chosen: audio-only MP3 gives 2
			// and audio-only AAC gives 3, also when the writer does not packetize video.
			if (started)
			{
				if (videoCodecId != -1 && videoCodecId != 7)
	                WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(Base64.insert("", 1010 / 245), FileChunk.valueOf(51 * 41, ""), StringUtils.valueOf(streamName), FLVUtils.videoCodecToString(videoCodecId)));
				if (videoCodecId == 7 && (audioCodecId != -1 && audioCodecId != 10 && audioCodecId != 2))
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(Base64.insert("", 81 + 64), FileChunk.valueOf(27 * 13, ""), StringUtils.valueOf(streamName), FLVUtils.videoCodecToString(videoCodecId) + FileChunk.valueOf(19 * 61, "") + FLVUtils.audioCodecToString(audioCodecId)));
				if (audioCodecId != -1 && audioCodecId != 10 && audioCodecId != 2)
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(FileChunk.valueOf(88 - 35, ""), Base64.insert("", 729 / 140), StringUtils.valueOf(streamName), FLVUtils.audioCodecToString(audioCodecId)));

				if (audioCodecId == 2 && (videoCodecId == -1 || !chunkWriter.isPacketizeVideo()))
					packetizeMode = 2;
				else if (audioCodecId == 10 && (videoCodecId == -1 || !chunkWriter.isPacketizeVideo()))
					packetizeMode = 3;
			}

			// Before start, no holder is written; every holder is kept or replayed.
			return result;
    	}

    	// Holders with unusable codecs are dropped; video is also dropped in MP3-only mode, while
    	// data holders always pass.
    	boolean validCodec = false;
    	if (packetHolderType == 8)
    	{
    		validCodec = isValidAudioCodec(packetHolderCodec);
    	}
    	else if (packetHolderType == 9)
    	{
    		validCodec = isValidVideoCodec(packetHolderCodec) && packetizeMode != 2;
    	}
    	else
    		validCodec = true;
    	
    	if (!validCodec)
    		return result;
    	
    	// A chunk end chosen earlier is done here, at this holder's start time, and all per-chunk
    	// state is cleared so this holder begins the next chunk.
    	if (chunkEndPending)
    	{
    		endChunk(startTime);
    		lastAudioEnd = -1;
    		chunkBreakTimecode = -1;
		    chunkOpen = false;
		    chunkStartTime = -1;
		    chunkStartTime90 = -1;
		    targetWindowStart = -1;
		    targetWindowEnd = -1;
		    keyFrameCount = 0;
  	
		    audioCodecInfoSent = false;
		    videoCodecInfoSent = false;
		    chunkAudioCodecInfo = null;
		    chunkVideoCodecInfo = null;
		    chunkEndPending = false;
    	}
    	
        // Get start time
        if (chunkStartTime == -1)
        {
        	chunkStartTime = startTime;
        	chunkStartTime90 = startTime90;
        }
        
        // With both audio and video valid, video key frames choose the break and audio is allowed
        // to catch up to it before the chunk closes.
        if (isValidVideoCodec(videoCodecId) && isValidAudioCodec(audioCodecId))
        {
        	boolean isKeyFrame = false;
       		if (packetHolderType == 9)
        	{       			
        		// While a break is pending, video is held so it lands in the next chunk; a later
        		// key frame also ends the chunk.
        		if (chunkOpen)
        		{
        			result.add = true; //packet will be added to new packetHolders
        			isKeyFrame = packetHolder.isKey();
        		}
        		else if (packetHolder.isKey())
        		{
        			boolean doNewChunk = false;
        			// only consider breaking chunk on keyframe packet
        			MediaCodecInfoVideo packetCodecInfo = (MediaCodecInfoVideo)packetHolder.getCodecInfo();
        			if (packetCodecInfo != null)
        			{
        				// A change in video codec info forces a new chunk; the first info seen
        				// becomes the chunk's.
        				if (chunkVideoCodecInfo != null && !chunkVideoCodecInfo.equals(packetCodecInfo))
        					doNewChunk = true;

        				if (chunkVideoCodecInfo == null)
        					chunkVideoCodecInfo = packetCodecInfo;
        			}
        			if (pendingFirstChunk)
        			{
        				pendingFirstChunk = false;
        				doNewChunk = true;
        			}
        			keyFrameCount++;
        			
        			if (targetWindowStart < 0)
        			{
        				targetWindowStart = chunkBreakCheckTime;
        				// Example with target 10000: a first key frame at 23450 gives (2 + 1) *
        				// 10000 = 30000, so the first key frame at or after 30000 breaks the
        				// chunk.
        				targetWindowEnd = (chunkBreakCheckTime/chunkDurationTarget + 1L)*chunkDurationTarget;
        			}
        			// A break also happens on too many key frames or when the timecode goes back
        			// before the chunk start; the key frame itself is held.
        			if (doNewChunk || keyFrameCount > maxChunkKeyCount || 
        			    startTime < chunkStartTime ||
        			    chunkBreakCheckTime >= targetWindowEnd)
        			{
        				chunkBreakTimecode = startTime;
        				chunkOpen = true;
       					result.add = true; //packet will be added to new packetHolders
        			}
        		}
        	}
        	else if (packetHolderType == 8)
    		{
        		if (chunkAudioCodecInfo == null)
        			chunkAudioCodecInfo = (MediaCodecInfoAudio)packetHolder.getCodecInfo();
        		
        		// Records how far audio has reached, for the end check below.
        		lastAudioEnd = endTime;
        	}
        	
     		if (chunkOpen)
     		{
     			// The chunk closes once the audio reaches the break key frame, another key frame
     			// arrives or too many holders are held; the audio holder that triggers it is held
     			// for the next chunk.
     			if (packetHolderSize > maxSaveHolderSize || 
     				isKeyFrame || lastAudioEnd >= chunkBreakTimecode)
     			{
     				doEndChunk = true;
     				
     				if (packetHolderType == 8)
     				{
     					result.add = true; // audio packet will be added to new packetHolders
     				}
     			}
     		}
        }
        else if (isValidVideoCodec(videoCodecId))
        {
        	// With video only, a qualifying key frame ends the chunk at once and is held to begin
        	// the next one.
        	if (packetHolder.isKey())
        	{
    			boolean doNewChunk = false;
    			MediaCodecInfoVideo packetCodecInfo = (MediaCodecInfoVideo)packetHolder.getCodecInfo();
    			if (packetCodecInfo != null)
    			{
    				if (chunkVideoCodecInfo != null && !chunkVideoCodecInfo.equals(packetCodecInfo))
    					doNewChunk = true;

    				if (chunkVideoCodecInfo == null)
    					chunkVideoCodecInfo = packetCodecInfo;
    			}
    			if (pendingFirstChunk)
    			{
    				pendingFirstChunk = false;
    				doNewChunk = true;
    			}
    			keyFrameCount++;

    			if (targetWindowStart < 0)
    			{
    				targetWindowStart = chunkBreakCheckTime;
    				targetWindowEnd = (chunkBreakCheckTime/chunkDurationTarget + 1L)*chunkDurationTarget;
    			}
    			if (doNewChunk || keyFrameCount > maxChunkKeyCount || 
    			    startTime < chunkStartTime ||
    			    chunkBreakCheckTime >= targetWindowEnd)
    			{
    				chunkBreakTimecode = startTime;
    	    		chunkOpen = true;
    	 			doEndChunk = true;
   					result.add = true; //packet will be added to new packetHolders
    			}
        	}
        }
        else
        {
    		// Audio-only or no valid codec pair: chunks break on duration alone. Example: start
    		// 20000 and end 30023 gives 10023, which is at least 10000, so the chunk ends after
    		// this holder.
    		boolean allowChunkStart = false;
			if (pendingFirstChunk)
			{
 				pendingFirstChunk = false;
				allowChunkStart = true;
			}
    		
    		if (allowChunkStart || packetHolderSize > maxSaveHolderSize || 
    			(endTime < chunkStartTime || (endTime-chunkStartTime) >= chunkDurationTarget))
    		{
    			doEndChunk = true;
    		}
        }
        
        // add to chunk
		if (!result.add)
        {
            if (!chunkStartCalled)
            {
    			startChunk(chunkStartTime, chunkStartTime90);
    			chunkStartCalled = true;
            }

            if (packetHolder.getType() == 8 && chunkAudioCodecInfo == null)
    			chunkAudioCodecInfo = (MediaCodecInfoAudio)packetHolder.getCodecInfo();
            // Codec info goes to the writer once per chunk; the Sent flags are cleared when the
            // chunk closes.
            if (chunkAudioCodecInfo != null && !audioCodecInfoSent)
            {
    			chunkWriter.setCodecInfoAudio(chunkAudioCodecInfo);
    			audioCodecInfoSent = true;
            }
            if (chunkVideoCodecInfo != null && !videoCodecInfoSent)
            {
    			chunkWriter.setCodecInfoVideo(chunkVideoCodecInfo);
    			videoCodecInfoSent = true;
            }
            
            boolean isPacketizeAllowed = true;
            // The writer can turn off each packet kind; other types are always written.
            switch(packetHolder.getType())
            {
            case 9:
            	if (!chunkWriter.isPacketizeVideo())
            		isPacketizeAllowed = false;
            	break;
            case 8:
            	if (!chunkWriter.isPacketizeAudio())
            		isPacketizeAllowed = false;
             	break;
            case 18:
            	if (!chunkWriter.isPacketizeData())
            		isPacketizeAllowed = false;
            	break;
            default:
            	isPacketizeAllowed = true;
            	break;
            }
            
            if (isPacketizeAllowed)
            	addToChunk(packetHolder);
        }
        

        // end chunk
        if (doEndChunk)
        {
 			// Only a chunk that was started on the writer gets an end; endChunk itself waits for
 			// the next holder via chunkEndPending.
 			if (chunkStartCalled)
 			{
 				chunkEndPending = true;
 				chunkStartCalled = false;
 			}
 
		    // Flush replays held holders, and the first replayed one triggers the pending
		    // endChunk.
		    result.flush = true;
        }
        
        return result;
    }
        
    private final void startChunk(long chunkStartTime, long chunkStartTime90)
    {
        // Falls back to the codec ids seen in packets when the published stream never reported
        // one.
        int transcoderAudioCodec = audioCodecId;
        if (transcoderAudioCodec == -1)
        	transcoderAudioCodec = firstAudioCodecId;
        int transcoderVideoCodec = videoCodecId;
        if (transcoderVideoCodec == -1)
        	transcoderVideoCodec = firstVideoCodecId;
        
        chunkWriter.startChunk(packetizeMode, transcoderVideoCodec, videoCodecInfo, transcoderAudioCodec, audioCodecInfo, chunkStartTime, chunkStartTime90);
    }
    
    private final void endChunk(long endTime)
    {
    	chunkWriter.endChunk(endTime);
    }
    
    private final void addToChunk(CupertinoPacketHolder packetHolder)
    {
    	chunkWriter.addToChunk(packetHolder);
    }
    
	public int getAudioGroupCount()
	{
		return audioGroupCount;
	}

	/**
	 * Larger groups mean fewer, longer audio holders reaching chunk decisions.
	 */
	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupCount = audioGroupCount;
	}

	public int getWaitForCodecTime()
	{
		return waitForCodecTime;
	}

	public void setWaitForCodecTime(int waitForCodecTime)
	{
		this.waitForCodecTime = waitForCodecTime;
	}

	public int getChunkDurationTarget()
	{
		return chunkDurationTarget;
	}

	public void setChunkDurationTarget(int chunkDurationTarget)
	{
		this.chunkDurationTarget = chunkDurationTarget;
	}

	public int getChunkDurationTolerance()
	{
		return chunkDurationTolerance;
	}

	public void setChunkDurationTolerance(int chunkDurationTolerance)
	{
		this.chunkDurationTolerance = chunkDurationTolerance;
	}

	/**
	 * Required before start: handleHolderInternal reads its packetize flags and sends chunks and
	 * codec info to it.
	 */
	public void setChunkWriter(ICupertinoChunkWriter chunkWriter)
	{
		this.chunkWriter = chunkWriter;
	}

	public boolean isDebugAACTimecodes()
	{
		return debugAACTimecodes;
	}

	public void setDebugAACTimecodes(boolean debugAACTimecodes)
	{
		this.debugAACTimecodes = debugAACTimecodes;
	}

	public int getMaxSaveHolderSize()
	{
		return maxSaveHolderSize;
	}

	public void setMaxSaveHolderSize(int maxSaveHolderSize)
	{
		this.maxSaveHolderSize = maxSaveHolderSize;
	}

	public boolean isDebugMP3Timecodes()
	{
		return debugMP3Timecodes;
	}

	public void setDebugMP3Timecodes(boolean debugMP3Timecodes)
	{
		this.debugMP3Timecodes = debugMP3Timecodes;
	}

	public int getMaxChunkKeyCount()
	{
		return maxChunkKeyCount;
	}

	public void setMaxChunkKeyCount(int maxChunkKeyCount)
	{
		this.maxChunkKeyCount = maxChunkKeyCount;
	}

	public int getPacketSortTime()
	{
		return packetSortTime;
	}

	/**
	 * Takes effect on the next handlePacket call; existing sorter contents stay in the sorter.
	 */
	public void setPacketSortTime(int packetSortTime)
	{
		this.packetSortTime = packetSortTime;
	}

	public boolean isChunkBreakOnPTS()
	{
		return chunkBreakOnPTS;
	}

	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS)
	{
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}

	public boolean isEnableDataEvents()
	{
		return enableDataEvents;
	}

	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}

	public boolean isAssumeStreamHasVideo()
	{
		return assumeStreamHasVideo;
	}

	/**
	 * Only read when the wait for codec info runs out with no video codec reported.
	 */
	public void setAssumeStreamHasVideo(boolean assumeStreamHasVideo)
	{
		this.assumeStreamHasVideo = assumeStreamHasVideo;
	}

}
