/*
 * Keeps the state of one file playback so that the player and the media readers share it: position
 * and timecodes in the current node, the pending seek, the last codec configs sent, packet counts,
 * and the flags that stop a reader in the middle of writing. reset() puts a node back to its
 * starting values but leaves firstStream, playlistReset, writeControl, inReader and breakLoop
 * alone. A reader is bracketed by enterReader and leaveReader, and setInterruptPlay and setSeeking
 * break it out through isBreakLoop.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The playback state of a file stream: where the player is in the current playlist node, the
 * timecodes sent so far, the pending seek and the flags the media readers read and set while
 * they write packets.
 */
public class PlaylistCursor
{
	/**
	 * firstStream and playlistReset are not touched by reset(), so they survive from node to node.
	 */
	private boolean firstStream = false;
	private boolean playlistReset = false;
	private boolean startPlaying = false;
	private boolean fillBuffer = false;
	private boolean delayedFillBuffer = false;
	private boolean waitForKeyFrame = false;
	private boolean sendAbsAudioTC = true;
	private boolean sendAbsVideoTC = true;
	private boolean sendAbsBroadcastTC = true;
	private boolean lastAudioWasZero = false;
	private boolean videoCanPFrame = true;
	private boolean videoCanDFrame = true;
	private PlaylistNode node = null;
	private int seekType = 0;
	/**
	 * Seek targets start at 1 and seek locations at -1; reset() restores these same values.
	 */
	private int seekTarget = 1;
	private int seekVideoTarget = 1;
	private long seekReqLocation = -1;
	private long seekResLocation = -1;
	private IMediaReaderStreamPosition seekStartStreamPos = null;
	private IMediaReaderStreamPosition seekVideoStreamPos = null;
	private long lastTC = 0;
	private long startTC = 0;
	/**
	 * endTC and forceVideoTC start at -1, which differs from every timecode of 0 or more.
	 */
	private long endTC = -1;
	private long startTCOffset = 0;
	private long lastAudioTC = 0;
	private long lastVideoTC = 0;
	private long lastBroadcastTC = 0;
	private long lastVideoFastTC = 0;
	private long forceVideoTC = -1;
	private long realStartTC = 0;
	private long realStartTime = 0;
	private int lastSendBufferTime = 0;
	private int sendSeqCount = 0;
	/**
	 * The sample descriptions start at -1 and resetSampleDesc puts just these two back, without a
	 * full reset.
	 */
	private long audioSampleDesc = -1;
	private long videoSampleDesc = -1;
	/**
	 * Both configs start null, so the first compareAndSet call for each returns false.
	 */
	private byte[] lastAudioCodecConfig = null;
	private byte[] lastVideoCodecConfig = null;

	/**
	 * getSeekTypes returns this list itself, so whatever a caller adds or removes changes the
	 * cursor.
	 */
	private List<Integer> seekTypes = new ArrayList<Integer>();
	private FastPlaySettings fastPlaySettings = null;
	private int audioPacketCount = 0;
	private int videoPacketCount = 0;
	private int dataPacketCount = 0;

	/**
	 * inReader is true only between enterReader and leaveReader; breakLoop can only be set while
	 * it is true.
	 */
	private boolean inReader = false;
	private boolean breakLoop = false;
	private boolean seeking = false;

	/**
	 * One write control lasts as long as the cursor, while the write results are replaced on every
	 * getWriteResults call.
	 */
	private PlaylistWriteControl writeControl = new PlaylistWriteControl();
	private PlaylistReaderWriteResults writeResults = new PlaylistReaderWriteResults();

	/**
	 * Back to the state of a node that has not started; the playlist position flags stay.
	 */
	public void reset()
	{
		startPlaying = false;
		fillBuffer = false;
		delayedFillBuffer = false;
		waitForKeyFrame = false;
		sendAbsAudioTC = true;
		sendAbsVideoTC = true;
		sendAbsBroadcastTC = true;
		lastAudioWasZero = false;
		videoCanPFrame = true;
		videoCanDFrame = true;
		node = null;
		seekType = 0;
		seekTarget = 1;
		seekVideoTarget = 1;
		seekReqLocation = -1;
		seekResLocation = -1;
		seekStartStreamPos = null;
		seekVideoStreamPos = null;
		lastTC = 0;
		startTC = 0;
		endTC = -1;
		startTCOffset = 0;
		lastAudioTC = 0;
		lastVideoTC = 0;
		lastBroadcastTC = 0;
		lastVideoFastTC = 0;
		forceVideoTC = -1;
		realStartTC = 0;
		realStartTime = 0;
		lastSendBufferTime = 0;
		sendSeqCount = 0;
		audioSampleDesc = -1;
		videoSampleDesc = -1;
		lastAudioCodecConfig = null;
		lastVideoCodecConfig = null;
		seekTypes.clear();
		fastPlaySettings = null;
		resetPacketCounts();
		seeking = false;
	}

	/**
	 * breakLoop is cleared on entry so that an interrupt left from an earlier pass does not stop
	 * the new one at once.
	 */
	public void enterReader()
	{
		inReader = true;
		breakLoop = false;
	}

	/**
	 * Also clears breakLoop, so an interrupt asked for after the reader has already left is
	 * dropped.
	 */
	public void leaveReader()
	{
		inReader = false;
		breakLoop = false;
	}

	/**
	 * Makes a reader that is writing packets stop at its next check. Without a reader at work
	 * there is nothing to stop.
	 */
	public void setInterruptPlay()
	{
		if (inReader)
			breakLoop = true;
	}

	/**
	 * A seek in progress stops a reader just as an interrupt does, and it keeps doing so until
	 * setSeeking(false).
	 */
	public boolean isBreakLoop()
	{
		return breakLoop || seeking;
	}

	public void setSeeking(boolean seeking)
	{
		this.seeking = seeking;
	}

	public List<Integer> getSeekTypes()
	{
		return seekTypes;
	}

	public void addSeekType(int seekType)
	{
		seekTypes.add(seekType);
	}

	public void clearSeekTypes()
	{
		seekTypes.clear();
	}

	public void setFastPlaySettings(FastPlaySettings fastPlaySettings)
	{
		this.fastPlaySettings = fastPlaySettings;
	}

	/**
	 * The time a timecode takes to play out: in fast play the distance from the start
	 * timecode shrinks by the multiplier, whatever the direction.
	 */
	public long calcTCAdj(long timecode)
	{
		// With no settings or a multiplier of 0 or less the timecode is returned unchanged. For
		// example, with startTC 1000 and multiplier 4, timecode 9000 gives 1000 + 8000/4 = 3000,
		// and timecode 200 (behind the start) gives 1000 + 800/4 = 1200, so the result never falls
		// below startTC.
		if (fastPlaySettings == null || fastPlaySettings.getMultiplier() <= 0)
			return timecode;
		return startTC + Math.round(Math.abs(timecode - startTC) / fastPlaySettings.getMultiplier());
	}

	public long getLastTCAdj()
	{
		return calcTCAdj(lastTC);
	}

	/**
	 * Adds to the running fast-play video timecode instead of setting it.
	 */
	public void incLastVideoFastTC(long value)
	{
		lastVideoFastTC += value;
	}

	public void incSendSeqCount()
	{
		sendSeqCount++;
	}

	public void incAudioPacketCount()
	{
		audioPacketCount++;
	}

	public void incVideoPacketCount()
	{
		videoPacketCount++;
	}

	public void incDataPacketCount()
	{
		dataPacketCount++;
	}

	public void resetPacketCounts()
	{
		audioPacketCount = 0;
		videoPacketCount = 0;
		dataPacketCount = 0;
	}

	public void resetSampleDesc()
	{
		audioSampleDesc = -1;
		videoSampleDesc = -1;
	}

	/**
	 * Returns true when config is the audio codec config sent last; else keeps it as the last one.
	 */
	public boolean compareAndSetAudioCodecConfig(byte[] config)
	{
		// Stores the array that was passed in, not a copy, so if the caller later changes that
		// array, the next compare sees the change. A null config never matches: a stored config
		// against null gives false, and a stored null fails the first check.
		if (lastAudioCodecConfig != null && Arrays.equals(lastAudioCodecConfig, config))
			return true;
		lastAudioCodecConfig = config;
		return false;
	}

	/**
	 * Returns true when config is the video codec config sent last; else keeps it as the last one.
	 */
	public boolean compareAndSetVideoCodecConfig(byte[] config)
	{
		if (lastVideoCodecConfig != null && Arrays.equals(lastVideoCodecConfig, config))
			return true;
		lastVideoCodecConfig = config;
		return false;
	}

	public PlaylistWriteControl getWriteControl()
	{
		return writeControl;
	}

	/**
	 * Starts the results of a new write pass.
	 */
	public PlaylistReaderWriteResults getWriteResults()
	{
		// Each call makes a new object, so a reader has to keep the one it got; a second call in
		// the same pass would start again from zero counts.
		writeResults = new PlaylistReaderWriteResults();
		return writeResults;
	}

	public boolean isFirstStream()
	{
		return firstStream;
	}

	public void setFirstStream(boolean firstStream)
	{
		this.firstStream = firstStream;
	}

	public boolean isPlaylistReset()
	{
		return playlistReset;
	}

	public void setPlaylistReset(boolean playlistReset)
	{
		this.playlistReset = playlistReset;
	}

	public boolean isStartPlaying()
	{
		return startPlaying;
	}

	public void setStartPlaying(boolean startPlaying)
	{
		this.startPlaying = startPlaying;
	}

	public boolean isFillBuffer()
	{
		return fillBuffer;
	}

	public void setFillBuffer(boolean fillBuffer)
	{
		this.fillBuffer = fillBuffer;
	}

	public boolean isDelayedFillBuffer()
	{
		return delayedFillBuffer;
	}

	public void setDelayedFillBuffer(boolean delayedFillBuffer)
	{
		this.delayedFillBuffer = delayedFillBuffer;
	}

	public boolean isWaitForKeyFrame()
	{
		return waitForKeyFrame;
	}

	public void setWaitForKeyFrame(boolean waitForKeyFrame)
	{
		this.waitForKeyFrame = waitForKeyFrame;
	}

	public boolean isSendAbsAudioTC()
	{
		return sendAbsAudioTC;
	}

	public void setSendAbsAudioTC(boolean sendAbsAudioTC)
	{
		this.sendAbsAudioTC = sendAbsAudioTC;
	}

	public boolean isSendAbsVideoTC()
	{
		return sendAbsVideoTC;
	}

	public void setSendAbsVideoTC(boolean sendAbsVideoTC)
	{
		this.sendAbsVideoTC = sendAbsVideoTC;
	}

	public boolean isSendAbsBroadcastTC()
	{
		return sendAbsBroadcastTC;
	}

	public void setSendAbsBroadcastTC(boolean sendAbsBroadcastTC)
	{
		this.sendAbsBroadcastTC = sendAbsBroadcastTC;
	}

	public void setLastAudioWasZero(boolean lastAudioWasZero)
	{
		this.lastAudioWasZero = lastAudioWasZero;
	}

	public void setVideoCanPFrame(boolean videoCanPFrame)
	{
		this.videoCanPFrame = videoCanPFrame;
	}

	public void setVideoCanDFrame(boolean videoCanDFrame)
	{
		this.videoCanDFrame = videoCanDFrame;
	}

	public PlaylistNode getNode()
	{
		return node;
	}

	public void setNode(PlaylistNode node)
	{
		this.node = node;
	}

	public int getSeekType()
	{
		return seekType;
	}

	public void setSeekType(int seekType)
	{
		this.seekType = seekType;
	}

	public int getSeekTarget()
	{
		return seekTarget;
	}

	public void setSeekTarget(int seekTarget)
	{
		this.seekTarget = seekTarget;
	}

	public int getSeekVideoTarget()
	{
		return seekVideoTarget;
	}

	public void setSeekVideoTarget(int seekVideoTarget)
	{
		this.seekVideoTarget = seekVideoTarget;
	}

	public long getSeekReqLocation()
	{
		return seekReqLocation;
	}

	public void setSeekReqLocation(long seekReqLocation)
	{
		this.seekReqLocation = seekReqLocation;
	}

	public long getSeekResLocation()
	{
		return seekResLocation;
	}

	public void setSeekResLocation(long seekResLocation)
	{
		this.seekResLocation = seekResLocation;
	}

	public IMediaReaderStreamPosition getSeekStartStreamPos()
	{
		return seekStartStreamPos;
	}

	public void setSeekStartStreamPos(IMediaReaderStreamPosition seekStartStreamPos)
	{
		this.seekStartStreamPos = seekStartStreamPos;
	}

	public IMediaReaderStreamPosition getSeekVideoStreamPos()
	{
		return seekVideoStreamPos;
	}

	public void setSeekVideoStreamPos(IMediaReaderStreamPosition seekVideoStreamPos)
	{
		this.seekVideoStreamPos = seekVideoStreamPos;
	}

	public long getLastTC()
	{
		return lastTC;
	}

	public void setLastTC(long lastTC)
	{
		this.lastTC = lastTC;
	}

	public long getStartTC()
	{
		return startTC;
	}

	public void setStartTC(long startTC)
	{
		this.startTC = startTC;
	}

	public long getEndTC()
	{
		return endTC;
	}

	public void setEndTC(long endTC)
	{
		this.endTC = endTC;
	}

	public long getStartTCOffset()
	{
		return startTCOffset;
	}

	public void setStartTCOffset(long startTCOffset)
	{
		this.startTCOffset = startTCOffset;
	}

	public long getLastAudioTC()
	{
		return lastAudioTC;
	}

	public void setLastAudioTC(long lastAudioTC)
	{
		this.lastAudioTC = lastAudioTC;
	}

	public long getLastVideoTC()
	{
		return lastVideoTC;
	}

	public void setLastVideoTC(long lastVideoTC)
	{
		this.lastVideoTC = lastVideoTC;
	}

	public long getLastBroadcastTC()
	{
		return lastBroadcastTC;
	}

	public void setLastBroadcastTC(long lastBroadcastTC)
	{
		this.lastBroadcastTC = lastBroadcastTC;
	}

	public long getLastVideoFastTC()
	{
		return lastVideoFastTC;
	}

	public void setLastVideoFastTC(long lastVideoFastTC)
	{
		this.lastVideoFastTC = lastVideoFastTC;
	}

	public long getForceVideoTC()
	{
		return forceVideoTC;
	}

	public void setForceVideoTC(long forceVideoTC)
	{
		this.forceVideoTC = forceVideoTC;
	}

	public void setRealStartTC(long realStartTC)
	{
		this.realStartTC = realStartTC;
	}

	public long getRealStartTime()
	{
		return realStartTime;
	}

	public void setRealStartTime(long realStartTime)
	{
		this.realStartTime = realStartTime;
	}

	public int getLastSendBufferTime()
	{
		return lastSendBufferTime;
	}

	public void setLastSendBufferTime(int lastSendBufferTime)
	{
		this.lastSendBufferTime = lastSendBufferTime;
	}

	public int getSendSeqCount()
	{
		return sendSeqCount;
	}

	public void setSendSeqCount(int sendSeqCount)
	{
		this.sendSeqCount = sendSeqCount;
	}

	public long getAudioSampleDesc()
	{
		return audioSampleDesc;
	}

	public void setAudioSampleDesc(long audioSampleDesc)
	{
		this.audioSampleDesc = audioSampleDesc;
	}

	public long getVideoSampleDesc()
	{
		return videoSampleDesc;
	}

	public void setVideoSampleDesc(long videoSampleDesc)
	{
		this.videoSampleDesc = videoSampleDesc;
	}

	public void setLastAudioCodecConfig(byte[] lastAudioCodecConfig)
	{
		this.lastAudioCodecConfig = lastAudioCodecConfig;
	}

	public void setLastVideoCodecConfig(byte[] lastVideoCodecConfig)
	{
		this.lastVideoCodecConfig = lastVideoCodecConfig;
	}
}
