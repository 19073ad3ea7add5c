/*
 * Rebuilds fixed-size messages that arrive through the video path and replays each finished one
 * onto the stream's local LiveStreamPacketizerSanJose. init works out the stream and packetizer
 * names. The first addVideoData call after init or a reset swaps in a new packetizer marked as a
 * repeater edge. Each addVideoData call appends bytes until videoLevel reaches maxBuffLen. The
 * full buffer is then deserialized into a SanJoseRepeaterHolder, and its type selects which
 * packetizer call to make. Audio and data input only move their level counters; resetTimecodes and
 * close throw away any partly built message.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.liverepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamId;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class SanJoseStreamerLiveRepeaterReceiver extends NullLiveReceiver
{
    private static final Class<SanJoseStreamerLiveRepeaterReceiver> loggerClass = SanJoseStreamerLiveRepeaterReceiver.class;
	
	private IMediaStream stream = null;
	
	/**
	 * Holds the message being built; it is allocated on demand and set to null after each complete
	 * message, so every message starts in a fresh array.
	 */
	private byte[] repeaterBuffer = null;
	private String streamName = null;
	private String packetizerName = null;
	private IApplicationInstance appInstance = null;
	/**
	 * Set to zero when a chunk ends and raised for each chunk-data or metadata message.
	 */
	private int blockCount = 0;
	
	/**
	 * While true, the next video call rebuilds the packetizer before any bytes are used;
	 * internalResetStream sets it true again.
	 */
	private boolean repeaterEdgePending = true;
	
	public SanJoseStreamerLiveRepeaterReceiver()
	{
		
	}
	
	@Override
	public void init(IMediaStream stream)
	{
		super.init(stream);
		
		this.stream = stream;  
		appInstance = stream.getStreams().getAppInstance();
		streamName = this.stream.getName();
		
		// The raw stream name can be a media caster id string, so only its name part is kept.
		MediaCasterStreamId idStr = MediaCasterItem.parseIdString(streamName);
		String streamNameTmp = idStr.getName();

		// A name that contains this marker is decoded back to a stream name; if decoding returns
		// null, the full stream name from getName stays in use.
		if (streamNameTmp.indexOf(Base64.insert("", 301/62)) >= 0)
		{
			streamNameTmp = LiveMediaStreamURL.decodeURLToStreamName(streamNameTmp);
			if (streamNameTmp != null)
				streamName = streamNameTmp;
		}
		else
		{
			streamName = streamNameTmp;
		}
				
		// The packetizer name and streamName together pick the packetizer from the stream map in
		// every later lookup.
		packetizerName = this.stream.getLiveStreamPacketizer();
	}

	/**
	 * Log prefix built from application name, instance name and stream name, joined with no
	 * separator.
	 */
	public String getContextStr()
	{
		String outStr = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;
		return outStr;
	}
		
	/**
	 * Drops the partial buffer and counter, and sets the edge flag so the next video frame
	 * recreates the packetizer.
	 */
	protected void internalResetStream()
	{
		WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.valueOf(19 - -11, "")+getContextStr()+""+packetizerName);

		repeaterBuffer = null;
		blockCount = 0;
		
		repeaterEdgePending = true;		
	}
	
	@Override
	public void close()
	{
		super.close();
		WMSLoggerFactory.getLogger(loggerClass).info(Base64.insert("",1348/215)+getContextStr()+""+streamName+""+packetizerName);
		// The packetizer for this stream is removed from the map before local state is cleared.
		stream.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
		internalResetStream();
	}
	
	@Override
	public void resetTimecodes()
	{
		super.resetTimecodes();
		internalResetStream();
	}
	
    private final void resetRepeaterEdge()
    {
    	MediaStreamMap streams = stream.getStreams();

    	WMSLoggerFactory.getLogger(loggerClass).info(Base64.insert("",579/94)+getContextStr()+""+streamName+""+packetizerName);
    	
		// The remove and the create-or-get happen under the map's packetizer lock, so code that
		// takes the same lock never sees the stream without a packetizer between the two calls.
		synchronized(streams.getLiveStreamPacketizerLock())
		{
			streams.removeLiveStreamPacketizer(streamName, packetizerName);
			
			ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);			
			liveStreamPacketizer.setRepeaterEdge(true);
		}
	}
	
	/**
	 * Bytes still needed to reach len, using the level counter inherited from the superclass; for
	 * example, len 1000 with audioLevel 300 gives 700.
	 */
	public int getAudioMissing(int len)
	{
		return len - audioLevel;
	}
	
	public int getDataMissing(int len)
	{
		return len - dataLevel;
	}
	
	public int getVideoMissing(int len)
	{
		return len - videoLevel;
	}
	
	/**
	 * Audio bytes are counted but not stored; the counter wraps to 0 once it reaches maxBuffLen.
	 */
	public void addAudioData(byte[] frame, int offset, int len, int maxBuffLen, long timecode)
	{
		audioLevel += len;
		if (audioLevel >=maxBuffLen)
		{
			audioLevel = 0;
		}
	}
	
	public void addDataData(byte[] frame, int offset, int len, int maxBuffLen, long timecode)
	{
		dataLevel += len;
		if (dataLevel >=maxBuffLen)
		{
			dataLevel = 0;
		}
	}
	
	/**
	 * Allocates only when no buffer exists, so maxBuffLen is read just on the first call of each
	 * message; later calls add to the same array.
	 */
	private final void allocateBuffer(int maxBuffLen)
	{
		if (repeaterBuffer == null)
		{
			repeaterBuffer = new byte[maxBuffLen];
			videoLevel = 0;
		}			
	}
	
	public void addVideoData(byte[] frame, int offset, int videoLen,  int maxBuffLen, long timecode)
	{
		// The edge reset runs once, before the first frame is buffered.
		if (repeaterEdgePending)
		{
			resetRepeaterEdge();
			repeaterEdgePending = false;
		}

		allocateBuffer(maxBuffLen);
		
		try
		{
			// A failed copy is logged, but videoLevel still grows by videoLen, so message
			// boundaries keep following the input byte count.
			System.arraycopy(frame, offset, repeaterBuffer, videoLevel, videoLen);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.insert("",42+114)+getContextStr()+""+packetizerName+Base64.insert("",13*35)+e.toString());
		}
		
		videoLevel += videoLen;
		
		int repeaterType = -1;
		
		try
		{
			// Example with maxBuffLen 1000 and frames of 400, 400 and 200: videoLevel goes 400,
			// 800, 1000, and only the third call dispatches.
			if (videoLevel >=maxBuffLen && repeaterBuffer != null)
			{
				MediaStreamMap streams = stream.getStreams();
				ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);			
				if (liveStreamPacketizer != null && liveStreamPacketizer instanceof LiveStreamPacketizerSanJose)
				{
					LiveStreamPacketizerSanJose liveStreamPacketizerSanJOSE = (LiveStreamPacketizerSanJose)liveStreamPacketizer;
					liveStreamPacketizerSanJOSE.touch(System.currentTimeMillis());

					// The whole buffer is deserialized; if the result is null, nothing is
					// dispatched, but the buffer is still cleared below.
					SanJoseRepeaterHolder sanJoseHolder = SanJoseRepeaterHolder.deserialize(repeaterBuffer, 0, repeaterBuffer.length);						
					if (sanJoseHolder != null)
					{
						repeaterType = sanJoseHolder.getRepeaterType();
						
						switch(repeaterType)
						{
							case 1: // chunk begin
								liveStreamPacketizerSanJOSE.startChunkTS(
										sanJoseHolder.getChunkId(), 
										true,
										sanJoseHolder.getStreamMode(), 
										sanJoseHolder.getVideoCodec(), 
										sanJoseHolder.getAudioCodec(), 
										sanJoseHolder.getTimecode(),
										sanJoseHolder.getEncUrl(),
										sanJoseHolder.getEncRepeaterBytes()
										);
								break;
							case 2: // chunk end
								// A chunk end sets the block counter to zero before the packetizer
								// closes the chunk at the holder's timecode.
								blockCount = 0;
								liveStreamPacketizerSanJOSE.endChunkTS(
										sanJoseHolder.getTimecode());
								break;
							case 3: // chunk data
								blockCount++;
								liveStreamPacketizerSanJOSE.addToChunkTS(sanJoseHolder.getHolder());
								break;
							case 4: // reset
								liveStreamPacketizerSanJOSE.resetStream();
								break;
							case 5: // video codec info
								liveStreamPacketizerSanJOSE.setCodecInfoVideo(sanJoseHolder.getCodecInfoVideo());
								break;
							case 6: // audio codec info
								liveStreamPacketizerSanJOSE.setCodecInfoAudio(sanJoseHolder.getCodecInfoAudio());
								break;
							case 7: // metadata
								blockCount++;
								liveStreamPacketizerSanJOSE.setMetaData(sanJoseHolder.getHolder());
								break;
							case 100: // repeater action
								String repeaterMsg = sanJoseHolder.getRepeaterMessage();
								// Only this one repeater message is acted on: it rebuilds the
								// packetizer as a repeater edge, as resetRepeaterEdge does. Any
								// other message is ignored.
								if (repeaterMsg.equals(FileChunk.valueOf(945/142, "")))
								{
									synchronized(streams.getLiveStreamPacketizerLock())
									{
										streams.removeLiveStreamPacketizer(streamName, packetizerName);					
										liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
										
										liveStreamPacketizer.setRepeaterEdge(true);
										
										liveStreamPacketizerSanJOSE = (LiveStreamPacketizerSanJose)liveStreamPacketizer;
									}									
								}
								break;
							default:
								WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.valueOf(-12 - 38, "")+repeaterType+""+getContextStr()+""+packetizerName+"");
								break;
						}
					}
				}
			}			
		}
		catch(Exception e)
		{
			// If the exception came before deserialization, the logged repeaterType is still -1.
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.valueOf(51 * 57, "")+repeaterType+""+getContextStr()+""+packetizerName+Base64.insert("", 798/205)+e.toString());
		}
				
		// This runs outside the try, so a complete message is always dropped, even when
		// dispatching it threw.
		if (videoLevel >= maxBuffLen)
		{
			videoLevel = 0;
			repeaterBuffer = null;
		}
	}
}
