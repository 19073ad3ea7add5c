/*
 * Refers to a slice of a caller's array by offset and length, without copying the bytes.
 */
package com.lanteza.wms.amf;

/**
 * One RTMP chunk body of a message being reassembled
 */
public class AMFObjChunk
{
	public byte[] buffer = null;
	public int offset = 0;
	public int len = 0;

	public AMFObjChunk(byte[] buffer, int offset, int len)
	{
		this.buffer = buffer;
		this.offset = offset;
		this.len = len;
	}
}
