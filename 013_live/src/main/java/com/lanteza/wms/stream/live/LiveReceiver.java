/*
 * Turns the byte chunks of one live stream's audio, video and data messages into complete
 * AMFPackets and publishes them in batches as an atomically replaced packet list that readers take
 * through getPlayPackets. Each add*Data call adds bytes until a packet is complete, applies the
 * configured timecode offset, inspects the codec header bytes, records codec configuration packets
 * in timecode-keyed maps and queues the packet, either directly or through a sorter. It then
 * forwards the packet to the packetizer, transcoder and DVR runners and calls flush. flush
 * publishes at most once per interval unless forced, trims the list to the latency window and can
 * wake idle players through a pooled task. init must run first because it sets the stream that
 * almost every method dereferences.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderFactory;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class LiveReceiver implements IMediaStreamMetaDataProvider, ILiveReceiver
{
	/**
	 * Stream this receiver feeds; assigned only in init, and nearly every method dereferences it
	 * without a null check.
	 */
	private IMediaStream stream = null;

	/**
	 * Completed packets waiting for the next flush when the sorter is off; flush appends them to
	 * the published list and then clears this list.
	 */
	private List pendingPackets = new ArrayList();

	/**
	 * Latest key frame queued since the last flush on the unsorted path; flush moves it into
	 * lastKeyFramePacket and sets this back to null.
	 */
	private AMFPacket keyFrame = null;

	/**
	 * Video packet being assembled from chunks, or null between packets; getVideoMissing reports
	 * its missing byte count while it is incomplete.
	 */
	private AMFPacket videoPacket = null;

	/**
	 * Audio packet being assembled from chunks; addAudioData sets it back to null once the packet
	 * is complete, even when processing fails.
	 */
	private AMFPacket audioPacket = null;

	/**
	 * Data packet being assembled from chunks; addDataData sets it back to null once the packet is
	 * complete.
	 */
	private AMFPacket dataPacket = null;

	/**
	 * Sequence number given to each timecoded packet on the unsorted path; it is also compared
	 * against maxSeq to decide when maxTimecode may move backwards.
	 */
	private long packetSeq = 0;
	/**
	 * Separate sequence used when the sorter is on, assigned in the order the sorter releases
	 * packets rather than the order they arrived.
	 */
	private long sorterSeq = 0;
	/**
	 * Window in milliseconds that trim keeps behind the newest packet; with maxPacketsPerSecond it
	 * also gives the packet cap of a vigorous trim, 200 * 8000 / 1000 = 1600 by default.
	 */
	private int maxLatency = 8000;
	private int maxPacketsPerSecond = 200;
	/**
	 * Source id passed to every AMFPacket this receiver creates.
	 */
	private int src = 0;
	/**
	 * Millisecond offsets added to each incoming audio or video timecode before anything else, so
	 * the codec config map keys include them too.
	 */
	private int audioOffset = 0;
	private int videoOffset = 0;
	/**
	 * Per-track timecodes where -1 means none yet: received is the last completed packet, flush is
	 * a snapshot taken at each flush, and sent is copied from the flush snapshot when
	 * getPlayPackets is called.
	 */
	private long lastRecvAudioTc = -1;
	private long lastRecvVideoTc = -1;
	private long lastRecvDataTc = -1;
	private long lastSentAudioTc = -1;
	private long lastSentVideoTc = -1;
	private long lastSentDataTc = -1;
	private long lastFlushAudioTc = -1;
	private long lastFlushVideoTc = -1;
	private long lastFlushDataTc = -1;


	/**
	 * Pool that runs ThreadedNotify when idle notification is on.
	 */
	private ThreadPool threadPool = null;

	/**
	 * When true, every flush queues an idle notification for the stream's players.
	 */
	private boolean idleNotify = false;

	/**
	 * Sorter switch and the delay in milliseconds that the sorter is asked to hold packets before
	 * releasing them.
	 */
	private boolean sorterEnabled = false;
	private int sorterDelay = 250;
	
	/**
	 * Created in init only when sorting is enabled, and created again by resetTimecodes.
	 */
	private LiveReceiverPacketSorter packetSorter = null;

	/**
	 * Minimum timecode advance, or wall-clock time, between two unforced flushes.
	 */
	private int flushIntervalMs = 50;
	/**
	 * Flush bookkeeping: the highest timecode seen by unforced flushes, plus the timecode and
	 * wall-clock anchors of the last flush; -1 means unset.
	 */
	private long flushMaxTimecode = -1;
	private long lastFlushTimecode = -1;
	private long lastFlushTime = -1;
	private long lastFlushRtTimecode = -1;

	private boolean debugEnabled = false;
	/**
	 * Wall-clock and timecode anchors taken at the first publishing flush; timecodeOffset is
	 * measured against them.
	 */
	private long flushTimecodeBase = -1;
	private long flushTimeBase = -1;
	private long lastFlushTimeOut = -1;
	private long lastDebugTime = -1;
	private boolean debugTimecodes = false;

	/**
	 * How far wall-clock time has run ahead of stream timecode since the first flush, recomputed
	 * on every publishing flush.
	 */
	private long timecodeOffset = 0;
	
	/**
	 * Number of consecutive trims that removed nothing; at 3 the next trim does a vigorous pass
	 * and resets it to zero.
	 */
	private int staleTrims = 0;
	private boolean trimmed = false;
	
	/**
	 * Highest recent timecode and the sequence number at which it was set, held in atomics so
	 * other threads can read them through getMaxTimecode.
	 */
	private AtomicLong maxTimecode = new AtomicLong(-1);
	private AtomicLong maxSeq = new AtomicLong(-1);

	// atomic physical packet lists
	private AtomicReference<List> packets = new AtomicReference<List>(new ArrayList());
	/**
	 * Second list that only close replaces; nothing else in this class reads it.
	 */
	private AtomicReference<List> spareList = new AtomicReference<List>(new ArrayList());
	/**
	 * Last key frame that reached the published list, returned by getLastKeyFrame.
	 */
	private AtomicReference<AMFPacket> lastKeyFramePacket = new AtomicReference<AMFPacket>(null);
	/**
	 * Most recent merged metadata packet; onStreamStart hands it to new play positions, and the
	 * next metadata message is merged onto it.
	 */
	private AtomicReference<AMFPacket> metadataPacket = new AtomicReference<AMFPacket>(null);
	/**
	 * State for two-byte video marker packets: a sequence-header marker enters config state, in
	 * which timecodes are ignored, and a NALU marker leaves it.
	 */
	private boolean inVideoConfig = false;
	private boolean inVideoFrame = false;
	
	/**
	 * Audio config packets keyed by offset timecode, kept sorted so lookups can find the entry at
	 * or before a time; a null value marks a codec that has no config. The map object also serves
	 * as the lock for audioCodecId.
	 */
	private SortedMap<Long,AMFPacket> audioCodecConfigs = new TreeMap<Long,AMFPacket>();
	/**
	 * Cached size of audioCodecConfigs, which trim uses to decide whether to prune.
	 */
	private int audioConfigCount = 0;
	/**
	 * True until codec info has been sent for the first packet of a codec without a config header;
	 * resetTimecodes sets both flags back to true.
	 */
	private boolean audioConfigNeeded = true;
	private boolean videoConfigNeeded = true;
	private AtomicReference<AMFPacket> lastAudioConfigPacket = new AtomicReference<AMFPacket>(null);
	
	/**
	 * Video config packets keyed by offset timecode, with the same null-marker rule; the map
	 * object guards videoCodecId in the getter and in addVideoData.
	 */
	private SortedMap<Long,AMFPacket> videoCodecConfigs = new TreeMap<Long,AMFPacket>();
	private int videoConfigCount = 0;
	private AtomicReference<AMFPacket> lastVideoConfigPacket = new AtomicReference<AMFPacket>(null);
	
	// packetizers, dvr, etc
	private LiveStreamPacketizerRunner packetizerRunner = null;
	/**
	 * Runners that receive every forwarded packet; each stays null unless its create method found
	 * at least one target.
	 */
	private LiveStreamTranscoderRunner transcoderRunner = null;
	private LiveStreamDvrRunner dvrRunner = null;
	/**
	 * One-shot flags so that initPacketizers runs each create method only once, whatever the
	 * outcome.
	 */
	private boolean needPacketizers = true;
	private boolean needDvr = true;
	private boolean needTranscoders = true;
	/**
	 * Events held while delaying is true, replayed in arrival order once the stream has a name or
	 * more than 100 are held.
	 */
	private List<PacketizerDelayHolder> delayedHolders = new ArrayList<PacketizerDelayHolder>();
	private boolean delaying = true;
	/**
	 * Last codec ids read from the tag header byte, or -1 when unknown; the add methods set them
	 * under the matching config map lock.
	 */
	private int videoCodecId = -1;
	private int audioCodecId = -1;

	/**
	 * When true, the absolute timecode of each video key frame is logged.
	 */
	private boolean logAbsTimecode = false;
	private ThreadedNotify threadedNotify = null;
	/**
	 * Optional H.264 repairs read in init: rewrite a wrong FLV frame type, fix mixed NAL length
	 * and start codes using nalFixValue, and insert access unit delimiters and parameter sets.
	 */
	private boolean fixFrameType = false;
	private boolean fixNalLength = false;
	private int nalFixValue = 3;
	private boolean injectParamSets = false;
	
	/**
	 * Result of the one-time license check; while it is invalid, every add*Data call drops its
	 * chunk.
	 */
	private LicenseHolder license = null;
	/**
	 * Set to false by whichever add method runs first, under licenseLock, so the check runs
	 * exactly once across audio, video and data.
	 */
	private boolean licenseCheckNeeded = true;
	private Object licenseLock = new Object();
	
	/**
	 * Held across the flush decision and the flush itself, so two threads cannot publish
	 * interleaved lists.
	 */
	private Object timeLock = new Object();

	/**
	 * Non-null only when timecode debugging is switched on; it holds the drift anchors and the
	 * last flush time.
	 */
	private PacketTimecodeDebug timecodeDebugState = null;
	/**
	 * keepMetadata keeps a marker-wrapped data message in the packet list; rewriteMetadata
	 * replaces the data packet body with the merged metadata and always queues it.
	 */
	private boolean keepMetadata = false;
	private boolean rewriteMetadata = false;
	
	/**
	 * Binds the receiver to its stream and reads tuning properties; every property read passes the
	 * field's current value as its default, so a missing property keeps the value set in the
	 * declaration.
	 */
	public void init(IMediaStream stream)
	{
		this.stream = stream;
		// ThreadedNotify looks up the application instance in its constructor, so the stream must
		// already belong to one.
		this.threadedNotify = new ThreadedNotify(this.stream);
		this.threadPool = this.stream.getStreams().getVHost().getThreadPool();
		this.debugEnabled = WMSLoggerFactory.getLogger(LiveReceiver.class).isDebugEnabled();

		WMSProperties props = this.stream.getProperties();
		if (props != null)
		{
			this.idleNotify = props.getPropertyBoolean(Base64.insert("", -30 - -26), this.idleNotify);
		    this.flushIntervalMs = props.getPropertyInt(Base64.insert("", 25 * 29), this.flushIntervalMs);
		    this.debugTimecodes = props.getPropertyBoolean(FileChunk.valueOf(57 * 55, ""), this.debugTimecodes);
		    this.sorterEnabled = props.getPropertyBoolean(FileChunk.valueOf(53 - 17, ""), this.sorterEnabled);
		    this.sorterDelay = props.getPropertyInt(Base64.insert("", 45 * 31), this.sorterDelay);
		    this.audioOffset = props.getPropertyInt(FileChunk.valueOf(35 + 105, ""), this.audioOffset);
		    this.videoOffset = props.getPropertyInt(Base64.insert("", 8 + 99), this.videoOffset);
			this.logAbsTimecode = props.getPropertyBoolean(Base64.insert("", 995 / 183), this.logAbsTimecode);
			this.fixFrameType = props.getPropertyBoolean(Base64.insert("", 19 + 52), this.fixFrameType);
			this.fixNalLength = props.getPropertyBoolean(FileChunk.valueOf(83 + 22, ""), this.fixNalLength);
			this.nalFixValue = props.getPropertyInt(FileChunk.valueOf(13 + 99, ""), this.nalFixValue);
			this.injectParamSets = props.getPropertyBoolean(FileChunk.valueOf(18 + 66, ""), this.injectParamSets);
			this.keepMetadata = props.getPropertyBoolean(Base64.insert("", 190 / 52), this.keepMetadata);
			this.rewriteMetadata = props.getPropertyBoolean(FileChunk.valueOf(57 * 7, ""), this.rewriteMetadata);
			
			// Timecode debug state is created either by its own property or when debug logging and
			// debugTimecodes are both on.
			if (props.getPropertyBoolean(FileChunk.valueOf(57 * 21, ""), false) || (this.debugEnabled && this.debugTimecodes))
				this.timecodeDebugState = new PacketTimecodeDebug();
			
			if (this.audioOffset != 0)
				WMSLoggerFactory.getLogger(LiveReceiver.class).info(FileChunk.valueOf(-10 - -47, "") + this.stream.getSrc() + Base64.insert("", 102 + 65) + this.audioOffset);

			if (this.videoOffset != 0)
				WMSLoggerFactory.getLogger(LiveReceiver.class).info(FileChunk.valueOf(6 + 17, "") + this.stream.getSrc() + FileChunk.valueOf(-64 - 5, "") + this.videoOffset);

			// The sorter exists only when enabled here; the add methods call it only when
			// sorterEnabled is true.
			if (this.sorterEnabled)
			{
				this.packetSorter = new LiveReceiverPacketSorter();
				WMSLoggerFactory.getLogger(LiveReceiver.class).info(FileChunk.valueOf(59 - 36, "") + this.stream.getSrc() + Base64.insert("", 5 * 7) + this.sorterDelay);
			}
		}

		if (debugEnabled)
		{
			WMSLoggerFactory.getLogger(LiveReceiver.class).debug(FileChunk.valueOf(-30 - 23, "") + this.stream.getContextStr() + FileChunk.valueOf(710 / 189, "") + idleNotify);
			WMSLoggerFactory.getLogger(LiveReceiver.class).debug(Base64.insert("", 3 * 5) + this.stream.getContextStr() + FileChunk.valueOf(3 * 15, "") + flushIntervalMs);
			WMSLoggerFactory.getLogger(LiveReceiver.class).debug(Base64.insert("", 246 / 55) + this.stream.getContextStr() + FileChunk.valueOf(22 - -58, "") + debugTimecodes);
		}		
	}


	/**
	 * Creates packetizer, DVR and transcoder runners on the first event that is not delayed; each
	 * flag is cleared even when nothing was created, so stream lists that are empty at that moment
	 * never produce runners later.
	 */
	protected void initPacketizers()
	{
		if (needPacketizers)
		{
			createPacketizers();
			needPacketizers = false;
		}

		if (needDvr)
		{
			createDvrRecorders();
			needDvr = false;
		}
		
		if (needTranscoders)
		{
			createTranscoders();
			needTranscoders = false;
		}
	}
	
	private final void addDelayed(PacketizerDelayHolder holder)
	{
		delayedHolders.add(holder);
	}
	
	/**
	 * Replays held events in the order they arrived; each event has its own try block, so one
	 * failure is logged and the remaining events still run before the list is cleared.
	 */
	private final void handleDelayed()
	{
		// send delayed handlers
		if(delayedHolders.size() > 0)
		{
			for(PacketizerDelayHolder holder : delayedHolders)
			{
				try
				{
					switch(holder.type)
					{
						// Held metadata goes only to the transcoder runner, as in newOnMetadata.
						case DELAY_METADATA:
							if (transcoderRunner != null)
								transcoderRunner.handleOnMetadata(holder.packet, holder.timecode, holder.flag);
							break;
						case DELAY_PACKET:
							if (packetizerRunner != null)
								packetizerRunner.handlePacket(holder.packet);
	
							if (transcoderRunner != null)
								transcoderRunner.handlePacket(holder.packet);
	
							if (dvrRunner != null)
								dvrRunner.handlePacket(holder.packet);
	
							break;
						case DELAY_RESET:
							if (packetizerRunner != null)
								packetizerRunner.resetTimecodes();
	
							if (transcoderRunner != null)
								transcoderRunner.resetTimecodes();
	
							if (dvrRunner != null)
								dvrRunner.resetTimecodes();
	
							break;
						// Held close and shutdown events reach only the transcoder runner,
						// matching the direct paths of close and shutdown.
						case DELAY_CLOSE:
							if (this.transcoderRunner != null)
								this.transcoderRunner.close();
							break;
						case DELAY_SHUTDOWN:
							if (this.transcoderRunner != null)
								this.transcoderRunner.shutdown();
							break;
						default:
							break;
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(FileChunk.valueOf(31 * 27, "")+stream.getContextStr()+""+holder.type+Base64.insert("", -18 - -49)+e.toString()); 
				}
			}
			delayedHolders.clear();
		}		
	}
	
	/**
	 * Forwards merged metadata to the transcoder runner. While delaying, it holds the event until
	 * the stream has a name or more than 100 events are held; then it replays the held events
	 * first, handles the current one and ends delaying for good. Example: with an empty name, 101
	 * events are held, and the 102nd call sees 101 > 100, replays all of them and then handles
	 * itself.
	 */
	protected void newOnMetadata(AMFPacket packet, long timecode, boolean setData)
	{
    	boolean type1 = true;
		if (delaying)
		{
			// hold events until the stream has a name
			if (stream.getName().length() > 0 || delayedHolders.size() > 100)
			{
				if (delayedHolders.size() > 100)
					WMSLoggerFactory.getLogger(null).warn(Base64.insert("", -4 - 23)+stream.getContextStr()+Base64.insert("", 1694 / 251));
			
				if (delayedHolders.size() > 0)
				{
					// Runners must exist before the replay, or handleDelayed would find them all
					// null and drop the held events.
					initPacketizers();
					handleDelayed();
				}
				
				delaying = false;
			}
			else
			{
				addDelayed(new PacketizerDelayHolder(DELAY_METADATA, packet, timecode, setData));
				type1 = false;
			}
		}


		if (type1)
		{
			initPacketizers();
			
			if (this.transcoderRunner != null)
				this.transcoderRunner.handleOnMetadata(packet, timecode, setData);
		}
	}
	
	/**
	 * Forwards a completed packet to the packetizer, transcoder and DVR runners in that order,
	 * under the same rule for holding and replaying events as newOnMetadata.
	 */
	protected void newPacket(AMFPacket packet)
	{
    	boolean type1 = true;
		if (delaying)
		{
			// hold events until the stream has a name
			if (stream.getName().length() > 0 || delayedHolders.size() > 100)
			{
				if (delayedHolders.size() > 100)
					WMSLoggerFactory.getLogger(null).warn(FileChunk.valueOf(-64 - 6, "")+stream.getContextStr()+Base64.insert("", 126 - 67));
			
				if (delayedHolders.size() > 0)
				{
					initPacketizers();
					handleDelayed();
				}
				
				delaying = false;
			}
			else
			{
				addDelayed(new PacketizerDelayHolder(DELAY_PACKET, packet));
				type1 = false;
			}
		}

		if (type1)
		{
			initPacketizers();
	
			if (this.packetizerRunner != null)
				this.packetizerRunner.handlePacket(packet);
	
			if (this.transcoderRunner != null)
				this.transcoderRunner.handlePacket(packet);
	
			if (this.dvrRunner != null)
				this.dvrRunner.handlePacket(packet);
		}
	}

	/**
	 * Passes a timecode reset to all three runners, held like any other event until the stream has
	 * a name.
	 */
	protected void resetTimecodePacketizer()
	{
    	boolean type1 = true;
		if (delaying)
		{
			// hold events until the stream has a name
			if (stream.getName().length() > 0 || delayedHolders.size() > 100)
			{
				if (delayedHolders.size() > 100)
					WMSLoggerFactory.getLogger(null).warn(FileChunk.valueOf(35 * 61, "")+stream.getContextStr()+Base64.insert("", 14 - -10));
			
				if (delayedHolders.size() > 0)
				{
					initPacketizers();
					handleDelayed();
				}
				
				delaying = false;
			}
			else
			{
				addDelayed(new PacketizerDelayHolder(DELAY_RESET));
				type1 = false;
			}
		}

		if (type1)
		{
			initPacketizers();

			if (this.packetizerRunner != null)
				this.packetizerRunner.resetTimecodes();
	
			if (this.transcoderRunner != null)
				this.transcoderRunner.resetTimecodes();
	
			if (this.dvrRunner != null)
				this.dvrRunner.resetTimecodes();
		}
	}

	/**
	 * Starts the stream's timeline over: publishes what is pending with a forced flush, then
	 * empties the published list and clears all timecode anchors, codec config maps and key-frame
	 * state. packetSeq and sorterSeq keep counting here, unlike in close. A new sorter is created
	 * even when sorting is off.
	 */
	public void resetTimecodes()
	{
		WMSLoggerFactory.getLogger(null).debug(FileChunk.valueOf(396 / 68, "")+stream.getContextStr()+Base64.insert("", 7 * 53));
		
		flush(0, true); // flush left over packets
		
		pendingPackets.clear();
		packetSorter = new LiveReceiverPacketSorter();
		
		keyFrame = null;

		flushMaxTimecode = -1;
		lastFlushTimecode = -1;
		lastFlushTime = -1;
		lastFlushRtTimecode = -1;
		lastFlushTimeOut = -1;
		lastDebugTime = -1;
		lastRecvAudioTc = -1;
		lastRecvVideoTc = -1;
		lastRecvDataTc = -1;
		lastSentAudioTc = -1;
		lastSentVideoTc = -1;
		lastSentDataTc = -1;
		lastFlushAudioTc = -1;
		lastFlushVideoTc = -1;
		lastFlushDataTc = -1;

		timecodeOffset = 0; 

		maxTimecode.set(-1);
		maxSeq.set(-1);

		staleTrims = 0;
		trimmed = false;

		inVideoConfig = false;
		inVideoFrame = false;
		
		videoCodecId = -1;
		audioCodecId = -1;
		
		flushTimecodeBase = -1;
		flushTimeBase = -1;
		
		packets.set(new ArrayList());
		lastKeyFramePacket.set(null);
		
		metadataPacket.set(null);

		videoCodecConfigs.clear();
		videoConfigCount = 0;
		lastVideoConfigPacket.set(null);

		audioCodecConfigs.clear();
		audioConfigCount = 0;
		lastAudioConfigPacket.set(null);
		// Marking both configs as needed again makes the next packet of a codec without config
		// headers notify its codec info once more.
		audioConfigNeeded = true;
		videoConfigNeeded = true;

		if (timecodeDebugState != null)
			timecodeDebugState = new PacketTimecodeDebug();

		// Called last so the runners reset only after the receiver's own state is clear; it obeys
		// the holding rule, so it may be queued.
		resetTimecodePacketizer();		
	}
	
	/**
	 * Bytes still missing from the video packet being assembled, or the caller's default when no
	 * packet is in progress.
	 */
	public int getVideoMissing(int defaultValue)
	{
		if (videoPacket != null)
			return videoPacket.getMissing();
		else
			return defaultValue;
	}

	public int getDataMissing(int defaultValue)
	{
		if (dataPacket != null)
			return dataPacket.getMissing();
		else
			return defaultValue;
	}
	
	public int getAudioMissing(int defaultValue)
	{
		if (audioPacket != null)
			return audioPacket.getMissing();
		else
			return defaultValue;
	}

	/**
	 * Creates a packet only when none is in progress, so the total length passed with later chunks
	 * of the same packet is ignored; type 8 is audio and 9 is video, as in FLV tags.
	 */
	private final void ensureAudioPacket(int size)
	{
		if (audioPacket == null)
			audioPacket = new AMFPacket(8, this.src, size);
	}

	private final void ensureVideoPacket(int size)
	{
		if (videoPacket == null)
			videoPacket = new AMFPacket(9, this.src, size);
	}

	private final void ensureDataPacket(int size)
	{
		if (dataPacket == null)
			dataPacket = new AMFPacket(this.stream.getDataType(), this.src, size);
	}

	/**
	 * Discards an unfinished video packet with a warning, so that the next chunk begins a new one.
	 */
	public void startVideoPacket()
	{
		if (videoPacket != null)
		{
			WMSLoggerFactory.getLogger(null).warn(FileChunk.valueOf(39 * 11, "")+stream.getContextStr()+FileChunk.valueOf(45 + 108, ""));
			videoPacket = null;
		}
	}


	/**
	 * Adds one chunk of a video message. When the packet is complete, it applies the video offset,
	 * handles marker and config packets, optionally repairs H.264 payloads, then timestamps,
	 * queues and forwards the packet and calls flush. Config-state packets are only stored, never
	 * queued.
	 */
	public void addVideoData(byte[] data, int offset, int len, int totalLength, long srcTimecode)
	{
		// license check on first packet
		int needsCheck = 0;
		// Test-and-clear under the lock ensures only one caller, across all three add methods,
		// performs the license check.
		synchronized(this.licenseLock)
		{
			if (licenseCheckNeeded)
			{
				needsCheck = 1;
				licenseCheckNeeded = false;
			}
		}
		if (needsCheck == 1)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			
			int licenseMode = 0;
			// For transcode results, the string is folded into an int starting at
			// Integer.MAX_VALUE: per byte, pv = (pv + shifted sum) ^ byte, because + binds tighter
			// than ^, and int overflow wraps. The low 31 bits are compared with getTss to choose
			// the license mode.
			if (stream.isTranscodeResult())
			{
				byte[] infoBytes = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
				String infoStr = stream.getExt()+""+stream.getName()+""+BufferUtils.encodeHexString(infoBytes)+Base64.insert("", 31 * 63);
				byte[] infoStrBytes = infoStr.getBytes();
				int pv = Integer.MAX_VALUE;
				for(int i=0; i<infoStrBytes.length; i++)
					pv = pv + ((pv<<1)+(pv<<4)+(pv<<7)+(pv<<8)+(pv<<24))^infoStrBytes[i];

				if ((pv & 0x7fffffff) == ((MediaStream)stream).getTss())
					licenseMode = 8;					
			}
			
			this.license = stream.getStreams().addLicense(stream, licenseMode);

			if (this.license != null && !this.license.isValid())
			{
				// The logged warning is a fixed message with the application context and stream
				// name substituted into it.
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(Base64.insert("", -38 - -31), appInstance.getContextStr()+""+stream.getName()));
			}
		}
		
		// While the license is invalid, every chunk is dropped before assembly, so no video packet
		// is ever completed.
		if (this.license != null && !this.license.isValid())
			return;
		
		ensureVideoPacket(totalLength);

        //add bytes to video packet
		if(videoPacket.addData(data, offset, len) == 0)
		{
        	try
        	{
				long timecode = srcTimecode;
	
				// The offset is applied before config storage, so config map keys, packet
				// timecodes and lookups all use the shifted value.
				timecode += videoOffset;
				
				int videoCodecId = -1;
				boolean updateTimecode = true;
				boolean isCodecConfigFrame = false;
				boolean isAVCSequenceHeader = false;
				boolean isAVCNALU = false;
				boolean isAVCSequenceEndOfSequence = false;
	
				int byte1 = 0;
				int byte2 = 0;
			
				if(totalLength >= 1)
				{
					// In an FLV video tag byte, the low nibble is the codec id and the high nibble
					// the frame type.
					byte1 = videoPacket.getFirstByte();
					videoCodecId = byte1 & 0x0F;
				}
				if(totalLength >= 2)
				{
					byte2 = videoPacket.getSecondByte();
				}
				
				// first byte indicates AVC
				if(totalLength == 2 && (byte1 & 0x50) == 0x50 && (byte2==0 || byte2==1))
				{
					isCodecConfigFrame = true;
					isAVCSequenceHeader = (byte2 == 0);
					isAVCNALU = (byte2 == 1);
	
					if (isAVCSequenceHeader)
					{
						inVideoConfig = true;
						inVideoFrame = false;
					}
					else if (isAVCNALU)
						inVideoFrame = true;
				}
	
				// ignore timecode of codec config data
				if (inVideoConfig) 
					updateTimecode = false;
	
				// leave config state once a frame arrives
				if (inVideoFrame)
					inVideoConfig=false;
	
				if (videoCodecId != -1)
				{                        	
					synchronized(this.videoCodecConfigs)
					{
						this.videoCodecId = videoCodecId;
					}
				}

				if (totalLength>=2 && videoCodecId != -1)
				{
					if (videoCodecId == 7)		// H.264
					{
						// Bytes per NAL length prefix, taken from the config in force at this
						// timecode; 4 when none is known.
						int nalLen = this.getNALUnitSizeLength(timecode);

						// repair payloads that carry an annex-b start code right after the first NAL length
						if (!isCodecConfigFrame && byte2 == 1 && totalLength>13)
						{
							byte[] packetArray = videoPacket.getData();
							int posStartOfNalUnit = 5;
							int posEndOfNalUnit = nalLen;
	
							int sz = BufferUtils.byteArrayToInt(packetArray, posStartOfNalUnit, posEndOfNalUnit);						
							int posStartCode = posStartOfNalUnit + posEndOfNalUnit;
							int remainder = totalLength - posStartCode;
							boolean hasLength = sz == remainder;

							if (hasLength)
							{
								// Example with nalLen 4 and totalLength 30: bytes 5..8 hold 21,
								// which equals 30 - 9, and bytes 9..12 are 00 00 00 01, so the
								// payload is rewritten.
								boolean hasInvalidLength = packetArray[posStartCode + 0] == 0 && packetArray[posStartCode + 1] == 0 && packetArray[posStartCode + 2] == 0 && packetArray[posStartCode + 3] == 1;
								if (hasInvalidLength)
								{
									// The new array is nalLen bytes shorter: the 5 header bytes
									// are copied, then everything after the outer length, so the
									// start code now sits at offset 5.
									byte[] newDataArray = new byte[totalLength-nalLen];
									System.arraycopy(packetArray, 0, newDataArray, 0, 5);
									System.arraycopy(packetArray, 5+nalLen, newDataArray, 5, totalLength-(5+nalLen));
	
									videoPacket.setDataBuffer(newDataArray);
	
									int lastPos = 5;
									// Each later start code found at i receives the length of the
									// unit before it, i - lastPos - 4, written over the previous
									// start code. Continuing the example with no other start code,
									// the final write puts 26 - 5 - 4 = 17 at offset 5.
									for(int i=9; i<newDataArray.length-4; i++)
									{
										if (newDataArray[i+0] == 0 && newDataArray[i+1] == 0 && newDataArray[i+2] == 0 && newDataArray[i+3] == 1)
										{
											BufferUtils.intToByteArray(i-lastPos-4, newDataArray, lastPos, 4);
											lastPos = i;
										}
									}
									BufferUtils.intToByteArray(newDataArray.length-lastPos-4, newDataArray, lastPos, 4);
								}
							}
							
							// Size is read again because the buffer may have just been replaced.
							int size = videoPacket.getSize();

							// Mixed-length repair applies only with 4-byte NAL lengths and a
							// payload beyond the 5-byte header; if it throws, the error is logged
							// and the old buffer stays.
							if (nalLen == 4 && this.fixNalLength && size > 5)
							{
								try
								{
									byte[] newData = H264Utils.fixH264VideoNALLenStartcodeMix(videoPacket.getData(), 5, videoPacket.getSize()-5, this.nalFixValue);
									videoPacket.setDataBuffer(newData);
								}
								catch(Exception e)
								{
									WMSLoggerFactory.getLogger(null).error(Base64.insert("", 33 * 25) + e.toString());
								}
								size = videoPacket.getSize();
							}
							
							// When the frame type derived from the slices differs from the FLV
							// frame type and both are in 1..3, the high nibble of the first byte
							// is rewritten and the codec nibble is kept. Example: 0x27 with
							// key-frame slices (1) becomes 0x17.
							if (this.fixFrameType && size > 5)
							{
								int nalSliceFrameType = -1;
								try
								{
									nalSliceFrameType = H264Utils.extractFrameType(videoPacket.getData(), 5, videoPacket.getSize()-5, nalLen);
								}
								catch(Exception e)
								{
									WMSLoggerFactory.getLogger(null).error(FileChunk.valueOf(-63 - 6, "") + e.toString());
								}
								int frameType = FLVUtils.getFrameType(byte1);
								
								if (frameType != nalSliceFrameType)
								{
									if (frameType >= 1 
										&& frameType <= 3
										&& nalSliceFrameType >= 1
										&& nalSliceFrameType <= 3) 
									{
										byte[] data2 = videoPacket.getData();
										data2[0] = (byte)((data2[0] & 0x0f) | (nalSliceFrameType << 4));
										byte1 = data2[0];
									}
								}
							}
							
							// Walks the NAL units, each a nalLen-byte length followed by a header
							// byte whose low 5 bits give the type (9 delimiter, 7 SPS, 8 PPS), and
							// records each unit with its prefix. The walk stops when a header
							// would not fit or the end is reached.
							if (this.injectParamSets && size > 5)
							{
								int frameType = FLVUtils.getFrameType(byte1);
								
								int posAud = -1;
								int posSps = -1;
								int posPps = -1;
								
								boolean changed = false;
								List nalPointers = new ArrayList();

								// Points at a slice of a buffer so that the payload can be rebuilt
								// from original and new units without copying them first.
								class TmpNalPtr
								{
									byte[] buffer = null;
									int offset = 0;
									int length;

									public TmpNalPtr(byte[] buffer, int offset, int length)
									{
										this.buffer = buffer;
										this.offset = offset;
										this.length = length;
									}
								}
								
								int posStart = 5;							
								while(posStart+nalLen+1 <= size)
								{
									int nalLen2 = BufferUtils.byteArrayToInt(packetArray, posStart, nalLen);
									int nalType = packetArray[posStart+nalLen] & 0x1f;
									
									if (nalType == 0x09)
										posAud = posStart;
									else if (nalType == 0x07)
										posSps = posStart;
									else if (nalType == 0x08)
										posPps = posStart;

									nalPointers.add(new TmpNalPtr(packetArray, posStart, nalLen2+nalLen));

									posStart = posStart+nalLen+nalLen2;
									if (posStart >= size)
										break;
								}
								
								// prepend an access unit delimiter
								if (posAud < 0)
								{
									byte[] buf = new byte[nalLen+2];
									buf[nalLen-1] = 0x02;
									buf[nalLen+0] = 0x09;
									buf[nalLen+1] = 0x30;
									
									if (frameType == 1)
										buf[nalLen+1] = 0x10;
									else if (frameType == 3)
										buf[nalLen+1] = 0x50;
									
									nalPointers.add(0, new TmpNalPtr(buf, 0, buf.length));
									changed = true;
								}
								
								// add sps / pps for key frames
								if (frameType == 1 && (posSps < 0 || posPps < 0))
								{
									AMFPacket p = this.getVideoCodecConfigPacket(timecode);
									if (p != null)
									{
										byte[] sourceBuf = p.getData();
										if (sourceBuf != null)
										{
											int configSize = p.getSize();
											if (configSize > 5)
											{
												H264CodecConfigParts parts = H264Utils.breakApartAVCC(sourceBuf, 5, configSize-5);
				
												if (parts.sps != null && parts.ppss != null)
												{
													int spsPtrInsertPoint = 1;
									
													if (posSps < 0)
													{
														byte[] sps = parts.sps;
														byte[] buf = new byte[sps.length+nalLen];
														// The unit bytes are copied starting at nalLen, so
														// the first copied byte, the unit's own header,
														// lands where the type byte was just written.
														BufferUtils.intToByteArray(sps.length, buf, 0, nalLen);
														buf[nalLen] = 0x07;
														System.arraycopy(sps, 0, buf, nalLen, sps.length);
														
														nalPointers.add(spsPtrInsertPoint, new TmpNalPtr(buf, 0, buf.length));
														changed = true;
													}
									
													if (posPps < 0)
													{
														byte[] pps = parts.ppss.get(0);
														byte[] buf = new byte[pps.length+nalLen];
														BufferUtils.intToByteArray(pps.length, buf, 0, nalLen);
														buf[nalLen] = 0x08;
														System.arraycopy(pps, 0, buf, nalLen, pps.length);
														
														nalPointers.add(spsPtrInsertPoint+1, new TmpNalPtr(buf, 0, buf.length));
														changed = true;
													}										
												}
											}
										}
									}
								}
								
								// The new payload is the 5 original header bytes followed by every
								// recorded unit in list order; the buffer is attached first and
								// filled afterwards through the same array reference.
								if (changed)
								{
									int newLen = 5;
									for(TmpNalPtr p : (List<TmpNalPtr>)nalPointers)
										newLen += p.length;
						
									byte[] newBuf = new byte[newLen];
									videoPacket.setDataBuffer(newBuf);
									
									size = videoPacket.getSize();
									int pos = 0;
									
									System.arraycopy(packetArray, 0, newBuf, pos, 5);
									pos += 5;
									
									for(TmpNalPtr p : (List<TmpNalPtr>)nalPointers)
									{
										System.arraycopy(p.buffer, p.offset, newBuf, pos, p.length);
										pos += p.length;
									}
								}
							}

							// SEI listeners get the parsed messages; if a listener modifies them,
							// they are written back into the packet before it is queued.
							if (!this.stream.isVideoH264SEIListenerEmpty())
							{
								H264SEIMessages sei = H264SEIMessages.extractSEIMessages(videoPacket, nalLen);
								if (sei != null)
								{
									stream.notifyVideoH264Packet(videoPacket, sei);
									if (sei.isModified())
										sei.injectSEIMessages(videoPacket, nalLen);
								}
							}
						}
		
						// store sequence header
						if(!isCodecConfigFrame && byte2 == 0)
						{
							isCodecConfigFrame = true;
							
							synchronized(this.videoCodecConfigs)
							{
								this.videoCodecConfigs.put(new Long(timecode), videoPacket);
								this.lastVideoConfigPacket.set(videoPacket);
								this.videoConfigCount = this.videoCodecConfigs.size();
							}

							this.notifyCodecInfoVideo(videoCodecId, videoPacket);
						}
					}
					else if (videoCodecId == 11)
					{
						if(!isCodecConfigFrame && byte2 == 0)
						{		
							isCodecConfigFrame = true;
							
							synchronized(this.videoCodecConfigs)
							{
								this.videoCodecConfigs.put(new Long(timecode), videoPacket);
								this.lastVideoConfigPacket.set(videoPacket);
								this.videoConfigCount = this.videoCodecConfigs.size();
							}

							this.notifyCodecInfoVideo(videoCodecId, videoPacket);
						}
					}
					else if (videoCodecId == 8)
					{
						if(!isCodecConfigFrame && byte2 == 0)
						{
							isCodecConfigFrame = true;
							
							synchronized(this.videoCodecConfigs)
							{
								this.videoCodecConfigs.put(new Long(timecode), videoPacket);
								this.lastVideoConfigPacket.set(videoPacket);
								this.videoConfigCount = this.videoCodecConfigs.size();
							}

							this.notifyCodecInfoVideo(videoCodecId, videoPacket);
						}
					}
					else if (videoCodecId == 10)
					{
						if(!isCodecConfigFrame && byte2 == 0)
						{
							isCodecConfigFrame = true;
							
							synchronized(this.videoCodecConfigs)
							{
								this.videoCodecConfigs.put(new Long(timecode), videoPacket);
								this.lastVideoConfigPacket.set(videoPacket);
								this.videoConfigCount = this.videoCodecConfigs.size();
							}

							this.notifyCodecInfoVideo(videoCodecId, videoPacket);
						}
					}
					else
					{
						// For other codecs, a null entry at this timecode hides any earlier config
						// from lookups made from here on; codec info is sent once, until
						// resetTimecodes sets the flag again.
						if (lastVideoConfigPacket.get() != null)
						{
							synchronized(this.videoCodecConfigs)
							{
								this.videoCodecConfigs.put(new Long(timecode), null);
								this.lastVideoConfigPacket.set(null);
								this.videoConfigCount = this.videoCodecConfigs.size();
							}
						}

						if (videoConfigNeeded)
						{
							this.notifyCodecInfoVideo(videoCodecId, videoPacket);
							videoConfigNeeded = false;
						}
					}
				}
	                    	
				// Delta to the previous video timecode, computed before that value is updated; 0
				// for the first packet. Example: previous 1000, now 1040 gives 40.
				long packetTc = lastRecvVideoTc == -1 ? 0 : timecode - lastRecvVideoTc;
	
				if(updateTimecode)
				{
					packetSeq++;
					lastRecvVideoTc = timecode;
					
					// maxTimecode normally only moves forward, but once more than 10 packets have
					// passed since it was last set, any timecode replaces it, so a backward jump
					// is accepted. Example: set to 9000 at seq 50, a timecode of 0 at seq 61
					// replaces it.
					if (packetSeq-this.maxSeq.get() > 10 || timecode > this.maxTimecode.get())
					{
						this.maxTimecode.set(timecode);
						this.maxSeq.set(packetSeq);
					}
					
					videoPacket.setTimecodes(packetTc, timecode);

					if (this.timecodeDebugState != null)
					{
						long utcNow = System.currentTimeMillis();
						
						boolean doDebug = true;
						// The first 30 packets only move the anchors forward; after that, drift is
						// the anchor wall time plus the timecode elapsed since the anchor, minus
						// now, and positive means timecodes run ahead of the clock.
						if (timecodeDebugState.videoCount < 30)
						{
							timecodeDebugState.videoWallTime = utcNow;
							timecodeDebugState.videoTimecode = timecode;
							timecodeDebugState.videoCount++;
							doDebug = false;
						}
						
						if (doDebug)
						{
							String typeStr = StringUtils.intToHexStr(videoPacket.getFirstByte() & 0xff, 2);
							String sizeStr = StringUtils.intToStr(totalLength, 5);
							long drift = (timecodeDebugState.videoWallTime + (timecode - timecodeDebugState.videoTimecode)) - utcNow;
							String driftStr = ""+drift;
							if (drift > 0)
								driftStr = " "+drift;
					
							String outStr = Base64.insert("", 13 * 53) + stream.getContextStr() + FileChunk.valueOf(419 / 85, "") + typeStr + FileChunk.valueOf(7 * 19, "") + sizeStr + Base64.insert("", 37 * 19) + timecode + "" + packetTc + Base64.insert("", 37 * 53) + utcNow + "" + driftStr;
							
							if (this.debugEnabled)
								WMSLoggerFactory.getLogger(null).debug(outStr);
							else
								WMSLoggerFactory.getLogger(null).info(outStr);
						}
					}
					
					// With sorting on, the sorter gets the packet and its arrival time and assigns
					// order later; otherwise the packet is numbered and queued for the next flush.
					if (sorterEnabled)
					{
						packetSorter.addVideo(videoPacket, System.currentTimeMillis());
					}
					else
					{
						videoPacket.setSeq(packetSeq);
						pendingPackets.add(videoPacket);
					}
					
					if(FLVUtils.isVideoKeyFrame(videoPacket))
					{
						// The key frame is picked up by the next flush of the unsorted path.
						keyFrame = videoPacket;
						
						if (logAbsTimecode)
						{					
							long absTc = videoPacket.getAbsTimecode();
							long absTcToSei = absTc;
							if (videoCodecId == 7 && totalLength>=5)
							{
								// For H.264, bytes 2..4 hold the composition time offset, which is
								// added to the logged timecode.
								long milliseconds = BufferUtils.byteArrayToLong(videoPacket.getData(), 2, 3);
								absTcToSei = absTc + milliseconds;
							}
							WMSLoggerFactory.getLogger(null).info(FileChunk.valueOf(1411 / 230, "") + stream.getContextStr() + FileChunk.valueOf(-57 - -51, "") + absTc + FileChunk.valueOf(781 / 247, "") + absTcToSei);
						}
					}					
					
					// Runners see the packet before flush, and even when the flush decides not to
					// publish yet.
					this.newPacket(videoPacket);
					
					flush(timecode, false);
				}
        	}
        	catch(Exception e)
        	{
        		WMSLoggerFactory.getLogger(null).debug(FileChunk.valueOf(5 * 19, "")+stream.getContextStr()+FileChunk.valueOf(118 + 15, "")+e.toString());
        	}
			
        	// Cleared even after an exception, so a failed packet never absorbs the next message's
        	// bytes.
        	videoPacket = null;
		}
	}
	
	/**
	 * Builds codec info for an audio packet and sends it to the stream. MP3 (2) is parsed from the
	 * 4 header bytes after the tag byte, codec 9 from the track data after 2 bytes, and AAC (10)
	 * from the config after 2 bytes; other ids send only the id. Nothing is sent when parsing
	 * yields no result, and exceptions are logged.
	 */
	public void notifyCodecInfoAudio(int audioCodecId, AMFPacket audioPacket)
	{
		MediaCodecInfoAudio ci = null;

		if (audioCodecId == 0x02)
		{
			try
			{
				byte[] packetArray = audioPacket.getData();
				// At least the tag byte plus four header bytes must be present before copying the
				// MP3 header.
				if (packetArray.length > 1 + 4)
				{
					byte[] mp3HeaderArr = new byte[4];
					MP3HeaderData mp3HeaderData = new MP3HeaderData();
					System.arraycopy(packetArray, 1, mp3HeaderArr, 0, 4);

					int syncHeader = MP3BufferedDecoder.syncHeader((byte)0x0, mp3HeaderArr, mp3HeaderData);
					if (syncHeader != 0)
					{
						MP3BufferedDecoder.decodeHeader(syncHeader, 0, mp3HeaderData);
						int audioChannels = 2;
						// Header mode 3 gives one channel; every other value, including unknown
						// ones, gives two.
						switch(mp3HeaderData.h_mode)
						{
							case 0:
								audioChannels = 2;
								break;
							case 1:
								audioChannels = 2;
								break;
							case 2:
								audioChannels = 2;
								break;
							case 3:
								audioChannels = 1;
								break;
							default:
								audioChannels = 2;
								break;
						}
	
						ci = new MediaCodecInfoAudio();
						ci.setCodecId(0x02);
						ci.setAudioObjectType(MP3Utils.layerToObjectType(mp3HeaderData.h_layer));
						ci.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3HeaderData));
						ci.setAudioChannels(audioChannels);
						ci.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3HeaderData));
					}
				}				
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.insert("", 9 * 63)+stream.getContextStr()+Base64.insert("", 417 / 63)+e.toString());
			}
		}
		else if (audioCodecId == 9)
		{
			try
			{
				byte[] packetArray = audioPacket.getData();
				int streamOffset = 2;
				ci = WebMUtils.webmTrackToAudioCodecConfig(packetArray, streamOffset, packetArray.length-streamOffset);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.insert("", 35 + 65)+stream.getContextStr()+Base64.insert("", 862 / 128)+e.toString());
			}			
		}
		else if (audioCodecId == 10)		// AAC
		{
			try
			{
				byte[] packetArray = audioPacket.getData();
				int streamOffset = 2;
				AACFrame frame = AACUtils.decodeAACCodecConfig(packetArray, streamOffset);
				if (frame != null)
				{
					// The raw config bytes after the 2-byte prefix are kept as the codec config of
					// the info object.
					byte[] esConfig = new byte[packetArray.length-streamOffset];
					System.arraycopy(packetArray, streamOffset, esConfig, 0, esConfig.length);
					
					ci = new MediaCodecInfoAudio();
					ci.setCodecId(10);
					ci.setAudioObjectType(frame.getProfileObjectType());
					ci.setAudioSamplesPerFrame(frame.getSampleCount());
					ci.setAudioChannels(frame.getChannels());
					ci.setAudioSampleFrequency(frame.getSampleRate());
					ci.setCodecConfig(esConfig);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.valueOf(351 / 62, "")+stream.getContextStr()+FileChunk.valueOf(9 * 61, "")+e.toString());
			}			
		}
		else
		{
			ci = new MediaCodecInfoAudio();
			ci.setCodecId(audioCodecId);
		}

		if (ci != null)
		{
			try
			{
				this.stream.notifyActionOnCodecInfoAudio(ci);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.insert("", -64 - -5)+stream.getContextStr()+Base64.insert("", 28 + 20)+e.toString());
			}
		}
	}

	/**
	 * Builds codec info from a video config packet, decoding everything after the 5-byte prefix
	 * (tag byte, packet type, composition time) with a decoder chosen by codec id, and keeping
	 * those bytes as the codec config. Unknown ids send only the id; when decoding yields no
	 * result, nothing is sent.
	 */
	public void notifyCodecInfoVideo(int videoCodecId, AMFPacket videoPacket)
	{
		MediaCodecInfoVideo ci = null;

		if (videoCodecId == 7)		// H.264
		{
			try
			{
				byte[] packetArray = videoPacket.getData();
				int streamOffset = 5;
				H264CodecConfigInfo cci = H264Utils.decodeAVCC(packetArray, streamOffset);
				if (cci != null)
				{
					ci = new MediaCodecInfoVideo();
					
					byte[] extraData = new byte[packetArray.length-streamOffset];
					System.arraycopy(packetArray, streamOffset, extraData, 0, extraData.length);
					
					ci.setCodecId(videoCodecId);
					ci.setVideoLevel(cci.levelIDC);
					ci.setVideoProfile(cci.profileIDC);
					ci.setVideoWidth(cci.width);
					ci.setVideoHeight(cci.height);
					ci.setDisplayWidth(cci.displayWidth);
					ci.setDisplayHeight(cci.displayHeight);
					ci.setFrameRate(cci.frameRate);
					ci.setCodecConfig(extraData);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.valueOf(31 - -24, "")+stream.getContextStr()+FileChunk.valueOf(-19 - -24, "")+e.toString());
			}
		}
		else if (videoCodecId == 10)
		{
			try
			{
				byte[] packetArray = videoPacket.getData();
				int streamOffset = 5;
	            MPEG4CodecConfigInfo sConfig = MPEG4Utils.decodeConfigBytes(packetArray, streamOffset, packetArray.length-streamOffset);
	            if (sConfig != null)
				{
					ci = new MediaCodecInfoVideo();
					
					byte[] extraData = new byte[packetArray.length-streamOffset];
					System.arraycopy(packetArray, streamOffset, extraData, 0, extraData.length);
					
					ci.setCodecId(videoCodecId);
					ci.setVideoLevel(sConfig.level);
					ci.setVideoProfile(sConfig.profile);
					ci.setVideoWidth(sConfig.frameWidth);
					ci.setVideoHeight(sConfig.frameHeight);
					ci.setDisplayWidth(sConfig.displayWidth);
					ci.setDisplayHeight(sConfig.displayHeight);
					ci.setFrameRate(sConfig.frameRate);
					ci.setCodecConfig(extraData);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.insert("", 51 * 9)+stream.getContextStr()+FileChunk.valueOf(35 - -33, "")+e.toString());
			}			
		}
		else if (videoCodecId == 8)
		{
			try
			{
				byte[] packetArray = videoPacket.getData();
				int streamOffset = 5;
				ci = WebMUtils.webmTrackToVideoCodecConfig(packetArray, streamOffset, packetArray.length-streamOffset);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.insert("", 79 + 47)+stream.getContextStr()+Base64.insert("", 3 + 123)+e.toString());
			}			
		}
		else if (videoCodecId == 11)
		{
			try
			{
				byte[] packetArray = videoPacket.getData();
				int streamOffset = 5;
				MPEG2CodecConfigInfo sConfig = MPEG2Utils.decodeConfigBytes(packetArray, streamOffset, packetArray.length-streamOffset);
				if (sConfig != null)
				{
					ci = new MediaCodecInfoVideo();
					
					byte[] extraData = new byte[packetArray.length-streamOffset];
					System.arraycopy(packetArray, streamOffset, extraData, 0, extraData.length);
					
					ci.setCodecId(videoCodecId);
					ci.setVideoLevel(sConfig.level);
					ci.setVideoProfile(sConfig.profile);
					ci.setVideoWidth(sConfig.frameWidth);
					ci.setVideoHeight(sConfig.frameHeight);
					ci.setDisplayWidth(sConfig.displayWidth);
					ci.setDisplayHeight(sConfig.displayHeight);
					ci.setFrameRate(sConfig.frameRate);
					ci.setCodecConfig(extraData);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.valueOf(101 + 99, "")+stream.getContextStr()+Base64.insert("", 51 * 63)+e.toString());
			}			
		}
		else
		{
			ci = new MediaCodecInfoVideo();
			ci.setCodecId(videoCodecId);
		}
		
		if (ci != null)
		{
			try
			{
				this.stream.notifyActionOnCodecInfoVideo(ci);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.insert("", -34 - -12)+stream.getContextStr()+FileChunk.valueOf(48 - -31, "")+e.toString());
			}
		}
	}

	/**
	 * Discards an unfinished data packet with a warning, so that the next chunk begins a new one.
	 */
	public void startDataPacket()
	{
		if (dataPacket != null)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.insert("", 21 - 22)+stream.getContextStr()+Base64.insert("", 59 * 13));
			dataPacket = null;
		}
	}
	
	/**
	 * Adds one chunk of a data message. When complete, it parses the message as AMF, merges
	 * metadata into a rebuilt packet that is sent to the stream and the transcoder runner, and,
	 * unless the message is suppressed, timestamps and queues it with a forced flush. It shares
	 * the license check with the other add methods.
	 */
	public void addDataData(byte[] data, int offset, int len, int packetLength, long timecode)
	{
		// license check on first packet
		int needsCheck = 0;
		synchronized(this.licenseLock)
		{
			if (licenseCheckNeeded)
			{
				needsCheck = 1;
				licenseCheckNeeded = false;
			}
		}
		if (needsCheck == 1)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			
			int licenseMode = 0;
			if (stream.isTranscodeResult())
			{
				byte[] infoBytes = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
				String infoStr = stream.getExt()+""+stream.getName()+""+BufferUtils.encodeHexString(infoBytes)+FileChunk.valueOf(-45 - -35, "");
				byte[] infoStrBytes = infoStr.getBytes();
				int pv = Integer.MAX_VALUE;
				for(int i=0; i<infoStrBytes.length; i++)
					pv = pv + ((pv<<1)+(pv<<4)+(pv<<7)+(pv<<8)+(pv<<24))^infoStrBytes[i];

				if ((pv & 0x7fffffff) == ((MediaStream)stream).getTss())
					licenseMode = 8;					
			}
			
			this.license = stream.getStreams().addLicense(stream, licenseMode);

			if (this.license != null && !this.license.isValid())
			{
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(FileChunk.valueOf(-63 - -37, ""), appInstance.getContextStr()+""+stream.getName()));
			}
		}
		
		if (this.license != null && !this.license.isValid())
			return;
		
		ensureDataPacket(packetLength);

		if(dataPacket.addData(data, offset, len) == 0)
		{
			long packetTc = 0;
			boolean isSetData = false;
			boolean sendMetaData = true;
	
	    	try
	    	{
				byte[] packetArray = dataPacket.getData();
				
				if (packetArray != null && packetArray.length > 0)
				{
					int amfOffset = 0;
					// A leading zero byte is skipped so the AMF list parses from the first real
					// value.
					if (packetArray[0] == 0)
						amfOffset++;
					
					AMFDataList list = new AMFDataList(packetArray, amfOffset, packetArray.length-amfOffset);	            			
						
					// Only lists with at least two items whose first item is a string (AMF type 2)
					// are treated as commands.
					if (list != null && list.size() > 1 && list.get(0).getType() == 2)
					{
						boolean merge = stream.isMergeOnMetadata();
						String strOnSetData = list.getString(0);
						// When the first string is this marker, the marker is removed, merging is
						// forced and the packet is flagged; unless keepMetadata is set, the packet
						// itself will not be queued.
						if (strOnSetData.equals(FileChunk.valueOf(41 - -3, "")))
						{
							if (!this.keepMetadata)
								sendMetaData = false;
							isSetData = true;
							merge = true;
							list.remove(0);
						}
	
						if (list != null && list.size() > 1 && list.get(0).getType() == 2)
						{
							strOnSetData = list.getString(0);

							if (strOnSetData.equalsIgnoreCase(FileChunk.valueOf(974 / 229, "")))
							{
								int metaDataItemType = list.get(1).getType();
								// The metadata body must be an AMF object (type 3) or mixed array
								// (type 8); anything else leaves the packet unchanged.
								if (   metaDataItemType == 3
								    || metaDataItemType == 8)
	                			{
									AMFDataObj newOnMetaData = new AMFDataObj();

									// When merging, keys from the previous metadata are copied
									// first and the new ones overwrite them. Example: previous
									// {width:640, a:1} and new {width:1280} give {width:1280,
									// a:1}.
									if (merge)
									{
										AMFPacket currentMetaDataPacket = metadataPacket.get();
										AMFDataList currentMetaDataList = null;
				
										if (currentMetaDataPacket != null)
										{
											try
											{
												currentMetaDataList = new AMFDataList(currentMetaDataPacket.getData());
											}
											catch(Exception e)
											{
												
											}
											
											if (currentMetaDataList != null && currentMetaDataList.size() > 1)
											{
												int metaDataItem1Type = currentMetaDataList.get(1).getType();
												if (metaDataItem1Type == 3)
												{
													AMFDataObj newOnMetaDataItem = (AMFDataObj)currentMetaDataList.get(1);
													for(String key : (List<String>)newOnMetaDataItem.getKeys())
														newOnMetaData.put(key, newOnMetaDataItem.get(key));
												}
												else if (metaDataItem1Type == 8)
												{
													AMFDataMixedArray newOnMetaDataItem = (AMFDataMixedArray)currentMetaDataList.get(1);
													for(String key : (List<String>)newOnMetaDataItem.getKeys())
														newOnMetaData.put(key, newOnMetaDataItem.get(key));
												}
											}
										}
										
									}
	                				
	                			if (metaDataItemType == 3)
									{
										AMFDataObj newOnMetaDataItem = (AMFDataObj)list.get(1);
										for(String key : (List<String>)newOnMetaDataItem.getKeys())
											newOnMetaData.put(key, newOnMetaDataItem.get(key));
									}
									else if (metaDataItemType == 8)
									{
										AMFDataMixedArray newOnMetaDataItem = (AMFDataMixedArray)list.get(1);
										for(String key : (List<String>)newOnMetaDataItem.getKeys())
											newOnMetaData.put(key, newOnMetaDataItem.get(key));
									}

									if (newOnMetaData != null)
									{
										// The merged object is serialized under a fixed name and
										// wrapped in a type 0x12 packet, which is sent to the
										// stream, forwarded to the transcoder runner and kept for
										// new players.
										AMFDataList listOut = new AMFDataList();
										listOut.add(new AMFDataItem(FileChunk.valueOf(61 * 51, "")));
										listOut.add(newOnMetaData);
										byte[] outBuf = listOut.serialize();
										
										AMFPacket outMetadataPacket = new AMFPacket(0x12, 0, outBuf.length);
										outMetadataPacket.addData(outBuf, 0, outBuf.length);
			                			
										this.stream.notifyActionOnMetaData(outMetadataPacket);
										this.newOnMetadata(outMetadataPacket, timecode, isSetData);
										this.metadataPacket.set(outMetadataPacket);
										
										// Rewrite mode replaces the queued data packet's body with
										// the merged metadata and queues it even when it was
										// marked as suppressed.
										if (this.rewriteMetadata)
										{
											dataPacket.setDataBuffer(outBuf);
											sendMetaData = true;
										}
			                		}
			                	}
							}
	                	}
					}
				}
	    	}
	    	catch(Exception e) 
	    	{
	    		WMSLoggerFactory.getLogger(LiveReceiver.class).warn(FileChunk.valueOf(27 * 23, "")+e.toString());
	    	}
			
			try
			{
				// Data packets force a flush, so they are published at once instead of waiting for
				// the interval.
				if (sendMetaData)
				{
					packetTc = lastRecvDataTc == -1 ? 0 : timecode - lastRecvDataTc;
					lastRecvDataTc = timecode;
					packetSeq++;
					dataPacket.setTimecodes(packetTc, timecode);
					
					if (sorterEnabled)
					{
						packetSorter.addData(dataPacket, System.currentTimeMillis());
					}
					else
					{
						dataPacket.setSeq(packetSeq);
						pendingPackets.add(dataPacket);
					}
					
					newPacket(dataPacket);
					flush(timecode, true);
				}
	    	}
	    	catch(Exception e)
	    	{
	    		WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 1299 / 209)+stream.getContextStr()+Base64.insert("", 654 / 204)+e.toString());
	    	}
			
			dataPacket = null;
		}
	}

	/**
	 * True when the high nibble of the audio tag byte is 0xA, e.g. 0xAF; isH264 tests for 7 in the
	 * low nibble of the video byte, e.g. 0x17.
	 */
	public boolean isAAC(int audioFormat)
	{
		return (audioFormat & 0xF0) == 0xA0;
	}

	public boolean isH264(int videoFormat)
	{
		return (videoFormat & 0x0F) == 7;
	}

	/**
	 * Discards an unfinished audio packet with a warning, so that the next chunk begins a new one.
	 */
	public void startAudioPacket()
	{
		if (audioPacket != null)
		{
			WMSLoggerFactory.getLogger(null).warn(FileChunk.valueOf(739 / 131, "")+stream.getContextStr()+Base64.insert("", 27 + 94));
			audioPacket = null;
		}
	}
	
	/**
	 * Adds one chunk of an audio message. When complete, it applies the audio offset, stores AAC
	 * or codec-9 config headers and sends their codec info, then timestamps, queues, forwards and
	 * flushes the packet. Unlike video, config packets are also queued.
	 */
	public void addAudioData(byte[] data, int offset, int len, int totalLength, long srcTimecode)
	{
		// license check on first packet
		int needsCheck = 0;
		synchronized(this.licenseLock)
		{
			if (licenseCheckNeeded)
			{
				needsCheck = 1;
				licenseCheckNeeded = false;
			}
		}
		if (needsCheck == 1)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			
			int licenseMode = 0;
			if (stream.isTranscodeResult())
			{
				byte[] infoBytes = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
				String infoStr = stream.getExt()+""+stream.getName()+""+BufferUtils.encodeHexString(infoBytes)+FileChunk.valueOf(25 - -58, "");
				byte[] infoStrBytes = infoStr.getBytes();
				int pv = Integer.MAX_VALUE;
				for(int i=0; i<infoStrBytes.length; i++)
					pv = pv + ((pv<<1)+(pv<<4)+(pv<<7)+(pv<<8)+(pv<<24))^infoStrBytes[i];

				if ((pv & 0x7fffffff) == ((MediaStream)stream).getTss())
					licenseMode = 8;					
			}
			
			this.license = stream.getStreams().addLicense(stream, licenseMode);

			if (this.license != null && !this.license.isValid())
			{
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(Base64.insert("", 39 * 47), appInstance.getContextStr()+""+stream.getName()));
			}
		}
		
		if (this.license != null && !this.license.isValid())
			return;
		
		ensureAudioPacket(totalLength);

		//add bytes to audio packet
		if(this.audioPacket.addData(data, offset, len) == 0)
		{
        	try
        	{
				long timecode = srcTimecode;

				timecode += audioOffset;
				
				int audioCodecId = -1;
				boolean updateTimecode = true;
				boolean isCodecConfigFrame = false;
				boolean isAVCSequenceHeader = false;
	
				int byte1 = 0;
				int byte2 = 0;
			
				if(totalLength >= 1)
				{
					byte1 = this.audioPacket.getFirstByte();
					// The audio codec id is the high nibble of the tag byte.
					audioCodecId = (byte1 >> 4) & 0x0F;
				}
				if(totalLength >= 2)
				{
					byte2 = this.audioPacket.getSecondByte();
				}
				
				if (audioCodecId != -1)
				{                        	
					synchronized(this.audioCodecConfigs)
					{
						this.audioCodecId = audioCodecId;
					}
				}

				if (totalLength>=2 && audioCodecId != -1)
				{
					if (audioCodecId == 10)		// AAC
					{
						// store sequence header
						if(byte2 == 0)
						{
							isAVCSequenceHeader = true;
							isCodecConfigFrame = true;
							
							synchronized(this.audioCodecConfigs)
							{
								this.audioCodecConfigs.put(new Long(timecode), this.audioPacket);
								this.lastAudioConfigPacket.set(this.audioPacket);
								this.audioConfigCount = this.audioCodecConfigs.size();
							}

							this.notifyCodecInfoAudio(audioCodecId, this.audioPacket);
							this.audioConfigNeeded = false;
						}
					}
					else if (audioCodecId == 9)
					{
						if(byte2 == 0)
						{
							isAVCSequenceHeader = true;
							isCodecConfigFrame = true;
							
							synchronized(this.audioCodecConfigs)
							{
								this.audioCodecConfigs.put(new Long(timecode), this.audioPacket);
								this.lastAudioConfigPacket.set(this.audioPacket);
								this.audioConfigCount = this.audioCodecConfigs.size();
							}

							this.notifyCodecInfoAudio(audioCodecId, this.audioPacket);
							this.audioConfigNeeded = false;
						}
					}
					else
					{
						// Codecs without config headers put a null entry in the map once a config
						// was recorded, then send codec info one time.
						if (lastAudioConfigPacket.get() != null)
						{
							synchronized(this.audioCodecConfigs)
							{
								this.audioCodecConfigs.put(new Long(timecode), null);
								this.lastAudioConfigPacket.set(null);
								this.audioConfigCount = this.audioCodecConfigs.size();
							}
						}

						if (audioConfigNeeded)
						{
							this.notifyCodecInfoAudio(audioCodecId, this.audioPacket);
							audioConfigNeeded = false;
						}
					}
				}

				// Delta to the previous audio timecode, 0 for the first packet; maxTimecode
				// follows the same rule as for video.
				long packetTc = lastRecvAudioTc == -1 ? 0 : timecode - lastRecvAudioTc;

				if(updateTimecode)
				{
					packetSeq++;
					lastRecvAudioTc = timecode;
					
					if (packetSeq-this.maxSeq.get() > 10 || timecode > this.maxTimecode.get())
					{
						this.maxTimecode.set(timecode);
						this.maxSeq.set(packetSeq);
					}
					
					this.audioPacket.setTimecodes(packetTc, timecode);
					
					if (this.timecodeDebugState != null)
					{
						long utcNow = System.currentTimeMillis();

						boolean doDebug = true;
						if (timecodeDebugState.audioCount < 30)
						{
							timecodeDebugState.audioWallTime = utcNow;
							timecodeDebugState.audioTimecode = timecode;
							timecodeDebugState.audioCount++;
							doDebug = false;
						}
						
						if (doDebug)
						{
							String typeStr = StringUtils.intToHexStr(this.audioPacket.getFirstByte() & 0xff, 2);
							String sizeStr = StringUtils.intToStr(totalLength, 5);
							long drift = (timecodeDebugState.audioWallTime + (timecode - timecodeDebugState.audioTimecode)) - utcNow;
							String driftStr = ""+drift;
							if (drift > 0)
								driftStr = " "+drift;
							String outStr = Base64.insert("", 80 - 39) + stream.getContextStr() + FileChunk.valueOf(646 / 163, "") + typeStr + Base64.insert("", 1289 / 248) + sizeStr + Base64.insert("", 12 - 30) + timecode + "" + packetTc + FileChunk.valueOf(84 + 58, "") + utcNow + "" + driftStr;
							
							if (this.debugEnabled)
								WMSLoggerFactory.getLogger(null).debug(outStr);
							else
								WMSLoggerFactory.getLogger(null).info(outStr);
						}
					}
					
					if (sorterEnabled)
					{
						packetSorter.addAudio(audioPacket, System.currentTimeMillis());
					}
					else
					{
						this.audioPacket.setSeq(packetSeq);
						pendingPackets.add(audioPacket);
					}
					this.newPacket(audioPacket);
					
					flush(timecode, false);
				}
        	}
        	catch(Exception e)
        	{
        		WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 784 / 125)+stream.getContextStr()+FileChunk.valueOf(393 / 114, "")+e.toString());
        	}

        	audioPacket = null;
		}
	}

	/**
	 * The accessors below read a snapshot of the published list, which flush replaces as a whole
	 * rather than editing after publishing.
	 */
	public int getPacketCount()
	{
		return packets.get().size();
	}

	public long getLastPacketTC()
	{
		long tc = -1;
		List list = packets.get();
		int size = list.size();
		if (size > 0)
			tc = ((AMFPacket)list.get(size-1)).getAbsTimecode();
		
		return tc;
	}

	public long getFirstPacketTC()
	{
		long tc = -1;
		List list = packets.get();
		if (list.size() > 0)
			tc = ((AMFPacket)list.get(0)).getAbsTimecode();
		
		return tc;
	}

	public AMFPacket getLastPacket()
	{
		List list = packets.get();
		int size = list.size();
		if (size > 0)
			return (AMFPacket)list.get(size-1);
		
		return null;
	}

	/**
	 * Besides returning the current list, it records the flush-time timecodes as the last sent
	 * ones, so each call marks those packets as handed out.
	 */
	public List<AMFPacket> getPlayPackets()
	{
		this.lastSentAudioTc = this.lastFlushAudioTc;
		this.lastSentVideoTc = this.lastFlushVideoTc;
		this.lastSentDataTc = lastFlushDataTc;
		return this.packets.get();
	}

	/**
	 * Builds the next published list: copies the current one, appends packets released by the
	 * sorter or the pending queue, trims it, snapshots the received timecodes and swaps it in. It
	 * then may notify idle players and recomputes timecodeOffset.
	 */
	private final void flush(long timecode, boolean isDataPacket, long currentTime)
	{
		List newPackets = new ArrayList();
		newPackets.addAll(this.packets.get());

		int changes = 0;
		
		if (sorterEnabled)
		{
			// The sorter returns packets it has held long enough, judged against currentTime and
			// sorterDelay; each is renumbered in release order, and the last key frame among them
			// is remembered.
			List newPackets2 = packetSorter.getPackets(currentTime, sorterDelay);
			AMFPacket lastFlushedKeyFrame = null;
			for(AMFPacket p : (List<AMFPacket>)newPackets2)
			{
				sorterSeq++;
				p.setSeq(sorterSeq);
				if (FLVUtils.isVideoKeyFrame(p))
					lastFlushedKeyFrame = p;
				newPackets.add(p);
				changes++;
			}
			
			if (lastFlushedKeyFrame != null)
				this.lastKeyFramePacket.set(lastFlushedKeyFrame);
		}
		else
		{
			newPackets.addAll(this.pendingPackets);
			changes = this.pendingPackets.size();
			this.pendingPackets.clear();
			
			if (keyFrame != null)
			{
				this.lastKeyFramePacket.set(keyFrame);
				keyFrame = null;
			}
		}
		
		trim(newPackets);

		int packetsCount = newPackets.size();
		
		lastFlushAudioTc = lastRecvAudioTc;
		lastFlushVideoTc = lastRecvVideoTc;
		lastFlushDataTc = lastRecvDataTc;
		
		this.packets.set(newPackets);
		
		if (idleNotify)
			notifyIdle();

		long newOffset = 0;
		
		// The first publish sets the anchors; after that, the offset is wall time elapsed minus
		// timecode advanced. Example: anchors 10000 ms and timecode 0, later 12050 ms with max
		// timecode 2000 gives 50.
		if (flushTimeBase == -1)
		{
			flushTimeBase = currentTime;
			flushTimecodeBase = flushMaxTimecode;
		}
		else
		{
			newOffset = (currentTime - flushTimeBase) - (flushMaxTimecode - flushTimecodeBase);
		}
		
		this.timecodeOffset = newOffset;
		
		if (this.timecodeDebugState != null)
		{
			long lastSeq = 0;
			int last = newPackets.size();
			if (newPackets.size() > 0)
			{
				AMFPacket lastPacket = (AMFPacket)newPackets.get(last-1);
				lastSeq = lastPacket.getSeq();
			}
			
			long lastFlushTimeMs = 0;
			if (this.timecodeDebugState.lastFlushTime >= 0)
				lastFlushTimeMs = currentTime - this.timecodeDebugState.lastFlushTime;
			
			this.timecodeDebugState.lastFlushTime = currentTime;
			
			String outStr = FileChunk.valueOf(31 + 80, "") + stream.getContextStr() + FileChunk.valueOf(21 * 51, "") + idleNotify + FileChunk.valueOf(59 + 15, "") + changes + FileChunk.valueOf(35 * 15, "") + packetsCount + FileChunk.valueOf(102 + 78, "") + newOffset + FileChunk.valueOf(39 - 29, "") + currentTime + "" + lastFlushTimeMs + Base64.insert("", 457 / 110) + lastSeq;
						
			if (this.debugEnabled)
				WMSLoggerFactory.getLogger(null).debug(outStr);
			else
				WMSLoggerFactory.getLogger(null).info(outStr);
		}
	}
	
	/**
	 * Forced when isDataPacket is true. Otherwise it tracks the highest timecode and publishes
	 * only when that has advanced flushIntervalMs past the last flush anchor, or wall time has.
	 * Example with 50: anchors at timecode 1000 and time 5000, timecode 1030 at 5020 waits, and
	 * timecode 1050 publishes and moves both anchors.
	 */
	private final void flush(long timecode, boolean isDataPacket)
	{
		boolean doFlush = isDataPacket;
		
		long currentTime = System.currentTimeMillis();
		
		synchronized(timeLock)
		{
			// unless forced, flush at most once per flush interval
			if (!doFlush)
			{
				// Anchors are filled on the first unforced call, so the first packet never
				// publishes on its own.
				flushMaxTimecode = timecode > flushMaxTimecode ? timecode : flushMaxTimecode;
				lastFlushTimecode = (lastFlushTimecode == -1) ? flushMaxTimecode : lastFlushTimecode;
				lastFlushTime = currentTime;
				lastFlushRtTimecode = (lastFlushRtTimecode == -1) ? lastFlushTime : lastFlushRtTimecode;
	
				doFlush = (flushMaxTimecode >= lastFlushTimecode+flushIntervalMs) || (lastFlushTime >= lastFlushRtTimecode+flushIntervalMs);

				if (debugEnabled)
					WMSLoggerFactory.getLogger(null).debug(FileChunk.valueOf(455 / 110, "")+stream.getContextStr()+FileChunk.valueOf(-52 - 12, "")+doFlush+""+idleNotify+""+flushIntervalMs+Base64.insert("", 45 * 33)+flushMaxTimecode+""+(lastFlushTimecode+flushIntervalMs)+FileChunk.valueOf(656 / 140, "")+lastFlushTime+""+(lastFlushRtTimecode+flushIntervalMs));
	
				if (doFlush)
				{
					lastFlushTimecode = flushMaxTimecode;
					lastFlushRtTimecode = lastFlushTime;
				}
			}
			
			if (doFlush)
				flush(timecode, isDataPacket, currentTime);
		}
	}

	public AMFPacket getLastKeyFrame()
	{
		return this.lastKeyFramePacket.get();
	}
	
	/**
	 * Drops packets from the front whose absolute timecode is more than maxLatency behind the last
	 * packet. Example: last packet at 20000 with 8000 drops those below 12000, stopping at the
	 * first packet inside the window. It also prunes old codec configs.
	 */
	public void trim(List<AMFPacket> newPackets)
	{
		int strip = 0; 
		int size = newPackets.size();
		if (size == 0)
			return;

		int removedCount = 0;
		long minTime = newPackets.get(size-1).getAbsTimecode() - maxLatency;
		
		while(size > 0 && newPackets.get(0).getAbsTimecode() < minTime)
		{
			newPackets.remove(0);
			removedCount++;
			size--;
		}
		
		if (removedCount == 0)
			staleTrims++;
		else
		{
			staleTrims = 0;
			this.trimmed = true;
		}
		
		// stuff is stale, do a more vigorous trim
		if (staleTrims >= 3 && size > 0)
		{
			int idx = size-1;
			while(idx >= 0 && newPackets.get(idx).getAbsTimecode() >= minTime)
				idx--;

			int count = 0;
			for(int i=0; i<=idx; i++)
			{
				newPackets.remove(0);
				size--;
				count++;
			}

			if (maxPacketsPerSecond > 0)
			{
				int countValue = (maxPacketsPerSecond * maxLatency)/1000;
				if (size > countValue)
				{
					while(size > countValue)
					{
						newPackets.remove(0);
						size--;
						count++;
					}
				}
			}
			
			staleTrims = 0;
		}
		
		// With more than 10 audio configs, it counts those keyed before the first remaining
		// packet, keeps two of them and removes the rest, oldest first. Example: 12 configs with 8
		// older gives 6 removed; a count of 2 or less removes none.
		if (audioConfigCount > 10)
		{
			try
			{
				if (newPackets.size() > 0)
				{
					long packetTimecode = newPackets.get(0).getAbsTimecode();

					int count = 0;
					
					synchronized(audioCodecConfigs)
					{
						Iterator<Long> keyIter = this.audioCodecConfigs.keySet().iterator();
						while(keyIter.hasNext())
						{
							long timecode = keyIter.next().longValue();
							if (timecode < packetTimecode)
								count++;
							else
								break;
						}
						
						count -= 2;		// keep a couple of older config packets
						
						for(int i=0; i<count; i++)
						{
							Long firstKey = this.audioCodecConfigs.firstKey();
							this.audioCodecConfigs.remove(firstKey);
							if (this.audioCodecConfigs.size() <= 0)
								break;
						}
						this.audioConfigCount = this.audioCodecConfigs.size();
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.valueOf(115 - 1, "") + e.toString());
			}
		}

		// Same pruning for video configs, under the video map lock.
		if (videoConfigCount > 10)
		{
			try
			{
				if (newPackets.size() > 0)
				{
					long packetTimecode = newPackets.get(0).getAbsTimecode();

					int count = 0;
					synchronized(videoCodecConfigs)
					{
						Iterator<Long> keyIter = this.videoCodecConfigs.keySet().iterator();
						while(keyIter.hasNext())
						{
							long timecode = keyIter.next().longValue();
							if (timecode < packetTimecode)
								count++;
							else
								break;
						}
						
						count -= 2;		// keep a couple of older config packets
						
						for(int i=0; i<count; i++)
						{
							Long firstKey = this.videoCodecConfigs.firstKey();
							this.videoCodecConfigs.remove(firstKey);
							if (this.videoCodecConfigs.size() <= 0)
								break;
						}
						this.videoConfigCount = this.videoCodecConfigs.size();
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.insert("", 120 / 35) + e.toString());
			}
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void trim()
	{
	}
	
	public int getMaximumLiveLatency() {
		return maxLatency;
	}
	
	public void setMaximumLiveLatency(int value) {
		maxLatency = value;
	}

	public int getSrc()
	{
		return this.src;
	}
	
	public void setSrc(int src)
	{
		this.src = src;
	}
	
	/**
	 * Passes shutdown to the transcoder runner only, under the same holding rule as the other
	 * events; unlike close, it does not flush or reset any state.
	 */
	public void shutdown()
	{
    	boolean type1 = true;
		if (delaying)
		{
			// hold events until the stream has a name
			if (stream.getName().length() > 0 || delayedHolders.size() > 100)
			{
				if (delayedHolders.size() > 100)
					WMSLoggerFactory.getLogger(null).warn(FileChunk.valueOf(104 + 90, "")+stream.getContextStr()+Base64.insert("", 21 * 17));
			
				if (delayedHolders.size() > 0)
				{
					initPacketizers();
					handleDelayed();
				}
				
				delaying = false;
			}
			else
			{
				addDelayed(new PacketizerDelayHolder(DELAY_SHUTDOWN));
				type1 = false;
			}
		}

		if (type1)
		{
			if (this.transcoderRunner != null)
				this.transcoderRunner.shutdown();
		}
	}

	/**
	 * Passes close to the transcoder runner under the holding rule, publishes pending packets with
	 * a forced flush, then resets everything, including the sequence counters that resetTimecodes
	 * keeps.
	 */
	public void close()
	{
    	boolean type1 = true;
		if (delaying)
		{
			// hold events until the stream has a name
			if (stream.getName().length() > 0 || delayedHolders.size() > 100)
			{
				if (delayedHolders.size() > 100)
					WMSLoggerFactory.getLogger(null).warn(Base64.insert("", 799 / 164)+stream.getContextStr()+Base64.insert("", 51 * 9));
			
				if (delayedHolders.size() > 0)
				{
					initPacketizers();
					handleDelayed();
				}
				
				delaying = false;
			}
			else
			{
				addDelayed(new PacketizerDelayHolder(DELAY_CLOSE));
				type1 = false;
			}
		}

		if (type1)
		{
			if (this.transcoderRunner != null)
				this.transcoderRunner.close();
		}

		// flush remaining packets
		this.flush(0, true);		

		this.packets.set(new ArrayList());
		this.spareList.set(new ArrayList());
		
		this.lastKeyFramePacket.set(null);
		this.metadataPacket.set(null);
		
		videoCodecConfigs.clear();
		videoConfigCount = 0;
		this.lastVideoConfigPacket.set(null);
		
		audioCodecConfigs.clear();
		audioConfigCount = 0;
		this.lastAudioConfigPacket.set(null);
		
		this.keyFrame = null;
		
		pendingPackets.clear();
		
		this.packetSeq = 0;
		this.sorterSeq = 0;
		this.lastRecvAudioTc = -1;
		this.lastRecvVideoTc = -1;
		this.lastRecvDataTc = -1;
		this.lastSentAudioTc = -1;
		this.lastSentVideoTc = -1;
		this.lastSentDataTc = -1;
		this.lastFlushAudioTc = -1;
		this.lastFlushVideoTc = -1;
		this.lastFlushDataTc = -1;
		
		this.inVideoConfig = false;
		this.inVideoFrame = false;
		
		// reset timecode anchors
		
		this.flushTimecodeBase = -1;
		this.flushTimeBase = -1;
		this.lastFlushTimeOut = -1;
		
		this.lastDebugTime = -1;
		
		this.flushMaxTimecode = -1;
		this.lastFlushTimecode = -1;
		
		this.timecodeOffset = 0; 
		
		maxTimecode.set(-1);
		maxSeq.set(-1);
		staleTrims = 0;
		trimmed = false;
		
		if (this.timecodeDebugState != null)
			this.timecodeDebugState = new PacketTimecodeDebug();
	}
	
	public long getMaxTimecode()
	{
		return maxTimecode.get();
	}
	
	public long getTimecodeOffset()
	{
		return this.timecodeOffset;
	}
	
	/**
	 * Publishes the largest received timecode of the three tracks, or 0 before any packet, as a
	 * global log value, unless that value is already set.
	 */
	public void updateLoggingValues()
	{
		long tc = Math.max(lastRecvAudioTc, Math.max(lastRecvVideoTc, lastRecvDataTc));
		if (tc < 0)
			tc = 0;
		
		if (!WMSLoggerFactory.isGlobalLogValueSet(Base64.insert("", 23 * 23)))
			WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 5 + 101), new Long(tc));
	}

	public long getLastReceivedAudioTC()
	{
		return lastRecvAudioTc;
	}
	
	public long getLastReceivedVideoTC()
	{
		return lastRecvVideoTc;
	}
	
	public long getLastReceivedDataTC()
	{
		return lastRecvDataTc;
	}
	
	public long getLastSentAudioTC()
	{
		return this.lastSentAudioTc;
	}
	
	public long getLastSentVideoTC()
	{
		return this.lastSentVideoTc;
	}
	
	public long getLastSentDataTC()
	{
		return this.lastSentDataTc;
	}
	
	public long getLastFlushAudioTC()
	{
		return lastFlushAudioTc;
	}
	
	public long getLastFlushVideoTC()
	{
		return lastFlushVideoTc;
	}
	
	public long getLastFlushDataTC()
	{
		return lastFlushDataTc;
	}
	
	public long getLastFlushTimecode()
	{
		return lastFlushTimecode;
	}
	
	public long getLastFlushRTTimecode()
	{
		return lastFlushRtTimecode;
	}
	
	public long getLastFlushTime()
	{
		return lastFlushTimeOut;
	}
	
	/**
	 * Returns the config for a time: the exact key if present, otherwise the greatest earlier key,
	 * otherwise the earliest key. Example: keys 1000 and 5000, query 5000 gives 5000, query 4000
	 * gives 1000, query 500 gives 1000. The result is null when the map is empty or the entry is a
	 * null marker.
	 */
	public AMFPacket getAudioCodecConfigPacket(long fromTimecode)
	{
		AMFPacket result = null;

		Long fromTc = new Long(fromTimecode);
		synchronized(this.audioCodecConfigs)
		{
			if (this.audioCodecConfigs.size() > 0)
			{
				Long matchKey = null;
				
				// try exact match
				SortedMap tailMap = this.audioCodecConfigs.tailMap(fromTc);
				if (tailMap.size() > 0 && ((Long)tailMap.firstKey()).longValue() == fromTimecode)
				{
					matchKey = (Long)tailMap.firstKey();
					result = (AMFPacket)tailMap.get(matchKey);
				}
				else 
				{
					// try less than
					SortedMap headMap = this.audioCodecConfigs.headMap(fromTc);
					if (headMap.size() > 0)
					{
						matchKey = (Long)headMap.lastKey();
						result = (AMFPacket)headMap.get(matchKey);
					}
					else
					{
						matchKey = this.audioCodecConfigs.firstKey();
						result = this.audioCodecConfigs.get(matchKey);
					}
				}
			}		
		}
		return result;
	}

	/**
	 * Stores a config supplied from outside under the given timecode and makes it the last config.
	 */
	public void addAudioCodecConfigPacket(long fromTimecode, AMFPacket packet)
	{
		synchronized(this.audioCodecConfigs)
		{
			this.audioCodecConfigs.put(new Long(fromTimecode), packet);
			this.lastAudioConfigPacket.set(packet);
			this.audioConfigCount = this.audioCodecConfigs.size();
		}
	}

	/**
	 * Reads the NAL length size from the config in force at the timecode; 4 when there is no
	 * config, it is too short, or it fails to decode.
	 */
	public int getNALUnitSizeLength(long fromTimecode)
	{
		int nalLen = 4;
		
		AMFPacket p = this.getVideoCodecConfigPacket(fromTimecode);
		if (p != null)
		{
			byte[] packetArray = p.getData();
			int totalLen = p.getSize();
			if (packetArray != null && totalLen>5)
			{
				H264CodecConfigInfo cci = H264Utils.decodeAVCC(packetArray, 5);
				if (cci != null)
					nalLen = cci.nalUnitLen;
			}
		}
		return nalLen;
	}

	public AMFPacket getVideoCodecConfigPacket(long fromTimecode)
	{
		AMFPacket result = null;

		Long fromTc = new Long(fromTimecode);
		synchronized(this.videoCodecConfigs)
		{
			if (this.videoCodecConfigs.size() > 0)
			{
				Long matchKey = null;
				
				// try exact match
				SortedMap tailMap = this.videoCodecConfigs.tailMap(fromTc);
				if (tailMap.size() > 0 && ((Long)tailMap.firstKey()).longValue() == fromTimecode)
				{
					matchKey = (Long)tailMap.firstKey();
					result = (AMFPacket)tailMap.get(matchKey);
				}
				else 
				{
					// try less than
					SortedMap headMap = this.videoCodecConfigs.headMap(fromTc);
					if (headMap.size() > 0)
					{
						matchKey = (Long)headMap.lastKey();
						result = (AMFPacket)headMap.get(matchKey);
					}
					else
					{
						matchKey = this.videoCodecConfigs.firstKey();
						result = this.videoCodecConfigs.get(matchKey);
					}
				}
			}		
		}
		return result;
	}

	public void addVideoCodecConfigPacket(long fromTimecode, AMFPacket packet)
	{
		synchronized(this.videoCodecConfigs)
		{
			this.videoCodecConfigs.put(new Long(fromTimecode), packet);
			this.lastVideoConfigPacket.set(packet);
			this.videoConfigCount = this.videoCodecConfigs.size();
		}
	}

	/**
	 * Gives a new play position the merged metadata first, when there is any.
	 */
	public void onStreamStart(@SuppressWarnings("rawtypes") List streamPosList, long timecode)
	{
		AMFPacket amfPacket = this.metadataPacket.get();
		if (amfPacket != null)
			streamPosList.add(amfPacket);
	}
	
	/**
	 * Publishes only when the unsorted queue holds packets; with sorting on that queue stays
	 * empty, so this call does nothing.
	 */
	public void flush()
	{
		if (pendingPackets.size() > 0)
			flush(0, true);
	}
	
	public ILiveStreamPacketizer getLiveStreamPacketizer(String name)
	{
		return this.stream.getStreams().getLiveStreamPacketizer(this.stream.getName(), name, false);
	}
	
	/**
	 * Codec id getters read under the same map locks that addVideoData and addAudioData use to
	 * write them.
	 */
	public int getVideoCodecId()
	{
		synchronized(this.videoCodecConfigs)
		{
			return videoCodecId;
		}
	}
	public int getAudioCodecId()
	{
		synchronized(this.audioCodecConfigs)
		{
			return this.audioCodecId;
		}
	}

	public void setVideoCodecId(int videoCodecId)
	{
		synchronized(this.audioCodecConfigs)
		{
			this.videoCodecId = videoCodecId;
		}
	}
	
	public void setAudioCodecId(int audioCodecId)
	{
		synchronized(this.audioCodecConfigs)
		{
			this.audioCodecId = audioCodecId;
		}
	}
	
	/**
	 * Drift anchors for the timecode debug log, one set per track, plus the wall time of the last
	 * flush.
	 */
	private class PacketTimecodeDebug
	{
		long videoWallTime = -1;
		long videoTimecode = -1;
		int videoCount = 0;
		long audioWallTime = -1;
		long audioTimecode = -1;
		int audioCount = 0;
		long lastFlushTime = -1;
	}
	
	/**
	 * Kinds of held events replayed by handleDelayed.
	 */
	private static final int DELAY_METADATA = 1;
	private static final int DELAY_PACKET = 2;
	private static final int DELAY_RESET = 3;
	private static final int DELAY_CLOSE = 4;
	private static final int DELAY_SHUTDOWN = 5;

	/**
	 * One held event; packet, timecode and flag are filled only for the kinds that use them.
	 */
	private class PacketizerDelayHolder
	{
		private int type = -1;
		private AMFPacket packet = null;
		private long timecode = -1;
		private boolean flag = false;
		
		private PacketizerDelayHolder(int type)
		{
			this.type = type;
		}

		private PacketizerDelayHolder(int type, AMFPacket packet)
		{
			this.type = type;
			this.packet = packet;
		}

		private PacketizerDelayHolder(int type, AMFPacket packet, long timecode, boolean flag)
		{
			this.type = type;
			this.packet = packet;
			this.timecode = timecode;
			this.flag = flag;
		}
	}

	/**
	 * Scans the published list backward for the newest audio and video packets that are at least 2
	 * bytes and not config packets. Each required track needs a known codec id and such a packet,
	 * and AAC or H.264 also needs a stored config. It updates the last sent timecodes through
	 * getPlayPackets.
	 */
	public boolean isPublishStreamReady(boolean needsAudio, boolean needsVideo)
	{
		boolean result = true;

		AMFPacket audioPacket = null;
		AMFPacket videoPacket = null;

		List<AMFPacket> streamPosList = this.getPlayPackets();
		if (streamPosList != null && streamPosList.size() > 0)
		{
			AMFPacket dataPacket = null;
			for (int i=streamPosList.size()-1; i>=0; i--)
			{
				AMFPacket amfPacket = streamPosList.get(i);
				int type = amfPacket.getType();
    			if (type == 0x08)
    			{
    				if (audioPacket == null && amfPacket.getSize() >= 2 && !FLVUtils.isAudioCodecConfig(amfPacket))
    					audioPacket = amfPacket;
    			}
    			else if (type == 0x09)
    			{
    				if (videoPacket == null && amfPacket.getSize() >= 2 && !FLVUtils.isVideoCodecConfig(amfPacket))
    					videoPacket = amfPacket;
    			}

    			if (videoPacket != null && audioPacket != null)
    				break;
    		}
		}
		
		if (needsAudio)
		{
			int audioCodecId = this.getAudioCodecId();
			if (audioCodecId != -1)
			{
				if (audioCodecId == 0x0A)		// AAC
				{
					int aacCfgPacketCount = 0;
					synchronized(this.audioCodecConfigs)
					{
						aacCfgPacketCount = this.audioCodecConfigs.size();
					}
					
					if (aacCfgPacketCount <= 0)
						result = false;
				}
			}
			else
				result = false;

			if (audioPacket == null)
				result = false;
		}

		if (needsVideo)
		{
			int videoCodecId = this.getVideoCodecId();
			if (videoCodecId != -1)
			{
				if (videoCodecId == 0x07)		// H.264
				{
					int avcCfgPacketCount = 0;
					synchronized(this.videoCodecConfigs)
					{
						avcCfgPacketCount = this.videoCodecConfigs.size();
					}
					
					if (avcCfgPacketCount <= 0)
						result = false;
				}
			}
			else
				result = false;

			if (videoPacket == null)
				result = false;
		}

		return result;
	}
	
	/**
	 * Splits the stream's packetizer list on a separator and, for each name that the application
	 * allows and whose definition is not a repeater and has a certain property false, registers
	 * the name with a null packetizer. The runner is created only when at least one name
	 * qualifies, which also guarantees vhost is set.
	 */
	private void createPacketizers()
	{
    	IVHost vhost = null;
    	int liveStreamPackerInitCount = 0;
    	
		Map<String, ILiveStreamPacketizer> liveStreamPackets = new HashMap<String, ILiveStreamPacketizer>();
		
		String liveStreamPacketizerList = this.stream.getLiveStreamPacketizerList();
		if (liveStreamPacketizerList != null && liveStreamPacketizerList.length() > 0)
		{
			IApplicationInstance appInstance = this.stream.getStreams().getAppInstance();
			if (appInstance != null)
			{
				appInstance.getStreams();
				this.stream.getName();

				vhost = appInstance.getVHost();
				LiveStreamPacketizerList liveStreamPacketizers = vhost.getLiveStreamPacketizerList();

				if (liveStreamPacketizerList != null && liveStreamPacketizerList.length() > 0)
				{
					liveStreamPacketizerList = liveStreamPacketizerList.replace("", "");
					liveStreamPacketizerList = liveStreamPacketizerList.replace("", "");
					
					String[] packetizers = liveStreamPacketizerList.split(FileChunk.valueOf(55 * 55, ""));
					for(int i=0; i<packetizers.length; i++)
					{
						String packetizerName = packetizers[i].trim();
						if (packetizerName.length() > 0)
						{
							if (appInstance.getLiveStreamPacketizerControl().isLiveStreamPacketize(packetizerName, this.stream))
							{
								LiveStreamPacketizerItem def = liveStreamPacketizers.getLiveStreamPacketizerDef(packetizerName);
								if (def != null && (!def.isRepeater() && !def.getProperties().getPropertyBoolean(FileChunk.valueOf(596 / 88, ""), false)))
								{
									liveStreamPackets.put(packetizerName, null);
									liveStreamPackerInitCount++;
								}
							}
						}
					}
				}
			}
		}
		
		if (liveStreamPackerInitCount > 0)
		{
			this.packetizerRunner = new LiveStreamPacketizerRunner(this.stream, vhost.getHandlerThreadPool());
			this.packetizerRunner.setLiveStreamPacketizers(liveStreamPackets);
		}
	}
	
	/**
	 * Creates a transcoder for each listed name that the application allows, has a definition and
	 * can be built, but only when it has a license holder. After the counter checks and server
	 * registration it is stored on the stream and in the runner map, and a runner is created when
	 * at least one was added.
	 */
	private void createTranscoders()
	{
    	IVHost vhost = null;
    	int liveStreamTranscoderInitCount = 0;
    	
		Map<String, ILiveStreamTranscoder> liveStreamTranscoders = new HashMap<String, ILiveStreamTranscoder>();

		String liveStreamTranscoderList = this.stream.getLiveStreamTranscoderList();
		if (liveStreamTranscoderList != null && liveStreamTranscoderList.length() > 0)
		{
			IApplicationInstance appInstance = this.stream.getStreams().getAppInstance();
			if (appInstance != null)
			{
				appInstance.getStreams();
				this.stream.getName();

				vhost = appInstance.getVHost();
				LiveStreamTranscoderList lstList = vhost.getLiveStreamTranscoderList();

				if (liveStreamTranscoderList != null && liveStreamTranscoderList.length() > 0)
				{
					liveStreamTranscoderList = liveStreamTranscoderList.replace("", "");
					liveStreamTranscoderList = liveStreamTranscoderList.replace("", "");
					
					String[] transcoders = liveStreamTranscoderList.split(FileChunk.valueOf(10 - 41, ""));
					for(int i=0; i<transcoders.length; i++)
					{
						String transcoderName = transcoders[i].trim();
						if (transcoderName.length() > 0)
						{
							if (appInstance.getLiveStreamTranscoderControl().isLiveStreamTranscode(transcoderName, this.stream))
							{
								LiveStreamTranscoderItem def = lstList.getLiveStreamTranscoderDef(transcoderName);
								if (def != null && LiveStreamTranscoder.isTranscoderAvailable())
								{
									ILiveStreamTranscoder lst = LiveStreamTranscoderFactory.createInstance(this.stream, def);

									if (lst != null)
									{
										// license check
										LicenseHolder licenseHolder = lst.getLicenseHolder();
										if (licenseHolder != null)
										{
											lst.isTemplateLoaded();
											if (lst.isTemplateLoaded())
											{
												try
												{
													// With a loaded template, cb0 is a plain copy of the
													// shared byte array and cb1 the copy XORed with
													// antitamper0 from offset 11; both go to the
													// application counter under the server counter lock.
													int counterId = 1;
													byte[] antitamper0 = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.valueOf(23 * 51, ""))).toByteArray();
													byte[] antitamper1 = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.valueOf(63 - -62, ""))).toByteArray();
			
													byte[] cb0 = new byte[ModuleConnect.lc.length];
													byte[] cb1 = new byte[ModuleConnect.lc.length];
													System.arraycopy(ModuleConnect.lc, 0, cb0, 0, ModuleConnect.lc.length);
													System.arraycopy(ModuleConnect.lc, 0, cb1, 0, ModuleConnect.lc.length);
													for(int j=0; j<cb1.length; j++)
														cb1[j] ^= antitamper0[(j+11) % antitamper0.length];
													
													LicenseCounter counter = Server.getInstance().getLicenseCounter(counterId);
													LicenseCounter appCounter = ((ApplicationInstance)appInstance).getLicenseCounter(counterId);
													boolean isValid;
													
													synchronized(counter)
													{
														isValid = appCounter.validateNewConnection(licenseHolder, cb0);
														if (isValid)
															appCounter.acceptConnection(licenseHolder, cb1);
														else
															appCounter.rejectConnection(licenseHolder, 0, cb1);
													}

													// The bytes are recomputed and compared with what
													// was passed; on any mismatch both values are logged
													// and the JVM ends through System.exit(1). Any
													// exception in this block is ignored, and the
													// transcoder is still added.
													if (cb0 != null)
													{
														byte[] cb2  = new byte[ModuleConnect.lc.length];
														System.arraycopy(ModuleConnect.lc, 0, cb2, 0, ModuleConnect.lc.length);
														for(int j=0; j<ModuleConnect.lc.length; j++)
														{
															cb2[j] ^= antitamper1[(j+3) % antitamper1.length];
															cb2[j] ^= antitamper0[(j+8) % antitamper0.length];
															cb2[j] ^= antitamper1[(j+2) % antitamper1.length];
															cb2[j] ^= antitamper0[(j+1) % antitamper0.length];
															if (cb2[j] != cb0[j])
															{
																WMSLoggerFactory.getLogger(LiveReceiver.class).error(Base64.insert("", -10 - -1)+cb0[j]+""+cb2[j]);
																System.exit(1);
															}
														}
													}

													if (cb1 != null)
													{
														byte[] cb2  = new byte[ModuleConnect.lc.length];
														System.arraycopy(ModuleConnect.lc, 0, cb2, 0, ModuleConnect.lc.length);
														for(int j=0; j<ModuleConnect.lc.length; j++)
														{
															byte b00 = cb2[j];
															byte b01 = cb2[j] ^= antitamper0[(j+11) % antitamper0.length];
															byte b02 = cb2[j] ^= antitamper1[(j+8) % antitamper1.length];
															if (cb1[j] != cb2[j])
															{
																WMSLoggerFactory.getLogger(null).error(FileChunk.valueOf(-50 - 13, "")+
																		j+Base64.insert("", -19 - -54)+cb1[j]+Base64.insert("", 390 / 75)+cb2[j]+Base64.insert("", 109 - 47)+
																		b00+""+b01+""+b02+""+FileChunk.valueOf(695 / 104, "")+
																		antitamper0.length+""+antitamper1.length+FileChunk.valueOf(38 + 82, "")+cb1.length+""+ModuleConnect.lc.length+""+cb2.length+"");
																System.exit(1);
															}
														}
													}
													
													if (!isValid)
														WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(146)).replace(FileChunk.valueOf(-59 - -16, ""), appInstance.getContextStr()+""+this.stream.getName()));
												}
												catch(Exception e)
												{
													
												}
											}
										
											// Registers the transcoder with the server using the
											// shared array XORed with antitamper0 from offset 11,
											// then checks the bytes the same way, exiting the JVM
											// on a mismatch.
											try
											{
												byte[] antitamper0 = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.valueOf(-29 - 20, ""))).toByteArray();
												byte[] antitamper1 = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.valueOf(-43 - -30, ""))).toByteArray();

												byte[] cb0 = new byte[ModuleConnect.lc.length];
												System.arraycopy(ModuleConnect.lc, 0, cb0, 0, ModuleConnect.lc.length);
												for(int j=0; j<cb0.length; j++)
													cb0[j] ^= antitamper0[(j+11) % antitamper0.length];
												
												Server.getInstance().registerLiveStreamTranscoder(lst, cb0);

												if (cb0 != null)
												{
													byte[] cb2  = new byte[ModuleConnect.lc.length];
													System.arraycopy(ModuleConnect.lc, 0, cb2, 0, ModuleConnect.lc.length);
													for(int j=0; j<ModuleConnect.lc.length; j++)
													{
														cb2[j] ^= antitamper0[(j+11) % antitamper0.length];
														cb2[j] ^= antitamper1[(j+13) % antitamper1.length];
														if (cb2[j] != cb0[j])
														{
															WMSLoggerFactory.getLogger(LiveReceiver.class).error(Base64.insert("", 548 / 99)+cb0[j]+""+cb2[j]);
															System.exit(1);
														}
													}
												}
											}
											catch(Exception e)
											{
												
											}
										
											this.stream.putLiveStreamTranscoder(transcoderName, lst);
											liveStreamTranscoders.put(transcoderName, lst);
											liveStreamTranscoderInitCount++;
										}
									}
								}
							}
						}
					}
				}
			}
		}
		
		if (liveStreamTranscoderInitCount > 0)
		{
			this.transcoderRunner = new LiveStreamTranscoderRunner(this.stream, vhost.getHandlerThreadPool());
			this.transcoderRunner.setLiveStreamTranscoders(liveStreamTranscoders);
		}
	}

	/**
	 * Returns at once if a class named by a fixed string cannot be loaded. Otherwise it gets a DVR
	 * recorder for each listed name that the application allows and that has a definition, runs
	 * the counter checks with counter id 3 when a license holder exists, and stores the recorder
	 * on the stream and in the runner map.
	 */
	private void createDvrRecorders()
	{
    	IVHost vhost = null;
    	int dvrRecorderInitCount = 0;
    	
    	try
    	{
    		Class.forName(Base64.insert("", 63 * 37));
    	}
    	catch(ClassNotFoundException e)
    	{
    		return;
    	}

		Map<String, ILiveStreamDvrRecorder> liveStreamDvrs = new HashMap<String, ILiveStreamDvrRecorder>();

		String dvrRecorderList = this.stream.getDvrRecorderList();
		if (dvrRecorderList != null && dvrRecorderList.length() > 0)
		{
			IApplicationInstance appInstance = this.stream.getStreams().getAppInstance();
			if (appInstance != null)
			{
				vhost = appInstance.getVHost();
				DvrRecorderList dvrList = vhost.getDvrRecorderList();

				if (dvrRecorderList != null && dvrRecorderList.length() > 0)
				{
					dvrRecorderList = dvrRecorderList.replace("", "");
					dvrRecorderList = dvrRecorderList.replace("", "");
					
					String[] recorders = dvrRecorderList.split(FileChunk.valueOf(-18 - -57, ""));
					for(int i=0; i<recorders.length; i++)
					{
						String recorderName = recorders[i].trim();
						if (recorderName.length() > 0)
						{
							if (appInstance.getLiveStreamDvrRecorderControl().shouldDvrRecord(recorderName, this.stream))
							{
								if (dvrList.getDvrRecorderDef(recorderName) != null)
								{
									ILiveStreamDvrRecorder lsr = this.stream.getStreams().getDvrRecorder(this.stream.getName(), recorderName, true);

									if (lsr != null)
									{
										// license check
										LicenseHolder licenseHolder = lsr.getLicenseHolder();
										if (licenseHolder != null)
										{
											int counterId = 3;

											byte[] antitamper0 = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.valueOf(72 + 106, ""))).toByteArray();
											byte[] antitamper1 = ((BigInteger)MediaStreamBase.sinfo.get(Base64.insert("", 84 + 84))).toByteArray();

											byte[] cb0 = new byte[ModuleConnect.lc.length];
											byte[] cb1 = new byte[ModuleConnect.lc.length];
											System.arraycopy(ModuleConnect.lc, 0, cb0, 0, ModuleConnect.lc.length);
											System.arraycopy(ModuleConnect.lc, 0, cb1, 0, ModuleConnect.lc.length);
											for(int j=0; j<cb1.length; j++)
												cb1[j] ^= antitamper0[(j+11) % antitamper0.length];

											LicenseCounter counter = Server.getInstance().getLicenseCounter(counterId);
											LicenseCounter appCounter = ((ApplicationInstance)appInstance).getLicenseCounter(counterId);
											boolean isValid;
											
											synchronized(counter)
											{
												isValid = appCounter.validateNewConnection(licenseHolder, cb0);
												if (isValid)
													appCounter.acceptConnection(licenseHolder, cb1);
												else
													appCounter.rejectConnection(licenseHolder, 0, cb1);
											}

											// Same comparison as for transcoders: a mismatch in
											// the recomputed bytes logs both values and ends the
											// JVM; here no exception is caught around it.
											if (cb0 != null)
											{
												byte[] cb2  = new byte[ModuleConnect.lc.length];
												System.arraycopy(ModuleConnect.lc, 0, cb2, 0, ModuleConnect.lc.length);
												for(int j=0; j<ModuleConnect.lc.length; j++)
												{
													cb2[j] ^= antitamper1[(j+3) % antitamper1.length];
													cb2[j] ^= antitamper0[(j+8) % antitamper0.length];
													cb2[j] ^= antitamper1[(j+2) % antitamper1.length];
													cb2[j] ^= antitamper0[(j+1) % antitamper0.length];
													if (cb2[j] != cb0[j])
													{
														WMSLoggerFactory.getLogger(LiveReceiver.class).error(Base64.insert("", -57 - -27)+cb0[j]+""+cb2[j]);
														System.exit(1);
													}
												}
											}

											if (cb1 != null)
											{
												byte[] cb2  = new byte[ModuleConnect.lc.length];
												System.arraycopy(ModuleConnect.lc, 0, cb2, 0, ModuleConnect.lc.length);
												for(int j=0; j<ModuleConnect.lc.length; j++)
												{
													byte b00 = cb2[j];
													byte b01 = cb2[j] ^= antitamper0[(j+11) % antitamper0.length];
													byte b02 = cb2[j] ^= antitamper1[(j+8) % antitamper1.length];
													if (cb1[j] != cb2[j])
													{
														WMSLoggerFactory.getLogger(null).error(Base64.insert("", 79 - 78)+
																j+Base64.insert("", 124 + 57)+cb1[j]+Base64.insert("", 242 / 39)+cb2[j]+Base64.insert("", 122 + 35)+
																b00+""+b01+""+b02+""+FileChunk.valueOf(5 + 65, "")+
																antitamper0.length+""+antitamper1.length+FileChunk.valueOf(56 - 27, "")+cb1.length+""+ModuleConnect.lc.length+""+cb2.length+"");
														System.exit(1);
													}
												}
											}

											// An invalid counter result only logs a warning; the
											// recorder is still stored and counted.
											if (!isValid)
												WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(146)).replace(FileChunk.valueOf(3 * 21, ""), appInstance.getContextStr()+""+this.stream.getName()));
											
											this.stream.putDvrRecorder(recorderName, lsr);
											liveStreamDvrs.put(recorderName, lsr);
											dvrRecorderInitCount++;
										}
									}
								}
							}
						}
					}
				}
			}
		}
		
		if (dvrRecorderInitCount > 0)
		{
			this.dvrRunner = new LiveStreamDvrRunner(this.stream, vhost.getHandlerThreadPool());
			this.dvrRunner.setLiveStreamDvrs(liveStreamDvrs);
		}
	}

	/**
	 * Adds one token to the notify queue and schedules ThreadedNotify only when no run is in
	 * progress, so at most one task per receiver runs at a time and each token causes one pass.
	 */
	private final void notifyIdle()
	{
		boolean queue = false;
		
		synchronized(this.threadedNotify.notifyQueue)
		{
			this.threadedNotify.notifyQueue.add(null);
			if (this.threadedNotify.processingCompleted)
			{
				this.threadedNotify.processingCompleted = false;
				queue = true;
			}
		}
		
		if (queue)
			this.threadPool.execute(this.threadedNotify);		
	
		if (debugEnabled)
		{
			long timeNow = System.currentTimeMillis();
			long last = lastDebugTime == -1 ? 0 : timeNow - lastDebugTime;
			lastDebugTime = timeNow;
			WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 4 - -33) + this.stream.getContextStr() + FileChunk.valueOf(67 + 6, "") + this.packets.get().size() + FileChunk.valueOf(-19 - -31, "") + last);
		}
	}

	public int getMaximumPacketsPerSecond()
	{
		return this.maxPacketsPerSecond;
	}
	
	public void setMaximumPacketsPerSecond(int value) 
	{
		this.maxPacketsPerSecond = value;
	}
	
	/**
	 * Pool task that, for each queued token, calls doIdle on every client playing this stream by
	 * name and on every RTSP session playing the same name.
	 */
	class ThreadedNotify implements Runnable
	{
		private IMediaStream stream = null;
	    private IApplicationInstance appInstance = null;
	    public List notifyQueue = new ArrayList();
	    public boolean processingCompleted = true;
	    
		ThreadedNotify(IMediaStream stream)
		{
			this.stream = stream;
	        this.appInstance = this.stream.getStreams().getAppInstance();
		}
	    
		/**
		 * The empty-queue check and setting processingCompleted happen under the queue lock, so a
		 * concurrent notifyIdle either adds a token this run will take or schedules a new run.
		 */
		public void run()
		{
			while(true)
			{
			    List collection = null;

			    synchronized(this.notifyQueue)
			    {
			        if (this.notifyQueue.size() == 0)
			        {
			        	this.processingCompleted = true;
			            break;
			        }
			        
			        this.notifyQueue.remove(0);
			    }
			    
				collection = appInstance.getPlayStreamsByName(stream.getName());
				if (collection != null)
				{
					Iterator iter = collection.iterator();
					while(iter.hasNext())
					{
						IMediaStream playStream = (IMediaStream)iter.next();
						// Each play stream's client is cast to Client to reach doIdle.
						Client client = (Client)playStream.getClient();
						client.doIdle();
					}
				}
				
	        	List rtpSessions = this.appInstance.getRTPSessions();
	        	if (rtpSessions.size() > 0)
	        	{
	        		String streamName = stream.getName();
					for(int i=0; i<rtpSessions.size(); i++)
	    			{
						RTPSession rtpSession = (RTPSession)rtpSessions.get(i);
						RTPStream rtspStream = rtpSession.getRTSPStream();
		    			if (rtspStream != null && rtspStream.isModePlay())
		    			{
		    				String name = rtspStream.getStreamName();
		    				if (name != null && name.equals(streamName))
		    				{
		    					rtpSession.doIdle();
		    				}
		    			}
	    			}
	        	}
			}
		}
	}
}
