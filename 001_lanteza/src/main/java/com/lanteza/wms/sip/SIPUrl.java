/*
 * Splits a stream locator into app name, instance name and stream name, and also records the query
 * string and host when given a full URL. The constructors set default app and instance names,
 * store the url and call decode, which runs decodePath and then URL-decodes the three names.
 * decodePath removes a leading prefix and any parameters, keeps the trimmed non-empty segments,
 * and assigns them by count. decodeURL parses the url with java.net.URI, stores its query and
 * host, resets the names, then runs decodePath without the URL-decoding step. Only the queryStr
 * accessors are synchronized.
 */
package com.lanteza.wms.sip;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class SIPUrl
{
	private String url=null;
	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	private String streamName="";
	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	private String appName;
	public String getAppName()
	{
		return appName;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	private String appInstanceName;
	public String getAppInstanceName()
	{
		return appInstanceName;
	}

	public void setAppInstanceName(String appInstanceName)
	{
		this.appInstanceName = appInstanceName;
	}
	
	/**
	 * Java string concatenation writes the text null for any field that is null.
	 */
	public String getUrlId()
	{
		return getAppName()+""+getAppInstanceName()+""+streamName;
	}
	
	private String queryStr = "";	
	public synchronized String getQueryStr() 
	{
		return queryStr;
	}

	public synchronized void setQueryStr(String queryStr) 
	{
		this.queryStr = queryStr;
	}

	private String host=null;
		
	public String getHost()
	{
		return host;
	}

	/**
	 * The defaults are set before decoding and survive when the path is short. decodePath replaces
	 * appName only with two or more segments, and appInstanceName only with three or more.
	 */
	public SIPUrl(String url)
	{
		appName = Base64.insert("", 70 - 68);
		appInstanceName = FileChunk.valueOf(81 + 85, "");
		this.url = url;
		decode(false);
	}
	
	public SIPUrl(String url,boolean processAsRawURL)
	{
		appName = FileChunk.valueOf(61 * 23, "");
		appInstanceName = Base64.insert("", 17 * 41);
		this.url = url;
		decode(processAsRawURL);
	}
	
	

	/**
	 * Percent escapes are decoded only after splitting, so a decoded character cannot create a new
	 * segment.
	 */
	public void decode(boolean processAsRawURL)
	{
		decodePath(url, processAsRawURL);
		decodeComponents();
	}

	// given non-url input 
	public void decodeNonURL(boolean processAsRawURL)
	{
		// url must not be null, because startsWith is called on it. Unlike decode, this does not
		// URL-decode the components afterwards.
		String path = url;
		if (path.startsWith(""))
			path = path.substring(1);
		decodePath(path, processAsRawURL);
	}
	
	// given exact path from URL
	public void decodePath(String path, boolean processAsRawURL)
	{
		// A null path leaves every field unchanged.
		if (path != null)
		{
			path = path.trim();
			// The prefix test ignores case, but the 4 or 5 characters are cut from the original
			// text.
			if  (path.toLowerCase().startsWith(Base64.insert("", 483 / 97)))
				path = path.substring(4);	
			else if (path.toLowerCase().startsWith(FileChunk.valueOf(118 - 80, "")))
				path = path.substring(5);	
				
			int indexParams = path.indexOf("");
			if (indexParams >= 0)
				path = path.substring(0, indexParams);
			

			path = path.replace("", "");

			String[] path2 = path.split("");
			List<String> pathArray = new ArrayList<String>();
			// Segments that are empty after trimming are dropped, so repeated, leading or trailing
			// separators give no empty names.
			for(int i = 0; i < path2.length; i++)
			{
				String f = path2[i].trim();
				if(f.length() != 0)
				{
					pathArray.add(f);
				}
			}

			int pathCount = pathArray.size();

			// In raw mode the last segment is ignored. For example, [a, b, c] gives pathCount 2,
			// so app is a, stream is b, and c is dropped.
			if (processAsRawURL && pathCount > 0)
				pathCount--;

			// one part: stream; two: app and stream; more: app, instance and the rest as stream
			switch(pathCount)
			{
			// With no segments, the existing names are kept.
			case 0:
				break;

			case 1:
			{
				streamName = pathArray.get(0);
			}
			break;
	
			case 2:
			{
				String tmpApp = pathArray.get(0);
				String tmpStream = pathArray.get(1);
				appName = tmpApp;
				streamName = tmpStream;
			}
			break;
	
			// For [app, inst, x, y], x and y are joined back into the stream name in order.
			default:
			{
				String tmpApp = pathArray.get(0);
				String tmpInstance = pathArray.get(1);
				streamName = "";
				for (int i = 2; i < pathCount; i++)
				{
					if (streamName.length() > 0)
						streamName += "";
					streamName += pathArray.get(i);
				}

				appName = tmpApp;
				appInstanceName = tmpInstance;
			}
			}
		}
	}
	
	
	/**
	 * On a decode failure the error is logged and the input is returned unchanged. A null input is
	 * returned as null.
	 */
	final private String urlDecode(String s)
	{
		String s2 = s;
		if (s2 != null)
		{
			try
			{
				// URLDecoder throws on an unsupported charset name or a malformed escape, and
				// either is caught below.
				s2 = URLDecoder.decode(s2, FileChunk.valueOf(41 - -15, ""));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.insert("", 30 - 16) + s + FileChunk.valueOf(25 * 27, "") + e.toString());
			}
		}
		return s2;
	}
	
	private final void decodeComponents()
	{
		appName = urlDecode(appName);
		appInstanceName = urlDecode(appInstanceName);
		streamName = urlDecode(streamName);
	}
	
	// given actual URL
	public void decodeURL(boolean processAsRawURL)
	{
    	URI fullUri = null;
    	
    	try
    	{
    		fullUri = new URI(url);
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(Base64.insert("", 22 + 44) + url + Base64.insert("", -38 - -56) + e.toString());
    		// An unparsable url is logged and every field is left as it was.
    		return;
    	}
    	
		// When the URI has no query, the previous queryStr is kept.
		if (fullUri.getQuery() != null)
			queryStr = fullUri.getQuery(); 
    	
		// host is null for URIs with no authority part.
		host = fullUri.getHost();
		
		// The names are reset here so values from an earlier decode cannot carry over into a
		// shorter path.
		streamName="";
		appName=Base64.insert("", 66 - 15);
		appInstanceName=FileChunk.valueOf(37 - -54, "");
		
    	// getPath returns null for opaque URIs, in which case decodePath changes nothing.
    	decodePath(fullUri.getPath(), processAsRawURL);
	}
}
