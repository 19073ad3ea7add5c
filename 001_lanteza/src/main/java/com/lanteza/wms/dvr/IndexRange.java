/*
 * Immutable pair of inclusive indexes. The no-argument form is -1 to -1, which isEmpty reports as
 * empty.
 */
package com.lanteza.wms.dvr;

/**
 * An inclusive range of entry indexes; a range with a negative start is empty.
 */
public class IndexRange
{
	private int startIndex = -1;
	private int endIndex = -1;

	public IndexRange()
	{
	}

	public IndexRange(int startIndex, int endIndex)
	{
		this.startIndex = startIndex;
		this.endIndex = endIndex;
	}

	public int getStartIndex()
	{
		return startIndex;
	}

	public int getEndIndex()
	{
		return endIndex;
	}

	public boolean isEmpty()
	{
		return startIndex < 0 || endIndex < startIndex;
	}

	public boolean isInRange(int index)
	{
		// Example: [3-5] holds 3, 4 and 5, while [5-3] and a range starting at -1 hold nothing.
		return !isEmpty() && index >= startIndex && index <= endIndex;
	}

	@Override
	public String toString()
	{
		return "[" + startIndex + "-" + endIndex + "]";
	}
}
