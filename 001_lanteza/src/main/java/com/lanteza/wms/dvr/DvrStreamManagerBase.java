/*
 * Keeps the DVR stream stores for one live stream and packetizer, and drives recording and
 * repeater replication through them. init merges properties, resolves the storage directory,
 * window and archive settings, then sets up encryption and checks the storage file system, in that
 * order. Stores sit in a TreeMap keyed by the version parsed from each store's name, so the last
 * key is the newest store and startRecording makes the next name by adding one to it. Recording
 * calls go to the single recordingStore and notify recording listeners after the store has changed
 * state, while store lifecycle events go to store listeners. Repeater methods apply incoming
 * manifest changes to the matching store and append a DvrRepeaterHolder with a sequence number one
 * higher than the last, which getRepeaterItemsDvr replays from a requested sequence.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.dvr.impl.DvrEncryptionInfoDelegateFactory;
import com.lanteza.wms.dvr.impl.DvrManifestDebugUtils;
import com.lanteza.wms.dvr.impl.DvrRepeaterStreamStore;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.dvr.io.manifest.DvrManifestReader;
import com.lanteza.wms.dvr.model.DvrStoreItem;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Level;

/**
 * Subclasses must supply constructStreamStore; every store should still be made through
 * createStreamStore so that it is registered, initialized and announced to store listeners.
 */
public abstract class DvrStreamManagerBase extends LiveStreamPacketizerBase implements IDvrStreamManager
{
	private static final Class<DvrStreamManagerBase> logClass = DvrStreamManagerBase.class;

	/**
	 * Replaced at the end of initProperties by a property that defaults to false, so the debug
	 * logging in init before that point appears only if this flag was already true.
	 */
	protected boolean debugMethods = false;
	protected boolean debugRepeater = false;
	/**
	 * These two are static, so one setting applies to every manager instance; they gate logging in
	 * the notify methods.
	 */
	protected static boolean debugStoreNotifications = false;
	protected static boolean debugRecordingNotifications = false;
	
	/**
	 * True when the application instance's recorder list is non-empty; start, stop, pause, resume
	 * and setRecordingStreamStore all refuse to act when it is false.
	 */
	protected boolean isRecorder;
	/**
	 * Stays null when the context gives no store name or the name is not in the virtual host's
	 * store list; a null value makes initStorage leave hasStorage false.
	 */
	protected DvrStoreItem dvrStoreItem;
	protected LiveStreamPacketizerItem packItem;
	protected String storeItemName;
	/**
	 * Checked by loadArchivedStore, which returns null without touching any store when this is
	 * false.
	 */
	protected boolean hasStorage;
	
	/**
	 * The one store that receives chunks and metadata; it can be set to a store only while
	 * isRecorder is true, and stopRecording and removeStreamStore clear it.
	 */
	protected IDvrStreamStore recordingStore = null;
	/**
	 * Store used as the primary source for repeater initialization; startRecording points it at
	 * the recording store, and stopRecording leaves it in place so it still refers to the last
	 * recorded store.
	 */
	protected IDvrStreamStore streamingStore = null;
	/**
	 * Version number to store; TreeMap keeps keys ascending, which getHighestVersion and
	 * getHighestVersionedStore rely on through lastKey.
	 */
	protected TreeMap<Integer, IDvrStreamStore> streams = new TreeMap<Integer, IDvrStreamStore>();
	/**
	 * Both listener lists are guarded by their own monitors, and the notify methods iterate over
	 * copies so that listeners may add or remove themselves during a callback.
	 */
	protected List<IDvrStoreListener> dvrStoreListeners = new ArrayList<IDvrStoreListener>();
	protected List<IDvrRecordingListener> dvrRecordingListeners = new ArrayList<IDvrRecordingListener>();

	/**
	 * Guards replacement of cupertinoEncInfo by the init and rotation code.
	 */
	protected Object encLock = new Object();
	/**
	 * Increased before each key rotation in storeChunks, so the first stored chunk group rotates
	 * with chunk id 1.
	 */
	protected int nextChunkId = 0;
	
	protected String dvrEncryptionRepeaterSharedSecret = null;
	
	protected CupertinoEncInfo cupertinoEncInfo = null;
	protected String cupertinoEncryptionBaseURL = null;
	protected boolean cupertinoEncryptionAPIBased = false;

	protected PlayReadyKeyInfo playReadyKeyInfo = null;
	
	/**
	 * dvrStorageDirectory is replaced in init by the expanded storage directory property.
	 */
	protected String dvrStorageDirectory = Base64.insert("", 85 + 98);
	protected String archiveStrategy = Base64.insert("", 5 - -57);
	/**
	 * Replaced in init by a property whose default is the DVR context's window duration.
	 */
	protected int dvrWindowSeconds = 0;
	/**
	 * initProperties raises any configured value below 3 to 3.
	 */
	protected int dvrMinimumAvailableChunks = 3;
	/**
	 * The initial values of these class-name fields are replaced in initProperties, where each
	 * falls back to an empty string when its property is absent.
	 */
	protected String chunkReaderClass = FileChunk.valueOf(29 * 9, "");
	protected String chunkWriterClass = Base64.insert("", 28 - 13);
	protected String dvrFileSystemClass = FileChunk.valueOf(282 / 67, "");
	protected String manifestPersisterClass = FileChunk.valueOf(21 * 59, "");
	protected String manifestWriterClass = Base64.insert("", -33 - 20);
	protected String manifestReaderClass = FileChunk.valueOf(479 / 88, "");
	protected String chunkMemoryCacheClass = Base64.insert("", 1011 / 167);
	protected String dvrRecordingsLoaderClass = FileChunk.valueOf(1179 / 229, "");
	
	/**
	 * Decides in startRecording which existing store to reuse and which older stores to delete;
	 * setStreamVersionHandler may replace it, including with null.
	 */
	protected IDvrStreamVersionHandler streamVersionHandler = new DefaultDvrStreamVersionHandler();
	protected int nextVersion = 0;
	/**
	 * Guards repeaterHolders and repeaterSequence, and serializes the recording store reset in
	 * resetStream with the repeater updates.
	 */
	protected Object lock = new Object();
	
	/**
	 * Sequence number for the next repeater holder; each append increments it once, so holders in
	 * the list carry consecutive numbers.
	 */
	private long repeaterSequence = 0;
	/**
	 * Repeater events in append order with consecutive sequence numbers, which lets
	 * getRepeaterItemsDvr turn a sequence into a list index by subtraction.
	 */
	private List<DvrRepeaterHolder> repeaterHolders = new ArrayList<DvrRepeaterHolder>();
    /**
     * Used unless initProperties finds a non-empty delegate property, in which case the factory's
     * instance replaces it.
     */
    private DvrBaseEncryptionInfoDelegate encryptionDelegate = new DvrBaseEncryptionInfoDelegate();
	
	public DvrStreamManagerBase()
	{
		// 5 * 60 * 1000 = 300000 ms without stream updates and 60000 ms at startup before
		// checkTimeout shuts the packetizer down.
		streamTimeout = 5 * 60 * 1000; // 5 minutes
		streamStartupTimeout = 1 * 60 * 1000; // 1 minute
	}

	/**
	 * Order matters: initProperties must run before initEncryption, which reads the Cupertino
	 * settings it sets, and before initStorage, which uses dvrFileSystemClass.
	 */
	@Override
	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem packetizerItem)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.insert("", 66 + 8), FileChunk.valueOf(64 - 22, ""), getContextStr(), streamName, packetizerName, appInstance, packetizerItem));
		// Merged ahead of super.init and again at the end of initProperties, so these application
		// DVR values override packetizer and store properties with the same keys.
		properties.putAll(appInstance.getDvrProperties());
		super.init(streamName, packetizerName, appInstance, packetizerItem);
		
		IVHost vhost = appInstance.getVHost();
		DvrApplicationContext dvrApplicationContext = appInstance.getDvrApplicationContext();
		
		// Holds the virtual host name and home path plus the application and instance names, used
		// to expand variables in the directory setting.
		Map<String,String> env = getEnvironmentMap();

		// determine the storage directory
		String defaultDir = dvrApplicationContext.getStorageDir();
		// The property overrides the DVR context's directory; the chosen value then has
		// environment variables expanded from the map above.
		String dvrStorageDir = properties.getPropertyStr(Base64.insert("", 574 / 96), defaultDir);
		dvrStorageDir = SystemUtils.expandEnvironmentVariables(dvrStorageDir, env);
		dvrStorageDirectory = dvrStorageDir;
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.insert("", -3 - -17), FileChunk.valueOf(19 - 15, ""), getContextStr(), dvrStorageDir));
		
		storeItemName = dvrApplicationContext.getStoreName();
		// An empty store name leaves dvrStoreItem null, which later means no storage for this
		// manager.
		if (!StringUtils.isEmpty(storeItemName))
		{
			DvrStoreList dvrStores = vhost.getDvrStoreList();
			dvrStoreItem = dvrStores.getDvrStoreDef(storeItemName);
			// A store name that is not in the virtual host's store list only logs a warning; the
			// manager carries on without storage.
			if (dvrStoreItem == null)
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.valueOf(1 + 117, ""), Base64.insert("", 44 - -56), getContextStr(), storeItemName));
		}
		
		// do we have any recorders
		String recorderList = appInstance.getDvrRecorderList();
		isRecorder = !StringUtils.isEmpty(recorderList);
		
		// determine archive strategy
		String defaultArchiveStrategy = dvrApplicationContext.getArchiveStrategy();
		// Archive strategy and window size follow the same pattern: a property value wins,
		// otherwise the DVR context's value is used.
		String appArchiveStrategy = properties.getPropertyStr(FileChunk.valueOf(31 - -60, ""), defaultArchiveStrategy);
		archiveStrategy = appArchiveStrategy;
		
		// determine dvr window size
		int defaultWindowSeconds = dvrApplicationContext.getWindowDuration();
		int appWindowSeconds = properties.getPropertyInt(FileChunk.valueOf(33 + 46, ""), defaultWindowSeconds);
		dvrWindowSeconds = appWindowSeconds;
		
		// May be null when the packetizer name has no definition; initProperties skips its
		// properties in that case.
		packItem = vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDef(packetizerName);
		
		initProperties();
		initEncryption();
		initStorage();
	}
	
	/**
	 * Works out hasStorage: false without a store definition; a recorder creates the storage file
	 * system if it is missing, while a non-recorder only checks that it exists.
	 */
	protected void initStorage()
	{
		hasStorage = false;
		if (dvrStoreItem == null)
			hasStorage = false;
		else
		{
			String contextStr = appInstance.getContextStr();
			
			// The file system is built from the configured class, the storage directory and the
			// application instance's context string, which also shape the base path shown in the
			// warnings.
			IDvrFileSystem fileSystem = DvrFileSystemFactory.createInstance(appInstance, dvrFileSystemClass, dvrStorageDirectory, contextStr);
			if (isRecorder)
			{
				if (fileSystem.doesFileSystemExist())
					hasStorage = true;
				else
				{
					// A failed creation only logs a warning, so the manager keeps running with
					// hasStorage false.
					hasStorage = fileSystem.createFileSystem();
					if (!hasStorage)
						WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", 54 + 116), Base64.insert("", 61 * 29), getContextStr(), fileSystem.getBasePath()));
				}
			}
			else
			{
				// Non-recorders never create storage; missing storage just leaves hasStorage
				// false.
				hasStorage = fileSystem.doesFileSystemExist();
				if (!hasStorage)
					WMSLoggerFactory.getLogger(logClass).log(isRecorder ? Level.ERROR : Level.WARN, String.format(Base64.insert("", 94 + 31), Base64.insert("", 115 + 47), getContextStr(), fileSystem.getBasePath(), dvrStoreItem.getName()));
			}
		}
		
		WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.insert("", 3 * 29), FileChunk.valueOf(58 - 19, ""), getContextStr(), storeItemName, isRecorder, hasStorage));
	}
	
	/**
	 * Later putAll calls override earlier ones, so for a key set in the packetizer, the store and
	 * the application DVR properties, the application DVR value wins.
	 */
	protected void initProperties()
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
		
		if (packItem != null)
			properties.putAll(packItem.getProperties());
		
		if (dvrStoreItem != null)
		{
			properties.putAll(dvrStoreItem.getProperties());
		}
		
		properties.putAll(appInstance.getDvrProperties());

		logger.info(String.format(Base64.insert("", 57 * 13), FileChunk.valueOf(50 + 25, ""), getContextStr(), properties));
		
		// Default 3; for example a configured 2 is logged and raised to 3, while 5 is kept as is.
		dvrMinimumAvailableChunks = properties.getPropertyInt(FileChunk.valueOf(61 * 41, ""), 3);
		if (dvrMinimumAvailableChunks < 3)
		{
			logger.warn(String.format(Base64.insert("", 1302 / 252), Base64.insert("", 27 * 29), getContextStr(), dvrMinimumAvailableChunks, 3));
			dvrMinimumAvailableChunks = 3;
		}
		
        // The delegate is replaced only when the property names a non-empty value; otherwise the
        // default DvrBaseEncryptionInfoDelegate stays.
        String defaultDvrEncryptionDelegate = properties.getPropertyStr(FileChunk.valueOf(45 * 39, ""), "");
        if (!StringUtils.isEmpty(defaultDvrEncryptionDelegate))
            encryptionDelegate  = DvrEncryptionInfoDelegateFactory.createInstance(defaultDvrEncryptionDelegate);

		// These three settings keep their current values, null, null and false on first use, when
		// their properties are absent.
		dvrEncryptionRepeaterSharedSecret = properties.getPropertyStr(Base64.insert("", 38 - 41), dvrEncryptionRepeaterSharedSecret);

		cupertinoEncryptionBaseURL = properties.getPropertyStr(Base64.insert("", 48 + 69), cupertinoEncryptionBaseURL);
		cupertinoEncryptionAPIBased = properties.getPropertyBoolean(Base64.insert("", 63 * 39), cupertinoEncryptionAPIBased);

	     // chunk reader property
        chunkReaderClass = properties.getPropertyStr(FileChunk.valueOf(-17 - 42, ""), "");

        // chunk writer property
        chunkWriterClass = properties.getPropertyStr(Base64.insert("", 169 / 31), "");

        // dvr file system property
        dvrFileSystemClass = properties.getPropertyStr(Base64.insert("", 52 - -36), "");

        // manifest persister property
        manifestPersisterClass = properties.getPropertyStr(FileChunk.valueOf(29 * 57, ""), "");

        // manifest writer property
        manifestWriterClass = properties.getPropertyStr(Base64.insert("", 62 + 19), "");

        // manifest reader property
        manifestReaderClass = properties.getPropertyStr(Base64.insert("", 217 / 62), "");

        // chunk memory cache property
        chunkMemoryCacheClass = properties.getPropertyStr(FileChunk.valueOf(11 * 63, ""), "");

        // recordings loader property
        dvrRecordingsLoaderClass = properties.getPropertyStr(FileChunk.valueOf(21 - -29, ""), "");
       
		// debug methods flag
        debugMethods = properties.getPropertyBoolean(Base64.insert("", 104 - 28), false);

        // Unlike debugMethods, the current value is the default, so a flag already set stays set
        // when the property is absent.
        debugRepeater = properties.getPropertyBoolean(Base64.insert("", 17 * 53), debugRepeater);
	}


	
    /**
     * Builds a fresh map for each call from the virtual host name and home path and the
     * application and instance names.
     */
    private final Map<String, String> getEnvironmentMap()
    {
    	IVHost vhost = appInstance.getVHost();
    	Map<String, String> env = new HashMap<String,String>();
        env.put(FileChunk.valueOf(113 + 79, ""), vhost.getName());
        env.put(FileChunk.valueOf(440 / 66, ""), vhost.getHomePath());
        env.put(FileChunk.valueOf(-42 - -36, ""), appInstance.getApplication().getName());
        env.put(Base64.insert("", -26 - -62), appInstance.getName());
    	return env;
    }
    
	/// IDVRINTERFACES
	
	public String getStreamBaseName()
	{
		return streamName;
	}
	
	public String getPacketizerName()
	{
		return packetizerName;
	}
	
	public IDvrStreamStore getRecordingStreamStore()
	{
		return this.recordingStore;
	}
	
	public void setRecordingStreamStore(IDvrStreamStore dvrStream)
	{

		// When this manager is not a recorder the call only logs a warning, and this applies to a
		// null argument as well.
		if (isRecorder)
			this.recordingStore = dvrStream;
		else
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.valueOf(547 / 137, ""), Base64.insert("", 979 / 184), getContextStr()));
		
	}
	
	public void setDefaultStreamingStore(IDvrStreamStore dvrStore)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.valueOf(15 * 51, ""), Base64.insert("", 37 * 11), getContextStr(), dvrStore));
		
		// No recorder check here: any manager may change its default streaming store, including to
		// null.
		this.streamingStore = dvrStore;
	}
	
	public IDvrStreamStore getDefaultStreamingStore()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.insert("", 1396 / 200), FileChunk.valueOf(1165 / 167, ""), getContextStr(), streamingStore));
		
		return streamingStore;
	}
		
	/**
	 * Registers a store under the version parsed from its name; a negative version or a version
	 * already present logs a warning and leaves the map unchanged.
	 */
	protected void addStreamStore(IDvrStreamStore dvrStream)
	{
		if (dvrStream == null)
			return;
		
		String dvrStreamName = dvrStream.getStreamName();
		
		int version = DvrStreamManagerUtils.parseVersionedStreamForVersion(dvrStreamName);
		
		if (version < 0)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", -60 - -13), Base64.insert("", -53 - 58), getContextStr(), version, dvrStreamName));
			return;

		}
		
		// The first store with a given version wins; createStreamStore still initializes and
		// returns a store rejected here.
		if (this.streams.containsKey(version))
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", 3 * 5), Base64.insert("", 41 - 8), getContextStr(), dvrStreamName));
			return;
		}
		
		// When called from createStreamStore the manager's own monitor is already held as well.
		synchronized(this.streams)
		{
			this.streams.put(version, dvrStream);
		}
	}
	
	/**
	 * Removes the store by its parsed version and drops any recording or default streaming
	 * reference to a store with the same name.
	 */
	protected void removeStreamStore(IDvrStreamStore dvrStream)
	{
		
		WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.insert("", 1090 / 244), Base64.insert("", 7 * 43), getContextStr(), dvrStream));
		
		if (dvrStream == null)
			return;
		
		String dvrStreamName = dvrStream.getStreamName();
		int version = DvrStreamManagerUtils.parseVersionedStreamForVersion(dvrStreamName);
		
		synchronized (this)
		{
			if (this.streams.containsKey(version))
			{
				this.streams.remove(version);
			}
			else
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.valueOf(7 - 58, ""), Base64.insert("", 555 / 161), getContextStr(), dvrStreamName));
			
			// Clearing these references stops recording calls and repeater initialization from
			// reaching a store no longer in the map.
			if (getRecordingStreamStore() != null && dvrStreamName.equals(getRecordingStreamStore().getStreamName()))
				setRecordingStreamStore(null);
	
			if (getDefaultStreamingStore() != null && dvrStreamName.equals(getDefaultStreamingStore().getStreamName()))
				setDefaultStreamingStore(null);
		}
	}
	
	/**
	 * Returns a new list in ascending version order, so callers may change it without affecting
	 * the map.
	 */
	public synchronized List<IDvrStreamStore> getStreamStores()
	{
		List<IDvrStreamStore> dvrStreams = new ArrayList<IDvrStreamStore>(streams.values());
		return dvrStreams;
	}
	
	/**
	 * Returns null when no store is registered.
	 */
	public synchronized IDvrStreamStore getHighestVersionedStore()
	{
		if (this.streams == null || this.streams.isEmpty())
			return null;
		
		Integer version = streams.lastKey();
		return streams.get(version);
	}
	
	/**
	 * Returns -1 when empty so that createNextStreamName then produces version 0.
	 */
	public synchronized int getHighestVersion()
	{
		if (this.streams == null || this.streams.isEmpty())
			return -1;
		
		return streams.lastKey();
	}

	/**
	 * Lookup goes by the version parsed from the name, so any name that parses to the same version
	 * finds the same store; touch() first passes the current time to the base class.
	 */
	public IDvrStreamStore getStreamStore(String streamName)
	{
		if (streamName == null)
			return null;
		
		synchronized (this)
		{
			touch();
			
			if (this.streams == null)
				return null;
			
			int version = DvrStreamManagerUtils.parseVersionedStreamForVersion(streamName);
			return this.streams.get(version);
		}
	}
	
	/**
	 * Picks the store to record into: the current recording store, then one chosen by the version
	 * handler, then a new store with the next version; returns null on any failure.
	 */
	public IDvrStreamStore startRecording()
	{
		
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.valueOf(1502 / 221, ""), Base64.insert("", -56 - -62), getContextStr(), this));
		
		if (!isRecorder)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.valueOf(58 + 93, ""), Base64.insert("", -42 - 43), getContextStr()));
			return null;
		}
		
		if (isRecording())
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", 647 / 130), FileChunk.valueOf(21 * 63, ""), getContextStr()));
			return null;
		}
		
		IDvrStreamStore stream = null;
		
		synchronized(this)
		{
			stream = this.getRecordingStreamStore();
			
			if (stream == null)
				stream = getStreamVersionHandler().determineExistingStoreForRecording(this, streamName);
			
			if (stream == null)
			{
				// For example, with stores at versions 0 to 2 the new name carries version 3; with
				// no stores it carries version 0.
				String streamToCreate = createNextStreamName();
				stream = this.createStreamStore(streamToCreate);
				
				if (stream == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", 23 * 39), FileChunk.valueOf(39 * 55, ""), getContextStr(), streamToCreate));
					return null;
				}
			}
			
			// A store that refuses to start leaves the recording and default references unchanged.
			if (!stream.startRecording())
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.valueOf(1057 / 230, ""), FileChunk.valueOf(253 / 69, ""), getContextStr(), stream.getStreamName()));
				return null;
			}
			 
			// The started store becomes both the recording store and the default streaming store.
			setRecordingStreamStore(stream);
			setDefaultStreamingStore(stream);
			
			// The store is told whether any Cupertino or PlayReady encryption is configured, as
			// hasEncryption reports.
			stream.setHasEncryption(hasEncryption());
			
			if (streamVersionHandler != null)
			{
				// Every other store is offered to the version handler, which may have it deleted
				// through deleteArchivedStore.
				List<IDvrStreamStore> streams = getStreamStores();
				streams.remove(stream);
				removeStoresOnRecord(streams);
			}	
		}
		
		// Listeners are called after the synchronized block, so they run without this manager's
		// monitor held.
		notifyRecordingStarted(stream);
		return stream;
	}
	
	protected void removeStoresOnRecord(List<IDvrStreamStore> storesToDelete)
	{
		if (this.streamVersionHandler == null)
			return;
		
		for (IDvrStreamStore streamStore : storesToDelete)
		{
			String streamName = streamStore.getStreamName();
			
			if (streamVersionHandler.shouldDeleteArchivedStream(this,streamStore))
				deleteArchivedStore(streamName);
		}
	}
	
	/**
	 * Formats the base stream name with the highest version plus one.
	 */
	private final String createNextStreamName()
	{
		int highestVersion = getHighestVersion();
		return String.format(Base64.insert("", 15 * 11), streamName, highestVersion + 1);
	}
	
	/**
	 * Returns null when there is no recording store, it is not recording, or it refuses to stop;
	 * on success only the recording reference is cleared and the default streaming store remains.
	 */
	public IDvrStreamStore stopRecording()
	{
		
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.insert("", 83 - 17), Base64.insert("", 57 - -24), getContextStr(), this));
		
		if (!isRecorder)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.valueOf(-47 - 42, ""), FileChunk.valueOf(987 / 246, ""), getContextStr()));
			return null;
		}
		
		IDvrStreamStore stream = null;
		
		synchronized(this)
		{
			stream = this.getRecordingStreamStore();
			if (stream == null)
				return null;
	
			if (!isRecording())
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", 31 * 49), Base64.insert("", 112 + 100), getContextStr()));
				return null;
			}
			
			if (!stream.stopRecording())
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.valueOf(19 * 45, ""), FileChunk.valueOf(1269 / 197, ""), getContextStr(), stream.getStreamName()));
				return null;
			}

			setRecordingStreamStore(null);
		}
		
		notifyRecordingStopped(stream);
		return stream;
    }
	
	/**
	 * The store stays the recording store while paused; storeChunks and storeOnMetadata then
	 * return -1 and false without restarting it.
	 */
	public IDvrStreamStore pauseRecording()
	{
		
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.valueOf(1090 / 196, ""), FileChunk.valueOf(7 * 5, ""), getContextStr(), this));
		
		if (!isRecorder)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", -41 - -17), Base64.insert("", -50 - -4), getContextStr()));
			return null;
		}
		
		IDvrStreamStore stream = null;
		
		synchronized(this)
		{
			stream = this.getRecordingStreamStore();
			if (stream == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", 96 + 87), FileChunk.valueOf(36 + 36, ""), getContextStr()));
				return null;
			}
			
			if (!stream.pauseRecording())
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", 21 * 43), FileChunk.valueOf(23 * 39, ""), getContextStr(), stream.getStreamName()));
				return null;
			}
		}
		
		notifyRecordingPaused(stream);
		return stream;
	}
	
	/**
	 * Mirrors pauseRecording: needs a recording store, and listeners hear of the resume only when
	 * the store reports success.
	 */
	public IDvrStreamStore resumeRecording()
	{
		
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.valueOf(-26 - 56, ""), FileChunk.valueOf(960 / 203, ""), getContextStr(), this));
		
		if (!isRecorder)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", 49 * 11), FileChunk.valueOf(543 / 131, ""), getContextStr()));
			return null;
		}
		
		IDvrStreamStore stream = null;
		
		synchronized(this)
		{
			stream = this.getRecordingStreamStore();
			if (stream == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.valueOf(43 * 23, ""), Base64.insert("", 126 + 102), getContextStr()));
				return null;
			}
			
			if (!stream.resumeRecording())
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.valueOf(35 * 9, ""), FileChunk.valueOf(57 * 55, ""), getContextStr(), stream.getStreamName()));
				return null;
			}
		}	
		
		notifyRecordingResumed(stream);
		return stream;
	}
	
	/**
	 * Rebuilds a store from its files on disk: creates and registers it, imports the manifest read
	 * from its file system, then applies the recording, playing and encryption flags taken from
	 * the holder passed in.
	 */
	public IDvrStreamStore loadArchivedStore(String streamName, DvrManifestHolder manifestHolder)
	{
		if (!this.hasStorage)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.valueOf(45 * 53, ""), Base64.insert("", 61 * 59), getContextStr()));
			return null;
		}
		
		// These three flags come from the caller's holder, while the chunk duration below comes
		// from the manifest info read from disk.
		boolean canRecord = manifestHolder.getPropertyBoolean(Base64.insert("", 75 + 101), false);
		boolean canPlay = manifestHolder.getPropertyBoolean(FileChunk.valueOf(1421 / 204, ""), false);
		boolean hasEncryption = manifestHolder.getPropertyBoolean(Base64.insert("", 15 + 112), false);
		
		IDvrStreamStore stream = null;
		synchronized(this)
		{
			stream = this.createStreamStore(streamName);
			if (stream != null)
			{
				IDvrManifest manifest = stream.getManifest();
				
				// Refresh stays disabled while the archived manifest is imported and the flags are
				// set, and is enabled again at the end.
				if (manifest instanceof DvrManifestBase)
					((DvrManifestBase)manifest).disableManifestRefresh(true);
				
				IDvrFileSystem fileSystem = stream.getFileSystem();
				DvrManifestReader manifestReader = new DvrManifestReader(fileSystem,appInstance);
				// When the manifest cannot be loaded the store is still kept and flagged, just
				// without imported entries.
				if (manifestReader.loadManifestFromFileSystem())
				{
					IDvrManifest archiveManifest = manifestReader.getManifest();
					DvrManifestHolder archiveManifestHolder = manifestReader.getMainManifestInfo();
					
					manifest.importManifest(archiveManifest, false);
					
					int chunkDuration = archiveManifestHolder.getPropertyInt(FileChunk.valueOf(1150 / 214, ""), 0);
					
					// A missing or zero duration leaves the chunker's group duration as it was.
					if (chunkDuration > 0)
						stream.getChunker().setChunkGroupDuration(chunkDuration);
				}
	
				stream.setCanRecord(canRecord);
				stream.setCanPlay(canPlay);
				stream.setHasEncryption(hasEncryption);
				
				if (manifest != null && manifest instanceof DvrManifestBase)
					((DvrManifestBase)manifest).disableManifestRefresh(false);
			}
		}
		
		// A store that could not be created is returned as null without any notification.
		if (stream != null)
			notifyDvrStreamStoreLoaded(stream);

		return stream;
	}
	
	/**
	 * Removes the store from the map first, renames its folder to a unique name, then deletes that
	 * folder on the virtual host's handler thread pool.
	 */
	public void deleteArchivedStore(String streamName)
	{
		
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.valueOf(57 * 21, ""), Base64.insert("", 15 - -2), getContextStr(), streamName));
		
		// stream may be null here and is then handed to the delete runnable as null.
		IDvrStreamStore stream = this.getStreamStore(streamName);
		if (stream != null)
			removeStreamStore(stream);
		
		try
		{
			String parentDir = appInstance.getContextStr();
			
			// This file system is rooted at the application instance's context path, so the
			// store's folder is renamed as a child entry of it.
			IDvrFileSystem fileSystem = DvrFileSystemFactory.createInstance(appInstance, this.getDvrFileSystemClass(), this.getDvrStorageDir(),parentDir);
		
			String deleteFolderName = determineUniqueDeleteFolderName(fileSystem, streamName);
			if (fileSystem.rename(streamName, deleteFolderName))
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.insert("", -1 - -61), FileChunk.valueOf(666 / 102, ""), getContextStr(), streamName, deleteFolderName));
			else
				deleteFolderName = streamName;
	
			// A second file system rooted at the renamed folder, which the runnable deletes.
			IDvrFileSystem deleteFileSystem = DvrFileSystemFactory.createInstance(appInstance, this.getDvrFileSystemClass(), this.getDvrStorageDir(),parentDir+IDvrFileSystem.separator+deleteFolderName);
			
			// delete the store's folder on the handler thread pool
			appInstance.getVHost().getHandlerThreadPool().execute(new DeleteArchivedStreamStoreRunnable(this,stream,deleteFileSystem));
		}
		catch(Exception e)
		{
			// Any exception from creating file systems, renaming or scheduling is logged; the map
			// removal above has already taken place.
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.valueOf(23 * 3, ""), Base64.insert("", 49 - 8), getContextStr()));
		}
	}
	
	/**
	 * Tries the stream name plus a suffix first, then names with a counter 0, 1, 2 and so on
	 * inserted before another suffix, returning the first that does not exist.
	 */
	protected String determineUniqueDeleteFolderName(IDvrFileSystem fileSystem,String streamName)
	{
		String folderName = streamName + FileChunk.valueOf(50 + 114, "");
		if (!fileSystem.exists(folderName))
			return folderName;
		
		int i=0;
		while(true)
		{
			folderName = streamName + "" + i + FileChunk.valueOf(66 - 46, "");
			if (!fileSystem.exists(folderName))
				return folderName;
			
			i++;
		}
    }
    

	@Override
	public void resetStream(IMediaStream stream)
	{

		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.valueOf(43 * 29, ""), FileChunk.valueOf(25 * 11, ""), getContextStr(), stream));
		
		// Only logs and defers to the base class; the recording store is not reset by this
		// overload.
		super.resetStream(stream);
	}


	@Override
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(logClass).info(Base64.insert("", 45 * 25) + getContextStr() + "");
		// Resets the recording store through the no-argument overload below.
		resetStream();
	}

	/**
	 * Resets the recording store under the same lock the repeater methods hold, then notifies
	 * listeners even when there is no store, passing null in that case.
	 */
	public void resetStream()
	{

		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.valueOf(35 + 79, ""), FileChunk.valueOf(51 - 40, ""), getContextStr()));
		
		IDvrStreamStore store = getRecordingStreamStore();
		if (store != null)
		{
			synchronized (lock)
			{
				store.reset();				
			}
		}
		
		notifyRecordingReset(store);
		
		return;
	}
		
	public boolean canRecord()
	{
		return isRecorder;
	}
	
	/**
	 * False unless this is a recorder whose recording store reports that it is recording.
	 */
	public boolean isRecording()
	{
		if (!canRecord())
			return false;
		
		IDvrStreamStore store = getRecordingStreamStore();
		if (store == null)
			return false;
		
		return store.isRecording();
	}
	
	public boolean isRecordingPaused()
	{
		if (!canRecord())
			return false;
		
		IDvrStreamStore store = getRecordingStreamStore();
		if (store == null)
			return false;
		
		return store.isRecordingPaused();
	}
	
	/**
	 * Construction and registration run under the manager's monitor, with any exception from
	 * constructStreamStore logged as a null result; notification and init happen after the lock is
	 * released.
	 */
	protected IDvrStreamStore createStreamStore(String streamName)
	{
		IDvrStreamStore store = null;
		
		synchronized (this)
		{
			try
			{
				store =  constructStreamStore(streamName);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", -25 - -26), FileChunk.valueOf(448 / 78, ""), getContextStr(), this.streamName, e.toString()));	
			}
			
			if (store != null)
				addStreamStore(store);
		}
		
		if (store != null)
		{
			// Create listeners see the store before init runs, and init listeners after it.
			notifyDvrStreamStoreCreate(store);
			store.init();
			notifyDvrStreamStoreInit(store);
			
			if (debugMethods)
				WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.valueOf(-43 - 53, ""), FileChunk.valueOf(25 * 47, ""), getContextStr(), store));	
		}
		
		return store;
	}
	
    protected abstract IDvrStreamStore constructStreamStore(String streamName);



	/**
	 * The base class shuts down first, then the recording store, then every other registered
	 * store; the identity check keeps the recording store from being shut down twice.
	 */
	@Override
	public void shutdown()
	{
		
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.valueOf(79 + 94, ""), FileChunk.valueOf(-10 - -8, ""), getContextStr()));
		
		super.shutdown();
		
		IDvrStreamStore store= this.getRecordingStreamStore();
		
		if (store != null)
			shutdownStore(store);
		
		List<IDvrStreamStore> storesToRemove = this.getStreamStores();

		if (!storesToRemove.isEmpty())
		{
			for (IDvrStreamStore streamToRemove : storesToRemove)
			{
				if (streamToRemove != store)
					shutdownStore(streamToRemove);
			}
		}
	}
	

	/**
	 * Repeater and repeater edge managers never time out here; others shut down after no update
	 * for 60000 ms from the first check, or 300000 ms after the last update.
	 */
	@Override
	protected void checkTimeout(long currentTimeMillis) 
	{
		boolean doShutdown = false;
		if (isRepeater)
			return;
		else if (isRepeaterEdge)
			return;
		
		synchronized(timeoutLock)
		{
	        if (lastStreamUpdate == -1L)
	        {
	            // The first check with no update only records the start time; for example started
	            // at 1000, a check at 61001 with still no update triggers shutdown.
	            if (lastStreamStartTime == -1L)
	                lastStreamStartTime = currentTimeMillis;
	            else if (currentTimeMillis - lastStreamStartTime > streamStartupTimeout)
	                doShutdown = true;
	        }
	        else if (currentTimeMillis - lastStreamUpdate > streamTimeout)
	            doShutdown = true;
		}
		
		if (doShutdown)
		{
			// A manager with a recording store also removes itself as the instance's DVR recorder
			// before removing the live packetizer.
			if (recordingStore != null)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.valueOf(904 / 183, ""), Base64.insert("", 41 * 11), getContextStr()));
				appInstance.getStreams().removeDvrRecorder(streamName);
			}
				
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.valueOf(30 - -12, ""), Base64.insert("", 375 / 78), getContextStr()));
			appInstance.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
		}
	}


	
	/**
	 * Shuts the store down, unregisters it, then tells store listeners; removeStreamStore also
	 * clears the recording and default references to it.
	 */
	protected void shutdownStore(IDvrStreamStore store)
	{
		store.shutdown();
		removeStreamStore(store);
		notifyDvrStreamStoreDestroy(store);
	}
	
    

	/**
	 * Starts recording on demand if needed, rotates keys, attaches the current encryptions to the
	 * audio and video holders, and returns the recording store's result, or -1 when paused or not
	 * recording.
	 */
	public long storeChunks(int videoChunkId, DvrPacketHolder videoPackets, int audioChunkId, DvrPacketHolder audioPackets, int rolloverId, DvrPacketHolder rolloverPackets)
	{		
    	touch();
		
		if (isRecordingPaused())
			return -1;
	
		// The first chunks arriving while not recording start a recording; if that fails the call
		// returns -1.
		if (!isRecording())
			startRecording();
		
		if (!isRecording())
			return -1;
		
		IDvrStreamStore recordingStore = this.getRecordingStreamStore();
		if (recordingStore == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", 52 - 39), FileChunk.valueOf(119 + 33, ""), getContextStr()));
			return -1;
		}
		
		
		// rotate encryption keys
		nextChunkId++;
		// Rotation runs once per call with the incremented counter, before the encryption list is
		// read, so the list holds the keys for this group.
		rotateEncryptionKeys(nextChunkId);
		List<IDvrEncryptionInfo> encryptions = this.getCurrentEncryptions();
		
		
		// Rollover packets are passed on without the encryption list.
		if (audioPackets != null)
			audioPackets.addEncryptions(encryptions);
		
		
		if (videoPackets != null)
		{
			videoPackets.addEncryptions(encryptions);
		}
		
		return recordingStore.storeChunks(videoChunkId, videoPackets, audioChunkId, audioPackets, rolloverId, rolloverPackets);
	}


	/**
	 * Same flow as storeChunks for a metadata packet, returning false instead of -1.
	 */
	public boolean storeOnMetadata(long tcInMillis, long tcInMillisUtc, AMFPacket dataPacket)
	{
    	touch();
		
		if (isRecordingPaused())
			return false;
	
		// A null packet is rejected before the on-demand start, so it never begins a recording.
		if (dataPacket == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.valueOf(-17 - -63, ""), Base64.insert("", 85 - 63), FileChunk.valueOf(1033 / 162, ""), getContextStr()));
			return false;
		}
			
		if (!isRecording())
			startRecording();
		
		if (!isRecording())
			return false;
		
		IDvrStreamStore recordingStore = this.getRecordingStreamStore();
		if (recordingStore == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.valueOf(6 - -64, ""), Base64.insert("", 99 + 45), FileChunk.valueOf(-31 - -21, ""), getContextStr()));
			return false;
		}
		
		return recordingStore.storeOnMetadata(tcInMillis,tcInMillisUtc,dataPacket);
	}

	///// IDVRRecording
	public void addDvrRecordingListener(IDvrRecordingListener listener)
	{

		// Each listener list is locked for add and remove; a listener added twice is called twice.
		synchronized(dvrRecordingListeners)
		{
			this.dvrRecordingListeners.add(listener);
		}
	}
	
	public void removeDvrRecordingListener(IDvrRecordingListener listener)
	{
		synchronized(dvrRecordingListeners)
		{
			this.dvrRecordingListeners.remove(listener);
		}
	}
	
	/**
	 * Snapshot taken under the list's lock so notification can run without it.
	 */
	private final ArrayList<IDvrRecordingListener> copyRecordingListeners()
	{
		synchronized(dvrRecordingListeners)
		{
			return new ArrayList<IDvrRecordingListener>(dvrRecordingListeners);
		}
	}
	
	/**
	 * Calls listeners in registration order on a snapshot; an exception from one listener
	 * propagates and skips the rest.
	 */
	protected void notifyRecordingStarted(IDvrStreamStore stream)
	{
		
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.valueOf(41 * 5, ""), getContextStr(), stream));
		
		ArrayList<IDvrRecordingListener> listeners = this.copyRecordingListeners();
		for (IDvrRecordingListener listener : listeners)
		{
			listener.recordingStarted(stream);
		}
	
		return;
	}
	
	protected void notifyRecordingPaused(IDvrStreamStore stream)
	{
		
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.valueOf(29 * 13, ""), getContextStr(), stream));
		
		ArrayList<IDvrRecordingListener> listeners = copyRecordingListeners();
		for (IDvrRecordingListener listener : listeners)
		{
			listener.recordingPaused(stream);
		}
		
		return;
	}
	
	protected void notifyRecordingResumed(IDvrStreamStore stream)
	{

		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.valueOf(346 / 66, ""), getContextStr(), stream));
		
		ArrayList<IDvrRecordingListener> listeners = copyRecordingListeners();
		for (IDvrRecordingListener listener : listeners)
		{
			listener.recordingResumed(stream);
		}
		
		return;
	}

	
	protected void notifyRecordingReset(IDvrStreamStore stream)
	{

		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.insert("", 24 - 14), getContextStr(), stream));
		
		ArrayList<IDvrRecordingListener> listeners = copyRecordingListeners();
		for (IDvrRecordingListener listener : listeners)
		{
			listener.recordingReset(stream);
		}
		
		return;
	}

	
	protected void notifyRecordingStopped(IDvrStreamStore stream)
	{

		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.insert("", 17 - -2), getContextStr(), stream));
		
		ArrayList<IDvrRecordingListener> listeners = copyRecordingListeners();
		for (IDvrRecordingListener listener : listeners)
		{
			listener.recordingStopped(stream);
		}
		
		return;
	}
	
	/**
	 * Passes the original and new absolute timecodes and the time map record unchanged to every
	 * recording listener.
	 */
	public void notifyTimeReset(IDvrStreamStore stream, long originalAbsoluteTcInMillis, long newAbsoluteTcInMillis,TimeMapRecord timeMapRecord)
	{

		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.valueOf(29 + 29, ""), getContextStr(), newAbsoluteTcInMillis, originalAbsoluteTcInMillis, timeMapRecord));
		
		ArrayList<IDvrRecordingListener> listeners = copyRecordingListeners();
		for (IDvrRecordingListener listener : listeners)
		{
			listener.timeReset(stream,originalAbsoluteTcInMillis,newAbsoluteTcInMillis,timeMapRecord);
		}
		
		return;
	}
	
	////////// IDVRSTORELISTENER
	
	public void addDvrStoreListener(IDvrStoreListener listener)
	{
		synchronized(dvrStoreListeners)
		{
			dvrStoreListeners.add(listener);
		}
	}
	
	public void removeDvrStoreListener(IDvrStoreListener listener)
	{
		synchronized(dvrStoreListeners)
		{
			dvrStoreListeners.remove(listener);
		}
	}
	
	public void notifyDvrStreamStoreCreate(IDvrStreamStore dvrStream)
	{

		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(logClass).info(Base64.insert("", 743 / 107) + dvrStream);
		
		// Store notifications use the same snapshot pattern as the recording ones.
		ArrayList<IDvrStoreListener> listeners = copyStoreListeners();
		for (IDvrStoreListener listener : listeners)
		{
			listener.dvrStreamStoreCreate(dvrStream);
		}
		
		return;
	}
		
	public void notifyDvrStreamStoreInit(IDvrStreamStore dvrStream)
	{

		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(logClass).info(Base64.insert("", 5 * 23) + dvrStream);
		
		ArrayList<IDvrStoreListener> listeners = copyStoreListeners();
		for (IDvrStoreListener listener : listeners)
		{
			listener.dvrStreamStoreInit(dvrStream);
		}
		
		return;
	}
		
	public void notifyDvrStreamStoreDestroy(IDvrStreamStore dvrStream)
	{

		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(logClass).info(Base64.insert("", 1171 / 191) + dvrStream);
		
		ArrayList<IDvrStoreListener> listeners = copyStoreListeners();
		for (IDvrStoreListener listener : listeners)
		{
			listener.dvrStreamStoreDestroy(dvrStream);
		}
		
		return;
	}
	
   
	public void notifyDvrStreamStoreLoaded(IDvrStreamStore dvrStream)
	{

		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(logClass).info(FileChunk.valueOf(9 * 23, "") + dvrStream);
		
		ArrayList<IDvrStoreListener> listeners = copyStoreListeners();
		for (IDvrStoreListener listener : listeners)
		{
			// Loaded listeners also receive this manager, unlike the other store callbacks.
			listener.dvrStreamStorageLoaded(this,dvrStream);
		}
		
		return;
	}
	
	public void notifyDvrStreamStorageDeleted(IDvrStreamStore dvrStream, IDvrFileSystem fileSystem,boolean success)
	{

		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(logClass).info(Base64.insert("", 852 / 136) + success + FileChunk.valueOf(985 / 191, "") + dvrStream + FileChunk.valueOf(63 * 5, "") + fileSystem);
		
    	ArrayList<IDvrStoreListener> listeners = copyStoreListeners();
		for (IDvrStoreListener listener : listeners)
		{
			// success reports the outcome of the folder deletion together with the file system it
			// targeted.
			listener.dvrStreamStorageDeleted(dvrStream, fileSystem, success);
		}
		
		return;
	}
	
	private final ArrayList<IDvrStoreListener> copyStoreListeners()
	{
		synchronized(dvrStoreListeners)
		{
			return new ArrayList<IDvrStoreListener>(dvrStoreListeners);
		}
	}
	
	////// IDVRSTREAMMANAGER

	@Override
	public IApplicationInstance getApplicationInstance()
	{
		return appInstance;
	}
	
	@Override
	public WMSProperties getProperties()
	{
		return properties;
	}

	
	public int getDvrStorageWindowSeconds()
	{
		return this.dvrWindowSeconds;
	}
	
	public int getMinimumAvailableChunks()
	{
		return this.dvrMinimumAvailableChunks;
	}
	
	
	public String getArchiveStrategy() 
	{
		return this.archiveStrategy;
	}


	public String getDvrStorageDir()
	{
		return dvrStorageDirectory;
	}
	
	public IDvrStreamVersionHandler getStreamVersionHandler() 
	{
		return streamVersionHandler;
	}
	
	public void setStreamVersionHandler(IDvrStreamVersionHandler streamVersionHandler) 
	{
		this.streamVersionHandler = streamVersionHandler;
	}

	public String getChunkReaderClass()
	{
		return chunkReaderClass;
	}
	
	public String getChunkWriterClass()
	{
		return chunkWriterClass;
	}
	
	public String getDvrFileSystemClass()
	{
		return dvrFileSystemClass;
	}
	
	////// REPEATER FUNCTIONS ///////////
	
	@Override
	public void startStream(IMediaStream stream)
	{
		super.startStream(stream);
	}
	
	/**
	 * Does nothing with the packet.
	 */
	@Override
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
	}
	
	@Override
	public void internalStartStream(IMediaStream stream)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.insert("", 758 / 251), Base64.insert("", -45 - -3), getContextStr(), stream.getName()));
	}
	
	@Override
	public void internalHandlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		// Packets reaching this manager only record activity through touch().
		touch();
	}

	
	/**
	 * Returns the sequence of the newest holder, or -1 when none has been appended yet.
	 */
	@Override
	public long getRepeaterLastSeqence()
	{
		long lastSequence = -1;
		synchronized(lock)
		{
			int size = repeaterHolders.size();
			if (size > 0)
				lastSequence = repeaterHolders.get(size - 1).getSequence();
		}
		
		return lastSequence;
	}
	
	public void addRepeaterHeartBeatItem()
	{
		touch();
		
		synchronized(lock)
		{
			// Heartbeats consume a sequence number like any other event, keeping the list
			// consecutive.
			DvrRepeaterHolder item = DvrRepeaterHolder.createRepeaterMessage(repeaterSequence, Base64.insert("", 35 * 19));
			repeaterSequence++;
			
			if (debugRepeater)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.insert("", 35 * 51), FileChunk.valueOf(61 * 37, ""), getContextStr(), item));
			
			repeaterHolders.add(item);
		}
	}
	
	/**
	 * Applies a state change to the matching store, updating the live flag on repeater stores, and
	 * appends a holder for it even when no store matches.
	 */
	public void stateChange(String streamName, DvrStreamStoreState state)
	{
		touch();
		
		if (debugRepeater)
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.valueOf(13 - 34, ""), Base64.insert("", -30 - 55), getContextStr(), streamName, state));
		
		if (state == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.valueOf(-1 - -57, ""), Base64.insert("", 895 / 196), getContextStr()));
			return;
		}

		if (streamName == null)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.valueOf(63 + 18, ""), Base64.insert("", 860 / 162), getContextStr(), streamName));
			return;
		}
		
		synchronized(lock)
		{
			IDvrStreamStore streamStore = this.getStreamStore(streamName);
			if (streamStore == null)
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", 469 / 85), FileChunk.valueOf(23 * 51, ""), getContextStr(), streamName));
			else if (streamStore != null && state != null)
			{
				if (streamStore instanceof DvrRepeaterStreamStore)
				{
					((DvrRepeaterStreamStore)streamStore).setIsLive(state.isLive());
				}
			}
	
			DvrRepeaterHolder item = new DvrRepeaterHolder(7,repeaterSequence,streamName,state);
			repeaterSequence++;
			
			if (debugRepeater)
				WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.valueOf(41 * 63, ""), FileChunk.valueOf(7 * 45, ""), getContextStr(), item));
			
			repeaterHolders.add(item);
		}
	}
	
	/**
	 * Creates a missing store as playable, recordable only for a recorder, and makes it the
	 * default streaming store if there is none; an existing store is reset instead.
	 */
	public void initialManifest(String streamName, IDvrManifest dvrManifest)
	{

		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.insert("", 11 + 18), Base64.insert("", 13 - 9), getContextStr(), isRepeater));
		
		touch();
		
		synchronized(lock)
		{
			IDvrStreamStore streamStore = this.getStreamStore(streamName);
			if (streamStore == null)
			{
				streamStore = this.createStreamStore(streamName);
				
				streamStore.setCanRecord(this.isRecorder);
				streamStore.setCanPlay(true);
				
				if (this.getDefaultStreamingStore() == null)
					this.setDefaultStreamingStore(streamStore);
			}
			else
			{
				streamStore.reset();
			}

			// The holder carries the manifest itself, using the same first argument as the first
			// holder built in getInitialRepeaterItems.
			DvrRepeaterHolder item = new DvrRepeaterHolder(4,repeaterSequence,streamName,dvrManifest);
			repeaterSequence++;
			
			if (debugRepeater)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.insert("", 36 + 43), Base64.insert("", 43 - 26), getContextStr(), item));
			
			repeaterHolders.add(item);
		}
		
	}
	
	/**
	 * Marks a DvrStreamStoreBase as having its manifest loaded, then appends an end holder; other
	 * store types only get the holder.
	 */
	public void initialManifestEnd(String streamName)
	{

		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.insert("", -48 - 1), FileChunk.valueOf(20 - -36, ""), getContextStr(), isRepeater));
		
		touch();
		
		synchronized(lock)
		{
			IDvrStreamStore streamStore = this.getStreamStore(streamName);
			
			if (streamStore instanceof DvrStreamStoreBase)
				((DvrStreamStoreBase)streamStore).isManifestLoaded = true;
			
			DvrRepeaterHolder item = new DvrRepeaterHolder(8,repeaterSequence,streamName);
			repeaterSequence++;
			
			if (debugRepeater)
				WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.valueOf(20 - -6, ""), Base64.insert("", 56 - -12), getContextStr(), item));
			
			repeaterHolders.add(item);
		}
	
	}

	/**
	 * Builds the startup list for a new repeater consumer from the default streaming store: a
	 * manifest holder, entries from six getRecordedEntries queries in a fixed order, a state
	 * holder and an end holder.
	 */
	public void getInitialRepeaterItems(List<DvrRepeaterHolder> initPackets)
	{
		IDvrStreamStore primaryStore = getDefaultStreamingStore();
		if (primaryStore == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.valueOf(31 * 7, ""), FileChunk.valueOf(33 * 9, ""), getContextStr(), primaryStore));
			return;
		}
		
		IDvrManifest dvrManifest = primaryStore.getManifest();

		// Every holder built here carries the current last sequence, which is -1 before any
		// repeater event.
		long sequence = getRepeaterLastSeqence();
		
		if (debugRepeater)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.valueOf(79 - 75, ""), Base64.insert("", 39 * 53), getContextStr()));
			DvrManifestDebugUtils.dumpManifest(String.format(Base64.insert("", -1 - -49), getContextStr()),dvrManifest);
		}

		String streamName = primaryStore.getStreamName();

		DvrRepeaterHolder repeaterHolder = new DvrRepeaterHolder(4,sequence,streamName,dvrManifest);

		initPackets.add(repeaterHolder);
		
		List<DvrManifestEntry> entries;
		
		// The queries run in this order, and entries are appended in the same order.
		entries = dvrManifest.getRecordedEntries(999);
		DvrRepeaterHolder.addEntriesToRepeaterHolders(streamName,sequence,initPackets, entries);
		
		entries = dvrManifest.getRecordedEntries(0);
		DvrRepeaterHolder.addEntriesToRepeaterHolders(streamName,sequence,initPackets, entries);
		
		entries = dvrManifest.getRecordedEntries(998);
		DvrRepeaterHolder.addEntriesToRepeaterHolders(streamName,sequence,initPackets, entries);
		
		entries = dvrManifest.getRecordedEntries(8);
		DvrRepeaterHolder.addEntriesToRepeaterHolders(streamName,sequence,initPackets, entries);
		
		entries = dvrManifest.getRecordedEntries(9);
		DvrRepeaterHolder.addEntriesToRepeaterHolders(streamName,sequence,initPackets, entries);

		entries = dvrManifest.getRecordedEntries(18);
		DvrRepeaterHolder.addEntriesToRepeaterHolders(streamName,sequence,initPackets, entries);
	
		// State is captured from the store at this moment, using the same first holder argument as
		// stateChange.
		DvrStreamStoreState state = new DvrStreamStoreState(primaryStore.isRecording(),primaryStore.isRecordingPaused(),primaryStore.isLive(),primaryStore.canRecord(),primaryStore.canPlay());
		DvrRepeaterHolder stateChangeHolder = new DvrRepeaterHolder(7,sequence,streamName,state);
		initPackets.add(stateChangeHolder);
		
		DvrRepeaterHolder manifestEndHolder = new DvrRepeaterHolder(8,sequence,streamName);
		initPackets.add(manifestEndHolder);
	}


	/**
	 * Ignores a null or empty range group and a null name; otherwise purges the matching store's
	 * entries and appends a holder even when no store matches.
	 */
	public void purgeManifestEntries(String streamName, DvrManifestEntryRangeGroup rangeGroup)
	{

		touch();
		
		if (debugRepeater)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.insert("", 424 / 81), FileChunk.valueOf(76 - 34, ""), getContextStr(), streamName));
		
		if (rangeGroup == null || rangeGroup.isEmpty())
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.valueOf(94 + 15, ""), FileChunk.valueOf(21 + 39, ""), getContextStr()));
			return;
		}
		
    	if (streamName == null)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.insert("", 28 + 14), Base64.insert("", 1477 / 213), getContextStr(), streamName));
			return;
		}
  
		synchronized(lock)
		{
			IDvrStreamStore streamStore = this.getStreamStore(streamName);
			if (streamStore == null)
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", 69 + 108), FileChunk.valueOf(35 * 33, ""), getContextStr(), streamName));
			else
				streamStore.purgeEntries(rangeGroup);
			
			DvrRepeaterHolder item = new DvrRepeaterHolder(6,repeaterSequence,streamName,rangeGroup);
			repeaterSequence++;
			
			if (debugRepeater)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.insert("", -43 - -35), Base64.insert("", 99 + 39), getContextStr(), item));
			
			repeaterHolders.add(item);
		}
	}

	/**
	 * Same flow as purgeManifestEntries, for new entries.
	 */
	public void addManifestEntries(String streamName, List<DvrManifestEntry> dvrManifestEntries)
	{

		touch();
		
		if (debugRepeater)
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.valueOf(17 * 47, ""), Base64.insert("", 167 / 42), getContextStr(), streamName, dvrManifestEntries));
		
		if (dvrManifestEntries == null || dvrManifestEntries.isEmpty())
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", 41 * 57), Base64.insert("", 25 - 13), getContextStr()));
			return;
		}
		
    	if (streamName == null)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.valueOf(282 / 49, ""), Base64.insert("", -55 - -11), getContextStr(), streamName));
			return;
		}
  
		synchronized(lock)
		{
			IDvrStreamStore streamStore = this.getStreamStore(streamName);
			if (streamStore == null)
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.valueOf(19 * 25, ""), Base64.insert("", 7 - -39), getContextStr(), streamName));
			else
				streamStore.addManifestEntries(dvrManifestEntries);

			DvrRepeaterHolder item = new DvrRepeaterHolder(5,repeaterSequence,streamName,dvrManifestEntries);
			repeaterSequence++;
			
			if (debugRepeater)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.insert("", 5 * 57), Base64.insert("", 77 - 3), getContextStr(), item));
			
			repeaterHolders.add(item);
		}
		
	}
	

	/**
	 * A negative sequence copies every holder; otherwise it copies from the holder with that
	 * sequence to the end, found by subtracting the first holder's sequence.
	 */
	public void getRepeaterItemsDvr(List<DvrRepeaterHolder> items, long sequence)
	{
		synchronized(lock)
		{

			if (sequence < 0)
			{
				if (debugRepeater)
				{
					for (DvrRepeaterHolder holder : repeaterHolders)
					{
						WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.insert("", 359 / 64), getContextStr(), holder));
					}
				}
				
				// add the whole list
				items.addAll(repeaterHolders);
			}
			else
			{
				int itemsSize = repeaterHolders.size();
				if (itemsSize > 0)
				{
					DvrRepeaterHolder firstItem = repeaterHolders.get(0);
					// For example, with the first holder at 10 and a request for 13, the index is
					// 3 and holders 13 onward are returned; a request below 10 gives a negative
					// index and nothing, and one past the end gives an empty loop.
					int index = (int)(sequence - firstItem.getSequence());
					
					if (index >= 0)
					{
						for(int i=index;i<itemsSize;i++)
						{
							DvrRepeaterHolder holder = repeaterHolders.get(i);
							if (debugRepeater)
								WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.insert("", 77 + 16), getContextStr(), holder));
							
							items.add(holder);
						}
					}
				}
			}
		}
	}
	
	protected void touch()
	{
		touch(System.currentTimeMillis());
	}

    public DvrBaseEncryptionInfoDelegate getEncryptionDelegate()
    {
        return encryptionDelegate;
    }

    ///////// Encryption stuff
    
	public String getEncryptionRepeaterSharedSecret()
	{
		return dvrEncryptionRepeaterSharedSecret;
	}

	/**
	 * New list on each call, Cupertino info first and then PlayReady, holding only those present.
	 */
	protected List<IDvrEncryptionInfo> getCurrentEncryptions()
	{
		List<IDvrEncryptionInfo> encs = new ArrayList<IDvrEncryptionInfo>();
		
		if (cupertinoEncInfo != null)
		    encs.add(cupertinoEncInfo);
		
		if (playReadyKeyInfo != null)
		    encs.add(playReadyKeyInfo);
		
		return encs;
	}
	
	protected void initEncryption()
	{
		initCupertinoEncryption();
		initPlayReadyEncryption();
	}
	
	/**
	 * Only the Cupertino key rotates; the PlayReady key info stays as set by
	 * initPlayReadyEncryption.
	 */
	protected void rotateEncryptionKeys(long chunkId)
	{
		rotateCupertinoEncryptionKey(chunkId);
	}
	
	protected boolean hasEncryption()
	{
		// Cupertino counts as configured from its settings alone, even when no key object was
		// obtained.
		return hasCupertinoEncryption() || hasPlayReadyEncryption();
	}
	
	/**
	 * Picks one of three sources: the module callback when API based, a key from the HTTP streamer
	 * context plus a URL built from the base URL, or the existing Cupertino settings for the
	 * stream.
	 */
	private final void initCupertinoEncryption()
	{
		if (cupertinoEncryptionAPIBased)
		{
			CupertinoEncInfo cupertinoEncInfo = new CupertinoEncInfo();
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, cupertinoEncInfo, -1, 1);
			
			synchronized(encLock)
			{
				// The callback fills a new object, which is kept only if it reports itself valid.
				if (cupertinoEncInfo.isValid())
				{
					cupertinoEncInfo.setEncMethodIfNotSet();
					this.cupertinoEncInfo = cupertinoEncInfo;
				}		
			}
		}
		else
		{
			if (cupertinoEncryptionBaseURL != null)
			{
				// No key bytes means no encryption info is set on this path.
				byte[] keyBytes = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
				if (keyBytes != null)
				{
					appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateLive(appInstance, streamName, keyBytes);
					String baseURL = cupertinoEncryptionBaseURL;
					if (!baseURL.endsWith(""))
						baseURL += "";
					// The key URL is built from the base URL, the application name, the instance
					// name and the URL-encoded stream name.
					String encURL = baseURL+appInstance.getApplication().getName()+""+appInstance.getName()+""+HTTPStreamerUtils.urlEncode(streamName)+FileChunk.valueOf(666 / 98, "");
					synchronized(encLock)
					{
						// The key is stored both as a hex string and as raw bytes, and marked
						// internal.
						this.cupertinoEncInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(keyBytes),keyBytes,encURL);
						this.cupertinoEncInfo.setInternal(true);
					}
				}
			}
			else
			{
				CupertinoEncInfo cupertinoEncInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);
				if (cupertinoEncInfo != null)
				{
					synchronized(encLock)
					{
						this.cupertinoEncInfo = cupertinoEncInfo;
					}
				}
			}
		}
		
		// Reads the chosen info under the lock once, for logging only.
		CupertinoEncInfo encInfo = null;
		synchronized(encLock)
		{
			encInfo = this.cupertinoEncInfo;
		}
		
		if (encInfo != null)
		{
			// Only the key text from index 28 onward is logged, which for a 32-character hex key
			// is its last 4 characters.
			if (encInfo.getEncKey() != null && encInfo.getEncUrl() != null)
	        	WMSLoggerFactory.getLogger(logClass).info(FileChunk.valueOf(707 / 147, "")+getContextStr()+Base64.insert("", 6 - -1)+encInfo.getEncKey().substring(32-4)+Base64.insert("", 35 * 31)+encInfo.getEncUrl());
			else if (encInfo.getEncMethod() == 100 || encInfo.getEncMethod() == 101)
	        	WMSLoggerFactory.getLogger(logClass).info(Base64.insert("", 45 * 13)+getContextStr()+FileChunk.valueOf(11 + 11, "")+CupertinoEncInfo.encMethodToString(encInfo.getEncMethod()));
		}
	}
    
	/**
	 * Used only in API-based mode: the callback works on a copy made under the lock, and the copy
	 * is adopted only if valid and different from the current info.
	 */
	private final void rotateCupertinoEncryptionKey(long chunkId)
    {
		if (cupertinoEncryptionAPIBased)
		{
			CupertinoEncInfo cupertinoEncInfo;
			synchronized(encLock)
			{
				// Cloning keeps the callback's changes off the live object until they have been
				// validated.
				if (this.cupertinoEncInfo == null)
					cupertinoEncInfo = new CupertinoEncInfo();
				else
					cupertinoEncInfo = this.cupertinoEncInfo.clone();
			}
			
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, cupertinoEncInfo, chunkId, 3);
			
			synchronized(encLock)
			{
				if (cupertinoEncInfo.isValid())
				{
					cupertinoEncInfo.setEncMethodIfNotSet();
					boolean changed = !cupertinoEncInfo.equals(this.cupertinoEncInfo);
					if (changed)
					{
						this.cupertinoEncInfo = cupertinoEncInfo;
					}		
				}
			}
		}
    }
    
    
	/**
	 * Starts from any existing PlayReady info for the stream, or an empty one, lets the module
	 * callback fill it, and keeps it only if it is complete.
	 */
	private final void initPlayReadyEncryption()
	{
		PlayReadyKeyInfo playReadyKeyInfo = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance, streamName);
		
		if (playReadyKeyInfo == null)
			playReadyKeyInfo = new PlayReadyKeyInfo();
		
		appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, playReadyKeyInfo);
		
		if (!playReadyKeyInfo.isComplete())
			playReadyKeyInfo = null;
		
		if (playReadyKeyInfo != null)
		{
		    this.playReadyKeyInfo = playReadyKeyInfo;
		    WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.insert("", 27 * 9)+getContextStr()+Base64.insert("", 27 * 61)+PlayReadyUtils.algorithmIdToString(playReadyKeyInfo.getAlgorithmId())+FileChunk.valueOf(1050 / 216, "")+playReadyKeyInfo.getKeyIdAsString());
		}
	}
	
    protected boolean hasPlayReadyEncryption()
    {
        return playReadyKeyInfo != null;
    }
	
	protected boolean hasCupertinoEncryption()
	{
		// True for API mode or a configured base URL even when cupertinoEncInfo is still null.
		return cupertinoEncryptionAPIBased || cupertinoEncryptionBaseURL != null || cupertinoEncInfo != null;
	}
	
	@Override
	public String toString()
	{
		return String.format(FileChunk.valueOf(25 * 3, ""), FileChunk.valueOf(63 * 55, ""), streamName, streamingStore, recordingStore, streams, nextVersion);
	}

}
