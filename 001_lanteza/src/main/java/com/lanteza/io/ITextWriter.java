/*
 * Declares a text file writer. After init and open, text goes in as bytes, char arrays or strings,
 * whole or as a slice given by offset and length, and close ends it. Only the byte write declares
 * no IOException.
 */
package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

public interface ITextWriter
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String textFileName);

	public void open() throws IOException;

	public void close() throws IOException;

	public boolean isOpen();

	public String getBasePath();

	public String getMediaName();

	public boolean exists();

	public long lastModified();

	public long length();

	public String getPath();

	public void write(byte[] buf, int offset, int len);

	public void write(char[] buf) throws IOException;

	public void write(char[] buf, int offset, int len) throws IOException;

	public void write(String s) throws IOException;

	public void write(String str, int offset, int len) throws IOException;
}
