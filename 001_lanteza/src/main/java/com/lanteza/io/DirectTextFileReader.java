/*
 * Reads characters from a text file named relative to a base path, using a FileReader that open
 * creates and close releases. Every operation on that reader is serialized on fileLock. While it
 * is closed, read returns 0 and ready returns false instead of failing. read and ready pass I/O
 * errors to the caller, while length and lastModified log them and return 0.
 */
package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class DirectTextFileReader implements ITextReader
{
	private static final Class<DirectTextFileReader> loggerClass = DirectTextFileReader.class;
	protected IApplicationInstance appInstance;
	protected IMediaStream stream;
	protected String basePath;
	protected String mediaName;
	protected File file;
	protected String fullPath;

	protected Object fileLock = new Object();
	protected FileReader fileReader = null;

	public DirectTextFileReader()
	{
		super();
	}

	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String textFileName)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		this.basePath = basePath;
		this.mediaName = textFileName;
		// The file is resolved as basePath plus the name here, not through the stream. appInstance
		// and stream are only stored.
		this.file = new File(basePath, textFileName);
		this.fullPath = file.getAbsolutePath();
	}

	@Override
	public void open() throws IOException
	{
		synchronized (fileLock)
		{
			if (fileReader != null)
				close();
			// FileReader decodes with the default charset, and reopening replaces any reader
			// already held.
			fileReader = new FileReader(file);
		}
	}

	@Override
	public int read(char[] cbuf, int off, int len) throws IOException
	{
		synchronized (fileLock)
		{
			if (fileReader == null)
				return 0;
			// A closed reader gives 0, while FileReader's -1 at end of file is passed straight
			// through, so callers must tell the two apart.
			return fileReader.read(cbuf, off, len);
		}
	}

	@Override
	public boolean ready() throws IOException
	{
		synchronized (fileLock)
		{
			if (fileReader == null)
				return false;

			return fileReader.ready();
		}
	}

	@Override
	public void close() throws IOException
	{
		synchronized (fileLock)
		{
			if (fileReader != null)
				fileReader.close();
			// Cleared after closing so isOpen reports false and read returns 0.
			fileReader = null;
		}
	}

	@Override
	public boolean isOpen()
	{
		boolean isOpen = false;
		synchronized (fileLock)
		{
			isOpen = fileReader != null;
		}
		return isOpen;
	}

	@Override
	public String getBasePath()
	{
		return basePath;
	}

	@Override
	public String getMediaName()
	{
		return mediaName;
	}

	@Override
	public boolean exists()
	{
		return file.exists();
	}

	@Override
	public long lastModified()
	{
		try
		{
			return file.lastModified();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.valueOf(28 + 111, "") + e.toString());
		}
		return 0;
	}

	@Override
	public long length()
	{
		try
		{
			return file.length();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.valueOf(126 - 87, "") + e.toString());
		}
		return 0;
	}

	@Override
	public String getPath()
	{
		return fullPath;
	}
}
