/*
 * Video stream parameters added to the base codec fields and also exposed through the
 * ICodecConfigInfoVideo getters. serialize appends six 4-byte ints (coded size, display size,
 * profile, level) and then the frame rate as the raw 8 bytes of its double bits, after the base
 * header. deserialize reads the ints and reads the frame rate only when the version byte is above
 * 1 and enough bytes remain, so records without it still load. For codec id 7 the profile and
 * level are shown as H.264 names and are built into the codecs string.
 */
package com.lanteza.wms.media.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.media.h264.H264Utils;

public class MediaCodecInfoVideo extends MediaCodecInfoBase implements ICodecConfigInfoVideo
{
	/**
	 * Coded frame size; the display size below is kept separately and can differ.
	 */
	protected int videoWidth = 0;
	protected int videoHeight = 0;
	protected int displayWidth = 0;
	protected int displayHeight = 0;
	protected int videoProfile = 0;
	protected int videoLevel = 0;
	/**
	 * Stays 0.0 when a record carries no frame rate field.
	 */
	protected double frameRate = 0.0;

	public MediaCodecInfoVideo()
	{
		// 9 is the value that isVideo in the base class tests for.
		type = 9;
	}
	
	public void deepCopy(MediaCodecInfoVideo vci)
	{
		// The base copy duplicates the codec config array; the video fields are copied after it.
		super.deepCopy((MediaCodecInfoBase)vci);
		videoWidth = vci.videoWidth;
		videoHeight = vci.videoHeight;
		displayWidth = vci.displayWidth;
		displayHeight = vci.displayHeight;
		videoProfile = vci.videoProfile;
		videoLevel = vci.videoLevel;
		frameRate =	vci.frameRate;
	}
	
	public boolean equals(MediaCodecInfoVideo vci)
	{
		if(!super.equals(vci))
			return false;

		// All seven video fields must match once the base fields are equal.
		if(	videoWidth != vci.videoWidth ||
				videoHeight != vci.videoHeight ||
				displayWidth != vci.displayWidth ||
				displayHeight != vci.displayHeight ||
				videoProfile != vci.videoProfile ||
				videoLevel != vci.videoLevel ||
				frameRate != vci.frameRate
		)
			return false;
		return true;
	}
	
	public int hashCode()
	{
		final int prime = 31;
		int hashCode = super.hashCode();
		hashCode = prime * hashCode + videoWidth;
		hashCode = prime * hashCode + videoHeight;
		hashCode = prime * hashCode + displayWidth;
		hashCode = prime * hashCode + displayHeight;
		hashCode = prime * hashCode + videoProfile;
		hashCode = prime * hashCode + videoLevel;
		// The 64-bit pattern is split into high and low words so both halves affect the hash; e.g.
		// 25.0 and 30.0 differ in the high word.
		long frLong = Double.doubleToLongBits(frameRate);
		hashCode = prime * hashCode + (int)(frLong >>> 32);
		hashCode = prime * hashCode + (int)(frLong & 0xffffffffl);
		return hashCode;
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

	public int getVideoProfile()
	{
		return videoProfile;
	}

	public void setVideoProfile(int videoProfile)
	{
		this.videoProfile = videoProfile;
	}

	public int getVideoLevel()
	{
		return videoLevel;
	}

	public void setVideoLevel(int videoLevel)
	{
		this.videoLevel = videoLevel;
	}

	public int getSerializeSize()
	{
		// Six 4-byte ints plus one 8-byte double add 32, so a record with no codec config totals
		// 12 + 32 = 44 bytes.
		return super.getSerializeSize() + 4 + 4 + 4 + 4 + 4 + 4 + 8;
	}

	public int serialize(byte[] buf, int offset)
	{
		offset = super.serialize(buf, offset);
		BufferUtils.intToByteArray(videoWidth, buf, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(videoHeight, buf, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(displayWidth, buf, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(displayHeight, buf, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(videoProfile, buf, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(videoLevel, buf, offset, 4);
		offset += 4;
		// The double is stored as its IEEE 754 bit pattern, so deserialize gets back exactly the
		// same value.
		BufferUtils.longToByteArray(Double.doubleToLongBits(frameRate), buf, offset, 8);
		offset += 8;
		return offset;
	}

	public byte[] serialize()
	{
		byte[] buf = new byte[getSerializeSize()];
		serialize(buf, 0);
		return buf;
	}

	public int deserialize(byte[] buf, int offset, int  length)
	{
		// The base parse sets version, which the frame-rate check below depends on.
		offset = super.deserialize(buf, offset, length);
		videoWidth = BufferUtils.byteArrayToInt(buf, offset, 4);
		offset += 4;
		videoHeight = BufferUtils.byteArrayToInt(buf, offset, 4);
		offset += 4;
		displayWidth = BufferUtils.byteArrayToInt(buf, offset, 4);
		offset += 4;
		displayHeight = BufferUtils.byteArrayToInt(buf, offset, 4);
		offset += 4;
		videoProfile = BufferUtils.byteArrayToInt(buf, offset, 4);
		offset += 4;
		videoLevel = BufferUtils.byteArrayToInt(buf, offset, 4);
		offset += 4;
		
		// the frame rate is only present from format version 2 on
		if(version > 1 && offset + 8 <= length)
		{
			// If either condition fails, frameRate keeps its previous value and the returned
			// offset stops just after the level field.
			frameRate = Double.longBitsToDouble(BufferUtils.byteArrayToLong(buf, offset, 8));
			offset += 8;
		}

		return offset;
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

	public double getFrameRate()
	{
		return frameRate;
	}

	public void setFrameRate(double frameRate)
	{
		this.frameRate = frameRate;
	}
	
	public String toString()
	{
		// For codec id 7 profile and level are printed as H.264 names; other codecs print the raw
		// numbers.
		return String.format(
			FileChunk.valueOf(477 / 70, ""),
			FLVUtils.videoCodecToString(codecId),
			codecId == 7 ? H264Utils.profileIDCToString(videoProfile) : videoProfile+"",
			codecId == 7 ? H264Utils.levelIDCToString(videoLevel) : videoLevel+"",
			videoWidth, videoHeight, displayWidth, displayHeight,
			frameRate
		);
	}
	
	public String toCodecsStr()
	{
		// Fallback for ids with no case, e.g. 0, 1 or the -1 the base class starts with.
		String retStr = Base64.insert("", 17 + 60);
		switch(getCodecId())
		{
			case 2:
				retStr = Base64.insert("", 35 * 51);
				break;
			case 3:
				retStr = Base64.insert("", 11 * 43);
				break;
			case 4:
				retStr = Base64.insert("", 879 / 160);
				break;
			case 5:
				retStr = FileChunk.valueOf(942 / 162, "");
				break;
			case 6:
				retStr = Base64.insert("", 71 - 46);
				break;
			case 7:
				int level = getVideoLevel();
				int profile = getVideoProfile();
				// Both values must be positive; e.g. profile 100 and level 31 are appended as
				// "100" then "31", giving "10031" right after the prefix string.
				if(level > 0 && profile > 0)
					retStr = FileChunk.valueOf(43 * 47, "") + profile + "" + level;
				else
					retStr = Base64.insert("", 24 - 39);
				break;
			case 8:
				retStr = FileChunk.valueOf(894 / 185, "");
				break;
			case 9:
				retStr = Base64.insert("", 663 / 149);
				break;
			case 10:
				retStr = Base64.insert("", 65 - 12);
				break;
			case 11:
				retStr = Base64.insert("", 7 * 3);
				break;
			default:
				break;
		}		
		return retStr;
	}

	@Override
	public int getFrameWidth()
	{
		// Interface getters that return the same fields as getVideoWidth, getVideoHeight,
		// getVideoProfile, getVideoLevel and getCodecId.
		return videoWidth;
	}

	@Override
	public int getFrameHeight()
	{
		return videoHeight;
	}

	@Override
	public int getProfile()
	{
		return videoProfile;
	}

	@Override
	public int getLevel()
	{
		return videoLevel;
	}

	@Override
	public int getCodec()
	{
		return codecId;
	}    
}
