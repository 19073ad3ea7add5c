/*
 * Guards one connection against being counted twice. grabConnection succeeds only while the
 * connection is not grabbed, and releaseConnection reports what was held, then resets both flags
 * so the connection can be grabbed again.
 */
package com.lanteza.wms.client;

/**
 * One connection as the counters see it: it is counted once when grabbed (accepted or
 * rejected) and once when released.
 */
public class ConnectionHolder
{
	private IClient client = null;
	private int connectionType = 0;
	private boolean grabbed = false;
	private boolean accepted = false;

	public ConnectionHolder(IClient client)
	{
		this.client = client;
	}

	/**
	 * @param accept true when the connection is accepted, false when it is rejected
	 * @return true the first time only: a connection is counted once
	 */
	public synchronized boolean grabConnection(boolean accept)
	{
		if (grabbed)
			return false;
		grabbed = true;
		accepted = accept;
		return true;
	}

	/**
	 * @return [0]: the connection was grabbed and is released now; [1]: it had been accepted
	 */
	public synchronized boolean[] releaseConnection()
	{
		boolean[] ret = new boolean[2];
		ret[0] = grabbed;
		// Example: grab then release gives {true, true} when accepted and {true, false} when
		// rejected; a second release gives {false, false}.
		ret[1] = grabbed && accepted;
		grabbed = false;
		accepted = false;
		return ret;
	}

	public IClient getClient()
	{
		return client;
	}

	public int getConnectionType()
	{
		return connectionType;
	}

	public void setConnectionType(int connectionType)
	{
		this.connectionType = connectionType;
	}
}
