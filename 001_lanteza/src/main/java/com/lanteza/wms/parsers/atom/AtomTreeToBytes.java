/*
 * Serializes an atom tree depth first into one buffer sized by the root's getAtomLength.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.BufferUtils;

/**
 * Writes an atom tree back to bytes (the reverse of AtomBytesToTree). An EmptyAtomHolder writes only its children.
 */
public class AtomTreeToBytes
{
	public byte[] toBytes(IAtom atom)
	{
		byte[] buf = new byte[atom.getAtomLength()];
		writeAtom(atom, buf, 0);
		return buf;
	}

	/**
	 * Returns the offset after what it wrote, which is where the next sibling starts.
	 */
	private int writeAtom(IAtom atom, byte[] buf, int offset)
	{
		if (!(atom instanceof EmptyAtomHolder))
		{
			BufferUtils.intToByteArray(atom.getAtomLength(), buf, offset, 4);
			String id = atom.getId();
			for(int i=0;i<4;i++)
				buf[offset+4+i] = (byte)(id != null && i < id.length() ? id.charAt(i) : ' ');
			offset += 8;
			byte[] data = atom.getData();
			if (data != null)
			{
				System.arraycopy(data, 0, buf, offset, data.length);
				offset += data.length;
			}
		}
		for(IAtom child : atom.getAtoms())
			offset = writeAtom(child, buf, offset);
		return offset;
	}
}
