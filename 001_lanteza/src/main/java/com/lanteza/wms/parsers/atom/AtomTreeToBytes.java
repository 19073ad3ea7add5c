package com.lanteza.wms.parsers.atom;

/**
 * Writes an atom tree back to bytes (the reverse of AtomBytesToTree). An EmptyAtomHolder writes only its children.
 */
public class AtomTreeToBytes
{
	public AtomTreeToBytes()
	{
	}

	public byte[] toBytes(IAtom atom)
	{
		byte[] buf = new byte[atom.getAtomLength()];
		writeAtom(atom, buf, 0);
		return buf;
	}

	private int writeAtom(IAtom atom, byte[] buf, int offset)
	{
		if (!(atom instanceof EmptyAtomHolder))
		{
			int length = atom.getAtomLength();
			buf[offset] = (byte)((length >> 24) & 0xFF);
			buf[offset+1] = (byte)((length >> 16) & 0xFF);
			buf[offset+2] = (byte)((length >> 8) & 0xFF);
			buf[offset+3] = (byte)(length & 0xFF);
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
