/*
 * Read-only view of one packet slice with its sample number and packet type, as HTTPCryptoHolder
 * implements it.
 */
package com.lanteza.wms.httpstreamer.model;

public interface IHTTPCryptoHolder
{
	public long getSample();
	public int getPacketType();
	public byte[] getBuffer();
	public int getOffset();
	public int getSize();
}
