package com.lanteza.wms.media.mp3.model.idtags;

/**
 * An ID3v2 frame (ID3V2FrameBase): its id, flags, size with header, and its bytes.
 */
public interface IID3V2Frame
{
	public int serialize(byte[] bs, int pos);
	public String getIdStr();
	public void setIdStr(String idStr);
	public int getFlags();
	public void setFlags(int flags);
	public int getSize();
	public String getMapIdStr();
}
