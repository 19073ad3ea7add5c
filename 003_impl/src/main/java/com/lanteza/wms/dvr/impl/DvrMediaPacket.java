/*
 * Wraps one Smooth Streaming media packet, fixed at construction, together with its 90 kHz time
 * code. The time code starts at 0 and is set afterwards through setTimecode90.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaPacket;

/**
 *  A media packet of a DVR chunk: the fragment packet converted from the AMF packet and its 90kHz time code.
 */
public class DvrMediaPacket
{
	private SmoothStreamingMediaPacket smoothMediaPacket = null;
	private long timecode90 = 0;

	public DvrMediaPacket(SmoothStreamingMediaPacket smoothMediaPacket)
	{
		this.smoothMediaPacket = smoothMediaPacket;
	}

	public SmoothStreamingMediaPacket getSmoothMediaPacket()
	{
		return smoothMediaPacket;
	}

	public void setTimecode90(long timecode90)
	{
		this.timecode90 = timecode90;
	}
}
