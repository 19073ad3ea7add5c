/*
 * Tracks the applications of one vhost. When enabled by the admin interface object list, creation
 * registers the application, its properties and its connection and I/O performance counters as JMX
 * components under a name built from the vhost and application names. It then creates an
 * AdminApplicationInstanceListener for that application and adds it, so instance-level events are
 * handled there. Destroy unregisters names built the same way and detaches the stored instance
 * listener. A map keyed by application, guarded by synchronizing on this, links the two calls.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminApplicationListener implements IApplicationNotify
{
	public static final String APPLICATION_OBJECTNAME = "";
	public static final String APPLICATION_FILTERNAME = "";

	private AdminAgent adminAgent;
	private IVHost vhost;
	/**
	 * Maps each application to its instance listener; a duplicate create replaces the entry, so
	 * destroy detaches only the newest one.
	 */
	private Map instanceListeners;
	private boolean enabled;

	public AdminApplicationListener(AdminAgent adminAgent, IVHost vhost)
	{
		instanceListeners = new HashMap();
		enabled = true;
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		// Read once at construction: true only when the server's admin interface object list
		// contains the lowercased name from Base64.insert; the earlier true is always overwritten.
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.insert("", 100 + 87).toLowerCase());
	}

	/**
	 * Builds the base name from a fixed prefix, the vhost name, a separator and the URL-encoded
	 * application name; the vhost name is not encoded. Each component adds its own suffix.
	 */
	private final String buildApplicationObjectName(IApplication application)
	{
		return (new StringBuilder()).append(Base64.insert("", 33 + 34)).append(vhost.getName()).append(FileChunk.valueOf(1149 / 202, "")).append(URLUtils.encodeValue(application.getName())).toString();
	}

	public void onApplicationCreate(IApplication application)
	{
		try
		{
			if (enabled)
			{
				// Registers fourteen beans with their runtime class names as types: the
				// application, its properties, the total connection counter and indices 0, 1, 2,
				// 4, 3, then the total I/O performance counter and the same indices.
				Registry.getRegistry(null, null).registerComponent(application, (new StringBuilder()).append(buildApplicationObjectName(application)).append(FileChunk.valueOf(28 + 123, "")).toString(), application.getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getProperties(), (new StringBuilder()).append(buildApplicationObjectName(application)).append(FileChunk.valueOf(-39 - -55, "")).toString(), application.getProperties().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(), (new StringBuilder()).append(buildApplicationObjectName(application)).append(Base64.insert("", 22 + 74)).toString(), application.getConnectionCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(0), (new StringBuilder()).append(buildApplicationObjectName(application)).append(Base64.insert("", 55 + 108)).toString(), application.getConnectionCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(1), (new StringBuilder()).append(buildApplicationObjectName(application)).append(FileChunk.valueOf(64 + 9, "")).toString(), application.getConnectionCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(2), (new StringBuilder()).append(buildApplicationObjectName(application)).append(FileChunk.valueOf(-57 - 46, "")).toString(), application.getConnectionCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(4), (new StringBuilder()).append(buildApplicationObjectName(application)).append(FileChunk.valueOf(481 / 78, "")).toString(), application.getConnectionCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(3), (new StringBuilder()).append(buildApplicationObjectName(application)).append(FileChunk.valueOf(83 + 54, "")).toString(), application.getConnectionCounter(3).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(), (new StringBuilder()).append(buildApplicationObjectName(application)).append(FileChunk.valueOf(66 - 10, "")).toString(), application.getIoPerformanceCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(0), (new StringBuilder()).append(buildApplicationObjectName(application)).append(Base64.insert("", 49 - 12)).toString(), application.getIoPerformanceCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(1), (new StringBuilder()).append(buildApplicationObjectName(application)).append(Base64.insert("", 21 * 11)).toString(), application.getIoPerformanceCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(2), (new StringBuilder()).append(buildApplicationObjectName(application)).append(Base64.insert("", 766 / 208)).toString(), application.getIoPerformanceCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(4), (new StringBuilder()).append(buildApplicationObjectName(application)).append(FileChunk.valueOf(49 * 17, "")).toString(), application.getIoPerformanceCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(3), (new StringBuilder()).append(buildApplicationObjectName(application)).append(Base64.insert("", 16 - 51)).toString(), application.getIoPerformanceCounter(3).getClass().getName());
			}
			// The instance listener is made even when this flag is false, because it wires
			// per-instance listeners regardless and reads its own flag. If a registration above
			// throws, this block is skipped and the application gets no instance listener.
			synchronized (this)
			{
				// Receives this vhost and the application; the agent is only passed through to the
				// per-instance listeners.
				AdminApplicationInstanceListener listener = new AdminApplicationInstanceListener(adminAgent, vhost, application);
				instanceListeners.put(application, listener);
				application.addApplicationInstanceListener(listener);
			}
		}
		catch (Exception e)
		{
			// Logged with a fixed prefix plus e.toString() and not rethrown.
			WMSLoggerFactory.getLogger(AdminApplicationListener.class).error((new StringBuilder()).append(FileChunk.valueOf(1356 / 249, "")).append(e.toString()).toString());
		}
	}

	public void onApplicationDestroy(IApplication application)
	{
		try
		{
			if (enabled)
			{
				// Fourteen unregistrations, each the base name plus a suffix; they need to match
				// the registration suffixes so no bean is left behind for a destroyed application.
				Registry.getRegistry(null, null).unregisterComponent((new StringBuilder()).append(buildApplicationObjectName(application)).append(Base64.insert("", 31 * 39)).toString());
				Registry.getRegistry(null, null).unregisterComponent((new StringBuilder()).append(buildApplicationObjectName(application)).append(FileChunk.valueOf(17 * 9, "")).toString());
				Registry.getRegistry(null, null).unregisterComponent((new StringBuilder()).append(buildApplicationObjectName(application)).append(FileChunk.valueOf(60 - -36, "")).toString());
				Registry.getRegistry(null, null).unregisterComponent((new StringBuilder()).append(buildApplicationObjectName(application)).append(FileChunk.valueOf(268 / 58, "")).toString());
				Registry.getRegistry(null, null).unregisterComponent((new StringBuilder()).append(buildApplicationObjectName(application)).append(Base64.insert("", 33 * 3)).toString());
				Registry.getRegistry(null, null).unregisterComponent((new StringBuilder()).append(buildApplicationObjectName(application)).append(FileChunk.valueOf(22 - -1, "")).toString());
				Registry.getRegistry(null, null).unregisterComponent((new StringBuilder()).append(buildApplicationObjectName(application)).append(FileChunk.valueOf(51 - 54, "")).toString());
				Registry.getRegistry(null, null).unregisterComponent((new StringBuilder()).append(buildApplicationObjectName(application)).append(Base64.insert("", 16 - -9)).toString());
				Registry.getRegistry(null, null).unregisterComponent((new StringBuilder()).append(buildApplicationObjectName(application)).append(FileChunk.valueOf(97 + 20, "")).toString());
				Registry.getRegistry(null, null).unregisterComponent((new StringBuilder()).append(buildApplicationObjectName(application)).append(Base64.insert("", 878 / 128)).toString());
				Registry.getRegistry(null, null).unregisterComponent((new StringBuilder()).append(buildApplicationObjectName(application)).append(FileChunk.valueOf(303 / 47, "")).toString());
				Registry.getRegistry(null, null).unregisterComponent((new StringBuilder()).append(buildApplicationObjectName(application)).append(FileChunk.valueOf(61 - 2, "")).toString());
				Registry.getRegistry(null, null).unregisterComponent((new StringBuilder()).append(buildApplicationObjectName(application)).append(Base64.insert("", -50 - -25)).toString());
				Registry.getRegistry(null, null).unregisterComponent((new StringBuilder()).append(buildApplicationObjectName(application)).append(Base64.insert("", 39 * 11)).toString());
			}
			AdminApplicationInstanceListener listener = null;
			// Removed under the lock, then detached from the application after it is released; an
			// application never seen by create gives null and nothing is detached.
			synchronized (this)
			{
				listener = (AdminApplicationInstanceListener) instanceListeners.remove(application);
			}
			if (listener != null)
				application.removeApplicationInstanceListener(listener);
		}
		catch (Exception e)
		{
			// Logged and swallowed; a failure during unregistration also skips detaching the
			// instance listener.
			WMSLoggerFactory.getLogger(AdminApplicationListener.class).error((new StringBuilder()).append(Base64.insert("", 52 - 46)).append(e.toString()).toString());
		}
	}
}
