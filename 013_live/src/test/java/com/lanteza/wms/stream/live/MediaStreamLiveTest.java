package com.lanteza.wms.stream.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamFactory;

import org.junit.Test;

public class MediaStreamLiveTest
{
	@Test
	public void streamIsMadeByItsStreamTypeAndPlayedByName()
	{
		LiveTestApp app = new LiveTestApp();

		IMediaStream publishStream = app.streams.getStreamClientless(1, "live");
		assertTrue(publishStream instanceof MediaStreamLive);
		assertEquals("live", publishStream.getStreamType());
		assertTrue(publishStream.getPlayer() instanceof MediaStreamLivePlay);
		assertSame(publishStream, publishStream.getPlayer().getParent());
		assertTrue(publishStream.getMetaDataProvider() instanceof LiveReceiver);

		publishStream.setName("camera");
		assertSame(publishStream, app.streams.getStream("camera"));

		IMediaStream playStream = app.streams.getStreamClientless(2, "live");
		playStream.setOpen(true);
		playStream.setPlay(true);
		playStream.setName("camera");
		assertTrue(playStream.getPlayer().play());
		assertSame(publishStream, app.streams.getStream("camera"));
	}

	// Live packets stop at the licence: on the first packet LiveReceiver asks MediaStreamMap.addLicense,
	// which grabs nothing without a decoded licence (and the real ApplicationInstance); the warning it
	// then builds reads the hidden string table (fN of "" throws). Later packets are dropped quietly,
	// so no LivePlayer ever gets one.
	@Test
	public void publishedPacketsReachTheLiveReceiverAndStopAtTheLicence()
	{
		LiveTestApp app = new LiveTestApp();
		IMediaStream publishStream = app.streams.getStreamClientless(1, "live");
		publishStream.setName("camera");
		publishStream.startPublishing();

		byte[] keyFrame = { 0x17, 1, 0, 0, 0, 1, 2, 3 };
		try
		{
			sendVideo(publishStream, keyFrame, 40);
			fail("the licence step let the packet through");
		}
		catch (NumberFormatException e)
		{
		}
		sendVideo(publishStream, keyFrame, 80);

		LiveReceiver receiver = (LiveReceiver) publishStream.getMetaDataProvider();
		assertEquals(0, receiver.getPacketCount());
		assertEquals(0, publishStream.getPlayPackets().size());
	}

	private static void sendVideo(IMediaStream stream, byte[] frame, long timecode)
	{
		stream.setVideoTC(timecode, true);
		stream.setVideoSize(frame.length);
		stream.startVideoPacket();
		stream.addVideoData(frame, 0, frame.length);
	}

	@Test
	public void unknownStreamTypeMakesNoStream()
	{
		LiveTestApp app = new LiveTestApp();
		assertNull(MediaStreamFactory.createStream("nosuchtype", app.streams, 3));
	}
}
