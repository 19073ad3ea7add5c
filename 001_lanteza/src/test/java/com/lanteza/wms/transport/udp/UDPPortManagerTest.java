/*
 * Exercises the UDP port manager's bookkeeping. It covers automatic even/odd port pairs, ports
 * asked for by number with and without datagram port sharing, and acquiring a socket address only
 * once.
 */
package com.lanteza.wms.transport.udp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;

import org.junit.Test;

public class UDPPortManagerTest
{
	@Test
	public void allocatesAndReleasesEvenPortPairs()
	{
		UDPPortManager portManager = new UDPPortManager();
		int first = portManager.acquireUDPPortPair();
		int second = portManager.acquireUDPPortPair();
		// Automatic pairs start at 6970 or above on an even port, and the pair's odd port is
		// marked as auto-assigned too. Releasing the even port frees both ports.
		assertTrue(first >= 6970 && first % 2 == 0);
		assertTrue(second > first && second % 2 == 0);
		assertTrue(portManager.isPortAutoAssigned(first));
		assertTrue(portManager.isPortAutoAssigned(first + 1));

		portManager.releaseUDPPortPair(first);
		assertFalse(portManager.isPortAutoAssigned(first));
		assertFalse(portManager.isPortAutoAssigned(first + 1));
	}

	@Test
	public void fixedPortsAreRefusedWhileInUseUnlessShared()
	{
		UDPPortManager portManager = new UDPPortManager();
		assertEquals(30000, portManager.acquireUDPPortPair(30000));
		assertFalse(portManager.isPortAutoAssigned(30000));
		// -1 means refused: without sharing, a port that is already held cannot be taken a second
		// time.
		assertEquals(-1, portManager.acquireUDPPortPair(30000));

		// With sharing on, the same port is granted again and each grant counts as a user. One
		// release leaves one user, so the port stays refused once sharing is off, until the last
		// user releases it.
		portManager.setDatagramPortSharing(true);
		assertEquals(30000, portManager.acquireUDPPortPair(30000));
		portManager.releaseUDPPortPair(30000);
		portManager.setDatagramPortSharing(false);
		assertEquals(-1, portManager.acquireUDPPortPair(30000)); // one user left
		portManager.releaseUDPPortPair(30000);
		assertEquals(30000, portManager.acquireUDPPortPair(30000));

		// expandToPortPair gives [even, odd] for either port of a pair; for example, 30000 and
		// 30001 both give 30000 and 30001.
		assertEquals(30001, portManager.expandToPortPair(30000)[1]);
		assertEquals(30000, portManager.expandToPortPair(30001)[0]);
	}

	@Test
	public void socketAddressIsAcquiredOnce()
	{
		UDPPortManager portManager = new UDPPortManager();
		InetSocketAddress address = new InetSocketAddress("127.0.0.1", 30010);
		assertTrue(portManager.acquireSocketAddress(address));
		assertFalse(portManager.acquireSocketAddress(address));
		assertTrue(portManager.releaseSocketAddress(address));
		assertTrue(portManager.acquireSocketAddress(address));
	}
}
