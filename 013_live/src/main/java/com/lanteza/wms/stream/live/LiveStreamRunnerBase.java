/*
 * Serialises the work of a stream runner: queue appends a task and, if no drain is active, starts
 * one on the thread pool or, when there is no executor, in the caller's thread. The running flag,
 * guarded by the queue's monitor, keeps at most one drain per runner.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.LinkedList;

/**
 * Hands the events of a live stream, in the order they came, to a handler on the vhost's
 * handler thread pool. At most one task of a runner runs at a time.
 */
public abstract class LiveStreamRunnerBase
{
	protected IMediaStream stream = null;
	protected ThreadPool threadPool = null;

	private LinkedList<Runnable> queue = new LinkedList<Runnable>();
	private boolean running = false;

	public LiveStreamRunnerBase(IMediaStream stream, ThreadPool threadPool)
	{
		this.stream = stream;
		this.threadPool = threadPool;
	}

	protected void queue(Runnable event)
	{
		synchronized(queue)
		{
			queue.add(event);
			if (running)
				return;
			running = true;
		}

		Runnable drain = new Runnable()
		{
			public void run()
			{
				drain();
			}
		};

		if (threadPool != null && threadPool.getExecutor() != null)
			threadPool.execute(drain);
		else
			drain.run();
	}

	private void drain()
	{
		while(true)
		{
			Runnable event = null;
			synchronized(queue)
			{
				event = queue.poll();
				// Clearing running in the same lock as the empty poll means a task added
				// afterwards sees running as false and starts a new drain, so no task is left
				// waiting.
				if (event == null)
				{
					running = false;
					return;
				}
			}

			try
			{
				event.run();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamRunnerBase.class).error("LiveStreamRunnerBase.drain[" + stream.getContextStr() + "]: " + e.toString());
			}
		}
	}
}
