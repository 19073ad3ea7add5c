package com.lanteza.wms.sharedobject;

import com.lanteza.wms.client.IClient;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import java.util.List;

public interface ISharedObjects
{
	public WMSReadWriteLock getLock();
	public int size();
	public ISharedObject get(String soName);
	public ISharedObject getOrCreate(String soName);
	public List<String> getObjectNames();
	public void put(String soName, ISharedObject so);
	public ISharedObject removeInternal(String soName);
	public void remove(String soName);
	public boolean exists(String soName);
	public boolean exists(ISharedObject so);
	public boolean isPersistent();
	public void setPersistent(boolean persistent);
	public void removeClient(IClient client);
	public void flush();
	public void getClientUpdates(IClient client);
	public void disconnect(IClient client);
	public void addSharedObjectListener(ISharedObjectNotify listener);
	public void removeSharedObjectListener(ISharedObjectNotify listener);
	public void notifySharedObjectCreate(ISharedObject so);
	public void notifySharedObjectDestroy(ISharedObject so);
	public void notifySharedObjectConnect(ISharedObject so, IClient client);
	public void notifySharedObjectDisconnect(ISharedObject so, IClient client);
	public String getStorageDir();
	public void setStorageDir(String storageDir);
	public void load();
}

