/*
 * Runs a file stream through setName on its stream with an mp3 extension and checks the playlist
 * that its MediaStreamFilePlay builds: times in ms, a transition of 0 appending to the same
 * player, and a transition of 1 starting a new list. It then asks MediaReaderFactory for the
 * reader of that extension.
 */
package com.lanteza.wms.stream.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.live.LiveTestApp;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.vhost.StreamItem;

import org.junit.Test;

// Reading the file stops in the media readers: their random access reader class and the property
// that names it are hidden strings. This test covers the file stream up to its reader.
public class MediaStreamFilePlayTest
{
	/**
	 * The class name registered for mp3 here, which the factory is expected to create.
	 */
	private static final String MP3_READER = "com.lanteza.wms.mediareader.mp3.MediaReaderMP3";

	@Test
	public void fileStreamBuildsItsPlaylistAndGetsItsReaderByExtension()
	{
		LiveTestApp app = new LiveTestApp();
		// The default stream type uses MediaStreamFilePlay as its player, so the stream built from
		// it plays files.
		app.streamTypes.getStreamDefs().put("default", new StreamItem("default", MediaStreamLive.class.getName(), MediaStreamFilePlay.class.getName()));
		MediaReaderItem readerItem = new MediaReaderItem("mp3", MP3_READER);
		readerItem.setFileExtension("mp3");
		app.mediaReaders.getMediaReaderDefs().put("mp3", readerItem);

		IMediaStream stream = app.streams.getStreamClientless(1, "default");
		stream.setOpen(true);
		stream.setPlay(true);
		// Start 2.5 s and length 4 s, with a transition of 1, which always starts a new playlist.
		stream.setName("clip", null, "mp3", "", 2.5, 4, 1);

		MediaStreamFilePlay player = (MediaStreamFilePlay) stream.getPlayer();
		assertTrue(player.play());
		// node is kept from the first playlist and is used again below, after that playlist has
		// been replaced.
		PlaylistNode node = player.playlist.get(0);
		assertEquals("clip", node.getName());
		assertEquals(2500.0, node.getPlayStart(), 0.0);
		assertEquals(4000.0, node.getPlayLen(), 0.0);

		PlaylistPlayer playlistPlayer = player.playlistPlayer;
		// A transition of 0 appends: the player stays the same object, and the -1 length is kept
		// as -1 instead of being scaled.
		stream.setName("trailer", null, "mp3", "", 0, -1, 0);
		assertSame(playlistPlayer, player.playlistPlayer);
		assertEquals(2, player.playlist.size());
		assertEquals(-1.0, player.playlist.get(1).getPlayLen(), 0.0);

		// A transition of 1 drops both earlier nodes and leaves a new list of one.
		stream.setName("other", null, "mp3", "", 0, -1, 1);
		assertEquals(1, player.playlist.size());

		// The lookup passes "MP3" while the item was registered as "mp3", so the test expects the
		// factory to find it despite the different case; an unknown extension gives null.
		IMediaReader reader = MediaReaderFactory.getInstance(app.appInstance, app.mediaReaders, node.getStreamExt().toUpperCase());
		assertEquals(MP3_READER, reader.getClass().getName());
		assertNull(MediaReaderFactory.getInstance(app.appInstance, app.mediaReaders, "nosuchext"));
	}
}
