/*
 * Writes one chunk file of a DVR file system under one lock. open creates or truncates the file
 * and replaces any stream still open, write passes bytes straight through, and close may be called
 * again once closed.
 */
package com.lanteza.wms.dvr.impl.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrChunkWriter;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 *  Writes a chunk artifact of an {@link IDvrFileSystem} to its file.
 */
public class DvrFileChunkWriter implements IDvrChunkWriter
{
	protected File file = null;
	protected OutputStream out = null;
	protected Object fileLock = new Object();

	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String chunkName)
	{
		this.file = new File(fileSystem.getAbsolutePath(chunkName));
	}

	public void open() throws IOException
	{
		synchronized (fileLock)
		{
			if (out != null)
				close();
			// Append is false, so each open starts the file empty.
			out = new FileOutputStream(file, false);
		}
	}

	public void write(byte[] buf, int off, int len) throws IOException
	{
		synchronized (fileLock)
		{
			// Writing before open, or after close, throws instead of being ignored.
			if (out == null)
				throw new IOException("not open: " + file);
			out.write(buf, off, len);
		}
	}

	public void close() throws IOException
	{
		synchronized (fileLock)
		{
			if (out != null)
				out.close();
			out = null;
		}
	}
}
