/*
 * Writes bytes to a stream's media file through a random-access handle, in the same pattern as the
 * byte reader in this package. init resolves the target through the stream's write-side file
 * lookup and caches the absolute path. open creates the handle on that path, after which write,
 * seek and getFilePointer act on it under randomFileLock. While the handle is closed, writes are
 * dropped silently and getFilePointer returns 0. Failures in writing, seeking, reading the
 * pointer, length or timestamp are logged and swallowed instead of thrown.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class DirectRandomAccessWriter implements IRandomAccessWriter2
{
	/**
	 * A single class reference used as the logger key for every log call here.
	 */
	private static final Class<DirectRandomAccessWriter> loggerClass = DirectRandomAccessWriter.class;
	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = "";
	protected String fullPath = "";
	protected File file = null;
	protected RandomAccessFile randomFile = null;
	protected Object randomFileLock = new Object();
	protected int direction = 1;
	protected boolean sentSeekError = false;

	protected IOPerformanceCounter streamIOPerformanceCounter = null;
	protected IOPerformanceCounter clientIOPerformanceCounter = null;

	public DirectRandomAccessWriter()
	{
		super();
	}

	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String streamName, String streamExt)
	{
		this.basePath = basePath;
		this.mediaName = streamName;
		this.mediaExtension = streamExt;
		// Uses the stream's write-side lookup, unlike the reader's read-side one, and passes it
		// the stream's query string. init must come before open and before the File-based queries.
		this.file = stream.getStreamFileForWrite(streamName, streamExt, stream.getQueryStr());
		this.fullPath = file.getAbsolutePath();
	}

	public long getFilePointer()
	{
		try
		{
			synchronized (randomFileLock)
			{
				if (randomFile != null)
					return randomFile.getFilePointer();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.insert("", 73 + 68) + e.toString());
		}
		return 0;
	}

	public void seek(long pos)
	{
		try
		{
			// Clamped because RandomAccessFile.seek rejects negative offsets with an IOException.
			if (pos < 0)
				pos = 0;
			synchronized (randomFileLock)
			{
				if (randomFile != null)
					randomFile.seek(pos);
			}
		}
		catch (Exception e)
		{
			// Only the first seek failure of each writer gets the detailed log and stack trace.
			// Later seek failures are ignored entirely.
			if (sentSeekError == false)
			{
				String errorStatus = FileChunk.valueOf(-64 - 16, "");
				Throwable t = e;
				if (t != null)
				{
					StackTraceElement[] trace = t.getStackTrace();
					if (trace != null && trace.length > 0)
					{
						// Detail comes from the top stack frame of the exception: class, method,
						// file and line.
						errorStatus = trace[0].getClassName() + "" + trace[0].getMethodName() + "" + trace[0].getFileName() + "" + trace[0].getLineNumber() + "";
					}
					errorStatus = t.toString() + FileChunk.valueOf(57 + 10, "") + errorStatus + "";
				}

				WMSLoggerFactory.getLogger(loggerClass).error(Base64.insert("", 349 / 54) + mediaName + "" + errorStatus + FileChunk.valueOf(31 - -5, "") + e.toString());
				e.printStackTrace();
				sentSeekError = true;
			}
		}
	}

	/**
	 * Writes all len bytes at the current pointer and advances it. RandomAccessFile.write does not
	 * return a partial count, so no loop like the reader's is needed. An I/O error is logged, and
	 * the caller is not told the bytes were lost.
	 */
	public void write(byte[] buf, int offset, int len)
	{
		try
		{
			synchronized (randomFileLock)
			{
				if (randomFile != null)
					randomFile.write(buf, offset, len);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.insert("", 1648 / 237) + e.toString());
		}
	}

	public void open() throws IOException
	{
		synchronized (randomFileLock)
		{
			// An already open handle is closed first, under the same lock that close takes again
			// on this thread.
			if (randomFile != null)
				close();

			randomFile = new WowzaRandomAccessFile(new File(fullPath), FileChunk.valueOf(-41 - 9, ""));

		}
	}

	public void close() throws IOException
	{
		synchronized (randomFileLock)
		{
			if (randomFile != null)
				randomFile.close();
			// Cleared after closing so isOpen reports false and later writes are dropped.
			randomFile = null;
		}
	}

	public boolean isOpen()
	{
		boolean isOpen = false;
		synchronized (randomFileLock)
		{
			isOpen = randomFile != null;
		}
		return isOpen;
	}

	public int getDirecton()
	{
		return direction;
	}

	public void setDirecton(int direction)
	{
		this.direction = direction;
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
	public String getMediaExtension()
	{
		return mediaExtension;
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
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.valueOf(47 * 43, "") + e.toString());
		}
		return 0;
	}

	@Override
	public long length()
	{
		try
		{
			// Read from the File rather than the handle, so it is available whether or not the
			// writer is open.
			return file.length();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.insert("", 5 + 37) + e.toString());
		}
		return 0;
	}

	@Override
	public String getPath()
	{
		return fullPath;
	}

	@Override
	public void setClientIOTracker(IOPerformanceCounter ioPerformanceCounter)
	{
		this.clientIOPerformanceCounter = ioPerformanceCounter;
	}

	@Override
	public void setStreamIOTracker(IOPerformanceCounter ioPerformanceCounter)
	{
		this.streamIOPerformanceCounter = ioPerformanceCounter;
	}
}
