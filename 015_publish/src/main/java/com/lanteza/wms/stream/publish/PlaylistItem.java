/*
 * A plain value holder: only the index can change after construction, through setIndex.
 */
package com.lanteza.wms.stream.publish;

/**
 * An item of a server-side stream's playlist: a name, a start (-2 and below a live stream, -1 a
 * file from its beginning, 0 and above a file from that time) and a length (0 or below: no limit).
 */
public class PlaylistItem
{
	private String name = null;
	private int start = 0;
	private int length = -1;
	private int index = 0;

	/**
	 * Start and length are stored as given and not checked against the ranges in the class
	 * comment. As StreamTest shows, the first item of a playlist has index 0.
	 */
	public PlaylistItem(String name, int start, int length, int index)
	{
		this.name = name;
		this.start = start;
		this.length = length;
		this.index = index;
	}

	public String getName()
	{
		return name;
	}

	public int getStart()
	{
		return start;
	}

	public int getLength()
	{
		return length;
	}

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}
}
