/*
 * Builds JDK dynamic proxies that stand in for server interfaces, so tests get an application
 * instance, its application, a vhost and a stream without a running server. Every proxy shares one
 * handler. Each call records its first argument in calls under the method name, then returns the
 * canned value from answers if that name is present, or else a default chosen by return type.
 * Lookup is by name alone, so every proxy gives the same answer for the same name. Tests can add
 * answers at any time before the code under test makes the call.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming;

import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

// an application instance, its application a vhost and a published stream that answer only what the Cupertino classes ask
public class CupertinoTestApp
{
	/**
	 * Canned return values keyed by method name only. A value applies to any proxy and any
	 * arguments.
	 */
	public final Map<String, Object> answers = new HashMap<String, Object>();
	// the first argument of each call made, by method name
	public final Map<String, Object> calls = new HashMap<String, Object>();
	/**
	 * Created in field initializers, before the constructor body runs. The handler reads answers
	 * and calls only when a method is invoked.
	 */
	public final IApplicationInstance appInstance = (IApplicationInstance) proxy(IApplicationInstance.class);
	public final IMediaStream stream = (IMediaStream) proxy(IMediaStream.class);

	public CupertinoTestApp()
	{
		answers.put("getProperties", new WMSProperties());
		answers.put("getHTTPStreamerProperties", new WMSProperties());
		answers.put("getApplication", proxy(IApplication.class));
		answers.put("getVHost", proxy(IVHost.class));
		answers.put("getName", "live");
		answers.put("getContextStr", "live/_definst_");
		// appInstance is already set at this point, because field initializers run before the
		// constructor body.
		answers.put("getStreams", new MediaStreamMap(appInstance));
		answers.put("getPublishVideoCodecId", Integer.valueOf(7));
		answers.put("getPublishAudioCodecId", Integer.valueOf(10));
	}

	public Object proxy(Class<?> type)
	{
		InvocationHandler handler = new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				String name = method.getName();
				// Keeps only the latest call per name. A call with no arguments records null.
				calls.put(name, args == null || args.length == 0 ? null : args[0]);
				// Always returns the single appInstance, even if answers holds a value for this
				// name.
				if (name.equals("getAppInstance"))
					return appInstance;
				// hashCode and equals use identity, so proxies behave predictably as map keys and
				// in comparisons.
				if (name.equals("hashCode"))
					return Integer.valueOf(System.identityHashCode(proxy));
				if (name.equals("equals"))
					return Boolean.valueOf(proxy == args[0]);
				if (answers.containsKey(name))
					return answers.get(name);
				// No canned answer: primitive returns get a default so unboxing does not fail.
				// Object returns get null.
				Class<?> returnType = method.getReturnType();
				if (returnType == boolean.class)
					return Boolean.FALSE;
				// An unanswered int method returns -1, not 0.
				if (returnType == int.class)
					return Integer.valueOf(-1);
				if (returnType == long.class)
					return Long.valueOf(0);
				if (returnType == double.class)
					return Double.valueOf(0);
				return null;
			}
		};
		// The proxy implements only the one given interface, loaded by that interface's class
		// loader.
		return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, handler);
	}
}
