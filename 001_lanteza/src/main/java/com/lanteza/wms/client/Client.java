/*
 * Holds the per-connection state of one streaming client, along with the queues that feed its
 * processing. addRequestData appends incoming buffers to requestDataList and starts the
 * ClientWorker on the vhost thread pool when no worker is running; the worker drains the list
 * through getNextRequestData, and both lock the worker object. Outgoing work is queued as
 * ResponseFunction objects in respFunctions, for example by call, ping and shutdownClient.
 * respAMFObjs keeps numbered response slots, three per play stream, which are allocated and
 * released together with playStreams. Connection acceptance, registered streams, shared objects,
 * the RTP stream and media caster subscriptions are tracked here, and shutdownClientInternal tears
 * them down in a fixed order. Limits such as the ping timeout come from the application instance,
 * then from the vhost, and only then from class constants.
 */
package com.lanteza.wms.client;

import com.lanteza.io.FileChunk;
import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.module.IModuleCallResult;
import com.lanteza.wms.module.IModulePingResult;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.request.IRTMPEncrypt;
import com.lanteza.wms.request.RequestData;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestRTMPTHolder;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.SharedObject;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;
import org.apache.mina.common.support.WriteListenerSupport;

/**
 * Each list that several threads touch is guarded by locking the list itself (playStreams,
 * publishStreams, registeredStreams, sharedObjects). The request queue is guarded by the
 * ClientWorker instance, and scalar flags have their own small lock objects.
 */
public class Client implements IClient {
	
	/**
	 * Per stream name record of media caster subscriptions made through fcSubscribe. Each
	 * successful subscribe adds one to refCount and appends the acquired item to streamItems.
	 * fcUnSubscribe takes items back from the front of the list, and fcUnSubscribeAll empties
	 * every holder.
	 */
	class FCSubscribeHolder {
		String key = null;
		String mediaCasterName = null;
		int refCount = 0;
		List<MediaCasterStreamItem> streamItems = new ArrayList<MediaCasterStreamItem>();
	}

	/**
	 * Step by which nextConfirmBytesReceived advances; starting at 625500, the following
	 * thresholds are 1251000, 1876500 and so on.
	 */
	public static final int CONFIRM_BYTESRECEIVED = 625500;
	/**
	 * Used only as the last fallback in getValidationFrequency, when both appInstance and vHost
	 * are null.
	 */
	public static final int VALIDATIONFREQUENCY = 8000; // wait 8 seconds between validations
	/**
	 * Last fallback of getMaximumPendingWriteBytes, reached only when there is neither an
	 * application instance nor a vhost.
	 */
	public static final int MAXIMUMPENDINGWRITEBYTES = 0;
	/**
	 * Last fallback of getMaximumPendingReadBytes, reached only when there is neither an
	 * application instance nor a vhost.
	 */
	public static final int MAXIMUMPENDINGREADBYTES = 524288; // 512K
	/**
	 * Last fallback of getMaximumSetBufferTime, reached only when there is neither an application
	 * instance nor a vhost.
	 */
	public static final int MAXIMUMSETBUFFERTIME = 0;
	
	/**
	 * Chunk size constants; sendChunkSize starts at the small value, 512, and receiveChunkSize
	 * starts lower, at 128.
	 */
	public static final int SMALLCHUNKSIZE = 512;
	public static final int LARGECHUNKSIZE = 4096;
	
	/**
	 * The initial value comes from FileChunk.valueOf. testFlashVersion and isFlashMediaLiveEncoder
	 * parse whatever string is held here, so setFlashVer changes their answers until the cached
	 * capability flags are set.
	 */
	private String flashVer = FileChunk.valueOf(97 - 1, "");

	/**
	 * Counter handed out by incResponseIndex. That method returns the value before incrementing,
	 * so the first call after a reset yields 0.
	 */
	private int responseIndex = 0;
	private int lastRequestType = 0;
	/**
	 * Each entry also owns three consecutive respAMFObjs slots, whose base index is recorded in
	 * streamResponseIndex. Adding and removing entries happens under this list's monitor.
	 */
	private List<IMediaStream> playStreams=new ArrayList<IMediaStream>();
	private List<IMediaStream> publishStreams=new ArrayList<IMediaStream>();
	/**
	 * sendLock and sendInProgress together form a non-blocking try-lock. canSendData claims the
	 * flag, and doneSendData clears it.
	 */
	private Object sendLock = new Object();
	private boolean sendInProgress=false;
	private IVHost vHost = null;
	/**
	 * Connections are accepted by default; only rejectConnection and redirectConnection clear this
	 * flag, and acceptConnection sets it again.
	 */
	private boolean acceptConnection=true;
	/**
	 * Payload attached to the accept, reject or redirect answer. Reject and redirect leave the
	 * previous value in place when they are given null.
	 */
	private AMFData acceptConnectionObj=null;	
	/**
	 * Created on first use by redirectConnection to carry the redirect target and the code 302.
	 */
	private AMFDataObj acceptConnectionExObj=null;	
	private boolean acceptConnectionRedirect=false;	
	private String acceptConnectionDescription=null;	
	private Map<String, AMFData> acceptConnectionAttributes = new HashMap<String, AMFData>();
	
	/**
	 * The default comes from FileChunk.valueOf. fcSubscribe and fcUnSubscribe look this value up
	 * among the vhost stream types, and use their own default only when it is null.
	 */
	private String streamType = FileChunk.valueOf(1215 / 195, "");
	private String ip=FileChunk.valueOf(-64 - -59, "");
	private long connectTime=0;
	private long pingRoundTripTime = 0;
	/**
	 * h264Capable, flashVersion90115Capable, flashVersion10Capable, flashMediaLiveEncoder and
	 * liveRepeater are cached tri-state results: 0 means not yet computed, positive means true,
	 * negative means false.
	 */
	private int h264Capable = 0;
	private int flashVersion90115Capable = 0;
	private int flashVersion10Capable = 0;
	private int flashMediaLiveEncoder = 0;
	private int liveRepeater = 0;
	
	private int handshake;

	private int debugDumpData=0;
	
	/**
	 * Bytes kept between reads together with the count passed as missing. setLeftOverData copies
	 * into a fresh array, and clearLeftOverData resets both fields.
	 */
	private byte[] leftOverData=null;
	private int leftOverMissing=0;

	/**
	 * Starts with five null entries, indexes 0 through 4, and is handed out as is by
	 * getReqAMFObjs.
	 */
	private List<AMFObj> reqAMFObjs = new ArrayList<AMFObj>();

	/**
	 * Separate sizes for each direction, read and written only through their accessors here.
	 */
	private int receiveChunkSize = 128;
	private int sendChunkSize = 512;

	/**
	 * Request functions keyed by an integer. setPartialFunctions merges into this map rather than
	 * replacing it, so clearPartialFunctions is the only way to empty it.
	 */
	private Map<Integer,RequestFunction> partialFunctions=new HashMap<Integer,RequestFunction>();
	private ResponseFunctions respFunctions=new ResponseFunctions();
	
	private ResponseStreams respStreams=new ResponseStreams();
	private List<AMFObj> respAMFObjs = new ArrayList<AMFObj>();
	/**
	 * Maps a play stream to the first of its three respAMFObjs slots: data at the base index,
	 * audio at base+1 and video at base+2. A stream missing here has no slots, and the slot
	 * getters return null for it.
	 */
	private Map<IMediaStream,Integer> streamResponseIndex = new HashMap<IMediaStream, Integer>();
	/**
	 * Created with index 5 but kept outside respAMFObjs, so setObjectEncoding has to update it
	 * separately.
	 */
	private AMFObj statusAMFObj=new AMFObj(5, 0);
	private byte lastHandshakeByte=0;
	
	/**
	 * totalIOPerformance counts all traffic and mediaIOPerformance only media. ioSnapshot and
	 * ioSnapshot2 are the last totals seen by addIOPerformance and addIOPerformance2, so two
	 * samplers can each take their own deltas.
	 */
	private IOPerformanceCounter totalIOPerformance = new IOPerformanceCounter();
	private IOPerformanceCounter ioSnapshot = null;
	private IOPerformanceCounter ioSnapshot2 = null;
	private IOPerformanceCounter mediaIOPerformance = new IOPerformanceCounter(); 
	/**
	 * Byte threshold that incrementNextConfirmBytesReceived moves forward in steps of
	 * CONFIRM_BYTESRECEIVED.
	 */
	private long nextConfirmBytesReceived=CONFIRM_BYTESRECEIVED;
	
	private IApplicationInstance appInstance=null;

	/**
	 * Read and written only under touchLock, so getTouch on another thread sees a complete long
	 * value.
	 */
	private long touchTime=0;
	private Object touchLock = new Object();
	private boolean connected=false;
	
	/**
	 * Guarded by synchronizing on clientWorker, not on the list itself. Every access in this class
	 * takes that monitor.
	 */
	private List<RequestData> requestDataList = null;
	
	/**
	 * Besides running queued requests, this object is the monitor for requestDataList and for the
	 * running flag checked in addRequestData.
	 */
	private ClientWorker clientWorker=new ClientWorker(this);
	private int clientId = -1;

	private WMSProperties properties = new WMSProperties();

	private int lastStreamId = 0;
	private ClientCallResults callResults=new ClientCallResults();
	private ClientPingResults pingResults=new ClientPingResults();
	/**
	 * No duplicates: registerSharedObject adds only when the object is absent.
	 */
	private List<ISharedObject> sharedObjects=new ArrayList<ISharedObject>();
	/**
	 * Streams closed by removeOpenStreams at shutdown. Access is guarded by locking this list.
	 */
	private List<IMediaStream> registeredStreams=new ArrayList<IMediaStream>();
	private FastPlaySettings fastPlaySettings = null;
	private boolean validatingConnection = false;
	private long lastValidateTime = 0;
	private boolean shutdownClient = false;
	/**
	 * Its connection type is set to 0 in the constructor.
	 */
	private ConnectionHolder connectionHolder = new ConnectionHolder(this);
	/**
	 * Source of getDateStarted, getTimeRunning and the duration that updateLoggingDuration logs in
	 * seconds.
	 */
	private ElapsedTimer elapsedTimer = new ElapsedTimer();
	private int bufferTime = 0;

	private String queryStr = "";
	private String referrer = "";
	private String pageUrl = "";
	private String uri = "";
	/**
	 * updateLoggingValues picks a different log key for the secure mode when this equals 3.
	 */
	private int protocol = 1;
	private boolean ssl = false;
	private boolean encrypted = false;

	/**
	 * Stays null until setServerHostPort, and updateLoggingValues then logs null address and port.
	 */
	private HostPort serverHostPort = null;

	/**
	 * Read and written only under immediateIdleLock. clearImmediateIdle reads and clears it in one
	 * step.
	 */
	private boolean immediateIdle = false;
	private Object immediateIdleLock = new Object();
	private IoSession ioSession = null;
	/**
	 * Overwritten with the vhost value by the constructor and by reparentClient.
	 */
	private int idleFrequency = 500;

	/**
	 * Per client access strings, held here only through plain getters and setters.
	 */
	private String streamVideoSampleAccess="";
	private String streamAudioSampleAccess="";
	private String streamReadAccess="";
	private String streamWriteAccess="";
	private String sharedObjectReadAccess="";
	private String sharedObjectWriteAccess="";

	private ClientWriteListener writeListener=new ClientWriteListener(this);

	/**
	 * Plain value carried for other code through getTimebase and setTimebase.
	 */
	private long timebase = 0;

	/**
	 * Count of outstanding I/O waits. waitingSince is -1 until isWaitingForIO first sees a nonzero
	 * count, and each increment or decrement resets it.
	 */
	private int waitingForIOCount = 0;
	private Object waitingForIOLock = new Object();
	private long waitingSince = -1;
	
	private String repeaterOriginUrl=null;
	private int objectEncoding = 0;
	
	/**
	 * An AtomicReference, so getRTPStream and setRTPStream need no lock. stopRtpStream reads it
	 * once into a local before shutting the stream down.
	 */
	private AtomicReference<RTPStream> rtpStream = new AtomicReference<RTPStream>(null);
	
	private IRTMPEncrypt rtmpEncryptHandlerIn = null;
	private IRTMPEncrypt rtmpEncryptHandlerOut = null;

	/**
	 * -1 until setLastPingWriteId stores an id.
	 */
	private long lastPingWriteId = -1;

	private String liveStreamPacketizerList = null;
	private String liveStreamTranscoderList = null;

	private int liveRepeaterCapabilities = 0;
	
	/**
	 * fcSubscribeHolders is created on first subscribe and only touched under fcSubscribeLock.
	 */
	private Object fcSubscribeLock = new Object();
	private Map<String, FCSubscribeHolder> fcSubscribeHolders = null;
	
	/**
	 * Streams keyed by a long, exposed directly through getStreamCache without any locking here.
	 */
	private Map<Long, IMediaStream> streamCache = new HashMap<Long, IMediaStream>();
	
	private boolean validateFMLEConnections = false;
	/**
	 * Incremented without a lock by incAndGetLastReqChunkCounter.
	 */
	private long lastReqChunkCounter = 0;
	
	private Object requestLock = new Object();
	/**
	 * Created empty on the first getRequestPending call. requestRTMPTSequence starts at 1.
	 */
	private Map<Long,RequestRTMPTHolder> requestPending = null;
	private long requestRTMPTSequence = 1;
	
	/**
	 * Reads the idle frequency from vHost, so vHost must not be null. The connect time set here is
	 * the zero point for ping ids and ping timeout checks.
	 */
	public Client(IVHost vHost,int clientId) {
		this.vHost = vHost;
		this.clientId = clientId;
		this.requestDataList = new ArrayList<RequestData>();
		this.connectTime = System.currentTimeMillis();
		this.idleFrequency = vHost.getClientIdleFrequency();
		connectionHolder.setConnectionType(0);
		// i runs from 0 to 4 inclusive, adding five nulls to each list. Play stream slot
		// allocation therefore starts at index 5.
		for(int i = 0; i <= 4; i++) {
			respAMFObjs.add(null);
			reqAMFObjs.add(null);
		}
		
		// initialize the response objects at indexes 3 and 4
		respAMFObjs.set(3,new AMFObj(3, objectEncoding));
		respAMFObjs.set(4,new AMFObj(4, objectEncoding));
	}
	
	
	/**
	 * Moves the client to another vhost and re-reads the idle frequency from it. Later calls that
	 * use vHost, such as addRequestData choosing a thread pool, then use the new host.
	 */
	public void reparentClient(IVHost vHost) {
		this.vHost = vHost;
		this.idleFrequency = vHost.getClientIdleFrequency();
	}

	@NoMBean
	public void init(IApplicationInstance appInstance) {
		this.appInstance = appInstance;
		((ApplicationInstance)appInstance).initClient(this);
	}
	
	
	public int getClientId() {
		return clientId;
	}

	/**
	 * Waits for the ClientWorker to stop. If the worker is marked running but has no thread, it
	 * was handed to the pool but not yet started, and clearing the flag is enough. Otherwise the
	 * method polls every 100 ms. After more than 100 polls, roughly ten seconds, it logs the
	 * worker thread's stack, interrupts the thread and stops waiting, whether or not the worker
	 * has finished.
	 */
	private final void stopWorkerThread() {
		if(clientWorker == null)
			return;
		
		synchronized(clientWorker) {		
			boolean isRunning = clientWorker.isRunning();
			Thread thread = clientWorker.getThread();
			// Checked under the worker monitor so that running and thread are read as one
			// consistent pair.
			if(isRunning && thread == null)
			{
				WMSLoggerFactory.getLogger(Client.class).debug(Base64.insert("", -48 - 22)+getClientId());
				clientWorker.setRunning(false);
				return;
			}
		}

		// need to interrupt thread to shutdown properly
		int tries = 0;
		// Polled outside the worker monitor so that the worker can still take the lock in
		// getNextRequestData while it drains the queue.
		while(clientWorker.isRunning()) {
			try {
				Thread.currentThread().sleep(100);
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(Client.class).error(FileChunk.valueOf(59 * 27, "") + e.toString() );
			}
			tries++;
			// The 101st sleep makes tries exceed 100. At 100 ms per sleep that gives up after
			// about 10.1 seconds.
			if(tries > 100) {
				Thread thread = clientWorker.getThread();
				if(thread != null) {
					WMSLoggerFactory.getLogger(Client.class).debug(FileChunk.valueOf(43 * 33, "") + getClientId() );
					StackTraceElement[] elem = thread.getStackTrace();
					if(elem != null) {
						for(int idx = 0; idx < elem.length; idx++) {
							WMSLoggerFactory.getLogger(Client.class).debug(FileChunk.valueOf(45 * 59, "") + elem[idx].getClassName() + "" + elem[idx].getMethodName() + Base64.insert("", 45 - 2) + elem[idx].getLineNumber());
						}
					}
					try {
						thread.interrupt();
					} catch (Exception e) {
						WMSLoggerFactory.getLogger(Client.class).error(FileChunk.valueOf(19 + 7, "") + e.toString() );
					}
				} else {
					WMSLoggerFactory.getLogger(Client.class).debug(FileChunk.valueOf(102 - 25, "") + getClientId() );
				}
				break;
			}
		}
	}
	
	@NoMBean	
	public int getRequestDataSize() {
		int size = 0;
		synchronized(clientWorker) {
			size = requestDataList.size();
		}
		return size;
	}
	
	@NoMBean
	public void addRequestData(ByteBuffer buffer,int src, int maximumWaitTime,List respFuncs) {
		synchronized(clientWorker) {
			RequestData rd = new RequestData(buffer,src,maximumWaitTime,respFuncs);
			requestDataList.add(rd);
			if(clientWorker.isRunning() == false) {
				ThreadPool pool = vHost.getThreadPool();
				clientWorker.setRunning(true);
				pool.execute(clientWorker);
			}
		}
	}
	
	@NoMBean
	public RequestData getNextRequestData() {
		RequestData rd = null;
		synchronized(clientWorker) {
			if(requestDataList.size() > 0)
				rd = requestDataList.remove(0);
		}
		return rd;
	}
	
	@NoMBean
	public List getRespAMFObjs() {
		return respAMFObjs;
	}

	@NoMBean
	public int getRespAFMIndex(IMediaStream stream) {
		int respIndex=-1;
		try {
			Integer respValue = streamResponseIndex.get(stream);
			if(respValue != null)
				respIndex = respValue;
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(Client.class).error(Base64.insert("", 35 - -54) + e.toString() );
		}
		return respIndex;
	}
	
	@NoMBean
	public AMFObj getRespAMFAudioObj(IMediaStream stream) {
		AMFObj audioObj = null;
		try {
			int respIndex = getRespAFMIndex(stream);
			if(respIndex>=0)
				audioObj = respAMFObjs.get(respIndex + 1);
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(Client.class).error(FileChunk.valueOf(1016 / 202, "") + e.toString() );
		}
		return audioObj;
	}
	
	@NoMBean
	public AMFObj getRespAMFVideoObj(IMediaStream stream) {
		AMFObj videoObj = null;
		try {
			int respIndex = getRespAFMIndex(stream);
			if(respIndex>=0)
				videoObj = respAMFObjs.get(respIndex + 2);
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(Client.class).error(FileChunk.valueOf(-8 - -2, "") + e.toString() );
		}
		return videoObj;
	}
	
	@NoMBean
	public AMFObj getRespAMFDataObj(IMediaStream stream) {
		AMFObj dataObj =null;
		try {
			int respIndex = this.getRespAFMIndex(stream);
			if(respIndex>=0)
				dataObj = this.respAMFObjs.get(respIndex + 0);
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(Client.class).error(Base64.insert("", 1077 / 167) + e.toString() );
		}
		return dataObj;
	}

	public String getFlashVer() {
		return flashVer;
	}

	public void setFlashVer(String flashVer) {
		this.flashVer = flashVer;
	}

	@NoMBean
	public int getHandshake() {
		return handshake;
	}
	
	@NoMBean
	public void setHandshake(int handshake) {
		this.handshake = handshake;
	}

	@NoMBean
	public ResponseFunctions getRespFunctions() {
		return respFunctions;
	}
	
	@NoMBean
	public void setRespFunctions(ResponseFunctions r) {
		respFunctions=r;
	}
	
	@NoMBean
	public int getDebugDumpData() {
		return this.debugDumpData;
	}
	
	@NoMBean
	public void setDebugDumpData(int n) {
		this.debugDumpData=n;
	}
	
	@NoMBean
	public byte getLastHandshakeByte() {
		return this.lastHandshakeByte;
	}
	
	@NoMBean
	public void setLastHandshakeByte(byte b) {
		this.lastHandshakeByte=b;
	}
	
	@NoMBean
	public int getResponseIndex() {
		return this.responseIndex;
	}
	
	@NoMBean
	public int incResponseIndex() {
		int out = this.responseIndex;
		this.responseIndex++;
		return out;
	}

	@NoMBean
	public void resetResponseIndex() {
		this.responseIndex = 0;
	}
	
	@NoMBean
	public void setResponseIndex(int responseIndex) {
		this.responseIndex = responseIndex;
	}
	
	@NoMBean
	public int getLastRequestType() {
		return this.lastRequestType;
	}
	
	@NoMBean
	public void setLastRequestType(int lastRequestType) {
		this.lastRequestType = lastRequestType;
	}
	
	@NoMBean
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter sample) {
		IOPerformanceCounter newSnapshot = totalIOPerformance.clone();
		sample.addDifference(newSnapshot, ioSnapshot);
		ioSnapshot = newSnapshot;
		return totalIOPerformance;
	}
	
	@NoMBean
	public IOPerformanceCounter addIOPerformance2(IOPerformanceCounter sample) {
		IOPerformanceCounter newSnapshot = totalIOPerformance.clone();
		sample.addDifference(newSnapshot, ioSnapshot2);
		ioSnapshot2 = newSnapshot;
		return totalIOPerformance;
	}
	
	public long getTotalInBytes() {
		return totalIOPerformance.getMessagesInBytes();
	}
	
	@NoMBean
	public IOPerformanceCounter getTotalIOPerformanceCounter() {
		return this.totalIOPerformance;
	}
	
	@NoMBean
	public IOPerformanceCounter getMediaIOPerformanceCounter() {
		return this.mediaIOPerformance;
	}
	
	// Only overall Bytes IN
	@NoMBean
	public long incrementTotalInBytes(long size) {
		return this.totalIOPerformance.incrementMessagesIn(size);
	}

	// Only overall Bytes OUT
	@NoMBean
	public long incrementTotalOutBytes(long size) {
		return this.totalIOPerformance.incrementMessagesOut(size);
	}
	
	@NoMBean
	public long incrementMediaOutBytes(long size, long numMessages ) {
		return this.mediaIOPerformance.incrementMessagesOut(size, numMessages);
	}

	@NoMBean
	public long incrementMediaLossBytes(long size, long numMessages ) {
		return this.mediaIOPerformance.incrementMessagesLoss(size, numMessages);
	}

	@NoMBean
	public long incrementTotalLossBytes(long size, long numMessages ) {
		return this.totalIOPerformance.incrementMessagesLoss(size, numMessages);
	}
	
	@NoMBean
	public long incrementMediaInBytes(long size) {
		return this.mediaIOPerformance.incrementMessagesIn(size);
	}

	@NoMBean
	public long getNextConfirmBytesReceived()
	{
		return nextConfirmBytesReceived;
	}
	
	@NoMBean
	public void setNextConfirmBytesReceived(long b)
	{
		this.nextConfirmBytesReceived = b;
	}
	
	@NoMBean
	public long incrementNextConfirmBytesReceived()
	{
		this.nextConfirmBytesReceived+=CONFIRM_BYTESRECEIVED;
		return this.nextConfirmBytesReceived;
	}

	@NoMBean
	public IApplicationInstance getAppInstance() {
		return appInstance;
	}	

	@NoMBean
	public IApplication getApplication() {
		return appInstance.getApplication();
	}	

	@NoMBean
	public void setAppInstance(IApplicationInstance appInstance) {
		this.appInstance=appInstance;
	}

	/**
	 * Finds the first free triple from index 5 in steps of 3, testing only the first slot of each
	 * triple, and appends three nulls when none is free. With the list at size 5, endLoc is 2, the
	 * loop does not run, loc stays 5, and slots 5 to 7 are filled. With size 8 and slot 5 taken,
	 * loc ends at 8 and the list grows to 11. A stream already mapped keeps its slots.
	 */
	private final void allocateStreamSlots(IMediaStream ms) {
		if(streamResponseIndex.containsKey(ms))
			return;
		
		int loc = 5;

		boolean found = false;
		int endLoc = respAMFObjs.size() - 3;
		for(;loc <= endLoc;loc = loc + 3) {
			if(respAMFObjs.get(loc) == null) {
				found=true;
				break;
			}
		}
		
		// When no triple is free, loc has already stepped past endLoc to the old list size, which
		// is exactly where the three new nulls start.
		if(found == false) {
			respAMFObjs.add(null);
			respAMFObjs.add(null);
			respAMFObjs.add(null);
		}
		// The mapping is stored before the slots are filled. All three slots get fresh AMFObjs
		// numbered by their own index, using the current objectEncoding.
		streamResponseIndex.put(ms, new Integer(loc));
		respAMFObjs.set(loc,new AMFObj(loc, objectEncoding));
		respAMFObjs.set(loc+1,new AMFObj(loc+1, objectEncoding));
		respAMFObjs.set(loc+2,new AMFObj(loc+2, objectEncoding));
	}
	
	/**
	 * Nulls the stream's triple so that a later allocateStreamSlots reuses it; the list never
	 * shrinks. A stream without slots only gets its map entry removed.
	 */
	private final void releaseStreamSlots(IMediaStream ms) {
		try {
			int loc = getRespAFMIndex(ms);
			if(loc >= 0) {
				respAMFObjs.set(loc, null);
				respAMFObjs.set(loc+1, null);
				respAMFObjs.set(loc+2, null);
			}
			streamResponseIndex.remove(ms);
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(Client.class).error(Base64.insert("", 5 - 1) + e.toString() );
		}
	}
	
	@NoMBean
	public void addPlayStreams(IMediaStream ms) {
		synchronized(playStreams) {
			playStreams.add(ms);
			allocateStreamSlots(ms);
		}
	}
	
	@NoMBean
	public void getStreamSendDirectMessages() {
		synchronized(publishStreams) {
			if(publishStreams.size() > 0) {
				Iterator it=publishStreams.iterator();
				while(it.hasNext())	{
					MediaStream ms = (MediaStream)it.next();
					ms.processSendDirectMessages();
				}
			}
		}
	}
	
	@NoMBean
	public int getPlayResponse() {
		int hasPlayResponse=0;
		synchronized(playStreams){
			if(playStreams.size() > 0) {
				Iterator it=playStreams.iterator();
				while(it.hasNext())	{
					IMediaStream ms = (IMediaStream)it.next();
					IMediaStreamPlay mp = ms.getPlayer();
					boolean hasPlayResult = false;
					if(mp!=null)
						hasPlayResult=mp.play();
					if(hasPlayResult)	{
						respStreams.addStreamResponse(ms);
					}
				}
			}
		}
		return hasPlayResponse;
	}
	
	@NoMBean
	public void removePlayStreams(IMediaStream s) {
		try {
			synchronized(playStreams)	{
		        int index = playStreams.indexOf(s);
		        if(index >= 0)
		        	playStreams.remove(index);
				releaseStreamSlots(s);
			}
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(Client.class).error(FileChunk.valueOf(11 * 17, "") + e.toString() );
		}
	}
	
	@NoMBean
	public List getPlayStreams() {
		return playStreams;
	}
	
	@NoMBean
	public void addPublishStreams(IMediaStream ms) {
		publishStreams.add(ms);
	}
	
	@NoMBean
	public void removePublishStreams(IMediaStream s) {
		try {
			publishStreams.remove(s);
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(Client.class).error(Base64.insert("", 220 / 56) + e.toString() );
		}
	}
	
	@NoMBean
	public List getPublishStreams() {
		return publishStreams;
	}
	
	@NoMBean
	public ResponseStreams getRespStreams() {
		return respStreams;
	}
	
	@NoMBean
	public void setRespStreams(ResponseStreams rs) {
		this.respStreams = rs;
	}
	
	@NoMBean
	public Map getPartialFunctions() {
		return partialFunctions;
	}
	
	@NoMBean
	public void setPartialFunctions(Map m) {
		partialFunctions.putAll(m);
	}

	@NoMBean
	public void clearPartialFunctions() {
		partialFunctions.clear();
	}
	
	@NoMBean
	public void addPartialFunction(Integer l1,RequestFunction function) {
		partialFunctions.put(l1,function);
	}

	private final void stopRtpStream() {
        // The stream is shut down while holding its own stream lock, and the reference is cleared
        // only afterwards.
        RTPStream rtpStreamLoc = getRTPStream();
        if(rtpStreamLoc != null) {
	        synchronized(rtpStreamLoc.getStreamLock()) {  
				rtpStreamLoc.shutdown(new RTPRequestStatus());
			}
			setRTPStream(null);
        }
	}
	
	public void shutdownClientInternal() {
		// Teardown order: stop the worker, or give up on it after about ten seconds, then release
		// media caster subscriptions, stop RTP and close open streams. After that the client is
		// removed from shared objects, the application is told, and the client is marked
		// disconnected. Finally the response queue is cleared and write listeners are detached
		// from the session before it is dropped.
		stopWorkerThread();
		fcUnSubscribeAll();
		stopRtpStream();
		removeOpenStreams();
		WMSLoggerFactory.getLogger(ModuleCore.class).info(null,null,FileChunk.valueOf(-44 - 23, ""),"",200, getClientId()+"");
		removeFromSharedObjects();
		if(appInstance!=null)
			appInstance.shutdownClient(this);
		connected=false;
		respFunctions.clear();
		if(ioSession != null)
			WriteListenerSupport.clearWriteListeners(ioSession);
		ioSession = null;
	}

	public void shutdownClient() {
		// queue an empty response function as the shutdown request
		byte[] thisArray = new byte[0];
		ResponseFunction rf=new ResponseFunction(this);
		rf.addBytes(thisArray);
		getRespFunctions().add(rf);
	}

	@NoMBean
	public void touch()	{
		synchronized(touchLock)	{
			touchTime = System.currentTimeMillis();
		}
	}
	
	@NoMBean
	public long getTouch() {
		long tt = 0;
		synchronized(touchLock)	{
			tt = touchTime;
		}
		return tt;
	}
	
	@NoMBean
	public void setIsConnected(boolean connected)	{
		this.connected=connected;
	}
	
	public boolean isConnected()	{
		return this.connected;
	}
	
	public void doneSendData() {
		synchronized(sendLock) {
			sendInProgress=false;
		}		
	}
		
	public boolean canSendData() {
		// Test-and-set under sendLock: exactly one caller gets true until doneSendData clears the
		// flag. Others get false at once instead of blocking.
		synchronized(sendLock) {
			if(sendInProgress == false) {
				sendInProgress = true;
				return true;
			}
		}
		
		return false; 
	}
	
	@NoMBean
	public byte[] getLeftOverData() {
		return this.leftOverData;
	}
	
	@NoMBean
	public int getLeftOverMissing() {
		return this.leftOverMissing;
	}

	@NoMBean
	public void setLeftOverData(byte[] leftOverArray,int src,int size) {
		this.setLeftOverData(leftOverArray, src, size, 0);
	}
	
	@NoMBean
	public void setLeftOverData(byte[] leftOverArray,int src,int size, int missing) {
		this.leftOverData = new byte[size];
		this.leftOverMissing = missing;
		System.arraycopy(leftOverArray, src, this.leftOverData, 0, size);
	}
	
	@NoMBean
	public void clearLeftOverData() {
		this.leftOverData=null;
		this.leftOverMissing = 0;
	}
	
	@NoMBean
	public boolean isLeftOverData() {
		return this.leftOverData!=null;
	}
	
	@NoMBean
	public List getReqAMFObjs() {
		return reqAMFObjs;
	}

	public int getReceiveChunkSize() {
		return receiveChunkSize;
	}

	@NoMBean
	public void setReceiveChunkSize(int receiveChunkSize) {
		this.receiveChunkSize = receiveChunkSize;
	}

	public int getSendChunkSize() {
		return sendChunkSize;
	}

	@NoMBean
	public void setSendChunkSize(int sendChunkSize) {
		this.sendChunkSize = sendChunkSize;
	}

	@NoMBean	
	public WMSProperties getProperties() {
		return this.properties;
	}
	
	public String getStreamType() {
		return streamType;
	}
	
	public void setStreamType(String streamType) {
		this.streamType = streamType;
	}
	
	public boolean isAcceptConnection() {
		return acceptConnection;
	}
	
	@NoMBean
	public void setAcceptConnection(boolean acceptConnection) {
		this.acceptConnection = acceptConnection;
	}
	
	@NoMBean
	public void acceptConnection()	{
		acceptConnection((AMFData)null);
	}
	
	@NoMBean
	public void acceptConnection(String str) {
		acceptConnection(new AMFDataItem(str));
	}
	
	@NoMBean
	public void acceptConnection(AMFData data) {
		acceptConnection=true;
		acceptConnectionObj=data;
	}
	
	@NoMBean
	public void rejectConnection() {
		rejectConnection(null,(AMFData)null);
	}
	
	@NoMBean
	public void rejectConnection(String str) {
		rejectConnection(null,new AMFDataItem(str));
	}
	
	@NoMBean
	public void rejectConnection(AMFData amfData) {
		rejectConnection(null,amfData);
	}
	
	@NoMBean
	public void rejectConnection(String description,String str)	{
		rejectConnection(description, new AMFDataItem(str));
	}
	
	@NoMBean
	public void rejectConnection(String description,AMFData amfData) {
		acceptConnection=false;
		if(amfData != null)
			acceptConnectionObj=amfData;
		if(description!=null)
			acceptConnectionDescription=description;
	}
	
	@NoMBean
	public void redirectConnection(String redirect)	{
		redirectConnection(redirect,null,(AMFData)null);
	}
	
	@NoMBean
	public void redirectConnection(String redirect,String description) {
		redirectConnection(redirect, description, (AMFData)null);
	}
	
	@NoMBean
	public void redirectConnection(String redirect,String description,String str) {
		redirectConnection(redirect, description, new AMFDataItem(str));
	}
	
	@NoMBean
	public void redirectConnection(String redirect,String description,AMFData amfData)	{
		acceptConnection=false;
		if(amfData != null)
			acceptConnectionObj=amfData;
		if(description!=null)
			acceptConnectionDescription=description;
		if(acceptConnectionExObj==null)
			acceptConnectionExObj=new AMFDataObj();
		acceptConnectionExObj.put(Base64.insert("", 21 * 33),new AMFDataItem(redirect));
		acceptConnectionExObj.put(Base64.insert("", 33 * 17),new AMFDataItem(302));
		acceptConnectionRedirect=true;
	}
	
	@NoMBean	
	public boolean isAcceptConnectionExIsRedirect() {
		return acceptConnectionRedirect;
	}
	
	@NoMBean
	public IVHost getVHost() {
		return vHost;
	}
	
	public int getLastStreamId() {
		return lastStreamId;
	}
	
	@NoMBean
	public void setLastStreamId(int lastStreamId)	{
		this.lastStreamId=lastStreamId;
	}
	
	@NoMBean
	public void call(String method,IModuleCallResult callResult,Object ...params) {
		callInternal(method, callResult, AMFUtils.convertParams(params));
	}
	
	public void call(String method) {
		callInternal(method, null, null);
	}

	@NoMBean
	public void callInternal(String method,IModuleCallResult callResult,AMFData[] sendParams) {
		double resultId = 0.0;
		if(callResult != null) {
			resultId = callResults.add(callResult);
		}
		
		ResponseFunction rf=new ResponseFunction(this);
		rf.createDefaultMessage(method,resultId);
		rf.setRetAMFNumber(4);
		rf.setSrc(0);
		rf.setTimecode(0);
		if(sendParams!=null)
			for(int i=0;i<sendParams.length;i++)
				rf.addBody(sendParams[i]);
		getRespFunctions().add(rf);
	}
	
	@NoMBean
	public ClientCallResults getCallResults() {
		return callResults;
	}
	
	@NoMBean
	public void registerStream(IMediaStream stream) {
		synchronized(registeredStreams) {
			registeredStreams.add(stream);
		}
	}
	
	@NoMBean
	public void unregisterStream(IMediaStream stream) {
		synchronized(registeredStreams) {
			registeredStreams.remove(stream);
		}
	}
	
	public void closeOpenStream(IMediaStream stream) 
	{
		if(stream == null)
			return;

		MediaStreamMap streams=stream.getStreams();
		if(streams == null)
			return;
		
		synchronized(stream) {
			if(stream.isOpen()) {
				stream.close();
				
				if(stream.isPlay() == false) {
					//Perform unpublish logging events
					
					String localName = null;
					// The client id is sent as a double because AMF numbers are doubles.
					double clientId = (double)this.getClientId() ;
					ResponseFunctions baseRespFuncs = this.getRespFunctions();
					
					// The message goes to this client's own response queue, through the stream's
					// data slot and source, and the flag is cleared so that it is sent once.
					if(stream.isSendRecordStopLogEvent()) {
						ResponseFunction rf=new ResponseFunction(stream.getClient(),stream.getRespAMFDataObj());
						rf.createDefaultMessage(FileChunk.valueOf(1382 / 221, ""),0.0);
						rf.setSrc(stream.getSrc());
						AMFDataObj map=new AMFDataObj();
						map.put(FileChunk.valueOf(41 * 53, ""),new AMFDataItem(FileChunk.valueOf(39 + 42, "")));
						map.put(FileChunk.valueOf(1033 / 179, ""),new AMFDataItem(FileChunk.valueOf(883 / 194, "")));
						map.put(FileChunk.valueOf(26 - 9, ""),new AMFDataItem(Base64.insert("", 44 + 71)+stream.getName()+""));
						map.put(FileChunk.valueOf(742 / 182, ""),new AMFDataItem(clientId));
						rf.addBody(map);
						baseRespFuncs.add(rf);
						stream.setSendRecordStopLogEvent(false);
					}
					
					// Besides queuing the message, this notifies players of the same name through
					// notifyPlayUnpublish before the flag is cleared.
					if(stream.isSendPublishStopLogEvent()) {
						ResponseFunction rf=new ResponseFunction(stream.getClient(),stream.getRespAMFDataObj());
						rf.createDefaultMessage(Base64.insert("", 94 + 28),0.0);
						rf.setSrc(stream.getSrc());
						AMFDataObj map=new AMFDataObj();
						map.put(Base64.insert("", 753 / 193),new AMFDataItem(FileChunk.valueOf(21 * 39, "")));
						map.put(Base64.insert("", 841 / 127),new AMFDataItem(FileChunk.valueOf(25 + 5, "")));
						map.put(Base64.insert("", 2 + 86),new AMFDataItem(stream.getName()+FileChunk.valueOf(63 - -37, "")));
						map.put(FileChunk.valueOf(47 - 42, ""),new AMFDataItem(clientId));
						rf.addBody(map);
						baseRespFuncs.add(rf);
						streams.notifyPlayUnpublish(stream);
						stream.setSendPublishStopLogEvent(false);
					}
					//End log placement
					
			        //Not in Play..so must be publishing
					stream.publish();
					stream.stopPublishing();
				} else {
					//The stream must be in play
					IApplicationInstance appInstance = getAppInstance();
					if(appInstance != null)
						appInstance.removePlayStreamByName(stream);
				}

				// Checked again after the stream has been closed, to choose between the play-stop
				// path and the unpublish path.
				if(stream.isPlay()) {
					//Perform play stop logging events
					if(stream.isSendPlayStopLogEvent()) {
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null,stream,FileChunk.valueOf(45 - -33, ""),"",200,stream.getName());
						stream.setSendPlayStopLogEvent(false);
						stream.notifyActionStop();
						stream.sendPlayStop(0,stream.getName());
					}
					//End log placement
				} else {
					// Drops this stream's name entry from the map before the unpublish log lines
					// and notification.
					streams.clearStreamName(stream.getName(),stream);
					
					if(stream.isRecord()) {
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null,stream,FileChunk.valueOf(13 * 59, ""),"",200,stream.getName());
					}
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null,stream,FileChunk.valueOf(35 * 15, ""),"",200,stream.getName());
					stream.notifyActionUnPublish(stream.getName(),stream.isRecord(),stream.isAppend());	// Close events
				}
			} // if 
		} // synchronized
	} // closeOpenStream()
	
	@NoMBean
	public void removeOpenStreams() {
		List streams = new ArrayList();
		synchronized(registeredStreams)	{
			streams.addAll(registeredStreams);
		}
		
		for(int idx = 0; idx < streams.size(); idx++) {
			IMediaStream stream =(IMediaStream)streams.get(idx);
			if(stream == null)
				continue;

			closeOpenStream(stream);
			if(appInstance!=null)
				appInstance.getStreams().removeStream(this, stream.getSrc());
		}
	}
	
	@NoMBean
	public void registerSharedObject(ISharedObject so) {
		synchronized(sharedObjects) {
			if(sharedObjects.contains(so) == false) {
				sharedObjects.add(so);
			}
		}
	}
	
	@NoMBean
	public void unregisterSharedObject(ISharedObject so) {
		synchronized(sharedObjects) {
			if(sharedObjects.contains(so) == true) {
				sharedObjects.remove(so);
			}
		}
	}
	
	private final void removeFromSharedObjects() {
		// Works on a snapshot, so removeClient may unregister from sharedObjects without breaking
		// the iteration.
		List soList = new ArrayList();
		synchronized(sharedObjects) {
			soList.addAll(sharedObjects);
		}
		
		Iterator it = soList.iterator();
		while(it.hasNext()) {
			ISharedObject so = (ISharedObject)it.next();
			so.removeClient(this);
		}
	}
	
	@NoMBean
	public void getSharedObjectUpdates()	{
		synchronized(sharedObjects)	{
			Iterator sit=sharedObjects.iterator();
			while(sit.hasNext()) {
				SharedObject so=(SharedObject)sit.next();
				so.getClientUpdates(this);
			}
		}   
	}


	public String getIp() {
		return ip;
	}


	public void setIp(String ip) {
		this.ip = ip;
	}

	@NoMBean
	public FastPlaySettings getFastPlaySettings() {
		return fastPlaySettings;
	}

	@NoMBean
	public void setFastPlaySettings(FastPlaySettings fastPlaySettings) {
		this.fastPlaySettings = fastPlaySettings;
	}
	
	@NoMBean
	public void clearFastPlaySettings() {
		this.fastPlaySettings = null;
	}
	
	@NoMBean
	public void updateLoggingDuration() {
		// Converts the elapsed milliseconds to seconds; 2500 ms is logged as 2.5.
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 1241 / 241) , new Double(elapsedTimer.getTime()/1000.0));
	}
	
	@NoMBean
	public void clearLoggingValues() {
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 50 - -36));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.valueOf(155 / 44, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.valueOf(33 * 27, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 109 + 50));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", -48 - 48));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.valueOf(54 - 46, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.valueOf(81 - 66, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", -54 + 90));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.valueOf(1422 / 209, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 11 * 21));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.valueOf(79 - 4, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 56 - 8));
	}
	
	@NoMBean
	public void updateLoggingValues() {
		if(appInstance != null) {
			WMSLoggerFactory.putGlobalLogValue(FileChunk.valueOf(-53 - -29, ""), appInstance.getApplication().getName());
			WMSLoggerFactory.putGlobalLogValue(FileChunk.valueOf(48 + 36, ""), appInstance.getName());
		}
		
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 756 / 132), getVHost().getName());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.valueOf(63 - -53, ""), getIp());
		if(protocol == 3)
			WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 101 - 13), (ssl)?FileChunk.valueOf(56 + 10, ""):((encrypted)?Base64.insert("", 24 - -11):FileChunk.valueOf(1430 / 248, "")));
		else
			WMSLoggerFactory.putGlobalLogValue(FileChunk.valueOf(11 * 17, ""), (ssl)?Base64.insert("", -69 + 125):((encrypted)?Base64.insert("", 49 + 39):FileChunk.valueOf(227 / 70, "")));
		
		String url=getUri();
		String queryStr = getQueryStr();
		if(queryStr.length() > 0)
			url = url + ""+queryStr;
		String referrer = getReferrer();
		if (referrer == null) referrer = "";
		referrer.replace("", FileChunk.valueOf(10 - 2, ""));
		
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", -41 - -35), url);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.valueOf(1253 / 230, ""), getUri());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.valueOf(841 / 129, ""), queryStr);
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 770 / 161), referrer);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.valueOf(27 * 5, ""), getFlashVer());
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 28 - -53), new Integer(getClientId()));

		// Address and port are logged as null when no server host port has been set.
		WMSLoggerFactory.putGlobalLogValue(FileChunk.valueOf(2 + 55, ""), (getServerHostPort() == null)?null:getServerHostPort().getAddressStr());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.valueOf(-34 - 47, ""), (getServerHostPort() == null)?null:new Integer(getServerHostPort().getPort()));

		WMSLoggerFactory.putGlobalLogValue(FileChunk.valueOf(1253 / 182, ""), new Long(totalIOPerformance.getMessagesOutBytes()) );
		WMSLoggerFactory.putGlobalLogValue(FileChunk.valueOf(20 - 57, ""), new Long(totalIOPerformance.getMessagesInBytes()) );
	}
	
	@NoMBean
	public void setThreadContext() {
		if(Thread.currentThread() instanceof VHostWorkerThread) {
			VHostWorkerThread workerThread = (VHostWorkerThread)Thread.currentThread();
			workerThread.setClient(this);
		}
	}
	
	@NoMBean
	public int ping(IModulePingResult callResult) {		
		long pingTimeStamp = System.currentTimeMillis() - connectTime;
		int pingId = (int) ((pingTimeStamp % 4294967296L) & 0xFFFFFFFFL);
		while(pingResults.exists(pingId)) {
			pingTimeStamp++;
			pingId = (int) ((pingTimeStamp % 4294967296L) & 0xFFFFFFFFL);
		}
		
		ResponseFunction rf=new ResponseFunction(this);
		byte[] thisArray = new byte[0];
		rf.addBytes(thisArray);
		getRespFunctions().add(rf);
		
		pingResults.add(pingTimeStamp,pingId,callResult);

		return pingId;
	}

	@NoMBean
	public void handlePingResult(int pingId, boolean isSameServer) {
		pingResults.handleResult(this, pingId, isSameServer);
	}

	@NoMBean
	public void checkPingTimeout() {
		long bytesWaiting = 0;
		if(ioSession != null) {
			bytesWaiting = ioSession.getScheduledWriteBytes();
		}
		
		if(bytesWaiting == 0) {
			long pingTime = System.currentTimeMillis() - connectTime;
			pingResults.checkPingTimeout(this, pingTime);
		}
	}

	public long getLastValidateTime() {
		return lastValidateTime;
	}


	public void setLastValidateTime(long lastValidateTime) {
		this.lastValidateTime = lastValidateTime;
	}


	public boolean isValidatingConnection() {
		return validatingConnection;
	}


	@NoMBean
	public void setValidatingConnection(boolean validatingConnection) {
		this.validatingConnection = validatingConnection;
	}


	public boolean isShutdownClient() {
		return shutdownClient;
	}


	public void setShutdownClient(boolean shutdownClient) {
		// Setting true also runs doIdle at once instead of waiting for the next idle cycle.
		this.shutdownClient = shutdownClient;
		if(shutdownClient == true) {
			this.doIdle();
		}

	}


	public long getConnectTime() {
		return connectTime;
	}


	public long getPingRoundTripTime() {
		return pingRoundTripTime;
	}


	public void setPingRoundTripTime(long pingRoundTripTime) {
		this.pingRoundTripTime = pingRoundTripTime;
	}

	@NoMBean
	public void setCallResultsStartIndex(int connId) {
		callResults.setResultIndex(connId);
	}
	
	@NoMBean
	public ConnectionHolder getConnectionHolder() {
		return connectionHolder;
	}


	public String getDateStarted() {
		return elapsedTimer.getDateString();
	}

	
	public String getTimeRunning() {
		return elapsedTimer.getTimeString();
	}


	public double getTimeRunningSeconds() {
		return elapsedTimer.getTimeSeconds();
	}

	
	public File getStreamFile(String relativePath) {
		// Uses a fixed default suffix and does not create directories.
		return getStreamFile(relativePath, Base64.insert("", -1 - -15), false);
	}
	
	public File getStreamFile(String relativePath, String suffix) {
		return getStreamFile(relativePath, suffix, false);
	}
	
	public File getStreamFile(String relativePath, String suffix, boolean autoMakePath) {
		// Builds storage path, separator, relative path and suffix, and returns null if the result
		// resolves outside the storage path. appInstance must be set. With autoMakePath and fields
		// a, b, c, it creates storage/a and then storage/a/b. Parent directories outside storage
		// are skipped, and a failed mkdir is ignored.
		File streamFile = null;

		relativePath = relativePath.replace("", "");
		String[] fields = relativePath.split(Base64.insert("", 19 * 23));

		String storagePath = this.getAppInstance().getStreamStoragePath();
		String filePath = storagePath + File.separatorChar + relativePath + "" + suffix;
		streamFile = new File(filePath);
		if(!isInsideStoragePath(storagePath, streamFile))
			return null;
		
		if(autoMakePath == true && fields.length > 1) {
			String path = storagePath;
			for(int i = 0; i < fields.length-1; i++) {
				path = path + File.separatorChar + fields[i];
				File pathFile = new File(path);
				if(!isInsideStoragePath(storagePath, pathFile))
					continue;
				if(pathFile.exists() == false) {
					try {
						pathFile.mkdir();
					} catch(Exception e) {
					}
				}
			}
		}

		return streamFile;
	}

	/**
	 * Both paths are normalized absolute paths, and the target must equal the base or start with
	 * base plus a slash. With base /data/content, the path /data/content/../etc/x normalizes to
	 * /data/etc/x and fails, and /data/contentX fails because the slash is required.
	 */
	private static boolean isInsideStoragePath(String storagePath, File file) {
		String base = normalizedPath(new File(storagePath + File.separatorChar));
		String target = normalizedPath(file);
		return target.equals(base) || target.startsWith(base + "/");
	}

	private static String normalizedPath(File file) {
		// URI normalization resolves dot segments, and trailing slashes are stripped so that a
		// directory URI compares equal to the same path without one.
		String path = file.getAbsoluteFile().toURI().normalize().getPath();
		while(path.endsWith("/"))
			path = path.substring(0, path.length() - 1);
		return path;
	}

	public int getBufferTime() {
		return bufferTime;
	}

	public void setBufferTime(int bufferTime) {
		this.bufferTime = bufferTime;
	}

	@NoMBean
	public AMFObj getResponseAMFObj(int respIndex) {
		return respAMFObjs.get(respIndex);
	}

	public String getQueryStr() {
		return queryStr;
	}

	public void setQueryStr(String queryStr) {
		this.queryStr = queryStr;
	}

	public String getReferrer() {
		return referrer;
	}

	public void setReferrer(String referrer) {
		this.referrer = referrer;
	}

	public String getPageUrl() {
		return pageUrl;
	}

	public void setPageUrl(String pageUrl) {
		this.pageUrl = pageUrl;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public int getProtocol() {
		return protocol;
	}

	public void setProtocol(int protocol) {
		this.protocol = protocol;
	}

	@NoMBean
	public HostPort getServerHostPort() {
		return serverHostPort;
	}

	@NoMBean
	public void setServerHostPort(HostPort serverHostPort) {
		this.serverHostPort = serverHostPort;
	}
	
	public boolean isSecure() {
		// True when either transport flag is set.
		return this.ssl || this.encrypted;
	}

	public boolean isSSL() {
		return ssl;
	}

	public void setSSL(boolean ssl) {
		this.ssl = ssl;
	}

	public boolean isImmediateIdle() {
		synchronized(immediateIdleLock) {
			return immediateIdle;
		}
	}

	public void setImmediateIdle(boolean immediateIdle) {
		synchronized(immediateIdleLock)	{
			this.immediateIdle=immediateIdle;
		}
	}

	@NoMBean
	public boolean clearImmediateIdle() {
		int startPos=0;
		boolean oldIdleStatus=false;
		synchronized(immediateIdleLock)	{
			oldIdleStatus=immediateIdle;
			immediateIdle=false;
		}
		return oldIdleStatus;
	}

	@NoMBean
	public IoSession getIoSession() {
		return ioSession;
	}

	@NoMBean
	public void setIoSession(IoSession ioSession) {
		this.ioSession = ioSession;
	}

	@NoMBean
	public void doIdle() {
		IoSession ioSession = this.ioSession;
		if(ioSession != null) {
			this.touch();					
			boolean sessionIdle = true;
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)ioSession.getAttribute(Base64.insert("", 40 - 33));
			if(rtmpSessionInfo != null) {
				synchronized(ioSession) {
					if(rtmpSessionInfo.getInHandler() > 0) {
						// add a null item to the queue instead of firing the idle event
						rtmpSessionInfo.addMessageQueue(null);
						sessionIdle=false;
					}
				}
			}
			if(sessionIdle) {
				ioSession.getFilterChain().fireSessionIdle(ioSession, IdleStatus.BOTH_IDLE);
			}
			((BaseIoSession)ioSession).increaseIdleCount(IdleStatus.BOTH_IDLE);

			this.touch();
		}
		
	}

	public int getIdleFrequency() {
		return idleFrequency;
	}

	public void setIdleFrequency(int idleFrequency) {
		this.idleFrequency = idleFrequency;
	}

	public String getSharedObjectReadAccess() {
		return sharedObjectReadAccess;
	}

	public void setSharedObjectReadAccess(String sharedObjectReadAccess) {
		this.sharedObjectReadAccess = sharedObjectReadAccess;
	}

	public String getSharedObjectWriteAccess() {
		return sharedObjectWriteAccess;
	}

	public void setSharedObjectWriteAccess(String sharedObjectWriteAccess) {
		this.sharedObjectWriteAccess = sharedObjectWriteAccess;
	}

	public String getStreamVideoSampleAccess() {
		return streamVideoSampleAccess;
	}

	public void setStreamVideoSampleAccess(String streamVideoSampleAccess) {
		this.streamVideoSampleAccess = streamVideoSampleAccess;
	}

	public String getStreamAudioSampleAccess() {
		return streamAudioSampleAccess;
	}

	public void setStreamAudioSampleAccess(String streamAudioSampleAccess) {
		this.streamAudioSampleAccess = streamAudioSampleAccess;
	}

	public String getStreamReadAccess() {
		return streamReadAccess;
	}

	public void setStreamReadAccess(String streamReadAccess) {
		this.streamReadAccess = streamReadAccess;
	}

	public String getStreamWriteAccess() {
		return streamWriteAccess;
	}

	public void setStreamWriteAccess(String streamWriteAccess) {
		this.streamWriteAccess = streamWriteAccess;
	}
	
	@NoMBean
	public ClientWriteListener getWriteListener() {
		return writeListener;
	}

	@NoMBean
	public void addAcceptConnectionAttribute(String name, AMFDataObj value) {
		acceptConnectionAttributes.put(name, value);
	}

	@NoMBean
	public void addAcceptConnectionAttribute(String name, String value) {
		acceptConnectionAttributes.put(name, new AMFDataItem(value));
	}

	public Map getAcceptConnectionAttributes() {
		return acceptConnectionAttributes;
	}

	public long getTimebase() {
		return timebase;
	}

	public void setTimebase(long timebase) {
		this.timebase = timebase;
	}

	public void incWaitingForIOCount() {
		// Each change to the count restarts the wait clock.
		synchronized(waitingForIOLock) {
			waitingForIOCount++;
			waitingSince = -1;
		}
	}
	
	public void decWaitingForIOCount() {
		synchronized(waitingForIOLock) {
			waitingForIOCount--;
			waitingSince = -1;
		}
	}
	
	public boolean isWaitingForIO() {
		// The first call with a nonzero count starts the clock. Any later call more than 60000 ms
		// afterwards logs a warning, and keeps doing so until the count changes. For a clock
		// started at 0, a call at 61000 logs a wait of 61000.
		boolean isWaiting = false;
		long waitTime = -1;
		boolean doWarn = false;
		synchronized(waitingForIOLock) {
			if(waitingForIOCount > 0) {
				long curTime = System.currentTimeMillis();
				if(waitingSince < 0) {
					waitingSince = curTime;
				} else if((curTime - waitingSince) > 60000) {
					waitTime = curTime - waitingSince;
					doWarn = true;
				}
			}
			isWaiting = (waitingForIOCount != 0);
		}
		if(doWarn) {
			WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.insert("", 30 - 20)+clientId + Base64.insert("", 1325 / 238)+waitTime);
		}
	
		return isWaiting;
	}

	public String getRepeaterOriginUrl() {
		// A value set on the client wins; otherwise the application instance supplies it.
		String oUrl = this.repeaterOriginUrl;
		
		if(oUrl == null && appInstance != null) {
			oUrl = appInstance.getRepeaterOriginUrl();
		}
		
		return oUrl;
	}

	public void setRepeaterOriginUrl(String repeaterOriginUrl) {
		this.repeaterOriginUrl = repeaterOriginUrl;
	}

	public int getPingTimeout() {
		// 12000 is used only when neither an application instance nor a vhost exists.
		if(appInstance != null) {
			return appInstance.getPingTimeout();
		} else if(vHost != null) {
			return vHost.getPingTimeout();
		} else {
			return 12000;
		}
	}

	public int getValidationFrequency() {
		if(appInstance != null) {
			return appInstance.getValidationFrequency();
		} else if(vHost != null) {
			return vHost.getValidationFrequency();
		} else {
			return VALIDATIONFREQUENCY;
		}
	}

	public int getMaximumPendingWriteBytes() {
		if(appInstance != null) {
			return appInstance.getMaximumPendingWriteBytes();
		} else if(vHost != null) {
			return vHost.getMaximumPendingWriteBytes();
		} else {
			return MAXIMUMPENDINGWRITEBYTES;
		}
	}

	public int getMaximumPendingReadBytes() {
		if(appInstance != null) {
			return appInstance.getMaximumPendingReadBytes();
		} else if(vHost != null) {
			return vHost.getMaximumPendingReadBytes();
		} else {
			return MAXIMUMPENDINGREADBYTES;
		}
	}
	
	public int getMaximumSetBufferTime() {
		if(appInstance != null) {
			return appInstance.getMaximumSetBufferTime();
		} else if(vHost != null) {
			return vHost.getMaximumSetBufferTime();
		} else {
			return MAXIMUMSETBUFFERTIME;
		}

	}
	
	public boolean isLiveRepeater() {
		// The comparison with a fixed string runs once, and the result is cached as 1 or -1.
		if(liveRepeater == 0) {
			liveRepeater = (this.referrer.equals(Base64.insert("", -59 - 30)))?1:-1;
		}
		return (liveRepeater > 0);
	}

	public boolean isFlashVersionH264Capable() {
		// Testing against an empty array makes testFlashVersion return 0 when the version string
		// has a second space-separated token and -1 when it does not. The 0 is then stored as 1,
		// so the cached answer is true whenever that token exists.
		if(h264Capable == 0) {
			int tmp[] = { };
			
			h264Capable = testFlashVersion(tmp);
			if(h264Capable == 0) {
				h264Capable = 1;
			}
		}
		return (h264Capable > 0);
	}

	public boolean isFlashVersion90115() {
		// Same computation as isFlashVersionH264Capable, cached in its own field.
		if(flashVersion90115Capable == 0) {
			int tmp[] = { };
			
			flashVersion90115Capable = testFlashVersion(tmp);
			if(flashVersion90115Capable == 0) {
				flashVersion90115Capable = 1;
			}
		}
		return (flashVersion90115Capable > 0);
	}

	public boolean isFlashVersion10() {
		// Same computation as isFlashVersionH264Capable, cached in its own field.
		if(flashVersion10Capable == 0) {
			int tmp[] = { };
			
			flashVersion10Capable = testFlashVersion(tmp);
			if(flashVersion10Capable == 0) {
				flashVersion10Capable = 1;
			}
		}
		return (flashVersion10Capable > 0);
	}

	public boolean isFlashMediaLiveEncoder() {
		// One specific version string returns false without caching, so it is checked again on
		// each call; a null version also leaves the cache at 0. Otherwise a match on either of two
		// prefixes is cached as 1, and anything else as -1.
		if(flashMediaLiveEncoder == 0) {
			String flashVer = this.getFlashVer();
			if(flashVer != null) {
				if(flashVer.equals(FileChunk.valueOf(61 * 35, ""))) {
					return false;
				}
				flashMediaLiveEncoder = (flashVer.startsWith(FileChunk.valueOf(11 * 27, "")) || flashVer.startsWith(FileChunk.valueOf(620 / 158, "")))?1:-1;
			}
		}
		return (flashMediaLiveEncoder > 0);
	}

	public int testFlashVersion(int testVer[]) {
		// Splits the version string on spaces, splits the second token into components, and
		// compares them numerically with testVer up to the shorter length; the first component
		// that differs decides the result. Components [10,0,32] against [9,0,115] give 1, [9,0,28]
		// give -1, and [9,0,115] give 0. Non-numeric components are skipped, and a missing second
		// token gives -1.
		int result = -1;
		String flashVer = this.getFlashVer();
		if(flashVer != null) {
			flashVer = flashVer.trim();
			if(flashVer.length() > 0) {
				String[] flashSplit = flashVer.split(" ");
				if(flashSplit.length >= 2) {
					String verSplit = flashSplit[1].trim();
					if(verSplit.length() > 0) {
						String[] verSplits = verSplit.split(Base64.insert("", 20 - -4));
						result = 0;
						for(int idx = 0; idx < Math.min(testVer.length, verSplits.length); idx++) {
							try {
								int testValue = Integer.parseInt(verSplits[idx]);
								if(testValue < testVer[idx]) {
									result=-1;
									break;
								} else if(testValue > testVer[idx]) {
									result=1;
									break;
								}
							} catch(Exception e) {
							
							}
						}
					}
				}
			}
		}
		
		return result;
	}

	public boolean isObjectEncodingAMF3() {
		// Any nonzero encoding counts as AMF3.
		return (objectEncoding != 0);
	}

	public boolean isObjectEncodingAMF0() {
		return (objectEncoding == 0);
	}
	
	public void setObjectEncoding(int objectEncoding) {
		// Pushes the encoding to the status object and to every slot in use. Slots allocated later
		// pick it up because allocateStreamSlots reads objectEncoding.
		this.objectEncoding = objectEncoding;

		statusAMFObj.setObjectEncoding(objectEncoding);
		
		Iterator<AMFObj> respAMFObjsIt = respAMFObjs.iterator(); 
		while(respAMFObjsIt.hasNext()) {
			AMFObj amfObj = respAMFObjsIt.next();
			if(amfObj == null)
				continue;
			amfObj.setObjectEncoding(objectEncoding);
		}
	}
	
	public int getObjectEncoding() {
		return objectEncoding;
	}
	
	public RTPStream getRTPStream() {
		return rtpStream.get();
	}

	public void setRTPStream(RTPStream rtpStream) {
		this.rtpStream.set(rtpStream);
	}

	public IRTMPEncrypt getRTMPEncryptHandlerIn() {
		return rtmpEncryptHandlerIn;
	}
	
	public void setRTMPEncryptHandlerIn(IRTMPEncrypt rtmpEncrypt) {
		this.rtmpEncryptHandlerIn = rtmpEncrypt;
	}

	public IRTMPEncrypt getRTMPEncryptHandlerOut() {
		return rtmpEncryptHandlerOut;
	}
	
	public void setRTMPEncryptHandlerOut(IRTMPEncrypt rtmpEncrypt) {
		this.rtmpEncryptHandlerOut = rtmpEncrypt;
	}

	public boolean isEncrypted() {
		return encrypted;
	}

	public void setEncrypted(boolean encrypted) {
		this.encrypted = encrypted;
	}

	public long getLastPingWriteId() {
		return lastPingWriteId;
	}

	public void setLastPingWriteId(long lastPingWriteId) {
		this.lastPingWriteId = lastPingWriteId;
	}	

	@NoMBean
	public AMFData getAcceptConnectionObj() {
		return acceptConnectionObj;
	}

	@NoMBean
	public void setAcceptConnectionObj(AMFData acceptConnectionObj) {
		this.acceptConnectionObj = acceptConnectionObj;
	}

	@NoMBean
	public AMFDataObj getAcceptConnectionExObj() {
		return acceptConnectionExObj;
	}

	@NoMBean
	public void setAcceptConnectionExObj(AMFDataObj acceptConnectionExObj) {
		this.acceptConnectionExObj = acceptConnectionExObj;
	}

	public String getAcceptConnectionDescription() {
		return acceptConnectionDescription;
	}

	public void setAcceptConnectionDescription(String acceptConnectionDescription) {
		this.acceptConnectionDescription = acceptConnectionDescription;
	}

	public String getLiveStreamPacketizerList() {
		return liveStreamPacketizerList;
	}

	public void setLiveStreamPacketizerList(String liveStreamPacketizerList) {
		this.liveStreamPacketizerList = liveStreamPacketizerList;
	}

	public String getLiveStreamTranscoderList() {
		return liveStreamTranscoderList;
	}

	public void setLiveStreamTranscoderList(String liveStreamTranscoderList) {
		this.liveStreamTranscoderList = liveStreamTranscoderList;
	}

	public ElapsedTimer getElapsedTime() {
		return this.elapsedTimer;
	}

	public int getLiveRepeaterCapabilities() {
		return liveRepeaterCapabilities;
	}

	public void setLiveRepeaterCapabilities(int liveRepeaterCapabilities) {
		this.liveRepeaterCapabilities = liveRepeaterCapabilities;
	}

	public void fcSubscribe(String name) {
		fcSubscribe(name, null);
	}
	
	public void fcSubscribe(String name, String mediaCasterName) {
		// Uses the client's stream type when set, otherwise a fixed default, and looks up its
		// definition. Without an explicit media caster name, the stream type's property gives one,
		// and the application's stream properties may override it. isMediaCaster comes from the
		// stream type, and appInstance must be set.
		String streamType = Base64.insert("", 1276 / 185);
		{	
			String tmpStreamType = this.getStreamType();
			if(tmpStreamType != null) {
				streamType = tmpStreamType;
			}
		}

		boolean isMediaCaster = false;
		StreamItem streamItem = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
		if(streamItem != null) {
			if(mediaCasterName == null) {
				mediaCasterName = streamItem.getProperties().getPropertyStr(FileChunk.valueOf(260 / 85, ""), mediaCasterName);
				mediaCasterName = appInstance.getStreamProperties().getPropertyStr(FileChunk.valueOf(26 - 60, ""), mediaCasterName);
			}
			isMediaCaster = streamItem.getProperties().getPropertyBoolean(Base64.insert("", 955 / 144), isMediaCaster);
		}
		
		fcSubscribe(name, mediaCasterName, isMediaCaster);
	}
	
	public void fcSubscribe(String name, String mediaCasterName, boolean isMediaCaster) {
		// The name is mapped first for media caster types, so holders are keyed by the mapped
		// name. An unknown media caster name acquires nothing and records nothing. A holder is
		// created or extended only after a successful acquire.
		if(isMediaCaster == true) {
			name = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, this, name);
		}
		
		MediaCasterStreamItem msiTmp = null;
		if(mediaCasterName != null) {
			MediaCasterStreamMap msm = appInstance.getMediaCasterStreams();
			WMSReadWriteLock visitorLock = msm.getLock();
			// Acquisition happens under the media caster map's write lock, the same lock held by
			// the release paths.
			visitorLock.writeLock().lock();
			boolean lockReleased = false;
			try {
				MediaCasterItem mci = vHost.getMediaCasterList().getMediaCasterDef(mediaCasterName);
				if(mci != null) {
					msiTmp = msm.acquire(name, mci);
				}
			} catch(Exception e) {
				WMSLoggerFactory.getLogger(Client.class).error(FileChunk.valueOf(49 - 18, "") + e.toString() );
				// The flag stops the finally block from unlocking a second time after the catch
				// has already unlocked.
				lockReleased=true;
				visitorLock.writeLock().unlock();
			} finally {
				if(lockReleased == false) {
					visitorLock.writeLock().unlock();
				}
			}
		}
		
		if(msiTmp != null) {
			// Only runs after the media caster map lock has been released, so fcSubscribeLock and
			// that lock are never held together here.
			synchronized(fcSubscribeLock) {
				if(fcSubscribeHolders == null) {
					fcSubscribeHolders = new HashMap<String, FCSubscribeHolder>();
				}
				
				FCSubscribeHolder fcSubscribeHolder = fcSubscribeHolders.get(name);
				if(fcSubscribeHolder == null) {
					fcSubscribeHolder = new FCSubscribeHolder();
					fcSubscribeHolder.key = name;
					fcSubscribeHolder.mediaCasterName = mediaCasterName;
					fcSubscribeHolders.put(fcSubscribeHolder.key, fcSubscribeHolder);
				}
				fcSubscribeHolder.refCount++;
				fcSubscribeHolder.streamItems.add(msiTmp);
			}
		}	
	}

	public void fcUnSubscribeAll() {
		// Collects and clears every holder under fcSubscribeLock, then releases the items under
		// the map's write lock. The two locks are never held at once. appInstance is only needed
		// when there is something to release.
		List streamItems = new ArrayList();
		synchronized(fcSubscribeLock) {
			if(fcSubscribeHolders != null) {
				Iterator it = fcSubscribeHolders.values().iterator();
				while(it.hasNext()) {
					FCSubscribeHolder fcSubscribeHolder = (FCSubscribeHolder)it.next();
					streamItems.addAll(fcSubscribeHolder.streamItems);
					fcSubscribeHolder.streamItems.clear();
				}
				fcSubscribeHolders.clear();
			}
		}
		if(streamItems.size() > 0) {
			MediaCasterStreamItem msiTmp = null;
			MediaCasterStreamMap msm = appInstance.getMediaCasterStreams();
			WMSReadWriteLock visitorLock = msm.getLock();
			visitorLock.writeLock().lock();
			try {
				Iterator it = streamItems.iterator();
				while(it.hasNext()) {
					msiTmp = (MediaCasterStreamItem)it.next();
					msiTmp.release();
				}
			} catch(Exception e) {
				WMSLoggerFactory.getLogger(Client.class).error(Base64.insert("", -51 - 20) + e.toString() );
				e.printStackTrace();
			} finally {
				visitorLock.writeLock().unlock();
			}
		}
	}

	public void fcUnSubscribe(String name)	{
		// Resolves the stream type and media caster flag the same way as fcSubscribe. It needs no
		// media caster name because it releases an item already recorded.
		String streamType = Base64.insert("", 25 * 29);
		{
			String tmpStreamType = this.getStreamType();
			if(tmpStreamType != null) {
				streamType = tmpStreamType;
			}
		}

		boolean isMediaCaster = false;
		StreamItem streamItem = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
		if(streamItem != null) {
			isMediaCaster = streamItem.getProperties().getPropertyBoolean(FileChunk.valueOf(33 + 49, ""), isMediaCaster);
		}

		fcUnSubscribe(name, isMediaCaster);
	}

	public void fcUnSubscribe(String name, boolean isMediaCaster) {
		// Decrements the holder's count and takes its oldest item, then releases that item outside
		// fcSubscribeLock under the map's write lock. An unknown name does nothing, and a holder
		// stays in the map even when its count reaches zero.
		if(isMediaCaster == true) {
			name = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, this, name);
		}
		
		MediaCasterStreamItem msiTmp = null;
		synchronized(fcSubscribeLock) {
			if(fcSubscribeHolders != null) {
				FCSubscribeHolder fcSubscribeHolder = fcSubscribeHolders.get(name);
				if(fcSubscribeHolder != null) {
					fcSubscribeHolder.refCount--;
					if(fcSubscribeHolder.streamItems.size() > 0) {
						msiTmp = fcSubscribeHolder.streamItems.remove(0);
					}
				}
			}
		}
		
		if(msiTmp != null) {
			MediaCasterStreamMap msm = appInstance.getMediaCasterStreams();
			WMSReadWriteLock visitorLock = msm.getLock();
			visitorLock.writeLock().lock();
			try {
				msiTmp.release();
			} catch(Exception e) {
				WMSLoggerFactory.getLogger(Client.class).error(FileChunk.valueOf(55 * 51, "") + e.toString() );
			} finally {
				visitorLock.writeLock().unlock();
			}
		}	
	}
	
	public Map<Long, IMediaStream> getStreamCache() {
		return streamCache;
	}

	public boolean isValidateFMLEConnections() {
		return validateFMLEConnections;
	}

	public void setValidateFMLEConnections(boolean validateFMLEConnections) {
		this.validateFMLEConnections = validateFMLEConnections;
	}

	public long incAndGetLastReqChunkCounter() {
		// Pre-increment, so the first call after reset returns 1.
		lastReqChunkCounter++;
		return lastReqChunkCounter;
	}

	public long getLastReqChunkCounter() {
		return lastReqChunkCounter;
	}

	public void setLastReqChunkCounter(long lastReqChunkCounter) {
		this.lastReqChunkCounter = lastReqChunkCounter;
	}	
	
	public Object getRequestLock() {
		return requestLock;
	}

	public Map<Long,RequestRTMPTHolder> getRequestPending() {
		// Creates the map on the first call, so callers never receive null.
		if(requestPending == null) {
			requestPending = new HashMap<Long,RequestRTMPTHolder>();
		}
		return requestPending;
	}

	public long getRequestRTMPTSequence() {
		return requestRTMPTSequence;
	}

	public void setRequestRTMPTSequence(long requestRTMPTSequence) {
		this.requestRTMPTSequence = requestRTMPTSequence;
	}

}
