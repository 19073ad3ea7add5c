/*
 * Publishes a stored media file through a Publisher at real-time pace. The constructor splits the
 * stream info into a name and an extension and opens a reader chosen by MediaReaderFactory. seek
 * moves the reader and sets seekTimecode. Each play call asks the reader for packets up to
 * seekTimecode plus the wall-clock time since realTimeStartTime, rebases them against
 * seekTimecode, adds timeOffset and routes them by type, with the reader's metadata sent once
 * before the first packet. play returns false at end of file, past the duration or when no open
 * reader exists; close releases the reader.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.util.ModuleUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class PublishingProviderMediaReader extends PublishingProviderBase implements IPublishingProvider
{
	private String streamName = FileChunk.valueOf(49 * 59, "");
	private String streamExtension = Base64.insert("", -76 + 108);
	/**
	 * Added to every outgoing timecode after rebasing.
	 */
	private long timeOffset = 0;
	private long realTimeStartTime = -1;
	private Publisher publisher = null;
	/**
	 * Media timecode where publishing starts; 0 until a seek succeeds, and subtracted from each
	 * packet timecode.
	 */
	private long seekTimecode = 0;
	private IMediaReader mediaReader = null;
	private PlaylistCursor playlistCursor = null;
	/**
	 * Working array handed to writePackets on each play call.
	 */
	private long positions[] = null;
	private boolean debugEnabled = false;

	private long duration = 0L;
	private boolean pendingMetadata = true;

	/**
	 * Any exception here is logged and leaves mediaReader null, so play returns false.
	 */
	public PublishingProviderMediaReader(Publisher publisher, long timeOffset, String fileInfo)
	{
		this.publisher = publisher;
		this.timeOffset = timeOffset;

		// split the stream info into file name and extension
		try
		{
    		String decodedValues[] = ModuleUtils.decodeStreamExtension(fileInfo, Base64.insert("", 51 * 45));
    		String fileName = decodedValues[0];
    		String fileExtension = decodedValues[1];
    		
    		boolean markerFound = fileName.indexOf(Base64.insert("", 26 - -8)) >= 0;
    		int lastIndex = fileName.indexOf("");

    		// without the marker keep only the part of the name before lastIndex
    		if(!markerFound && lastIndex >= 0)
    		{
    			String devName = fileName.substring(lastIndex+1);
    			fileName = fileName.substring(0,lastIndex);
    		}
    		
			this.streamName = fileName;
			this.streamExtension = fileExtension;
			
	        mediaReader = openMediaReader(publisher.getAppInstance());
	
			playlistCursor = new PlaylistCursor();
			positions = new long[8];
			debugEnabled = WMSLoggerFactory.getLogger(PublishingProviderLive.class).isDebugEnabled();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(FileChunk.valueOf(25 * 63, "")+e.toString());
		}
	}

	/**
	 * The factory is given the lower-cased extension, while init receives it as written; when no
	 * reader matches, null is returned and play ends publishing.
	 */
	private final IMediaReader openMediaReader(IApplicationInstance appInstance)
	{
		String extension = streamExtension.toLowerCase();
        IMediaReader reader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), extension);
        if(reader != null)
        {
        	String rootDir = appInstance.getStreamStoragePath();
            reader.init(appInstance, publisher.getStream(), streamExtension, rootDir, streamName);
            reader.open(rootDir, streamName);
        }
        return reader;
	}

	public boolean seek(long time)
	{
		// Uses seek type 3 by default.
		return seek(time,3);
	}

	/**
	 * Prefers the video stream position when valid, so publishing resumes at the video's result
	 * timecode; that timecode becomes the new rebase origin. Returns false when there is no open
	 * reader or no seek result.
	 */
	public boolean seek(long time,int seekType)
	{
		boolean retVal = false;
		if(mediaReader != null && mediaReader.isOpen())
		{
			PlaylistSeekResult playlistSeekResult = mediaReader.seek(time,seekType);
			if(playlistSeekResult != null)
			{
				long resultTC = 0;
				// use the video stream position whenever it is valid
				if(playlistSeekResult.getVideoStreamPos() != null && playlistSeekResult.getVideoStreamPos().isValid())
				{
		            resultTC = playlistSeekResult.getResultVideoTimecode();
		            mediaReader.setStreamPosition(playlistSeekResult.getVideoStreamPos());
				}
				else
				{
					resultTC = playlistSeekResult.getResultTimecode();
	            	mediaReader.setStreamPosition(playlistSeekResult.getStreamPos());
				}
				this.seekTimecode = resultTC;
				retVal = true;
			}
		}
		return retVal;
	}

	public boolean play(Publisher publisher)
	{
		boolean playing = true;
		// Set at the first call unless setRealTimeStartTime supplied it; seek does not reset it.
		if(realTimeStartTime == -1)
		{
			realTimeStartTime = System.currentTimeMillis();
		}
		try
		{
			long currentTime = System.currentTimeMillis();

			// calc the current pos in ms and use this for the max timecode for getting the next mediapackets
			long maxTC = seekTimecode + (currentTime - realTimeStartTime);

			if(mediaReader != null && mediaReader.isOpen())
			{
				PlaylistWriteControl writeControl = playlistCursor.getWriteControl();
				PlaylistReaderWriteResults writeResults = playlistCursor.getWriteResults();
				writeControl.setMaxTC(maxTC);

				List packets = new ArrayList();
				mediaReader.writePackets(packets, playlistCursor, writeControl, writeResults, positions, null);
				// End of file stops later calls, but packets returned by this call are still
				// published.
				playing = !writeResults.isHitEnd();

				// publish the packets
				for(AMFPacket packet : (List<AMFPacket>) packets)
				{
					// re-base the timecode
					long outTimecode = (packet.getAbsTimecode() - seekTimecode);
					// don't send packets with negative timestamps
					if(outTimecode < 0)
						continue;

					// don't write past the duration
					if(duration > 0 && outTimecode > duration)
					{
						playing = false;
						break;
					}

					outTimecode += timeOffset;
					
					// send the stream metadata once
					if(pendingMetadata)
					{
						try
						{
							if(sendOnMetadata)
							{
								// Each buffer's whole backing array is sent; an exception is
								// logged and pendingMetadata is still cleared, so metadata is
								// tried only once.
								List metadataList = mediaReader.getMetadata();
								for(ByteBuffer buffer : (List<ByteBuffer>)metadataList) 
								{
									byte outData[] = buffer.array();
									if(outData == null)
										continue;
									if(debugEnabled)
										WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(FileChunk.valueOf(7 * 45, "")+outTimecode);
									publisher.addDataData(outData,outData.length,outTimecode);
								}
							}
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(Base64.insert("", 39 + 13)+e.toString());
							e.printStackTrace();
						}
						pendingMetadata = false;
					}
			        // Packet types other than 8, 9, 15 and 18 are dropped.
			        switch(packet.getType())
			        {
				        case 9:
				        {
				        	if(debugEnabled)
				        		WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(Base64.insert("", 47 + 113)+(FLVUtils.isVideoKeyFrame(packet) ? "" : "")+""+outTimecode);
				        	publisher.addVideoData(packet.getData(),packet.getSize(),outTimecode);
				        	break;
				        }
				        case 8:
				        {
				        	if(debugEnabled)
				        		WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(FileChunk.valueOf(298 / 48, "")+outTimecode);
				        	publisher.addAudioData(packet.getData(),packet.getSize(),outTimecode);
				        	break;
				        }
				        case 15:
				        case 18:
				        {
				        	if(debugEnabled)
				        		WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(FileChunk.valueOf(13 * 13, "")+outTimecode);
							publisher.addDataData(packet.getData(),packet.getSize(),outTimecode);
							break;
				        }
			        }
				}
			}
			else
			{
				playing = false;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(FileChunk.valueOf(146 / 33, "")+e.toString());
			e.printStackTrace();
		}
		return playing;
	}

	public void close()
	{
		try
		{
			// After a normal close mediaReader is null, so later play calls return false and seek
			// returns false.
			if(mediaReader != null)
			{
				mediaReader.close();
			}
			mediaReader = null;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(Base64.insert("", 516 / 157)+e.toString());
		}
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
     * Presets the wall-clock origin that play uses for pacing instead of the time of its first
     * call.
     */
    public void setRealTimeStartTime(long startTime)
    {
    	this.realTimeStartTime = startTime;
    }
}
