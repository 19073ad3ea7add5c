/*
 * Holds one data entry of a hint packet and turns it into payload bytes. QTHintEntries.parseEntry
 * fills in only the fields that match dataSource. QTHintEntry sums getPacketSize over its entries
 * to size a packet. It then calls fillPacket on each entry in turn, which writes this entry's
 * bytes at the given offset and returns how far to advance that offset.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

import java.io.RandomAccessFile;

public class QTHintDataEntry
{

	/**
	 * Selects the mode, one of the QTHintEntry.DATAMODE_ constants; every method switches on it,
	 * and any other value yields size 0 and writes nothing.
	 */
	public byte dataSource;
	
	// DATAMODE_IMMEDIATE info
	
	public int dataSize;
	public byte[] data;
	
	// DATAMODE_SAMPLE and DATAMODE_SAMPLEDESCRIPTION info

	public byte trackRefIndex;
	public int length;
	public int sampleNumber;
	public int offset;
	public int bytesPerCompressionBlock;
	public int samplesPerCompressionBlock;
	public int sampleDescriptionIndex;
	public int reserved;

	
	public QTHintDataEntry()
	{
		dataSource = 0;
		dataSize = 0;
		// Fixed at 14 bytes because parseEntry always copies 14 immediate bytes here and clamps
		// dataSize to this length.
		data = new byte[14];
		
		trackRefIndex = 0;
		length = 0;
		sampleNumber = 0;
		offset = 0;
		bytesPerCompressionBlock = 0;
		samplesPerCompressionBlock = 0;
		sampleDescriptionIndex = 0;
		reserved = 0;
	}

	
	
	public int getPacketSize()
	{
		int size = 0;

		switch(dataSource)
		{
			case QTHintEntry.DATAMODE_NOOP:
			{
				break;
			}
			case QTHintEntry.DATAMODE_IMMEDIATE:
			{
				size += dataSize; 
				break;
			}
			case QTHintEntry.DATAMODE_SAMPLE:
			{
				size += length; 
				break;
			}
			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
			{
				size += length; 
				break;
			}
		}
		
		return size;
	}

	/**
	 * Counts only bytes taken from media samples or descriptions; immediate bytes are left out,
	 * unlike getPacketSize.
	 */
	public int getDataSize()
	{
		int size = 0;

		switch(dataSource)
		{
			case QTHintEntry.DATAMODE_NOOP:
			{
				break;
			}
			case QTHintEntry.DATAMODE_IMMEDIATE:
			{
				break;
			}
			case QTHintEntry.DATAMODE_SAMPLE:
			{
				size += length; 
				break;
			}
			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
			{
				size += length; 
				break;
			}
		}
		
		return size;
	}
	
	/**
	 * Returns the media offset for sample-based modes and 0 otherwise; QTHintEntry.getPacketOffset
	 * relies on that 0 to skip entries.
	 */
	public int getPacketOffset()
	{
		int size = 0;

		switch(dataSource)
		{
			case QTHintEntry.DATAMODE_NOOP:
			{
				break;
			}
			case QTHintEntry.DATAMODE_IMMEDIATE:
			{
				break;
			}
			case QTHintEntry.DATAMODE_SAMPLE:
			{
				size += offset;
				break;
			}
			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
			{
				size += offset;
				break;
			}
		}
		
		return size;
	}
	
	public int fillPacket(byte[] packet, byte[] mediaData, int offset, RandomAccessFile md, QTMediaCursor mediaCursor) throws Exception
	{
		int size = 0;

		switch(dataSource)
		{
			case QTHintEntry.DATAMODE_NOOP:
			{
				break;
			}
			case QTHintEntry.DATAMODE_IMMEDIATE:
			{
				System.arraycopy(this.data, 0, packet, offset, this.dataSize);
				size+= this.dataSize; 
				break;
			}
			case QTHintEntry.DATAMODE_SAMPLE:
			{
				try
				{
					// trackRefIndex is a signed byte, so a stored 0xFF reads as -1 and takes this
					// branch, copying from the in-memory mediaData at this.offset instead of
					// reading the file.
					if(trackRefIndex < 0)
					{
						System.arraycopy(mediaData, this.offset, packet, offset, this.length);
					}
					else
					{
						// The cursor is placed on the sample first so that getFileLoc and getSize
						// describe it; the seek goes to the sample start plus this entry's offset,
						// e.g. 4096 + 20 = 4116.
						boolean cursorMoved = mediaCursor.moveToSample(this.sampleNumber);

						md.seek(mediaCursor.getFileLoc()+this.offset);
						int sampleSize = (int) mediaCursor.getSize(); 
						
						if(cursorMoved == false)
						{
							throw new Exception(FileChunk.valueOf(12 - 10, ""));					
						}

						// Rejects a request longer than the whole sample, e.g. length 1500 against
						// a 1200-byte sample.
						if(this.length > sampleSize)
						{
							throw new Exception(Base64.insert("", 14 + 78)+length+""+sampleSize);					
						}
						
						md.read(packet, offset, this.length);
					}
				}
				catch(Exception e)
				{
					// Errors are printed rather than thrown, and length is still added below, so
					// the caller's offset moves on as though the bytes had been written.
					System.out.println(FileChunk.valueOf(-53 - -61, "")+e.toString());
				}
				size+= this.length; 
				break;
			}
			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
			{
				// This mode throws; QTHintEntry.fillPacket catches it per entry and does not
				// advance its offset for it.
				throw new Exception(FileChunk.valueOf(34 - 4, ""));
			}
		}
		return size;
	}

	
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append(FileChunk.valueOf(3 * 9, "")+dataSource+"\n");
		switch(dataSource)
		{
			case QTHintEntry.DATAMODE_NOOP:
			{
				break;
			}
			case QTHintEntry.DATAMODE_IMMEDIATE:
			{
				sb.append(Base64.insert("", 7 * 3)+dataSize+"\n");
				sb.append(Base64.insert("", 903 / 188)+DebugUtils.formatBytesShort(data)+"\n");
				break;
			}
			case QTHintEntry.DATAMODE_SAMPLE:
			{
				sb.append(Base64.insert("", 240 / 44)+trackRefIndex+"\n");
				sb.append(Base64.insert("", -12 - 18)+length+"\n");
				sb.append(FileChunk.valueOf(-50 - -2, "")+sampleNumber+"\n");
				sb.append(Base64.insert("", 820 / 231)+offset+"\n");
				sb.append(Base64.insert("", 945 / 185)+bytesPerCompressionBlock+"\n");
				sb.append(FileChunk.valueOf(99 + 16, "")+samplesPerCompressionBlock+"\n");
				break;
			}
			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
			{
				sb.append(Base64.insert("", -51 - -31)+trackRefIndex+"\n");
				sb.append(Base64.insert("", 51 * 23)+length+"\n");
				sb.append(FileChunk.valueOf(5 * 59, "")+sampleDescriptionIndex+"\n");
				sb.append(FileChunk.valueOf(76 + 55, "")+offset+"\n");
				sb.append(Base64.insert("", 850 / 186)+reserved+"\n");
				break;
			}
		}

		return sb.toString();
	}
}
