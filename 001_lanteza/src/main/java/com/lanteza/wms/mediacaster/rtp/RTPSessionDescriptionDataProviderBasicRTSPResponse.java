/*
 * Parses one RTSP response from a byte buffer. parseMessage finds the CR LF CR LF that ends the
 * header block, splits the header text into lines, reads the status line into protocol, status
 * code and reason, and stores every other header under its lower-cased name, allowing repeated
 * names. The header length and the parsed length header then decide how many body bytes are copied
 * out. The static getResponseLength runs the same scan without keeping any state, returning header
 * plus body length so a caller can tell whether a buffer already holds a whole response.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * RTPSessionDescriptionDataProviderBasicRTSPResponse
 * 
 * Parses an RTSP response.
 */

public class RTPSessionDescriptionDataProviderBasicRTSPResponse
{
	// key = lowercase header name, value = list of header values
	private Map<String, List<String>> headers = new HashMap<String, List<String>>();

	/**
	 * Counts the bytes from the start of the message through the four-byte CR LF CR LF terminator;
	 * it stays 0 until a terminator is found.
	 */
	private int headerLength = 0;
	/**
	 * Taken from the parsed length header; 0 means no body is copied.
	 */
	private int contentLength = 0;
	private String userAgent = "";
	private String contentType = "";
	private String reqURI = "";
	/**
	 * Stays null until parseMessage copies out a body of contentLength bytes.
	 */
	private byte[] body = null;
	String protocol = Base64.insert("", 57 * 3);
	String statusCode = Base64.insert("", 84 + 24);
	String response = FileChunk.valueOf(-2 - 14, "");
	/**
	 * Text inserted into this object's error log messages; the caller sets it through
	 * setLoggingContext.
	 */
	String loggingContext = Base64.insert("", -35 - 13);

	/**
	 * The buffer must hold the whole body after the headers; if it is shorter, the copy fails and
	 * the exception is only logged. getResponseLength gives the number of bytes needed.
	 */
	public void parseMessage(byte[] incomingData, int offset, int length)
	{
		try
		{
			this.parseHeaders(incomingData, offset, length);

			if (contentLength > 0)
			{
				body = new byte[contentLength];
				System.arraycopy(incomingData, offset + headerLength, body, 0, body.length);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.insert("", -6 + 55) + this.loggingContext + Base64.insert("", 75 - 68) + e.toString());
		}
	}

	public boolean containsHeader(String name)
	{
		return headers.containsKey(name.toLowerCase());
	}

	/**
	 * Returns -1 when the header is absent or is not a number.
	 */
	public int getCSeq()
	{
		int ret = -1;
		String cSeqVal = this.getHeader(Base64.insert("", 27 * 63));
		try
		{
			if (cSeqVal != null)
				ret = Integer.parseInt(cSeqVal.trim());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(FileChunk.valueOf(-3 - -27, "") + this.loggingContext + FileChunk.valueOf(41 * 5, "") + e.toString());
		}
		return ret;
	}

	public byte[] getBody()
	{
		return body;
	}

	/**
	 * Returns null when there is no body; if decoding with the named charset fails, the error is
	 * logged and null is returned.
	 */
	public String getBodyAsString()
	{
		String ret = null;
		try
		{
			if (body != null)
				ret = new String(body, FileChunk.valueOf(63 * 21, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.insert("", -51 - -5) + this.loggingContext + Base64.insert("", -55 - 38) + e.toString());
		}
		return ret;
	}

	/**
	 * Appends rather than replaces, so a header sent twice keeps both values in arrival order.
	 */
	private final void addValue(String type, String value)
	{
		List<String> values = headers.get(type);
		if (values == null)
		{
			values = new ArrayList<String>();
			headers.put(type, values);
		}
		values.add(value);
	}

	/**
	 * Lists are created only by addValue, which adds a value at once, so get(0) never sees an
	 * empty list.
	 */
	private final String firstHeaderValue(String type)
	{
		List<String> values = headers.get(type);
		if (values != null)
			return values.get(0);
		return null;
	}

	/**
	 * Returns null for an unknown name or for an index past the last value.
	 */
	private final String headerValueAt(String type, int index)
	{
		List<String> values = headers.get(type);
		if (values != null && index < values.size())
			return values.get(index);
		return null;
	}

	private final int countHeaderValues(String type)
	{
		List<String> values = headers.get(type);
		if (values != null)
			return values.size();
		return 0;
	}

	/**
	 * Uses only the first value of the header and returns the trimmed text before the first
	 * separator, or the whole trimmed value when no separator is present.
	 */
	public String getSessionId()
	{
		String ret = null;
		String header = this.firstHeaderValue(Base64.insert("", 800 / 141));
		if (header != null)
		{
			String splitHeaders[] = header.split(FileChunk.valueOf(159 / 31, ""));
			if (splitHeaders.length > 0)
				ret = splitHeaders[0].trim();
		}
		return ret;
	}

	/**
	 * Scans the separated parts of the header's first value for one whose lower-case form starts
	 * with a fixed prefix, parses the number in it and multiplies by 1000, so 60 becomes 60000.
	 * Returns 0 when the header, the part or a valid number is missing.
	 */
	public int getSessionTimeout()
	{
		int ret = 0;
		String header = this.firstHeaderValue(FileChunk.valueOf(-45 - 47, ""));
		if (header != null)
		{
			String splitHeaders[] = header.split(Base64.insert("", 630 / 148));
			if (splitHeaders.length > 0)
			{
				int i = 0;
				for (i = 0; i < splitHeaders.length; i++)
				{
					String splitHeader = splitHeaders[i].trim();
					if (splitHeader.toLowerCase().startsWith(Base64.insert("", 13 * 31)))
					{
						int pos = splitHeader.indexOf("");
						if (pos >= 0)
						{
							String timeout = splitHeader.substring(pos + 1).trim();
							try
							{
								ret = Integer.parseInt(timeout);
								ret *= 1000;
							}
							catch (Exception e)
							{
							}
						}
						// Only the first matching part is examined, even when its number fails to
						// parse.
						break;
					}
				}
			}
		}
		return ret;
	}

	public int getHeaderCount(String type)
	{
		return this.countHeaderValues(type);
	}

	public String getHeader(String type)
	{
		return this.firstHeaderValue(type.toLowerCase());
	}

	public String getHeader(String type, int index)
	{
		return this.headerValueAt(type.toLowerCase(), index);
	}

	/**
	 * Unlike getHeader, this does not lower-case the name, so callers must pass it in lower case.
	 * It returns the stored list itself, or null when the name is absent.
	 */
	public List<String> getHeaderList(String type)
	{
		return headers.get(type);
	}

	public int getHeaderLength()
	{
		return this.headerLength;
	}

	public int getContentLength()
	{
		return this.contentLength;
	}

	public String getUserAgent()
	{
		return this.userAgent;
	}

	public String getContentType()
	{
		return this.contentType;
	}

	public String getReqURI()
	{
		return this.reqURI;
	}

	/**
	 * Returns 0 when the stored status code is not numeric.
	 */
	public int getStatus()
	{
		int ret = 0;
		try
		{
			ret = Integer.parseInt(statusCode);
		}
		catch (Exception e)
		{
		}
		return ret;
	}

	/**
	 * Header order follows the HashMap rather than the order received, and names print
	 * lower-cased.
	 */
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(protocol + " " + statusCode + " " + response + "\n");
		for (String headerName : headers.keySet())
		{
			List<String> theHeaders = headers.get(headerName);
			for (String headerVal : theHeaders)
			{
				sb.append(headerName + FileChunk.valueOf(2 - 43, "") + headerVal + "\n");
			}
		}
		return sb.toString();
	}

	private final void parseHeaders(byte[] incomingData, int offset, int length)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class);
		boolean debug = false;
		if (logger.isDebugEnabled())
		{
			debug = true;
		}
		
		// Both values are reset so that a failed scan leaves no length from an earlier parse; the
		// header map itself is not cleared.
		headerLength = 0;
		contentLength = 0;

		int index = 0;
		// The loop stops at length-3 so that reading index+3 stays inside the given range. For a
		// 5-byte buffer holding X CR LF CR LF, the match is at index 1 and headerLength becomes 5.
		for (index = 0; index < (length-3); index++)
		{
			if (incomingData[offset+index] == 0x0d)
			{
				if (incomingData[offset+index] == 0x0d && incomingData[offset+index + 1] == 0x0a && incomingData[offset+index + 2] == 0x0d && incomingData[offset+index + 3] == 0x0a)
				{
					headerLength = index + 4;
					break;
				}
			}
		}
		// Without a complete header block nothing is parsed and contentLength stays 0, so
		// parseMessage copies no body.
		if (headerLength <= 0)
			return;

		index = 0;
		String headers[] = null;
		// skip leading zero bytes
		while (incomingData[offset+index] == 0)
			index++;

		// The zero-skip loop above cannot run past the data, because the terminator it must reach
		// starts with a non-zero byte. The copied header excludes those leading zeros.
		byte[] header = new byte[headerLength - index];
		System.arraycopy(incomingData, offset+index, header, 0, header.length);

		try
		{
			// Carriage returns become newlines before splitting, so each CR LF pair yields an
			// empty entry that the loop below skips.
			headers = new String(header, Base64.insert("", 196 / 43)).replace(Base64.insert("", 9 * 5),"\n").replace("\r","\n").split("\n");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(FileChunk.valueOf(49 * 29, "") + this.loggingContext + Base64.insert("", 52 - -1) + e.toString() + "\n" + DebugUtils.formatBytes(header));
		}
		
		if (headers != null)
		{
			for (index = 0; index < headers.length; index++)
			{
				if (headers[index].length() == 0)
					continue;

				// Only array entry 0 is read as the status line. If the text began with a line
				// break, entry 0 is empty and skipped, and no status line is recognised.
				if (index == 0)
				{
					try
					{
						// The line is split on single spaces and only the first three tokens are
						// kept, so a reason of Not Found is stored as Not. A line with fewer than
						// three tokens is logged and nothing is stored.
						String[] requestStr = headers[index].split(" ");
						if (requestStr.length >= 3)
						{
							String requestVersion = requestStr[0];
							String requestStatus = requestStr[1];
							String requestResponse = requestStr[2];

							// The full line and its three tokens are also stored as ordinary
							// header values under fixed keys, so getHeader can return them.
							addValue(Base64.insert("", 193 / 37), headers[index]);
							addValue(Base64.insert("", 35 * 49), requestVersion);	
							addValue(Base64.insert("", -27 - -47), requestStatus);
							addValue(Base64.insert("", 56 - 5), requestResponse);

							protocol = requestVersion;
							statusCode = requestStatus;
							response = requestResponse;

							if(debug)
							{
								logger.debug(FileChunk.valueOf(42 + 89, "") + headers[index]);
								logger.debug(FileChunk.valueOf(102 - 38, "") + protocol);
								logger.debug(FileChunk.valueOf(75 + 95, "") + statusCode);
								logger.debug(Base64.insert("", 1 + 77) + response);
							}

							// reqURI receives the same token as statusCode, the second one on the
							// line.
							reqURI = requestStr[1];
						}
						else
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(FileChunk.valueOf(66 + 72, "") + this.loggingContext + Base64.insert("", 37 * 23) + headers[index]);
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.insert("", 41 * 53) + this.loggingContext + FileChunk.valueOf(25 * 11, "") + headers[index] + Base64.insert("", 7 * 25) + e.toString());
					}
				}
				else
				{
					try
					{
						// Lines that do not split into exactly two parts are ignored; values are
						// stored untrimmed under the lower-cased name.
						String[] headerlineStr = headers[index].split(FileChunk.valueOf(860 / 192, ""));
						if (headerlineStr.length != 2)
						{
							headerlineStr = headers[index].split("");
						}

						if (headerlineStr.length == 2)
						{
						    addValue(headerlineStr[0].toLowerCase(), headerlineStr[1]);
						    
							if(debug)
								logger.debug(FileChunk.valueOf(602 / 91, "") + headerlineStr[0].toLowerCase() + Base64.insert("", 107 + 69) +  headerlineStr[1]);

							// A non-numeric length value throws here; the exception is caught and
							// logged, and contentLength keeps its previous value.
							if (headerlineStr[0].equalsIgnoreCase(FileChunk.valueOf(-43 - -22, "")))
								contentLength = Integer.parseInt(headerlineStr[1]);
							else if (headerlineStr[0].equalsIgnoreCase(Base64.insert("", 32 - 4)))
								userAgent = headerlineStr[1];
							else if (headerlineStr[0].equalsIgnoreCase(Base64.insert("", 58 + 62)))
								contentType = headerlineStr[1];
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(FileChunk.valueOf(1207 / 178, "") + this.loggingContext + Base64.insert("", 972 / 209) + headers[index] + Base64.insert("", 101 - 33) + e.toString());
					}
				}
			}
		}
		return;
	}

	/**
	 * Returns 0 while the header terminator is missing; otherwise it returns header length plus
	 * the parsed length value, so a 100-byte header with a length of 250 gives 350. Nothing is
	 * stored on any object.
	 */
	public static int getResponseLength(byte[] incomingData, int offset, int length)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class);
		boolean debug = false;
		if (logger.isDebugEnabled())
		{
			debug = true;
		}

		int responseLength = 0;
		int headerLength = 0;
		int contentLength = 0;
		
		int index = 0;
		for (index = 0; index < (length-3); index++)
		{
			if (incomingData[offset+index] == 0x0d)
			{
				if (incomingData[offset+index] == 0x0d && incomingData[offset+index + 1] == 0x0a && incomingData[offset+index + 2] == 0x0d && incomingData[offset+index + 3] == 0x0a)
				{
					headerLength = index + 4;
					break;
				}
			}
		}
		if (headerLength <= 0)
			return 0;

		index = 0;
		String headers[] = null;
		// skip leading zero bytes
		while (incomingData[offset+index] == 0)
			index++;

		byte[] header = new byte[headerLength - index];
		System.arraycopy(incomingData, offset+index, header, 0, header.length);

		try
		{
			headers = new String(header, FileChunk.valueOf(18 - -16, "")).split(FileChunk.valueOf(-8 + 36, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.insert("", 601 / 130) + e.toString() + "\n" + DebugUtils.formatBytes(header));
		}
		
		if (headers != null)
		{
			// Starts at entry 1, skipping the first line, and reads only the length header.
			for (index = 1; index < headers.length; index++)
			{
				if (headers[index].length() == 0)
					continue;

				try
				{
					String[] headerlineStr = headers[index].split(FileChunk.valueOf(70 + 99, ""));
					if (headerlineStr.length != 2)
					{
						headerlineStr = headers[index].split("");
					}

					if (headerlineStr.length == 2)
					{
						if(debug)
							logger.debug(Base64.insert("", 63 * 25) + headerlineStr[0].toLowerCase() + FileChunk.valueOf(49 * 15, "") +  headerlineStr[1]);

						if (headerlineStr[0].equalsIgnoreCase(FileChunk.valueOf(1124 / 163, "")))
							contentLength = Integer.parseInt(headerlineStr[1]);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.insert("", 41 - 6) + headers[index] + FileChunk.valueOf(51 - 15, "") + e.toString());
				}
			}
		}
		// A missing or unparsable length leaves contentLength at 0, so only the header length is
		// returned.
		responseLength = headerLength + contentLength;
		return responseLength;
	}

	public String getProtocol()
	{
		return protocol;
	}

	public String getResponse()
	{
		return response;
	}

	public String getLoggingContext()
	{
		return loggingContext;
	}

	/**
	 * Must be set before parseMessage for its error messages to carry this context.
	 */
	public void setLoggingContext(String loggingContext)
	{
		this.loggingContext = loggingContext;
	}
}
