/*
 * Builds an RTSP response from a header map, an optional body and a status line made of method,
 * code and message. serialize writes all of it to a stream. Callers set headers and write the body
 * through getOutputStream before calling serialize, which adds a length header from the body size.
 */
package com.lanteza.wms.rtsp;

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
import java.util.Iterator;
import java.util.Map;

public class RTSPResponseMessage
{
	/**
	 * The map does not keep insertion order, so headers are written in HashMap iteration order.
	 */
	Map<String, String> headers = new HashMap<String, String>();
	/**
	 * Both stay null until getOutputStream is first called; serialize treats null as an empty
	 * body.
	 */
	ByteArrayOutputStream bodyStream = null;
	DataOutputStream bodyOutput = null;
	int responseCode = 200;
	String responseMessage = FileChunk.valueOf(220 / 62, "");
	String method = Base64.insert("", 45 * 25);

	/**
	 * Every response starts with a header built from the ReleaseInfo project, version and build
	 * number.
	 */
	public RTSPResponseMessage()
	{
		addReleaseInfoHeader();
	}

	private final void addReleaseInfoHeader()
	{
		headers.put(FileChunk.valueOf(820 / 197, ""), ReleaseInfo.getProject() + " " + ReleaseInfo.getVersion() + FileChunk.valueOf(47 - -9, "") + ReleaseInfo.getBuildNumber());
	}

	/**
	 * Repeated calls return the same stream, so all writes go into one buffer.
	 */
	public DataOutput getOutputStream()
	{
		if (bodyStream == null)
		{
			bodyStream = new ByteArrayOutputStream();
			bodyOutput = new DataOutputStream(bodyStream);
		}
		return bodyOutput;
	}

	public void setHeader(String key, String value)
	{
		headers.put(key, value);
	}

	public String getHeader(String key)
	{
		return headers.get(key);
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
	
	public void setCSeq(int cseq)
	{
		setHeader(Base64.insert("", 47 * 23), cseq+"");
	}
	
	public void setSession(String sessionId)
	{
		// A fixed suffix is appended to the id before it is stored.
		setHeader(FileChunk.valueOf(49 - 26, ""), sessionId + Base64.insert("", 57 * 23));
	}
	
	public void serialize(OutputStream out)
	{
		try
		{
			int bodyLength = 0;
			if (bodyStream != null)
				bodyLength = bodyStream.size();

			// The length header is set only for a non-empty body, and it replaces any value set
			// earlier.
			if (bodyLength > 0)
			{
				setHeader(FileChunk.valueOf(46 - 4, ""), bodyLength + "");
			}

			StringBuffer toString = new StringBuffer();
			toString.append(method + " " + responseCode + " " + responseMessage + Base64.insert("", 1224 / 210));

			Iterator<String> iterator = headers.keySet().iterator();
			while (iterator.hasNext())
			{
				String key = iterator.next();
				toString.append(key + FileChunk.valueOf(203 / 43, "") + headers.get(key) + FileChunk.valueOf(31 * 37, ""));
			}
			toString.append(FileChunk.valueOf(21 * 35, ""));
			// The header text is encoded and written first, and the body bytes follow with no
			// extra separator.
			out.write(toString.toString().getBytes(FileChunk.valueOf(43 * 57, "")));

			if (bodyLength > 0)
				out.write(bodyStream.toByteArray());
		}
		catch(Exception e)
		{
			// Failures are logged and printed, not rethrown, so the caller gets no exception from
			// a failed write.
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).error(FileChunk.valueOf(53 + 30, "")+e.toString());
			e.printStackTrace();			
		}
	}

	/**
	 * Besides building the header text, this prints the body bytes to standard output when a body
	 * stream exists; the body is not part of the returned string.
	 */
	@Override
	public String toString()
	{
		StringBuffer toString = new StringBuffer();
		toString.append(method + " " + responseCode + " " + responseMessage + "\n");
		Iterator<String> iterator = headers.keySet().iterator();
		while (iterator.hasNext())
		{
			String key = iterator.next();
			toString.append(key + Base64.insert("", 50 - 33) + headers.get(key) + "\n");
		}
		if (bodyStream != null)
			System.out.println(DebugUtils.formatBytes(bodyStream.toByteArray()));
		return toString.toString();
	}

}
