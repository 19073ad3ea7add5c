/*
 * Turns a live stream's audio, video and data packets into chunks handed to an
 * ILiveStreamPacketizerChunkWriter. handlePacket can first reorder packets through a time-window
 * sorter. It then drops out-of-order packets and video before the first key frame, extracts codec
 * configuration, derives 90 kHz presentation times and wraps each packet in a holder for
 * handleHolder. handleHolder runs holders through handleHolderInternal, which buffers everything
 * until the stream's codecs are known and then decides chunk boundaries. Holders that belong to
 * the next chunk wait in savedHolders and are replayed once the current chunk closes. Codec
 * acceptance and all chunk output go through the writer set with setChunkWriter.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class LiveStreamPacketizerPacketHandler
{
	/**
	 * Stream modes passed to the writer's startChunk. STREAMMODE_AUDIO is fixed at codec lock when
	 * there is no video codec or the writer does not packetize video, and in that mode video
	 * holders are dropped.
	 */
	public static final int STREAMMODE_AUDIOVIDEO = 1;
	public static final int STREAMMODE_AUDIO = 2;
	/**
	 * Outcome of handleHolderInternal. saveHolder asks the caller to keep the holder in
	 * savedHolders for a later replay instead of having written it; resetSaved asks the caller to
	 * replay every saved holder now.
	 */
	class HandlerHolderResult
	{
        boolean saveHolder = false;
        boolean resetSaved = false;
	}

    protected static final Class<LiveStreamPacketizerPacketHandler> CLASS = LiveStreamPacketizerPacketHandler.class;
    protected static final String CLASSNAME = "";
    
	/**
	 * When set, the next key frame (or, without video, the next holder) forces a new chunk and the
	 * flag is cleared.
	 */
	protected boolean didStreamReset = false;
    /**
     * Non-key video is dropped while this is set; the first key frame clears it and doStreamReset
     * sets it again.
     */
    protected boolean waitForKeyFrame = true;
    /**
     * Last accepted timecode per packet type, -1 until one is accepted. An audio or video packet
     * earlier than its type's value is dropped and counted.
     */
    protected long lastAudioTimecode = -1L;
    protected long lastVideoTimecode = -1L;
    protected long lastDataTimecode = -1L;
    /**
     * Last decoded AAC configuration; its sample rate and per-frame sample count drive AAC
     * presentation times.
     */
    protected AACFrame aacFrame = null;
    /**
     * Running sample position and rate for AAC and MP3 presentation times, -1 until the first
     * frame.
     */
    protected int lastAACSampleRate = -1;
    protected long lastAACTimecode = -1;
    protected int lastMP3SampleRate = -1;
    protected long lastMP3Timecode = -1;
    /**
     * Partially filled group of audio holders, used only when audioGroupCount is above 1.
     */
    protected LiveStreamPacketizerPacketHolder audioGroupPacket = null;
    
    /**
     * Codec ids taken once from the stream's publish info; once both are known, the codecs lock
     * early.
     */
    protected int videoCodec = -1;
    protected int audioCodec = -1;
    protected boolean codecIsLocked = false;
    /**
     * Timecode of the first holder seen before lock; the wait for codecs is measured from it.
     */
    protected long codecLockStartTimecode = -1;
    protected int streamMode = STREAMMODE_AUDIOVIDEO;
	
    /**
     * Holders held back, either while waiting for codecs or because they belong to the chunk after
     * the current one; handleHolder replays them in arrival order.
     */
    protected List<LiveStreamPacketizerPacketHolder> savedHolders = new ArrayList<LiveStreamPacketizerPacketHolder>();

	protected int audioGroupCount = 0;
    /**
     * Codec wait and chunk length are in milliseconds. maxSaveHolderSize caps how many holders
     * wait before progress is forced, and maxChunkKeyCount caps key frames per chunk.
     */
    protected int waitForCodecTime = 9000;
    protected int chunkDurationTarget = 10000;
    protected int chunkDurationTolerance = 500;
    protected int maxSaveHolderSize = 500;
    protected int maxChunkKeyCount = 50;
    /**
     * When true, key-frame chunk boundaries use the decode timecode plus the video composition
     * offset.
     */
    protected boolean chunkBreakOnPTS = true;
    /**
     * Reorder window in milliseconds; zero or less passes packets straight through.
     */
    protected int packetSortTime = 0;
    protected boolean debugAACTimecodes = false;
    protected boolean debugMP3Timecodes = false;
    
    protected byte[] mp3HeaderBuf = null;
    protected MP3HeaderData mp3HeaderData = null;
    protected boolean enableDataEvents = true;

	/**
	 * Codec info sent to the writer for the current chunk. The Sent flags limit sending to once
	 * per chunk and are cleared when the chunk ends.
	 */
	protected MediaCodecInfoAudio chunkCodecInfoAudio = null;
    protected boolean chunkCodecInfoAudioSent = false;
	protected MediaCodecInfoVideo chunkCodecInfoVideo = null;
    protected boolean chunkCodecInfoVideoSent = false;
    
	/**
	 * End timecode (timecode plus duration) of the latest audio holder in the current chunk.
	 */
	protected long chunkLastAudioTimecode = -1;
	/**
	 * Timecode of the key frame that will start the next chunk. Once chunkHitEndKey is set, video
	 * waits in savedHolders while audio up to this timecode still goes into the current chunk.
	 */
	protected long chunkHitEndKeyTimecode = -1;
	protected boolean chunkHitEndKey = false;
    /**
     * chunkStartTimecode is the first holder's timecode. chunkStartKeyTimecode and
     * chunkStopKeyTimecode bound the chunk by key-frame PTS in milliseconds.
     */
    protected long chunkStartTimecode = -1;
    protected long chunkStartKeyTimecode = -1;
    protected long chunkStopKeyTimecode = -1L;
    protected long chunkKeyCount = 0;
	/**
	 * isChunkOpen records that startChunk was called. sendEndChunk defers the writer's endChunk to
	 * the next holder, so the close gets that holder's timecode.
	 */
	protected boolean isChunkOpen = false;
	protected boolean sendEndChunk = false;
	
	protected ILiveStreamPacketizerChunkWriter chunkWriter = null;
    
	/**
	 * Codec configuration seen while waiting for a key frame; it is emitted just ahead of that key
	 * frame.
	 */
	protected AMFPacket saveVideoCodecConfig = null;
	
    /**
     * Consecutive dropped backward packets per type; above 10 for either type the stream is reset.
     * The warning flags let each type log once per reset.
     */
    protected int lastAdjAudioTimecodeBackwardsCount = 0;
    protected int lastAdjVideoTimecodeBackwardsCount = 0;
    protected boolean lastAdjAudioTimecodeWarning = true;
    protected boolean lastAdjVideoTimecodeWarning = true;

    protected MediaCodecInfoAudio codecInfoAudio = null;
    protected MediaCodecInfoVideo codecInfoVideo = null;
    protected LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();

	public LiveStreamPacketizerPacketHandler()
	{
	}

	public void startStream(IMediaStream stream)
	{
		// Clears timing state and the sorter, then logs the stream context.
		doStreamReset();
		WMSLoggerFactory.getLogger(CLASS).info(Base64.insert("", 31 - -17) + getContextStr(stream) + "");
	}
	
	public void resetStream(IMediaStream stream)
	{
		doStreamReset();
	}
	
	/**
	 * Clears per-type timecode tracking, backward counts and warnings, re-arms the key-frame wait
	 * and replaces the sorter, discarding packets still in it. Chunk state, codec lock, AAC/MP3
	 * sample counters, audioGroupPacket and savedHolders are left as they are.
	 */
	protected void doStreamReset()
	{
		lastAdjAudioTimecodeBackwardsCount = 0;
		lastAdjVideoTimecodeBackwardsCount = 0;
		lastAdjAudioTimecodeWarning = true;
		lastAdjVideoTimecodeWarning = true;
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		lastDataTimecode = -1;
		waitForKeyFrame = true;
		packetSorter = new LiveReceiverPacketSorter();
	}

	/**
	 * Joins the application name, app instance name and stream name for log messages.
	 */
	protected String getContextStr(IMediaStream stream)
	{
		return stream.getStreams().getAppInstance().getApplication().getName() + "" + stream.getStreams().getAppInstance().getName() + "" + stream.getName();
	}
	
    public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
    	// Without a sort window each packet is handled at once. Otherwise it is added to the
    	// sorter stamped with wall-clock time, and whatever the sorter releases for that time and
    	// window is handled in the returned order; that may be none or several packets.
    	if (packetSortTime <= 0)
    	{
    		handlePacketSorted(stream, packet);
    	}
    	else
    	{
    		long ts = System.currentTimeMillis();
			packetSorter.addPacket(packet, ts);
			List<AMFPacket> packetList = packetSorter.getPackets(ts, packetSortTime);
			if (packetList.size() > 0)
			{
				Iterator<AMFPacket> iterator = packetList.iterator();
				while (iterator.hasNext())
				{
					AMFPacket nextPacket = iterator.next();
					handlePacketSorted(stream, nextPacket);
				}
			}
    	}
	}

    /**
     * Entry point for packets already in order; always passes isFlushing as false.
     */
    public void handlePacketSorted(IMediaStream stream, AMFPacket packet)
	{
		handlePacket(stream, packet, false);
    }
    
    /**
     * Validates one packet, records codec info, derives its 90 kHz PTS and hands a holder to
     * handleHolder. Errors are logged and swallowed, and the backward-timecode check after the try
     * still runs.
     */
    public void handlePacket(IMediaStream stream, AMFPacket packet, boolean isFlushing)
	{
    	boolean packetValid = true;
    	processPacket:
    	try
    	{
	    	long timecode = packet.getAbsTimecode();
			int type = packet.getType();
	    	int payloadSize = packet.getSize();
	    	
	    	// Empty packets skip everything except the backward-count check at the end.
	    	if (payloadSize <= 0)
				packetValid = false;
			
	    	if (packetValid)
	    	{
				boolean isKeyFrame = false;
				boolean isCodecConfig = false;
				int videoCodecId = -1;
				int audioCodecId = -1;

		    	// Until lock, each codec id is picked up from the stream's publish info the first
		    	// time it is known, and logged with whether the writer accepts it.
		    	if (!codecIsLocked)
	    		{
					if (videoCodec == -1)
					{
						int streamVideoCodec = stream.getPublishVideoCodecId();
						if (streamVideoCodec != -1)
						{
							videoCodec = streamVideoCodec; 
							WMSLoggerFactory.getLogger(CLASS).info(FileChunk.valueOf(909 / 175, "") + getContextStr(stream) + FileChunk.valueOf(41 * 19, "") + FLVUtils.videoCodecToString(streamVideoCodec) + FileChunk.valueOf(12 + 114, "") + isValidVideoCodec(streamVideoCodec));
						}
					}
					
					if (audioCodec == -1)
					{
						int streamAudioCodec = stream.getPublishAudioCodecId();
						if (streamAudioCodec != -1)
						{
							audioCodec = streamAudioCodec; 
							WMSLoggerFactory.getLogger(CLASS).info(Base64.insert("", 270 / 71) + getContextStr(stream) + FileChunk.valueOf(1452 / 208, "") + FLVUtils.audioCodecToString(streamAudioCodec) + Base64.insert("", 535 / 130) + isValidAudioCodec(streamAudioCodec));
						}
					}
		    	}
					
				boolean validPacket = true;
		    	// Video: a codec the writer rejects ends processing of this packet.
		    	if (type == 9)
		    	{
		    		isCodecConfig = FLVUtils.isVideoCodecConfig(packet);
		    		isKeyFrame = FLVUtils.isVideoKeyFrame(packet);
		    		videoCodecId = FLVUtils.getVideoCodec(packet.getFirstByte());
		    		if (!isValidVideoCodec(videoCodecId))
		    			break processPacket;
		    		
					if (isCodecConfig)
					{
						switch(videoCodecId)
						{
							// H.264 configuration: the AVCC record starts at byte 5. If it
							// decodes, the raw bytes from there on plus the decoded size, profile,
							// level and frame rate become the current video codec info. If it
							// doesn't decode, codecInfoVideo keeps its previous value.
							case 7:
								H264CodecConfigInfo h264CodecConfigInfo = null;
								if (packet.getSize() > 5)
									h264CodecConfigInfo = H264Utils.decodeAVCC(packet.getData(), 5);
								
								if (h264CodecConfigInfo != null)
								{
									byte[] avcc = new byte[packet.getSize() - 5];
									System.arraycopy(packet.getData(), 5, avcc, 0, avcc.length);
									codecInfoVideo = new MediaCodecInfoVideo();
									codecInfoVideo.setCodecId(7);
									codecInfoVideo.setVideoLevel(h264CodecConfigInfo.levelIDC);
									codecInfoVideo.setVideoProfile(h264CodecConfigInfo.profileIDC);

									codecInfoVideo.setVideoWidth(h264CodecConfigInfo.width);
									codecInfoVideo.setVideoHeight(h264CodecConfigInfo.height);
									codecInfoVideo.setDisplayWidth(h264CodecConfigInfo.displayWidth);
									codecInfoVideo.setDisplayHeight(h264CodecConfigInfo.displayHeight);
									codecInfoVideo.setFrameRate(h264CodecConfigInfo.frameRate);
									codecInfoVideo.setCodecConfig(avcc);
								}
								
								break;
							// For the WebM-handled codec id, the track config from byte 5 replaces
							// codecInfoVideo with whatever the parser returns.
							case 8:
								byte[] data = packet.getData();
								codecInfoVideo = WebMUtils.webmTrackToVideoCodecConfig(data, 5, data.length-5);
								break;
						}
					}
		    		
		    		// Before the first key frame, non-key frames are dropped. The latest codec
		    		// config among them is kept so it can be sent ahead of the key frame.
		    		if (waitForKeyFrame)
		    		{
		    			if (isKeyFrame)
		    				waitForKeyFrame  = false;
		    			else
		    			{
		    				validPacket = false;
		    				if (isCodecConfig)
		    					saveVideoCodecConfig = packet;
		    			}
		    		}
		    	}
		    	else if (type == 8)
		    	{
		    		// Audio gets the same codec gate as video; no key-frame wait applies.
		    		isCodecConfig = FLVUtils.isAudioCodecConfig(packet);
		    		audioCodecId = FLVUtils.getAudioCodec(packet.getFirstByte());
		    		if (!isValidAudioCodec(audioCodecId))
		    			break processPacket;
					
					if (isCodecConfig)
					{
						switch(audioCodecId)
						{
							// AAC config starts at byte 2 and needs at least 4 bytes. aacFrame is
							// cleared first, so a failed decode leaves it null, which turns off
							// sample-based AAC timing below.
							case 10:
								aacFrame = null;
								if (packet.getSize() >= 4)
									aacFrame = AACUtils.decodeAACCodecConfig(packet.getData(), 2);
								if (aacFrame != null)
								{
						    		byte[] aac = new byte[packet.getSize() - 2];
						    		System.arraycopy(packet.getData(), 2, aac, 0, aac.length);
									codecInfoAudio = new MediaCodecInfoAudio();
									codecInfoAudio.setCodecId(10);
									codecInfoAudio.setAudioObjectType(aacFrame.getProfileObjectType());
									codecInfoAudio.setAudioSamplesPerFrame(aacFrame.getSampleCount());
									codecInfoAudio.setAudioChannels(aacFrame.getChannels());
									codecInfoAudio.setAudioSampleFrequency(aacFrame.getSampleRate());
									codecInfoAudio.setCodecConfig(aac);
								}
								break;
							case 9:
								byte[] data = packet.getData();
								codecInfoAudio = WebMUtils.webmTrackToAudioCodecConfig(data, 2, data.length-2);
								break;
						}
					}

					// Cache codeInfoAudio for mp3
					if (audioCodecId == 2 && codecInfoAudio == null && packet.getSize() >= 5)
					{
						// Reads the 4-byte MP3 frame header after the 1-byte tag header. If it
						// syncs, codec info is built from layer, samples per frame, sample rate
						// and mode. This runs only while no audio codec info exists, so the first
						// decodable frame fixes it.
						byte[] headerBuf = new byte[4];
						MP3HeaderData mp3HeaderData = new MP3HeaderData();
				    	System.arraycopy(packet.getData(),1,headerBuf,0,4);
				    	int headerFlags = javazoom.jl.decoder.buffered.MP3BufferedDecoder.syncHeader((byte)0,headerBuf,mp3HeaderData);
				    	if (headerFlags != 0)
				    	{
					    	javazoom.jl.decoder.buffered.MP3BufferedDecoder.decodeHeader(headerFlags,0,mp3HeaderData);
					    	// Mode 3 gives one channel; every other mode, including any unmatched
					    	// value, counts as two.
					    	int channels = 2;
					    	switch (mp3HeaderData.h_mode)
					    	{
					    		case 0: // stereo
					    			channels = 2;
					    			break;
					    		case 1: // joint stereo
					    			channels = 2;
					    			break;
					    		case 2: // dual channel
					    			channels = 2;
					    			break;
					    		case 3: // single channel
					    			channels = 1;
					    			break;
					    	}
				    		
							codecInfoAudio = new MediaCodecInfoAudio();
							codecInfoAudio.setCodecId(2);
							codecInfoAudio.setAudioObjectType(MP3Utils.layerToObjectType(mp3HeaderData.h_layer));
							codecInfoAudio.setAudioSamplesPerFrame(javazoom.jl.decoder.buffered.MP3BufferedDecoder.samples_per_frame(mp3HeaderData));
							codecInfoAudio.setAudioChannels(channels);
							codecInfoAudio.setAudioSampleFrequency(javazoom.jl.decoder.buffered.MP3BufferedDecoder.frequency(mp3HeaderData));
				    	}
					}
		    	}
				else if (type == 18)
				{
				}
		    	else
		    	{
		    		// Any other packet type is dropped.
		    		validPacket = false;
		    	}

				if (validPacket)
				{
			    	if (type == 9)
			    	{
						// A video packet older than the last accepted one is dropped. The first
						// such packet after a reset logs a warning, and each one adds to the
						// backward count.
						if (lastVideoTimecode >= 0 && timecode < lastVideoTimecode)
						{
							if (lastAdjVideoTimecodeWarning)
							{
								WMSLoggerFactory.getLogger(CLASS).warn(Base64.insert("", 17 * 15) + getContextStr(stream) + Base64.insert("", -4 - 15) + timecode + "" + lastVideoTimecode);
								lastAdjVideoTimecodeWarning = false;
							}
							lastAdjVideoTimecodeBackwardsCount++;
						}
						else
						{
							// An in-order packet clears the backward run.
							lastVideoTimecode = timecode;
							lastAdjVideoTimecodeBackwardsCount = 0;

							if (validPacket)
							{
				        		// check for codecConfig
								if (saveVideoCodecConfig != null)
								{
									// A config held during the key-frame wait goes out first,
									// stamped with this key frame's timecode and PTS.
									LiveStreamPacketizerPacketHolder holder = new LiveStreamPacketizerPacketHolder(saveVideoCodecConfig, 9, videoCodecId, true, timecode, timecode*90);
									saveVideoCodecConfig = null;
				    				handleHolder(holder);
								}

								// Video PTS is the timecode in 90 kHz ticks, e.g. 1000 ms gives
								// 90000; handleHolderInternal reads any composition offset later.
								LiveStreamPacketizerPacketHolder holder = new LiveStreamPacketizerPacketHolder(packet, 9, videoCodecId, isCodecConfig, timecode, timecode*90);
								holder.setKey(isKeyFrame);
								holder.setCodecInfo(codecInfoVideo);
			    				handleHolder(holder);
							}
						}
			    	}
			    	else if (type == 8)
			    	{
						if (lastAudioTimecode >= 0 && timecode < lastAudioTimecode)
						{
							if (lastAdjAudioTimecodeWarning)
							{
								WMSLoggerFactory.getLogger(CLASS).warn(Base64.insert("", 21 * 9) + getContextStr(stream) + FileChunk.valueOf(497 / 115, "") + timecode + "" + lastAudioTimecode);
								lastAdjAudioTimecodeWarning = false;
							}
							lastAdjAudioTimecodeBackwardsCount++;
						}
						else
						{
							lastAudioTimecode = timecode;
							lastAdjAudioTimecodeBackwardsCount = 0;
							
					    	// Default audio PTS is the timecode times 90. The MP3 and AAC paths
					    	// below replace it with a sample-based value when the predicted time
					    	// matches.
					    	long pts = timecode*90;
			    			if (payloadSize >= 5 && audioCodecId == 2)
			    			{
			    				// The header buffer and decoder state are created once and reused
			    				// for every MP3 packet.
			    				if (mp3HeaderBuf == null)
			    				{
			    					mp3HeaderBuf = new byte[4];
			    					mp3HeaderData = new MP3HeaderData();
			    				}
						    	System.arraycopy(packet.getData(),1,mp3HeaderBuf,0,4);
						    	int headerFlags = javazoom.jl.decoder.buffered.MP3BufferedDecoder.syncHeader((byte)0,mp3HeaderBuf,mp3HeaderData);
						    	if (headerFlags != 0)
						    	{
						    		// get the mp3 timecodes based pts
							    	javazoom.jl.decoder.buffered.MP3BufferedDecoder.decodeHeader(headerFlags,0,mp3HeaderData);
							    	int samplesPerFrame = javazoom.jl.decoder.buffered.MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
							    	int frequency = javazoom.jl.decoder.buffered.MP3BufferedDecoder.frequency(mp3HeaderData);
		    		    			// A first frame or a rate change restarts the sample position
		    		    			// from the timecode, e.g. 1000 ms at 44100 Hz gives 44100.
		    		    			// That packet keeps timecode*90 as its PTS.
		    		    			if (lastMP3SampleRate == -1 || lastMP3SampleRate != frequency)
		    		    			{
		    		    				lastMP3SampleRate = frequency;
		    		    				lastMP3Timecode = Math.round(timecode * lastMP3SampleRate / 1000.0);
		    		    			}
		    		    			else
		    		    			{
		    		    				// Otherwise the position advances one frame and is checked
		    		    				// against the timecode. At 44100 Hz with 1152 samples,
		    		    				// 44100 becomes 45252, about 1026 ms; a packet at 1026 ms
		    		    				// differs by 0, so its PTS becomes
		    		    				// round(45252*90000/44100) = 92351 instead of 92340. A
		    		    				// difference above 1 ms resyncs the position to the
		    		    				// timecode instead.
		    		    				long tTimecode = lastMP3Timecode + samplesPerFrame;
		    		    				long tMsecs = Math.round(tTimecode * 1000.0 / lastMP3SampleRate);
		    		    				int tdiff = (int)Math.abs(tMsecs - timecode);		    		    			
		    		    				if (debugMP3Timecodes)
		    		    					System.out.println(FileChunk.valueOf(15 * 35, "") + tdiff + Base64.insert("", 92 - 17) + tMsecs + "" + timecode + "" + lastMP3SampleRate);
		    		    				if (tdiff > 1) 
		    		    				{
		    		    					// our conversion is off. Add the message timestamp to calc the timecode
		    		    					lastMP3Timecode = Math.round(timecode * lastMP3SampleRate / 1000.0);
		    		    					if (debugMP3Timecodes)
		    		    						System.out.println(FileChunk.valueOf(4 - -15, "") + lastMP3Timecode);
		    		    				}
		    		    				else
		    		    				{
		    		    					pts = Math.round((double)(tTimecode*90000L)/lastMP3SampleRate);
		    		    					lastMP3Timecode = tTimecode;
		    		    				}
		    		    			}
						    	}
			    			}
			    			
			    			// AAC timestamps are based on samples
			    			else if (!isCodecConfig && audioCodecId == 10 && aacFrame != null)
			    			{
		    		    		// AAC uses the same scheme with the frame's sample count. At 48000
		    		    		// Hz and 1024 samples, position 0 at 0 ms advances to 1024 (21.33
		    		    		// ms, rounded to 21), so a packet at 21 ms gets PTS 1920 instead
		    		    		// of 1890.
		    		    		if (lastAACSampleRate == -1 || lastAACSampleRate != aacFrame.getSampleRate())
		    		    		{
		    		    			lastAACSampleRate = aacFrame.getSampleRate();
		    		    			lastAACTimecode = Math.round(timecode * lastAACSampleRate / 1000.0);
		    		    		}
		    		    		else
		    		    		{
		    		    			long tTimecode = lastAACTimecode + aacFrame.getSampleCount();
		    		    			long tMsecs = Math.round(tTimecode * 1000.0 / lastAACSampleRate);
		    		    			int tdiff = (int)Math.abs(tMsecs - timecode);
		    		    			if (debugAACTimecodes)
		    		    				System.out.println(Base64.insert("", 82 + 9) + tdiff + Base64.insert("", 11 - 30) + tMsecs + "" + timecode + "" + lastAACSampleRate);
		    		    			if (tdiff > 1) 
		    		    			{
				    					// our conversion is off. Add the message timestamp to calc the timecode
		    		    				lastAACTimecode = Math.round(timecode * lastAACSampleRate / 1000.0);
		    		    				if (debugAACTimecodes)
		    		    					System.out.println(FileChunk.valueOf(111 + 50, "") + lastAACTimecode);
		    		    			}
		    		    			else
		    		    			{
			    		    			pts = Math.round((double)(tTimecode*90000L)/lastAACSampleRate);
		    		    				lastAACTimecode = tTimecode;
		    		    			}
		    		    		}
			    			}

			    			if (validPacket)
			    			{
			    				LiveStreamPacketizerPacketHolder holder = new LiveStreamPacketizerPacketHolder(packet, 8, audioCodecId, isCodecConfig, timecode, pts);
			    				holder.setCodecInfo(codecInfoAudio);
	    		    			// With grouping, holders are collected into one holder with no
	    		    			// packet, stamped with the first member's timecode and PTS. It is
	    		    			// passed on once it holds audioGroupCount members; a partial group
	    		    			// waits for later packets.
	    		    			if (audioGroupCount > 1)
	    		    			{
	    		    				if (audioGroupPacket == null)
	    		    				{
	    		    					audioGroupPacket = new LiveStreamPacketizerPacketHolder((AMFPacket)null, 8, audioCodecId, false, timecode, pts);
	    		    					audioGroupPacket.setCodecInfo(codecInfoAudio);
	    		    				}
	    		    				audioGroupPacket.addHolder(holder);
	    		    				if (audioGroupPacket.getPacketCount() >= audioGroupCount)
	    		    				{
	    		    					handleHolder(audioGroupPacket);
	    		    					audioGroupPacket = null;
	    		    				}
	    		    			}
	    		    			else
	    		    			{
	    		    				handleHolder(holder);
	    		    			}
			    			}
			    		}
			    	}
					else if (type == 18)
					{
						// Data packets are kept unless they are earlier than the last one;
						// backward data packets are dropped without logging or counting.
						if (lastDataTimecode < 0 || timecode >= lastDataTimecode)
						{
							lastDataTimecode = timecode;

							if (validPacket)
							{
			    				LiveStreamPacketizerPacketHolder holder = new LiveStreamPacketizerPacketHolder(packet, 18, -1, isCodecConfig, timecode, timecode*90);
			    				holder.setKey(isKeyFrame);
			    				handleHolder(holder);
							}
						}
					}
				}
	    	}
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(CLASS).error(Base64.insert("", -14 - 17) + e.toString());
    		e.printStackTrace();
    	}

    	// if packets are not being emitted in order then
    	// reset the stream to resynch the audio/video
    	if (lastAdjAudioTimecodeBackwardsCount > 10 || lastAdjVideoTimecodeBackwardsCount > 10)
    	{
    		// More than 10 consecutive backward packets of either type: both counts are logged and
    		// cleared, and the stream is reset so timing restarts from the next packets.
    		WMSLoggerFactory.getLogger(CLASS).warn(Base64.insert("", 430 / 98) + getContextStr(stream) + FileChunk.valueOf(46 + 83, "") + lastAdjAudioTimecodeBackwardsCount + "" + lastAdjVideoTimecodeBackwardsCount + Base64.insert("", 35 * 41));
    		lastAdjAudioTimecodeBackwardsCount = 0;
    		lastAdjVideoTimecodeBackwardsCount = 0;
    		resetStream(stream);
    	}
	}

	/**
	 * Runs a new holder through handleHolderInternal and saves it if asked. On resetSaved, every
	 * saved holder, including the one just added, is replayed once in order with a saved size of
	 * 0, and only those asking to be saved again are kept. A resetSaved returned during the replay
	 * is not followed.
	 */
	public void handleHolder(LiveStreamPacketizerPacketHolder holder)
	{
		try
		{
			HandlerHolderResult result = handleHolderInternal(holder, false, savedHolders.size());
			if (result.saveHolder)
        		savedHolders.add(holder);
        	if (result.resetSaved)
        	{
        		List<LiveStreamPacketizerPacketHolder> resetSavedHolders = new ArrayList<LiveStreamPacketizerPacketHolder>();
        		Iterator<LiveStreamPacketizerPacketHolder> iterator = savedHolders.iterator();
        		while(iterator.hasNext())
        		{
        			LiveStreamPacketizerPacketHolder savedHolder = iterator.next();
        			result = handleHolderInternal(savedHolder, true, 0);
                	if (result.saveHolder)
                		resetSavedHolders.add(savedHolder);
        		}
        		
        		savedHolders.clear();
        		savedHolders = resetSavedHolders;
        	}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.valueOf(430 / 106, "") + e.toString());
			e.printStackTrace();
		}
	}

	public HandlerHolderResult handleHolderInternal(LiveStreamPacketizerPacketHolder holder, boolean isSavedHolder, int savedHoldersSize)
	{
		// Decides for one holder whether to write it to the current chunk, hold it for later or
		// drop it, and whether the current chunk ends. Dropped holders return a result with both
		// flags false.
		HandlerHolderResult result = new HandlerHolderResult();
		
		// timecodePTS adds the video composition offset when chunkBreakOnPTS is set.
		// tagEndTimecode is the holder's end time, used by the audio and duration checks.
		long timecode = holder.getTimecode();
		long timecodePTS = holder.getTimecode();
		int type = holder.getType();
		long ptsOffset = 0;
		if (type == 9)
		{
			if (holder.getPacket() != null)
				ptsOffset = FLVUtils.getVideoTimecodeOffset(holder.getPacket());
		}
		if (chunkBreakOnPTS)
			timecodePTS += ptsOffset;
		long tagEndTimecode = timecode + holder.getDuration();
		int codec = holder.getCodec();

	    // Codec lock phase, in which every holder is saved. Lock comes when both codec ids are
	    // known, when the saved count exceeds maxSaveHolderSize, or when the holder is more than
	    // waitForCodecTime past the first one; e.g. with a first holder at 1000 ms and a 9000 ms
	    // wait, a holder at 10001 ms locks. Locking also asks for a replay, so the saved holders
	    // then run through the chunk logic below.
	    if (!codecIsLocked)
	    {
	    	boolean saveHolder = false;
	    	
	    	if (codecLockStartTimecode == -1)
	    		codecLockStartTimecode = timecode;
	    	
	    	if (videoCodec != -1 && audioCodec != -1)
	    	{
	    		codecIsLocked = true;
	    		saveHolder = true;
	        	result.saveHolder = true;
	        	result.resetSaved = true;	
	    	}
		    else if (savedHoldersSize <= maxSaveHolderSize && timecode - codecLockStartTimecode <= waitForCodecTime)
		    {
				saveHolder = true;
	        	result.saveHolder = true;;
		    }
		    else
		    {
	    		codecIsLocked = true;
	    		saveHolder = true;
	        	result.saveHolder = true;
	        	result.resetSaved = true;	
		    }

	    	// At lock, a missing video codec or a writer that does not packetize video fixes
	    	// audio-only mode.
	    	if (saveHolder)
	    	{
	    		if (codecIsLocked)
	    		{
	    			if (videoCodec == -1 || chunkWriter.isPacketizeVideo() == false)
	    				streamMode = STREAMMODE_AUDIO;
	    		}
	    		return result;
	    	}
	    }
		
		// Holders whose codecs the writer rejects, and all video in audio-only mode, are dropped.
		if (type == 8 && !isValidAudioCodec(codec))
			return result;
		else if (type == 9)
		{
			if (!isValidVideoCodec(codec) || streamMode == STREAMMODE_AUDIO)
				return result;
		}

		// Closes the chunk ended by an earlier holder, using this holder's timecode, and clears
		// all per-chunk state so this holder can start the next chunk.
		if (sendEndChunk)
		{
			endChunk(timecode);
			chunkLastAudioTimecode = -1;
			chunkHitEndKeyTimecode = -1;
			chunkStartTimecode = -1;
			chunkStartKeyTimecode = -1;
	        chunkStopKeyTimecode = -1;
			chunkHitEndKey = false;
			
			chunkCodecInfoAudio = null;
			chunkCodecInfoAudioSent = false;
			chunkCodecInfoVideo = null;
			chunkCodecInfoVideoSent = false;

			chunkKeyCount = 0;
			sendEndChunk = false;
		}

		// The first holder after a close fixes the new chunk's start timecode, which is later
		// passed to startChunk.
		if (chunkStartTimecode == -1)
			chunkStartTimecode = timecode;

		boolean endChunk = false;

		// With both audio and video, chunks split at video key frames.
		if (isValidVideoCodec(videoCodec) && isValidAudioCodec(audioCodec))
		{
			boolean waitNextTag = false;
	    	if (type == 9)
	    	{
	    		// After the end key is marked, every later video holder waits; a further key frame
	    		// ends the chunk at once.
	    		if (chunkHitEndKey)
	    		{
	    			result.saveHolder = true;
	    			waitNextTag = holder.isKey();
	    		}
				else if (holder.isKey())
				{
					boolean startNewChunk = false;

					MediaCodecInfoVideo holderCodecInfoVideo = (MediaCodecInfoVideo)holder.getCodecInfo();
					if (holderCodecInfoVideo != null)
					{
						if (chunkCodecInfoVideo != null && !chunkCodecInfoVideo.equals(holderCodecInfoVideo))
							startNewChunk = true;
						
						if (chunkCodecInfoVideo == null)
							chunkCodecInfoVideo = holderCodecInfoVideo;
					}
					
		    		if (didStreamReset)
		    		{
		    			startNewChunk = true;
		    			didStreamReset = false;
		    		}

	                chunkKeyCount++;
	                if (chunkStartKeyTimecode < 0)
	                {
	                	chunkStartKeyTimecode = timecodePTS;
	                	// The stop point is the next multiple of chunkDurationTarget after the
	                	// first key's PTS: with a target of 10000 and a first key at 12345 it is
	                	// 20000.
	                	chunkStopKeyTimecode = (((chunkStartKeyTimecode/chunkDurationTarget)+1) * chunkDurationTarget);
	                }
	                // A key frame ends the chunk on changed codec info, a stream reset, a key
	                // count past maxChunkKeyCount, a timecode before the chunk start, or a PTS at
	                // the stop point. It is saved to start the next chunk, but the chunk stays
	                // open for audio.
	                if (startNewChunk || chunkKeyCount > maxChunkKeyCount || timecode < chunkStartTimecode || (timecodePTS >= chunkStopKeyTimecode))
		    		{
			    		chunkHitEndKeyTimecode = timecode;
			    		chunkHitEndKey = true;
		    			result.saveHolder = true;
		    		}
				}
	    	}
	    	else if (type == 8)
	    	{
				// The first audio holder's codec info becomes the chunk's, and each audio holder
				// moves chunkLastAudioTimecode to its end.
				if (chunkCodecInfoAudio == null)
				{
					chunkCodecInfoAudio = (MediaCodecInfoAudio)holder.getCodecInfo();
				}
		    	chunkLastAudioTimecode = tagEndTimecode;
	    	}

	    	// Once the end key is marked, the chunk closes when saved holders exceed the cap, a
	    	// second key arrives, or audio reaches the key's timecode; e.g. an end key at 20010
	    	// and audio at 19990 lasting 23 (ending 20013). In the cap and audio cases an audio
	    	// holder is saved for the next chunk instead of being written.
	    	if (!chunkHitEndKey)
	    	{
	    		// keep adding to current chunk
	    	}
	    	else if (savedHoldersSize > maxSaveHolderSize)
	    	{
	    		endChunk = true;
	        	if (type == 8)
        			result.saveHolder = true;
	    	}
	    	else if (waitNextTag)
	    	{
	    		endChunk = true;
	    	}
	    	else if (chunkLastAudioTimecode >= chunkHitEndKeyTimecode)
	    	{
	    		endChunk = true;
	        	if (type == 8)
        			result.saveHolder = true;
	    	}
		}
		else if (isValidVideoCodec(videoCodec))
		{
			if (holder.isKey())
			{
    			boolean startNewChunk = false;

				MediaCodecInfoVideo holderCodecInfoVideo = (MediaCodecInfoVideo)holder.getCodecInfo();
				if (holderCodecInfoVideo != null)
				{
					if (chunkCodecInfoVideo != null && !chunkCodecInfoVideo.equals(holderCodecInfoVideo))
						startNewChunk = true;
					
					if (chunkCodecInfoVideo == null)
						chunkCodecInfoVideo = holderCodecInfoVideo;
				}
				
	    		if (didStreamReset)
	    		{
	    			startNewChunk = true;
	    			didStreamReset = false;
	    		}

	    		chunkKeyCount++;
	    		if (chunkStartKeyTimecode < 0)
	    		{
	    			chunkStartKeyTimecode = timecodePTS;
                	chunkStopKeyTimecode = (((timecodePTS/chunkDurationTarget)+1) * chunkDurationTarget);
	    		}
	    		if (startNewChunk || chunkKeyCount > maxChunkKeyCount || timecode < chunkStartTimecode || (timecodePTS >= chunkStopKeyTimecode))
	    		{
	    			endChunk = true;
			    	chunkHitEndKeyTimecode = timecode;
			    	chunkHitEndKey = true;
	    			result.saveHolder = true;
	    		}
			}
		}
		else
		{
    		// No usable video: chunks split on duration alone, and the holder that reaches the
    		// target is still written. E.g. with start 0 and target 10000, an audio holder at 9990
    		// lasting 23 ends at 10013, is added, and then closes the chunk.
    		boolean startNewChunk = false;
    		if (didStreamReset)
    		{
    			startNewChunk = true;
    			didStreamReset = false;
    		}
	    	if (startNewChunk || savedHoldersSize > maxSaveHolderSize || tagEndTimecode < chunkStartTimecode || tagEndTimecode - chunkStartTimecode >= chunkDurationTarget)
	    		endChunk = true;
		}
		
		// Holders not held back go to the writer. The chunk is opened if needed, each codec info
		// is sent once per chunk, and the holder is added unless the writer skips its type.
		if (!result.saveHolder)
	    {
			if (!isChunkOpen)
	    	{
				startChunk(chunkStartTimecode);
	    		isChunkOpen = true;
	    	}
	    	
			// take the first available audio codec info
	    	if (holder.getType() == 8 && chunkCodecInfoAudio == null)
	    	{
				chunkCodecInfoAudio = (MediaCodecInfoAudio)holder.getCodecInfo();
	    	}

			if (chunkCodecInfoAudio != null && !chunkCodecInfoAudioSent)
			{
				chunkWriter.setCodecInfoAudio(chunkCodecInfoAudio);
				chunkCodecInfoAudioSent = true;
			}
			if (chunkCodecInfoVideo != null && !chunkCodecInfoVideoSent)
			{
				chunkWriter.setCodecInfoVideo(chunkCodecInfoVideo);
				chunkCodecInfoVideoSent = true;
			}
			
			
	    	// add to chunk
			boolean addToChunk = true;
			switch(holder.getType())
			{
				case 8:
					if (!chunkWriter.isPacketizeAudio())
						addToChunk = false;
					break;
				case 9:
					if (!chunkWriter.isPacketizeVideo())
						addToChunk = false;
					break;	
				case 18:
					if (!chunkWriter.isPacketizeData())
						addToChunk = false;
					break;	
			}
			
			if (addToChunk)
				addToChunk(holder);
	    }
		// Ending marks the close for the next holder and asks the caller to replay saved holders,
		// which then start the next chunk.
		if (endChunk)
		{
    		if (isChunkOpen)
    		{
    			sendEndChunk = true;
    			isChunkOpen = false;
    		}
	    	result.resetSaved = true;
		}
		
		return result;
	}
	
	protected void startChunk(long timecode)
	{
		// Uses the stream mode and both codec ids as fixed at lock.
		chunkWriter.startChunk(streamMode, videoCodec, audioCodec, timecode);
	}

	protected void endChunk(long timecode)
	{
    	chunkWriter.endChunk(timecode);
	}

	protected void addToChunk(LiveStreamPacketizerPacketHolder holder)
	{
		chunkWriter.addToChunk(holder);
	}

	public int getAudioGroupCount()
	{
		return audioGroupCount;
	}

	public void setAudioGroupCount(int audioGroupCount)
	{
		// Values of 0 or 1 pass each audio holder on alone.
		this.audioGroupCount = audioGroupCount;
	}

	public int getWaitForCodecTime()
	{
		return waitForCodecTime;
	}

	public void setWaitForCodecTime(int waitForCodecTime)
	{
		// Milliseconds of holder timecode to wait for both codec ids before locking.
		this.waitForCodecTime = waitForCodecTime;
	}

	public int getChunkDurationTarget()
	{
		return chunkDurationTarget;
	}

	public void setChunkDurationTarget(int chunkDurationTarget)
	{
		// Also the modulus for key-frame stop points and the duration limit when there is no
		// video.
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
	
	public void setChunkWriter(ILiveStreamPacketizerChunkWriter chunkWriter)
	{
		// Codec checks, chunk output and the video packetize check at lock all call this writer.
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
		// Above this many saved holders, both the codec-lock wait and the end-key wait are forced
		// to finish.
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
		// A chunk ends at the key frame that pushes its key count past this value.
		this.maxChunkKeyCount = maxChunkKeyCount;
	}

	public int getPacketSortTime()
	{
		return packetSortTime;
	}

	public void setPacketSortTime(int packetSortTime)
	{
		// Read on each handlePacket call; with 0, packets bypass the sorter and anything already
		// in it stays there.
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
	
	protected boolean isValidAudioCodec(int codec)
	{
		// Codec acceptance is decided by the writer.
		return chunkWriter.isValidAudioCodec(codec);
	}

	protected boolean isValidVideoCodec(int codec)
	{
		return chunkWriter.isValidVideoCodec(codec);
	}

}
