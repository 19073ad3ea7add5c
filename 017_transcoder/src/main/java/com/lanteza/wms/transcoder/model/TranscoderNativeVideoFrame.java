/*
 * A mutable holder with public fields and setters. isValid is its only logic: it checks that the
 * pixel buffer is big enough for the frame.
 */
package com.lanteza.wms.transcoder.model;

/**
 * A raw picture exchanged with the native engine (overlay images in, grabbed frames out): pixels of the
 * given fourcc and stride starting at frameStartOffset, and where it is placed on the destination.
 */
public class TranscoderNativeVideoFrame
{
	public byte[] bytes = null;
	public long fourcc = 0;
	public int stride = 0;
	public int frameStartOffset = 0;
	public int width = 0;
	public int height = 0;
	public int dstX = 0;
	public int dstY = 0;
	public int dstWidth = 0;
	public int dstHeight = 0;
	public int dstAlign = 0;
	/**
	 * timecode starts at -1 and has a getter but no setter, so it is set through the public field.
	 */
	public long timecode = -1;

	// pixels are loaded and hold at least one stride a row
	public boolean isValid()
	{
		// The product is taken as long so that a large stride times height cannot overflow int.
		// Example: stride 400, height 100 and offset 16 need at least 40016 bytes. Only the buffer
		// size is checked, not whether stride covers the width.
		return bytes != null && width > 0 && height > 0 && stride > 0 && bytes.length >= frameStartOffset + (long)stride * height;
	}

	public void setBytes(byte[] bytes)
	{
		this.bytes = bytes;
	}

	public void setFourcc(long fourcc)
	{
		this.fourcc = fourcc;
	}

	public void setStride(int stride)
	{
		this.stride = stride;
	}

	public void setFrameStartOffset(int frameStartOffset)
	{
		this.frameStartOffset = frameStartOffset;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public int getDstX()
	{
		return dstX;
	}

	public void setDstX(int dstX)
	{
		this.dstX = dstX;
	}

	public int getDstY()
	{
		return dstY;
	}

	public void setDstY(int dstY)
	{
		this.dstY = dstY;
	}

	public int getDstWidth()
	{
		return dstWidth;
	}

	public void setDstWidth(int dstWidth)
	{
		this.dstWidth = dstWidth;
	}

	public int getDstHeight()
	{
		return dstHeight;
	}

	public void setDstHeight(int dstHeight)
	{
		this.dstHeight = dstHeight;
	}

	public int getDstAlign()
	{
		return dstAlign;
	}

	public void setDstAlign(int dstAlign)
	{
		this.dstAlign = dstAlign;
	}

	public long getTimecode()
	{
		return timecode;
	}
}
