/*
 * Serializes one session's handler events onto an Executor. addEvent appends to a lock-guarded
 * list and submits this object only when no drain is already scheduled. run then polls events one
 * at a time until the list is empty. Because at most one run is pending or active per session,
 * that session's events reach the handler in arrival order and never concurrently.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.LinkedList;
import java.util.concurrent.Executor;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;

public class ServerHandlerThreadedSession implements Runnable
{
    private IoSession session = null;
    private ServerHandler handler = null;
    private Executor executor = null;
    /**
     * True while a run is submitted or executing. addEvent sets it and run clears it under the
     * same lock at the moment the list is found empty, so a newly added event always meets either
     * an active drain or starts a new one.
     */
    private boolean scheduled = false;
    private Object lock = new Object();
    /**
     * Stays 0 (unknown) until setProtocol is called by the owning handler.
     */
    private int protocol = 0;

    private LinkedList<ServerHandlerEvent> events = new LinkedList<ServerHandlerEvent>();
    
	public boolean isThreaded()
	{
		// Only codes 1, 16 and 17 are queued; every other value, including the initial 0, is
		// handled inline by the caller.
		return (protocol==1 || protocol==16 || protocol==17);
	}
	
	public boolean isProtocolUnknown()
	{
		return (protocol==0);
	}
	
	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}

    public ServerHandlerThreadedSession(IoSession session, ServerHandler handler, Executor executor)
    {
    	this.session = session;
    	this.handler = handler;
    	this.executor = executor;
    }
    
	public void addEvent(int type, Object message, IdleStatus status, Throwable cause)
    {
    	synchronized (lock)
    	{
    		// consecutive idle events are collapsed into one
    		boolean isDupeIdle = false;
    		// Only the tail is checked, so an idle event is dropped only while the last
    		// still-queued event is idle; after the queue drains, the next idle event is queued
    		// again.
    		if(type==5 && events.size()>0)
    			isDupeIdle = events.getLast().getType() == 5;
    		if(!isDupeIdle)
    		{
	    		ServerHandlerEvent event = new ServerHandlerEvent(type, message, status, cause);
	    	    events.add(event);
		    	if (!scheduled)
		    	{
		    		scheduled = true;
		    		// The event is already in the list before submission, so the runner is certain
		    		// to find it.
		    		executor.execute(this);
		        }    			
    		}
    	}
    }

    public void run()
    {
    	while (true) 
    	{
	        ServerHandlerEvent event = null;
	        synchronized(lock)
	        {
	        	event = events.poll();
	        	// An empty poll ends this run; the flag is cleared inside the lock so no event can
	        	// slip in unseen.
	        	if(event==null)
	        	{
	        		scheduled = false;
        			break;
	        	}
	        }
	        
	        // A handler exception is logged at debug level and the loop moves on, so one failing
	        // event neither stops the drain nor leaves scheduled stuck at true.
	        try 
	        {
	            switch (event.getType()) 
	            {
	                case 1:
	                    handler.sessionCreated(session);
	                    break;
	                case 2:
	                    handler.sessionOpened(session);
	                    break;
	                case 3:
	                    handler.sessionClosed(session);
	                    break;
	                case 4:
	                    handler.messageReceived(session, event.getMessage());
	                    break;
	                case 5:
	                    handler.sessionIdle(session, event.getStatus());
	                    break;
	                case 6:
	                    // Case 6 falls through only into the empty default, so nothing further
	                    // runs.
	                    handler.exceptionCaught(session, event.getCause());
	                default:
	            }
	        } 
	        catch (Exception e)
	        {
	        	WMSLoggerFactory.getLogger(ServerHandlerThreadedSession.class).debug(Base64.insert("", 44 - 49)+e.toString());
	        }
    	}
    }

}
