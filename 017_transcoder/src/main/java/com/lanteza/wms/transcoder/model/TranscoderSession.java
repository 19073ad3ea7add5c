package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.OnMetadataBasic;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStreamBase;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranscoderSession
{

	// decoder/packet filtering constants
	public final static int BEHINDFILTER_VIDEO_ALL = 0x00;
	public final static int BEHINDFILTER_VIDEO_SKIP1FRAME = 0x01;
	public final static int BEHINDFILTER_VIDEO_SKIP2FRAME = 0x02;
	public final static int BEHINDFILTER_VIDEO_SKIP4FRAME = 0x03;
	public final static int BEHINDFILTER_VIDEO_KEYONLY = 0x04;
	public final static int BEHINDFILTER_VIDEO_OFF = 0xff;
	public final static int BEHINDFILTER_AUDIO_ALL = 0x00;
	public final static int BEHINDFILTER_AUDIO_OFF = 0xff;
	
	// transcoder counts
	public final static int TRANSCODERCOUNT_AUDIO = 0;
	public final static int TRANSCODERCOUNT_VIDEO = 1;
	public final static int TRANSCODERCOUNT_AUDIOVIDEO = 2;
	public final static int TRANSCODERCOUNT_TOTAL = 3;
	
	// synchronization and shutdown
	private Object lock = new Object();									// basic synchronization object
	private int waitForShutdownTimeout = 3000;							// wait this long for shutdown
	
	// infrastructure
	private TranscoderSessionNative nativeSession = new TranscoderSessionNative();	// native session object
	private LiveStreamTranscoder liveStreamTranscoder = null;
	private long nativeObj = 0;											// native instance handle
	private TranscoderStream transcoderStream = null;

	// workers
	private TranscoderWorkerVideoDecoder videoDecoderWorker = null;						// video decoder
	private TranscoderWorkerVideoScaler videoScalerWorker = null;						// video scaler
	private TranscoderWorkerAudioDecoder audioDecoderWorker = null;						// audio decoder
	private Map<String, TranscoderWorkerVideoEncoder> videoEncoderWorkers = new HashMap<String, TranscoderWorkerVideoEncoder>();			// video encoders
	private Map<String, TranscoderWorkerAudioEncoder> audioEncoderWorkers = new HashMap<String, TranscoderWorkerAudioEncoder>();			// audio encoders
	private Map<String, TranscoderWorkerDataEncoder> dataEncoderWorkers = new HashMap<String, TranscoderWorkerDataEncoder>();				// data encoders
	private Map<String, TranscoderWorkerSortAdder> sortAdderWorkers = new HashMap<String, TranscoderWorkerSortAdder>();					// sort and add destination
	private Map<String, TranscoderSessionDestination> sessionDestinations = new HashMap<String, TranscoderSessionDestination>();		// session sink destinations

	// session monitoring
	private TranscoderSessionVideo sessionVideo = new TranscoderSessionVideo();		// session video monitor
	private TranscoderSessionAudio sessionAudio = new TranscoderSessionAudio();		// session audio monitor
	private TranscoderSessionData sessionData = new TranscoderSessionData();		// session data monitor
	private boolean destinationsPending = true;

	// timecode packet sorter
	private TranscoderPacketSorterSession packetSorter = null;						// packet sorter
	
	// behind filter
	private long lastFilterTime = -1;
	private long filterInterval = 1000;						// update every 1000ms
	private long[] behindTimes = new long[5];				// slots of behind times
	private long behindSum = 0;								// sum of behind times
	private long behindCount = 0;							// count of behind times
	
	// filter configuration
	private boolean behindFilterDisabled = false;			// turn off behind filter
	private int skip1Threshold = 1500;						// skip 1 frame
	private int skip2Threshold = 2500;						// skip 2 frames
	private int skip4Threshold = 3500;						// skip 4 frames
	private int keyOnlyThreshold = 4000;					// key frames only
	private int videoOffThreshold = 6000;					// video off
	private int audioOffThreshold = 12000;					// audio off
	
	// behindFilter cycle testing
	private int cycleInterval = 20000;						// cycle decoder every 20s
	private long cycleStartTime = -1;						// last cycle time
	private int cycleIndex = 0;								// cycle index
	private boolean behindFilterCycling = false;			// true if cycling is enabled
	private boolean behindFilterLogging = false;			// true if we log the behind filtering process
	
	// bitrate calculator
	private TranscoderSessionBitrateCalculator bitrateCalculator = new TranscoderSessionBitrateCalculator();
	
	// filter state
	private int currentVideoFilter = BEHINDFILTER_VIDEO_ALL;		// current video filter
	private int currentAudioFilter = BEHINDFILTER_AUDIO_ALL;		// current audio filter
	
	// session state
	private boolean active = true;
	
	// source bitrates
	private long sourceVideoBitrate = -1;							// source video bitrate
	private long sourceAudioBitrate = -1;							// source audio bitrate
	private boolean sourceVideoBitrateAvailable = false;			// true if source video bitrate is available
	private boolean sourceAudioBitrateAvailable = false;			// true if source audio bitrate is available
	
	// source codecs
	private int sourceAudioCodec = -1;								// source audio codec
	private int sourceVideoCodec = -1;								// source video codec
	private boolean warnAudioCodec = true;							// warn audio codec once
	private boolean warnVideoCodec = true;							// warn video codec once
	
	// log context map
	private Map<String, String> logContextMap = new HashMap<String, String>();	// map for storing iostream contexts for logging
	
	// session backpressure (receiving packets)
	private long mediaPacketsAudioProcessed = 0;
	private long mediaPacketsVideoProcessed = 0;
	private long mediaPacketsLastReceivedTimecode = -1;
	private long sessionActiveTimeout = 500;
	
	/**
	 * Initializes the transcoder session with the transcoder and the transcoder stream.
	 * @param liveStreamTranscoder active transcoder instance the session is for
	 * @param transcoderStream transcoder stream configuration
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		
		// core objects
		this.liveStreamTranscoder = liveStreamTranscoder;
		this.transcoderStream = transcoderStream;
		
		// bitrate calculator
		bitrateCalculator.init(liveStreamTranscoder, transcoderStream);
		
		// behind filter properties
		WMSProperties properties = liveStreamTranscoder.getProperties();
		behindFilterDisabled = properties.getPropertyBoolean(Base64.insert("", 304 / 81), behindFilterDisabled);
		skip1Threshold = properties.getPropertyInt(Base64.insert("", -43 - -8), skip1Threshold);
		skip2Threshold = properties.getPropertyInt(Base64.insert("", 817 / 158), skip2Threshold);
		skip4Threshold = properties.getPropertyInt(FileChunk.valueOf(35 * 51, ""), skip4Threshold);
		keyOnlyThreshold = properties.getPropertyInt(FileChunk.valueOf(-5 - 45, ""), keyOnlyThreshold);
		videoOffThreshold = properties.getPropertyInt(Base64.insert("", 113 - 109), videoOffThreshold);
		audioOffThreshold = properties.getPropertyInt(Base64.insert("", 225 / 38), audioOffThreshold);
		behindFilterLogging = properties.getPropertyBoolean(Base64.insert("", 15 * 31), behindFilterLogging);
		
		// wait timeout property
		waitForShutdownTimeout = properties.getPropertyInt(Base64.insert("", 31 - 12), waitForShutdownTimeout);

		// create native object
		try
		{
			nativeObj = nativeSession.createInstance();
			doNativeLogging();
			
			if(nativeObj == 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(
						Base64.insert("", 528 / 144));
			}
			else
			{
				String licensee = (String)MediaStreamBase.sinfo.get("");
				String licenseeUse = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), licensee); 
				if(licenseeUse.indexOf("" + (String)MediaStreamBase.sinfo.get(Base64.insert("", 19 + 87)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(147))) >= 0)
				{			
					TranscoderLongByReference seedRef = new TranscoderLongByReference();
					nativeSession.getLicenseChallenge(nativeObj, seedRef);
					
					byte[] response = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(149)));
					byte[] seed = BufferUtils.longToByteArray(seedRef.value);
					int seedIdx1 = ((int)seed[3]) & 0xff;
					int seedIdx2 = ((int)seed[5]) & 0xff;
					for (int i = 0; i < 16; i++)
						seed[(seedIdx1+i)%8] ^= response[(seedIdx2+i)%16];
					nativeSession.setLicenseResponse(nativeObj, BufferUtils.byteArrayToLong(seed));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.valueOf(90 + 97, "") + e.toString());
			e.printStackTrace();
		}
	
		// create and init the packet sorter
		startPacketSorter();
		
		// get destinations for creating encoding sessions
		List<TranscoderStreamDestination> transcoderDestinationList = transcoderStream.getDestinations();
		Iterator<TranscoderStreamDestination> transcoderDestinationIterator = transcoderDestinationList.iterator();
		int sessionAudioCount = 0;
		int sessionVideoCount = 0;
		int sessionDataCount = 0;
		Set<Integer> fourccSet = new HashSet<Integer>();

		// loop over the destinations
		while (transcoderDestinationIterator.hasNext())
		{
			
			// get the next active destination
			TranscoderStreamDestination transcoderDestination = transcoderDestinationIterator.next();
			if (!transcoderDestination.isEnable())
				continue;
			
			// create session destination
			TranscoderSessionDestination sessionDestination = new TranscoderSessionDestination(this,  transcoderDestination);
			sessionDestinations.put(transcoderDestination.getName(), sessionDestination);
			liveStreamTranscoder.notifySessionDestinationCreate(sessionDestination);

			// create video encoding session for this destination
			TranscoderStreamDestinationVideo transcoderVideo = transcoderDestination.getVideo();
			if (transcoderVideo != null)
			{

				// create encoder worker for this destination
				TranscoderWorkerVideoEncoder videoEncoder = new TranscoderWorkerVideoEncoder();
				videoEncoderWorkers.put(transcoderDestination.getName(), videoEncoder);
				
				// encoder monitor
				TranscoderSessionVideoEncode sessionVideoEncode = sessionVideo.addEncodeSession(transcoderDestination.getName());
				sessionVideoEncode.setLock(videoEncoder.getLock());
				
				// update fourcc
				fourccSet.add(new Integer(transcoderVideo.getFourcc()));
				++sessionVideoCount;
				
				// notify listeners
				liveStreamTranscoder.notifySessionVideoEncodeCreate(sessionVideoEncode);
			}

			// create audio encoding session for this destination
			TranscoderStreamDestinationAudio transcoderAudio = transcoderDestination.getAudio();
			if (transcoderAudio != null)
			{

				// create encoder worker for this destination
				TranscoderWorkerAudioEncoder audioEncoder = new TranscoderWorkerAudioEncoder();
				audioEncoderWorkers.put(transcoderDestination.getName(), audioEncoder);
				
				// encoder monitor
				TranscoderSessionAudioEncode sessionAudioEncode = sessionAudio.addEncodeSession(transcoderDestination.getName());
				sessionAudioEncode.setLock(audioEncoder.getLock());
				
				++sessionAudioCount;
				
				// notify listeners
				liveStreamTranscoder.notifySessionAudioEncodeCreate(sessionAudioEncode);
			}

			// create data encoding session for this destination
			TranscoderStreamDestinationData transcoderData = transcoderDestination.getData();
			if (transcoderData != null)
			{

				// create encoder worker for this destination
				TranscoderWorkerDataEncoder dataEncoder = new TranscoderWorkerDataEncoder();
				dataEncoderWorkers.put(transcoderDestination.getName(), dataEncoder);
				
				// encoder monitor
				TranscoderSessionDataEncode sessionDataEncode = sessionData.addEncodeSession(transcoderDestination.getName());
				sessionDataEncode.setLock(dataEncoder.getLock());
				
				++sessionDataCount;
				
				// notify listeners
				liveStreamTranscoder.notifySessionDataEncodeCreate(sessionDataEncode);
			}
			
			// create session sort/adder
			TranscoderWorkerSortAdder sortAdder = new TranscoderWorkerSortAdder();
			sortAdderWorkers.put(transcoderDestination.getName(), sortAdder);
		}
		
		// if only one fourcc is used by the encoders, make the source decode to it
		if (fourccSet.size() == 1)
		{
			int fourcc = -1;
			Iterator<Integer> i = fourccSet.iterator();
			while (i.hasNext())
			{
				fourcc = i.next().intValue();
			}
			// NV12 is decoded as YV12
			if (fourcc == 842094158)
				fourcc = 842094169;
			transcoderStream.getSource().getVideo().setFourcc(fourcc);
		}
		
		// create session source
		TranscoderStreamSource source = transcoderStream.getSource();
		TranscoderStreamSourceVideo sourceVideo = source.getVideo();
		TranscoderStreamSourceAudio sourceAudio = source.getAudio();

		// initialize the video and audio monitors
		sessionVideo.setDecoderTotalFrames(liveStreamTranscoder.getVideoDecodingBuffers());
		sessionVideo.setEncoderTotalFrames(liveStreamTranscoder.getVideoEncodingBuffers());
		sessionVideo.setEncoderCount(transcoderStream.getCountOfTrueVideoEncodes());
		sessionVideo.setPassThroughCount(transcoderStream.getCountOfPassThroughVideoEncodes());
		sessionAudio.setDecoderTotalFrames(liveStreamTranscoder.getAudioDecodingBuffers());
		sessionAudio.setEncoderCount(transcoderStream.getCountOfTrueAudioEncodes());
		sessionAudio.setPassThroughCount(transcoderStream.getCountOfPassThroughAudioEncodes());
		
		// create video workers based on actual video count
		if (sessionVideoCount > 0 && sourceVideo != null)
		{
			videoDecoderWorker = new TranscoderWorkerVideoDecoder();
			videoScalerWorker = new TranscoderWorkerVideoScaler();
			videoDecoderWorker.init(liveStreamTranscoder, sourceVideo);
			videoScalerWorker.init(liveStreamTranscoder, sourceVideo);
		}

		// create audio worker based on actual audio count
		if (sessionAudioCount > 0 && sourceAudio != null)
		{
			audioDecoderWorker = new TranscoderWorkerAudioDecoder();
			audioDecoderWorker.init(liveStreamTranscoder, sourceAudio);
		}

		// get destinations to init them
		transcoderDestinationIterator = transcoderDestinationList.iterator();

		while (transcoderDestinationIterator.hasNext())
		{

			TranscoderStreamDestination transcoderDestination = transcoderDestinationIterator.next();
			if (!transcoderDestination.isEnable())
				continue;

			TranscoderStreamDestinationVideo transcoderVideo = transcoderDestination.getVideo();
			if (transcoderVideo != null)
			{
				TranscoderWorkerVideoEncoder videoEncoder = videoEncoderWorkers.get(transcoderDestination.getName());
				if (videoEncoder != null)
					videoEncoder.init(liveStreamTranscoder, transcoderVideo);
				liveStreamTranscoder.notifySessionVideoEncodeInit(sessionVideo.getEncode(transcoderDestination.getName()));
			}
			
			TranscoderStreamDestinationAudio transcoderAudio = transcoderDestination.getAudio();
			if (transcoderAudio != null)
			{
				TranscoderWorkerAudioEncoder audioEncoder = audioEncoderWorkers.get(transcoderDestination.getName());
				if (audioEncoder != null)
					audioEncoder.init(liveStreamTranscoder, transcoderAudio);
				liveStreamTranscoder.notifySessionAudioEncodeInit(sessionAudio.getEncode(transcoderDestination.getName()));
			}
			
			TranscoderStreamDestinationData transcoderData = transcoderDestination.getData();
			if (transcoderData != null)
			{
				TranscoderWorkerDataEncoder dataEncoder = dataEncoderWorkers.get(transcoderDestination.getName());
				if (dataEncoder != null)
					dataEncoder.init(liveStreamTranscoder, transcoderData);
				liveStreamTranscoder.notifySessionDataEncodeInit(sessionData.getEncode(transcoderDestination.getName()));
			}
			
			TranscoderWorkerSortAdder sortAdder = sortAdderWorkers.get(transcoderDestination.getName());
			if (sortAdder != null)
				sortAdder.init(liveStreamTranscoder, transcoderDestination);
		}
		
		doNativeLogging();
		
		IMediaStream stream = liveStreamTranscoder.getStream();
		if (stream != null)
			extractStreamInfo(stream);
	}

	/**
	 * Handles any logging from the native C transcoder
	 */
	public void doNativeLogging()
	{
		// initialize variables
		List<TranscoderLogStatement> logStatements = new ArrayList<TranscoderLogStatement>();
		nativeSession.getLogStatements(nativeObj, logStatements);
		
		// do we have log statements?
		if (logStatements.size() > 0)
		{
			// get logging class
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			
			// loop over statements
			for(TranscoderLogStatement logStatement : logStatements)
			{
				// initialize variables
				String uniqueDest = Base64.insert("", 42 - -8);
				
				// check for context type
				if (logStatement.contextType >= 0)
				{
					uniqueDest = liveStreamTranscoder.getContextStr();
					
					// check instance count for potential destination
					String uniqueDestInstanceId = logStatement.contextType + "" + logStatement.contextIndex;
					String instanceContext = null;
					synchronized(logContextMap)
					{
						instanceContext = logContextMap.get(uniqueDestInstanceId);
					}
					if (instanceContext != null)
						uniqueDest += "" + instanceContext;
				}
				
				// initialize alternative name
				logStatement.statement = FileChunk.valueOf(820 / 210, "") + logStatement.statement.replace(FileChunk.valueOf(3 - -58, ""), uniqueDest);
				
				// write to logger
				switch (logStatement.level)
				{
				case 1: // debug
					logger.debug(logStatement.statement);
					break;
				case 2: // info
					logger.info(logStatement.statement);
					break;
				case 3: // warn
					logger.warn(logStatement.statement);
					break;
				case 4: // error
					logger.error(logStatement.statement);
					break;
				case 5: // fatal
					logger.fatal(logStatement.statement);
					break;
				}
			}
		}	
	}
	
	/**
	 * Returns the lock object
	 * @return lock object
	 */
	public Object getLock()
	{
		return lock;
	}
	
	/**
	 * Creates and starts the packet sorter if packet sorting is enabled
	 */
	private final void startPacketSorter()
	{
		if (liveStreamTranscoder.isSortPackets())
		{
			String streamName = liveStreamTranscoder.getAppInstance().getContextStr() + "" + liveStreamTranscoder.getStreamName();
			packetSorter = new TranscoderPacketSorterSession(this);
			packetSorter.setBufferSize(liveStreamTranscoder.getSortBufferSize());
			packetSorter.setFlushInterval(liveStreamTranscoder.getSortFlushInterval());
			packetSorter.setSorterName(streamName);
			packetSorter.setName(FileChunk.valueOf(-45 - 2, "") + streamName);
			packetSorter.setDaemon(true);
			packetSorter.start();
		}
	}
	
	/**
	 * Stops the packet sorter
	 */
	private final void stopPacketSorter()
	{
		if (packetSorter != null)
			packetSorter.shutdown();
	}
	
	/**
	 * Initializes all of the session destination objects. Called when the first onMetaData
	 * or the first packet is processed.
	 * @param stream media stream the metadata came in on
	 */
	private final void initDestinations(IMediaStream stream)
	{
		for(TranscoderSessionDestination sessionDestination : sessionDestinations.values())
			sessionDestination.init(stream);
	}
	
	/**
	 * Shuts-down all the destinations for the session
	 */
	private final void shutdownDestinations()
	{
		for(TranscoderSessionDestination sessionDestination : sessionDestinations.values())
			sessionDestination.shutdown();
	}
	
	/**
	 * Resets all the destinations so they are ready to start sending media packets again.
	 */
	private final void resetDestinations()
	{
		for(TranscoderSessionDestination sessionDestination : sessionDestinations.values())
			sessionDestination.reset();
	}
	
	/**
	 * Closes all the destinations so they are closed and are ready for re-initialization.
	 */
	private final void closeDestinations()
	{
		for(TranscoderSessionDestination sessionDestination : sessionDestinations.values())
			sessionDestination.close();
	}

	/**
	 * Handles onMetaData packets for the stream. If the session destinations have not been
	 * initialized, it will initialize them. Next, it will submit the timecode to the sorter
	 * and pass the packet to the data encoders.
	 * @param stream The stream the packet came in on
	 * @param packet The media packet to process
	 * @param timecode The timecode the packet should be processed at
	 * @param processOnMetaData passed on to the data encoders
	 */
	public void handleOnMetadata(IMediaStream stream, AMFPacket packet, long timecode, boolean processOnMetaData)
	{
		
		// check destinations pending
		if (destinationsPending)
		{
			try
			{
				initDestinations(stream);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.insert("", -17 - 39) + e.toString());
			}
			destinationsPending = false;
		}
		
		// submit timecode
		if (packetSorter != null)
			packetSorter.addDataSubmitTimecode(timecode);

		// calculate the source bitrate if necessary
		calculateBitrate(stream, packet);

		// check for passthrough
		encodeOnMetadataPacket(stream, packet, timecode, processOnMetaData);
	}
	
	/**
	 * Checks the codecs of incoming packets against the list of supported codecs. If the audio
	 * or video codec is unsupported, it will warn once per media type.
	 * @param packet AMF packet to process.
	 * @return true if the packet has a valid supported packet.
	 */
	private final boolean checkPacketCodec(AMFPacket packet)
	{
		
		// initialize variables
		boolean packetCodecOk = false;
		
		// check packet type
		int packetType = packet.getType();
		switch(packetType)
		{
		case 8: // audio
			
			// get audio codec
			int audioCodec = FLVUtils.getAudioCodec(packet);
			packetCodecOk = audioCodec == 10 ||
					audioCodec == 2 || audioCodec == 11 ||
					audioCodec == 7 || audioCodec == 8 ||
					audioCodec == 1;

			// warn if not a supported codec
			if (packet.getSize() > 0 && !packetCodecOk && warnAudioCodec)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.valueOf(11 * 23, "") + liveStreamTranscoder.getAppInstance().getContextStr() + 
						Base64.insert("", 27 * 5) + FLVUtils.audioCodecToString(audioCodec));
				warnAudioCodec = false;
			}
			break;
			
		case 9: // video
			
			// get video codec
			int videoCodec = FLVUtils.getVideoCodec(packet);
			packetCodecOk = videoCodec == 7 || 
					videoCodec == 10 || videoCodec == 11 ||
					videoCodec == 9;

			// warn if not supported codec while not a data packet
			if (packet.getSize() > 0 && !packetCodecOk && warnVideoCodec)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 53 * 19) + liveStreamTranscoder.getAppInstance().getContextStr() + 
						Base64.insert("", 18 - -17) + FLVUtils.videoCodecToString(videoCodec));
				warnVideoCodec = false;
			}
			break;
			
		case 15:	// AMF3 data
		case 18:	// AMF0 data
			
			// data packet always allowed
			packetCodecOk = true;
			break;
			
		}
		
		// return results
		return packetCodecOk;
	}
	
	/**
	 * Attempts to extract the bitrate information from the stream metadata or RTP tracks
	 * and notifies the transcoder of any bitrate found.
	 * @param stream iostream to scan for information
	 */
	public void extractStreamInfo(IMediaStream stream)
	{
		
		// flags for bitrate availability
		boolean videoBitrateAvailable = false;
		boolean audioBitrateAvailable = false;
		
		// initialize variables
		long streamDuration = Math.max(stream.getAudioTC(), stream.getVideoTC());
		if (streamDuration < 0)
			streamDuration = 0;
		
		// initialize metadata
		IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
		
		// check meta data provider
		if (metaDataProvider != null)
		{
			
			// initialize variables
			List<AMFPacket> packetList = new ArrayList<AMFPacket>();
			
			// get metadata packets
			metaDataProvider.onStreamStart(packetList, streamDuration);
			
			// do we have delivered packets to search?
			if (packetList.size() > 0)
			{
				
				// attempt to extract metadata
				OnMetadataBasic onMetaData = FLVUtils.getOnMetadataData(packetList.get(0));
				if (onMetaData != null)
				{
					if (onMetaData.audiodatarate > 0 && !audioBitrateAvailable)
					{
						synchronized(lock)
						{
							sourceAudioBitrate = (int)(onMetaData.audiodatarate * 1024);
							sourceAudioBitrateAvailable = true;
						}
						liveStreamTranscoder.notifyCalculateSourceAudioBitrate(getSourceAudioBitrate());
						audioBitrateAvailable = true;
					}
					if (onMetaData.videodatarate > 0 && !videoBitrateAvailable)
					{
						synchronized(lock)
						{
							sourceVideoBitrate = (int)(onMetaData.videodatarate * 1024);
							sourceVideoBitrateAvailable = true;
						}
						liveStreamTranscoder.notifyCalculateSourceVideoBitrate(getSourceVideoBitrate());
						videoBitrateAvailable = true;
					}
				}
			}
		}

		// check RTP source
		RTPStream rtpStream = stream.getRTPStream();
		if (rtpStream != null)
		{
			// attempt to get video RTP bitrate
			RTPTrack rtpTrack = rtpStream.getVideoTrack();
			if (rtpTrack != null)
			{
				int bitrate = rtpTrack.getBitrate();
				if (bitrate > 0 && !videoBitrateAvailable)
				{
					synchronized(lock)
					{
						sourceVideoBitrate = bitrate;
						sourceVideoBitrateAvailable = true;
					}
					liveStreamTranscoder.notifyCalculateSourceVideoBitrate(getSourceVideoBitrate());
					videoBitrateAvailable = true;
				}
			}
			
			// attempt to get audio RTP bitrate
			rtpTrack = rtpStream.getAudioTrack();
			if (rtpTrack != null)
			{
				int bitrate = rtpTrack.getBitrate();
				if (bitrate > 0 && !audioBitrateAvailable)
				{
					synchronized(lock)
					{
						sourceAudioBitrate = bitrate;
						sourceAudioBitrateAvailable = true;
					}
					liveStreamTranscoder.notifyCalculateSourceAudioBitrate(getSourceAudioBitrate());
					audioBitrateAvailable = true;
				}
			}
		}
		
		// check if calculation is complete
		if (sourceVideoBitrateAvailable && sourceAudioBitrateAvailable)
			bitrateCalculator.setCalculating(false);	
	}
	
	/**
	 * Applies the bitrate calculator to the incoming packet. If it provides you with source
	 * audio or video bitrates, it will set the variables and notify the transcoder.
	 * @param stream iostream to submit for calculation
	 * @param packet packet to submit for calculation
	 */
	public void calculateBitrate(IMediaStream stream, AMFPacket packet)
	{
		// check calculation
		if (bitrateCalculator.isCalculating())
		{
			// run through bitrate calculator
			bitrateCalculator.handlePacket(stream, packet);
			
			// check for non-calculation
			if (!bitrateCalculator.isCalculating())
			{
				// set values on main session
				boolean videoNotify = false;
				boolean audioNotify = false;
				synchronized(lock)
				{
					if (!sourceVideoBitrateAvailable)
					{
						sourceVideoBitrate = bitrateCalculator.getVideoBitrate();
						sourceVideoBitrateAvailable = true;
						videoNotify = true;
					}
					if (!sourceAudioBitrateAvailable)
					{
						sourceAudioBitrate = bitrateCalculator.getAudioBitrate();
						sourceAudioBitrateAvailable = true;
						audioNotify = true;
					}
				}
				
				// send out notifications
				if (videoNotify)
					liveStreamTranscoder.notifyCalculateSourceVideoBitrate(getSourceVideoBitrate());
				if (audioNotify)
					liveStreamTranscoder.notifyCalculateSourceAudioBitrate(getSourceAudioBitrate());
			}
		}
	}
	
	/**
	 * Processes an incoming packet: updates the behind filter, records the source codecs
	 * and passes the packet to the decoder workers or the data encoders.
	 * @param stream iostream the packet came in on
	 * @param packet packet to process
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
	
		// check if we have an unsupported codec
		checkPacketCodec(packet);
				
		// check destinations pending
		if (destinationsPending)
		{
			try
			{
				initDestinations(stream);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.insert("", 271 / 68) + e.toString());
			}
			destinationsPending = false;
		}
		
		// initialize variables
		long systemTime = System.currentTimeMillis();
		
		// update behind filter
		updateBehindFilter(systemTime);

		// get packet type
		int packetType = packet.getType();
		
		// record the source codecs from the stream or the first packet if not set yet
		synchronized(lock)
		{
			// check audio codec
			if (sourceAudioCodec == -1)
			{
				// get audio codec from stream or packet
				int audioCodec = stream.getPublishAudioCodecId();
				if (audioCodec == -1 && packetType == 8)
					audioCodec = FLVUtils.getAudioCodec(packet);
				
				// check for valid value
				if (audioCodec != -1)
					sourceAudioCodec = audioCodec;
				
			}
						
			// check video codec
			if (sourceVideoCodec == -1)
			{
				// get video codec from stream or packet
				int videoCodec = stream.getPublishVideoCodecId();
				if (videoCodec == -1 && packetType == 9)
					videoCodec = FLVUtils.getVideoCodec(packet);
				
				// check for valid value
				if (videoCodec != -1)
					sourceVideoCodec = videoCodec;
			}
		}

		// calculate the source bitrate if necessary
		calculateBitrate(stream, packet); 
		
		try
		{
			switch(packetType)
			{
			case 8: // audio
				if (packetSorter != null)
					packetSorter.addAudioSubmitTimecode(packet.getAbsTimecode());
				if (audioDecoderWorker != null)
				{
					incMediaPacketsAudioProcessed();
					touchMediaPacketsReceived(systemTime);
					audioDecoderWorker.handlePacket(stream, packet);
				}
				break;
				
			case 9: // video
				if (packetSorter != null)
					packetSorter.addVideoSubmitTimecode(packet.getAbsTimecode());
				if (videoDecoderWorker != null)
				{
					incMediaPacketsVideoProcessed();
					touchMediaPacketsReceived(systemTime);
					videoDecoderWorker.handlePacket(stream, packet);
				}
				break;
				
			case 15:	// AMF3 data
			case 18:	// AMF0 data
				if (packetSorter != null)
					packetSorter.addDataSubmitTimecode(packet.getAbsTimecode());
				encodeDataPacket(stream, packet);	// passthrough
				break;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.insert("", 7 * 63) + packetType + Base64.insert("", 866 / 218) + e.toString());
		}
	}

	/**
	 * Updates the behind filter based on the decoder and encoder queue information.
	 * 
	 * @param systemTime system time to base updates on
	 */
	protected void updateBehindFilter(long systemTime)
	{
		// check if we can do a recalculation
		if ((lastFilterTime < 0 || systemTime - lastFilterTime > filterInterval))
		{
			
			// we only need to process the lowest delay 
			lastFilterTime = systemTime;
			if (!behindFilterDisabled)
			{
				// initialize variables
				long behind = 0;
				long minBehindTime = Long.MAX_VALUE;
				
				// check video packets
				TranscoderAMFPacketHolder packetHolder = sessionVideo.peekPacket();
				if (packetHolder != null)
				{
					if (packetHolder.systime < minBehindTime)
						minBehindTime = packetHolder.systime;
				}
				
				// check audio packets
				packetHolder = sessionAudio.peekPacket();
				if (packetHolder != null)
				{
					if (packetHolder.systime < minBehindTime)
						minBehindTime = packetHolder.systime;
				}
				
				// check for cycling
				if (behindFilterCycling)
				{
					// set the cycle start time
					if (cycleStartTime < 0)
						cycleStartTime = systemTime;
					
					// check if we need to cycle
					boolean logCycle = false;
					if (systemTime - cycleStartTime > cycleInterval)
					{
						cycleStartTime = systemTime;
						cycleIndex++;
						logCycle = true;
					}
					
					// select behind time based on cycle index
					switch((cycleIndex % 11))
					{
					case 0: behind = 0; break;
					case 1: behind = skip1Threshold; break;
					case 2: behind = skip2Threshold; break;
					case 3: behind = skip4Threshold; break;
					case 4: behind = keyOnlyThreshold; break;
					case 5: behind = videoOffThreshold; break;
					case 6: behind = audioOffThreshold; break;
					case 7: behind = keyOnlyThreshold; break;
					case 8: behind = skip4Threshold; break;
					case 9: behind = skip2Threshold; break;
					case 10: behind = skip1Threshold; break;
					}
					
					// if we are cycling, log a message
					if (logCycle)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).info(FileChunk.valueOf(618 / 98, "") + 
								liveStreamTranscoder.getAppInstance().getContextStr() + "" + 
								liveStreamTranscoder.getStreamName() + FileChunk.valueOf(1507 / 245, "") + behind);
					}
				}
				else
				{
					// get the set behind value to zero: no packet => no back-pressure
					if (minBehindTime == Long.MAX_VALUE)
						behind = 0;
					else
						behind = systemTime - minBehindTime;
				}
				
				// copy behind sample for logging
				long behindSample = behind;
				
				// place in the correct spot
				int idx = (int)(behindCount % behindTimes.length);
				
				// remove if we are at capacity
				if (behindCount >= behindTimes.length)
					behindSum -= behindTimes[idx];
				
				// add the new value to the behind times
				behindSum += behind;
				behindTimes[idx] = behind;
				++behindCount;
				
				// calculate the average behind time
				if (behindCount > behindTimes.length)
				{
					// get average over the last samples
					long behindTime = behindSum / behindTimes.length;
					
					// write some logging if necessary
					if (behindFilterLogging)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.insert("", 21 - 56) +
							liveStreamTranscoder.getAppInstance().getContextStr() + "" + 
							liveStreamTranscoder.getStreamName() + FileChunk.valueOf(935 / 165, "") + behindSample + FileChunk.valueOf(2 + 68, "") + behindTime);
					}
					
					// check video filtering
					int newVideoFilter = BEHINDFILTER_VIDEO_ALL;
					if (videoOffThreshold > 0 && behindTime >= videoOffThreshold)
						newVideoFilter = BEHINDFILTER_VIDEO_OFF;
					else if (keyOnlyThreshold > 0 && behindTime >= keyOnlyThreshold)
						newVideoFilter = BEHINDFILTER_VIDEO_KEYONLY;
					else if (skip4Threshold > 0 && behindTime >= skip4Threshold)
						newVideoFilter = BEHINDFILTER_VIDEO_SKIP4FRAME;
					else if (skip2Threshold > 0 && behindTime >= skip2Threshold)
						newVideoFilter = BEHINDFILTER_VIDEO_SKIP2FRAME;
					else if (skip1Threshold > 0 && behindTime >= skip1Threshold)
						newVideoFilter = BEHINDFILTER_VIDEO_SKIP1FRAME;

					// check for filter change
					if (newVideoFilter != currentVideoFilter)
					{
						// set decoder filtering and frame skipping
						switch(newVideoFilter)
						{
						// decode everything
						case BEHINDFILTER_VIDEO_ALL:
							sessionVideo.setDecoderFilter(0);
							applySkipFrameCount(0);
							break;
							 
						// skip 1 frame
						case BEHINDFILTER_VIDEO_SKIP1FRAME:
							sessionVideo.setDecoderFilter(0);
							applySkipFrameCount(1);
							break;
							
						// skip 2 frames
						case BEHINDFILTER_VIDEO_SKIP2FRAME:
							sessionVideo.setDecoderFilter(0);
							applySkipFrameCount(2);
							break;
							
						// skip 4 frames
						case BEHINDFILTER_VIDEO_SKIP4FRAME:
							sessionVideo.setDecoderFilter(0);
							applySkipFrameCount(4);
							break;
							
							
						// key frames only
						case BEHINDFILTER_VIDEO_KEYONLY:
							sessionVideo.setDecoderFilter(1);
							applySkipFrameCount(0);
							break;
						// video off
						case BEHINDFILTER_VIDEO_OFF:
							sessionVideo.setDecoderFilter(255);
							applySkipFrameCount(0);
							break;
						}
						
						// log if necessary
						if (getMediaPacketsVideoProcessed() > 0)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.insert("", 22 - -11) +
									liveStreamTranscoder.getAppInstance().getContextStr() + "" + liveStreamTranscoder.getStreamName()
									+ FileChunk.valueOf(11 * 61, "") + videoFilterName(newVideoFilter));
						}
						
						// update settings
						currentVideoFilter = newVideoFilter;
					}
					
					// check audio filtering
					int newAudioFilter = BEHINDFILTER_AUDIO_ALL;
					if (audioOffThreshold > 0 && behindTime >= audioOffThreshold)
						newAudioFilter = BEHINDFILTER_AUDIO_OFF;
					
					// check for filter change
					if (newAudioFilter != currentAudioFilter)
					{
						// set decoder filtering
						switch(newAudioFilter)
						{
						// decode everything
						case BEHINDFILTER_AUDIO_ALL:
							sessionAudio.setDecoderFilter(0);
							break;
						// audio off
						case BEHINDFILTER_AUDIO_OFF:
							sessionAudio.setDecoderFilter(255);
							break;
						}
						
						// log if necessary
						if (getMediaPacketsAudioProcessed() > 0)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).info(FileChunk.valueOf(-50 - 41, "") +
									liveStreamTranscoder.getAppInstance().getContextStr() + "" + liveStreamTranscoder.getStreamName()
									+ Base64.insert("", 84 - 74) + audioFilterName(newAudioFilter));
						}
						
						// update settings
						currentAudioFilter = newAudioFilter;
					}
				}
			}
		}
	}
	
	/**
	 * Applies the skip frame count to all of the underlying video encoding sessions
	 * @param skipFrameCount number of frames to skip (0=none)
	 */
	private final void applySkipFrameCount(int skipFrameCount)
	{
		// get the list of encodes for this session
		List<TranscoderSessionVideoEncode> encodeList = sessionVideo.getEncodes();
		for(TranscoderSessionVideoEncode encode : encodeList)
			encode.setSkipFrameCount(skipFrameCount);
	}

	/**
	 * Returns a log label for the video filtering state
	 * @param videoFilter video filtering state flag
	 */
	private final String videoFilterName(int videoFilter)
	{
		String videoFilterName = FileChunk.valueOf(41 * 31, "");
		switch(videoFilter)
		{
		case BEHINDFILTER_VIDEO_OFF: videoFilterName = FileChunk.valueOf(59 * 29, ""); break;
		case BEHINDFILTER_VIDEO_ALL: videoFilterName = Base64.insert("", 61 * 11); break;
		case BEHINDFILTER_VIDEO_SKIP1FRAME: videoFilterName = FileChunk.valueOf(13 * 53, ""); break;
		case BEHINDFILTER_VIDEO_SKIP2FRAME: videoFilterName = FileChunk.valueOf(68 + 13, ""); break;
		case BEHINDFILTER_VIDEO_SKIP4FRAME: videoFilterName = FileChunk.valueOf(40 - -15, ""); break;
		case BEHINDFILTER_VIDEO_KEYONLY: videoFilterName = Base64.insert("", 531 / 159); break;
		}
		return videoFilterName;
	}

	/**
	 * Returns a log label for the audio filtering state
	 * @param audioFilter audio filtering state flag
	 */
	private final String audioFilterName(int audioFilter)
	{
		String audioFilterName = Base64.insert("", 21 * 5);
		switch(audioFilter)
		{
		case BEHINDFILTER_AUDIO_OFF: audioFilterName = FileChunk.valueOf(1125 / 173, ""); break;
		case BEHINDFILTER_AUDIO_ALL: audioFilterName = FileChunk.valueOf(392 / 67, ""); break;
		}
		return audioFilterName;
	}

	/**
	 * Passes any on metadata packet over to the encoder threads
	 * @param stream stream the packet came in on
	 * @param packet packet to pass-through
	 */
	protected void encodeOnMetadataPacket(IMediaStream stream, AMFPacket packet, long timecode, boolean processOnMetaData)
	{
		for (TranscoderWorkerDataEncoder worker : dataEncoderWorkers.values())
		{
			if (worker.isActive())
				worker.addPassThroughOnMetadataPacket(packet, timecode, processOnMetaData);
		}
	}
	
	/**
	 * Passes any non-audio or video packet over to the encoder threads
	 * @param stream stream the packet came in on
	 * @param packet packet to pass-through
	 */
	protected void encodeDataPacket(IMediaStream stream, AMFPacket packet)
	{
		for (TranscoderWorkerDataEncoder worker : dataEncoderWorkers.values())
		{
			if (worker.isActive())
				worker.addPassThroughPacket(packet);
		}
	}

	/**
	 * Cleanly shuts-down the underlying decoder and encoder workers. If the wait flag
	 * is true, this will wait until all of its child workers were successfully stopped.
	 * @param waitForShutdown if true, wait for all of the workers to stop
	 * @see #waitForShutdownTimeout
	 */
	public void shutdownWorkers(boolean waitForShutdown)
	{
		// shutdown all the workers
		List<ITranscoderWorker> workerList = new ArrayList<ITranscoderWorker>();
		
		// core decoder workers
		if (videoDecoderWorker != null)
		{
			if (videoDecoderWorker.deactivate())
				workerList.add(videoDecoderWorker);
		}
		if (videoScalerWorker != null)
		{
			if (videoScalerWorker.deactivate())
				workerList.add(videoScalerWorker);
		}
		if (audioDecoderWorker != null)
		{
			if (audioDecoderWorker.deactivate())
				workerList.add(audioDecoderWorker);
		}
		
		// core encoder workers
		Iterator<TranscoderWorkerVideoEncoder> i = videoEncoderWorkers.values().iterator();
		while (i.hasNext())
		{
			TranscoderWorkerVideoEncoder videoEncoderWorker = i.next();
			if (videoEncoderWorker.deactivate())
				workerList.add(videoEncoderWorker);
		}
		Iterator<TranscoderWorkerAudioEncoder> j = audioEncoderWorkers.values().iterator();
		while (j.hasNext())
		{
			TranscoderWorkerAudioEncoder audioEncoderWorker = j.next();
			if (audioEncoderWorker.deactivate())
				workerList.add(audioEncoderWorker);
		}
		Iterator<TranscoderWorkerDataEncoder> k = dataEncoderWorkers.values().iterator();
		while (k.hasNext())
		{
			TranscoderWorkerDataEncoder dataEncoderWorker = k.next();
			if (dataEncoderWorker.deactivate())
				workerList.add(dataEncoderWorker);
		}
	
		// wait for all the workers to shutdown successfully
		if (waitForShutdown && workerList.size() > 0)
		{	
			long startTime = System.currentTimeMillis();
			long time = startTime;
			while(true)
			{
				List<ITranscoderWorker> testList = new ArrayList<ITranscoderWorker>();
				testList.addAll(workerList);
				Iterator<ITranscoderWorker> l = testList.iterator();
				while(l.hasNext())
				{
					ITranscoderWorker worker = l.next();
					if (!worker.isRunning())
						workerList.remove(worker);
				}

				time = System.currentTimeMillis();
				if (time - startTime > waitForShutdownTimeout || workerList.size() <= 0)
					break;

				try
				{
					Thread.currentThread().sleep(1);
				}
				catch (Exception e)
				{
				}
			}
			
			if (time - startTime > waitForShutdownTimeout)
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(
						Base64.insert("", 24 - 10) +
						liveStreamTranscoder.getAppInstance().getContextStr() + "" + liveStreamTranscoder.getStreamName() +
						FileChunk.valueOf(-7 - 14, "") + waitForShutdownTimeout);
		}
	}
	
	/**
	 * Logs some stop status for the streams as they are terminated.
	 */
	private final void logStopStatus()
	{
		// log some stop status for the source
		TranscoderStreamSource streamSource = transcoderStream.getSource();
		if (streamSource.getVideo() != null && streamSource.getVideo().isLogStop())
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(null, null, Base64.insert("", 888 / 131), "", 200, liveStreamTranscoder.getStreamName());
		if (streamSource.getAudio() != null && streamSource.getAudio().isLogStop())
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(null, null, Base64.insert("", 111 - 79), "", 200, liveStreamTranscoder.getStreamName());
		for(TranscoderStreamDestination destination : transcoderStream.getDestinations())
		{
			if (destination.getVideo() != null && destination.getVideo().isLogStop())
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(Base64.insert("", -25 - 63) + destination.getName() + Base64.insert("", 117 - 48), null, Base64.insert("", 841 / 155), "", 200, liveStreamTranscoder.getStreamName());
			if (destination.getAudio() != null && destination.getAudio().isLogStop())
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(FileChunk.valueOf(15 * 35, "") + destination.getName() + FileChunk.valueOf(1355 / 206, ""), null, Base64.insert("", 798 / 209), "", 200, liveStreamTranscoder.getStreamName());
		}
	}
	
	/**
	 * Resets the destinations of the transcoder session so they are ready for new media
	 * 
	 * @param stream iostream
	 */
	public void resetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(TranscoderSession.class).info(
			Base64.insert("", 17 + 116) +
			liveStreamTranscoder.getAppInstance().getContextStr() + "" + liveStreamTranscoder.getStreamName() +
			"");

		// reset all the destination
		try
		{
			resetDestinations();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.valueOf(-62 - -26, "") + e.toString());
		}
	}
	
	/**
	 * Terminates the media transfer and closes all the destinations so they can receive the same thing again.
	 * @param stream media stream on which the media packets are coming in on
	 */
	public void close(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(TranscoderSession.class).info(
			FileChunk.valueOf(123 + 76, "") +
			liveStreamTranscoder.getAppInstance().getContextStr() + "" + liveStreamTranscoder.getStreamName() +
			"");

		// close all the destination
		try
		{
			closeDestinations();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.valueOf(118 + 4, "") + e.toString());
		}
	}
	
	/**
	 * Shuts down the session's packet sorter, transcoder workers, native object and
	 * destinations, waiting for the workers to stop.
	 * @see #waitForShutdownTimeout
	 */
	public void shutdown(IMediaStream stream)
	{
		
		// handle pre close
		WMSLoggerFactory.getLogger(TranscoderSession.class).info(
			Base64.insert("", 41 * 39) +
			liveStreamTranscoder.getAppInstance().getContextStr() + "" + liveStreamTranscoder.getStreamName() +
			"");
		
		// log some stop status each time
		logStopStatus();
		
		// shutdown the packet sorter first
		try
		{
			stopPacketSorter();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.insert("", 37 - 57) + e.toString());
		}
	
		// shutdown the decoders
		try
		{
			shutdownWorkers(true);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.insert("", 369 / 109) + e.toString());
		}
		
		// try to destroy session
		try
		{
			if (nativeObj != 0)
				nativeSession.destroyInstance(nativeObj);
			nativeObj = 0;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.valueOf(110 + 90, "") + e.toString());
		}

		// destroy all the destinations
		shutdownDestinations();
	}
	
	/**
	 * Returns the video decoder worker for the underlying transcoder session.
	 * @return the video decoding worker
	 */
	public TranscoderWorkerVideoDecoder getVideoDecoderWorker()
	{
		return videoDecoderWorker;
	}
	
	/**
	 * Returns the video scaling worker for the underlying transcoder session.
	 * @return the video scaling worker
	 */
	public TranscoderWorkerVideoScaler getVideoScalerWorker()
	{
		return videoScalerWorker;
	}
	
	/**
	 * Sets the video encoder worker for a specific destination named for the transcoder worker
	 * @param name name of the transcoder destination
	 * @param videoEncoderWorker video encoder worker to set
	 */
	public void putVideoEncoderWorker(String name, TranscoderWorkerVideoEncoder videoEncoderWorker)
	{
		synchronized(videoEncoderWorkers)
		{
			videoEncoderWorkers.put(name, videoEncoderWorker);
		}
	}
	
	/**
	 * Returns the video encoding worker for the destination named based on the transcoder destination name
	 * @param name name of the transcoder destination
	 * @return the video encoding worker
	 */
	public TranscoderWorkerVideoEncoder getVideoEncoderWorker(String name)
	{
		synchronized(videoEncoderWorkers)
		{
			return videoEncoderWorkers.get(name);
		}
	}
	
	/**
	 * Removes the video encoder worker based on its destination name
	 * @param name name of the transcoder destination
	 */
	public TranscoderWorkerVideoEncoder removeVideoEncoderWorker(String name)
	{
		synchronized(videoEncoderWorkers)
		{
			return videoEncoderWorkers.remove(name);
		}
	}
		
	/**
	 * Returns the set of video encoder worker names
	 * @return Set<String> of encoder worker names
	 */
	public Set<String> getVideoEncoderWorkerNames()
	{
		Set<String> names = new HashSet<String>();
		synchronized(videoEncoderWorkers)
		{
			names.addAll(videoEncoderWorkers.keySet());
		}
		return names;
	}
	
	/**
	 * Returns the list of video encoder workers for the underlying transcoder session.
	 * @return List of video encoder workers
	 */
	public List<TranscoderWorkerVideoEncoder> getVideoEncoderWorkers()
	{
		List<TranscoderWorkerVideoEncoder> list = new ArrayList<TranscoderWorkerVideoEncoder>();
		synchronized(videoEncoderWorkers)
		{
			list.addAll(videoEncoderWorkers.values());
		}
		return list;
	}
	
	/**
	 * Returns the data encoding worker for the destination named based on the transcoder destination name
	 * @param name name of the transcoder destination
	 * @return data encoding worker
	 */
	public TranscoderWorkerDataEncoder getDataEncoderWorker(String name)
	{
		TranscoderWorkerDataEncoder worker = null;
		synchronized(dataEncoderWorkers)
		{
			worker = dataEncoderWorkers.get(name);
		}
		return worker;
	}
	
	/**
	 * Returns a sort-adder worker based on the destination name
	 * @param name name of the transcoder destination
	 * @return sort and adder worker
	 */
	public TranscoderWorkerSortAdder getSortAdderWorker(String name)
	{
		TranscoderWorkerSortAdder worker = null;
		synchronized(sortAdderWorkers)
		{
			worker = sortAdderWorkers.get(name);
		}
		return worker;
	}
	
	/**
	 * Returns a list of data encoding workers for the transcoder session
	 * @return List of TranscoderWorkerDataEncoder objects
	 */
	public List<TranscoderWorkerDataEncoder> getDataEncoderWorkers()
	{
		List<TranscoderWorkerDataEncoder> list = new ArrayList<TranscoderWorkerDataEncoder>();
		synchronized(dataEncoderWorkers)
		{
			list.addAll(dataEncoderWorkers.values());
		}
		return list;
	}
	
	/**
	 * Returns a list of sort-adder workers for the transcoder session
	 * @return List of TranscoderWorkerSortAdder objects
	 */
	public List<TranscoderWorkerSortAdder> getSortAdderWorkers()
	{
		List<TranscoderWorkerSortAdder> list = new ArrayList<TranscoderWorkerSortAdder>();
		synchronized(sortAdderWorkers)
		{
			list.addAll(sortAdderWorkers.values());
		}
		return list;
	}
	
	/**
	 * Returns a list of audio encoding workers for the transcoder session
	 * @return List of TranscoderWorkerAudioEncoder objects
	 */
	public List<TranscoderWorkerAudioEncoder> getAudioEncoderWorkers()
	{
		List<TranscoderWorkerAudioEncoder> list = new ArrayList<TranscoderWorkerAudioEncoder>();
		synchronized(audioEncoderWorkers)
		{
			list.addAll(audioEncoderWorkers.values());
		}
		return list;
	}

	/**
	 * Returns the session destination based on the destination name
	 * @param name name of transcoder destination
	 * @return TranscoderSessionDestination object
	 */
	public TranscoderSessionDestination getSessionDestination(String name)
	{
		synchronized(sessionDestinations)
		{
			return sessionDestinations.get(name);
		}
	}
	
	/**
	 * Removes and returns the session destination based on the destination name
	 * @param name name of transcoder destination
	 * @return TranscoderSessionDestination object
	 */
	public TranscoderSessionDestination removeSessionDestination(String name)
	{
		synchronized(sessionDestinations)
		{
			return sessionDestinations.remove(name);
		}
	}

	/**
	 * Returns the set of session destination names for the transcoder session
	 * @return Set of session destination names
	 */
	public Set<String> getSessionDestinationNames()
	{
		Set<String> names = new HashSet<String>();
		synchronized(sessionDestinations)
		{
			names.addAll(sessionDestinations.keySet());
		}
		return names;
	}
	
	/**
	 * Returns the list of session destinations created for the transcoder session
	 * @return List of TranscoderSessionDestination objects
	 */
	public List<TranscoderSessionDestination> getSessionDestinations()
	{
		List<TranscoderSessionDestination> list = new ArrayList<TranscoderSessionDestination>();
		synchronized(sessionDestinations)
		{
			list.addAll(sessionDestinations.values());
		}
		return list;
	}
	
	/**
	 * Returns the native object for this session
	 * @return native object id for the session
	 */
	public long getNativeObj()
	{
		return nativeObj;
	}
	
	/**
	 * Returns the native session object used to access the native interface
	 * @return native session
	 */
	public TranscoderSessionNative getNativeSession()
	{
		return nativeSession;
	}

	/**
	 * Returns the session video monitor object
	 * @return TranscoderSessionVideo object
	 */
	public TranscoderSessionVideo getSessionVideo()
	{
		return sessionVideo;
	}
	
	/**
	 * Returns the session audio monitor object
	 * @return TranscoderSessionAudio object
	 */
	public TranscoderSessionAudio getSessionAudio()
	{
		return sessionAudio;
	}
	
	/**
	 * Returns the data monitor object
	 * @return TranscoderSessionData object
	 */
	public TranscoderSessionData getSessionData()
	{
		return sessionData;
	}
	
	/**
	 * Returns the audio decoder worker for this transcoder session
	 * @return the audio decoding worker
	 */
	public TranscoderWorkerAudioDecoder getAudioDecoderWorker()
	{
		return audioDecoderWorker;
	}
	
	/**
	 * Returns the current shutdown timeout wait in milliseconds for this session
	 * @return number of milliseconds to wait for a safe shutdown
	 */
	public int getWaitForShutdownTimeout()
	{
		return waitForShutdownTimeout;
	}
	
	/**
	 * Sets the wait for shutdown timeout in milliseconds
	 * @param waitForShutdownTimeout number of milliseconds to wait
	 */
	public void setWaitForShutdownTimeout(int waitForShutdownTimeout)
	{
		this.waitForShutdownTimeout = waitForShutdownTimeout;
	}
	
	/**
	 * Returns the current packet sorter object
	 * @return null if no sort is running, otherwise returns the packet sorter
	 */
	public TranscoderPacketSorterSession getPacketSorter()
	{
		return packetSorter;
	}
	
	/**
	 * Returns the video bitrate of the incoming stream.
	 * @return bits per second (bps) of the incoming stream or -1 if not yet known
	 */
	public long getSourceVideoBitrate()
	{
		synchronized(lock)
		{
			return sourceVideoBitrate;
		}
	}
	
	/**
	 * Returns the audio bitrate of the incoming stream.
	 * @return bits per second (bps) of the incoming stream or -1 if not yet known
	 */
	public long getSourceAudioBitrate()
	{
		synchronized(lock)
		{
			return sourceAudioBitrate;
		}
	}
	
	/**
	 * Returns true if the source video bitrate is available.
	 * @return true if bitrate is available.
	 */
	public boolean isSourceVideoBitrateAvailable()
	{
		synchronized(lock)
		{
			return sourceVideoBitrateAvailable;
		}
	}
	
	/**
	 * Returns true if the source audio bitrate is available.
	 * @return true if bitrate is available.
	 */
	public boolean isSourceAudioBitrateAvailable()
	{
		synchronized(lock)
		{
			return sourceAudioBitrateAvailable;
		}
	}
	
	/**
	 * Returns the source audio codec, or -1 if it is not known yet.
	 * @return flv codec id of audio codec
	 */
	public int getSourceAudioCodec()
	{
		synchronized(lock)
		{
			return sourceAudioCodec;
		}
	}
		
	/**
	 * Returns the source video codec, or -1 if it is not known yet.
	 * @return flv codec id of video codec
	 */
	public int getSourceVideoCodec()
	{
		synchronized(lock)
		{
			return sourceVideoCodec;
		}
	}

	/**
	 * Adds a context string for the specified native instance id.
	 * This is used for native logging so multiple same-named
	 * destinations can be uniquely identified.
	 * @param id instance id mapped into the java space
	 * @param instanceContext context string describing the instance
	 */
	public void addLogContextMap(String id, String instanceContext)
	{
		synchronized(logContextMap)
		{
			logContextMap.put(id, instanceContext);
		}
	}
	
	/**
	 * Returns the number of audio packets processed during the session
	 * @return number of audio packets received
	 */
	public long getMediaPacketsAudioProcessed()
	{
		synchronized(lock)
		{
			return mediaPacketsAudioProcessed;
		}
	}
	
	/**
	 * Increments and returns the number of audio packets processed 
	 * during the session
	 * @return number of audio packets received
	 */
	public long incMediaPacketsAudioProcessed()
	{
		synchronized(lock)
		{
			mediaPacketsAudioProcessed++;
			return mediaPacketsAudioProcessed;
		}
	}
	
	/**
	 * Sets the number of audio packets received during the session
	 * @param count number of audio packets received
	 */
	public void setMediaPacketsAudioProcessed(long count)
	{
		synchronized(lock)
		{
			mediaPacketsAudioProcessed = count;
		}
	}
	
	/**
	 * Returns the number of video packets received during the session
	 * @return number of video packets received
	 */
	public long getMediaPacketsVideoProcessed()
	{
		synchronized(lock)
		{
			return mediaPacketsVideoProcessed;
		}
	}
	
	/**
	 * Increments and returns the number of video packets processed 
	 * during the session
	 * @return number of video packets received
	 */
	public long incMediaPacketsVideoProcessed()
	{
		synchronized(lock)
		{
			mediaPacketsVideoProcessed++;
			return mediaPacketsVideoProcessed;
		}
	}
	
	/**
	 * Sets the number of video packets received during the session
	 * @param count number of video packets received
	 */
	public void setMediaPacketsVideoProcessed(long count)
	{
		synchronized(lock)
		{
			mediaPacketsVideoProcessed = count;
		}
	}

	/**
	 * Touches the system timecode of the last received media packets.
	 * This is typically called with {@link #incMediaPacketsAudioProcessed()} or
	 * {@link #incMediaPacketsVideoProcessed()}.
	 */
	public void touchMediaPacketsReceived()
	{
		touchMediaPacketsReceived(System.currentTimeMillis());
	}
	
	/**
	 * Touches the system timecode of the last received media packets.
	 * This is typically called with {@link #incMediaPacketsAudioProcessed()} or
	 * {@link #incMediaPacketsVideoProcessed()}.
	 */
	public void touchMediaPacketsReceived(long systemTime)
	{
		synchronized(lock)
		{
			mediaPacketsLastReceivedTimecode = systemTime; 
		}
	}
	
	/**
	 * Returns the system timecode of the last received media packets.
	 * @return system timecode in milliseconds when the last packets where received
	 */
	public long getMediaPacketsLastReceivedTimecode()
	{
		synchronized(lock)
		{
			return mediaPacketsLastReceivedTimecode;
		}
	}
	
	/**
	 * Sets the system timecode of the last received media packets.
	 * @param systemTC system timecode in milliseconds
	 * @see #getMediaPacketsLastReceivedTimecode()
	 */
	public void setMediaPacketsLastReceivedTimecode(long systemTC)
	{
		synchronized(lock)
		{
			mediaPacketsLastReceivedTimecode = systemTC; 
		}
	}
	
	/**
	 * Returns if this session is still active based on the challengedSystemTC parameter and 
	 * the {@link #mediaPacketsLastReceivedTimecode}.
	 * @param challengedSystemTC system time being used to test if the session is still active
	 * @return true if the session is still active based on the active timeout criteria 
	 */
	public boolean isSessionActive(long challengedSystemTC)
	{
		synchronized(lock)
		{
			if (mediaPacketsLastReceivedTimecode < 0)
				return false;
			return challengedSystemTC - mediaPacketsLastReceivedTimecode <= sessionActiveTimeout;
		}
	}
	
	/**
	 * Gets the session active timeout in milliseconds. This parameter is used to determine
	 * when a session is no longer active after not receiving any media packets.
	 * @return timeout in milliseconds
	 * @see #isSessionActive(long)
	 */
	public long getSessionActiveTimeout()
	{
		synchronized(lock)
		{
			return sessionActiveTimeout;
		}
	}
	
	/**
	 * Sets the session active timeout in milliseconds.
	 * @param sessionActiveTimeout timeout in milliseconds
	 * @see #getSessionActiveTimeout()
	 */
	public void setSessionActiveTimeout(long sessionActiveTimeout)
	{
		synchronized(lock)
		{
			this.sessionActiveTimeout = sessionActiveTimeout;
		}
	}
	
	/**
	 * Returns the total number of destinations of the session
	 * @return number of destinations
	 */
	public int getDestinationCount()
	{
		synchronized(sessionDestinations)
		{
			return sessionDestinations.size();
		}
	}
	
	/**
	 * Returns the total audio, video and audio-video encoder counts
	 * @return integer array containing audio count, video count, and audio-video count in that order
	 */
	public int[] getEncoderCounts()
	{
		// initialize variables
		int[] encoderCounts = new int[3];
		List<String> destinationNameList = new ArrayList<String>();
		
		// get list of all destinations
		synchronized(sessionDestinations)
		{
			destinationNameList.addAll(sessionDestinations.keySet());
		}
		
		// loop over the list of destinations
		for(String destinationName : destinationNameList)
		{
			// get audio and video workers
			ITranscoderWorker videoEncoderWorker = null;
			ITranscoderWorker audioEncoderWorker = null;
			synchronized(sessionDestinations)
			{
				audioEncoderWorker = audioEncoderWorkers.get(destinationName);
				videoEncoderWorker = videoEncoderWorkers.get(destinationName);
			}
			
			// get audio and video status
			boolean audioEncoderInUse = false;
			boolean videoEncoderInUse = false;
			if (audioEncoderWorker != null)
				audioEncoderInUse = audioEncoderWorker.isEncoderInUse();
			if (videoEncoderWorker != null)
				videoEncoderInUse = videoEncoderWorker.isEncoderInUse();
			
			// update count array
			if (audioEncoderInUse && videoEncoderInUse)
				encoderCounts[TRANSCODERCOUNT_AUDIOVIDEO]++;
			else if (audioEncoderInUse)
				encoderCounts[TRANSCODERCOUNT_AUDIO]++;
			else if (videoEncoderInUse)
				encoderCounts[TRANSCODERCOUNT_VIDEO]++;
		}
		
		// return array
		return encoderCounts;
	}
	
	/**
	 * Returns the live stream transcoder tied to this session
	 * @return the live stream transcoder
	 */
	public LiveStreamTranscoder getLiveStreamTranscoder()
	{
		return liveStreamTranscoder;
	}
	
}
