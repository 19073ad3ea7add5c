/*
 * Assembles the video-channel bytes of one repeated message and, once the expected size is
 * reached, deserializes it as a SmoothStreamingRepeaterHolder. It then hands the message to this
 * stream's LiveStreamPacketizerSmoothStreaming: a status message rebuilds the packetizer, type 6
 * carries PlayReady key info, and holder types 9 and 8 drive the video and audio fragment steps.
 * init must run first to resolve the stream and packetizer names. The first video data after init
 * or a reset recreates the packetizer as a repeater edge. Audio and data bytes only advance
 * counters and are otherwise discarded.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.liverepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

/**
 * Receives repeated Smooth Streaming fragments on an edge and feeds them into the edge's live stream packetizer.
 */

public class SmoothStreamerLiveRepeaterReceiver extends NullLiveReceiver
{
	private static final Class<SmoothStreamerLiveRepeaterReceiver> receiverClass = SmoothStreamerLiveRepeaterReceiver.class;

	private IMediaStream mediaStream = null;
	/**
	 * Holds the message being assembled; it is null between messages and is allocated on the first
	 * chunk of each one.
	 */
	private byte videoBuffer[] = null;
	private String streamName = null;
	private String packetizerName = null;
	private IApplicationInstance appInstance = null;
	private int bufferOffset = 0;
	/**
	 * Stays true until the first video chunk after init or a reset has recreated the packetizer as
	 * a repeater edge.
	 */
	private boolean needsRepeaterSetup = true;

	public SmoothStreamerLiveRepeaterReceiver()
	{
		super();
	}

	@Override
	public void init(IMediaStream stream)
	{
		super.init(stream);
		mediaStream = stream;
		appInstance = stream.getStreams().getAppInstance();

		streamName = mediaStream.getName();
		// The name embedded in the media stream's id string is used. If it contains the marker
		// text it is URL-decoded instead, and when decoding yields null streamName keeps the full
		// media stream name from the previous line.
		String originalStreamName = MediaCasterItem.parseIdString(streamName).getName();

		if (originalStreamName.indexOf(Base64.insert("", 1155)) >= 0)
		{
			String newStreamName = LiveMediaStreamURL.decodeURLToStreamName(originalStreamName);
			if (newStreamName != null)
				streamName = newStreamName;
		}
		else
		{
			streamName = originalStreamName;
		}
		packetizerName = mediaStream.getLiveStreamPacketizer();
	}

	public String getContextStr()
	{
		// Log context: application name, instance name and resolved stream name, joined directly.
		return appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
	}

	/**
	 * Drops any partly assembled message so that the next video chunk starts a new buffer and
	 * repeats the repeater-edge setup.
	 */
	protected void internalResetStream()
	{
		WMSLoggerFactory.getLogger(receiverClass).info(FileChunk.valueOf(567, "") + getContextStr() + "" + packetizerName);

		videoBuffer = null;
		bufferOffset = 0;
		needsRepeaterSetup = true;
	}

	@Override
	public void close()
	{
		super.close();
		WMSLoggerFactory.getLogger(receiverClass).info(FileChunk.valueOf(75, "") + getContextStr() + "" + streamName + "" + packetizerName);

		// The packetizer is keyed by the resolved stream name plus the packetizer name taken in
		// init.
		mediaStream.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);

		internalResetStream();
	}

	@Override
	public void resetTimecodes()
	{
		super.resetTimecodes();
		internalResetStream();
	}

	/**
	 * The remove and the recreate happen under the map's packetizer lock, so other threads using
	 * the same lock never see the gap between them; the new instance is flagged as a repeater
	 * edge.
	 */
	private final void resetRepeaterEdge()
	{
		MediaStreamMap streams = mediaStream.getStreams();
		WMSLoggerFactory.getLogger(receiverClass).info(Base64.insert("", 357) + getContextStr() + "" + streamName + "" + packetizerName);
		synchronized (streams.getLiveStreamPacketizerLock())
		{
			streams.removeLiveStreamPacketizer(streamName, packetizerName);
			ILiveStreamPacketizer streamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
			streamPacketizer.setRepeaterEdge(true);
		}
	}

	/**
	 * Bytes still needed to finish a message: for example, size 1000 with 400 already counted
	 * gives 600.
	 */
	public int getAudioMissing(int size)
	{
		return size - super.audioLevel;
	}

	public int getDataMissing(int size)
	{
		return size - super.dataLevel;
	}

	public int getVideoMissing(int size)
	{
		return size - super.videoLevel;
	}

	public void addAudioData(byte[] buffer, int bufferLen, int readCount, int size, long ts)
	{
		// Audio bytes are only counted; the counter wraps to 0 once it reaches size. For example,
		// size 300 and two reads of 200 give 400, which resets it to 0.
		super.audioLevel += readCount;
		if (super.audioLevel >= size)
			super.audioLevel = 0;
	}

	public void addDataData(byte[] buffer, int bufferLen, int readCount, int size, long ts)
	{
		super.dataLevel += readCount;
		if (super.dataLevel >= size)
			super.dataLevel = 0;
	}

	private final void ensureVideoBuffer(int size)
	{
		// The buffer is sized from the size of the first chunk of a message, and the level
		// restarts at 0 so copying begins at index 0.
		if (videoBuffer == null)
		{
			videoBuffer = new byte[size];
			super.videoLevel = 0;
		}
	}

	public void addVideoData(byte[] buffer, int bufferLen, int readCount, int size, long ts)
	{
		if (needsRepeaterSetup)
		{
			resetRepeaterEdge();
			needsRepeaterSetup = false;
		}

		ensureVideoBuffer(size);

		try
		{
			// The second argument is the start position in the source array. A failed copy is only
			// logged, and the level still advances below.
			System.arraycopy(buffer, bufferLen, videoBuffer, super.videoLevel, readCount);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(receiverClass).error(Base64.insert("", 6) + getContextStr() + "" + packetizerName + Base64.insert("", 5) + e.toString());
		}

		super.videoLevel += readCount;

		int repeaterType = -1;
		try
		{
			// Dispatch happens only when the whole message is present. For example, size 1000
			// arriving as 600 then 400 reaches level 1000 on the second call.
			if (super.videoLevel >= size && videoBuffer != null)
			{
				MediaStreamMap streams = mediaStream.getStreams();
				ILiveStreamPacketizer streamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);

				if (streamPacketizer != null && streamPacketizer instanceof LiveStreamPacketizerSmoothStreaming)
				{
					LiveStreamPacketizerSmoothStreaming smoothPacketizer = (LiveStreamPacketizerSmoothStreaming) streamPacketizer;
					// Updates the packetizer with the current wall-clock time before each message
					// is applied.
					smoothPacketizer.touch(System.currentTimeMillis());

					// The whole buffer is one holder; a null result skips dispatch, and the buffer
					// is still cleared below.
					SmoothStreamingRepeaterHolder repeaterHolder = SmoothStreamingRepeaterHolder.deserialize(videoBuffer, 0, videoBuffer.length);

					if (repeaterHolder != null)
					{
						repeaterType = repeaterHolder.getRepeaterType();

						// 100: repeater status message, 6: PlayReady key info, 9/8: video/audio fragment messages
						if (repeaterType == 100)
						{
							// Only a status message that equals the fixed text rebuilds the
							// packetizer, using the same locked remove-and-recreate as
							// resetRepeaterEdge. For the rest of this call, smoothPacketizer still
							// refers to the instance that was removed.
							if (repeaterHolder.getRepeaterMessage().equals(Base64.insert("", 70)))
							{
								synchronized (streams.getLiveStreamPacketizerLock())
								{
									streams.removeLiveStreamPacketizer(streamName, packetizerName);
									ILiveStreamPacketizer repeaterStreamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
									repeaterStreamPacketizer.setRepeaterEdge(true);

									LiveStreamPacketizerSmoothStreaming smoothPacketizerNew = (LiveStreamPacketizerSmoothStreaming) repeaterStreamPacketizer;
								}
							}
						}
						else if (repeaterType == 6)
						{
							smoothPacketizer.setPlayReadKeyInfo(repeaterHolder.getPlayReadyKeyInfo());
						}
						else if (repeaterHolder.getType() == 9)
						{
							// Repeater types 1 to 5 map to start, add media packet, set header
							// with media info, end and clear for the video fragment; any other
							// value is logged.
							switch (repeaterType)
							{
								case 1:
									smoothPacketizer.startFragmentVideo(repeaterHolder.getStartTime());
									break;
								case 2:
									smoothPacketizer.addFragmentVideoMediaPacket(repeaterHolder.getStartTime(), repeaterHolder.getMediaPacket());
									break;
								case 3:
									smoothPacketizer.setFragmentVideoHeader(repeaterHolder.getStartTime(), repeaterHolder.getFragmentHeader(),
											repeaterHolder.getMediaInfoVideo());
									break;
								case 4:
									smoothPacketizer.endFragmentVideo(repeaterHolder.getStartTime(), repeaterHolder.getEndTime());
									break;
								case 5:
									smoothPacketizer.clearFragmentVideo();
									break;
								default:
									WMSLoggerFactory.getLogger(receiverClass)
											.error(FileChunk.valueOf(4, "") + repeaterType + "" + getContextStr() + "" + packetizerName + "");
									break;
							}
						}
						else if (repeaterHolder.getType() == 8)
						{
							// The audio branch mirrors the video one, using the audio fragment
							// calls and audio media info.
							switch (repeaterType)
							{
								case 1:
									smoothPacketizer.startFragmentAudio(repeaterHolder.getStartTime());
									break;
								case 2:
									smoothPacketizer.addFragmentAudioMediaPacket(repeaterHolder.getStartTime(), repeaterHolder.getMediaPacket());
									break;
								case 3:
									smoothPacketizer.setFragmentAudioHeader(repeaterHolder.getStartTime(), repeaterHolder.getFragmentHeader(),
											repeaterHolder.getMediaInfoAudio());
									break;
								case 4:
									smoothPacketizer.endFragmentAudio(repeaterHolder.getStartTime(), repeaterHolder.getEndTime());
									break;
								case 5:
									smoothPacketizer.clearFragmentAudio();
									break;
								default:
									WMSLoggerFactory.getLogger(receiverClass)
											.error(Base64.insert("", 123) + repeaterType + "" + getContextStr() + "" + packetizerName + "");
									break;
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// repeaterType is still -1 here if the failure happened before the holder's type was
			// read.
			WMSLoggerFactory.getLogger(receiverClass).error(FileChunk.valueOf(1369, "") + repeaterType + "" + getContextStr() + "" + packetizerName + Base64.insert("", 3969) + e.toString());
		}
		// Runs whether or not dispatch succeeded, so a failed message is dropped and the next
		// chunk allocates a fresh buffer.
		if (super.videoLevel >= size)
		{
			super.videoLevel = 0;
			videoBuffer = null;
		}

	}
}
