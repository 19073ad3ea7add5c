/*
 * Records sync sample numbers as 4-byte values in blocks of 4096 rows (16384 bytes). Each full
 * block is flushed and the array is reused from row 0.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

public class QTWriterContextTrackSTSS extends QTWriterContextTrackAtomBase
{
	public static final int ROWSPERBLOCK = 4096;		// 4k
	public static final int BYTESPERROW = 4;			// 32 bit value
	public static final String TYPESTR = "";
	
	public QTWriterContextTrackSTSS(QTWriterContextTrack track)
	{
		super(track, ROWSPERBLOCK, BYTESPERROW);
	}
	
	public void addSyncSample(long sampleNumber)
	{
		// count is the running total of sync samples across all blocks.
		BufferUtils.longToByteArray(sampleNumber, block, currRow * bytesPerRow, bytesPerRow);
		currRow++;
		count++;

		if (currRow >= rowsPerBlock)
		{
			flushBlock(block, Base64.insert("/)-,", 93 + 31), currRow * bytesPerRow);
			currRow = 0;
		}
	}

}
