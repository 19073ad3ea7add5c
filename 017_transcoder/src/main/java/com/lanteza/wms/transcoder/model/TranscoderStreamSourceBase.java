/*
 * Links one source part to its TranscoderStream through init, and keeps a log-stop flag behind the
 * object's own monitor so that writes from one thread are seen by others.
 */
package com.lanteza.wms.transcoder.model;

/**
 * Base of the audio, video and data parts of the transcoder's source.
 */
public abstract class TranscoderStreamSourceBase
{
	protected TranscoderStream transcoderStream = null;
	protected boolean logStop = false;

	public void init(TranscoderStream transcoderStream)
	{
		this.transcoderStream = transcoderStream;
	}

	public synchronized boolean isLogStop()
	{
		return logStop;
	}

	public synchronized void setLogStop(boolean logStop)
	{
		this.logStop = logStop;
	}
}
