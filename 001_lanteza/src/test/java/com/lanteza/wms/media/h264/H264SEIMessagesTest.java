/*
 * Tests reading SEI messages out of an FLV H.264 video packet and writing a changed list back.
 * extractSEIMessages parses the length-prefixed NAL units that follow the FLV video header. The
 * result records whether it was changed, and injectSEIMessages rewrites the packet data with the
 * SEI NAL unit rebuilt.
 */
package com.lanteza.wms.media.h264;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.lanteza.wms.amf.AMFPacket;

public class H264SEIMessagesTest
{
	// FLV video header, an SEI NAL unit (user data unregistered, payload type 5, 3 bytes), an IDR slice
	private static AMFPacket packet()
	{
		AMFPacket packet = new AMFPacket();
		packet.setDataBuffer(new byte[]{0x17, 1, 0, 0, 0,
			0, 0, 0, 7, 0x06, 0x05, 0x03, 0x0A, 0x0B, 0x0C, (byte)0x80,
			0, 0, 0, 3, 0x65, 0x11, 0x22});
		return packet;
	}

	@Test
	public void messageChangedAndPutBack()
	{
		// the live receiver's path: listeners see the messages, a changed list goes back into the packet
		AMFPacket packet = packet();
		H264SEIMessages sei = H264SEIMessages.extractSEIMessages(packet, 4);
		// Reading alone leaves the list unmodified, so a packet nobody changed can be passed on as
		// it is.
		assertFalse(sei.isModified());

		sei.addMessage(new H264SEIMessages.H264SEIMessage(4, new byte[]{0, 0, 1}));
		assertTrue(sei.isModified());
		// The SEI NAL length grows from 7 to 13. The new message adds two bytes for its type 4 and
		// size 3, plus its payload escaped from 0 0 1 to 0 0 3 1. The size counts the unescaped
		// payload, and the trailing 0x80 stays last.
		sei.injectSEIMessages(packet, 4);

		// one SEI NAL unit: the message read from the packet, then the added one (escaped), then the slice as it was
		assertArrayEquals(new byte[]{0x17, 1, 0, 0, 0,
			0, 0, 0, 13, 0x06, 0x05, 0x03, 0x0A, 0x0B, 0x0C, 0x04, 0x03, 0, 0, 0x03, 0x01, (byte)0x80,
			0, 0, 0, 3, 0x65, 0x11, 0x22}, packet.getData());
	}

	@Test
	public void packetWithoutSEI()
	{
		AMFPacket packet = new AMFPacket();
		packet.setDataBuffer(new byte[]{0x27, 1, 0, 0, 0, 0, 0, 0, 2, 0x41, 0x01});
		// A packet whose only NAL unit is not SEI gives null rather than an empty list.
		assertNull(H264SEIMessages.extractSEIMessages(packet, 4));
	}
}
