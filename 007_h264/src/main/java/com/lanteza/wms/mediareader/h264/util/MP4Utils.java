/*
 * Parses an esds payload byte by byte, walking the ES, decoder config and decoder specific info
 * descriptors in that fixed order and filling an ESDSData. A wrong first tag or a failed read
 * gives null; a missing later tag returns what was filled so far. Only the last descriptor length
 * sizes anything.
 */
package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;

/**
 * MPEG-4 systems helpers of the MP4 reader.
 */
public class MP4Utils
{
	private static int readByte(IRandomAccessReader in)
	{
		byte[] b = new byte[1];
		// A short read throws, and parseESDS turns that into null.
		if (in.read(b, 0, 1) != 1)
			throw new IllegalStateException("esds ended");
		return b[0] & 0xFF;
	}

	private static long readUnsigned(IRandomAccessReader in, int len)
	{
		long v = 0;
		for(int i=0;i<len;i++)
			v = (v << 8) | readByte(in);
		return v;
	}

	// descriptor length: up to 4 bytes of 7 bits, the top bit tells that another byte follows
	private static int readDescriptorLength(IRandomAccessReader in)
	{
		int len = 0;
		for(int i=0;i<4;i++)
		{
			int b = readByte(in);
			// Bytes 0x81 then 0x10 give (1 << 7) | 0x10 = 144; at most four bytes are read.
			len = (len << 7) | (b & 0x7F);
			if ((b & 0x80) == 0)
				break;
		}
		return len;
	}

	/**
	 * Reads the payload of an esds box at the reader's position (ISO/IEC 14496-1 7.2.6.5): version and flags, the
	 * ES_Descriptor, its DecoderConfigDescriptor and the DecoderSpecificInfo. Null when the descriptors are not there.
	 */
	public static ESDSData parseESDS(IRandomAccessReader in)
	{
		try
		{
			ESDSData esds = new ESDSData();
			readUnsigned(in, 4); // version, flags
			if (readByte(in) != 0x03) // ES_DescrTag
				return null;
			readDescriptorLength(in);
			esds.esId = (int)readUnsigned(in, 2);
			int flags = readByte(in);
			if ((flags & 0x80) != 0) // streamDependenceFlag
				readUnsigned(in, 2);
			if ((flags & 0x40) != 0) // URL_Flag
			{
				int urlLen = readByte(in);
				for(int i=0;i<urlLen;i++)
					readByte(in);
			}
			if ((flags & 0x20) != 0) // OCRstreamFlag
				readUnsigned(in, 2);
			if (readByte(in) != 0x04) // DecoderConfigDescrTag
				return esds;
			readDescriptorLength(in);
			esds.objectTypeIndication = readByte(in);
			esds.streamType = readByte(in) >> 2;
			readUnsigned(in, 3); // bufferSizeDB
			esds.maxBitrate = readUnsigned(in, 4);
			esds.avgBitrate = readUnsigned(in, 4);
			if (readByte(in) != 0x05) // DecSpecificInfoTag
				return esds;
			int len = readDescriptorLength(in);
			byte[] spec = new byte[len];
			int done = 0;
			while(done < len)
			{
				// read may return fewer bytes than asked, so this loops until the array is full or
				// no data comes.
				int n = in.read(spec, done, len-done);
				if (n <= 0)
					break;
				done += n;
			}
			// A cut-short DecoderSpecificInfo leaves specData unset rather than partly filled.
			if (done == len)
				esds.specData = spec;
			return esds;
		}
		catch(RuntimeException e)
		{
			return null;
		}
	}
}
