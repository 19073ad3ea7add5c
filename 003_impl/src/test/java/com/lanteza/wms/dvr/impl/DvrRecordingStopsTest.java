/*
 * Builds an application instance, a virtual host and a stream out of dynamic proxies that answer
 * by method name, with a DVR store under a temporary folder. It then checks that a live DVR
 * recorder is refused and that the live stream manager copies the DVR settings before its init
 * throws.
 */
package com.lanteza.wms.dvr.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.dvr.model.DvrStoreItem;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.stream.livedvr.LiveStreamDvrRecorderFactory;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.vhost.IVHost;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Where live DVR recording stops: the recorder's licence and the hidden default class names. */
public class DvrRecordingStopsTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Names of every proxied method called, in order, across all proxies of one test. JUnit makes
	 * a new test instance, and so an empty list, for each test.
	 */
	private final List<String> calls = new ArrayList<String>();

	/**
	 * Answers by method name alone, whatever the arguments. Unlisted methods get false, 0 or 0L
	 * for boolean, int and long returns and null otherwise, which a method with another primitive
	 * return type would turn into a NullPointerException.
	 */
	private Object proxy(Class<?> type, final Map<String, Object> answers)
	{
		return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				calls.add(method.getName());
				if (answers.containsKey(method.getName()))
					return answers.get(method.getName());
				Class<?> rt = method.getReturnType();
				if (rt == boolean.class)
					return Boolean.FALSE;
				if (rt == int.class)
					return Integer.valueOf(0);
				if (rt == long.class)
					return Long.valueOf(0);
				return null;
			}
		});
	}

	/** an application instance that records into the store "dvrstore" under the temporary folder */
	private IApplicationInstance dvrApp()
	{
		DvrStoreList stores = new DvrStoreList();
		// The store is named "dvrstore", the same name the context is given below.
		stores.getDvrStoreDefs().put("dvrstore", new DvrStoreItem("dvrstore"));
		Map<String, Object> vhostAnswers = new HashMap<String, Object>();
		vhostAnswers.put("getDvrStoreList", stores);
		vhostAnswers.put("getLiveStreamPacketizerList", new LiveStreamPacketizerList());
		vhostAnswers.put("getName", "_defaultVHost_");
		Map<String, Object> appAnswers = new HashMap<String, Object>();
		appAnswers.put("getVHost", proxy(IVHost.class, vhostAnswers));
		appAnswers.put("getDvrProperties", new WMSProperties());
		appAnswers.put("getDvrRecorderList", "dvrrecorder");
		appAnswers.put("getContextStr", "live/_definst_");
		appAnswers.put("getName", "_definst_");
		appAnswers.put("getModFunctions", new ModuleFunctions());
		IApplicationInstance appInstance = (IApplicationInstance)proxy(IApplicationInstance.class, appAnswers);
		// The context is built around the instance before it is put into the answers. The proxy
		// reads the map on each call, so later puts still show.
		DvrApplicationContext context = new DvrApplicationContext(appInstance);
		context.setStoreName("dvrstore");
		context.setStorageDir(folder.getRoot().getAbsolutePath());
		context.setWindowDuration(10);
		appAnswers.put("getDvrApplicationContext", context);
		// The application proxy shares the instance's answer map, so its methods with the same
		// names give the same answers.
		appAnswers.put("getApplication", proxy(com.lanteza.wms.application.IApplication.class, appAnswers));
		return appInstance;
	}

	// the recorder a new live stream gets is refused by its licence check before the application hears of it
	@Test
	public void recorderIsRefusedWithoutALicence()
	{
		// sinfo is static and outlives other tests, so this test starts from it empty.
		MediaStreamBase.sinfo.clear();
		IApplicationInstance appInstance = dvrApp();
		Map<String, Object> streamAnswers = new HashMap<String, Object>();
		streamAnswers.put("getName", "cam1");
		streamAnswers.put("getStreams", new MediaStreamMap(appInstance));
		IMediaStream stream = (IMediaStream)proxy(IMediaStream.class, streamAnswers);

		// The item's name matches the getDvrRecorderList answer, and its class is
		// LiveStreamDvrRecorder itself.
		assertNull(LiveStreamDvrRecorderFactory.createInstance(stream, new DvrRecorderItem("dvrrecorder", LiveStreamDvrRecorder.class.getName())));
		assertFalse(calls.contains("notifyLiveStreamDvrRecorderCreate"));
	}

	// with a store configured, the manager takes its storage folder and window from the application's DVR settings
	// before it stops at the file system class, whose property name and default are hidden
	@Test
	public void managerWithAStoreTakesTheApplicationsSettings()
	{
		DvrLiveStreamManager manager = new DvrLiveStreamManager();
		try
		{
			// init is expected to throw a RuntimeException. It is swallowed so the checks can read
			// what init set before the throw.
			manager.init("cam1", "dvrchunkstreaming", dvrApp(), null);
		}
		catch (RuntimeException e)
		{
		}
		assertEquals(folder.getRoot().getAbsolutePath(), manager.getDvrStorageDir());
		// 10 is the window duration given to the context in dvrApp.
		assertEquals(10, manager.getDvrStorageWindowSeconds());
		assertTrue(calls.contains("getDvrStoreList"));
		assertFalse(manager.isRecording());
	}
}
