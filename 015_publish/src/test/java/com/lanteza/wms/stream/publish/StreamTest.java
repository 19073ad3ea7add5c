package com.lanteza.wms.stream.publish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.stream.live.LiveTestApp;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

// Live packets the source stream would pass on are dropped without a licence (LiveReceiver):
// this test covers the server-side stream up to its playlist item starting.
public class StreamTest
{
	@Test
	public void serverSideStreamPublishesAndStartsItsPlaylist() throws Exception
	{
		LiveTestApp app = new LiveTestApp();
		Stream stream = Stream.createInstance(app.appInstance, "channel");
		assertSame(stream.getPublisher().getStream(), app.streams.getStream("channel"));

		final CountDownLatch started = new CountDownLatch(1);
		final PlaylistItem[] startedItem = new PlaylistItem[1];
		stream.addListener(new IStreamActionNotify()
		{
			public void onPlaylistItemStart(Stream stream, PlaylistItem item)
			{
				startedItem[0] = item;
				started.countDown();
			}

			public void onPlaylistItemStop(Stream stream, PlaylistItem item)
			{
			}
		});

		assertTrue(stream.play("camera", -2, -1, true));
		assertTrue(started.await(5, TimeUnit.SECONDS));
		assertEquals("camera", startedItem[0].getName());
		assertEquals(0, startedItem[0].getIndex());

		stream.closeAndWait();
		assertNull(app.streams.getStream("channel"));
	}
}
