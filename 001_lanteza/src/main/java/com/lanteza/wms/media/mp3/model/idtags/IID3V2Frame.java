/*
 * An ID3v2 frame that writes itself into a byte array at a position and reports its size and map
 * key.
 */
package com.lanteza.wms.media.mp3.model.idtags;

/**
 * An ID3v2 frame (ID3V2FrameBase): its size with header, its bytes and its key in ID3Frames.
 */
public interface IID3V2Frame
{
	public int serialize(byte[] bs, int pos);
	public int getSize();
	public String getMapIdStr();
}
