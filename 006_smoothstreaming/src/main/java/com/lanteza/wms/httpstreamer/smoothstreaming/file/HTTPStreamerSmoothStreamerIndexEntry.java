/*
 * Holds one audio or video track of a Smooth Streaming index: its source stream name, extension,
 * bitrate label, bitrates, media info, fragment maps and play window. open() wraps the name in a
 * disconnected stream, asks the reader factory for a reader by extension, configures it and
 * publishes it under mediaReaderLock. The fragment getters read through that reader while holding
 * the lock, and can optionally trim the result. close() releases the reader. Until open()
 * succeeds, and again after close(), isOpen() is false and both fragment getters return null.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.List;
import java.util.SortedMap;

public class HTTPStreamerSmoothStreamerIndexEntry
{
	protected boolean isVideo = false;
	protected boolean isAudio = false;

	protected String streamName = null;
	protected String streamExt  = null;
	protected String bitrate = null;
	protected String playlistBitrate = null;

	protected int entryBitrateAudio = 0;
	protected int entryBitrateVideo = 0;
	protected int entryBitrateTotal = 0;
	
	/**
	 * Defaults to 9, the value the playlist indexer treats as a video rendition; playlist entries
	 * overwrite it with their rendition's type.
	 */
	protected int entryType = 9;
	
	protected SmoothStreamingMediaInfoVideo mediaInfoVideo = new SmoothStreamingMediaInfoVideo();
	protected SmoothStreamingMediaInfoAudio mediaInfoAudio = new SmoothStreamingMediaInfoAudio();

	protected SortedMap<Long,SmoothStreamerIndexBaseFrag> videoFrags = null;
	protected SortedMap<Long,SmoothStreamerIndexBaseFrag> audioFrags = null;

	protected IMediaStream stream = null;
	protected IMediaReader baseReader = null;
	protected IMediaReaderSmoothStreamer mediaReader = null;
	/**
	 * Guards the baseReader and mediaReader pair. open, close, isOpen and both fragment getters
	 * synchronize on it, so readers never see one field set without the other.
	 */
	protected Object mediaReaderLock = new Object();
	
	protected int index = 0;
	protected PlayReadyMediaInfo playReadyMediaInfo = null;
	
	protected boolean isPlayReadyDecrypt = false;
	
	protected IHTTPStreamerSmoothStreamerIndex streamerIndex = null;
	
	protected long playStart = 0;
	protected long playDuration = -1;

	//Constructors
	public HTTPStreamerSmoothStreamerIndexEntry(String srcStreamName,String srcStreamExt,String srcBitrate)
	{
		streamName = srcStreamName;
		streamExt  = srcStreamExt;
		bitrate    = srcBitrate;
	}

	/**
	 * Matches on stream name and extension only, ignoring bitrate and track kind. For example, the
	 * video and audio entries built for one file compare equal. This entry returns false when its
	 * own name or extension is null.
	 */
	public boolean isSameFile(HTTPStreamerSmoothStreamerIndexEntry srcEntry)
	{
		boolean ret = false;
		if (streamName == null)
			return false;
		if (streamExt == null)
			return false;
		ret = (streamName.equals(srcEntry.streamName) && streamExt.equals(srcEntry.streamExt));
		return ret;
	}
	
	// Accessors
	public String getStreamName()
	{
		return streamName;
	}
	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}
	public String getStreamExt()
	{
		return streamExt;
	}
	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}
	public String getBitrate()
	{
		return bitrate;
	}
	public void setBitrate(String bitrate)
	{
		this.bitrate = bitrate;
	}
	public boolean isVideo()
	{
		return isVideo;
	}
	public void setVideo(boolean isVideo)
	{
		this.isVideo = isVideo;
	}
	public boolean isAudio()
	{
		return isAudio;
	}
	public void setAudio(boolean isAudio)
	{
		this.isAudio = isAudio;
	}
	public SortedMap<Long,SmoothStreamerIndexBaseFrag> getVideoFrags()
	{
		return videoFrags;
	}
	public void setVideoFrags(SortedMap<Long,SmoothStreamerIndexBaseFrag> videoFrags)
	{
		this.videoFrags = videoFrags;
	}
	public SortedMap<Long,SmoothStreamerIndexBaseFrag> getAudioFrags()
	{
		return audioFrags;
	}
	public void setAudioFrags(SortedMap<Long,SmoothStreamerIndexBaseFrag> audioFrags)
	{
		this.audioFrags = audioFrags;
	}
	/**
	 * Closes the base reader, ignoring any exception it throws, then clears both references so
	 * isOpen() turns false and the fragment getters return null. Calling it again only reassigns
	 * the null fields.
	 */
	public void close()
	{
		try
		{
			synchronized(mediaReaderLock)
			{
				if (baseReader != null)
				{
					try{baseReader.close();}catch (Exception e) {}
				}
				baseReader = null;
				mediaReader = null;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexBase.class).error(FileChunk.valueOf(1769, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Reports only the smooth reader reference. It is non-null only after open() has fully
	 * initialized a reader.
	 */
	public boolean isOpen()
	{
		synchronized(mediaReaderLock)
		{
			if (mediaReader != null)
				return true;
		}
		return false;
	}
	
	/**
	 * Prepares a reader for this entry. If no suitable reader is found, or an exception is thrown,
	 * the entry stays unopened; exceptions are logged rather than rethrown.
	 */
	public void open(IHTTPStreamerSession httpStreamerSession,IApplicationInstance appInstance,int majorVersion,int minorVersion)
	{
		try
		{
			String srcStreamName = this.getStreamName();
			String srcStreamExt  = this.getStreamExt();

			// a disconnected stream carries the name and session for the media reader
			MediaStreamMap streamMap = appInstance.getStreams();
			stream = new MediaStreamDisconnected();
			stream.init(streamMap, 0, new WMSProperties());
			stream.setName(srcStreamName, null, srcStreamExt, null, 0, -1, 1);
			stream.setHTTPStreamerSession(httpStreamerSession);

			// look up the media reader by extension
			String streamExt = this.streamExt + Base64.insert("", -106);

			// These locals shadow the fields, so the fields are assigned only after init and open
			// have finished. A failure part-way through leaves the entry closed.
			IMediaReader baseReader = null;
			IMediaReaderSmoothStreamer mediaReader = null;

			baseReader = MediaReaderFactory.getInstance(stream.getStreams().getAppInstance(), stream.getStreams().getVHost().getMediaReaders(), streamExt);
			// A reader that does not implement IMediaReaderSmoothStreamer is not used, and the
			// entry is treated as having no reader.
			if (baseReader != null && baseReader instanceof IMediaReaderSmoothStreamer )
			{
				String streamStoragePath = appInstance.getStreamStoragePath();
				
				mediaReader = (IMediaReaderSmoothStreamer)baseReader;

		    	// Track flags, versions and session are set before init and open so the reader is
		    	// configured when it opens the file.
		    	mediaReader.setSmoothVideo(this.isVideo);
		    	mediaReader.setSmoothAudio(this.isAudio);
		    	mediaReader.setSmoothStreamingMediaMajorVersion(majorVersion);
		    	mediaReader.setSmoothStreamingMediaMinorVersion(minorVersion);
		    	
		    	mediaReader.setHttpStreamerSession(httpStreamerSession);
				mediaReader.init(appInstance, stream, streamExt, streamStoragePath, srcStreamName);
				mediaReader.open(streamStoragePath, srcStreamName);
				// Hands this entry to the reader once the file is open.
				mediaReader.indexEntry(this);
				
				synchronized(mediaReaderLock)
				{
					this.baseReader = baseReader;
					this.mediaReader = mediaReader;
				}
			}
			
			int fragCount = 0;
			boolean noMediaReader = false;
			synchronized(mediaReaderLock)
			{
				noMediaReader = (this.mediaReader == null);
			}
			// Without a reader the entry clears both track flags, so it counts as neither video
			// nor audio.
			if (noMediaReader)
			{
				this.setVideo(false);
				this.setAudio(false);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexBase.class).error(Base64.insert("", 4)+e.toString());
			e.printStackTrace();
		}

	}
	
	/**
	 * Returns a new list holding only a view of the first fragment: same buffer, same offset,
	 * length reduced by 8. For example, offset 100 and length 500 becomes offset 100 and length
	 * 492, so the bytes cut are the last 8 of that view. Any later fragments are dropped. An empty
	 * input, or a first fragment of 8 bytes or fewer, gives an empty list.
	 */
	private final PacketFragmentList stripPacketHeader(PacketFragmentList dstList)
	{
		PacketFragmentList tmpList = new PacketFragmentList();
		List<IPacketFragment> tmpFragList = dstList.getFragments();

		// keep only the first fragment, shortened by the header size
		if (tmpFragList.size() > 0)
		{
			IPacketFragment tmpFrag = tmpFragList.get(0);
			if (tmpFrag.getLen()>8)
			{
				PacketFragment newFrag = new PacketFragment(tmpFrag.getBuffer(), tmpFrag.getOffset(), tmpFrag.getLen()-8);
				tmpList.addPacketFragment(newFrag);		
			}
		}
		dstList = tmpList;
		return dstList;
	}

	/**
	 * Returns null if the entry is not open or the reader has no fragment for fragTime. The header
	 * trim runs outside the lock, on the list already fetched.
	 */
	public PacketFragmentList getAudioFragment(long fragTime,boolean isRemoveHeader)
	{
		PacketFragmentList dstList = null;
		synchronized(mediaReaderLock)
		{
			if (mediaReader != null)
			{
				dstList = mediaReader.getAudioFragment(this, fragTime);
			}
		}
		
		if (dstList != null)
		{
			// trim the header size from the first fragment if requested
			if (isRemoveHeader)
			{
				dstList = stripPacketHeader(dstList);
			}
		}
		return dstList;
	}
	
	/**
	 * Video counterpart of getAudioFragment, with the same null and trimming behaviour.
	 */
	public PacketFragmentList getVideoFragment(long fragTime,boolean isRemoveHeader)
	{
		PacketFragmentList dstList = null;
		synchronized(mediaReaderLock)
		{
			if (mediaReader != null)
			{
				dstList = mediaReader.getVideoFragment(this,fragTime);
			}
		}
		if (dstList != null)
		{
			// trim the header size from the first fragment if requested
			if (isRemoveHeader)
			{
				dstList = stripPacketHeader(dstList);
			}
		}
		return dstList;
	}

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index) 
	{
		this.index = index;
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo() 
	{
		return mediaInfoVideo;
	}

	public void setMediaInfoVideo(
			SmoothStreamingMediaInfoVideo mediaInfoVideo) 
	{
		this.mediaInfoVideo = mediaInfoVideo;
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio() 
	{
		return mediaInfoAudio;
	}

	public void setMediaInfoAudio(
			SmoothStreamingMediaInfoAudio mediaInfoAudio) 
	{
		this.mediaInfoAudio = mediaInfoAudio;
	}

	public String getPlaylistBitrate()
	{
		return playlistBitrate;
	}

	/**
	 * An empty string is stored as null, so the getter returns null for both "" and null.
	 */
	public void setPlaylistBitrate(String playlistBitrate)
	{
		if(playlistBitrate != null && playlistBitrate.length() == 0)
			playlistBitrate = null;
		this.playlistBitrate = playlistBitrate;
	}

	public PlayReadyMediaInfo getPlayReadyMediaInfo()
	{
		return playReadyMediaInfo;
	}

	public void setPlayReadyMediaInfo(PlayReadyMediaInfo playReadyMediaInfo)
	{
		this.playReadyMediaInfo = playReadyMediaInfo;
	}

	public IHTTPStreamerSmoothStreamerIndex getStreamerIndex()
	{
		return streamerIndex;
	}

	public void setStreamerIndex(IHTTPStreamerSmoothStreamerIndex streamerIndex)
	{
		this.streamerIndex = streamerIndex;
	}

	public int getEntryBitrateAudio()
	{
		return entryBitrateAudio;
	}

	public void setEntryBitrateAudio(int entryBitrateAudio)
	{
		this.entryBitrateAudio = entryBitrateAudio;
	}

	public int getEntryBitrateVideo()
	{
		return entryBitrateVideo;
	}

	public void setEntryBitrateVideo(int entryBitrateVideo)
	{
		this.entryBitrateVideo = entryBitrateVideo;
	}

	public int getEntryBitrateTotal()
	{
		return entryBitrateTotal;
	}

	public void setEntryBitrateTotal(int entryBitrateTotal)
	{
		this.entryBitrateTotal = entryBitrateTotal;
	}

	public int getEntryType()
	{
		return entryType;
	}

	public void setEntryType(int entryType)
	{
		this.entryType = entryType;
	}

	/**
	 * @return the playStart
	 */
	public long getPlayStart() {
		return playStart;
	}

	/**
	 * @param playStart the playStart to set
	 */
	public void setPlayStart(long playStart) {
		this.playStart = playStart;
	}

	/**
	 * @return the playDuration
	 */
	public long getPlayDuration() {
		return playDuration;
	}

	/**
	 * @param playDuration the playDuration to set
	 */
	public void setPlayDuration(long playDuration) {
		this.playDuration = playDuration;
	}

	public boolean isPlayReadyDecrypt() {
		return isPlayReadyDecrypt;
	}

	public void setPlayReadyDecrypt(boolean isPlayReadyDecrypt) {
		this.isPlayReadyDecrypt = isPlayReadyDecrypt;
	}
	
}
