/*
 * Estimates the audio and video bitrates of an incoming stream from its first packets, or takes
 * them from the stream's metadata when present. init reads limits from the transcoder's
 * properties, and each packet is then passed to handlePacket. Audio (type 8) and video (type 9)
 * media packets go to a per-track CalculatorValues that sums sizes and timecode gaps, while data
 * packets (type 18) go to the metadata check. Calculation ends once both metadata rates are known
 * or bitrateCalculatorDuration wall-clock milliseconds have passed since the first packet. The
 * getters prefer metadata rates over measured ones.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.OnMetadataBasic;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;

public class TranscoderSessionBitrateCalculator
{
	/**
	 * Cleared by handlePacket when measuring is done; callers poll isCalculating.
	 */
	protected boolean calculating = true;
	protected long startTimecode = -1L;
	/**
	 * Wall-clock milliseconds to keep measuring.
	 */
	protected int bitrateCalculatorDuration = 3000;
	protected int bitrateCalculatorDefaultAudioDuration = 30;
	protected int bitrateCalculatorDefaultVideoDuration = 30;
	protected int bitrateCalculatorMaxAudioDuration = 1000;
	protected int bitrateCalculatorMaxVideoDuration = 1000;
	
	protected CalculatorValues audioValues = new CalculatorValues();
	protected CalculatorValues videoValues = new CalculatorValues();
	
	protected boolean haveAudioDataRate = false;
	protected int audioDataRate = -1;
	protected boolean haveVideoDataRate = false;
	protected int videoDataRate = -1;

	/*---------------------------------------------------------------------------------------------
	 Calculator values class
	---------------------------------------------------------------------------------------------*/	
	class CalculatorValues
	{
		long firstTimecode = -1L;
		long lastTimecode = -1L;
		int lastSize = -1;
		long totalBytes = -1L;
		long totalDuration = -1L;
		int defaultDuration = 30;
		int maxDuration = 1000;
		String streamName = "";
		
		/**
		 * Each packet's size is counted with the gap to the packet after it, so the first packet
		 * only sets the starting point and the latest size is never counted. A gap that is
		 * negative or above maxDuration is replaced by defaultDuration; with the defaults, a 1500
		 * ms jump counts as 30 ms.
		 */
		public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
		{
			long timecode = amfPacket.getAbsTimecode();
			int tagSize = amfPacket.getSize();
			
			if (firstTimecode < 0L)
				firstTimecode = timecode;
			else
			{
				long duration = timecode - lastTimecode;
				if (duration < 0)
					duration = defaultDuration;
				else if ( duration > maxDuration)
					duration = defaultDuration;
				
				totalDuration += duration;
				totalBytes += lastSize;
			}
			
			lastTimecode = timecode;
			lastSize = tagSize;
		}
		
		/**
		 * Bits per second as bytes times 8000 divided by milliseconds, using integer division;
		 * 37500 bytes over 3000 ms gives 100000, and the result is 0 until some duration is
		 * counted.
		 */
		public long getBitrate()
		{
			long bitrate = 0L;
 
			if (totalDuration > 0)
				bitrate = totalBytes * 8L * 1000L / totalDuration;

			return bitrate; 
		}
	}
	
	/**
	 * Reads each limit from properties, using its current value as the default. It then copies the
	 * default and maximum gap durations into the two track calculators and names them from the
	 * application context and stream name.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		WMSProperties props = liveStreamTranscoder.getProperties();
		
		bitrateCalculatorDuration = props.getPropertyInt(FileChunk.valueOf(108 + 26, ""), bitrateCalculatorDuration);
		bitrateCalculatorDefaultAudioDuration = props.getPropertyInt(Base64.insert("", 16 - -32), bitrateCalculatorDefaultAudioDuration);
		bitrateCalculatorDefaultVideoDuration = props.getPropertyInt(FileChunk.valueOf(609 / 200, ""), bitrateCalculatorDefaultVideoDuration);
		bitrateCalculatorMaxAudioDuration = props.getPropertyInt(FileChunk.valueOf(95 - 64, ""), bitrateCalculatorMaxAudioDuration);
		bitrateCalculatorMaxVideoDuration = props.getPropertyInt(FileChunk.valueOf(23 * 61, ""), bitrateCalculatorMaxVideoDuration);
		
		String streamNameBase = liveStreamTranscoder.getAppInstance().getContextStr()+""+liveStreamTranscoder.getStreamName();

		audioValues.defaultDuration = bitrateCalculatorDefaultAudioDuration;
		audioValues.maxDuration = bitrateCalculatorMaxAudioDuration;
		audioValues.streamName = streamNameBase+Base64.insert("", 1521 / 231);
		
		videoValues.defaultDuration = bitrateCalculatorDefaultVideoDuration;
		videoValues.maxDuration = bitrateCalculatorMaxVideoDuration;
		videoValues.streamName = streamNameBase+Base64.insert("", 157 / 37);
	}
	
	/**
	 * Each positive metadata rate is multiplied by 1024 and truncated (128 gives 131072); a
	 * missing or non-positive rate leaves its flag unset, so the measured rate is used instead.
	 */
	public void inspectOnMetaData(IMediaStream stream, AMFPacket amfPacket)
	{
		OnMetadataBasic onMetadataBasic = FLVUtils.getOnMetadataData(amfPacket);
		if (onMetadataBasic != null)
		{
			if (onMetadataBasic.audiodatarate > 0.0)
			{
				haveAudioDataRate = true;
				audioDataRate = (int)(onMetadataBasic.audiodatarate * 1024);
			}

			if (onMetadataBasic.videodatarate > 0.0)
			{
				haveVideoDataRate = true;
				videoDataRate = (int)(onMetadataBasic.videodatarate * 1024);
			}
		}
	}
	
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		// The start time is the wall-clock time of the first packet, not a stream timecode.
		long currentTimecode = System.currentTimeMillis();
		if (startTimecode < 0)
			startTimecode = currentTimecode;
		
		switch(amfPacket.getType())
		{
			case 8:
				// Codec configuration packets are skipped so they count toward neither size nor
				// timing.
				if (!FLVUtils.isAudioCodecConfig(amfPacket))
				{
					audioValues.handlePacket(stream, amfPacket);
				}
				break;
				
			case 9:
				if (!FLVUtils.isVideoCodecConfig(amfPacket))
				{
					videoValues.handlePacket(stream, amfPacket);
				}
				break;
				
			case 18:
				inspectOnMetaData(stream, amfPacket);				
				break;
		}
				
		// Checked after every packet, so measuring can end on any packet type.
		if ((haveAudioDataRate && haveVideoDataRate) || (currentTimecode - startTimecode) > bitrateCalculatorDuration)
		{
			calculating = false;
		}
	}

	public boolean isCalculating()
	{
		return calculating;
	}

	public void setCalculating(boolean calculating)
	{
		this.calculating = calculating;
	}
	
	/**
	 * Returns the scaled metadata rate if one was seen, otherwise the measured rate.
	 */
	public long getVideoBitrate()
	{
		long videoBitrate = 0L;
		if (haveVideoDataRate)
			videoBitrate = videoDataRate;
		else
			videoBitrate = videoValues.getBitrate();
		
		return videoBitrate;
	}
	
	public long getAudioBitrate()
	{
		long audioBitrate = 0L;

		if (haveAudioDataRate)
			audioBitrate = audioDataRate;
		else
			audioBitrate = audioValues.getBitrate();
		
		return audioBitrate;
	}
}
