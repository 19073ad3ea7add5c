/*
 * Node contract used by the parsers and AtomTreeToBytes. getAtomLength must count the header, data
 * and children, because serialization sizes its buffer from it.
 */
package com.lanteza.wms.parsers.atom;

import java.util.List;

/**
 * A node of an MP4 atom (box) tree: a four character id, the payload of a leaf, or child atoms.
 */
public interface IAtom
{
	public String getId();
	public byte[] getData();
	public int getDataLen();
	public void setData(byte[] data);
	public int getAtomLength();
	public List<IAtom> getAtoms();
	public void addAtom(IAtom atom);
	public IAtom getAtom(String atomId);
	public IAtom getAtom(String atomId, byte[] data);
	public void removeAtom(String atomId, byte[] data);
}
