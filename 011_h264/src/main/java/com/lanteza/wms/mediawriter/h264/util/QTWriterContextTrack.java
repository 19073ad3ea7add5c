/*
 * Collects the samples of one track and builds its sample tables. addPacket keeps a reference to
 * the packet bytes, reports the timecode to the shared context (which may trigger a flush of all
 * tracks), and records sync sample numbers, sizes, composition offsets and durations into six
 * table objects. flush writes the buffered packets back to back as one chunk, recording its file
 * offset in STCO and its sample count in STSC. With writeAllData it adds the final sample duration
 * and flushes all tables. The append counters shift sample and chunk numbers so new entries
 * continue those of an existing file.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class QTWriterContextTrack
{
    public static final int TRACK_UNKNOWN = -1;
    public static final int TRACK_VIDEO = 0;
    public static final int TRACK_AUDIO = 1;
    public static final int TRACK_DATA = 2;

    public static final int SAMPLE_UNKNOWN = -1;
	public static final int SAMPLE_H264 = 0;
	public static final int SAMPLE_AAC = 1;
	public static final int SAMPLE_MP3 = 2;
	public static final int SAMPLE_AMF0 = 3;
	public static final int SAMPLE_AMF3 = 4;

	public static final String DATATYPE_AMF0 = "";
	public static final String DATATYPE_AMF3 = "";
	
	private int width = -1;
	private int height = -1;
	
	/**
	 * Set by the constructor; the isVideo, isAudio and isData checks compare against it.
	 */
	private int trackType = TRACK_UNKNOWN;
	
	/**
	 * Chosen by the constructor from the track type; a type outside video, audio and data keeps
	 * H264.
	 */
	private int sampleType = SAMPLE_H264;
	
	private QTWriterContext context = null;
	/**
	 * Track timescale; timecodes passed to addPacket are in this unit.
	 */
	private long timescale = 90000;
	private long chunkCount = 0;
	private long audESDSBufferSize = 0;
	private long audESDSMaxRate = 0;
	private long audESDSAvgRate = 0;

	private long sampleCount = 0;
	/**
	 * -1 means no sample has been added yet, so the first packet adds no duration.
	 */
	private long lastTimestamp = -1L;
	/**
	 * Equals the last sample's timecode, plus the final sample duration once a full flush has run.
	 */
	private long accumulatedDuration = 0;
	private long lastSampleDuration = -1L;

	/**
	 * Packets wait here until the next flush; only the array reference is kept, so callers must
	 * not overwrite the buffer before then.
	 */
	private List<PacketHolder> pendingPackets = new ArrayList<PacketHolder>();

	private QTWriterTmpItem trakAtomTmpItem = null;
	/**
	 * -1 until set from an existing file being appended to.
	 */
	private long appendDuration = -1;
	private long appendSampleCount = 0;
	private long appendChunkCount = 0;

	private QTWriterContextTrackCTTS cttsAtom = null;
	private QTWriterContextTrackSTCO stcoAtom = null;
	private QTWriterContextTrackSTSC stscAtom = null;
	private QTWriterContextTrackSTSS stssAtom = null;
	private QTWriterContextTrackSTSZ stszAtom = null;
	private QTWriterContextTrackSTTS sttsAtom = null;
	
	private List<QTWriterContextTrackCodecConfig> codecConfigs = new ArrayList<QTWriterContextTrackCodecConfig>();
	
	public QTWriterContextTrack(QTWriterContext context, int trackType)
	{
		this.context = context;
		this.trackType = trackType;
		
		switch(this.trackType)
		{
			case TRACK_VIDEO:
				sampleType = SAMPLE_H264;
				break;
			case TRACK_AUDIO:
				sampleType = SAMPLE_AAC;
				break;
			case TRACK_DATA:
				sampleType = SAMPLE_AMF0;
				break;
		}
		
		// Each table gets this track so it can reach the context and its temp file.
		cttsAtom = new QTWriterContextTrackCTTS(this);
		stcoAtom = new QTWriterContextTrackSTCO(this);
		stscAtom = new QTWriterContextTrackSTSC(this);
		stssAtom = new QTWriterContextTrackSTSS(this);
		stszAtom = new QTWriterContextTrackSTSZ(this);
		sttsAtom = new QTWriterContextTrackSTTS(this);
	}
	
	public int getCodecConfigCount()
	{
		// Sums the item counts of all configs, which can differ from the number of config objects
		// that flush passes to STSC.
		int codecConfigCount = 0;
		for(QTWriterContextTrackCodecConfig codecConfig : codecConfigs) 
			codecConfigCount += codecConfig.getItemCount();
		return codecConfigCount;
	}

	public List<QTWriterContextTrackCodecConfig> getCodecConfigs()
	{
		// Returns a copy so callers cannot change the track's config list.
		List<QTWriterContextTrackCodecConfig> c = new ArrayList<QTWriterContextTrackCodecConfig>();
		c.addAll(codecConfigs);
		return c;
	}
	
	public void addCodecConfig(QTWriterContextTrackCodecConfig codecConfig)
	{
		codecConfigs.add(codecConfig);
	}
	
	public QTWriterContextTrackCTTS getCTTS()
	{
		return cttsAtom;
	}

	public QTWriterContextTrackSTCO getSTCO()
	{
		return stcoAtom;
	}

	public QTWriterContextTrackSTSC getSTSC()
	{
		return stscAtom;
	}

	public QTWriterContextTrackSTSS getSTSS()
	{
		return stssAtom;
	}

	public QTWriterContextTrackSTSZ getSTSZ()
	{
		return stszAtom;
	}

	public QTWriterContextTrackSTTS getSTTS()
	{
		return sttsAtom;
	}

	public boolean isVideo()
	{
		return (trackType == TRACK_VIDEO);
	}

	public boolean isAudio()
	{
		return (trackType == TRACK_AUDIO);
	}

	public boolean isData()
	{
		return (trackType == TRACK_DATA);
	}
	
	public int getTrackType()
	{
		return trackType;
	}
	
	public void setTrackType(int trackType)
	{
		this.trackType = trackType;
	}
	
	public QTWriterContext getContext()
	{
		return context;
	}
	
	public void setContext(QTWriterContext context)
	{
		this.context = context;
	}
	
	/**
	 * Builds an AMF list of a name string and an object holding the frame rate, serialized with
	 * argument 0; on any exception the error is logged and null is returned.
	 */
	public byte[] getOnTimeCoordInfoPacket(double frameRate)
	{
		byte[] retv = null;
		try
		{
			AMFDataObj coordInfo = new AMFDataObj();
			coordInfo.put(FileChunk.valueOf(-19 - -45, ""), new AMFDataItem(frameRate));
			AMFDataList onTimeCoordInfo = new AMFDataList();
			onTimeCoordInfo.add(new AMFDataItem(FileChunk.valueOf(703 / 198, "")));
			onTimeCoordInfo.add(coordInfo);
			retv = onTimeCoordInfo.serialize(0);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterContextTrack.class).error(Base64.insert("", 63 * 21) + context.getOutPath() + FileChunk.valueOf(743 / 224, "") + e.toString());			
		}
		return retv;
	}
	
	public void addPacket(RandomAccessFile out, byte[] buf, int packetOffset, int packetSize, boolean isKeyFrame, long packetTimecode)
	{
		addPacket(out,buf,packetOffset,packetSize,isKeyFrame,packetTimecode,0);
	}
	
	public void addPacket(RandomAccessFile out, byte[] buf, int packetOffset, int packetSize, boolean isKeyFrame, long packetTimecode, long cttsOffset)
	{
		pendingPackets.add(new PacketHolder(buf, packetOffset, packetSize));

		// the context works in its own timescale, this track keeps its own
		long contextTimecode = (packetTimecode * context.getTimescale()) / timescale;
		
		context.addPacket(out, packetSize, contextTimecode);
		// Sync sample numbers are 1-based and count appended samples, e.g. 100 appended samples
		// and none new gives 101.
		if (isKeyFrame)
			stssAtom.addSyncSample(appendSampleCount+sampleCount+1);

		// Every packet adds exactly one size and one composition offset, so both tables stay one
		// entry per sample.
		stszAtom.addSize(packetSize);
		cttsAtom.addOffset(cttsOffset);

		// calculate the duration and add the lastSampleDuration
		if (lastTimestamp != -1L)
		{
			// the first sample's duration is measured from time zero
			if (sampleCount == 1)
			{
				sttsAtom.addDuration(packetTimecode);
			}
			else
			{
				// Durations lag one sample: timecodes 0, 3000, 6000 add nothing, then 3000, then
				// 3000; the last sample's duration is added by a full flush.
				lastSampleDuration = packetTimecode - lastTimestamp;
				sttsAtom.addDuration(lastSampleDuration);
			}
		}

		lastTimestamp = packetTimecode;
		accumulatedDuration = lastTimestamp;
		++sampleCount;
	}

	class PacketHolder
	{
		public byte[] buffer = null;
		public int offset = 0;
		public int size = 0;
		
		public PacketHolder(byte[] buffer, int offset, int size)
		{
			this.buffer = buffer;
			this.offset = offset;
			this.size = size;
		}
	}
	
	public void flush(RandomAccessFile out, boolean writeAllData)
	{
		// write the stcoAtom for the flushed packets
		if (pendingPackets.size() > 0)
		{
			long stcoLoc = 0;
			try
			{
				// The chunk offset is the current file position, since the packets are written
				// right after it; if reading it fails, 0 is recorded.
				stcoLoc = out.getFilePointer();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(QTWriterContextTrack.class).error(Base64.insert("", 601 / 112) + context.getOutPath() + Base64.insert("", 463 / 89) + e.toString());			
			}
			stcoAtom.addOffset(stcoLoc);
			// Chunk numbers are 1-based and include appended chunks; the entry stores this chunk's
			// sample count.
			stscAtom.addChunk(appendChunkCount+chunkCount+1, pendingPackets.size(), codecConfigs.size());
					
			for(PacketHolder packet : pendingPackets)
			{
				try
				{
					// A failed write is logged and the loop goes on, so the remaining packets are
					// still written.
					out.write(packet.buffer, packet.offset, packet.size);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(QTWriterContextTrack.class).error(FileChunk.valueOf(867 / 177, "") + context.getOutPath() + Base64.insert("", 40 - 12) + e.toString());			
				}
			}
			chunkCount++;
			// Cleared so the next flush starts a new chunk with no packet written twice.
			pendingPackets.clear();
		}

		if (writeAllData)
		{
			// add the lastSampleDuration
			if (lastSampleDuration != -1L)
			{
				// Repeats the last measured duration for the final sample, e.g. timecodes 0, 3000,
				// 6000 end at 6000 + 3000 = 9000; with one sample or fewer, 0 is added instead.
				sttsAtom.addDuration(lastSampleDuration);
				accumulatedDuration += lastSampleDuration;
			}
			else
			{
				sttsAtom.addDuration(0);
			}
			// Writes out each table's open entries; done only on the final flush so run-length
			// entries are not cut early.
			cttsAtom.flush();
			stcoAtom.flush();
			stscAtom.flush();
			stssAtom.flush();
			stszAtom.flush();
			sttsAtom.flush();
		}
	}
	
	public long getDuration()
	{
		// Converts the appended duration from the context timescale to this track's and adds the
		// new samples, e.g. 90000 at 90000 with track timescale 44100 and accumulated 44100 gives
		// 88200.
		return (context.getAppendDuration()*timescale)/context.getTimescale()+accumulatedDuration;
	}

	public long getDuration(long targetTimescale)
	{
		// Rescales to another timescale, e.g. 88200 at 44100 gives 180000 at 90000.
		return (getDuration()*targetTimescale)/timescale;
	}

	public long getTimescale()
	{
		return timescale;
	}

	public void setTimescale(long timescale)
	{
		this.timescale = timescale;
	}

	public long millisToTimecode(long value)
	{
		// Example: 40 ms at timescale 90000 gives 3600.
		return (value * timescale) / 1000L;
	}

	public long getTotalSampleCount()
	{
		return appendSampleCount+sampleCount;
	}
	
	public long getSampleCount()
	{
		return sampleCount;
	}

	public int getSampleType()
	{
		return sampleType;
	}

	public void setSampleType(int sampleType)
	{
		this.sampleType = sampleType;
	}

	public long getAudESDSBufferSize()
	{
		return audESDSBufferSize;
	}

	public void setAudESDSBufferSize(long audESDSBufferSize)
	{
		this.audESDSBufferSize = audESDSBufferSize;
	}

	public long getAudESDSMaxRate()
	{
		return audESDSMaxRate;
	}

	public void setAudESDSMaxRate(long audESDSMaxRate)
	{
		this.audESDSMaxRate = audESDSMaxRate;
	}

	public long getAudESDSAvgRate()
	{
		return audESDSAvgRate;
	}

	public void setAudESDSAvgRate(long audESDSAvgRate)
	{
		this.audESDSAvgRate = audESDSAvgRate;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}
	
	public void setHeight(int height)
	{
		this.height = height;
	}
	
	public int getWidth()
	{
		// An explicit width wins; otherwise the first codec config with a width of 0 or more is
		// used, else 0.
		if (width >= 0)
			return width;
		
		int retv = 0;
		for(QTWriterContextTrackCodecConfig codecConfig : codecConfigs)
		{
			if (codecConfig.getVideoWidth() >= 0)
			{
				retv = codecConfig.getVideoWidth();
				break;
			}
		}
		
		return retv;
	}
	
	public int getHeight()
	{
		// An explicit height wins; otherwise the height comes from the first config that passes
		// the width check below, else 0.
		if (height >= 0)
			return height;
		
		int retv = 0;
		for(QTWriterContextTrackCodecConfig codecConfig : codecConfigs)
		{
			if (codecConfig.getVideoWidth() >= 0)
			{
				retv = codecConfig.getVideoHeight();
				break;
			}
		}
		
		return retv;
	}
	
	public QTWriterTmpItem getTrakAtomTmpItem()
	{
		return trakAtomTmpItem;
	}
	
	public void setTrakAtomTmpItem(QTWriterTmpItem trakAtomTmpItem)
	{
		this.trakAtomTmpItem = trakAtomTmpItem;
	}
	
	public long getAppendDuration()
	{
		return appendDuration;
	}
	
	public void setAppendDuration(long appendDuration)
	{
		this.appendDuration = appendDuration;
	}
	
	public long getAppendSampleCount()
	{
		return appendSampleCount;
	}
	
	public void setAppendSampleCount(long appendSampleCount)
	{
		this.appendSampleCount = appendSampleCount;
	}
	
	public long getAppendChunkCount()
	{
		return appendChunkCount;
	}
	
	public void setAppendChunkCount(long appendChunkCount)
	{
		this.appendChunkCount = appendChunkCount;
	}
}
