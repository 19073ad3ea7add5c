/*
 * Counts one response's bytes and write requests while they go out: incTotalSize adds to both the
 * total and the remaining count, and decRemaingSize takes written bytes off remaining, so getSent
 * is the difference of the two. Every method locks the tracker, so the writing thread and readers
 * always see matching numbers.
 */
package com.lanteza.wms.client;

import java.util.HashMap;
import java.util.Map;

/**
 * Write progress of one response to a client: its bytes and write requests while MINA writes
 * them out, and what the players put on it (putInfo) to learn later how far the client got.
 */
public class ClientResponseTracker
{
	private long size = 0;
	private long remaining = 0;
	private int packetCount = 0;
	/**
	 * Both times stay -1 until their setter is called.
	 */
	private long sendTime = -1;
	private long completeTime = -1;
	private Map<String, Object> info = new HashMap<String, Object>();

	/** @return the bytes not yet written, this write included */
	public synchronized long incTotalSize(long addSize)
	{
		size += addSize;
		remaining += addSize;
		return remaining;
	}

	public synchronized void decRemaingSize(long written)
	{
		remaining -= written;
	}

	public synchronized long getRemaining()
	{
		return remaining;
	}

	public synchronized long getSize()
	{
		return size;
	}

	public synchronized long getSent()
	{
		// Example: 1000 bytes added and 400 written leave remaining at 600, so 400 are sent.
		return size - remaining;
	}

	public synchronized void incPacketCount()
	{
		packetCount++;
	}

	public synchronized void decPacketCount()
	{
		packetCount--;
	}

	public synchronized int getPacketCount()
	{
		return packetCount;
	}

	public synchronized void setSendTime(long sendTime)
	{
		this.sendTime = sendTime;
	}

	public synchronized void setCompleteTime(long completeTime)
	{
		this.completeTime = completeTime;
	}

	public synchronized void putInfo(String key, Object value)
	{
		info.put(key, value);
	}

	public synchronized Object getInfo(String key)
	{
		return info.get(key);
	}
}
