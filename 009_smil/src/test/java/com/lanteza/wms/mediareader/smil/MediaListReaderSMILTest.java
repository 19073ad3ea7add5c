/*
 * Writes a short SMIL list to a temporary folder, opens it with MediaListReaderSMIL under a chosen
 * length limit, and uses the file pointer to tell how much was read: all of it under the class's
 * own limit, nothing when the list is longer than the limit.
 */
package com.lanteza.wms.mediareader.smil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.media.TestFileReader;
import com.lanteza.wms.stream.live.LiveTestApp;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A SMIL list of two renditions. The reader's own file reader class is a hidden string (the test names its own), and
 * so is the XPath expression that finds the renditions: the list is read and parsed, then stops there with no segments.
 */
public class MediaListReaderSMILTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * All ASCII, so SMIL.length() equals its UTF-8 byte count, which the file pointer checks
	 * compare against.
	 */
	private static final String SMIL = "<smil><body><switch>"
		+ "<video src=\"mp4:a_400.mp4\" system-bitrate=\"400000\"/>"
		+ "<video src=\"mp4:a_800.mp4\" system-bitrate=\"800000\"/>"
		+ "</switch></body></smil>";

	private MediaListReaderSMIL reader(long maxFileLength) throws Exception
	{
		FileOutputStream out = new FileOutputStream(new File(folder.getRoot(), "a.smil"));
		out.write(SMIL.getBytes("UTF-8"));
		out.close();

		MediaListReaderSMIL reader = new MediaListReaderSMIL();
		reader.randomAccessReaderClass = TestFileReader.class.getName();
		// Set before init and open, so the limit is in place when the file is read.
		reader.maxFileLength = maxFileLength;
		reader.init(new LiveTestApp().appInstance, null, folder.getRoot().getPath(), "a.smil", "a", null);
		reader.open("a", null);
		return reader;
	}

	@Test
	public void listIsReadWholeThenStopsAtTheHiddenExpression() throws Exception
	{
		MediaListReaderSMIL reader = reader(MediaListReaderSMIL.MAXFILELENGTH);
		assertTrue(reader.isOpen());
		assertEquals(SMIL.length(), reader.fileStream.getFilePointer());
		reader.close();
	}

	@Test
	public void aListLongerThanTheLimitIsNotRead() throws Exception
	{
		// One byte below the list's length, the largest limit it still exceeds.
		MediaListReaderSMIL reader = reader(SMIL.length() - 1);
		assertEquals(0, reader.fileStream.getFilePointer());
		reader.close();
	}
}
