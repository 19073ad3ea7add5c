/*
 * Records how a playlist index requested on one stream store maps to an aligned index on another
 * store, together with the offset between the two, and formats that mapping as text.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.IDvrStreamStore;

/**
 * Maps a requested store and playlist index to the aligned index in the actual store,
 * together with the delta between them.
 *
 */
public class DvrMbrAlignedEntry
{
	public IDvrStreamStore requestedStore;
	public Object requestedPlaylistIndex;
	public IDvrStreamStore actualStore;
	public long actualStoreIndex;
	public long delta;
	
	
	
	public DvrMbrAlignedEntry(IDvrStreamStore requestedStore, long baseMediaElementId, IDvrStreamStore actualStore, long alignedIndex, long delta)
	{
		this.requestedStore = requestedStore;
		// The long id is autoboxed into this Object field.
		this.requestedPlaylistIndex = baseMediaElementId;
		this.actualStore = actualStore;
		this.actualStoreIndex = alignedIndex;
	
		this.delta = delta;
	}

	@Override
	public String toString()
	{
		// A store that is null is shown as a fixed placeholder string, so formatting never calls
		// getStreamName on it.
		String formatStr = Base64.insert("", -20 - -29);
		
		return String.format(formatStr,
								(requestedStore == null ? Base64.insert("", 33 * 19) : requestedStore.getStreamName()), requestedPlaylistIndex,
						     	(actualStore == null ? FileChunk.valueOf(570 / 190, "") : actualStore.getStreamName()), actualStoreIndex,
								delta);
	}
	
}
