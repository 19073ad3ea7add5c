/*
 * Parses the packet table of one hint sample into reusable QTHintEntry objects. parseEntry reads a
 * 2-byte packet count, then for each packet its RTP header fields, flags, an optional TLV block
 * and a run of data entries. These go into the preallocated entries and their QTHintDataEntry
 * children. setEntryCount runs before any indexed access so the array is large enough, and each
 * parse overwrites only the fields it reads.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

public class QTHintEntries
{
	/**
	 * Bit masks tested against the second flags byte of each packet.
	 */
	public static final int FLAG_HASTLV = 4;
	public static final int FLAG_ISBFRAME = 2;
	public static final int FLAG_ISRFRAME = 1;

	/**
	 * Number of hintEntries in use for the last parsed sample; the array can be longer.
	 */
	public int entryCount;
	
	public QTHintEntry[] hintEntries = null;
	
	public QTHintEntries()
	{
		this.entryCount = 0;
		// start with a preallocated array that is swapped for a larger one when needed
		hintEntries = new QTHintEntry[8];
		for(int i=0; i< hintEntries.length; i++)
		{
			hintEntries[i] = new QTHintEntry();
		}
	}

	/**
	 * Grows the array to exactly entryCount, keeping existing objects and creating new ones only
	 * for extra slots; it never shrinks, so a count of 3 after 20 leaves 20 slots.
	 */
	private final void growHintEntries()
	{
		if(entryCount > hintEntries.length)
		{
			QTHintEntry[] newHintEntries = new QTHintEntry[entryCount];
			for(int i=0; i< newHintEntries.length; i++)
			{
				if(i < hintEntries.length)
				{
					newHintEntries[i] = hintEntries[i];
				}
				else
				{
					newHintEntries[i] = new QTHintEntry();
				}
			}
			this.hintEntries = newHintEntries;
		}
	}
	
	public void setEntryCount(int entryCount)
	{
		this.entryCount = entryCount;
		this.growHintEntries();
	}
	
	public void parseEntry(byte[] hintData, int offset, int size)
	{
		QTHintEntry packet = null;
		int index = 0;
		int dataIndex = 0;
		// Packet count is 2 bytes; the following 2 bytes are skipped unread.
		int packetCount = BufferUtils.byteArrayToInt(hintData, offset, 2);
		offset +=2;
		offset +=2;
		
		this.setEntryCount(packetCount);

		for(index=0; index< packetCount; index++)
		{
			packet = this.hintEntries[index];
			
			packet.relativeTransmissionTime = BufferUtils.byteArrayToInt(hintData, offset, 4);
			offset +=4;

			// sub these two bytes with the first two bytes from the header info 
			System.arraycopy(hintData, offset, packet.headerInfo, 0, 2);
			offset +=2;
			// Forces the top bit of the first header byte on, the high bit of the RTP version
			// field, whatever the file held.
			packet.headerInfo[0] = (byte)(packet.headerInfo[0] | (byte)0x80);

			packet.seqNum = BufferUtils.byteArrayToInt(hintData, offset, 2);
			offset +=2;

			System.arraycopy(hintData, offset, packet.flags, 0, 2);
			offset +=2;

			// check to see if it has a TLV
			// check for B-Frames
			// check for R-Frames
			
			int dataCount = BufferUtils.byteArrayToInt(hintData, offset, 2);
			offset +=2;
			packet.setDataCount(dataCount);
			
			// Tested on the second flags byte; e.g. 0x06 sets hasTLV and isBFrame but not
			// isRFrame.
			packet.hasTLV = (packet.flags[1] & FLAG_HASTLV) == FLAG_HASTLV;
			packet.isBFrame = (packet.flags[1] & FLAG_ISBFRAME) == FLAG_ISBFRAME;
			packet.isRFrame = (packet.flags[1] & FLAG_ISRFRAME) == FLAG_ISRFRAME;
			packet.timecodeOffset = 0;
			
			if(packet.hasTLV == true)
			{
				int tlvDataSize = BufferUtils.byteArrayToInt(hintData, offset, 4);
				offset +=4;
				// bufSize counts bytes consumed in the TLV block, starting at 4 for the block's
				// own size field. With tlvDataSize 16 and one 12-byte entry, bufSize goes 4, 8,
				// 12, 16 and the loop stops with offset 16 bytes on.
				int bufSize = 4;		// skip the extra field
				byte[] tlvType = new byte[4];
				do
				{
					int entSize = BufferUtils.byteArrayToInt(hintData, offset, 4);
					// An entry smaller than its own 8-byte size and type header ends the block
					// early, leaving offset on that size field.
					if(entSize < 8)
					{
						break;
					}
					offset +=4;
					bufSize +=4;
					
					System.arraycopy(hintData, offset, tlvType, 0, 4);
					offset +=4;
					bufSize +=4;
					String tlvTypeStr = new String(tlvType);
					
					// Only one type is recognised; its first 4 payload bytes become
					// timecodeOffset, and other types are skipped by their size.
					if(tlvTypeStr.equals(Base64.insert("", 18 - -41)))
					{
						packet.timecodeOffset = BufferUtils.byteArrayToInt(hintData, offset, 4);
					}
					
					bufSize += entSize-8;					
					offset += entSize-8;
				}
				while(bufSize < tlvDataSize);
			}
			
			for(dataIndex=0; dataIndex< dataCount; dataIndex++)
			{
				QTHintDataEntry dataEntry = packet.dataEntries[dataIndex];
				
				dataEntry.dataSource = hintData[offset];
				offset++;
				
				switch(dataEntry.dataSource)
				{
					case QTHintEntry.DATAMODE_NOOP:
					{
						break;
					}
					case QTHintEntry.DATAMODE_IMMEDIATE:
					{
						// A one-byte count clamped to 0..14, the capacity of data; the 14 bytes
						// after it are always copied whatever the count.
						dataEntry.dataSize = BufferUtils.byteArrayToShort(hintData, offset, 1);
						if(dataEntry.dataSize < 0)
						{
							dataEntry.dataSize = 0;
						}
						else if(dataEntry.dataSize > dataEntry.data.length)
						{
							dataEntry.dataSize = dataEntry.data.length;
						}
						offset++;
						
						System.arraycopy(hintData, offset, dataEntry.data, 0, 14);
						offset+=14;
						break;
					}
					case QTHintEntry.DATAMODE_SAMPLE:
					{
						dataEntry.trackRefIndex = hintData[offset];
						offset++;
						
						dataEntry.length = BufferUtils.byteArrayToInt(hintData, offset, 2);
						offset+=2;
						
						dataEntry.sampleNumber = BufferUtils.byteArrayToInt(hintData, offset, 4);
						offset+=4;
						// The stored sample number is one lower than in the file, e.g. 5 becomes
						// 4; 0 stays 0.
						if(dataEntry.sampleNumber > 0)
						{
							dataEntry.sampleNumber--;
						}
						
						dataEntry.offset = BufferUtils.byteArrayToInt(hintData, offset, 4);
						offset+=4;
						
						dataEntry.bytesPerCompressionBlock = BufferUtils.byteArrayToInt(hintData, offset, 2);
						offset+=2;
						
						dataEntry.samplesPerCompressionBlock = BufferUtils.byteArrayToInt(hintData, offset, 2);
						offset+=2;
						break;
					}
					case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
					{
						dataEntry.trackRefIndex = hintData[offset];
						offset++;
						
						dataEntry.length = BufferUtils.byteArrayToInt(hintData, offset, 2);
						offset+=2;
						
						dataEntry.sampleDescriptionIndex = BufferUtils.byteArrayToInt(hintData, offset, 4);
						offset+=4;
						
						dataEntry.offset = BufferUtils.byteArrayToInt(hintData, offset, 4);
						offset+=4;

						dataEntry.reserved = BufferUtils.byteArrayToInt(hintData, offset, 4);
						offset+=4;
						break;
					}
				}
			}
		}
		
	}
	
	public String toString()
	{
		StringBuffer sb = new StringBuffer();

		sb.append(Base64.insert("", 962 / 149)+entryCount+"\n");
		for(int i=0; i< entryCount; i++)
		{
			sb.append(FileChunk.valueOf(-12 - -48, "")+i+"\n");
			sb.append(hintEntries[i].toString());
		}
		
		return sb.toString();
	}
}
