package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import static com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoTSPacketizerTest.avcConfig;
import static com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoTSPacketizerTest.packet;

import com.lanteza.wms.amf.AMFPacket;

import org.junit.Test;

public class LiveStreamPacketizerSanJoseTest
{
	// baseline SPS, 320x240, level 3.0, 25 fps
	static final byte[] SPS = { 0x67, 0x42, (byte) 0xC0, 0x1E, (byte) 0xDA, 0x05, 0x07, (byte) 0xE8, 0x40, 0, 0, 0, 0x40, 0, 0, 0x0C, (byte) 0xB0 };

	static AMFPacket videoFrame(long timecode, boolean key)
	{
		byte[] body = new byte[5 + 4 + 20];
		body[0] = (byte) (key ? 0x17 : 0x27);
		body[1] = 1;
		body[8] = 20;
		body[9] = (byte) (key ? 0x65 : 0x41);
		return packet(9, timecode, body);
	}

	static AMFPacket audioFrame(long timecode)
	{
		byte[] body = new byte[2 + 30];
		body[0] = (byte) 0xAF;
		body[1] = 1;
		return packet(8, timecode, body);
	}

	private static SanJosePacketHandler handler(LiveStreamPacketizerSanJose packetizer)
	{
		// the bootstrap names the movie by the title that init() takes from the stream name
		packetizer.setTitleStr("live");
		SanJosePacketHandler handler = new SanJosePacketHandler();
		handler.setChunkWriter(packetizer);
		handler.setChunkDurationTarget(2000);
		handler.setChunkDurationTolerance(500);
		return handler;
	}

	@Test
	public void fragmentsAreCutOnKeyFramesAfterTheTargetDuration()
	{
		LiveStreamPacketizerSanJose packetizer = new LiveStreamPacketizerSanJose();
		SanJosePacketHandler handler = handler(packetizer);
		handler.handlePacket(null, avcConfig(SPS));
		handler.handlePacket(null, packet(8, 0, new byte[] { (byte) 0xAF, 0, 0x12, 0x10 }));
		for (long t = 0; t <= 4000; t += 40)
		{
			handler.handlePacket(null, videoFrame(t, t % 1000 == 0));
			handler.handlePacket(null, audioFrame(t + 5));
		}

		LiveStreamPacketizerSanJoseChunk first = packetizer.getChunkByIndex(1);
		assertNotNull(first);
		assertEquals(0, first.getStartTimecode());
		// the key frame at 1000 ms is short of the target less the tolerance
		assertEquals(2000, first.getDuration());
		// the fragment bytes stop at the hidden box name in LiveStreamPacketizerSanJose.startChunk

		LiveStreamPacketizerSanJoseChunk second = packetizer.getChunkByIndex(2);
		assertEquals(2000, second.getStartTimecode());
		assertEquals(2000, second.getDuration());
		// the fragment starting at 4000 ms is still open
		assertNull(packetizer.getChunkByIndex(3));
		// the live bootstrap is an update: after size, box type (hidden, no bytes), version and flags, and bootstrap version,
		// its flags byte holds live 0x20 and update 0x10
		assertEquals(0x30, packetizer.getABSTFullData()[4 + 4 + 4] & 0xff);
	}

	@Test
	public void nothingIsWrittenBeforeTheFirstKeyFrame()
	{
		LiveStreamPacketizerSanJose packetizer = new LiveStreamPacketizerSanJose();
		SanJosePacketHandler handler = handler(packetizer);
		handler.handlePacket(null, avcConfig(SPS));
		handler.handlePacket(null, packet(8, 0, new byte[] { (byte) 0xAF, 0, 0x12, 0x10 }));
		handler.handlePacket(null, videoFrame(0, false));
		handler.handlePacket(null, audioFrame(10));
		for (long t = 40; t <= 2600; t += 40)
			handler.handlePacket(null, videoFrame(t, t == 200 || t == 2600));

		LiveStreamPacketizerSanJoseChunk first = packetizer.getChunkByIndex(1);
		assertEquals(200, first.getStartTimecode());
		assertEquals(2400, first.getDuration());
	}

	@Test
	public void audioOnlyStreamsAreCutByDuration()
	{
		LiveStreamPacketizerSanJose packetizer = new LiveStreamPacketizerSanJose();
		SanJosePacketHandler handler = handler(packetizer);
		// no video: the handler waits for the codec wait time before it starts
		handler.setWaitForCodecTime(100);
		handler.handlePacket(null, packet(8, 0, new byte[] { (byte) 0xAF, 0, 0x12, 0x10 }));
		for (long t = 0; t <= 4200; t += 23)
			handler.handlePacket(null, audioFrame(t));

		LiveStreamPacketizerSanJoseChunk first = packetizer.getChunkByIndex(1);
		assertEquals(LiveStreamPacketizerSanJose.STREAMMODE_AAC, first.getStreamMode());
		assertEquals(0, first.getStartTimecode());
		assertEquals(2001, first.getDuration());
	}
}
