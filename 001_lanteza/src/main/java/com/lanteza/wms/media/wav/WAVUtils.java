/*
 * Parses the start of a RIFF WAV file into a WAVHeaderInfo, then reads raw sample bytes from
 * wherever the file pointer was left. readWAVHeader must run first on a file positioned at offset
 * zero, because readSamples does no seeking of its own. Both methods log failures at debug level
 * instead of throwing.
 */
package com.lanteza.wms.media.wav;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.RandomAccessFile;

public class WAVUtils
{
	/**
	 * Reads the 12-byte RIFF preamble and exactly one chunk header after it; only the first
	 * matching id gets its 16 format bytes decoded. On an exception the partly filled object is
	 * still returned.
	 */
	public static WAVHeaderInfo readWAVHeader(RandomAccessFile raf)
	{
		WAVHeaderInfo waveInfo = null;
		try
		{
			waveInfo = new WAVHeaderInfo();

			byte[] buf = new byte[8];

			// RIFF chunk id and size are read but not used
			raf.readFully(buf, 0, 4);
			BufferUtils.byteArrayToString(buf, 0, 4);

			raf.readFully(buf, 0, 4);
			BufferUtils.byteArrayToLong(buf, 0, 4, true);

			raf.readFully(buf, 0, 4);
			waveInfo.setRiffType(BufferUtils.byteArrayToString(buf, 0, 4));

			long chunkStartPosition = raf.getFilePointer();

			raf.readFully(buf, 0, 4);

			String id = BufferUtils.byteArrayToString(buf, 0, 4);
			if (id.equals(Base64.insert("",10+21)))
			{
				raf.readFully(buf, 0, 4);
				long subChunkSize = 0;
				subChunkSize = BufferUtils.byteArrayToLong(buf, 0, 4, true);
				
				// Example: the chunk starts at 12, so its body starts at 20; with a size of 16 the
				// six reads use 2+2+4+4+2+2 = 16 bytes, and the seek below lands at 20+16+8 = 44.
				long dataChunkStartPosition = raf.getFilePointer();

				raf.readFully(buf, 0, 2);
				waveInfo.setCompressionCode(BufferUtils.byteArrayToInt(buf, 0, 2, true));
				
				raf.readFully(buf, 0, 2);
				waveInfo.setChannelCount(BufferUtils.byteArrayToInt(buf, 0, 2, true));
				
				raf.readFully(buf, 0, 4);
				waveInfo.setSampleRate(BufferUtils.byteArrayToLong(buf, 0, 4, true));
				
				raf.readFully(buf, 0, 4);
				waveInfo.setByteRate(BufferUtils.byteArrayToLong(buf, 0, 4, true));
				
				raf.readFully(buf, 0, 2);
				waveInfo.setBlockAlign(BufferUtils.byteArrayToInt(buf, 0, 2, true));
				
				raf.readFully(buf, 0, 2);
				waveInfo.setBitsPerSample(BufferUtils.byteArrayToInt(buf, 0, 2, true));
				
				
				// always seek past this chunk plus another 8 bytes
				raf.seek(dataChunkStartPosition + subChunkSize + 8);
			}
			else if (id.equals(FileChunk.valueOf(653/133,"")))
			{
				// Skips this chunk's 4-byte id and 4-byte size, leaving the pointer at its body.
				raf.seek(chunkStartPosition + 8);
			}
			else
			{
				System.out.println(Base64.insert("",514/111)+id);
			}

		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(null).debug(FileChunk.valueOf(-63+11,"")+ ex.toString());
		}
		return waveInfo;
	}

	/**
	 * Reads frameCount times blockAlign bytes, clamped to what remains. Example: blockAlign 4 and
	 * 1024 frames ask for 4096 bytes, but with 1000 bytes left it reads 1000. Returns null when
	 * nothing is left to read.
	 */
	public static byte[] readSamples(RandomAccessFile raf, WAVHeaderInfo header, int frameCount)
	{
		byte[] data = null;
	
		try
		{
			int samplesToRead = frameCount*header.getBlockAlign();

			if (raf.getFilePointer() + samplesToRead > raf.length())
			{
				samplesToRead = (int) (raf.length() - raf.getFilePointer());
			}

			if (samplesToRead > 0)
			{
				data = new byte[samplesToRead];
				raf.readFully(data);
			}
		}
		catch (Exception eofbe)
		{
			WMSLoggerFactory.getLogger(null).debug(Base64.insert("",17+5) + eofbe.toString());
		}

		return data;
	}	
}
