/*
 * Keeps the vhost's sessions by id, plus a map from HTTP origin keys to the session ids given out
 * for them. Everything is guarded by one lock object, which getLock also hands out so callers can
 * group several steps. New ids come from a SecureRandom and are checked against both maps, so no
 * id in use or reserved is given out twice. Expiry removes sessions under the lock, then shuts
 * them down and runs destroy callbacks after checkTimeout has released it.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * The HTTP streamer sessions of a vhost: the adapters look sessions up by id under getLock(),
 * the vhost's HTTPStreamerContext calls checkTimeout on idle and doWatchdog from the server watchdog.
 */
public class HTTPStreamerSessions
{
	private IVHost vHost = null;
	private Object lock = new Object();
	/**
	 * Session id to session; read and changed only while holding lock.
	 */
	private Map<String, IHTTPStreamerSession> sessions = new HashMap<String, IHTTPStreamerSession>();
	/**
	 * Origin key to the session id reserved for it; an id can sit here before any session with
	 * that id is added.
	 */
	private Map<String, String> httpOriginIds = new HashMap<String, String>();
	/**
	 * Ids of sessions that got notifySessionCreate; only these get destroy callbacks, and removal
	 * from this set lets each get them at most once.
	 */
	private Set<String> notifiedSessionIds = new HashSet<String>();
	private Random random = new SecureRandom();

	public HTTPStreamerSessions(IVHost vHost)
	{
		this.vHost = vHost;
	}

	public Object getLock()
	{
		return lock;
	}

	public IHTTPStreamerSession getSession(String sessionId)
	{
		// A null id returns null without taking the lock.
		if (sessionId == null)
			return null;
		synchronized (lock)
		{
			return sessions.get(sessionId);
		}
	}

	public IHTTPStreamerSession addSession(IHTTPStreamerSession httpSession)
	{
		synchronized (lock)
		{
			// A session with the same id replaces the old one, which is neither shut down nor
			// notified here.
			sessions.put(httpSession.getSessionId(), httpSession);
		}
		return httpSession;
	}

	/**
	 * The id a new session takes: the one asked for when no session uses it, else a new random number.
	 */
	public String getNextSessionId(String sessionId)
	{
		synchronized (lock)
		{
			// Reserved origin ids count as taken even before their session exists.
			if (sessionId != null && sessionId.length() > 0 && !sessions.containsKey(sessionId) && !httpOriginIds.containsValue(sessionId))
				return sessionId;

			while (true)
			{
				// Values run from 0 to Integer.MAX_VALUE-1; the loop draws again on each clash
				// with an id in use or reserved.
				String id = Integer.toString(random.nextInt(Integer.MAX_VALUE));
				if (!sessions.containsKey(id) && !httpOriginIds.containsValue(id))
					return id;
			}
		}
	}

	/**
	 * HTTP origin sessions are shared by all requests of a stream domain and protocol: one session id per such key.
	 */
	public String httpOriginIdToSessionId(String httpOriginId)
	{
		synchronized (lock)
		{
			String sessionId = httpOriginIds.get(httpOriginId);
			if (sessionId == null)
			{
				// The thread already holds lock, and Java monitors are reentrant, so the nested
				// synchronized in getNextSessionId does not block.
				sessionId = getNextSessionId(null);
				httpOriginIds.put(httpOriginId, sessionId);
			}
			return sessionId;
		}
	}

	/**
	 * A created session is told of its end (notifyHTTPSessionDestroy, onHTTPSessionDestroy) when it leaves.
	 */
	public void notifySessionCreate(IHTTPStreamerSession httpSession)
	{
		synchronized (lock)
		{
			notifiedSessionIds.add(httpSession.getSessionId());
		}
	}

	private void notifySessionDestroy(IHTTPStreamerSession httpSession)
	{
		boolean notified = false;
		synchronized (lock)
		{
			// Remove-and-test under the lock makes the callbacks run at most once, even if two
			// threads shut the same session down.
			notified = notifiedSessionIds.remove(httpSession.getSessionId());
		}
		if (!notified)
			return;

		IApplicationInstance appInstance = httpSession.getAppInstance();
		// Without an application instance no callbacks run; the id has already left
		// notifiedSessionIds either way.
		if (appInstance == null)
			return;

		try
		{
			appInstance.getModFunctions().onHTTPSessionDestroy(httpSession);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error("HTTPStreamerSessions.notifySessionDestroy: " + e.toString());
		}

		// Each callback has its own try, so a failing module callback does not stop the session's
		// own notification.
		if (httpSession instanceof IHTTPSessionNotify)
		{
			try
			{
				((IHTTPSessionNotify) httpSession).notifyHTTPSessionDestroy(appInstance, httpSession);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error("HTTPStreamerSessions.notifySessionDestroy: " + e.toString());
			}
		}
	}

	/**
	 * Removes and shuts down the sessions whose time ran out (IHTTPStreamerSession.isTimeout).
	 */
	public void checkTimeout(long nowTime)
	{
		// Expired sessions are gathered under the lock and shut down after it is released, so slow
		// shutdown code and callbacks don't hold up lookups.
		List<IHTTPStreamerSession> expired = new ArrayList<IHTTPStreamerSession>();
		synchronized (lock)
		{
			Iterator<IHTTPStreamerSession> iter = sessions.values().iterator();
			while (iter.hasNext())
			{
				IHTTPStreamerSession httpSession = iter.next();
				if (httpSession.isTimeout(nowTime))
				{
					iter.remove();
					// values().remove drops one mapping with this value; since ids are unique,
					// that frees the session's origin key, which gets a new id next time.
					httpOriginIds.values().remove(httpSession.getSessionId());
					expired.add(httpSession);
				}
			}
		}

		for (IHTTPStreamerSession httpSession : expired)
			shutdownSession(httpSession);
	}

	private void shutdownSession(IHTTPStreamerSession httpSession)
	{
		try
		{
			// HTTPStreamerSessionBase sessions get shutdownLocked; any other kind is only marked
			// inactive.
			if (httpSession instanceof HTTPStreamerSessionBase)
				((HTTPStreamerSessionBase) httpSession).shutdownLocked();
			else
				httpSession.setActive(false);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error("HTTPStreamerSessions.shutdownSession: " + e.toString());
		}

		// shutdown runs even when the first step threw, and the destroy notification runs after
		// both.
		try
		{
			httpSession.shutdown();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error("HTTPStreamerSessions.shutdownSession: " + e.toString());
		}

		notifySessionDestroy(httpSession);
	}

	/**
	 * Called by the server watchdog: a sweep for timed out sessions in case the idle worker did not run.
	 */
	public void doWatchdog()
	{
		checkTimeout(System.currentTimeMillis());
	}
}
