/*
 * Reads an H.264 MP4 file for segmented HTTP streaming in two phases. indexFile reads track
 * durations, sizes and dimensions, then walks the video key frames to split the play range into
 * index items of about the configured segment length, or into fixed time slices when the file has
 * no key frames. fillChunk later fills one chunk per index item with RTMP-tagged audio, video and
 * data packets, starting from the item's key frame or from its start time. It writes straight into
 * the chunk, or, when the index has a transcoder session, collects packets, hands them to the
 * transcoder and then writes them. Every phase moves the shared cursor while holding the inherited
 * lock, and settings are read once on the first indexFile call.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReadOptimizer;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPCryptoHolder;
import com.lanteza.wms.httpstreamer.model.IHTTPCryptoHolder;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264HTTPBase;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseHTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.H264StreamPosition;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.ArrayList;
import java.util.List;

public class MediaReaderH264SanJose extends MediaReaderH264HTTPBase implements IMediaReaderSanJose
{

    /**
     * Milliseconds subtracted from the segment target when deciding to cut, so a key frame
     * slightly early still closes a segment: with the defaults a cut happens once 2000 - 150 =
     * 1850 ms have passed.
     */
    private int indexSlack = 150;
    /**
     * Target segment length in milliseconds. The key frame index cuts near it, the audio-only
     * index slices by it exactly, and the fill methods use half of it to decide whether the cursor
     * must be repositioned.
     */
    private int indexSegmentDuration = 2000;
    /**
     * Window in milliseconds around the requested play start inside which a key frame is taken as
     * the first segment's start instead of falling back to the key frame before it.
     */
    private int startTolerance = 500;
	/**
	 * True until loadSettings has run once. It is never set back, so settings are read at most
	 * once per reader.
	 */
	private boolean settingsPending = true;
	/**
	 * When true, each fill call creates a read optimizer that queues audio and video frame reads
	 * and completes them at flushReads, instead of seeking the file stream for each frame.
	 */
	private boolean useReadOptimizer = false;
	/**
	 * Buffer size in bytes handed to the read optimizer; the default 49152 is 48 KiB.
	 */
	private int readBufferSize = 49152;

    /**
     * Sets cursor type 0 and then hands the path and token unchanged to the base open.
     */
    @Override
    public void open(String filePath, String token)
    {
        setCursorType(0);
        
    	super.open(filePath,token);
    }
    
	/**
	 * Reads each setting from the application properties first and then from the HTTP streamer
	 * properties, passing the first result as the default to the second call, so a streamer-level
	 * value wins, an application value comes next, and the field default stays when neither is
	 * set. Values come from the index item's application context; without one every field keeps
	 * its default.
	 */
	private final void loadSettings(HTTPStreamerSanJoseIndexItem indexItem)
	{
		if(settingsPending)
		{
			IHTTPStreamerApplicationContext appCtx = indexItem.getIndex().getApplicationContext();
			if(appCtx != null)
			{
				WMSProperties appProperties = appCtx.getProperties();
				WMSProperties props = appCtx.getAppInstance().getHTTPStreamerProperties();
				
				// The second call of each pair takes the first call's result as its default, so it
				// overrides only when its own key is present.
				indexSlack = appProperties.getPropertyInt(FileChunk.valueOf(-15 - 52, ""),indexSlack);
				indexSlack = props.getPropertyInt(Base64.insert("", 436 / 99),indexSlack);
		
				startTolerance = props.getPropertyInt(Base64.insert("", 14 + 109),startTolerance);

				indexSegmentDuration = appProperties.getPropertyInt(FileChunk.valueOf(53 * 19, ""),indexSegmentDuration);
				indexSegmentDuration = props.getPropertyInt(FileChunk.valueOf(-28 - 60, ""),indexSegmentDuration);

				// useReadOptimizer is read under four keys in turn, each read keeping the previous
				// value when its key is absent, so the last key present decides.
				useReadOptimizer = appProperties.getPropertyBoolean(Base64.insert("", 19 * 37),useReadOptimizer);
				useReadOptimizer = props.getPropertyBoolean(FileChunk.valueOf(1275 / 192, ""),useReadOptimizer);
				useReadOptimizer = appProperties.getPropertyBoolean(FileChunk.valueOf(28 - 6, ""),useReadOptimizer);
				useReadOptimizer = props.getPropertyBoolean(FileChunk.valueOf(13 - 12, ""),useReadOptimizer);
				readBufferSize = appProperties.getPropertyInt(Base64.insert("", 764 / 166),readBufferSize);
				readBufferSize = props.getPropertyInt(Base64.insert("", 99 - 16),readBufferSize);
			}
			
			// Cleared even when there was no application context, so a missing context is never
			// retried and the defaults stay for this reader's lifetime.
			settingsPending = false;
		}
	}

	/**
	 * Fills the index item with the file's duration, combined bitrate, dimensions, AVC level and
	 * profile, metadata and MIME type, then adds one segment item per chunk. Segments come from
	 * the video key frames when there are any and from fixed time slices otherwise. An exception
	 * while indexing is logged and not rethrown, so the item keeps only what was set before the
	 * failure.
	 */
	public void indexFile(HTTPStreamerSanJoseIndexItem indexItem)
	{
		loadSettings(indexItem);
		
		synchronized(lock)
		{
			try
			{

				// Values of -1 mark "not found" and are filtered out before being stored, so the
				// index item keeps its own defaults for them.
				QTAtommoov moov = container.getMoovAtom();
				double audioDur = 0.0;
				double videoDur = 0.0;
				int audioBitrate = 0;
				int videoBitrate = 0;
				int width = -1;
				int height = -1;
				int displayWidth = -1;
				int displayHeight = -1;
				int avcLevel = -1;
				int avcProfile = -1;
				// Default MIME type. It is replaced only when the file has no video track.
				String mimeType = FileChunk.valueOf(17 * 23, "");

				// audio
				QTAtomtrak audioTrak = moov.getAudioTrack(trackIndexAudio);
				if(audioTrak != null)
				{
					// Track duration divided by the media timescale gives seconds: a duration of
					// 441000 at timescale 44100 is 10 s.
					long rate = audioTrak.getMdiaAtom().getTimescale();
					audioDur = (double)audioTrak.getMdiaAtom().getDuration()/(double)rate;
					long trackSize = cursor.audioGetTotalTrackSize();
                    if(audioDur >= 0) 
                    {
                        // Bits per second from total track bytes: 1,000,000 bytes over 40 s gives
                        // 8,000,000 / 40 = 200,000.
                        audioBitrate = (int)Math.round((double)(trackSize*8)/audioDur);
                    }
                    // Stored on the base class; the fill methods read these flags to decide
                    // whether to collect frames for PlayReady decryption.
                    super.isPlayReadyEncryptedAudio = audioTrak.isPlayReadySampleInfo();
				}

				// video
				QTAtomtrak videoTrak = moov.getVideoTrack(trackIndexVideo);
				if(videoTrak != null)
				{
					// Frame size, display size and AVC level and profile all come from the sample
					// table of the selected video track.
					QTAtomstbl stbl = videoTrak == null ? null : videoTrak.getMdiaAtom().getMinfAtom().getStblAtom();
					long rate = videoTrak.getMdiaAtom().getTimescale();
					videoDur = (double)videoTrak.getMdiaAtom().getDuration()/(double)rate;
					long trackSize = cursor.videoGetTotalTrackSize();
                    if(videoDur >= 0) 
                    {
                        videoBitrate = (int)Math.round((double)(trackSize*8)/videoDur);
                    }
                    super.isPlayReadyEncryptedVideo = videoTrak.isPlayReadySampleInfo();

                    if(stbl != null)
                    {
    					width = stbl.getFrameWidth();
    					height = stbl.getFrameHeight();
    					displayWidth = stbl.getDisplayWidth();
    					displayHeight = stbl.getDisplayHeight();

    					AVCCData avcC = stbl.getAVCCData();
    					// Level and profile stay -1 when the sample table has no AVC
    					// configuration, so they are not stored on the item.
    					if(avcC != null)
    					{
    						avcLevel = avcC.getAvcLevel();
    						avcProfile = avcC.getAvcProfile();
    					}
                    }
				}
				else
				{
					// An audio-only file gets one of two MIME types, chosen by whether the audio
					// codec id is 2.
					if(audioCodec == 2)
						mimeType = FileChunk.valueOf(51 * 49, "");
					else
						mimeType = Base64.insert("", 21 * 37);
				}
				
				// The metadata string is stored only when the utility returns one; otherwise the
				// item keeps whatever it had.
				String metaData = SanJoseHTTPStreamerUtils.extractMetaDataString(this);
				if(metaData != null)
					indexItem.setMetaData(metaData);

				// duration is the inherited file duration in milliseconds, the same unit as the
				// segment timecodes compared against it below.
				indexItem.setDuration(duration);
				// Sum of the audio and video estimates; a missing track contributes 0.
				indexItem.setCalculatedBitrate(audioBitrate + videoBitrate);
				// Only positive values are stored, so the -1 sentinels and zero sizes leave the
				// item's defaults in place.
				if(width > 0)
					indexItem.setWidth(width);
				if(height > 0)
					indexItem.setHeight(height);
				if(displayWidth > 0)
					indexItem.setDisplayWidth(displayWidth);
				if(displayHeight > 0)
					indexItem.setDisplayHeight(displayHeight);
				if(avcLevel > 0)
					indexItem.setAvcLevel(avcLevel);
				if(avcProfile > 0)
					indexItem.setAvcProfile(avcProfile);
				
				indexItem.setMimeType(mimeType);
				
				// A play start or play duration of 0 or less counts as unset: indexing then starts
				// at the first key frame or at time 0 and runs to the end of the file.
				long playStart = indexItem.getPlayStart();
				long playDuration = indexItem.getPlayDuration();

				// Key frame path: each segment runs from one key frame to the key frame that
				// starts the next segment, so every chunk can begin with a decodable frame.
				int videoKeyFrameCount = cursor.getVideoKeyFrameCount();
				if(videoKeyFrameCount > 0)
				{
					// videoSample1 and startTimecode hold the start of the segment being built;
					// videoSample0 and startTimecode0 remember the last key frame seen before the
					// requested play start.
					boolean startFound = false;
					long startTimecode = 0L;
					long videoSample0 = 0L;
					long startTimecode0 = 0L;
					long videoSample1 = 0L;
					int frameCnt = 0;
					// Stays true unless the play duration cuts the loop short; the trailing
					// segment after the loop is added only in that case.
					boolean endWasReached = true;
					for (int i=0; i<videoKeyFrameCount; i++)
					{
						long videoSample = cursor.getVideoKeyFrameSample(i);
						// Negative key frame sample numbers are skipped without affecting any
						// segment state.
						if (videoSample >= 0)
						{
							long timecode = cursor.videoSampleToTimecode(videoSample);
							long time = cursor.videoTimecodeToTimeMillis(timecode);
							
							// Start search for a positive play start. Key frames before it are
							// remembered and skipped. The first key frame at or after it starts
							// the first segment if it lies within startTolerance; otherwise the
							// remembered earlier key frame is used so the start is not later than
							// requested. Example with playStart 10000 and tolerance 500: with key
							// frames at 8000 and 10300 the start is 10300; with 8000 and 12000 it
							// falls back to 8000. With no earlier key frame the fallback is time
							// 0, sample 0.
							if(!startFound && playStart > 0)
							{
								if(time < playStart)
								{
									startTimecode0 = time;
									videoSample0 = videoSample;
									continue;
								}
								else if(Math.abs(time - playStart) < startTolerance)
								{
									startTimecode = time;
									videoSample1 = videoSample;
								}
								else
								{
									startTimecode = startTimecode0;
									videoSample1 = videoSample0;
								}
							}
							// Also reached at once when no play start is set; the first segment
							// then starts at timecode 0 and sample 0.
							startFound = true;

							// Play end reached: one final segment from the current start, with its
							// stop clamped to the file duration, is added and indexing stops. A
							// last video sample of -2 makes the fill methods stop this segment by
							// time instead of by key frame.
							if(playDuration > 0 && time >= (playStart + playDuration))
							{
								HTTPStreamerSanJoseIndexItemH264 newItem = new HTTPStreamerSanJoseIndexItemH264();
								newItem.setIndex(++frameCnt);
								newItem.setStartTimecode(startTimecode);
								newItem.setStopTimecode(Math.min(playStart + playDuration, duration));
								newItem.setStartVideoSample(videoSample1);
								newItem.setLastVideoSample(-2);
								indexItem.addIndexItem(newItem);
								endWasReached = false;

								break;
							}

					        // Cut when this key frame is at least indexSegmentDuration -
					        // indexSlack past the segment start. With defaults and key frames
					        // every 1000 ms from 0: at 1000 the gap is 1000 < 1850, at 2000 it is
					        // 2000 >= 1850, so [0, 2000] is added and the next segment starts at
					        // 2000. After a fallback start the first check can cut at once: a
					        // start at 8000 and a key frame at 12000 give 4000 >= 1850, so [8000,
					        // 12000] is added straight away.
					        if ((time-startTimecode) >= (indexSegmentDuration-indexSlack))
					        {
					        	HTTPStreamerSanJoseIndexItemH264 newItem = new HTTPStreamerSanJoseIndexItemH264();
					        	newItem.setIndex(++frameCnt);
					        	newItem.setStartTimecode(startTimecode);
					        	newItem.setStopTimecode(time);
					        	newItem.setStartVideoSample(videoSample1);
					        	// The last video sample is the key frame that opens the next
					        	// segment; the fill methods stop when the cursor's video sample
					        	// reaches it, so it is not written into this chunk.
					        	newItem.setLastVideoSample(videoSample);
								indexItem.addIndexItem(newItem);
			                    startTimecode = time;
			                    videoSample1 = videoSample;
					        }
						}
					}
					
					// Trailing segment from the last cut to the clamped play end or the file end.
					// Its last video sample of -1 lets the fill methods run until the cursor
					// reaches the end of the file.
					if(endWasReached && videoKeyFrameCount > 0)
					{
						HTTPStreamerSanJoseIndexItemH264 newItem = new HTTPStreamerSanJoseIndexItemH264();
						newItem.setIndex(++frameCnt);
						newItem.setStartTimecode(startTimecode);
						if(playDuration > 0)
							newItem.setStopTimecode(Math.min(playStart+playDuration, duration));
						else
							newItem.setStopTimecode(duration);
						
						newItem.setStartVideoSample(videoSample1);
						newItem.setLastVideoSample(-1);
						indexItem.addIndexItem(newItem);
					}
				}
				else
				{
					// No key frames: the play range is cut into fixed slices of
					// indexSegmentDuration, the last one shorter. Duration 5000 with segments of
					// 2000 gives [0, 2000], [2000, 4000] and [4000, 5000]. Start sample -1 sends
					// these items to the time-based fill path.
					int frameCnt = 0;
					long start = 0;
					
					if(playStart > 0)
						start = playStart;
					
					long end = duration;
					if(playDuration > 0)
						end = Math.min(duration,playStart+playDuration);
					
					while(true)
					{
						long chunkDuration = indexSegmentDuration;
						// The last slice is clipped to the end. If the start already lies at or
						// past the end, chunkDuration is 0 or negative and no item is added.
						if((start+chunkDuration) > end)
							chunkDuration = end-start;

						if(chunkDuration <= 0)
							break;
						
						HTTPStreamerSanJoseIndexItemH264 newItem = new HTTPStreamerSanJoseIndexItemH264();
						newItem.setIndex(++frameCnt);
						newItem.setStartTimecode(start);
						newItem.setStopTimecode(start+chunkDuration);
						newItem.setStartVideoSample(-1);
						newItem.setLastVideoSample(-1);
						indexItem.addIndexItem(newItem);
						
						start += chunkDuration;
						if(start >= end)
							break;
					}
				}
				
				// Registers the file's length and its duration in seconds with the streamer
				// session under the stream name; skipped when the index has no session.
				IHTTPStreamerSession httpStreamerSession = indexItem.getIndex().getHttpStreamerSession();
				if(httpStreamerSession != null)
				{
					HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(indexItem.getStreamName(), length, (double)duration/1000.0);
					httpStreamerSession.putFileInfo(indexItem.getStreamName(), fileInfo);
				}
				
			}
			catch(Exception e)
			{
				// Logged only; items added before the failure stay on the index item.
				WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(FileChunk.valueOf(-3 - 41, "")+e.toString());
			}
			
		}
	}
	
	/**
	 * Stamps the session with the current wall-clock time. The fill loops call it once per sample.
	 */
	private final void touchSession(IHTTPStreamerSession httpStreamerSession)
	{
		if(httpStreamerSession != null)
			httpStreamerSession.touch(System.currentTimeMillis());
	}


	/**
	 * Chooses the fill path: with a transcoder session on the index, packets are collected and
	 * passed through the transcoder; otherwise they are read and written straight into the chunk.
	 */
	public void fillChunk(HTTPStreamerSanJoseIndexItem httpIndex, IHTTPStreamerSanJoseIndexItem indexItem, LiveStreamPacketizerSanJoseChunk sanJoseChunk)
	{
		TranscoderVODSession transcoderSession = null;
		IHTTPStreamerSanJoseIndex httpIndex2 = httpIndex.getIndex();		
		if(httpIndex2 != null)
			transcoderSession = httpIndex2.getTranscoderSession();
		
		if(transcoderSession != null)
			fillChunkTranscode(httpIndex, indexItem, sanJoseChunk);
		else
			fillChunkFromFile(httpIndex, indexItem, sanJoseChunk);
	}
	
    /**
     * Same sample walk as fillChunkFromFile, but every packet is first collected as an AMFPacket.
     * The list is then handed to the transcoder session and finally written into the chunk as RTMP
     * header, block and footer. The three stages have separate try blocks, so a failure in reading
     * or transcoding is logged and the later stages still run with whatever packets were
     * collected.
     */
    public void fillChunkTranscode(HTTPStreamerSanJoseIndexItem httpIndex, IHTTPStreamerSanJoseIndexItem indexItem, LiveStreamPacketizerSanJoseChunk sanJoseChunk)
    {
        IHTTPStreamerSession httpStreamerSession = null; 
        IHTTPStreamerSanJoseIndex httpIndex2 = httpIndex.getIndex();
        if(httpIndex2 != null)
        	httpStreamerSession = httpIndex2.getHttpStreamerSession();

        // A new optimizer is made for each call. Audio and video frame arrays handed to it are
        // marked successful without a length check, and their contents depend on the flushReads
        // call after the loop.
        IRandomAccessReadOptimizer ra = null;
        if(useReadOptimizer)
        {
            ra = RandomAccessReaderFactory.createInstanceOptimizer(appInstance, randomAccessReadOptimizerClass, videoFileStream);
            ra.setBufferSize(readBufferSize);
            ra.setContextStr(Base64.insert("", 229 / 45)+stream.getContextStr());
        }

        // Stays null for unencrypted tracks, which skips all holder collection and the
        // decryptPlayReady call.
        List<IHTTPCryptoHolder> httpCryptoHolderList = null;
        if (isPlayReadyEncryptedAudio || isPlayReadyEncryptedVideo)
        {
            httpCryptoHolderList = new ArrayList<>();
        }

        synchronized(lock)
        {
        	List<AMFPacket> amfPackets = new ArrayList<AMFPacket>();
        	
            try
            {
                // The chunk's start and duration come from the index item, not from the samples
                // actually written.
                long chunkStartTime = indexItem.getStartTimecode();
                long chunkStopTime = indexItem.getStopTimecode();
                long startVideoSample = ((HTTPStreamerSanJoseIndexItemH264)indexItem).getStartVideoSample();
                long lastVideoSample = ((HTTPStreamerSanJoseIndexItemH264)indexItem).getLastVideoSample();
                
                sanJoseChunk.setStartTimecode(chunkStartTime);
                sanJoseChunk.setDuration(chunkStopTime-chunkStartTime);
                
                // Key frame path: the item carries a start video sample from the key frame index.
                if(startVideoSample >= 0)
                {               	
                	// Repositions only when the cursor is not already on the start sample, so
                	// consecutive chunks go on from where the previous fill stopped without
                	// seeking.
                	if (cursor.getVideoSample() != startVideoSample)
                    {
                        // The start key frame's time in milliseconds is mapped to the audio sample
                        // at that time, and its timecode is read back so the alignment check below
                        // uses the sample's real time.
                        long videoTimecode = cursor.videoSampleToTimecode(startVideoSample);
                        long videoTime = cursor.videoTimecodeToTimeMillis(videoTimecode);
                        
                        long audioTimecode = cursor.audioTimeMillisToTimecode(videoTime);
                        long audioSample = cursor.audioTimecodeToSample(audioTimecode);
                        audioTimecode = cursor.audioSampleToTimecode(audioSample);

                        long dataTimecode = cursor.dataTimeMillisToTimecode(videoTime);
                        long dataSample = cursor.dataTimecodeToSample(dataTimecode);
                        // Scans at most 10 data samples forward for the first one at or after the
                        // video time. If a next sample is missing, the data position becomes -1,
                        // and if 10 steps are not enough the tenth sample after the first one
                        // found is kept.
                        if(dataSample >= 0)
                        {
                            for(int j = 0; j < 10; j++)
                            {
                                dataTimecode = cursor.dataSampleToTimecode(dataSample);
                                long dataTime = cursor.dataTimecodeToTimeMillis(dataTimecode);
                                if(dataTime >= videoTime)
                                    break;
                                if(!cursor.getDataSampleValid(dataSample + 1))
                                {
                                    dataSample = -1;
                                    break;
                                }
                                dataSample++;
                            }

                        }

                        // If the chosen audio sample starts before the key frame time, the next
                        // audio sample is used when it exists.
                        if(cursor.audioTimecodeToTimeMillis(audioTimecode) < videoTime)
                        {
                            if(cursor.getAudioSampleValid(audioSample + 1))
                            {
                                audioSample++;
                                audioTimecode = cursor.audioSampleToTimecode(audioSample);
                            }
                        }
                        
                        // Moves all three tracks at once and clears the at-end flags of audio and
                        // video so the walk can restart after an earlier chunk ran to the end.
                        setStreamPosition(new H264StreamPosition(audioSample, startVideoSample, dataSample));
                        
                        cursor.resetVideoAtEnd();
                        cursor.resetAudioAtEnd();
                    }
                                        
                    // -1 matches no sample description, so the first audio and the first video
                    // sample of each chunk always emit their codec configuration.
                    long lastAudioSampleDescNum = -1;
                    long lastVideoSampleDescNum = -1;

                    while(true)
                    {
                    	
                        // Values of the current sample, read before moveNextSample changes them.
                        int currentType = cursor.getCurrentType();
                        long currentAbsoluteTimecode = cursor.getTimeMillis();
                        long nextSample = cursor.getSample();
                        long currentSampleDescNum = cursor.getSampleDesc();
                        
                        touchSession(httpStreamerSession);
                        
                        boolean writePacket = true; 
                        int amfDataPrefixLen = 1;
                        int compSizeMillis = 0;
                        switch(currentType)
                        {
                        // Audio: on a new sample description a config packet is added, prefixed by
                        // the first byte and 0, while media packets use 1 as their second byte.
                        case 8: // audio
                            if(lastAudioSampleDescNum != currentSampleDescNum)
                            {
                            	byte[] data = getAudioCodecConfig(currentSampleDescNum);
                            	if(data != null)
                            	{
                            		byte[] amfDataPrefix = new byte[2];
                            		amfDataPrefix[0] = getFirstByte(cursor);
                            		amfDataPrefix[1] = 0;
                            		
                            		AMFPacket amfPacket = new AMFPacket(currentType, 1, amfDataPrefix.length+data.length);
                            		amfPacket.addData(amfDataPrefix, 0, amfDataPrefix.length);
                            		amfPacket.addData(data, 0, data.length);
                            		amfPacket.setAbsTimecode(currentAbsoluteTimecode);
                            		amfPackets.add(amfPacket);
                            	}

                                lastAudioSampleDescNum = currentSampleDescNum;
                            }
                            
                            // Audio codec 10 gets a two-byte prefix (first byte plus 1); other
                            // audio codecs get only the first byte.
                            if(audioCodec == 10)
                        		amfDataPrefixLen++;  // AAC adds an extra byte

                            break;
                        // Video: on a new sample description a config packet prefixed with 23 and
                        // four zero bytes is added ahead of the frames that use it.
                        case 9: // video
                            if(lastVideoSampleDescNum != currentSampleDescNum)
                            {
                            	byte[] data = getVideoCodecConfig(currentSampleDescNum);
                            	if(data != null)
                            	{
                            		byte[] amfDataPrefix = new byte[5];
                            		amfDataPrefix[0] = 23;
                            		amfDataPrefix[1] = 0;
                            		amfDataPrefix[2] = 0;
                            		amfDataPrefix[3] = 0;
                            		amfDataPrefix[4] = 0;
                            		
                            		AMFPacket amfPacket = new AMFPacket(currentType, 1, amfDataPrefix.length+data.length);
                            		amfPacket.addData(amfDataPrefix, 0, amfDataPrefix.length);
                            		amfPacket.addData(data, 0, data.length);
                            		amfPacket.setAbsTimecode(currentAbsoluteTimecode);
                            		amfPackets.add(amfPacket);
                            	}
                            	
                            	lastVideoSampleDescNum = currentSampleDescNum;
                            }
                            
                            // Video frames get a 5-byte prefix: first byte, 1, and a 24-bit
                            // composition offset. An offset of 40 ms gives 0, 0, 40; -40 keeps its
                            // low 24 bits as 0xFF, 0xFF, 0xD8.
                            amfDataPrefixLen += 4;
                            // add composition time for video packets
                            compSizeMillis = cursor.getCTTSMillis();
                            break;
                        // Data samples: the one at onMetadataSample is skipped, since indexFile
                        // already sets the file's metadata on the index item. Types that match no
                        // case still write with a one-byte prefix, because there is no default
                        // here.
                        case 15:
                        case 18: // data
                        	if(onMetadataSample>=0 && nextSample == onMetadataSample)
                        	{
                        		writePacket = false;
                        	}
                            break;
                        }
                        
                        if(writePacket)
                        {
                            // Zero-size samples are skipped but the cursor still advances below.
                            long filePosition = cursor.getFileLoc();
                            int chunkSize = (int)cursor.getSize();

                            if(chunkSize > 0)
                            {
                            	boolean success = false;
                                byte []chunkData = null;
                                byte[] frame = null;
                                
                            	// Data samples are always read directly under the file stream's
                            	// monitor, never through the optimizer. They get no prefix and are
                            	// replaced by the handler's AMF output when it returns one;
                            	// otherwise the raw bytes are kept.
                            	if(currentType == 18 || currentType == 15)
                            	{
                            		chunkData = new byte[0];
                            		frame = new byte[chunkSize];
                            		
                                    int readLen = 0;
                                    // The file stream is shared with other readers, so seek and
                                    // read stay together under its monitor to keep another thread
                                    // from moving the position in between.
                                    synchronized(videoFileStream) 
                                    {
                                        videoFileStream.seek(filePosition);
                                        readLen = videoFileStream.read(frame, 0, chunkSize);                         
                                    }

                                    if(chunkSize == readLen)
                                    {
                                        QTAtomtrak dataTrak = container.getMoovAtom().getDataTrack(trackIndexData);
                                        byte[] amfData = dataDataToAMFHandler.dataDataToAMF(dataTrak, frame, 0, frame.length);
                                        if(amfData != null)
                                        	frame = amfData;
                                        
                                        success = frame != null;
                                    }
                            	}
                            	else
                            	{
                            		// Builds the prefix sized by type: 1 byte for most audio, 2
                            		// for codec 10 audio, 5 for video.
                            		chunkData = new byte[amfDataPrefixLen];
                            		chunkData[0] = getFirstByte(cursor);
                            		
                                    if(amfDataPrefixLen > 1)
                                    	chunkData[1] = 1;
                                    
                                    if(amfDataPrefixLen > 2)
                                    {
                                        chunkData[2] = (byte)((compSizeMillis>>16) & 0xff);
                                        chunkData[3] = (byte)((compSizeMillis>>8) & 0xff);
                                        chunkData[4] = (byte)(compSizeMillis & 0xff);
                                    }
                                	
                                	frame = new byte[chunkSize];
                                	if(ra != null)
                                	{
                                		ra.addRequest(filePosition, chunkSize, frame, 0);
                                		success = true;
                                	}
                                	else
                                	{                                	
                                        int readLen = 0;
                                        synchronized(videoFileStream) 
                                        {
                                            videoFileStream.seek(filePosition);
                                            readLen = videoFileStream.read(frame, 0, chunkSize);                         
                                        }

                                        // Without the optimizer a short read drops the frame, and
                                        // only a full read of chunkSize bytes is packed.
                                        success = (chunkSize == readLen);
                                	}
                            	}
                            	
                            	if(success)
                            	{
                            		AMFPacket amfPacket = new AMFPacket(currentType, 1, chunkData.length+frame.length);
                            		amfPacket.addData(chunkData, 0, chunkData.length);
                            		amfPacket.addData(frame, 0, frame.length);
                            		amfPacket.setAbsTimecode(currentAbsoluteTimecode);
                            		amfPackets.add(amfPacket);
                            		
                                    // Only audio and video frames are queued for decryption; data
                                    // frames never are.
                                    if(httpCryptoHolderList != null)
                                    {
                                        if(currentType == 8 || currentType == 9)
                                        {
                                            httpCryptoHolderList.add(new HTTPCryptoHolder(nextSample, currentType, frame, 0, frame.length));
                                        }
                                    }
                            	}
                            }
                        }

                        // Advance, then stop at file end. A last video sample of -2 stops once the
                        // next sample's time passes the chunk stop; a value of 0 or more stops
                        // when the cursor's video sample reaches the next segment's key frame; -1
                        // runs to the end of the file.
                        cursor.moveNextSample();

                        if(cursor.isAtEnd())
                        	break;
                        
                        long nextVideoSample = cursor.getVideoSample();

                        if(lastVideoSample == -2)
                        {
                            if(cursor.getTimeMillis() > chunkStopTime)
                                break;
                        }
                        else if(lastVideoSample >= 0)
                        {
                            if(nextVideoSample >= lastVideoSample)
                                break;
                        }
                    }
                    
                    // Queued reads are completed before the decrypt step is handed the frame
                    // arrays.
                    if(ra != null)
                        ra.flushReads();
                    
                    if(httpCryptoHolderList != null)
                        decryptPlayReady(httpCryptoHolderList);                    
                }
                else
                {
                    // Time-based path for items without a start video sample: stream mode 2 when
                    // the audio codec is 2, otherwise 3.
                    sanJoseChunk.setStreamMode((audioCodec == 2 ? 2 : 3));
                    
                    // The cursor is kept when it lies in [chunk start, chunk start + half a
                    // segment) and is repositioned otherwise; a cursor at the end counts as time
                    // 0. With a chunk start of 4000 and segments of 2000, 4500 is kept, while 3900
                    // and 5000 are moved.
                    long pos = cursor.isAtEnd()?0:cursor.getTimeMillis();
                    if(pos < chunkStartTime || pos >= (chunkStartTime+indexSegmentDuration/2))
                    {
                        // Only audio and data are positioned; the data cursor is aligned to the
                        // audio time found here.
                        long tc = cursor.audioTimeMillisToTimecode(chunkStartTime);
                        long s = cursor.audioTimecodeToSample(tc);
                        long audioTime = cursor.audioTimecodeToTimeMillis(s);
                        cursor.setAudioSample(s);

                        tc = cursor.dataTimeMillisToTimecode(audioTime);
                        s = cursor.dataTimecodeToSample(tc);
                        if(s >= 0)
                        {
                            // Same bounded forward scan as in the key frame path: at most 10 steps
                            // to the first data sample at or after the audio time.
                            for(int i = 0; i < 10; i++)
                            {
                                tc = cursor.dataSampleToTimecode(s);
                                long time = cursor.dataTimecodeToTimeMillis(tc);
                                if(time >= audioTime)
                                    break;
                                if(!cursor.getDataSampleValid(s + 1))
                                {
                                    s = -1;
                                    break;
                                }
                                s++;
                            }

                        }

                        // With no matching data sample the data track is set to its end, so the
                        // walk continues with audio only.
                        if(s >= 0)
                            cursor.setDataSample(s);
                        else
                            cursor.setDataAtEnd();
                    }
                    
                    long lastAudioSampleDescNum = -1;
                    
                    while(true)
                    {
                    	
                        int currentType = cursor.getCurrentType();
                        long currentAbsoluteTimecode = cursor.getTimeMillis();
                        long currentTime = cursor.getTimeScaled(90000);
                        long nextSample = cursor.getSample();
                        long currentSampleDescNum = cursor.getSampleDesc();
                        
                        touchSession(httpStreamerSession);
                        
                        boolean writePacket = true; 
                        int amfDataPrefixLen = 1;
                        int compSizeMillis = 0;
                        // Only audio and data are written on this path; the default case drops
                        // every other type, including video.
                        switch(currentType)
                        {
                        default:
                        	writePacket = false;
                        	break;
                        case 8: // audio
                            if(lastAudioSampleDescNum != currentSampleDescNum)
                            {
                            	byte[] data = getAudioCodecConfig(currentSampleDescNum);
                            	if(data != null)
                            	{
                            		byte[] amfDataPrefix = new byte[2];
                            		amfDataPrefix[0] = getFirstByte(cursor);
                            		amfDataPrefix[1] = 0;
                            		
                            		AMFPacket amfPacket = new AMFPacket(currentType, 1, amfDataPrefix.length+data.length);
                            		amfPacket.addData(amfDataPrefix, 0, amfDataPrefix.length);
                            		amfPacket.addData(data, 0, data.length);
                            		amfPacket.setAbsTimecode(currentAbsoluteTimecode);
                            		amfPackets.add(amfPacket);
                            	}

                                lastAudioSampleDescNum = currentSampleDescNum;
                            }
                            
                            if(audioCodec == 10)
                        		amfDataPrefixLen++;  // AAC adds an extra byte

                            break;
                        case 15:
                        case 18: // data
                        	if(onMetadataSample>=0 && nextSample == onMetadataSample)
                        	{
                        		writePacket = false;
                        	}
                            break;
                        }
                        
                        if(writePacket)
                        {
                            long filePosition = cursor.getFileLoc();
                            int chunkSize = (int)cursor.getSize();

                            if(chunkSize > 0)
                            {
                            	boolean success = false;
                            	byte[] chunkData = null;
                            	byte[] frame = null;
                                
                            	if(currentType == 18 || currentType == 15)
                            	{
                            		chunkData = new byte[0];
                            		frame = new byte[chunkSize];
                            		
                                    int readLen = 0;
                                    synchronized(videoFileStream) 
                                    {
                                        videoFileStream.seek(filePosition);
                                        readLen = videoFileStream.read(frame, 0, chunkSize);                         
                                    }

                                    if(chunkSize == readLen)
                                    {
                                        QTAtomtrak dataTrak = container.getMoovAtom().getDataTrack(trackIndexData);
                                        byte[] amfData = dataDataToAMFHandler.dataDataToAMF(dataTrak, frame, 0, frame.length);
                                        if(amfData != null)
                                        	frame = amfData;
                                        
                                        success = frame != null;
                                    }
                            	}
                            	else
                            	{
                            		chunkData = new byte[amfDataPrefixLen];
                            		chunkData[0] = getFirstByte(cursor);
                            		
                                    if(amfDataPrefixLen > 1)
                                    	chunkData[1] = 1;
                                    
                                    if(amfDataPrefixLen > 2)
                                    {
                                        chunkData[2] = (byte)((compSizeMillis>>16) & 0xff);
                                        chunkData[3] = (byte)((compSizeMillis>>8) & 0xff);
                                        chunkData[4] = (byte)(compSizeMillis & 0xff);
                                    }
                                	
                                	frame = new byte[chunkSize];
                                	if(ra != null)
                                	{
                                		ra.addRequest(filePosition, chunkSize, frame, 0);
                                		success = true;
                                	}
                                	else
                                	{                                	
                                        int readLen = 0;
                                        synchronized(videoFileStream) 
                                        {
                                            videoFileStream.seek(filePosition);
                                            readLen = videoFileStream.read(frame, 0, chunkSize);                         
                                        }

                                        success = (chunkSize == readLen);
                                	}
                            	}
                            	
                            	if(success)
                            	{
                            		AMFPacket amfPacket = new AMFPacket(currentType, 1, chunkData.length+frame.length);
                            		amfPacket.addData(chunkData, 0, chunkData.length);
                            		amfPacket.addData(frame, 0, frame.length);
                            		amfPacket.setAbsTimecode(currentAbsoluteTimecode);
                            		amfPackets.add(amfPacket);
                            		
                                    if(httpCryptoHolderList != null)
                                    {
                                        if(currentType == 8 || currentType == 9)
                                        {
                                            httpCryptoHolderList.add(new HTTPCryptoHolder(nextSample, currentType, frame, 0, frame.length));
                                        }
                                    }
                            	}
                            }
                        }

                        cursor.moveNextSample();
                        
                        if(cursor.isAtEnd())
                        	break;
                        
                        // Stops at the first sample whose time reaches the chunk's stop time, so
                        // that sample starts the next chunk.
                        if(cursor.getTimeMillis() >= chunkStopTime)
                            break;
                    }
                    
                    if(ra != null)
                        ra.flushReads();
                    
                    if(httpCryptoHolderList != null)
                        decryptPlayReady(httpCryptoHolderList);                
                }
                
            }
            catch(Exception e)
            {
                WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(FileChunk.valueOf(406 / 66, "")+e.toString());
                e.printStackTrace();
            }
            
            // The whole packet list is transcoded, with the index item's bitrate passed as a
            // string; nothing happens without a transcoder session.
            try
            {
            	IHTTPStreamerSanJoseIndex index = httpIndex.getIndex();
            	if(index != null)
            	{
            		TranscoderVODSession transcoderSession = index.getTranscoderSession();
            		if(transcoderSession != null)
            		{
                        transcoderSession.transcode(httpIndex.getBitrate() + "", amfPackets);
            		}
            	}

            }
            catch(Exception e)
            {
                WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(FileChunk.valueOf(55 + 60, "")+e.toString());
                e.printStackTrace();
            }
                        
            // Each packet goes into the chunk as RTMP header, data block and footer, all with the
            // packet's size and its absolute timecode.
            try
            {
            	int chunkLen = amfPackets.size();
            	for(int i=0; i<chunkLen; i++)
            	{
                    AMFPacket frame = amfPackets.get(i);
                    int size = frame.getSize();
                    sanJoseChunk.addRTMPHeader(frame.getType(),size, frame.getAbsTimecode());
                    sanJoseChunk.addBlock(frame.getData(),0,size);
                    sanJoseChunk.addRTMPFooter(size);
            	}
            }
            catch(Exception e)
            {
                WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(Base64.insert("", 7 + 40)+e.toString());
                e.printStackTrace();
            }

        }
    }

	/**
	 * Walks the same samples as fillChunkTranscode, but writes each packet straight into the chunk
	 * as it is read, with no intermediate list or transcoding step. Exceptions are logged, leaving
	 * the chunk with whatever was written before the failure.
	 */
	public void fillChunkFromFile(HTTPStreamerSanJoseIndexItem httpIndex, IHTTPStreamerSanJoseIndexItem indexItem, LiveStreamPacketizerSanJoseChunk sanJoseChunk)
	{
        IHTTPStreamerSession httpStreamerSession = null; 
        IHTTPStreamerSanJoseIndex httpIndex2 = httpIndex.getIndex();
        if(httpIndex2 != null)
        	httpStreamerSession = httpIndex2.getHttpStreamerSession();
        
        IRandomAccessReadOptimizer ra = null;
        if(useReadOptimizer)
        {
        	// Created per call as in the transcode path; frames queued through it are completed
        	// only at flushReads after the loop.
        	ra = RandomAccessReaderFactory.createInstanceOptimizer(appInstance, randomAccessReadOptimizerClass, videoFileStream);
        	ra.setBufferSize(readBufferSize);
        	ra.setContextStr(Base64.insert("", 125 - 78)+stream.getContextStr());
        }
        
        List<IHTTPCryptoHolder> httpCryptoHolderList = null;
        if (isPlayReadyEncryptedAudio || isPlayReadyEncryptedVideo)
        {
        	httpCryptoHolderList = new ArrayList<IHTTPCryptoHolder>();
        }

        synchronized(lock)
		{
			try
			{
				long chunkStartTime = indexItem.getStartTimecode();
				long chunkStopTime = indexItem.getStopTimecode();
				long startVideoSample = ((HTTPStreamerSanJoseIndexItemH264)indexItem).getStartVideoSample();
				long lastVideoSample = ((HTTPStreamerSanJoseIndexItemH264)indexItem).getLastVideoSample();
	
				sanJoseChunk.setStartTimecode(chunkStartTime);
				sanJoseChunk.setDuration(chunkStopTime-chunkStartTime);

				// Key frame path, used when the index item has a start video sample.
				if(startVideoSample >= 0)
				{
					// Repositions only when the cursor is not already on the start key frame.
					if(cursor.getVideoSample() != startVideoSample)
					{
						long videoTimecode = cursor.videoSampleToTimecode(startVideoSample);
						long videoTime = cursor.videoTimecodeToTimeMillis(videoTimecode);
						
	                    long audioTimecode = cursor.audioTimeMillisToTimecode(videoTime);
	                    long audioSample = cursor.audioTimecodeToSample(audioTimecode);
	                    audioTimecode = cursor.audioSampleToTimecode(audioSample);
	                    
	                    long dataTimecode = cursor.dataTimeMillisToTimecode(videoTime);
	                    long dataSample = cursor.dataTimecodeToSample(dataTimecode);
	                    // Bounded forward scan of at most 10 data samples for the first one at or
	                    // after the video time, with -1 when a next sample is missing.
	                    if(dataSample >= 0)
	                    {
	                        for(int j = 0; j < 10; j++)
	                        {
	                            dataTimecode = cursor.dataSampleToTimecode(dataSample);
	                            long dataTime = cursor.dataTimecodeToTimeMillis(dataTimecode);
	                            if(dataTime >= videoTime)
	                                break;
	                            if(!cursor.getDataSampleValid(dataSample + 1))
	                            {
	                                dataSample = -1;
	                                break;
	                            }
	                            dataSample++;
	                        }
	                    }
	
	                    // The next audio sample is taken when the chosen one starts at or before
	                    // the key frame time; an audio sample exactly at that time is also stepped
	                    // over.
	                    if(cursor.audioTimecodeToTimeMillis(audioTimecode) <= videoTime)
	                    {
	                        if(cursor.getAudioSampleValid(audioSample + 1))
	                        {
	                            audioSample++;
	                            audioTimecode = cursor.audioSampleToTimecode(audioSample);
	                        }
	                    }
	
	                    // Sets all three track positions together and clears the audio and video
	                    // at-end flags before the walk.
	                    setStreamPosition(new H264StreamPosition(audioSample, startVideoSample, dataSample));
	                    
	                    cursor.resetVideoAtEnd();
	                    cursor.resetAudioAtEnd();
	                }
	
	                // -1 forces a codec configuration packet for the first audio and the first
	                // video sample of every chunk.
	                long lastAudioSampleDescNum = -1;
	                long lastVideoSampleDescNum = -1;

                    while(true)
                    {

                        int currentType = cursor.getCurrentType();
                        long currentAbsoluteTimecode = cursor.getTimeMillis();
                        long nextSample = cursor.getSample();
                        long currentSampleDescNum = cursor.getSampleDesc();
                        
                        boolean writePacket = true; 
                        int amfDataPrefixLen = 1;
                        int compSizeMillis = 0;
                        
						touchSession(httpStreamerSession);
						
                        switch(currentType)
                        {
                        case 8: // audio
                            if(lastAudioSampleDescNum != currentSampleDescNum)
                            {
                            	byte[] data = getAudioCodecConfig(currentSampleDescNum);
                            	if(data != null)
                            	{
                            		byte[] amfDataPrefix = new byte[2];
                            		amfDataPrefix[0] = getFirstByte(cursor);
                            		amfDataPrefix[1] = 0;
                            		
                            		// The config packet is written at once, in front of the audio
                            		// frames that follow it.
                            		sanJoseChunk.addRTMPHeader(currentType, amfDataPrefix.length+data.length, currentAbsoluteTimecode);
                            		sanJoseChunk.addBlock(amfDataPrefix, 0, amfDataPrefix.length);
                            		sanJoseChunk.addBlock(data, 0, data.length);
                            		sanJoseChunk.addRTMPFooter(amfDataPrefix.length+data.length);
                            	}

                                lastAudioSampleDescNum = currentSampleDescNum;
                            }
                            
                            if(audioCodec == 10)
                        		amfDataPrefixLen++;  // AAC adds an extra byte

                            break;
                        case 9: // video
                            if(lastVideoSampleDescNum != currentSampleDescNum)
                            {
                            	byte[] data = getVideoCodecConfig(currentSampleDescNum);
                            	if(data != null)
                            	{
                            		byte[] amfDataPrefix = new byte[5];
                            		amfDataPrefix[0] = 23;
                            		amfDataPrefix[1] = 0;
                            		amfDataPrefix[2] = 0;
                            		amfDataPrefix[3] = 0;
                            		amfDataPrefix[4] = 0;
                            		
                            		// Video config packet: prefix 23 and four zero bytes, then the
                            		// codec configuration bytes.
                            		sanJoseChunk.addRTMPHeader(currentType, amfDataPrefix.length+data.length, currentAbsoluteTimecode);
                            		sanJoseChunk.addBlock(amfDataPrefix, 0, amfDataPrefix.length);
                            		sanJoseChunk.addBlock(data, 0, data.length);
                            		sanJoseChunk.addRTMPFooter(amfDataPrefix.length+data.length);
                            	}
                            	
                            	lastVideoSampleDescNum = currentSampleDescNum;
                            }
                            
                            // A 5-byte prefix carrying the composition offset in its last three
                            // bytes, as in the transcode path.
                            amfDataPrefixLen += 4;
                            // add composition time for video packets
                            compSizeMillis = cursor.getCTTSMillis();
                            break;
                        case 15:
                        case 18: // data
                        	// Skips the onMetadataSample sample; any type that matches no case
                        	// writes with a one-byte prefix.
                        	if(onMetadataSample>=0 && nextSample == onMetadataSample)
                        	{
                        		writePacket = false;
                        	}
                            break;
                        }
	
                        if(writePacket)
                        {
                            long filePosition = cursor.getFileLoc();
                            int chunkSize = (int)cursor.getSize();

                            if(chunkSize > 0)
                            {
                            	boolean success = false;
                                
                            	// Data samples are read directly under the stream monitor,
                            	// optionally converted to AMF, and written only after a full read.
                            	if(currentType == 18 || currentType == 15)
                            	{
                            		byte[] chunkData = new byte[0];
                            		byte[] frame = new byte[chunkSize];
                            		
                                    int readLen = 0;
                                    synchronized(videoFileStream) 
                                    {
                                        videoFileStream.seek(filePosition);
                                        readLen = videoFileStream.read(frame, 0, chunkSize);                         
                                    }

                                    if(chunkSize == readLen)
                                    {
                                        QTAtomtrak dataTrak = container.getMoovAtom().getDataTrack(trackIndexData);
                                        byte[] amfData = dataDataToAMFHandler.dataDataToAMF(dataTrak, frame, 0, frame.length);
                                        if(amfData != null)
                                        	frame = amfData;
                                        
                                        success = frame != null;
                                        
                                        if(success)
                                        {
                                            sanJoseChunk.addRTMPHeader(currentType, chunkData.length+frame.length, currentAbsoluteTimecode);
                                            sanJoseChunk.addBlock(chunkData, 0, chunkData.length);
                                            sanJoseChunk.addBlock(frame, 0, frame.length);
                                            sanJoseChunk.addRTMPFooter(chunkData.length+frame.length);
                                    		
                                            // This check is inside the data branch, where the type
                                            // is 15 or 18, so data frames never reach the holder
                                            // list.
                                            if(httpCryptoHolderList != null)
                                            {
                                                if(currentType == 8 || currentType == 9)
                                                {
                                                    httpCryptoHolderList.add(new HTTPCryptoHolder(nextSample, currentType, frame, 0, frame.length));
                                                }
                                            }
                                        }
                                    }
                            	}
                            	else
                            	{
                            		// Audio and video prefix: the first byte, then 1 for two or
                            		// more bytes, then the 24-bit composition offset for video.
                            		byte[] chunkData = new byte[amfDataPrefixLen];
                            		chunkData[0] = getFirstByte(cursor);
                            		
                                    if(amfDataPrefixLen > 1)
                                    	chunkData[1] = 1;
                                    
                                    if(amfDataPrefixLen > 2)
                                    {
                                        chunkData[2] = (byte)((compSizeMillis>>16) & 0xff);
                                        chunkData[3] = (byte)((compSizeMillis>>8) & 0xff);
                                        chunkData[4] = (byte)(compSizeMillis & 0xff);
                                    }
                                	
                                	byte[] frame = new byte[chunkSize];
                                	// With the optimizer the frame is written now and its bytes
                                	// are filled in later by flushReads; without it a short read
                                	// drops the frame.
                                	if(ra != null)
                                	{
                                		ra.addRequest(filePosition, chunkSize, frame, 0);
                                		success = true;
                                	}
                                	else
                                	{                                	
                                        int readLen = 0;
                                        synchronized(videoFileStream) 
                                        {
                                            videoFileStream.seek(filePosition);
                                            readLen = videoFileStream.read(frame, 0, chunkSize);                         
                                        }

                                        success = (chunkSize == readLen);
                                	}
                                    
                                	if(success)
                                	{
                                		sanJoseChunk.addRTMPHeader(currentType, chunkData.length+frame.length, currentAbsoluteTimecode);
                                		sanJoseChunk.addBlock(chunkData, 0, chunkData.length);
                                		sanJoseChunk.addBlock(frame, 0, frame.length);
                                		sanJoseChunk.addRTMPFooter(chunkData.length+frame.length);
                                		
                                        if(httpCryptoHolderList != null)
                                        {
                                            if(currentType == 8 || currentType == 9)
                                            {
                                                httpCryptoHolderList.add(new HTTPCryptoHolder(nextSample, currentType, frame, 0, frame.length));
                                            }
                                        }
                                	}
                            	}
                            	
                            }
                        }

                        cursor.moveNextSample();
                        
                        if(cursor.isAtEnd())
                        	break;
                        
                        // The stop test for a key frame bound applies only when the next sample is
                        // video, so audio and data samples between key frames are still written
                        // into this chunk.
                        long nextVideoSample = cursor.getVideoSample();
                        int cursorType = cursor.getCurrentType();
                        
                        // -2 stops once the next sample's time passes the chunk stop; 0 or more
                        // stops at the next segment's key frame; -1 runs to the end of the file.
                        if(lastVideoSample == -2)
                        {
                            if(cursor.getTimeMillis() > chunkStopTime)
                                break;
                        }
                        else if(lastVideoSample >= 0)
                        {
                            if(cursorType == 9 && nextVideoSample >= lastVideoSample)
                                break;
                        }
                    }
                    
                    // Completes queued reads before the frames are handed to decryptPlayReady.
                    if(ra != null)
                        ra.flushReads();
                    
                    if(httpCryptoHolderList != null)
                        decryptPlayReady(httpCryptoHolderList);                
				}
				else
				{
					// Time-based path: stream mode 2 when the audio codec is 2, otherwise 3.
					sanJoseChunk.setStreamMode((audioCodec == 2 ? 2 : 3));
					
					// A cursor left at the end by an earlier chunk is moved back to sample 0 on
					// all tracks before the position check, so its time can be read normally.
					if(cursor.isAtEnd())
					{
	    				cursor.setDataSample(0);
	    				cursor.setAudioSample(0);
	    				cursor.setVideoSample(0);
					}
					
					long pos = cursor.isAtEnd()?0:cursor.getTimeMillis();
					// Kept when the cursor lies in [chunk start, chunk start + half a segment),
					// repositioned otherwise; with a start of 4000 and segments of 2000 a cursor
					// at 5000 is moved.
					if(pos < chunkStartTime || pos >= (chunkStartTime+indexSegmentDuration/2))
					{
	                    long tc = cursor.audioTimeMillisToTimecode(chunkStartTime);
	                    long s = cursor.audioTimecodeToSample(tc);
	                    long audioTime = cursor.audioTimecodeToTimeMillis(s);
	                    cursor.setAudioSample(s);
	                    
	                    tc = cursor.dataTimeMillisToTimecode(audioTime);
	                    s = cursor.dataTimecodeToSample(tc);
	                    // The data track is aligned to the audio time by the same bounded 10-step
	                    // scan and set to its end when no sample matches.
	                    if(s >= 0)
	                    {
	                        for(int i = 0; i < 10; i++)
	                        {
	                            tc = cursor.dataSampleToTimecode(s);
	                            long time = cursor.dataTimecodeToTimeMillis(tc);
	                            if(time >= audioTime)
	                                break;
	                            if(!cursor.getDataSampleValid(s + 1))
	                            {
	                                s = -1;
	                                break;
	                            }
	                            s++;
	                        }

	                    }

	                    if(s >= 0)
	                    	cursor.setDataSample(s);
	                    else
	                    	cursor.setDataAtEnd();
	                }
	                
	                long lastAudioSampleDescNum = -1;

                    while(true)
                    {

	                    int currentType = cursor.getCurrentType();
	                    long currentAbsoluteTimecode = cursor.getTimeMillis();
	                    long currentTime = cursor.getTimeScaled(90000);
	                    long nextSample = cursor.getSample();
	                    long currentSampleDescNum = cursor.getSampleDesc();
	                    
	                    byte[] data = null;
	                    
	                    touchSession(httpStreamerSession);
	                    
	                    boolean writePacket = true; 
	                    int amfDataPrefixLen = 1;
	                    int compSizeMillis = 0;
	                    // Only audio and data are written here; the default case drops video and
	                    // any other type.
	                    switch(currentType)
	                    {
	                    default:
	                    	writePacket = false;
	                    	break;
	                    case 8: // audio
	                        if(lastAudioSampleDescNum != currentSampleDescNum)
	                        {
	                        	data = getAudioCodecConfig(currentSampleDescNum);
	                        	if(data != null)
	                        	{
	                        		byte[] amfDataPrefix = new byte[2];
	                        		amfDataPrefix[0] = getFirstByte(cursor);
	                        		amfDataPrefix[1] = 0;

	                        		sanJoseChunk.addRTMPHeader(currentType, amfDataPrefix.length+data.length, currentAbsoluteTimecode);
	                        		sanJoseChunk.addBlock(amfDataPrefix, 0, amfDataPrefix.length);
	                        		sanJoseChunk.addBlock(data, 0, data.length);
	                        		sanJoseChunk.addRTMPFooter(amfDataPrefix.length+data.length);
	                        	}
	                        	
	                        	lastAudioSampleDescNum = currentSampleDescNum;
	                        }
	                        
	                        if(audioCodec == 10)
	                    		amfDataPrefixLen++;  // AAC adds an extra byte
	                    	break;

	                    case 15:
                        case 18: // data
                        	if(onMetadataSample>=0 && nextSample == onMetadataSample)
                        	{
                        		writePacket = false;
                        	}
                            break;
	                    }

	                    if(writePacket)
	                    {
	                        long filePosition = cursor.getFileLoc();
	                        int chunkSize = (int)cursor.getSize();

	                        if(chunkSize > 0)
	                        {
                            	boolean success = false;
	                            
                            	byte[] chunkData = null;
                                
                            	// Data samples follow the same read, convert and write sequence as
                            	// in the key frame path.
                            	if(currentType == 18 || currentType == 15)
                            	{
                            		chunkData = new byte[0];
                            		byte[] frame = new byte[chunkSize];
                            		
                                    int readLen = 0;
                                    synchronized(videoFileStream) 
                                    {
                                        videoFileStream.seek(filePosition);
                                        readLen = videoFileStream.read(frame, 0, chunkSize);                         
                                    }

                                    if(chunkSize == readLen)
                                    {
                                        QTAtomtrak dataTrak = container.getMoovAtom().getDataTrack(trackIndexData);
                                        byte[] amfData = dataDataToAMFHandler.dataDataToAMF(dataTrak, frame, 0, frame.length);
                                        if(amfData != null)
                                        	frame = amfData;
                                        
                                        success = frame != null;
                                        
                                        if(success)
                                        {
                                            sanJoseChunk.addRTMPHeader(currentType, chunkData.length+frame.length, currentAbsoluteTimecode);
                                            sanJoseChunk.addBlock(chunkData, 0, chunkData.length);
                                            sanJoseChunk.addBlock(frame, 0, frame.length);
                                            sanJoseChunk.addRTMPFooter(chunkData.length+frame.length);
                                    		
                                            if(httpCryptoHolderList != null)
                                            {
                                                if(currentType == 8 || currentType == 9)
                                                {
                                                    httpCryptoHolderList.add(new HTTPCryptoHolder(nextSample, currentType, frame, 0, frame.length));
                                                }
                                            }
                                        }
                                    }
                            	}
	                        	else
                            	{
                            		// Audio prefix: the first byte, plus 1 for codec 10.
                            		// compSizeMillis stays 0 on this path, so the 5-byte branch is
                            		// never taken.
                            		chunkData = new byte[amfDataPrefixLen];
                            		chunkData[0] = getFirstByte(cursor);
                            		
                                    if(amfDataPrefixLen > 1)
                                    	chunkData[1] = 1;
                                    
                                    if(amfDataPrefixLen > 2)
                                    {
                                        chunkData[2] = (byte)((compSizeMillis>>16) & 0xff);
                                        chunkData[3] = (byte)((compSizeMillis>>8) & 0xff);
                                        chunkData[4] = (byte)(compSizeMillis & 0xff);
                                    }
                                	
                                	byte[] frame = new byte[chunkSize];
                                	if(ra != null)
                                	{
                                		ra.addRequest(filePosition, chunkSize, frame, 0);
                                		success = true;
                                	}
                                	else
                                	{                                	
                                        int readLen = 0;
                                        synchronized(videoFileStream) 
                                        {
                                            videoFileStream.seek(filePosition);
                                            readLen = videoFileStream.read(frame, 0, chunkSize);                         
                                        }

                                        success = (chunkSize == readLen);
                                	}
                                	
                                	if(success)
                                	{
                                		sanJoseChunk.addRTMPHeader(currentType, chunkData.length+frame.length, currentAbsoluteTimecode);
                                		sanJoseChunk.addBlock(chunkData, 0, chunkData.length);
                                		sanJoseChunk.addBlock(frame, 0, frame.length);
                                		sanJoseChunk.addRTMPFooter(chunkData.length+frame.length);
                                		
                                        if(httpCryptoHolderList != null)
                                        {
                                            if(currentType == 8 || currentType == 9)
                                            {
                                                httpCryptoHolderList.add(new HTTPCryptoHolder(nextSample, currentType, frame, 0, frame.length));
                                            }
                                        }
                                	}
                            	}
	                        }
	                    }

	                    cursor.moveNextSample();
	                    
	                    if(cursor.isAtEnd())
	                    	break;
	                    
                        // Ends the chunk at the first sample at or past the stop time; that sample
                        // is then written by the next chunk.
                        if(cursor.getTimeMillis() >= chunkStopTime)
                            break;
	                }
                    
                    if(ra != null)
                        ra.flushReads();
                    
                    if(httpCryptoHolderList != null)
                        decryptPlayReady(httpCryptoHolderList);                
				}
			}
            catch(Exception e)
            {
                // Logged with its stack trace; packets already written stay in the chunk.
                WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(Base64.insert("", 122 - 24)+e.toString());
                e.printStackTrace();
            }
		}
	}
}
