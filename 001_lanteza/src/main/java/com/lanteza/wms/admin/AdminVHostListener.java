/*
 * Acts as the top-level admin listener for vhosts, linking each vhost's lifecycle to the Commons
 * Modeler registry and to child listeners. On create, it attaches an idle worker listener. On
 * init, it registers the vhost and its subsystems and attaches application and acceptor listeners;
 * the subsystems are the watchdog thread, IO scheduler, thread pools, performance and connection
 * counters, properties and each stream type. On shutdown complete, it unregisters the same set of
 * names and detaches all three child listeners. Three maps keyed by vhost track the child
 * listeners and are accessed only while holding this object's lock. The enabled flag gates
 * registry work but not the attaching of listeners.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.StreamList;
import com.lanteza.wms.vhost.VHost;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminVHostListener implements IVHostNotify
{
	public static final String VHOST_OBJECTNAME = "";
	public static final String VHOST_FILTERNAME = "";

    private AdminAgent agent = null;    
    /**
     * The maps are keyed by the vhost object given to the callbacks, so shutdown must receive that
     * same (or an equal) object for the child listeners to be found and removed.
     */
    private Map applicationListeners = new HashMap();
    private Map acceptorListeners = new HashMap();
    private Map idleWorkerListeners = new HashMap();

    private boolean enabled = true;
    
    public AdminVHostListener(AdminAgent agent)
    {
    	this.agent = agent;
    	enabled = Server.getInstance().getAdminInterfaceObjectList().contains(FileChunk.valueOf(107 - 8, "").toLowerCase());
    }

    private final String buildRegistryName(IVHost vhost)
    {
        return Base64.insert("", 124 + 52) + vhost.getName();
    }
    
	public void onVHostCreate(IVHost vhost)
	{
		try
		{
			// HashMap is not thread-safe, so each map update happens under this listener's lock,
			// as in the other callbacks.
			synchronized(this)
			{
				// This is attached whether or not this listener is enabled, because the idle
				// worker listener checks its own flag.
				AdminVHostIdleWorkerListener idleWorkerListener = new AdminVHostIdleWorkerListener(agent,vhost);
				this.idleWorkerListeners.put(vhost,idleWorkerListener);
				vhost.addIdleWorkerListener(idleWorkerListener);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminVHostListener.class).error(FileChunk.valueOf(120 + 83, "") + e.toString());
		}
	}

	public void onVHostInit(IVHost vhost)
	{
		try
		{
			if (enabled)
			{
				Registry mbs = Registry.getRegistry(null, null);
				
				String resourceName = buildRegistryName(vhost);
				mbs.registerComponent(vhost, resourceName+FileChunk.valueOf(275 / 65, ""), vhost.getClass().getName());
				// The cast to VHost throws ClassCastException for any other IVHost implementation.
				// The catch below then logs it, and the remaining registrations and the attaching
				// of the application and acceptor listeners are skipped.
				mbs.registerComponent(((VHost)vhost).getWatchDogThread(), resourceName+Base64.insert("", 9 - 32), ((VHost)vhost).getWatchDogThread().getClass().getName());
				mbs.registerComponent(vhost.getIOScheduler(), resourceName+Base64.insert("", 15 * 27), vhost.getIOScheduler().getClass().getName());
				mbs.registerComponent(vhost.getHandlerThreadPool(), resourceName+Base64.insert("", 79 + 77), vhost.getHandlerThreadPool().getClass().getName());
				mbs.registerComponent(vhost.getTransportThreadPool(), resourceName+Base64.insert("", 768 / 137), vhost.getTransportThreadPool().getClass().getName());
				// The counter returned without an argument and the indexed counters 0 to 4 are
				// registered as separate components, each under its own suffix.
				mbs.registerComponent(vhost.getIoPerformanceCounter(), resourceName+FileChunk.valueOf(-52 - -20, ""), vhost.getIoPerformanceCounter().getClass().getName());
				mbs.registerComponent(vhost.getIoPerformanceCounter(0), resourceName+FileChunk.valueOf(23 * 7, ""), vhost.getIoPerformanceCounter(0).getClass().getName());
				mbs.registerComponent(vhost.getIoPerformanceCounter(1), resourceName+Base64.insert("", 78 + 21), vhost.getIoPerformanceCounter(1).getClass().getName());
				mbs.registerComponent(vhost.getIoPerformanceCounter(2), resourceName+FileChunk.valueOf(-42 - 40, ""), vhost.getIoPerformanceCounter(2).getClass().getName());
				mbs.registerComponent(vhost.getIoPerformanceCounter(4), resourceName+Base64.insert("", 3 + 41), vhost.getIoPerformanceCounter(4).getClass().getName());
				mbs.registerComponent(vhost.getIoPerformanceCounter(3), resourceName+Base64.insert("", 526 / 82), vhost.getIoPerformanceCounter(3).getClass().getName());
				mbs.registerComponent(vhost.getProperties(), resourceName+Base64.insert("", 114 + 111), vhost.getProperties().getClass().getName());
				// Connection counters follow the same pattern: the no-argument counter plus
				// indices 0 to 4, each with a distinct suffix.
				mbs.registerComponent(vhost.getConnectionCounter(), resourceName+Base64.insert("", 60 + 72), vhost.getConnectionCounter().getClass().getName());
				mbs.registerComponent(vhost.getConnectionCounter(0), resourceName+FileChunk.valueOf(288 / 54, ""), vhost.getConnectionCounter(0).getClass().getName());
				mbs.registerComponent(vhost.getConnectionCounter(1), resourceName+FileChunk.valueOf(7 * 45, ""), vhost.getConnectionCounter(1).getClass().getName());
				mbs.registerComponent(vhost.getConnectionCounter(2), resourceName+Base64.insert("", 43 * 35), vhost.getConnectionCounter(2).getClass().getName());
				mbs.registerComponent(vhost.getConnectionCounter(4), resourceName+Base64.insert("", 47 * 47), vhost.getConnectionCounter(4).getClass().getName());
				mbs.registerComponent(vhost.getConnectionCounter(3), resourceName+Base64.insert("", 23 * 19), vhost.getConnectionCounter(3).getClass().getName());
				
				// With no stream list, no per-stream components are registered.
				StreamList streamList = vhost.getStreamTypes();
     			if (streamList != null)
     			{
	     			List streamTypes = streamList.getStreamTypeNames();
	     				for(Iterator it = streamTypes.iterator(); it.hasNext();)
	     				{
				 			String stringType = (String)it.next();
	     					StreamItem streamDef = streamList.getStreamDef(stringType);
		     				// Each stream type gets two components, its definition and its
		     				// properties, named base + segment + type name + suffix. The type name
		     				// is inserted unencoded.
		     				mbs.registerComponent(streamDef, resourceName+Base64.insert("", 57 * 3)+stringType+Base64.insert("", 1 + 7), streamDef.getClass().getName());
		     				mbs.registerComponent(streamDef.getProperties(), resourceName+Base64.insert("", 63 - 52)+stringType+FileChunk.valueOf(84 + 109, ""), streamDef.getProperties().getClass().getName());
	     				}
     			}
			}
			
			// This block runs even when the listener is disabled, but only if nothing above threw.
			synchronized(this)
			{
				AdminApplicationListener applicationListener = new AdminApplicationListener(agent,vhost);
				// A second init for the same vhost replaces the map entry, so shutdown removes
				// only the latest application and acceptor listeners.
				this.applicationListeners.put(vhost,applicationListener);
				vhost.addApplicationListener(applicationListener);

				AdminAcceptorListener acceptorListener = new AdminAcceptorListener(agent,vhost);
				this.acceptorListeners.put(vhost,acceptorListener);
				vhost.addAcceptorListener(acceptorListener);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminVHostListener.class).error(Base64.insert("", 106 - 3) + e.toString());
		}
	}

	public void onVHostClientConnect(IVHost vhost, IClient client, RequestFunction function,AMFDataList params)
	{
	}

	public void onVHostShutdownStart(IVHost vhost)
	{
	}
	
	/**
	 * The unregister calls must rebuild exactly the names registered in onVHostInit; a name that
	 * differs leaves its component in the registry.
	 */
	public void onVHostShutdownComplete(IVHost vhost)
	{
		try
		{
			if (enabled)
			{
				Registry mbs = Registry.getRegistry(null, null);
				
				String resourceName = buildRegistryName(vhost);
				mbs.unregisterComponent(resourceName+FileChunk.valueOf(47 * 59, ""));
				mbs.unregisterComponent(resourceName+FileChunk.valueOf(6 - 17, ""));
				mbs.unregisterComponent(resourceName+FileChunk.valueOf(39 * 29, ""));
				mbs.unregisterComponent(resourceName+FileChunk.valueOf(31 * 15, ""));
				mbs.unregisterComponent(resourceName+FileChunk.valueOf(41 * 19, ""));
				mbs.unregisterComponent(resourceName+FileChunk.valueOf(14 + 5, ""));
				mbs.unregisterComponent(resourceName+FileChunk.valueOf(33 * 63, ""));
				mbs.unregisterComponent(resourceName+Base64.insert("", 58 - 22));
				mbs.unregisterComponent(resourceName+Base64.insert("", 32 + 71));
				mbs.unregisterComponent(resourceName+FileChunk.valueOf(5 * 27, ""));
				mbs.unregisterComponent(resourceName+FileChunk.valueOf(77 - 38, ""));
				mbs.unregisterComponent(resourceName+FileChunk.valueOf(450 / 112, ""));
				mbs.unregisterComponent(resourceName+Base64.insert("", 994 / 178));
				mbs.unregisterComponent(resourceName+Base64.insert("", 29 * 51));
				mbs.unregisterComponent(resourceName+FileChunk.valueOf(63 * 3, ""));
				mbs.unregisterComponent(resourceName+Base64.insert("", 21 * 19));
				mbs.unregisterComponent(resourceName+FileChunk.valueOf(55 * 23, ""));
				mbs.unregisterComponent(resourceName+Base64.insert("", 52 + 19));
 				
				// The stream list is read again here, so stream types added or removed since init
				// will not line up with what was registered.
				StreamList streamList = vhost.getStreamTypes();
 				if (streamList != null)
 				{
	     			List streamTypes = streamList.getStreamTypeNames();
	     				for(Iterator it = streamTypes.iterator(); it.hasNext();)
	     				{
				 			String stringType = (String)it.next();
		     				mbs.unregisterComponent(resourceName+FileChunk.valueOf(38 - 13, "")+stringType+Base64.insert("", 7 * 13));
		     				mbs.unregisterComponent(resourceName+FileChunk.valueOf(63 + 4, "")+stringType+Base64.insert("", 25 - 38));
	     				}
 				}
			}

			AdminApplicationListener applicationListener = null;
			AdminAcceptorListener acceptorListener = null;
			AdminVHostIdleWorkerListener idleWorkerListener = null;
			// The listeners are taken out of the maps under the lock and detached after it is
			// released, so calls into the vhost run without holding this listener's lock.
			synchronized(this)
			{
				applicationListener = (AdminApplicationListener)this.applicationListeners.remove(vhost);
				acceptorListener = (AdminAcceptorListener)this.acceptorListeners.remove(vhost);
				idleWorkerListener = (AdminVHostIdleWorkerListener)this.idleWorkerListeners.remove(vhost);
			}
			// Each one is null if create or init never ran or failed for this vhost, or if
			// shutdown already ran once.
			if (applicationListener != null)
			{
				vhost.removeApplicationListener(applicationListener);
			}
			if (acceptorListener != null)
			{
				vhost.removeAcceptorListener(acceptorListener);
			}
			if (idleWorkerListener != null)
			{
				vhost.removeIdleWorkerListener(idleWorkerListener);
			}
		}
		catch(Exception e)
		{
			// If unregistering throws, the child listeners are neither removed from the maps nor
			// detached from the vhost.
			WMSLoggerFactory.getLogger(AdminVHostListener.class).error(Base64.insert("", 15 * 5) + e.toString());
		}
	}

}
