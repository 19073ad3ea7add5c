/*
 * Lets a reader or writer be handed the I/O counters of its client and of its stream.
 */
package com.lanteza.io;

import com.lanteza.util.IOPerformanceCounter;

public interface ITrackRandomAccessReaderPerformance
{
	public void setClientIOTracker(IOPerformanceCounter ioPerformanceCounter);

	public void setStreamIOTracker(IOPerformanceCounter ioPerformanceCounter);
}
