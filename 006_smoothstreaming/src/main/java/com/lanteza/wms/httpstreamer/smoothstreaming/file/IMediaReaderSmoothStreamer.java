/*
 * Declares the contract of a Smooth Streaming VOD reader. Setters choose the tracks, the format
 * version and the session. indexEntry fills an index entry, and the two fragment getters take that
 * entry and a fragment time and return the fragment as a PacketFragmentList.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.stream.IMediaReader;

/**
 * A media reader that serves a VOD file as Smooth Streaming: it indexes one track (video or audio)
 * of an index entry into fragments and builds each fragment (moof + mdat) on request.
 */
public interface IMediaReaderSmoothStreamer extends IMediaReader
{
	public void setSmoothVideo(boolean smoothVideo);
	public void setSmoothAudio(boolean smoothAudio);
	public void setSmoothStreamingMediaMajorVersion(int majorVersion);
	public void setSmoothStreamingMediaMinorVersion(int minorVersion);
	public void setHttpStreamerSession(IHTTPStreamerSession httpStreamerSession);
	public void indexEntry(HTTPStreamerSmoothStreamerIndexEntry entry);
	public PacketFragmentList getAudioFragment(HTTPStreamerSmoothStreamerIndexEntry entry, long fragTime);
	public PacketFragmentList getVideoFragment(HTTPStreamerSmoothStreamerIndexEntry entry, long fragTime);
}
