package com.lanteza.util;

/**
 * Table of int fields, held in memory
 */
public class FastIntDirect extends FastBufferBase implements IFastIntBuffer
{
	public int get(int entry)
	{
		return (int) getValue(entry, 0);
	}

	public int get(int entry, int field)
	{
		return (int) getValue(entry, field);
	}
}
