/*
 * Turns the packets of one live stream into numbered media chunks and the playlist text that lists
 * them. Packets enter through internalHandlePacket and go to a CupertinoPacketHandler, which calls
 * back startChunk, addToChunk and endChunk on the chunk writer (this object unless setChunkWriter
 * changes it). Each converted block passes through sortTS, which interleaves audio and video by
 * timecode, then encryptTS, which holds one block back so the encryptor knows which block ends the
 * chunk, and then addToChunkTS, which appends it to the open chunk and logs a repeater holder.
 * endChunk flushes these stages, stores the finished chunk in a sorted map, trims old chunks and
 * rebuilds the playlist. repeaterLock guards the chunk maps, repeater list and bitrate windows;
 * playlistLock guards the published strings; encLock guards the key info and encryptors.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncryptorFactory;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Implements the chunk writer interface itself, so by default the packet handler's chunk callbacks
 * land here. The optional audio-only rendition runs a second, parallel path (audioTsPacketizer,
 * sortAudioTS, encryptAudioTS, currentAudioChunk, audioChunks) beside the main one.
 */
public class LiveStreamPacketizerCupertino extends LiveStreamPacketizerBase implements ICupertinoChunkWriter
{
	/**
	 * Stream modes pick the container that addToChunk writes: TS holds audio, video and data,
	 * while MP3 and AAC modes write audio-only output headed by an ID3 tag.
	 */
	public static final int		STREAMMODE_TS				= 1;
	public static final int		STREAMMODE_MP3				= 2;
	public static final int		STREAMMODE_AAC				= 3;

	public static final String	STREAMMODE_TS_FILEEXTENSION	= "";
	public static final String	STREAMMODE_MP3_FILEEXTENSION	= "";
	public static final String	STREAMMODE_AAC_FILEEXTENSION	= "";

	/**
	 * Defaults for the per-instance settings below; init replaces each with any configured value.
	 */
	public static final int		MAXCHUNKCOUNT				= 10;
	public static final int		MAXCHUNKLOGCOUNT			= 10;
	public static final int		PLAYLISTCHUNKCOUNT			= 3;
	public static final int		REPEATERCHUNKCOUNT			= 3;
	/**
	 * Durations here and throughout are milliseconds: chunk duration is end timecode minus start
	 * timecode, and playlists convert them to seconds.
	 */
	public static final int		CHUNKDURATIONTARGET			= 10000;
	public static final int		CHUNKDURATIONTOLERANCE		= 500;
	public static final int		PLAYSTARTTOLERANCE			= 500;
	public static final int		AUDIOGROUPCOUNT				= 3;
	public static final int		WAITFORCODECTIME			= 8000;

	/**
	 * Each setting starts from its constant and is overwritten in init when a property is present.
	 */
	private int					maxChunkCount				= MAXCHUNKCOUNT;
	private int					maxChunkLogCount			= MAXCHUNKLOGCOUNT;
	private int					playlistChunkCount			= PLAYLISTCHUNKCOUNT;
	private int					repeaterChunkCount			= REPEATERCHUNKCOUNT;
	private int					chunkDurationTarget			= CHUNKDURATIONTARGET;
	private int					chunkDurationTolerance		= CHUNKDURATIONTOLERANCE;
	private int					audioGroupCount				= AUDIOGROUPCOUNT;
	private int					waitForCodecTime			= WAITFORCODECTIME;
	private boolean				forceH264Baseline			= false;
	private boolean				audioOnly					= false;
	private int					forceAACProfile				= -1;
	private boolean				debugAACTimecodes			= false;
	private boolean				debugMP3Timecodes			= false;
	/**
	 * These settings are used only by the packet handler, which receives them in
	 * applyPacketHandlerSettings.
	 */
	private int					maxSaveHolderSize			= 500;
	private int					maxChunkKeyCount			= 50;
	private boolean				chunkBreakOnPTS				= true;
	private int					packetSortTime				= 0;
	private String				encKeyUrlPrefix				= null;
	private boolean				encryptionEnabled			= false;
	private String				repeaterKeySeed				= null;
	private boolean				writeNewlines				= true;
	private boolean				debugChunkStats				= false;
	private String				title						= "";
	private boolean				cacheable					= false;
	private boolean				enableDataEvents			= true;
	private boolean				assumeStreamHasVideo		= false;
	private boolean				packetizeAllStreamsAsTS		= false;
	// when set, the TS packetizer counters are reset at the start of each chunk
	private boolean				onChunkStartResetCounter	= false;

	/**
	 * Guards repeaterHolders, both chunk maps and both bitrate calculators; the playlist builders
	 * run while it is held.
	 */
	private Object repeaterLock = new Object();

	/**
	 * Keyed by chunk index; the TreeMap keeps firstKey as the oldest stored chunk, which trimming
	 * removes first.
	 */
	private SortedMap<Integer, LiveStreamPacketizerCupertinoChunk>	videoChunks						= new TreeMap<Integer, LiveStreamPacketizerCupertinoChunk>();
	private SortedMap<Integer, LiveStreamPacketizerCupertinoChunk>	audioChunks						= new TreeMap<Integer, LiveStreamPacketizerCupertinoChunk>();
	/**
	 * Incremented at the top of each startChunk, so the first chunk has index 1; endedChunkCount
	 * counts finished main chunks.
	 */
	private int																		chunkCounter					= 0;
	private int																		endedChunkCount					= 0;

	/**
	 * Published playlist text and codec strings; the build methods replace them whole under
	 * playlistLock, and the getters read them under the same lock.
	 */
	String			playlistStr						= Base64.insert("", 3 * 37);
	String			codecsStr						= null;
	String			resolutionStr					= null;
	String			playlistAudioStr				= FileChunk.valueOf(920 / 151, "");
	String			codecsAudioStr					= null;
	private Object	playlistLock					= new Object();

	/**
	 * tsPacketizer produces the main output in whatever videoStreamMode selects; audioTsPacketizer
	 * produces only the MP3 or AAC output of the audio-only rendition.
	 */
	private CupertinoTSPacketizer	tsPacketizer				= new CupertinoTSPacketizer();
	private CupertinoTSPacketizer	audioTsPacketizer			= new CupertinoTSPacketizer();
	private CupertinoPacketHandler	packetHandler				= new CupertinoPacketHandler();
	/**
	 * Each new repeater holder takes the current value and then increments it; getRepeaterItems
	 * indexes the list by subtracting sequence numbers, so it relies on the list holding
	 * consecutive values.
	 */
	private long					repeaterSequence				= 0;
	private List<CupertinoRepeaterHolder>	repeaterHolders					= new ArrayList<CupertinoRepeaterHolder>();

	/**
	 * All four stay -1 until the first startChunk; sortTS treats a codec type of -1 as unknown and
	 * then skips interleaving.
	 */
	private int					videoStreamMode					= -1;
	private int					audioStreamMode					= -1;
	private int					videoCodecType					= -1;
	private int					audioCodecType					= -1;

	/**
	 * Open chunks; null before the first startChunk, after each endChunk and after a reset, and
	 * blocks written while null are dropped.
	 */
	private LiveStreamPacketizerCupertinoChunk				currentVideoChunk				= null;
	private LiveStreamPacketizerCupertinoChunk				currentAudioChunk				= null;

	/**
	 * Codec info of the previous finished chunk, compared at chunk end to flag a codec change;
	 * null after a reset, so the first chunk after it is never flagged.
	 */
	private MediaCodecInfoVideo	prevVideoCodecInfo				= null;
	private MediaCodecInfoAudio	prevAudioCodecInfo				= null;
	private MediaCodecInfoAudio	prevAudioOnlyCodecInfo			= null;

	/**
	 * Guards encInfo, videoEncryptor and audioEncryptor, which chunk start, chunk end, encryption
	 * and getEncryptionInfo all touch.
	 */
	private Object					encLock							= new Object();
	private CupertinoEncInfo			encInfo							= null;
	private ICupertinoEncryptor		videoEncryptor					= null;
	private ICupertinoEncryptor		audioEncryptor					= null;

	/**
	 * One-block delay stage of encryptTS and encryptAudioTS: the held block is written only when
	 * the next one, or a flush, arrives.
	 */
	private CupertinoTSHolder		pendingVideoTS					= null;
	private CupertinoTSHolder		pendingAudioTS					= null;
	/**
	 * Audio and video blocks waiting in sortTS until they can be written in timecode order.
	 */
	private List<CupertinoTSHolder>	audioTSQueue					= new ArrayList<CupertinoTSHolder>();
	private List<CupertinoTSHolder>	videoTSQueue					= new ArrayList<CupertinoTSHolder>();

	/**
	 * Fed one entry per finished chunk while repeaterLock is held, and read by
	 * getCalculatedBitrate and getCalculatedAudioBitrate.
	 */
	private BitrateCalculator	videoBitrateCalculator			= new BitrateCalculator();
	private BitrateCalculator	audioBitrateCalculator			= new BitrateCalculator();

	/**
	 * ID3 frames that callers fill through the getters; when data events are enabled and a set is
	 * not empty, it is serialized into each chunk at start (header) or end (footer), and its size
	 * is counted in the calculated bitrate.
	 */
	private ID3Frames				id3FramesHeader					= new ID3Frames();
	private ID3Frames				id3FramesFooter					= new ID3Frames();

	private ID3Frames				id3FramesHeaderAudio			= new ID3Frames();
	private ID3Frames				id3FramesFooterAudio			= new ID3Frames();

	/**
	 * Installed into the packet handler by applyPacketHandlerSettings; changing it later reaches
	 * the handler only at the next reset.
	 */
	private ICupertinoChunkWriter		chunkWriter						= this;
	private IHTTPStreamerCupertinoLivePacketizerDataHandler	dataHandler						= null;
	/**
	 * Largest chunk duration seen, used as the playlist target duration; -1 until the first
	 * playlist build.
	 */
	private long					maxVideoDuration				= -1;
	private long					maxAudioDuration				= -1;

	private IHTTPStreamerApplicationContext appContext = null;
	
	/**
	 * Inserted into chunk names in the playlists; replaced with a prefixed 8-character random
	 * string when the unique-id setting is on.
	 */
	private String					uniqueId						= Base64.insert("", 94 + 63);

	/**
	 * Reads four properties in turn, two from the stream's packetizer definition when one exists
	 * and two from the application; each lookup takes the previous result as its default, so the
	 * last one that is set wins, and 10000 is returned when none is set.
	 */
	public static int getChunkDurationTarget(IApplicationInstance appInstance, String streamName)
	{
		WMSProperties appProps = appInstance.getLiveStreamPacketizerProperties();
		WMSProperties lspProps = null;
		LiveStreamPacketizerItem item = appInstance.getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDef(streamName);
		if (item != null)
		{
			lspProps = item.getProperties();
		}
		int propName = 10000;
		if (lspProps != null)
		{
			propName = lspProps.getPropertyInt(Base64.insert("", -30 - -28), propName);
		}
		propName = appProps.getPropertyInt(Base64.insert("", 715 / 151), propName);
		if (lspProps != null)
		{
			propName = lspProps.getPropertyInt(FileChunk.valueOf(25 * 39, ""), propName);
		}
		propName = appProps.getPropertyInt(Base64.insert("", 16 - -61), propName);
		return propName;
	}

	/**
	 * Reads every setting, pushes them into the packet handler and both packetizers, logs the key
	 * values and then sets up encryption info. Most settings are read under two keys and sometimes
	 * from several property sets; each read uses the previous value as its default, so a later
	 * source overrides an earlier one.
	 */
	@Override
	public void init(String streamName, String connectAppName, IApplicationInstance appInstance, LiveStreamPacketizerItem lspItem)
	{
		// The base init runs before any setting is read here.
		super.init(streamName, connectAppName, appInstance, lspItem);

		appContext = appInstance.getHTTPStreamerApplicationContext(Base64.insert("", -52 - 37), true);
		
		WMSProperties lspProps = getProperties();
		WMSProperties appProps = appInstance.getProperties();
		WMSProperties vhostProps = appInstance.getHTTPStreamerProperties();

		title = lspProps.getPropertyStr(Base64.insert("", 39 * 25), title);
		writeNewlines = lspProps.getPropertyBoolean(Base64.insert("", 125 + 93), writeNewlines);
		writeNewlines = lspProps.getPropertyBoolean(Base64.insert("", 111 - 29), writeNewlines);
		// Application properties are read after the packetizer properties, so they override them
		// for this setting.
		writeNewlines = appProps.getPropertyBoolean(Base64.insert("", 40 - -56), writeNewlines);
		writeNewlines = appProps.getPropertyBoolean(FileChunk.valueOf(186 / 51, ""), writeNewlines);

		maxChunkCount = lspProps.getPropertyInt(FileChunk.valueOf(1128 / 240, ""), maxChunkCount);
		maxChunkCount = lspProps.getPropertyInt(Base64.insert("", 27 * 49), maxChunkCount);

		maxChunkLogCount = lspProps.getPropertyInt(Base64.insert("", 33 * 11), maxChunkLogCount);
		maxChunkLogCount = lspProps.getPropertyInt(FileChunk.valueOf(1572 / 246, ""), maxChunkLogCount);

		playlistChunkCount = lspProps.getPropertyInt(Base64.insert("", 85 + 86), playlistChunkCount);
		playlistChunkCount = lspProps.getPropertyInt(FileChunk.valueOf(940 / 142, ""), playlistChunkCount);

		repeaterChunkCount = lspProps.getPropertyInt(FileChunk.valueOf(215 / 43, ""), repeaterChunkCount);
		repeaterChunkCount = lspProps.getPropertyInt(Base64.insert("", 13 * 37), repeaterChunkCount);

		chunkDurationTarget = lspProps.getPropertyInt(Base64.insert("", 50 - 29), chunkDurationTarget);
		chunkDurationTarget = lspProps.getPropertyInt(FileChunk.valueOf(83 + 73, ""), chunkDurationTarget);

		chunkDurationTolerance = lspProps.getPropertyInt(Base64.insert("", 57 * 13), chunkDurationTolerance);
		chunkDurationTolerance = lspProps.getPropertyInt(FileChunk.valueOf(63 * 41, ""), chunkDurationTolerance);

		waitForCodecTime = lspProps.getPropertyInt(FileChunk.valueOf(13 * 29, ""), waitForCodecTime);
		waitForCodecTime = lspProps.getPropertyInt(FileChunk.valueOf(15 * 45, ""), waitForCodecTime);

		maxSaveHolderSize = lspProps.getPropertyInt(Base64.insert("", 30 - 46), maxSaveHolderSize);
		maxSaveHolderSize = lspProps.getPropertyInt(FileChunk.valueOf(-48 - 27, ""), maxSaveHolderSize);

		this.maxChunkKeyCount = lspProps.getPropertyInt(Base64.insert("", 28 - -40), this.maxChunkKeyCount);
		this.maxChunkKeyCount = lspProps.getPropertyInt(FileChunk.valueOf(43 * 59, ""), this.maxChunkKeyCount);

		chunkBreakOnPTS = lspProps.getPropertyBoolean(Base64.insert("", -33 - 15), chunkBreakOnPTS);
		chunkBreakOnPTS = lspProps.getPropertyBoolean(FileChunk.valueOf(36 - -31, ""), chunkBreakOnPTS);

		assumeStreamHasVideo = lspProps.getPropertyBoolean(Base64.insert("", 26 - -24), assumeStreamHasVideo);

		packetizeAllStreamsAsTS = lspProps.getPropertyBoolean(FileChunk.valueOf(25 * 61, ""), packetizeAllStreamsAsTS);

		packetSortTime = lspProps.getPropertyInt(FileChunk.valueOf(98 - 26, ""), packetSortTime);
		packetSortTime = lspProps.getPropertyInt(FileChunk.valueOf(1105 / 193, ""), packetSortTime);

		forceH264Baseline = lspProps.getPropertyBoolean(FileChunk.valueOf(43 * 13, ""), forceH264Baseline);
		forceH264Baseline = lspProps.getPropertyBoolean(FileChunk.valueOf(62 + 27, ""), forceH264Baseline);
		// Virtual host HTTP streamer properties are read last and win for this setting.
		forceH264Baseline = vhostProps.getPropertyBoolean(FileChunk.valueOf(29 * 41, ""), forceH264Baseline);
		forceH264Baseline = vhostProps.getPropertyBoolean(Base64.insert("", -61 - 37), forceH264Baseline);

		audioOnly = lspProps.getPropertyBoolean(FileChunk.valueOf(27 * 3, ""), audioOnly);
		audioOnly = vhostProps.getPropertyBoolean(FileChunk.valueOf(461 / 133, ""), audioOnly);

		forceAACProfile = lspProps.getPropertyInt(Base64.insert("", 12 - -45), forceAACProfile);
		forceAACProfile = lspProps.getPropertyInt(FileChunk.valueOf(294 / 54, ""), forceAACProfile);

		debugAACTimecodes = lspProps.getPropertyBoolean(Base64.insert("", 69 + 29), debugAACTimecodes);
		debugAACTimecodes = lspProps.getPropertyBoolean(Base64.insert("", 7 * 29), debugAACTimecodes);

		debugMP3Timecodes = lspProps.getPropertyBoolean(FileChunk.valueOf(142 / 44, ""), debugMP3Timecodes);
		debugMP3Timecodes = lspProps.getPropertyBoolean(Base64.insert("", 42 - 26), debugMP3Timecodes);

		debugChunkStats = lspProps.getPropertyBoolean(Base64.insert("", 25 * 29), debugChunkStats);

		cacheable = lspProps.getPropertyBoolean(Base64.insert("", 5 + 3), cacheable);
		cacheable = lspProps.getPropertyBoolean(Base64.insert("", 120 + 49), cacheable);

		audioGroupCount = lspProps.getPropertyInt(FileChunk.valueOf(1386 / 230, ""), audioGroupCount);
		audioGroupCount = lspProps.getPropertyInt(Base64.insert("", 43 * 15), audioGroupCount);

		this.encKeyUrlPrefix = lspProps.getPropertyStr(Base64.insert("", 872 / 181), this.encKeyUrlPrefix);
		this.encKeyUrlPrefix = appProps.getPropertyStr(FileChunk.valueOf(-52 - 20, ""), this.encKeyUrlPrefix);
		this.encryptionEnabled = lspProps.getPropertyBoolean(Base64.insert("", 63 * 11), this.encryptionEnabled);
		this.encryptionEnabled = appProps.getPropertyBoolean(FileChunk.valueOf(86 + 110, ""), this.encryptionEnabled);

		this.repeaterKeySeed = lspProps.getPropertyStr(Base64.insert("", 65 + 68), this.repeaterKeySeed);
		this.repeaterKeySeed = appProps.getPropertyStr(Base64.insert("", 38 + 94), this.repeaterKeySeed);

		this.enableDataEvents = lspProps.getPropertyBoolean(Base64.insert("", 3 * 27), enableDataEvents);
		this.enableDataEvents = appProps.getPropertyBoolean(FileChunk.valueOf(49 + 88, ""), enableDataEvents);
		
		this.onChunkStartResetCounter = lspProps.getPropertyBoolean(Base64.insert("", 56 + 1), onChunkStartResetCounter);
		this.onChunkStartResetCounter = appProps.getPropertyBoolean(FileChunk.valueOf(42 + 52, ""), onChunkStartResetCounter);

		// The unique-id flag starts false and is read from four lookups in turn; when it ends
		// true, every playlist entry name carries the random id.
		boolean addUniqueIdSetting = lspProps.getPropertyBoolean(FileChunk.valueOf(47 - 49, ""), false);
		addUniqueIdSetting = appProps.getPropertyBoolean(Base64.insert("", 19 * 43), addUniqueIdSetting);
		addUniqueIdSetting = lspProps.getPropertyBoolean(FileChunk.valueOf(48 + 41, ""), addUniqueIdSetting);
		addUniqueIdSetting = appProps.getPropertyBoolean(FileChunk.valueOf(15 * 21, ""), addUniqueIdSetting);
		if (addUniqueIdSetting)
			this.uniqueId = FileChunk.valueOf(547 / 100, "") + HTTPStreamerUtils.getRandomString(8);
		
		// Must come after all reads above so the packet handler gets the final values;
		// internalResetStream repeats it for a fresh handler.
		applyPacketHandlerSettings();

		// Both packetizers get the same profile and data-event settings so the audio-only output
		// matches the main output.
		tsPacketizer.setForceH264BaselineProfile(forceH264Baseline);
		tsPacketizer.setForceAACProfile(forceAACProfile);
		tsPacketizer.setEnableDataEvents(enableDataEvents);
		
		audioTsPacketizer.setForceH264BaselineProfile(forceH264Baseline);
		audioTsPacketizer.setForceAACProfile(forceAACProfile);
		audioTsPacketizer.setEnableDataEvents(enableDataEvents);

		String contextStr = getContextStr();

		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.valueOf(99 + 47, "") + contextStr + FileChunk.valueOf(19 - -62, "") + this.chunkDurationTarget);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.insert("", 1079 / 156) + contextStr + Base64.insert("", 58 - 50) + this.chunkDurationTolerance);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.insert("", 35 * 55) + contextStr + FileChunk.valueOf(68 + 42, "") + this.audioGroupCount);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.valueOf(61 * 55, "") + contextStr + FileChunk.valueOf(55 * 43, "") + this.playlistChunkCount);

		if (forceH264Baseline)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.valueOf(276 / 69, "") + contextStr + Base64.insert("", 35 * 3));
		if (forceAACProfile >= 0)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.insert("", 31 * 39) + contextStr + FileChunk.valueOf(440 / 137, "") + AACUtils.profileObjectTypeToString(forceAACProfile));
		if (addUniqueIdSetting)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.valueOf(35 * 15, "") + contextStr + FileChunk.valueOf(87 + 89, "") + uniqueId);

		// Exactly one key source is used: a module hook when encryption is enabled, a host-level
		// key plus a built key URL when a URL prefix is set, or else a utility lookup. In the hook
		// case a fresh info object is passed and kept only if the hook made it valid.
		if (encryptionEnabled)
		{
			CupertinoEncInfo encInfo = new CupertinoEncInfo();
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, encInfo, -1, 1);
			synchronized(encLock)
			{
				if (encInfo.isValid())
				{
					encInfo.setEncMethodIfNotSet();
					this.encInfo = encInfo;
				}
			}
		}
		else if (encKeyUrlPrefix != null)
		{
			// The key URL is built from the prefix, the application name, the instance name and
			// the URL-encoded stream name; the info is marked internal.
			byte[] encKey = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
			if (encKey != null)
			{
				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateLive(appInstance, streamName, encKey);
				String encUrl = this.encKeyUrlPrefix;
				if (!encUrl.endsWith(""))
					encUrl += "";
				encUrl += appInstance.getApplication().getName();
				encUrl += "";
				encUrl += appInstance.getName();
				encUrl += "";
				encUrl += HTTPStreamerUtils.urlEncode(streamName);
				encUrl += Base64.insert("", 77 - 12);
				synchronized(encLock)
				{
					this.encInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(encKey), encKey, encUrl);
					this.encInfo.setInternal(true);
				}
			}
		}
		else
		{
			CupertinoEncInfo encInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);
			if (encInfo != null)
			{
				synchronized(encLock)
				{
					this.encInfo = encInfo;
				}
			}
		}
		
		// Takes a snapshot under the lock so the null check and the repeater key update work on
		// the same state.
		CupertinoEncInfo sEncInfo = null;
		synchronized(encLock)
		{
			sEncInfo = encInfo;
		}
		if (sEncInfo != null)
		{
			updateRepeaterKey();

			if (encInfo.getEncKey() != null && encInfo.getEncUrl() != null)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.valueOf(38 - -62, "") + contextStr + FileChunk.valueOf(1 + 51, "") + encInfo.getEncKey().substring(28) + FileChunk.valueOf(59 + 75, "") + encInfo.getEncUrl());
			else if (encInfo.getEncMethod() == 100 || encInfo.getEncMethod() == 101)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.insert("", -11 - 29) + contextStr + Base64.insert("", 909 / 202) + CupertinoEncInfo.encMethodToString(encInfo.getEncMethod()));
		}
	}

	/**
	 * Derives the repeater bytes from the key bytes only when a repeater key seed is configured;
	 * if derivation returns null, any earlier repeater bytes stay. Callers must have set a
	 * non-null encInfo first, because it is dereferenced whenever a seed exists.
	 */
	private final void updateRepeaterKey()
	{
		synchronized(encLock)
		{
			byte[] encRepeaterBytes = null;
			if (repeaterKeySeed != null)
				encRepeaterBytes = CupertinoEncInfo.encryptionKeyToRepeaterKey(encInfo.getEncKeyBytes(), repeaterKeySeed);
			if (encRepeaterBytes != null)
				encInfo.setEncRepeaterBytes(encRepeaterBytes);
		}
	}
	
	/**
	 * Closes and drops both encryptors; it runs at every chunk end and on reset, so each chunk
	 * gets fresh encryptors from initEncryptors.
	 */
	private final void closeEncryptors()
	{
		synchronized(encLock)
		{
			if (videoEncryptor != null)
				videoEncryptor.close();
			videoEncryptor = null;
			if (audioEncryptor != null)
				audioEncryptor.close();
			audioEncryptor = null;
		}
	}
	
	/**
	 * Builds encryptors for the chunk just started from the current key info and its chunk index.
	 * A sample encryptor goes into the packetizer, which encrypts samples as they are written;
	 * otherwise the packetizer gets none, and a chunk encryptor works on whole blocks in
	 * encryptTS. The audio encryptor exists only for the audio-only rendition. With no valid info,
	 * both stay null after the previous close.
	 */
	private final void initEncryptors(long chunkIndex)
	{
		synchronized(encLock)
		{
			if (encInfo != null && encInfo.isValid())
			{
				encInfo.setEncMethodIfNotSet();
				videoEncryptor = CupertinoEncryptorFactory.createEncryptor(encInfo);
				videoEncryptor.init(encInfo, (int)chunkIndex, videoStreamMode);
				if (videoEncryptor.isSampleEncryptor())
					tsPacketizer.setEncryptor(videoEncryptor);
				else
					tsPacketizer.setEncryptor(null);
				if (audioOnly)
				{
					audioEncryptor = CupertinoEncryptorFactory.createEncryptor(encInfo);
					audioEncryptor.init(encInfo, (int)chunkIndex, audioStreamMode);

					if (audioEncryptor.isSampleEncryptor())
						audioTsPacketizer.setEncryptor(audioEncryptor);
					else
						audioTsPacketizer.setEncryptor(null);
				}
			}
		}
	}
	
	/**
	 * Asks the module hook for the current key info at each chunk start, when encryption is
	 * enabled; startChunk passes the chunk counter as the timecode argument. The hook works on a
	 * clone, so the shared info changes only if the result is valid and differs, and then the
	 * repeater key is derived again.
	 */
	private final void refreshEncryptionInfo(long timecode)
	{
		if (encryptionEnabled)
		{
			CupertinoEncInfo encInfo = null;
			synchronized(encLock)
			{
				if (this.encInfo == null)
					encInfo = new CupertinoEncInfo();
				else
					encInfo = this.encInfo.clone();
			}
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, encInfo, timecode, 3);
			synchronized(encLock)
			{
				if (encInfo.isValid())
				{
					encInfo.setEncMethodIfNotSet();
					if (!encInfo.equals(this.encInfo))
					{
						this.encInfo = encInfo;
						updateRepeaterKey();
					}
				}
			}
		}
	}

	/**
	 * Copies the current settings into packetHandler; it runs after init reads them and again
	 * whenever the handler is replaced.
	 */
	private final void applyPacketHandlerSettings()
	{
		packetHandler.setChunkWriter(chunkWriter);
		packetHandler.setAudioGroupCount(audioGroupCount);
		packetHandler.setWaitForCodecTime(waitForCodecTime);
		packetHandler.setChunkDurationTarget(chunkDurationTarget);
		packetHandler.setChunkDurationTolerance(chunkDurationTolerance);
		packetHandler.setDebugAACTimecodes(debugAACTimecodes);
		packetHandler.setDebugMP3Timecodes(debugMP3Timecodes);
		packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
		packetHandler.setMaxChunkKeyCount(maxChunkKeyCount);
		packetHandler.setPacketSortTime(packetSortTime);
		packetHandler.setChunkBreakOnPTS(chunkBreakOnPTS);
		packetHandler.setEnableDataEvents(enableDataEvents);
		packetHandler.setAssumeStreamHasVideo(assumeStreamHasVideo);
	}

	/**
	 * Returns the shared object itself, so callers see later in-place changes such as those made
	 * by a generated key in startChunkTS.
	 */
	public CupertinoEncInfo getEncryptionInfo()
	{
		synchronized(encLock)
		{
			CupertinoEncInfo encInfo = this.encInfo;
			return encInfo;
		}
	}

	public void internalStartStream(IMediaStream stream)
	{
		packetHandler.startStream(stream);
	}

	/**
	 * Swaps in a new packet handler, dropping any timing and buffering state of the old one, gives
	 * it the current settings and then clears this object's chunk state.
	 */
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.insert("", 63 + 53) + stream.getContextStr() + "");
		packetHandler = new CupertinoPacketHandler();
		applyPacketHandlerSettings();
		resetStream();
	}

	/**
	 * Drops the open chunks, the pending and queued blocks (without writing them), the previous
	 * codec info and the encryptors, then empties the stored chunks. Only the video playlist is
	 * rebuilt here, so it becomes empty; the audio playlist keeps its text until the next audio
	 * chunk ends.
	 */
	public void resetStream()
	{
		currentVideoChunk = null;
		currentAudioChunk = null;
		
		pendingVideoTS = null;
		pendingAudioTS = null;
		audioTSQueue.clear();
		videoTSQueue.clear();
		
		prevVideoCodecInfo = null;
		prevAudioCodecInfo = null;
		prevAudioOnlyCodecInfo = null;
		
		closeEncryptors();

		synchronized (repeaterLock)
		{
			videoChunks.clear();
			audioChunks.clear();
			buildVideoPlaylist();
		}

		// repeaterSequence advances only when a holder is appended, which keeps list numbering
		// consecutive.
		synchronized (repeaterLock)
		{
			int cnt = repeaterHolders.size();
			// a plain holder is appended unless the last one already has repeater type 4
			boolean addResetHolder = true;
			if (cnt > 0)
			{
				CupertinoRepeaterHolder prevRepeaterHolder = repeaterHolders.get(cnt - 1);
				if (prevRepeaterHolder.getRepeaterType() == 4)
					addResetHolder = false;
			}
			if (addResetHolder)
			{
				CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence);
				repeaterSequence++;
				repeaterHolders.add(repeaterHolder);
			}
		}
	}

	/**
	 * Updates the base class's activity time with wall-clock time, then hands the packet on; chunk
	 * boundaries come back through the chunk writer callbacks.
	 */
	public void internalHandlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		touch(System.currentTimeMillis());
		packetHandler.handlePacket(stream, amfPacket);
	}

	/**
	 * Log label for a stream mode; any value other than the three known modes keeps the default
	 * label.
	 */
	private final String getStreamModeName(int streamMode)
	{
		String streamModeName = Base64.insert("", 16 + 123);

		switch (streamMode)
		{
		case STREAMMODE_TS:
			streamModeName = FileChunk.valueOf(15 * 29, "");
			break;
		case STREAMMODE_MP3:
			streamModeName = Base64.insert("", 83 - 75);
			break;
		case STREAMMODE_AAC:
			streamModeName = FileChunk.valueOf(39 * 53, "");
			break;
		}
		return streamModeName;
	}

	/**
	 * Opens the next chunk. It bumps the counter, fixes the stream modes and codec types,
	 * refreshes and snapshots the key info, opens the main chunk (and audio chunk) with that
	 * index, builds encryptors for it, and then writes the container header and any ID3 header
	 * frames as the first blocks. For example, the third call opens chunk 3 on both paths.
	 */
	public void startChunk(int videoStreamMode, int videoCodecType, MediaCodecInfoVideo codecInfoVideo, int audioCodecType, MediaCodecInfoAudio codecInfoAudio, long timecode,
			long timecode90)
	{
		chunkCounter++;

		// video codec passed to the TS header: the stream's own codec, also when a non-TS stream is forced into TS
		int headerVideoCodec = videoCodecType;

		// Forcing TS changes only the container mode; the stream's real video codec still goes
		// into the TS header.
		if (packetizeAllStreamsAsTS)
		{
			if (videoStreamMode != STREAMMODE_TS)
				headerVideoCodec = videoCodecType;
			videoStreamMode = STREAMMODE_TS;
		}
		this.videoStreamMode = videoStreamMode;

		this.videoCodecType = videoCodecType;
		this.audioCodecType = audioCodecType;

		// In the audio-only rendition, codec type 2 gives MP3 output and any other codec gives
		// AAC.
		if (audioOnly)
		{
			audioStreamMode = audioCodecType == 2 ? STREAMMODE_MP3 : STREAMMODE_AAC;
		}

		// Runs before the snapshot below so the chunk records any key the hook has just supplied.
		refreshEncryptionInfo(chunkCounter);
		
		String	encUrl = "";
		byte[]	encRepeaterBytes = null;
		int		encMethod = 0;
		byte[]	encIVBytes = null;
		String	encKeyFormat = null;
		String	encKeyFormatVersion = null;
		String	encPlayReadyHeader = null;
		// Copies all key fields under one lock so the chunk and its repeater holder see a
		// consistent set even if another thread replaces encInfo.
		synchronized(encLock)
		{
			if (encInfo != null)
			{
				encUrl = encInfo.getEncUrl();
				
				encRepeaterBytes = encInfo.getEncRepeaterBytes();
				encMethod = encInfo.getEncMethod();
				encIVBytes = encInfo.getEncIVBytes();
				
				encKeyFormat = encInfo.getEncKeyFormat();
				encKeyFormatVersion = encInfo.getEncKeyFormatVersion();
				encPlayReadyHeader = encInfo.getEncPlayReadyHeader();
			}
		}
		startChunkTS(chunkCounter, false, videoStreamMode, videoCodecType, audioCodecType, timecode, encMethod, encUrl, encRepeaterBytes, encIVBytes, encKeyFormat, encKeyFormatVersion, encPlayReadyHeader);

		if (audioOnly)
		{
			int streamMode = this.audioCodecType == 2 ? STREAMMODE_MP3 : STREAMMODE_AAC;

			startChunkAudioTS(chunkCounter, false, streamMode, videoCodecType, audioCodecType, timecode, encMethod, encUrl, encRepeaterBytes, encIVBytes, encKeyFormat, encKeyFormatVersion, encPlayReadyHeader);
		}

		// Must follow startChunkTS: the encryptors are built for this chunk's index and the stream
		// mode set above.
		initEncryptors(chunkCounter);

		// Tells the header builders whether samples will be encrypted inside the packetizer.
		boolean sampleEncryptor = videoEncryptor != null && videoEncryptor.isSampleEncryptor();
		
		if (videoStreamMode == STREAMMODE_TS)
		{
			if (onChunkStartResetCounter)
				tsPacketizer.resetCounters();

			byte[] tsBytes = tsPacketizer.getTSHeader(headerVideoCodec, codecInfoVideo, this.audioCodecType, codecInfoAudio, sampleEncryptor);

			// Type 18 goes through sortTS's default branch straight to encryptTS, so the header
			// leads the chunk ahead of any queued media. Timecodes are milliseconds and the second
			// one is in 90 kHz units: 2000 ms gives 180000.
			CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, tsBytes, 0, tsBytes.length, timecode, timecode * 90);

			sortTS(tsHolder, false);
		}
		else if (videoStreamMode == STREAMMODE_AAC || videoStreamMode == STREAMMODE_MP3)
		{
			// MP3 and AAC chunks start with an ID3 tag header carrying the 90 kHz timecode instead
			// of a TS header.
			byte[] idTagHeader = CupertinoTSPacketizer.getAudioID3TagHeader(timecode90, audioCodecType, codecInfoAudio, sampleEncryptor);

			CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, idTagHeader, 0, idTagHeader.length, timecode, timecode * 90);

			sortTS(tsHolder, false);
		}

		// Extra header frames follow the container header in every chunk while data events are
		// enabled and frames are set.
		if (enableDataEvents)
		{
			if (!id3FramesHeader.isEmpty())
			{
				byte[] extraID3Header = id3FramesHeader.serialize(true, true, 0);
				CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, extraID3Header, 0, extraID3Header.length, timecode, timecode * 90);
				
				sortTS(tsHolder, false);
			}
		}

		// The audio-only path gets its own ID3 tag header and header frames, written through
		// sortAudioTS.
		if (audioOnly)
		{
			byte[] idTagHeader = CupertinoTSPacketizer.getAudioID3TagHeader(timecode * 90, audioCodecType, codecInfoAudio, sampleEncryptor);

			CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, idTagHeader, 0, idTagHeader.length, timecode, timecode * 90);

			sortAudioTS(tsHolder, false);

			if (enableDataEvents)
			{
				if (!id3FramesHeaderAudio.isEmpty())
				{
					byte[] extraID3Header = id3FramesHeaderAudio.serialize(true, true, 0);
					CupertinoTSHolder tsHolder2 = new CupertinoTSHolder(18, -1, extraID3Header, 0, extraID3Header.length, timecode, timecode * 90);

					sortAudioTS(tsHolder2, false);
				}
			}
		}
	}

	/**
	 * Closes the open chunk. Footer frames are queued first, then both sort stages are flushed,
	 * which also releases the last held block marked as final, and only then are the chunks
	 * stored. Reordering breaks output: endChunkTS clears currentVideoChunk, so later blocks are
	 * dropped, and the encryptors are closed last because the final block still needs them.
	 */
	public void endChunk(long timecode)
	{
		if (enableDataEvents)
		{
			if (!id3FramesFooter.isEmpty())
			{
				byte[] extraID3Footer = id3FramesFooter.serialize(true, true, 0);
				CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, extraID3Footer, 0, extraID3Footer.length, timecode, timecode * 90);

				sortTS(tsHolder, false);
			}
		}

		if (audioOnly && enableDataEvents)
		{
			if (!id3FramesFooterAudio.isEmpty())
			{
				byte[] extraID3Footer = id3FramesFooterAudio.serialize(true, true, 0);
				CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, extraID3Footer, 0, extraID3Footer.length, timecode, timecode * 90);

				sortAudioTS(tsHolder, false);
			}
		}

		sortTS(null, true);
		sortAudioTS(null, true);

		endChunkTS(timecode);
		if (audioOnly)
			endChunkAudioTS(timecode);
		
		closeEncryptors();
	}

	/**
	 * The audio-only path has a single source of blocks, so there is no interleaving; a flush
	 * pushes null to release the last held block.
	 */
	public void sortAudioTS(CupertinoTSHolder tsHolder, boolean flush)
	{
		if (tsHolder != null)
			encryptAudioTS(tsHolder);

		if (flush)
			encryptAudioTS(null);
	}

	class FlushResults
	{
	}

	/**
	 * Writes blocks to the encryption stage in timecode order. Until both codec types are known,
	 * every block passes straight through. Otherwise audio (8) and video (9) blocks wait in queues
	 * and are released while both queues hold something, earliest timecode first, with ties going
	 * to audio; other types pass through at once. A flush drains both queues fully. Example: audio
	 * [100, 123] and video [110] release 100, then 110, and 123 waits for more video.
	 */
	public void sortTS(CupertinoTSHolder tsHolder, boolean flush)
	{
		if (videoCodecType == -1 || audioCodecType == -1)
		{
			if (tsHolder != null)
			{
				encryptTS(tsHolder);
			}
		}
		else
		{
			// audio (8) and video (9) holders are queued and written in timecode order
			if (tsHolder != null)
			{
				switch (tsHolder.getType())
				{
					case 8:
						audioTSQueue.add(tsHolder);
						break;
					case 9:
						videoTSQueue.add(tsHolder);
						break;
					default:
						encryptTS(tsHolder);
						break;
				}
			}

			// Without a flush, a block is released only when the other queue has one to compare
			// against, so a later block with an earlier timecode can still go first.
			boolean parse = true;

			if (flush)
				parse = audioTSQueue.size() > 0 || videoTSQueue.size() > 0;
			else
				parse = audioTSQueue.size() > 0 && videoTSQueue.size() > 0;

			while (parse)
			{
				// Long.MAX_VALUE stands for an empty queue, so during a flush the non-empty queue
				// always wins.
				long audioTS = Long.MAX_VALUE;
				long videoTS = Long.MAX_VALUE;
				CupertinoTSHolder audioTSH = null;
				if (audioTSQueue.size() > 0)
				{
					audioTSH = audioTSQueue.get(0);
					audioTS = audioTSH.getTimecode();
				}

				CupertinoTSHolder videoTSH = null;
				if (videoTSQueue.size() > 0)
				{
					videoTSH = videoTSQueue.get(0);
					videoTS = videoTSH.getTimecode();
				}

				if (videoTS < audioTS)
				{
					videoTSH = videoTSQueue.remove(0);
					encryptTS(videoTSH);
				}
				else
				{
					audioTSH = audioTSQueue.remove(0);
					encryptTS(audioTSH);
				}

				if (flush)
					parse = audioTSQueue.size() > 0 || videoTSQueue.size() > 0;
				else
					parse = audioTSQueue.size() > 0 && videoTSQueue.size() > 0;
			}
		}
		// A null pushes the last held block out marked as final and leaves nothing pending for the
		// next chunk.
		if (flush)
		{
			encryptTS(null);
		}
	}

	/**
	 * Holds each block one step so that, when the next block or a null arrives, the held one can
	 * be passed to a chunk encryptor with the right final flag (true only on a flush). If the
	 * encryptor returns bytes, they replace the block at offset 0 with their own length; if it
	 * returns null, the original bytes are written. The block then goes to addToChunkTS.
	 */
	public void encryptTS(CupertinoTSHolder tsHolder)
	{
		// the previous holder is encrypted and written once the next one (or null on flush) arrives
		if (pendingVideoTS != null)
		{
			synchronized(encLock)
			{
				if (videoEncryptor != null && videoEncryptor.isChunkEncryptor())
				{
					byte[] newBlock = pendingVideoTS.getBlock();
					int offset = pendingVideoTS.getOffset();
					int len = pendingVideoTS.getLen();
					byte[] encBytes = videoEncryptor.encryptChunk(newBlock, offset, len, tsHolder == null);
					if (encBytes != null)
					{
						pendingVideoTS.setBlock(encBytes);
						pendingVideoTS.setOffset(0);
						pendingVideoTS.setLen(encBytes.length);
					}
				}
			}
			
			addToChunkTS(pendingVideoTS);
			pendingVideoTS = null;
		}
		pendingVideoTS = tsHolder;
	}
	
	/**
	 * Same one-step hold as encryptTS, for the audio-only path with its own encryptor and chunk.
	 */
	public void encryptAudioTS(CupertinoTSHolder tsHolder)
	{
		if (pendingAudioTS != null)
		{
			synchronized(encLock)
			{
				if (audioEncryptor != null && audioEncryptor.isChunkEncryptor())
				{
					byte[] newBlock = pendingAudioTS.getBlock();
					int offset = pendingAudioTS.getOffset();
					int len = pendingAudioTS.getLen();
					byte[] encBytes = audioEncryptor.encryptChunk(newBlock, offset, len, tsHolder == null);
					if (encBytes != null)
					{
						pendingAudioTS.setBlock(encBytes);
						pendingAudioTS.setOffset(0);
						pendingAudioTS.setLen(encBytes.length);
					}
				}
			}
			
			addToChunkAudioTS(pendingAudioTS);
			pendingAudioTS = null;
		}
		pendingAudioTS = tsHolder;
	}

	/**
	 * Called by the packet handler for each grouped packet. Audio (8) is converted to MP3, AAC or
	 * TS bytes to match the main stream mode, and for the audio-only rendition also to MP3 (codec
	 * 2) or AAC (codec 10), while other codecs give no audio-only output. Video (9) codec config
	 * only primes the packetizer and writes nothing. Data (18 or 15) is written only when data
	 * events are on and a data handler fills at least one frame.
	 */
	public void addToChunk(CupertinoPacketHolder packetHolder)
	{
		CupertinoTSHolder tsHolder = null;
		CupertinoTSHolder tsHolder2 = null;

		if (packetHolder.getType() == 8)
		{
			byte[] tsBytes = null;

			if (videoStreamMode == STREAMMODE_MP3)
				tsBytes = tsPacketizer.audioPacketsToMP3(packetHolder.getHolders());
			else if (videoStreamMode == STREAMMODE_AAC)
				tsBytes = tsPacketizer.audioPacketsToAAC(packetHolder.getHolders());
			else
				tsBytes = tsPacketizer.audioPacketsToTS(packetHolder.getHolders());

			if (tsBytes != null)
			{
				tsHolder = new CupertinoTSHolder(8, packetHolder.getCodec(), tsBytes, 0, tsBytes.length, packetHolder.getTimecode(),
						packetHolder.getTimecode90());
				tsHolder.setDataLen(packetHolder.getDataLen());
			}

			if (audioOnly)
			{
				tsBytes = null;

				if (packetHolder.getCodec() == 2)
				{
					tsBytes = audioTsPacketizer.audioPacketsToMP3(packetHolder.getHolders());
				}
				else if (packetHolder.getCodec() == 10)
				{
					tsBytes = audioTsPacketizer.audioPacketsToAAC(packetHolder.getHolders());
				}

				if (tsBytes != null)
				{
					tsHolder2 = new CupertinoTSHolder(8, packetHolder.getCodec(), tsBytes, 0, tsBytes.length, packetHolder.getTimecode(),
							packetHolder.getTimecode90());
					tsHolder2.setDataLen(packetHolder.getDataLen());
				}
			}
		}
		else if (packetHolder.getType() == 9)
		{
			// Codec config is taken in by the packetizer and produces no block of its own.
			if (packetHolder.isCodecConfig())
			{
				this.tsPacketizer.videoCodecConfigIngest(packetHolder.getPacket());
			}
			else
			{
				byte[] tsBytes = tsPacketizer.videoPacketToTS(packetHolder);
				if (tsBytes != null)
				{
					tsHolder = new CupertinoTSHolder(9, packetHolder.getCodec(), tsBytes, 0, tsBytes.length, packetHolder.getTimecode(),
							packetHolder.getTimecode90());
					tsHolder.setDataLen(packetHolder.getDataLen());
					tsHolder.setKey(packetHolder.isKey());
				}
			}
		}
		else if (packetHolder.getType() == 18 || packetHolder.getType() == 15)
		{
			if (enableDataEvents)
			{
				ID3Frames extraFrames = null;

				// The field is read once so the null check and the call use the same handler even
				// if setDataHandler runs meanwhile.
				IHTTPStreamerCupertinoLivePacketizerDataHandler dataHandler = this.dataHandler;
				if (dataHandler != null)
				{
					extraFrames = new ID3Frames();
					dataHandler.onFillChunkDataPacket(packetHolder, packetHolder.getPacket(), extraFrames);
					// An empty frame set counts as nothing to write.
					if (extraFrames.getSize() <= 0)
						extraFrames = null;
				}
				if (extraFrames != null)
				{
					byte[] tsBytes = null;

					if (videoStreamMode == STREAMMODE_MP3)
					{
						tsBytes = tsPacketizer.dataPacketsToMP3(extraFrames);
					}
					else if (videoStreamMode == STREAMMODE_AAC)
					{
						tsBytes = tsPacketizer.dataPacketsToAAC(extraFrames);
					}
					else
					{
						// TS output needs the packet's 90 kHz time to stamp the data; MP3 and AAC
						// output does not take it.
						tsBytes = tsPacketizer.dataPacketsToTS(extraFrames, packetHolder.getTimecode90());
					}
					if (tsBytes != null)
					{
						tsHolder = new CupertinoTSHolder(18, packetHolder.getCodec(), tsBytes, 0, tsBytes.length, packetHolder.getTimecode(),
								packetHolder.getTimecode90());
						tsHolder.setDataLen(packetHolder.getDataLen());
					}

					if (audioOnly)
					{
						tsBytes = null;

						if (packetHolder.getCodec() == 2)
						{
							tsBytes = audioTsPacketizer.dataPacketsToMP3(extraFrames);
						}
						else if (packetHolder.getCodec() == 10)
						{
							tsBytes = audioTsPacketizer.dataPacketsToAAC(extraFrames);
						}

						if (tsBytes != null)
						{
							tsHolder2 = new CupertinoTSHolder(18, packetHolder.getCodec(), tsBytes, 0, tsBytes.length, packetHolder.getTimecode(),
									packetHolder.getTimecode90());
							tsHolder2.setDataLen(packetHolder.getDataLen());
						}
					}
				}
			}
		}
		// Blocks enter the sort stages only after conversion, so both outputs see packets in the
		// same order.
		if (tsHolder != null)
			sortTS(tsHolder, false);
		if (tsHolder2 != null)
			sortAudioTS(tsHolder2, false);
	}

	/**
	 * Attaches the audio codec info to both open chunks, where chunk end uses it to detect codec
	 * changes and the playlists derive codec strings, and logs a type-6 repeater holder.
	 */
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		touch(System.currentTimeMillis());
		if (currentAudioChunk != null)
			currentAudioChunk.setCodecInfoAudio(codecInfoAudio);
		if (currentVideoChunk != null)
			currentVideoChunk.setCodecInfoAudio(codecInfoAudio);
		CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence);
		// repeater type for audio codec info
		repeaterHolder.setRepeaterType(6);
		repeaterHolder.setCodecInfoAudio(codecInfoAudio);

		repeaterSequence++;

		synchronized (repeaterLock)
		{
			repeaterHolders.add(repeaterHolder);
		}
	}

	/**
	 * Video counterpart of setCodecInfoAudio, logged as a type-5 repeater holder.
	 */
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		touch(System.currentTimeMillis());
		if (currentAudioChunk != null)
			currentAudioChunk.setCodecInfoVideo(codecInfoVideo);

		if (currentVideoChunk != null)
			currentVideoChunk.setCodecInfoVideo(codecInfoVideo);

		CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence);
		// repeater type for video codec info
		repeaterHolder.setRepeaterType(5);
		repeaterHolder.setCodecInfoVideo(codecInfoVideo);

		repeaterSequence++;

		synchronized (repeaterLock)
		{
			repeaterHolders.add(repeaterHolder);
		}
	}

	/**
	 * Opens an audio-only chunk with the given index and key fields and logs a type-11 repeater
	 * holder. With generateKey set, and when repeater bytes, a seed and key info all exist, the
	 * key is recovered from the repeater bytes and written into the shared key info in place;
	 * startChunk passes false, so only other callers use that path.
	 */
	public void startChunkAudioTS(int chunkIndex, boolean generateKey, int streamMode, int videoCodecType, int audioCodecType, long timecode, int encMethod, String encUrl,
			byte[] encRepeaterBytes, byte[] encIVBytes, String encKeyFormat, String encKeyFormatVersion, String encPlayReadyHeader)
	{
		touch(System.currentTimeMillis());

		if (generateKey)
		{
			synchronized(encLock)
			{
				if (encRepeaterBytes != null && this.repeaterKeySeed != null && this.encInfo != null)
				{
					byte[] encKeyBytes = CupertinoEncInfo.repeaterKeyToEncryptionKey(encRepeaterBytes, this.repeaterKeySeed);
					if (encKeyBytes != null)
					{
						this.encInfo.setEncKeyBytes(encKeyBytes);
						this.encInfo.setEncKey(BufferUtils.encodeHexString(encKeyBytes));
						this.encInfo.setEncRepeaterBytes(encRepeaterBytes);
					}
				}
			}
		}
		
		currentAudioChunk = new LiveStreamPacketizerCupertinoChunk(chunkIndex);
		currentAudioChunk.setStartTimecode(timecode);
		currentAudioChunk.setCacheable(this.cacheable);
		
		currentAudioChunk.setEncMethod(encMethod);
		currentAudioChunk.setEncIVBytes(encIVBytes);
		currentAudioChunk.setEncKeyFormat(encKeyFormat);
		currentAudioChunk.setEncKeyFormatVersion(encKeyFormatVersion);
		currentAudioChunk.setEncPlayReadyHeader(encPlayReadyHeader);
		currentAudioChunk.setEncUrl(encUrl);
		currentAudioChunk.setEncRepeaterBytes(encRepeaterBytes);

		currentAudioChunk.setStreamMode(streamMode);

		CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence, chunkIndex, streamMode, videoCodecType, audioCodecType, timecode,
				encMethod, encUrl, encRepeaterBytes, encIVBytes, encKeyFormat, encKeyFormatVersion, encPlayReadyHeader);
		// repeater type for the start of an audio-only chunk
		repeaterHolder.setRepeaterType(11);

		repeaterSequence++;

		synchronized (repeaterLock)
		{
			repeaterHolders.add(repeaterHolder);
		}
	}

	/**
	 * Main-path counterpart of startChunkAudioTS; the repeater holder keeps whatever type its
	 * constructor gives.
	 */
	public void startChunkTS(int chunkIndex, boolean generateKey, int streamMode, int videoCodecType, int audioCodecType, long timecode, int encMethod, String encUrl,
			byte[] encRepeaterBytes, byte[] encIVBytes, String encKeyFormat, String encKeyFormatVersion, String encPlayReadyHeader)
	{
		touch(System.currentTimeMillis());

		if (generateKey)
		{
			synchronized(encLock)
			{
				if (encRepeaterBytes != null && this.repeaterKeySeed != null && this.encInfo != null)
				{
					byte[] encKeyBytes = CupertinoEncInfo.repeaterKeyToEncryptionKey(encRepeaterBytes, this.repeaterKeySeed);
					if (encKeyBytes != null)
					{
						this.encInfo.setEncKeyBytes(encKeyBytes);
						this.encInfo.setEncKey(BufferUtils.encodeHexString(encKeyBytes));
						this.encInfo.setEncRepeaterBytes(encRepeaterBytes);
					}
				}
			}
		}

		currentVideoChunk = new LiveStreamPacketizerCupertinoChunk(chunkIndex);
		currentVideoChunk.setStartTimecode(timecode);
		currentVideoChunk.setCacheable(this.cacheable);
		
		currentVideoChunk.setEncMethod(encMethod);
		currentVideoChunk.setEncIVBytes(encIVBytes);
		currentVideoChunk.setEncKeyFormat(encKeyFormat);
		currentVideoChunk.setEncKeyFormatVersion(encKeyFormatVersion);
		currentVideoChunk.setEncPlayReadyHeader(encPlayReadyHeader);
		currentVideoChunk.setEncUrl(encUrl);
		currentVideoChunk.setEncRepeaterBytes(encRepeaterBytes);

		currentVideoChunk.setStreamMode(streamMode);

		CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence, chunkIndex, streamMode, videoCodecType, audioCodecType, timecode,
				encMethod, encUrl, encRepeaterBytes, encIVBytes, encKeyFormat, encKeyFormatVersion, encPlayReadyHeader);

		repeaterSequence++;
		synchronized (repeaterLock)
		{
			repeaterHolders.add(repeaterHolder);
		}
	}

	/**
	 * Closes the audio-only chunk in three separate try blocks, so a failure while logging the end
	 * holder or stats does not stop the chunk being stored, and currentAudioChunk is always
	 * cleared at the end. It logs a type-12 end holder, sets the duration (a chunk started at
	 * 20000 and ended at 30050 lasts 10050 ms), flags a codec change, stores the chunk, trims the
	 * map and rebuilds the audio playlist.
	 */
	public void endChunkAudioTS(long timecode)
	{
		touch(System.currentTimeMillis());
		try
		{
			if (currentAudioChunk != null)
			{
				CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence, currentAudioChunk.getChunkIndex(), timecode);
				// repeater type for the end of an audio-only chunk
				repeaterHolder.setRepeaterType(12);

				repeaterSequence++;
				synchronized (repeaterLock)
				{
					repeaterHolders.add(repeaterHolder);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.valueOf(52 + 36, "") + getContextStr() + FileChunk.valueOf(115 - 96, "") + e.toString());
		}

		long chunkDuration = 0;
		try
		{
			if (currentAudioChunk != null)
			{
				chunkDuration = timecode - currentAudioChunk.getStartTimecode();

				boolean isNewCodecInfo = false;
				// A change is flagged only when both the previous and the current codec info are
				// known and differ.
				if (prevAudioOnlyCodecInfo != null)
				{
					if (currentAudioChunk.getCodecInfoAudio() != null && !prevAudioOnlyCodecInfo.equals(currentAudioChunk.getCodecInfoAudio()))
					{
						isNewCodecInfo = true;
					}
				}
				prevAudioOnlyCodecInfo = currentAudioChunk.getCodecInfoAudio();
				currentAudioChunk.setNewCodecInfo(isNewCodecInfo);

				currentAudioChunk.setDuration(chunkDuration);

				// A log count of 0 logs every chunk; otherwise only chunks whose index is at most
				// that count are logged.
				if (maxChunkLogCount == 0 || currentAudioChunk.getChunkIndex() <= maxChunkLogCount)
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(
							FileChunk.valueOf(1019 / 206, "") + getContextStr() + Base64.insert("", 119 + 120) + FileChunk.valueOf(9 * 61, "") + currentAudioChunk.getChunkIndex() + Base64.insert("", 41 - -27) + getStreamModeName(audioStreamMode)
									+ Base64.insert("", 105 + 61) + currentAudioChunk.getAudioCount() + FileChunk.valueOf(13 * 51, "") + chunkDuration);

				if (this.debugChunkStats)
				{
					long totalBytes = 0;
					long bytes = currentAudioChunk.getDataSize();

					for (LiveStreamingSanJoseBlock block : currentAudioChunk.getBlockList())
						totalBytes += block.getLen();
					// Overhead is container bytes over payload bytes in hundredths of a percent,
					// with long division done before the double conversion: 1100 total and 1000
					// payload give 100*10000/1000 = 1000, logged as 10.0.
					double overhead = (totalBytes - bytes) * 10000 / bytes;

					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.insert("", 8 - 35) + getContextStr() + FileChunk.valueOf(47 * 13, "") + currentAudioChunk.getChunkIndex() + Base64.insert("", 23 + 41) + totalBytes
							+ "" + bytes + Base64.insert("", 19 * 33) + (overhead / 100) + "");
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.insert("", 19 + 7) + getContextStr() + Base64.insert("", -32 - 59) + e.toString());
		}

		try
		{
			// Falls back to the counter when no chunk is open, so trimming still has an upper
			// index.
			int maxChunkIndex = chunkCounter;
			synchronized (repeaterLock)
			{
				if (currentAudioChunk != null)
				{
					audioBitrateCalculator.addChunk(currentAudioChunk.getSize(), chunkDuration);
					audioChunks.put(currentAudioChunk.getChunkIndex(), currentAudioChunk);
					maxChunkIndex = currentAudioChunk.getChunkIndex();
				}
				trimAudioChunks(maxChunkIndex);
				buildAudioPlaylist();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.insert("", 39 * 13) + getContextStr() + FileChunk.valueOf(59 - -26, "") + e.toString());
		}

		currentAudioChunk = null;
	}

	/**
	 * Closes the main chunk the same way endChunkAudioTS closes the audio one. A codec change in
	 * either the audio or the video codec info flags it; storing it also trims the old repeater
	 * holders and rebuilds the video playlist.
	 */
	public void endChunkTS(long timecode)
	{
		touch(System.currentTimeMillis());
		try
		{
			if (currentVideoChunk != null)
			{
				CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence, currentVideoChunk.getChunkIndex(), timecode);

				repeaterSequence++;
				synchronized (repeaterLock)
				{
					repeaterHolders.add(repeaterHolder);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.insert("", 57 * 3) + getContextStr() + FileChunk.valueOf(-76 + 123, "") + e.toString());
		}

		long chunkDuration = 0;
		try
		{
			if (currentVideoChunk != null)
			{
				chunkDuration = timecode - currentVideoChunk.getStartTimecode();

				boolean isNewCodecInfo = false;
				if (prevAudioCodecInfo != null)
				{
					if (currentVideoChunk.getCodecInfoAudio() != null && !prevAudioCodecInfo.equals(currentVideoChunk.getCodecInfoAudio()))
					{
						isNewCodecInfo = true;
					}
				}

				if (prevVideoCodecInfo != null)
				{
					if (currentVideoChunk.getCodecInfoVideo() != null && !prevVideoCodecInfo.equals(currentVideoChunk.getCodecInfoVideo()))
					{
						isNewCodecInfo = true;
					}
				}
				prevAudioCodecInfo = currentVideoChunk.getCodecInfoAudio();
				prevVideoCodecInfo = currentVideoChunk.getCodecInfoVideo();
				currentVideoChunk.setNewCodecInfo(isNewCodecInfo);
				currentVideoChunk.setDuration(chunkDuration);

				if (maxChunkLogCount == 0 || currentVideoChunk.getChunkIndex() <= maxChunkLogCount)
				{
					String streamModeName = getStreamModeName(videoStreamMode);
					if (videoStreamMode == STREAMMODE_TS)
					{
						String videoCodecStr = videoCodecType == -1 ? FileChunk.valueOf(11 + 105, "") : FLVUtils.videoCodecToString(videoCodecType);
						String audioCodecStr = audioCodecType == -1 ? Base64.insert("", 29 + 64) : FLVUtils.audioCodecToString(audioCodecType);
						streamModeName += "" + videoCodecStr + "" + audioCodecStr + "";
					}
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(
							Base64.insert("", -1 - -2) + getContextStr() + Base64.insert("", 11 * 13) + Base64.insert("", 39 * 19) + currentVideoChunk.getChunkIndex() + FileChunk.valueOf(123 - 87, "") + streamModeName + FileChunk.valueOf(5 - -61, "") + currentVideoChunk.getAudioCount()
									+ "" + currentVideoChunk.getVideoCount() + "" + currentVideoChunk.getVideoKeyCount() + FileChunk.valueOf(51 - -32, "") + chunkDuration);
				}
				if (this.debugChunkStats)
				{
					long totalBytes = 0;
					long bytes = currentVideoChunk.getDataSize();

					for (LiveStreamingSanJoseBlock block : currentVideoChunk.getBlockList())
						totalBytes += block.getLen();
					double overhead = (totalBytes - bytes) * 10000 / bytes;

					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.insert("", 674 / 151) + getContextStr() + Base64.insert("", 87 + 99) + currentVideoChunk.getChunkIndex() + Base64.insert("", 383 / 98) + totalBytes
							+ "" + bytes + FileChunk.valueOf(58 + 123, "") + (overhead / 100) + "");
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.insert("", 5 * 49) + getContextStr() + FileChunk.valueOf(-54 - -4, "") + e.toString());
		}

		try
		{
			int maxChunkIndex = chunkCounter;
			synchronized (repeaterLock)
			{
				if (currentVideoChunk != null)
				{
					videoBitrateCalculator.addChunk(currentVideoChunk.getSize(), chunkDuration);
					videoChunks.put(currentVideoChunk.getChunkIndex(), currentVideoChunk);
					maxChunkIndex = currentVideoChunk.getChunkIndex();
				}
				// Only the main path trims the repeater list, so repeater holders are bounded by
				// main chunk indexes.
				trimVideoChunks(maxChunkIndex);
				buildVideoPlaylist();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.valueOf(9 * 45, "") + getContextStr() + FileChunk.valueOf(782 / 206, "") + e.toString());
		}
		endedChunkCount++;
		currentVideoChunk = null;
	}

	/**
	 * Appends one converted block to the open audio-only chunk after logging it as a type-13
	 * repeater holder, and updates the per-type counts. The data size adds the payload length of
	 * the source packets, which the chunk stats compare with container bytes. With no open chunk,
	 * the block is discarded.
	 */
	public void addToChunkAudioTS(CupertinoTSHolder tsHolder)
	{
		touch(System.currentTimeMillis());

		if (currentAudioChunk != null)
		{
			CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence, currentAudioChunk.getChunkIndex(), tsHolder);

			// repeater type for data added to an audio-only chunk
			repeaterHolder.setRepeaterType(13);

			repeaterSequence++;
			synchronized (repeaterLock)
			{
				repeaterHolders.add(repeaterHolder);
			}

			byte[] block = tsHolder.getBlock();
			int type = tsHolder.getType();
			switch (type)
			{
				case 8:
					currentAudioChunk.incAudioCount();
					break;
				case 9:
					currentAudioChunk.incVideoCount();
					if (tsHolder.isKey())
						currentAudioChunk.incVideoKeyCount();
					break;
			}

			currentAudioChunk.addBlock(block, tsHolder.getOffset(), tsHolder.getLen());

			currentAudioChunk.incDataSize(tsHolder.getDataLen());
		}
	}

	/**
	 * Main-path counterpart of addToChunkAudioTS; every block written to the main chunk is also
	 * kept as a repeater holder.
	 */
	public void addToChunkTS(CupertinoTSHolder tsHolder)
	{
		touch(System.currentTimeMillis());
		if (currentVideoChunk != null)
		{
			CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence, currentVideoChunk.getChunkIndex(), tsHolder);

			repeaterSequence++;
			synchronized (repeaterLock)
			{
				repeaterHolders.add(repeaterHolder);
			}

			byte[] block = tsHolder.getBlock();
			int type = tsHolder.getType();
			switch (type)
			{
				case 8:
					currentVideoChunk.incAudioCount();
					break;
				case 9:
					currentVideoChunk.incVideoCount();
					if (tsHolder.isKey())
						currentVideoChunk.incVideoKeyCount();
					break;
			}

			currentVideoChunk.addBlock(block, tsHolder.getOffset(), tsHolder.getLen());

			currentVideoChunk.incDataSize(tsHolder.getDataLen());
		}
	}

	/**
	 * Returns -1 when the repeater list is empty.
	 */
	public long getRepeaterLastSeqence()
	{
		synchronized (repeaterLock)
		{
			int cnt = repeaterHolders.size();
			long sequence = -1l;

			if (cnt > 0)
			{
				CupertinoRepeaterHolder prevRepeaterHolder = repeaterHolders.get(cnt - 1);
				sequence = prevRepeaterHolder.getSequence();
			}
			return sequence;
		}
	}

	/**
	 * Appends to the caller's list without clearing it. A negative sequence copies every holder.
	 * Otherwise the start index is the requested sequence minus the first holder's sequence: with
	 * the first at 40 and a request for 45, copying starts at index 5, including 45 itself. A
	 * sequence already trimmed gives a negative index and nothing is added; one past the end also
	 * adds nothing.
	 */
	public void getRepeaterItems(List<CupertinoRepeaterHolder> list, long sequence)
	{
		synchronized (repeaterLock)
		{
			if (sequence < 0l)
			{
				list.addAll(repeaterHolders);
			}
			else
			{
				int cnt = repeaterHolders.size();
				if (cnt > 0)
				{
					CupertinoRepeaterHolder prevRepeaterHolder = repeaterHolders.get(0);
					int pos = (int) (sequence - prevRepeaterHolder.getSequence());

					if (pos >= 0)
					{
						for (int i = pos; i < cnt; i++)
						{
							list.add(repeaterHolders.get(i));
						}
					}
				}
			}
		}
	}

	/**
	 * Removes the oldest stored chunks until no more than maxChunkCount remain; with 11 stored and
	 * a limit of 10, the lowest index goes.
	 */
	private final void trimAudioChunks(int maxChunkIndex)
	{
		while (audioChunks.size() > maxChunkCount)
			audioChunks.remove(audioChunks.firstKey());
	}

	/**
	 * Trims stored chunks like trimAudioChunks, then drops repeater holders from the front while
	 * their chunk id lies below maxChunkIndex minus repeaterChunkCount. With maxChunkIndex 20 and
	 * a count of 3, holders for chunks below 17 go. The scan stops at the first holder kept.
	 */
	private final void trimVideoChunks(int maxChunkIndex)
	{
		while (videoChunks.size() > maxChunkCount)
			videoChunks.remove(videoChunks.firstKey());

		int cnt = repeaterHolders.size();
		while (cnt > 0)
		{
			CupertinoRepeaterHolder rptr = repeaterHolders.get(0);
			int chunkId = rptr.getChunkId();
			if (chunkId < maxChunkIndex - repeaterChunkCount)
			{
				repeaterHolders.remove(0);
				cnt--;
			}
			else
				break;
		}
	}

	/**
	 * Parses the chunk index from the name and looks it up among the stored main chunks. It
	 * returns null for a negative index, a chunk not yet finished or already trimmed, or a parse
	 * failure, which is logged.
	 */
	public LiveStreamPacketizerCupertinoChunk getChunkByFilename(String filename)
	{
		int chunkIndex = -1;
		LiveStreamPacketizerCupertinoChunk chunk = null;

		try
		{
			chunkIndex = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(filename);
			if (chunkIndex >= 0)
			{
				synchronized (repeaterLock)
				{
					chunk = videoChunks.get(new Integer(chunkIndex));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.valueOf(-13 - -64, "") + e.toString());
		}
		return chunk;
	}

	/**
	 * Same lookup among the stored audio-only chunks.
	 */
	public LiveStreamPacketizerCupertinoChunk getChunkAudioByFilename(String filename)
	{
		int chunkIndex = -1;
		LiveStreamPacketizerCupertinoChunk chunk = null;

		try
		{
			chunkIndex = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(filename);
			if (chunkIndex >= 0)
			{
				synchronized (repeaterLock)
				{
					chunk = audioChunks.get(new Integer(chunkIndex));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.valueOf(13 * 29, "") + e.toString());
		}
		return chunk;
	}

	/**
	 * Lets callers hold the lock while reading several playlist strings so they come from the same
	 * rebuild.
	 */
	public Object getPlaylistLock()
	{
		return playlistLock;
	}

	public String getPlaylistStr()
	{
		synchronized (playlistLock)
		{
			String plStr = playlistStr;
			return plStr;
		}
	}

	public String getCodecsStr()
	{
		synchronized (playlistLock)
		{
			String plStr = codecsStr;
			return plStr;
		}
	}

	public String getResolutionStr()
	{
		synchronized (playlistLock)
		{
			String plStr = resolutionStr;
			return plStr;
		}
	}

	public String getPlaylistAudioStr()
	{
		synchronized (playlistLock)
		{
			String plStr = playlistAudioStr;
			return plStr;
		}
	}

	public String getCodecsAudioStr()
	{
		synchronized (playlistLock)
		{
			String plStr = codecsAudioStr;
			return plStr;
		}
	}

	/**
	 * True only when the playlist equals that fixed string exactly.
	 */
	public boolean isEmptyPlaylist()
	{
		synchronized (playlistLock)
		{
			boolean plStrEmpty = false;
			if (playlistStr.equals(FileChunk.valueOf(115 - 100, "")))
				plStrEmpty = true;
			return plStrEmpty;
		}
	}

	public boolean isEmptyAudioPlaylist()
	{
		synchronized (playlistLock)
		{
			boolean plStrEmpty = false;
			if (playlistAudioStr.equals(FileChunk.valueOf(-47 - -19, "")))
				plStrEmpty = true;
			return plStrEmpty;
		}
	}

	/**
	 * Builds the key lines to put before a chunk, or returns null when its method is not listed in
	 * playlists, or when a method listed with a key header has no key URL. The key-header line
	 * adds the IV as hex, the key format and its version when each exists. A method listed with a
	 * header, when that header exists, replaces any earlier text with an optional IV line plus the
	 * header line.
	 */
	private final String getChunkPlaylistEntry(LiveStreamPacketizerCupertinoChunk chunk)
	{
		String extraLines = null;
		int encMethod = chunk.getEncMethod();
		if (CupertinoEncInfo.isMethodReportedInPlaylist(encMethod))
		{
			if (CupertinoEncInfo.isMethodReportedWithKeyHeader(encMethod))
			{
				String encUrl = chunk.getEncUrl();
				if (encUrl == null)
					return extraLines;
				
				String keyHeaderLine = "";
				
				byte[] ivBytes = chunk.getEncIVBytes();
				if (ivBytes != null)
					keyHeaderLine += Base64.insert("", 55 - 61) + BufferUtils.encodeHexString(ivBytes);

				if (chunk.getEncKeyFormat() != null)
					keyHeaderLine += FileChunk.valueOf(31 + 55, "") + chunk.getEncKeyFormat() + "";

				if (chunk.getEncKeyFormatVersion() != null)
					keyHeaderLine += Base64.insert("", 11 - 52) + chunk.getEncKeyFormatVersion() + "";
				
				extraLines = Base64.insert("", 24 - 18)
						.replace("", CupertinoEncInfo.encMethodToString(chunk.getEncMethod())) + keyHeaderLine + "\n";

				String keyUriPrePath = "";
				if (encUrl.indexOf("") >= 0)
					keyUriPrePath = "";
				extraLines = extraLines.replace(FileChunk.valueOf(17 - 47, ""), encUrl + keyUriPrePath + FileChunk.valueOf(23 * 33, ""));
			}
			if (CupertinoEncInfo.isMethodReportedWithPlayReadyHeader(encMethod))
			{
				String playReadyHeader = chunk.getEncPlayReadyHeader();
				if (playReadyHeader != null)
				{
					extraLines = "";
					
					byte[] ivBytes = chunk.getEncIVBytes();
					if (ivBytes != null)
						extraLines += FileChunk.valueOf(120 - 114, "") + BufferUtils.encodeHexString(ivBytes) + "\n";

					String line = FileChunk.valueOf(-37 - -4, "").replace("", playReadyHeader);
					
					extraLines += line + "\n";
				}
			}
		}
		return extraLines;
	}

	/**
	 * Rebuilds the audio-only playlist text; it runs with repeaterLock held. Only the newest
	 * playlistChunkCount chunks are listed: with 10 stored and a count of 3, it lists the chunks
	 * at offsets 7 to 9 from the oldest. Lookups add offsets to the oldest index, so stored
	 * indexes are assumed contiguous. On an exception the partly built text is still published.
	 */
	private final void buildAudioPlaylist()
	{
		StringBuffer br = new StringBuffer();

		br.append(Base64.insert("", 205 / 50));

		int maxFiles = audioChunks.size();

		String audioCodecsStr4Audio = null;
		try
		{
			if (maxFiles > 0)
			{
				int firstFileIdx = maxFiles - this.playlistChunkCount;
				if (firstFileIdx < 0)
					firstFileIdx = 0;

				int version = 3;
				if (this.appContext != null && this.appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
				{
					HTTPStreamerApplicationContextCupertinoStreamer cupertinoAppContext = (HTTPStreamerApplicationContextCupertinoStreamer) appContext;
					version = cupertinoAppContext.getExtXVersion();
				}

				// Discards the text used for an empty map; it stays only when no chunk is stored.
				br.setLength(0);
				int firstChunkIndex = audioChunks.get(audioChunks.firstKey()).getChunkIndex();

				LiveStreamPacketizerCupertinoChunk startChunk = audioChunks.get(new Integer(firstChunkIndex + firstFileIdx));
				br.append(FileChunk.valueOf(124 - 27, ""));
				if (version > 0)
				{
					br.append(Base64.insert("", 95 + 32).replace("", version + "") + "\n");
				}

				// The target duration restarts from the configured target if unset or above five
				// times it (say above 50000 with a 10000 target), and then grows to the longest
				// listed chunk, so a 10050 ms chunk yields 10050.
				if (maxAudioDuration < 0 || maxAudioDuration > 5 * chunkDurationTarget)
				{
					maxAudioDuration = chunkDurationTarget;
				}

				// find max duration
				for (int i = firstFileIdx; i < maxFiles; i++)
				{
					LiveStreamPacketizerCupertinoChunk chunk = audioChunks.get(new Integer(firstChunkIndex + i));

					if (chunk.getDuration() > maxAudioDuration)
						maxAudioDuration = chunk.getDuration();
				}

				br.append(Base64.insert("", 53 - 35) + (this.cacheable ? FileChunk.valueOf(127 - 69, "") : FileChunk.valueOf(-46 - -53, "")) + "\n");

				br.append(FileChunk.valueOf(100 / 33, "") + LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(maxAudioDuration) + "\n");

				// The media sequence is the index of the first listed chunk, so players can match
				// entries across rebuilds.
				br.append(Base64.insert("", -7 - 39) + startChunk.getChunkIndex() + "\n");

				String extraLines = "";
				for (int i = firstFileIdx; i < maxFiles; i++)
				{
					LiveStreamPacketizerCupertinoChunk chunk = audioChunks.get(new Integer(firstChunkIndex + i));
					// Codec strings come from the first listed chunk that yields one.
					if (audioCodecsStr4Audio == null) audioCodecsStr4Audio = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(chunk.getCodecInfoAudio());

					String newLines = getChunkPlaylistEntry(chunk);
					// Key lines are written only where they differ from the previous chunk's, so
					// an unchanged key appears once per playlist.
					if (newLines != null && !newLines.equals(extraLines))
					{
						br.append(newLines);
						extraLines = newLines;
					}
					
					String itemFormatStr = this.writeNewlines ? FileChunk.valueOf(22 - -27, "") : Base64.insert("", 27 - -38);
					
					// Each entry line gives the chunk duration in seconds followed by the title;
					// the name line then carries the unique id, chunk index and file extension for
					// the chunk's stream mode.
					br.append(FileChunk.valueOf(61 * 9, "") + LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(chunk.getDuration()) + "" + this.title + "\n");

					itemFormatStr = itemFormatStr.replace(FileChunk.valueOf(2 + 19, ""), "".replace(FileChunk.valueOf(23 * 21, ""), this.uniqueId).replace(Base64.insert("", 13 - 4), chunk.getChunkIndex() + ""));

					String streamModeExt = LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(chunk.getStreamMode());
					itemFormatStr = itemFormatStr.replace(Base64.insert("", 57 * 9), streamModeExt);

					br.append(itemFormatStr + "\n");
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.valueOf(234 / 53, "") + e.toString());
			e.printStackTrace();
		}

		// Both strings are swapped under playlistLock so readers never see codecs from one build
		// and text from another.
		synchronized (playlistLock)
		{
			codecsAudioStr = audioCodecsStr4Audio;
			playlistAudioStr = br.toString();
		}
	}

	/**
	 * Main-path counterpart of buildAudioPlaylist; it also derives video codec and resolution
	 * strings and writes an extra line before each chunk flagged with new codec info.
	 */
	private final void buildVideoPlaylist()
	{
		StringBuffer br = new StringBuffer();

		br.append(Base64.insert("", 362 / 55));

		int maxFiles = videoChunks.size();

		String audioCodecsStr4Audio = null;
		String videoCodecsStr4Audio = null;
		String resolutionStr4Audio = null;
		try
		{
			if (maxFiles > 0)
			{
				int firstFileIdx = maxFiles - this.playlistChunkCount;
				if (firstFileIdx < 0)
					firstFileIdx = 0;

				int version = 3;
				if (this.appContext != null && this.appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
				{
					HTTPStreamerApplicationContextCupertinoStreamer cupertinoAppContext = (HTTPStreamerApplicationContextCupertinoStreamer) appContext;
					version = cupertinoAppContext.getExtXVersion();
				}

				br.setLength(0);
				int firstChunkIndex = videoChunks.get(videoChunks.firstKey()).getChunkIndex();

				LiveStreamPacketizerCupertinoChunk startChunk = videoChunks.get(new Integer(firstChunkIndex + firstFileIdx));
				br.append(FileChunk.valueOf(-3 - -36, ""));
				if (version > 0)
				{
					br.append(FileChunk.valueOf(267 / 46, "").replace("", version + "") + "\n");
				}

				if (maxVideoDuration < 0 || maxVideoDuration > 5 * chunkDurationTarget)
				{
					maxVideoDuration = chunkDurationTarget;
				}

				// find max duration
				for (int i = firstFileIdx; i < maxFiles; i++)
				{
					LiveStreamPacketizerCupertinoChunk chunk = videoChunks.get(new Integer(firstChunkIndex + i));

					if (chunk.getDuration() > maxVideoDuration)
						maxVideoDuration = chunk.getDuration();
				}

				br.append(Base64.insert("", 53 * 35) + (this.cacheable ? FileChunk.valueOf(-18 - 38, "") : Base64.insert("", 712 / 186)) + "\n");

				br.append(FileChunk.valueOf(9 * 9, "") + LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(maxVideoDuration) + "\n");

				br.append(FileChunk.valueOf(21 * 17, "") + startChunk.getChunkIndex() + "\n");

				String extraLines = "";
				for (int i = firstFileIdx; i < maxFiles; i++)
				{
					LiveStreamPacketizerCupertinoChunk chunk = videoChunks.get(new Integer(firstChunkIndex + i));
					if (audioCodecsStr4Audio == null) audioCodecsStr4Audio = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(chunk.getCodecInfoAudio());
					if (videoCodecsStr4Audio == null) videoCodecsStr4Audio = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(chunk.getCodecInfoVideo(), this.forceH264Baseline);
					if (resolutionStr4Audio == null) resolutionStr4Audio = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToResolutionStr(chunk.getCodecInfoVideo());

					String newLines = getChunkPlaylistEntry(chunk);
					if (newLines != null && !newLines.equals(extraLines))
					{
						br.append(newLines);
						extraLines = newLines;
					}
					String newlineStr = this.writeNewlines ? FileChunk.valueOf(97 + 97, "") : Base64.insert("", 10 - 36);
					if (chunk.isNewCodecInfo())
						br.append(Base64.insert("", 307 / 93));

					br.append(FileChunk.valueOf(38 + 14, "") + LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(chunk.getDuration()) + "" + this.title + "\n");

					newlineStr = newlineStr.replace(Base64.insert("", -50 - -36), "".replace(Base64.insert("", 848 / 208), this.uniqueId).replace(FileChunk.valueOf(89 + 10, ""), chunk.getChunkIndex() + ""));

					String streamModeExt = LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(chunk.getStreamMode());
					newlineStr = newlineStr.replace(FileChunk.valueOf(715 / 204, ""), streamModeExt);

					br.append(newlineStr + "\n");
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.insert("", 59 - 47) + e.toString());
			e.printStackTrace();
		}

		synchronized (playlistLock)
		{
			// Joins video and audio codec strings with a separator when both exist; otherwise uses
			// whichever exists, or null.
			if (videoCodecsStr4Audio != null && audioCodecsStr4Audio != null)
				this.codecsStr = videoCodecsStr4Audio + Base64.insert("", -58 - 33) + audioCodecsStr4Audio;
			else if (videoCodecsStr4Audio != null)
				this.codecsStr = videoCodecsStr4Audio;
			else if (audioCodecsStr4Audio != null)
				this.codecsStr = audioCodecsStr4Audio;
			else
				this.codecsStr = null;
			
			this.resolutionStr = resolutionStr4Audio;
			playlistStr = br.toString();
		}
	}

	public String getTitleStr()
	{
		return title;
	}

	public void setTitleStr(String value)
	{
		title = value;
	}

	public boolean isAudioOnlyRendition()
	{
		return audioOnly;
	}

	/**
	 * Bitrate over a ring of the last three finished chunks, in bits per second: three chunks of
	 * 1,250,000 bytes and 10000 ms each give 3,750,000*8*1000/30000 = 1,000,000. It reports -1
	 * before any chunk and 1 when the window duration is 0.
	 */
	class BitrateCalculator
	{
		long	lastBitrate		= -1;
		int		chunkCount		= 0;
		long	windowBytes		= 0;
		long	windowDuration	= 0;
		int		windowSizes[]	= new int[3];
		long	windowDurations[]	= new long[3];

		// keeps a sliding window over the last three chunks
		public void addChunk(int size, long duration)
		{
			if (chunkCount >= windowSizes.length)
			{
				// Once the ring is full, the slot about to be overwritten leaves the running sums
				// first.
				windowBytes -= windowSizes[chunkCount % windowSizes.length];
				windowDuration -= windowDurations[chunkCount % windowSizes.length];
			}
			windowBytes += size;
			windowDuration += duration;

			windowSizes[chunkCount % windowSizes.length] = size;
			windowDurations[chunkCount % windowSizes.length] = duration;

			if (windowDuration > 0)
				lastBitrate = windowBytes * 8 * 1000 / windowDuration;
			else
				lastBitrate = 1;
			chunkCount++;
		}

		public long getBitrate()
		{
			return lastBitrate;
		}
	}

	/**
	 * Adds the ID3 header and footer sizes spread over the target duration: a 500-byte header with
	 * a 10000 ms target adds 500*8*1000/10000 = 400 bits per second.
	 */
	public long getCalculatedBitrate()
	{
		synchronized (repeaterLock)
		{
			long bitrate = videoBitrateCalculator.getBitrate();
			if (chunkDurationTarget > 0)
			{
				bitrate += id3FramesHeader.getSize() * 8L * 1000L / chunkDurationTarget + id3FramesFooter.getSize() * 8L * 1000L / chunkDurationTarget;
			}
			return bitrate;
		}
	}

	/**
	 * Audio-only counterpart of getCalculatedBitrate, using the audio ID3 frame sets.
	 */
	public long getCalculatedAudioBitrate()
	{
		synchronized (repeaterLock)
		{
			long bitrate = audioBitrateCalculator.getBitrate();
			if (chunkDurationTarget > 0)
			{
				bitrate += id3FramesHeaderAudio.getSize() * 8L * 1000L / chunkDurationTarget + id3FramesFooterAudio.getSize() * 8L * 1000L / chunkDurationTarget;
			}
			return bitrate;
		}
	}

	public ID3Frames getID3FramesHeader()
	{
		return id3FramesHeader;
	}

	public ID3Frames getID3FramesFooter()
	{
		return id3FramesFooter;
	}

	public ID3Frames getID3FramesHeaderAudio()
	{
		return id3FramesHeaderAudio;
	}

	public ID3Frames getID3FramesFooterAudio()
	{
		return id3FramesFooterAudio;
	}

	public ICupertinoChunkWriter getChunkWriter()
	{
		return chunkWriter;
	}

	/**
	 * Reaches the packet handler only when applyPacketHandlerSettings next runs, in init or
	 * internalResetStream.
	 */
	public void setChunkWriter(ICupertinoChunkWriter chunkWriter)
	{
		this.chunkWriter = chunkWriter;
	}

	public IHTTPStreamerCupertinoLivePacketizerDataHandler getDataHandler()
	{
		return dataHandler;
	}

	public void setDataHandler(IHTTPStreamerCupertinoLivePacketizerDataHandler dataHandler)
	{
		this.dataHandler = dataHandler;
	}

	public boolean isEnableDataEvents()
	{
		return enableDataEvents;
	}

	/**
	 * Takes effect at once for this class's own checks; the packet handler and packetizers keep
	 * the value they were given until settings are applied again.
	 */
	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}

	public boolean isOnChunkStartResetCounter()
	{
		return onChunkStartResetCounter;
	}

	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
	{
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}

	/**
	 * All three media kinds are always packetized by this class.
	 */
	public boolean isPacketizeVideo()
	{
		return true;
	}

	public boolean isPacketizeAudio()
	{
		return true;
	}

	public boolean isPacketizeData()
	{
		return true;
	}

	public boolean isPacketizeAllStreamsAsTS()
	{
		return packetizeAllStreamsAsTS;
	}

	/**
	 * Read at each startChunk, so a change applies from the next chunk on.
	 */
	public void setPacketizeAllStreamsAsTS(boolean packetizeAllStreamsAsTS)
	{
		this.packetizeAllStreamsAsTS = packetizeAllStreamsAsTS;
	}
}
