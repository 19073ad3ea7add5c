/*
 * Parses a byte buffer of length-prefixed atoms into atom objects. Each atom begins with a 4-byte
 * length that counts its own 8-byte header, then a 4-byte type name. Types in a fixed container
 * set are parsed recursively as children; any other type keeps the bytes after its header as its
 * payload. The read position is an instance field shared by the recursive calls, so one instance
 * must not run two parses at once.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

public class AtomBytesToTree
{
	private int offset = 0;

	public AtomBytesToTree()
	{
	}

	/**
	 * Returns a holder whose children are the top-level atoms. A null buffer fails on its length.
	 */
	public IAtom bytesToAtoms(byte[] atomData)
	{
		EmptyAtomHolder root = new EmptyAtomHolder();
		offset = 0;
		this.parseAtoms(root, atomData, atomData.length);
		return root;
	}

	/**
	 * Parses atoms until the offset reaches the end bound. A container's bound is its own start
	 * plus its length, so its children cannot read past it.
	 */
	private final void parseAtoms(IAtom parent, byte[] atomData, int filePos)
	{
		while (offset < filePos)
		{
			int currentFilePos = offset;
			
			// Fewer than 8 bytes left cannot hold a header, so the rest is skipped.
			if (filePos - offset < 8)
			{
				offset=filePos;
				return;
			}

			int atomLength = BufferUtils.byteArrayToInt(atomData, offset, 4);
			// A length below 8 or past the bound ends this level by jumping the offset to the
			// bound, which drops whatever is left at that level.
			if (atomLength < 8 || atomLength > filePos - offset)
			{
				offset=filePos;
				return;
			}
			offset += 4;

			String atomType = BufferUtils.byteArrayToString(atomData, offset, 4);
			offset += 4;

			// create a new atom for this object
			IAtom atom = new Atom(atomType);
			
			if(parent!=null)
				parent.addAtom(atom);

			if (containsChildren(atomType))
			{
				this.parseAtoms(atom, atomData, currentFilePos + atomLength);
			}
			else
			{
				// store the data
				int dataLength = atomLength - 8;
				// For example, a length of 16 leaves 8 payload bytes. A length of exactly 8 stores
				// no payload, so the data stays null.
				if (dataLength > 0)
				{
					byte[] data = new byte[dataLength];
					System.arraycopy(atomData, offset, data, 0, data.length);
					atom.setData(data);
				}
			}
			
			// The offset is reset from the atom's declared length, whatever a recursive parse left
			// it at.
			offset = currentFilePos + atomLength;
		}
		
	}

	/**
	 * Returns true only for the fixed set of type names listed below; every other type is treated
	 * as a leaf.
	 */
	public boolean containsChildren(String atomType)
	{
		if (Base64.insert("", 362 / 71).equals(atomType))
			return true;
		else if (Base64.insert("% 22", -8 - 39).equals(atomType))
			return true;
		else if (Base64.insert("()(>", -57 - 2).equals(atomType))
			return true;
		else if (FileChunk.valueOf(22 + 76, "61%.").equals(atomType))
			return true;
		else if (Base64.insert("", 7 * 5).equals(atomType))
			return true;
		else if (Base64.insert("hoin", 1099 / 210).equals(atomType))
			return true;
		else if (Base64.insert("", 11 - -24).equals(atomType))
			return true;
		else if (Base64.insert("  7:", 5 * 23).equals(atomType))
			return true;
		else
			return false;
	}

	public IAtom bytesToAtom(byte[] atomData)
	{
		offset = 0;
		return this.parseAtom(atomData, atomData.length);
	}

	/**
	 * Uses the same rules as parseAtoms but attaches no parent, so with several top-level atoms
	 * only the last one parsed is returned. It returns null when nothing valid is found.
	 */
	private final IAtom parseAtom(byte[] atomData, int filePos)
	{
		IAtom atom = null;

		while (offset < filePos)
		{
			int currentFilePos = offset;
			
			if (filePos - offset < 8)
			{
				offset=filePos;
				break;
			}

			int atomLength = BufferUtils.byteArrayToInt(atomData, offset, 4);
			if (atomLength < 8 || atomLength > filePos - offset)
			{
				offset=filePos;
				break;
			}
			offset += 4;

			String atomType = BufferUtils.byteArrayToString(atomData, offset, 4);
			offset += 4;

			// create a new atom for this object
			atom = new Atom(atomType);

			if (containsChildren(atomType))
			{
				this.parseAtoms(atom, atomData, currentFilePos + atomLength);
			}
			else
			{
				// store the data
				int dataLength = atomLength - 8;
				if (dataLength > 0)
				{
					byte[] data = new byte[dataLength];
					System.arraycopy(atomData, offset, data, 0, data.length);
					atom.setData(data);
				}
			}
			
			offset = currentFilePos + atomLength;
		}
		
		return atom;
	}
}
