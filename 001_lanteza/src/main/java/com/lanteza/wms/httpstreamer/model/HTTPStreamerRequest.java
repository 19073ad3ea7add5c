/*
 * Wraps an RTMP-side request message as an HTTP request. It keeps the message for getRTMPRequest
 * and reads the Range header into an HTTPStreamerByteRange.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.http.HTTPRequest;
import com.lanteza.wms.server.RtmpRequestMessage;

public class HTTPStreamerRequest extends HTTPRequest
{
	private RtmpRequestMessage rtmpRequest = null;

	public HTTPStreamerRequest(RtmpRequestMessage rtmpRequest)
	{
		super(rtmpRequest);
		this.rtmpRequest = rtmpRequest;
	}

	public RtmpRequestMessage getRTMPRequest()
	{
		return rtmpRequest;
	}

	/**
	 * The first range of a "Range: bytes=..." header: "a-b" (start a, length b-a+1), "a-" (start a, length -1, to the end)
	 * or "-n" (start -1, length n: the last n bytes). Null when there is no such header or it can't be read.
	 */
	public HTTPStreamerByteRange getByteRange()
	{
		return parseByteRange(getHeader("Range"));
	}

	public static HTTPStreamerByteRange parseByteRange(String value)
	{
		if (value == null)
			return null;

		String str = value.trim();
		int ind = str.indexOf('=');
		// The unit before '=' must be bytes, with case and spaces ignored; items=0-9 gives null.
		if (ind < 0 || !str.substring(0, ind).trim().equalsIgnoreCase("bytes"))
			return null;
		str = str.substring(ind + 1);
		// Only the first range of a list is kept: bytes=0-99,200-299 becomes 0-99.
		ind = str.indexOf(',');
		if (ind >= 0)
			str = str.substring(0, ind);
		str = str.trim();

		int dash = str.indexOf('-');
		if (dash < 0)
			return null;

		HTTPStreamerByteRange range = new HTTPStreamerByteRange();
		try
		{
			String startStr = str.substring(0, dash).trim();
			String endStr = str.substring(dash + 1).trim();
			if (startStr.length() == 0)
			{
				// A lone dash, as in bytes=-, names no range and gives null.
				if (endStr.length() == 0)
					return null;
				range.setRangeStart(-1);
				range.setRangeLen(Long.parseLong(endStr));
			}
			else
			{
				long start = Long.parseLong(startStr);
				range.setRangeStart(start);
				if (endStr.length() > 0)
				{
					long end = Long.parseLong(endStr);
					// A reversed range such as 500-100 gives null; 100-100 gives length 1.
					if (end < start)
						return null;
					range.setRangeLen(end - start + 1);
				}
				else
					range.setRangeLen(-1);
			}
		}
		catch (NumberFormatException e)
		{
			// Any part parseLong can't read, such as abc, -5-10 or a value past the long range,
			// gives null.
			return null;
		}
		return range;
	}
}
