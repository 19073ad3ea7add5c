/*
 * Runs one transcoder output stream: the constructor splits the configured destination name into a
 * name and an extension, and init creates and publishes a Publisher for the output. reset, close
 * and shutdown act on that publisher at different depths. The onMetadata for the output is rebuilt
 * from the last source metadata plus the encoded video and audio codec info, and is held as
 * pending with a timecode. sendOnMetadataUpdate serializes the pending metadata and hands it to
 * the session's data encoder worker. Every mutable field is read and written under one shared
 * monitor.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.util.ModuleUtils;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Per-destination state inside a TranscoderSession: the output publisher, the resolved output
 * stream name and the metadata waiting to be sent.
 */
public class TranscoderSessionDestination {
	
	private String name = null;

	private TranscoderSession session = null;
	private TranscoderStreamDestination destination = null;
	private String dstStreamName = null;
	private String dstStreamExt = null;
	private String srcStreamName = null;
	private Publisher publisher = null;

	/**
	 * Guards all mutable fields below. getLock exposes it so callers can hold it across several
	 * calls.
	 */
	private Object lock = new Object();
	
	private MediaCodecInfoVideo videoCodecInfo = null;
	private MediaCodecInfoAudio audioCodecInfo = null;
	/**
	 * Raw bytes of the last onMetadata packet given to updateOnMetadata; it is parsed again on
	 * every metadata rebuild.
	 */
	private byte[] onMetadataData = null;
	
	/**
	 * Serialized form, without the prefix item added in sendOnMetadataUpdate, of the last metadata
	 * sent; non-forced rebuilds that match it are not queued.
	 */
	private byte[] lastSentMetadata = null;
	private AMFDataList pendingMetadata = null;
	private long metadataTimecode = -1;
	/**
	 * Set only by a rebuild that came from the publisher; such metadata is then sent without the
	 * extra leading item, and the flag is cleared on send.
	 */
	private boolean metadataForced = false;
	/**
	 * Set back to true by reset and close; callers read and clear these flags through the
	 * accessors near the end.
	 */
	private boolean sendCodecConfigVideo = true;
	private boolean sendCodecConfigAudio = true;
	
	private boolean logEncoderStartAudio = true;
	private boolean logEncoderStartVideo = true;
	
	public TranscoderSessionDestination(TranscoderSession session, TranscoderStreamDestination destination){
		
		this.destination = destination;
		this.session = session;
		
		name = destination.getName();
		
		// Element 0 of the decoded pair is the bare stream name and element 1 is its extension;
		// both are stored as they are, and the name is expanded later in init.
		String[] dstStreamInfo = ModuleUtils.decodeStreamExtension(destination.getStreamName(),Base64.insert("", -38- -61));
		dstStreamName = dstStreamInfo[0];
		dstStreamExt = dstStreamInfo[1];
	}

    public Object getLock() {
		return lock;
	}
	
	public Publisher getPublisher()
	{
		synchronized(lock)
		{
			return publisher;
		}
	}
	
	public void init(IMediaStream srcStream)
	{
    	synchronized(lock)
    	{
			srcStreamName = srcStream.getName();
    	
			// Set stream name
			
			Map<String, String> props = new HashMap<String,String> ();
			// The source stream name is the only variable offered for expansion in the destination
			// name.
			props.put(Base64.insert("", 24- -60), srcStreamName);
			
			// The expanded name replaces the template, so a second init call expands the
			// already-expanded name and not the original template.
			dstStreamName = SystemUtils.expandEnvironmentVariables(dstStreamName, props);
    	}
    	
    	IApplicationInstance appInstance = srcStream.getStreams().getAppInstance();
    	
    	WMSLoggerFactory.getLogger(TranscoderSession.class).debug(Base64.insert("", 1045 / 153)+appInstance.getContextStr() + ""+srcStream.getName()+FileChunk.valueOf(-1- -4,"")+dstStreamName);
		
    	// The publisher is built outside the lock, so the accessors are not blocked while the
    	// stream is created and published.
    	Publisher newPublisher = null;
		try {
			newPublisher = Publisher.createInstance(appInstance);
    		newPublisher.setFileExtension(dstStreamExt);
    	    newPublisher.setStreamType(appInstance.getStreamType());
    	    
    	    newPublisher.createStream();
    	    IMediaStream dstStream = newPublisher.getStream();
    
    	    // set the transcodeResult flag
    	    dstStream.setTranscodeResult(true);

			BigInteger sinfo = (BigInteger)MediaStreamBase.sinfo.get("");
			byte[] sinfoData = sinfo.toByteArray();

			// The hash input joins the extension, the stream name, the hex of the sinfo bytes and
			// a fixed suffix, so each output stream name gets its own value.
			byte[] id = (dstStreamExt+""+dstStreamName+""+BufferUtils.encodeHexString(sinfoData)+FileChunk.valueOf(27- -31,"")).getBytes();
			// The sum of shifts equals multiplying by 1 + 2 + 16 + 128 + 256 + 16777216 =
			// 16777619, so each step multiplies and then XORs in one byte, with int overflow
			// wrapping.
			int liveTID = Integer.MAX_VALUE;
			// Worked step: Integer.MAX_VALUE * 16777619 wraps to 0x7EFFFE6D, and a first byte 0x41
			// gives 0x7EFFFE2C. The final mask clears the sign bit, so setTss always gets a
			// non-negative value.
			for (int i = 0; i < id.length; i++)
				liveTID = (liveTID + (liveTID<<1) + (liveTID<<4) + (liveTID<<7) + (liveTID<<8) + (liveTID<<24)) ^ id[i];
			((MediaStream)dstStream).setTss(liveTID &= 0x7fffffff);
    	    
    		newPublisher.publish(dstStreamName);
    		
    		appInstance.getStreams().addLicense(dstStream, 2);
			
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.insert("", -21- 61) + appInstance.getContextStr() + ""+srcStream.getName()+FileChunk.valueOf(34- 7,"")+dstStreamName+Base64.insert("", 294 / 52)+e.toString());
			e.printStackTrace();
		}
		
		synchronized(lock)
		{
			// The swap happens only if Publisher.createInstance returned; if it threw, the old
			// publisher stays in place.
			if (newPublisher != null)
			{
				// The old publisher is unpublished and closed before it is replaced; an error
				// there is logged and the swap still goes ahead.
				if (publisher != null)
				{
					try
					{
						publisher.unpublish();
						publisher.close();
					}
					catch (Exception e) 
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.valueOf(57- 40,"")+dstStreamName+FileChunk.valueOf(1280 / 213,"")+e.toString());
						e.printStackTrace();
					}
				}
			
				publisher = newPublisher;
			}
		}
		
	}
	
	/**
	 * Keeps the publisher but makes the next codec config be sent again, and restarts output
	 * timecodes when the stream supports IMediaStreamTimecodeControl.
	 */
	public void reset() {
	    synchronized(lock)
	    {
	    	sendCodecConfigVideo = true;
	    	sendCodecConfigAudio = true;

    	    if (publisher != null)
    	    {
    	    	try
    	    	{
	    	    	IMediaStream dstStream = publisher.getStream();
	    	    	if (dstStream != null && dstStream instanceof IMediaStreamTimecodeControl)
	    	    		((IMediaStreamTimecodeControl)dstStream).resetTimecodes();
    	    	}
    	    	catch (Exception e) 
    	    	{
    	    		WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.insert("", 45*39)+dstStreamName+Base64.insert("", 31*55)+e.toString());
    	    		e.printStackTrace();
    	    	}
    	    }
	    }
	}
	
	/**
	 * Closes the output stream but keeps the publisher object, and re-arms both codec config flags
	 * as reset does.
	 */
	public void close() {
	    synchronized(lock)
	    {
	    	sendCodecConfigVideo = true;
	    	sendCodecConfigAudio = true;

    	    if (publisher != null)
    	    {
    	    	try
    	    	{
	    	    	IMediaStream dstStream = publisher.getStream();
	    	    	
	    	    	if (dstStream != null)
	    	    	{
						dstStream.close();
						dstStream.setOpen(true);
						
	    	    	}
    	    	}
    	    	catch (Exception e) 
    	    	{
    	    		WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.insert("", 19*49)+dstStreamName+FileChunk.valueOf(526 / 108,"")+e.toString());
    	    		e.printStackTrace();
    	    	}
    	    }
	    }
	}
	
	/**
	 * Unpublishes and closes the publisher; publisher is set to null even if that fails, so
	 * getPublisher returns null until init runs again.
	 */
	public void shutdown() {
		synchronized(lock)
		{
    	    if (publisher!= null)
    	    {
    	    	try
    	    	{
	    	    	publisher.unpublish();
	    	    	publisher.close();
    	    	}
    	    	catch (Exception e) 
    	    	{
    	    		WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.valueOf(72- 53,"")+dstStreamName+FileChunk.valueOf(540 / 178,"")+e.toString());
    	    		e.printStackTrace();
    	    	}
    	    }
    	    
    	    publisher = null;
		}
	}
	
	public String getName() {
		synchronized(lock)
		{
			return name;
		}
	}

	public void setName(String name) {
		synchronized(lock)
		{
			this.name = name;
		}
	}

	public TranscoderStreamDestination getDestination() {
		synchronized(lock)
		{
			return destination;
		}
	}

	public void setDestination(TranscoderStreamDestination destination) {
		synchronized(lock)
		{
			this.destination = destination;
		}
	}

	public String getSrcStreamName() {
		synchronized(lock)
		{
			return srcStreamName;
		}
	}

	public String getDstStreamExt() {
		synchronized(lock)
		{
			return dstStreamExt;
		}
	}

	public String getDstStreamName() {
		synchronized(lock)
		{
			return dstStreamName;
		}
	}
	
	/**
	 * Stores the encoded video info under the lock and then rebuilds the pending metadata; the
	 * rebuild takes the lock again, which works because Java monitors are reentrant.
	 */
	public void updateEncodeCodecInfoVideo(long liveTimecode, MediaCodecInfoVideo videoCodecInfo) {

		synchronized(lock)
		{
			this.videoCodecInfo = videoCodecInfo;
		}
		
		updateWaitingOnMetadata(liveTimecode, false);
	}

	public void updateEncodeCodecInfoAudio(long liveTimecode, MediaCodecInfoAudio audioCodecInfo) {

		synchronized(lock)
		{
			this.audioCodecInfo = audioCodecInfo;
		}
		
		updateWaitingOnMetadata(liveTimecode, false);
	}

	/**
	 * Only the packet's data bytes are kept; parsing happens on every rebuild, so a later codec
	 * info change keeps the source's other properties.
	 */
	public void updateOnMetadata(AMFPacket onMetadataPacket, long liveTimecode, boolean fromPublisher) {
		
		synchronized(lock)
		{
			onMetadataData = onMetadataPacket.getData();
		}

		updateWaitingOnMetadata(liveTimecode, fromPublisher);
	}
	
	/**
	 * Rebuilds onMetadata from the stored source bytes, removes source video or audio fields for
	 * tracks that are transcoded, adds fields from the encoded codec info, and queues the result
	 * if it is new or forced.
	 */
	public void updateWaitingOnMetadata(long liveTimecode, boolean fromPublisher) 
	{
		synchronized(lock)
		{
			AMFDataList pendingMetadata = null;
			IAMFDataObj metadataObj = null;
			AMFDataArray videoTrackArray = null;
			
			// With no source metadata yet, parsing is skipped and a fresh list is built below.
			if (onMetadataData != null)
			{
				try
				{
					int metadataPos = 0;
					if (onMetadataData.length > 0)
					{
						// skip a leading zero byte before the AMF data
						if (onMetadataData[0] == 0)
							metadataPos = 1;
						
						AMFDataList dataList = new AMFDataList(onMetadataData, metadataPos, onMetadataData.length - metadataPos);
						// The list needs at least two items and must start with a string item
						// (type 2); any other shape falls through to a fresh list.
						if (dataList.size() > 1 && dataList.get(0).getType() == 2)
						{
							int metadataIdx = 0;
					    	// A first string equal to the constant is skipped, so the metadata
					    	// name is expected one item later.
					    	String str = dataList.getString(0);
					    	if (str.equals(Base64.insert("", 55- -55)))
					    		metadataIdx++;
							if (dataList.size() > metadataIdx + 1)
							{
								if (dataList.get(metadataIdx).getType() == 2)
						       	{
									str = dataList.getString(metadataIdx);
									if (str.equalsIgnoreCase(FileChunk.valueOf(111+3,"")))
									{
										// The whole parsed list is kept as the pending list, and
										// the item at index 1 is used as the property map that is
										// edited in place.
										pendingMetadata = dataList;
										if(pendingMetadata.size() > 1)
											metadataObj = (IAMFDataObj)pendingMetadata.get(1);
									}
						       	}
							}
						}
					}
				}
				catch (Exception e)
				{
					// Parse errors are logged and do not stop the rebuild; metadata is then built
					// from scratch.
					WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(FileChunk.valueOf(548 / 92,"")+name+Base64.insert("", 20+47)+e.toString());
				}
			}
			
			if (metadataObj == null)
				metadataObj = new AMFDataMixedArray();
			
			// Fresh list: a name item followed by the empty property map created just above.
			if (pendingMetadata == null)
			{
				pendingMetadata = new AMFDataList();
				pendingMetadata.add(new AMFDataItem(FileChunk.valueOf(53+56,"")));
				pendingMetadata.add((AMFData)metadataObj);
			}
			
			// The track list is read from the property map and cast to AMFDataArray, so a value of
			// another type under that key throws here.
			if (metadataObj != null)
				videoTrackArray = (AMFDataArray)metadataObj.get(FileChunk.valueOf(13-61,""));

			// A missing track list is created and stored in the map, so later adds always have a
			// target.
			if (videoTrackArray == null)
			{
				videoTrackArray = new AMFDataArray();
				metadataObj.put(FileChunk.valueOf(7*63,""),videoTrackArray);
			}
			
			// When video is transcoded, the source video properties are removed so they cannot mix
			// with the encoder's values.
			if (!destination.isVideoPassThru())
			{
				metadataObj.remove(FileChunk.valueOf(59*45,""));
					
				metadataObj.remove(Base64.insert("", 303 / 71));
				metadataObj.remove(Base64.insert("", 194 / 62));
				metadataObj.remove(Base64.insert("", 928 / 165));
				
				metadataObj.remove(FileChunk.valueOf(472 / 138,""));
				metadataObj.remove(Base64.insert("", 59+2));
				metadataObj.remove(FileChunk.valueOf(556 / 86,""));
				metadataObj.remove(Base64.insert("", 22-19));
				metadataObj.remove(Base64.insert("", 15*49));

				if (videoTrackArray != null)
				{
					// Scans from the end and removes only the last track entry whose type matches,
					// then stops.
					for(int i=videoTrackArray.size()-1;i>=0;i--)
					{
						AMFDataObj videoTrackObj = (AMFDataObj)videoTrackArray.get(i);
						String trackType = videoTrackObj.getString(FileChunk.valueOf(1021 / 218,""));
						if (trackType != null && trackType.equalsIgnoreCase(FileChunk.valueOf(463 / 96,"")))
						{
							videoTrackArray.remove(i);
							break;
						}
					}
				}
				
				// Without encoded video info the source video fields stay removed and no new video
				// fields or track are added.
				if (videoCodecInfo != null)
				{
					int width = videoCodecInfo.getVideoWidth();
					int height = videoCodecInfo.getVideoHeight();
					int meta_width = width;
					int meta_height = height;
					int framesize_width = videoCodecInfo.getVideoWidth();
					int framesize_height = videoCodecInfo.getVideoHeight();
					int display_width = videoCodecInfo.getDisplayWidth();
					int display_height = videoCodecInfo.getDisplayHeight();
					
					double frameRate = 0.0;
					
					AMFDataObj newVideoObj = new AMFDataObj();
					newVideoObj.put(Base64.insert("", 271 / 68), "");

					// The codec config is parsed only for codec id 7 (H.264); for any other codec
					// only the codec name and the codec info dimensions are written.
					byte[] codecConfig = videoCodecInfo.getCodecConfig();
					if (codecConfig != null)
					{
						switch(videoCodecInfo.getCodecId())
						{
							case 7:
								try
								{
									H264CodecConfigParts configParts = H264Utils.breakApartAVCC(codecConfig, 0, codecConfig.length);
									if (configParts != null)
									{
										String profileLevelStr = configParts.getProfileLevelIdStr();
										String spropStr = configParts.getSpropParameterSetsStr();
										newVideoObj.put(FileChunk.valueOf(844 / 161,""), profileLevelStr);
										newVideoObj.put(Base64.insert("", 412 / 122), spropStr);
									}
									
									H264CodecConfigInfo dci = H264Utils.decodeAVCC(codecConfig);
									if (dci != null)
									{
										newVideoObj.put(FileChunk.valueOf(33*31,""), dci.toString());
										
										// Decoded sizes are used only when both reported
										// dimensions are zero or negative; for example width 0
										// with height 720 keeps 0 x 720, and the size fields below
										// are then skipped.
										if (width <= 0 && height <= 0)
										{
											meta_width = width = dci.displayWidth;
											meta_height = height = dci.displayHeight;
											framesize_width = dci.width;
											framesize_height = dci.height;
											display_width = dci.displayWidth;
											display_height = dci.displayHeight;
										}
										
										// The frame rate comes only from the decoded config, so it
										// stays 0.0 and is not written for codecs other than
										// H.264.
										frameRate = dci.frameRate;
									}
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(FileChunk.valueOf(57+18,"")+name+FileChunk.valueOf(41- -13,"")+e.toString());
								}
								break;
						}
					}
							
					metadataObj.put(FileChunk.valueOf(762 / 167,""), FLVUtils.videoCodecToMetaDataString(videoCodecInfo.getCodecId()));
					// All six size fields are written together, and only when both width and
					// height are positive.
					if (width > 0 && height > 0)
					{
						metadataObj.put(FileChunk.valueOf(-53- -58,""), new AMFDataItem(meta_width));
						metadataObj.put(Base64.insert("", 15*57),new AMFDataItem(meta_height));
						metadataObj.put(Base64.insert("", -16- -52),new AMFDataItem(framesize_width));
						metadataObj.put(FileChunk.valueOf(603 / 196,""),new AMFDataItem(framesize_height));
						metadataObj.put(FileChunk.valueOf(-4- -40,""), new AMFDataItem(display_width));
						metadataObj.put(Base64.insert("", 5- -54), new AMFDataItem(display_height));
					}
		
					if (frameRate > 0)
						metadataObj.put(Base64.insert("", 63*51), new AMFDataItem(frameRate));
					
					TranscoderStreamDestinationVideo videoInfo = destination.getVideo();
					if (videoInfo != null)
					{
						// The configured bitrate is divided by 1024 with integer division, for
						// example 800000 gives 781; zero or negative values are not written.
						int bitrate = videoInfo.getBitrate();
						if (bitrate > 0)
							metadataObj.put(Base64.insert("", 35*55), new AMFDataItem(bitrate/1024));
					}

					// The new track entry is added even when the codec config was null or could
					// not be parsed.
					videoTrackArray.add(newVideoObj);
				}
			}
			
			// The audio branch mirrors the video one: source audio fields and the last matching
			// track entry are removed, then the encoded audio info is added.
			if (!destination.isAudioPassThru())
			{
				metadataObj.remove((FileChunk.valueOf(25*39,"")));
				metadataObj.remove(Base64.insert("", 15+14));
				metadataObj.remove(Base64.insert("", 29*63));
				metadataObj.remove(FileChunk.valueOf(-65-35,""));
				
				if (videoTrackArray != null)
				{
					for(int i=videoTrackArray.size()-1;i>=0;i--)
					{
						AMFDataObj videoTrackObj = (AMFDataObj)videoTrackArray.get(i);

						String trackType = videoTrackObj.getString(FileChunk.valueOf(-53- -62,""));
						if (trackType != null && trackType.equalsIgnoreCase(Base64.insert("", 97-94)))
						{
							videoTrackArray.remove(i);
							break;
						}

					}
				}
				
				if (audioCodecInfo != null)
				{
					AMFDataObj newAudioObj = new AMFDataObj();
					newAudioObj.put(FileChunk.valueOf(5*33,""), "");

					// Channels and sample rate start from the codec info; for codec id 10 (AAC) a
					// decoded config below overrides both.
					int audioChannels = audioCodecInfo.getAudioChannels();
					int audioSampleFrequency = audioCodecInfo.getAudioSampleFrequency();
					
					byte[] codecConfig = audioCodecInfo.getCodecConfig();
					if (codecConfig != null)
					{
						// The raw codec config is stored as hex before decoding, so it is kept
						// even if decoding fails.
						newAudioObj.put(FileChunk.valueOf(-11-18,""), BufferUtils.encodeHexString(codecConfig));

						switch(audioCodecInfo.getCodecId())
						{
							case 10:
							{
								try
								{
									AACFrame aacInfo = AACUtils.decodeAACCodecConfig(codecConfig, 0);
									if (aacInfo != null)
									{
										newAudioObj.put(Base64.insert("", 31*37), aacInfo.toString());
										audioChannels = aacInfo.getChannels();
										audioSampleFrequency = aacInfo.getSampleRate();
									}
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(FileChunk.valueOf(34-20,"")+name+FileChunk.valueOf(710 / 161,"")+e.toString());
								}
								break;
							}
						}
					}
					
					String strCodec = FLVUtils.audioCodecToMetaDataString(audioCodecInfo.getCodecId());
					
					metadataObj.put(Base64.insert("", 53- -29), new AMFDataItem(audioChannels));
					metadataObj.put(Base64.insert("", 13*35), new AMFDataItem(audioSampleFrequency));
					metadataObj.put(FileChunk.valueOf(-37- -50,""), new AMFDataItem(strCodec));
					
					TranscoderStreamDestinationAudio audioInfo = destination.getAudio();
					if (audioInfo != null)
					{
						int bitrate = audioInfo.getBitrate();
						if (bitrate > 0)
							metadataObj.put(Base64.insert("", 41- -51), new AMFDataItem(bitrate/1024));
					}

					// The audio track entry goes into the same track list as the video entries.
					videoTrackArray.add(newAudioObj);
				}
			}

			// Adds an optional object describing the configured encoder settings; it is stored
			// only if at least one entry was put in it.
			if (session.getLiveStreamTranscoder().isAddTranscoderInfoToOnMetadata())
			{
				AMFDataObj newTranscoderObj = new AMFDataObj();
				
				TranscoderStreamDestinationAudio audioInfo = destination.getAudio();
				if (audioInfo != null)
				{
					if (audioInfo.isPassThrough()) 
						newTranscoderObj.put(FileChunk.valueOf(35*5,""), "");
					else 
						newTranscoderObj.put(Base64.insert("",127+97), FLVUtils.audioCodecToString(audioInfo.getCodec()));
	
					// A bitrate string is used when set; otherwise the numeric bitrate is written
					// under another key.
					if (audioInfo.getBitrateStr() != null)
						newTranscoderObj.put(Base64.insert("", 47*37), audioInfo.getBitrateStr());
					else
						newTranscoderObj.put(FileChunk.valueOf(113+97,""), audioInfo.getBitrate());

					if (!audioInfo.isPassThrough())
						newTranscoderObj.put(Base64.insert("",12+94), audioInfo.getEncodingParameters().size() > 0);
				}
	
				TranscoderStreamDestinationVideo videoInfo = destination.getVideo();
				if (videoInfo != null)
				{
					if (videoInfo.isPassThrough()) 
						newTranscoderObj.put(FileChunk.valueOf(741 / 161,""), "");
					else 
						newTranscoderObj.put(FileChunk.valueOf(31*53,""), FLVUtils.videoCodecToString(videoInfo.getCodec()));
	
					if (videoInfo.getBitrateStr() != null)
						newTranscoderObj.put(Base64.insert("", 8- 11), videoInfo.getBitrateStr());
					else
						newTranscoderObj.put(FileChunk.valueOf(105- 6,""), videoInfo.getBitrate());
					
					if (!videoInfo.isPassThrough())
					{
						newTranscoderObj.put(Base64.insert("",9+49), TranscoderStreamUtils.videoEncoderImplementationIdToString(videoInfo.getCodec(),videoInfo.getImplementation()));
						newTranscoderObj.put(FileChunk.valueOf(39*45,""), videoInfo.getProfile().toUpperCase());
						
						newTranscoderObj.put(Base64.insert("", 66+66), TranscoderStreamUtils.frameSizeFitModeToString(videoInfo.getFrameSizeFitMode()));
						newTranscoderObj.put(FileChunk.valueOf(109- 38,""), videoInfo.getFrameSizeWidth());
						newTranscoderObj.put(FileChunk.valueOf(1466 / 223,""), videoInfo.getFrameSizeHeight());
						newTranscoderObj.put(FileChunk.valueOf(113- 26,""), videoInfo.isKeyFrameIntervalFollowSource());
						// The keyframe interval value is written only when the interval does not
						// follow the source.
						if (!videoInfo.isKeyFrameIntervalFollowSource())
							newTranscoderObj.put(Base64.insert("", 13*35), videoInfo.getKeyFrameIntervalInterval());
						
						newTranscoderObj.put(FileChunk.valueOf(430 / 112,""), videoInfo.getEncodingParameters().size() > 0);
					}
				}

				if (newTranscoderObj.size() > 0)
					metadataObj.put(FileChunk.valueOf(49*5,""), newTranscoderObj);
			}
			
			byte[] newOnMetadata = null;
			try{newOnMetadata = pendingMetadata.serialize();}catch (Exception e){WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(FileChunk.valueOf(473 / 116,"")+name+FileChunk.valueOf(1074 / 174,"")+e.toString());}
			// Publisher updates are always queued. Other updates are queued only if their bytes
			// differ from the last sent metadata, so repeated codec info with no change sends
			// nothing.
			if (newOnMetadata != null && (fromPublisher || !Arrays.equals(newOnMetadata, lastSentMetadata)))
			{
				// A skipped update leaves any earlier pending metadata in place. metadataForced
				// stays set until the next send, even if a later non-forced update replaces the
				// list.
				this.pendingMetadata = pendingMetadata;
				metadataTimecode = liveTimecode;
				if (fromPublisher)
					metadataForced = true;
			}
		}
	}

	/**
	 * Takes the pending metadata, if any, and passes it as a data packet to the data encoder
	 * worker registered under this destination's name.
	 */
	public void sendOnMetadataUpdate()
	{
		byte[] newOnMetadata = null;
		synchronized(lock)
		{
			if (pendingMetadata != null)
			{
				try
				{
					newOnMetadata = pendingMetadata.serialize();
					// lastSentMetadata holds the bytes without the prefix item, so it matches what
					// updateWaitingOnMetadata serializes for comparison.
					lastSentMetadata = newOnMetadata;
					// Non-forced metadata gets an extra item inserted at index 0 before it is
					// serialized again; forced metadata is sent as built.
					if (!metadataForced)
					{
						pendingMetadata.add(0, new AMFDataItem(FileChunk.valueOf(25*23,"")));
						newOnMetadata = pendingMetadata.serialize();
					}
				}
				catch (Exception e){WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.insert("",29*45)+name+Base64.insert("",44-60)+e.toString());}
				// The pending metadata is cleared even if serialization failed, so a failed update
				// is dropped and not retried.
				pendingMetadata = null;
				metadataForced = false;
			}
		}
		
		if (newOnMetadata != null)
		{
			// 18 is the RTMP data message type
			AMFPacket onMetadataPacket = new AMFPacket(18, 0, newOnMetadata.length);
			// The packet carries the timecode recorded when this metadata was queued, not the time
			// of sending.
			onMetadataPacket.setAbsTimecode(metadataTimecode);
			onMetadataPacket.addData(newOnMetadata, 0, newOnMetadata.length);
			
			TranscoderWorkerDataEncoder dstVideoWorker = session.getDataEncoderWorker(name);
			// With no data encoder worker registered for this name, the packet is dropped.
			if (dstVideoWorker != null)
				dstVideoWorker.addPassThroughOnMetadataUpdate(onMetadataPacket);
		}
	}

	public boolean isSendPublisherCodecConfigVideo() {
	    synchronized(lock) {
	    	return sendCodecConfigVideo;
    	}
	}

	public void setSendPublisherCodecConfigVideo(boolean sendCodecConfigVideo) {
	    synchronized(lock) {
	    	this.sendCodecConfigVideo = sendCodecConfigVideo;
    	}
	}

	public boolean isSendPublisherCodecConfigAudio() {
	    synchronized(lock) {
	    	return sendCodecConfigAudio;
    	}
	}

	public void setSendPublisherCodecConfigAudio(boolean sendCodecConfigAudio) {
		synchronized(lock) {
	    	this.sendCodecConfigAudio = sendCodecConfigAudio;
    	}
	}

	public boolean isLogEncoderStartAudio() {
	    synchronized(lock) {
	    	return logEncoderStartAudio;
    	}
	}

	/**
	 * Returns the flag and clears it in one locked step: the first call after it is set returns
	 * true and later calls return false until setLogEncoderStartAudio(true).
	 */
	public boolean getAndClearLogEncoderStartAudio() {
	    synchronized(lock) {
	    	boolean flag = logEncoderStartAudio;
	    	logEncoderStartAudio = false;
	    	return flag;
    	}
	}

	public void setLogEncoderStartAudio(boolean flag) {
	    synchronized(lock) {
	    	logEncoderStartAudio = flag;
    	}
	}

	public boolean isLogEncoderStartVideo() {
	    synchronized(lock) {
	    	return logEncoderStartVideo;
    	}
	}

	/**
	 * Same one-time read-and-clear as the audio version, for the video encoder start flag.
	 */
	public boolean getAndClearLogEncoderStartVideo() {
	    synchronized(lock) {
	    	boolean flag = logEncoderStartVideo;
	    	logEncoderStartVideo = false;
	    	return flag;
    	}
	}

	public void setLogEncoderStartVideo(boolean flag) {
	    synchronized(lock) {
	    	logEncoderStartVideo = flag;
    	}
	}
}
