package com.lanteza.util;

/**
 * Table of long fields, held in memory
 */
public class FastLongDirect extends FastBufferBase implements IFastLongBuffer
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
