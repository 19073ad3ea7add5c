/*
 * TranscoderPacketSorterHolder.send passes itself here, so the holder carries both the packet and
 * its destination.
 */
package com.lanteza.wms.transcoder.model;

/**
 * Takes the packets the packet sorter releases, in timecode order, for one destination.
 */
public interface ITranscoderWorkerSorterSender
{
	public void addSorterPacket(TranscoderPacketSorterHolder packet);
}
