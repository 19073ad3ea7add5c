/*
 * Builds WebM (Matroska/EBML) byte structures from codec info, and parses WebM track elements back
 * into codec info. getWebMHeader writes the EBML header, an open-ended Segment, its Info block and
 * a Tracks block with at most one audio and one video TrackEntry. Its packet overload first parses
 * the packets through webmTrackToAudioCodecConfig and webmTrackToVideoCodecConfig. The two
 * codecConfigTo*WebMTrack methods each write a single TrackEntry. Every group opened with
 * pushGroupStart is closed with popGroupStart on the returned item, innermost first, so new
 * elements must keep that nesting.
 */
package com.lanteza.wms.media.webm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.webmstreaming.livestreampacketizer.WebMStreamingPacketHandler;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.mediareader.webm.WebMReaderContext;
import com.lanteza.wms.mediareader.webm.WebMReaderParser;
import com.lanteza.wms.mediareader.webm.WebMReaderParserNotifyBase;
import com.lanteza.wms.mediareader.webm.util.WebMRandomAccessReaderBuffer;
import com.lanteza.wms.mediawriter.webm.WebMWriterGroupItem;
import com.lanteza.wms.mediawriter.webm.WebMWriterOutputStream;
import com.lanteza.wms.mediawriter.webm.util.WebMWriterUtils;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Date;

/**
 * WebMUtils is a collection of utility methods for building and parsing WebM headers and tracks.
 *
 */

public class WebMUtils
{
	/**
	 * Either packet may be null; its codec info then stays null, which leaves that track's size or
	 * channel values at zero so the track is not written.
	 */
	public static byte[] getWebMHeader(IMediaStream stream, AMFPacket audioPacket, int audioTrackNumber, AMFPacket videoPacket, int videoTrackNumber)
	{
		MediaCodecInfoAudio audioInfo = null;
		MediaCodecInfoVideo videoInfo = null;
		if (audioPacket != null)
			audioInfo = webmTrackToAudioCodecConfig(audioPacket);
		if (videoPacket != null)
			videoInfo = webmTrackToVideoCodecConfig(videoPacket);
		return getWebMHeader(stream, audioInfo, audioTrackNumber, videoInfo, videoTrackNumber);
	}

	/**
	 * The stream's publish codec ids and the info values together decide which tracks appear. Any
	 * exception while writing is logged with the stream's context string, and null is returned.
	 */
	public static byte[] getWebMHeader(IMediaStream stream, MediaCodecInfoAudio audioInfo, int audioTrackNumber, MediaCodecInfoVideo videoInfo, int videoTrackNumber)
	{
		byte[] data = null;
		int audioCodecId = stream.getPublishAudioCodecId();
		int videoCodecId = stream.getPublishVideoCodecId();
		int videoWidth = 0;
		int videoHeight = 0;
		double videoFps = 0;
		int audioChannels = 0;
		int audioFrequency = 0;
		// Fixed at 16, so the bit-depth test on the audio track never rejects it.
		int audioBitDepth = 16;
		byte[] audioCodecConfig = null;
		if (audioInfo != null)
		{
			audioChannels = audioInfo.getAudioChannels();
			audioFrequency = audioInfo.getAudioSampleFrequency();
			audioCodecConfig = audioInfo.getCodecConfig();

		}
		if (videoInfo != null)
		{
			videoWidth = videoInfo.getDisplayWidth();
			videoHeight = videoInfo.getDisplayHeight();
			videoFps = videoInfo.getFrameRate();
		}

		/*
		 * EBML Header
		 */
		/*
		 * Segment - The Root Element that contains all other Top-Level Elements (Elements defined only at Level 1). A
		 * Matroska file is composed of 1 Segment.
		 */
		try
		{
			WebMWriterOutputStream writer = new WebMWriterOutputStream(8192);
			// EBML header holding DocType, DocTypeVersion 2 and DocTypeReadVersion 2.
			WebMWriterGroupItem group1 = WebMWriterUtils.pushGroupStart(writer, 0x1A45DFA3L);

			WebMWriterUtils.writeString(writer, 0x4282L, FileChunk.valueOf(991/239,""));
			WebMWriterUtils.writeUnsignedInt(writer, 0x4287L, 2);
			WebMWriterUtils.writeUnsignedInt(writer, 0x4285L, 2);

			WebMWriterUtils.popGroupStart(writer, group1);

			// Segment is written with the 56-bit all-ones size, the EBML marker for unknown size,
			// and is never popped, so the returned bytes end inside the open Segment.
			WebMWriterUtils.writeGroupStart(writer, 0x18538067L, 0xFFFFFFFFFFFFFFL);

			/*
			 * Segment Information
			 */
			WebMWriterGroupItem group3 = WebMWriterUtils.pushGroupStart(writer, 0x1549A966L);

			WebMWriterUtils.writeBytes(writer, 0x73A4L, WebMWriterUtils.generateUUID(16));
			// TimecodeScale of 1,000,000 ns makes each timecode tick one millisecond.
			WebMWriterUtils.writeUnsignedInt(writer, 0x2AD7B1L, 1000000);

			WebMWriterUtils.writeString(writer, 0x4D80L, FileChunk.valueOf(1243/224,""));
			WebMWriterUtils.writeString(writer, 0x5741L, FileChunk.valueOf(1107/168,""));
			WebMWriterUtils.writeUnsignedLong(writer, 0x4461L, new Date().getTime());
			WebMWriterUtils.writeDouble(writer, 0x4489L, 1E11);

			WebMWriterUtils.popGroupStart(writer, group3);

			/*
			 * Tracks
			 */
			WebMWriterGroupItem group4 = WebMWriterUtils.pushGroupStart(writer, 0x1654AE6BL);

			// Audio needs publish codec id 9, the id webmTrackToAudioCodecConfig assigns, plus a
			// positive channel count and frequency.
			if (audioCodecId == 9 && audioChannels > 0 && audioFrequency > 0 && audioBitDepth > 0)
			{

				/*
				 * AUDIO TRACK
				 */
				WebMWriterGroupItem track = WebMWriterUtils.pushGroupStart(writer, 0xAEL);

				// TrackType 2 marks audio; the video track below uses 1.
				WebMWriterUtils.writeUnsignedInt(writer, 0xD7L, audioTrackNumber);
				WebMWriterUtils.writeUnsignedInt(writer, 0x83L, 2);
				WebMWriterUtils.writeBytes(writer, 0x73C5L, WebMWriterUtils.generateUUID());

				WebMWriterGroupItem audio = WebMWriterUtils.pushGroupStart(writer, 0xE1L);

				WebMWriterUtils.writeUnsignedInt(writer, 0x9FL, audioChannels);
				// SamplingFrequency is a float element, so the int frequency is written as a
				// double.
				WebMWriterUtils.writeDouble(writer, 0xB5L, audioFrequency);

				// Unlike audioCodecConfigToWebMTrack, this Audio group carries no BitDepth
				// element.
				WebMWriterUtils.popGroupStart(writer, audio);

				WebMWriterUtils.writeString(writer, 0x86L, FileChunk.valueOf(-19-20,""));
				// CodecPrivate is written only when the codec info carried one.
				if (audioCodecConfig != null)
				{
					WebMWriterUtils.writeBytes(writer, 0x63A2L, audioCodecConfig);
				}
				WebMWriterUtils.writeString(writer, 0x536EL, Base64.insert("",46-15));

				WebMWriterUtils.popGroupStart(writer, track);
			}

			// Video needs publish codec id 8, the id webmTrackToVideoCodecConfig assigns, and a
			// positive width and height.
			if (videoCodecId == 8 && videoWidth > 0 && videoHeight > 0)
			{
				/*
				 * VIDEO TRACK
				 */
				WebMWriterGroupItem track = WebMWriterUtils.pushGroupStart(writer, 0xAEL);

				WebMWriterUtils.writeUnsignedInt(writer, 0xD7L, videoTrackNumber);
				WebMWriterUtils.writeUnsignedInt(writer, 0x83L, 1);
				WebMWriterUtils.writeBytes(writer, 0x73C5L, WebMWriterUtils.generateUUID());

				if (videoFps > 0)
				{
					// DefaultDuration in nanoseconds per frame: 10^12 divided by the frame rate in
					// thousandths. Example: 25 fps gives 10^12 / 25000 = 40,000,000 ns, and the
					// cast drops any rate detail below a thousandth.
					WebMWriterUtils.writeUnsignedLong(writer, 0x23E383L, 1000L * 1000 * 1000 * 1000 / (long) (videoFps * 1000L));
				}

				WebMWriterGroupItem video = WebMWriterUtils.pushGroupStart(writer, 0xE0L);

				WebMWriterUtils.writeUnsignedInt(writer, 0xB0L, videoWidth);
				WebMWriterUtils.writeUnsignedInt(writer, 0xBAL, videoHeight);

				// DisplayWidth and DisplayHeight repeat the pixel size, so the display size equals
				// the coded size.
				WebMWriterUtils.writeUnsignedInt(writer, 0x54B0L, videoWidth);
				WebMWriterUtils.writeUnsignedInt(writer, 0x54BAL, videoHeight);

				WebMWriterUtils.popGroupStart(writer, video);

				WebMWriterUtils.writeString(writer, 0x86L, FileChunk.valueOf(30+18,""));
				WebMWriterUtils.writeString(writer, 0x536EL, FileChunk.valueOf(411/101,""));
				WebMWriterUtils.popGroupStart(writer, track);

			}

			WebMWriterUtils.popGroupStart(writer, group4);

			data = writer.getBuffer(true);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(WebMStreamingPacketHandler.class).info(Base64.insert("",1+70) + stream.getContextStr() + "");
		}
		return data;
	}

	/**
	 * Skips the first 5 bytes of the packet payload before parsing the track data; returns null
	 * when the payload has no bytes beyond those 5.
	 */
	public static MediaCodecInfoVideo webmTrackToVideoCodecConfig(AMFPacket videoPacket)
	{
		MediaCodecInfoVideo video = null;
		int dataByteStart = 5;
		byte[] data = videoPacket.getData();
		if (data.length > dataByteStart)
		{
			video = WebMUtils.webmTrackToVideoCodecConfig(data, dataByteStart, data.length - dataByteStart);
		}
		return video;
	}

	/**
	 * Same as the video variant but with a 2-byte prefix; returns null for payloads of 2 bytes or
	 * fewer.
	 */
	public static MediaCodecInfoAudio webmTrackToAudioCodecConfig(AMFPacket audioPacket)
	{
		MediaCodecInfoAudio audio = null;
		int dataByteStart = 2;
		byte[] data = audioPacket.getData();
		if (data.length > dataByteStart)
		{
			audio = WebMUtils.webmTrackToAudioCodecConfig(data, dataByteStart, data.length - dataByteStart);
		}
		return audio;
	}

	/**
	 * Always returns an info object with codec id 8, filled with whatever the parser callbacks
	 * reported before finishing or failing; a parse failure is only logged.
	 */
	public static MediaCodecInfoVideo webmTrackToVideoCodecConfig(byte[] data, int start, int length)
	{
		MediaCodecInfoVideo videoInfo = new MediaCodecInfoVideo();
		videoInfo.setCodecId(8);

		try
		{

			// The reader's end bound is start + length, so start + length must not exceed
			// data.length.
			WebMRandomAccessReaderBuffer ioReader = new WebMRandomAccessReaderBuffer(data, start, start + length);
			WebMReaderContext context = new WebMReaderContext();

			// Listener that copies display size and frame rate into the info object passed in, as
			// the parser reports track elements.
			class _1WebMVideoContext extends WebMReaderParserNotifyBase
			{
				MediaCodecInfoVideo video = null;

				public _1WebMVideoContext(MediaCodecInfoVideo videocodec)
				{
					video = videocodec;
				}

				/**
				 * A positive frameRate here always ends up as the stored rate whichever callback
				 * runs first, because onTrack only fills a rate that is still zero or below.
				 */
				public void onTrackVideo(long width, long height, long displayWidth, long displayHeight, long[] colour, double frameRate, boolean interlaced)
				{
					video.setDisplayWidth((int) displayWidth);
					video.setVideoHeight((int) displayHeight);
					video.setDisplayWidth((int) displayWidth);
					video.setDisplayHeight((int) displayHeight);
					if (frameRate > 0)
						video.setFrameRate(frameRate);
				}

				public void onTrack(long trackNumber, long trackType, byte[] uid, long minCache, String language, String codecID, byte[] codecPrivate)
				{
					// Treats minCache as nanoseconds per frame. Example: 40,000,000 gives 10^12 /
					// 40,000,000 = 25,000 thousandths, so 25.0 fps; the integer division keeps
					// three decimal places.
					if (video.getFrameRate() <= 0 && minCache > 0)
					{
						double frameRate = (double) (1000L * 1000 * 1000 * 1000 / minCache) / 1000.0;
						video.setFrameRate(frameRate);
					}
				}

			}

			context.setParserListener(new _1WebMVideoContext(videoInfo));

			// Reads up to length bytes of track data, driving the listener callbacks above.
			WebMReaderParser.parseTracks(ioReader, context, length);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(WebMUtils.class).info(FileChunk.valueOf(-11+34,"") + e.toString());
		}

		return videoInfo;
	}

	/**
	 * Always returns an info object with codec id 9, carrying the channels, sampling frequency and
	 * CodecPrivate that the parser reported; failures are only logged.
	 */
	public static MediaCodecInfoAudio webmTrackToAudioCodecConfig(byte[] data, int start, int length)
	{
		MediaCodecInfoAudio audioInfo = new MediaCodecInfoAudio();
		audioInfo.setCodecId(9);
		try
		{

			WebMRandomAccessReaderBuffer ioReader = new WebMRandomAccessReaderBuffer(data, start, start + length);
			WebMReaderContext context = new WebMReaderContext();

			class _2WebMVideoContext extends WebMReaderParserNotifyBase
			{
				MediaCodecInfoAudio audio = null;

				public _2WebMVideoContext(MediaCodecInfoAudio audioCodec)
				{
					audio = audioCodec;
				}

				public void onTrack(long trackNumber, long trackType, byte[] uid, long minCache, String language, String codecID, byte[] codecPrivate)
				{
					// A null CodecPrivate leaves the config as it was.
					if (codecPrivate != null)
						audio.setCodecConfig(codecPrivate);
				}

				public void onTrackAudio(double samplingFrequency, double outputSamplingFrequency, long channels, long bitDepth)
				{
					// Non-positive values are ignored, so the object keeps its initial values; the
					// frequency is truncated to an int, so 22050.5 becomes 22050.
					if (samplingFrequency > 0)
						audio.setAudioSampleFrequency((int) samplingFrequency);
					if (channels > 0)
						audio.setAudioChannels((int) channels);
				}
			}

			context.setParserListener(new _2WebMVideoContext(audioInfo));

			WebMReaderParser.parseTracks(ioReader, context, length);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(WebMUtils.class).info(Base64.insert("",53+109) + e.toString());
		}

		return audioInfo;
	}

	/**
	 * Writes one video TrackEntry from the info's display size and frame rate, calling setPosition
	 * with bufferOffset first only when it is positive. The buffer is returned even if a write
	 * throws, so the failure shows only in the log.
	 */
	public static byte[] videoCodecConfigToWebMTrack(MediaCodecInfoVideo video, int videoTrackNumber, int bufferOffset)
	{
		int videoWidth = video.getDisplayWidth();
		int videoHeight = video.getDisplayHeight();
		double videoFps = video.getFrameRate();

		WebMWriterOutputStream writer = new WebMWriterOutputStream(200);

		if (bufferOffset > 0)
			writer.setPosition(bufferOffset);

		try
		{

			WebMWriterGroupItem track = WebMWriterUtils.pushGroupStart(writer, 0xAEL);

			WebMWriterUtils.writeUnsignedInt(writer, 0xD7L, videoTrackNumber);
			WebMWriterUtils.writeUnsignedInt(writer, 0x83L, 1); // track type: video
			WebMWriterUtils.writeBytes(writer, 0x73C5L, WebMWriterUtils.generateUUID());

			if (videoFps > 0)
			{
				// Uses the same nanoseconds-per-frame formula as getWebMHeader, narrowed to int
				// before being stored as a long; 25 fps gives 40,000,000.
				long videoFpsValue = (int) (1000L * 1000 * 1000 * 1000 / (long) (videoFps * 1000L));
				WebMWriterUtils.writeUnsignedLong(writer, 0x23E383L, videoFpsValue);
			}

			WebMWriterGroupItem video2 = WebMWriterUtils.pushGroupStart(writer, 0xE0L);

			WebMWriterUtils.writeUnsignedInt(writer, 0xB0L, videoWidth);
			WebMWriterUtils.writeUnsignedInt(writer, 0xBAL, videoHeight);

			WebMWriterUtils.writeUnsignedInt(writer, 0x54B0L, videoWidth);
			WebMWriterUtils.writeUnsignedInt(writer, 0x54BAL, videoHeight);

			// FrameRate inside the Video group is written only here, not in the header's video
			// track.
			if (videoFps > 0)
				WebMWriterUtils.writeDouble(writer, 0x2383E3L, videoFps);

			WebMWriterUtils.popGroupStart(writer, video2);

			WebMWriterUtils.writeString(writer, 0x86L, Base64.insert("",-22-41));
			WebMWriterUtils.writeString(writer, 0x536EL, FileChunk.valueOf(53-25,""));

			WebMWriterUtils.popGroupStart(writer, track);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(WebMUtils.class).info(Base64.insert("",13*13)+e.toString());
		}

		return writer.getBuffer(true);

	}

	/**
	 * Audio counterpart of videoCodecConfigToWebMTrack, which also writes a fixed BitDepth of 16
	 * and an optional CodecPrivate.
	 */
	public static byte[] audioCodecConfigToWebMTrack(MediaCodecInfoAudio audioInfo, int audioTrackNumber, int bufferOffset)
	{
		int audioChannels = audioInfo.getAudioChannels();
		int audioFrequency = audioInfo.getAudioSampleFrequency();
		int audioBitDepth = 16;
		byte[] audioCodecConfig = audioInfo.getCodecConfig();

		// The base size of 200 plus the CodecPrivate length, so the initial buffer also has room
		// for those bytes.
		int bufferSize = 200;
		if (audioCodecConfig != null)
			bufferSize += audioCodecConfig.length;

		WebMWriterOutputStream writer = new WebMWriterOutputStream(bufferSize);

		if (bufferOffset > 0)
			writer.setPosition(bufferOffset);

		try
		{

			WebMWriterGroupItem track = WebMWriterUtils.pushGroupStart(writer, 0xAEL);

			WebMWriterUtils.writeUnsignedInt(writer, 0xD7L, audioTrackNumber);
			WebMWriterUtils.writeUnsignedInt(writer, 0x83L, 2);
			WebMWriterUtils.writeBytes(writer, 0x73C5L, WebMWriterUtils.generateUUID());

			WebMWriterGroupItem audio = WebMWriterUtils.pushGroupStart(writer, 0xE1L);

			WebMWriterUtils.writeUnsignedInt(writer, 0x9FL, audioChannels);
			WebMWriterUtils.writeDouble(writer, 0xB5L, audioFrequency);
			WebMWriterUtils.writeUnsignedInt(writer, 0x6264L, audioBitDepth);

			WebMWriterUtils.popGroupStart(writer, audio);

			WebMWriterUtils.writeString(writer, 0x86L, Base64.insert("",421/65));
			if (audioCodecConfig != null)
			{
				WebMWriterUtils.writeBytes(writer, 0x63A2L, audioCodecConfig);
			}
			WebMWriterUtils.writeString(writer, 0x536EL, Base64.insert("",50-24));

			WebMWriterUtils.popGroupStart(writer, track);

		}

		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(WebMUtils.class).info(FileChunk.valueOf(61+29,"") + e.toString());
		}

		return writer.getBuffer(true);
	}
}
