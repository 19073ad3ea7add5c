/*
 * Writes a ten-frame MP3 into a temporary folder and registers the Cupertino MP3 reader under the
 * mp3 extension. It points the fake application's stream storage path at that folder, initializes
 * the application context, then asks the session for the file's index. The test checks the index
 * type, checks that a second request with the same arguments returns the same object, and checks
 * that the created reader was passed to notifyMediaReaderCreate.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.httpstreamer.cupertinostreaming.CupertinoTestApp;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HTTPStreamerCupertinoIndexFileTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final CupertinoTestApp app = new CupertinoTestApp();
	private final HTTPStreamerApplicationContextCupertinoStreamer appContext = new HTTPStreamerApplicationContextCupertinoStreamer();
	private final HTTPStreamerSessionCupertino session = new HTTPStreamerSessionCupertino();

	/** The index a session makes for a small MP3 file in the content folder, read by the Cupertino MP3 reader. */
	private IHTTPStreamerCupertinoIndex index() throws IOException
	{
		// ten MPEG-1 layer III frames, 128 kbps, 44.1 kHz
		byte[] frames = new byte[10 * 417];
		// Each frame is 417 bytes. That is 144 × 128000 / 44100 rounded down, the size of an
		// unpadded frame at this rate. Only the four header bytes of each frame are set; the rest
		// stay zero.
		for (int p = 0; p < frames.length; p += 417)
		{
			frames[p] = (byte) 0xFF;
			frames[p + 1] = (byte) 0xFB;
			frames[p + 2] = (byte) 0x90;
			frames[p + 3] = (byte) 0x64;
		}
		FileOutputStream out = new FileOutputStream(new File(folder.getRoot(), "sample.mp3"));
		out.write(frames);
		out.close();

		MediaReaderList readers = new MediaReaderList();
		MediaReaderItem mp3 = new MediaReaderItem("mp3", MediaReaderMP3Cupertino.class.getName());
		mp3.setFileExtension("mp3");
		readers.getMediaReaderDefs().put("mp3", mp3);
		// Both answers must be in place before init runs, because the proxies read the answers map
		// at call time.
		app.answers.put("getMediaReaders", readers);
		app.answers.put("getStreamStoragePath", folder.getRoot().getPath());

		appContext.init(app.appInstance, new HTTPStreamerItem("cupertinostreaming", null));
		return session.getIndex(appContext, session, "sample.mp3", "mp3", "sample", 0, -1);
	}

	@Test
	public void sessionIndexesTheFileWithItsReader() throws IOException
	{
		IHTTPStreamerCupertinoIndex index = index();

		assertTrue(index instanceof HTTPStreamerCupertinoIndexFile);
		// The same arguments return the identical object, so the session caches the index rather
		// than rebuilding it.
		assertSame(index, session.getIndex(appContext, session, "sample.mp3", "mp3", "sample", 0, -1));
		// calls holds the first argument of the latest notifyMediaReaderCreate call, which is the
		// reader the index created.
		assertTrue(app.calls.get("notifyMediaReaderCreate") instanceof MediaReaderMP3Cupertino);
	}
}
