/*
 * Writes one text file of a DVR file system through a FileWriter in the platform default charset,
 * under one lock shared by open, write and close.
 */
package com.lanteza.wms.dvr.impl.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextWriter;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 *  Writes (or appends to) a text artifact (a manifest) of an {@link IDvrFileSystem}.
 */
public class DvrFileTextWriter implements IDvrTextWriter
{
	protected File file = null;
	protected boolean append = false;
	protected FileWriter fileWriter = null;
	protected Object fileLock = new Object();

	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String textName)
	{
		this.file = new File(fileSystem.getAbsolutePath(textName));
	}

	/**
	 * The flag is read only when open runs, so set it before open; the default of false makes open
	 * empty the file.
	 */
	public void setAppend(boolean append)
	{
		this.append = append;
	}

	public void open() throws IOException
	{
		synchronized (fileLock)
		{
			// A writer that is still open is closed first, so reopening picks up the current
			// append setting.
			if (fileWriter != null)
				close();
			fileWriter = new FileWriter(file, append);
		}
	}

	public void write(String text) throws IOException
	{
		synchronized (fileLock)
		{
			// Writing when not open throws rather than dropping the text.
			if (fileWriter == null)
				throw new IOException("not open: " + file);
			fileWriter.write(text);
		}
	}

	public void close() throws IOException
	{
		synchronized (fileLock)
		{
			if (fileWriter != null)
				fileWriter.close();
			fileWriter = null;
		}
	}
}
