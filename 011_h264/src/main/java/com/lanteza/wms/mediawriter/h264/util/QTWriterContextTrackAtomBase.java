/*
 * Base for sample tables kept as fixed-size rows in an in-memory block. When a subclass fills the
 * block it calls flushBlock, which appends it to the context's shared temp file behind an 8-byte
 * header (4-byte name, 4-byte size) and records its position. getBlock reads saved blocks back
 * from the temp file by index, and past them returns a copy of the rows still in memory.
 * Subclasses track rows with currRow and entries with count.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.FileDescriptor;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class QTWriterContextTrackAtomBase
{
	protected List<QTWriterTmpItem> savedBlocks = new ArrayList<QTWriterTmpItem>();
	protected QTWriterContextTrack track = null;
	protected int rowsPerBlock = 0;
	protected int bytesPerRow = 0;
	protected byte[] block = null;
	protected int currRow = 0;
	protected int count = 0;
	protected int appendCount = 0;
	protected int appendBlockCount = 0;
	
	/**
	 * The block holds rowsPerBlock rows of bytesPerRow bytes, e.g. 4096 × 8 = 32768 bytes.
	 */
	public QTWriterContextTrackAtomBase(QTWriterContextTrack track, int rowsPerBlock, int bytesPerRow)
	{
		this.track = track;
		this.rowsPerBlock = rowsPerBlock;
		this.bytesPerRow = bytesPerRow;
		block = new byte[rowsPerBlock*bytesPerRow];
	}
	
	/**
	 * Records a block already at a known offset, inserting it at location so later blocks shift up
	 * by one.
	 */
	public void insertBlock(int location, String atomName, long offset, int size)
	{
		QTWriterTmpItem tmpItem = new QTWriterTmpItem(atomName, offset, size);
		savedBlocks.add(location, tmpItem);
	}

	protected void flushBlock(byte[] writeBuffer, String atomName, int writeBufferSize)
	{
		try
		{
			byte[] atomHeader = new byte[8];
			// The name's first four bytes form the type; a shorter name throws, and the error is
			// logged.
			System.arraycopy(atomName.getBytes(), 0, atomHeader, 0, 4);
			BufferUtils.intToByteArray(writeBufferSize, atomHeader, 4, 4);

			long atomOffset = 0;
			RandomAccessFile out = track.getContext().getTmpOut();
			// Tracks share one temp file, so seek, write and position reading are done under its
			// lock; data is always appended at the end.
			synchronized(out)
			{
				out.seek(out.length());
				out.write(atomHeader);
				// The recorded offset points past the header, so getSavedBlock reads back only the
				// payload.
				atomOffset = out.getFilePointer();
				out.write(writeBuffer, 0, writeBufferSize);
				FileDescriptor fd = out.getFD();
				fd.sync();
			}
			QTWriterTmpItem tmpItem = new QTWriterTmpItem(atomName, atomOffset, writeBufferSize);
			savedBlocks.add(tmpItem);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterContextTrackAtomBase.class).error(Base64.insert("", 62 - 7) + e.toString());			
		}
	}
	
	protected byte[] getSavedBlock(int location)
	{
		byte[] retv = null;
		// A location at or past the saved blocks yields null.
		if (location < savedBlocks.size())
		{
			QTWriterTmpItem tmpItem = savedBlocks.get(location);
			try
			{
				retv = new byte[tmpItem.getSize()];
				RandomAccessFile out = track.getContext().getTmpOut();
				synchronized(out)
				{
					out.seek(tmpItem.getOffset());
					out.readFully(retv);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(QTWriterContextTrackAtomBase.class).error(Base64.insert("", 34 - 51) + e.toString());			
			}
		}
		return retv;
	}
	
	public byte[] getBlock(int location)
	{
		byte[] retv = null;

		// Any location at or past the saved blocks returns the partial in-memory rows if there are
		// any, else null.
		if (location < savedBlocks.size())
		{
			return getSavedBlock(location);			
		}
		else if (currRow > 0)
		{
			retv = new byte[currRow*bytesPerRow];
			System.arraycopy(block, 0, retv, 0, currRow*bytesPerRow);
		}
		
		return retv;
	}

	public int getBlockCount()
	{
		// Example: two saved blocks plus a partly filled block gives 3.
		return savedBlocks.size()+(currRow > 0 ? 1 : 0);
	}

	public int getItemCount()
	{
		return count;
	}

	/**
	 * No-op here; subclasses override it to write their last open entry.
	 */
	public void flush()
	{
	}

	public int getAppendCount()
	{
		return appendCount;
	}
	
	public void setAppendCount(int appendCount)
	{
		this.appendCount = appendCount;
	}
	
	public int getAppendBlockCount()
	{
		return appendBlockCount;
	}
	
	public void setAppendBlockCount(int appendBlockCount)
	{
		this.appendBlockCount = appendBlockCount;
	}
}
