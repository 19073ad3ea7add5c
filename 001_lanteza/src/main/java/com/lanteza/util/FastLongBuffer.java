package com.lanteza.util;

/**
 * Table of long fields, read page by page from a file
 */
public class FastLongBuffer extends FastBufferBase implements IFastLongBuffer
{
	public long get(int entry)
	{
		return (long) getValue(entry, 0);
	}

	public long get(int entry, int field)
	{
		return (long) getValue(entry, field);
	}
}
