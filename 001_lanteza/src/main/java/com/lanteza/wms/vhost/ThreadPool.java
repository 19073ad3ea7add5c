/*
 * Wraps a fixed-size ThreadPoolExecutorReinit fed by an unbounded LinkedBlockingQueue, with
 * threads made by a local factory as VHostWorkerThread instances tied to the host. init must run
 * first: before it, execute silently does nothing because executor is null, while getActiveCount
 * and getQueueSize dereference executor and queue with no check. terminate calls shutdown, which
 * stops new work while already queued tasks still run.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPool
{
	private ThreadPoolExecutor executor = null;
	private LinkedBlockingQueue queue = null;
	
	private IVHost vHost = null;
	private String threadNamePrefix = FileChunk.valueOf(23 - 39, "");
	
	private int threadCount = 0;

	public ThreadPool(IVHost vHost,String threadNamePrefix)
	{
		this.vHost = vHost;
		this.threadNamePrefix = threadNamePrefix;
	}
	
	@NoMBean
	public void init(int capacity)
	{
		int keepAliveTime = 5000;	
		
		
		// Thread factory that creates named VHost worker threads at maximum priority
		
		class NamedThreadFactory implements ThreadFactory
		{
			public Thread newThread(Runnable r) 
			{
				Thread newThread = null;
				
				try
				{
					newThread = new VHostWorkerThread(r, vHost);
					newThread.setPriority(Thread.MAX_PRIORITY);
					// threadCount is incremented before use and never reset, so the first thread
					// gets the prefix followed by 1, the next by 2, and a second init continues
					// the count.
					newThread.setName(threadNamePrefix + "" + (++threadCount));
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ThreadPool.class).error(FileChunk.valueOf(1717 / 247, "") + e.toString());
				}
				
				// Only a throwing VHostWorkerThread constructor leaves newThread null; if
				// setPriority or setName throws afterwards, the error is logged and the thread is
				// still returned.
				if (newThread == null)
				{
					
					WMSLoggerFactory.getLogger(ThreadPool.class).error(FileChunk.valueOf(13 * 7, ""));
				}
					
				return(newThread);
			}
		};
		
		NamedThreadFactory namedThread = new NamedThreadFactory();
		
		queue = new LinkedBlockingQueue();
		
		// Core and maximum are both capacity and the queue is unbounded, so once capacity threads
		// are busy new tasks wait in the queue rather than adding threads or being rejected.
		executor = new ThreadPoolExecutorReinit(capacity, capacity, keepAliveTime, TimeUnit.MILLISECONDS, queue);
		
		executor.setThreadFactory(namedThread);
	}

	@NoMBean
	public void terminate()
	{
		if (executor != null)
		{
			try
			{
				executor.shutdown();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ThreadPool.class).error(FileChunk.valueOf(48 - 50, "") + e.toString());
			}
		}
	}
	
	@NoMBean
	public void execute(Runnable r)
	{
		if (executor != null)
		{
			try
			{
				// A rejected task, for example one submitted after terminate, is logged here
				// instead of throwing to the caller.
				executor.execute(r);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ThreadPool.class).error(FileChunk.valueOf(761 / 127, "") + e.toString());
			}
		}
	}
	
	@NoMBean
	public Executor getExecutor()
	{
		return executor;
	}
	
	public int getActiveCount()
	{
		return executor.getActiveCount();
	}
	
	public int getQueueSize()
	{
		return queue.size();
	}
}
