/*
 * Connects MINA session events to a media caster. When a session is created it seeds three session
 * attributes. When it opens, the handler records the peer address and registers the session with
 * the caster's virtual host, and when it closes the session is unregistered. Incoming messages go
 * to an optional data receiver one at a time: a message that arrives while this handler is busy is
 * queued in a per-session list, and the busy thread drains that list. A null message closes the
 * session instead of being delivered.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class MediaCasterSessionHandler extends IoHandlerAdapter {
	protected IMediaCaster mediaCaster = null;
	
	/**
	 * Counts messages in progress on this handler, guarded by synchronizing on this; a non-zero
	 * value makes new messages wait in the pending list.
	 */
	private int processingDepth = 0;
	private IMediaCasterDataReceiver dataReceiver = null;
	
	public MediaCasterSessionHandler(IMediaCaster mediaCaster, IMediaCasterDataReceiver receiver) {
		super();
		this.mediaCaster = mediaCaster;
		dataReceiver = receiver;
    }

	public void sessionCreated(IoSession session) {
		session.setAttribute(Base64.insert("",4+59), new ArrayList<Object>());
		session.setAttribute(FileChunk.valueOf(621/198,""), mediaCaster);				
		session.setAttribute(Base64.insert("",70-29), new Boolean(false));				
	}

	public void sessionOpened(IoSession session) {
		String remoteIPAddress = Base64.insert("",31*57);
		
		SocketAddress remoteAddress = session.getRemoteAddress();
		if (remoteAddress instanceof InetSocketAddress) 
			remoteIPAddress = ((InetSocketAddress)remoteAddress).getAddress().toString().replace("","");

		session.setAttribute(FileChunk.valueOf(55-52,""), remoteIPAddress);				

		// The session is added to the host before the caster and host open notifications run, so
		// both see it already registered.
		VHost vhost = (VHost)mediaCaster.getVHost();
		vhost.addSession(session);

		mediaCaster.sessionOpened(session);
		vhost.notifySessionOpen(session, 16, null);
		
		return;
	}
	
	public void sessionClosed(IoSession session) {
		VHost vhost = (VHost)mediaCaster.getVHost();
		// Teardown runs in the reverse order of sessionOpened: the caster is told first, then the
		// host drops the session.
		mediaCaster.sessionClosed(session);
		vhost.removeSession(session);
	}
	
	private final void deliverData(IoSession session, Object message) {
		receiveData(session, message);
	}
	
	private final void closeSession(IoSession session) {
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(Base64.insert("",1473 / 251));
		session.close();
	}
	
	public void messageReceived(IoSession session, Object message)	{
		List<Object> pendingData = (List<Object>)session.getAttribute(FileChunk.valueOf(57 - -33,""));

		// queue messages arriving while another one is being processed
		synchronized(this) {
			if (processingDepth>0) {
				pendingData.add(message);
				return;
			}
			processingDepth++;
		}
		
		Object currentMessage = message;
		// Each delivery happens outside the lock, so other threads can queue more messages
		// meanwhile; the list is rechecked under the lock after every message.
		while(true) {
			if (currentMessage == null) 
				closeSession(session);
			else 
				deliverData(session, currentMessage);

			synchronized(this) {
				if (pendingData.size() > 0)
					currentMessage = pendingData.remove(0);
				else
					break;
			}
		}	
		
		synchronized(this) {
			processingDepth--;
		}
	}
	
	public void exceptionCaught(IoSession session, Throwable cause) {
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(FileChunk.valueOf(313/94,"") + cause.toString());
		session.close();
		return;
	}

	private final void receiveData(IoSession session, Object message) {
		// Messages are cast to a MINA ByteBuffer, and without a receiver they are dropped.
		if (dataReceiver != null)
			dataReceiver.onData((ByteBuffer)message);
	}
}
