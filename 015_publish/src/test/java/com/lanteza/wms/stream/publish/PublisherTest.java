/*
 * Walks a Publisher through its life on a test app: publish under a name, rename by publishing
 * again, unpublish with null, then close, checking the stream map at each step.
 */
package com.lanteza.wms.stream.publish;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveTestApp;
import com.lanteza.wms.stream.live.MediaStreamLive;

import org.junit.Test;

public class PublisherTest
{
	@Test
	public void publisherPublishesAStreamOfTheAppStreamTypeUnderItsName()
	{
		LiveTestApp app = new LiveTestApp();
		Publisher publisher = Publisher.createInstance(app.appInstance);

		publisher.publish("server");
		IMediaStream stream = publisher.getStream();
		assertTrue(stream instanceof MediaStreamLive);
		assertTrue(stream.isOpen());
		assertSame(stream, app.streams.getStream("server"));

		// Publishing again reuses the same stream object; only the name binding moves.
		publisher.publish("renamed");
		assertNull(app.streams.getStream("server"));
		assertSame(stream, app.streams.getStream("renamed"));

		publisher.publish(null);
		assertNull(app.streams.getStream("renamed"));

		// close removes the stream from the map altogether, not just its name.
		publisher.close();
		assertFalse(app.streams.getStreams().contains(stream));
		assertNull(publisher.getStream());
	}
}
