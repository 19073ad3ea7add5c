/*
 * Forwards every play-side call of a live stream unchanged to the ILivePlayer in player, keeping
 * no state of its own beyond the parent stream and the stream map. Subclasses set player before
 * calling init; init is the only method that checks it, and every other call assumes it is set.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.OutputStream;

/**
 * The play side of a live stream: passes each play call to its live player.
 */
public abstract class MediaStreamLivePlayAbstract implements IMediaStreamPlay
{
	/**
	 * Set by the subclass; MediaStreamLivePlay puts a LivePlayer here.
	 */
	protected ILivePlayer player = null;
	protected IMediaStream parent = null;
	protected MediaStreamMap streams = null;

	public void init(IMediaStream parent, MediaStreamMap streams)
	{
		this.parent = parent;
		this.streams = streams;
		// A subclass that sets player after init leaves it uninitialised, since the parent and the
		// map are passed on only here.
		if (player != null)
			player.init(parent, streams);
	}

	public IMediaStream getParent()
	{
		return parent;
	}

	public boolean play()
	{
		// Returns whatever the player returns; with a NullLivePlayer that is false.
		return player.play();
	}

	public boolean play(IMediaStream sourceStream)
	{
		return player.play(sourceStream);
	}

	public int play(OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] packetStats)
	{
		// The int result and packetStats come from the player unchanged; NullLivePlayer returns 0.
		return player.play(out, audioObj, videoObj, dataObj, packetStats);
	}

	public int play(IMediaStream sourceStream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] packetStats)
	{
		return player.play(sourceStream, out, audioObj, videoObj, dataObj, packetStats);
	}

	public void reset(boolean stopData)
	{
		player.reset(stopData);
	}

	public void resetNoLookup()
	{
		player.resetNoLookup();
	}

	public void setName(String name, String mediaStreamName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		player.setName(name, mediaStreamName, ext, queryStr, playStart, playLen, playTransition);
	}

	public void switchName(String name, String mediaStreamName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		player.switchName(name, mediaStreamName, ext, queryStr, playStart, playLen, playTransition);
	}

	public void stopName(String name, String mediaStreamName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		player.stopName(name, mediaStreamName, ext, queryStr, playStart, playLen, playTransition);
	}

	public void startPlay()
	{
		player.startPlay();
	}

	public void switchPlay()
	{
		player.switchPlay();
	}

	public void interruptPlay()
	{
		player.interruptPlay();
	}

	public void pause(int position, long timecode)
	{
		player.pause(position, timecode);
	}

	public void pauseRaw(int position, long timecode)
	{
		player.pauseRaw(position, timecode);
	}

	public void seek(int timecode)
	{
		player.seek(timecode);
	}

	public void setBufferTime(int bufferTime)
	{
		player.setBufferTime(bufferTime);
	}

	public void shutdown()
	{
		player.shutdown();
	}

	public void close()
	{
		player.close();
	}

	public void updateLoggingValues()
	{
		player.updateLoggingValues();
	}

	public double length()
	{
		// Length and size come from the player; NullLivePlayer reports 0 for both.
		return player.length();
	}

	public long size()
	{
		return player.size();
	}

	/**
	 * Does nothing; the name and type are ignored.
	 */
	public void initLiveStreamRepeating(String name, String type)
	{
	}
}
