/*
 * Looks up a chunk's encryption info from the manifest entry and the requested type only; the
 * playlist index, context and store are not read here.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

/**
 * Decides the encryption info a DVR player adapter uses for a chunk. The default returns the info of the
 * requested type that was recorded with the chunk entry.
 */
public class DvrBaseEncryptionInfoDelegate
{
	/**
	 * @param channelIndex encryption type asked for
	 * @param virtualChunkIndex index of the chunk in the playlist
	 * @param entry manifest entry of the chunk
	 * @param appCtx HTTP streamer context of the request
	 * @param store store the entry belongs to
	 * @return the encryption info or null if the chunk is not encrypted with that type
	 */
	public IDvrEncryptionInfo getEncryptionInfo(int channelIndex, int virtualChunkIndex, DvrManifestEntry entry, IHTTPStreamerApplicationContext appCtx, IDvrStreamStore store)
	{
		// Entries that are not chunk entries, and chunks recorded without encryption info, give
		// null.
		if (!(entry instanceof DvrManifestChunkEntry))
			return null;
		DvrEncryptionInfoHolder holder = ((DvrManifestChunkEntry)entry).getEncryptions();
		if (holder == null)
			return null;
		// channelIndex goes to the holder as the encryption type key.
		return holder.getEncryption(channelIndex);
	}
}
