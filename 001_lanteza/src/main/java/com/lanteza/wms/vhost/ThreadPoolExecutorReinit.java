/*
 * Runs tasks as a plain ThreadPoolExecutor does, then resets the per-task state that the worker
 * thread itself holds. Each task therefore starts with an empty context.
 */
package com.lanteza.wms.vhost;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A ThreadPoolExecutor that clears the context of its worker threads after each task,
 * so that no task sees the client or application of the one before.
 */
public class ThreadPoolExecutorReinit extends ThreadPoolExecutor
{
	public ThreadPoolExecutorReinit(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue)
	{
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
	}

	@Override
	protected void afterExecute(Runnable r, Throwable t)
	{
		super.afterExecute(r, t);
		// afterExecute runs on the worker that ran r, so currentThread is that worker. It also
		// runs when the task threw and t is non-null. Threads that do not implement
		// IWorkerThreadClear are left untouched.
		Thread thread = Thread.currentThread();
		if (thread instanceof IWorkerThreadClear)
			((IWorkerThreadClear) thread).clear();
	}
}
