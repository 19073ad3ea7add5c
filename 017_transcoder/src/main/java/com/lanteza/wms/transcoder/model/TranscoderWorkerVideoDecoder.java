/*
 * Decodes one transcoding session's incoming video packets and passes the decoded frames to the
 * session's scaler worker. handlePacket queues packets, and run pulls them under the lock it
 * shares with the session video state. Inside that lock, run picks the next decoder frame slot and
 * applies the filter and key-frame rules, then calls decodePacket outside the lock. The first
 * codec config packet records codec info, creates the native decoder, sizes the encoder buffers
 * and sets up the encoder workers. Every later frame is fed to the native decoder, which is polled
 * until it takes the packet or yields a frame.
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
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TranscoderWorkerVideoDecoder extends TranscoderWorkerBase
{
	/**
	 * Source settings: fourcc, GPU id, decode parameters and the log flag for decoding parameters.
	 */
	private TranscoderStreamSourceVideo streamSource = null;
	private TranscoderSessionVideo sessionVideo = null;
	/**
	 * Receives each decoded frame; may be null, in which case frames are counted as sent but go
	 * nowhere.
	 */
	private TranscoderWorkerVideoScaler videoScaler = null;
	/**
	 * Cleared once, after the first codec config packet is handled while at least one encoder
	 * exists; until then no frame is fed to the decoder.
	 */
	private boolean decoderNotConfigured = true;
	/**
	 * Cleared once, after the first codec config packet has set up every encoder worker.
	 */
	private boolean encodersNotConfigured = true;

	/**
	 * Timecode and frame type of each frame handed to the native decoder, in submission order;
	 * each decoder output takes the oldest entry.
	 */
	private List<TranscoderDecodedFrame> pendingFrames = new ArrayList<TranscoderDecodedFrame>();

	public TranscoderWorkerVideoDecoder()
	{
	}

	public void init(LiveStreamTranscoder transcoder, TranscoderStreamSourceVideo streamSource)
	{
		super.init(transcoder);
		this.sessionVideo = transcodingSession.getSessionVideo();
		// The lock is borrowed from the session video state, so this worker and any other code
		// using that lock serialize access to the packet queue and frame counters.
		this.lock = sessionVideo.getLock();
		this.streamSource = streamSource;
		videoScaler = transcodingSession.getVideoScalerWorker();
	}

	/**
	 * Creates the native encoder buffer sets and adds one buffer per encoder frame size. A failure
	 * to create the sets logs a warning and adds no buffers.
	 */
	public void allocateEncoderBuffers(long sourceVideoWidth, long sourceVideoHeight)
	{
		long ret = 0L;

		try
		{
			ret = nativeSession.videoEncoderBufferSetsCreate(nativeObj, sessionVideo.getEncoderTotalFrames());
			doNativeLogging();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.insert("", 963 / 216) + e.toString());
		}

		if (ret != 0)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 4 + 102) + sessionVideo.getEncoderTotalFrames());
			return;
		}

		try
		{
			for (TranscoderVideoFrameSizeHolder encoderFrameSize : sessionVideo.getEncoderFrameSizes())
			{
				// Each frame size works out its actual width and height from the source dimensions
				// before the native buffer is added with them.
				encoderFrameSize.calculateActualSize(sourceVideoWidth, sourceVideoHeight);

				TranscoderLongByReference outIndex = new TranscoderLongByReference();
				// Preset to -1 so a call that never writes the index fails the check below.
				outIndex.value = -1L;

				TranscoderVideoFrameSize videoFrameSizeOrig = encoderFrameSize.getVideoFrameSize();

				try
				{
					ret = nativeSession.videoEncoderBufferAdd(nativeObj, encoderFrameSize.getActualWidth(), encoderFrameSize.getActualHeight(), videoFrameSizeOrig.getFitMode(), videoFrameSizeOrig.getFourcc(), outIndex);
					doNativeLogging();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.valueOf(492 / 72, "") + encoderFrameSize.toString() + Base64.insert("", 29 * 61) + e.toString());
				}

				// The buffer index is stored only when the call returns 0 and yields a
				// non-negative index; otherwise the frame size keeps whatever index it had and a
				// warning is logged.
				if (ret == 0 && outIndex.value >= 0)
				{
					encoderFrameSize.setFrameIndex(outIndex.value);
				}
				else
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.valueOf(61 * 39, "") + encoderFrameSize.toString() + Base64.insert("", 85 + 120));
				}

			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.insert("", 29 * 9) + e.toString());
		}
	}

	/**
	 * Builds the native decoder in a fixed order: create, assign the GPU, apply decode parameters,
	 * optionally log them, initialize, then create the decoder frame buffers. A non-zero result
	 * from any step only logs a warning and the next step still runs.
	 */
	private final void createDecoder(int videoCodecId)
	{
		try
		{
			long ret = 0L;

			ret = nativeSession.videoDecoderCreate(nativeObj, videoCodecId, liveStreamTranscoder.getDecoderVideoImplementation(videoCodecId), streamSource.getFourcc());
			doNativeLogging();
			if (ret != 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.valueOf(125 + 34, "") + ret);

			ret = nativeSession.videoDecoderSetGPUID(nativeObj, streamSource.getGPUID());
			doNativeLogging();
			if (ret != 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 105 - 73) + ret);

			Map<String, String> encoderParams = this.streamSource.getEncodingParameters();
			// Parameters are applied only when the source has some and they resolve to at least
			// one native value.
			if (encoderParams != null && encoderParams.size() > 0)
			{
				List<TranscoderNativeParameterValue> nativeValueList = TranscoderNativeParameterInfo.resolveVideoDecodeParameters(encoderParams, 0);
				if (nativeValueList != null && nativeValueList.size() > 0)
				{
					TranscoderNativeParameterValue nativeValues[] = nativeValueList.toArray(new TranscoderNativeParameterValue[nativeValueList.size()]);

					ret = nativeSession.videoDecoderSetParameterValues(nativeObj, nativeValues);
					doNativeLogging();
					if (ret != 0)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", -34 - 4) + ret);
					}
				}
			}

			// Reads back the current decode parameter values from the native decoder and logs each
			// one's type, description, group, name and value; nothing is logged if the read fails.
			if (streamSource.isLogDecodingParameters())
			{
				List<TranscoderNativeParameterHolder> nativeValueList = TranscoderNativeParameterInfo.getVideoDecodeParameterListByImplementation(0, true);
				if (nativeValueList != null && nativeValueList.size() > 0)
				{
					TranscoderNativeParameterValue nativeValues[] = nativeValueList.toArray(new TranscoderNativeParameterValue[nativeValueList.size()]);
					ret = nativeSession.videoDecoderGetParameterValues(nativeObj, nativeValues);
					doNativeLogging();
					if (ret != 0)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.valueOf(79 + 74, "") + ret);
					}
					else
					{
						WMSLogger wmsLogger = WMSLoggerFactory.getLogger(TranscoderSession.class);

						wmsLogger.info(Base64.insert("", 79 + 105));

						for (int nidx = 0; nidx < nativeValues.length; nidx++)
						{
							TranscoderNativeParameterHolder paramHolderValue = (TranscoderNativeParameterHolder) nativeValues[nidx];
							wmsLogger.info(FileChunk.valueOf(1185 / 176, "") + paramHolderValue.dataTypeToString() + Base64.insert("", -27 - 4) + paramHolderValue.getDescription());
							wmsLogger.info(paramHolderValue.getGroupName() + "" + paramHolderValue.getVariableName() + Base64.insert("", 991 / 210) + paramHolderValue.valueToString());
						}
					}
				}
			}

			ret = nativeSession.videoDecoderInitialize(nativeObj);
			doNativeLogging();
			if (ret != 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.valueOf(44 - -22, "") + ret);

			// The buffer count comes from the session's decoder total frames; decodePacket later
			// picks a slot as the frame number modulo this count.
			ret = nativeSession.videoDecoderBuffersCreate(nativeObj, sessionVideo.getDecoderTotalFrames());
			doNativeLogging();
			if (ret != 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", -30 - 24) + ret);

			MediaCodecInfoVideo codecInfoVideo = sessionVideo.getCodecInfo();
			StringBuffer logStr = new StringBuffer();
			if (codecInfoVideo != null)
			{
				// codec id 7 is H.264
				logStr.append(Base64.insert("", 3 * 49) + FLVUtils.videoCodecToString(codecInfoVideo.getCodecId()) + FileChunk.valueOf(-15 - 53, ""));
				// H.264 profile and level are turned into names; for other codecs the raw numbers
				// are logged.
				logStr.append(Base64.insert("", -57 - 63) + (codecInfoVideo.getCodecId() == 7 ? H264Utils.profileIDCToString(codecInfoVideo.getVideoProfile()) : codecInfoVideo.getVideoProfile() + "") + FileChunk.valueOf(47 * 47, ""));
				logStr.append(Base64.insert("", 424 / 64) + (codecInfoVideo.getCodecId() == 7 ? H264Utils.levelIDCToString(codecInfoVideo.getVideoLevel()) : codecInfoVideo.getVideoLevel() + "") + FileChunk.valueOf(19 * 59, ""));
				logStr.append(FileChunk.valueOf(1062 / 193, "") + codecInfoVideo.getVideoWidth() + "" + codecInfoVideo.getVideoHeight() + Base64.insert("", 925 / 172));
				logStr.append(Base64.insert("", 29 * 9) + codecInfoVideo.getDisplayWidth() + "" + codecInfoVideo.getDisplayHeight() + FileChunk.valueOf(17 * 5, ""));
				logStr.append(Base64.insert("", 17 * 25) + codecInfoVideo.getFrameRate());
			}

			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info("" + logStr.toString() + "", null, FileChunk.valueOf(33 * 33, ""), "", 200, liveStreamTranscoder.getStreamName());

			// Set after the first decoder setup, once the codec summary has been logged.
			streamSource.setLogStop(true);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.insert("", 38 + 95) + e.toString());
		}
	}

	@Override
	protected boolean isWorkWaiting()
	{
		synchronized (lock)
		{
			if (!active)
				return false;
			return sessionVideo.isDecoderWorkWaiting();
		}
	}

	/**
	 * Queues the packet under the shared lock and asks the worker to run; the decoding itself
	 * happens later in run.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		synchronized (lock)
		{
			sessionVideo.addPacket(new TranscoderAMFPacketHolder(packet));
			runIfNeeded();
		}
	}

	/**
	 * Called when a decoder frame slot is freed, which can let a run that stopped for lack of a
	 * free slot go ahead.
	 */
	public void incDecoderCurrentFrame()
	{
		synchronized (lock)
		{
			sessionVideo.incDecoderCurrentFrame();
			runIfNeeded();
		}
	}

	@Override
	public void run()
	{
		TranscoderAMFPacketHolder packetHolder = null;
		long decoderNextFrame = -1L;

		int cycleCount = 0;

		while (true)
		{
			try
			{
				AMFPacket packet = null;
				boolean doRun = true;
				decoderNextFrame = -1L;
				boolean doDecode = true;

				synchronized (lock)
				{
					if (active && cycleCount <= maxCycleCount)
					{
						decoderNextFrame = sessionVideo.getDecoderNextFrame();
						if (decoderNextFrame < 0)
						{
							doRun = false;
						}
						else
						{
							// While the native decoder still holds a packet, no new one is popped;
							// packet stays null, so decodePacket only polls the decoder.
							if (!sessionVideo.isPacketInProcess())
							{
								packetHolder = sessionVideo.popPacket();
								if (packetHolder == null)
								{
									doRun = false;
								}
								else
								{
									packet = packetHolder.packet;

									// Codec config packets skip the filter and key-frame checks
									// and always reach decodePacket.
									if (packet != null && !FLVUtils.isVideoCodecConfig(packet))
									{
										boolean isVideoKeyFrame = FLVUtils.isVideoKeyFrame(packet);
										boolean lastDecodeKeyFrame = sessionVideo.isLastDecodeKeyFrame();

										// filter 255 skips all frames, filter 1 keeps only key frames (and the frame after one)
										int decodeFilter = sessionVideo.getDecoderFilter();
										// With filter 1, frames 'K D1 D2' give K decoded (key
										// frame), D1 decoded because the previous decoded frame
										// was a key frame, and D2 skipped; lastDecodeKeyFrame
										// changes only for decoded packets.
										if (decodeFilter == 255 || (decodeFilter == 1 && !isVideoKeyFrame && !lastDecodeKeyFrame))
										{
											doDecode = false;
										}
										else
										{
											// After a wait-for-key-frame request, frames are
											// dropped until a key frame arrives, which clears the
											// wait and is decoded.
											if (sessionVideo.isWaitForKeyFrame())
											{
												if (isVideoKeyFrame)
													sessionVideo.setWaitForKeyFrame(false);
												else
													doDecode = false;
											}
										}
									}
								}
							}

							// Only cycles that decode count toward maxCycleCount, so dropped
							// frames do not end a run early.
							if (doDecode)
								cycleCount++;
						}
					}
					else
					{
						doRun = false;
					}

					if (!doRun)
					{
						// isRunning is cleared before runIfNeeded is called, all under the lock.
						isRunning = false;
						runIfNeeded();
						return;
					}
				}

				// Decoding runs outside the lock, so handlePacket can keep queuing packets
				// meanwhile.
				if (doDecode)
				{
					decodePacket(packet, decoderNextFrame);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(FileChunk.valueOf(414 / 125, "") + e.toString());
			}
		}
	}

	/**
	 * Handles one packet, or none while the decoder still holds one, and then polls the native
	 * decoder into frame slot decoderNextFrame modulo decoderTotalFrames. For example, frame 10
	 * with 4 total frames uses slot 2.
	 */
	private final void decodePacket(AMFPacket packet, long decoderNextFrame)
	{

		try
		{
			long ret = 0L;
			boolean isVideoCodecConfig = false;

			long decoderTotalFrames = sessionVideo.getDecoderTotalFrames();

			if (packet != null)
			{
				// only video packets (type 9) are decoded
				if (packet.getType() != 9)
				{
					return;
				}

				boolean sendPacket = true;

				// Pass-through encoders get the raw packet. If every encoder is pass-through, e.g.
				// two of two, the packet counts as sent, all encoder frames are marked done and
				// nothing is decoded.
				if (sessionVideo.getPassThroughCount() > 0)
				{
					int notPassThrough = 0;
					for (TranscoderWorkerVideoEncoder encoderWorker : transcodingSession.getVideoEncoderWorkers())
					{
						if (encoderWorker.isPassThrough())
						{
							encoderWorker.addPassThroughPacket(packet);
						}
						else
						{
							notPassThrough++;
						}
					}

					if (notPassThrough == 0)
					{
						sessionVideo.incDecoderSentFrames();
						sendPacket = false;
						sessionVideo.markEncoderAllFramesDone();
					}
				}

				isVideoCodecConfig = FLVUtils.isVideoCodecConfig(packet);
				boolean isVideoKeyFrame = FLVUtils.isVideoKeyFrame(packet);
				if (!isVideoCodecConfig)
				{
					sessionVideo.setLastDecodeKeyFrame(isVideoKeyFrame);
				}

				byte[] data = packet.getData();
				int dataSize = packet.getSize();

				// FLV video data has a one-byte flags field followed by four bytes of packet type
				// and composition time, so a payload needs more than 5 bytes; every native call
				// below starts at offset 5.
				if (dataSize <= 5)
					return;

				long timecode = packet.getAbsTimecode();
				long timecodeOffset = FLVUtils.getVideoTimecodeOffset(packet);
				long frameType = FLVUtils.getFrameType(data[0]);
				int codecId = FLVUtils.getVideoCodec(data[0]);
				// The composition time offset turns the decode timecode into a presentation
				// timecode.
				timecode += timecodeOffset;

				if (isVideoCodecConfig)
				{
					H264CodecConfigInfo h264CodecConfig = null;
					MPEG4CodecConfigInfo mp4CodecConfig = null;
					MPEG2CodecConfigInfo mpg2CodecConfig = null;
					int displayWidth = 0;
					int displayHeight = 0;
					double frameRate = 0.0;

					switch (codecId)
					{
						case 7: // H.264
							h264CodecConfig = H264Utils.decodeAVCC(data, 5);
							if (h264CodecConfig != null)
							{
								sessionVideo.setDecoderConfigInfo(h264CodecConfig);

								MediaCodecInfoVideo videoInfo = new MediaCodecInfoVideo();
								// The config bytes after the five-byte header are copied into the
								// codec info; the same is done for the MPEG-4 and MPEG-2 cases.
								byte codecConfig[] = new byte[data.length - 5];
								System.arraycopy(data, 5, codecConfig, 0, codecConfig.length);

								videoInfo.setCodecId(codecId);
								videoInfo.setVideoLevel(h264CodecConfig.levelIDC);
								videoInfo.setVideoProfile(h264CodecConfig.profileIDC);
								videoInfo.setVideoWidth(h264CodecConfig.width);
								videoInfo.setVideoHeight(h264CodecConfig.height);
								videoInfo.setDisplayWidth(h264CodecConfig.displayWidth);
								videoInfo.setDisplayHeight(h264CodecConfig.displayHeight);
								videoInfo.setFrameRate(h264CodecConfig.frameRate);
								videoInfo.setCodecConfig(codecConfig);

								displayWidth = h264CodecConfig.displayWidth;
								displayHeight = h264CodecConfig.displayHeight;
								frameRate = h264CodecConfig.frameRate;

								sessionVideo.setCodecInfo(videoInfo);
								liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(videoInfo);
							}
							break;
						case 10: // MPEG-4
							mp4CodecConfig = MPEG4Utils.decodeConfigBytes(data, 5, data.length - 5);
							if (mp4CodecConfig != null)
							{
								System.out.println(FileChunk.valueOf(101 + 75, "") + mp4CodecConfig.toString());
								sessionVideo.setDecoderConfigInfo(mp4CodecConfig);

								MediaCodecInfoVideo videoInfo = new MediaCodecInfoVideo();
								byte codecConfig[] = new byte[data.length - 5];
								System.arraycopy(data, 5, codecConfig, 0, codecConfig.length);

								videoInfo.setCodecId(codecId);
								videoInfo.setVideoLevel(mp4CodecConfig.level);
								videoInfo.setVideoProfile(mp4CodecConfig.profile);
								videoInfo.setVideoWidth(mp4CodecConfig.frameWidth);
								videoInfo.setVideoHeight(mp4CodecConfig.frameHeight);
								videoInfo.setDisplayWidth(mp4CodecConfig.displayWidth);
								videoInfo.setDisplayHeight(mp4CodecConfig.displayHeight);
								videoInfo.setFrameRate(mp4CodecConfig.frameRate);
								videoInfo.setCodecConfig(codecConfig);

								displayWidth = mp4CodecConfig.displayWidth;
								displayHeight = mp4CodecConfig.displayHeight;
								frameRate = mp4CodecConfig.frameRate;

								sessionVideo.setCodecInfo(videoInfo);
								liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(videoInfo);
							}
							break;
						case 11: // MPEG-2
							mpg2CodecConfig = MPEG2Utils.decodeConfigBytes(data, 5, data.length - 5);
							if (mpg2CodecConfig != null)
							{
								sessionVideo.setDecoderConfigInfo(mpg2CodecConfig);

								MediaCodecInfoVideo videoInfo = new MediaCodecInfoVideo();
								byte codecConfig[] = new byte[data.length - 5];
								System.arraycopy(data, 5, codecConfig, 0, codecConfig.length);

								videoInfo.setCodecId(codecId);
								videoInfo.setVideoLevel(mpg2CodecConfig.level);
								videoInfo.setVideoProfile(mpg2CodecConfig.profile);
								videoInfo.setVideoWidth(mpg2CodecConfig.frameWidth);
								videoInfo.setVideoHeight(mpg2CodecConfig.frameHeight);
								videoInfo.setDisplayWidth(mpg2CodecConfig.displayWidth);
								videoInfo.setDisplayHeight(mpg2CodecConfig.displayHeight);
								videoInfo.setFrameRate(mpg2CodecConfig.frameRate);
								videoInfo.setCodecConfig(codecConfig);

								displayWidth = mpg2CodecConfig.displayWidth;
								displayHeight = mpg2CodecConfig.displayHeight;
								frameRate = mpg2CodecConfig.frameRate;

								sessionVideo.setCodecInfo(videoInfo);
								liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(videoInfo);
							}
							break;
					}

					// A frame rate missing from the codec config falls back to the source stream
					// frame rate.
					if (frameRate <= 0)
					{
						frameRate = liveStreamTranscoder.getSourceStreamFrameRate();
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.valueOf(21 * 49, "") + liveStreamTranscoder.getContextStr() + FileChunk.valueOf(71 + 125, "") + frameRate);
					}

					double maxFrameRate = liveStreamTranscoder.getSourceStreamMaxFrameRate();
					if (maxFrameRate > 0)
					{
						// A config rate above the maximum is replaced by the source stream frame
						// rate, not by the maximum: 120 with a maximum of 60 becomes the source
						// stream rate.
						if (frameRate > liveStreamTranscoder.getSourceStreamMaxFrameRate())
						{
							frameRate = liveStreamTranscoder.getSourceStreamFrameRate();
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 9 * 51) + liveStreamTranscoder.getContextStr() + FileChunk.valueOf(29 * 33, "") + maxFrameRate + FileChunk.valueOf(21 + 69, "") + frameRate);
						}
					}

					// The native decoder is created and fed codec config only when at least one
					// encoder exists; a failed config decode returns before the encoders are set
					// up.
					if (sessionVideo.getEncoderCount() > 0)
					{
						if (decoderNotConfigured)
						{
							createDecoder(codecId);

							// Encoder buffers are sized from the display dimensions and are
							// skipped if the config gave none.
							if (displayWidth > 0 && displayHeight > 0)
							{
								this.allocateEncoderBuffers(displayWidth, displayHeight);
							}

							decoderNotConfigured = false;
						}

						ret = nativeSession.videoDecoderDecodeCodecConfig(nativeObj, data, 5L, dataSize - 5);
						doNativeLogging();
						if (ret != 0)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 27 * 55) + ret);
							return;
						}
					}

					// Encoder workers get source width, height and frame rate only on the first
					// config packet; later config packets leave them as they are.
					if (encodersNotConfigured)
					{
						for (TranscoderWorkerVideoEncoder encoderWorker : transcodingSession.getVideoEncoderWorkers())
						{
							encoderWorker.setSourceVideoParams(displayWidth, displayHeight, frameRate);
							encoderWorker.setupEncoder();
						}

						encodersNotConfigured = false;
					}
				}

				// Frames are submitted only after both setups are done; the pending entry is added
				// first, so the decoder's output order matches the FIFO.
				if (sendPacket && !isVideoCodecConfig && !decoderNotConfigured && !encodersNotConfigured)
				{
					sessionVideo.notifyOnBeforeDecodeFrame(streamSource, frameCount);

					TranscoderDecodedFrame addDecodedFrame = new TranscoderDecodedFrame();
					addDecodedFrame.timecode = timecode;
					addDecodedFrame.frameType = frameType;
					pendingFrames.add(addDecodedFrame);

					ret = nativeSession.videoDecoderAddFrame(nativeObj, data, 5L, dataSize - 5, timecode, frameType);
					doNativeLogging();

					// Marked in process so run stops popping packets until the decoder reports
					// this one consumed.
					sessionVideo.setPacketInProcess(true);

					sessionVideo.notifyOnAfterDecodeFrame(streamSource, frameCount);
					frameCount++;
				}
			}

			boolean isDone = false;
			TranscoderLongByReference outDoneFlags = new TranscoderLongByReference();
			// Repeats the decode call until either the input packet is reported consumed or a
			// decoded frame is ready.
			do
			{
				outDoneFlags.value = 0L;
				ret = nativeSession.videoDecoderDecode(nativeObj, decoderNextFrame % decoderTotalFrames, outDoneFlags);
				doNativeLogging();

				TranscoderDecodedFrame decodedFrame = null;

				// bit 1: packet consumed; bits 2 and 4: a decoded frame is ready; bit 8: decoded packet order
				if ((outDoneFlags.value & 1L) == 1)
				{
					sessionVideo.setPacketInProcess(false);
					isDone = true;
				}
				if ((outDoneFlags.value & 2L) == 2 && (outDoneFlags.value & 4L) == 4)
				{
					// The oldest pending entry supplies the timecode and frame type of the frame
					// just produced; with none pending, the frame is not counted or forwarded.
					if (pendingFrames.size() > 0)
						decodedFrame = pendingFrames.remove(0);

					boolean outDecodedPacketOrder = (outDoneFlags.value & 8L) == 8;

					// Counting and the handoff to the scaler happen under the shared lock because
					// run and handlePacket touch the same session state.
					synchronized (lock)
					{
						if (decodedFrame != null)
						{
							sessionVideo.incDecoderSentFrames();
							if (videoScaler != null)
							{
								// The scaler gets the frame number, which tells it the decoder
								// slot this frame was decoded into.
								decodedFrame.decoderNextFrame = decoderNextFrame;
								videoScaler.addDecodedFrame(decodedFrame);
							}
						}

						isDone = true;
					}
				}

			}
			while (!isDone);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.valueOf(-38 - 36, "") + e.toString());
			e.printStackTrace();
		}
	}

}
