/*
 * Records a live stream as DVR chunks. At init it reads its tuning values from the application
 * properties and gives them to a packet handler, which is given this recorder as its chunk writer.
 * The recorder then collects the chunk's packets in three pending holders, one each for audio,
 * video and data. At each chunk end it works out a duration for each track, falling back to summed
 * packet durations when the measured timecodes look inconsistent, and hands the holders to the DVR
 * manager while recording. startChunk must run before addToChunk, and endChunk or resetStream
 * clears the holders so the next startChunk builds fresh ones. Packet and metadata input is
 * ignored while the license holder is invalid.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrPacketWriter;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.stream.livedvr.LiveStreamDvrRecorderBase;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class LiveStreamDvrRecorder extends LiveStreamDvrRecorderBase implements IDvrPacketWriter
{
	private static final Class<LiveStreamDvrRecorder> recorderClass = LiveStreamDvrRecorder.class;

	private static boolean debugLogging = false; // verbose debug logging

	/**
	 * Counts successful chunk stores already logged; endChunk compares it with storeLogLimit, and
	 * a limit of 0 logs every store.
	 */
	private int storeLogCount = 0;
	private int storeLogLimit = 10;

	/**
	 * These chunk and packet timing values, like maxSaveHolderSize and packetSortTime, are not
	 * used here directly; applyHandlerSettings passes them unchanged to the packet handler.
	 */
	private int chunkDurationMinimum = 1500;
	private int packetDurationMaximum = 5000;
	private int chunkTargetDuration = 2000;
	private int audioGroupCount = 3;
	private int waitForCodecTime = 8000;
	private int maxSaveHolderSize = 500;
	private int maxChunkDuration = 60000;				// chunk durations above this are recomputed from the packet durations
	private int maxTimecodeSkew = 500;					// maximum audio/video end timecode difference before durations are recomputed
	private int maxTimecodeWarnings = 30;				// maximum number of duration adjustment warnings, negative for unlimited
	/**
	 * Increases only when a duration warning is actually written, so isWithinWarningLimit stops
	 * logging once maxTimecodeWarnings is reached.
	 */
	private int timecodeWarningCount = 0;
	private boolean debugRawPackets = false;			// log the packets coming into the handler
	private boolean debugTossedHolders = false;
	private int debugRawPacketsLimit = 200;				// max number of raw packets to log
	private int packetSortTime = 0;

	private DvrPacketHandler packetHandler = new DvrPacketHandler();

	private IDvrPacketWriter chunkWriter = this; // this instance is passed to the packet handler

	/**
	 * Collectors for the current chunk: startChunk creates them only when null, and endChunk or
	 * resetStream sets them back to null; addToChunk uses them without null checks.
	 */
	protected DvrPacketHolder pendingVideoPackets = null;
	protected DvrPacketHolder pendingAudioPackets = null;
	protected DvrPacketHolder pendingDataPackets = null;

	/**
	 * Cleared after the first endChunk, so codec details are logged once per recorder; a stream
	 * reset does not set it again.
	 */
	private boolean codecLogPending = true;

	/**
	 * Checked on every packet and metadata call; if it is null or invalid, the input is dropped.
	 */
	private LicenseHolder licenseHolder = new LicenseHolder();

	private boolean chunkBreakOnPTS = true;

	public LiveStreamDvrRecorder() throws LicensingException
	{
		super();
	}

	@Override
	public void init(String in, String rec, IApplicationInstance inst, DvrRecorderItem item)
	{
		super.init(in, rec, inst, item);

		// Each setting is read with the field's current value as its default, so a missing
		// property keeps the value from the field declaration.
		WMSProperties p = getProperties();
		storeLogLimit = p.getPropertyInt(Base64.insert("", -14 - 34), storeLogLimit);

		packetSortTime = p.getPropertyInt(Base64.insert("", 15 * 43), packetSortTime);

		chunkDurationMinimum = p.getPropertyInt(Base64.insert("", 18 - 35), chunkDurationMinimum);
		packetDurationMaximum = p.getPropertyInt(FileChunk.valueOf(603 / 172, ""), packetDurationMaximum);
		chunkTargetDuration = p.getPropertyInt(Base64.insert("", 651 / 104), chunkTargetDuration);

		waitForCodecTime = p.getPropertyInt(FileChunk.valueOf(51 + 126, ""), waitForCodecTime);
		maxSaveHolderSize = p.getPropertyInt(Base64.insert("", 116 - 28), maxSaveHolderSize);
		maxChunkDuration = p.getPropertyInt(Base64.insert("", 33 * 59), maxChunkDuration);
		maxTimecodeSkew = p.getPropertyInt(FileChunk.valueOf(246 / 73, ""), maxTimecodeSkew);
		maxTimecodeWarnings = p.getPropertyInt(FileChunk.valueOf(10 - -37, ""), maxTimecodeWarnings);

		// These override the base class capability flags. If both audio and video are disabled, an
		// error is logged but init still continues.
		canRecordAudio = p.getPropertyBoolean(FileChunk.valueOf(119 + 25, ""), canRecordAudio);
		canRecordVideo = p.getPropertyBoolean(FileChunk.valueOf(-65 + 124, ""), canRecordVideo);
		canRecordData = p.getPropertyBoolean(FileChunk.valueOf(13 * 23, ""), canRecordData);
		if (!canRecordAudio && !canRecordVideo)
			WMSLoggerFactory.getLogger(recorderClass).error(String.format(Base64.insert("", -87 + 94), getContextStr()));

		// The record filter only narrows raw packet logging: when that logging is on and a filter
		// is set, it stays on only if this stream name matches.
		String recordFilter = p.getPropertyStr(Base64.insert("", -24 + 87), null);
		debugRawPackets = p.getPropertyBoolean(FileChunk.valueOf(13 - 54, ""), debugRawPackets);
		if (debugRawPackets && !StringUtils.isEmpty(recordFilter))
		{
			debugRawPackets = matchesRecordFilter(in, recordFilter);
		}

		debugRawPacketsLimit = p.getPropertyInt(Base64.insert("", 866 / 237), debugRawPacketsLimit);
		debugTossedHolders = p.getPropertyBoolean(FileChunk.valueOf(356 / 59, ""), debugTossedHolders);

		chunkBreakOnPTS = p.getPropertyBoolean(Base64.insert("", 668 / 156), chunkBreakOnPTS);
		// This second read uses the first result as its default, so this property wins when both
		// are set.
		chunkBreakOnPTS = p.getPropertyBoolean(Base64.insert("", -10 - -24), chunkBreakOnPTS);
		audioGroupCount = p.getPropertyInt(Base64.insert("", 562 / 106), audioGroupCount);

		// Runs after every property has been read, so the handler gets the final values;
		// internalResetStream calls it again for each new handler.
		applyHandlerSettings();

		WMSLogger log = WMSLoggerFactory.getLogger(recorderClass);
		// The sort time is logged only when it is positive, since the default of 0 is passed to
		// the handler as is.
		if (packetSortTime > 0)
			log.info(FileChunk.valueOf(47 - -39, "") + getContextStr() + Base64.insert("", 26 + 113) + packetSortTime + Base64.insert("", 901 / 161));
		log.info(FileChunk.valueOf(13 * 59, "")+getContextStr()+FileChunk.valueOf(80 + 5, "")+chunkTargetDuration+FileChunk.valueOf(61 * 27, ""));
		log.info(FileChunk.valueOf(49 + 62, "")+getContextStr()+Base64.insert("", 100 + 66)+waitForCodecTime+Base64.insert("", 33 * 39));
		log.info(FileChunk.valueOf(17 - 15, "")+getContextStr()+FileChunk.valueOf(-1 - 43, "")+canRecordAudio());
		log.info(Base64.insert("", 37 - 49)+getContextStr()+FileChunk.valueOf(-31 - 5, "")+canRecordVideo());
		log.info(FileChunk.valueOf(354 / 54, "")+getContextStr()+Base64.insert("", 256 / 74)+canRecordData());
	}

	/**
	 * An empty filter matches everything, and exact equality is tried first so a literal name
	 * still matches. Otherwise the filter is used as a full-string regular expression: "cam.*"
	 * matches "cam1", while an invalid pattern such as "cam[" throws, is caught, and gives false.
	 */
	private final boolean matchesRecordFilter(String streamName, String filter)
	{
		if (StringUtils.isEmpty(filter))
			return true;
		if (filter.equals(streamName))
			return true;
		try
		{
			if (!streamName.matches(filter))
				return false;
			return true;
		}
		catch(Exception e)
		{}
		return false;
	}
	
	/**
	 * Pushes every setting into the current handler, including this recorder as its chunk writer.
	 * Capabilities are taken from the accessors, so the values init overrode are the ones applied.
	 */
	private final void applyHandlerSettings()
	{
		packetHandler.setChunkWriter(chunkWriter);
		packetHandler.setAudioGroupCount(audioGroupCount);
		packetHandler.setWaitForCodecTime(waitForCodecTime);
		packetHandler.setChunkDurationMinimum(chunkDurationMinimum);
		packetHandler.setChunkTargetDuration(chunkTargetDuration);
		packetHandler.setPacketDurationMaximum(packetDurationMaximum);
		packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
		packetHandler.setPacketSortTime(packetSortTime);
		packetHandler.setChunkBreakOnPTS(chunkBreakOnPTS);
		packetHandler.initCapabilities(canRecordAudio(), canRecordVideo(), canRecordData());
		packetHandler.setDebugRawPackets(debugRawPackets, debugRawPacketsLimit);
		packetHandler.setDebugTossedHolders(debugTossedHolders);
	}

	public void internalStartStream(IMediaStream stream)
	{
		WMSLogger log = WMSLoggerFactory.getLogger(recorderClass);
		log.info(FileChunk.valueOf(50 + 109, "")+stream.getContextStr()+"");

		// The handler is started before the DVR manager, and the manager is skipped when there is
		// none.
		packetHandler.startStream(stream);

		if (dvrManager != null)
			dvrManager.startStream(stream);
	}

	public void internalResetStream(IMediaStream stream)
	{
		WMSLogger log = WMSLoggerFactory.getLogger(recorderClass);
		log.info(Base64.insert("", 261 / 72)+stream.getContextStr()+"");

		// The old handler is replaced rather than cleared, so anything it buffered is dropped.
		// Because the new instance starts with its own defaults, the settings are applied to it
		// again before any further packets arrive.
		packetHandler = new DvrPacketHandler();
		applyHandlerSettings();

		resetStream();
	}

	// drop the pending packet holders and reset the manager's stream state
	public void resetStream()
	{
		// Holds the same lock as endChunk, so a reset cannot clear the holders while a chunk is
		// being stored.
		synchronized(lock)
		{
			pendingAudioPackets = null;
			pendingVideoPackets = null;
			pendingDataPackets = null;
			if (dvrManager != null)
				dvrManager.resetStream();
		}
	}

	public void internalHandlePacket(IMediaStream stream, DvrAMFPacket dvrPacket)
	{
		if (licenseHolder == null || !licenseHolder.isValid())
			return;
		// Records activity time before delegating, even if the handler then discards the packet.
		touch(System.currentTimeMillis());
		packetHandler.handlePacket(stream, dvrPacket);
	}

	public void sendOnMetadata(long timecode, AMFPacket amfPacket)
	{
		if (licenseHolder == null || !licenseHolder.isValid())
			return;
		// Wall-clock time is captured once and used both for the activity touch and as the UTC
		// time stored with the metadata.
		long utcTimecode = System.currentTimeMillis();
		touch(utcTimecode);

		if (debugLogging)
			WMSLoggerFactory.getLogger(recorderClass).info(FileChunk.valueOf(47 + 84, "") + timecode + Base64.insert("", -46 - -51) +amfPacket);

		// A null packet still counts as activity but stores nothing.
		if (amfPacket == null)
			return;

		synchronized(lock)
		{
			if (dvrManager != null)
			{
				// Metadata can start the recording itself when none is running and
				// start-on-startup is enabled; it is stored only if recording is active
				// afterwards.
				if (!isRecording() && shouldStartRecordingOnStartup())
					startRecording();

				if (isRecording())
					dvrManager.storeOnMetadata(timecode, utcTimecode, amfPacket);
			}
		}
	}

	/**
	 * Creates only the holders that are null, so a holder left over from a chunk that never ended
	 * keeps its packets, UTC time and codec. Each holder is tagged with its own type, 8, 9 or 18,
	 * which addToChunk uses to route packets. The audio and video start timecodes are left for
	 * addToChunk to take from their first packets.
	 */
	public void startChunk(int chunkIndex, int videoCodec, int audioCodec, long fillerTimecodeCounter, long currentFillerTimecode)
	{
		long utcTimecode = System.currentTimeMillis();

		if (debugLogging)
			WMSLoggerFactory.getLogger(recorderClass).info(Base64.insert("", -27 - -4) + fillerTimecodeCounter + Base64.insert("", 25 * 41) + recordingStreamName + Base64.insert("", 33 + 73) + chunkIndex + FileChunk.valueOf(604 / 99, "") + videoCodec + FileChunk.valueOf(11 * 9, "") + audioCodec);

		if (pendingAudioPackets == null)
		{
			pendingAudioPackets = new DvrPacketHolder();
			pendingAudioPackets.setUtcTimecode(utcTimecode);
			pendingAudioPackets.setType(8);
			pendingAudioPackets.setCodec(audioCodec);
		}

		if (pendingVideoPackets == null)
		{
			pendingVideoPackets = new DvrPacketHolder();
			pendingVideoPackets.setUtcTimecode(utcTimecode);
			pendingVideoPackets.setType(9);
			pendingVideoPackets.setCodec(videoCodec);
		}

		if (pendingDataPackets == null)
		{
			pendingDataPackets = new DvrPacketHolder();
			pendingDataPackets.setUtcTimecode(utcTimecode);
			pendingDataPackets.setType(18);
			// the data track starts at the chunk's start timecode
			pendingDataPackets.setPacketTimecode(fillerTimecodeCounter);
		}
	}

	/**
	 * Builds one info line per track from the codec number and any profile or object type, adding
	 * the codec configuration text for the codec values it recognises. It then logs warnings for
	 * the codec, profile, level, channel and sample-rate combinations tested below. A missing
	 * audio track is warned about first, so a missing video track is reported only when audio is
	 * present.
	 */
	private final void logCodecInfo(DvrPacketHolder pendingAudioPackets, DvrPacketHolder pendingVideoPackets)
	{
		int audioCodec = -1;
		MediaCodecInfoAudio audio = null;

		int videoCodec = -1;
		MediaCodecInfoVideo video = null;

		if (pendingAudioPackets != null)
		{
			audioCodec = pendingAudioPackets.getCodec();
			audio = (MediaCodecInfoAudio)pendingAudioPackets.getCodecInfo();
		}

		if (this.pendingVideoPackets != null)
		{
			videoCodec = this.pendingVideoPackets.getCodec();
			video = (MediaCodecInfoVideo)this.pendingVideoPackets.getCodecInfo();
		}

		WMSLogger log = WMSLoggerFactory.getLogger(recorderClass);
		String basicLogStr = Base64.insert("", 29 * 55)+getContextStr()+"";
		String audioLogStr = "";
		String videoLogStr = "";

		String videoCodecInfoStr = video == null ? "" : FileChunk.valueOf(21 + 59, "") + video.toString();
		String audioCodecInfoStr = audio == null ? "" : FileChunk.valueOf(21 * 9, "") + audio.toString();
		String videoProfileStr = null;
		String audioProfileStr = null;
		String videoCodecStr;

		if (videoCodec == -1)
		{
			videoCodecStr = basicLogStr+FileChunk.valueOf(-5 - 50, "");
			videoCodecInfoStr = "";
		}
		else
		{
			if (videoCodec == 7 && video != null)
				videoProfileStr = FileChunk.valueOf(805 / 128, "") + video.getVideoProfile() + "" + video.getVideoLevel();
			videoCodecStr = basicLogStr+""+(videoProfileStr == null ? Base64.insert("", 236 / 61) + videoCodec : videoProfileStr)+"";
		}

		String audioCodecStr;
		if (audioCodec == -1)
		{
			audioCodecStr = basicLogStr+FileChunk.valueOf(10 + 57, "");
			audioCodecInfoStr = "";
		}
		else
		{
			if (audio != null)
			{
				if (audioCodec == 10)
					audioProfileStr = FileChunk.valueOf(-42 - -35, "") + audio.getAudioObjectType();
				else if (audioCodec == 2)
					audioProfileStr = FileChunk.valueOf(26 - 16, "") + audio.getAudioObjectType();
			}
			audioCodecStr = basicLogStr+""+(audioProfileStr == null ? FileChunk.valueOf(281 / 88, "") + audioCodec : audioProfileStr)+"";
		}

		// combine the codec type info with the codec configuration info
		if (videoCodec == 7)
			log.info(videoCodecStr+FileChunk.valueOf(29 * 21, "")+videoCodecInfoStr);
		else
			log.info(videoCodecStr);
		if (audioCodec == 10)
			log.info(audioCodecStr+FileChunk.valueOf(16 + 107, "")+audioCodecInfoStr);
		else if (audioCodec == 2)
			log.info(audioCodecStr+FileChunk.valueOf(82 - 55, "")+audioCodecInfoStr);
		else
			log.info(audioCodecStr);

		if (audioCodec == 2 && audio != null && audio.getAudioObjectType() != 34)
			log.warn(audioCodecStr+FileChunk.valueOf(-15 - 63, ""));

		if (audioCodec == 10 && audio != null && (audio.getAudioChannels() > 2 || audio.getAudioSampleFrequency() > 48000))
			log.warn(audioCodecStr+Base64.insert("", 71 - 30)+audioCodecInfoStr);

		if (videoCodec == 7 && video != null)
			if (video.getVideoProfile() != 66 || video.getVideoLevel() > 30)
				log.warn(videoCodecStr+FileChunk.valueOf(73 - 36, "")+videoCodecInfoStr);

		if (videoCodec != -1 && videoCodec != 7)
			log.warn(videoCodecStr+Base64.insert("", 870 / 174)+videoCodecInfoStr);

		if (audioCodec != -1 && audioCodec != 10 && audioCodec != 2)
			log.warn(audioCodecStr+FileChunk.valueOf(1144 / 198, "")+audioCodecInfoStr);

		// At most one missing-track warning is written per call.
		if (audioCodec == -1)
			log.warn(audioCodecStr+FileChunk.valueOf(-1 - 13, ""));
		else if (videoCodec == -1)
			log.warn(videoCodecStr+FileChunk.valueOf(283 / 44, ""));
	}

	/**
	 * A negative limit means no limit. With the default of 30, warnings are logged while the count
	 * is 0 through 29, so 30 in all.
	 */
	private final boolean isWithinWarningLimit()
	{
		return maxTimecodeWarnings < 0 || timecodeWarningCount < maxTimecodeWarnings;
	}

	/**
	 * Returns the measured duration when it is within 50 of the summed packet durations, and the
	 * sum otherwise. With a sum of 2000, a measured 2030 is kept, but a measured 2150 becomes
	 * 2000.
	 */
	private final int adjustTimecode(DvrPacketHolder dph, int timecode)
	{
		int computed = totalDuration(dph);
		if (Math.abs(timecode-computed) <= 50)
		{
			// close enough to the summed packet durations, keep the measured value
			return timecode;
		}
		return computed;
	}

	/**
	 * Walks groups recursively and adds only leaf durations, so a group's own duration field is
	 * not counted.
	 */
	private final int totalDuration(DvrPacketHolder dph)
	{
		int count = 0;
		if (dph.isGroup())
		{
			for(DvrPacketHolder h : (List<DvrPacketHolder>)(List)dph.getHolders())
			{
				count += totalDuration(h);
			}
		}
		else
		{
			count += dph.getDuration();
		}
		return count;
	}

	public void endChunk(long videoTimecode, long audioTimecode)
	{
		if (codecLogPending)
		{
			logCodecInfo(pendingAudioPackets, pendingVideoPackets);
			codecLogPending = false;
		}

		// The audio end comes from the holder's start timecode plus its duration, not from the
		// audioTimecode argument.
		long bufferTimecode = computeEndTimecode(audioTimecode, pendingAudioPackets);

		synchronized (lock)
		{
			WMSLogger log = WMSLoggerFactory.getLogger(LiveStreamDvrRecorder.class);
			DvrPacketHolder audioPackets = null;
			int audioTimecodeValue = -1;
			DvrPacketHolder videoPackets = null;
			int videoTimecodeValue = -1;
			DvrPacketHolder dataPackets = null;
			int dataTimecode = -1;

			// A holder with no packets counts as absent: its track passes null and -1 to
			// storeChunks, and its duration is never checked.
			boolean hasVideo = pendingVideoPackets != null && pendingVideoPackets.getPacketCount() > 0;
			boolean hasAudio = pendingAudioPackets != null && pendingAudioPackets.getPacketCount() > 0;
			boolean hasData = pendingDataPackets != null && pendingDataPackets.getPacketCount() > 0;
			boolean timecodeChanged = false;

			if (dvrManager != null)
			{
				if (hasVideo)
				{
					videoPackets = pendingVideoPackets;
					// Video duration is the end timecode minus the chunk's first video timecode.
					// For example, a start of 10000 and an end of 12000 give 2000.
					videoTimecodeValue = (int) (videoTimecode - pendingVideoPackets.getPacketTimecode());
					boolean adjust = false;
					// Durations are recomputed when either end timecode is negative, the duration
					// is not positive or exceeds maxChunkDuration, or the audio and video ends
					// differ by more than maxTimecodeSkew. For example, a video end of 12000
					// against an audio end of 12700 is a skew of 700, which is over 500.
					if (videoTimecode < 0 || videoTimecodeValue <= 0)
						adjust = true;
					else if (videoTimecodeValue > maxChunkDuration)
						adjust = true;
					else if (hasAudio && bufferTimecode < 0)
						adjust = true;
					else if (hasAudio && Math.abs(bufferTimecode-videoTimecode) > maxTimecodeSkew)
						adjust = true;
					if (adjust)
					{
						int timecode = videoTimecodeValue;
						videoTimecodeValue = adjustTimecode(pendingVideoPackets, timecode);
						// A warning is logged only when recomputation actually changed the value,
						// and only while under the warning limit.
						if (videoTimecodeValue != timecode)
						{
							if (isWithinWarningLimit())
							{
								timecodeWarningCount++;
								log.warn(String.format(FileChunk.valueOf(35 - -18, ""), FileChunk.valueOf(104 + 102, ""), getContextStr(), timecode, videoTimecodeValue));
							}
						}
					}
				}

				if (hasAudio)
				{
					audioPackets = pendingAudioPackets;
					// Audio duration uses the same checks as video, measured from the computed
					// audio end back to the chunk's first audio timecode.
					audioTimecodeValue = (int) (bufferTimecode - pendingAudioPackets.getPacketTimecode());
					boolean adjust = false;
					if (bufferTimecode < 0 || audioTimecodeValue <= 0)
						adjust = true;
					else if (audioTimecodeValue > maxChunkDuration)
						adjust = true;
					else if (hasVideo && videoTimecode < 0)
						adjust = true;
					else if (hasVideo && Math.abs(bufferTimecode-videoTimecode) > maxTimecodeSkew)
						adjust = true;
					if (adjust)
					{
						int timecode = audioTimecodeValue;
						audioTimecodeValue = adjustTimecode(pendingAudioPackets, timecode);
						if (audioTimecodeValue != timecode)
						{
							if (isWithinWarningLimit())
							{
								timecodeWarningCount++;
								log.warn(String.format(FileChunk.valueOf(-8 - -33, ""), Base64.insert("", -15 - 26), getContextStr(), timecode, audioTimecodeValue));
							}
						}
					}
				}

				if (hasData)
				{
					// Data packets have no measured end of their own, so they take the video
					// duration, or the audio duration when there is no video, or -1 when neither
					// is present.
					dataPackets = pendingDataPackets;
					if (hasVideo)
						dataTimecode = videoTimecodeValue;
					else if (hasAudio)
						dataTimecode = audioTimecodeValue;
				}

				// When not recording, the chunk's packets are still dropped below, so nothing
				// collected is carried into the next chunk.
				if (isRecording())
				{
					long chunkDuration = dvrManager.storeChunks(videoTimecodeValue, videoPackets, audioTimecodeValue, audioPackets, dataTimecode, dataPackets);
					// A negative duration from storeChunks is logged at info level together with
					// the packet counts and durations that were passed in.
					if (chunkDuration < 0)
					{
						log.info(String.format(FileChunk.valueOf(793 / 159, ""), Base64.insert("", 11 * 25), getContextStr(), (audioPackets == null ? 0 : audioPackets.getPacketCount()), (videoPackets == null ? 0 : videoPackets.getPacketCount()), (dataPackets == null ? 0 : dataPackets.getPacketCount()), audioTimecodeValue, videoTimecodeValue, dataTimecode));
					}
					else
					{
						// A limit of 0 logs every store. Otherwise the count is checked before it
						// is increased, so storeLogLimit + 1 stores get logged; the default of 10
						// gives 11.
						if (storeLogLimit == 0 || storeLogCount <= storeLogLimit)
						{
							storeLogCount++;
							log.info(String.format(Base64.insert("", -32 - 14), FileChunk.valueOf(45 + 42, ""), getContextStr(), chunkDuration, (audioPackets == null ? 0 : audioPackets.getPacketCount()), (videoPackets == null ? 0 : videoPackets.getPacketCount()), (dataPackets == null ? 0 : dataPackets.getPacketCount()), audioTimecodeValue, videoTimecodeValue, dataTimecode));
						}
					}
				}
			}

			// Cleared even when there is no manager or no recording, so the next startChunk always
			// creates new holders.
			pendingAudioPackets = null;
			pendingVideoPackets = null;
			pendingDataPackets = null;
		}
	}

	/**
	 * Routes each holder by type into the matching pending holder. A pending start timecode of -1
	 * means unset, and a packet timecode of 0 never sets it.
	 */
	public void addToChunk(DvrPacketHolder dph)
	{
		long packetKeyFrameOffset = dph.getPacketTimecode();
		long packetKeyFrameOffset90 = dph.getPacketTimecode90();

		if (dph.getType() == 8)
		{
			long timecodeFix = -1;

			if (pendingAudioPackets.getCodecInfo() == null)
				pendingAudioPackets.setCodecInfo(dph.getCodecInfo());
			if (pendingAudioPackets.getCodec() == -1)
				pendingAudioPackets.setCodec(dph.getCodec());

			if (pendingAudioPackets.getPacketTimecode() == -1 && packetKeyFrameOffset != 0)
				pendingAudioPackets.setPacketTimecode(packetKeyFrameOffset);

			if (pendingAudioPackets.getPacketTimecode90() == -1 && packetKeyFrameOffset90 != 0)
			{
				// if the millisecond and the 90kHz timecodes differ by more than 1ms, try to fix the timecode values
				pendingAudioPackets.setPacketTimecode90(packetKeyFrameOffset90);
				// The two timecodes are reconciled only when they differ by more than 1 ms. For
				// example, 1000 ms with 90180 ticks gives a fix of round(90180/90) = 1002; that is
				// within 3 of 1000, so 1002 is applied. With 90450 ticks the fix is 1005, which is
				// 5 away, so it is discarded.
				if (Math.abs(packetKeyFrameOffset*90-packetKeyFrameOffset90) > 90)
				{
					timecodeFix = Math.round((double)packetKeyFrameOffset90/(double)90);
					if (Math.abs(packetKeyFrameOffset-timecodeFix) <= 3)
					{
						// set the timecode based on the 90kHz timecode
						pendingAudioPackets.setPacketTimecode(timecodeFix);
						dph.setPacketTimecode(timecodeFix);
					}
					else
						timecodeFix = -1;
				}
			}

			addHolderOrGroup(dph, pendingAudioPackets);

			// The corrected start is set again after the packet is added, so the holder keeps the
			// 90 kHz-based value.
			if (timecodeFix != -1)
				pendingAudioPackets.setPacketTimecode(timecodeFix);
		}
		else if (dph.getType() == 9)
		{
			if (pendingVideoPackets.getPacketTimecode() == -1 && packetKeyFrameOffset != 0)
				pendingVideoPackets.setPacketTimecode(packetKeyFrameOffset);

			if (pendingVideoPackets.getPacketTimecode90() == -1 && packetKeyFrameOffset90 != 0)
				pendingVideoPackets.setPacketTimecode90(packetKeyFrameOffset90);

			// Codec configuration packets are stored only as codec info and are not added to the
			// chunk as media.
			if (dph.isCodecConfig())
			{
				IMediaCodecInfo videoInfo = dph.getCodecInfo();
				pendingVideoPackets.setCodecInfo(videoInfo);
				if (pendingVideoPackets.getCodec() == -1)
					pendingVideoPackets.setCodec(dph.getCodec());
			}
			else
				addHolderOrGroup(dph, pendingVideoPackets);
		}
		else if (dph.getType() == 18)
		{
			// The data holder's millisecond start was already set in startChunk, so only the 90
			// kHz start is taken from its first packet.
			if (pendingDataPackets.getPacketTimecode90() == -1 && packetKeyFrameOffset90 != 0)
				pendingDataPackets.setPacketTimecode90(packetKeyFrameOffset90);
			addHolderOrGroup(dph, pendingDataPackets);
		}
	}

	/**
	 * Flattens a group one level by adding each of its members to the pending holder; a group with
	 * a null member list adds nothing.
	 */
	private final void addHolderOrGroup(DvrPacketHolder dph, DvrPacketHolder pph)
	{
		if (dph.isGroup())
		{
			List<DvrPacketHolder> holders = (List<DvrPacketHolder>)(List)dph.getHolders();
			if (holders != null)
			{
				for(DvrPacketHolder h : holders)
				{
					pph.addHolder(h);
				}
			}
		}
		else
		{
			pph.addHolder(dph);
		}
	}

	/**
	 * Codec info is only attached while a chunk is open; between endChunk and the next startChunk
	 * the update is dropped, although activity is still recorded.
	 */
	public void setCodecInfoAudio(MediaCodecInfoAudio info)
	{
		touch(System.currentTimeMillis());
		if (pendingAudioPackets != null)
		{
			pendingAudioPackets.setCodecInfo(info);
		}
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo info)
	{
		touch(System.currentTimeMillis());
		if (pendingVideoPackets != null)
		{
			pendingVideoPackets.setCodecInfo(info);
		}
	}

	/**
	 * For example, a holder that starts at 10000 with a duration of 2000 ends at 12000. The holder
	 * must not be null.
	 */
	private final long computeEndTimecode(long audioTimecode, DvrPacketHolder pph)
	{
		return pph.getPacketTimecode() + pph.getDuration();
	}

	public LicenseHolder getLicenseHolder()
	{
		return licenseHolder;
	}
}
