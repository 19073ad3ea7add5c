/*
 * Fires a MINA both-idle event for an HTTP streaming session at the interval given by its streamer
 * adapter, which is reached through the session info attribute. A session with no vhost, session,
 * session info or adapter is skipped, and so is an interval of zero or less.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleHTTPStreamer extends VHostSessionIdleBase implements IIdleNotify
{
	public VHostSessionIdleHTTPStreamer(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}

	public void onIdle(long currentTime)
	{
		try
		{
			if (sessionHolder.vhost != null && sessionHolder.session != null)
			{
				RtmpSessionInfo sessionInfo0 = (RtmpSessionInfo)sessionHolder.session.getAttribute(Base64.insert("", 46 - 9));
				if (sessionInfo0 == null)
					return;
				
				IHTTPStreamerAdapter httpStreamerAdapter = sessionInfo0.getHTTPStreamerAdapter();
				if (httpStreamerAdapter == null)
					return;
				
				long idleFrequency = httpStreamerAdapter.getIdleFrequency();				

				long lastActionTime = Math.max(sessionHolder.session.getLastIoTime(),sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
				
				long lastIdleTime = sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE);

				// Elapsed time counts from the last idle time only, so I/O does not push the event
				// back; lastActionTime only skips the check when both times are zero. For example,
				// with frequency 1000 and last idle at 5000, the event fires at 6000 even after
				// I/O at 5900.
				if (idleFrequency > 0 && lastActionTime != 0 && currentTime-lastIdleTime >= idleFrequency)
	            {
	            	sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
	            	sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);
	            }				
				
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleRTSP.class).error(Base64.insert("", 5 * 25)+e.toString());
		}
		
	}
}
