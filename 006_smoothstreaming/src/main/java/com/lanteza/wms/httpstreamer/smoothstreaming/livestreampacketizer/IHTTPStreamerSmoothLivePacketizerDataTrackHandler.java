/*
 * Gives the live packetizer the data track's manifest description and the text for a given
 * fragment time.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrack;

/**
 * Supplies the data track of a live Smooth stream: its manifest description and the text of each data fragment.
 */
public interface IHTTPStreamerSmoothLivePacketizerDataTrackHandler
{
	public SmoothStreamingDataTrack getTrackInfo();
	public String getTrackData(long timecode);
}
