package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.util.PacketFragmentList;

/**
 * One sample of a fragmented MP4 track: its timecode and composition offset in the media timescale, FLV frame type
 * (1 = key frame), packet type (8 audio, 9 video) and its bytes as fragments.
 */
public interface IMP4MediaPacket
{
	public long getTimecode();
	public void setTimecode(long timecode);
	public int getSize();
	public long getCTTS();
	public void setCTTS(long ctts);
	public int getFrameType();
	public void setFrameType(int frameType);
	public void setType(int type);
	public PacketFragmentList getFragmentList();
	public void setFragmentList(PacketFragmentList fragmentList);
}
