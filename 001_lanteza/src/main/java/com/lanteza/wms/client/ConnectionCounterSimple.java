/*
 * Keeps the same connection statistics as the listener-based counter (totals, open count, last
 * accept, reject and disconnect times and per-reason reject data) but with no listeners, validator
 * or key check. Callers supply the time and stamp for each event, and every update and read
 * synchronizes on this object.
 */
package com.lanteza.wms.client;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class ConnectionCounterSimple extends ConnectionCounterBase
{
	private long totalCount = 0L;
	private long totalAccepted = 0L;
	private long totalRejected = 0L;
	/**
	 * Two reject-reason slots, so reason must be 0 or 1 for the increment and per-reason getters.
	 */
	private long[] rejectCounts = new long[2];
	private long current = 0L;
	private Date lastConnectAcceptedTime = null;
	private long lastConnectAcceptedStamp = 0L;

	private Date lastConnectRejectedTime = null;
	private long lastConnectRejectedStamp = 0L;

	private Date lastDisconnectTime = null;
	private long lastDisconnectStamp = 0L;

	private Date[] lastRejectedByReasonTimes = new Date[2];
	private long[] lastRejectedByReasonStamps = new long[2];

	public ConnectionCounterSimple()
	{
		initRejectSlots();
	}

	/**
	 * Resets each per-reason slot; all three per-reason arrays must share rejectCounts.length.
	 */
	private final void initRejectSlots()
	{
		for (int i = 0; i < rejectCounts.length; i++)
		{
			rejectCounts[i] = 0L;
			lastRejectedByReasonTimes[i] = null;
			lastRejectedByReasonStamps[i] = 0L;
		}
	}

	
	/**
	 * The holder is not used; only the supplied time and stamp are stored. totalCount and
	 * totalAccepted rise together, so totalCount stays the sum of accepts and rejects.
	 */
	@Override
	@NoMBean
	public void incrementAccept(ConnectionHolder holder, Date now, long stamp)
	{
		synchronized (this)
		{
			this.lastConnectAcceptedTime = now;
			this.lastConnectAcceptedStamp = stamp;
			this.totalCount += 1L;
			this.totalAccepted += 1L;
			this.current += 1L;
		}
	}

	
	/**
	 * current is untouched by rejections. A reason outside 0 or 1 throws
	 * ArrayIndexOutOfBoundsException after the overall last-rejected time and stamp are written.
	 */
	@Override
	@NoMBean
	public void incrementReject(ConnectionHolder holder, int reason, Date now, long stamp)
	{
		synchronized (this)
		{
			this.lastConnectRejectedTime = now;
			this.lastConnectRejectedStamp = stamp;
			this.lastRejectedByReasonTimes[reason] = now;
			this.lastRejectedByReasonStamps[reason] = stamp;
			this.rejectCounts[reason] += 1L;
			this.totalCount += 1L;
			this.totalRejected += 1L;
		}
	}

	
	/**
	 * The disconnect time and stamp are recorded every time, but current drops only when count is
	 * true, so a connection that was never counted does not lower it.
	 */
	@Override
	@NoMBean
	public void decrement(ConnectionHolder holder, boolean count, Date now, long stamp)
	{
		synchronized (this)
		{
			this.lastDisconnectTime = now;
			this.lastDisconnectStamp = stamp;
			if (count)
			{
				this.current -= 1L;
			}
		}
	}

	
	@Override
	public synchronized long getCurrent()
	{
		return this.current;
	}

	
	@Override
	public synchronized long getLastConnectAcceptedStamp()
	{
		return this.lastConnectAcceptedStamp;
	}

	
	@Override
	public synchronized String getLastConnectAcceptedStampString()
	{
		return formatStamp(this.lastConnectAcceptedStamp);
	}

	
	@Override
	public synchronized Date getLastConnectAcceptedTime()
	{
		return this.lastConnectAcceptedTime;
	}

	
	@Override
	public synchronized String getLastConnectAcceptedTimeString()
	{
		return formatDate(this.lastConnectAcceptedTime);
	}

	
	@Override
	public synchronized long getLastConnectRejectedStamp()
	{
		return this.lastConnectRejectedStamp;
	}

	
	@Override
	public synchronized String getLastConnectRejectedStampString()
	{
		return formatStamp(this.lastConnectRejectedStamp);
	}

	
	@Override
	public synchronized Date getLastConnectRejectedTime()
	{
		return this.lastConnectRejectedTime;
	}

	
	@Override
	public synchronized String getLastConnectRejectedTimeString()
	{
		return formatDate(this.lastConnectRejectedTime);
	}

	
	/**
	 * Reason indexes the two-slot array, so it must be 0 or 1.
	 */
	@Override
	public synchronized String getLastConnectRejectedByReasonStampString(int reason)
	{
		return formatStamp(this.lastRejectedByReasonStamps[reason]);
	}

	
	@Override
	public synchronized long getLastConnectRejectedByReasonStamp(int reason)
	{
		return this.lastRejectedByReasonStamps[reason];
	}

	
	@Override
	public synchronized Date getLastConnectRejectedByReasonTime(int reason)
	{
		return this.lastRejectedByReasonTimes[reason];
	}

	
	@Override
	public synchronized String getLastConnectRejectedByReasonTimeString(int reason)
	{
		return formatDate(this.lastRejectedByReasonTimes[reason]);
	}

	
	@Override
	public synchronized String getLastDisconnectStampString()
	{
		return formatStamp(this.lastDisconnectStamp);
	}

	
	@Override
	public synchronized long getLastDisconnectStamp()
	{
		return this.lastDisconnectStamp;
	}

	
	@Override
	public synchronized Date getLastDisconnectTime()
	{
		return this.lastDisconnectTime;
	}

	
	@Override
	public synchronized String getLastDisconnectTimeString()
	{
		return formatDate(this.lastDisconnectTime);
	}

	
	@Override
	public synchronized long getTotal()
	{
		return this.totalCount;
	}

	
	@Override
	public synchronized long getTotalAccepted()
	{
		return this.totalAccepted;
	}

	
	@Override
	public synchronized long getTotalRejected()
	{
		return this.totalRejected;
	}

	/**
	 * A null date gives a fixed looked-up string. Otherwise the date is formatted with a looked-up
	 * pattern, SystemUtils' default zone and locale, and a cached FastDateFormat.
	 */
	private final String formatDate(Date lastTime)
	{
		return lastTime == null ? Base64.insert("", -18 - -25) : FastDateFormat.getInstance(FileChunk.valueOf(-57 - -21, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(lastTime);
	}

	/**
	 * A stamp of 0 gives a fixed looked-up string. Otherwise the elapsed milliseconds (now minus
	 * stamp) go to StringUtils.stampToString, so a stamp taken 2000 ms ago passes 2000.
	 */
	private final String formatStamp(long stamp)
	{
		return stamp == 0L ? Base64.insert("", 33 * 41) : StringUtils.stampToString(System.currentTimeMillis() - stamp);
	}

}
