/*
 * Wraps a ServerHandler as a MINA IoHandler and, for each event, either calls the wrapped handler
 * directly on the calling thread or hands the event to a per-session queue that runs on the
 * Executor. sessionCreated builds a ServerHandlerThreadedSession and stores it as a session
 * attribute. The closed, received, idle and exception callbacks read a
 * ServerHandlerThreadedSession from a session attribute and ask whether the session's protocol is
 * threaded. messageReceived first copies the protocol from an RtmpSessionInfo attribute when one
 * exists, so the choice can change once the protocol is known. Created and opened events are
 * always delivered directly.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;

import java.util.concurrent.Executor;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class ServerHandlerThreaded extends IoHandlerAdapter
{

    public static final String MESSAGEQUEUE = "";
    /**
     * Final receiver of every event, called either inline here or later from the session queue.
     */
    private ServerHandler serverHandler = null;
    /**
     * Handed to each ServerHandlerThreadedSession, which submits itself to it to drain queued
     * events.
     */
    private Executor executor = null;

    public ServerHandlerThreaded(ServerHandler theHandler, Executor executor)
    {
        serverHandler = theHandler;
        this.executor = executor;
    }

    /**
     * Callers call isThreaded on the result without a null check, so this attribute must be set
     * before any closed, message, idle or exception event arrives.
     */
    private final ServerHandlerThreadedSession getThreadedSession(IoSession session)
    {
        return (ServerHandlerThreadedSession)session.getAttribute(FileChunk.valueOf(333 / 81, ""));
    }

    /**
     * Type codes match the switch in ServerHandlerThreadedSession.run: 3 closed, 4 message, 5
     * idle, 6 exception.
     */
    private final void queueEvent(ServerHandlerThreadedSession threadedSession, IoSession session, int type, Object message, IdleStatus status, Throwable cause)
    {
        threadedSession.addEvent(type, message, status, cause);
    }

    public void sessionCreated(IoSession session)
    {
        // One queue object per session; it starts with protocol 0, so events are handled inline
        // until a threaded protocol is set.
        ServerHandlerThreadedSession threadedSession = new ServerHandlerThreadedSession(session, serverHandler, executor);
        session.setAttribute(FileChunk.valueOf(44 + 72, ""), threadedSession);
        serverHandler.sessionCreated(session);        
    }

    public void sessionOpened(IoSession session)
            throws Exception
    {
        serverHandler.sessionOpened(session);
    }

    public void sessionClosed(IoSession session)
    {
    	ServerHandlerThreadedSession threadedSession = getThreadedSession(session);
        if(threadedSession.isThreaded())
            queueEvent(threadedSession, session, 3, null, null, null);
        else
            serverHandler.sessionClosed(session);
    }

    public void messageReceived(IoSession session, Object message)
    {
    	ServerHandlerThreadedSession threadedSession = getThreadedSession(session);
        // The protocol is refreshed on every message, so messages are delivered inline until this
        // attribute appears with a threaded protocol.
        RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.valueOf(876 / 239, ""));
        if(sessionInfo != null)
        	threadedSession.setProtocol(sessionInfo.getProtocol());
        if(threadedSession.isThreaded())
            queueEvent(threadedSession, session, 4, message, null, null);
        else
            serverHandler.messageReceived(session, message);
    }

    public void sessionIdle(IoSession session, IdleStatus status)
    {
    	ServerHandlerThreadedSession threadedSession = getThreadedSession(session);
        if(threadedSession.isThreaded())
            queueEvent(threadedSession, session, 5, null, status, null);
        else
            serverHandler.sessionIdle(session, status);
    }

    public void exceptionCaught(IoSession session, Throwable cause)
    {
    	ServerHandlerThreadedSession threadedSession = getThreadedSession(session);
        if(threadedSession.isThreaded())
            queueEvent(threadedSession, session, 6, null, null, cause);
        else
            serverHandler.exceptionCaught(session, cause);
    }
    
    public ServerHandler getServerHandler()
    {
    	return serverHandler;
    }
}
