/*
 * A position in the file as one sample number per track, where -1 marks a track with no position;
 * the default constructor leaves all three at -1 and so builds an invalid position.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.wms.stream.IMediaReaderStreamPosition;

/**
 * A place in an MP4 file: the audio, video and data sample (-1 where a track has none).
 */
public class H264StreamPosition implements IMediaReaderStreamPosition
{
	private long audioSample = -1;
	private long videoSample = -1;
	private long dataSample = -1;

	public H264StreamPosition()
	{
	}

	public H264StreamPosition(long audioSample, long videoSample, long dataSample)
	{
		this.audioSample = audioSample;
		this.videoSample = videoSample;
		this.dataSample = dataSample;
	}

	public long getAudioSample()
	{
		return audioSample;
	}

	public long getVideoSample()
	{
		return videoSample;
	}

	public long getDataSample()
	{
		return dataSample;
	}

	/**
	 * Valid when at least one track has a sample: audio -1, video 120, data -1 is valid, while all
	 * three at -1 is not.
	 */
	public boolean isValid()
	{
		return audioSample >= 0 || videoSample >= 0 || dataSample >= 0;
	}

	public String toString()
	{
		return "{H264StreamPosition: audio:"+audioSample+" video:"+videoSample+" data:"+dataSample+"}";
	}
}
