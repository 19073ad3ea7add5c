/*
 * Implements the live player with no effect: init, pause, seek, naming and lifecycle calls return
 * at once, the play calls report that nothing was played, and length and size report 0. Only the
 * lock object carries state.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.OutputStream;

/**
 * A live player that sends nothing. The repeater players extend it and override the play calls.
 */
public class NullLivePlayer implements ILivePlayer
{
	/**
	 * A separate monitor for each instance, handed out by getLock; it is protected so subclasses
	 * can synchronise on the same object.
	 */
	protected Object lock = new Object();

	public Object getLock()
	{
		return lock;
	}

	public void init(IMediaStream stream, MediaStreamMap streams)
	{
	}

	public int play(IMediaStream sourceStream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] packetStats)
	{
		// No bytes are written: 0 is returned, and out and packetStats are left unchanged.
		return 0;
	}

	public int play(OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] packetStats)
	{
		return 0;
	}

	public boolean play(IMediaStream sourceStream)
	{
		// Returns false for every source stream, with or without one.
		return false;
	}

	public boolean play()
	{
		return false;
	}

	public void close()
	{
	}

	public void resetNoLookup()
	{
	}

	public void reset(boolean stopData)
	{
	}

	public void pause(int position, long timecode)
	{
	}

	public void pauseRaw(int position, long timecode)
	{
	}

	public void seek(int timecode)
	{
	}

	public void setBufferTime(int bufferTime)
	{
	}

	public void shutdown()
	{
	}

	public void setName(String name, String mediaStreamName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
	}

	public void switchName(String name, String mediaStreamName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
	}

	public void stopName(String name, String mediaStreamName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
	}

	public void interruptPlay()
	{
	}

	public void startPlay()
	{
	}

	public void switchPlay()
	{
	}

	public void updateLoggingValues()
	{
	}

	public double length()
	{
		return 0;
	}

	public long size()
	{
		return 0;
	}
}
