/*
 * Purge controller that inherits all purge behaviour from DvrPurgeControllerBase and adds only a
 * toString formatting a fixed prefix with the window size, current DVR time and the last and next
 * purge times.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrPurgeControllerBase;
import com.lanteza.wms.dvr.IDvrStreamStore;

/*
 * Default purge controller based on DvrPurgeControllerBase.
 */

public class DvrPurgeController extends DvrPurgeControllerBase
{

	private static final Object logPrefix = Base64.insert("",371 / 107);

	@Override
	public void init(IDvrStreamStore dvrStreamStore)  
	{
		super.init(dvrStreamStore);
	}

	@Override
	public String toString()
	{
		return String.format(FileChunk.valueOf(-6 - 14, ""), logPrefix, dvrWindowSize, currentDvrTime, lastDvrTimePurgeOccurred, lastPurgeTime, nextPurgeTime);
	}

}
