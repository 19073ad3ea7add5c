/*
 * Array checks that accept null: a null array counts as empty and as having length 0.
 */
package com.lanteza.util;

public class ArrayUtils
{
	public static boolean isEmpty(byte[] array)
	{
		return (array == null) || (array.length == 0);
	}
	
	public static boolean isEmpty(short[] array)
	{
		return (array == null) || (array.length == 0);
	}
	
	public static boolean isEmpty(Object[] array)
	{
		return (array == null) || (array.length == 0);
	}
	
	/**
	 * Returning 0 for null lets callers add lengths without a null check.
	 */
	public static int length(byte[] array)
	{
		return (array == null) ? 0 : array.length;
	}
}
