/*
 * Adapts Apache MINA I/O events for one RTSP connection into calls on a worker object. Open,
 * close, idle and each received message are passed straight through, while errors are logged and
 * then end the session.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

/**
 * RTPSessionDescriptionDataProviderBasicRTSPHandler
 * 
 * Forwards session events of an RTSP connection to the worker.
 */

public class RTPSessionDescriptionDataProviderBasicRTSPHandler extends IoHandlerAdapter
{
	/**
	 * The target of every forwarded event, set once by the constructor.
	 */
	RTPSessionDescriptionDataProviderBasicRTSPWorker worker = null;

	public RTPSessionDescriptionDataProviderBasicRTSPHandler(RTPSessionDescriptionDataProviderBasicRTSPWorker worker)
	{
		this.worker = worker;
	}

	public void sessionCreated(IoSession session)
	{
	}

	public void sessionOpened(IoSession session)
	{
		worker.onOpen(session);
	}

	public void sessionClosed(IoSession session)
	{
		worker.onClose(session);
	}

	public void messageReceived(IoSession session, Object message)
	{
		// The cast expects the filter chain to deliver raw ByteBuffer messages; any other message
		// type throws ClassCastException here.
		worker.onMessage(session, (ByteBuffer) message);
	}

	public void sessionIdle(IoSession session, IdleStatus status)
	{
		worker.onIdle(session);
	}

	public void exceptionCaught(IoSession session, Throwable cause)
	{
		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPHandler.class).debug(FileChunk.valueOf(50 - -57, "") + cause.toString());
		// Closing the session makes MINA call sessionClosed, so the worker's onClose still runs
		// after an error.
		session.close();
	}
}
