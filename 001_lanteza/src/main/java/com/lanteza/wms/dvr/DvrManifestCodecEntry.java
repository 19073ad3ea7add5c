/*
 * Manifest entry carrying the audio and video codec descriptions that apply from a given timecode.
 * It is always built with record type 999 and with stop equal to start, so its duration is zero.
 * serialize writes the layout that the factory's 999 branch reads. getManifestRepresentation emits
 * each codec's bytes as Base64.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.DataOutputStream;

public class DvrManifestCodecEntry extends DvrManifestEntry
{
	private static final Class<DvrManifestCodecEntry> logClass = DvrManifestCodecEntry.class;

	private MediaCodecInfoVideo videoCodec = null;
	private MediaCodecInfoAudio audioCodec = null;

	public DvrManifestCodecEntry(int index, long dvrStart, long packetTime, long utcTime, MediaCodecInfoAudio audioCodec, MediaCodecInfoVideo videoCodec)
	{
		// 999 is the codec record type
		super(999, index, dvrStart, dvrStart, packetTime, utcTime);
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
	}

	public MediaCodecInfoVideo getVideoCodec()
	{
		return videoCodec;
	}

	public MediaCodecInfoAudio getAudioCodec()
	{
		return audioCodec;
	}

	/**
	 * Unlike the chunk entry, no stop timecode is written, because the reader sets stop equal to
	 * start.
	 */
	public void serialize(DataOutputStream ds)
	{
		try
		{
			// version
			ds.writeByte(2);

			// 4 bytes - type
			ds.writeInt(type);
			// 4 bytes - index
			ds.writeInt(index);
			// 8 byte - timecode
			ds.writeLong(dvrStart);

			// version > 1
			ds.writeLong(packetTime);
			ds.writeLong(utcTime);

			// A null codec is written as length 0, which reads back as null. Video is written
			// before audio even though the constructor takes audio first, because the order must
			// match the reader, not the argument list.
			if (videoCodec == null)
			{
				ds.writeInt(0);
			}
			else
			{
				int size = videoCodec.getSerializeSize();
				byte[] baVideo = new byte[size];
				videoCodec.serialize(baVideo, 0);
				ds.writeInt(size);
				ds.write(baVideo);
			}

			if (audioCodec == null)
			{
				ds.writeInt(0);
			}
			else
			{
				int size = audioCodec.getSerializeSize();
				byte[] baAudio = new byte[size];
				audioCodec.serialize(baAudio, 0);
				ds.writeInt(size);
				ds.write(baAudio);
			}

		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.valueOf(34 + 96, "") + ex.toString());
			ex.printStackTrace();
		}
	}

	public String getManifestRepresentation()
	{
		// A null or empty codec becomes an empty string through encodeBytes.
		String entry = String.format(Base64.insert("", -62 - 32), FileChunk.valueOf(110/34, ""), encodeBytes(audioCodec == null ? null : audioCodec.serialize()), FileChunk.valueOf(60 - -32, ""), encodeBytes(videoCodec == null ? null : videoCodec.serialize()));
		entry = getCommonInitialTextRepString() + entry + Base64.insert("", 34 + 67);
		return entry;
	}

	@Override
	public String toString()
	{
		return String.format(Base64.insert("", 810/206), Base64.insert("", 33*15), type, index, dvrStart, dvrStop, videoCodec, audioCodec);
	}

}
