/*
 * Keeps a fixed-size pool of daemon threads that runs I/O tasks. init builds or rebuilds the pool,
 * executeRaw hands tasks to it and terminate shuts it down. When no pool is running, or the pool
 * rejects a task, the task runs on the caller's thread instead of being lost.
 */
package com.lanteza.io;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The file I/O thread pool of a virtual host
 */
public class IOScheduler
{
	private ThreadPoolExecutor executor = null;
	private int poolSize = 0;
	/**
	 * Keeps counting across re-inits, so thread names stay unique for the life of this object.
	 */
	private AtomicInteger threadCount = new AtomicInteger(0);

	public synchronized void init(int poolSize)
	{
		// Re-init shuts the old pool down first; shutdown (not shutdownNow) lets its queued tasks
		// still finish.
		if (executor != null)
			terminate();
		// A pool size of 0 or less becomes 1, so init(0) gives one thread.
		this.poolSize = Math.max(1, poolSize);
		// Core and maximum sizes are equal and the queue is unbounded, so the pool never grows
		// past poolSize and extra tasks wait in the queue.
		executor = new ThreadPoolExecutor(this.poolSize, this.poolSize, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new ThreadFactory()
		{
			public Thread newThread(Runnable r)
			{
				Thread thread = new Thread(r, "IOScheduler-" + threadCount.incrementAndGet());
				thread.setDaemon(true);
				return thread;
			}
		});
	}

	/**
	 * Runs the task on the pool (or here when the pool is not running)
	 */
	public void executeRaw(Runnable task)
	{
		// Reads the field once, because this method is not synchronized and a concurrent terminate
		// could null it between the check and the call.
		ThreadPoolExecutor exec = executor;
		if (exec == null || exec.isShutdown())
		{
			task.run();
			return;
		}
		try
		{
			exec.execute(task);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(IOScheduler.class).error("IOScheduler.executeRaw: " + e.toString());
			task.run();
		}
	}

	public synchronized void terminate()
	{
		if (executor != null)
		{
			executor.shutdown();
			executor = null;
		}
	}

	public int getActiveCount()
	{
		ThreadPoolExecutor exec = executor;
		return exec == null ? 0 : exec.getActiveCount();
	}

	public long getCompletedTaskCount()
	{
		ThreadPoolExecutor exec = executor;
		return exec == null ? 0 : exec.getCompletedTaskCount();
	}
}
