/*
 * Base for counters of accepted, rejected and closed connections. acceptConnection,
 * rejectConnection and disconnect take the current time twice, as a Date and as epoch
 * milliseconds, and pass it on to the increment and decrement methods. The byte-array forms of
 * those fall back to the plain forms, which do nothing here. A subclass overrides one of the two
 * sets to count and implements the abstract getters.
 */
package com.lanteza.wms.client;

import java.util.Date;

/**
 * Common face of the connection and licence counters. A counter keeps either the plain
 * (ConnectionCounterSimple) or the keyed (ConnectionCounter) form of the counting calls;
 * the keyed form of a counter that keeps only the plain one counts through the plain one.
 */
public abstract class ConnectionCounterBase
{
	/**
	 * Listeners and the validator are ignored unless a subclass overrides these methods.
	 */
	public void addConnectionListener(IConnectionNotify notify)
	{
	}

	public void removeConnectionListener(IConnectionNotify notify)
	{
	}

	public void setConnectionValidator(IConnectionValidator validator)
	{
	}

	/**
	 * Every new connection passes unless a subclass overrides this.
	 */
	public boolean validateNewConnection(ConnectionHolder holder, byte[] mi)
	{
		return true;
	}

	public void acceptConnection(ConnectionHolder holder, byte[] mi)
	{
		incrementAccept(holder, new Date(), System.currentTimeMillis(), mi);
	}

	public void rejectConnection(ConnectionHolder holder, int reason, byte[] mi)
	{
		incrementReject(holder, reason, new Date(), System.currentTimeMillis(), mi);
	}

	public void disconnect(ConnectionHolder holder, byte[] mi)
	{
		// A disconnect through this path always asks to be counted (count is true).
		decrement(holder, true, new Date(), System.currentTimeMillis(), mi);
	}

	/**
	 * Does nothing, so a subclass that overrides neither form counts nothing.
	 */
	public void incrementAccept(ConnectionHolder holder, Date now, long stamp)
	{
	}

	public void incrementReject(ConnectionHolder holder, int reason, Date now, long stamp)
	{
	}

	public void decrement(ConnectionHolder holder, boolean count, Date now, long stamp)
	{
	}

	public void incrementAccept(ConnectionHolder holder, Date now, long stamp, byte[] mi)
	{
		incrementAccept(holder, now, stamp);
	}

	public void incrementReject(ConnectionHolder holder, int reason, Date now, long stamp, byte[] mi)
	{
		incrementReject(holder, reason, now, stamp);
	}

	public void decrement(ConnectionHolder holder, boolean count, Date now, long stamp, byte[] mi)
	{
		decrement(holder, count, now, stamp);
	}

	/**
	 * The getters report the current count, totals, and the last accept, reject and disconnect
	 * times as stamps, Dates and strings; rejections can also be asked for per reason code.
	 */
	public abstract long getCurrent();
	public abstract long getLastConnectAcceptedStamp();
	public abstract String getLastConnectAcceptedStampString();
	public abstract Date getLastConnectAcceptedTime();
	public abstract String getLastConnectAcceptedTimeString();
	public abstract long getLastConnectRejectedStamp();
	public abstract String getLastConnectRejectedStampString();
	public abstract Date getLastConnectRejectedTime();
	public abstract String getLastConnectRejectedTimeString();
	public abstract String getLastConnectRejectedByReasonStampString(int reason);
	public abstract long getLastConnectRejectedByReasonStamp(int reason);
	public abstract Date getLastConnectRejectedByReasonTime(int reason);
	public abstract String getLastConnectRejectedByReasonTimeString(int reason);
	public abstract String getLastDisconnectStampString();
	public abstract long getLastDisconnectStamp();
	public abstract Date getLastDisconnectTime();
	public abstract String getLastDisconnectTimeString();
	public abstract long getTotal();
	public abstract long getTotalAccepted();
	public abstract long getTotalRejected();
}
