/*
 * Gathers one track's samples across all movie fragments: the duration, size and composition
 * offset of each sample, the key frame list, and one Chunk per track run. fillSampleTables then
 * writes these as big-endian byte tables in the layouts a regular stbl holds, with stts and ctts
 * run-length coded, so QTMediaCursor can walk a fragmented track like a plain one. Chunk file
 * offsets start at -1 and are set either directly through addChunkFileOffset or later by
 * QTAtommoof.setMdatFileOffset.
 */
package com.lanteza.wms.mediareader.h264.atom;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongDirect;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;

/**
 * The samples of one track gathered from the track runs (trun) of all movie fragments, turned into the track's
 * sample tables when the container is flushed.
 */
public class QTFragmentTrakData
{
	/**
	 * One track run: its first sample (0 based and counted across all runs), its sample count, its
	 * 1 based description index, and its file offset, which stays -1 until known.
	 */
	public static class Chunk
	{
		public long firstSample = 0;
		public int sampleCount = 0;
		public int sampleDescIndex = 1;
		public long fileOffset = -1;
	}

	private int trackId = 0;
	/**
	 * Advanced only through incCurrentSample, apart from chunkSamples, which addChunk advances.
	 */
	private long currentSample = 0;
	private List<Integer> durations = new ArrayList<Integer>();
	private List<Integer> sizes = new ArrayList<Integer>();
	private List<Integer> ctts = new ArrayList<Integer>();
	private List<Long> syncSamples = new ArrayList<Long>();
	private List<Chunk> chunks = new ArrayList<Chunk>();
	/**
	 * Running total of the samples in all chunks added so far, which becomes the firstSample of
	 * the next chunk.
	 */
	private long chunkSamples = 0;

	public QTFragmentTrakData(int trackId)
	{
		this.trackId = trackId;
	}

	public int getTrackId()
	{
		return trackId;
	}

	/**
	 * Samples of the track in the runs seen so far (the first sample of the next fragment).
	 */
	public long getCurrentSample()
	{
		return currentSample;
	}

	public void incCurrentSample(int count)
	{
		currentSample += count;
	}

	public void addTimeToSample(int duration)
	{
		durations.add(Integer.valueOf(duration));
	}

	public void addSampleSize(int size)
	{
		sizes.add(Integer.valueOf(size));
	}

	public void addCTTS(int offset)
	{
		ctts.add(Integer.valueOf(offset));
	}

	/**
	 * A key frame (0 based sample number); each one counts once.
	 */
	public void addSyncSample(long sample)
	{
		Long s = Long.valueOf(sample);
		int n = syncSamples.size();
		// The fast path appends samples that arrive in increasing order; a sample out of order is
		// appended and the list is sorted again, while a duplicate is dropped. With [0, 48],
		// adding 24 gives [0, 24, 48], and adding 48 again changes nothing.
		if (n > 0 && syncSamples.get(n-1).longValue() >= sample)
		{
			if (syncSamples.contains(s))
				return;
			syncSamples.add(s);
			java.util.Collections.sort(syncSamples);
		}
		else
			syncSamples.add(s);
	}

	/**
	 * A track run of sampleCount samples, stored together in the file (a chunk).
	 */
	public void addChunk(int sampleCount, int sampleDescIndex)
	{
		Chunk chunk = new Chunk();
		chunk.firstSample = chunkSamples;
		chunk.sampleCount = sampleCount;
		// Descriptions are 1 based; 0 or a negative index becomes 1, so the index stays at 0 or
		// above after QTMediaCursor subtracts 1.
		chunk.sampleDescIndex = sampleDescIndex <= 0 ? 1 : sampleDescIndex;
		chunks.add(chunk);
		chunkSamples += sampleCount;
	}

	/**
	 * The file offset of the last chunk added.
	 */
	public void addChunkFileOffset(long offset)
	{
		// With no chunk yet the offset is dropped, so addChunk must come first.
		if (chunks.size() > 0)
			chunks.get(chunks.size()-1).fileOffset = offset;
	}

	public List<Chunk> getChunks()
	{
		return chunks;
	}

	public long getSampleSize(long sample)
	{
		// Samples beyond the sizes seen count as 0 bytes, so getChunkSize never reads past the
		// list.
		if (sample < 0 || sample >= sizes.size())
			return 0;
		// The mask reads the stored int as unsigned, so a size with its top bit set does not turn
		// negative.
		return sizes.get((int)sample).intValue() & 0xFFFFFFFFL;
	}

	public long getChunkSize(Chunk chunk)
	{
		long size = 0;
		// Sums the sizes of the chunk's samples; firstSample 10 with three samples of 100, 200 and
		// 50 bytes gives 350.
		for(long s=chunk.firstSample;s<chunk.firstSample+chunk.sampleCount;s++)
			size += getSampleSize(s);
		return size;
	}

	private static void putInt(ByteArrayOutputStream out, long v, int len)
	{
		// Writes the low len bytes of v big-endian; v 258 with len 4 writes 00 00 01 02.
		for(int i=len-1;i>=0;i--)
			out.write((int)((v >> (8*i)) & 0xFF));
	}

	/**
	 * The values as run-length entries: count and value, 4 bytes each.
	 */
	private static byte[] runLengths(List<Integer> values)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int i = 0;
		while(i < values.size())
		{
			int v = values.get(i).intValue();
			int count = 1;
			// Counts how many values that follow are equal to v; [40, 40, 40, 20] becomes the
			// entries (3, 40) and (1, 20).
			while(i+count < values.size() && values.get(i+count).intValue() == v)
				count++;
			putInt(out, count, 4);
			putInt(out, v, 4);
			i += count;
		}
		return out.toByteArray();
	}

	private static IFastIntBuffer intTable(String name, byte[] data, int entrySize)
	{
		IFastIntBuffer buffer = new FastIntDirect();
		buffer.setName(name);
		buffer.setEntrySize(entrySize);
		// entrySize is 8 for the count and value pairs of stts and ctts and 4 for the single
		// values of stsz.
		buffer.setDataSize(4);
		buffer.setData(data);
		return buffer;
	}

	private static IFastLongBuffer longTable(String name, byte[] data, int entrySize)
	{
		IFastLongBuffer buffer = new FastLongDirect();
		buffer.setName(name);
		buffer.setEntrySize(entrySize);
		buffer.setDataSize(entrySize);
		buffer.setData(data);
		return buffer;
	}

	/**
	 * Writes the gathered samples into the sample tables of stbl (stts, stsz, stsc, co64, stss, ctts).
	 */
	public void fillSampleTables(QTAtomstbl stbl)
	{
		// Without durations or chunks the stbl is left as it was, so a track with no runs keeps
		// whatever tables it had.
		if (durations.size() == 0 || chunks.size() == 0)
			return;

		stbl.setTimeToSample(intTable("stts", runLengths(durations), 8));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for(Integer size : sizes)
			putInt(out, size.intValue(), 4);
		// Sizes always go into a table for each sample; the fixed sampleSize is reset to 0 so
		// readers use that table.
		stbl.setSampleSize(0);
		stbl.setSampleSizes(intTable("stsz", out.toByteArray(), 4));

		out = new ByteArrayOutputStream();
		ByteArrayOutputStream offsets = new ByteArrayOutputStream();
		for(int c=0;c<chunks.size();c++)
		{
			Chunk chunk = chunks.get(c);
			// Each run becomes its own stsc entry with a 1 based chunk number: runs of 30 and 25
			// samples give (1, 30, d) and (2, 25, d).
			putInt(out, c+1, 4);
			putInt(out, chunk.sampleCount, 4);
			putInt(out, chunk.sampleDescIndex, 4);
			// Offsets still at -1 are written as 0; each offset takes 8 bytes, so the co64 table
			// can hold offsets past 4 GB.
			putInt(offsets, Math.max(0, chunk.fileOffset), 8);
		}
		stbl.setSampleToChunk(intTable("stsc", out.toByteArray(), 12));
		stbl.setChunkOffsets(longTable("co64", offsets.toByteArray(), 8));

		// With no key frames recorded no stss is set here; if the stbl has none at all,
		// QTMediaCursor treats every sample as a key frame.
		if (syncSamples.size() > 0)
		{
			out = new ByteArrayOutputStream();
			for(Long s : syncSamples)
				putInt(out, s.longValue()+1, 4);
			stbl.setSyncSamples(longTable("stss", out.toByteArray(), 4));
		}

		// ctts is written only when some offset is not zero; offsets that are all zero add no
		// table.
		boolean hasCTTS = false;
		for(Integer v : ctts)
		{
			if (v.intValue() != 0)
				hasCTTS = true;
		}
		if (hasCTTS)
		{
			stbl.setCttsValues(intTable("ctts", runLengths(ctts), 8));
		}
	}
}
