/*
 * Holds the parameters of a video track and converts them to and from a big-endian byte layout.
 * The layout is a version byte, bitrate, coded width and height, duration, FourCC, a 16-bit length
 * with the codec private data, and then display width and height. serialize always writes version
 * 2 with the display fields included. deserialize reads the display fields only when the version
 * is above 1; for older data it sets them to the coded width and height.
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
 * Video track media info with a versioned binary serialization.
 */
public class SmoothStreamingMediaInfoVideo
{
	private int videoBitrate;
	private int videoWidth;
	private int videoHeight;
	private int displayWidth;
	private int displayHeight;
	private long videoTrackDuration;
	private String videoFourCC;
	private byte[] videoCodecPrivateData;

	public SmoothStreamingMediaInfoVideo()
	{
		// Dimensions and bitrate start at -1 and FourCC at "". Fields that deserialize does not
		// reach keep these values.
		videoBitrate = -1;
		videoWidth = -1;
		videoHeight = -1;
		displayWidth = -1;
		displayHeight = -1;
		videoTrackDuration = 0;
		videoFourCC = "";
		videoCodecPrivateData = null;
	}

	/**
	 * This method never returns null. On a parse error it logs, and fields not yet read keep their
	 * constructor defaults.
	 */
	public static SmoothStreamingMediaInfoVideo deserialize(byte[] data, int offset, int len)
	{
		SmoothStreamingMediaInfoVideo mediaInfoAudio = new SmoothStreamingMediaInfoVideo();
		try
		{
			ByteArrayInputStream bis = new ByteArrayInputStream(data, offset, len);
			DataInputStream dis = new DataInputStream(bis);

			byte mediaInfoVideoVersion = dis.readByte();
			mediaInfoAudio.videoBitrate = dis.readInt();
			// Display size is first copied from the coded size, so version-1 data, which has no
			// display fields, reports display equal to coded.
			mediaInfoAudio.displayWidth = mediaInfoAudio.videoWidth = dis.readInt();
			mediaInfoAudio.displayHeight = mediaInfoAudio.videoHeight = dis.readInt();
			mediaInfoAudio.videoTrackDuration = dis.readLong();
			mediaInfoAudio.videoFourCC = dis.readUTF();

			// A zero or negative signed length leaves the codec private data null.
			int configSize = dis.readShort();
			if (configSize > 0)
			{
				mediaInfoAudio.videoCodecPrivateData = new byte[configSize];
				dis.read(mediaInfoAudio.videoCodecPrivateData);
			}

			// Only version 2 and later data has the display fields, which overwrite the copies
			// made above.
			if (mediaInfoVideoVersion > 1)
			{
				mediaInfoAudio.displayWidth = dis.readInt();
				mediaInfoAudio.displayHeight = dis.readInt();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoVideo.class).error(FileChunk.valueOf(-19, "") + e.toString());
		}
		return mediaInfoAudio;
	}

	/**
	 * Returns null only if writing throws; a null FourCC is written as "". Size example: 21 bytes
	 * before FourCC, 6 for a 4-character FourCC, 2+30 for 30 bytes of private data and 8 for the
	 * display fields, 67 in all.
	 */
	public byte[] serialize()
	{
		byte[] data = null;
		try
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);

			dos.writeByte(2);
			dos.writeInt(videoBitrate);
			dos.writeInt(videoWidth);
			dos.writeInt(videoHeight);
			dos.writeLong(videoTrackDuration);
			dos.writeUTF(videoFourCC == null ? "" : videoFourCC);

			if (videoCodecPrivateData != null)
			{
				// The length is cast to a 16-bit value to match the readShort in deserialize.
				dos.writeShort((short) videoCodecPrivateData.length);
				dos.write(videoCodecPrivateData);
			}
			else
			{
				dos.writeShort(0);
			}

			// v2
			dos.writeInt(displayWidth);
			dos.writeInt(displayHeight);
			data = bos.toByteArray();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoVideo.class).error(Base64.insert("", 1925) + e.toString());
		}
		return data;
	}

	public int getVideoBitrate()
	{
		return videoBitrate;
	}

	public void setVideoBitrate(int videoBitrate)
	{
		this.videoBitrate = videoBitrate;
	}

	public String getVideoFourCC()
	{
		return videoFourCC;
	}

	public void setVideoFourCC(String videoFourCC)
	{
		this.videoFourCC = videoFourCC;
	}

	public int getVideoWidth()
	{
		return videoWidth;
	}

	public void setVideoWidth(int videoWidth)
	{
		this.videoWidth = videoWidth;
	}

	public int getVideoHeight()
	{
		return videoHeight;
	}

	public void setVideoHeight(int videoHeight)
	{
		this.videoHeight = videoHeight;
	}

	public long getVideoTrackDuration()
	{
		return videoTrackDuration;
	}

	public void setVideoTrackDuration(long videoTrackDuration)
	{
		this.videoTrackDuration = videoTrackDuration;
	}

	public byte[] getVideoCodecPrivateData()
	{
		return videoCodecPrivateData;
	}

	public void setVideoCodecPrivateData(byte[] videoCodecPrivateData)
	{
		this.videoCodecPrivateData = videoCodecPrivateData;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}

}
