/*
 * shouldStoreChunk gets the duration and packet holder of each of a chunk's video, audio and data
 * parts. The delegate is built and given its store by DvrChunkInterceptorFactory.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrStreamStore;

/**
 *  Decides whether a recording store stores a chunk.
 */
public interface IDvrChunkInterceptorDelegate
{
	public void init(IDvrStreamStore store);

	public boolean shouldStoreChunk(int videoDuration, DvrPacketHolder videoHolder, int audioDuration, DvrPacketHolder audioHolder, int dataDuration, DvrPacketHolder dataHolder);
}
