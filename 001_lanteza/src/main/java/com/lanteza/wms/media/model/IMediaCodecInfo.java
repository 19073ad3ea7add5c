/*
 * Codec information that carries raw config bytes and can write itself to, or read itself from, a
 * byte buffer at an offset.
 */
package com.lanteza.wms.media.model;

/**
 * Codec information of an audio or video track (MediaCodecInfoBase).
 */
public interface IMediaCodecInfo
{
	public byte[] getCodecConfig();
	public int getSerializeSize();
	public int serialize(byte[] buf, int offset);
	public int deserialize(byte[] buf, int offset, int length);
}
