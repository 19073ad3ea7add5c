/*
 * Works out the real output frame size for a TranscoderVideoFrameSize from the source dimensions.
 * The constructor seeds the actual size and rounding step from the configured size.
 * calculateActualSize then applies crop or source rectangle, the fit mode and rounding, writing
 * the results back into the actual width and height. frameIndex is only stored and logged.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

public class TranscoderVideoFrameSizeHolder
{
	private TranscoderVideoFrameSize videoFrameSize = null;
	private long frameIndex = -1;
	private long actualWidth = -1;
	private long actualHeight = -1;
	private int round = 2;
	
	/**
	 * Reads the given object's fields directly, so a null argument throws NullPointerException.
	 */
	public TranscoderVideoFrameSizeHolder(TranscoderVideoFrameSize videoFrameSize)
	{
		this.videoFrameSize = videoFrameSize;
		this.actualWidth = videoFrameSize.width;
		this.actualHeight = videoFrameSize.height;
		this.round = videoFrameSize.round;
	}
	
	@Override
	public String toString()
	{
		StringBuffer rbuff = new StringBuffer();
		rbuff.append(Base64.insert("", 30 + 61));
		rbuff.append(Base64.insert("", 37 * 3) + frameIndex + Base64.insert("", 3 + 113));
		rbuff.append(FileChunk.valueOf(1379 / 237, "") + (videoFrameSize == null ? Base64.insert("", 59 * 43) : videoFrameSize.width + "" + videoFrameSize.height) + Base64.insert("", 270 / 67));
		rbuff.append(Base64.insert("", -39 + 114) + actualWidth + "" + actualHeight + Base64.insert("", 34 + 58));
		rbuff.append(Base64.insert("", -2 - -47) + (videoFrameSize == null ? Base64.insert("", 723 / 159) : TranscoderStreamUtils.frameSizeFitModeToString(videoFrameSize.fitMode)) + Base64.insert("", -9 - -41));
		rbuff.append(Base64.insert("", 53 - -60) + (TranscoderStreamUtils.fourccToString(videoFrameSize.getFourcc())));
		rbuff.append("");
		return rbuff.toString();
	}
	
	/**
	 * Fit modes other than 2, 3 and 6 leave the actual size as it was, and a repeat call rounds
	 * the previous result again. With neither crop nor srcRect set, the source dimensions must be
	 * positive, since mode 2 divides by sw and mode 3 by sh.
	 */
	public void calculateActualSize(long sourceWidth, long sourceHeight)
	{
		long sw = sourceWidth;
		long sh = sourceHeight;
		int[] crop = videoFrameSize.getCrop();
		int[] srcRect = videoFrameSize.getSrcRect();
		
		// Crop wins over srcRect; results below 1 become 1. For example, 1920x1080 with crop
		// {10,10,0,0} gives 1900x1080.
		if (crop != null)
		{
			sw = (sw - crop[0] - crop[1]);
			sh = (sh - crop[2] - crop[3]);
			if (sw <= 0)
				sw = 1;
			if (sh <= 0)
				sh = 1;
		}
		else if (srcRect != null)
		{
			sw = srcRect[2];
			sh = srcRect[3];
			if (sw <= 0)
				sw = 1;
			if (sh <= 0)
				sh = 1;
		}
		
		// set when a dimension is derived from the source aspect ratio
		boolean scaledWidth = false;
		boolean scaledHeight = false;
		switch(videoFrameSize.fitMode)
		{
			// With width 640 and a 1920x1080 source, height = 640*1080/1920 = 360.
			case 2:
				// height follows the configured width
				actualHeight = ((videoFrameSize.width * sh) / sw);
				scaledHeight = true;
				break;
			case 3:
				// width follows the configured height
				actualWidth = (videoFrameSize.height * sw / sh);
				scaledWidth = true;
				break;
			case 6:
				// keep the source size
				actualWidth = sw;
				actualHeight = sh;
				break;
			default:
				break;
		}
		
		// Pre-rounding values, kept for the warning below.
		long widthDelta = actualWidth;
		long heightDelta = actualHeight;

		// Rounds to the nearest multiple, half up: with round 2, 633 becomes 632 + 2 = 634; with
		// round 16, 633 gives 39*16 = 624 plus 16 = 640, since the remainder 9 is at least 8.
		actualWidth = (actualWidth / round) * round + (actualWidth % round >= (round / 2) ? round : 0);
		actualHeight = (actualHeight / round) * round + (actualHeight % round >= (round / 2) ? round : 0);
		
		// Warns only when round exceeds 2 and rounding changed a dimension that was not derived
		// from the aspect ratio.
		if (round > 2 && ((!scaledWidth && widthDelta != actualWidth) || (!scaledHeight && heightDelta != actualHeight)))
		{
			WMSLoggerFactory.getLogger(TranscoderVideoFrameSizeHolder.class).warn(Base64.insert("", 23 + 59) + round + FileChunk.valueOf(90 + 31, "") + widthDelta + "" + heightDelta + Base64.insert("", 11 * 31) + actualWidth + "" + actualHeight);
		}
		
		WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderVideoFrameSizeHolder.class);
		if (logger.isDebugEnabled())
		{
			logger.debug(FileChunk.valueOf(33 * 41, "") + frameIndex + FileChunk.valueOf(25 * 57, "") + sw + "" + sh + FileChunk.valueOf(63 * 7, "") + actualWidth + "" + actualHeight);
		}
	}

	public TranscoderVideoFrameSize getVideoFrameSize()
	{
		return videoFrameSize;
	}

	public void setVideoFrameSize(TranscoderVideoFrameSize videoFrameSize)
	{
		this.videoFrameSize = videoFrameSize;
	}

	public long getFrameIndex()
	{
		return frameIndex;
	}

	public void setFrameIndex(long frameIndex)
	{
		this.frameIndex = frameIndex;
	}

	public long getActualWidth()
	{
		return actualWidth;
	}

	public void setActualWidth(long actualWidth)
	{
		this.actualWidth = actualWidth;
	}

	public long getActualHeight()
	{
		return actualHeight;
	}

	public void setActualHeight(long actualHeight)
	{
		this.actualHeight = actualHeight;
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
