/*
 * Keeps a movie fragment's start offset and a record for each track of the fragment, made lazily
 * by track id and kept in insertion order. Once the position of the fragment's mdat is known,
 * setMdatFileOffset walks these records in that order and gives file offsets to the chunks that
 * still lack one, laying them back to back.
 */
package com.lanteza.wms.mediareader.h264.atom;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A movie fragment atom (moof): where it starts in the file and the track fragment header of each of its tracks.
 */
public class QTAtommoof extends QTAtom
{
	private long moofFileOffset = 0;
	/**
	 * Insertion order matters: setMdatFileOffset lays out the runs in the order the tracks were
	 * first looked up.
	 */
	private Map<Integer, QTFragmentMfhdData> fragmentTrakData = new LinkedHashMap<Integer, QTFragmentMfhdData>();

	public QTAtommoof(QTAtom ref)
	{
		super(ref);
	}

	/**
	 * File offset of the moof payload (after its 8 byte header).
	 */
	public long getMoofFileOffset()
	{
		return moofFileOffset;
	}

	public void setMoofFileOffset(long moofFileOffset)
	{
		this.moofFileOffset = moofFileOffset;
	}

	/**
	 * The fragment data of a track of this fragment, made on first use.
	 */
	public QTFragmentMfhdData getFragmentTrakData(int trackId)
	{
		return fragmentTrakData.computeIfAbsent(trackId, QTFragmentMfhdData::new);
	}

	/**
	 * Places the runs of this fragment that had no data offset in the mdat at mdatOffset: the track runs follow each
	 * other there in the order of the track fragments.
	 */
	public void setMdatFileOffset(long mdatOffset, QTMediaContainer mc)
	{
		long pos = mdatOffset;
		for(QTFragmentMfhdData mfhd : fragmentTrakData.values())
		{
			QTFragmentTrakData trakData = mc.getFragmentTrakData(mfhd.trakId);
			long first = mfhd.startSampleOffset;
			long last = first + mfhd.trunSampleOffset;
			for(QTFragmentTrakData.Chunk chunk : trakData.getChunks())
			{
				// Only chunks whose first sample falls in this fragment's range are placed; start
				// 100 with 30 run samples covers samples 100 to 129.
				if (chunk.firstSample < first || chunk.firstSample >= last)
					continue;
				if (chunk.fileOffset < 0)
					chunk.fileOffset = pos;
				// Advances past every chunk in range, including one that already had an offset, so
				// the next offset-less run is placed right after it.
				pos = chunk.fileOffset + trakData.getChunkSize(chunk);
			}
		}
	}
}
