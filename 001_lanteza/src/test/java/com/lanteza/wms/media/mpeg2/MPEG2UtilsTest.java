/*
 * Checks that MPEG2Utils.formatPacket splits one RTP payload into frames at picture starts and
 * keeps a sequence header with the picture that follows it.
 */
package com.lanteza.wms.media.mpeg2;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import com.lanteza.util.PacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;

public class MPEG2UtilsTest
{
	@Test
	public void sequenceHeaderGoesWithTheFollowingPicture()
	{
		// I picture, P picture, sequence header (25 fps), P picture
		byte[] b = {
			0, 0, 1, 0, 0, 0x08, 0x55, 0x55, 0x55, 0x55, 0x55, 0x55,
			0, 0, 1, 0, 0, 0x10, 0x55, 0x55, 0x55, 0x55, 0x55, 0x55,
			0, 0, 1, (byte)0xB3, 0x14, 0, (byte)0xF0, 0x13,
			0, 0, 1, 0, 0, 0x10, 0x55, 0x55, 0x55, 0x55, 0x55, 0x55};
		RTPPacket packet = new RTPPacket();
		packet.addFragment(new PacketFragment(b, 0, b.length));

		// The two 12-byte pictures start at 0 and 12. The 8-byte sequence header at 24 joins the
		// last 12-byte picture into one 20-byte frame, for 3 frames in all.
		List<RTPPacket> frames = MPEG2Utils.formatPacket(packet, 0);
		assertEquals(3, frames.size());
		assertEquals(0, frames.get(0).getFirstFragment().getOffset());
		assertEquals(12, frames.get(0).getSize());
		assertEquals(12, frames.get(1).getFirstFragment().getOffset());
		assertEquals(12, frames.get(1).getSize());
		assertEquals(24, frames.get(2).getFirstFragment().getOffset());
		assertEquals(20, frames.get(2).getSize());
	}
}
