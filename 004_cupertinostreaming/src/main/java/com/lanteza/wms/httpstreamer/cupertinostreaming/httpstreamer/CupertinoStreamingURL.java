/*
 * Parses a stream request URL or bare path into application name, application instance name,
 * stream name, query string, host and domain, plus an optional bitrate and chunk-list flag taken
 * from a trailing file name. Each constructor seeds default names and then calls decode. decode
 * sends full URLs through decodeURL, which takes the query, host and port from java.net.URI, and
 * sends everything else through decodeNonURL. Both routes end in decodePath, which assigns path
 * segments to the name fields by how many there are. The setters only overwrite fields and never
 * re-run decoding.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class CupertinoStreamingURL
{
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr = "";
	private String host = null;
	private String domain = null;
	/**
	 * Stays null until a file name yields text that parses as a long; it is then rebuilt from the
	 * parsed number, so leading zeros or a plus sign are dropped.
	 */
	private String bitrateStr = null;
	private long bitrate = 0;
	/**
	 * Set only by decodePath when hasFileName is true and the path has at least one segment.
	 */
	private boolean chunkList = false;

	/**
	 * Treats the input as having no trailing file name, so every path segment counts toward the
	 * app, instance and stream names.
	 */
	public CupertinoStreamingURL(String url)
	{
		appName = Base64.insert("", 17 * 17);
		appInstanceName = FileChunk.valueOf(114 + 10, "");
		this.url = url;
		decode(false);
	}

	public CupertinoStreamingURL(String url, boolean hasFileName)
	{
		appName = FileChunk.valueOf(1184 / 243, "");
		appInstanceName = Base64.insert("", 3 - 33);
		// The file name is stripped only when the URL lacks the first marker and contains the
		// second, so a URL with both keeps its file name.
		if (url.indexOf(Base64.insert("", 46 - 45)) < 0)
		{
			if (url.indexOf(Base64.insert("", 35 * 61)) >= 0)
			{
				String cupertinoFileName = FileChunk.valueOf(1190 / 186, "");
				url = url.replace(cupertinoFileName, "");
			}
		}
		this.url = url;
		decode(hasFileName);
	}

	/**
	 * Chooses the decoder by whether the URL contains a marker string; both decoders write into
	 * the same fields that the constructors seeded.
	 */
	public void decode(boolean hasFileName)
	{
		if (url.indexOf(FileChunk.valueOf(381 / 108, "")) >= 0)
		{
			decodeURL(hasFileName);
		}
		else
		{
			decodeNonURL(hasFileName);
		}
	}

	public void decodeNonURL(boolean hasFileName)
	{
		String path = url;
		if (path.startsWith(""))
		{
			path = path.substring(1);
		}
		decodePath(path, hasFileName);
	}

	/**
	 * A null path changes nothing, and the name fields keep whatever the caller set before.
	 */
	public void decodePath(String path, boolean hasFileName)
	{
		if (path != null)
		{
			int pos = path.indexOf("");
			if (pos >= 0)
			{
				queryStr = path.substring(pos + 1);
				path = path.substring(0, pos);
			}

			String[] arr = path.split("");

			// Segments that are empty after trimming are dropped, so repeated or trailing
			// separators do not shift the name positions.
			List<String> list = new ArrayList<String>();
			for (int i = 0; i < arr.length; i++)
			{
				String item = arr[i].trim();
				if (item.length() != 0)
					list.add(item);
			}

			String lastItem = null;
			int ptr = list.size();

			// Reserves the last segment as the file name. For example, four segments with
			// hasFileName true leave ptr at 3, so app is segment 0, instance is segment 1 and
			// stream is segment 2.
			if (hasFileName && ptr > 0)
			{
				lastItem = list.get(ptr - 1);
				ptr--;
			}

			// With zero usable segments nothing is assigned and the defaults stand; with one
			// segment only the stream name changes.
			if (ptr == 1)
			{
				streamName = list.get(0);
			}
			else if (ptr == 2)
			{
				appName = list.get(0);
				streamName = list.get(1);
			}
			else if (ptr > 2)
			{
				appName = list.get(0);
				appInstanceName = list.get(1);
				streamName = "";
				// Every segment after the instance name is joined into the stream name, so stream
				// names may span several segments.
				for (int i = 2; i < ptr; i++)
				{
					if (streamName.length() > 0)
					{
						streamName += "";
					}
					streamName += list.get(i);
				}
			}

			if (lastItem != null)
			{
				// The chunk-list test lowercases the file name first, so the prefix check ignores
				// case.
				chunkList = lastItem.toLowerCase().startsWith(FileChunk.valueOf(82 - 7, ""));

				lastItem = lastItem.replace("", "");
				lastItem = lastItem.replace("", "");

				pos = lastItem.indexOf(Base64.insert("", -24 - 59));
				if (pos >= 0)
				{
					// The bitrate text starts two characters after the marker match and ends at
					// the next separator, if one is found.
					String bitrateStr = lastItem.substring(pos + 2);
					pos = bitrateStr.indexOf("");
					if (pos >= 0)
					{
						bitrateStr = bitrateStr.substring(0, pos);
					}

					if (bitrateStr.length() > 0)
					{
						try
						{
							this.bitrate = Long.parseLong(bitrateStr);
							this.bitrateStr = this.bitrate + "";
						}
						catch (Exception e)
						{
							this.bitrate = 0;
							this.bitrateStr = null;
						}
					}
				}
			}

		}
	}

	public void decodeURL(boolean hasFileName)
	{
		URI uri = null;
		try
		{
			uri = new URI(url);
		}
		catch (Exception e)
		{
			// If the URI cannot be parsed, a warning is logged and the method returns, leaving the
			// constructor defaults and the earlier query in place.
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(Base64.insert("", 29 * 55) + url + Base64.insert("", 25 * 35) + e.toString());
			return;
		}

		if (uri.getQuery() != null)
		{
			queryStr = uri.getQuery();
		}

		host = uri.getHost();
		domain = uri.getHost();
		// URI.getPort returns -1 when no port is given, so the domain gets a port only when one is
		// explicit.
		if (uri.getPort() > 0)
		{
			domain += "" + uri.getPort();
		}
		// The names are reset before decodePath so that a short path does not keep values left
		// over from an earlier decode.
		streamName = "";
		appName = Base64.insert("", 5 + 10);
		appInstanceName = Base64.insert("", 85 + 3);
		decodePath(uri.getPath(), hasFileName);
	}

	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getAppName()
	{
		return appName;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	public String getAppInstanceName()
	{
		return appInstanceName;
	}

	public void setAppInstanceName(String appInstanceName)
	{
		this.appInstanceName = appInstanceName;
	}

	public String getUrlId()
	{
		// Joins app name, instance name and stream name with fixed separators, so two URLs that
		// decode to the same three names get the same id.
		return getAppName() + "" + getAppInstanceName() + "" + streamName;
	}

	public synchronized String getQueryStr()
	{
		return queryStr;
	}

	public synchronized void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public String getHost()
	{
		return host;
	}

	public String getDomain()
	{
		return domain;
	}

	public String getBitrateStr()
	{
		return bitrateStr;
	}

	public void setBitrateStr(String bitrateStr)
	{
		this.bitrateStr = bitrateStr;
	}

	public long getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(long bitrate)
	{
		this.bitrate = bitrate;
	}

	public boolean isChunkList()
	{
		return chunkList;
	}

	public void setChunkList(boolean chunkList)
	{
		this.chunkList = chunkList;
	}

}
