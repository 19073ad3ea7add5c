/*
 * Declares what a virtual host offers and the shared numeric codes used around it: indexes for
 * license counters and per-protocol connection counters, codec and file-format ids, one-byte
 * message content types and two acceptor map keys. The methods cover the host's lifecycle (init
 * with the host name, shutdown, the shutting-down and suspended flags), client lookup and removal,
 * application loading and templated creation, thread pools and their sizes, timeouts and
 * idle-worker tuning, host ports, and access to the streaming subsystems such as RTP, HTTP
 * streamers, media casters, packetizers, transcoders and DVR. Many members come as getter and
 * setter pairs for tuning values held by the implementation.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.IOScheduler;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationList;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.mediacaster.MediaCasterList;
import com.lanteza.wms.mediacaster.MediaCasterSettings;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.stream.MediaWriterList;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.util.IIdleWorkerNotify;
import com.lanteza.wms.util.IdleWorkersUtil;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.List;
import java.util.Map;
import java.util.Properties;

public interface IVHost
{
	public final static String VHOST_DEFAULT	= "_defaultVHost_";
	
	// License Map Counters
	public final static int LICENSECOUNTER_PUBLISHER					= 0;
	/**
	 * The license counter indexes run without gaps from 0 to 19, so they can index one array
	 * directly; a new counter takes the next free value.
	 */
	public final static int LICENSECOUNTER_TRANSCODE_DECODE				= 1;
	public final static int LICENSECOUNTER_TRANSCODE_ENCODE				= 2;
	public final static int LICENSECOUNTER_NDVR							= 3;
	public final static int LICENSECOUNTER_DRM_EZDRM_LIVE				= 4;
	public final static int LICENSECOUNTER_DRM_EZDRM_VOD				= 5;
	public final static int LICENSECOUNTER_DRM_VERIMATRIX_LIVE			= 6;
	public final static int LICENSECOUNTER_DRM_VERIMATRIX_VOD			= 7;
	public final static int LICENSECOUNTER_PUBLISHERTRANSCODER			= 8;
	public final static int LICENSECOUNTER_DRM_BUYDRM_LIVE				= 9;
	public final static int LICENSECOUNTER_DRM_BUYDRM_VOD				= 10;
	public final static int LICENSECOUNTER_TRANSCODE_DECODEPOLLING		= 11;
	public final static int LICENSECOUNTER_TRANSCODE_ENCODEPOLLING		= 12;
	public final static int LICENSECOUNTER_TRANSCODE_STREAMNAMES		= 13;
	public final static int LICENSECOUNTER_TRANSCODE_DECODECOUNTAUDIO	= 14;
	public final static int LICENSECOUNTER_TRANSCODE_DECODECOUNTVIDEO	= 15;
	public final static int LICENSECOUNTER_TRANSCODE_DECODECOUNTAUDIOVIDEO	= 16;
	public final static int LICENSECOUNTER_TRANSCODE_ENCODECOUNTAUDIO	= 17;
	public final static int LICENSECOUNTER_TRANSCODE_ENCODECOUNTVIDEO	= 18;
	public final static int LICENSECOUNTER_TRANSCODE_ENCODECOUNTAUDIOVIDEO	= 19;
	
	
	/**
	 * Equals the highest index plus one (19 + 1 = 20), the length an array needs to give each
	 * counter above its own slot; it has to move up whenever a counter is added.
	 */
	public final static int LICENSECOUNTER_TOTAL		= 20;
	
	/**
	 * Per-protocol counter indexes, again contiguous, from 0 to 7.
	 */
	public final static int COUNTER_RTMP				= 0;
	public final static int COUNTER_RTP					= 1;
	public final static int COUNTER_HTTPCUPERTINO		= 2;
	public final static int COUNTER_HTTPSMOOTH			= 3;
	public final static int COUNTER_HTTPSANJOSE			= 4;
	public final static int COUNTER_HTTPWEBM			= 5;
	public final static int COUNTER_HTTPMPEGDASH		= 6;
	public final static int COUNTER_HTTPDVRCHUNKS		= 7;
	/**
	 * One past the last index (7 + 1 = 8), so an array sized with it has a slot for each protocol
	 * above.
	 */
	public final static int COUNTER_TOTAL				= 8;
	
	/**
	 * Video codec ids: -1 marks an unknown codec and the defined values run from 2 to 11, so 0 and
	 * 1 name nothing here.
	 */
	public final static int CODEC_VIDEO_UNKNOWN 			= -1;
	public final static int CODEC_VIDEO_SPARK 				= 2;
	public final static int CODEC_VIDEO_SCREEN				= 3;
	public final static int CODEC_VIDEO_VP6					= 4;
	public final static int CODEC_VIDEO_VP6A				= 5;
	public final static int CODEC_VIDEO_SCREEN2 			= 6;
	public final static int CODEC_VIDEO_H264				= 7;
	public final static int CODEC_VIDEO_VP8					= 8;
	public final static int CODEC_VIDEO_H263  				= 9;
	public final static int CODEC_VIDEO_MPEG4 				= 10;
	public final static int CODEC_VIDEO_MPEG2 				= 11;
	
	/**
	 * Two audio pairs share a value, AC3 with PCM_SWF at 1 and VORBIS with RESERVED at 9, so a
	 * stored value alone cannot tell them apart, and a switch cannot list both names of a pair as
	 * case labels because Java rejects duplicate case constants.
	 */
	public final static int CODEC_AUDIO_UNKNOWN 			= -1;
	public final static int CODEC_AUDIO_PCM_BE 				= 0;
	public final static int CODEC_AUDIO_PCM_SWF 			= 1;
	public final static int CODEC_AUDIO_AC3 				= 1;					// Same as PCM_SWF
	public final static int CODEC_AUDIO_MP3 				= 2;
	public final static int CODEC_AUDIO_PCM_LE 				= 3;
	public final static int CODEC_AUDIO_NELLYMOSER_16MONO 	= 4;
	public final static int CODEC_AUDIO_NELLYMOSER_8MONO 	= 5;
	public final static int CODEC_AUDIO_NELLYMOSER 			= 6;
	public final static int CODEC_AUDIO_G711_ALAW 			= 7;
	public final static int CODEC_AUDIO_G711_MULAW 			= 8;
	public final static int CODEC_AUDIO_RESERVED 			= 9;
	public final static int CODEC_AUDIO_VORBIS 				= 9;					// same as RESERVED
	
	public final static int CODEC_AUDIO_AAC 				= 10;
	public final static int CODEC_AUDIO_SPEEX  				= 11;
	/**
	 * The jump from 11 to 15 leaves 12 to 14 without a name.
	 */
	public final static int CODEC_AUDIO_MP3_8  				= 15;
	
	/**
	 * Only MP2T, at 0, is named here besides unknown at -1.
	 */
	public final static int CODEC_STREAM_UNKNOWN			= -1;
	public final static int CODEC_STREAM_MP2T				= 0;
	
	/**
	 * File format ids reuse -1 for unknown, as the codec groups do, and start at 1, leaving 0
	 * unnamed.
	 */
	public final static int FILEFORMAT_UNKNOWN				= -1;
	public final static int FILEFORMAT_FLV					= 1;
	public final static int FILEFORMAT_MP4					= 2;
	
	/**
	 * Content types are bytes; every value here is 127 or less, the largest byte that stays
	 * positive, so the (byte) casts keep them positive, while a new value above 0x7f would wrap to
	 * a negative byte.
	 */
	public final static byte CONTENTTYPE_UKNOWN        = (byte)0;
	public final static byte CONTENTTYPE_SETCHUNKSIZE  = (byte)1;
	public final static byte CONTENTTYPE_WATCHDOG      = (byte)3;
	public final static byte CONTENTTYPE_BUFFERSIZE    = (byte)4;
	public final static byte CONTENTTYPE_ACKBANDWIDTH  = (byte)5;
	public final static byte CONTENTTYPE_SETBANDWIDTH  = (byte)6;
	public final static byte CONTENTTYPE_AUDIO         = (byte)8; // 0x08
	public final static byte CONTENTTYPE_VIDEO         = (byte)9; // 0x09
	public final static byte CONTENTTYPE_DATA0         = (byte)18; // 0x12
	/**
	 * DATA, SHAREDOBJECTS and FUNCTION are aliases of the 0 variants (18, 19, 20); each 3 variant
	 * is 3 lower (15, 16, 17), so a comparison against an alias matches only the 0 form.
	 */
	public final static byte CONTENTTYPE_DATA   	   = CONTENTTYPE_DATA0;
	public final static byte CONTENTTYPE_DATA3         = (byte)15; // 0x0F
	public final static byte CONTENTTYPE_SHAREDOBJECTS0  = (byte)19; // 0x13
	public final static byte CONTENTTYPE_SHAREDOBJECTS = CONTENTTYPE_SHAREDOBJECTS0;
	public final static byte CONTENTTYPE_SHAREDOBJECTS3  = (byte)16; // 0x10
	public final static byte CONTENTTYPE_FUNCTION0         = (byte)20; // 0x14
	public final static byte CONTENTTYPE_FUNCTION      = CONTENTTYPE_FUNCTION0;
	public final static byte CONTENTTYPE_FUNCTION3    = (byte)17; // 0x11
	public final static byte CONTENTTYPE_MEDIACHUNK    = (byte)22; // 0x16
	public final static byte CONTENTTYPE_PLAYCALLBACK  = (byte)0x7f;
	
	public final static String ACCEPTORS_ACCEPTOR 		= "acceptor";
	public final static String ACCEPTORS_HANDLERADAPTER 	= "handlerAdapter";
	
	public void init(String vHostName);
	public void shutdown();
	
	public StreamList getStreamTypes();
	
	public String getProperty(String propKey);
	
	public int getClientTimeout();
	
	/**
	 * Clients are addressed by int ids, apart from RTSP sessions, which killRTSPSession takes as a
	 * session string; getClient has a second form with a mustFind flag.
	 */
	public int getNextNetConnectionId();
	public IClient getClient(int id);
	public IClient getClient(int id,boolean mustFind);
	public void removeClient(int id);
	public void killClient(int id);
	public void killRTSPSession(String session);
	
	/**
	 * Applications are looked up by their name String, with isApplicationLoaded and
	 * applicationExists as two separate checks.
	 */
	public IApplication getApplication(String appName);
	public boolean isApplicationLoaded(String appName);
	
	public String getHomePath();
	public WMSProperties getProperties();

	/**
	 * Pool sizes for core transport, core handler and file I/O are plain int getter and setter
	 * pairs; the interface fixes no range for them.
	 */
	public int getCoreTransportPoolSize();
	public void setCoreTransportPoolSize(int size);
	
	public int getCoreHandlerPoolSize();
	public void setCoreHandlerPoolSize(int size);

	public int getFileIOPoolSize();
	public void setFileIOPoolSize(int size);
	
	public void setClientTimeout(int clientTimeout);
	public HostPortList getHostPortsList();
	@NoMBean
	public ThreadPool getThreadPool();
	@NoMBean
	public ThreadPool getTransportThreadPool();
	@NoMBean
	public ThreadPool getHandlerThreadPool();
	
	public String getName();
	
	public void setAdminInterfaceHostPort(HostPort hostPort);
	
	public int getClientCount();
	
	public int getNetConnectionProcessorCount();
	public void setNetConnectionProcessorCount(int count);
	
	public void addApplicationListener(IApplicationNotify listener);
	public void removeApplicationListener(IApplicationNotify listener);
	public void addAcceptorListener(IAcceptorNotify listener);
	public void removeAcceptorListener(IAcceptorNotify listener);
	
	public IOScheduler getIOScheduler();
	
	/**
	 * Each counter getter has a no-argument form and an int perfId form; the int form of
	 * getConnectionCounter returns the narrower ConnectionCounterSimple type.
	 */
	public IOPerformanceCounter getIoPerformanceCounter();
	public IOPerformanceCounter getIoPerformanceCounter(int perfId);
	public ConnectionCounter getConnectionCounter();
	public ConnectionCounterSimple getConnectionCounter(int perfId);
	/**
	 * Start date and running time come back as Strings, while getTimeRunningSeconds gives the
	 * running time as a double.
	 */
	public String getDateStarted();
	public String getTimeRunning();
	public double getTimeRunningSeconds();
	public int getConnectionLimit();
	
	public MediaReaderList getMediaReaders();
	public MediaWriterList getMediaWriters();
	
	public Map getMp3TagMap();
	
	public void updateLoggingDuration();
	
	/**
	 * Timeouts, frequencies and byte limits are plain ints; this interface fixes no units for
	 * them.
	 */
	public int getApplicationTimeout();
	public void setApplicationTimeout(int applicationTimeout);
	public int getPingTimeout();
	public void setPingTimeout(int pingTimeout);
	
	public int getValidationFrequency();
	public void setValidationFrequency(int validationFrequency);
	
	public int getMaximumPendingWriteBytes();
	public void setMaximumPendingWriteBytes(int maximumPendingWriteBytes);
	public int getMaximumPendingReadBytes();
	public void setMaximumPendingReadBytes(int maximumPendingReadBytes);
	public int getMaximumSetBufferTime();
	public void setMaximumSetBufferTime(int maximumSetBufferTime);
	
	/**
	 * The lock object itself is handed out, so callers take and release it themselves.
	 */
	public WMSReadWriteLock getApplicationLock();
	
	public int getClientIdleFrequency();
	public void setClientIdleFrequency(int clientIdleFrequency);
	
	public int getRTPIdleFrequency();
	public void setRTPIdleFrequency(int rtpIdleFrequency);
	
	public int getNetConnectionIdleFrequency();
	public void setNetConnectionIdleFrequency(int netConnectionIdleFrequency);
	
	public int getIdleCheckFrequency();
	public void setIdleCheckFrequency(int idleCheckFrequency);
	
	public int getIdleWorkerCount();
	public void setIdleWorkerCount(int idleWorkerCount);
	
	public int getKeepAliveTimeout();
	public void setKeepAliveTimeout(int keepAliveTimeout);
	
	/**
	 * Idle worker listeners register and unregister through IIdleWorkerNotify, alongside
	 * getIdleWorkers for the IdleWorkersUtil itself.
	 */
	public void addIdleWorkerListener(IIdleWorkerNotify idleWorkerNotify);
	public void removeIdleWorkerListener(IIdleWorkerNotify idleWorkerNotify);

	public HostPortConfig getNetConnectionHostPortConfig();
	public MediaCasterSettings getMediaCasterSettings();
	public MediaCasterList getMediaCasterList();
	
	public List getApplicationNames();
	public List getApplicationFolderNames();

	public boolean applicationExists(String appName);
	
	/**
	 * These contexts, datagram configs and the authentication list have no setters here, so
	 * callers can only read them.
	 */
	public RTPContext getRTPContext();
	public HTTPStreamerContext getHTTPStreamerContext();
	public RTPUDPDatagramConfig getRTPDatagramConfigIncoming();
	public RTPUDPDatagramConfig getRTPDatagramConfigOutgoing();
	public AuthenticationList getAuthenticationList();
	
	public int getIdleMinimumWaitTime();
	public void setIdleMinimumWaitTime(int idleMinimumWaitTime);
	
	public IdleWorkersUtil getIdleWorkers();
	
	/**
	 * The shutting-down flag has a public setter, so callers other than shutdown can raise or
	 * clear it.
	 */
	public boolean isShuttingDown();
	public void setShuttingDown(boolean shuttingDown);
	
	public void reparentClient(IClient client);
	
	public Properties getDynamicLogProperties();
	public void setDynamicLogProperties(Properties props);
	
	public void shutdownApplication(String appName);
	
	/**
	 * unbindAllHostPorts and suspendAllHostPorts take no port, closeHostPort acts on one HostPort
	 * with a suspend flag, and isSuspended takes no argument.
	 */
	public void unbindAllHostPorts();
	public void suspendAllHostPorts();
	public void closeHostPort(HostPort hostPort, boolean suspend);
	public boolean isSuspended();
	
	/**
	 * Touching and starting each come with and without an application instance name, and each
	 * reports a boolean.
	 */
	public boolean touchApplicationInstance(String appName);
	public boolean touchApplicationInstance(String appName,String appInstName);
	
	public boolean startApplicationInstance(String appName);
	public boolean startApplicationInstance(String appName,String appInstName);
	
	public UDPTransportManager getUDPTransportManager();
	
	public HTTPStreamerList getHTTPStreamerList();
	/**
	 * HTTP streamer adapters are stored and fetched by a String stream id, and
	 * getHTTPStreamerAdapterIDs lists ids as Strings.
	 */
	public IHTTPStreamerAdapter getHTTPStreamerAdapter(String streamId);
	public void putHTTPStreamerAdapter(String streamId,IHTTPStreamerAdapter adapter);
	public List<String> getHTTPStreamerAdapterIDs();
	
	public LiveStreamPacketizerList getLiveStreamPacketizerList();
	public LiveStreamTranscoderList getLiveStreamTranscoderList();
	
	/**
	 * Startup streams are exposed as a list of StartupStream entries, an add method, a flag with
	 * getter and setter, and a start and stop pair.
	 */
	public List<StartupStream> getStartupStreams();
	public void addStartupStream(StartupStream startupStream);
	public boolean isStartStarupStreams();
	public void setStartStarupStreams(boolean startStarupStreams);
	public void startStartupStreams();
	public void stopStartupStreams();
	
	/**
	 * Creation names two templates, one for the application and one for transcoding; both creation
	 * and removal report a boolean.
	 */
	public boolean createApplication(String appName, String applicationTemplate, String transcoderTemplate);
	public boolean removeApplication(String appName);
	
	/**
	 * Configuration text is read and written as whole Strings found through a search path; only
	 * the write reports success.
	 */
	public String readVHostConfig(String searchPath);
	public boolean writeVHostConfig(String searchPath, String data);
	
	public DvrRecorderList getDvrRecorderList();
	public DvrStoreList getDvrStoreList();
	public int getMediaReaderContentType(String protocolName);
	/**
	 * Returns nothing, so any usage it reports can only come back written into the boolean array
	 * the caller passes in.
	 */
	public void getProtocolUsage(boolean protocolUsage[]);
}
