/*
 * Fetches byte ranges and header metadata from an HTTP server over one reused raw socket, which
 * can connect through a proxy. head and read/readDirect build request text in the shared msgBuf
 * and retry up to maxRetries times, reconnecting whenever the socket is closed. sendRequest writes
 * that text and reads into a growing buffer, while parseHeader fills a SendResult from the status
 * line and header fields. A use counter shared by head and readDirect closes the socket after
 * maxUsesBeforeReconnect calls, so a later call opens a fresh connection. msgBuf, reqPath,
 * debugPrefix and socket hold per-call state, and no method synchronizes on them.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;

public class HTTPByteReader
{
	/**
	 * Passed to WMSLoggerFactory for each log call in this class.
	 */
	private static final Class<HTTPByteReader> loggerClass = HTTPByteReader.class;

    /**
     * Mutable record of one request, filled by parseHeader and sendRequest. status starts at 500,
     * so a status line that fails to parse still fails readDirect's 2xx check.
     */
    protected class SendResult
    {
    	public long contentLength = 0L;
    	public long headerLength = 0L;
    	public long contentRead = 0L;
    	public Date lastModified = null;
    	public int status = 500;
    	public boolean gotHeader = false;
    	public boolean gotMessage = false;
    	public byte[] buffer = null;
    	public boolean keepAlive = true;
        public boolean contentRangeFound = false;
        public long contentRangeStart = 0L;
        public long contentRangeStop = 0L;
        
        public SendResult()
        {
        }
        
        /**
         * Total bytes of a complete response, which sendRequest reads until it reaches; e.g. a
         * 200-byte header with contentLength 1000 gives 1200.
         */
        public long size()
        {
        	return contentLength + headerLength;
        }
    }
    
    /**
     * MAXHEADERSIZE is the spare room added to the first buffer beyond the expected body.
     * BUFFERINCSIZE is the step by which a full buffer grows.
     */
    public static final int MAXHEADERSIZE = 4096;
    public static final int BUFFERINCSIZE = 1024;
    /**
     * Milliseconds, used as the default for both the socket read timeout and the connect timeout.
     */
    public static final int TIMEOUT = 6000;
    public static final int SENDBUFFERSIZE = 8000;
    public static final int RECEIVEBUFFERSIZE = 65000;
    public static final String CRLF = "\r\n";
    /**
     * Positions in the long array returned by head; HEADINDEX_SIZE is that array's length.
     */
    public static final int HEADINDEX_STATUS = 0;
    public static final int HEADINDEX_CONTENTLENGTH = 1;
    public static final int HEADINDEX_LASTMODIFIED = 2;
    public static final int HEADINDEX_SIZE = 3;

    /**
     * Target server, written into request text and log context; reqPath keeps the last requested
     * path only for log messages.
     */
    protected String host = null;
    protected int port = 80;
    protected String reqPath = null;

    /**
     * Address the socket actually connects to. The constructor sets it to host and port, so
     * without setProxyAddress the connection is direct.
     */
    protected String proxyHost = null;
    protected int proxyPort = 80;
    
    protected FastDateFormat dateFormat = null;
    protected Socket socket = null;
    
    /**
     * Reused by getHeadCommand and getGetCommand; each clears it first, and the caller turns it
     * into bytes right after.
     */
    protected StringBuffer msgBuf = new StringBuffer();
    protected int maxRetries = 3;
    protected int maxUsesBeforeReconnect = 12;
    /**
     * Number of head/readDirect calls since the last forced close.
     */
    protected int uses = 0;
    
    protected int readTimeout = TIMEOUT;
    protected int connectionTimeout = TIMEOUT;

	/**
	 * When non-null, parseHeader appends each header line, prefixed with debugPrefix. readDirect
	 * prints the list on failure and then sets it to null.
	 */
	protected List<String> debugInfo = null;
	protected String debugPrefix = null;
	
	/**
	 * When true, getRequestPath puts host and port in front of the path in the request line.
	 */
	protected boolean requestFullURL = false;
	
	protected String[] parseDateFormats = null;
	
	protected int sendBufferSize = SENDBUFFERSIZE;
	protected int receiveBufferSize = RECEIVEBUFFERSIZE;
	
	protected String userAgent = null;
	
    /**
     * Points the proxy address at the target and builds the formatter and the pattern list that
     * parseHeader uses to parse the date header into lastModified.
     */
    public HTTPByteReader(String host, int port)
    {
        this.host = host;
        this.port = port;
        
        proxyHost = host;
        proxyPort = port;
        
        dateFormat = FastDateFormat.getInstance(FileChunk.valueOf(1004 / 152, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
        parseDateFormats = new String[] {
        		Base64.insert("", 29 * 25)
        };
    }

    /**
     * Takes effect only on the next connect; an already open socket keeps its address.
     */
    public void setProxyAddress(String proxyHost, int proxyPort)
    {
    	this.proxyHost = proxyHost;
    	this.proxyPort = proxyPort;
    }
    
    /**
     * Swallows close errors and always nulls socket, so isOpen reports false and the next retry
     * reconnects.
     */
    public void close()
    {
    	try
        {
            if (socket != null)
            	socket.close();
        }
        catch (Exception ignore)
        {
        }
        
        socket = null;
    }
    
    /**
     * Drops any existing socket first. Options are set before connecting so the buffer sizes
     * apply. A failure leaves socket null instead of throwing, so callers must check isOpen.
     */
    public void connect()
    {
        if (socket != null)
        	close();

        try
        {
        	socket = new Socket();
        	socket.setKeepAlive(true);
        	socket.setSendBufferSize(sendBufferSize);
        	socket.setReceiveBufferSize(receiveBufferSize);
        	socket.setSoTimeout(readTimeout);
        	socket.connect(new InetSocketAddress(proxyHost, proxyPort), connectionTimeout);
        }
        catch (Exception e)
        {
            close();
        }
    }
    
    /**
     * Hook used by the retry loops; here it simply connects again.
     */
    protected void reconnect()
    {
    	connect();
    }
    
    public boolean isOpen()
    {
        return socket != null;
    }
    
    /**
     * Scans buf[offset, offset+resultSize) for the first CRLF CRLF. If found, it sets gotHeader
     * and headerLength = index + 4, e.g. a blank line at i = 120 gives 124. Without it nothing
     * changes, and sendRequest calls again after more bytes arrive. A CR in the last three bytes
     * also waits for more data.
     */
    protected void parseHeader(SendResult sendResult, byte[] buf, int offset, int resultSize, boolean headerOnly)
    {
		try
		{
			for (int i = 0; i < resultSize; i++)
			{
				if (buf[i + offset] == '\r')
				{
					// header ends at the first blank line (CRLF CRLF)
					if (i + 3 < resultSize &&
						buf[i + offset] == '\r' && buf[i + offset + 1] == '\n' &&
						buf[i + offset + 2] == '\r' && buf[i + offset + 3] == '\n')
					{
						sendResult.gotHeader = true;
						sendResult.headerLength = i + 4;
						String headerString = new String(buf, offset, (int)sendResult.headerLength);
						
						// Strips leading CR/LF characters; stops at the first other character or
						// when the string is empty.
						while (true)
						{
							String startStr = headerString.substring(0, 1);
							if (startStr.equals("\n") || startStr.equals("\r"))
								headerString = headerString.substring(1);
							else
								break;
							if (headerString.length() == 0)
								break;
						}

						// Line breaks are normalized to \n so split yields one entry per line; the
						// empty entries this creates are skipped by the length check.
						headerString = headerString.replace(FileChunk.valueOf(31 * 13, ""), "\n").replace("\r", "\n");
						String[] lines = headerString.split("\n");
						for (int j = 0; j < lines.length; j++)
						{
							if (lines[j].length() != 0)
							{
								if (debugInfo != null)
								{
									String tmp = debugPrefix + lines[j];
									debugInfo.add(tmp);
								}

								// The first line is the status line. Its second space-separated
								// token becomes status, e.g. "HTTP/1.1 206 Partial" gives 206. If
								// parsing fails, status stays 500.
								if (j == 0)
								{
									String[] responseLineParts = lines[j].split(" ");
									if (responseLineParts.length > 1)
									{
										try
										{
											sendResult.status = Integer.parseInt(responseLineParts[1]);
										}
										catch (Exception ignore)
										{
										}
									}
								}
								else
								{
									// Each other line is cut into a trimmed name and value, and
									// the name is compared case-insensitively with fixed names.
									int lio = lines[j].indexOf(""); 
									if (lio >= 0)
									{
										String hn = lines[j].substring(0, lio).trim();
										String hv = lines[j].substring(lio + 1).trim();
										if (hn.equalsIgnoreCase(Base64.insert("", 13 + 80)))
										{
	                                    	try
	                                    	{
	                                    		// An unparsable value leaves contentLength at 0, so
	                                    		// readDirect rejects the response unless length is
	                                    		// 0.
	                                    		sendResult.contentLength = Long.parseLong(hv);
	                                    	}
	                                    	catch (Exception ignore)
	                                    	{
	                                    	}
										}
	                                    else if (hn.equalsIgnoreCase(Base64.insert("", 11 * 21)))
	                                    {
	                                    	try
	                                    	{
	                                    		// On failure lastModified stays null, and head
	                                    		// reports 0 for it.
	                                    		sendResult.lastModified = DateUtils.parseDate(hv, parseDateFormats);
	                                    	}
	                                    	catch (Exception ignore)
	                                    	{
	                                    	}
	                                    }
	                                    else if (hn.equalsIgnoreCase(FileChunk.valueOf(-23 - 8, "")))
	                                    {
	                                    	// A leading prefix is cut off, the part before a
	                                    	// separator is kept, and the rest is split into start
	                                    	// and stop. contentRangeFound is set only if both
	                                    	// parse.
	                                    	hv = hv.trim();
	                                    	if (hv.startsWith(Base64.insert("", -17 - 12)))
	                                    		hv = hv.substring(Base64.insert("", -40 - -50).length());
	                                    	hv = hv.split(FileChunk.valueOf(13 * 41, ""))[0];
	    									String[] arr = hv.split(Base64.insert("", 1011 / 240));
	    									try
	    									{
	    										sendResult.contentRangeStart = Long.parseLong(arr[0]);
	    										sendResult.contentRangeStop = Long.parseLong(arr[1]);
	    										sendResult.contentRangeFound = true;
	    									}
	    									catch (Exception ignore)
	    									{
	    									}
	                                    }
									}
								}
							}
						}
					
						// Only the first blank line counts; the bytes after it are body.
						break;
					}
				}
			}
		}
		catch (Exception e)
		{
			// Errors are only logged; the result keeps whatever fields were already set.
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.insert("", 23 - -45) + getConextPath() + FileChunk.valueOf(13 + 46, "") + e.toString());
		}
    }
    
    /**
     * Records the path for log context and delegates to readDirect.
     */
    public HTTPByteReaderResult read(String reqPath, long start, int length)
    {
    	this.reqPath = reqPath;

    	return readDirect(reqPath, start, length);
    }

    /**
     * Returns the path unchanged unless requestFullURL is set, in which case host and port are
     * prepended.
     */
    protected String getRequestPath(String useReqPath, String host, int port)
    {
        String reqPath = useReqPath;
        if (requestFullURL)
        	reqPath = FileChunk.valueOf(22 - 36, "") + host + "" + port + (reqPath.startsWith("") ? reqPath : "" + reqPath);
        return reqPath;
    }
 
    /**
     * Builds host, port and path text for log messages, using an empty path if none has been
     * requested yet.
     */
    protected String getConextPath()
    {
        String tmpReqPath = "";
        if (reqPath != null)
        	tmpReqPath = reqPath;
        return FileChunk.valueOf(43 * 29, "") + host + "" + port + (tmpReqPath.startsWith("") ? tmpReqPath : "" + tmpReqPath);
    }
    
    /**
     * Clears msgBuf and writes the request line, the host line, an optional user-agent line and
     * fixed trailing lines.
     */
    protected void getHeadCommand(String reqPath)
    {
        msgBuf.setLength(0);
        msgBuf.append(FileChunk.valueOf(27 * 53, "") + getRequestPath(reqPath, host, port) + FileChunk.valueOf(909 / 206, "") + FileChunk.valueOf(23 * 47, ""));
        msgBuf.append(Base64.insert("", 46 - 20) + host + "" + port + Base64.insert("", 64 - 36));
        if (userAgent != null)
        	msgBuf.append(FileChunk.valueOf(88 + 79, "") + userAgent + Base64.insert("", -64 - 25));
        msgBuf.append(Base64.insert("", 33 + 40));
        msgBuf.append(Base64.insert("", -26 - -23));
        msgBuf.append(FileChunk.valueOf(1241 / 194, ""));
    }
    
	/**
	 * Returns status, content length and last-modified millis (0 if absent), or null if every one
	 * of maxRetries attempts fails to connect or get a response. headerOnly makes sendRequest stop
	 * once the header is in.
	 */
	public long[] head(String reqPath)
	{
		this.reqPath = reqPath;

		long[] ret = null;
		
		getHeadCommand(reqPath);
		byte[] msg = msgBuf.toString().getBytes();
        
        for (int i = 0; i < maxRetries; i++)
        {
        	if (!isOpen())
        		reconnect();
        	
            if (isOpen())
            {
            	SendResult sendResult = sendRequest(msg, true);
            	if (sendResult != null)
            	{
            		ret = new long[HEADINDEX_SIZE];
            		ret[HEADINDEX_STATUS] = sendResult.status;
            		ret[HEADINDEX_CONTENTLENGTH] = sendResult.contentLength;
            		ret[HEADINDEX_LASTMODIFIED] = (sendResult.lastModified != null?sendResult.lastModified.getTime():0);
                    break;
            	}
            }
        }

        // One use per call, however many retries. With the default of 12, the 12th call closes the
        // socket when it finishes and the 13th reconnects.
        uses++;
        if (uses >= maxUsesBeforeReconnect)
        {
        	uses = 0;
        	close();
        }
        
        return ret;
	}
	
	/**
	 * The range end is inclusive: start 1000 with length 500 requests 1000..1499.
	 */
	protected void getGetCommand(String reqPath, long start, int length)
	{
		long rangeStart = start;
		long rangeEnd = start + length - 1;

		msgBuf.setLength(0);
        msgBuf.append(FileChunk.valueOf(63 * 49, "") + getRequestPath(reqPath, host, port) + FileChunk.valueOf(224 / 67, "") + FileChunk.valueOf(1050 / 213, ""));
        msgBuf.append(FileChunk.valueOf(59 * 35, "") + host + "" + port + FileChunk.valueOf(718 / 200, ""));
        if (userAgent != null)
        	msgBuf.append(FileChunk.valueOf(37 * 63, "") + userAgent + Base64.insert("", 20 + 125));
        msgBuf.append(FileChunk.valueOf(119 + 52, "") + rangeStart + "" + rangeEnd + FileChunk.valueOf(41 - -48, ""));
        msgBuf.append(Base64.insert("", 41 * 45));
        msgBuf.append(Base64.insert("", 41 + 4));
        msgBuf.append(Base64.insert("", 92 + 112));
	}
	
    /**
     * On success, returns the raw buffer with the header followed by the body, which starts at
     * headerLength. Only a 2xx response whose contentLength equals length is accepted, and a range
     * in the response must match the requested bounds. Otherwise the next attempt resends; null if
     * none passes.
     */
    public HTTPByteReaderResult readDirect(String reqPath, long start, int length)
    {
    	this.reqPath = reqPath;

    	HTTPByteReaderResult brr = null;
        
        SendResult sendResult = null;

        long rangeStart = start;
        long rangeEnd = start + length - 1;

		getGetCommand(reqPath, start, length);
		byte[] msg = msgBuf.toString().getBytes();
        
        int i = 0;
        for (; i < maxRetries; i++)
        {
			// Tags debug lines with the attempt number.
			debugPrefix = Base64.insert("", -14 - -37) + i + FileChunk.valueOf(802 / 170, "");
        	if (!isOpen())
        		reconnect();
            if (isOpen())
            {
            	// Passing length as sizeGuess sizes the first buffer to body plus MAXHEADERSIZE,
            	// e.g. 65536 gives 69632 bytes.
            	sendResult = sendRequest(msg, length, false);
                if (sendResult != null && sendResult.buffer != null && sendResult.status >= 200 && sendResult.status < 300 && sendResult.contentLength == length) 
                {
                	// The range check applies only when the response carries a range; otherwise
                	// the length match alone decides.
                	if (sendResult.contentRangeFound)
                    {
                    	if (sendResult.contentRangeStart != rangeStart)
                    	{
        					WMSLoggerFactory.getLogger(loggerClass).debug(Base64.insert("", 8 + 41) + sendResult.contentRangeStart + "" + rangeStart);
                    		sendResult = null;
                    		continue;
                    	}
                    	
                    	if (sendResult.contentRangeStop != rangeEnd)
                    	{
        					WMSLoggerFactory.getLogger(loggerClass).debug(Base64.insert("", 35 * 39) + sendResult.contentRangeStop + "" + rangeEnd);
                    		sendResult = null;
                    		continue;
                    	}
                    }
                    
                	brr = new HTTPByteReaderResult();
                	brr.buffer = sendResult.buffer;
                	brr.contentLength = sendResult.contentLength;
                	brr.headerLength = sendResult.headerLength;
                	break;
                }
            }
        }
        
        // Debug lines are printed only on failure but discarded after every call.
        if (brr == null)
        	dumpDebug();
        
        debugInfo = null;
        
		uses++;
		if (uses >= maxUsesBeforeReconnect)
		{
			uses = 0;
			close();
		}
		
		return brr;
    }
    
	/**
	 * Writes collected header lines to standard output; does nothing when none were collected.
	 */
	protected void dumpDebug()
	{
    	if (debugInfo == null)
    		return;
		
		for(String s : debugInfo)
		{
			System.out.println(s);
		}
	}
	
    public SendResult sendRequest(byte[] msg, boolean headerOnly)
    {
    	return sendRequest(msg, 0, headerOnly);
    }
    
    /**
     * Returns null without closing when there is no socket or its streams can't be obtained. It
     * writes msg and reads until the header is parsed and, unless headerOnly, until size() bytes
     * have arrived. End of stream or an exception closes the socket and returns null.
     */
    public SendResult sendRequest(byte[] msg, int sizeGuess, boolean headerOnly)
    {
        if (socket == null)
        	return null;
        
        OutputStream out = null;
        InputStream in = null;
        
        try
        {
        	out = socket.getOutputStream();
        	in = socket.getInputStream();
        }
        catch (Exception e)
        {
        	return null;
        }
        if (out == null || in == null)
        	return null;
        
        SendResult sendResult = new SendResult();
        // The buffer starts at sizeGuess + MAXHEADERSIZE, so head (sizeGuess 0) starts at 4096
        // bytes.
        sendResult.buffer = new byte[sizeGuess + MAXHEADERSIZE];
        try
        {
        	out.write(msg);

        	int result = 0;
        	while (true)
        	{
        		int bufSize = sendResult.buffer.length - result;
        		// When the buffer is full, it grows by BUFFERINCSIZE and keeps the bytes already
        		// read.
        		if (bufSize <= 0)
        		{
        			byte[] tmpBuff = new byte[sendResult.buffer.length + BUFFERINCSIZE];
        			System.arraycopy(sendResult.buffer, 0, tmpBuff, 0, sendResult.buffer.length);
        			sendResult.buffer = tmpBuff;
        			bufSize = sendResult.buffer.length - result;
        		}
				int resultSize = in.read(sendResult.buffer, result, bufSize);
				// End of stream before the response is complete counts as failure even if partial
				// data arrived.
				if (resultSize == -1)
				{
					sendResult = null;
					break;
				}

				result += resultSize;
        		if (!sendResult.gotHeader)
                {
                	// Reparses from the buffer start because the header may span several reads.
                	parseHeader(sendResult, sendResult.buffer, 0, result, headerOnly);
                }

        		// stop once the header is in and either only the header is wanted or the whole body arrived
        		if (sendResult.gotHeader && !(result < sendResult.size() && !headerOnly))
        			break;
        	}
        }
        catch (Exception e)
        {
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.insert("", 9 * 31) + getConextPath() + Base64.insert("", -42 - -63) + e.toString());
        	sendResult = null;
        }
        // Closing on failure makes the caller's next retry reconnect.
        if (sendResult == null)
        	close();
        else if (!sendResult.keepAlive)
        	close();
        
        return sendResult;
    }

	public int getMaxUsesBeforeReconnect()
	{
		return maxUsesBeforeReconnect;
	}

	public void setMaxUsesBeforeReconnect(int maxUsesBeforeReconnect)
	{
		this.maxUsesBeforeReconnect = maxUsesBeforeReconnect;
	}

	public int getMaxRetries()
	{
		return maxRetries;
	}

	public void setMaxRetries(int maxRetries)
	{
		this.maxRetries = maxRetries;
	}

	public int getReadTimeout()
	{
		return readTimeout;
	}
	
	public void setReadTimeout(int readTimeout)
	{
		this.readTimeout = readTimeout;
	}
	
	public boolean isRequestFullURL()
	{
		return requestFullURL;
	}
	
	public void setRequestFullURL(boolean requestFullURL)
	{
		this.requestFullURL = requestFullURL;
	}
	
	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}
	
	public int getSendBufferSize()
	{
		return sendBufferSize;
	}
	
	public void setSendBufferSize(int sendBufferSize)
	{
		this.sendBufferSize = sendBufferSize;
	}

	public int getReceiveBufferSize()
	{
		return receiveBufferSize;
	}
	
	public void setReceiveBufferSize(int receiveBufferSize)
	{
		this.receiveBufferSize = receiveBufferSize;
	}
	
	public String getUserAgent()
	{
		return userAgent;
	}
	
	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}
}
