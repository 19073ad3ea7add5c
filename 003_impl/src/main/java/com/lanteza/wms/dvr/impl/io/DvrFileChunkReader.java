/*
 * Reads one chunk file of a DVR file system. init resolves the chunk name to an absolute file,
 * open reopens it read-only, read fills the buffer and close releases it. These three share one
 * lock, so a read never overlaps an open or a close.
 */
package com.lanteza.wms.dvr.impl.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrChunkReader;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 *  Reads a chunk artifact of an {@link IDvrFileSystem} from its file.
 */
public class DvrFileChunkReader implements IDvrChunkReader
{
	protected String chunkName = null;
	protected File file = null;
	protected RandomAccessFile randomFile = null;
	protected Object fileLock = new Object();

	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String chunkName)
	{
		this.chunkName = chunkName;
		this.file = new File(fileSystem.getAbsolutePath(chunkName));
	}

	public String getMediaName()
	{
		return chunkName;
	}

	public long length()
	{
		// Works without open; like File.length, it gives 0 for a missing file.
		return file.length();
	}

	public void open() throws IOException
	{
		synchronized (fileLock)
		{
			if (randomFile != null)
				close();
			randomFile = new RandomAccessFile(file, "r");
		}
	}

	public int read(byte[] buf, int off, int len) throws IOException
	{
		synchronized (fileLock)
		{
			// Returns 0 when not open. At end of file it also returns 0, never -1, and it returns
			// fewer bytes than len only when the file ends.
			if (randomFile == null)
				return 0;
			int total = 0;
			while (total < len)
			{
				int count = randomFile.read(buf, off + total, len - total);
				if (count < 0)
					break;
				total += count;
			}
			return total;
		}
	}

	public void close() throws IOException
	{
		synchronized (fileLock)
		{
			if (randomFile != null)
				randomFile.close();
			randomFile = null;
		}
	}
}
