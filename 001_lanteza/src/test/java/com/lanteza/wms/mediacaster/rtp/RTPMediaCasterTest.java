/*
 * Checks that two connect calls on an RTP media caster each hand a reconnector to the virtual
 * host's thread pool. The pool runs each task on the calling thread and counts it, and it is
 * reached through proxies for the application instance and the virtual host.
 */
package com.lanteza.wms.mediacaster.rtp;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Test;

public class RTPMediaCasterTest
{
	/**
	 * Builds a proxy of type whose getVHost and getThreadPool both return vhostOrPool, int methods
	 * 0 and all else null, so nested calls chain application instance to vhost to pool.
	 */
	private static Object proxy(Class<?> type, final Object vhostOrPool)
	{
		return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				if (method.getName().equals("getVHost") || method.getName().equals("getThreadPool"))
					return vhostOrPool;
				return method.getReturnType() == int.class ? (Object)Integer.valueOf(0) : null;
			}
		});
	}

	@Test
	public void reconnectorThatFailsLetsAnotherStart()
	{
		final int[] runs = {0};
		ThreadPool pool = new ThreadPool(null, "test")
		{
			public void execute(Runnable r)
			{
				// Counted before running, and run inline, so each reconnector has finished before
				// connect returns; a count of 2 means the first did not block the second.
				runs[0]++;
				r.run();
			}
		};
		RTPMediaCaster caster = new RTPMediaCaster();
		caster.setAppInstance((IApplicationInstance)proxy(IApplicationInstance.class, proxy(IVHost.class, pool)));

		// no stream item: each reconnector fails on its first try
		caster.connect();
		caster.connect();
		assertEquals(2, runs[0]);
	}
}
