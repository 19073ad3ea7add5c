/*
 * Grab requests wait as TranscoderFrameGrabHolder entries until getAndClearPendingFrameGrabs
 * returns them all and empties the list.
 */
package com.lanteza.wms.transcoder.model;

import java.util.List;

/**
 * Takes requests to grab the next picture (of the source or of a destination).
 */
public interface ITranscoderFrameGrabProvider
{
	public void grabFrame(ITranscoderFrameGrabResult frameGrabResult);
	public void grabFrame(ITranscoderFrameGrabResult frameGrabResult, int width, int height);
	public boolean isFrameGrabAvailable();
	public List<TranscoderFrameGrabHolder> getAndClearPendingFrameGrabs();
}
