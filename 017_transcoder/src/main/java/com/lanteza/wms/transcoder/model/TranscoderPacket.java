/*
 * The data lies in buffer from offset for len bytes; both are long, so using them as array indexes
 * needs a cast to int.
 */
package com.lanteza.wms.transcoder.model;

/**
 * A compressed frame handed to or returned by the native engine.
 */
public class TranscoderPacket
{
	public byte[] buffer = null;
	public long offset = 0;
	public long len = 0;
	public long timecode = 0;
	public long frameType = 0;

	public TranscoderPacket()
	{
	}

	public TranscoderPacket(byte[] buffer, long offset, long len, long timecode, long frameType)
	{
		this.buffer = buffer;
		this.offset = offset;
		this.len = len;
		this.timecode = timecode;
		this.frameType = frameType;
	}
}
