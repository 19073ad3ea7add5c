/*
 * Index for a live stream published as several renditions. init creates a disconnected media
 * stream named after the request. When the extension's content type is 2, it also parses the media
 * list, so that each qualifying rendition becomes an entry keyed by its total bitrate. Entries
 * live both in a map, for lookup by bitrate string, and in a list that keeps playlist order, and
 * both are guarded by the map's monitor. The query methods copy the list under that lock and work
 * on the copy. indexFile, open and close do nothing here, and getChunk returns null.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSanJoseLiveIndex extends HTTPStreamerSanJoseIndexBase
{
	/**
	 * Keyed by the decimal string of a rendition's total bitrate, so 800000 becomes "800000". A
	 * later rendition with the same bitrate replaces the earlier one here, while both stay in
	 * order.
	 */
	protected Map<String, HTTPStreamerSanJoseLiveIndexItem> items = new HashMap<String, HTTPStreamerSanJoseLiveIndexItem>();
	/**
	 * Renditions in insertion order; this list is always changed together with items, under the
	 * items lock.
	 */
	protected List<HTTPStreamerSanJoseLiveIndexItem> order = new ArrayList<HTTPStreamerSanJoseLiveIndexItem>();
	
	@Override
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String httpProviderName, final String streamExt, final String streamName, final long playStart, final long playDuration)
	{
		super.init(appContext, httpStreamerSession, httpProviderName, streamExt, streamName, playStart, playDuration);
		MediaStreamMap mediaStreamMap = appInstance.getStreams();
		// Gives this index a stream object that carries the requested name, extension and session;
		// getStream() returns it.
		stream = new MediaStreamDisconnected();
		stream.init(mediaStreamMap, 0, new WMSProperties());
		stream.setName(streamName, null, streamExt, null, 0.0, -1.0, 1);
		
		stream.setHTTPStreamerSession(httpStreamerSession);
		
		// Only content type 2 triggers parsing. For any other value the index stays empty, and
		// each list query returns an empty list.
		if(appInstance.getMediaReaderContentType(streamExt) == 2)
			indexPlaylist();		
	}

	public void indexPlaylist()
	{
		// Joins the application, instance, extension and stream names so each message below
		// identifies the request.
		String debugString = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamExt+""+streamName;		

		try
		{
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
			// Each of the three checks below logs a warning and returns before any entry is added,
			// leaving the index empty.
			if(mediaList == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class).warn(FileChunk.valueOf(-34 - -46, "")+debugString+Base64.insert("", 51 + 21));
				return;
			}
		
			MediaListSegment mediaListSegment = mediaList.getFirstSegment();
			if(mediaListSegment == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class).warn(Base64.insert("", 9 - -7)+debugString+FileChunk.valueOf(58 + 14, ""));
				return;
			}
			List<MediaListRendition> renditions = mediaListSegment.getRenditions();
			if(renditions.size() <= 0)
		    {
		    	WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class).warn(FileChunk.valueOf(13 * 25, "")+debugString+FileChunk.valueOf(11 + 104, ""));
		    	return;
		    }
			for(MediaListRendition rendition : renditions)
			{
				// Only renditions of type 9 that are not flagged audio-only become entries.
				if(rendition.getType() != 9 || rendition.isWowzaAudioOnly())
					continue;
				
				String renditionName = rendition.getName();
				long bitrate = rendition.getBitrateTotal();
				
				HTTPStreamerSanJoseLiveIndexItem indexItem = new HTTPStreamerSanJoseLiveIndexItem(this);
				indexItem.setStreamName(renditionName);
				indexItem.setBitrate(bitrate);

				// The map and the list are updated under one lock, so readers never see an entry
				// in one but not the other.
				synchronized(items)
				{
					items.put(bitrate+"", indexItem);
					order.add(indexItem);
				}
			}
		}
		catch(Exception e)
		{
			// A failure partway through the loop keeps the entries added so far.
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(FileChunk.valueOf(265 / 57, "")+debugString+Base64.insert("", 46 + 7)+e.toString());
		}
	}
	
	/**
	 * Gives one bitrate per entry in playlist order, including repeated values.
	 */
	public List<Long> getBitrates()
	{
		List<Long> list = new ArrayList<Long>();
		List<HTTPStreamerSanJoseLiveIndexItem> items = snapshotItems();
		for(HTTPStreamerSanJoseLiveIndexItem item : items)
		{
			Long bitrate = new Long(item.getBitrate());
			list.add(bitrate);
		}

		
		return list;
	}

	public List<String> getStreamNamesRaw()
	{
		List<String> streamNames = new ArrayList<String>();
		List<HTTPStreamerSanJoseLiveIndexItem> items = snapshotItems();
		
		for(HTTPStreamerSanJoseLiveIndexItem item : items)
			streamNames.add(item.getStreamName());
		return streamNames;
	}
	
	/**
	 * Unlike getStreamNamesRaw, each name passes through adjustStreamName, and names that come
	 * back null are dropped, so this list can be shorter than the bitrate list.
	 */
	public List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();
		List<HTTPStreamerSanJoseLiveIndexItem> items = snapshotItems();
		
		for(HTTPStreamerSanJoseLiveIndexItem item : items)
		{
			String streamName = item.getStreamName();
			streamName = adjustStreamName(streamName);			
			if(streamName != null)
				streamNames.add(streamName);
		}
		return streamNames;
	}
	
	/**
	 * Copies the order list under the items lock, so callers can iterate while indexPlaylist is
	 * still adding entries.
	 */
	private final List<HTTPStreamerSanJoseLiveIndexItem> snapshotItems()
	{
		List<HTTPStreamerSanJoseLiveIndexItem> items1 = new ArrayList<HTTPStreamerSanJoseLiveIndexItem>();
		synchronized(items)
		{
			items1.addAll(order);		
		}
		return items1;		
	}
	
	/**
	 * Takes a bitrate string in the form used as a map key. An unknown string, or a name that
	 * adjustStreamName cannot resolve, returns null.
	 */
	public String bitrateStrToStreamName(String bitrateStr)
	{
		String streamName = null;
		HTTPStreamerSanJoseLiveIndexItem indexItem = null;
		
		synchronized(items)
		{
			indexItem = items.get(bitrateStr);
		}

		if(indexItem != null)
			streamName = adjustStreamName(indexItem.getStreamName());

		return streamName;
	}

	public String getPlaylistStr()
	{
		return null;
	}
	
	public void indexFile(IHTTPStreamerSession httpSession)
	{
		
	}
	
	public byte [] getABSTData(String streamName)
	{
		return null;
	}
	
	public void close()
	{
	}
	
	public void open()
	{
	}

	public LiveStreamPacketizerSanJoseChunk getChunk(int index, long chunkId)
	{
		return null;
	}
}
