package com.lanteza.wms.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ConnectionHolderTest
{
	@Test
	public void connectionIsCountedOnce()
	{
		ConnectionHolder holder = new ConnectionHolder(null);
		assertTrue(holder.grabConnection(true));
		assertFalse(holder.grabConnection(false));
		assertArrayEquals(new boolean[] { true, true }, holder.releaseConnection());
		assertArrayEquals(new boolean[] { false, false }, holder.releaseConnection());

		assertTrue(holder.grabConnection(false));
		assertArrayEquals(new boolean[] { true, false }, holder.releaseConnection());
	}
}
