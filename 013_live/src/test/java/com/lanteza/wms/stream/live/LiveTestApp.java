/*
 * Gives stream tests the surroundings a MediaStreamMap needs without a server: vhost and
 * appInstance are dynamic proxies that answer by method name with this object's fields, and the
 * stream type table holds the one type the streams ask for. The handler reads the fields when a
 * call comes, so each proxy sees the others once they are assigned.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.stream.MediaStreamFileMapperBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaWriterList;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.StreamList;
import com.lanteza.wms.vhost.ThreadPool;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

// an application instance (and its vhost) that only answers what the streams ask;
// its stream types have "live": MediaStreamLive played by MediaStreamLivePlay
public class LiveTestApp
{
	public final StreamList streamTypes = new StreamList();
	public final MediaReaderList mediaReaders = new MediaReaderList();
	public final MediaWriterList mediaWriters = new MediaWriterList();
	public final ModuleFunctions modFunctions = new ModuleFunctions();
	public final MediaStreamFileMapperBase fileMapper = new MediaStreamFileMapperBase();
	public final WMSProperties streamProperties = new WMSProperties();
	// not started: work handed to it is dropped, runners then work in the caller's thread
	public final ThreadPool threadPool = new ThreadPool(null, "test");
	public final IVHost vhost;
	public final IApplicationInstance appInstance;
	public final MediaStreamMap streams;

	public LiveTestApp()
	{
		// Registers the type that getStreamType returns, so stream creation finds the live
		// classes.
		streamTypes.getStreamDefs().put("live", new StreamItem("live", MediaStreamLive.class.getName(), MediaStreamLivePlay.class.getName()));
		vhost = (IVHost) proxy(IVHost.class);
		appInstance = (IApplicationInstance) proxy(IApplicationInstance.class);
		// streams is assigned only after the MediaStreamMap constructor returns, so a getStreams
		// call made during it gets null.
		streams = new MediaStreamMap(appInstance);
	}

	private Object proxy(Class<?> type)
	{
		InvocationHandler handler = new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				String name = method.getName();
				if (name.equals("getStreamTypes"))
					return streamTypes;
				if (name.equals("getVHost"))
					return vhost;
				if (name.equals("getStreams"))
					return streams;
				if (name.equals("getMediaReaders"))
					return mediaReaders;
				if (name.equals("getMediaWriters"))
					return mediaWriters;
				if (name.equals("getStreamStoragePath"))
					return System.getProperty("java.io.tmpdir");
				if (name.equals("getThreadPool") || name.equals("getHandlerThreadPool"))
					return threadPool;
				if (name.equals("getStreamFileMapper"))
					return fileMapper;
				if (name.equals("getModFunctions"))
					return modFunctions;
				if (name.equals("getStreamProperties"))
					return streamProperties;
				if (name.equals("getStreamType"))
					return "live";
				if (name.equals("getContextStr"))
					return "live/_definst_";
				// hashCode and equals answer by identity, so a proxy can serve as a map key and
				// equals only itself; without this branch they would fall through to the default
				// values below.
				if (name.equals("hashCode"))
					return Integer.valueOf(System.identityHashCode(proxy));
				if (name.equals("equals"))
					return Boolean.valueOf(proxy == args[0]);
				// Unknown methods get a zero-like value for primitive return types, because a null
				// returned for a primitive would throw when the proxy unboxes it; object and void
				// returns get null.
				Class<?> returnType = method.getReturnType();
				if (returnType == boolean.class)
					return Boolean.FALSE;
				if (returnType == int.class)
					return Integer.valueOf(0);
				if (returnType == long.class)
					return Long.valueOf(0);
				if (returnType == double.class)
					return Double.valueOf(0);
				return null;
			}
		};
		return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, handler);
	}
}
