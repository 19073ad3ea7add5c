/*
 * Declares the bit-reading calls: remaining bits, skip, and reading or peeking n bits.
 */
package com.lanteza.util;

public interface IBitReader
{
	public int remaining();

	public void skip(int n);

	public int getInt(int n);

	public int peekInt(int n);
}
