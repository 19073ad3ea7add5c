/*
 * Supplies the bookkeeping that readers share. init stores only the path parts and ignores the
 * application and stream, and seek only moves the stored position, which a subclass uses on its
 * next read. Opening, reading and file queries are left to subclasses.
 */
package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;

/**
 * Base of readers that keep their own read position
 */
public abstract class RandomAccessReaderBase implements IRandomAccessReader
{
	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = "";
	protected long pos = 0;
	protected int direction = DIRECTION_FORWARD;

	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaExtension;
	}

	public long getFilePointer()
	{
		return pos;
	}

	public void seek(long pos)
	{
		this.pos = pos;
	}

	public int getDirecton()
	{
		return direction;
	}

	public void setDirecton(int direction)
	{
		this.direction = direction;
	}

	public String getBasePath()
	{
		return basePath;
	}

	public String getMediaName()
	{
		return mediaName;
	}

	public String getMediaExtension()
	{
		return mediaExtension;
	}

	public String getPath()
	{
		// With no base path the media name alone is the path; otherwise the two are joined with
		// the platform separator, so base media and name x give media/x on a slash-separated
		// system.
		if (basePath == null || basePath.length() == 0)
			return mediaName;
		return new File(basePath, mediaName).getPath();
	}
}
