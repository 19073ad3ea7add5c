/*
 * Declares a file reader that keeps its own position: open it, seek, then read into a caller
 * buffer, with read returning the byte count. It also exposes the path parts given to init, and
 * whether the file exists, its timestamp and its length.
 */
package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

public interface IRandomAccessReader
{
	/**
	 * The only direction constant declared here; it is set through setDirecton.
	 */
	public static final int DIRECTION_FORWARD = 1;

	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String streamName, String streamExt);

	public long getFilePointer();

	public void seek(long pos);

	public int read(byte[] buf, int offset, int len);

	public void open() throws IOException;

	public void close() throws IOException;

	public boolean isOpen();

	public int getDirecton();

	public void setDirecton(int direction);

	public String getBasePath();

	public String getMediaName();

	public String getMediaExtension();

	public boolean exists();

	public long lastModified();

	public long length();

	public String getPath();
}
