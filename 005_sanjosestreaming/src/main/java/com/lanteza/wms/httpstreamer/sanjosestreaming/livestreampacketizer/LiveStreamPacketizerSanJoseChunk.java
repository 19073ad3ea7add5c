/*
 * Holds one output chunk as an ordered list of byte-range blocks plus chunk data: start timecode,
 * duration, media counts, codec info, metadata and encryption inputs. size is a running total of
 * every block's length, headers included. dataSize only changes through incDataSize and
 * setDataSize. addRTMPHeader and addRTMPFooter put an 11-byte header and a 4-byte trailer around a
 * packet's bytes. addMDATHeader puts an 8-byte header at the front that reports the total size, so
 * it has to be called after all other blocks are added.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

public class LiveStreamPacketizerSanJoseChunk
{
	
	/**
	 * Set at construction and has no setter.
	 */
	private int chunkIndex = 0;
	private List<LiveStreamingSanJoseBlock> blockList = new ArrayList<LiveStreamingSanJoseBlock>();
	/**
	 * Sum of the lengths passed to addBlock and insertBlock, unless setSize overwrites it.
	 */
	private int size = 0;
	private int dataSize = 0;
	private long startTimecode = -1L;
	private long duration = 0L;
	private boolean cacheable = false;
	private String encUrl = "";
	private byte[] encRepeaterBytes = null;
	private boolean writePAT = true;
	private int audioCount = 0;
	private int videoCount = 0;
	private int videoKeyCount = 0;
	private int streamMode = 1;
	private MediaCodecInfoAudio codecInfoAudio = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private SanJoseTSHolder metaDataHolder = null;
	
	public LiveStreamPacketizerSanJoseChunk(int chunkIndex)
	{
		this.chunkIndex = chunkIndex;
	}
	
	public int getChunkIndex()
	{
		return chunkIndex;
	}
	
	public void addBlock(byte[] bytes, int offset, int len)
	{
		// Keeps a reference to the caller's array, so the caller must not change that byte range
		// afterwards.
		blockList.add(new LiveStreamingSanJoseBlock(bytes, offset, len));
		size += len;
	}

	public void insertBlock(int index, byte[] bytes, int offset, int len)
	{
		blockList.add(index, new LiveStreamingSanJoseBlock(bytes, offset, len));
		size += len;
	}
	
	public int getSize()
	{
		return size;
	}
	
	public void setSize(int size)
	{
		this.size = size;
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

	public List<LiveStreamingSanJoseBlock> getBlockList()
	{
		return blockList;
	}

	/**
	 * Replaces the list without recalculating size.
	 */
	public void setBlockList(List<LiveStreamingSanJoseBlock> blockList)
	{
		this.blockList = blockList;
	}

	public boolean isCacheable()
	{
		return cacheable;
	}

	public void setCacheable(boolean cacheable)
	{
		this.cacheable = cacheable;
	}

	public int getBlockCount()
	{
		return blockList.size();
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}
	
	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public int getDataSize()
	{
		return dataSize;
	}

	public void setDataSize(int dataSize)
	{
		this.dataSize = dataSize;
	}

	public void incDataSize(int len)
	{
		dataSize += len;
	}

	public boolean isWritePAT()
	{
		return writePAT;
	}

	public void setWritePAT(boolean writePAT)
	{
		this.writePAT = writePAT;
	}

	public void incAudioCount()
	{
		audioCount++;
	}
	
	public void incVideoCount()
	{
		videoCount++;
	}
	
	public void incVideoKeyCount()
	{
		videoKeyCount++;
	}
	
	public int getAudioCount()
	{
		return audioCount;
	}

	public void setAudioCount(int audioCount)
	{
		this.audioCount = audioCount;
	}

	public int getVideoCount()
	{
		return videoCount;
	}
	
	public void setVideoCount(int videoCount)
	{
		this.videoCount = videoCount;
	}
	
	public int getVideoKeyCount()
	{
		return videoKeyCount;
	}
	
	public void setVideoKeyCount(int videoKeyCount)
	{
		this.videoKeyCount = videoKeyCount;
	}

	public int getStreamMode()
	{
		return streamMode;
	}
	
	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}
	
	/**
	 * Writes the type byte, a 24-bit big-endian length, the low 24 bits of the timecode followed
	 * by bits 24 to 31, and three zero bytes. For example, type T, length 300 and timecode
	 * 0x01020304 give T, 00 01 2C, 02 03 04, 01, 00 00 00.
	 */
	public void addRTMPHeader(int type, int packetLen, long timecode)
	{
		byte[] bytes = new byte[11];
		int offset = 0;
		bytes[offset + 0] = (byte)type;
		offset += 1;
		bytes[offset + 0] = (byte)(0xff & (packetLen >> 16));
		bytes[offset + 1] = (byte)(0xff & (packetLen >> 8));
		bytes[offset + 2] = (byte)(0xff & (packetLen));
		offset += 3;
		bytes[offset + 0] = (byte)(0xffL & (timecode >> 16));
		bytes[offset + 1] = (byte)(0xffL & (timecode >> 8));
		bytes[offset + 2] = (byte)(0xffL & (timecode)); 
		bytes[offset + 3] = (byte)(0xffL & (timecode >> 24)); 
		offset += 4;
		bytes[offset + 0] = 0;
		bytes[offset + 1] = 0;
		bytes[offset + 2] = 0;
		offset += 3;
		addBlock(bytes, 0, bytes.length);
	}

	/**
	 * Writes packetLen plus the 11-byte header as a 32-bit big-endian value; for example, 300 is
	 * written as 311, that is 00 00 01 37.
	 */
	public void addRTMPFooter(int packetLen)
	{
		byte[] bytes = new byte[4];
		int offset = 0;
		packetLen += 11;
		bytes[offset + 0] = (byte)(0xff & (packetLen >> 24));
		bytes[offset + 1] = (byte)(0xff & (packetLen >> 16));
		bytes[offset + 2] = (byte)(0xff & (packetLen >> 8));
		bytes[offset + 3] = (byte)(0xff & (packetLen));
		addBlock(bytes, 0, bytes.length);
	}
	
	/**
	 * The length field is size plus 8, so it covers both the blocks added so far and this header.
	 * Inserting at index 0 then raises size by 8, which makes size equal to the written value; for
	 * example, 1000 becomes 1008.
	 */
	public void addMDATHeader()
	{
		byte[] bytes = new byte[8];
		BufferUtils.intToByteArray(size+8, bytes, 0, 4);
		// Copies four bytes of the tag string into bytes 4 to 7 after the length.
		System.arraycopy(FileChunk.valueOf(-46 - 27, "").getBytes(), 0, bytes, 4, 4);
		insertBlock(0, bytes, 0, bytes.length);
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

	public SanJoseTSHolder getMetaDataHolder()
	{
		return metaDataHolder;
	}

	public void setMetaDataHolder(SanJoseTSHolder metaDataHolder)
	{
		this.metaDataHolder = metaDataHolder;
	}
}
