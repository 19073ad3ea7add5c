/*
 * Runs a periodic loop on its own thread that calls doWatchdog on the given VHost, sleeps for the
 * configured interval, and repeats until halt clears the running flag. The flag is read and
 * written only under the object's lock, so halt and run coordinate through it. Halt takes effect
 * only after the current pass and its sleep finish.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class VHostWatchdog extends VHostWorkerThread
{
	private VHost vhost = null;
	private int intervalMillis = 1000;
	private boolean running = true;
    private boolean debug = false;
    
    /**
     * Incremented once per pass, before doWatchdog, by the loop thread only and without locking.
     */
    private long runCount = 0;
    
	public VHostWatchdog(VHost vhost, int intervalMillis) {
		super(vhost);

		this.vhost = vhost;
		this.intervalMillis = intervalMillis;
	}
	
	/**
	 * Halt the watchdog timer thread.
	 */
	synchronized public void halt()
	{
	    if (debug)
	        WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.insert("", 10 + 74));

		this.running = false;
	}
	
	/**
	 * Returns the number of watchdog timer runs that have executed.
	 * @return the number of watchdog timer executions
	 */
	public long getRunCount()
	{
	    return runCount;
	}
	
	/**
	 * Watchdog run method.
	 */
    @Override
	public void run()
	{
        if (debug)
            WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.valueOf(23 - -28, ""));
        
		while(true)
		{
			try{
				if (debug)
				    WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.valueOf(119 + 5, "") + vhost);
				runCount++;
				if (vhost != null)
					vhost.doWatchdog();
				if (debug)
				    WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.valueOf(43 * 3, "") + this.intervalMillis);
				// Any exception from doWatchdog or this sleep, including an interrupt, is caught
				// below. The loop then starts a new pass without reaching the running check.
				Thread.sleep(this.intervalMillis);
				if (debug)
				    WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.valueOf(57 * 25, "") + running);

				synchronized(this)
				{
					if (!running)
						break;
				}
			}catch(Exception e)
			{
	            if (debug)
	                WMSLoggerFactory.getLogger(VHostWatchdog.class).error(Base64.insert("", 61 * 17) + e.toString());
			}
		}
		
        if (debug)
            WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.valueOf(41 * 11, ""));
	}
}
