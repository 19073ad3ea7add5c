/*
 * Implements the receiver without storing media: each add call only adds its chunk length to a
 * level for its type, which returns to 0 once it reaches the message's total length, and the
 * missing-byte queries report the difference. Packet queries return null, the max timecode is -1,
 * and readiness is always true.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;

import java.util.List;

/**
 * A live receiver that keeps no packets: it only counts the bytes of each message so that the
 * stream knows when a message is complete. The repeater receivers extend it.
 */
public class NullLiveReceiver implements ILiveReceiver
{
	protected IMediaStream stream = null;
	protected int audioLevel = 0;
	protected int videoLevel = 0;
	protected int dataLevel = 0;
	/**
	 * Stays at -1 until a caller sets a codec id.
	 */
	protected int videoCodecId = -1;
	protected int audioCodecId = -1;

	public void init(IMediaStream stream)
	{
		this.stream = stream;
	}

	public void startAudioPacket()
	{
	}

	public void startVideoPacket()
	{
	}

	public void startDataPacket()
	{
	}

	public void addAudioData(byte[] data, int offset, int len, int totalLength, long timecode)
	{
		// Example: a 300-byte message sent in chunks of 128, 128 and 44 takes the level to 128,
		// then 256, then 300, which resets it to 0; after the first chunk getAudioMissing(300) is
		// 172. The data and the timecode are not used.
		audioLevel += len;
		if (audioLevel >= totalLength)
			audioLevel = 0;
	}

	public void addVideoData(byte[] data, int offset, int len, int totalLength, long timecode)
	{
		videoLevel += len;
		if (videoLevel >= totalLength)
			videoLevel = 0;
	}

	public void addDataData(byte[] data, int offset, int len, int totalLength, long timecode)
	{
		dataLevel += len;
		if (dataLevel >= totalLength)
			dataLevel = 0;
	}

	public int getAudioMissing(int totalLength)
	{
		return totalLength - audioLevel;
	}

	public int getVideoMissing(int totalLength)
	{
		return totalLength - videoLevel;
	}

	public int getDataMissing(int totalLength)
	{
		return totalLength - dataLevel;
	}

	public List<AMFPacket> getPlayPackets()
	{
		// Returns null, not an empty list, so callers need a null check.
		return null;
	}

	public AMFPacket getLastKeyFrame()
	{
		return null;
	}

	public AMFPacket getLastPacket()
	{
		return null;
	}

	public long getMaxTimecode()
	{
		return -1;
	}

	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		return null;
	}

	public void addAudioCodecConfigPacket(long timecode, AMFPacket packet)
	{
	}

	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		return null;
	}

	public void addVideoCodecConfigPacket(long timecode, AMFPacket packet)
	{
	}

	public int getVideoCodecId()
	{
		return videoCodecId;
	}

	public int getAudioCodecId()
	{
		return audioCodecId;
	}

	public void setVideoCodecId(int videoCodecId)
	{
		this.videoCodecId = videoCodecId;
	}

	public void setAudioCodecId(int audioCodecId)
	{
		this.audioCodecId = audioCodecId;
	}

	public boolean isPublishStreamReady(boolean needsAudio, boolean needsVideo)
	{
		return true;
	}

	public void resetTimecodes()
	{
	}

	public void updateLoggingValues()
	{
	}

	public void flush()
	{
	}

	public void close()
	{
		// Dropping the levels means a message cut off by close is counted from 0 again.
		audioLevel = 0;
		videoLevel = 0;
		dataLevel = 0;
	}

	public void shutdown()
	{
	}
}
