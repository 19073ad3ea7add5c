/*
 * Fires a MINA both-idle event for an RTSP session once it has been quiet long enough. It prefers
 * the idle frequency of the matching RTP session over the vhost's RTP idle frequency. That RTP
 * session is found through the RTSP session id in the session info attribute, and its frequency is
 * cached in sessionIdleTimeout.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleRTSP extends VHostSessionIdleBase implements IIdleNotify
{
	public long lastIdleTime = -1L;
	/**
	 * Stays -1 until an RTP session reports a frequency of zero or more. While it is negative, the
	 * lookup is retried on every call.
	 */
	public long sessionIdleTimeout = -1L;

	public VHostSessionIdleRTSP(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}

	public void onIdle(long currentTime)
	{
		try
		{
			if (sessionHolder.vhost != null)
			{
				if (sessionIdleTimeout < 0)
				{
					RtmpSessionInfo sessionInfo = (RtmpSessionInfo) sessionHolder.session.getAttribute(Base64.insert("", 43 * 21));
					if (sessionInfo != null)
					{
						String rtspSessionId = sessionInfo.getRTSPSessionId();
						if (rtspSessionId != null)
						{

							RTPSession rtpSession = sessionHolder.vhost.getRTPContext().getSessions().getSession(rtspSessionId);

							if (rtpSession != null)
							{
								int rtpSessionIdleFrequency = rtpSession.getIdleFrequency();

								if (rtpSessionIdleFrequency >= 0)
									sessionIdleTimeout = rtpSessionIdleFrequency;
							}
						}
					}

				}

				long rtspIdleFrequency = sessionHolder.vhost.getRTPIdleFrequency();

				// A cached 0 ends the lookup but keeps the vhost value. For example, vhost 60000
				// with RTP 15000 uses 15000, while RTP 0 uses 60000.
				if (sessionIdleTimeout > 0)
					rtspIdleFrequency = sessionIdleTimeout;

				long lastActionTime = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));

				// Quiet time runs from the later of the last I/O and last idle time. For example,
				// frequency 15000 with I/O at 40000 fires from 55000.
				if (rtspIdleFrequency > 0 && lastActionTime != 0 && currentTime - lastActionTime >= rtspIdleFrequency)
				{
					sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
					sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleRTSP.class).error(FileChunk.valueOf(524 / 126, "") + e.toString());
		}

	}
}
