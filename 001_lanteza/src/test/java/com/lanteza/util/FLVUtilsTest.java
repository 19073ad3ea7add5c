/*
 * Reads a small FLV file through FLVUtils from a stream that returns at most two bytes per read.
 * readHeader and readChunk therefore have to keep reading until each field is filled. Once the
 * data runs out, readChunk is expected to return null.
 */
package com.lanteza.util;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFPacket;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

public class FLVUtilsTest
{
	// hands out at most two bytes a call, as a network stream may
	private static InputStream trickle(byte[] bytes)
	{
		return new FilterInputStream(new ByteArrayInputStream(bytes))
		{
			public int read(byte[] b, int off, int len) throws IOException
			{
				return super.read(b, off, Math.min(len, 2));
			}
		};
	}

	@Test
	public void readsHeaderAndChunksFromShortReads()
	{
		// The header and the first previous-tag size take 13 bytes. Each tag then has a type, a
		// 3-byte size, a 3-byte timestamp (bytes 0, 1, 2 give 0x102), an extended timestamp byte,
		// a 3-byte stream id, the data and a trailing size (16 = 11 + 5, 12 = 11 + 1).
		byte[] file = {
			'F', 'L', 'V', 1, 5, 0, 0, 0, 9, 0, 0, 0, 0,
			9, 0, 0, 5, 0, 1, 2, 0, 0, 0, 0, 0x17, 1, 2, 3, 4, 0, 0, 0, 16,
			8, 0, 0, 1, 0, 1, 3, 0, 0, 0, 0, (byte)0xAF, 0, 0, 0, 12,
		};
		InputStream in = trickle(file);
		assertTrue(FLVUtils.readHeader(in));

		AMFPacket video = FLVUtils.readChunk(in);
		assertEquals(9, video.getType());
		assertEquals(0x102, video.getTimecode());
		assertArrayEquals(new byte[]{0x17, 1, 2, 3, 4}, video.getData());

		AMFPacket audio = FLVUtils.readChunk(in);
		assertEquals(8, audio.getType());
		assertEquals(0x103, audio.getTimecode());
		assertArrayEquals(new byte[]{(byte)0xAF}, audio.getData());
		assertNull(FLVUtils.readChunk(in));
	}
}
