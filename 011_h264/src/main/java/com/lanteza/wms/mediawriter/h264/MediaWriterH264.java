/*
 * Records a stream's audio, video and data packets into a QuickTime/MP4 file, one batch per call.
 * writePackets passes each batch to writePacketsInternal and then empties the caller's lists. On
 * the init call the output is prepared: the stream properties are read once, a leftover temporary
 * file is removed, and an existing output file is either loaded for appending, versioned or
 * deleted. Codec details are taken once from the first audio, video and data packets into tracks
 * of a shared QTWriterContext, which also holds the temporary-file handle. Packets are then
 * interleaved by timecode and added to their track with times relative to the first written
 * packet; on the stop call the context is flushed, the moov atom is written and the application is
 * notified once.
 */
package com.lanteza.wms.mediawriter.h264;

import com.lanteza.io.FileChunk;
import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.util.MediaUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContext;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrackCodecConfig;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterItem;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Media writer for QT (MP4) files
 */
public class MediaWriterH264 implements IMediaWriter
{
	/**
	 * Set by setParent and used without a null check when a batch is written, so it must be set
	 * before the first writePackets call; it supplies the output file, properties, append flag and
	 * application.
	 */
	private IMediaStream stream = null;
	private MediaWriterItem mediaWriterItem = null;

	/**
	 * Filled by putMetaData and exposed through the getter and setter.
	 */
	private Map extraMetadata = new HashMap();
	/**
	 * When true, an existing output file that is not appended to is versioned through
	 * FileUtils.versionFile rather than deleted.
	 */
	private boolean versionFile = false;

	/**
	 * Each flag stays true until codec details for that kind have been taken; audio and video
	 * clear only once a first packet with bytes arrives, and data clears once a data track exists.
	 */
	private boolean needAudioInfo = true;
	private boolean needVideoInfo = true;
	private boolean needDataInfo = true;

	/**
	 * The audio and video flags force the first written sample of that kind to time 0; the data
	 * flag writes one info packet at time 0 before the first data packet.
	 */
	private boolean resetAudioTimecode = true;
	private boolean resetVideoTimecode = true;
	private boolean resetDataTimecode = true;

	/**
	 * Audio codec comes from the high nibble of the first packet byte, video codec from the low
	 * nibble.
	 */
	private int audioCodecType = -1;
	private int videoCodecType = -1;

	/**
	 * Bytes of each FLV tag body skipped before the sample payload: audio becomes 2 for AAC, video
	 * 5 for H.264, otherwise 1.
	 */
	private int videoHeaderSize = 1;
	private int audioHeaderSize = 1;

	private int unusedCounter = 1;
	
	/**
	 * Shared with QTWriterUtils for the whole recording; holds the tracks, output path,
	 * temporary-file handle and appended duration.
	 */
	private QTWriterContext context = new QTWriterContext();
	private QTWriterContextTrack audioTrack = null;
	private QTWriterContextTrack videoTrack = null;
	private QTWriterContextTrack dataTrack = null;

	/**
	 * Passed to FLVUtils.interleavePackets on every call and kept between calls.
	 */
	private long[] interleaveTimes = new long[3];
	/**
	 * True means the unsupported-codec warning has not been logged yet; it is cleared after the
	 * first warning so it appears once.
	 */
	private boolean warnedAudioCodec = true;
	private boolean warnedVideoCodec = true;

	/**
	 * waitForVideoKeyFrame is the setting; skipUntilKeyFrame drops audio until the first video key
	 * frame; keyFrameFound ends the wait.
	 */
	private boolean waitForVideoKeyFrame = false;
	private boolean skipUntilKeyFrame = false;
	private boolean keyFrameFound = false;

	/**
	 * Absolute timecode of the first written packet; every later packet is written at its absolute
	 * time minus this. Example: first packet at 5000 gives 0, a packet at 5040 gives 40.
	 */
	private long firstTimecode = 0;
	private boolean timecodeStarted = false;

	private double unusedDouble = 0.0;
	/**
	 * Largest relative packet time written so far, in milliseconds.
	 */
	private long duration = 0;
	
	/**
	 * Guards the extra info-level logging; nothing in this class sets it.
	 */
	private boolean debugLogging = false;

	/**
	 * Duration of the content already in the file when appending; added to cue point timecodes.
	 */
	private long appendDurationMillis = 0;
	private boolean recordData = true;
	private boolean recordOnMetaData = false;

	/**
	 * Reset to true on every init and cleared after the application is notified, so the
	 * notification fires once per recording.
	 */
	protected boolean notifyWriteComplete = true;

	/**
	 * True until the stream properties have been read; the first writePacketsInternal call reads
	 * them and clears it.
	 */
	private boolean propertiesLoaded = true;

	public MediaWriterH264()
	{
		if(debugLogging)
			WMSLoggerFactory.getLogger(null).info(FileChunk.valueOf(-25 + 35, ""));
	}
		
	public void setMediaWriterItem(MediaWriterItem mediaWriterItem)
	{
		if(debugLogging)
			WMSLoggerFactory.getLogger(null).info(Base64.insert("", 55 - -56)+getLogClientId()+Base64.insert("", 15 * 29)+mediaWriterItem);
		
		this.mediaWriterItem = mediaWriterItem;
	}


	public void setParent(IMediaStream stream)
	{
		this.stream = stream;
		
		if(debugLogging)
			WMSLoggerFactory.getLogger(null).info(FileChunk.valueOf(52 + 29, "")+getLogClientId()+Base64.insert("", 740 / 168)+stream);
	}


	/**
	 * Delegates the batch and then clears every list so the caller can reuse them empty;
	 * amfPackets may be null.
	 */
	public void writePackets(List audioPackets, List videoPackets, List dataPackets, List audioTimecodes, List videoTimecodes, List dataTimecodes, List amfPackets, boolean init, boolean isStop)
	{
		if(debugLogging)
			WMSLoggerFactory.getLogger(null).info(FileChunk.valueOf(96 - 38, "")+getLogClientId()+Base64.insert("", 53 - -2)+init+Base64.insert("", 5 * 27)+init);

		writePacketsInternal(audioPackets, videoPackets, dataPackets, audioTimecodes, videoTimecodes, dataTimecodes, amfPackets, init, isStop);

		audioPackets.clear();
		videoPackets.clear();
		dataPackets.clear();
		
		audioTimecodes.clear();
		videoTimecodes.clear();
		dataTimecodes.clear();
	
		if(amfPackets != null)
			amfPackets.clear();
	}

	/**
	 * Returns the stream client's id as text, or a fixed default when the stream or its client is
	 * null.
	 */
	private final String getLogClientId()
	{
		String clientId = Base64.insert("", 419 / 101);
		
		if(stream != null)
		{
			IClient client = stream.getClient();

			if(client != null)
				clientId = client.getClientId() + "";
		}
		return clientId;
	}

	public void writePacketsInternal(List<ByteBuffer> audioPackets, List<ByteBuffer> videoPackets, List<ByteBuffer> dataPackets, List<Long> audioTimecodes, List<Long> videoTimecodes, List<Long> dataTimecodes, List amfPackets, boolean init, boolean isStop)
	{
		if(debugLogging)
			WMSLoggerFactory.getLogger(null).info(FileChunk.valueOf(27 - -6, "")+getLogClientId()+FileChunk.valueOf(31 * 45, "")+init+FileChunk.valueOf(305 / 76, "")+init+Base64.insert("", 2 + 90)+stream.isAppend());
		
		WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(FileChunk.valueOf(-25 - 59, "")+init+FileChunk.valueOf(364 / 69, "")+isStop+FileChunk.valueOf(31 * 41, "")+audioPackets.size()+FileChunk.valueOf(17 - 45, "")+videoPackets.size()+FileChunk.valueOf(25 * 41, "")+dataPackets.size());

		// The temporary file's path is the output path with a fixed suffix appended.
		File outFile = stream.getStreamFileForWrite();
		File tmpFile = new File(outFile.getAbsolutePath()+FileChunk.valueOf(320 / 59, ""));
		
		if(propertiesLoaded) {
			if(stream != null) {
				// These property values override anything set through setRecordData and
				// setRecordOnMetaData before the first call.
				WMSProperties props = stream.getProperties();
				recordData = props.getPropertyBoolean(FileChunk.valueOf(15 * 39, ""), recordData);
				recordOnMetaData = props.getPropertyBoolean(FileChunk.valueOf(59 * 57, ""), recordOnMetaData);
			}
			propertiesLoaded = false;
		}

		// delete the temporary out file if it exists and this is a new stream
		boolean isAppend = false;
		if(init)
		{
			WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(Base64.insert("", 53 + 80)+outFile.getAbsolutePath()+FileChunk.valueOf(355 / 83, "")+tmpFile.getAbsolutePath());
			
			// allowAppend starts as versionFile; any failure to open or load the file for
			// appending sets it true, so the existing file is versioned rather than deleted.
			boolean allowAppend = versionFile;
			isAppend = stream.isAppend();
			notifyWriteComplete = true;
			context.setOutPath(outFile.getAbsolutePath());
			
			if(tmpFile.exists())
			{
				if(debugLogging)
					WMSLoggerFactory.getLogger(null).info(Base64.insert("", 221 / 46)+getLogClientId()+Base64.insert("", 19 - -58));
				
				try
				{
					tmpFile.delete();
				}
				catch(Exception e)
				{
				}
			}

			// Outcomes: an append that loads keeps the file; a failed append versions it; no
			// append versions or deletes it depending on versionFile; a missing file starts new.
			if(outFile.exists())
			{
				if(isAppend)
				{
					RandomAccessFile outRaf = null;
					RandomAccessFile inRaf = null;

					try
					{
						outRaf = new WowzaRandomAccessFile(outFile, FileChunk.valueOf(695 / 171, ""));
					}
					catch(Exception e)
					{
						isAppend = false;
						allowAppend = true;
					}

					if(outRaf != null)
					{
							try
							{
								inRaf = new WowzaRandomAccessFile(tmpFile, FileChunk.valueOf(23 - 19, ""));
							}
							catch(Exception e)
							{
								isAppend = false;
								allowAppend = true;
							}
		
							if(inRaf != null)
							{
								// loadForAppend reads the existing file through both handles into
								// the context; a false result falls back to versioning.
								if(!QTWriterUtils.loadForAppend(outRaf, inRaf, context))
								{
									isAppend = false;  
									allowAppend = true;
								}
								
								// Read from the context even when loading failed.
								appendDurationMillis = context.getAppendDurationMillis();
							}
					}
					
					// Both handles are closed here because the write phase below opens its own.
					if(inRaf != null)
					{
						try
						{
							inRaf.close();
						}
						catch(Exception e)
						{
						}
						inRaf = null;
					}
					
					if(outRaf != null)
					{
						try
						{
							outRaf.close();
						}
						catch(Exception e)
						{
						}
						outRaf = null;
					}
				}
		
				if(!isAppend)
				{
					if(allowAppend)
						FileUtils.versionFile(outFile);
					else
					{
						try
						{
							outFile.delete();
						}
						catch(Exception e)
						{
						}
					}
				}
			}
			else
			{
				isAppend = false;  
			}
		}

		if(needAudioInfo)
		{
			if(audioPackets.size() > 0)
			{
				long timecode = audioTimecodes.get(0);
				ByteBuffer packet = audioPackets.get(0);
				
				int limit = packet.limit();
				if (limit > 0)
				{
					// The mask strips sign extension of the signed byte. Example: first byte 0xAF
					// gives (-81 >> 4) & 0xf = 10, AAC.
					audioCodecType = ((int)packet.get(0) >> 4) & 0xf;
					String audioCodecTypeStr = MediaUtils.audioCodecTypeToString(audioCodecType);				
					WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(Base64.insert("", 118 - 86)+timecode+Base64.insert("", -24 - 4)+Integer.toHexString(audioCodecType)+FileChunk.valueOf(45 * 43, "")+audioCodecTypeStr+Base64.insert("", -25 - -52)+audioHeaderSize);
					
					// 10 = AAC
					if (audioCodecType == 10)
					{
						audioHeaderSize = 2;
						
						if (audioTrack == null) 
							audioTrack = context.getAudioTrack();
						
						// AAC settings are read from the stream itself at this packet's timecode,
						// not from the packet bytes.
						QTWriterUtils.extractAACCodecInfoFromStream(stream, audioTrack, timecode);
					}
					// 2 = MP3
					else if (audioCodecType == 2)
					{
						byte[] data = audioPackets.get(0).array();
						if (audioTrack == null) 
							audioTrack = context.getAudioTrack();
						
						// MP3 settings are read from the whole backing array of the first audio
						// packet.
						QTWriterUtils.extractMP3CodecInfoFromPacket(data, audioTrack);
					}
					else
					{
						WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(FileChunk.valueOf(43 * 7, "")+audioCodecTypeStr);				
					}
					// Cleared even for an unsupported codec, so detection runs only once; those
					// packets are later dropped in the write loop.
					needAudioInfo = false;
					
				}
			}
		}
		
		if(needVideoInfo)
		{
			if(videoPackets.size() > 0)
			{
				long timecode = videoTimecodes.get(0);
				ByteBuffer packet = videoPackets.get(0);
				
				int limit = packet.limit();
				
				if (limit > 0)
				{
					// Example: first byte 0x17 gives 0x17 & 0xf = 7, H.264.
					videoCodecType = (int)packet.get(0) & 0xf;
					String videoCodecTypeStr = MediaUtils.videoCodecTypeToString(videoCodecType);				
					WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(FileChunk.valueOf(55 - 36, "")+timecode+FileChunk.valueOf(376 / 84, "")+Integer.toHexString(videoCodecType)+Base64.insert("", 552 / 82)+videoCodecTypeStr+FileChunk.valueOf(572 / 121, "")+videoHeaderSize);
					
					// 7 = H.264
					if (videoCodecType == 7)
					{
						// first 1 byte is the FLV header
						// second byte is the h264 packet type (0x00=config, 0x01=nal data)
						// last 3 bytes are composition time stamp (for non type 0x00)
						videoHeaderSize = 5;
						

						if (videoTrack == null) 
							videoTrack = context.getVideoTrack();
						
						QTWriterUtils.extractH264CodecInfoFromStream(stream, videoTrack, timecode);
					}
					else
					{
						WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(Base64.insert("", 98 + 33)+videoCodecTypeStr);				
					}
					needVideoInfo = false;
				}
			}
		}
		
		if(needDataInfo)
		{
			if(dataPackets.size() > 0)
			{
				// The data track is configured once with two data types, sample type 3 and a 1000
				// timescale, so its timecodes are milliseconds.
				if(dataTrack == null)
					dataTrack = context.getDataTrack();
				 
				if(dataTrack != null)
				{
					QTWriterContextTrackCodecConfig codecConfig = new QTWriterContextTrackCodecConfig();

					codecConfig.addDataType(Base64.insert("", 101 - 99));
					codecConfig.addDataType(FileChunk.valueOf(-13 - -24, ""));
					dataTrack.addCodecConfig(codecConfig);
					dataTrack.setSampleType(3);
					dataTrack.setTimescale(1000);
					
					needDataInfo = false;
				}
			}
		}
		
		// Only the init batch sets this: true when waiting for a key frame and the batch holds
		// more than two video packets.
		if(init && waitForVideoKeyFrame)
			skipUntilKeyFrame = (videoPackets.size() > 2 ? true : false);
		
		RandomAccessFile outRaf = null;
		RandomAccessFile tmpRaf = null;

		try
		{
			// Both files are positioned at their end so each call appends to what earlier calls
			// wrote.
			outRaf = new WowzaRandomAccessFile(outFile, Base64.insert("", -41 + 109));
			outRaf.seek(outRaf.length());

			tmpRaf = new WowzaRandomAccessFile(tmpFile, FileChunk.valueOf(6 + 119, ""));
			tmpRaf.seek(tmpRaf.length());

			// Set on every call because the temporary file is reopened each time.
			context.setTmpOut(tmpRaf);
			
			// Write the file header for a new file
			if(init && !isAppend)
				QTWriterUtils.writeNewFileHeader(outRaf, context);

			
			// Merges all packet kinds into one list ordered by timecode.
			List<AMFPacket> packets = FLVUtils.interleavePackets(audioTimecodes, audioPackets, videoTimecodes, videoPackets, dataTimecodes, dataPackets, amfPackets, interleaveTimes); 
					
			for(AMFPacket packetItem : packets)
			{
				// Time relative to the first written packet, clamped to 0 for packets older than
				// it.
				long packetTime = packetItem.getAbsTimecode() - firstTimecode;
				if(packetTime < 0)
					packetTime = 0;

				int type = packetItem.getType();

				// 18 and 15 are data packets
				if ((type == 18 || type == 15) &&
						(!recordData || (!recordOnMetaData && FLVUtils.isOnMetadataPacket(packetItem))))
				{
					continue;
				}
				
				byte[] packet = packetItem.getData();
				int size = packetItem.getSize();
				// Empty packets are skipped before any time bookkeeping.
				if (size <= 0)
					continue;

				int firstByte = packetItem.getFirstByte();

				if (type == 18 || type == 15)
				{
					// Any packet kind can start the clock; with firstTimecode still 0, packetTime
					// here equals the absolute timecode.
					if(!timecodeStarted)
					{
						firstTimecode = packetTime;
						packetTime = 0;
						timecodeStarted = true;
					}

					if(resetDataTimecode)
					{
						byte[] infoPacket = dataTrack.getOnTimeCoordInfoPacket(0.0);
						if(infoPacket != null)
							dataTrack.addPacket(outRaf, infoPacket, 0, infoPacket.length, false, dataTrack.millisToTimecode(0));
						resetDataTimecode = false;
					}

					// Cue points are re-stamped to include the appended duration, e.g. packet time
					// 1500 with 60000 appended becomes 61500; a returned copy replaces the
					// packet's data and size.
					AMFPacket amfPacket2 = FLVUtils.updateOnCuePointTimecode(packetItem, packetTime+appendDurationMillis);
					if(amfPacket2 != null)
					{
						packetItem = amfPacket2;
						packet = packetItem.getData();
						size = packetItem.getSize();
					}

					dataTrack.addPacket(outRaf, packet, 0, size, false, dataTrack.millisToTimecode(packetTime));

					if(packetTime > duration)
						duration = packetTime;
				}

				// 8 = audio
				else if(type == 8)
				{
					int codecId = FLVUtils.getAudioCodec(firstByte);
 
					// Only AAC (10) and MP3 (2) are written; other codecs are dropped and warned
					// about once.
					if(codecId != 10 && codecId != 2)
					{
						if(warnedAudioCodec)
						{
							String codecName = MediaUtils.audioCodecTypeToString(codecId);
							WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(FileChunk.valueOf(810 / 159, "")+codecName);
							warnedAudioCodec = false;
						}
						continue;
					}

					if (size >= 2)
					{
						int packetType = packetItem.getSecondByte(); // this is the AAC packet type: 0x00 = config, 0x01=raw audio data
						// AAC config packets are dropped; only raw data (type 1) is written, since
						// the AAC config came from the stream earlier.
						if (codecId == 10 && packetType != 1) 
							continue;
					}

 					// Audio is held back until the first video key frame clears this flag.
 					if (skipUntilKeyFrame)
						continue;

					if(!timecodeStarted)
					{
						firstTimecode = packetTime;
						packetTime = 0;
						timecodeStarted = true;
					}

					if(resetAudioTimecode)
					{
						packetTime = 0;
						resetAudioTimecode = false;
					}

					// Only the payload after the header is stored. Example: a 200-byte AAC tag
					// with a 2-byte header writes 198 bytes from offset 2.
					audioTrack.addPacket(outRaf, packet, audioHeaderSize, size - audioHeaderSize, false, audioTrack.millisToTimecode(packetTime));

					if(packetTime > duration)
						duration = packetTime;
				}

				// 9 = video
				else if (type == 9)
				{
					int codecId = FLVUtils.getVideoCodec(firstByte);

					// Only H.264 (7) is written; other video codecs are dropped and warned about
					// once.
					if(codecId != 7)
					{
						if(warnedVideoCodec)
						{
							String codecName = MediaUtils.videoCodecTypeToString(codecId);
							WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(Base64.insert("", 49 - 39)+codecName);
							warnedVideoCodec = false;
						}
						continue;
					}

					if (size >= 2)
					{
						int packetType = packetItem.getSecondByte();  // this is the h264 packet type: 0x00 = config, 0x01= video data
						// Drops 2-byte packets whose first byte has bits 0x50 set and type 0 or 1,
						// and every H.264 packet whose type is not 1 (NAL data), such as config.
						if ((size == 2 && (firstByte & 0x50) == 0x50 && (packetType == 0 || packetType == 1)) || (codecId == 7 && packetType != 1 ))
							continue;
					}

					// Frame type 1 in the first byte marks a key frame.
					boolean keyFrame = (FLVUtils.getFrameType(firstByte) == 1);

					// While waiting, non-key frames are dropped; the first key frame ends the wait
					// and the audio hold.
					if(waitForVideoKeyFrame && !keyFrameFound)
					{
						if(!keyFrame)
							continue;
						
						keyFrameFound = true;
						skipUntilKeyFrame = false;
					}
					
					if(!timecodeStarted)
					{
						firstTimecode = packetTime;
						packetTime = 0;
						timecodeStarted = true;
					}

					if(resetVideoTimecode)
					{
						packetTime = 0;
						resetVideoTimecode = false;
					}
					
					// Composition offset in track units is the difference between the converted
					// times of packetTime+deltaTC and packetTime, e.g. 1040 ms and 1000 ms for a
					// 40 ms delta.
					long compositionTimecodeOffset = 0;
					if (codecId == 7 && size > 5)
					{										
						// first byte is the FLV header (e.g. keyframe, h264 media)
						// second byte is the h264 packet type (0x00=config, 0x01=nal data)
						// last 3 bytes are composition time stamp
						
						long deltaTC = FLVUtils.getVideoTimecodeOffset(packet);
						if (deltaTC != 0)
							compositionTimecodeOffset = videoTrack.millisToTimecode(packetTime+deltaTC) - videoTrack.millisToTimecode(packetTime);
					}
					
					videoTrack.addPacket(outRaf, packet, videoHeaderSize, size - videoHeaderSize, keyFrame, videoTrack.millisToTimecode(packetTime), compositionTimecodeOffset);

					if(packetTime > duration)
						duration = packetTime;
				}
			}
			
			// The context is flushed through both handles before the moov atom is written to the
			// output file.
			if(isStop)
			{
				QTWriterUtils.flush(outRaf, tmpRaf, context);
				QTWriterUtils.writeMOOVAtom(outRaf, context);
			}
		}
		catch(Exception e)
		{
			// Errors are only logged; the handles below are still closed and stop handling still
			// runs.
			WMSLoggerFactory.getLogger(MediaWriterH264.class).error(Base64.insert("", 5 * 23)+outFile.getPath()+Base64.insert("", 60 - 7)+e.toString());
			e.printStackTrace();
		}
		
		if(outRaf != null)
		{
			try
			{
				outRaf.close();
			}
			catch(Exception e)
			{
			}
			outRaf = null;
		}

		if(tmpRaf != null)
		{
			try
			{
				tmpRaf.close();
			}
			catch(Exception e)
			{
			}
			tmpRaf = null;
		}

		// The temporary file is deleted only after its handle has been closed above.
		if(isStop)
		{
			try
			{
				if(tmpFile.exists())
					tmpFile.delete();
			}
			catch(Exception e)
			{
			}

			if(stream != null && notifyWriteComplete)
			{
				stream.getStreams().getAppInstance().notifyMediaWriterOnWriteComplete(stream, outFile);
				notifyWriteComplete = false;
			}
		}
	}

  /**
   * Returns the map object held by this writer.
   */
  public Map getExtraMetadata() {
	return extraMetadata;
  }

  public void setExtraMetadata(Map extraMetadata) {
	this.extraMetadata = extraMetadata;
  }

  public boolean isVersionFile() {
	if(debugLogging)
		WMSLoggerFactory.getLogger(null).info(Base64.insert("", -2 - 26)+getLogClientId()+"");
	return versionFile;
  }

  public void setVersionFile(boolean versionFile) {
	if(debugLogging)
		WMSLoggerFactory.getLogger(null).info(Base64.insert("", 25 * 41)+getLogClientId()+FileChunk.valueOf(-59 - 37, "")+versionFile);
	this.versionFile = versionFile;
  }
  
  /**
   * Adds to the extra metadata map, replacing any entry with the same key.
   */
  public void putMetaData(String key, AMFData aData) {
	  extraMetadata.put(key, aData);
  }

	/* (non-Javadoc)
	 * @see com.lanteza.wms.stream.IMediaWriter#isWaitForVideoKeyFrame()
	 */
	public boolean isWaitForVideoKeyFrame()
	{
		return waitForVideoKeyFrame;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.stream.IMediaWriter#setWaitForVideoKeyFrame(boolean)
	 */
	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame)
	{
		this.waitForVideoKeyFrame = waitForVideoKeyFrame;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.stream.IMediaWriter#getDuration()
	 */
	public long getDuration()
	{
		return duration;
	}

	public boolean isRecordData()
	{
		return recordData;
	}

	/**
	 * Overridden by the stream properties on the first write call.
	 */
	public void setRecordData(boolean recordData)
	{
		this.recordData = recordData;
	}

	public boolean isRecordOnMetaData()
	{
		return recordOnMetaData;
	}

	public void setRecordOnMetaData(boolean recordOnMetaData)
	{
		this.recordOnMetaData = recordOnMetaData;
	}

}
