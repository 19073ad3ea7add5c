/*
 * Checks that DvrPlayerAdapterBase.determineDvrStartTime keeps a requested start inside the DVR
 * storage window. The proxy store's purge controller sits at DVR time 100000, with a 60-second
 * window.
 */
package com.lanteza.wms.dvr;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Test;

public class DvrPlayerAdapterBaseTest
{
	@Test
	public void startIsKeptInsideTheStorageWindow()
	{
		final DvrPurgeControllerBase purgeController = new DvrPurgeControllerBase();
		purgeController.setCurrentDvrTime(100000);
		// a 60 s DVR window; the closest start time is the time asked for
		IDvrStreamStore store = (IDvrStreamStore)Proxy.newProxyInstance(IDvrStreamStore.class.getClassLoader(), new Class<?>[] {IDvrStreamStore.class}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				String name = method.getName();
				if (name.equals("getDvrStorageWindowSeconds"))
					return 60;
				if (name.equals("getPurgeController"))
					return purgeController;
				if (name.equals("getClosestStartTime"))
					return args[1];
				return null;
			}
		});
		DvrPlayerAdapterBase adapter = new DvrPlayerAdapterBase() {};

		// The window starts at 100000 - 60 * 1000 = 40000. A request for 0 is therefore raised to
		// 40000, while 70000, already inside the window, comes back unchanged.
		assertEquals(40000, adapter.determineDvrStartTime(9, 0, store));
		assertEquals(70000, adapter.determineDvrStartTime(9, 70000, store));
	}
}
