/*
 * Holds one message's header values and body, with size as the expected body length and level as
 * how far the body is filled. A body is filled by addData or addDataEx until getMissing returns
 * zero, or is set at once with setDataBuffer. getDataBuffer views only the first size bytes.
 */
package com.lanteza.wms.amf;

import java.nio.ByteBuffer;

/**
 * One RTMP/FLV message: header values and body
 */
public class AMFPacket
{
	private int type = 0;
	private int src = 0;
	private int size = 0;
	private long seq = 0;
	private long timecode = 0;
	private long absTimecode = 0;
	/**
	 * -1 by default; clone copies it.
	 */
	private long utcTime = -1;
	private byte[] data = null;
	/**
	 * The filled length, kept between 0 and size by every method that changes it.
	 */
	private int level = 0;

	public AMFPacket()
	{
		this.data = new byte[0];
	}

	public AMFPacket(int type, int src, int size)
	{
		this.type = type;
		this.src = src;
		this.size = size;
		this.data = new byte[size];
	}

	public AMFPacket(int type, int src, int size, long timecode, long absTimecode)
	{
		this(type, src, size);
		this.timecode = timecode;
		this.absTimecode = absTimecode;
	}

	public AMFPacket clone()
	{
		// The copy gets its own array of size bytes, so the two packets don't share a body.
		AMFPacket packet = new AMFPacket(type, src, size);
		System.arraycopy(data, 0, packet.data, 0, Math.min(size, data.length));
		packet.level = level;
		packet.seq = seq;
		packet.timecode = timecode;
		packet.absTimecode = absTimecode;
		packet.utcTime = utcTime;
		return packet;
	}

	/**
	 * Appends body bytes; returns the number of bytes still missing
	 */
	public int addData(byte[] src, int srcIndex, int len)
	{
		// Bytes beyond size are dropped; for example, with size 10, level 6 and len 8, it copies
		// 4, sets level to 10 and returns 0.
		int copy = Math.min(len, size - level);
		if (copy > 0)
		{
			System.arraycopy(src, srcIndex, data, level, copy);
			level += copy;
		}
		return getMissing();
	}

	/**
	 * Copies body bytes to a given position of the body; returns the number of bytes still missing
	 */
	public int addDataEx(byte[] src, int srcIndex, int dstIndex, int len)
	{
		// level becomes the highest end written, not a count of bytes; with size 10, level 0,
		// dstIndex 6 and len 4, level becomes 10 and getMissing returns 0 although bytes 0 to 5
		// were never written.
		int copy = Math.min(len, size - dstIndex);
		if (copy > 0)
		{
			System.arraycopy(src, srcIndex, data, dstIndex, copy);
			if (dstIndex + copy > level)
				level = dstIndex + copy;
		}
		return getMissing();
	}

	public int getMissing()
	{
		return size - level;
	}

	/**
	 * Cuts the body to its first newSize bytes
	 */
	public void truncatePacket(int newSize)
	{
		// Only shrinks the body; the array keeps its length, so the bytes past the new size stay
		// but getDataBuffer no longer shows them.
		if (newSize < 0 || newSize >= size)
			return;
		size = newSize;
		if (level > size)
			level = size;
	}

	public byte[] getData()
	{
		return data;
	}

	public ByteBuffer getDataBuffer()
	{
		// Wraps without copying, with position 0 and limit size; writes through the buffer change
		// this packet's body.
		return ByteBuffer.wrap(data, 0, size);
	}

	public void setDataBuffer(byte[] data)
	{
		// Takes the given array itself rather than a copy, and marks it completely filled.
		this.data = data == null ? new byte[0] : data;
		this.size = this.data.length;
		this.level = this.size;
	}

	public void setDataBuffer(ByteBuffer buffer)
	{
		if (buffer == null)
		{
			setDataBuffer((byte[]) null);
			return;
		}
		byte[] bytes = new byte[buffer.remaining()];
		// duplicate leaves the caller's buffer position unchanged; the bytes from its position to
		// its limit are copied.
		buffer.duplicate().get(bytes);
		setDataBuffer(bytes);
	}

	public int getFirstByte()
	{
		// An unsigned value from 0 to 255, or 0 when the body is empty.
		return size > 0 ? data[0] & 0xff : 0;
	}

	public int getSecondByte()
	{
		return size > 1 ? data[1] & 0xff : 0;
	}

	public boolean isAudio()
	{
		return type == 8;
	}

	public boolean isVideo()
	{
		return type == 9;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		// Growing the array copies only the first level bytes; shrinking keeps the array and
		// clamps level.
		if (size > data.length)
		{
			byte[] newData = new byte[size];
			System.arraycopy(data, 0, newData, 0, level);
			data = newData;
		}
		this.size = size;
		if (level > size)
			level = size;
	}

	public long getSeq()
	{
		return seq;
	}

	public void setSeq(long seq)
	{
		this.seq = seq;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public long getAbsTimecode()
	{
		return absTimecode;
	}

	public void setAbsTimecode(long absTimecode)
	{
		this.absTimecode = absTimecode;
	}

	public void setTimecodes(long timecode, long absTimecode)
	{
		this.timecode = timecode;
		this.absTimecode = absTimecode;
	}

	public long getUtcTime()
	{
		return utcTime;
	}

	@Override
	public String toString()
	{
		return "AMFPacket{type:" + type + ", src:" + src + ", size:" + size + ", seq:" + seq + ", timecode:" + timecode + ", absTimecode:" + absTimecode + "}";
	}
}
