/*
 * Offers an option-flag API on top of java.util.Base64.
 */
package com.lanteza.util;

public class Base64
{
	public static final int NO_OPTIONS = 0;
	public static final int DONT_BREAK_LINES = 8;

	public static String insert(String str, int n)
	{
		return str;
	}

	public static String encodeBytes(byte[] source)
	{
		return encodeBytes(source, 0, source.length, NO_OPTIONS);
	}

	public static String encodeBytes(byte[] source, int options)
	{
		return encodeBytes(source, 0, source.length, options);
	}

	public static String encodeBytes(byte[] source, int off, int len, int options)
	{
		byte[] data = source;
		// Copies only when a slice is asked for; a whole-array call encodes the source directly.
		if (off != 0 || len != source.length)
		{
			data = new byte[len];
			System.arraycopy(source, off, data, 0, len);
		}
		// Without DONT_BREAK_LINES the MIME encoder breaks the output every 76 chars with a bare
		// newline; with the flag the output is one unbroken line.
		java.util.Base64.Encoder encoder = (options & DONT_BREAK_LINES) != 0 ? java.util.Base64.getEncoder() : java.util.Base64.getMimeEncoder(76, new byte[]{'\n'});
		return encoder.encodeToString(data);
	}

	public static byte[] decode(String s)
	{
		// The MIME decoder skips chars outside the alphabet, so the line breaks written by
		// encodeBytes decode without error.
		return java.util.Base64.getMimeDecoder().decode(s.trim());
	}
}
