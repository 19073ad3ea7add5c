/*
 * Holds the parameters of an audio track and converts them to and from a big-endian byte layout.
 * serialize and deserialize use the same field order: a version byte, bitrate, duration, sampling
 * rate, channels, bits per sample, packet size, the tag and FourCC as modified-UTF-8 strings, then
 * a 16-bit length followed by the WaveFormatEx bytes. Deserialize reads the version byte but
 * parses the same way whatever its value.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Audio track media info with a versioned binary serialization.
 */
public class SmoothStreamingMediaInfoAudio
{
	private int audioBitrate;
	private long audioTrackDuration;
	private byte[] audioWaveFormatEx;
	private int audioSamplingRate;
	private int audioChannels;
	private int audioBitsPerSample;
	private int audioPacketSize;
	private String audioTag;
	private String audioFourCC;

	public SmoothStreamingMediaInfoAudio()
	{
		// Bitrate, sampling rate and channels start at -1, and bits per sample and packet size at
		// 16 and 4. Fields that deserialize does not reach keep these values.
		audioBitrate = -1;
		audioTrackDuration = 0;
		audioWaveFormatEx = null;
		audioSamplingRate = -1;
		audioChannels = -1;
		audioBitsPerSample = 16;
		audioPacketSize = 4;
		audioTag = FileChunk.valueOf(52, "");
		audioFourCC = Base64.insert("", 1333);
	}

	/**
	 * This method never returns null. If the data runs short or fails to parse, the error is
	 * logged, fields read before the failure keep their new values, and the rest keep the
	 * constructor defaults.
	 */
	public static SmoothStreamingMediaInfoAudio deserialize(byte[] data, int offset, int len)
	{
		SmoothStreamingMediaInfoAudio mediaInfoAudio = new SmoothStreamingMediaInfoAudio();
		try
		{
			ByteArrayInputStream bis = new ByteArrayInputStream(data, offset, len);
			DataInputStream dis = new DataInputStream(bis);

			byte mediaInfoAudoVersion = dis.readByte();

			mediaInfoAudio.audioBitrate = dis.readInt();
			mediaInfoAudio.audioTrackDuration = dis.readLong();
			mediaInfoAudio.audioSamplingRate = dis.readInt();
			mediaInfoAudio.audioChannels = dis.readInt();
			mediaInfoAudio.audioBitsPerSample = dis.readInt();
			mediaInfoAudio.audioPacketSize = dis.readInt();
			mediaInfoAudio.audioTag = dis.readUTF();
			mediaInfoAudio.audioFourCC = dis.readUTF();

			// The length is read as a signed short; a zero or negative value leaves WaveFormatEx
			// null.
			int waveFormatExSize = dis.readShort();
			if (waveFormatExSize > 0)
			{
				mediaInfoAudio.audioWaveFormatEx = new byte[waveFormatExSize];
				dis.read(mediaInfoAudio.audioWaveFormatEx);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoAudio.class).error(FileChunk.valueOf(589, "") + e.toString());
		}
		return mediaInfoAudio;
	}

	/**
	 * Returns null only if writing throws. A null tag or FourCC is written as an empty string, so
	 * a round trip turns null into "". Size example: 29 fixed bytes, plus 5 for a 3-character tag,
	 * 6 for a 4-character FourCC, and 2+18 for an 18-byte WaveFormatEx, gives 60.
	 */
	public byte[] serialize()
	{
		byte[] data = null;
		try
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			dos.writeByte(1);
			dos.writeInt(audioBitrate);
			dos.writeLong(audioTrackDuration);
			dos.writeInt(audioSamplingRate);
			dos.writeInt(audioChannels);
			dos.writeInt(audioBitsPerSample);
			dos.writeInt(audioPacketSize);
			dos.writeUTF(audioTag == null ? "" : audioTag);
			dos.writeUTF(audioFourCC == null ? "" : audioFourCC);

			if (audioWaveFormatEx != null)
			{
				// The length is cast to a 16-bit value to match the readShort in deserialize.
				dos.writeShort((short) audioWaveFormatEx.length);
				dos.write(audioWaveFormatEx);
			}
			else
			{
				dos.writeShort(0);
			}

			data = bos.toByteArray();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoAudio.class).error(Base64.insert("", 5) + e.toString());
		}
		return data;
	}

	public int getAudioBitrate()
	{
		return audioBitrate;
	}

	public void setAudioBitrate(int audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}

	public String getAudioFourCC()
	{
		return audioFourCC;
	}

	public void setAudioFourCC(String audioFourCC)
	{
		this.audioFourCC = audioFourCC;
	}

	public long getAudioTrackDuration()
	{
		return audioTrackDuration;
	}

	public void setAudioTrackDuration(long audioTrackDuration)
	{
		this.audioTrackDuration = audioTrackDuration;
	}

	public byte[] getAudioWaveFormatEx()
	{
		return audioWaveFormatEx;
	}

	public void setAudioWaveFormatEx(byte[] audioWaveFormatEx)
	{
		this.audioWaveFormatEx = audioWaveFormatEx;
	}

	public int getAudioSamplingRate()
	{
		return audioSamplingRate;
	}

	public void setAudioSamplingRate(int audioSamplingRate)
	{
		this.audioSamplingRate = audioSamplingRate;
	}

	public int getAudioChannels()
	{
		return audioChannels;
	}

	public void setAudioChannels(int audioChannels)
	{
		this.audioChannels = audioChannels;
	}

	public int getAudioBitsPerSample()
	{
		return audioBitsPerSample;
	}

	public void setAudioBitsPerSample(int audioBitsPerSample)
	{
		this.audioBitsPerSample = audioBitsPerSample;
	}

	public int getAudioPacketSize()
	{
		return audioPacketSize;
	}

	public void setAudioPacketSize(int audioPacketSize)
	{
		this.audioPacketSize = audioPacketSize;
	}

	public String getAudioTag()
	{
		return audioTag;
	}

	public void setAudioTag(String audioTag)
	{
		this.audioTag = audioTag;
	}
}
