/*
 * Keeps the DVR recording of one stream. After init wires up properties, storage, chunk cache,
 * packet converter, purge controller, chunker, manifest and time mapper in that order, storeChunks
 * turns each batch of audio, video and data packet holders into stored chunk artifacts and
 * manifest entries, which it passes to the stream manager. A time mapper converts publisher
 * timecodes to a continuous DVR timeline, and a reset record is written whenever incoming
 * timecodes stray from the ones expected after the previous chunk. Reads find a manifest chunk
 * entry, then try the memory cache, the subclass store, an optional media cache and finally
 * repeater origins. Store, retrieve, purge and init lock on the store itself, while the listener
 * list has its own lock.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.impl.DvrChunkUtcDelegateFactory;
import com.lanteza.wms.dvr.impl.DvrDebugUtils;
import com.lanteza.wms.dvr.impl.DvrMemoryCacheFactory;
import com.lanteza.wms.dvr.impl.DvrPacketConverter;
import com.lanteza.wms.dvr.impl.HTTPDvrRawChunkReader;
import com.lanteza.wms.dvr.io.DvrChunkWriterUtils;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRawChunkBlock;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRawChunksHolder;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;

/**
 * Subclasses supply storage setup, purge control, manifest creation, reading chunks from their own
 * store and artifact removal; everything else in the chunk pipeline lives here.
 */
public abstract class DvrStreamStoreBase implements IDvrStreamStore
{
	/**
	 * Every log call in the class gets its logger through this class object.
	 */
	private static final Class<DvrStreamStoreBase> loggerClass = DvrStreamStoreBase.class;
	/**
	 * Set in initProperties; gates the info line that logState writes after each recording state
	 * change.
	 */
	private boolean stateChangeLogging=false;
	/**
	 * When true, every chunk lookup and every successful retrieval source is logged at info level.
	 */
	private boolean chunkRetrievalLogging=false;
	/**
	 * When true, retrieveChunk logs a warning, plus the first and last recorded entries of that
	 * type, each time every source fails.
	 */
	private boolean failedRetrievalLogging=false;
	
	/**
	 * Created by initPacketConverter during init; while it is null, the store methods get no chunk
	 * and return null after a warning.
	 */
	protected IDvrPacketConverter packetConverter;
	/**
	 * Built at the end of init from the manifest's latest DVR time, so it is null before init;
	 * resetTimeMap tolerates that, while storeChunks expects it to be set.
	 */
	private DvrTimeMapper timeMapper;
	
	// end-to-end chunk validation properties
	protected int allowableAVPacketDelta = 2000; // ms. difference max allowable between audio and video packet time codes
	/**
	 * Example: a 130000 ms video or audio duration exceeds the 120000 ms default, and the whole
	 * chunk set is rejected.
	 */
	protected int allowableMaximumChunkDuration = 1000*120; // ms. chunk duration longer than this value is considered invalid 
	protected boolean logInvalidChunkDetails = false; // enable this property to log details of invalid chunks
	/**
	 * Caps how many rejected chunk sets are logged in detail; a value of 0 removes the cap, as the
	 * check in storeChunks shows.
	 */
	protected int maxInvalidChunksLogged = 10;
	/**
	 * Counts rejected chunk sets logged so far; nothing in this class resets it, so the cap holds
	 * for the store's lifetime.
	 */
	protected int numInvalidChunksLogged = 0;
	protected boolean logValidChunkDetails = false; // enable this property to log details of valid chunks
	/**
	 * Same cap as for invalid chunks but for accepted ones; 0 again means unlimited.
	 */
	protected int maxValidChunksLogged = 10;
	/**
	 * Counts accepted chunk sets logged in detail; never reset here.
	 */
	protected int numValidChunksLogged = 0;

	// Time Mapper related properties
	protected int packetDeltaToTriggerTimeReset=200;// when what is expected by dvr store does not match what the publisher sends with respect to packet time
	/**
	 * A forced time reset also notifies the manager only when the gap exceeds this value too.
	 * Example: trigger 200, notify 500, a 300 ms gap remaps time without notifying; with both at
	 * the default 200, every forced reset notifies.
	 */
	protected int packetDeltaToNotify=200; // (used for debugging time reset)
	/**
	 * 30 * 60 * 60 = 108000 seconds; initProperties may replace it with a configured long.
	 */
	protected long maxRecordingLengthSeconds = 30*60*60; // default 30 hours calculated in seconds
	// allows control of UTC DVR time assignment
	protected IDvrChunkUtcDelegate utcDelegate = null;
	
	
	/**
	 * Holds the store's own settings; initProperties layers them over the manager's properties, so
	 * values set here before init win.
	 */
	protected WMSProperties properties = new WMSProperties();
	
	// dvr components
	protected String streamName;
	/**
	 * Created by the subclass in createManifest. Null-checked by most readers, but setCanRecord,
	 * setCanPlay, setHasEncryption and getClosestStartTime call it directly, so they need init to
	 * have run.
	 */
	protected IDvrManifest manifest;
	/**
	 * 600 seconds groups chunks into ten-minute containers; initProperties reads the configured
	 * value before init builds the chunker with it.
	 */
	protected int chunkGroupingSeconds = 600;
	/**
	 * Always replaced in initProperties, whose default is an empty string, before initChunkCaching
	 * passes it to the cache factory.
	 */
	protected String chunkMemoryCacheClass=FileChunk.valueOf(556 / 104, "");
	protected String purgeControlClass = Base64.insert("", 33 * 41);
	/**
	 * Set by the subclass through initPurgeController; changeCurrentTime skips purge tracking
	 * while it is null.
	 */
	protected IDvrPurgeController purgeController;
	/**
	 * Built in init after the properties are read; createChunkArtifact asks it for the group
	 * container of each chunk's DVR time.
	 */
	protected DvrArtifactChunker chunker;
	/**
	 * Read by createChunkArtifact and getFileSystem; nothing in this class assigns it, so it must
	 * be in place before any chunk is stored.
	 */
	protected IDvrFileSystem fileSystem;
	// recording state
	protected boolean canRecord = true;
	/**
	 * Only stored, refreshed in the manifest and reported here; reads in this class do not check
	 * it.
	 */
	protected boolean canPlay = true;
	protected boolean hasEncryption = false;
	protected boolean isRecordingPaused = false;
	/**
	 * startRecording sets this together with isLive, and stopRecording clears both, so the two
	 * move in step.
	 */
	protected boolean isRecording = false;
	protected boolean isLive = false;
	/**
	 * Only read by isLoaded and toString; nothing in this class sets it.
	 */
	protected boolean isManifestLoaded = false;
	// ids and logging helpers
	protected String contextString = "";
	/**
	 * Guarded by its own monitor rather than the store's, so listener changes never wait on a
	 * chunk store or purge in progress.
	 */
	protected List<IDvrStoreChunkListener> dvrChunkListeners = new ArrayList<IDvrStoreChunkListener>();
	// tracking
	protected long vNextExpectedPacketTime = -1;
	/**
	 * Audio counterpart of the video expectation, with the same -1 meaning.
	 */
	protected long aNextExpectedPacketTime = -1;
	// caching
	protected IDvrChunkMemoryCache chunkCache;
	/**
	 * Source of inherited properties, the application instance and context string, and the
	 * receiver of state changes, manifest entries and time reset notices.
	 */
	protected IDvrStreamManager dvrManager;
	/**
	 * Origin URL for repeater and media cache lookups, taken from the DVR application context with
	 * the application instance's origin URL as fallback.
	 */
	protected String repeaterChunkOriginUrl;
	/**
	 * Set once the first repeater failure is logged and never cleared here, so that warning
	 * appears at most once per store.
	 */
	private boolean repeaterFailureLogged = false;
	/**
	 * Media cache counterpart of the repeater flag; also logged at most once per store.
	 */
	private boolean mediaCacheFailureLogged = false;
	/**
	 * In determineUtcTimes, true with audio present makes audio the UTC reference; otherwise video
	 * is.
	 */
	private boolean useVideoTimebase=true;
	/**
	 * When true, determineUtcTimes uses the UTC time carried by the first packet of a holder
	 * instead of the holder's own UTC timecode.
	 */
	private boolean useAmfUtcTime=false;
	/**
	 * When false, retrieveChunk skips the media cache step entirely.
	 */
	private boolean mediaCacheEnabled=false;
	/**
	 * Class name handed to RandomAccessReaderFactory for media cache reads; a configured value
	 * replaces this default.
	 */
	private String mediaCacheReaderClass=Base64.insert("", 22 + 97);
    protected IDvrManifestPersister manifestWriter;
    /**
     * Read from properties in initProperties; the class keeps it for later use.
     */
    protected String manifestPersisterClass;
    
	// random string names
	String cupertinoMediaName = Base64.insert("", 728 / 215);
	/**
	 * Empty unless smooth packaging is enabled, in which case it becomes a prefix plus eight
	 * random characters.
	 */
	String smoothRandomString = "";
	/**
	 * Empty unless the third packaging type is enabled; filled the same way as the other two
	 * names.
	 */
	String sanJoseRandomString = "";
	/**
	 * Taken from the manager's storage window and then overridden by a store property if one is
	 * set.
	 */
	protected int dvrWindowSeconds = 0;

	// ************************************************************************
	// BEGIN: dvr component initialization
	// ************************************************************************

	public DvrStreamStoreBase(IDvrStreamManager dvrManager, String streamName)
	{
		// Only references are kept here; every call on the manager waits until init.
		this.dvrManager = dvrManager;
		this.streamName = streamName;
	}

	/**
	 * Runs the whole setup under the store's lock so concurrent callers that also lock the store
	 * never see a half-built one. The order matters: properties first, because grouping seconds
	 * and the cache class come from them, and the manifest before the time mapper, which starts at
	 * the manifest's latest DVR time.
	 */
	public void init()
	{
		synchronized(this) {
			// Built first because logState and the property summary below log with it.
			contextString = dvrManager.getContextStr()+""+streamName;
			
			logState(FileChunk.valueOf(20 + 37, ""));
			
			// Must precede cache creation and chunker construction, which read values this sets.
			initProperties();
			initializeStorageSystem();
			initChunkCaching();
			initPacketConverter();
			initPurgeController();
			// Uses the grouping seconds just read, so changing the property after init has no
			// effect on the chunker.
			this.chunker = new DvrArtifactChunker(this, chunkGroupingSeconds);
			createManifest();
			// Returns 0 when the manifest has no channel 8 or 9 yet, so a fresh store maps its
			// first chunk to DVR time 0; an existing manifest continues from its latest channel
			// time.
			long dvrTime = getNextDvrTimeFromManifest();
			this.timeMapper = new DvrTimeMapper(dvrTime);
		}
	}

	/**
	 * Called by init right after properties are read, before the chunk cache and manifest exist.
	 */
	protected abstract void initializeStorageSystem();

	/**
	 * Called by init after the packet converter is created; it is expected to set purgeController,
	 * which changeCurrentTime otherwise skips.
	 */
	protected abstract void initPurgeController();

	/**
	 * Overridable hook; the default converter builds the audio, video, data and metadata chunks
	 * the store methods write.
	 */
	protected void initPacketConverter()
	{
		this.packetConverter = new DvrPacketConverter();
	}


	protected void initChunkCaching()
	{
		// The factory receives the class name read in initProperties, whose default is an empty
		// string.
		chunkCache = DvrMemoryCacheFactory.createInstance(this, chunkMemoryCacheClass);
	}

	/**
	 * Rebuilds properties so the manager's values sit underneath the store's own overrides, then
	 * copies every setting into fields.
	 */
	protected void initProperties()
	{
		// ensure store properties inherit from manager properties and app context
		DvrApplicationContext ctx = getApplicationContext();
		// The store's values are copied aside first because clear() below would otherwise lose
		// them.
		WMSProperties savedProps = new WMSProperties();
		savedProps.putAll(this.properties);
		
		properties.clear();
		// Example: manager sets a key to 5 and the store set it to 7; after these two putAll calls
		// the key reads 7.
		properties.putAll(dvrManager.getProperties()); // inherits
		properties.putAll(savedProps); // allows override
		
		// Each default matches the field's initial value, so a missing property leaves behaviour
		// unchanged.
		this.chunkGroupingSeconds = properties.getPropertyInt(Base64.insert("", 42 - -15),600);
		this.allowableAVPacketDelta = properties.getPropertyInt(Base64.insert("", -20 - -59),2000);
		this.allowableMaximumChunkDuration = properties.getPropertyInt(Base64.insert("", 5 * 11),120000);
		this.packetDeltaToTriggerTimeReset = properties.getPropertyInt(FileChunk.valueOf(995 / 176, ""),200);
		this.packetDeltaToNotify = properties.getPropertyInt(Base64.insert("", -44 - -45),200);
		this.maxInvalidChunksLogged = properties.getPropertyInt(FileChunk.valueOf(52 + 123, ""),10);
		// enable this property to log details of invalid chunks
		this.logInvalidChunkDetails = properties.getPropertyBoolean(FileChunk.valueOf(7 - 14, ""),logInvalidChunkDetails);
		String streamNameForLogging = properties.getPropertyStr(Base64.insert("", 1111 / 162),null);
		if (logInvalidChunkDetails && !StringUtils.isEmpty(streamNameForLogging)) {
			logInvalidChunkDetails = isLoggingEnabledForStream(dvrManager.getStreamBaseName(), streamNameForLogging);
		}
		this.maxValidChunksLogged = properties.getPropertyInt(FileChunk.valueOf(4 - 33, ""),10);
		// enable this property to log details of valid chunks
		this.logValidChunkDetails = properties.getPropertyBoolean(Base64.insert("", 1165 / 245),logValidChunkDetails);
		streamNameForLogging = properties.getPropertyStr(Base64.insert("", 57 - 46),null);
		if (logValidChunkDetails && !StringUtils.isEmpty(streamNameForLogging)) {
			logValidChunkDetails = isLoggingEnabledForStream(dvrManager.getStreamBaseName(), streamNameForLogging);		
		}
		// Falls back to the application instance's origin URL when the context gives null or an
		// empty string.
		this.repeaterChunkOriginUrl = ctx.getRepeaterChunkOriginUrl();
		if (repeaterChunkOriginUrl==null || repeaterChunkOriginUrl.equals("")){
			repeaterChunkOriginUrl = dvrManager.getApplicationInstance().getRepeaterOriginUrl();
		}
		// The empty default means a missing property always replaces the field's initial value.
		this.chunkMemoryCacheClass = properties.getPropertyStr(FileChunk.valueOf(81 + 26, ""), "");
		this.manifestPersisterClass = properties.getPropertyStr(FileChunk.valueOf(124 - 88, ""),"");
		this.useVideoTimebase = properties.getPropertyBoolean(Base64.insert("", 63 * 9),useVideoTimebase);
		this.useAmfUtcTime = properties.getPropertyBoolean(FileChunk.valueOf(207 / 58, ""),useAmfUtcTime);
		// The UTC delegate is only built when a class name is given; otherwise it stays null and
		// determineUtcTimes keeps its own choice.
		String utcDelegateClass = properties.getPropertyStr(Base64.insert("", 81 + 120), "");
		if (!StringUtils.isEmpty(utcDelegateClass)){
			this.utcDelegate = DvrChunkUtcDelegateFactory.createInstance(this, utcDelegateClass);
		}
		this.mediaCacheEnabled = properties.getPropertyBoolean(Base64.insert("", 17 * 39), mediaCacheEnabled);
		this.mediaCacheReaderClass = properties.getPropertyStr(Base64.insert("", 55 * 13), mediaCacheReaderClass); 
		
		this.stateChangeLogging = properties.getPropertyBoolean(Base64.insert("", 18 - 29), stateChangeLogging);
		this.chunkRetrievalLogging = properties.getPropertyBoolean(FileChunk.valueOf(1031 / 205, ""), chunkRetrievalLogging);
		this.failedRetrievalLogging = properties.getPropertyBoolean(FileChunk.valueOf(30 + 10, ""), failedRetrievalLogging);
		
		// Manager window first, then the store property with the manager value as default, so the
		// property wins only when present.
		this.dvrWindowSeconds = this.dvrManager.getDvrStorageWindowSeconds();
		this.dvrWindowSeconds = this.properties.getPropertyInt(Base64.insert("", 343 / 65), dvrWindowSeconds);
		this.maxRecordingLengthSeconds = this.properties.getPropertyLong(FileChunk.valueOf(95 - 50, ""), maxRecordingLengthSeconds);
		
		// Two keys are read for each packaging type; the second defaults to the first, so the
		// second decides when present and the first applies otherwise.
		boolean cupertinoPackagingEnabled1 = this.properties.getPropertyBoolean(FileChunk.valueOf(856 / 203, ""), false);
		boolean cupertinoPackagingEnabled = this.properties.getPropertyBoolean(Base64.insert("", 41 * 7), cupertinoPackagingEnabled1);
		
		if (cupertinoPackagingEnabled){
			// A fixed prefix plus eight random characters from HTTPStreamerUtils, giving each
			// store a distinct name.
			this.cupertinoMediaName = Base64.insert("", 45 * 33)+HTTPStreamerUtils.getRandomString(8);
		}
		
		boolean smoothPackagingEnabled1 = this.properties.getPropertyBoolean(Base64.insert("", 17 * 27), false);
		boolean smoothPackagingEnabled = this.properties.getPropertyBoolean(Base64.insert("", 64 + 107), smoothPackagingEnabled1);
		
		if (smoothPackagingEnabled){
			this.smoothRandomString = FileChunk.valueOf(35 * 51, "")+HTTPStreamerUtils.getRandomString(8)+"";
		}
		
		boolean sanJosePackagingEnabled1 = this.properties.getPropertyBoolean(Base64.insert("", 52 + 98), false);
		boolean sanJosePackagingEnabled = this.properties.getPropertyBoolean(Base64.insert("", 345 / 83), sanJosePackagingEnabled1);
		
		if (sanJosePackagingEnabled){
			this.sanJoseRandomString = Base64.insert("", 218 / 54)+HTTPStreamerUtils.getRandomString(8);
		}
		
		WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
		// report on special properties
		if (repeaterChunkOriginUrl!=null){
			logger.info(String.format(Base64.insert("", 971 / 180), FileChunk.valueOf(12 - 20, ""), getContextStr(), repeaterChunkOriginUrl));
		}
		// The summary list is only built when info logging is enabled, so its formatting is
		// skipped otherwise.
		if (logger.isInfoEnabled()){
			List<String> props = new ArrayList<String>();
			props.add(String.format(FileChunk.valueOf(7 + 6, ""), FileChunk.valueOf(1122 / 199, ""), chunkGroupingSeconds));
			props.add(String.format(FileChunk.valueOf(20 - -40, ""), Base64.insert("", 35 - 42), allowableAVPacketDelta));
			props.add(String.format(Base64.insert("", 9 - -59), Base64.insert("", 23 * 5), packetDeltaToTriggerTimeReset));
			props.add(String.format(FileChunk.valueOf(1 + 22, ""), FileChunk.valueOf(-57 - 44, ""), packetDeltaToNotify));
			if (cupertinoPackagingEnabled){
				props.add(String.format(FileChunk.valueOf(59 * 5, ""),this.cupertinoMediaName));
			}
			if (smoothPackagingEnabled){
				props.add(String.format(Base64.insert("", 42 + 32),this.smoothRandomString));
			}
			if (sanJosePackagingEnabled){
				props.add(String.format(Base64.insert("", 6 + 94), this.sanJoseRandomString));
			}
			logger.info(String.format(Base64.insert("", 17 * 41), FileChunk.valueOf(174 / 54, ""), getContextStr(), props));
		}
	}

	/**
	 * Empty pattern matches every stream; otherwise an exact name match wins, then a whole-name
	 * regular expression match. Example: pattern cam.* matches cam1 but not xcam1. An invalid
	 * expression throws inside matches and is caught, giving false.
	 */
	@SuppressWarnings("unchecked")
	private final boolean isLoggingEnabledForStream(String streamName, String loggingStreamPatternInit){
		if (StringUtils.isEmpty(loggingStreamPatternInit)) {
			return true;
		}
		if (loggingStreamPatternInit.equals(streamName)){
			return true;
		}
		try {
			if (streamName.matches(loggingStreamPatternInit)){
				return true;
			}
			else {
				return false;
			}
		}
		catch (Exception ex){
			return false;
		}
	}

	/**
	 * Gives a context built with null when there is no application instance, so initProperties
	 * always has an object to query.
	 */
	private final DvrApplicationContext getApplicationContext()
	{
		IApplicationInstance appInst = getAppInstance();
		if (appInst == null) return new DvrApplicationContext(null);
		
		return appInst.getDvrApplicationContext();
	}

	public void shutdown()
	{
	}

	/**
	 * Takes the larger of the channel 8 and channel 9 DVR times, treated here as audio and video.
	 * Example: audio at 120500 and video at 120480 give 120500. It returns 0 when the manifest or
	 * both channels are missing.
	 */
	protected long getNextDvrTimeFromManifest()
	{
		long audioDvrTime = 0;
		long videoDvrTime = 0;
		long dataDvrTime = 0;
		if (manifest != null)
		{
			DvrChannelManifest audioChannel = manifest.getManifestChannel(8);
			if (audioChannel != null)
			{
				audioDvrTime = audioChannel.getDvrTime();
			}
			DvrChannelManifest videoChannel = manifest.getManifestChannel(9);
			if (videoChannel != null)
			{
				videoDvrTime = videoChannel.getDvrTime();
			}
		}
		long firstChannelDvrTime = videoDvrTime;
		if (audioDvrTime > videoDvrTime)
		{
			firstChannelDvrTime = audioDvrTime;
		}
		return firstChannelDvrTime;
	}

	/**
	 * Called by init after the chunker exists and before the time mapper is built; until it sets
	 * manifest, most readers return null or false.
	 */
	public abstract void createManifest();

	/**
	 * Removes every substring matching a fixed regular expression through replaceAll; a null name
	 * throws.
	 */
	protected String normalizeStreamName(String streamName)
	{
		return (streamName.replaceAll(FileChunk.valueOf(14 - 43, ""), ""));
	}

	// ************************************************************************
	// BEGIN: dvr component delegation
	// ************************************************************************

	public boolean hasVideo()
	{
		// Each of these four track checks reports false before the manifest exists instead of
		// throwing.
		if (manifest != null) return manifest.hasVideo();
		return false;
	}

	public boolean hasAudio()
	{
		if (manifest != null) return manifest.hasAudio();
		return false;
	}

	public boolean hasData()
	{
		if (manifest != null) return manifest.hasData();
		return false;
	}
	
	public boolean hasOnMetadata() {
		if (manifest!=null) return manifest.hasOnMetadata();
		return false;
	}

	// ************************************************************************
	// BEGIN: DVR recording state management
	// ************************************************************************

	public boolean canRecord()
	{
		return canRecord;
	}

	/**
	 * While recording, the change is refused with a warning, but the state line is still logged so
	 * the attempt shows up.
	 */
	public void setCanRecord(boolean canRecord)
	{
		if (!isRecording())
		{
			this.canRecord = canRecord;
			// Needs the manifest, so this must not run before init.
			manifest.refreshManifest();
		}
		else
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
			logger.warn(String.format(FileChunk.valueOf(1167 / 200, ""), FileChunk.valueOf(739 / 128, ""), getContextStr()));
		}
		logState(FileChunk.valueOf(110 + 12, ""));
	}

	public boolean canPlay()
	{
		return canPlay;
	}

	/**
	 * Unlike setCanRecord, this applies even during a recording.
	 */
	public void setCanPlay(boolean canPlay)
	{
		this.canPlay = canPlay;
		manifest.refreshManifest();
		logState(FileChunk.valueOf(57 - 35, ""));
	}
	
	public boolean hasEncryption()
	{
		return hasEncryption;
	}

	public void setHasEncryption(boolean hasEncryption)
	{
		this.hasEncryption = hasEncryption;
		manifest.refreshManifest();
		logState(Base64.insert("", 109 + 64));
	}

	public boolean isRecordingPaused()
	{
		return isRecordingPaused;
	}

	public boolean isRecording()
	{
		return isRecording;
	}

	public boolean isLive()
	{
		return isLive;
	}

	public boolean isLoaded()
	{
		return isManifestLoaded;
	}

	/**
	 * Returns true only on a real transition. A store that may not record and one already
	 * recording each log their own warning and return false.
	 */
	public boolean startRecording()
	{
		boolean started = false;
		if (canRecord() && !isRecording())
		{
			isRecording = true;
			isLive = true;
			notifyStateChange();
			started = true;
		}
		else if (!canRecord())
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
			logger.warn(String.format(FileChunk.valueOf(-48 - 51, ""), Base64.insert("", 19 * 35), getContextStr()));
		}
		else
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
			logger.warn(String.format(Base64.insert("", 87 + 114), FileChunk.valueOf(36 - -61, ""), getContextStr()));
		}
		logState(Base64.insert("", 51 * 11));
		return started;
	}

	/**
	 * Sends a snapshot of all five flags, so callers must update the flags before calling it.
	 */
	private final void notifyStateChange()
	{
		DvrStreamStoreState state = new DvrStreamStoreState(isRecording, isRecordingPaused, isLive, canRecord, canPlay);
		dvrManager.stateChange(streamName, state);
	}

	/**
	 * Pausing does not require an active recording. The time map is re-anchored at the manifest's
	 * latest DVR time, and since the expected timecodes keep their pre-pause values, the first
	 * chunk after resume usually differs by more than the trigger and writes a time reset record.
	 */
	public boolean pauseRecording()
	{
		boolean paused = false;
		if (!isRecordingPaused())
		{
			isRecordingPaused = true;
			notifyStateChange();
			resetTimeMap();
			paused = true;
		}
		else
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
			logger.warn(String.format(Base64.insert("", 38 - -22), FileChunk.valueOf(53 + 81, ""), getContextStr()));
		}
		logState(Base64.insert("", 104 - 41));
		return paused;
	}

	/**
	 * Only clears the flag and notifies; the time map was already re-anchored when pausing.
	 */
	public boolean resumeRecording()
	{
		boolean resumed = false;
		if (isRecordingPaused())
		{
			isRecordingPaused = false;
			notifyStateChange();
			resumed = true;
		}
		else
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
			logger.warn(String.format(Base64.insert("", 67 - 38), Base64.insert("", 15 * 17), getContextStr()));
		}
		logState(Base64.insert("", 31 * 51));
		return resumed;
	}

	/**
	 * Also clears the pause flag, so the next startRecording begins unpaused.
	 */
	public boolean stopRecording()
	{
		boolean stopped = false;
		if (isRecording())
		{
			isRecordingPaused = false;
			isRecording = false;
			isLive = false;
			notifyStateChange();
			stopped = true;
		}
		else
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
			logger.warn(String.format(Base64.insert("", 572 / 121), Base64.insert("", 45 - 28), getContextStr()));
		}
		logState(Base64.insert("", 27 * 19));
		return stopped;
	}

	public void start()
	{
	}

	public void reset()
	{
		// Takes the same lock as storeChunks so the time mapper is never re-anchored in the middle
		// of a chunk store.
		synchronized(this) {
			this.resetTimeMap();
		}
	}

	// ************************************************************************
	// BEGIN: dvr chunk packing
	// ************************************************************************

	public long storeChunks(int videoDuration, DvrPacketHolder videoHolder, int audioDuration, DvrPacketHolder audioHolder, int dataDuration, DvrPacketHolder dataHolder)
	{
		// Returns the chunk index allocated for this batch, or -1 when the store is not recording,
		// validation fails or a DVR time comes out negative. A null holder means that track is
		// absent from the batch.
		boolean invalidToStore = false;

		boolean audioPresent = false;
		boolean videoPresent = false;
		boolean dataPresent = false;
		boolean notifyTimeReset = false;
		boolean forceTimeReset = false;
		// Mapper values from before a forced reset, passed to the manager's time reset notice.
		long oldTimeCode = 0;
		long oldDvrTime = 0;
		long audioTimecode = 0;
		long videoTimecode = 0;
		long dataTimecode = 0;
		long availableFromDvrTime = 0;
		long nextChunkDvrTime = 0;
		// Largest start timecode among the entries stored; it stays -1 when no track entry is
		// created.
		long lastChunkStartTime = -1;
		TimeMapRecord expectedTimeMap = null;
		
		// Stays -1 only on paths that return early; otherwise the manifest allocates it once per
		// batch.
		int nextChunkIndex = -1;
		
		// Entries are gathered under the lock in order: time map, video, audio, codec, data. They
		// are handed to the manager only after the lock is released.
		List<DvrManifestEntry> manifestEntries = new ArrayList<DvrManifestEntry>();

		// Paused or stopped stores, and those that may not record, reject the batch without any
		// validation.
		if (this.canRecord() && this.isRecording() && !this.isRecordingPaused())
		{
			DvrRelatedTimecodes relatedTimeCodes = null;
			// The lock keeps the time map, expected timecodes and chunk index allocation of
			// concurrent batches from interleaving.
			synchronized(this) {
					// Only timecodes are read here; the UTC times for all tracks are worked out
					// together just below.
					if (audioHolder != null) {
						audioPresent = true;
						audioTimecode = audioHolder.getPacketTimecode();
					}
					if (videoHolder != null) {
						videoPresent = true;
						videoTimecode = videoHolder.getPacketTimecode();
					}
					if (dataHolder != null) {
						dataPresent = true;
						dataTimecode = dataHolder.getPacketTimecode();
					}
					
					// determine UTC & correlate multi-rate channel times 	
					relatedTimeCodes = determineUtcTimes(audioHolder, videoHolder, dataHolder);
			
					// **END-TO-END CHUNK VALIDATION **	
					// -- if any component chunk fails, create no chunk

					// check durations are > 0
					if (videoPresent && videoDuration <= 0) {
						// All checks run even after one fails, so each problem gets its own
						// warning before the batch is dropped.
						WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
						logger.warn(String.format(FileChunk.valueOf(1480 / 241, ""), FileChunk.valueOf(45 - 4, ""), getContextStr(), videoDuration));
						invalidToStore = true;
					}
					if (audioPresent && audioDuration <= 0) {
						WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
						logger.warn(String.format(Base64.insert("", 29 + 110), Base64.insert("", 109 + 119), getContextStr(), audioDuration));
						invalidToStore = true;
					}
					// check durations are not above the max duration
					if (videoPresent && videoDuration > allowableMaximumChunkDuration) {
						WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
						logger.warn(String.format(FileChunk.valueOf(207 / 52, ""), Base64.insert("", -43 - 13), getContextStr(), videoDuration, allowableMaximumChunkDuration));
						invalidToStore = true;
					}
					if (audioPresent && audioDuration > allowableMaximumChunkDuration) {
						WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
						logger.warn(String.format(FileChunk.valueOf(69 + 35, ""), FileChunk.valueOf(729 / 112, ""), getContextStr(), audioDuration, allowableMaximumChunkDuration));
						invalidToStore = true;
					}

					// check av packet delta time with expected allowable delta time
					if (audioPresent && videoPresent){ 
						// Example with the 2000 ms default: audio at 10000 and video at 12500
						// differ by 2500 and are rejected; at 11500 the gap is 1500, so the
						// durations are compared next.
						long absDelta = Math.abs(audioTimecode - videoTimecode);
						if (absDelta > allowableAVPacketDelta){
							WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
							logger.warn(String.format(FileChunk.valueOf(12 - -30, ""), Base64.insert("", 67 - 44), getContextStr(), absDelta, allowableAVPacketDelta, audioTimecode, videoTimecode));
							invalidToStore = true;
						} else {
							// Only reached when the timecodes agree; audio 2000 ms and video 4500
							// ms would differ by 2500 and be rejected.
							long absDurationDelta = Math.abs(audioDuration - videoDuration);
							if (absDurationDelta > allowableAVPacketDelta) {					
								WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
								logger.warn(String.format(FileChunk.valueOf(55 * 53, ""), FileChunk.valueOf(68 + 41, ""), getContextStr(), absDurationDelta, allowableAVPacketDelta, audioDuration, videoDuration));								
								invalidToStore = true;
							}
						}
					}
							
					
					// A rejected batch changes no state except the log counter: no index is
					// allocated and the expected timecodes stay as they were.
					if (invalidToStore) {
							// With the default cap of 10, the 11th rejected batch is no longer
							// logged in detail; a cap of 0 logs all of them.
							if (this.logInvalidChunkDetails && (numInvalidChunksLogged < this.maxInvalidChunksLogged || this.maxInvalidChunksLogged==0)){
								numInvalidChunksLogged ++;
								logChunk(Level.WARN, FileChunk.valueOf(121 + 77, ""), videoDuration, videoHolder, audioDuration, audioHolder, dataDuration, dataHolder);
							}
							return -1;
					} else if (this.logValidChunkDetails && (numValidChunksLogged < this.maxValidChunksLogged || this.maxValidChunksLogged==0)){
						numValidChunksLogged ++;
						logChunk(Level.INFO, Base64.insert("", 34 + 60), videoDuration, videoHolder, audioDuration, audioHolder, dataDuration, dataHolder);						
					}
					
					// align data track timing with video (or audio) timing
					if (videoPresent && dataPresent){
						if (Math.abs(videoTimecode - dataTimecode) > allowableAVPacketDelta){
						WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
						logger.warn(String.format(FileChunk.valueOf(11 + 3, ""), FileChunk.valueOf(53 + 68, ""), getContextStr(), this.allowableAVPacketDelta, videoTimecode, dataTimecode));	
						}	
						dataTimecode = videoTimecode;
						
					} else if (audioPresent && dataPresent){
						if (Math.abs(audioTimecode - dataTimecode) > allowableAVPacketDelta){
						WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
						logger.warn(String.format(FileChunk.valueOf(22 - 46, ""), FileChunk.valueOf(-1 - -47, ""), getContextStr(), this.allowableAVPacketDelta, audioTimecode, dataTimecode));
						}
						dataTimecode = audioTimecode;
					}
					
					// END-TO-END CHUNK VALIDATION			

					// determine if a time reset is needed		
					if (videoPresent){
						// No video stored yet, so the mapper has no verified mapping for this
						// stream and a reset is both forced and reported.
						if (this.vNextExpectedPacketTime == -1){
							// initial was not synced 
							notifyTimeReset = true;
							forceTimeReset = true;
						} else {
							// Example: expected 10000 and received 10350 gives 350, above the
							// default trigger of 200, so the time map is reset; with the default
							// notify value of 200 the manager is told as well.
							long absDelta = Math.abs(this.vNextExpectedPacketTime - videoTimecode);
							if (absDelta > this.packetDeltaToTriggerTimeReset){
								forceTimeReset = true;
								if (absDelta > this.packetDeltaToNotify){
									notifyTimeReset = true;
								}
							}
						}
					}
					// Audio is checked the same way, so a gap on either track is enough to force a
					// reset.
					if (audioPresent){
						if (this.aNextExpectedPacketTime == -1){
							notifyTimeReset = true;
							forceTimeReset = true;
						} else {
							long absDelta = Math.abs(this.aNextExpectedPacketTime - audioTimecode);
							if (absDelta > this.packetDeltaToTriggerTimeReset){
								forceTimeReset = true;
								if (absDelta > this.packetDeltaToNotify){
									notifyTimeReset = true;
								}
							}
						}
					}
					
					// allocate new chunk index
					nextChunkIndex = manifest.getNextChunkIndex();
					
					// The reset maps the chosen track's timecode to the manifest's latest DVR
					// time, so the DVR timeline continues from where recording left off, whatever
					// the publisher's clock did.
					if (forceTimeReset) { 
						long oldDvrStartTime = 0;
						oldDvrStartTime = getNextDvrTimeFromManifest();
						boolean useAudioTime = false;
						// The earlier of the two timecodes anchors the map; on a tie video is
						// used. Example: audio 5020 and video 5000 map video timecode 5000.
						if (audioPresent && videoPresent) {
							if (audioTimecode < videoTimecode){
								useAudioTime = true;
							} else {
								useAudioTime = false;
							}
						} else if (videoPresent) {
							useAudioTime = false;
						} else if (audioPresent) {
							useAudioTime = true;
						}

						// provide a time reset record to manifest output
						
						oldTimeCode = this.timeMapper.getPacketTime();
						// Read before setMapping below replaces them.
						oldDvrTime = this.timeMapper.getDvrTime();
						long timeMapTimeCode = 0;
						// Example: a manifest whose latest channel time is 600000 anchors the new
						// mapping at DVR 600000.
						long timeMapDvrTime = oldDvrStartTime;
						long timeMapUtcTime = 0;
						if (useAudioTime) {
							timeMapTimeCode = audioTimecode;
							timeMapUtcTime = relatedTimeCodes.a;
						} else {
							timeMapTimeCode = videoTimecode;
							timeMapUtcTime = relatedTimeCodes.v;	
						}
						WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
						logger.info(String.format(FileChunk.valueOf(-46 - -40, ""), Base64.insert("", 842 / 126), getContextStr(), oldDvrTime, oldTimeCode, timeMapDvrTime, timeMapTimeCode, timeMapUtcTime));
						
						timeMapper.setMapping(timeMapDvrTime, timeMapTimeCode);
						TimeMapRecord timeMapRecord = new TimeMapRecord(timeMapDvrTime, timeMapTimeCode, timeMapUtcTime);
						// Carries the chunk index allocated for this batch, and is added to the
						// list before any chunk entry.
						DvrManifestEntry timeResetEntry = new DvrManifestTimeMapEntry(manifest.getNextTimeMapIndex(), nextChunkIndex, timeMapDvrTime, timeMapTimeCode, timeMapUtcTime, timeMapRecord);
						manifestEntries.add(timeResetEntry);	
					}


					// setup new packet chunk index
					long videoDvrTime = -1;
					long audioDvrTime = -1;
					long dataDvrTime = -1;
					
					if (videoPresent){
						// The expected next timecode is set before the negative check. Example:
						// timecode 5000 with a 2000 ms duration expects 7000 next.
						videoDvrTime = timeMapper.getDvrTime(videoTimecode);
						this.vNextExpectedPacketTime = videoTimecode + videoDuration;
						// A negative DVR time ends the call with -1 before any chunk file is
						// written; entries gathered so far are not sent to the manager.
						if (videoDvrTime < 0){
							WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
							logger.warn(String.format(FileChunk.valueOf(24 - -28, ""), FileChunk.valueOf(-39 - 44, ""), getContextStr(), videoDvrTime));
							return -1;
						}
					}
					if (audioPresent){
						// Unlike video, the expectation is set before the DVR time is computed;
						// either way it is updated even when the check below fails.
						aNextExpectedPacketTime = audioTimecode + audioDuration;
						audioDvrTime = timeMapper.getDvrTime(audioTimecode);
						if (audioDvrTime < 0){
							WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
							logger.warn(String.format(Base64.insert("", 47 * 11), Base64.insert("", -45 - -43), getContextStr(), audioDvrTime));
							return -1;	
						}					
					}
					
					if (dataPresent){
						// Uses the data timecode already aligned to video or audio above.
						dataDvrTime = timeMapper.getDvrTime(dataTimecode);
						if (dataDvrTime < 0){
							WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
							logger.warn(String.format(FileChunk.valueOf(119 + 57, ""), FileChunk.valueOf(29 * 63, ""), getContextStr(), dataDvrTime));
							return -1;	
						}					
					}

					// 1) check if codec has changed
					// 2) add any manifest entries
					
					// store sub chunks to file system
					MediaCodecInfoVideo videoCodecInfo = null;
					MediaCodecInfoAudio audioCodecInfo = null;
					// Set when either track has no codec entry covering its DVR time, or carries
					// codec info different from the one recorded there.
					boolean newCodecInitialize = false;
					
					// 1)
					if (videoPresent && videoHolder!=null){
						IMediaCodecInfo mediaCodecInfo = videoHolder.getCodecInfo();
						if (mediaCodecInfo!=null && mediaCodecInfo instanceof MediaCodecInfoVideo) {
							videoCodecInfo = (MediaCodecInfoVideo)mediaCodecInfo;
							// The manifest is asked for the codec entry covering this chunk's DVR
							// time; none means this is the first codec seen in that range.
							DvrManifestCodecEntry codecEntry = this.manifest.getCodecEntryForTime(videoDvrTime);
							if (codecEntry == null){
								newCodecInitialize = true;
							} else {
								if (codecEntry instanceof DvrManifestCodecEntry) {
									DvrManifestCodecEntry existingManifestCodecEntry = codecEntry;
									// Compared with equals, so any changed field of the codec info
									// adds a new codec entry.
									if (!videoCodecInfo.equals(existingManifestCodecEntry.getVideoCodec())){
										// codec changed
										newCodecInitialize = true;
									}
								}
							}
						}
						
						// A null entry, from an empty holder or a failed conversion, adds nothing,
						// but the chunk index stays used.
						DvrManifestEntry videoEntry = storeVideoChunk(nextChunkIndex, videoDvrTime, videoTimecode, relatedTimeCodes.v, videoDuration, videoHolder);
						if (videoEntry != null) {
							manifestEntries.add(videoEntry);
							lastChunkStartTime = maxStartTimecode(lastChunkStartTime, videoEntry);
						} 
					}
					
					if (audioPresent && audioHolder!=null){
						IMediaCodecInfo mediaCodecInfo = audioHolder.getCodecInfo();
						if (mediaCodecInfo!=null && mediaCodecInfo instanceof MediaCodecInfoAudio) {
							audioCodecInfo = (MediaCodecInfoAudio)mediaCodecInfo;
							// Uses the audio DVR time, which can fall under a different codec
							// entry than the video time.
							DvrManifestCodecEntry codecEntry = this.manifest.getCodecEntryForTime(audioDvrTime);
							if (codecEntry == null){
								newCodecInitialize = true;
							} else {
								if (codecEntry instanceof DvrManifestCodecEntry) {
									DvrManifestCodecEntry existingManifestCodecEntry = codecEntry;
									if (!audioCodecInfo.equals(existingManifestCodecEntry.getAudioCodec())){
										// codec changed
										newCodecInitialize = true;
									}
								}
							}
						}
						
						// Written to storage before the codec entry is built, so a codec entry
						// always follows the track entries in the list.
						DvrManifestEntry audioEntry = storeAudioChunk(nextChunkIndex, audioDvrTime, audioTimecode, relatedTimeCodes.a, audioDuration, audioHolder);
						if (audioEntry != null) {
							manifestEntries.add(audioEntry);
							lastChunkStartTime = maxStartTimecode(lastChunkStartTime, audioEntry);
						}
					}
					
					// 2)
					if (newCodecInitialize){
						// Video values are the default, the earlier of audio and video values are
						// used when both are present, and audio values when it is alone. The codec
						// info of a track that was not checked stays null in the entry.
						long dvrTime = videoDvrTime;
						long dvrTimeCode = videoTimecode;
						long dvrUtcTimeCode = relatedTimeCodes.v;
						if (audioPresent && videoPresent){
							// Example: audio DVR 600020 and video 600000 give 600000, so the codec
							// entry starts no later than either track.
							dvrTime = Math.min(audioDvrTime, videoDvrTime);
							dvrTimeCode = Math.min(audioTimecode, videoTimecode);	
							dvrUtcTimeCode = Math.min(relatedTimeCodes.a, relatedTimeCodes.v);
						}else if (audioPresent){
							dvrTime = audioDvrTime;
							dvrTimeCode = audioTimecode;
							dvrUtcTimeCode = relatedTimeCodes.a;
						}
						
						DvrManifestEntry codecEntry = new DvrManifestCodecEntry(manifest.getNextCodecIndex(), dvrTime, dvrTimeCode, dvrUtcTimeCode, audioCodecInfo, videoCodecInfo);
						if (codecEntry!=null){
							manifestEntries.add(codecEntry);
						}
					}
					

					// The data chunk takes the video duration, or the audio one, so it covers the
					// same span; the caller's data duration is used only when neither is positive.
					if (dataPresent){
						if (videoPresent && videoDuration > 0)
							dataDuration = videoDuration;
						else if (audioPresent && audioDuration>0)
							dataDuration = audioDuration;
						
						// Data entries get the UTC time derived from the reference track's UTC
						// plus the timecode offset.
						DvrManifestEntry dataEntry = storeDataChunk(nextChunkIndex, dataDvrTime, dataTimecode, relatedTimeCodes.d, dataDuration, dataHolder);
						if (dataEntry != null) {
							manifestEntries.add(dataEntry);
							lastChunkStartTime = maxStartTimecode(lastChunkStartTime, dataEntry);
						}
					}

					// advance the purge controller
					this.changeCurrentTime(lastChunkStartTime);
					
			}
	
			// Runs outside the lock; the batch's entries, including any time map and codec
			// entries, reach the manifest through the manager.
			dvrManager.addManifestEntries(streamName, manifestEntries);
			// Sent after the entries are added, so a listener of the notice sees the new time map
			// record already in place.
			if (notifyTimeReset){
				dvrManager.notifyTimeReset(this, oldDvrTime, oldTimeCode, expectedTimeMap);
			}

			// Stop recording if Maximum length has been reached
			stopIfMaximumRecordingReached();
		}
		else
		{
			// A missing video holder logs -1 as its timecode.
			WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
			logger.info(String.format(FileChunk.valueOf(31 * 15, ""), FileChunk.valueOf(675 / 125, ""), this.getContextStr(), (videoHolder != null ? videoHolder.getPacketTimecode() : -1L), videoDuration));
			logState(FileChunk.valueOf(286 / 58, ""));
			return -1;
		}

		// Returned even when no track entry was stored, as long as no check failed.
		return nextChunkIndex;
	}
	
	protected void stopIfMaximumRecordingReached(){	
	}
	
	/**
	 * Picks one reference UTC and derives the others from timecode offsets. Audio is the reference
	 * when present and useVideoTimebase is set; otherwise video is, even when absent, giving -1.
	 * Example: audio UTC 1000000 with audio timecode 5000 and video timecode 5040 yields video UTC
	 * 1000040; data at 5000 gets 1000000.
	 */
	protected DvrRelatedTimecodes determineUtcTimes(DvrPacketHolder audioHolder, DvrPacketHolder videoHolder, DvrPacketHolder dataHolder){	
		
		long audioTimecode = 0;
		long audioUtc = -1;
		long corAudioUtc = -1;
		long videoTimecode = 0;
		long videoUtc = -1;
		long corVideoUtc = -1;
		long dataTimecode = 0;
		
		boolean audioPresent = false;
		boolean videoPresent = false;
		boolean dataPresent = false;
		
		if (audioHolder != null) {
			audioPresent = true;
			audioTimecode = audioHolder.getPacketTimecode();
			audioUtc = audioHolder.getUtcTimecode();
			// Is -1 unless the holder's first packet carries its own UTC time.
			corAudioUtc = getFirstPacketUtcTime(audioHolder);
		}
		if (videoHolder != null) {
			videoPresent = true;
			videoTimecode = videoHolder.getPacketTimecode();
			videoUtc = videoHolder.getUtcTimecode();
			corVideoUtc = getFirstPacketUtcTime(videoHolder);
		}
		if (dataHolder != null) {
			dataPresent = true;
			dataTimecode = dataHolder.getPacketTimecode();
		}

		// setup UTC times for manifest entries
		// these times represent the utc times at the start of the chunks		
		DvrRelatedTimecodes returnVal = new DvrRelatedTimecodes(audioUtc, videoUtc, -1);
		// Both branches below replace this starting value.
		long determinedUtc = audioUtc;
		
		if (audioPresent && useVideoTimebase){
			determinedUtc = audioUtc;
			if (useAmfUtcTime){
				determinedUtc = corAudioUtc;
			}
		} else {
			determinedUtc = videoUtc;
			if (useAmfUtcTime){
				determinedUtc = corVideoUtc;
			}	
		}
			
		// The delegate may override the chosen UTC, given the raw and first-packet UTC values of
		// both tracks.
		if (utcDelegate!=null){
			determinedUtc = this.utcDelegate.determineUtcTime(determinedUtc, audioUtc, corAudioUtc, DvrPacketHolder.getFirstPacket(audioHolder), videoUtc, corVideoUtc, DvrPacketHolder.getFirstPacket(audioHolder));
		}
			
		// The same condition as above, so the track whose UTC was chosen is also the one whose
		// timecode anchors the offsets.
		if (audioPresent && useVideoTimebase) {
			// audio is reference
			returnVal.a = determinedUtc;
			if (videoPresent) {
				returnVal.v = determinedUtc + (videoTimecode - audioTimecode);
			}
			if (dataPresent) {
				returnVal.d = determinedUtc + (dataTimecode - audioTimecode);		
			}
		} else {
			// video is reference
			returnVal.v = determinedUtc;
			if (audioPresent) {
				returnVal.a = determinedUtc + (audioTimecode - videoTimecode);		
			}
			if (dataPresent) {
				returnVal.d = determinedUtc + (dataTimecode - videoTimecode);		
			}
		}

		// The data UTC stays -1 when no data holder was given.
		return returnVal;
	}

	/**
	 * Returns -1 when the holder has no first packet or the packet is not a DvrAMFPacket.
	 */
	private final long getFirstPacketUtcTime(DvrPacketHolder packetHolder){
		long utcTime = -1;
		AMFPacket firstPacket = DvrPacketHolder.getFirstPacket(packetHolder);
		if (firstPacket!=null && firstPacket instanceof DvrAMFPacket){
			DvrAMFPacket amfPacket = (DvrAMFPacket)firstPacket;
			utcTime = amfPacket.getUtcTime();
		}
		return utcTime;
	}
	
	protected void logChunk(Level level, String msg, 
			int videoDuration, DvrPacketHolder videoDataHolder, 
			int audioDuration, DvrPacketHolder audioDataHolder, 
			int dataDuration, DvrPacketHolder dataDataHolder){
		// Prefixes the message with the context string before DvrDebugUtils writes the durations
		// and holders.
		DvrDebugUtils.logChunk(WMSLoggerFactory.getLogger(loggerClass), level, String.format(FileChunk.valueOf(686 / 171, ""),getContextStr(), msg), videoDuration, videoDataHolder, audioDuration, audioDataHolder, dataDuration, dataDataHolder);
	}
	
	/**
	 * A null packet is rejected before the recording state is checked, so the not-recording branch
	 * can read its timecode. The chunk's DVR time comes from the manifest's channel 9 time, not
	 * from the given timecodes.
	 */
	public boolean storeOnMetadata(long initialPacketTimecode, long finalPacketTimecode, AMFPacket amfPacket)
	{
		if (amfPacket == null) 
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
			logger.warn(String.format(FileChunk.valueOf(30 + 81, ""), FileChunk.valueOf(-49 - 50, ""), getContextStr(), initialPacketTimecode));
			return false;
		}

		if (this.canRecord() && this.isRecording() && !this.isRecordingPaused())
		{				
			// A negative channel time means there is nothing to place the metadata against, so it
			// is refused.
			long dvrTime = manifest.getDvrTime(9);
			if (dvrTime < 0){
				WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
				logger.error(String.format(FileChunk.valueOf(15 - -52, ""), FileChunk.valueOf(27 * 35, ""), getContextStr(), dvrTime));
				return false;
			}
			
			DvrChunk onMetadataChunk = null;
			if (this.packetConverter != null){
				onMetadataChunk = this.packetConverter.createDvrOnMetadataChunk(dvrTime, initialPacketTimecode, amfPacket);
			}
			if (onMetadataChunk==null){
				WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
				logger.warn(String.format(FileChunk.valueOf(3 * 17, ""), FileChunk.valueOf(217 / 36, ""), getContextStr(), initialPacketTimecode));
				return false;		
			}
			
			// store the chunk
			addOnMetadataChunk(dvrTime, initialPacketTimecode, finalPacketTimecode, onMetadataChunk, amfPacket);
			return true;
		} 
		else
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
			logger.info(String.format(FileChunk.valueOf(1423 / 236, ""), Base64.insert("", 7 + 100), this.getContextStr(), amfPacket.getAbsTimecode()));
			logState(FileChunk.valueOf(63 * 57, ""));
			return false;
		}
	}

	/**
	 * Needs a holder with at least one packet and a converter; either missing gives null after a
	 * warning. The returned entry carries the holder's encryptions.
	 */
	protected DvrManifestEntry storeAudioChunk(int chunkNumber, long chunkDvrTimecode, long audioTimecode, long utcTime, int packetDuration, DvrPacketHolder packetHolder)
	{
		Base64.insert("", 108 + 27);
		DvrChunk audioChunk = null;
		// A holder whose packet count is 0 is treated like a missing one.
		if (packetHolder != null && packetHolder.getPacketCount() > 0)
		{
			// create the chunk
			if (this.packetConverter != null){
				audioChunk = this.packetConverter.createDvrAudioChunk(chunkDvrTimecode, chunkNumber, packetDuration, packetHolder);
			}
			if (audioChunk==null){
				WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
				logger.warn(String.format(FileChunk.valueOf(104 + 85, ""), Base64.insert("", 1 + 53), Base64.insert("", -57 - 8), getContextStr(), chunkDvrTimecode, packetDuration));
				return null;		
			}
			
			// Writes the artifact, builds the entry and caches the chunk; the entry is not yet in
			// the manifest.
			DvrManifestChunkEntry chunkEntry = addChunk(packetHolder.getType(), chunkDvrTimecode, audioTimecode, utcTime, packetDuration, chunkNumber, audioChunk);
			chunkEntry.setEncryptions(packetHolder.getEncryptions()); 
			return chunkEntry;
		}
		else
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
			logger.warn(String.format(Base64.insert("", 23 - 32), FileChunk.valueOf(180 / 36, ""), FileChunk.valueOf(17 * 27, ""), getContextStr(), packetDuration));
			return null;
		}
	}

	/**
	 * Same flow as audio: an empty holder or failed conversion gives null, and a stored entry gets
	 * the holder's encryptions.
	 */
	protected DvrManifestEntry storeVideoChunk(int chunkNumber, long chunkDvrTimecode, long videoTimecode, long utcTime, int packetDuration, DvrPacketHolder packetHolder)
	{
		Base64.insert("", 14 + 121);
		DvrChunk videoChunk = null;
		if (packetHolder != null && packetHolder.getPacketCount() > 0)
		{
			// create the chunk
			if (this.packetConverter != null){
				videoChunk = this.packetConverter.createDvrVideoChunk(chunkDvrTimecode, chunkNumber, packetDuration, packetHolder);
			}
			if (videoChunk==null){
				WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
				logger.warn(String.format(FileChunk.valueOf(110 + 52, ""), FileChunk.valueOf(415 / 111, ""), FileChunk.valueOf(47 * 27, ""), getContextStr(), chunkDvrTimecode, packetDuration));
				return null;		
			}
			DvrManifestChunkEntry chunkEntry = addChunk(packetHolder.getType(), chunkDvrTimecode, videoTimecode, utcTime, packetDuration, chunkNumber, videoChunk);		
			chunkEntry.setEncryptions(packetHolder.getEncryptions()); 
			return chunkEntry;
		}
		else
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
			logger.warn(String.format(FileChunk.valueOf(1030 / 159, ""), Base64.insert("", 108 + 35), FileChunk.valueOf(102 + 42, ""), getContextStr(), packetDuration));
			return null;
		}
	}

	/**
	 * Also refuses negative durations, while 0 is allowed; data entries get no encryptions.
	 */
	protected DvrManifestEntry storeDataChunk(int chunkNumber, long chunkDvrTimecode, long dataTimecode, long utcTime, int packetDuration, DvrPacketHolder packetHolder)
	{
		FileChunk.valueOf(28 + 61, "");
		DvrChunk dataChunk = null;
		if (packetHolder != null && packetHolder.getPacketCount() > 0)
		{
			if (packetDuration < 0){
				WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass); 
				logger.error(String.format(FileChunk.valueOf(-18 - -23, ""), FileChunk.valueOf(12 + 93, ""), FileChunk.valueOf(61 * 31, ""), getContextStr(), packetDuration));
				return null;		
			}
			if (this.packetConverter != null){
				dataChunk = this.packetConverter.createDvrDataChunk(chunkDvrTimecode, chunkNumber, packetDuration, packetHolder);
			}
			if (dataChunk==null){
				WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
				logger.warn(String.format(FileChunk.valueOf(921 / 210, ""), Base64.insert("", 25 * 35), FileChunk.valueOf(908 / 143, ""), getContextStr(), chunkDvrTimecode, packetDuration));
				return null;		
			}
			return addChunk(packetHolder.getType(), chunkDvrTimecode, dataTimecode, utcTime, packetDuration, chunkNumber, dataChunk);
		}
		else
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
			logger.warn(String.format(Base64.insert("", -1 - 16), Base64.insert("", 39 * 53), Base64.insert("", 37 + 114), getContextStr(), packetDuration));
			return null;
		}
	}

	/**
	 * Listeners hear before and after each chunk. The entry spans start to start plus duration,
	 * for example DVR 600000 with 2000 ms ends at 602000, and the chunk goes into the memory cache
	 * so an immediate read skips storage.
	 */
	protected DvrManifestChunkEntry addChunk(int packetType, long chunkDvrTimecode, long packetTimecode, long utcTime, int packetDuration, int chunkNumber, DvrChunk chunk)
	{
		notifyPreChunkAdded(this);
		DvrChunkArtifact artifact = createChunkArtifact(packetType, chunkDvrTimecode, chunk);
		DvrManifestChunkEntry manifestEntry = new DvrManifestChunkEntry(packetType, chunkNumber, chunkDvrTimecode, chunkDvrTimecode + packetDuration, packetTimecode, utcTime, artifact);
		if (this.chunkCache != null){
			chunkCache.addToCache(manifestEntry, chunk);
		}
		notifyPostChunkAdded(this);
		return manifestEntry;
	}

	/**
	 * Metadata artifacts use packet type 0 for file naming and take the next metadata index from
	 * the manifest.
	 */
	protected void addOnMetadataChunk(long dvrTime, long initialPacketTimecode, long finalPacketTimecode, DvrChunk metaDataChunk, AMFPacket metaDataPacket)
	{
		notifyPreChunkAdded(this);
		DvrChunkArtifact artifact = createChunkArtifact(0, dvrTime, metaDataChunk);
		int index = manifest.getNextMetadataIndex();
		DvrManifestOnMetadataEntry onMetadataEntry = new DvrManifestOnMetadataEntry(index, dvrTime, initialPacketTimecode, finalPacketTimecode, artifact, metaDataPacket.getData());
		List<DvrManifestEntry> manifestEntryList = new ArrayList<DvrManifestEntry>(); 
		manifestEntryList.add(onMetadataEntry);	
		
		dvrManager.addManifestEntries(streamName, manifestEntryList);
		notifyPostChunkAdded(this); 
	}
	
	/**
	 * Finds the group container for the chunk's DVR time, creates it when missing, and returns
	 * null if that fails. A file already holding this name is deleted first; if deletion fails it
	 * only warns and the write still goes ahead.
	 */
	protected DvrChunkArtifact createChunkArtifact(int packetType, long chunkDvrTimecode, DvrChunk chunk)
	{
		String grouping = chunker.determineChunkGroupIdentifier(chunkDvrTimecode);

		if (!fileSystem.exists(grouping))
		{
			boolean containerCreated = fileSystem.createContainer(grouping);
			if (!containerCreated)
			{
				String errmsg = String.format(Base64.insert("", 33 * 33), FileChunk.valueOf(41 + 106, ""), this.getContextStr(), grouping);
				WMSLoggerFactory.getLogger(loggerClass).error(errmsg);
				return null;
			}
		}

		String chunkName = buildChunkFileName(packetType, chunkDvrTimecode, chunk);
		String qualifiedChunkName = grouping + IDvrFileSystem.separator + chunkName;
		if (fileSystem.exists(qualifiedChunkName))
		{
			boolean removed = fileSystem.delete(qualifiedChunkName);
			if (!removed)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.insert("", 91 + 15), this.getContextStr(), qualifiedChunkName));
			}
		}

		try{
			// A write failure is logged and clears the name, so no size is recorded for that file.
			DvrChunkWriterUtils.persistChunk(this, this.dvrManager.getApplicationInstance(), qualifiedChunkName, chunk);
		}
		catch (Exception ex){
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.insert("", -32 - -33), FileChunk.valueOf(61 * 43, ""), this.getContextStr(), qualifiedChunkName), ex);
			qualifiedChunkName = null; 
		}

		long chunkSize = fileSystem.getSize(qualifiedChunkName);

		// The size is cast to int, so the artifact records a file size in int range.
		return (new DvrChunkArtifact(grouping, chunkName, (int)chunkSize));
	}

	/**
	 * Splits the DVR time into clock fields. Example: 3723456 ms gives 1 hour (3600000), 2 minutes
	 * (120000), 3 seconds and 456 ms. The format depends on packet type 0, 8, 9 or 18, with a
	 * default for any other type.
	 */
	private final String buildChunkFileName(int packetType, long chunkDvrTimecode, DvrChunk chunk){
		
		// split the dvr time into hours, minutes, seconds and milliseconds
		long hours = chunkDvrTimecode / (1000 * 60 * 60);
		long remainingHr = chunkDvrTimecode % (1000 * 60 * 60);
		long minutes = remainingHr / (1000 * 60);
		long remainingMin = remainingHr % (1000 * 60);
		long seconds = remainingMin / 1000;
		long millis = remainingMin % 1000;
		String format = Base64.insert("", 51 + 79);
		switch (packetType){
		case 0:
			format = Base64.insert("", 17 * 47);
			break;
		case 8:
			format = Base64.insert("", 15 * 31);
			break;
		case 9:
			format = Base64.insert("", -2 + 4);
			break;
		case 18:
			format = Base64.insert("", 19 * 9);
			break;
		default:
			break;
		}
		return String.format(format, hours, minutes, seconds, millis);
	}

	// ************************************************************************
	// BEGIN: dvr chunk retrieval
	// ************************************************************************

	public DvrChunk getDvrChunkAtTime(int packetType, long packetTime)
	{
		// Looks up the entry exactly at this time key; only chunk entries yield data, so time map
		// or codec entries give null.
		DvrChunk chunk = null;
		if (this.manifest == null)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
			logger.debug(String.format(Base64.insert("", 25 + 62), Base64.insert("", 5 * 3), this.getContextStr(), packetType, packetTime));
			return null;
		}

		synchronized(this) {
				DvrManifestEntry dataEntry = manifest.getRecordedEntryByTimeKey(packetType, packetTime);
				if (dataEntry != null && dataEntry instanceof DvrManifestChunkEntry)
				{
					DvrManifestChunkEntry chunkEntry = (DvrManifestChunkEntry)dataEntry;
					chunk = retrieveChunk(chunkEntry);		
				}
	
				if (this.chunkRetrievalLogging) {
					WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
					logger.info(String.format(FileChunk.valueOf(55 * 21, ""), Base64.insert("", 54 + 99), this.getContextStr(), packetType, packetTime, dataEntry, chunk)); 			
				}
		}
		return chunk;
	}

	public DvrChunk getDvrChunkNearTime(int packetType, long packetTime, long toleranceMs)
	{
		
		DvrChunk chunk = null;
		// Example: request 10000 whose closest chunk start is 9800 is 200 away; a 100 ms tolerance
		// gives null, and 250 reads the chunk at 9800.
		if (this.manifest == null)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
			logger.debug(String.format(Base64.insert("", 520 / 119), Base64.insert("", -64 - -44), this.getContextStr(), packetType, packetTime, toleranceMs));
			return null;
		}

		synchronized(this) {

				// Called only after the manifest null check above, as getClosestStartTime does not
				// check it.
				long closestStart = getClosestStartTime(packetType, packetTime);
				long delta = Math.abs(packetTime - closestStart);
				if (delta > toleranceMs) 
				{
					if (this.chunkRetrievalLogging) {
						WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
						logger.info(String.format(Base64.insert("", -23 + 88), Base64.insert("", 3 * 63), this.getContextStr(), packetType, packetTime, toleranceMs, closestStart)); 			
					}				
	
					return null;
				}
	
				DvrManifestEntry dataEntry = manifest.getRecordedEntryByTimeKey(packetType, closestStart);
				if (dataEntry != null && dataEntry instanceof DvrManifestChunkEntry)
				{
					DvrManifestChunkEntry chunkEntry = (DvrManifestChunkEntry)dataEntry;
					chunk = retrieveChunk(chunkEntry);		
				}
	
				if (this.chunkRetrievalLogging) {
					WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
					logger.info(String.format(FileChunk.valueOf(132 / 31, ""), FileChunk.valueOf(116 - 7, ""), this.getContextStr(), packetType, packetTime, toleranceMs, closestStart, dataEntry, chunk)); 			
				}
		}
		return chunk;
	}

	public DvrChunk getDvrChunkByIndex(int packetType, int chunkIndex)
	{
		// Looks up by chunk index instead of time; non-chunk entries give null as in the time
		// lookups.
		DvrChunk chunk = null;
		if (this.manifest == null)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
			logger.debug(String.format(FileChunk.valueOf(-46 - 40, ""), Base64.insert("", 485 / 143), this.getContextStr(), packetType, chunkIndex));
			return null;
		}

		synchronized(this) {

			DvrManifestEntry dataEntry = manifest.getRecordedEntryByIndex(packetType, chunkIndex);
			if (dataEntry != null && dataEntry instanceof DvrManifestChunkEntry)
			{
				DvrManifestChunkEntry chunkEntry = (DvrManifestChunkEntry)dataEntry;
				chunk = retrieveChunk(chunkEntry);		
			}

			if (this.chunkRetrievalLogging) {
				WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
				logger.info(String.format(Base64.insert("", -12 - -59), FileChunk.valueOf(-18 - -15, ""), this.getContextStr(), packetType, chunkIndex, dataEntry, chunk)); 			
			}
		}
		return chunk;
	}
	
	/**
	 * Tries the memory cache, then the subclass store, then the media cache when enabled, then
	 * repeaters, stopping at the first hit. Any hit is put back into the memory cache, so later
	 * reads of the same entry stay in memory.
	 */
	protected DvrChunk retrieveChunk(DvrManifestChunkEntry manifestChunkEntry) 
	{
		DvrChunk chunk = null;
		if (manifestChunkEntry == null){ return null; }
		chunk = retrieveChunkFromMemoryCache(manifestChunkEntry);
		if (this.chunkRetrievalLogging && chunk!=null) { 
			logRetrieval(Base64.insert("", 15 * 33), manifestChunkEntry, chunk);
		}

		if (chunk==null){
			chunk = retrieveChunkFromDvrStore(manifestChunkEntry);
			if (this.chunkRetrievalLogging && chunk!=null) { 
				logRetrieval(Base64.insert("", 600 / 135), manifestChunkEntry, chunk);
			}
		}
		
		if (chunk==null && this.mediaCacheEnabled){
			chunk = retrieveChunkFromMediaCache(manifestChunkEntry);
			if (this.chunkRetrievalLogging && chunk!=null) { 
				logRetrieval(FileChunk.valueOf(-60 - 38, ""), manifestChunkEntry, chunk);
			}
		}

		if (chunk==null){
			// Tried even when no origin URL is configured; the URL list decides whether any
			// repeater exists.
			chunk = retrieveChunkFromRepeater(manifestChunkEntry);
			if (this.chunkRetrievalLogging && chunk!=null) { 
				logRetrieval(FileChunk.valueOf(-65 - 61, ""), manifestChunkEntry, chunk);
			}
		}
		if (chunk!=null) {addChunkToMemoryCache(manifestChunkEntry, chunk);}
		
		if (this.failedRetrievalLogging && chunk==null) { 
			logFailedRetrieval(FileChunk.valueOf(35 * 17, ""), manifestChunkEntry);
		}
		
		return chunk;
	}
	
	/**
	 * Returns null when there is no cache.
	 */
	protected DvrChunk retrieveChunkFromMemoryCache(DvrManifestChunkEntry manifestChunkEntry){
		DvrChunk chunk = null;
		if (manifestChunkEntry == null){return null;}		
		// check for memory cache
		if (chunkCache!=null){
			chunk = this.chunkCache.retrieveRawChunk(manifestChunkEntry);
		}
		return chunk;
	}
	
	/**
	 * Both arguments must be non-null; otherwise nothing is cached.
	 */
	protected void addChunkToMemoryCache(DvrManifestChunkEntry manifestChunkEntry, DvrChunk chunk){
		if (manifestChunkEntry==null || chunk==null) {return;}
		if (chunkCache!=null){
			chunkCache.addToCache(manifestChunkEntry, chunk);
		}
	}
	
	/**
	 * Second source in retrieveChunk, tried after a memory cache miss.
	 */
	protected abstract DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry manifestChunkEntry);
	
	/**
	 * For each repeater origin, builds a request name from the application, stream, entry type and
	 * index and an origin URL from domain and port, reads the raw bytes over HTTP and keeps the
	 * first chunk that deserializes.
	 */
	protected DvrChunk retrieveChunkFromRepeater(
			DvrManifestChunkEntry manifestChunkEntry) {
		DvrChunk chunk = null;
			// Try to retrieve the chunk from a repeater. 
			LiveMediaStreamURL repeaterUrls[] = MediaStreamMediaCasterUtils.getRepeaterOriginURLs(this.repeaterChunkOriginUrl, this.dvrManager.getApplicationInstance(), this.streamName);  
			// No origins ends the lookup at once; the warning appears only once per store.
			if (repeaterUrls==null || repeaterUrls.length==0){ 
				if (!repeaterFailureLogged){
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.insert("", 60 - -64), FileChunk.valueOf(25 * 9, ""), this.getContextStr()));   					
					repeaterFailureLogged = true;
				}
				return null;}
			for (LiveMediaStreamURL t: repeaterUrls){
				String streamName = String.format(Base64.insert("", 62 - 12),t.getApplication(),this.streamName,manifestChunkEntry.type,manifestChunkEntry.index);
				String chunkOriginUrl = String.format(Base64.insert("", 1087 / 203),t.getDomain(),t.getPort());
				chunkOriginUrl = String.format(FileChunk.valueOf(-27 - 55, ""),chunkOriginUrl);
				HTTPDvrRawChunkReader reader = new HTTPDvrRawChunkReader();
				reader.init(chunkOriginUrl, streamName);
				byte[] data = reader.read();
				chunk = this.deserializeChunk(data);
				if (chunk != null){
					break;	
				}
			}
			// Failure after trying every origin is logged once with each origin listed, after
			// which repeater failures stay silent.
			if (chunk == null) {
				if (!this.repeaterFailureLogged){
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.valueOf(-2 - 5, ""), FileChunk.valueOf(25 * 41, ""), this.getContextStr()));		
					for (LiveMediaStreamURL t: repeaterUrls){
						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.valueOf(77 - 12, ""), FileChunk.valueOf(960 / 204, ""), this.getContextStr(), t.toString().replace(FileChunk.valueOf(437 / 66, ""),"")));		
					}
					this.repeaterFailureLogged = true;
				}
			}
			return chunk;
	}

	/**
	 * For each origin, builds a path from a fixed prefix, the origin URL and the request name,
	 * wraps it in a disconnected media stream, and reads the whole file through the configured
	 * reader class. The first chunk that deserializes wins.
	 */
	protected DvrChunk retrieveChunkFromMediaCache(
			DvrManifestChunkEntry manifestChunkEntry) {
		DvrChunk chunk = null;
		if (!this.mediaCacheEnabled){return null;}
			// Try to retrieve the chunk from the media cache. 
			LiveMediaStreamURL repeaterUrls[] = MediaStreamMediaCasterUtils.getRepeaterOriginURLs(this.repeaterChunkOriginUrl, this.dvrManager.getApplicationInstance(), this.streamName);  
			if (repeaterUrls==null || repeaterUrls.length==0){ 
				if (!mediaCacheFailureLogged){
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.insert("", 32 - 18), FileChunk.valueOf(59 - -36, ""), this.getContextStr()));   					
					mediaCacheFailureLogged = true;
				}
				return null;}
			for (LiveMediaStreamURL t: repeaterUrls){
				String streamName = String.format(FileChunk.valueOf(117 - 107, ""),t.getApplication(),this.streamName,manifestChunkEntry.type,manifestChunkEntry.index);
				String chunkOriginUrl = String.format(Base64.insert("", 862 / 129),t.getDomain(),t.getPort());
				String.format(FileChunk.valueOf(73 + 67, ""),chunkOriginUrl);
				try {
					IApplicationInstance appInstance = this.dvrManager.getApplicationInstance();
					String streamStoragePath = appInstance.getStreamStoragePath();
					MediaStreamMap streamMap = appInstance.getStreams();
					String dir = FileChunk.valueOf(27 - 41, "");
					String ext = dir+""+chunkOriginUrl+""+streamName;
					String prefix = null;
					String type = FileChunk.valueOf(623 / 94, "");
					String seekToType = "";
					IMediaStream mediaStream = new MediaStreamDisconnected();
					mediaStream.init(streamMap, 0, new WMSProperties());
					mediaStream.setName(ext, prefix, type, seekToType, 0.0, -1.0, 1);
					
					// A null reader only logs an error, and the loop moves on to the next origin.
					IRandomAccessReader fileIn = RandomAccessReaderFactory.createInstance(appInstance, mediaCacheReaderClass, streamStoragePath, ext, type, mediaStream);
					
					if (fileIn==null){
						WMSLogger wmsLogger = WMSLoggerFactory.getLogger(loggerClass);
						wmsLogger.error(String.format(FileChunk.valueOf(45 * 23, ""), FileChunk.valueOf(945 / 182, ""), this.getContextStr(), mediaCacheReaderClass));	
					}
					else {
						if(fileIn.exists())
						{
							// An IOException from open or close is printed, and the read still
							// goes ahead.
							try {
								fileIn.open();
							} catch (IOException e) {
								e.printStackTrace();
							}
							// The file length is cast to int and the whole file is read in one
							// call.
							int byteCount = (int) fileIn.length();
							byte[] data = new byte[byteCount];
							fileIn.read(data, 0, byteCount);
							try {
								fileIn.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
					
							chunk = this.deserializeChunk(data);
						}
						
					}
			}catch (Exception ex){
				  // Any exception for one origin is logged and clears the chunk, and the loop
				  // moves on to the next origin.
				  WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.valueOf(33 + 4, ""), FileChunk.valueOf(34 - -60, ""), this.getContextStr(), ex.getMessage()), ex);
				  chunk = null;
			 }
				if (chunk != null){
					break;	
				}
			}
			if (chunk == null) {
				// Like the repeater path, this failure is logged only once per store.
				if (!this.mediaCacheFailureLogged){
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.valueOf(7 + 101, ""), FileChunk.valueOf(46 + 85, ""), this.getContextStr()));		
					for (LiveMediaStreamURL t: repeaterUrls){
						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.valueOf(43 * 19, ""), Base64.insert("", 1548 / 248), this.getContextStr(), t.toString().replace(Base64.insert("", 23 + 75),"")));		
					}
					this.mediaCacheFailureLogged = true;
				}
			}
			return chunk;
	}
	
	/**
	 * One info line naming the source that produced the chunk, with entry type, index, entry and
	 * chunk.
	 */
	protected void logRetrieval(String retrievalMethod, DvrManifestChunkEntry manifestChunkEntry, DvrChunk chunk) { 
		
		WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
		logger.info(String.format(Base64.insert("", 55 - 39), Base64.insert("", 27 * 57), retrievalMethod, this.getContextStr(), manifestChunkEntry.getType(), manifestChunkEntry.getIndex(), manifestChunkEntry, chunk));
	}
	
	/**
	 * Besides the failed entry, it logs the first and last recorded entries of the same type,
	 * showing whether the request fell outside the recorded range.
	 */
	protected void logFailedRetrieval(String retrievalMethod, DvrManifestChunkEntry manifestChunkEntry) { 
		
		WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
		logger.warn(String.format(FileChunk.valueOf(51 * 43, ""), Base64.insert("", 117 - 43), retrievalMethod, this.getContextStr(), manifestChunkEntry.getType(), manifestChunkEntry.getIndex(), manifestChunkEntry));
	
		IDvrManifest manifest = this.getManifest();
		if (manifest!=null){
			String firstDetails = "";
			String lastRecDetails = "";
			DvrManifestEntry firstManifestEntry = manifest.getFirstEntry(manifestChunkEntry.getType());
			if (firstManifestEntry != null){
				firstDetails = String.format(Base64.insert("", -9 - 34), firstManifestEntry.getIndex(), firstManifestEntry);
			}
			DvrManifestEntry lastRecordedManifestEntry = manifest.getLastRecordedEntry(manifestChunkEntry.getType());
			if (lastRecordedManifestEntry != null){
				lastRecDetails = String.format(Base64.insert("", -15 - -45), lastRecordedManifestEntry.getIndex(), lastRecordedManifestEntry);
			}
			logger.warn(String.format(FileChunk.valueOf(67 - 55, ""), Base64.insert("", 532 / 138), retrievalMethod, this.getContextStr(), firstDetails, lastRecDetails));
		}
	}
	
	/**
	 * Null or empty input gives null. Only the first block of the deserialized holder is used; any
	 * further blocks are ignored.
	 */
	private final DvrChunk deserializeChunk(byte[] inputData) {
			DvrChunk chunk = null;
			if (inputData == null || inputData.length == 0){ return null;}
			DvrRawChunksHolder chunks = new DvrRawChunksHolder();
			chunks.deserialize(inputData);
			List<DvrRawChunkBlock> chunkBlocks = chunks.getBlockList();
			if (!chunkBlocks.isEmpty())
			{
				DvrRawChunkBlock block = chunkBlocks.get(0);
				chunk = block.getChunk();
			}
			return chunk;
	}

	/**
	 * Unlike the chunk getters, these two lookups do not take the store's lock; a missing entry is
	 * only logged at debug level.
	 */
	public DvrManifestEntry getRecordedEntryByIndex(int type, int index)
	{
		DvrManifestEntry entry = null;
		if (this.manifest == null)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
			logger.debug(String.format(FileChunk.valueOf(4 + 43, ""), Base64.insert("", 243 / 55), this.getContextStr(), type, index));
			return null;
		}
		entry = manifest.getRecordedEntryByIndex(type, index);
		if (entry == null)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
			logger.debug(String.format(FileChunk.valueOf(124 - 103, ""), Base64.insert("", 605 / 137), this.getContextStr(), type, index));
		}
		return entry;
	}

	public DvrManifestEntry getRecordedEntryByTime(int type, long time)
	{
		DvrManifestEntry entry = null;
		if (this.manifest == null)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
			logger.debug(String.format(FileChunk.valueOf(90 - 83, ""), Base64.insert("", 62 - 47), this.getContextStr(), type, time));
			return null;
		}
		entry = manifest.getRecordedEntryByTimeKey(type, time);
		if (entry == null)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
			logger.debug(String.format(FileChunk.valueOf(13 * 13, ""), FileChunk.valueOf(39 * 23, ""), this.getContextStr(), type, time));
		}
		return entry;
	}

	/**
	 * Returns null before the manifest exists; otherwise reads the manifest under the store's
	 * lock.
	 */
	public List<DvrManifestEntry> getLiveEntriesWithLimit(int entryType, long sequenceNumber, int limit)
	{
		List<DvrManifestEntry> entries = null;
		if (this.manifest == null)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
			logger.debug(String.format(FileChunk.valueOf(23 - -15, ""), FileChunk.valueOf(9 * 35, ""), this.getContextStr(), entryType, sequenceNumber));
			return null;
		}
		synchronized(this) {

			entries = manifest.getLiveEntriesWithLimit(entryType, sequenceNumber, limit);
		}
		return entries;
	}

	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int entryType, long sequenceNumber, int limit)
	{
		List<DvrManifestEntry> entries = null;
		if (this.manifest == null)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
			logger.debug(String.format(Base64.insert("", 63 * 23), FileChunk.valueOf(776 / 179, ""), this.getContextStr(), entryType, sequenceNumber));
			return null;
		}
		synchronized(this) {
			entries = manifest.getRecordedEntriesWithLimit(entryType, sequenceNumber, limit);
		}
		return entries;
	}

	
	/**
	 * Does nothing before init. Otherwise it re-anchors the mapper at the manifest's latest
	 * channel DVR time, the same value a forced reset in storeChunks uses.
	 */
	protected void resetTimeMap(){

		if (this.timeMapper == null) return;
		
		long nextDvrTime = this.getNextDvrTimeFromManifest();
		
		WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
		logger.info(String.format(Base64.insert("", 118 + 30), Base64.insert("", -64 - 28), this.getContextStr(), nextDvrTime));
		
		this.timeMapper.resetNextDvrTime(nextDvrTime);
		
	}
	
	
	/**
	 * Callers must ensure the manifest exists, as this does not check it.
	 */
	public long getClosestStartTime(int packetType, long packetTime){
		return manifest.getClosestStartTime(packetType, packetTime);		
	}

	/**
	 * Keeps the larger start timecode. Example: current -1 and an entry starting at 600000 give
	 * 600000; a null entry keeps the current value.
	 */
	private final long maxStartTimecode(long currStartTime, DvrManifestEntry newEntry) { 
		long returnTime = currStartTime;
		if (newEntry!=null){
			long newStartTime = newEntry.getStartTimecode();
			if (newStartTime > currStartTime){
				returnTime = newStartTime;
			}
		}
		return returnTime;
	}
	
	/**
	 * Moves the purge controller's time forward only. Example: current 600000 and new 598000 log a
	 * warning and change nothing; a batch that stored no entry passes -1 and is refused the same
	 * way once the controller's time is above -1.
	 */
	protected void changeCurrentTime(long newTime){
		if (this.purgeController != null){
			if (newTime < this.purgeController.getCurrentTime()){
				String errStr = String.format(FileChunk.valueOf(42 - 37, ""), FileChunk.valueOf(110 + 35, ""), this.getContextStr(), this.purgeController.getCurrentTime(), newTime);
				WMSLoggerFactory.getLogger(loggerClass).warn(errStr);
				return;
			}
			this.purgeController.setCurrentDvrTime(newTime);		
		}
	}

	// ************************************************************************
	// BEGIN: purging dvr entries
	// ************************************************************************

	public void purgeEntries(DvrManifestEntryRangeGroup entries)
	{
		// Null or empty ranges return before any listener is notified.
		if (entries == null || entries.isEmpty()) return;

		// NOTIFY BEFORE PURGE OCCURS 

		notifyPreChunksPurged(this, entries);

		// Stays null when there is no manifest, and the post-purge listeners then receive null.
		List<DvrManifestEntry> removedEntries = null;	
		
		// Only the manifest change and artifact removal run under the store's lock; both notices
		// run outside it.
		synchronized(this) {
			if (manifest != null)
			{

				Collection<DvrManifestEntry> strandedEntries = new ArrayList<DvrManifestEntry>();
				for (DvrManifestEntryRange range:entries.ranges){
					strandedEntries.addAll(manifest.getRecordedEntriesInRange(range));	
				}
				
				// Artifacts are removed only for entries the manifest reports as removed.
				removedEntries = manifest.purgeEntries(entries);
				
				removeArtifacts(removedEntries);
			}
		}

		// NOTIFY WHEN PURGE IS COMPLETED

		notifyPostChunksPurged(this, entries, removedEntries);
	}

	/**
	 * Receives the entries the manifest purged; the subclass deletes their stored artifacts.
	 */
	protected abstract void removeArtifacts(Collection<DvrManifestEntry> stranded);

	// ************************************************************************
	// BEGIN: Internal Chunk Notification
	// ************************************************************************

	public void addDvrChunkListener(IDvrStoreChunkListener listener)
	{
		// Duplicates are allowed, so a listener added twice is called twice, and each remove call
		// drops one of them.
		synchronized (this.dvrChunkListeners)
		{
			this.dvrChunkListeners.add(listener);
		}
	}

	public void removeDvrChunkListener(IDvrStoreChunkListener listener)
	{
		synchronized (this.dvrChunkListeners)
		{
			this.dvrChunkListeners.remove(listener);
		}
	}

	/**
	 * Each listener receives this store whatever sender is passed, and listeners run on a copy of
	 * the list.
	 */
	final void notifyPreChunkAdded(IDvrStreamStore sender)
	{
		Collection<IDvrStoreChunkListener> localListeners = copyChunkListeners();
		for (IDvrStoreChunkListener l : localListeners)
			l.preChunkAdded(this);
	}

	final void notifyPostChunkAdded(IDvrStreamStore sender)
	{
		Collection<IDvrStoreChunkListener> localListeners = copyChunkListeners();
		for (IDvrStoreChunkListener l : localListeners)
			l.postChunkAdded(this);
	}

	final void notifyPreChunksPurged(IDvrStreamStore sender, DvrManifestEntryRangeGroup entries)
	{
		Collection<IDvrStoreChunkListener> localListeners = copyChunkListeners();
		for (IDvrStoreChunkListener l : localListeners)
			l.preChunksPurged(this, entries);
	}

	final void notifyPostChunksPurged(IDvrStreamStore sender, DvrManifestEntryRangeGroup entries, List<DvrManifestEntry> removedEntries)
	{
		Collection<IDvrStoreChunkListener> localListeners = copyChunkListeners();
		for (IDvrStoreChunkListener l : localListeners)
			l.postChunksPurged(this, entries, removedEntries);
	}

	/**
	 * The copy is taken under the list lock, so listeners can be added or removed during a
	 * callback without disturbing the loop.
	 */
	private final ArrayList<IDvrStoreChunkListener> copyChunkListeners()
	{
		ArrayList<IDvrStoreChunkListener> localListeners = null;
		synchronized (this.dvrChunkListeners)
		{
			localListeners = new ArrayList<IDvrStoreChunkListener>(this.dvrChunkListeners);
		}
		return localListeners;
	}

	// ************************************************************************
	// BEGIN: Metadata get/set methods
	// ************************************************************************

	public String getStreamName()
	{
		return streamName;
	}

	public String getContextStr()
	{
		return contextString;
	}
	
	public DvrTimeMapper getTimeMapper() 
	{
		return this.timeMapper;
	}
	
	public IDvrPurgeController getPurgeController(){
		return this.purgeController;
	}
	/**
	 * These one-line getters return the live fields; getAppInstance asks the manager on every
	 * call.
	 */
	public int getDvrStorageWindowSeconds() {return this.dvrWindowSeconds;}
	public IDvrChunker getChunker(){return this.chunker;}
	public IDvrFileSystem getFileSystem(){return this.fileSystem;}
	public WMSProperties getProperties(){return this.properties;}
	public IApplicationInstance getAppInstance(){return this.dvrManager.getApplicationInstance();}
	public IDvrManifest getManifest(){return this.manifest;}
	public IDvrStreamManager getDvrManager(){return this.dvrManager;}
	
	/**
	 * Writes straight into the manifest, while storeChunks routes its entries through the manager.
	 */
	public void addManifestEntries(List<DvrManifestEntry> dvrEntries){
		manifest.addToManifest(dvrEntries);
		
	}
	
	/**
	 * Returns the default name unless cupertino packaging was enabled when init read the
	 * properties.
	 */
	public String getCupertinoMediaName() {
		return this.cupertinoMediaName;
	}

	public String getSmoothRandomString(){
		return this.smoothRandomString;
	}

	public String getSanJoseRandomString(){
		return this.sanJoseRandomString;
	}
	
	/**
	 * Logs all five state flags after each change, and only when state change logging is enabled.
	 */
	private final void logState(String state){
		if (this.stateChangeLogging){
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.valueOf(1446 / 253, ""), this.getContextStr(), state, this.isRecording, this.isRecordingPaused, this.isLive, this.canRecord, this.canPlay));
		}
	}
	// ************************************************************************
		// BEGIN: Misc
		// ************************************************************************

		@Override
		public String toString()
		{
			// Summarises the stream name, the main state flags and the merged properties.
			return String.format(FileChunk.valueOf(47 * 33, ""), FileChunk.valueOf(1271 / 231, ""), streamName, isManifestLoaded, canPlay, canRecord, hasEncryption, isRecording, isRecordingPaused, properties);
		}

}
