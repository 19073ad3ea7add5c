/*
 * Encodes and decodes the AMF3 29-bit variable-length integer (U29), and reads AMF3 strings, whose
 * U29 low bit marks an inline string versus a string-table reference.
 */
package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class AMF3Utils
{
	/**
	 * Bounds of a signed 29-bit integer, 2^28-1 and -2^28. Numbers outside this range are written
	 * as doubles.
	 */
	public static final int INT_MAX = 0x0FFFFFFF;
	public static final int INT_MIN = -0x10000000;

	/**
	 * Writes a U29 (variable length, 29 bit) integer
	 */
	public static void serializeInt(DataOutputStream os, int value) throws IOException
	{
		value &= 0x1FFFFFFF;
		// Each of the first three bytes carries 7 bits, with 0x80 meaning more bytes follow; a
		// fourth byte carries 8 bits. For example, 300 becomes 0x82 0x2C.
		if (value < 0x80)
		{
			os.write(value);
		}
		else if (value < 0x4000)
		{
			os.write(((value >> 7) & 0x7F) | 0x80);
			os.write(value & 0x7F);
		}
		else if (value < 0x200000)
		{
			os.write(((value >> 14) & 0x7F) | 0x80);
			os.write(((value >> 7) & 0x7F) | 0x80);
			os.write(value & 0x7F);
		}
		else
		{
			os.write(((value >> 22) & 0x7F) | 0x80);
			os.write(((value >> 15) & 0x7F) | 0x80);
			os.write(((value >> 8) & 0x7F) | 0x80);
			os.write(value & 0xFF);
		}
	}

	/**
	 * Reads a U29 integer (unsigned)
	 */
	public static int deserializeInt(ByteBuffer dataBuffer)
	{
		int value = 0;
		for (int i = 0; i < 3; i++)
		{
			int b = dataBuffer.get() & 0xff;
			value = (value << 7) | (b & 0x7F);
			if ((b & 0x80) == 0)
				return value;
		}
		// The fourth byte supplies all 8 bits, so FF FF FF FF reads back as 0x1FFFFFFF.
		return (value << 8) | (dataBuffer.get() & 0xff);
	}

	/**
	 * Reads a U29 integer as the signed 29 bit value of the AMF3 integer type
	 */
	public static int deserializeSignedInt(ByteBuffer dataBuffer)
	{
		int value = deserializeInt(dataBuffer);
		// Bit 28 is the sign bit, so 0x1FFFFFFF extends to -1.
		if ((value & 0x10000000) != 0)
			value |= 0xE0000000;
		return value;
	}

	public static void serializeZeroLengthString(DataOutputStream os) throws IOException
	{
		os.write(0x01);
	}

	/**
	 * Reads an AMF3 string (no marker): inline or a reference into the string table
	 */
	public static String deserializeString(ByteBuffer dataBuffer, AMFDataContextDeserialize context)
	{
		int intData = deserializeInt(dataBuffer);
		if ((intData & 0x01) == 0)
			return context.getString(intData >> 1);
		int len = intData >> 1;
		// The empty string is returned without entering the string table, matching writeString.
		if (len == 0)
			return "";
		String str = AMFDataItem.readUTF(dataBuffer, len);
		context.addString(str);
		return str;
	}
}
