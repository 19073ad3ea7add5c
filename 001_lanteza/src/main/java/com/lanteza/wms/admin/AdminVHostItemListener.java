/*
 * Registers each vhost item with the Commons Modeler registry when it is created and unregisters
 * it when it is destroyed; update events are ignored. The listener is not bound to any vhost. The
 * registry name depends only on a fixed prefix and the item's name, so items with equal names map
 * to the same registry name. An enabled flag read once in the constructor gates both callbacks,
 * and failures are only logged.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHostItemNotify;
import com.lanteza.wms.vhost.VHostItem;

import org.apache.commons.modeler.Registry;

public class AdminVHostItemListener implements IVHostItemNotify
{
	public static final String VHOSTITEM_OBJECTNAME = "";
	public static final String VHOSTITEM_FILTERNAME = "";

    private AdminAgent agent = null;    
    private boolean enabled = true;
    
    public AdminVHostItemListener(AdminAgent agent)
    {
    	this.agent = agent;
    	enabled = Server.getInstance().getAdminInterfaceObjectList().contains(FileChunk.valueOf(-10 - -63, "").toLowerCase());
    }

    private final String buildRegistryName(VHostItem vhostItem)
    {
        // Nothing besides the item's name distinguishes entries, and the name is not encoded.
        return Base64.insert("", 37 + 28) + vhostItem.getName();
    }
    
    @Override
	public void onVHostItemCreate(VHostItem vhostItem)
	{
		try
		{
			if (enabled)
			{
				Registry mbs = Registry.getRegistry(null, null);
				String resourceName = buildRegistryName(vhostItem);
                // The suffix here and the one in onVHostItemDestroy must form the same full name,
                // or the item stays registered.
                mbs.registerComponent(vhostItem, resourceName+FileChunk.valueOf(39 - -53, ""),vhostItem.getClass().getName());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminVHostItemListener.class).error(FileChunk.valueOf(-7 - -36, "") + e.toString());
		}
	}

	@Override
	public void onVHostItemUpdate(VHostItem stream)
	{
	}
	
	@Override
	public void onVHostItemDestroy(VHostItem vhostItem)
	{
		try
		{
			if (enabled)
			{
				Registry mbs = Registry.getRegistry(null, null);
				String resourceName = buildRegistryName(vhostItem);
                mbs.unregisterComponent(resourceName+FileChunk.valueOf(29 * 11, ""));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminVHostItemListener.class).error(FileChunk.valueOf(57 * 23, "") + e.toString());
		}
	}	
}
