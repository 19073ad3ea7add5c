package com.lanteza.wms.sharedobject;

import com.lanteza.wms.client.IClient;

/**
 * Callbacks for a shared object's life: it is created, a client connects, a client disconnects,
 * and it is destroyed.
 */
public interface ISharedObjectNotify
{
	public void onSharedObjectCreate(ISharedObject sharedObject);
	public void onSharedObjectConnect(ISharedObject so, IClient client);
	public void onSharedObjectDisconnect(ISharedObject so, IClient client);
	public void onSharedObjectDestroy(ISharedObject sharedObject);
}
