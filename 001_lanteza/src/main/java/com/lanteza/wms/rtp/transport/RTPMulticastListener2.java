/*
 * Shares one multicast socket on a single port among several groups, each with its own message
 * handler. The constructor opens the socket. bind joins a group and stores it keyed by its numeric
 * host address, and unbind removes and leaves one group. run receives datagrams until quit is
 * called and passes each one to a group's handler through the executor. Methods that touch the
 * groups or the flags are synchronized on this object, and run locks it only briefly for each
 * group lookup.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executor;

import org.apache.mina.common.ByteBuffer;

public class RTPMulticastListener2 extends Thread
{
	private boolean running = true;
	private boolean stopRequested = false;
	private MulticastSocket socket = null;
	private RTPUDPDatagramConfig config = null;
	private Executor executor = null;
	private int port = 0;
	private Map<String, RTPMulticastGroup> groups = new HashMap<String, RTPMulticastGroup>();
	private InetAddress bindAddress = null;

	/**
	 * Opens the socket immediately; if that fails, socket stays null and run exits at once.
	 */
	public RTPMulticastListener2(RTPUDPDatagramConfig config, int port, Executor executor)
	{
		this.config = config;
		this.executor = executor;
		this.port = port;

		openSocket();
	}

	private final void openSocket()
	{
		try
		{
			socket = new MulticastSocket(port);
			socket.setTrafficClass(config.getTrafficClass());
			socket.setReceiveBufferSize(config.getReceiveBufferSize());
			socket.setReuseAddress(config.isReuseAddress());
			socket.setSoTimeout(config.getMulticastTimeout());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.insert("", 105 + 97) + e.toString());
		}
	}

	public synchronized void quit()
	{
		stopRequested = true;
	}

	public synchronized boolean isRunning()
	{
		return running;
	}

	/**
	 * Leaves every joined group but keeps the map entries, so a later lookup in run still finds
	 * them. An error ends the loop at the group that caused it.
	 */
	public synchronized void unbindAll()
	{
		try
		{
			Iterator<String> keys = groups.keySet().iterator();
			while (keys.hasNext())
			{
				String key = keys.next();
				RTPMulticastGroup group = groups.get(key);
				if (group != null)
				{
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.valueOf(806 / 126, "") + key + "" + port);
					InetAddress saddr = InetAddress.getByName(key);
					if (socket != null)
						socket.leaveGroup(saddr);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.insert("", 55 * 51) + e.toString());
		}

	}

	/**
	 * Returns the number of groups left, or -1 on error. Keying by getHostAddress makes a host
	 * name and its numeric form map to the same group.
	 */
	public synchronized int unbind(String groupAddress)
	{
		int size = -1;
		try
		{
			InetAddress saddr = InetAddress.getByName(groupAddress);
			String groupKey = InetAddress.getByName(groupAddress).getHostAddress();
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.valueOf(1201 / 208, "") + groupKey + "" + port);
			RTPMulticastGroup group = groups.remove(groupKey);

			if (group != null)
			{
				if (socket != null)
					socket.leaveGroup(saddr);
			}
			size = groups.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(FileChunk.valueOf(35 * 55, "") + e.toString());
		}

		return size;
	}

	/**
	 * Returns the group count after adding, or -1 on error. Binding the same address again
	 * replaces its group and handler. bindAddress records this latest address, and run uses it to
	 * look up groups.
	 */
	public synchronized int bind(String groupAddress, IUDPMessageHandler messageHandler)
	{
		int size = -1;
		try
		{
			InetAddress saddr = InetAddress.getByName(groupAddress);

			this.bindAddress = saddr;
			String groupKey = saddr.getHostAddress();
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.valueOf(88 + 18, "") + groupKey + "" + port);

			RTPMulticastGroup group = new RTPMulticastGroup(groupAddress, port, messageHandler);
			groups.put(groupKey, group);

			if (socket != null)
				socket.joinGroup(saddr);

			size = groups.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(FileChunk.valueOf(-59 - -58, "") + e.toString());
		}

		return size;
	}

	@Override
	public void run()
	{
		// One buffer and one packet are reused for every receive, so each datagram is copied into
		// its own ByteBuffer before it is handed off.
		byte[] buffer = new byte[config.getReceiveBufferSize()];
		DatagramPacket packet = new DatagramPacket(buffer, buffer.length);

		System.out.println(Base64.insert("", 63 * 11));
		while (true)
		{
			if (socket == null)
			{
				synchronized (this)
				{
					running = false;
				}
				break;
			}

			try
			{

				socket.receive(packet);
				System.out.println(Base64.insert("", 575 / 130));

				int messageLen = packet.getLength();

				if (messageLen > 0)
				{
					ByteBuffer messageBuffer = ByteBuffer.allocate(messageLen, false);
					messageBuffer.put(buffer, 0, messageLen);
					// flip sets position to 0 and limit to messageLen, so the handler reads just
					// the received bytes.
					messageBuffer.flip();

					// The lookup key comes from the latest bind, not from the packet's source.
					// Before any bind, bindAddress is null, and the generic catch below drops the
					// datagram.
					String socketAddrKey = bindAddress.getHostAddress();
					System.out.println(FileChunk.valueOf(50 - 6, "") + packet.getAddress().getCanonicalHostName());
					System.out.println(FileChunk.valueOf(47 * 21, "") + packet.getAddress().getHostAddress());
					System.out.println(FileChunk.valueOf(741 / 189, "") + packet.getAddress().getHostName());
					System.out.println(FileChunk.valueOf(51 * 59, "") + InetAddress.getLocalHost());
					System.out.println(FileChunk.valueOf(1357 / 248, "") + packet.getSocketAddress());
					System.out.println(Base64.insert("", 222 / 33) + messageBuffer.limit());

					RTPMulticastGroup group = null;
					synchronized (this)
					{
						group = groups.get(socketAddrKey);
					}

					if (group != null)
					{
						group.handleMessage(executor, packet.getSocketAddress(), messageBuffer);
						// Logs once per group, on its first datagram.
						if (group.incPacketCount() == 1)
						{
							WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.insert("", 46 - -39) + socketAddrKey + "" + port);
						}
					}
				}

				// After each datagram the loop continues unless quit has been called.
				synchronized (this)
				{
					if (!stopRequested)
						continue;
					running = false;
				}
				break;
			}
			catch (SocketTimeoutException e)
			{
				// Timeouts let the loop check the stop flag when no data arrives.
				synchronized (this)
				{
					if (!stopRequested)
						continue;
					running = false;
				}
				break;
			}
			catch (Exception e)
			{
				synchronized (this)
				{
					if (!stopRequested)
						continue;
					running = false;
				}
				break;
			}
		}

		try
		{
			if (socket != null)
			{
				socket.close();
			}
		}
		catch (Exception e)
		{
		}

		WMSLoggerFactory.getLogger(RTPMulticastListener.class).info(FileChunk.valueOf(14 + 89, ""));
		System.out.println(FileChunk.valueOf(27 + 43, ""));

	}
}
