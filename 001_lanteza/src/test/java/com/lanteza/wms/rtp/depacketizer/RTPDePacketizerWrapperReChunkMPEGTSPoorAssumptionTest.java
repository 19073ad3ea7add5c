package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.assertArrayEquals;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class RTPDePacketizerWrapperReChunkMPEGTSPoorAssumptionTest
{
	// transport stream chunks of 188 bytes with the given continuity counters, cut to len bytes
	private static byte[] ts(int len, int... counters)
	{
		byte[] b = new byte[len];
		for (int i = 0; i < counters.length; i++)
		{
			b[i * 188] = 0x47;
			b[i * 188 + 3] = (byte)counters[i];
		}
		return b;
	}

	@Test
	public void startPacketAfterLostContinuityIsNotMixedWithTheOldPartialChunk()
	{
		final List<byte[]> delivered = new ArrayList<byte[]>();
		IRTPDePacketizer dePacketizer = (IRTPDePacketizer) Proxy.newProxyInstance(IRTPDePacketizer.class.getClassLoader(), new Class<?>[] { IRTPDePacketizer.class }, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				if (method.getName().equals("handleRTPPacket"))
					delivered.add(Arrays.copyOfRange((byte[]) args[2], (Integer) args[3], (Integer) args[3] + (Integer) args[4]));
				return null;
			}
		});
		RTPDePacketizerWrapperReChunkMPEGTSPoorAssumption reChunk = new RTPDePacketizerWrapperReChunkMPEGTSPoorAssumption();
		reChunk.setDePacketizer(dePacketizer);

		// a whole chunk and the start of the next, then only new start packets that do not follow on
		reChunk.handleRTPPacket(null, null, ts(288, 0, 1), 0, 288);
		byte[] start = ts(376, 7, 8);
		for (int i = 0; i < 41; i++)
			reChunk.handleRTPPacket(null, null, start, 0, start.length);

		assertArrayEquals(start, delivered.get(1));
	}
}
