/*
 * A stack of start offsets: each push records where an atom begins and each pop returns the
 * latest. Nested atoms therefore close in reverse order, and popping an empty stack throws.
 */
package com.lanteza.wms.media.mp4.fragment;

import java.util.ArrayDeque;

/**
 * State of MP4FragmentWriter while it writes the atoms of a buffer: the start offsets of the open atoms.
 */
public class MP4FragmentWriterContext
{
	private ArrayDeque<Integer> startLocs = new ArrayDeque<Integer>();

	public void pushStartLoc(int startLoc)
	{
		startLocs.push(startLoc);
	}

	public int popStartLoc()
	{
		return startLocs.pop();
	}
}
