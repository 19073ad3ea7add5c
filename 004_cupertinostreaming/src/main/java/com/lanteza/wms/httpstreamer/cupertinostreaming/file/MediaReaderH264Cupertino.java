/*
 * Reads an H.264 MP4 file's movie atom to split it into time-based chunk index items, then reads
 * the samples of one requested item into FLV-style packets for a chunker. Call indexFile before
 * fillChunk: indexFile loads the settings once, fills the codec details, bitrates and duration on
 * the index, and builds the items. fillChunk needs those items and those settings. The lazily
 * built chunker and the AAC and MP3 timestamp-tracking fields are shared by every call, so their
 * state carries over from one chunk to the next. Both public entry points do their cursor and
 * container work while holding the inherited lock.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReadOptimizer;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunker;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.model.HTTPCryptoHolder;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPCryptoHolder;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264HTTPBase;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.mediareader.h264.H264StreamPosition;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * Keyframe-aligned chunking for files that have video, fixed-length time slices for audio-only
 * files, and FLV tag headers rebuilt around each raw sample read from the file.
 */
public class MediaReaderH264Cupertino extends MediaReaderH264HTTPBase implements IMediaReaderCupertino
{
	/**
	 * Lets a chunk close early at a keyframe: a chunk ends once its elapsed time reaches
	 * chunkDurationMillis minus this value, which is 9500 ms with the defaults.
	 */
	private int chunkStartSlackMillis = 500;
	private int chunkDurationMillis = 10000;
	/**
	 * When a play start is requested, a keyframe at or after the start is used only if it lies
	 * less than this many milliseconds away; otherwise the previous keyframe is used.
	 */
	private int startAlignToleranceMillis = 500;
	/**
	 * Handed unchanged to the chunker when it is created.
	 */
	private int audioGroupCount = 3;
	private LiveStreamPacketizerCupertinoChunker chunker = null;
	/**
	 * Makes loadSettings run only once for this reader, even when the first call finds no
	 * application context.
	 */
	private boolean settingsPending = true;
	/**
	 * Set on the first video sequence header so the avcC decode is attempted once per reader.
	 */
	private boolean avccDecodePending = true;
	/**
	 * Set on the first audio codec config so it is decoded once per reader; in the video path this
	 * is what fills aacSampleRate and aacSamplesPerFrame.
	 */
	private boolean aacConfigPending = true;
	private boolean forceH264BaselineProfile = false;
	private boolean traceAudioTimestamps = false;
	/**
	 * Sample rate and samples per frame decoded from the AAC config; they stay -1 until a config
	 * decodes, and while they do no AAC timestamp smoothing is done.
	 */
	private int aacSampleRate = -1;
	private int aacSamplesPerFrame = -1;
	private boolean traceMp3Timestamps = false;
	/**
	 * MP3 values parsed from the first MP3 frame header that syncs; mp3SampleRate below 0 means
	 * the header has not been parsed yet.
	 */
	private int mp3SampleRate = -1;
	private int mp3SamplesPerFrame = -1;
	private int mp3ObjectType = -1;
	/**
	 * Reused 4-byte buffer and header holder, allocated on the first parse attempt.
	 */
	private byte[] mp3HeaderBytes = null;
	private MP3HeaderData mp3HeaderData = null;

	/**
	 * Sample rate and running timestamp (counted in samples) used to predict the next AAC frame
	 * time; both persist across chunks.
	 */
	private long trackedAudioSampleRate = -1L;
	private long audioTimestampBase = -1L;

	/**
	 * Same prediction state as the AAC pair, kept separately for MP3 audio.
	 */
	private long trackedMp3SampleRate = -1L;
	private long mp3TimestampBase = -1L;

	private boolean enableDataEvents = true;
	private boolean onChunkStartResetCounter = false;
	private boolean useRandomAccessOptimizer = false;
	/**
	 * Buffer size in bytes for the per-call read optimizer; 48 KiB by default.
	 */
	private int optimizerBufferSize = 48 * 1024;

	/**
	 * When true, both the audio-only index and the audio-only chunk path report stream mode 1 in
	 * place of the codec-based mode.
	 */
	private boolean packetizeAllStreamsAsTS = false;
	
	public MediaReaderH264Cupertino()
	{
		super();
	}

	@Override
	public void open(String fileName, String mode)
	{
		// Sets the cursor type before the base class opens the file.
		setCursorType(0);
		super.open(fileName, mode);
	}

	/**
	 * Each setting is read first from the application instance properties and then from the HTTP
	 * streamer properties, with the current value as the default, so a later lookup that finds a
	 * key wins. A setting is read up to four times, from two keys per property set.
	 */
	private final void loadSettings(IHTTPStreamerCupertinoIndex index)
	{
		if (settingsPending)
		{
			IHTTPStreamerApplicationContext httpstreamerAppContext = index.getApplicationContext();
			
			if (httpstreamerAppContext != null)
			{
				// Only this context type carries the data-event and counter-reset flags; other
				// contexts leave the field defaults in place.
				if (httpstreamerAppContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
				{
					enableDataEvents = ((HTTPStreamerApplicationContextCupertinoStreamer)httpstreamerAppContext).isEnableDataEvents();
					onChunkStartResetCounter = ((HTTPStreamerApplicationContextCupertinoStreamer)httpstreamerAppContext).isOnChunkStartResetCounter();
				}
				
				WMSProperties appInstanceProps = httpstreamerAppContext.getProperties();
				WMSProperties httpstreamerProps = httpstreamerAppContext.getAppInstance().getHTTPStreamerProperties();
	
				// Chunk start slack, chunk duration, alignment tolerance, audio group count and
				// optimizer size are read as integers; the rest are read as booleans.
				chunkStartSlackMillis = appInstanceProps.getPropertyInt(FileChunk.valueOf(119 - 77, ""), chunkStartSlackMillis);
				chunkStartSlackMillis = httpstreamerProps.getPropertyInt(FileChunk.valueOf(256 / 43, ""), chunkStartSlackMillis);
				chunkStartSlackMillis = appInstanceProps.getPropertyInt(FileChunk.valueOf(60 - 14, ""), chunkStartSlackMillis);
				chunkStartSlackMillis = httpstreamerProps.getPropertyInt(FileChunk.valueOf(834 / 169, ""), chunkStartSlackMillis);
				
				startAlignToleranceMillis = appInstanceProps.getPropertyInt(Base64.insert("", 1516 / 242), startAlignToleranceMillis);
				startAlignToleranceMillis = httpstreamerProps.getPropertyInt(FileChunk.valueOf(-3 + 28, ""), startAlignToleranceMillis);
	
				chunkDurationMillis = appInstanceProps.getPropertyInt(FileChunk.valueOf(811 / 117, ""), chunkDurationMillis);
				chunkDurationMillis = httpstreamerProps.getPropertyInt(FileChunk.valueOf(41 * 39, ""), chunkDurationMillis);
				chunkDurationMillis = appInstanceProps.getPropertyInt(FileChunk.valueOf(3 * 47, ""), chunkDurationMillis);
				chunkDurationMillis = httpstreamerProps.getPropertyInt(Base64.insert("", 52 + 105), chunkDurationMillis);
	
				audioGroupCount = appInstanceProps.getPropertyInt(Base64.insert("", 25 * 23), audioGroupCount);
				audioGroupCount = httpstreamerProps.getPropertyInt(Base64.insert("", 1461 / 227), audioGroupCount);
				audioGroupCount = appInstanceProps.getPropertyInt(FileChunk.valueOf(29 * 31, ""), audioGroupCount);
				audioGroupCount = httpstreamerProps.getPropertyInt(Base64.insert("", 468 / 112), audioGroupCount);
				
				forceH264BaselineProfile = appInstanceProps.getPropertyBoolean(Base64.insert("", 374 / 73), forceH264BaselineProfile);
				forceH264BaselineProfile = appInstanceProps.getPropertyBoolean(Base64.insert("", 15 * 5), forceH264BaselineProfile);
				forceH264BaselineProfile = httpstreamerProps.getPropertyBoolean(FileChunk.valueOf(135 / 34, ""), forceH264BaselineProfile);
				forceH264BaselineProfile = httpstreamerProps.getPropertyBoolean(Base64.insert("", 505 / 116), forceH264BaselineProfile);
	
				traceAudioTimestamps = appInstanceProps.getPropertyBoolean(FileChunk.valueOf(81 + 4, ""), traceAudioTimestamps);
				traceAudioTimestamps = httpstreamerProps.getPropertyBoolean(FileChunk.valueOf(52 + 23, ""), traceAudioTimestamps);	
				
				traceMp3Timestamps = appInstanceProps.getPropertyBoolean(Base64.insert("", 67 + 21), traceMp3Timestamps);
				traceMp3Timestamps = httpstreamerProps.getPropertyBoolean(Base64.insert("", -9 - -44), traceMp3Timestamps);	
	
				useRandomAccessOptimizer = appInstanceProps.getPropertyBoolean(Base64.insert("", 99 + 43), useRandomAccessOptimizer);
				useRandomAccessOptimizer = httpstreamerProps.getPropertyBoolean(Base64.insert("", 712 / 129), useRandomAccessOptimizer);	
				useRandomAccessOptimizer = appInstanceProps.getPropertyBoolean(Base64.insert("", 1145 / 211), useRandomAccessOptimizer);	
				useRandomAccessOptimizer = httpstreamerProps.getPropertyBoolean(FileChunk.valueOf(845 / 150, ""), useRandomAccessOptimizer);	
	
				optimizerBufferSize = appInstanceProps.getPropertyInt(FileChunk.valueOf(93 - 35, ""), optimizerBufferSize);
				optimizerBufferSize = httpstreamerProps.getPropertyInt(Base64.insert("", 19 * 43), optimizerBufferSize);
				
				// This flag is looked up only in the application instance properties.
				packetizeAllStreamsAsTS = appInstanceProps.getPropertyBoolean(FileChunk.valueOf(71 + 67, ""), packetizeAllStreamsAsTS);
			}

			// Cleared even when there was no context, so the field defaults become final.
			settingsPending = false;
		}
	}
	
	/**
	 * Loads the settings, then under the lock fills the index with the audio and video codec
	 * details, per-track bitrates and the overall duration. It then adds either keyframe-aligned
	 * items (when the video has keyframes) or fixed-length audio-only items, and finally registers
	 * the file size and duration with the HTTP session. Any exception is logged and stops the
	 * work, which can leave the index partly filled.
	 */
	public void indexFile(IHTTPStreamerCupertinoIndex index)
	{
		int i;

		loadSettings(index);
		
		synchronized (lock)
		{
			try
			{
				index.setAudioCodec(audioCodec);

				QTAtommoov moov = container.getMoovAtom();

				double audioDuration = 0.0;
				double videoDuration = 0.0;
				
				// read audio config
				QTAtomtrak trakAudio = moov.getAudioTrack(trackIndexAudio);
				if (trakAudio != null)
				{
					long mediaTimeScale = 0L;
					long mediaDurationTotal = 0L;
					double mediaDuration = 0.0;
					
					mediaTimeScale = trakAudio.getMdiaAtom().getTimescale();
					mediaDurationTotal = trakAudio.getMdiaAtom().getDuration();
					// Duration in seconds is duration units over the timescale; for example 441000
					// units at timescale 44100 gives 10.0 s.
					mediaDuration = (double)mediaDurationTotal / (double)mediaTimeScale;

					long totalDataSize = cursor.audioGetTotalTrackSize();
					if (mediaDuration >= 0.0)
					{
						// Bits per second over the whole track: 1,250,000 bytes over 10.0 s gives
						// 1,000,000.
						index.setAudioBitrate((int)Math.round((totalDataSize * 8) / mediaDuration));
						audioDuration = mediaDuration;
					}

					// Remembered on the base class; fillChunk checks it to decide whether to
					// collect crypto holders and decrypt.
					super.isPlayReadyEncryptedAudio = trakAudio.isPlayReadySampleInfo();

					QTAtomstbl stblAtom = null;
					if (trakAudio != null)
						stblAtom = trakAudio.getMdiaAtom().getMinfAtom().getStblAtom();
					if (stblAtom != null)
					{
						MediaCodecInfoAudio codecInfoAudio = index.getCodecInfoAudio();
						codecInfoAudio.setCodecId(audioCodec);
						codecInfoAudio.setAudioChannels(stblAtom.getAudioChannels());
						// Starting values taken from the track: the timescale as the sample rate
						// and 1024 samples per frame. For AAC they are replaced below when the
						// codec config decodes.
						codecInfoAudio.setAudioSampleFrequency((int)trakAudio.getMdiaAtom().getTimescale());
						codecInfoAudio.setAudioSamplesPerFrame(1024);

						// FLV sound format 2 is MP3, which gets MPEG-4 audio object type 34;
						// anything else gets 2, AAC LC.
						if (audioCodec == 2)
							codecInfoAudio.setAudioObjectType(34);
						else
							codecInfoAudio.setAudioObjectType(2);

						ESDSData esdsData = stblAtom.getESDSData();
						if (esdsData != null)
						{
							byte[] codecConfig = esdsData.getSpecData();
							if (codecConfig != null)
							{
								codecInfoAudio.setCodecConfig(codecConfig);
								// Sound format 10 is AAC; its AudioSpecificConfig is authoritative
								// for object type, frame size, channels and rate.
								if (audioCodec == 10)
								{
									AACFrame frameInfo = AACUtils.decodeAACCodecConfig(codecConfig, 0);
									if (frameInfo != null)
									{
										codecInfoAudio.setAudioObjectType(frameInfo.getProfileObjectType());
										codecInfoAudio.setAudioSamplesPerFrame(frameInfo.getSampleCount());
										codecInfoAudio.setAudioChannels(frameInfo.getChannels());
										codecInfoAudio.setAudioSampleFrequency(frameInfo.getSampleRate());	
									}
								}
							}
						}

						// The log message differs depending on whether the stream stays within two
						// channels and 48 kHz.
						if (codecInfoAudio.getAudioChannels() <= 2 && codecInfoAudio.getAudioSampleFrequency() <= 48000)
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.valueOf(698 / 137, "") + stream.getContextStr() + Base64.insert("", 22 - 19) + codecInfoAudio.toCodecsStr() + Base64.insert("", 77 - 4) +
								FLVUtils.audioCodecToString(codecInfoAudio.getCodecId()) + FileChunk.valueOf(19 + 117, "") + codecInfoAudio.toString());
						else
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.insert("", 27 + 119) + stream.getContextStr() + Base64.insert("", 63 * 7) + codecInfoAudio.toCodecsStr() + FileChunk.valueOf(915 / 228, "") +
									FLVUtils.audioCodecToString(codecInfoAudio.getCodecId()) + FileChunk.valueOf(35 * 61, "") + codecInfoAudio.toString());
					}
				}
				
				// read video config
				QTAtomtrak trakVideo = moov.getVideoTrack(trackIndexVideo);
				if (trakVideo != null)
				{
					long mediaTimeScale = 0L;
					long mediaDurationTotal = 0L;
					double mediaDuration = 0.0;
					
					mediaTimeScale = trakVideo.getMdiaAtom().getTimescale();
					mediaDurationTotal = trakVideo.getMdiaAtom().getDuration();
					mediaDuration = (double)mediaDurationTotal / (double)mediaTimeScale;

					long totalDataSize = cursor.videoGetTotalTrackSize();
					if (mediaDuration >= 0.0)
					{
						index.setVideoBitrate((int) Math.round((totalDataSize * 8) / mediaDuration));
						videoDuration = mediaDuration;
					}

					super.isPlayReadyEncryptedVideo = trakVideo.isPlayReadySampleInfo();

					QTAtomstbl stblAtom = null;
					if (trakVideo != null)
						stblAtom = trakVideo.getMdiaAtom().getMinfAtom().getStblAtom();

					if (stblAtom != null)
					{
						AVCCData avccData = stblAtom.getAVCCData();
						if (avccData != null)
						{
							// Video codec details are filled only when an avcC record exists; FLV
							// codec id 7 is AVC.
							MediaCodecInfoVideo codecInfoVideo = index.getCodecInfoVideo();
							codecInfoVideo.setCodecId(7);
							codecInfoVideo.setVideoLevel(avccData.getAvcLevel());
							codecInfoVideo.setVideoProfile(avccData.getAvcProfile());
							codecInfoVideo.setVideoWidth(stblAtom.getFrameWidth());
							codecInfoVideo.setVideoHeight(stblAtom.getFrameHeight());
							codecInfoVideo.setDisplayWidth(stblAtom.getDisplayWidth());
							codecInfoVideo.setDisplayHeight(stblAtom.getDisplayHeight());
							codecInfoVideo.setFrameRate(stblAtom.getFrameRate());

							byte[] avccBytes = avccData.getAvccBytes();
							if (avccBytes != null)
								codecInfoVideo.setCodecConfig(avccBytes);

							// Profile 66 is H.264 Baseline and level 30 is level 3.0; the log
							// message differs depending on whether the stream fits both.
							if (codecInfoVideo.getVideoProfile() == 66 && codecInfoVideo.getVideoLevel() <= 30)
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.valueOf(896 / 184, "") + stream.getContextStr() + FileChunk.valueOf(35 + 38, "") + codecInfoVideo.toCodecsStr() + Base64.insert("", 45 * 3) + codecInfoVideo.toString());
							else
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.valueOf(48 + 65, "") + stream.getContextStr() + FileChunk.valueOf(64 + 59, "") + codecInfoVideo.toCodecsStr() + FileChunk.valueOf(-5 - 63, "") + codecInfoVideo.toString());
						}
					}
				}

				// Overall duration in seconds is the longer of the two tracks.
				index.setDuration(Math.max(audioDuration, videoDuration));

				// Requested play start and duration, in milliseconds; a value of 0 or less means
				// no limit.
				long start = index.getPlayStart();
				long duration = index.getPlayDuration();
				boolean lastIndexAdded = false;

				// make the index for h.264 streamed as MPEG2-TS
				int keyFrameCount = cursor.getVideoKeyFrameCount();
				long lastTCBeforeStart = 0;
				long lastSampleBeforeStart = 0;

				if (keyFrameCount > 0)
				{
					boolean startFound = false;
					long lastStartSample = 0;
					long lastStartTC = 0;
					long videoSample;
					int indexItemCount = 0;

					// Keyframes with a negative sample number are skipped. Keyframes before the
					// requested start only move the fallback start point.
					for (i = 0; i < keyFrameCount; i++)
					{
						videoSample = cursor.getVideoKeyFrameSample(i);

						if (videoSample < 0)
							continue;

						long videoTimecode = cursor.videoSampleToTimecode(videoSample);
						long videoTimeMillis = cursor.videoTimecodeToTimeMillis(videoTimecode);

						// Example with start 5000 ms, tolerance 500 ms and keyframes at 4000 and
						// 6000: 4000 is remembered, and at 6000 the gap is 1000 (not under 500),
						// so the first chunk starts at the 4000 keyframe. With start 0 the first
						// chunk starts at time 0.
						if (!startFound && start > 0)
						{
							if (videoTimeMillis < start)
							{
								lastTCBeforeStart = videoTimeMillis;
								lastSampleBeforeStart = videoSample;
								continue;
							}
							else
							{
								if (Math.abs(videoTimeMillis-start) < startAlignToleranceMillis)
								{
									lastStartTC = videoTimeMillis;
									lastStartSample = videoSample;
								}
								else
								{
									lastStartTC = lastTCBeforeStart;
									lastStartSample = lastSampleBeforeStart;
								}
							}

							startFound = true;
						}
						else
						{
							startFound = true;
						}

						// Once a keyframe reaches the end of the requested range, a final item is
						// added that runs to the range end, clamped to the file's duration in ms.
						// Its last video sample of -2 makes fillChunk stop by time instead of by
						// keyframe.
						if (duration > 0 && videoTimeMillis >= start + duration)
						{
							HTTPStreamerCupertinoIndexItemH264 item = new HTTPStreamerCupertinoIndexItemH264();
							indexItemCount += 1;
							item.setIndex(indexItemCount);
							item.setStartTimecode(lastStartTC);
							item.setStopTimecode(Math.min(start + duration, this.duration));
							item.setStartVideoSample(lastStartSample);
							item.setLastVideoSample(-2);
							
							index.addIndexItem(item);
							lastIndexAdded = true;
							break;
						}

						// Closes a chunk at this keyframe when enough time has passed. With
						// 10000/500 and keyframes every 3000 ms, 9000 is too short, so the chunk
						// is 0 to 12000 and the next one starts at 12000.
						if ((videoTimeMillis - lastStartTC) >= (chunkDurationMillis-chunkStartSlackMillis))
						{
							HTTPStreamerCupertinoIndexItemH264 item = new HTTPStreamerCupertinoIndexItemH264();
							indexItemCount += 1;
							item.setIndex(indexItemCount);
							item.setStartTimecode(lastStartTC);
							item.setStopTimecode(videoTimeMillis);
							item.setStartVideoSample(lastStartSample);
							// The stop sample is the keyframe that opens the next chunk; fillChunk
							// stops just before it.
							item.setLastVideoSample(videoSample);
							
							index.addIndexItem(item);

							lastStartTC = videoTimeMillis;
							lastStartSample = videoSample;
						}
					}

					// The trailing item covers what is left after the last boundary. Its last
					// video sample of -1 matches neither stop test in fillChunk, so reading runs
					// to the end of the file.
					if (!lastIndexAdded && keyFrameCount > 0)
					{
						HTTPStreamerCupertinoIndexItemH264 item = new HTTPStreamerCupertinoIndexItemH264();
						indexItemCount += 1;
						item.setIndex(indexItemCount);
						item.setStartTimecode(lastStartTC);
						if (duration > 0)
							item.setStopTimecode(Math.min(start + duration, this.duration));
						else
							item.setStopTimecode(this.duration);
						item.setStartVideoSample(lastStartSample);
						item.setLastVideoSample(-1);
						
						index.addIndexItem(item);
					}
				}
				else
				{
					// Without keyframes the index is audio-only: mode 2 for MP3 and 3 otherwise,
					// or 1 when all streams are packetized as TS.
					int streamMode = (audioCodec == 2) ? 2 : 3;
					if (packetizeAllStreamsAsTS)
						streamMode = 1;
					index.setStreamMode(streamMode);
					
					int indexItemCount = 0;
					long lastStartTC = 0;
					long lastStopTC = 0;

					// no video, all audio

					if (start > 0)
						lastStartTC = start;

					// read until the specified duration
					lastStopTC = this.duration;
					if (duration > 0)
						lastStopTC = Math.min(this.duration, start + duration);

					// Cuts fixed slices from the start up to the stop time. For example, start 0,
					// stop 25000 and chunk length 10000 give 0–10000, 10000–20000 and 20000–25000.
					// A stop at or before the start gives no items.
					while (true)
					{
						long itemDurationMillis = chunkDurationMillis;
						if ((lastStartTC + itemDurationMillis) > lastStopTC)
							itemDurationMillis = (lastStopTC - lastStartTC);

						if (itemDurationMillis <= 0)
							break;

						HTTPStreamerCupertinoIndexItemH264 item = new HTTPStreamerCupertinoIndexItemH264();
						indexItemCount += 1;
						item.setIndex(indexItemCount);
						item.setStartTimecode(lastStartTC);
						item.setStopTimecode(lastStartTC + itemDurationMillis);
						item.setStartVideoSample(-1);
						item.setLastVideoSample(-1);

						index.addIndexItem(item);

						lastStartTC += itemDurationMillis;
						if (lastStartTC >= lastStopTC)
							break;
					}
				}

				IHTTPStreamerSession httpSession = index.getHttpStreamerSession();
				if (httpSession != null)
				{
					// File length, with the duration converted from milliseconds to seconds.
					HTTPStreamerFileInfo info = new HTTPStreamerFileInfo(index.getStreamName(), this.length, (double)this.duration/1000.0);
					httpSession.putFileInfo(index.getStreamName(), info);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264Cupertino.class).error(FileChunk.valueOf(41 * 61, "") + e.toString());
			}
		}
	}

	/**
	 * Built on first use from the settings as they are at that moment; later changes to these
	 * fields do not reach a chunker that already exists.
	 */
	private final LiveStreamPacketizerCupertinoChunker getChunker()
	{
		if (chunker == null)
		{
			chunker = new LiveStreamPacketizerCupertinoChunker();
			chunker.setAudioGroupCount(audioGroupCount);
			chunker.setForceH264BaselineProfile(forceH264BaselineProfile);
			chunker.setEnableDataEvents(enableDataEvents);
			chunker.setOnChunkStartResetCounter(onChunkStartResetCounter);			
			chunker.setPacketizeAllStreamsAsTS(packetizeAllStreamsAsTS);

			if (forceH264BaselineProfile)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.insert("", 1453 / 220) + appInstance.getContextStr() + "" + mediaName + Base64.insert("", 53 * 21));
		}

		return chunker;
	}

	/**
	 * Refreshes the session's last-activity time; it is called for each sample so that long reads
	 * keep the session alive.
	 */
	private final void touchSession(IHTTPStreamerSession httpstreamerSession)
	{
		if (httpstreamerSession != null)
			httpstreamerSession.touch(System.currentTimeMillis());
	}
	
	/**
	 * Reads the samples of one index item into packets and passes them to the chunker. Items with
	 * a start video sample, when not alt data, take the video path, which stops at the next
	 * chunk's keyframe or at the stop time. Everything else takes the audio/data path, which stops
	 * by time and drops video samples. Reads are either direct or queued on a new optimizer for
	 * this call, and the queued reads must be flushed before decryption and chunking.
	 */
	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer httpstreamerAppContext, IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, boolean isAltData, ID3Frames frame1, ID3Frames frame2, ICupertinoEncryptor encryptor)
	{
		IRandomAccessReadOptimizer randomAccessOptimizer = null;
		
		if (useRandomAccessOptimizer)
		{
			// A fresh optimizer per call, so queued reads never cross chunks.
			randomAccessOptimizer = RandomAccessReaderFactory.createInstanceOptimizer(appInstance, randomAccessReadOptimizerClass, videoFileStream);
			randomAccessOptimizer.setBufferSize(optimizerBufferSize);
			randomAccessOptimizer.setContextStr(Base64.insert("", 70 + 33) + stream.getContextStr());
		}

		List<IHTTPCryptoHolder> cryptoList = null;
		// Holders are collected only when a track was found to be PlayReady protected in
		// indexFile.
		if (super.isPlayReadyEncryptedAudio || super.isPlayReadyEncryptedVideo)
		{
			cryptoList = new ArrayList<IHTTPCryptoHolder>();
		}
		
		synchronized (lock)
		{
			try
			{
				LiveStreamPacketizerCupertinoChunker chunker = getChunker();

				IHTTPStreamerSession httpSession = index.getHttpStreamerSession();

				long itemStartTCMillis = item.getStartTimecode();
				long itemStopTCMillis = item.getStopTimecode();
				long itemStartVideoSample = ((HTTPStreamerCupertinoIndexItemH264) item).getStartVideoSample();
				long itemLastVideoSample = ((HTTPStreamerCupertinoIndexItemH264) item).getLastVideoSample();
				boolean hasMp3Audio = false;

				chunk.setStartTimecode(itemStartTCMillis);
				// The chunk's duration is the item's stop time minus its start time, in
				// milliseconds.
				chunk.setDuration(itemStopTCMillis-itemStartTCMillis);
				
				if (!isAltData && itemStartVideoSample >= 0)
				{
					// Repositioning happens only when the cursor is not already on the item's
					// first keyframe. A request for the chunk that follows the last one read
					// continues without a seek.
					long currentVideoSample = cursor.getVideoSample();
					if (currentVideoSample != itemStartVideoSample)
					{
						long videoTC = cursor.videoSampleToTimecode(itemStartVideoSample);
						long videoTCMillis = cursor.videoTimecodeToTimeMillis(videoTC);
						// Audio and data positions are mapped from the keyframe's time so all
						// tracks start together.
						long audioTC = cursor.audioTimeMillisToTimecode(videoTCMillis);
						long audioSample = cursor.audioTimecodeToSample(audioTC);
						long dataTC = cursor.dataTimeMillisToTimecode(videoTCMillis);
						long dataSample = cursor.dataTimecodeToSample(dataTC);

						if (dataSample >= 0)
						{
							// Moves the data sample forward, at most 10 steps, until it is at or
							// after the keyframe time. If the next data sample is not valid, data
							// is turned off with -1.
							for (int i = 0; i < 10; i++)
							{
								long dataSampleTC = cursor.dataSampleToTimecode(dataSample);
								long dataSampleMillis = cursor.dataTimecodeToTimeMillis(dataSampleTC);
								if (dataSampleMillis >= videoTCMillis)
									break;
								if (cursor.getDataSampleValid(dataSample+1))
								{
									dataSample++;
								}
								else
								{
									dataSample = -1;
									break;
								}
							}
						}

						touchSession(httpSession);
						
						long atc = cursor.audioSampleToTimecode(audioSample);
						// An audio sample at or before the keyframe time is advanced by one, when
						// the next one is valid, so audio starts after the video start.
						if (cursor.audioTimecodeToTimeMillis(atc) <= videoTCMillis)
						{
							if (cursor.getAudioSampleValid(audioSample+1))
							{
								audioSample++;
								atc = cursor.audioSampleToTimecode(audioSample);
							}
						}

						H264StreamPosition position = new H264StreamPosition(audioSample, itemStartVideoSample, dataSample);
						setStreamPosition(position);

						// Clears the end-of-track flags left by an earlier read that reached the
						// file end.
						cursor.resetVideoAtEnd();
						cursor.resetAudioAtEnd();
					}

					int curtype = -1;
					long videoSample = -1;
					long sampleDescLastAudio = -1;
					long sampleDescLastVideo = -1;

					// The container's audio timescale, compared against the decoded AAC rate to
					// decide whether timestamps need smoothing.
					long audioSampleRate = cursor.getAudioTimescale();

					videoSample = cursor.getAudioSample();
					List<CupertinoPacketHolder> packets = new ArrayList<CupertinoPacketHolder>();

					// Each pass handles the current interleaved sample of any track and then
					// advances the cursor.
					while (true)
					{
						curtype = cursor.getCurrentType();
						long timecodeMillis = cursor.getTimeMillis();
						// Timestamp on the 90 kHz clock used for MPEG-TS.
						long timeScaled = cursor.getTimeScaled(90000);
						long sample = cursor.getSample();
						long sampleDesc = cursor.getSampleDesc();
						AMFPacket amfPacket = null;
						
						touchSession(httpSession);
						
						int amfReadSize = 1; // FLV frame header byte
						int ctOffset = 0;

						switch (curtype)
						{
							case 9:
								// When the video sample description changes, an AVC sequence
								// header packet is emitted first. Byte 0 = 23 (keyframe plus codec
								// 7), byte 1 stays 0 (sequence header), bytes 2–4 hold a
								// composition time of 0, and the avcC bytes start at offset 5.
								if (sampleDescLastVideo != sampleDesc)
								{	
									byte[] avccBytes = getVideoCodecConfig(sampleDesc);
									if (avccBytes != null)
									{
										amfPacket = new AMFPacket(9, 0, avccBytes.length + 5);
										amfPacket.setAbsTimecode(timecodeMillis);
										packets.add(new CupertinoPacketHolder(amfPacket, timeScaled));

										byte[] outBytes = amfPacket.getData();

										/*
										 aligned(8) FLVVIDEODATA
										 {
										 bit(4) FrameType;
										 bit(4) CodecId;
										 AVCVIDEOPACKET;     //select by CodecID
										 }
										 aligned(8) AVCVIDEOPACKET
										   {
										   AVCPacketType; 
										   CompositionOffset;  24bit SI24
										   }
										 */

										outBytes[0] = 23;
										System.arraycopy(avccBytes, 0, outBytes, 5, avccBytes.length);

										if (avccDecodePending)
										{
											try
											{
												if (H264Utils.decodeAVCC(amfPacket.getData(), 5) != null)
												{
												}
											}
											catch (Exception e)
											{
											}

											avccDecodePending = false;
										}
									}

									sampleDescLastVideo = sampleDesc;
								}

								// Video tags carry 5 header bytes: the frame byte, the packet type
								// and a 24-bit composition time offset.
								amfReadSize += 4; // Cts
								ctOffset = cursor.getCTTSMillis();
								
								break;
							case 8:
								// When the audio sample description changes, an AAC sequence
								// header is emitted: 0xAF (AAC, 44 kHz, 16-bit, stereo flags),
								// then packet type 0, then the config.
								if (sampleDescLastAudio != sampleDesc)
								{	
									byte[] codecConfigBytes = getAudioCodecConfig(sampleDesc);
									if (codecConfigBytes != null)
									{
										/*
										 aligned(8) FLVAUDIODATA
										 {
										 bit(4) SoundFormat;
										 bit(4) SoundRate;
										 bit(1) SoundSize;
										 bit(1) SoundType;
										 if (SoundFormat == 10)
										 UI8 AACPacketType;
										 else 
										 Void;
										 UI8 Data[];
										 }
										 */

										amfPacket = new AMFPacket(8, 0, codecConfigBytes.length + 2);
										amfPacket.setAbsTimecode(timecodeMillis);
										packets.add(new CupertinoPacketHolder(amfPacket, timeScaled));

										byte[] outBytes = amfPacket.getData();

										outBytes[0] = (byte) 0xAF;

										System.arraycopy(codecConfigBytes, 0, outBytes, 2, codecConfigBytes.length);

										if (aacConfigPending)
										{
											AACFrame frameInfo = AACUtils.decodeAACCodecConfig(codecConfigBytes, 0);
											if (frameInfo != null)
											{
												aacSampleRate = frameInfo.getSampleRate();
												aacSamplesPerFrame = frameInfo.getSampleCount();
											}
											
											aacConfigPending = false;
										}
									}

									sampleDescLastAudio = sampleDesc;
								}

								if (audioCodec == 10)
									amfReadSize += 1; // AACPacketType
								
								// Smoothing runs only when the container timescale differs from
								// the AAC rate. The next time is predicted as base plus one frame.
								// For example, rate 44100, 1024 samples and base 44100 give 45124,
								// which is 1023 ms. If the container time is within 1 ms of that,
								// the 90 kHz time becomes round(45124*90000/44100) = 92090;
								// otherwise the base restarts from the container time.
								if (aacSampleRate > 0)
								{
									if (audioSampleRate != aacSampleRate)
									{
										// don't trust the source
										// check if the timestamps are walking forward at the expected sample rate
										if (trackedAudioSampleRate != -1 && trackedAudioSampleRate == aacSampleRate)
										{
											long tenativeTimestamp = audioTimestampBase + aacSamplesPerFrame;
											long tenativeTimecodeMillis = Math.round(tenativeTimestamp*1000.0/trackedAudioSampleRate);
											
											int halfFrameDiff = (int)Math.abs(tenativeTimecodeMillis-timecodeMillis);
											if (traceAudioTimestamps)
												System.out.println(Base64.insert("", 33 * 13) + halfFrameDiff + FileChunk.valueOf(7 * 37, "") + tenativeTimecodeMillis + "" + timecodeMillis + "" + trackedAudioSampleRate);
											
											if (halfFrameDiff <= 1)
											{
												timeScaled = Math.round((double)(tenativeTimestamp*90000L)/trackedAudioSampleRate);
												audioTimestampBase = tenativeTimestamp;
											}
											else
											{
												audioTimestampBase = Math.round(timecodeMillis*trackedAudioSampleRate/1000.0);
												if (traceAudioTimestamps)
													System.out.println(FileChunk.valueOf(85 - 12, "") + audioTimestampBase);
											}
										}
										else
										{
											// The first frame, or a rate change, only sets the
											// base; its own timestamp is left as read.
											trackedAudioSampleRate = aacSampleRate;
											audioTimestampBase = Math.round(timecodeMillis*trackedAudioSampleRate/1000.0);
										}
									}
								}
								
								break;
							default:
								break;
						}

						// get the media data
						long readPosition = cursor.getFileLoc();
						int sampleSize = (int)cursor.getSize();

						if (sampleSize > 0)
						{
							boolean isOk = false;

							// Data tags 18 and 15 are read whole into their own buffer and passed
							// through the AMF conversion handler; a null result keeps the raw
							// bytes.
							if (curtype == 18 || curtype == 15)
							{
								byte[] dataData = new byte[sampleSize];
								int readRet;
								
								synchronized (videoFileStream)
								{
									videoFileStream.seek(readPosition);
									readRet = videoFileStream.read(dataData, 0, sampleSize);
								}
								
								// A short read drops the data packet without error.
								if (sampleSize == readRet)
								{
									QTAtommoov moov = container.getMoovAtom();
									QTAtomtrak dataTrak = moov.getDataTrack(trackIndexData);

									byte[] convertedData = dataDataToAMFHandler.dataDataToAMF(dataTrak, dataData, 0, dataData.length);

									if (convertedData != null)
										dataData = convertedData;

									amfPacket = new AMFPacket(curtype, 0, dataData.length);
									amfPacket.setAbsTimecode(timecodeMillis);
									amfPacket.setDataBuffer(dataData);

									isOk = true;
								}
							}
							else
							{
								// room for the FLV frame header bytes (+ 3 CTS bytes for video)
								amfPacket = new AMFPacket(curtype, 0, sampleSize + amfReadSize);
								amfPacket.setAbsTimecode(timecodeMillis);
								byte[] dataBytes = amfPacket.getData();

								// The first header byte comes from the cursor. Byte 1 = 1 marks a
								// media payload (not a sequence header) for AVC and AAC, and bytes
								// 2–4 hold the composition offset big-endian, so 40 ms gives 00 00
								// 28.
								dataBytes[0] = getFirstByte(cursor);
								
								if (amfReadSize > 1)
									dataBytes[1] = 1;
								if (amfReadSize > 2)
								{
									dataBytes[2] = (byte)((ctOffset >> 16) & 0xFF);
									dataBytes[3] = (byte)((ctOffset >> 8) & 0xFF);
									dataBytes[4] = (byte)(ctOffset & 0xFF);
								}

								if (randomAccessOptimizer != null)
								{
									// A queued read is counted as successful at once; the packet's
									// payload is filled in only by flushReads below.
									randomAccessOptimizer.addRequest(readPosition, sampleSize, dataBytes, amfReadSize);
									isOk = true;
								}
								else
								{
									synchronized (videoFileStream)
									{
										videoFileStream.seek(readPosition);
										// A direct read that returns fewer bytes than the sample
										// size drops the packet.
										if (sampleSize == videoFileStream.read(dataBytes, amfReadSize, sampleSize))
											isOk = true;
									}
								}
							}

							if (isOk)
							{
								if (curtype == 8 && audioCodec == 2)
									hasMp3Audio = true;

								CupertinoPacketHolder holder = new CupertinoPacketHolder(amfPacket, timeScaled);
								holder.setSample(sample);
								packets.add(holder);
								
								if (cryptoList != null && (curtype == 8 || curtype == 9))
								{
									byte[] packetData = amfPacket.getData();
									// Each crypto holder records where the payload starts (after
									// the tag header) and its length, so decryption skips the
									// header bytes.
									cryptoList.add(new HTTPCryptoHolder(sample, curtype, packetData, amfReadSize, packetData.length-amfReadSize));
								}
							}
						}

						// Advancing first means the stop tests below look at the next sample, so
						// the sample just read is always included.
						cursor.moveNextSample();

						boolean isAtEnd = cursor.isAtEnd();
						if (isAtEnd)
							break;

						// check to see if to stop the read				
						if (itemLastVideoSample == -2)
						{
							long videoSampleTCNext = cursor.getTimeMillis();
							if (videoSampleTCNext > itemStopTCMillis)
								break;
						}
						else if (itemLastVideoSample >= 0)
						{
							// For keyframe-bounded items, reading stops when the next sample is
							// video at or beyond the next chunk's first keyframe.
							videoSample = cursor.getVideoSample();
							int curtypeNext = cursor.getCurrentType();
							if (curtypeNext == 9 && videoSample >= itemLastVideoSample)
								break;
						}
					}

					// Must run before decryption and chunking, because the queued reads leave
					// packet payloads unfilled until then.
					if (randomAccessOptimizer != null)
					{
						randomAccessOptimizer.flushReads();
					}
					
					if (super.isPlayReadyEncryptedAudio || super.isPlayReadyEncryptedVideo)
					{
						decryptPlayReady(cryptoList);						
					}

					if (hasMp3Audio)
						adjustMp3Timestamps(packets, audioSampleRate);
										
					chunker.fillChunk(httpstreamerAppContext, index, item, isAltData, chunk, packets, videoCodec, audioCodec, frame1, frame2, encryptor);
				}
				else
				{
					// Audio-only or alt-data path: the mode rule matches indexFile's audio-only
					// branch.
					int streamMode = (audioCodec == 2) ? 2 : 3;
					if (packetizeAllStreamsAsTS)
						streamMode = 1;
					chunk.setStreamMode(streamMode);
					
					// A cursor left at the end by an earlier chunk is rewound to the start of
					// every track.
					if (cursor.isAtEnd())
					{
						cursor.setDataSample(0);
						cursor.setAudioSample(0);
						cursor.setVideoSample(0);
					}
					
					long curtimecodeMillis = (cursor.isAtEnd()) ? 0 : cursor.getTimeMillis();
					long curtimeMillis = (cursor.isAtEnd()) ? 0 : cursor.getTimeScaled(90000);
					// Audio is repositioned only if the cursor is before the item start or at
					// least half a chunk past it. With 10000 ms chunks and an item start of 20000,
					// a cursor at 24999 is kept and one at 25000 is moved.
					if (curtimecodeMillis < itemStartTCMillis || curtimecodeMillis >= itemStartTCMillis+(chunkDurationMillis/2))
					{
						// align the audio to the item start
						long audioTimecode = cursor.audioTimeMillisToTimecode(itemStartTCMillis);
						long audioSample = cursor.audioTimecodeToSample(audioTimecode);
						cursor.setAudioSample(audioSample);
					}
	
					touchSession(httpSession);
	
					int curtype = -1;
					long sampleDescLastAudio = -1;
	
					List<CupertinoPacketHolder> packets = new ArrayList<CupertinoPacketHolder>();
	
					while (true)
					{
						curtype = cursor.getCurrentType();
						long timecodeMillis = cursor.getTimeMillis();
						long timeScaled = cursor.getTimeScaled(90000);
						long sample = cursor.getSample();
						long sampleDesc = cursor.getSampleDesc();
						AMFPacket amfPacket = null;
						
						touchSession(httpSession);
						
						int amfReadSize = 1;
						int ctOffset = 0;
						boolean isWriteCandidate = true;

						// Only audio and data samples are written here. Video and other types are
						// skipped, as is the sample recorded as the onMetadata sample.
						if (curtype == 8)
						{
							if (sampleDescLastAudio != sampleDesc)
							{	
								byte[] codecConfigBytes = getAudioCodecConfig(sampleDesc);
								if (codecConfigBytes != null)
								{
									/*
									 aligned(8) FLVAUDIODATA
									 {
									 bit(4) SoundFormat;
									 bit(4) SoundRate;
									 bit(1) SoundSize;
									 bit(1) SoundType;
									 if (SoundFormat == 10)
									 UI8 AACPacketType;
									 else 
									 Void;
									 UI8 Data[];
									 }
									 */

									amfPacket = new AMFPacket(8, 0, codecConfigBytes.length + 2);
									amfPacket.setAbsTimecode(timecodeMillis);
									packets.add(new CupertinoPacketHolder(amfPacket, timeScaled));

									byte[] outBytes = amfPacket.getData();

									outBytes[0] = (byte) 0xAF;

									System.arraycopy(codecConfigBytes, 0, outBytes, 2, codecConfigBytes.length);
									
									if (aacConfigPending)
									{
										AACFrame frameInfo = AACUtils.decodeAACCodecConfig(codecConfigBytes, 0);
										if (frameInfo != null)
										{
											// Here the first AAC config is only logged, and the
											// message depends on the channel and rate limits.
											// aacSampleRate is not set on this path.
											if (frameInfo.getChannels() <= 2 && frameInfo.getSampleRate() <= 48000)
												WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.valueOf(748 / 168, "") + stream.getContextStr() + Base64.insert("", 35 * 57) + frameInfo.toString());
											else
												WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.valueOf(-38 - 23, "") + stream.getContextStr() + Base64.insert("", -54 - 47) + frameInfo.toString());	
										}
										
										aacConfigPending = false;
									}
								}

								sampleDescLastAudio = sampleDesc;
							}

							if (audioCodec == 10)
								amfReadSize += 1; // AACPacketType
						}
						else if (curtype != 18 && curtype != 15)
						{
							isWriteCandidate = false;
						}
						else if (onMetadataSample >= 0 && sample == onMetadataSample)
						{
							isWriteCandidate = false;
						}

						if (isWriteCandidate)
						{
							// get the media data
							long readPosition = cursor.getFileLoc();
							int sampleSize = (int)cursor.getSize();
	
							if (sampleSize > 0)
							{
								boolean isOk = false;
	
								if (curtype == 18 || curtype == 15)
								{
									byte[] dataData = new byte[sampleSize];
									int readRet;
									
									synchronized (videoFileStream)
									{
										videoFileStream.seek(readPosition);
										readRet = videoFileStream.read(dataData, 0, sampleSize);
									}
									
									if (sampleSize == readRet)
									{
										QTAtommoov moov = container.getMoovAtom();
										QTAtomtrak dataTrak = moov.getDataTrack(trackIndexData);
	
										byte[] convertedData = dataDataToAMFHandler.dataDataToAMF(dataTrak, dataData, 0, dataData.length);
	
										if (convertedData != null)
											dataData = convertedData;
	
										amfPacket = new AMFPacket(curtype, 0, dataData.length);
										amfPacket.setAbsTimecode(timecodeMillis);
										amfPacket.setDataBuffer(dataData);
	
										isOk = true;
									}
								}
								else
								{
									amfPacket = new AMFPacket(curtype, 0, sampleSize + amfReadSize);
									amfPacket.setAbsTimecode(timecodeMillis);
									byte[] dataBytes = amfPacket.getData();
	
									dataBytes[0] = getFirstByte(cursor);
									
									if (amfReadSize > 1)
										dataBytes[1] = 1;
									if (amfReadSize > 2)
									{
										dataBytes[2] = (byte)((ctOffset >> 16) & 0xFF);
										dataBytes[3] = (byte)((ctOffset >> 8) & 0xFF);
										dataBytes[4] = (byte)(ctOffset & 0xFF);
									}
	
									if (randomAccessOptimizer != null)
									{
										randomAccessOptimizer.addRequest(readPosition, sampleSize, dataBytes, amfReadSize);
										isOk = true;
									}
									else
									{
										synchronized (videoFileStream)
										{
											videoFileStream.seek(readPosition);
											if (sampleSize == videoFileStream.read(dataBytes, amfReadSize, sampleSize))
												isOk = true;
										}
									}
								}
	
								if (isOk)
								{
									CupertinoPacketHolder holder = new CupertinoPacketHolder(amfPacket, timeScaled);
									holder.setSample(sample);
									packets.add(holder);
									
									if (cryptoList != null && (curtype == 8 || curtype == 9))
									{
										byte[] packetData = amfPacket.getData();
										cryptoList.add(new HTTPCryptoHolder(sample, curtype, packetData, amfReadSize, packetData.length-amfReadSize));
									}
								}
							}
						}
	
						cursor.moveNextSample();
	
						boolean isAtEnd = cursor.isAtEnd();
						if (isAtEnd)
							break;
	
						// Reading stops once the next sample's time reaches the item's stop time;
						// the stop time itself belongs to the next item.
						long curtimecodeMillisNext = cursor.getTimeMillis();
						if (curtimecodeMillisNext >= itemStopTCMillis)
							break;
					}
					
					if (randomAccessOptimizer != null)
					{
						randomAccessOptimizer.flushReads();
					}
		
					// Only audio is decrypted on this path, since video samples are not written.
					if (super.isPlayReadyEncryptedAudio)
					{
						decryptPlayReady(cryptoList);						
					}
	
					// A video codec of -1 is passed because this chunk carries no video.
					chunker.fillChunk(httpstreamerAppContext, index, item, isAltData, chunk, packets, -1, audioCodec, frame1, frame2, encryptor);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264Cupertino.class).error(Base64.insert("", 69 + 49) + e.toString());
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Goes through the collected packets and, for MP3 audio tags of at least 5 bytes (one tag byte
	 * plus a 4-byte frame header), smooths their 90 kHz times by predicting each frame from the
	 * previous one. The rate and samples per frame come from the first frame header that syncs.
	 * The prediction state lives in fields, so it continues across chunks.
	 */
	private final void adjustMp3Timestamps(List<CupertinoPacketHolder> packets, long audioSampleRate)
	{
		for (CupertinoPacketHolder packet : packets)
		{
			AMFPacket amfPacket = packet.getPacket();
			
			if (amfPacket.getType() != 8)
				continue;
			
			if (FLVUtils.getAudioCodec(amfPacket) != 2)
				continue;
			
			if (amfPacket.getSize() < 5)
				continue;
			
			// Parsing is retried on each MP3 packet until a header syncs; until then no smoothing
			// is done.
			if (mp3SampleRate < 0)
			{
				if (mp3HeaderBytes == null)
				{
					mp3HeaderBytes = new byte[4];
					mp3HeaderData = new MP3HeaderData();
				}
				
				// The MP3 frame header starts right after the FLV audio tag byte at offset 1.
				System.arraycopy(amfPacket.getData(), 1, mp3HeaderBytes, 0, 4);
				int header = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3HeaderData);
				if (header != 0)
				{
					MP3BufferedDecoder.decodeHeader(header, 0, mp3HeaderData);
					mp3SampleRate = MP3BufferedDecoder.frequency(mp3HeaderData);
					mp3SamplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
					mp3ObjectType = MP3Utils.layerToObjectType(mp3HeaderData.h_layer);
				}
			}
			
			long mp3Timecode = packet.getTimecode();
			long mp3Timecode90K = packet.getTimecode90();
			
			if (mp3SampleRate > 0)
			{
				// Same scheme as for AAC, but compared against the packet's millisecond time. For
				// 44100 Hz with 1152 samples per frame, base 44100 predicts 45252, which is 1026
				// ms, and the 90 kHz time becomes round(45252*90000/44100) = 92351.
				if (audioSampleRate != mp3SampleRate)
				{
					// don't trust the source
					// check if the timestamps are walking forward at the expected sample rate
					if (trackedMp3SampleRate != -1 && trackedMp3SampleRate == mp3SampleRate)
					{
						long tenativeTimestamp = mp3TimestampBase + mp3SamplesPerFrame;
						long tenativeTimecodeMillis = Math.round(tenativeTimestamp*1000.0/trackedMp3SampleRate);
						
						int halfFrameDiff = (int)Math.abs(tenativeTimecodeMillis-mp3Timecode);
						if (traceMp3Timestamps)
							System.out.println(FileChunk.valueOf(7 + 36, "") + halfFrameDiff + Base64.insert("", 642 / 129) + tenativeTimecodeMillis + "" + mp3Timecode + "" + trackedMp3SampleRate + "" + audioSampleRate);
						
						if (halfFrameDiff <= 1)
						{
							mp3Timecode90K = Math.round((double)(tenativeTimestamp*90000L)/trackedMp3SampleRate);
							mp3TimestampBase = tenativeTimestamp;
						}
						else
						{
							mp3TimestampBase = Math.round(mp3Timecode*trackedMp3SampleRate/1000.0);
							if (traceMp3Timestamps)
								System.out.println(Base64.insert("", 250 / 50) + mp3TimestampBase);
						}
					}
					else
					{
						// The first frame, or a rate change, only sets the base; its own timestamp
						// is left as read.
						trackedMp3SampleRate = mp3SampleRate;
						mp3TimestampBase = Math.round(mp3Timecode*trackedMp3SampleRate/1000.0);
					}
				}
			}
			
			// Written back for every MP3 packet; the value is unchanged unless the prediction was
			// accepted.
			packet.setTimecode90(mp3Timecode90K);
		}
	}

	public boolean isOnChunkStartResetCounter()
	{
		return onChunkStartResetCounter;
	}

	/**
	 * Takes effect only if set before the chunker is created. If the first indexFile call runs
	 * afterwards with a context of the streamer type, loadSettings replaces this value.
	 */
	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
	{
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}
}
