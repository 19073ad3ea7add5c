/*
 * Exposes the table's fields as longs: unsigned values of up to dataSize bytes.
 */
package com.lanteza.util;

/**
 * Table of long fields, read page by page from a file (or held in memory)
 */
public class FastLongBuffer extends FastBufferBase implements IFastLongBuffer
{
	public long get(int entry, int field)
	{
		return getValue(entry, field);
	}
}
