/*
 * Holds one atom's type, its offset in the file, its total size and its header size, which
 * subclasses extend with parsed child atoms and fields. The copy constructor lets a generic atom
 * be rebuilt as a more specific subclass.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class QTAtom
{
	public static final String ATOM_UNKNOWN = "";

	String				type				= ATOM_UNKNOWN;
	long				offset		= 0;
	long				size			= 0;
	/**
	 * Part of size, so the payload length is size minus this value.
	 */
	long				headerSize	= 0;

	public QTAtom(String type, long offset, long size, long headerSize)
	{
		this.type = type;
		this.offset = offset;
		this.size = size;
		this.headerSize = headerSize;
	}

	public QTAtom(QTAtom ref)
	{
		type = ref.type;
		offset = ref.offset;
		size = ref.size;
		headerSize = ref.headerSize;
	}

	public String getType()
	{

		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public long getSize()
	{
		return size;
	}

	public void setSize(long size)
	{
		this.size = size;
	}

	public long getOffset()
	{
		return offset;
	}

	public void setOffset(long offset)
	{
		this.offset = offset;
	}

	public long getHeaderSize()
	{
		return headerSize;
	}

	public void setHeaderSize(long headerSize)
	{
		this.headerSize = headerSize;
	}

	/**
	 * For example, an atom of 24 bytes with an 8-byte header has 16 bytes of payload.
	 */
	public long getDataSize()
	{
		return size - headerSize;
	}

	public String toString()
	{
		return (Base64.insert("", 15 - -48) + type + FileChunk.valueOf(-17 - 60, "") + offset + FileChunk.valueOf(1125 / 171, "") + size + "");
	}

	/**
	 * Throws NullPointerException if this atom's own type was set to null.
	 */
	public boolean isType(String type)
	{
		return this.type.equals(type);
	}

}
