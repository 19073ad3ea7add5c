/*
 * fillChunk passes over the reader's packets three times. The first types each packet and takes
 * the codec configuration, the second finds the first media time, and the third writes blocks in
 * packet order after the header block. Audio waits in audioGroup and is flushed when the group is
 * full and before any video block or timed ID3, so blocks keep time order. All muxing goes through
 * one CupertinoTSPacketizer whose counters and codec state carry over between fillChunk calls
 * unless reset at chunk start.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

import java.util.ArrayList;
import java.util.List;

/**
 * Fills a VOD chunk from the packets a media reader read for one index item: TS (PAT/PMT, then video and
 * audio PES in time order, audio in groups of audioGroupCount packets) or packed audio (ID3 timestamp tag, then
 * the AAC or MP3 frames). The chunk ID3 frames of the index go at the start and the end, data packets become
 * timed ID3 through the VOD listeners. A sample encryptor (SAMPLE-AES) works inside the TS packetizer; a chunk
 * encryptor (AES-128) is applied to the whole chunk by the index afterwards.
 */
public class LiveStreamPacketizerCupertinoChunker
{
	/**
	 * Shared by every chunk this object fills; its continuity counters run on between chunks
	 * unless onChunkStartResetCounter is set.
	 */
	private CupertinoTSPacketizer tsPacketizer = new CupertinoTSPacketizer();

	private int audioGroupCount = LiveStreamPacketizerCupertino.AUDIOGROUPCOUNT;
	private boolean enableDataEvents = true;
	private boolean onChunkStartResetCounter = false;
	private boolean packetizeAllStreamsAsTS = false;

	/**
	 * @param isAudioOnly the audio-only rendition is asked for: packed audio (or TS of the audio alone)
	 * @param packets the reader's packets, each with its 90kHz timecode
	 * @param videoCodec FLV video codec of the file, -1 for none
	 * @param audioCodec FLV audio codec of the file (10 AAC, 2 MP3)
	 */
	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer appContext, IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem indexItem,
			boolean isAudioOnly, LiveStreamPacketizerCupertinoChunk chunk, List<CupertinoPacketHolder> packets, int videoCodec, int audioCodec,
			ID3Frames id3FramesHeader, ID3Frames id3FramesFooter, ICupertinoEncryptor encryptor)
	{
		int streamMode = LiveStreamPacketizerCupertino.STREAMMODE_TS;
		// An audio-only request or no video codec (-1) picks packed audio: MP3 for codec 2, AAC
		// for any other.
		if (isAudioOnly || videoCodec == -1)
			streamMode = audioCodec == 2 ? LiveStreamPacketizerCupertino.STREAMMODE_MP3 : LiveStreamPacketizerCupertino.STREAMMODE_AAC;
		// This override wins over the packed audio choice.
		if (packetizeAllStreamsAsTS)
			streamMode = LiveStreamPacketizerCupertino.STREAMMODE_TS;
		chunk.setStreamMode(streamMode);

		// Video is written only for H.264 (7); other video codecs give a TS with audio alone.
		boolean writeVideo = !isAudioOnly && videoCodec == 7;

		boolean sampleEncrypted = encryptor != null && encryptor.isSampleEncryptor();
		// A chunk encryptor is not given to the packetizer; only a sample encryptor works on
		// frames.
		tsPacketizer.setEncryptor(sampleEncrypted ? encryptor : null);
		tsPacketizer.setEnableDataEvents(enableDataEvents);

		// codec configuration first: the TS header and the frames need it
		MediaCodecInfoAudio codecInfoAudio = null;
		List<CupertinoPacketHolder> holders = new ArrayList<CupertinoPacketHolder>();
		for (CupertinoPacketHolder packetHolder : packets)
		{
			// Holders with no packet or an empty packet are dropped here and never reach the later
			// passes.
			CupertinoPacketHolder holder = toTypedHolder(packetHolder);
			if (holder == null)
				continue;
			if (holder.isCodecConfig())
			{
				if (holder.getType() == 9)
					tsPacketizer.videoCodecConfigIngest(holder.getPacket());
				else if (holder.getType() == 8 && holder.getCodec() == 10)
				{
					AMFPacket packet = holder.getPacket();
					// The bytes after the tag byte and AAC packet type form the
					// AudioSpecificConfig; a config packet wins over the index's audio info.
					byte[] config = new byte[packet.getSize() - 2];
					System.arraycopy(packet.getData(), 2, config, 0, config.length);
					codecInfoAudio = new MediaCodecInfoAudio();
					codecInfoAudio.setCodecId(10);
					codecInfoAudio.setCodecConfig(config);
				}
			}
			// Config packets stay in the list: audio ones travel in the groups, video ones are
			// skipped in the last pass.
			holders.add(holder);
		}
		if (codecInfoAudio == null && index != null)
			codecInfoAudio = index.getCodecInfoAudio();
		MediaCodecInfoVideo codecInfoVideo = index == null ? null : index.getCodecInfoVideo();
		if (codecInfoAudio != null)
			chunk.setCodecInfoAudio(codecInfoAudio);
		if (writeVideo && codecInfoVideo != null)
			chunk.setCodecInfoVideo(codecInfoVideo);

		// the chunk starts at its first media packet (configuration packets carry no time of their own)
		long startTimecode90 = indexItem == null ? 0 : indexItem.getStartTimecode() * 90;
		// If every packet is config, the index item's start in ms times 90 stays, e.g. 10000 ms
		// gives 900000.
		for (CupertinoPacketHolder holder : holders)
		{
			if (!holder.isCodecConfig())
			{
				startTimecode90 = holder.getTimecode90();
				break;
			}
		}

		// chunk header
		if (streamMode == LiveStreamPacketizerCupertino.STREAMMODE_TS)
		{
			// Reset before the header, so the PAT and PMT also start at counter 0.
			if (onChunkStartResetCounter)
				tsPacketizer.resetCounters();
			// Passing -1 leaves video out of the PMT whenever video is not written.
			byte[] tsHeader = tsPacketizer.getTSHeader(writeVideo ? videoCodec : -1, codecInfoVideo, audioCodec, codecInfoAudio, sampleEncrypted);
			// Type 18 counts as neither audio nor video, and its dataLen stays 0.
			addBlock(chunk, new CupertinoTSHolder(18, -1, tsHeader, 0, tsHeader.length, startTimecode90 / 90, startTimecode90));
		}
		else
		{
			byte[] id3Header = CupertinoTSPacketizer.getAudioID3TagHeader(startTimecode90, audioCodec, codecInfoAudio, sampleEncrypted);
			addBlock(chunk, new CupertinoTSHolder(18, -1, id3Header, 0, id3Header.length, startTimecode90 / 90, startTimecode90));
		}
		// The header ID3 follows the PAT/PMT or the ID3 timestamp tag and carries the chunk start
		// time.
		if (enableDataEvents)
			addID3(chunk, streamMode, id3FramesHeader, startTimecode90);

		List<CupertinoPacketHolder> audioGroup = new ArrayList<CupertinoPacketHolder>();
		long lastTimecode90 = startTimecode90;
		for (CupertinoPacketHolder holder : holders)
		{
			// Updated for every packet, config included, so the footer ID3 takes the time of the
			// last packet.
			lastTimecode90 = holder.getTimecode90();
			switch (holder.getType())
			{
			case 8:
				// a configuration packet goes with the frames after it (packed AAC takes its ADTS values from it)
				audioGroup.add(holder);
				// Config packets never trigger a flush; with a count of 3, packets C, A, A, A
				// flush after the third A as one group of 4 holders.
				if (!holder.isCodecConfig() && audioGroup.size() >= audioGroupCount)
					flushAudio(chunk, streamMode, audioGroup);
				break;
			case 9:
				// Video config was already ingested in the first pass.
				if (!writeVideo || holder.isCodecConfig())
					break;
				// Pending audio is written first so its earlier frames come before this video
				// block.
				flushAudio(chunk, streamMode, audioGroup);
				byte[] tsBytes = tsPacketizer.videoPacketToTS(holder);
				if (tsBytes != null)
				{
					CupertinoTSHolder tsHolder = new CupertinoTSHolder(9, holder.getCodec(), tsBytes, 0, tsBytes.length, holder.getTimecode(), holder.getTimecode90());
					tsHolder.setDataLen(holder.getDataLen());
					tsHolder.setKey(holder.isKey());
					addBlock(chunk, tsHolder);
				}
				break;
			case 15:
			case 18:
				// Data packets need a listener context; without one they are skipped.
				if (!enableDataEvents || appContext == null)
					break;
				ID3Frames id3Frames = new ID3Frames();
				appContext.notifyVODListenerOnFillChunkDataPacket(index, indexItem, chunk, isAudioOnly, holder.getPacket(), id3Frames);
				// Only a listener that added frames causes a flush and an ID3 block.
				if (id3Frames.getSize() > 0)
				{
					flushAudio(chunk, streamMode, audioGroup);
					addID3(chunk, streamMode, id3Frames, holder.getTimecode90());
				}
				break;
			}
		}
		// Writes the audio still waiting after the last packet.
		flushAudio(chunk, streamMode, audioGroup);

		if (enableDataEvents)
			addID3(chunk, streamMode, id3FramesFooter, lastTimecode90);
	}

	/**
	 * A holder with type, codec, key and codec config flags and the millisecond timecode read from its FLV packet.
	 */
	private static CupertinoPacketHolder toTypedHolder(CupertinoPacketHolder packetHolder)
	{
		AMFPacket packet = packetHolder.getPacket();
		if (packet == null || packet.getSize() < 1)
			return null;
		byte[] data = packet.getData();
		int type = packet.getType();
		int codec = -1;
		boolean codecConfig = false;
		boolean key = false;
		if (type == 8)
		{
			// The codec is the upper nibble; only AAC with packet type 0 counts as config.
			codec = (data[0] >> 4) & 0x0F;
			codecConfig = codec == 10 && packet.getSize() >= 2 && data[1] == 0;
		}
		else if (type == 9)
		{
			codec = data[0] & 0x0F;
			// Frame type 1 in the upper nibble marks a key frame; the lower nibble is the codec.
			key = ((data[0] >> 4) & 0x0F) == 1;
			codecConfig = codec == 7 && packet.getSize() >= 2 && data[1] == 0;
		}
		long timecode90 = packetHolder.getTimecode90();
		// The ms time is derived from the reader's 90kHz time, e.g. 900090 gives 10001.
		CupertinoPacketHolder holder = new CupertinoPacketHolder(packet, type, codec, codecConfig, timecode90 / 90, timecode90);
		holder.setKey(key);
		holder.setSample(packetHolder.getSample());
		return holder;
	}

	private void flushAudio(LiveStreamPacketizerCupertinoChunk chunk, int streamMode, List<CupertinoPacketHolder> audioGroup)
	{
		if (audioGroup.isEmpty())
			return;

		byte[] bytes = null;
		if (streamMode == LiveStreamPacketizerCupertino.STREAMMODE_MP3)
			bytes = tsPacketizer.audioPacketsToMP3(audioGroup);
		else if (streamMode == LiveStreamPacketizerCupertino.STREAMMODE_AAC)
			bytes = tsPacketizer.audioPacketsToAAC(audioGroup);
		else
			bytes = tsPacketizer.audioPacketsToTS(audioGroup);

		if (bytes != null)
		{
			CupertinoPacketHolder first = audioGroup.get(0);
			// The block takes codec and both times from the first holder, which may be a config
			// packet.
			CupertinoTSHolder tsHolder = new CupertinoTSHolder(8, first.getCodec(), bytes, 0, bytes.length, first.getTimecode(), first.getTimecode90());
			int dataLen = 0;
			// dataLen sums every holder of the group, config packets included.
			for (CupertinoPacketHolder holder : audioGroup)
				dataLen += holder.getDataLen();
			tsHolder.setDataLen(dataLen);
			addBlock(chunk, tsHolder);
		}
		// Cleared even when nothing was written, so dropped frames are never retried.
		audioGroup.clear();
	}

	private void addID3(LiveStreamPacketizerCupertinoChunk chunk, int streamMode, ID3Frames frames, long timecode90)
	{
		if (frames == null || frames.isEmpty())
			return;
		byte[] bytes = null;
		// Packed modes, MP3 included, get the bare ID3 tag without PES.
		if (streamMode == LiveStreamPacketizerCupertino.STREAMMODE_TS)
			bytes = tsPacketizer.dataPacketsToTS(frames, timecode90);
		else
			bytes = tsPacketizer.dataPacketsToAAC(frames);
		if (bytes != null)
			addBlock(chunk, new CupertinoTSHolder(18, -1, bytes, 0, bytes.length, timecode90 / 90, timecode90));
	}

	private static void addBlock(LiveStreamPacketizerCupertinoChunk chunk, CupertinoTSHolder tsHolder)
	{
		switch (tsHolder.getType())
		{
		case 8:
			chunk.incAudioCount();
			break;
		case 9:
			chunk.incVideoCount();
			if (tsHolder.isKey())
				chunk.incVideoKeyCount();
			break;
		}
		// Only offset to offset+len of the holder's block goes into the chunk.
		chunk.addBlock(tsHolder.getBlock(), tsHolder.getOffset(), tsHolder.getLen());
		chunk.incDataSize(tsHolder.getDataLen());
	}

	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupCount = audioGroupCount;
	}

	public void setForceH264BaselineProfile(boolean forceH264BaselineProfile)
	{
		tsPacketizer.setForceH264BaselineProfile(forceH264BaselineProfile);
	}

	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}

	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
	{
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}

	public void setPacketizeAllStreamsAsTS(boolean packetizeAllStreamsAsTS)
	{
		this.packetizeAllStreamsAsTS = packetizeAllStreamsAsTS;
	}
}
