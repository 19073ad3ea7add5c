/*
 * Calls the RTMP client's doIdle, rather than firing a filter-chain event, once the session has
 * been quiet for the client's idle frequency.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleRTMP extends VHostSessionIdleBase implements IIdleNotify
{
	public VHostSessionIdleRTMP(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}

	public void onIdle(long currentTime) 
	{
		try
		{
			long rtmpIdleFrequency = sessionHolder.client.getIdleFrequency();

			// Quiet time runs from the later of the last I/O and last idle time. For example,
			// frequency 2000 with I/O at 8000 and idle at 0 fires from 10000.
			long lastActionTime = Math.max(sessionHolder.session.getLastIoTime(),sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
			if (rtmpIdleFrequency > 0 && lastActionTime != 0 && currentTime-lastActionTime >= rtmpIdleFrequency)
            {
				sessionHolder.client.doIdle();
            }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleRTMP.class).error(FileChunk.valueOf(447 / 68, "")+e.toString());
		}
	
	}
	
}
