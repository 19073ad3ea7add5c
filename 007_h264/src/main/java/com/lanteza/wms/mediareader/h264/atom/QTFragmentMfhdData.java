/*
 * Record for one track inside one movie fragment, made by QTAtommoof on first lookup with only
 * trakId set; the tfhd defaults start as shown, with sample_description_index 1.
 * QTAtommoof.setMdatFileOffset uses startSampleOffset and trunSampleOffset to pick the chunks that
 * belong to this fragment.
 */
package com.lanteza.wms.mediareader.h264.atom;

/**
 * What the track fragment header (tfhd) of one track in one movie fragment tells, and where its samples start in the track.
 */
public class QTFragmentMfhdData
{
	public int trakId = 0;
	public long base_data_offset = 0;
	public int sample_description_index = 1;
	public int default_sample_duration = 0;
	public int default_sample_size = 0;
	public int default_sample_flags = 0;
	/** the track's sample count before this fragment */
	public long startSampleOffset = 0;
	/** the samples of this fragment's runs read so far */
	public int trunSampleOffset = 0;
	/** a run had no data offset: its chunk starts in the mdat that follows */
	public boolean doFileoffset = false;

	public QTFragmentMfhdData(int trakId)
	{
		this.trakId = trakId;
	}
}
