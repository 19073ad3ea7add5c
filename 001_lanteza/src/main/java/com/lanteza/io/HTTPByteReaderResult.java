/*
 * Holds the outcome of a ranged HTTP read: the bytes plus the header and content lengths.
 */
package com.lanteza.io;

/**
 * Result of a ranged HTTP read: the response bytes (header followed by content)
 */
public class HTTPByteReaderResult
{
	public byte[] buffer = null;
	public long contentLength = 0L;
	public long headerLength = 0L;
}
