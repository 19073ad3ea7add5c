/*
 * Top-level parse result that holds the moov atom and, keyed by track id, the QTFragmentTrakData
 * built from fragment runs. flush is the step that copies the fragment samples into the stbl of
 * each matching track; it must run after all fragments are read, and it does work only when the
 * container is marked fragmented and has a moov.
 */
package com.lanteza.wms.mediareader.h264.atom;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A parsed MP4 (ISO base media) file: its movie atom and, for a fragmented file, the samples of each track gathered from the
 * movie fragments.
 */
public class QTMediaContainer extends QTAtom
{
	private QTAtommoov moovAtom = null;
	private boolean fragmented = false;
	private Map<Integer, QTFragmentTrakData> fragmentTrakData = new LinkedHashMap<Integer, QTFragmentTrakData>();

	public QTMediaContainer(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}

	public QTAtommoov getMoovAtom()
	{
		return moovAtom;
	}

	public void setMoovAtom(QTAtommoov moovAtom)
	{
		this.moovAtom = moovAtom;
	}

	public void setFragmented(boolean fragmented)
	{
		this.fragmented = fragmented;
	}

	public QTFragmentTrakData getFragmentTrakData(int trackId)
	{
		return fragmentTrakData.computeIfAbsent(trackId, QTFragmentTrakData::new);
	}

	/**
	 * For a fragmented file, puts the samples of the fragments into the sample tables of the tracks of the movie atom.
	 */
	public void flush()
	{
		if (!fragmented || moovAtom == null)
			return;
		for(QTFragmentTrakData data : fragmentTrakData.values())
		{
			QTAtomtrak trak = moovAtom.getTrackById(data.getTrackId());
			// Fragment data for a track id that moov does not have, or for a track missing mdia or
			// minf, is skipped without notice.
			if (trak == null || trak.getMdiaAtom() == null || trak.getMdiaAtom().getMinfAtom() == null)
				continue;
			QTAtomstbl stbl = trak.getMdiaAtom().getMinfAtom().getStblAtom();
			if (stbl != null)
				data.fillSampleTables(stbl);
		}
	}
}
