/*
 * Keeps a store's recording inside its window. Each time the store reports a new DVR time through
 * setCurrentDvrTime, purge works out a cutoff, asks the manifest which entry ranges lie before it,
 * and hands that group to the store to delete. init binds the store once and fixes the window
 * length. The fields hold the cutoff already purged and the earliest DVR time at which the next
 * check may run.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * The window purge of a store: as the store's DVR time advances, everything that lies more than the DVR window
 * behind it is removed from the manifest and from storage (through IDvrStreamStore.purgeEntries).
 * A purge runs at most once every purgeInterval ms of DVR time. Without a window nothing is purged.
 */
public class DvrPurgeControllerBase implements IDvrPurgeController
{
	/**
	 * Logger key used when the store's purgeEntries throws.
	 */
	private static final Class<DvrPurgeControllerBase> logClass = DvrPurgeControllerBase.class;

	protected IDvrStreamStore store = null;
	/** window in ms of DVR time; 0: keep everything */
	protected long dvrWindowSize = 0;
	/** DVR time the store has reached */
	protected long currentDvrTime = 0;
	/** DVR time at which the last purge ran */
	protected long lastDvrTimePurgeOccurred = 0;
	/** DVR time everything before which has been purged */
	protected long lastPurgeTime = 0;
	/** DVR time from which the next purge may run */
	protected long nextPurgeTime = 0;
	/** ms of DVR time between two purges */
	protected long purgeInterval = 10000;

	public void init(IDvrStreamStore store)
	{
		this.store = store;
		if (store != null)
			this.dvrWindowSize = store.getDvrStorageWindowSeconds() * 1000L;
	}

	public long getCurrentTime()
	{
		return currentDvrTime;
	}

	public void setCurrentDvrTime(long currentDvrTime)
	{
		this.currentDvrTime = currentDvrTime;
		// Example: with a window of 60000 and an interval of 10000, a call at 65000 purges up to
		// 5000 and allows the next check at 75000, so a call at 70000 does nothing.
		if (dvrWindowSize > 0 && currentDvrTime >= nextPurgeTime)
			purge();
	}

	/**
	 * Purges what lies more than the window before the current DVR time.
	 */
	protected void purge()
	{
		long purgeTime = currentDvrTime - dvrWindowSize;
		// This is set before the early returns, so a skipped purge still defers the next check by
		// one interval.
		nextPurgeTime = currentDvrTime + purgeInterval;
		if (purgeTime <= lastPurgeTime || store == null)
			return;

		IDvrManifest manifest = store.getManifest();
		if (manifest == null)
			return;

		DvrManifestEntryRangeGroup group = manifest.getEntriesToPurge(purgeTime);
		lastDvrTimePurgeOccurred = currentDvrTime;
		// The cutoff advances even when the group is empty or the store's purge later throws, so
		// this controller does not ask for the same span again.
		lastPurgeTime = purgeTime;
		if (group == null || group.isEmpty())
			return;

		try
		{
			store.purgeEntries(group);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("DvrPurgeControllerBase.purge[" + store.getContextStr() + "]: " + e.toString(), e);
		}
	}

	public long getLastPurgeTime()
	{
		return lastPurgeTime;
	}
}
