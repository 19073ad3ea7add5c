/*
 * Root container for a parsed atom tree. It reports no payload, and its length is only the sum of
 * its children's lengths, with no header counted.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;

public class EmptyAtomHolder extends AtomBase
{
	public EmptyAtomHolder()
	{
		super(FileChunk.valueOf(9 * 41, ""));
	}

	public byte[] getData()
	{
		return null;
	}

	public int getDataLen()
	{
		return 0;
	}

	public int getAtomLength()
	{
		return super.getChildrenAtomLength();
	}
}
