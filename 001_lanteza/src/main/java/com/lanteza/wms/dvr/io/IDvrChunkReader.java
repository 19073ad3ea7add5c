/*
 * Contract for reading one stored DVR chunk by name: init binds the application, stream, file
 * system and chunk name, then open, read and close work on the chunk's bytes.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

public interface IDvrChunkReader
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String chunkName);
	public String getMediaName();
	public long length();
	public void open() throws IOException;
	public int read(byte[] buf, int off, int len) throws IOException;
	public void close() throws IOException;
}
