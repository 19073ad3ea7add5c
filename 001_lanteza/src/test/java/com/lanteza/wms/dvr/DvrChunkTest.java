/*
 * Checks that two DvrChunks built with the same times, bitrate, bytes and encryption holder are
 * equal and hash alike. As a result, a HashSet holding one of them finds the other.
 */
package com.lanteza.wms.dvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class DvrChunkTest
{
	private static DvrChunk chunk(DvrEncryptionInfoHolder encrypts)
	{
		DvrChunk chunk = new DvrChunk();
		chunk.setDvrStart(4000);
		chunk.setDuration(2000);
		chunk.setPacketStart(54000);
		chunk.setBitrate(800000);
		chunk.setBytes(new byte[] {1, 2, 3});
		chunk.setEncrypts(encrypts);
		return chunk;
	}

	@Test
	public void equalChunksAreFoundInAHashSet()
	{
		// Both chunks share this one holder, so the check does not depend on how separate holders
		// compare.
		DvrEncryptionInfoHolder encrypts = new DvrEncryptionInfoHolder();
		DvrChunk first = chunk(encrypts);
		DvrChunk second = chunk(encrypts);
		Set<DvrChunk> chunks = new HashSet<DvrChunk>();
		chunks.add(first);

		assertEquals(first, second);
		assertEquals(first.hashCode(), second.hashCode());
		assertTrue(chunks.contains(second));
	}
}
