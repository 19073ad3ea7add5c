/*
 * Stand-in (stubs/) for the class of the changed MINA 1.x the code was written against, which no registry serves
 * and mina-core 1.1.7 lacks. Written for this project from its callers, with only the members they use.
 */
package org.apache.mina.transport.socket.nio;

import java.util.List;

import org.apache.mina.common.ByteBuffer;

/**
 * A message made of a list of buffers, carried as the extra of a ByteBuffer
 * (WriteListenerSupport.setExtra); WriteListenerSupport writes the list in its place.
 */
public class FastMinaMessage
{
	private List bodyList = null;
	private long size = 0;

	public FastMinaMessage(List bodyList, long size)
	{
		this.bodyList = bodyList;
		this.size = size;
	}

	public int getSize()
	{
		return (int) size;
	}

	// the buffers of the list (size bytes in all) joined into one buffer ready for writing
	public ByteBuffer toByteBuffer()
	{
		ByteBuffer out = ByteBuffer.allocate((int) size, false);
		for (Object o : bodyList)
			out.put(((ByteBuffer) o).duplicate());
		out.flip();
		return out;
	}
}
