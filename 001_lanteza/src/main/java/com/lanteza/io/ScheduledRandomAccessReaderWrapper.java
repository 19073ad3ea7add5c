/*
 * Gives each wrapper its own position and read-ahead block over a reader that several wrappers may
 * share. readDirect serializes access to the shared reader by locking on it, while this wrapper's
 * own state is guarded by lock. Reads of a full block or more skip the block and go straight to
 * the shared reader.
 */
package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

/**
 * Reads a file through a read-ahead buffer: small reads are served from a block of readAheadSize bytes,
 * which is read again from the wrapped reader once fewer than readAheadTrigger bytes are left ahead of the position.
 * The wrapped reader stays open (and may be shared): its owner opens and closes it.
 */
public class ScheduledRandomAccessReaderWrapper implements IRandomAccessReader
{
	private IRandomAccessReader reader = null;
	private int readAheadSize = 16 * 1024;
	private int readAheadTrigger = 8 * 1024;

	private byte[] buffer = null;
	private long bufferStart = 0;
	private int bufferLen = 0;
	private long pos = 0;
	private Object lock = new Object();

	public ScheduledRandomAccessReaderWrapper(IMediaStream stream, IRandomAccessReader reader, int readAheadSize, int readAheadTrigger)
	{
		this.reader = reader;
		// A size of 0 or less keeps the 16 KB default.
		if (readAheadSize > 0)
			this.readAheadSize = readAheadSize;
		// Clamps the trigger to 0..readAheadSize: with size 16384, a trigger of 20000 becomes
		// 16384 and a negative trigger becomes 0.
		this.readAheadTrigger = Math.max(0, Math.min(readAheadTrigger, this.readAheadSize));
	}

	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String streamName, String streamExt)
	{
		reader.init(appInstance, stream, basePath, streamName, streamExt);
	}

	public long getFilePointer()
	{
		synchronized (lock)
		{
			return pos;
		}
	}

	public void seek(long pos)
	{
		synchronized (lock)
		{
			this.pos = pos;
		}
	}

	/**
	 * Reads len bytes at filePos (fewer at the end of the file); returns the number read
	 */
	public static int readDirect(IRandomAccessReader reader, long filePos, byte[] buf, int offset, int len)
	{
		int total = 0;
		// The seek and the reads must happen as one step under the reader's monitor, because
		// another wrapper could move the shared position in between.
		synchronized (reader)
		{
			reader.seek(filePos);
			while (total < len)
			{
				int count = reader.read(buf, offset + total, len - total);
				// A count of 0 or less ends the loop, so the total is short at end of file and 0
				// when nothing is there.
				if (count <= 0)
					break;
				total += count;
			}
		}
		return total;
	}

	public int read(byte[] buf, int offset, int len)
	{
		synchronized (lock)
		{
			if (len <= 0)
				return 0;

			long bufferEnd = bufferStart + bufferLen;
			boolean inBuffer = buffer != null && pos >= bufferStart && pos < bufferEnd;
			// Refills when pos lies outside the block, or when fewer bytes remain ahead than the
			// larger of len and the trigger. Example: block 0..16384, pos 10000, len 100, trigger
			// 8192 leaves 6384 < 8192 ahead, so the block is reread from 10000.
			if (!inBuffer || (bufferEnd - pos) < Math.max(len, readAheadTrigger))
			{
				// Reads of at least a full block bypass the buffer and leave the current block as
				// it is.
				if (len >= readAheadSize)
				{
					int count = readDirect(reader, pos, buf, offset, len);
					if (count > 0)
						pos += count;
					return count;
				}
				if (buffer == null)
					buffer = new byte[readAheadSize];
				// The new block starts at the current position, so pos - bufferStart is 0 right
				// after a refill.
				bufferStart = pos;
				bufferLen = readDirect(reader, pos, buffer, 0, readAheadSize);
				if (bufferLen <= 0)
				{
					bufferLen = 0;
					// Returns -1 only when nothing at all could be read at pos.
					return -1;
				}
			}

			// May return fewer than len when the block is short at end of file: with 300 bytes
			// left and len 1000, it returns 300.
			int count = (int) Math.min(len, bufferStart + bufferLen - pos);
			System.arraycopy(buffer, (int) (pos - bufferStart), buf, offset, count);
			pos += count;
			return count;
		}
	}

	/**
	 * Starts reading at the start of the file; the wrapped reader is opened and closed by its owner
	 */
	public void open() throws IOException
	{
		synchronized (lock)
		{
			// open drops the block and rewinds to 0 but leaves the wrapped reader untouched.
			buffer = null;
			bufferLen = 0;
			pos = 0;
		}
	}

	public void close() throws IOException
	{
		synchronized (lock)
		{
			// close keeps pos, so a later read refills from the same place.
			buffer = null;
			bufferLen = 0;
		}
	}

	/**
	 * Metadata calls go straight to the wrapped reader without taking lock.
	 */
	public boolean isOpen()
	{
		return reader.isOpen();
	}

	public int getDirecton()
	{
		return reader.getDirecton();
	}

	public void setDirecton(int direction)
	{
		reader.setDirecton(direction);
	}

	public String getBasePath()
	{
		return reader.getBasePath();
	}

	public String getMediaName()
	{
		return reader.getMediaName();
	}

	public String getMediaExtension()
	{
		return reader.getMediaExtension();
	}

	public boolean exists()
	{
		return reader.exists();
	}

	public long lastModified()
	{
		return reader.lastModified();
	}

	public long length()
	{
		return reader.length();
	}

	public String getPath()
	{
		return reader.getPath();
	}
}
