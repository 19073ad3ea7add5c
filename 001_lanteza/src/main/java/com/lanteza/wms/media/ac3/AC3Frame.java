/*
 * Mutable record of the sample rate, channel count and samples per frame read from one AC-3 or
 * E-AC-3 header.
 */
package com.lanteza.wms.media.ac3;

/**
 * What the sync frame header of an AC-3 or E-AC-3 frame tells (ATSC A/52).
 */
public class AC3Frame
{
	private int sampleRate = 0;
	private int channels = 0;
	/**
	 * Defaults to 1536, six blocks of 256, the AC-3 count; decodeAC3Frame changes it only for
	 * E-AC-3.
	 */
	private int samplesPerFrame = 1536;

	public int getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(int sampleRate)
	{
		this.sampleRate = sampleRate;
	}

	public int getChannels()
	{
		return channels;
	}

	public void setChannels(int channels)
	{
		this.channels = channels;
	}

	public int getSamplesPerFrame()
	{
		return samplesPerFrame;
	}

	public void setSamplesPerFrame(int samplesPerFrame)
	{
		this.samplesPerFrame = samplesPerFrame;
	}
}
