/*
 * The time is the wall clock in milliseconds at construction, so systime tells when the packet was
 * queued, not when it was decoded.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.amf.AMFPacket;

/**
 * A source packet waiting for the decoder, with the time it arrived.
 */
public class TranscoderAMFPacketHolder
{
	public AMFPacket packet = null;
	public long systime = 0;

	public TranscoderAMFPacketHolder(AMFPacket packet)
	{
		this.packet = packet;
		this.systime = System.currentTimeMillis();
	}
}
