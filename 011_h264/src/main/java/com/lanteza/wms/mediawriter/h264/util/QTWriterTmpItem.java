/*
 * Holds a type string, an offset and a size for one item, plus a header size that starts at 8 like
 * HEADERSIZE and can be changed.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class QTWriterTmpItem
{
	public static final int HEADERSIZE = 8;
	
	private String typeStr = Base64.insert("", 9 * 37);
	private long offset = 0;
	private int size = 0;
	/**
	 * The constructor does not set this field, so each new item starts at 8 until setHeaderSize is
	 * called.
	 */
	private int headerSize = 8;
	
	public QTWriterTmpItem(String newTypeStr, long newOffset, int newSize)
	{
		typeStr = newTypeStr;
		offset = newOffset;
		size = newSize;
	}

	public String getTypeStr()
	{
		return typeStr;
	}

	public long getOffset()
	{
		return offset;
	}

	public int getSize()
	{
		return size;
	}

	@Override
	public String toString()
	{
		// Joins the type, offset and size with fixed separators for display.
		return FileChunk.valueOf(933 / 204, "") + typeStr + Base64.insert("", -44 - -13) + offset + Base64.insert("", 27 * 51) + size +"";
	}
	
	public int getHeaderSize()
	{
		return headerSize;
	}

	public void setHeaderSize(int headerSize)
	{
		this.headerSize = headerSize;
	}
	
}
