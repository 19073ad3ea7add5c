/*
 * Holds one hint packet: its RTP header fields and a list of data entries.
 * QTHintEntries.parseEntry fills it and calls setDataCount. A caller then uses getPacketSize to
 * size a buffer. fillPacket writes the 12-byte header followed by each in-use data entry's
 * payload, in order.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

import java.io.RandomAccessFile;

public class QTHintEntry
{
	/**
	 * Data entry modes, read from the first byte of each entry and used in every switch of
	 * QTHintDataEntry.
	 */
	public static final byte DATAMODE_NOOP = 0;
	public static final byte DATAMODE_IMMEDIATE = 1;
	public static final byte DATAMODE_SAMPLE = 2;
	public static final byte DATAMODE_SAMPLEDESCRIPTION = 3;

	public QTHintDataEntry[] dataEntries;
	// number of entries of dataEntries in use
	public int dataCount;
	public int relativeTransmissionTime;
	public byte[] headerInfo;
	public int seqNum;
	public byte[] flags;
	public boolean hasTLV;
	public boolean isBFrame;
	public boolean isRFrame;
	public int timecodeOffset;
	
	public QTHintEntry()
	{
		dataEntries = null;
		dataCount = 0;
		relativeTransmissionTime = 0;
		timecodeOffset = 0;
		
		headerInfo = new byte[2];
		seqNum = 0;
		flags = new byte[2];
		hasTLV = false;
		isBFrame = false;
		isRFrame = false;
		
		// start with a preallocated array that is swapped for a larger one when needed
		dataEntries = new QTHintDataEntry[8];
		for(int i=0; i< dataEntries.length; i++)
		{
			dataEntries[i] = new QTHintDataEntry();
		}
	}
	
	/**
	 * Grows to exactly dataCount, keeping existing entries; never shrinks.
	 */
	private final void growDataEntries()
	{
		if(dataCount > dataEntries.length)
		{
			QTHintDataEntry[] newDataEntries = new QTHintDataEntry[dataCount];
			for(int i=0; i< newDataEntries.length; i++)
			{
				if(i < dataEntries.length)
				{
					newDataEntries[i] = dataEntries[i];
				}
				else
				{
					newDataEntries[i] = new QTHintDataEntry();
				}
			}
			this.dataEntries = newDataEntries;
		}
	}
	
	public void setDataCount(int dataCount)
	{
		this.dataCount = dataCount;
		this.growDataEntries();
	}
	
	/**
	 * 12 bytes for the fixed RTP header written by fillPacket plus each entry's share, e.g. 2
	 * immediate bytes and a 1000-byte sample give 1014.
	 */
	public int getPacketSize()
	{
		int size = 0;
		int dataIndex = 0;
		
		size +=12;		
		
		for(dataIndex=0; dataIndex< dataCount; dataIndex++)
		{
			QTHintDataEntry dataEntry = dataEntries[dataIndex];
			size += dataEntry.getPacketSize();
		}
		
		return size;
	}

	/**
	 * Returns the offset of the first entry whose offset is positive; immediate and no-op entries
	 * report 0, and 0 is returned if none qualifies.
	 */
	public int getPacketOffset()
	{
		int offset = 0;
		int dataIndex = 0;
		for(dataIndex=0; dataIndex< dataCount; dataIndex++)
		{
			QTHintDataEntry dataEntry = dataEntries[dataIndex];
			int offs = dataEntry.getPacketOffset();
			if(offs > 0)
			{
				offset = offs;
				break;
			}
		}
		
		return offset;
	}
	
	
	public void fillPacket(byte[] packet, byte[] mediaData, int offset, long timeCode, int ssrc, RandomAccessFile md, QTMediaCursor mediaCursor)
	{
		int dataIndex = 0;
		// Header layout: 2 header bytes, a 2-byte sequence number, a 4-byte timestamp and a 4-byte
		// SSRC, all big-endian, totalling the 12 counted in getPacketSize.
		System.arraycopy(headerInfo, 0, packet, offset, headerInfo.length);
		offset +=headerInfo.length;
		
		packet[offset+0] = (byte)(0xff & (seqNum>>8));
		packet[offset+1] = (byte)(0xff & seqNum);
		offset +=2;
		
		// Only the low 32 bits of timeCode are written.
		packet[offset+0] = (byte)(0xff & (timeCode>>24));
		packet[offset+1] = (byte)(0xff & (timeCode>>16));
		packet[offset+2] = (byte)(0xff & (timeCode>>8));
		packet[offset+3] = (byte)(0xff & timeCode);
		offset +=4;
		
		packet[offset+0] = (byte)(0xff & (ssrc>>24));
		packet[offset+1] = (byte)(0xff & (ssrc>>16));
		packet[offset+2] = (byte)(0xff & (ssrc>>8));
		packet[offset+3] = (byte)(0xff & (ssrc));
		offset +=4;
		
		for(dataIndex=0; dataIndex< dataCount; dataIndex++)
		{
			try
			{
				QTHintDataEntry dataEntry = dataEntries[dataIndex];
				// Each entry returns the bytes it wrote, so the next entry lands right after it;
				// an entry that throws is printed and adds nothing to offset.
				offset += dataEntry.fillPacket(packet, mediaData, offset, md, mediaCursor);
			}
			catch(Exception e)
			{
				System.out.println(FileChunk.valueOf(29 - 5, "")+e.toString());
			}
		}
	}

	/**
	 * Prints the packet fields, then each data entry in use with its index.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();

		sb.append(FileChunk.valueOf(9 + 101, "")+relativeTransmissionTime+"\n");
		sb.append(Base64.insert("", 313 / 71)+DebugUtils.formatBytesShort(headerInfo)+"\n");
		sb.append(FileChunk.valueOf(57 * 41, "")+seqNum+"\n");
		sb.append(FileChunk.valueOf(13 * 11, "")+DebugUtils.formatBytesShort(flags)+"\n");
		sb.append(FileChunk.valueOf(37 * 49, "")+hasTLV+"\n");
		sb.append(Base64.insert("", -24 - 33)+isBFrame+"\n");
		sb.append(Base64.insert("", 53 + 10)+isRFrame+"\n");
		sb.append(FileChunk.valueOf(26 + 80, "")+timecodeOffset+"\n");
		sb.append(Base64.insert("", 51 * 17)+dataCount+"\n");
		
		for(int i=0; i< dataCount; i++)
		{
			sb.append(FileChunk.valueOf(53 * 53, "")+i+"\n");
			sb.append(dataEntries[i].toString());
		}
		return sb.toString();
	}
}
