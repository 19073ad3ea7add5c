/*
 * Checks that a reconnector which gives up clears the receiver's running flag, so a later one may
 * start. The flag is set by hand and the reconnector runs on the test thread, with a null virtual
 * host behind the proxied application instance.
 */
package com.lanteza.wms.mediacaster.wowza;

import static org.junit.Assert.assertFalse;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.vhost.IVHost;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Test;

public class LiveMediaStreamReceiverTest
{
	private static Object proxy(Class<?> type, final Object vhost)
	{
		return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				if (method.getName().equals("getVHost"))
					return vhost;
				return method.getReturnType() == int.class ? (Object)Integer.valueOf(0) : null;
			}
		});
	}

	@Test
	public void reconnectorThatFailsLetsAnotherStart()
	{
		LiveMediaStreamReceiver receiver = new LiveMediaStreamReceiver();
		receiver.setAppInstance((IApplicationInstance)proxy(IApplicationInstance.class, proxy(IVHost.class, null)));
		// Puts the receiver in the state it has after launching a reconnector.
		receiver.isReconnectorRunning = true;

		// no URL list: the reconnector fails before its first try
		receiver.new Reconnector(receiver).run();
		assertFalse(receiver.isReconnectorRunning());
	}
}
