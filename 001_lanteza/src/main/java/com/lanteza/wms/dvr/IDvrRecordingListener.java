/*
 * Callbacks for changes in a store's recording state. timeReset also carries the store time, the
 * previous start UTC time and the previous time map record.
 */
package com.lanteza.wms.dvr;

public interface IDvrRecordingListener
{
	public void recordingStarted(IDvrStreamStore store);
	public void recordingPaused(IDvrStreamStore store);
	public void recordingResumed(IDvrStreamStore store);
	public void recordingReset(IDvrStreamStore store);
	public void recordingStopped(IDvrStreamStore store);
	public void timeReset(IDvrStreamStore store, long storeTime, long oldStartUTCTime, TimeMapRecord oldTimeMapRecord);
}
