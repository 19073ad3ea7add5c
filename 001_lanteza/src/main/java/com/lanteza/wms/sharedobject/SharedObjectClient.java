/*
 * Pairs a client with the shared-object version it last received; callers read and update that
 * version.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.client.IClient;

public class SharedObjectClient
{
	private IClient client = null;
	// -1: the client has had no update yet and needs the whole object
	private int version = -1;

	public SharedObjectClient(IClient client)
	{
		this.client = client;
	}

	public IClient getClient()
	{
		return client;
	}

	public int getVersion()
	{
		return version;
	}

	public void setVersion(int version)
	{
		this.version = version;
	}
}
