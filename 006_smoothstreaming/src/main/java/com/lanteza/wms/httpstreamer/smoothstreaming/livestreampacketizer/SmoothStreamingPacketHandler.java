/*
 * Converts a live stream's FLV-style audio, video and data packets into Smooth Streaming MP4
 * fragments and hands them to the owning LiveStreamPacketizerSmoothStreaming. handlePacket
 * optionally reorders packets, then handlePacketSorted reads codec configuration, cuts audio
 * fragments on time or on video keyframes and video fragments on keyframes, and queues finished
 * fragments per track. Once a queue holds more than readAheadSize fragments, the oldest one gets a
 * moof/mdat header that carries the start times and durations of the fragments queued behind it.
 * Timecodes arrive in milliseconds and are kept in 100-nanosecond units. init must run before any
 * other call, and startStream clears all per-stream state.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.drm.playready.PlayReadyEncryptionResult;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.dvr.impl.DvrPacketHandler;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.media.mp4.fragment.MP4TextTrackFragmentWriter;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class SmoothStreamingPacketHandler
{
	/**
	 * Split and parsed forms of the last H.264 sequence header seen. They supply the video codec
	 * private data, the picture size and the NAL length size.
	 */
	protected H264CodecConfigParts h264CodecConfigPart = null;
	protected H264CodecConfigInfo h264CodecConfigInfo = null;
    protected SmoothStreamingMediaInfoAudio mediaInfoAudio = new SmoothStreamingMediaInfoAudio();
    /**
     * Assumed sample count per audio frame. It is used only to invent a duration step when two
     * audio timecodes are equal.
     */
    protected int audioSamplesPerFrame = 1024;
    protected SmoothStreamingMediaInfoVideo mediaInfoVideo = new SmoothStreamingMediaInfoVideo();
    /**
     * Fragments being filled right now, one per track, and completed fragments waiting until
     * enough read-ahead fragments follow them for their headers to be built.
     */
    protected SmoothStreamingPendingFragment pendingVideoFragment = null;
    protected SmoothStreamingPendingFragment pendingAudioFragment = null;
    protected List<SmoothStreamingPendingFragment> pendingVideoFragments = new ArrayList<SmoothStreamingPendingFragment>();
    protected List<SmoothStreamingPendingFragment> pendingAudioFragments = new ArrayList<SmoothStreamingPendingFragment>();
    /**
     * True until the first video keyframe is accepted. Until then, video frames are dropped.
     */
    protected boolean waitingForKeyFrame = true;
    /**
     * Timecodes, in 100-ns units, of the last audio or video frame accepted, or -1 before the
     * first one. A frame earlier than these is dropped and counted, and a warning is logged once.
     */
    protected long lastAdjAudioTimecode = -1;
    protected long lastAdjVideoTimecode = -1;
    protected boolean lastAdjAudioTimecodeWarning = true;
    protected boolean lastAdjVideoTimecodeWarning = true;
    protected int lastAdjAudioTimecodeBackwardsCount = 0;
    protected int lastAdjVideoTimecodeBackwardsCount = 0;
    /**
     * videoExists switches audio to video-aligned cutting. videoHitKeyFrame is set by each
     * accepted keyframe and cleared when audio cuts a fragment.
     */
    protected boolean videoExists = false;
    protected boolean videoHitKeyFrame = false;
    /**
     * Counts keyframes that arrived too soon after the current video fragment began to cut it. The
     * fourth such keyframe forces a cut.
     */
    protected int videoMinDurationSkipBreakCount = 0;
    protected LiveStreamPacketizerSmoothStreaming smoothStreamingPacketizer = null;
	protected PlayReadyEncryptor playReadyEncryptorAudio = null;
	protected PlayReadyEncryptor playReadyEncryptorVideo = null;
	/**
	 * Durations of the first three completed video fragments. They are checked once and logged as
	 * a group.
	 */
	protected long[] fragmentDurations = new long[3];
	protected int fragmentDurationIndex = 0;

    
    /**
     * Reorders packets when the packetizer's packetSortTime is positive. It is replaced by a new,
     * empty sorter on each reset.
     */
    protected LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();
    
    /**
     * Must be called first, because every other method reads settings and sends fragments through
     * this packetizer.
     */
    public void init(LiveStreamPacketizerSmoothStreaming smoothStreamingPacketizer)
    {
    	this.smoothStreamingPacketizer = smoothStreamingPacketizer;
    }
        
    public void startStream(IMediaStream stream)
    {
    	// A new stream starts with a full reset, which also discards any partly built fragments on
    	// this handler and in the packetizer.
    	resetPendingState();
    	WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.insert("", 57 * 59)+smoothStreamingPacketizer.getContextStr()+"");
    }
    
    /**
     * A lighter reset than resetPendingState. It clears only the timecode tracking and the sorter.
     * Pending fragments, waitingForKeyFrame and the duration log state are left alone, so fragment
     * building carries on with later packets.
     */
    public void resetStream(IMediaStream stream)
    {
		lastAdjAudioTimecode = -1;
		lastAdjVideoTimecode = -1;
		lastAdjAudioTimecodeWarning = true;
		lastAdjVideoTimecodeWarning = true;		
		lastAdjAudioTimecodeBackwardsCount = 0;
		lastAdjVideoTimecodeBackwardsCount = 0;
		videoMinDurationSkipBreakCount = 0;
    	lastLiveDataRequestTimecode = -1;
		packetSorter = new LiveReceiverPacketSorter();
    }

	/**
	 * Returns every per-stream field to its starting value and empties all queues. It also tells
	 * the packetizer to clear its current audio and video fragments, so nothing half-built from
	 * the old stream survives.
	 */
	private void resetPendingState()
	{
		waitingForKeyFrame = true;
		lastAdjAudioTimecode = -1;
		lastAdjVideoTimecode = -1;
		lastAdjAudioTimecodeWarning = true;
		lastAdjVideoTimecodeWarning = true;		
		lastAdjAudioTimecodeBackwardsCount = 0;
		lastAdjVideoTimecodeBackwardsCount = 0;
		videoMinDurationSkipBreakCount = 0;		
		videoExists = false;
		videoHitKeyFrame = false;
		fragmentDurations = new long[3];
		fragmentDurationIndex = 0;
		lastLiveDataRequestTimecode = -1;
		packetSorter = new LiveReceiverPacketSorter();
		
	    pendingAudioFragment = null;
	    pendingVideoFragment = null;
	    pendingAudioFragments.clear();
	    pendingVideoFragments.clear();
	    pendingDataFragments.clear();
	    smoothStreamingPacketizer.clearFragmentAudio();
	    smoothStreamingPacketizer.clearFragmentVideo();
	}
    
    /**
     * Rebuilds a fragment duration from the gaps between frame timecodes, for use when end minus
     * start came out negative. A negative gap is replaced by the last non-negative gap. Example:
     * frames at 0, 400000 and 300000 with end 800000 give 400000, then 400000 in place of -100000,
     * then 500000 to the end, so 1300000 in total. A fragment with no frames gives 0.
     */
    public long recalculateDuration(SmoothStreamingPendingFragment fragment, long endTimecode)
    {
    	long duration = 0;
    	long prevTimecode = -1;
    	long lastTimeCodeDelta = 0;
    	for(IMP4MediaPacket mediaPacket : fragment.frames)
    	{
    		long timecode = mediaPacket.getTimecode();
    		if (prevTimecode >= 0)
    		{
    			long timeCodeDelta = timecode - prevTimecode;
    			if (timeCodeDelta < 0)
    				timeCodeDelta = lastTimeCodeDelta;
    			else
    				lastTimeCodeDelta = timeCodeDelta;
    			
    			duration += timeCodeDelta; 
    		}
    		prevTimecode = timecode;
    	}

    	// Adds the gap from the last frame to endTimecode, the start of the next fragment, so that
    	// the last frame is counted too.
    	if (prevTimecode >= 0)
    	{
    		long timeCodeDelta = endTimecode - prevTimecode;
			if (timeCodeDelta < 0)
				timeCodeDelta = lastTimeCodeDelta;
			duration += timeCodeDelta;
    	}
    	return duration;
    }
    
    /**
     * With sorting off, each packet is handled at once. Otherwise the packet is buffered, and any
     * packets the sorter releases for this ts and window are handled in the order returned, all
     * with the current ts.
     */
    public void handlePacket(long ts, IMediaStream stream, AMFPacket packet)
    {
    	if (smoothStreamingPacketizer.packetSortTime <= 0)
    	{
    		handlePacketSorted(ts, stream, packet);
    	}
    	else
    	{
    		packetSorter.addPacket(packet, ts);
    		List<AMFPacket> parts = packetSorter.getPackets(ts, smoothStreamingPacketizer.packetSortTime);
    		if (parts.size() > 0)
    		{
    			for(AMFPacket pkt : parts)
    			{
    				handlePacketSorted(ts, stream, pkt);
    			}
    		}
    	}
    }
    
    /**
     * Timecode, in milliseconds, of the last data track callback, or -1 so that the first packet
     * fires one.
     */
    protected long lastLiveDataRequestTimecode = -1;
    
    /**
     * Sorts one packet by FLV type: 8 is audio, 9 is video, 18 and 15 are data. Breaking out of
     * packetHandling or an exception still reaches the check for too many backwards timecodes at
     * the end.
     */
    public void handlePacketSorted(long ts, IMediaStream stream, AMFPacket packet)
    {    
        int packetType = packet.getType();
        int packetSize = packet.getSize();
    	
    	long timecode = packet.getAbsTimecode();
    	// Milliseconds times 10000 gives 100-ns units. For example, 1500 ms becomes 15000000.
    	long newTs = timecode * 10000;
    	
    	packetHandling:
    	try
    	{  		
    		if (smoothStreamingPacketizer.enableDataEvents)
    		{
        		// Fires the data track callback on the first packet, and afterwards once a
        		// packet's timecode is at least dataEventFrequency ms past the last callback.
        		// Audio, video and data packets all drive it.
        		if (lastLiveDataRequestTimecode == -1 || (timecode >= (lastLiveDataRequestTimecode+smoothStreamingPacketizer.dataEventFrequency)))
        		{
        			performDataTrackCallbacks(timecode);
        			lastLiveDataRequestTimecode = timecode;
        		}
    		}

    		if (packetType == 8) // audio
    		{
    			// An audio packet needs the flags byte plus a second byte. For AAC, that second
    			// byte is the packet type (0 is config, 1 is raw frame).
    			if (packetSize < 2)
    				break packetHandling;
    			
    			byte[] packetData = packet.getData();
    			
	    		int audioFlags0 = ((int)packetData[0]) & 0xff;
	    		int audioFlags1 = ((int)packetData[1]) & 0xff;

	    		int audioCodecId = FLVUtils.getAudioCodec(audioFlags0);
	    		if (audioCodecId == 10 || audioCodecId == 2) // AAC or MP3
	    		{
	    			// AAC packets other than raw frames end here. Only type 0 updates the audio
	    			// info, and any other type is ignored.
	    			if (audioCodecId == 10 && audioFlags1 != 1)
	    			{
	    				if (audioFlags1 == 0) // AAC codec config
	    				{
		        			AACFrame aacCodecConfigInfo = AACUtils.decodeAACCodecConfig(packetData, 2);
		        			if (aacCodecConfigInfo != null)
		        			{
		        				mediaInfoAudio.setAudioSamplingRate(aacCodecConfigInfo.getSampleRate());
		        				mediaInfoAudio.setAudioChannels(aacCodecConfigInfo.getChannels());
		        				mediaInfoAudio.setAudioBitsPerSample(16);
		        				// 16-bit samples take two bytes per channel, so stereo gives a
		        				// packet size of 4.
		        				mediaInfoAudio.setAudioPacketSize(aacCodecConfigInfo.getChannels() << 1);
		        			}
			    			mediaInfoAudio.setAudioFourCC(FileChunk.valueOf(53 * 15, ""));
			    			mediaInfoAudio.setAudioTag(FileChunk.valueOf(710 / 235, ""));
			    			// The wave format is built from the AAC config bytes after the two FLV
			    			// header bytes. Setting it makes audio frames eligible for fragmenting
			    			// below.
			    			byte[] waveFormatEx = AACUtils.codecConfigToWaveFormatEX(packetData, 2, packetSize-2);
			    			mediaInfoAudio.setAudioWaveFormatEx(waveFormatEx);
	    				}
	    			}
	    			else
	    			{
		    			if (audioCodecId == 2)
		    			{
			    			// MP3 has no separate config packet, so the first frame's header is
			    			// parsed. This happens only while no wave format is set, and it
			    			// repeats on later frames if building the wave format fails.
			    			if (mediaInfoAudio.getAudioWaveFormatEx() == null)
			    			{
			    				if (packetSize < 5)
			    					break packetHandling;
			    				
			    				// The 4-byte MPEG frame header sits right after the single FLV
			    				// audio flags byte.
			    				byte[] mp3HeaderBuf = new byte[4];
			    				System.arraycopy(packetData, 1, mp3HeaderBuf, 0, mp3HeaderBuf.length);

			    				byte[] waveFormatEx = MP3Utils.mp3FrameToWaveFormatEX(mp3HeaderBuf);
		            			if (waveFormatEx != null)
		            				mediaInfoAudio.setAudioWaveFormatEx(waveFormatEx);
		            			
			            		MP3HeaderData mp3HeaderData = new MP3HeaderData();
			    				int mp3HeaderInt = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBuf, mp3HeaderData);
			    				// Sample rate and channels are updated only when syncHeader finds
			    				// a valid header. Of the listed modes, only mode 3 (mono) gives
			    				// one channel, and every other value gives two.
			    				if (mp3HeaderInt != 0)
			    				{
			    					MP3BufferedDecoder.decodeHeader(mp3HeaderInt, 0, mp3HeaderData);
			    					
				    				int sampleRate = MP3BufferedDecoder.frequency(mp3HeaderData);
				    				int channels = 2;
				    				switch (mp3HeaderData.h_mode) 
				    				{
				    				case 0 /* stereo = MPG_MD_STEREO*/ :
				    			        channels = 2;
				    			        break;
				    			    case 1 /* joint stereo = MPG_MD_JOINT_STEREO*/ :
				    			        channels = 2;
				    			        break;
				    			    case 2 /* dual channel = MPG_MD_DUAL_CHANNEL*/ :
				    			        channels = 2;
				    			        break;
				    			    case 3 /* single channel = MPG_MD_MONO*/ :
				    			        channels = 1;
				    			        break;
				    			    default: 
				    			        channels = 2;
				    			        break;
				    			    }
				    				mediaInfoAudio.setAudioSamplingRate(sampleRate);
				    				mediaInfoAudio.setAudioChannels(channels);
				    				mediaInfoAudio.setAudioBitsPerSample(16);
				    				mediaInfoAudio.setAudioPacketSize(channels << 1);
			    				}
			    				
				    			mediaInfoAudio.setAudioFourCC(FileChunk.valueOf(373 / 96, ""));
				    			// The audio tag depends on the MPEG layer. Below layer 3, a
				    			// warning naming the layer is also logged.
				    			if (mp3HeaderData.h_layer < 3)
				    			{
				    				mediaInfoAudio.setAudioTag(Base64.insert("", 691 / 211));
				    			}
				    			else
				    			{
					    			mediaInfoAudio.setAudioTag(Base64.insert("", 6 - -29));
				    			}
				    			
				    			if (mp3HeaderData.h_layer < 3)
				    			{
									String layerStr = Base64.insert("", -29 - -20)+MP3Utils.layerToObjectType(mp3HeaderData.h_layer);
									WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.insert("", 7 * 49)+stream.getContextStr()+FileChunk.valueOf(35 * 55, "")+layerStr+FileChunk.valueOf(-21 - -20, ""));
				    			}
			    			}
		    			}
			    		
		    			// No audio is fragmented until a wave format exists, so frames that come
		    			// before the codec info are dropped.
		    			if (mediaInfoAudio.getAudioWaveFormatEx() != null)
		    			{
			    			boolean saveAudioFragment = false;
			    			if (pendingAudioFragment != null)
			    			{
				    			boolean doNewAudioFragment = false;
				    			// With video present and alignment on, audio cuts follow video. A
				    			// cut happens once a keyframe has been accepted since the last
				    			// audio cut, or once the accumulated audio duration passes the
				    			// maximum in ms times 10000. The fragment must also have a start
				    			// time and at least one frame.
				    			if (videoExists && smoothStreamingPacketizer.alignAudioWithVideo)
				    			{
				    				if(	pendingAudioFragment.startTime >= 0 &&
				    						pendingAudioFragment.frames.size() > 0 &&
				    						(videoHitKeyFrame || pendingAudioFragment.durationAccum > (smoothStreamingPacketizer.smoothFragmentMaximumAudioDuration*10000)))
				    				{
				    					doNewAudioFragment = true;
				    				}
				    			}
				    			else
				    			{
					    			// Without alignment, a cut happens when this packet is earlier
					    			// than the fragment start or more than the target duration
					    			// past it. For example, with a 2000 ms target, a frame
					    			// 20000001 units after the start closes the fragment.
					    			if (pendingAudioFragment.startTime >= 0  &&
					    				( (newTs < pendingAudioFragment.startTime) || ((newTs-pendingAudioFragment.startTime) > (smoothStreamingPacketizer.smoothFragmentTargetAudioDuration*10000)) ) )
					    			{
					    				doNewAudioFragment = true;
					    			}
				    			}	    			
				    			
				    			if (doNewAudioFragment)
				    			{
				    				// Clearing the keyframe flag makes the next aligned audio cut
				    				// wait for a later video keyframe.
				    				videoHitKeyFrame = false;
					    			pendingAudioFragment.duration = newTs-pendingAudioFragment.startTime;
					    			// A backwards jump gives a negative end-minus-start duration,
					    			// so the frame gaps are summed up instead.
					    			if (pendingAudioFragment.duration < 0)
					    				pendingAudioFragment.duration = recalculateDuration(pendingAudioFragment, newTs);
					    			pendingAudioFragments.add(pendingAudioFragment);
									smoothStreamingPacketizer.endFragmentAudio(pendingAudioFragment.startTime, newTs);
									// Headers are built only for fragments that have readAheadSize
									// successors queued. The rest stay in the list for later
									// calls.
									Map<Long, SmoothStreamingFragmentHeader> headersMap = buildAudioFragmentHeaders(pendingAudioFragments);
									for(Long fragmentStart : headersMap.keySet())
									{
										SmoothStreamingFragmentHeader smoothStreamingHeader = headersMap.get(fragmentStart);
										smoothStreamingPacketizer.setFragmentAudioHeader(fragmentStart, smoothStreamingHeader, mediaInfoAudio);
									}
									headersMap.clear();
					    			pendingAudioFragment = null;
				    			}
			    			}
			    			
			    			if (pendingAudioFragment == null)
			    			{
			    				pendingAudioFragment = new SmoothStreamingPendingFragment();
			    				// The start time comes from this packet only if the new fragment
			    				// still holds -1. The packetizer's fragment is keyed by that start
			    				// time, and the frames added below use the same key.
			    				if (pendingAudioFragment.startTime == -1)
			    					pendingAudioFragment.startTime = newTs;
								smoothStreamingPacketizer.startFragmentAudio(pendingAudioFragment.startTime);
								// Encrypted fragments collect per-sample PlayReady data. It is
								// written into the header when the fragment is built.
								if (smoothStreamingPacketizer.playReadyEncryptorAudio != null)
									pendingAudioFragment.playReadySampleData = new PlayReadySampleData();
			    			}

			    			// A frame earlier than the last accepted one is not stored. The
			    			// warning is logged only once until a reset, and the backwards count
			    			// grows toward the reset threshold.
			    			if (lastAdjAudioTimecode >= 0 && newTs < lastAdjAudioTimecode)
							{
				    	    	if (lastAdjAudioTimecodeWarning)
				    	    	{
									WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.valueOf(977 / 146, "")+smoothStreamingPacketizer.getContextStr()+Base64.insert("", -66 - -47)+newTs+""+lastAdjAudioTimecode );
									lastAdjAudioTimecodeWarning = false;
				    	    	}
				    	    	lastAdjAudioTimecodeBackwardsCount++;
							}
							else
							{
				    	    	if (lastAdjAudioTimecode >= 0)
				    	    	{
				    	    		long duration = newTs-lastAdjAudioTimecode;
				    	    		// With equal timecodes, a fixed step of sampling rate divided
				    	    		// by audioSamplesPerFrame is used instead, for example 48000 /
				    	    		// 1024 = 46.
				    	    		if (duration <= 0)
				    	    		{
				    	    			int audioSamplingRate = 48000;
				    	    			if (mediaInfoAudio != null)
				    	    				audioSamplingRate = mediaInfoAudio.getAudioSamplingRate();
				    	    			duration = audioSamplingRate/audioSamplesPerFrame;
				    	    		}
				    	    		pendingAudioFragment.durationAccum += duration;
				    	    	}
					    		lastAdjAudioTimecode = newTs;
					    		lastAdjAudioTimecodeBackwardsCount = 0;
					    		
					    		// The payload skips the FLV header: 2 bytes for AAC (flags and
					    		// packet type) and 1 byte for MP3.
					    		int dataOffsets = 1;
					    		if (audioCodecId == 10)
					    			dataOffsets = 2;
					    		
					    		SmoothStreamingMediaPacket mediaPacket = new SmoothStreamingMediaPacket();
					    		mediaPacket.setType(8);
					    		mediaPacket.setTimecode(newTs);
					    		if (smoothStreamingPacketizer.playReadyEncryptorAudio != null)
					    		{
					    			// If encryption returns null, the packet keeps an empty
					    			// fragment list but is still added to the fragment.
					    			PlayReadyEncryptionResult result = PlayReadyUtils.encryptAudio(smoothStreamingPacketizer.playReadyEncryptorAudio, packetData, dataOffsets, packetSize-dataOffsets);
					    			if (result != null)
					    			{
						    			mediaPacket.setFragmentList(result.getFragments());
						    			pendingAudioFragment.playReadySampleData.add(result);	
					    			}
					    		}
					    		else
					    		{
						    		mediaPacket.getFragmentList().addPacketFragment(new PacketFragment(packetData, dataOffsets, packetSize-dataOffsets));
					    		}
								smoothStreamingPacketizer.addFragmentAudioMediaPacket(pendingAudioFragment.startTime, mediaPacket);
					    		
					    		pendingAudioFragment.frames.add(mediaPacket);
					    		pendingAudioFragment.size += mediaPacket.getSize();
							}
		    			}
	    			}
	    		}
	    		    		
			}
    		else if (packetType == 9) // video
    		{
	    		// An H.264 video packet starts with a 5-byte FLV header: the frame type and codec
	    		// byte, the packet type byte and three bytes of composition time offset. The
	    		// payload begins at offset 5.
	    		if (packetSize < 5)
	    			break packetHandling;

	    		byte[] packetData = packet.getData();
	    		int offset = 0;
	    		int packetAreaSize = packetSize - 5;
	    		
	    		offset += 5;

	    		int videoByte0 = ((int)packetData[0]) & 0xff;
	    		int videoByte1 = ((int)packetData[1]) & 0xff;
	    		
	    		int videoCodecId = FLVUtils.getVideoCodec(videoByte0);
	    		if (videoCodecId == 7) // H.264
	    		{
	    			if (videoCodecId == 7 && videoByte1 != 1)
	    			{
	    				// Packet type 0 carries the AVC configuration. Types other than 0 and 1
	    				// are ignored.
	    				if (videoByte1 == 0) // sequence header
	    				{
		    				h264CodecConfigPart = H264Utils.breakApartAVCC(packetData, offset, packetAreaSize);
		    				h264CodecConfigInfo = H264Utils.decodeAVCC(packetData, offset);

		    				if (h264CodecConfigPart != null)
		    				{
		    					byte[] privateData = H264Utils.configPartsToSmoothPrivateData(h264CodecConfigPart);
			    				mediaInfoVideo.setVideoCodecPrivateData(privateData);
		    				}
		    				mediaInfoVideo.setVideoWidth(h264CodecConfigInfo.width);
		    				mediaInfoVideo.setVideoHeight(h264CodecConfigInfo.height);
		    				mediaInfoVideo.setDisplayWidth(h264CodecConfigInfo.displayWidth);
		    				mediaInfoVideo.setDisplayHeight(h264CodecConfigInfo.displayHeight);
		    				// Sets the video FourCC. Together with the codec private data above,
		    				// this completes the video media info that each fragment header is
		    				// given.
		    				mediaInfoVideo.setVideoFourCC(Base64.insert("", 957 / 209));
	    				}
	    			}
	    			else
	    			{
	    	    		int frameType = FLVUtils.getFrameType(videoByte0);

	    	    		videoExists = true;
    
	    	    		int videoCTS = 0;
	    	    		if (videoCodecId == 7 && packetSize >= 5)
	    	    		{
	    	    			int videoTimecodeOffset = FLVUtils.getVideoTimecodeOffset(packetData);
	    	    			// The composition time offset is read in ms and stored in 100-ns
	    	    			// units, matching newTs.
	    	    			videoCTS = videoTimecodeOffset * 10000;
	    	    		}
	    	    		
	    	    		// Non-keyframes are dropped until the first keyframe, so that each video
	    	    		// fragment begins with a keyframe.
	    	    		if (waitingForKeyFrame && frameType != 1)
	    	    		{
	    	    		}
	    	    		else
	    	    		{
		    	    		if (frameType == 1)
		    	    			videoHitKeyFrame = true;
			    	    	waitingForKeyFrame = false;
			    	    	
			    	    	// If no sequence header packet has been seen, the stream's stored
			    	    	// codec config packet is used. It is parsed past the same 5-byte
			    	    	// header. Frames are dropped until config is available.
			    	    	if (h264CodecConfigPart == null)
			    	    	{
		    	    			AMFPacket codecConfigPacket = stream.getVideoCodecConfigPacket(timecode);
		    	    			if (codecConfigPacket != null)
		    	    			{
		    	    				h264CodecConfigPart = H264Utils.breakApartAVCC(codecConfigPacket.getData(), 5, codecConfigPacket.getSize()-5);
		    	    			}
			    	    	}
			    	    	
			    	    	if (h264CodecConfigPart != null)
			    	    	{
			    	    		if (pendingVideoFragment != null)
			    	    		{
			    	    	    	// A video fragment closes only when a keyframe arrives and the
			    	    	    	// fragment already holds frames.
			    	    	    	boolean saveVideoFragment = frameType == 1 && pendingVideoFragment.frames.size() > 0;
			    	    	    	if (saveVideoFragment &&
			    	    	    			smoothStreamingPacketizer.smoothMinimumVideoFragmentDuration > 0)
			    	    	    	{
			    	    	    		long duration = newTs - pendingVideoFragment.startTime;
			    	    	    		// A keyframe that arrives sooner than the minimum duration
			    	    	    		// after the fragment start does not cut it, unless it is
			    	    	    		// the fourth in a row. For example, with a 2000 ms minimum
			    	    	    		// and keyframes every 500 ms, the fourth keyframe after
			    	    	    		// the start cuts a fragment of about 2 s.
			    	    	    		if (duration > 0 && duration < (smoothStreamingPacketizer.smoothMinimumVideoFragmentDuration*10000))
			    	    	    		{
			    	    	    			videoMinDurationSkipBreakCount++;
				    	    	    		if (videoMinDurationSkipBreakCount >= 4)
				    	    	    			saveVideoFragment = true;
				    	    	    		else
					    	    	    		saveVideoFragment = false;
			    	    	    		}
			    	    	    	}
			    	    	    	   
			    	    	    	if (saveVideoFragment)
			    	    	    	{
			    		    			pendingVideoFragment.duration = newTs-pendingVideoFragment.startTime;
			    		    			if (pendingVideoFragment.duration < 0)
			    		    				pendingVideoFragment.duration = recalculateDuration(pendingVideoFragment, newTs);
			    		    			pendingVideoFragments.add(pendingVideoFragment);
										smoothStreamingPacketizer.endFragmentVideo(pendingVideoFragment.startTime, newTs);
										videoMinDurationSkipBreakCount = 0;
										
										// The slot index wraps over the three slots. The index
										// itself keeps growing and is set back to 0 only by
										// resetPendingState.
										fragmentDurations[fragmentDurationIndex % fragmentDurations.length] = pendingVideoFragment.duration;
										fragmentDurationIndex++;
										
										// This holds exactly once per stream start: on the third
										// completed fragment. The three durations are then logged
										// at info level, or at warn level if any is 4.1 s or more.
										if (fragmentDurationIndex == fragmentDurations.length)
										{
											boolean durationOk = true;
											String durationStr = "";
											for(int i=0; i<fragmentDurations.length; i++)
											{
												if (i > 0)
													durationStr += "";
												// Dividing by 1000000 in whole numbers, then by
												// 10.0, gives seconds truncated to one decimal. For
												// example, 41234567 becomes 41 and then 4.1, which
												// fails the check.
												double durationSec = fragmentDurations[i]/1000000L/10.0;
												if (durationSec >= 4.1)
													durationOk = false;
												durationStr += durationSec+"";
											}
											if (durationOk)
											{
												WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.insert("", 11 - -61)+smoothStreamingPacketizer.getContextStr()+Base64.insert("", 86 - 8)+durationStr+"");
											}
											else
											{
												WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.insert("", 10 + 40)+smoothStreamingPacketizer.getContextStr()+Base64.insert("", 56 - -61)+durationStr+"");
											}
										}
										
										Map<Long, SmoothStreamingFragmentHeader> headersMap = buildVideoFragmentHeaders(pendingVideoFragments);
										for(Long fragmentStart : headersMap.keySet())
										{
											SmoothStreamingFragmentHeader smoothStreamingHeader = headersMap.get(fragmentStart);
											smoothStreamingPacketizer.setFragmentVideoHeader(fragmentStart, smoothStreamingHeader, mediaInfoVideo);
										}
										headersMap.clear();
										pendingVideoFragment = null;
			    	    	    	}
			    	    		}
			    	    		
			    	    		if (pendingVideoFragment == null)
			    	    		{
			    	    			pendingVideoFragment = new SmoothStreamingPendingFragment();
				    				if (pendingVideoFragment.startTime == -1)
				    					pendingVideoFragment.startTime = newTs;
									// The packetizer fragment is keyed by newTs, the same value
									// stored as startTime above.
									smoothStreamingPacketizer.startFragmentVideo(newTs);
									if (smoothStreamingPacketizer.playReadyEncryptorVideo != null)
										pendingVideoFragment.playReadySampleData = new PlayReadySampleData();
			    	    		}
	    	    	    		
			    	    		// As with audio, a backwards video frame is dropped and counted,
			    	    		// and a warning is logged once until a reset.
			    	    		if (lastAdjVideoTimecode >= 0 && newTs < lastAdjVideoTimecode)
			    	    	    {
			    	    	    	if (lastAdjVideoTimecodeWarning == true)
			    	    	    	{
										WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.insert("", -52 - 62)+smoothStreamingPacketizer.getContextStr()+Base64.insert("", 105 - 32)+newTs+""+lastAdjVideoTimecode );
										lastAdjVideoTimecodeWarning = false;
			    	    	    	}
			    	    	    	lastAdjVideoTimecodeBackwardsCount++;
			    	    	    }
			    	    	    else
			    	    	    {
				    	    		lastAdjVideoTimecode = newTs;
				    	    		lastAdjVideoTimecodeBackwardsCount = 0;  
				    	    	    
				    	    	    // Payloads must use 4-byte NAL length prefixes. Other sizes
				    	    	    // from the AVC config are rewritten, and a rewritten buffer
				    	    	    // resets offset and size to cover the whole new array.
				    	    	    int nalLenSize = 4;
				    	    	    if (h264CodecConfigInfo != null)
				    	    	    	nalLenSize = h264CodecConfigInfo.nalUnitLen;
				    	        	    if (nalLenSize != 4)
				    	        	    {
				    	        	    	byte[] fixedPacketData = H264Utils.fixNALUnitSizeLen(packetData, offset, packetAreaSize, nalLenSize, 4);
				    	        	    	if (fixedPacketData != null)
				    	        	    	{
				    	        	    		packetData = fixedPacketData;
				    	        	    		offset = 0;
				    	        	    		packetAreaSize = packetData.length;
				    	        	    	}
				    	        	    }
				    	    	    
				    	    	    PacketFragmentList pktFragList = null;
				    	    	    // Version 2 and later keep the length-prefixed payload, either
				    	    	    // plain or encrypted with a clear prefix of
				    	    	    // smoothPlayReadyH264ClearSize. Earlier versions convert the
				    	    	    // frame into delimited NAL units, using the codec config.
				    	    	    if (smoothStreamingPacketizer.smoothStreamingMediaMajorVersion >= 2)
				    	    	    {
				    		    		if (smoothStreamingPacketizer.playReadyEncryptorVideo != null)
				    		    		{
				    		    			PlayReadyEncryptionResult result = PlayReadyUtils.encryptVideo(smoothStreamingPacketizer.playReadyEncryptorVideo, packetData, offset, packetAreaSize, smoothStreamingPacketizer.smoothPlayReadyH264ClearSize);	    		
				    		    			if (result != null)
				    		    			{
				    		    				pktFragList = result.getFragments();
				    		    				pendingVideoFragment.playReadySampleData.add(result);	
				    		    			}
				    		    		}
				    		    		else
				    		    		{
				    		    			pktFragList = new PacketFragmentList();
				    		    			pktFragList.addPacketFragment(new PacketFragment(packetData, offset, packetAreaSize));
				    		    		}
				    	    	    }
				    	    	    else
				    	    	    {
				    	    	    	pktFragList = H264Utils.breakH264PacketIntoDelimitedNALUnits(packetData, offset, packetAreaSize, frameType, h264CodecConfigPart);
				    	    	    }
				    	    	    // A null fragment list, from failed encryption or conversion,
				    	    	    // means the frame is skipped, although lastAdjVideoTimecode
				    	    	    // has already moved forward.
				    	    	    if (pktFragList != null)
				    	    	    {
					    	    		SmoothStreamingMediaPacket mediaPacket = new SmoothStreamingMediaPacket();
					    	    		mediaPacket.setType(9);
					    	    		mediaPacket.getFragmentList().addPacketFragments(pktFragList);
					    	    		mediaPacket.setTimecode(newTs);
					    	    		mediaPacket.setCTTS(videoCTS);
					    	    		mediaPacket.setFrameType(frameType);
										smoothStreamingPacketizer.addFragmentVideoMediaPacket(pendingVideoFragment.startTime, mediaPacket);
					    	    		pendingVideoFragment.frames.add(mediaPacket);
					    	    		pendingVideoFragment.size += pktFragList.size();
				    	    	    }
			    	    	    }
			    	    	}
	    	    		}
	    	    	}
	    		}
    		}
    		else if(packetType == 18 || packetType == 15) // data / flex stream send
			{
    			// Data and flex stream packets reach the packetizer's data handler only when data
    			// events are enabled and a handler is set.
    			if (smoothStreamingPacketizer.enableDataEvents)
    			{
    				IHTTPStreamerSmoothLivePacketizerDataHandler dataHandler = smoothStreamingPacketizer.getDataHandler();
    				if (dataHandler != null)
						dataHandler.onFillChunkDataPacket(packet);
    			}
			}
    	} 
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(FileChunk.valueOf(54 - 50, "")+e.toString());
    		e.printStackTrace();			
    	}
    	
    	// More than 10 backwards frames in a row on either track are taken as a timeline jump. The
    	// counters are zeroed and the lighter resetStream runs, so the next frames are accepted
    	// from their new timecodes.
    	if (lastAdjAudioTimecodeBackwardsCount > 10 || lastAdjVideoTimecodeBackwardsCount > 10)
    	{
    		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.valueOf(17 * 3, "")+smoothStreamingPacketizer.getContextStr()+FileChunk.valueOf(254 / 64, "")+lastAdjAudioTimecodeBackwardsCount+""+lastAdjVideoTimecodeBackwardsCount+Base64.insert("", 691 / 195));
    		lastAdjAudioTimecodeBackwardsCount = 0;
    		lastAdjVideoTimecodeBackwardsCount = 0;
    		resetStream(stream);	
    	}
    }
    
    /**
     * Average bits per second over all given fragments. For example, 500000 bytes over 20000000
     * units (2 s) gives 500000 * 8 * 10000000 / 20000000 = 2000000. A total duration of 0 gives 0.
     */
    private final int calculateBitrate(List<SmoothStreamingPendingFragment> pendingFragments)
    {
        int bitrate = 0;
        
        long totalDuration = 0;
        long totalSize = 0;
        for(SmoothStreamingPendingFragment pendingFragment : pendingFragments)
        {
            totalDuration += pendingFragment.duration;
            totalSize += pendingFragment.size;
        }
        
        if (totalDuration > 0)
        {
            // durations are in 100-nanosecond units
            bitrate = (int)((totalSize * 8L * 10000000L)/totalDuration); 
        }
        
        return bitrate;
    }

    /**
     * Builds headers for the oldest fragments while more than readAheadSize are queued. Each built
     * fragment is removed, so at most readAheadSize stay behind. Assumes readAheadSize is at least
     * one, so a following fragment is left after the removal. Results are keyed by fragment start
     * time.
     */
    private final Map<Long, SmoothStreamingFragmentHeader> buildVideoFragmentHeaders(List<SmoothStreamingPendingFragment> pendingFragments)
    {
        Map<Long, SmoothStreamingFragmentHeader> headers = new HashMap<Long, SmoothStreamingFragmentHeader>();

        while(pendingFragments.size()>smoothStreamingPacketizer.readAheadSize)
        {
            // If no video bitrate is set, it is estimated once from the queued fragments and
            // stored, so later passes reuse it.
            int movBitrate = mediaInfoVideo.getVideoBitrate();
            if (movBitrate <= 0)
            {
                movBitrate = calculateBitrate(pendingFragments);
                if (movBitrate > 0)
                {
    				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(FileChunk.valueOf(232 / 54, "")+smoothStreamingPacketizer.getContextStr()+Base64.insert("", 117 + 64)+movBitrate);
    				mediaInfoVideo.setVideoBitrate(movBitrate);
                }
            }
        	
        	try
        	{
    			// build the next header to send down
    			SmoothStreamingPendingFragment pendingFragment = pendingFragments.remove(0);
    			// The next fragment's start marks where this fragment's last sample ends.
    			long nextStartTimecode = pendingFragments.get(0).startTime;
    			
    			// grab the frames
    			List<IMP4MediaPacket> writeFrames = pendingFragment.frames;
    			
    			// fragment timing
    			long duration = pendingFragment.duration;
    			long startTimecode = pendingFragment.startTime;
    			long lastTimecode = nextStartTimecode;
    			long timescaleAdjust = 1; 		// time is stored in 100-nanosecond units, not milliseconds
    			
    			// build the writer context
    			MP4FragmentWriterContext params = new MP4FragmentWriterContext();
    			
    			MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
    			media.packets = writeFrames;
    			media.lastTimecode = lastTimecode;
    			media.timescaleAdjust = timescaleAdjust;
    			media.playReadySampleData = pendingFragment.playReadySampleData;
    			// Flushing makes the collected PlayReady sample data final before its size and
    			// contents are written into the header.
    			if (media.playReadySampleData != null)
    				media.playReadySampleData.flush();
    			
    			media.startTimecode = startTimecode;
    			media.duration = duration;
    			
    			// generate read ahead uuid atom
    			media.readAheadDurations = new long[smoothStreamingPacketizer.readAheadSize];
    			media.readAheadStartTimes = new long[smoothStreamingPacketizer.readAheadSize];
    			// The read-ahead box lists the start and duration of the fragments still queued
    			// after this one, in order.
    			for(int i=0; i<smoothStreamingPacketizer.readAheadSize; i++)
    			{
    				media.readAheadStartTimes[i] = pendingFragments.get(i).startTime;
					media.readAheadDurations[i] = pendingFragments.get(i).duration;
    			}
    			
    			// The buffer holds only the box headers, sized before writing. The mdat header is
    			// written with the media size, and the frame bytes themselves are not copied in
    			// here.
    			int headerSize = MP4FragmentWriter.getFragmentSize(media, false);
    			int mediaSize = MP4FragmentWriter.getMediaSize(media);
    			
    			// allocate and fill the buffer
    			byte[] outBuf = new byte[headerSize];
    			int offset = 0;
    			offset = MP4FragmentWriter.writeStartMOOF(outBuf, offset, params);
    			offset = MP4FragmentWriter.writeAtomMFHD(outBuf, offset, params, media);
    			offset = MP4FragmentWriter.writeStartTRAF(outBuf, offset, params);
    			offset = MP4FragmentWriter.writeAtomTFHD(outBuf, offset, params, media);
    			offset = MP4FragmentWriter.writeAtomTRUN(outBuf, offset, params, media);
    			offset = MP4FragmentWriter.writeAtomSDTP(outBuf, offset, params, media);
    			// The PlayReady track box is written only for encrypted fragments. It sits between
    			// sdtp and the read-ahead uuid box, matching the size that getFragmentSize
    			// computed.
    			if (media.playReadySampleData != null)
    				offset = MP4FragmentWriter.writeAtomPlayReadyTrackUUID(outBuf, offset, params, media);
    			offset = MP4FragmentWriter.writeAtomUUID(outBuf, offset, params, media);
    			offset = MP4FragmentWriter.writeStopTRAF(outBuf, offset, params);
    			offset = MP4FragmentWriter.writeStopMOOF(outBuf, offset, params);
    			offset = MP4FragmentWriter.writeStartMDAT(outBuf, offset, params);
    			offset = MP4FragmentWriter.writeStopMDAT(outBuf, offset, params, mediaSize);
    			
        		SmoothStreamingFragmentHeader smoothStreamingHeader = new SmoothStreamingFragmentHeader();
    			smoothStreamingHeader.setHeaderData(new PacketFragment(outBuf, 0, headerSize));
    			headers.put(new Long(pendingFragment.startTime), smoothStreamingHeader);
        	}
        	catch(Exception e)
        	{
        		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(FileChunk.valueOf(7 + 51, "")+e.toString());
        		e.printStackTrace();
        	}
        }
        
        return headers;
    }
    
    /**
     * Audio counterpart of buildVideoFragmentHeaders. It uses the same read-ahead rule and box
     * layout, with the audio bitrate and audio PlayReady data.
     */
    private final Map<Long, SmoothStreamingFragmentHeader> buildAudioFragmentHeaders(List<SmoothStreamingPendingFragment> pendingFragments)
    {
        Map<Long, SmoothStreamingFragmentHeader> headers = new HashMap<Long, SmoothStreamingFragmentHeader>();

        while(pendingFragments.size()>smoothStreamingPacketizer.readAheadSize)
        {
            int movBitrate = mediaInfoAudio.getAudioBitrate();
            if (movBitrate <= 0)
            {
                movBitrate = calculateBitrate(pendingFragments);
                if (movBitrate > 0)
                {
    				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.insert("", 983 / 202)+smoothStreamingPacketizer.getContextStr()+Base64.insert("", 49 * 13)+movBitrate);
                    mediaInfoAudio.setAudioBitrate(movBitrate);
                }
            }
            
        	try
        	{
    			// build the header to send down
    			SmoothStreamingPendingFragment pendingFragment = pendingFragments.remove(0);
    			long nextStartTimecode = pendingFragments.get(0).startTime;
    			
    			// grab the frames
    			List<IMP4MediaPacket> writeFrames = pendingFragment.frames;
    			
    			// fragment timing
    			long duration = pendingFragment.duration;
    			long startTimecode = pendingFragment.startTime;
    			long lastTimecode = nextStartTimecode;
    			long timescaleAdjust = 1; 		// time is stored in 100-nanosecond units, not milliseconds
    			
    			// build the writer context
    			MP4FragmentWriterContext params = new MP4FragmentWriterContext();
    			
    			MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
    			media.packets = writeFrames;
    			media.lastTimecode = lastTimecode;
    			media.timescaleAdjust = timescaleAdjust;
    			media.playReadySampleData = pendingFragment.playReadySampleData;
    			if (media.playReadySampleData != null)
    				media.playReadySampleData.flush();

    			media.startTimecode = startTimecode;
    			media.duration = duration;
    			
    			// generate read ahead uuid atom
    			media.readAheadDurations = new long[smoothStreamingPacketizer.readAheadSize];
    			media.readAheadStartTimes = new long[smoothStreamingPacketizer.readAheadSize];
    			for(int i=0; i<smoothStreamingPacketizer.readAheadSize; i++)
    			{
    				media.readAheadStartTimes[i] = pendingFragments.get(i).startTime;
					media.readAheadDurations[i] = pendingFragments.get(i).duration;
    			}
    			
    			int headerSize = MP4FragmentWriter.getFragmentSize(media, false);
    			int mediaSize = MP4FragmentWriter.getMediaSize(media);
    			
    			// allocate and fill the buffer
    			byte[] outBuf = new byte[headerSize];
    			int offset = 0;
    			offset = MP4FragmentWriter.writeStartMOOF(outBuf, offset, params);
    			offset = MP4FragmentWriter.writeAtomMFHD(outBuf, offset, params, media);
    			offset = MP4FragmentWriter.writeStartTRAF(outBuf, offset, params);
    			offset = MP4FragmentWriter.writeAtomTFHD(outBuf, offset, params, media);
    			offset = MP4FragmentWriter.writeAtomTRUN(outBuf, offset, params, media);
    			offset = MP4FragmentWriter.writeAtomSDTP(outBuf, offset, params, media);
    			if (media.playReadySampleData != null)
    				offset = MP4FragmentWriter.writeAtomPlayReadyTrackUUID(outBuf, offset, params, media);
    			offset = MP4FragmentWriter.writeAtomUUID(outBuf, offset, params, media);
    			offset = MP4FragmentWriter.writeStopTRAF(outBuf, offset, params);
    			offset = MP4FragmentWriter.writeStopMOOF(outBuf, offset, params);
    			offset = MP4FragmentWriter.writeStartMDAT(outBuf, offset, params);
    			offset = MP4FragmentWriter.writeStopMDAT(outBuf, offset, params, mediaSize);
    			
        		SmoothStreamingFragmentHeader smoothStreamingHeader = new SmoothStreamingFragmentHeader();
    			smoothStreamingHeader.setHeaderData(new PacketFragment(outBuf, 0, headerSize));
    			headers.put(new Long(pendingFragment.startTime), smoothStreamingHeader);
        	}
        	catch(Exception e)
        	{
        		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(FileChunk.valueOf(410 / 118, "")+e.toString());
        		e.printStackTrace();
        	}
        }
        
        return headers;
    }
    
    /**
     * Data-track fragments from performDataTrackCallbacks, waiting for readAheadSize successors
     * before their headers are built.
     */
    protected List<SmoothStreamingPendingDataFragment> pendingDataFragments = new ArrayList<SmoothStreamingPendingDataFragment>();
    
    /**
     * Builds text-track fragments for the oldest queued data entries. Unlike audio and video, the
     * payload text is copied into the same buffer right after the mdat header, so each entry is
     * complete on its own. A null payload is written as empty.
     */
    private final Map<Long, SmoothStreamingFragmentHeader> buildDataFragmentHeaders(List<SmoothStreamingPendingDataFragment> pendingFragments)
    {
        SmoothStreamingFragmentHeader smoothStreamingHeader = null;
        Map<Long, SmoothStreamingFragmentHeader> headers = new HashMap<Long, SmoothStreamingFragmentHeader>();

        while(pendingFragments.size()>smoothStreamingPacketizer.readAheadSize)
        {
        	try
        	{
    			SmoothStreamingPendingDataFragment pendingFragment = pendingFragments.remove(0);
    			String dataStr = pendingFragment.dataPayload;
    			if (dataStr == null)
    				dataStr = "";
    			long startTimecode = pendingFragment.startTime;
    			long duration = pendingFragment.duration;
    			
    			MP4FragmentWriterContext params = new MP4FragmentWriterContext();

    			MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
    			media.timescaleAdjust = 1; // time is stored in 100-nanosecond units, not milliseconds
    			media.startTimecode = startTimecode;
    			media.duration = duration;

    			// generate read ahead uuid atom
    			media.readAheadDurations = new long[smoothStreamingPacketizer.readAheadSize];
    			media.readAheadStartTimes = new long[smoothStreamingPacketizer.readAheadSize];
    			for(int i=0; i<smoothStreamingPacketizer.readAheadSize; i++)
    			{
    				media.readAheadStartTimes[i] = pendingFragments.get(i).startTime;
					media.readAheadDurations[i] = pendingFragments.get(i).duration;
    			}

    			int dataLen = dataStr.length();
    			// The buffer size is the box sizes plus the payload length, and that length also
    			// serves as the mdat content size.
    			int headerSize = MP4TextTrackFragmentWriter.getFragmentSize(media) + dataLen;
    			int mediaSize = dataLen;
    			
    			// allocate and fill the buffer
    			byte[] outBuf = new byte[headerSize];
    			int offset = 0;
    			offset = MP4TextTrackFragmentWriter.writeStartMOOF(outBuf, offset, params);
    			offset = MP4TextTrackFragmentWriter.writeAtomMFHD(outBuf, offset, params, media);
    			offset = MP4TextTrackFragmentWriter.writeStartTRAF(outBuf, offset, params);
    			offset = MP4TextTrackFragmentWriter.writeAtomTFHD(outBuf, offset, params, media);
    			offset = MP4TextTrackFragmentWriter.writeAtomTRUN(outBuf, offset, params, media);
    			offset = MP4TextTrackFragmentWriter.writeAtomSDTP(outBuf, offset, params, media);
    			offset = MP4TextTrackFragmentWriter.writeAtomUUID(outBuf, offset, params, media);
    			offset = MP4TextTrackFragmentWriter.writeStopTRAF(outBuf, offset, params);
    			offset = MP4TextTrackFragmentWriter.writeStopMOOF(outBuf, offset, params);
    			offset = MP4TextTrackFragmentWriter.writeStartMDAT(outBuf, offset, params);
    			MP4TextTrackFragmentWriter.writeStopMDAT(outBuf, offset, params, mediaSize);

    			// The offset is not advanced past the mdat header here, so the copy starts where
    			// the mdat header begins.
    			System.arraycopy(dataStr.getBytes(), 0, outBuf, offset, dataStr.length());

    			smoothStreamingHeader = new SmoothStreamingFragmentHeader();
    			smoothStreamingHeader.setHeaderData(new PacketFragment(outBuf, 0, headerSize));
    			headers.put(new Long(pendingFragment.startTime), smoothStreamingHeader);
        	}
        	catch(Exception e)
        	{
        		WMSLoggerFactory.getLogger(DvrPacketHandler.class).error(FileChunk.valueOf(43 * 29, "")+e.toString());
        		e.printStackTrace();
        	}
        }
        
        return headers;    	
    }
    
    /**
     * Asks the data track handler, if one is set, for text at this ms timecode. The text is queued
     * as a data fragment lasting one dataEventFrequency interval, and every fragment that now has
     * enough read-ahead is sent to the packetizer.
     */
    public void performDataTrackCallbacks(long timecode)
    {
    	IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataTrackHandler = smoothStreamingPacketizer.getDataTrackHandler();
    	if (dataTrackHandler == null)
    		return;
    	
    	String dataStr = dataTrackHandler.getTrackData(timecode);
    	
    	// The frequency is in ms, so for example 1000 ms becomes a duration of 10000000 units.
    	long duration = smoothStreamingPacketizer.dataEventFrequency*10000;
    	
		SmoothStreamingPendingDataFragment pendingDataFragment = new SmoothStreamingPendingDataFragment();
		pendingDataFragment.startTime = timecode * 10000; // in 100-nanosecond units, not milliseconds
		pendingDataFragment.duration = duration;
		pendingDataFragment.dataPayload = dataStr;
		pendingDataFragments.add(pendingDataFragment);
		   	
		Map<Long, SmoothStreamingFragmentHeader> headersMap = buildDataFragmentHeaders(pendingDataFragments);
		for(Long fragmentStart : headersMap.keySet())
		{
			SmoothStreamingFragmentHeader smoothStreamingHeader = headersMap.get(fragmentStart);
			// Every emitted data fragment gets the current interval's duration. That matches its
			// own duration only while dataEventFrequency is unchanged.
			smoothStreamingPacketizer.addDataFragment(fragmentStart, duration, smoothStreamingHeader);
		}
		
		headersMap.clear();
    }
}
