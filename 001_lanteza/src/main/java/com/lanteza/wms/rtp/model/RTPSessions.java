/*
 * Keeps the RTP sessions of one vhost in a map keyed by session id and tells registered listeners
 * when sessions are created or destroyed. Session ids are decimal strings drawn from the
 * server-wide client id generator, and removing a session hands its id back to that generator. The
 * map and the listener list are each guarded by synchronizing on the collection itself. Listener
 * callbacks run on a copy of the list that is taken under the lock and then iterated outside it.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPSessions
{
	private Map<String, RTPSession> sessions = new HashMap<String, RTPSession>();
	private IVHost vHost = null;
	private List<IRTPSessionNotify> sessionNotifiers = new ArrayList<IRTPSessionNotify>();

	public RTPSessions(IVHost vHost)
	{
		this.vHost = vHost;
	}
	
	public String getNextSessionId()
	{
		// ids come from the server-wide client id generator, not from the vhost
		int id = Server.getInstance().getClientIdGenerator().getNextId();
		return id+"";
	}

	/**
	 * Returns a snapshot copy, so callers can iterate it while sessions are added or removed.
	 */
	public List<String> getSessionIds()
	{
		List<String> list = new ArrayList<String>();
		synchronized(sessions)
		{
			list.addAll(sessions.keySet());
		}
		return list;
	}

	public void releaseSessionId(String sessionId)
	{
		// Ids that do not parse as integers stay -1 and are ignored; for example, "abc" releases
		// nothing, while "42" returns 42 to the generator.
		int id = -1;
		try
		{
			id = Integer.parseInt(sessionId);
		}
		catch(Exception e)
		{
			// ignore bad ids
		}
				
		if (id >= 0)
			Server.getInstance().getClientIdGenerator().releaseId(id);
	}
	
	public RTPSession getSession(String sessionId)
	{
		RTPSession session = null;
		synchronized(sessions)
		{
			session = sessions.get(sessionId);
		}
		return session;
	}
	
	public RTPSession removeSession(String sessionId)
	{
		RTPSession session = null;
		synchronized(sessions)
		{
			session = sessions.remove(sessionId);
		}
		
		// The id is released whether or not a session was mapped to it.
		releaseSessionId(sessionId);
		
		return session;
	}

	public RTPSession removeSession(RTPSession session)
	{
		RTPSession removedSession = null;
		synchronized(sessions)
		{
			removedSession = sessions.remove(session.getSessionId());
		}
		
		releaseSessionId(session.getSessionId());
		
		return removedSession;
	}
	
	public RTPSession addSession(RTPSession session)
	{
		synchronized(sessions)
		{
			// The session is tied to this vhost before it is stored; a session whose id is already
			// present replaces the earlier entry.
			session.setVHost(vHost);
			sessions.put(session.getSessionId(), session);
		}
		return session;		

	}
	
	public IVHost getVHost()
	{
		return vHost;
	}

	public void addSessionListener(IRTPSessionNotify listener)
	{
		synchronized(sessionNotifiers)
		{	
			sessionNotifiers.add(listener);
		}
	}

	public void removeSessionListener(IRTPSessionNotify listener)
	{
		synchronized(sessionNotifiers)
		{	
			sessionNotifiers.remove(listener);
		}
	}

	public void notifySessionCreate(IApplicationInstance appInstance, RTPSession rtpSession)
	{	
		// Listeners are notified before the application's module functions. Each step has its own
		// catch, so a failure in one is logged and the other still runs.
		try
		{
			notifySessionCreate(rtpSession);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(Base64.insert("", 5 * 49)+e.toString());
		}

		try
		{
			appInstance.getModFunctions().onRTPSessionCreate(rtpSession);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(Base64.insert("", -58 - -25)+e.toString());
		}
	}
	
	public void notifySessionDestroy(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		try
		{
			notifySessionDestroy(rtpSession);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(Base64.insert("", -32 - 52)+e.toString());
		}

		try
		{			
			appInstance.getModFunctions().onRTPSessionDestroy(rtpSession);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(Base64.insert("", 400 / 110)+e.toString());
		}
	}
	
	@SuppressWarnings("unchecked")
	public void notifySessionCreate(RTPSession rtpSession)
	{
		ArrayList<IRTPSessionNotify> listenerList = null;
		synchronized(sessionNotifiers)
		{	
			// Iterating a copy lets listeners register or remove themselves from inside a callback
			// without upsetting the loop. An exception from one listener skips the listeners after
			// it and propagates to the caller.
			listenerList = new ArrayList(sessionNotifiers);
		}
		
		for(IRTPSessionNotify sessionNotifier : listenerList)
		{
			sessionNotifier.onRTPSessionCreate(rtpSession);
		}
	}

	@SuppressWarnings("unchecked")
	public void notifySessionDestroy(RTPSession rtpSession)
	{
		ArrayList<IRTPSessionNotify> listenerList = null;
		synchronized(sessionNotifiers)
		{	
			listenerList = new ArrayList(sessionNotifiers);
		}

		for(IRTPSessionNotify sessionNotifier : listenerList)
		{
			sessionNotifier.onRTPSessionDestroy(rtpSession);
		}
	}
}
