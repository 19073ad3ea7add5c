/*
 * Reads a remote file over HTTP on one kept-alive socket, sending a separate request for each
 * block. open parses the URL, connects and sends a request whose response header gives the status,
 * the length and, optionally, a last-modified date. Each later read asks for size bytes at
 * filePointer, parses the header out of the same buffer as the body, and advances filePointer by
 * the body length. sendRequest and parseHeader share a SendResult that tracks how much of the
 * response has been parsed. The socket streams and requestBuffer are shared without locking, and
 * open must run before any read.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.Date;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;

public class HTTPRandomAccessFile
{
	/**
	 * read allocates this much extra room so that a response header of up to 2 KiB fits in front
	 * of the body.
	 */
	public static final int MAXHEADERSIZE = 2*1024;
	public static final int TIMEOUT = 4*1000;
	public static final String CRLF = "\r\n";
	
	private String host = null;
	private int port = 80;
	private String path = "";
	private Socket socket = null;
	private InputStream inputStream = null;
	private OutputStream outputStream = null;

	private long contentLength = 0;
	private Date lastModifiedDate = null;
	private StringBuffer requestBuffer = new StringBuffer();
	private FastDateFormat dateFormat = null;
	private long filePointer = 0;
	private InetSocketAddress address = null;
	/**
	 * When true, each readDirect opens a fresh connection before sending its request.
	 */
	private boolean doReconnect = false;
	
	protected String[] parseDateFormats = null;

	/**
	 * The status starts at 500, so a response without a parsed header is treated as a failure by
	 * open.
	 */
	class SendResult
	{
		public long contentLength = 0;
		public long headerLength = 0;
		public long contentRead = 0;
		public int status = 500;
		public boolean gotHeader = false;
		public boolean gotMessage = false;
		
		/**
		 * The total bytes of a complete response; sendRequest stops once it has received this
		 * many.
		 */
		public long size()
		{
			return contentLength+headerLength;
		}
	}
	
	public HTTPRandomAccessFile()
	{
		dateFormat =  FastDateFormat.getInstance( FileChunk.valueOf(13*5, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		// The patterns used to parse the date header in parseHeader; the field is protected, so
		// subclasses can replace the list.
		parseDateFormats = new String[1];
		parseDateFormats[0] = FileChunk.valueOf(-52-60, "");
	}
	
	public void open(String url) throws IOException
	{
		System.out.println(Base64.insert("",319/63)+url);
		URL aURL = new URL(url);
		
		host = aURL.getHost();
		// The port is replaced only when the URL gives one; otherwise 80 stays.
		if (aURL.getPort() > 0)
			port = aURL.getPort();
		if (aURL.getPath() != null)
			path = aURL.getPath();
		
		address = new InetSocketAddress(host,port);
		connect();
		
		requestBuffer.setLength(0);
		requestBuffer.append(FileChunk.valueOf(65-62, "")+path+FileChunk.valueOf(33*3, "")+FileChunk.valueOf( 45+85, ""));
		requestBuffer.append(FileChunk.valueOf(933/232, "")+host+Base64.insert("",437/71));
		requestBuffer.append(Base64.insert("",31*27));
		requestBuffer.append(Base64.insert("",4-5));
		requestBuffer.append(FileChunk.valueOf(23- -42, ""));
		
		// flushHeader makes sendRequest stop after the header and also enables parsing of the date
		// header.
		SendResult result = sendRequest(requestBuffer.toString().getBytes(), true);
		
        // 404 is reported separately; any status of 300 or above fails, including the default of
        // 500 when no header was parsed.
        if(result.status == 404)
            throw new IOException(Base64.insert("",660/111)+result.status+FileChunk.valueOf(51+51, "")+url);
        else if(result.status >=300)
            throw new IOException(Base64.insert("",527/138)+result.status+FileChunk.valueOf(33+51, "")+url);
        
        contentLength = result.contentLength;
	}
	
	public void close()
	{
		closeSocket();
	}

    private final void closeSocket()
    {
    	try{if (socket != null) socket.close();socket=null;}catch(Exception e){}
    }

	/**
	 * Any existing socket is closed first, so each instance holds at most one connection.
	 */
	private final void connect() throws IOException
	{
		System.out.println(FileChunk.valueOf(115+9, "")+address);
		closeSocket();
	   	socket = new Socket();
	   	socket.setKeepAlive(true);
	   	// The larger of the two values, 8 KiB, is used.
	   	socket.setSendBufferSize(Math.max(8*1024, 2*1024));
	   	socket.setReceiveBufferSize(130*1024);
	   	socket.connect(address);
	   	inputStream = socket.getInputStream();
	   	outputStream = socket.getOutputStream();
	}

    /**
     * A failed reconnect is ignored; the next write then fails, and sendRequest logs that failure.
     */
    private final void reconnect()
    {
    	try
		{
			connect();
		}
		catch (Exception e)
		{
		}
    }
    
	/**
	 * Finds the first CRLFCRLF in the buffer and parses the header lines that come before it.
	 */
	private final void parseHeader(SendResult sendResult, byte[] buf, int off, int len, boolean flushHeader)
	{           
		try
		{             
			for (int i=0;i<len;i++)
			{
				if (buf[i+off] !='\r')
					continue;
				if (i+3 >= len) 
					continue;
				if (buf[i+off] != '\r')
					continue;
				if (buf[i+off+1] != '\n')
					continue;
				if (buf[i+off+2] != '\r')
					continue;
				if (buf[i+off+3] != '\n')
					continue;

				sendResult.gotHeader = true;
				// The header length includes the blank line. If the CRLFCRLF starts at i=120,
				// headerLength is 124 and the body begins at offset 124.
				sendResult.headerLength = i+4;
				String headerString = new String(buf,off,(int)sendResult.headerLength);

	            //strip leading empty lines
	            do
	            {
	                String s = headerString.substring(0,1);
	                if (!s.equals("\n") && !s.equals("\r"))
	                	break;
					headerString = headerString.substring(1);
	            } while (headerString.length() != 0);

	            headerString = headerString.replace(Base64.insert("",11- -28),"\n");
	            headerString = headerString.replace("\r", "\n");
				String[] headerArray = headerString.split("\n");

				for (int j=0;j<headerArray.length;j++)
				{
					if (headerArray[j].length() == 0)
						continue;

					if (j == 0)
					{
						// The second space-separated token is the status. For "HTTP/1.1 206
						// Partial" this gives 206; a non-numeric token keeps the previous status.
						String[] statusArray = headerArray[j].split(" ");
						if (statusArray.length > 1)
						{
							try
							{
								sendResult.status = Integer.parseInt(statusArray[1]);
							} catch (Exception e) {}
						}
					}
					else						
					{
						int idx = headerArray[j].indexOf("");
						if (idx >= 0)
						{
							String keyString = headerArray[j].substring(0,idx).trim();
							String valueString = headerArray[j].substring(idx+1).trim();
							
							// A matching header's value becomes contentLength; an unparsable value
							// leaves it at 0.
							if (keyString.equalsIgnoreCase(Base64.insert("",9*25)))
							{
								try
								{						
									sendResult.contentLength = Long.parseLong(valueString);
								} catch (Exception e) {}
							}
							else if (flushHeader && keyString.equalsIgnoreCase(Base64.insert("",24+46)))
							{
								try
								{						
									// Parsed only when flushHeader is set, using parseDateFormats;
									// a parse failure leaves lastModifiedDate unchanged.
									lastModifiedDate = DateUtils.parseDate(valueString, parseDateFormats);
								} catch (Exception e) {}
							}
						}
					}
				}
				
			}
		}
		catch (Exception e)
		{
			System.out.println(Base64.insert("",365/85)+e.toString());
		}

	}
	
	public long read(byte[] buf)
	{
		return read(buf, 0, buf.length);
	}
	
	/**
	 * The temporary buffer is size plus MAXHEADERSIZE. For size 4096 it is 6144 bytes, and the
	 * body is copied from the end of the header.
	 */
	public long read(byte[] buf,int off, int size)
	{
		byte[] tmpBuf = new byte[size+MAXHEADERSIZE];
		long[] result = readDirect(tmpBuf,0,size);
		long bytesRead = result[1];
		
		if (bytesRead > size)
			bytesRead = size;
		
		if (bytesRead > 0)
		{
			System.arraycopy(tmpBuf,(int)result[0],buf,off,(int)bytesRead);
		}
		
		return bytesRead;
	}

	/**
	 * Returns the header length and the body length, in that order; both stay 0 if an exception
	 * occurs.
	 */
	public long[] readDirect(byte[] buf,int off, int size)
	{
		long[] result = new long[2];
		
		try
		{			
			if (doReconnect)
				reconnect();

			requestBuffer.setLength(0);
			requestBuffer.append(FileChunk.valueOf(93-69, "")+path+Base64.insert("",-1- -33)+Base64.insert("",1284/238));
			requestBuffer.append(FileChunk.valueOf(5*5, "")+host+Base64.insert("",197/34));
			requestBuffer.append(FileChunk.valueOf(27+6, "")+filePointer+""+(filePointer+size-1)+Base64.insert("",59-9));
			requestBuffer.append(FileChunk.valueOf(-29-25, ""));
			
			SendResult sendResult = sendRequest(requestBuffer.toString().getBytes(),buf,off,size,false);
			
			result[0] = sendResult.headerLength;
			result[1] = sendResult.contentLength;
			
			long bytesRead = result[1];
			if (bytesRead > size)
				bytesRead = size;
				
			// The pointer advances by the body length reported in the header, capped at size.
			filePointer += bytesRead;
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.valueOf(5*39, "")+e.toString());
		}
		
		return result;
	}
	
	public SendResult sendRequest(byte[] requestBytes,boolean flushHeader)
	{
		// A header longer than 2 KiB fills this buffer before the header end is found, so the
		// status stays at 500.
		byte[] responseBuf = new byte[2*1024];
		return sendRequest(requestBytes,responseBuf,0,0,flushHeader);
	}
	
	public SendResult sendRequest(byte[] requestBytes,byte[] buf,int off, int len, boolean flushHeader)
	{
		SendResult sendResult = new SendResult();

		try
		{
			outputStream.write(requestBytes);
			// The loop ends when the buffer is full, the server closes the connection, or the
			// header is parsed and either the whole response has arrived or flushHeader is set.
			// The len parameter is overwritten on each pass.
			for(int i=0;;)
			{
				len = buf.length-i;
				if (len == 0)
					break;

	            int read = inputStream.read(buf,i,len);
	            // connection closed by the server
	            if (read == -1)
	                break;

	            i += read;

	            if (!sendResult.gotHeader)
	            	parseHeader(sendResult, buf, 0, i, flushHeader);
	            if (sendResult.gotHeader && (i >= sendResult.size() || flushHeader))
	            	break;
			}
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.valueOf(-27- -31, "")+e.toString());
		}
		
		return sendResult;
	}
	
	public long getFilePointer()
	{
		return filePointer;
	}
	
	/**
	 * Only moves the pointer; the next readDirect requests data from here.
	 */
	public void seek(long pos)
	{
		filePointer = pos;
	}
	
	public long lastModified()
	{
		// Returns 0 when no date has been parsed.
		return (lastModifiedDate != null)?lastModifiedDate.getTime():0;
	}
	
	public long length()
	{
		return contentLength;
	}

	public boolean isDoReconnect() {
		return doReconnect;
	}

	public void setDoReconnect(boolean doReconnect) {
		this.doReconnect = doReconnect;
	}
	
}
