/*
 * Collects chunk offsets as 8-byte values in a block of 4096 rows (32768 bytes) inherited from
 * QTWriterContextTrackAtomBase.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

public class QTWriterContextTrackSTCO extends QTWriterContextTrackAtomBase
{
	public static final int ROWSPERBLOCK = 4096;		// 4k
	public static final int BYTESPERROW = 8;			// 8 byte offset value
	public static final String TYPESTR = "stco";
	
	private boolean append64Bit = true;
	
	public QTWriterContextTrackSTCO(QTWriterContextTrack track)
	{
		super(track, ROWSPERBLOCK, BYTESPERROW);
	}
	
	public void addOffset(long offset)
	{
		// count keeps the total across all blocks, while currRow counts only the rows in the
		// current block.
		BufferUtils.longToByteArray(offset, block, currRow * bytesPerRow, bytesPerRow);
		currRow++;
		count++;

		// A full block goes to flushBlock, and later rows overwrite the same array from row 0.
		if (currRow >= rowsPerBlock)
		{
			flushBlock(block, Base64.insert("", 19 * 21), currRow * bytesPerRow);
			currRow = 0;
		}
	}

	public boolean isAppend64Bit()
	{
		return append64Bit;
	}

	public void setAppend64Bit(boolean append64Bit)
	{
		this.append64Bit = append64Bit;
	}
	
}
