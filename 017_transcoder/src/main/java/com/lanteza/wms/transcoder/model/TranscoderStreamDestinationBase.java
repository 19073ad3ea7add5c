/*
 * Holds, for one media kind of a destination, the settings its encoder is built with, plus a flag
 * that lets the stop of that part be logged once. A new instance passes through by default: codec
 * starts at TRANSCODING_PASSTHROUGH, so isPassThrough is true and isDisable false until setCodec
 * changes it. init links it to its TranscoderStreamDestination; before that, getDestination
 * returns null.
 */
package com.lanteza.wms.transcoder.model;

/**
 * Base of the audio, video and data parts of a destination: the codec (or pass-through/disable),
 * its implementation and bitrate as the template sets them.
 */
public abstract class TranscoderStreamDestinationBase
{
	protected TranscoderStreamDestination destination = null;
	protected int codec = TranscoderStream.TRANSCODING_PASSTHROUGH;
	protected int implementation = TranscoderStream.ENCODING_IMPLEMENTATION_DEFAULT;
	protected int bitrate = 0;
	// the bitrate as written in the template when taken from the source
	protected String bitrateStr = null;
	protected int gpuId = -1;
	protected int sampleRate = 0;
	protected boolean logStop = false;

	public void init(TranscoderStreamDestination transcoderStreamDestination)
	{
		this.destination = transcoderStreamDestination;
	}

	public TranscoderStreamDestination getDestination()
	{
		return destination;
	}

	public int getCodec()
	{
		return codec;
	}

	public void setCodec(int codec)
	{
		this.codec = codec;
	}

	public boolean isPassThrough()
	{
		return codec == TranscoderStream.TRANSCODING_PASSTHROUGH;
	}

	public boolean isDisable()
	{
		return codec == TranscoderStream.TRANSCODING_DISABLE;
	}

	public int getImplementation()
	{
		return implementation;
	}

	public void setImplementation(int implementation)
	{
		this.implementation = implementation;
	}

	public int getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}

	public String getBitrateStr()
	{
		return bitrateStr;
	}

	public void setBitrateStr(String bitrateStr)
	{
		this.bitrateStr = bitrateStr;
	}

	public int getGPUID()
	{
		return gpuId;
	}

	public void setGPUID(int gpuId)
	{
		this.gpuId = gpuId;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(int sampleRate)
	{
		this.sampleRate = sampleRate;
	}

	/**
	 * Synchronized on this object, unlike the other accessors, so reading the flag is ordered with
	 * getAndSetLogStop.
	 */
	public synchronized boolean isLogStop()
	{
		return logStop;
	}

	// true if the stop was logged already; marks it logged
	public synchronized boolean getAndSetLogStop()
	{
		// The read and the write happen under one monitor. When several threads stop the
		// destination, only the first gets false and logs; every later call gets true.
		boolean wasLogStop = logStop;
		logStop = true;
		return wasLogStop;
	}
}
