/*
 * Collects fragments in order and joins them: size sums their lengths, and toByteArray copies each
 * slice end to end into one new array.
 */
package com.lanteza.util;

import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of packet fragments that together make one body
 */
public class PacketFragmentList
{
	private List<IPacketFragment> fragments = new ArrayList<IPacketFragment>();

	public void addPacketFragment(IPacketFragment fragment)
	{
		if (fragment == null)
			return;
		fragments.add(fragment);
	}

	public void addPacketFragments(PacketFragmentList fragmentList)
	{
		if (fragmentList != null)
			fragments.addAll(fragmentList.fragments);
	}

	public List<IPacketFragment> getFragments()
	{
		return fragments;
	}

	/**
	 * Total number of bytes of all fragments
	 */
	public int size()
	{
		int total = 0;
		for (IPacketFragment fragment : fragments)
			total += fragment.getLen();
		return total;
	}

	public byte[] toByteArray()
	{
		byte[] ret = new byte[size()];
		int pos = 0;
		for (IPacketFragment fragment : fragments)
		{
			// A fragment with a null buffer still advances pos and leaves zeros. For example,
			// lengths 3 and 2 give a 5-byte array with the second slice starting at index 3.
			if (fragment.getBuffer() != null)
				System.arraycopy(fragment.getBuffer(), fragment.getOffset(), ret, pos, fragment.getLen());
			pos += fragment.getLen();
		}
		return ret;
	}
}
