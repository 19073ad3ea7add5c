/*
 * Makes live play streams use a LivePlayer, created before the base init so that init reaches it.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

/**
 * The play class of live streams: plays through a LivePlayer.
 */
public class MediaStreamLivePlay extends MediaStreamLivePlayAbstract
{
	public void init(IMediaStream parent, MediaStreamMap streams)
	{
		player = new LivePlayer(this);
		super.init(parent, streams);
	}
}
