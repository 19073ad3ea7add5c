/*
 * Collects an encoded packet as a list of fragments and forwards itself to its sender when send is
 * called.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;

/**
 * An encoded packet held by the packet sorter until its turn comes; send() hands it to its destination's sender.
 */
public class TranscoderPacketSorterHolder
{
	public ITranscoderWorkerSorterSender sender = null;
	public int packetType = 0;
	public long packetTimecode = 0;
	public long submitTimecode = -1;
	public long addIndex = 0;
	public PacketFragmentList fragmentList = new PacketFragmentList();

	public TranscoderPacketSorterHolder(ITranscoderWorkerSorterSender sender, int packetType, long packetTimecode)
	{
		this.sender = sender;
		this.packetType = packetType;
		this.packetTimecode = packetTimecode;
	}

	/**
	 * Fragments are kept in the order they are added.
	 */
	public void addFragment(byte[] buffer, int offset, int len)
	{
		fragmentList.addPacketFragment(new PacketFragment(buffer, offset, len));
	}

	/**
	 * With no sender, send does nothing and the packet goes nowhere.
	 */
	public void send()
	{
		if (sender != null)
			sender.addSorterPacket(this);
	}
}
