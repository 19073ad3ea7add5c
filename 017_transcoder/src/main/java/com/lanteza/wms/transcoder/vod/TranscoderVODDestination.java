/*
 * Transcodes a batch of FLV-style AMF packets for one destination of a VOD session through a
 * native transcoder instance and rewrites each packet's payload in place with the transcoded
 * frame. The main path is transcode. It parses the destination's JSON transcoderData into native
 * settings and gathers the H.264 frames plus an SPS/PPS header from the codec config packet. It
 * then runs init, a single vodTranscodeFrames call and shutdown, and maps the results back to the
 * input packets by position. transcode2 works frame by frame instead: it sets up a decoder and
 * encoder once and also writes an Annex B elementary stream to a numbered file. Native calls are
 * followed by doNativeLogging, and the native instance handle is the state shared by all of them:
 * init creates it and shutdown destroys it and zeroes it.
 */
package com.lanteza.wms.transcoder.vod;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.MediaReaderH264SanJose;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.transcoder.model.TranscoderLogStatement;
import com.lanteza.wms.transcoder.model.TranscoderLongByReference;
import com.lanteza.wms.transcoder.model.TranscoderNativeVODTranscoderSettings;
import com.lanteza.wms.transcoder.model.TranscoderPacket;
import com.lanteza.wms.transcoder.model.TranscoderSession;
import com.lanteza.wms.transcoder.model.TranscoderSessionNative;
import com.lanteza.wms.transcoder.model.TranscoderWorkerVideoDecoder;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.util.VHostUtils;

import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class TranscoderVODDestination
{	
	/**
	 * Default name built by Base64.insert; getContextStr appends it to the session's context
	 * string.
	 */
	private String	name = Base64.insert("", 411/61);
	private TranscoderVODSession	session = null;
	private String transcoderData = null;
	private MediaListRendition rendition = null;	
	/**
	 * needsInit and the two flags below are read only by transcode2, so init, decoder setup and
	 * encoder setup each run once per destination; each flag is cleared after its first use.
	 */
	private boolean needsInit = true;
	private boolean needsDecoderSetup = true;
	private boolean needsEncoderSetup = true;
	private TranscoderSessionNative nativeSession = null;
	/**
	 * Zero means no live native instance. init sets the handle, shutdown resets it, and every
	 * native call in this class passes it.
	 */
	private long instanceHandle = 0;
	/**
	 * Out-parameter filled by videoEncoderBufferAdd in allocateEncoderBuffers.
	 */
	private TranscoderLongByReference encodedBufferRef = new TranscoderLongByReference();
	private TranscoderLongByReference spareRef = new TranscoderLongByReference();
	/**
	 * Built from the most recent decodable codec config in transcode2; setupEncoder reads its
	 * frame rate, so it must be set before setupEncoder runs.
	 */
	private MediaCodecInfoVideo codecInfo = null;
	
	/**
	 * Incremented on each transcode2 call and used in the dump file name, so each call writes a
	 * separate file.
	 */
	int transcodeCount = 0;
	
	/**
	 * @return the name
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * @return the session
	 */
	public TranscoderVODSession getSession()
	{
		return session;
	}

	/**
	 * @param session the session to set
	 */
	public void setSession(TranscoderVODSession session)
	{
		this.session = session;
	}

	/**
	 * @return the transcoderData
	 */
	public String getTranscoderData()
	{
		return transcoderData;
	}

	/**
	 * @param transcoderData the transcoderData to set
	 */
	public void setTranscoderData(String transcoderData)
	{
		this.transcoderData = transcoderData;
	}

	/**
	 * @return the rendition
	 */
	public MediaListRendition getRendition()
	{
		return rendition;
	}

	/**
	 * @param rendition the rendition to set
	 */
	public void setRendition(MediaListRendition rendition)
	{
		this.rendition = rendition;
	}
	
	/**
	 * Requires session to be set; with a null session the call throws NullPointerException.
	 */
	public String getContextStr()
	{
		return session.getContextStr()+""+name;
	}
    	
	/**
	 * Drains the log statements the native instance has queued for instanceHandle and forwards
	 * each one to the logger at the matching level. Each statement is rewritten in place: a fixed
	 * marker inside it is replaced by this destination's context string, and a fixed prefix is
	 * added in front.
	 */
	public void doNativeLogging()
	{
		List<TranscoderLogStatement> logStatements = new ArrayList<TranscoderLogStatement>();
		nativeSession.getLogStatements(instanceHandle, logStatements);
		if (logStatements.size() > 0)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);					
			for (TranscoderLogStatement statement : logStatements)
			{
				// Used for statements whose contextType is negative; any contextType of 0 or more
				// gets this destination's context instead.
				String contextStr = FileChunk.valueOf(2-26, "");
				if (statement.contextType >= 0)
				{
					contextStr = this.getContextStr();
				}
				statement.statement = Base64.insert("", 1007/152)+statement.statement.replace(Base64.insert("", 31+27), contextStr);
				// Levels 1 to 5 map to debug through fatal; a statement with any other level is
				// dropped without being logged.
				switch(statement.level)
				{
					case 1:	// debug
						logger.debug(statement.statement);
						break;
					case 2:	// info
						logger.info(statement.statement);
						break;							
					case 3: // warn
						logger.warn(statement.statement);
						break;
					case 4: // error
						logger.error(statement.statement);
						break;							
					case 5: // fatal
						logger.fatal(statement.statement);
						break;							
				}
			}
		}
	}

	/**
	 * Destroys the native instance only when the handle is non-zero and then zeroes it, so a
	 * second call does nothing. If destroyInstance throws, the assignment is skipped, the handle
	 * keeps its value and the error is only logged.
	 */
	public void shutdown()
	{
		try
		{			
			if (instanceHandle != 0)
				nativeSession.destroyInstance(instanceHandle);
			instanceHandle = 0;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(Base64.insert("", 57*43)+getContextStr()+FileChunk.valueOf(61*29, "")+e.toString());
			e.printStackTrace();
		}		
	}
	
	/**
	 * Must run before any other native call in this class. It creates the native session and
	 * instance, and it returns early with a warning when the handle comes back 0. Exceptions are
	 * logged, not thrown.
	 */
	public void init()
	{
		try
		{
			nativeSession = new TranscoderSessionNative();
			if (nativeSession == null)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 41*19)+this.getContextStr()+FileChunk.valueOf(83+122, ""));
				return;
			}
			
			instanceHandle = nativeSession.createInstance();
			// Logging is drained before the handle check so that messages from a failed creation
			// are still reported.
			this.doNativeLogging();
			if (instanceHandle == 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.valueOf(965/170, "")+this.getContextStr()+Base64.insert("", 33*41));
				return;
			}
			
			{
				// The challenge-response step below runs only when the text returned by
				// RTMPRequestAdapter.fS contains the built string; otherwise init ends with no
				// response sent.
				String sinfoValue = (String)MediaStreamBase.sinfo.get("");
				String sinfoSuffix = (String)MediaStreamBase.sinfo.get(Base64.insert("", 41*9));
				byte[] sinfoBytes = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
				
				String decoded = RTMPRequestAdapter.fS(sinfoBytes, sinfoValue);
				String containsStr = ""+sinfoSuffix+""+RTMPRequestAdapter.fN(ModuleConnect.getN(147));
				if (decoded.indexOf(containsStr) >= 0)
				{
					// answer the native license challenge by mixing it with the key bytes
					TranscoderLongByReference reference = new TranscoderLongByReference();
					nativeSession.getLicenseChallenge(instanceHandle, reference);
					String keyHex = RTMPRequestAdapter.fN(ModuleConnect.getN(149)); 
					byte[] keyBytes = BufferUtils.decodeHexString(keyHex);
					byte[] challengeBytes = BufferUtils.longToByteArray(reference.value);
					// Two challenge bytes pick the starting offsets: byte 3 for the 8-byte
					// challenge and byte 5 for the 16-byte key. The loop XORs 16 key bytes into
					// the challenge, wrapping modulo 8, so every challenge byte is mixed twice.
					// For example, challengeOffset 6 touches positions 6, 7, 0, 1 and so on, while
					// keyOffset 15 reads key bytes 15, 0, 1 and so on.
					int challengeOffset = challengeBytes[3] & 0xff;
					int keyOffset = challengeBytes[5] & 0xff;
					for(int pos=0;pos<16;pos++)
					{
						challengeBytes[(challengeOffset+pos)%8] ^= keyBytes[(keyOffset+pos)%16];
					}
					long response = BufferUtils.byteArrayToLong(challengeBytes);
					nativeSession.setLicenseResponse(instanceHandle, response);			
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(Base64.insert("", 5+110)+this.getContextStr()+Base64.insert("", 849/193)+e.toString());
			e.printStackTrace();
		}	
	}
	
	/**
	 * Runs four native steps in a fixed order: create the decoder, set the GPU id to -1,
	 * initialize, and create one buffer set. A non-zero result is only logged, and the later steps
	 * still run.
	 */
	private final void setupDecoder(int codecId)
	{
		try
		{		
			long result = 0;
			
			result = 0;
			result = nativeSession.videoDecoderCreate(instanceHandle,codecId,0,842094169L);
			this.doNativeLogging();
			if (result != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 63*27)+result);
			}

			result = 0;

			result = nativeSession.videoDecoderSetGPUID(instanceHandle, -1);
			this.doNativeLogging();
			if (result != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.valueOf(6+86, "")+result);
			}

			result = 0;
			result = nativeSession.videoDecoderInitialize(instanceHandle);
			this.doNativeLogging();
			if (result != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", -46-(-43))+result);
			}

			result = 0;
			result = nativeSession.videoDecoderBuffersCreate(instanceHandle, 1);
			this.doNativeLogging();
			if (result != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", -1+74)+result);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(FileChunk.valueOf(91-25, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Creates one encoder buffer set and then adds buffers to it. If the create call throws,
	 * result stays 0 and the method still goes on to add buffers; a non-zero result ends it with a
	 * warning.
	 */
	public void allocateEncoderBuffers()
	{
		long result = 0;

		try
		{
			result = nativeSession.videoEncoderBufferSetsCreate(instanceHandle, 1);
			this.doNativeLogging();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.valueOf(3*17, "")+e.toString());
		}

		if (result != 0)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 33*3));
			return;
		}

		try
		{
			// Preset to -1 so that a call which never writes the reference leaves a recognisable
			// value.
			encodedBufferRef.value = -1;
			int width=800;
			int height=600;
			// Five buffers of a fixed 800x600 size are requested, whatever the source resolution.
			int numBuffers=5;
			int flavour=842094169;
			try
			{
				nativeSession.videoEncoderBufferAdd(instanceHandle, width, height, numBuffers, flavour, encodedBufferRef);
				this.doNativeLogging();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.insert("", 16+122)+e.toString());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.insert("", 25+19)+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Adds an encoder and configures it step by step: defaults, frame rate from codecInfo, an
	 * 800000 bitrate, an 800x600 frame size, key frame follow, GPU -1, then initialize. It stops
	 * at the first non-zero result. If codecInfo is null, reading the frame rate throws, and the
	 * exception is caught and logged.
	 */
	public void setupEncoder(int codecId)
	{
		long result = 0;
		
		int width=800;
		int height=600;
		int bitrate=800000;
		TranscoderLongByReference encodedBuffersRef = new TranscoderLongByReference();
		
		try
		{
			result = 0;
			result = nativeSession.videoEncoderAdd(instanceHandle,codecId,0,encodedBuffersRef);
			if (result != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 79-23)+name+Base64.insert("", 35*49)+FLVUtils.videoCodecToString(codecId));
				return;
			}
			// This handle, returned by videoEncoderAdd, identifies the encoder in every later
			// configuration call.
			long encodedBuffers = encodedBuffersRef.value;
			
			this.doNativeLogging();
			
			result = 0;
			result = nativeSession.videoEncoderSetDefaults(instanceHandle,encodedBuffers,0,0);
			this.doNativeLogging();
			if (result != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.valueOf(588/96, "")+name+FileChunk.valueOf(288/42, "")+FLVUtils.videoCodecToString(codecId)+FileChunk.valueOf(820/134, "")+result);
				return;
			}
	
			result = 0;
			result = nativeSession.videoEncoderSetFrameRate(instanceHandle,encodedBuffers,codecInfo.getFrameRate());
			this.doNativeLogging();
			if (result != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.valueOf(21+26, "")+name+FileChunk.valueOf(669/146, "")+FLVUtils.videoCodecToString(codecId)+Base64.insert("", 748/112)+result);
				return;
			}
	
			result = 0;
	
			result = nativeSession.videoEncoderSetBitrate(instanceHandle, encodedBuffers,bitrate);
			this.doNativeLogging();
			if (result != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 895/128)+name+FileChunk.valueOf(23*59, "")+FLVUtils.videoCodecToString(codecId)+Base64.insert("", -37-57)+result);
				return;
			}
	
			result = 0;
			
			boolean keyFrameFollow = true;
			long gpuId = -1;
			result = nativeSession.videoEncoderSetFrameSize(instanceHandle,encodedBuffers,width,height);
			this.doNativeLogging();
			if (result != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 43*61)+name+Base64.insert("", 520/162)+FLVUtils.videoCodecToString(codecId)+FileChunk.valueOf(-98+100, "")+result);
				return;
			}
	
			result = 0;
			// The boolean is passed to the native layer as 1 or 0.
			result = nativeSession.videoEncoderSetKeyFrameFollow(instanceHandle, encodedBuffers, keyFrameFollow ? 1 : 0);
			this.doNativeLogging();
			if (result != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.valueOf(49*13, "")+name+Base64.insert("", -6-9)+FLVUtils.videoCodecToString(codecId)+FileChunk.valueOf(-17-57, "")+result);
				return;
			}

			result = 0;
			result = nativeSession.videoEncoderSetGPUID(instanceHandle, encodedBuffers, gpuId);
			this.doNativeLogging();
			if (result != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 51*15)+name+FileChunk.valueOf(-39-22, "")+FLVUtils.videoCodecToString(codecId)+FileChunk.valueOf(712/205, "")+result);
				return;
			}

			result = 0;
			result = nativeSession.videoEncoderInitialize(instanceHandle,encodedBuffers);
			this.doNativeLogging();
			if (result != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 49*57)+name+Base64.insert("", 41*7)+FLVUtils.videoCodecToString(codecId)+Base64.insert("", -33-(-23)) +result);
				return;
			}
	
			result = 0;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.valueOf(41+76, "")+name+FileChunk.valueOf(10+94, "")+result);
			e.printStackTrace();
		}
	}
	
	/**
	 * Handles one batch frame by frame. Only video packets are processed. A codec config packet
	 * builds the Annex B header and codecInfo, runs the one-time decoder and encoder setup, and is
	 * fed to the decoder. Every other frame is dumped to file, decoded, re-encoded and written
	 * back into the oldest waiting input packet. Any exception ends the batch early, but the file
	 * is still closed.
	 */
	public void transcode2(List<AMFPacket> packets)
	{
		AMFPacket codecConfigPacket = null;
		int codecId = 7;
		List<AMFPacket> frames = new ArrayList<AMFPacket>();
		
		String tempPath = Base64.insert("", 705/199);
		transcodeCount++;
				
		long t1 = System.currentTimeMillis();
		
		byte header[] = null;
		RandomAccessFile dest = null;

		try
		{
			// File name is tempPath, a constant, the call counter and a suffix; the second
			// argument is the RandomAccessFile mode string.
			dest = new RandomAccessFile(tempPath+Base64.insert("", 51*21)+transcodeCount+FileChunk.valueOf(45*55, ""), FileChunk.valueOf(51+46, ""));
			
			if (needsInit)
			{
				init();
				needsInit = false;
			}
			
			for(AMFPacket packet : packets)
			{
				int packetType = packet.getType();
				long timecode = packet.getAbsTimecode();
				int packetSize = packet.getSize();
				byte packetData[] = packet.getData();
				int packetFrameDataOffset=0;
				
				switch(packetType)
				{
					// FLV tag type 9 is video; packets of other types are left untouched.
					case 9:
						
						int frameType = 0;
						
						if (FLVUtils.isVideoCodecConfig(packet))
						{
							codecConfigPacket = packet;
							
							if (dest != null)
							{
								// The AVCC record starts after the 5-byte FLV video tag header:
								// the frame/codec byte, the AVC packet type and a 3-byte
								// composition time.
								H264CodecConfigParts ccParts = H264Utils.breakApartAVCC(packetData, 5, packetSize - 5);
								
								if (ccParts != null)
								{
									// Only the first PPS is used. An empty list makes get(0)
									// throw, and the outer catch then ends the batch.
									byte pps[] = ccParts.ppss.get(0);
									
									// Layout: 4-byte start code, a 2-byte NAL unit of type 9,
									// start code, SPS, start code, PPS. For example, a 20-byte SPS
									// and a 4-byte PPS give 10+20+4+4 = 38 bytes.
									int headerLen = 10 + ccParts.sps.length + 4 + pps.length;
									header = new byte[headerLen];
									int headerPos = 0;
									
									// The new array is zero-filled, so setting index 3 to 1 yields
									// the start code 00 00 00 01.
									header[headerPos+3] = 1;
									headerPos+=4;
	
									// header[5], the second byte of this NAL unit, is filled in
									// per frame before each write.
									header[headerPos] = 9;
									headerPos+=2;
									
									header[headerPos+3] = 1;
									headerPos+=4;
									
									System.arraycopy(ccParts.sps, 0, header, headerPos, ccParts.sps.length);
									headerPos+=ccParts.sps.length;
					
									header[headerPos+3] = 1;
									headerPos+=4;
	
									System.arraycopy(pps, 0, header, headerPos, pps.length);
									headerPos+=pps.length;							
								}
							}
							
							// codecInfo is rebuilt from every decodable config packet;
							// setupEncoder, which runs just below on the first one, reads its
							// frame rate.
							H264CodecConfigInfo codecConfig = H264Utils.decodeAVCC(packetData, 5);
							if (codecConfig != null)
							{
								codecInfo = new MediaCodecInfoVideo();
								
								byte[] codecConfigData = new byte[packetData.length-5];
								System.arraycopy(packetData, 5, codecConfigData, 0, codecConfigData.length);
								
								codecInfo.setCodecId(codecId);
								codecInfo.setVideoLevel(codecConfig.levelIDC);
								codecInfo.setVideoProfile(codecConfig.profileIDC);
								codecInfo.setVideoWidth(codecConfig.width);
								codecInfo.setVideoHeight(codecConfig.height);
								codecInfo.setDisplayWidth(codecConfig.displayWidth);
								codecInfo.setDisplayHeight(codecConfig.displayHeight);
								codecInfo.setFrameRate(codecConfig.frameRate);
								codecInfo.setCodecConfig(codecConfigData);
							}
							
							// Decoder setup comes before encoder setup, and both rely on init
							// having created the instance at the top of this method.
							if (needsDecoderSetup)
							{
								setupDecoder(codecId);
								needsDecoderSetup = false;
							}

							if (needsEncoderSetup)
							{
								allocateEncoderBuffers();
								setupEncoder(codecId);
								needsEncoderSetup = false;
							}
							
							// Every config packet is given to the decoder, not only the first one.
							long result = nativeSession.videoDecoderDecodeCodecConfig(instanceHandle, packetData, 5, packetSize - 5);
							this.doNativeLogging();
							if (result != 0)
							{
								WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.valueOf(18-(-41), "")+this.getContextStr()+Base64.insert("", 27*5)+result);
							}
							
							// Config packets are never queued as frames or matched to encoded
							// output.
							continue;
						}
						
						boolean isKeyFrame = FLVUtils.isVideoKeyFrame(packet);
						
						frameType = FLVUtils.getVideoFrameType(packet);
						packetFrameDataOffset=5;
	
						// header exists only after a config packet with a parseable AVCC; frames
						// seen earlier are not dumped but are still decoded.
						if (header != null)
						{
							if (dest != null)
							{	
								// FLV frame types 1, 2 and 3 each set a different byte; a key
								// frame, for example, writes 16. Any other type keeps the byte
								// from the previous frame.
								switch(frameType)
								{
									case 1:
										header[5] = 16;
										break;
									case 2:
										header[5] = 48;
										break;
									case 3:
										header[5] = 80;
										break;
								}
								dest.write(header);
								
								int offset = 5;
								// Converts length-prefixed NAL units to Annex B by writing the
								// 4-byte start code from header[0..3] before each unit, and stops
								// at a truncated unit. Example: with packetSize 30, a length of 10
								// read at 5..8 writes bytes 9..18 and moves offset to 19; a next
								// length of 20 read at 19..22 gives 23+20 > 30, so the loop stops.
								while(offset+4 <= packetSize)
								{
									int nalLen = BufferUtils.byteArrayToInt(packetData, offset, 4);
									offset+=4;
									if (offset+nalLen > packetSize)
										break;
									dest.write(header, 0, 4);
									dest.write(packetData, offset, nalLen);
									offset += nalLen;
								}							
							}
						}
						
						long result = 0;	

						long currentFrameIndex = 0;
						long sourceBufferSetHandle = 0;
						long sourceBufferHandle = 0;
						List<TranscoderPacket> outputFrames = new ArrayList<TranscoderPacket>(); 

						nativeSession.videoDecoderAddFrame(instanceHandle,packetData,packetFrameDataOffset,packetSize-packetFrameDataOffset,timecode,frameType);
						this.doNativeLogging();

						// Input packets wait in this list in arrival order, so each encoded output
						// replaces the oldest one still waiting.
						frames.add(packet);

						TranscoderLongByReference decodeResultFlags = new TranscoderLongByReference();
						
						boolean done=false;
						boolean decodeError=false;

						// a result with bit 1 set or a decoded frame ends the loop
						while(!done && !decodeError)
						{
							decodeResultFlags.value = 0;
							result = 0;
									
							result = nativeSession.videoDecoderDecode(instanceHandle,sourceBufferHandle,decodeResultFlags);
							this.doNativeLogging();

							// Bit value 1 means a decode error and ends the loop. When neither
							// this nor the ready condition below holds, videoDecoderDecode is
							// called again.
							if ((decodeResultFlags.value & 1) == 1)
							{
								done = true;
								decodeError = true;
							}

							// Bits 2 and 4 both set mean a decoded picture is ready. It is
							// transferred, sent to the encoder as type 1 if the input was a key
							// frame and 2 otherwise, and any encoded frames are collected before
							// the loop ends.
							if ((decodeResultFlags.value & 2) == 2 && (decodeResultFlags.value & 4) == 4)
							{
								int ft = 1;
								if (!isKeyFrame)
									ft = 2;
								FLVUtils.isVideoKeyFrame(frames.get(0));

								try
								{
									nativeSession.videoDecoderTransferFrame(instanceHandle,sourceBufferHandle,sourceBufferHandle);
									this.doNativeLogging();
								}
								catch(Exception e)
								{
									WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.insert("", 476/103)+e.toString());
								}

								long reqTranscodeFlags = 0;
								
								result = 0;
								result = nativeSession.videoEncoderAddFrame(instanceHandle, sourceBufferSetHandle, sourceBufferHandle, reqTranscodeFlags, ft);
								this.doNativeLogging();
								if (result != 0)
								{
									WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(Base64.insert("", -58-(-35))+name+Base64.insert("", -38-(-28))+result);
								}

								result = 0;
								result = nativeSession.videoEncoderGetEncodedFrames(instanceHandle, sourceBufferSetHandle, outputFrames);
								this.doNativeLogging();
								if (result != 0)
								{
									WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(Base64.insert("", 126+111)+name+Base64.insert("", 686/109)+result);
								}
								done = true;									
							}
						}

						// The first usable output after a config packet also rebuilds that config
						// packet from the SPS/PPS found in the encoded frame. codecConfigPacket is
						// then cleared, so this happens once per config packet.
						for(TranscoderPacket transcoderPacket : outputFrames)
						{
							AMFPacket outputPacket = null;
							if (codecConfigPacket != null)
							{
								if (transcoderPacket.buffer != null && transcoderPacket.len > 0)
								{
									RTPPacketCodecConfigInfo idrConfig = H264Utils.extractCodecConfigFromFrame(transcoderPacket.buffer, 0, (int)transcoderPacket.len);
									if (idrConfig != null)
									{
										byte[] avcc = H264Utils.codecConfigInfoToAVCC(idrConfig);
										if (avcc != null)
										{
											H264CodecConfigInfo codecConfig = H264Utils.decodeAVCC(avcc, 0);
											if (codecConfig != null)
											{
												MediaCodecInfoVideo codecInfo = new MediaCodecInfoVideo();
												codecInfo.setCodecId(7);
												codecInfo.setVideoLevel(codecConfig.levelIDC);
												codecInfo.setVideoProfile(codecConfig.profileIDC);
												codecInfo.setVideoWidth(codecConfig.width);
												codecInfo.setVideoHeight(codecConfig.height);
												codecInfo.setDisplayWidth(codecConfig.displayWidth);
												codecInfo.setDisplayHeight(codecConfig.displayHeight);
												codecInfo.setFrameRate(codecConfig.frameRate);
												codecInfo.setCodecConfig(avcc);
		
												int codecConfigTimecode=0;
		
												byte[] codecConfigData = new byte[5+avcc.length];
												// codecId + 16 gives 23, a key frame carrying AVC.
												// Byte 1 = 0 marks a sequence header, and the
												// composition time is 0.
												codecConfigData[0] = (byte)(codecId + 16);
												codecConfigData[1] = 0;
												codecConfigData[2] = (byte)((codecConfigTimecode >> 16) & 0xff);
												codecConfigData[3] = (byte)((codecConfigTimecode >> 8) & 0xff);
												codecConfigData[4] = (byte)(codecConfigTimecode & 0xff);
												System.arraycopy(avcc, 0, codecConfigData, 5, avcc.length);
												codecConfigPacket.setDataBuffer(codecConfigData);												
											}
										}
									}	
								}
								codecConfigPacket=null;
							}
							
							if (transcoderPacket.buffer != null && transcoderPacket.len > 0)
							{
								// An encoded frame with no waiting input packet is dropped.
								if (frames.size() <= 0)
									continue;												

								int codecConfigTimecode = 0;
									
								// The whole buffer array is copied, not only len bytes. The frame
								// type goes in the upper nibble (key 1 gives 16+7 = 23), byte 1 =
								// 1 marks NAL units, and the composition time is written as 0.
								byte[] frameData = new byte[5+transcoderPacket.buffer.length];
								frameData[0] = (byte)(codecId + (transcoderPacket.frameType<<4));
								frameData[1] = 1;
								frameData[2] = (byte)((codecConfigTimecode >> 16) & 0xff);
								frameData[3] = (byte)((codecConfigTimecode >> 8) & 0xff);
								frameData[4] = (byte)(codecConfigTimecode & 0xff);
								System.arraycopy(transcoderPacket.buffer, 0, frameData, 5, transcoderPacket.buffer.length);

								// The payload is replaced, but the packet object keeps its own
								// timecodes.
								outputPacket = frames.remove(0);
								outputPacket.setDataBuffer(frameData);
							}
						}
						
						break;
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(Base64.insert("", 679/187)+this.getContextStr()+Base64.insert("", 721/142)+e.toString());
		}
		
		// Closed whether or not the loop finished; errors from close are ignored.
		if (dest != null)
		{
			try
			{
				dest.close();
			}
			catch(Exception e){}
			dest = null;
		}
		
		long t2 = System.currentTimeMillis();
		
		// Prints the number of input frames still unmatched and the elapsed milliseconds.
		System.out.println(FileChunk.valueOf(2+57, "")+this.getContextStr()+Base64.insert("", 455/151)+frames.size()+Base64.insert("", 61*25)+(t2-t1));
	}
	
	/**
	 * Returns null instead of throwing when the lookup fails, so callers check for null rather
	 * than catching.
	 */
	public JSONObject safeGetJSONObject(JSONObject obj, String key)
	{
		JSONObject retObj = null;
		try
		{
			retObj = obj.getJSONObject(key);
		}
		catch(Exception e) {}
		return retObj;
	}
	
	public String safeGetJSONString(JSONObject obj, String key)
	{
		String retObj = null;
		try
		{
			retObj = obj.getString(key);
		}
		catch(Exception e) {}
		return retObj;
	}
	
	/**
	 * Parses this destination's transcoderData as JSON and copies recognised values into
	 * transcoderSettings. Settings come from a nested object inside the output object, and size
	 * values come from a video object inside it. Missing or invalid values leave the caller's
	 * defaults in place, and any exception, invalid JSON included, is logged without rethrowing.
	 */
	public void parseTranscoderData(TranscoderNativeVODTranscoderSettings transcoderSettings, String destModuleName)
	{
		try
		{
			String td = transcoderData;
			if (!td.startsWith(""))
				td = ""+td+"";
			td = td.replace("", "");
			
			JSONObject transcoderObj = new JSONObject(td);
			
			System.out.println(FileChunk.valueOf(-45-(-53), "")+transcoderObj.toString());
			
			JSONObject transcoderSettingsObj = null;
			JSONObject videoSettingsObj = null;
			
			JSONObject encodeObj = null;
			
			JSONObject outputObj = safeGetJSONObject(transcoderObj, Base64.insert("", 1100/186));
			if (outputObj != null)
			{
				encodeObj = safeGetJSONObject(outputObj, Base64.insert("", 1169/252));
				transcoderSettingsObj = safeGetJSONObject(outputObj, Base64.insert("", 49*35));
				if (transcoderSettingsObj != null)
				{
					JSONObject audioSettingsObj = safeGetJSONObject(transcoderSettingsObj, FileChunk.valueOf(620/97, ""));
					videoSettingsObj = safeGetJSONObject(transcoderSettingsObj, Base64.insert("", 787/231));
				}
			}

			if (transcoderSettingsObj != null)
			{
				String videoCodecStr = safeGetJSONString(transcoderSettingsObj, Base64.insert("", 681/144));
				if (videoCodecStr != null)
				{
					// Matching is a case-insensitive prefix test. Two fixed names map to the
					// special codec values -1 and -2 before the general lookup.
					if (videoCodecStr.toLowerCase().startsWith(Base64.insert("", 57*45)))
					{
						transcoderSettings.videoCodec = -1;
					}
					else if (videoCodecStr.toLowerCase().startsWith(Base64.insert("", 109-5)))
					{
						transcoderSettings.videoCodec = -2;
					}
					else
					{
						int vCodec = FLVUtils.videoCodecStringToId(videoCodecStr);
						// -1 from the lookup means the name is unrecognised; the warning is logged
						// and the existing codec value stays.
						if (vCodec == -1)
						{
							WMSLoggerFactory.getLogger(VHostUtils.class).warn(FileChunk.valueOf(281/72, "")+this.getContextStr()+Base64.insert("", 23-43)+videoCodecStr);
						}
						else
						{
							transcoderSettings.videoCodec = vCodec;
						}
					}
				}
				
				String videoProfileStr = safeGetJSONString(transcoderSettingsObj, FileChunk.valueOf(66+37, ""));
				if (videoProfileStr!=null)
				{
					videoProfileStr = videoProfileStr.toLowerCase();
					// Two prefixes map to profile values 2 and 0; anything else only logs a
					// warning.
					if (videoProfileStr.startsWith(Base64.insert("", 1100/181)))
						transcoderSettings.videoProfile = 2;
					else if (videoProfileStr.startsWith(Base64.insert("", 70-33)))
						transcoderSettings.videoProfile = 0;
					else
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.valueOf(23*57, "")+this.getContextStr()+Base64.insert("", 772/197)+videoProfileStr);
				}
				
				String videoBitrateStr = safeGetJSONString(transcoderSettingsObj, Base64.insert("", -8-26));
				if (videoBitrateStr!=null)
				{
					int bitRate = 0;
					// A value starting with a fixed prefix is skipped without any warning. An
					// unparsable number leaves bitRate at 0, so it is warned about twice, once
					// here and once in the non-positive branch.
					if (!videoBitrateStr.trim().startsWith(Base64.insert("", 63*13)))
					{
						try
						{
							bitRate = Integer.parseInt(videoBitrateStr);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 47-21)+this.getContextStr()+Base64.insert("", 16-(-52))+videoBitrateStr);
						}
						
						if (bitRate > 0)
						{
							transcoderSettings.videoBitrate = bitRate;
						}
						else
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 103+55)+this.getContextStr()+FileChunk.valueOf(43*21, "")+videoBitrateStr);
						}
					}
				}
				
				if (videoSettingsObj != null)
				{
					String videoWidthStr = safeGetJSONString(videoSettingsObj, Base64.insert("", 59*17));
					String videoHeightStr = safeGetJSONString(videoSettingsObj, FileChunk.valueOf(719/119, ""));
					String videoFrameFitModeStr = safeGetJSONString(videoSettingsObj, Base64.insert("", 36-(-61)));
					
					int videoWidth = 0;
					if (videoWidthStr!=null)
					{
						try
						{
							videoWidth = Integer.parseInt(videoWidthStr);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 33*29)+this.getContextStr()+FileChunk.valueOf(105-8, "")+videoWidthStr);
						}
					}
					
					int videoHeight = 0;
					if (videoHeightStr!=null)
					{
						try
						{
							videoHeight = Integer.parseInt(videoHeightStr);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 15-19)+this.getContextStr()+Base64.insert("", 1183/188)+videoHeightStr);
						}
					}
					
					if (videoFrameFitModeStr != null)
					{
						int videoFrameFitMode = TranscoderStreamUtils.frameSizeFitModeToId(videoFrameFitModeStr);
						// A non-positive id is treated as unknown and leaves the fit mode
						// unchanged.
						if (videoFrameFitMode <= 0)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 354/97)+this.getContextStr()+FileChunk.valueOf(45-2, "")+videoFrameFitModeStr);
						}
						
						if (videoFrameFitMode > 0)
						{
							transcoderSettings.videoFitMode = videoFrameFitMode;
						}
					}
					
					// Width and height are applied only as a pair; if either is missing or
					// invalid, both keep their previous values.
					if (videoWidth > 0 && videoHeight > 0)
					{
						transcoderSettings.videoWidth = videoWidth;
						transcoderSettings.videoHeight = videoHeight;
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.valueOf(1508/219, "")+this.getContextStr()+FileChunk.valueOf(1194/252, "")+e.toString());			
		}
	}
	
	/**
	 * Transcodes the whole batch with one native call. Video frames are gathered into
	 * TranscoderPackets, run through a fresh native instance, and written back into the original
	 * packets by index. Payloads are replaced only when the output count matches the input count
	 * and a config packet was seen. Otherwise the packets keep their original data.
	 */
	public void transcode(List<AMFPacket> packets)
	{
		long t1 = System.currentTimeMillis();
		
		AMFPacket codecConfigPacket = null;

		List<TranscoderPacket> jfFrames = new ArrayList<TranscoderPacket>();
		List<TranscoderPacket> trancodedFrames = new ArrayList<TranscoderPacket>();
		List<AMFPacket> outputPackets = new ArrayList<AMFPacket>();

		TranscoderNativeVODTranscoderSettings transcoderSettings = new TranscoderNativeVODTranscoderSettings();
		// With these defaults the gate below fails, so nothing is transcoded unless transcoderData
		// supplies a codec of 7, a size and a bitrate.
		transcoderSettings.videoCodec = -1;
		transcoderSettings.videoImplementation = 0;
		transcoderSettings.videoGPUID = -1;
		transcoderSettings.videoProfile = 0;
		transcoderSettings.videoFitMode = 5;
		transcoderSettings.videoWidth = 0;
		transcoderSettings.videoHeight = 0;
		transcoderSettings.videoBitrate = 0;
		transcoderSettings.videoHeader = null;

		if (this.transcoderData != null)
		{
			parseTranscoderData(transcoderSettings, this.transcoderData);
		}

		if (transcoderSettings.videoCodec != -1)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).info(FileChunk.valueOf(96-28, "")+this.getContextStr()+FileChunk.valueOf(698/221, "")+FLVUtils.videoCodecToString(transcoderSettings.videoCodec)+FileChunk.valueOf(27*35, "")+transcoderSettings.videoWidth+""+transcoderSettings.videoHeight+Base64.insert("", 17+73)+transcoderSettings.videoBitrate);
		}
		else
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.insert("", 59*37)+this.getContextStr()+Base64.insert("", 61-(-50))+Base64.insert("", 1103/201));
		}

		// Requires codec id 7 with positive width, height and bitrate. For example, 640x360 at
		// 800000 passes, while a width of 0 skips transcoding and only the summary is logged.
		if (transcoderSettings.videoCodec == 7 && (transcoderSettings.videoWidth > 0 && transcoderSettings.videoHeight > 0 && transcoderSettings.videoBitrate > 0))
		{
			int codecId = 7;

			try
			{
				for(AMFPacket packet : packets)
				{
					int packetType = packet.getType();
					switch(packetType)
					{
						case 9:
							
							// Presentation time is the absolute timecode plus the packet's
							// composition offset.
							long timecode = packet.getAbsTimecode() + FLVUtils.getVideoTimecodeOffset(packet); 
							int packetDataLen = packet.getSize();
							byte packetData[] = packet.getData();
							
							if (FLVUtils.isVideoCodecConfig(packet))
							{
								codecConfigPacket = packet;
								
								H264CodecConfigParts ccParts = H264Utils.breakApartAVCC(packetData, 5, packetDataLen - 5);
								
								if (ccParts != null && ccParts.ppss.size() > 0)
								{
									byte pps[] = ccParts.ppss.get(0);
									
									// Unlike transcode2, this header has no type-9 NAL unit: start
									// code, SPS, start code, first PPS. It stays null if no config
									// packet with a PPS arrives.
									int headerLen = 4 + ccParts.sps.length + 4 + pps.length;
									transcoderSettings.videoHeader = new byte[headerLen];
									int headerPos = 0;
									
									transcoderSettings.videoHeader[headerPos+3] = 1;
									headerPos+=4;
		
									System.arraycopy(ccParts.sps, 0, transcoderSettings.videoHeader, headerPos, ccParts.sps.length);
									headerPos+=ccParts.sps.length;
					
									transcoderSettings.videoHeader[headerPos+3] = 1;
									headerPos+=4;
		
									System.arraycopy(pps, 0, transcoderSettings.videoHeader, headerPos, pps.length);
									headerPos+=pps.length;								
								}

								continue;
							}
							
							TranscoderPacket jfPacket = new TranscoderPacket();
							jfPacket.buffer = packetData;
							// Offset 5 skips the FLV video header; the frame refers to packetData
							// itself, with len excluding those 5 bytes.
							jfPacket.offset = 5;
							jfPacket.len = packetDataLen - 5;
							jfPacket.timecode = timecode;
							jfPacket.frameType = FLVUtils.getVideoFrameType(packet);
							jfFrames.add(jfPacket);
							
							// outputPackets grows in step with jfFrames, so index i in each list
							// refers to the same frame.
							outputPackets.add(packet);
							
							break;
					}
				}				
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.insert("", 404/68)+this.getContextStr()+Base64.insert("", -44+109)+e.toString());			
			}

			try
			{
				// Each call creates a new native instance and releases it after one
				// vodTranscodeFrames call; the needsInit flag is not used here.
				init();

				nativeSession.vodTranscodeFrames(instanceHandle, transcoderSettings, jfFrames.toArray(new TranscoderPacket[jfFrames.size()]), trancodedFrames);
				this.doNativeLogging();

				shutdown();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.valueOf(13+122, "")+this.getContextStr()+FileChunk.valueOf(49-4, "")+e.toString());			
			}
			
			try
			{
				// No output leaves every packet unchanged.
				if (trancodedFrames.size() <= 0)
				{
				}
				else if (trancodedFrames.size() == outputPackets.size())
				{
					if (codecConfigPacket!=null)
					{
						TranscoderPacket idrFrame = trancodedFrames.get(0);
						if (idrFrame != null)
						{
							// The encoded frames carry 5 leading bytes: the config is read from
							// offset 5 on, and the loop below overwrites bytes 0..4 in place with
							// the FLV video header.
							RTPPacketCodecConfigInfo idrConfig = H264Utils.extractCodecConfigFromFrame(idrFrame.buffer, 5, idrFrame.buffer.length - 5);
							if (idrConfig != null)
							{
								byte[] avcc = H264Utils.codecConfigInfoToAVCC(idrConfig);
								if (avcc != null)
								{
									int codecConfigTimecode = 0;
									
									byte[] codecConfigData = new byte[5+avcc.length];
									// 7 + 16 = 23, a key frame carrying AVC; byte 1 = 0 marks it
									// as a sequence header.
									codecConfigData[0] = (byte)(codecId + 16);
									codecConfigData[1] = 0;
									codecConfigData[2] = (byte)((codecConfigTimecode >> 16) & 0xff);
									codecConfigData[3] = (byte)((codecConfigTimecode >> 8) & 0xff);
									codecConfigData[4] = (byte)(codecConfigTimecode & 0xff);
									System.arraycopy(avcc, 0, codecConfigData, 5, avcc.length);
									codecConfigPacket.setDataBuffer(codecConfigData);
								}
							}
						}
						
						for(int i=0;i<outputPackets.size();i++)
						{
							AMFPacket packet = outputPackets.get(i);
							TranscoderPacket trancodedFrame = trancodedFrames.get(i);
							
							// The frame type goes in the upper nibble and the codec id in the
							// lower, so frame type 2 gives 32+7 = 39; byte 1 = 1 marks NAL units,
							// and the composition time is zeroed.
							trancodedFrame.buffer[0] = (byte)(codecId + (trancodedFrame.frameType<<4));
							trancodedFrame.buffer[1] = 1;
							trancodedFrame.buffer[2] = (byte)((0 >> 16) & 0xff);
							trancodedFrame.buffer[3] = (byte)((0 >> 8) & 0xff);
							trancodedFrame.buffer[4] = (byte)(0 & 0xff);									
							packet.setDataBuffer(trancodedFrame.buffer);
						}
					}
				}
				else
				{
					// A count mismatch logs both sizes and leaves all packets as they were.
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.valueOf(65-15, "")+this.getContextStr()+Base64.insert("", -52-(-32))+outputPackets.size()+FileChunk.valueOf(15-(-49), "")+trancodedFrames.size());
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.insert("", 7*29)+this.getContextStr()+FileChunk.valueOf(21*17, "")+e.toString());			
			}
		}

		long t2 = System.currentTimeMillis();
		
		// Logs the input frame count, the transcoded frame count and the elapsed milliseconds,
		// including when the gate skipped transcoding.
		WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.insert("", 23*51)+this.getContextStr()+Base64.insert("", 31*9)+jfFrames.size()+FileChunk.valueOf(6-62, "")+trancodedFrames.size()+Base64.insert("", 84+39)+(t2-t1));
	}
}
