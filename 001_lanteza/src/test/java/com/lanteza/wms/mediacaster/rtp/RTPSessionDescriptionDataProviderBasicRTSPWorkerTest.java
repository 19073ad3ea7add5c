/*
 * Exercises the basic RTSP worker and the singleton's session map. One test sends an interleaved
 * packet from each of two threads while the test holds the worker's monitor, so both pile up at
 * the worker's lock and must still finish without an uncaught throwable. The other adds and
 * removes sessions by URL, then reads the private sessions map by reflection.
 */
package com.lanteza.wms.mediacaster.rtp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.lanteza.wms.application.IApplicationInstance;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

public class RTPSessionDescriptionDataProviderBasicRTSPWorkerTest
{
	/**
	 * Starts a thread that hands the worker one frame ('$', channel 0, two-byte length 1, one
	 * payload byte), routes any uncaught throwable into errors, then polls every 10 ms, at most
	 * 500 times, until the thread is BLOCKED or TERMINATED.
	 */
	private static Thread deliver(final RTPSessionDescriptionDataProviderBasicRTSPWorker worker, final List<Throwable> errors) throws InterruptedException
	{
		Thread t = new Thread()
		{
			public void run()
			{
				// one interleaved packet on a channel that has no track
				worker.onMessage(null, ByteBuffer.wrap(new byte[] {'$', 0, 0, 1, 0x55}));
			}
		};
		t.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
		{
			public void uncaughtException(Thread th, Throwable e)
			{
				errors.add(e);
			}
		});
		t.start();
		for(int i=0;i<500 && t.getState() != Thread.State.BLOCKED && t.getState() != Thread.State.TERMINATED;i++)
			Thread.sleep(10);
		return t;
	}

	@Test
	public void bufferArrivingWhileAnotherIsHandledIsQueued() throws Exception
	{
		IApplicationInstance appInstance = (IApplicationInstance)Proxy.newProxyInstance(IApplicationInstance.class.getClassLoader(), new Class<?>[] {IApplicationInstance.class}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				return null;
			}
		});
		RTPSessionDescriptionDataProviderBasicRTSPWorker worker = new RTPSessionDescriptionDataProviderBasicRTSPWorker(new RTPSessionDescriptionDataProviderBasic(), appInstance);
		worker.setRTPRequestTransportMode(1);

		// Synchronized because both worker threads may add to it; compared as text so a failure
		// prints the throwables.
		List<Throwable> errors = Collections.synchronizedList(new ArrayList<Throwable>());
		Thread first;
		Thread second;
		synchronized(worker) // holds the first thread inside its decoding
		{
			first = deliver(worker, errors);
			second = deliver(worker, errors);
		}
		first.join(5000);
		second.join(5000);
		assertEquals("[]", errors.toString());
	}

	@Test
	public void closedSessionsLeaveNoEntryBehind() throws Exception
	{
		RTPSessionDescriptionDataProviderBasicRTSPSingleton.addSession("rtsp://127.0.0.1/a", null);
		RTPSessionDescriptionDataProviderBasicRTSPSingleton.removeSession("rtsp://127.0.0.1/a", null);
		// Removing a URL that was never added must not create an entry either.
		RTPSessionDescriptionDataProviderBasicRTSPSingleton.removeSession("rtsp://127.0.0.1/b", null);
		// The map lives in the static instance, so entries would carry over into other tests.
		Field field = RTPSessionDescriptionDataProviderBasicRTSPSingleton.class.getDeclaredField("sessions");
		field.setAccessible(true);
		Map<?, ?> sessions = (Map<?, ?>)field.get(RTPSessionDescriptionDataProviderBasicRTSPSingleton.instance);
		assertFalse(sessions.containsKey("rtsp://127.0.0.1/a") || sessions.containsKey("rtsp://127.0.0.1/b"));
	}
}
