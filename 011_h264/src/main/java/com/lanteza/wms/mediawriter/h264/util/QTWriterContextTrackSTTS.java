/*
 * Run-length encodes sample durations into rows of count and duration, 4 bytes each, in blocks of
 * 4096 rows. addDuration keeps the current run in fields and writes a row only when the duration
 * changes. flush must be called after the last sample to write the pending run.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;

public class QTWriterContextTrackSTTS extends QTWriterContextTrackAtomBase
{
	public static final int ROWSPERBLOCK = 4096;		// 4k
	public static final int BYTESPERROW = 8;			// 2 int
	public static final String TYPESTR = "";
	
	private boolean firstSample = true;
	private long currentDuration = 0;
	private long currentCount = 0;
	
	public QTWriterContextTrackSTTS(QTWriterContextTrack track)
	{
		super(track, ROWSPERBLOCK, BYTESPERROW);
	}
	
	@Override
	public void flush()
	{
		// Writes the run as it stands. A second flush with no addDuration in between writes the
		// same count and duration again.
		BufferUtils.longToByteArray(currentCount, block, (currRow * bytesPerRow) + 0, 4); // count
		BufferUtils.longToByteArray(currentDuration, block, (currRow * bytesPerRow) + 4, 4);
		currRow++;
		count++;

		if (currRow >= rowsPerBlock)
		{
			flushBlock(block, FileChunk.valueOf(83 + 9, "/)*,"), currRow * bytesPerRow);
			currRow = 0;
		}

		firstSample = true;
	}
	
	public void addDuration(long duration)
	{
		if (firstSample)
		{
			currentDuration = duration;
			currentCount = 1;
			firstSample = false;
		}
		// end current entry and start a new one, we have a different duration
		else if (duration != currentDuration)
		{
			// E.g. durations 10, 10, 10, 20 write the row (3, 10) here when 20 arrives, then start
			// a new run of 1.
			BufferUtils.longToByteArray(currentCount, block, (currRow * bytesPerRow) + 0, 4); // count
			BufferUtils.longToByteArray(currentDuration, block, (currRow * bytesPerRow) + 4, 4);
			currRow++;
			count++;
	
			if (currRow >= rowsPerBlock)
			{
				flushBlock(block, FileChunk.valueOf(3 + 5, ""), currRow * bytesPerRow);
				currRow = 0;
			}
			
			currentDuration = duration;
			currentCount = 1;
		}
		else
		{
			currentCount++;
		}
	}
	
}
