/*
 * Holds the vhost and RTP session given through the setters, so subclasses only need to answer
 * getPassword and userExists.
 */
package com.lanteza.wms.authentication;

import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.vhost.IVHost;

/**
 * Base of the username/password sources: keeps the vhost and the RTP session that the
 * authentication asks for.
 */
public abstract class AuthenticateUsernamePasswordProviderBase implements IAuthenticateUsernamePasswordProvider
{
	/**
	 * null until setVHost is called; subclasses must allow for that.
	 */
	protected IVHost vhost = null;
	protected RTPSession rtpSession = null;

	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public void setRTPSession(RTPSession rtpSession)
	{
		this.rtpSession = rtpSession;
	}
}
