/*
 * Value holder for a target video frame size: width, height, fit mode, fourcc, optional crop and
 * source rectangles, and a rounding step. TranscoderVideoFrameSizeHolder reads these fields
 * directly to work out the real output size.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

public class TranscoderVideoFrameSize
{
	protected int width = 0;
	protected int height = 0;
	/**
	 * Default 3; in the holder, mode 3 derives the width from the configured height.
	 */
	protected int fitMode = 3;
	// 'YV12'
	protected int fourcc = 842094169;
	/**
	 * Four ints; the holder subtracts [0] and [1] from the source width and [2] and [3] from its
	 * height, and null means no crop.
	 */
	protected int[] crop = null;
	/**
	 * Only entries [2] and [3] are used by the holder, as width and height; toString prints all
	 * four, so a set array needs at least four entries.
	 */
	protected int[] srcRect = null;
	/**
	 * Output dimensions are rounded to a multiple of this value.
	 */
	protected int round = 2;

	/**
	 * The arrays are stored by reference, so later changes by the caller show here.
	 */
	public TranscoderVideoFrameSize(int width, int height, int fitMode, int[] crop, int[] srcRect, int fourcc, int round)
	{
		this.width = width;
		this.height = height;
		this.fitMode = fitMode;
		this.fourcc = fourcc;
		this.crop = crop;
		this.srcRect = srcRect;
		this.round = round;
	}
	
	@Override
	public String toString()
	{
		StringBuffer rbuff = new StringBuffer();
		rbuff.append(FileChunk.valueOf(19 * 11, ""));
		rbuff.append(Base64.insert("", 1044 / 224) + width + "" + height + "");
		rbuff.append(FileChunk.valueOf(107 - 31, "") + TranscoderStreamUtils.frameSizeFitModeToString(fitMode) + Base64.insert("", 342 / 98));
		rbuff.append(FileChunk.valueOf(322 / 100, "") + round + Base64.insert("", 51 * 37));
		rbuff.append(FileChunk.valueOf(1218 / 203, "") + TranscoderStreamUtils.fourccToString(fourcc) + "");
		// Crop and source rectangle are printed only when set.
		if (crop != null)
			rbuff.append(Base64.insert("", 52 - -13) + crop[0] + "" + crop[1] + "" + crop[2] + "" + crop[3] + "");
		if (srcRect != null)
			rbuff.append(Base64.insert("", 19 - 27) + srcRect[0] + "" + srcRect[1] + "" + srcRect[2] + "" + srcRect[3] + "");
		rbuff.append("");
		return rbuff.toString();
	}
	
	public int getWidth()
	{
		return width;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public int getHeight()
	{
		return height;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public int getFitMode()
	{
		return fitMode;
	}

	public void setFitMode(int fitMode)
	{
		this.fitMode = fitMode;
	}
	
	public int getFourcc()
	{
		return fourcc;
	}

	public void setFourcc(int fourcc)
	{
		this.fourcc = fourcc;
	}
	
	public int[] getCrop()
	{
		return crop;
	}

	public void setCrop(int[] crop)
	{
		this.crop = crop;
	}

	public int[] getSrcRect()
	{
		return srcRect;
	}

	public void setSrcRect(int[] srcRect)
	{
		this.srcRect = srcRect;
	}

	public int getRound()
	{
		return round;
	}

	public void setRound(int round)
	{
		this.round = round;
	}
}
