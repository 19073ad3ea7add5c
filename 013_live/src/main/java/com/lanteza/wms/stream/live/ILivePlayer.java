/*
 * Declares the play side of a live stream: MediaStreamLivePlayAbstract passes each of its play,
 * pause, seek, naming and lifecycle calls to the ILivePlayer it holds, after first calling init
 * with the parent stream and the stream map. NullLivePlayer implements every method as a no-op.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.OutputStream;

public interface ILivePlayer
{
	public Object getLock();
	public void init(IMediaStream stream, MediaStreamMap streams);
	/**
	 * The two play calls that take an OutputStream return an int and take a long[] for statistics;
	 * NullLivePlayer returns 0 and leaves the array unchanged.
	 */
	public int play(IMediaStream sourceStream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] packetStats);
	public int play(OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] packetStats);
	public boolean play(IMediaStream sourceStream);
	public boolean play();
	public void close();
	public void resetNoLookup();
	public void reset(boolean stopData);
	public void pause(int position, long timecode);
	public void pauseRaw(int position, long timecode);
	public void seek(int timecode);
	public void setBufferTime(int bufferTime);
	public void shutdown();
	public void setName(String name, String mediaStreamName, String ext, String queryStr, double playStart, double playLen, int playTransition);
	public void switchName(String name, String mediaStreamName, String ext, String queryStr, double playStart, double playLen, int playTransition);
	public void stopName(String name, String mediaStreamName, String ext, String queryStr, double playStart, double playLen, int playTransition);
	public void interruptPlay();
	public void startPlay();
	public void switchPlay();
	public void updateLoggingValues();
	public double length();
	public long size();
}
