/*
 * Per-destination audio encode state. TranscoderSessionAudio.addEncodeSession creates it with only
 * its name; the lock, codec info, private data and channel layout are set afterwards through
 * setters.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;

/**
 * The state of the audio encode of one destination: set up or not, its codec info and what it encodes.
 */
public class TranscoderSessionAudioEncode
{
	protected String name = null;
	/**
	 * Null until setLock is called; synchronizing on it before then throws NullPointerException.
	 */
	protected Object lock = null;
	protected boolean setup = false;
	protected MediaCodecInfoAudio codecInfo = null;
	protected byte[] audioPrivateData = null;
	protected int encoderChannels = 0;
	protected int encoderSampleRate = 0;

	public TranscoderSessionAudioEncode(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public Object getLock()
	{
		return lock;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public void setSetup(boolean setup)
	{
		this.setup = setup;
	}

	public MediaCodecInfoAudio getCodecInfo()
	{
		return codecInfo;
	}

	public void setCodecInfo(MediaCodecInfoAudio codecInfo)
	{
		this.codecInfo = codecInfo;
	}

	public void setAudioPrivateData(byte[] audioPrivateData)
	{
		this.audioPrivateData = audioPrivateData;
	}

	public void setEncoderAudioInfo(int channels, int sampleRate)
	{
		this.encoderChannels = channels;
		this.encoderSampleRate = sampleRate;
	}
}
