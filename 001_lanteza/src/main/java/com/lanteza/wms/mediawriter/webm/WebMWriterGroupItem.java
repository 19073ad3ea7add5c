/*
 * Fixed pair of absolute write positions recorded by pushGroupStart: the 8 byte size placeholder
 * and the first data byte. popGroupStart uses them to compute the size and write it in.
 */
package com.lanteza.wms.mediawriter.webm;

/**
 * An open EBML master element: where its 8 byte size field and its data start.
 */
public class WebMWriterGroupItem
{
	private int sizePosition = 0;
	private int dataPosition = 0;

	public WebMWriterGroupItem(int sizePosition, int dataPosition)
	{
		this.sizePosition = sizePosition;
		this.dataPosition = dataPosition;
	}

	public int getSizePosition()
	{
		return sizePosition;
	}

	public int getDataPosition()
	{
		return dataPosition;
	}
}
