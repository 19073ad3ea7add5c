/*
 * Turns the AMF packets of one live stream into a run of fragments written through an
 * ISanJoseChunkWriter. handlePacket can reorder packets by arrival time. handlePacketSorted
 * classifies each packet and records codec config. handleHolder buffers packets until the codecs
 * are settled, and processHolder picks the fragment breaks before passing each packet to the
 * writer. processHolder and startChunk share the fragment state (chunkOpen, chunkStartTime,
 * chunkKeyCount, newChunkPending), and no method is synchronized. setChunkWriter must be called
 * before the first packet reaches processHolder, and before an onMetadata packet arrives while a
 * fragment is open.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

/**
 * Cuts the AMF packets of a live stream into fragments and hands them to an ISanJoseChunkWriter.
 * A fragment starts on a video key frame (or on any audio packet when the stream has no video) once
 * the target duration is reached; each fragment begins with the codec config packets and the metadata.
 * Packets are held back until both codecs are known (or waitForCodecTime / maxSaveHolderSize is reached).
 */
public class SanJosePacketHandler
{
	private static final Class<SanJosePacketHandler> CLASS = SanJosePacketHandler.class;

	private ISanJoseChunkWriter chunkWriter = null;

	/**
	 * Milliseconds of stream time, counted from the first buffered packet, after which startup
	 * ends even if a codec is still unknown.
	 */
	private int waitForCodecTime = 8000;
	/**
	 * With video, a key frame opens a new fragment once the current one is at least target minus
	 * tolerance long: 10000 - 500 = 9500 ms by default. Audio-only streams break at the full
	 * target and ignore the tolerance.
	 */
	private int chunkDurationTarget = 10000;
	private int chunkDurationTolerance = 500;
	private boolean debugAACTimecodes = false;
	/**
	 * Startup ends once holders grows past this count, so with the default it ends on the 501st
	 * buffered packet.
	 */
	private int maxSaveHolderSize = 500;
	/**
	 * A video fragment holds at most this many key frames. The next key frame breaks the fragment
	 * whatever the elapsed time.
	 */
	private int maxChunkKeyCount = 50;
	/**
	 * Above zero, packets pass through packetSorter with this window in ms. Zero or less hands
	 * them on directly.
	 */
	private int packetSortTime = 0;
	/**
	 * When set, the break test adds the key frame's composition offset to its timecode, so it
	 * compares presentation times.
	 */
	private boolean chunkBreakOnPTS = true;

	private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();

	/**
	 * -1 means not yet known. The id is filled from the published stream before startup, or from
	 * the first packet of that kind.
	 */
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	/**
	 * Latest config packets, re-added at the start of every fragment. The copies that arrive in
	 * the packet flow are dropped by processHolder.
	 */
	private AMFPacket videoConfigPacket = null;
	private AMFPacket audioConfigPacket = null;
	private MediaCodecInfoVideo videoCodecInfo = null;
	private MediaCodecInfoAudio audioCodecInfo = null;
	/**
	 * Latest onMetadata packet. It never goes through handleHolder. It is sent with every new
	 * fragment and straight away to an open one.
	 */
	private SanJosePacketHolder metaDataHolder = null;
	/**
	 * Taken from the decoded H.264 config and passed to the writer at each fragment start when
	 * video is present. -1 until then.
	 */
	private int mediaWidth = -1;
	private int mediaHeight = -1;

	/**
	 * False while packets collect in holders during startup.
	 */
	private boolean started = false;
	private long firstTimecode = -1;
	private List<SanJosePacketHolder> holders = new ArrayList<SanJosePacketHolder>();

	private boolean chunkOpen = false;
	/**
	 * Timecode of the open fragment's first packet, used for the elapsed-time test and the
	 * backward-jump test.
	 */
	private long chunkStartTime = -1;
	private int chunkKeyCount = 0;
	/**
	 * Set when an H.264 config arrives that differs from the previous one. It forces a break on
	 * the next key frame.
	 */
	private boolean newChunkPending = false;
	/**
	 * Stays TS while video is present. It switches to MP3 or AAC only when startup ends with no
	 * video codec.
	 */
	private int streamMode = LiveStreamPacketizerSanJose.STREAMMODE_TS;

	/**
	 * Clears the startup buffer and the fragment position. It also replaces the sorter, which
	 * discards any packets the old sorter still held.
	 */
	public void startStream(IMediaStream stream)
	{
		started = false;
		firstTimecode = -1;
		holders.clear();
		chunkOpen = false;
		chunkStartTime = -1;
		chunkKeyCount = 0;
		packetSorter = new LiveReceiverPacketSorter();
	}

	/**
	 * With sorting on, each call adds the packet with the wall-clock time and then processes
	 * whatever the sorter releases for the window. That may be no packets or several.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		if (packetSortTime <= 0)
			handlePacketSorted(stream, packet);
		else
		{
			long nowMS = System.currentTimeMillis();
			packetSorter.addPacket(packet, nowMS);
			List<?> packetList = packetSorter.getPackets(nowMS, packetSortTime);
			if (packetList != null)
			{
				for (Object packetSorted : packetList)
					handlePacketSorted(stream, (AMFPacket) packetSorted);
			}
		}
	}

	public void handlePacketSorted(IMediaStream stream, AMFPacket packet)
	{
		try
		{
			// Empty packets are skipped before any other field is read.
			int packetSize = packet.getSize();
			if (packetSize <= 0)
				return;

			int packetType = packet.getType();
			long timecode = packet.getAbsTimecode();

			// Before startup, the stream's published codec ids come first. That lets startup know
			// both codecs before a packet of each kind has arrived.
			if (!started && stream != null)
			{
				if (videoCodecId == -1)
					videoCodecId = stream.getPublishVideoCodecId();
				if (audioCodecId == -1)
					audioCodecId = stream.getPublishAudioCodecId();
			}

			SanJosePacketHolder holder = null;
			if (packetType == 9)
			{
				int codec = FLVUtils.getVideoCodec(packet.getFirstByte());
				if (videoCodecId == -1)
					videoCodecId = codec;
				// Config packets update the stored config but still go to handleHolder. There they
				// count toward startup, and processHolder then drops them.
				boolean isConfig = FLVUtils.isVideoCodecConfig(packet);
				if (isConfig)
					handleVideoConfig(packet, codec);
				holder = new SanJosePacketHolder(packet, 9, codec, isConfig, timecode);
				holder.setKey(FLVUtils.isVideoKeyFrame(packet));
				// The holder carries the video codec info current when the packet arrived.
				holder.setCodecInfo(videoCodecInfo);
			}
			else if (packetType == 8)
			{
				int codec = FLVUtils.getAudioCodec(packet.getFirstByte());
				if (audioCodecId == -1)
					audioCodecId = codec;
				boolean isConfig = FLVUtils.isAudioCodecConfig(packet);
				if (isConfig)
					handleAudioConfig(packet, codec);
				if (debugAACTimecodes && codec == 10 && !isConfig)
					WMSLoggerFactory.getLogger(CLASS).info("SanJosePacketHandler.aacTimecode: " + timecode);
				holder = new SanJosePacketHolder(packet, 8, codec, isConfig, timecode);
				holder.setCodecInfo(audioCodecInfo);
			}
			else if (packetType == 18 || packetType == 15)
			{
				// Type 15 data is stored as type 18, so later stages see a single data type.
				holder = new SanJosePacketHolder(packet, 18, -1, false, timecode);
				if (FLVUtils.isOnMetadataPacket(packet))
				{
					metaDataHolder = holder;
					// With a fragment open, the writer gets the new metadata now. Otherwise the
					// next startChunk sends it.
					if (chunkOpen)
						chunkWriter.setMetaData(metaDataHolder);
					return;
				}
			}

			if (holder != null)
				handleHolder(holder);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error("SanJosePacketHandler.handlePacket: " + e.toString());
		}
	}

	private final void handleVideoConfig(AMFPacket packet, int codec)
	{
		videoConfigPacket = packet;
		// The AVCC record follows the 5-byte FLV video prefix: a 40-byte packet gives a 35-byte
		// codecConfig copied from offset 5. For other codecs, or when decodeAVCC gives null, only
		// videoConfigPacket changes and the previous info and size are kept.
		if (codec == 7 && packet.getSize() > 5)
		{
			H264CodecConfigInfo avccInfo = H264Utils.decodeAVCC(packet.getData(), 5);
			if (avccInfo != null)
			{
				byte[] codecConfig = new byte[packet.getSize() - 5];
				System.arraycopy(packet.getData(), 5, codecConfig, 0, codecConfig.length);
				MediaCodecInfoVideo codecInfo = new MediaCodecInfoVideo();
				codecInfo.setCodecId(7);
				codecInfo.setVideoLevel(avccInfo.levelIDC);
				codecInfo.setVideoProfile(avccInfo.profileIDC);
				codecInfo.setVideoWidth(avccInfo.width);
				codecInfo.setVideoHeight(avccInfo.height);
				codecInfo.setDisplayWidth(avccInfo.displayWidth);
				codecInfo.setDisplayHeight(avccInfo.displayHeight);
				codecInfo.setFrameRate(avccInfo.frameRate);
				codecInfo.setCodecConfig(codecConfig);
				// The first config never sets the flag. A later config that equals reports as
				// different makes the next key frame start a fragment that carries the new config.
				if (videoCodecInfo != null && !videoCodecInfo.equals(codecInfo))
					newChunkPending = true;
				videoCodecInfo = codecInfo;
				mediaWidth = avccInfo.width;
				mediaHeight = avccInfo.height;
			}
		}
	}

	private final void handleAudioConfig(AMFPacket packet, int codec)
	{
		audioConfigPacket = packet;
		// The AAC config follows the 2-byte FLV audio prefix, so a 4-byte packet yields a 2-byte
		// codecConfig. A change of audio config never sets newChunkPending.
		if (codec == 10 && packet.getSize() >= 4)
		{
			AACFrame aacFrame = AACUtils.decodeAACCodecConfig(packet.getData(), 2);
			if (aacFrame != null)
			{
				byte[] codecConfig = new byte[packet.getSize() - 2];
				System.arraycopy(packet.getData(), 2, codecConfig, 0, codecConfig.length);
				MediaCodecInfoAudio codecInfo = new MediaCodecInfoAudio();
				codecInfo.setCodecId(10);
				codecInfo.setAudioObjectType(aacFrame.getProfileObjectType());
				codecInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
				codecInfo.setAudioChannels(aacFrame.getChannels());
				codecInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
				codecInfo.setCodecConfig(codecConfig);
				audioCodecInfo = codecInfo;
			}
		}
	}

	private final void handleHolder(SanJosePacketHolder holder)
	{
		if (!started)
		{
			if (firstTimecode == -1)
				firstTimecode = holder.getTimecode();

			holders.add(holder);

			// Both ids must be set. For codec 7 the decoded video info must also be present, and
			// for codec 10 the decoded audio info.
			boolean codecsKnown = videoCodecId != -1 && audioCodecId != -1 &&
				(videoCodecId != 7 || videoCodecInfo != null) &&
				(audioCodecId != 10 || audioCodecInfo != null);
			// Example: with a wait time of 100 and audio every 23 ms from 0, the packet at 115
			// ends startup, since 115 - 0 > 100.
			if (codecsKnown || holders.size() > maxSaveHolderSize || holder.getTimecode() - firstTimecode > waitForCodecTime)
			{
				started = true;
				// Chosen once, at startup: audio codec 2 gives MP3, and any other audio id,
				// including -1, gives AAC.
				if (videoCodecId == -1)
					streamMode = (audioCodecId == 2) ? LiveStreamPacketizerSanJose.STREAMMODE_MP3 : LiveStreamPacketizerSanJose.STREAMMODE_AAC;
				// Buffered packets are replayed in arrival order through the same break rules as
				// live packets.
				List<SanJosePacketHolder> saved = holders;
				holders = new ArrayList<SanJosePacketHolder>();
				for (SanJosePacketHolder savedHolder : saved)
					processHolder(savedHolder);
			}
			return;
		}

		processHolder(holder);
	}

	private final void processHolder(SanJosePacketHolder holder)
	{
		if (holder.isCodecConfig())
			return; // resent at the start of each fragment

		int type = holder.getType();
		long timecode = holder.getTimecode();
		boolean hasVideo = (videoCodecId != -1);

		// With video, only a video key frame can open a fragment. It does so on the first key
		// frame, on a pending config change, on a time earlier than the fragment start, after
		// target minus tolerance has elapsed, or after maxChunkKeyCount key frames. Example with
		// target 2000 and tolerance 500: key frames every 1000 ms from 0 break at 0, 2000 and
		// 4000, since 1000 < 1500.
		boolean doBreak = false;
		if (hasVideo)
		{
			if (type == 9 && holder.isKey())
			{
				long checkTime = timecode;
				if (chunkBreakOnPTS && holder.getPacket() != null)
					checkTime += FLVUtils.getVideoTimecodeOffset(holder.getPacket());

				if (!chunkOpen || newChunkPending)
					doBreak = true;
				else if (checkTime < chunkStartTime)
					doBreak = true;
				else if (checkTime - chunkStartTime >= chunkDurationTarget - chunkDurationTolerance)
					doBreak = true;
				else if (chunkKeyCount >= maxChunkKeyCount)
					doBreak = true;
			}
		}
		else if (type == 8)
		{
			// Without video, any audio packet breaks once the full target has elapsed, or when
			// time goes back.
			if (!chunkOpen || timecode < chunkStartTime || timecode - chunkStartTime >= chunkDurationTarget)
				doBreak = true;
		}

		if (doBreak)
		{
			// The ended fragment and the new one get the same timecode, so fragments join without
			// a gap. The composition offset affects only the test, never this value.
			if (chunkOpen)
				chunkWriter.endChunk(timecode);
			startChunk(timecode);
		}

		// With video, audio that arrives before the first key frame is dropped as well.
		if (!chunkOpen)
			return; // nothing before the first key frame

		// Counting includes the opening key frame (the count is reset to 0 and then incremented).
		// With a limit of 50, the 51st key frame therefore breaks the fragment.
		if (type == 9 && holder.isKey())
			chunkKeyCount++;

		chunkWriter.addToChunk(holder);
	}

	private final void startChunk(long timecode)
	{
		// The writer gets the fragment start first, then the codec info and metadata, then the
		// config packets as the first entries.
		chunkOpen = true;
		newChunkPending = false;
		chunkStartTime = timecode;
		chunkKeyCount = 0;

		boolean hasVideo = (videoCodecId != -1);
		// Width and height are -1 for audio-only fragments.
		chunkWriter.startChunk(streamMode, hasVideo ? mediaWidth : -1, hasVideo ? mediaHeight : -1, timecode);

		if (videoCodecInfo != null)
			chunkWriter.setCodecInfoVideo(videoCodecInfo);
		if (audioCodecInfo != null)
			chunkWriter.setCodecInfoAudio(audioCodecInfo);
		if (metaDataHolder != null)
			chunkWriter.setMetaData(metaDataHolder);

		if (videoConfigPacket != null)
			chunkWriter.addToChunk(new SanJosePacketHolder(videoConfigPacket, 9, FLVUtils.getVideoCodec(videoConfigPacket.getFirstByte()), false, timecode));
		if (audioConfigPacket != null)
			chunkWriter.addToChunk(new SanJosePacketHolder(audioConfigPacket, 8, FLVUtils.getAudioCodec(audioConfigPacket.getFirstByte()), false, timecode));
	}

	public void setChunkWriter(ISanJoseChunkWriter chunkWriter)
	{
		this.chunkWriter = chunkWriter;
	}

	public void setWaitForCodecTime(int waitForCodecTime)
	{
		this.waitForCodecTime = waitForCodecTime;
	}

	public void setChunkDurationTarget(int chunkDurationTarget)
	{
		this.chunkDurationTarget = chunkDurationTarget;
	}

	public void setChunkDurationTolerance(int chunkDurationTolerance)
	{
		this.chunkDurationTolerance = chunkDurationTolerance;
	}

	public void setDebugAACTimecodes(boolean debugAACTimecodes)
	{
		this.debugAACTimecodes = debugAACTimecodes;
	}

	public void setMaxSaveHolderSize(int maxSaveHolderSize)
	{
		this.maxSaveHolderSize = maxSaveHolderSize;
	}

	public void setMaxChunkKeyCount(int maxChunkKeyCount)
	{
		this.maxChunkKeyCount = maxChunkKeyCount;
	}

	public void setPacketSortTime(int packetSortTime)
	{
		this.packetSortTime = packetSortTime;
	}

	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS)
	{
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}
}
