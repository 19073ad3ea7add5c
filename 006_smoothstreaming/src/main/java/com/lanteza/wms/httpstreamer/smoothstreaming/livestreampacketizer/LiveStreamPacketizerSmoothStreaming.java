/*
 * Turns live media packets into Smooth Streaming fragments and a matching ISMC manifest. The
 * packet handler receives each packet and calls back into the start, add, end and header methods
 * here; these build pending audio and video fragments keyed by start timecode and then move them
 * into complete fragment collections. After each change to a collection, updateISMCXML rebuilds
 * the manifest text and caches it under ismcXMLLock for the getters. Each audio or video fragment
 * event is also stored as a repeater item, and both lists share one sequence counter so a repeater
 * can fetch the items after a given sequence. init must run before packets arrive: it reads
 * properties, sets up the fragment collections and optional PlayReady encryption, and initializes
 * the packet handler.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrack;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrackQualityLevel;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTracks;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveStreamPacketizerSmoothStreaming extends LiveStreamPacketizerBase
{
	/**
	 * Converts milliseconds to the timecode units that fragments use. updateISMCXML multiplies by
	 * it to size the manifest window, for example 24000 ms × 10000 = 240,000,000 units.
	 * getPlaylistDuration and the fragment log lines divide by the same 10000 to get back to
	 * milliseconds.
	 */
	public static final int MILLISTOSILVERLIGHT = 10000;

	/**
	 * The video collection is built with 9 and the audio collection with 8, the same values set as
	 * the type on video and audio repeater items.
	 */
	protected SmoothStreamingFragments videoFragments = new SmoothStreamingFragments(9);						// smooth streaming fragments
	protected SmoothStreamingFragments audioFragments = new SmoothStreamingFragments(8);						// smooth streaming fragments
	
	/**
	 * Pending fragments are keyed by start timecode. startFragment* creates an entry,
	 * addFragment*MediaPacket appends frames to it, endFragment* sets its duration, and
	 * setFragment*Header removes it and moves it into the complete collection.
	 */
	protected Map<Long, SmoothStreamingPendingFragment> pendingVideoFragments = new HashMap<Long, SmoothStreamingPendingFragment>();									// active pending video fragments
	protected Map<Long, SmoothStreamingPendingFragment> pendingAudioFragments = new HashMap<Long, SmoothStreamingPendingFragment>();									// active pending audio fragments

	/**
	 * The cached full manifest. updateISMCXML replaces it only when at least one fragment
	 * collection is non-empty, so until then getXMLISMC returns this initial value.
	 */
	protected String xmlISMC = Base64.insert("", 22 - -7);													// ismc file
	protected String xmlSmoothStreamingMedia = "";															// ismc/SmoothStreamingMedia
	protected boolean xmlIsVideo = false;																	// ismc/SmoothStreamingMedia/StreamIndex video

	protected String xmlStreamIndexVideo = "";																// ismc/SmoothStreamingMedia/StreamIndex video
	protected String xmlQualityLevelVideo = "";																// ismc/SmoothStreamingMedia/StreamIndex/QualityLevel video
	protected String xmlSamplesVideo = "";																	// ismc/SmoothStreamingMedia/StreamIndex/c video

	protected boolean xmlIsAudio = false;																	// ismc/SmoothStreamingMedia/StreamIndex audio
	protected String xmlStreamIndexAudio = "";																// ismc/SmoothStreamingMedia/StreamIndex audio
	protected String xmlQualityLevelAudio = "";																// ismc/SmoothStreamingMedia/StreamIndex/QualityLevel audio
	protected String xmlSamplesAudio = "";																	// ismc/SmoothStreamingMedia/StreamIndex/c audio

	protected boolean xmlIsData = false;																	// ismc/SmoothStreamingMedia/StreamIndex data
	protected String xmlData = "";																			// ismc/SmoothStreamingMedia/StreamIndex/c data

	protected boolean xmlIsProtection = false;																// ismc/protection
	protected String  xmlProtection = "";																	// ismc/protection

	/**
	 * Guards every xml* field below. It is also passed to dataTracks and returned by
	 * getManifestLock, so callers can read several manifest parts from the same rebuild.
	 */
	protected Object ismcXMLLock = new Object();															// xml manifest lock

	protected SmoothStreamingPacketHandler packetHandler=new SmoothStreamingPacketHandler();				// packet handler class

	/**
	 * Written into the manifest header line on every rebuild.
	 */
	protected int readAheadSize = 2;																		// read ahead size

	protected int smoothStreamingMediaMajorVersion = 2;														// major version
	protected int smoothStreamingMediaMinorVersion = 1;														// minor version
	/**
	 * These defaults are replaced in init by stream or application properties when those
	 * properties are set. The buffer and manifest values are passed to each fragment collection,
	 * and the repeater values are used when trimming the repeater lists.
	 */
	protected int smoothBufferTargetDuration = 50000;														// target buffer duration
	protected int smoothMinimumVideoFragmentDuration = 0;													// minimum video fragment duration
	protected int smoothBufferMinFragmentCount = 4;															// minimum buffer min fragment count (number of fragments in buffer)
	protected int smoothManifestTargetDuration = 24000;														// target duration in ms
	protected int smoothManifestMinFragmentCount = 4;														// minimum fragment count in smooth streaming manifest
	protected int smoothRepeaterTargetDuration = 24000;														// target duration in ms
	protected int smoothRepeaterMinFragmentCount = 4;														// minimum fragment count
	protected int smoothPlayReadyH264ClearSize=5;															// playready h264 clear size
	protected int smoothFragmentTargetAudioDuration = 2000;													// target audio duration
	protected int smoothFragmentMaximumAudioDuration = 20000;												// maximum audio duration
	
	/**
	 * Fragment ids count up from 0 separately for each track. They are copied into repeater items
	 * and are also used to limit how many fragments are logged.
	 */
	protected long nextFragmentIdVideo = 0;																	// next video fragment id
	protected long nextFragmentIdAudio = 0;																	// next audio fragment id
	/**
	 * A value of 0 logs every completed fragment. Otherwise fragments with id up to this value are
	 * logged, so 10 logs ids 0 through 10, which is eleven fragments.
	 */
	protected int maxChunkLogCount = 10;																	// number of fragments to log info
	protected int packetSortTime = 0;																		// packet sort time
	
	protected boolean alignAudioWithVideo = false;															// audio starts aligned with video
	
	/**
	 * Guards both repeater lists, repeaterSeq, the PlayReady key info and both encryptors.
	 */
	protected Object reapeaterItemsLock = new Object();														// lock for working with fragments
	
	/**
	 * Incremented once for every audio or video repeater item added, so it counts items across
	 * both lists rather than within one list.
	 */
	protected long repeaterSeq = 0;																			// shared repeater sequence
	protected SmoothStreamingRepeaterList repeaterListAudio = null;											// audio repeater items
	protected SmoothStreamingRepeaterList repeaterListVideo = null;											// video repeater items
	
	protected SmoothStreamingDataTracks dataTracks = new SmoothStreamingDataTracks(ismcXMLLock);

	protected PlayReadyKeyInfo playReadyKeyInfo = null;														// playready key info
	protected PlayReadyEncryptor playReadyEncryptorAudio = null;											// encryption helper for audio
	protected PlayReadyEncryptor playReadyEncryptorVideo = null;											// encryption helper for video
	
	protected String contextStr="";																			// context string
	protected IHTTPStreamerApplicationContext appContext = null;											// app context
	
	protected SmoothStreamingFragments dataFragments = new SmoothStreamingFragments(18);					// smooth streaming fragments
	protected long nextFragmentIdData = 0;																	// next data fragment id
	protected boolean xmlIsLiveData = false;																// ismc/SmoothStreamingMedia/StreamIndex data
	
	protected boolean enableDataEvents = false;																// enable data events
	protected int dataEventFrequency = 2000;																// frequency of data events
	
	private IHTTPStreamerSmoothLivePacketizerDataHandler dataHandler = null;
	private IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataTrackHandler = null;

	/**
	 * Stays empty unless the random option is enabled in init. When set, it is inserted into the
	 * StreamIndex elements of the audio, video and data sections of the manifest.
	 */
	private String randomId = "";
	
	// get ismc lock
	public Object getManifestLock()
	{
		// Returns the same lock that the xml getters and dataTracks synchronize on.
		return ismcXMLLock;
	}
	
	// create repeater lists
	public LiveStreamPacketizerSmoothStreaming()
	{
		// Both lists share one lock. Adding an item and incrementing the shared sequence therefore
		// happen together, as seen from readers of either list.
		repeaterListAudio = new SmoothStreamingRepeaterList(reapeaterItemsLock, 8);
		repeaterListVideo = new SmoothStreamingRepeaterList(reapeaterItemsLock, 9);
	}
	
	// init stream
	@Override
	public void init(String streamName, String playPath, IApplicationInstance appInstance, LiveStreamPacketizerItem packetizerItem)
	{
		super.init(streamName, playPath, appInstance, packetizerItem);

		// The create flag is true. The returned context is later cast to the smooth streamer
		// context to get the H.264 codec id for the video QualityLevel.
		appContext = appInstance.getHTTPStreamerApplicationContext(FileChunk.valueOf(61 * 55, ""), true);

		contextStr = appInstance.getContextStr() + "" + streamName;
		
		WMSProperties props = getProperties();
		WMSProperties appProps = appInstance.getProperties();
		
		// Each property read passes the field's current value as the default, so a missing key
		// keeps the built-in default.
		readAheadSize = props.getPropertyInt(FileChunk.valueOf(113 - 94, ""),readAheadSize);

		smoothBufferTargetDuration = props.getPropertyInt(FileChunk.valueOf(719 / 129, ""),smoothBufferTargetDuration);
		smoothMinimumVideoFragmentDuration = props.getPropertyInt(Base64.insert("", 1106 / 162),smoothMinimumVideoFragmentDuration);

		smoothManifestTargetDuration = props.getPropertyInt(FileChunk.valueOf(-24 - 24, ""),smoothManifestTargetDuration);
		smoothRepeaterTargetDuration = props.getPropertyInt(FileChunk.valueOf(25 * 61, ""),smoothRepeaterTargetDuration);

		smoothBufferMinFragmentCount = props.getPropertyInt(Base64.insert("", 58 + 3),smoothBufferMinFragmentCount);
		smoothManifestMinFragmentCount = props.getPropertyInt(Base64.insert("", 57 * 11),smoothManifestMinFragmentCount);
		smoothRepeaterMinFragmentCount = props.getPropertyInt(FileChunk.valueOf(229 / 37, ""),smoothRepeaterMinFragmentCount);

		smoothPlayReadyH264ClearSize=props.getPropertyInt(Base64.insert("", 34 + 33),smoothPlayReadyH264ClearSize);

		smoothFragmentTargetAudioDuration = props.getPropertyInt(FileChunk.valueOf(435 / 95, ""),smoothFragmentTargetAudioDuration);
		smoothFragmentMaximumAudioDuration = props.getPropertyInt(FileChunk.valueOf(442 / 98, ""),smoothFragmentMaximumAudioDuration);

		alignAudioWithVideo = props.getPropertyBoolean(Base64.insert("", 47 * 57),alignAudioWithVideo);

		// This value is read under two keys in turn. The second key overrides the first only when
		// it is present. packetSortTime below follows the same pattern.
		maxChunkLogCount = props.getPropertyInt(Base64.insert("", 36 - 19),maxChunkLogCount);
		maxChunkLogCount = props.getPropertyInt(Base64.insert("", 31 + 61),maxChunkLogCount);
		
		packetSortTime = props.getPropertyInt(FileChunk.valueOf(-62 - -47, ""),packetSortTime);
		packetSortTime = props.getPropertyInt(FileChunk.valueOf(3 + 32, ""),packetSortTime);

		// The stream property is read first and the application property second, so an
		// application-level setting wins when present. dataEventFrequency follows the same
		// pattern.
		enableDataEvents = props.getPropertyBoolean(Base64.insert("", 114 - 58),enableDataEvents);
		enableDataEvents = appProps.getPropertyBoolean(Base64.insert("", 897 / 218),enableDataEvents);
		dataEventFrequency = props.getPropertyInt(Base64.insert("", 45 * 7),dataEventFrequency);
		dataEventFrequency = appProps.getPropertyInt(Base64.insert("", 85 - 70),dataEventFrequency);

		// set main manifest properties
		videoFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
		// The collections are configured only after all properties are read, so they receive the
		// configured values. Audio and data receive the same four values as video.
		videoFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
		videoFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
		videoFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
		videoFragments.setContextStr(contextStr);

		// set main manifest properties
		audioFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
		audioFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
		audioFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
		audioFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
		audioFragments.setContextStr(contextStr);
		
		// set data manifest properties
		dataFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
		dataFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
		dataFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
		dataFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
		dataFragments.setContextStr(contextStr);
		
		// The application properties are read after the stream properties, so an application-level
		// version overrides the stream-level one.
		smoothStreamingMediaMajorVersion = props.getPropertyInt(FileChunk.valueOf(-33 + 69, ""),smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = props.getPropertyInt(FileChunk.valueOf(9 * 33, ""),smoothStreamingMediaMinorVersion);
		smoothStreamingMediaMajorVersion = appProps.getPropertyInt(FileChunk.valueOf(1261 / 226, ""),smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = appProps.getPropertyInt(Base64.insert("", 29 * 45),smoothStreamingMediaMinorVersion);
		
		// The random flag is checked under four keys, alternating stream and application
		// properties. Each key that is present overrides the earlier result, and the default is
		// false.
		boolean useRandom = props.getPropertyBoolean(Base64.insert("", -40 - -26),false);
		useRandom = appProps.getPropertyBoolean(Base64.insert("", 60 - 38),useRandom);
		useRandom = props.getPropertyBoolean(FileChunk.valueOf(37 * 3, ""),useRandom);
		useRandom = appProps.getPropertyBoolean(FileChunk.valueOf(45 * 7, ""),useRandom);
		if (useRandom)
			randomId = Base64.insert("", 1 + 107) + HTTPStreamerUtils.getRandomString(8) + "";

		// load key info
		PlayReadyKeyInfo keyInfo = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance, streamName);
		
		// if no key info then create a blank one in the event of an inline event with key data
		if (keyInfo == null)
			keyInfo = new PlayReadyKeyInfo();
		
		// inline handler to add inline key data
		appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, keyInfo);
		
		// Encryption is enabled only when the key info, whether loaded or filled in by the module
		// hook, reports itself complete. Otherwise playReadyKeyInfo stays null and the manifest
		// gets no protection element.
		if (!keyInfo.isComplete())
			keyInfo = null;

		// The packet handler is initialized after this point, once configuration and keys are in
		// place.
		if (keyInfo != null)
			setPlayReadKeyInfo(keyInfo);
		
		// init packet handler
		packetHandler.init(this);
	}
	
	// init encryption keys
	public void setPlayReadKeyInfo(PlayReadyKeyInfo keyInfo)
	{
		// The key and both encryptors are swapped under the repeater lock, so getPlayReadKeyInfo
		// never sees a new key paired with old encryptors. Audio and video each get their own
		// encryptor built from the same key. Passing null clears all three.
		synchronized (reapeaterItemsLock)
		{
			playReadyKeyInfo = keyInfo;
			if (keyInfo != null)
			{
				playReadyEncryptorAudio = new PlayReadyEncryptor();
				playReadyEncryptorAudio.init(keyInfo);
				playReadyEncryptorVideo = new PlayReadyEncryptor();
				playReadyEncryptorVideo.init(keyInfo);
			}
			else
			{
				playReadyEncryptorAudio = null;
				playReadyEncryptorVideo = null;
			}
		}
		// The key is logged outside the lock, and only when a key was set.
		if (keyInfo != null)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(FileChunk.valueOf(59 + 36, "") + contextStr + Base64.insert("", 534 / 85) + PlayReadyUtils.algorithmIdToString(keyInfo.getAlgorithmId()) + Base64.insert("", 126 - 38) + keyInfo.getKeyIdAsString());
	}

	// get playready key info
	public PlayReadyKeyInfo getPlayReadKeyInfo()
	{
		synchronized (reapeaterItemsLock)
		{
			return playReadyKeyInfo;
		}
	}
	
	// new stream
	public void internalStartStream(IMediaStream stream)
	{
		// Delegates to the current packet handler, which internalResetStream may replace.
		packetHandler.startStream(stream);
	}
	
	// cleanup
	public void internalResetStream(IMediaStream stream)
	{
		// A reset discards the handler's per-stream state by creating and initializing a fresh
		// handler. It then clears audio and video, each of which rebuilds the manifest and emits a
		// clear repeater item. Fragment ids and repeaterSeq are not reset, so sequence numbers
		// keep rising across resets.
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(FileChunk.valueOf(53 * 33, "")+stream.getContextStr()+"");
		packetHandler=new SmoothStreamingPacketHandler();
		packetHandler.init(this);
		clearFragmentAudio();
		clearFragmentVideo();
	}

	// packet handler
	public void internalHandlePacket(IMediaStream stream, AMFPacket packet)
	{
		// Wall-clock time, not the packet's own timestamp, is what marks activity and is passed to
		// the handler as packetTimecode.
		long packetTimecode = System.currentTimeMillis();
		touch(packetTimecode);
		packetHandler.handlePacket(packetTimecode, stream, packet);
	}
	
	/*
	 * 
	 * repeater handlers used to forward data back to a repeater or a client that is using its own cache
	 * 
	 */
	public long getRepeaterAudioLastSeqence()
	{
		// The repeater accessors below let a repeater or caching client poll for items newer than
		// the last sequence it has already seen.
		return repeaterListAudio.getRepeaterLastSeqence();
	}
	
	public void getRepeaterAudioItems(List<SmoothStreamingRepeaterHolder> list, long afterSeq)
	{
		repeaterListAudio.getRepeaterItems(list ,afterSeq);
	}

	public long getRepeaterVideoLastSeqence()
	{
		return repeaterListVideo.getRepeaterLastSeqence();
	}
	
	public long getRepeaterLastSeqence()
	{
		// Reads the shared counter under the repeater lock, so the value matches the list contents
		// at that moment.
		long lastSeq = -1;
		synchronized (reapeaterItemsLock)
		{
			lastSeq = repeaterSeq;
		}
		return lastSeq;
	}

	public void getRepeaterVideoItems(List<SmoothStreamingRepeaterHolder> list,long afterSeq)
	{
		repeaterListVideo.getRepeaterItems(list,afterSeq);
	}

	/*
	 * 
	 * repeater audio handlers
	 * 
	 */
	private final void addRepeaterAudioItem(SmoothStreamingRepeaterHolder item, boolean trim)
	{
		// Adding the item, incrementing the sequence and trimming happen under one lock. Only
		// endFragmentAudio passes trim=true. Trimming keeps at least the configured fragment count
		// and target duration, bounded by the earliest last start timecode of audio and video.
		synchronized (reapeaterItemsLock)
		{
			repeaterListAudio.addRepeaterItem(item);
			repeaterSeq++;
			if (trim)
				repeaterListAudio.trim(smoothRepeaterMinFragmentCount, smoothRepeaterTargetDuration, getMinLastStartTimecode());
		}
	}
	
	/*
	 * 
	 * repeater video handlers
	 * 
	 */
	private final void addRepeaterVideoItem(SmoothStreamingRepeaterHolder item, boolean trim)
	{
		// Same as the audio version, with trimming triggered only by endFragmentVideo.
		synchronized (reapeaterItemsLock)
		{
			repeaterListVideo.addRepeaterItem(item);
			repeaterSeq++;
			if (trim)
				repeaterListVideo.trim(smoothRepeaterMinFragmentCount, smoothRepeaterTargetDuration, getMinLastStartTimecode());
		}
	}

	// add pending fragment to list
	private final void addPendingFragment(SmoothStreamingFragments frags,SmoothStreamingPendingFragment pendingFragment, SmoothStreamingFragmentHeader fragmentHeader, long minStartTimecode)
	{
		// building complete fragment
		SmoothStreamingFragment addFragment = new SmoothStreamingFragment();
		// The stop timecode is start plus duration, so the duration must already be set by the end
		// call. The data is the header first, then each frame's fragment list in arrival order.
		addFragment.setStartTimecode(pendingFragment.startTime);
		addFragment.setStopTimecode(pendingFragment.startTime + pendingFragment.duration);
		addFragment.setMediaInfoAudio(pendingFragment.mediaInfoAudio);
		addFragment.setMediaInfoVideo(pendingFragment.mediaInfoVideo);
		addFragment.setDuration(pendingFragment.duration);

		PacketFragmentList fragments = addFragment.getFragmentList();
		fragments.addPacketFragment(fragmentHeader.getHeaderData());
		for (IMP4MediaPacket mediaPacket : pendingFragment.frames)
			fragments.addPacketFragments(mediaPacket.getFragmentList());
		
		// The fragment is stored under its start timecode, which is the key getFragmentBytes later
		// looks up.
		frags.addFragment(addFragment.getStartTimecode(), addFragment);
		
		// The trim bound was computed by the caller before this fragment was added, so the
		// fragment just added does not move it.
		frags.trim(minStartTimecode);
		
		updateISMCXML();
		
	}

	/*
	 * 
	 * audio related methods
	 * 
	 */
	// clear audio fragments
	public void clearFragmentAudio()
	{
		// Pending and complete audio are dropped, and the manifest is rebuilt so it no longer
		// lists audio samples.
		pendingAudioFragments.clear();
		audioFragments.clear();
		updateISMCXML();

		// dump repeater info
		SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
		// Both clear methods use repeater type 5 and set no fragment id or time on the item.
		repeaterItem.setType(8);
		repeaterItem.setRepeaterType(5);
		addRepeaterAudioItem(repeaterItem,false);

	}
	
	// start chunked fragment
	public void startFragmentAudio(long startTime)
	{
		SmoothStreamingPendingFragment fragment = new SmoothStreamingPendingFragment();
		fragment.startTime = startTime;
		// The id is taken even if this start time is already pending. HashMap.put then replaces
		// the earlier pending fragment under the same key.
		fragment.fragmentId = nextFragmentIdAudio++;

		pendingAudioFragments.put(new Long(startTime), fragment);

		// dump repeater info
		SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
		repeaterItem.setFragmentId(fragment.fragmentId);
		repeaterItem.setType(8);
		repeaterItem.setRepeaterType(1);
		repeaterItem.setStartTime(startTime);
		addRepeaterAudioItem(repeaterItem,false);

	}
	
	public void addFragmentAudioMediaPacket(long startTime, SmoothStreamingMediaPacket mediaPacket)
	{
		if (mediaPacket != null)
		{
			// Packets are matched to their fragment by start time. A packet with no pending
			// fragment is logged and dropped, and a null packet is ignored without logging.
			SmoothStreamingPendingFragment fragment = pendingAudioFragments.get(new Long(startTime));
			if (fragment != null)
			{
				fragment.frames.add(mediaPacket);

				// dump repeater info
				SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
				repeaterItem.setFragmentId(fragment.fragmentId);
				repeaterItem.setType(8);
				repeaterItem.setRepeaterType(2);
				repeaterItem.setStartTime(startTime);
				repeaterItem.setMediaPacket(mediaPacket);
				addRepeaterAudioItem(repeaterItem,false);

			}
			else
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.valueOf(1203 / 233, "") + getContextStr()+FileChunk.valueOf(16 + 111, "")+startTime);
			}
		}
	}
	
	// find minimum last start timecode
	private final long getMinLastStartTimecode()
	{
		// A last start timecode of 0 or less counts as empty. For example, audio 5,000,000 and
		// video 4,000,000 gives 4,000,000; audio only gives the audio value; neither gives -1.
		long vStartTimecode0 = audioFragments.getLastStartTimecode();
		long vStartTimecode1 = videoFragments.getLastStartTimecode();
		
		long minStartTimecode = -1;

		// audio and video have items
		if (vStartTimecode0 > 0 && vStartTimecode1 > 0)
		{
			minStartTimecode = Math.min(vStartTimecode0, vStartTimecode1);
		}
		
		// only audio has items
		else if (vStartTimecode0 > 0)
		{
			minStartTimecode = vStartTimecode0;
		}
		
		// only video has items
		else if (vStartTimecode1 > 0)
		{
			minStartTimecode = vStartTimecode1;
		}

		return minStartTimecode;
	}

	public void setFragmentAudioHeader(long startTime, SmoothStreamingFragmentHeader fragmentHeader, SmoothStreamingMediaInfoAudio mediaInfo)
	{
		// remove means the header completes a fragment only once; a second header for the same
		// start time finds nothing. endFragmentAudio only reads the map, so it must run before
		// this call for the duration to be set.
		SmoothStreamingPendingFragment pendingFragment = pendingAudioFragments.remove(new Long(startTime));
		if (pendingFragment != null)
		{
			pendingFragment.mediaInfoAudio = mediaInfo;
			
			addPendingFragment(audioFragments, pendingFragment, fragmentHeader, getMinLastStartTimecode());
			
			// dump repeater info
			SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
			repeaterItem.setFragmentId(pendingFragment.fragmentId);
			repeaterItem.setType(8);
			repeaterItem.setRepeaterType(3);
			repeaterItem.setStartTime(startTime);
			repeaterItem.setFragmentHeader(fragmentHeader);
			repeaterItem.setMediaInfoAudio(mediaInfo);
			addRepeaterAudioItem(repeaterItem,false);

			// The logged duration is divided by 10000, so it appears in milliseconds.
			if (maxChunkLogCount == 0 || pendingFragment.fragmentId <= maxChunkLogCount)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.insert("", 1302 / 201)+getContextStr()+FileChunk.valueOf(-32 - 3, "")+pendingFragment.fragmentId+Base64.insert("", 55 * 17)+pendingFragment.frames.size()+FileChunk.valueOf(900 / 136, "")+pendingFragment.duration/10000);
			}
		}
	}

	/**
	 * Sums the steps between consecutive frame timecodes plus the step from the last frame to
	 * endTimecode. A negative step is replaced by the previous non-negative step. For example,
	 * frames 100, 200, 150 with end 250 give 100 + 100 + 100 = 300. With no frames the result is
	 * 0.
	 */
	public long recalculateDuration(SmoothStreamingPendingFragment pendingFragment, long endTimecode)
	{
		long compTime = 0;
		long lastTimecode = -1;
		long lastTime = 0;
		for(IMP4MediaPacket mediaPacket : pendingFragment.frames)
		{
			long nowTime = mediaPacket.getTimecode();
			if (lastTimecode >= 0)
			{
				// a negative step reuses the previous step
				long deltaTime = nowTime - lastTimecode;
				if (deltaTime < 0)
					deltaTime = lastTime;
				else
					lastTime = deltaTime;
				compTime += deltaTime;
			}
			lastTimecode = nowTime;
		}

		if (lastTimecode >= 0)
		{
			long deltaTime = endTimecode - lastTimecode;
			if (deltaTime < 0)
				deltaTime = lastTime;
			compTime += deltaTime;
		}
		
		return compTime;
	}
	
	public void endFragmentAudio(long startTime,long endTime)
	{
		SmoothStreamingPendingFragment pendingFragment = pendingAudioFragments.get(new Long(startTime));
		if (pendingFragment != null)
		{
			// The plain difference is used unless end comes before start; only then is the
			// duration rebuilt from frame timecodes.
			pendingFragment.duration = endTime - startTime;

			if (pendingFragment.duration < 0)
				pendingFragment.duration = recalculateDuration(pendingFragment,endTime);
			
			// dump repeater info
			SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
			repeaterItem.setFragmentId(pendingFragment.fragmentId);
			repeaterItem.setType(8);
			repeaterItem.setRepeaterType(4);
			repeaterItem.setStartTime(startTime);
			repeaterItem.setEndTime(endTime);
			// Trim is requested only on end items, so the repeater list shrinks at most once per
			// completed fragment.
			addRepeaterAudioItem(repeaterItem,true);

		}
		else
		{
			// An end with no matching pending fragment is only logged and does not change any
			// state.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.valueOf(61 * 53, "") + getContextStr()+Base64.insert("", 59 * 11)+startTime);
		}
	}

	/*
	 * 
	 * video related methods
	 * 
	 */
	// clear video fragments
	public void clearFragmentVideo()
	{
		// Mirrors clearFragmentAudio for video, using type 9.
		pendingVideoFragments.clear();
		videoFragments.clear();
		updateISMCXML();

		// dump repeater info
		SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
		repeaterItem.setType(9);
		repeaterItem.setRepeaterType(5);
		addRepeaterVideoItem(repeaterItem,false);
	}
	
	// start chunked fragment
	public void startFragmentVideo(long startTime)
	{
		SmoothStreamingPendingFragment fragment = new SmoothStreamingPendingFragment();
		fragment.startTime = startTime;
		// As with audio, a repeated start time replaces the earlier pending entry, but a new id is
		// still used.
		fragment.fragmentId = nextFragmentIdVideo++;

		pendingVideoFragments.put(new Long(startTime), fragment);

		// dump repeater info
		SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
		repeaterItem.setFragmentId(fragment.fragmentId);
		repeaterItem.setType(9);
		repeaterItem.setRepeaterType(1);
		repeaterItem.setStartTime(startTime);
		addRepeaterVideoItem(repeaterItem,false);

	}
	
	public void addFragmentVideoMediaPacket(long startTime, SmoothStreamingMediaPacket mediaPacket)
	{
		if (mediaPacket != null)
		{
			// Unmatched video packets are logged and dropped, and null packets are ignored.
			SmoothStreamingPendingFragment fragment = pendingVideoFragments.get(new Long(startTime));
			if (fragment != null)
			{
				fragment.frames.add(mediaPacket);

				// dump repeater info
				SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
				repeaterItem.setFragmentId(fragment.fragmentId);
				repeaterItem.setType(9);
				repeaterItem.setRepeaterType(2);
				repeaterItem.setStartTime(startTime);
				repeaterItem.setMediaPacket(mediaPacket);
				addRepeaterVideoItem(repeaterItem,false);

			}
			else
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.valueOf(4 + 15, "") + getContextStr()+FileChunk.valueOf(35 - -38, "")+startTime);
			}
		}
	}
	
	public void setFragmentVideoHeader(long startTime, SmoothStreamingFragmentHeader fragmentHeader, SmoothStreamingMediaInfoVideo mediaInfo)
	{
		// Removing the entry completes the fragment once. The duration must come from an earlier
		// endFragmentVideo.
		SmoothStreamingPendingFragment pendingFragment = pendingVideoFragments.remove(new Long(startTime));
		if (pendingFragment != null)
		{
			pendingFragment.mediaInfoVideo = mediaInfo;
			
			addPendingFragment(videoFragments, pendingFragment, fragmentHeader, getMinLastStartTimecode());
			
			// dump repeater info
			SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
			repeaterItem.setFragmentId(pendingFragment.fragmentId);
			repeaterItem.setType(9);
			repeaterItem.setRepeaterType(3);
			repeaterItem.setStartTime(startTime);
			repeaterItem.setFragmentHeader(fragmentHeader);
			repeaterItem.setMediaInfoVideo(mediaInfo);
			addRepeaterVideoItem(repeaterItem,false);

			// Same id-based logging limit as audio.
			if (maxChunkLogCount == 0 || pendingFragment.fragmentId <= maxChunkLogCount)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(FileChunk.valueOf(11 - 10, "")+getContextStr()+Base64.insert("", 72 + 20)+pendingFragment.fragmentId+Base64.insert("", 99 - 7)+pendingFragment.frames.size()+FileChunk.valueOf(-55 - 18, "")+pendingFragment.duration/10000);
			}
		}
	}

	public void endFragmentVideo(long startTime,long endTime)
	{
		// Only reads the pending entry; the header call later removes it.
		SmoothStreamingPendingFragment pendingFragment = pendingVideoFragments.get(new Long(startTime));
		if (pendingFragment != null)
		{
			pendingFragment.duration = endTime - startTime;

			// Falls back to frame-based timing only for a negative span.
			if (pendingFragment.duration < 0)
				pendingFragment.duration = recalculateDuration(pendingFragment,endTime);
			
			// dump repeater info
			SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
			repeaterItem.setFragmentId(pendingFragment.fragmentId);
			repeaterItem.setType(9);
			repeaterItem.setRepeaterType(4);
			repeaterItem.setStartTime(startTime);
			repeaterItem.setEndTime(endTime);
			// Only end items trigger trimming of the video repeater list.
			addRepeaterVideoItem(repeaterItem,true);

		}
		else
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.insert("", 394 / 85) + getContextStr()+Base64.insert("", 3 * 41)+startTime);
		}
	}
	
	// update smooth streamind ismc xml
	public void updateISMCXML()
	{
		// Any exception is logged, and the previously cached manifest parts stay as they were,
		// because the fields are assigned only at the end.
		try
		{
			String streamIndexVideo = "";
			String qualityLevelVideo = "";
			StringBuffer samplesVideo = new StringBuffer();
			
			String streamIndexAudio = "";
			String qualityLevelAudio = "";
			StringBuffer samplesAudio = new StringBuffer();
			
			StringBuffer streamIndexData = new StringBuffer();
			StringBuffer samplesData = new StringBuffer();

			StringBuffer protection = new StringBuffer();

			// Sizes are read once. If a track empties during the rebuild, the flags below still
			// follow these counts.
			int videoItemCount = videoFragments.size();
			int audioItemCount = audioFragments.size();
			int dataItemCount = dataFragments.size();
			if (videoItemCount > 0 || audioItemCount > 0 || dataItemCount > 0)
			{
				// query audio video alignment
				long a[] = audioFragments.getStartStopTimecodes(smoothManifestMinFragmentCount);

				// query video alignment
				long v[] = videoFragments.getStartStopTimecodes(smoothManifestMinFragmentCount);

				// The window length starts at the target duration converted to timecode units. It
				// is raised to index 2 of either track's start/stop result when that is larger.
				// For example, 24000 ms gives 240,000,000; a video value of 300,000,000 raises it
				// to 300,000,000.
				long quantumTime = smoothManifestTargetDuration * MILLISTOSILVERLIGHT;
				quantumTime = (a == null) ? quantumTime : Math.max(quantumTime, a[2]);
				quantumTime = (v == null) ? quantumTime : Math.max(quantumTime, v[2]);

				long minTime = -1;
				long maxTime = -1;
				
				// both audio and video exist
				if (a != null && v != null)
				{
					// The overlap of the two tracks runs from the later start to the earlier stop.
					// For example, audio [0, 500M] and video [20M, 480M] overlap from 20M to 480M,
					// a span of 460M.
					long minAudioVideoTime = Math.max(a[0], v[0]);
					long maxAudioVideoTime = Math.min(a[1], v[1]);
					long msAudioVideoDelta = maxAudioVideoTime - minAudioVideoTime;

					// enough dvr content
					if (msAudioVideoDelta >= quantumTime)
					{
						// Enough overlap exists, so the window ends at the overlap end. With the
						// numbers above and a 240M window, the window is [240M, 480M].
						maxTime = maxAudioVideoTime;
						minTime = maxTime - quantumTime;
						// A window that would start before 0 is shifted to [0, quantumTime]. The
						// same clamp appears in every branch below.
						if (minTime < 0)
						{
							minTime = 0;
							maxTime = minTime + quantumTime;
						}

					}

					// first content
					else if (msAudioVideoDelta > 0)
					{
						// The overlap is shorter than the window, so the window starts at the
						// overlap start. If that runs past the later of the two stops, the window
						// is re-anchored at that stop. For example, audio [0, 100M] and video
						// [10M, 150M] with a 240M window: [10M, 250M] passes 150M, so it becomes
						// [-90M, 150M], then clamps to [0, 240M].
						minTime = minAudioVideoTime;
						maxTime = minTime + quantumTime;
						
						long maxMin = Math.max(a[1], v[1]);
						
						if (maxTime > maxMin)
						{
							maxTime = Math.max(a[1], v[1]);
							minTime = maxTime - quantumTime;
							if (minTime < 0)
							{
								minTime = 0;
								maxTime = minTime + quantumTime;
							}
						}
					}
					
					// no non-aligned content
					else
					{
						// The tracks do not overlap, so the window ends at the later stop.
						maxTime = Math.max(a[1], v[1]);
						minTime = maxTime - quantumTime;
						if (minTime < 0)
						{
							minTime = 0;
							maxTime = minTime + quantumTime;
						}
					}
				}
				
				// audio only content
				else if (a != null)
				{
					// With only audio, the window ends at the audio stop.
					maxTime = a[1];
					minTime = maxTime - quantumTime;
					if (minTime < 0)
					{
						minTime = 0;
						maxTime = minTime + quantumTime;
					}
				}
				
				// video only content
				else if (v != null)
				{
					// With only video, the window ends at the video stop.
					maxTime = v[1];
					minTime = maxTime - quantumTime;
					if (minTime < 0)
					{
						minTime = 0;
						maxTime = minTime + quantumTime;
					}
				}

				// The header line includes the major and minor version and the read-ahead size.
				String ismcHeader = Base64.insert("", 35 + 79) + smoothStreamingMediaMajorVersion + Base64.insert("", -56 - 36) + smoothStreamingMediaMinorVersion + Base64.insert("", 56 + 64) + readAheadSize + Base64.insert("", 51 * 9) + "\n";

				// get audio info
				if (audioItemCount > 0)
				{
					// Media info and sample times are read under the collection's lock, so they
					// describe the same set of fragments.
					synchronized (audioFragments.getLock())
					{
						SmoothStreamingMediaInfoAudio mediaInfoAudio = audioFragments.getMediaInfoAudio();
						streamIndexAudio = FileChunk.valueOf(-15 - 15, "") + randomId + Base64.insert("", 5 - 4) + FileChunk.valueOf(15 + 83, "") + Base64.insert("", 5 * 15) + Base64.insert("", 13 * 53) + FileChunk.valueOf(721 / 117, "") + "\n";

						String audioSpecificConfig = "";
						// The codec configuration attribute is added only when wave format bytes
						// exist, written as hex.
						if (mediaInfoAudio.getAudioWaveFormatEx() != null)
							audioSpecificConfig = Base64.insert("", 17 * 29) + BufferUtils.encodeHexString(mediaInfoAudio.getAudioWaveFormatEx()) + "";

						String FourCC = mediaInfoAudio.getAudioFourCC();

						qualityLevelAudio = FileChunk.valueOf(-47 - -22, "") + FourCC + FileChunk.valueOf(38 + 64, "") + mediaInfoAudio.getAudioSamplingRate() + FileChunk.valueOf(7 * 33, "") + mediaInfoAudio.getAudioChannels() + Base64.insert("", 1330 / 235) + mediaInfoAudio.getAudioBitsPerSample() + FileChunk.valueOf(24 + 62, "") + mediaInfoAudio.getAudioPacketSize() + Base64.insert("", 771 / 146) + mediaInfoAudio.getAudioTag() + "" + audioSpecificConfig + FileChunk.valueOf(-31 - 4, "") + "\n";

						// buffer sample values
						List<long[]> minMaxVals = audioFragments.getTimeInfo(minTime,maxTime,smoothManifestMinFragmentCount);					// number of fragments
						// The time info gives one start/stop pair per fragment inside the
						// [minTime, maxTime] window.
						int sampleCount = 0;
						for (long mmVals[] : minMaxVals)
						{
							sampleCount++;
							String duration = "";
							
							// only the last sample carries a duration
							if (sampleCount == minMaxVals.size())
								duration = Base64.insert("", 22 + 104) + (mmVals[1] - mmVals[0]) + "";
							
							// Each line carries the fragment start. With three pairs, only the
							// third line also carries stop minus start.
							samplesAudio.append(FileChunk.valueOf(99 + 120, "") + mmVals[0] + "" + duration + FileChunk.valueOf(311 / 66, "") + "\n");
						}
					}
				}

				// get video elements
				if (videoItemCount > 0)
				{
					synchronized (videoFragments.getLock())
					{
						SmoothStreamingMediaInfoVideo mediaInfoVideo = videoFragments.getMediaInfoVideo();
						
						streamIndexVideo = FileChunk.valueOf(49 * 23, "")
														+ mediaInfoVideo.getVideoWidth()
														+ FileChunk.valueOf(55 - -13, "")
														+ mediaInfoVideo.getVideoHeight() + FileChunk.valueOf(5 + 25, "")
														+ mediaInfoVideo.getDisplayWidth() + Base64.insert("", 93 + 109)
														+ mediaInfoVideo.getDisplayHeight() + FileChunk.valueOf(22 - -58, "")
														+ randomId
														+ FileChunk.valueOf(165 / 47, "")
														+ Base64.insert("", 14 + 97) + FileChunk.valueOf(49 * 7, "")
														+ Base64.insert("", -65 - 57) + Base64.insert("", -15 - 34) + "\n";

						String videoSpecificConfig = "";
						// The codec private data attribute is included only when the bytes exist,
						// written as hex.
						if (mediaInfoVideo.getVideoCodecPrivateData() != null)
							videoSpecificConfig = FileChunk.valueOf(43 * 53, "") + BufferUtils.encodeHexString(mediaInfoVideo.getVideoCodecPrivateData()) + "";

						String FourCC = mediaInfoVideo.getVideoFourCC();
						// When the FourCC matches a fixed value and an application context exists,
						// the context's H.264 codec id is used instead.
						if (appContext != null && Base64.insert("", 673 / 172).equals(FourCC))
						{
							FourCC = ((HTTPStreamerApplicationContextSmoothStreamer)appContext).getH264CodecId();
						}
						
						qualityLevelVideo = FileChunk.valueOf(7 - -57, "")
																	+ FourCC + Base64.insert("", 1636 / 239)
																	+ mediaInfoVideo.getVideoWidth() + Base64.insert("", 8 + 100)
																	+ mediaInfoVideo.getVideoHeight() + ""
																	+ videoSpecificConfig
										+ FileChunk.valueOf(37 * 35, "") + "\n";

						// buffer sample values
						List<long[]> minMaxVals = videoFragments.getTimeInfo(minTime,maxTime,smoothManifestMinFragmentCount);
						int sampleCount = 0;
						// Same sample-line scheme as audio.
						for (long mmVals[] : minMaxVals)
						{
							sampleCount++;
							String duration = "";
							
							// only the last sample carries a duration
							if (sampleCount == minMaxVals.size())
								duration = FileChunk.valueOf(88 + 95, "") + (mmVals[1] - mmVals[0]) + "";

							samplesVideo.append(FileChunk.valueOf(1035 / 185, "") + mmVals[0] + "" + duration + Base64.insert("", 53 * 31) + "\n");
						}
					}
				}

				// get data elements
				if (dataItemCount > 0)
				{
					// Data samples are built only when a data track handler is set, using the same
					// time window as audio and video.
					appendDataTrackInfo(samplesData,minTime,maxTime,dataTrackHandler);
				}
				
				// add protection information
				if (playReadyKeyInfo != null)
				{
					String dataText = "";
					
					byte[] headerData = playReadyKeyInfo.getProtectionHeaderBytes();
					
					if (headerData != null)
						dataText = Base64.encodeBytes(headerData,8);
					
					protection.append(FileChunk.valueOf(40 - 15, ""));
					protection.append(Base64.insert("", 100 / 33) + dataText + Base64.insert("", 477 / 84) + "\n");
					protection.append(Base64.insert("", -1 - 47));
				}

				// create ISMC cache
				StringBuffer tmpISMC = new StringBuffer();
				// The pieces were built outside the lock. Only the assembly and the field updates
				// happen under it, so getters never see parts from two different rebuilds.
				synchronized (ismcXMLLock)
				{
					tmpISMC.append(Base64.insert("", 640 / 103));
					tmpISMC.append(ismcHeader);

					xmlSmoothStreamingMedia = ismcHeader.toString();

					// audio
					xmlIsAudio = (audioItemCount > 0);
					if (xmlIsAudio)
					{
						tmpISMC.append(streamIndexAudio);
						tmpISMC.append(qualityLevelAudio);
						tmpISMC.append(samplesAudio);
						tmpISMC.append(FileChunk.valueOf(29 * 23, ""));
					}

					xmlIsVideo = (videoItemCount > 0);
					if (xmlIsVideo)
					{
						// A fixed substring is removed from the video StreamIndex in the full
						// manifest only. xmlStreamIndexVideo below keeps the unmodified text.
						tmpISMC.append(streamIndexVideo.toString().replace(Base64.insert("", 100 - 6), ""));
						tmpISMC.append(qualityLevelVideo);
						tmpISMC.append(samplesVideo);
						tmpISMC.append(Base64.insert("", -18 - -25));
					}

					// Part fields are stored even for an empty track. They then hold the empty
					// strings the locals started with.
					xmlStreamIndexVideo = streamIndexVideo.toString();
					xmlQualityLevelVideo = qualityLevelVideo.toString();
					xmlSamplesVideo = samplesVideo.toString();
					
					xmlStreamIndexAudio = streamIndexAudio.toString();
					xmlQualityLevelAudio = qualityLevelAudio.toString();
					xmlSamplesAudio = samplesAudio.toString();

					// data
					xmlIsLiveData = (dataItemCount > 0);
					if (xmlIsLiveData)
					{
						tmpISMC.append(samplesData);
					}

					// The protection flag is true exactly when a protection block was built.
					xmlIsProtection = (protection.length() > 0);
					if (xmlIsProtection)
						tmpISMC.append(protection);

					xmlProtection = protection.toString();
					
					tmpISMC.append(FileChunk.valueOf(7 * 43, ""));
					xmlISMC = tmpISMC.toString();

				}

			} // if no content seen, do not update ismc
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(Base64.insert("", 97 - 58)+e.toString());
			e.printStackTrace();
		}
		
	}
	
	// smooth streaming method to get video bit rate
	public int getVideoBitrate()
	{
		// Returns 0 when no video media info has been recorded yet.
		int bitrate = 0;
		synchronized(videoFragments.getLock())
		{
			SmoothStreamingMediaInfoVideo mediaInfo = videoFragments.getMediaInfoVideo();
			if (mediaInfo != null)
				bitrate = mediaInfo.getVideoBitrate();
		}
		return bitrate;
	}

	// smooth streaming method to get audio bit rate
	public int getAudioBitrate()
	{
		// Returns 0 when no audio media info has been recorded yet.
		int bitrate = 0;
		synchronized(audioFragments.getLock())
		{
			SmoothStreamingMediaInfoAudio mediaInfo = audioFragments.getMediaInfoAudio();
			if (mediaInfo != null)
				bitrate = mediaInfo.getAudioBitrate();
		}
		return bitrate;
	}
	
	// return audio packet
	public PacketFragmentList getAudioPacket(long fragmentTime, boolean addHeader)
	{
		// fragmentTime is the fragment's start timecode, the key used when the fragment was
		// stored.
		return audioFragments.getFragmentBytes(fragmentTime, addHeader);
	}
	
	// return video packet
	public PacketFragmentList getVideoPacket(long fragmentTime, boolean addHeader)
	{
		// Uses an encryption offset of 0.
		return getVideoPacket(fragmentTime, addHeader, 0);
	}

	// return video packet
	public PacketFragmentList getVideoPacket(long fragmentTime, boolean addHeader, int secEncOffset)
	{
		return videoFragments.getFragmentBytes(fragmentTime, addHeader, secEncOffset);
	}

	// return smooth streaming media header
	public String getXMLSmoothStreamingMedia()
	{
		// Each getter below reads under the manifest lock, so it returns a value from one complete
		// rebuild.
		synchronized(ismcXMLLock)
		{
			return xmlSmoothStreamingMedia;
		}
	}

	// true if video xml elements are present
	public boolean isXMLIsVideo()
	{
		synchronized(ismcXMLLock)
		{
			return xmlIsVideo;
		}
	}

	// return stream index video
	public String getXMLStreamIndexVideo()
	{
		synchronized(ismcXMLLock)
		{
			return xmlStreamIndexVideo;
		}
	}
	
	// return quality level video
	public String getXMLQualityLevelVideo()
	{
		synchronized(ismcXMLLock)
		{
			return xmlQualityLevelVideo;
		}
	}

	// return samples video
	public String getXMLSamplesVideo()
	{
		synchronized(ismcXMLLock)
		{
			return xmlSamplesVideo;
		}
	}
	
	// return true if audio xml is present
	public boolean isXMLIsAudio()
	{
		synchronized(ismcXMLLock)
		{
			return xmlIsAudio;
		}
	}
	
	// return true if data xml is present
	public boolean isXMLIsData()
	{
		synchronized(ismcXMLLock)
		{
			return xmlIsData;
		}
	}
	
	// returns true if protection tag present
	public boolean isXMLIsProtection()
	{
		synchronized(ismcXMLLock)
		{
			return xmlIsProtection;
		}
	}
	
	// return stream index audio
	public String getXMLStreamIndexAudio()
	{
		synchronized(ismcXMLLock)
		{
			return xmlStreamIndexAudio;
		}
	}
	
	// return quality level audio
	public String getXMLQualityLevelAudio()
	{
		synchronized(ismcXMLLock)
		{
			return xmlQualityLevelAudio;
		}
	}

	// return samples audio
	public String getXMLSamplesAudio()
	{
		synchronized(ismcXMLLock)
		{
			return xmlSamplesAudio;
		}
	}

	// return data xml
	public String getXMLData()
	{
		synchronized(ismcXMLLock)
		{
			return xmlData;
		}
	}
	
	// return protection xml
	public String getXMLProtection()
	{
		synchronized(ismcXMLLock)
		{
			return xmlProtection;
		}
	}
	
	// return smooth streaming media description
	public String getXMLISMC()
	{
		synchronized(ismcXMLLock)
		{
			return xmlISMC;
		}
	}
	
	// return playlist duration in milliseconds
	public long getPlaylistDuration()
	{
		// find duration
		long duration = Math.max(videoFragments.getDuration(),audioFragments.getDuration());
		// Takes the longer of the two track durations in timecode units and converts to
		// milliseconds. For example, 600,000,000 gives 60,000.
		return duration/10000;
	}
	
	/*
	* test if current playlist duration greater than min duration
	* 
	*/
	public boolean testPlaylistDuration(long minDurationSec)
	{
		long playlistDurationSec = getPlaylistDuration();
		// A minimum of 0 always passes. Otherwise the value is compared directly with
		// getPlaylistDuration's result.
		return (minDurationSec == 0 || playlistDurationSec >= minDurationSec);
	}
	
	/*
	 * Data track related methods used to manage various data tracks related to video/audio. include manifest additions.
	 */
	public SmoothStreamingDataTracks getDataTracks()
	{
		// These data tracks share the manifest lock passed at construction.
		return dataTracks;
	}
	
	/*
	 * 
	 * data methods
	 * 
	 */
	public IHTTPStreamerSmoothLivePacketizerDataHandler getDataHandler()
	{
		return dataHandler;
	}

	public void setDataHandler(IHTTPStreamerSmoothLivePacketizerDataHandler value)
	{
		dataHandler = value;
	}	

	public IHTTPStreamerSmoothLivePacketizerDataTrackHandler getDataTrackHandler()
	{
		return dataTrackHandler;
	}

	public void setDataTrackHandler(IHTTPStreamerSmoothLivePacketizerDataTrackHandler value)
	{
		dataTrackHandler = value;
	}	
	
	public void clearFragmentData()
	{
		// Unlike audio and video, clearing data emits no repeater item.
		dataFragments.clear();
		updateISMCXML();
	}
	
	public void addDataFragment(long startTime,long duration,SmoothStreamingFragmentHeader fragmentHeader)
	{
		// generate simple pending packet required by add pending fragment
		SmoothStreamingPendingFragment pendingFragment = new SmoothStreamingPendingFragment();
		// Data fragments skip the pending map. Their duration is supplied directly and there are
		// no frames, so the stored content is the header data alone. No repeater item is recorded
		// for them.
		pendingFragment.startTime = startTime;
		pendingFragment.duration = duration;
		pendingFragment.fragmentId = nextFragmentIdData++;
			
		addPendingFragment(dataFragments, pendingFragment, fragmentHeader, getMinLastStartTimecode());
	}
	
	/**
	 * Writes nothing unless the handler returns a track with at least one quality level. An empty
	 * type is given a default, and name, subtype and language attributes are added only when
	 * non-empty. Quality levels are numbered from 0, and an empty bitrate is given a default.
	 * Exceptions are printed and swallowed, so anything already appended stays in samplesData.
	 */
	private final void appendDataTrackInfo(StringBuffer samplesData, long minTime,long maxTime,IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataTrackHandler)
	{
		try
		{
			if (dataTrackHandler != null)
			{
				SmoothStreamingDataTrack dataTrack = dataTrackHandler.getTrackInfo();
				if (dataTrack != null)
				{
					List<SmoothStreamingDataTrackQualityLevel> qualityLevels = dataTrack.getQualityLevels();
					if (!CollectionUtils.isEmpty(qualityLevels))
					{
						// stream data item
						String type = dataTrack.getType();
						if (StringUtils.isEmpty(type))
							type = FileChunk.valueOf(15 + 84, "");

						// stream data index
						String name = dataTrack.getName();
						String indexName = StringUtils.isEmpty(name) ? "" : String.format(Base64.insert("", -51 - -12), name);
						
						String subType = dataTrack.getSubType();
						String subTypeStr = StringUtils.isEmpty(subType) ? "" : String.format(FileChunk.valueOf(114 + 7, ""), subType);

						String language = dataTrack.getLanguage();
						String languageStr = StringUtils.isEmpty(language) ? "" : String.format(FileChunk.valueOf(8 - -14, ""), language);

						int qualityLevelSize = qualityLevels.size();
						
						samplesData.append(String.format(Base64.insert("", 61 * 11), type, subTypeStr, indexName, languageStr, Integer.valueOf(qualityLevelSize)));
						samplesData.append("\n");
						
						samplesData.append(String.format(FileChunk.valueOf(1452 / 212, "") + randomId + Base64.insert("", -9 - 58), FileChunk.valueOf(45 - 12, ""), FileChunk.valueOf(563 / 89, "")));
						samplesData.append("\n");
						
						int index = 0;
						
						// loop on quality levels
						for(SmoothStreamingDataTrackQualityLevel qualityLevel : qualityLevels)
						{
							String qualityLevelFourCC = qualityLevel.getFourCC();
							String qualityLevelFourCCStr = StringUtils.isEmpty(qualityLevelFourCC) ? "" : String.format(Base64.insert("", 7 - -42), qualityLevelFourCC);

							String qualityLevelBitrate = qualityLevel.getBitrate();
							if (StringUtils.isEmpty(qualityLevelBitrate))
								qualityLevelBitrate = Base64.insert("", 97 + 39);
									 
							samplesData.append(String.format(Base64.insert("", 601 / 172), Integer.valueOf(index), qualityLevelBitrate, qualityLevelFourCCStr));
							samplesData.append("\n");
							index++;
						}
						
						// Uses the same window and minimum count as the audio and video samples,
						// and only the last line gets a duration.
						List<long[]> minMaxVals = dataFragments.getTimeInfo(minTime,maxTime,smoothManifestMinFragmentCount);					// number of fragments
						int sampleCount = 0;
						for (long mmVals[] : minMaxVals)
						{
							sampleCount++;
							String duration = "";
							
							// only the last sample carries a duration
							if (sampleCount == minMaxVals.size())
								duration = FileChunk.valueOf(107 - 103, "") + (mmVals[1] - mmVals[0]) + "";

							samplesData.append(Base64.insert("", 979 / 240) + mmVals[0] + "" + duration + Base64.insert("", 1005 / 147) + "\n");
						}
						
						samplesData.append(Base64.insert("", 100 - 88));
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	// return buffer of the first data packet fragment
	public byte[] getDataPacket(long fragmentTime, boolean addHeader)
	{
		// Returns null when there is no collection, no fragment for that time, or an empty
		// fragment list.
		if (dataFragments == null)
			return null;
		
		PacketFragmentList fragmentList = dataFragments.getFragmentBytes(fragmentTime, addHeader);
		if (fragmentList == null)
			return null;
		
		List<IPacketFragment> packetFragments = fragmentList.getFragments();
		if (CollectionUtils.isEmpty(packetFragments))
			return null;
		
		// The loop returns on its first element, so only the buffer of the first packet fragment
		// is returned.
		for(IPacketFragment packetFragment : packetFragments)
		{
			return packetFragment.getBuffer();
		}

		return null;
	}
	
}
