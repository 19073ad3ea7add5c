/*
 * Base for file-backed segmented playlists. Subclasses add index items in playback order through
 * addIndexItem, and getPlaylistStr turns that list into a text playlist with per-segment
 * durations, optional key tags and segment URLs numbered from one. getChunk maps a requested chunk
 * file name back to the same one-based number, looks up the matching item and hands it to the
 * subclass's fillChunk. The two-argument init must run first, because it stores the application
 * context that the lazy no-argument init and the name adjustment read.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

abstract public class HTTPStreamerCupertinoIndexBase implements IHTTPStreamerCupertinoIndex
{
	/**
	 * Items in playback order; position i backs playlist sequence number i+1 and chunk index i+1.
	 */
	protected List<IHTTPStreamerCupertinoIndexItem> items = new ArrayList<IHTTPStreamerCupertinoIndexItem>();
	/**
	 * Appended after each segment's duration on its playlist line.
	 */
	protected String titleStr = "";

	protected CupertinoEncInfo encInfo = null;
	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;
	protected String streamExt = null;
	protected String streamName = null;
	protected IMediaStream stream = null;
	protected IHTTPStreamerSession httpStreamerSession = null;
	/**
	 * Target chunk length in milliseconds; it stays 10000 until the lazy init reads the configured
	 * value.
	 */
	protected int chunkDurationTarget = 10000;

	/**
	 * True until the no-argument init has resolved chunkDurationTarget, so that lookup runs once
	 * per index.
	 */
	protected boolean init = true;
	protected boolean relativePlaylistItems = true;
	protected boolean relativePlaylistPlaylists = true;

	/**
	 * Mode used to pick the segment file extension; audio-only playlists substitute their own mode
	 * without changing this field.
	 */
	protected int streamMode = 1;
	protected int audioBitrate = -1;
	protected int audioCodec = 10;
	protected int videoBitrate = -1;

	protected double duration = 0;

	protected WMSProperties properties = new WMSProperties();

	/**
	 * Play window stored by the two-argument init; playDuration stays -1 until set.
	 */
	protected long playStart = 0;
	protected long playDuration = -1;

	protected MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
	protected MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
	
	/**
	 * Stores the request context and sets the default codec ids, 7 for video and 10 for audio,
	 * which the codec-string helpers recognise. Each relative-URL flag is looked up under two keys
	 * in both the application context and the application instance properties. Every lookup falls
	 * back to the current value, so the last source that defines a key wins.
	 */
	@Override
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession,
			String fileName, String streamExt, String streamName, long playStart, long playDuration)
	{
		this.appContext = appContext;
		this.appInstance = appContext.getAppInstance();
		
		this.streamExt = streamExt;
		this.streamName = streamName;
		this.httpStreamerSession = httpStreamerSession;
		this.playStart = playStart;
		this.playDuration = playDuration;

		codecInfoVideo.setCodecId(7);
		codecInfoAudio.setCodecId(10);
		
		WMSProperties properties = appContext.getProperties();
		WMSProperties appInstanceProperties = appInstance.getProperties();
		relativePlaylistItems = properties.getPropertyBoolean(FileChunk.valueOf(90+60,""), this.relativePlaylistItems);
		relativePlaylistItems = appInstanceProperties.getPropertyBoolean(Base64.insert("",55*49), this.relativePlaylistItems);
		relativePlaylistItems = properties.getPropertyBoolean(Base64.insert("",139/32), this.relativePlaylistItems);
		relativePlaylistItems = appInstanceProperties.getPropertyBoolean(FileChunk.valueOf(824/217,""), this.relativePlaylistItems);

		relativePlaylistPlaylists = properties.getPropertyBoolean(Base64.insert("",586/163), this.relativePlaylistPlaylists);
		relativePlaylistPlaylists = appInstanceProperties.getPropertyBoolean(FileChunk.valueOf(40-29,""), this.relativePlaylistPlaylists);
		relativePlaylistPlaylists = properties.getPropertyBoolean(Base64.insert("",233/38), this.relativePlaylistPlaylists);
		relativePlaylistPlaylists = appInstanceProperties.getPropertyBoolean(Base64.insert("",73+65), this.relativePlaylistPlaylists);
	}
	
	@Override
	public String getStreamNameByBitrate(long bitrate)
	{
		return streamName;
	}
	
	/**
	 * Resolves any play alias for the session and, when the result is not null, reduces it to the
	 * name part produced by ModuleUtils.decodeStreamExtension against a default extension list. A
	 * null alias result is returned as null.
	 */
	protected String adjustStreamName(String streamName)
	{
		String name = streamName;
		
		String streamQueryStr = "";
	
		String defaultStreamExtensions = FileChunk.valueOf(50+64,"");
		name = ((ApplicationInstance)appInstance).internalResolvePlayAlias(name, httpStreamerSession);
		if (name != null)
		{
			String namePart = null;
			String extPart = null;
			
			String parts[] = ModuleUtils.decodeStreamExtension(name, defaultStreamExtensions);
			namePart = parts[0];
			extPart = parts[1];
			
			boolean hasExtension = namePart.indexOf(FileChunk.valueOf(59*55,"")) >= 0;
			
			// get offset
			int off = namePart.indexOf("");
			
			if (!hasExtension && off >= 0)
			{
				streamQueryStr = namePart.substring(off+1);
				namePart = namePart.substring(0,off);
			}
			
			name = namePart;
		}
		
		return name;
	}
	
	@Override
	public void close()
	{
	}
	
	@Override
	public void open()
	{

	}
	
	@Override
	public IHTTPStreamerApplicationContext getApplicationContext()
	{
		return appContext;
	}

	@Override
	public List<String> getStreamNamesRaw()
	{
		List<String> retList = new ArrayList<String>();
		retList.add(streamName);

		return retList;
	}
	
	/**
	 * Unlike getStreamNamesRaw, this returns the alias-resolved name, and an empty list when
	 * resolution yields null.
	 */
	@Override
	public List<String> getStreamNames()
	{
		List<String> retList = new ArrayList<String>();
		String name = adjustStreamName(streamName);
		
		if (name != null)
			retList.add(name);
		
		return retList;
	}

	@Override
	public List<Long> getStreamBitrates()
	{
		List<Long> retList = new ArrayList<Long>();
		retList.add(Long.valueOf(videoBitrate+audioBitrate));
		return retList;
	}

	
	@Override
	public LiveStreamPacketizerCupertinoChunk getChunk(String chunkFileName, boolean audioOnly)
	{
		LiveStreamPacketizerCupertinoChunk chunk = null;

		// Chunk numbers are one-based to match the sequence numbers written by getPlaylistStr.
		// Zero or negative results, and numbers past the last item, give null.
		int chunkIndex = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(chunkFileName);
		if (chunkIndex > 0)
		{
			IHTTPStreamerCupertinoIndexItem item = null;
			if ((chunkIndex - 1) < items.size())
				item = items.get(chunkIndex - 1);
			
			if (item != null)
			{
				// The chunk carries its one-based index; filling its content is left to the
				// subclass.
				chunk = new LiveStreamPacketizerCupertinoChunk(chunkIndex);
				fillChunk(item, chunk, audioOnly);
			}
		}

		return chunk;
	}

	@Override
	abstract public void fillChunk(IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean audioOnly);

	/**
	 * Lazily resolves chunkDurationTarget from the application context properties and from the
	 * instance's HTTP streamer properties, two keys each. Later lookups override earlier ones when
	 * the key is present. Needs appContext set by the two-argument init.
	 */
	public void init()
	{
		if (init)
		{
			WMSProperties properties = appContext.getProperties();
			WMSProperties appInstanceHTTPProperties = appContext.getAppInstance().getHTTPStreamerProperties();
			chunkDurationTarget = properties.getPropertyInt(FileChunk.valueOf(7-35,""), chunkDurationTarget);
			chunkDurationTarget = appInstanceHTTPProperties.getPropertyInt(FileChunk.valueOf(36-10,""), chunkDurationTarget);
			chunkDurationTarget = properties.getPropertyInt(Base64.insert("",187), chunkDurationTarget);
			chunkDurationTarget = appInstanceHTTPProperties.getPropertyInt(FileChunk.valueOf(124+21,""), chunkDurationTarget);
			
			init = false;
		}
	}
	
	/**
	 * Builds the key tag text for one item. Returns null when the item has no encryption info,
	 * when its method is not reported in the playlist, or when a key-header method has no key URL.
	 * Key-header output is a template filled with the method name, the key URL, and optionally the
	 * IV in hex, the key format and the format version. If the method is also reported with a
	 * PlayReady header and that header exists, its IV and header lines replace the key-header
	 * result.
	 */
	private final String getEncKeyTagStr(IHTTPStreamerCupertinoIndexItem indexItem)
	{
		String ret = null;
		
		CupertinoEncInfo encInfo = indexItem.getEncInfo();
		if(encInfo != null)
		{
			int encMethod = encInfo.getEncMethod();
			if (CupertinoEncInfo.isMethodReportedInPlaylist(encMethod))
			{
				if (CupertinoEncInfo.isMethodReportedWithKeyHeader(encMethod))
				{
					String keyURL = encInfo.getEncUrl();
					
					if (keyURL == null)
						return ret;
					
					String encKeyTagParams = "";
					byte[] ivBytes = encInfo.getEncIVBytes();
					if (ivBytes != null)
						encKeyTagParams += Base64.insert("", 21*25)+BufferUtils.encodeHexString(ivBytes);
					
					if (encInfo.getEncKeyFormat() != null)
						encKeyTagParams += Base64.insert("",42+96)+encInfo.getEncKeyFormat()+"";
					if (encInfo.getEncKeyFormatVersion() != null)
						encKeyTagParams += FileChunk.valueOf(1571/247,"")+encInfo.getEncKeyFormatVersion()+"";
					
					String keyTagStr = Base64.insert("",107-39).replace("", CupertinoEncInfo.encMethodToString(encInfo.getEncMethod()))
						+encKeyTagParams
						+"\n";
					String sep = "";
					if (keyURL.indexOf("") >= 0)
						sep = "";
					keyTagStr = keyTagStr.replace(FileChunk.valueOf(660/180,""), keyURL+sep+FileChunk.valueOf(1476/251,""));
					ret = keyTagStr;
				}
				
				if (CupertinoEncInfo.isMethodReportedWithPlayReadyHeader(encMethod))
				{
					String playReadyHeaderStr = encInfo.getEncPlayReadyHeader();
					if (playReadyHeaderStr != null)
					{
						String encKeyTagParams = "";
						byte[] ivBytes = encInfo.getEncIVBytes();
						if (ivBytes != null)
							encKeyTagParams += FileChunk.valueOf(85+117,"")+BufferUtils.encodeHexString(ivBytes)+"\n";
						
						String playreadyKeyTagStr = FileChunk.valueOf(736/153,"");
						encKeyTagParams += playreadyKeyTagStr.replace("", playReadyHeaderStr)+"\n";
						ret = encKeyTagParams;
					}
				}
			}
		}
		return ret;
	}
	

	/**
	 * Makes two passes over the items. The first only finds the largest rounded segment duration
	 * for the target-duration header; the second writes key tags, duration lines and segment URLs.
	 * Calls init first so that chunkDurationTarget is configured.
	 */
	@Override
	public String getPlaylistStr(boolean audioOnly)
	{
		init();
		StringBuffer playlistFileStr = new StringBuffer();
		// Integer division runs before rounding, so a target of 10999 ms gives 10, not 11.
		String targetDurationStr = Math.round(chunkDurationTarget / 1000)+"";

		// Defaults to 3 unless the context is the Cupertino streamer context, which supplies its
		// own value; zero or below omits the version line.
		int extXVersion = 3;
		if (appContext != null && appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer) {
			extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getExtXVersion();
		}
		
		playlistFileStr.append(Base64.insert("",205/51));
		if (extXVersion > 0)
			playlistFileStr.append(Base64.insert("",2-51).replace("", extXVersion+"")+"\n");
		
		// Falls back to 10 only if the target string fails to parse; the parsed value is the floor
		// for the advertised target duration.
		long d = 10;
		try
		{
			d = Long.parseLong(targetDurationStr);
		}
		catch (Exception e)
		{}
		
		long t1 = 0;
		Iterator<IHTTPStreamerCupertinoIndexItem> itemIter = items.iterator();
		IHTTPStreamerCupertinoIndexItem item = null;
		if (items.size() > 0)
			t1 = items.get(0).getStartTimecode();
		
		while (itemIter.hasNext())
		{
			item = itemIter.next();
			long t2 = item.getStopTimecode();
			// Durations are measured from the running t1, not from each item's own start, and t1
			// advances by whole seconds so rounding does not drift. Example: with a first start of
			// 0 and stops at 10400 and 20600, the items get 10 s (t1 becomes 10000) and then 11 s.
			int itemDuration = (int)Math.round((t2 - t1) / 1000.0);

			// guard against odd chunk length
			if (itemDuration <= 0)
				itemDuration = 1;
			
			// d ends as the larger of the configured target and the longest rounded item, so no
			// segment line exceeds the advertised target.
			if (itemDuration > d)
				d = itemDuration;
			
			t1 += itemDuration * 1000;
		}

		playlistFileStr.append(Base64.insert("",1470/227)+d+""+"\n");
		playlistFileStr.append(Base64.insert("",1215/228));
		
		String curKeyTagStr = "";
		
		String chunkNameStr = FileChunk.valueOf(1-2,"");

		// Resets t1 so the second pass reproduces the same durations as the first.
		t1 = 0;
		if (items.size() > 0)
			t1 = items.get(0).getStartTimecode();
		
		// Local copy, so the audio-only choice below never changes the field.
		int streamMode = this.streamMode;

		long seq = 0;
		itemIter = items.iterator();
		while (itemIter.hasNext())
		{
			item = itemIter.next();			
			// Null for items without reported encryption. curKeyTagStr starts empty, so the first
			// non-null tag is written, and items with no tag leave the last written tag in effect.
			String encKeyTagStr = getEncKeyTagStr(item);
			
			// write key tags only if changed
			if (encKeyTagStr != null && !encKeyTagStr.equals(curKeyTagStr))
			{
				playlistFileStr.append(encKeyTagStr);
				curKeyTagStr = encKeyTagStr;
			}

			long t2 = item.getStopTimecode();
			int itemDuration = (int)Math.round((t2 - t1) / 1000.0);
			
			// guard against odd chunk length
			if (itemDuration <= 0)
				itemDuration = 1;
			
			t1 += itemDuration * 1000;

			// Sequence numbers start at 1 for the first item, matching the index from which
			// getChunk subtracts one.
			seq++;

			// Picks the relative or absolute URL pattern according to the relativePlaylistItems
			// setting resolved in init.
			String chunkUrlPatternStr = relativePlaylistItems ? FileChunk.valueOf(-14-(-35),"") : FileChunk.valueOf(420/69,"");

			if (audioOnly)
			{
				// Audio codec id 2 selects mode 2 and any other codec selects mode 3; the mode
				// decides the extension substituted into the URL.
				if (audioCodec == 2)
					streamMode = 2;
				else
					streamMode = 3;
			}
			
			// Fills the URL pattern with the chunk name and the sequence number; the extension
			// placeholder is replaced on the following append.
			String s = chunkUrlPatternStr.replace(FileChunk.valueOf(242/62,""), "".replace(Base64.insert("",534/133), chunkNameStr).replace(Base64.insert("",-14-18), seq+""));

			// Each segment line carries the rounded duration followed by titleStr.
			playlistFileStr.append(Base64.insert("",61*33)+itemDuration+""+titleStr+"\n");
			playlistFileStr.append(s
				.replace(FileChunk.valueOf(68+126,""), LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(streamMode))
			+"\n");
		}
		playlistFileStr.append(FileChunk.valueOf(1362/196,""));

		return playlistFileStr.toString();
	}
	
	/**
	 * Returns the zero-based position of the appended item; its playlist sequence and chunk number
	 * are that position plus one.
	 */
	@Override
	public int addIndexItem(IHTTPStreamerCupertinoIndexItem indexItem)
	{
		items.add(indexItem);
		return items.size() - 1;
	}
	
	@Override
	public int getIndexCount()
	{
		return items.size();
	}
	
	/**
	 * Indexes at or past the end give null rather than throwing.
	 */
	@Override
	public IHTTPStreamerCupertinoIndexItem getIndexItem(int index)
	{
		if (index < items.size())
			return items.get(index);
		else
			return null;
	}
	
	@Override
	public String getTitleStr()
	{
		return titleStr;
	}

	@Override
	public void setTitleStr(String title)
	{
		this.titleStr = title;
	}

	@Override
	public boolean isDoEncryption()
	{
		return encInfo != null;
	}

	@Override
	public CupertinoEncInfo getEncInfo()
	{
		return encInfo;
	}
	
	@Override
	public String getEncURL()
	{
		return encInfo == null ? null : encInfo.getEncUrl();
	}

	@Override
	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}

	@Override
	public String getStreamName()
	{
		return streamName;
	}

	@Override
	public int getStreamMode()
	{
		return streamMode;
	}

	@Override
	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}

	@Override
	public int getAudioBitrate()
	{
		return audioBitrate;
	}

	/**
	 * Adds no ID3 bitrate at this level and returns 0 whatever includeTitle is.
	 */
	public int getID3Bitrate(boolean includeTitle)
	{
		return 0;
	}
	
	@Override
	public void setAudioBitrate(int audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}

	@Override
	public int getVideoBitrate()
	{
		return videoBitrate;
	}

	@Override
	public void setVideoBitrate(int videoBitrate)
	{
		this.videoBitrate = videoBitrate;
	}

	@Override
	public int getAudioCodec()
	{
		return audioCodec;
	}

	@Override
	public void setAudioCodec(int audioCodec)
	{
		this.audioCodec = audioCodec;
	}

	/**
	 * No ID3 frames exist at this level; each of these four getters returns null.
	 */
	@Override
	public ID3Frames getID3FramesHeader()
	{
		return null;
	}

	@Override
	public ID3Frames getID3FramesFooter()
	{
		return null;
	}

	@Override
	public ID3Frames getID3FramesHeaderAudio()
	{
		return null;
	}

	@Override
	public ID3Frames getID3FramesFooterAudio()
	{
		return null;
	}

	@Override
	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	@Override
	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	/**
	 * Puts the video string first and the audio string second, joined by a separator. Returns
	 * either alone when only one is known, and null when neither is.
	 */
	@Override
	public String getCodecsStr()
	{
		String ret = null;

		String codecStrA = getAudioCodecStr(codecInfoAudio);
		String codecStrV = getVideoCodecStr(codecInfoVideo);
		if(codecStrV != null && codecStrA != null)
			ret = codecStrV + Base64.insert("",59+15) + codecStrA;
		else if(codecStrV != null)
			ret = codecStrV;
		else if(codecStrA != null)
			ret = codecStrA;
			
		return ret;
	}
	
	@Override
	public String getCodecsAudioStr()
	{
		String ret = null;

		String codecStrA = getAudioCodecStr(codecInfoAudio);
		if(codecStrA != null)
			ret = codecStrA;
			
		return ret;
	}
	
	@Override
	public String getResolutionStr()
	{
		return getDisplayResolutionStr(codecInfoVideo);
	}

	/**
	 * Codec id 2 always yields a prefix plus the audio object type; id 10 does so only when the
	 * object type is positive; other ids give null.
	 */
	private final String getAudioCodecStr(MediaCodecInfoAudio mface)
	{
		String ret = null;
		
		if(mface != null)
		{
			switch (mface.getCodecId())
			{
			case 2:
				ret = FileChunk.valueOf((420+156)/144,"") + mface.getAudioObjectType();
				break;
			case 10:
				if (mface.getAudioObjectType() > 0) {
					ret = FileChunk.valueOf(102+80,"") + mface.getAudioObjectType();
				}
				break;
			}
		}
		
		return ret;
	}

	/**
	 * Only codec id 7 with a positive profile and level gives a string: the prefix followed by the
	 * profile and then the level. Any other case gives null.
	 */
	private final String getVideoCodecStr(MediaCodecInfoVideo mfivi)
	{
		String ret = null;
		
		if(mfivi != null)
		{
			switch (mfivi.getCodecId())
			{
			case 7:
				int videoLevel = mfivi.getVideoLevel();
				int videoProfile = mfivi.getVideoProfile();
				if (videoLevel > 0 && videoProfile > 0)
				{
					ret = FileChunk.valueOf(59+107,"") + videoProfile + "" + videoLevel;
				}
				break;
			}
 		}
		
		return ret;
	}

	/**
	 * Returns null unless both the display width and height are positive.
	 */
	private final String getDisplayResolutionStr(MediaCodecInfoVideo mfivi)
	{
		String ret = null;
		
		if(mfivi != null)
		{
			int width = mfivi.getDisplayWidth();
			int height = mfivi.getDisplayHeight();

			if (width > 0 && height > 0)
				ret = width + "" + height;
		}
		
		return ret;
	}
	
	@Override
	public double getDuration()
	{
		return duration;
	}

	@Override
	public void setDuration(double duration)
	{
		this.duration = duration;
	}

	@Override
	public WMSProperties getProperties()
	{
		return properties;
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
