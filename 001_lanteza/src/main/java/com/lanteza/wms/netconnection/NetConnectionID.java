package com.lanteza.wms.netconnection;

/**
 * Hands out NetConnection ids in sequence from a first value.
 */
public class NetConnectionID
{
	private int netConnectionId = 0;

	public NetConnectionID(int firstId)
	{
		this.netConnectionId = firstId;
	}

	public synchronized int incNetConnectionID()
	{
		return netConnectionId++;
	}
}
