package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.util.PacketFragment;
import com.lanteza.wms.rtp.model.RTPTrack;

import org.junit.Test;

public class RTPPacketTest
{
	@Test
	public void repairedH264PacketKeepsOnlyTheFragmentsBytes() throws Exception
	{
		RecordingStream recorder = new RecordingStream();
		RTPTrack track = recorder.videoTrack();

		// a length that wraps a start-code IDR slice, in a buffer with four bytes left over behind the fragment
		byte[] buffer = {0, 0, 0, 10, 0, 0, 0, 1, 0x65, (byte)0x88, 1, 2, 3, 4, 9, 9, 9, 9};
		RTPPacket packet = new RTPPacket();
		packet.addFragment(new PacketFragment(buffer, 0, 14));
		packet.write(track, 0);

		assertEquals(1, recorder.packets.size());
		assertArrayEquals(new byte[]{0x17, 1, 0, 0, 0, 0, 0, 0, 6, 0x65, (byte)0x88, 1, 2, 3, 4}, recorder.packets.get(0).toByteArray());
	}
}
