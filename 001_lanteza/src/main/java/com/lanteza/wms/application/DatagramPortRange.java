/*
 * A range of port numbers with both ends included; any port inside the range passes isValid.
 */
package com.lanteza.wms.application;

/**
 * A range of UDP ports (both ends included) that incoming RTP datagrams may come from.
 */
public class DatagramPortRange
{
	private int start = 0;
	private int end = 0;

	public DatagramPortRange(int start, int end)
	{
		this.start = start;
		this.end = end;
	}

	public static DatagramPortRange createAllPorts()
	{
		// Covers every UDP port number, so every port passes.
		return new DatagramPortRange(0, 65535);
	}

	public boolean isValid(int port)
	{
		return port >= start && port <= end;
	}
}
