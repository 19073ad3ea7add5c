package com.lanteza.wms.request;

import java.util.List;

import org.apache.mina.common.ByteBuffer;

/**
 * RTMP bytes queued on a client for its ClientWorker.
 */
public class RequestData
{
	private ByteBuffer buffer = null;
	private int src = 0;
	private int maximumWaitTime = 0;
	private List respFuncs = null;
	private long queueTime = System.currentTimeMillis();

	public RequestData(ByteBuffer buffer, int src, int maximumWaitTime, List respFuncs)
	{
		this.buffer = buffer;
		this.src = src;
		this.maximumWaitTime = maximumWaitTime;
		this.respFuncs = respFuncs;
	}

	public ByteBuffer getBuffer()
	{
		return buffer;
	}

	public int getSrc()
	{
		return src;
	}

	public int getMaximumWaitTime()
	{
		return maximumWaitTime;
	}

	public List getRespFuncs()
	{
		return respFuncs;
	}

	public long getQueueTime()
	{
		return queueTime;
	}
}
