/*
 * The read and write overloads share streamToFile, so reading and writing map a stream to the same
 * file. The stream-only forms take the name and extension from the stream itself.
 */
package com.lanteza.wms.stream;

import java.io.File;

/**
 * Maps a stream to its file: the stream name under the application instance's storage
 * directory, with the stream's extension when the name does not end with it already.
 * The query string plays no part in the default mapping.
 */
public class MediaStreamFileMapperBase implements IMediaStreamFileMapper
{
	public File streamToFileForRead(IMediaStream stream)
	{
		return streamToFile(stream, stream.getName(), stream.getExt());
	}

	public File streamToFileForRead(IMediaStream stream, String name, String ext, String queryStr)
	{
		return streamToFile(stream, name, ext);
	}

	public File streamToFileForWrite(IMediaStream stream)
	{
		return streamToFile(stream, stream.getName(), stream.getExt());
	}

	public File streamToFileForWrite(IMediaStream stream, String name, String ext, String queryStr)
	{
		return streamToFile(stream, name, ext);
	}

	protected File streamToFile(IMediaStream stream, String name, String ext)
	{
		String rootPath = stream.getStreams().getAppInstance().getStreamStoragePath();

		String fileName = name;
		// The suffix check ignores case. Example: name "Clip.MP4" with ext "mp4" stays "Clip.MP4",
		// while "clip" becomes "clip.mp4". A null or empty ext adds nothing, and a null name
		// throws.
		if (ext != null && ext.length() > 0 && !fileName.toLowerCase().endsWith("." + ext.toLowerCase()))
			fileName += "." + ext;

		// With no storage path, the File is relative, so it resolves against the process's working
		// directory.
		return rootPath == null ? new File(fileName) : new File(rootPath, fileName);
	}
}
