/*
 * Provides the shared machinery for live-stream DVR recorders; subclasses supply the per-event
 * work. init merges recorder and application properties, reads timeout and batching settings, may
 * start recording through a DVR stream manager found among the application's live packetizers, and
 * registers for idle callbacks. Packets and stream start/reset calls are queued as events and
 * drained on the virtual host's handler thread pool by run, with runnerLock and isRunning keeping
 * at most one runner active. Idle callbacks check on a throttled interval whether the stream never
 * started or went quiet, and if so ask the stream map to remove this recorder.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.util.IIdleNotify;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * The object itself is the Runnable handed to the thread pool, so the same instance carries the
 * event queue and its run state.
 */
public abstract class LiveStreamDvrRecorderBase implements ILiveStreamDvrRecorder, IIdleNotify, Runnable
{
    public static final int EVENT_PACKET = 0;
    public static final int EVENT_STARTSTREAM = 1;
    public static final int EVENT_RESETSTREAM = 2;

	/**
	 * Default batch cap; run actually handles up to one more event than the cap before yielding.
	 */
	public static final int MAXEVENTSPERRUN = 20;

	private static final Class<LiveStreamDvrRecorderBase> logClass = LiveStreamDvrRecorderBase.class;
 	
	protected DvrRecorderItem dvrRecorderItem = null;
	protected IApplicationInstance appInstance = null;
	
	// Stream timeout handling
	protected int streamTimeout = 300000; // Amount of time in milliseconds of inactivity before removing the recorder.
	protected int streamStartupTimeout = 60000; // Amount of time in milliseconds to wait for a packet to be seen before removing the recorder.
	protected int maxEventsPerRun = MAXEVENTSPERRUN; // The maximum number of actions that should occur per thread run
	/**
	 * -1 means "not yet seen"; checkTimeout treats lastStreamUpdate and lastStreamStartTime this
	 * way, and onIdle treats lastCheckTime this way.
	 */
	protected long lastStreamUpdate = -1;
	protected long lastStreamStartTime = -1;
	protected long lastCheckTime = -1;
	protected int checkTimeoutInterval = 250;
	/**
	 * Guards isActive, lastStreamUpdate, lastStreamStartTime and the two timeout values against
	 * the idle thread and the caller threads.
	 */
	protected Object timeoutLock = new Object();

	protected String recordingStreamName = null;
	protected String streamName = null;
	protected String recorderName = null;
	
	protected boolean isActive = true;
	protected WMSProperties properties = new WMSProperties();
	
	// Thread management
	class DvrRecorderEventHolder
	{
		int eventType = EVENT_PACKET;
		IMediaStream stream = null;
		DvrAMFPacket packet = null;

		// A handlePacket event
		public DvrRecorderEventHolder(int inEventType, IMediaStream inStream, DvrAMFPacket inPacket)
		{
			eventType = inEventType;
			stream = inStream;
			packet = inPacket;
		}

		// A startStream or resetStream event
		public DvrRecorderEventHolder(int inEventType, IMediaStream inStream)
		{
			eventType = inEventType;
			stream = inStream;
		}
	};
	/**
	 * FIFO queue of pending events, read and written only under runnerLock.
	 */
	protected List<DvrRecorderEventHolder> events = new ArrayList<DvrRecorderEventHolder>();
	/**
	 * True from the moment a run is submitted to the pool until that run stops taking events;
	 * prevents a second concurrent runner.
	 */
	protected boolean isRunning = false;
	protected Object runnerLock = new Object();

	protected int id = 0;
	protected boolean canRecordAudio = true;
	protected boolean canRecordVideo = true;
	protected boolean canRecordData = true;
	protected boolean shouldStartRecordingOnStartup = true;
	protected IMediaStream stream = null;
	protected IDvrStreamManager dvrManager;
	/**
	 * Serialises createDvrManager so two callers don't both scan the packetizers at once.
	 */
	protected Object lock = new Object();
	
	public LiveStreamDvrRecorderBase() throws LicensingException
	{
		// Any exception raised by these checks, including a missing table entry, a failed cast, or
		// the LicensingExceptions thrown just below, is caught and replaced with a new
		// LicensingException, so construction fails.
		try
		{
			String customerId = (String)MediaStreamBase.sinfo.get("");
			BigInteger key = (BigInteger)MediaStreamBase.sinfo.get("");
			String edition = RTMPRequestAdapter.fS(key.toByteArray(), customerId);
			String hay = "" + (String)MediaStreamBase.sinfo.get(FileChunk.valueOf(56 + 34, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(135));
			if (edition.indexOf(hay) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			String searchEdition = "" + (String)MediaStreamBase.sinfo.get(FileChunk.valueOf(16 - 48, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(141));
			if (edition.indexOf(searchEdition) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		catch(Exception e)
		{
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}		
	}
	
	public void init(String inStreamName, String inRecorderName, IApplicationInstance inAppInstance, DvrRecorderItem inDvrRecorderItem)
	{
	    WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
		    
		streamName = inStreamName;
		// A recording name set earlier through setRecordingName is kept; only when none was set
		// does the recording use the stream's own name.
		if (recordingStreamName == null)
			recordingStreamName = inStreamName;
		recorderName = inRecorderName;
		appInstance = inAppInstance; 
		dvrRecorderItem = inDvrRecorderItem;
		
		// Only logs problems; init goes on even when the DVR store or storage directory is not
		// configured.
		checkDvrConfig();
		
		// Setup properties from the implementation and the app
		properties.putAll(inDvrRecorderItem.getProperties());
		// Application DVR properties are put after the recorder item's, so on a duplicate key the
		// application's value wins.
		properties.putAll(appInstance.getDvrProperties());
		
		logger.info(String.format(Base64.insert("", 3 + 64), Base64.insert("", 919 / 161), getContextStr(), properties));
		
		// Each setting keeps its current field value as the fallback when the property is absent.
		streamTimeout = properties.getPropertyInt(FileChunk.valueOf(11 - 58, ""), streamTimeout);
		streamStartupTimeout = properties.getPropertyInt(Base64.insert("", -57 - -29), streamStartupTimeout);
		checkTimeoutInterval = properties.getPropertyInt(FileChunk.valueOf(98 + 27, ""), checkTimeoutInterval);
		maxEventsPerRun = properties.getPropertyInt(FileChunk.valueOf(13 * 51, ""), maxEventsPerRun);
		
		shouldStartRecordingOnStartup = properties.getPropertyBoolean(Base64.insert("", 293 / 51), shouldStartRecordingOnStartup);
		if (shouldStartRecordingOnStartup())
		{
			// Recording starts before idle registration, so a manager may already exist when the
			// first timeout check runs.
			startRecording();
		}

		// Register with the idle workers
		appInstance.getVHost().getIdleWorkers().registerIdleClient(this);
	}

	public IDvrStreamManager startRecording()
	{
		// The packetizers are searched again on every call, so dvrManager can be replaced by a
		// newer match.
		createDvrManager();

	    if (dvrManager != null)
		{
			dvrManager.startRecording();
		}
	    else
	    {
    	    WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
	    	logger.warn(String.format(FileChunk.valueOf(6 + 29, ""), Base64.insert("", 49 * 61), getContextStr()));
	    }
	    
	    // Null when no packetizer for the recording name implements IDvrStreamManager.
	    return dvrManager;
	}
	
	
	private final void checkDvrConfig()
	{
	    // Logs an error for an empty store name, a store name not defined in the virtual host's
	    // store list, or an empty storage directory; it never throws.
	    WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
		DvrApplicationContext dvrApplicationContext = this.appInstance.getDvrApplicationContext();
		String dvrStoreName = dvrApplicationContext.getStoreName();
		if (StringUtils.isEmpty(dvrStoreName))
		{
			logger.error(String.format(Base64.insert("", 849 / 223), Base64.insert("", -9 - -59), getContextStr()));
		}
		else
		{
			if (!this.appInstance.getVHost().getDvrStoreList().containsDvrStoreDef(dvrStoreName))
			{
				logger.error(String.format(Base64.insert("", 38 - -7), FileChunk.valueOf(844 / 167, ""), getContextStr(), dvrStoreName));
			}
		}

		if (StringUtils.isEmpty(dvrApplicationContext.getStorageDir()))
		{
			logger.error(String.format(Base64.insert("", 1049 / 243), FileChunk.valueOf(74 - 44, ""), getContextStr()));
		}
	}
	
	private final ArrayList<String> getPacketizerNames()
	{
		ArrayList<String> packetizerNames = new ArrayList<String>();
		// A null list gives an empty result; otherwise the split entries are trimmed and blank
		// ones dropped.
		String livestreampacketizers = appInstance.getLiveStreamPacketizerList();
		if (livestreampacketizers != null)
		{
			livestreampacketizers = livestreampacketizers.replace("", "").replace("", "");
			String[] packetizerNamesArray = livestreampacketizers.split(FileChunk.valueOf(500 / 76, ""));
			
			for(int i=0; i<packetizerNamesArray.length; i++)
			{
				String packetizerName = packetizerNamesArray[i].trim();
				if (packetizerName.length() > 0)
				{
					packetizerNames.add(packetizerName);
				}
			}
		}
		
		return packetizerNames;
	}
	

	protected void createDvrManager()
	{
		// Without an application instance or both stream names there is nothing to look up;
		// dvrManager is left as it was.
		if (appInstance == null || streamName == null || recordingStreamName == null)
			return;
		
        WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
		
		synchronized (lock)
		{
			try
			{
	            MediaStreamMap mediaStreams = appInstance.getStreams();

				LiveStreamPacketizerList packetizerList = appInstance.getVHost().getLiveStreamPacketizerList();
	
				IDvrStreamManager dvrManagerTemp = null;
	
				ArrayList<String> packetizerNames = getPacketizerNames();
	
				for(String packetizerName : packetizerNames)
				{
					// Names that the virtual host does not define as packetizers are skipped.
					if (packetizerList.getLiveStreamPacketizerDef(packetizerName) == null)
						continue;
	
					dvrManagerTemp = null;
					ILiveStreamPacketizer liveStreamPacketizer = mediaStreams.getLiveStreamPacketizer(recordingStreamName, packetizerName, true);
					if (liveStreamPacketizer instanceof IDvrStreamManager)
						dvrManagerTemp = (IDvrStreamManager)liveStreamPacketizer;
					
					if (dvrManagerTemp == null)
						continue;
					
					// The last matching packetizer in list order wins; earlier matches are
					// overwritten.
					dvrManager = dvrManagerTemp;
				}
			}
			catch (Exception e)
			{
		        // Exceptions are logged and swallowed, leaving dvrManager at whatever the loop had
		        // set so far.
		        logger.error(FileChunk.valueOf(39 * 45, ""), e);
			}
		}
			
		// dvrManager is not cleared before the search, so a manager from an earlier call still
		// counts here.
		if (dvrManager == null)
			logger.error(String.format(Base64.insert("", 11 * 45), FileChunk.valueOf(37 + 8, ""), getContextStr()));
	}
	
	public void run()
	{
		int eventCount = 0;
		boolean queueIsLarge = false;
		DvrRecorderEventHolder dvrEvent = null;

		while(true)
		{
			// Process the provided event
			if (dvrEvent != null)
			{
				// An unknown event type is ignored but still counted toward the batch cap.
				switch(dvrEvent.eventType)
				{
				    case EVENT_PACKET:
				    {
				        internalHandlePacket(dvrEvent.stream, dvrEvent.packet);
				        break;
				    }
				    case EVENT_STARTSTREAM:
				    {
				        internalStartStream(dvrEvent.stream);
				        break;
				    }
				    case EVENT_RESETSTREAM:
				    {
				        internalResetStream(dvrEvent.stream);
				        break;
				    }
				}
				
				eventCount++;
			}
			
			// Leave if we're done or fetch the next event to process
			synchronized(runnerLock)
			{
				// The cap is tested before the queue. Example with the default of 20: the check
				// fails after events 1 to 20, and after event 21 the count is 21 > 20, so the run
				// stops and queueIsLarge is set. This happens even if the queue is now empty, in
				// which case the rescheduled run finds nothing and exits.
				if (eventCount > maxEventsPerRun)
				{
					isRunning = false;
					queueIsLarge = true;
					break;
				}
				else
				{
					if (events.size()>0)
						dvrEvent = events.remove(0);
					else
					{
						isRunning = false;
						break;
					}
				}
			}
		}

		if (queueIsLarge)
		{
			// The lock is released between the two blocks, so addRecorderEvent may already have
			// scheduled a runner; the isRunning test stops a second one from being submitted.
			synchronized(runnerLock)
			{
				if (isRunning == false)
				{
					isRunning = true;
					appInstance.getVHost().getHandlerThreadPool().execute(this);
				}
			}
		}
	}
	
	// Add a recorder event
	protected void addRecorderEvent(DvrRecorderEventHolder event)
	{
		// Adding and the isRunning test share one lock, so an event added just as run finds the
		// queue empty still gets a runner.
		synchronized(runnerLock)
		{
			events.add(event);

			if (isRunning == false)
			{
				isRunning = true;
				appInstance.getVHost().getHandlerThreadPool().execute(this);
			}
		}     	
	}
	
	// ILiveStreamDvrRecorder
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		// The timestamp is taken at enqueue time on the caller's thread, not when the pool thread
		// processes the packet.
		DvrRecorderEventHolder event = new DvrRecorderEventHolder(EVENT_PACKET, stream, new DvrAMFPacket(amfPacket, System.currentTimeMillis()));
		addRecorderEvent(event);
	}

	public IMediaStream getStream()
	{
	    return stream;
	}
	
	public void startStream(IMediaStream stream)
	{
		// The stream field is updated at once on the calling thread, before the queued start event
		// is handled.
		this.stream = stream;
		
		DvrRecorderEventHolder event = new DvrRecorderEventHolder(EVENT_STARTSTREAM, stream);
		addRecorderEvent(event);
	}

	public void resetStream(IMediaStream stream)
	{
	    this.stream = stream;
	    
		DvrRecorderEventHolder event = new DvrRecorderEventHolder(EVENT_RESETSTREAM, stream);
		addRecorderEvent(event);
	}
	
	// Returns the "context" string
	
	public String getContextStr()
	{
		// Joins the application name, instance name and stream name, adding the recording name
		// only when it differs from the stream name. Any exception, such as a null recording name,
		// is swallowed, and the part built so far is returned.
		String context = "";
		
		try
		{
			if (appInstance != null)
				context = appInstance.getApplication().getName() + "" + appInstance.getName();
			
			context += "" + streamName;
			if (!recordingStreamName.equals(streamName))
				context += "" + recordingStreamName;
		}
		catch (Exception e)
		{}
		
		return context;
	}
	

	public IDvrStreamManager getDvrManager()
	{
		return dvrManager;
	}
	
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}
	
    public void onIdle(long timeNow)
    {
    	// Only process the timer every X ms
    	if (lastCheckTime == -1 || (timeNow - lastCheckTime >= checkTimeoutInterval))
    	{
    		lastCheckTime = timeNow;
    	}
    	else
    		return;

    	checkTimeout(timeNow);
    }
    
    public void shutdown()
    {
    	synchronized(timeoutLock)
        {
    		// isActive changes under timeoutLock because isActive() reads it from other threads.
    		isActive = false;
    	}
    	
    	if (dvrManager != null)
    	{
    		dvrManager.stopRecording();
    	}
    	
    	// Unregistering ends the idle callbacks, so checkTimeout stops running for this recorder.
    	if (appInstance != null)
    		appInstance.getVHost().getIdleWorkers().unregisterIdleClient(this);
    }

    public boolean isActive()
    {
    	boolean active = false;
    	
    	synchronized(timeoutLock)
    	{
    		active = isActive;
    	}
    	
    	return active;
    }
    
    public void touch(long timeNow)
    {
        synchronized(timeoutLock)
        {
        	lastStreamUpdate = timeNow;
        }    
    }
    
    protected void checkTimeout(long timeNow)
    {
		boolean shouldRemove = false;
		
		synchronized(timeoutLock)
		{
			// Startup phase: lastStreamUpdate changes only through touch. The first check records
			// the start time, and removal follows once more than streamStartupTimeout has passed.
			// Example: first check at 10000 with the default 60000 gives removal at the first
			// check after 70000.
			if (lastStreamUpdate == -1L)
			{
				if (lastStreamStartTime == -1L)
				{
					lastStreamStartTime = timeNow;
				}
				else if (timeNow - lastStreamStartTime > streamStartupTimeout)
				{
					shouldRemove = true;
				}
			}
			else if (timeNow - lastStreamUpdate > streamTimeout)
			{
				shouldRemove = true;
			}
			
		}
		
		// Removal runs outside timeoutLock so the stream map call does not hold this recorder's
		// lock.
		if (shouldRemove)
		{
	        WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
			logger.info(String.format(Base64.insert("", 240 / 79), FileChunk.valueOf(51 * 43, ""), getContextStr()));
			appInstance.getStreams().removeDvrRecorder(streamName, recorderName);
		}
    }
    
	public int getStreamTimeout()
	{
		synchronized(timeoutLock)
		{
			return streamTimeout;
		}
	}

	public void setStreamTimeout(int streamTimeout)
	{
		synchronized(timeoutLock)
		{
			this.streamTimeout = streamTimeout;
		}
	}
	
	public int getStreamStartupTimeout()
	{
		synchronized(timeoutLock)
		{
			return streamStartupTimeout;
		}
	}

	public void setStreamStartupTimeout(int streamStartupTimeout)
	{
		synchronized(timeoutLock)
		{
			this.streamStartupTimeout = streamStartupTimeout;
		}
	}
	
	public int getDvrRecorderId()
	{
		return id;
	}
	
	public void setDvrRecorderId(int id)
	{
		this.id = id;
	}
	
	public boolean canRecordAudio()
	{
		return canRecordAudio;
	}

	public void setRecordAudio(boolean canRecordAudio)
	{
		this.canRecordAudio = canRecordAudio;
	}

	public boolean canRecordVideo()
	{
		return canRecordVideo;
	}
	
	public void setRecordVideo(boolean canRecordVideo)
	{
		this.canRecordVideo = canRecordVideo;
	}
	
	public boolean canRecordData()
	{
		return canRecordData;
	}
	
	public void setRecordData(boolean canRecordData)
	{
		this.canRecordData = canRecordData;
	}

	public boolean shouldStartRecordingOnStartup()
	{
		return shouldStartRecordingOnStartup;
	}
	
	public void setStartRecordingOnStartup(boolean shouldStartRecordingOnStartup)
	{
		this.shouldStartRecordingOnStartup = shouldStartRecordingOnStartup;
	}
	
	public void setRecordingName(String recordingStreamName)
	{
		this.recordingStreamName = recordingStreamName;
	}
	
	public String getRecordingName()
	{
		return recordingStreamName;
	}

	public boolean isRecording()
	{
		// Without a manager every recording state query reports false.
		if (dvrManager == null)
			return false;
		
		return dvrManager.isRecording();
	}
	
	public boolean isRecordingPaused()
	{
		if (dvrManager == null)
			return false;
		
		return dvrManager.isRecordingPaused();
	}

	public boolean stopRecording()
	{
		IDvrStreamStore dvrStreamStoreCompleted = null;
		if (dvrManager != null)
		{
			dvrStreamStoreCompleted = dvrManager.stopRecording();
		}
		
		// True only when the manager returned a store from the stop call; false when there is no
		// manager or the manager returned null.
		return (dvrStreamStoreCompleted != null);
	}
	
	public boolean pauseRecording()
	{
		IDvrStreamStore dvrStreamStoreCompleted = null;
		if (dvrManager != null)
		{
			dvrStreamStoreCompleted = dvrManager.pauseRecording();
		}
		
		return (dvrStreamStoreCompleted != null);
	}
	
	public boolean resumeRecording()
	{
		IDvrStreamStore dvrStreamStoreCompleted = null;
		if (dvrManager != null)
		{
			dvrStreamStoreCompleted = dvrManager.resumeRecording();
		}
		
		return (dvrStreamStoreCompleted != null);
	}

	public LicenseHolder getLicenseHolder()
	{
		// This base class always returns null.
		return null;
	}	
	
    /**
     * Called only from run on a pool thread, one event at a time and in queue order, because at
     * most one runner is active.
     */
    public abstract void internalHandlePacket(IMediaStream stream, DvrAMFPacket amfPacket);
    public abstract void internalStartStream(IMediaStream stream);
    public abstract void internalResetStream(IMediaStream stream);
}
