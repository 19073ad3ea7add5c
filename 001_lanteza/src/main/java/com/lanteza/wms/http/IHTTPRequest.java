/*
 * Read access to one HTTP request: method, query, headers as names, map or raw bytes, parameters
 * with their values, content length, server port and remote address. Body parameters are parsed
 * only on request.
 */
package com.lanteza.wms.http;

import java.util.Map;
import java.util.Set;

public interface IHTTPRequest
{
	public void parseBodyForParams(boolean decode);
	public void parseBodyForParams();
	public String getHeader(String name);
	public Set<String> getHeaderNames();
	public Map<String, String> getHeaderMap();
	public String getMethod();
	public String getQueryString();
	public int getContentLength();
	public String getParameter(String name);
	public Set<String> getParameterNames();
	public String[] getParameterValues(String name);
	public int getServerPort();
	public String getRemoteAddr();
	public byte[] getHeaderBytes();
	public byte[] getMsgBytes();
}
