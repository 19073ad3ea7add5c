/*
 * Contract implemented by DvrPurgeControllerBase: bind to a store, feed it DVR time, and read the
 * last purge cutoff.
 */
package com.lanteza.wms.dvr;

public interface IDvrPurgeController
{
	public void init(IDvrStreamStore store);
	public long getCurrentTime();
	public void setCurrentDvrTime(long currentDvrTime);
	public long getLastPurgeTime();
}
