package com.lanteza.util;

import java.io.IOException;

/**
 * An output stream that can keep a reference to the caller's bytes instead of copying them
 */
public interface IFasterByteArrayWriteReference
{
	/**
	 * Writes len bytes of b at off; when isReference is true the bytes are kept by reference and must not change
	 */
	public void write(byte[] b, int off, int len, boolean isReference) throws IOException;
}
