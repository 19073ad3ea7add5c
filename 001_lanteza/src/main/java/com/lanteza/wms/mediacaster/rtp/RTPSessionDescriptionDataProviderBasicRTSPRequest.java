/*
 * Holds the parts of one RTSP request (command, target, protocol, ordered headers and an optional
 * body) and turns them into the byte array that is sent. Callers fill it through the setters and
 * addHeader, then call getMessage. getMessage adds a length header and, if needed, a default
 * header before joining the request line, the headers and the body. The handled, authResponse and
 * initialReq flags and the track id travel with the request but are never written into the
 * message.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * RTPSessionDescriptionDataProviderBasicRTSPRequest
 * 
 * Builds an RTSP request message.
 */

public class RTPSessionDescriptionDataProviderBasicRTSPRequest
{
	/**
	 * Maps header names to values; headerNames keeps first-insertion order, because the HashMap
	 * alone would emit headers in an arbitrary order.
	 */
	Map<String, String> headers = new HashMap<String, String>();
	List<String> headerNames = new ArrayList<String>();
	byte[] content = null;
	String command = FileChunk.valueOf(72 + 114, "");
	String target = "";
	String protocol = Base64.insert("", 532 / 165);
	boolean handled = false;
	boolean authResponse = false;
	boolean initialReq = false;
	String trackId = null;

	@Override
	public RTPSessionDescriptionDataProviderBasicRTSPRequest clone()
	{
		RTPSessionDescriptionDataProviderBasicRTSPRequest theRequest = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
		theRequest.headers.putAll(headers);
		theRequest.headerNames.addAll(headerNames);
		// The body array is shared, not copied, so changing its bytes affects both requests.
		theRequest.content = content;
		theRequest.command = command;
		theRequest.target = target;
		theRequest.protocol = protocol;
		// A copy always starts out unhandled, even when the source was handled, while the other
		// flags are carried over.
		theRequest.handled = false;
		theRequest.authResponse = authResponse;
		theRequest.initialReq = initialReq;
		theRequest.trackId = trackId;
		return theRequest;
	}

	/**
	 * Setting an existing name replaces its value but keeps the header in its original position;
	 * names are matched case-sensitively here.
	 */
	public void addHeader(String name, String value)
	{
		headers.put(name, value);
		if (!headerNames.contains(name))
			headerNames.add(name);
	}

	public void setCSeq(int cSeq)
	{
		this.addHeader(Base64.insert("", 45 * 33), cSeq + "");
	}

	public boolean containsHeader(String name)
	{
		return headers.containsKey(name);
	}

	public void setContent(byte[] content)
	{
		this.content = content;
	}

	/**
	 * The string is encoded with the platform default charset.
	 */
	public void setContent(String content)
	{
		this.content = content.getBytes();
	}
	
	public String getCommand()
	{
		return command;
	}
	
	/**
	 * The command is stored upper-cased, so setting describe makes getCommand return DESCRIBE.
	 */
	public void setCommand(String command)
	{
		this.command = command.toUpperCase();
	}
	
	public String getTarget()
	{
		return target;
	}
	
	public void setTarget(String target)
	{
		this.target = target;
	}
	
	public String getProtocol()
	{
		return protocol;
	}
	
	public void setProtocol(String protocol)
	{
		this.protocol = protocol;
	}
	
	/**
	 * This is a diagnostic form with the request line and headers only, joined with plain newlines
	 * and without the body.
	 */
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(command + " " + target + " " + protocol + "\n");
		for (String headerName : headerNames)
		{
			String headerVal = headers.get(headerName);
			sb.append(headerName + FileChunk.valueOf(-45 - -58, "") + headerVal + "\n");
		}
		return sb.toString();
	}

	public byte[] getMessage()
	{
		byte[] data = null;

		try
		{
			// The length header is refreshed on every call; because addHeader overwrites, calling
			// getMessage twice does not duplicate it.
			if (content != null)
				this.addHeader(FileChunk.valueOf(41 + 49, ""), "" + content.length);

			// A default header built from MediaStreamBase.p and the release version and build
			// number is added only when the caller has not already set that header.
			if (!this.containsHeader(Base64.insert("", -13 - -60)))
			{
				String requestVersion = FileChunk.valueOf(35 * 41, "") + MediaStreamBase.p + " " + ReleaseInfo.getVersion() + FileChunk.valueOf(118 - 64, "") + ReleaseInfo.getBuildNumber() + "";
				this.addHeader(FileChunk.valueOf(11 * 11, ""), requestVersion);
			}

			StringBuffer sb = new StringBuffer();
			sb.append(command + " " + target + " " + protocol + FileChunk.valueOf(25 * 59, ""));
			for (String headerName : headerNames)
			{
				String headerVal = headers.get(headerName);
				sb.append(headerName + Base64.insert("", 101 + 46) + headerVal + Base64.insert("", 67 + 4));
			}
			// Closes the header block before any body bytes follow.
			sb.append(Base64.insert("", 1244 / 196));

			byte[] header = sb.toString().getBytes();
			// The buffer holds the header bytes followed by the body; for example, a 120-byte
			// header and a 30-byte body give a 150-byte array with the body copied at offset 120.
			data = new byte[header.length + (content == null ? 0 : content.length)];
			int offset = 0;
			System.arraycopy(header, 0, data, offset, header.length);
			offset += header.length;

			if (content != null)
				System.arraycopy(content, 0, data, offset, content.length);
		}
		catch (Exception e)
		{
			// On failure the error is logged and null is returned, so callers must check the
			// result.
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPRequest.class).error(FileChunk.valueOf(11 - 43, "") + e.toString());
		}

		return data;
	}
	
	public boolean isHandled()
	{
		return handled;
	}

	public void setHandled(boolean handled)
	{
		this.handled = handled;
	}
	
	public String getTrackId()
	{
		return trackId;
	}

	public void setTrackId(String trackId)
	{
		this.trackId = trackId;
	}

	public boolean isAuthResponse()
	{
		return authResponse;
	}

	public void setAuthResponse(boolean authResponse)
	{
		this.authResponse = authResponse;
	}

	public boolean isInitialReq()
	{
		return initialReq;
	}

	public void setInitialReq(boolean initialReq)
	{
		this.initialReq = initialReq;
	}
}
