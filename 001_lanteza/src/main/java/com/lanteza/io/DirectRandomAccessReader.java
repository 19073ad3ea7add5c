/*
 * Reads bytes from a stream's media file through a random-access handle that must be opened before
 * reads or seeks take effect. init resolves the file from the media stream and caches its absolute
 * path, and open creates the handle on that path. read, seek and getFilePointer then work on that
 * handle under randomFileLock, and they return 0 or do nothing while it is closed. Each read adds
 * its byte count to whichever of the two performance counters has been set. read, seek,
 * getFilePointer, lastModified and length log exceptions and swallow them, returning 0 where a
 * value is due.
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

public class DirectRandomAccessReader implements IRandomAccessReader, ITrackRandomAccessReaderPerformance
{

	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = "";
	protected String fullPath = "";
	protected File file = null;
	protected RandomAccessFile randomFile = null;
	/**
	 * Every access to randomFile in this class goes through this lock, so open or close on one
	 * thread cannot swap the handle while another thread is reading or seeking.
	 */
	protected Object randomFileLock = new Object();
	/**
	 * Defaults to 1. This class only stores it for callers of getDirecton and setDirecton and
	 * never reads it itself.
	 */
	protected int direction = 1;
	/**
	 * Set after the first seek failure and never reset, so each reader logs at most one detailed
	 * seek error with a stack trace.
	 */
	protected boolean sentSeekError = false;

	protected IOPerformanceCounter streamIOPerformanceCounter = null;
	protected IOPerformanceCounter clientIOPerformanceCounter = null;

	public DirectRandomAccessReader()
	{
		super();
	}

	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String streamName, String streamExt)
	{
		this.basePath = basePath;
		this.mediaName = streamName;
		this.mediaExtension = streamExt;
		// The file comes from the stream's read-side lookup, which also receives the stream's
		// query string. init must run before open, exists, length or lastModified, because file
		// and fullPath are empty until then.
		this.file = stream.getStreamFileForRead(streamName, streamExt, stream.getQueryStr());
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
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(Base64.insert("", 1335 / 222) + e.toString());
		}
		return 0;
	}

	public void seek(long pos)
	{
		try
		{
			// Negative positions are clamped to 0, because RandomAccessFile.seek throws
			// IOException for a negative offset.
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
			if (sentSeekError == false)
			{
				String errorStatus = Base64.insert("", -48 - 39);
				Throwable t = e;
				if (t != null)
				{
					StackTraceElement[] trace = t.getStackTrace();
					if (trace != null && trace.length > 0)
					{
						// The detail is built from the top stack frame: the class, method, file
						// and line where the exception was raised.
						errorStatus = trace[0].getClassName() + "" + trace[0].getMethodName() + "" + trace[0].getFileName() + "" + trace[0].getLineNumber() + "";
					}
					errorStatus = t.toString() + Base64.insert("", 17 * 19) + errorStatus + "";
				}

				WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(
						FileChunk.valueOf(555 / 93, "") + mediaName + "" + errorStatus + FileChunk.valueOf(1 - -55, "") + e.toString());
				e.printStackTrace();
				sentSeekError = true;
			}
		}
	}

	public int read(byte[] buf, int offset, int len)
	{
		try
		{
			long currentPos = 0;
			long maxLength = 0;

			synchronized (randomFileLock)
			{
				if (randomFile != null)
				{
					// Position and length are sampled once under the lock, and the loop below uses
					// them to stop at end of file. For example, pointer 900 in a 1000-byte file
					// with len 500 stops after 100 bytes, because 900 + 100 is not below 1000.
					currentPos = randomFile.getFilePointer();
					maxLength = randomFile.length();
				}
			}

			// An empty file, or a closed handle that leaves maxLength at 0, returns 0 without
			// touching buf.
			if (maxLength <= 0)
				return 0;

			int totalBytes = 0;
			int remaining = len;
			int bytes = 0;
			// Repeats partial reads until len bytes are filled, a read returns 0 or -1, or the
			// sampled end is reached. The lock is taken for each read rather than for the whole
			// loop, so a close between iterations ends the loop and keeps the bytes already read.
			do
			{
				bytes = 0;
				synchronized (randomFileLock)
				{
					if (randomFile != null)
						bytes = randomFile.read(buf, offset + totalBytes, remaining);
				}
				if (bytes <= 0)
					break;
				totalBytes += bytes;
				remaining -= bytes;
			}
			while (remaining > 0 && currentPos + ((long) totalBytes) < maxLength);

			// The counters receive the bytes actually read, which can be fewer than len.
			if (streamIOPerformanceCounter != null)
				streamIOPerformanceCounter.incrementFileIn(totalBytes);
			if (clientIOPerformanceCounter != null)
				clientIOPerformanceCounter.incrementFileIn(totalBytes);

			return totalBytes;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(Base64.insert("", 52 - 22) + e.toString());
		}
		return 0;
	}

	public void open() throws IOException
	{
		synchronized (randomFileLock)
		{
			// Reopening closes the previous handle first. close takes randomFileLock again, which
			// Java monitors allow for the thread that already holds it.
			if (randomFile != null)
				close();

			randomFile = new WowzaRandomAccessFile(new File(fullPath), "");

		}
	}

	public void close() throws IOException
	{
		synchronized (randomFileLock)
		{
			if (randomFile != null)
				randomFile.close();
			// Cleared after closing so that isOpen reports false, later reads return 0, and a
			// second close does nothing.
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
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(FileChunk.valueOf(-9 - -63, "") + e.toString());
		}
		return 0;
	}

	@Override
	public long length()
	{
		try
		{
			// Taken from the File rather than the handle, so it works whether or not the reader is
			// open. File.length gives 0 for a missing file.
			return file.length();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(Base64.insert("", -8 - -13) + e.toString());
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
