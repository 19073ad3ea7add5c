/*
 * Immutable view of one packet slice: its sample number, packet type and the region offset to
 * offset+size of buffer. The buffer is kept by reference, so later changes by its owner show
 * through.
 */
package com.lanteza.wms.httpstreamer.model;

public class HTTPCryptoHolder implements IHTTPCryptoHolder
{
	private long sample = -1;
	private int packetType = 0;
	private byte[] buffer = null;
	private int offset = 0;
	private int size = 0;

	public HTTPCryptoHolder(long sample, int packetType, byte[] buffer, int offset, int size)
	{
		this.sample = sample;
		this.packetType = packetType;
		this.buffer = buffer;
		this.offset = offset;
		this.size = size;
	}

	public long getSample()
	{
		return sample;
	}

	public int getPacketType()
	{
		return packetType;
	}

	public byte[] getBuffer()
	{
		return buffer;
	}

	public int getOffset()
	{
		return offset;
	}

	public int getSize()
	{
		return size;
	}
}
