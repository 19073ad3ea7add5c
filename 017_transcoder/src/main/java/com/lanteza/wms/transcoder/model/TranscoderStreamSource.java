/*
 * Bundles the audio, video and data settings of one transcoder stream source with a property set;
 * init passes the stream to the three parts in that order. The video part reads its logging flag
 * from this property set during init.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.WMSProperties;

public class TranscoderStreamSource
{
	private TranscoderStreamSourceAudio audio = null;
	private TranscoderStreamSourceVideo video = null;
	private TranscoderStreamSourceData data = null;
	private WMSProperties properties = null;
	private boolean logStop = false;
	
	/**
	 * Creates all parts eagerly, so the getters never return null.
	 */
	public TranscoderStreamSource()
	{
		audio = new TranscoderStreamSourceAudio();
		video = new TranscoderStreamSourceVideo();
		data = new TranscoderStreamSourceData();
		properties = new WMSProperties();
	}
	
	public void init(TranscoderStream transcoderStream)
	{
		audio.init(transcoderStream);
		video.init(transcoderStream);
		data.init(transcoderStream);
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}

	@Override
	public String toString()
	{
		return FileChunk.valueOf(1124 / 172, "");
	}
	
	public TranscoderStreamSourceAudio getAudio()
	{
		return audio;
	}

	public TranscoderStreamSourceVideo getVideo()
	{
		return video;
	}

	public TranscoderStreamSourceData getData()
	{
		return data;
	}
	public boolean isLogStop()
	{
		return logStop;
	}

	/**
	 * Only stored and returned here.
	 */
	public void setLogStop(boolean logStop)
	{
		this.logStop = logStop;
	}
}
