/*
 * Checks that idle and close events which arrive while the handler is inside its idle handling are
 * processed before that handling returns, leaving the session closed. The connection's idle hook
 * makes the nested calls and removes itself first. The vhost is real, from the singleton; session
 * and application instance are proxies.
 */
package com.lanteza.wms.netconnection;

import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;
import org.junit.Test;

public class NetConnectionSessionHandlerTest
{
	/**
	 * Test-only vhost name, used both for the singleton lookup and for the close request.
	 */
	private static final String VHOST = "v6netidle";

	// answers getVHost (application instance) or getAttribute (session) with the value, and nothing else
	private static Object proxy(Class<?> type, final String name, final Object value)
	{
		return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				if (method.getName().equals(name))
					return value;
				// A proxy that returns null for a primitive return type throws
				// NullPointerException, so long and boolean get 0 and false.
				if (method.getReturnType() == long.class)
					return Long.valueOf(0);
				return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
			}
		});
	}

	@Test
	public void messageQueuedBehindAnIdleEntryIsHandledInTheSameIdlePass()
	{
		IVHost vhost = VHostSingleton.getInstance(VHOST, true);
		final NetConnection netConnection = new NetConnection((IApplicationInstance) proxy(IApplicationInstance.class, "getVHost", vhost), 1);
		final NetConnectionSessionHandler handler = new NetConnectionSessionHandler(netConnection);
		// The session proxy returns this info for every getAttribute key, whatever attribute the
		// handler looks up.
		final RtmpSessionInfo info = new RtmpSessionInfo(false, "");
		final IoSession session = (IoSession) proxy(IoSession.class, "getAttribute", info);
		final RtmpRequestMessage close = new RtmpRequestMessage(info, VHOST, 1, false);
		close.setType(RtmpRequestMessage.REQTYPE_CLOSE);

		// during the idle pass an idle entry and then a close request arrive for the session
		netConnection.setIdleHandler(new INetConnectionIdle()
		{
			public void onIdle(INetConnection connection, IoSession ioSession)
			{
				// Cleared first so the nested sessionIdle does not run this hook again and
				// recurse.
				netConnection.setIdleHandler(null);
				handler.sessionIdle(session, IdleStatus.BOTH_IDLE);
				handler.messageReceived(session, close);
			}

			public void onSessionOpened(INetConnection connection, IoSession ioSession) {}
			public void onSessionClosed(INetConnection connection, IoSession ioSession) {}
		});

		// The outer pass; the assertion holds only if the close queued during it was handled
		// before this returns.
		handler.sessionIdle(session, IdleStatus.BOTH_IDLE);

		assertTrue(info.isClosed());
	}
}
