/*
 * Writes EBML elements into a WebMWriterOutputStream. Every writer emits the id, then a size
 * encoded by sizeLength and writeSize, then the value. A master element either has a known size,
 * written by writeGroupStart, or gets its size later: pushGroupStart reserves 8 bytes for it, and
 * popGroupStart seeks back to fill them in once the children are written. A pushed group must be
 * popped only after all of its content is written, so nested groups close innermost first.
 */
package com.lanteza.wms.mediawriter.webm.util;

import java.security.SecureRandom;

import com.lanteza.wms.mediawriter.webm.WebMWriterGroupItem;
import com.lanteza.wms.mediawriter.webm.WebMWriterOutputStream;

/**
 * Writes EBML elements (RFC 8794): the element id as it is (its length marker is part of the id), a variable length
 * size, then the data.
 */
public class WebMWriterUtils
{
	private static final SecureRandom random = new SecureRandom();

	/**
	 * Bytes an unsigned value needs (at least 1); an element id so is written as it is, its length marker included.
	 */
	private static int byteLength(long value)
	{
		int len = 1;
		// Example: 300 is 0x012C, so the loop stops at 2. 0 still takes 1 byte, and a negative
		// value takes 8, because >>> shifts in zeros.
		while(len < 8 && (value >>> (8*len)) != 0)
			len++;
		return len;
	}

	/**
	 * Writes the low len bytes of value, most significant first.
	 */
	private static void writeValue(WebMWriterOutputStream writer, long value, int len)
	{
		for(int i=len-1;i>=0;i--)
			writer.write((int)((value >>> (8*i)) & 0xFF));
	}

	public static void writeId(WebMWriterOutputStream writer, long id)
	{
		writeValue(writer, id, byteLength(id));
	}

	/**
	 * Bytes a size needs as a variable length integer (the all-ones value of a length is reserved for unknown sizes).
	 */
	public static int sizeLength(long size)
	{
		int len = 1;
		// The length grows while size reaches that length's all-ones value. 126 fits in 1 byte,
		// but 127 equals 0x7F, the reserved one-byte value, so it takes 2.
		while(len < 8 && size >= (1L << (7*len)) - 1)
			len++;
		return len;
	}

	/**
	 * Writes size as a variable length integer of len bytes: a 1 bit marker after len-1 zero bits, then the value.
	 */
	public static void writeSize(WebMWriterOutputStream writer, long size, int len)
	{
		// OR-ing in 1 << 7*len sets the marker bit: size 5 in 1 byte becomes 0x85, and in 8 bytes
		// the first byte is 0x01.
		writeValue(writer, size | (1L << (7*len)), len);
	}

	public static void writeSize(WebMWriterOutputStream writer, long size)
	{
		writeSize(writer, size, sizeLength(size));
	}

	/**
	 * Opens a master element of still unknown size: writes its id and reserves an 8 byte size.
	 */
	public static WebMWriterGroupItem pushGroupStart(WebMWriterOutputStream writer, long id)
	{
		writeId(writer, id);
		int sizePosition = writer.getPosition();
		// An 8 byte placeholder fits any final size without moving the data written after it.
		writeSize(writer, 0, 8);
		return new WebMWriterGroupItem(sizePosition, writer.getPosition());
	}

	/**
	 * Closes a master element: fills in its size from the bytes written since pushGroupStart.
	 */
	public static void popGroupStart(WebMWriterOutputStream writer, WebMWriterGroupItem group)
	{
		int end = writer.getPosition();
		writer.setPosition(group.getSizePosition());
		// The size counts only the data, not the id or size bytes. Overwriting the 8 reserved
		// bytes leaves the stream length unchanged.
		writeSize(writer, end - group.getDataPosition(), 8);
		// Restores the write position, so later elements follow the group rather than overwrite
		// it.
		writer.setPosition(end);
	}

	/**
	 * Writes the header of a master element with the given size (an 8 byte size; 0xFFFFFFFFFFFFFF is "unknown size").
	 */
	public static void writeGroupStart(WebMWriterOutputStream writer, long id, long size)
	{
		writeId(writer, id);
		writeSize(writer, size, 8);
	}

	public static void writeBytes(WebMWriterOutputStream writer, long id, byte[] data)
	{
		writeId(writer, id);
		// The size takes its shortest length; a 200 byte payload gets a 2 byte size.
		writeSize(writer, data.length);
		writer.write(data, 0, data.length);
	}

	public static void writeString(WebMWriterOutputStream writer, long id, String value)
	{
		// A null string is written as an empty element.
		byte[] data = value == null ? new byte[0] : value.getBytes(java.nio.charset.StandardCharsets.UTF_8);
		writeBytes(writer, id, data);
	}

	/**
	 * Writes an unsigned integer element in as few bytes as its value needs.
	 */
	public static void writeUnsignedLong(WebMWriterOutputStream writer, long id, long value)
	{
		int len = byteLength(value);
		writeId(writer, id);
		// The size is the value's byte count: 65536 takes 3 bytes, and 0 still takes one.
		writeSize(writer, len);
		writeValue(writer, value, len);
	}

	public static void writeUnsignedInt(WebMWriterOutputStream writer, long id, int value)
	{
		// The mask reads the int as unsigned, so -1 becomes 4294967295 and is written in 4 bytes.
		writeUnsignedLong(writer, id, value & 0xFFFFFFFFL);
	}

	/**
	 * Writes a float element as an 8 byte IEEE 754 double.
	 */
	public static void writeDouble(WebMWriterOutputStream writer, long id, double value)
	{
		writeId(writer, id);
		// Always 8 bytes, even when the value would fit a 4 byte float.
		writeSize(writer, 8);
		writeValue(writer, Double.doubleToLongBits(value), 8);
	}

	/**
	 * Random bytes for a UID element.
	 */
	public static byte[] generateUUID(int len)
	{
		byte[] uid = new byte[len];
		random.nextBytes(uid);
		// Setting just the first byte to 1 when it is 0 makes the value non-zero; a len of 0
		// returns an empty array.
		if (len > 0 && uid[0] == 0)
			uid[0] = 1; // a UID is not 0
		return uid;
	}

	/**
	 * A random 8 byte UID (TrackUID).
	 */
	public static byte[] generateUUID()
	{
		return generateUUID(8);
	}
}
