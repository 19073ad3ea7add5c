/*
 * Checks that a client-less stream of type "live" is built as a live stream whose player points
 * back to it and whose metadata comes from a LiveReceiver. Once named, the stream is found under
 * that name. A second stream playing the same name leaves the name bound to the publisher. An
 * unknown type yields null from the factory.
 */
package com.lanteza.wms.stream.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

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
		// Playing the name does not take it over: the map still returns the publishing stream.
		assertSame(publishStream, app.streams.getStream("camera"));
	}

	@Test
	public void unknownStreamTypeMakesNoStream()
	{
		LiveTestApp app = new LiveTestApp();
		assertNull(MediaStreamFactory.createStream("nosuchtype", app.streams, 3));
	}
}
