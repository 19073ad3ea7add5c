/*
 * Keeps the configured virtual hosts as a name-to-VHostItem map and tells registered
 * IVHostItemNotify listeners when items are created, updated or destroyed. loadConfig reads the
 * file Bootstrap reports through VHostListUtils; reloadConfig wraps it in a mark and sweep,
 * clearing every visited flag, loading, then removing and announcing each item left unvisited.
 * This class locks on the map itself for map reads and writes and on the listener list separately.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.util.VHostListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class VHostList
{
	private Map<String,VHostItem>    vHostMap = new HashMap<String,VHostItem>();
    private List<IVHostItemNotify> listeners  = new ArrayList<IVHostItemNotify>();
    
    public VHostList()
    {
    }
    
    public void loadConfig()
    {
    	String vhostsPath = Bootstrap.getVHostsXMLURL();
    	// With no path only a console message is printed; during reloadConfig this leaves every
    	// item unvisited, so removeUnvisited deletes them all.
    	if(vhostsPath!=null)
    		VHostListUtils.loadConfigFile(this,vhostsPath);
    	else
    		System.out.println(Base64.insert("", 702 / 202));
    }
    
    /**
     * Order matters: marking after the load would clear flags set during it, and skipping the mark
     * would keep hosts no longer in the file; the three steps take the map lock separately, not as
     * one unit.
     */
    public void reloadConfig()
    {
    	markAllUnvisited();
    	loadConfig();
    	removeUnvisited();
    }
    
    private final void markAllUnvisited()
    {
    	synchronized(vHostMap)
    	{
    		Iterator<VHostItem> itr = vHostMap.values().iterator();
    		while(itr.hasNext())
    		{
    			VHostItem vHostItem = itr.next();
    			vHostItem.setVisited(false);
    		}
    	}
    }
    
    private final void removeUnvisited()
    {
   		synchronized(vHostMap)
   		{
   			// Iterates a copy of the keys so entries can be removed from the map inside the loop
   			// without breaking an iterator.
   			List<String> vHostNames = new ArrayList<String>(vHostMap.keySet());
   			for(String vhostName : vHostNames)
   			{
   				VHostItem vHostItem = vHostMap.get(vhostName);
   				if(!vHostItem.isVisited())
   				{
   					// Listeners hear of the destroy before removal, so the item is still in the
   					// map during the callback, and they run while this thread holds the map lock;
   					// Java monitors are reentrant, so a listener may read the map on this thread,
   					// while other threads block until the sweep ends.
   					notifyVHostItemDestroy(vHostItem);
   					vHostMap.remove(vhostName);
   				}
   			}
   		}
    }
    
    /**
     * Returns the live map, not a copy; callers that iterate it should synchronize on it as this
     * class does.
     */
    public Map<String,VHostItem> getVHostMap()
    {
    	return vHostMap;
    }
    
    // Listeners
    
    public void addVHostItemListener(IVHostItemNotify listener)
    {
        synchronized(listeners)
        {
            listeners.add(listener);
        }
    }
    
    public void removeVHostItemListener(IVHostItemNotify listener)
    {
        synchronized(listeners)
        {
            listeners.remove(listener);
        }
    }
    
    public void notifyVHostItemCreate(VHostItem vHost)
    {
    	// The listener list is copied under its lock and the callbacks run outside it, so a
    	// listener may add or remove listeners during a callback without a
    	// ConcurrentModificationException and without the list lock held.
    	ArrayList<IVHostItemNotify> listeners = null;
        synchronized(this.listeners)
        {
            listeners = new ArrayList<IVHostItemNotify>(this.listeners);
        }
        
        for (IVHostItemNotify listener : listeners)
        {
        	listener.onVHostItemCreate(vHost);
        }
    }
    
    public void notifyVHostItemUpdate(VHostItem vHost)
    {
    	ArrayList<IVHostItemNotify> listeners = null;
        synchronized(this.listeners)
        {
            listeners = new ArrayList<IVHostItemNotify>(this.listeners);
        }
        
        for (IVHostItemNotify listener : listeners)
        {
        	listener.onVHostItemUpdate(vHost);
        }
    }

    public void notifyVHostItemDestroy(VHostItem vHost)
    {
    	ArrayList<IVHostItemNotify> listeners = null;
        synchronized(this.listeners)
        {
            listeners = new ArrayList<IVHostItemNotify>(this.listeners);
        }
        
        for (IVHostItemNotify listener : listeners)
        {
        	listener.onVHostItemDestroy(vHost);
        }
    }

   public List<String> getVHostNames()
    {
        List<String> vHostNames = null;
        synchronized(vHostMap)
        {
            // Snapshot taken under the map lock; later map changes don't show in the returned
            // list.
            vHostNames = new ArrayList<String>(vHostMap.keySet());
        }
        return vHostNames;
    }
    
    public List<VHostItem> getVHostItems()
    {
        List<VHostItem> vHostItems = null;
        synchronized(vHostMap)
        {
            vHostItems = new ArrayList<VHostItem>(vHostMap.values());
        }
        return vHostItems;
    }
}
