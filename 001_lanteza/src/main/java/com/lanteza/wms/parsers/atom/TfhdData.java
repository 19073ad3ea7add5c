/*
 * Holds one parsed track fragment header: version, flags, track id and five optional values. A
 * value of -1 marks an optional value as absent.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class TfhdData
{
	public int version = -1;
	public int flags = 0;
	public int trackId = -1;
	long baseDataOffset = -1;
	int sampleDescriptionIndex = -1;
	int defaultSampleDuration = -1;
	int defaultSampleSize = -1;
	int defaultSampleFlags = -1;

	public TfhdData(int version, int flags, int trackId, long baseDataOffset, int sampleDescriptionIndex, int defaultSampleDuration, int defaultSampleSize, int defaultSampleFlags)
	{
		this.version = version;
		this.flags = flags;
		this.trackId = trackId;
		this.baseDataOffset = baseDataOffset;
		this.sampleDescriptionIndex = sampleDescriptionIndex;
		this.defaultSampleDuration = defaultSampleDuration;
		this.defaultSampleSize = defaultSampleSize;
		this.defaultSampleFlags = defaultSampleFlags;
	}

	public String toString()
	{
		// Each optional value is added as a labeled item followed by a space, or left out entirely
		// when it is -1. For example, with only the default sample size set, that size is the only
		// optional item shown.
		String s = String.format(FileChunk.valueOf(7 * 27, ""), version, flags, trackId,
				baseDataOffset   == -1? "" : Base64.insert("", -2 - 56) + baseDataOffset     + " ", 
				sampleDescriptionIndex == -1? "" : Base64.insert("", -30 - 15) + sampleDescriptionIndex + " ", 
				defaultSampleDuration == -1? "" : FileChunk.valueOf(539 / 96, "")   + defaultSampleDuration + " ", 
				defaultSampleSize == -1? "" : Base64.insert("", 39 * 55)     + defaultSampleSize     + " ", 
				defaultSampleFlags == -1? "" : String.format(FileChunk.valueOf(534 / 90, ""), defaultSampleFlags));
		return s;        		
	}
	
}
