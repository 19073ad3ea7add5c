/*
 * Holds the header bytes of one live fragment as a single packet fragment.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.IPacketFragment;

/**
 * The moof (and mdat header) bytes that lead a live fragment.
 */
public class SmoothStreamingFragmentHeader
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
