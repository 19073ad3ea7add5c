/*
 * Worker threads implement this; ThreadPoolExecutorReinit calls clear after every task.
 */
package com.lanteza.wms.vhost;

/**
 * A worker thread whose per-task context (client, application instance, log context) can be cleared.
 */
public interface IWorkerThreadClear
{
	public void clear();
}
