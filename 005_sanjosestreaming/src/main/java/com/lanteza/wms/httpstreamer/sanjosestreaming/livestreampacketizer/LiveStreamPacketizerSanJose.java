/*
 * Turns one live stream into numbered media chunks, keeps a bounded window of them for playback,
 * and builds the bootstrap box and playlist text that point clients at those chunks. Packets go
 * from internalHandlePacket to a SanJosePacketHandler, which calls back into the
 * ISanJoseChunkWriter methods: startChunk, then addToChunk for each packet, then endChunk. Those
 * calls pass packets through sortTS, which interleaves audio and video by timecode, and encryptTS,
 * which holds one packet back before encrypting it. At the end of a chunk the chunk is stored in
 * chunkMap, old chunks are trimmed, and the playlists and bootstrap bytes are rebuilt. Every event
 * is also added to a sequence-numbered repeater list for readers that follow the stream; the chunk
 * map, the repeater list and the published outputs are guarded by one lock.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.LiveStreamPacketizerSanJoseUtils;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseEncInfo;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Chunk writer and chunk store for one stream; the packet handler created below is given this
 * object as its chunk writer, so chunk callbacks come back here.
 */
public class LiveStreamPacketizerSanJose extends LiveStreamPacketizerBase implements ISanJoseChunkWriter
{
	/**
	 * Stream mode codes passed to startChunk and stored on each chunk and each chunk-start
	 * repeater entry.
	 */
	public final static int STREAMMODE_TS = 1;
	public final static int STREAMMODE_MP3 = 2;
	public final static int STREAMMODE_AAC = 3;
	
	/**
	 * Upper bound on chunks kept in chunkMap; trimChunkHistory drops the lowest-numbered chunks
	 * beyond it.
	 */
	private int maxPlaylistChunks = 10;
	/**
	 * isPlaylistReady reports true only once chunkMap holds at least this many chunks.
	 */
	private int minPlaylistChunks = 1;
	/**
	 * Chunk completion lines are logged for chunk indexes up to this value; 0 logs every chunk.
	 */
	private int logChunkLimit = 10;
	private int abstFragmentCount = 4;			// Number of chunk fragments per ABST box
	/**
	 * Number of chunks behind the newest one whose repeater entries are kept; with newest chunk 20
	 * and a window of 4, entries for chunks below 16 are dropped.
	 */
	private int repeaterWindow = 4;
	
	/**
	 * Target and tolerance for chunk length, in timecode units, and the wait for codec data; all
	 * three are passed to the packet handler, which decides where chunks break.
	 */
	private int chunkDurationTarget = 10000;
	private int chunkDurationTolerance = 500;
	private int waitForCodecTime = 8000;
	private boolean debugLogging = false;
	private boolean debugAACTimecodes = false;
	
	/**
	 * Limits and sort settings that only the packet handler uses; they are re-applied whenever the
	 * handler is replaced.
	 */
	private int maxSaveHolderSize = 500;
	private int maxChunkKeyCount = 50;
	private boolean chunkBreakOnPTS = true;
	private int packetSortTime = 0;
	/**
	 * When set, the encryption key comes from the HTTP streamer context and the key URL is built
	 * from this prefix plus application, instance and stream names.
	 */
	private String encKeyPrefix = null;
	/**
	 * Secret used to turn the encryption key into the repeater key and back again.
	 */
	private String repeaterKeyStr = null;
	private boolean enabled = true;
	private boolean debugChunkStats = false;
	private String titleStr = null;
	/**
	 * Copied onto each new chunk through setCacheable.
	 */
	private boolean cacheableChunks = false;
	
	/**
	 * Guards chunkMap, repeaterHolders, the playlist strings and the bootstrap data; getLock hands
	 * it out so other code, such as the multi-bitrate manifest builder, can read another
	 * container's chunkMap consistently.
	 */
	private Object lock = new Object();
	
	/**
	 * Finished chunks keyed by chunk number; keys come from chunkCounter, which rises by one per
	 * chunk and is not reset, so the map holds a run of consecutive numbers.
	 */
	private SortedMap<Integer, LiveStreamPacketizerSanJoseChunk> chunkMap = new TreeMap<Integer, LiveStreamPacketizerSanJoseChunk>();
	/**
	 * Incremented before each chunk starts, so the first chunk is number 1.
	 */
	private int chunkCounter = 0;
	/**
	 * Both strings are replaced as a pair by updatePlaylists while holding the lock.
	 */
	private String playlistStr = "";
	private String playlistFragmentStr = "";				// MBR fragment for use in F4M request
	/**
	 * Full data holds one more fragment entry than the alternate data; abstFullStart selects which
	 * one getABSTStartData returns.
	 */
	private ABSTData abstFullData = new ABSTData();
	private ABSTData abstAltData = new ABSTData();
	private boolean abstFullStart = true;
	/**
	 * Stays -1 until the first bootstrap box is built, then tracks abstVersion.
	 */
	private int abstBootstrapVersion = -1;
	private SanJoseEncInfo encInfo = null;
	/**
	 * Once set, startChunkTS no longer derives a new key from repeater bytes.
	 */
	private boolean encKeyFixed = false;
	
	private SanJosePacketHandler packetHandler = new SanJosePacketHandler();
	/**
	 * Next sequence number for the repeater list; each add to repeaterHolders is paired with one
	 * increment, so list position and sequence differ by a constant offset.
	 */
	private long repeaterSeq = 0;
	private List<SanJoseRepeaterHolder> repeaterHolders = new ArrayList<SanJoseRepeaterHolder>();

	public LiveStreamPacketizerSanJose()
	{
	}
	
	/**
	 * Reads configuration, optional random naming and encryption settings; must run before packets
	 * arrive because it also configures the packet handler.
	 */
	@Override
	public void init(String streamName, String streamExt, IApplicationInstance appInstance, LiveStreamPacketizerItem item)
	{
		super.init(streamName, streamExt, appInstance, item);

		// Settings come from the packetizer's own properties and from the application instance's
		// properties; most settings are read under two keys, and the second read wins when present
		// because each read takes the previous value as its default.
		WMSProperties props = getProperties();
		WMSProperties appInstanceProps = appInstance.getProperties();

		this.streamName = streamName;
		
		// The title is written into each bootstrap box as the movie identifier, and falls back to
		// the stream name.
		titleStr = props.getPropertyStr(FileChunk.valueOf(41 + 101, ""), titleStr);
		if (titleStr == null)
			titleStr = streamName;
		
		// Four sources are consulted in turn, so the application instance's properties override
		// the packetizer's own.
		enabled = props.getPropertyBoolean(FileChunk.valueOf(49 * 37, ""), enabled);
		enabled = props.getPropertyBoolean(Base64.insert("", 34 - 4), enabled);
		enabled = appInstanceProps.getPropertyBoolean(Base64.insert("", 99 + 93), enabled);
		enabled = appInstanceProps.getPropertyBoolean(Base64.insert("", 35 * 49), enabled);
		
		abstFullStart = appInstanceProps.getPropertyBoolean(FileChunk.valueOf(41 - -3, ""), abstFullStart);
		
		maxPlaylistChunks = props.getPropertyInt(Base64.insert("", 669 / 221), maxPlaylistChunks);
		maxPlaylistChunks = props.getPropertyInt(Base64.insert("", 363 / 62), maxPlaylistChunks);

		minPlaylistChunks = props.getPropertyInt(Base64.insert("", -64 - -30), minPlaylistChunks);
		minPlaylistChunks = props.getPropertyInt(FileChunk.valueOf(982 / 150, ""), minPlaylistChunks);
		
		logChunkLimit = props.getPropertyInt(Base64.insert("", 55 - 39), logChunkLimit);
		logChunkLimit = props.getPropertyInt(FileChunk.valueOf(115 + 75, ""), logChunkLimit);

		abstFragmentCount = props.getPropertyInt(Base64.insert("", 1218 / 219), abstFragmentCount);
		abstFragmentCount = props.getPropertyInt(FileChunk.valueOf(13 * 11, ""), abstFragmentCount);
		
		repeaterWindow = props.getPropertyInt(Base64.insert("", -58 - 17), repeaterWindow);
		repeaterWindow = props.getPropertyInt(Base64.insert("", 26 - 6), repeaterWindow);

		chunkDurationTarget = props.getPropertyInt(FileChunk.valueOf(17 - -57, ""), chunkDurationTarget);
		chunkDurationTarget = props.getPropertyInt(Base64.insert("", 40 - 5), chunkDurationTarget);

		chunkDurationTolerance = props.getPropertyInt(Base64.insert("", 86 + 34), chunkDurationTolerance);
		chunkDurationTolerance = props.getPropertyInt(Base64.insert("", 757 / 137), chunkDurationTolerance);
		
		waitForCodecTime = props.getPropertyInt(FileChunk.valueOf(576 / 108, ""), waitForCodecTime);
		waitForCodecTime = props.getPropertyInt(Base64.insert("", 47 * 43), waitForCodecTime);
	
		maxSaveHolderSize = props.getPropertyInt(FileChunk.valueOf(105 + 76, ""), maxSaveHolderSize);
		maxSaveHolderSize = props.getPropertyInt(Base64.insert("", 3 * 47), maxSaveHolderSize);

		maxChunkKeyCount = props.getPropertyInt(FileChunk.valueOf(88 - 34, ""), maxChunkKeyCount);
		maxChunkKeyCount = props.getPropertyInt(FileChunk.valueOf(18 - 14, ""), maxChunkKeyCount);

		chunkBreakOnPTS = props.getPropertyBoolean(FileChunk.valueOf(32 - 53, ""), chunkBreakOnPTS);
		chunkBreakOnPTS = props.getPropertyBoolean(FileChunk.valueOf(666 / 96, ""), chunkBreakOnPTS);

		packetSortTime = props.getPropertyInt(Base64.insert("", -39 - 37), packetSortTime);
		packetSortTime = props.getPropertyInt(FileChunk.valueOf(76 + 110, ""), packetSortTime);

		debugLogging = props.getPropertyBoolean(Base64.insert("", 72 - 9), debugLogging);
		debugLogging = props.getPropertyBoolean(FileChunk.valueOf(15 * 35, ""), debugLogging);

		debugAACTimecodes = props.getPropertyBoolean(FileChunk.valueOf(51 - 41, ""), debugAACTimecodes);
		debugAACTimecodes = props.getPropertyBoolean(Base64.insert("", -49 - 1), debugAACTimecodes);
		
		debugChunkStats = props.getPropertyBoolean(FileChunk.valueOf(749 / 130, ""), debugChunkStats);
		
		cacheableChunks = props.getPropertyBoolean(Base64.insert("", -25 - -42), cacheableChunks);
		cacheableChunks = props.getPropertyBoolean(Base64.insert("", 23 * 19), cacheableChunks);
		
		encKeyPrefix = props.getPropertyStr(FileChunk.valueOf(27 * 57, ""), encKeyPrefix);
		encKeyPrefix = appInstanceProps.getPropertyStr(FileChunk.valueOf(29 * 17, ""), encKeyPrefix);
		
		repeaterKeyStr = props.getPropertyStr(Base64.insert("", 1148 / 175), repeaterKeyStr);
		repeaterKeyStr = appInstanceProps.getPropertyStr(Base64.insert("", 796 / 160), repeaterKeyStr);
		
		boolean randomName = false;
		randomName = props.getPropertyBoolean(FileChunk.valueOf(28 - -3, ""), randomName);
		randomName = appInstanceProps.getPropertyBoolean(Base64.insert("", 747 / 153), randomName);
		randomName = props.getPropertyBoolean(Base64.insert("", -64 - -54), randomName);
		randomName = appInstanceProps.getPropertyBoolean(Base64.insert("", 11 * 19), randomName);
		// When random naming is on, randomStr gets a fixed prefix plus 8 random characters and is
		// substituted into the playlist stream identifiers.
		if (randomName)
			randomStr = Base64.insert("", 57 + 24) + HTTPStreamerUtils.getRandomString(8);

		// Pushes the configured values into the packet handler and registers this object as its
		// chunk writer.
		applyPacketSettings();
				
		String ctx = getContextStr();

		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.insert("", 23 * 57)+ctx+Base64.insert("", -62 - -12)+chunkDurationTarget);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.valueOf(470 / 139, "")+ctx+Base64.insert("", -16 - 40)+chunkDurationTolerance);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.valueOf(125 - 74, "")+ctx+Base64.insert("", 35 * 17)+abstFragmentCount);

		if (debugLogging)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.insert("", 172 / 41)+ctx+Base64.insert("", 763 / 158));

		// Two key sources: with a prefix, the key comes from the streamer context and the URL is
		// assembled here; without one, LiveStreamPacketizerSanJoseUtils supplies the whole
		// encryption info, which may be null.
		if (encKeyPrefix != null)
		{
			byte[] key = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
			if (key != null)
			{
				// Module functions are notified of the new key before the encryption info is built
				// from it.
				appInstance.getModFunctions().onHTTPSanJoseEncryptionKeyCreateLive(appInstance, streamName, key);
				
				String url = encKeyPrefix;
				if (!url.endsWith(""))
					url += "";
				
				url += appInstance.getApplication().getName()+"";
				url += appInstance.getName()+"";
				url += streamName+Base64.insert("", -13 - -48);

				// The hex form of the key, the raw bytes and the URL make up the encryption info;
				// the internal flag marks it as built here rather than supplied by the utility
				// lookup.
				encInfo = new SanJoseEncInfo(BufferUtils.encodeHexString(key), key, url);
				encInfo.setInternal(true);
			}
		}
		else
		{
			encInfo = LiveStreamPacketizerSanJoseUtils.getEncInfo(appInstance, streamName);
		}

		if (encInfo != null)
		{
			// The repeater key is derived from the encryption key only when a repeater secret is
			// configured, and startChunkTS can reverse that step.
			byte[] repeaterKey = null;
			if (repeaterKeyStr != null)
				repeaterKey = SanJoseEncInfo.encryptionKeyToRepeaterKey(encInfo.getEncKeyBytes(), repeaterKeyStr);
			
			if (repeaterKey != null)
				encInfo.setEncRepeaterBytes(repeaterKey);
			
			// Only the part of the hex key from index 28 on goes into the log.
			if (encInfo.getEncKey() != null)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.valueOf(175 / 38, "")+ctx+Base64.insert("", 18 + 46)+encInfo.getEncKey().substring(28));

			if (encInfo.getEncUrl() != null)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.insert("", 460 / 130)+ctx+FileChunk.valueOf(559 / 120, "")+encInfo.getEncUrl());
		}
	}
	
	/**
	 * Must be re-run whenever packetHandler is replaced, since a new handler starts with its own
	 * defaults and no chunk writer.
	 */
	private final void applyPacketSettings()
	{
		packetHandler.setWaitForCodecTime(waitForCodecTime);
		packetHandler.setChunkDurationTarget(chunkDurationTarget);
		packetHandler.setChunkDurationTolerance(chunkDurationTolerance);
		packetHandler.setChunkWriter(this);
		packetHandler.setDebugAACTimecodes(debugAACTimecodes);
		packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
		packetHandler.setMaxChunkKeyCount(maxChunkKeyCount);
		packetHandler.setPacketSortTime(packetSortTime);
		packetHandler.setChunkBreakOnPTS(chunkBreakOnPTS);
	}
	
	public byte[] getEncryptionKeyBytes()
	{
		// Null when no encryption was configured or found in init.
		return encInfo == null ? null : encInfo.getEncKeyBytes();
	}
	
	public String getEncryptionURL()
	{
		return encInfo == null ? null : encInfo.getEncUrl();
	}
	
	public SanJoseEncInfo getEncryptionInfo()
	{
		return encInfo;
	}

	/**
	 * Delegates to the packet handler, which owns the per-stream state.
	 */
	public void internalStartStream(IMediaStream stream)
	{
		packetHandler.startStream(stream);
	}

	/**
	 * Replaces the packet handler so that no timing or queued state survives the reset, re-applies
	 * settings to the new one, then clears this object's chunk state.
	 */
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.valueOf(59 * 45, "")+stream.getContextStr()+"");

		packetHandler = new SanJosePacketHandler();
		applyPacketSettings();
		resetStream();
	}
	
	/**
	 * Drops the chunk in progress and any queued packets and closes the encryptor. updateABST does
	 * nothing on an empty map, so the previously built bootstrap bytes and playlist strings stay
	 * in place until the next chunk ends.
	 */
	public void resetStream()
	{
		currentChunk = null;
		pendingTS = null;
		audioHolders.clear();
		videoHolders.clear();
		
		if (encryptor != null)
			encryptor.close();
		
		encryptor = null;

		synchronized(lock)
		{
			chunkMap.clear();
			updateABST();
		}
		
		// A reset entry is added to the repeater list only when the last entry is not of the same
		// type, so back-to-back resets leave one entry; repeaterSeq advances only when an entry is
		// added.
		SanJoseRepeaterHolder itemHolder = new SanJoseRepeaterHolder(repeaterSeq);
		synchronized(lock)
		{
			boolean addItem = true;
			int size = repeaterHolders.size();
			if (size > 0)
			{
				SanJoseRepeaterHolder repeaterHolder = repeaterHolders.get(size-1);
				if (repeaterHolder.getRepeaterType() == itemHolder.getRepeaterType())
					addItem = false;
			}
			if (addItem)
			{
				repeaterSeq++;
				repeaterHolders.add(itemHolder);
			}
		}
	}
	
	/**
	 * Records activity time before handing the packet on; the handler may call back into
	 * startChunk, addToChunk or endChunk on this thread.
	 */
	public void internalHandlePacket(IMediaStream stream, AMFPacket packet)
	{
		touch(System.currentTimeMillis());
		packetHandler.handlePacket(stream, packet);
	}

	/**
	 * Converts the metadata packet into a block and forwards it as a TS holder; when conversion
	 * yields null the metadata is ignored.
	 */
	public void setMetaData(SanJosePacketHolder metaHolder)
	{
		byte[] data = SanJoseUtilities.holderToRTMPBlock(metaHolder);
		if (data != null)
		{
			SanJoseTSHolder tsHolder = new SanJoseTSHolder(metaHolder.getType(), metaHolder.getCodec(), data, 0, data.length, metaHolder.getTimecode());
			setMetaData(tsHolder);
		}
	}
	
	/**
	 * Attaches the metadata to the chunk in progress, if any, and logs a type-7 repeater entry;
	 * the entry uses chunk id 0, so trimChunkHistory can drop it once it reaches the front of the
	 * list.
	 */
	public void setMetaData(SanJoseTSHolder metaHolder)
	{
		touch(System.currentTimeMillis());
		
		if (currentChunk != null)
			currentChunk.setMetaDataHolder(metaHolder);

		SanJoseRepeaterHolder itemHolder = new SanJoseRepeaterHolder(repeaterSeq, 0, metaHolder);
		itemHolder.setRepeaterType(7);
		repeaterSeq++;
		synchronized(lock)
		{
			repeaterHolders.add(itemHolder);
		}
	}
	
	/**
	 * Attaches audio codec info to the chunk in progress and logs a type-6 repeater entry carrying
	 * it.
	 */
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfo)
	{
		touch(System.currentTimeMillis());

		if (currentChunk != null)
			currentChunk.setCodecInfoAudio(codecInfo);
		
		SanJoseRepeaterHolder itemHolder = new SanJoseRepeaterHolder(repeaterSeq);
		itemHolder.setRepeaterType(6);
		itemHolder.setCodecInfoAudio(codecInfo);
		repeaterSeq++;
		synchronized(lock)
		{
			repeaterHolders.add(itemHolder);
		}
	}
	
	/**
	 * Attaches video codec info to the chunk in progress and logs a type-5 repeater entry; the
	 * multi-bitrate manifest and playlists read display size from this info on the newest chunk.
	 */
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfo)
	{
		touch(System.currentTimeMillis());

		if (currentChunk != null)
			currentChunk.setCodecInfoVideo(codecInfo);
		
		SanJoseRepeaterHolder itemHolder = new SanJoseRepeaterHolder(repeaterSeq);
		itemHolder.setRepeaterType(5);
		itemHolder.setCodecInfoVideo(codecInfo);
		repeaterSeq++;
		synchronized(lock)
		{
			repeaterHolders.add(itemHolder);
		}
	}
	
	/**
	 * Prints the types in the repeater list, collapsing runs of equal types to one line; it reads
	 * the list without taking the lock.
	 */
	public void debugDumpRepeater()
	{
		System.out.println(Base64.insert("", 23 * 23));
		
		int prevRepeaterType = -1;
		Iterator<SanJoseRepeaterHolder> items = repeaterHolders.iterator();
		while(items.hasNext())
		{
			SanJoseRepeaterHolder item = items.next();
			if (item.getRepeaterType() == prevRepeaterType)
				continue;
				
			prevRepeaterType = item.getRepeaterType();
			
			System.out.println(SanJoseRepeaterHolder.repeaterTypeToString(prevRepeaterType));
		}
	}
	
	
	/*
	 * ISanJoseChunkWriter interface
	 */
	
	private int streamMode = -1;
	/**
	 * Size of the current chunk's media; sortTS interleaves audio and video only when both are not
	 * -1.
	 */
	private int mediaWidth = -1;
	private int mediaHeight = -1;
	
	private LiveStreamPacketizerSanJoseChunk currentChunk = null;
	/**
	 * pendingTS delays output by one packet so that the encryptor can be told which packet is the
	 * final one in a segment.
	 */
	private SanJoseTSHolder pendingTS = null;					// Held back until the next packet shows whether it ends the segment
	private SanJoseEncryptor encryptor = null;
	/**
	 * Per-type queues that sortTS drains in timecode order.
	 */
	private List<SanJoseTSHolder> audioHolders = new ArrayList<SanJoseTSHolder>();
	private List<SanJoseTSHolder> videoHolders = new ArrayList<SanJoseTSHolder>();
	

	/**
	 * Starts the next numbered chunk: creates a fresh encryptor for it when a key exists, opens
	 * the chunk and its repeater entry, then queues an 8-byte type-18 marker whose first four
	 * bytes stay zero so endChunk can write the chunk size there.
	 */
	public void startChunk(int streamMode, int mediaWidth, int mediaHeight, long timecode)
	{
		chunkCounter++;

		this.streamMode = streamMode;
		this.mediaWidth = mediaWidth;
		this.mediaHeight = mediaHeight;

		boolean newEncKey = false;

		String encUrl = "";
		byte repeaterKey[] = null;
		if (encInfo != null)
		{
			encUrl = encInfo.getEncUrl();
			repeaterKey = encInfo.getEncRepeaterBytes();
			if (encInfo.getEncKeyBytes() != null)
			{
				// A new encryptor per chunk, initialised with the chunk number; endChunk closes
				// it.
				encryptor = new SanJoseEncryptor();
				encryptor.init(encInfo, chunkCounter);
			}
		}
		
		startChunkTS(chunkCounter, newEncKey, streamMode, mediaWidth, mediaHeight, timecode, encUrl, repeaterKey);
		
		byte[] data = new byte[8];
		// Four bytes of a fixed string are copied into bytes 4 to 7 of the marker.
		System.arraycopy(Base64.insert("", -28 - 26).getBytes(), 0, data, 4, 4);
		SanJoseTSHolder tsHolder = new SanJoseTSHolder(18, -1, data, 0, data.length, timecode);
		sortTS(tsHolder, false);
	}
		
	// Pass flush=true to drain all queued packets
	public void sortTS(SanJoseTSHolder tsHolder, boolean flush)
	{
		// Interleave audio and video by timecode when the media size is known
		if(mediaWidth != -1 && mediaHeight != -1)
		{
			// Only audio (8) and video (9) are queued; other types, such as the chunk-start
			// marker, go straight to encryptTS.
			if (tsHolder != null)
			{
				switch(tsHolder.getType())
				{
					case 8:
					audioHolders.add(tsHolder);
					break;
					
					case 9:
					videoHolders.add(tsHolder);
					break;
					
					default:
					encryptTS(tsHolder);
					break;
				}
			}
			
			// Without flush, output waits until both queues hold something, because a packet can
			// be released only when the other type's next timecode is known.
			boolean processList = false;

			if (flush)
			{
				if (audioHolders.size() > 0 || videoHolders.size() > 0)
					processList = true;
			}
			else
			{
				if (audioHolders.size() > 0 && videoHolders.size() > 0)
					processList = true;
			}
			
			while(processList)
			{
				long audioTCode = Long.MAX_VALUE;
				long videoTCode = Long.MAX_VALUE;
				
				if (audioHolders.size() > 0)
					audioTCode = audioHolders.get(0).getTimecode();
					
				if (videoHolders.size() > 0)
					videoTCode = videoHolders.get(0).getTimecode();
				
				// Ties go to audio since video must be strictly earlier. Example: audio 100 and
				// 140 queued, video 120: audio 100 goes first, then video 120, and audio 140 waits
				// for the next video packet.
				if (videoTCode < audioTCode)
				{
					SanJoseTSHolder itemHolder = videoHolders.remove(0);
					encryptTS(itemHolder);
				}
				else
				{
					SanJoseTSHolder itemHolder = audioHolders.remove(0);
					encryptTS(itemHolder);
				}
				
				if (flush)
				{
					processList = false;
					if (audioHolders.size() > 0 || videoHolders.size() > 0)
						processList = true;
				}
				else
				{
					processList = false;
					if (audioHolders.size() > 0 && videoHolders.size() > 0)
						processList = true;
				}
			}
		}
		else if (tsHolder != null)
		{
			// Media size unknown: no interleaving, packets pass through in arrival order.
			encryptTS(tsHolder);
		}
		
		if (flush)
		{
			// The null call pushes out the last held packet marked as the end of the segment and
			// leaves pendingTS empty for the next chunk.
			encryptTS(null);
		}
	}
	
	
	/**
	 * Emits the packet held from the previous call and holds the new one. Calls with A, B, then
	 * null emit A (not final) during the B call and B (final) during the null call; encryption
	 * replaces the block with the encryptor's output when it returns one.
	 */
	public void encryptTS(SanJoseTSHolder tsHolder)
	{
		if (pendingTS != null)
		{
			if (encryptor != null)
			{
				byte[] block = pendingTS.getBlock();
				int off = pendingTS.getOffset();
				int len = pendingTS.getLen();
				boolean endOfSegment = (tsHolder == null);
				byte[] newBlock = encryptor.encryptChunk(block, off, len, endOfSegment);
				if (newBlock != null)
				{
					pendingTS.setBlock(newBlock);
					pendingTS.setOffset(0);
					pendingTS.setLen(newBlock.length);
				}
			}
			addToChunkTS(pendingTS);
			pendingTS = null;
		}
		
		// Hold the incoming packet so the last one of a segment can be encrypted as final
		pendingTS = tsHolder;
	}
	

	/**
	 * Must follow startChunk: flushes all queued and held packets into the chunk, writes the total
	 * chunk size into the first four bytes of its first block, stores the chunk and closes the
	 * encryptor.
	 */
	public void endChunk(long timecode)
	{
		sortTS(null, true);
		
		if (currentChunk.getBlockList().size() > 0)
		{
			LiveStreamingSanJoseBlock block = currentChunk.getBlockList().get(0);
			long size = currentChunk.getSize();
			// Size is written into the first block's buffer at its offset as a 4-byte value, after
			// the flush so that every block is counted.
			BufferUtils.longToByteArray(size, block.getBuffer(), block.getOffset(), 4);
		}
		
		endChunkTS(timecode);

		if (encryptor != null)
			encryptor.close();
		
		encryptor = null;
	}

	/**
	 * Converts a handler packet into a TS holder and queues it; audio and video codec
	 * configuration packets are not written into the chunk, and holders keep the original payload
	 * length for data-size totals.
	 */
	public void addToChunk(SanJosePacketHolder packetHolder)
	{
		byte[] data = null;

		if (packetHolder.getType() == 8)
		{
			// Audio
			if (!packetHolder.isCodecConfig())
			{
				data = SanJoseUtilities.holderToRTMPBlock(packetHolder);
				if (data != null)
				{
					SanJoseTSHolder tsHolder = new SanJoseTSHolder(packetHolder.getType(), packetHolder.getCodec(), data, 0, data.length, packetHolder.getTimecode());
					tsHolder.setDataLen(packetHolder.getDataLen());
					sortTS(tsHolder, false);
				}
			}
		}
		else if (packetHolder.getType() == 9)
		{
			// Video
			if (!packetHolder.isCodecConfig())
			{
				data = SanJoseUtilities.holderToRTMPBlock(packetHolder);
				if (data != null)
				{
					SanJoseTSHolder tsHolder = new SanJoseTSHolder(packetHolder.getType(), packetHolder.getCodec(), data, 0, data.length, packetHolder.getTimecode());
					tsHolder.setDataLen(packetHolder.getDataLen());
					// Key-frame status is carried over so that addToChunkTS can count key frames
					// per chunk.
					if (packetHolder.getType() == 9)
						tsHolder.setKey(packetHolder.isKey()); 
					sortTS(tsHolder, false);
				}
			}
		}
		else
		{
			data = SanJoseUtilities.holderToRTMPBlock(packetHolder);
			if (data != null)
			{
				SanJoseTSHolder tsHolder = new SanJoseTSHolder(packetHolder.getType(), packetHolder.getCodec(), data, 0, data.length, packetHolder.getTimecode());
				tsHolder.setDataLen(packetHolder.getDataLen());
				sortTS(tsHolder, false);
			}
		}

	}

	/*
	 * TS stream handling
	 */
	private String streamName = null;
	private int abstVersion = 0;
	private int maxRepeaterSize = 0;
	private int bitrate = 0;							// estimated from the first chunk's data size and duration
	private String randomStr = "";
	
	/**
	 * Opens the chunk object and adds a chunk-start repeater entry with the mode, media size, key
	 * URL and repeater key bytes. When changeKey is set and the key is not yet fixed, the
	 * encryption key is rebuilt from the repeater bytes using the repeater secret; this is
	 * attempted once, since encKeyFixed is then set whether or not it worked.
	 */
	public void startChunkTS(int chunkNumber, boolean changeKey, int streamMode, int mediaWidth, int mediaHeight, long timecode, String encUrl, byte[] repeaterBytes)
	{
		touch(System.currentTimeMillis());
		
		if (changeKey && !encKeyFixed)
		{
			if (repeaterBytes != null && repeaterKeyStr != null && encInfo != null)
			{
				byte[] encKeyBytes = SanJoseEncInfo.repeaterKeyToEncryptionKey(repeaterBytes, repeaterKeyStr);
				if (encKeyBytes != null)
				{
					encInfo.setEncKeyBytes(encKeyBytes);
					encInfo.setEncKey(BufferUtils.encodeHexString(encKeyBytes));
					encInfo.setEncRepeaterBytes(repeaterBytes);
				}
			}
			
			encKeyFixed = true;
		}
		
		currentChunk = new LiveStreamPacketizerSanJoseChunk(chunkNumber);
		currentChunk.setStartTimecode(timecode);
		currentChunk.setCacheable(cacheableChunks);
		currentChunk.setEncUrl(encUrl);
		currentChunk.setEncRepeaterBytes(repeaterBytes);
		currentChunk.setStreamMode(streamMode);
		SanJoseRepeaterHolder itemHolder = new SanJoseRepeaterHolder(repeaterSeq, chunkNumber, streamMode, mediaWidth, mediaHeight, encUrl, timecode, repeaterBytes);
		repeaterSeq++;
		synchronized(lock)
		{
			repeaterHolders.add(itemHolder);
		}
	}
	
	/**
	 * Closes the current chunk in three guarded steps, so that a failure in the repeater entry or
	 * in logging still lets the chunk be stored and published.
	 */
	public void endChunkTS(long timecode)
	{
		touch(System.currentTimeMillis());
		
		if (currentChunk != null)
		{
			try
			{
				SanJoseRepeaterHolder itemHolder = new SanJoseRepeaterHolder(repeaterSeq, currentChunk.getChunkIndex(), timecode);
				repeaterSeq++;
				synchronized(lock)
				{
					repeaterHolders.add(itemHolder);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.valueOf(61 - -52, "")+getContextStr()+Base64.insert("", 58 - 59)+e.toString());
			}
		}
		
		if (currentChunk != null)
		{
			try
			{
				// save end chunk timecode
				long duration = timecode - currentChunk.getStartTimecode();
				// Duration is the end timecode minus the chunk's start timecode, both in timecode
				// units.
				currentChunk.setDuration(duration);
				if (logChunkLimit == 0 || currentChunk.getChunkIndex() <= logChunkLimit)
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.insert("", 21 * 11)+getContextStr()+Base64.insert("", 5 * 21)+currentChunk.getChunkIndex()+FileChunk.valueOf(27 * 55, "")+currentChunk.getAudioCount()+""+currentChunk.getVideoCount()+""+currentChunk.getVideoKeyCount()+Base64.insert("", 975 / 209)+duration);
				
				if (debugChunkStats)
				{
					long totalSize = 0;
					long dataSize = currentChunk.getDataSize();
					
					List<LiveStreamingSanJoseBlock> blocks = currentChunk.getBlockList();
					Iterator<LiveStreamingSanJoseBlock> items = blocks.iterator();
					while(items.hasNext())
					{
						LiveStreamingSanJoseBlock item = items.next();
						totalSize += item.getLen();
					}
					
					// Overhead of blocks over payload as a percentage with two decimals: blocks
					// 1,100,000 and payload 1,000,000 give 100,000*10000/1,000,000 = 1000, shown
					// as 10.0. The integer division truncates first, and a zero payload size
					// throws, which the catch below logs.
					double percent = (double)((totalSize - dataSize) * 10000L / dataSize);
					percent = percent / (double)100;
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.valueOf(-33 - -27, "")+getContextStr()+FileChunk.valueOf(25 * 49, "")+currentChunk.getChunkIndex()+FileChunk.valueOf(15 - -46, "")+totalSize+""+dataSize+Base64.insert("", 37 * 59)+percent+"");
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.valueOf(1150 / 195, "")+getContextStr()+FileChunk.valueOf(91 + 22, "")+e.toString());
			}
		}

		try
		{
			// Falls back to the counter when no chunk is open, so trimming still uses the newest
			// chunk number.
			int latestChunkNumber = chunkCounter;
			
			synchronized(lock)
			{
				if (currentChunk != null)
				{
					chunkMap.put(new Integer(currentChunk.getChunkIndex()), currentChunk);
					latestChunkNumber = currentChunk.getChunkIndex();
				}
				
				// prune list
				trimChunkHistory(latestChunkNumber);
					
				// Runs under the lock so that readers never see the chunk map and the published
				// playlist and bootstrap data out of step.
				updateABST();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.valueOf(85 + 125, "")+getContextStr()+FileChunk.valueOf(62 - -55, "")+e.toString());
		}
		
		currentChunk = null;
	}
	
	/**
	 * Appends a finished holder to the current chunk and to the repeater list; it relies on
	 * startChunk having opened a chunk, since the chunk index is read before the null check.
	 */
	public void addToChunkTS(SanJoseTSHolder tsHolder)
	{
		touch(System.currentTimeMillis());

		SanJoseRepeaterHolder itemHolder = new SanJoseRepeaterHolder(repeaterSeq, currentChunk.getChunkIndex(), tsHolder);
		repeaterSeq++;
		synchronized(lock)
		{
			repeaterHolders.add(itemHolder);
		}
		
		if (currentChunk != null)
		{
			byte[] buf = tsHolder.getBlock();
			
			switch(tsHolder.getType())
			{
				case 8:
				currentChunk.incAudioCount();
				break;
				
				case 9:
				currentChunk.incVideoCount();
				if (tsHolder.isKey()) 
					currentChunk.incVideoKeyCount();
				break;
				
				default:
				break;
			}
			currentChunk.addBlock(buf, tsHolder.getOffset(), tsHolder.getLen());
			// Data size grows by the original payload length, not by the block length;
			// updateABST's bitrate and the debug overhead figure rely on this.
			currentChunk.incDataSize(tsHolder.getDataLen());
		}
	}
	
	
	/**
	 * Returns -1 when the repeater list is empty.
	 */
	public long getRepeaterLastSeqence()
	{
		long ret = -1;
		
		synchronized(lock) 
		{
			int size = repeaterHolders.size();
			if (size > 0)
			{
				SanJoseRepeaterHolder repeaterHolder = repeaterHolders.get(size-1);
				ret = repeaterHolder.getSequence();
			}
		}
		
		return ret;
	}
	
	/**
	 * Copies entries from sequence seqNum onward; a negative seqNum copies everything. Position is
	 * seqNum minus the first entry's sequence: first 100, size 50, seqNum 120 copies positions 20
	 * to 49. A seqNum already trimmed gives a negative offset and copies nothing.
	 */
	public void getRepeaterItemsSanJose(List<SanJoseRepeaterHolder> copyList, long seqNum)
	{
		synchronized(lock) 
		{
			if (seqNum < 0)
			{
				copyList.addAll(repeaterHolders);
			}
			else
			{
				int size = repeaterHolders.size();
				if (size > 0)
				{
					SanJoseRepeaterHolder firstHolder = repeaterHolders.get(0);
					int offset = (int)(seqNum - firstHolder.getSequence());
					if (offset >= 0)
					{
						for(int i=offset; i<size; i++)
							copyList.add(repeaterHolders.get(i));
					}
				}
			}
		}
	}

	
	/**
	 * Called under the lock. Keeps at most maxPlaylistChunks chunks, then removes repeater entries
	 * from the front while their chunk id is below newest minus repeaterWindow; it stops at the
	 * first entry that is recent enough, so older entries behind it stay.
	 */
	private final void trimChunkHistory(int currentChunkNumber)
	{
		// Chunks
		while (chunkMap.size() > maxPlaylistChunks)
		{
			chunkMap.remove(chunkMap.firstKey());
		}

		// Channel repeater list
		int minChunkId = currentChunkNumber - repeaterWindow;
		int size = repeaterHolders.size();
		while(size > 0)
		{
			SanJoseRepeaterHolder repeaterHolder = repeaterHolders.get(0);
			
			if (repeaterHolder.getChunkId() >= minChunkId)
				break;
			
			repeaterHolders.remove(0);
			size--;
		}
		
		// High-water mark of the repeater list size, reported by getDebugRepeaterItemsSize.
		if (repeaterHolders.size() > maxRepeaterSize)
			maxRepeaterSize = repeaterHolders.size();
	}
	

	/**
	 * Maps a chunk file name to its number and looks it up; a negative number or a chunk already
	 * trimmed gives null, and parse failures are logged and also give null.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunkByFilename(String filename)
	{
		LiveStreamPacketizerSanJoseChunk chunkItem = null;
		
		try
		{
			int chunkNumber = LiveStreamPacketizerSanJoseUtils.chunkFilenameToIndex(filename);
			if (chunkNumber >= 0)
			{
				synchronized(lock) 
				{
					chunkItem = chunkMap.get(new Integer(chunkNumber));
				}
			}
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.insert("", 25 * 9)+e.toString());
		}
		
		return chunkItem;
	}

	/**
	 * Return chunk range
	 * 
	 * @return long array for low and high chunk values (or [0, 0] if there are no chunks)
	 */
	public long[] getChunkRange()
	{
		long[] chunkArray = new long[2];
		
		try
		{
			synchronized(lock) 
			{
				// On an empty map firstKey throws; the catch logs it and the array keeps its
				// initial zeros.
				chunkArray[0] = chunkMap.firstKey();
				chunkArray[1] = chunkMap.lastKey();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.insert("", 17 * 59)+e.toString());
		}
		
		return chunkArray;
	}
	
	
	/**
	 * @param chunkNumber
	 * @return chunk item or null
	 */
	public LiveStreamPacketizerSanJoseChunk getChunkByIndex(long chunkNumber)
	{
		LiveStreamPacketizerSanJoseChunk chunkItem = null;
		
		try
		{
			if (chunkNumber >= 0)
			{
				synchronized(lock) 
				{
					// The long index is narrowed to int to match the map keys.
					chunkItem = chunkMap.get(new Integer((int)chunkNumber));
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.insert("", 10 - 21)+e.toString());
		}
		
		return chunkItem;
	}
	

	
	public boolean isPlaylistReady()
	{
		synchronized(lock) 
		{
			boolean isReady = (chunkMap.size() >= minPlaylistChunks);
			return isReady;
		}
	}
		
	public String getPlaylistStr()
	{
		synchronized(lock) 
		{
			return playlistStr;
		}
	}
	
	public String getPlaylistFragmentStr()
	{
		synchronized(lock) 
		{
			return playlistFragmentStr;
		}
	}
	
	
	/**
	 *  ABST stuff
	 */
	class ABSTData
	{
		byte[] bytes = null;
		long firstChunkIndex = -1;
		long lastChunkIndex = -1;

		
		public ABSTData()
		{
		}
	}

	/**
	 * Both getters return the arrays built by the last updateABST; these are null before the first
	 * chunk completes.
	 */
	public byte[] getABSTFullData()
	{
		synchronized(lock) 
		{
			return abstFullData.bytes;
		}
	}
	
	public byte[] getABSTStartData()
	{
		synchronized(lock) 
		{
			return abstFullStart ? abstFullData.bytes : abstAltData.bytes;
		}
	}

	
	public int getABSTBoostrapVersion()
	{
		synchronized(lock) 
		{
			return abstBootstrapVersion;
		}
	}
	
	public Object getLock()
	{
		return lock;
	}
	
	public String getTitleStr()
	{
		return titleStr;
	}	
	
	public void setTitleStr(String titleStr)
	{
		this.titleStr = titleStr;
	}	
	
	/**
	 * Called under the lock after each chunk ends or on reset; with an empty map it does nothing.
	 * Otherwise it estimates bitrate once, rebuilds both playlists, bumps the version and builds
	 * both bootstrap variants with that version.
	 */
	private final void updateABST()
	{
		try
		{
			if (chunkMap.size() > 0)
			{
				if (bitrate <= 0)
				{
					LiveStreamPacketizerSanJoseChunk chunk = chunkMap.get(chunkMap.firstKey());
					long dataSize = chunk.getDataSize();
					long duration = chunk.getDuration();
					
					// Bitrate in bits per second from the oldest chunk in the map: 1,250,000 bytes
					// over 10000 ms gives 1,250,000*8*1000/10000 = 1,000,000. It is only computed
					// while bitrate is still zero or less.
					if (dataSize > 0 && duration > 0)
						bitrate = (int)(dataSize * 8 * 1000 / duration);
				}
				
				updatePlaylists();
				
				abstVersion++;
				abstBootstrapVersion = abstVersion;
				abstFullData = buildABST(true, abstVersion);
				abstAltData = buildABST(false, abstVersion);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.valueOf(13 * 47, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	public static String xmlCleanStr(String name)
	{
		return name;
	}
	
	/**
	 * Builds a multi-bitrate manifest from several containers: the largest display width among
	 * their newest chunks sets the manifest size, and each stream's playlist fragment is appended
	 * with bitrate placeholders filled in. Bitrates are matched to streamNameList by position.
	 */
	public static String getMultibitratePlaylistF4M(String manifestName, IHTTPStreamerSanJoseIndex chunkIndex, List<String> streamNameList, Map<String, LiveStreamPacketizerSanJose> containerMap)
	{
		StringBuffer sb = new StringBuffer();
		
		try
		{
			int manifestWidth = 0;
			int manifestHeight = 0;

			List<Long> bitrateList = chunkIndex.getBitrates();
			
			// Calc max MBR width/height
			Iterator<String> nameItems = containerMap.keySet().iterator();
			while(nameItems.hasNext())
			{
				String key = nameItems.next();
				
				LiveStreamPacketizerSanJose container = containerMap.get(key);
				LiveStreamPacketizerSanJoseChunk latestChunkItem = null;
				MediaCodecInfoVideo mediaCodecInfoVideo = null;
				
				// Each container is read under its own lock. lastKey on an empty map throws, which
				// the outer catch logs, and the text built so far is returned.
				synchronized(container.getLock()) 
				{
					latestChunkItem = container.chunkMap.get(container.chunkMap.lastKey());
					if (latestChunkItem == null)
						continue;

					mediaCodecInfoVideo = latestChunkItem.getCodecInfoVideo();
					if (mediaCodecInfoVideo == null)
						continue;
				}

				int streamWidth = 0;
				int streamHeight = 0;

				int encWidth = mediaCodecInfoVideo.getDisplayWidth();
				int encHeight = mediaCodecInfoVideo.getDisplayHeight();

				// The widest stream wins, and its height is taken with it rather than the tallest
				// height.
				if (encWidth > streamWidth)
				{
					streamWidth = encWidth;
					streamHeight = encHeight;
				}
				
				if (streamWidth > manifestWidth)
				{
					manifestWidth = streamWidth;
					manifestHeight = streamHeight;
				}
			}

			// Build manifest
			sb.append(Base64.insert("", -18 - -36));
			sb.append(FileChunk.valueOf(35 * 23, ""));

			if (manifestName != null)
				sb.append(Base64.insert("", -56 - 15)+xmlCleanStr(manifestName)+FileChunk.valueOf(64 - 56, "")+"\n");

			if (manifestWidth > 0 && manifestHeight > 0)
			{
				sb.append(FileChunk.valueOf(613 / 122, "")+manifestWidth+FileChunk.valueOf(-59 - 26, "")+"\n");
				sb.append(Base64.insert("", 117 + 96)+manifestHeight+FileChunk.valueOf(31 * 33, "")+"\n");
			}

			sb.append(FileChunk.valueOf(452 / 86, ""));
			sb.append(FileChunk.valueOf(126 - 57, ""));
			sb.append(FileChunk.valueOf(-33 - 29, ""));

			Iterator<String> strItems = streamNameList.iterator();
			int chunkIndexNumber = 0;
			while(strItems.hasNext())
			{
				String strItem = strItems.next();
				LiveStreamPacketizerSanJose container = containerMap.get(strItem);
				// The value divided by 1024, floored at 1, fills the second placeholder: 800,000
				// gives 781, and anything under 1024 gives 1.
				long mbrBitrate = bitrateList.get(chunkIndexNumber);
				long mbrBitrate2 = mbrBitrate / 1024;
				if (mbrBitrate2 <= 0)
					mbrBitrate2 = 1;
				
				String chunkBitrateStr = mbrBitrate+"";
				String totalBitrateStr = mbrBitrate2+"";
				
				sb.append(container.getPlaylistFragmentStr().replace(FileChunk.valueOf(1062 / 238, ""), chunkBitrateStr).replace(Base64.insert("", 5 * 15), totalBitrateStr).replace(FileChunk.valueOf(53 * 19, ""), chunkBitrateStr));

				chunkIndexNumber++;
			}
			
			sb.append(FileChunk.valueOf(17 * 59, ""));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.insert("", 379 / 56)+e.toString());
			e.printStackTrace();
		}
		
		return sb.toString();
	}

	
	/**
	 * Rebuilds the single-stream playlist and the multi-bitrate fragment from the oldest chunk's
	 * metadata, the newest chunk's video size and the bitrate estimate. On an exception, whatever
	 * text was built is still published.
	 */
	private final void updatePlaylists()
	{
		byte[] sequenceHeader = null;
		int sequenceHeaderLength = 0;
		int sequenceHeaderOffset = 0;

		StringBuffer sb = new StringBuffer();
		StringBuffer sb2 = new StringBuffer();
		try
		{
			int encWidth = 0;
			int encHeight = 0;

			SanJoseTSHolder tsHolder = getMetaDataChunk();
			if (tsHolder != null)
			{
				sequenceHeader = tsHolder.getBlock();
				// The metadata block is used without its first 11 bytes and last 4 bytes; that
				// byte range is then encoded as the header text.
				sequenceHeaderOffset = tsHolder.getOffset()+11;
				sequenceHeaderLength = tsHolder.getLen()-15;

				int offset = 0;
				if (sequenceHeader[sequenceHeaderOffset + offset] == 0)
				{
					offset++;
				}
			}
			
			LiveStreamPacketizerSanJoseChunk latestChunkItem = chunkMap.get(chunkMap.lastKey());
			if (latestChunkItem != null)
			{
				MediaCodecInfoVideo mediaCodecInfoVideo = latestChunkItem.getCodecInfoVideo();
				if (mediaCodecInfoVideo != null)
				{
					encWidth = mediaCodecInfoVideo.getDisplayWidth();
					encHeight = mediaCodecInfoVideo.getDisplayHeight();
				}
			}
			
			String hexStr = null;
			if (sequenceHeader != null)
				hexStr = Base64.encodeBytes(sequenceHeader, sequenceHeaderOffset, sequenceHeaderLength, 8);

			String hexCodecStr = Base64.insert("", 53 * 29);
			
			sb.append(FileChunk.valueOf(1194 / 185, ""));
			sb.append(Base64.insert("", 703 / 102));

			if (streamName != null)
				sb.append(Base64.insert("", 117 - 65)+xmlCleanStr(streamName)+FileChunk.valueOf(22 - 9, "")+"\n");

			if (encWidth > 0 && encHeight > 0)
			{
				sb.append(FileChunk.valueOf(544 / 121, "")+encWidth+FileChunk.valueOf(59 * 53, "")+"\n");
				sb.append(Base64.insert("", 55 - 34)+encHeight+FileChunk.valueOf(25 * 47, "")+"\n");
			}
				
			sb.append(Base64.insert("", 59 + 73));
			sb.append(FileChunk.valueOf(55 * 59, ""));
			sb.append(Base64.insert("", 60 + 70));
			
			// 125000 stands in as the bitrate until updateABST has an estimate.
			int tempBitrate = 125000;
			if (bitrate > 0)
				tempBitrate = bitrate;
			
			String resolutionStr = "";
			if (encWidth > 0 && encHeight > 0)
				resolutionStr = FileChunk.valueOf(556 / 140, "")+encWidth+Base64.insert("", 88 - 16)+encHeight+Base64.insert("", 52 + 103);
				
			String chunkBitrateStr = "";
			// Reported in units of 1024 when an estimate exists; otherwise it is left out.
			if (bitrate > 0)
				chunkBitrateStr = Base64.insert("", 17 + 81)+(bitrate/1024)+Base64.insert("", 832 / 239);
			
			sb.append(Base64.insert("", 33 * 25)+resolutionStr+chunkBitrateStr+Base64.insert("", 280 / 83)+FileChunk.valueOf(15 * 29, "").replace("", randomStr).replace(Base64.insert("", 108 - 79), tempBitrate+"")+FileChunk.valueOf(-63 - -25, "")+"\n");

			if (hexStr != null)
			{
				sb.append(FileChunk.valueOf(79 - 13, "")+hexStr+FileChunk.valueOf(-48 - -40, "")+"\n");
			}

			sb.append(FileChunk.valueOf(13 * 53, ""));
			sb.append(Base64.insert("", 23 + 45)+hexCodecStr+FileChunk.valueOf(42 + 48, "")+FileChunk.valueOf(839 / 122, "").replace("", tempBitrate+"")+FileChunk.valueOf(-34 - -39, "")+"\n");
			sb.append(Base64.insert("", 80 + 121));

			sb2.append(FileChunk.valueOf(51 * 55, "")+hexCodecStr+FileChunk.valueOf(58 + 101, "")+Base64.insert("", 17 + 80).replace("", "")+Base64.insert("", 76 - 65)+"\n");

			StringBuilder fragmentLine = new StringBuilder().append(FileChunk.valueOf(-5 - 27, "")).append(resolutionStr).append(Base64.insert("", 7 * 45)).append(Base64.insert("", 44 + 71)).append(Base64.insert("", 51 * 19));
			String streamIdStr = FileChunk.valueOf(36 + 82, "").replace("", randomStr);
			String replaceStr = Base64.insert("", 59 * 45);
			sb2.append(fragmentLine.append(streamIdStr.replace(replaceStr, replaceStr)).append(Base64.insert("", 11 - 10)).append("\n").toString());

			if (hexStr != null)
			{
				sb2.append(FileChunk.valueOf(-48 - -23, "")+hexStr+Base64.insert("", 304 / 66)+"\n");
			}

			sb2.append(Base64.insert("", 1321 / 219));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.insert("", 33 - 22)+e.toString());
			e.printStackTrace();
		}
		
		synchronized(lock) 
		{
			playlistStr = sb.toString();
			playlistFragmentStr = sb2.toString();
		}						
	}
	
	/**
	 * Serialises a live bootstrap box: header fields, one segment run box and one fragment run box
	 * with an entry per chunk written. A start build writes one more trailing chunk than the
	 * alternate build: with 10 chunks and abstFragmentCount 4, start writes chunks 5 to 9 (5
	 * entries) and alternate writes 6 to 9 (4 entries); small maps clamp to position 0.
	 */
	private final ABSTData buildABST(boolean abstStart, int abstVersion)
	{
		SanJoseRandomAccessBuffer ringBuffer = null;
		long firstChunkIndex = -1;
		long lastChunkIndex = -1;
	
		try
		{
			int mapSize = chunkMap.size();
			if (mapSize > 0)
			{
				int serverEntryTableCount = 1;
				String movieIdentifier = titleStr;
				
				String drmData = FileChunk.valueOf(39 * 25, "");
				String metaData = "";

				String tlist = "";
				String playList = "";
				String qualitySegmentUrlModifier = "";
				
				int firstChunkToWrite = abstStart ? mapSize - (abstFragmentCount + 1) : mapSize - abstFragmentCount;
				if (firstChunkToWrite < 0)
					firstChunkToWrite = 0;

				LiveStreamPacketizerSanJoseChunk data1 = chunkMap.get(chunkMap.firstKey());
				int fragmentEntryTableCount = mapSize - firstChunkToWrite;
				// Fragment numbers are the first key plus the position, which matches the map
				// because its keys are consecutive.
				int firstChunkNumber = data1.getChunkIndex();

				// Box size: fixed fields, strings and table entries
				int abstSize = 0;
				// Sums the fixed-size fields and null-terminated strings in write order, to size
				// the buffer before writing.
				abstSize += 8;
				abstSize += 4;
				abstSize += 4;
				abstSize++;
				abstSize += 4;
				abstSize += 8;
				abstSize += 8;
				abstSize += SanJoseUtilities.getABSTStringLength(movieIdentifier);
				abstSize++;
				abstSize++;
				abstSize++;
				abstSize += SanJoseUtilities.getABSTStringLength(drmData)+
					SanJoseUtilities.getABSTStringLength(metaData)+
					SanJoseUtilities.getABSTStringLength(tlist);
				abstSize++;

				// Segment run box
				abstSize += 8;
				abstSize += 4;
				abstSize++;
				abstSize += SanJoseUtilities.getABSTStringLength(playList);
				abstSize += 4;
				abstSize += (serverEntryTableCount << 3);
				abstSize++;

				// Fragment run box
				abstSize += 8;
				abstSize += 4;
				abstSize += 4;
				abstSize++;
				abstSize += SanJoseUtilities.getABSTStringLength(qualitySegmentUrlModifier);
				abstSize += 4;

				// 16 bytes per fragment entry
				ringBuffer = new SanJoseRandomAccessBuffer(abstSize + (fragmentEntryTableCount << 4));

				byte[] byteArray = new byte[4];
				byte[] byteArray2 = new byte[8];
				
				// Placeholder size
				long startOffset = ringBuffer.getFilePointer();
				ringBuffer.write(byteArray);

				// Type
				ringBuffer.write(FileChunk.valueOf(362 / 59, "").getBytes());
				
				// Version + flags
				BufferUtils.longToByteArray(1, byteArray, 0, 1);
				ringBuffer.write(byteArray, 0, 1);
				BufferUtils.longToByteArray(0, byteArray, 0, 3);
				ringBuffer.write(byteArray, 0, 3);
				
				// Bootstrap version
				BufferUtils.intToByteArray(abstVersion, byteArray, 0, 4);
				ringBuffer.write(byteArray);
				
				int profile = 0;
				boolean IsLive = true;
				boolean UpdateFlag = true;
				
				// Profile in the upper two bits, live flag 0x20, update flag 0x10
				BufferUtils.intToByteArray((profile << 6)+(IsLive ? 0x20 : 0)+(UpdateFlag ? 0x10 : 0), byteArray, 0, 1);	
				ringBuffer.write(byteArray, 0, 1);
				
				// TimeScale - 1000 ticks/second
				BufferUtils.longToByteArray(1000, byteArray2, 0, 4);
				ringBuffer.write(byteArray2, 0, 4);
				
				// CurrentMediaTime - start timecode of the latest chunk
				long currentMediaTime = 5000;

				LiveStreamPacketizerSanJoseChunk lastChunkData = chunkMap.get(chunkMap.lastKey());
				if (lastChunkData != null)
					currentMediaTime = lastChunkData.getStartTimecode();
				
				BufferUtils.longToByteArray(currentMediaTime, byteArray2, 0, 8);
				ringBuffer.write(byteArray2);
				
				// SmpteTimeCodeOffset
				BufferUtils.longToByteArray(0L, byteArray2, 0, 8);
				ringBuffer.write(byteArray2);
				
				// MovieIdentifier - A null terminated UTF-8 string
				ringBuffer.write(movieIdentifier.getBytes());
				ringBuffer.write(0);
				
				// SeverEntryCount
				ringBuffer.write(1);
				
				ringBuffer.write(0);
				
				ringBuffer.write(1);

				ringBuffer.write(drmData.getBytes());
				ringBuffer.write(0);
				
				ringBuffer.write(metaData.getBytes());  
				ringBuffer.write(0);

				ringBuffer.write(tlist.getBytes());
				ringBuffer.write(0);
				
				// Segment run table count
				ringBuffer.write(1);

				// Create Segment Run Box

				long segmentRunOffset = ringBuffer.getFilePointer();
				ringBuffer.write(byteArray);

			    // Type
				ringBuffer.write(FileChunk.valueOf(74 - 10, "").getBytes());
				
			    // Version + flags
				BufferUtils.longToByteArray(1, byteArray, 0, 1);
				ringBuffer.write(byteArray, 0, 1);
			    BufferUtils.longToByteArray(UpdateFlag ? 1 : 0, byteArray, 0, 3);
				ringBuffer.write(byteArray, 0, 3);

				ringBuffer.write(1);
				
				ringBuffer.write(playList.getBytes());
				ringBuffer.write(0);

				// Segment run table entry count
				BufferUtils.longToByteArray(serverEntryTableCount, byteArray, 0, 4);
				ringBuffer.write(byteArray);
				int segRun = 1;
				// One entry per server entry, each with a run number starting at 1 and -1 in the
				// second field.
				for(int i=0; i<serverEntryTableCount; i++)
				{
					BufferUtils.longToByteArray(segRun, byteArray, 0, 4);
					ringBuffer.write(byteArray);
					
					BufferUtils.longToByteArray(-1, byteArray, 0, 4);
					ringBuffer.write(byteArray);
					
					segRun++;
				}
				
				ringBuffer.writeAtomSize(segmentRunOffset);

				// Fragment run table count
				ringBuffer.write(1);
				
				// Create Fragment Run Box

				long fragmentRunOffset = ringBuffer.getFilePointer();
				ringBuffer.write(byteArray);

			    // Type
				ringBuffer.write(Base64.insert("", 96 + 50).getBytes());
				
			    // Version + flags
				BufferUtils.longToByteArray(1, byteArray, 0, 1);
				ringBuffer.write(byteArray, 0, 1);
			    BufferUtils.longToByteArray(UpdateFlag ? 1 : 0, byteArray, 0, 3);
				ringBuffer.write(byteArray, 0, 3);

				// time scale
				BufferUtils.longToByteArray(1000, byteArray, 0, 4);
				ringBuffer.write(byteArray);

				ringBuffer.write(1);

				ringBuffer.write(qualitySegmentUrlModifier.getBytes());
				ringBuffer.write(0);

				BufferUtils.longToByteArray(fragmentEntryTableCount, byteArray, 0, 4);
				ringBuffer.write(byteArray);
				
				// FragmentRunEntry[]
				for(int i=firstChunkToWrite; i<mapSize; i++)
				{
					int tempFragmentIndex = firstChunkNumber+i;
					
					if (firstChunkIndex < 0)
						firstChunkIndex = tempFragmentIndex;
						
					lastChunkIndex = tempFragmentIndex;
					
					LiveStreamPacketizerSanJoseChunk lastChunk = chunkMap.get(new Integer(firstChunkNumber+i));
					
					long fragDuration = lastChunk.getDuration();
					long fragStartTime = lastChunk.getStartTimecode();
					
					BufferUtils.longToByteArray(tempFragmentIndex, byteArray, 0, 4);
					ringBuffer.write(byteArray);

					BufferUtils.longToByteArray(fragStartTime, byteArray2, 0, 8);
					ringBuffer.write(byteArray2);

					BufferUtils.longToByteArray(fragDuration, byteArray, 0, 4);
					ringBuffer.write(byteArray);

					long fragEndTime = fragStartTime + fragDuration;
					tempFragmentIndex++;
				}					
				
				ringBuffer.writeAtomSize(fragmentRunOffset);
				
				// Write collected ABST atom size
				ringBuffer.writeAtomSize(startOffset);
				
				ringBuffer.close();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.valueOf(7 + 33, "")+e.toString());
			e.printStackTrace();
		}
		
		// Returns null when the map was empty or the buffer was never created, and the caller
		// stores that null as the new bootstrap data.
		ABSTData abstData = null;
		if (ringBuffer != null)
		{
			abstData = new ABSTData();
			abstData.bytes = ringBuffer.toArray();
			
			abstData.firstChunkIndex = firstChunkIndex;
			abstData.lastChunkIndex = lastChunkIndex;
		}
		
		return abstData;
	}

	/**
	 * Returns the metadata attached to the oldest chunk kept, or null; updatePlaylists takes its
	 * header bytes from here.
	 */
	public SanJoseTSHolder getMetaDataChunk()
	{
		SanJoseTSHolder metaDataChunk = null;
		
		synchronized(lock) 
		{
			if (chunkMap.size() > 0)
			{
				LiveStreamPacketizerSanJoseChunk firstChunk = chunkMap.get(chunkMap.firstKey());
				if (firstChunk != null)
				{
					SanJoseTSHolder firstMetaChunk = firstChunk.getMetaDataHolder();
					if (firstMetaChunk != null)
						metaDataChunk = firstMetaChunk;
				}
			}
		}
		
		return metaDataChunk;
	}

	
	/**
	 * Video profile from the oldest chunk's codec info, or 0 when there are no chunks or no video
	 * codec info.
	 */
	public int getProfileIDC()
	{
		int ret = 0;
		
		synchronized(lock) 
		{
			if (chunkMap.size() > 0)
			{
				LiveStreamPacketizerSanJoseChunk firstChunk = chunkMap.get(chunkMap.firstKey());
				if (firstChunk != null)
				{
					MediaCodecInfoVideo codecInfo = firstChunk.getCodecInfoVideo();
					if (codecInfo != null)
						ret = codecInfo.getVideoProfile();
				}
			}
		}

		return ret;
	}
	
	public int getDebugRepeaterItemsSize()
	{
		return maxRepeaterSize;
	}
	
	class FlushResults
	{
	}
}
