package com.lanteza.wms.sharedobject;

import com.lanteza.wms.client.IClient;

/**
 * Declares a store of shared objects by name, with get and put. It also removes a client, manages
 * shared-object listeners, holds a storage directory and loads.
 */
public interface ISharedObjects
{
	public ISharedObject get(String soName);
	public void put(String soName, ISharedObject so);
	public void removeClient(IClient client);
	public void addSharedObjectListener(ISharedObjectNotify listener);
	public void removeSharedObjectListener(ISharedObjectNotify listener);
	public String getStorageDir();
	public void setStorageDir(String storageDir);
	public void load();
}

