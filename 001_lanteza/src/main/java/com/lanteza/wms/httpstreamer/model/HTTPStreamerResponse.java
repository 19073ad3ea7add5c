/*
 * Adapts RtmpResponseMessage to IHTTPResponse by passing each call through unchanged. The wrapped
 * message is its only state, so headers and the code set here land directly on that message.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.io.OutputStream;

public class HTTPStreamerResponse implements IHTTPResponse
{
	private RtmpResponseMessage rtmpResponse = null;

	public HTTPStreamerResponse(RtmpResponseMessage rtmpResponse)
	{
		this.rtmpResponse = rtmpResponse;
	}

	public void setHeader(String name, String value)
	{
		rtmpResponse.setHeader(name, value);
	}

	public void removeHeader(String name)
	{
		rtmpResponse.removeHeader(name);
	}

	public void setResponseCode(int responseCode)
	{
		rtmpResponse.setResponseCode(responseCode);
	}

	public OutputStream getOutputStream()
	{
		return rtmpResponse.getOutputStream();
	}

	public int getHeaderSize()
	{
		return rtmpResponse.getHeaderSize();
	}
}
