/*
 * Length adds the 8-byte header to the data and children; for example, 12 data bytes plus a
 * 20-byte child give 40.
 */
package com.lanteza.wms.parsers.atom;

/**
 * An atom as it is in the file: 8 byte header (size, type), then its data or its child atoms.
 */
public class Atom extends AtomBase
{
	public static final int ATOMHEADERSIZE = 8;

	public Atom(String atomId)
	{
		super(atomId);
	}

	public int getAtomLength()
	{
		return ATOMHEADERSIZE + getDataLen() + getChildrenAtomLength();
	}
}
