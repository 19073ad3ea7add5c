/*
 * Shared codec fields for audio and video descriptions: a type tag (8 audio, 9 video), a codec id
 * and an optional codec config byte array. serialize writes a 1-byte format version, type, codec
 * id, a 3-byte config length and the config bytes; the subclasses call it first and append their
 * own fields after it. deserialize reads the same header and keeps the leading byte in version,
 * which subclasses consult to decide which trailing fields are present.
 */
package com.lanteza.wms.media.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;

import java.util.Arrays;

public abstract class MediaCodecInfoBase implements IMediaCodecInfo
{
	/**
	 * Stays -1 until deserialize fills it from the first byte; the video subclass checks it before
	 * reading a frame rate.
	 */
	protected int version = -1;
	protected int type = -1;
	protected int codecId = -1;
	/**
	 * May be null; null and an empty array both serialize with length 0.
	 */
	protected byte[] codecConfig = null;

	public MediaCodecInfoBase()
	{}
	
	public void deepCopy(MediaCodecInfoBase mci)
	{
		this.type = mci.type;
		this.codecId = mci.codecId;
		// Cleared first so that a null source config leaves this object with null instead of its
		// old array.
		this.codecConfig = null;
		if (mci.codecConfig != null)
		{
			this.codecConfig = new byte[mci.codecConfig.length];
			System.arraycopy(mci.codecConfig, 0, this.codecConfig, 0, this.codecConfig.length);
		}
	}

	public boolean equals(MediaCodecInfoBase mci)
	{
		if (mci == null)
			return false;

		// Arrays.equals compares contents and treats two null configs as equal.
		if (type == mci.type && codecId == mci.codecId && Arrays.equals(codecConfig, mci.codecConfig))
			return true;
		return false;
	}
	
	public int hashCode()
	{
		final int prime = 31;
		int hashCode = 17;
		hashCode = prime * hashCode + type;
		hashCode = prime * hashCode + codecId;
		// Arrays.hashCode returns 0 for a null config.
		hashCode = prime * hashCode + Arrays.hashCode(codecConfig);
		return hashCode;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getType()
	{
		return type;
	}

	public boolean isAudio()
	{
		return type == 8;
	}

	public boolean isVideo()
	{
		return type == 9;
	}
	
	public int getCodecId()
	{
		return codecId;
	}
	
	public void setCodecId(int codecId)
	{
		this.codecId = codecId;
	}
	
	public byte[] getCodecConfig()
	{
		return codecConfig;
	}
	
	public void setCodecConfig(byte[] codecConfig)
	{
		// The caller's array is stored as-is, so changes the caller makes to it afterwards show up
		// here and in serialize.
		this.codecConfig = codecConfig;
	}

	public int getSerializeSize()
	{
		// 1 version byte, 4 type, 4 codec id, 3 length, then the config; e.g. no config gives 12
		// bytes.
		return 1 + 4 + 4 + 3 + (codecConfig != null ? codecConfig.length : 0);
	}

	public int serialize(byte[] buf, int offset)
	{
		// The version byte written is 2 regardless of the version field read by deserialize.
		buf[offset] = 2;
		offset++;
		BufferUtils.intToByteArray(type, buf, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(codecId, buf, offset, 4);
		offset += 4;
		if(codecConfig != null)
		{
			// The length takes 3 bytes, the same width deserialize reads back.
			BufferUtils.intToByteArray(codecConfig.length, buf, offset, 3);
			offset += 3;
			System.arraycopy(codecConfig, 0, buf, offset, codecConfig.length);
			offset += codecConfig.length;
		}
		else
		{
			BufferUtils.intToByteArray(0, buf, offset, 3);
			offset += 3;
		}
		return offset;
	}

	public int deserialize(byte[] buf, int offset, int  length)
	{
		// The leading byte is kept so subclasses can check it after this method returns.
		version = buf[offset];
		offset++;
		type = BufferUtils.byteArrayToInt(buf,offset, 4);
		offset += 4;
		codecId = BufferUtils.byteArrayToInt(buf, offset, 4);
		offset += 4;
		int codecConfigLen = BufferUtils.byteArrayToInt(buf, offset, 3);
		offset += 3;
		// With a length of 0 nothing is read and codecConfig keeps whatever it held before.
		if(codecConfigLen > 0)
		{
			codecConfig = new byte[codecConfigLen];
			System.arraycopy(buf, offset, codecConfig, 0, codecConfigLen);
			offset += codecConfigLen;
		}
		
		return offset;
	}

	public String toCodecsStr()
	{
		// Default codecs string, used by subclasses that do not override this method.
		return FileChunk.valueOf(25 * 35, "");
	}
}
