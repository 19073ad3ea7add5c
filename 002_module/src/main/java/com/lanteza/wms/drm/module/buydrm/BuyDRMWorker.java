/*
 * Runs drmModule.doWork repeatedly on its own thread, sleeping interval milliseconds (default 500)
 * between calls until stopWorker is called. The running flag is checked under the object lock
 * before and after each call, so a stop during doWork skips the sleep. Exceptions are logged and
 * the loop continues.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class BuyDRMWorker extends Thread
{
	private boolean running = true;
	private int interval = 500;
	private ModuleDRMBuyDRM drmModule = null;

	public BuyDRMWorker(ModuleDRMBuyDRM drmModule)
	{
		this.drmModule = drmModule;
	}

	public void stopWorker()
	{
		synchronized(this)
		{
			this.running = false;
		}
	}

	public int getInterval()
	{
		return interval;
	}

	public void setInterval(int interval)
	{
		this.interval = interval;
	}

	@Override
	public void run()
	{
		while(true)
		{
			synchronized(this)
			{
				if(!this.running)
					break;
			}

			try
			{
				drmModule.doWork();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(BuyDRMWorker.class).error(Base64.insert("", 21 * 5) + e.toString());
			}

			synchronized(this)
			{
				if(!this.running)
					break;
			}

			try
			{
				Thread.currentThread();
				Thread.sleep(interval);
			}
			catch(Exception e)
			{
				// An interrupt during the sleep is only logged, and the loop goes on; stopWorker
				// is the only way to end it.
				WMSLoggerFactory.getLogger(BuyDRMWorker.class).error(Base64.insert("", 51 * 19) + e.toString());
			}
		}
	}
}
