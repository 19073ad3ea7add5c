/*
 * Contract for reading a named text through a DVR file system. init binds it, exists and length
 * describe it, and reads happen between open and close, as with a Reader.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

public interface IDvrTextReader
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String textName);
	public boolean exists();
	public long length();
	public void open() throws IOException;
	public int read(char[] cbuf, int off, int len) throws IOException;
	public void close() throws IOException;
}
