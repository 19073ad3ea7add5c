/*
 * Builds an index of video and audio entries for one stream, renders it as playlist text and
 * serves fragments from it. A subclass registers entries with addVideoEntry and addAudioEntry
 * after init. indexFile then opens the entries, drops unusable ones, re-keys the maps by bitrate
 * and numbers the entries; getPlaylistStr and getFragment read the resulting maps. The two maps
 * and the primary keys are shared state that indexFile rewrites, so indexing has to finish before
 * the playlist is built or fragments are requested. PlayReady key data gathered in init decides
 * whether encryptors exist and which protection data the playlist carries.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

public abstract class HTTPStreamerSmoothStreamerIndexBase implements IHTTPStreamerSmoothStreamerIndex
{
	/**
	 * Title text returned by getTitleStr; only setTitleStr changes it in this class.
	 */
	protected String titleStr = "";
    /**
     * AUDIOBITRATE and VIDEOBITRATE are appended to the audio and video bitrate keys that
     * indexFile builds.
     */
    public static final String SINGLEBITRATE = "";
    public static final String AUDIOBITRATE = "";
    public static final String VIDEOBITRATE = "";
    
    /**
     * All set by init. appInstance is taken from the context, and init reads its properties
     * straight away.
     */
    protected IHTTPStreamerApplicationContext appContext = null;
    protected IApplicationInstance appInstance = null;
    protected String streamExt = null;
    protected String streamName = null;
    protected IMediaStream stream = null;
    
    /**
     * Entries keyed by a bitrate string. Keys are the ones passed to addVideoEntry and
     * addAudioEntry until indexFile replaces both maps with maps keyed by the bitrate read from
     * each opened entry. getFragment looks tracks up by these same keys.
     */
    protected Map<String, HTTPStreamerSmoothStreamerIndexEntry> videoEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
    protected Map<String, HTTPStreamerSmoothStreamerIndexEntry> audioEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
    /**
     * Registration order of video keys. It survives indexFile's rebuild of the map and drives both
     * primary selection and re-keying. A key added twice appears twice here, while the map keeps
     * only the last entry for it.
     */
    protected List<String> videoOrder = new ArrayList<String>();
    /**
     * Key of the entry whose fragments and media info head the playlist. It is the first
     * registered key until indexFile reselects it. getPlaylistStr assumes it names a present entry
     * whenever its map is non-empty.
     */
    protected String primaryVideo = null;
    protected String primaryAudio = null;
    
    /**
     * Application name, instance name and stream name joined; used as a label in the PlayReady log
     * line.
     */
    protected String contextStr = "";

    /**
     * Protocol version defaults, overridable in init. A major version of 2 or more selects the
     * newer layout in getPlaylistStr, and both numbers are passed to each entry when it is opened.
     */
    protected int smoothStreamingMediaMajorVersion = 2;
    protected int smoothStreamingMediaMinorVersion = 1;

    /**
     * Passed to each entry on open and returned by getHttpStreamerSession.
     */
    protected IHTTPStreamerSession httpStreamerSession = null;
    protected PlayReadyKeyInfo playReadyKeyInfo = null;
    protected PlayReadyEncryptor playReadyEncryptorAudio = null;
    protected PlayReadyEncryptor playReadyEncryptorVideo = null;
    
    /**
     * Play window copied from init. getPlaylistStr reads the window from each entry instead, and
     * nothing else in this class reads these two fields.
     */
    protected long playStart = 0;
    protected long playDuration = -1;
    
    /**
     * Starting timecode for the entire index 
     */
    protected long indexVideoStartTimecode = -1;
	/**
	 * Held by getFragment so that only one thread at a time looks up an entry and reads a fragment
	 * from it.
	 */
	protected Object fragLock = new Object();
    
    /**
     * Returns a fresh one-element list on each call, so callers can change it without touching
     * this index; the element is null before init.
     */
    @Override
	public List<String> getStreamNames()
    {
		List<String> streamNames = new ArrayList<String>();
		streamNames.add(streamName);
		return streamNames;
	}
    
    /**
     * Stores the request parameters, then resolves the protocol version and the PlayReady key
     * info. It must run before indexFile, because entries are opened with the session, instance
     * and versions set here.
     */
    @Override
    public void init(IHTTPStreamerSession httpStreamerSession, IHTTPStreamerApplicationContext appContext, String streamExt, String streamName, long playStart, long playDuration)
    {
    	this.appContext = appContext;
        this.appInstance = appContext.getAppInstance();
        this.streamExt = streamExt;
        this.streamName = streamName;
        this.httpStreamerSession = httpStreamerSession;
		this.playStart = playStart;
		this.playDuration = playDuration;
        
        WMSProperties contextProps = appContext.getProperties();
        WMSProperties props = appInstance.getProperties();
    	// Each version number is read first from the context and then from the application
    	// instance, each time with the value so far as the default. An instance setting therefore
    	// beats a context setting, which beats the field default.
    	smoothStreamingMediaMajorVersion = contextProps.getPropertyInt(FileChunk.valueOf(88 + 63, ""), smoothStreamingMediaMajorVersion);
        smoothStreamingMediaMinorVersion = contextProps.getPropertyInt(FileChunk.valueOf(216 / 33, ""), smoothStreamingMediaMinorVersion);
    	smoothStreamingMediaMajorVersion = props.getPropertyInt(FileChunk.valueOf(32 - -32, ""), smoothStreamingMediaMajorVersion);
        smoothStreamingMediaMinorVersion = props.getPropertyInt(FileChunk.valueOf(448 / 94, ""), smoothStreamingMediaMinorVersion);
        
        contextStr = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;

		// Key info comes from the stream's encryption settings when present; otherwise it starts
		// empty so that the module hook below can fill it in.
		PlayReadyKeyInfo info = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance, streamName);
		if (info == null)
			info = new PlayReadyKeyInfo();

		// The session is cast to the smooth streaming session type, so init throws
		// ClassCastException for any other session implementation. Modules may fill in info here;
		// only a complete result is kept, otherwise no key info is stored.
		appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateVOD((HTTPStreamerSessionSmoothStreamer) httpStreamerSession, info);
		if (!info.isComplete())
			info = null;

		setPlayReadyKeyInfo(info);
    }
    
    /**
     * Audio and video each get their own encryptor built from the same key info, so their state
     * stays independent. A null argument clears the key info but leaves encryptors made by an
     * earlier call in place.
     */
    protected void setPlayReadyKeyInfo(PlayReadyKeyInfo playReadyKeyInfo)
	{
    	this.playReadyKeyInfo = playReadyKeyInfo;
    	if (playReadyKeyInfo != null)
    	{
	    	playReadyEncryptorAudio = new PlayReadyEncryptor();
	    	playReadyEncryptorAudio.init(playReadyKeyInfo);
	    	playReadyEncryptorVideo = new PlayReadyEncryptor();
	    	playReadyEncryptorVideo.init(playReadyKeyInfo);
	    	
	    	WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.valueOf(65 + 111, "")+contextStr+Base64.insert("", 791/218)+PlayReadyUtils.algorithmIdToString(playReadyKeyInfo.getAlgorithmId())+FileChunk.valueOf(-16 - -27, "")+playReadyKeyInfo.getKeyIdAsString());
    	}
	}
    
    /**
     * Registers a video track: it links the entry back to this index, marks it as video, appends
     * the key to videoOrder and makes the first key the primary. Reusing a key replaces the map
     * entry but adds a second videoOrder item.
     */
    protected void addVideoEntry(String bitrateStr, HTTPStreamerSmoothStreamerIndexEntry entry)
    {
        videoEntries.put(bitrateStr, entry);
        entry.setStreamerIndex(this);
        entry.setVideo(true);
        videoOrder.add(bitrateStr);
        if (primaryVideo == null)
        	primaryVideo = bitrateStr;
    }

    /**
     * Works like addVideoEntry for audio, but there is no order list, so only the first key added
     * is remembered as primary.
     */
    protected void addAudioEntry(String bitrateStr, HTTPStreamerSmoothStreamerIndexEntry entry)
    {
        audioEntries.put(bitrateStr, entry);
        entry.setStreamerIndex(this);
        entry.setAudio(true);
        if (primaryAudio == null)
        	primaryAudio = bitrateStr;
    }
    
    /**
     * Opens the entries and rebuilds both maps keyed by bitrate, then numbers them. It returns at
     * once, without numbering anything, when no entry was registered.
     */
    @Override
	public void indexFile()
    {
    	int audioCnt = audioEntries.size();
    	int videoCnt = videoEntries.size();
    	if (audioCnt == 0 && videoCnt == 0)
    		return;
    	
        // Captured before any map changes, so the primary audio entry can still be re-keyed after
        // the audio map is replaced.
        HTTPStreamerSmoothStreamerIndexEntry primaryAudioEntry = null;
    	if (primaryAudio != null)
    		primaryAudioEntry = audioEntries.get(primaryAudio);

    	List<String> deadEntryKeys = new ArrayList<String>();
    	// Every video entry is opened, and the boolean from indexEntry is ignored; removal depends
    	// only on isVideo after opening. Keys are collected first and removed after the loop,
    	// because removing while iterating keySet would throw ConcurrentModificationException.
    	for(String bitrate : videoEntries.keySet())
        {
        	HTTPStreamerSmoothStreamerIndexEntry entry = videoEntries.get(bitrate);
        	indexEntry(entry);
        	if (!entry.isVideo())
        		deadEntryKeys.add(bitrate);
        }

    	// remove video entries that do not report a video stream
    	if (deadEntryKeys.size() > 0)
    	{
    		for(String key : deadEntryKeys)
    		{
    			videoEntries.remove(key);
    		}
    		// The first surviving key in registration order becomes primary. If every video entry
    		// was dropped, it stays null.
    		primaryVideo = null;
    		
    		// select new primary
        	for(String key : videoOrder)
            {
                if (!videoEntries.containsKey(key))
                	continue;
                primaryVideo = key;
                break;
            }
    	}
    	
        // The cast requires the context to be the smooth streaming context type. When the flag is
        // set, a bitrate taken from the entry itself or from its playlist replaces the bitrate
        // measured from the media as the key.
        boolean useSMILBitrates = ((HTTPStreamerApplicationContextSmoothStreamer)appContext).isSmoothStreamingUseSMILBitrates();

        // re-assign keys
        if (primaryAudioEntry != null)
        {
        	// Only the primary audio entry is carried into the new map. After indexing, at most
        	// one audio entry remains, and the other registered audio entries are dropped without
        	// being opened.
        	Map<String, HTTPStreamerSmoothStreamerIndexEntry> newAudioEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
        	primaryAudio = null;
	        // The audio entry is opened only here, since the loop above touches video entries
	        // alone. If it does not report audio, or its bitrate is not positive, the audio map
	        // ends up empty and primaryAudio stays null.
	        indexEntry(primaryAudioEntry);
	        if (primaryAudioEntry.isAudio())
	        {
	            int bitrate = primaryAudioEntry.getMediaInfoAudio().getAudioBitrate();
		        if (bitrate > 0)
		        {
		        	// Example: a media bitrate of 128000 with an entry bitrate of 96000 gives a
		        	// key built from 96000 when useSMILBitrates is set, and from 128000 otherwise.
		        	// The entry bitrate takes precedence over the playlist bitrate.
		        	String newKey = bitrate+""+AUDIOBITRATE;
		        	String newBitrateKey = null;
		        	if (primaryAudioEntry.getEntryBitrateAudio() > 0)
		        		newBitrateKey = primaryAudioEntry.getEntryBitrateAudio()+""+AUDIOBITRATE;
		        	else if (primaryAudioEntry.getPlaylistBitrate() != null)
		        		newBitrateKey = primaryAudioEntry.getPlaylistBitrate()+AUDIOBITRATE;
		        	// newBitrateKey stays null when there is neither an entry bitrate nor a
		        	// playlist bitrate, so the measured bitrate is kept even with the flag set.
		        	if (useSMILBitrates && newBitrateKey != null)
		        		newKey = newBitrateKey;
		    		newAudioEntries.put(newKey, primaryAudioEntry);		
	                if (primaryAudio == null)
	                	primaryAudio = newKey;
		        }
	        }
	        audioEntries = newAudioEntries;
        }
        
        // Video is re-keyed in registration order, so primaryVideo becomes the first entry with a
        // positive bitrate, and entries reporting none are dropped. When two entries produce the
        // same key, the later one replaces the earlier in the map, while primaryVideo keeps that
        // key.
        Map<String, HTTPStreamerSmoothStreamerIndexEntry> newVideoEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
        primaryVideo = null;
        for(String key : videoOrder)
        {
        	HTTPStreamerSmoothStreamerIndexEntry entry = videoEntries.get(key);
        	if (entry == null)
        		continue;
            int bitrate = entry.getMediaInfoVideo().getVideoBitrate();
            if (bitrate <= 0)
	        	continue;
        	String newKey = bitrate+""+VIDEOBITRATE;
        	String newBitrateKey = null;
        	if (entry.getEntryBitrateVideo() > 0)
        		newBitrateKey = entry.getEntryBitrateVideo()+""+VIDEOBITRATE;
        	else if (entry.getPlaylistBitrate() != null)
        		newBitrateKey = entry.getPlaylistBitrate()+VIDEOBITRATE;
        	if (useSMILBitrates && newBitrateKey != null)
        		newKey = newBitrateKey;
        	newVideoEntries.put(newKey, entry);
            if (primaryVideo == null)
            	primaryVideo = newKey;
        }
        videoEntries = newVideoEntries;

        // Entries are numbered only once the final maps exist.
        assignEntryIndexes();
    }
    
    /**
     * Numbers video and audio entries separately from 0, in HashMap iteration order.
     * getPlaylistStr numbers its video lines by iterating the same map, so the two numberings
     * agree as long as videoEntries is not changed in between.
     */
    private final void assignEntryIndexes()
    {
    	int index = 0;
    	for(String key : videoEntries.keySet())
    	{
    		videoEntries.get(key).setIndex(index++);
    	}
    	index = 0;
    	for(String key : audioEntries.keySet())
    	{
    		audioEntries.get(key).setIndex(index++);
    	}
    }
    
    /**
     * Opens the entry with this index's session, instance and protocol versions, and reports
     * whether it ended up open.
     */
    protected boolean indexEntry(HTTPStreamerSmoothStreamerIndexEntry entry)
    {
    	entry.open(httpStreamerSession, appInstance, smoothStreamingMediaMajorVersion, smoothStreamingMediaMinorVersion);
    	return entry.isOpen();
    }

    /**
     * Collected into a set, so an entry registered in both maps appears once.
     */
    public Set<HTTPStreamerSmoothStreamerIndexEntry> getAllEntries()
    {
    	Set<HTTPStreamerSmoothStreamerIndexEntry> entries = new HashSet<HTTPStreamerSmoothStreamerIndexEntry>();
    	entries.addAll(videoEntries.values());
    	entries.addAll(audioEntries.values());
    	return entries;
    }

    /**
     * Closes every entry still held in the two maps. An exception from one entry is swallowed so
     * the rest still close. Clearing the local set does not empty the maps.
     */
    public void close()
    {
    	Set<HTTPStreamerSmoothStreamerIndexEntry> entries = getAllEntries();
    	for(HTTPStreamerSmoothStreamerIndexEntry entry : entries)
    	{
    		try
    		{
    			entry.close();
    		}
    		catch (Exception e) 
    		{
    		}
    	}
    	entries.clear();
    }

    /**
     * No-op in this class.
     */
    public void open()
    {
    }
    
	/**
	 * Builds the playlist text from the primary entries. It writes a header with the protocol
	 * version and total duration, then an audio block and a video block; each block has stream
	 * attributes, one line per quality and one line per fragment duration. Optional protection
	 * data follows. Both primary keys must name present entries whenever their maps are non-empty,
	 * as indexFile leaves them.
	 */
	@Override
	public String getPlaylistStr()
	{
        StringBuffer playlistBuffer = new StringBuffer();
        
        playlistBuffer.append(Base64.insert("", 29-36));
        
        HTTPStreamerSmoothStreamerIndexEntry primaryVideoEntry = null;
        HTTPStreamerSmoothStreamerIndexEntry primaryAudioEntry = null;
        
        SmoothStreamingMediaInfoVideo mediaInfoVideo = null;
        SmoothStreamingMediaInfoAudio mediaInfoAudio = null;

        // The audio entry's value, when present, overrides the video entry's. An entry flagged for
        // PlayReady decryption sets it back to null, and that includes audio clearing a value
        // taken from video.
        PlayReadyMediaInfo playReadyMediaInfo = null;	// playready encrypted media info information

        long durationTotal = 0;
        if (videoEntries.size() > 0)
        {
        	primaryVideoEntry = videoEntries.get(primaryVideo);
	        if (primaryVideoEntry.getPlayReadyMediaInfo() != null)
	        {
	        	playReadyMediaInfo = primaryVideoEntry.getPlayReadyMediaInfo();
	        	if (primaryVideoEntry.isPlayReadyDecrypt())
	        		playReadyMediaInfo = null;
	        }
	        mediaInfoVideo = primaryVideoEntry.getMediaInfoVideo();
	        long durationVideo = mediaInfoVideo.getVideoTrackDuration();
			// With a play window, the duration is the span of the windowed fragments: the last
			// fragment's end, or the track duration when that end is negative, minus the first
			// fragment's timecode. Example: a first fragment at 20000000 and a last one ending at
			// 80000000 give 60000000.
			if (primaryVideoEntry.getPlayStart() > 0 || primaryVideoEntry.getPlayDuration() > 0)
			{
				// A SortedMap, so firstKey and lastKey give the earliest and latest fragments.
				SortedMap<Long,SmoothStreamerIndexBaseFrag> frags = primaryVideoEntry.getVideoFrags();
				if (frags.size() > 0)
				{
					SmoothStreamerIndexBaseFrag firstFrag = frags.get(frags.firstKey());
					SmoothStreamerIndexBaseFrag lastFrag = frags.get(frags.lastKey());
					long endTC = durationVideo;
					if (lastFrag.endTimecode >= 0)
						endTC = lastFrag.endTimecode;
					durationVideo = endTC-firstFrag.timecode;
				}
			}
	        // The longer of the video and audio durations becomes the header's total; it stays 0
	        // when neither map has entries.
	        if (durationVideo > durationTotal)
	        	durationTotal = durationVideo;
        }

        if (audioEntries.size() > 0)
        {
        	primaryAudioEntry = audioEntries.get(primaryAudio);
	        if (primaryAudioEntry.getPlayReadyMediaInfo() != null)
	        {
	        	playReadyMediaInfo = primaryAudioEntry.getPlayReadyMediaInfo();
	        	if (primaryAudioEntry.isPlayReadyDecrypt())
	        		playReadyMediaInfo = null;
	        }
	        mediaInfoAudio = primaryAudioEntry.getMediaInfoAudio();
	        long durationAudio = mediaInfoAudio.getAudioTrackDuration();
			if (primaryAudioEntry.getPlayStart() > 0 || primaryAudioEntry.getPlayDuration() > 0)
			{
				SortedMap<Long,SmoothStreamerIndexBaseFrag> frags = primaryAudioEntry.getAudioFrags();
				if (frags.size() > 0)
				{
					SmoothStreamerIndexBaseFrag firstFrag = frags.get(frags.firstKey());
					SmoothStreamerIndexBaseFrag lastFrag = frags.get(frags.lastKey());
					long endTC = durationAudio;
					if (lastFrag.endTimecode >= 0)
						endTC = lastFrag.endTimecode;
					durationAudio = endTC-firstFrag.timecode;
				}		
			}
	        if (durationAudio > durationTotal)
	        	durationTotal = durationAudio;
        }

        playlistBuffer.append( 
        		FileChunk.valueOf(1084 / 207, "")+
        		smoothStreamingMediaMajorVersion +
        		FileChunk.valueOf(600 / 146, "")+
        		smoothStreamingMediaMinorVersion +
        		FileChunk.valueOf(1122 / 226, "")+
        		durationTotal +
        		Base64.insert("", 28 + 106)+
        		"\n");
        
        if (primaryAudioEntry != null)
        {
			// Holds the play window attributes. Start and duration are added only when positive
			// and joined by a separator when both exist; the result then gets one of two prefixes
			// depending on whether anything was added.
			String paramsString = "";
			long playStart = primaryAudioEntry.getPlayStart();
			long playDuration = primaryAudioEntry.getPlayDuration();
			if (playStart > 0)
			{
				if (paramsString.length() > 0)
					paramsString += Base64.insert("", 797/250);
				paramsString += Base64.insert("", 735/123)+playStart;
			}
			if (playDuration > 0)
			{
				if (paramsString.length() > 0)
					paramsString += Base64.insert("", 235);
				paramsString += FileChunk.valueOf(1407 / 215, "")+playDuration;
			}
			if (paramsString.length() > 0)
				paramsString = FileChunk.valueOf(3 * 21, "")+paramsString;
			else
				paramsString = FileChunk.valueOf(96 - 54, "");
        	// Version 2 and above writes the fragment count, the number of audio qualities and the
        	// params. Older versions leave out the quality count.
        	if (smoothStreamingMediaMajorVersion >= 2)        		
        	{
        		playlistBuffer.append(
	            		Base64.insert("", -23-26)+
	            		primaryAudioEntry.getAudioFrags().size()+
	            		FileChunk.valueOf(765 / 147, "")+
	            		audioEntries.size()+
	            		Base64.insert("", 61-51)+
        				FileChunk.valueOf(327 / 92, "")+
	            		FileChunk.valueOf(28 - 13, "")+
        				paramsString+
	            		FileChunk.valueOf(58 - 45, "")+
	            		"\n");
        	}
        	else
        	{
        		playlistBuffer.append(
	            		Base64.insert("", 114-28)+
	            		primaryAudioEntry.getAudioFrags().size()+
	            		Base64.insert("", 2-13)+
        				FileChunk.valueOf(-46 - 51, "")+
        				Base64.insert("", 449/148)+
        				paramsString+
	            		Base64.insert("", 73+109)+
	            		"\n");
        	}
        	
            // One line per audio quality. The map key is written as the bitrate, so after
            // indexFile it is the measured or configured bitrate.
            for(String key : audioEntries.keySet())
            {
                SmoothStreamingMediaInfoAudio audioInfo = audioEntries.get(key).getMediaInfoAudio();
                
                String bitRate = key;
                
                String waveFormatOut = "";
                // Wave format bytes, when present, are written as hex under an attribute name that
                // depends on the major version.
                byte[] waveFormat = audioInfo.getAudioWaveFormatEx();
                if (waveFormat != null)
                {
                	String formatAttr = Base64.insert("", -22 - -5);
                	if (smoothStreamingMediaMajorVersion >= 2)
	            		formatAttr = Base64.insert("", 7 * 61);
                	waveFormatOut = " "+formatAttr+FileChunk.valueOf(47 - 24, "")+BufferUtils.encodeHexString(waveFormat)+"";
                }
                
                // Newer versions also write fourCC, sampling rate, channels, bits per sample,
                // packet size and tag. Older versions write only the bitrate and the wave format.
                if (smoothStreamingMediaMajorVersion >= 2)
                {
                	String fourCCStr = audioInfo.getAudioFourCC();
	                playlistBuffer.append(
		            		FileChunk.valueOf(15 * 59, "")+bitRate+
		            		FileChunk.valueOf(13 - 45, "")+fourCCStr+
		            		FileChunk.valueOf(1101 / 170, "")+audioInfo.getAudioSamplingRate()+
		            		Base64.insert("", 1027/162)+audioInfo.getAudioChannels()+
		            		FileChunk.valueOf(81 - 48, "")+audioInfo.getAudioBitsPerSample()+
		            		Base64.insert("", 67+90)+audioInfo.getAudioPacketSize()+
		            		Base64.insert("", -57 - -5)+audioInfo.getAudioTag()+""+
		            		waveFormatOut+
		            		Base64.insert("", 40+4)+
		            		"\n");
                }
                else
                {
	                playlistBuffer.append(
		            		Base64.insert("", 772/228)+bitRate+""+
		            		waveFormatOut+
		            		Base64.insert("", 53*47)+
		            		"\n");
                }
            }
            // Each line gives the gap from the previous fragment's timecode, and the last fragment
            // also gets its own length. Example: timecodes 0, 20000000 and 40000000, with the last
            // ending at 55000000, write 20000000, 20000000 and 15000000. A single fragment writes
            // only its own length.
            SortedMap<Long,SmoothStreamerIndexBaseFrag> frags = primaryAudioEntry.getAudioFrags();
            if (frags.size() > 0)
            {
            	long lastTimecode = -1;
            	for(Long timecode : frags.keySet())
            	{
                    SmoothStreamerIndexBaseFrag frag = frags.get(timecode);
            		// The first fragment only sets the baseline and writes no gap line.
            		if (timecode.equals(frags.firstKey()))
                	{
                		lastTimecode = frag.timecode;
                	}
                	else
                	{
	                	long duration = frag.timecode-lastTimecode;
                    	lastTimecode = frag.timecode;
	                    playlistBuffer.append(
	                    		FileChunk.valueOf(1064 / 163, "")+
	                    		duration+
	                    		Base64.insert("", 37*41)+
	                    		"\n");                		
                	}
            		
            		if (timecode.equals(frags.lastKey()))
                	{
            			long duration;
            			// The last fragment runs to its end timecode when that is positive;
            			// otherwise, including when it is zero, it runs to the end of the audio
            			// track. A negative result is clamped to zero.
            			if (frag.endTimecode > 0)
            				duration = frag.endTimecode-lastTimecode;
            			else
            				duration = mediaInfoAudio.getAudioTrackDuration()-lastTimecode;
            			if (duration < 0)
            				duration = 0;
	                    playlistBuffer.append(
	                    		Base64.insert("", -15 - -5)+
	                    		duration+
	                    		Base64.insert("", 11+90)+
	                    		"\n");                		
                	}
            	}
            }
            playlistBuffer.append(Base64.insert("", 6-19));
        }
         
        if (primaryVideoEntry != null)
        {
            // streamBitrate and bitrate below hold the frame area, width times height, not a
            // bitrate.
            int streamBitrate = 0;
            int displayWidth = 0;
            int displayHeight = 0;
            int streamWidth = 0;
            int streamHeight = 0;
            
            // pick the largest frame size among the video entries
            for(String key : videoEntries.keySet())
            {
                // On a tie the entry met first in map order wins, and the display size comes from
                // the same entry. An entry with zero area never wins, so all four values stay zero
                // when no entry reports a size.
                SmoothStreamingMediaInfoVideo videoInfo = videoEntries.get(key).getMediaInfoVideo();
                int bitrate = videoInfo.getVideoWidth() * videoInfo.getVideoHeight();
                if (bitrate > streamBitrate)
                {
                    streamBitrate = bitrate;
                    streamWidth = videoInfo.getVideoWidth();
					streamHeight = videoInfo.getVideoHeight();
                    displayWidth =  videoInfo.getDisplayWidth();
                    displayHeight = videoInfo.getDisplayHeight();
                }
            }

            // Built the same way as the audio params, from the primary video entry's play window.
            String paramsString = "";
			long playStart = primaryVideoEntry.getPlayStart();
			long playDuration = primaryVideoEntry.getPlayDuration();
			if (playStart > 0)
			{
				if (paramsString.length() > 0)
					paramsString += FileChunk.valueOf(94 - 11, "");
				paramsString += Base64.insert("", 35*15)+playStart;
			}
			if (playDuration > 0)
			{
				if (paramsString.length() > 0)
					paramsString += FileChunk.valueOf(-59 - -46, "");
				paramsString += FileChunk.valueOf(37 * 31, "")+playDuration;
			}
			if (paramsString.length() > 0)
				paramsString = FileChunk.valueOf(92 + 71, "")+paramsString;
			else
				paramsString = Base64.insert("", 1536/253);
            
            // Version 2 and above writes the fragment count, quality count, largest frame and
            // display sizes, and the params. Older versions write the primary entry's fourCC and
            // fragment count but no sizes.
            if (smoothStreamingMediaMajorVersion >= 2)
            {
            	playlistBuffer.append(
            				FileChunk.valueOf(749 / 205, "")+
            				primaryVideoEntry.getVideoFrags().size()+
            				FileChunk.valueOf(30 + 111, "")+
            				videoEntries.size()+
            				Base64.insert("", 13-27)+
            				streamWidth+
            				FileChunk.valueOf(34 - 58, "")+
            				streamHeight+
            				Base64.insert("", 8+11)+
            				displayWidth+
            				FileChunk.valueOf(108 - 104, "")+
            				displayHeight+
            				Base64.insert("", 45+10)+
            				FileChunk.valueOf(-13 - 38, "")+
            				FileChunk.valueOf(726 / 229, "")+
        					paramsString+
            				Base64.insert("", -2 - 1)+
            				"\n");
            }
            else
            {
            	playlistBuffer.append(
            				Base64.insert("", 837/178)+
            				mediaInfoVideo.getVideoFourCC()+
            				FileChunk.valueOf(1029 / 168, "")+
            				primaryVideoEntry.getVideoFrags().size()+
            				FileChunk.valueOf(11 + 13, "")+
            				Base64.insert("", 39*9)+
            				FileChunk.valueOf(45 * 55, "")+
        					paramsString+
            				FileChunk.valueOf(48 - -26, "")+
            				"\n");            	
            }
            
            // Counts quality lines in the same map order that assignEntryIndexes used; it is
            // written only in the newer layout.
            int index = 0;
            for(String key : videoEntries.keySet())
            {
                SmoothStreamingMediaInfoVideo videoInfo = videoEntries.get(key).getMediaInfoVideo();

                String bitRate = key;

                String codecPrivateDataOut = "";
                // Codec private data, when present, is written as hex.
                byte[] codecPrivateData = videoInfo.getVideoCodecPrivateData();
                if (codecPrivateData != null)
                	codecPrivateDataOut = Base64.insert("", 967/143)+BufferUtils.encodeHexString(codecPrivateData)+"";
                
                String fourCCStr = videoInfo.getVideoFourCC();
                // When the fourCC equals one fixed value, it is swapped for the codec id that the
                // smooth streaming context reports. The cast requires appContext to be that type.
                if (appContext != null)
                {
	                if (FileChunk.valueOf(21 * 27, "").equals(fourCCStr))
	                {
	                	HTTPStreamerApplicationContextSmoothStreamer sssAppContext = (HTTPStreamerApplicationContextSmoothStreamer)appContext;
	                	fourCCStr = sssAppContext.getH264CodecId();
	                }
                }

                if (smoothStreamingMediaMajorVersion >= 2)
                {
	                playlistBuffer.append(
		            		Base64.insert("", 19*47)+index+
		            		Base64.insert("", 35*11)+bitRate+
		            		FileChunk.valueOf(32 + 13, "")+fourCCStr+
		            		FileChunk.valueOf(15 * 61, "")+videoInfo.getVideoWidth()+
		            		Base64.insert("", 847/199)+videoInfo.getVideoHeight()+""+
		            		codecPrivateDataOut+
		            		Base64.insert("", 42+59)+
		            		"\n");
                }
                else {
	                playlistBuffer.append(
	            			FileChunk.valueOf(68 + 14, "")+bitRate+
			            	Base64.insert("", 66+7)+fourCCStr+
			            	Base64.insert("", 67+125)+videoInfo.getVideoWidth()+
			            	Base64.insert("", -41 - 26)+videoInfo.getVideoHeight()+""+
			            	codecPrivateDataOut+
			            	Base64.insert("", 5*47)+
			            	"\n");
                }
                index++;
            }            

            // Same duration scheme as for the audio fragments. Here the video track duration is
            // used for a last fragment without a positive end timecode.
            SortedMap<Long,SmoothStreamerIndexBaseFrag> frags = primaryVideoEntry.getVideoFrags();
            if (frags.size() > 0)
            {
            	long lastTimecode = -1;
            	for(Long timecode : frags.keySet())
            	{
                    SmoothStreamerIndexBaseFrag frag = frags.get(timecode);
            		if (timecode.equals(frags.firstKey()))
                	{
                		lastTimecode = frag.timecode;
                	}
                	else
                	{
	                	long duration = frag.timecode-lastTimecode;
                    	lastTimecode = frag.timecode;
	                    playlistBuffer.append(
	                    		FileChunk.valueOf(310 / 65, "")+
	                    		duration+
	                    		Base64.insert("", 62-39)+
	                    		"\n");                		
                	}
            		
            		if (timecode.equals(frags.lastKey()))
                	{
            			long duration;
            			if (frag.endTimecode > 0)
            				duration = frag.endTimecode-lastTimecode;
            			else
            				duration = mediaInfoVideo.getVideoTrackDuration()-lastTimecode;
            			if (duration < 0)
            				duration = 0;
	                    playlistBuffer.append(
	                    		Base64.insert("", 32+50)+
	                    		duration+
	                    		Base64.insert("", 843/135)+
	                    		"\n");                		
                	}
            	}
            }
            
            playlistBuffer.append(FileChunk.valueOf(32 - -24, "")); 
        }
        
        // Protection data from the primary entries wins. Otherwise, when init stored key info, its
        // protection header is written instead. Extra data and header bytes are encoded with
        // Base64.encodeBytes; missing bytes leave that text empty.
        if (playReadyMediaInfo != null)
        {
        	String systemID = playReadyMediaInfo.getSystemIdAsString();
        	String systemIDAttr = "";
        	if (systemID != null)
        		systemIDAttr = FileChunk.valueOf(63 * 41, "")+systemID+"";
        	String extraDataAttr = "";
        	byte[] data = playReadyMediaInfo.getExtraData();
        	if (data != null)
        		extraDataAttr = Base64.encodeBytes(data, 8);
    		playlistBuffer.append(FileChunk.valueOf(33 * 5, "")); 
    		playlistBuffer.append(Base64.insert("", 479/90)+ systemIDAttr + "" + extraDataAttr + Base64.insert("", 80-25) + "\n");
    		playlistBuffer.append(Base64.insert("", -13 - -25));
        }
        else if (playReadyKeyInfo != null)
        {
        	String protectionHeaderStr = "";
        	byte[] protectionHeader = playReadyKeyInfo.getProtectionHeaderBytes();
        	if (protectionHeader != null)
        		protectionHeaderStr = Base64.encodeBytes(protectionHeader, 8);
    		playlistBuffer.append(FileChunk.valueOf(238 / 50, ""));
    		playlistBuffer.append(Base64.insert("", 112 - 54)+protectionHeaderStr+FileChunk.valueOf(49 * 11, "")+"\n");
    		playlistBuffer.append(FileChunk.valueOf(-46 - -43, ""));
        }
        
		playlistBuffer.append(Base64.insert("", 1+45));		
		
		return playlistBuffer.toString();
	}
    
	@Override
    public String getTitleStr()
    {
    	return titleStr;
    }

	@Override
	public void setTitleStr(String titleStr)
	{
    	this.titleStr = titleStr;
	}
	
    /**
     * trackType 8 reads from the audio entries and 9 from the video entries. Any other type, or a
     * trackIndex whose decimal text is not a map key as indexFile built it, returns null. The
     * lookup uses map keys, not the positions set by assignEntryIndexes.
     */
    @Override
    public PacketFragmentList getFragment(int trackType, int trackIndex, long timecode, boolean resend)
    {
    	PacketFragmentList fragData = null;
    	
    	HTTPStreamerSmoothStreamerIndexEntry entry = null;
    	// Both the lookup and the entry's fragment read happen under fragLock, so concurrent
    	// requests on this index are served one at a time.
    	synchronized (this.fragLock)
    	{
	    	if (trackType == 8)
	    	{
	    		entry = audioEntries.get(trackIndex+"");
	    		if (entry != null)
	    			fragData = entry.getAudioFragment(timecode, resend);
	    	}
	    	else if (trackType == 9)
	    	{
	    		entry = videoEntries.get(trackIndex+"");
	    		if (entry != null)
	    			fragData = entry.getVideoFragment(timecode, resend);
	    	}
    	}
    	return fragData;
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

	/**
	 * Null when init found no complete key info.
	 */
	public PlayReadyKeyInfo getPlayReadyKeyInfo()
	{
		return playReadyKeyInfo;
	}
	
	/**
	 * Both encryptors stay null until setPlayReadyKeyInfo receives non-null key info.
	 */
	public PlayReadyEncryptor getPlayReadyEncryptorAudio()
	{
		return playReadyEncryptorAudio;
	}

	public PlayReadyEncryptor getPlayReadyEncryptorVideo()
	{
		return playReadyEncryptorVideo;
	}

	/**
	 * Returns -1 until setIndexVideoStartTimecode is called.
	 */
	public long getIndexVideoStartTimecode()
	{
		return indexVideoStartTimecode;
	}
	
	public void setIndexVideoStartTimecode(long startTimecode)
	{
		this.indexVideoStartTimecode  = startTimecode;
	}
	
	public IHTTPStreamerApplicationContext getAppContext()
	{
		return appContext;
	}
	
}
