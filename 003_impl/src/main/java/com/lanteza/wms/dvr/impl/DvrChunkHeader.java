/*
 * Holds the header fragment of one chunk. It is null until set, and the setter keeps the given
 * fragment itself.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.IPacketFragment;

/**
 *  The header of a DVR chunk: the moof (and other boxes) that precede the media data.
 */
public class DvrChunkHeader
{
	private IPacketFragment headerData = null;

	public IPacketFragment getHeaderData()
	{
		return headerData;
	}

	public void setHeaderData(IPacketFragment headerData)
	{
		this.headerData = headerData;
	}
}
