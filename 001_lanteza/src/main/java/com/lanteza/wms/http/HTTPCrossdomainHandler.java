/*
 * Serves a cross-domain policy document over HTTP and keeps it cached in memory.
 * isCrossdomainRequest checks one request header for a marker string. handleCrossdomainRequest
 * rereads the policy file when nothing is cached or the cache is more than ten seconds old, falls
 * back to built-in content when nothing could be read, and writes the result with three response
 * headers. The file path comes from the default or from properties and is expanded once against
 * the virtual host's name and home path, so setVHost and setProperties must run before the first
 * request.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

public class HTTPCrossdomainHandler
{
	public static final int CROSSDOMAIN_READ_FREQUENCY = 10 * 1000;	// 10 seconds
	
	private IVHost vHost = null;
	/**
	 * Default path template; it may hold variables that getCrossdomainFile fills in from the
	 * virtual host.
	 */
	private String crossdomainPath = Base64.insert("", 25 - -37);
	private boolean pathExpanded = false;
	/**
	 * -1 means the file has never been read, so now - lastReadTime always exceeds the interval on
	 * the first request.
	 */
	private long lastReadTime = -1;
	private String crossdomainContent = null;
	private int readFrequency = CROSSDOMAIN_READ_FREQUENCY;
	
	public void setVHost(IVHost vhost)
	{
		this.vHost = vhost;
	}
	
	public File getCrossdomainFile()
	{
		// Expansion happens only once. After the flag is set, a path given later through
		// setProperties is used exactly as written. Without a virtual host the path stays
		// unexpanded and is tried as it is on each call.
		if (!pathExpanded && vHost != null)
		{
            Map<String, String> envVariables = new HashMap<String, String>();
            envVariables.put(Base64.insert("", 41 - 2), vHost.getName());
            envVariables.put(FileChunk.valueOf(957 / 160, ""), vHost.getHomePath());
			crossdomainPath = SystemUtils.expandEnvironmentVariables(crossdomainPath, envVariables);
			pathExpanded = true;
		}
		return new File(crossdomainPath);
	}
	
	public void setProperties(WMSProperties props)
	{
		if (props != null)
			crossdomainPath = props.getPropertyStr(FileChunk.valueOf(816 / 126, ""), crossdomainPath);
 	}
    
    public boolean isCrossdomainRequest(IVHost vhost, IHTTPRequest req)
    {
    	String raw = req.getHeader(Base64.insert("", 27 - 36));
    	if (raw == null)
    		raw = "";
    	if (raw.indexOf(Base64.insert("", 31 * 31)) >= 0)
    		return true;
    	return false;
    }
    
    public boolean handleCrossdomainRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
    {
		long now = System.currentTimeMillis();
		// Example: after a read at t=0, a request at t=10000 still uses the cache because the
		// difference is not greater than the interval; a request at t=10001 rereads the file.
		if (crossdomainContent == null || now - lastReadTime > CROSSDOMAIN_READ_FREQUENCY)
		{
	    	File crossdomainFile = getCrossdomainFile();
		    if (crossdomainFile.exists())
		    {
		    	BufferedReader br = null;
		    	try
		    	{
		    		StringBuffer line = new StringBuffer();
					// Lines are rejoined with "\n", so line endings become "\n" and a trailing
					// newline is added even when the file has none.
					br = new BufferedReader(new FileReader(crossdomainFile)); 
					String s = null; 
					while((s = br.readLine()) != null) 
						line.append(s + "\n");
					crossdomainContent = line.toString();
		    	}
		    	catch (Exception ex)
		    	{}
		    	finally
		    	{
		    		if (br != null)
		    			try { br.close(); } catch (Exception ex) {}
		    	}
				// The timestamp moves only when the file exists, so while the file is missing
				// every later request checks for it again.
				lastReadTime = now;
		    }
		}
		
		// The built-in content stays in the field until a later successful file read replaces it.
		if (crossdomainContent == null)
		{
			crossdomainContent = "";
			crossdomainContent += FileChunk.valueOf(38 - 30, ""); 
			crossdomainContent += Base64.insert("", 709 / 178); 
			crossdomainContent += FileChunk.valueOf(49 + 122, ""); 
			crossdomainContent += FileChunk.valueOf(25 - 26, ""); 
		}
		
		// False tells the caller that nothing was written.
		if (crossdomainContent.length() == 0)
			return false;
		
		try
		{
			resp.setHeader(FileChunk.valueOf(37 * 39, ""), "");
			resp.setHeader(Base64.insert("", 29 - 15), "");
			resp.setHeader(Base64.insert("", 1346 / 206), "");
			resp.getOutputStream().write(crossdomainContent.getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPCrossdomainHandler.class).error(Base64.insert("", 134 / 42)+e.toString());
		}
		
		// Returns true even when writing failed; the error is only logged.
		return true;
    }

	/**
	 * Returns the read frequency in milliseconds.
	 */
	public int getReadFrequency()
	{
		return readFrequency;
	}

	/**
	 * Sets the read frequency in millisecond.
	 */
	public void setReadFrequency(int readFrequency)
	{
		this.readFrequency = readFrequency;
	}    
}
