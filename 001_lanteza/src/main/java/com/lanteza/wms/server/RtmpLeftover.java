/*
 * A slice of unconsumed bytes: backing array, start offset and length.
 */
package com.lanteza.wms.server;

public class RtmpLeftover
{
	public byte[] buffer = null;
	public int offset = 0;
	public int len = 0;
}
