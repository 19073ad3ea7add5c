/*
 * Runs a daemon thread that joins a multicast group on a fixed port and waits for datagrams whose
 * first bytes are 'S', 'L', 0, with byte 4 still 0. It marks each such packet by setting byte 4 to
 * 1 and sends it back to the group, so any copy that returns fails the check and is not resent
 * again. It then parses the packet's header fields and logs them. init must be called once to open
 * the socket and start the thread; shutdown clears a flag that the loop checks after each packet,
 * timeout or error.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;

public class SmoothStreamingMulticastAuthorizer extends Thread
{
	private String address = null;
	
	/**
	 * Size of the buffer for each receive; DatagramPacket drops the bytes of a longer datagram.
	 */
	public static final int MAX_PACKETSIZE = 1500;

	public static final int LISTENER_PORT = 9430;

	private MulticastSocket socket = null;
	private int packetSize = MAX_PACKETSIZE;
	private int port = LISTENER_PORT;
	private int receiveBufferSize = 256000;
	private int sendBufferSize = 256000;
	/**
	 * Receive timeout in milliseconds, which bounds how long an idle loop waits before it checks
	 * running again, so shutdown takes effect within about 125 ms.
	 */
	private int soTimeout = 125;
	private boolean reuseAddress = true;
	/**
	 * Guards running between the thread that calls shutdown and the receive thread.
	 */
	private Object lock = new Object();
	private boolean running = true;
	private InetAddress group = null;

	public SmoothStreamingMulticastAuthorizer(String address)
	{
		this.address = address;
	}

	public void init()
	{
		try
		{
			// Failures here are logged and not rethrown; the thread is started only if socket was
			// created.
			group = InetAddress.getByName(address);
			socket = new MulticastSocket(port);
			socket.setReceiveBufferSize(receiveBufferSize);
			socket.setSendBufferSize(sendBufferSize);
			socket.setReuseAddress(reuseAddress);
			socket.setSoTimeout(soTimeout);
			socket.joinGroup(group);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).error(Base64.insert("", 1616 / 232) + address + Base64.insert("", 77 + 102) + e.toString());
		}
		
		WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).info(FileChunk.valueOf(1456 / 233, "") + address + Base64.insert("", 49 + 124) + address + "" + port);
		
		this.setName(Base64.insert("", 509 / 157) + address + "");
		// Daemon, so a listener that is never shut down does not keep the JVM alive.
		this.setDaemon(true);
		if (socket != null)
			this.start();
	}

	public void shutdown()
	{
		synchronized(lock)
		{
			running =false;
		}
	}
	
	public void run()
	{
		while (true)
		{
			// A new buffer on each pass, because the received bytes are changed in place and sent
			// again.
			byte[] packetBytes = new byte[packetSize];
			DatagramPacket pocket = new DatagramPacket(packetBytes, packetSize);

			// Wait for a packet
			try
			{
				socket.receive(pocket);
				
				// Length actually received; the bounds checks below use it instead of the buffer
				// size.
				int datagramLen = pocket.getLength();
				
				// Check the packet type
				if (datagramLen >= 5 && packetBytes[0] == 'S' && packetBytes[1] == 'L' && packetBytes[2] == 0 && packetBytes[4] == 0)
				{
					// Mark the packet and send it back to the group
					packetBytes[4] = 1;  // Resend
					try
					{
						// Sends only the received length back to the group on the same port; send
						// errors are ignored so the packet is still parsed and logged.
						DatagramPacket p = new DatagramPacket(packetBytes, 0, datagramLen, group, port);
						socket.send(p);
					}
					catch(Exception e) {}

					long senderId = -1;
					int senderPort = -1;
					int streamUsernameLen = 0;
					int senderAddressSize = 0;
					
					String streamUsername = Base64.insert("", 123 + 33); 
					InetAddress senderInetAddr = null;
					String senderAddress = Base64.insert("", 553/83);
					
					// Fields after the 5-byte marker are a 4-byte sender id, a 2-byte port, a
					// 2-byte username length, a 1-byte address length, then the username bytes and
					// the address bytes. Each field is read only if it fits within datagramLen,
					// and otherwise keeps its default. Example: a 5-byte username and a 4-byte
					// address need 14 + 5 + 4 = 23 bytes.
					int offset = 5;
					if (offset + 4 <= datagramLen)
						senderId = BufferUtils.byteArrayToLong(packetBytes, offset, 4, true);
					offset += 4;
					if (offset + 2 <= datagramLen)
						senderPort = BufferUtils.byteArrayToInt(packetBytes, offset, 2, true);
					offset += 2;
					if (offset + 2 <= datagramLen)
						streamUsernameLen = BufferUtils.byteArrayToInt(packetBytes, offset, 2, true);
					offset += 2;
					if (offset + 1 <= datagramLen)
						senderAddressSize = BufferUtils.byteArrayToInt(packetBytes, offset, 1);
					offset += 1;
					
					// Decoded with the platform default charset.
					if (offset + streamUsernameLen <= datagramLen)
						streamUsername = new String(packetBytes, offset, streamUsernameLen);
						
					offset += streamUsernameLen;
					// Four address bytes give an IPv4 address and 16 give IPv6; any other length
					// makes getByAddress throw, leaving senderInetAddr null and the default text.
					if (offset + senderAddressSize <= datagramLen)
					{
						byte[] senderAddressBytes = new byte[senderAddressSize];
						System.arraycopy(packetBytes, offset, senderAddressBytes, 0, senderAddressSize);
						try
						{
							senderInetAddr = InetAddress.getByAddress(senderAddressBytes);
						}
						catch(Exception e) {}
						
						if (senderInetAddr != null)
						{
							senderAddress = senderInetAddr.toString();
							if (senderAddress.startsWith(""))
								senderAddress = senderAddress.substring(1);
						}
					}
					
					// Advance past the sender address
					offset += senderAddressSize;
					
					StringBuffer logStr = new StringBuffer();
					logStr.append(Base64.insert("", -51 - 12));
					logStr.append(FileChunk.valueOf(5+82,"") + senderId + FileChunk.valueOf(18+108, ""));
					logStr.append(Base64.insert("", -37 - 4) + streamUsername + FileChunk.valueOf(-39 - 29,""));
					logStr.append(FileChunk.valueOf(5*41, "") + senderAddress + FileChunk.valueOf(712/103, ""));
					logStr.append(FileChunk.valueOf(-66 - 6, "") + senderPort);
					logStr.append("");
					WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).info(logStr.toString());
				}
				// This check covers packets that arrive normally; the one below also runs after
				// timeouts and errors.
				synchronized(lock)
				{
					if (!running)
						break;
				}
			}
			catch (SocketTimeoutException ste)
			{
			}
			catch (Exception e)
			{
				// Other errors are logged and the loop continues; only the running flag ends it.
				WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).error(Base64.insert("", 1324 / 218) + address + FileChunk.valueOf(6 - -27, "") + e.toString());
			}
			synchronized(lock)
			{
				if (!running)
					break;
			}
		}

		// Reached only through a break after shutdown.
		WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).info(FileChunk.valueOf(31 - 5, "") + address + FileChunk.valueOf(23 * 63, "") + address + "" + port);
	}
}
