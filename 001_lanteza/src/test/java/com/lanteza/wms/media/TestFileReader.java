/*
 * Sets its file from the base path, name and extension given to init, and opens that file
 * read-only on each open call, closing any earlier handle first.
 */
package com.lanteza.wms.media;

import com.lanteza.io.DirectRandomAccessReader;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The file reader the media readers' tests name as their random access reader class: the project's reader opens its
 * file with a hidden file mode, this one opens basePath/name.ext for reading.
 */
public class TestFileReader extends DirectRandomAccessReader
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String streamName, String streamExt)
	{
		this.basePath = basePath;
		this.mediaName = streamName;
		this.mediaExtension = streamExt;
		// With no extension the name is used as it is, so no trailing dot is added.
		this.file = new File(basePath, streamExt == null ? streamName : streamName+"."+streamExt);
		this.fullPath = file.getAbsolutePath();
	}

	public void open() throws IOException
	{
		// The parent's randomFileLock is held, so reopening cannot interleave with other code that
		// takes the same lock around randomFile.
		synchronized (randomFileLock)
		{
			// Closing first keeps a second open from leaving the earlier file handle open.
			if (randomFile != null)
				close();
			randomFile = new RandomAccessFile(file, "r");
		}
	}
}
