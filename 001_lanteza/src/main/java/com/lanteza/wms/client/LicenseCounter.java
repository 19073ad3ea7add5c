/*
 * Counts license use by LicenseHolder with the same statistics as the connection counter: totals,
 * the current count, last event times and per-reason reject data. It also tags the counter with a
 * license type fixed at construction. Each public accept, reject or disconnect path checks the
 * caller's byte array mi against a key built once from ModuleConnect.lc, XORs mi in place, updates
 * counters under this object's monitor, then notifies ILicenseNotify listeners from a snapshot
 * taken outside it. The key has its own read-write lock, and the listener list has its own
 * monitor.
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

public class LicenseCounter extends ConnectionCounterBase
{
	/**
	 * Set only by the constructor; getLicenseType returns it unchanged.
	 */
	private int licenseType = 0;

	private long totalCount = 0L;
	private long totalAccepted = 0L;
	private long totalRejected = 0L;
	/**
	 * Two reject-reason slots shared by index with the per-reason time and stamp arrays; reason
	 * must be 0 or 1.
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

	private ILicenseValidator licenseValidator = null;
	
	private List<ILicenseNotify> licenseListeners = new ArrayList();

	/**
	 * Null until the first verifyKey call fills it under the write lock.
	 */
	private byte[] validationKey = null;
	private WMSReentrantReadWriteLock lock = new WMSReentrantReadWriteLock();

	public LicenseCounter(int type)
	{
		this.licenseType = type;
		initRejectSlots();
	}

	private final void initRejectSlots()
	{
		for (int i = 0; i < this.rejectCounts.length; i++)
		{
			this.rejectCounts[i] = 0L;
			this.lastRejectedByReasonTimes[i] = null;
			this.lastRejectedByReasonStamps[i] = 0L;
		}
	}

	
	@NoMBean
	public synchronized void setLicenseValidator(ILicenseValidator validator)
	{
		this.licenseValidator = validator;
	}

	
	/**
	 * With no license validator, every holder passes. This read does not take the monitor that
	 * setLicenseValidator uses.
	 */
	@NoMBean
	public boolean validateNewConnection(LicenseHolder holder, byte[] mi)
	{
		return (this.licenseValidator == null) ? true : this.licenseValidator.validateLicense(this, holder, mi);
	}

	
	/**
	 * Only when grabConnection(true) succeeds is the accept counted, after the key check in
	 * incrementAccept. Otherwise mi is only XORed in place with a looked-up BigInteger's bytes
	 * from index 8, wrapping: with 4 bytes, mi[0] uses v[0] and mi[1] uses v[1].
	 */
	@NoMBean
	public void acceptConnection(LicenseHolder holder, byte[] mi)
	{
		boolean valid = holder.grabConnection(true);
		if (valid)
		{
			incrementAccept(holder, new Date(), System.currentTimeMillis(), mi);
		} else
		{
			BigInteger mul = (BigInteger) MediaStreamBase.sinfo.get(Base64.insert("", 35 * 63));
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
		// The unlocked null test skips the write lock once the key exists; the second test under
		// the lock keeps two threads from building it twice.
		if (this.validationKey == null)
		{
			this.lock.writeLock().lock();
			try
			{
				if (this.validationKey == null)
				{
					// ModuleConnect.lc is copied before the XOR so the shared array is left
					// unchanged. The offset is 11, so with a 6-byte v, key[0] uses v[5] and key[1]
					// uses v[0].
					this.validationKey = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, this.validationKey, 0, ModuleConnect.lc.length);
					BigInteger mul = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.valueOf(-24 - 2, ""));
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
		// Only the first ModuleConnect.lc.length bytes of mi are compared. The first mismatch logs
		// both bytes and ends the JVM with status 1.
		this.lock.readLock().lock();
		try
		{
			for (int i = 0; i < ModuleConnect.lc.length; i++)
			{
				if (mi[i] != this.validationKey[i])
				{
					WMSLoggerFactory.getLogger(null).error(Base64.insert("", -12 - 38) + mi[i] + "" + this.validationKey[i]);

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
	 * The key check has to see mi before the XOR below changes it in place. The counters and
	 * listeners come last.
	 */
	@NoMBean
	public void incrementAccept(LicenseHolder holder, Date now, long stamp, byte[] mi)
	{
		verifyKey(mi);

		BigInteger mul = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.valueOf(-3 - 54, ""));
		byte[] v = mul.toByteArray();
		for (int i = 0; i < mi.length; i++)
		{
			mi[i] = (byte) (mi[i] ^ v[((i + 8) % v.length)]);
		}

		recordAccept(holder, now, stamp);
	}

	
	@NoMBean
	private final void recordAccept(LicenseHolder holder, Date now, long stamp)
	{
		// All counters move together, so totalCount stays totalAccepted plus totalRejected for
		// synchronized readers.
		synchronized (this)
		{
			this.lastConnectAcceptedTime = now;
			this.lastConnectAcceptedStamp = stamp;
			this.totalCount += 1L;
			this.totalAccepted += 1L;
			this.current += 1L;
		}
		// Listeners run after the monitor is released, so getters on other threads are not held up
		// by slow callbacks.
		fireAcceptLicense(holder, now, stamp);
	}

	
	/**
	 * A failed grabConnection(false) skips the key check and counting and only XORs mi.
	 */
	@NoMBean
	public void rejectConnection(LicenseHolder holder, int reason, byte[] mi)
	{
		boolean valid = holder.grabConnection(false);
		if (valid)
		{
			incrementReject(holder, reason, new Date(), System.currentTimeMillis(), mi);
		} else
		{
			BigInteger mul = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.valueOf(867 / 252, ""));
			byte[] v = mul.toByteArray();
			for (int i = 0; i < mi.length; i++)
			{
				mi[i] = (byte) (mi[i] ^ v[((i + 8) % v.length)]);
			}
		}
	}

	
	@NoMBean
	public void incrementReject(LicenseHolder holder, int reason, Date now, long stamp, byte[] mi)
	{
		verifyKey(mi);

		BigInteger mul = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.valueOf(120 + 91, ""));
		byte[] v = mul.toByteArray();
		for (int i = 0; i < mi.length; i++)
		{
			mi[i] = (byte) (mi[i] ^ v[((i + 8) % v.length)]);
		}

		recordReject(holder, reason, now, stamp);
	}

	
	/**
	 * Rejections leave current unchanged. A reason outside 0 or 1 throws after the overall
	 * last-rejected fields are set.
	 */
	@NoMBean
	private final void recordReject(LicenseHolder holder, int reason, Date now, long stamp)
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
		fireRejectLicense(holder, reason, now, stamp);
	}

	
	/**
	 * The key check and XOR happen before the holder is asked. releaseConnection's first flag
	 * gates recording, and its second becomes count.
	 */
	@NoMBean
	public void disconnect(LicenseHolder holder, byte[] mi)
	{
		verifyKey(mi);

		BigInteger mul = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.valueOf(622 / 152, ""));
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
	 * Skips the holder and takes count, time and stamp from the caller, after the same key check
	 * and XOR as disconnect.
	 */
	@NoMBean
	public void decrement(LicenseHolder holder, boolean count, Date now, long stamp, byte[] mi)
	{
		verifyKey(mi);

		BigInteger mul = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.valueOf(92 - 25, ""));
		byte[] v = mul.toByteArray();
		for (int i = 0; i < mi.length; i++)
		{
			mi[i] = (byte) (mi[i] ^ v[((i + 8) % v.length)]);
		}

		recordDisconnect(holder, count, now, stamp);
	}

	
	@NoMBean
	private final void recordDisconnect(LicenseHolder holder, boolean count, Date now, long stamp)
	{
		synchronized (this)
		{
			this.lastDisconnectTime = now;
			this.lastDisconnectStamp = stamp;
			// Only counted connections lower current; the disconnect time is stored regardless.
			if (count)
			{
				this.current -= 1L;
			}
		}
		fireDisconnectLicense(holder, count, now, stamp);
	}

	
	public synchronized long getCurrent()
	{
		return this.current;
	}

	
	public synchronized long getLastConnectAcceptedStamp()
	{
		return this.lastConnectAcceptedStamp;
	}

	
	public synchronized String getLastConnectAcceptedStampString()
	{
		return formatStamp(this.lastConnectAcceptedStamp);
	}

	
	public synchronized Date getLastConnectAcceptedTime()
	{
		return this.lastConnectAcceptedTime;
	}

	
	public synchronized String getLastConnectAcceptedTimeString()
	{
		return formatDate(this.lastConnectAcceptedTime);
	}

	
	public synchronized long getLastConnectRejectedStamp()
	{
		return this.lastConnectRejectedStamp;
	}

	
	public synchronized String getLastConnectRejectedStampString()
	{
		return formatStamp(this.lastConnectRejectedStamp);
	}

	
	public synchronized Date getLastConnectRejectedTime()
	{
		return this.lastConnectRejectedTime;
	}

	
	public synchronized String getLastConnectRejectedTimeString()
	{
		return formatDate(this.lastConnectRejectedTime);
	}

	
	/**
	 * Reason must be 0 or 1.
	 */
	public synchronized String getLastConnectRejectedByReasonStampString(int reason)
	{
		return formatStamp(this.lastRejectedByReasonStamps[reason]);
	}

	
	public synchronized long getLastConnectRejectedByReasonStamp(int reason)
	{
		return this.lastRejectedByReasonStamps[reason];
	}

	
	public synchronized Date getLastConnectRejectedByReasonTime(int reason)
	{
		return this.lastRejectedByReasonTimes[reason];
	}

	
	public synchronized String getLastConnectRejectedByReasonTimeString(int reason)
	{
		return formatDate(this.lastRejectedByReasonTimes[reason]);
	}

	
	public synchronized String getLastDisconnectStampString()
	{
		return formatStamp(this.lastDisconnectStamp);
	}

	
	public synchronized long getLastDisconnectStamp()
	{
		return this.lastDisconnectStamp;
	}

	
	public synchronized Date getLastDisconnectTime()
	{
		return this.lastDisconnectTime;
	}

	
	public synchronized String getLastDisconnectTimeString()
	{
		return formatDate(this.lastDisconnectTime);
	}

	
	public synchronized long getTotal()
	{
		return this.totalCount;
	}

	
	public synchronized long getTotalAccepted()
	{
		return this.totalAccepted;
	}

	
	public synchronized long getTotalRejected()
	{
		return this.totalRejected;
	}

	/**
	 * A null date gives a fixed looked-up string. Otherwise the date is formatted with a cached
	 * FastDateFormat using a looked-up pattern and SystemUtils' default zone and locale.
	 */
	private final String formatDate(Date lastTime)
	{
		return lastTime == null ? FileChunk.valueOf(531 / 175, "") : FastDateFormat.getInstance(Base64.insert("", 45 * 7), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(lastTime);
	}

	/**
	 * A stamp of 0 means never, giving a fixed looked-up string. Otherwise now minus stamp goes to
	 * StringUtils.stampToString: a stamp 3000 ms old passes 3000.
	 */
	private final String formatStamp(long stamp)
	{
		return stamp == 0L ? Base64.insert("", 50 - 39) : StringUtils.stampToString(System.currentTimeMillis() - stamp);
	}
	
	public int getLicenseType()
	{
		return licenseType;
	}
	
	
	/**
	 * Duplicates are kept, so a listener added twice is called twice per event.
	 */
	@NoMBean
	public void addLicenseListener(ILicenseNotify notify)
	{
		synchronized (this.licenseListeners)
		{
			this.licenseListeners.add(notify);
		}
	}

	
	@NoMBean
	public void removeLicenseListener(ILicenseNotify notify)
	{
		synchronized (this.licenseListeners)
		{
			this.licenseListeners.remove(notify);
		}
	}

	/**
	 * The listeners are copied under the list's monitor and called outside it, so callbacks may
	 * register or remove listeners. An exception from one callback stops the rest and propagates
	 * to the caller.
	 */
	private final void fireAcceptLicense(LicenseHolder holder, Date now, long stamp)
	{
		ArrayList<ILicenseNotify> clients = null;
		synchronized (this.licenseListeners)
		{
			clients = new ArrayList<ILicenseNotify>(this.licenseListeners);
		}
		Iterator<ILicenseNotify> it = clients.iterator();
		while (it.hasNext())
		{
			ILicenseNotify listener = it.next();
			listener.onAcceptLicense(this, holder, now, stamp);
		}
	}

	private final void fireRejectLicense(LicenseHolder holder, int reason, Date now, long stamp)
	{
		ArrayList<ILicenseNotify> clients = null;
		synchronized (this.licenseListeners)
		{
			clients = new ArrayList<ILicenseNotify>(this.licenseListeners);
		}
		Iterator<ILicenseNotify> it = clients.iterator();
		while (it.hasNext())
		{
			ILicenseNotify listener = it.next();
			listener.onRejectLicense(this, holder, reason, now, stamp);
		}
	}

	private final void fireDisconnectLicense(LicenseHolder holder, boolean count, Date now, long stamp)
	{
		ArrayList<ILicenseNotify> clients = null;
		synchronized (this.licenseListeners)
		{
			clients = new ArrayList<ILicenseNotify>(this.licenseListeners);
		}
		Iterator<ILicenseNotify> it = clients.iterator();
		while (it.hasNext())
		{
			ILicenseNotify listener = it.next();
			listener.onDisconnect(this, holder, count, now, stamp);
		}
	}

}
