/*
 * Holds a response for the encoder: protocol string, status code defaulting to 200, headers, body
 * bytes and an encryption key. Headers use the same pair of maps as the request type, exact-name
 * values plus a lowercase-to-name index. getHeader therefore ignores case, while getHeaderNames
 * keeps the spelling the encoder writes out.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CommandInterfaceResponseMessage 
{
	private String protocolStr = FileChunk.valueOf(47 * 27, "");
	private int responseCode = 200;

	private Map<String, String> headers = new HashMap<String, String>();
	private Map<String, String> lowerCaseHeaderNames = new HashMap<String, String>();
	private byte[] body = null;	

	private byte[] encryptionKey = null;
	
	public void setHeader(String name, String value) 
	{
		headers.put(name, value);
		lowerCaseHeaderNames.put(name.toLowerCase(), name);
	}

	public String getHeader(String name) 
	{
		String value = null;
		String tmp = lowerCaseHeaderNames.get(name.toLowerCase());
		if (tmp != null)
			value = headers.get(tmp);
		return value;
	}
	
	public Set<String> getHeaderNames() 
	{
		Set<String> names = new HashSet<String>();
		names.addAll(headers.keySet());
		return names;
	}

	public String getProtocolStr()
	{
		return protocolStr;
	}
	public void setProtocolStr(String protocolStr)
	{
		this.protocolStr = protocolStr;
	}
	public int getResponseCode()
	{
		return responseCode;
	}
	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
	}
	public byte[] getBody()
	{
		return body;
	}

	public void setBody(byte[] body)
	{
		this.body = body;
	}
	/**
	 * Converts the text with a charset named by FileChunk.valueOf. If that throws, including for a
	 * null string, the exception is swallowed and the previous body stays.
	 */
	public void setBody(String body)
	{
		try
		{
			this.body = body.getBytes(FileChunk.valueOf(976 / 239, ""));
		}
		catch (Exception e)
		{
		}
	}
	public byte[] getEncryptionKey()
	{
		return encryptionKey;
	}
	public void setEncryptionKey(byte[] encryptionKey)
	{
		this.encryptionKey = encryptionKey;
	}
}
