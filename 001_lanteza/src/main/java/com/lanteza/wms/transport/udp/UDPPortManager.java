/*
 * One lock guards the port use counts, the auto-assigned set and the bound-address set, and
 * getLock exposes it to callers that need to combine steps. Ports are reserved by counting uses
 * per port. A pair asked for by number may share ports already in use when sharing is on, while
 * automatic assignment scans onward from where it last stopped and also probes each port by
 * binding a socket. Release works on whole pairs, counting each port down and dropping it when its
 * count runs out.
 */
package com.lanteza.wms.transport.udp;

import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Hands out RTP/RTCP port pairs (even port for RTP, the next odd one for RTCP) from the datagram starting port
 * upward and keeps the socket addresses that are bound at the moment.
 */
public class UDPPortManager
{
	public static final int MAXPORT = 65535;

	private Object lock = new Object();
	/**
	 * Kept even by the setter.
	 */
	private int datagramStartingPort = 6970;
	private boolean datagramPortSharing = false;
	/**
	 * -1 until the first automatic assignment. Any value outside the range from the starting port
	 * to MAXPORT restarts the scan at the starting port.
	 */
	private int nextPort = -1;

	/**
	 * How many reservations hold each port; a port is reserved exactly while it has an entry here.
	 */
	private Map<Integer, Integer> portUseCounts = new HashMap<Integer, Integer>();
	/**
	 * Ports reserved by the automatic scan; a port leaves this set when its count runs out.
	 */
	private Set<Integer> autoAssignedPorts = new HashSet<Integer>();
	private Set<SocketAddress> socketAddresses = new HashSet<SocketAddress>();

	public Object getLock()
	{
		return lock;
	}

	public int getDatagramStartingPort()
	{
		return datagramStartingPort;
	}

	public void setDatagramStaringPort(int datagramStartingPort)
	{
		synchronized(lock)
		{
			// Odd values are raised to the next even one: 6971 becomes 6972, and 6970 stays.
			// Resetting nextPort makes the next scan start there.
			this.datagramStartingPort = datagramStartingPort + (datagramStartingPort % 2);
			this.nextPort = -1;
		}
	}

	public boolean isDatagramPortSharing()
	{
		return datagramPortSharing;
	}

	public void setDatagramPortSharing(boolean datagramPortSharing)
	{
		this.datagramPortSharing = datagramPortSharing;
	}

	public boolean acquireSocketAddress(SocketAddress socketAddress)
	{
		synchronized(lock)
		{
			// Returns false when the address is already held, so only one caller can claim it.
			return socketAddresses.add(socketAddress);
		}
	}

	public boolean releaseSocketAddress(SocketAddress socketAddress)
	{
		synchronized(lock)
		{
			return socketAddresses.remove(socketAddress);
		}
	}

	public boolean isPortAutoAssigned(int port)
	{
		synchronized(lock)
		{
			return autoAssignedPorts.contains(port);
		}
	}

	/**
	 * The even/odd pair a port belongs to
	 */
	public int[] expandToPortPair(int port)
	{
		// Example: 6971 and 6970 both give {6970, 6971}.
		int base = port - (port % 2);
		return new int[]{base, base + 1};
	}

	/**
	 * Reserves the given port and the one after it; -1 if one of them is in use and ports are not shared
	 */
	public int acquireUDPPortPair(int port)
	{
		// The port is used as given, even or odd, and is not probed with a socket. MAXPORT itself
		// is refused, because its partner would pass it.
		if (port <= 0 || port >= MAXPORT)
			return -1;
		synchronized(lock)
		{
			// With sharing on, ports already in use just gain another use, and each use needs its
			// own release.
			if (!datagramPortSharing && (portUseCounts.containsKey(port) || portUseCounts.containsKey(port + 1)))
				return -1;
			usePort(port);
			usePort(port + 1);
		}
		return port;
	}

	/**
	 * Reserves the next free even port and the odd one after it; -1 if none is left
	 */
	public int acquireUDPPortPair()
	{
		synchronized(lock)
		{
			if (nextPort < datagramStartingPort || nextPort >= MAXPORT)
				nextPort = datagramStartingPort;

			// The number of pairs from the starting port upward: from 6970 that is (65535 - 6970)
			// / 2 = 29282 tries at most.
			int range = (MAXPORT - datagramStartingPort) / 2;
			int port = nextPort;
			for (int i = 0; i < range; i++)
			{
				// Wraps to the starting port when the pair would pass MAXPORT.
				if (port + 1 > MAXPORT)
					port = datagramStartingPort;

				// A pair must be unreserved here and bindable right now; the probe socket is
				// closed again before the pair is reserved.
				if (!portUseCounts.containsKey(port) && !portUseCounts.containsKey(port + 1) && isPortFree(port) && isPortFree(port + 1))
				{
					usePort(port);
					usePort(port + 1);
					autoAssignedPorts.add(port);
					autoAssignedPorts.add(port + 1);
					// The next scan begins just after this pair.
					nextPort = port + 2;
					return port;
				}
				port += 2;
			}
		}
		return -1;
	}

	/**
	 * Releases the pair the port belongs to
	 */
	public void releaseUDPPortPair(int port)
	{
		// Non-positive ports are ignored, and ports without a count are skipped, so a repeated
		// release does nothing.
		if (port <= 0)
			return;
		int[] pair = expandToPortPair(port);
		synchronized(lock)
		{
			for (int p : pair)
			{
				Integer count = portUseCounts.get(p);
				if (count == null)
					continue;
				// The last use removes the port from both the counts and the auto-assigned set.
				if (count.intValue() <= 1)
				{
					portUseCounts.remove(p);
					autoAssignedPorts.remove(p);
				}
				else
					portUseCounts.put(p, count.intValue() - 1);
			}
		}
	}

	private void usePort(int port)
	{
		Integer count = portUseCounts.get(port);
		portUseCounts.put(port, count == null ? 1 : count.intValue() + 1);
	}

	private static boolean isPortFree(int port)
	{
		DatagramSocket socket = null;
		try
		{
			// Binding succeeds only when nothing holds the port. Any exception counts as taken,
			// and the socket is closed either way.
			socket = new DatagramSocket(port);
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
		finally
		{
			if (socket != null)
				socket.close();
		}
	}
}
