/*
 * Checks that the VP8 depacketizer joins one frame's packets into one video packet, marked key or
 * inter from the first packet's VP8 header.
 */
package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.wms.rtp.model.RTPTrack;

import org.junit.Test;

public class RTPDePacketizerVP8Test
{
	/**
	 * Byte 1 is payload type 96 with the marker bit (0xe0) on the last packet or without it
	 * (0x60); the timestamp goes big-endian into bytes 4 to 7; SSRC is 1.
	 */
	private static byte[] rtp(int seq, long timestamp, boolean isLast, int... payload)
	{
		byte[] b = new byte[12 + payload.length];
		b[0] = (byte)0x80;
		b[1] = (byte)(isLast ? 0xe0 : 0x60);
		b[2] = (byte)(seq >> 8);
		b[3] = (byte)seq;
		for (int i = 0; i < 4; i++)
			b[4 + i] = (byte)(timestamp >> (24 - 8 * i));
		b[11] = 1;
		for (int i = 0; i < payload.length; i++)
			b[12 + i] = (byte)payload[i];
		return b;
	}

	@Test
	public void keyFrameComesFromTheVP8HeaderOfItsFirstPacket() throws Exception
	{
		RecordingStream recorder = new RecordingStream();
		RTPTrack track = recorder.videoTrack();
		track.setWaitForFirstEnd(false);

		RTPDePacketizerVP8 dePacketizer = new RTPDePacketizerVP8();
		dePacketizer.init(null, null);
		dePacketizer.startup(track);

		// descriptors with X and a 7-bit picture ID; a key frame (VP8 header bit 0 clear) in two packets, then an inter frame
		byte[][] packets = {
			rtp(1, 0, false, 0x90, 0x80, 0x01, 0x50, 0x02, 0x00, 0x9d),
			rtp(2, 0, true, 0x80, 0x80, 0x01, 0x2a, 0x03),
			rtp(3, 3000, true, 0x90, 0x80, 0x02, 0x31, 0x04, 0x00),
		};
		for (byte[] packet : packets)
			dePacketizer.handleRTPPacket(null, track, packet, 0, packet.length);

		assertEquals(2, recorder.packets.size());
		// First byte: frame type in the high nibble (1 key, 2 inter), codec 8 low; then 1 and
		// three zeros; then payloads minus their three descriptor bytes, 0x50 (bit 0 clear, key)
		// first.
		assertArrayEquals(new byte[]{0x18, 1, 0, 0, 0, 0x50, 0x02, 0x00, (byte)0x9d, 0x2a, 0x03}, recorder.packets.get(0).toByteArray());
		assertArrayEquals(new byte[]{0x28, 1, 0, 0, 0, 0x31, 0x04, 0x00}, recorder.packets.get(1).toByteArray());
	}
}
