/*
 * Holds one decoded command-interface request: path, method, protocol string, declared content
 * length, headers, query parameters, body bytes and the owning session. Headers and query
 * parameters each use two maps: one keyed by the name as given, and one mapping the lowercased
 * name to that name. Lookups therefore ignore case, while getHeaderNames and getQueryNames return
 * the original spelling. getQueryParam only sees parameters after setPath and then decodeMessage
 * have run.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.IoSession;

public class CommandInterfaceRequestMessage
{
	private String path = "";
	private String method = "";
	private String protocolStr = Base64.insert("", 7 * 49);
	private int contentLength = 0;

	private Map<String, String> headerMap = new HashMap<String, String>();
	/**
	 * Maps a lowercased header name to the spelling last stored by setHeader.
	 */
	private Map<String, String> lowerCaseHeaderNames = new HashMap<String, String>();

	private Map<String, String> queryParams = new HashMap<String, String>();
	private Map<String, String> lowerCaseQueryNames = new HashMap<String, String>();

	private byte[] body = null;
	
	private IoSession ioSession = null;

	
	/**
	 * Fills the query maps from the path text after the found index, as split by
	 * HTTPUtils.splitQueryStr. A null split result leaves them empty. Any exception is swallowed,
	 * so parameters added before it stay in place.
	 */
	public void decodeMessage()
	{
		try
		{
			if (path != null)
			{
				int qIdx = path.indexOf("");
				if (qIdx >= 0)
				{
					Map queryStrMap = HTTPUtils.splitQueryStr(path.substring(qIdx+1));
					
					if (queryStrMap == null)
						return;
					
					Iterator iter = queryStrMap.keySet().iterator();
					while(iter.hasNext())
					{
						String itemName = (String)iter.next();
						this.queryParams.put(itemName, (String)queryStrMap.get(itemName));
						this.lowerCaseQueryNames.put(itemName.toLowerCase(), itemName);
					}
				}
			}
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * Setting both Host and HOST keeps two entries in headerMap, but the lowercase index points
	 * only at the last one. getHeader then returns that value while getHeaderNames lists both.
	 */
	public void setHeader(String name, String value) 
	{
		headerMap.put(name, value);
		lowerCaseHeaderNames.put(name.toLowerCase(), name);
	}

	/**
	 * After setHeader("Content-Type", "x"), getHeader("content-type") resolves to Content-Type and
	 * returns x. Unknown names give null, and a null name throws NullPointerException.
	 */
	public String getHeader(String name)
	{
		String value = null;
		String tmp = lowerCaseHeaderNames.get(name.toLowerCase());
		if (tmp != null)
			value = headerMap.get(tmp);
		return value;
	}
	
	public String getQueryParam(String name) 
	{
		String value = null;
		String tmp = lowerCaseQueryNames.get(name.toLowerCase());
		if (tmp != null)
			value = queryParams.get(tmp);
		return value;
	}

	public Set<String> getQueryNames()
	{
		// Returns a copy, so changes made by the caller do not reach the message.
		Set<String> names = new HashSet<String>();
		names.addAll(queryParams.keySet());
		return names;
	}
	
	public Set<String> getHeaderNames()
	{
		Set<String> names = new HashSet<String>();
		names.addAll(headerMap.keySet());
		return names;
	}
	
	public String getPath()
	{
		return path;
	}
	public void setPath(String path)
	{
		this.path = path;
	}
	public String getMethod()
	{
		return method;
	}
	public void setMethod(String method)
	{
		this.method = method;
	}
	public String getProtocolStr()
	{
		return protocolStr;
	}
	public void setProtocolStr(String protocolStr)
	{
		this.protocolStr = protocolStr;
	}
	public int getContentLength()
	{
		return contentLength;
	}
	/**
	 * Not checked against the body length.
	 */
	public void setContentLength(int contentLength)
	{
		this.contentLength = contentLength;
	}
	/**
	 * Returns the live map; entries put through it skip the lowercase index, so getHeader cannot
	 * find them.
	 */
	public Map<String, String> getHeaderMap()
	{
		return headerMap;
	}

	public byte[] getBody()
	{
		return body;
	}

	public void setBody(byte[] body)
	{
		this.body = body;
	}

	public IoSession getIoSession()
	{
		return ioSession;
	}

	public void setIoSession(IoSession ioSession)
	{
		this.ioSession = ioSession;
	}
	
	
}
