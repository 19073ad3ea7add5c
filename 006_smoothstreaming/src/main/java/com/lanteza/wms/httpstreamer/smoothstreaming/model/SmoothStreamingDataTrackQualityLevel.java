/*
 * An immutable pair set once in the constructor; the bitrate is kept as text, exactly as passed
 * in.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.model;

/**
 * One quality level of a data track in the manifest: its bitrate and FourCC.
 */
public class SmoothStreamingDataTrackQualityLevel
{
	private String bitrate = null;
	private String fourCC = null;

	public SmoothStreamingDataTrackQualityLevel(String bitrate, String fourCC)
	{
		this.bitrate = bitrate;
		this.fourCC = fourCC;
	}

	public String getBitrate()
	{
		return bitrate;
	}

	public String getFourCC()
	{
		return fourCC;
	}
}
