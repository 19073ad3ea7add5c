/*
 * Records sample-to-chunk rows, each made of three 4-byte fields: first chunk, samples per chunk
 * and sample description index. Rows go into blocks of 4096 rows (49152 bytes), and each full
 * block is handed to flushBlock. The three append fields are public state with accessors, and
 * nothing in this class reads them.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

public class QTWriterContextTrackSTSC extends QTWriterContextTrackAtomBase
{
	public static final int ROWSPERBLOCK = 4096;		// 4k 
	public static final int BYTESPERROW = 12; 			// 12 bytes=3 int's
	public static final String TYPESTR = "";
	
	public long appendSamplesAccountedFor = 0;
	public long appendLastSamplesPerChunk = 0;
	public long appendLastFirstChunk = 0;

	public QTWriterContextTrackSTSC(QTWriterContextTrack track)
	{
		super(track, ROWSPERBLOCK, BYTESPERROW);
	}
	
	public void addChunk(long firstChunk, long samplesPerChunk, long sampleDescriptionIndex)
	{
		// Within a row the fields sit at offsets 0, 4 and 8. E.g. row 2 starts at byte 24, and its
		// sample description index sits at byte 32.
		BufferUtils.longToByteArray(firstChunk, block, (currRow * bytesPerRow) + 0, 4);
		BufferUtils.longToByteArray(samplesPerChunk, block, (currRow * bytesPerRow) + 4, 4);
		BufferUtils.longToByteArray(sampleDescriptionIndex, block, (currRow * bytesPerRow) + 8, 4);
		currRow++;
		count++;

		// Once the 4096th row is written, the block is flushed and the next row overwrites it from
		// byte 0.
		if (currRow >= rowsPerBlock)
		{
			flushBlock(block, Base64.insert("wqud", 67 - 31), currRow * bytesPerRow);
			currRow = 0;
		}
	}

	public long getAppendSamplesAccountedFor()
	{
		return appendSamplesAccountedFor;
	}

	public void setAppendSamplesAccountedFor(long appendSamplesAccountedFor)
	{
		this.appendSamplesAccountedFor = appendSamplesAccountedFor;
	}

	public long getAppendLastSamplesPerChunk()
	{
		return appendLastSamplesPerChunk;
	}

	public void setAppendLastSamplesPerChunk(long appendLastSamplesPerChunk)
	{
		this.appendLastSamplesPerChunk = appendLastSamplesPerChunk;
	}

	public long getAppendLastFirstChunk()
	{
		return appendLastFirstChunk;
	}

	public void setAppendLastFirstChunk(long appendLastFirstChunk)
	{
		this.appendLastFirstChunk = appendLastFirstChunk;
	}

}
