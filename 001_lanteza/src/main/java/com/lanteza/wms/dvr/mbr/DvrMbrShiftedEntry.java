package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrStreamStore;

/**
 * Describes an aligned entry for a specified store and MBR alignment, but shifted to a new time.
 */
public class DvrMbrShiftedEntry
{
	/** @HIDDEN */
	public IDvrStreamStore store;
	/** @HIDDEN */
	public DvrManifestEntry entry;
	/** @HIDDEN */
	public long index;
	/** @HIDDEN */
	public long start;
	/** @HIDDEN */
	public long stop;

	/**
	 * Constructs and initializes the DvrMbrShiftedEntry instance.
	 * 
	 * @param store Specifies the IDvrStreamStore instance
	 * @param entry Specifies the DvrManifestEntry instance
	 * @param index Specifies the index location
	 * @param start Specifies the start location
	 * @param stop Specifies the stop location
	 */
	public DvrMbrShiftedEntry(IDvrStreamStore store, DvrManifestEntry entry, long index, long start, long stop)
	{
		this.store = store;
		this.entry = entry;
		this.index = index;
		this.start = start;
		this.stop = stop;
	}
	
	@Override
	public String toString()
	{
		return String.format(FileChunk.valueOf(63 * 13, ""), index, start, stop, store.getStreamName(), entry);
	}	
}
