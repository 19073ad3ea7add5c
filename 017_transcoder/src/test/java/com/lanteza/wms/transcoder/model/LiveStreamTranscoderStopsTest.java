/*
 * Checks that creating a LiveStreamTranscoder through the factory yields null when its licence
 * check refuses it, and that the application instance is then never notified of a new transcoder.
 * Proxies stand for the application instance and the stream. Each records method names and answers
 * getStreams with the value it was given, getName with a fixed stream name, booleans with false
 * and everything else with null.
 */
package com.lanteza.wms.transcoder.model;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderFactory;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Where the live transcoder stops without a licence. */
public class LiveStreamTranscoderStopsTest
{
	private static Object proxy(Class<?> type, final List<String> calls, final Object streams)
	{
		return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				calls.add(method.getName());
				// Only the stream proxy is given a streams value; the application proxy gets null,
				// so its getStreams returns null.
				if (method.getName().equals("getStreams"))
					return streams;
				if (method.getName().equals("getName"))
					return "cam1";
				return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
			}
		});
	}

	// the factory creates the transcoder the item names; its licence check refuses it before the application hears of it
	@Test
	public void factoryGetsNoTranscoderWithoutALicence()
	{
		// sinfo is static, so it is cleared first to keep state left by other tests in the same
		// JVM from affecting this one.
		MediaStreamBase.sinfo.clear();
		List<String> appCalls = new ArrayList<String>();
		IApplicationInstance appInstance = (IApplicationInstance)proxy(IApplicationInstance.class, appCalls, null);
		// The stream's getStreams returns a MediaStreamMap built on the recording application
		// proxy, so any call that reaches the application through that map lands in appCalls.
		IMediaStream stream = (IMediaStream)proxy(IMediaStream.class, new ArrayList<String>(), new MediaStreamMap(appInstance));

		assertNull(LiveStreamTranscoderFactory.createInstance(stream, new LiveStreamTranscoderItem("transcoder", LiveStreamTranscoder.class.getName())));
		// appCalls is checked by method name only; the stream proxy's own calls go to a list that
		// is never checked.
		assertFalse(appCalls.contains("notifyLiveStreamTranscoderCreate"));
	}
}
