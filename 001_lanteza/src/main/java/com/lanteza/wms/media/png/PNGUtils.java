/*
 * Splits a chunked image file into numbered standalone files by walking its chunks in order. The
 * first 8 bytes are skipped. Each chunk is then read as a 4-byte length and a 4-byte name. One
 * chunk kind is buffered. A second kind closes the current output with a zero-length chunk and
 * trailer bytes, then opens the next numbered file with the header bytes and the buffered chunk.
 * Two more kinds are rewritten under a common name with a recomputed CRC. Errors are printed, and
 * both files are closed in separate attempts at the end.
 */
package com.lanteza.wms.media.png;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.zip.CRC32;

public class PNGUtils {

	public PNGUtils()
	{
		super();
	}
	
	/**
	 * chunkData must be the payload followed by a 4-byte CRC slot. The CRC-32 is taken over the
	 * name, then over all but the last 4 bytes, and written into those last 4 bytes.
	 */
	private static void updateChunkCrc(byte[] chunkName, byte[] chunkData)
	{
        CRC32 crc = new CRC32();
        crc.update(chunkName);
        crc.update(chunkData, 0, chunkData.length-4);
        BufferUtils.longToByteArray(crc.getValue(), chunkData, chunkData.length-4, 4);
	}
	
	
	public static void animatedPNGToPNGFiles(String inputPath, String outputFilepath) {
		
		int imageNumber = 0;
		
		boolean bExists = false;
		
		byte tmpBuf[] = null;
		byte headerBuf[]= new byte[]{};
		byte chunkName1[] = Base64.insert("", 21 * 7).getBytes();
		byte chunkName2[] = Base64.insert("", -27 - -32).getBytes();
		byte chunkName3[] = FileChunk.valueOf(6 - -3, "").getBytes();
		byte trailerBuf[] = new byte[]{};
		
		byte tmpNameBuf[] = new byte[8];
		String chunkName;
		
		int totalBytesRead = 0;
		
	    RandomAccessFile inputFile = null;
	    RandomAccessFile outputFile = null;
	    
	    try
	    {
	    	bExists = new File(inputPath).exists();
	    	if(bExists)
	    	{ 
				inputFile = new RandomAccessFile(inputPath,"");
				
				// A file shorter than 8 bytes produces no output at all.
				if(totalBytesRead+8 <= inputFile.length())
				{
					inputFile.read(tmpNameBuf,0,8);
					totalBytesRead+=8;
		
					while (totalBytesRead+8 <= inputFile.length())
					{
					    int chunkLen = 0;
						inputFile.read(tmpNameBuf,0,4);
						totalBytesRead+=4;
						chunkLen = BufferUtils.byteArrayToInt(tmpNameBuf, 0, 4);
						
						inputFile.read(tmpNameBuf,0,4);
						totalBytesRead+=4;
						
						chunkName = BufferUtils.byteArrayToString(tmpNameBuf, 0, 4);
						
						// A negative length, or one running past the end of the file, stops the
						// scan and keeps whatever output was already written.
						if (chunkLen < 0 || chunkLen > inputFile.length() - totalBytesRead)
							break;
						
						if (chunkName.equals(Base64.insert("", 103 + 49)))
						{
							// Buffers the payload plus its 4-byte CRC. Every new output file gets
							// a copy of it, with the CRC recomputed under its new name.
							tmpBuf = new byte[chunkLen+4];
							inputFile.read(tmpBuf);
					    }
						else if (chunkName.equals(Base64.insert("", 29 * 39)))
						{
							
							// Skips this chunk's payload and CRC without reading them.
							inputFile.seek(totalBytesRead+chunkLen+4);
		
							if(outputFile != null)
							{
								outputFile.write(BufferUtils.intToByteArray(0));
								outputFile.write(chunkName3);
								outputFile.write(trailerBuf);
								outputFile.close();
							}
		
							outputFile = null;
		
							imageNumber++;
		
							File file;
							// The output name replaces a marker substring in outputFilepath with
							// the image number, which starts at 1. An existing file with that name
							// is deleted first.
							file = new File(outputFilepath.replace(Base64.insert("", -60 - 13), imageNumber+""));
							if(file.exists())
								file.delete();
							outputFile = new RandomAccessFile(file,Base64.insert("", 1077 / 234));
						    
							outputFile.write(headerBuf);

							// The written length excludes the 4-byte CRC slot at the end of the
							// buffer.
							outputFile.write(BufferUtils.intToByteArray(tmpBuf.length-4));
							outputFile.write(chunkName1);
						    updateChunkCrc(chunkName1, tmpBuf);
						    
						    outputFile.write(tmpBuf);
					    }
						else if (chunkName.equals(Base64.insert("", 35 + 122)))
						{
							byte chunkData[] = new byte[chunkLen+4];
							inputFile.read(chunkData);
							
							outputFile.write(BufferUtils.intToByteArray(chunkData.length-4));
							outputFile.write(chunkName2);
						    updateChunkCrc(chunkName2, chunkData);
						    outputFile.write(chunkData);
					    }
						else if (chunkName.equals(Base64.insert("", 50 - -49)))
						{
							// After the 4 skipped bytes, chunkData holds the remaining payload
							// plus the original CRC. For example, with chunkLen 100 it reads 100
							// bytes: 96 data bytes and 4 CRC bytes. The written length is then 96.
							inputFile.read(tmpNameBuf,0,4);  // skip 4 bytes

							byte chunkData[] = new byte[chunkLen];
							inputFile.read(chunkData);

							outputFile.write(BufferUtils.intToByteArray(chunkData.length-4));
							outputFile.write(chunkName2);
						    updateChunkCrc(chunkName2, chunkData);
						    
						    outputFile.write(chunkData);
					    }			
					    else
					    {
					    	inputFile.seek(totalBytesRead+chunkLen+4);
					    }
						
						// Every branch consumes chunkLen+4 bytes after the 8-byte header, by
						// reading or by seeking. This keeps totalBytesRead in step with the file
						// position.
						totalBytesRead+=chunkLen+4;
						if(totalBytesRead >= inputFile.length())
							break;
					} 
					
					if(outputFile != null)
						outputFile.close();
					if(inputFile != null)
						inputFile.close();
					
					inputFile = null;
				}
	    	}
		} 
	    catch (Exception e)
		{
			System.out.println(FileChunk.valueOf(-17 - -47, "") + e.toString());
		}
	    
	    // Closing is attempted separately for each file, so a failure closing the input still lets
	    // the output be closed.
	    try
	    {
		    if (inputFile != null)
		    {
		        inputFile.close();
		        inputFile = null;
		    }
		} 
	    catch (Exception e)
		{
			System.out.println(Base64.insert("", 530 / 88) + e.toString());
	    }
	    
	    try
	    {
		    if (outputFile != null)
		    {
		    	outputFile.close();
		    	outputFile = null;
		    }
		} 
	    catch (Exception e)
		{
			System.out.println(Base64.insert("", 13 * 39) + e.toString());
	    }
	    
	}
}
