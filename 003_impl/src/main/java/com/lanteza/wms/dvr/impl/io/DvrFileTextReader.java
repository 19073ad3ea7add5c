/*
 * Reads one text file of a DVR file system, such as a manifest, through a FileReader in the
 * platform default charset. open, read and close share one lock, and open replaces a reader that
 * is still open.
 */
package com.lanteza.wms.dvr.impl.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 *  Reads a text artifact (a manifest) of an {@link IDvrFileSystem} from its file.
 */
public class DvrFileTextReader implements IDvrTextReader
{
	protected File file = null;
	protected FileReader fileReader = null;
	protected Object fileLock = new Object();

	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String textName)
	{
		this.file = new File(fileSystem.getAbsolutePath(textName));
	}

	public boolean exists()
	{
		// Uses isFile, so a directory with this name counts as not existing.
		return file.isFile();
	}

	public long length()
	{
		return file.length();
	}

	public void open() throws IOException
	{
		synchronized (fileLock)
		{
			if (fileReader != null)
				close();
			fileReader = new FileReader(file);
		}
	}

	public int read(char[] cbuf, int off, int len) throws IOException
	{
		synchronized (fileLock)
		{
			// Returns 0 when not open. Otherwise it keeps reading until len chars are in or the
			// file ends, and it returns 0 rather than -1 at the end.
			if (fileReader == null)
				return 0;
			int total = 0;
			while (total < len)
			{
				int count = fileReader.read(cbuf, off + total, len - total);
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
			if (fileReader != null)
				fileReader.close();
			fileReader = null;
		}
	}
}
