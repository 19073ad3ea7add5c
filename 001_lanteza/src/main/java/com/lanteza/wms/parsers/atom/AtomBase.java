/*
 * Base for one node in a tree of atoms, holding a type id, an optional raw payload and an ordered
 * list of child atoms. Children are matched by type id alone, or by type id plus a byte prefix of
 * their payload. The lookup and removal methods act on the first match in insertion order.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class AtomBase implements IAtom
{
	private String atomId = null;
	private byte[] data = null;
	private List<IAtom> children = new ArrayList<IAtom>();
	
	public AtomBase(String atomId)
	{
		this.atomId = atomId;
	}
	
	public String getId()
	{
		return atomId;
	}

	public byte[] getData()
	{
		return data;
	}

	public int getDataLen()
	{
		// A null payload counts as length zero.
		return data == null ? 0 : data.length;
	}

	public void setData(byte[] data)
	{
		this.data = data;
	}

	/**
	 * Adds up the full lengths that the children report, not their payload lengths.
	 */
	public int getChildrenAtomLength()
	{
		int length = 0;
		for(IAtom atom : children)
			length += atom.getAtomLength();
		return length;
	}

	public List<IAtom> getAtoms()
	{
		return children;
	}

	public void addAtom(IAtom atom)
	{
		children.add(atom);
	}

	public IAtom getAtom(String atomId)
	{
		for(IAtom atom : children)
		{
			if (atomId.equals(atom.getId()))
				return atom;
		}
		
		return null;
	}

	/**
	 * A null prefix matches nothing. An empty prefix falls back to a match on id alone. Otherwise
	 * a child matches only when its payload is at least as long as the prefix and starts with it.
	 */
	public IAtom getAtom(String atomId, byte[] data)
	{
		if (data == null)
			return null;
		
		int dataLength = data.length;
		if (dataLength == 0)
			return getAtom(atomId);

		for(IAtom atom : children)
		{
			if (atomId.equals(atom.getId()) && dataLength <= atom.getDataLen())
			{
				if (BufferUtils.startsWith(atom.getData(), data))
					return atom;
			}
		}
		
		return null;
	}

	/**
	 * Removes at most one child, the first whose id matches; later duplicates stay.
	 */
	public void removeAtom(String atomId)
	{
		int index = -1;
		for(int i = 0; i < children.size(); i++)
		{
			IAtom atom = children.get(i);
			if (atomId.equals(atom.getId()))
			{
				index = i;
				break;
			}
		}
		
		if (index != -1)
			children.remove(index);
	}

	/**
	 * Uses the same matching rules as the prefix form of getAtom, so a null prefix removes
	 * nothing.
	 */
	public void removeAtom(String atomId, byte[] data)
	{
		if (data == null)
			return;
		
		int dataLength = data.length;
		if (dataLength == 0)
		{
			removeAtom(atomId);
			return;
		}

		int index = -1;
		for(int i = 0; i < children.size(); i++)
		{
			IAtom atom = children.get(i);
			if (atomId.equals(atom.getId()) && dataLength <= atom.getDataLen())
			{
				if (BufferUtils.startsWith(atom.getData(), data))
				{
					index = i;
					break;
				}
			}
		}
		
		if (index != -1)
			children.remove(index);
	}
	
	public String toString()
	{
		return String.format(FileChunk.valueOf(-37 - 44, ""), getId(), getDataLen(), getDebugAtomBytes(data));
	}

	protected String getDebugAtomBytes(byte[] buf)
	{
		if (buf == null)
			return "";
		else
		{
			// Shows at most the first 16 payload bytes, with line breaks removed so the text stays
			// on one line.
			return DebugUtils.formatBytes(buf, 0, Math.min(buf.length, 16)).replaceAll("\n", "");
		}		
	}
	
}
