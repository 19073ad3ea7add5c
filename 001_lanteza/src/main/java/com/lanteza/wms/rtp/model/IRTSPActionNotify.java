/*
 * One callback for each RTSP request method, from describe through teardown. Each callback
 * receives the same three arguments: the RTP session, the RTSP request and the RTSP response
 * messages. One implementation can therefore handle any mix of methods the same way.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;

public interface IRTSPActionNotify
{
	public void onDescribe(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages messages);
	public void onAnnounce(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages messages);
	public void onGetParameter(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages messages);
	public void onSetParameter(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages messages);
	public void onOptions(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages messages);
	public void onPause(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages messages);
	public void onPlay(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages messages);
	public void onRecord(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages messages);
	public void onRedirect(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages messages);
	public void onSetup(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages messages);
	public void onTeardown(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages messages);
}
