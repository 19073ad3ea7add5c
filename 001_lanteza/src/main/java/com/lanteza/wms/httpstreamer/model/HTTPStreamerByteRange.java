/*
 * Describes a byte range by start offset and length, where a negative length means the range is
 * open-ended.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;

public class HTTPStreamerByteRange
{
	protected long rangeStart = 0;
	protected long rangeLen = -1;

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(FileChunk.valueOf(108 / 36, ""));
		sb.append(rangeStart);
		sb.append("-");
		// The end is inclusive: start 100 with length 50 gives 149; a negative length leaves
		// nothing after the dash.
		sb.append((rangeLen < 0) ? "" : Long.valueOf(rangeStart + rangeLen - 1));
		return sb.toString();
	}

	public long getRangeStart()
	{
		return rangeStart;
	}

	public void setRangeStart(long rangeStart)
	{
		this.rangeStart = rangeStart;
	}

	public long getRangeLen()
	{
		return rangeLen;
	}

	public void setRangeLen(long rangeLen)
	{
		this.rangeLen = rangeLen;
	}
}
