/*
 * Tests the registry of HTTP streaming sessions: timing out idle ones and handing out session ids.
 * The helper takes an id from the registry before adding a session, so a taken id is never passed
 * to addSession. checkTimeout receives the current time as an argument, so the test controls the
 * clock.
 */
package com.lanteza.wms.httpstreamer.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;

import org.junit.Test;

public class HTTPStreamerSessionsTest
{
	private static IHTTPStreamerSession session(HTTPStreamerSessions sessions, String id, int timeout, long lastRequest)
	{
		IHTTPStreamerSession session = new HTTPStreamerSessionCupertino();
		session.setSessionId(sessions.getNextSessionId(id));
		session.setSessionTimeout(timeout);
		session.setTimeoutSession(true);
		session.touch(lastRequest);
		return sessions.addSession(session);
	}

	@Test
	public void sessionsPastTheirTimeoutAreShutDown()
	{
		HTTPStreamerSessions sessions = new HTTPStreamerSessions(null);
		IHTTPStreamerSession idle = session(sessions, "a1", 1000, 0);
		IHTTPStreamerSession busy = session(sessions, "b2", 1000, 900);

		// At time 1500 with 1000 ms timeouts, a1 has been idle 1500 ms and is over its timeout,
		// while b2 has been idle 600 ms and is not.
		sessions.checkTimeout(1500);

		assertNull(sessions.getSession("a1"));
		// A timed-out session is both removed from the registry and shut down.
		assertFalse(idle.isActive());
		assertSame(busy, sessions.getSession("b2"));
		assertTrue(busy.isActive());
	}

	@Test
	public void sessionIdsAreUniqueAndOriginIdsShared()
	{
		HTTPStreamerSessions sessions = new HTTPStreamerSessions(null);
		session(sessions, "a1", 1000, 0);

		// a1 is taken, so a different id comes back; c3 is free and is returned unchanged.
		assertNotEquals("a1", sessions.getNextSessionId("a1"));
		assertEquals("c3", sessions.getNextSessionId("c3"));

		String originId = sessions.httpOriginIdToSessionId("vhost/app/stream|cupertino");
		// A second call with the same origin key yields the same id, and a different stream yields
		// a different id.
		assertEquals(originId, sessions.httpOriginIdToSessionId("vhost/app/stream|cupertino"));
		assertNotEquals(originId, sessions.httpOriginIdToSessionId("vhost/app/other|cupertino"));
	}
}
