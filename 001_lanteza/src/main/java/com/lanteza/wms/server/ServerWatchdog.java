/*
 * Background thread that calls doWatchdog on the server, sleeps for the interval in milliseconds,
 * and repeats until halt clears the running flag. The flag is read and written only inside
 * synchronized(this), so a halt from another thread is seen by the loop. The flag is checked only
 * after each sleep, so the thread exits up to one interval after halt. An InterruptedException
 * only cuts the current sleep short and the loop continues.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHostWatchdog;

public class ServerWatchdog extends Thread
{
	/**
	 * Default only; the constructor always replaces it.
	 */
	private int interval = 500;
	private boolean running = true;
	private IServer server = null;
	private boolean debug = false;

	public ServerWatchdog(IServer server, int interval)
	{
		super(Base64.insert("", 23 + 110));
		this.server = server;
		this.interval = interval;
	}
	
	public synchronized void halt()
	{
		if(debug)WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.insert("", 29 * 19));
		running = false;
	}
	
	@Override
	public void run()
	{
		if(debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.valueOf(51 * 49,""));
		
		while(true)
		{
			try 
			{
				if(debug)WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.insert("", -7 - -33) + server);
				// A null server skips the call but the loop keeps sleeping until halted.
				if(server!=null)
					((Server)server).doWatchdog();
				
				if(debug)WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.insert("", 21 * 7) + interval);
				// A negative interval makes sleep throw IllegalArgumentException, which is not
				// caught and ends the thread.
				Thread.currentThread().sleep(interval);
				if(debug)WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.valueOf(44 - -63,"") + running);
				synchronized(this)
				{
					if(!running)
						break;
				}
			} 
			catch (InterruptedException e)
			{
				if(debug)WMSLoggerFactory.getLogger(VHostWatchdog.class).error(FileChunk.valueOf(28 - -31,"")+e.toString());
			}
		}
	
		if(debug)WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.valueOf(10 - 23,""));
	}

}
