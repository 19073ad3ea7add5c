/*
 * Stand-in (stubs/) for what the changed MINA 1.x the code was written against had and mina-core 1.1.7 lacks
 * (write listeners, write ids, buffer extras); no registry serves it. Written for this project from its callers,
 * with only the members they use.
 */
package org.apache.mina.common.support;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.IoFilterAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.FastMinaMessage;

/**
 * Write listeners for MINA 1.1.7, which has none. Put this filter in a session's chain after the codec
 * (filterChain.addLast(NAME, new WriteListenerSupport())): it numbers each write request, tells the
 * session's IWriteListeners when a request is queued and when it has been sent, and writes the buffer
 * list of a FastMinaMessage carried as the extra of a ByteBuffer (setExtra) in place of that buffer.
 */
public class WriteListenerSupport extends IoFilterAdapter
{
	public static final String NAME = "writeListenerSupport";

	private static final String STATE = WriteListenerSupport.class.getName() + ".state";

	private static final AtomicLong nextWriteId = new AtomicLong(0);

	// write id and client id of each write request
	private static final Map<IoFilter.WriteRequest, RequestInfo> requestInfos = new WeakHashMap<IoFilter.WriteRequest, RequestInfo>();

	// extras of buffers, by identity (ByteBuffer.equals compares contents)
	private static final IdentityWeakMap extras = new IdentityWeakMap();

	static class RequestInfo
	{
		long writeId = -1;
		int clientId = -1;
	}

	static class Pending
	{
		Object sentMessage = null;
		IoFilter.WriteRequest request = null;
		long writeId = -1;

		Pending(Object sentMessage, IoFilter.WriteRequest request, long writeId)
		{
			this.sentMessage = sentMessage;
			this.request = request;
			this.writeId = writeId;
		}
	}

	static class SessionState
	{
		CopyOnWriteArrayList<IWriteListener> listeners = new CopyOnWriteArrayList<IWriteListener>();
		LinkedList<Pending> pending = new LinkedList<Pending>();
	}

	private static SessionState getState(IoSession session, boolean create)
	{
		synchronized (session)
		{
			SessionState state = (SessionState) session.getAttribute(STATE);
			if (state == null && create)
			{
				state = new SessionState();
				session.setAttribute(STATE, state);
			}
			return state;
		}
	}

	private static RequestInfo getInfo(IoFilter.WriteRequest writeRequest, boolean create)
	{
		synchronized (requestInfos)
		{
			RequestInfo info = requestInfos.get(writeRequest);
			if (info == null && create)
			{
				info = new RequestInfo();
				requestInfos.put(writeRequest, info);
			}
			return info;
		}
	}

	public static void addWriteListener(IoSession session, IWriteListener listener)
	{
		if (listener == null)
			return;
		getState(session, true).listeners.addIfAbsent(listener);
	}

	public static void clearWriteListeners(IoSession session)
	{
		SessionState state = getState(session, false);
		if (state != null)
			state.listeners.clear();
	}

	// id of the oldest write request of the session not yet sent, -1 when none is waiting
	public static long getFirstWriteRequestId(IoSession session)
	{
		SessionState state = getState(session, false);
		if (state == null)
			return -1;
		synchronized (state)
		{
			return state.pending.isEmpty() ? -1 : state.pending.getFirst().writeId;
		}
	}

	public static long getWriteId(IoFilter.WriteRequest writeRequest)
	{
		RequestInfo info = getInfo(writeRequest, false);
		return info == null ? -1 : info.writeId;
	}

	public static int getClientId(IoFilter.WriteRequest writeRequest)
	{
		RequestInfo info = getInfo(writeRequest, false);
		return info == null ? -1 : info.clientId;
	}

	public static void setClientId(IoFilter.WriteRequest writeRequest, int clientId)
	{
		getInfo(writeRequest, true).clientId = clientId;
	}

	public static void setExtra(ByteBuffer buffer, Object extra)
	{
		extras.put(buffer, extra);
	}

	public static Object getExtra(ByteBuffer buffer)
	{
		return extras.get(buffer);
	}

	@Override
	public void filterWrite(NextFilter nextFilter, IoSession session, IoFilter.WriteRequest writeRequest) throws Exception
	{
		SessionState state = getState(session, true);

		long writeId = nextWriteId.incrementAndGet();
		getInfo(writeRequest, true).writeId = writeId;

		for (IWriteListener listener : state.listeners)
			listener.onQueWriteRequest(writeRequest);

		IoFilter.WriteRequest outRequest = writeRequest;
		Object message = writeRequest.getMessage();
		if (message instanceof ByteBuffer)
		{
			Object extra = getExtra((ByteBuffer) message);
			if (extra instanceof FastMinaMessage)
				outRequest = new IoFilter.WriteRequest(((FastMinaMessage) extra).toByteBuffer(), writeRequest.getFuture(), writeRequest.getDestination());
		}

		synchronized (state)
		{
			state.pending.add(new Pending(outRequest.getMessage(), writeRequest, writeId));
		}

		nextFilter.filterWrite(session, outRequest);
	}

	@Override
	public void messageSent(NextFilter nextFilter, IoSession session, Object message) throws Exception
	{
		Pending done = null;
		SessionState state = getState(session, false);
		if (state != null)
		{
			synchronized (state)
			{
				Iterator<Pending> iter = state.pending.iterator();
				while (iter.hasNext())
				{
					Pending pending = iter.next();
					if (pending.sentMessage == message)
					{
						iter.remove();
						done = pending;
						break;
					}
				}
			}
		}

		if (done == null)
		{
			nextFilter.messageSent(session, message);
			return;
		}

		// the buffer has been consumed by the write: count what it held
		long size = message instanceof ByteBuffer ? ((ByteBuffer) message).limit() : 0;
		for (IWriteListener listener : state.listeners)
		{
			listener.onWriteWriteRequest(done.request, size);
			listener.onCompleteWriteRequest(done.request);
		}

		nextFilter.messageSent(session, done.request.getMessage());
	}

	@Override
	public void sessionClosed(NextFilter nextFilter, IoSession session) throws Exception
	{
		SessionState state = getState(session, false);
		if (state != null)
		{
			synchronized (state)
			{
				state.pending.clear();
			}
		}
		nextFilter.sessionClosed(session);
	}

	// a map with weakly held keys compared by identity
	static class IdentityWeakMap
	{
		private final Map<Key, Object> map = new HashMap<Key, Object>();
		private final ReferenceQueue<Object> queue = new ReferenceQueue<Object>();

		static class Key extends WeakReference<Object>
		{
			private final int hash;

			Key(Object referent, ReferenceQueue<Object> queue)
			{
				super(referent, queue);
				hash = System.identityHashCode(referent);
			}

			public int hashCode()
			{
				return hash;
			}

			public boolean equals(Object other)
			{
				if (this == other)
					return true;
				if (!(other instanceof Key))
					return false;
				Object referent = get();
				return referent != null && referent == ((Key) other).get();
			}
		}

		private void expunge()
		{
			Object ref;
			while ((ref = queue.poll()) != null)
				map.remove(ref);
		}

		synchronized void put(Object key, Object value)
		{
			expunge();
			map.put(new Key(key, queue), value);
		}

		synchronized Object get(Object key)
		{
			expunge();
			return map.get(new Key(key, null));
		}
	}
}
