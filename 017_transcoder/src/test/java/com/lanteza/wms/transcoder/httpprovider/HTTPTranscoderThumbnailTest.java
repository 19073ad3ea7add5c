/*
 * Checks that the thumbnail HTTP provider answers 404 when the request names no stream. Dynamic
 * proxies stand in for the virtual host, request and response, and all three record each call into
 * one shared list. Because every proxy returns false, zero or null, the request yields no stream
 * name. The provider's last call on any of them must then be setResponseCode with 404.
 */
package com.lanteza.wms.transcoder.httpprovider;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.vhost.IVHost;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class HTTPTranscoderThumbnailTest
{
	private static Object stub(Class<?> type, final List<String> calls)
	{
		return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				// Records the method name plus its arguments, giving strings like
				// setResponseCode[404], which is what the assertion matches.
				calls.add(method.getName() + (args == null ? "" : java.util.Arrays.asList(args).toString()));
				Class<?> rt = method.getReturnType();
				// Returning null for a primitive return type would throw when unboxed, so boolean
				// and integer returns get false or 0 instead.
				if (rt == boolean.class)
					return Boolean.FALSE;
				if (rt == int.class || rt == long.class || rt == short.class || rt == byte.class)
					return rt == long.class ? (Object)Long.valueOf(0) : (Object)Integer.valueOf(0);
				return null;
			}
		});
	}

	// a request that names no stream gets no image
	@Test
	public void requestWithoutAStreamIsAnsweredNotFound()
	{
		List<String> calls = new ArrayList<String>();
		HTTPTranscoderThumbnail provider = new HTTPTranscoderThumbnail();
		provider.setProperties(new WMSProperties());

		provider.onHTTPRequest((IVHost)stub(IVHost.class, calls), (IHTTPRequest)stub(IHTTPRequest.class, calls), (IHTTPResponse)stub(IHTTPResponse.class, calls));

		// Only the last recorded call is checked, across all three proxies, since they share one
		// list.
		assertEquals("setResponseCode[404]", calls.get(calls.size() - 1));
	}
}
