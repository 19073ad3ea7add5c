/*
 * Follows the same grab-once, release-and-reset rule as ConnectionHolder, without a client.
 * isValid is true only between a grab with accept true and the next release.
 */
package com.lanteza.wms.client;

/**
 * One use of a licensed feature as the licence counters see it: counted once when grabbed
 * and once when released; valid while it is held as accepted.
 */
public class LicenseHolder
{
	private boolean grabbed = false;
	private boolean accepted = false;

	public synchronized boolean grabConnection(boolean accept)
	{
		if (grabbed)
			return false;
		grabbed = true;
		accepted = accept;
		return true;
	}

	/**
	 * Returns {was grabbed, was grabbed and accepted}, then resets both flags.
	 */
	public synchronized boolean[] releaseConnection()
	{
		boolean[] ret = new boolean[2];
		ret[0] = grabbed;
		ret[1] = grabbed && accepted;
		grabbed = false;
		accepted = false;
		return ret;
	}

	public synchronized boolean isValid()
	{
		return grabbed && accepted;
	}
}
