/*
 * Checks that RolloverLong turns a wrapping 32-bit value into a continuous count, forward and back
 * across the wrap, and that setAbs sets a new base.
 */
package com.lanteza.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class RolloverLongTest
{
	@Test
	public void unrollsAcrossWrap()
	{
		RolloverLong value = new RolloverLong(32);
		value.set(0xFFFFFFF0L);
		// 0xFFFFFFF0 to 0x10 is a step of 0x20 forward across the wrap, so the count becomes
		// 0x100000010.
		value.set(0x10L);
		assertEquals(0x100000010L, value.get());
		value.set(0xFFFFFFF8L); // a little back, across the wrap again
		assertEquals(0xFFFFFFF8L, value.get());
		value.setAbs(5);
		value.set(7);
		assertEquals(7, value.get());
	}
}
