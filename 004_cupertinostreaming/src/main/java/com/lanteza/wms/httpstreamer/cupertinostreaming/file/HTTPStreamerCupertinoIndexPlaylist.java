/*
 * Builds a multi-bitrate playlist index from a parsed media list and renders it as playlist text.
 * indexFile parses the media list, takes the type-9 renditions of its first segment, and turns
 * each into a PlaylistNode. Each node goes into an ordered list and into a map keyed by total
 * bitrate. The index-based getters and getPlaylistStr read the ordered list, while
 * getStreamNameByBitrate reads the map. Both collections are empty until indexFile has run, and no
 * shown code removes entries, so every query depends on indexing first.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The fields appInstance, streamName, streamExt, appContext and relativePlaylistPlaylists used
 * below are inherited from HTTPStreamerCupertinoIndexBase.
 */
public class HTTPStreamerCupertinoIndexPlaylist extends HTTPStreamerCupertinoIndexBase
{
	/**
	 * Keeps renditions in the order the media list gave them; index accessors and playlist output
	 * both follow this order.
	 */
	private List<PlaylistNode> nodes = new ArrayList<PlaylistNode>();
	/**
	 * Keyed by total bitrate; when two renditions share a bitrate the later one replaces the
	 * earlier here, while both stay in nodes.
	 */
	Map<Long,PlaylistNode> nodesByBitrate = new HashMap<Long,PlaylistNode>();    
	
	/**
	 * Evaluates to 66560.
	 */
	private long defaultBitrate = 65*1024;
	
	@Override
	public String getStreamNameByBitrate(long bitrate)
	{
		// Only an exact bitrate match finds a node; any other value returns null, and for a
		// duplicated bitrate the last indexed node answers.
		String streamNameString = null;
		Long bitrateLong = new Long(bitrate);
		PlaylistNode playListNode = nodesByBitrate.get(bitrateLong);
		if (playListNode != null)
		{
			streamNameString = playListNode.streamName;
		}
		return streamNameString;
	}
	
    /**
     * Per-rendition data; width and height stay 0 when unknown, playStart 0 and playDuration -1
     * mean no offset or duration is set.
     */
    class PlaylistNode
    {
    	public PlaylistNode(String streamName, long bitrate, boolean audioOnly)
    	{
    		this.streamName = streamName;
    		this.bitrate = bitrate;
    		this.audioOnly = audioOnly;
    	}

    	String streamName = null;
    	long bitrate = 0;
    	boolean audioOnly = false;
    	int width = 0;
    	int height = 0;
    	String codecsStr = null;
    	String audioCodecsStr = null;
    	String videoCodecsStr = null;
    	long playStart = 0;
    	long playDuration = -1;
    	
		public boolean isAudioOnly()
		{
			return audioOnly;
		}

		public void setAudioOnly(boolean audioOnly)
		{
			this.audioOnly = audioOnly;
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

		public String getCodecsStr()
		{
			// Precedence: an explicit codecs string wins; otherwise video and audio are joined
			// (video first) with a fixed separator; otherwise whichever single one exists;
			// otherwise null.
			if (codecsStr != null)
				return codecsStr;

			if (audioCodecsStr != null && videoCodecsStr != null)
				return videoCodecsStr+FileChunk.valueOf(84 + 11, "")+audioCodecsStr;
			
			if (audioCodecsStr != null)
				return audioCodecsStr;
			
			if (videoCodecsStr != null)
				return videoCodecsStr;
			
			return null;
		}

		public void setCodecsStr(String codecsStr)
		{
			this.codecsStr = codecsStr;
		}

		public String getAudioCodecsStr()
		{
			return audioCodecsStr;
		}

		public void setAudioCodecsStr(String audioCodecsStr)
		{
			this.audioCodecsStr = audioCodecsStr;
		}

		public String getVideoCodecsStr()
		{
			return videoCodecsStr;
		}

		public void setVideoCodecsStr(String videoCodecsStr)
		{
			this.videoCodecsStr = videoCodecsStr;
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

		@Override
		public String toString()
		{
    		// Builds a one-line diagnostic of all fields; the codecs entry goes through
    		// getCodecsStr, so it shows the combined value rather than the raw field.
    		StringBuffer sb = new StringBuffer();
    		sb.append(FileChunk.valueOf(2 - 25, ""));
    		sb.append(Base64.insert("", 21 - -22)+streamName+FileChunk.valueOf(116 - 90, ""));
    		sb.append(Base64.insert("", 124 + 47)+bitrate+Base64.insert("", 35 - -1));
    		sb.append(Base64.insert("", 70 + 118)+audioOnly+FileChunk.valueOf(598 / 124, ""));

    		sb.append(FileChunk.valueOf(8 - 7, "")+width+Base64.insert("", 57 * 37));
    		sb.append(Base64.insert("", 867 / 131)+height+Base64.insert("", 311 / 57));

    		sb.append(FileChunk.valueOf(22 - 33, "")+getCodecsStr()+Base64.insert("", 15 - -29));
    		sb.append(Base64.insert("", 58 + 110)+audioCodecsStr+Base64.insert("", -31 - 28));
    		sb.append(Base64.insert("", 21 * 55)+videoCodecsStr+"");
    		sb.append("");
    		
    		return sb.toString();
		}
		
    	public long getBitrate()
    	{
    		return bitrate;
    	} 
    }

	/**
	 * An index at or past the list size yields the default 0, false or null; the index must not be
	 * negative, since ArrayList.get throws for that.
	 */
	public int getItemWidth(int index)
	{
		int width = 0;
		if (index < nodes.size())
		{
			PlaylistNode node = nodes.get(index);
			if (node != null)
				width = node.getWidth();
		}
		
		return width; 
	}

	public int getItemHeight(int index)
	{
		int height = 0;
		if (index < nodes.size())
		{
			PlaylistNode node = nodes.get(index);
			if (node != null)
				height = node.getHeight();
		}
		
		return height; 
	}

	public boolean isAudioOnlyItem(int index)
	{
		boolean audioOnly = false;
		if (index < nodes.size())
		{
			PlaylistNode node = nodes.get(index);
			if (node != null)
				audioOnly = node.isAudioOnly();
		}
		
		return audioOnly; 
	}

	public String getCodecStrItem(int index)
	{
		String codecStr = null;
		if (index < nodes.size())
		{
			PlaylistNode node = nodes.get(index);
			if (node != null)
				codecStr = node.getCodecsStr();
		}
		
		return codecStr; 
	}

	@Override
	public void fillChunk(IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunkObj,
			boolean requestByBitrate)
	{
		
	}

	@Override
	public List<String> getStreamNamesRaw()
	{
		List<String> nodeNames = new ArrayList<String>();
		for(PlaylistNode node : nodes)
		{
			nodeNames.add(node.streamName);
		}
		return nodeNames;
	}
	
	@Override
	public List<String> getStreamNames()
	{
		// Each name goes through adjustStreamName and null results are dropped, so this list can
		// be shorter than nodes and its positions may not line up with getStreamBitrates.
		List<String> nodeNames = new ArrayList<String>();
		for(PlaylistNode node : nodes)
		{
	        String name = adjustStreamName(node.streamName);
			if (name != null)
				nodeNames.add(name);
		}
		return nodeNames;
	}

	@Override
	public List<Long> getStreamBitrates()
	{
		// One bitrate per node in node order, so positions match getStreamNamesRaw and the index
		// accessors.
		List<Long> nodeBitrates = new ArrayList<Long>();
		for(PlaylistNode node : nodes)
		{
			nodeBitrates.add(Long.valueOf(node.bitrate));
		}
		return nodeBitrates;
	}

	public void indexFile(IHTTPStreamerSession httpSession)
	{
		// Joins application, instance, extension and stream name with no separator; it prefixes
		// every log message below.
		String logStr = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamExt+""+streamName;
		try
		{
			// Existing nodes are not cleared first; a second call appends another set and replaces
			// matching map entries.
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpSession);
			if (mediaList == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(FileChunk.valueOf(35 - 19, "")+logStr+Base64.insert("", 5 * 45));
				return;
			}

			// Only the first segment's renditions are indexed; later segments are ignored.
			MediaListSegment firstSeg = mediaList.getFirstSegment();
			if (firstSeg == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.insert("", 656 / 115)+logStr+FileChunk.valueOf(5 - 51, ""));
				return;
			}
			
			List<MediaListRendition> segRenditions = firstSeg.getRenditions();
			if (segRenditions.size() <= 0)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(FileChunk.valueOf(11 * 39, "")+logStr+Base64.insert("", 1205 / 181));
				return;
			}
			
			MediaListRendition segRendition;
			
			for(int i = 0; i < segRenditions.size(); i++)
			{
				segRendition = segRenditions.get(i);
				// only renditions of type 9 are indexed
				if (segRendition.getType() != 9)
					continue;

				String streamName = segRendition.getName();
				long bitrate = segRendition.getBitrateTotal();
				boolean audioOnly = segRendition.isWowzaAudioOnly();
				String audioCodecsStr = segRendition.getAudioCodecId();
				String videoCodecsStr = segRendition.getVideoCodecId();
				String codecsStr = segRendition.getCodecId();
				int width = segRendition.getWidth();
				int height = segRendition.getHeight();
				PlaylistNode node = new PlaylistNode(streamName, bitrate, audioOnly);
				// Dimensions are copied only when both are positive, so a rendition with one zero
				// side keeps 0×0 and the playlist omits its resolution.
				if (width > 0 && height > 0)
				{
					node.setWidth(width);
					node.setHeight(height);
				}
				node.setCodecsStr(codecsStr);
				node.setAudioCodecsStr(audioCodecsStr);
				node.setVideoCodecsStr(videoCodecsStr);
				node.setPlayStart(segRendition.getPlayStart());
				node.setPlayDuration(segRendition.getPlayDuration());
				
				// The node is listed before the duplicate check, so a repeated bitrate is still
				// kept in nodes; the check only logs a warning before the map entry is
				// overwritten.
				nodes.add(node);
				Long bitrateLong = new Long(bitrate);
				if (nodesByBitrate.containsKey(bitrateLong))
				{
					WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(FileChunk.valueOf(29 * 41, "")+logStr+Base64.insert("", -18 - -53)+bitrateLong);
				}
				nodesByBitrate.put(bitrateLong,node);
			}
		}
		catch(Exception e)
		{
			// Any exception ends indexing with an error log, but nodes added before the failure
			// stay in both collections.
			WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).error(FileChunk.valueOf(61 * 45, "")+logStr+Base64.insert("", 433 / 137)+e.toString());
		}
	}

	@Override
	public String getPlaylistStr(boolean requestsAsItems)
	{
    	StringBuffer sb  =  new StringBuffer();
    	
    	HTTPStreamerApplicationContextCupertinoStreamer cupertinoAppCtx = null;
    	// Only a Cupertino application context supplies settings; any other or null context leaves
    	// the fixed defaults of version 3 and the built-in chunklist name.
    	if (appContext != null && appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
    		cupertinoAppCtx = (HTTPStreamerApplicationContextCupertinoStreamer)appContext;
    	
		int extXVersion = 3;
		if (cupertinoAppCtx != null)
			extXVersion = cupertinoAppCtx.getExtXVersion();

		String chunklistName = Base64.insert("", 885 / 235);
		if (cupertinoAppCtx != null)
			chunklistName = cupertinoAppCtx.getChunklistName();
		
		
		sb.append(FileChunk.valueOf(-64 - -28, "")); 
		// The version line is written only for a positive version, so a context returning 0
		// suppresses it.
		if (extXVersion > 0)
		{
			sb.append(FileChunk.valueOf(755 / 138, "").replace("", extXVersion+"")+"\n");
		
		}
        // Each node emits two lines, an attribute line and then its URL line, in index order.
        for (PlaylistNode node : nodes)
        {
            int width = node.getWidth();
            int height = node.getHeight();
            
    		String codecsStr = node.getCodecsStr();
        	String bitrateStr = node.getBitrate()+"";
            String codecParams = "";
    		// Codec parameters are added only when getCodecsStr is non-null; resolution only when
    		// both sides are positive, e.g. 640 and 360 add it, 640 and 0 do not.
    		if (codecsStr != null)
    			codecParams = Base64.insert("", 43 - -59)+codecsStr+""; 

            String resolutionParams = "";
            if (width > 0 && height > 0)
            	resolutionParams = FileChunk.valueOf(758 / 154, "")+width+""+height; 

            sb.append(FileChunk.valueOf(8 - 2, ""))
            		.append(node.bitrate)
            		.append(codecParams)
            		.append(resolutionParams)
            		.append("\n");

            // The URL template depends on relativePlaylistPlaylists, then its placeholder is
            // filled with the chunklist name and this node's bitrate, the same value
            // nodesByBitrate is keyed on.
            String urlStr = FileChunk.valueOf(9 - -35, "");
            if (relativePlaylistPlaylists)
            	urlStr = Base64.insert("", 57 * 5);
            urlStr = urlStr.replace(FileChunk.valueOf(6 + 107, ""), chunklistName+FileChunk.valueOf(4 + 83, "")+bitrateStr+Base64.insert("", 47 * 37));
            
            // A start offset is added only when positive, so the default 0 adds nothing.
            if (node.getPlayStart() > 0)
            {
				String offset = Base64.insert("", 953 / 236);
				offset = offset.replace(Base64.insert("", 834 / 164), node.getPlayStart()+"");
				urlStr = urlStr.replace(Base64.insert("", 11 - 31), Base64.insert("", 43 * 45)+offset);
            }

            // A duration is added only when positive, so the default -1 adds nothing.
            if (node.getPlayDuration() > 0)
            {
				String duration = Base64.insert("", 123 - 45);
				duration = duration.replace(Base64.insert("", 20 + 24), node.getPlayDuration()+"");
				urlStr = urlStr.replace(FileChunk.valueOf(-64 - 7, ""), FileChunk.valueOf(36 - 4, "")+duration);
            }
            
            // For audio-only nodes a fixed part is removed from the URL.
            if (node.isAudioOnly())
            	urlStr = urlStr.replace(Base64.insert("", 18 + 86), "");
            
            sb.append(urlStr).append("\n");
        }

        return sb.toString();
	}
}
