package com.lanteza.wms.stream.publish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamNotify;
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
		final IMediaStream published = stream.getPublisher().getStream();
		assertSame(published, app.streams.getStream("channel"));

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
		// the play thread marks itself stopped before it closes its publisher, so closeAndWait
		// can return first: wait for the publisher's stream to be destroyed
		final CountDownLatch destroyed = new CountDownLatch(1);
		app.streams.addMediaStreamListener(new IMediaStreamNotify()
		{
			public void onMediaStreamCreate(IMediaStream stream)
			{
			}

			public void onMediaStreamDestroy(IMediaStream stream)
			{
				if (stream == published)
					destroyed.countDown();
			}
		});

		assertTrue(stream.play("camera", -2, -1, true));
		assertTrue(started.await(30, TimeUnit.SECONDS));
		assertEquals("camera", startedItem[0].getName());
		assertEquals(0, startedItem[0].getIndex());

		stream.closeAndWait();
		assertTrue(destroyed.await(30, TimeUnit.SECONDS));
		assertNull(app.streams.getStream("channel"));
	}

	@Test
	public void playingAnIndexOfAnEmptyPlaylistStartsNothing()
	{
		LiveTestApp app = new LiveTestApp();
		Stream stream = Stream.createInstance(app.appInstance, "channel");
		stream.play(0);
		assertNull(stream.getCurrentItem());
		stream.getPublisher().close();
	}

	@Test
	public void itemWithAStartButNoMediaReaderStopsInsteadOfStallingTheStream() throws Exception
	{
		LiveTestApp app = new LiveTestApp();
		Stream stream = Stream.createInstance(app.appInstance, "channel");
		final CountDownLatch stopped = new CountDownLatch(1);
		stream.addListener(new IStreamActionNotify()
		{
			public void onPlaylistItemStart(Stream stream, PlaylistItem item)
			{
			}

			public void onPlaylistItemStop(Stream stream, PlaylistItem item)
			{
				stopped.countDown();
			}
		});

		// no media reader is configured, so the item's file can't be read
		assertTrue(stream.play("clip", 5, -1, true));
		assertTrue(stopped.await(5, TimeUnit.SECONDS));
		stream.closeAndWait();
	}
}
