/*
 * Exposes the table's fields as ints, keeping the low 32 bits of each value.
 */
package com.lanteza.util;

/**
 * Table of int fields, read page by page from a file (or held in memory)
 */
public class FastIntBuffer extends FastBufferBase implements IFastIntBuffer
{
	public int get(int entry, int field)
	{
		return (int) getValue(entry, field);
	}
}
