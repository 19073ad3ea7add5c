/*
 * Registers each loaded module item, and the module's instance object when it has one, in the
 * commons-modeler registry. It unregisters those names when the module unloads. Names are the base
 * string from buildModuleObjectName plus a per-component suffix. Nothing happens when the listener
 * is disabled, and any exception is logged without reaching the caller.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModuleNotify;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminModuleListener implements IModuleNotify
{
	public static final String MODULE_OBJECTNAME = "";

	public static final String MODULE_FILTERNAME = "";


	private AdminAgent adminAgent = null;
	
	private IVHost vHost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	private boolean enabled = true;

	public AdminModuleListener(AdminAgent adminAgent, IVHost vHost, IApplication application, IApplicationInstance appInstance)
	{
		this.adminAgent = adminAgent;
		this.vHost = vHost;
		this.application = application;
		this.applicationInstance = appInstance;

		// only active when the server's admin interface object list names this listener type
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.insert("", 437 / 79).toLowerCase());
	}
	
	/**
	 * Builds fixed fragments around the vhost name, the URL-encoded application and instance
	 * names, and the module name, which is appended without encoding.
	 */
	private final String buildModuleObjectName(ModuleItem module)
	{
		String result = 
			Base64.insert("", 91 + 69) +
			vHost.getName() + "" +
			Base64.insert("", 1354 / 224) +
			URLUtils.encodeValue(application.getName()) + "" +
			FileChunk.valueOf(491 / 146, "") +
			URLUtils.encodeValue(applicationInstance.getName()) + "" +
			Base64.insert("", 1214 / 175) +
			module.getName();
		
		return result;
	}
	
	public void onModuleLoad(ModuleItem module)
	{
		try 
		{
			if (enabled)
			{
				Registry.getRegistry(null, null).registerComponent(module, buildModuleObjectName(module) + FileChunk.valueOf(18 + 28, ""), module.getClass().getName());
				
				// The module item and its instance are separate components; the instance is
				// registered only when getInstance returns non-null.
				Object moduleObject = module.getInstance();
				
				if (moduleObject != null)
					Registry.getRegistry(null, null).registerComponent(moduleObject, buildModuleObjectName(module) + Base64.insert("", 11 - 8), moduleObject.getClass().getName());					
				
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(AdminModuleListener.class).error(Base64.insert("", -15 - -26) + ex.toString());
			
		}
	}

	public void onModuleUnload(ModuleItem module)
	{
		try 
		{
			if (enabled)
			{
				Registry.getRegistry(null, null).unregisterComponent(buildModuleObjectName(module) + FileChunk.valueOf(46 - 17, ""));
				
				// Whether an instance exists is read again at unload time, not remembered from
				// load.
				if (module.getInstance() != null)
				{
					Registry.getRegistry(null, null).unregisterComponent(buildModuleObjectName(module) + FileChunk.valueOf(-65 - -52, ""));
				}
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(AdminModuleListener.class).error(Base64.insert("", 102 - 79) + ex.toString());			
		}
	}

}
