/*
 * Stand-in (stubs/) for a member of the changed MINA 1.x the code was written against, which no registry serves:
 * mina-core 1.1.7, which the build uses, has no write listeners. Written for this project from its callers,
 * with only the members they use.
 */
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
