/*
 * Measures how the bytes of each outgoing response move through the Mina write queue. A caller
 * obtains the current tracker with getPendingTracker. Every write request queued while that
 * tracker exists is charged to it and remembered by write id, so later progress and completion
 * events for the write reach the same tracker. onResponseWriteStop ends the response, and the next
 * getPendingTracker call creates a fresh tracker. All state is guarded by synchronizing on this
 * listener.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IResponseListener;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.support.IWriteListener;
import org.apache.mina.common.support.WriteListenerSupport;

public class RTPWriteListener implements IWriteListener, IResponseListener
{	
	private RTPSession session = null;
	private RTPResponseTracker pendingTracker = null;
	private RTPResponseTracker lastTracker = null;
	private Map<Long, RTPResponseTracker> trackers = new HashMap<Long, RTPResponseTracker>();
	private boolean disabled = false;

	public RTPWriteListener(RTPSession session)
	{		
		this.session = session;
	}
	
	/**
	 * Drops the session and every tracker; writes queued afterwards are not tracked until
	 * getPendingTracker is called again.
	 */
	public synchronized void unhook()
	{
		session = null;
		
		pendingTracker = null;
		lastTracker = null;
		trackers.clear();
	}

	public synchronized void onQueWriteRequest(IoFilter.WriteRequest writeRequest)
	{
		if (pendingTracker != null)
		{
			boolean isServerResponse = true;
			int messageSize = 0;
			
			Object message = writeRequest.getMessage();
			// A write that is not a ByteBuffer is charged as zero bytes after a warning.
			if (message instanceof ByteBuffer)
				messageSize = ((ByteBuffer) message).limit();
			else
				WMSLoggerFactory.getLogger(null).warn(Base64.insert("", 43 - 2));
			
			if (isServerResponse)
			{				
				long totalSize = pendingTracker.incTotalSize(messageSize);
				pendingTracker.incPacketCount();
				// The send time is stamped when the returned total equals this write's size; for
				// example, a first write of 1000 bytes onto a tracker starting at zero.
				if (totalSize == messageSize)
					pendingTracker.setSendTime(System.currentTimeMillis());				
				trackers.put(new Long(WriteListenerSupport.getWriteId(writeRequest)),pendingTracker);
			}
		}
	}

	public synchronized void onWriteWriteRequest(IoFilter.WriteRequest writeRequest, long decSize)
	{
		long writeId = WriteListenerSupport.getWriteId(writeRequest);
		// Negative write ids are not tracked, so they are ignored here and on completion.
		if (writeId < 0)
			return;
		
		RTPResponseTracker tracker = trackers.get(new Long(writeId));
		if (tracker != null)
		{
			tracker.decRemaingSize(decSize);
			lastTracker  = tracker;
		}			
	}

	public synchronized void onCompleteWriteRequest(IoFilter.WriteRequest writeRequest)
	{
		long writeId = WriteListenerSupport.getWriteId(writeRequest);
		if (writeId < 0)
			return;
		
		RTPResponseTracker tracker = trackers.remove(new Long(writeId));
		if (tracker != null)
		{			
			tracker.decPacketCount();			
			// When a tracker's last outstanding write completes, any bytes still counted as
			// remaining are passed to decRemaingSize before the completion time is stamped.
			if (tracker.getPacketCount() == 0)
			{
				long remaining = tracker.getRemaining();
				if (remaining != 0)
					tracker.decRemaingSize(remaining);
				tracker.setCompleteTime(System.currentTimeMillis());
			}
		}
	}

	public synchronized void onResponseWriteStart(RtmpResponseMessage response)
	{
	}

	public synchronized void onResponseWriteStop(RtmpResponseMessage response)
	{
		pendingTracker = null;
	}
	
	public synchronized RTPResponseTracker getLastTracker()
	{
		return lastTracker;
	}
	
	public synchronized RTPResponseTracker getPendingTracker()
	{
		if (pendingTracker == null)
			pendingTracker = new RTPResponseTracker();
		return pendingTracker;
	}
}
