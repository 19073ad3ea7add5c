/*
 * Overlays are kept per integer index; getAndClearPendingOverlays returns the pending ones as a
 * map from index to frame and empties it.
 */
package com.lanteza.wms.transcoder.model;

import java.util.Map;

/**
 * Takes overlay images for a picture (the source before scaling or a destination before encoding).
 */
public interface ITranscoderOverlayProvider
{
	public void addOverlay(int index, TranscoderVideoOverlayFrame overlay);
	public void clearOverlay(int index);
	public boolean isOverlayAvailable();
	public Map<Integer, TranscoderVideoOverlayFrame> getAndClearPendingOverlays();
}
