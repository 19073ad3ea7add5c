package com.lanteza.wms.media.model;

/**
 * Codec information of an audio or video track (MediaCodecInfoBase).
 */
public interface IMediaCodecInfo
{
	public int getType();
	public boolean isAudio();
	public boolean isVideo();
	public int getCodecId();
	public void setCodecId(int codecId);
	public byte[] getCodecConfig();
	public void setCodecConfig(byte[] codecConfig);
	public int getSerializeSize();
	public int serialize(byte[] buf, int offset);
	public int deserialize(byte[] buf, int offset, int length);
	public String toCodecsStr();
}
