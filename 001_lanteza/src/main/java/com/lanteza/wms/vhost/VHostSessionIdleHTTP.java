/*
 * Fires a MINA both-idle event through the session's filter chain once an HTTP session has been
 * quiet for the vhost's keep-alive timeout. A timeout of zero or less turns the check off.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleHTTP extends VHostSessionIdleBase implements IIdleNotify
{
	public VHostSessionIdleHTTP(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}

	public void onIdle(long currentTime)
	{
		try
		{
			long keepAliveTimeout = sessionHolder.vhost.getKeepAliveTimeout();
			
			// Quiet time runs from the later of the last I/O and the last idle time. For example,
			// with a timeout of 30000, I/O at 100000 and an idle time of 0, the event fires from
			// 130000 on.
			long lastActionTime = Math.max(sessionHolder.session.getLastIoTime(),sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
			
			if (keepAliveTimeout > 0 && lastActionTime != 0 && currentTime-lastActionTime >= keepAliveTimeout)
            {
            	sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
            	sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);
            }

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleHTTP.class).error(Base64.insert("", 102 + 107)+e.toString());
		}
		
	}
	
}
