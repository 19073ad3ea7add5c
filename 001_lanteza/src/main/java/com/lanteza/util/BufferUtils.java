/*
 * Converts between numbers and byte arrays in either byte order, and between bytes and hex or
 * Latin-1 strings, and compares byte prefixes. Every int and short variant goes through the long
 * routines, so a single loop holds the byte-order rules. Sizes are given by the caller, so a field
 * of 1 to 8 bytes can be packed or read at any offset.
 */
package com.lanteza.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class BufferUtils
{
	/**
	 * 62 chars: lowercase letters, then uppercase letters, then digits.
	 */
	public static final char[] alphas = {'a','b','c','d','e','f','g','h','i','j','k','l','m','n','o','p','q','r','s','t','u','v','w','x','y','z',
		'A','B','C','D','E','F','G','H','I','J','K','L','M','N','O','P','Q','R','S','T','U','V','W','X','Y','Z',
		'0','1','2','3','4','5','6','7','8','9'};

	private static final char[] hexChars = {'0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'};

	public static byte[] intToByteArray(int value)
	{
		return intToByteArray(value, 4);
	}

	public static byte[] intToByteArray(int value, int size)
	{
		byte[] ret = new byte[size];
		intToByteArray(value, ret, 0, size, false);
		return ret;
	}

	public static void intToByteArray(int value, byte[] buffer, int offset, int size)
	{
		intToByteArray(value, buffer, offset, size, false);
	}

	public static void intToByteArray(int value, byte[] buffer, int offset, int size, boolean littleEndian)
	{
		longToByteArray(value, buffer, offset, size, littleEndian);
	}

	public static byte[] longToByteArray(long value)
	{
		return longToByteArray(value, 8);
	}

	public static byte[] longToByteArray(long value, int size)
	{
		byte[] ret = new byte[size];
		longToByteArray(value, ret, 0, size, false);
		return ret;
	}

	public static void longToByteArray(long value, byte[] buffer, int offset, int size)
	{
		longToByteArray(value, buffer, offset, size, false);
	}

	public static void longToByteArray(long value, byte[] buffer, int offset, int size, boolean littleEndian)
	{
		for (int i = 0; i < size; i++)
		{
			// Big-endian puts the highest byte first: value 0x0102 at size 2 gives 01 02, while
			// little-endian gives 02 01. Sizes over 8 pad with zeros because shift reaches 64, so
			// a big-endian size of 10 starts with two zero bytes.
			int shift = littleEndian ? i * 8 : (size - 1 - i) * 8;
			buffer[offset + i] = (byte) (shift < 64 ? (value >>> shift) & 0xff : 0);
		}
	}

	public static int byteArrayToInt(byte[] buffer)
	{
		// Reads at most 4 bytes, and fewer when the array is shorter, so a 2-byte array gives a
		// 16-bit value.
		return byteArrayToInt(buffer, 0, Math.min(4, buffer.length), false);
	}

	public static int byteArrayToInt(byte[] buffer, int offset)
	{
		return byteArrayToInt(buffer, offset, 4, false);
	}

	public static int byteArrayToInt(byte[] buffer, int offset, int size)
	{
		return byteArrayToInt(buffer, offset, size, false);
	}

	public static int byteArrayToInt(byte[] buffer, int offset, int size, boolean littleEndian)
	{
		// Bytes are read unsigned: size 2 with ff ff gives 65535, not -1. Only a size-4 value with
		// its top bit set becomes negative, and only through the cast.
		return (int) byteArrayToLong(buffer, offset, size, littleEndian);
	}

	public static short byteArrayToShort(byte[] buffer, int offset, int size)
	{
		// The cast to short turns 0xffff into -1.
		return (short) byteArrayToLong(buffer, offset, size, false);
	}

	public static long byteArrayToLong(byte[] buffer)
	{
		return byteArrayToLong(buffer, 0, Math.min(8, buffer.length), false);
	}

	public static long byteArrayToLong(byte[] buffer, int offset, int size)
	{
		return byteArrayToLong(buffer, offset, size, false);
	}

	public static long byteArrayToLong(byte[] buffer, int offset, int size, boolean littleEndian)
	{
		long value = 0;
		for (int i = 0; i < size; i++)
		{
			// Little-endian reads from the last byte backwards, so the accumulation stays the
			// same: 01 02 read little-endian gives 0x0201.
			int b = buffer[offset + (littleEndian ? size - 1 - i : i)] & 0xff;
			value = (value << 8) | b;
		}
		return value;
	}

	public static String byteArrayToString(byte[] buffer)
	{
		return byteArrayToString(buffer, 0, buffer.length);
	}

	public static String byteArrayToString(byte[] buffer, int offset, int size)
	{
		// Latin-1 maps each byte to exactly one char, so the length is kept.
		return new String(buffer, offset, size, StandardCharsets.ISO_8859_1);
	}

	public static String encodeHexString(byte[] buffer)
	{
		return encodeHexString(buffer, 0, buffer.length);
	}

	public static String encodeHexString(byte[] buffer, int offset, int size)
	{
		char[] chars = new char[size * 2];
		for (int i = 0; i < size; i++)
		{
			int b = buffer[offset + i] & 0xff;
			// High nibble first, in lowercase: 0xAB gives ab.
			chars[i * 2] = hexChars[b >> 4];
			chars[i * 2 + 1] = hexChars[b & 0x0f];
		}
		return new String(chars);
	}

	public static byte[] decodeHexString(String str)
	{
		int len = str.length();
		// An odd-length string gets a leading 0, so abc decodes as 0abc, which gives 0x0a 0xbc.
		if ((len & 0x01) != 0)
		{
			str = "0" + str;
			len++;
		}
		byte[] ret = new byte[len / 2];
		for (int i = 0; i < ret.length; i++)
			ret[i] = (byte) ((Character.digit(str.charAt(i * 2), 16) << 4) | Character.digit(str.charAt(i * 2 + 1), 16));
		return ret;
	}

	public static boolean startsWith(byte[] buffer, byte[] prefix)
	{
		// A null buffer or one shorter than the prefix never matches; an empty prefix matches any
		// non-null buffer.
		if (buffer == null || prefix == null || buffer.length < prefix.length)
			return false;
		for (int i = 0; i < prefix.length; i++)
		{
			if (buffer[i] != prefix[i])
				return false;
		}
		return true;
	}

	public static int getUnsignedShort(ByteBuffer buffer)
	{
		// Advances the buffer position by 2 and gives a value in 0..65535.
		return buffer.getShort() & 0xffff;
	}
}
