/*
 * Drives a net connection's own idle work instead of the MINA idle event. When the connection has
 * an idle handler, doIdle runs once the gap since the session's last idle time reaches the
 * connection's idle frequency. The ping-timeout and last-idle-ping checks run on every call.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleNetConnection extends VHostSessionIdleBase implements IIdleNotify
{
	
	public VHostSessionIdleNetConnection(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}

	public void onIdle(long currentTime)
	{
		try
		{
			INetConnection netConnection = (INetConnection)sessionHolder.session.getAttribute(FileChunk.valueOf(-43 - 29, ""));
			
			if (netConnection.getIdleHandler() != null)
			{
				long lastIdleTime = sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE);

				long idleFrequency = netConnection.getIdleFrequency();

				// Nothing checks for a positive frequency here, so a frequency of zero or less
				// runs doIdle on every call.
				if (currentTime - lastIdleTime >= idleFrequency)
					netConnection.doIdle();
			}

			netConnection.checkPingTimeout();
			netConnection.checkLastIdlePing();
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleNetConnection.class).error(Base64.insert("", 89 - 42)+e.toString());
		}
		
	}
}
