/*
 * A thread that owns one DatagramSocket, receives datagrams and passes them through a UDPRunner to
 * a message handler, and sends queued outgoing datagrams from the same thread. write may be called
 * from any thread; it only queues under the pendingMessages lock. The loop sends the queue after
 * each received packet or receive timeout, so send delay depends on incoming traffic and the
 * configured timeout. quit sets a flag that the loop checks after each receive attempt; on exit
 * the thread tells the handler its session closed and then closes the socket. The running and quit
 * flags are used only under this object's monitor.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;

public class RTPUDPListener extends Thread
{
	class SendMessage
	{
		public byte[] buffer = null;
		public int offset = 0;
		public int len = 0;
		public SocketAddress destination = null;
	}
	
	/**
	 * Cleared only by the run loop as it exits.
	 */
	private boolean running = true;
	private boolean quitRequested = false;
	private DatagramSocket socket = null;
	private RTPUDPDatagramConfig config = null;
	private InetSocketAddress bindAddress = null;
	private InetSocketAddress localAddress = null;
	private AtomicLong receivedPacketCounter = new AtomicLong();
	private UDPRunner runner = null;
	private IUDPMessageHandler messageHandler = null;
	private List<SendMessage> pendingMessages = new ArrayList<SendMessage>();
	/**
	 * Source of the most recently received packet, used for queued messages with no destination.
	 * It is read and written only on the listener thread.
	 */
	private SocketAddress lastRemoteAddress = null;
	
	public RTPUDPListener(RTPUDPDatagramConfig config, InetSocketAddress bindAddress, IUDPMessageHandler messageHandler, UDPRunner runner)
	{
		this.config = config;
    	this.bindAddress = bindAddress;
    	this.localAddress = bindAddress;
    	this.messageHandler = messageHandler;
    	this.runner = runner;
	}

	/**
	 * Tries the bind address first. If that fails and the address has a host, it retries on the
	 * wildcard address with the same port, so localAddress can end up different from bindAddress.
	 * If both attempts fail, socket stays null and run exits on its first loop pass.
	 */
	private final void openSocket()
	{
		try
		{
			String errorStr = FileChunk.valueOf(9 * 43, "");
			try
			{
				socket = new DatagramSocket(localAddress);
			}
			catch (Exception e)
			{
				errorStr = e.toString();
			}

			if (socket == null && localAddress.getAddress() != null)
			{
				localAddress = new InetSocketAddress(localAddress.getPort());
				try
				{
					socket = new DatagramSocket(localAddress);
				}
				catch (Exception e)
				{
					errorStr = e.toString();
				}
			}
			
			if (socket != null)
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.valueOf(53 - 37, "")+localAddress.toString());
			else
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(FileChunk.valueOf(11 * 29, "")+bindAddress.toString()+""+localAddress.toString()+Base64.insert("", 47 + 39)+errorStr);

			if (socket != null)
			{
				socket.setTrafficClass(config.getTrafficClass());
				socket.setReceiveBufferSize(config.getReceiveBufferSize());
				socket.setSendBufferSize(config.getSendBufferSize());
				socket.setReuseAddress(config.isReuseAddress());
				// The timeout makes receive throw SocketTimeoutException from time to time, so
				// queued sends go out and quit is checked even with no incoming traffic. A value
				// of 0 means receive waits indefinitely.
				socket.setSoTimeout(config.getMulticastTimeout());

			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(FileChunk.valueOf(673 / 150, "")+e.toString());
		}
	}

	public long getReceivedPacketCount()
	{
		return receivedPacketCounter.get();
	}
	
	public synchronized void quit()
	{
		quitRequested = true;
	}

	public synchronized boolean isRunning()
	{
		return running;
	}

	/**
	 * Closing the socket makes a blocked receive throw. The loop then continues, finds socket null
	 * and ends.
	 */
	public synchronized int unbind()
	{
		int retVal = -1;
		
		try
		{
			try
			{
				if (socket != null)
					socket.close();

				socket = null;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.insert("", 39 * 59)+e.toString());
			}
		}
		finally
		{
		}

		return retVal;
	}

	/**
	 * The buffer is queued by reference, so the caller must leave it unchanged until it is sent. A
	 * null destination means reply to the last sender.
	 */
	public void write(byte[] buffer, int offset, int len, SocketAddress destination)
	{
		SendMessage msg = new SendMessage();
		msg.buffer = buffer;
		msg.offset = offset;
		msg.len = len;
		msg.destination = destination;
		
		synchronized(pendingMessages)
		{
			pendingMessages.add(msg);
		}
	}

	private final void sendPendingMessages()
	{
		List<SendMessage> listCopy = null;

		synchronized(pendingMessages)
		{
			// Copying and clearing under the lock lets write keep queuing while the copy is sent.
			if(pendingMessages.size() > 0)
			{
				listCopy = new ArrayList<SendMessage>();
				listCopy.addAll(pendingMessages);
				pendingMessages.clear();
			}
		}
				
		if(listCopy == null)
			return;
		
		for(SendMessage msg : listCopy)
		{
			if(msg.destination == null)
				msg.destination = lastRemoteAddress;
			
			// A message is dropped silently when it has no destination and no packet has been
			// received yet.
			if(msg.destination == null)
				continue;
			
			// A failed send is ignored and the next message is still tried.
			try
			{				
				DatagramPacket packet = new DatagramPacket(msg.buffer, msg.offset, msg.len, msg.destination);
				socket.send(packet);
			}
			catch(Exception e)
			{
						
			}
		}
	}
	
	@Override
	public void run()
	{
		// The socket is opened on this thread, and sessionOpened is still called when opening
		// failed.
		openSocket();
		
		int maxPacketSize = config.getDatagramMaximumPacketSize();
		RTPUDPTransportSession ts = new RTPUDPTransportSession();
		ts.init(this);
		messageHandler.sessionOpened(ts);

		while(true)
		{
			try
			{
				if (socket == null)
				{
					synchronized (this)
					{
						running = false;
					}
					break;
				}
				
				// A fresh buffer for each packet keeps the data handed to the runner from being
				// overwritten by a later receive.
				byte[] buffer = new byte[maxPacketSize];
				DatagramPacket packet = new DatagramPacket(buffer, maxPacketSize);
				socket.receive(packet);
				int len = packet.getLength();
				// Zero-length datagrams are neither delivered nor counted.
				if(len > 0)
				{
	                ByteBuffer bb = ByteBuffer.wrap(buffer, 0, len);
	                lastRemoteAddress = packet.getSocketAddress();
	                runner.handleMessage(lastRemoteAddress, messageHandler, bb);
	                if(receivedPacketCounter.incrementAndGet() == 1L)
	                {
	                	WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.valueOf(126 - 34, "")+localAddress.toString());
	                }
				}
				sendPendingMessages();
				synchronized (this)
				{
					if (quitRequested == false)
						continue;

					running = false;
				}
				break;

			}
			catch(SocketTimeoutException s)
			{
				// A timeout takes the same send-and-check-quit path as a received packet.
				sendPendingMessages();
				synchronized (this)
				{
					if (quitRequested == false)
						continue;

					running = false;
				}
				break;
			}
			catch(Exception e)
			{
				// Other errors skip the send step and the loop retries unless quit was requested.
				// After a closed socket, the null check at the top ends the loop.
				synchronized (this)
				{
					if (quitRequested == false)
						continue;

					running = false;
				}
				break;
			}
		}
		
		try
		{
			// The handler is told the session closed before the socket is closed. The close runs
			// under the same monitor as unbind, so the two cannot close it at once.
			if (ts != null)
				messageHandler.sessionClosed(ts);

			synchronized (this)
			{
				if (socket != null)
					socket.close();

				socket = null;
			}
		}
		catch (Exception e)
		{
		}
		

		WMSLoggerFactory.getLogger(RTPMulticastListener.class).info(Base64.insert("", 36 - 1) + (bindAddress == null ? "" : bindAddress.toString()));
	}

}
