/*
 * Checks that DirectRandomAccessWriter.init takes its output path from the stream's write-side
 * file. The proxy stream hands out different files for read and write, so the asserted path shows
 * which lookup init used.
 */
package com.lanteza.io;

import static org.junit.Assert.*;

import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Test;

public class DirectRandomAccessWriterTest
{
	@Test
	public void initResolvesTheFileForWriting()
	{
		final File readFile = new File("content", "rec.flv");
		final File writeFile = new File("recordings", "rec.flv");
		// Both files are named rec.flv but sit in different folders, so only the folder tells the
		// two lookups apart.
		IMediaStream stream = (IMediaStream)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{IMediaStream.class}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				if (method.getName().equals("getStreamFileForWrite"))
					return writeFile;
				if (method.getName().equals("getStreamFileForRead"))
					return readFile;
				return null;
			}
		});

		DirectRandomAccessWriter writer = new DirectRandomAccessWriter();
		writer.init(null, stream, "", "rec", "flv");
		assertEquals(writeFile.getAbsolutePath(), writer.getPath());
	}
}
