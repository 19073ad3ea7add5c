/*
 * Measures how much of a client's response has gone out by listening to write-request events from
 * the I/O layer. While a response is being sent, getPendingTracker supplies a
 * ClientResponseTracker. Each write queued for this client adds its byte size and one packet to
 * that tracker and is indexed by write id. Progress events reduce the tracker's remaining size and
 * make it the last tracker. Completion events remove the write id and, when the packet count
 * reaches zero, subtract any leftover size and stamp the completion time. onResponseWriteStop
 * detaches the tracker, so later writes go uncounted until getPendingTracker creates a new one.
 */
package com.lanteza.wms.client;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IResponseListener;
import com.lanteza.wms.server.RtmpResponseEncoder;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.support.IWriteListener;
import org.apache.mina.common.support.WriteListenerSupport;
import org.apache.mina.transport.socket.nio.FastMinaMessage;

public class ClientWriteListener implements IWriteListener, IResponseListener
{
	private IClient client = null;
	/**
	 * The tracker that newly queued writes are charged to; while it is null, queued writes are
	 * ignored.
	 */
	private ClientResponseTracker pendingTracker = null;
	private ClientResponseTracker lastTracker = null;

	/**
	 * Lets progress and completion events, which carry only the write request, find their tracker
	 * by write id; an entry lives until its completion event.
	 */
	private Map<Long, ClientResponseTracker> trackersById = new HashMap<Long, ClientResponseTracker>();

	/**
	 * Keeps the client-id mismatch message to one debug line per listener.
	 */
	private boolean protocolMismatchLogged = false;
	
	public ClientWriteListener(IClient client)
	{
		this.client = client;
	}

	// called when a write request is queued
	public synchronized void onQueWriteRequest(IoFilter.WriteRequest writeRequest)
	{
		if (pendingTracker == null)
			return;

		boolean addTracker = true;

		Object msgObj = writeRequest.getMessage();
		int size = 0;

		// A raw buffer counts its limit unless it carries a FastMinaMessage, whose size then
		// applies. An RTMP message counts its encoded header length plus its body length.
		if (msgObj instanceof ByteBuffer)
		{
			ByteBuffer bb = (ByteBuffer)msgObj;
			size = bb.limit();
			Object bbObj = WriteListenerSupport.getExtra(bb);
			if (bbObj != null && bbObj instanceof FastMinaMessage)
			{
				FastMinaMessage msg2 = (FastMinaMessage) bbObj;
				size= msg2.getSize();
			}
		}
		else if (msgObj instanceof RtmpResponseMessage)
		{
			RtmpResponseMessage msg = (RtmpResponseMessage)msgObj;
			size = RtmpResponseEncoder.outputHeader(msg, null) + msg.getBodyLength();
			// Messages encoded for another client id are not charged to this tracker. Matching
			// ones get this client's id stamped on the request so the progress and completion
			// handlers can filter on it.
			if (msg.getClientId() != client.getClientId())
			{
				addTracker = false;
				if (!protocolMismatchLogged)
				{
					WMSLoggerFactory.getLogger(ClientWriteListener.class).debug(FileChunk.valueOf(-56 - 39, "")+msg.getClientId()+Base64.insert("", 582 / 129)+client.getClientId()+FileChunk.valueOf(35 * 17, "")+client.getProtocol());
					protocolMismatchLogged = true;
				}
			}
			else
				WriteListenerSupport.setClientId(writeRequest, client.getClientId());
		}
		else
		{
			WMSLoggerFactory.getLogger(ClientWriteListener.class).warn(FileChunk.valueOf(2295,""));
		}
		if (addTracker)
		{
			// The send time is stamped only when the returned remaining size equals this write's
			// size. If incTotalSize returns 1200 for a 1200-byte write the time is set; if it
			// returns 2000 for an 800-byte write it is not.
			long remaingSize = pendingTracker.incTotalSize(size);
			pendingTracker.incPacketCount();
			if (remaingSize == size)
				pendingTracker.setSendTime(System.currentTimeMillis());

			trackersById.put(new Long(WriteListenerSupport.getWriteId(writeRequest)), pendingTracker);
		}
	}
	
	// called each time a write request makes progress
	public void onWriteWriteRequest(IoFilter.WriteRequest writeRequest, long remaining)
	{
		// Requests with a negative write id, or stamped with a different non-negative client id,
		// are ignored; a negative client id passes the filter.
		long writeId = WriteListenerSupport.getWriteId(writeRequest);
		if (writeId < 0)
			return;
		int clientId = WriteListenerSupport.getClientId(writeRequest);
		if (clientId >= 0 && clientId != client.getClientId())
			return;
		
		ClientResponseTracker responseTracker = trackersById.get(new Long(writeId));
		if (responseTracker != null)
		{
			responseTracker.decRemaingSize(remaining);
		
			// Points at whichever tracker last made write progress, which may belong to an earlier
			// response than the pending one.
			lastTracker = responseTracker;
		}
	}

	// called when a write request is complete
	public synchronized void onCompleteWriteRequest(IoFilter.WriteRequest writeRequest)
	{
		long writeId = WriteListenerSupport.getWriteId(writeRequest);
		if (writeId < 0)
			return;
		int clientId = WriteListenerSupport.getClientId(writeRequest);
		if (clientId >= 0 && clientId != client.getClientId())
			return;
		
		// Removing by write id means a second completion for the same request finds nothing and
		// cannot lower the packet count twice.
		ClientResponseTracker responseTracker = trackersById.remove(new Long(writeId));
		if (responseTracker != null)
		{
			responseTracker.decPacketCount();

			// Only when the tracker's final packet completes is any size still unreported by
			// progress events subtracted, before the completion time is set.
			if (responseTracker.getPacketCount() == 0)
			{
				long remainingSize = responseTracker.getRemaining();
				if (remainingSize != 0)
					responseTracker.decRemaingSize(remainingSize);

				responseTracker.setCompleteTime(System.currentTimeMillis());
			}
		}
	}

	// called when Client starts sending a response message
	public synchronized void onResponseWriteStart(RtmpResponseMessage rtmpMsg)
	{

	}

	// called when Client stops sending a response message
	public synchronized void onResponseWriteStop(RtmpResponseMessage rtmpMsg)
	{
		pendingTracker = null;
	}

	public synchronized ClientResponseTracker getLastTracker()
	{
		return lastTracker;
	}

	/**
	 * Created on first use and then reused until onResponseWriteStop, so all writes of one
	 * response share a single tracker.
	 */
	public synchronized ClientResponseTracker getPendingTracker()
	{
		if (pendingTracker == null)
			pendingTracker = new ClientResponseTracker();
		return pendingTracker;
	}

}
