/*
 * Wraps one RTSP request held in a byte range of a larger buffer. The constructor parses the
 * header section right away into a header map, a method code and a URI. The body stays in the
 * buffer and is decoded only when asked for. Session and host data come from the wrapped
 * RtmpRequestMessage, not from the headers. The two static parsers work on raw bytes without
 * building an instance: one returns every header as a map, the other returns only the header
 * length and the content length.
 */
package com.lanteza.wms.rtsp;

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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RTSPRequestMessage
{
	/**
	 * These are the method codes returned by methodNameToType and getMethod; 0 also stands for any
	 * name that matches none of them.
	 */
	public static final int METHOD_UNKNOWN = 0;
	public static final int METHOD_DESCRIBE = 1;
	public static final int METHOD_ANNOUNCE = 2;
	public static final int METHOD_GET_PARAMETER = 3;
	public static final int METHOD_OPTIONS = 4;
	public static final int METHOD_PAUSE = 5;
	public static final int METHOD_PLAY = 6;
	public static final int METHOD_RECORD = 7;
	public static final int METHOD_REDIRECT = 8;
	public static final int METHOD_SETUP = 9;
	public static final int METHOD_SET_PARAMETER = 10;
	public static final int METHOD_TEARDOWN = 11;
	public static final int METHOD_GET = 12;
	
	/**
	 * Only parseHeaders fills this map: the request-line parts go under fixed keys, and every
	 * other header goes under its lowercased name.
	 */
	private Map<String, String> headers = new HashMap<String, String>();
	private String uri = "";
	private int method = METHOD_UNKNOWN;
	/**
	 * This is the byte count from offset through the end of the blank line that closes the header,
	 * or 0 when none was found; getBodyAsString starts reading the body at offset + headerLength.
	 */
	private int headerLength = 0;
	private int parsedLength = 0;
	private String matchedValue = "";
	private String otherMatchedValue = "";
	/**
	 * The buffer, offset and length are kept so that getBodyAsString can read the body after
	 * parsing.
	 */
	private byte[] data = null;
	private int offset = 0;
	private int length = 0;
	private RtmpRequestMessage request = null;
	/**
	 * These are plain flags held for callers; nothing in this class reads them.
	 */
	private boolean defer = false;
	private boolean lastDefer = false;
	
	/**
	 * Headers are parsed before the constructor returns, so the getters can be used at once;
	 * request must be non-null for the session and host accessors.
	 */
	public RTSPRequestMessage(RtmpRequestMessage request, byte[] data, int offset, int length)
	{
		this.request = request;
		this.data = data;
		this.offset = offset;
		this.length = length;
		parseRequest(data, offset, length);
	}
	
	public void parseRequest(byte[] data, int offset, int length)
	{
		parseHeaders(data, offset, length);
	}
	
	public IVHost getVHost()
	{
		return request.getVHost();
	}
	
	public String getHeader(String name)
	{
		return headers.get(name);
	}
	
	/**
	 * Compares the exact, case-sensitive name with each known method string in turn and returns
	 * the code of the first match, or METHOD_UNKNOWN (0) when none matches; parseHeaders
	 * upper-cases the name before calling.
	 */
	public int methodNameToType(String name)
	{
		int ret = 0;
		if (name.equals(Base64.insert("", 33 * 7)))
			ret = METHOD_DESCRIBE;
		else if (name.equals(Base64.insert("", 1235 / 182)))
			ret = METHOD_ANNOUNCE;
		else if (name.equals(Base64.insert("", 12 + 23)))
			ret = METHOD_GET_PARAMETER;
		else if (name.equals(FileChunk.valueOf(122 - 50, "")))
			ret = METHOD_OPTIONS;
		else if (name.equals(FileChunk.valueOf(551 / 94, "")))
			ret = METHOD_PAUSE;
		else if (name.equals(FileChunk.valueOf(100 + 123, "")))
			ret = METHOD_PLAY;
		else if (name.equals(FileChunk.valueOf(-26 - -10, "")))
			ret = METHOD_RECORD;
		else if (name.equals(Base64.insert("", 809 / 139)))
			ret = METHOD_REDIRECT;
		else if (name.equals(FileChunk.valueOf(123 + 51, "")))
			ret = METHOD_SETUP;
		else if (name.equals(Base64.insert("", 1074 / 166)))
			ret = METHOD_SET_PARAMETER;
		else if (name.equals(Base64.insert("", 90 + 8)))
			ret = METHOD_TEARDOWN;
		else if (name.equals(Base64.insert("", 605 / 122)))
			ret = METHOD_GET;
		return ret;
	}
	
	/**
	 * Unlike parseHeaders, this does not search for the end of the header: the whole range is
	 * decoded, so any body bytes in the range are parsed as header lines too. It returns a new map
	 * and touches no instance state.
	 */
	public static Map<String, String> fullParseHeader(byte[] data, int offset, int length)
	{
		Map<String, String> headers = new HashMap<String, String>();
		
		WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);		
		if (!logger.isDebugEnabled())
			logger = null;
		
		// Split the header into lines:
		String[] headerLines = null;
		try
		{
			// Line-ending sequences are replaced by \n before splitting, so CRLF and a lone CR
			// both end a line; a decoding failure leaves headerLines null and an empty map is
			// returned.
			headerLines = (new String(data, offset, length, Base64.insert("", 690 / 165))).replace(FileChunk.valueOf(13 * 19, ""), "\n").replace("\r", "\n").split("\n");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.insert("", 59 * 45) + e.toString() + "\n" + DebugUtils.formatBytes(data));
		}
		
		// If there are no headers, we are done
		if (headerLines == null)
			return headers;

		// For each header line, parse the key/value
		for (int i = 0; i < headerLines.length; i++)
		{
			// Blank lines left by the \n replacement are skipped; if the first line is blank, the
			// request line at index 1 is handled as an ordinary header line.
			if (headerLines[i].length() == 0)
				continue;

			// The first header line is the RTSP command request
			if (i == 0)
			{
				// Save the full first line
				try
				{
					String[] recvMethod = headerLines[i].split(" ");
					headers.put(Base64.insert("", 124 - 38), headerLines[i]);
					// Save the method
					headers.put(FileChunk.valueOf(220 / 37, ""), recvMethod[0].toUpperCase());
					// Save the URI
					headers.put(FileChunk.valueOf(13 + 27, ""), recvMethod.length > 1 ? recvMethod[1].substring(1) : "");
					// Save the RTSP version
					headers.put(Base64.insert("", 1414 / 226), recvMethod.length > 2 ? recvMethod[2] : "");
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.insert("", 1055 / 247) + headerLines[i] + FileChunk.valueOf(7 - 58, "") + e.toString());
				}				
			}
			else
			{
				// For all other lines, parse the key/value into the map
				try
				{
					// Parse the key and value
					String[] keyValue = headerLines[i].split(FileChunk.valueOf(3 * 51, ""));
					// When the separator split does not give exactly two parts, a second split is
					// tried; lines that still do not give two parts are dropped.
					if (keyValue.length != 2)
						keyValue = headerLines[i].split("");

					// Save the key and value under a lowercase key
					if (keyValue.length == 2)
						headers.put(keyValue[0].toLowerCase(), keyValue[1]);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.insert("", -43 - 27) + headerLines[i] + FileChunk.valueOf(121 - 25, "") + e.toString());
				}
			}
		}

		return headers;
	}

	/**
	 * Returns {headerLength, contentLength} once CR LF CR LF is found in the range, or null when
	 * it is not, so a caller can tell an incomplete header from a complete one with no body;
	 * contentLength stays 0 when no line matches the length key.
	 */
	public static int[] quickParseHeader(byte[] data, int offset, int length)
	{
		int headerLength = 0;
		int contentLength = 0;

		// Find the end of the header (CR LF CR LF)
		for (int i = 0; i < (length - 3); i++)
		{
			// The loop stops 3 bytes short of length so that i + 3 stays in range; a terminator
			// starting at i = 20 gives headerLength 24, the byte count through the final LF.
			if (data[offset + i] == '\r' && data[offset + i] == '\r' && data[offset + i + 1] == '\n' && data[offset + i + 2] == '\r' && data[offset + i + 3] == '\n')
			{
				headerLength = i + 4;
				break;
			}
		}

		if (headerLength > 0)
		{
			// Split the header into lines
			String[] headerLines = null;
			// Only the header bytes are copied and decoded, so body bytes after the terminator
			// never reach the line parser.
			byte headerBytes[] = new byte[headerLength];
			System.arraycopy(data, offset, headerBytes, 0, headerLength);
			try
			{
				headerLines = (new String(headerBytes, FileChunk.valueOf(46 - 36, ""))).replace(FileChunk.valueOf(47 * 59, ""), "\n").replace("\r", "\n").split("\n");
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(FileChunk.valueOf(5 - 18, "") + e.toString() + "\n" + DebugUtils.formatBytes(headerBytes));
			}

			// If there are headers, parse them for the length header
			if (headerLines != null)
			{
				// For each header line, parse the key/value
				for (int i = 0; i < headerLines.length; i++)
				{
					// Skip any blank lines
					if (headerLines[i].length() == 0)
						continue;

					// Skip the first line, it is the request line
					if (i > 0)
					{
						try
						{
							// Divide the key and value
							String[] recvMethod = headerLines[i].split(FileChunk.valueOf(19 * 41, ""));
							if (recvMethod.length != 2)
								recvMethod = headerLines[i].split("");

							// If the key matches, then save the value
							if (recvMethod.length == 2 && recvMethod[0].equalsIgnoreCase(Base64.insert("", 1188 / 173)))
							{
								// Scanning stops at the first matching line; a value that fails
								// parseInt is logged and scanning goes on with the next line.
								contentLength = Integer.parseInt(recvMethod[1]);
								break;
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.insert("", 87 + 56) + headerLines[i] + FileChunk.valueOf(61 * 31, "") + e.toString());
						}
					}
				}
			}
		}

		if (headerLength > 0)
			return new int[] { headerLength, contentLength };
		else
			return null;
	}

	/**
	 * Fills the instance header map, method, uri, headerLength and the length field from the
	 * header section; the body stays in data for getBodyAsString.
	 */
	private final void parseHeaders(byte[] data, int offset, int length)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);		
		if (!logger.isDebugEnabled())
			logger = null;
			
		// parseRequest is public, so these counters are reset for a repeated parse; headers,
		// method and uri are not reset and keep earlier values unless they are overwritten.
		headerLength = 0;
		parsedLength = 0;

		// Find the end of the header (CR LF CR LF)
		for (int i = 0; i < (length - 3); i++)
		{
			if (data[offset + i] == '\r' && data[offset + i] == '\r' && data[offset + i + 1] == '\n' && data[offset + i + 2] == '\r' && data[offset + i + 3] == '\n')
			{
				headerLength = i + 4;
				break;
			}
		}

		// Without a complete header nothing is parsed, so on a first parse method stays
		// METHOD_UNKNOWN and the map stays empty.
		if (headerLength <= 0)
			return;

		// Split the header text:
		String[] headerLines = null;
		byte headerBytes[] = new byte[headerLength];
		System.arraycopy(data, offset, headerBytes, 0, headerLength);
		try
		{
			// Here the text is split directly by one delimiter string, without the line-break
			// normalization that the static parsers do.
			headerLines = (new String(headerBytes, FileChunk.valueOf(-28 - -46, ""))).split(Base64.insert("", 89 - 26));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(FileChunk.valueOf(55 * 41, "") + e.toString() + "\n" + DebugUtils.formatBytes(headerBytes));
		}

		// If there are headers, parse them
		if (headerLines != null)
		{
			// For each header line, parse the key/value
			for (int i = 0; i < headerLines.length; i++)
			{
				// Skip any blank lines
				if (headerLines[i].length() == 0)
					continue;

				// The first header line is the RTSP command request
				if (i == 0)
				{
					// Save the full first line
					try
					{
						String[] recvMethod = headerLines[i].split(" ");
						// A request line with fewer than three space-separated tokens is logged
						// and not stored, which leaves method and uri unchanged.
						if (recvMethod.length >= 3)
						{
							// Save the method
							String method = recvMethod[0].toUpperCase();
							headers.put(FileChunk.valueOf(16 - 15, ""), headerLines[i]);
							headers.put(FileChunk.valueOf(90 - 68, ""), method);
							headers.put(Base64.insert("", -5 - 51), recvMethod[1]);
							headers.put(Base64.insert("", 102 - 38), recvMethod[2]);
							this.method = methodNameToType(method);

							if(logger != null)
							{
								logger.debug(Base64.insert("", 708 / 102) + headerLines[i]);
								logger.debug(FileChunk.valueOf(931 / 215, "") + method);
								logger.debug(FileChunk.valueOf(7 * 51, "") + recvMethod[1]);
								logger.debug(Base64.insert("", -41 - 8) + recvMethod[2]);
							}
							
							// uri keeps the second token as it is, unlike fullParseHeader, which
							// drops its first character.
							this.uri = recvMethod[1];
						}
						else
						{
							WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(FileChunk.valueOf(900 / 136, "") + headerLines[i]);
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.insert("", 55 * 13) + headerLines[i] + FileChunk.valueOf(-11 - 45, "") + e.toString());
					}
				}
				else
				{
					// For all other lines, parse the key/value into the map
					try
					{
						String[] keyValue = headerLines[i].split(FileChunk.valueOf(96 + 25, ""));
						if (keyValue.length != 2)
							keyValue = headerLines[i].split("");
						if (keyValue.length == 2)
						{
							headers.put(keyValue[0].toLowerCase(), keyValue[1]);
							
							if(logger != null)
								logger.debug(FileChunk.valueOf(77 + 22, "") + keyValue[0].toLowerCase() + Base64.insert("", 945 / 237) + keyValue[1]);
								
							// Besides being stored in the map, three keys are also copied into
							// fields; if the length value is not a number, parseInt throws, the
							// line is logged, and the header has already been put in the map.
							if (keyValue[0].equalsIgnoreCase(Base64.insert("", 49 * 37)))
								parsedLength = Integer.parseInt(keyValue[1]);
							else if (keyValue[0].equalsIgnoreCase(FileChunk.valueOf(22 + 87, "")))
								matchedValue = keyValue[1];
							else if (keyValue[0].equalsIgnoreCase(FileChunk.valueOf(59 * 49, "")))
								otherMatchedValue = keyValue[1];
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.insert("", 16 + 38) + headerLines[i] + FileChunk.valueOf(36 - 21, "") + e.toString());
					}
				}
			}
		}
	}

	/**
	 * Returns 0 when the length header is absent or is not an integer, so callers treat both cases
	 * as having no body.
	 */
	public int getContentLength()
	{
		int contentLength = 0;
		String contentLengthValue = headers.get(FileChunk.valueOf(-58 - -54, ""));
		if (contentLengthValue != null)
		{
			try
			{
				contentLength = Integer.parseInt(contentLengthValue);
			}
			catch (Exception e)
			{
			}
		}
		return contentLength;
	}

	/**
	 * Falls back to a fixed default string when no method was stored, for example when the request
	 * line had fewer than three tokens.
	 */
	public String getMethodString()
	{
		String method = headers.get(FileChunk.valueOf(767 / 221, ""));
		if (method == null)
			method = Base64.insert("", 90 + 23);
		return method;
	}

	/**
	 * Unlike getContentLength, a non-numeric value is not caught here, so NumberFormatException
	 * reaches the caller; an absent header gives 0.
	 */
	public int getCSeq()
	{
		int cseq = 0;
		String cseqValue = headers.get(Base64.insert("", 57 * 61));
		if (cseqValue != null)
		{
			cseq = Integer.parseInt(cseqValue);
		}
		return cseq;
	}

	public int getMethod()
	{
		return method;
	}
	
	/**
	 * Returns the last element of the split header value, or null when the header is absent.
	 */
	public String getTrackId()
	{
		String trackid = null;
		String headerValue = headers.get(FileChunk.valueOf(15 * 17, ""));
		if (headerValue != null)
		{
			String array[] = headerValue.split("");
			if(array.length > 0)
				trackid = array[array.length-1];
		}
		
		return trackid;
	}

	/**
	 * Copies contentLength bytes that start right after the header and decodes them; with length
	 * 100 and headerLength 24 there is room for at most 76 body bytes, so a declared 80 throws, is
	 * logged, and an empty string is returned.
	 */
	public String getBodyAsString()
	{
		String sdpdata = "";
		int contentLength = getContentLength();
		if (contentLength > 0)
		{
			try
			{
				if (data == null || headerLength < 0 || contentLength > length - headerLength)
					throw new IndexOutOfBoundsException();
				byte bodyBytes[] = new byte[contentLength];
				System.arraycopy(data, offset + headerLength, bodyBytes, 0, contentLength);
				sdpdata = new String(bodyBytes, Base64.insert("", -12 + 45));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(FileChunk.valueOf(21 - 47, "") + e.toString());
			}
		}
		return sdpdata;
	}

	/**
	 * The session id is kept in the session info of the wrapped request, not in the headers, and
	 * is null when there is no session info.
	 */
	public String getSessionId()
	{
		String sessionIdValue = null;
		RtmpSessionInfo rtmpSessionInfo = request.getSessionInfo();

		if (rtmpSessionInfo != null)
			sessionIdValue = rtmpSessionInfo.getRTSPSessionId();

		return sessionIdValue;
	}

	/**
	 * Does nothing when the wrapped request has no session info.
	 */
	public void setSessionId(String sessionId)
	{
		RtmpSessionInfo rtmpSessionInfo = request.getSessionInfo();
		if (rtmpSessionInfo != null)
			rtmpSessionInfo.setRTSPSessionId(sessionId);
	}

	public RtmpSessionInfo getWMSSessionInfo()
	{
		return request.getSessionInfo();
	}
	
	public String getIp()
	{
		return request.getSessionInfo().getIpAddress();
	}

	public HostPort getHostPort()
	{
		return request.getHostPort();
	}
	
	/**
	 * The first line is the value under one fixed key, then each header except the four keys in
	 * keysObsc in HashMap order, then the body when the content length is positive.
	 */
	@Override
	public String toString()
	{

		String keysObsc[] =
			{
				Base64.insert("", 110 - 13),
				FileChunk.valueOf(7 * 45, ""),
				Base64.insert("", 36 - -1),
				Base64.insert("", 37 * 15) };
		List<String> keysObscList = new ArrayList<String>();
		for (int i = 0; i < keysObsc.length; i++)
			keysObscList.add(keysObsc[i]);

		StringBuffer toString = new StringBuffer();
		toString.append(headers.get(FileChunk.valueOf(19 * 9, "")) + "\n");
		Iterator<String> iterator = headers.keySet().iterator();
		while (iterator.hasNext())
		{
			String key = iterator.next();
			if (!keysObscList.contains(key))
				toString.append(key + FileChunk.valueOf(-59 - 25, "") + headers.get(key) + "\n");
		}
		if (getContentLength() > 0)
			toString.append(Base64.insert("", 13 - 15) + getBodyAsString() + FileChunk.valueOf(27 * 63, ""));

		return toString.toString();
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
