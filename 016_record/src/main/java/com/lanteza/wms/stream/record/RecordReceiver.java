/*
 * Assembles incoming audio, video and data tag fragments into whole packets and queues each with
 * its time since the previous packet of the same track. flushPackets decides when enough time has
 * built up past flushThreshold, detaches the older queued packets and hands them to a
 * MediaStreamRecordWriter that runs on a single-thread executor, which writes them through an
 * IMediaWriter. Callers feed fragments with addAudioData, addVideoData or addDataData after the
 * matching start call. Batches are handed off only after startPublishing has set publishing.
 * publish() hands off whatever is left, waits for the writer, stores the duration and resets all
 * state for the next recording.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterFactory;
import com.lanteza.wms.stream.live.LiveReceiver;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RecordReceiver
{
	/**
	 * Minimum span in milliseconds of one batch handed to the writer. flushPackets uses the larger
	 * of this and the stream's buffer time, so a buffer time of 8000 gives batches of 8000.
	 */
	public static final int RECORD_CHUNKTIME = 5000;
	
	IMediaStream stream = null;
	
	private ByteBuffer audioBuffer = null;
	private ByteBuffer videoBuffer = null;
	private ByteBuffer dataBuffer = null;
	
	/**
	 * Parallel lists per track: chunk i belongs with timestamp i, and dataTypes runs parallel to
	 * dataChunks. Each list is replaced, not cleared, when a batch is handed off, so the writer
	 * owns the old lists.
	 */
	private List audioChunks = new ArrayList();
	private List videoChunks = new ArrayList();
	private List dataChunks = new ArrayList();

	/**
	 * Each stored value is the packet's tc minus the previous packet's tc on the same track. The
	 * first packet of a track stores its tc unchanged.
	 */
	private List audioTimestamps = new ArrayList();
	private List videoTimestamps = new ArrayList();
	private List dataTimestamps = new ArrayList();
	private List dataTypes = new ArrayList();

	/**
	 * Absolute tc of the previous completed packet per track, or -1 before the first. Deltas are
	 * computed from these values.
	 */
	private long lastAudioTime = -1;
	private long lastVideoTime = -1;
	private long lastDataTime = -1;
	/**
	 * Running sums of the stored deltas, so first is the first tc and last is the newest tc per
	 * track. For tcs 1000, 1040 and 1080, first is 1000 and last is 1080.
	 */
	private long lastVideoTimestamp = -1;
	private long firstVideoTimestamp = -1;
	private long lastAudioTimestamp = -1;
	private long lastDataTimestamp = -1;
	private long firstAudioTimestamp = -1;
	private long firstDataTimestamp = -1;
	
	private int videoPacketCount = 0;
	private int audioPacketCount = 0;
	private int dataPacketCount = 0;

	/**
	 * Start time of the batch now being collected, or -1 until one is chosen. After each hand-off
	 * it moves forward by one chunk time.
	 */
	private long flushThreshold = -1;	
	/**
	 * Earliest first timestamp among the tracks that have packets. It is set at the first
	 * hand-off.
	 */
	private long baseTime = -1;
	private boolean firstFlush = true;
	/**
	 * Whether the first queued timestamp of each track has had timestampOffset subtracted. This
	 * keeps each track from being shifted more than once.
	 */
	private boolean firstAudioAdjusted = false;
	private boolean firstVideoAdjusted = false;
	private boolean firstDataAdjusted = false;
	private long timestampOffset = 0;	
	private long duration = 0;
	
	/**
	 * Single worker that runs the record writer. It is created lazily and dropped after publish.
	 */
	private ThreadPoolExecutor executor = null;
	private MediaStreamRecordWriter recordWriter = null;
	private IMediaWriter mediaWriter = null;
	
	private boolean recording = true;
	private boolean publishing = false;
	private boolean versionFile = false;
	private boolean waitForVideoKeyFrame = false;
	
	/**
	 * Guards the codec ids, which are written by the packet path and can be read from other
	 * threads.
	 */
	private Object lock = new Object();
	private int videoCodecId = -1;
	private int audioCodecId = -1;

	public RecordReceiver(IMediaStream stream)
	{
		this.stream = stream;
	}
	
	/**
	 * A pool with one core thread, one max thread and an unbounded queue, so submitted writer runs
	 * execute one at a time in order.
	 */
	private final ThreadPoolExecutor getExecutor()
	{
		if (executor == null)
			executor = new ThreadPoolExecutor(1, 1, 3000, TimeUnit.MILLISECONDS, new LinkedBlockingQueue());
		
		return executor;
	}
	
	/**
	 * shutdown lets already queued work finish. The field is cleared even if shutdown throws, so
	 * the next recording builds a new pool.
	 */
	private final void shutdownExecutor()
	{
		if (executor != null)
		{
			try
			{
				executor.shutdown();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.insert("", 56 + 73) + e.toString());
			}
		}

		executor = null;
	}
	
	/**
	 * Picks the writer registered on the vhost for the stream's lowercased extension. versionFile
	 * and waitForVideoKeyFrame are copied only here, so they must be set before the first packet
	 * arrives.
	 */
	private final IMediaWriter createMediaWriter(IMediaStream stream)
	{
		String ext = stream.getExt().toLowerCase();
		IMediaWriter mediaWriter = MediaWriterFactory.getInstance(stream.getStreams().getVHost().getMediaWriters(), ext, stream); 
		mediaWriter.setVersionFile(versionFile);
		mediaWriter.setWaitForVideoKeyFrame(waitForVideoKeyFrame);
		
		return mediaWriter;
	}
	
	public void init()
	{
		recording = true;
	}
	
	/**
	 * publish leaves recording false. Restarting after that clears all queued state before new
	 * packets are accepted.
	 */
	public void startPublishing()
	{
		if (!recording)
			resetRecord();
		
		recording = true;
		publishing = true;
	}
	
	public void stopPublishing()
	{
	}
	
	/**
	 * Clears queues, counters and timing state. It does not touch partial tag buffers, codec ids
	 * or duration.
	 */
	public void resetRecord()
	{
		audioChunks = new ArrayList();
		videoChunks = new ArrayList();
		dataChunks = new ArrayList();

		audioTimestamps = new ArrayList();
		videoTimestamps = new ArrayList();
		dataTimestamps = new ArrayList();
		dataTypes = new ArrayList();

		lastAudioTime = -1;
		lastVideoTime = -1;
		lastDataTime = -1;
		lastVideoTimestamp = -1;
		firstVideoTimestamp = -1;
		lastAudioTimestamp = -1;
		lastDataTimestamp = -1;
		firstAudioTimestamp = -1;
		firstDataTimestamp = -1;
		
		videoPacketCount = 0;
		audioPacketCount = 0;
		dataPacketCount = 0;

		flushThreshold = -1;	
		baseTime = -1;
		firstFlush = true;
		firstAudioAdjusted = false;
		firstVideoAdjusted = false;
		firstDataAdjusted = false;
		timestampOffset = 0;
		
		mediaWriter = null;
		recordWriter = null;
	}
	
	/**
	 * Does nothing while a media writer exists. If creation throws, both writers stay null, so the
	 * next packet tries again and flushPackets skips the hand-off meanwhile.
	 */
	private final void ensureRecordWriter()
	{
		if (mediaWriter != null)
			return;
		
		// create the media writer and the record writer that feeds it
		try
		{
			mediaWriter = createMediaWriter(stream);
			recordWriter = new MediaStreamRecordWriter(stream, mediaWriter);
			
			duration = 0;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.insert("", 59 * 23) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * A buffer still present here means the previous tag never reached its full size. It is
	 * discarded with a warning so the new tag starts clean.
	 */
	public void startVideoPacket()
	{
		if (videoBuffer != null)
		{
			WMSLoggerFactory.getLogger(null).warn(FileChunk.valueOf(15 - 13, ""));
			videoBuffer = null;
		}
	}
	
	/**
	 * The buffer is sized to tagSize on the first fragment, and later fragments append to it. The
	 * tag is complete only when position equals tagSize. Writing past that capacity throws
	 * BufferOverflowException, which the catch below logs.
	 */
	public void addVideoData(byte[] videoData, int offset, int size, int tagSize, long tc)
	{
		ensureRecordWriter();

		try
		{
			if (videoBuffer == null)
				videoBuffer = ByteBuffer.allocate(tagSize);
			
			videoBuffer.put(videoData, offset, size);
			
			if (videoBuffer.position() == tagSize)
			{
				if (tagSize > 0)
				{
					// The codec id is the low four bits of the first tag byte, so a first byte of
					// 0x17 gives 7.
					int packetHeader = (int)videoBuffer.get(0);
					int videoCodecId = packetHeader & 0x0F;
					
					synchronized(lock)
					{
						this.videoCodecId = videoCodecId;
					}
				}
				finishVideoPacket(tc);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.insert("", 54 - -30) + e.toString());
			e.printStackTrace();
		}
	}

	public void startDataPacket()
	{
		if (dataBuffer != null)
		{
			WMSLoggerFactory.getLogger(null).warn(FileChunk.valueOf(-47 - 5, ""));
			dataBuffer = null;
		}
	}

	/**
	 * Works like addVideoData, but a completed tag is parsed as an AMF list first to pull out
	 * stream metadata.
	 */
	public void addDataData(byte[] dataData, int offset, int size, int tagSize, long tc)
	{
		ensureRecordWriter();

		try
		{
			if (dataBuffer == null)
				dataBuffer = ByteBuffer.allocate(tagSize);
			
			dataBuffer.put(dataData, offset, size);
			
			if (dataBuffer.position() == tagSize)
			{
				boolean hasMetaData = true;
				
				try
				{
					// The backing array is read directly. Because the buffer was allocated at
					// exactly tagSize, it holds only this tag.
					dataBuffer.flip();
					byte[] dataArray = dataBuffer.array();
					if (dataArray != null && dataArray.length > 0)
					{
						int offsetx = 0;
						// A leading zero byte is skipped before AMF parsing.
						if (dataArray[0] == 0)
							offsetx++;						
						
						AMFDataList list = new AMFDataList(dataArray, offsetx, dataArray.length - offsetx);
						
						// The tag is handled as metadata only if it has at least three values and
						// the first two are AMF strings (type 2).
						if (list.size() >= 3 
							&& list.get(0).getType() == 2 
							&& list.get(1).getType() == 2
						)
						{
							String dataType = list.getString(0);
							String dataAction = list.getString(1);
							
							// When both strings match the expected pair, the third value is copied
							// key by key into the media writer. It may be an object (type 3) or a
							// mixed array (type 8). The packet itself is then not queued.
							if (dataType.equals(FileChunk.valueOf(3 * 25, "")))
							{
								if (dataAction.equals(Base64.insert("", 97 + 53)))
								{
									hasMetaData = false;
									
									if (list.get(2).getType() == 3)
									{
										AMFDataObj metaDataObj = (AMFDataObj)list.get(2);
										List keys = metaDataObj.getKeys();
										for (Iterator key = keys.iterator(); key.hasNext();)
										{
											String k = (String)key.next();
											AMFData metaData = metaDataObj.get(k);
											if (mediaWriter != null)									
												mediaWriter.putMetaData(k, metaData);
										}
									}
									else if (list.get(2).getType() == 8)
									{
										AMFDataMixedArray metaDataArray = (AMFDataMixedArray)list.get(2);
										List keys = metaDataArray.getKeys();
										for (Iterator key = keys.iterator(); key.hasNext();)
										{
											String k = (String)key.next();
											AMFData metaData = metaDataArray.get(k);
											if (mediaWriter != null) 											
												mediaWriter.putMetaData(k, metaData);
										}
									}
								}
							}
						}						
					}
				}
				catch (Exception e)
				{
					// A parse failure only warns. hasMetaData stays true, so the tag is still
					// queued as ordinary data.
					WMSLoggerFactory.getLogger(LiveReceiver.class).warn(Base64.insert("", 23 + 101) + e.toString());
				}

				if (!hasMetaData)
					dataBuffer = null;	// Don't write metadata packets in the source flv
				else
					finishDataPacket(tc, stream.getDataType());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(FileChunk.valueOf(458 / 67, "") + e.toString());
			e.printStackTrace();
		}
	}

	public void startAudioPacket()
	{
		if (audioBuffer != null)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.insert("", -11 - 2));
			audioBuffer = null;
		}
	}
	
	public void addAudioData(byte[] audioData, int offset, int size, int tagSize, long tc)
	{
		ensureRecordWriter();

		try
		{
			if (audioBuffer == null)
				audioBuffer = ByteBuffer.allocate(tagSize);
			// A zero-size fragment is allowed, so a zero-length tag completes with nothing written
			// into it.
			if (size > 0)
				audioBuffer.put(audioData, offset, size);
			
			if (audioBuffer.position() == tagSize)
			{
				if (tagSize > 0)
				{
					int packetHeader = (int)audioBuffer.get(0);
					// The audio codec id is the high four bits of the first byte, so 0xAF gives
					// 10.
					int audioCodecId = (packetHeader >> 4) & 0x0F;
					
					synchronized(lock)
					{
						this.audioCodecId = audioCodecId;
					}
				}
				finishAudioPacket(tc);			
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.insert("", 13 - 26) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * A first tc of 2000 followed by 2033 stores 2000 and then 33. lastVideoTime advances even
	 * when not recording, so the deltas stay continuous. The rewind lets the writer read from byte
	 * 0. The list then owns the buffer, and the field is cleared so the next fragment allocates a
	 * new one.
	 */
	private final void finishVideoPacket(long tc)
	{
		boolean isFirst = lastVideoTime == -1;
		long t = (lastVideoTime == -1) ? 0 : (tc - lastVideoTime);
		long deltaTc = isFirst ? tc : t;
		lastVideoTime = tc;

		if (recording)
		{
			videoBuffer.rewind();
			videoChunks.add(videoBuffer);
			videoTimestamps.add(new Long(deltaTc));
			flushPackets(-1, deltaTc, -1);
		}
		videoBuffer = null;
	}

	/**
	 * Same delta scheme as video, plus the stream's current data type kept alongside each chunk.
	 */
	private final void finishDataPacket(long tc, int dataType)
	{
		boolean isFirst = lastDataTime == -1;
		long t = (lastDataTime == -1) ? 0 : (tc - lastDataTime);
		long deltaTc = isFirst ? tc : t;
		lastDataTime = tc;

		if (recording)
		{
			dataBuffer.rewind();
			dataChunks.add(dataBuffer);
			dataTimestamps.add(new Long(deltaTc));
			dataTypes.add(new Integer(dataType));
			flushPackets(-1, -1, deltaTc);
		}
		dataBuffer = null;
	}

	private final void finishAudioPacket(long tc)
	{
		boolean isFirst = lastAudioTime == -1;
		long t = (lastAudioTime == -1) ? 0 : (tc - lastAudioTime);
		long deltaTc = isFirst ? tc : t;
		lastAudioTime = tc;
		
		if (recording)
		{
			audioBuffer.rewind();
			audioChunks.add(audioBuffer);
			audioTimestamps.add(new Long(deltaTc));
			flushPackets(deltaTc, -1, -1);
		}
		audioBuffer = null;
	}
	
	/**
	 * Callers pass -1 for the two tracks that did not receive the packet, and the non-negative
	 * delta selects the track whose counters to update.
	 */
	private final void flushPackets(long deltaAudioTc, long deltaVideoTc, long deltaDataTc)
	{
		ensureRecordWriter();

		int recordChunkTime = Math.max(RECORD_CHUNKTIME, stream.getBufferTime());

		if (deltaVideoTc >= 0)
		{
			videoPacketCount++;
			if (firstVideoTimestamp == -1)
			{
				firstVideoTimestamp = deltaVideoTc;
				lastVideoTimestamp = deltaVideoTc;
			}
			else
				lastVideoTimestamp += deltaVideoTc;

		}
		else if (deltaAudioTc >= 0)
		{
			audioPacketCount++;
			if (firstAudioTimestamp == -1)
			{
				firstAudioTimestamp = deltaAudioTc;
				lastAudioTimestamp = deltaAudioTc;
			}
			else
				lastAudioTimestamp += deltaAudioTc;
		}
		else if (deltaDataTc >= 0)
		{
			dataPacketCount++;
			if (firstDataTimestamp == -1)
			{
				firstDataTimestamp = deltaDataTc;
				lastDataTimestamp = deltaDataTc;
			}
			else
				lastDataTimestamp += deltaDataTc;
		}
		
		// Once every track has packets, the batch starts at the earliest first timestamp of the
		// three.
		if (flushThreshold == -1 && videoPacketCount > 0 && (audioPacketCount > 0 && dataPacketCount > 0))
			flushThreshold = Math.min(Math.min(firstVideoTimestamp, firstAudioTimestamp), firstDataTimestamp);

		// Otherwise a start is chosen once a single track spans more than one chunk time, checking
		// audio, then video, then data. With audio first at 0, a chunk time of 5000 and audio last
		// at 5020, the start becomes 0.
		if (flushThreshold == -1)
		{
			if (audioPacketCount > 0)
			{
				if (lastAudioTimestamp > firstAudioTimestamp + recordChunkTime)
					flushThreshold = firstAudioTimestamp;
			}
			else if (videoPacketCount > 0)
			{
				if (lastVideoTimestamp > firstVideoTimestamp + recordChunkTime)
					flushThreshold = firstVideoTimestamp;
			}
			else if (dataPacketCount > 0)
			{
				if (lastDataTimestamp > firstDataTimestamp + recordChunkTime)
					flushThreshold = firstDataTimestamp;
			}
		}

		if (publishing && flushThreshold >= 0)
		{
			long lastTime = 0;

			// A track with no packets counts as Long.MAX_VALUE so it cannot hold back the minimum.
			// Only audio and video decide the write.
			long videoTime = ((videoPacketCount > 0) ? lastVideoTimestamp : Long.MAX_VALUE);
			long audioTime = ((audioPacketCount > 0) ? lastAudioTimestamp : Long.MAX_VALUE);
			long dataTime = ((dataPacketCount > 0) ? lastDataTimestamp : Long.MAX_VALUE);
			
			lastTime = Math.min(videoTime, audioTime);
			// A batch is written once the slower of audio and video reaches the end of the chunk.
			// With start 0, chunk time 5000, video at 5040 and audio at 4990, nothing is written
			// yet.
			boolean write = lastTime >= (flushThreshold + recordChunkTime);

			if (write)
			{
				int aCount = audioTimestamps.size();
				int vCount = videoTimestamps.size();
				int dCount = dataTimestamps.size();
	
				// On the first hand-off, the FLVUtils result is kept as timestampOffset. Tracks
				// that already have queued packets are marked adjusted.
				if (firstFlush)
				{
					baseTime = Math.min(((videoPacketCount > 0) ? firstVideoTimestamp:Long.MAX_VALUE), Math.min(((audioPacketCount > 0) ? firstAudioTimestamp:Long.MAX_VALUE), ((dataPacketCount > 0) ? firstDataTimestamp:Long.MAX_VALUE)));
					timestampOffset = FLVUtils.adjustFirstPacketTCs(audioTimestamps, videoTimestamps, dataTimestamps);
					firstAudioAdjusted = (aCount > 0);
					firstVideoAdjusted = (vCount > 0);
					firstDataAdjusted = (dCount > 0);
				}
				
				// A track whose first packet arrives after the first hand-off has timestampOffset
				// subtracted from its first queued value once.
				if (!firstAudioAdjusted && aCount > 0)
				{
					Long aTc = (Long)audioTimestamps.get(0);
					aTc = new Long(aTc.longValue() - timestampOffset);
					audioTimestamps.set(0, aTc);
					firstAudioAdjusted = true;
				}
				if (!firstVideoAdjusted && vCount > 0)
				{
					Long vTc = (Long)videoTimestamps.get(0);
					vTc = new Long(vTc.longValue() - timestampOffset);
					videoTimestamps.set(0, vTc);
					firstVideoAdjusted = true;
				}
				if (!firstDataAdjusted && dCount > 0)
				{
					Long dTc = (Long)dataTimestamps.get(0);
					dTc = new Long(dTc.longValue() - timestampOffset);
					dataTimestamps.set(0, dTc);
					firstDataAdjusted = true;
				}

				// The queues are swapped for new lists. Packets at or past the chunk end are then
				// moved back from the old lists into the new ones.
				List oldAudioChunks = audioChunks;
				List oldVideoChunks = videoChunks;
				List oldDataChunks = dataChunks;
	
				List oldAudioTimestamps = audioTimestamps;
				List oldVideoTimestamps = videoTimestamps;
				List oldDataTimestamps = dataTimestamps;
				
				List oldDataTypes = dataTypes;
				
				audioChunks = new ArrayList();
				videoChunks = new ArrayList();
				dataChunks = new ArrayList();
	
				audioTimestamps = new ArrayList();
				videoTimestamps = new ArrayList();
				dataTimestamps = new ArrayList();
				
				dataTypes = new ArrayList();
				
				ListIterator aTs = null;
				ListIterator vTs = null;
				ListIterator dTs = null;
				ListIterator dType = null;				

				ListIterator aIt = null;
				ListIterator vIt = null;
				ListIterator dIt = null;
				
				// Walks backward from the newest packet and compares baseTime plus the stored
				// value with the chunk end. Matching packets are inserted at index 0 of the new
				// lists to keep their order, and the loop stops at the first packet before the
				// end.
				aTs = oldAudioTimestamps.listIterator(oldAudioTimestamps.size());
				aIt = oldAudioChunks.listIterator(oldAudioChunks.size());
				while (aTs.hasPrevious() && aIt.hasPrevious())
				{
					Long aTc = (Long)aTs.previous();
					Object aChunk = aIt.previous();
					if (baseTime + aTc.longValue() < (flushThreshold + recordChunkTime))
						break;
	
					audioTimestamps.add(0, aTc);					
					audioChunks.add(0, aChunk);
					aTs.remove();
					aIt.remove();
				}
				
				vTs = oldVideoTimestamps.listIterator(oldVideoTimestamps.size());
				vIt = oldVideoChunks.listIterator(oldVideoChunks.size());
				while (vTs.hasPrevious() && vIt.hasPrevious())
				{
					Long vTc = (Long)vTs.previous();
					Object vChunk = vIt.previous();
					if (baseTime + vTc.longValue() < (flushThreshold + recordChunkTime))
						break;
	
					videoTimestamps.add(0, vTc);					
					videoChunks.add(0, vChunk);
					vTs.remove();
					vIt.remove();
				}

				dTs = oldDataTimestamps.listIterator(oldDataTimestamps.size());
				dType = oldDataTypes.listIterator(oldDataTypes.size());
				dIt = oldDataChunks.listIterator(oldDataChunks.size());
				while (dTs.hasPrevious() && dIt.hasPrevious() && dType.hasPrevious())
				{
					Long dTc = (Long)dTs.previous();
					Object dTypeObj = dType.previous();
					Object dChunk = dIt.previous();
					if (baseTime + dTc.longValue() < (flushThreshold + recordChunkTime))
						break;
	
					dataTimestamps.add(0, dTc);
					dataTypes.add(0, dTypeObj);
					dataChunks.add(0, dChunk);
					dTs.remove();
					dIt.remove();
				}

				// Under the writer's monitor, the old lists are appended as a non-final batch. The
				// writer is submitted to the executor only when it is not already running.
				if (recordWriter != null)
				{
					synchronized(recordWriter)
					{
						recordWriter.add(oldAudioChunks, oldVideoChunks, oldDataChunks, oldAudioTimestamps, oldVideoTimestamps, oldDataTimestamps, oldDataTypes, firstFlush, false);
						if (!recordWriter.isRunning())
						{
							recordWriter.setRunning(true);
							getExecutor().execute(recordWriter);
						}
					}
				}

				// The next batch starts where this one ended, so a start of 0 becomes 5000.
				firstFlush = false;
				flushThreshold = flushThreshold + recordChunkTime;
			}
		}
	}
	
	/**
	 * Subtracts the bytes already buffered for the current audio tag. For example, 400 missing
	 * with 150 buffered returns 250.
	 */
	public int getAudioMissing(int missing)
	{
		if (audioBuffer != null)
			missing -= audioBuffer.position();

		return missing;
	}
	
	public int getVideoMissing(int missing)
	{
		if (videoBuffer != null)
			missing -= videoBuffer.position();

		return missing;
	}
	
	public int getDataMissing(int missing)
	{
		if (dataBuffer != null)
			missing -= dataBuffer.position();

		return missing;
	}
	
	/**
	 * Final hand-off: queued packets go to the writer with the last flag true. The thread then
	 * waits on the writer's monitor while it is running, shuts down the executor and copies the
	 * writer's duration. The finally block always stops recording and resets state, even after an
	 * error.
	 */
	public void publish()
	{
		try
		{
			if (recording && (videoPacketCount + audioPacketCount + dataPacketCount) > 0)
			{
				ensureRecordWriter();

				if (recordWriter != null)
				{
					synchronized(recordWriter)
					{
						int aCount = audioTimestamps.size();
						int vCount = videoTimestamps.size();
						int dCount = dataTimestamps.size();
	
						// Applies the same first-timestamp adjustment as flushPackets when no
						// batch was handed off during the recording.
						if (firstFlush && (aCount + vCount + dCount) > 0)
						{
							baseTime = Math.min(((videoPacketCount > 0) ? firstVideoTimestamp:Long.MAX_VALUE), Math.min(((audioPacketCount > 0) ? firstAudioTimestamp:Long.MAX_VALUE), ((dataPacketCount > 0) ? firstDataTimestamp:Long.MAX_VALUE)));
							timestampOffset = FLVUtils.adjustFirstPacketTCs(audioTimestamps, videoTimestamps, dataTimestamps);
							firstAudioAdjusted = (aCount > 0);
							firstVideoAdjusted = (vCount > 0);
							firstDataAdjusted = (dCount > 0);
						}
						
						if (!firstAudioAdjusted && aCount > 0)
						{
							Long aTc = (Long)audioTimestamps.get(0);
							aTc = new Long(aTc.longValue() - timestampOffset);
							audioTimestamps.set(0, aTc);
							firstAudioAdjusted = true;
						}
						if (!firstVideoAdjusted && vCount > 0)
						{
							Long vTc = (Long)videoTimestamps.get(0);
							vTc = new Long(vTc.longValue() - timestampOffset);
							videoTimestamps.set(0, vTc);
							firstVideoAdjusted = true;
						}
						if (!firstDataAdjusted && dCount > 0)
						{
							Long dTc = (Long)dataTimestamps.get(0);
							dTc = new Long(dTc.longValue() - timestampOffset);
							dataTimestamps.set(0, dTc);
							firstDataAdjusted = true;
						}

						this.recordWriter.add(audioChunks, videoChunks, dataChunks, audioTimestamps, videoTimestamps, dataTimestamps, dataTypes, firstFlush, true);
						if (!recordWriter.isRunning())
						{
							recordWriter.setRunning(true);
							getExecutor().execute(recordWriter);
						}
					}
				
					// wait() releases the monitor and returns only when another thread notifies on
					// the writer.
					synchronized(recordWriter)
					{
						if (recordWriter.isRunning())
							recordWriter.wait();
					}
					
					shutdownExecutor();
					duration = recordWriter.getDuration();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.insert("", 19 * 3) + e.toString());
			e.printStackTrace();
		}
		finally
		{
			recording = false;
			publishing = false;
			
			resetRecord();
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
	 * If the global log action equals one expected value, it publishes the stream file's path, the
	 * last part of that path, the file size (0 if the file is absent) and the duration in seconds.
	 * For any other action, only size and duration are published, both as zero.
	 */
	public void updateLoggingValues()
	{
		String streamLogAction = (String)WMSLoggerFactory.getGlobalLogValue(FileChunk.valueOf(12 + 25, ""));
		if (streamLogAction != null)
		{
			if (streamLogAction.equals(FileChunk.valueOf(1337 / 205, "")))
			{
				File fos = stream.getStreamFileForRead();
				String streamLogName = fos.getPath();
				WMSLoggerFactory.putGlobalLogValue(FileChunk.valueOf(652 / 138, ""), streamLogName);
				// split takes a regular expression. An empty last part is not published.
				String[] streamLogNameParts = streamLogName.split(FileChunk.valueOf(24 + 5, ""));
				String streamLogNameEx="";
				if(streamLogNameParts.length>0)
				{
					streamLogNameEx = streamLogNameParts[streamLogNameParts.length - 1];
				}
				if(streamLogNameEx.length()>0)
					WMSLoggerFactory.putGlobalLogValue(FileChunk.valueOf(571 / 183, ""), streamLogNameEx);
				WMSLoggerFactory.putGlobalLogValue(FileChunk.valueOf(43 * 47, ""), new Long(fos.exists()?fos.length():0L));
				WMSLoggerFactory.putGlobalLogValue(FileChunk.valueOf(63 + 63, ""), new Double(((double)this.duration)/1000.0));
			}
			else
			{
				WMSLoggerFactory.putGlobalLogValue(Base64.insert("", -62 - -3), new Long(0L));
				WMSLoggerFactory.putGlobalLogValue(FileChunk.valueOf(35 * 57, ""), new Double(0));		
			}
		}
	}
	
	/**
	 * Duration is kept in milliseconds, so 12500 gives 12.5.
	 */
	public double length()
	{
		// In seconds
		return (((double)this.duration)/1000.0);
	}
	
	/**
	 * Returns 0 when there is no file or it does not exist yet.
	 */
	public long size()
	{
		File fos = stream.getStreamFileForRead();
		long length = 0L;
		if(fos != null)
			length = (fos.exists()?fos.length():0L);
		return length;
	}

	public boolean isVersionFile()
	{
		return versionFile;
	}

	public void setVersionFile(boolean versionFile)
	{
		this.versionFile = versionFile;
	}

	public boolean isWaitForVideoKeyFrame()
	{
		return waitForVideoKeyFrame;
	}

	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame)
	{
		this.waitForVideoKeyFrame = waitForVideoKeyFrame;
	}
	
	/**
	 * Returns -1 until a completed tag has set the codec id.
	 */
	public int getVideoCodecId()
	{
		synchronized(lock)
		{
			return videoCodecId;
		}
	}

	public int getAudioCodecId()
	{
		synchronized(lock)
		{
			return audioCodecId;
		}
	}

	public void setVideoCodecId(int videoCodecId)
	{
		synchronized(lock)
		{
			this.videoCodecId = videoCodecId;
		}
	}
	
	public void setAudioCodecId(int audioCodecId)
	{
		synchronized(lock)
		{
			this.audioCodecId = audioCodecId;
		}
	}
}
