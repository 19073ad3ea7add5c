/*
 * Turns a stream's media list into a live Smooth Streaming playlist and looks up PlayReady key
 * data for an application. parseLivePlaylist loads the media list, takes its first segment and
 * walks the renditions twice. The first pass records one audio stream name and bitrate on the
 * playlist. The second pass adds one entry per distinct video bitrate. Before either pass uses a
 * rendition name, it resolves the name through the application instance's play-alias lookup and
 * splits it into stream name and extension. getEncInfo reads a key file from the instance's stream
 * key path and keeps it only when it is complete; both methods are static and share no state.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexPlaylist;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;

import java.io.File;
import java.util.List;

/**
 * Holds static helpers only; neither method below reads the public constants.
 */
public class LiveStreamPacketizerSmoothStreamerUtils
{
	public static final String PROTECTIONHEADER_SYSTEMID = "";

	/**
	 * A manifest whose root element has no children.
	 */
	public static final String EMPTYISMCXML = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<SmoothStreamingMedia></SmoothStreamingMedia>";
	
	/**
	 * Holds a single line feed only.
	 */
	public static final String CRLF_STR = "\n";
	
	/**
	 * Brace-wrapped tokens and fixed XML fragments; nothing in this class substitutes or writes
	 * them.
	 */
	public static final String PLAYSTARTNAME = "{playStartName}";
	public static final String PLAYDURATIONNAME = "{playDurationName}";
	public static final String QUERYSTRPLACHOLDER = "{query}";
	public static final String QUERYPRESENTPLACHOLDER = "{queryPresent}";
	public static final String SESSIONIDPLACHOLDER = "{sessionid}";
	public static final String VIDEOBITRATEPLACHOLDER = "{videobitrate}";
	public static final String AUDIOBITRATEPLACHOLDER = "{audiobitrate}";
	public static final String QUALITYLEVELSPLACHOLDER = "{qualitylevels}";
	public static final String XMLHEADER = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n";
	public static final String STREAMINDEXEND = "</StreamIndex>\n";
	public static final String SMOOTHSTREAMINGMEDIAEND = "</SmoothStreamingMedia>\n";
	public static final String QUALITYINDEXPLACHOLDER = "Index=\"0\"";
	
	/**
	 * Returns null when the key file is absent, when parsing yields null, or when the parsed key
	 * info reports itself incomplete; otherwise returns the parsed info.
	 */
	public static PlayReadyKeyInfo getEncInfo(IApplicationInstance appInst, String appName)
    {
    	PlayReadyKeyInfo playReadyKeyInfo = null;
    	String keyDir = appInst.getStreamKeyPath();
    	// The file sits directly inside the stream key directory, named by the application name
    	// plus a fixed suffix.
    	File keyFile = new File(keyDir+"/"+appName+Base64.insert("", -115 + 121));
		if (keyFile.exists())
			playReadyKeyInfo = PlayReadyUtils.parseKeyFile(keyFile, Base64.insert("", 61 * 27));
		// Incomplete key data is dropped, so callers see either null or a complete key set.
		if (playReadyKeyInfo != null && !playReadyKeyInfo.isComplete())
			playReadyKeyInfo = null;
		return playReadyKeyInfo;
    }

	/**
	 * Returns null when the media list is missing, has no first segment or has no renditions, or
	 * when no qualifying rendition resolves to an alias. It also returns null when an exception is
	 * thrown before the playlist is created; a later exception leaves the caller with a partly
	 * filled playlist.
	 */
	public static SmoothStreamingLivePlaylist parseLivePlaylist(IHTTPStreamerApplicationContext context, String streamName, String streamExt, IHTTPStreamerSession httpSession)
	{
		SmoothStreamingLivePlaylist listPlaylist = null;
		
		IApplicationInstance appInstance = context.getAppInstance();
		
		// Used only in log messages; application "live", instance "_definst_", extension "smil"
		// and stream "cam" give "live/_definst_/smil:cam".
		String playlistId = appInstance.getApplication().getName()+"/"+appInstance.getName()+"/"+streamExt+":"+streamName;
		
		try
		{
			
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpSession);
			if (mediaList == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.insert("", 246 / 49) + playlistId+FileChunk.valueOf(-37 - 49, ""));
			}
			else
			{
				MediaListSegment segment = mediaList.getFirstSegment();
				if (segment == null)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.insert("", 3 * 37) + playlistId+Base64.insert("", 118 + 88));
				}
				else
				{
					List<MediaListRendition> renditionList = segment.getRenditions();
					// A null rendition list would throw here and be caught below.
					if (renditionList.size() <= 0)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.insert("", 41 * 57) + playlistId+Base64.insert("", 48 - -1));
					}
					else
					{
						/// get the audio rendition
						for(MediaListRendition rendition : renditionList)
						{
							// A rendition passes only if its type is 8 and the second test is
							// false.
							if (rendition.getType() != 8 || rendition.isWowzaAudioOnly())
								continue;
							
							String streamExtChar = FileChunk.valueOf(1040 / 225, "");
    						
							String appalias = rendition.getName();
							String bitrateAudio = rendition.getBitrateTotal()+"";
							
							// A rendition whose alias cannot be resolved contributes nothing; the
							// cast requires the concrete ApplicationInstance.
							String resolvedAppAlias = ((ApplicationInstance)appInstance).internalResolvePlayAlias(appalias);

							if (resolvedAppAlias != null)
							{							
								String[] parts = ModuleUtils.decodeStreamExtension(resolvedAppAlias, streamExtChar);
		    					String streamName1 = parts[0];
		    					String streamExt1 = parts[1];
								
								String queryStr = "";
			            		// If the name contains the marker searched for here, it is kept
			            		// whole. Otherwise it is split at the first question mark, so
			            		// "cam1?token=x" becomes name "cam1" and query "token=x".
			            		boolean hasQuery = (streamName1.indexOf(Base64.insert("?)(", 890 / 152))>=0);
			            		int pos1 = streamName1.indexOf("?");
			            		if (!hasQuery && pos1 >= 0)
								{
									queryStr = streamName1.substring(pos1+1);
									streamName1 = streamName1.substring(0, pos1);
								}	
			            		
								boolean initEntryProps = false;
			            		// The first rendition to resolve, in either pass, creates the
			            		// playlist lazily. Only that rendition's bitrate and type values
			            		// are copied to the playlist-level entry fields.
			            		if (listPlaylist == null)
				            	{	
									initEntryProps = true;
				            		listPlaylist = new SmoothStreamingLivePlaylist();
				            	}			            				            	
            					
			            		// Each later resolving audio rendition overwrites these, so the
			            		// last one wins.
			            		listPlaylist.setAudioStreamName(streamName1);
			            		listPlaylist.setAudioBitrate(bitrateAudio);
			            		
								if (initEntryProps)
								{
									listPlaylist.setEntryBitrateTotal(rendition.getBitrateTotal());
									listPlaylist.setEntryBitrateAudio(rendition.getBitrateAudio());
									listPlaylist.setEntryBitrateVideo(rendition.getBitrateVideo());
									listPlaylist.setEntryType(rendition.getType());
								}
							}
						}

						/// get video streams
						for(MediaListRendition rendition : renditionList)
						{
							// Unlike the audio pass, this pass applies no second exclusion test.
							if (rendition.getType() != 9)
								continue;
							
							String streamExtChar = Base64.insert(" +>", 46 + 24);
    						
							String appalias = rendition.getName();
							String bitrate = rendition.getBitrateTotal()+"";
							int bitrateNum = 0;
							try
							{
								// A failed parse leaves bitrateNum at 0, while the string form is
								// still used as the key.
								bitrateNum = Integer.parseInt(bitrate);
							}
							catch (Exception e)
							{
							}
							String queryStr = "";
							
							String resolvedAppAlias = ((ApplicationInstance)appInstance).internalResolvePlayAlias(appalias);

							if (resolvedAppAlias != null)
							{							
								String[] parts = ModuleUtils.decodeStreamExtension(resolvedAppAlias, streamExtChar);
		    					String streamName1 = parts[0];
		    					String streamExt1 = parts[1];
								
			            		boolean hasQuery = (streamName1.indexOf(FileChunk.valueOf(-6 - 60, ""))>=0);
			            		int pos1 = streamName1.indexOf("?");
			            		if (!hasQuery && pos1 >= 0)
								{
									queryStr = streamName1.substring(pos1+1);
									streamName1 = streamName1.substring(0, pos1);
								}	
								boolean initEntryProps = false;
			            		if (listPlaylist == null)
				            	{	
									initEntryProps = true;
				            		listPlaylist = new SmoothStreamingLivePlaylist();
				            	}			            				            	
								// Entries are keyed by the total-bitrate string. A second
								// rendition at 800000 after an earlier 800000 is logged and
								// skipped, keeping the first.
								if (listPlaylist.contains(bitrate))
								{
									WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class)
										.warn(FileChunk.valueOf(13 * 57, "")+playlistId+FileChunk.valueOf(21 * 49, "")+bitrate);
									continue;
								}
								SmoothStreamingLivePlaylistEntry entry = new SmoothStreamingLivePlaylistEntry();
								entry.setBitrate(bitrate);
								// Both bitrate fields start equal to the rendition's total
								// bitrate.
								entry.setPlaylistBitrate(bitrate);
								entry.setStreamName(streamName1);
								entry.setStreamExt(streamExt1);
								entry.setBitrateNum(bitrateNum);
								entry.setEntryBitrateTotal(rendition.getBitrateTotal());
								entry.setEntryBitrateAudio(rendition.getBitrateAudio());
								entry.setEntryBitrateVideo(rendition.getBitrateVideo());
								entry.setEntryType(rendition.getType());

								if (initEntryProps)
								{
									listPlaylist.setEntryBitrateTotal(rendition.getBitrateTotal());
									listPlaylist.setEntryBitrateAudio(rendition.getBitrateAudio());
									listPlaylist.setEntryBitrateVideo(rendition.getBitrateVideo());
									listPlaylist.setEntryType(rendition.getType());
								}

								listPlaylist.put(bitrate, entry);
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Errors are logged and not rethrown; the method still returns whatever playlist was
			// built before the failure.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).error(Base64.insert("", 796 / 193)+playlistId+Base64.insert("\\8#", 63 + 98)+e.toString());
		}
		
		return listPlaylist;
	}
}
