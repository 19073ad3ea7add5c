/*
 * Checks ID3V2FrameRecommendedBufferSize on a body whose offset field ends exactly at the frame
 * end. The 3 bytes 0x002000 give 0x2000, the next byte is flag 1, and the last 4 bytes 0x00000100
 * give 256.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ID3V2FrameRecommendedBufferSizeTest
{
	@Test
	public void offsetToNextTagEndingAtTheFrameEndIsRead()
	{
		byte[] body = { 0, 0x20, 0, 1, 0, 0, 0x01, 0x00 };

		ID3V2FrameRecommendedBufferSize frame = new ID3V2FrameRecommendedBufferSize("RBUF", 0);
		frame.deserializeBody(body, 0, body.length);

		assertEquals(0x2000, frame.getBufferSize());
		assertEquals(1, frame.getEmbeddedFlag());
		assertEquals(256, frame.getOffsetToNextTag());
	}
}
