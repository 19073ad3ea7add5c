/*
 * A plain holder that a parser fills: the raw decoder configuration bytes and three small integers
 * taken from them, each settable and, apart from the compatibility value, readable.
 */
package com.lanteza.wms.mediareader.h264.atom;

/**
 * The avcC box of an H.264 sample entry: the AVCDecoderConfigurationRecord and its profile, compatibility and level bytes.
 */
public class AVCCData
{
	/**
	 * Null until setAvccBytes is called.
	 */
	private byte[] avccBytes = null;
	private int avcProfile = 0;
	private int avcProfileCompat = 0;
	private int avcLevel = 0;

	public byte[] getAvccBytes()
	{
		return avccBytes;
	}

	public void setAvccBytes(byte[] avccBytes)
	{
		this.avccBytes = avccBytes;
	}

	public int getAvcProfile()
	{
		return avcProfile;
	}

	public void setAvcProfile(int avcProfile)
	{
		this.avcProfile = avcProfile;
	}

	public void setAvcProfileCompat(int avcProfileCompat)
	{
		this.avcProfileCompat = avcProfileCompat;
	}

	public int getAvcLevel()
	{
		return avcLevel;
	}

	public void setAvcLevel(int avcLevel)
	{
		this.avcLevel = avcLevel;
	}
}
