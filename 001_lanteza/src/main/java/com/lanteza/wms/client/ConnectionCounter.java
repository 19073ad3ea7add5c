/*
 * Keeps connection statistics (running totals, the open count, the last accept, reject and
 * disconnect times and per-reason reject data) and tells registered listeners after each change.
 * The public entry points first check the caller's byte array mi against a key built once from
 * ModuleConnect.lc and a value looked up in MediaStreamBase.sinfo. They then XOR mi in place with
 * another looked-up value, update the counters under this object's monitor, and fire listeners
 * after leaving it. Counters are read back through synchronized getters, the listener list is
 * guarded by its own monitor, and the key is guarded by a read-write lock.
 */
package com.lanteza.wms.client;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.stream.MediaStreamBase;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.time.FastDateFormat;

public class ConnectionCounter extends ConnectionCounterBase
{
	private long totalCount = 0L;
	private long totalAccepted = 0L;
	private long totalRejected = 0L;
	/**
	 * One slot per reject reason, so every reason passed in must be 0 or 1; the per-reason time
	 * and stamp arrays use the same index.
	 */
	private long[] rejectCounts = new long[2];
	private long current = 0L;
	private Date lastConnectAcceptedTime = null;
	/**
	 * Milliseconds from System.currentTimeMillis, or a caller-supplied value; 0 means nothing has
	 * been recorded yet, which formatStamp checks for.
	 */
	private long lastConnectAcceptedStamp = 0L;

	private Date lastConnectRejectedTime = null;
	private long lastConnectRejectedStamp = 0L;

	private Date lastDisconnectTime = null;
	private long lastDisconnectStamp = 0L;

	private Date[] lastRejectedByReasonTimes = new Date[2];
	private long[] lastRejectedByReasonStamps = new long[2];

	/**
	 * Raw list guarded by its own monitor rather than by this, so adding or removing listeners
	 * never waits on counter updates; duplicates are kept.
	 */
	private List connectionListeners = new ArrayList();
	private IConnectionValidator validator = null;
	/**
	 * Stays null until the first verifyKey call builds it; after that it is only read, under the
	 * read lock.
	 */
	private byte[] validationKey = null;
	private WMSReentrantReadWriteLock lock = new WMSReentrantReadWriteLock();

	public ConnectionCounter()
	{
		initRejectSlots();
	}

	/**
	 * Puts every reason slot back to zero or null; the loop bound is rejectCounts.length, so all
	 * three per-reason arrays must keep the same length.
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

	
	@Override
	@NoMBean
	public void addConnectionListener(IConnectionNotify notify)
	{
		synchronized (this.connectionListeners)
		{
			this.connectionListeners.add(notify);
		}
	}

	
	/**
	 * List.remove drops only the first matching entry, so a listener added twice stays registered
	 * once.
	 */
	@Override
	@NoMBean
	public void removeConnectionListener(IConnectionNotify notify)
	{
		synchronized (this.connectionListeners)
		{
			this.connectionListeners.remove(notify);
		}
	}

	/**
	 * The list is copied under its monitor and iterated outside it, so a listener can add or
	 * remove listeners during its callback without a ConcurrentModificationException. An exception
	 * from one listener stops the rest and reaches the caller.
	 */
	private final void fireAcceptConnection(ConnectionHolder holder, Date now, long stamp)
	{
		ArrayList clients = null;
		synchronized (this.connectionListeners)
		{
			clients = new ArrayList(this.connectionListeners);
		}
		Iterator<IConnectionNotify> it = clients.iterator();
		while (it.hasNext())
		{
			IConnectionNotify listener = (IConnectionNotify) it.next();
			listener.onAcceptConnection(this, holder, now, stamp);
		}
	}

	private final void fireRejectConnection(ConnectionHolder holder, int reason, Date now, long stamp)
	{
		ArrayList clients = null;
		synchronized (this.connectionListeners)
		{
			clients = new ArrayList(this.connectionListeners);
		}
		Iterator<IConnectionNotify> it = clients.iterator();
		while (it.hasNext())
		{
			IConnectionNotify listener = (IConnectionNotify) it.next();
			listener.onRejectConnection(this, holder, reason, now, stamp);
		}
	}

	private final void fireDisconnect(ConnectionHolder holder, boolean count, Date now, long stamp)
	{
		ArrayList clients = null;
		synchronized (this.connectionListeners)
		{
			clients = new ArrayList(this.connectionListeners);
		}
		Iterator<IConnectionNotify> it = clients.iterator();
		while (it.hasNext())
		{
			IConnectionNotify listener = (IConnectionNotify) it.next();
			listener.onDisconnect(this, holder, count, now, stamp);
		}
	}

	
	@Override
	@NoMBean
	public synchronized void setConnectionValidator(IConnectionValidator validator)
	{
		this.validator = validator;
	}

	
	/**
	 * With no validator set, every connection passes. The field is read without the monitor that
	 * setConnectionValidator takes.
	 */
	@Override
	@NoMBean
	public boolean validateNewConnection(ConnectionHolder holder, byte[] mi)
	{
		return (this.validator == null) ? true : this.validator.validateConnection(this, holder, mi);
	}

	
	/**
	 * grabConnection(true) decides whether this holder's accept is counted. Only on true are the
	 * key check and the counters reached. On false, mi is still changed in place by XOR with the
	 * bytes of a looked-up BigInteger, starting at index 8 and wrapping: with a 5-byte v, mi[0]
	 * uses v[3], mi[1] uses v[4] and mi[2] uses v[0].
	 */
	@Override
	@NoMBean
	public void acceptConnection(ConnectionHolder holder, byte[] mi)
	{
		boolean valid = holder.grabConnection(true);
		if (valid)
		{
			incrementAccept(holder, new Date(), System.currentTimeMillis(), mi);
		} else
		{
			BigInteger mul = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.valueOf(63 - 12, ""));
			byte[] v = mul.toByteArray();
			for (int i = 0; i < mi.length; i++)
			{
				mi[i] = (byte) (mi[i] ^ v[((i + 8) % v.length)]);
			}
		}
	}

	// Compares the caller's key with the decoded license key and exits the process on mismatch.
	private final void verifyKey(byte[] mi)
	{
		// The outer null test keeps later calls off the write lock; the inner test under the lock
		// keeps two threads from both building the key.
		if (this.validationKey == null)
		{
			this.lock.writeLock().lock();
			try
			{
				if (this.validationKey == null)
				{
					// The key is a copy of ModuleConnect.lc, so XORing it does not alter that
					// shared array. The offset here is 11 rather than 8: with a 5-byte v, key[0]
					// uses v[1].
					this.validationKey = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, this.validationKey, 0, ModuleConnect.lc.length);
					BigInteger mul = (BigInteger) MediaStreamBase.sinfo.get(Base64.insert("", 41 * 35));
					byte[] v = mul.toByteArray();
					for (int i = 0; i < this.validationKey.length; i++)
					{
						this.validationKey[i] = (byte) (this.validationKey[i] ^ v[((i + 11) % v.length)]);
					}
				}
			} catch (Exception e)
			{
			} finally
			{
				this.lock.writeLock().unlock();
			}
		}
		// The comparison runs under the read lock so many threads can check at once. It covers
		// only the first ModuleConnect.lc.length bytes of mi, and the first mismatching pair of
		// bytes is logged before the JVM exits with status 1.
		this.lock.readLock().lock();
		try
		{
			for (int i = 0; i < ModuleConnect.lc.length; i++)
			{
				if (mi[i] != this.validationKey[i])
				{
					WMSLoggerFactory.getLogger(null).error(FileChunk.valueOf(8 - 51, "") + mi[i] + "" + this.validationKey[i]);

					System.exit(1);
				}
			}
		} catch (Exception localException1)
		{
		} finally
		{
			this.lock.readLock().unlock();
		}
	}

	
	/**
	 * The key check must come before the XOR, because the XOR changes mi in place and the check
	 * would then see altered bytes. Callers that have already claimed the holder can pass their
	 * own time and stamp here.
	 */
	@Override
	@NoMBean
	public void incrementAccept(ConnectionHolder holder, Date now, long stamp, byte[] mi)
	{
		verifyKey(mi);

		BigInteger mul = (BigInteger) MediaStreamBase.sinfo.get(Base64.insert("", 4 + 118));
		byte[] v = mul.toByteArray();
		for (int i = 0; i < mi.length; i++)
		{
			mi[i] = (byte) (mi[i] ^ v[((i + 8) % v.length)]);
		}

		recordAccept(holder, now, stamp);
	}

	
	@NoMBean
	private final void recordAccept(ConnectionHolder holder, Date now, long stamp)
	{
		// Updating all counters in one block keeps totalCount equal to totalAccepted plus
		// totalRejected for any synchronized reader.
		synchronized (this)
		{
			this.lastConnectAcceptedTime = now;
			this.lastConnectAcceptedStamp = stamp;
			this.totalCount += 1L;
			this.totalAccepted += 1L;
			this.current += 1L;
		}
		// Fired after the monitor is released, so other threads are not blocked on this counter
		// while listeners run.
		fireAcceptConnection(holder, now, stamp);
	}

	
	/**
	 * Mirrors acceptConnection: only a successful grabConnection(false) leads to the key check and
	 * the reject counters; otherwise mi is only XORed.
	 */
	@Override
	@NoMBean
	public void rejectConnection(ConnectionHolder holder, int reason, byte[] mi)
	{
		boolean valid = holder.grabConnection(false);
		if (valid)
		{
			incrementReject(holder, reason, new Date(), System.currentTimeMillis(), mi);
		} else
		{
			BigInteger mul = (BigInteger) MediaStreamBase.sinfo.get(Base64.insert("", -19 - -39));
			byte[] v = mul.toByteArray();
			for (int i = 0; i < mi.length; i++)
			{
				mi[i] = (byte) (mi[i] ^ v[((i + 8) % v.length)]);
			}
		}
	}

	
	@Override
	@NoMBean
	public void incrementReject(ConnectionHolder holder, int reason, Date now, long stamp, byte[] mi)
	{
		verifyKey(mi);

		BigInteger mul = (BigInteger) MediaStreamBase.sinfo.get(Base64.insert("", 65 + 3));
		byte[] v = mul.toByteArray();
		for (int i = 0; i < mi.length; i++)
		{
			mi[i] = (byte) (mi[i] ^ v[((i + 8) % v.length)]);
		}

		recordReject(holder, reason, now, stamp);
	}

	
	/**
	 * Rejections never change current. A reason outside 0 or 1 throws
	 * ArrayIndexOutOfBoundsException after the overall last-rejected time and stamp are already
	 * set.
	 */
	@NoMBean
	private final void recordReject(ConnectionHolder holder, int reason, Date now, long stamp)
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
		fireRejectConnection(holder, reason, now, stamp);
	}

	
	/**
	 * Unlike accept and reject, the key check runs before the holder is consulted.
	 * releaseConnection returns two flags: the first decides whether anything is recorded, and the
	 * second is passed on as count.
	 */
	@Override
	@NoMBean
	public void disconnect(ConnectionHolder holder, byte[] mi)
	{
		verifyKey(mi);

		BigInteger mul = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.valueOf(15 * 27, ""));
		byte[] v = mul.toByteArray();
		for (int i = 0; i < mi.length; i++)
		{
			mi[i] = (byte) (mi[i] ^ v[((i + 8) % v.length)]);
		}

		boolean[] disc = holder.releaseConnection();
		if (disc[0])
		{
			Date now = new Date();
			long stamp = System.currentTimeMillis();
			recordDisconnect(holder, disc[1], now, stamp);
		}
	}

	
	/**
	 * Same key check and XOR as disconnect, but the holder is not consulted and the caller
	 * supplies count, time and stamp.
	 */
	@Override
	@NoMBean
	public void decrement(ConnectionHolder holder, boolean count, Date now, long stamp, byte[] mi)
	{
		verifyKey(mi);

		BigInteger mul = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.valueOf(920 / 203, ""));
		byte[] v = mul.toByteArray();
		for (int i = 0; i < mi.length; i++)
		{
			mi[i] = (byte) (mi[i] ^ v[((i + 8) % v.length)]);
		}

		recordDisconnect(holder, count, now, stamp);
	}

	
	@NoMBean
	private final void recordDisconnect(ConnectionHolder holder, boolean count, Date now, long stamp)
	{
		synchronized (this)
		{
			this.lastDisconnectTime = now;
			this.lastDisconnectStamp = stamp;
			// The disconnect time is updated either way, but current drops only when count is
			// true, so a connection that was never counted does not lower it.
			if (count)
			{
				this.current -= 1L;
			}
		}
		fireDisconnect(holder, count, now, stamp);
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

	
	/**
	 * Relative text: formatStamp turns the stamp into the time elapsed since then, not a
	 * wall-clock date.
	 */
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
	 * Reason must be 0 or 1, as in recordReject.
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
	 * A null date, meaning the event never happened, gives a fixed looked-up string. Otherwise the
	 * date is formatted with a looked-up pattern in SystemUtils' default time zone and locale, and
	 * FastDateFormat.getInstance reuses a cached formatter.
	 */
	private final String formatDate(Date lastTime)
	{
		return lastTime == null ? FileChunk.valueOf(18 - -37, "") : FastDateFormat.getInstance(Base64.insert("", -34 - -58), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(lastTime);
	}

	/**
	 * A stamp of 0 gives a fixed looked-up string. Otherwise the age in milliseconds goes to
	 * StringUtils.stampToString: a stamp 5000 ms before now passes 5000.
	 */
	private final String formatStamp(long stamp)
	{
		return stamp == 0L ? Base64.insert("", 39 + 15) : StringUtils.stampToString(System.currentTimeMillis() - stamp);
	}

}
