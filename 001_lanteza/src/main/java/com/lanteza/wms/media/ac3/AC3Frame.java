package com.lanteza.wms.media.ac3;

/**
 * What the sync frame header of an AC-3 or E-AC-3 frame tells (ATSC A/52).
 */
public class AC3Frame
{
	private int sampleRate = 0;
	private int channels = 0;
	private int samplesPerFrame = 1536;
	private int bsid = 0;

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

	public int getBsid()
	{
		return bsid;
	}

	public void setBsid(int bsid)
	{
		this.bsid = bsid;
	}

	public String toString()
	{
		return "{AC3Frame: sampleRate:"+sampleRate+" channels:"+channels+" samplesPerFrame:"+samplesPerFrame+" bsid:"+bsid+"}";
	}
}
