/*
 * Drives Application through creating, reusing and shutting down an application instance on a
 * proxy vhost rooted in a temporary folder. It checks that listeners hear create and then destroy,
 * in that order. It also checks that an instance whose create listener throws is neither returned
 * nor counted.
 */
package com.lanteza.wms.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ApplicationLifeCycleTest
{
	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	/**
	 * MediaStreamBase.sinfo is static, so the entry each test puts there is removed afterwards to
	 * keep the tests independent.
	 */
	@After
	public void clear()
	{
		MediaStreamBase.sinfo.clear();
	}

	// a vhost with its home in the temporary folder
	public static IVHost vhost(File home)
	{
		// The proxy returns this one lock on every getApplicationLock call, so all callers lock
		// the same object.
		final WMSReentrantReadWriteLock lock = new WMSReentrantReadWriteLock();
		final String homePath = home.getPath() + File.separator;
		return (IVHost) Proxy.newProxyInstance(IVHost.class.getClassLoader(), new Class<?>[] { IVHost.class },
			(proxy, method, args) -> {
				if (method.getName().equals("getApplicationLock"))
					return lock;
				if (method.getName().equals("getHomePath"))
					return homePath;
				if (method.getName().equals("getName"))
					return "v6";
				// Methods with int, long and boolean results get zero or false, because a proxy
				// that returns null for a primitive return type throws NullPointerException. All
				// other return types get null.
				Class<?> type = method.getReturnType();
				return type == int.class ? Integer.valueOf(0) : type == long.class ? Long.valueOf(0) : type == boolean.class ? Boolean.FALSE : null;
			});
	}

	@Test
	public void instanceIsCreatedOnceAndUnloaded()
	{
		// what a decoded licence would leave in sinfo (tests only)
		MediaStreamBase.sinfo.put("", BigInteger.valueOf(12345));

		final List<String> told = new ArrayList<String>();
		Application application = new Application("v6app", vhost(home.getRoot()));
		application.addApplicationInstanceListener(new IApplicationInstanceNotify()
		{
			public void onApplicationInstanceCreate(IApplicationInstance instance)
			{
				told.add("create " + instance.getName());
			}

			public void onApplicationInstanceDestroy(IApplicationInstance instance)
			{
				told.add("destroy " + instance.getName());
			}
		});

		// The first call creates the instance and notifies the listener. The second call must
		// return that same object rather than create another, which leaves the count at 1.
		IApplicationInstance appInstance = application.getAppInstance("_definst_");
		assertSame(appInstance, application.getAppInstance("_definst_"));
		assertSame(application, appInstance.getApplication());
		assertEquals(1, application.getInstanceCount());

		// Shutting down drops the count to 0 and fires the destroy notification after the create
		// one.
		application.shutdownAppInstance("_definst_");
		assertEquals(0, application.getInstanceCount());
		assertEquals("[create _definst_, destroy _definst_]", told.toString());
	}

	@Test
	public void instanceWhoseCreationFailsIsNotKept()
	{
		MediaStreamBase.sinfo.put("", BigInteger.valueOf(12345));
		Application application = new Application("v6app", vhost(home.getRoot()));
		application.addApplicationInstanceListener(new IApplicationInstanceNotify()
		{
			public void onApplicationInstanceCreate(IApplicationInstance instance)
			{
				throw new IllegalStateException("create failed");
			}

			public void onApplicationInstanceDestroy(IApplicationInstance instance)
			{
			}
		});

		// Because the create listener throws, getAppInstance is expected to return null with no
		// instance counted.
		assertNull(application.getAppInstance("_definst_"));
		assertEquals(0, application.getInstanceCount());
	}
}
