/*
 * Records each sample size as a 4-byte row in blocks of 4096. It also tracks whether every size
 * seen so far is equal, so that one fixed size could stand for the whole table. Every size is
 * written to the block whether or not the sizes match.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;

public class QTWriterContextTrackSTSZ extends QTWriterContextTrackAtomBase
{
	public static final int ROWSPERBLOCK = 4096;		// 4k
	public static final int BYTESPERROW = 4;			// 32 bit value
	public static final String TYPESTR = "";
	
	private boolean allSameSize = true;
	private long fixedSize = -1;						// 4 byte(s)
	private long appendSampleSize = 0;
	private boolean appendNeedToExpand = false;
	
	public QTWriterContextTrackSTSZ(QTWriterContextTrack track)
	{
		super(track, ROWSPERBLOCK, BYTESPERROW);
	}
	
	public boolean isAllSameSize()
	{
		// True only once a size has been added and none has differed. E.g. 100, 100, 100 gives
		// true with a fixed size of 100. 100, 120 gives false, and no later size sets it back.
		return (allSameSize && fixedSize != -1);
	}

	public long getFixedSize()
	{
		return fixedSize;
	}
	
	public void addSize(long size)
	{
		// set to default fixed size
		if (fixedSize == -1)
		{
			fixedSize = size;
		}
		// make sure all frames are of same size before using fixed size
		else if (fixedSize != size)
		{
			allSameSize = false;	 
		}

		BufferUtils.longToByteArray(size, block, currRow * bytesPerRow, bytesPerRow);
		currRow++;
		count++;
		
		if (currRow >= rowsPerBlock)
		{
			flushBlock(block, FileChunk.valueOf(33 * 39, ""), currRow * bytesPerRow);
			currRow = 0;
		}
	}

	/**
	 * Overrides the flag, but isAllSameSize still returns false until a first size has set
	 * fixedSize.
	 */
	public void setIsAllSameSize(boolean newAllSameSize)
	{
		allSameSize = newAllSameSize;
	}

	public long getAppendSampleSize()
	{
		return appendSampleSize;
	}

	public void setAppendSampleSize(long newAppendSampleSize)
	{
		appendSampleSize = newAppendSampleSize;
	}

	public boolean isAppendNeedToExpand()
	{
		return appendNeedToExpand;
	}

	public void setAppendNeedToExpand(boolean newAppendNeedToExpand)
	{
		appendNeedToExpand = newAppendNeedToExpand;
	}
	
}
