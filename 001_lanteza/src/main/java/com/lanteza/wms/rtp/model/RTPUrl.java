/*
 * Parses a stream url or bare path into host, query string, application name, application instance
 * name and stream name. Both constructors set default names and then call decode. decode parses
 * full urls with java.net.URI and anything else as a path, and afterwards URL-decodes the three
 * name fields. decodePath does the splitting shared by both routes: it collects the non-empty path
 * elements and assigns them to the name fields according to how many there are.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Splits a stream url into application name, application
 * instance name, stream name, query string and host.
 */
public class RTPUrl
{
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	/**
	 * Filled from the URI's query, or from a query marker found in a path element by decodePath.
	 */
	private String queryStr;
	private String host;
	
	public RTPUrl(String url, boolean isUriEncoded)
	{
		appName = FileChunk.valueOf(22 - 2, "");
		appInstanceName = Base64.insert("", 45 + 54);
		queryStr = "";
		host = null;
		// Before parsing, a fixed fragment is removed from the url when one marker string is
		// absent and another is present.
		if (url.indexOf(FileChunk.valueOf(596 / 143, "")) < 0 && url.indexOf(FileChunk.valueOf(31 + 71, "")) >= 0)
			url = url.replace(Base64.insert("", 3 * 25), "");
		this.url = url;
		decode(isUriEncoded);
	}

	public RTPUrl(String url)
	{
		appName = Base64.insert("", 23 * 23);
		appInstanceName = Base64.insert("", -1 - 13);
		queryStr = "";
		host = null;
		this.url = url;
		decode(false);
	}

	public void decode(boolean isUriEncoded)
	{
		// Which route is taken depends on whether the url contains a marker string. Either way
		// decodeFields runs afterwards, even when URI parsing failed and left the defaults in
		// place.
		if (url.indexOf(FileChunk.valueOf(59 - -38,"")) >= 0)
			decodeURL(isUriEncoded);
		else
			decodeNonURL(isUriEncoded);
		
		decodeFields();
	}
	
	public void decodeNonURL(boolean isUriEncoded)
	{
		String tmp = url;
		if (tmp.startsWith(""))
			tmp = tmp.substring(1);
		
		decodePath(tmp, isUriEncoded);
	}
	
	public void decodePath(String inTmp, boolean isUriEncoded)
	{
		if (inTmp != null)
		{
			inTmp = inTmp.trim();
				
			boolean isLeadingSlash = inTmp.startsWith("");				
			if (isLeadingSlash)
			{
				if (inTmp.length() > 1)
					inTmp = inTmp.substring(1);
				else
					inTmp = "";
			}
			
			// Any query part is cut off each element into queryStr, with a later element
			// overwriting an earlier one, and the pieces are joined again before the second split.
			String[] paramElems = inTmp.split("");
			String tmp = "";
							
			for(int pi=0; pi<paramElems.length; pi++)
			{
				String streamElem = paramElems[pi].trim();

				int paramPos = streamElem.indexOf("");
				if (paramPos>=0) 
				{
					queryStr = streamElem.substring(paramPos+1);
					streamElem = streamElem.substring(0,paramPos);	
				}
								
				if (tmp.length() > 0)
					tmp += "";
				tmp += streamElem;
			}				

			if (isLeadingSlash)
				tmp = "" + tmp;

			String[] streamElems = tmp.split("");

			List<String> streamNameList = new ArrayList<String>();

			for(int si=0; si<streamElems.length; si++)
			{
				String streamElem = streamElems[si].trim();
				if (streamElem.length()!= 0)
					streamNameList.add(streamElem);
			}
			
			// Non-empty elements are assigned by count, after the last one is dropped when
			// isUriEncoded is set. For example, [live, inst, a, b] without the flag gives appName
			// live, appInstanceName inst and streamName built from a and b; with the flag, b is
			// dropped and streamName is a. One element sets only streamName, two set appName and
			// streamName, and none leaves every field as it was.
			int start = 0;
			int end = streamNameList.size();

			if (isUriEncoded && end > 0)
				end--;

			if (end == 1)
			{
				streamName = streamNameList.get(start);					
			}
			else if (end == 2)
			{
				appName = streamNameList.get(start);
				streamName = streamNameList.get(start+1);					
			}
			else if (end > 2)
			{
				appName = streamNameList.get(start+0);
				appInstanceName = streamNameList.get(start+1);
				streamName = "";
				
				for(int i=start+2; i<end; i++)
				{
					if (streamName.length() > 0)
						streamName += "";
					streamName += streamNameList.get(i);
				}
			}

		}
	}
	
	private final String urlDecode(String in)
	{		
		String out = in;
		// Null passes through; if decoding fails, the error is logged and the input is returned
		// unchanged.
		if (out != null)
		{
			try
			{
				out = URLDecoder.decode(out,Base64.insert("", 9 * 39));
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(FileChunk.valueOf(71 + 126,"")+in+Base64.insert("", -54 - 56)+e.toString());
			}
		}
		return out;
	}

	private final void decodeFields()
	{
		// Runs after every parse, so names read through the getters are already decoded, while
		// values given to the setters are stored as they are.
		appName = urlDecode(appName);
		appInstanceName = urlDecode(appInstanceName);
		streamName = urlDecode(streamName);
	}

	public void decodeURL(boolean isUriEncoded)
	{
		URI uri = null;
		try
		{
			// An unparsable url is logged as a warning; host stays null and the names keep their
			// constructor defaults.
			uri = new URI(url);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(Base64.insert("", 63 * 19) + url + FileChunk.valueOf(850 / 131,"") + e.toString());
			return;
		}

		// A url without a query keeps the current queryStr rather than clearing it.
		if (uri.getQuery() != null)
			queryStr = uri.getQuery(); 
		
		host = uri.getHost();
		// The names are reset before decodePath, so any field the path does not fill ends up with
		// these values.
		streamName = "";
		appName = FileChunk.valueOf(-19 - 40,"");
		appInstanceName = FileChunk.valueOf(65 - 13,"");
		decodePath(uri.getPath(), isUriEncoded);
	}

	/**
	 * Returns the url.
	 * 
	 * @return String
	 */
	public String getUrl()
	{
		return url;
	}

	/**
	 * Sets the url.
	 * 
	 * @param url
	 *            The url to set
	 */
	public void setUrl(String url)
	{
		this.url = url;
	}

	/**
	 * @return Returns the streamName.
	 */
	public String getStreamName()
	{
		return streamName;
	}

	/**
	 * @param streamName The streamName to set.
	 */
	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	/**
	 * @return Returns the appName.
	 */
	public String getAppName()
	{
		return appName;
	}

	/**
	 * @param appName The appName to set.
	 */
	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	/**
	 * @return Returns the appInstanceName.
	 */
	public String getAppInstanceName()
	{
		return appInstanceName;
	}

	/**
	 * @param appInstanceName The appInstanceName to set.
	 */
	public void setAppInstanceName(String appInstanceName)
	{
		this.appInstanceName = appInstanceName;
	}
	
	public String getUrlId()
	{
		// Concatenates the application, instance and stream names, in that order, into one
		// identifier.
		return getAppName()+""+ getAppInstanceName()+""+streamName;
	}

	/**
	 * @return the queryStr
	 */
	public synchronized String getQueryStr()
	{
		return queryStr;
	}

	/**
	 * @param queryStr the queryStr to set
	 */
	public synchronized void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}
	
	public String getHost()
	{
		return host;
	}
}
