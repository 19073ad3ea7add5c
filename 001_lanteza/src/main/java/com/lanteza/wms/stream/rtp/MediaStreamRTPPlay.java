/*
 * Adapts the stream-play interface to an RTPPlayer that this object owns. Every play overload
 * passes only the output stream and the stats array on to the player, and reset, resetNoLookup,
 * shutdown and close all reset the player. The parent stream set by init is shared with the player
 * and is the route to the RTPStream whose media reader supplies length and size. Calls about
 * names, transitions, seeking, buffering and logging have no effect here.
 */
package com.lanteza.wms.stream.rtp;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.OutputStream;

/**
 * The play class of RTSP/RTP player streams: RTPStream drives it from its idle call and it sends through an RTPPlayer
 */
public class MediaStreamRTPPlay implements IMediaStreamPlay
{
	protected IMediaStream parent = null;
	/**
	 * The player is created with this object, but init must run before play, since the player
	 * reaches the RTP stream through the parent.
	 */
	protected RTPPlayer player = new RTPPlayer();

	public void init(IMediaStream parent, MediaStreamMap streams)
	{
		this.parent = parent;
		player.init(parent);
	}

	public IMediaStream getParent()
	{
		return parent;
	}

	public RTPPlayer getInternalPlayer()
	{
		return player;
	}

	public void setRTPTargetAudioPacketSeq(long seq)
	{
		player.setRTPTargetAudioPacketSeq(seq);
	}

	public void setRTPTargetVideoPacketSeq(long seq)
	{
		player.setRTPTargetVideoPacketSeq(seq);
	}

	public boolean play()
	{
		// Reports success unless the player returns a negative count.
		return play(null, null, null, null, null) >= 0;
	}

	public int play(OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] packetStats)
	{
		return player.play(out, packetStats);
	}

	public int play(IMediaStream sourceStream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] packetStats)
	{
		// sourceStream is not used here; the player finds the live source itself, by the parent's
		// name.
		return player.play(out, packetStats);
	}

	public void reset(boolean stopData)
	{
		// stopData is ignored, and the player's reset drops the live join position and the
		// buffered VOD packets either way.
		player.reset();
	}

	public void resetNoLookup()
	{
		player.reset();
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

	public void startPlay()
	{
	}

	public void switchPlay()
	{
	}

	public void interruptPlay()
	{
	}

	// RTSP PAUSE and PLAY with a range arrive through RTPStream (pause/seek there), not through here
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
		player.reset();
	}

	public void close()
	{
		player.reset();
	}

	public void updateLoggingValues()
	{
	}

	public double length()
	{
		IMediaReader reader = getMediaReader();
		// Gives zero when there is no reader; otherwise the reader's duration divided by 1000, so
		// 90500 gives 90.5.
		return reader == null ? 0 : reader.getDuration() / 1000.0;
	}

	public long size()
	{
		IMediaReader reader = getMediaReader();
		return reader == null ? 0 : reader.getLength();
	}

	private IMediaReader getMediaReader()
	{
		// Either link may still be missing, when the parent has no RTP stream yet or that stream
		// has no reader.
		RTPStream rtpStream = parent == null ? null : parent.getRTPStream();
		return rtpStream == null ? null : rtpStream.getMediaReader();
	}

	public void initLiveStreamRepeating(String name, String type)
	{
	}
}
