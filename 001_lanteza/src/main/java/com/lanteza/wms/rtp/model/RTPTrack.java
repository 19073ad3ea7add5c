/*
 * Holds the state of one media track (audio, video or whole-stream) inside an RTPStream and moves
 * its RTP and RTCP packets. Track attributes arrive as key/value track info, and
 * extractCodecConfigFromTrackInfo turns them into codec config, SPS/PPS and multicast destination
 * settings. Calls normally run announce (choose a depacketizer name), then setup (parse the client
 * transport, create the depacketizer when publishing, pick ports or interleaved channels), then
 * record or play, which calls bind to open RTPPort sockets wired to the two inner handlers.
 * Incoming packets pass through those handlers to the depacketizer; outgoing packets leave through
 * sendRTPMessage and sendRCTPMessage, over UDP or framed on an OutputStream. Most accessors lock
 * on the owning stream's lock, so setStream must run before them.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.CodecConfigInfoUtils;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.rtsp.RTSPCore;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPTrack
{
	public static final String STREAMINFO_SAMPLETYPE = "sample-type";
	public static final String STREAMINFO_TIMESCALE = "timescale";
	public static final String STREAMINFO_CHANNELCOUNT = "channel-count";
	public static final String STREAMINFO_PARAMETERSETS = "sprop-parameter-sets";
	public static final String STREAMINFO_CLIPRECT = "cliprect";
	public static final String STREAMINFO_CONFIG = "config";
	public static final String STREAMINFO_CONFIGURATION = "configuration";
	public static final String STREAMINFO_PROFILELEVELID = "profile-level-id";
	public static final String STREAMINFO_SESSIONCONNECTIONDATA = "connectiondata";
	public static final String STREAMINFO_AUXILIARYDATASIZELENGTH = "auxiliarydatasizelength";
	public static final String STREAMINFO_CONSTANTSIZE = "constantsize";
	public static final String STREAMINFO_CONSTANTDURATION = "constantduration";
	public static final String STREAMINFO_MAXDISPLACEMENT = "maxdisplacement";
	public static final String STREAMINFO_DEINTERLEAVEBUFFERSIZE = "de-interleavebuffersize";
	public static final String STREAMINFO_SIZELENGTH = "sizelength";
	public static final String STREAMINFO_INDEXLENGTH = "indexlength";
	public static final String STREAMINFO_INDEXDELTALENGTH = "indexdeltalength";
	public static final String STREAMINFO_CTSDELTALENGTH = "ctsdeltalength";
	public static final String STREAMINFO_DTSDELTALENGTH = "dtsdeltalength";
	public static final String STREAMINFO_RANDOMACCESSINDICATION = "randomaccessindication";
	public static final String STREAMINFO_STREAMSTATEINDICATION = "streamstateindication";
	public static final int SAMPLES_PERFRAME = 1024;
	
	/**
	 * 14 is the static RTP payload type for MPEG audio; 96 and 97 lie in the dynamic payload type
	 * range.
	 */
	public static final int RTPMAPTYPE_MP3 = 14;
	public static final int RTPMAPTYPE_H264 = 96;
	public static final int RTPMAPTYPE_AAC = 97;

	/**
	 * Placeholder only; the constructor always overwrites it with the caller's id.
	 */
	private String trackId = FileChunk.valueOf(613 / 190, "");
	private RTPStream stream = null;
	/**
	 * Attribute name/value pairs for this track, guarded by the stream lock and read back by
	 * extractCodecConfigFromTrackInfo, getConfigBytes and getProfileLevelIdBytes.
	 */
	private Map<String, String> trackInfos = new HashMap<String, String>();

	/**
	 * 0 marks a whole-stream track, 8 audio and 9 video, as tested by isStreamTrack, isAudio and
	 * isVideo.
	 */
	private int trackType = 0;
	
	/**
	 * A value of 0 or less means unknown; the matching getters then try to fill all four fields
	 * from codecConfig through loadVideoDimensions.
	 */
	private int frameWidth = 0;
	private int frameHeight = 0;
	private int displayWidth = 0;
	private int displayHeight = 0;

	/**
	 * Both handlers are bound to this track at construction; bind installs them on the UDP ports,
	 * and attachToWMSSession registers them for interleaved channels.
	 */
	private HandleRTPMessage rtpMessageHandler = new HandleRTPMessage(this);
	private HandleRTCPMessage rtcpMessageHandler = new HandleRTCPMessage(this);

	/**
	 * Created in setup only for publish-mode streams, from the name that announce or
	 * setRTPDePacketizerName supplied.
	 */
	private IRTPDePacketizer dePacketizer = null;
	private String dePacketizerName = null;

	private int timescale = 0; 
	private int channelCount = 1;
	private String sampleType = "";
	private String announceData = "";
	/**
	 * When true, packets travel on the RTSP OutputStream with a 4-byte framing header, and
	 * rtpOutPortNum/rtcpOutPortNum hold channel ids instead of UDP ports.
	 */
	private boolean interleaved = false;
	/**
	 * Set only when setup switches a play track to interleaving itself; getTransportStr then
	 * reports the chosen channels back to the client.
	 */
	private boolean autoAllocatedInterleave = false;
	
	/**
	 * For H.264, sps and pps are derived from this config by setCodecConfig, or set alongside it
	 * by extractCodecConfigFromTrackInfo.
	 */
	private byte codecConfig[] = null;
	private byte sps[] = null;
	private List<byte[]> pps = null;
	
	private int samplesPerFrame = SAMPLES_PERFRAME;
	
	/**
	 * setup overrides this for RTSP publishing: false when interleaved, otherwise true only when
	 * the bind address is multicast.
	 */
	private boolean waitForFirstEnd = true;

	private String host = null;
	private String outHost = null;
	/**
	 * Taken from the shared SSRC generator in the constructor and advertised by getTransportStr in
	 * mode 1.
	 */
	private long ssrc = 0;
	private int maxPacketSize = 1438;
	
	/**
	 * -1 means not set.
	 */
	private int rtpMapType = -1;
	private int mMapType = -1;
	private int bitrate = -1;

	/**
	 * True means the next send failure gets logged. The first failure clears it, so a broken
	 * connection logs once, and bind re-arms both flags.
	 */
	private boolean rtpSendErrorLogged = true;
	private boolean rtcpSendErrorLogged = true;

	// RTP and RTCP ports bound for this track
	private RTPPort rtpPort = null;
	private RTPPort rtcpPort = null;

	// RTP ports used when the server sends media data
	private int rtpOutPortNum = -1;
	private int rtcpOutPortNum = -1;

	// RTP ports used when the server receives media data
	private int rtpInPortNum = -1;
	private int rtcpInPortNum = -1;

	// Time to live for the UDP multicast packets
	private int rtpTTL = 63;
	private int rtcpTTL = 63;
	/**
	 * Number of multicast addresses, taken from the third sub-field of the connection data in
	 * extractCodecConfigFromTrackInfo.
	 */
	private int rtpAddressCount = 1;
	private int rtcpAddressCount = 1;

	private boolean rtcp = true;
	private boolean rtpWrapped = true;
	/**
	 * Set in setup when the stream's stored RTPDestination has the same multicast kind as the
	 * request; bind then skips socket creation, and getTransportStr advertises the destination.
	 */
	private boolean destinationBound = false;
	private String rtspSetupURL = null;
	/**
	 * Built lazily on first use and then reused, so later changes to the out port or out host
	 * don't change these addresses.
	 */
	private InetSocketAddress rtpOutAddress = null;
	private InetSocketAddress rtcpOutAddress = null;
	
	private IRTPPacketizer rtpPacketizer = null;

	/**
	 * Every track gets its own SSRC from the process-wide generator at creation time.
	 */
	public RTPTrack(String trackId)
	{
		this.trackId = trackId;
		this.ssrc = RTPSSRCGeneratorSingleton.getInstance().getNextSSRC();
	}

	public String getTrackId()
	{
		return trackId;
	}

	public void setTrackId(String trackId)
	{
		this.trackId = trackId;
	}

	public RTPStream getStream()
	{
		return stream;
	}

	public void setStream(RTPStream stream)
	{
		this.stream = stream;
	}

	/**
	 * Falls back to the stream's out host when none is set on the track, so stream must already be
	 * set.
	 */
	public String getOutHost()
	{
		if(outHost == null)
			return stream.getOutHost();
		return outHost;
	}

	public void setOutHost(String host)
	{
		this.outHost = host;
	}

	/**
	 * Falls back to the stream's host when none is set on the track;
	 * extractCodecConfigFromTrackInfo may set the track's own host from connection data.
	 */
	public String getHost()
	{
		if(host == null)
			return stream.getHost();
		return host;
	}

	public void setHost(String host)
	{
		this.host = host;
	}
	

	public boolean isStreamTrack()
	{
		synchronized(stream.getStreamLock())
		{
			return trackType == 0;
		}
	}
	
	public boolean isAudio()
	{
		synchronized(stream.getStreamLock())
		{
			return trackType == 8;
		}
	}
	
	public boolean isVideo()
	{
		synchronized(stream.getStreamLock())
		{
			return trackType == 9;
		}
	}

	public int getTrackType()
	{
		synchronized(stream.getStreamLock())
		{
			return trackType;
		}
	}

	public void setTrackType(int trackType)
	{
		synchronized(stream.getStreamLock())
		{
			this.trackType = trackType;
		}
	}

	/**
	 * Copies the keys while holding the lock, so callers can iterate without holding it and
	 * without seeing concurrent changes.
	 */
	public List<String> getTrackInfoKeys()
	{
		List<String> keys = new ArrayList<String>();
		synchronized(stream.getStreamLock())
		{
			keys.addAll(trackInfos.keySet());
		}
		return keys;
	}

	public void addTrackInfo(String key, String value)
	{
		synchronized(stream.getStreamLock())
		{
			trackInfos.put(key, value);
		}
	}

	public String getTrackInfo(String key)
	{
		synchronized(stream.getStreamLock())
		{
			return trackInfos.get(key);
		}
	}
	
	/**
	 * Returns -1 when the RTP stream has no media stream attached yet.
	 */
	public int getVideoCodecId()
	{
		int videoCodecId = -1;
		IMediaStream videoStream = stream.getStream();
		if(videoStream != null)
			videoCodecId = videoStream.getPublishVideoCodecId();
		
		return videoCodecId;
	}
	
	public int getAudioCodecId()
	{
		int audioCodecId = -1;
		IMediaStream audioStream = stream.getStream();
		if(audioStream != null)
			audioCodecId = audioStream.getPublishAudioCodecId();
		
		return audioCodecId;
	}
	
	/**
	 * Only video tracks with a codec config are parsed, using the codec id published on the media
	 * stream. All four dimension fields are overwritten together, so a width or height set through
	 * a setter is replaced whenever a parse succeeds. A null parse result leaves the fields
	 * unchanged. Callers already hold the stream lock, and taking it again here is allowed because
	 * Java monitors are reentrant.
	 */
	private final void loadVideoDimensions()
	{
		if(isVideo())
		{
			byte[] codecConfig = this.codecConfig;
			if(codecConfig != null)
			{
				ICodecConfigInfoVideo videoCodecConfigInfo = CodecConfigInfoUtils.parseCodecConfigInfoVideo(getVideoCodecId(), codecConfig);
				
				if(videoCodecConfigInfo != null)
				{
					synchronized(stream.getStreamLock())
					{
						frameWidth = videoCodecConfigInfo.getFrameWidth();
						frameHeight = videoCodecConfigInfo.getFrameHeight();
						displayWidth = videoCodecConfigInfo.getDisplayWidth();
						displayHeight = videoCodecConfigInfo.getDisplayHeight();
					}
				}
			}
		}
	}

	/**
	 * Display width falls back to frame width. For example, with displayWidth 0 and a parsed
	 * frameWidth of 1280, the result is 1280.
	 */
	public int getDisplayWidth()
	{
		synchronized(stream.getStreamLock())
		{
			if(displayWidth <= 0)
				loadVideoDimensions();
			
			return (displayWidth > 0) ? displayWidth : frameWidth;
		}
	}

	public int getFrameWidth()
	{
		synchronized(stream.getStreamLock())
		{
			if(frameWidth <= 0)
				loadVideoDimensions();
			
			return frameWidth;
		}
	}

	public void setFrameWidth(int frameWidth)
	{
		synchronized(stream.getStreamLock())
		{
			this.frameWidth = frameWidth;
		}
	}
	
	public void setDisplayWidth(int displayWidth)
	{
		synchronized(stream.getStreamLock())
		{
			this.displayWidth = displayWidth;
		}
	}

	/**
	 * Same fallback as getDisplayWidth: when no display height is known, the frame height is
	 * returned, which may itself still be 0.
	 */
	public int getDisplayHeight()
	{
		synchronized(stream.getStreamLock())
		{
			if(displayHeight <= 0)
				loadVideoDimensions();
			
			return (displayHeight > 0) ? displayHeight : frameHeight;	
		}
	}

	public int getFrameHeight()
	{
		synchronized(stream.getStreamLock())
		{
			if(frameHeight <= 0)
				loadVideoDimensions();
			
			return frameHeight;	
		}
	}

	public void setDisplayHeight(int displayHeight)
	{
		synchronized(stream.getStreamLock())
		{
			this.displayHeight = displayHeight;
		}
	}
	
	public void setFrameHeight(int frameHeight)
	{
		synchronized(stream.getStreamLock())
		{
			this.frameHeight = frameHeight;
		}
	}
	
	
	public boolean isCodecConfig()
	{
		synchronized(stream.getStreamLock())
		{
			return codecConfig != null;
		}
	}
	
	public byte[] getSPS()
	{
		synchronized(stream.getStreamLock())
		{
			return sps;
		}	
	}
	
	public List<byte[]> getPPS()
	{
		synchronized(stream.getStreamLock())
		{
			return pps;
		}	
	}
	
	public byte[] getCodecConfig()
	{
		synchronized(stream.getStreamLock())
		{
			return codecConfig;
		}	
	}

	/**
	 * Clears any previous SPS/PPS first, then tries to split the new config as an AVCC record. A
	 * null config, or one that does not split, leaves both null, so getSPS and getPPS only ever
	 * reflect the current config.
	 */
	public void setCodecConfig(byte[] codecConfig)
	{
		synchronized(stream.getStreamLock())
		{
			this.codecConfig = codecConfig;
			pps = null;
			sps = null;
			if(this.codecConfig != null)
			{
				H264CodecConfigParts h264CodecConfigInfo = H264Utils.breakApartAVCC(this.codecConfig, 0, this.codecConfig.length);
				if(h264CodecConfigInfo != null)
				{
					pps = h264CodecConfigInfo.ppss;
					sps = h264CodecConfigInfo.sps;
				}
			}
		}	
	}

	
	/**
	 * Returns null when the track info value is missing; otherwise returns the hex-decoded bytes.
	 */
	public byte[] getConfigBytes()
	{
		String configStr = getTrackInfo(FileChunk.valueOf(31 * 35, ""));
		byte[] configBytes = null;
		if(configStr != null)
			configBytes = BufferUtils.decodeHexString(configStr);
        
        return configBytes;
	}
	
	/**
	 * Returns null in three cases: the stream is set to ignore the profile level id, the value is
	 * absent, or hex decoding throws. The result feeds into formatH264CodecConfig.
	 */
	public byte[] getProfileLevelIdBytes()
	{
		byte[] profileLevelBytes = null;
		String profileLevelStr = getTrackInfo(Base64.insert("", 1163 / 168));
		
		RTPStream stream = getStream();
		boolean rtpIgnoreProfileLevelId = (stream == null ? false : stream.isRTPIgnoreProfileLevelId());
		if(!rtpIgnoreProfileLevelId && profileLevelStr != null)
		{
			try
			{
				profileLevelBytes = BufferUtils.decodeHexString(profileLevelStr.replace("", "").replace("", ""));
			}
			catch(Exception e)
			{
				// leave null if not encoded properly
			}
		}
        
        return profileLevelBytes;
	}
	
	/**
	 * Video: each Base64 piece of the parameter-set value is decoded and sorted by the NAL type in
	 * the low 5 bits of its first byte. The last SPS wins and every PPS is kept in order. A config
	 * is built only when both an SPS and at least one PPS are found; otherwise warnings are
	 * logged. Audio: a Base64 config is read when the matching mode value is present, and a hex
	 * config, if present, overrides it. Finally, connection data, taken from the track or else
	 * from the stream, may set host, TTL and address count.
	 */
	public void extractCodecConfigFromTrackInfo()
	{
		byte[] extractedCodecConfig = null;
		
		byte[] extractedSps = null;
		List<byte[]> extractedPpsList = null;
		int ppsCount = 0;
		

		if(isVideo()==true)
		{
			if(extractedCodecConfig == null)
			{
				String sps_pps_string = getTrackInfo(Base64.insert("", 382 / 83));
				if(sps_pps_string != null)
				{
					String sps_pps[] = sps_pps_string.split(Base64.insert("", 11 * 15));

					for(int s=0;s<sps_pps.length;s++)
					{
						if(sps_pps[s].trim().length() > 0)
						{
							byte[] decodedSps = Base64.decode(sps_pps[s].trim());
					   	 	if(decodedSps != null)
					   	 	{
					   	 		// NAL unit type: 7 = SPS, 8 = PPS
					   	 		int naluType = (decodedSps[0] & 0x1F);
					   			 
					   	 		if( naluType == 7)
					   	 		{
					   	 			extractedSps = decodedSps;
					   	 		}
					   	 		else if(naluType == 8)
					   	 		{
						   			if(extractedPpsList == null)
						   				extractedPpsList = new ArrayList<byte[]>();
						   			extractedPpsList.add(decodedSps);
						   			ppsCount++;
					   	 		}
					   	 	}
						}
					}

					// Both parts are required. For example, one SPS plus two PPS pieces give
					// ppsCount 2 and a config; an SPS with no PPS only logs a warning.
					if(extractedSps != null && ppsCount > 0)
					{
						try
						{
							extractedCodecConfig = RTPUtils.formatH264CodecConfig(extractedSps, extractedPpsList, getProfileLevelIdBytes());
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(FileChunk.valueOf(9 * 43, "")+e.toString());
						}
					}
					else
					{
						if(extractedSps == null)
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(FileChunk.valueOf(400 / 93, ""));
						if(extractedPpsList == null)
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(FileChunk.valueOf(47 * 11, ""));
						else
						{
							if(extractedPpsList.size() == 0)
								WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.insert("", 5 * 61));
						}
					}

				}
			}
	
		}
		else if(isAudio()==true)
		{		
			String audioInfo = getTrackInfo(FileChunk.valueOf(49 * 15, ""));
			if(audioInfo !=null && audioInfo.equalsIgnoreCase(Base64.insert("", 27 * 9)))
			{
				String base64ConfigString = getTrackInfo(FileChunk.valueOf(320 / 71, ""));
				if(base64ConfigString != null)
				{
					extractedCodecConfig = Base64.decode(base64ConfigString);
				}
				
			}
			
			
			// Read after the Base64 branch, so a hex config present in track info always takes
			// precedence for audio.
			String hexConfigString = getTrackInfo(FileChunk.valueOf(61 * 21, "bmmbla"));
			if(hexConfigString != null)
			{
				extractedCodecConfig = BufferUtils.decodeHexString(hexConfigString);
			}
		}

		// An existing config is kept when nothing could be extracted, but for video sps and pps
		// below are always overwritten, even with null.
		if(extractedCodecConfig != null)
			this.codecConfig = extractedCodecConfig;
		
		if(this.isVideo() == true)
		{
			this.sps = extractedSps;
			this.pps = extractedPpsList;
		}

		String destInfo = getTrackInfo(Base64.insert("", 88 - 39));
		if(destInfo == null)
			destInfo = getStream().getStreamInfo(Base64.insert("", 86 - 74));

		if(destInfo != null)
		{
			// Only the third field matters; fewer than three fields leave host, TTL and address
			// counts untouched.
			String destParts[] = destInfo.split(Base64.insert("", 119 + 11));
			if(destParts.length >= 3)
			{
				String destInfo2 = destParts[2];
				if(destInfo2.indexOf("") >= 0)
				{
					String destInfos[] = destInfo2.split("");
					String host = null;
					if(destInfos.length > 0)
					{
						host = destInfos[0];
						this.host = host;
					}
					if(destInfos.length > 1)
					{
						// A non-numeric or negative TTL is ignored, and a valid one applies to
						// both RTP and RTCP.
						int ttl = -1;
						String ttlStr = destInfos[1];
						try
						{
							ttl = Integer.parseInt(ttlStr);
						}
						catch(Exception e) { }
						if(ttl >= 0)
						{
							this.rtpTTL = ttl;
							this.rtcpTTL = ttl;
						}
					}

					if(destInfos.length > 2)
					{
						int numAddresses = -1;
						String numAddressesStr = destInfos[2];
						try
						{
							numAddresses = Integer.parseInt(numAddressesStr);
						}
						catch(Exception e) { }
						if(numAddresses >= 0)
						{
							this.rtpAddressCount = numAddresses;
							this.rtcpAddressCount = numAddresses;
						}
					}
				}
				else
				{
					this.host = destInfo2;
				}
			}
		}
		
	}
	
	/**
	 * These out-port accessors synchronize on the track itself, not on the stream lock used by
	 * most other accessors.
	 */
	public synchronized int getRTPOutPortNum()
	{
		return rtpOutPortNum;
	}

	public synchronized void setRTPOutPortNum(int rtpPortNum)
	{
		rtpOutPortNum = rtpPortNum;
	}

	public synchronized int getRTCPOutPortNum()
	{
		return rtcpOutPortNum;
	}

	public synchronized void setRTCPOutPortNum(int rtcpPortNum)
	{
		rtcpOutPortNum = rtcpPortNum;
	}

	public IVHost getVHost()
	{
		return stream.getVHost();
	}

	/**
	 * Returns null when the stream has no vhost; bind, addPorts and unbind dereference the result
	 * without checking.
	 */
	public RTPContext getRTPContext()
	{
		IVHost vhost = stream.getVHost();
		if(vhost != null)
			return vhost.getRTPContext();

		return null;
	}

	
	/**
	 * The packetizer always receives the current rtpWrapped flag. Sockets are skipped when a
	 * stored destination is bound or packets are interleaved. Ports are created only once, so a
	 * repeated bind reuses and rebinds the same RTPPort objects. Both send-error log flags are
	 * re-armed at the end.
	 */
	public void bind()
	{
		IRTPPacketizer rtpPacketizer = getRTPPacketizer();
		if(rtpPacketizer != null)
			rtpPacketizer.setRTPWrapped(rtpWrapped);
			
		if(!destinationBound && !interleaved)
		{
			String bindToAddress = resolveBindAddress();
			String streamOutHost = getOutHost();
			if(streamOutHost == null)
				streamOutHost = getRTPStream().getOutHost();

			// Publishing tests the local bind address for multicast, while playing tests the
			// destination host.
			boolean bMulticast = false;
			if(getRTPStream().isModePublish())
			{
				bMulticast = NetworkUtils.isAddressMulticast(bindToAddress);
			}
			else
			{
				bMulticast = NetworkUtils.isAddressMulticast(streamOutHost);
			}
			if(bMulticast == false) 
			{
				// Unicast only: acquires a port pair when none is set, with RTCP on RTP+1. For
				// example, 6970 gives RTCP 6971. Multicast keeps whatever in-port numbers are
				// already set.
				if(rtpInPortNum < 0)
				{
					rtpInPortNum = getRTPContext().acquireUDPPortPair();
					rtcpInPortNum = rtpInPortNum+1;
				}
			}
			
			// 1 binds for receiving (publish), 2 for sending (play).
			int mode = 2;
			if(this.getRTPStream().isModePublish())
				mode = 1;

			if(getRTPPort() == null)
			{
				rtpPort = new RTPPort(bindToAddress, rtpInPortNum, streamOutHost, rtpOutPortNum, bMulticast);
				rtpPort.setTrack(this);
			}

			if(getRTPPort() != null)
			{
				getRTPPort().setHandler(rtpMessageHandler);
				getRTPPort().setTTL(rtpTTL);
				getRTPPort().setAddressCount(rtpAddressCount);

				getRTPPort().bind(mode);
			}

			// With RTCP disabled, for example after a single-port transport in setup, no RTCP
			// socket is created.
			if(isRTCP())
			{			
				if(getRTCPPort() == null)
				{
					rtcpPort = new RTPPort(bindToAddress, rtcpInPortNum, streamOutHost, rtcpOutPortNum, bMulticast);
					rtcpPort.setTrack(this);
				}
				
				if(getRTCPPort() != null)
				{
					getRTCPPort().setHandler(rtcpMessageHandler);
					getRTCPPort().setTTL(rtcpTTL);
					getRTCPPort().setAddressCount(rtcpAddressCount);
					
					getRTCPPort().bind(mode);
				}
			}
		}
		rtpSendErrorLogged = true;
		rtcpSendErrorLogged = true;
	}

	/**
	 * Shuts down both sockets and returns the in-ports to the context. A consecutive even/odd pair
	 * is released with one call on the RTP port; otherwise each number is passed separately.
	 * Resetting both ports to -1 makes the next bind or addPorts acquire a new pair.
	 */
	public void unbind()
	{
		if(rtpPort != null)
			rtpPort.shutdown();
		rtpPort = null;
		if(rtcpPort != null)
			rtcpPort.shutdown();
		rtcpPort = null;
		if(rtpInPortNum > 0)
		{
			RTPContext rtpContext = getRTPContext();
			if(rtpInPortNum%2 == 0 && (rtpInPortNum+1) == rtcpInPortNum)
			{
				rtpContext.releaseUDPPortPair(rtpInPortNum);
			}
			else
			{
				rtpContext.releaseUDPPortPair(rtpInPortNum);
				rtpContext.releaseUDPPortPair(rtcpInPortNum);
			}
		}
		rtpInPortNum = -1;
		rtcpInPortNum = -1;
	}
	
	/**
	 * Sockets and ports are released before the depacketizer is shut down, and the depacketizer
	 * reference is dropped so a later setup can create a new one.
	 */
	public void shutdown(RTPRequestStatus rtpRequestStatus)
	{
		unbind();
		if(dePacketizer != null)
			dePacketizer.shutdown(this);
		dePacketizer = null;
	}

	/**
	 * A multicast track host, or any stream that is not RTSP, binds to the track host; unicast
	 * RTSP binds to the stream's RTSP bind address.
	 */
	private final String resolveBindAddress()
	{
		String bindToAddress = null;
		String host = getHost();
		boolean isMulticast = false;
		if(host != null && host.length() > 0)
		{
			isMulticast = NetworkUtils.isAddressMulticast(host);
		}

		if(isMulticast || !stream.isRTSP())
			bindToAddress = getHost();
		else
			bindToAddress = stream.getRTSPBindIpAddress();
		
		return bindToAddress;
	}

	
	/**
	 * Acquires only when both in-ports are unset (0 or negative); setup zeros them for unicast
	 * RTSP so that this call allocates a new pair.
	 */
	public void addPorts()
	{
		if(rtpInPortNum <= 0 && rtcpInPortNum <= 0)
		{
			rtpInPortNum = getRTPContext().acquireUDPPortPair();
			rtcpInPortNum = rtpInPortNum+1;
		}
	}
	
	public void setRTPInPortNum(int rtpPortNum)
	{
		this.rtpInPortNum = rtpPortNum;
	}

	public void setRTCPInPortNum(int rtcpPortNum)
	{
		this.rtcpInPortNum = rtcpPortNum;
	}

	public int getRTPInPortNum()
	{
		return rtpInPortNum;
	}

	public int getRTCPInPortNum()
	{
		return rtcpInPortNum;
	}

	public RTPPort getRTPPort()
	{
		return rtpPort;
	}

	public RTPPort getRTCPPort()
	{
		return rtcpPort;
	}
	
	/**
	 * In interleaved mode the out-port numbers are the channel ids, so the session can route
	 * incoming frames on those channels to this track's handlers.
	 */
	public void attachToWMSSession(RtmpSessionInfo rtmpSessionInfo)
	{
		if(interleaved)
		{
			rtmpSessionInfo.addRTPInterleaveHandler(rtpOutPortNum, rtpMessageHandler);
			rtmpSessionInfo.addRTPInterleaveHandler(rtcpOutPortNum, rtcpMessageHandler);
		}
	}
	
	public void detachFromWMSSession(RtmpSessionInfo rtmpSessionInfo)
	{
		rtmpSessionInfo.clearRTPInterleaveHandler();
	}

	/**
	 * With waitForInit true nothing is bound here, and the caller must call bind later.
	 */
	public void record(RTPRequestStatus rtpRequestStatus, boolean waitForInit)
	{
		if(!waitForInit)
			bind();
	}
	
	public void play(RTPRequestStatus rtpRequestStatus, boolean waitForInit)
	{
		if(!waitForInit)
			bind();
	}
	
	public void pause(RTPRequestStatus rtpRequestStatus)
	{
	}

	public int getTimescale()
	{
		synchronized(stream.getStreamLock())
		{
			return timescale;
		}
	}

	public void setTimescale(int timescale)
	{
		synchronized(stream.getStreamLock())
		{
			this.timescale = timescale;
		}
	}


	public int getChannelCount()
	{
		synchronized(stream.getStreamLock())
		{
			return channelCount;
		}
	}

	public void setChannelCount(int channelCount)
	{
		synchronized(stream.getStreamLock())
		{
			this.channelCount = channelCount;
		}
	}

	public String getSampleType()
	{
		synchronized(stream.getStreamLock())
		{
			return sampleType;
		}
	}

	public void setSampleType(String sampleType)
	{
		synchronized(stream.getStreamLock())
		{
			this.sampleType = sampleType;
		}
	}

	public RTPStream getRTPStream()
	{
		return stream;
	}

	/**
	 * Drops the port references without shutting them down or releasing their port numbers; unbind
	 * does both.
	 */
	public void clearPorts()
	{
		synchronized(stream.getStreamLock())
		{
			rtpPort = null;
			rtcpPort = null;
		}
	}

	/**
	 * Runs in two phases. First, each token of the best-matching transport is parsed: the first
	 * non-empty token is kept as the bind address, and later tokens set the multicast flag, the
	 * client port pair, the TTL or the interleaved channel pair. Second, under the stream lock, a
	 * publish stream creates and starts its depacketizer, while a play stream either binds to a
	 * matching stored destination or decides on wrapping and server-chosen interleaving. Unbound,
	 * non-interleaved tracks then get in-ports. Parse errors on one token leave earlier values in
	 * place.
	 */
	public void setup(RTPRequestStatus rtpRequestStatus, String transportStr)
	{
		try
		{
			String bindToAddress = null;
			boolean isMulticast = false;
			if(transportStr != null)
			{
				String bestTransport = getRTPStream().transportFindBestMatch(transportStr);
				String transportTokens[] = bestTransport.split(Base64.insert("", 54 + 60));
				for(int j=0;j<transportTokens.length;j++)
				{
					String transportToken = transportTokens[j].trim();
					
					if(transportToken.length() > 0)
					{
						if(j==0)
							bindToAddress = transportToken;
						
						if(transportToken.startsWith(Base64.insert("lwoplef{}", -42 + 75)))
						{
							isMulticast = true;
						}
						else if(transportToken.startsWith(FileChunk.valueOf(34 + 42, "")))
						{
							isMulticast = false;
						}
						else if(transportToken.startsWith(FileChunk.valueOf(52 + 92, "")))
						{
							int sepOffset = transportToken.indexOf("");
							if(sepOffset >= 0)
								transportToken = transportToken.substring(0, sepOffset);
							int equalsOffest = transportToken.indexOf("");
							if(equalsOffest < 0)
								equalsOffest = transportToken.indexOf("");
							if(equalsOffest >= 0)
							{
								String port_token = transportToken.substring(equalsOffest + 1);
								String portNums[] = port_token.split(Base64.insert("", 688 / 120));
								// Two numbers set the RTP and RTCP out ports. A single number sets
								// only the RTP port and turns RTCP off, so bind opens no RTCP
								// socket.
								if(portNums.length >= 2)
								{
									try
									{
										rtpOutPortNum = Integer.parseInt(portNums[0]);
										rtcpOutPortNum = Integer.parseInt(portNums[1]);
									}
									catch(Exception e)
									{
									}
								}
								else if(portNums.length >= 1)
								{
									try
									{
										rtpOutPortNum = Integer.parseInt(portNums[0]);
										setRTCP(false);
									}
									catch(Exception e)
									{
									}
								}
							}
						}
						else if(transportToken.startsWith(FileChunk.valueOf(-8 - 43, "")))
						{
							int equalsOffest = transportToken.indexOf("");

							if(equalsOffest >= 0)
							{
								String ttlStr = transportToken.substring(equalsOffest + 1);
								
								int ttl = -1;
								try
								{
									ttl = Integer.parseInt(ttlStr);
								}
								catch(Exception e)
								{
								}
								
								// Only a positive TTL is applied, to both RTP and RTCP; zero,
								// negative or unparsable values keep the default 63.
								if(ttl > 0)
								{
									this.rtpTTL = ttl;
									this.rtcpTTL = ttl;
								}
							}
						}
						else if(transportToken.startsWith(Base64.insert("", 20 - 36)))
						{
							// Interleaving is switched on as soon as the token appears, even if
							// its channel numbers then fail to parse.
							interleaved = true;
							int equalsOffest = transportToken.indexOf("");
							if(equalsOffest < 0)
								equalsOffest = transportToken.indexOf("");
							if(equalsOffest >= 0)
							{
								String port_token = transportToken.substring(equalsOffest + 1);
								String portNums[] = port_token.split(Base64.insert("", 51 - -8));
								if(portNums.length >= 2)
								{
									try
									{
										rtpOutPortNum = Integer.parseInt(portNums[0]);
										rtcpOutPortNum = Integer.parseInt(portNums[1]);
									}
									catch(Exception e)
									{
									}
								}
								else if(portNums.length >= 1)
								{
									try
									{
										rtpOutPortNum = Integer.parseInt(portNums[0]);
										setRTCP(false);
									}
									catch(Exception e)
									{
									}
								}
							}
						}
					}
				}
			}

			RTPContext rtpContext = getRTPStream().getRTPContext();

			try
			{
				synchronized (stream.getStreamLock())
				{
					if(getRTPStream().isModePublish())
					{
						RTPDePacketizerItem dePsc = rtpContext.getDePacketizerList().getDePacketizerItem(dePacketizerName);
						IApplicationInstance appInstance = getRTPStream().getAppInstance();
						if(getRTPStream().isRTSP() || getRTPStream().isRTSPPull())
						{
							boolean isMulticast2 = false;
							String bindToAddress2 = resolveBindAddress();
							if(bindToAddress2!=null)
								isMulticast2 = NetworkUtils.isAddressMulticast(bindToAddress2);
							
							// Interleaved publishing never waits for a first end marker; UDP
							// publishing waits only when the resolved bind address is multicast.
							setWaitForFirstEnd(isInterleaved() ? false : isMulticast2);
						}
						
						// Without a registered depacketizer item only a warning is logged, and
						// incoming packets are then dropped by the handlers because dePacketizer
						// stays null.
						if(dePsc != null)
							dePacketizer = RTPDePacketizerFactory.createInstance(rtpContext, dePsc, appInstance);
						else
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.insert("", 59 * 29)+getSampleType()+"");
						if(dePacketizer != null)
							dePacketizer.startup(this);
					}
					else
					{
						if(bindToAddress != null)
						{
							RTPStream stream = getRTPStream();
							RTPDestination rtpDestination = stream.getRTPDestination();
							if(rtpDestination != null)
							{
							// check that the types match before applying the stored value
								if(isMulticast == rtpDestination.isMulticast())
								{
									this.destinationBound = true;
									if(rtpDestination.isMulticast())
									{
										this.getRTPPort().setTTL(rtpDestination.getTTL());
										this.getRTCPPort().setTTL(rtpDestination.getTTL());
									}
								}
								else
									stream.setRTPDestination(null);
							}
							if(!destinationBound)
							{
								if(stream.isMPEGTSOut())
								{
									if(bindToAddress.startsWith(Base64.insert("", 447 / 92)))
										rtpWrapped = false;
									else if(bindToAddress.startsWith(Base64.insert("", 11 - 53)))
										rtpWrapped = true;
								}
								if(bindToAddress.endsWith(FileChunk.valueOf(-18 - 32, "")) && !interleaved)
								{
									// Channels come from the stream's auto-allocation counter,
									// with RTCP on the next channel. For example, 4 gives channels
									// 4 and 5.
									int autoRTPOutPortNum = getRTPStream().getAutoAllocateInterleavePorts();
									interleaved = true;
									autoAllocatedInterleave = true;
									rtpOutPortNum = autoRTPOutPortNum;
									rtcpOutPortNum =  autoRTPOutPortNum+1;
								}
							}
						}
					}
					
					if(!destinationBound)
					{
						if(!interleaved)
						{
							boolean isMulticast2 = false;
							String host = getHost();
							if(host != null && host.length() > 0)
							{
								isMulticast2 = NetworkUtils.isAddressMulticast(host);
							}
							// Unicast RTSP that does not have to honour SDP ports zeros its
							// in-ports so addPorts picks a new pair; in other cases addPorts only
							// fills ports that are still unset.
							if(!isMulticast2 && (stream.isRTSP()&&!stream.isRTSPAlwaysUseSDPPorts()))
							{
								this.rtpInPortNum = 0;
								this.rtcpInPortNum = 0;
							}
							addPorts();
						}
						
					}
				}
			}
			catch (Exception e)
			{
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.insert("", 63 * 51)+e.toString());
			e.printStackTrace();
		}
	}

	public String getAnnounceData()
	{
		return announceData;
	}

	public void setAnnounceData(String announceData)
	{
		this.announceData = announceData;
	}

	
	public IRTPDePacketizer getRTPDePacketizer()
	{
		synchronized (stream.getStreamLock())
		{
			return dePacketizer;
		}
	}
	
	public String getRTPDePacketizerName()
	{
		synchronized (stream.getStreamLock())
		{
			return dePacketizerName;
		}
	}
	
	public void setRTPDePacketizerName(String dePacketizerName)
	{
		this.dePacketizerName = dePacketizerName;
	}

	/**
	 * Resolves the depacketizer name from the RTP context when none was set. If none is found, the
	 * status becomes 461, which RTSP defines as Unsupported Transport.
	 */
	public void announce(RTPRequestStatus status)
	{
		try
		{
			if(dePacketizerName == null)
				dePacketizerName = getRTPStream().getRTPContext().getDePacketizerName(this);
			
			if(dePacketizerName == null)
				RTSPStatics.setStatus(status, 461, Base64.insert("", 52 - -60));

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.insert("", 650 / 124)+e.toString());
		}
	}

	/**
	 * Appends server-side parameters to the best-matching transport. In mode 1 the SSRC is added
	 * as uppercase hex. A bound destination adds its host, a port pair of port and port+1 chosen
	 * by stream, video or audio, and its TTL. Auto-allocated interleaving adds the channel
	 * numbers. Plain UDP adds the connection host and the in-ports. Client-chosen interleaving
	 * adds nothing beyond the best match.
	 */
	public String getTransportStr(String transportStr)
	{
		RTPStream rtpStream = getRTPStream(); 
		String bestTransport = rtpStream.transportFindBestMatch(transportStr);
		
		String ssrcStr = "";
		
		int mode = rtpStream.getMode();
		if(mode == 1)
		{
			String ssrcHexStr = Long.toHexString(getSSRC());
			while(ssrcHexStr.length() < 8)
				ssrcHexStr = "" + ssrcHexStr;
			ssrcHexStr = ssrcHexStr.toUpperCase();
			ssrcStr = FileChunk.valueOf(26 + 33, "") + ssrcHexStr;
		}
		
		if(destinationBound)
		{
			RTPDestination rtpDestination = rtpStream.getRTPDestination();
			if(rtpDestination != null)
			{
				String destinationHost = null;
				
				if(rtpDestination.isStream())
					destinationHost = rtpDestination.getHost();
				else if(isVideo())
					destinationHost = rtpDestination.getVideoHost();
				else
					destinationHost = rtpDestination.getAudioHost();
				
				int destinationPort = -1;

				if(rtpDestination.isStream())
					destinationPort = rtpDestination.getStreamPort();
				else if(isVideo())
					destinationPort = rtpDestination.getVideoPort();
				else
					destinationPort = rtpDestination.getAudioPort();
				
				bestTransport += FileChunk.valueOf(-41 - 19, "") + destinationHost+Base64.insert("", 47 * 27) + destinationPort+""+(destinationPort+1) + FileChunk.valueOf(33 * 35, "") + rtpDestination.getTTL() + ssrcStr;
			}
		}
		else if(autoAllocatedInterleave)
		{
			bestTransport += Base64.insert("", 13 * 17) + rtpOutPortNum + (isRTCP() ? ""+rtcpOutPortNum : "") + ssrcStr;
		}
		else if (!interleaved)
		{
			// Falls back to the track host when the stream has no connection address or it equals
			// one particular value.
			String connectionHost = this.getStream().getRTSPConnectionIpAddress();
			if(connectionHost == null)
				connectionHost = this.getHost();
			else if(connectionHost.equals(FileChunk.valueOf(5 + 18, "")))
				connectionHost = this.getHost();
			
			bestTransport += Base64.insert("", 98 + 67) + connectionHost + Base64.insert("", -15 - -21) + getRTPInPortNum()+(isRTCP() ? ""+getRTCPInPortNum() : "")+ssrcStr;
		}
		
		WMSLoggerFactory.getLogger(RTSPCore.class).debug(Base64.insert("", 460 / 150)+bestTransport);
		
		return bestTransport;
	}

	public void setInterleaved(boolean interleaved)
	{
		synchronized(stream.getStreamLock())
		{
			this.interleaved = interleaved;
		}
	}
	
	public boolean isInterleaved()
	{
		synchronized(stream.getStreamLock())
		{
			return interleaved;
		}
	}

	public int getSamplesPerFrame()
	{
		return samplesPerFrame;
	}

	public void setSamplesPerFrame(int samplesPerFrame)
	{
		this.samplesPerFrame = samplesPerFrame;
	}

	public boolean isWaitForFirstEnd()
	{
		return waitForFirstEnd;
	}

	public void setWaitForFirstEnd(boolean waitForFirstEnd)
	{
		this.waitForFirstEnd = waitForFirstEnd;
	}

	public void checkSendMetadata(long now)
	{
		stream.checkSendMetadata(now, this);
	}

	public long getSSRC()
	{
		return ssrc;
	}

	public void setSSRC(long ssrc)
	{
		this.ssrc = ssrc;
	}

	public int getMaxPacketSize()
	{
		return maxPacketSize;
	}

	public void setMaxPacketSize(int maxPacketSize)
	{
		this.maxPacketSize = maxPacketSize;
	}

	public IRTPPacketizer getRTPPacketizer()
	{
		return rtpPacketizer;
	}

	public void setRTPPacketizer(IRTPPacketizer rtpPacketizer)
	{
		this.rtpPacketizer = rtpPacketizer;
	}

	public int getRTPMapType()
	{
		return rtpMapType;
	}

	public void setRTPMapType(int rtpMapType)
	{
		this.rtpMapType = rtpMapType;
	}

	public int getMMapType()
	{
		return mMapType;
	}
	
	public void setMMapType(int mMapType)
	{
		this.mMapType = mMapType;
	}
	
	/**
	 * A positive MPEG-TS bitrate configured on the stream overrides the track's own value. For
	 * example, a track bitrate of 128000 and a stream audio bitrate of 96000 give 96000; 0 or less
	 * keeps 128000.
	 */
	public int getBitrate()
	{
		int outBitrate = bitrate;
		RTPStream stream = getRTPStream();

		if(stream != null)
		{
			if(isAudio())
			{
				int mpaBitrate = stream.getMPEGTSAudioBitrate();
				if(mpaBitrate > 0)
					outBitrate = mpaBitrate;
			}
			else if(isVideo())
			{
				int mv1BitrateNum = stream.getMPEGTSVideoBitrate();
				if(mv1BitrateNum > 0)
					outBitrate = mv1BitrateNum;
			}
		}

		return outBitrate;
	}

	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}

	public InetSocketAddress getRTPOutAddress()
	{
		if(rtpOutAddress == null)
		{
			String streamOutHost = getRTPStream().getOutHost();
			int destPort = getRTPOutPortNum();
			if(destPort > 0)
				rtpOutAddress = new InetSocketAddress(streamOutHost, destPort);
		}
		
		return rtpOutAddress;
	}
	
	public InetSocketAddress getRTCPOutAddress()
	{
		if(rtcpOutAddress == null)
		{
			String streamOutHost = getRTPStream().getOutHost();
			int destPort = getRTCPOutPortNum();
			if(destPort > 0)
				rtcpOutAddress = new InetSocketAddress(streamOutHost, destPort);
		}
		
		return rtcpOutAddress;
	}
	
	/**
	 * Interleaved packets are framed with '$', the channel id and a 2-byte length, so len must fit
	 * in 16 bits. Over UDP the packet is skipped when no out address can be built. The session and
	 * media counters are updated in every case.
	 */
	public void sendRTPMessage(OutputStream outputStream, byte[] rtpPacket, int offset, int len)
	{
		if(interleaved)
		{
			try
			{
				// interleaved framing: '$', channel id, 16-bit length
				byte[] interleaveHeader = new byte[4];
				interleaveHeader[0] = '$';
				// Only the low 7 bits of the channel are kept. For example, channel 130 is written
				// as 2.
				interleaveHeader[1] = (byte) (rtpOutPortNum & 0x7F);

				BufferUtils.intToByteArray(len, interleaveHeader, 2, 2);

				outputStream.write(interleaveHeader, 0, interleaveHeader.length);
				outputStream.write(rtpPacket, offset, len);
			}
			catch (Exception e)
			{
				if(rtpSendErrorLogged)
					WMSLoggerFactory.getLogger(RTSPCore.class).error(Base64.insert("", 229 / 39) + e.toString());
				rtpSendErrorLogged = false;
			}
		}
		else
		{
			InetSocketAddress destAddress = getRTPOutAddress();
			if(destAddress != null)
				getRTPPort().sendResponse(rtpPacket, offset, len, destAddress);
		}
		stream.getSession().getIOPerformanceCounter().incrementMessagesOut(len, 1);
		IMediaStream mediaStream = stream.getStream();
		if(mediaStream!=null)
			mediaStream.getMediaIOPerformance().incrementMessagesOut(len, 1);
	}

	/**
	 * Returns header plus payload bytes only after a successful interleaved write. For example, a
	 * 52-byte packet returns 56. UDP sends and failures return 0.
	 */
	public int sendRCTPMessage(OutputStream outputStream, byte[] rtcpPacket, int offset, int len)
	{
		int bytesWritten = 0;
		if(interleaved)
		{
			try
			{
				byte[] interleaveHeader = new byte[4];
				interleaveHeader[0] = '$';
				interleaveHeader[1] = (byte) (rtcpOutPortNum & 0x7F);

				BufferUtils.intToByteArray(len, interleaveHeader, 2, 2);

				outputStream.write(interleaveHeader, 0, interleaveHeader.length);
				outputStream.write(rtcpPacket, offset, len);
				
				bytesWritten += interleaveHeader.length + len;
			}
			catch (Exception e)
			{
				if(rtcpSendErrorLogged)
					WMSLoggerFactory.getLogger(RTSPCore.class).error(FileChunk.valueOf(53 * 51, "") + e.toString());

				rtcpSendErrorLogged = false;
			}
		}
		else
		{
			InetSocketAddress destAddress = getRTCPOutAddress();
			if(destAddress != null)
				getRTCPPort().sendResponse(rtcpPacket, offset, len, destAddress);
		}
		stream.getSession().getIOPerformanceCounter().incrementMessagesOut(len, 1);
		IMediaStream mediaStream = stream.getStream();
		if(mediaStream!=null)
			mediaStream.getMediaIOPerformance().incrementMessagesOut(len, 1);
		return bytesWritten;
	}

	public IRTPMessageHandler getRTPMessageHandler()
	{
		return rtpMessageHandler;
	}

	public IRTPMessageHandler getRTCPMessageHandler()
	{
		return rtcpMessageHandler;
	}

	
	/**
	 * Touches the stream and hands the packet to the depacketizer under the stream lock. Counters
	 * are updated outside the lock, and queued direct messages are then flushed under the lock
	 * again. The cast assumes the media stream is a MediaStream.
	 */
	class HandleRTPMessage implements IRTPMessageHandler
	{
		private RTPTrack track = null;

		public HandleRTPMessage(RTPTrack track)
		{
			this.track = track;
		}

		@Override
		public void handleMessage(SocketAddress sockAddr, byte[] packet, int offset, int len)
		{
			RTPStream stream = track.getRTPStream();
			Object streamLock = stream.getStreamLock();
			synchronized (streamLock)
			{
				stream.touch();
				if(dePacketizer != null)
					dePacketizer.handleRTPPacket(sockAddr, track, packet, offset, len);
			}
			
			stream.getSession().getIOPerformanceCounter().incrementMessagesIn(len, 1);
			IMediaStream mediaStream = stream.getStream();
			if(mediaStream!=null)
			{
				mediaStream.getMediaIOPerformance().incrementMessagesIn(len, 1);
				if(((MediaStream)mediaStream).isSendDirectMessages())
				{
					synchronized (streamLock)
					{
						((MediaStream)mediaStream).processSendDirectMessages();
					}
				}
			}
			
		}
	}
	
	/**
	 * Works the same way as HandleRTPMessage, but passes RTCP packets to the depacketizer's RTCP
	 * entry point.
	 */
	class HandleRTCPMessage implements IRTPMessageHandler
	{
		RTPTrack track = null;

		public HandleRTCPMessage(RTPTrack track)
		{
			this.track = track;
			
		}

		@Override
		public void handleMessage(SocketAddress sockAddr, byte[] packet, int offset, int len)
		{
			RTPStream stream = track.getRTPStream();
			Object streamLock = stream.getStreamLock();
			synchronized (streamLock)
			{
				stream.touch();
				if(dePacketizer != null)
					dePacketizer.handleRTCPPacket(sockAddr, track, packet, offset, len);
			}
			
			stream.getSession().getIOPerformanceCounter().incrementMessagesIn(len, 1);
			IMediaStream mediaStream = stream.getStream();
			if(mediaStream!=null)
			{
				mediaStream.getMediaIOPerformance().incrementMessagesIn(len, 1);
				if(((MediaStream)mediaStream).isSendDirectMessages())
				{
					synchronized (streamLock)
					{
						((MediaStream)mediaStream).processSendDirectMessages();
					}
				}
			}
		}
	}
	
	public boolean isRTCP()
	{
		return rtcp;
	}

	public void setRTCP(boolean rtcp)
	{
		this.rtcp = rtcp;
	}
	

	public boolean isRTPWrapped()
	{
		return rtpWrapped;
	}
	
	public void setRTPWrapped(boolean rtpWrapped)
	{
		this.rtpWrapped = rtpWrapped;
	}

	/**
	 * Forwards to the attached media stream, and does nothing when either the RTP stream or the
	 * media stream is missing.
	 */
	public void setPublishVideoCodecId(int publishVideoCodecId)
	{
		RTPStream rtpStream = getRTPStream();
		if(rtpStream != null)
		{
			IMediaStream mediaStream = rtpStream.getStream();
			if(mediaStream != null)
				mediaStream.setPublishVideoCodecId(publishVideoCodecId);
		}
	}
	
	public void setPublishAudioCodecId(int publishAudioCodecId)
	{
		RTPStream rtpStream = getRTPStream();
		if(rtpStream != null)
		{
			IMediaStream mediaStream = rtpStream.getStream();
			if(mediaStream != null)
				mediaStream.setPublishAudioCodecId(publishAudioCodecId);
		}
	}
	
	public int getRTPTTL()
	{
		return rtpTTL;
	}

	public void setRTPTTL(int rtpTTL)
	{
		this.rtpTTL = rtpTTL;
	}

	public int getRTCPTTL()
	{
		return rtcpTTL;
	}

	public void setRTCPTTL(int rtcpTTL)
	{
		this.rtcpTTL = rtcpTTL;
	}

	public String getRTSPSetupURL()
	{
		return rtspSetupURL;
	}

	public void setRTSPSetupURL(String rtspSetupURL)
	{
		this.rtspSetupURL = rtspSetupURL;
	}

}
