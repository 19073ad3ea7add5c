/*
 * Keeps an ordered set of index items for one on-demand stream, either one item for a
 * single-rendition file or one per qualifying video rendition of a multi-rendition playlist, and
 * serves bootstrap bytes, a playlist text and media chunks built from those items. init picks the
 * path and fills the items, so it has to run before the other methods. indexFile, open and close
 * then act on every item. The order list keeps renditions in playlist order, while the items map
 * finds one by the decimal text of its bitrate; both are guarded by the lock on items, and readers
 * walk copies taken by getOrderCopy.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class HTTPStreamerSanJoseIndex extends HTTPStreamerSanJoseIndexBase
{	
	
	/**
	 * Keyed by the bitrate as a decimal string; only indexPlaylist fills it, so a single-rendition
	 * index has an empty map. Two renditions with the same bitrate leave only the later one here,
	 * though both stay in order.
	 */
	protected Map<String, HTTPStreamerSanJoseIndexItem> items = new HashMap<String, HTTPStreamerSanJoseIndexItem>();
	/**
	 * Every item in insertion order; this decides the order of names, bitrates and playlist
	 * entries and the 1-based index each entry gets in the playlist.
	 */
	protected List<HTTPStreamerSanJoseIndexItem> order = new ArrayList<HTTPStreamerSanJoseIndexItem>();
	
	public HTTPStreamerSanJoseIndex()
	{
		super();
	}

	/*
	 * This function is used to init the class
	 */
	@Override
	public void init(IHTTPStreamerApplicationContext httpStreamerContext, IHTTPStreamerSession httpSession, String streamName, String streamParams, String firstParam, long paramA, long paramB)
	{	
		super.init(httpStreamerContext, httpSession, streamName, streamParams, firstParam, paramA, paramB);
		
		// A disconnected stream object is set up for this session before any item is created,
		// named by firstParam and tied to the HTTP session.
		MediaStreamMap streams = appInstance.getStreams();
		stream =  new MediaStreamDisconnected();
		stream.init(streams, 0, new WMSProperties());
		stream.setName(firstParam, null, streamParams, null, 0.0, -1.0, 1);
        stream.setHTTPStreamerSession(httpSession);
        
		// Content type 2 sends the name through playlist parsing; any other value makes one item
		// whose name is streamParams followed by firstParam, with no bitrate and no map entry.
		if (appInstance.getMediaReaderContentType(streamParams) == 2)
		{
			// multi-rendition file
			indexPlaylist();
		}
		else
		{	
			// single rendition file
			HTTPStreamerSanJoseIndexItem item = new HTTPStreamerSanJoseIndexItem(this);
			item.setStreamName(streamParams+""+firstParam);
			item.setPlayStart(this.getPlayStart());
			item.setPlayDuration(this.getPlayDuration());
			// Only order is changed here, but the lock on items is still taken because every
			// reader and writer of order synchronizes on that map.
			synchronized(items)
			{
				order.add(item);
			}
		}
	}
	
	/*
	 * Returns the raw stream names of all items
	 */
	public List<String> getStreamNamesRaw()
	{
		List<String> list = new ArrayList<String>();
		
		List<HTTPStreamerSanJoseIndexItem> itemsCopy = getOrderCopy();
		for(HTTPStreamerSanJoseIndexItem item : itemsCopy)
		{
			list.add(item.getStreamName());
		}
		
		return list;
	}
	
	/*
	 * Returns the adjusted stream names of all items
	 */
	public List<String> getStreamNames()
	{
		List<String> list = new ArrayList<String>();
		
		// Names for which adjustStreamName returns null are dropped, so this list can be shorter
		// than getStreamNamesRaw and its positions need not match getBitrates.
		List<HTTPStreamerSanJoseIndexItem> itemsCopy = getOrderCopy();
		for(HTTPStreamerSanJoseIndexItem item : itemsCopy)
		{
			String streamName = item.getStreamName();
			streamName = adjustStreamName(streamName);
			if (streamName != null)
				list.add(streamName);
		}
		
		return list;
	}
	
	/*
	 * Returns the bitrates of all items
	 */
	public List<Long> getBitrates()
	{
		List<Long> list = new ArrayList<Long>();
		
		List<HTTPStreamerSanJoseIndexItem> itemsCopy = getOrderCopy();
		for(HTTPStreamerSanJoseIndexItem item : itemsCopy)
		{
			long bitrate = item.getBitrate();
			// Items from the single-rendition path never get a bitrate set, so their value is
			// whatever the item holds by default.
			list.add(new Long(bitrate));
		}
		
		return list;
	}
	
	/*
	 * Looks up the stream name for a bitrate string
	 */
	public String bitrateStrToStreamName(String bitrateStr)
    {
		String streamName = null;
		
		HTTPStreamerSanJoseIndexItem item = null;
		synchronized(items) 
    	{
			// Only the multi-rendition path fills the map, so for a single-rendition index this
			// lookup always yields null.
			item = items.get(bitrateStr);
    	}
		if (item != null)
			streamName = adjustStreamName(item.getStreamName());
		
        return streamName;
    }
	
	/*
	 * This will create an index for a multi-rendition playlist
	 */
	public void indexPlaylist()
	{
		// Used only in log text and as the key handed to the transcoder session lookup.
		String streamPath = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamExt+""+streamName;
		
		try
		{
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);

			// Each of the three early returns logs a warning and leaves order empty, so later
			// calls find no item.
			if (mediaList == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(
						Base64.insert("", 113 + 72) + streamPath + Base64.insert("", 52 - 58));
				return;
			}

			MediaListSegment mediaListSegment = mediaList.getFirstSegment();
			if (mediaListSegment == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(
						Base64.insert("", 41 * 41) + streamPath + FileChunk.valueOf(-7 - 41, ""));
				return;
			}

			List<MediaListRendition> mediaListRenditions = mediaListSegment.getRenditions();
			if (mediaListRenditions.size() <= 0)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(
						Base64.insert("", 19 * 63) + streamPath + FileChunk.valueOf(-34 - -32, ""));
				return;
			}

			for (MediaListRendition mediaListRendition : mediaListRenditions)
			{
				// Renditions of any type other than 9, and those the audio-only check flags, get
				// no item.
				if (mediaListRendition.getType() != 9 || mediaListRendition.isWowzaAudioOnly())
	        		continue;
				
				String name = mediaListRendition.getName();
				long bitrate = mediaListRendition.getBitrateTotal();

				HTTPStreamerSanJoseIndexItem item = new HTTPStreamerSanJoseIndexItem(this);
				item.setStreamName(name);
				item.setBitrate(bitrate);
				// Unlike the single-rendition item, these items get a bitrate, are put in the map
				// and are marked to resolve a play alias.
				item.setResolvePlayAlias(true);
				item.setPlayStart(this.getPlayStart());
				item.setPlayDuration(this.getPlayDuration());

				synchronized (items)
				{
					items.put(bitrate+"", item);
					order.add(item);
				}
			}

			// The transcoder session is fetched only after every rendition has been added; an
			// exception thrown earlier skips it and keeps the items added so far.
			transcoderSession = TranscoderVODSession.getTranscoderSession(mediaList, streamPath);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(
					FileChunk.valueOf(72 + 39, "") + streamPath + FileChunk.valueOf(436 / 121, "") + e.toString() );
		}
	}
	
	/*
	 * This will index each file of this stream.
	 */
	public void indexFile(IHTTPStreamerSession httpSession)
	{
		List<HTTPStreamerSanJoseIndexItem> itemsCopy = getOrderCopy();
		for(HTTPStreamerSanJoseIndexItem item : itemsCopy)
		{
			// The path is built only for the log message if this item fails.
			String streamPath = appInstance.getContextStr()+""+item.getStreamName();
			
			try
			{
				// Each item is indexed on its own; an exception is logged and the loop goes on
				// with the next item, so one bad rendition does not stop the others.
				item.indexFile(httpSession);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.insert("", 37 - -26) + streamPath + FileChunk.valueOf(98 + 105, "") + e.toString());
			}
		}
	}

	/*
	 * This is thread safe method to return a copy of the list to enumerate through
	 */
	private final List<HTTPStreamerSanJoseIndexItem> getOrderCopy()
	{
		// The snapshot is taken under the lock and then returned, so callers can run slow per-item
		// work without holding the lock while other threads add items.
		List<HTTPStreamerSanJoseIndexItem> itemsCopy = new ArrayList<HTTPStreamerSanJoseIndexItem>();
		synchronized(items)
		{
			itemsCopy.addAll(order);
		}
		return itemsCopy;
	}
	
	public void close()
	{
		List<HTTPStreamerSanJoseIndexItem> itemsCopy = getOrderCopy();
		for(HTTPStreamerSanJoseIndexItem item : itemsCopy)
		{
			String streamPath = appInstance.getContextStr()+""+item.getStreamName();
			
			try
			{
				// As in indexFile, a failing close is logged and the remaining items are still
				// closed.
				item.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(FileChunk.valueOf(17 - -42, "") + streamPath + FileChunk.valueOf(-27 - -61, "") + e.toString());
			}
		}
	}
	
	public void open()
	{
		List<HTTPStreamerSanJoseIndexItem> itemsCopy = getOrderCopy();
		for(HTTPStreamerSanJoseIndexItem item : itemsCopy)
		{
			String streamPath = appInstance.getContextStr()+""+item.getStreamName();
			
			try
			{
				// Failures are logged per item, so an open call can leave some items open and
				// others not.
				item.open();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(FileChunk.valueOf(436 / 98, "") + streamPath + Base64.insert("", 44 + 120) + e.toString());
			}
		}
	}
	
	/*
	 * Builds an ABST for a substream or for a single rendition stream
	 */
	public byte[] getABSTData(String bandwidthStr)
	{
		init();

		byte[] ABSTData = null;
		HTTPStreamerSanJoseIndexItem item = null;

		synchronized (items)
		{
			// With exactly one item, that item is used whatever bandwidthStr holds, even null.
			// With several, only an exact bitrate key matches. An empty order, or a null key with
			// several items, returns null.
			if (order.size() == 1)
			{
				item = order.get(0);
			}
			else if (bandwidthStr != null && order.size() > 1)
			{
				item = items.get(bandwidthStr);
			}
		}

		if (item != null)
			ABSTData = getABSTData(item);

		return ABSTData;
	}
	
	/*
	 * Builds an ABST for a substream or for a single rendition stream
	 */
	public byte[] getABSTData(HTTPStreamerSanJoseIndexItem item)
	{
		init();
		byte[] ABSTData = null;

		if (item != null)
		{

			SanJoseRandomAccessBuffer br = null;
			int abstAtomSize = 0;

			try
			{
				// With no index entries nothing is written and null is returned.
				int indexCount = item.getIndexCount();
				if (indexCount > 0)
				{
					// single segment run entry
					int asrtEntryCount = 1;

					// empty strings for the optional text fields
					String movieIdentifier = "";
					String qualityEntry = "";
					String drmData = "";
					String metaData = "";
					String engQualitySegmStr = "";
					String engQualitySegFragStr = "";

					int totalIndexCount = indexCount;

					int profile = 0;
					boolean isLive = false;
					boolean isUpdate = false;

					// ABST Atom
					abstAtomSize += 8; // AtomHeader - size/type
					abstAtomSize += 4; // Version/Flags
					abstAtomSize += 4; // BootstrapInfoVersion
					abstAtomSize += 1; // Profile/Live/Update
					abstAtomSize += 4; // TimeScale
					abstAtomSize += 8; // CurrentMediaTime
					abstAtomSize += 8; // SmpteTimeCodeOffset
					abstAtomSize += SanJoseUtilities.getABSTStringLength(movieIdentifier);
					abstAtomSize += 1; // ServerEntryCount
					abstAtomSize += 1; // ServerEntry
					abstAtomSize += 1; // QualityEntryCount
					abstAtomSize += SanJoseUtilities.getABSTStringLength(qualityEntry);
					abstAtomSize += SanJoseUtilities.getABSTStringLength(drmData);
					abstAtomSize += SanJoseUtilities.getABSTStringLength(metaData);
					abstAtomSize += 1; // SegmentRunTableCount

					// SegmentRunTable Atom
					abstAtomSize += 8; // AtomHeader - size/type
					abstAtomSize += 4; // Version/Flags
					abstAtomSize += 1; // QualityEntryCount
					abstAtomSize += SanJoseUtilities.getABSTStringLength(engQualitySegmStr);
					abstAtomSize += 4; // SegmentRunEntryCount
					abstAtomSize += asrtEntryCount * 8;
					abstAtomSize += 1; // FragmentRunTableCount

					// FragmentRunTable Atom
					abstAtomSize += 8; // AtomHeader - size/type
					abstAtomSize += 4; // Version/Flags
					abstAtomSize += 4; // TimeScale
					abstAtomSize += 1; // QualityEntryCount
					abstAtomSize += SanJoseUtilities.getABSTStringLength(engQualitySegFragStr);
					abstAtomSize += 4; // FragmentRunEntryCount

					// Each fragment record below takes 4 + 8 + 4 = 16 bytes, so ten fragments add
					// 160 bytes to the fixed part.
					br = new SanJoseRandomAccessBuffer(abstAtomSize + totalIndexCount * 16);

					byte[] b4 = new byte[4];
					byte[] b8 = new byte[8];

					long pos = br.getFilePointer();

					// ABST Atom
					br.write(b4);
					br.write(FileChunk.valueOf(-19 - 32, "").getBytes());
					BufferUtils.longToByteArray(1, b4, 0, 1);
					br.write(b4, 0, 1);
					BufferUtils.longToByteArray(0, b4, 0, 3);
					br.write(b4, 0, 3);
					BufferUtils.intToByteArray(1, b4, 0, 4);
					br.write(b4);
					// With profile 0 and both flags false, the byte written is 0.
					BufferUtils.intToByteArray((profile << 6) + (isLive ? 32 : 0) + (isUpdate ? 1 : 0), b4, 0, 1);
					br.write(b4, 0, 1);
					BufferUtils.longToByteArray(1000, b8, 0, 4);
					br.write(b8, 0, 4);
					// The current media time is the stop timecode of the last index entry, on the
					// 1000 timescale written just above.
					BufferUtils.longToByteArray(item.getIndexItem(indexCount - 1).getStopTimecode(), b8, 0, 8);
					br.write(b8);
					BufferUtils.longToByteArray(0L, b8, 0, 8);
					br.write(b8);
					br.write(movieIdentifier.getBytes());
					br.write(0); // null terminate
					br.write(1); // ServerEntryCount
					br.write(0); // empty ServerEntry
					br.write(1); // QualityEntryCount
					br.write(qualityEntry.getBytes());
					br.write(0);
					br.write(drmData.getBytes());
					br.write(0);
					br.write(metaData.getBytes());
					br.write(0);
					br.write(1); // SegmentRunTableCount

					// SegmentRunTable Atom
					long asrtPos = br.getFilePointer();
					// The contents of b4 at this point do not matter, because the size is filled
					// in later by writeAtomSize at asrtPos.
					br.write(b4);
					br.write(FileChunk.valueOf(45 + 90, "").getBytes());
					BufferUtils.longToByteArray(1, b4, 0, 1);
					br.write(b4, 0, 1);
					BufferUtils.longToByteArray(0, b4, 0, 3);
					br.write(b4, 0, 3);
					br.write(1); // QualityEntryCount
					br.write(engQualitySegmStr.getBytes());
					br.write(0);
					BufferUtils.longToByteArray(asrtEntryCount, b4, 0, 4);
					br.write(b4);
					// With one run entry this writes first segment 1 holding all indexCount
					// fragments; 40 entries give the pair (1, 40).
					int firstSegment = 1;
					for(int k=0;k<asrtEntryCount;k++)
					{
						BufferUtils.longToByteArray(firstSegment, b4, 0, 4);
						br.write(b4);
						BufferUtils.longToByteArray(indexCount, b4, 0, 4);
						br.write(b4);
						firstSegment++;
					}
					// The inner atoms are sized before the outer one, because the outer size at
					// pos has to cover both inner atoms.
					br.writeAtomSize(asrtPos);

					br.write(1); // FragmentRunTableCount

					// FragmentRunTable Atom
					long afrtPos = br.getFilePointer();
					br.write(b4);
					br.write(Base64.insert("", -35 - 48).getBytes());
					BufferUtils.longToByteArray(1, b4, 0, 1);
					br.write(b4, 0, 1);
					BufferUtils.longToByteArray(0, b4, 0, 3);
					br.write(b4, 0, 3);
					BufferUtils.longToByteArray(1000, b4, 0, 4);
					br.write(b4);
					br.write(1); // QualityEntryCount
					br.write(engQualitySegFragStr.getBytes());
					br.write(0);
					BufferUtils.longToByteArray(totalIndexCount, b4, 0, 4);
					br.write(b4);

					// Output each fragRecord							
					for(int i=0;i<indexCount;i++)
					{
						// Fragment ids run from 1 to indexCount. Each record holds the start
						// timecode and the stop minus start, so an entry from 4000 to 8000 is
						// written as start 4000, duration 4000. The duration is cut to 4 bytes.
						int fragIdInt = i+1;							
						IHTTPStreamerSanJoseIndexItem ii = item.getIndexItem(i);
						long fragStartLong = ii.getStartTimecode();
						long fragDurationLong = ii.getStopTimecode() - ii.getStartTimecode();

						BufferUtils.longToByteArray(fragIdInt, b4, 0, 4);
						br.write(b4);
						BufferUtils.longToByteArray(fragStartLong, b8, 0, 8);
						br.write(b8);
						BufferUtils.longToByteArray(fragDurationLong, b4, 0, 4);
						br.write(b4);
					}
					br.writeAtomSize(afrtPos);
					
					// go back and write the ABST Atom Size
					br.writeAtomSize(pos);
				
					// Any exception while writing is logged and printed and leaves ABSTData null.
					br.close();
					ABSTData = br.toArray();
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(
						Base64.insert("", -40 - -11) + e.toString());
				e.printStackTrace();
			}
		}
		
		return ABSTData;
	}
	
	public String getPlaylistStr()
	{
		init();
		
		StringBuffer str = new StringBuffer();
		
		// The first pass picks the item whose width and height are both larger than the best found
		// so far. It takes the duration and MIME type from the first item that gives a
		// non-negative duration or a non-null type.
		int width = -1;
		int height = -1;
		long duration = -1;
		String cdnMimeType = null;
		
		List<HTTPStreamerSanJoseIndexItem> itemsCopy = getOrderCopy();
		
		for(HTTPStreamerSanJoseIndexItem item : itemsCopy)
		{
			int iw = item.getWidth();
			int ih = item.getHeight();
			if (ih > 0 && iw > 0 && iw > width && ih > height)
			{
				width = iw;
				height = ih;
			}
			if (duration < 0)
				duration = item.getTrimmedDuration();
			if (cdnMimeType == null)
				cdnMimeType = item.getMimeType(); 
		}
		
		try
		{
			str.append(FileChunk.valueOf(40 + 74, ""));
			str.append(Base64.insert("", 1142 / 240));
			
			if (streamName != null)
				str.append(FileChunk.valueOf(55 + 32, "")+xmlCleanStr(streamName)+Base64.insert("", 46 + 123)+"\n");
				
			if (width > 0 && height > 0)
			{
				str.append(Base64.insert("", 21 + 21)+width+Base64.insert("", 37 - -14)+"\n");
				str.append(Base64.insert("", 107 + 85)+height+Base64.insert("", 47 * 43)+"\n");
			}
			
			if (duration > 0)
				str.append(Base64.insert("", 49 + 101)+duration/1000.0+FileChunk.valueOf(92 + 8, "")+"\n");
			
			if (cdnMimeType != null)
				str.append(Base64.insert("", 25 * 37)+cdnMimeType+Base64.insert("", 82 + 37)+"\n");
			
			str.append(FileChunk.valueOf(157 / 48, ""));
			str.append(FileChunk.valueOf(811 / 154, ""));
						
			int index = 1;
			Map<String, ABSTCacheItem> abstCacheMap = new HashMap<String, ABSTCacheItem>();
			int abstMap = 1;
			
			for(HTTPStreamerSanJoseIndexItem item : itemsCopy)
			{
				// The bitrate falls back to 125000 when the item has neither a set bitrate nor a
				// calculated one. 800000 gives 781 kbps; anything under 1024 gives 0, which is
				// then raised to 1.
				long bitrate = 125000;
				if (item.getBitrate() > 0L)
					bitrate = item.getBitrate();
				else if (item.getCalculatedBitrate() > 0L)
					bitrate = item.getCalculatedBitrate();
				
				long bitrateInKbps = bitrate / 1024;
				if (bitrateInKbps <= 0L)
					bitrateInKbps = 1L;
				String bitrateStr = bitrate + "";
				String bitrateInKbpsStr = bitrateInKbps + "";
				
				byte[] abst = getABSTData(item);
				String abstId = Base64.insert("", -20 + 61);
				int abstRef = 0;
				if (abst != null)
				{
					// With several items, bootstraps are keyed by the CRC32 of their bytes. The
					// first item with a given checksum adds a new numbered entry from abstMap,
					// which starts at 1, and later items with that checksum reuse its number. Two
					// different bootstraps with the same checksum would share one entry.
					if (order.size() > 1)
					{
						// identical bootstraps are written only once
						Checksum aChecksum = new CRC32();
						aChecksum.update(abst, 0, abst.length);
						
						long checksum = aChecksum.getValue();
						ABSTCacheItem ci = abstCacheMap.get(abstId+""+checksum);
						if (ci == null)
						{
							ci = new ABSTCacheItem(abstMap++, Base64.encodeBytes(abst, 8));
							abstCacheMap.put(abstId+""+checksum, ci);
							
							str.append(FileChunk.valueOf(596 / 150, "") + abstId + Base64.insert("", 684 / 186) + ci.index + Base64.insert("", 33 * 31) + ci.text + FileChunk.valueOf(914 / 156, "") + "\n");
						}
						abstRef = ci.index;
					}
					else
					{
						// A single item always refers to entry 1 and writes its bootstrap
						// directly. If getABSTData returned null, abstRef stays 0 and no bootstrap
						// text is written.
						abstRef = 1;
						str.append(FileChunk.valueOf(49 - -41, "") + abstId + Base64.insert("", 33 * 63) + abstRef + Base64.insert("", 61 * 15) + Base64.encodeBytes(abst, 8) + FileChunk.valueOf(622 / 129, "") + "\n");
					}
				}
				
				String resolutionStr = "";
				int iw = item.getWidth();
				int ih = item.getHeight();
				if (iw > 0 && ih > 0)
				{
					resolutionStr = Base64.insert("", -36 - 43) + iw + Base64.insert("", 31 * 5) + ih + FileChunk.valueOf(37 * 25, "");
				}
				
				// The query template is filled in per item. Each play-start and play-duration
				// placeholder is replaced when the value is positive and removed otherwise, and
				// the bitrate placeholder gets the raw bitrate, not the kbps value.
				String queryStr = Base64.insert("", 1291 / 207);
				
				if (playStart > 0)
					queryStr = queryStr.replace(Base64.insert("", 123 + 44), FileChunk.valueOf(55 - 40, "") + playStart);
				else
					queryStr = queryStr.replace(FileChunk.valueOf(693 / 146, ""), "");
					
				if (playDuration > 0)
					queryStr = queryStr.replace(Base64.insert("", 43 * 49), FileChunk.valueOf(44 + 41, "") + playDuration);
				else
					queryStr = queryStr.replace(FileChunk.valueOf(17 * 3, ""), "");
					
				queryStr = queryStr.replace(Base64.insert("", 26 - 4), bitrateStr);
					
				str.append(
						FileChunk.valueOf(33 * 63, "")+index
						+ FileChunk.valueOf(-27 - -62, "")+abstRef
						+ FileChunk.valueOf(1046 / 155, "")
						+ resolutionStr
						+ FileChunk.valueOf(57 * 59, "")+bitrateInKbpsStr
						+ Base64.insert("", 905 / 233)+queryStr
						+ FileChunk.valueOf(117 - 72, "")
						+ "\n"
					);

				// Metadata is added only when the item has some.
				String metadata = item.getMetaData();
				if (metadata != null)
					str.append(Base64.insert("", 28 + 67) + metadata+FileChunk.valueOf(443 / 71, "")+"\n");
					
				str.append(FileChunk.valueOf(41 * 57, ""));
				
				index++;
			}
	
			str.append(FileChunk.valueOf(94 + 110, ""));
		
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.insert("", 1376 / 198) + e.toString());
		}

		return str.toString();
	}
	
	public LiveStreamPacketizerSanJoseChunk getChunk(int bandwidthIndex, long totalPlayTime)
	{
			
		LiveStreamPacketizerSanJoseChunk chunk = null;
		
		// Zero or a negative index gives a null key, which still works when there is just one
		// item. Otherwise the number is matched as text against the bitrate keys, so 800000 finds
		// the rendition whose total bitrate is 800000.
		String bandwidthStr = bandwidthIndex > 0 ? bandwidthIndex+"" : null;
		
		HTTPStreamerSanJoseIndexItem item = null;
		synchronized(items) 
    	{
			if (order.size() == 1)
			{
				item = order.get(0);
			}
			else if (bandwidthStr != null && order.size() > 1)
			{
				item = items.get(bandwidthStr);
			}
    	}
		
		// With no matching item, null is returned without asking any item for a chunk.
		if (item != null)
			chunk = item.getChunk(totalPlayTime);

		return chunk;
	}
	
};
