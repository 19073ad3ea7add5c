/*
 * Writes text to a file named relative to a base path through a FileWriter that open creates. The
 * writer truncates the file or appends to it according to the append flag at the moment open runs.
 * char and String writes go through fileLock and are dropped while the writer is closed. I/O
 * errors are logged with a stack trace rather than reaching the caller, despite the throws
 * clauses. The byte-array write has an empty body, so only the char and String overloads produce
 * output.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class DirectTextFileWriter implements ITextWriter
{
	private static final Class<DirectTextFileWriter> loggerClass = DirectTextFileWriter.class;
	protected IApplicationInstance appInstance;
	protected IMediaStream stream;
	protected String basePath;
	protected String mediaName;
	protected File file;
	protected String fullPath;
	protected Object fileLock = new Object();
	protected FileWriter fileWriter = null;
	/**
	 * Only open reads this flag, so setAppend must be called before open to take effect. With
	 * false, each open empties an existing file.
	 */
	protected boolean append = false;

	public DirectTextFileWriter()
	{
		super();
	}

	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String textFileName)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		this.basePath = basePath;
		this.mediaName = textFileName;
		this.file = new File(basePath, textFileName);
		this.fullPath = file.getAbsolutePath();
	}

	@Override
	public void open() throws IOException
	{
		synchronized (fileLock)
		{
			if (fileWriter != null)
				close();
			// With append false an existing file is truncated. With true, new text goes after the
			// file's current end.
			fileWriter = new FileWriter(file.getAbsolutePath(), append);
		}
	}

	@Override
	public void close() throws IOException
	{
		synchronized (fileLock)
		{
			if (fileWriter != null)
				fileWriter.close();
			fileWriter = null;
		}
	}

	@Override
	public boolean isOpen()
	{
		boolean isOpen = false;
		synchronized (fileLock)
		{
			isOpen = fileWriter != null;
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
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.insert("", 60 - -57) + e.toString());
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
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.valueOf(-7 - 2, "") + e.toString());
		}
		return 0;
	}

	@Override
	public String getPath()
	{
		return fullPath;
	}

	/**
	 * Bytes passed to this overload are ignored and never reach the file.
	 */
	@Override
	public void write(byte[] buf, int offset, int len)
	{
	}

	public boolean isAppend()
	{
		return append;
	}

	public void setAppend(boolean append)
	{
		this.append = append;
	}

	@Override
	public void write(char[] buf) throws IOException
	{
		// A null array throws NullPointerException here, before the lock-and-log wrapper below is
		// reached.
		write(buf, 0, buf.length);
	}

	@Override
	public void write(char[] buf, int offset, int len) throws IOException
	{
		try
		{
			synchronized (fileLock)
			{
				// FileWriter buffers through its encoder, so the text reaches the file when the
				// writer flushes or is closed.
				if (fileWriter != null)
					fileWriter.write(buf, offset, len);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.insert("", 69 + 22) + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public void write(String s) throws IOException
	{
		// A null string fails here with NullPointerException, outside the catch below.
		write(s, 0, s.length());
	}

	@Override
	public void write(String str, int offset, int len) throws IOException
	{
		try
		{
			synchronized (fileLock)
			{
				if (fileWriter != null)
					fileWriter.write(str, offset, len);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.insert("", 39 * 61) + e.toString());
			e.printStackTrace();
		}
	}
}
