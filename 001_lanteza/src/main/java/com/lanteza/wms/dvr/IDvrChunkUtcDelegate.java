/*
 * Contract consulted with the UTC the store chose and the audio and video candidates. It returns
 * the UTC to record, and init binds it to a store first.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;

/**
 * Decides the UTC time a store gives the chunks it stores.
 */
public interface IDvrChunkUtcDelegate
{
	public void init(IDvrStreamStore store);

	/**
	 * @param determinedUtc UTC time the store chose
	 * @param audioUtc UTC time of the audio part
	 * @param correlatedAudioUtc UTC time carried by the first audio packet (-1 if none)
	 * @param firstAudioPacket first audio packet
	 * @param videoUtc UTC time of the video part
	 * @param correlatedVideoUtc UTC time carried by the first video packet (-1 if none)
	 * @param firstVideoPacket first video packet
	 * @return the UTC time to use
	 */
	public long determineUtcTime(long determinedUtc, long audioUtc, long correlatedAudioUtc, AMFPacket firstAudioPacket, long videoUtc, long correlatedVideoUtc, AMFPacket firstVideoPacket);
}
