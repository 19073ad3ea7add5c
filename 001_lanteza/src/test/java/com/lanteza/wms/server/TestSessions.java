/*
 * Makes a dynamic-proxy IoSession backed by a HashMap. getAttribute and setAttribute work on the
 * map, and hashCode and equals go by identity. Every other method returns false, 0, 0L or null.
 */
package com.lanteza.wms.server;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.IoSession;

// an IoSession that only keeps attributes (MINA 1.1.7 has no test session)
class TestSessions
{
	static IoSession newSession()
	{
		// Every session gets its own map, shared only by the calls on that proxy.
		final Map<String, Object> attributes = new HashMap<String, Object>();
		InvocationHandler handler = new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				String name = method.getName();
				if (name.equals("getAttribute"))
					return attributes.get(args[0]);
				if (name.equals("setAttribute"))
					return attributes.put((String) args[0], args.length > 1 ? args[1] : Boolean.TRUE);
				// Without these cases hashCode would fall through to 0 and equals to false, even
				// when a proxy is compared with itself.
				if (name.equals("hashCode"))
					return Integer.valueOf(System.identityHashCode(proxy));
				if (name.equals("equals"))
					return Boolean.valueOf(proxy == args[0]);
				Class<?> type = method.getReturnType();
				if (type == boolean.class)
					return Boolean.FALSE;
				if (type == int.class)
					return Integer.valueOf(0);
				if (type == long.class)
					return Long.valueOf(0);
				return null;
			}
		};
		return (IoSession) Proxy.newProxyInstance(IoSession.class.getClassLoader(), new Class<?>[] { IoSession.class }, handler);
	}
}
