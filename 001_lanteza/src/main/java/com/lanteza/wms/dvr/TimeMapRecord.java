/*
 * Holds three public, mutable time values and an optional name, and writes them to and reads them
 * from a byte array in ByteBuffer's default big-endian layout. getSerializeSize, serialize and
 * deserialize must agree on that layout, so a change to one needs the same change in the other
 * two.
 */
package com.lanteza.wms.dvr;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * One mapping between the DVR time line, the packet (presentation) time line and UTC time,
 * valid from this point of the DVR time line on, optionally named.
 */
public class TimeMapRecord
{
	public long dvrTime = 0;
	public long packetTimecode = 0;
	public long utcTimecode = 0;
	public String name = null;

	public TimeMapRecord()
	{
	}

	public TimeMapRecord(long dvrTime, long packetTimecode, long utcTimecode)
	{
		this.dvrTime = dvrTime;
		this.packetTimecode = packetTimecode;
		this.utcTimecode = utcTimecode;
	}

	public TimeMapRecord(long dvrTime, long packetTimecode, long utcTimecode, String name)
	{
		this(dvrTime, packetTimecode, utcTimecode);
		this.name = name;
	}

	public long getDvrTime()
	{
		return dvrTime;
	}

	public long getPacketTimecode()
	{
		return packetTimecode;
	}

	public long getUtcTimecode()
	{
		return utcTimecode;
	}

	public String getName()
	{
		return name;
	}

	private final byte[] nameBytes()
	{
		return name == null ? new byte[0] : name.getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Serialized form: dvrTime, packetTimecode, utcTimecode (8 bytes each), name length (4 bytes, -1 for no name), name (UTF-8).
	 */
	public int getSerializeSize()
	{
		// Example: a name of two ASCII characters gives 8 + 8 + 8 + 4 + 2 = 30 bytes, and no name
		// gives 28.
		return 8 + 8 + 8 + 4 + nameBytes().length;
	}

	/**
	 * Writes this record at offset; returns the offset after it.
	 */
	public int serialize(byte[] bytes, int offset)
	{
		byte[] nb = nameBytes();
		// The wrap's limit is offset plus the size and its position starts at offset. An array too
		// short for the record makes wrap throw before anything is written.
		ByteBuffer buf = ByteBuffer.wrap(bytes, offset, getSerializeSize());
		buf.putLong(dvrTime);
		buf.putLong(packetTimecode);
		buf.putLong(utcTimecode);
		buf.putInt(name == null ? -1 : nb.length);
		buf.put(nb);
		// The position is absolute in the array, so writing at offset 10 with no name returns 38.
		return buf.position();
	}

	public void deserialize(byte[] bytes, int offset, int size)
	{
		ByteBuffer buf = ByteBuffer.wrap(bytes, offset, size);
		dvrTime = buf.getLong();
		packetTimecode = buf.getLong();
		utcTimecode = buf.getLong();
		int len = buf.getInt();
		// A negative length, which serialize writes for a null name, reads back as null.
		if (len < 0)
			name = null;
		else
		{
			byte[] nb = new byte[len];
			buf.get(nb);
			name = new String(nb, StandardCharsets.UTF_8);
		}
	}

	@Override
	public String toString()
	{
		return "TimeMapRecord[dvrTime:" + dvrTime + " packetTimecode:" + packetTimecode + " utcTimecode:" + utcTimecode + (name == null ? "" : " name:" + name) + "]";
	}
}
