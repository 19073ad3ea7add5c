/*
 * Turns repeated stream data into calls on a Cupertino live packetizer. Video fragments are copied
 * into one buffer sized to the announced total. When the total is reached, the buffer is
 * deserialized as a CupertinoRepeaterHolder and its repeater type picks the packetizer call:
 * start, add or end of a video or audio chunk, reset, codec info, or a control message. Audio and
 * data fragments only move their level counters. The first video fragment after init, reset or
 * close removes and re-fetches the packetizer as a repeater edge; reset and close restore that
 * pending state.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.liverepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamId;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class CupertinoStreamerLiveRepeaterReceiver extends NullLiveReceiver
{
	private static final Class<CupertinoStreamerLiveRepeaterReceiver> receiverClass = CupertinoStreamerLiveRepeaterReceiver.class;

	private IMediaStream stream = null;
	/**
	 * Holds one message being reassembled; allocated on the first fragment and dropped once
	 * videoLevel reaches the message total.
	 */
	private byte[] buffer = null;
	private String streamName = null;
	private String packetizerId = null;
	private IApplicationInstance appInstance = null;
	private int videoChunkCount = 0;
	private int audioChunkCount = 0;
	/**
	 * True until the first video fragment triggers applyRepeaterEdge; internalResetStream sets it
	 * again.
	 */
	private boolean repeaterEdgePending = true;

	public CupertinoStreamerLiveRepeaterReceiver()
	{
		super();
	}

	public void init(IMediaStream stream)
	{
		super.init(stream);

		this.stream = stream;
		appInstance = stream.getStreams().getAppInstance();
		streamName = this.stream.getName();
		// The media caster id wraps the stream name; only its name part is used here.
		MediaCasterStreamId mci = MediaCasterItem.parseIdString(streamName);
		String s1 = mci.getName();

		// A name containing the marker is decoded through LiveMediaStreamURL; if decoding returns
		// null, streamName keeps the full stream name set above.
		if (s1.indexOf(Base64.insert("", 810 / 161)) >= 0)
		{
			String tokenName = LiveMediaStreamURL.decodeURLToStreamName(s1);
			if (tokenName != null)
				streamName = tokenName;
		}
		else
			streamName = s1;

		// Together with streamName, this id keys every packetizer lookup and removal in this
		// class.
		packetizerId = this.stream.getLiveStreamPacketizer();
	}

	public String getContextStr()
	{
		return appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
	}

	/**
	 * Clears the partial message and chunk counters and re-arms the repeater edge, so the next
	 * video fragment starts a fresh message on a re-created packetizer.
	 */
	protected void internalResetStream()
	{
		WMSLoggerFactory.getLogger(receiverClass).info(Base64.insert("", -62 - 43) + getContextStr()+""+packetizerId);
		buffer = null;
		videoChunkCount = 0;
		audioChunkCount = 0;
		repeaterEdgePending = true;
	}

	public void close()
	{
		super.close();

		WMSLoggerFactory.getLogger(receiverClass).info(Base64.insert("", 63 * 3) + getContextStr()+""+streamName+""+packetizerId);
		// Removes the packetizer before the reset, so the repeater edge applied on a later start
		// works on a new one.
		stream.getStreams().removeLiveStreamPacketizer(streamName,packetizerId);
		internalResetStream();
	}

	public void resetTimecodes()
	{
		super.resetTimecodes();
		internalResetStream();
	}

	/**
	 * Removal and the following fetch run under the map's packetizer lock, so any code taking the
	 * same lock never sees the gap between them; the fetched packetizer is then flagged as a
	 * repeater edge.
	 */
	private final void applyRepeaterEdge()
	{
		MediaStreamMap streams = stream.getStreams();
		WMSLoggerFactory.getLogger(receiverClass).info(Base64.insert("", 48 - 41) + getContextStr()+""+streamName+""+packetizerId);
		synchronized(streams.getLiveStreamPacketizerLock())
		{
			streams.removeLiveStreamPacketizer(streamName,packetizerId);
			ILiveStreamPacketizer packetizer = streams.getLiveStreamPacketizer(streamName,packetizerId,true);
			packetizer.setRepeaterEdge(true);
		}
	}
	
	/**
	 * Bytes still needed to finish the current message; with len 1000 and audioLevel 400 the
	 * result is 600.
	 */
	public int getAudioMissing(int len) {
		return len-super.audioLevel;
	}
	
	public int getDataMissing(int len) {
		return len-super.dataLevel;
	}

	public int getVideoMissing(int len) {
		return len-super.videoLevel;
	}
	
	/**
	 * The payload is not kept; only the level advances and wraps to 0 at the total, e.g. 300, 300
	 * and 400 against 1000 end at 0.
	 */
	public void addAudioData(byte[] data, int offset, int len,int streamTotal,long timecode)
	{		
		super.audioLevel += len;
		if (super.audioLevel >= streamTotal)
			super.audioLevel=0;
	}

	public void addDataData(byte[] data, int offset, int len,int streamTotal,long timecode)
	{
		super.dataLevel += len;
		if (super.dataLevel >= streamTotal)
			super.dataLevel=0;
	}

	/**
	 * Allocates only when no message is in progress, and restarts the write position so a new
	 * message fills from index 0.
	 */
	private final void allocateBuffer(int streamTotal)
	{
		if (buffer == null)
		{
			buffer = new byte[streamTotal];
			super.videoLevel = 0;
		}
	}

	public void addVideoData(byte[] data, int offset, int len,int streamTotal,long timecode)
	{
		int repeaterType = -1;

		if (repeaterEdgePending)
		{
			applyRepeaterEdge();
			repeaterEdgePending = false;
		}

		allocateBuffer(streamTotal);

		try
		{
			// A failed copy, such as a fragment that overruns the buffer, is only logged; the
			// level below still advances by len.
			System.arraycopy(data, offset, buffer, super.videoLevel, len);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(receiverClass).error(FileChunk.valueOf(1 - 62, "") + getContextStr()+""+packetizerId+FileChunk.valueOf(7 * 63, "")+e.toString());
		}

		super.videoLevel += len;

		try
		{
			// Only a complete message is decoded; earlier fragments just accumulate.
			if (super.videoLevel >= streamTotal)
			{
				if (buffer != null) {
					MediaStreamMap streams = stream.getStreams();
					ILiveStreamPacketizer packetizer = streams.getLiveStreamPacketizer(streamName,packetizerId,true);
					// If the packetizer is not a LiveStreamPacketizerCupertino, the complete
					// message is dropped without a log.
					if (packetizer != null && packetizer instanceof LiveStreamPacketizerCupertino) {
						LiveStreamPacketizerCupertino cupPacketizer = (LiveStreamPacketizerCupertino)packetizer;
						// Stamps the packetizer with the current wall-clock time each time a
						// complete message arrives.
						cupPacketizer.touch(System.currentTimeMillis());
						CupertinoRepeaterHolder holder = CupertinoRepeaterHolder.deserialize(buffer, 0, buffer.length);
						if (holder != null) {
							repeaterType = holder.getRepeaterType();
							// Types 1 to 3 start, end and add to a video chunk, 11 to 13 do the
							// same for audio; 4 resets, 5 and 6 set codec info, and 100 carries a
							// text message.
							switch(repeaterType) {
							case 1:
								cupPacketizer.startChunkTS(	holder.getChunkId(),
																true,
																holder.getStreamMode(),
																holder.getVideoCodec(),
																holder.getAudioCodec(),
																holder.getTimecode(),
																holder.getEncMethod(),
																holder.getEncUrl(),
																holder.getEncRepeaterBytes(),
																holder.getEncIVBytes(),
																holder.getEncKeyFormat(),
																holder.getEncKeyFormatVersion(),
																holder.getEncPlayReadyHeader()
																);
								break;
							case 2:
								// The chunk counters restart when a chunk ends and grow by one for
								// each piece added to it.
								videoChunkCount = 0;
								cupPacketizer.endChunkTS(holder.getTimecode());
								break;
							case 3:
								videoChunkCount++;
								cupPacketizer.addToChunkTS(holder.getHolder());
								break;
							case 4:
								cupPacketizer.resetStream();
								break;
							case 5:
								cupPacketizer.setCodecInfoVideo(holder.getCodecInfoVideo());
								break;
							case 6:
								cupPacketizer.setCodecInfoAudio(holder.getCodecInfoAudio());
								break;
							case 11:
								cupPacketizer.startChunkAudioTS(	holder.getChunkId(),
																true,
																holder.getStreamMode(),
																holder.getVideoCodec(),
																holder.getAudioCodec(),
																holder.getTimecode(),
																holder.getEncMethod(),
																holder.getEncUrl(),
																holder.getEncRepeaterBytes(),
																holder.getEncIVBytes(),
																holder.getEncKeyFormat(),
																holder.getEncKeyFormatVersion(),
																holder.getEncPlayReadyHeader()
																);
								break;
							case 12:
								audioChunkCount = 0;
								cupPacketizer.endChunkAudioTS(holder.getTimecode());
								break;
							case 13:
								audioChunkCount++;
								cupPacketizer.addToChunkAudioTS(holder.getHolder());
								break;
							case 100:
								// Only a matching message re-creates the packetizer as a repeater
								// edge, in the same locked steps as applyRepeaterEdge.
								if (holder.getRepeaterMessage().equals(Base64.insert("", 23 * 13)))
								{
									synchronized(streams.getLiveStreamPacketizerLock())
									{
										streams.removeLiveStreamPacketizer(streamName,packetizerId);
										packetizer = streams.getLiveStreamPacketizer(streamName,packetizerId,true);
										packetizer.setRepeaterEdge(true);
										cupPacketizer = (LiveStreamPacketizerCupertino)packetizer;
									}
								}
								break;
							default:
								WMSLoggerFactory.getLogger(receiverClass).error(FileChunk.valueOf(58 + 61, "")+repeaterType+""+getContextStr()+""+packetizerId+"");
								break;
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(receiverClass).error(FileChunk.valueOf(517 / 157, "")+repeaterType+""+getContextStr()+""+packetizerId+FileChunk.valueOf(37 * 25, "")+e.toString());
		}

		// Runs after decoding whether or not it succeeded, so the next fragment always begins a
		// new message.
		if (super.videoLevel >= streamTotal)
		{
			super.videoLevel=0;
			buffer=null;
		}
	}
}
