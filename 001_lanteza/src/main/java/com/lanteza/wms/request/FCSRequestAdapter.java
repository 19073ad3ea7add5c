/*
 * Logs each request's fcs command at debug level and gives every such request the same answer,
 * whatever the command is.
 */
package com.lanteza.wms.request;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;

/**
 * RTMPT "fcs" requests (request type 5), e.g. the identity request an RTMPT client sends
 * before it opens an RTMPT session. This server names no other server for the client to go
 * to, so it answers "not found" and the client goes on with the open request.
 */
public class FCSRequestAdapter
{
	public static void service(RtmpRequestMessage reqMessage, RtmpResponseMessage resMessage)
	{
		WMSLoggerFactory.getLogger(FCSRequestAdapter.class).debug("FCSRequestAdapter.service: " + reqMessage.getFcsCommand());

		// A 404 with the body cleared, so no content the response already held goes back to the
		// client.
		resMessage.setResponseCode(404);
		resMessage.clearBody();
	}
}
