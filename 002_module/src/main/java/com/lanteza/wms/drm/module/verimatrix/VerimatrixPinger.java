/*
 * Runs as a background thread that calls ping on the attached Verimatrix module every interval
 * milliseconds (4000 by default), until doStop clears the running flag that run re-reads under
 * lock after each pass.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class VerimatrixPinger extends Thread
{
	protected boolean running=true;
	protected Object lock=new Object();
	protected ModuleDRMVerimatrix module=null;
	protected int interval=4000;
	
	public VerimatrixPinger()
	{
	}
	
	public void setInterval(int interval)
	{
		this.interval=interval;
	}
	
	public void setModule(ModuleDRMVerimatrix module)
	{
		this.module=module;
	}
	
	public void doStop()
	{
		synchronized(lock)
		{
			running=false;
		}
	}
	
	@Override
	public void run()
	{
		boolean _running=true;
		
		while(_running)
		{
			try
			{
				if (module!=null)
					module.ping();
				
				// If ping throws, this sleep is skipped and the next ping follows at once.
				Thread.currentThread().sleep(interval);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(VerimatrixPinger.class).error(FileChunk.valueOf(27 + 117, "")+e.toString());
			}

			synchronized(lock)
			{
				_running=running;
			}
		}
	}
}
