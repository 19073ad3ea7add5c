/*
 * Wraps the MINA buffer of one batch of received bytes; getBuffer returns the buffer given to the
 * constructor.
 */
package com.lanteza.wms.request;

import java.util.List;

import org.apache.mina.common.ByteBuffer;

/**
 * RTMP bytes queued on a client for its ClientWorker.
 */
public class RequestData
{
	private ByteBuffer buffer = null;

	public RequestData(ByteBuffer buffer, int src, int maximumWaitTime, List respFuncs)
	{
		this.buffer = buffer;
	}

	public ByteBuffer getBuffer()
	{
		return buffer;
	}
}
