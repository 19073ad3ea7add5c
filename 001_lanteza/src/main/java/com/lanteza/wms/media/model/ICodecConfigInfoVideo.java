/*
 * A read-only view of video properties decoded from a codec config: coded and display frame size,
 * profile, level, codec and frame rate.
 */
package com.lanteza.wms.media.model;

/**
 * What a video codec config tells of the frames (MediaCodecInfoVideo, MPEG2CodecConfigInfo, MPEG4CodecConfigInfo).
 */
public interface ICodecConfigInfoVideo
{
	public int getFrameWidth();
	public int getFrameHeight();
	public int getDisplayWidth();
	public int getDisplayHeight();
	public int getProfile();
	public int getLevel();
	public int getCodec();
	public double getFrameRate();
}
