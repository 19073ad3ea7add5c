package com.lanteza.wms.client;

/**
 * Hands out client ids in sequence from a first value.
 */
public class ClientID
{
	private int clientId = 0;

	public ClientID(int firstId)
	{
		this.clientId = firstId;
	}

	public synchronized int incClientID()
	{
		return clientId++;
	}
}
