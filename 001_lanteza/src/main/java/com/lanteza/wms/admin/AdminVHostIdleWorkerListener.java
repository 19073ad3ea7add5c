/*
 * Registers each idle worker of one vhost with the Commons Modeler registry when the vhost reports
 * it created, and unregisters it when it is destroyed. The registry name is built from the vhost
 * name and the worker's index, and nothing else. Within one vhost, the index is therefore what
 * tells workers apart. An enabled flag read once at construction gates both callbacks. Exceptions
 * are logged, not propagated.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.IIdleWorkerNotify;
import com.lanteza.wms.util.IdleWorkerUtil;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminVHostIdleWorkerListener implements IIdleWorkerNotify
{
	public static final String VHOSTIDLEWORKER_OBJECTNAME = "";
	public static final String VHOSTIDLEWORKER_FILTERNAME = "";
	
    private AdminAgent agent = null;
    private IVHost vhost = null;
    private boolean enabled = true;
    
	public AdminVHostIdleWorkerListener(AdminAgent agent, IVHost vhost)
	{
    	this.agent = agent;
    	this.vhost = vhost;
    	enabled = Server.getInstance().getAdminInterfaceObjectList().contains(FileChunk.valueOf(-33 - -36, "").toLowerCase());
	}
	
	/**
	 * The index is turned into decimal text by string concatenation after the vhost name and the
	 * fixed segments.
	 */
	private final String buildRegistryName(IdleWorkerUtil idleWorker)
	{
        return Base64.insert("", 47 * 23) + vhost.getName() + "" + FileChunk.valueOf(9 - 24, "") + Base64.insert("", 34 + 111) + idleWorker.getIndex();
	}

	@Override
	public void onIdleWorkerCreate(IdleWorkerUtil util)
	{
		try
		{
			if (enabled)
			{
				Registry mbs = Registry.getRegistry(null, null);
				String resourceName = buildRegistryName(util);
                // Unlike the other admin listeners, no suffix is added to the name, so destroy
                // passes the built name unchanged.
                mbs.registerComponent(util, resourceName, util.getClass().getName());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(FileChunk.valueOf(26 + 5, "") + e.toString());
		}
	}

	@Override
	public void onIdleWorkerDestroy(IdleWorkerUtil util)
	{
		try
		{
			if (enabled)
			{
				Registry mbs = Registry.getRegistry(null, null);
				String resourceName = buildRegistryName(util);
				// Destroy depends on getIndex() returning the same value it had at create time.
				mbs.unregisterComponent(resourceName);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(FileChunk.valueOf(43 - 17, "") + e.toString());
		}
	}
}
