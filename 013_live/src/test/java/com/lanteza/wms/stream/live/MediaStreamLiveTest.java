/*
 * Checks how stream types build live streams and their players, how streams are looked up by name,
 * and that a play stream can switch from one stream to another. KeyFrameStream supplies streams
 * without a metadata provider, each holding a fixed list of video key frames for the live player
 * to send.
 */
package com.lanteza.wms.stream.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamFactory;
import com.lanteza.wms.vhost.StreamItem;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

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
		// All four come from the live stream type as configured in LiveTestApp.
		assertTrue(publishStream.getMetaDataProvider() instanceof LiveReceiver);

		publishStream.setName("camera");
		assertSame(publishStream, app.streams.getStream("camera"));

		IMediaStream playStream = app.streams.getStreamClientless(2, "live");
		playStream.setOpen(true);
		playStream.setPlay(true);
		playStream.setName("camera");
		assertTrue(playStream.getPlayer().play());
		// A play stream named camera does not replace the publisher in the name lookup.
		assertSame(publishStream, app.streams.getStream("camera"));
	}

	@Test
	public void unknownStreamTypeMakesNoStream()
	{
		LiveTestApp app = new LiveTestApp();
		// An unknown type yields null rather than throwing.
		assertNull(MediaStreamFactory.createStream("nosuchtype", app.streams, 3));
	}

	@Test
	public void switchOntoAStreamWithoutMetadataProviderPlaysIt()
	{
		LiveTestApp app = new LiveTestApp();
		// Plain streams use KeyFrameStream with the live player, so a and b are streams of another
		// type than the live play stream.
		app.streamTypes.getStreamDefs().put("plain", new StreamItem("plain", KeyFrameStream.class.getName(), MediaStreamLivePlay.class.getName()));
		app.streams.getStreamClientless(1, "plain").setName("a");
		app.streams.getStreamClientless(2, "plain").setName("b");
		((KeyFrameStream) app.streams.getStream("a")).addKeyFrames(1, 5);
		((KeyFrameStream) app.streams.getStream("b")).addKeyFrames(11, 4);

		IMediaStream playStream = app.streams.getStreamClientless(3, "live");
		Client client = new Client(app.vhost, 7);
		playStream.setClient(client);
		client.addPlayStreams(playStream);
		playStream.setOpen(true);
		playStream.setPlay(true);
		playStream.setName("a");
		// The switch is requested before play runs, so the single play call below sends a's frames
		// and then hands over to b.
		playStream.switchName("b", null, "", "", -2, -1, 1);

		long[] packetStats = new long[8];
		playStream.getPlayer().play(new ByteArrayOutputStream(), client.getRespAMFAudioObj(playStream), client.getRespAMFVideoObj(playStream), client.getRespAMFDataObj(playStream), packetStats);
		// "a" sends its frames at 0, 100 and 200 ms, then "b" takes over at its key frame at 300 ms
		assertEquals("b", playStream.getName());
		assertEquals(4, packetStats[3]);
	}

	// a stream that keeps key frames 100 ms apart and has no metadata provider
	public static class KeyFrameStream extends MediaStream
	{
		private final List<AMFPacket> packets = new ArrayList<AMFPacket>();

		void addKeyFrames(long firstSeq, int count)
		{
			for (int i = 0; i < count; i++)
			{
				// Type 9 is an RTMP video message, and the body byte 0x12 is an FLV video tag byte
				// for a key frame with codec id 2; a's sequence numbers are 1 to 5 and b's are 11
				// to 14, so they never overlap.
				AMFPacket packet = new AMFPacket(9, 1, 2, i * 100, i * 100);
				packet.addData(new byte[] { 0x12, 0 }, 0, 2);
				packet.setSeq(firstSeq + i);
				packets.add(packet);
			}
		}

		/**
		 * Returns the live list itself, so frames added after creation are what the player sees.
		 */
		public List<AMFPacket> getPlayPackets()
		{
			return packets;
		}

		public void publish()
		{
		}

		public void trim()
		{
		}

		public void resetNoLookup()
		{
		}

		/**
		 * Since play, publish, trim and resetNoLookup do nothing, the stream only serves its
		 * packet list.
		 */
		public boolean play()
		{
			return false;
		}
	}
}
