package com.lanteza.wms.mediawriter.webm;

/**
 * An open EBML master element: its id and where its 8 byte size field and its data start.
 */
public class WebMWriterGroupItem
{
	private long id = 0;
	private int sizePosition = 0;
	private int dataPosition = 0;

	public WebMWriterGroupItem(long id, int sizePosition, int dataPosition)
	{
		this.id = id;
		this.sizePosition = sizePosition;
		this.dataPosition = dataPosition;
	}

	public long getId()
	{
		return id;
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
