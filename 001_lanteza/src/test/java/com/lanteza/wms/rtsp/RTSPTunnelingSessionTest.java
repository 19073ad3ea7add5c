/*
 * Drives an RTSP-over-HTTP tunnel with one encoded request split across two POSTs and checks that
 * it still reaches the RTSP decoder. Dynamic proxies stand in for the vhost and both IoSessions.
 * The vhost proxy records the name of every method called on it, so a getName call shows that
 * decoding took place. The response session hands out an RtmpSessionInfo from getAttribute, while
 * the POST session hands out null.
 */
package com.lanteza.wms.rtsp;

import static org.junit.Assert.assertTrue;

import com.lanteza.util.Base64;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.IVHost;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.junit.Test;

/**
 * RTSP requests tunneled over HTTP arrive base64 encoded in the POST bodies; the tunnel decodes them in groups of
 * four characters and hands each complete request to the RTSP decoder (which asks the vhost for its name).
 */
public class RTSPTunnelingSessionTest
{
	/**
	 * A complete request, ending in the blank line that closes its headers.
	 */
	private static final String OPTIONS = "OPTIONS rtsp://127.0.0.1/live/stream RTSP/1.0\r\nCSeq: 2\r\n\r\n";

	/**
	 * getAttribute returns the same object whatever key is asked for. For other methods the
	 * handler returns false, 0 or 0L when the return type is primitive, because returning null
	 * there would throw a NullPointerException when the value is unboxed.
	 */
	private static Object proxy(Class<?> type, final List<String> calls, final Object attribute)
	{
		return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				String name = method.getName();
				if (calls != null)
					calls.add(name);
				if (name.equals("getName"))
					return "_defaultVHost_";
				if (name.equals("getAttribute"))
					return attribute;
				// Identity-based hashCode and equals let a proxy act as a key in hash-based
				// collections.
				if (name.equals("hashCode"))
					return Integer.valueOf(System.identityHashCode(proxy));
				if (name.equals("equals"))
					return Boolean.valueOf(proxy == args[0]);
				Class<?> returnType = method.getReturnType();
				if (returnType == boolean.class)
					return Boolean.FALSE;
				if (returnType == int.class)
					return Integer.valueOf(0);
				if (returnType == long.class)
					return Long.valueOf(0);
				return null;
			}
		});
	}

	/**
	 * The request carries no session info, and its content length equals the byte count of the
	 * ASCII text.
	 */
	private static void post(RTSPTunnelingSession tunnel, IoSession postSession, String encoded) throws Exception
	{
		byte[] body = encoded.getBytes("US-ASCII");
		RtmpRequestMessage request = new RtmpRequestMessage(null, "_defaultVHost_", 0, false);
		request.setBody(ByteBuffer.wrap(body));
		request.setContentLength(body.length);
		tunnel.handleMessage(postSession, request, new RtmpResponseMessage("_defaultVHost_"), false);
	}

	@Test
	public void requestSplitAfterTwoCharactersIsDecoded() throws Exception
	{
		List<String> vhostCalls = new ArrayList<String>();
		// Only this proxy records calls; the two session proxies pass null for calls.
		IVHost vhost = (IVHost)proxy(IVHost.class, vhostCalls, null);
		RTSPTunnelingSession tunnel = new RTSPTunnelingSession(new RTPContext(vhost), "tunnel");
		// The tunnel writes its responses through this session, whose getAttribute yields the
		// session info for any key.
		tunnel.setResponseSession((IoSession)proxy(IoSession.class, null, new RtmpSessionInfo(false, "127.0.0.1")));
		IoSession postSession = (IoSession)proxy(IoSession.class, null, null);

		// DONT_BREAK_LINES keeps the encoding on one line, so the cut after two characters falls
		// inside the first four-character group.
		String encoded = Base64.encodeBytes(OPTIONS.getBytes("US-ASCII"), Base64.DONT_BREAK_LINES);
		// Two characters cannot be decoded alone, so the tunnel must keep them until the next POST
		// completes the group.
		post(tunnel, postSession, encoded.substring(0, 2));
		post(tunnel, postSession, encoded.substring(2));
		assertTrue(vhostCalls.contains("getName"));
	}
}
