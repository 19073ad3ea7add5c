/*
 * Checks that ServerHandler's idle handling of a session also processes work queued for that
 * session while the pass is running. The adapter re-enters the handler from inside its first
 * service call, adding an idle entry and a message. The test expects the message to be served in
 * the same pass and the session's in-handler count to be back to zero afterwards.
 */
package com.lanteza.wms.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;
import org.junit.Test;

public class ServerHandlerTest
{
	// an adapter that records the requests it serves; while serving the first (an idle pass) an idle
	// entry and a message arrive for the session
	static class Adapter implements IHTTPStreamerAdapter
	{
		/**
		 * Set by the test before sessionIdle runs, so the adapter can call back into the same
		 * handler.
		 */
		ServerHandler handler;
		IoSession session;
		/**
		 * Queued during the first service call; it must come out as the second served request.
		 */
		RtmpRequestMessage arriving;
		/**
		 * Every request passed to service, in order; the first one comes from the idle pass.
		 */
		List<RtmpRequestMessage> served = new ArrayList<RtmpRequestMessage>();

		public void service(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
		{
			served.add(request);
			// The re-entry happens only on the first call, so the nested work is queued once and
			// the recursion ends.
			if (served.size() == 1)
			{
				handler.sessionIdle(session, IdleStatus.BOTH_IDLE);
				handler.messageReceived(session, arriving);
			}
		}

		public void init() {}
		public boolean canHandle(String url) { return true; }
		public int getIdleFrequency() { return 0; }
		public String getID() { return null; }
		public void setID(String id) {}
		public void setHTTPStreamerItem(HTTPStreamerItem httpStreamerItem) {}
		public void setVHost(IVHost vhost) {}
		public void setProperties(WMSProperties properties) {}
		public void shutdownSession(IApplicationInstance appInstance, IHTTPStreamerSession httpSession) {}
	}

	@Test
	public void messageQueuedBehindAnIdleEntryIsHandledInTheSameIdlePass()
	{
		Adapter adapter = new Adapter();
		adapter.handler = new ServerHandler("_queueTestVHost_", false, null, null);
		adapter.session = TestSessions.newSession();
		RtmpSessionInfo info = new RtmpSessionInfo(false, "");
		// The same protocol value is given to the arriving message.
		info.setProtocol(37);
		info.setOpen(true);
		info.setHTTPStreamerAdapter(adapter);
		// The handler's calls for this session see this info, including its open flag and adapter.
		adapter.session.setAttribute(ServerHandler.WMSSESSIONINFO, info);
		adapter.arriving = new RtmpRequestMessage(info, "_queueTestVHost_", 37, false);

		adapter.handler.sessionIdle(adapter.session, IdleStatus.BOTH_IDLE);

		// Two served requests: the initial idle pass, then the queued message.
		assertEquals(2, adapter.served.size());
		assertSame(adapter.arriving, adapter.served.get(1));
		// Zero shows that each entry into the handler was matched by an exit.
		assertEquals(0, info.getInHandler());
	}
}
