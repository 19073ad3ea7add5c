/*
 * Holds the session and its SDP text. Only the session can be read back; the SDP text can only be
 * set.
 */
package com.lanteza.wms.rtp.model;

/**
 * Handle of an RTP pull started with RTPUtils.startRTPPull: the session and the SDP it was described with
 */
public class RTPPushPublishSession
{
	private RTPSession rtpSession = null;
	private String sdpData = null;

	public RTPSession getRTPSession()
	{
		return rtpSession;
	}

	public void setRTPSession(RTPSession rtpSession)
	{
		this.rtpSession = rtpSession;
	}

	public void setSDPData(String sdpData)
	{
		this.sdpData = sdpData;
	}
}
