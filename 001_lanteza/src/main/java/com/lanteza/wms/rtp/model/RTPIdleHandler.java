/*
 * On each idle call, fetches the session's stream and calls idle(null, null) on it. currentTime is
 * not used, and a session without a stream is skipped.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.wms.util.IIdleNotify;

/**
 * Idle worker client of an RTP session that has no RTSP connection (RTP pull): drives RTPStream.idle
 */
public class RTPIdleHandler implements IIdleNotify
{
	private RTPSession rtpSession = null;

	public RTPIdleHandler(RTPSession rtpSession)
	{
		this.rtpSession = rtpSession;
	}

	public void onIdle(long currentTime)
	{
		RTPStream rtpStream = rtpSession.getRTSPStream();
		if (rtpStream != null)
			rtpStream.idle(null, null);
	}
}
