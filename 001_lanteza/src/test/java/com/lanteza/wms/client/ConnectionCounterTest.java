/*
 * Drives ConnectionCounter through repeated accepts, rejects and disconnects of the same holders.
 * It checks that each connection is counted once in total and in current, and that current never
 * goes below 0.
 */
package com.lanteza.wms.client;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.stream.MediaStreamBase;

import java.math.BigInteger;

import org.junit.After;
import org.junit.Test;

public class ConnectionCounterTest
{
	/**
	 * sinfo is static, so it is cleared to keep this test's entry from reaching other tests.
	 */
	@After
	public void clear()
	{
		MediaStreamBase.sinfo.clear();
	}

	@Test
	public void connectionIsCountedOnce()
	{
		// what a decoded licence would leave in sinfo (tests only)
		MediaStreamBase.sinfo.put("", BigInteger.valueOf(12345));
		ConnectionCounter counter = new ConnectionCounter();
		ConnectionHolder holder = new ConnectionHolder(null);

		// A second accept and a reject of an already accepted holder do not count it again, so
		// total and current both stay 1.
		counter.acceptConnection(holder, new byte[0]);
		counter.acceptConnection(holder, new byte[0]);
		counter.rejectConnection(holder, 0, new byte[0]);
		assertEquals(1, counter.getTotal());
		assertEquals(1, counter.getCurrent());

		// Two disconnects of one holder bring current to 0, not -1.
		counter.disconnect(holder, new byte[0]);
		counter.disconnect(holder, new byte[0]);
		assertEquals(0, counter.getCurrent());

		// a rejected connection leaves the current count as it is when it goes
		ConnectionHolder rejected = new ConnectionHolder(null);
		// The reject raises the rejected total. The holder was never counted as current, so its
		// disconnect leaves current at 0.
		counter.rejectConnection(rejected, 1, new byte[0]);
		counter.disconnect(rejected, new byte[0]);
		assertEquals(1, counter.getTotalRejected());
		assertEquals(0, counter.getCurrent());
	}
}
