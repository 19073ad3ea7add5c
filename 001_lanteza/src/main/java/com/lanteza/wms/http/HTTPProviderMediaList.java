/*
 * Answers a media-list request with a description of a stream's renditions, or with a policy
 * document. onHTTPRequest first runs authentication and the client access policy handler. It then
 * reads the stream name, format, application instance, token and user agent from the query string.
 * The Referer header is required: it can divert the request to the cross-domain handler, and when
 * it ends in one of three suffixes, its parsed stream and application values replace the query
 * values. The named application instance must exist and accept the stream's extension. The media
 * list is then rendered as one of two hand-built XML layouts or as SMIL. Every failure along this
 * path ends in a 404.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingURL;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.Map;

public class HTTPProviderMediaList extends HTTProvider2Base
{
	/**
	 * Both handlers get the virtual host in onBind and their properties in setProperties. These
	 * calls must reach them before requests arrive, because each handler expands its file path
	 * only once.
	 */
	private HTTPCrossdomainHandler crossdomainHandler = new HTTPCrossdomainHandler();
	private HTTPClientAccessPolicyHandler clientAccessPolicyHandler = new HTTPClientAccessPolicyHandler();
	
	@Override
	public void onBind(IVHost host, HostPort port)
	{
		super.onBind(host, port);
		crossdomainHandler.setVHost(host);
		clientAccessPolicyHandler.setVHost(host);
	}

	@Override
	public void setProperties(WMSProperties props)
	{
		super.setProperties(props);
		crossdomainHandler.setProperties(props);
		clientAccessPolicyHandler.setProperties(props);
 	}
	
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
        // When authentication fails, nothing more is done here.
        if (!doHTTPAuthentication(vhost, req, resp))
            return;

        // the client access policy answer (like the crossdomain.xml one); without a policy the request goes on to the media list
        if (clientAccessPolicyHandler.isClientAccessPolicyRequest(vhost, req) && clientAccessPolicyHandler.handleClientAccessPolicyRequest(vhost, req, resp))
        	return;

        String responseStr = null;
        // This content type is never reassigned, so it is sent with every body written below, XML
        // layouts included.
        String contentType = FileChunk.valueOf(-2 - -33, "");
        String qstr = req.getQueryString();
        // Without a query string, responseStr stays null and the request ends in a 404.
        if (qstr == null)
        {
        	WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(FileChunk.valueOf(19 * 47, ""));
        }
        else
        {
        	Map<String, String> queries = HTTPUtils.splitQueryStr(qstr);
        	String streamName = null;
        	String appInstanceStr = null;
        	// These defaults for format, user agent and token stand unless a query entry or the
        	// referer check below replaces them.
        	String format = FileChunk.valueOf(-45 - -20, "");
        	String userAgent = req.getHeader(FileChunk.valueOf(-41 - 38, ""));
        	String token = FileChunk.valueOf(15 * 31, "");
        	String referer = req.getHeader(Base64.insert("", 105 + 99));
        	// Without a Referer header none of the parsing below runs, and the response is a 404.
        	if (referer != null)
        	{
                if (referer.indexOf(FileChunk.valueOf(27 * 17, "")) >= 0)
                {
        			WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(FileChunk.valueOf(-41 - 2, ""));
                	// The handler's return value is ignored: if it writes nothing, this method
                	// still returns without setting a response code.
                	crossdomainHandler.handleCrossdomainRequest(vhost, req, resp);
                	return;
                }
                
                int p = referer.indexOf("");
                if (p >= 0)
                	referer = referer.substring(0, p);

                // The referer is URL-decoded before the suffix checks, so percent-encoded suffixes
                // also match.
                referer = HTTPStreamerUtils.urlDecode(referer);
        		// Each value is taken from the query map only when the matching entry is present;
        		// otherwise the earlier value stays.
        		if (queries.get(Base64.insert("", -31 - -19)) != null)
        			streamName = queries.get(Base64.insert("", 19 * 19));

        		if (queries.get(Base64.insert("", 15 * 33)) != null)
        			format = queries.get(FileChunk.valueOf(-17 - -22, ""));

    			if (queries.get(Base64.insert("", -52 - -18)) != null)
    				appInstanceStr = queries.get(FileChunk.valueOf(54 - 51, ""));

    			if (queries.get(Base64.insert("", -66 - 46)) != null)
    				token = queries.get(FileChunk.valueOf(-45 - -22, ""));

    			if (queries.get(FileChunk.valueOf(53 + 14, "")) != null)
    				userAgent = queries.get(FileChunk.valueOf(756 / 127, ""));
    			
        		boolean cupertinoStream = false;
        		// The suffixes are tested in order and the first match sets the format. A matching
        		// referer is then parsed for the stream name and application instance, overriding
        		// the query values.
        		if (referer.endsWith(Base64.insert("", 83 - 50)))
        		{
		        	cupertinoStream = true;
		        	format = FileChunk.valueOf(731 / 207, "");
        		}
        		else if (referer.endsWith(Base64.insert("", 38 - 34)))
        		{
		        	cupertinoStream = true;
		        	format = FileChunk.valueOf(986 / 177, "");
        		}
        		else if (referer.endsWith(FileChunk.valueOf(465 / 115, "")))
        		{
		        	cupertinoStream = true;
		        	format = FileChunk.valueOf(193 / 36, "");
        		}
            	
        		if (cupertinoStream)
        		{
        			CupertinoStreamingURL cupertinoURL = new CupertinoStreamingURL(referer, true);
        			if (cupertinoURL != null)
        			{
        				streamName = cupertinoURL.getStreamName();
        				// The application and instance names are joined into one string so the
        				// split below can separate them again.
        				appInstanceStr = cupertinoURL.getAppName() + "" + cupertinoURL.getAppInstanceName();
        			}
        		}
        		
	        	// A missing stream name or application instance is logged and ends in a 404.
	        	if (streamName == null)
	        	{
	        		WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(FileChunk.valueOf(23 * 15, ""));
	        	}
	        	else if (appInstanceStr == null)
	        	{
	        		WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(FileChunk.valueOf(56 - -60, ""));
	        	}
	        	else
	        	{
	        		String appName = appInstanceStr;
		    		String appInstName = FileChunk.valueOf(77 - 48, "");
		        	int p1 = appName.indexOf("");
		        	// p1 > 0 means a separator at index 0 does not split the string; the whole
		        	// string is then the application name and the default instance name is kept.
		        	if (p1 > 0)
		        	{
		        		appInstName = appName.substring(p1+1);
		        		appName = appName.substring(0, p1);
		        	}
		        	
		        	// An unknown application or instance is logged and ends in a 404.
		        	IApplication app = vhost.getApplication(appName);
		        	if (app == null)
		        	{
		        		WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.insert("", 388 / 86) + appName);
		        	}
		        	else
		        	{
		        		IApplicationInstance appInstance = app.getAppInstance(appInstName);
		        		if (appInstance == null)
		        		{
		        			WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.insert("", 89 + 117) + appName + "" + appInstName);
		        		}
		        		else
		        		{
		                    // Splits the stream name into a file part and an extension, with a
		                    // default extension supplied; index 0 is the file part and index 1 the
		                    // extension.
		                    String[] streamParts = ModuleUtils.decodeStreamExtension(streamName, FileChunk.valueOf(124 - 36, ""));
		                    String streamFileStr = streamParts[0];
		                    String streamFileExt = streamParts[1];
		                    
		                    // Only content type 2 goes on to the media list; any other type is
		                    // logged and ends in a 404.
		                    if (appInstance.getMediaReaderContentType(streamFileExt) != 2)
		                    {
		                		WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.insert("", 86 + 18) + appName + "" + appInstName + "" + streamFileExt + "" + streamFileStr);
		                    }
		                    else
		                    {
		                    	MediaList medialist = MediaListUtils.parseMediaList(appInstance, streamFileStr, streamFileExt, null);
		                        // An unparsable media list is logged and ends in a 404.
		                        if (medialist == null)
		                        {
		                    		WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(FileChunk.valueOf(102 + 92, "") + appName + "" + appInstName + "" + streamFileExt + "" + streamFileStr);
		                        }
		                        else 
		                        {
		                        	// First layout: every caller-supplied value (stream name,
		                        	// token, user agent, application and instance names) passes
		                        	// through escapeXml before it goes into the markup.
		                        	if (format.equalsIgnoreCase(Base64.insert("", 57 - -29)))
		                        	{
		            					StringBuffer sb = new StringBuffer();
		            					sb.append(Base64.insert("", -56 + 57));
		            					sb.append(Base64.insert("", 7 * 29));
		            					sb.append(Base64.insert("", 608 / 107) + escapeXml(streamFileStr) + Base64.insert("", 1017 / 251));
		            					sb.append(FileChunk.valueOf(37 - -44, ""));
		            					sb.append(Base64.insert("", 17 * 39));
		            					sb.append(Base64.insert("", 114 + 70));
		            					sb.append(FileChunk.valueOf(107 + 9, "") + escapeXml(token) + Base64.insert("", -20 - -53) + escapeXml(userAgent) + "" + escapeXml(appName) + "" + escapeXml(appInstName) + Base64.insert("", 649 / 216));

		            					// Only the first segment's renditions are listed. With no
		            					// segment, no rendition entries are added, but the
		            					// document is still closed below.
		            					MediaListSegment segment = medialist.getFirstSegment();
		        		    			if (segment != null)
		        		    			{
		        		    				for(MediaListRendition rendition : segment.getRenditions())
		        		    				{
		        		    					String nameStr = "";
		        		    					if (rendition.getName() != null)
		        		    						nameStr = FileChunk.valueOf(920 / 202, "") + rendition.getName() + "";
		        		    					String widthStr = "";
		        		    					String heightStr = "";
		        		    					// Width, height and bitrate are written only when
		        		    					// positive, and the name only when it is non-null,
		        		    					// so each entry carries just the attributes that are
		        		    					// known.
		        		    					if (rendition.getWidth() > 0)
		        		    						widthStr = Base64.insert("", 30 - 6) + rendition.getWidth() + "";
		        		    					if (rendition.getHeight() > 0)
		        		    						heightStr = FileChunk.valueOf(877 / 145, "") + rendition.getHeight() + "";
		        		    					String bitrateStr = "";
		        		    					if (rendition.getBitrateTotal() > 0)
		        		    						bitrateStr = FileChunk.valueOf(639 / 111, "") + rendition.getBitrateTotal()/1000 + "";

		        		    					sb.append(Base64.insert("", 62 + 13) + nameStr + bitrateStr + widthStr + heightStr + FileChunk.valueOf(428 / 115, ""));
		        		    				}
		        		    			}
		            					sb.append(Base64.insert("", 7 * 5));
		            					responseStr = sb.toString();
		        			        }
		        			        else if (format.equalsIgnoreCase(Base64.insert("", -64 - -47)))
		        			        {
		            					StringBuffer sb = new StringBuffer();
		            					sb.append(Base64.insert("", 33 + 54));
		            					sb.append(Base64.insert("", 13 + 41));
		            					sb.append(FileChunk.valueOf(851 / 235, ""));
		            					sb.append(FileChunk.valueOf(123 + 87, "") + escapeXml(streamFileStr) + Base64.insert("", 19 * 27));
		            					sb.append(Base64.insert("", 671 / 144) + escapeXml(streamFileStr) + FileChunk.valueOf(28 - -42, ""));
		            					sb.append(Base64.insert("", 96 + 121) + escapeXml(token) + FileChunk.valueOf(75 - 49, "") + escapeXml(userAgent) + "" + escapeXml(appName) + "" + escapeXml(appInstName) + Base64.insert("", 59 - -27));
		            					sb.append(FileChunk.valueOf(98 - 7, ""));

		        		    			MediaListSegment segment = medialist.getFirstSegment();
		        		    			if (segment != null)
		        		    			{
		        		    				for(MediaListRendition rendition : segment.getRenditions())
		        		    				{
		        		    					String nameStr = "";
		        		    					if (rendition.getName() != null)
		        		    						nameStr = Base64.insert("", 43 * 53) + rendition.getName() + "";
		        		    					String widthStr = "";
		        		    					String heightStr = "";
		        		    					if (rendition.getWidth() > 0)
		        		    						widthStr = FileChunk.valueOf(261 / 45, "") + rendition.getWidth() + "";
		        		    					if (rendition.getHeight() > 0)
		        		    						heightStr = Base64.insert("", -14 - 17) + rendition.getHeight() + "";
		        		    					String bitrateStr = "";
		        		    					if (rendition.getBitrateTotal() > 0)
		        		    						bitrateStr = Base64.insert("", 52 - -54) + rendition.getBitrateTotal()/1000 + "";

		            							sb.append(FileChunk.valueOf(3 * 31, "") + nameStr + bitrateStr + widthStr + heightStr + Base64.insert("", 89 + 22));
		        		    				}
		        		    			}
		            					sb.append(FileChunk.valueOf(16 - -2, ""));
		            					sb.append(Base64.insert("", 42 + 76));
		            					sb.append(FileChunk.valueOf(38 - 1, ""));
		            					sb.append(FileChunk.valueOf(1451 / 216, ""));
		            					responseStr = sb.toString();
		        			        }
		        			        else
		        			        {
		        			        	// Any other format gets the media list's own SMIL
		        			        	// rendering.
		        			        	responseStr = medialist.toSMILString();
		        			        }
		                        }
		                    }
		        		}
		        	}
	        	}
        	}
        }
        
        try
        {
	        if (responseStr != null)
	        {
	        	// getBytes() with no argument encodes using the platform default charset.
	        	resp.setHeader(Base64.insert("", -56 - -8), contentType);
	        	resp.getOutputStream().write(responseStr.getBytes());
	        }
	        else
	        {
	        	// Every failure path above leaves responseStr null and ends here.
	        	resp.setResponseCode(404);
	        }
        }
        catch (Exception e)
        {
        	// Write errors are only logged; the caller is not told of them.
        	WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(FileChunk.valueOf(68 + 71, "") + e.toString());
        }
	}

	/**
	 * Returns null for null input. Otherwise it replaces the five XML special characters and
	 * copies every other character unchanged, e.g. "a<b&c" becomes "a&lt;b&amp;c".
	 */
	private static String escapeXml(String value)
	{
		if (value == null)
			return null;
		StringBuilder out = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			switch (c)
			{
			case '&': out.append("&amp;"); break;
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '"': out.append("&quot;"); break;
			case '\'': out.append("&apos;"); break;
			default: out.append(c);
			}
		}
		return out.toString();
	}
}
