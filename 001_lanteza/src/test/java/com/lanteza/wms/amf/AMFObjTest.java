/*
 * Builds a 300-byte message chunk by chunk in AMFObj's byte container, and takes the chunks once
 * the container reports full. It then rebuilds the body from those chunks with AMFPacket.addData
 * and checks that the bytes and the count of missing bytes match.
 */
package com.lanteza.wms.amf;

import static org.junit.Assert.*;

import java.util.List;

import org.junit.Test;

public class AMFObjTest
{
	@Test
	public void messageReassembledFromChunks()
	{
		byte[] body = new byte[300];
		for (int i = 0; i < body.length; i++)
			body[i] = (byte) i;

		AMFObj obj = new AMFObj(4, 0);
		obj.setSize(body.length);
		obj.setType(9);
		obj.clearByteContainer();
		int chunkSize = 128;
		List<AMFObjChunk> chunks = null;
		// 300 bytes at a chunk size of 128 arrive as 128, 128 and 44, so the container is full
		// only after the third add.
		for (int pos = 0; pos < body.length; pos += chunkSize)
		{
			int len = Math.min(chunkSize, body.length - pos);
			obj.addChunk(body, pos, len);
			obj.incByteContainerLevel(len);
			if (obj.isByteContainerFull())
			{
				// The chunks are taken before clearByteContainer, which empties the list. The
				// asserts after the loop show it empty.
				chunks = obj.getChunks();
				obj.clearByteContainer();
			}
		}
		assertNotNull(chunks);
		assertEquals(3, chunks.size());
		assertTrue(obj.isByteContainerEmpty());
		assertTrue(obj.getChunks().isEmpty());

		AMFPacket packet = new AMFPacket(obj.getType(), 1, obj.getSize());
		int missing = -1;
		for (AMFObjChunk chunk : chunks)
			missing = packet.addData(chunk.buffer, chunk.offset, chunk.len);
		assertEquals(0, missing);
		assertArrayEquals(body, packet.getData());
		// The body was filled with (byte) i, so its first two bytes are 0 and 1.
		assertEquals(0, packet.getFirstByte());
		assertEquals(1, packet.getSecondByte());
	}
}
