/*
 * Splits a Smooth Streaming request URL or bare path into application name, application instance
 * name, stream name, query string and host. The constructors set default application and instance
 * names and then call decode. decode parses a full URI when the URL contains a certain marker and
 * otherwise treats the string as a path; both routes end in decodePath. Optional trimming removes
 * the trailing item and any fragment-section items before the names are assigned.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class SmoothStreamingURL
{
	private String url=null;
    private String streamName="";
    private String appName;
    private String appInstanceName;
    private String queryStr="";
    private String host=null;
    
    public SmoothStreamingURL(String url)
    {
        appName=FileChunk.valueOf(56 - 11, "");
        appInstanceName=FileChunk.valueOf(20 + 100, "");
        this.url=url;
        decode(false);
	}

    /**
     * When one marker is absent and another is present, a substring is removed from the URL before
     * it is stored and decoded.
     */
    public SmoothStreamingURL(String url,boolean trimChunkInfo)
    {
        appName=Base64.insert("", -23 - 16);
        appInstanceName=Base64.insert("", 21 * 7);
    	if(url.indexOf(FileChunk.valueOf(5 * 35, ""))<0 && url.indexOf(FileChunk.valueOf(590 / 93, ""))>=0)
    	{
    		url=url.replace(FileChunk.valueOf(57 * 25, ""),"");
    	}
    	
        this.url=url;
        decode(trimChunkInfo);
	}
    
    public void decode(boolean trimSmoothStreamInfo)
    {
    	if(url.indexOf(Base64.insert("", -61 - 54))>=0)
    		decodeURL(trimSmoothStreamInfo);
    	else
    		decodeNonURL(trimSmoothStreamInfo);
    }
    
    /**
     * Drops one leading character when the prefix test passes, then parses the rest as a path.
     */
    public void decodeNonURL(boolean trimSmoothStreamInfo)
    {
    	String urlStr=url;
    	if(urlStr.startsWith(""))
    		urlStr=urlStr.substring(1);

    	decodePath(urlStr,trimSmoothStreamInfo);
    }
    
    /**
     * Fields keep their previous values for any part the path does not supply; with zero items
     * only the query string can change. Example with items a, b, c, d: appName a, appInstanceName
     * b, and streamName c and d joined in order.
     */
    public void decodePath(String pathStr,boolean trimSmoothStreamInfo)
    {
		if(pathStr==null)
			return;

		// parse off query string
		int queryPos=pathStr.indexOf("");
		if(queryPos>=0)
		{
			queryStr=pathStr.substring(queryPos+1);
			pathStr=pathStr.substring(0, queryPos);
		}
		
    	String[] pathItems=pathStr.split("");
    	List<String> pathItemList=new ArrayList<String>();

    	for(int i=0;i<pathItems.length;i++)
    	{
    		String pathItem=pathItems[i].trim();
    		if(pathItem.length()==0) 
    			continue;
    		pathItemList.add(pathItem);
    	}
    	
    	int itemCount=pathItemList.size();
    	
    	if(trimSmoothStreamInfo)
    	{
    		if(itemCount>0)
    			itemCount--;

    		// After the last item is dropped, trailing items that look like fragment sections are
    		// dropped too. With app, stream, s1, s2, where s1 matches a section marker, only app
    		// and stream remain.
    		while(itemCount>0 && isPathItemFragment(pathItemList.get(itemCount-1)))
    			itemCount--;
    			
    	}

    	if(itemCount==1)
    	{
    		streamName=pathItemList.get(0);
    	}
    	else if(itemCount==2)
    	{
    		appName=pathItemList.get(0);
			streamName=pathItemList.get(1);
    	}
    	else if(itemCount>2)
    	{
    		appName=pathItemList.get(0);
    		appInstanceName=pathItemList.get(1);
    		streamName="";
    		for(int i=2;i<itemCount;i++)
    		{
    			if(streamName.length()>0)
    				streamName+="";
    			streamName+=pathItemList.get(i);
    		}
    	}
    }

    /**
     * Items are lowercased before the prefix test, matching how SmoothStreamerFragmentId.parseURL
     * compares its markers.
     */
    public boolean isPathItemFragment(String pathItem)
    {
    	if(pathItem.indexOf("")<0)
    		return false;
    	
		boolean found=false;
    	for(int i=0;i<SmoothStreamerFragmentId.SECTIONSTARTS.length;i++)
    	{
    		if(pathItem.toLowerCase().startsWith(SmoothStreamerFragmentId.SECTIONSTARTS[i]))
    		{
    			found=true;
    			break;
    		}
    	}
    	
    	return found;
    }
    
    /**
     * If the URI does not parse, a warning is logged and every field keeps what the constructor
     * set. Otherwise the names are reset to defaults before the path is decoded, and host may be
     * null for a URI without one.
     */
    public void decodeURL(boolean trimSmoothStreamInfo)
    {
    	URI locationUri=null;
    	try
    	{
    		locationUri=new URI(url);
    	}
    	catch(Exception e)
    	{
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(FileChunk.valueOf(975 / 193, "")+url+FileChunk.valueOf(816 / 228, "")+e.toString());
			return;
    	}
        
		if(locationUri.getQuery()!=null)
			queryStr=locationUri.getQuery();
		
		host=locationUri.getHost();
		
        streamName="";
        appName=FileChunk.valueOf(49 * 11, "");
        appInstanceName=Base64.insert("", 35 * 55);

        String pathStr=locationUri.getPath(); 
        decodePath(pathStr,trimSmoothStreamInfo);
    }
    
    public String getUrl()
    {
    	return url;
    }

    public void setUrl(String url)
    {
    	this.url=url;
    }

    public String getStreamName()
    {
    	return streamName;
    }
    
    public void setStreamName(String streamName)
    {
    	this.streamName=streamName;
    }

    public String getAppName()
    {
    	return appName;
    }
    
    public void setAppName(String appName)
    {
    	this.appName=appName;
    }

    public String getAppInstanceName()
    {
    	return appInstanceName;
    }
    
    public void setAppInstanceName(String appInstanceName)
    {
    	this.appInstanceName=appInstanceName;
    }
    
    /**
     * Concatenates app name, instance name and stream name into one identifier.
     */
    public String getUrlId()
    {
    	return getAppName()+""+getAppInstanceName()+""+streamName;
    }

	/**
	 * Only the query string accessors are synchronized; the other fields are unguarded.
	 */
	public synchronized String getQueryStr()
	{
		return queryStr;
	}

	public synchronized void setQueryStr(String queryStr)
	{
		this.queryStr=queryStr;
	}

	public String getHost()
	{
		return host;
	}
}
