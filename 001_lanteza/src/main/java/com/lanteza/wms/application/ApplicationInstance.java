/*
 * Acts as the hub for one instance of an application. It holds the connected clients, RTP
 * sessions, HTTP streamer sessions and publishers, the listener sets for client, module, stream,
 * reader, writer, media caster, packetizer, transcoder and DVR events, and the instance's
 * configuration values. The constructor builds the stream maps and counters, copies timeouts from
 * the virtual host and loads configuration, and init must run afterwards to load persistent shared
 * objects. Session lists share one read-write lock, while each listener set has its own monitor
 * and is notified from a snapshot copy, so callbacks run outside that monitor. IO statistics flow
 * from sessions into one aggregate counter and eight per-protocol counters, both when polled and
 * when a session is removed.
 */
package com.lanteza.wms.application;

import com.lanteza.io.FileChunk;
import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IClientNotify;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterNotify;
import com.lanteza.wms.mediacaster.IMediaCasterNotify2;
import com.lanteza.wms.mediacaster.IMediaCasterValidateMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.module.IModuleNotify;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.module.ModuleList;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.sharedobject.ISharedObjectNotify;
import com.lanteza.wms.sharedobject.ISharedObjects;
import com.lanteza.wms.sharedobject.SharedObjects;
import com.lanteza.wms.stream.IMediaListProvider;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderActionNotify;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamFileMapper;
import com.lanteza.wms.stream.IMediaStreamNameAliasProvider;
import com.lanteza.wms.stream.IMediaStreamNameAliasProvider2;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaWriterActionNotify;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamFileMapperBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livedvr.IDvrStreamManagerActionNotify;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorderActionNotify;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorderControl;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizerActionNotify;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizerControl;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoderControl;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoderNotify;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.util.MediaCasterUtils;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements its own packetizer, transcoder and DVR control interfaces and the alias provider
 * interface, and installs itself as the default for each through the matching fields below, so a
 * setter can replace one decision path without touching the others.
 */
public class ApplicationInstance implements IApplicationInstance, IMediaStreamNameAliasProvider, ILiveStreamPacketizerControl, ILiveStreamTranscoderControl, ILiveStreamDvrRecorderControl {
	private String name = "";
	private MediaStreamMap streams = null;
	private IApplication application = null;
	/**
	 * Stream type handed to every client in initClient; when packetizers are configured, the
	 * constructor also uses it to look up the stream definition on the virtual host.
	 */
	private String streamType = FileChunk.valueOf(2 - -21, "");
	/**
	 * General property bag; the constructor reads the debug timeout flag from it after loadConfig
	 * has run.
	 */
	protected WMSProperties properties = new WMSProperties();
	protected WMSProperties streamProperties = new WMSProperties();
	protected WMSProperties mediaCasterProperties = new WMSProperties();
	protected WMSProperties mediaReaderProperties = new WMSProperties();
	protected WMSProperties mediaWriterProperties = new WMSProperties();
	protected WMSProperties rtpProperties = new WMSProperties();
	protected WMSProperties liveStreamPacketizerProperties = new WMSProperties();
	protected WMSProperties transcoderProperties = new WMSProperties();
	protected WMSProperties httpStreamerProperties = new WMSProperties();		
	/**
	 * Copied into each client by initClient, so a later change reaches only clients initialized
	 * after it.
	 */
	private boolean acceptConnection = true;
	private String streamStorageDir = "";
	private String rsoStorageDir = "";
	private String streamKeyDir = "";
	/**
	 * Live clients of this instance, guarded by clientsLock; public readers always receive a copy
	 * rather than this list.
	 */
	private List<IClient> clients = new ArrayList<IClient>();
	/**
	 * Cumulative count of clients, RTP sessions and HTTP streamer sessions ever added; no method
	 * in this class decrements it.
	 */
	private int clientCountTotal = 0;
	/**
	 * One lock covers clients, clientCountTotal, the RTP and HTTP streamer session lists and maps,
	 * publishers and lastTouchTime.
	 */
	private WMSReadWriteLock clientsLock = new WMSReentrantReadWriteLock();	
	private ISharedObjects sharedObjects = new SharedObjects(false);
	/**
	 * Persistent variant, pointed at the RSO storage path and loaded from it in init.
	 */
	private ISharedObjects persistentSharedObjects = new SharedObjects(true);
	private Set<IClientNotify> clientListeners = new HashSet<IClientNotify>();
	private Set<IModuleNotify> moduleListeners = new HashSet<IModuleNotify>();
	private Set<IMediaWriterActionNotify> mediaWriterListeners = new HashSet<IMediaWriterActionNotify>();
	/**
	 * Aggregate IO totals; every session folds its counts in here both when polled and when it is
	 * removed.
	 */
	private IOPerformanceCounter ioPerformance = new IOPerformanceCounter();
	/**
	 * Eight per-protocol counters: slot 0 collects clients, slot 1 RTP sessions, and slots 2 to 4
	 * the HTTP streamer session protocols 1, 0 and 2, in that order.
	 */
	private IOPerformanceCounter[] ioPerformanceCounters = new IOPerformanceCounter[8];
	/**
	 * Snapshot taken by the previous addIOPerformance call; it stays null until that first call.
	 */
	private IOPerformanceCounter lastIOPerformance = null;
	/**
	 * Per-protocol previous snapshots, indexed like ioPerformanceCounters.
	 */
	private IOPerformanceCounter[] lastIOPerformances = new IOPerformanceCounter[8];
	private ConnectionCounter connectionCounter = new ConnectionCounter();
	/**
	 * Twenty counters, each constructed with its own index and given licenseValidator;
	 * getLicenseCounter returns null for any index of 20 or more.
	 */
	private LicenseCounter[] licenseCounters = new LicenseCounter[20];
	private LicenseValidator licenseValidator = new LicenseValidator(this);
	/**
	 * Indexed by connection type inside ConnectionNotifier, so a connection type outside 0 to 7
	 * would throw there.
	 */
	private ConnectionCounterSimple[] connectionCounters = new ConnectionCounterSimple[8];
	private ConnectionValidator connectionValidator = new ConnectionValidator(this);
	private ElapsedTimer elapsedTimer = new ElapsedTimer();
	/**
	 * Wall-clock milliseconds of the most recent removal of a client, RTP session or HTTP streamer
	 * session.
	 */
	private long clientRemoveTime = 0L;

	/**
	 * Stream name to play streams; together with playStreamNames this forms a two-way index, and
	 * both maps change only while the playStreamsByName monitor is held.
	 */
	private Map<String, List<IMediaStream>> playStreamsByName = new HashMap<String, List<IMediaStream>>();
	/**
	 * Reverse index; each play stream maps to at most one name at a time.
	 */
	private Map<IMediaStream, String> playStreamNames = new HashMap<IMediaStream, String>();
	private MediaCasterStreamMap mediaCasterStreams = null;

	private Set<IMediaCasterNotify> mediaCasterListeners = new HashSet<IMediaCasterNotify>();
	private Set<IMediaReaderActionNotify> mediaReaderListeners = new HashSet<IMediaReaderActionNotify>();
	private Set<ILiveStreamPacketizerActionNotify> packetizerListeners = new HashSet<ILiveStreamPacketizerActionNotify>();
	private Set<ILiveStreamTranscoderNotify> transcoderListeners = new HashSet<ILiveStreamTranscoderNotify>();
	
	private ModuleFunctions moduleFunctions = new ModuleFunctions();
	private ModuleList moduleList = new ModuleList();
	/**
	 * Defaults that apply only when the application has no virtual host; otherwise the constructor
	 * overwrites this value and the next four.
	 */
	private int applicationTimeout = 6000;
	private int pingTimeout = 12000;
	private int validationFrequency = 8000;
	private int maximumPendingWriteBytes = 0;
	/**
	 * 512 * 1024 = 524288 bytes; the constructor does not take this one from the virtual host.
	 */
	private int maximumPendingReadBytes = 512 * 1024;
	private int maximumSetBufferTime = 0;
	
	private String repeaterOriginUrl = null;
	private String repeaterQueryString = null;
	
	private String[] allowDomains = null;
	
	/**
	 * -1 leaves each client's own idle frequency untouched, because initClient applies the value
	 * only when it is above zero.
	 */
	private int clientIdleFrequency = -1;
	private int rtpIdleFrequency = -1;
	
	private String streamVideoSampleAccess = "";
	private String streamAudioSampleAccess = "";
	private String streamReadAccess = "";
	private String streamWriteAccess = "";
	private String sharedObjectReadAccess = "";
	private String sharedObjectWriteAccess = "";
	/**
	 * Fallback returned by both RTP authentication getters while their specific value is null.
	 */
	private String defaultRTPAuthenticationMethod = Base64.insert("", 59 + 95);
	private String rtpPublishAuthenticationMethod = null;
	private String rtpPlayAuthenticationMethod = null;
	private int rtpAVSyncMethod = 1;
	private int rtpMaxRTCPWaitTime = 10000;
	/**
	 * 1000 * 90 = 90000.
	 */
	private int rtspSessionTimeout = 1000 * 90;
	private int rtspMaximumPendingWriteBytes = 0;
	private List<RTPSession> rtpSessions = new ArrayList<RTPSession>();
	private Map<String, List<RTPSession>> rtpSessionsByName = new HashMap<String, List<RTPSession>>();
	private List<IHTTPStreamerSession> httpStreamerSessions = new ArrayList<IHTTPStreamerSession>();
	/**
	 * Six lists, one per HTTP streamer session protocol, each filled in the constructor so no slot
	 * is ever null.
	 */
	private List<IHTTPStreamerSession>[] httpStreamerSessionsByProtocol = new ArrayList[6];
	/**
	 * Six maps, one per session protocol, from stream name to sessions; a name's key is removed
	 * once its list is empty.
	 */
	private Map<String, List<IHTTPStreamerSession>>[] httpStreamerSessionsByProtocolName = new HashMap[6];
	
	// publish sessions
	private List<Publisher> publishers = new ArrayList<Publisher>();

	/**
	 * Caps how many missing directory levels createStorageDirs walks up; zero or less turns
	 * directory creation off.
	 */
	private int maxStorageDirDepth = 25;
	private IMediaStreamFileMapper streamFileMapper = new MediaStreamFileMapperBase();
	private String liveStreamPacketizerList = null;
	private String liveStreamTranscoderList = null;
	private List<String> liveStreamPacketizers = new ArrayList<String>();
	private List<String> liveStreamTranscoders = new ArrayList<String>();
	private String httpStreamerList = null;
	private List<String> httpStreamers = new ArrayList<String>();
	/**
	 * Defaults to this instance, so alias lookups reach resolvePlayAlias and resolveStreamAlias
	 * below until a provider is set.
	 */
	private IMediaStreamNameAliasProvider streamNameAliasProvider = this;
	private Map<String, IHTTPStreamerApplicationContext> httpStreamerApplicationContexts = new HashMap<String, IHTTPStreamerApplicationContext>();
	private LiveStreamTranscoderApplicationContext transcoderApplicationContext = null;
	private DvrApplicationContext dvrApplicationContext = null;
	/**
	 * Stays null until a range is added, and while it is null isRTPIncomingDatagramPortValid
	 * rejects every port.
	 */
	private List<DatagramPortRange> rtpIncomingDatagramPortRanges = null;
	/**
	 * Defaults to this instance, so isLiveStreamPacketize below decides until another control
	 * object is installed.
	 */
	private ILiveStreamPacketizerControl liveStreamPacketizerControl = (ILiveStreamPacketizerControl)this;
	private ILiveStreamTranscoderControl liveStreamTranscoderControl = (ILiveStreamTranscoderControl)this;
	private IMediaCasterValidateMediaCaster mediaCasterValidator = null;
	/**
	 * -1 until touch is first called.
	 */
	private long lastTouchTime = -1;
	/**
	 * 1000 * 5 = 5000; only stored and returned by this class.
	 */
	private int applicationInstanceTouchTimeout = 1000*5;
	private String rtspBindIpAddress = null;
	private String rtspConnectionIpAddress = Base64.insert("", 884 / 204);
	private String rtspConnectionAddressType = Base64.insert("", -61 - -29);
	private String rtspOriginIpAddress = FileChunk.valueOf(25 - 61, "");
	private String rtspOriginAddressType = Base64.insert("", -32 - 4);
	private boolean validateFMLEConnections = false;
	protected WMSProperties dvrProperties = new WMSProperties();
	private ILiveStreamDvrRecorderControl liveStreamDvrRecorderControl = (ILiveStreamDvrRecorderControl)this;
	private String dvrRecorderList = null;
	/**
	 * Recorder ids parsed from dvrRecorderList, guarded by their own monitor.
	 */
	private List<String> dvrRecorders = new ArrayList<String>();
	private Set<ILiveStreamDvrRecorderActionNotify> dvrRecorderListeners = new HashSet<ILiveStreamDvrRecorderActionNotify>();
	private Set<IDvrStreamManagerActionNotify> dvrStreamManagerListeners = new HashSet<IDvrStreamManagerActionNotify>();
	private IMediaListProvider mediaListProvider = null;
	private int mediacasterRTPRTSPRTPTransportMode = 2;
	private boolean debugAppTimeout = false;
	
	/**
	 * Order matters here: the name is normalized, the maps and counter arrays are built, the
	 * virtual host values are copied, and only then is configuration loaded, so any setter that
	 * loading calls sees fully built collections.
	 */
	ApplicationInstance(String appName, IApplication application)
	{
		// set application instance name
		this.name = ApplicationInstance.fixName(appName);
		this.application = application;
		// These maps and application contexts receive this instance before configuration is
		// loaded.
		this.streams = new MediaStreamMap(this);
		mediaCasterStreams = new MediaCasterStreamMap(this);
		transcoderApplicationContext = new LiveStreamTranscoderApplicationContext(this);
		dvrApplicationContext = new DvrApplicationContext(this);
		// The notifier routes accept, reject and disconnect events to connectionCounters by
		// connection type.
		ConnectionNotifier connlistener = new ConnectionNotifier(this);
		connectionCounter.addConnectionListener(connlistener);
		// Fill every slot up front so later lookups and puts never meet a null list or map.
		for(int i=0; i<httpStreamerSessionsByProtocolName.length; i++)
			httpStreamerSessionsByProtocolName[i] = new HashMap<String, List<IHTTPStreamerSession>>();
		for(int i=0; i<httpStreamerSessionsByProtocol.length; i++)
			httpStreamerSessionsByProtocol[i] = new ArrayList<IHTTPStreamerSession>();
		// One loop fills both arrays because each has eight slots; if either length changes, this
		// loop must be split.
		for(int i=0; i<ioPerformanceCounters.length; i++)
		{
			ioPerformanceCounters[i] = new IOPerformanceCounter();
			connectionCounters[i] = new ConnectionCounterSimple();
		}			
		// Each license counter learns its own index and shares the single licenseValidator.
		for(int i=0; i<licenseCounters.length; i++)
		{
			licenseCounters[i] = new LicenseCounter(i);
			licenseCounters[i].setLicenseValidator(licenseValidator);
		}			
		//load app timeout information
		IVHost vhost = application.getVHost();
		if(vhost != null)
		{
			applicationTimeout = vhost.getApplicationTimeout();
			pingTimeout = vhost.getPingTimeout();
			validationFrequency = vhost.getValidationFrequency();
			maximumPendingWriteBytes = vhost.getMaximumPendingWriteBytes();
			maximumSetBufferTime = vhost.getMaximumSetBufferTime();
			rtpIdleFrequency = vhost.getRTPIdleFrequency();			
		}

		// Load any configuration items
		loadConfig();
		
		// The validator is attached only after loadConfig has run.
		connectionCounter.setConnectionValidator(connectionValidator);
		
		// The flag is read after loadConfig, so it sees whatever the properties hold at this point
		// and falls back to the current field value.
		debugAppTimeout = properties.getPropertyBoolean(FileChunk.valueOf(63 - -36, ""), debugAppTimeout);

		// When packetizers are listed, look up this instance's stream type; a warning is logged if
		// its definition exists but its boolean property reads false (absent counts as false).
		if(liveStreamPacketizers.size() > 0)
		{
			String streamType = this.getStreamType();
			StreamItem streamItem = this.getVHost().getStreamTypes().getStreamDef(streamType);
			if(streamItem != null && !streamItem.getProperties().getPropertyBoolean(Base64.insert("", 5 - 48), false))
				WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(
						Base64.insert("", 33 * 17) + 
						getContextStr() + 
						FileChunk.valueOf(41 - 1, "") + 
						streamType + 
						FileChunk.valueOf(4 + 120, "") + 
						liveStreamPacketizerList + 
						Base64.insert("", 23 * 7));
		}
	}

	/**
	 * Must run after construction; it resolves the RSO path, which may create the default
	 * directories, and loads persistent shared objects from there.
	 */
	public void init()
	{
		persistentSharedObjects.setStorageDir(getRsoStoragePath());
		persistentSharedObjects.load();
	}
	
	/**
	 * Copies the instance's access and list settings into the new client, then registers it; the
	 * idle frequency is applied only when positive.
	 */
	public void initClient(IClient client) {
		client.setStreamType(streamType);
		client.setAcceptConnection(acceptConnection);
		client.setStreamVideoSampleAccess(this.streamVideoSampleAccess);
		client.setStreamAudioSampleAccess(this.streamAudioSampleAccess);
		client.setStreamReadAccess(this.streamReadAccess);
		client.setStreamWriteAccess(this.streamWriteAccess);
		client.setSharedObjectReadAccess(this.sharedObjectReadAccess);
		client.setSharedObjectWriteAccess(this.sharedObjectWriteAccess);
		client.setLiveStreamPacketizerList(this.liveStreamPacketizerList);
		client.setLiveStreamTranscoderList(this.liveStreamTranscoderList);
		client.setValidateFMLEConnections(this.validateFMLEConnections);
		if(getClientIdleFrequency() > 0) {
			client.setIdleFrequency(getClientIdleFrequency());
		}

		// The add and the total increment happen under the write lock together, so readers never
		// see one without the other.
		clientsLock.writeLock().lock();
		try {
			clients.add(client);
			clientCountTotal++;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.valueOf(-11 - -52, "") + e.toString());
		}finally{
			clientsLock.writeLock().unlock();
		}
		// Listeners are called after the lock is released, so they run without holding
		// clientsLock.
		notifyClientConnect(client);
	}	
	
	/**
	 * Copies ModuleConnect.keyBytes, XORs each byte with a byte of the server version and a byte
	 * of the major version taken from MediaStreamBase.sinfo, and compares the result with
	 * keyBytes. On the first mismatch it logs and ends the JVM with status 1. keyBytes must be at
	 * least as long as ModuleConnect.keyBytes.
	 */
	private static void verifyModuleKey(byte[] keyBytes)
	{
		byte[] mbytes = new byte[ModuleConnect.keyBytes.length];
		System.arraycopy(ModuleConnect.keyBytes, 0, mbytes, 0, ModuleConnect.keyBytes.length);
		BigInteger sinfoServerVersion = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.valueOf(33 * 15, ""));
		BigInteger sinfoServerMajorVersion = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.valueOf(36 - 44, ""));
		byte[] vbytes = sinfoServerVersion.toByteArray();
		byte[] mbytes2 = sinfoServerMajorVersion.toByteArray();
		for(int i=0;i<ModuleConnect.keyBytes.length;i++)
		{
			// The indexes wrap around each version array: with a 3-byte version array, key byte 0
			// uses version byte (0 + 11) % 3 = 2, and key byte 1 uses byte 0.
			mbytes[i] ^= vbytes[(i+11)%vbytes.length];
			mbytes[i] ^= mbytes2[(i+8)%mbytes2.length];
			if(keyBytes[i] != mbytes[i])
			{
				// key mismatch: log and terminate the server
				WMSLoggerFactory.getLogger(null).error(Base64.insert("", 108 - 44) + keyBytes[i] + "" +mbytes[i]);
				System.exit(1);			
			}
		}		
	}
	
	/**
	 * This is called when a client gets removed from the application instance
	 */
	public void shutdownClient(IClient client) {
		// notify the listeners
		// and remove client reference
		// and remove from statistics counts
		
		try {
			// Each teardown step sits in its own try block, so a failure in one step is logged and
			// the later steps still run.
			ModuleFunctions modFunctions = getModFunctions();
			if (modFunctions != null) {
				modFunctions.onDisconnect(client);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.valueOf(-60 - -1, "") + e.toString());
		}
	
		try {
			notifyClientDisconnect(client);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.valueOf(49 * 55, "") + e.toString());
		}
	
		try {
			// The client is dropped from both the transient and persistent shared object sets.
			sharedObjects.removeClient(client);
			persistentSharedObjects.removeClient(client);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.insert("", 12 - 2) + e.toString());
		}
	
		// Removal from the client list does not touch clientCountTotal, which counts every
		// connection ever made.
		clientsLock.writeLock().lock();
		try {
			clients.remove(client);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.insert("", -31 - -15) + e.toString());
		}finally{
			clientsLock.writeLock().unlock();
		}
		
		// The departing client's IO counts are folded into the aggregate counter and the
		// protocol-0 counter so the totals keep its traffic; the cast requires the client to be a
		// Client.
		try {
			((Client)client).addIOPerformance(ioPerformance);
			((Client)client).addIOPerformance2(ioPerformanceCounters[0]);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.insert("", 21 + 83) + e.toString());
		}
		
		try {
			// Builds a copy of the module key XORed with the server version, one byte per index
			// with the index wrapping, as in verifyModuleKey but without the major version step.
			byte[] mbytes = new byte[ModuleConnect.keyBytes.length];
			System.arraycopy(ModuleConnect.keyBytes, 0, mbytes, 0, ModuleConnect.keyBytes.length);
			BigInteger sinfoServerVersion = (BigInteger)MediaStreamBase.sinfo.get(Base64.insert("", 1085 / 191));
			byte[] vbytes = sinfoServerVersion.toByteArray();	
			for(int i=0;i<mbytes.length;i++)
				mbytes[i] ^= vbytes[(i+11)%vbytes.length];
			// The connection counter is updated under the virtual host's application write lock,
			// and the lock is released before verifyModuleKey runs.
			WMSReadWriteLock lock = getVHost().getApplicationLock();
			lock.writeLock().lock();
			try {
				connectionCounter.disconnect(((Client)client).getConnectionHolder(), mbytes);
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.valueOf(801 / 247, "") + e.toString());
			}
			finally
			{
				lock.writeLock().unlock();
			}
			// The same array that disconnect received is then checked; a mismatch ends the
			// process.
			verifyModuleKey(mbytes);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.valueOf(781 / 248, "") + e.toString());
		}		
		// Records the removal time even when earlier steps failed.
		clientRemoveTime = System.currentTimeMillis();
	}
	
	/**
	 * Ends every client of this instance through the virtual host while holding its application
	 * write lock, so the application lock is taken first and clientsLock only inside it.
	 */
	public void disconnectAllClients() {
		IVHost vhost = application.getVHost();
		WMSReadWriteLock lock = vhost.getApplicationLock();
		
		lock.writeLock().lock();
		try
		{
			// A snapshot is taken under the read lock so killClient can change the live list
			// without disturbing this loop.
			List<IClient> disconnectList = new ArrayList<IClient>();
			
			clientsLock.readLock().lock();
			try 
			{
				disconnectList.addAll(clients);
			}
			catch (Exception e) {
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.insert("", 1209 / 249) + e.toString());
			}
			finally{
				clientsLock.readLock().unlock();
			}
			
			for(IClient client : disconnectList)
			{
				if(client == null)
					continue;
				
				// A failure for one client is logged with its id and the loop continues with the
				// rest.
				try 
				{
					int clientId = client.getClientId();
					vhost.killClient(clientId);
				}
				catch (Exception e) {
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.insert("", 53 - -34) + client.getClientId() + FileChunk.valueOf(12 - 30, "") + e.toString());
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.valueOf(514 / 154, "") + e.toString());
			return;
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}
	
	/**
	 * Shuts down an application instance
	 */
	public void shutdown(boolean useCallback, boolean useNotify)
	{
		mediaCasterStreams.shutdown(true);
		
		shutdownDvrRecorders();
		
		ModuleFunctions mf = getModFunctions();
		mf.onAppStop(this);

		notifyModuleUnloadAll();
	}

	/**
	 * Removes the DVR recorder registered under each stream's name in the stream map.
	 */
	protected void shutdownDvrRecorders()
	{
		for(IMediaStream iMediaStream : streams.getStreams())
		{
			String dvrRecorderId = iMediaStream.getName();
			streams.removeDvrRecorder(dvrRecorderId);
		}
	}

	/**
	 * Static method that replaces an empty name with the default name
	 * @param name Passed in name
	 * @return Fixed name
	 */
	public static String fixName(String name)
	{
		// Returns a fixed default for an empty name; a null name throws from length().
		if(name.length() == 0)
			return FileChunk.valueOf(50 - 58, "");
		
		return name;
	}
	
	/**
	 * Loads the application configuration, from file or from the bootstrap config URL
	 */
	private final void loadConfig()
	{
		// A local config file wins. Without one, the bootstrap config URL is used with URL-encoded
		// query values for the virtual host name, a fixed value and the application name. With
		// neither, an error is logged and the instance keeps its defaults.
		String configFilePath = application.getConfigPath();
		File configFile = new File(configFilePath);
		if(configFile.exists())
		{
			ApplicationUtils.loadConfigFile(this, URLUtils.pathToFileURL(configFilePath));
		}
		else
		{
			if(Bootstrap.getConfigURL() != null)
			{
				StringBuffer urlParams = new StringBuffer();
				urlParams.append(FileChunk.valueOf(53 * 61, ""));
				urlParams.append(URLUtils.encodeValue(this.getVHost().getName()));
				urlParams.append(Base64.insert("", 91 + 12));
				urlParams.append(URLUtils.encodeValue(Base64.insert("", -25 - -37)));
				urlParams.append(FileChunk.valueOf(98 - 45, ""));
				urlParams.append(URLUtils.encodeValue(this.getApplication().getName()));
				ApplicationUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(), urlParams.toString()));
			}
			else
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.insert("", 27 * 21) + configFilePath);
			}
		}
		
	}
	
	public void notifyModuleLoadAll()
	{
		// Iterates the module map's key set and looks each item up again, so notification order
		// follows that key set.
		for(String moduleName : moduleList.getModuleItems().keySet())
		{
			ModuleItem mi = moduleList.getModuleItem(moduleName);
			notifyModuleLoad(mi);
		}		
	}

	/**
	 * Mirror of notifyModuleLoadAll, sending unload notifications in the same key-set order.
	 */
	public void notifyModuleUnloadAll()
	{
		for(String moduleName : moduleList.getModuleItems().keySet())
		{
			ModuleItem mi = moduleList.getModuleItem(moduleName);
			notifyModuleUnload(mi);
		}		
	}

	/**
	 * Returns a pointer to the class' Application instance.
	 *  
	 * @return Application instance
	 */
	public IApplication getApplication() {
		return application;
	}

	/**
	 * Application instance name
	 *  
	 * @return Application instance name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Only the field changes; storage paths computed afterwards use the new name, while the stream
	 * maps keep whatever they already hold.
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Returns a pointer to the MediaStreamMap instance containing all the
	 * streams configured for the class' Application instance.
	 *  
	 * @return MediaStreamMap instance
	 */
	public MediaStreamMap getStreams() {
		return streams;
	}
	
	/**
	 * VHost instance
	 *  
	 * @return  VHost instance
	 */
	public IVHost getVHost()
	{
		return application.getVHost();
	}


	/**
	 * Gets the path to where stream files are stored
	 *  
	 * @return Path to where stream files are stored
	 */
	public String getStreamStoragePath() {
		// A configured directory is returned as it is; only when none is set is a default of
		// application path, a fixed subdirectory and the instance name built.
		String path = streamStorageDir;
		if(streamStorageDir.length() == 0)
		{
			String streamsDirStr = application.getApplicationPath() + File.separatorChar + FileChunk.valueOf(1213 / 247, "");
			File streamsDir = null;
			try
			{
				// mkdir creates one level only, so this relies on the application path already
				// existing; a failure is logged and the path is still returned.
				streamsDir = new File(streamsDirStr);
				if(!streamsDir.exists())
					streamsDir.mkdir();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.valueOf(6 - -7, "") + e.toString());
			}
			
			// Per-instance subdirectory, for example <appPath>/<subdir>/_myinst for an instance
			// named _myinst.
			String appInstStr = streamsDirStr + File.separatorChar + name;
			
			File appInstDir = null;
			try
			{
				appInstDir = new File(appInstStr);
				if(!appInstDir.exists())
					appInstDir.mkdir();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.insert("", 11 + 58) + e.toString());
			}
			
			path = appInstStr;
		}
		return path;
	}

	/**
	 * Gets the path to where stream keys are stored
	 *  
	 * @return Path to where stream keys are stored
	 */	
	public String getStreamKeyPath()
	{
		// Same pattern as getStreamStoragePath, but with its own fixed subdirectory and the
		// streamKeyDir setting.
		String path = streamKeyDir;
		if(streamKeyDir.length() == 0)
		{
			String streamsDirStr = application.getApplicationPath() + File.separatorChar + FileChunk.valueOf(-64 - -31, "");
			File streamsDir = null;
			try
			{
				streamsDir = new File(streamsDirStr);
				if(!streamsDir.exists())
					streamsDir.mkdir();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.valueOf(-60 - -23, "") + e.toString());
			}
			
			String appInstStr = streamsDirStr + File.separatorChar + name;
			
			File appInstDir = null;
			try
			{
				appInstDir = new File(appInstStr);
				if(!appInstDir.exists())
					appInstDir.mkdir();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.valueOf(623 / 145, "") + e.toString());
			}
			
			path = appInstStr;
		}
		return path;
	}
	
	public String getRsoStoragePath() {
		// Same pattern again for the persistent shared object directory; init passes this path to
		// the persistent shared objects.
		String path = rsoStorageDir;
		if(rsoStorageDir.length() == 0)
		{
			String rsoDirStr = application.getApplicationPath() + File.separatorChar + Base64.insert("", 98 + 113);
			File streamsDir = null;
			try
			{
				streamsDir = new File(rsoDirStr);
				if(!streamsDir.exists())
					streamsDir.mkdir();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.insert("", 367 / 83) + e.toString());
			}
			
			String appInstStr = rsoDirStr + File.separatorChar + name;
			
			File appInstDir = null;
			try
			{
				appInstDir = new File(appInstStr);
				if(!appInstDir.exists())
					appInstDir.mkdir();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.insert("", 329 / 88) + e.toString());
			}
			
			path = appInstStr;
		}
		return path;
	}
	
	/**
	 * Gets a WMSProperties object that this application instance uses
	 * to allow storage of properties
	 *  
	 * @return WMSProperties links object for storing property values
	 * @see WMSProperties
	 */
	public WMSProperties getProperties() {
		return properties;
	}
	
	/**
	 * Stream type of all clients that connect to this application
	 *  
	 * @return Stream type
	 */
	public String getStreamType() {
		return streamType;
	}

	/**
	 * Sets Stream type of all clients that connect to this application
	 */
	public void setStreamType(String streamType) {
		this.streamType = streamType;
	}

	/**
	 * True if the Application instance is accepting connections
	 *  
	 * @return True if the Application instance is accepting connections
	 */
	public boolean isAcceptConnection() {
		return acceptConnection;
	}

	/**
	 * Sets if Client connections should be accepted
	 */

	public void setAcceptConnection(boolean acceptConnection) {
		this.acceptConnection = acceptConnection;
	}
	
	/**
	 * Gets a reference to the clients lock
	 *  
	 * @return Clients lock
	 * @see WMSReadWriteLock
	 */
	public WMSReadWriteLock getClientsLockObj()
	{
		return clientsLock;
	}

	/**
	 * Number of clients currently connected to this Application Instance.
	 *  
	 * @return Clients count
	 */	
	public int getClientCount() {
		// The size is read under the read lock so it matches a consistent view of the list.
		int result = 0;
		clientsLock.readLock().lock();
		try {
			result = clients.size();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.insert("", 37 * 59) + e.toString());
		}finally{
			clientsLock.readLock().unlock();
		}
		return result;
	}	
	
	/**
	 * Total number of clients that have connected to this Application Instance.
	 * 
	 * @return Total clients count
	 */	
	public int getClientCountTotal() {
		// Reads the cumulative total under the same lock the writers use.
		int result = 0;
		clientsLock.readLock().lock();
		try {
			result = clientCountTotal;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.valueOf(23 * 35, "") + e.toString());
		}finally{
			clientsLock.readLock().unlock();
		}
		return result;
	}	
	
	public void incClientCountTotal() {
		// Increments the cumulative total while holding clientsLock in read mode.
		clientsLock.readLock().lock();
		try {
			clientCountTotal++;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.insert("", 53 - -32) + e.toString());
		}finally{
			clientsLock.readLock().unlock();
		}
	}	
	
	/**
	 *  List containing all of the clients currently connected to this Application Instance.
	 *  
	 *  @return Clients list
	 */	
	public List<IClient> getClients()
	{
		// Returns a copy, so callers may iterate or modify it without holding clientsLock.
		List<IClient> result = new ArrayList<IClient>();
		clientsLock.readLock().lock();
		try {
			result.addAll(clients);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.valueOf(-13 - 42, "") + e.toString());
		}finally{
			clientsLock.readLock().unlock();
		}
		return result;
	}
	
	/**
	 * Logs a warning and always returns null.
	 * 
	 * @param clientId ID of the client
	 * @return null
	 */
	public IClient getClient(int clientId) {
		// getClientById below performs the actual lookup.
		IClient realClient = null;
		WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.valueOf(9 * 11, ""));
		return realClient;
	}
	
	/**
	 * Gets an IClient instance representing the connected client.
	 * 
	 * @param clientId ID of the client
	 * @return IClient instance representing the connected client.
	 * @see IClient
 	 */
	public IClient getClientById(int clientId) {
		// The lookup goes through the virtual host, not through this instance's client list.
		IVHost vhost = getVHost();
		return vhost.getClient(clientId);
	}

	/**
	 * A pointer to the ISharedObjects instance for this application.
	 * @see ISharedObjects
	 * @return SharedObjects instance
	 */
	public ISharedObjects getSharedObjects()
	{
		return getSharedObjects(false);
	}

	/**
	 * A pointer to the ISharedObjects instance for this application.
	 * @see ISharedObjects
	 * @return SharedObjects instance
	 */
	public ISharedObjects getSharedObjects(boolean persistent)
	{
		// true selects the persistent set, false the transient one.
		return (persistent ? persistentSharedObjects : sharedObjects);
	}

	/**
	 * Adds listener for the LiveStreamPacketizer's actions
	 * @param listener ILiveStreamPacketizerActionNotify listener
	 */
	public void addLiveStreamPacketizerListener(ILiveStreamPacketizerActionNotify listener) {
		// Each listener set has its own monitor, so registering one kind of listener never blocks
		// another kind.
		synchronized(packetizerListeners) {
			packetizerListeners.add(listener);
		}
	}

	/**
	 * Removes listener for the LiveStreamPacketizer's actions
	 * @param listener ILiveStreamPacketizerActionNotify listener
	 */
	public void removeLiveStreamPacketizerListener(ILiveStreamPacketizerActionNotify listener) {
		synchronized(packetizerListeners) {
			packetizerListeners.remove(listener);
		}
	}
	
	/**
	 * Callback for notifying all LiveStreamPacketizer action listeners
	 * when a LiveStreamPacketizer has been created.
	 * 
	 * @param liveStreamPacketizer LiveStreamPacketizer that was created
	 * @param contextStr Context string used to create the LiveStreamPacketizer
	 */
	public void notifyLiveStreamPacketizerCreate(ILiveStreamPacketizer liveStreamPacketizer, String contextStr) {
		// If this is a DvrStreamManager, trigger that notification instead
		if (liveStreamPacketizer instanceof IDvrStreamManager) {
			notifyDvrStreamManagerCreate((IDvrStreamManager)liveStreamPacketizer);
			return;
		}

		// Listeners are copied under the monitor and called outside it, so a listener may add or
		// remove listeners during its callback without changing this loop.
		ArrayList<ILiveStreamPacketizerActionNotify> packetizerListenersCopy = null;
		synchronized(packetizerListeners) {
			packetizerListenersCopy = new ArrayList<ILiveStreamPacketizerActionNotify>(packetizerListeners);
		}

		for (ILiveStreamPacketizerActionNotify notify : packetizerListenersCopy)
			notify.onLiveStreamPacketizerCreate(liveStreamPacketizer, contextStr);
	}

	/**
	 * Callback for notifying all LiveStreamPacketizer action listeners
	 * when a LiveStreamPacketizer has been destroyed.
	 * 
	 * @param liveStreamPacketizer LiveStreamPacketizer that was destroyed
	 */
	public void notifyLiveStreamPacketizerDestroy(ILiveStreamPacketizer liveStreamPacketizer) {
		// If this is a DvrStreamManager, trigger that notification instead
		if (liveStreamPacketizer instanceof IDvrStreamManager) {
			notifyDvrStreamManagerDestroy((IDvrStreamManager)liveStreamPacketizer);
			return;
		}

		ArrayList<ILiveStreamPacketizerActionNotify> packetizerListenersCopy = null;
		synchronized(packetizerListeners) {
			packetizerListenersCopy = new ArrayList<ILiveStreamPacketizerActionNotify>(packetizerListeners);
		}

		for (ILiveStreamPacketizerActionNotify notify : packetizerListenersCopy)
			notify.onLiveStreamPacketizerDestroy(liveStreamPacketizer);
	}
	
	/**
	 * Callback for notifying all LiveStreamPacketizer action listeners
	 * when a LiveStreamPacketizer has been initialized.
	 * 
	 * @param liveStreamPacketizer LiveStreamPacketizer that was initialized
	 * @param contextStr Context string used to initialize the LiveStreamPacketizer
	 */
	public void notifyLiveStreamPacketizerInit(ILiveStreamPacketizer liveStreamPacketizer, String contextStr) {
		// If this is a DvrStreamManager, trigger that notification instead
		if (liveStreamPacketizer instanceof IDvrStreamManager) {
			notifyDvrStreamManagerInit((IDvrStreamManager)liveStreamPacketizer);
			return;
		}

		ArrayList<ILiveStreamPacketizerActionNotify> packetizerListenersCopy = null;
		synchronized(packetizerListeners) {
			packetizerListenersCopy = new ArrayList<ILiveStreamPacketizerActionNotify>(packetizerListeners);
		}

		for (ILiveStreamPacketizerActionNotify notify : packetizerListenersCopy)
			notify.onLiveStreamPacketizerInit(liveStreamPacketizer, contextStr);
	}	
	
	/**
	 * Adds listener for the LiveStreamTranscoder's actions
	 * @param listener ILiveStreamTranscoderNotify listener
	 */
	public void addLiveStreamTranscoderListener(ILiveStreamTranscoderNotify listener) {
		synchronized(transcoderListeners) {
			transcoderListeners.add(listener);
		}
	}

	/**
	 * Removes listener for the LiveStreamTranscoder's actions
	 * @param listener ILiveStreamTranscoderNotify listener
	 */
	public void removeLiveStreamTranscoderListener(ILiveStreamTranscoderNotify listener) {
		synchronized(transcoderListeners) {
			transcoderListeners.remove(listener);
		}
	}
	
	/**
	 * Callback for notifying all transcoder action listeners
	 * when a LiveStreamTranscoder has been created.
	 * 
	 * @param liveStreamTranscoder LiveStreamTranscoder that was created
	 * @param stream Stream being transcoded
	 */
	public void notifyLiveStreamTranscoderCreate(ILiveStreamTranscoder liveStreamTranscoder, IMediaStream stream) {
		// Copy-then-notify, as for packetizer listeners; transcoder events have no DVR routing.
		ArrayList<ILiveStreamTranscoderNotify> xcoderListenersCopy = null;
		synchronized(transcoderListeners) {
			xcoderListenersCopy = new ArrayList<ILiveStreamTranscoderNotify>(transcoderListeners);
		}

		for (ILiveStreamTranscoderNotify notify : xcoderListenersCopy)
			notify.onLiveStreamTranscoderCreate(liveStreamTranscoder, stream);
	}

	/**
	 * Callback for notifying all transcoder action listeners
	 * when a LiveStreamTranscoder has been destroyed.
	 * 
	 * @param liveStreamTranscoder LiveStreamTranscoder that was destroyed
	 * @param stream Stream being transcoded
	 */
	public void notifyLiveStreamTranscoderDestroy(ILiveStreamTranscoder liveStreamTranscoder, IMediaStream stream) {
		ArrayList<ILiveStreamTranscoderNotify> xcoderListenersCopy = null;
		synchronized(transcoderListeners) {
			xcoderListenersCopy = new ArrayList<ILiveStreamTranscoderNotify>(transcoderListeners);
		}

		for (ILiveStreamTranscoderNotify notify : xcoderListenersCopy)
			notify.onLiveStreamTranscoderDestroy(liveStreamTranscoder, stream);
	}
	
	/**
	 * Callback for notifying all transcoder action listeners
	 * when a LiveStreamTranscoder has been initialized.
	 * 
	 * @param liveStreamTranscoder LiveStreamTranscoder that was initialized
	 * @param stream Stream being transcoded
	 */
	public void notifyLiveStreamTranscoderInit(ILiveStreamTranscoder liveStreamTranscoder, IMediaStream stream) {
		ArrayList<ILiveStreamTranscoderNotify> xcoderListenersCopy = null;
		synchronized(transcoderListeners) {
			xcoderListenersCopy = new ArrayList<ILiveStreamTranscoderNotify>(transcoderListeners);
		}

		for (ILiveStreamTranscoderNotify notify : xcoderListenersCopy)
			notify.onLiveStreamTranscoderInit(liveStreamTranscoder, stream);
	}	
	
	/**
	 * Adds a IMediaReaderActionNotify listener.
	 * @param listener
	 */
	public void addMediaReaderListener(IMediaReaderActionNotify listener) {
		synchronized(mediaReaderListeners) {
			mediaReaderListeners.add(listener);
		}
	}

	/**
	 * Removes a IMediaReaderActionNotify listener.
	 * @param listener
	 */
	public void removeMediaReaderListener(IMediaReaderActionNotify listener) {
		synchronized(mediaReaderListeners) {
			mediaReaderListeners.remove(listener);
		}
	}
	
	/**
	 * @param mediaReader MediaReader that was created
	 */
	public void notifyMediaReaderCreate(IMediaReader mediaReader) {
		// The same snapshot pattern applies to all five media reader notifications below.
		ArrayList<IMediaReaderActionNotify> readerListenersCopy = null;
		synchronized(mediaReaderListeners) {
			readerListenersCopy = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}

		for (IMediaReaderActionNotify notify : readerListenersCopy)
			notify.onMediaReaderCreate(mediaReader);
	}
	
	/**
	 * @param mediaReader MediaReader that was initialized
	 */
	public void notifyMediaReaderInit(IMediaReader mediaReader, IMediaStream mediaStream) {
		ArrayList<IMediaReaderActionNotify> readerListenersCopy = null;
		synchronized(mediaReaderListeners) {
			readerListenersCopy = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}

		for (IMediaReaderActionNotify notify : readerListenersCopy)
			notify.onMediaReaderInit(mediaReader, mediaStream);
	}	

	/**
	 * @param mediaReader MediaReader that was opened
	 */
	public void notifyMediaReaderOpen(IMediaReader mediaReader, IMediaStream mediaStream) {
		ArrayList<IMediaReaderActionNotify> readerListenersCopy = null;
		synchronized(mediaReaderListeners) {
			readerListenersCopy = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}

		for (IMediaReaderActionNotify notify : readerListenersCopy)
			notify.onMediaReaderOpen(mediaReader, mediaStream);
	}	
	
	/**
	 * @param mediaReader MediaReader whose metadata was extracted
	 */
	public void notifyMediaReaderExtractMetaData(IMediaReader mediaReader, IMediaStream mediaStream) {
		ArrayList<IMediaReaderActionNotify> readerListenersCopy = null;
		synchronized(mediaReaderListeners) {
			readerListenersCopy = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}

		for (IMediaReaderActionNotify notify : readerListenersCopy)
			notify.onMediaReaderExtractMetaData(mediaReader, mediaStream);
	}	
	
	/**
	 * @param mediaReader MediaReader that was closed
	 */
	public void notifyMediaReaderClose(IMediaReader mediaReader, IMediaStream mediaStream) {
		ArrayList<IMediaReaderActionNotify> readerListenersCopy = null;
		synchronized(mediaReaderListeners) {
			readerListenersCopy = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}

		for (IMediaReaderActionNotify notify : readerListenersCopy)
			notify.onMediaReaderClose(mediaReader, mediaStream);
	}
	
	/**
	 * Adds a IMediaCasterNotify listener.
	 * @param listener
	 */
	public void addMediaCasterListener(IMediaCasterNotify listener) {
		synchronized(mediaCasterListeners) {
			mediaCasterListeners.add(listener);
		}
	}

	/**
	 * Adds a IMediaCasterNotify2 listener.
	 * @param listener
	 */
	public void addMediaCasterListener(IMediaCasterNotify2 listener) {
		// Both overloads add to the same set; the second-generation events further down reach only
		// listeners that also implement IMediaCasterNotify2.
		synchronized(mediaCasterListeners) {
			mediaCasterListeners.add(listener);
		}
	}

	/**
	 * Removes a IMediaCasterNotify listener.
	 * @param listener
	 */
	public void removeMediaCasterListener(IMediaCasterNotify listener) {
		synchronized(mediaCasterListeners) {
			mediaCasterListeners.remove(listener);
		}
	}

	/**
	 * @param mediaCaster MediaCaster that was created
	 */
	public void notifyMediaCasterCreate(IMediaCaster mediaCaster) {
		// Create and destroy reach every media caster listener, whatever its interface.
		ArrayList<IMediaCasterNotify> listenersCopy = null;
		synchronized(mediaCasterListeners) {
			listenersCopy = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for (IMediaCasterNotify notify : listenersCopy)
			notify.onMediaCasterCreate(mediaCaster);
	}

	/**
	 * @param mediaCaster MediaCaster that was destroyed
	 */
	public void notifyMediaCasterDestroy(IMediaCaster mediaCaster) {
		ArrayList<IMediaCasterNotify> listenersCopy = null;
		synchronized(mediaCasterListeners) {
			listenersCopy = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for (IMediaCasterNotify notify : listenersCopy)
			notify.onMediaCasterDestroy(mediaCaster);
	}
	
	/**
	 * Player registration events reach every media caster listener.
	 */
	public void notifyMediaCasterRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay player) {
		ArrayList<IMediaCasterNotify> listenersCopy = null;
		synchronized(mediaCasterListeners) {
			listenersCopy = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for (IMediaCasterNotify notify : listenersCopy)
			notify.onRegisterPlayer(mediaCaster, player);
	}
	
	public void notifyMediaCasterUnRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay player) {
		ArrayList<IMediaCasterNotify> listenersCopy = null;
		synchronized(mediaCasterListeners) {
			listenersCopy = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for (IMediaCasterNotify notify : listenersCopy)
			notify.onUnRegisterPlayer(mediaCaster, player);
	}
	
	public void notifyMediaCasterSetSourceStream(IMediaCaster mediaCaster, IMediaStream source) {
		ArrayList<IMediaCasterNotify> listenersCopy = null;
		synchronized(mediaCasterListeners) {
			listenersCopy = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for (IMediaCasterNotify notify : listenersCopy)
			notify.onSetSourceStream(mediaCaster, source);
	}

	/**
	 * Connection and stream lifecycle events are delivered only to IMediaCasterNotify2 listeners;
	 * plain IMediaCasterNotify listeners are skipped.
	 */
	public void notifyMediaCasterConnectStart(IMediaCaster mediaCaster) {
		ArrayList<IMediaCasterNotify> listenersCopy = null;
		synchronized(mediaCasterListeners) {
			listenersCopy = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for (IMediaCasterNotify notify : listenersCopy)
			if(notify instanceof IMediaCasterNotify2)
				((IMediaCasterNotify2)notify).onConnectStart(mediaCaster);
	}

	public void notifyMediaCasterConnectSuccess(IMediaCaster mediaCaster) {
		ArrayList<IMediaCasterNotify> listenersCopy = null;
		synchronized(mediaCasterListeners) {
			listenersCopy = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for (IMediaCasterNotify notify : listenersCopy)
			if(notify instanceof IMediaCasterNotify2)
				((IMediaCasterNotify2)notify).onConnectSuccess(mediaCaster);
	}

	public void notifyMediaCasterConnectFailure(IMediaCaster mediaCaster) {
		ArrayList<IMediaCasterNotify> listenersCopy = null;
		synchronized(mediaCasterListeners) {
			listenersCopy = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for (IMediaCasterNotify notify : listenersCopy)
			if(notify instanceof IMediaCasterNotify2)
				((IMediaCasterNotify2)notify).onConnectFailure(mediaCaster);
	}

	public void notifyMediaCasterStreamStart(IMediaCaster mediaCaster) {
		ArrayList<IMediaCasterNotify> listenersCopy = null;
		synchronized(mediaCasterListeners) {
			listenersCopy = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for (IMediaCasterNotify notify : listenersCopy)
			if(notify instanceof IMediaCasterNotify2)
				((IMediaCasterNotify2)notify).onStreamStart(mediaCaster);
	}

	public void notifyMediaCasterStreamStop(IMediaCaster mediaCaster) {
		ArrayList<IMediaCasterNotify> listenersCopy = null;
		synchronized(mediaCasterListeners) {
			listenersCopy = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for (IMediaCasterNotify notify : listenersCopy)
			if(notify instanceof IMediaCasterNotify2)
				((IMediaCasterNotify2)notify).onStreamStop(mediaCaster);
	}
	
	/**
	 * Adds a IClientNotify listener.  This notify instance will be notified of client events for this app instance.
	 * @param listener
	 */
	public void addClientListener(IClientNotify listener)
	{
		synchronized(clientListeners)
		{
			clientListeners.add(listener);
		}
	}

	/**
	 * Removes a IClientNotify listener.
	 * @param listener
	 */
	public void removeClientListener(IClientNotify listener)
	{
		synchronized(clientListeners)
		{
			clientListeners.remove(listener);
		}
	}
	
	public void addMediaWriterListener(IMediaWriterActionNotify listener)
	{
		synchronized(mediaWriterListeners)
		{
			mediaWriterListeners.add(listener);
		}
	}
	
	public void removeMediaWriterListener(IMediaWriterActionNotify listener)
	{
		synchronized(mediaWriterListeners)
		{
			mediaWriterListeners.remove(listener);
		}		
	}
	
	public void notifyMediaWriterOnWriteComplete(IMediaStream stream, File file)
	{
		// Writer listeners are notified from a snapshot, like the other listener kinds.
		ArrayList<IMediaWriterActionNotify> listenersCopy = null;
		synchronized(mediaWriterListeners) {
			listenersCopy = new ArrayList<IMediaWriterActionNotify>(mediaWriterListeners);
		}

		for (IMediaWriterActionNotify notify : listenersCopy)
			notify.onWriteComplete(stream, file);
	}
	
	public void notifyMediaWriterOnFLVAddMetadata(IMediaStream stream, Map<String, Object> metaData)
	{
		ArrayList<IMediaWriterActionNotify> listenersCopy = null;
		synchronized(mediaWriterListeners) {
			listenersCopy = new ArrayList<IMediaWriterActionNotify>(mediaWriterListeners);
		}

		for (IMediaWriterActionNotify notify : listenersCopy)
			notify.onFLVAddMetadata(stream, metaData);
	}
	
	/**
	 * Adds a IModuleNotify listener.  This notify instance will be notified when a module is loaded or unloaded.
	 * @param listener
	 */
	public void addModuleListener(IModuleNotify listener)
	{
		synchronized(moduleListeners)
		{
			moduleListeners.add(listener);
		}
	}

	/**
	 * Removes a IModuleNotify listener.
	 * @param listener
	 */
	public void removeModuleListener(IModuleNotify listener)
	{
		synchronized(moduleListeners)
		{
			moduleListeners.remove(listener);
		}
	}
	
	public void notifyModuleLoad(ModuleItem mi)
	{
		// Called for each module by notifyModuleLoadAll as well as directly.
		ArrayList<IModuleNotify> listenersCopy = null;
		synchronized(moduleListeners) {
			listenersCopy = new ArrayList<IModuleNotify>(moduleListeners);
		}
		
		for (IModuleNotify notify : listenersCopy)
			notify.onModuleLoad(mi);
	}
	
	public void notifyModuleUnload(ModuleItem mi)
	{
		ArrayList<IModuleNotify> listenersCopy = null;
		synchronized(moduleListeners) {
			listenersCopy = new ArrayList<IModuleNotify>(moduleListeners);
		}

		for (IModuleNotify notify : listenersCopy)
			notify.onModuleUnload(mi);
	}
	
	/**
	 * Callback for notifying all client action listeners that a
	 * client has been connected.
	 * 
	 * @param client Client that has been connected
	 */
	public void notifyClientConnect(IClient client) {
		// Called by initClient after the client has been added to the list.
		ArrayList<IClientNotify> clientListenersCopy = null;
		synchronized(clientListeners) {
			clientListenersCopy = new ArrayList<IClientNotify>(clientListeners);
		}

		for (IClientNotify notify : clientListenersCopy)
			notify.onClientConnect(client);
	}
	
	/**
	 * Callback for notifying all client action listeners that a
	 * client has been disconnected.
	 * 
	 * @param client Client that has been disconnected.
	 */
	public void notifyClientDisconnect(IClient client) {
		// Called by shutdownClient before the client leaves the shared objects and the client
		// list.
		ArrayList<IClientNotify> clientListenersCopy = null;
		synchronized(clientListeners) {
			clientListenersCopy = new ArrayList<IClientNotify>(clientListeners);
		}

		for (IClientNotify notify : clientListenersCopy)
			notify.onClientDisconnect(client);
	}
	
	/**
	 * Callback for notifying all client action listeners that a
	 * client has been accepted.
	 */
	public void notifyClientAccept(IClient client) {
		ArrayList<IClientNotify> clientListenersCopy = null;
		synchronized(clientListeners) {
			clientListenersCopy = new ArrayList<IClientNotify>(clientListeners);
		}

		for (IClientNotify notify : clientListenersCopy)
			notify.onClientAccept(client);
	}
	
	/**
	 * Callback for notifying all client action listeners that a
	 * client has been rejected.
	 */
	public void notifyClientReject(IClient client) {
		ArrayList<IClientNotify> clientListenersCopy = null;
		synchronized(clientListeners) {
			clientListenersCopy = new ArrayList<IClientNotify>(clientListeners);
		}

		for (IClientNotify notify : clientListenersCopy)
			notify.onClientReject(client);
	}
	
	
	
	public void addMediaStreamListener(IMediaStreamNotify listener) {	
		// Stream listeners live in the stream map, not in this class.
		streams.addMediaStreamListener(listener);
	}
	
	public void removeMediaStreamListener(IMediaStreamNotify listener) {
		streams.removeMediaStreamListener(listener);
	}

	/**
	 * Adds a ISharedObjectNotify listener. Listener will get notified
	 * of shared object actions. 
	 *  
	 * @param listener ISharedObjectNotify instance
	 * @param persistent True if the shared objects are persistent
	 * @see ISharedObjectNotify
	 */
	public void addSharedObjectListener(ISharedObjectNotify listener,  boolean persistent)
	{
		// The flag chooses which shared object set keeps the listener; removal must pass the same
		// flag to find it.
		if(persistent)
			persistentSharedObjects.addSharedObjectListener(listener);	
		else
			sharedObjects.addSharedObjectListener(listener);
	}

	/**
	 * Removes a ISharedObjectNotify listener.
	 *  
	 * @param listener ISharedObjectNotify instance
	 * @param persistent True if the shared objects are persistent 
	 * @see ISharedObjectNotify
	 */
	public void removeSharedObjectListener(ISharedObjectNotify listener,  boolean persistent)
	{
		if(persistent)
			persistentSharedObjects.removeSharedObjectListener(listener);
		else
			sharedObjects.removeSharedObjectListener(listener);
	}	
	
	/**
	 * Get the messaged in/out and bytes in/out statistics for the application
	 *  
	 * @return IOPerformanceCounter
	 */
	public IOPerformanceCounter updateIOPerformance()
	{
		// Copies each non-empty session list under one read lock, then folds their IO into the
		// aggregate counter outside the lock, so slow counter updates never hold clientsLock.
		List<IClient> clientsCopy = null;
		List<RTPSession> rtpSessionsCopy = null;
		List<IHTTPStreamerSession> httpStreamerSessionsCopy = null;
		clientsLock.readLock().lock();
		try 
		{
			if(clients.size() > 0)
			{
				clientsCopy = new ArrayList<IClient>();
				clientsCopy.addAll(clients);
			}
			
			if(rtpSessions.size() > 0)
			{
				rtpSessionsCopy = new ArrayList<RTPSession>();
				rtpSessionsCopy.addAll(rtpSessions);
			}

			if(httpStreamerSessions.size() > 0)
			{
				httpStreamerSessionsCopy = new ArrayList<IHTTPStreamerSession>();
				httpStreamerSessionsCopy.addAll(httpStreamerSessions);
			}
		} 
		catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.valueOf(725 / 158, "") + e.toString());
			e.printStackTrace();
		}finally{
			clientsLock.readLock().unlock();
		}

		// A copy stays null when its list was empty, and that kind of session is skipped.
		if(clientsCopy != null)
		{
			// Every element must be a Client for this cast to succeed.
			for(IClient client: clientsCopy)
				((Client)client).addIOPerformance(ioPerformance);
		}

		if(httpStreamerSessionsCopy != null)
		{
			for(IHTTPStreamerSession client: httpStreamerSessionsCopy)
				client.addIOPerformance(ioPerformance);
		}
		
		if(rtpSessionsCopy != null)
		{
			for(RTPSession client: rtpSessionsCopy)
				client.addIOPerformance(ioPerformance);
		}
		
		return ioPerformance;	
	} 
	
	/**
	 * protocol must be 0 to 7, since it indexes ioPerformanceCounters before any check. Indexes 5
	 * to 7 return their counter without collecting anything.
	 */
	public IOPerformanceCounter updateIOPerformance(int protocol)
	{
		List<IClient> clientsCopy = null;
		List<RTPSession> rtpSessionsCopy = null;
		List<IHTTPStreamerSession> httpStreamerSessionsCopy = null;
		IOPerformanceCounter ioPerformanceCounter = ioPerformanceCounters[protocol];
		clientsLock.readLock().lock();
		try 
		{
			// Counter slot 0 collects clients and slot 1 collects RTP sessions.
			if(protocol == 0 && clients.size() > 0)
			{
				clientsCopy = new ArrayList<IClient>();
				clientsCopy.addAll(clients);
			}
			
			if(protocol == 1 && rtpSessions.size() > 0)
			{
				rtpSessionsCopy = new ArrayList<RTPSession>();
				rtpSessionsCopy.addAll(rtpSessions);
			}

			if(protocol == 2 || protocol == 3 || protocol == 4)
			{
				// map the counter index to the HTTP streamer session protocol index
				int protocolIdx = -1;
				// Counter slot to HTTP session protocol: 2 reads sessions of protocol 1, 3 reads
				// protocol 0, and 4 reads protocol 2. removeHTTPStreamerSession uses the inverse
				// mapping.
				switch(protocol)
				{
					case 2:
						protocolIdx = 1; 
						break;
					case 3:
						protocolIdx = 0; 
						break;
					case 4:
						protocolIdx = 2; 
						break;						
				}
				if(protocolIdx >= 0 && protocolIdx < httpStreamerSessionsByProtocol.length && httpStreamerSessionsByProtocol[protocolIdx].size() > 0)
				{
					httpStreamerSessionsCopy = new ArrayList<IHTTPStreamerSession>();
					httpStreamerSessionsCopy.addAll(httpStreamerSessionsByProtocol[protocolIdx]);
				}
			}
		} 
		catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.valueOf(91 - 86, "") + e.toString());
			e.printStackTrace();
		}finally{
			clientsLock.readLock().unlock();
		}

		// Only one of the three copies can be non-null for a given protocol.
		if(clientsCopy != null)
		{
			for(IClient client: clientsCopy)
				((Client)client).addIOPerformance2(ioPerformanceCounter);
		}

		if(httpStreamerSessionsCopy != null)
		{
			for(IHTTPStreamerSession client: httpStreamerSessionsCopy)
				client.addIOPerformance2(ioPerformanceCounter);
		}
		
		if(rtpSessionsCopy != null)
		{
			for(RTPSession client: rtpSessionsCopy)
				client.addIOPerformance2(ioPerformanceCounter);
		}

		return ioPerformanceCounter;	
	} 
	
	/**
	 * Calculates the change in IO statistics since they were last read and then adds these differences to "ioPerformance2"
	 * @param ioPerformance2 IOPerformanceCounter that is to be updated
	 * @return IOPerformanceCounter pointer to the IO statistics of the application
	 */
	public IOPerformanceCounter addIOPerformance(int protocol, IOPerformanceCounter ioPerformance2)
	{
		// Refreshes the counter, takes a clone as the new snapshot, and hands the fresh snapshot
		// and the previous one to addDifference on the target. The clone becomes the previous
		// snapshot for the next call. protocol must be 0 to 7.
		updateIOPerformance(protocol);

		IOPerformanceCounter ioPerformanceCounter = ioPerformanceCounters[protocol];
		// A clone is kept, so later updates to the live counter cannot alter the stored snapshot.
		IOPerformanceCounter theIOPerformance = ioPerformanceCounter.clone();

		ioPerformance2.addDifference(theIOPerformance, lastIOPerformances[protocol]);
		
		lastIOPerformances[protocol] = theIOPerformance;
		return ioPerformanceCounters[protocol];		
	}
	
	/**
	 * Calculates the change in IO statistics since they were last read and then adds these differences to "ioPerformance2"
	 * @param ioPerformance2 IOPerformanceCounter that is to be updated
	 * @return IOPerformanceCounter pointer to the IO statistics of the application
	 */
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter ioPerformance2)
	{
		// Same snapshot scheme for the aggregate counter; on the first call the previous snapshot
		// passed is null.
		updateIOPerformance();
		
		IOPerformanceCounter theIOPerformance = ioPerformance.clone();

		ioPerformance2.addDifference(theIOPerformance, lastIOPerformance);
		
		lastIOPerformance = theIOPerformance;
		return ioPerformance;		
	}

	/**
	 * Get the messaged in/out and bytes in/out statistics for the application
	 *  
	 * @return IOPerformanceCounter
	 */
	public IOPerformanceCounter getIOPerformanceCounter()
	{
		return ioPerformance;	
	}	
	
	/**
	 * Get the messaged in/out and bytes in/out statistics for the application
	 *  
	 * @return IOPerformanceCounter
	 */
	public IOPerformanceCounter getIOPerformanceCounter(int protocol)
	{
		// Returns the counter as last updated without polling the sessions; protocol must be 0 to
		// 7.
		return ioPerformanceCounters[protocol];	
	}	
		
	/**
	 * Gets the total number of in messages from all connected clients.
	 *  
	 * @return Messages in
	 */	
	public long getMessagesInCount() {
		// These getters read the aggregate counter as last updated, so the values lag until
		// updateIOPerformance or a session removal runs.
		return ioPerformance.getMessagesInCount();
	}

	/**
	 * Gets the in messages rate from all connected clients.
	 *  
	 * @return Messages in per second
	 */
	public long getMessagesInCountRate() {
		return ioPerformance.getMessagesInCountRate();
	}

	/**
	 * Gets the total number of out messages from all connected clients.
	 *  
	 * @return Messages out
	 */	
	public long getMessagesOutCount() {
		return ioPerformance.getMessagesOutCount();
	}

	/**
	 * Gets the out messages rate from all connected clients.
	 *  
	 * @return Messages out per second
	 */
	public long getMessagesOutCountRate() {
		return ioPerformance.getMessagesOutCountRate();
	}

	/**
	 * Gets the total number of in bytes from all connected clients.
	 *  
	 * @return Bytes in
	 */	
	public long getMessagesInBytes() {
		return ioPerformance.getMessagesInBytes();
	}

	/**
	 * Gets the in bytes rate from all connected clients.
	 *  
	 * @return Bytes in per second
	 */
	public double getMessagesInBytesRate() {
		return ioPerformance.getMessagesInBytesRate();
	}

	/**
	 * Gets the total number of out bytes from all connected clients.
	 *  
	 * @return Bytes out
	 */	
	public long getMessagesOutBytes() {
		return ioPerformance.getMessagesOutBytes();
	}

	/**
	 * Gets the out bytes rate from all connected clients.
	 *  
	 * @return Bytes out per second
	 */
	public double getMessagesOutBytesRate() {
		return ioPerformance.getMessagesOutBytesRate();
	}

	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}

	public ConnectionCounterSimple getConnectionCounter(int protocol)
	{
		// protocol must be 0 to 7.
		return connectionCounters[protocol];
	}

	public IConnectionValidator getConnectionValidator()
	{
		return connectionValidator;
	}
	
	public ILicenseValidator getLicenseValidator()
	{
		return licenseValidator;
	}
	
	/**
	 * Gets the date of when this application was started in human readable form
	 *  
	 * @return Date
	 */
	public String getDateStarted()
	{
		return elapsedTimer.getDateString();
	}

	/**
	 * Gets the elapsed time since the application started in human readable form
	 *  
	 * @return Time running
	 */
	public String getTimeRunning()
	{
		return elapsedTimer.getTimeString();
	}

	/**
	 * Gets the elapsed time since the application started in seconds
	 *  
	 * @return Time running
	 */
	public double getTimeRunningSeconds()
	{
		return elapsedTimer.getTimeSeconds();
	}
	
	/**
	 * Updates the global log values for duration
	 */
	public void updateLoggingDuration()
	{
		// The duration is the timer's value divided by 1000.0; 12500 gives 12.5.
		WMSLoggerFactory.putGlobalLogValue(FileChunk.valueOf(59 * 51, ""), new Double(elapsedTimer.getTime()/1000.0));
	}
	

	public long getClientRemoveTime() 
	{
		return clientRemoveTime;
	}
	
	public void setClientRemoveTime(long clientRemoveTime)
	{
		this.clientRemoveTime = clientRemoveTime;
	}
	
	
	/**
	 * Broadcast message to a List of clients
	 *
	 * @param list List of clients
	 * @param name Message string
	 */
	public void broadcastMsg(List<IClient> list, String name) {
		// Passes null as the parameter array.
		broadcastMsg(list, name, null);
	}

	/**
	 * Broadcast message to a List of clients
	 *
	 * @param list List of clients
	 * @param name Message string
	 * @param params Arguments of the method.
	 */
	public void broadcastMsg(List<IClient> list, String name, Object... params)
	{
		// Parameters are converted once and the same array is sent to every client.
		AMFData[] conversions = AMFUtils.convertParams(params);
		// The unchecked cast requires every element to be a Client; null entries are skipped.
		for(Client client: (List<Client>)(List)list)
		{
			if(client == null)
				continue;
			client.callInternal(name, null, conversions);
		}
	}

	/**
	 * Broadcast message to all clients
	 *
	 * @param name Message string
	 */
	public void broadcastMsg(String name) {
		broadcastMsg(name, null);
	}

	/**
	 * Broadcast message to all clients
	 *
	 * @param name Message string
	 * @param params Arguments of the method.
	 */
	public void broadcastMsg(String name, Object... params)
	{
		// Sends to a snapshot of the clients taken under the read lock, so clients may connect or
		// leave during the broadcast.
		AMFData[] conversions = AMFUtils.convertParams(params);
		List<Client> tempClients = null;
		clientsLock.readLock().lock();
		try {
			tempClients = new ArrayList(clients);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.valueOf(185 / 51, "") + e.toString());
		}finally{
			clientsLock.readLock().unlock();
		}
		
		for(Client client: tempClients)
		{
			client.callInternal(name, null, conversions);
		}		
	}
	
	/**
	 * Adds a name to a play stream instance.  This is accessed via getPlayStreamsByName()
	 * @param playStream
	 * @param streamName
	 */
	public void addPlayStreamByName(IMediaStream playStream, String streamName)
	{
		// Any earlier name for this stream is removed first, so a stream is listed under one name
		// only. For example, a stream listed under a and re-added as b leaves a's list, a's key
		// goes if the list empties, and the stream joins b.
		synchronized (playStreamsByName)
		{
			removePlayStreamByName(playStream);
			
			playStreamNames.put(playStream,streamName);
			
			List<IMediaStream> streams = playStreamsByName.get(streamName);
			if (streams != null)
				streams.add(playStream);
			else
			{
				streams = new ArrayList<IMediaStream>();
				streams.add(playStream);
				playStreamsByName.put(streamName, streams);
			}
		}
	}
	
	/**
	 * Removes a play stream instance from the play stream name maps
	 * @param playStream
	 */
	public void removePlayStreamByName(IMediaStream playStream)
	{
		// Both maps change under the same monitor, so neither is ever seen without the other; an
		// empty name list is dropped so counts never report zero entries.
		synchronized (playStreamsByName)
		{
			String streamName = playStreamNames.get(playStream);
			if (streamName != null)
			{
				playStreamNames.remove(playStream);
				List<IMediaStream> streams = playStreamsByName.get(streamName);
				if (streams != null)
				{
					streams.remove(playStream);
					if(streams.size()==0)
						playStreamsByName.remove(streamName);
				}
			}
		}		
	}
	
	public Map<String, Integer> getPlayStreamCountsByName()
	{
		// Returns a fresh map of counts, so callers never hold a reference to the live lists.
		Map<String, Integer> names = new HashMap<String, Integer>();
		synchronized (playStreamsByName)
		{
			for(String s: playStreamsByName.keySet())
			{
				names.put(s, new Integer(playStreamsByName.get(s).size()));
			}
		}
		return names;
	}
	
	public int getPlayStreamCount(String streamName)
	{
		int i=0;
		synchronized (playStreamsByName)
		{
			List<IMediaStream> streams = playStreamsByName.get(streamName);
			if(streams!=null)
				i = streams.size();
		}
		return i;
	}
	
	/**
	 * Gets a list containing all the play streams with a given name
	 * @param streamName
	 * @return List<IMediaStream> - list containing all the streams with this name
	 */
	public List<IMediaStream> getPlayStreamsByName(String streamName)
	{
		// Returns a copy, or null when no stream is listed under the name.
		synchronized (playStreamsByName)
		{
			List<IMediaStream> streams = playStreamsByName.get(streamName);
			if(streams != null)
			{
				List<IMediaStream> streamsCopy = new ArrayList<IMediaStream>(streams);
				return streamsCopy;
			}
		}
		return null;
				
	}

	public MediaCasterStreamMap getMediaCasterStreams() 
	{
		return mediaCasterStreams;
	}
	
	public void doWatchdog()
	{
		mediaCasterStreams.doWatchdog();
	}
	
	/**
	 * Gets the number of streams configured.
	 * @return int
	 * @see MediaStreamMap#getCount()
	 */
	public int getStreamCount()
	{
		return streams.getCount();
	}

	public ModuleFunctions getModFunctions() {
		return moduleFunctions;
	}

	public ModuleList getModuleList() {
		return moduleList;
	}
	
	/**
	 * Returns the instance of the named module, or null if there is no such module.
	 * 
	 * @param instanceName
	 * @return module instance or null
	 */
	public Object getModuleInstance(String instanceName)
	{
		Object instance = null;
		ModuleItem mi = moduleList.getModuleItem(instanceName);
		if(mi != null)
			instance = mi.getInstance();
		return instance;
	}	
	
	/**
	 * Return the streamId of the published stream with the given name.
	 * 
	 * @param streamName
	 * @return streamId or -1 if there is no such stream
	 */
	public int getPublishStreamIdByName(String streamName)
	{
		IMediaStream stream = streams.getStream(streamName);
		// Returns -1 when no stream has the name, otherwise the stream's source id.
		return (stream == null) ? -1 : stream.getSrc();
	}
	
	public int getApplicationTimeout()
	{
		return applicationTimeout;
	}

	public void setApplicationTimeout(int applicationTimeoutValue)
	{
		this.applicationTimeout = applicationTimeoutValue;
	}

	public int getPingTimeout()
	{
		return pingTimeout;
	}

	public void setPingTimeout(int pingTimeoutValue)
	{
		this.pingTimeout = pingTimeoutValue;
	}
	
	public int getValidationFrequency() {
		return validationFrequency;
	}

	public void setValidationFrequency(int validationFreqValue) {
		this.validationFrequency = validationFreqValue;
	}	
	
	public int getMaximumPendingWriteBytes()
	{
		return maximumPendingWriteBytes;
	}

	public void setMaximumPendingWriteBytes(int size)
	{
		this.maximumPendingWriteBytes = size;
	}
	
	public int getMaximumSetBufferTime()
	{
		return maximumSetBufferTime;
	}

	public void setMaximumSetBufferTime(int time)
	{
		this.maximumSetBufferTime = time;
	}
	
	public String getRepeaterOriginUrl()
	{
		return repeaterOriginUrl;
	}

	public void setRepeaterOriginUrl(String repeaterOriginUrl)
	{
		this.repeaterOriginUrl = repeaterOriginUrl;
	}
	
	public String getRepeaterQueryString()
	{
		return repeaterQueryString;
	}

	public void setRepeaterQueryString(String repeaterQueryString)
	{
		this.repeaterQueryString = repeaterQueryString;
	}
	
	public String[] getAllowDomains() {
		return allowDomains;
	}

	public void setAllowDomains(String[] allowDomains) {
		this.allowDomains = allowDomains;
	}
	
	/**
	 * A null value clears the domains. Otherwise the value is split on a fixed separator, each
	 * piece is trimmed, and empty pieces are dropped; if nothing remains the field stays null. For
	 * example, pieces " x ", "" and "y" become {"x", "y"}.
	 */
	public void parseAllowDomains(String value)
	{
		if(value == null)
		{
			allowDomains = null;
			return;
		}
		
		allowDomains = null;
		List<String> domainList = new ArrayList<String>();
		String[] allowDomainsArray = value.split(FileChunk.valueOf(-5 - -18, ""));
		for(int i=0; i<allowDomainsArray.length; i++)
		{
			String ad = allowDomainsArray[i].trim();
			if(ad.length()>0)
				domainList.add(ad);
		}
		if(domainList.size() > 0)
		{
			allowDomains = domainList.toArray(new String[0]);
		}
	}
	
	public int getClientIdleFrequency()
	{
		return clientIdleFrequency;
	}

	public void setClientIdleFrequency(int clientIdleFrequencyValue)
	{
		this.clientIdleFrequency = clientIdleFrequencyValue;
	}	
	
	/**
	 * Expands variables in a storage directory path
	 */
	public String decodeStorageDir(String dirStr)
	{
		// Builds the variable map from the virtual host's name and home path (skipped without a
		// virtual host), the application name and the instance name, then expands dirStr with
		// them.
		Map<String, String> mappingKeys = new HashMap<String, String>();
		if(getVHost() != null)
		{
			mappingKeys.put(FileChunk.valueOf(15 * 51, ""), getVHost().getName());
			mappingKeys.put(FileChunk.valueOf(31 + 72, ""), getVHost().getHomePath());
		}
		mappingKeys.put(Base64.insert("", 687 / 114), getApplication().getName());
		if(this != null)
			mappingKeys.put(FileChunk.valueOf(666 / 184, ""), getName());
	
		String modDirName = SystemUtils.expandEnvironmentVariables(dirStr, mappingKeys);
		WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 125 - 122) + dirStr + "" + modDirName);
		
		return modDirName;
	}
	
	/**
	 * Creates the missing directories of path from the nearest existing ancestor downward, unless
	 * depth is disabled, the path starts with a fixed prefix, or more than maxStorageDirDepth
	 * levels are missing.
	 */
	private final void createStorageDirs(String path)
	{
		if(maxStorageDirDepth<=0)
			return;
		
		ArrayList<String> dirs = new ArrayList<String>();
		String path2 = path.replace("", "");
		File streamPath = new File(path2);
		WMSLoggerFactory.getLogger(null).debug(FileChunk.valueOf(46 + 12, "") + streamPath);
		if(path2.startsWith(Base64.insert("", 73 + 28)))
			return;
		
		// walk up to the first existing parent, remembering the missing parts
		int count=0;
		// For /a/b/c with only /a present: /a/b/c is missing, so "/c" is stored; /a/b is missing,
		// so "/b" is stored before it; /a exists and the walk stops with dirs ["/b", "/c"] and
		// count 2.
		while(streamPath.exists() == false)
		{
			String parentPath = streamPath.getParent();
			WMSLoggerFactory.getLogger(null).debug(FileChunk.valueOf(39 + 67, "") + parentPath);
			if(parentPath == null)
				break;
			
			// The difference keeps its leading separator, so appending the pieces in order
			// rebuilds the full path.
			String diff = streamPath.toString().substring(parentPath.length(), streamPath.toString().length());
			WMSLoggerFactory.getLogger(null).debug(FileChunk.valueOf(35 + 94, "") + diff);
			dirs.add(0,diff);

			streamPath = new File(parentPath);
			count++;
			// Reaching the limit aborts before anything is created, so a too-deep path is left
			// entirely absent.
			if(count >= maxStorageDirDepth)
			{
				WMSLoggerFactory.getLogger(null).warn(FileChunk.valueOf(41 * 7, "") + maxStorageDirDepth + Base64.insert("", 2 - 48) + path);
				break;
			}
		}

		if(count >= maxStorageDirDepth)
			return;
		
		// Continuing the example: /a, then /a/b and /a/b/c are created one level at a time.
		String dirCreate = streamPath.getAbsolutePath();
		for(int i=0; i<dirs.size(); i++)
		{
			dirCreate += dirs.get(i);
			File dir = new File(dirCreate);
			try {
				WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 1215 / 234) + dir);
				dir.mkdir();
			} 
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.valueOf(-66 - 14, "") + dirCreate + Base64.insert("", 1096 / 224) + e.toString());
				break;
			}
		}
	}
	
	public String getStreamStorageDir() {
		return streamStorageDir;
	}

	public void setStreamStorageDir(String streamStorageDirValue) 
	{
		// The stored value is the expanded path, and its directories are created right away;
		// getStreamStoragePath then returns it unchanged.
		this.streamStorageDir = decodeStorageDir(streamStorageDirValue);
		createStorageDirs(this.streamStorageDir);
	}

	public String getStreamKeyDir()
	{
		return streamKeyDir;
	}
	
	public void setStreamKeyDir(String streamKeyDirValue)
	{
		this.streamKeyDir = decodeStorageDir(streamKeyDirValue);
		createStorageDirs(this.streamKeyDir);
	}	
	
	public String getRsoStorageDir() {
		return rsoStorageDir;
	}

	public void setRsoStorageDir(String rsoStorageDirValue) 
	{
		this.rsoStorageDir = decodeStorageDir(rsoStorageDirValue);
		createStorageDirs(this.rsoStorageDir);
	}

	public String getStreamVideoSampleAccess()
	{
		return streamVideoSampleAccess;
	}

	public void setStreamVideoSampleAccess(String streamVideoSampleAccess)
	{
		this.streamVideoSampleAccess = streamVideoSampleAccess;
	}

	public String getStreamAudioSampleAccess()
	{
		return streamAudioSampleAccess;
	}

	public void setStreamAudioSampleAccess(String streamAudioSampleAccess)
	{
		this.streamAudioSampleAccess = streamAudioSampleAccess;
	}
	
	public String getStreamReadAccess()
	{
		return streamReadAccess;
	}

	public void setStreamReadAccess(String value)
	{
		this.streamReadAccess = value;
	}

	public String getStreamWriteAccess()
	{
		return streamWriteAccess;
	}

	public void setStreamWriteAccess(String value)
	{
		this.streamWriteAccess = value;
	}

	public String getSharedObjectReadAccess()
	{
		return sharedObjectReadAccess;
	}

	public void setSharedObjectReadAccess(String value)
	{
		this.sharedObjectReadAccess = value;
	}
	
	public String getSharedObjectWriteAccess()
	{
		return sharedObjectWriteAccess;
	}

	public void setSharedObjectWriteAccess(String value)
	{
		this.sharedObjectWriteAccess = value;
	}
	
	public String getRTPPublishAuthenticationMethod()
	{
		// Falls back to the default method while no publish-specific method has been set.
		return rtpPublishAuthenticationMethod != null ? rtpPublishAuthenticationMethod : defaultRTPAuthenticationMethod;
	}

	public void setRTPPublishAuthenticationMethod(String value)
	{
		this.rtpPublishAuthenticationMethod = value;
	}

	public String getRTPPlayAuthenticationMethod()
	{
		// Same fallback for playback.
		return rtpPlayAuthenticationMethod != null ? rtpPlayAuthenticationMethod : defaultRTPAuthenticationMethod;
	}

	public void setRTPPlayAuthenticationMethod(String value)
	{
		this.rtpPlayAuthenticationMethod = value;
	}
	
	public int getRTPMaxRTCPWaitTime()
	{
		return rtpMaxRTCPWaitTime;
	}

	public void setRTPMaxRTCPWaitTime(int value)
	{
		this.rtpMaxRTCPWaitTime = value;
	}
	
	public int getRTPAVSyncMethod()
	{
		return rtpAVSyncMethod;
	}

	public void setRTPAVSyncMethod(int value)
	{
		this.rtpAVSyncMethod = value;
	}
	
	/**
	 * Get List of RTPSession instances with matching names
	 * 
	 * @param name
	 * @return List<RTPSession>
	 */
	public List<RTPSession> getRTPSessions(String name)
	{
		// Returns a copy of the sessions indexed under the name, or an empty list when there are
		// none.
		List<RTPSession> result = new ArrayList<RTPSession>();
		clientsLock.readLock().lock();
		try 
		{
			List<RTPSession> nl = rtpSessionsByName.get(name);
			if(nl != null)
				result.addAll(nl);
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.insert("", 1492 / 252) + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return result;
	}

	public List<RTPSession> getRTPSessions()
	{
		List<RTPSession> result = new ArrayList<RTPSession>();
		clientsLock.readLock().lock();
		try
		{
			result.addAll(rtpSessions);
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.insert("", 123 + 113) + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();	
		}
		return result;
	}
	
	public Map<String, Integer> getRTPSessionCountsByName()
	{
		Map<String, Integer> names = new HashMap<String, Integer>();
		clientsLock.readLock().lock();
		try
		{
			for(String s: rtpSessionsByName.keySet())
				names.put(s, new Integer(rtpSessionsByName.get(s).size()));
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.insert("", 18 - -61) + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();	
		}
		return names;
	}
	
	public int getRTPSessionCount(String name)
	{
		int result = 0;
		clientsLock.readLock().lock();
		try 
		{
			List<RTPSession> rtpSessionsCopy = rtpSessionsByName.get(name);
			if(rtpSessionsCopy != null)
				result = rtpSessionsCopy.size();
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.insert("", 39 - 3) + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return result;
	}

	public int getRTPSessionCount()
	{
		int result = 0;
		clientsLock.readLock().lock();
		try {
			result = rtpSessions.size();
		} 
		catch (Exception e) {

			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.insert("", 1434 / 254) + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();	
		}
		return result;
	}
	
	/**
	 * Appends without checking for duplicates and always raises the cumulative total, and it does
	 * not index by stream name as registerPlayRTPSession does.
	 */
	public void addRTPSession(RTPSession client)
	{
		clientsLock.writeLock().lock();
		try {
			clientCountTotal++;
			rtpSessions.add(client);
		} 
		catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.valueOf(17 * 11, "") + e.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();	
		}
	}
	
	/**
	 * Indexes the session under its stream name when it has one, then adds it to the main list.
	 * The total rises only when the session was not already in that list, so registering twice
	 * counts once.
	 */
	public void registerPlayRTPSession(RTPSession rtpSession)
	{
		clientsLock.writeLock().lock();
		try 
		{
			RTPStream session = rtpSession.getRTSPStream();
			if(session != null)
			{
				String streamName = session.getStreamName();
				if(streamName != null)
				{
					List<RTPSession> nameList = rtpSessionsByName.get(streamName);
					if(nameList == null)
					{
						nameList = new ArrayList<RTPSession>();
						rtpSessionsByName.put(streamName,nameList);
					}
					if(nameList.contains(rtpSession) == false)
						nameList.add(rtpSession);	
				}
			}
			
			if(rtpSessions.contains(rtpSession) == false)
			{
				clientCountTotal++;
				rtpSessions.add(rtpSession);
			}
		} 
		catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.valueOf(35 * 15, "") + e.toString());
		}
		finally{
			clientsLock.writeLock().unlock();
		}
	}	
	
	public void removeRTPSession(RTPSession rtpSession)
	{
		// IO is folded into the aggregate counter and counter slot 1 before the lock is taken, so
		// the counts survive the session's removal.
		rtpSession.addIOPerformance(ioPerformance);
		rtpSession.addIOPerformance2(ioPerformanceCounters[1]);
		clientsLock.writeLock().lock();
		try {			
			RTPStream session = rtpSession.getRTSPStream();
			if(session != null)
			{
				String streamName = session.getStreamName();
				if(streamName != null)
				{
					// The name list is dropped once empty so the counts by name never list a zero
					// entry.
					List<RTPSession> nameList = rtpSessionsByName.get(streamName);
					if(nameList != null)
					{
						nameList.remove(rtpSession);
						int nameListSize = nameList.size();
						if(nameListSize<=0)
							rtpSessionsByName.remove(streamName);			
					}
				}
			}
			
			clientRemoveTime = System.currentTimeMillis();
			rtpSessions.remove(rtpSession);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.valueOf(33 * 33, "") + e.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}
	
	public List<IHTTPStreamerSession> getHTTPStreamerSessions(int protocol)
	{
		List<IHTTPStreamerSession> result = new ArrayList<IHTTPStreamerSession>();
		clientsLock.readLock().lock();
		try 
		{
			// Protocol indexes outside 0 to 5 return an empty list instead of throwing.
			if(protocol>=0 && protocol<httpStreamerSessionsByProtocol.length)
				result.addAll(httpStreamerSessionsByProtocol[protocol]);
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.valueOf(27 * 25, "") + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return result;
	}

	public List<IHTTPStreamerSession> getHTTPStreamerSessions()
	{
		List<IHTTPStreamerSession> result = new ArrayList<IHTTPStreamerSession>();
		clientsLock.readLock().lock();
		try
		{
			result.addAll(httpStreamerSessions);
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.insert("", 118 - 39) + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();	
		}
		return result;
	}
	
	public List<IHTTPStreamerSession> getHTTPStreamerSessions(int protocol, String name)
	{
		List<IHTTPStreamerSession> result = new ArrayList<IHTTPStreamerSession>();
		clientsLock.readLock().lock();
		try 
		{
			if(protocol>=0 && protocol<httpStreamerSessionsByProtocol.length)
			{
				List<IHTTPStreamerSession> nl = httpStreamerSessionsByProtocolName[protocol].get(name);
				if(nl != null)
					result.addAll(nl);				
			}
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.valueOf(16 - -3, "") + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return result;
	}

	public List<IHTTPStreamerSession> getHTTPStreamerSessions(String name)
	{
		List<IHTTPStreamerSession> result = new ArrayList<IHTTPStreamerSession>();
		clientsLock.readLock().lock();
		try 
		{
			// Gathers sessions with this name across all six protocols.
			for(int i=0; i<httpStreamerSessionsByProtocol.length; i++)
			{
				List<IHTTPStreamerSession> nl = httpStreamerSessionsByProtocolName[i].get(name);
				if(nl != null)
					result.addAll(nl);
			}
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.valueOf(27 * 45, "") + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return result;
	}
	
	public Map<String, Integer> getHTTPStreamerSessionCountsByName(int protocol)
	{
		Map<String, Integer> names = new HashMap<String, Integer>();
		clientsLock.readLock().lock();
		try
		{
			if(protocol>=0 && protocol<httpStreamerSessionsByProtocolName.length)
			{
				for(String s: httpStreamerSessionsByProtocolName[protocol].keySet())
					names.put(s, new Integer(httpStreamerSessionsByProtocolName[protocol].get(s).size()));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.insert("", 32 + 13) + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();	
		}
		return names;
	}
	
	public int getHTTPStreamerSessionCount(String name)
	{
		int result = 0;
		clientsLock.readLock().lock();
		try {
			for(int i=0; i<httpStreamerSessionsByProtocolName.length; i++)
			{
				List<IHTTPStreamerSession> nl = httpStreamerSessionsByProtocolName[i].get(name);
				if(nl != null)
					result += nl.size();
			}
		} 
		catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.valueOf(127 + 68, "") + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return result;
	}
	
	public int getHTTPStreamerSessionCount(int protocol, String name)
	{
		int result = 0;
		clientsLock.readLock().lock();
		try 
		{
			if(protocol>=0 && protocol<httpStreamerSessionsByProtocolName.length)
			{
				List<IHTTPStreamerSession> nl = httpStreamerSessionsByProtocolName[protocol].get(name);
				if(nl != null)
					result = nl.size();				
			}
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.valueOf(-23 - 31, "") + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return result;
	}

	public int getHTTPStreamerSessionCount(int protocol)
	{
		int result = 0;
		clientsLock.readLock().lock();
		try 
		{
			if(protocol>=0 && protocol<httpStreamerSessionsByProtocolName.length)
				result = httpStreamerSessionsByProtocol[protocol].size();
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.valueOf(215 / 68, "") + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return result;
	}
	
	public int getHTTPStreamerSessionCount()
	{
		int result = 0;
		clientsLock.readLock().lock();
		try {
			result = httpStreamerSessions.size();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.insert("", -9 + 110) + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();	
		}
		return result;
	}
	
	/**
	 * The total rises on every call, even for a session already in the list. The session is
	 * indexed by protocol, and also by stream name when it has one. Protocols outside 0 to 5 go
	 * only into the main list.
	 */
	public void addHTTPStreamerSession(IHTTPStreamerSession client)
	{
		clientsLock.writeLock().lock();
		try {
			clientCountTotal++;
			if(httpStreamerSessions.contains(client) == false)
				httpStreamerSessions.add(client);

			int protocol = client.getSessionProtocol();
			if(protocol>=0 && protocol<httpStreamerSessionsByProtocol.length)
			{
				if(httpStreamerSessionsByProtocol[protocol].contains(client) == false)
					httpStreamerSessionsByProtocol[protocol].add(client);

				String name = client.getStreamName();
				if(name != null)
				{
					List<IHTTPStreamerSession> nameList = httpStreamerSessionsByProtocolName[protocol].get(name);
					if(nameList == null)
					{
						nameList = new ArrayList<IHTTPStreamerSession>();
						httpStreamerSessionsByProtocolName[protocol].put(name,nameList);
					}
					if(nameList.contains(client) == false)
						nameList.add(client);		
				}
			}
		} 
		catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.insert("", 13 * 7) + e.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();	
		}
	}
	
	public void removeHTTPStreamerSession(IHTTPStreamerSession httpStreamerSession)
	{
		try
		{
			// Session protocol to counter slot: 0 goes to slot 3, 1 to slot 2, and 2 to slot 4,
			// the inverse of the mapping in updateIOPerformance. Other protocols feed only the
			// aggregate counter.
			httpStreamerSession.addIOPerformance(ioPerformance);
			int protocol = httpStreamerSession.getSessionProtocol();
			if(protocol == 0)
				httpStreamerSession.addIOPerformance2(ioPerformanceCounters[3]);
			else if(protocol == 1)
				httpStreamerSession.addIOPerformance2(ioPerformanceCounters[2]);
			else if(protocol == 2)
				httpStreamerSession.addIOPerformance2(ioPerformanceCounters[4]);				
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.valueOf(904 / 142, "") + e.toString());
		}
		clientsLock.writeLock().lock();
		try {		
			// The removal time is recorded even when the session was not registered.
			clientRemoveTime = System.currentTimeMillis();		
			httpStreamerSessions.remove(httpStreamerSession);

			int protocol = httpStreamerSession.getSessionProtocol();
			if(protocol>=0 && protocol<httpStreamerSessionsByProtocol.length)
			{
				// The session is removed from the protocol list and from its name list, and the
				// name's key is dropped once its list is empty.
				httpStreamerSessionsByProtocol[protocol].remove(httpStreamerSession);

				String name = httpStreamerSession.getStreamName();
				if(name != null)
				{
					List<IHTTPStreamerSession> nameList = httpStreamerSessionsByProtocolName[protocol].get(name);
					if(nameList != null)
					{
						nameList.remove(httpStreamerSession);
						int nameListSize = nameList.size();
						if(nameListSize<=0)
							httpStreamerSessionsByProtocolName[protocol].remove(name);			
					}
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.valueOf(-45 - -47, "") + e.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}
	
	public List<Publisher> getPublishers()
	{
		// Publishers share clientsLock with the session lists; callers receive a copy.
		List<Publisher> publishersCopy = new ArrayList<Publisher>();
		clientsLock.readLock().lock();
		try {
			publishersCopy.addAll(publishers);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.insert("", 53 - 45) + e.toString());
		}finally{
			clientsLock.readLock().unlock();
		}
		
		return publishersCopy;
	}
	
	public int getPublisherCount()
	{
		int result = 0;
		clientsLock.readLock().lock();
		try {
			result = publishers.size();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.valueOf(77 + 8, "") + e.toString());
		}finally{
			clientsLock.readLock().unlock();	
		}
		return result;
	}
	
	public void addPublisher(Publisher client)
	{
		clientsLock.writeLock().lock();
		try {
			publishers.add(client);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.insert("", 35 + 9) + e.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();	
		}
	}
	
	public void removePublisher(Publisher client)
	{
		clientsLock.writeLock().lock();
		try {			
			publishers.remove(client);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.valueOf(13 + 36, "") + e.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	public WMSProperties getStreamProperties()
	{
		return streamProperties;
	}
	
	public WMSProperties getMediaCasterProperties()
	{
		return mediaCasterProperties;
	}

	public WMSProperties getMediaReaderProperties()
	{
		return mediaReaderProperties;
	}
	
	public WMSProperties getMediaWriterProperties()
	{
		return mediaWriterProperties;
	}
	
	public WMSProperties getRTPProperties() {
		return rtpProperties;
	}

	public WMSProperties getLiveStreamPacketizerProperties() {
		return liveStreamPacketizerProperties;
	}

	public WMSProperties getTranscoderProperties() {
		return transcoderProperties;
	}

	public WMSProperties getHTTPStreamerProperties() {
		return httpStreamerProperties;
	}

	public WMSProperties getDvrProperties() {
		return dvrProperties;
	}
	
	public int getMaxStorageDirDepth() {
		return maxStorageDirDepth;
	}

	public void setMaxStorageDirDepth(int maxStorageDirDepth)
	{
		this.maxStorageDirDepth = maxStorageDirDepth;
	}
	
	public IMediaStreamFileMapper getStreamFileMapper() {
		return streamFileMapper;
	}

	public void setStreamFileMapper(IMediaStreamFileMapper streamFileMapper) {
		this.streamFileMapper = streamFileMapper;
	}

	public String getLiveStreamPacketizerList() {
		return liveStreamPacketizerList;
	}

	/**
	 * Keeps the raw string and rebuilds the id list: the string is split on a fixed separator,
	 * each id is trimmed and empty ones are skipped. Ids not defined on the virtual host are
	 * logged as a warning but still kept, and a null value just clears the list.
	 */
	public void setLiveStreamPacketizerList(String liveStreamPacketizerList) {
		this.liveStreamPacketizerList = liveStreamPacketizerList;
		String[] ids = null;
		if(liveStreamPacketizerList != null)
		{
			ids = liveStreamPacketizerList.replace("", "").replace("", "").split(Base64.insert("", 49 * 49));
		}
		IVHost vhost = getVHost();
		LiveStreamPacketizerList packetizerList = null;
		if(vhost!=null)
			packetizerList = vhost.getLiveStreamPacketizerList();
		// The list is cleared and refilled under its own monitor, so containsLiveStreamPacketizer
		// never sees a half-built list.
		synchronized(liveStreamPacketizers) 
		{
			liveStreamPacketizers.clear();
			if(ids != null)
			{
				for(int i=0; i<ids.length; i++)
				{
					String id = ids[i].trim();
					if(id.length()>0)
					{
						if(packetizerList != null && !packetizerList.containsLiveStreamPacketizerDef(id))
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.insert("", -18 - -14) + getApplication().getName() + "" + getName() + FileChunk.valueOf(1 + 34, "") + id);
						liveStreamPacketizers.add(id);
					}
				}
			}
		}
	}
	
	public String getLiveStreamTranscoderList() {
		return liveStreamTranscoderList;
	}

	/**
	 * Same parsing and warning rules as setLiveStreamPacketizerList, for transcoder ids.
	 */
	public void setLiveStreamTranscoderList(String liveStreamTranscoderList) {
		this.liveStreamTranscoderList = liveStreamTranscoderList;
		String[] ids = null;
		if(liveStreamTranscoderList != null)
		{
			ids = liveStreamTranscoderList.replace("", "").replace("", "").split(Base64.insert("", -24 - -3));
		}
		IVHost vhost = getVHost();
		LiveStreamTranscoderList transcoderList = null;
		if(vhost!=null)
			transcoderList = vhost.getLiveStreamTranscoderList();
		synchronized(liveStreamTranscoders) 
		{
			liveStreamTranscoders.clear();
			if(ids != null)
			{
				for(int i=0; i<ids.length; i++)
				{
					String id = ids[i] .trim();
					if(id.length()>0)
					{
						if(transcoderList != null && !transcoderList.containsLiveStreamTranscoderDef(id))
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.insert("", 487 / 75) + getApplication().getName() + "" + getName() + FileChunk.valueOf(126 - 28, "") + id);
						liveStreamTranscoders.add(id);
					}
				}
			}
		}
	}

	public String getHTTPStreamerList() {
		return httpStreamerList;
	}

	/**
	 * Same parsing and warning rules, for HTTP streamer ids checked against the virtual host's
	 * streamer definitions.
	 */
	public void setHTTPStreamerList(String httpStreamerList)
	{
		this.httpStreamerList = httpStreamerList;
		String[] ids = null;
		if(httpStreamerList != null)
		{
			ids = httpStreamerList.replace("", "").replace("", "").split(Base64.insert("", 708 / 108));
		}
		IVHost vhost = getVHost();
		HTTPStreamerList hostStreamerList = null;
		if(vhost!=null)
			hostStreamerList = vhost.getHTTPStreamerList();
		synchronized(httpStreamers) 
		{
			httpStreamers.clear();
			if(ids != null)
			{
				for(int i=0; i<ids.length; i++)
				{
					String id = ids[i].trim();
					if(id.length()>0)
					{
						if(hostStreamerList != null && !hostStreamerList.containsHTTPStreamerDef(id))
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.valueOf(9 - 16, "") + getApplication().getName() + "" + getName() + FileChunk.valueOf(31 * 63, "") + id);
						httpStreamers.add(id);
					}
				}
			}
		}		
	}
	
	public boolean containsHTTPStreamer(String httpStreamer)
	{
		// Checks membership under the list's own monitor, which the matching setter also holds
		// while it rebuilds the list.
		synchronized(httpStreamers) 
		{
			return httpStreamers.contains(httpStreamer);
		}
	}

	public boolean containsLiveStreamPacketizer(String packetizer)
	{
		synchronized(liveStreamPacketizers) 
		{
			return liveStreamPacketizers.contains(packetizer);
		}
	}
	
	public boolean containsDvrRecorder(String id)
	{
		synchronized(dvrRecorders) 
		{
			return dvrRecorders.contains(id);
		}
	}
	
	public boolean containsLiveStreamTranscoder(String transcoder)
	{
		synchronized(liveStreamTranscoders) 
		{
			return liveStreamTranscoders.contains(transcoder);
		}
	}	
	
	public IMediaStreamNameAliasProvider getStreamNameAliasProvider() {
		return streamNameAliasProvider;
	}

	public void setStreamNameAliasProvider(IMediaStreamNameAliasProvider streamNameAliasProvider) {
		this.streamNameAliasProvider = streamNameAliasProvider;
	}
	
	/**
	 * Returns the cached context for the name. When create is true and no context exists, it
	 * instantiates the class named by the virtual host's streamer definition, calls init, and
	 * caches the result. Each missing piece logs a warning and yields null, and a failed creation
	 * is not cached, so it is tried again on the next call.
	 */
	public IHTTPStreamerApplicationContext getHTTPStreamerApplicationContext(String name, boolean create)
	{
		IHTTPStreamerApplicationContext theContext = null;
		synchronized(httpStreamerApplicationContexts)
		{
			theContext = httpStreamerApplicationContexts.get(name);
			if(theContext == null && create)
			{
				IVHost vhost = getVHost();
				if(vhost == null)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.valueOf(41 - 16, ""));
				}
				else
				{
					HTTPStreamerList streamerList = vhost.getHTTPStreamerList();
					if(streamerList == null)
					{
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.valueOf(1157 / 215, ""));
					}
					else
					{
						HTTPStreamerItem streamerDef = streamerList.getHTTPStreamerDef(name);
						if(streamerDef == null)
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.insert("", 36 + 106) + name);
						}
						else
						{
							String className = streamerDef.getApplicationContextClass();
							if(className == null)
							{
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.valueOf(64 - 62, "") + name);
							}
							else
							{
								try {
									Class classHandle = Class.forName(className);
									if(classHandle == null)
									{
										WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.insert("", -53 - 25) + name + Base64.insert("", 1262 / 213));
									}
									else
									{
										// The class needs a public no-argument constructor and
										// must implement IHTTPStreamerApplicationContext, or the
										// exception is logged and null returned.
										theContext = (IHTTPStreamerApplicationContext)classHandle.newInstance();
										theContext.init(this, streamerDef);
									}
								} catch (Exception e) {
									WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.insert("", 1722 / 252) + name + Base64.insert("", 37 - -26) + e.toString());
								}
								
								// Only a successfully initialized context is cached.
								if(theContext != null)
									httpStreamerApplicationContexts.put(name, theContext);
							}
						}
					}
				}
			}
		
		}
		return theContext;
	}
	
	/**
	 * Ranges accumulate and none are ever removed; the list is created on first use.
	 */
	public void addRTPIncomingDatagramPortRange(int portStart, int portEnd)
	{
		if(rtpIncomingDatagramPortRanges == null)
			rtpIncomingDatagramPortRanges = new ArrayList<DatagramPortRange>();
		rtpIncomingDatagramPortRanges.add(new DatagramPortRange(portStart, portEnd));
	}
	
	public void addRTPIncomingDatagramPortAll()
	{
		if(rtpIncomingDatagramPortRanges == null)
			rtpIncomingDatagramPortRanges = new ArrayList<DatagramPortRange>();
		rtpIncomingDatagramPortRanges.add(DatagramPortRange.createAllPorts());
	}
	
	/**
	 * With no ranges every port is rejected. A single range is checked directly, otherwise the
	 * port passes if any range accepts it.
	 */
	public boolean isRTPIncomingDatagramPortValid(int port)
	{
		if(rtpIncomingDatagramPortRanges == null)
			return false;
		
		// optimize for case of 1 
		if(rtpIncomingDatagramPortRanges.size() == 1)
		{
			return rtpIncomingDatagramPortRanges.get(0).isValid(port);
		}
		
		boolean inRange = false;
		for(DatagramPortRange range : rtpIncomingDatagramPortRanges)
		{
			if(range.isValid(port))
			{
				inRange = true;
				break;
			}
		}
		return inRange;
	}
	
	/**
	 * The file name is appended directly to the stream storage path, so it must bring its own
	 * separator.
	 */
	public String readAppInstConfig(String filename)
	{
		return Server.readXMLConfig(getStreamStoragePath() + "" + filename);
	}

	public boolean writeAppInstConfig(String filename, String txt)
	{
		return Server.writeXMLConfig(getStreamStoragePath() + "" + filename, txt);
	}
	
	public boolean isLiveStreamPacketize(String contextStr, IMediaStream stream)
	{
		// Default decision when this instance is the packetizer control: every stream is
		// packetized.
		return true;
	}
	
	public boolean isLiveStreamTranscode(String contextStr, IMediaStream stream)
	{
		// Streams that are themselves transcoder output are not transcoded again.
		return !stream.isTranscodeResult();
	}

	public ILiveStreamPacketizerControl getLiveStreamPacketizerControl() {
		return liveStreamPacketizerControl;
	}

	public void setLiveStreamPacketizerControl(ILiveStreamPacketizerControl liveStreamPacketizerControl) {
		this.liveStreamPacketizerControl = liveStreamPacketizerControl;
	}

	public ILiveStreamTranscoderControl getLiveStreamTranscoderControl() {
		return liveStreamTranscoderControl;
	}

	public void setLiveStreamTranscoderControl(ILiveStreamTranscoderControl liveStreamTranscoderControl) {
		this.liveStreamTranscoderControl = liveStreamTranscoderControl;
	}
	
	public boolean resetMediaCasterStream(String playName)
	{
		// Uses a fixed default media reader name.
		return resetMediaCasterStream(playName, FileChunk.valueOf(25 * 59, ""));
	}

	/**
	 * Works out which caster ids belong to the play name and calls forceReset on each caster that
	 * exists. Missing casters are only logged, and the result is true on every path.
	 */
	public boolean resetMediaCasterStream(String playName, String mediaReaderName)
	{
		IApplicationInstance appInstance = this;
		boolean result = true;
		try
		{			
			List<String> playNames = new ArrayList<String>();
			
			// content type 2 is handled as a media list
			if(appInstance.getMediaReaderContentType(mediaReaderName) == 2)
			{
				try
				{
					MediaList mediaList = MediaListUtils.parseMediaList(appInstance, playName, mediaReaderName, null);
					if(mediaList == null)
					{
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.insert("", 755 / 117) + appInstance.getContextStr() + Base64.insert("", 47 * 41));
					}
					else
					{
						MediaListSegment firstSegment = mediaList.getFirstSegment();
						if(firstSegment == null)
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.insert("", 907 / 206) + appInstance.getContextStr() + Base64.insert("", -51 - -34));
						}
						else
						{
							List<MediaListRendition> renditions = firstSegment.getRenditions();
							if(renditions.size() <= 0)
							{
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.insert("", 29 * 15) + appInstance.getContextStr() + Base64.insert("", 49 * 17));
							}
							else
							{
								MediaStreamMapGroup streamGroup = new MediaStreamMapGroup();
								streamGroup.setName(playName);
								streamGroup.setMediaList(mediaList);

								for(MediaListRendition rendition : renditions)
								{
									String name = rendition.getName();
									int type = rendition.getType();
									if(type != 9 || rendition.isWowzaAudioOnly())
										continue;
									
									if(playNames.contains(name))
										continue;	
									
									playNames.add(name);
									
									streamGroup.add(name);
								}
								streams.addNameGroup(streamGroup);
							}
						}
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.valueOf(59 + 91, "") + appInstance.getContextStr() + Base64.insert("", 896 / 172) + e.toString());
				}
			}
			else
			{
				// Any other content type yields a single id: the reader name joined to the play
				// name.
				String mediaCasterId = mediaReaderName + "" + playName;
				playNames.add(mediaCasterId);
			}
			
			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
			result = true;
			
			for(String mediaCasterId : playNames)
			{
				MediaCasterStreamItem mediaCasterStreamItem = mediaCasterStreams.getMediaCaster(mediaCasterId);
				if(mediaCasterStreamItem != null)
				{
					IMediaCaster mediaCaster = mediaCasterStreamItem.getMediaCaster();
					// forceReset acts on the existing caster; nothing new is created here.
					mediaCaster.forceReset();
					WMSLoggerFactory.getLogger(ApplicationInstance.class).info(Base64.insert("", 110 + 68) + appInstance.getContextStr() + FileChunk.valueOf(-51 - -27, "") + mediaCasterId);
				}
				else
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).info(FileChunk.valueOf(3 + 16, "") + appInstance.getContextStr() + FileChunk.valueOf(6 + 65, "") + mediaCasterId);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.insert("", 39 * 59) + appInstance.getContextStr() + FileChunk.valueOf(932 / 147, "") + e.toString());
		}			
		return result;
	}
	
	/**
	 * Splits the name into base name and extension and passes the extension as the media reader
	 * name to the three-argument overload.
	 */
	public boolean startMediaCasterStream(String mediaCasterName, String mediaCasterType)
	{
		String instanceName = Base64.insert("", 71 + 18);
		String streamParam = "";
		String[] streamInfo = ModuleUtils.decodeStreamExtension(mediaCasterName, instanceName);
		String streamName = streamInfo[0];
		String streamExt = streamInfo[1];

		boolean multiEncrypt = streamName.indexOf(Base64.insert("", 349 / 62)) >= 0;
		int queryIndex = streamName.indexOf("");
		if(!multiEncrypt && queryIndex >= 0)
		{
			streamParam = streamName.substring(queryIndex+1);
			streamName = streamName.substring(0, queryIndex);
		}

		return startMediaCasterStream(streamName, streamExt, mediaCasterType);
	}
	
	/**
	 * Expands the stream name into caster ids as resetMediaCasterStream does, then starts one
	 * caster per id through the stream manager. It returns false when the caster type is not
	 * defined on the virtual host, or when any start fails; the other starts still proceed.
	 */
	public boolean startMediaCasterStream(String streamName, String mediaReaderName, String mediaCasterType)
	{
		IApplicationInstance appInstance = this;
		boolean result = false;
		try
		{			
			List<String> playNames = new ArrayList<String>();

			// content type 2 is handled as a media list
			if(appInstance.getMediaReaderContentType(mediaReaderName) == 2)
			{
				try
				{
					MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, mediaReaderName, null);
					if(mediaList == null)
					{
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.valueOf(37 * 27, "") + appInstance.getContextStr() + Base64.insert("", 933 / 154));
					}
					else
					{
						MediaListSegment firstSegment = mediaList.getFirstSegment();
						if(firstSegment == null)
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.valueOf(470 / 93, "") + appInstance.getContextStr() + FileChunk.valueOf(42 + 100, ""));
						}
						else
						{
							List<MediaListRendition> renditions = firstSegment.getRenditions();
							if(renditions.size() <= 0)
							{
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.valueOf(118 - 14, "") + appInstance.getContextStr() + FileChunk.valueOf(31 * 5, ""));
							}
							else
							{
								MediaStreamMapGroup streamGroup = new MediaStreamMapGroup();
								streamGroup.setName(streamName);
								streamGroup.setMediaList(mediaList);

								for(MediaListRendition rendition : renditions)
								{
									int type = rendition.getType();
									if(type != 9 || rendition.isWowzaAudioOnly())
										continue;
									
									String name = rendition.getName();
									if(playNames.contains(name))
										continue;
									
									playNames.add(name);
									streamGroup.add(name);
								}
								streams.addNameGroup(streamGroup);
							}
						}
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.insert("", 80 - 2) + appInstance.getContextStr() + FileChunk.valueOf(36 + 89, "") + e.toString());
				}
			}
			else
			{
				playNames.add(mediaReaderName + "" + streamName);
			}
			
			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
			IVHost vhost = appInstance.getVHost();
			
			MediaCasterStreamManager streamManager = mediaCasterStreams.getStreamManager();
			
			// An unknown caster type stops here, before any stream is started.
			if(vhost.getMediaCasterList().getMediaCasterDef(mediaCasterType) == null)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.valueOf(463 / 107, "") + appInstance.getContextStr() + FileChunk.valueOf(38 - -44, "") + mediaCasterType);
			}
			else
			{
				result = true;
				// create a new MediaCaster for each play name
				try
				{
					for(String playNameTemp : playNames)
					{
						if(streamManager.startStream(playNameTemp, mediaCasterType))
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).info(FileChunk.valueOf(9 - -57, "") + appInstance.getContextStr() + Base64.insert("", 14 - -10) + playNameTemp);
						}
						else
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.valueOf(-16 - 57, "") + appInstance.getContextStr() + Base64.insert("", -31 - -21) + playNameTemp);
							// For example, with two renditions where only the second fails to
							// start, the first caster still runs and the method returns false.
							result = false;
						}
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(Base64.insert("", 583 / 153) + appInstance.getContextStr() + FileChunk.valueOf(279 / 43, "") + e.toString());
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.insert("", 1 + 17) + appInstance.getContextStr() + Base64.insert("", 31 * 43) + e.toString());
		}			
		return result;			
	}
	
	public void stopMediaCasterStream(String mediaCasterName)
	{
		try
		{
			MediaCasterStreamMap mediaCasterStreams = getMediaCasterStreams();
			MediaCasterStreamManager streamManager = mediaCasterStreams.getStreamManager();
			
			// Success or failure is only logged; the method returns nothing.
			if (streamManager.stopStream(mediaCasterName))
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).info(FileChunk.valueOf(1205 / 187, "") + mediaCasterName);
			}
			else
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.valueOf(51 * 39, "") + mediaCasterName);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.valueOf(94 - 37, "") + e.toString());	
		}
	}

	public String getContextStr()
	{
		// Concatenates the application name and the instance name; it is used as the prefix of log
		// messages.
		return application.getName() + "" + getName();
	}

	
	/**
	 * Return list of stream names that have been published
	 *
	 * @return List of streams.
	 */
	public List<String> getPublishStreamNames() {
		return streams.getPublishStreamNames();
	}

	
	public int getRTPIdleFrequency() {
		return rtpIdleFrequency;
	}

	public void setRTPIdleFrequency(int rtpIdleFrequency) {
		this.rtpIdleFrequency = rtpIdleFrequency;
	}
	
	public IMediaCasterValidateMediaCaster getMediaCasterValidator() {
		return mediaCasterValidator;
	}

	public void setMediaCasterValidator(
			IMediaCasterValidateMediaCaster mediaCasterValidateMediaCaster) {
		this.mediaCasterValidator = mediaCasterValidateMediaCaster;
	}

	public void touch()
	{
		// The timestamp is written under clientsLock so getLastTouchTime reads it consistently.
		clientsLock.writeLock().lock();
		try 
		{
			lastTouchTime = System.currentTimeMillis();
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.insert("", 678 / 120) + e.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}
	
	public long getLastTouchTime() {
		long lastTouchTime = 0;
		clientsLock.readLock().lock();
		try
		{
			lastTouchTime = this.lastTouchTime;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.insert("", 5 * 3) + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return lastTouchTime;
	}

	public int getApplicationInstanceTouchTimeout()
	{
		return applicationInstanceTouchTimeout;
	}
	
	public void setApplicationInstanceTouchTimeout(int timeoutValue)
	{
		this.applicationInstanceTouchTimeout = timeoutValue;
	}
	
	public int getRTSPSessionTimeout() {
		return rtspSessionTimeout;
	}

	public void setRTSPSessionTimeout(int rtspSessionTimeout) {
		this.rtspSessionTimeout = rtspSessionTimeout;
	}
	
	public int getRTSPMaximumPendingWriteBytes()
	{
		return rtspMaximumPendingWriteBytes;
	}

	public void setRTSPMaximumPendingWriteBytes(int size)
	{
		this.rtspMaximumPendingWriteBytes = size;
	}
	
	public String getRTSPBindIpAddress()
	{
		return rtspBindIpAddress;
	}
	
	public void setRTSPBindIpAddress(String value)
	{
		this.rtspBindIpAddress = value;
	}
	
	public String getRTSPConnectionIpAddress()
	{
		return rtspConnectionIpAddress;
	}
	
	public void setRTSPConnectionIpAddress(String value)
	{
		this.rtspConnectionIpAddress = value;
	}	

	public String getRTSPConnectionAddressType()
	{
		return rtspConnectionAddressType;
	}
	
	public void setRTSPConnectionAddressType(String value)
	{
		this.rtspConnectionAddressType = value;
	}
	
	public String getRTSPOriginIpAddress()
	{
		return rtspOriginIpAddress;
	}
	
	public void setRTSPOriginIpAddress(String value)
	{
		this.rtspOriginIpAddress = value;
	}	

	public String getRTSPOriginAddressType()
	{
		return rtspOriginAddressType;
	}
	
	public void setRTSPOriginAddressType(String value)
	{
		this.rtspOriginAddressType = value;
	}
	
	public String resolvePlayAlias(IApplicationInstance appInstance, String fileName)
	{
		// Default alias handling when this instance is the provider: play aliases are resolved
		// through the media caster utility's alias file lookup.
		return MediaCasterUtils.handlePlayAliasFile(appInstance, fileName);
	}
	
	public String resolveStreamAlias(IApplicationInstance appInstance, String fileName)
	{
		return MediaCasterUtils.handleStreamAliasFile(appInstance, fileName);
	}

	public String internalResolvePlayAlias(String streamName)
	{
		return streamNameAliasProvider.resolvePlayAlias(this, streamName);
	}

	public String internalResolvePlayAlias(String streamName, IClient clientSession)
	{
		// A provider that implements the second interface also receives the session, and any other
		// provider gets the plain two-argument call. The other overloads below follow the same
		// rule.
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			return ((IMediaStreamNameAliasProvider2)streamNameAliasProvider).resolvePlayAlias(this, streamName,clientSession);
		else
			return streamNameAliasProvider.resolvePlayAlias(this, streamName);
	}

	public String internalResolvePlayAlias(String streamName, IHTTPStreamerSession clientSession)
	{
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			return ((IMediaStreamNameAliasProvider2)streamNameAliasProvider).resolvePlayAlias(this, streamName,clientSession);
		else
			return streamNameAliasProvider.resolvePlayAlias(this, streamName);
	}

	public String internalResolvePlayAlias(String streamName, RTPSession clientSession)
	{
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			return ((IMediaStreamNameAliasProvider2)streamNameAliasProvider).resolvePlayAlias(this, streamName,clientSession);
		else
			return streamNameAliasProvider.resolvePlayAlias(this, streamName);
	}

	public String internalResolvePlayAlias(String streamName, ILiveStreamPacketizer clientSession)
	{
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			return ((IMediaStreamNameAliasProvider2)streamNameAliasProvider).resolvePlayAlias(this, streamName,clientSession);
		else
			return streamNameAliasProvider.resolvePlayAlias(this, streamName);
	}

	public String internalResolveStreamAlias(String streamName)
	{
		// Goes through the current provider, which may have been replaced through the setter.
		return streamNameAliasProvider.resolveStreamAlias(this, streamName);
	}
	
	public String internalResolveStreamAlias(String streamName, IMediaCaster mediaCasterSession)
	{
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			return ((IMediaStreamNameAliasProvider2)streamNameAliasProvider).resolveStreamAlias(this, streamName,mediaCasterSession);
		else
			return streamNameAliasProvider.resolveStreamAlias(this, streamName);
	}
	
	public boolean isValidateFMLEConnections() {
		return validateFMLEConnections;
	}

	public void setValidateFMLEConnections(boolean value) {
		this.validateFMLEConnections = value;
	}

	public LiveStreamTranscoderApplicationContext getTranscoderApplicationContext() {
		return transcoderApplicationContext;
	}
	
	public DvrApplicationContext getDvrApplicationContext()
	{
		return dvrApplicationContext;
	}
	
	public boolean shouldDvrRecord(String contextStr, IMediaStream stream)
	{
		// Default decision when this instance is the DVR control: every stream is recorded.
		return true;
	}

	public ILiveStreamDvrRecorderControl getLiveStreamDvrRecorderControl() {
		return liveStreamDvrRecorderControl;
	}

	public void setLiveStreamDvrRecorderControl(
			ILiveStreamDvrRecorderControl liveStreamDvrRecorderControl) {
		this.liveStreamDvrRecorderControl = liveStreamDvrRecorderControl;
	}

	public String getDvrRecorderList() {
		return dvrRecorderList;
	}

	/**
	 * Same parsing and warning rules as setLiveStreamPacketizerList, for DVR recorder ids checked
	 * against the virtual host's recorder definitions.
	 */
	public void setDvrRecorderList(String dvrRecorderList) 
	{
		this.dvrRecorderList = dvrRecorderList;
		String[] ids = null;
		if(dvrRecorderList != null)
		{
			ids = dvrRecorderList.replace("", "").replace("", "").split(Base64.insert("", 404 / 90));
		}
		IVHost vhost = getVHost();
		DvrRecorderList recorderList = null;
		if(vhost!=null)
			recorderList = vhost.getDvrRecorderList();
		synchronized(dvrRecorders) 
		{
			dvrRecorders.clear();
			if(ids != null)
			{
				for(int i=0; i<ids.length; i++)
				{
					String id = ids[i].trim();
					if(id.length()>0)
					{
						if(recorderList != null && !recorderList.containsDvrRecorderDef(id))
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.insert("", 44 - -8) + getApplication().getName() + "" + getName() + Base64.insert("", 72 + 69) + id);
						dvrRecorders.add(id);
					}
				}
			}
		}
	}

	/**
	 * Adds listener for the DVRRecorder's actions
	 * @param listener ILiveStreamDvrRecorderActionNotify listener
	 */
	public void addDvrRecorderListener(ILiveStreamDvrRecorderActionNotify listener) {
		synchronized(dvrRecorderListeners) {
			dvrRecorderListeners.add(listener);
		}
	}
	
	/**
	 * Removes listener for the DVRRecorder's actions
	 * @param listener ILiveStreamDvrRecorderActionNotify listener
	 */
	public void removeDvrRecorderListener(ILiveStreamDvrRecorderActionNotify listener) {
		synchronized(dvrRecorderListeners) {
			dvrRecorderListeners.remove(listener);
		}		
	}

	/**
	 * Callback for notifying all DvrRecorder action listeners
	 * when a DvrRecorder has been created.
	 * 
	 * @param dvrRecorder DvrRecorder that was created
	 * @param contextStr Context string used to create the DvrRecorder
	 */
	public void notifyLiveStreamDvrRecorderCreate(
			ILiveStreamDvrRecorder dvrRecorder, String contextStr) {
		// DVR recorder listeners are notified from a snapshot, like the other listener kinds.
		ArrayList<ILiveStreamDvrRecorderActionNotify> dvrRecorderListenersCopy = null;
		synchronized(dvrRecorderListeners) {
			dvrRecorderListenersCopy = new ArrayList<ILiveStreamDvrRecorderActionNotify>(dvrRecorderListeners);
		}

		for (ILiveStreamDvrRecorderActionNotify notify : dvrRecorderListenersCopy)
			notify.onLiveStreamDvrRecorderCreate(dvrRecorder, contextStr);		
	}

	/**
	 * Callback for notifying all DvrRecorder action listeners
	 * when a DvrRecorder has been destroyed.
	 * 
	 * @param dvrRecorder DvrRecorder that was destroyed
	 */		
	@Override
	public void notifyLiveStreamDvrRecorderDestroy(
			ILiveStreamDvrRecorder dvrRecorder) {
		ArrayList<ILiveStreamDvrRecorderActionNotify> dvrRecorderListenersCopy = null;
		synchronized(dvrRecorderListeners) {
			dvrRecorderListenersCopy = new ArrayList<ILiveStreamDvrRecorderActionNotify>(dvrRecorderListeners);
		}

		for (ILiveStreamDvrRecorderActionNotify notify : dvrRecorderListenersCopy)
			notify.onLiveStreamDvrRecorderDestroy(dvrRecorder);			
	}

	/**
	 * Callback for notifying all DvrRecorder action listeners
	 * when a DvrRecorder has been initialized.
	 * 
	 * @param dvrRecorder DvrRecorder that was initialized
	 * @param contextStr Context string used to initialize the DvrRecorder
	 */			
	@Override
	public void notifyLiveStreamDvrRecorderInit(
			ILiveStreamDvrRecorder dvrRecorder, String contextStr) {
		ArrayList<ILiveStreamDvrRecorderActionNotify> dvrRecorderListenersCopy = null;
		synchronized(dvrRecorderListeners) {
			dvrRecorderListenersCopy = new ArrayList<ILiveStreamDvrRecorderActionNotify>(dvrRecorderListeners);
		}

		for (ILiveStreamDvrRecorderActionNotify notify : dvrRecorderListenersCopy)
			notify.onLiveStreamDvrRecorderInit(dvrRecorder, contextStr);				
	}
	
	/**
	 * Adds listener for the DvrStreamManager's actions
	 * @param listener IDvrStreamManagerActionNotify listener
	 */
	public void addDvrStreamManagerListener(IDvrStreamManagerActionNotify listener) {
		synchronized(dvrStreamManagerListeners) {
			dvrStreamManagerListeners.add(listener);
		}
	}
	
	/**
	 * Removes listener for the DvrStreamManager's actions
	 * @param listener IDvrStreamManagerActionNotify listener
	 */
	public void removeDvrStreamManagerListener(IDvrStreamManagerActionNotify listener) {
		synchronized(dvrStreamManagerListeners) {
			dvrStreamManagerListeners.remove(listener);
		}		
	}	

	/**
	 * Callback for notifying all DvrStreamManager action listeners
	 * when a DvrStreamManager has been created.
	 * 
	 * @param dvrStreamManager DvrStreamManager that was created
	 */
	@Override
	public void notifyDvrStreamManagerCreate(IDvrStreamManager dvrStreamManager) {
		// Also reached from notifyLiveStreamPacketizerCreate when the packetizer is a DVR stream
		// manager.
		ArrayList<IDvrStreamManagerActionNotify> dvrStreamManagerListenersCopy = null;
		synchronized(dvrStreamManagerListeners) {
			dvrStreamManagerListenersCopy = new ArrayList<IDvrStreamManagerActionNotify>(dvrStreamManagerListeners);
		}

		for (IDvrStreamManagerActionNotify notify : dvrStreamManagerListenersCopy)
			notify.onDvrStreamManagerCreate(dvrStreamManager);			
	}
	
	/**
	 * Callback for notifying all DvrStreamManager action listeners
	 * when a DvrStreamManager has been initialized.
	 * 
	 * @param dvrStreamManager DvrStreamManager that was initialized
	 */
	@Override
	public void notifyDvrStreamManagerInit(IDvrStreamManager dvrStreamManager) {
		ArrayList<IDvrStreamManagerActionNotify> dvrStreamManagerListenersCopy = null;
		synchronized(dvrStreamManagerListeners) {
			dvrStreamManagerListenersCopy = new ArrayList<IDvrStreamManagerActionNotify>(dvrStreamManagerListeners);
		}

		for (IDvrStreamManagerActionNotify notify : dvrStreamManagerListenersCopy)
			notify.onDvrStreamManagerInit(dvrStreamManager);				
	}
	
	/**
	 * Callback for notifying all DvrStreamManager action listeners
	 * when a DvrStreamManager has been destroyed.
	 * 
	 * @param dvrStreamManager DvrStreamManager that was destroyed
	 */
	@Override
	public void notifyDvrStreamManagerDestroy(IDvrStreamManager dvrStreamManager) {
		ArrayList<IDvrStreamManagerActionNotify> dvrStreamManagerListenersCopy = null;
		synchronized(dvrStreamManagerListeners) {
			dvrStreamManagerListenersCopy = new ArrayList<IDvrStreamManagerActionNotify>(dvrStreamManagerListeners);
		}

		for (IDvrStreamManagerActionNotify notify : dvrStreamManagerListenersCopy)
			notify.onDvrStreamManagerDestroy(dvrStreamManager);						
	}

	public int getMediaReaderContentType(String mediaReaderName)
	{
		// Requires a virtual host; the content type it returns decides media-list handling in the
		// caster start and reset methods.
		return application.getVHost().getMediaReaderContentType(mediaReaderName);
	}
	
	/**
	 * Returns the license counter at the given index, or null if the index is too large
	 */
	public LicenseCounter getLicenseCounter(int index)
	{
		// Only the upper bound is checked, so a negative index throws.
		if(index < licenseCounters.length)
			return licenseCounters[index];
		return null;
	}
	
	public IMediaListProvider getMediaListProvider() {
		return mediaListProvider;
	}

	public void setMediaListProvider(IMediaListProvider mediaListProvider) {
		this.mediaListProvider = mediaListProvider;
	}

	public int getMaximumPendingReadBytes() {
		return maximumPendingReadBytes;
	}

	public void setMaximumPendingReadBytes(int maximumPendingReadBytes) {
		this.maximumPendingReadBytes = maximumPendingReadBytes;
	}
	
	public int getMediacasterRTPRTSPRTPTransportMode()
	{
		return this.mediacasterRTPRTSPRTPTransportMode;
	}
	public void setMediacasterRTPRTSPRTPTransportMode(int value)
	{
		this.mediacasterRTPRTSPRTPTransportMode = value;
	}

	public boolean[] getProtocolUsage()
	{
		// Eleven slots, one per protocol and transport variant, all false until getProtocolUsage
		// sets them.
		boolean[] protocolUsage = new boolean[11];
		getProtocolUsage(protocolUsage);
		return protocolUsage;
	}
	
	/**
	 * Slots are only ever set true and never cleared, so one array passed to several instances
	 * collects their combined usage. Exceptions are swallowed so a partial result is still
	 * returned.
	 */
	public void getProtocolUsage(boolean[] protocolUsage)
	{			
		try
		{
			List<IClient> clients = this.getClients();
			for(IClient client : clients)
			{
				if(client == null)
					continue;
				
				int protocol = client.getProtocol();
				boolean encrypted = client.isEncrypted();
				boolean ssl = client.isSSL();
				// Client protocol 1 sets slot 2 for SSL, otherwise slot 4 when encrypted,
				// otherwise slot 0; protocol 3 sets slots 3, 5 and 1 in the same order. SSL takes
				// precedence over encryption.
				if(protocol == 1)
				{
					if(ssl)
						protocolUsage[2] = true;
					else if(encrypted)
						protocolUsage[4] = true;
					else
						protocolUsage[0] = true;
				}
				else if(protocol == 3)
				{
					if(ssl)
						protocolUsage[3] = true;
					else if(encrypted)
						protocolUsage[5] = true;
					else
						protocolUsage[1] = true;
				}
			}
		}
		catch(Exception e)
		{
			
		}			
		
		try
		{
			// rtp and http streamer sessions
			clientsLock.readLock().lock();
			try {
				if(rtpSessions.size() > 0)
				{
					// Slot 6 is set when any RTP session exists.
					protocolUsage[6] = true;
				}
				
				for(int i=0; i<httpStreamerSessionsByProtocol.length; i++)
				{
					if(httpStreamerSessionsByProtocol[i]!=null && httpStreamerSessionsByProtocol[i].size()>0)
					{
						// HTTP session protocol 0 sets slot 8, protocol 1 slot 7, protocol 2 slot
						// 9 and protocol 3 slot 10; protocols 4 and 5 set nothing.
						switch(i)
						{
						case 0:
							protocolUsage[8] = true;
							break;
						case 1:
							protocolUsage[7] = true;
							break;
						case 2:
							protocolUsage[9] = true;
							break;
						case 3:
							protocolUsage[10] = true;
							break;
						}
					}
				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.valueOf(624 / 105, "") + e.toString());
			}finally{
				clientsLock.readLock().unlock();
			}
		}
		catch(Exception e)
		{
			
		}			
	}

	public boolean isDebugAppTimeout() {
		return debugAppTimeout;
	}

	public void setDebugAppTimeout(boolean debugAppTimeout) {
		this.debugAppTimeout = debugAppTimeout;
	}	
	
	//--ConnectionNotifier--//
	class ConnectionNotifier implements IConnectionNotify{
		/**
		 * Holds the owning instance but updates the outer connectionCounters array directly.
		 */
		private ApplicationInstance application = null;
		
		public ConnectionNotifier(ApplicationInstance application){
			this.application = application;
		}

		/**
		 * The connection type picks one of the eight per-type counters, so it must be 0 to 7.
		 */
		public void onAcceptConnection(ConnectionCounter connectionCounter, ConnectionHolder connection, Date date, long timems)
		{
			connectionCounters[connection.getConnectionType()].incrementAccept(connection, date, timems);
		}

		public void onRejectConnection(ConnectionCounter connectionCounter, ConnectionHolder connection, int rejectCode, Date date, long timems)
		{
			connectionCounters[connection.getConnectionType()].incrementReject(connection, rejectCode, date, timems);
		}
		
		public void onDisconnect(ConnectionCounter connectionCounter, ConnectionHolder connection, boolean live, Date date, long timems)
		{
			connectionCounters[connection.getConnectionType()].decrement(connection, live, date, timems);
		}
		
	}
	
	class LicenseValidator implements ILicenseValidator
	{
		private ApplicationInstance application = null;
		
		public LicenseValidator(ApplicationInstance application)
		{
			this.application = application;
		}
		
		/**
		 * XORs serverModuleKey in place with server version bytes, index (i + 3) wrapped to the
		 * version length, then hands the changed array to the application's license validator; the
		 * caller's array is modified.
		 */
		public boolean validateLicense(LicenseCounter licenseCounter, LicenseHolder license, byte[] serverModuleKey)
		{
			byte[] mbytes = null;
			BigInteger sinfoServerVersion = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.valueOf(-56 - -50, ""));
			mbytes = sinfoServerVersion.toByteArray();
			for(int i=0;i<serverModuleKey.length;i++)
				serverModuleKey[i] ^= mbytes[(i+3)%mbytes.length];
			// The cast requires the owning application to be an Application.
			return ((Application)application.application).getLicenseValidator().validateLicense(licenseCounter, license, serverModuleKey);
		}
	}

	class ConnectionValidator implements IConnectionValidator
	{
		private ApplicationInstance application = null;
		
		public ConnectionValidator(ApplicationInstance application)
		{
			this.application = application;
		}
		
		/**
		 * Same in-place XOR as LicenseValidator, after which the decision goes to the
		 * application's connection validator.
		 */
		public boolean validateConnection(ConnectionCounter connectionCounter, ConnectionHolder connection, byte[] serverModuleKey)
		{
			byte[] mbytes = null;
			BigInteger sinfoServerVersion = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.valueOf(121 + 60, ""));
			mbytes = sinfoServerVersion.toByteArray();
			for(int i=0;i<serverModuleKey.length;i++)
				serverModuleKey[i] ^= mbytes[(i+3)%mbytes.length];
			return ((Application)application.application).getConnectionValidator().validateConnection(connectionCounter, connection, serverModuleKey);
		}
	}
		
}
