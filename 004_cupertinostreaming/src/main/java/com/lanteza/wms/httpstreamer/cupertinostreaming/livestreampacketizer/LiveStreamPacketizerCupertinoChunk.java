/*
 * Collects what the chunker writes. addBlock and setBlockList both keep size equal to the summed
 * block lengths, while counters, start time, duration and codec info describe the chunk. dataSize
 * grows separately from the dataLen of each added holder rather than from the written bytes. The
 * encryption fields only hold values set by callers, and nothing here reads the blocks.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

/**
 * One media chunk (a .ts, .aac or .mp3 segment): its blocks in order, counts, codec info and how it is encrypted.
 */
public class LiveStreamPacketizerCupertinoChunk
{
	private int chunkIndex = 0;
	private List<LiveStreamingSanJoseBlock> blockList = new ArrayList<LiveStreamingSanJoseBlock>();
	/**
	 * Bytes of all blocks, kept by addBlock and setBlockList; dataSize is a separate total.
	 */
	private int size = 0;
	private int dataSize = 0;
	/**
	 * -1 until a start time is set.
	 */
	private long startTimecode = -1L;
	private long duration = 0L;
	private boolean cacheable = false;
	/**
	 * One of the stream modes of LiveStreamPacketizerCupertino; the chunker picks TS, AAC or MP3.
	 */
	private int streamMode = 1;
	private int audioCount = 0;
	private int videoCount = 0;
	private int videoKeyCount = 0;
	private boolean newCodecInfo = false;
	private MediaCodecInfoAudio codecInfoAudio = null;
	private MediaCodecInfoVideo codecInfoVideo = null;

	private int encMethod = 0;
	private String encUrl = "";
	private byte[] encRepeaterBytes = null;
	private byte[] encIVBytes = null;
	private String encKeyFormat = null;
	private String encKeyFormatVersion = null;
	private String encPlayReadyHeader = null;

	public LiveStreamPacketizerCupertinoChunk(int chunkIndex)
	{
		this.chunkIndex = chunkIndex;
	}

	public int getChunkIndex()
	{
		return chunkIndex;
	}

	/**
	 * size grows by len only; offset and array are passed as they are to the new block.
	 */
	public void addBlock(byte[] bytes, int offset, int len)
	{
		blockList.add(new LiveStreamingSanJoseBlock(bytes, offset, len));
		size += len;
	}

	/**
	 * The size is the sum of the lengths of the blocks (encryption may change it).
	 */
	public void setBlockList(List<LiveStreamingSanJoseBlock> blockList)
	{
		this.blockList = blockList;
		int newSize = 0;
		// Recomputed from scratch, e.g. blocks of 376 and 1128 bytes give size 1504.
		for (LiveStreamingSanJoseBlock block : blockList)
			newSize += block.getLen();
		this.size = newSize;
	}

	public List<LiveStreamingSanJoseBlock> getBlockList()
	{
		return blockList;
	}

	public int getBlockCount()
	{
		return blockList.size();
	}

	public int getSize()
	{
		return size;
	}

	public int getDataSize()
	{
		return dataSize;
	}

	public void incDataSize(int len)
	{
		dataSize += len;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}

	public void setStartTimecode(long startTimecode)
	{
		this.startTimecode = startTimecode;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public boolean isCacheable()
	{
		return cacheable;
	}

	public void setCacheable(boolean cacheable)
	{
		this.cacheable = cacheable;
	}

	public int getStreamMode()
	{
		return streamMode;
	}

	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}

	public int getAudioCount()
	{
		return audioCount;
	}

	public void setAudioCount(int audioCount)
	{
		this.audioCount = audioCount;
	}

	/**
	 * The chunker calls it once per audio block, so with grouped frames it counts groups, not
	 * frames.
	 */
	public void incAudioCount()
	{
		audioCount++;
	}

	public int getVideoCount()
	{
		return videoCount;
	}

	/**
	 * Every video block counts once here; key frame blocks also count in videoKeyCount.
	 */
	public void incVideoCount()
	{
		videoCount++;
	}

	public int getVideoKeyCount()
	{
		return videoKeyCount;
	}

	public void incVideoKeyCount()
	{
		videoKeyCount++;
	}

	public boolean isNewCodecInfo()
	{
		return newCodecInfo;
	}

	public void setNewCodecInfo(boolean newCodecInfo)
	{
		this.newCodecInfo = newCodecInfo;
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		this.codecInfoAudio = codecInfoAudio;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.codecInfoVideo = codecInfoVideo;
	}

	public int getEncMethod()
	{
		return encMethod;
	}

	public void setEncMethod(int encMethod)
	{
		this.encMethod = encMethod;
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public byte[] getEncIVBytes()
	{
		return encIVBytes;
	}

	public void setEncIVBytes(byte[] encIVBytes)
	{
		this.encIVBytes = encIVBytes;
	}

	public String getEncKeyFormat()
	{
		return encKeyFormat;
	}

	public void setEncKeyFormat(String encKeyFormat)
	{
		this.encKeyFormat = encKeyFormat;
	}

	public String getEncKeyFormatVersion()
	{
		return encKeyFormatVersion;
	}

	public void setEncKeyFormatVersion(String encKeyFormatVersion)
	{
		this.encKeyFormatVersion = encKeyFormatVersion;
	}

	public String getEncPlayReadyHeader()
	{
		return encPlayReadyHeader;
	}

	public void setEncPlayReadyHeader(String encPlayReadyHeader)
	{
		this.encPlayReadyHeader = encPlayReadyHeader;
	}
}
