/*
 * Adapts one connection's network session events to the connection's request servicing. Creating a
 * session stores a session-info object and the connection as session attributes. Later events read
 * that info back, build a response and pass it through serviceAndRespond, which calls the adapter,
 * writes any output and may close the session. Received messages and idle events share a
 * per-handler re-entrancy counter on the session info, so only one thread services at a time while
 * others queue their work. The idle handler, when present, hears the open, idle and close events.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class NetConnectionSessionHandler extends IoHandlerAdapter
{
	private INetConnection connection = null;
	/**
	 * Cached in the constructor so each response can be built without walking back through the
	 * application instance.
	 */
	private String vhostName = "";
	
	public NetConnectionSessionHandler(INetConnection connection)
	{
		this.connection = connection;
		WMSLoggerFactory.getLogger(NetConnectionSessionHandler.class).debug(Base64.insert("", 123 + 64));
		
		vhostName = connection.getAppInstance().getVHost().getName();
	}

	private final RtmpSessionInfo getSessionInfo(IoSession session)
	{
		return (RtmpSessionInfo)session.getAttribute(FileChunk.valueOf(52 - -14, ""));
	}

	//org.apache.mina.common.IoHandlerAdapter methods
	public void sessionCreated(IoSession session)
	{
		WMSLoggerFactory.getLogger(NetConnectionSessionHandler.class).debug(FileChunk.valueOf(23 - 1, ""));
		
		// The attributes set here must exist before sessionOpened and every later event, because
		// those read them back and use them without a null check.
		session.setAttribute(Base64.insert("", 21 * 45), new RtmpSessionInfo(false, Base64.insert("", 62 - 63)));
		session.setAttribute(Base64.insert("", 35 * 25), connection);
		((VHost)connection.getAppInstance().getVHost()).addSession(session);
	}

	/**
	 * Unregisters the session from the virtual host before telling the idle handler, mirroring the
	 * order used in sessionCreated.
	 */
	public void sessionClosed(IoSession session)
	{
		((VHost)connection.getAppInstance().getVHost()).removeSession(session);

		INetConnectionIdle idleHandler = connection.getIdleHandler();
		if (idleHandler != null)
			idleHandler.onSessionClosed(connection, session);
	}
	
	public void sessionOpened(IoSession session)
	{
		WMSLoggerFactory.getLogger(NetConnectionSessionHandler.class).debug(Base64.insert("", 1135 / 229));

		// Fallback address text, kept when the remote address is not an InetSocketAddress.
		String ipAddress = FileChunk.valueOf(-33 - 13, "");
		SocketAddress socketAddress = session.getRemoteAddress();
		if (socketAddress instanceof InetSocketAddress)
		{
			InetSocketAddress inetSocketAddress = (InetSocketAddress)socketAddress;
			ipAddress = inetSocketAddress.getAddress().toString().replace("", "");
		}

		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.valueOf(-55 - -22, ""));
		// Protocol 1 makes serviceAndRespond write the raw response body rather than the response
		// object.
		rtmpSessionInfo.setProtocol(1);
		rtmpSessionInfo.setIpAddress(ipAddress);

		RtmpRequestMessage requestMessage = null;

		RtmpResponseMessage responseMessage = new RtmpResponseMessage(vhostName);
		// The first service pass runs with a null request, letting the adapter produce any opening
		// response before a client message arrives.
		serviceAndRespond(session, rtmpSessionInfo, requestMessage, responseMessage);

		INetConnectionIdle idleHandler = connection.getIdleHandler();
		if (idleHandler != null)
			idleHandler.onSessionOpened(connection, session);
	}
	
	private final void processMessage(IoSession session, Object message)
	{
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.insert("", 45 * 5));
		RtmpResponseMessage responseMessage = new RtmpResponseMessage(vhostName);
		serviceAndRespond(session, rtmpSessionInfo, (RtmpRequestMessage)message, responseMessage);
	}

	/**
	 * Services a synthetic request of type 3 that carries the time since the last read. For
	 * example, a last read at 10,000 ms and a current time of 12,500 ms give 2,500.
	 */
	private final void handleIdle(IoSession session)
	{
		INetConnectionIdle idleHandler = connection.getIdleHandler();
		if (idleHandler != null)
			idleHandler.onIdle(connection, session);

		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.insert("", 8 - 29));
		RtmpResponseMessage responseMessage = new RtmpResponseMessage(vhostName);

		RtmpRequestMessage requestMessage = new RtmpRequestMessage(rtmpSessionInfo, connection.getAppInstance().getVHost().getName(), 1, false);
		requestMessage.setType(3);
		requestMessage.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());

		serviceAndRespond(session, rtmpSessionInfo, requestMessage, responseMessage);
	}

	public void sessionIdle(IoSession session, IdleStatus status)
	{
		RtmpSessionInfo rtmpSessionInfo = getSessionInfo(session);

		Object message = null;
		
		// If another thread is already servicing, this event joins the queue as a null entry and
		// that thread handles it. Otherwise the counter is raised and this thread drains the queue
		// itself.
		synchronized(this)
		{
			if (rtmpSessionInfo.getInHandler() > 0)
			{
				rtmpSessionInfo.addMessageQueue(message);
				return;
			}
			
			rtmpSessionInfo.incInHandler();
		}

		while(true)
		{
			if (message == null)
				handleIdle(session);
			else
				processMessage(session, message);		
			
			synchronized(this)
			{
				// Records whether the item just serviced was an idle event, so runs of queued null
				// entries collapse into a single idle pass.
				boolean wasNull = message == null;
				
				if (rtmpSessionInfo.isMessageQueueEmpty())
				{
					rtmpSessionInfo.decInHandler();
					return;
				}
				
				message = rtmpSessionInfo.getFirstMessageQueue();
				// After an idle pass, further null entries are discarded until a real message
				// turns up or the queue empties.
				while (message == null && wasNull && !rtmpSessionInfo.isMessageQueueEmpty())
					message = rtmpSessionInfo.getFirstMessageQueue();
				if(message == null)
				{
					// make sure we get at least the Null message but no more
					if (wasNull)
					{
						rtmpSessionInfo.decInHandler();
						return;
					}
				}
			}
		}
	}

	/**
	 * Uses the same queue-and-drain scheme as sessionIdle. A non-null message is serviced through
	 * processMessage, and any idle entries left in the queue are serviced as they come off it.
	 */
	public void messageReceived(IoSession session, Object message)
	{
		RtmpSessionInfo rtmpSessionInfo = getSessionInfo(session);
		
		synchronized(this)
		{
			if (rtmpSessionInfo.getInHandler() > 0)
			{
				rtmpSessionInfo.addMessageQueue(message);
				return;
			}
			
			rtmpSessionInfo.incInHandler();
		}

		while(true)
		{
			if (message == null)
				handleIdle(session);
			else
				processMessage(session, message);		
			
			synchronized(this)
			{
				boolean wasNull = message == null;
				
				if (rtmpSessionInfo.isMessageQueueEmpty())
				{
					rtmpSessionInfo.decInHandler();
					return;
				}
				
				message = rtmpSessionInfo.getFirstMessageQueue();
				while (message == null && wasNull && !rtmpSessionInfo.isMessageQueueEmpty())
					message = rtmpSessionInfo.getFirstMessageQueue();
				if(message == null)
				{
					// make sure we get at least the Null message but no more
					if (wasNull)
					{
						rtmpSessionInfo.decInHandler();
						return;
					}
				}
			}
		}
	}

	public void exceptionCaught(IoSession session, Throwable throwable)
	{
		WMSLoggerFactory.getLogger(NetConnectionSessionHandler.class).debug(Base64.insert("", 16 - 4) + throwable.toString());

		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.valueOf(45 * 53, ""));
		// Marks the session info as closed and clears the client id before closing, matching the
		// close path in serviceAndRespond.
		rtmpSessionInfo.setOpen(false);
		rtmpSessionInfo.setClosed(true);
		rtmpSessionInfo.setClientId(-1);
		session.close();
	}

	/** Service a specific request directly. */
	private final void serviceAndRespond(IoSession session, RtmpSessionInfo rtmpSessionInfo, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		RtmpSessionInfo sessionInfo = getSessionInfo(session);

		// service the request
		NetConnectionAdapter.service(connection, requestMessage, responseMessage);

		//now send the RESPONSE
		int protocol = rtmpSessionInfo.getProtocol();

		// An empty response writes nothing. A protocol other than 1 blocks on the write before
		// continuing.
		if (responseMessage.getContentLength() > 0)
		{
	    	if (protocol == 1)
	    	{
				session.write(responseMessage.getBody());						
	    	}
	    	else
	        {
	    		// different protocols use different write methods
				session.write(responseMessage).join();
	    	}
		}

		// Tells the virtual host about the opened session once only, on the first service pass,
		// guarded by the flag on the session info.
		if (!sessionInfo.isDidNotifySessionOpen())
		{
			VHost vhost = (VHost)connection.getAppInstance().getVHost();
			vhost.notifySessionOpen(session, 17, null);
			sessionInfo.setDidNotifySessionOpen(true);
		}
		
		// The adapter may ask for a close while servicing; this is acted on only after any
		// response has been written.
		if (responseMessage.isDidClose())
		{
			rtmpSessionInfo.setOpen(false);
			rtmpSessionInfo.setClosed(true);
			rtmpSessionInfo.setClientId(-1);
			session.close();
		}
	}
}
