package com.lanteza.wms.logging;

/**
 * Lets a repeated log message through at most once per interval
 */
public class WMSLoggingThrottle
{
	public static final long DEFAULT_INTERVAL = 10000;

	private long interval = DEFAULT_INTERVAL;
	private long lastLogTime = -1;

	public WMSLoggingThrottle()
	{
	}

	public WMSLoggingThrottle(long interval)
	{
		this.interval = interval;
	}

	public synchronized boolean doLog()
	{
		long now = System.currentTimeMillis();
		if (lastLogTime < 0 || now - lastLogTime >= interval || now < lastLogTime)
		{
			lastLogTime = now;
			return true;
		}
		return false;
	}
}
