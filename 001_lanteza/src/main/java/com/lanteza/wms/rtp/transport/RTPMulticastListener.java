/*
 * Runs one multicast group connection on its own thread. It either receives datagrams for a
 * message handler or, in bind mode 2, only sends queued datagrams. bind stores the configuration,
 * handler, group, port and mode, and must be called before start because run reads them at once.
 * run opens and joins the socket, opens a transport session with the handler, and loops until
 * unbind sets stopRequested; it then closes the session and the socket. Other threads queue
 * outgoing data with write and the listener thread sends it, so pendingMessages is guarded by its
 * own monitor while the stop and running flags are guarded by this object.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;

public class RTPMulticastListener extends Thread
{
	/**
	 * Starts true, so isRunning reports true even before the thread starts; only run sets it
	 * false.
	 */
	private boolean running = true;
	private boolean stopRequested = false;
	private MulticastSocket socket = null;
	private RTPUDPDatagramConfig config = null;
	private IUDPMessageHandler messageHandler = null;
	private String groupAddress = null;
	private int port = 0;
	private AtomicLong receivedPackets = new AtomicLong();
	private AtomicLong sentPackets = new AtomicLong();
	/**
	 * Applied only when the socket is opened, so a change after start does not affect the current
	 * socket.
	 */
	private int timeToLive = 63;
	private List<SendMessage> pendingMessages = new ArrayList<SendMessage>();
	private UDPRunner udpRunner = new UDPRunner();
	/**
	 * Mode 2 means send-only with an unbound socket; any other value binds to the port and
	 * receives.
	 */
	private int bindMode = 1;
	private InetAddress groupInetAddress = null;
	private InetAddress interfaceAddress = null;
	private String loggingContextStr = "";

	public synchronized boolean isRunning()
	{
		return running;
	}

	public long getReceivedPacketCount()
	{
		return receivedPackets.get();
	}

	public long getSentPacketCount()
	{
		return sentPackets.get();
	}

	/**
	 * Leaves the group and logs the counts, then always sets stopRequested in finally. The thread
	 * sees the flag only after its current receive returns or times out, so it may keep running
	 * for up to the socket timeout.
	 */
	public synchronized void unbind()
	{
		try
		{
			if (socket != null)
			{
				InetAddress groupInetAddress = InetAddress.getByName(groupAddress);
				socket.leaveGroup(groupInetAddress);
			}

			long receiveCount = receivedPackets.get();
			long sentCount = sentPackets.get();
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.valueOf(-33 - -4, "") + loggingContextStr + FileChunk.valueOf(11 * 33, "") + groupAddress + "" + port + Base64.insert("", 217 / 32) + sentCount + FileChunk.valueOf(417 / 86, "") + receiveCount);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.insert("", -19 - -3) + e.toString());
		}
		finally
		{
			stopRequested = true;
		}
	}

	public int getTimeToLive()
	{
		return timeToLive;
	}

	public void setTimeToLive(int timeToLive)
	{
		this.timeToLive = timeToLive;
	}

	/**
	 * Only stores settings; no socket is opened until run calls openAndJoinSocket.
	 */
	public synchronized void bind(RTPUDPDatagramConfig config, Executor executor, IUDPMessageHandler messageHandler, String groupAddress, int port, int bindMode)
	{
		try
		{
			this.config = config;
			this.messageHandler = messageHandler;
			this.groupAddress = groupAddress;
			this.port = port;
			this.bindMode = bindMode;
			udpRunner.setExecutor(executor);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(FileChunk.valueOf(593 / 185, "") + e.toString());
		}
	}

	/**
	 * Socket creation is tried in this order: an unbound socket for mode 2; otherwise binding to
	 * the group address and port if the config asks for it, then binding to the port alone.
	 * Creation failures are swallowed, so if every attempt fails the socket stays null. The first
	 * option call then throws, the outer catch logs it, and run sees the null socket and stops.
	 */
	private final void openAndJoinSocket()
	{
		try
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.valueOf(112 + 113, "") + loggingContextStr + FileChunk.valueOf(366 / 108, "") + groupAddress + "" + port);
			groupInetAddress = InetAddress.getByName(groupAddress);
			socket = null;

			// bind mode 2: unbound socket used for sending only
			if (bindMode == 2)
			{
				if (socket == null)
				{
					try
					{
						socket = new MulticastSocket();
					}
					catch (Exception e1)
					{
					}
				}
			}
			else
			{
				if (config.isMulticastBindToAddress())
				{
					if (socket == null)
					{
						try
						{
							socket = new MulticastSocket(new InetSocketAddress(groupInetAddress, port));
						}
						catch (Exception e)
						{
						}
					}
				}

				if (socket == null)
				{
					try
					{
						socket = new MulticastSocket(port);
					}
					catch (Exception e1)
					{
					}
				}
			}

			socket.setTrafficClass(config.getTrafficClass());
			socket.setReceiveBufferSize(config.getReceiveBufferSize());
			socket.setReuseAddress(config.isReuseAddress());
			socket.setSoTimeout(config.getMulticastTimeout());
			socket.setTimeToLive(timeToLive);

			// The interface address field, when set, picks the outgoing interface. The config's
			// interface address, read next into a local that shadows the field, picks the
			// interface used to join the group.
			if (interfaceAddress != null)
			{
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.valueOf(567 / 82, "") + interfaceAddress.toString());
				socket.setInterface(interfaceAddress);
			}

			String interfaceAddress = config.getMulticastInterfaceAddress();

			if (interfaceAddress != null)
			{
				InetAddress ia = InetAddress.getByName(interfaceAddress);
				NetworkInterface ni = NetworkInterface.getByInetAddress(ia);
				InetSocketAddress sa = new InetSocketAddress(groupInetAddress, port);
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).debug(FileChunk.valueOf(1324 / 211, "") + sa.toString() + "" + ni.toString());
				socket.joinGroup(sa, ni);
			}
			else
			{
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).debug(FileChunk.valueOf(-15 - -6, "") + groupInetAddress.toString());
				socket.joinGroup(groupInetAddress);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.insert("", 697 / 118) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Queues the message for the listener thread and wakes it if it is waiting. The buffer is
	 * stored by reference, so the caller must not change it until it has been sent.
	 */
	public void write(byte[] buffer, int offset, int len, SocketAddress destination)
	{
		SendMessage message = new SendMessage();
		message.buffer = buffer;
		message.offset = offset;
		message.len = len;
		message.destination = destination;

		synchronized (pendingMessages)
		{
			pendingMessages.add(message);
			pendingMessages.notify();
		}
	}

	/**
	 * Messages are copied out under the lock and sent outside it, so callers of write are not
	 * blocked by socket I/O. Each datagram goes to the joined group address and port, and
	 * sentPackets counts every attempt, including sends that fail.
	 */
	private final void sendPendingMessages()
	{
		List<SendMessage> sendMessages = null;

		synchronized (pendingMessages)
		{
			if (pendingMessages.size() > 0)
			{
				sendMessages = new ArrayList<SendMessage>();
				sendMessages.addAll(pendingMessages);
				pendingMessages.clear();
			}
		}

		if (sendMessages == null)
			return;

		for (SendMessage sendMessage : sendMessages)
		{
			try
			{
				sentPackets.incrementAndGet();
				DatagramPacket packet = new DatagramPacket(sendMessage.buffer, sendMessage.offset, sendMessage.len, groupInetAddress, port);
				socket.send(packet);
			}
			catch (Exception e)
			{
			}
		}
	}

	@Override
	public void run()
	{
		openAndJoinSocket();

		RTPMulticastTransportSession session = new RTPMulticastTransportSession();
		session.init(this);
		messageHandler.sessionOpened(session);

		// Even with a null socket the handler has already received sessionOpened, and
		// sessionClosed still follows below.
		if (socket != null)
		{
			if (bindMode == 2)
			{
				// Send-only loop: waits up to a second for queued data, sends it, and exits once a
				// stop is requested. It leaves running false, so the receive loop below is
				// skipped.
				while (true)
				{
					try
					{
						synchronized (pendingMessages)
						{
							if (pendingMessages.size() <= 0)
								pendingMessages.wait(1000);
						}
					}
					catch (Exception e1)
					{
					}

					sendPendingMessages();

					synchronized (this)
					{
						if (!stopRequested)
							continue;
						running = false;
						break;
					}
				}
			}

			int datagramMaximumPacketSize = config.getDatagramMaximumPacketSize();

			while (running)
			{
				try
				{
					// A fresh array is used for each datagram because the wrapped buffer handed to
					// the handler shares it; reusing one array would let the next receive
					// overwrite data still in use.
					byte[] buffer = new byte[datagramMaximumPacketSize];
					DatagramPacket packet = new DatagramPacket(buffer, datagramMaximumPacketSize);
					socket.receive(packet);

					int messageLen = packet.getLength();

					if (messageLen > 0)
					{
						ByteBuffer messageBuffer = ByteBuffer.wrap(buffer, 0, messageLen);
						udpRunner.handleMessage(packet.getSocketAddress(), messageHandler, messageBuffer);
						// Logs only for the first datagram received.
						if (receivedPackets.incrementAndGet() == 1)
							WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.insert("", 15 * 3) + groupAddress + "" + port);
					}

					sendPendingMessages();

					synchronized (this)
					{
						if (!stopRequested)
							continue;
						running = false;
						break;
					}
				}
				catch (SocketTimeoutException e1)
				{
					// The socket timeout makes receive return periodically, so queued sends and
					// the stop flag are handled even when no data arrives.
					sendPendingMessages();
					synchronized (this)
					{
						if (!stopRequested)
							continue;
						running = false;
						break;
					}
				}
				catch (Exception e)
				{
					// Other receive errors are ignored and the loop retries until a stop is
					// requested.
					synchronized (this)
					{
						if (!stopRequested)
							continue;
						running = false;
						break;
					}
				}
			}
		}
		else
		{
			synchronized (this)
			{
				running = false;
			}
		}

		try
		{
			if (session != null)
				messageHandler.sessionClosed(session);

			if (socket != null)
				socket.close();
		}
		catch (Exception e)
		{
		}

		WMSLoggerFactory.getLogger(RTPMulticastListener.class).info(Base64.insert("", 113 - 75));
	}

	public InetAddress getInterfaceAddress()
	{
		return interfaceAddress;
	}

	public void setInterfaceAddress(InetAddress interfaceAddress)
	{
		this.interfaceAddress = interfaceAddress;
	}

	public String getLoggingContextStr()
	{
		return loggingContextStr;
	}

	public void setLoggingContextStr(String loggingContextStr)
	{
		this.loggingContextStr = loggingContextStr;
	}

	class SendMessage
	{
		public byte[] buffer = null;
		public int offset = 0;
		public int len = 0;
		public SocketAddress destination = null;
	}

}
