/*
 * Connects a published stream to its live receiver: init makes sure a receiver exists, the start
 * and add calls pass incoming message chunks to it, and the receiver answers the packet, codec and
 * readiness queries. The play side goes through the inherited player. Order matters at the ends:
 * close runs the base close before the receiver's, and shutdown runs the receiver's before the
 * base.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.List;

/**
 * A stream that hands the audio, video and data it receives to its live receiver, which keeps the
 * packets that the live players send on.
 */
public abstract class MediaStreamLiveAbstract extends MediaStream implements IMediaStreamTimecodeControl
{
	protected ILiveReceiver liveReceiver = null;

	public void init(MediaStreamMap parent, int src, WMSProperties properties)
	{
		super.init(parent, src, properties);

		// A subclass can assign liveReceiver before init to use its own receiver; a LiveReceiver
		// is created only when none is set.
		if (liveReceiver == null)
			liveReceiver = new LiveReceiver();
		liveReceiver.init(this);

		if (liveReceiver instanceof IMediaStreamMetaDataProvider)
			setMetaDataProvider((IMediaStreamMetaDataProvider)liveReceiver);
	}

	public void startAudioPacket()
	{
		liveReceiver.startAudioPacket();
	}

	public void startVideoPacket()
	{
		liveReceiver.startVideoPacket();
	}

	public void startDataPacket()
	{
		liveReceiver.startDataPacket();
	}

	public void addAudioData(byte[] buf, int offset, int len)
	{
		long timecode = 0;
		int size = 0;
		// The timecode and total size of the current audio message are read together under the
		// stream lock, so they belong to the same message; the receiver is then called outside the
		// lock.
		synchronized(lock)
		{
			timecode = this.audioTC;
			size = this.audioSize;
		}
		liveReceiver.addAudioData(buf, offset, len, size, timecode);
	}

	public void addVideoData(byte[] buf, int offset, int len)
	{
		long timecode = 0;
		int size = 0;
		synchronized(lock)
		{
			timecode = this.videoTC;
			size = this.videoSize;
		}
		liveReceiver.addVideoData(buf, offset, len, size, timecode);
	}

	public void addDataData(byte[] buf, int offset, int len)
	{
		long timecode = 0;
		int size = 0;
		synchronized(lock)
		{
			timecode = this.dataTC;
			size = this.dataSize;
		}
		liveReceiver.addDataData(buf, offset, len, size, timecode);
	}

	public int getAudioMissing()
	{
		// Passes the current message size, because the receiver counts only the bytes it has
		// received.
		return liveReceiver.getAudioMissing(getAudioSize());
	}

	public int getVideoMissing()
	{
		return liveReceiver.getVideoMissing(getVideoSize());
	}

	public int getDataMissing()
	{
		return liveReceiver.getDataMissing(getDataSize());
	}

	public List<AMFPacket> getPlayPackets()
	{
		return liveReceiver.getPlayPackets();
	}

	public AMFPacket getLastKeyFrame()
	{
		return liveReceiver.getLastKeyFrame();
	}

	public AMFPacket getLastPacket()
	{
		return liveReceiver.getLastPacket();
	}

	public long getMaxTimecode()
	{
		return liveReceiver.getMaxTimecode();
	}

	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		return liveReceiver.getAudioCodecConfigPacket(timecode);
	}

	public void addAudioCodecConfigPacket(long timecode, AMFPacket packet)
	{
		liveReceiver.addAudioCodecConfigPacket(timecode, packet);
	}

	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		return liveReceiver.getVideoCodecConfigPacket(timecode);
	}

	public void addVideoCodecConfigPacket(long timecode, AMFPacket packet)
	{
		liveReceiver.addVideoCodecConfigPacket(timecode, packet);
	}

	/**
	 * The publish codec ids are kept in the receiver, not in this stream; NullLiveReceiver starts
	 * them at -1.
	 */
	public int getPublishVideoCodecId()
	{
		return liveReceiver.getVideoCodecId();
	}

	public void setPublishVideoCodecId(int publishVideoCodecId)
	{
		liveReceiver.setVideoCodecId(publishVideoCodecId);
	}

	public int getPublishAudioCodecId()
	{
		return liveReceiver.getAudioCodecId();
	}

	public void setPublishAudioCodecId(int publishAudioCodecId)
	{
		liveReceiver.setAudioCodecId(publishAudioCodecId);
	}

	public boolean isPublishStreamReady(boolean needsAudio, boolean needsVideo)
	{
		return liveReceiver.isPublishStreamReady(needsAudio, needsVideo);
	}

	public void resetTimecodes()
	{
		liveReceiver.resetTimecodes();
	}

	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		// Play streams skip the receiver's logging values; only a stream that is not a play stream
		// updates them.
		if (!isPlay())
			liveReceiver.updateLoggingValues();
	}

	public void flush()
	{
		liveReceiver.flush();
	}

	/**
	 * Called when publishing ends: sends on what the receiver still holds.
	 */
	public void publish()
	{
		liveReceiver.flush();
	}

	public void trim()
	{
	}

	public void close()
	{
		super.close();
		liveReceiver.close();
	}

	public void shutdown()
	{
		liveReceiver.shutdown();
		super.shutdown();
	}

	public boolean play()
	{
		// Returns false when no player has been set, without calling it.
		return player != null && player.play();
	}

	public void resetNoLookup()
	{
		if (player != null)
			player.resetNoLookup();
	}
}
