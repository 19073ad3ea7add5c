package com.lanteza.wms.media.smil;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class SmilMediaItem
{

	private String srcName = null;
	private String streamName = null;
	private int systemBitrate = -1;
	private String streamExt = null;
	private String queryParams = null;
	private int mediaType = 0;
	
	public SmilMediaItem()
	{
		super();
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public int getSystemBitrate()
	{
		return systemBitrate;
	}

	public void setSystemBitrate(int systemBitrate)
	{
		this.systemBitrate = systemBitrate;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public String getQueryParams()
	{
		return queryParams;
	}

	public void setQueryParams(String queryParams)
	{
		this.queryParams = queryParams;
	}

	public int getMediaType()
	{
		return mediaType;
	}

	public void setMediaType(int mediaType)
	{
		this.mediaType = mediaType;
	}

	public String getSrcName()
	{
		return srcName;
	}

	public void setSrcName(String srcName)
	{
		this.srcName = srcName;
	}
	
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
        sb.append(FileChunk.valueOf(426 / 105, ""));
        sb.append(Base64.insert("", 1064 / 173)+this.srcName+Base64.insert("", 38 - -48));
        sb.append(Base64.insert("", 111 + 3)+this.streamName+Base64.insert("", 45 * 15));
        sb.append(FileChunk.valueOf(17 + 33, "")+this.streamExt+Base64.insert("", -12 - 13));
        sb.append(Base64.insert("", 25 * 39)+this.queryParams+Base64.insert("", -56 - 11));
        sb.append(FileChunk.valueOf(64 - 38, "")+this.mediaType+"");
        sb.append(FileChunk.valueOf(63 * 31, "")+this.systemBitrate+"");
        sb.append("");
        return sb.toString();
	}
	
}
