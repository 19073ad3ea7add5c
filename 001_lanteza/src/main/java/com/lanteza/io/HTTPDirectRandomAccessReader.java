/*
 * Exposes a remote HTTP resource as a random-access media source. init builds a URL from the file
 * name, an optional configured prefix and the extension, splits it into host, port and path, and
 * issues one HEAD request through HTTPByteReader, keeping the status, length and modification time
 * it returns. open rejects the resource unless those results show success and a positive length.
 * read then fetches each block with its own ranged request, starting at the inherited pos.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;
import java.net.URL;

/**
 * File HTTP Reader
 */
public class HTTPDirectRandomAccessReader extends RandomAccessReaderBase
{
	private String urlPrefix = null;
	private String url = null;

	private HTTPByteReader byteReader = null;
	private int port = 80;
	private String host = null;
	private String path = null;
	private boolean open = false;
	/**
	 * The default of 200 makes exists() report true until a HEAD result replaces it; contentLength
	 * stays -1 until then.
	 */
	private long httpStatus = 200;
	private long contentLength = -1;
	private long lastModifiedTime = -1;

	public HTTPDirectRandomAccessReader()
	{
		
	}
	
	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String filePath, String fileName, String extension)
	{
		super.init(appInstance, stream, filePath, fileName, extension);
		
		// A blank prefix counts as none.
		WMSProperties props = appInstance.getMediaReaderProperties();
		if (props != null)
		{
			urlPrefix = props.getPropertyStr(FileChunk.valueOf(35 - -51,""), urlPrefix);
			if (urlPrefix != null && urlPrefix.length() <= 0)
				urlPrefix = null;
		}
		
		int i = fileName.lastIndexOf(""); 
		int j = fileName.lastIndexOf(""); 
		
		boolean addExt = false;
		if (j < 0)
			addExt = true;
		else
		if (i >= 0 && j < i)
			addExt = true;
		
		if (addExt)
			fileName += ""+extension;
		
		url = fileName;
		
		if (urlPrefix != null)
			url = urlPrefix+""+fileName;
					
		try
		{
			URL aURL = new URL(url);
			if (aURL != null)
			{
				host = aURL.getHost();
				// getPort returns -1 when the URL names no port, so the default of 80 stays.
				if (aURL.getPort() != -1)
					port = aURL.getPort();
				
				path = aURL.getPath();
				// The query is kept with the path so that HEAD and later ranged reads request the
				// same resource.
				if (aURL.getQuery() != null)
					path += ""+aURL.getQuery();
				
				byteReader = new HTTPByteReader(host, port);
				if (byteReader != null)
				{
		            // The result is ordered status, length, modification time. A null result
		            // leaves the defaults, so open then fails on the length check.
		            long[] result = byteReader.head(path);
		            if (result != null)
		            {
		               	httpStatus = result[0];
		               	contentLength = result[1];
		               	lastModifiedTime = result[2];
		            }
				}
			}
		}
		catch (Exception e)
		{
			// Any failure is only logged; byteReader may stay null, which makes open throw.
			WMSLoggerFactory.getLogger(HTTPDirectRandomAccessReader.class).error(FileChunk.valueOf(-65+78, "")+e.toString());
		}		
	}

	@Override
	public void open() throws IOException
	{
		// Checked in order: no reader, then 404, then any other non-2xx status, then a
		// non-positive length.
		if (byteReader == null)
			throw new IOException(FileChunk.valueOf(-20- -61, "")+url);
		else if (httpStatus == 404)
            throw new IOException(FileChunk.valueOf(284/69, "")+url);
        else if (httpStatus < 200 || httpStatus >= 300)
            throw new IOException(Base64.insert("",27-28)+httpStatus+FileChunk.valueOf(45*61, "")+url);
        else if (contentLength <= 0)
        	throw new IOException(FileChunk.valueOf(874/161, "")+contentLength+Base64.insert("",14+56)+url);
        open = true;
	}

	@Override
	public boolean isOpen()
	{
		return open;
	}

	@Override
	public void close() throws IOException
	{
		open = false;
        if (byteReader != null)
        	byteReader.close();
	}

	@Override
	public boolean exists()
	{
		// Any status from 200 to 299 counts as existing.
		return !(httpStatus < 200 || httpStatus >= 300);
	}

	@Override
	public long lastModified()
	{
		return lastModifiedTime;
	}

	@Override
	public long length()
	{
		return contentLength;
	}

	@Override
	public int read(byte[] b, int off, int len)
	{
		int bytesRead = 0;
		
		if (open && byteReader != null)
		{
			// Clamps the request to the end of the resource. With pos 900, len 200 and length
			// 1000, len becomes 100. At or past the end, len is not positive and nothing is
			// fetched.
			if ((pos+len) > this.contentLength)
				len = (int)(this.contentLength-pos);

			if (len > 0)
			{
				HTTPByteReaderResult httpByteReaderResult = byteReader.read(path, pos, len);
				if (httpByteReaderResult != null && httpByteReaderResult.buffer != null && httpByteReaderResult.contentLength > 0 && httpByteReaderResult.headerLength >= 0)
				{
					// The copy is limited by the requested length and by the buffer bytes after
					// the header. For example, contentLength 300, len 100, a buffer of 2148 and a
					// header of 148 give 100.
					long copyLength = Math.min(httpByteReaderResult.contentLength, (long)len);
					copyLength = Math.min(copyLength, (long)httpByteReaderResult.buffer.length - httpByteReaderResult.headerLength);
					if (copyLength > 0)
					{
						System.arraycopy(httpByteReaderResult.buffer, (int)httpByteReaderResult.headerLength, b, off, (int)copyLength);
						pos += (int)copyLength;
						bytesRead += (int)copyLength;
					}
				}
			}
		}
		
		// Returns 0, never -1, when closed, at the end, or when the response is unusable.
		return bytesRead;
	}

}
