/*
 * Callback end of a frame grab: the picture arrives as a TranscoderNativeVideoFrame.
 */
package com.lanteza.wms.transcoder.model;

/**
 * Receives a grabbed picture (BGRA pixels).
 */
public interface ITranscoderFrameGrabResult
{
	public void onGrabFrame(TranscoderNativeVideoFrame videoFrame);
}
