/*
 * Decodes incoming audio packets for a live transcoding session and hands each decoded frame to
 * the audio encoder workers. handlePacket queues packets. run pops them one at a time under the
 * session audio lock and passes each to decodePacket outside the lock. decodePacket reads codec
 * details from config packets or early media packets, creates the native decoder, sets up the
 * encoders, and on the first decoded frame initializes encoders and decoder buffers. Pass-through
 * encoders get the raw packet instead of decoded frames. The shared sessionAudio object holds the
 * packet queue, frame counters and codec info, and queue and counter updates are made while
 * holding its lock.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.speex.SpeexUtils;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class TranscoderWorkerAudioDecoder extends TranscoderWorkerBase
{
	/**
	 * Told to stop logging once the native decoder has been created and initialized.
	 */
	private TranscoderStreamSourceAudio streamSource = null;
	private TranscoderWorkerAudioEncoder audioEncoder = null;
	/**
	 * Holds the packet queue, frame counters and codec info; its lock becomes this worker's lock
	 * in init.
	 */
	private TranscoderSessionAudio sessionAudio = null;
	
	/**
	 * Cleared once a packet with usable configuration reaches the init step. It stays set if
	 * decoding the codec config fails, so the next config packet retries.
	 */
	private boolean decoderInitPending = true;
	/**
	 * Cleared after setupEncoder has been called on every encoder worker, the first time
	 * configuration is found.
	 */
	private boolean encoderSetupPending = true;
	/**
	 * Set false only by initDecoder for MP3 layer 3 at an unsupported sample rate; after that no
	 * frame is decoded.
	 */
	private boolean decoderUsable = true;
	/**
	 * Layer and rate come from the first parsed MP3 header. initDecoder uses the layer as the
	 * decoder implementation and checks the rate. The -1 start value fails isSupportedSampleRate.
	 */
	private int mp3Layer = 3;
	private int mp3SampleRate = -1;
	/**
	 * Counts packets rejected by validatePacket; it also sets how often that rejection is logged.
	 */
	private long skippedFrameCount = 0L;

	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamSourceAudio streamSource)
	{
		// The lock is taken from the session audio object, so this worker and the session share
		// one monitor.
		super.init(liveStreamTranscoder);
		sessionAudio = transcodingSession.getSessionAudio();
		lock = sessionAudio.getLock();
		this.streamSource = streamSource;
	}

	/**
	 * Creates native frame buffers for the session's total decoder frame count, then allocates
	 * them with a per-codec buffer size. Any nonzero status or exception is only logged, and a
	 * failed create skips the allocate step. Called once, after the first frame decodes, with the
	 * decoded channel count and sample rate.
	 */
	private final void allocateDecoderBuffers(int codecId, int channels, int audioSampleRate)
	{
		long statusCode = 0;
		try
		{
			statusCode = nativeSession.audioDecoderBuffersCreate(nativeObj, sessionAudio.getDecoderTotalFrames());
			doNativeLogging();
	
			if (statusCode != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("",30-2) + statusCode);
			}
			else
			{
				// Codecs 1, 2, 7, 8 and 11 use 2048; codec 10 and any other id keep 1024.
				long bufferSize = 1024;
				switch (codecId)
				{
					case 1:
						bufferSize = 2048;
						break;
					case 2:
						bufferSize = 2048;
						break;
					case 7:
					case 8:
						bufferSize = 2048;
						break;
					case 10:
						bufferSize = 1024;
						break;
					case 11:
						bufferSize = 2048;
						break;
				}
				statusCode = nativeSession.audioDecoderBuffersAllocate(nativeObj, bufferSize, channels, audioSampleRate);
				doNativeLogging();
				
				if (statusCode != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.valueOf(39*27,"") + statusCode);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(Base64.insert("",19*3) + e.toString());
		}
	}

	/**
	 * Only 32000, 44100 and 48000 pass. For example 22050, or the initial -1, returns false.
	 */
	final boolean isSupportedSampleRate(int audioSampleRate)
	{
		boolean b = false;
		
		if (audioSampleRate == 32000 || audioSampleRate == 44100 || audioSampleRate == 48000)
			b = true;
		
		return b;
	}
	
	/**
	 * Chooses the decoder implementation the transcoder reports for the codec, but uses the parsed
	 * layer for MP3. It then creates and initializes the native decoder, stopping at the first
	 * nonzero status. On success it logs the codec info and stops stream source logging.
	 */
	private final void initDecoder(int codecId)
	{
		long statusCode = 0;
		try
		{
			int decoderImplementation = liveStreamTranscoder.getDecoderAudioImplementation(codecId);
	
			// MP3
			if (codecId == 2)
			{
				decoderImplementation = mp3Layer;
				// Only layer 3 has its sample rate checked; MP3 layers 1 and 2 go on to create the
				// decoder at any rate.
				if (mp3Layer == 3 && isSupportedSampleRate(mp3SampleRate) == false)
				{
					// disable decoder when sample rate not supported
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.valueOf(227/42,"") + liveStreamTranscoder.getContextStr() + Base64.insert("",-20 - -14) + mp3SampleRate + FileChunk.valueOf(63-15,""));
					decoderUsable = false;
					return;
				}
			}
			
			statusCode = nativeSession.audioDecoderCreate(nativeObj, codecId, decoderImplementation);
			doNativeLogging();
	
			if (statusCode != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.valueOf(63*39,"") + statusCode);
			}
			else
			{
				statusCode = nativeSession.audioDecoderInitialize(nativeObj);
				doNativeLogging();
				
				if (statusCode != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("",54 - -17) + statusCode);
				}
				else
				{
					MediaCodecInfoAudio codecInfo = this.sessionAudio.getCodecInfo();
					StringBuffer buff = new StringBuffer();
					if (codecInfo !=null)
					{
						buff.append(FileChunk.valueOf(58-15,"") + FLVUtils.audioCodecToString(codecInfo.getCodecId()) + Base64.insert("",35*31));
						// The object type is printed as a raw number, except for codecs 10 and 2,
						// where AACUtils formats it.
						buff.append(FileChunk.valueOf(-63 - -32,"") + ((codecInfo.getCodecId() != 10 && codecInfo.getCodecId() != 2) ?  codecInfo.getAudioObjectType()+"" : AACUtils.profileObjectTypeToString(codecInfo.getAudioObjectType())) + Base64.insert("",55 - -40));
						buff.append(Base64.insert("",388/106) + codecInfo.getAudioSampleFrequency() + FileChunk.valueOf(-25 - -8,""));
						buff.append(Base64.insert("",-60+99) + codecInfo.getAudioChannels());
					}
					WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info("" + buff.toString() + "", null, Base64.insert("",39-27),"",200, liveStreamTranscoder.getStreamName());
					
					streamSource.setLogStop(true);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(FileChunk.valueOf(21*17,"") + e.toString());
		}
	}

	/**
	 * Reports work only while the worker is active, and reads the session's state under the shared
	 * lock.
	 */
	@Override
	protected boolean isWorkWaiting()
	{
		synchronized(lock)
		{
			if (active)
				return sessionAudio.isDecoderWorkWaiting();
		}
		
		return false;
	}

	/**
	 * Queues the packet under the lock, then calls runIfNeeded so the worker can be started for
	 * it.
	 */
	public void handlePacket(final IMediaStream stream,final AMFPacket packet)
	{
		synchronized(lock)
		{
			sessionAudio.addPacket(new TranscoderAMFPacketHolder(packet));
			
			runIfNeeded();
		}
	}

	/**
	 * Records the encoder's completion, then re-checks under the same lock whether the worker
	 * should run.
	 */
	public void markEncoderFrameDone(long frameNumber)
	{
		synchronized(lock)
		{
			sessionAudio.markEncoderFrameDone(frameNumber);

			runIfNeeded();
		}
	}

	/**
	 * Advances the session's current decoder frame, then re-checks whether the worker should run.
	 */
	public void incDecoderCurrentFrame()
	{
		synchronized(lock)
		{
			sessionAudio.incDecoderCurrentFrame();

			runIfNeeded();
		}
	}

	/**
	 * Each loop pass decides under the lock whether to stop and pops one packet, then decodes it
	 * outside the lock so other threads can keep queuing. It stops when inactive, when count
	 * exceeds maxCycleCount, when no next frame is available, or when the queue is empty.
	 */
	public void run()
	{
		int count = 0;
		long nextFrame = -1;
		while (true)
		{
			try
			{
				boolean willDecodePacket = true;
				AMFPacket packet = null;
				boolean stopProcessing = false;
				
				synchronized(lock)
				{
					if (!active || count > maxCycleCount)
					{
						stopProcessing = true;
					}
					else
					{
						nextFrame = sessionAudio.getDecoderNextFrame();
						// A negative next frame means no frame slot is free. The loop stops before
						// popping, so the packet stays queued.
						if (nextFrame < 0)
						{
							stopProcessing = true;
						}
						else
						{
							TranscoderAMFPacketHolder packetHolder = sessionAudio.popPacket();
							if (packetHolder != null)
							{
								packet = packetHolder.packet;
								if (packet != null)
								{
									// skip decoding when the filter drops all non-config packets
									if (!FLVUtils.isAudioCodecConfig(packet) && sessionAudio.getDecoderFilter() == 255)
										willDecodePacket = false;
								}
								
								// Only packets that will be decoded count toward maxCycleCount;
								// filtered packets do not.
								if (willDecodePacket)
									count++;
							}
							else
							{
								stopProcessing = true;
							}
						}
					}
					
					if (stopProcessing)
					{
						// isRunning is cleared and runIfNeeded is called while still holding the
						// lock, so packets queued during decoding can restart the worker.
						isRunning = false;
						runIfNeeded();
						break;
					}
				}

				// A holder with a null packet still reaches decodePacket, which ignores null.
				if (willDecodePacket)
					decodePacket(packet, nextFrame);
			}
			catch (Exception e)
			{
				// An exception is logged and the loop goes on to the next packet.
				WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(FileChunk.valueOf(1396/203,"") + e.toString());
			}

		}
	}

	/**
	 * Only Speex (codec 11) is checked; every other codec is accepted.
	 */
	private final boolean validatePacket(int codecId, byte[] audioData, int startOffset, int audioDataLength, long ts)
	{
		boolean b = true;
		
		switch(codecId)
		{
			// Speex
			case 11:
				b = SpeexUtils.validatePacket(audioData, startOffset, audioDataLength);
				break;
		}

		return b;
	}
	
	/**
	 * Handles one FLV audio packet. It feeds pass-through encoders and gathers codec info. It
	 * initializes the decoder and encoders once, and on the first frame sets up the encoders'
	 * audio format and the buffers. It then decodes the frame into slot nextFrame % totalFrames
	 * and hands that slot to every non-pass-through encoder. Any nonzero native status ends the
	 * call after logging.
	 */
	private final void decodePacket(AMFPacket packet, long nextFrame)
	{
		try
		{
			long statusCode = 0;
			boolean willDecodePacket = true;

			long totalFrames = sessionAudio.getDecoderTotalFrames();
			List<TranscoderWorkerAudioEncoder> encoderWorkers = transcodingSession.getAudioEncoderWorkers();

			// Type 8 is the FLV audio tag type; any other type, or a null packet, does nothing.
			if (packet != null && packet.getType() == 8)
			{
				// if we are passing through, pass frame to the passthrough workers
				if (sessionAudio.getPassThroughCount() > 0)
				{
					// split off the pass through workers so they won't be decoded
					int encoderCount = 0;
					for(TranscoderWorkerAudioEncoder encoderWorker : encoderWorkers)
					{
						if (!encoderWorker.isPassThrough())
							encoderCount++;
						else
							encoderWorker.addPassThroughPacket(packet);
					}
	
					// With only pass-through encoders, the frame is counted as sent and all
					// encoder frames are marked done, so no decode happens.
					if (encoderCount == 0)
					{
						// count the frame as decoded
						willDecodePacket = false;
						synchronized(lock)
						{
							sessionAudio.incDecoderSentFrames();
							sessionAudio.markEncoderAllFramesDone();
						}
					}
				}
				
				boolean isConfigPacket = FLVUtils.isAudioCodecConfig(packet);
				byte[] audioData = packet.getData();
				int audioDataLength = packet.getSize();
				
				// Packets of 2 bytes or fewer are ignored.
				if (audioDataLength > 2)
				{
					// The first byte is the FLV audio header. AAC adds a packet-type byte, so its
					// payload starts at offset 2.
					int skipBytes = 1;
					long ts = packet.getAbsTimecode();
					int codecId = FLVUtils.getAudioCodec(audioData[0]);
					
					// AAC
					if (codecId == 10)
						skipBytes = 2;
					
					boolean isConfigurationFound = false;
					
					// Any config packet sets isConfigurationFound. Only AAC extracts codec info
					// from it; for other codecs the flag is set with no info recorded.
					if(isConfigPacket)
					{
						// extract configuration information from packet
						statusCode = 0;
						if (codecId == 10)
						{
							AACFrame aacFrame = AACUtils.decodeAACCodecConfig(audioData, skipBytes);
							if (aacFrame != null)
							{
								// The config buffer is everything after the header. For example, a
								// 4-byte AAC packet gives a 2-byte config.
								byte[] configBuffer = new byte[packet.getSize()-skipBytes];
								System.arraycopy(audioData, skipBytes, configBuffer, 0, configBuffer.length);
								
								MediaCodecInfoAudio codecInfo = new MediaCodecInfoAudio();
								codecInfo.setCodecId(10);
								codecInfo.setAudioObjectType(aacFrame.getProfileObjectType());
								codecInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
								codecInfo.setAudioChannels(aacFrame.getChannels());
								codecInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
								codecInfo.setCodecConfig(configBuffer);
								sessionAudio.setCodecInfo(codecInfo);
								liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(codecInfo);
							}
						}
						isConfigurationFound = true;
					}
					else
					{
						// Media packets are probed only until both setup steps finish. Codecs
						// outside 1, 2, 7, 8 and 11, AAC included, can only be configured by a
						// config packet.
						if (decoderInitPending || encoderSetupPending)
						{
							// get sample rate, channels, etc.
							switch(codecId)
							{
								// AC3
								case 1:
									{
										// At least the header byte plus 8 bytes is needed before
										// AC3 frame parsing.
										if (packet.getSize() < 9)
											break;
	
										byte[] data = packet.getData();
										skipBytes = 1;
										AC3Frame aFrame = AC3Utils.decodeAC3Frame(data, skipBytes, packet.getSize() - skipBytes);
										if(aFrame != null)
										{
											MediaCodecInfoAudio codecInfo = new MediaCodecInfoAudio();
											codecInfo.setCodecId(1);
											codecInfo.setAudioObjectType(0);
											codecInfo.setAudioSamplesPerFrame(aFrame.getSamplesPerFrame());
											codecInfo.setAudioChannels(aFrame.getChannels());
											codecInfo.setAudioSampleFrequency(aFrame.getSampleRate());
											sessionAudio.setCodecInfo(codecInfo);
											liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(codecInfo);
											isConfigurationFound = true;
										}
									}
									break;
								// MP3
								case 2:
									{
										if (packet.getSize() < 5)
											break;
									
										// The MP3 frame header is the 4 bytes after the FLV header
										// byte, which is why packets under 5 bytes are skipped.
										byte[] frame = new byte[4];
										MP3HeaderData mp3FrameInfo = new MP3HeaderData();
										System.arraycopy(packet.getData(), 1, frame, 0, 4);
										int headerValue = MP3BufferedDecoder.syncHeader((byte)0,frame, mp3FrameInfo);
										if (headerValue != 0)
										{
											MP3BufferedDecoder.decodeHeader(headerValue, 0, mp3FrameInfo);
											int channels = 2;
											// Mode 3 gives one channel; modes 0 to 2 give two.
											switch (mp3FrameInfo.h_mode)
											{
												case 0:
													channels = 2;
													break;
												case 1:
													channels = 2;
													break;
												case 2:
													channels = 2;
													break;
												case 3:
													channels = 1;
													break;
											}
											MediaCodecInfoAudio codecInfo = new MediaCodecInfoAudio();
											codecInfo.setCodecId(2);
											codecInfo.setAudioObjectType(MP3Utils.layerToObjectType(mp3FrameInfo.h_layer));
											codecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3FrameInfo));
											codecInfo.setAudioChannels(channels);
											codecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3FrameInfo));
											// Stored for initDecoder, which runs later in this
											// same call.
											mp3Layer = mp3FrameInfo.h_layer;
											mp3SampleRate = MP3BufferedDecoder.frequency(mp3FrameInfo);
											sessionAudio.setCodecInfo(codecInfo);
											liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(codecInfo);
											isConfigurationFound = true;
										}
									}
									break;
								// G.711
								case 7:
								case 8:
									{
										// G.711 and Speex get fixed codec info instead of values
										// parsed from the packet.
										MediaCodecInfoAudio codecInfo = new MediaCodecInfoAudio();
										codecInfo.setCodecId(codecId);
										codecInfo.setAudioObjectType(0);
										codecInfo.setAudioSamplesPerFrame(1024);
										codecInfo.setAudioChannels(1);
										codecInfo.setAudioSampleFrequency(16000);
										sessionAudio.setCodecInfo(codecInfo);
										liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(codecInfo);
										isConfigurationFound = true;
									}
									break;
								// Speex
								case 11:
									{
										MediaCodecInfoAudio codecInfo = new MediaCodecInfoAudio();
										codecInfo.setCodecId(11);
										codecInfo.setAudioObjectType(1);
										codecInfo.setAudioSamplesPerFrame(320);
										codecInfo.setAudioChannels(1);
										codecInfo.setAudioSampleFrequency(16000);
										sessionAudio.setCodecInfo(codecInfo);
										liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(codecInfo);
										isConfigurationFound = true;
									}
									break;
							}
						}
					}

					if (willDecodePacket)
					{
						if (isConfigurationFound)
						{
							statusCode = 0;
							
							// init the decoder
							if (decoderInitPending)
							{
								// With no encoders at this point, the decoder is never created,
								// because the pending flag is cleared anyway.
								if (sessionAudio.getEncoderCount() > 0)
								{
									initDecoder(codecId);
									
									if (isConfigPacket)
									{
										// The config bytes after the header go to the native
										// decoder. A failure returns before the flag is cleared,
										// so the next config packet retries.
										statusCode = nativeSession.audioDecoderDecodeCodecConfig(nativeObj, audioData, skipBytes, (audioDataLength-skipBytes));
										doNativeLogging();

										if (statusCode != 0)
										{
											WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("",417/7/10) + statusCode);
											return;
										}
									}
								}
								decoderInitPending = false;
							}

							if (encoderSetupPending)
							{
								for(TranscoderWorkerAudioEncoder encoderWorker : encoderWorkers)
								{
									encoderWorker.setupEncoder();
								}
								encoderSetupPending = false;
							}
						}

						// All five conditions are needed before media is decoded. A config packet
						// never reaches this point.
						if (!isConfigPacket && !decoderInitPending && !encoderSetupPending && decoderUsable && sessionAudio.getEncoderCount() > 0)
						{
							// not a config packet
							// decoder/encoder already initialized
							// decoder is usable
							// we should decode

							long firstFrameDecoded = nativeSession.audioDecoderIsFirstFrameDecoded(nativeObj);
							doNativeLogging();
							
							if (firstFrameDecoded == 0)
							{
								statusCode = 0;
								
								// G.711
								if (codecId == 7 || codecId == 8)
								{
									// G.711 gets a built 9-byte config: one byte 1, then a 4-byte
									// timescale and a 4-byte channel count. The timescale defaults
									// to 8000 and is replaced by the RTP audio track's timescale
									// when the stream has one.
									byte asc[] = new byte[9];
									int pos = 0;
									int rtpTimescale = 8000;
									int rtpChannels = 1;

									String streamName = liveStreamTranscoder.getStreamName();
									if (streamName != null)
									{
										IMediaStream iVideoStream = liveStreamTranscoder.getAppInstance().getStreams().getStream(streamName);
										if (iVideoStream != null)
										{
											RTPStream rtpStream = iVideoStream.getRTPStream();
											if (rtpStream != null)
											{
												RTPTrack audioTrack = rtpStream.getAudioTrack();
												if (audioTrack != null)
												{
													rtpTimescale = audioTrack.getTimescale();
												}
											}
										}
									}
									asc[pos++] = 1;
									BufferUtils.intToByteArray(rtpTimescale, asc, pos, 4); pos = pos + 4;
									BufferUtils.intToByteArray(rtpChannels, asc, pos, 4);
									statusCode = nativeSession.audioDecoderDecodeFirstFrame(nativeObj, asc, 0, asc.length);
								}
								else
								{
									// Other codecs prime the decoder with this packet's own
									// payload.
									statusCode = nativeSession.audioDecoderDecodeFirstFrame(nativeObj, audioData, skipBytes, (audioDataLength-skipBytes));
								}
								
								doNativeLogging();

								if (statusCode != 0)
								{
									WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("",3-39) + statusCode);
									return;
								}
		
								// If the decoder still reports no first frame, this packet is
								// dropped and the next packet retries.
								firstFrameDecoded = nativeSession.audioDecoderIsFirstFrameDecoded(nativeObj);
								if (firstFrameDecoded == 0)
									return;
								
								// init the encoder
								TranscoderLongByReference ptrDecodedSampleRate = new TranscoderLongByReference();
								nativeSession.audioDecoderGetSampleRate(nativeObj, ptrDecodedSampleRate);
								doNativeLogging();
								int decodedSampleRate = (int)ptrDecodedSampleRate.value;
		
								TranscoderLongByReference ptrDecodedChannels = new TranscoderLongByReference();
								nativeSession.audioDecoderGetChannels(nativeObj, ptrDecodedChannels);
								doNativeLogging();
								int decodedChannels = (int)ptrDecodedChannels.value;
		
								for(TranscoderWorkerAudioEncoder encoderWorker : encoderWorkers)
								{
									encoderWorker.initializeEncoder(decodedChannels, decodedSampleRate);
								}
		
								// allocate the decoder buffers
								allocateDecoderBuffers(codecId, decodedChannels, decodedSampleRate);
		
								sessionAudio.setDecoderAudioInfo(decodedChannels, decodedSampleRate);
							}
						
							// The packet that completed first-frame setup is also decoded as a
							// normal frame.
							if (firstFrameDecoded != 0)
							{
								statusCode = 0;
								boolean validated = validatePacket(codecId, audioData, skipBytes, (audioDataLength-skipBytes), ts);
								if (validated)
								{
									// The frame slot wraps at totalFrames; for example, nextFrame
									// 13 with 8 total frames uses slot 5. A totalFrames of 0
									// throws ArithmeticException, which is caught and logged
									// below.
									statusCode = nativeSession.audioDecoderDecodeFrame(nativeObj, audioData, skipBytes, (audioDataLength-skipBytes), ts, (nextFrame % totalFrames));
								}
								else
								{
									// count frames that fail to validate, but don't send them
									if (skippedFrameCount % 250L == 0)
										WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.valueOf(46-1,"") + liveStreamTranscoder.getContextStr() + "" + FLVUtils.audioCodecToString(codecId) + FileChunk.valueOf(58 - -40,"") + (skippedFrameCount+1L));
									// Logging happens when the count is 0, 250, 500 and so on,
									// reporting totals 1, 251, 501.
									skippedFrameCount++;
								}
								
								doNativeLogging();
								
								if (statusCode != 0)
								{
									WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("",545/102) + statusCode);
									return;
								}
								else
								{
									synchronized(lock)
									{
										sessionAudio.incDecoderSentFrames();
		
										// Each non-pass-through encoder gets a frame record
										// pointing at this slot. The session then learns how many
										// encoders must finish the frame. For example, 3 encoders
										// with 1 pass-through gives 2.
										int encoderCount = 0;
										for(TranscoderWorkerAudioEncoder encoderWorker : encoderWorkers)
										{
											if (encoderWorker.isPassThrough())
												continue;

											encoderCount++;

											TranscoderDecodedFrame df = new TranscoderDecodedFrame();
											df.decoderNextFrame = nextFrame;

											encoderWorker.addEncoderFrame(df);
										}
		
										// increment the number of encoders each frame is sent to
										if (encoderCount > 0)
											sessionAudio.addEncoderFrameCounter(nextFrame, encoderCount);
									}
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// The packet is dropped after the error and stack trace are reported; later packets
			// are still processed.
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.valueOf(51+38,"") + e.toString());
			e.printStackTrace();
		}
	}	
}
