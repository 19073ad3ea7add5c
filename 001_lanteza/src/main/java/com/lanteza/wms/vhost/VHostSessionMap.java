/*
 * Tracks one vhost's sessions, each wrapped in a VHostSessionHolder, and attaches a
 * protocol-specific idle checker to each. addSession must come first. notifySessionOpen then picks
 * the checker from the protocol type and registers it with the vhost's idle workers, and
 * removeSession drops the holder and unregisters its checker. The other methods gather write-queue
 * statistics over a snapshot of the tracked sessions.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.util.IIdleNotify;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;

public class VHostSessionMap
{
	private IVHost vhost = null;
	/**
	 * Keyed by the session object itself, which the holder also keeps cast to BaseIoSession; the
	 * statistics methods rely on this when they cast keys to IoSession.
	 */
	private Map<Object, VHostSessionHolder> sessionHolders = new HashMap<Object, VHostSessionHolder>();

	public VHostSessionMap(IVHost vhost)
	{
		this.vhost = vhost;
	}

	/**
	 * Adding the same session again replaces its holder with a fresh one that has no client or
	 * checker.
	 */
	public synchronized void addSession(Object session)
	{
		VHostSessionHolder sessionHolder = new VHostSessionHolder();
		sessionHolder.session = (BaseIoSession) session;
		sessionHolder.vhost = vhost;
		sessionHolders.put(session, sessionHolder);
	}

	public synchronized void removeSession(Object session)
	{
		VHostSessionHolder sessionHolder = sessionHolders.remove(session);
		if (sessionHolder != null)
		{
			if (sessionHolder.idleNotify != null)
			{
				vhost.getIdleWorkers().unregisterIdleClient(sessionHolder.idleNotify);
			}
		}
	}

	public synchronized void notifySessionOpen(Object session, int clientProtocolType, IClient client)
	{
		// A session that was not added is ignored. A holder that already has a checker keeps it,
		// so repeated open calls register only once.
		VHostSessionHolder sessionHolder = sessionHolders.get(session);
		if (sessionHolder != null)
		{
			if (sessionHolder.idleNotify == null)
			{
				IIdleNotify idleNotify = null;

				// An unlisted protocol type leaves the checker null. The holder still records the
				// client and type, nothing is registered, and a later open call may try again.
				switch (clientProtocolType)
				{
					case 1:
						idleNotify = new VHostSessionIdleRTMP(sessionHolder);
						break;
					case 3:
					case 32:
					case 33:
						idleNotify = new VHostSessionIdleHTTP(sessionHolder);
						break;
					case 34:
					case 38:
						idleNotify = new VHostSessionIdleRTSP(sessionHolder);
						break;
					case 16:
						idleNotify = new VHostSessionIdleMediaCaster(sessionHolder);
						break;
					case 17:
						idleNotify = new VHostSessionIdleNetConnection(sessionHolder);
						break;
					case 37:
						idleNotify = new VHostSessionIdleHTTPStreamer(sessionHolder);
						break;
					case 40:
						idleNotify = new VHostSessionIdleSIP(sessionHolder);
						break;
				}

				// The three fields are set under the holder's lock, so code that locks the holder
				// sees them together.
				synchronized (sessionHolder)
				{
					sessionHolder.client = (Client) client;
					sessionHolder.protocol = clientProtocolType;
					sessionHolder.idleNotify = idleNotify;
				}

				if (idleNotify != null)
				{
					vhost.getIdleWorkers().registerIdleClient(idleNotify);
				}
			}
		}

	}

	public synchronized List<Object> getSessions()
	{
		// Returns a copy, so callers can iterate while sessions are added or removed.
		return new ArrayList<Object>(sessionHolders.keySet());
	}

	public long getScheduledWriteMaxSessionBytes()
	{
		long schedWriteMaxBytes = 0;
		IoSession maxSession = null;
		List sessions = null;
		// Keys are copied under the map lock and the sessions are queried after the lock is
		// released, so the per-session calls do not block add or remove.
		synchronized (this)
		{
			sessions = new ArrayList<Object>(sessionHolders.keySet());
		}
		if (sessions != null)
		{
			for (IoSession session : (List<IoSession>) sessions)
			{
				int size = session.getScheduledWriteBytes();
				if (size > schedWriteMaxBytes)
				{
					schedWriteMaxBytes = size;
				}
			}
		}
		return schedWriteMaxBytes;
	}

	/**
	 * Returns the client id of the session with the most scheduled write bytes. Ties keep the
	 * first session met in map order. The result is 0 when no session has pending bytes or the
	 * largest one has no session info. For example, byte counts 10, 50 and 50 return the id of the
	 * first 50.
	 */
	public int getScheduledWriteMaxSessionClientId()
	{
		int schedWriteMaxClientId = 0;
		long schedWriteMaxBytes = 0;
		IoSession maxSession = null;
		List sessions = null;
		synchronized (this)
		{
			sessions = new ArrayList<Object>(sessionHolders.keySet());
		}
		if (sessions != null)
		{
			for (IoSession session : (List<IoSession>) sessions)
			{
				int size = session.getScheduledWriteBytes();
				if (size > schedWriteMaxBytes)
				{
					schedWriteMaxBytes = size;

					RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.insert("", 3 * 37));
					if (sessionInfo != null)
						schedWriteMaxClientId = sessionInfo.getClientId();
					else
						schedWriteMaxClientId = 0;
				}
			}
		}
		return schedWriteMaxClientId;
	}

	public long getScheduledReadMaxSessionBytes()
	{
		long schedReadMaxBytes = 0;
		IoSession maxSession = null;
		List sessions = null;
		synchronized (this)
		{
			sessions = new ArrayList<Object>(sessionHolders.keySet());
		}
		if (sessions != null)
		{
			for (IoSession session : (List<IoSession>) sessions)
			{
				long size = session.getScheduledWriteBytes();
				if (size > schedReadMaxBytes)
				{
					schedReadMaxBytes = size;
				}
			}
		}
		return schedReadMaxBytes;
	}

	/**
	 * Counts the sessions with at least one queued write request; queues of 0, 3 and 1 give 2.
	 */
	public long getScheduledWriteSessions()
	{
		long count = 0;
		IoSession maxSession = null;
		List sessions = null;
		synchronized (this)
		{
			sessions = new ArrayList<Object>(sessionHolders.keySet());
		}
		if (sessions != null)
		{
			for (IoSession session : (List<IoSession>) sessions)
			{
				int size = session.getScheduledWriteRequests();
				if (size > 0)
					count++;
			}
		}
		return count;
	}

	/**
	 * Totals queued write requests across sessions; 0, 3 and 1 give 4.
	 */
	public long getScheduledWriteRequests()
	{
		long count = 0;
		IoSession maxSession = null;
		List sessions = null;
		synchronized (this)
		{
			sessions = new ArrayList<Object>(sessionHolders.keySet());
		}
		if (sessions != null)
		{
			for (IoSession session : (List<IoSession>) sessions)
			{
				int size = session.getScheduledWriteRequests();
				count += size;
			}
		}
		return count;
	}

	/**
	 * The total is summed in a long, so many int per-session counts cannot overflow it.
	 */
	public long getScheduledWriteBytes()
	{
		long count = 0;
		IoSession maxSession = null;
		List sessions = null;
		synchronized (this)
		{
			sessions = new ArrayList<Object>(sessionHolders.keySet());
		}
		if (sessions != null)
		{
			for (IoSession session : (List<IoSession>) sessions)
			{
				long size = session.getScheduledWriteBytes();
				count += size;
			}
		}
		return count;
	}

	public long getWaitingReadBytes()
	{
		long count = 0;
		IoSession maxSession = null;
		List sessions = null;
		synchronized (this)
		{
			sessions = new ArrayList<Object>(sessionHolders.keySet());
		}
		if (sessions != null)
		{
			for (IoSession session : (List<IoSession>) sessions)
			{
				long size = session.getScheduledWriteBytes();
				count += size;
			}
		}
		return count;
	}

}
