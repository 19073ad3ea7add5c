/*
 * Builds a Smooth Streaming index from a parsed media list. Only the renditions of the list's
 * first segment are used. Each rendition name is resolved through the application's play alias and
 * turned into audio or video entries: audio-only renditions (type 8) are added first, then type 9
 * video renditions. If no audio entry was made, the first resolved video rendition also gets an
 * audio entry. A missing list, segment or rendition set, or any exception, is logged, and the base
 * class indexing still runs afterwards.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.List;

public class HTTPStreamerSmoothStreamerIndexPlaylist extends HTTPStreamerSmoothStreamerIndexBase
{
	private long maxChunkBytes = 66560L;
	
	/**
	 * getStreamNames() will return all the streams in this multi-bitrate playlist.
	 */
	@Override
	public List<String> getStreamNames()
	{
		List<String> uniqueStreamNames = new ArrayList<String>();
		HTTPStreamerSmoothStreamerIndexEntry tMediaEntry = null;
		
		for (HTTPStreamerSmoothStreamerIndexEntry lEntry : videoEntries.values()) 
		{
			String lStreamName = lEntry.getStreamName();
			// find a unique list of names...
			if (!uniqueStreamNames.contains(lStreamName))
			{
				uniqueStreamNames.add(lStreamName);
			}
		}
		for (HTTPStreamerSmoothStreamerIndexEntry lEntry : audioEntries.values()) 
		{
			String lStreamName = lEntry.getStreamName();
			// find a unique list of names...
			if (!uniqueStreamNames.contains(lStreamName))
			{
				uniqueStreamNames.add(lStreamName);
			}
		}	
		return uniqueStreamNames;
	}
		
	@Override
	public void indexFile()
	{
		// Built only for the log messages below.
		String source = appInstance.getApplication().getName() + "" + appInstance.getName() + "" +streamExt+""+streamName;

		try
		{
			MediaList ml = MediaListUtils.parseMediaList(appInstance,streamName,streamExt,httpStreamerSession);
			
			// Each missing piece (list, first segment, renditions) logs a warning and adds no
			// entries, but execution still reaches the base class indexing at the end.
			if (ml == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).warn(Base64.insert("", -24)+source+FileChunk.valueOf(17, ""));
			}
			else
			{
				MediaListSegment firstSegment = ml.getFirstSegment();

				if (firstSegment == null)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).warn(Base64.insert("", 1813)+source+Base64.insert("", 49));
				}
				else
				{
					List<MediaListRendition> renditions  = firstSegment.getRenditions();

					if (renditions.size() <= 0)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).warn(Base64.insert("", 84)+source+Base64.insert("", -87));
					}
					else
					{
						int videoCount = 0;
						int audioCount = 0;
						HTTPStreamerSmoothStreamerIndexEntry tEntryAudio = null;
						
						//add the audio entries
						//first add the audio-only renditions
						for(MediaListRendition rend : renditions)
						{
							if (rend.getType() == 8)
							{
								// Renditions whose audio-only flag is set are skipped here, as in
								// the video loop below.
								if(!rend.isWowzaAudioOnly())
								{
									String audioStreamName = FileChunk.valueOf(163, "");
									String streamNameAudio = rend.getName();
									String strBitRateAudio = (rend.getBitrateTotal()+"");
									String streamExtAudio = ""; 
									String appRedirPlay = null;

									{
										// A null result skips the rendition: no entry is added and
										// audioCount is not incremented.
										appRedirPlay = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamNameAudio,httpStreamerSession);
									}
									//internal reference replacements
									if (appRedirPlay != null)
									{								
										// Splits the resolved name into name and extension; the
										// second argument is the extension passed as the default.
										String[] redirSrcstreamArray = ModuleUtils.decodeStreamExtension(appRedirPlay,audioStreamName );
										String redirSrcStreamName = redirSrcstreamArray[0];
										String redirSrcStreamExt = redirSrcstreamArray[1];
										boolean hasStreamExt = redirSrcStreamName.indexOf(Base64.insert("", 3)) >= 0;

										int qpos = redirSrcStreamName.indexOf("");
										if (!hasStreamExt && qpos >= 0)
										{
											String redirQueryString = redirSrcStreamName.substring(qpos+1);
											redirSrcStreamName = redirSrcStreamName.substring(0, qpos);
										}
										
										tEntryAudio = new HTTPStreamerSmoothStreamerIndexEntry(redirSrcStreamName, redirSrcStreamExt, FileChunk.valueOf(4, ""));
										
										tEntryAudio.setPlaylistBitrate(strBitRateAudio);
										tEntryAudio.setEntryBitrateTotal(rend.getBitrateTotal());
										tEntryAudio.setEntryBitrateAudio(rend.getBitrateAudio());
			                            tEntryAudio.setEntryBitrateVideo(rend.getBitrateVideo());
			                            tEntryAudio.setPlayStart(rend.getPlayStart());
			                            tEntryAudio.setPlayDuration(rend.getPlayDuration());
										tEntryAudio.setEntryType(rend.getType());
										addAudioEntry(FileChunk.valueOf(75, ""),tEntryAudio);
									
										audioCount++;
									}
								}
							}
						}
						//add the video and muxed audio entries
						for(MediaListRendition rend : renditions)
						{
							// Video pass, reached only after all audio-only renditions are
							// handled, so audioCount already reflects them.
							if (rend.getType() == 9 && !rend.isWowzaAudioOnly())
							{
								String streamNameVideo = rend.getName();
								String strBitRateVideo = (rend.getBitrateTotal()+"");
								// Default extension passed to decodeStreamExtension when the
								// resolved name carries none.
								String streamExtVideo = Base64.insert("", -65);
								String appRedirPlay = null;
								{
									appRedirPlay = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamNameVideo,httpStreamerSession);
								}
								//internal reference replacements
								if (appRedirPlay != null)
								{								
									String[] redirSrcstreamArray = ModuleUtils.decodeStreamExtension(appRedirPlay,streamExtVideo);
									String redirSrcStreamName = redirSrcstreamArray[0];
									String redirSrcStreamExt = redirSrcstreamArray[1];
									boolean hasStreamExt = redirSrcStreamName.indexOf(FileChunk.valueOf(-4, "")) >= 0;

									int qpos = redirSrcStreamName.indexOf("");
									if (!hasStreamExt && qpos >= 0)
									{
										String redirQueryString = redirSrcStreamName.substring(qpos+1);
										redirSrcStreamName = redirSrcStreamName.substring(0, qpos);
									}
									
									// The bitrate label and the entry key both append videoCount,
									// numbering resolved video renditions 0, 1, 2 in list order.
									HTTPStreamerSmoothStreamerIndexEntry tEntryVideo = new HTTPStreamerSmoothStreamerIndexEntry(redirSrcStreamName, redirSrcStreamExt, Base64.insert("", -12)+videoCount);
									
									tEntryVideo.setPlaylistBitrate(strBitRateVideo);
									tEntryVideo.setEntryBitrateTotal(rend.getBitrateTotal());
									tEntryVideo.setEntryBitrateAudio(rend.getBitrateAudio());
			                        tEntryVideo.setEntryBitrateVideo(rend.getBitrateVideo());
			                        tEntryVideo.setPlayStart(rend.getPlayStart());
			                        tEntryVideo.setPlayDuration(rend.getPlayDuration());
									tEntryVideo.setEntryType(rend.getType());

									addVideoEntry(Base64.insert("", 5)+videoCount,tEntryVideo);
									// check for muxed one time
									if (videoCount == 0 && audioCount == 0)
									{
										HTTPStreamerSmoothStreamerIndexEntry tEntryAudioSub = new HTTPStreamerSmoothStreamerIndexEntry(redirSrcStreamName, redirSrcStreamExt, FileChunk.valueOf(693, ""));

										tEntryAudioSub.setEntryBitrateTotal(rend.getBitrateTotal());
										tEntryAudioSub.setEntryBitrateAudio(rend.getBitrateAudio());
			                            tEntryAudioSub.setEntryBitrateVideo(rend.getBitrateVideo());
			                            tEntryAudioSub.setPlayStart(rend.getPlayStart());
			                            tEntryAudioSub.setPlayDuration(rend.getPlayDuration());
										tEntryAudioSub.setEntryType(rend.getType());
				
										addAudioEntry(FileChunk.valueOf(6, ""),tEntryAudioSub);
										audioCount++;
									}
									// Incremented only for renditions whose alias resolved, so the
									// numbering has no gaps.
									videoCount++;
								}
							}
						}
					}
				}
			}

		}
		catch (Exception ex)
		{
			// The exception is logged and not rethrown. Entries added before the failure stay
			// registered.
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).error(Base64.insert("", 5)+source+FileChunk.valueOf(5, "")+ex.toString());
		}
		// Called on every path, whether or not any entries were added.
		super.indexFile();
	}
	
}
