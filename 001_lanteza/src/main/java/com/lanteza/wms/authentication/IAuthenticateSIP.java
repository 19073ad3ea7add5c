/*
 * A SIP authentication check that returns a boolean, given the session, the request and the
 * response messages.
 */
package com.lanteza.wms.authentication;

import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.sip.SIPRequestMessage;
import com.lanteza.wms.sip.SIPResponseMessages;

public interface IAuthenticateSIP
{
	public boolean authenticateSIP(RTPSession rtpSession, SIPRequestMessage sipRequest, SIPResponseMessages sipMessages);
}
