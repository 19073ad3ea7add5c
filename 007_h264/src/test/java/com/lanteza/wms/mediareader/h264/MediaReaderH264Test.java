/*
 * Writes a file holding a single 16-byte ftyp atom, opens it through MediaReaderH264 with a proxy
 * for the stream, and checks the length and file pointer the reader leaves behind.
 */
package com.lanteza.wms.mediareader.h264;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.media.TestFileReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.live.LiveTestApp;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * MP4 reading stops at the first atom header: QTUtils.readAtomHeader decodes the atom type with a hidden charset name.
 * The test opens a file of one atom with a file reader it names (the reader's own class is a hidden string too) and
 * asserts the reading done before that stop; the sample tables behind it are covered by H264CursorTest and QTMediaContainerTest.
 */
public class MediaReaderH264Test
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void openingStopsAtTheFirstAtomHeader() throws Exception
	{
		FileOutputStream out = new FileOutputStream(new File(folder.getRoot(), "a.mp4"));
		// Size 16 is the 8-byte size and type header plus the brand isom and minor version 1.
		out.write(new byte[]{0, 0, 0, 16, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 0, 1});
		out.close();

		IMediaStream stream = (IMediaStream)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{IMediaStream.class}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				Class<?> type = method.getReturnType();
				// Every int result is 1, every boolean false and anything else null, so the reader
				// runs with no real stream.
				return type == int.class ? Integer.valueOf(1) : type == boolean.class ? Boolean.FALSE : null;
			}
		});
		MediaReaderH264 reader = new MediaReaderH264();
		// Set before init and open, so that class is in place when the file is opened.
		reader.randomAccessReaderClass = TestFileReader.class.getName();
		MediaReaderItem item = new MediaReaderItem("mp4", MediaReaderH264.class.getName());
		item.setFileExtension("mp4");
		reader.setMediaReaderItem(item);
		reader.init(new LiveTestApp().appInstance, stream, "a", folder.getRoot().getPath(), "a");
		reader.open(folder.getRoot().getPath(), "a");

		// the file opened and the first atom header's size and type read
		assertEquals(16, reader.getLength());
		// 8 is just past the size and type fields, so none of the payload was read.
		assertEquals(8, reader.metaFileStream.getFilePointer());
	}
}
