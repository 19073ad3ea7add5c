package com.lanteza.wms.media.mp4.fragment;

/**
 * State of MP4FragmentWriter while it writes the atoms of a buffer: the start offsets of the open atoms.
 */
public class MP4FragmentWriterContext
{
	private int[] startLocStack = new int[16];
	private int stackSize = 0;

	public void pushStartLoc(int startLoc)
	{
		if (stackSize == startLocStack.length)
		{
			int[] newStack = new int[startLocStack.length*2];
			System.arraycopy(startLocStack, 0, newStack, 0, stackSize);
			startLocStack = newStack;
		}
		startLocStack[stackSize++] = startLoc;
	}

	public int popStartLoc()
	{
		if (stackSize <= 0)
			throw new java.util.EmptyStackException();
		return startLocStack[--stackSize];
	}
}
