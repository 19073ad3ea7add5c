/*
 * Collects an RTMP message's body chunk by chunk, with setSize giving the full length. getMessage
 * parses the gathered bytes as AMF once and keeps the result until more data arrives. The data
 * methods are synchronized, so chunks can be added from one thread while another reads.
 */
package com.lanteza.wms.request;

import com.lanteza.wms.amf.AMFDataList;

/**
 * One RTMP message as it comes in: its header values and its body, which arrives in chunks.
 * It is partial until all of its size has been added.
 */
public class RequestFunction
{
	private int size = 0;
	private int src = 0;
	private int type = 0;
	private long timecode = 0;
	private int wmsNumber = 0;
	private int headerSize = 0;
	private byte[] data = new byte[0];
	private int dataLen = 0;
	private AMFDataList message = null;

	public synchronized void addData(byte[] buffer, int offset, int len)
	{
		if (dataLen + len > data.length)
		{
			// Grows straight to the full message size when it is known, so a message needs one
			// allocation however many chunks it arrives in. Example: size 4000 with a first chunk
			// of 128 allocates 4000 bytes.
			byte[] newData = new byte[Math.max(dataLen + len, size)];
			System.arraycopy(data, 0, newData, 0, dataLen);
			data = newData;
		}
		System.arraycopy(buffer, offset, data, dataLen, len);
		dataLen += len;
		// Drops the cached parse so that getMessage reflects the new bytes.
		message = null;
	}

	public synchronized byte[] getData()
	{
		// When the array is exactly full, the internal array itself is returned, so the caller
		// shares it instead of getting a copy.
		if (dataLen == data.length)
			return data;
		byte[] ret = new byte[dataLen];
		System.arraycopy(data, 0, ret, 0, dataLen);
		return ret;
	}

	public synchronized boolean isPartial()
	{
		return dataLen < size;
	}

	/**
	 * The body as AMF: commands and data of the AMF3 kinds (17, 15) start with a format byte
	 * that is skipped.
	 */
	public synchronized AMFDataList getMessage()
	{
		if (message == null)
		{
			int offset = 0;
			if ((type == 17 || type == 15) && dataLen > 0 && data[0] == 0)
				offset = 1;
			message = new AMFDataList(data, offset, dataLen - offset);
		}
		return message;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public int getWmsNumber()
	{
		return wmsNumber;
	}

	public void setWmsNumber(int wmsNumber)
	{
		this.wmsNumber = wmsNumber;
	}

	public void setHeaderSize(int headerSize)
	{
		this.headerSize = headerSize;
	}
}
