/*
 * Holds the limits a media reader gets for one pass: the chunk size, the highest timecode to
 * write, a 3-bit video frame filter tested against each video packet's first byte, and two audio
 * flags. reset() brings back all of them except chunkSize.
 */
package com.lanteza.wms.stream.file;

/**
 * What a media reader may write in one pass: up to which timecode, which video frames and
 * whether audio goes out.
 */
public class PlaylistWriteControl
{
	/**
	 * All three filter bits set, so key, inter and disposable inter frames all pass.
	 */
	public static final int VIDEOFILTER_ALL = 7;

	private int chunkSize = 128;
	private long maxTC = 0;
	private int videoFilter = VIDEOFILTER_ALL;
	private boolean audioFilter = false;
	private boolean skipAudio = false;

	public void reset()
	{
		maxTC = 0;
		videoFilter = VIDEOFILTER_ALL;
		audioFilter = false;
		skipAudio = false;
	}

	/**
	 * Tests the first byte of a video packet against the video filter: bit 0 passes key frames,
	 * bit 1 inter frames and bit 2 disposable inter frames.
	 */
	public boolean testVideoFrame(int firstByte)
	{
		// The frame type is the high nibble of the first byte: 0x27 gives 2, which is tested
		// against bit 1 and passes with 7 but fails with a filter of 1, which lets only key frames
		// through.
		int frameType = (firstByte >> 4) & 0x0f;
		// Frame types outside 1 to 3 always pass, whatever the filter holds.
		if (frameType < 1 || frameType > 3)
			return true;
		return (videoFilter & (1 << (frameType - 1))) != 0;
	}

	public int getChunkSize()
	{
		return chunkSize;
	}

	public void setChunkSize(int chunkSize)
	{
		this.chunkSize = chunkSize;
	}

	public long getMaxTC()
	{
		return maxTC;
	}

	public void setMaxTC(long maxTC)
	{
		this.maxTC = maxTC;
	}

	public int getVideoFilter()
	{
		return videoFilter;
	}

	public void setVideoFilter(int videoFilter)
	{
		this.videoFilter = videoFilter;
	}

	public boolean isAudioFilter()
	{
		return audioFilter;
	}

	public void setAudioFilter(boolean audioFilter)
	{
		this.audioFilter = audioFilter;
	}

	public boolean isSkipAudio()
	{
		return skipAudio;
	}

	public void setSkipAudio(boolean skipAudio)
	{
		this.skipAudio = skipAudio;
	}
}
