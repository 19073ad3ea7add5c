/*
 * Contract for the player attached to a stream. MediaStreamFactory creates it from the stream
 * type's play class, calls init with the parent stream and stream map, and then sets it on the
 * stream. Names are set, switched or stopped with the same start, length and transition arguments.
 * play(...) writes to an output stream using the last audio, video and data objects and a long[]
 * of packet stats, and returns an int.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFObj;

import java.io.OutputStream;

public interface IMediaStreamPlay
{
	public void init(IMediaStream parent, MediaStreamMap streams);
	public IMediaStream getParent();
	public boolean play();
	public int play(OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] packetStats);
	/**
	 * Takes an explicit source stream in addition to the arguments of the previous play.
	 */
	public int play(IMediaStream sourceStream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] packetStats);
	public void reset(boolean stopData);
	public void resetNoLookup();
	public void setName(String name, String mediaStreamName, String ext, String queryStr, double playStart, double playLen, int playTransition);
	public void switchName(String name, String mediaStreamName, String ext, String queryStr, double playStart, double playLen, int playTransition);
	public void stopName(String name, String mediaStreamName, String ext, String queryStr, double playStart, double playLen, int playTransition);
	public void startPlay();
	public void switchPlay();
	public void interruptPlay();
	public void pause(int position, long timecode);
	public void pauseRaw(int position, long timecode);
	public void seek(int timecode);
	public void setBufferTime(int bufferTime);
	public void shutdown();
	public void close();
	public void updateLoggingValues();
	public double length();
	public long size();
	public void initLiveStreamRepeating(String name, String type);
}
