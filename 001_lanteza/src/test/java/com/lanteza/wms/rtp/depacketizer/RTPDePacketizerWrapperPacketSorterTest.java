/*
 * Tests the sorter wrapper, which passes packets on to a wrapped depacketizer; because the tests
 * wait for deliveries by polling, delivery happens on another thread. The proxy records each
 * sequence number under the list's lock. One test makes the first delivery throw and checks it is
 * not resent; the other sends a duplicate and checks the next packet still waits the jitter delay.
 * Each test shuts the sorter down in finally.
 */
package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.rtp.model.RTPTrack;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class RTPDePacketizerWrapperPacketSorterTest
{
	/**
	 * 16 bytes: RTP version 2, sequence number big-endian in bytes 2 and 3, the rest zero.
	 */
	private static byte[] rtp(int seq)
	{
		byte[] b = new byte[16];
		b[0] = (byte)0x80;
		b[2] = (byte)(seq >> 8);
		b[3] = (byte)seq;
		return b;
	}

	/**
	 * Polls every 10 ms for up to 5 s and returns silently on timeout; the caller's asserts catch
	 * a packet that never came.
	 */
	private static void waitFor(List<Integer> delivered, int seq) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end)
		{
			synchronized (delivered)
			{
				if (delivered.contains(seq))
					return;
			}
			Thread.sleep(10);
		}
	}

	// a sorter whose wrapped depacketizer notes each sequence number it is handed, and may fail on the first
	private static RTPDePacketizerWrapperPacketSorter sorter(final List<Integer> delivered, final boolean failOnFirst)
	{
		IRTPDePacketizer dePacketizer = (IRTPDePacketizer) Proxy.newProxyInstance(IRTPDePacketizer.class.getClassLoader(), new Class<?>[] { IRTPDePacketizer.class }, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				if (method.getName().equals("handleRTPPacket"))
				{
					byte[] data = (byte[]) args[2];
					synchronized (delivered)
					{
						// Masks each byte so values above 0x7f are not sign-extended; for rtp(2),
						// (0 << 8) | 2 = 2.
						delivered.add(((data[2] & 0xff) << 8) | (data[3] & 0xff));
						// Throws only after the first entry is recorded, so a resend would show as
						// a second 1.
						if (failOnFirst && delivered.size() == 1)
							throw new IllegalStateException("first packet");
					}
				}
				return null;
			}
		});

		RTPDePacketizerWrapperPacketSorter sorter = new RTPDePacketizerWrapperPacketSorter();
		sorter.setDePacketizer(dePacketizer);
		sorter.init(null, null);
		return sorter;
	}

	@Test
	public void packetDeliveredWhenTheDePacketizerThrowsIsNotSentAgain() throws Exception
	{
		final List<Integer> delivered = new ArrayList<Integer>();
		RTPDePacketizerWrapperPacketSorter sorter = sorter(delivered, true);
		RTPTrack track = new RTPTrack("trackID=1");
		try
		{
			sorter.handleRTPPacket(null, track, rtp(1), 0, 16);
			waitFor(delivered, 1);
			sorter.handleRTPPacket(null, track, rtp(2), 0, 16);
			waitFor(delivered, 2);
		}
		finally
		{
			sorter.shutdown(track);
		}
		synchronized (delivered)
		{
			// Packet 1 exactly once despite the exception, then 2.
			assertEquals(Arrays.asList(1, 2), delivered);
		}
	}

	@Test
	public void duplicatePacketDoesNotLetLaterPacketsSkipTheJitterDelay() throws Exception
	{
		final List<Integer> delivered = new ArrayList<Integer>();
		RTPDePacketizerWrapperPacketSorter sorter = sorter(delivered, false);
		RTPTrack track = new RTPTrack("trackID=1");
		try
		{
			sorter.handleRTPPacket(null, track, rtp(1), 0, 16);
			sorter.handleRTPPacket(null, track, rtp(1), 0, 16);
			waitFor(delivered, 1);
			// Timed from the send of packet 2, after packet 1 has come out.
			long start = System.currentTimeMillis();
			sorter.handleRTPPacket(null, track, rtp(2), 0, 16);
			waitFor(delivered, 2);
			// the next packet is still held for the 500 ms jitter delay
			assertTrue(System.currentTimeMillis() - start >= 400);
		}
		finally
		{
			sorter.shutdown(track);
		}
	}
}
