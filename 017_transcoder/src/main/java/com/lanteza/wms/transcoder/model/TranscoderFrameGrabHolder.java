/*
 * Pairs a grab result with the requested size; the one-argument constructor leaves width and
 * height at 0.
 */
package com.lanteza.wms.transcoder.model;

/**
 * A pending frame grab: who gets the picture and its size (0 x 0: the picture's own size).
 */
public class TranscoderFrameGrabHolder
{
	public ITranscoderFrameGrabResult grabResult = null;
	public int width = 0;
	public int height = 0;

	public TranscoderFrameGrabHolder(ITranscoderFrameGrabResult grabResult)
	{
		this.grabResult = grabResult;
	}

	/**
	 * Width and height are stored without checks.
	 */
	public TranscoderFrameGrabHolder(ITranscoderFrameGrabResult grabResult, int width, int height)
	{
		this.grabResult = grabResult;
		this.width = width;
		this.height = height;
	}
}
