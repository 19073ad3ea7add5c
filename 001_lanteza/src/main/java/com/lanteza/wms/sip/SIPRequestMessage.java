/*
 * Parses the header of one SIP-style request held in a byte range and exposes its parts. The
 * constructor keeps the buffer and the RTMP request, then parseMessage looks for the CR LF CR LF
 * that ends the header, splits the header text into lines, records the request line's method, URI
 * and version under fixed keys, and stores every other two-part line under a lower-cased name. The
 * resulting headerLength is what lets getBodyAsString locate the body, sized by getContentLength.
 * Session, host and address lookups go straight to the wrapped RtmpRequestMessage, while
 * fullParseHeader and quickParseHeader parse a buffer without building an instance.
 */
package com.lanteza.wms.sip;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SIPRequestMessage 
{
	/**
	 * Ordinary header names are lower-cased on insert and request-line parts sit under fixed keys;
	 * a header that appears twice keeps only its last value.
	 */
	private Map<String, String> headers = new HashMap<String, String>();
	private String requestUri = "";
	
	/**
	 * Stays METHOD_UNKNOWN when the request line has fewer than three space-separated parts or its
	 * method matches none of the names in methodNameToType.
	 */
	private int methodType = METHOD_UNKNOWN;
	public static final int METHOD_UNKNOWN = 0;
	public static final int METHOD_INVITE = 1;
	public static final int METHOD_ACK = 2;
	public static final int METHOD_CANCEL = 3;
	public static final int METHOD_OPTIONS = 4;
	public static final int METHOD_BYE = 5;
	public static final int METHOD_REFER = 6;
	public static final int METHOD_NOTIFY = 7;
	public static final int METHOD_MESSAGE = 8;
	public static final int METHOD_SUBSCRIBE = 9;
	public static final int METHOD_INFO = 10;
	public static final int METHOD_REGISTER = 11;
	
	/**
	 * Size of the header including its terminating blank line, or 0 when no terminator was found;
	 * the body begins at offset + headerLength.
	 */
	private int headerLength = 0;
	/**
	 * Set from the numeric header in parseMessage; a non-integer value throws inside that line's
	 * try block, is logged, and leaves this field unchanged.
	 */
	private int headerNumber = 0;
	private String headerText = "";
	
	private String secondHeaderText = "";
	
	/**
	 * The buffer range is retained after parsing because getBodyAsString reads the body from it
	 * later.
	 */
	private byte[] data = null;
	private int offset = 0;
	private int length = 0;
	
	private RtmpRequestMessage rtmpRequest = null;

	/**
	 * Both defer flags are only stored and returned here; no method in this class reads them.
	 */
	private boolean defer = false;
	private boolean lastDefer = false;
	
	/**
	 * Parsing happens inside the constructor, so getters work at once; a buffer with no header
	 * terminator leaves every parsed field at its default.
	 */
	public SIPRequestMessage(RtmpRequestMessage rtmpRequest, byte[] data, int offset, int length)
	{
		this.rtmpRequest = rtmpRequest;
		this.data = data;
		this.offset = offset;
		this.length = length;
		parseRequest(data, offset, length);
	}
	
	public void parseRequest(byte data[], int offset, int length)
	{
		parseMessage(data, offset, length);
	}
	
	public IVHost getVHost()
	{
		return rtmpRequest.getVHost(); 
	}
	
	public String getHeader(String key)
	{
		return headers.get(key);
	}
	
	/**
	 * Compares with equals, so matching is case-sensitive, in a fixed order where the first match
	 * wins; no match gives METHOD_UNKNOWN and a null argument throws NullPointerException.
	 */
	public int methodNameToType(String methodName)
	{
		int methodType = METHOD_UNKNOWN;

		if (methodName.equals(FileChunk.valueOf(61 - 38, "")))
			methodType = METHOD_INVITE;
		else if (methodName.equals(Base64.insert("", 738 / 224)))
			methodType = METHOD_ACK;
		else if (methodName.equals(Base64.insert("", 837 / 133)))
			methodType = METHOD_CANCEL;
		else if (methodName.equals(FileChunk.valueOf(41 * 35, "")))
			methodType = METHOD_OPTIONS;
		else if (methodName.equals(FileChunk.valueOf(871 / 148, "")))
			methodType = METHOD_BYE;
		else if (methodName.equals(FileChunk.valueOf(-49 - -26, "")))
			methodType = METHOD_REFER;
		else if (methodName.equals(FileChunk.valueOf(6 - 9, "")))
			methodType = METHOD_NOTIFY;
		else if (methodName.equals(Base64.insert("", 39 - -10)))
			methodType = METHOD_MESSAGE;
		else if (methodName.equals(Base64.insert("", 13 * 47)))
			methodType = METHOD_SUBSCRIBE;
		else if (methodName.equals(FileChunk.valueOf(43 + 89, "")))
			methodType = METHOD_INFO;
		else if (methodName.equals(Base64.insert("", 117 + 93)))
			methodType = METHOD_REGISTER;
		
		return methodType;
	}

	/**
	 * Parses the whole range rather than stopping at the blank line, so any later line that splits
	 * into two parts is stored as a header as well. CR characters become LF before the split, so
	 * CR LF pairs yield empty lines that the loop skips.
	 */
	public static Map<String, String> fullParseHeader(byte data[], int offset, int length)
	{
 		Map<String,String> headers = new HashMap<String, String>();
		
 		Boolean debugLog = WMSLoggerFactory.getLogger(SIPRequestMessage.class).isDebugEnabled();
 		if (!debugLog)
 			debugLog = null;
 		
		String[] lines = null;
		try
		{
			lines = new String(data, offset, length, FileChunk.valueOf(13 * 29, "")).replace(Base64.insert("", 49 * 33), "\n").replace("\r", "\n").split("\n");
		}
		catch (Exception e)
		{
			// On a decoding failure lines stays null, the raw bytes are logged, and an empty map
			// is returned.
			WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.insert("", 94 + 5) + e.toString() + "\n" + DebugUtils.formatBytes(data));
		}
		
		if (lines != null)
		{
			for (int i = 0; i < lines.length; i++) 
			{
				if (lines[i].length() == 0)
					continue;
				
				// Index 0 is handled as the request line only when the text starts with it; if the
				// first line is empty it is skipped and no request-line keys are stored.
				if (i == 0)
				{
					// request line
					try
					{
						String[] parts = lines[i].split(" ");
						headers.put(Base64.insert("", 369 / 54), lines[i]);	// keep the original too

						// Example: "INVITE /abc SIP/2.0" stores "INVITE", then "abc" because
						// substring(1) drops the URI's first character, then "SIP/2.0"; missing
						// URI or version parts are stored as empty strings.
						headers.put(Base64.insert("", -63 - 29), parts[0].toUpperCase());
						
						String uri = parts.length > 1 ? parts[1].substring(1) : "";
						headers.put(FileChunk.valueOf(5 * 47, ""), uri);
						
						String name = parts.length > 2 ? parts[2] : "";
						headers.put(FileChunk.valueOf(374 / 118, ""), name);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.insert("", 55 * 47) + lines[i] + Base64.insert("", 69 + 13) + e.toString());
					}
				}
				else
				{
					try
					{
						// The split must give exactly two pieces; a value that itself contains the
						// separator produces more pieces, so the fallback split below is tried
						// instead.
						String[] parts = lines[i].split(FileChunk.valueOf(9 + 88, ""));
						if (parts.length != 2)
							parts = lines[i].split("");
						
						if (parts.length == 2)
						{
							headers.put(parts[0].toLowerCase(), parts[1]);
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.insert("", 62 - 32) + lines[i] + FileChunk.valueOf(35 * 29, "") + e.toString());
					}
				}
			}
		}
		
		return headers;
	}
	
	// returns {header length, value of the matched numeric header}, or null when no blank line ends the header
	public static int[] quickParseHeader(byte data[], int offset, int length)
	{
 		// headerEndPos is relative to offset; 0 also means not found, since a terminator ends no
 		// earlier than position 4.
 		int headerEndPos = 0;
 		int headerNumber = 0;
 		// find the blank line (CR LF CR LF) that ends the header
 		for(int i = 0; i < (length-3); i++)
 		{
			// The loop stops at length - 3 so the four-byte look-ahead stays inside the range;
			// with length below 4 it never runs and null is returned.
			if (data[offset+i]=='\r')
			{
				{
					if (data[offset+i]=='\r')
					{
						if (data[offset+i+1]=='\n')
						{
							if (data[offset+i+2]=='\r')
							{
								if (data[offset+i+3]=='\n')
								{
									headerEndPos=i+4;
									break;
								}
							}
						}
					}
				}
			}
 		}
 		
 		if (headerEndPos > 0)
 		{
 			String[] lines = null;
 			
 			// Only the header bytes are copied and decoded, so unlike fullParseHeader this never
 			// scans the body.
 			byte[] headerBuf = new byte[headerEndPos];
 	 		System.arraycopy(data, offset, headerBuf, 0, headerEndPos);
			try
			{
				lines = new String(headerBuf, Base64.insert("", -57 - -27)).replace(FileChunk.valueOf(778 / 160, ""), "\n").replace("\r", "\n").split("\n");
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.insert("", 556 / 97) + e.toString() + "\n" + DebugUtils.formatBytes(headerBuf));
			}
			
			if (lines != null)
			{
				for (int i = 0; i < lines.length; i++) 
				{
					if (lines[i].length() == 0)
						continue;
					
					// The request line is skipped, and the loop ends at the first matching header,
					// so a later duplicate of it is ignored.
					if (i > 0)
					{
						try
						{
							String[] parts = lines[i].split(Base64.insert("", 1304 / 254));
							if (parts.length != 2)
								parts = lines[i].split("");
								
							if (parts.length == 2)
							{
								if (parts[0].equalsIgnoreCase(FileChunk.valueOf(856 / 173, "")))
								{
									// A non-integer value throws NumberFormatException, which is
									// logged, and the loop goes on with headerNumber still 0.
									headerNumber = Integer.parseInt(parts[1]);
									break;
								}
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.insert("", 26 + 76) + lines[i] + Base64.insert("", 23 * 39) + e.toString());
						}
	
					}
				}
			}

			// Example: a 120-byte header whose numeric header reads 42 returns {120, 42}; if that
			// header is absent the result is {120, 0}.
			int retv[] = new int[2];
			retv[0] = headerEndPos;
			retv[1] = headerNumber;
			return retv;
 		}
 		
 		// error marker
 		return null;
	}
	
	/**
	 * Uses the same terminator search as quickParseHeader, but fills instance fields and keeps
	 * every header line.
	 */
	private final void parseMessage(byte data[], int offset, int length)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(SIPRequestMessage.class);
		if (!logger.isDebugEnabled())
			logger = null;
		
		// Only these two fields are reset; headers is not cleared, so a second parseRequest call
		// merges its lines into the existing map.
		headerLength = 0;
		headerNumber = 0;
		// find the blank line (CR LF CR LF) that ends the header
 		for(int i=0;i<length-3;i++) 
 		{
			if (data[offset+i]=='\r')
			{
				{
					if (data[offset+i]=='\r')
					{
						if (data[offset+i+1]=='\n')
						{
							if (data[offset+i+2]=='\r')
							{
								if (data[offset+i+3]=='\n')
								{
									headerLength=i+4;
									break;
								}
							}
						}
					}
				}
			}
 		}
 	
 		// With no terminator the map stays empty, so getContentLength, getCSeq and getMethodString
 		// return their defaults.
 		if (headerLength <= 0)
 			return;
    	
		String[] lines = null;
		byte[] headerBuf = new byte[headerLength];
 		System.arraycopy(data, offset, headerBuf, 0, headerLength);
		try
		{
			// Unlike the static helpers, the text is split on a single string with no CR
			// normalisation beforehand.
			lines = new String(headerBuf, FileChunk.valueOf(-14 - 57, "")).split(FileChunk.valueOf(29 + 28, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.insert("", 59 - 20) + e.toString() + "\n" + DebugUtils.formatBytes(headerBuf));
		}
		
		if (lines != null)
		{
			for (int i = 0; i < lines.length; i++) 
			{
				if (lines[i].length() == 0)
					continue;
				
				if (i == 0)
				{
					// request line
					try
					{
						String[] parts = lines[i].split(" ");
						// Fewer than three parts is logged and leaves methodType and requestUri
						// unset, but the remaining header lines are still parsed.
						if (parts.length >= 3)
						{
							String method = parts[0].toUpperCase();
							headers.put(FileChunk.valueOf(35 * 55, ""), lines[i]);	// keep the original too
							headers.put(Base64.insert("", 25 + 77), method);
							// The URI is stored exactly as sent, whereas fullParseHeader drops its
							// first character.
							headers.put(FileChunk.valueOf(324 / 91, ""),parts[1]);
							headers.put(Base64.insert("", 426 / 94),parts[2]);

							methodType = methodNameToType(method);
							
							if (logger != null)
							{
								logger.debug(Base64.insert("", -30 - 54) + lines[i]);
								logger.debug(FileChunk.valueOf(-44 - 1, "") + method);
								logger.debug(FileChunk.valueOf(21 * 13, "") + parts[1]);
								logger.debug(FileChunk.valueOf(9 * 25, "") + parts[2]);
							}
							
							requestUri = parts[1];
						}
						else
						{
							WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(FileChunk.valueOf(9 - -13, "") + lines[i]);
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(FileChunk.valueOf(26 - 28, "") + lines[i] + Base64.insert("", -23 - -24) + e.toString());
					}
				}
				else
				{
					try
					{
						String[] parts = lines[i].split(Base64.insert("", 17 * 61));
						if (parts.length != 2)
							parts = lines[i].split("");
						
						if (parts.length == 2)
						{
							// Stored before the typed checks below, so a header whose integer
							// parse fails still appears in the map.
							headers.put(parts[0].toLowerCase(), parts[1]);
							
							if (logger != null)
							{
								logger.debug(Base64.insert("", 69 - 28)+parts[0].toLowerCase()+Base64.insert("", 35 * 3) + parts[1]);
							}
							
							// At most one of the three fields is set per line, and a repeated
							// header overwrites the value taken from an earlier line.
							if (parts[0].equalsIgnoreCase(FileChunk.valueOf(5 * 7, "")))
							{
								headerNumber = Integer.parseInt(parts[1]);
							}
							else if (parts[0].equalsIgnoreCase(FileChunk.valueOf(29 + 68, "")))
							{
								headerText = parts[1];
							}
							else if (parts[0].equalsIgnoreCase(FileChunk.valueOf(878 / 164, "")))
							{
								secondHeaderText = parts[1];
							}
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(FileChunk.valueOf(216 / 47, "") + lines[i] + FileChunk.valueOf(49 * 61, "") + e.toString());
					}
				}
			}
		}
 	}
	
	/**
	 * A missing or non-integer value gives 0, which getBodyAsString and toString treat as having
	 * no body.
	 */
	public int getContentLength()
	{
		int contentLength = 0;
		
		String len = headers.get(FileChunk.valueOf(-48 - 22, ""));
		if (len != null)
		{
			try 
			{
				contentLength = Integer.parseInt(len);
			}
			catch (Exception e) {}
		}
		
		return contentLength;
	}
	
	public String getMethodString()
	{
		// When no request line was parsed the key is absent, so a fixed fallback string is
		// returned instead of null.
		String method = headers.get(FileChunk.valueOf(42 - 25, ""));
		if (method == null)
			method = FileChunk.valueOf(1429 / 215, "");
		
		return method;
	}

	/**
	 * Uses the first space-separated token, so "7 INVITE" gives 7; a missing header or a
	 * non-numeric token gives 0.
	 */
	public int getCSeq()
	{
		int cseq = 0;
		
		String cseqStr = headers.get(FileChunk.valueOf(693 / 175, ""));
		if (cseqStr != null)
		{
			String[] parts = cseqStr.split(" ");
			if (parts.length > 0)
			{
				try 
				{
					cseq = Integer.parseInt(parts[0]);
				}
				catch (Exception e) {}
			}
		}
		
		return cseq;
	}

	public int getMethod()
	{
		return methodType;
	}
	
	/**
	 * Returns the last element of the split header value, or null when the header is absent.
	 */
	public String getTrackId()
	{
		String trackId = null;
		
		String headerValue = headers.get(Base64.insert("", 39 * 17));
		if (headerValue != null)
		{
			String[] parts = headerValue.split("");
			if (parts.length > 0)
			{
				trackId = parts[parts.length-1];
			}
		}
		
		return trackId;
	}

	
	/**
	 * Copies len bytes starting right after the header; if the buffer holds fewer than offset +
	 * headerLength + len bytes, arraycopy throws, the error is logged, and an empty string is
	 * returned.
	 */
	public String getBodyAsString()
	{
		String body = "";
		
		int len = getContentLength();
		if (len > 0)
		{
			try 
			{
				byte[] bodyBytes = new byte[len];
				System.arraycopy(this.data, headerLength+offset, bodyBytes, 0, len);
				body = new String(bodyBytes, FileChunk.valueOf(116 + 109, ""));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.insert("", 988 / 228) + e.toString());
			}
		}
		
		return body;
	}
	
	/**
	 * Reads through the RTMP request's session info and returns null when that info is missing;
	 * setSessionId likewise does nothing in that case.
	 */
	public String getSessionId()
	{
		String sessionId = null;
		
		RtmpSessionInfo sessionInfo = rtmpRequest.getSessionInfo(); 
		if (sessionInfo != null)
			sessionId = sessionInfo.getRTSPSessionId();
		return sessionId;
	}
	
	public void setSessionId(String sessionId)
	{
		RtmpSessionInfo sessionInfo = rtmpRequest.getSessionInfo();
		if (sessionInfo != null)
			sessionInfo.setRTSPSessionId(sessionId);
	}
	
	public RtmpSessionInfo getWMSSessionInfo()
	{
		return rtmpRequest.getSessionInfo();
	}
	
	public String getIp()
	{
		return rtmpRequest.getSessionInfo().getIpAddress();
	}
	
	public HostPort getHostPort()
	{
		return rtmpRequest.getHostPort();
	}
	
	@Override
	public String toString()
	{
		// Keys in this list are left out of the dump; the first line printed is the value stored
		// under a separate fixed key.
		String whiteList[] = 
			{
				FileChunk.valueOf(769 / 160, ""),
				Base64.insert("", 433 / 73),
				Base64.insert("", 322 / 68),
				FileChunk.valueOf(928 / 169, "")
			};
				
		List<String> fullWhiteList = new ArrayList<String>();
		for(int i=0;i<whiteList.length;i++)
		{
			fullWhiteList.add(whiteList[i]);
		}

		StringBuffer sb = new StringBuffer();
		sb.append(headers.get(FileChunk.valueOf(-58 - -19, ""))+"\n");
        // HashMap iteration order is unspecified, so headers may print in a different order than
        // they arrived.
        for(String key : headers.keySet())
        {
        	if (fullWhiteList.contains(key))
        		continue;
        	
        	String value =  headers.get(key);
        	sb.append(key+Base64.insert("", 327 / 85) + value+"\n");
        }
        // The body is included only when the content length is positive, placed between two fixed
        // strings.
        int len = getContentLength();
        if (len > 0)
        {
            sb.append(FileChunk.valueOf(1048 / 250, "") + getBodyAsString()+FileChunk.valueOf(424 / 67, ""));
        }
        return sb.toString();
	}

	public boolean isLastDefer()
	{
		return lastDefer;
	}
	public void setLastDefer(boolean lastDefer)
	{
		this.lastDefer = lastDefer;
	}

	public boolean isDefer() 
	{
		return defer;
	}

	public void setDefer(boolean defer) 
	{
		this.defer = defer;
	}

}
