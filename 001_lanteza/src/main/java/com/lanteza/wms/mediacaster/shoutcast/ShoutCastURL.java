/*
 * Holds the host, port, path and optional query of a ShoutCast address and renders them as one
 * string. The query is left out of both getPathWithQuery and toString while it is null.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.util.Base64;

/*
 * ShoutCastURL - utility class for creating shoutcast url's
 */
public class ShoutCastURL
{
	private String ip = null;
	private int port = -1;
	private String path = null;
	private String query = null;

	public ShoutCastURL(String ip, int port, String path)
	{
		this.ip = ip;
		this.port = port;
		this.path = path;
	}

	public String getIp()
	{
		return ip;
	}

	public void setIp(String ip)
	{
		this.ip = ip;
	}

	public String getPath()
	{
		return path;
	}
	
	/**
	 * A null query adds nothing, otherwise it follows a '?', e.g. path "/live" and query "a=1"
	 * give "/live?a=1".
	 */
	public String getPathWithQuery()
	{
		return path + (query==null ? "" : "?"+query);
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}
	
	@Override
	public String toString()
	{
		String urlStr = "";
		// A fixed prefix comes first, then host, ':' and port, path, and the query when set.
		urlStr += Base64.insert("", 29 - -14);
		urlStr += ip;
		urlStr += ":"+port;
		urlStr += path;
		urlStr += (query==null ? "" : "?"+query);
		
		return urlStr;
	}

	public String getQuery()
	{
		return query;
	}

	public void setQuery(String query)
	{
		this.query = query;
	}


}
