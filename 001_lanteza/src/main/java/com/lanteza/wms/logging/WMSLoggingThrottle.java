/*
 * Keeps the time of the last allowed message; doLog is synchronized, so concurrent callers get one
 * pass per interval.
 */
package com.lanteza.wms.logging;

/**
 * Lets a repeated log message through at most once per interval
 */
public class WMSLoggingThrottle
{
	public static final long DEFAULT_INTERVAL = 10000;

	private long lastLogTime = -1;

	public synchronized boolean doLog()
	{
		long now = System.currentTimeMillis();
		// With last at 1000, 11000 passes and 10999 doesn't; a clock gone backwards also passes
		// and restarts the interval.
		if (lastLogTime < 0 || now - lastLogTime >= DEFAULT_INTERVAL || now < lastLogTime)
		{
			lastLogTime = now;
			return true;
		}
		return false;
	}
}
