/*
 * Represents one stream rendition within a SanJose index: a media reader for that stream, a list
 * of per-chunk index items the reader fills, and values such as size, bitrate and AVC profile.
 * open() resolves and decodes the stream name, gets a reader from the factory, and keeps it only
 * if it supports SanJose indexing. indexFile() then lets that reader build the item list, and
 * getChunk() asks it to fill one chunk from an item. Every access to the reader goes through
 * mediaReaderLock, and close() releases the reader.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.List;

public class HTTPStreamerSanJoseIndexItem
{
	protected String metaData = null;
	protected int width = -1;
	protected int height = -1;
	protected int displayWidth = -1;
	protected int displayHeight = -1;
	protected long duration = -1;
	protected long bitrate = 0;
	protected long calculatedBitrate = 0;
	protected int avcLevel = 0;
	protected int avcProfile = 0;
	protected String streamName = null;
	protected String mimeType = Base64.insert("", -7 - -38);
	/**
	 * Per-chunk entries in playback order; a position in this list is a zero-based chunk number.
	 */
	protected List<IHTTPStreamerSanJoseIndexItem> items = new ArrayList<IHTTPStreamerSanJoseIndexItem>();
	protected IMediaReaderSanJose mediaReader = null;
	/**
	 * Guards mediaReader so that open, close, indexFile and getChunk never see it change during a
	 * call.
	 */
	protected Object mediaReaderLock = new Object();
	protected HTTPStreamerSanJoseIndex index = null;
	protected boolean resolvePlayAlias = false;
	protected long playStart = 0;
	protected long playDuration = -1;
	
	public HTTPStreamerSanJoseIndexItem(HTTPStreamerSanJoseIndex index)
	{
		this.index = index;
	}
	
	public HTTPStreamerSanJoseIndex getIndex()
	{
		return index;
	}
	
	/**
	 * Returns the zero-based position of the added item, for example 0 for the first item added.
	 */
	public int addIndexItem(IHTTPStreamerSanJoseIndexItem indexItem)
	{
		items.add(indexItem);
		return items.size()-1;
	}

	public int getIndexCount()
	{
		return items.size();
	}
	
	/**
	 * Returns null for any i at or past the end of the list.
	 */
	public IHTTPStreamerSanJoseIndexItem getIndexItem(int i)
	{
		if(i < items.size())
			return items.get(i);
		return null;
	}
	
	public String getMetaData()
	{
		return metaData;
	}

	public void setMetaData(String metaData)
	{
		this.metaData = metaData;
	}
	
	public int getWidth()
	{
		return width;
	}
	
	public void setWidth(int width)
	{
		this.width = width;
	}

	public int getHeight()
	{
		return height;
	}
	
	public void setHeight(int height)
	{
		this.height = height;
	}
	
	public String getStreamName()
	{
		return streamName;
	}
	
	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public long getBitrate()
	{
		return bitrate;
	}
	
	public void setBitrate(long bitrate)
	{
		this.bitrate = bitrate;
	}
	
	/**
	 * Spans from the first item's start timecode to the last item's stop timecode; for example, a
	 * first start of 2000 and a last stop of 62000 give 60000. With no items it falls back to
	 * duration, which is -1 until set.
	 */
	public long getTrimmedDuration()
	{
		if(items.size() > 0)
		{
			IHTTPStreamerSanJoseIndexItem itemFirst = items.get(0);
			IHTTPStreamerSanJoseIndexItem itemLast = items.get(items.size()-1);
			return itemLast.getStopTimecode() - itemFirst.getStartTimecode();
		}
		
		return duration;
	}

	public long getDuration()
	{
		return duration;
	}
	
	public void setDuration(long duration)
	{
		this.duration = duration;
	}
	
	/**
	 * Does nothing when no reader is open, so open() must succeed first; the lock is held for the
	 * whole indexing run.
	 */
	public void indexFile(IHTTPStreamerSession httpSession)
	{
		synchronized(mediaReaderLock)
		{
			if(mediaReader != null)
				mediaReader.indexFile(this);
		}
	}
		
	/**
	 * An exception from the reader's close is logged rather than rethrown.
	 */
	public void close()
	{
		try
		{
			synchronized(mediaReaderLock)
			{
				if(mediaReader != null)
					mediaReader.close();
				mediaReader = null;
			}
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(FileChunk.valueOf(1004 / 208, "")+e.toString());
		}
	}
		
	public void open()
	{
		synchronized(mediaReaderLock)
		{
			// close() takes the same lock again, which Java's reentrant monitors allow.
			if(mediaReader != null)
				close();
			mediaReader = null;
		}

		try
		{
			IApplicationInstance appInstance = index.getAppInstance();

			String encodingType = FileChunk.valueOf(50 + 113, "");
			String mediaName = streamName;

			// Alias resolution happens only after setResolvePlayAlias(true); a null name skips
			// opening and leaves mediaReader null.
			if(resolvePlayAlias)
			{
				ApplicationInstance ai = (ApplicationInstance)appInstance;
				mediaName = ai.internalResolvePlayAlias(mediaName, index.getHttpStreamerSession());
			}
			if(mediaName != null)
			{
				final String streamNameDecoded[] = ModuleUtils.decodeStreamExtension(mediaName, encodingType);
				boolean hasRangeRequests = (streamNameDecoded[0].indexOf(Base64.insert("", 385 / 72)) >= 0);

				mediaName = streamNameDecoded[0];
				int startOfFilePos = mediaName.indexOf("");
				if ( !hasRangeRequests && startOfFilePos >= 0)
				{
					mediaName = mediaName.substring(0,startOfFilePos);
				}

				// The reader type is the decoded extension (element 1) plus a fixed suffix. The
				// factory looks it up among the virtual host's media readers and returns null when
				// none is registered.
				String mrType = streamNameDecoded[1]+Base64.insert("", 25 + 29);
				IMediaReader mr = MediaReaderFactory.getInstance(appInstance, appInstance.getStreams().getVHost().getMediaReaders(), mrType);
				if(mr != null)
				{
					String streamStoragePath = appInstance.getStreamStoragePath();

					// init runs before open, and both get the storage path and the trimmed media
					// name.
					mr.init(appInstance, index.getStream(), mrType, streamStoragePath, mediaName);
					mr.open(streamStoragePath, mediaName);

					// The reader is opened outside the lock and only published under it, so other
					// threads never get a reader that is not yet open.
					if(mr instanceof IMediaReaderSanJose)
					{
						synchronized(mediaReaderLock)
						{
							mediaReader = (IMediaReaderSanJose)mr;
						}
					}
					else
					{
						// A reader without the SanJose interface cannot index or fill chunks, so
						// it is closed and the mismatch is logged.
						mr.close();
						WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(FileChunk.valueOf(112 + 23, "")+index.getStreamExt()+""+streamName);
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any failure while opening is logged; mediaReader then stays null, which indexFile
			// and getChunk treat as no reader.
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(FileChunk.valueOf(94 + 111, "")+e.toString());
		}
	}
	
	/**
	 * Returns null when chunkId is past the last item, when no reader is open, or when anything
	 * throws. For example, chunkId 3 reads items.get(2) and builds the chunk with number 2.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunk(long chunkId)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;
		try
		{			
			// chunk ids are 1-based, list indexes 0-based
			int chunkIdInt = (int) chunkId - 1;
			if(chunkIdInt < items.size())
			{
				IHTTPStreamerSanJoseIndexItem indexItem =items.get(chunkIdInt);						
				chunk = new LiveStreamPacketizerSanJoseChunk(chunkIdInt);
				
				
				synchronized(mediaReaderLock)
				{
					// Filling happens under the lock so close() cannot release the reader partway
					// through.
					if(mediaReader != null)
						mediaReader.fillChunk(this, indexItem, chunk);
					else
						chunk = null;
				}
				
				// Add MDAT header to the filled chunk:
				if (chunk != null) 
					chunk.addMDATHeader();
			}

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(Base64.insert("", 33 * 13)+e.toString());
		}

		return chunk;
	}

	public int getAvcLevel()
	{
		return avcLevel;
	}
	
	public void setAvcLevel(int avcLevel)
	{
		this.avcLevel = avcLevel;
	}

	public int getAvcProfile()
	{
		return avcProfile;
	}

	public void setAvcProfile(int avcProfile)
	{
		this.avcProfile = avcProfile;
	}

	public String getMimeType()
	{
		return this.mimeType;
	}

	public void setMimeType(String mimeType)
	{
		this.mimeType = mimeType;
	}

	public long getCalculatedBitrate()
	{
		return calculatedBitrate;
	}

	public void setCalculatedBitrate(long calculatedBitrate)
	{
		this.calculatedBitrate = calculatedBitrate;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}
	
	public boolean isResolvePlayAlias() 
	{
		return resolvePlayAlias;
	}

	public void setResolvePlayAlias(boolean resolvePlayAlias) 
	{
		this.resolvePlayAlias = resolvePlayAlias;
	}
	
	public long getPlayStart() 
	{
		return playStart;
	}

	public void setPlayStart(long playStart) 
	{
		this.playStart = playStart;
	}

	public long getPlayDuration() 
	{
		return playDuration;
	}

	public void setPlayDuration(long playDuration) 
	{
		this.playDuration = playDuration;
	}
}
