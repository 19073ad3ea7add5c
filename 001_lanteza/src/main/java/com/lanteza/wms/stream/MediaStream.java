/*
 * Implements the shared state and behaviour of one media stream that belongs to a MediaStreamMap
 * and, optionally, to a client connection. It tracks the stream's name, play range and per-channel
 * timecodes, and counts the audio, video and data bytes received for the packet in progress.
 * Play-control calls are forwarded to an attached IMediaStreamPlay player, and the send* methods
 * build AMF status responses that are either queued on the client's ResponseFunctions or written
 * straight to an OutputStream with the client's chunk size. Messages can go out directly through a
 * queue that is drained only between data packets, or be broadcast through the parent map; both
 * paths end in handleCallback. Listeners, callbacks, DVR recorders and transcoders are kept in
 * collections, each guarded by its own lock, and init must run before the methods that use parent.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataByteArray;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;

import java.io.File;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Subclasses supply publish and trim and may override the empty hooks (reset, start*Packet,
 * packetComplete, flush, startPublishing, stopPublishing). Fields are protected so subclasses
 * share the same state and locks.
 */
public abstract class MediaStream implements IMediaStream 
{
	public static final String BASE_STREAM_EXT = "";
	public static final String MP3_STREAM_EXT = "";
	public static final String ID3_STREAM_EXT = "";
	public static final String MP4_STREAM_EXT = "";
	public static final String SMIL_STREAM_EXT = "";
	/**
	 * Control types understood by sendControlBytes; any other value leaves its buffer null, so
	 * nothing is sent and the call returns 0.
	 */
	public static final int SEND_CONTROL0 = 0;
	public static final int SEND_CONTROL1 = 1;
	public static final int SEND_CONTROL3 = 3;
	public static final int SEND_CONTROL4 = 4;
	public static final String STREAM_DEFAULTNAME = "";

	/**
	 * Stream id within the client; every response built here gets it through setSrc, and
	 * getUniqueStreamIdStr appends it to the client id.
	 */
	protected int src = 0;
	protected String name = "";
	/**
	 * Declared size of the audio, video and data packet in progress; paired with audioBytes,
	 * videoBytes and dataBytes to work out how many bytes are still missing.
	 */
	protected int audioSize = 0;
	protected int videoSize = 0;
	protected int dataSize = 0;
	
	/**
	 * Last timecodes per channel; the two-argument setters either replace them or add a delta.
	 * processSendDirectMessages and sendInternal stamp messages with the larger of audioTC and
	 * videoTC.
	 */
	protected long audioTC = 0;
	protected long videoTC = 0;
	protected long dataTC = 0;
	
	/**
	 * AMF message type used for data packets; processSendDirectMessages switches it between 15 for
	 * encoded messages and 18 for plain ones before each queued message.
	 */
	protected int dataType = 18;
	
	protected MediaStreamMap parent = null;
	protected IClient client = null;
	protected INetConnection netConnection = null;
	
	/**
	 * isPlay decides whether setName and shutdown register or clear the name in the parent map:
	 * only non-play streams do. These flags are read and written under lock.
	 */
	protected boolean isRecord = false;
	protected boolean isAppend = false;
	protected boolean isPlay = false;
	protected boolean isClustered = false;

	protected double playStart = 0;
	/**
	 * A play length of -1 is the default, and setName(String) passes -2.0 as start and -1.0 as
	 * length.
	 */
	protected double playLen = -1;
	protected String ext = Base64.insert("", 69 - 27);
	protected int playTransition = 0;
	protected boolean isPlaying = true;
	protected boolean isOpen = false;
	
	protected int bufferTime = 0;
	
	protected IMediaStreamPlay player = null;
	protected WMSProperties properties = new WMSProperties();
	
	protected String streamType = Base64.insert("", 525 / 175);
	protected FastPlaySettings fastPlaySettings = null;
	protected boolean receiveAudio = true;
	protected boolean receiveVideo = true;
	protected int receiveVideoFPS = -1;
	
	/**
	 * Callbacks keyed by handler name; handleCallback looks up the string at the front of each
	 * incoming message here.
	 */
	protected Map<String,IMediaStreamCallback> callbacks = new HashMap<String,IMediaStreamCallback>();
	/**
	 * All three addClientListener overloads store into this one set, and the notify methods test
	 * each entry with instanceof to reach the extended interfaces.
	 */
	protected Set<IMediaStreamActionNotify> actionListeners = new HashSet<IMediaStreamActionNotify>();
	
	protected Set<IMediaStreamH264SEINotify> h264SEIListeners = new HashSet<IMediaStreamH264SEINotify>();

	protected IOPerformanceCounter mediaIOPerformance = new IOPerformanceCounter();
	
	/**
	 * Bytes received so far for the packet in progress on each channel; reset to 0 when they reach
	 * the declared size exactly.
	 */
	protected int audioBytes = 0;
	protected int videoBytes = 0;
	protected int dataBytes = 0;
	protected String queryStr = "";
	protected ElapsedTimer elapsedTime = new ElapsedTimer();
	
    protected boolean sendPlayStopLogEvent = false;
    protected boolean sendRecordStopLogEvent = false;
    protected boolean sendPublishStopLogEvent = false;
	
	protected IMediaStreamMetaDataProvider metaDataProvider = null;
	protected int headerSize = 0;
	
	protected RTPStream rtpStream = null;
	protected IHTTPStreamerSession httpStreamerSession = null;
	
	/**
	 * Comma-free plain strings naming the packetizers and transcoders; only stored and returned by
	 * this class.
	 */
	protected String liveStreamPacketizerList = null;
	protected String liveStreamTranscoderList = null;

	protected String liveStreamPacketizer = null;
	protected String liveStreamRepeater = null;
	
	/**
	 * Pending direct messages; null means none are pending, which isSendDirectMessages relies on.
	 * Created lazily and dropped back to null when drained, always under sendDirectLock.
	 */
	protected List<SendDirectMessage> sendDirectMessages = null;
	protected Object sendDirectLock = new Object();
	
	protected boolean isMediaCasterPlay = true;
	
	protected boolean mergeOnMetadata = true;
	
	protected Object transcoderLock = new Object();
	/**
	 * Created lazily under transcoderLock by initTranscoderMap; null until the first put.
	 */
	protected Map<String,ILiveStreamTranscoder> transcoderMap = null;
	
	protected Object dvrLock = new Object();
	/**
	 * Created lazily under dvrLock by initDvrMap; null until the first put.
	 */
	protected Map<String, ILiveStreamDvrRecorder> dvrMap = null;

	protected boolean isTranscodeResult=false;
	protected long tss=0;
	
	protected String dvrRecorderList=null;
	protected String dvrRecorder = null;
	protected String dvrRepeater = null;
	protected IMediaStreamPlay dvrPlayer = null;

	/**
	 * Guards the sizes, timecodes, name, play settings and the isRecord, isPlay and isAppend
	 * flags. The receive* settings lock on this instead, so the two groups never block each other.
	 */
	protected Object lock = new Object();
	
	/**
	 * One queued direct message: already-serialized AMF bytes and the encoding they were built
	 * with, 0 for plain or greater than 0 (3 from the AMF3 paths) for encoded.
	 */
	class SendDirectMessage
	{
		byte[] data = null;
		int encoding = 0;
		public SendDirectMessage(byte[] data, int encoding)
		{
			this.data = data;
			this.encoding = encoding;
		}
	}
	
	public MediaStream()
	{
	}

	/**
	 * Hook run at the end of close so subclasses can drop their per-play state.
	 */
	protected void reset()
	{
	}

	/**
	 * Stores the parent and id, then copies the supplied properties and, when the parent has an
	 * application instance, that instance's stream properties on top of them. The append flag is
	 * then read from the merged properties, with the current value as default. Must run before
	 * setName, shutdown or anything else that uses parent.
	 */
	public void init(MediaStreamMap parent, int src, WMSProperties properties)
	{
		this.parent = parent;
		this.src = src;
		
		WMSProperties.cloneProperties(properties, this.properties);
		
		IApplicationInstance appInstance = parent.getAppInstance();
		
		if (appInstance != null)
			WMSProperties.cloneProperties(appInstance.getStreamProperties(), this.properties);
		
		isAppend = this.properties.getPropertyBoolean(Base64.insert("", 7 * 45), isAppend);
	}

    public int getBufferTime ()
    {
        return bufferTime;
    }

    /**
     * The new value is also pushed to the player, so a player attached later does not receive it
     * from here.
     */
    public void setBufferTime (int bufferTime)
    {
    	int lastBufferTime = this.bufferTime;
        this.bufferTime = bufferTime;
        if (player != null)
        	player.setBufferTime(bufferTime);
    }

	public boolean isPlaying()
	{
		return isPlaying;
	}

	public void setIsPlaying(boolean isPlaying)
	{
		this.isPlaying = isPlaying;
	}

	/**
	 * Size getters and setters lock on the same object that getAudioMissing and the add*Data
	 * methods use, so a reader never sees a half-updated packet.
	 */
	public int getAudioSize()
	{
		synchronized(lock)
		{
			return audioSize;
		}
	}

	public int getVideoSize()
	{
		synchronized(lock)
		{
			return videoSize;
		}
	}

	public int getDataSize()
	{
		synchronized(lock)
		{
			return dataSize;
		}
	}

	/**
	 * Empty hooks; processSendDirectMessages calls startDataPacket after setting the data size and
	 * before feeding the bytes in.
	 */
	public void startAudioPacket()
	{
	}

	public void startVideoPacket()
	{
	}

	public void startDataPacket()
	{
	}

	public void setAudioSize(int size)
	{
		synchronized(lock)
		{
			this.audioSize = size;
		}
	}

	public void setVideoSize(int size)
	{
		synchronized(lock)
		{
			this.videoSize = size;
		}
	}

	public void setDataSize(int size)
	{
		synchronized(lock)
		{
			this.dataSize = size;
		}
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public String getName()
	{
		synchronized(lock)
		{
			return name;
		}
	}

	public void setName(String name)
	{
		// Uses a fixed extension from FileChunk, no media stream name, an empty query string,
		// start -2.0, length -1.0 and transition 1.
		setName(name, null, FileChunk.valueOf(125 - 26, ""), "", -2.0, -1.0, 1);
	}

	public void setName(String name, String ext)
	{
		setName(name, null, ext, "", -2.0, -1.0, 1);
	}

	public void setJustName(String name)
	{
		synchronized(lock)
		{
			this.name = name;
		}
	}

	/**
	 * Unlike setName, only forwards to the player; the local name, extension and play range stay
	 * as they were. Without a player the call does nothing.
	 */
	public void switchName(String name, String mediaStreamName, String ext, String queryStr, double offset, double len, int playTransition)
	{
		if (player != null)
			player.switchName(name, mediaStreamName, ext, queryStr, offset, len, playTransition);
	}

	public void stopName(String name, String mediaStreamName, String ext, String queryStr, double offset, double len, int playTransition)
	{
		if (player != null)
			player.stopName(name, mediaStreamName, ext, queryStr, offset, len, playTransition);
	}

	/**
	 * For a stream that is not playing, the parent map learns the new name before the fields
	 * change. The fields are then updated together under lock so readers see a consistent set, and
	 * last the player, if any, receives the same arguments.
	 */
	public void setName(String name, String mediaStreamName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		if (isPlay == false)
			parent.setStreamName(this, name);

		synchronized(lock)
		{
			this.name = name;
			this.ext = ext;
			this.playStart = playStart;
			this.playLen = playLen;
			this.playTransition = playTransition;
			this.queryStr = queryStr;
		}

		if (player != null)
			player.setName(name, mediaStreamName, ext, queryStr, playStart, playLen, playTransition);
	}

	/**
	 * Removes this stream from the application instance's play streams, shuts down and detaches
	 * the player, and for non-play streams clears the name from the parent map. The final step
	 * uses parent without a null check, so a non-play stream needs init to have run.
	 */
	public void shutdown()
	{
		if (parent != null)
		{
			IApplicationInstance appInst = parent.getAppInstance();
			if (appInst != null)
			{
				appInst.removePlayStreamByName(this);
			}
		}

		if (player != null)
			player.shutdown();

		player = null;
		
		if (isPlay == false)
			parent.clearStreamName(name, this);
	}

	public long getAudioTC()
	{
		synchronized(lock)
		{
			return audioTC;
		}
	}

	public void setAudioTC(long timecode)
	{
		synchronized(lock)
		{
			this.audioTC = timecode;
		}
	}

	/**
	 * Example: with audioTC at 1000, setAudioTC(40, false) leaves 1040, while setAudioTC(40, true)
	 * leaves 40. The video and data versions follow the same rule.
	 */
	public void setAudioTC(long timecode, boolean isAbsolute)
	{
		synchronized(lock)
		{
			if (isAbsolute)
				audioTC = timecode;
			else
				audioTC += timecode;
		}
	}

	public int getDataType()
	{
		return dataType;
	}

	public void setDataType(int dataType)
	{
		this.dataType = dataType;
	}

	public long getDataTC()
	{
		synchronized(lock)
		{
			return dataTC;
		}
	}

	public void setDataTC(long timecode, boolean isAbsolute)
	{
		synchronized(lock)
		{
			if (isAbsolute)
				dataTC = timecode;
			else
				dataTC += timecode;
		}
	}

	public void setDataTC(long timecode)
	{
		synchronized(lock)
		{
			this.dataTC = timecode;
		}
	}

	public long getVideoTC()
	{
		synchronized(lock)
		{
			return videoTC;
		}
	}

	public void setVideoTC(long timecode, boolean isAbsolute)
	{
		synchronized(lock)
		{
			if (isAbsolute)
				videoTC = timecode;
			else
				videoTC += timecode;
		}
	}

	public void setVideoTC(long timecode)
	{
		synchronized(lock)
		{
			this.videoTC = timecode;
		}
	}

	public boolean isRecord()
	{
		synchronized(lock)
		{
			return isRecord;
		}
	}

	public void setRecord(boolean isRecord)
	{
		synchronized(lock)
		{
			this.isRecord = isRecord;
		}
	}

	public boolean isPlay()
	{
		synchronized(lock)
		{
			return isPlay;
		}
	}

	public void setPlay(boolean isPlay)
	{
		synchronized(lock)
		{
			this.isPlay = isPlay;
		}
	}

	public boolean idle()
	{
		return true;
	}

	public IClient getClient()
	{
		return client;
	}

	/**
	 * Returns -1 when no client is attached rather than failing.
	 */
	public int getClientId()
	{
		if (client == null)
			return -1;

		return client.getClientId();
	}

	public void setClient(IClient client)
	{
		this.client = client;
	}
	
	public MediaStreamMap getStreams()
	{
		return parent;
	}

	public void packetComplete()
	{
	}

	public int sendPlayReset(String streamName)
	{
		return sendPlayReset(null, streamName);
	}

	/**
	 * Builds one status message whose body holds two fixed entries, a description with the stream
	 * name inside it, and the client id. With out null it is queued on the client's response list
	 * and 0 is returned; otherwise it is written with the client's chunk size and the bytes
	 * written are returned. A client must be attached, since its response list and id are read
	 * first.
	 */
	public int sendPlayReset(OutputStream out, String streamName)
	{
		int sendBytes = 0;

		ResponseFunction func = null;
		ResponseFunctions funcs = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		func = new ResponseFunction(this, getRespAMFDataObj());
		func.createDefaultMessage(FileChunk.valueOf(-66 - -24, ""), 0);
		func.setSrc(src);
		AMFDataObj body = new AMFDataObj();
		body.put(FileChunk.valueOf(109 - 67, ""), new AMFDataItem(Base64.insert("", 9 - -61)));
		body.put(Base64.insert("", 794 / 137), new AMFDataItem(FileChunk.valueOf(-27 - -16, "")));
		body.put(Base64.insert("", 225 / 48), new AMFDataItem(Base64.insert("", 47 - 9)+streamName+""));
		body.put(Base64.insert("", 64 + 47), new AMFDataItem(clientId));
		func.addBody(body);
				
		if (out == null)
			funcs.add(func);
		else
			sendBytes+=func.write(out, true, ((Client)client).getSendChunkSize());
		
		return sendBytes;
	} 

	public byte[] getBurstStartStop(boolean isStart)
	{
		byte burstByte = 0x1f;
		if (isStart)
			burstByte = 0x20;
		
		return new byte[] {};
	}

	/**
	 * Unknown control types leave buffer null and send nothing. On the queue path a missing client
	 * is skipped quietly, while the write path casts this.client to Client to get the chunk size.
	 */
	public int sendControlBytes(int controlType, OutputStream out)
	{
		byte[] buffer = null;
		int sendBytes = 0;
		
		switch(controlType)
		{
			case SEND_CONTROL0:
				buffer = new byte[] {};
				break;

			case SEND_CONTROL1:
				buffer = new byte[] {};
				break;

			case SEND_CONTROL3:
				buffer = new byte[] {};
				break;

			case SEND_CONTROL4:
				buffer = new byte[] {};
				break;
		}

		if (buffer != null)
		{
			ResponseFunction func = new ResponseFunction(getClient());
			func.addBytes(buffer);

			if (out == null)
			{
				IClient client = getClient();
				if (client != null)
					client.getRespFunctions().add(func);
			}
			else
			{
				sendBytes+=func.write(out, ((Client)this.client).getSendChunkSize());
			}
		}
		
		return sendBytes;
	}

	public int sendStreamNotFound(String streamName)
	{
		return sendStreamNotFound(null, streamName);
	}

	/**
	 * Same flow as sendPlayReset, but the body carries five entries: two fixed values, a
	 * description wrapping the stream name, the client id and the bare stream name. The write path
	 * uses the two-argument form of write.
	 */
	public int sendStreamNotFound(OutputStream out, String streamName)
	{
		int sendBytes = 0;

		ResponseFunction func = null;
		ResponseFunctions funcs = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		func = new ResponseFunction(this, getRespAMFDataObj());
		func.createDefaultMessage(FileChunk.valueOf(17 - 58, ""), 0);
		func.setSrc(src);
		AMFDataObj body = new AMFDataObj();
		body.put(FileChunk.valueOf(114 / 33, ""), new AMFDataItem(Base64.insert("", 11 * 63)));
		body.put(Base64.insert("", 7 + 71), new AMFDataItem(Base64.insert("", 39 * 5)));
		body.put(Base64.insert("", 26 - 51), new AMFDataItem(Base64.insert("", -53 - -39)+streamName+Base64.insert("", -59 + 95)));
		body.put(Base64.insert("", 53 * 51), new AMFDataItem(clientId));
		body.put(FileChunk.valueOf(290 / 70, ""), new AMFDataItem(streamName));
		func.addBody(body);
				
		if (out == null)
			funcs.add(func);
		else
			sendBytes+=func.write(out, ((Client)client).getSendChunkSize());
		
		return sendBytes;
	}

	public int sendPlayStop(long timecode, String streamName)
	{
		return sendPlayStop(null, timecode, streamName);
	}

	/**
	 * Sends control type 1 first, then one status message. The timecode is applied only when it is
	 * 0 or more, and the same test is passed to write, so a negative timecode goes out without
	 * one.
	 */
	public int sendPlayStop(OutputStream out, long timecode, String streamName)
	{
		int sendBytes = 0;

		ResponseFunction func = null;
		ResponseFunctions funcs = getClient().getRespFunctions();
		double clientId = getClient().getClientId();
			
		sendBytes+=sendControlBytes(SEND_CONTROL1, out);

		func = new ResponseFunction(this, getRespAMFDataObj());
		func.createDefaultMessage(Base64.insert("", 402 / 108), 0);
		
		func.setSrc(src);
		if (timecode >= 0)
			func.setTimecode(timecode);
		
		AMFDataObj body = new AMFDataObj();
		body.put(FileChunk.valueOf(69 - 57, ""), new AMFDataItem(Base64.insert("", 25 * 55)));
		body.put(Base64.insert("", 25 + 40), new AMFDataItem(FileChunk.valueOf(-27 - -62, "")));
		body.put(FileChunk.valueOf(57 + 31, ""), new AMFDataItem(FileChunk.valueOf(647 / 102, "")+streamName+""));
		body.put(FileChunk.valueOf(94 - 45, ""), new AMFDataItem(clientId));
		body.put(FileChunk.valueOf(481 / 103, ""), new AMFDataItem(""));
		body.put(FileChunk.valueOf(44 + 120, ""), new AMFDataItem(streamName));
		func.addBody(body);

		if (out == null)
			funcs.add(func);
		else
			sendBytes+=func.write(out, timecode >= 0, ((Client)client).getSendChunkSize());
		
		return sendBytes;
	} 

	/**
	 * Builds the body shared by the play and seek replies: four entries with the stream name and
	 * client id, then a boolean saying whether fast-play settings exist. Only when they do are
	 * multiplier, start timecode and direction added; the start timecode is getStartTC plus
	 * getStartTCOffset, so 5000 and 200 give 5200. Without settings the defaults 1.0, 0 and 1 are
	 * computed but not added.
	 */
	private final AMFDataObj buildFastPlayInfo(String streamName)
	{
		double clientId = getClient().getClientId();
        AMFDataObj body = new AMFDataObj();
        body.put(FileChunk.valueOf(15 * 47, ""), new AMFDataItem(Base64.insert("", 25 * 49)));
		body.put(Base64.insert("", 47 * 59), new AMFDataItem(FileChunk.valueOf(981 / 162, "")));
		body.put(FileChunk.valueOf(347 / 113, ""), new AMFDataItem(FileChunk.valueOf(11 * 43, "")+streamName+""));
		body.put(Base64.insert("", 5 * 49), new AMFDataItem(clientId));
		boolean hasFastPlay = fastPlaySettings != null;
		double multiplier = fastPlaySettings == null ? 1.0 : fastPlaySettings.getMultiplier();
		long startTC = fastPlaySettings == null ? 0 : fastPlaySettings.getStartTC()+fastPlaySettings.getStartTCOffset();
		int direction = fastPlaySettings == null ? 1 : fastPlaySettings.getDirection();
		body.put(Base64.insert("", 39 * 37), new AMFDataItem(hasFastPlay));
		if (hasFastPlay)
		{
			body.put(FileChunk.valueOf(833 / 216, ""), new AMFDataItem(multiplier));
			body.put(FileChunk.valueOf(-47 - 34, ""), new AMFDataItem(startTC));
			body.put(FileChunk.valueOf(1002 / 167, ""), new AMFDataItem(direction));	
		}
		return body;
	}
	
	public int sendPlaySeek(long timecode, long sourceMSTS, String streamName)
	{
		return sendPlaySeek(null, timecode, sourceMSTS, streamName, null);
	}
	
	public int sendPlaySeek(OutputStream out, long timecode, long sourceMSTS, String streamName)
	{
		return sendPlaySeek(out, timecode, sourceMSTS, streamName, null);
	}

	/**
	 * Sends control types 1, 4 and 0 in that order, then the seek notice, then the fast-play info,
	 * then the optional play-status message. With prevStatus given, those codes are replayed
	 * through sendStatusList instead of the single seek notice.
	 */
	public int sendPlaySeek(OutputStream out, long timecode, long sourceMSTS, String streamName, List<Integer> prevStatus)
	{
		int sendBytes = 0;

		ResponseFunction func = null;
		ResponseFunctions funcs = getClient().getRespFunctions();
		double clientId = getClient().getClientId();
			
		sendBytes+=sendControlBytes(SEND_CONTROL1, out);
		sendBytes+=sendControlBytes(SEND_CONTROL4, out);
		sendBytes+=sendControlBytes(SEND_CONTROL0, out);

		// send notification
		
		if (prevStatus != null)
		{
			// sendStatusList takes sourceMSTS as its timecode and the requested timecode as the
			// offset written into its messages.
			sendStatusList(prevStatus, out, sourceMSTS, timecode);
		}
		else
		{
			// The seek notice is stamped with sourceMSTS, while its description embeds the
			// requested timecode and src.
			func = new ResponseFunction(this, getRespAMFDataObj());
			func.createDefaultMessage(Base64.insert("", 45 - -12), 0);
			func.setSrc(src);
			func.setTimecode(sourceMSTS);
			
			AMFDataObj body = new AMFDataObj();
			body.put(Base64.insert("", 60 - 41), new AMFDataItem(FileChunk.valueOf(31 * 15, "")));
			body.put(FileChunk.valueOf(29 * 41, ""), new AMFDataItem(Base64.insert("", 9 + 21)));
			body.put(Base64.insert("", 59 - -31), new AMFDataItem(Base64.insert("", 794 / 156)+timecode+FileChunk.valueOf(34 - 55, "")+src+FileChunk.valueOf(22 - 19, "")));
			body.put(FileChunk.valueOf(53 - 40, ""), new AMFDataItem(streamName));
			body.put(FileChunk.valueOf(43 * 49, ""), new AMFDataItem(clientId));

			func.addBody(body);
			
			if (out == null)
				funcs.add(func);
			else
				sendBytes+=func.write(out, true, ((Client)client).getSendChunkSize());
		}
		
		// send fastplay
		func = new ResponseFunction(this, getRespAMFDataObj());
		func.createDefaultMessage(Base64.insert("", 65 - 27), 0);
		func.setSrc(src);
		func.addBody(buildFastPlayInfo(streamName));
		
		if (out == null)
			funcs.add(func);
		else
			sendBytes+=func.write(out, ((Client)client).getSendChunkSize());

		// Null when the client is older than the version the helper checks, in which case nothing
		// more is sent.
		func = createPlayStatusFunction();
		if (func != null)
		{
			if (out == null)
				funcs.add(func);
			else
				sendBytes+=func.write(out, ((Client)client).getSendChunkSize());
		}

		return sendBytes;
	}
	
	public int sendPlayStart(String streamName, long timecode)
	{
		return sendPlayStart(null, streamName, false, timecode, null);
	}

	/**
	 * Produces exactly the same output as sendPlayStart(streamName, timecode).
	 */
	public int sendPlaySwitch(String streamName, long timecode)
	{
		return sendPlayStart(null, streamName, false, timecode, null);
	}

	public int sendPlaySwitch(OutputStream out, String streamName, boolean isSeek, long timecode)
	{
		return sendPlayStart(out, streamName, isSeek, timecode, null);
	}

	public int sendPlayStart(OutputStream out, String streamName, boolean isSeek, long timecode)
	{
		return sendPlayStart(out, streamName, isSeek, timecode, null);
	}
	
	public int sendPlayStart(OutputStream out, String streamName, boolean isSeek, long timecode, List<Integer> prevStatus)
	{
		return sendPlayStart(out, streamName, isSeek, false, timecode, prevStatus);
	}

	/**
	 * Control bytes depend on the flags: type 1 only for a seek, type 4 unless paused, type 0 only
	 * when not a seek. Example: a plain start (isSeek false, isPause false) sends 4 then 0; a
	 * paused seek sends only 1. Then any prevStatus codes are replayed at the given timecode,
	 * followed by the fast-play info and the optional play-status message.
	 */
	public int sendPlayStart(OutputStream out, String streamName, boolean isSeek, boolean isPause, long timecode, List<Integer> prevStatus)
	{
		int sendBytes = 0;

		ResponseFunction func = null;
		ResponseFunctions funcs = getClient().getRespFunctions();
		double clientId = getClient().getClientId();
	
		if (isSeek)
			sendBytes+=sendControlBytes(SEND_CONTROL1, out);
		if (!isPause)
			sendBytes+=sendControlBytes(SEND_CONTROL4, out);
		if (!isSeek)
			sendBytes+=sendControlBytes(SEND_CONTROL0, out);
		
		if (prevStatus != null)
		{
			sendStatusList(prevStatus, out, timecode, timecode);
		}

		// send fastplay
		func = new ResponseFunction(this, getRespAMFDataObj());
		func.createDefaultMessage(Base64.insert("", 554 / 94), 0);
		func.setSrc(src);
		func.addBody(buildFastPlayInfo(streamName));
		
		if (out == null)
			funcs.add(func);
		else
			sendBytes+=func.write(out, ((Client)client).getSendChunkSize());

		func = createPlayStatusFunction();
		if (func != null)
		{
			if (out == null)
				funcs.add(func);
			else
				sendBytes+=func.write(out, ((Client)client).getSendChunkSize());
		}

		return sendBytes;
	}
	
	/**
	 * @return null if the client reports it is not Flash version 9.0.115 or later
	 */
	private final ResponseFunction createPlayStatusFunction()
	{
		// With no client the status is always built; otherwise the client's version check decides.
		boolean sendPlayStatus = true;
		if (client != null)
			sendPlayStatus = client.isFlashVersion90115();
		ResponseFunction func = null;
		if (sendPlayStatus)
		{
			// getAccess reads the client, and the two body values are its audio sample flag (index
			// 2) and video sample flag (index 3), checked against this stream's current name.
			boolean[] access = getAccess(client, name);
			func = new ResponseFunction(this, getRespAMFDataObj());
			func.createPlayStatusMessage(Base64.insert("", 41 * 25));
			func.setSrc(src);
			func.setType(18);
			func.addBody(new AMFDataItem(access[2]));
			func.addBody(new AMFDataItem(access[3]));
		}
		return func;
	}

	/**
	 * Sends control type 0, a start notice stamped with the timecode, then the fast-play info with
	 * the total duration added as a string, then the optional play-status message. Both of the
	 * first two messages are written with the timecode flag set.
	 */
	public int sendLivePlayStart(OutputStream out, String streamName, long timecode, long totalDuration)
	{
		int sendBytes = 0;

		ResponseFunction func = null;
		ResponseFunctions funcs = getClient().getRespFunctions();
		double clientId = getClient().getClientId();
			
		sendBytes+=sendControlBytes(SEND_CONTROL0, out);

		func = new ResponseFunction(this, getRespAMFDataObj());
		func.createDefaultMessage(Base64.insert("", 345 / 51), 0);
		func.setSrc(src);
		func.setTimecode(timecode);
			
		AMFDataObj body = new AMFDataObj();
		body.put(FileChunk.valueOf(74 + 9, ""), new AMFDataItem(FileChunk.valueOf(21 * 53, "")));
		body.put(FileChunk.valueOf(40 - 8, ""), new AMFDataItem(Base64.insert("", 484 / 161)));
		body.put(FileChunk.valueOf(-29 - -49, ""), new AMFDataItem(Base64.insert("", 838 / 185)+streamName+""));
		body.put(Base64.insert("", -28 + 30), new AMFDataItem(clientId));
		func.addBody(body);
				
		if (out == null)
			funcs.add(func);
		else
			sendBytes+=func.write(out, true, ((Client)client).getSendChunkSize());

		func = new ResponseFunction(this, getRespAMFDataObj());
		func.createDefaultMessage(FileChunk.valueOf(488 / 142, ""), 0);
		func.setSrc(src);
		body = buildFastPlayInfo(streamName);
		body.put(Base64.insert("", 92 + 32), new AMFDataItem(totalDuration+""));
		func.addBody(body);
		func.setTimecode(timecode);
		
		if (out == null)
			funcs.add(func);
		else
			sendBytes+=func.write(out, true, ((Client)client).getSendChunkSize());

		func = createPlayStatusFunction();
		if (func != null)
		{
			if (out == null)
				funcs.add(func);
			else
				sendBytes+=func.write(out, ((Client)client).getSendChunkSize());
		}

		return sendBytes;
	}
	
	/**
	 * Sends a switch notice with six entries, then a play-status message built from the fast-play
	 * info plus one extra fixed entry, stamped with the timecode and typed 18, then the optional
	 * play-status message.
	 */
	public int sendVODPlaySwitch(OutputStream out, String streamName, long timecode)
	{
		int sendBytes = 0;

		ResponseFunction func = null;
		ResponseFunctions funcs = getClient().getRespFunctions();
		double clientId = getClient().getClientId();
			
		func = new ResponseFunction(this, getRespAMFDataObj());
		func.createDefaultMessage(FileChunk.valueOf(-65 + 111, ""), 0);
		func.setSrc(src);
		func.setTimecode(timecode);
		AMFDataObj body = new AMFDataObj();
		body.put(Base64.insert("", 104 - 21), new AMFDataItem(FileChunk.valueOf(575 / 187, "")));
		body.put(FileChunk.valueOf(868 / 134, ""), new AMFDataItem(Base64.insert("", 3 * 35)));
		body.put(FileChunk.valueOf(664 / 204, ""), new AMFDataItem(Base64.insert("", 11 * 57)+streamName+""));
		body.put(FileChunk.valueOf(33 + 126, ""), new AMFDataItem(streamName));
		body.put(FileChunk.valueOf(240 / 49, ""), new AMFDataItem(FileChunk.valueOf(-62 - 46, "")));
		body.put(Base64.insert("", 50 - -15), new AMFDataItem(clientId));
		func.addBody(body);
				
		if (out == null)
			funcs.add(func);
		else
			sendBytes+=func.write(out, true, ((Client)client).getSendChunkSize());

		func = new ResponseFunction(this, getRespAMFDataObj());
		func.createPlayStatusMessage(FileChunk.valueOf(610 / 104, ""));
		func.setSrc(src);
		body = buildFastPlayInfo(streamName);
		body.put(FileChunk.valueOf(39 * 43, ""), new AMFDataItem(FileChunk.valueOf(32 + 22, "")));
		func.addBody(body);
		func.setTimecode(timecode);
		func.setType(18);
		
		if (out == null)
			funcs.add(func);
		else
			sendBytes+=func.write(out, true, ((Client)client).getSendChunkSize());

		func = createPlayStatusFunction();
		if (func != null)
		{
			if (out == null)
				funcs.add(func);
			else
				sendBytes+=func.write(out, ((Client)client).getSendChunkSize());
		}

		return sendBytes;
	}

	/**
	 * Same three-message sequence as sendVODPlaySwitch, differing only in the fixed keys and
	 * values placed in the two bodies.
	 */
	public int sendLivePlaySwitch(OutputStream out, String streamName, long timecode)
	{
		int sendBytes = 0;

		ResponseFunction func = null;
		ResponseFunctions funcs = getClient().getRespFunctions();
		double clientId = getClient().getClientId();
		
		func = new ResponseFunction(this, getRespAMFDataObj());
		func.createDefaultMessage(FileChunk.valueOf(29 * 41, ""), 0);
		func.setSrc(src);
		func.setTimecode(timecode);
		AMFDataObj body = new AMFDataObj();
		body.put(Base64.insert("", 639 / 117), new AMFDataItem(FileChunk.valueOf(19 * 51, "")));
		body.put(Base64.insert("", 55 - 30), new AMFDataItem(Base64.insert("", 111 + 123)));
		body.put(FileChunk.valueOf(236 / 37, ""), new AMFDataItem(FileChunk.valueOf(31 * 63, "")+streamName+""));
		body.put(Base64.insert("", 33 - -16), new AMFDataItem(streamName));
		body.put(FileChunk.valueOf(58 + 84, ""), new AMFDataItem(FileChunk.valueOf(23 + 5, "")));
		body.put(Base64.insert("", 66 + 22), new AMFDataItem(clientId));
		func.addBody(body);
				
		if (out == null)
			funcs.add(func);
		else
			sendBytes+=func.write(out, true, ((Client)client).getSendChunkSize());

		func = new ResponseFunction(this, getRespAMFDataObj());
		func.createPlayStatusMessage(Base64.insert("", 80 - 24));
		func.setSrc(src);
		body = buildFastPlayInfo(streamName);
		body.put(Base64.insert("", 45 * 37), new AMFDataItem(Base64.insert("", 45 * 45)));
		func.addBody(body);
		func.setTimecode(timecode);
		func.setType(18);
		
		if (out == null)
			funcs.add(func);
		else
			sendBytes+=func.write(out, true, ((Client)client).getSendChunkSize());

		func = createPlayStatusFunction();
		if (func != null)
		{
			if (out == null)
				funcs.add(func);
			else
				sendBytes+=func.write(out, ((Client)client).getSendChunkSize());
		}

		return sendBytes;
	}
	
	/**
	 * Sends control type 0, a seek notice, the fast-play info, then the optional play-status
	 * message; both of the first two are stamped with the given timecode.
	 */
	public int sendLivePlaySeek(OutputStream out, String streamName, long timecode)
	{
		int sendBytes = 0;

		ResponseFunction func = null;
		ResponseFunctions funcs = getClient().getRespFunctions();
		double clientId = getClient().getClientId();
			
		sendBytes+=sendControlBytes(SEND_CONTROL0, out);

		func = new ResponseFunction(this, getRespAMFDataObj());
		func.createDefaultMessage(Base64.insert("", 65 + 25), 0);
		func.setSrc(src);
		func.setTimecode(timecode);

		// This fixed value, not the timecode argument, is what the seek notice's description
		// embeds together with src.
		int sourceMSTS = -1000;
			
		AMFDataObj body = new AMFDataObj();
		body.put(Base64.insert("", 885 / 196), new AMFDataItem(FileChunk.valueOf(10 - -41, "")));
		body.put(FileChunk.valueOf(125 - 59, ""), new AMFDataItem(Base64.insert("", 3 - 57)));
		body.put(Base64.insert("", 3 - -33), new AMFDataItem(FileChunk.valueOf(441 / 80, "")+sourceMSTS+Base64.insert("", 13 * 3)+src+Base64.insert("", 238 / 48)));
		body.put(FileChunk.valueOf(28 + 78, ""), new AMFDataItem(clientId));
		func.addBody(body);
				
		if (out == null)
			funcs.add(func);
		else
			sendBytes+=func.write(out, true, ((Client)client).getSendChunkSize());

		func = new ResponseFunction(this, getRespAMFDataObj());
		func.createDefaultMessage(Base64.insert("", 13 * 13), 0);
		func.setSrc(src);
		func.setTimecode(timecode);
		func.addBody(buildFastPlayInfo(streamName));
		
		if (out == null)
			funcs.add(func);
		else
			sendBytes+=func.write(out, true, ((Client)client).getSendChunkSize());

		func = createPlayStatusFunction();
		if (func != null)
		{
			if (out == null)
				funcs.add(func);
			else
				sendBytes+=func.write(out, ((Client)client).getSendChunkSize());
		}

		return sendBytes;
	}

	public int sendPlayStatus(long timecode, int status, double duration, double bytes)
	{
		return sendPlayStatus(null, timecode, status, duration, bytes);
	}

	/**
	 * Control type 1 goes first only for status 2 or 3. The status string defaults to one value
	 * and is replaced for codes 1, 2 and 3, so any other code, such as 0, keeps the default.
	 * Duration and bytes go into the body as doubles.
	 */
	public int sendPlayStatus(OutputStream out, long timecode, int status, double duration, double bytes)
	{
		int sendBytes = 0;

		ResponseFunction func = null;
		ResponseFunctions funcs = getClient().getRespFunctions();


		if (status == 3 || status == 2)
		{
			sendBytes+=sendControlBytes(SEND_CONTROL1, out);
		}
		
		func = new ResponseFunction(this, getRespAMFDataObj());
		func.createPlayStatusMessage(Base64.insert("", 57 * 21));
		func.setType(18);
		func.setTimecode(timecode);
		func.setSrc(src);
		
		String statusStr = Base64.insert("", 47 + 42);
		switch (status)
		{
			case 1:
				statusStr = FileChunk.valueOf(46 - 56, "");
				break;
			case 2:
				statusStr = FileChunk.valueOf(411 / 99, "");
				break;
			case 3:
				statusStr = FileChunk.valueOf(119 + 45, "");
				break;
		}
		
		AMFDataObj body = new AMFDataObj();
		body.put(Base64.insert("", 203 / 53), new AMFDataItem(Base64.insert("", 773 / 169)));
		body.put(FileChunk.valueOf(21 + 35, ""), new AMFDataItem(statusStr));
		body.put(Base64.insert("", 27 * 45), new AMFDataItem(duration));
		body.put(Base64.insert("", 481 / 116), new AMFDataItem(bytes));
		func.addBody(body);

		if (out == null)
			funcs.add(func);
		else
			sendBytes+=func.write(out, true, ((Client)client).getSendChunkSize());

		return sendBytes;
	}
	
	public int sendPauseNotify(long timecode, String streamName)
	{
		return sendPauseNotify(null, timecode, streamName);
	}

	/**
	 * Sends control type 1 and then one pause notice with a description wrapping the stream name;
	 * the notice is written without a timecode.
	 */
	public int sendPauseNotify(OutputStream out, long timecode, String streamName)
	{
		int sendBytes = 0;

		ResponseFunction func = null;
		ResponseFunctions funcs = getClient().getRespFunctions();
		double clientId = getClient().getClientId();
			
		sendBytes+=sendControlBytes(SEND_CONTROL1, out);

		func = new ResponseFunction(this, getRespAMFDataObj());
		func.createDefaultMessage(FileChunk.valueOf(-10 - -4, ""), 0);
		func.setSrc(src);
		AMFDataObj body = new AMFDataObj();
		body.put(FileChunk.valueOf(798 / 119, ""), new AMFDataItem(FileChunk.valueOf(442 / 123, "")));
		body.put(Base64.insert("", 53 * 53), new AMFDataItem(FileChunk.valueOf(47 * 29, "")));
		body.put(Base64.insert("", 110 - 4), new AMFDataItem(Base64.insert("", 62 + 72)+streamName+""));
		body.put(Base64.insert("", -31 - -33), new AMFDataItem(streamName));
		body.put(FileChunk.valueOf(-62 - 20, ""), new AMFDataItem(clientId));
		func.addBody(body);
				
		if (out == null)
			funcs.add(func);
		else
			sendBytes+=func.write(out, ((Client)client).getSendChunkSize());

		return sendBytes;
	}
	
	public int sendUnpauseNotify(long timecode, String streamName)
	{
		return sendUnpauseNotify(null, timecode, streamName, null);
	}

	public int sendUnpauseNotify(OutputStream out, long timecode, String streamName)
	{
		return sendUnpauseNotify(out, timecode, streamName, null);
	}
	
	/**
	 * Sends control types 4 and 0, then either the replayed prevStatus codes or a single unpause
	 * notice stamped with the timecode, then the fast-play info and the optional play-status
	 * message.
	 */
	public int sendUnpauseNotify(OutputStream out, long timecode, String streamName, List<Integer> prevStatus)
	{
		int sendBytes = 0;

		ResponseFunction func = null;
		ResponseFunctions funcs = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		sendBytes+=sendControlBytes(SEND_CONTROL4, out);
		sendBytes+=sendControlBytes(SEND_CONTROL0, out);
		
		if (prevStatus != null)
		{
			sendStatusList(prevStatus, out, timecode, timecode);
		}
		else
		{
			func = new ResponseFunction(this, getRespAMFDataObj());
			func.createDefaultMessage(Base64.insert("", 53 * 5), 0);
			func.setSrc(src);
			func.setTimecode(timecode);

			AMFDataObj body = new AMFDataObj();
			body.put(FileChunk.valueOf(453 / 67, ""), new AMFDataItem(FileChunk.valueOf(25 * 63, "")));
			body.put(FileChunk.valueOf(544 / 90, ""), new AMFDataItem(Base64.insert("", 1197 / 224)));
			body.put(FileChunk.valueOf(51 * 7, ""), new AMFDataItem(FileChunk.valueOf(51 - -25, "")+streamName+""));
			body.put(FileChunk.valueOf(24 + 33, ""), new AMFDataItem(streamName));
			body.put(Base64.insert("", 27 * 23), new AMFDataItem(clientId));
			func.addBody(body);
					
			if (out == null)
				funcs.add(func);
			else
				sendBytes+=func.write(out, true, ((Client)client).getSendChunkSize());
		}

		func = new ResponseFunction(this, getRespAMFDataObj());
		func.createDefaultMessage(Base64.insert("", 4 - 3), 0);
		func.setSrc(src);
		func.addBody(buildFastPlayInfo(streamName));
		
		if (out == null)
			funcs.add(func);
		else
			sendBytes+=func.write(out, ((Client)client).getSendChunkSize());

		func = createPlayStatusFunction();
		if (func != null)
		{
			if (out == null)
				funcs.add(func);
			else
				sendBytes+=func.write(out, ((Client)client).getSendChunkSize());
		}

		return sendBytes;
	}

	/**
	 * Extract necessary data from our current MediaStream object and send a new response status code. 
	 */
	private final int sendStatusList(List<Integer> statusList, OutputStream out, long timecode, long offset)
	{
		// Codes other than 1 and 2 are skipped. Both messages use this stream's current name
		// rather than a name passed in, and both are stamped with timecode. The return value
		// counts only the bytes written on the write path.
		int sendBytes = 0;
		ResponseFunction func = null;
		ResponseFunctions funcs = getClient().getRespFunctions();
		double clientId = getClient().getClientId();
		for (int status : statusList)
		{
			switch (status) {
			// Code 1 builds a notice whose description embeds the offset and src.
			case 1:
				func = new ResponseFunction(this, getRespAMFDataObj());
				func.createDefaultMessage(FileChunk.valueOf(-50 - -30, ""), 0);
				func.setSrc(src);
				func.setTimecode(timecode);
				AMFDataObj body = new AMFDataObj();
				body.put(FileChunk.valueOf(-83 + 107, ""), new AMFDataItem(FileChunk.valueOf(70 + 97, "")));
				body.put(FileChunk.valueOf(49 * 37, ""), new AMFDataItem(FileChunk.valueOf(61 - 55, "")));
				body.put(Base64.insert("", 1060 / 202), new AMFDataItem(FileChunk.valueOf(47 + 34, "")+offset+Base64.insert("", -59 - -13)+src+FileChunk.valueOf(614 / 203, "")));
				body.put(Base64.insert("", 9 * 27), new AMFDataItem(name));
				body.put(Base64.insert("", 1281 / 221), new AMFDataItem(clientId));
				func.addBody(body);
				
				if (out == null)
					funcs.add(func);
				else
					sendBytes+=func.write(out, true, ((Client)client).getSendChunkSize());
				break;
			// Code 2 builds a notice whose description embeds the current stream name.
			case 2:
				func = new ResponseFunction(this, getRespAMFDataObj());
				func.createDefaultMessage(FileChunk.valueOf(627 / 151, ""), 0);
				func.setSrc(src);
				func.setTimecode(timecode);
				body = new AMFDataObj();
				body.put(FileChunk.valueOf(28 + 89, ""), new AMFDataItem(Base64.insert("", 29 * 25)));
				body.put(Base64.insert("", 39 + 72), new AMFDataItem(Base64.insert("", 582 / 167)));
				body.put(Base64.insert("", -19 + 34), new AMFDataItem(FileChunk.valueOf(-28 - -63, "")+name+""));
				body.put(Base64.insert("", 329 / 65), new AMFDataItem(name));
				body.put(FileChunk.valueOf(7 + 40, ""), new AMFDataItem(clientId));
				func.addBody(body);
				
				if (out == null)
					funcs.add(func);
				else
					sendBytes+=func.write(out, true, ((Client)client).getSendChunkSize());
				break;
			}
		}
		return sendBytes;
	}
	
	public boolean isAppend()
	{
		synchronized(lock)
		{
			return isAppend;
		}
	}

	public void setAppend(boolean isAppend)
	{
		synchronized(lock)
		{
			this.isAppend = isAppend;
		}
	}

	public void setPlayer(IMediaStreamPlay player)
	{
		this.player = player;
	}

	public IMediaStreamPlay getPlayer()
	{
		return player;
	}

	/**
	 * Remaining bytes are the declared size minus the bytes received. Example: size 500 with 200
	 * received gives 300. The nested getAudioSize call relocks the same monitor, which Java
	 * allows.
	 */
	public int getAudioMissing()
	{
		synchronized(lock)
		{
			return getAudioSize()-audioBytes;
		}
	}

	public int getVideoMissing()
	{
		synchronized(lock)
		{
			return getVideoSize()-videoBytes;
		}
	}

	public int getDataMissing()
	{
		synchronized(lock)
		{
			return getDataSize()-dataBytes;
		}
	}

	/**
	 * Only len is used; buf and offset are not read. The counter returns to 0 only when the total
	 * equals the declared size exactly, so 300 then 200 against a size of 500 ends at 0, while a
	 * total that passes the size stays above it.
	 */
	public void addVideoData(byte[] buf, int offset, int len)
	{
		synchronized(lock)
		{
			videoBytes+=len;
			if (videoBytes == getVideoSize())
			{
				videoBytes=0;
			}
		}
	}

	public void addAudioData(byte[] buf, int offset, int len)
	{
		synchronized(lock)
		{
			audioBytes+=len;
			if (audioBytes == getAudioSize())
			{
				audioBytes=0;
			}
		}
	}

	public void addDataData(byte[] buf, int offset, int len)
	{
		synchronized(lock)
		{
			dataBytes+=len;
			if (dataBytes == getDataSize())
			{
				dataBytes=0;
			}
		}
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * Defaults for streams that keep no packets; subclasses that buffer media override them.
	 */
	public List<AMFPacket> getPlayPackets()
	{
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

	/**
	 * -1 means no timecode is known.
	 */
	public long getMaxTimecode()
	{
		return -1;
	}

	public String getStreamType() 
	{
		return streamType;
	}

	public void setStreamType(String type) 
	{
		this.streamType = type;
	}

	public void sendDirectAMF3(String handler, Object... args)
	{
		sendDirectInternal(handler, AMFUtils.convertParams(args), 3);
	}

	public void sendDirect(String handler, Object... args)
	{
		sendDirectInternal(handler, AMFUtils.convertParams(args));
	}

	public void sendDirectAMF3(String handler)
	{
		sendDirectInternal(handler, null, 3);
	}

	public void sendDirect(String handler)
	{
		sendDirectInternal(handler, null);
	}

	/**
	 * Picks encoding 3 when any argument is an AMFDataByteArray, otherwise 0.
	 */
	public void sendDirectInternal(String handler, AMFData[] data)
	{
		sendDirectInternal(handler, data, getTargetEncoding(data));
	}

	/**
	 * The handler name goes first, then the arguments in order. For a non-zero encoding a one-byte
	 * zero prefix is handed to serialize and the context is switched to that encoding. The bytes
	 * are queued and the client's doIdle is then called, which requires the client to be a Client.
	 */
	public void sendDirectInternal(String handler, AMFData[] data, int targetEncoding)
	{
		AMFDataList amfdl = new AMFDataList();
		amfdl.add(new AMFDataItem(handler));
		if (data != null)
		{
			for (int i = 0; i < data.length; i++)
				amfdl.add(data[i]);
		}

		byte[] amfSerializedBytes = null;

		AMFDataContextSerialize context = AMFData.createContextSerialize(0);
		if (targetEncoding > 0)
		{
			amfSerializedBytes = new byte[1];
			amfSerializedBytes[0] = 0x0;

			context.setTargetEncoding(targetEncoding);
		}
		
		byte[] amfBytes = amfdl.serialize(context, amfSerializedBytes);

		addSendDirectMessage(new SendDirectMessage(amfBytes, targetEncoding));
		
		IClient client = getClient();

		if (client != null)
			((Client)client).doIdle();
	}
	
	/**
	 * Creates the list on first use; all access goes through sendDirectLock so producers and
	 * processSendDirectMessages never see a half-built list.
	 */
	private final void addSendDirectMessage(SendDirectMessage sendDirectMessage)
	{
		synchronized(sendDirectLock)
		{
			if (sendDirectMessages == null)
			{
				sendDirectMessages = new ArrayList<SendDirectMessage>();
			}
			sendDirectMessages.add(sendDirectMessage);
		}
	}
	
	public boolean isSendDirectMessages()
	{
		synchronized(sendDirectLock)
		{
			return sendDirectMessages != null;
		}
	}

	/**
	 * Runs only between data packets: when nothing is missing, or when nothing of the declared
	 * size has arrived yet. Example: size 100 with 0 received gives missing 100, equal to the
	 * size, so it runs; with 40 received missing is 60 and it waits. The pending list is swapped
	 * out under sendDirectLock and processed outside the lock.
	 */
	public void processSendDirectMessages()
	{
		int dataMissing = getDataMissing(); 
		int totalDataSize = getDataSize(); 
		boolean isAllBufferClear = dataMissing == 0 || totalDataSize == dataMissing;
		if (isAllBufferClear)
		{
			List<SendDirectMessage> sdmList = null;
			
			synchronized(sendDirectLock)
			{
				if (sendDirectMessages != null)
				{
					sdmList = new ArrayList<SendDirectMessage>();
					sdmList.addAll(sendDirectMessages);
					
					sendDirectMessages.clear();
					sendDirectMessages = null;
				}
			}
			
			if (sdmList != null)
			{
				// All messages from one drain share the larger channel timecode; audio 4000 and
				// video 3960 gives 4000.
				long timecode = Math.max(getAudioTC(), getVideoTC());
				for (SendDirectMessage sdm : sdmList)
				{
					// Encoded messages use type 15 and plain ones type 18.
					int dataType = sdm.encoding > 0 ? 15 : 18;
					
					setDataType(dataType);
					setDataTC(timecode, true);
					// Setting the size to the full message length before addDataData makes the
					// counter reach the size exactly and reset to 0, leaving the stream between
					// packets again.
					setDataSize(sdm.data.length);
					startDataPacket();
					addDataData(sdm.data, 0, sdm.data.length);

				    // A request is built by hand from the same bytes so local callbacks registered
				    // under the handler name see the message.
				    RequestFunction rf = new RequestFunction();
				    rf.setSize(sdm.data.length);
				    rf.setSrc(getSrc());
				    rf.setType(dataType);
				    rf.setTimecode(timecode);
				    rf.setWmsNumber(0);
				    rf.addData(sdm.data, 0, sdm.data.length);
				    
				    handleCallback(rf);
				}
				sdmList.clear();
				sdmList = null;
			}
		}
	}

	public void sendAMF3(String handler, Object... args)
	{
		sendInternal(handler, AMFUtils.convertParams(args), 3);
	}

	public void send(String handler, Object... args)
	{
		sendInternal(handler, AMFUtils.convertParams(args));
	}

	public void sendAMF3(String handler)
	{
		sendInternal(handler, null, 3);
	}

	public void send(String handler)
	{
		sendInternal(handler, null);
	}
	
	/**
	 * A null array or one with no byte array gives 0; any AMFDataByteArray element switches the
	 * result to 3.
	 */
	private final int getTargetEncoding(AMFData[] data)
	{
		int targetEncoding = 0;
		if (data != null)
		{
			for (int i = 0; i < data.length; i++)
			{
				if (data[i] != null && data[i] instanceof AMFDataByteArray)
				{
					targetEncoding = 3;
				}
			}
		}
		return targetEncoding;
	}

	public void sendInternal(String handler, AMFData[] data)
	{
		sendInternal(handler, data, getTargetEncoding(data));
	}

	/**
	 * Serializes the same way as sendDirectInternal, but broadcasts the bytes to the parent map's
	 * play streams at once instead of queueing them, then feeds a request stamped with the larger
	 * channel timecode to this stream's own callbacks.
	 */
	public void sendInternal(String handler, AMFData[] data, int targetEncoding)
	{
		MediaStreamMap streams = parent;

	    AMFDataList amfdl = new AMFDataList();
	    amfdl.add(new AMFDataItem(handler));
		if (data != null)
		{
			for (int i = 0; i < data.length; i++)
			{
				amfdl.add(data[i]);
			}
		}

		byte[] amfSerializedBytes = null;
		AMFDataContextSerialize context = AMFData.createContextSerialize(0);
		if (targetEncoding > 0)
		{
			amfSerializedBytes = new byte[1];
			amfSerializedBytes[0] = 0;

			context.setTargetEncoding(targetEncoding);
		}
		
		byte[] amfBytes = amfdl.serialize(context, amfSerializedBytes);
		
		streams.broadcasePlayMessage(this, 0, ByteBuffer.wrap(amfBytes), targetEncoding);
	    
    	long timecode = Math.max(getAudioTC(), getVideoTC());

	    RequestFunction rf = new RequestFunction();
	    rf.setSize(amfBytes.length);
	    rf.setSrc(getSrc());
	    // Plain messages use type 18 and encoded ones type 15, matching processSendDirectMessages.
	    rf.setType(targetEncoding == 0 ? 18 : 15);
	    rf.setTimecode(timecode);
	    rf.setWmsNumber(0);
	    rf.addData(amfBytes, 0, amfBytes.length);

	    handleCallback(rf);
	}

	/**
	 * Clears the open flag before closing the player, then runs the reset hook last.
	 */
	public void close()
	{
		isOpen = false;		
		if (player != null)
			player.close();
		reset();
	}
	
	public boolean isOpen()
	{
		return isOpen;
	}

	public void setOpen(boolean isOpen)
	{
		this.isOpen = isOpen;
	}

	public FastPlaySettings getFastPlaySettings() 
	{
		return fastPlaySettings;
	}

	public void setFastPlaySettings(FastPlaySettings fastPlaySettings) 
	{
		this.fastPlaySettings = fastPlaySettings;
	}

	public void clearFastPlaySettings() 
	{
		this.fastPlaySettings = null;
	}

	/**
	 * These settings lock on the instance itself rather than on lock.
	 */
	public boolean isReceiveAudio() 
	{
		synchronized(this)
		{
			return receiveAudio;
		}
	}

	public void setReceiveAudio(boolean receiveAudio) 
	{
		synchronized(this)
		{
			this.receiveAudio = receiveAudio;
		}
	}

	public boolean isReceiveVideo() 
	{
		synchronized(this)
		{
			return receiveVideo;
		}
	}

	public void setReceiveVideo(boolean receiveVideo) 
	{
		synchronized(this)
		{
			this.receiveVideo = receiveVideo;
		}
	}

	public int getReceiveVideoFPS() 
	{
		synchronized(this)
		{
			return receiveVideoFPS;
		}
	}

	public void setReceiveVideoFPS(int receiveVideoFPS) 
	{
		synchronized(this)
		{
			this.receiveVideoFPS = receiveVideoFPS;
		}
	}
	
	public INetConnection getNetConnection() 
	{
		return netConnection;
	}

	public void setNetConnection(INetConnection netConnection) 
	{
		this.netConnection = netConnection;
	}

	/**
	 * Only messages whose first element has type 2 are dispatched, with the value read as the
	 * handler name. A message with no matching callback, or with another type in front, is
	 * ignored.
	 */
	public void handleCallback(RequestFunction function)
	{
		AMFDataList callMsg = function.getMessage();
		AMFData objData = callMsg.get(0);
		if (objData.getType()==2)
		{
			String objStr = (String)objData.getValue();
			IMediaStreamCallback callback = callbacks.get(objStr);
			if(callback != null)
			{
				callback.onCallback(this, function, callMsg);
			}
		}
	}
	
	public void unregisterCallback(String alias)
	{
		callbacks.remove(alias);
	}

	public void registerCallback(String alias, IMediaStreamCallback callback)
	{
		callbacks.put(alias, callback);
	}

	/**
	 * Removes whatever callback is stored under the fixed key; the argument is not consulted. The
	 * play-status pair below works the same way.
	 */
	public void unregisterOnStatus(IMediaStreamCallback callback)
	{
		unregisterCallback(FileChunk.valueOf(66 - 30, ""));
	}

	public void registerOnStatus(IMediaStreamCallback callback)
	{
		registerCallback(Base64.insert("", 202 / 45), callback);
	}

	public void unregisterOnPlayStatus(IMediaStreamCallback callback)
	{
		unregisterCallback(FileChunk.valueOf(47 * 39, ""));
	}

	public void registerOnPlayStatus(IMediaStreamCallback callback)
	{
		registerCallback(FileChunk.valueOf(-18 - 60, ""), callback);
	}

	public void addVideoH264SEIListener(IMediaStreamH264SEINotify h264SEIListener)
	{
		synchronized (h264SEIListeners) 
		{
			h264SEIListeners.add(h264SEIListener);
		}
	}

	public void removeVideoH264SEIListener(IMediaStreamH264SEINotify h264SEIListener)
	{
		synchronized (h264SEIListeners) 
		{
			h264SEIListeners.remove(h264SEIListener);
		}
	}

	public boolean isVideoH264SEIListenerEmpty()
	{
		synchronized (h264SEIListeners) 
		{
			return h264SEIListeners.size() <= 0;
		}
	}
	
	/**
	 * Listeners are copied under the set's lock and called outside it, so a listener can add or
	 * remove listeners during notification without a ConcurrentModificationException.
	 */
	public void notifyVideoH264Packet(AMFPacket packet, H264SEIMessages h264SEIMessages)
	{
		List<IMediaStreamH264SEINotify> actionList = new ArrayList<IMediaStreamH264SEINotify>();
		synchronized (h264SEIListeners) 
		{
			actionList.addAll(h264SEIListeners);
		}
		
		for(IMediaStreamH264SEINotify listener : actionList)
			listener.onVideoH264Packet(this, packet, h264SEIMessages);
	}
	
	public void addClientListener(IMediaStreamActionNotify actionListener)
	{
		synchronized (actionListeners) 
		{
			actionListeners.add(actionListener);
		}
	}

	/**
	 * Stored in the same set as plain listeners; the instanceof checks in the notify methods route
	 * the extended callbacks to them.
	 */
	public void addClientListener(IMediaStreamActionNotify2 actionListener)
	{
		synchronized (actionListeners) 
		{
			actionListeners.add(actionListener);
		}
	}

	public void addClientListener(IMediaStreamActionNotify3 actionListener)
	{
		synchronized (actionListeners) 
		{
			actionListeners.add(actionListener);
		}
	}

	public void removeClientListener(IMediaStreamActionNotify actionListener)
	{
		synchronized (actionListeners) 
		{
			actionListeners.remove(actionListener);
		}
	}

	public void removeClientListener(IMediaStreamActionNotify2 actionListener)
	{
		synchronized (actionListeners) 
		{
			actionListeners.remove(actionListener);
		}
	}

	public void removeClientListener(IMediaStreamActionNotify3 actionListener)
	{
		synchronized (actionListeners) 
		{
			actionListeners.remove(actionListener);
		}
	}

	/**
	 * Each notify method follows the same pattern: copy the set under its lock, then call every
	 * listener outside it.
	 */
	public void notifyActionPlay(String streamName, double offset, double len, int playTransition)
	{
		ArrayList<IMediaStreamActionNotify> actionList = null;
		synchronized (actionListeners) 
		{
			actionList = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		for(IMediaStreamActionNotify listener : actionList)
			listener.onPlay(this, streamName, offset, len, playTransition);
	}

	public void notifyActionPause(boolean isPause, long timeCode)
	{
		ArrayList<IMediaStreamActionNotify> actionList = null;
		synchronized (actionListeners) 
		{
			actionList = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		for(IMediaStreamActionNotify listener : actionList)
			listener.onPause(this, isPause, timeCode);
	}

	/**
	 * Only listeners that implement IMediaStreamActionNotify2 receive this call; plain listeners
	 * are skipped.
	 */
	public void notifyActionPauseRaw(boolean isPause, long timeCode)
	{
		ArrayList<IMediaStreamActionNotify> actionList = null;
		synchronized (actionListeners) 
		{
			actionList = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		for(IMediaStreamActionNotify listener : actionList)
			if (listener instanceof IMediaStreamActionNotify2)
				((IMediaStreamActionNotify2)listener).onPauseRaw(this, isPause, timeCode);
	}

	public void notifyActionSeek(double offset)
	{
		ArrayList<IMediaStreamActionNotify> actionList = null;
		synchronized (actionListeners) 
		{
			actionList = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		for(IMediaStreamActionNotify listener : actionList)
			listener.onSeek(this, offset);
	}

	public void notifyActionPublish(String streamName, boolean isRecord, boolean isAppend)
	{
		ArrayList<IMediaStreamActionNotify> actionList = null;
		synchronized (actionListeners) 
		{
			actionList = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		for(IMediaStreamActionNotify listener : actionList)
			listener.onPublish(this, streamName, isRecord, isAppend);
	}

	public void notifyActionUnPublish(String streamName, boolean isRecord, boolean isAppend)
	{
		ArrayList<IMediaStreamActionNotify> actionList = null;
		synchronized (actionListeners) 
		{
			actionList = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		for(IMediaStreamActionNotify listener : actionList)
		{
			listener.onUnPublish(this, streamName, isRecord, isAppend);
		}
	}

	public void notifyActionOnMetaData(AMFPacket metaDataPacket)
	{
		ArrayList<IMediaStreamActionNotify> actionList = null;
		synchronized (actionListeners) 
		{
			actionList = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		for(IMediaStreamActionNotify listener : actionList)
			if (listener instanceof IMediaStreamActionNotify2)
				((IMediaStreamActionNotify2)listener).onMetaData(this, metaDataPacket);
	}

	public void notifyActionOnCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		ArrayList<IMediaStreamActionNotify> actionList = null;
		synchronized (actionListeners) 
		{
			actionList = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		// Only listeners that implement IMediaStreamActionNotify3 receive codec-info calls.
		for(IMediaStreamActionNotify listener : actionList)
			if (listener instanceof IMediaStreamActionNotify3)
				((IMediaStreamActionNotify3)listener).onCodecInfoVideo(this, codecInfoVideo);
	}

	public void notifyActionOnCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		ArrayList<IMediaStreamActionNotify> actionList = null;
		synchronized (actionListeners) 
		{
			actionList = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		for(IMediaStreamActionNotify listener : actionList)
			if (listener instanceof IMediaStreamActionNotify3)
				((IMediaStreamActionNotify3)listener).onCodecInfoAudio(this, codecInfoAudio);
	}

	public void notifyActionStop()
	{
		ArrayList<IMediaStreamActionNotify> actionList = null;
		synchronized (actionListeners) 
		{
			actionList = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		for(IMediaStreamActionNotify listener : actionList)
			listener.onStop(this);
	}
	
	public IOPerformanceCounter getMediaIOPerformance()
	{
		return mediaIOPerformance;
	}
	
	/**
	 * Each increment delegates to the shared counter and returns whatever the counter returns.
	 */
	public long incrementMediaOutBytes(long c, long packets)
	{
		return mediaIOPerformance.incrementMessagesOut(c, packets);
	}
	
	public long incrementMediaLossBytes(long c, long packets)
	{
		return mediaIOPerformance.incrementMessagesLoss(c, packets);
	}

	public long incrementMediaInBytes(long c)
	{
		return mediaIOPerformance.incrementMessagesIn(c);
	}

	public boolean isClustered()
	{
		return isClustered;
	}
	
	public void setClustered(boolean isClustered)
	{
		this.isClustered = isClustered;
	}
	
	/**
	 * Joins the virtual host name, application name, a marker chosen by isPlay, the application
	 * instance name and the stream name. Needs parent and its virtual host to be present.
	 */
	public String getCacheName()
	{
		return parent.getVHost().getName()+""+parent.getAppName()+""+
			(isPlay ? FileChunk.valueOf(59 * 19, "") : Base64.insert("", 385 / 82))+""+parent.getAppInstanceName()+""+name;
	}
	
	public void startPublishing()
	{
	}
	
	public void stopPublishing()
	{
	}

	/**
	 * File lookups go through the application instance's stream file mapper, passing this stream
	 * so the mapper can use its name and settings.
	 */
	public File getStreamFileForWrite()
	{
		return parent.getAppInstance().getStreamFileMapper().streamToFileForWrite(this);
	}
	
	public File getStreamFileForWrite(String rootPath, String name, String ext)
	{
		return parent.getAppInstance().getStreamFileMapper().streamToFileForWrite(this, rootPath, name, ext);
	}

	public File getStreamFileForRead()
	{
		return parent.getAppInstance().getStreamFileMapper().streamToFileForRead(this);
	}

	public File getStreamFileForRead(String rootPath, String name, String ext)
	{
		return parent.getAppInstance().getStreamFileMapper().streamToFileForRead(this, rootPath, name, ext);
	}

	public AMFObj getRespAMFAudioObj()
	{
		if (client != null)
		{
			return client.getRespAMFAudioObj(this);
		}

		return null;
	}

	public AMFObj getRespAMFVideoObj()
	{
		if (client != null)
		{
			return client.getRespAMFVideoObj(this);
		}

		return null;
	}

	/**
	 * Falls back to the client's response object for channel 3 when the client has none for this
	 * stream. Without a client all three getters return null.
	 */
	public AMFObj getRespAMFDataObj()
	{
		if (client != null)
		{
			AMFObj obj = client.getRespAMFDataObj(this);

			if (obj == null)
				obj = client.getResponseAMFObj(3);

			return obj;
		}

		return null;
	}
	
	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	/**
	 * Elapsed milliseconds are divided by 1000, so 2500 ms is logged as 2.5 seconds.
	 */
	public void updateLoggingDuration()
	{
		WMSLoggerFactory.putGlobalLogValue(FileChunk.valueOf(19 * 29, ""), new Double(elapsedTime.getTime() / 1000.0));	
	}
	
	/**
	 * Removes thirteen global log values, each under its own fixed key.
	 */
	public void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.valueOf(83 - 81, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.valueOf(51 * 15, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 33 * 41));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.valueOf(45 * 31, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.valueOf(-12 - 3, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 524 / 173));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.valueOf(11 * 61, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 41 * 23));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.valueOf(80 + 50, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.valueOf(249 / 47, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.valueOf(175 / 34, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.valueOf(-12 - -10, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.valueOf(1436 / 236, ""));
	}
	
	/**
	 * Publishes byte counters, src and name, then builds a uri from the client uri plus the name
	 * when the name is not empty. When a query string is present it is logged under two keys and
	 * appended to the uri; otherwise those two keys are removed. queryStr must not be null because
	 * its length is read.
	 */
	public void updateLoggingValues()
	{
		WMSLoggerFactory.putGlobalLogValue(FileChunk.valueOf(27 * 51, ""), new Long(mediaIOPerformance.getMessagesOutBytes()));
		WMSLoggerFactory.putGlobalLogValue(FileChunk.valueOf(54 + 25, ""), new Long(mediaIOPerformance.getMessagesInBytes()));
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", -30 - -52), getSrc());
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 278 / 79), getName());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.valueOf(117 + 31, ""), getName());
		
		IClient client = getClient();
		String name = getName();
		if (name == null) name = "";
		String uri = (client == null ? "" : client.getUri());
		uri = uri+(name.length() > 0 ? ""+getName() : "");

		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 4 + 22), uri);

		if (queryStr.length() > 0)
		{
			WMSLoggerFactory.putGlobalLogValue(FileChunk.valueOf(27 * 45, ""), queryStr);
			WMSLoggerFactory.putGlobalLogValue(FileChunk.valueOf(671 / 105, ""), queryStr);
			uri = uri+""+queryStr;
		}
		else
		{
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.valueOf(17 - 41, ""));
			WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 61 * 15));
		}
		
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 76 + 59), uri);

		// A playing stream also lets its player add its own values.
		if (isPlay() && player != null)
			player.updateLoggingValues();
	}
	
	public String getExt() 
	{
		return ext;
	}

	public void setExt(String ext) 
	{
		this.ext = ext;
	}

	/**
	 * Only a playing stream with a player reports a length or size; all other cases give 0.
	 */
	public double length()
	{
		double length = 0;
		
		if (isPlay && player != null)
			length = player.length();
			
		return length;
	}

	public long size()
	{
		long size = 0;
		
		if (isPlay && player != null)
			size = player.size();
			
		return size;
	}

	/**
	 * Deletes the file mapped for reading when it exists; exceptions are logged and not rethrown.
	 */
	public void clear()
	{
		File f = getStreamFileForRead();
		if (f != null && f.exists())
		{
			try
			{
				f.delete();
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(MediaStream.class).error(FileChunk.valueOf(25 * 39, "")+ex.toString());
			}
		}
	}

    public boolean isSendPlayStopLogEvent()
    {
		return sendPlayStopLogEvent;
	}

	public void setSendPlayStopLogEvent(boolean sendPlayStopLogEvent)	
	{
		this.sendPlayStopLogEvent = sendPlayStopLogEvent;
	}	

	public boolean isSendRecordStopLogEvent()
	{
		return sendRecordStopLogEvent;
	}

	public void setSendRecordStopLogEvent(boolean sendRecordStopLogEvent)	
	{
		this.sendRecordStopLogEvent = sendRecordStopLogEvent;
	}	

	public boolean isSendPublishStopLogEvent()
	{
		return sendPublishStopLogEvent;
	}

	public void setSendPublishStopLogEvent(boolean sendPublishStopLogEvent)	
	{
		this.sendPublishStopLogEvent = sendPublishStopLogEvent;
	}

	/**
	 * Subclasses define how publishing starts and how buffered data is trimmed.
	 */
	public abstract void publish();		                                         

	public abstract void trim();
	
	/**
	 * Returns four flags in the order read, write, audio sample and video sample. For each, an
	 * empty access string grants access; otherwise the string is split into entries, each trimmed,
	 * blank ones skipped, and access is granted when streamName starts with any entry. Example:
	 * entries a and b with stream bcd gives true. client and streamName must not be null.
	 */
	public boolean[] getAccess(IClient client, String streamName)
	{
		boolean[] access = new boolean[4];
		
		String readAccess = client.getStreamReadAccess();
		String writeAccess = client.getStreamWriteAccess();
		String audioSampleAccess = client.getStreamAudioSampleAccess();
		String videoSampleAccess = client.getStreamVideoSampleAccess();
		
		String[] readAccessList = null;
		String[] writeAccessList = null;
		String[] audioSampleAccessList = null;
		String[] videoSampleAccessList = null;
		String readAccessStr;
		String writeAccessStr;
		String sampleAccessStr;

		// read access
		if (readAccess.equals(""))
		{
			access[0] = true;
		}
		else if (!readAccess.equals(""))
		{
			access[0] = false;
			readAccessList = readAccess.split(FileChunk.valueOf(1080 / 191, ""));
			for(int i=0;i<readAccessList.length;i++)
			{
				readAccessStr = readAccessList[i].trim();
				if (readAccessStr.length() > 0)
				{
					if (streamName.startsWith(readAccessStr))
					{
						access[0] = true;
						break;
					}
				}
			}
		}
		else
		{
			access[0] = false;
		}

		// write access
		if (writeAccess.equals(""))
		{
			access[1] = true;
		}
		else if (!writeAccess.equals(""))
		{
			access[1] = false;
			writeAccessList = writeAccess.split(FileChunk.valueOf(15 * 9, ""));
			for(int i=0;i<writeAccessList.length;i++)
			{
				writeAccessStr = writeAccessList[i].trim();
				if (writeAccessStr.length() > 0)
				{
					if (streamName.startsWith(writeAccessStr))
					{
						access[1] = true;
						break;
					}
				}
			}
		}
		else
		{
			access[1] = false;
		}

		// audio sample access
		if (audioSampleAccess.equals(""))
		{
			access[2] = true;
		}
		else if (!audioSampleAccess.equals(""))
		{
			access[2] = false;
			audioSampleAccessList = audioSampleAccess.split(Base64.insert("", 23 * 43));
			for(int i=0;i<audioSampleAccessList.length;i++)
			{
				sampleAccessStr = audioSampleAccessList[i].trim();
				if (sampleAccessStr.length() > 0)
				{
					if (streamName.startsWith(sampleAccessStr))
					{
						access[2] = true;
						break;
					}
				}
			}
		}
		else
		{
			access[2] = false;
		}

		// video sample access
		if (videoSampleAccess.equals(""))
		{
			access[3] = true;
		}
		else if (!videoSampleAccess.equals(""))
		{
			access[3] = false;
			videoSampleAccessList = videoSampleAccess.split(FileChunk.valueOf(-22 - -32, ""));
			for(int i=0;i<videoSampleAccessList.length;i++)
			{
				sampleAccessStr = videoSampleAccessList[i].trim();
				if (sampleAccessStr.length() > 0)
				{
					if (streamName.startsWith(sampleAccessStr))
					{
						access[3] = true;
						break;
					}
				}
			}
		}
		else
		{
			access[3] = false;
		}
		
		return access;
	}
	
	public IMediaStreamMetaDataProvider getMetaDataProvider() 
	{
		return metaDataProvider;
	}
	
	public void setMetaDataProvider(IMediaStreamMetaDataProvider metaDataProvider) 
	{
		this.metaDataProvider = metaDataProvider;
	}
	
	public int getHeaderSize()
	{
		return headerSize;
	}
	
	public void setHeaderSize(int headerSize)
	{
		this.headerSize = headerSize;
	}
	
	/**
	 * Defaults for streams that keep no codec configuration packets: lookups return null and adds
	 * are ignored.
	 */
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
	
	public RTPStream getRTPStream() 
	{
		return rtpStream;
	}
	
	public void setRTPStream(RTPStream rtpStream) 
	{
		this.rtpStream = rtpStream;
	}

	public IHTTPStreamerSession getHTTPStreamerSession() 
	{
		return httpStreamerSession;
	}
	
	public void setHTTPStreamerSession(IHTTPStreamerSession httpStreamerSession) 
	{
		this.httpStreamerSession = httpStreamerSession;
	}

	public void flush()
	{
	}

	public String getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}
	
	public void setLiveStreamPacketizerList(String streamPacketizers)
	{
		liveStreamPacketizerList = streamPacketizers;
	}
	
	public String getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}
	
	public void setLiveStreamTranscoderList(String streamTranscoders)
	{
		liveStreamTranscoderList = streamTranscoders;
	}
	
	public ILiveStreamPacketizer getLiveStreamPacketizer(String name)
	{
		return null;
	}

	/**
	 * Client id followed by src, so stream 3 of client 7 gives 73; without a client only src is
	 * used.
	 */
	public String getUniqueStreamIdStr()
	{
		if (client != null)
			return client.getClientId()+""+src;
		
		return src+"";
	}
	
	public ElapsedTimer getElapsedTime()
	{
		return elapsedTime;
	}

	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}

	public void setLiveStreamPacketizer(String streamPacketizer)
	{
		liveStreamPacketizer = streamPacketizer;
	}

	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}

	public void setLiveStreamRepeater(String streamRepeater)
	{
		liveStreamRepeater = streamRepeater;
	}
	
	/**
	 * Stores packetizer and repeater names and forwards them to the player when one is attached.
	 */
	public void initLiveStreamRepeating(String name, String type)
	{
		liveStreamPacketizer = name;
		liveStreamRepeater = type;
		
		if (player != null)
			player.initLiveStreamRepeating(name, type);
	}
	
	/**
	 * Default codec ids are -1 and the setters ignore their argument.
	 */
	public int getPublishVideoCodecId()
	{
		return -1;
	}
	
	public void setPublishVideoCodecId(int publishVideoCodecId)
	{
	}
	
	public int getPublishAudioCodecId()
	{
		return -1;
	}
	
	public void setPublishAudioCodecId(int publishAudioCodecId)
	{
	}

	/**
	 * Defaults to ready for any combination of flags.
	 */
	public boolean isPublishStreamReady(boolean isRecord, boolean isAppend)
	{
		return true;
	}
	
	/**
	 * Prefixes the stream name with the application instance's context string when there is an
	 * instance.
	 */
	public String getContextStr()
	{
		String contextStr = "";
		contextStr = getName();
		IApplicationInstance appInst = parent.getAppInstance();
		if (appInst != null)
			contextStr = appInst.getContextStr()+""+contextStr;
		return contextStr;
	}
	
	public boolean isMediaCasterPlay()
	{
		return isMediaCasterPlay;
	}

	public void setMediaCasterPlay(boolean isMediaCasterPlay)
	{
		this.isMediaCasterPlay = isMediaCasterPlay;
	}
	
	public boolean isMergeOnMetadata()
	{
		return mergeOnMetadata;
	}

	public void setMergeOnMetadata(boolean mergeOnMetadata)
	{
		this.mergeOnMetadata = mergeOnMetadata;
	}

	public String getDvrRecorder()
	{
		return dvrRecorder;
	}

	public void setDvrRecorder(String dvrRecorder)
	{
		this.dvrRecorder = dvrRecorder;
	}

	public String getDvrRepeater()
	{
		return dvrRepeater;
	}

	public void setDvrRepeater(String dvrRepeater)
	{
		this.dvrRepeater = dvrRepeater;
	}

	/**
	 * Same pattern as initLiveStreamRepeating, but forwarded to the DVR player.
	 */
	public void initDvrRepeating(String name, String type)
	{
		dvrRecorder = name;
		dvrRepeater = type;
		
		if (dvrPlayer != null)
			dvrPlayer.initLiveStreamRepeating(name, type);
	}

	public String getDvrRecorderList()
	{
		return dvrRecorderList;
	}

	public void setDvrRecorderList(String dvrRecorderList)
	{
		this.dvrRecorderList = dvrRecorderList;
	}

	/**
	 * Returns null when the map has not been created yet or holds no entry under that name;
	 * getLiveStreamDvr does the same lookup.
	 */
	public ILiveStreamDvrRecorder getDvrRecorder(String name)
	{
		synchronized(dvrLock)
		{
			ILiveStreamDvrRecorder ret = null;

			if (dvrMap != null)
				ret = dvrMap.get(name);
			return ret;
		}
	}

	/**
	 * Not locked itself; every caller must already hold dvrLock.
	 */
	private final void initDvrMap()
	{
		if (dvrMap == null)
			dvrMap = new HashMap<String, ILiveStreamDvrRecorder>();
	}

	/**
	 * Returns a new map copied under dvrLock, so callers can iterate or change it without
	 * affecting the stream's map.
	 */
	public Map<String, ILiveStreamDvrRecorder> getLiveStreamDvrs()
	{
		Map<String,ILiveStreamDvrRecorder> ret = new HashMap<String,ILiveStreamDvrRecorder>();
		synchronized(dvrLock)
		{
			if (dvrMap != null)
				ret.putAll(dvrMap);
		}
		return ret;
	}

	public ILiveStreamDvrRecorder getLiveStreamDvr(String name)
	{
		synchronized(dvrLock)
		{
			ILiveStreamDvrRecorder ret = null;

			if (dvrMap != null)
				ret = dvrMap.get(name);
			return ret;
		}
	}

	/**
	 * Returns the removed recorder, or null when none existed.
	 */
	public ILiveStreamDvrRecorder removeDvrRecorder(String nameRev)
	{
		ILiveStreamDvrRecorder recorder = null;
		synchronized(dvrLock)
		{
			if (dvrMap != null)
				recorder = dvrMap.remove(nameRev);
		}
		return recorder;
	}

	/**
	 * The map is created on first put under the same lock that readers take.
	 */
	public void putDvrRecorder(String nameRev, ILiveStreamDvrRecorder recorder)
	{
		synchronized(dvrLock)
		{
			initDvrMap();
			dvrMap.put(nameRev, recorder);
		}
	}

	/**
	 * Not locked itself; every caller must already hold transcoderLock.
	 */
	private final void initTranscoderMap()
	{
		if (transcoderMap == null)
			transcoderMap = new HashMap<String, ILiveStreamTranscoder>();
	}

	/**
	 * A copy taken under transcoderLock, so changes to the result do not reach the stream.
	 */
	public Map<String, ILiveStreamTranscoder> getLiveStreamTranscoders()
	{
		Map<String,ILiveStreamTranscoder> ret = new HashMap<String,ILiveStreamTranscoder>();
		synchronized(transcoderLock)
		{
			if (transcoderMap != null)
				ret.putAll(transcoderMap);
		}
		return ret;
	}

	public ILiveStreamTranscoder getLiveStreamTranscoder(String name)
	{
		synchronized(transcoderLock)
		{
			ILiveStreamTranscoder ret = null;

			if (transcoderMap != null)
				ret = transcoderMap.get(name);
			return ret;
		}
	}

	/**
	 * Returns the removed transcoder, or null when the map is absent or holds no entry under that
	 * name.
	 */
	public ILiveStreamTranscoder removeLiveStreamTranscoder(String nameRev)
	{
		ILiveStreamTranscoder transcoder = null;
		synchronized(transcoderLock)
		{
			if (transcoderMap != null)
				transcoder = transcoderMap.remove(nameRev);
		}
		return transcoder;
	}

	public void putLiveStreamTranscoder(String nameRev, ILiveStreamTranscoder transcoder)
	{
		synchronized(transcoderLock)
		{
			initTranscoderMap();
			transcoderMap.put(nameRev, transcoder);
		}
	}
	
	public boolean isTranscodeResult() {
		return isTranscodeResult;
	}

	public void setTranscodeResult(boolean isTranscodeResult) {
		this.isTranscodeResult = isTranscodeResult;
	}
	
	public long getTss() {
		return tss;
	}

	public void setTss(long tss) {
		this.tss = tss;
	}

}
