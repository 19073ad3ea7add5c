/*
 * Tracks a wrapping counter as a growing long. set masks each raw value to the bit width and moves
 * the stored value by the shortest signed step from its low bits.
 */
package com.lanteza.util;

/**
 * Unrolls a counter of a given bit width (such as a 32-bit RTP timestamp) that wraps around into a long
 */
public class RolloverLong
{
	private long range = 0;
	private long mask = 0;
	private long value = 0;
	private boolean isSet = false;

	public RolloverLong(int bits)
	{
		this.range = 1L << bits;
		this.mask = range - 1;
	}

	/**
	 * Sets the next raw (wrapping) value: the result is the unrolled value nearest the previous one
	 */
	public void set(long raw)
	{
		raw &= mask;
		if (!isSet)
		{
			value = raw;
			isSet = true;
			return;
		}
		long last = value & mask;
		long delta = raw - last;
		// A jump of exactly half the range counts as forward. With 32 bits, value 0xFFFFFFF0
		// followed by raw 0x10 gives delta -0xFFFFFFE0; adding 2^32 makes it 32, so the value
		// becomes 0x100000010.
		if (delta > range / 2)
			delta -= range;
		else if (delta < -(range / 2))
			delta += range;
		value += delta;
	}

	/**
	 * Sets the unrolled value itself
	 */
	public void setAbs(long value)
	{
		this.value = value;
		this.isSet = true;
	}

	public long get()
	{
		return value;
	}

}
