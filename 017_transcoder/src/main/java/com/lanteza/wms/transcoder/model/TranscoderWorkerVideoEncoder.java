/*
 * Runs one video output rendition of a live transcoding session: it queues decoded frame
 * references and pass-through packets, feeds the frames to a native encoder, and delivers the
 * encoded output either to the session's packet sorter or straight to the destination's publisher.
 * init wires the worker to the session objects found under the destination name and adopts the
 * session video lock. setupEncoder then configures and initializes the native encoder, and run
 * drains the queue on a worker thread. Codec 7 goes through the H.264 send methods, 8 through the
 * VP8 ones and 9 through the H.263 ones; while the destination asks for codec config, that is sent
 * before the next frame.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TranscoderWorkerVideoEncoder extends TranscoderWorkerBase
{
	/**
	 * Destination name; it is the key for the session destination, the encode state, the sort
	 * sender and the sorter's video queue, so it must match what those lookups were registered
	 * under.
	 */
	private String name = null;
	
    private TranscoderStreamDestinationVideo streamDestinationVideo = null;
	private TranscoderSessionVideo sessionVideo = null;
	private TranscoderSessionDestination sessionDestination = null;
	
	private TranscoderVideoFrameSize videoFrameSize = null;
	private TranscoderWorkerVideoScaler videoScalerWorker = null;
	
	/**
	 * Index of this rendition's scaled frame size in the native session, filled in by
	 * setupEncoder; it stays -1 when setup stops early.
	 */
	private long frameSizeIndex = -1;
	/**
	 * Native encoder handle returned by videoEncoderAdd; -1 until the encoder has been added.
	 */
	private long encoderId = -1;
	/**
	 * Passed unchanged to videoEncoderSetDefaults.
	 */
	private long timeBase = 0;
	private long profileId = 0;
	
	// work queue
	private List<TranscoderEncodeFrameHolder> encodeQueue = new LinkedList<TranscoderEncodeFrameHolder>();
	
	/**
	 * Pass-through destinations forward source packets and never build a frame size or a native
	 * encoder.
	 */
	private boolean passThrough = false;
	/**
	 * A disabled destination gets no encoder, and run drops every decoded frame for it while still
	 * returning the frame to the scaler.
	 */
	private boolean disabled = false;
	private int codec = -1;
	private int skipFrameCount = 0;
	
	private TranscoderSessionVideoEncode sessionVideoEncode = null;
	
	/**
	 * Timecode of the last H.264 frame sent; -1 means no frame has been sent yet, so no difference
	 * is taken for the first one.
	 */
	private long lastTimecode = -1;
	
	/**
	 * When true, key frame placement is left to the native encoder following the source; when
	 * false, run forces a key frame every keyFrameIntervalInterval frames.
	 */
	private boolean keyFrameIntervalFollowSource = true;
	private int keyFrameIntervalInterval = 60;
	
	/**
	 * Handle given to every packet queued on the packet sorter so the sorter can route it back to
	 * this destination.
	 */
	private ITranscoderWorkerSorterSender sortSender = null;
	
	/**
	 * Must run before setupEncoder and run. The lookups keyed by name and the shared lock come
	 * from the session, so the encoder, the scaler and the session video state all serialize on
	 * one monitor.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestinationVideo streamDestinationVideo)
	{
		super.init(liveStreamTranscoder);
		

		name = streamDestinationVideo.getDestination().getName();
		
		sessionVideo = transcodingSession.getSessionVideo();
		sessionDestination = transcodingSession.getSessionDestination(name);
		sortSender = transcodingSession.getSortAdderWorker(name);
		
		// Reuses the session video lock instead of a private one; every queue access below and the
		// skip-frame bookkeeping in run depend on this shared monitor.
		lock = sessionVideo.getLock();
		
		passThrough = streamDestinationVideo.isPassThrough();
		disabled = streamDestinationVideo.isDisable();
		
		// A frame size is registered only for destinations that really encode; setupEncoder later
		// looks the same object up again to get its index and actual dimensions.
		if (!passThrough && !disabled)
		{
			// Codec 9 registers its frame size with a different flag value than the other codecs.
			int frameSizeFlags = 2;
			if (streamDestinationVideo.getCodec() == 9)
				frameSizeFlags = 4;

			videoFrameSize = new TranscoderVideoFrameSize(streamDestinationVideo.getFrameSizeWidth(), streamDestinationVideo.getFrameSizeHeight()
														, streamDestinationVideo.getFrameSizeFitMode(), streamDestinationVideo.getCrop()
														, streamDestinationVideo.getSrcRect(), streamDestinationVideo.getFourcc()
														, frameSizeFlags);

			sessionVideo.addEncoderFrameSize(videoFrameSize);
		}
		
		this.streamDestinationVideo = streamDestinationVideo;
		
		videoScalerWorker = transcodingSession.getVideoScalerWorker();

		profileId = TranscoderStreamUtils.videoProfileToId(streamDestinationVideo.getProfile());

		codec = streamDestinationVideo.getCodec();
		
		skipFrameCount = streamDestinationVideo.getSkipFrameCount();
		
		sessionVideoEncode = sessionVideo.getEncode(name);
		
		keyFrameIntervalFollowSource = streamDestinationVideo.isKeyFrameIntervalFollowSource();
		keyFrameIntervalInterval = streamDestinationVideo.getKeyFrameIntervalInterval();
		
	}

	public boolean isPassThrough()
	{
		return passThrough;
	}

	@Override
	public boolean isEncoderInUse()
	{
		return !passThrough && !disabled;
	}

	/**
	 * Stores the decoder output parameters on the shared session state. setupEncoder and
	 * sendVP8CodecConfig read the frame rate back, so this has to happen before setup for the
	 * encoder to get a real rate.
	 */
	public void setSourceVideoParams(int decoderWidth, int decoderHeight, double decoderFrameRate)
	{
		synchronized(lock)
		{
			sessionVideo.setDecoderWidth(decoderWidth);
			sessionVideo.setDecoderHeight(decoderHeight);
			sessionVideo.setDecoderFrameRate(decoderFrameRate);
		}
	}
	
	/**
	 * Configures the native encoder in a fixed order: frame size index, crop or source rectangle,
	 * add encoder, defaults, frame rate, bitrate, frame size, key frame follow, GPU id, optional
	 * parameters, then initialize. Any failing step logs a warning and leaves the labeled block.
	 * Whether setup succeeded, broke out or threw, the encode state is marked as set up and the
	 * transcoder is notified, so callers waiting on setup always get an answer.
	 */
	public void setupEncoder()
	{
		long lastError = 0;
		try
		{
			// leaving this block early still marks the encode as set up below
			setup:
			{
				// Pass-through and disabled destinations skip all native work but still fall
				// through to the setup notification at the end.
				if (streamDestinationVideo.isPassThrough() || streamDestinationVideo.isDisable())
					break setup;
				
				// Null when the frame size registered in init is not known to the session, in
				// which case no encoder is created.
				TranscoderVideoFrameSizeHolder videoFrameSizeHolder = sessionVideo.getEncoderFrameSize(videoFrameSize);
				if (videoFrameSizeHolder == null)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.warn(FileChunk.valueOf(26 + 25, "")+name+Base64.insert("", 243 / 40)+videoFrameSize.toString());
					break setup;
				}
				
				frameSizeIndex = videoFrameSizeHolder.getFrameIndex();
				
				streamDestinationVideo.setFrameSizeIndex(frameSizeIndex);

				// Crop wins over the source rectangle; only the first four entries are copied, so
				// either array needs at least four values.
				int[] crop = streamDestinationVideo.getCrop();
				int[] srcRect = streamDestinationVideo.getSrcRect();
				if (crop != null)
				{
					long[] cropLong = new long[4];
					for(int i=0;i<4;i++)
						cropLong[i] = crop[i];
					nativeSession.videoEncoderBufferSetCrop(nativeObj, frameSizeIndex, cropLong);
				}
				else if (srcRect != null)
				{
					long[] srcRectLong = new long[4];
					for(int i=0;i<4;i++)
						srcRectLong[i] = srcRect[i];
					nativeSession.videoEncoderBufferSetSourceRect(nativeObj, frameSizeIndex, srcRectLong);
				}
				
				TranscoderLongByReference encoderRef = new TranscoderLongByReference();
				// The encoder handle comes back through the by-reference holder; from here on
				// every native call is addressed by encoderId.
				lastError = nativeSession.videoEncoderAdd(nativeObj, streamDestinationVideo.getCodec(), streamDestinationVideo.getImplementation(), encoderRef);
				if (lastError != 0)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.warn(FileChunk.valueOf(109 - 35, "")+name+Base64.insert("", 15 * 11)+FLVUtils.videoCodecToString(streamDestinationVideo.getCodec()));
					break setup;
				}
				encoderId = encoderRef.value;

				// Maps the encoder id to the destination name so native log lines can be
				// attributed to this rendition.
				transcodingSession.addLogContextMap(FileChunk.valueOf(-65 - -56, "")+encoderId, name);
				
				doNativeLogging();
				
				lastError = nativeSession.videoEncoderSetDefaults(nativeObj, encoderId, profileId, timeBase);
				doNativeLogging();
				if (lastError != 0)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.warn(FileChunk.valueOf(17 * 31, "")+name+Base64.insert("", 36 - 58)+FLVUtils.videoCodecToString(streamDestinationVideo.getCodec()) + FileChunk.valueOf(1268 / 224, "")+lastError);
					break setup;
				}
				
				lastError = nativeSession.videoEncoderSetFrameRate(nativeObj, encoderId, sessionVideo.getDecoderFrameRate());
				doNativeLogging();
				if (lastError != 0)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.warn(Base64.insert("", -58 - 30)+name+FileChunk.valueOf(72 + 82, "")+FLVUtils.videoCodecToString(streamDestinationVideo.getCodec()) + Base64.insert("", 318 / 91)+lastError);
					break setup;
				}
				
				// Bitrate, then actual scaled width and height from the frame size holder, are
				// applied after defaults so they override whatever the defaults set.
				lastError = nativeSession.videoEncoderSetBitrate(nativeObj, encoderId, streamDestinationVideo.getBitrate());
				doNativeLogging();
				if (lastError != 0)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.warn(FileChunk.valueOf(19 * 63, "")+name+Base64.insert("", -12 - 29)+FLVUtils.videoCodecToString(streamDestinationVideo.getCodec()) + FileChunk.valueOf(28 + 88, "")+lastError);
					break setup;
				}
				
				// Set the encoder size
				lastError = nativeSession.videoEncoderSetFrameSize(nativeObj, encoderId, videoFrameSizeHolder.getActualWidth(), videoFrameSizeHolder.getActualHeight());
				doNativeLogging();
				if (lastError != 0)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.warn(Base64.insert("", -52 - 46)+name+FileChunk.valueOf(55 * 51, "")+FLVUtils.videoCodecToString(streamDestinationVideo.getCodec()) + FileChunk.valueOf(5 * 57, "")+lastError);
					break setup;
				}

				// The source-follow flag is passed to the native side as 1 or 0.
				lastError = nativeSession.videoEncoderSetKeyFrameFollow(nativeObj, encoderId, streamDestinationVideo.isKeyFrameIntervalFollowSource() ? 1L : 0L);
				doNativeLogging();
				if (lastError != 0)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.warn(FileChunk.valueOf(25 + 98, "")+name+Base64.insert("", 42 - 3)+FLVUtils.videoCodecToString(streamDestinationVideo.getCodec()) + Base64.insert("", 26 - -57)+lastError);
					break setup;
				}

				lastError = nativeSession.videoEncoderSetGPUID(nativeObj, encoderId, streamDestinationVideo.getGPUID());
				doNativeLogging();
				if (lastError != 0)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.warn(Base64.insert("", -58 - -7)+name+Base64.insert("", 23 * 49)+FLVUtils.videoCodecToString(streamDestinationVideo.getCodec()) + Base64.insert("", 68 + 54)+lastError);
					break setup;
				}

				// Named encoding parameters are resolved against the chosen implementation; a
				// failure writing them is only logged and does not stop setup.
				Map<String, String> encodingParameters = streamDestinationVideo.getEncodingParameters();
				if (encodingParameters != null && encodingParameters.size() > 0)
				{
					List<TranscoderNativeParameterValue> parameterListToWrite = TranscoderNativeParameterInfo.resolveVideoEncodeParameters(encodingParameters, streamDestinationVideo.getImplementation());
					if (parameterListToWrite != null && parameterListToWrite.size() > 0)
					{
						TranscoderNativeParameterValue[] parameterArrayToWrite = new TranscoderNativeParameterValue[parameterListToWrite.size()];
						parameterListToWrite.toArray(parameterArrayToWrite);

						lastError = nativeSession.videoEncoderSetParameterValues(nativeObj, encoderId, parameterArrayToWrite);
						doNativeLogging();
						if (lastError != 0)
						{
							WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
							logger.warn(FileChunk.valueOf(87 + 102, "")+name+FileChunk.valueOf(-24 - 5, "")+FLVUtils.videoCodecToString(streamDestinationVideo.getCodec()) + FileChunk.valueOf(19 * 29, "")+lastError);
						}
					}
				}

				// When parameter logging is on, the full parameter list for the implementation is
				// read back from the encoder and each entry is logged with its type, description,
				// group, variable name and value.
				if (streamDestinationVideo.isLogEncodingParameters())
				{
					List<TranscoderNativeParameterHolder> parameterValueList = TranscoderNativeParameterInfo.getVideoEncodeParameterListByImplementation(streamDestinationVideo.getImplementation(), true);			
					if (parameterValueList != null && parameterValueList.size() > 0)
					{
						TranscoderNativeParameterValue[] parameterValues = new TranscoderNativeParameterValue[parameterValueList.size()];
						parameterValueList.toArray(parameterValues);
						
						lastError = nativeSession.videoEncoderGetParameterValues(nativeObj, encoderId, parameterValues);
						doNativeLogging();
						if (lastError != 0)
						{
							WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
							logger.warn(Base64.insert("", 63 * 15)+name+Base64.insert("", 591 / 90)+FLVUtils.videoCodecToString(streamDestinationVideo.getCodec()) + FileChunk.valueOf(52 - -48, "")+lastError);
						}
						else
						{
							WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
							logger.info(FileChunk.valueOf(17 * 5, "")+name+Base64.insert("", 115 - 8));
							for(int i=0;i<parameterValues.length;i++)
							{
								// The cast holds because the array was filled from a list of
								// TranscoderNativeParameterHolder objects.
								TranscoderNativeParameterHolder parameterHolder = (TranscoderNativeParameterHolder)parameterValues[i]; 
								logger.info(Base64.insert("", 52 + 80)+parameterHolder.dataTypeToString()+Base64.insert("", 17 - -11)+parameterHolder.getDescription());
								logger.info(parameterHolder.getGroupName()+""+parameterHolder.getVariableName()+Base64.insert("", 58 + 65)+parameterHolder.valueToString());
							}
						}
					}
				}
				
				// Initialize comes last, after every setting above has been written.
				lastError = nativeSession.videoEncoderInitialize(nativeObj, encoderId);
				doNativeLogging();
				
				if (lastError != 0)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.warn(Base64.insert("", 1289 / 237)+name+Base64.insert("", 39 * 61)+FLVUtils.videoCodecToString(streamDestinationVideo.getCodec()) + Base64.insert("", 5 - 3)+lastError);
					break setup;
				}
				
				// okay to proceed with running encoding
				synchronized(lock)
				{
					// Only after a successful initialize are the actual encoder dimensions and the
					// decoder frame rate published to the encode state, under both the session
					// video lock and the encode state's own lock.
					TranscoderSessionVideoEncode sessionVideoEncode = sessionVideo.getEncode(name);
					if (sessionVideoEncode != null)
					{
						synchronized (sessionVideoEncode.getLock())
						{
							sessionVideoEncode.setEncoderWidth((int)videoFrameSizeHolder.getActualWidth());
							sessionVideoEncode.setEncoderHeight((int)videoFrameSizeHolder.getActualHeight());
							sessionVideoEncode.setEncoderFrameRate(sessionVideo.getDecoderFrameRate());
							
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			logger.warn(FileChunk.valueOf(1016 / 239, "")+name+Base64.insert("", -58 - 63)+lastError);
		}
		
		sessionVideoEncode.setSetup(true);
		liveStreamTranscoder.notifySessionVideoEncodeSetup(sessionVideoEncode);
	}
	
	/**
	 * Builds one summary line with name, bitrate and, when codec info exists, codec, profile,
	 * level, coded size, display size and frame rate. Profile and level are turned into names by
	 * H264Utils only for codec id 7; other codecs log the raw numbers.
	 */
	private final void logEncodeInfo()
	{
		MediaCodecInfoVideo codecInfo = sessionVideoEncode.getCodecInfo();
		
		StringBuffer sb = new StringBuffer();
		sb.append(FileChunk.valueOf(18 + 94, "")+name+Base64.insert("", 26 - -21));
		sb.append(Base64.insert("", 15 * 33)+streamDestinationVideo.getBitrate()+FileChunk.valueOf(530 / 110, ""));
		if (codecInfo != null)
		{
			sb.append(FileChunk.valueOf(154 / 34, "")+FLVUtils.videoCodecToString(codecInfo.getCodecId())+FileChunk.valueOf(1616 / 245, ""));
			sb.append(FileChunk.valueOf(12 - -23, "")+(codecInfo.getCodecId() == 7 ? H264Utils.profileIDCToString(codecInfo.getVideoProfile()) : (codecInfo.getVideoProfile()+""))+FileChunk.valueOf(13 * 47, ""));
			sb.append(Base64.insert("", 486 / 100)+(codecInfo.getCodecId() == 7 ? H264Utils.levelIDCToString(codecInfo.getVideoLevel()) : (codecInfo.getVideoLevel()+""))+Base64.insert("", 101 + 84));
			sb.append(Base64.insert("", 757 / 240)+codecInfo.getVideoWidth()+""+codecInfo.getVideoHeight()+Base64.insert("", 80 - 53));
			sb.append(Base64.insert("", 31 + 53)+codecInfo.getDisplayWidth()+""+codecInfo.getDisplayHeight()+Base64.insert("", 1439 / 249));
			sb.append(FileChunk.valueOf(9 + 112, "")+codecInfo.getFrameRate());
		}

		// The line is written only while getAndSetLogStop returns false.
		if (!streamDestinationVideo.getAndSetLogStop())
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(sb.toString(), null, Base64.insert("", 59 + 49), "", 200, liveStreamTranscoder.getStreamName());
	}

	/**
	 * Pass-through packets share the queue with decoded frames, so both leave in the order they
	 * arrived.
	 */
	public void addPassThroughPacket(AMFPacket packet)
	{
		synchronized(lock)
		{			
			encodeQueue.add(new TranscoderEncodeFrameHolder(packet));
			runIfNeeded();
		}
	}
	
	public void addEncoderFrame(TranscoderDecodedFrame encodeFrame)
	{
		synchronized(lock)
		{
			encodeQueue.add(new TranscoderEncodeFrameHolder(encodeFrame));
			runIfNeeded();
		}
	}
	
	/**
	 * An inactive worker reports no work even if packets are still queued.
	 */
	@Override
	protected boolean isWorkWaiting()
	{
		synchronized (lock)
		{
			if (!active)
				return false;
			
			return encodeQueue.size() > 0;
		}
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}


	/**
	 * Sends one encoded H.264 packet behind a five byte FLV video tag header. A delivery exception
	 * in the inner block is logged but still counts as sent; false comes only from an empty buffer
	 * or an exception outside delivery.
	 */
	public boolean sendH264Frame(TranscoderPacket outputPkt)
	{
		boolean sendFailed = true;
		try
		{
			if (outputPkt.buffer != null && outputPkt.len > 0)
			{
				long compositionTime = 0;
				long timecodeDiff = 0;
				if (lastTimecode >= 0)
				{
					timecodeDiff = outputPkt.timecode - lastTimecode;
				}

				lastTimecode = outputPkt.timecode;

			    byte[] videoTag = new byte[5];
		    	// FLV header byte: frame type in the high nibble, codec in the low one, for
		    	// example codec 7 with frame type 1 gives 7 + 16 = 23.
		    	videoTag[0] = (byte)(codec + (outputPkt.frameType << 4));
			    // FLV AVC packet type 1 marks a coded frame; sendH264CodecConfig writes 0 here for
			    // the sequence header.
			    videoTag[1] = 1;
			    // The composition time offset is stored in three bytes, high byte first.
			    videoTag[2] = (byte)((compositionTime >> 16) & 0xFF);
			    videoTag[3] = (byte)((compositionTime >> 8) & 0xFF);
			    videoTag[4] = (byte)((compositionTime) & 0xFF);
				
				try
				{
					// With a packet sorter present, the header and payload are queued as two
					// fragments of one item for ordered delivery; otherwise they go straight to
					// the publisher.
					TranscoderPacketSorterSession packetSorterWorker = transcodingSession.getPacketSorter();
					if (packetSorterWorker != null)
					{
						TranscoderPacketSorterHolder packetQueueItem = new TranscoderPacketSorterHolder(sortSender, 9, outputPkt.timecode);
						packetQueueItem.addFragment(videoTag, 0, videoTag.length);
						packetQueueItem.addFragment(outputPkt.buffer, 0, (int)outputPkt.len);
						packetSorterWorker.addVideoPacket(name, packetQueueItem);
					}
					else
					{
						synchronized (sessionDestination.getLock())
						{
							Publisher publisher = sessionDestination.getPublisher();
							if (publisher != null)
							{
								// startVideoData is given the combined length, so the two
								// addVideoDataInc calls must add exactly that many bytes.
								publisher.startVideoData((int)(videoTag.length + outputPkt.len), outputPkt.timecode);
								publisher.addVideoDataInc(videoTag, 0, videoTag.length);
								publisher.addVideoDataInc(outputPkt.buffer, 0, (int)outputPkt.len);
							}
						}
					}
				}
				catch(Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.error(FileChunk.valueOf(52 - -2, "")+name+FileChunk.valueOf(61 * 41, "")+e.toString());
				}
				
				sendFailed = false;
			}
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			logger.error(FileChunk.valueOf(580 / 98, "")+name+Base64.insert("", -61 - -26)+e.toString());
		}
		return !sendFailed;
	}

	/**
	 * Same delivery path as sendH264Frame, but the header bytes after the codec byte are fixed:
	 * packet type 1 and a zero composition time.
	 */
	public boolean sendVP8Frame(TranscoderPacket outputPkt)
	{
		boolean sendFailed = true;
		try
		{
			if (outputPkt.buffer != null && outputPkt.len > 0)
			{
			    byte[] videoTag = new byte[5];
		    	videoTag[0] = (byte)(codec + (outputPkt.frameType << 4));
			    videoTag[1] = 1;
			    videoTag[2] = 0;
			    videoTag[3] = 0;
			    videoTag[4] = 0;
				
				try
				{
					TranscoderPacketSorterSession packetSorterWorker = transcodingSession.getPacketSorter();
					if (packetSorterWorker != null)
					{
						TranscoderPacketSorterHolder packetQueueItem = new TranscoderPacketSorterHolder(sortSender, 9, outputPkt.timecode);
						packetQueueItem.addFragment(videoTag, 0, videoTag.length);
						packetQueueItem.addFragment(outputPkt.buffer, 0, (int)outputPkt.len);
						packetSorterWorker.addVideoPacket(name, packetQueueItem);
					}
					else
					{
						synchronized (sessionDestination.getLock())
						{
							Publisher publisher = sessionDestination.getPublisher();
							if (publisher != null)
							{
								publisher.startVideoData((int)(videoTag.length + outputPkt.len), outputPkt.timecode);
								publisher.addVideoDataInc(videoTag, 0, videoTag.length);
								publisher.addVideoDataInc(outputPkt.buffer, 0, (int)outputPkt.len);
							}
						}
					}
				}
				catch(Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.error(FileChunk.valueOf(4 + 64, "")+name+FileChunk.valueOf(1592 / 235, "")+e.toString());
				}
				
				sendFailed = false;
			}
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			logger.error(FileChunk.valueOf(391 / 60, "")+name+FileChunk.valueOf(15 * 25, "")+e.toString());
		}
		return !sendFailed;
	}

	/**
	 * H.263 frames carry a single header byte, frame type and codec, before the payload.
	 */
	public boolean sendH263Frame(TranscoderPacket outputPkt)
	{
		boolean sendFailed = true;
		try
		{
			if (outputPkt.buffer != null && outputPkt.len > 0)
			{
			    byte[] videoTag = new byte[1];
		    	videoTag[0] = (byte)(codec + (outputPkt.frameType << 4));
				
				try
				{
					TranscoderPacketSorterSession packetSorterWorker = transcodingSession.getPacketSorter();
					if (packetSorterWorker != null)
					{
						TranscoderPacketSorterHolder packetQueueItem = new TranscoderPacketSorterHolder(sortSender, 9, outputPkt.timecode);
						packetQueueItem.addFragment(videoTag, 0, videoTag.length);
						packetQueueItem.addFragment(outputPkt.buffer, 0, (int)outputPkt.len);
						packetSorterWorker.addVideoPacket(name, packetQueueItem);
					}
					else
					{
						synchronized (sessionDestination.getLock())
						{
							Publisher publisher = sessionDestination.getPublisher();
							if (publisher != null)
							{
								publisher.startVideoData((int)(videoTag.length + outputPkt.len), outputPkt.timecode);
								publisher.addVideoDataInc(videoTag, 0, videoTag.length);
								publisher.addVideoDataInc(outputPkt.buffer, 0, (int)outputPkt.len);
							}
						}
					}
				}
				catch(Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.error(FileChunk.valueOf(21 * 41, "")+name+FileChunk.valueOf(28 + 114, "")+e.toString());
				}
				
				sendFailed = false;
			}
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			logger.error(FileChunk.valueOf(46 + 30, "")+name+FileChunk.valueOf(7 - -16, "")+e.toString());
		}
		return !sendFailed;
	}

	
	/**
	 * Forwards a source packet unchanged, using its absolute timecode, to the sorter or directly
	 * to the publisher; with neither a sorter nor a publisher it is dropped but still reported as
	 * sent.
	 */
	public boolean sendPassThroughPacket(AMFPacket packet)
	{
		boolean sendFailed = true;
		try
		{
			TranscoderPacketSorterSession packetSorterWorker = transcodingSession.getPacketSorter();
			if (packetSorterWorker != null)
			{
				TranscoderPacketSorterHolder packetQueueItem = new TranscoderPacketSorterHolder(sortSender, 9, packet.getAbsTimecode());
				packetQueueItem.addFragment(packet.getData(), 0, packet.getSize());
				packetSorterWorker.addVideoPacket(name, packetQueueItem);
			}
			else
			{
				synchronized (sessionDestination.getLock())
				{
					Publisher publisher = sessionDestination.getPublisher();
					if (publisher != null)
					{
						publisher.addVideoData(packet.getData(), 0, packet.getSize(), packet.getAbsTimecode());
					}
				}
			}
			
			sendFailed = false;
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			logger.error(Base64.insert("", 34 + 121)+name+Base64.insert("", 288 / 63)+e.toString());
		}
		return !sendFailed;
	}


	/**
	 * No config packet is built for this codec; it always reports success, so run sends the frame
	 * right away.
	 */
	public boolean sendH263CodecConfig(TranscoderPacket outputPkt)
	{
		boolean sendFailed = false;
		return !sendFailed;
	}
	
	/**
	 * Builds codec info for the VP8 rendition from the scaled frame size and the decoder frame
	 * rate, stores and announces it, logs it, and sends a config packet built by WebMUtils.
	 */
	public boolean sendVP8CodecConfig(TranscoderPacket outputPkt)
	{
		boolean sendFailed = true;
		try
		{
			MediaCodecInfoVideo codecInfo = new MediaCodecInfoVideo();
			TranscoderVideoFrameSizeHolder videoFrameSizeHolder = sessionVideo.getEncoderFrameSize(videoFrameSize);

			codecInfo.setCodecId(8);
			codecInfo.setVideoWidth((int)videoFrameSizeHolder.getActualWidth());
			codecInfo.setVideoHeight((int)videoFrameSizeHolder.getActualHeight());
			codecInfo.setDisplayWidth((int)videoFrameSizeHolder.getActualWidth());
			codecInfo.setDisplayHeight((int)videoFrameSizeHolder.getActualHeight());

			// A frame rate of zero or less is left unset in the codec info.
			double decoderFrameRate = sessionVideo.getDecoderFrameRate();
			if (decoderFrameRate > 0)
				codecInfo.setFrameRate(decoderFrameRate);
		
			sessionVideoEncode.setCodecInfo(codecInfo);
			sessionDestination.updateEncodeCodecInfoVideo(outputPkt.timecode, codecInfo);
			liveStreamTranscoder.notifySessionVideoEncodeCodecInfo(sessionVideoEncode, codecInfo);
			
			logEncodeInfo();

			byte[] videoCodecConfigData = WebMUtils.videoCodecConfigToWebMTrack(codecInfo, 0, 5);
			
			// The first five bytes of the returned config are replaced with a fixed header, so the
			// array from WebMUtils must be at least five bytes long.
			videoCodecConfigData[0] = 24;
			videoCodecConfigData[1] = 0;
			videoCodecConfigData[2] = 0;
			videoCodecConfigData[3] = 0;
			videoCodecConfigData[4] = 0;
			
			try
			{
				TranscoderPacketSorterSession packetSorterWorker = transcodingSession.getPacketSorter();
				if (packetSorterWorker != null)
				{
					TranscoderPacketSorterHolder packetQueueItem = new TranscoderPacketSorterHolder(sortSender, 9, outputPkt.timecode);
					packetQueueItem.addFragment(videoCodecConfigData, 0, videoCodecConfigData.length);
					packetSorterWorker.addVideoPacket(name, packetQueueItem);
				}
				else
				{
					synchronized (sessionDestination.getLock())
					{
						Publisher publisher = sessionDestination.getPublisher();
						if (publisher != null)
						{
							publisher.startVideoData(videoCodecConfigData.length, outputPkt.timecode);
							publisher.addVideoDataInc(videoCodecConfigData, 0, videoCodecConfigData.length);
						}
					}
				}
			}
			catch(Exception e)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
				logger.error(FileChunk.valueOf(-12 - 62, "")+name+FileChunk.valueOf(30 - -60, "")+e.toString());
			}
			
			sendFailed = false;
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			logger.error(Base64.insert("", 766 / 244)+name+Base64.insert("", 237 / 40)+e.toString());
		}
		return !sendFailed;
	}
	
	/**
	 * Extracts parameter sets from an encoded frame, converts them to an AVCC record, and decodes
	 * that record back to get profile, level, sizes and frame rate. It returns true only when
	 * every step yields a value; a packet without usable config returns false, and run then
	 * retries with the next encoded packet.
	 */
	public boolean sendH264CodecConfig(TranscoderPacket outputPkt)
	{
		boolean sendFailed = true;
		try
		{
			if (outputPkt.buffer != null && outputPkt.len > 0)
			{
				RTPPacketCodecConfigInfo codecConfigInfo = H264Utils.extractCodecConfigFromFrame(outputPkt.buffer, 0, (int)outputPkt.len);
				if (codecConfigInfo != null)
				{
					byte[] videoCodecConfigData = H264Utils.codecConfigInfoToAVCC(codecConfigInfo);
					if (videoCodecConfigData != null)
					{
						H264CodecConfigInfo h264CodecConfigInfo = H264Utils.decodeAVCC(videoCodecConfigData, 0);
						if (h264CodecConfigInfo != null)
						{

							MediaCodecInfoVideo codecInfo = new MediaCodecInfoVideo();

							codecInfo.setCodecId(7);
							codecInfo.setVideoLevel(h264CodecConfigInfo.levelIDC);
							codecInfo.setVideoProfile(h264CodecConfigInfo.profileIDC);
							codecInfo.setVideoWidth(h264CodecConfigInfo.width);
							codecInfo.setVideoHeight(h264CodecConfigInfo.height);
							codecInfo.setDisplayWidth(h264CodecConfigInfo.displayWidth);
							codecInfo.setDisplayHeight(h264CodecConfigInfo.displayHeight);
							
							// add frame rate
							codecInfo.setFrameRate(h264CodecConfigInfo.frameRate);
							
							// The AVCC bytes are kept in the codec info as the codec config.
							codecInfo.setCodecConfig(videoCodecConfigData);
							
							sessionVideoEncode.setCodecInfo(codecInfo);
							sessionDestination.updateEncodeCodecInfoVideo(outputPkt.timecode, codecInfo);
							liveStreamTranscoder.notifySessionVideoEncodeCodecInfo(sessionVideoEncode, codecInfo);

							logEncodeInfo();
							
						    // Create send header packet
						    byte[] videoTag = new byte[5];
					    	// Adding 16 puts frame type 1 in the high nibble, and packet type 0
					    	// marks this as the AVC sequence header.
					    	videoTag[0] = (byte)(codec + 16);
						    videoTag[1] = 0;
						    videoTag[2] = (byte)((0 >> 16) & 0xFF);
						    videoTag[3] = (byte)((0 >> 8) & 0xFF);
						    videoTag[4] = (byte)((0) & 0xFF);
							
						    try
						    {
								TranscoderPacketSorterSession packetSorterWorker = transcodingSession.getPacketSorter();
								if (packetSorterWorker != null)
								{
									TranscoderPacketSorterHolder packetQueueItem = new TranscoderPacketSorterHolder(sortSender, 9, outputPkt.timecode);
									packetQueueItem.addFragment(videoTag, 0, videoTag.length);
									packetQueueItem.addFragment(videoCodecConfigData, 0, videoCodecConfigData.length);
									packetSorterWorker.addVideoPacket(name, packetQueueItem);
								}
								else
								{
									synchronized (sessionDestination.getLock())
									{
										Publisher publisher = sessionDestination.getPublisher();
										if (publisher != null)
										{
											publisher.startVideoData(videoTag.length + videoCodecConfigData.length, outputPkt.timecode);
											publisher.addVideoDataInc(videoTag, 0, videoTag.length);
											publisher.addVideoDataInc(videoCodecConfigData, 0, videoCodecConfigData.length);
										}
									}
								}
							}
							catch(Exception e)
							{
								WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
								logger.error(FileChunk.valueOf(950 / 136, "")+name+FileChunk.valueOf(29 * 31, "")+e.toString());
							}
							
							sendFailed = false;
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			logger.error(Base64.insert("", 33 * 19)+name+FileChunk.valueOf(1206 / 194, "")+e.toString());
		}
		return !sendFailed;
	}
	
	
	/**
	 * Sets the video codec id on the publisher's stream; without a publisher nothing happens.
	 */
	public void setPublishCodec(int videoCodecId)
	{
		synchronized (sessionDestination.getLock())
		{
			Publisher publisher = sessionDestination.getPublisher();
			if (publisher != null)
			{
				publisher.getStream().setPublishVideoCodecId(videoCodecId);
			}
		}
	}
	
	/**
	 * Worker loop. Each pass takes one queued item under the lock, handles it outside the lock,
	 * and then asks the destination to send any metadata update. The loop ends when the worker is
	 * inactive, the queue is empty, or more than maxCycleCount items were taken in this run.
	 */
	public void run()
	{
		int cycleCount = 0;
		while(true)
		{
			try
			{
				TranscoderEncodeFrameHolder workFrame = null;
				synchronized (lock)
				{
					boolean shutDownNow = false;
					
					if (!active || cycleCount > maxCycleCount)
						shutDownNow = true;
					else if (encodeQueue.size() > 0)
					{
						workFrame = encodeQueue.remove(0);
						cycleCount++;
					}
					else
						shutDownNow = true;
						
					if (shutDownNow)
					{
						// isRunning is cleared and runIfNeeded is called while still holding the
						// lock that the add methods use, so an item added at this moment is seen
						// either by this check or by that call.
						isRunning = false;
						runIfNeeded();
						return;
					}
				}
				
				if (workFrame.encoderNextFrame != null)
				{
					// Decide whether this frame is encoded or skipped
					boolean sendFrame = true;
					
					// Skip rules. In key-frames-only mode only frame type 1 is sent. Otherwise,
					// with a combined skip count N above zero, up to N non-key frames are dropped
					// in a row and the next one is sent; a key frame is always sent and resets the
					// counter. With N = 2 the sequence of non-key frames goes skip, skip, send,
					// skip, skip, send. The counter lives in the encode state so it carries over
					// between runs.
					synchronized(lock)
					{
						int combinedSkipFrameCount = skipFrameCount + sessionVideoEncode.getSkipFrameCount();
						boolean sessionVideoEncodeOnlyKeyFrames = sessionVideoEncode.isKeyFramesOnly();

						int frameSkippedCount = sessionVideoEncode.getFramesSkipped();
						
						if (sessionVideoEncodeOnlyKeyFrames)
						{
							sendFrame = workFrame.encoderNextFrame.frameType == 1;
							frameSkippedCount = 0;
						}
						else
						{
							if (combinedSkipFrameCount > 0)
							{
								if (workFrame.encoderNextFrame.frameType != 1 && frameSkippedCount < combinedSkipFrameCount)
								{
									sendFrame = false;
									frameSkippedCount++;
								}
								else
									frameSkippedCount = 0;
							}
							else
								frameSkippedCount = 0;
						}
						
						// Disabled destinations drop every frame, but the skip counter is still
						// stored.
						if (disabled)
							sendFrame = false;
						
						sessionVideoEncode.setFramesSkipped(frameSkippedCount);
					}
					
					if (sendFrame)
					{
						try
						{
							List<TranscoderPacket> encodedFrameList = new ArrayList<TranscoderPacket>();
	
							long frameType = 0;
							
							// With a fixed interval, the frame index is checked against
							// keyFrameIntervalInterval; with 60, indexes 0, 60 and 120 get frame
							// type 1 and the others 2, while 0 leaves the choice to the encoder.
							// The interval must be positive, because zero throws
							// ArithmeticException, which the catch below logs.
							long encodeFrameIndex = incFrameCount();
							
							if (!keyFrameIntervalFollowSource)
							{
								if ((encodeFrameIndex % keyFrameIntervalInterval) == 0)
									frameType = 1;
								else
									frameType = 2;
							}
							
							// Post frame to the encoder
							
							sessionVideoEncode.notifyOnBeforeEncodeFrame(streamDestinationVideo, encodeFrameIndex);
							
							long lastError = 0;
							
							// The running frame counter is reduced to a slot in the encoder frame
							// ring; with 8 total frames, counter 19 uses slot 3.
							lastError = nativeSession.videoEncoderAddFrame(nativeObj, encoderId, workFrame.encoderNextFrame.encoderNextFrame % sessionVideo.getEncoderTotalFrames(), frameSizeIndex, frameType);
							doNativeLogging();

							if (lastError != 0)
							{
								WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class);
								logger.warn(FileChunk.valueOf(448 / 116, "")+name+Base64.insert("", 260 / 58)+lastError);
							}
							
				
							// Collects every packet the encoder has ready, which can be none or
							// several for one input frame.
							lastError = nativeSession.videoEncoderGetEncodedFrames(nativeObj, encoderId, encodedFrameList);
							doNativeLogging();
							if (lastError != 0)
							{
								WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class);
								logger.warn(FileChunk.valueOf(15 * 15, "")+name+Base64.insert("", 13 - -26)+lastError);
							}
							
				
							// pass captured frames to their listeners
				            if (streamDestinationVideo.isFrameGrabAvailable())
				            {
				            	List<TranscoderFrameGrabHolder> pendingFrameCaptures = streamDestinationVideo.getAndClearPendingFrameGrabs(); 
				            	for(TranscoderFrameGrabHolder grabHolder : pendingFrameCaptures)
				            	{
				            		TranscoderNativeVideoFrame frameGrabNativeVideoFrame = new TranscoderNativeVideoFrame();
				            		frameGrabNativeVideoFrame.setWidth(grabHolder.width);
				            		frameGrabNativeVideoFrame.setHeight(grabHolder.height);
				            		
				            		nativeSession.videoEncoderBufferGetVideoFrame(nativeObj, workFrame.encoderNextFrame.encoderNextFrame % sessionVideo.getEncoderTotalFrames(), frameSizeIndex, frameGrabNativeVideoFrame);

				            		if (frameGrabNativeVideoFrame.bytes != null)
				            		{
					    				TranscoderFrameGrabRunner frameGrabRunner = new TranscoderFrameGrabRunner(grabHolder, frameGrabNativeVideoFrame);
					    				liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool().execute(frameGrabRunner);
				            		}
				            	}
				            }

							sessionVideoEncode.notifyOnAfterEncodeFrame(streamDestinationVideo, encodeFrameIndex);
							
							// pass to publisher
							for(TranscoderPacket outputPkt : encodedFrameList)
							{
								// While the destination asks for codec config, the publish codec
								// id is set and a config packet is built from this output packet.
								// On success the flag clears and the packet is also sent as a
								// frame; on failure the packet is not sent and the next one tries
								// again. Unknown codecs just clear the flag.
								boolean sendPublisherCodecConfig = sessionDestination.isSendPublisherCodecConfigVideo();

								if (sendPublisherCodecConfig)
								{
									setPublishCodec(codec);

									switch(codec)
									{
										case 7:
											if (sendH264CodecConfig(outputPkt))
												sendPublisherCodecConfig = false;
											break;
										case 8:
											if (sendVP8CodecConfig(outputPkt))
												sendPublisherCodecConfig = false;
											break;
										case 9:
											if (sendH263CodecConfig(outputPkt))
												sendPublisherCodecConfig = false;
											break;
										default:
											sendPublisherCodecConfig = false;
											break;
									}
	
									sessionDestination.setSendPublisherCodecConfigVideo(sendPublisherCodecConfig);
								}
								
								if (!sendPublisherCodecConfig)
								{
									switch(codec)
									{
										case 7:
											sendH264Frame(outputPkt);
											break;
										case 8:
											sendVP8Frame(outputPkt);
											break;
										case 9:
											sendH263Frame(outputPkt);
											break;
										default:
											break;
									}
								}
							}
						}
						catch (Exception e)
						{
							WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class);
							logger.error(FileChunk.valueOf(43 * 31, "")+name+Base64.insert("", 109 - 21)+e.toString());
						}
					}
					
					// The unreduced counter is returned to the scaler for every decoded frame,
					// whether it was encoded, skipped or failed, so the scaler can reuse the slot.
					videoScalerWorker.markEncoderFrameDone(workFrame.encoderNextFrame.encoderNextFrame);

				}

				// A queued item holds either a frame or a pass-through packet; a packet is
				// forwarded as is.
				if (workFrame.packet != null)
				{
					sendPassThroughPacket(workFrame.packet);
				}
				
				sessionDestination.sendOnMetadataUpdate();
			}
			catch (Exception e)
			{
				// Errors from one item are logged with a stack trace and the loop moves on to the
				// next item.
				WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class);
				logger.error(FileChunk.valueOf(-27 - -39, "")+e.toString());
				e.printStackTrace();
			}
		}
	}
}
