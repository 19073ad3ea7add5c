/*
 * Works out from a track's stbl the first sample and start time of each stts run, and the first
 * sample of each ctts run and each stsc entry, so that lookups use a binary search in findEntry
 * instead of a scan. moveToSample then sets the current file location, size and description, which
 * the getters return until the next move. Key frame queries search the stss table directly. When
 * the track, mdia, minf or stbl is missing, the constructor leaves every table empty, so all
 * lookups return 0, -1 or false.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.IFastIntBuffer;

/**
 * A sample cursor over one track: it maps sample numbers (0 based) to decode time (stts), composition offset (ctts),
 * size (stsz), file location (stsc and stco/co64), sample description (stsc) and key frames (stss).
 */
public class QTMediaCursor
{
	private QTAtomstbl stbl = null;
	/**
	 * Track timescale, at least 1 so callers can divide by it.
	 */
	private long timescale = 1;
	/**
	 * Taken from the stts run totals, and replaced by the entry count of the stsz table when there
	 * is one.
	 */
	private long sampleCount = 0;

	// stts, run-length: first sample and first time of each entry
	private long[] sttsFirstSample = new long[0];
	private long[] sttsFirstTime = new long[0];
	private long[] sttsDelta = new long[0];

	// ctts, run-length
	private long[] cttsFirstSample = new long[0];
	private long[] cttsOffset = new long[0];

	// stsc: first chunk (0 based), samples per chunk, sample description, first sample of the entry
	private long[] stscFirstChunk = new long[0];
	private long[] stscSamplesPerChunk = new long[0];
	private long[] stscSampleDesc = new long[0];
	private long[] stscFirstSample = new long[0];
	private long chunkCount = 0;

	/**
	 * -1 means no stss table, so every sample counts as a key frame.
	 */
	private long syncCount = -1;

	/**
	 * File offset of the current sample, -1 until a moveToSample succeeds.
	 */
	private long fileLoc = -1;
	private long size = 0;
	private long sampleDesc = 0;

	public QTMediaCursor(QTAtomtrak trak)
	{
		if (trak == null || trak.getMdiaAtom() == null || trak.getMdiaAtom().getMinfAtom() == null)
			return;
		this.stbl = trak.getMdiaAtom().getMinfAtom().getStblAtom();
		this.timescale = Math.max(1, trak.getMdiaAtom().getTimescale());
		if (stbl == null)
			return;
		loadTables();
		// Positions on sample 0 so getFileLoc means something before the first move; for an empty
		// track it stays -1.
		moveToSample(0);
	}

	private void loadTables()
	{
		IFastIntBuffer stts = stbl.getTimeToSample();
		if (stts != null)
		{
			int n = stts.getEntryCount();
			sttsFirstSample = new long[n];
			sttsFirstTime = new long[n];
			sttsDelta = new long[n];
			long s = 0;
			long t = 0;
			for(int i=0;i<n;i++)
			{
				// The count and delta of stts are masked so they are read as unsigned 32 bit
				// values.
				long count = stts.get(i, 0) & 0xFFFFFFFFL;
				sttsFirstSample[i] = s;
				sttsFirstTime[i] = t;
				sttsDelta[i] = stts.get(i, 1) & 0xFFFFFFFFL;
				s += count;
				// Entries (10, 1000) and (5, 500) give first samples 0 and 10, first times 0 and
				// 10000, and a sampleCount of 15.
				t += count * sttsDelta[i];
			}
			sampleCount = s;
		}
		// The count of the size table wins over the stts total when both exist.
		if (stbl.getSampleSizes() != null)
			sampleCount = stbl.getSampleSizes().getEntryCount();

		IFastIntBuffer ctts = stbl.getCttsValues();
		if (ctts != null)
		{
			int n = ctts.getEntryCount();
			cttsFirstSample = new long[n];
			cttsOffset = new long[n];
			long s = 0;
			for(int i=0;i<n;i++)
			{
				cttsFirstSample[i] = s;
				// Left unmasked, so the value keeps its sign and a composition offset can be
				// negative.
				cttsOffset[i] = ctts.get(i, 1);
				s += ctts.get(i, 0) & 0xFFFFFFFFL;
			}
		}

		if (stbl.getChunkOffsets() != null)
			chunkCount = stbl.getChunkOffsets().getEntryCount();
		IFastIntBuffer stsc = stbl.getSampleToChunk();
		if (stsc != null)
		{
			int n = stsc.getEntryCount();
			stscFirstChunk = new long[n];
			stscSamplesPerChunk = new long[n];
			stscSampleDesc = new long[n];
			stscFirstSample = new long[n];
			long s = 0;
			for(int i=0;i<n;i++)
			{
				// Chunk and description numbers become 0 based here.
				stscFirstChunk[i] = (stsc.get(i, 0) & 0xFFFFFFFFL) - 1;
				stscSamplesPerChunk[i] = stsc.get(i, 1) & 0xFFFFFFFFL;
				stscSampleDesc[i] = (stsc.get(i, 2) & 0xFFFFFFFFL) - 1;
				if (i > 0)
					s += (stscFirstChunk[i] - stscFirstChunk[i-1]) * stscSamplesPerChunk[i-1];
				stscFirstSample[i] = s;
			}
		}
		if (stbl.getSyncSamples() != null)
			syncCount = stbl.getSyncSamples().getEntryCount();
	}

	/**
	 * Index of the last entry whose first value is at or before value (0 when none is).
	 */
	private static int findEntry(long[] firsts, long value)
	{
		// Also returns 0 for an empty array, so callers check the array length first.
		int lo = 0;
		int hi = firsts.length - 1;
		int found = 0;
		while(lo <= hi)
		{
			// The unsigned shift keeps the midpoint positive when lo + hi is large.
			int mid = (lo + hi) >>> 1;
			if (firsts[mid] <= value)
			{
				found = mid;
				lo = mid + 1;
			}
			else
				hi = mid - 1;
		}
		return found;
	}

	public long getTimescale()
	{
		return timescale;
	}

	public long getSampleCount()
	{
		return sampleCount;
	}

	public boolean isValidSample(long sample)
	{
		return sample >= 0 && sample < sampleCount;
	}

	/**
	 * Decode time of a sample in the track timescale.
	 */
	public long sampleToTimecode(long sample)
	{
		if (sttsDelta.length == 0)
			return 0;
		// Negative samples clamp to 0, and samples past the end extrapolate with the last delta.
		if (sample < 0)
			sample = 0;
		int e = findEntry(sttsFirstSample, sample);
		// With the tables above, sample 12 falls in entry 1: 10000 + 2 * 500 = 11000.
		return sttsFirstTime[e] + (sample - sttsFirstSample[e]) * sttsDelta[e];
	}

	/**
	 * The sample that plays at a time of the track timescale (the last one starting at or before it).
	 */
	public long timecodeToSample(long timecode)
	{
		if (sttsDelta.length == 0 || sampleCount <= 0)
			return -1;
		// Times at or before 0 map to sample 0.
		if (timecode <= 0)
			return 0;
		int e = findEntry(sttsFirstTime, timecode);
		long sample = sttsFirstSample[e];
		if (sttsDelta[e] > 0)
			sample += (timecode - sttsFirstTime[e]) / sttsDelta[e];
		// Times past the end clamp to the last sample.
		if (sample >= sampleCount)
			sample = sampleCount - 1;
		return sample;
	}

	/**
	 * Composition offset of a sample in the track timescale.
	 */
	public long getCTTS(long sample)
	{
		if (cttsOffset.length == 0)
			return 0;
		// Samples past the last run keep that run's offset.
		return cttsOffset[findEntry(cttsFirstSample, sample)];
	}

	public long getSampleSize(long sample)
	{
		if (stbl == null || !isValidSample(sample))
			return 0;
		// A positive fixed size applies to all samples; with no table the fixed value is returned,
		// which may be 0.
		if (stbl.getSampleSize() > 0 || stbl.getSampleSizes() == null)
			return stbl.getSampleSize();
		return stbl.getSampleSizes().get((int)sample, 0) & 0xFFFFFFFFL;
	}

	/**
	 * Moves to a sample: works out its file location, size and sample description. False when there is no such sample.
	 */
	public boolean moveToSample(long sample)
	{
		// Cleared first so a failed move leaves fileLoc at -1 and size at 0; sampleDesc keeps its
		// old value.
		this.fileLoc = -1;
		this.size = 0;
		if (!isValidSample(sample) || stscFirstChunk.length == 0 || chunkCount <= 0)
			return false;
		int e = findEntry(stscFirstSample, sample);
		// Guards against an entry with 0 samples per chunk dividing by zero.
		long perChunk = Math.max(1, stscSamplesPerChunk[e]);
		// With an entry at chunk 3 (0 based), 5 samples per chunk and first sample 30, sample 42
		// lands in chunk 3 + 12 / 5 = 5, whose first sample is 30 + 2 * 5 = 40.
		long chunk = stscFirstChunk[e] + (sample - stscFirstSample[e]) / perChunk;
		// A stsc entry that points past the chunk offset table yields no sample.
		if (chunk >= chunkCount)
			return false;
		long firstInChunk = stscFirstSample[e] + (chunk - stscFirstChunk[e]) * perChunk;
		long loc = stbl.getChunkOffsets().get((int)chunk, 0);
		// Adds the sizes of the earlier samples in the same chunk, which for sample 42 are samples
		// 40 and 41; the cost grows with the samples per chunk.
		for(long s=firstInChunk;s<sample;s++)
			loc += getSampleSize(s);
		this.fileLoc = loc;
		this.size = getSampleSize(sample);
		this.sampleDesc = stscSampleDesc[e];
		return true;
	}

	public long getFileLoc()
	{
		return fileLoc;
	}

	public long getSize()
	{
		return size;
	}

	/**
	 * The 0 based sample description index of the current sample.
	 */
	public long getSampleDesc()
	{
		return sampleDesc;
	}

	/**
	 * A sample is a key frame when the track has no sync sample table or the table lists it.
	 */
	public boolean isKeyFrame(long sample)
	{
		// Uses mode 1 and checks that the result is the sample itself.
		return syncCount < 0 || (isValidSample(sample) && findKeySample(sample, 1) == sample);
	}

	public int getKeyFrameCount()
	{
		// Without stss every sample is a key frame, so the count equals the sample count.
		if (syncCount < 0)
			return (int)sampleCount;
		return (int)syncCount;
	}

	public long getKeyFrameSample(int index)
	{
		if (index < 0 || index >= getKeyFrameCount())
			return -1;
		if (syncCount < 0)
			return index;
		// stss numbers are 1 based; subtracting 1 gives the 0 based sample.
		return stbl.getSyncSamples().get(index, 0) - 1;
	}

	/**
	 * The key frame for a sample: mode 1 the one at or before it, 2 the one at or after it, 3 the nearer of the two. -1 when there is none.
	 */
	public long findKeySample(long sample, int mode)
	{
		if (sampleCount <= 0)
			return -1;
		if (sample < 0)
			sample = 0;
		// Samples out of range are clamped to the track's first or last sample before the search.
		if (sample >= sampleCount)
			sample = sampleCount - 1;
		if (syncCount < 0)
			return sample;
		long before = -1;
		long after = -1;
		int lo = 0;
		int hi = (int)syncCount - 1;
		// The binary search leaves before as the largest key frame at or before the sample and
		// after as the smallest key frame past it, each -1 where there is none.
		while(lo <= hi)
		{
			int mid = (lo + hi) >>> 1;
			long v = stbl.getSyncSamples().get(mid, 0) - 1;
			if (v <= sample)
			{
				before = v;
				lo = mid + 1;
			}
			else
			{
				after = v;
				hi = mid - 1;
			}
		}
		if (before == sample)
			return sample;
		switch(mode)
		{
		case 2:
			// Past the last key frame, falls back to the earlier one.
			return after >= 0 ? after : before;
		case 3:
			if (before < 0)
				return after;
			if (after < 0)
				return before;
			// Ties go to the earlier key frame: with key frames 0 and 60, sample 30 returns 0 and
			// sample 31 returns 60.
			return (sample - before) <= (after - sample) ? before : after;
		default:
			// Mode 1 and any unknown mode take the earlier key frame, or the later one when none
			// comes before.
			return before >= 0 ? before : after;
		}
	}

	public long getTotalTrackSize()
	{
		if (stbl == null)
			return 0;
		if (stbl.getSampleSize() > 0 || stbl.getSampleSizes() == null)
			return stbl.getSampleSize() * sampleCount;
		long total = 0;
		// Otherwise sums the size of every sample in one linear scan.
		for(long s=0;s<sampleCount;s++)
			total += getSampleSize(s);
		return total;
	}
}
