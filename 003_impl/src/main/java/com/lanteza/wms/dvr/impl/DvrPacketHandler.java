/*
 * Turns a live stream's audio, video and data packets into a series of recorded chunks handed to
 * an IDvrPacketWriter. handlePacket can first reorder packets through a LiveReceiverPacketSorter;
 * handlePacketSorted then filters each packet, pulls codec settings out of configuration packets,
 * drops packets whose timecodes go backwards, refines audio PTS from sample counts and wraps
 * packets in DvrPacketHolder objects. handleHolder keeps a queue of held-back holders and replays
 * it whenever handleHolderInternal asks for a flush. handleHolderInternal buffers everything until
 * the codecs are known, then picks chunk boundaries on key frames or elapsed time and drives the
 * writer through startChunk, addToChunk and endChunk in that order. setChunkWriter and
 * initCapabilities must be called before packets arrive, since the writer is called directly.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrPacketWriter;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

import org.apache.log4j.Level;

public class DvrPacketHandler
{
	private static final Class<DvrPacketHandler> handlerClass = DvrPacketHandler.class;

	/**
	 * Shared by every instance; when true, stream start, reset and chunk begin/end events are
	 * logged at info level.
	 */
	private static boolean debugLogging = false;

	/**
	 * Set by resetStream and consumed by the next chunk-break check, which then treats the codec
	 * info as changed so a new chunk starts.
	 */
	private boolean resetPending = false;

	/**
	 * While true, video packets before the first key frame are not written; it is re-armed from
	 * canRecordVideo() on every reset.
	 */
	private boolean waitingForVideoKey = true;
	/**
	 * Timecode of the last accepted audio packet, -1 when none yet; a later audio packet with a
	 * smaller timecode is dropped.
	 */
	private long lastAudioTimecode = -1;

	private long lastVideoTimecode = -1;

	private long lastDataTimecode = -1;

	/**
	 * Like lastAudioTimecode but updated only by non-config packets; lastVideoDataTimecode below
	 * follows the same rule for video.
	 */
	private long lastAudioDataTimecode = -1;

	private long lastVideoDataTimecode = -1;
	/**
	 * Last decoded AAC configuration; its sample rate and samples per frame drive the AAC PTS
	 * smoothing.
	 */
	private AACFrame aacConfigFrame = null;
	/**
	 * AAC sample clock: the sample rate in use and the running sample count at the last accepted
	 * audio packet, -1 until set.
	 */
	private int lastAudioSampleRate = -1;
	private long audioSampleTimecode = -1;

	/**
	 * MP3 counterparts of the AAC sample clock, kept apart because MP3 frame headers are read per
	 * packet.
	 */
	private int lastMp3SampleRate = -1;
	private long mp3SampleTally = -1;

	/**
	 * Collects audio packets into one group holder until audioGroupCount of them are present; null
	 * between groups.
	 */
	private DvrPacketHolder pendingAudioHolder = null;

	/**
	 * Codec ids read from the stream's publish codec, -1 until known; they select the chunk-break
	 * mode in handleHolderInternal.
	 */
	private int videoCodecId = -1;

	private int audioCodecId = -1;

	/**
	 * Becomes true once codecs are known or the wait limit is hit; resetState does not clear it,
	 * so buffering happens only once per handler.
	 */
	private boolean codecDecided = false;

	/**
	 * Timecode of the first non-data holder seen while undecided; the base for the
	 * waitForCodecTime limit.
	 */
	private long firstPacketTimecode = -1;

	/**
	 * Passed to startChunk; stays 1 unless an audio-only MP3 stream (2) or AAC stream (3) is
	 * detected when codecs are decided.
	 */
	private int chunkFormat = 1;

	/**
	 * Holders held back by handleHolderInternal, replayed front to back when a flush is requested.
	 */
	private List<DvrPacketHolder> pendingHolders = new ArrayList<DvrPacketHolder>();

	private int audioGroupCount = 3;

	/**
	 * Milliseconds of stream time to wait for codec ids before deciding anyway, 8000 by default.
	 */
	private int waitForCodecTime = 1000 * 8;

	/**
	 * Duration limits in milliseconds: the minimum is used when video drives the breaks, the
	 * target when only audio does.
	 */
	private int chunkDurationMinimum = 1500;
	private int chunkTargetDuration = 2000;

	/**
	 * Queue size above which buffering ends or a pending chunk break is forced.
	 */
	private int maxSaveHolderSize = 500;

	/**
	 * A non-config packet whose getTimecode() exceeds this is dropped with a warning.
	 */
	private int packetDurationMaximum = 5000;

	/**
	 * A chunk holding more key frames than this is broken at the next key frame regardless of
	 * duration.
	 */
	private int maxChunkKeyCount = 50;
	/**
	 * When true, duration checks for breaking a chunk use the video packet's timecode plus its
	 * composition offset.
	 */
	private boolean chunkBreakOnPts = true;

	private boolean debugAacTimecodes = false;
	private boolean debugMp3Timecodes = false;

	/**
	 * Buffer and header object reused across packets for the MP3 PTS calculation, allocated on
	 * first use.
	 */
	private byte[] mp3HeaderBytes = null;
	private MP3HeaderData mp3HeaderData = null;
	/**
	 * Codec info for the current chunk and whether the writer has been given it; both are cleared
	 * when a chunk ends.
	 */
	private MediaCodecInfoAudio chunkAudioCodecInfo = null;
	private boolean audioInfoSent = false;

	private MediaCodecInfoVideo chunkVideoCodecInfo = null;
	private boolean videoInfoSent = false;

	/**
	 * Start and end (start plus duration) of the most recent audio holder in this chunk; the end
	 * is passed to endChunk and compared with chunkBreakTimecode.
	 */
	private long audioChunkStart = -1;

	private long audioChunkEnd = -1;

	/**
	 * Timecode of the key frame chosen to open the next chunk, -1 when no break is under way.
	 */
	private long chunkBreakTimecode = -1;

	/**
	 * True from choosing a break key frame until the current chunk ends; video holders are held
	 * back meanwhile.
	 */
	private boolean chunkBreakStarted = false;

	/**
	 * Start of the current chunk in stream time and in UTC, taken from the first holder handled
	 * after a chunk ends.
	 */
	private long chunkStartTimecode = -1;

	private long chunkStartUtcTimecode = -1;

	/**
	 * Key frames seen in the current chunk; reset when a chunk ends.
	 */
	private long keyFrameCount = 0;

	/**
	 * Whether startChunk has been called for the current chunk; startChunk is deferred until the
	 * first holder is actually written.
	 */
	private boolean chunkStarted = false;

	/**
	 * Set when a break is decided; endChunk is called at the start of the next handled holder so
	 * its timecode can serve as the end.
	 */
	private boolean chunkEndPending = false;
	
	private IDvrPacketWriter chunkWriter = null;

	private String streamName = "";

	/**
	 * Counters of dropped out-of-order packets; they reset on each accepted packet of the same
	 * kind, so they count consecutive drops.
	 */
	private int droppedAudioCount = 0;

	private int droppedVideoCount = 0;

	/**
	 * When true the next out-of-order drop is logged and the flag cleared, giving one warning per
	 * reset.
	 */
	private boolean audioDropWarned = true;

	private boolean videoDropWarned = true;

	/**
	 * Codec info parsed from the latest configuration packet, attached to every holder created
	 * afterwards.
	 */
	private MediaCodecInfoAudio parsedAudioCodecInfo = null;

	private MediaCodecInfoVideo parsedVideoCodecInfo = null;

	/**
	 * Video config packet seen while still waiting for the first key frame.
	 */
	private AMFPacket videoConfigPacket = null;

	/**
	 * metaDataPacket is the data packet recognized as metadata; sendStartMetadata prefers it over
	 * the provider's start packet.
	 */
	private boolean metadataSent = false;
	private AMFPacket metaDataPacket;

	private boolean recordAudioEnabled = true;

	private boolean recordVideoEnabled = true;

	private boolean recordDataEnabled = true;
	private boolean debugRawPackets = false;

	/**
	 * Number of raw packets to log when debugRawPackets is on; 0 means no limit.
	 */
	private int debugRawPacketLimit = 200;
	private int debugRawPacketCount = 0;

	private boolean debugTossedHolders = false;
	/**
	 * Milliseconds a packet is held in the sorter before release; 0 or less passes packets through
	 * unsorted.
	 */
	private int packetSortTime = 0;

	private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();	

	public DvrPacketHandler()
	{
	}
		
	/**
	 * Sets which packet kinds are recorded; with video off no key frame is awaited.
	 */
	public void initCapabilities(boolean recordAudio, boolean recordVideo, boolean recordData)
	{
		this.recordAudioEnabled = recordAudio;
		this.recordVideoEnabled = recordVideo;
		this.recordDataEnabled = recordData;

		waitingForVideoKey = canRecordVideo();
	}
	
	/**
	 * Refreshes the stream name and clears per-stream state without marking a reset, so the next
	 * chunk break follows the normal rules.
	 */
	public void startStream(IMediaStream stream)
	{		
		if (stream != null)
			streamName = buildStreamName(stream);
		
		resetState();

		if (debugLogging)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(handlerClass);
			logger.info(Base64.insert("", 53 * 27) + getStreamName() + "");
		}
	}

	/**
	 * Like startStream, but also sets resetPending so the next key frame (or next holder when only
	 * audio drives breaks) opens a new chunk; also called internally after too many drops.
	 */
	public void resetStream(IMediaStream stream)
	{
		if (stream != null)
			streamName = buildStreamName(stream);
		
		resetState();
		
		resetPending = true;

		if (debugLogging)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(handlerClass);
			logger.info(FileChunk.valueOf(463 / 109, "") + getStreamName() + "");
		}
	}

	/**
	 * Clears timecode tracking, drop counters, the metadata flag and the holder queue; a new
	 * sorter discards any packets it was still holding. Codec ids, codecDecided and the open chunk
	 * are kept.
	 */
	private final void resetState()
	{
		droppedAudioCount = 0;
		droppedVideoCount = 0;
		audioDropWarned = true;
		videoDropWarned = true;

		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		lastDataTimecode = -1;
		lastAudioDataTimecode = -1;
		lastVideoDataTimecode = -1;
		waitingForVideoKey = canRecordVideo();

		metadataSent = false;

		pendingHolders.clear();
		packetSorter = new LiveReceiverPacketSorter();
	}
	
	/**
	 * Logs one packet with its type-specific details; video lines include key and config flags and
	 * the codec id.
	 */
	private final void logPacket(DvrAMFPacket packet)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(handlerClass);
		String tc = String.format(Base64.insert("", 9 * 53), getStreamName());
		int type = packet.getType();
		
		if (type == 9)
		{
			boolean key = FLVUtils.isVideoKeyFrame(packet);
			boolean config = FLVUtils.isVideoCodecConfig(packet);
			int codec = FLVUtils.getVideoCodec(packet.getFirstByte());
			
			logger.info(String.format(FileChunk.valueOf(52 - 54, ""),
					tc,
					packet.getAbsTimecode(),
					key ? Base64.insert("", 59 - -40) : FileChunk.valueOf(652 / 165, ""),
					config ? FileChunk.valueOf(13 * 47, "") : Base64.insert("$%&'(", -37 - -41),
					codec,
					packet));
		}
		else if (type == 8)
		{
			boolean config = FLVUtils.isAudioCodecConfig(packet);
			int codec = FLVUtils.getAudioCodec(packet.getFirstByte());
			
			logger.info(String.format(Base64.insert("", -42 - 12),
					tc,
					packet.getAbsTimecode(),
					config ? Base64.insert("", 85 + 71) : Base64.insert(")*+,-", 12 - -29),
					codec,
					packet));
		}
		else if (type == 18)
		{
			logger.info(String.format(FileChunk.valueOf(49 * 19, ""),
					tc,
					packet.getAbsTimecode(),
					packet));
		}
		else
		{
			logger.info(String.format(FileChunk.valueOf(-13 - 12, ""), packet.getAbsTimecode(), tc, packet.getAbsTimecode(), packet));			
		}		
	}

	/**
	 * With sorting on, each packet is stamped with the wall clock and the sorter returns those
	 * held at least packetSortTime ms, in its order; the list can be empty, in which case nothing
	 * is processed now.
	 */
	public void handlePacket(IMediaStream stream, DvrAMFPacket amfPacket)
	{
		if (debugRawPackets && (debugRawPacketLimit == 0 || (debugRawPacketCount < debugRawPacketLimit)))
		{
			debugRawPacketCount++;
			logPacket(amfPacket);
		}

		if (packetSortTime <= 0)
		{
			handlePacketSorted(stream, amfPacket);
		}
		else
		{
			long curTimecode = System.currentTimeMillis();
			packetSorter.addPacket(amfPacket, curTimecode);
			List<DvrAMFPacket> packets = packetSorter.getPackets(curTimecode, packetSortTime);
			if (packets.size() > 0)
			{
				for(DvrAMFPacket sortedPacket : packets)
					handlePacketSorted(stream, sortedPacket);
			}
		}
	}

	/**
	 * Validates one packet, updates codec and timing state and turns it into holders; exceptions
	 * are logged and the packet abandoned, but the drop-count check at the end still runs.
	 */
	public void handlePacketSorted(IMediaStream stream, DvrAMFPacket amfPacket)
	{
		try
		{
			int type = amfPacket.getType();
			if (shouldIgnorePacket(amfPacket, type))
				return;
	
			boolean codecConfig = false;
			boolean keyFrame = false;
			boolean allowWrite = true;
			long packetTimecode = amfPacket.getAbsTimecode();
	
			// Default PTS is the timecode in 90 kHz units, for example 40 ms gives 3600; audio
			// smoothing below may replace it.
			long packetPTS = packetTimecode * 90;
			int videoCodec = -1;
			int audioCodec = -1;
	
			int size = amfPacket.getSize();
			// Empty packets are discarded before any state changes.
			if (size <= 0)
				return;
			
			// Data packet: the AMF body is parsed, skipping one leading zero byte. If the list
			// starts with a string equal to a fixed value, that string is removed; if the new
			// first string matches a second fixed value ignoring case, the packet is kept as
			// metaDataPacket.
			if (type == 18)
			{
				try
				{
					byte[] amfBytes = amfPacket.getData();
					if (amfBytes != null && amfBytes.length > 0)
					{
						int amfOffset = 0;
						if (amfBytes[0] == 0x00)
							amfOffset = 1;
						
						AMFDataList amfList = new AMFDataList(amfBytes, amfOffset, amfBytes.length - amfOffset);
						if (amfList.size() > 1 && amfList.get(0).getType() == 2)
						{
							String strFirst = amfList.getString(0);
							if (strFirst.equals(Base64.insert("", 118 + 34)))
								amfList.remove(0);
							
							if (amfList.size() > 1 && amfList.get(0).getType() == 2)
							{
								strFirst = amfList.getString(0);
								if (strFirst.equalsIgnoreCase(FileChunk.valueOf(45 * 35, "")))
								{
									metaDataPacket = amfPacket;									
								}
							}
						}
					}
				}
				catch (Exception ex)
				{
					// A parse failure is logged and the packet still goes on to be recorded.
					WMSLoggerFactory.getLogger(handlerClass).error(FileChunk.valueOf(56 + 80, "") + getStreamName() + FileChunk.valueOf(17 * 31, "") + ex.toString());
				}
			}
			
			// Codec ids are read from the stream only while undecided and only until each is
			// known; a later change in the stream is not picked up.
			if (!codecDecided)
			{
				if (videoCodecId == -1 && canRecordVideo())
				{
					int newVideoCodecId = stream.getPublishVideoCodecId();
					if (newVideoCodecId != -1)
					{
						videoCodecId = newVideoCodecId;
						WMSLoggerFactory.getLogger(handlerClass).info(FileChunk.valueOf(37 * 35, "") + getStreamName() + Base64.insert("", 38 + 63) + FLVUtils.videoCodecToString(newVideoCodecId) + Base64.insert("", -65 - 9) + isValidVideoCodec(newVideoCodecId));
					}	
				}
	
				if (audioCodecId == -1 && canRecordAudio())
				{
					int newAudioCodecId = stream.getPublishAudioCodecId();
					if (newAudioCodecId != -1)
					{
						audioCodecId = newAudioCodecId;
						WMSLoggerFactory.getLogger(handlerClass).info(Base64.insert("", 45 * 45) + getStreamName() + Base64.insert("", 61 * 7) + FLVUtils.audioCodecToString(newAudioCodecId) + FileChunk.valueOf(81 - 50, "") + isValidAudioCodec(newAudioCodecId));
					}	
				}
			}
			
			if (type == 9)
			{
				codecConfig = FLVUtils.isVideoCodecConfig(amfPacket);
				keyFrame = FLVUtils.isVideoKeyFrame(amfPacket);
				videoCodec = FLVUtils.getVideoCodec(amfPacket.getFirstByte());
				// H.264 configuration: the AVCC record starts after the 5-byte video tag header,
				// and the bytes from there on become the codec config.
				if (codecConfig && videoCodec == 7)
				{
					H264CodecConfigInfo codecConfigInfo = amfPacket.getSize() > 5 ? H264Utils.decodeAVCC(amfPacket.getData(), 5) : null;
					if (codecConfigInfo != null)
					{
						byte[] confSPSPPS = new byte[amfPacket.getSize() - 5];
						System.arraycopy(amfPacket.getData(), 5, confSPSPPS, 0, confSPSPPS.length);
						
						parsedVideoCodecInfo = new MediaCodecInfoVideo();
						parsedVideoCodecInfo.setCodecId(7);
						parsedVideoCodecInfo.setVideoLevel(codecConfigInfo.levelIDC);
						parsedVideoCodecInfo.setVideoProfile(codecConfigInfo.profileIDC);
						parsedVideoCodecInfo.setVideoWidth(codecConfigInfo.width);
						parsedVideoCodecInfo.setVideoHeight(codecConfigInfo.height);
						parsedVideoCodecInfo.setDisplayWidth(codecConfigInfo.displayWidth);
						parsedVideoCodecInfo.setDisplayHeight(codecConfigInfo.displayHeight);
						parsedVideoCodecInfo.setFrameRate(codecConfigInfo.frameRate);
						parsedVideoCodecInfo.setCodecConfig(confSPSPPS);
					}
				}
				// Until a key frame arrives, non-key video is not written; a config packet seen
				// meanwhile is remembered.
				if (waitingForVideoKey)
				{
					if (keyFrame)
					{
						waitingForVideoKey = false;
					}
					else
					{
						allowWrite = false;
						if (codecConfig)
							videoConfigPacket = amfPacket;
					}
				}
			}
			else if (type == 8)
			{
				codecConfig = FLVUtils.isAudioCodecConfig(amfPacket);
				audioCodec = FLVUtils.getAudioCodec(amfPacket.getFirstByte());
				if (codecConfig)
				{
					if (audioCodec == 10)
					{
						// AAC configuration is decoded from offset 2, after the 2-byte audio tag
						// header, and needs at least 4 bytes.
						aacConfigFrame = amfPacket.getSize() >= 4 ? AACUtils.decodeAACCodecConfig(amfPacket.getData(), 2) : null;
						if (aacConfigFrame != null)
						{
							byte[] aacConf = new byte[amfPacket.getSize() - 2];
							System.arraycopy(amfPacket.getData(), 2, aacConf, 0, aacConf.length);
	
							parsedAudioCodecInfo = new MediaCodecInfoAudio();
							parsedAudioCodecInfo.setCodecId(10);
							parsedAudioCodecInfo.setAudioObjectType(aacConfigFrame.getProfileObjectType());
							parsedAudioCodecInfo.setAudioSamplesPerFrame(aacConfigFrame.getSampleCount());
							parsedAudioCodecInfo.setAudioChannels(aacConfigFrame.getChannels());
							parsedAudioCodecInfo.setAudioSampleFrequency(aacConfigFrame.getSampleRate());
							parsedAudioCodecInfo.setCodecConfig(aacConf);
						}
					}
				}
				else
				{
					if (audioCodec == 2)
					{
						// MP3 has no config packet, so the 4 bytes after the 1-byte tag header are
						// parsed as a frame header; this happens only while no audio codec info
						// exists.
						if (parsedAudioCodecInfo == null && amfPacket.getSize() >= 5)
						{
							byte[] mp3CodecConfig = new byte[4];
							MP3HeaderData mp3Header = new MP3HeaderData();
							System.arraycopy(amfPacket.getData(), 1, mp3CodecConfig, 0, 4);
							int header = MP3BufferedDecoder.syncHeader((byte)0, mp3CodecConfig, mp3Header);
							if (header != 0)
							{
	
								MP3BufferedDecoder.decodeHeader(header, 0, mp3Header);
								
								// mode 3 is single channel, all others are two channels
								int channels=2;
							    switch (mp3Header.h_mode)
							    {
							    case 0: channels=2; break;
							    case 1: channels=2; break;
							    case 2: channels=2; break;
							    case 3: channels=1; break;
							    }							
								
								parsedAudioCodecInfo = new MediaCodecInfoAudio();
								parsedAudioCodecInfo.setCodecId(2);
								parsedAudioCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(mp3Header.h_layer));
								parsedAudioCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3Header));
								parsedAudioCodecInfo.setAudioChannels(channels);
								parsedAudioCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3Header));
								parsedAudioCodecInfo.setCodecConfig(mp3CodecConfig);
							}
						}
					}
				}
			}
			else if (type == 18)
			{
			}
			else
			{
				// Packet types other than 8, 9 and 18 are never written.
				allowWrite = false;
			}
	
			if (allowWrite)
			{
				if (type == 9)
				{
					// A video packet older than the last accepted one is dropped; an equal
					// timecode is accepted.
					if (lastVideoTimecode >= 0 && packetTimecode < lastVideoTimecode)
					{
						if (videoDropWarned)
						{
							WMSLoggerFactory.getLogger(handlerClass).warn(Base64.insert("", -11 - -23) + getStreamName() + Base64.insert("", 51 * 33) + packetTimecode + "" + lastVideoTimecode);
							videoDropWarned = false;
						}
						
						droppedVideoCount++;
						allowWrite = false;
					}
					else if (!codecConfig && amfPacket.getTimecode() > packetDurationMaximum)
					{
						WMSLoggerFactory.getLogger(handlerClass).warn(Base64.insert("", -17 - -26) + getStreamName() + Base64.insert("", -51 - 58) + amfPacket);
						allowWrite = false;
					}
					else
					{
						lastVideoTimecode = packetTimecode;
						if (!codecConfig)
							lastVideoDataTimecode = packetTimecode;
						droppedVideoCount = 0;
					}
				}
				else if (type == 8)
				{
					if (lastAudioTimecode >= 0 && packetTimecode < lastAudioTimecode)
					{
						if (audioDropWarned)
						{
							WMSLoggerFactory.getLogger(handlerClass).warn(FileChunk.valueOf(1505 / 219, "") + getStreamName() + FileChunk.valueOf(901 / 177, "") + packetTimecode + Base64.insert("", 45 * 19) + lastAudioTimecode);
							audioDropWarned = false;
						}

						droppedAudioCount++;
						allowWrite = false;
					}
					else if (!codecConfig && amfPacket.getTimecode() > packetDurationMaximum)
					{
						WMSLoggerFactory.getLogger(handlerClass).warn(Base64.insert("", -41 - -13) + getStreamName() + FileChunk.valueOf(621 / 154, "") + amfPacket);
						allowWrite = false;
					}
					else
					{
						lastAudioTimecode = packetTimecode;
						if (!codecConfig)
							this.lastAudioDataTimecode = packetTimecode;
						droppedAudioCount = 0;
						
						// fix mp3 pts
						if (size >= 5 && audioCodec == 2)
						{
						    if (mp3HeaderBytes == null)
						    {
						    	mp3HeaderBytes = new byte[4];
						    	mp3HeaderData = new MP3HeaderData();
						    }
						    System.arraycopy(amfPacket.getData(), 1, mp3HeaderBytes, 0, 4);
						    int header = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3HeaderData);
						    if (header != 0)
						    {
						    	MP3BufferedDecoder.decodeHeader(header, 0, mp3HeaderData);
						    	int samples_per_frame = MP3BufferedDecoder.samples_per_frame(mp3HeaderData); 
						    	int sampleRate = MP3BufferedDecoder.frequency(mp3HeaderData);

						    	// First packet or a sample-rate change restarts the tally from
						    	// this packet's timecode, leaving PTS at timecode*90.
						    	if (lastMp3SampleRate == -1 || (lastMp3SampleRate != sampleRate))
						    	{
						    		lastMp3SampleRate = sampleRate;
						    		mp3SampleTally = Math.round(packetTimecode * (double)lastMp3SampleRate / 1000);
						    	}
						    	else
						    	{
									long newSampleTally = mp3SampleTally + samples_per_frame;
									long expectedTimecode = Math.round(newSampleTally * (double)1000 / lastMp3SampleRate);
									int tcDiff = (int)Math.abs(expectedTimecode - packetTimecode);
									
									if (debugMp3Timecodes)
										System.out.println(Base64.insert("", 16 + 45) + tcDiff + FileChunk.valueOf(71 + 100, "") + expectedTimecode + "" + packetTimecode + "" + lastMp3SampleRate);
									
									// The sample count is trusted only while it stays within 1 ms
									// of the packet timecode; otherwise the tally resyncs to the
									// timecode.
									if (tcDiff <= 1)
									{
										packetPTS = Math.round(newSampleTally * 90000.0 / lastMp3SampleRate);										
										mp3SampleTally = newSampleTally;
									}
									else
									{
										mp3SampleTally = Math.round(packetTimecode * (double)lastMp3SampleRate / 1000);
										if (debugMp3Timecodes)
											System.out.println(FileChunk.valueOf(25 * 31, "") + mp3SampleTally);
									}
						    	}
						    }
						}
						else if (!codecConfig && audioCodec == 10 && aacConfigFrame != null)
						{
							if (lastAudioSampleRate == -1 || (lastAudioSampleRate != aacConfigFrame.getSampleRate()))
							{
								lastAudioSampleRate = aacConfigFrame.getSampleRate();
								audioSampleTimecode = Math.round(packetTimecode * (double)lastAudioSampleRate / 1000);
							}
							else
							{
								long newSampleTimecode = audioSampleTimecode + aacConfigFrame.getSampleCount();
								long expectedTimecode = Math.round(newSampleTimecode * (double)1000 / lastAudioSampleRate);
								int tcDiff = (int)Math.abs(expectedTimecode - packetTimecode);
								if (debugAacTimecodes)
									System.out.println(Base64.insert("", -18 - 21) + tcDiff + Base64.insert("", 16 - -44) + expectedTimecode + "" + packetTimecode + "" + lastAudioSampleRate);
								
								if (tcDiff <= 1)
								{
									packetPTS = Math.round(newSampleTimecode * 90000.0 / lastAudioSampleRate);										
									audioSampleTimecode = newSampleTimecode;
								}
								else
								{
									audioSampleTimecode = Math.round(packetTimecode * (double)lastAudioSampleRate / 1000);
									if (debugAacTimecodes)
										System.out.println(Base64.insert("", -43 - 48) + audioSampleTimecode);
								}
							}
							
						}
					}
				}
				else if (type == 18)
				{
					// Data packets must not go backwards; equal timecodes are accepted.
					if (lastDataTimecode < 0 || packetTimecode >= lastDataTimecode)
					{
						lastDataTimecode = packetTimecode;
					}
					else
					{
						allowWrite = false;
					}
				}
			}
	
			if (allowWrite)
			{
				// Runs on the first writable packet after a reset, so metadata reaches the writer
				// before any holder.
				sendStartMetadata(stream, packetTimecode);
	
				if (allowWrite)
				{
					if (type == 9)
					{
						// Video config packets never become holders; their settings travel in the
						// codec info attached to later holders.
						if (!codecConfig)
						{
							DvrPacketHolder holder = new DvrPacketHolder(amfPacket, 9, videoCodec, codecConfig, packetTimecode, packetPTS);
							holder.setUtcTimecode(amfPacket.getUtcTime());
							holder.setKey(keyFrame);
							holder.setCodecInfo(parsedVideoCodecInfo);
							handleHolder(holder);
						}
					}
					else if (type == 8)
					{
						// The group holder carries no packet of its own and takes its timecode,
						// PTS and UTC time from the first audio packet of the group.
						if (pendingAudioHolder == null)
						{
							pendingAudioHolder = new DvrPacketHolder(null, 8, audioCodec, false, packetTimecode, packetPTS);
							pendingAudioHolder.setCodecInfo(parsedAudioCodecInfo);
							pendingAudioHolder.setUtcTimecode(amfPacket.getUtcTime());
						}

						DvrPacketHolder holder = new DvrPacketHolder(amfPacket, 8, audioCodec, codecConfig, packetTimecode, packetPTS);
						holder.setCodecInfo(parsedAudioCodecInfo);
						holder.setUtcTimecode(amfPacket.getUtcTime());

						if (!codecConfig)
							pendingAudioHolder.addHolder(holder);
						
						// With audioGroupCount 3, packets at 0, 23 and 46 ms form one holder that
						// is passed on when the third arrives.
						if (pendingAudioHolder.getPacketCount() >= audioGroupCount)
						{
							handleHolder(pendingAudioHolder);
							pendingAudioHolder = null;
						}
					}
					else if (type == 18)
					{
						// codecConfig is only set for audio and video, so every accepted data
						// packet becomes a holder.
						if (!codecConfig)
						{
							DvrPacketHolder holder = new DvrPacketHolder(amfPacket, 18, -1, codecConfig, packetTimecode, packetPTS);
							holder.setKey(keyFrame);
							holder.setUtcTimecode(amfPacket.getUtcTime());
							handleHolder(holder);
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(handlerClass).error(FileChunk.valueOf(53 * 45, "") + getStreamName() + FileChunk.valueOf(-34 - -7, "") + ex.toString());
			ex.printStackTrace();
		}
		
		// More than 10 consecutive drops of either kind zeroes the counters and resets the stream,
		// which also forces a chunk break.
		if (droppedAudioCount > 10 || droppedVideoCount > 10)
		{
			WMSLoggerFactory.getLogger(handlerClass).warn(FileChunk.valueOf(5 * 49, "") + getStreamName() + Base64.insert("", 704 / 170) + droppedAudioCount + "" + droppedVideoCount + FileChunk.valueOf(72 - 48, ""));
			droppedAudioCount = 0;
			droppedVideoCount = 0;

			resetStream(stream);
		}		
	}

	/**
	 * Protected so subclasses can widen the filter; types other than 8, 9 and 18 pass here and are
	 * refused later.
	 */
	protected boolean shouldIgnorePacket(AMFPacket amfPacket, int type)
	{
		if (type == 8)
		{
			if (!canRecordAudio())
				return true;
		}
		else if (type == 9)
		{
			if (!canRecordVideo())
				return true;
		}
		else if (type == 18)
		{
			if (!canRecordData())
				return true;
		}

		return false;
	}

	/**
	 * metadataSent is set even when no packet is found, so metadata is tried only once per reset.
	 */
	private final void sendStartMetadata(IMediaStream stream, long packetTimecode)
	{
		if (!metadataSent)
		{
			AMFPacket metaPacket = null;
			
			if (metaDataPacket != null)
				metaPacket = metaDataPacket;
			else
				metaPacket = getStreamStartPacket(stream, packetTimecode);
			
			if (metaPacket != null)
				sendOnMetadata(packetTimecode, metaPacket);
			
			metadataSent = true;
		}
	}
	
	/**
	 * Asks the stream's metadata provider to fill a list of start packets for this timecode and
	 * uses the first one; null when there is no stream, provider or packet.
	 */
	private final AMFPacket getStreamStartPacket(IMediaStream stream, long timeCode)
	{
		if (stream == null)
			return null;
		
		IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
		if (metaDataProvider == null)
			return null;
		
		ArrayList<AMFPacket> startPackets = new ArrayList<AMFPacket>();
		metaDataProvider.onStreamStart(startPackets, timeCode);
		if (startPackets.size() <= 0)
			return null;
		
		return startPackets.get(0);
	}
	
	/**
	 * The new holder is judged with the current queue size and appended if kept. On a flush the
	 * queue is drained from the front with a size of 0; a holder kept on replay goes back to the
	 * front for one more try, and if kept again it is dropped. Flush requests raised during replay
	 * are covered by the same drain.
	 */
	public void handleHolder(DvrPacketHolder holder)
	{
		try
		{
			HandlerHolderResult result = handleHolderInternal(holder, pendingHolders.size());
			if (result.keepHolder)
				pendingHolders.add(holder);

			DvrPacketHolder lastHolder = null;
			if (result.flushHolders)
			{
				while (!pendingHolders.isEmpty())
				{
					DvrPacketHolder nextHolder = pendingHolders.remove(0);
					result = handleHolderInternal(nextHolder, 0);
					if (result.keepHolder)
					{
						if (nextHolder != lastHolder)
						{
							pendingHolders.add(0, nextHolder);
						}
						else
						{
							// same holder kept twice in a row: toss it to avoid an endless loop
							WMSLoggerFactory.getLogger(handlerClass).warn(Base64.insert("", 63 * 33) + getStreamName() + Base64.insert("", -6 - -25) + nextHolder);
							if (debugTossedHolders)
							{
								WMSLogger logger = WMSLoggerFactory.getLogger(handlerClass);
								
								logger.warn(Base64.insert("", -45 - -57) + getStreamName() + FileChunk.valueOf(48 + 54, ""));
								DvrDebugUtils.logPacketHolder(logger, Level.WARN, "", nextHolder);
								logger.warn(Base64.insert("", 1261 / 249));
								for(DvrPacketHolder pendingHolder : pendingHolders)
									DvrDebugUtils.logPacketHolder(logger, Level.WARN, "", pendingHolder);

							}
						}
					}
					lastHolder = nextHolder;
				}
					
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(handlerClass).error(FileChunk.valueOf(73 - 60, "") + getStreamName() + FileChunk.valueOf(245 / 71, "") + ex.toString());
			ex.printStackTrace();
		}
	}

	/**
	 * Only codec 7, the one decoded as H.264 above, counts as valid video.
	 */
	public boolean isValidVideoCodec(int videoCodec)
	{
		return videoCodec == 7;
	}

	/**
	 * Audio codecs 10 and 2, the AAC and MP3 handled above, count as valid audio.
	 */
	public boolean isValidAudioCodec(int audioCodec)
	{
		return (audioCodec == 10 || audioCodec == 2);
	}
	
	/**
	 * Decides for one holder whether to keep it queued, write it to the current chunk, and whether
	 * a chunk break requires the queue to be replayed. The caller's pendingHolderSize feeds the
	 * queue-size limits.
	 */
	public HandlerHolderResult handleHolderInternal(DvrPacketHolder holder, int pendingHolderSize)
	{
		HandlerHolderResult result = new HandlerHolderResult();
		WMSLogger logger = WMSLoggerFactory.getLogger(handlerClass);

		long packetTimecode = holder.getPacketTimecode();
		long utcTimecode = holder.getUtcTimecode();
		
		long chunkTimecode = holder.getPacketTimecode();
		
		int type = holder.getType();
		int codec = holder.getCodec();

		// init the ptsOffset
		long ptsOffset = 0;
		// Composition time offset of the video packet; for example timecode 2000 with offset 66
		// gives a chunk timecode of 2066 when chunkBreakOnPts is on.
		if (type == 9 && holder.getPacket() != null)
		{
			ptsOffset = FLVUtils.getVideoTimecodeOffset(holder.getPacket());
		}
		
		// When this is true the chunk break is decided taking the composition time offset into account 
		if (chunkBreakOnPts)
			chunkTimecode += ptsOffset;
		
		// End of the holder's time span, which for an audio group covers all its packets.
		long packetLastTimecode = packetTimecode + holder.getDuration();
		
		if (!codecDecided)
		{
			boolean processResults = false;
			
			// While undecided, every holder is queued; data holders do not start the wait clock.
			if (type == 18)
			{
				result.keepHolder = true;
				processResults = true;
			}
			else
			{
				if (firstPacketTimecode == -1)
					firstPacketTimecode = packetTimecode;
				
				// Decided once every enabled kind of media has a codec id.
				if (
					(canRecordAudio() && canRecordVideo() && videoCodecId != -1 && audioCodecId != -1)
					||
					(canRecordAudio() && !canRecordVideo() && audioCodecId != -1)
					||
					(!canRecordAudio() && canRecordVideo() && videoCodecId != -1)
					)
				{
					codecDecided = true;
					processResults = true;
					result.keepHolder = true;
					result.flushHolders = true;
				}
				else if (pendingHolderSize > maxSaveHolderSize || ((packetTimecode - firstPacketTimecode) > waitForCodecTime))
				{
					// if pendingTotalSize greater than max size or the packet timecode greater than configured time
					// then just set the codecDecided to true even if we don't have codec data yet
					codecDecided = true;
					processResults = true;
					result.keepHolder = true;
					result.flushHolders = true;
				}
				else
				{
					result.keepHolder = true;
					processResults = true;
				}
			}
			
			// The deciding holder is queued and a flush requested, so the whole queue, including
			// it, is replayed under the chosen chunkFormat.
			if (processResults)
			{
				if (codecDecided)
				{
					if (audioCodecId == 2 && ((videoCodecId == -1 || !chunkWriter.canRecordVideo())))
					{
						chunkFormat = 2;
						return result;
					}
					else if (audioCodecId == 10 && ((videoCodecId == -1 || !chunkWriter.canRecordVideo())))
					{
						chunkFormat = 3;
						return result;
					}
					
				}
				return result;
			}
		}
		
		// Holders with an unsupported codec are neither kept nor written.
		if (type == 8)
		{
			if (!isValidAudioCodec(codec))
			{
				return result;
			}
		}		
		else if (type == 9)
		{
			if (!isValidVideoCodec(codec))
			{
				return result;
			}
			else if (chunkFormat == 2)
			{
				logger.warn(String.format(Base64.insert("", 124 - 118), FileChunk.valueOf(47 * 61, ""), getStreamName()));
				return result;
			}
		}
		
		
		// The deferred end: the previous chunk ends at this holder's timecode with the last audio
		// end, and all per-chunk state is cleared so this holder starts the next chunk.
		if (chunkEndPending)
		{
			if (debugLogging)
				logger.info(String.format(FileChunk.valueOf(31 + 92, ""), Base64.insert("", 7 + 47), getStreamName(), packetTimecode, audioChunkStart));
	
			finishChunk(packetTimecode, audioChunkEnd);
			audioChunkStart = -1;
			audioChunkEnd = -1;
			chunkBreakTimecode = -1;
			chunkStartTimecode = -1;
			chunkStartUtcTimecode = -1;
			chunkBreakStarted = false;
			chunkAudioCodecInfo = null;
			audioInfoSent = false;
			chunkVideoCodecInfo = null;
			videoInfoSent = false;
			keyFrameCount = 0;
			chunkEndPending = false;
		}
		
		if (chunkStartTimecode == -1)
			chunkStartTimecode = packetTimecode;
		
		if (chunkStartUtcTimecode == -1)
			chunkStartUtcTimecode = utcTimecode;
		
		boolean breakChunk = false;
		// Audio and video both valid: a break is chosen on a key frame but completed only once
		// audio has caught up.
		if (isValidVideoCodec(videoCodecId) && isValidAudioCodec(audioCodecId))
		{
			boolean isKey = false;
			
			if (type == 9)
			{
				// After a break key frame, later video is held back; another key frame forces the
				// break.
				if (chunkBreakStarted)
				{
					result.keepHolder = true;
					isKey = holder.isKey();
				}
				else
				{
					if (holder.isKey())
					{
						boolean infoChanged = false;

						MediaCodecInfoVideo videoCodecInfo = (MediaCodecInfoVideo) holder.getCodecInfo();
						if (videoCodecInfo != null)
						{
							if (chunkVideoCodecInfo != null && !chunkVideoCodecInfo.equals(videoCodecInfo))
								infoChanged = true;
	
							if (chunkVideoCodecInfo == null)
								chunkVideoCodecInfo = videoCodecInfo;
						}
						
						if (resetPending)
						{
							infoChanged = true;
							resetPending = false;
						}
						
						keyFrameCount++;

						// The first key frame of a chunk never breaks it. Later ones break on
						// codec change or reset, too many key frames, a timecode before the chunk
						// start, or more than chunkDurationMinimum past the start.
						if (keyFrameCount > 1 && (infoChanged || 
								keyFrameCount > maxChunkKeyCount || 
								packetTimecode < chunkStartTimecode || 
								(chunkTimecode - chunkStartTimecode) > chunkDurationMinimum))
						{
							chunkBreakTimecode = packetTimecode;
							chunkBreakStarted = true;
							result.keepHolder = true;
						}
					}				
				}
			}
			else if (type == 8)
			{
				// Audio holders move the audio span; the first one fixes the chunk's audio codec
				// info.
				if (chunkAudioCodecInfo == null)
					chunkAudioCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
				
				audioChunkEnd = packetLastTimecode;
				audioChunkStart = packetTimecode;
			}
	
			if (chunkBreakStarted)
			{
				// Example: break key frame at 4000, audio group spanning 3990 to 4060 gives 4060 >
				// 4000, so the break completes and this audio holder is kept for the new chunk.
				if (audioChunkEnd > chunkBreakTimecode || pendingHolderSize > maxSaveHolderSize || isKey)
				{
					breakChunk = true;
					if (type == 8)
					{
						// if this is the first audio packet after the breakChunk key frame then make sure it gets saved to the keepHolder list
						result.keepHolder = true;
					}
				}
			}
		}
		else if (isValidVideoCodec(videoCodecId))
		{
			if (holder.isKey())
			{
				boolean infoChanged = false;

				MediaCodecInfoVideo videoCodecInfo = (MediaCodecInfoVideo) holder.getCodecInfo();
				if (videoCodecInfo != null)
				{
					if (chunkVideoCodecInfo != null && !chunkVideoCodecInfo.equals(videoCodecInfo))
						infoChanged = true;

					if (chunkVideoCodecInfo == null)
						chunkVideoCodecInfo = videoCodecInfo;
				}
				
				if (resetPending)
				{
					infoChanged = true;
					resetPending = false;
				}

				keyFrameCount++;
				
				if (infoChanged || (pendingHolderSize > maxSaveHolderSize || keyFrameCount > maxChunkKeyCount)
						|| (packetTimecode < chunkStartTimecode)
						|| exceedsChunkMinimum(chunkTimecode))
				{
					breakChunk = true;
					chunkBreakTimecode = packetTimecode;
					chunkBreakStarted = true;
					result.keepHolder = true;
				}
			}
		}
		else
		{
			boolean infoChanged = false;
			if (resetPending)
			{
				infoChanged = true;
				resetPending = false;
			}

			if (infoChanged || pendingHolderSize > maxSaveHolderSize || packetTimecode < chunkStartTimecode || exceedsChunkTarget(packetTimecode))
			{
				breakChunk = true;
				result.keepHolder = true;
			}
		}
	
		// A holder not kept is written now; the chunk is started lazily and each codec info is
		// sent once per chunk before the first write.
		if (!result.keepHolder)
		{
			if (!chunkStarted)
			{
				if (debugLogging)
					logger.info(Base64.insert("", 127 - 66) + getStreamName() + FileChunk.valueOf(47 * 3, "") + chunkStartTimecode + Base64.insert("", 41 * 11) + chunkStartUtcTimecode);
		
				beginChunk(chunkStartTimecode, chunkStartUtcTimecode);
				chunkStarted = true;
			}
			
			if (holder.getType() == 8 && chunkAudioCodecInfo == null)
				chunkAudioCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
			
			if (chunkAudioCodecInfo != null && !audioInfoSent)
			{
				chunkWriter.setCodecInfoAudio(chunkAudioCodecInfo);
				audioInfoSent = true;
			}

			if (chunkVideoCodecInfo != null && !videoInfoSent)
			{
				chunkWriter.setCodecInfoVideo(chunkVideoCodecInfo);
				videoInfoSent = true;
			}

			// The writer's capabilities filter holder types; types without a case stay allowed.
			boolean allowWrite = true;
			switch (holder.getType())
			{
				case 8:	
					allowWrite = chunkWriter.canRecordAudio();
					break;
				case 9:
					allowWrite = chunkWriter.canRecordVideo();
					break;
				case 18:
					allowWrite = chunkWriter.canRecordData();
					break;
			}

			if (allowWrite)
			{
				writeHolderToChunk(holder);
			}
		}
	
		// An open chunk is marked to end on the next holder; a flush is always requested so the
		// queued holders replay into the new chunk.
		if (breakChunk)
		{
			if (chunkStarted)
			{
				// the chunk is ended when the next holder is handled
				chunkEndPending = true;
				chunkStarted = false;
			}
			
			result.flushHolders = true;
		}
		
		return result;
	}

	/**
	 * Strictly greater, so exactly chunkDurationMinimum ms past the start does not break.
	 */
	private final boolean exceedsChunkMinimum(long chunkTimecode)
	{
		return (chunkTimecode - chunkStartTimecode) > chunkDurationMinimum;
	}

	/**
	 * Audio-only counterpart using raw packet timecodes and chunkTargetDuration.
	 */
	private final boolean exceedsChunkTarget(long packetTimecode)
	{
		return (packetTimecode - chunkStartTimecode) > chunkTargetDuration;
	}

	private final void sendOnMetadata(long timecode, AMFPacket metaPacket)
	{
		if (metaPacket != null)
		{
			metadataSent = true;
			chunkWriter.sendOnMetadata(timecode, metaPacket);
		}
	}

	private final void beginChunk(long chunkStartTimecode, long utcTimecode)
	{
		chunkWriter.startChunk(chunkFormat, videoCodecId, audioCodecId, chunkStartTimecode, utcTimecode);
	}

	private final void finishChunk(long chunkEndTimecode, long lastAudioTimecode)
	{
		chunkWriter.endChunk(chunkEndTimecode, lastAudioTimecode);
	}

	private final void writeHolderToChunk(DvrPacketHolder holder)
	{	
		chunkWriter.addToChunk(holder);
	}
	
	/**
	 * keepHolder tells handleHolder to queue the holder; flushHolders tells it to replay the
	 * queue.
	 */
	class HandlerHolderResult
	{
		boolean keepHolder = false;

		boolean flushHolders = false;

		@Override
		public String toString()
		{
			return Base64.insert("", 497 / 72) + this.keepHolder + FileChunk.valueOf(118 + 42, "") + flushHolders;
		}
	}

	public int getAudioGroupCount()
	{
		return audioGroupCount;
	}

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

	public int getChunkDurationMinimum()
	{
		return chunkDurationMinimum;
	}

	/**
	 * Values are compared with each packet's getTimecode(); see packetDurationMaximum.
	 */
	public void setPacketDurationMaximum(int maximum)
	{
		packetDurationMaximum = maximum;
	}

	public int getPacketDurationMaximum()
	{
		return packetDurationMaximum;
	}
	
	public void setChunkDurationMinimum(int chunkDurationMinimum)
	{
		this.chunkDurationMinimum = chunkDurationMinimum;
	}

	public int getChunkTargetDuration()
	{
		return chunkTargetDuration;
	}

	public void setChunkTargetDuration(int chunkTargetDuration)
	{
		this.chunkTargetDuration = chunkTargetDuration;
	}

	/**
	 * Must be set before packets are handled; the writer is used without checks.
	 */
	public void setChunkWriter(IDvrPacketWriter chunkWriter)
	{
		this.chunkWriter = chunkWriter;
	}

	public boolean isDebugAACTimecodes()
	{
		return debugAacTimecodes;
	}

	public void setDebugAACTimecodes(boolean debug)
	{
		this.debugAacTimecodes = debug;
	}

	public boolean isDebugRawPackets()
	{
		return debugRawPackets;
	}

	/**
	 * A limit of 0 logs every packet while the flag is on; the count is not reset here.
	 */
	public void setDebugRawPackets(boolean debugRawPackets, int rawPacketLimit)
	{
		this.debugRawPackets = debugRawPackets;
		this.debugRawPacketLimit = rawPacketLimit;
	}

	public boolean isDebugTossedHolders()
	{
		return this.debugTossedHolders;
	}

	public void setDebugTossedHolders(boolean debugTossedHolders)
	{
		this.debugTossedHolders = debugTossedHolders;
	}

	public int getMaxSaveHolderSize()
	{
		return this.maxSaveHolderSize;
	}

	public void setMaxSaveHolderSize(int maxSaveHolderSize)
	{
		this.maxSaveHolderSize = maxSaveHolderSize;
	}

	public boolean isDebugMP3Timecodes()
	{
		return debugMp3Timecodes;
	}

	public void setDebugMP3Timecodes(boolean debugMp3Timecodes)
	{
		this.debugMp3Timecodes = debugMp3Timecodes;
	}
	
	public int getMaxChunkKeyCount()
	{
		return maxChunkKeyCount;
	}

	public void setMaxChunkKeyCount(int maxChunkKeyCount)
	{
		this.maxChunkKeyCount = maxChunkKeyCount;
	}

	public boolean canRecordAudio()
	{
		return recordAudioEnabled;
	}

	public boolean canRecordVideo()
	{
		return recordVideoEnabled;
	}

	public boolean canRecordData()
	{
		return recordDataEnabled;
	}

	public int getPacketSortTime()
	{
		return packetSortTime;
	}

	/**
	 * Milliseconds each packet waits in the sorter; 0 or less handles packets immediately.
	 */
	public void setPacketSortTime(int packetSortTime)
	{
		this.packetSortTime = packetSortTime;
	}

	public boolean isChunkBreakOnPTS()
	{
		return chunkBreakOnPts;
	}

	public void setChunkBreakOnPTS(boolean chunkBreakOnPts)
	{
		this.chunkBreakOnPts = chunkBreakOnPts;
	}	
	
	/**
	 * Joins application name, instance name and stream name with no separator; any exception along
	 * the chain leaves the name empty.
	 */
	private final String buildStreamName(IMediaStream stream)
	{
		String name = "";
		try
		{
			name = stream.getStreams().getAppInstance().getApplication().getName() + "" + stream.getStreams().getAppInstance().getName() + "" + stream.getName();
		}
		catch (Exception ex)
		{}
		
		return name;
	}

	private final String getStreamName()
	{
		return streamName != null ? streamName : "";
	}
}
