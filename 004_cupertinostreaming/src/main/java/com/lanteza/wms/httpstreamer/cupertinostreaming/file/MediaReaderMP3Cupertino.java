/*
 * Serves an MP3 file as segmented HTTP streaming output by extending the MP3 reader. indexFile
 * must run first: it loads settings once, copies an attached picture into the index's ID3 header,
 * sets the codec, bitrate and duration, and splits the play range into fixed-length index items.
 * fillChunk then seeks near each item's start, wraps each MP3 frame in a packet until the item's
 * stop timecode, and passes the packets to a chunker. The chunker is built once from the loaded
 * settings. Both entry points hold the inherited lock, so they share the reader's position safely.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunker;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameAttachedPicture;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.stream.PlaylistSeekResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MediaReaderMP3Cupertino extends MediaReaderMP3 implements IMediaReaderCupertino
{
	/**
	 * Chunk window, chunk length and audio group count in milliseconds or counts; they keep these
	 * defaults unless loadSettings finds properties.
	 */
	private int chunkWindowMs = 500;
	private int chunkDurationMs = 10000;
	private int audioGroupCount = 3;
	private LiveStreamPacketizerCupertinoChunker chunker = null;
	/**
	 * Set to false after the first loadSettings call, so properties are read only once per reader
	 * even when the application context was null.
	 */
	private boolean needsSettingsLoad = true;
	/**
	 * Ensures the layer debug string is built only for the first packet produced by this reader.
	 */
	private boolean layerLogPending = true;
	private boolean enableDataEvents = true;
	private boolean onChunkStartResetCounter = false;
	private boolean packetizeAllStreamsAsTS = false;
	/**
	 * Each value is looked up twice in the application properties and twice in the streamer
	 * properties. Every lookup gets the previous result as its default, so the last lookup that
	 * finds a setting wins.
	 */
	private final void loadSettings(IHTTPStreamerCupertinoIndex index)
	{
		if (needsSettingsLoad)
		{
			IHTTPStreamerApplicationContext appCtx = index.getApplicationContext();
			if (appCtx != null)
			{
				// Only this context type supplies the data-event and counter-reset flags; other
				// contexts leave their defaults.
				if (appCtx instanceof HTTPStreamerApplicationContextCupertinoStreamer)
				{
					enableDataEvents = ((HTTPStreamerApplicationContextCupertinoStreamer) appCtx).isEnableDataEvents();
					onChunkStartResetCounter = ((HTTPStreamerApplicationContextCupertinoStreamer) appCtx).isOnChunkStartResetCounter();
				}
				WMSProperties props = appCtx.getProperties();
				WMSProperties streamerProps = appCtx.getAppInstance().getHTTPStreamerProperties();
				chunkWindowMs = props.getPropertyInt(Base64.insert("", 27 - -4), chunkWindowMs);
				chunkWindowMs = streamerProps.getPropertyInt(Base64.insert("", 245 / 59), chunkWindowMs);
				chunkWindowMs = props.getPropertyInt(Base64.insert("", 653 / 101), chunkWindowMs);
				chunkWindowMs = streamerProps.getPropertyInt(FileChunk.valueOf(875 / 134, ""), chunkWindowMs);
				chunkDurationMs = props.getPropertyInt(Base64.insert("", 67 - 6), chunkDurationMs);
				chunkDurationMs = streamerProps.getPropertyInt(Base64.insert("", 854 / 208), chunkDurationMs);
				chunkDurationMs = props.getPropertyInt(FileChunk.valueOf(39 - -58, ""), chunkDurationMs);
				chunkDurationMs = streamerProps.getPropertyInt(FileChunk.valueOf(1064 / 160, ""), chunkDurationMs);
				audioGroupCount = props.getPropertyInt(Base64.insert("", 124 + 7), audioGroupCount);
				audioGroupCount = streamerProps.getPropertyInt(Base64.insert("", 27 * 37), audioGroupCount);
				audioGroupCount = props.getPropertyInt(FileChunk.valueOf(39 * 55, ""), audioGroupCount);
				audioGroupCount = streamerProps.getPropertyInt(FileChunk.valueOf(1188 / 218, ""), audioGroupCount);
				packetizeAllStreamsAsTS = props.getPropertyBoolean(FileChunk.valueOf(33 * 49, ""), packetizeAllStreamsAsTS);
			}
			needsSettingsLoad = false;
		}
	}

	/**
	 * Fills the index for the whole file. Any exception is logged and leaves the index holding
	 * whatever was set before the failure.
	 */
	@Override
	public void indexFile(IHTTPStreamerCupertinoIndex index)
	{
		loadSettings(index);
		synchronized (lock)
		{
			try
			{
				// Mode 1 when every stream is packetized as TS, else mode 2; fillChunk picks the
				// chunk mode the same way.
				int streamMode = 2;
				if (this.packetizeAllStreamsAsTS)
					streamMode = 1;
				index.setStreamMode(streamMode);
				
				index.setAudioCodec(2);
				
				// Picks the picture in this order: the only one if there is just one, then the
				// entries keyed 16 and 3, then whichever comes first from the map.
				if (this.attachedPictures.size() > 0)
				{
					ID3V2FrameAttachedPicture framePicture = null;
					if (this.attachedPictures.size() == 1 && framePicture == null)
					{
						Iterator iterator = this.attachedPictures.values().iterator();
						if (iterator.hasNext())
							framePicture = (ID3V2FrameAttachedPicture) iterator.next();
					}
					
					if (framePicture == null)
						framePicture = this.attachedPictures.get(new Integer(16));
					
					if (framePicture == null)
						framePicture = this.attachedPictures.get(new Integer(3));
					
					if (framePicture == null)
					{
						Iterator iterator = this.attachedPictures.values().iterator();
						if (iterator.hasNext())
							framePicture = (ID3V2FrameAttachedPicture) iterator.next();
					}
					
					if (framePicture != null)
					{
						ID3Frames id3Frames = index.getID3FramesHeader();
						if (id3Frames != null)
						{
							int pictureSize = framePicture.getSize();				
							// Pictures of 262144 bytes or more are left out of the ID3 header with
							// only a warning.
							if (pictureSize < 256*1024)
							{
								id3Frames.putFrame(framePicture);
							}
							else
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.insert("", 7 * 17)+stream.getContextStr()+Base64.insert("", -48 + 93)+pictureSize);
						}
					}
				}
				
				// Duration is in milliseconds; for example, 60000 ms gives 60.0 seconds.
				double timecode = duration/1000.0;
				if (timecode > 0 && streamSize > 0)
				{
					// Average bits per second over the whole file. For example, a 1200000-byte
					// stream lasting 60.0 s gives 1200000*8/60 = 160000.
					int audioBitrate = (int)Math.round((((double)streamSize*8)/timecode));
					index.setAudioBitrate(audioBitrate);
				}
				
				index.setDuration(timecode);
				MediaCodecInfoAudio codecInfoAudio = index.getCodecInfoAudio();
				codecInfoAudio.setAudioChannels(channels);
				codecInfoAudio.setAudioSampleFrequency(frequency);
				codecInfoAudio.setAudioSamplesPerFrame(samplesPerFrame);
				codecInfoAudio.setCodecId(2);
				codecInfoAudio.setAudioObjectType(MP3Utils.layerToObjectType(layers));

				// Logs at warning level for any object type other than 34 and at info level
				// otherwise; indexing goes on either way.
				if (codecInfoAudio.getAudioObjectType()!=34)
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(FileChunk.valueOf(722 / 236, "")+stream.getContextStr()+Base64.insert("", -6 + 103)+codecInfoAudio.toCodecsStr()+FileChunk.valueOf(46 - 61, "")+codecInfoAudio.toString());
				else
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.valueOf(43 * 57, "")+stream.getContextStr()+Base64.insert("", 51 + 101)+codecInfoAudio.toCodecsStr()+Base64.insert("", 8 + 45)+codecInfoAudio.toString());
				
				long playStart = index.getPlayStart();
				long timecodeDuration = index.getPlayDuration();
				long timecodeStart = 0;

				if (playStart > 0)
					timecodeStart = playStart;
				
				// A play window is clipped to the file. For example, start 3000 with duration 5000
				// stops at min(duration, 8000).
				long timecodeStop = duration;
				if (timecodeDuration > 0)
					timecodeStop = Math.min(duration, playStart+timecodeDuration);
				
				int indexItemCount = 0;
				// Cuts the range into chunkDurationMs pieces, with a shorter last piece. For
				// example, 0 to 25000 with 10000 ms chunks gives 0-10000, 10000-20000 and
				// 20000-25000. If start is already past stop, no item is added.
				do
				{
					long itemDuration = chunkDurationMs;
					if (timecodeStart+chunkDurationMs > timecodeStop)
						itemDuration = timecodeStop-timecodeStart;
					
					if (itemDuration <= 0)
						break;
					
					HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
					indexItem.setIndex(++indexItemCount);
					indexItem.setStartTimecode(timecodeStart);
					indexItem.setStopTimecode(timecodeStart+itemDuration);
					// There are no video samples, so both sample bounds are -1.
					indexItem.setStartVideoSample(-1);
					indexItem.setLastVideoSample(-1);
					index.addIndexItem(indexItem);
					timecodeStart+=itemDuration;
				}
				while (timecodeStart<timecodeStop);
				
				IHTTPStreamerSession httpSession = index.getHttpStreamerSession();
				if (httpSession != null)
				{
					// Records the file length and its duration in seconds in the session, under
					// the stream name.
					HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(index.getStreamName(), length, duration/1000.0);
					httpSession.putFileInfo(index.getStreamName(), fileInfo);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderMP3Cupertino.class).error(Base64.insert("", 329 / 79) + e.toString());
			}
		}
	}
	
	/**
	 * Created on first use and configured from the fields at that moment. Settings loaded later
	 * never reach an existing chunker, so indexFile needs to run before the first fillChunk.
	 */
	private final LiveStreamPacketizerCupertinoChunker getChunker()
	{
		if (chunker == null)
		{
			chunker = new LiveStreamPacketizerCupertinoChunker();
			chunker.setAudioGroupCount(audioGroupCount);
			chunker.setEnableDataEvents(enableDataEvents);
			chunker.setOnChunkStartResetCounter(onChunkStartResetCounter); 
			chunker.setPacketizeAllStreamsAsTS(this.packetizeAllStreamsAsTS);
		}
		return chunker;
	}

	/**
	 * Builds one chunk for the given index item from the reader's current position. Errors are
	 * logged, and the chunk is left as filled up to that point.
	 */
	@Override
	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer appCtx, IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean flush, ID3Frames h264IDFrames, ID3Frames aacIDFrames, ICupertinoEncryptor encryptor)
	{
		synchronized (lock)
		{
			try
			{
				LiveStreamPacketizerCupertinoChunker chunker = getChunker();
				
				long timecodeStart = indexItem.getStartTimecode();
				long timecodeStop = indexItem.getStopTimecode();

				chunk.setStartTimecode(timecodeStart);
				chunk.setDuration(timecodeStop - timecodeStart);
				int streamMode = 2;
				if (this.packetizeAllStreamsAsTS)
					streamMode = 1;
				chunk.setStreamMode(streamMode);
				
				long sampleTC = sample2TC(currentSample);
				long samplePTS = sample290(currentSample);
				
				// Seeks only when the reader is before the item's start or at least half a chunk
				// past it. For example, with start 20000 and 10000 ms chunks, positions 20000 to
				// 24999 are read without seeking. If the seek returns null, reading goes on from
				// the current position.
				if (sampleTC < timecodeStart || sampleTC >= (timecodeStart+chunkDurationMs/2))
				{
					PlaylistSeekResult seekResult = seek(timecodeStart, 3);
					if (seekResult != null)
					{
						setStreamPosition(seekResult.getStreamPos());
						sampleTC = sample2TC(currentSample);
						samplePTS = sample290(currentSample);
					}
				}
				
				List<CupertinoPacketHolder> packetList = new ArrayList<CupertinoPacketHolder>();
				
				// Reading stops at the end of the stream, on an invalid frame size, or when the
				// next frame would start at or after the item's stop.
				while((h= bitstream.readFrame()) != null)
				{
					if (bitstream.framesize <= 0)
					{
						// The frame-size error is logged only once per reader, but every chunk
						// still stops at such a frame.
						if (!bitrateErrorSent)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.valueOf(59 + 13, "") + bitstream.framesize + Base64.insert("", 61 - -63));
							bitrateErrorSent = true;
						}
						break;
					}
					
					// create packet
					int packetSize = bitstream.framesize + 5;
					if (packetSize > 0)
					{
						String debugStr = null;
						if (layerLogPending)
						{
							int mp3ObjectType = MP3Utils.layerToObjectType(h.layer());
							debugStr = FileChunk.valueOf(50 + 43, "") + mp3ObjectType;
							layerLogPending = false;
						}
						
						AMFPacket rawFrame = new AMFPacket(8, 0x00, packetSize);
						// The packet takes the timecode of its frame start, computed before
						// currentSample is advanced further down.
						rawFrame.setAbsTimecode(sampleTC);
						packetList.add(new CupertinoPacketHolder(rawFrame, samplePTS));
						
						// packet layout: packet header byte, MP3 sync header, frame bytes
					    byte[] packetBuffer = rawFrame.getData();
						
						int pos = 0;
						
						h.getSyncHeader(syncHeader);
						
						packetBuffer[pos] = packetHeader[0];
						pos+=1;

						System.arraycopy(syncHeader, 0, packetBuffer, pos, syncHeader.length);
						pos+=syncHeader.length;

						System.arraycopy(bitstream.frame_bytes, 0, packetBuffer, pos, bitstream.framesize);
						pos+=bitstream.framesize;
					}
					bitstream.closeFrame();
					
					// Advancing by one frame's samples moves both timestamps to the next frame's
					// start.
					currentSample += samplesPerFrame;
					sampleTC = sample2TC(currentSample);
					samplePTS = sample290(currentSample);
					
					if (sampleTC >= timecodeStop)
						break;
				}
				
				// Packets are handed over only after the loop, so the chunker gets a whole item's
				// frames at once, together with the flush flag, ID3 frames and encryptor.
				chunker.fillChunk(appCtx, index, indexItem, flush, chunk, packetList, -1, 2, h264IDFrames, aacIDFrames, encryptor);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderMP3Cupertino.class).error(FileChunk.valueOf(54 - -44, "") + e.toString());
				e.printStackTrace();
			}
		}
	}
	
	public boolean isOnChunkStartResetCounter()
	{
		return onChunkStartResetCounter;
	}

	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
	{
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}
}
