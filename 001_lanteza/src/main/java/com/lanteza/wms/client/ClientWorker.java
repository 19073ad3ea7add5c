/*
 * Drains a client's queued request data on whichever thread runs it. Each buffer is parsed into
 * messages and their function calls are dispatched, one buffer at a time under the client's
 * request lock. The loop ends when running is cleared from outside or when the queue is found
 * empty, which clears running itself.
 */
package com.lanteza.wms.client;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestData;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.request.RequestProcessFunctions;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

/**
 * Runs on the vhost's thread pool and works off the RTMP data queued on its client
 * (Client.addRequestData) in order; it stops when the queue is empty and the client starts it again.
 */
public class ClientWorker implements Runnable
{
	private Client client = null;
	private boolean running = false;
	private Thread thread = null;

	public ClientWorker(Client client)
	{
		this.client = client;
	}

	/**
	 * Parses the RTMP chunks in the buffer into messages and dispatches the complete ones.
	 */
	public static void processNextReq(IVHost vhost, Client client, ByteBuffer body, int bodyStart, int len)
	{
		List<RequestFunction> functionList = new ArrayList<RequestFunction>();
		RequestProcessData.processNextRequest(vhost, client, body, bodyStart, len, functionList);
		client.touch();
		RequestProcessFunctions.processFunctions(vhost, client, functionList);
		client.touch();
	}

	public void run()
	{
		synchronized (this)
		{
			thread = Thread.currentThread();
		}
		try
		{
			while (true)
			{
				RequestData rd = null;
				synchronized (this)
				{
					if (!running)
						break;
					rd = client.getNextRequestData();
					if (rd == null)
					{
						// Running is cleared in the same locked section as the empty check, so
						// isRunning turns false only once the queue was seen empty.
						running = false;
						break;
					}
				}

				ByteBuffer buffer = rd.getBuffer();
				try
				{
					synchronized (client.getRequestLock())
					{
						processNextReq(client.getVHost(), client, buffer, buffer.position(), buffer.remaining());
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ClientWorker.class).error("ClientWorker.run[" + client.getClientId() + "]: " + e.toString());
				}
			}
		}
		finally
		{
			synchronized (this)
			{
				// The thread is cleared only if it still names this thread, so another run that
				// has taken over keeps its entry.
				if (thread == Thread.currentThread())
					thread = null;
			}
		}
	}

	public synchronized boolean isRunning()
	{
		return running;
	}

	public synchronized void setRunning(boolean running)
	{
		this.running = running;
	}

	public synchronized Thread getThread()
	{
		return thread;
	}
}
