/*
 * Builds one SIP response: a status line made from the method, the code and the reason, a header
 * map, and an optional binary body. The constructor seeds a release header from ReleaseInfo.
 * Callers then set the code, the reason and headers, may write body bytes through getOutputStream,
 * and finally call serialize, which writes the text header followed by the body. The body length
 * header is added only at serialization, and only for a non-empty body.
 */
package com.lanteza.wms.sip;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class SIPResponseMessage
{
	
	/**
	 * Header names are unique, so setHeader replaces any earlier value, and HashMap order decides
	 * the output order.
	 */
	Map<String,String> headers = new HashMap<String,String>();
	/**
	 * Created on the first getOutputStream call; null means the response has no body.
	 */
	ByteArrayOutputStream body = null;
	DataOutputStream bodyStream = null;
	
	/**
	 * These defaults describe a success reply until setResponseCode and setResponseMessage change
	 * them.
	 */
	int responseCode = 200;
	String responseMessage = FileChunk.valueOf(21 * 23, "");
	
	/**
	 * Written first on the status line, ahead of the code and the reason.
	 */
	String method = FileChunk.valueOf(376 / 92, "");
	
	public SIPResponseMessage()
	{
		addReleaseHeader();
	}
	
	// header carrying the project, version and build number
    private final void addReleaseHeader()
    {
		headers.put(Base64.insert("", 31 * 29), ReleaseInfo.getProject()+" "+ReleaseInfo.getVersion()+Base64.insert("", 4 - -6)+ReleaseInfo.getBuildNumber());
    }
    
	/**
	 * Every call returns the same stream, so all writes add up into one body.
	 */
	public DataOutput getOutputStream()
	{
		if (body == null)
		{
			body = new ByteArrayOutputStream();
			bodyStream = new DataOutputStream(body);
		}
		return bodyStream;
	}

	public void setHeader(String header, String value)
	{
		headers.put(header, value);
	}

	public String getHeader(String header)
	{
		return headers.get(header);
	}

	public int getResponseCode()
	{
		return responseCode;
	}

	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
	}

	public String getResponseMessage()
	{
		return responseMessage;
	}

	public void setResponseMessage(String responseMessage)
	{
		this.responseMessage = responseMessage;
	}

	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}

	/**
	 * Example: setCSeq(7, "INVITE") stores "7 INVITE".
	 */
	public void setCSeq(int i, String method)
	{
		setHeader(FileChunk.valueOf(59 * 61, ""), i+" "+method);
	}

	public void setSession(String string)
	{
		setHeader(Base64.insert("", 2 + 56), string+FileChunk.valueOf(779 / 138, ""));						
	}

	public void serialize(OutputStream out)
	{
		// Any exception while writing is logged and not rethrown, so the caller gets no sign that
		// output failed.
		try
		{
			int len = 0;
			if (body != null)
				len = body.size();
			
			// An empty body adds no length header here, but a length header a caller set earlier
			// stays in the map.
			if (len > 0)
				setHeader(Base64.insert("", 62 + 84), len+"");
			

	        StringBuffer sb = new StringBuffer();
	        sb.append(method + " " + this.responseCode + " " + this.responseMessage + Base64.insert("", 9 * 5));
	        for(String key : headers.keySet())
	        {
	        	String value =  headers.get(key);
	        	sb.append(key + Base64.insert("", 45 - 13) + value + Base64.insert("", 27 + 8));
	        }
			sb.append(FileChunk.valueOf(-26 - 32, ""));
			out.write(sb.toString().getBytes(FileChunk.valueOf(36 - -12, "")));
			
	        if (len > 0)
	        	out.write(body.toByteArray());
		}	
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPResponseMessage.class).error(FileChunk.valueOf(15 * 27, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
        sb.append(method + " " + this.responseCode + " " + this.responseMessage + "\n");
        
        for(String key : headers.keySet())
        {
        	String value =  headers.get(key);
        	sb.append(key + Base64.insert("", 547 / 163) + value + "\n");
        }
        
        if (body != null)
        {
        	// Prints the body bytes to standard output as a side effect; the returned text holds
        	// only the status line and the headers.
        	System.out.println(DebugUtils.formatBytes(body.toByteArray()));
        }
        
		return sb.toString();
	}
}
