/*
 * Runs a real idle-worker pool and checks three things. Registered clients get onIdle calls, two
 * clients end up on different worker threads, and an unregistered client stops being called.
 */
package com.lanteza.wms.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class IdleWorkersUtilTest
{
	/**
	 * Counts onIdle calls through a semaphore so the test can block until n calls have happened.
	 * The calling thread is volatile because a worker writes it and the test thread reads it.
	 */
	static class Notify implements IIdleNotify
	{
		final Semaphore calls = new Semaphore(0);
		final AtomicInteger count = new AtomicInteger();
		volatile Thread thread = null;

		public void onIdle(long currentTime)
		{
			thread = Thread.currentThread();
			count.incrementAndGet();
			calls.release();
		}

		void await(int n) throws InterruptedException
		{
			// Fails after 30 seconds instead of hanging when the workers never call.
			assertTrue(calls.tryAcquire(n, 30, TimeUnit.SECONDS));
		}
	}

	// set up as VHost.init does
	private static IdleWorkersUtil start(int workerCount)
	{
		IdleWorkersUtil idleWorkers = new IdleWorkersUtil();
		idleWorkers.setWorkerCount(workerCount);
		idleWorkers.setPollFreq(10);
		idleWorkers.setMinimumWaitTime(5);
		idleWorkers.start();
		return idleWorkers;
	}

	@Test
	public void workersCallTheirClientsOnEachThread() throws Exception
	{
		IdleWorkersUtil idleWorkers = start(2);
		try
		{
			Notify first = new Notify();
			Notify second = new Notify();
			idleWorkers.registerIdleClient(first);
			idleWorkers.registerIdleClient(second);
			first.await(2);
			second.await(2);
			// With two workers and two clients, the last calls seen came from different threads.
			assertNotSame(first.thread, second.thread);
		}
		finally
		{
			// Calling halt in finally stops the worker threads even when an assertion fails.
			idleWorkers.halt();
		}
	}

	@Test
	public void unregisteredClientIsNoLongerCalled() throws Exception
	{
		IdleWorkersUtil idleWorkers = start(1);
		try
		{
			Notify gone = new Notify();
			idleWorkers.registerIdleClient(gone);
			gone.await(1);
			idleWorkers.unregisterIdleClient(gone);

			// the one worker's passes run one after another: once a pass has called "later" (registered
			// after the unregister), no pass calls "gone" again
			Notify later = new Notify();
			idleWorkers.registerIdleClient(later);
			later.await(1);
			int calls = gone.count.get();
			// This needs the second and third calls of later, so passes have kept running since
			// the count was read; the count of gone must still be the same.
			later.await(2);
			assertEquals(calls, gone.count.get());
		}
		finally
		{
			idleWorkers.halt();
		}
	}
}
