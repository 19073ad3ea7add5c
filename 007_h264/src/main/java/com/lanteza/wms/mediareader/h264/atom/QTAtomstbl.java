/*
 * Holds a track's sample tables as fast int and long buffers, set by a parser or by
 * QTFragmentTrakData.fillSampleTables and read back by QTMediaCursor. It also collects data for
 * each sample description: type names, avcC and esds records kept in description order, and timed
 * text data, together with video and audio properties. The isValid*Format checks combine these:
 * each needs the core tables, and then video needs an avcC, audio a sample rate and data a
 * description type.
 */
package com.lanteza.wms.mediareader.h264.atom;

import java.util.ArrayList;
import java.util.List;

import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;
import com.lanteza.wms.drm.playready.PlayReadyTrackInfo;

/**
 * The sample table atom (stbl) of a track (ISO/IEC 14496-12 8.5): the sample tables that H264Cursor walks (stts, stss,
 * stsc, stsz, stco/co64, ctts) and what the sample descriptions (stsd) tell.
 */
public class QTAtomstbl extends QTAtom
{
	private IFastIntBuffer timeToSample = null;		// stts: sample count, sample delta
	private IFastLongBuffer syncSamples = null;		// stss: sample number (1 based)
	private IFastIntBuffer sampleToChunk = null;	// stsc: first chunk (1 based), samples per chunk, sample description index
	/**
	 * When positive, every sample has this size and QTMediaCursor does not look at sampleSizes.
	 */
	private int sampleSize = 0;						// stsz: size of every sample when not 0
	private IFastIntBuffer sampleSizes = null;		// stsz: size of each sample
	private IFastLongBuffer chunkOffsets = null;	// stco/co64: file offset of each chunk
	private IFastIntBuffer cttsValues = null;		// ctts: sample count, composition offset

	/**
	 * One entry per sample description type; a non-empty list is what marks audio and data tracks
	 * as valid.
	 */
	private List<String> dataTypes = new ArrayList<String>();
	/**
	 * Indexed by 0 based sample description; getAVCCData falls back to the first entry.
	 */
	private List<AVCCData> avccData = new ArrayList<AVCCData>();
	private List<ESDSData> esdsData = new ArrayList<ESDSData>();
	/**
	 * Non-null marks the track as timed text in getDataTrackType, ahead of dataTypes.
	 */
	private QTTX3GData tx3gData = null;
	/**
	 * Null unless setSinfAtom was called, in which case getPlayReadyTrackInfo returns null.
	 */
	private QTAtomsinf sinfAtom = null;

	private int frameWidth = 0;
	private int frameHeight = 0;
	private int displayWidth = 0;
	private int displayHeight = 0;
	private int horizontalResolution = 0;
	private int verticalResolution = 0;
	private int framesPerSample = 0;
	private double frameRate = 0.0;
	private int audioChannels = 0;
	/**
	 * Must be positive for isValidAudioFormat to pass.
	 */
	private int sampleRate = 0;

	public QTAtomstbl(QTAtom ref)
	{
		super(ref);
	}

	public IFastIntBuffer getTimeToSample()
	{
		return timeToSample;
	}

	public void setTimeToSample(IFastIntBuffer timeToSample)
	{
		this.timeToSample = timeToSample;
	}

	public IFastLongBuffer getSyncSamples()
	{
		return syncSamples;
	}

	public void setSyncSamples(IFastLongBuffer syncSamples)
	{
		this.syncSamples = syncSamples;
	}

	public IFastIntBuffer getSampleToChunk()
	{
		return sampleToChunk;
	}

	public void setSampleToChunk(IFastIntBuffer sampleToChunk)
	{
		this.sampleToChunk = sampleToChunk;
	}

	public int getSampleSize()
	{
		return sampleSize;
	}

	public void setSampleSize(int sampleSize)
	{
		this.sampleSize = sampleSize;
	}

	public IFastIntBuffer getSampleSizes()
	{
		return sampleSizes;
	}

	public void setSampleSizes(IFastIntBuffer sampleSizes)
	{
		this.sampleSizes = sampleSizes;
	}

	public IFastLongBuffer getChunkOffsets()
	{
		return chunkOffsets;
	}

	public void setChunkOffsets(IFastLongBuffer chunkOffsets)
	{
		this.chunkOffsets = chunkOffsets;
	}

	public IFastIntBuffer getCttsValues()
	{
		return cttsValues;
	}

	public void setCttsValues(IFastIntBuffer cttsValues)
	{
		this.cttsValues = cttsValues;
	}

	public void addDataType(String dataType)
	{
		dataTypes.add(dataType);
	}

	public List<String> getDataTypes()
	{
		// Returns the live list, so changes a caller makes to it show up here.
		return dataTypes;
	}

	/**
	 * 2 for a timed text (3GPP text) track, 1 for another data track with sample descriptions, 0 else.
	 */
	public int getDataTrackType()
	{
		// Timed text wins even when dataTypes is also filled.
		if (tx3gData != null)
			return 2;
		return dataTypes.size() > 0 ? 1 : 0;
	}

	public void addAVCCData(AVCCData avcc)
	{
		avccData.add(avcc);
	}

	public AVCCData getAVCCData()
	{
		return getAVCCData(0);
	}

	/**
	 * The avcC of the sample description with the given 0 based index (the first when there are fewer).
	 */
	public AVCCData getAVCCData(int index)
	{
		if (avccData.size() == 0)
			return null;
		// An out-of-range index, such as 3 with two records or -1, selects the first record
		// instead of failing.
		if (index < 0 || index >= avccData.size())
			index = 0;
		return avccData.get(index);
	}

	public void addESDSData(ESDSData esds)
	{
		esdsData.add(esds);
	}

	public ESDSData getESDSData()
	{
		return getESDSData(0);
	}

	public ESDSData getESDSData(int index)
	{
		// Null when there are no esds records, so callers must check before use.
		if (esdsData.size() == 0)
			return null;
		// Same fallback as getAVCCData: a bad index selects record 0.
		if (index < 0 || index >= esdsData.size())
			index = 0;
		return esdsData.get(index);
	}

	public QTTX3GData getTX3GData()
	{
		return tx3gData;
	}

	public void setTX3GData(QTTX3GData tx3gData)
	{
		this.tx3gData = tx3gData;
	}

	public void setSinfAtom(QTAtomsinf sinfAtom)
	{
		this.sinfAtom = sinfAtom;
	}

	public PlayReadyTrackInfo getPlayReadyTrackInfo()
	{
		// Delegates to the sinf atom when one is set; otherwise null.
		return sinfAtom == null ? null : sinfAtom.getPlayReadyTrackInfo();
	}

	private boolean hasSampleTables()
	{
		// Core tables that every playable track needs: time-to-sample, sample-to-chunk and chunk
		// offsets, plus sizes given either as one fixed value or as a table; a sampleSize of 0
		// with no table fails.
		return timeToSample != null && sampleToChunk != null && chunkOffsets != null && (sampleSize > 0 || sampleSizes != null);
	}

	/**
	 * A video track the reader can play: sample tables and an H.264 decoder configuration (avcC).
	 */
	public boolean isValidVideoFormat()
	{
		return hasSampleTables() && getAVCCData() != null;
	}

	/**
	 * An audio track the reader can play: sample tables and a sample description with a sample rate.
	 */
	public boolean isValidAudioFormat()
	{
		return hasSampleTables() && dataTypes.size() > 0 && sampleRate > 0;
	}

	public boolean isValidDataFormat()
	{
		// Data tracks need only the core tables and one description type, with no codec data.
		return hasSampleTables() && dataTypes.size() > 0;
	}

	public int getFrameWidth()
	{
		return frameWidth;
	}

	public void setFrameWidth(int frameWidth)
	{
		this.frameWidth = frameWidth;
	}

	public int getFrameHeight()
	{
		return frameHeight;
	}

	public void setFrameHeight(int frameHeight)
	{
		this.frameHeight = frameHeight;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}

	public void setHorizontalResolution(int horizontalResolution)
	{
		this.horizontalResolution = horizontalResolution;
	}

	public void setVerticalResolution(int verticalResolution)
	{
		this.verticalResolution = verticalResolution;
	}

	public void setFramesPerSample(int framesPerSample)
	{
		this.framesPerSample = framesPerSample;
	}

	public double getFrameRate()
	{
		return frameRate;
	}

	public void setFrameRate(double frameRate)
	{
		this.frameRate = frameRate;
	}

	public int getAudioChannels()
	{
		return audioChannels;
	}

	public void setAudioChannels(int audioChannels)
	{
		this.audioChannels = audioChannels;
	}

	public void setSampleRate(int sampleRate)
	{
		this.sampleRate = sampleRate;
	}
}
