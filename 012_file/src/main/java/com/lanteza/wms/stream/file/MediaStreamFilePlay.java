/*
 * Plays file streams as a playlist: setName either appends a PlaylistNode to the current Playlist
 * or replaces both the playlist and its PlaylistPlayer, and nearly every other call is forwarded
 * to that player. Until setName has built a player, every forwarded call does nothing, play()
 * returns false and the counts return 0. Times go into each node in ms, so the player and its
 * readers see only ms.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.OutputStream;

/**
 * The play class of file streams: keeps the playlist the client asked for and plays it through
 * a PlaylistPlayer. Play start and length come in seconds (as the play command gives them) and
 * go into the playlist in ms.
 */
public class MediaStreamFilePlay implements IMediaStreamPlay
{
	protected IMediaStream parent = null;
	protected MediaStreamMap streams = null;
	protected Playlist playlist = null;
	protected PlaylistPlayer playlistPlayer = null;
	/**
	 * Always true in this class, so isThrottled() always reports a throttled player unless a
	 * subclass sets it.
	 */
	protected boolean throttled = true;

	public void init(IMediaStream parent, MediaStreamMap streams)
	{
		this.parent = parent;
		this.streams = streams;
	}

	public IMediaStream getParent()
	{
		return parent;
	}

	public boolean isThrottled()
	{
		return throttled;
	}

	/**
	 * A play transition of 0 adds the item to the playlist being played; any other value starts
	 * a new playlist.
	 */
	public void setName(String name, String mediaStreamName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		// The node is built before the branch, so its times are in ms on both paths.
		PlaylistNode node = new PlaylistNode(name, ext, queryStr, toMillis(playStart), toMillis(playLen), playTransition);

		// An append needs both a playlist and a player; a transition of 0 with neither still
		// starts a new playlist.
		if (playTransition == 0 && playlist != null && playlistPlayer != null)
		{
			playlist.add(node);
			return;
		}

		// The old player is shut down before the reference to it is replaced.
		if (playlistPlayer != null)
			playlistPlayer.shutdown();

		playlist = new Playlist();
		playlist.add(node);
		playlistPlayer = new PlaylistPlayer(playlist, parent);
		// The new player starts with the stream's current buffer time; later changes arrive
		// through setBufferTime.
		playlistPlayer.setBufferTime(parent.getBufferTime());
	}

	/**
	 * Only positive values are scaled: 2.5 gives 2500.0, while 0 and negatives such as -1 (play to
	 * the end) pass through unchanged, so -2 stays -2 and does not become -2000.
	 */
	private static double toMillis(double seconds)
	{
		return seconds > 0 ? seconds * 1000.0 : seconds;
	}

	/**
	 * Without a player this behaves exactly like setName; with one, the switch is left to the
	 * player with times already in ms.
	 */
	public void switchName(String name, String mediaStreamName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		if (playlistPlayer == null)
			setName(name, mediaStreamName, ext, queryStr, playStart, playLen, playTransition);
		else
			playlistPlayer.switchName(name, mediaStreamName, ext, queryStr, toMillis(playStart), toMillis(playLen), playTransition);
	}

	/**
	 * Does nothing, so stopping one name leaves the playlist and player as they are.
	 */
	public void stopName(String name, String mediaStreamName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
	}

	public boolean play()
	{
		return playlistPlayer != null && playlistPlayer.play();
	}

	/**
	 * Plays with this stream's own parent as the source.
	 */
	public int play(OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] packetStats)
	{
		return play(parent, out, audioObj, videoObj, dataObj, packetStats);
	}

	public int play(IMediaStream sourceStream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] packetStats)
	{
		// Returns 0 when no playlist has been set, as no packets were written.
		if (playlistPlayer == null)
			return 0;
		return playlistPlayer.play(sourceStream, out, audioObj, videoObj, dataObj, packetStats);
	}

	public void reset(boolean stopData)
	{
		if (playlistPlayer != null)
			playlistPlayer.reset(stopData);
	}

	/**
	 * Sent when a live stream of the same name is unpublished: a file player has nothing to reset.
	 */
	public void resetNoLookup()
	{
	}

	public void startPlay()
	{
		if (playlistPlayer != null)
			playlistPlayer.startPlay();
	}

	public void switchPlay()
	{
		if (playlistPlayer != null)
			playlistPlayer.switchPlay();
	}

	public void interruptPlay()
	{
		if (playlistPlayer != null)
			playlistPlayer.interruptPlay();
	}

	public void pause(int position, long timecode)
	{
		if (playlistPlayer != null)
			playlistPlayer.pause(position, timecode);
	}

	public void pauseRaw(int position, long timecode)
	{
		if (playlistPlayer != null)
			playlistPlayer.pauseRaw(position, timecode);
	}

	public void seek(int timecode)
	{
		if (playlistPlayer != null)
			playlistPlayer.seek(timecode);
	}

	public void setBufferTime(int bufferTime)
	{
		if (playlistPlayer != null)
			playlistPlayer.setBufferTime(bufferTime);
	}

	public void shutdown()
	{
		if (playlistPlayer != null)
			playlistPlayer.shutdown();
	}

	/**
	 * Unlike shutdown, close also drops the player and playlist, so afterwards play() returns
	 * false and the forwarded calls do nothing until setName builds new ones.
	 */
	public void close()
	{
		if (playlistPlayer != null)
			playlistPlayer.shutdown();
		playlistPlayer = null;
		playlist = null;
	}

	public void updateLoggingValues()
	{
		if (playlistPlayer != null)
			playlistPlayer.updateLoggingValues();
	}

	/**
	 * Returns 0 for both length and size when no player exists.
	 */
	public double length()
	{
		return playlistPlayer == null ? 0 : playlistPlayer.length();
	}

	public long size()
	{
		return playlistPlayer == null ? 0 : playlistPlayer.size();
	}

	public void initLiveStreamRepeating(String name, String type)
	{
	}
}
