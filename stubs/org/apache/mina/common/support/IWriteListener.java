package org.apache.mina.common.support;

import org.apache.mina.common.IoFilter;

/**
 * Told about the write requests of a session (added with WriteListenerSupport.addWriteListener):
 * when a request is queued, when bytes of it were written and when it is complete.
 */
public interface IWriteListener
{
	public void onQueWriteRequest(IoFilter.WriteRequest writeRequest);

	public void onWriteWriteRequest(IoFilter.WriteRequest writeRequest, long remaining);

	public void onCompleteWriteRequest(IoFilter.WriteRequest writeRequest);
}
