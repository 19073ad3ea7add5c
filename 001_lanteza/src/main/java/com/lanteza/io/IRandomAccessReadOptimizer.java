/*
 * Declares a batching reader. After init binds it to a reader, callers queue reads with addRequest
 * and run them all at once with flushReads. Each read fills the caller's buffer at the given
 * offset.
 */
package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;

/**
 * Collects reads of a file and carries them out together
 */
public interface IRandomAccessReadOptimizer
{
	public void init(IApplicationInstance appInstance, IRandomAccessReader reader);

	public void setBufferSize(int bufferSize);

	public void setContextStr(String contextStr);

	/**
	 * Queues a read of len bytes at filePosition into buffer at offset
	 */
	public void addRequest(long filePosition, int len, byte[] buffer, int offset);

	/**
	 * Carries out all queued reads
	 */
	public void flushReads();
}
