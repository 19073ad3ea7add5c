/*
 * Keeps one logical RTP/RTSP stream together: its RTP tracks, the server IMediaStream that carries
 * its media, and the settings that shape its SDP and transport. Each getAppInstance call finds the
 * application instance by name through the RTP session's virtual host, and the first successful
 * lookup also loads the per-stream RTP properties. A typical path is createStream to build the
 * backing stream (plus a file reader for non-live content), then describe to write the SDP text
 * and create tracks, then play or record to start media, then idle for play steps and the session
 * timeout, and finally shutdown to release everything. Most mutable state is guarded by
 * streamLock, which is also handed to the RTP player. Timeout bookkeeping uses timeoutLock, and
 * repeater acquisition synchronizes on the repeater name list. startPlayback returns early without
 * a backing stream and builds RTP-Info from the tracks, so createStream and describe are expected
 * to run before play or record.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.CodecConfigInfoUtils;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.RTPMulticastTransport;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.rtsp.RTSPCore;
import com.lanteza.wms.rtsp.RTSPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.stream.rtp.MediaStreamRTPPlay;
import com.lanteza.wms.stream.rtp.RTPPlayer;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.IoSession;

/**
 * 
 * A RTPStream instance is a logical stream within an application instance. It wraps
 * an IMediaStream together with its RTP tracks (individual audio or video tracks, or
 * a single stream track that carries both).
 * 
 */
public class RTPStream
{
	/**
	 * Location codes stored in RTSPExtraLine.type. describe appends each extra line to the session
	 * part of the SDP (STREAM), to the audio media section (AUDIO) or to the video media section
	 * (VIDEO). VIDEO lines also go into the single section written for MPEG-TS output.
	 */
	public static final int SDPLOCATION_STREAM = 0;
	public static final int SDPLOCATION_AUDIO = 1;
	public static final int SDPLOCATION_VIDEO = 2;
	
	/**
	 * Values for the mode field. startPlayback copies its requested mode only while mode is still
	 * MODE_UNKNOWN, so the first play or record call fixes the mode unless setMode changes it
	 * later.
	 */
	public static final int MODE_UNKNOWN = 0;
	public static final int MODE_PLAY = 1;
	public static final int MODE_PUBLISH = 2;
	
	/**
	 * Values for avSyncMethod. avSyncNameToId maps configuration names onto them, and
	 * isAVSyncNonSR is true for SYSTEMCLOCK and RTPTIMECODE but false for SENDERREPORT and
	 * UNKNOWN.
	 */
	public static final int AVSYNCMETHODS_UNKNOWN = 0;
	public static final int AVSYNCMETHODS_SENDERREPORT = 1;
	public static final int AVSYNCMETHODS_SYSTEMCLOCK = 2;
 	public static final int AVSYNCMETHODS_RTPTIMECODE = 3;

	public static final String STREAMINFO_SESSIONPROTOCOLVERSION = "";
	public static final String STREAMINFO_SESSIONPORIGIN = "";
	public static final String STREAMINFO_SESSIONNAME = "";
	public static final String STREAMINFO_SESSIONINFORMATION = "";
	public static final String STREAMINFO_SESSIONURI = "uri";
	public static final String STREAMINFO_SESSIONEMAILADDRESS = "";
	public static final String STREAMINFO_SESSIONPHONENUMBER = "";
	public static final String STREAMINFO_SESSIONCONNECTIONDATA = "";
	public static final String STREAMINFO_SESSIONBANDWIDTH = "";
	public static final String STREAMINFO_SESSIONTIMING = "";
	public static final String STREAMINFO_SESSIONREPEATTIMES = "";
	public static final String STREAMINFO_SESSIONTIMEZONES = "";
	public static final String STREAMINFO_SESSIONATTRIBUTES = "";	
	
	/**
	 * Public tracks keyed by track id. describe and switchSetupToMPEGTS fill this map, and
	 * RTP-Info, pause, announce, WMS attach/detach and shutdown all work over it. Adding a track
	 * whose id is already present replaces the earlier track.
	 */
	private Map<String, RTPTrack> tracks = new HashMap<String, RTPTrack>();
	/**
	 * Separate track set read only by getMetadataPacket, which prefers it whenever it is
	 * non-empty. clearTracks and shutdown leave it untouched.
	 */
	private Map<String, RTPTrack> internalTracks = new HashMap<String, RTPTrack>();
	/**
	 * Maps an RTSP control path to a track id; a second entry for the same path overwrites the
	 * first.
	 */
	private Map<String, String> trackIds = new HashMap<String, String>();
	
	/**
	 * The owning RTP session. While this is null, getVHost returns null, and so getAppInstance
	 * resolves nothing.
	 */
	private RTPSession session = null;
	private RTPContext rtpContext = null;

	/**
	 * Backing media stream. createStream creates it and shutdown sets it back to null; both read
	 * and write it under streamLock.
	 */
	private IMediaStream stream = null;
	private String streamId = null;
	/**
	 * Monitor for most mutable fields here. createStream also hands it to the RTP player, so the
	 * player and this object serialize on the same lock.
	 */
	private Object streamLock = new Object();
	/**
	 * Loaded from the RTP properties in initProperties; this class only stores and returns it.
	 */
	private boolean resyncAudioVideoOnSR = false;
	
	/**
	 * Free-form key/value pairs that getMetadataPacket copies into the stream info object of the
	 * metadata packet, skipping entries whose value is null.
	 */
	private Map<String, String> streamInfo = new HashMap<String, String>();
	/**
	 * Copied into a nested object inside the metadata packet's stream info object, again skipping
	 * null values.
	 */
	private Map<String, String> streamAttributes = new HashMap<String, String>();
	/**
	 * Ids of tracks whose media has already triggered a metadata packet. checkSendMetadata
	 * consults this set and resetSentMetadataFlag empties it.
	 */
	private Set<String> sentMetadataTracks = new HashSet<String>();
	
	private String streamType = null;
	private String host = null;
	private String outHost = null;
	/**
	 * Defaults come from helper calls with fixed arguments. getAppInstance looks up the
	 * application and the instance by these two names, so both must hold the real names before
	 * anything can be resolved.
	 */
	private String appName = Base64.insert("", 11 * 21);
	private String appInstanceName = FileChunk.valueOf(5 * 9, "");
	private String streamName = Base64.insert("", -56 - -54);
	private String streamNameLogging = Base64.insert("", 7 * 49);
	private String streamExt = FileChunk.valueOf(-51 - -44, "");
	private String streamQueryStr = "";

	/**
	 * Null means no bind address. setRTSPBindIpAddress turns an empty string into null, so both
	 * cases are stored the same way.
	 */
	private String rtspBindIpAddress = null;
	/**
	 * Connection and origin address defaults. initProperties replaces them with the application
	 * instance values and then with any RTP property overrides, and describe writes them into the
	 * SDP.
	 */
	private String rtspConnectionIpAddress = FileChunk.valueOf(40 - -64, "");
	private String rtspConnectionAddressType = Base64.insert("", 3 - -25);
	private String rtspOriginIpAddress = Base64.insert("", 49 - -17);
	private String rtspOriginAddressType = Base64.insert("", 35 - 3);
	private boolean rtspAlwaysUseSdpPorts = false;

	/**
	 * Stays -1 until a caller sets it through the setter.
	 */
	private long streamSessionId = -1;
	private long streamSessionVersion = -1;
	private String streamSessionIp = null;
	private boolean checkSSRC = true;
	private boolean checkIpAddr = false;
	
	/**
	 * getUDPTransport creates this lazily and keeps it for the stream's lifetime; shutdown unbinds
	 * it and clears the reference.
	 */
	private IUDPTransport udpTransport = null;

	/**
	 * Sender reports are the default. createStream replaces this with the application instance
	 * setting, and the first start of a stream with at most one track switches it to the system
	 * clock.
	 */
	private int avSyncMethod = AVSYNCMETHODS_SENDERREPORT;
	/**
	 * Copied from the application instance in createStream; this class only stores and returns it.
	 */
	private int maxRTCPWaitTime = 10000;
	
	/**
	 * MPEG-TS identifiers and bitrates. -1 or null means no caller has set the value.
	 */
	private int mpegtsVideoPID = -1;
	private int mpegtsAudioPID = -1;
	private int mpegtsAudioBitrate = -1;
	private int mpegtsVideoBitrate = -1;
	private String mpegtsAudioLanguage = null;
	private int mpegtsProgramID = -1;
	private boolean rtsp = false;
	private boolean rtspPull = false;
	
	/**
	 * Holds one of the MODE_ constants; see startPlayback for how it is fixed.
	 */
	private int mode = MODE_UNKNOWN;
	private String transportMode = null;

	/**
	 * Wall-clock anchor taken at construction. getNormalizedNTPTimecode maps the first media
	 * timecode it sees, kept in startTimecode (-1 until then), onto this instant.
	 */
	private long startSystemTimeMillis = System.currentTimeMillis();
	private long startTimecode = -1;
	
	/**
	 * Repeater state, guarded by the monitor of repeaterStreamNames. repeaterLocked lets
	 * lockRepeaterStreams act only once, and mediaCasterStreamItems holds what it acquired so
	 * unlockRepeaterStreams can release it.
	 */
	private List<String> repeaterStreamNames = new ArrayList<String>();
	private List<MediaCasterStreamItem> mediaCasterStreamItems = new ArrayList<MediaCasterStreamItem>();
	private boolean repeaterLocked = false;
	/**
	 * Becomes true once initProperties has run to the end, so later getAppInstance calls skip
	 * reloading.
	 */
	private boolean propertiesLoaded = false;
	/**
	 * Milliseconds. Once a live published stream is older than this, isPublishStreamReady reports
	 * it ready even without audio and video packets. Zero or less turns the time limit off.
	 */
	private int publishStreamTimeout = 10000;
	
	/**
	 * Class name of an optional IRTPMetadataProvider. When it is set, sendMetadata creates a
	 * provider on each send instead of using getMetadataPacket.
	 */
	private String metadataProviderClassName = null;
	/**
	 * describe sets mpegtsOut from the transport setting, the RTP destination or forceMPEGTSOut;
	 * forceRTSPInterleaved comes from the properties.
	 */
	private boolean mpegtsOut = false;
	private boolean forceRTSPInterleaved = false;
	
	/**
	 * Whether isPublishStreamReady must see an audio packet (or a video packet).
	 * lockRepeaterStreams may replace both from media caster properties.
	 */
	private boolean waitForAudio = true;	// default true
	private boolean waitForVideo = true;	// default true
	
	private String rtspSessionName = null;
	private String rtspSessionDescription = null;
	/**
	 * Extra SDP lines kept in insertion order, duplicates included; describe places each one
	 * according to its type.
	 */
	private List<RTSPExtraLine> rtspExtraLines = new ArrayList<RTSPExtraLine>();
	
	/**
	 * Loaded from the properties; the accessors read and write it under streamLock.
	 */
	private boolean sendSDESEvents = true;
	
	/**
	 * Next interleave channel to hand out; getAutoAllocateInterleavePorts advances it by 2 on each
	 * call.
	 */
	private int nextInterleavePort = 0;
	/**
	 * Decides where media comes from: live streams are looked up by name in the instance's stream
	 * map, others are read through mediaReader. initProperties may set it from the stream type
	 * definition.
	 */
	private boolean live = false;
	
	/**
	 * File reader for non-live streams. createStream creates it when createMediaReader is true,
	 * and shutdown closes and clears it.
	 */
	private IMediaReader mediaReader = null;
	private boolean createMediaReader = true;
	
	/**
	 * Milliseconds without activity before idle closes the RTSP connection; zero or less disables
	 * the check. The touch fields below are guarded by timeoutLock, not by streamLock.
	 */
	private int rtspSessionTimeout = 90000;
	private boolean rtpIgnoreProfileLevelId = false;
	private int rtspMaximumPendingWriteBytes = 0;
	private long touchCount = 0;
	private Object timeoutLock = new Object();
	private long lastTouchCount = -1;
	private long lastTouchTime = -1;
	
	/**
	 * Starts true. startPlayback clears it and pause sets it again.
	 */
	private boolean paused = true;
	/**
	 * startPlayback sets this when an already started stream is played again without a media seek;
	 * in this class it is otherwise only read and written through its accessors.
	 */
	private boolean resetPlayStream = false;
	private boolean streamStarted = false;
	/**
	 * VOD timecodes in milliseconds: the playback start after a seek, the last position (set equal
	 * to the start at that point), and a play length that is kept only when the requested end
	 * matches the file duration.
	 */
	private long vodStartTimeTC = 0;
	private long vodLastTimeTC = 0;
	private long vodPlayLen = 0;
	/**
	 * When set, media is pushed to this destination. describe then takes ports and multicast
	 * addresses from it, startPlayback skips seeking and RTP-Info, and idle does not drive the
	 * player.
	 */
	private RTPDestination rtpDestination = null;
	
	/**
	 * Language value that describe writes into the SDP; the default comes from a helper call.
	 */
	private String sdpLang = Base64.insert("", 100 - 19);
	/**
	 * Values read from the RTP properties in initProperties; this class only stores and returns
	 * them.
	 */
	private int udpManagedDeliveryDelay = 0;
	private int udpManagedDeliveryCount = 0;
	private boolean forceMPEGTSOut = false;
	private boolean blockUDPOut = false;
	
	/**
	 * Create an RTP stream within the given RTP context.
	 * 
	 * @param rtpContext
	 * @param streamId
	 */
	public RTPStream(RTPContext rtpContext, String streamId)
	{
		// Only the context and the id are set here. The session, names, mode and tracks come later
		// through setters, and getAppInstance resolves nothing until the session and the names are
		// in place.
		this.rtpContext = rtpContext;
		this.streamId = streamId;
	}
	
	public RTPContext getRTPContext()
	{
		return rtpContext;
	}
	
	/**
	 * Exposed so callers can synchronize on the same monitor that guards this stream's state.
	 */
	public Object getStreamLock()
	{
		return streamLock;
	}
	
	/**
	 * Sets the back-reference before inserting the track; a track with an existing id replaces the
	 * previous one.
	 */
	public void addTrack(RTPTrack track)
	{
		synchronized(streamLock)
		{
			track.setStream(this);
			tracks.put(track.getTrackId(), track);
		}
	}
	
	/**
	 * Returns null when no track has the id. The removed track keeps its back-reference to this
	 * stream.
	 */
	public RTPTrack removeTrack(String trackId)
	{
		RTPTrack track = null;
		
		synchronized(streamLock)
		{
			track = tracks.remove(trackId);
		}
		
		return track;
	}
	
	/**
	 * Works like addTrack but fills the internal set that only getMetadataPacket reads.
	 */
	public void addTrackInternal(RTPTrack track)
	{
		synchronized(streamLock)
		{
			track.setStream(this);
			internalTracks.put(track.getTrackId(), track);
		}
	}
	
	public RTPTrack removeTrackInternal(String trackId)
	{
		RTPTrack track = null;
		
		synchronized(streamLock)
		{
			track = internalTracks.remove(trackId);
		}
		
		return track;
	}
	
	/**
	 * Empties only the public tracks; the internal tracks and the control-path map stay as they
	 * are.
	 */
	public void clearTracks()
	{
		synchronized(streamLock)
		{
			tracks.clear();
		}
	}

	/**
	 * Does nothing until createStream has created the backing stream.
	 */
	public void incrementMediaInBytes(long bytes)
	{
		synchronized(streamLock)
		{
			if (stream != null)
				stream.incrementMediaInBytes(bytes);
		}
	}
	
	public RTPTrack sloppyGetTrack(String trackName)
	{
		RTPTrack track = null;
		
		synchronized(streamLock)
		{
			for(RTPTrack testTrack : tracks.values())
			{
				if (trackName.endsWith(testTrack.getTrackId()))
				{
					track = testTrack;
				}
				else if (trackName.equalsIgnoreCase(testTrack.getTrackId()))
				{
					track = testTrack;
				}
				else		
					continue;
				
				break;
			}
		}
		
		return track;
	}

	/**
	 * Exact lookup by id; returns null when the id is absent.
	 */
	public RTPTrack getTrack(String trackId)
	{
		RTPTrack track = null;
		
		synchronized(streamLock)
		{
			track = tracks.get(trackId);
		}
		
		return track;
	}

	public void addTrackId(String controlPath, String trackId)
	{
		synchronized(streamLock)
		{
			trackIds.put(controlPath, trackId);
		}
	}

	public String getTrackId(String controlPath)
	{
		String trackId = null;
		
		synchronized(streamLock)
		{
			trackId = trackIds.get(controlPath);
		}
		
		return trackId;
	}

	/**
	 * Returns a copy of the ids, so callers can iterate without holding streamLock.
	 */
	public List<String> getTrackNames()
	{
		List<String> trackNames = new ArrayList<String>();
		
		synchronized(streamLock)
		{
			trackNames.addAll(tracks.keySet());
		}
		
		return trackNames;
	}

	public RTPSession getSession()
	{
		return session;
	}
	
	/**
	 * Not synchronized, although getVHost reads the session under streamLock.
	 */
	public void setSession(RTPSession session)
	{
		this.session = session;
	}
	
	public String getStreamId()
	{
		return streamId;
	}
	
	/**
	 * Returns null before createStream and after shutdown.
	 */
	public IMediaStream getStream()
	{
		IMediaStream stream = null;
		
		synchronized(streamLock)
		{
			stream = this.stream;
		}
		
		return stream;
	}
	
	/**
	 * Returns the first audio track in hash-map order, or null when there is none. getVideoTrack
	 * and getStreamTrack work the same way with their own type test.
	 */
	public RTPTrack getAudioTrack()
	{
		RTPTrack audioTrack = null;
		
		synchronized(streamLock)
		{
			for(RTPTrack track : tracks.values())
			{
				if (track.isAudio())
				{
					audioTrack = track;
					break;
				}
			}
		}
		
		return audioTrack;
	}

	public RTPTrack getVideoTrack()
	{
		RTPTrack videoTrack = null;
		
		synchronized(streamLock)
		{
			for(RTPTrack track : tracks.values())
			{
				if (track.isVideo())
				{
					videoTrack = track;
					break;
				}
			}
		}
		
		return videoTrack;
	}

	/**
	 * When a stream track exists, which is the case with MPEG-TS output, getRTPInfo skips its
	 * per-track packet lookup.
	 */
	public RTPTrack getStreamTrack()
	{
		RTPTrack streamTrack = null;
		
		synchronized(streamLock)
		{
			for(RTPTrack track : tracks.values())
			{
				if (track.isStreamTrack())
				{
					streamTrack = track;
					break;
				}
			}
		}
		
		return streamTrack;
	}
	
	public void addStreamInfo(String field, String value)
	{
		synchronized(streamLock)
		{
			streamInfo.put(field, value);
		}
	}

	public String getStreamInfo(String field)
	{
		String value = null;
		
		synchronized(streamLock)
		{
			value = streamInfo.get(field);
		}
		
		return value;
	}

	public void addStreamAttribute(String field, String value)
	{
		synchronized(streamLock)
		{
			streamAttributes.put(field, value);
		}
	}
	
	/**
	 * Copies the session reference under the lock and asks it for the host outside the lock.
	 * Returns null when no session is set.
	 */
	public IVHost getVHost()
	{
		IVHost vhost = null;
		
		RTPSession sessionLocal = null;
		
		synchronized(streamLock)
		{
			sessionLocal = session;
		}
		
		if (sessionLocal != null)
			vhost = sessionLocal.getVHost();
		
		return vhost;
	}

	public String getHost()
	{
		return host;
	}
	
	public void setHost(String host)
	{
		this.host = host;
	}

	/**
	 * Reads the field without taking streamLock.
	 */
	public boolean streamExists()
	{
		return stream != null;
	}
	
	/**
	 * Decides whether a published stream may be served yet. With no media caster type it is ready
	 * at once, with no application instance it is not, and a non-live stream is ready at once. For
	 * a live stream, the named stream must exist in the instance's stream map. It is then ready
	 * when it has outlived publishStreamTimeout, or when its own readiness check passes and the
	 * last-packet scan finds each packet kind that is waited for.
	 */
	public boolean isPublishStreamReady()
	{
		boolean active = false;
		
		String mediaCasterType = getMediaCasterType();
		
		if (mediaCasterType == null)
			active = true;
		else
		{
			IApplicationInstance appInstance = getAppInstance();
			if (appInstance != null)
			{
				boolean useStream = isLive();
				
				if (!useStream)
					active = true;
				else
				{
					IMediaStream streamSend = null;
					IMediaReader reader = null;
					
					if (useStream)
					{				
						streamSend = appInstance.getStreams().getStream(getStreamName());
						if (streamSend == null)
							return active;
					}
					else
					{
						reader = mediaReader;
						if (reader == null)
							return active;
					}

					// The stream's elapsed time is compared with publishStreamTimeout, whose
					// default is 10000. Past that limit the stream is accepted without checking
					// packets.
					if (publishStreamTimeout > 0 && streamSend.getElapsedTime().getTime() > publishStreamTimeout)
						active = true;
					else
					{
						if (streamSend.isPublishStreamReady(waitForAudio, waitForVideo))
						{
							AMFPacket[] packetTypes = (useStream ? getLastPacketsByType(streamSend) : getLastPacketsByType(reader, -1.0));
							AMFPacket audioPacket = packetTypes[0];
							AMFPacket videoPacket = packetTypes[1];
							
							// Ready unless a wanted packet is missing. With waitForAudio true,
							// waitForVideo false and only a video packet found, active is false.
							// With both flags false, it is true whatever was found.
							active = !((waitForAudio && audioPacket == null) || (waitForVideo && videoPacket == null));
						}
					}
				}
			}
		}
		
		return active;
	}

	/**
	 * Acquires media caster repeater items for the given names, at most once per stream. The media
	 * caster definition and the wait flags are read first. Each name is then acquired under the
	 * media caster stream map's write lock, and the items are kept for unlockRepeaterStreams.
	 * Errors during acquisition are logged, and the lock is released in finally.
	 */
	public void lockRepeaterStreams(List<String> streamNames)
	{
		synchronized(repeaterStreamNames)
		{
			if (repeaterLocked)
				return;
	
			// Set before any check, so a call that finds no media caster type or definition still
			// uses up the one attempt.
			repeaterLocked = true;

			String mediaCasterType = getMediaCasterType();
			if (mediaCasterType == null)
				return;
	
			IApplicationInstance appInstance = getAppInstance();
			IVHost vhost = appInstance.getVHost();
			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
			
			MediaCasterItem mediaCasterItemDef = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterType);
	
			// Name conversion is on only when a definition exists and its boolean property is
			// true; the property defaults to false.
			boolean convertNameFlag = mediaCasterItemDef != null && mediaCasterItemDef.getProperties().getPropertyBoolean(Base64.insert("", 19 - -64), false);
			if (mediaCasterItemDef == null)
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).warn(FileChunk.valueOf(17 * 45, "") + mediaCasterType);
			else
			{
				// Each wait flag is read first from the media caster definition and then from the
				// instance's media caster properties. The instance value wins when both set it,
				// and the current value is the fallback.
				waitForAudio = mediaCasterItemDef.getProperties().getPropertyBoolean(Base64.insert("", 9 * 17), waitForAudio);
				waitForAudio = appInstance.getMediaCasterProperties().getPropertyBoolean(FileChunk.valueOf(122 - 53, ""), waitForAudio);
	
				waitForVideo = mediaCasterItemDef.getProperties().getPropertyBoolean(FileChunk.valueOf(118 + 107, ""), waitForVideo);
				waitForVideo = appInstance.getMediaCasterProperties().getPropertyBoolean(Base64.insert("", 47 * 59), waitForVideo);
	
				// The write lock is held across all acquisitions, so the map sees them as one
				// step.
				WMSReadWriteLock lock = mediaCasterStreams.getLock();
				lock.writeLock().lock();
				try
				{
					for(String streamName : streamNames)
					{
						if (convertNameFlag)
						{
							// When conversion is on, each converted name also becomes this
							// stream's name, so with several names the last converted one is kept.
							streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
							setStreamName(streamName);
						}
					
						// Null results are not stored, so unlockRepeaterStreams releases only what
						// was actually acquired.
						MediaCasterStreamItem mediaCasterStreamItem = mediaCasterStreams.acquire(streamName, mediaCasterItemDef);
						if (mediaCasterStreamItem != null)
							mediaCasterStreamItems.add(mediaCasterStreamItem);
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(FileChunk.valueOf(32 - 30, "") + e.toString());
				}
				finally
				{
					lock.writeLock().unlock();
				}

				// Logged after the lock is released, once per requested name, whether or not
				// acquisition succeeded.
				for(String streamName : streamNames)
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(FileChunk.valueOf(46 - -9, "") + streamName);
			}
		}
	}
	
	/**
	 * Releases the acquired repeater items under the media caster stream map's write lock and logs
	 * their media caster ids afterwards. Returns early when nothing was locked or acquired, or
	 * when the application instance can no longer be found. repeaterLocked stays set, so
	 * lockRepeaterStreams does not run again.
	 */
	public void unlockRepeaterStreams()
	{
		synchronized(repeaterStreamNames)
		{
			if (!repeaterLocked || mediaCasterStreamItems.size() <= 0)
				return;
			
			IApplicationInstance appInstance = getAppInstance();

			if (appInstance == null)
				return;
			
			List<String> mediaCasterIds = new ArrayList<String>();
			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
			WMSReadWriteLock lock = mediaCasterStreams.getLock();
			lock.writeLock().lock();
			try
			{
				for(MediaCasterStreamItem mediaCasterStreamItem : mediaCasterStreamItems)
				{
					// Null entries are skipped. An exception from a release ends the loop and is
					// logged, and the lock is still released in finally.
					if (mediaCasterStreamItem == null)
						continue;
					
					mediaCasterStreamItem.release();
					mediaCasterIds.add(mediaCasterStreamItem.getMediaCasterId());
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.insert("", -13 - -21) + e.toString());
			}
			finally
			{
				lock.writeLock().unlock();
			}

			for (String mediaCasterId : mediaCasterIds)
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(FileChunk.valueOf(56 + 71, "") + mediaCasterId);
		}
	}
	
	/**
	 * Finds the media caster type. The stream's own type, or the instance default when it has
	 * none, selects a stream type definition. That definition's property supplies a default, which
	 * the instance's stream properties may override. Returns null when there is no instance or no
	 * definition, or when neither source sets the value.
	 */
	public String getMediaCasterType()
	{
		String mediaCasterType = null;
		
		IApplicationInstance appInstance = getAppInstance();
		if (appInstance != null)
		{
			String streamType = getStreamType();
			if (streamType == null)
				streamType = appInstance.getStreamType();
			
			StreamItem streamItemDef = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
			if (streamItemDef != null)
			{
				String streamItemMediaCasterType = streamItemDef.getProperties().getPropertyStr(Base64.insert("", 972 / 174), mediaCasterType);
				mediaCasterType = appInstance.getStreamProperties().getPropertyStr(Base64.insert("", 103 + 107), streamItemMediaCasterType);
			}
		}
		
		return mediaCasterType;
	}

	/**
	 * Creates a reader picked by the stream extension through the vhost's reader factory. It is
	 * initialized with the instance's storage path and the stream name, and opened when autoOpen
	 * is true. Any exception is logged. A reader already returned by the factory is still returned
	 * when init or open threw, and null comes back when the factory found none.
	 */
	private final IMediaReader createMediaReader(IApplicationInstance appInstance, IMediaStream stream, String streamName, String streamExt, boolean autoOpen)
	{
		IMediaReader mediaReader = null;
		
		try
		{
			IVHost vhost = appInstance.getVHost();
			
			String mediaReaderName = streamExt;
			mediaReader = MediaReaderFactory.getInstance(appInstance, vhost.getMediaReaders(), mediaReaderName);
			
			if (mediaReader != null)
			{
				String mediaPathStr = appInstance.getStreamStoragePath();

				mediaReader.init(appInstance, stream, streamExt, mediaPathStr, streamName);

				if (autoOpen)
					mediaReader.open(mediaPathStr, streamName);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.valueOf(113 - 37, "") + e.toString());
		}

		return mediaReader;
	}
	
	/**
	 * Create the IMediaStream backing this RTP stream, if it does not exist yet.
	 * 
	 * @param status
	 * @return true if a new stream was created, false otherwise.
	 */
	public boolean createStream(RTPRequestStatus status)
	{
		// Stays false unless this call created the stream. A second call, a missing instance or a
		// failure all return false.
		boolean success = false;
		
		try
		{
			synchronized(streamLock)
			{
				// Checked under streamLock, so concurrent callers create at most one backing
				// stream.
				if (stream == null)
				{
					// getAppInstance also runs initProperties, so the live flag and
					// createMediaReader used below are already loaded.
					IApplicationInstance appInstance = getAppInstance();
					if (appInstance != null)
					{
						// The sync method and the RTCP wait time are refreshed from the instance
						// each time a stream is created.
						setAVSyncMethod(appInstance.getRTPAVSyncMethod());
						setMaxRTCPWaitTime(appInstance.getRTPMaxRTCPWaitTime());
						MediaStreamMap streamMap = appInstance.getStreams();
						int streamIndex = streamMap.getNextStreamIndex();
						String inStreamType = getStreamType();
						if (inStreamType == null)
							inStreamType = appInstance.getStreamType();
						// Any mode other than publish, MODE_UNKNOWN included, replaces the
						// configured type with a fixed one.
						if (!isModePublish())
							inStreamType = FileChunk.valueOf(5 * 55, "");
						
						// The stream has no client connection. This RTP stream owns it, and
						// shutdown removes it from the map.
						stream = streamMap.getStreamClientless(streamIndex, inStreamType);
						
						if (stream != null)
						{
							// The back-reference is set first. Then, if the stream's player is an
							// RTP player, that player is made to lock on streamLock.
							stream.setRTPStream(this);
							RTPPlayer rtpPlayer = getRTPPlayer();
							if (rtpPlayer != null)
								rtpPlayer.setLock(streamLock);
							
							appInstance.getModFunctions();
							
							// Global log values are set before the info log, so the entry carries
							// the vhost, application and instance names.
							WMSLoggerFactory.putGlobalLogValue(FileChunk.valueOf(48 + 79, ""), appInstance.getVHost().getName());						
							WMSLoggerFactory.putGlobalLogValue(FileChunk.valueOf(204 / 56, ""), appInstance.getApplication().getName());						
							WMSLoggerFactory.putGlobalLogValue(FileChunk.valueOf(346 / 60, ""), appInstance.getName());						

							WMSLoggerFactory.getLogger(null).info(null, stream, Base64.insert("", 45 + 46), "", 200, Base64.insert("", 43 * 31) + inStreamType + Base64.insert("", -39 - -18) + streamIndex);
										
							// A reader is created and opened only for non-live streams and only
							// when createMediaReader allows it; live media comes from the stream
							// map instead.
							if (createMediaReader && !isLive())			// only create a reader for non-live streams
								mediaReader = createMediaReader(appInstance, stream, getStreamName(), getStreamExt(), true);
							
							success = true;	//stream created
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.valueOf(19 + 74, "") + e.toString());
			e.printStackTrace();
		}
		
		return success;
	}

	/**
	 * Shutdown this RTP stream: releases the repeater streams, shuts down all tracks
	 * and closes the media reader, the stream and the UDP transport.
	 * 
	 * @param status
	 */
	public void shutdown(RTPRequestStatus status)
	{
		// Repeater items are released first and outside streamLock, because unlockRepeaterStreams
		// takes its own monitor and looks up the instance.
		unlockRepeaterStreams();
		
		try
		{
			synchronized(streamLock)
			{
				// copy resource frags to local vars
				List<RTPTrack> localTracks = new ArrayList<RTPTrack>();
				localTracks.addAll(tracks.values());
				
				// Copies the resources into locals so each can still be closed after the fields
				// are reset at the end.
				IMediaReader mediaReaderLocal = mediaReader;
				IMediaStream streamLocal = stream;
				IUDPTransport udpTransportLocal = udpTransport;
				IApplicationInstance appInstanceLocal = getAppInstance();
				
				// logMsg is built from the local copies and added to every error below, so each
				// error shows what was still held.
				String logMsg = Base64.insert("", 109 + 63) + mediaReaderLocal + FileChunk.valueOf(-44 - 58, "") + streamLocal + FileChunk.valueOf(177 / 37, "") + udpTransportLocal + FileChunk.valueOf(110 - 88, "") + appInstanceLocal + "";
				
				//close tracks
				for(RTPTrack track : localTracks)
				{
					try
					{
						// Each track is shut down in its own try, so one failure does not stop the
						// others.
						track.shutdown(status);
					}
					catch (Exception ex1)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.valueOf(186 / 52, "") + logMsg + Base64.insert("", 1228 / 230) + ex1.toString());
					}
				}
				
				if (mediaReaderLocal != null)
				{
					//close reader
					try
					{
						// The reader is closed before the stream it feeds.
						mediaReaderLocal.close();
					}
					catch (Exception ex2)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.insert("", 1232 / 225) + logMsg + Base64.insert("", 59 * 27) + ex2.toString());
					}
				}

				if (streamLocal != null)
				{
					try
					{
						if (appInstanceLocal != null)
						{
							WMSLoggerFactory.putGlobalLogValue(FileChunk.valueOf(1204 / 175, ""), appInstanceLocal.getVHost().getName());
							WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 74 + 69), appInstanceLocal.getApplication().getName());
							WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 883 / 202), appInstanceLocal.getName());													
						}

						if (streamLocal.isPlay())
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, streamLocal, FileChunk.valueOf(56 + 9, ""), "", 200, streamLocal.getName());
						else
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, streamLocal, Base64.insert("", 63 * 43), "", 200, streamLocal.getName());
					}
					catch (Exception ex3)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.valueOf(61 - 38, "") + logMsg + Base64.insert("", -34 - 45) + ex3.toString());
					}
	
					try
					{
						// The stream is closed first. A publish-side stream then goes through
						// publish() and stopPublishing(), while a play stream is removed from the
						// instance's play-stream registry.
						streamLocal.close();
						
						if (!streamLocal.isPlay())
						{
							streamLocal.publish();
							streamLocal.stopPublishing();
						}
						else if (appInstanceLocal != null)
						{
							appInstanceLocal.removePlayStreamByName(streamLocal);
						}
				
						//fire stop/unpublish events
						if (streamLocal.isPlay())
						{
				    		// The stop event is sent once per play: the flag is cleared before
				    		// notifying, and startPlayback sets it again on each play.
				    		if (streamLocal.isSendPlayStopLogEvent())
				    		{
								streamLocal.setSendPlayStopLogEvent(false);
								streamLocal.notifyActionStop();
				    		}
						}
						else
							streamLocal.notifyActionUnPublish(streamLocal.getName(), streamLocal.isRecord(), streamLocal.isAppend());
					}
					catch (Exception ex4)
					{
						// Reports the top stack frame of the root cause, or of the exception
						// itself when it has no cause, to locate the failure.
						Throwable cause = ex4;
						if (ex4.getCause() != null)
							cause = ex4.getCause();
						String callingClassMethod = FileChunk.valueOf(45 * 13, "");
						StackTraceElement[] stackTraceElements = cause.getStackTrace();
						if (stackTraceElements != null && stackTraceElements.length > 0)
							callingClassMethod = stackTraceElements[0].getClassName() + "" + stackTraceElements[0].getMethodName() + "" + stackTraceElements[0].getFileName() + "" + stackTraceElements[0].getLineNumber()+ "";
						
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.insert("", 24 - 11) + logMsg + "" + callingClassMethod + Base64.insert("", -59 - -7) + ex4.toString());
					}
					
					try
					{
						// Removal from the stream map comes last, after close and events, using
						// the stream's source id.
						if (appInstanceLocal != null)
							appInstanceLocal.getStreams().removeStream(streamLocal.getSrc());
					}
					catch (Exception ex5)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.insert("", 27 * 55) + logMsg + Base64.insert("", 52 - -53) + ex5.toString());
					}
				}
				
				try
				{
					// The transport is unbound even when no stream existed.
					if (udpTransportLocal != null)
						udpTransportLocal.unbindAll();
				}
				catch (Exception ex6)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.valueOf(91 - 83, "") + logMsg + Base64.insert("", 20 - 1) + ex6.toString());
				}
				
				// After this reset, streamExists is false and createStream can build a new stream.
				// Internal tracks, the session and the loaded properties are kept.
				mediaReader = null;
				stream = null;
				udpTransport = null;
				tracks.clear();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.insert("", -7 - -2) + e.toString());
		}
	}


	/**
	 * Loads per-stream settings once. Values from the application instance come first, and the
	 * instance's RTP properties then override them. Each property is read with the current value
	 * as its default, so an absent property keeps the earlier value. The flag is checked again
	 * inside streamLock so two callers do not both load. It is set only at the end, so a load that
	 * throws is retried on the next getAppInstance call.
	 */
	public void initProperties(IApplicationInstance appInstance)
	{
		IVHost vhost = appInstance.getVHost();

		if (appInstance == null || propertiesLoaded)
			return;
		
		try
		{
			synchronized(streamLock)
			{
				if (propertiesLoaded)
					return;
				
				WMSProperties properties = appInstance.getRTPProperties();

				// initialize from VHost/app
				setRTSPBindIpAddress(appInstance.getRTSPBindIpAddress());
				setRTSPConnectionIpAddress(appInstance.getRTSPConnectionIpAddress());
				setRTSPConnectionAddressType(appInstance.getRTSPConnectionAddressType());
				setRTSPOriginIpAddress(appInstance.getRTSPOriginIpAddress());
				setRTSPOriginAddressType(appInstance.getRTSPOriginAddressType());
				
				// initialize from app instance RTP properties
				setRTSPBindIpAddress(properties.getPropertyStr(Base64.insert("", 20 + 4), getRTSPBindIpAddress()));
				setRTSPConnectionIpAddress(properties.getPropertyStr(FileChunk.valueOf(119 + 89, ""), getRTSPConnectionIpAddress()));
				setRTSPConnectionAddressType(properties.getPropertyStr(Base64.insert("", -25 - -61), getRTSPConnectionAddressType()));
				setRTSPOriginIpAddress(properties.getPropertyStr(FileChunk.valueOf(25 * 19, ""), getRTSPOriginIpAddress()));
				setRTSPOriginAddressType(properties.getPropertyStr(Base64.insert("", 47 * 19), getRTSPOriginAddressType()));
					
				// Published-stream timeout, metadata provider class, MPEG-TS and transport
				// options; each falls back to the field's current value.
				publishStreamTimeout = properties.getPropertyInt(FileChunk.valueOf(1174 / 211, ""), publishStreamTimeout);
				metadataProviderClassName = properties.getPropertyStr(FileChunk.valueOf(9 * 23, ""), metadataProviderClassName);
				forceMPEGTSOut = properties.getPropertyBoolean(Base64.insert("", 5 * 27), forceMPEGTSOut);
				forceRTSPInterleaved = properties.getPropertyBoolean(Base64.insert("", 24 + 17), forceRTSPInterleaved);
				udpManagedDeliveryDelay = properties.getPropertyInt(FileChunk.valueOf(-24 - 32, ""), udpManagedDeliveryDelay);
				udpManagedDeliveryCount = properties.getPropertyInt(Base64.insert("", -22 - 12), udpManagedDeliveryCount);
				
				// Session name and description may contain variables, which describe expands
				// later.
				rtspSessionName = properties.getPropertyStr(Base64.insert("", 30 - 49), rtspSessionName);
				rtspSessionDescription = properties.getPropertyStr(Base64.insert("", 615 / 141), rtspSessionDescription);
				sendSDESEvents = properties.getPropertyBoolean(FileChunk.valueOf(37 * 5, ""), sendSDESEvents);
				createMediaReader = properties.getPropertyBoolean(FileChunk.valueOf(118 - 54, ""), createMediaReader);
				rtspAlwaysUseSdpPorts = properties.getPropertyBoolean(FileChunk.valueOf(3 * 41, ""), rtspAlwaysUseSdpPorts);
				rtpIgnoreProfileLevelId = properties.getPropertyBoolean(FileChunk.valueOf(29 * 5, ""), rtpIgnoreProfileLevelId);
				resyncAudioVideoOnSR = properties.getPropertyBoolean(FileChunk.valueOf(29 - -30, ""), resyncAudioVideoOnSR);
				blockUDPOut = properties.getPropertyBoolean(Base64.insert("", 62 - -7), blockUDPOut);

				// The pending-write limit and the session timeout come only from the instance, not
				// from the RTP properties.
				setRTSPMaximumPendingWriteBytes(appInstance.getRTSPMaximumPendingWriteBytes());
				setRTSPSessionTimeout(appInstance.getRTSPSessionTimeout());
		
				//update properties for live flag with stream type properties
				String inStreamType = getStreamType();
				if (inStreamType == null)
					inStreamType = appInstance.getStreamType();
				
				StreamItem streamItemDef = ((VHost)vhost).getStreamTypes().getStreamDef(inStreamType);
				
				if (streamItemDef != null)
				{
					WMSProperties streamItemProperties = streamItemDef.getProperties();
					
					// The live flag changes only when the stream type definition contains the
					// checked key. Otherwise it keeps its default of false or a value set earlier
					// through setLive.
					if (streamItemProperties.containsKey(Base64.insert("", 429 / 79)))
					{
						live = streamItemProperties.getPropertyBoolean(FileChunk.valueOf(94 - 92, ""), live);
					}
				}
				
				// Set last, so a failure above leaves the properties to be loaded again.
				propertiesLoaded = true;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.insert("", -63 - 31) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Resolves the application instance by appName and appInstanceName through the session's vhost
	 * on each call, holding the vhost application write lock during the lookup. A missing
	 * application is logged, and lookup errors are logged and give null. A found instance triggers
	 * initProperties, which only loads until one load has completed.
	 */
	public IApplicationInstance getAppInstance()
	{
		IApplicationInstance appInstance = null;
		
		IVHost vhost = getVHost();
		
		if (vhost != null && appName != null && appInstanceName != null)
		{
			WMSReadWriteLock lock = vhost.getApplicationLock();
			lock.writeLock().lock();
			try
			{
				IApplication app = vhost.getApplication(appName);
	
				if (app != null)
					appInstance = app.getAppInstance(appInstanceName);
				else
					WMSLoggerFactory.getLogger(RTPStream.class).warn(Base64.insert("", 13 - -59) + appName + FileChunk.valueOf(1225 / 237, ""));
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTPStream.class).error(Base64.insert("", -16 - 36) + e.toString());
			}
			finally
			{
				lock.writeLock().unlock();
			}
		}
		
		if (appInstance != null)
			initProperties(appInstance);

		return appInstance;
	}
	
	public boolean isPaused()
	{
		boolean pausedLocal = false;
		
		synchronized(streamLock)
		{
			pausedLocal = paused;
		}
		
		return pausedLocal;
	}
	
	/**
	 * Duration in seconds, from the reader's milliseconds: 95500 gives 95.5. Returns -1.0 when
	 * there is no reader or when the reader reports zero or less.
	 */
	public double getDuration()
	{
		double duration = -1.0;
		
		synchronized(streamLock)
		{
			if (mediaReader != null)
			{
				long mediaReaderDuration = mediaReader.getDuration();
				if (mediaReaderDuration > 0)
				{
					duration = (double)mediaReaderDuration / 1000.0;
				}
			}
		}
		
		return duration;
	}
	
	public boolean isResetPlayStream()
	{
		boolean resetPlayStreamLocal = false;
		
		synchronized(streamLock)
		{
			resetPlayStreamLocal = resetPlayStream;
		}
		
		return resetPlayStreamLocal;
	}
	
	public void setResetPlayStream(boolean resetPlayStream)
	{
		synchronized(streamLock)
		{
			this.resetPlayStream = resetPlayStream;
		}
	}
	
	/**
	 * Expects stream to be non-null. Returns the inner RTP player only when the stream's player is
	 * a MediaStreamRTPPlay, and null otherwise.
	 */
	private final RTPPlayer getRTPPlayer()
	{
		RTPPlayer rtpPlayer = null;
		
		IMediaStreamPlay streamPlayer = stream.getPlayer();
		if (streamPlayer != null && streamPlayer instanceof MediaStreamRTPPlay)
		{
			rtpPlayer = ((MediaStreamRTPPlay)streamPlayer).getInternalPlayer();
		}

		return rtpPlayer;
	}

	/**
	 * Shared by play and record. The result starts with the requested range and is returned
	 * unchanged when no stream exists. Under streamLock it fixes the mode and records or reuses
	 * the play range on the session. For plain playback it seeks the VOD reader and builds the
	 * RTP-Info header. It starts publishing or playing only on the first call, logs and fires the
	 * matching event, and marks the stream started.
	 */
	private final RTPStreamPlayResult startPlayback(RTPRequestStatus status, int modeLocal, double rangeStart, double rangeStop)
	{
		RTPStreamPlayResult streamPlayResult = new RTPStreamPlayResult();
		
		streamPlayResult.setRangeStart(rangeStart);
		streamPlayResult.setRangeStop(rangeStop);
		
		if (stream == null)
			return streamPlayResult;
		
		try
		{
			String rtpInfoStr = null;
			RTPInfo rtpInfo = null;
			
			synchronized(streamLock)
			{
				if (mode == RTPStream.MODE_UNKNOWN)
				{
					mode = modeLocal;
				}
				
				// A negative range start means no range was requested. On VOD that becomes a media
				// seek, which takes its start time from the first queued media packet instead of
				// seeking the reader. For example, rangeStart -1.0 with live false gives mediaSeek
				// true, while rangeStart 0.0 gives false.
				boolean mediaSeek = false;
				if (rangeStart < 0.0 && !isLive())
					mediaSeek = true;
				
				paused = false;
				// Playing an already started stream again, other than by a media seek, asks for
				// the play stream to be reset.
				if (streamStarted && !mediaSeek)
					resetPlayStream = true;

				IApplicationInstance appInstance = getAppInstance();
				String playName = null;
				boolean record = false;
				boolean append = stream.isAppend();

				MediaStreamMap streamMap = appInstance.getStreams();
				
				RTPSession sessionLocal = getSession();
				
				// Without a start, the result reports the range an earlier play stored on the
				// session; with one, the new range is stored there.
				if (rangeStart < 0.0)
				{
					streamPlayResult.setRangeStart(sessionLocal.getRTSPPlayRangeStart());
					streamPlayResult.setRangeStop(sessionLocal.getRTSPPlayRangeStop());
				}
				else
				{
					sessionLocal.setRTSPPlayRangeStart(rangeStart);
					sessionLocal.setRTSPPlayRangeStop(rangeStop);
				}
				
				// Seeking and RTP-Info apply only to playback that is not pushed to an RTP
				// destination.
				if (mode == RTPStream.MODE_PLAY && rtpDestination == null)
				{
					// Explicit range on VOD: the play length and the start timecode are reset to 0
					// before seeking.
					if (!isLive() && !mediaSeek)
					{
						vodPlayLen = 0;
						vodStartTimeTC = 0;
	
						IMediaReader mediaReaderLocal = getMediaReader();
						
						if (mediaReaderLocal != null)
						{
							if (rangeStart >= 0.0)
							{
								// Converts seconds to milliseconds with rounding: 12.3456 becomes
								// 12346.
								long seekMS = Math.round(rangeStart * 1000.0);
								long seekEndMS = Math.round(rangeStop * 1000.0);
								
								// The play length is taken only when the requested end is within 2
								// ms of the file duration. With a 60000 ms file, rangeStop 60.001
								// gives 60001 and is kept, while rangeStop 30.0 leaves vodPlayLen
								// at 0.
								if (seekEndMS > 0)
								{
									long readerDuration = mediaReaderLocal.getDuration();
									if (Math.abs(readerDuration - seekEndMS) <= 2)
										vodPlayLen = seekEndMS;
								}
								
								// A start of zero or less rewinds to the beginning, and so does a
								// null seek result; both leave vodStartTimeTC at 0.
								if (seekMS > 0)
								{
									PlaylistSeekResult seekResult = mediaReaderLocal.seek(seekMS, 3);

									if (seekResult == null)
									{
										vodStartTimeTC = 0;
										mediaReaderLocal.rewind();
									}
									else
									{
										long resultTC = 0;
										int seekResultType = 1;

										switch(seekResultType)
										{
											// Prefers the video position when the result has a
											// valid one, and otherwise uses the general stream
											// position and timecode. The chosen timecode becomes
											// vodStartTimeTC.
											case 1:
											{
												boolean hasVideoPos = false;
												if (seekResult.getVideoStreamPos() == null)
													hasVideoPos = false;
												else
													hasVideoPos = seekResult.getVideoStreamPos().isValid();
												
												if (hasVideoPos)
												{
													resultTC = seekResult.getResultVideoTimecode();
													mediaReaderLocal.setStreamPosition(seekResult.getVideoStreamPos());
												}
												else
												{
													resultTC = seekResult.getResultTimecode();
													mediaReaderLocal.setStreamPosition(seekResult.getStreamPos());
												}
												break;
											}
												
											case 3:
												resultTC = seekResult.getResultTimecode();
												mediaReaderLocal.setStreamPosition(seekResult.getStreamPos());
												break;
												
											case 4:
												resultTC = seekResult.getResultTimecode();
												mediaReaderLocal.setStreamPosition(seekResult.getStreamPos());
												break;

											default:
												break;
										}
										
										vodStartTimeTC = resultTC;
									}
								}
								else
								{
									vodStartTimeTC = 0;
									mediaReaderLocal.rewind();
								}
							}
							else
							{
								vodStartTimeTC = 0;
								mediaReaderLocal.rewind();
							}
						}
						
						// The last timecode starts equal to the start timecode.
						vodLastTimeTC = vodStartTimeTC;
					}
					
					// Sequence numbers default to 1 when the stream has no RTP player; otherwise
					// they continue from the player.
					int startVideoSeq = 1;
					int startAudioSeq = 1;
					
					RTPPlayer rtpPlayer = getRTPPlayer();
					if (rtpPlayer != null)
					{
						startVideoSeq = rtpPlayer.getNextVideoSequence();
						startAudioSeq = rtpPlayer.getNextAudioSequence();
					}
					// Peeks queued VOD packets with a growing window, 1000 ms, then 2000 ms, up to
					// 8000 ms, stopping at the first audio (type 8) or video (type 9) packet. That
					// packet's absolute timecode becomes the reported range start in seconds, the
					// RTP-Info base and the point where throttling is reset. If no such packet
					// appears in eight tries, no RTP-Info is set.
					if (mediaSeek)
					{
						long startTC = -1;						
						List<AMFPacket> rtpPacketQueue = null;
						int readAheadDuration = 1000;
						for(int i = 0; i < 8; i++)
						{
							int duration = readAheadDuration + i * 1000;
							rtpPacketQueue = (List<AMFPacket>)(List)rtpPlayer.peekVODPackets(this, duration);
							for(AMFPacket amfPacket : rtpPacketQueue)
							{
							    int packetType = amfPacket.getType();
							    // audio or video packet
							    if (packetType == 8 || packetType == 9)
							    {
							    	startTC = amfPacket.getAbsTimecode();
							    	break;
							    }
							}
							if (startTC >= 0)
								break;
						}
						
						if (startTC >= 0)
						{
							// adjust the range start to the first media packet
							double newRangeStart = (double)startTC / 1000.0;
							// A first packet at 4020 ms reports a range start of 4.02.
							streamPlayResult.setRangeStart(newRangeStart);
							
							rtpInfoStr = formatRTPInfo(startTC, startVideoSeq, startAudioSeq);
							rtpPlayer.resetVODThrottling(startTC);
						}
					}
					else
					{
						// Plain playback takes the RTP-Info from the packets found near
						// rangeStart. The RTPInfo object is kept so its sequence numbers can be
						// applied below.
						rtpInfo = getRTPInfo(rangeStart, startVideoSeq, startAudioSeq);
						if (rtpInfo != null)
							rtpInfoStr = rtpInfo.rtpInfo;
					}
					
					streamPlayResult.setRTPInfo(rtpInfoStr);
				}

				// Taken while streamLock is held, so code that locks both must take streamLock
				// first and the stream second.
				synchronized(stream)
				{
					// The stream itself is opened and started only on the first call; later calls
					// only log and notify.
					if (!streamStarted)
					{
						// Publishing: open the stream with record off and append kept from the
						// stream, set the names, notify the map, then start publishing.
						if (isModePublish())
						{
							stream.setOpen(true);
							stream.setRecord(record);
							stream.setAppend(append);
							stream.setName(streamName);
							stream.setExt(streamExt);
							stream.setQueryStr(streamQueryStr);
							
							streamMap.notifyPlayPublish(stream);
							
							stream.startPublishing();
						}
						else
						{
							// Playing: open the stream, mark it as play and playing, then reset,
							// interrupt and start the player when there is one.
							stream.setOpen(true);					
							stream.setPlay(true);
							stream.setName(streamName, playName, streamExt, streamQueryStr, 0, -1, 1);
							stream.setIsPlaying(true);
							IMediaStreamPlay streamPlayer = stream.getPlayer();
							if (streamPlayer != null)
							{
				            	streamPlayer.reset(true);
				            	streamPlayer.interruptPlay();
								streamPlayer.startPlay();
							}
						}
					}

					// Global log values are set before the log lines below.
					WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 47 * 21), appInstance.getVHost().getName());						
					WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 491 / 138), appInstance.getApplication().getName());						
					WMSLoggerFactory.putGlobalLogValue(FileChunk.valueOf(23 - 11, ""), appInstance.getName());						
	
					
					if (isModePublish())
					{
						getSession().updateLoggingValues();
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.valueOf(489 / 140, ""), "", 200, streamName);
						if (record)
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.valueOf(-38 - -20, ""), "", 200, streamName);
						getSession().clearLoggingValues();
						
						stream.notifyActionPublish(streamName, record, append);
					}
					else
					{
						// Playing a started VOD stream again is reported as a seek to
						// vodStartTimeTC. The first play, and any play of a live stream, notifies
						// a normal play.
						boolean seek = streamStarted && !isLive();

						getSession().updateLoggingValues();
						
						if (mediaSeek)
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.valueOf(55 * 21, ""), "", 200, streamName);
						else if (seek)
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.valueOf(25 - -13, ""), "", 200, streamName);
						else
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.insert("", 74 - 17), "", 200, streamName);
						
						getSession().clearLoggingValues();
						
						// Re-armed on every play, so shutdown can fire the stop event again.
						stream.setSendPlayStopLogEvent(true);
						// The RTP session is registered with the instance only on the first start.
						if (sessionLocal != null && !streamStarted)
							appInstance.registerPlayRTPSession(sessionLocal);
						
						if (seek)
							stream.notifyActionSeek(vodStartTimeTC);
						else
							stream.notifyActionPlay(streamName, 0, -1, 1);
					}
				}
				
				IMediaStream streamLocal = getStream();
				// Target sequence numbers come from the RTP-Info lookup. Each is applied only when
				// it is not negative and the player is an RTP player.
				if (rtpInfo != null && streamLocal != null)
				{
					IMediaStreamPlay streamPlayer = streamLocal.getPlayer();
					if (streamPlayer != null && streamPlayer instanceof MediaStreamRTPPlay)
					{
						if (rtpInfo.audioPacketSeq >= 0)
							((MediaStreamRTPPlay)streamPlayer).setRTPTargetAudioPacketSeq(rtpInfo.audioPacketSeq);
						if (rtpInfo.videoPacketSeq >= 0)
							((MediaStreamRTPPlay)streamPlayer).setRTPTargetVideoPacketSeq(rtpInfo.videoPacketSeq);
					}
				}
				
				// A stream with at most one track switches to system-clock A/V sync on its first
				// start, so isAVSyncNonSR is true from then on.
				if (tracks.size() <= 1 && !streamStarted)
					setAVSyncMethod(AVSYNCMETHODS_SYSTEMCLOCK);

				// From here on, later calls count as replays or seeks.
				streamStarted = true;
			}		
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.insert("", 3 - -36) + e.toString());
			e.printStackTrace();
		}
		
		return streamPlayResult;
	}
	
	/**
	 * Start the stream in recording mode.
	 * 
	 * @param status
	 */
	public RTPStreamPlayResult record(RTPRequestStatus status)
	{
		// -1.0 for both ends means no range was requested.
		return record(status, -1.0, -1.0);
	}

	/**
	 * Start the stream in recording mode.
	 * 
	 * @param status
	 */
	public RTPStreamPlayResult record(RTPRequestStatus status, double rangeStart, double rangeStop)
	{
		return startPlayback(status, RTPStream.MODE_PUBLISH, rangeStart, rangeStop);
	}

	/**
	 * Start the stream in playback mode. This also resumes
	 * playback of a paused stream.
	 * 
	 * @param status
	 */
	public RTPStreamPlayResult play(RTPRequestStatus status)
	{
		// Negative bounds mean no range. On VOD this takes the media-seek path, and the range
		// stored on the session is reported.
		return play(status, -1.0, -1.0);
	}
	
	/**
	 * Start the stream in playback mode. This also resumes
	 * playback of a paused stream.
	 * 
	 * @param status
	 */
	public RTPStreamPlayResult play(RTPRequestStatus status, double rangeStart, double rangeStop)
	{
		return startPlayback(status, RTPStream.MODE_PLAY, rangeStart, rangeStop);
	}

	/**
	 * Attach all tracks of this stream to the given WMS session.
	 * 
	 * @param session
	 */
	public void attachToWMSSession(RtmpSessionInfo session)
	{
		// Runs under streamLock and covers the public tracks only.
		synchronized(streamLock)
		{
			for(RTPTrack track : tracks.values())
			{
				track.attachToWMSSession(session);
			}
		}
	}
	
	/**
	 * Detach all tracks of this stream from the given WMS session.
	 * 
	 * @param session
	 */
	public void detachFromWMSSession(RtmpSessionInfo session)
	{
		synchronized(streamLock)
		{
			for(RTPTrack track : tracks.values())
			{
				track.detachFromWMSSession(session);
			}
		}
	}

	/**
	 * Pause stream playback.
	 * 
	 * @param status
	 */
	public void pause(RTPRequestStatus status)
	{
		// Marks the stream paused, logs when a stream exists, and pauses the public tracks one by
		// one until status reports a failure. Tracks after the failing one are not paused.
		try
		{
			synchronized(streamLock)
			{
				paused = true;
				IMediaStream streamLocal = getStream();
				if (streamLocal != null)
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, streamLocal, Base64.insert("", 54 + 118), "", 200, streamName);
				
				for(RTPTrack track : tracks.values())
				{
					track.pause(status);
					if (!status.isGood())
						break;
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.valueOf(110 + 69, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Announce every track, stopping at the first failure.
	 * @param status
	 */
	public void announce(RTPRequestStatus status)
	{
		// Not synchronized on streamLock; visits the public tracks in hash-map order.
		for(RTPTrack track : tracks.values())
		{
			track.announce(status);
			if (!status.isGood())
				break;
		}
	}

	public boolean isResyncAudioVideoOnSR()
	{
		return resyncAudioVideoOnSR;
	}

	public void setResyncAudioVideoOnSR(boolean resyncAudioVideoOnSR)
	{
		this.resyncAudioVideoOnSR = resyncAudioVideoOnSR;
	}

	/**
	 * Builds the AMF metadata packet: a data list of a name item and a mixed array holding
	 * per-track objects, codec values, sizes, rates and the stream info. Exceptions are logged and
	 * give null.
	 */
	public byte[] getMetadataPacket()
	{
		byte[] result = null;
		
		try
		{
			AMFDataMixedArray metaData = new AMFDataMixedArray();
			
			IMediaStream streamLocal = getStream();
			// Defaults are the FLV codec ids 10 (AAC) and 7 (H.264/AVC). Once a stream exists, the
			// published codec ids replace them.
			int audioCodecId = 10;
			int videoCodecId = 7;
			if (streamLocal != null)
			{
				audioCodecId = streamLocal.getPublishAudioCodecId();
				videoCodecId = streamLocal.getPublishVideoCodecId();
			}
			
			AMFDataArray tracksArray = new AMFDataArray();

			Collection<RTPTrack> tracksLocal = null;
			// Internal tracks take precedence whenever there are any.
			if (internalTracks.size() > 0)
				tracksLocal = internalTracks.values();
			else
				tracksLocal = tracks.values();
				
			for(RTPTrack track : tracksLocal)
			{
				AMFDataObj trackObj = new AMFDataObj(); 
				
				//General for audio and video
				trackObj.put(Base64.insert("", 9 + 55), new AMFDataItem(track.getTimescale()));
				
				trackObj.put(Base64.insert("", -31 - 5), new AMFDataItem(FileChunk.valueOf(96 - 64, "")));
				
				AMFDataArray sampleDescArray = new AMFDataArray();
					AMFDataObj sampleDescObj = new AMFDataObj();
					sampleDescObj.put(FileChunk.valueOf(-8 - -49, ""), new AMFDataItem(track.getSampleType()));
				sampleDescArray.add(sampleDescObj);
				trackObj.put(FileChunk.valueOf(-45 - 57, ""), sampleDescArray);
				
				// The bitrate is written divided by 1024, so 131072 becomes 128.
				int bitrate = track.getBitrate();				
				byte[] codecConfig = track.getCodecConfig();
				
				if (track.isAudio())
				{
					trackObj.put(FileChunk.valueOf(25 * 37, ""), "");
					
					int channelCount = track.getChannelCount();
					int sampleRate = track.getTimescale();
					
					// When a codec config is present it is written as hex. For AAC, the decoded
					// config replaces the track's channel count and sample rate.
					if (codecConfig != null)
					{						
						trackObj.put(FileChunk.valueOf(-34 - 13, ""), BufferUtils.encodeHexString(codecConfig));

						if (audioCodecId == 10)
						{
							AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
							if (aacFrame != null)
							{
								trackObj.put(Base64.insert("", 956 / 159), aacFrame.toString());
								channelCount = aacFrame.getChannels();
								sampleRate = aacFrame.getSampleRate();
							}
						}
					}
					
					String audioCodecStr = FLVUtils.audioCodecToMetaDataString(audioCodecId);
					
					// Written into the shared mixed array, so with several audio tracks the last
					// track's values are kept.
					metaData.put(FileChunk.valueOf(43 - 20, ""), new AMFDataItem(channelCount));
					metaData.put(FileChunk.valueOf(29 + 4, ""), new AMFDataItem(sampleRate));
					
					metaData.put(FileChunk.valueOf(-4 - -18, ""), new AMFDataItem(audioCodecStr));
					if (bitrate > 0)
						metaData.put(FileChunk.valueOf(32 - 17, ""), new AMFDataItem(bitrate / 1024));					
				}
				 
				if (track.isVideo())
				{
					trackObj.put(FileChunk.valueOf(-11 - -7, ""), "");

					String profileLevelId = null;
					String spropData = null;
					
					// Sizes come from the track. The parsed codec config replaces them only when
					// both display dimensions are zero or less, and the display size is also used
					// as the video size.
					int displayWidth = track.getDisplayWidth();
					int displayHeight = track.getDisplayHeight();
					int frameWidth = track.getFrameWidth();

					int frameHeight = track.getFrameHeight();
					int videoWidth = track.getDisplayWidth();
					int videoHeight = track.getDisplayHeight();
					double frameRate = 0;
					
					if (codecConfig != null)
					{
						// The config is split as AVCC to get the profile-level-id and parameter
						// sets. A config that does not split leaves both out.
						H264CodecConfigParts codecConfigParts = H264Utils.breakApartAVCC(codecConfig, 0, codecConfig.length);
						if (codecConfigParts != null)
						{
							profileLevelId = codecConfigParts.getProfileLevelIdStr();
							spropData = codecConfigParts.getSpropParameterSetsStr();
							
							trackObj.put(Base64.insert("", -38 + 62), profileLevelId);
							trackObj.put(FileChunk.valueOf(1268 / 214, ""), spropData);
						}
						
						ICodecConfigInfoVideo codecConfigInfoVideo = CodecConfigInfoUtils.parseCodecConfigInfoVideo(videoCodecId, codecConfig);
						if (codecConfigInfoVideo != null)
						{
							trackObj.put(Base64.insert("", 250 / 72), codecConfigInfoVideo.toString());
							
							// A track reporting 0x0 with a config that parses to 1280x720 writes
							// 1280x720; a track reporting 640x360 keeps 640x360.
							if (displayWidth <= 0 && displayHeight <= 0)
							{
								displayWidth = codecConfigInfoVideo.getDisplayWidth();
								displayHeight = codecConfigInfoVideo.getDisplayHeight();
								frameWidth = codecConfigInfoVideo.getFrameWidth();
								frameHeight = codecConfigInfoVideo.getFrameHeight();
								videoWidth = codecConfigInfoVideo.getDisplayWidth();
								videoHeight = codecConfigInfoVideo.getDisplayHeight();
							}
							
							frameRate = codecConfigInfoVideo.getFrameRate();
						}
					}
					
					String videoCodecStr = FLVUtils.videoCodecToMetaDataString(videoCodecId);
					metaData.put(FileChunk.valueOf(-36 - 40, ""), new AMFDataItem(videoCodecStr));

					// Sizes are written only when both display dimensions are positive.
					if (displayWidth > 0 && displayHeight > 0)
					{
						metaData.put(FileChunk.valueOf(53 - -8, ""), new AMFDataItem(displayWidth));
						metaData.put(Base64.insert("", 382 / 77), new AMFDataItem(displayHeight));
						
						metaData.put(FileChunk.valueOf(9 * 11, ""), new AMFDataItem(frameWidth));
						metaData.put(FileChunk.valueOf(152 / 40, ""), new AMFDataItem(frameHeight));
						
						metaData.put(FileChunk.valueOf(57 * 59, ""), new AMFDataItem(videoWidth));
						metaData.put(Base64.insert("", 119 + 111), new AMFDataItem(videoHeight));						
					}

					// The frame rate is written only when the config gave a positive one.
					if (frameRate > 0)
						metaData.put(Base64.insert("", 7 * 47), new AMFDataItem(frameRate));
					if (bitrate > 0)
						metaData.put(FileChunk.valueOf(39 * 11, ""), new AMFDataItem(bitrate / 1024));
				}
				
				tracksArray.add(trackObj);
			}

			metaData.put(Base64.insert("", 37 * 59), tracksArray);
			
			// streamInfo and streamAttributes are copied without streamLock, and the attributes
			// become a nested object inside the stream info object.
			AMFDataObj streamInfoObj = new AMFDataObj(); 
			Set<String> keys = streamInfo.keySet();
			for(String key : keys)
			{
				String value = streamInfo.get(key);
				if (value == null)
					continue;
				
				streamInfoObj.put(key, new AMFDataItem(value));
			}

			AMFDataObj attributesObj = new AMFDataObj();
			keys = streamAttributes.keySet();
			for(String key : keys)
			{
				String value = streamAttributes.get(key);
				if (value == null)
					continue;
				
				attributesObj.put(key, new AMFDataItem(value));
			}
			streamInfoObj.put(Base64.insert("", 39 * 43), attributesObj);
			
			metaData.put(FileChunk.valueOf(8 - -2, ""), streamInfoObj);
			
			AMFDataList dataList = new AMFDataList();
				dataList.add(new AMFDataItem(FileChunk.valueOf(29 * 9, "")));
				dataList.add(metaData);
			
			// Serialization runs inside the try, so a failure yields null and sendMetadata then
			// sends nothing.
			result = dataList.serialize();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.valueOf(4 - -45, "") + e.toString());
			e.printStackTrace();

			result = null;
		}
		
		return result;
	}
	
	/**
	 * Creates a new provider on each call through reflection, only when an application instance is
	 * found and a class name is configured. Any failure is logged and gives null, and the caller
	 * then falls back to getMetadataPacket.
	 */
	private final IRTPMetadataProvider createMetadataProvider()
	{
		IRTPMetadataProvider metadataProvider = null;
		
		if (getAppInstance() != null)
		{
			if (metadataProviderClassName != null)
			{
				try
				{					
					Class<?> classInst = Class.forName(metadataProviderClassName);
					if (classInst != null)
					{						
						metadataProvider = (IRTPMetadataProvider)classInst.newInstance();
						if (metadataProvider == null)
							WMSLoggerFactory.getLogger(RTPStream.class).warn(Base64.insert("", 1014 / 175) + metadataProviderClassName);
					}
					else
						WMSLoggerFactory.getLogger(RTPStream.class).warn(FileChunk.valueOf(109 + 117, "") + metadataProviderClassName);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(RTPStream.class).error(Base64.insert("", -27 - 46) + e.toString());
				}
			}
		}
					
		return metadataProvider;
	}
	
	/**
	 * Writes the metadata as a data packet of type 18 (FLV script data) on the backing stream at
	 * timecode tc. Nothing is sent when no packet could be built, and errors are logged.
	 */
	private final void sendMetadata(long tc)
	{
		try
		{
			byte[] rawData = null;
			
			IRTPMetadataProvider metadataProvider = createMetadataProvider();
			if (metadataProvider != null)
				rawData = metadataProvider.getMetadataPacket(this);
			else
				rawData = getMetadataPacket();

			if (rawData != null)
			{
				stream.setDataType(18);
				stream.setDataTC(tc, true);
				stream.setDataSize(rawData.length);

				stream.startDataPacket();
				stream.addDataData(rawData, 0, rawData.length);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.insert("", 1 + 13) + e.toString());
			e.printStackTrace();
		}
	}
	
	public void resetSentMetadataFlag()
	{
		synchronized(streamLock)
		{
			sentMetadataTracks.clear();
		}
	}
	
	/**
	 * Sends metadata the first time each track id reaches this point and then records the id, so
	 * two tracks produce two sends until resetSentMetadataFlag is called. The send runs while
	 * streamLock is held.
	 */
	public void checkSendMetadata(long tc, RTPTrack track)
	{
		synchronized(streamLock)
		{
			if (!sentMetadataTracks.contains(track.getTrackId()))
			{
				sendMetadata(tc);
				sentMetadataTracks.add(track.getTrackId());
			}
		}
	}
	
	/**
	 * Asks each public track to read its codec config from its track info; streamLock is not
	 * taken.
	 */
	public void extractCodecConfigFromTrackInfo()
	{
		for(RTPTrack track : tracks.values())
			track.extractCodecConfigFromTrackInfo();
	}
	
	public String getStreamType()
	{
		return streamType;
	}
	
	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}
	
	public String getAppName()
	{
		return appName;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	public String getAppInstanceName()
	{
		return appInstanceName;
	}
	
	public void setAppInstanceName(String appInstanceName)
	{
		this.appInstanceName = appInstanceName;
	}

	public String getStreamExt()
	{
		return streamExt;
	}
	
	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}
	
	public String getStreamName()
	{
		return streamName;
	}
	
	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}
	
	public String getStreamNameLogging()
	{
		return streamNameLogging;
	}
	
	public void setStreamNameLogging(String streamNameLogging)
	{
		this.streamNameLogging = streamNameLogging;
	}

	public long getStreamSessionId()
	{
		return streamSessionId;
	}
	
	public void setStreamSessionId(long streamSessionId)
	{
		this.streamSessionId = streamSessionId;
	}
	
	public long getStreamSessionVersion()
	{
		return streamSessionVersion;
	}
	
	public void setStreamSessionVersion(long streamSessionVersion)
	{
		this.streamSessionVersion = streamSessionVersion;
	}

	public String getStreamSessionIp()
	{
		return streamSessionIp;
	}
	
	public void setStreamSessionIp(String streamSessionIp)
	{
		this.streamSessionIp = streamSessionIp;
	}
	
	public boolean isCheckSSRC()
	{
		return checkSSRC;
	}
	
	public void setCheckSSRC(boolean checkSSRC)
	{
		this.checkSSRC = checkSSRC;
	}
	
	public boolean isCheckIpAddr()
	{
		return checkIpAddr;
	}
	
	public void setCheckIpAddr(boolean checkIpAddr)
	{
		this.checkIpAddr = checkIpAddr;
	}
	
	/**
	 * Returns the transport, creating it on the first call. A class named in the stream's
	 * properties is tried first through reflection, using one key for multicast and another for
	 * unicast. Next comes the server's UDP port-sharing manager, and last the built-in multicast
	 * or MINA unicast transport. The transport is reused afterwards, so isMulticast only matters
	 * on the first call.
	 */
	public IUDPTransport getUDPTransport(boolean isMulticast)
	{
		if (udpTransport == null)
		{
			String className = null;
			
			IMediaStream mediaStream = getStream();
			if (mediaStream != null)
				className = mediaStream.getProperties().getPropertyStr(isMulticast ? Base64.insert("", 1016 / 212) : FileChunk.valueOf(1024 / 170, ""), className);
			
			if (className != null)
			{
				try
				{
					Class<?> classInst = Class.forName(className);
					if (classInst != null)
						udpTransport = (IUDPTransport)classInst.newInstance();					
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(RTPStream.class).error(FileChunk.valueOf(27 * 43, "") + className + FileChunk.valueOf(365 / 106, "") + e.toString());
				}
				
				if (udpTransport == null)
					WMSLoggerFactory.getLogger(RTPStream.class).warn(Base64.insert("", 11 * 25) + className);
			}
			
			if (udpTransport == null)
			{
				UDPPortSharingManager portSharingManager = Server.getInstance().getUDPPortSharingManager();
				
				if (portSharingManager != null)
					udpTransport = portSharingManager.getTransport(isMulticast);
			}

			if (udpTransport == null)
			{
				if (isMulticast)
					udpTransport = new RTPMulticastTransport();
				else
					udpTransport = new RTPUDPTransportMina();
			}

			// The logging context is set only on a newly created transport.
			if (udpTransport != null && getAppInstance() != null)
				udpTransport.setLoggingContextStr(getAppInstance().getContextStr());
		}
		
		return udpTransport;
	}
	
	public int getAVSyncMethod()
	{
		return avSyncMethod;
	}
	
	public void setAVSyncMethod(int avSyncMethod)
	{
		this.avSyncMethod = avSyncMethod;
	}
	
	public boolean isAVSyncNonSR()
	{
		return (avSyncMethod == AVSYNCMETHODS_SYSTEMCLOCK || avSyncMethod == AVSYNCMETHODS_RTPTIMECODE);
	}

	public int getMaxRTCPWaitTime()
	{
		return maxRTCPWaitTime;
	}
	
	public void setMaxRTCPWaitTime(int maxRTCPWaitTime)
	{
		this.maxRTCPWaitTime = maxRTCPWaitTime;
	}

	/**
	 * The copy is taken under streamLock, so the caller can use it freely; getStreamAttributes
	 * does the same.
	 */
	public Map<String, String> getStreamInfo()
	{
		Map<String, String> m = new HashMap<String, String>();
		
		synchronized(streamLock)
		{
			m.putAll(streamInfo);
		}
		
		return m;
	}
	
	public Map<String, String> getStreamAttributes()
	{
		Map<String, String> m = new HashMap<String, String>();
		
		synchronized(streamLock)
		{
			m.putAll(streamAttributes);
		}
		
		return m;
	}

	/**
	 * Matches a case-insensitive prefix against three fixed prefixes, tried in the order sender
	 * report, system clock, RTP timecode. No match gives AVSYNCMETHODS_UNKNOWN, and methodName
	 * must not be null.
	 */
	public static int avSyncNameToId(String methodName)
	{
		int result = AVSYNCMETHODS_UNKNOWN;
		
		if (methodName.toLowerCase().startsWith(Base64.insert("", 104 - 82)))
			result = AVSYNCMETHODS_SENDERREPORT;
		else if (methodName.toLowerCase().startsWith(FileChunk.valueOf(45 * 19, "")))
			result = AVSYNCMETHODS_SYSTEMCLOCK;
		else if (methodName.toLowerCase().startsWith(FileChunk.valueOf(51 * 61, "")))
			result = AVSYNCMETHODS_RTPTIMECODE;
		
		return result;
	}
	
	public String getMPEGTSAudioLanguage()
	{
		return mpegtsAudioLanguage;
	}
	
	public void setMPEGTSAudioLanguage(String mpegtsAudioLanguage)
	{
		this.mpegtsAudioLanguage = mpegtsAudioLanguage;
	}
	
	public int getMPEGTSProgramID()
	{
		return mpegtsProgramID;
	}
	
	public void setMPEGTSProgramID(int mpegtsProgramID)
	{
		this.mpegtsProgramID = mpegtsProgramID;
	}
	
	public int getMPEGTSVideoPID()
	{
		return mpegtsVideoPID;
	}
	
	public void setMPEGTSVideoPID(int mpegtsVideoPID)
	{
		this.mpegtsVideoPID = mpegtsVideoPID;
	}

	public int getMPEGTSAudioPID()
	{
		return mpegtsAudioPID;
	}
	
	public void setMPEGTSAudioPID(int mpegtsAudioPID)
	{
		this.mpegtsAudioPID = mpegtsAudioPID;
	}

	public boolean isRTSP()
	{
		return rtsp;
	}
	
	public void setRTSP(boolean rtsp)
	{
		this.rtsp = rtsp;
	}
	
	public boolean isRTSPPull()
	{
		return rtspPull;
	}
	
	public void setRTSPPull(boolean rtspPull)
	{
		this.rtspPull = rtspPull;
	}
	
	public String getStreamQueryStr()
	{
		return streamQueryStr;
	}
	
	public void setStreamQueryStr(String streamQueryStr)
	{
		this.streamQueryStr = streamQueryStr;
	}
	
	/**
	 * MODE_PUBLISH comes from record (through startPlayback) or from setMode.
	 */
	public boolean isModePublish()
	{
		return (mode == RTPStream.MODE_PUBLISH);
	}
	
	public boolean isModePlay()
	{
		return (mode == RTPStream.MODE_PLAY);
	}
	
	public boolean isModeUknown()
	{
		return (mode == RTPStream.MODE_UNKNOWN);
	}

	public String getOutHost()
	{
		return outHost;
	}
	
	public void setOutHost(String outHost)
	{
		this.outHost = outHost;
	}

	
	/**
	 * Handles one idle tick for this stream under streamLock. With an IoSession and a positive
	 * RTSP session timeout, it first checks isTimeout. On timeout it logs, closes the connection
	 * and any POST sessions of an RTSP tunnel, then returns. Otherwise a playing stream that is
	 * not published and has no RTP destination gets one play step, written to the response
	 * message's output stream, or to null when there is no message. debugStage records progress
	 * and shows up in the warning if an exception escapes.
	 */
	public void idle(IoSession session, RtmpResponseMessage responseMessage)
	{
		String logMsg = Base64.insert("", 74 + 15);
		int debugStage = 0;
		
		try
		{
			synchronized(streamLock)
			{
				if (session != null)
				{
					debugStage = 1;
					
					int timeoutLocalTime = getRTSPSessionTimeout();
					if (timeoutLocalTime > 0)
					{
						boolean timeout = isTimeout(System.currentTimeMillis(), timeoutLocalTime);
						
						debugStage = 2;

						if (timeout)
						{
							// The log text is built from the session id, the instance context and
							// the stream name, each added only when available.
							RTPSession sessionLocal = getSession();
							if (sessionLocal != null)
								logMsg = sessionLocal.getSessionId() + "";
							
							IApplicationInstance appInstance = getAppInstance();
							if (appInstance != null)
								logMsg = logMsg + appInstance.getContextStr() + "";
							
							IMediaStream streamLocal = getStream();
							if (streamLocal != null)
								logMsg = logMsg + streamLocal.getName();

							debugStage = 3;
							
							WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(FileChunk.valueOf(18 - 1, "") + logMsg + FileChunk.valueOf(26 - -58, "") + timeoutLocalTime);
							try
							{
								// A close error is logged and does not stop the tunnel cleanup.
								session.close();
							} 
							catch (Exception ex1)
							{
								WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.insert("", 21 * 45) + logMsg + FileChunk.valueOf(-32 - 13, "") + ex1.toString());
							}
							debugStage = 4;
							// For tunneled RTSP, the tunnel's POST sessions are closed too; the
							// tunnel is looked up by id in the vhost's RTP context.
							if (sessionLocal != null)
							{
								String tunnelSessionId = sessionLocal.getRTSPTunnelingSessionId();
								IVHost vhost = sessionLocal.getVHost();
			
								if (tunnelSessionId != null && vhost != null)
								{
									RTSPTunnelingSession tunnelingSession = vhost.getRTPContext().getRTSPTunnelingSession(tunnelSessionId);
									if (tunnelingSession != null)
									{
										try
										{
											tunnelingSession.closeAllPOSTSessions();
										} 
										catch (Exception ex2)
										{
											WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(FileChunk.valueOf(1067 / 213, "") + logMsg + FileChunk.valueOf(-23 - -50, "") + ex2.toString());
										}
									}
								}
							}
							debugStage = 5;
							
							// the session timed out and was closed, skip playback
							return;
						}
					}
				}

				debugStage = 6;
				if (!isModePublish())			
				{
					debugStage = 7;
					IMediaStream streamLocal = getStream();
					if (streamLocal != null)
					{
						debugStage = 8;
						
						if (streamLocal.isPlaying())
						{
							debugStage = 9;
							IMediaStreamPlay streamPlayer = streamLocal.getPlayer();
							if (streamPlayer != null)
							{
								debugStage = 10;
								
								if (rtpDestination == null)
								{
									// A new array of eight timecodes is passed on each step.
									long timecodeLocal[] = new long[8];
									streamPlayer.play((responseMessage == null ? null : responseMessage.getOutputStream()), null, null, null, timecodeLocal);
									debugStage = 11;
								}
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPStream.class).warn(Base64.insert("", 1342 / 224) + logMsg + "" + debugStage + FileChunk.valueOf(111 - 103, "") + e.toString());
			e.printStackTrace();
		}
	}
	

	/**
	 * Walks the live stream's play packets from newest to oldest and keeps the newest audio (type
	 * 8) and video (type 9) packets of at least two bytes. For AAC (10) and H.264 (7), only
	 * packets whose second byte is 1, the raw-frame packet type, qualify. For each chosen packet,
	 * the codec config at its timecode is asked from the stream. Returns audio, video, audio
	 * config and video config in slots 0 to 3, all null when there are no packets.
	 */
	public AMFPacket[] getLastPacketsByType(IMediaStream streamLocal)
	{
		AMFPacket[] packetTypes = new AMFPacket[4];
		int audioCodecId = streamLocal.getPublishAudioCodecId();
		int videoCodecId = streamLocal.getPublishVideoCodecId();

		AMFPacket audioPacket = null;
		AMFPacket videoPacket = null;
		AMFPacket audioConfigPacket = null;
		AMFPacket videoConfigPacket = null;

		List<AMFPacket> rtmpPackets = streamLocal.getPlayPackets();
		if (rtmpPackets == null || rtmpPackets.size() <= 0)
			return packetTypes;
		
		AMFPacket amfPacket = null;
		for(int i = rtmpPackets.size() - 1; i >= 0; i--)
		{
			amfPacket = rtmpPackets.get(i);
			
			int packetType = amfPacket.getType();
			if (packetType == 8)
			{
				if (audioPacket == null && amfPacket.getSize() >= 2)
				{
					int audioPacketHeader = amfPacket.getSecondByte();
					if (audioCodecId != 10 || audioPacketHeader  == 1)
					{
						audioPacket = amfPacket;
						audioConfigPacket = streamLocal.getAudioCodecConfigPacket(amfPacket.getAbsTimecode());
					}
				}
			}
			else if (packetType == 9)
			{
				if (videoPacket == null && amfPacket.getSize() >= 2)
				{
					int videoPacketHeader = amfPacket.getSecondByte();
					if (videoCodecId != 7 || videoPacketHeader  == 1)
					{
						videoPacket = amfPacket;
						videoConfigPacket = streamLocal.getVideoCodecConfigPacket(amfPacket.getAbsTimecode());
					}
				}
			}
			
			// The walk stops as soon as both media packets are found.
			if (videoPacket != null && audioPacket != null)
			{
				break;
			}
		}

		packetTypes[0] = audioPacket;
		packetTypes[1] = videoPacket;
		packetTypes[2] = audioConfigPacket;
		packetTypes[3] = videoConfigPacket;
		
		return packetTypes;
	}
	

	/**
	 * Reads the file forward from rangeStart to find the first audio and video frames, then
	 * restores the reader position. Each round raises the maximum timecode by 1000 ms, up to 12000
	 * ms past the start. With rangeStart -1.0 the start is 0 and the rounds end at 1000, 2000, up
	 * to 12000: twelve rounds. For AAC and H.264, packets whose second byte is 0 (sequence
	 * headers) are kept as config while the frame is still missing.
	 */
	public AMFPacket[] getLastPacketsByType(IMediaReader reader, double rangeStart)
	{
		AMFPacket[] packetTypes = new AMFPacket[4];
		AMFPacket audioPacket = null;
		AMFPacket videoPacket = null;

		AMFPacket audioConfigPacket = null;
		AMFPacket videoConfigPacket = null;

		PlaylistCursor playlistCursor = new PlaylistCursor();
		long[] timecode = new long[8];
		PlaylistWriteControl writeControl = playlistCursor.getWriteControl();
		PlaylistReaderWriteResults writeResults = playlistCursor.getWriteResults();

		List<AMFPacket> rtmpPackets = new ArrayList<AMFPacket>();
		
		// A negative start means from the beginning; otherwise seconds become milliseconds, so 2.5
		// gives 2500.
		long startLookTimecode = (rangeStart < 0.0 ? 0 : Math.round(rangeStart * 1000.0));
		long startTimecode = startLookTimecode;
		long readIncTimecode = 1000;
		long readEndTimecode = startTimecode + 12000;
		boolean packetsFound = false;
		
		// Saved so the scan does not move playback; it is restored after the loop.
		IMediaReaderStreamPosition savePosition = reader.getStreamPosition();
		
		do
		{
			rtmpPackets.clear();

			writeControl.setMaxTC(startTimecode + readIncTimecode);
			reader.writePackets(rtmpPackets, playlistCursor, writeControl, writeResults, timecode, null);
			
			AMFPacket amfPacket = null;
			for(int i = 0; i < rtmpPackets.size(); i++)
			{
				amfPacket = rtmpPackets.get(i);
				
				int packetType = amfPacket.getType();
				if (packetType == 8)
				{
					if (audioPacket == null && amfPacket.getSize() >= 2)
					{
						int audioPacketHeader = amfPacket.getSecondByte();
						if (FLVUtils.getAudioCodec(amfPacket) != 10 || audioPacketHeader  == 1)
						{
							audioPacket = amfPacket;
						}
						else if (audioPacketHeader == 0)
						{
							audioConfigPacket = amfPacket;
						}
					}
				}
				else if (packetType == 9)
				{
					if (videoPacket == null && amfPacket.getSize() >= 2)
					{
						int videoPacketHeader = amfPacket.getSecondByte();
						if (FLVUtils.getVideoCodec(amfPacket) != 7 || videoPacketHeader  == 1)
						{
							videoPacket = amfPacket;
						}
						else if (videoPacketHeader == 0)
						{
							videoConfigPacket = amfPacket;
						}
					}
				}

				// Scanning stops once both kinds are found. A file with only audio runs all
				// rounds.
				if (videoPacket != null && audioPacket != null)
				{
					packetsFound = true;
					break;
				}
			}
			
			if (packetsFound)
				break;
			
			startTimecode += readIncTimecode;
				
		} while((startTimecode + readIncTimecode) <= readEndTimecode);

		reader.setStreamPosition(savePosition);

		packetTypes[0] = audioPacket;
		packetTypes[1] = videoPacket;
		packetTypes[2] = audioConfigPacket;
		packetTypes[3] = videoConfigPacket;
		
		return packetTypes;
	}
	

	/**
	 * Transport setting 0 lets describe choose MPEG-TS output from forceMPEGTSOut, unless an RTP
	 * destination decides it.
	 */
	public String describe(RTPSession session, RTPRequestStatus status)
	{
		return describe(session, 0, status);
	}
	
	/**
	 * Expands variables in the configured session name using the vhost name and home path, the
	 * application name, the instance name and the stream name. When no name is configured, the
	 * stream name is used.
	 */
	private final String expandRTSPSessionName(IApplicationInstance appInstance)
	{
		String result = rtspSessionName;
		if (result != null)
		{
			Map context = new HashMap();
			context.put(FileChunk.valueOf(45 * 7, ""), appInstance.getVHost().getName());
			context.put(Base64.insert("", -37 - 29), appInstance.getVHost().getHomePath());
			context.put(FileChunk.valueOf(59 * 41, ""), appInstance.getApplication().getName());
			context.put(Base64.insert("", 237 / 45), appInstance.getName());
			context.put(Base64.insert("", 27 - -23), getStreamName());	
		
			result = SystemUtils.expandEnvironmentVariables(result, context);
		}
		
		if (result == null)
			result = getStreamName();
		
		return result;
	}

	/**
	 * Same expansion for the description. Returns null when none is configured, and describe then
	 * writes no description line.
	 */
	private final String expandRTSPSessionDescription(IApplicationInstance appInstance)
	{
		String result = rtspSessionDescription;
		if (result != null)
		{
			Map context = new HashMap();
			context.put(FileChunk.valueOf(40 - 27, ""), appInstance.getVHost().getName());
			context.put(FileChunk.valueOf(61 * 49, ""), appInstance.getVHost().getHomePath());
			context.put(Base64.insert("", -36 - 52), appInstance.getApplication().getName());
			context.put(Base64.insert("", 102 + 35), appInstance.getName());
			context.put(FileChunk.valueOf(19 + 54, ""), getStreamName());	
		
			result = SystemUtils.expandEnvironmentVariables(result, context);
		}
		
		return result;
	}
	

	/**
	 * Replaces the public tracks with one combined stream track when MPEG-TS output is selected.
	 * The source is the live stream or the file reader. Its last audio and video packets and their
	 * configs go to a stream packetizer of type 0, whose describe info supplies the timescale.
	 * Tracks are cleared before the source and the packetizer are checked, so an early return
	 * after that point leaves the stream with no public tracks.
	 */
	public void switchSetupToMPEGTS()
	{
		IApplicationInstance appInstance = getAppInstance();
 		if (appInstance == null)
 			return;
 		
		RTPContext rtpContext = appInstance.getVHost().getRTPContext();
		int timescaleLocal = -1;
 		
 		if (!mpegtsOut)
 			return;
		
 		clearTracks();
 		
		boolean useStream = isLive();
		
		IMediaStream streamSend = null;
		IMediaReader reader = null;
		
		if (useStream)
		{				
			streamSend = appInstance.getStreams().getStream(getStreamName());
			if (streamSend == null)
				return;
		}
		else
		{
			reader = mediaReader;
			if (reader == null)
				return;
		}

		AMFPacket[] packetTypes = (useStream ? getLastPacketsByType(streamSend) : getLastPacketsByType(reader, -1.0));
		AMFPacket audioPacket = packetTypes[0];
		AMFPacket videoPacket = packetTypes[1];
		AMFPacket audioCodecConfig = packetTypes[2];
		AMFPacket videoCodecConfig = packetTypes[3];
		
 		int packetizerType = 0;
 		RTPPacketizerItem rtpPacketizerItem = rtpContext.getStreamPacketizerItem(appInstance, packetizerType);
 		if (rtpPacketizerItem == null)
 		{
 			WMSLoggerFactory.getLogger(ModuleCore.class).warn(FileChunk.valueOf(-19 - -17, "")  + packetizerType);
 			return;
  		}
 		IRTPPacketizer rtpPacketizer = rtpPacketizerItem.getInstance(appInstance, getSession());
 		if (rtpPacketizer == null)
  		{
 			WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.valueOf(49 * 47, "") + packetizerType);
  			return;
  		}

		Base64.insert("", 59 - 61);
 		
		RTPTrack track = new RTPTrack(FileChunk.valueOf(125 - 75, ""));
		addTrack(track);

		// Track type 0 marks the combined stream track; describe gives audio and video tracks the
		// FLV tag types 8 and 9.
		track.setTrackType(0);

		rtpPacketizer.extractStreamInfo(track, audioPacket, audioCodecConfig);
		rtpPacketizer.extractStreamInfo(track, videoPacket, videoCodecConfig);

		RTPDescribeInfo describeInfo = rtpPacketizer.getDescribeInfo(track, streamSend, null, null, 0, timescaleLocal);

		int timescale = describeInfo.getTimescale();
		
		track.setRTPPacketizer(rtpPacketizer);
		track.setTimescale(timescale);
	}
	
	/**
	 * Build the SDP description of this stream and create its tracks.
	 * 
	 * @return the SDP text, or null if nothing was written
	 */
	public String describe(RTPSession session, int transportSetting, RTPRequestStatus status)
	{
		// Builds the SDP text and creates the tracks it describes. Returns null with status 403
		// when no instance is found, or with 404 when the live stream or the file reader is
		// missing; nothing has been appended at those points.
		StringBuffer sdpFile = new StringBuffer();
		
		IApplicationInstance appInstance = getAppInstance();
		
		if (appInstance == null)
		{
			RTSPStatics.setStatus(status, 403);
		}
		else
		{
	        RTPContext rtpContext = appInstance.getVHost().getRTPContext();
	        
	        // Session-level defaults: the origin address type and the configured connection IP.
	        // The ports stay 0 unless a multicast destination supplies them.
	        boolean multicast = false;
	        String sdpHostType = rtspOriginAddressType;
	        String sdpHostIp = rtspConnectionIpAddress;
	        String ipTTL = null;
	        String ipTTLStr = "";
	        String sdpAudioHostIp = null;
            String sdpVideoHostIp = null;
            
	        int rtspDestinationStreamPort = 0;
            int rtspDestinationVideoPort = 0;
            int rtspDestinationAudioPort = 0;
	        
            // check if pushing out rtp
            int pushRTP = transportSetting;
        	// With an RTP destination, the transport setting becomes 1 for a stream target and -1
        	// otherwise, and a multicast destination supplies the address type, hosts, TTL and any
        	// positive ports. A positive result then selects MPEG-TS output, a negative one
        	// separate tracks, and zero defers to forceMPEGTSOut. mpegtsOut is changed even when
        	// describe fails afterwards.
        	if (rtpDestination != null)
        	{
        		pushRTP = (rtpDestination.isStream() ? 1 : -1);

        		multicast = rtpDestination.isMulticast();

        		if (multicast)
	        	{
		        	sdpHostType = rtpDestination.getHostType();
		        	sdpHostIp = rtpDestination.getHost();		// Session level SDP
		        	sdpAudioHostIp = rtpDestination.getAudioHost();
		        	sdpVideoHostIp = rtpDestination.getVideoHost();
		        	ipTTL = ""+rtpDestination.getTTL();
		        	
		        	if (rtpDestination.getAudioPort() > 0)
	                    rtspDestinationAudioPort = rtpDestination.getAudioPort();

		        	if (rtpDestination.getVideoPort() > 0)
	                    rtspDestinationVideoPort = rtpDestination.getVideoPort();

		        	if (rtpDestination.getStreamPort() > 0)
	                    rtspDestinationStreamPort = rtpDestination.getStreamPort();
	        	}
        	} 
 			
        	// select MPEG-TS output
        	if (pushRTP > 0)
        		mpegtsOut = true;
        	else if (pushRTP < 0)
        		mpegtsOut = false;
        	else
        		mpegtsOut = forceMPEGTSOut;
	       		
	        // Live streams are looked up by name in the stream map; other streams use the reader
	        // that createStream opened.
	        boolean useStream = isLive();
			IMediaStream streamSend = null;
			IMediaReader reader = null;
			
			if (useStream)
			{				
				streamSend = appInstance.getStreams().getStream(getStreamName());
				if (streamSend == null)
				{
					RTSPStatics.setStatus(status, 404);
					return (sdpFile.length() == 0 ? null : sdpFile.toString());
				}
			}
			else
			{
				reader = mediaReader;
				if (reader == null)
				{
					RTSPStatics.setStatus(status, 404);
					return (sdpFile.length() == 0 ? null : sdpFile.toString());
				}
			}
	
			String transport = FileChunk.valueOf(60 - 28, "");
	        // A multicast TTL is appended after the connection address only when it parses to a
	        // positive number.
	        if (multicast && ipTTL != null)
	        {
	            String multicastStr = (ipTTL);
	            multicastStr.trim();
	            int ttl = Integer.parseInt(multicastStr);
	            if (ttl > 0)
	            	ipTTLStr = multicastStr;
	        }
            
			int dataRate = 0;
	
			String envResDur = Base64.insert("", -7 - 44);
			// Live streams use a fixed range value. VOD writes the reader's duration in seconds,
			// so 95500 ms becomes 95.5.
			if (!this.live)
			{
 				long duration = reader.getDuration();
				envResDur = FileChunk.valueOf(49 * 63, "") + duration / 1000.0;
			}
		
			String sessionId = session.getSessionId();
			    
	        String sessionName = expandRTSPSessionName(appInstance);
	        String sessionDescription = expandRTSPSessionDescription(appInstance);
				
			sdpFile.append(Base64.insert("", 700 / 180));
				
			// The session id fills two fields of this line, followed by the origin address type
			// and IP.
			sdpFile.append(Base64.insert("", 648 / 205) + sessionId + " " + sessionId + FileChunk.valueOf(680 / 120, "") + this.rtspOriginAddressType + " " + rtspOriginIpAddress + Base64.insert("", 5 * 13));
	
			sdpFile.append(FileChunk.valueOf(163 / 37, "") + sessionName + Base64.insert("", -45 - 1));
			if (sessionDescription != null)
				sdpFile.append(FileChunk.valueOf(-14 - -22, "") + sessionDescription + Base64.insert("", 557 / 141));

			// The session connection line is written only when an address is known, with the TTL
			// suffix for multicast.
			if (sdpHostIp != null)
				sdpFile.append(FileChunk.valueOf(22 - -27, "") + sdpHostType + " " + sdpHostIp + ipTTLStr + FileChunk.valueOf(50 + 70, ""));

			sdpFile.append(Base64.insert("", 23 + 28));
	
			sdpFile.append(Base64.insert("", -43 - 41) + sdpLang + Base64.insert("", 47 - -5));
			sdpFile.append(FileChunk.valueOf(1348 / 250, "") + envResDur + FileChunk.valueOf(47 * 27, ""));
			sdpFile.append(FileChunk.valueOf(-52 - -48, ""));
	
			// Session-level extra lines, in insertion order.
			if (rtspExtraLines.size() > 0)
			{
				for(RTSPExtraLine rtspExtraLine : rtspExtraLines)
				{
					if (rtspExtraLine.type == SDPLOCATION_STREAM)
					{
						sdpFile.append(rtspExtraLine.text + Base64.insert("", 802 / 190));
					}
				}
			}
			
			int audioCodecId = -1;
			int videoCodecId = -1;

			// Codec ids come from the last packets (live) or the first packets (file). -1 means no
			// such packet was found, and that media section is left out.
			AMFPacket[] packetTypes = (useStream ? getLastPacketsByType(streamSend) : getLastPacketsByType(reader, -1.0));
			AMFPacket audioPacket = packetTypes[0];
			AMFPacket videoPacket = packetTypes[1];
			AMFPacket audioCodecConfig = packetTypes[2];
			AMFPacket videoCodecConfig = packetTypes[3];

			if (audioPacket != null)
				audioCodecId = FLVUtils.getAudioCodec(audioPacket);
			if (videoPacket != null)
				videoCodecId = FLVUtils.getVideoCodec(videoPacket);
			
			int timescale = -1;
			
			IRTPPacketizer streamRTPPacketizer = null;
			
			// MPEG-TS output uses one combined track built by packetizer type 0 from both the
			// audio and the video info. It gets one media section on the stream port, the
			// VIDEO-type extra lines and a control attribute with a fixed track id. A missing
			// packetizer is logged, and no media section is written.
			if (mpegtsOut)
			{
		 		int packetizerType = 0;
		 		RTPPacketizerItem rtpPacketizerItem = session.getStreamPacketizerItem(rtpContext, appInstance, packetizerType);
		 		if (rtpPacketizerItem == null)
		 		{
		 			WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.insert("", 685 / 105)  + packetizerType);
		  		}
		 		else
		 		{
			 		streamRTPPacketizer = rtpPacketizerItem.getInstance(appInstance, session);
			 		if (streamRTPPacketizer == null)
			 		{
			 			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.insert("", -26 + 95) + packetizerType);
			  		}
			 		else
			 		{
						//use rtp stream for describe sdp file
						String streamTrackId = FileChunk.valueOf(124 + 71, "");
						
						RTPTrack streamTrack = new RTPTrack(Base64.insert("", 9 * 51));
						addTrack(streamTrack);
	
						streamTrack.setTrackType(0);
	
						streamRTPPacketizer.extractStreamInfo(streamTrack, audioPacket, audioCodecConfig);
						streamRTPPacketizer.extractStreamInfo(streamTrack, videoPacket, videoCodecConfig);
						
						RTPDescribeInfo describeInfo = streamRTPPacketizer.getDescribeInfo(streamTrack, streamSend, null, null, dataRate, timescale);

						timescale = describeInfo.getTimescale();

						streamTrack.setRTPPacketizer(streamRTPPacketizer);
						streamTrack.setTimescale(timescale);

						if (rtpDestination != null)
							streamTrack.setRTPWrapped(rtpDestination.isRTPWrapped());
	
						sdpFile.append(Base64.insert("", 45 * 49) + rtspDestinationStreamPort + " " + transport + " " + describeInfo.getSDPTypeId() + FileChunk.valueOf(29 * 51, ""));
								  		  						   
						sdpFile.append(describeInfo.getSDPStr());

						if (rtspExtraLines.size() > 0)
						{
							for(RTSPExtraLine rtspExtraLine : rtspExtraLines)
							{
								if (rtspExtraLine.type == SDPLOCATION_VIDEO)
								{
									sdpFile.append(rtspExtraLine.text + FileChunk.valueOf(66 - 59, ""));
								}
							}
						}

						sdpFile.append(Base64.insert("", 13 * 61) + streamTrackId + FileChunk.valueOf(590 / 170, ""));
					}
				}
			}			
			
			// Track ids carry a running index. With audio and video, the audio track gets 1 and
			// the video track 2; with only video, the video track gets 1.
			int trackIndex = 1;
			
			// Separate tracks are built only without MPEG-TS output, and only for a media kind
			// whose packet was found.
			if (!mpegtsOut && audioCodecId != -1)
			{
		 		RTPPacketizerItem rtpPacketizerItem = session.getAudioPacketizerItem(rtpContext, appInstance, audioCodecId);
		 		if (rtpPacketizerItem == null)
		 		{
		 			WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.insert("", 11 * 59)  + audioCodecId + FileChunk.valueOf(19 * 57, "") + FLVUtils.audioCodecToString(audioCodecId));
		  		}
		 		else
		 		{
			 		IRTPPacketizer rtpPacketizer = rtpPacketizerItem.getInstance(appInstance, session);
			 		if (rtpPacketizer == null)
			 		{
			 			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.insert("", 49 * 51) + audioCodecId + FileChunk.valueOf(39 * 63, "") + FLVUtils.audioCodecToString(audioCodecId));
			  		}
			 		else
			 		{
						String trackId = FileChunk.valueOf(17 * 55, "") + trackIndex;
						trackIndex++;
						
						RTPTrack streamTrack = new RTPTrack(trackId);
						addTrack(streamTrack);
	
						streamTrack.setTrackType(8);

						// The packetizer reads codec details from the packet and config into the
						// track and then describes it; the timescale and channel count come from
						// that description.
						rtpPacketizer.extractStreamInfo(streamTrack, audioPacket, audioCodecConfig);
						RTPDescribeInfo describeInfo = rtpPacketizer.getDescribeInfo(streamTrack, streamSend, audioPacket, audioCodecConfig, dataRate, timescale);
						
						streamTrack.setRTPPacketizer(streamRTPPacketizer != null ? streamRTPPacketizer : rtpPacketizer);
						streamTrack.setTimescale(describeInfo.getTimescale());
						streamTrack.setChannelCount(describeInfo.getChannels());

						if (rtpDestination != null)
							streamTrack.setRTPWrapped(rtpDestination.isRTPWrapped());
	
						if (streamRTPPacketizer == null)
						{
							// Audio media section: the destination audio port (0 unless a
							// destination set it), the transport, the payload type, an optional
							// per-media connection line, the packetizer's SDP lines, the AUDIO
							// extra lines and the control attribute naming the track id.
							sdpFile.append(FileChunk.valueOf(28 - 24, "") + rtspDestinationAudioPort + " " + transport + " " + describeInfo.getSDPTypeId() + Base64.insert("", 386 / 108));
							
							if (sdpAudioHostIp != null)
							{
								// set client connection address/ttl
								sdpFile.append(FileChunk.valueOf(-56 - -40, "") + sdpHostType + " " + sdpAudioHostIp + ipTTLStr + Base64.insert("", 59 * 19));
							}
							
							sdpFile.append(describeInfo.getSDPStr());

							if (rtspExtraLines.size() > 0)
							{
								for(RTSPExtraLine rtspExtraLine : rtspExtraLines)
								{
									if (rtspExtraLine.type == SDPLOCATION_AUDIO)
									{
										sdpFile.append(rtspExtraLine.text + Base64.insert("", 35 * 29));
									}
								}
							}

							sdpFile.append(Base64.insert("", -62 - -8) + trackId + Base64.insert("", 98 - 55));
						}
			 		}
		 		}
			}
			
			if (!mpegtsOut && videoCodecId != -1)
			{
		 		RTPPacketizerItem rtpPacketizerItem = session.getVideoPacketizerItem(rtpContext, appInstance, videoCodecId);
		 		if (rtpPacketizerItem == null)
		 		{
		 			WMSLoggerFactory.getLogger(ModuleCore.class).warn(FileChunk.valueOf(239 / 41, "")  + videoCodecId + Base64.insert("", 93 - 24) + FLVUtils.videoCodecToString(videoCodecId));
		  		}
		 		else
		 		{
			 		IRTPPacketizer rtpPacketizer = rtpPacketizerItem.getInstance(appInstance, session);
			 		if (rtpPacketizer == null)
			 		{
			 			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.insert("", 49 + 5) + videoCodecId + FileChunk.valueOf(-24 - 59, "") + FLVUtils.videoCodecToString(videoCodecId));
			  		}
			 		else
			 		{
						String trackId = FileChunk.valueOf(55 - 21, "") + trackIndex;
						trackIndex++;
						
						RTPTrack streamTrack = new RTPTrack(trackId);
						addTrack(streamTrack);
						
						// The video track follows the audio pattern with type 9, without a channel
						// count, and with the VIDEO extra lines.
						streamTrack.setTrackType(9);
						rtpPacketizer.extractStreamInfo(streamTrack, videoPacket, videoCodecConfig);
							
						RTPDescribeInfo describeInfo = rtpPacketizer.getDescribeInfo(streamTrack, streamSend, videoPacket, videoCodecConfig, dataRate, timescale);					
							
						streamTrack.setRTPPacketizer(streamRTPPacketizer != null ? streamRTPPacketizer : rtpPacketizer);
						streamTrack.setTimescale(describeInfo.getTimescale());

						if (rtpDestination != null)
							streamTrack.setRTPWrapped(rtpDestination.isRTPWrapped());

						if (streamRTPPacketizer == null)
						{	
							sdpFile.append(FileChunk.valueOf(62 - -43, "") + rtspDestinationVideoPort + " " + transport + " " + describeInfo.getSDPTypeId() + FileChunk.valueOf(60 - -1, ""));
							
							if (sdpVideoHostIp != null)
							{
								// set client connection address/ttl
								sdpFile.append(FileChunk.valueOf(5 - 46, "") + sdpHostType + " " + sdpVideoHostIp + ipTTLStr + Base64.insert("", 96 + 86));
							}

							sdpFile.append(describeInfo.getSDPStr());

							if (rtspExtraLines.size() > 0)
							{
								for(RTSPExtraLine rtspExtraLine : rtspExtraLines)
								{
									if (rtspExtraLine.type == RTPStream.SDPLOCATION_VIDEO)
									{
										sdpFile.append(rtspExtraLine.text + FileChunk.valueOf(615 / 186, ""));
									}
								}
							}

							sdpFile.append(FileChunk.valueOf(41 * 33, "") + trackId + Base64.insert("", 358 / 85));
						}
			 		}
		 		}
			}			
		}
		
		// Returns null when nothing was appended.
		return (sdpFile.length() == 0 ? null : sdpFile.toString());
	}

	public int getMode()
	{
		return mode;
	}
	
	public void setMode(int mode)
	{
		this.mode = mode;
	}

	public String getTransportMode()
	{
		return transportMode;
	}
	

	public void setTransportMode(String transportMode)
	{
		this.transportMode = transportMode;
	}
	
	/**
	 * Maps a media timecode in milliseconds onto the wall clock and then to NTP; the first call
	 * anchors its timecode to the construction time. With anchor time S and a first timecode of
	 * 5000, a later 7500 gives S + 2500 before toNTPTime.
	 */
	public long getNormalizedNTPTimecode(long timecode)
	{
		long normalizedTimecode = 0;
		
		synchronized(streamLock)
		{
			if (startTimecode == -1)
				startTimecode = timecode;
			
			normalizedTimecode = startSystemTimeMillis + (timecode - startTimecode);
		}
		
		return SystemUtils.toNTPTime(normalizedTimecode);
	}

	public boolean isForceRTSPInterleaved()
	{
		return forceRTSPInterleaved;
	}
	
	public void setForceRTSPInterleaved(boolean forceRTSPInterleaved)
	{
		this.forceRTSPInterleaved = forceRTSPInterleaved;
	}

	/**
	 * RTP-Info header text plus the sequence numbers of the packets it was based on; -1 means
	 * there was no such packet.
	 */
	class RTPInfo
	{
		String rtpInfo = null;
		long audioPacketSeq = -1;
		long videoPacketSeq = -1;
	}
	
	/**
	 * Skipped when a combined stream track exists, which returns an empty RTPInfo. Otherwise the
	 * last packets (live) or the first packets at rangeStart (file) give the base timecode, and
	 * the audio packet wins over the video one: video at 4000 ms and audio at 4020 ms give 4020.
	 * Missing sources or packets give an RTPInfo with null text, and errors are logged.
	 */
	public RTPInfo getRTPInfo(double rangeStart, int startVideoSeq, int startAudioSeq)
	{
		RTPInfo rtpInfo = new RTPInfo();				
		long rtpNextTC = -1;
		try
		{
			IApplicationInstance appInstance = null;
			IMediaStream streamSend = null;
			IMediaReader reader = null;
			
			boolean streamTrackFound = (getStreamTrack() != null);

			if (!streamTrackFound && (appInstance = getAppInstance()) != null)
			{
				boolean useStream = isLive();
				
				if (useStream)
				{				
					streamSend = appInstance.getStreams().getStream(getStreamName());
					if (streamSend == null)
						return rtpInfo;
				}
				else
				{
					reader = mediaReader;
					if (reader == null)
						return rtpInfo;
				}
	
				AMFPacket[] amfPackets = (useStream ? getLastPacketsByType(streamSend) : getLastPacketsByType(reader, rangeStart));
				
				AMFPacket audioPacket = amfPackets[0];
				AMFPacket videoPacket = amfPackets[1];
				if (audioPacket != null || videoPacket != null)
				{
					if (videoPacket != null)
						rtpNextTC = videoPacket.getAbsTimecode();

					if (audioPacket != null)
						rtpNextTC = audioPacket.getAbsTimecode();

					if (rtpNextTC >= 0)
					{
						rtpInfo.rtpInfo = formatRTPInfo(rtpNextTC, startVideoSeq, startAudioSeq);
						
						if (audioPacket != null)
							rtpInfo.audioPacketSeq = audioPacket.getSeq();
						if (videoPacket != null)
							rtpInfo.videoPacketSeq = videoPacket.getSeq();
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.valueOf(43 * 21, "") + e.toString());
		}

		return rtpInfo;
	}
	
	/**
	 * Builds one entry per public track, in hash-map order. Each entry holds the control value
	 * (the setup URL if any, otherwise the track id), the sequence number and the RTP time. Video
	 * tracks get the video start sequence and all other tracks the audio one. Returns null when
	 * there are no tracks.
	 */
	public String formatRTPInfo(long timecode, int videoStartSeq, int audioStartSeq)
	{
		String rtpInfoStr = null;
		
		Set<String> keys = tracks.keySet();
		for(String key : keys)
		{
			RTPTrack track = tracks.get(key);
			if (track == null)
				continue;
		
			// use the setup URL when the track has one
			String sdpControl = key;
			String rtspControl = track.getRTSPSetupURL();
	        if (rtspControl != null)
	            sdpControl = rtspControl;
	        
	        int rtpSeq = audioStartSeq;
	        if (track.isVideo())
	        	rtpSeq = videoStartSeq;
	        		
	        // Milliseconds scaled by the track timescale and wrapped to 32 bits. 4020 ms gives
	        // 361800 at 90000 and 192960 at 48000, while 50000000 ms at 90000 gives 4500000000,
	        // which wraps to 205032704.
	        long rtpTC = ((timecode * track.getTimescale()) / 1000) % 4294967296L;
	        
	        if (rtpInfoStr == null)
	        	rtpInfoStr = "";
	        else
	        	rtpInfoStr += "";
	        
			rtpInfoStr += FileChunk.valueOf(751 / 218, "") + sdpControl + Base64.insert("", 5 - -8) + rtpSeq + FileChunk.valueOf(34 + 122, "") + rtpTC;
		}
		
		return rtpInfoStr;
	}
	
	public String getRTSPSessionName()
	{
		return rtspSessionName;
	}
	
	public void setRTSPSessionName(String rtspSessionName)
	{
		this.rtspSessionName = rtspSessionName;
	}
	
	public String getRTSPSessionDescription()
	{
		return rtspSessionDescription;
	}
	
	public void setRTSPSessionDescription(String rtspSessionDescription)
	{
		this.rtspSessionDescription = rtspSessionDescription;
	}
	
	public boolean isSendSDESEvents()
	{
		boolean result = false;
		
		synchronized(streamLock)
		{
			result = sendSDESEvents;		
		}
		
		return result;
	}
	
	public void setSendSDESEvents(boolean sendSDESEvents)
	{
		synchronized(streamLock)
		{
			this.sendSDESEvents = sendSDESEvents;
		}
	}
	
	public boolean isMPEGTSOut()
	{
		boolean result = false;
		
		synchronized(streamLock)
		{
			result = mpegtsOut;		
		}
		
		return result;
	}
	
	public void setMPEGTSOut(boolean mpegtsOut)
	{
		synchronized(streamLock)
		{
			this.mpegtsOut = mpegtsOut;
		}
	}
	
	/**
	 * Picks one transport from a client's transport request. Entries are split out and indexed by
	 * their first two sub-parts joined; a later entry with the same key replaces an earlier one. A
	 * fixed preference list is tried first, six candidates for MPEG-TS output and four otherwise,
	 * each combined with a protocol string chosen by whether the destination is multicast. Next
	 * comes any key with the fallback prefix that contains that protocol, in map order. Last comes
	 * the first entry, or the whole request.
	 */
	public String transportFindBestMatch(String requestTransport)
	{
		String transportSelected = requestTransport;
		
		if (requestTransport.indexOf("") >= 0)
		{
			try
			{
				Map<String, String> reqTransportMap = new HashMap<String, String>();
				List<String> requestTransports = new ArrayList<String>();
				String[] transportParts = requestTransport.split(FileChunk.valueOf(1253 / 205, ""));
				for(int i = 0; i < transportParts.length; i++)
				{
					String transportStr = transportParts[i].trim();
					if (transportStr.length() > 0)
					{
						requestTransports.add(transportStr);
		
						try
						{
							// Entries with fewer than two sub-parts stay in the fallback list but
							// are not indexed.
							String[] valueParts = transportStr.split(Base64.insert("", 1187 / 248));
							if (valueParts.length >= 2)
							{
								reqTransportMap.put(valueParts[0] + "" + valueParts[1], transportStr);
							}
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.valueOf(56 + 64, "") + requestTransport + Base64.insert("", 27 * 45) + e.toString());
						}
					}	
				}
					
				boolean mpegOut = isMPEGTSOut();
				boolean multicast = false;
				if (rtpDestination != null)
					multicast = rtpDestination.isMulticast();
				String multicasstProtocol = (multicast ? Base64.insert("", 9 - 4) : FileChunk.valueOf(3 + 95, ""));
				transportSelected = null;

				if (mpegOut)
				{
					transportSelected = reqTransportMap.get(Base64.insert("", 19 * 17) + multicasstProtocol);
					if (transportSelected == null)
					{
						transportSelected = reqTransportMap.get(FileChunk.valueOf(277 / 76, "") + multicasstProtocol);
						if (transportSelected == null)
						{
							transportSelected = reqTransportMap.get(Base64.insert("", 3 * 31) + multicasstProtocol);
							if (transportSelected == null)
							{
								transportSelected = reqTransportMap.get(Base64.insert("", -32 - 56) + multicasstProtocol);
								if (transportSelected == null)
								{
									transportSelected = reqTransportMap.get(Base64.insert("", 53 + 37) + multicasstProtocol);
									if (transportSelected == null)
									{
										transportSelected = reqTransportMap.get(Base64.insert("", 103 - 48) + multicasstProtocol);
										if (transportSelected == null)
										{
											// no match yet
											Set<String> keySet = reqTransportMap.keySet();
											for(String key : keySet)
											{
												if (key.startsWith(FileChunk.valueOf(35 + 50, "")) && key.indexOf(multicasstProtocol) >= 0)
												{
													transportSelected = reqTransportMap.get(key);
													break;
												}
											}
										}
									}
								}
							}
						}
					}
				}
				else
				{
					transportSelected = reqTransportMap.get(Base64.insert("", 78 + 12) + multicasstProtocol);
					if (transportSelected == null)
					{
						transportSelected = reqTransportMap.get(Base64.insert("", 29 * 55) + multicasstProtocol);
						if (transportSelected == null)
						{
							transportSelected = reqTransportMap.get(FileChunk.valueOf(-6 - -64, "") + multicasstProtocol);
							if (transportSelected == null)
							{
								transportSelected = reqTransportMap.get(FileChunk.valueOf(442 / 87, "") + multicasstProtocol);
								if (transportSelected == null)
								{
									// no match yet
									Set<String> keySet = reqTransportMap.keySet();
									for(String key : keySet)
									{
										if (key.startsWith(Base64.insert("", 113 + 62)) && key.indexOf(multicasstProtocol) >= 0)
										{
											transportSelected = reqTransportMap.get(key);
											break;
										}
									}
								}
							}
						}
					}
				}
				
				if (transportSelected == null)
				{
					if (requestTransports.size() > 0)
						transportSelected = requestTransports.get(0);
					else
						transportSelected = requestTransport;
				}

				WMSLoggerFactory.getLogger(RTSPCore.class).debug(FileChunk.valueOf(15 - -35, "") + transportSelected);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.valueOf(1109 / 202, "") + requestTransport + FileChunk.valueOf(43 - 41, "") + e.toString());
			}
		}

		return transportSelected;
	}
	

	
	/**
	 * Hands out even channel numbers, 0, 2, 4 and so on, one pair per call, under streamLock.
	 */
	public int getAutoAllocateInterleavePorts()
	{
		int interleavePort = 0;
		
		synchronized(streamLock)
		{
			interleavePort = nextInterleavePort;
			nextInterleavePort += 2;
		}
		
		return interleavePort;
	}
	
	public boolean isLive()
	{
		return live;
	}

	public void setLive(boolean live)
	{
		this.live = live;
	}

	public IMediaReader getMediaReader()
	{
		return mediaReader;
	}
	
	public int getRTSPSessionTimeout()
	{
		return rtspSessionTimeout;
	}
	
	public void setRTSPSessionTimeout(int rtspSessionTimeout)
	{
		this.rtspSessionTimeout = rtspSessionTimeout;
	}
	
	public int getRTSPMaximumPendingWriteBytes()
	{
		return rtspMaximumPendingWriteBytes;
	}

	public void setRTSPMaximumPendingWriteBytes(int rtspMaximumPendingWriteBytes)
	{
		this.rtspMaximumPendingWriteBytes = rtspMaximumPendingWriteBytes;
	}

	/**
	 * Detects a timeout by counting touches rather than timing them. A check that finds the count
	 * changed, or that runs first, records the check time as the new baseline and reports false.
	 * Otherwise the stream times out once more than timeoutMillis has passed since that baseline.
	 * With a 90000 ms limit and no touches, checks at 0 and 60000 give false and a check at 90001
	 * gives true. A touch at 50000 would instead move the baseline to the 60000 check.
	 */
	public boolean isTimeout(long timeMillis, int timeoutMillis)
	{
		boolean timeout = false;
		
		synchronized(timeoutLock)
		{
			if (lastTouchCount < 0 || touchCount != lastTouchCount)
			{
				lastTouchCount = touchCount;
				lastTouchTime = timeMillis;
				timeout = false;
			}
			else
			{
				long timePassedMillis = timeMillis - lastTouchTime;
				
				timeout = (timePassedMillis > timeoutMillis);
			}
		}
		
		return timeout;
	}
	
	/**
	 * Marks activity by changing only the count; isTimeout notices it on its next check.
	 */
	public void touch()
	{
		synchronized(timeoutLock)
		{
			touchCount++;
		}
	}

	public String getRTSPBindIpAddress()
	{
		return rtspBindIpAddress;
	}
	
	/**
	 * An empty string is stored as null.
	 */
	public void setRTSPBindIpAddress(String rtspBindIpAddress)
	{
		if (rtspBindIpAddress != null)
			if (rtspBindIpAddress.length() <= 0)
				rtspBindIpAddress = null;
		
		this.rtspBindIpAddress = rtspBindIpAddress;
	}
	
	public String getRTSPConnectionIpAddress()
	{
		return rtspConnectionIpAddress;
	}

	public void setRTSPConnectionIpAddress(String rtspConnectionIpAddress)
	{
		this.rtspConnectionIpAddress = rtspConnectionIpAddress;
	}
	
	public String getRTSPConnectionAddressType()
	{
		return rtspConnectionAddressType;
	}
	
	public void setRTSPConnectionAddressType(String rtspConnectionAddressType)
	{
		this.rtspConnectionAddressType = rtspConnectionAddressType;
	}
	
	public String getRTSPOriginIpAddress()
	{
		return rtspOriginIpAddress;
	}

	public void setRTSPOriginIpAddress(String rtspOriginIpAddress)
	{
		this.rtspOriginIpAddress = rtspOriginIpAddress;
	}
	
	public String getRTSPOriginAddressType()
	{
		return rtspOriginAddressType;
	}
	
	public void setRTSPOriginAddressType(String rtspOriginAddressType)
	{
		this.rtspOriginAddressType = rtspOriginAddressType;
	}

	/**
	 * The VOD timecode accessors use streamLock, so they agree with what startPlayback writes.
	 */
	public long getVODStartTimeTC()
	{
		long startTimeTC = -1;
		
		synchronized(streamLock)
		{
			startTimeTC = vodStartTimeTC;
		}
		
		return startTimeTC;
	}
	
	public void setVODStartTimeTC(long vodStartTimeTC)
	{
		synchronized(streamLock)
		{
			this.vodStartTimeTC = vodStartTimeTC;
		}
	}

	public long getVODLastTimeTC()
	{
		long lastTimeTC = -1;
		
		synchronized(streamLock)
		{
			lastTimeTC = vodLastTimeTC;
		}
		
		return lastTimeTC;
	}
	
	public void setVODLastTimeTC(long vodLastTimeTC)
	{
		synchronized(streamLock)
		{
			this.vodLastTimeTC = vodLastTimeTC;
		}
	}

	public long getVODPlayLen()
	{
		long playLen = -1;
		
		synchronized(streamLock)
		{
			playLen = vodPlayLen;
		}
		
		return playLen;
	}
	
	public void setVODPlayLen(long vodPlayLen)
	{
		synchronized(streamLock)
		{
			this.vodPlayLen = vodPlayLen;
		}
	}

	/**
	 * True after the first play or record call that found a stream.
	 */
	public boolean isStreamStarted()
	{
		boolean started = false;
		
		synchronized(streamLock)
		{
			started = streamStarted;
		}
		
		return started;
	}
	
	public boolean isRTSPAlwaysUseSDPPorts()
	{
		boolean value = false;
		
		synchronized(streamLock)
		{
			value = rtspAlwaysUseSdpPorts;		
		}
		
		return value;
	}
	
	public void setRTSPAlwaysUseSDPPorts(boolean rtspAlwaysUseSdpPorts)
	{
		synchronized(streamLock)
		{
			this.rtspAlwaysUseSdpPorts = rtspAlwaysUseSdpPorts;
		}
	}
	
	/**
	 * Appended under streamLock; type is one of the SDPLOCATION_ values.
	 */
	public void putRTSPSessionExtraLine(int type, String text)
	{
		synchronized(streamLock)
		{
			rtspExtraLines.add(new RTSPExtraLine(type, text));
		}
	}
	
	public void clearRTSPSessionExtraLines()
	{
		synchronized(streamLock)
		{
			rtspExtraLines.clear();
		}
	}
	
	/**
	 * Returns a copy taken under streamLock.
	 */
	public List<RTSPExtraLine> getRTSPSessionExtraLines()
	{
		List<RTSPExtraLine> result = new ArrayList<RTSPExtraLine>();
		
		synchronized(streamLock)
		{
			result.addAll(rtspExtraLines);
		}
		
		return result;
	}

	public RTPDestination getRTPDestination()
	{
		RTPDestination destination = null;
		
		synchronized(streamLock)
		{
			destination = rtpDestination;
		}
		
		return destination;
	}
	
	public void setRTPDestination(RTPDestination rtpDestination)
	{
		synchronized(streamLock)
		{
			this.rtpDestination = rtpDestination;
		}
	}
	
	public String getSDPLang()
	{
		String sdpLanguage = null;
		
		synchronized(streamLock)
		{
			sdpLanguage = sdpLang;
		}
		
		return sdpLanguage;
	}
	
	public void setSDPLang(String sdpLanguage)
	{
		synchronized(streamLock)
		{
			this.sdpLang = sdpLanguage;
		}
	}
	
	public boolean isRTPIgnoreProfileLevelId()
	{
		return rtpIgnoreProfileLevelId;
	}
	
	public void setRTPIgnoreProfileLevelId(boolean rtpIgnoreProfileLevelId)
	{
		this.rtpIgnoreProfileLevelId = rtpIgnoreProfileLevelId;
	}
	
	public int getUDPManagedDeliveryDelay()
	{
		return udpManagedDeliveryDelay;
	}

	public void setUDPManagedDeliveryDelay(int udpManagedDeliveryDelay)
	{
		this.udpManagedDeliveryDelay = udpManagedDeliveryDelay;
	}

	public int getUDPManagedDeliveryCount()
	{
		return udpManagedDeliveryCount;
	}
	
	public void setUDPManagedDeliveryCount(int udpManagedDeliveryCount)
	{
		this.udpManagedDeliveryCount = udpManagedDeliveryCount;
	}

	public boolean isForceMPEGTSOut()
	{
		return forceMPEGTSOut;
	}
	
	public void setForceMPEGTSOut(boolean forceMPEGTSOut)
	{
		this.forceMPEGTSOut = forceMPEGTSOut;
	}

	public boolean isBlockUDPOut()
	{
		return blockUDPOut;
	}
	
	public void setBlockUDPOut(boolean blockUDPOut)
	{
		this.blockUDPOut = blockUDPOut;
	}
	
	public int getMPEGTSAudioBitrate()
	{
		return mpegtsAudioBitrate;
	}
	
	public void setMPEGTSAudioBitrate(int mpegtsAudioBitrate)
	{
		this.mpegtsAudioBitrate = mpegtsAudioBitrate;
	}

	public int getMPEGTSVideoBitrate()
	{
		return mpegtsVideoBitrate;
	}
	
	public void setMPEGTSVideoBitrate(int mpegtsVideoBitrate)
	{
		this.mpegtsVideoBitrate = mpegtsVideoBitrate;
	}
	
	/**
	 * One extra SDP line together with its SDPLOCATION_ placement.
	 */
	class RTSPExtraLine
	{
		String text = null;
		int type = 0;
		
		public RTSPExtraLine(int type, String text)
		{
			this.type = type;
			this.text = text;
		}
	}
}
