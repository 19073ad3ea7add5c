/*
 * Checks that ID3V2FrameSynchronizedText reads every descriptor, including one that ends exactly
 * at the frame end. After the encoding byte, the language and two format bytes, each descriptor is
 * zero-ended text plus a 4-byte timecode: 0x3e8 = 1000 for la and 0x7d0 = 2000 for lb.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

public class ID3V2FrameSynchronizedTextTest
{
	@Test
	public void lastDescriptorEndingAtTheFrameEndIsRead()
	{
		byte[] body = { 0, 'e', 'n', 'g', 2, 1, 'l', 'a', 0, 0, 0, 0x03, (byte)0xe8, 'l', 'b', 0, 0, 0, 0x07, (byte)0xd0 };

		ID3V2FrameSynchronizedText frame = new ID3V2FrameSynchronizedText("SYLT", 0);
		frame.deserializeBody(body, 0, body.length);

		List<ID3V2FrameSynchronizedTextDescriptor> descriptors = frame.getContentDescriptors();
		assertEquals(2, descriptors.size());
		assertEquals("la", descriptors.get(0).getValue());
		assertEquals(1000, descriptors.get(0).getTimecode());
		assertEquals("lb", descriptors.get(1).getValue());
		assertEquals(2000, descriptors.get(1).getTimecode());
	}
}
