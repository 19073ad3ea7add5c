/*
 * Delivers received datagrams to their handlers: inline on the caller's thread when no executor is
 * set, otherwise through a queue that one executor task at a time drains, so handlers see messages
 * in arrival order. The running flag, guarded by the queue's lock, tells whether a drain task is
 * scheduled.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.SocketAddress;
import java.util.LinkedList;
import java.util.concurrent.Executor;

/**
 * Hands received datagrams to their handlers on the executor, one at a time and in the order received
 */
public class UDPRunner implements Runnable
{
	class PendingMessage
	{
		SocketAddress remoteAddress;
		IUDPMessageHandler handler;
		Object message;

		PendingMessage(SocketAddress remoteAddress, IUDPMessageHandler handler, Object message)
		{
			this.remoteAddress = remoteAddress;
			this.handler = handler;
			this.message = message;
		}
	}

	private Executor executor = null;
	private LinkedList<PendingMessage> pending = new LinkedList<PendingMessage>();
	private boolean running = false;

	public void setExecutor(Executor executor)
	{
		this.executor = executor;
	}

	public void handleMessage(SocketAddress remoteAddress, IUDPMessageHandler handler, Object message)
	{
		if (handler == null)
			return;

		Executor executorLocal = executor;
		if (executorLocal == null)
		{
			deliver(new PendingMessage(remoteAddress, handler, message));
			return;
		}

		boolean start = false;
		synchronized(pending)
		{
			pending.add(new PendingMessage(remoteAddress, handler, message));
			// Only the call that finds no task running schedules one; the others just enqueue,
			// which keeps delivery serial.
			if (!running)
			{
				running = true;
				start = true;
			}
		}

		if (start)
		{
			try
			{
				executorLocal.execute(this);
			}
			catch (Exception e)
			{
				// The message stays queued; clearing the flag lets a later handleMessage schedule
				// a drain again.
				synchronized(pending)
				{
					running = false;
				}
				WMSLoggerFactory.getLogger(UDPRunner.class).error("UDPRunner.handleMessage: " + e.toString());
			}
		}
	}

	public void run()
	{
		while (true)
		{
			PendingMessage msg = null;
			synchronized(pending)
			{
				// Clearing running under the same lock as the empty check means any message added
				// afterwards starts a new task.
				if (pending.isEmpty())
				{
					running = false;
					return;
				}
				msg = pending.removeFirst();
			}
			deliver(msg);
		}
	}

	private void deliver(PendingMessage msg)
	{
		try
		{
			// Handler exceptions are logged and swallowed so they do not end the drain loop.
			msg.handler.handleMessage(msg.remoteAddress, msg.message);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(UDPRunner.class).error("UDPRunner.run: " + e.toString());
		}
	}
}
