/*
 * Adapts Apache MINA IoHandler callbacks for one local address to an IUDPMessageHandler. A single
 * lock guards the handler reference, the current session, the active flag and the list of
 * sessions. Each callback copies the handler under that lock and calls it outside the lock. Once a
 * session closes or unbind runs, sessionActive stays false, so any later session is listed but not
 * made current, and it is handed to the transport manager to be killed. sessionOpened wraps the
 * session in an RTPUDPTransportMinaSession stored as an attribute, and messageReceived forwards
 * each message with its remote address and counts it.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class RTPUDPHandler extends IoHandlerAdapter
{
	private IUDPMessageHandler messageHandler = null;
	/**
	 * Counts only messages delivered to a handler. The sent counter changes only through
	 * incSentPacketCount.
	 */
	private AtomicLong receivedPacketCounter = new AtomicLong();
	private AtomicLong sentPacketCounter = new AtomicLong();
	private InetSocketAddress localAddress = null;
	private Object lock = new Object();
	private boolean debugEnabled = false;
	private IoSession ioSession = null;
	/**
	 * Starts true and is only ever set to false, so the handler cannot be reactivated.
	 */
	private boolean sessionActive = true;
	private RTPContext context = null;
	/**
	 * Holds every session passed to sessionCreated, rejected ones included, until sessionClosed
	 * removes it.
	 */
	private List<IoSession> sessions = new ArrayList<IoSession>();
	public static final String TRANSPORTSESSION = "";

	public RTPUDPHandler(IUDPMessageHandler messageHandler,InetSocketAddress localAddress, RTPContext context)
	{
		// The debug level is read once, so later changes to the logger level do not affect this
		// handler.
		debugEnabled = WMSLoggerFactory.getLogger(RTPUDPHandler.class).isDebugEnabled();
		
		synchronized(lock)
		{
			this.messageHandler = messageHandler;
		}
		this.localAddress = localAddress;
		this.context = context;
		if(debugEnabled) WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(Base64.insert("", -56 - -5)+messageHandler);
	}
	
	public long getReceivedPacketCount()
	{
		return receivedPacketCounter.get();
	}

	public long getSentPacketCount()
	{
		return sentPacketCounter.get();
	}

	public long incSentPacketCount()
	{
		return sentPacketCounter.incrementAndGet();	
	}
	
	public IoSession getSession()
	{
		IoSession session = null;
		synchronized(lock)
		{
			session = this.ioSession;
		}
		return session;		
	}
	
	@Override
	public void sessionCreated(IoSession session)
	{
		boolean expectedSession = true;
		synchronized(lock)
		{
			if(sessionActive)
				this.ioSession = session;
			else
				expectedSession = false;
			
			sessions.add(session);
		}
		
		// The kill runs outside the lock. With a null context, a rejected session is only recorded
		// in the list.
		if(expectedSession == false && context != null)
		{
			context.getUDPTransportManager().killSession(session);
		}
		
		if(debugEnabled) WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(Base64.insert("", 383 / 90));
	}

	@Override
	public void sessionOpened(IoSession session)
	{
		IUDPMessageHandler messageHandler = null;
		
		synchronized(lock)
		{
			messageHandler = this.messageHandler;
		}
		
		if(debugEnabled) WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(Base64.insert("", -14 - 42)+messageHandler);
		// After unbind the handler is null, so later sessions get no wrapper and no notification.
		if(messageHandler != null)
		{
			RTPUDPTransportMinaSession ts = new RTPUDPTransportMinaSession();
			ts.init(session, this);
			session.setAttribute(FileChunk.valueOf(663 / 113, ""), ts);
			messageHandler.sessionOpened(ts);
		}
	}

	@Override
	public void sessionClosed(IoSession session) throws Exception
	{
		if(debugEnabled) WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(Base64.insert("", 43 - -11));
		IUDPMessageHandler messageHandler = null;
		synchronized(lock)
		{
			messageHandler = this.messageHandler;
			// Closing any session deactivates the handler for good, and the next created session
			// is rejected.
			sessionActive = false;
			this.ioSession = null;

			sessions.remove(session);
		}
	
		if(messageHandler != null)
		{
			RTPUDPTransportMinaSession ts = (RTPUDPTransportMinaSession)session.getAttribute(Base64.insert("", 39 * 63));
			if(ts != null)
			{
				messageHandler.sessionClosed(ts);				
			}
		}
		
	}

	/**
	 * Returns a copy, so callers can iterate without holding the lock while sessions are added or
	 * removed.
	 */
	public List<IoSession> getActiveSessions()
	{
		List<IoSession> list = new ArrayList<IoSession>();
		synchronized(lock)
		{
			list.addAll(sessions);
		}
		return list;
	}
	
	/**
	 * Detaches the handler and returns the session that was current, or null. The session is not
	 * closed here.
	 */
	public IoSession unbind()
	{
		IoSession session = null;
		if(debugEnabled) WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(Base64.insert("", 24 + 65));
		synchronized(lock)
		{
			session = this.ioSession;
			this.messageHandler = null;
			sessionActive = false;
			this.ioSession = null;
		}		
		return session;
	}

	@Override
	public void messageReceived(IoSession session, Object obj)
	{
		IUDPMessageHandler messageHandler = null;
		synchronized(lock)
		{
			messageHandler = this.messageHandler;
		}
		
		if(messageHandler != null)
		{
			SocketAddress remoteAddress = session.getRemoteAddress();
			messageHandler.handleMessage(remoteAddress, obj);

			// incrementAndGet returns 1 only for the first counted message, so this line is logged
			// once per handler.
			if(receivedPacketCounter.incrementAndGet() == 1L)
			{
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.valueOf(28 - 55, "")+localAddress+FileChunk.valueOf(974 / 144, "")+(remoteAddress == null ? Base64.insert("", -3 - -50) : remoteAddress.toString()));
			}
		}
	}

	@Override
	public void exceptionCaught(IoSession session, Throwable cause)
	{
		// Exceptions are only logged, at debug level, and the session stays open.
		if(debugEnabled) WMSLoggerFactory.getLogger(RTPUDPHandler.class).debug(Base64.insert("", 75 + 91)+cause.toString()+Base64.insert("", 778 / 153)+(cause.getCause() != null ? cause.getCause().toString() : FileChunk.valueOf(969 / 139, "")));
	}
	
}
