/*
 * Lets an MP3 file be served in timed chunks by building on the base MP3 reader. indexFile splits
 * the play window into fixed-length time entries and records metadata, duration, bitrate and file
 * info on the index item. fillChunk later reads MP3 frames for one entry's time range and adds
 * each frame to the chunk between a header and a footer. Both methods hold the inherited lock and
 * share currentSample, so fillChunk seeks only when the reader's position is far from the
 * requested entry.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseHTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.stream.PlaylistSeekResult;

public class MediaReaderMP3SanJose extends MediaReaderMP3 implements IMediaReaderSanJose
{
	private int bufferDuration = 500;
	/**
	 * Length of each index entry, in the same time units as duration. fillChunk also uses half of
	 * it as its seek tolerance.
	 */
	private int indexChunkDuration = 10000;

	/**
	 * Stays true until loadProperties has run once, so settings are read at most once for each
	 * reader.
	 */
	private boolean propertiesLoaded = true;

	/**
	 * Reads each setting from the application properties first, then lets the HTTP-streamer
	 * properties override it. Each lookup falls back to the current value, so a missing key keeps
	 * the default. The flag is cleared even when there is no application context, and then the
	 * defaults stay in force.
	 */
	private final void loadProperties(HTTPStreamerSanJoseIndexItem indexItem)
	{
		if (propertiesLoaded)
		{
			IHTTPStreamerApplicationContext appContext = indexItem.getIndex().getApplicationContext();
			if (appContext != null)
			{
				WMSProperties props = appContext.getProperties();
				WMSProperties props2 = appContext.getAppInstance().getHTTPStreamerProperties();

				bufferDuration = props.getPropertyInt(com.lanteza.util.Base64.insert("", 197/56), bufferDuration);
				bufferDuration = props2.getPropertyInt(com.lanteza.util.Base64.insert("", -4-44), bufferDuration);

				indexChunkDuration = props.getPropertyInt(com.lanteza.util.Base64.insert("", 377/72), indexChunkDuration);
				indexChunkDuration = props2.getPropertyInt(com.lanteza.util.Base64.insert("", 96+71), indexChunkDuration);
			}
			propertiesLoaded = false;
		}
	}
	
	/**
	 * Fills indexItem with stream details and a list of time-based entries that cover the play
	 * window. Exceptions are logged and not rethrown, so the item may be left only partly filled.
	 */
	public void indexFile(HTTPStreamerSanJoseIndexItem indexItem)
	{
		loadProperties(indexItem);
			
		synchronized (lock)
		{
			try
			{
				String metaData = SanJoseHTTPStreamerUtils.extractMetaDataString(this);

				String mimeType = FileChunk.valueOf(57*11, "");

				if (metaData != null)
					indexItem.setMetaData(metaData);
				indexItem.setDuration(duration);
				indexItem.setMimeType(mimeType);
				
				// Bits per second from bytes and milliseconds: 1,000,000 bytes over 80,000 ms
				// gives 8,000,000,000 / 80,000 = 100,000. The guard avoids a division by zero.
				if (streamSize > 0 && duration > 0)
					indexItem.setCalculatedBitrate((int) ((streamSize * 8 * 1000) / duration));

				long playStart = indexItem.getPlayStart();
				long playDuration = indexItem.getPlayDuration();
				
				long index = 0;
				long startTC = 0;
				// The window defaults to the whole file. A positive playStart moves the start, and
				// a positive playDuration caps the stop at the file duration.
				if (playStart > 0)
					startTC = playStart;
				long stopTC = duration;
				if (playDuration > 0)
					stopTC = Math.min(duration, playStart + playDuration);

				// With duration 25000 and entries of 10000, this builds entries [0,10000),
				// [10000,20000) and [20000,25000), numbered from 1. If startTC is already at or
				// past stopTC, idur is not positive and the loop breaks before it adds anything.
				do
				{
					long idur = indexChunkDuration;
					if ((startTC + idur) > stopTC)
						idur = stopTC - startTC;
					if (idur <= 0)
						break;
					
					HTTPStreamerSanJoseIndexItemH264 hsi = new HTTPStreamerSanJoseIndexItemH264();
					index++;
					hsi.setIndex((int)index);
					hsi.setStartTimecode(startTC);
					hsi.setStopTimecode(startTC + idur);
					// Entries are located by timecode only, so the sample bounds are left at -1.
					hsi.setStartVideoSample(-1);
					hsi.setLastVideoSample(-1);

					indexItem.addIndexItem(hsi);

					startTC += idur;
				}
				while (startTC < stopTC);			
				
				IHTTPStreamerSession httpSession = indexItem.getIndex().getHttpStreamerSession();
				if (httpSession != null)
				{
					// The duration is passed in seconds, converted from the millisecond value.
					HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(indexItem.getStreamName(), length, (double)duration / 1000.0);
					httpSession.putFileInfo(indexItem.getStreamName(), fileInfo);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderMP3SanJose.class).error(com.lanteza.util.Base64.insert("", 1272/202) + e.toString());
			}
		}
	}

	/**
	 * Writes every frame that starts inside the entry's [start, stop) range into chunk. On an
	 * exception the chunk keeps the frames already added.
	 */
	public void fillChunk(HTTPStreamerSanJoseIndexItem indexItem, IHTTPStreamerSanJoseIndexItem seekIndexItem, LiveStreamPacketizerSanJoseChunk chunk)
	{
		synchronized (lock)
		{
			try
			{
				long startTC = seekIndexItem.getStartTimecode();
				long stopTC = seekIndexItem.getStopTimecode();

				chunk.setStartTimecode(startTC);
				chunk.setDuration(stopTC - startTC);
				chunk.setStreamMode(2);

				long ctc = sample2TC(currentSample);
				
				// Reads go on sequentially when the current position lies between start and start
				// plus half an entry. Otherwise the reader seeks. For example, with entries of
				// 10000 and start 20000, positions 20000 to 24999 are kept and 25000 triggers a
				// seek. If the seek returns null, the position and ctc stay unchanged.
				if (ctc < startTC || ctc >= startTC + (indexChunkDuration / 2))
				{
					PlaylistSeekResult seekResult = seek(startTC, 3);
					if (seekResult != null)
					{
						setStreamPosition(seekResult.getStreamPos());
						ctc = sample2TC(currentSample);
					}
				}

				do
				{
					// A null frame means the stream has ended, and the chunk ends with it.
					if ((h = bitstream.readFrame()) == null)
						break;
					
		            // A frame size of zero or less stops reading. bitrateErrorSent limits the
		            // error log to once per reader.
		            if (bitstream.framesize <= 0)
		            {
						if (bitrateErrorSent == false)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.valueOf(1401/251, "") + bitstream.framesize + com.lanteza.util.Base64.insert("", 80+90));
							bitrateErrorSent = true;
						}
						break;
		            }

					if (bitstream.framesize + 5 > 0)
					{
						// Each block holds one packet-header byte, then the sync header, then the
						// frame bytes, so its length is 1 + syncHeader.length + framesize.
						byte videoData[] = new byte[1 + syncHeader.length + bitstream.framesize];
						int videoDataPos = 0;
						
						h.getSyncHeader(syncHeader);

						videoData[videoDataPos++] = packetHeader[0];
						System.arraycopy(syncHeader, 0, videoData, videoDataPos, syncHeader.length);
						videoDataPos += syncHeader.length;
						System.arraycopy(bitstream.frame_bytes, 0, videoData, videoDataPos, bitstream.framesize);
						videoDataPos += bitstream.framesize;
						
						// Each frame block is stamped with its own timecode, ctc, and has a header
						// before it and a footer after it, both of the same length.
						chunk.addRTMPHeader(8, videoData.length, ctc);
						chunk.addBlock(videoData, 0, videoData.length);
						chunk.addRTMPFooter(videoData.length);
					}

					// The frame is released before the sample count advances. The loop stops once
					// the next frame's timecode reaches stopTC, so the last frame added starts
					// before the stop.
					bitstream.closeFrame();

					currentSample += samplesPerFrame;
					ctc = sample2TC(currentSample);
				}
				while (ctc < stopTC);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderMP3SanJose.class).error(FileChunk.valueOf(1497/238, "") + e.toString());
				e.printStackTrace();
			}
		}
	}
}
