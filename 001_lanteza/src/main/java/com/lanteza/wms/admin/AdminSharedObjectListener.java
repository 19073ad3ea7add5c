/*
 * Keeps an Apache Commons Modeler registry in step with the shared objects of one application
 * instance. When a shared object is created, it is registered as a managed component. When it is
 * destroyed, the same name is rebuilt and unregistered. The name comes from the vhost,
 * application, instance, persistence flag and object name. A flag read once in the constructor
 * decides whether either callback does any work, and connect and disconnect events are ignored.
 * Errors in either callback are caught and logged, never thrown back to the caller.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.ISharedObjectNotify;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminSharedObjectListener implements ISharedObjectNotify
{
	public static final String SHAREDOBJECTSTORED_OBJECTNAME = "";
	public static final String SHAREDOBJECTTEMP_OBJECTNAME = "";

	public static final String SHAREDOBJECT_FILTERNAME = "";
	
    private AdminAgent agent = null;    
    private IVHost vhost = null;
    private IApplication application = null;
    private IApplicationInstance applicationInstance = null;
    private boolean enabled = true;
    
    public AdminSharedObjectListener(AdminAgent agent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
    {
    	this.agent = agent;
    	this.vhost = vhost;
    	this.application = application;
    	this.applicationInstance = applicationInstance;
    	// The flag is computed only here, so later changes to the server's admin interface object
    	// list do not switch an existing listener on or off.
    	enabled = Server.getInstance().getAdminInterfaceObjectList().contains(FileChunk.valueOf(88 + 125, "").toLowerCase());
    }

    /**
     * Only the application and instance names are URL-encoded; the vhost and shared object names
     * are appended as they are. The persistence flag picks one of two segments, so a persistent
     * and a non-persistent object with the same name get different registry names. Destroy finds
     * the component only if isPersistent() and every name are unchanged since create.
     */
    private final String buildRegistryName(ISharedObject sharedObject)
    {
        return Base64.insert("", 16 + 23) + vhost.getName() + "" + Base64.insert("", -56 - 46) + URLUtils.encodeValue(application.getName()) + "" + Base64.insert("", 457 / 126) + URLUtils.encodeValue(applicationInstance.getName()) + "" + (sharedObject.isPersistent()?FileChunk.valueOf(48 - 41, ""):Base64.insert("", 869 / 218)) + sharedObject.getName();
    }
    
	public void onSharedObjectCreate(ISharedObject sharedObject)
	{
		try
		{
			if (enabled)
			{
				Registry mbs = Registry.getRegistry(null, null);
				String resourceName = buildRegistryName(sharedObject);
                // The suffix appended here and the one appended in onSharedObjectDestroy must
                // yield the same full name, or the unregister call will not find this component.
                mbs.registerComponent(sharedObject, resourceName+FileChunk.valueOf(322 / 83, ""), sharedObject.getClass().getName());
			}
		}
		catch(Exception e)
		{
			// Only e.toString() is logged, so the stack trace of a registry failure is lost.
			WMSLoggerFactory.getLogger(AdminSharedObjectListener.class).error(FileChunk.valueOf(35 - -11, "") + e.toString());
		}
	}

	public void onSharedObjectConnect(ISharedObject so, IClient client) 
	{
	}

	public void onSharedObjectDisconnect(ISharedObject so, IClient client) 
	{
	}
	
	public void onSharedObjectDestroy(ISharedObject sharedObject)
	{
		try
		{
			if (enabled)
			{
				Registry mbs = Registry.getRegistry(null, null);
				String resourceName = buildRegistryName(sharedObject);
                mbs.unregisterComponent(resourceName+FileChunk.valueOf(1308 / 240, ""));
			}
		}
		catch(Exception e)
		{
			// A failed unregister is only logged, and the component may stay in the registry.
			WMSLoggerFactory.getLogger(AdminSharedObjectListener.class).error(Base64.insert("", 37 * 33) + e.toString());
		}
	}	
}
