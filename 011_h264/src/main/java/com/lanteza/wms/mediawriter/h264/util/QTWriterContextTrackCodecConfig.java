/*
 * Holds one track's codec setup: raw H.264 or AAC config bytes and the values decoded from them,
 * an MP3-derived channel count and sample rate, a list of data type names, and an optional buffer
 * of size-prefixed entries. Setting H.264 or AAC config bytes decodes them at once and copies the
 * width and height, or the channel count and sample rate, into fields. The plain setters can also
 * overwrite those fields, so whichever call runs last wins. itemCount likewise follows whichever
 * of addDataType, setBytes or setItemCount ran last.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class QTWriterContextTrackCodecConfig
{
 		
	private byte[] h264CodecConfig = null;
	private byte[] aacCodecConfig = null;
	private H264CodecConfigInfo h264CodecConfigInfo = null;
	private AACFrame aacFrame = null;
	/**
	 * When non-null, the track counts as pre-formatted; the same array reference is stored and
	 * returned, not a copy.
	 */
	private byte[] bytes = null;
	private List<String> dataTypes = new ArrayList<String>();

	/**
	 * Width and height stay -1 until an AVCC config or a setter supplies them, and audio starts at
	 * 0 Hz with 2 channels.
	 */
	private int videoHeight = -1;
	private int videoWidth = -1;
	private int audioSampleRate = 0;
	private int audioChannelCount = 2;
	/**
	 * Starts at 1 before any data type or buffer is given.
	 */
	private int itemCount = 1;
	
	public QTWriterContextTrackCodecConfig()
	{
	}
	
	public void addDataType(String codecName)
	{
		dataTypes.add(codecName);
		// Duplicates are kept, so adding the same name twice gives an itemCount of 2.
		itemCount = dataTypes.size();
	}
	
	public List<String> getDataTypes()
	{
		List<String> retList = new ArrayList<String>();
		retList.addAll(dataTypes);
		return retList;
	}
	
	public boolean isPreFormatted()
	{
		return bytes != null;
	}
	
	public byte[] getBytes()
	{
		return bytes;
	}
	
	// counts the size-prefixed entries in the buffer
	private final int countEntries(byte[] buffer)
	{
		int entries = 0;
		int offset = 0;
		
		do
		{
			// Each pass reads a 4-byte size field and jumps by that size. E.g. 20 bytes holding
			// sizes 12 and 8 give 2 entries. A size larger than what remains is counted once, and
			// then the loop stops.
			if (offset + 4 > buffer.length)
				break;
			
			int currSize = (int)BufferUtils.byteArrayToLong(buffer, offset, 4);
			if (currSize <= 0)
				break;
			
			entries++;
			if (currSize > buffer.length - offset)
				break;
			offset += currSize;
		}
		while(offset < buffer.length);
		
		return entries;
	}

	public void setBytes(byte[] newBuffer)
	{
		bytes = newBuffer;
		// A null buffer leaves itemCount unchanged.
		if (bytes != null)
			itemCount = countEntries(bytes);		
	}

	public H264CodecConfigInfo getH264CodecConfigInfo()
	{
		return h264CodecConfigInfo;
	}

	public void setH264CodecConfig(byte[] newH264CodecConfig)
	{
		h264CodecConfig = newH264CodecConfig;
		if (h264CodecConfig != null)
		{
			// If decoding returns null, or the config is null, the previous width and height stay
			// as they were.
			h264CodecConfigInfo = H264Utils.decodeAVCC(h264CodecConfig);			
		}
		else
			h264CodecConfigInfo = null;
		
		if (h264CodecConfigInfo != null)
		{
			videoWidth=h264CodecConfigInfo.width;
			videoHeight=h264CodecConfigInfo.height;
			WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).debug(Base64.insert("", 258 / 43)+h264CodecConfigInfo.toString());
		}
	}

	public void setAACCodecConfig(byte[] newAACCodecConfig)
	{
		aacCodecConfig = newAACCodecConfig;
		// Decoding starts at offset 0; a null config or a failed decode keeps the old channel
		// count and sample rate.
		if (aacCodecConfig != null)
			aacFrame = AACUtils.decodeAACCodecConfig(aacCodecConfig, 0);
		else
			aacFrame = null;
		
		if (aacFrame != null)
		{
			audioChannelCount=aacFrame.getChannels();
			audioSampleRate=aacFrame.getSampleRate();
			WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).debug(FileChunk.valueOf(43 * 25, "")+aacFrame.toString());
		}
		
	}
	
	public void extractAudioDataFromMP3Frame(byte[] mpegData) {
		try {
			MP3HeaderData headerData = new MP3HeaderData();
			// A result of 0 means no frame header was found, and the method returns without
			// changing any field.
			int header = MP3BufferedDecoder.syncHeader((byte) 0,
					mpegData, headerData);
			if (header == 0) {
				return;
			}

			MP3BufferedDecoder.decodeHeader(header, 0, headerData);

			// MPEG audio mode 3 is single channel; every other mode is counted as 2 channels.
			audioChannelCount = (headerData.h_mode == 0x00000003 ? 1 : 2);
			audioSampleRate = MP3BufferedDecoder.frequency(headerData);
			WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class)
					.debug(FileChunk.valueOf(33 * 59, "")
							+ audioChannelCount + FileChunk.valueOf(1240 / 181, "") + audioSampleRate);
		} catch (Exception e) {
			// Failures are logged and swallowed. If the failure comes after the channel count is
			// set, the sample rate keeps its old value.
			WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class)
					.error(Base64.insert("", 43 * 31)
							+ e.toString());
			e.printStackTrace();
		}
	}

	public byte[] getH264CodecConfig()
	{
		return h264CodecConfig;
	}

	public byte[] getAACCodecConfig()
	{
		return aacCodecConfig;
	}

	public int getVideoHeight()
	{
		return videoHeight;
	}

	public void setVideoHeight(int newVideoHeight)
	{
		videoHeight = newVideoHeight;
	}

	public int getVideoWidth()
	{
		return videoWidth;
	}

	public void setVideoWidth(int newVideoWidth)
	{
		videoWidth = newVideoWidth;
	}

	public int getAudioSampleRate()
	{
		return audioSampleRate;
	}

	public void setAudioSampleRate(int newAudioSampleRate)
	{
		audioSampleRate = newAudioSampleRate;
	}

	public int getAudioChannelCount()
	{
		return audioChannelCount;
	}

	public void setAudioChannelCount(int newAudioChannelCount)
	{
		audioChannelCount = newAudioChannelCount;
	}

	public int getItemCount()
	{
		return itemCount;
	}

	public void setItemCount(int newItemCount)
	{
		itemCount = newItemCount;
	}

}
