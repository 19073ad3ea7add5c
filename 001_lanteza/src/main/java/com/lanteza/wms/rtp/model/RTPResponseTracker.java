/*
 * Counts a response's bytes and write requests. Each incTotalSize call adds to both the total and
 * the remaining count, and decRemaingSize subtracts as writes finish, so a remaining count of 0
 * means every added byte has been subtracted. The packet count rises and falls the same way. Send
 * and complete times are only stored and stay -1 until set.
 */
package com.lanteza.wms.rtp.model;

/**
 * Tracks the bytes and write requests of one RTSP/RTP response while MINA writes them out
 */
public class RTPResponseTracker
{
	private long totalSize = 0;
	private long remaining = 0;
	private int packetCount = 0;
	private long sendTime = -1;
	private long completeTime = -1;

	public synchronized long incTotalSize(long size)
	{
		totalSize += size;
		remaining += size;
		return totalSize;
	}

	public synchronized void decRemaingSize(long size)
	{
		remaining -= size;
	}

	public synchronized long getRemaining()
	{
		return remaining;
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
}
