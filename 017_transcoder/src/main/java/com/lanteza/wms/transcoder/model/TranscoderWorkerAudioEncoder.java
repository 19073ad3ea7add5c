/*
 * Encodes audio for one transcoding destination and delivers the result. After init ties it to the
 * session, setupEncoder adds a native encoder and initializeEncoder configures it and stores its
 * header packets as codec config. Decoded frames and pass-through packets are queued in
 * pendingFrames under the audio session lock, and run drains that queue. It feeds decoded frames
 * to the native encoder and wraps each output packet as an FLV audio tag for AAC (codec 10) or
 * Vorbis (codec 9), sending codec config first whenever the destination asks for it. Output goes
 * to the session's packet sorter when there is one, otherwise straight to the destination's
 * publisher.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TranscoderWorkerAudioEncoder extends TranscoderWorkerBase
{
	private String name = null;
	private TranscoderStreamDestinationAudio audioDestination = null;
	private TranscoderSessionAudio sessionAudio = null;
	private TranscoderSessionDestination sessionDestination = null;
	private TranscoderVideoFrameSize videoFrameSize = null;
	private TranscoderWorkerAudioDecoder audioDecoderWorker = null;

	/**
	 * Native encoder handle. It stays -1 until setupEncoder succeeds and is never set for
	 * pass-through or disabled destinations.
	 */
	private long encoderId = -1;
	/**
	 * Work queue shared between producer threads and run. Every access is inside
	 * synchronized(lock).
	 */
	private List<TranscoderEncodeFrameHolder> pendingFrames = new LinkedList<TranscoderEncodeFrameHolder>();
	private boolean passThrough = false;
	private boolean disabled = false;
	private int codecId = -1;
	/**
	 * Encoder header packets built by initializeEncoder: three bytes of prefix followed by the
	 * concatenated headers. Vorbis config uses it, and it stays null when the encoder gave no
	 * headers.
	 */
	private byte[] codecConfig = null;
	private int channels = 0;
	/**
	 * Used as the divisor that turns packet timecodes into milliseconds. sendAACCodecConfig
	 * replaces it with the rate read from the AAC frame.
	 */
	private int sampleRate = 0;
	private TranscoderSessionAudioEncode sessionAudioEncode = null;
	/**
	 * Cleared after the first non-config pass-through packet, so the MP3 layer check runs at most
	 * once.
	 */
	private boolean firstPacket = true;
	private ITranscoderWorkerSorterSender sortSender = null;
	
	public TranscoderWorkerAudioEncoder()
	{
	}
		
	/**
	 * Must run before any other method, because every session-derived field is read from
	 * transcodingSession here. The lock taken from sessionAudio is the same lock the session audio
	 * code synchronizes on.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestinationAudio audioDestination)
	{
		super.init(liveStreamTranscoder);

		this.name = audioDestination.getDestination().getName();
		this.sessionAudio = transcodingSession.getSessionAudio();
		this.sessionDestination = transcodingSession.getSessionDestination(name);
		this.sortSender = transcodingSession.getSortAdderWorker(name);
		this.lock = sessionAudio.getLock();
		this.passThrough = audioDestination.isPassThrough();
		this.disabled = audioDestination.isDisable();
		this.audioDestination = audioDestination;
		this.audioDecoderWorker = transcodingSession.getAudioDecoderWorker();
		codecId = audioDestination.getCodec();

		sessionAudioEncode = sessionAudio.getEncode(name);
	}
	
	/**
	 * Configures the native encoder created by setupEncoder, which has to have run first so that
	 * encoderId is set. The channels and sample rate are saved even for pass-through or disabled
	 * destinations, since the send methods still use them for timing and codec info.
	 */
	public void initializeEncoder(int audioChannels, int audioSampleRate)
	{
		long err = 0;
		
		try
		{	
			this.channels = audioChannels;
			this.sampleRate = audioSampleRate;
			
			if (audioDestination.isPassThrough() || audioDestination.isDisable())
				return;
			
			// Every setter below is checked one by one. A nonzero error logs the destination name
			// and code, then returns before the encoder is initialized.
			err = nativeSession.audioEncoderSetSampleRate(nativeObj, encoderId, audioSampleRate);
			doNativeLogging();
			if (err != 0)
			{
        		WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 37 * 29)+name+Base64.insert("", 184 / 51)+err);
				return;				
			}

			err = nativeSession.audioEncoderSetChannels(nativeObj, encoderId, audioChannels);
			doNativeLogging();
			if (err != 0)
			{
	     		WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.valueOf(61 - -43, "")+name+FileChunk.valueOf(33 * 61, "")+err);
				return;				
			}

			err = nativeSession.audioEncoderSetQuality(nativeObj, encoderId, 1.0);
			doNativeLogging();
			if (err != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 55 + 18)+name+FileChunk.valueOf(29 - 58, "")+err);
				return;				
			}
			
			err = nativeSession.audioEncoderSetBitrate(nativeObj, encoderId, audioDestination.getBitrate());
			doNativeLogging();
			if (err != 0)
			{
	     		WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.valueOf(13 * 43, "")+name+Base64.insert("", 7 + 5)+err);
				return;				
			}
			
			// Custom encoding parameters are translated into native values for the configured
			// implementation. A failure to apply them is only logged.
			Map<String, String> encodingParameters = audioDestination.getEncodingParameters();
			if (encodingParameters != null && encodingParameters.size() > 0)
			{
				List<TranscoderNativeParameterValue> nativeParams = TranscoderNativeParameterInfo.resolveAudioEncodeParameters(encodingParameters, audioDestination.getImplementation());
				if (nativeParams != null && nativeParams.size() > 0)
				{
					TranscoderNativeParameterValue[] nativeParamHolders = nativeParams.toArray(new TranscoderNativeParameterValue[nativeParams.size()]);
					err = nativeSession.audioEncoderSetParameterValues(nativeObj, encoderId, nativeParamHolders);
					doNativeLogging();
					if (err != 0)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 19 * 43)+name+Base64.insert("", -66 - -61)+FLVUtils.audioCodecToString(audioDestination.getCodec()) + Base64.insert("", 1180 / 227)+err);
						// failure here does not stop the encoder setup
					}
				}
			}

			// When logging is requested, the current native value of every parameter the
			// implementation knows is read back and logged, along with its type, description,
			// group and name.
			if (audioDestination.isLogEncodingParameters())
			{
				List<TranscoderNativeParameterHolder> enumeratedNativeParams = TranscoderNativeParameterInfo.getAudioEncodeParameterListByImplementation(audioDestination.getImplementation(), true);
				if (enumeratedNativeParams != null && enumeratedNativeParams.size() > 0)
				{
					TranscoderNativeParameterValue[] nativeParamHolders = enumeratedNativeParams.toArray(new TranscoderNativeParameterValue[enumeratedNativeParams.size()]);
					err = nativeSession.audioEncoderGetParameterValues(nativeObj, encoderId, nativeParamHolders);
					doNativeLogging();
					if (err != 0)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.valueOf(-23 - -53, "")+name+Base64.insert("", -21 - 2)+FLVUtils.audioCodecToString(audioDestination.getCodec()) + FileChunk.valueOf(69 - 16, "")+err);
						// failure here does not stop the encoder setup
					}
					else
					{
						final WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
						
						logger.info(Base64.insert("", 43 - 49)+name+FileChunk.valueOf(44 + 18, ""));
						for(int i=0;i<nativeParamHolders.length;i++) {	
							TranscoderNativeParameterHolder param = (TranscoderNativeParameterHolder)nativeParamHolders[i];							
							logger.info(FileChunk.valueOf(45 * 17, "")+param.dataTypeToString()+Base64.insert("", 70 + 31)+param.getDescription());
							logger.info(param.getGroupName()+""+param.getVariableName()+FileChunk.valueOf(-37 - 14, "")+param.valueToString());
						}
					}
				}

			}

			// The header packets can be fetched only after this call succeeds.
			err = nativeSession.audioEncoderInitialize(nativeObj, encoderId);
			doNativeLogging();
			if (err != 0)
			{
	     		WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.valueOf(63 + 119, "")+name+FileChunk.valueOf(21 * 39, "")+err);
				return;				
			}
 
			List<TranscoderPacket> packetList = new ArrayList<TranscoderPacket>();
			nativeSession.audioEncoderGetHeaders(nativeObj, encoderId, packetList);
			doNativeLogging();
			
			// Adds up the lengths of all header packets to size the config buffer. If there are no
			// headers, codecConfig stays null.
			int len = 0;
			int numPackets = 0;
			for (TranscoderPacket packet : packetList)
			{
				len += packet.len;
				numPackets++;
			}
			if (len > 0)
			{
				// Layout example: headers of 30, 100 and 3000 bytes give a 3133-byte array holding
				// 0x02, 30 and 100, then the three headers back to back starting at offset 3. Only
				// the low eight bits of the first two lengths are kept.
				codecConfig = new byte[len+3];
				len = 3;
				for (TranscoderPacket packet : packetList)
				{
					System.arraycopy(packet.buffer, 0, codecConfig, len, (int)packet.len);
					len += packet.len;
				}
				codecConfig[0] = 0x02;
				codecConfig[1] = (byte)(packetList.get(0).len&0xFF);
				codecConfig[2] = (byte)(packetList.get(1).len&0xFF);
				
				// The encode entry is looked up again by name under the session lock, and the
				// private data and encoder channel and rate info are stored on it.
				synchronized(lock)
				{
					TranscoderSessionAudioEncode sessionAudioEncode = sessionAudio.getEncode(name);
					if (sessionAudioEncode != null)
					{
						sessionAudioEncode.setAudioPrivateData(codecConfig);
						sessionAudioEncode.setEncoderAudioInfo(audioChannels, audioSampleRate);
					}
				}
			}
		}
		catch (Exception ex)
		{
     		// Any exception ends the configuration. It is logged together with the last native
     		// error code.
     		WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.valueOf(-38 - -31, "")+name+FileChunk.valueOf(-1 - 63, "")+err);
		}
	}
	
	/**
	 * Creates the native encoder unless the destination passes audio through or is disabled. When
	 * creation succeeds, the new handle is recorded in the session's log-context map under the
	 * destination name.
	 */
	public void setupEncoder()
	{
		long err = 0;

		try
		{
			if (!audioDestination.isPassThrough() && !audioDestination.isDisable())
			{
				TranscoderLongByReference encodeId = new TranscoderLongByReference();
				err = nativeSession.audioEncoderAdd(nativeObj, audioDestination.getCodec(), 0, encodeId);
				if (err != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", -48 - 18)+err);
				}
				else
				{
					encoderId = encodeId.value;

					transcodingSession.addLogContextMap(FileChunk.valueOf(32 + 109, "")+encoderId, name);
					doNativeLogging();
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 45 * 23)+name+Base64.insert("", 1145 / 237)+err);
		}
		
	    // Runs on every path, including failure, pass-through and disabled, so listeners are
	    // always told that setup has finished.
	    sessionAudioEncode.setSetup(true);
	    liveStreamTranscoder.notifySessionAudioEncodeSetup(sessionAudioEncode);
	}
	
	/**
	 * Builds one info line from the destination name, the bitrate and, when known, the codec,
	 * profile, sample rate and channel count. Codec ids 10 and 2 get a named AAC profile, while
	 * other codecs print the raw object type number.
	 */
	private final void logCodecInfo()
	{
		MediaCodecInfoAudio codecInfo = sessionAudioEncode.getCodecInfo();
		
		StringBuffer sbCodecInfo = new StringBuffer();		
		sbCodecInfo.append(FileChunk.valueOf(-45 - 41, "")+name+Base64.insert("", 39 + 78));
		sbCodecInfo.append(FileChunk.valueOf(13 * 35, "")+audioDestination.getBitrate()+FileChunk.valueOf(49 + 14, ""));
		
		if(codecInfo != null)
		{
			sbCodecInfo.append(Base64.insert("", 105 + 59)+FLVUtils.audioCodecToString(codecInfo.getCodecId())+Base64.insert("", 50 - -5));
			sbCodecInfo.append(FileChunk.valueOf(53 * 39, "")+((codecInfo.getCodecId() == 10||codecInfo.getCodecId() == 2)?AACUtils.profileObjectTypeToString(codecInfo.getAudioObjectType()):codecInfo.getAudioObjectType()+"")+FileChunk.valueOf(373 / 118, "")); 
			sbCodecInfo.append(Base64.insert("", 45 * 19)+codecInfo.getAudioSampleFrequency()+FileChunk.valueOf(22 + 48, ""));
			sbCodecInfo.append(FileChunk.valueOf(589 / 100, "")+codecInfo.getAudioChannels());
		}

		// The line is written only when getAndSetLogStop returns false.
		if (!audioDestination.getAndSetLogStop())
		{		
			WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).info(""+sbCodecInfo.toString()+"",null, Base64.insert("", 17 - 15),"",200,liveStreamTranscoder.getStreamName());
		}
	}
	
	/**
	 * Queues an untouched incoming packet behind any frames already pending, so pass-through and
	 * encoded output keep their arrival order.
	 */
	public void addPassThroughPacket(AMFPacket inPacket)
	{
		synchronized(lock)
		{
			TranscoderEncodeFrameHolder frame = new TranscoderEncodeFrameHolder(inPacket);
			pendingFrames.add(frame);
			runIfNeeded();
		}
	}
	
	/**
	 * Queues a decoded frame for encoding. The frame's buffer is released back to the decoder only
	 * after run has handled it.
	 */
	public void addEncoderFrame(TranscoderDecodedFrame decoderNextFrame)
	{
		synchronized(lock)
		{
			TranscoderEncodeFrameHolder frame = new TranscoderEncodeFrameHolder(decoderNextFrame);
			pendingFrames.add(frame);
			runIfNeeded();
		}
	}

	/**
	 * Reports no work while the worker is inactive, even if frames are still queued.
	 */
	@Override
	protected boolean isWorkWaiting()
	{
		synchronized (lock)
		{
			if (active == false)
				return false;

			return (pendingFrames.size() > 0);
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
	 * Forwards an incoming packet as an FLV audio tag (type 8) at its absolute timecode. It
	 * returns true once the packet has been handed off, and false if an exception occurred before
	 * that point.
	 */
	public boolean sendPassThroughPacket(AMFPacket inPacket)
	{
		boolean retVal = false;

		try
		{
			TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
			if (packetSorter != null)
			{
				TranscoderPacketSorterHolder inPacketFragment = new TranscoderPacketSorterHolder(sortSender, 8, inPacket.getAbsTimecode());
				inPacketFragment.addFragment(inPacket.getData(), 0, inPacket.getSize());
				packetSorter.addAudioPacket(name, inPacketFragment);
			}
			else
			{
				// The destination lock keeps the publisher from being swapped out while data is
				// added to it.
				synchronized (sessionDestination.getLock())
				{
					Publisher publisher = sessionDestination.getPublisher();
					if (publisher != null)
					{
						publisher.addAudioData(inPacket.getData(), 0, inPacket.getSize(), inPacket.getAbsTimecode());
					}
				}
			}
			retVal = true;

			// Checks the first non-config packet once. For MP3 (codec 2), a layer below 3 is
			// logged as a warning.
			if (firstPacket && !FLVUtils.isAudioCodecConfig(inPacket))
			{
				if (FLVUtils.getAudioCodec(inPacket) == 2)
				{
					int mp3Layer = FLVUtils.getAudioMP3Layer(inPacket);
					if (mp3Layer < 3)
					{
		        		WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.valueOf(41 + 5, "")+name+Base64.insert("", 64 + 93)+mp3Layer+Base64.insert("", 17 - 58));
					}
				}
				firstPacket = false;
			}
		}
		catch (Exception ex)
		{
        	WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.insert("", 398 / 73)+name+FileChunk.valueOf(45 - 44, "")+ex.toString());
		}

		return retVal;
	}
	
	public boolean sendAACFrame(TranscoderPacket packet)
	{
		return sendAACFrame(packet, null);
	}
	
	/**
	 * Sends one encoded AAC packet. With no enhancedHeader, the packet is taken as an ADTS frame:
	 * its 7-byte header is skipped and the FLV bytes 0xAF 0x01 (AAC raw data) are put in front.
	 * With an enhancedHeader, only that array is sent, as when sendAACCodecConfig sends the config
	 * tag. Exceptions from the send itself are logged, and true is still returned.
	 */
	public boolean sendAACFrame(TranscoderPacket packet, byte[] enhancedHeader)
	{
		boolean retVal = false;
		
		try
		{
			// A packet of 7 bytes or fewer has nothing after the ADTS header, so it is dropped and
			// false is returned.
			if (packet.buffer == null || packet.len <= 0 || packet.len <= 7)
				return retVal;

			byte[] header = null;
			int headerLen = 0;
			int off = 0;
			
			if (enhancedHeader == null)
			{
				enhancedHeader = packet.buffer;
				off = 7;
				headerLen = (int)(packet.len-off);			
				header = new byte[2];
				header[0] = (byte)0xAF;
				header[1] = (byte)0x01;
			}
			else
				headerLen = enhancedHeader.length;
			
			// Converts a timecode counted in 1/sampleRate units into milliseconds, which comes to
			// timecode*1000/sampleRate. For example, 48000 at 48000 Hz gives 480000005/480000 =
			// 1000 ms.
			long ptsms = ((packet.timecode * 10000l)+5l)/(sampleRate*10);

			try
			{
				TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
				if (packetSorter != null)
				{
					TranscoderPacketSorterHolder inPacketFragment = new TranscoderPacketSorterHolder(sortSender, 8, ptsms);
					if (header != null)			
						inPacketFragment.addFragment(header, 0, header.length);
					inPacketFragment.addFragment(enhancedHeader, off, headerLen);	
					packetSorter.addAudioPacket(name, inPacketFragment);
				}
				else
				{
					synchronized (sessionDestination.getLock())
					{
						Publisher publisher = sessionDestination.getPublisher();
						if (publisher != null)
						{
							// The total length is declared up front because the tag is then
							// written in pieces with addAudioDataInc. That length is the two
							// header bytes, when present, plus the payload.
							publisher.startAudioData(headerLen+(header == null ? 0 : header.length), ptsms);
							if (header != null)			
								publisher.addAudioDataInc(header, 0, header.length);
							publisher.addAudioDataInc(enhancedHeader, off, headerLen);
						}
	
					}
				}
			}
			catch (Exception ex)
			{
	        	WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.insert("",6)+name+Base64.insert("", 41 * 37)+ex.toString());
			}

			retVal = true;
		}
		catch (Exception ex)
		{
        	WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.insert("", 31 * 29)+name+Base64.insert("", 21 - 10)+ex.toString());
        	ex.printStackTrace();
		}
		
		return retVal;
	}
	
	public boolean sendVorbisFrame(TranscoderPacket packet)
	{
		return sendVorbisFrame(packet, null);
	}

	/**
	 * The Vorbis counterpart of sendAACFrame. Without an enhancedHeader, the whole packet is sent
	 * behind the bytes 0x90 0x01. With one, only that array is sent, and no bytes are skipped.
	 */
	public boolean sendVorbisFrame(TranscoderPacket packet, byte[] enhancedHeader)
	{
		boolean retVal = false;
		
		try
		{
			if (packet.buffer == null || packet.len <= 0)
				return retVal;

			byte[] header = null;

			if (enhancedHeader == null)
			{
				enhancedHeader = packet.buffer;			
				header = new byte[2];
				header[0] = (byte)0x90;
				header[1] = (byte)0x01;
			}

			long ptsms = ((packet.timecode * 10000l)+5l)/(sampleRate*10);

			try
			{
				TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
				if (packetSorter != null)
				{
					TranscoderPacketSorterHolder inPacketFragment = new TranscoderPacketSorterHolder(sortSender, 8, ptsms);
					if (header != null)			
						inPacketFragment.addFragment(header, 0, header.length);
					inPacketFragment.addFragment(enhancedHeader, 0, enhancedHeader.length);
					packetSorter.addAudioPacket(name, inPacketFragment);
				}
				else
				{
					synchronized (sessionDestination.getLock())
					{
						Publisher publisher = sessionDestination.getPublisher();
						if (publisher != null)
						{
							int len = enhancedHeader.length;
							int hLen = (header == null ? 0 : header.length);
							publisher.startAudioData(len+hLen, ptsms);
							if (header != null)			
								publisher.addAudioDataInc(header, 0, header.length);
							publisher.addAudioDataInc(enhancedHeader, 0, enhancedHeader.length);
						}
					}
				}
			}
			catch (Exception ex)
			{
	        	WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.insert("", -31 - -13)+name+Base64.insert("", 41 * 49)+ex.toString());
			}

			retVal = true;
		}
		catch (Exception ex)
		{
        	WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.insert("", 655 / 207)+name+Base64.insert("", 291 / 67)+ex.toString());
		}
		
		return retVal;
	}

	/**
	 * Publishes Vorbis codec info (codec 9, the stored channels, sample rate and codecConfig) to
	 * the session, the destination and listeners. It then sends a config tag built from the WebM
	 * track data for that info.
	 */
	public boolean sendVorbisCodecConfig(TranscoderPacket packet)
	{
		boolean retVal = false;

		try
		{
			MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
			codecInfoAudio.setCodecId(9);
			codecInfoAudio.setAudioChannels(channels);
			codecInfoAudio.setAudioSampleFrequency(sampleRate);
			if (codecConfig != null)
				codecInfoAudio.setCodecConfig(codecConfig);
			// The same millisecond conversion as in the frame senders. Here it timestamps the
			// codec info update with the time of the triggering packet.
			long ptsms = ((packet.timecode * 10000l)+5l)/(sampleRate*10);
			
			sessionAudioEncode.setCodecInfo(codecInfoAudio);
			sessionDestination.updateEncodeCodecInfoAudio(ptsms, codecInfoAudio);
			liveStreamTranscoder.notifySessionAudioEncodeCodecInfo(sessionAudioEncode, codecInfoAudio);
			logCodecInfo();
			
			byte[] headerData = WebMUtils.audioCodecConfigToWebMTrack(codecInfoAudio, 0, 2);				
			// Replaces the first two bytes of the track data with 0x9F and 0x00, which sets it
			// apart from the 0x01 used on Vorbis frames.
			headerData[0] = (byte)0x9F;
			headerData[1] = (byte)0x00;

			sendVorbisFrame(packet, headerData);

			retVal = true;
		}
		catch (Exception ex)
		{
	       	WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.insert("", 41 * 17)+name+FileChunk.valueOf(729 / 115, "")+ex.toString());
		}

		return retVal;
	}
	
	/**
	 * Reads the sample rate and profile from the ADTS header of the first encoded packet and
	 * builds the two-byte AAC config from them. It publishes the codec info, then sends the config
	 * tag 0xAF 0x00 followed by that config. If the packet cannot be decoded as an AAC frame, it
	 * returns false and nothing is sent.
	 */
	public boolean sendAACCodecConfig(TranscoderPacket packet)
	{
		boolean retVal = false;

		try
		{
			if (packet.buffer == null) 
				return retVal;
											
			AACFrame aacFrame = AACUtils.decodeFrame(packet.buffer, 0);
			if (aacFrame == null)
			{
				return retVal;
			}
			
			// From here on the frame's own rate replaces the value given to initializeEncoder.
			// This affects this timestamp and every later ptsms.
			sampleRate = aacFrame.getSampleRate();							
			
			byte aacConfig[] = new byte[2];
			AACUtils.encodeAACCodecConfig(aacFrame, aacConfig, 0);

			MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
			codecInfoAudio.setCodecId(10);
			codecInfoAudio.setAudioChannels(channels);
			codecInfoAudio.setAudioSampleFrequency(aacFrame.getSampleRate());
			codecInfoAudio.setAudioObjectType(aacFrame.getProfileObjectType());
			codecInfoAudio.setCodecConfig(aacConfig);
			long ptsms = ((packet.timecode * 10000l)+5l)/(sampleRate*10);
			
			sessionAudioEncode.setCodecInfo(codecInfoAudio);
			sessionDestination.updateEncodeCodecInfoAudio(ptsms, codecInfoAudio);
			liveStreamTranscoder.notifySessionAudioEncodeCodecInfo(sessionAudioEncode, codecInfoAudio);
			logCodecInfo();

			byte[] tmpBuf = new byte[2+aacConfig.length];
			tmpBuf[0] = (byte)0xAF;
			tmpBuf[1] = (byte)0x00;
			
			System.arraycopy(aacConfig, 0, tmpBuf, 2, aacConfig.length);
			
			sendAACFrame(packet, tmpBuf);														
			
			retVal = true;
		}
		catch (Exception e)
		{
 			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.valueOf(115 - 40, "")+name+Base64.insert("", -59 - 55)+e.toString());
			e.printStackTrace();
		}
		
		return retVal;
	}

	/**
	 * Records the destination codec id on the publisher's stream under the destination lock. It
	 * does nothing when there is no publisher.
	 */
	public void setPublishCodec(int audioCodecId)
	{
		synchronized (sessionDestination.getLock())
		{
			Publisher publisher = sessionDestination.getPublisher();
			if (publisher != null)
			{
				publisher.getStream().setPublishAudioCodecId(audioCodecId);
			}
		}
	}
	
    /**
     * Drains pendingFrames until the worker is inactive, the queue is empty or more than
     * maxCycleCount frames have been taken. The lock is held only while a frame is dequeued, so
     * producers can keep adding frames while encoding and sending go on.
     */
    @Override
	public void run() 
	{
		TranscoderEncodeFrameHolder frame = null;
		int frameCount = 0;
		
		List<TranscoderPacket> packetList;
		
		long totalFrames = sessionAudio.getDecoderTotalFrames();

		while (true)
		{
			try
			{
				synchronized (lock)
				{
					// isRunning is cleared and runIfNeeded is called while the lock that guards
					// pendingFrames is still held.
					if (!active || frameCount > maxCycleCount || pendingFrames.size() <= 0)
					{
						isRunning = false;
						runIfNeeded();
						return;
					}

					frame = pendingFrames.remove(0);
					frameCount++;
				}
				
				if (frame.encoderNextFrame != null)
				{
					boolean activeTasks = true;
					if (disabled)
					{
						activeTasks = false;
					}

					if (activeTasks)
					{
						try
						{
							incFrameCount();	                	
							
							packetList = new ArrayList<TranscoderPacket>();
							
							// The decoder frame index wraps onto the decoder's buffer count. For
							// example, with 8 total frames, index 19 selects buffer 3.
							nativeSession.audioEncoderAddSampleBuffer(nativeObj, encoderId, (frame.encoderNextFrame.decoderNextFrame % totalFrames), packetList);
							doNativeLogging();
							
							for (TranscoderPacket packet : packetList)
							{
								// While the destination still wants codec config, the config for
								// codecs 9 and 10 is sent from the current packet before the
								// packet itself. If sending the config fails, that packet is not
								// sent.
								boolean sendCodecConfig = sessionDestination.isSendPublisherCodecConfigAudio();
								if (sendCodecConfig)
								{
									setPublishCodec(codecId);
									
									// stays pending only while a supported codec's config could not be sent
									boolean newSendCodecConfigAudio = sendCodecConfig;
									switch(codecId)
									{
										case 9: 
										{
											if (sendVorbisCodecConfig(packet))
												newSendCodecConfigAudio = false;
										}
										break;
										case 10: 
										{
											if (sendAACCodecConfig(packet))
												newSendCodecConfigAudio = false;
										}
										break;
										// Other codec ids get no config tag and no frame output,
										// but the flag is cleared so later packets skip this step.
										default:
											newSendCodecConfigAudio = false;
											break;
									}
									
									sessionDestination.setSendPublisherCodecConfigAudio(newSendCodecConfigAudio);
									
									sendCodecConfig = newSendCodecConfigAudio;
								}
		
								// Once the config is out, the same packet that carried it is also
								// sent as a frame. Codecs other than 9 and 10 send nothing.
								if (!sendCodecConfig)
								{
									switch(codecId)
									{
										case 10:
											sendAACFrame(packet);
											break;
										case 9: 
											sendVorbisFrame(packet);
											break;
									}
								}							
							}
						}
						catch (Exception ex)
						{
				        	WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(FileChunk.valueOf(35 - -30, "")+name+FileChunk.valueOf(27 * 51, "")+ex.toString());
						}
					}
		
					// Reached whether the frame was encoded, skipped because the destination is
					// disabled, or failed inside the inner try, so the decoder's buffer is always
					// marked done.
					audioDecoderWorker.markEncoderFrameDone(frame.encoderNextFrame.decoderNextFrame);
				}
				
				if (frame.packet != null)
				{
					sendPassThroughPacket(frame.packet);
				}	
				
				// Called after every dequeued item, whether it was encoded or passed through.
				sessionDestination.sendOnMetadataUpdate();
			}
			catch (Exception ex)
			{
	        	WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(FileChunk.valueOf(1194 / 234, "")+ex.toString());
	        	ex.printStackTrace();
			}
		}
	}
	
	public boolean isPassThrough()
	{
		return passThrough;
	}

	/**
	 * True only for a destination that actually encodes, meaning it is neither pass-through nor
	 * disabled.
	 */
	@Override
	public boolean isEncoderInUse()
	{
		return !passThrough && !disabled;
	}

}
