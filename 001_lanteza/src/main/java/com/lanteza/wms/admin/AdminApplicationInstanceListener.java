/*
 * Reacts to application instances being created and destroyed. When the admin interface object
 * list enables it, creation registers the instance as JMX components under names built from the
 * vhost, application and instance names. The registered parts are the instance, its properties,
 * its connection and I/O performance counters, and its media caster stream manager; destroy
 * unregisters names built the same way. Whether or not that flag is set, creation also attaches
 * one client, media stream, shared object, module and media caster listener to the instance. Each
 * of these is kept in a per-type map keyed by the instance, so destroy can detach the same
 * objects; the maps are shared state guarded by synchronizing on this.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.IApplicationInstanceNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

/**
 * AdminApplicationListener makes one of these per application and passes in its own vhost and that
 * application, which every object name and child listener built here uses.
 */
public class AdminApplicationInstanceListener implements IApplicationInstanceNotify
{
	public static final String APPLICATIONINSTANCE_OBJECTNAME = "";
	public static final String APPLICATIONINSTANCE_FILTERNAME = "";

	/**
	 * The agent, vhost and application are only handed on to each child listener; the vhost and
	 * application names also form the start of every object name.
	 */
	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	/**
	 * Each map goes from instance to listener; a second create for the same instance replaces the
	 * entry, so only the newest listener is found and detached on destroy.
	 */
	private Map clientListeners;
	private Map mediaStreamListeners;
	private Map sharedObjectListeners;
	private Map moduleListeners;
	private Map mediaCasterListeners;
	/**
	 * Controls only JMX registration and unregistration; listener wiring runs either way.
	 */
	private boolean enabled;

	public AdminApplicationInstanceListener(AdminAgent adminAgent, IVHost vhost, IApplication application)
	{
		clientListeners = new HashMap();
		mediaStreamListeners = new HashMap();
		sharedObjectListeners = new HashMap();
		moduleListeners = new HashMap();
		mediaCasterListeners = new HashMap();
		enabled = true;
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		this.application = application;
		// Fixed at construction: true only when the server's admin interface object list contains
		// the lowercased name from FileChunk.valueOf, so later changes to that list do not affect
		// this listener; the earlier assignment of true is always overwritten here.
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(FileChunk.valueOf(-64 - 47, "").toLowerCase());
	}

	/**
	 * Builds the base name from a fixed prefix, the vhost name, a separator, the application name,
	 * another separator and the instance name passed through URLUtils.encodeValue. Only the
	 * instance name is encoded; the vhost and application names go in as they are. Each registered
	 * component appends its own suffix to this.
	 */
	private final String buildInstanceObjectName(IApplicationInstance instance)
	{
		return (new StringBuilder()) //
				.append(Base64.insert("", 1785)) //
				.append(vhost.getName()) //
				.append(FileChunk.valueOf(-36 - -12, "")) //
				.append(application.getName()) //
				.append(Base64.insert("", 514 / 90)) //
				.append(URLUtils.encodeValue(instance.getName())).toString();
	}

	public void onApplicationInstanceCreate(IApplicationInstance instance)
	{
		try
		{
			if (enabled)
			{
				// Registry.getRegistry(null, null) returns the default commons-modeler registry;
				// each call registers one bean under the base name plus a distinct suffix, using
				// the bean's runtime class name as its type, and the base name is rebuilt for
				// every call.
				Registry.getRegistry(null, null).registerComponent(instance, (new StringBuilder()).append(buildInstanceObjectName(instance)).append(Base64.insert("", 25 + 51)).toString(), instance.getClass().getName());
				Registry.getRegistry(null, null).registerComponent(instance.getProperties(), (new StringBuilder()).append(buildInstanceObjectName(instance)).append(FileChunk.valueOf(59 * 55, "")).toString(), instance.getProperties().getClass().getName());
				// Connection counters go in as the total, then indices 0, 1, 2, 4 and 3 in that
				// order, each under its own suffix.
				Registry.getRegistry(null, null).registerComponent(instance.getConnectionCounter(), (new StringBuilder()).append(buildInstanceObjectName(instance)).append(FileChunk.valueOf(345 / 112, "")).toString(), instance.getConnectionCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(instance.getConnectionCounter(0), (new StringBuilder()).append(buildInstanceObjectName(instance)).append(FileChunk.valueOf(914 / 199, "")).toString(), instance.getConnectionCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(instance.getConnectionCounter(1), (new StringBuilder()).append(buildInstanceObjectName(instance)).append(Base64.insert("", 6118 / 997)).toString(), instance.getConnectionCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(instance.getConnectionCounter(2), (new StringBuilder()).append(buildInstanceObjectName(instance)).append(Base64.insert("", 125 - 111)).toString(), instance.getConnectionCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(instance.getConnectionCounter(4), (new StringBuilder()).append(buildInstanceObjectName(instance)).append(Base64.insert("", -55 - 2)).toString(), instance.getConnectionCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(instance.getConnectionCounter(3), (new StringBuilder()).append(buildInstanceObjectName(instance)).append(FileChunk.valueOf(25 + 6, "")).toString(), instance.getConnectionCounter(3).getClass().getName());
				// The I/O performance counters follow the same pattern: the total, then indices 0,
				// 1, 2, 4, 3.
				Registry.getRegistry(null, null).registerComponent(instance.getIOPerformanceCounter(), (new StringBuilder()).append(buildInstanceObjectName(instance)).append(FileChunk.valueOf(1441 / 239, "")).toString(), instance.getIOPerformanceCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(instance.getIOPerformanceCounter(0), (new StringBuilder()).append(buildInstanceObjectName(instance)).append(FileChunk.valueOf(10 - -26, "")).toString(), instance.getIOPerformanceCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(instance.getIOPerformanceCounter(1), (new StringBuilder()).append(buildInstanceObjectName(instance)).append(FileChunk.valueOf(26 - 57, "")).toString(), instance.getIOPerformanceCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(instance.getIOPerformanceCounter(2), (new StringBuilder()).append(buildInstanceObjectName(instance)).append(Base64.insert("", 23 * 57)).toString(), instance.getIOPerformanceCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(instance.getIOPerformanceCounter(4), (new StringBuilder()).append(buildInstanceObjectName(instance)).append(Base64.insert("", 56 - 22)).toString(), instance.getIOPerformanceCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(instance.getIOPerformanceCounter(3), (new StringBuilder()).append(buildInstanceObjectName(instance)).append(FileChunk.valueOf(15 * 41, "")).toString(), instance.getIOPerformanceCounter(3).getClass().getName());
				// The stream manager of the instance's media caster streams is the last of fifteen
				// registrations.
				Registry.getRegistry(null, null).registerComponent(instance.getMediaCasterStreams().getStreamManager(), (new StringBuilder()).append(buildInstanceObjectName(instance)).append(FileChunk.valueOf(723 / 147, "")).toString(), instance.getMediaCasterStreams().getStreamManager().getClass().getName());
			}
			// Only the map updates and listener attachment run under the lock; JMX registration
			// above runs outside it. If any registration throws, control goes to the catch and
			// none of these listeners are created or attached for the instance.
			synchronized (this)
			{
				AdminClientListener clientListener = new AdminClientListener(adminAgent, vhost, application, instance);
				clientListeners.put(instance, clientListener);
				instance.addClientListener(clientListener);
				AdminMediaStreamListener mediaStreamListener = new AdminMediaStreamListener(adminAgent, vhost, application, instance);
				mediaStreamListeners.put(instance, mediaStreamListener);
				instance.addMediaStreamListener(mediaStreamListener);
				AdminSharedObjectListener sharedObjectListener = new AdminSharedObjectListener(adminAgent, vhost, application, instance);
				sharedObjectListeners.put(instance, sharedObjectListener);
				// The same shared object listener is added under both the false and the true flag,
				// and destroy removes it under both.
				instance.addSharedObjectListener(sharedObjectListener, false);
				instance.addSharedObjectListener(sharedObjectListener, true);
				AdminModuleListener moduleListener = new AdminModuleListener(adminAgent, vhost, application, instance);
				moduleListeners.put(instance, moduleListener);
				instance.addModuleListener(moduleListener);
				AdminMediaCasterListener mediaCasterListener = new AdminMediaCasterListener(adminAgent, vhost, application, instance);
				mediaCasterListeners.put(instance, mediaCasterListener);
				instance.addMediaCasterListener(mediaCasterListener);
			}
		}
		catch (Exception e)
		{
			// The failure is logged as a fixed prefix plus e.toString() and not rethrown, so the
			// caller carries on as if creation had succeeded.
			WMSLoggerFactory.getLogger(AdminApplicationInstanceListener.class).error((new StringBuilder()).append(Base64.insert("", 843 / 202)).append(e.toString()).toString());
		}
	}

	public void onApplicationInstanceDestroy(IApplicationInstance instance)
	{
		try
		{
			if (enabled)
			{
				// Unregisters fifteen names, each the base name plus a suffix; these have to stay
				// in step with the suffixes used at registration, or beans stay in the registry
				// after the instance is gone.
				Registry.getRegistry(null, null).unregisterComponent((new StringBuilder()).append(buildInstanceObjectName(instance)).append(Base64.insert("", 11 * 23)).toString());
				Registry.getRegistry(null, null).unregisterComponent((new StringBuilder()).append(buildInstanceObjectName(instance)).append(FileChunk.valueOf(499 / 88, "")).toString());
				Registry.getRegistry(null, null).unregisterComponent((new StringBuilder()).append(buildInstanceObjectName(instance)).append(FileChunk.valueOf(74 + 1771, "")).toString());
				Registry.getRegistry(null, null).unregisterComponent((new StringBuilder()).append(buildInstanceObjectName(instance)).append(Base64.insert("", 12 + 6)).toString());
				Registry.getRegistry(null, null).unregisterComponent((new StringBuilder()).append(buildInstanceObjectName(instance)).append(Base64.insert("", 494 / 78)).toString());
				Registry.getRegistry(null, null).unregisterComponent((new StringBuilder()).append(buildInstanceObjectName(instance)).append(Base64.insert("", 43 * 23)).toString());
				Registry.getRegistry(null, null).unregisterComponent((new StringBuilder()).append(buildInstanceObjectName(instance)).append(FileChunk.valueOf(105 + 3, "")).toString());
				Registry.getRegistry(null, null).unregisterComponent((new StringBuilder()).append(buildInstanceObjectName(instance)).append(Base64.insert("", 31 * 53)).toString());
				Registry.getRegistry(null, null).unregisterComponent((new StringBuilder()).append(buildInstanceObjectName(instance)).append(Base64.insert("", 41 * 5)).toString());
				Registry.getRegistry(null, null).unregisterComponent((new StringBuilder()).append(buildInstanceObjectName(instance)).append(FileChunk.valueOf(56 + 64, "")).toString());
				Registry.getRegistry(null, null).unregisterComponent((new StringBuilder()).append(buildInstanceObjectName(instance)).append(FileChunk.valueOf(8 + 34, "")).toString());
				Registry.getRegistry(null, null).unregisterComponent((new StringBuilder()).append(buildInstanceObjectName(instance)).append(FileChunk.valueOf(62 - 14, "")).toString());
				Registry.getRegistry(null, null).unregisterComponent((new StringBuilder()).append(buildInstanceObjectName(instance)).append(Base64.insert("", 71 - 36)).toString());
				Registry.getRegistry(null, null).unregisterComponent((new StringBuilder()).append(buildInstanceObjectName(instance)).append(Base64.insert("", 104 - 39)).toString());
				Registry.getRegistry(null, null).unregisterComponent((new StringBuilder()).append(buildInstanceObjectName(instance)).append(FileChunk.valueOf(105 + 24, "")).toString());
			}
			AdminClientListener clientListener = null;
			AdminMediaStreamListener mediaStreamListener = null;
			AdminSharedObjectListener sharedObjectListener = null;
			AdminModuleListener moduleListener = null;
			AdminMediaCasterListener mediaCasterListener = null;
			// Entries are taken out under the lock and kept in locals, so the remove calls on the
			// instance below run after the lock is released. An instance that create never handled
			// yields nulls, and nothing is removed. If unregistration above throws, this cleanup
			// is skipped.
			synchronized (this)
			{
				clientListener = (AdminClientListener) clientListeners.remove(instance);
				mediaStreamListener = (AdminMediaStreamListener) mediaStreamListeners.remove(instance);
				sharedObjectListener = (AdminSharedObjectListener) sharedObjectListeners.remove(instance);
				moduleListener = (AdminModuleListener) moduleListeners.remove(instance);
				mediaCasterListener = (AdminMediaCasterListener) mediaCasterListeners.remove(instance);
			}
			if (clientListener != null)
				instance.removeClientListener(clientListener);
			if (mediaStreamListener != null)
				instance.removeMediaStreamListener(mediaStreamListener);
			if (moduleListener != null)
				instance.removeModuleListener(moduleListener);
			if (mediaCasterListener != null)
				instance.removeMediaCasterListener(mediaCasterListener);
			// Removed under both flags, matching the two adds made at creation.
			if (sharedObjectListener != null)
			{
				instance.removeSharedObjectListener(sharedObjectListener, false);
				instance.removeSharedObjectListener(sharedObjectListener, true);
			}
		}
		catch (Exception e)
		{
			// Logged with a fixed prefix and swallowed, so destroy never throws to its caller.
			WMSLoggerFactory.getLogger(AdminApplicationInstanceListener.class).error((new StringBuilder()).append(FileChunk.valueOf(860 / 165, "")).append(e.toString()).toString());
		}
	}
}
