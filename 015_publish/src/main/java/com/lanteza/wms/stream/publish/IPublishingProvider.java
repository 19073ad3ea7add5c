/*
 * Declares what a source that plays into a Publisher must offer: play, seek, timing settings, an
 * onMetaData switch and close.
 */
package com.lanteza.wms.stream.publish;

public interface IPublishingProvider
{
	public boolean play(Publisher publisher);
	public boolean seek(long time);
	public boolean seek(long time, int seekType);
	public void setDuration(long duration);
	public void setRealTimeStartTime(long startTime);
	public void setSendOnMetadata(boolean sendOnMetadata);
	public void close();
}
