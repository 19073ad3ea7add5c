/*
 * A read-only view of one media sample for fragment writing: its timing, size, frame type and
 * bytes as a fragment list.
 */
package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.util.PacketFragmentList;

/**
 * One sample of a fragmented MP4 track: its timecode and composition offset in the media timescale, FLV frame type
 * (1 = key frame) and its bytes as fragments.
 */
public interface IMP4MediaPacket
{
	public long getTimecode();
	public int getSize();
	public long getCTTS();
	public int getFrameType();
	public PacketFragmentList getFragmentList();
}
