/*
 * Reads and writes FLV files and single tags, and inspects tag payloads. The file layout used
 * throughout is a 13-byte file header, then tags, each made of an 11-byte header, the payload and
 * a 4-byte trailing size of payload + 11. The writers put the header first (writeShortHeader or
 * writeHeader) and then tags (writeChunk). The readers skip the header (readHeader) and then read
 * tags one at a time (readChunk). The merge methods order per-stream audio, video and data lists
 * by absolute time, carrying each stream's running time between calls in a three-element
 * folderOffset array. Other helpers decode codec and frame bits, patch durations or cue-point
 * times, and parse AMF metadata.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.MP3Utils;

import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.time.FastDateFormat;

public final class FLVUtils
{
	/**
	 * Indexes 0..4 are slots of the int[] header that readChunkHeader and readPrevChunkHeader
	 * fill: tag type, 24-bit payload size, 32-bit timecode, and the first two payload bytes.
	 */
	public static final int FLV_CHUNKHEADER_ITYPE = 0;
	public static final int FLV_CHUNKHEADER_ISIZE = 1;
	public static final int FLV_CHUNKHEADER_ITIMECODE = 2;
	public static final int FLV_CHUNKHEADER_FIRSTBYTE = 3;
	public static final int FLV_CHUNKHEADER_SECONDBYTE = 4;
	/**
	 * Bytes in a tag header: 1 type, 3 size, 3 timecode, 1 extended timecode, 3 stream id.
	 */
	public static final int FLV_CHUNKHEADER_HEADERSIZE = 11;
	/**
	 * The 11 header bytes plus the first two payload bytes, which fill the FIRSTBYTE and
	 * SECONDBYTE slots.
	 */
	public static final int FLV_CHUNKHEADER_BUFFERSIZE = 13;
	/**
	 * Number of slots in the header array, matching indexes 0..4 above.
	 */
	public static final int FLV_CHUNKHEADER_VALUESIZE = 5;
	
	// frame type
	public static final int FLV_UFRAME		= 0;
	/**
	 * Values returned by getFrameType, i.e. bits 4-5 of the first video payload byte.
	 */
	public static final int FLV_KFRAME		= 1;
	public static final int FLV_DFRAME		= 3;
	public static final int FLV_PFRAME		= 2;
	
	// timecode indexes
	public static final int FLV_TCINDEXAUDIO	= 0;
	/**
	 * Positions in the three-element folderOffset arrays of interleavePackets and writePackets:
	 * audio, video, data.
	 */
	public static final int FLV_TCINDEXVIDEO	= 1;
	public static final int FLV_TCINDEXDATA		= 2;

	/**
	 * Returns one fixed string for codec id 0 and another fixed string for every other id.
	 */
	public static String streamCodecToString(int codecId)
	{
		String strRet = Base64.insert("",63*59);
		switch (codecId)
		{
			case 0:
				strRet = FileChunk.valueOf(-32-52,"");
				break;
		}
		return strRet;
	}

	/**
	 * Matches codecName case-insensitively against fixed names and returns an audio codec id, or
	 * -1 when none match; three names map to 10. The tests run in order, so the first match wins,
	 * and codecName must be non-null because equalsIgnoreCase is called on it.
	 */
	public static int audioCodecStringToId(String codecName)
	{
		int ret = -1;
		if (codecName.equalsIgnoreCase(Base64.insert("",33*33))
			|| codecName.equalsIgnoreCase(Base64.insert("",37*61))
			|| codecName.equalsIgnoreCase(Base64.insert("",91-77))
			)
		{
			ret = 10;
		}
		else if (codecName.equalsIgnoreCase(Base64.insert("",6+13)))
		{
			ret = 2;
		}
		else if (codecName.equalsIgnoreCase(FileChunk.valueOf(770/239,"")))
		{
			ret = 9;
		}
		else if (codecName.equalsIgnoreCase(Base64.insert("",1322/206)))
		{
			ret = 11;
		}
		else if (codecName.equalsIgnoreCase(Base64.insert("",-5-(-13))))
		{
			ret = 0;
		}
		else if (codecName.equalsIgnoreCase(Base64.insert("",-30-28)))
		{
			ret = 1;
		}
		else if (codecName.equalsIgnoreCase(Base64.insert("",39-40)))
		{
			ret = 3;
		}
		else if (codecName.equalsIgnoreCase(Base64.insert("",301/55)))
		{
			ret = 4;
		}
		else if (codecName.equalsIgnoreCase(Base64.insert("",5*53)))
		{
			ret = 5;
		}
		else if (codecName.equalsIgnoreCase(FileChunk.valueOf(17+6,"")))
		{
			ret = 6;
		}
		else if (codecName.equalsIgnoreCase(FileChunk.valueOf(-53-32,"")))
		{
			ret = 7;
		}
		else if (codecName.equalsIgnoreCase(FileChunk.valueOf(1009/188,"")))
		{
			ret = 8;
		}
		else if (codecName.equalsIgnoreCase(FileChunk.valueOf(386/97,"")))
		{
			ret = 15;
		}
		
		return ret;
	}
	
	/**
	 * Maps video codec ids 2..11 to fixed metadata strings; any other id keeps the default set
	 * first.
	 */
	public static String videoCodecToMetaDataString(int codecId)
	{
		String strRet = Base64.insert("",84+78);
		switch (codecId)
		{
			case 2:
				strRet = Base64.insert("",21*53);
				break;
			case 3:
				strRet = Base64.insert("",41*31);
				break;
			case 4:
				strRet = Base64.insert("",20+41);
				break;
			case 5:
				strRet = Base64.insert("",883/215);
				break;
			case 6:
				strRet = FileChunk.valueOf(36-6,"");
				break;
			case 7:
				strRet = Base64.insert("",11-(-11));
				break;
			case 8:
				strRet = Base64.insert("",86-19);
				break;
			case 9:
				strRet = FileChunk.valueOf(727/119,"");
				break;
			case 10:
				strRet = Base64.insert("",19*55);
				break;
			case 11:
				strRet = FileChunk.valueOf(61*3,"");
				break;
		}
		return strRet;
	}
	
	/**
	 * Same pattern for audio ids 0..11 and 15; other ids keep the default.
	 */
	public static String audioCodecToMetaDataString(int codecId)
	{
		String strRet = FileChunk.valueOf(25*37,"");
		switch (codecId)
		{
			case 0:
				strRet = FileChunk.valueOf(83-66,"");
				break;
			case 1:
				strRet = FileChunk.valueOf(751/223,"");
				break;
			case 2:
				strRet = Base64.insert("",33*31);
				break;
			case 3:
				strRet = Base64.insert("",37*19);
				break;
			case 4:
				strRet = Base64.insert("",3*57);
				break;
			case 5:
				strRet = Base64.insert("",-23-34);
				break;
			case 6:
				strRet = FileChunk.valueOf(21*39,"");
				break;
			case 7:
				strRet = Base64.insert("",55*11);
				break;
			case 8:
				strRet = FileChunk.valueOf(17*45,"");
				break;
			case 9:
				strRet = FileChunk.valueOf(925/234,"");
				break;
			case 10:
				strRet = Base64.insert("",79+77);
				break;
			case 11:
				strRet = Base64.insert("",68+13);
				break;
			case 15:
				strRet = Base64.insert("",42+22);
				break;
		}
		return strRet;
	}
	
	/**
	 * Reverse of the video name tables: a case-insensitive match gives ids 2..11, with several
	 * accepted names for 7, 9, 10 and 11, and -1 when nothing matches; a null codecName throws.
	 */
	public static int videoCodecStringToId(String codecName)
	{
		int ret = -1;
		if (codecName.equalsIgnoreCase(FileChunk.valueOf(434/78,""))
			|| codecName.equalsIgnoreCase(FileChunk.valueOf(1-(-1),""))
			|| codecName.equalsIgnoreCase(Base64.insert("",21-37))
			)
		{
			ret = 7;
		}
		else if (codecName.equalsIgnoreCase(FileChunk.valueOf(7*19,"")))
		{
			ret = 2;
		}
		else if (codecName.equalsIgnoreCase(FileChunk.valueOf(53+32,"")))
		{
			ret = 3;
		}
		else if (codecName.equalsIgnoreCase(FileChunk.valueOf(-8-(-31),"")))
		{
			ret = 4;
		}
		else if (codecName.equalsIgnoreCase(Base64.insert("",10-57)))
		{
			ret = 5;
		}
		else if (codecName.equalsIgnoreCase(Base64.insert("",28-16)))
		{
			ret = 6;
		}
		else if (codecName.equalsIgnoreCase(Base64.insert("",7*17)))
		{
			ret = 8;
		}
		else if (codecName.equalsIgnoreCase(FileChunk.valueOf(29*15,""))
			|| codecName.equalsIgnoreCase(Base64.insert("",404/109))
			|| codecName.equalsIgnoreCase(FileChunk.valueOf(125-49,""))
			|| codecName.equalsIgnoreCase(FileChunk.valueOf(-38-33,""))
			)
		{
			ret = 10;
		}
		else if (codecName.equalsIgnoreCase(Base64.insert("",-38-63))
			|| codecName.equalsIgnoreCase(Base64.insert("",84+81))
			|| codecName.equalsIgnoreCase(Base64.insert("",600/190))
			|| codecName.equalsIgnoreCase(FileChunk.valueOf(33+107,""))
			)
		{
			ret = 11;
		}
		else if (codecName.equalsIgnoreCase(FileChunk.valueOf(1124/245,""))
			|| codecName.equalsIgnoreCase(Base64.insert("",48+88))
			)
		{
			ret = 9;
		}
		return ret;
	}
	
	public static String frameTypeToString(int frameType)
	{
		String strRet = "";
		switch (frameType)
		{
			case FLV_KFRAME:
				strRet = "";
				break;
			case FLV_PFRAME:
				strRet = "";
				break;
			case FLV_DFRAME:
				strRet = "";
				break;
		}
		return strRet;
	}
	
	/**
	 * Unknown ids keep the default, a fixed prefix followed by the decimal id, so id 12 yields the
	 * prefix and then "12".
	 */
	public static String audioCodecToString(int codecId)
	{
		String strRet = FileChunk.valueOf(29*23,"")+codecId+"";
		switch (codecId)
		{
			case 0:
				strRet = Base64.insert("",923/176);
				break;
			case 1:
				strRet = Base64.insert("",65+4);
				break;
			case 2:
				strRet = FileChunk.valueOf(31*31,"");
				break;
			case 3:
				strRet = Base64.insert("",590/133);
				break;
			case 4:
				strRet = Base64.insert("",102-49);
				break;
			case 5:
				strRet = Base64.insert("",-25-(-55));
				break;
			case 6:
				strRet = FileChunk.valueOf(-45-(-16),"");
				break;
			case 7:
				strRet = FileChunk.valueOf(29*63,"");
				break;
			case 8:
				strRet = FileChunk.valueOf(61*21,"");
				break;
			case 9:
				strRet = Base64.insert("",70+87);
				break;
			case 10:
				strRet = Base64.insert("",30+79);
				break;
			case 11:
				strRet = Base64.insert("",295/73);
				break;
			case 15:
				strRet = FileChunk.valueOf(203/46,"");
				break;
		}
		return strRet;
	}
	
	/**
	 * Same scheme as audioCodecToString for video ids 2..11.
	 */
	public static String videoCodecToString(int codecId)
	{
		String strRet = FileChunk.valueOf(61*37,"")+codecId+"";
		switch (codecId)
		{
			case 2:
				strRet = FileChunk.valueOf(-38-58,"");
				break;
			case 3:
				strRet = FileChunk.valueOf(634/132,"");
				break;
			case 4:
				strRet = Base64.insert("",37*31);
				break;
			case 5:
				strRet = FileChunk.valueOf(9+23,"");
				break;
			case 6:
				strRet = Base64.insert("",928/246);
				break;
			case 7:
				strRet = Base64.insert("",56-10);
				break;
			case 8:
				strRet = FileChunk.valueOf(31+86,"");
				break;
			case 9:
				strRet = Base64.insert("",42+79);
				break;
			case 10:
				strRet = Base64.insert("",1+4);
				break;
			case 11:
				strRet = FileChunk.valueOf(829/207,"");
				break;
		}
		return strRet;
	}
	
	/**
	 * Reads the frame type from the FIRSTBYTE slot of a header array. The 0x03 mask keeps bits
	 * 4-5, so 0x17 gives 1 (FLV_KFRAME) and 0x27 gives 2.
	 */
	public static int getFrameType(int[] data)
	{
		return (data[3]>>4)&0x03;
	}

	public static int getFrameType(int b)
	{
		return (b>>4)&0x03;
	}

	/**
	 * The audio codec id is the high nibble of the first audio payload byte: 0xAF gives 10.
	 */
	public static int getAudioCodec(int b)
	{
		return (b>>4)&0x0F;
	}
	
	/**
	 * The video codec id is the low nibble of the first video payload byte: 0x17 gives 7.
	 */
	public static int getVideoCodec(int b)
	{
		return b&0x0F;
	}
	
	/**
	 * The byte is sign-extended first, but the 0x03 mask drops the extension, so results match the
	 * int overload.
	 */
	public static int getFrameType(byte b)
	{
		return (b>>4)&0x03;
	}

	/**
	 * Loops because InputStream.read may return fewer bytes than asked. It returns -1 if the
	 * stream ends before len bytes arrive, even after a partial read, and len otherwise.
	 */
	private static int readFully(InputStream in, byte[] buf, int off, int len) throws IOException
	{
		int total = 0;
		while (total < len)
		{
			int count = in.read(buf, off+total, len-total);
			if (count == -1)
				return -1;
			total += count;
		}
		return total;
	}

	/**
	 * Reads one complete tag: type, 24-bit size, 24-bit timecode, four skipped bytes (extended
	 * timecode and stream id), the payload, then the 4-byte trailing size, leaving the stream at
	 * the next tag. The extended byte is not used, so timecodes stay within 0..16777215. A null
	 * stream, or an end of stream at any step (the trailer included), gives null.
	 */
	public static AMFPacket readChunk(InputStream in)
	{
		byte[] data = new byte[4];
		if (in == null)
			return null;

		AMFPacket packet = null;
		try
		{
			int len = 0;
			len = readFully(in, data, 0, 1);
			if (len != -1)
			{
				int type = 255 & data[0];
				len = readFully(in, data, 0, 3);
				if (len != -1)
				{
					int size = BufferUtils.byteArrayToInt(data, 0, 3, false);
					len = readFully(in, data, 0, 3);
					if (len != -1)
					{
						long timecode = BufferUtils.byteArrayToInt(data, 0, 3, false);
						len = readFully(in, data, 0, 4);
						if (len != -1)
						{
							packet = new AMFPacket(type,0,size);
							packet.setTimecode(timecode);
							// The payload array is sized from the 24-bit header field, up to
							// 16777215 bytes.
							byte[] p = new byte[size];
							len = readFully(in, p, 0, size);
							if (len != -1)
							{
								packet.addData(p, 0, size);
								len = readFully(in, data, 0, 4);
							}
						}
					}
				}
			}
			// Any -1 along the chain discards the partly built packet.
			if (len == -1)
				packet = null;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.insert("",1190/224)+e.toString());
		}
		return packet;
	}

	/**
	 * DataInput variant: readFully throws EOFException instead of returning -1, and any exception,
	 * end of input included, yields null without logging.
	 */
	public static AMFPacket readChunk(DataInput in)
	{
		byte[] data = new byte[4];
		if (in == null)
			return null;

		AMFPacket packet = null;
		try
		{
			in.readFully(data, 0, 1);
			int type = 255 & data[0];
			in.readFully(data, 0, 3);
			int size = BufferUtils.byteArrayToInt(data, 0, 3, false);
			in.readFully(data, 0, 3);
			long timecode = BufferUtils.byteArrayToInt(data, 0, 3, false);
			in.readFully(data, 0, 4);
			packet = new AMFPacket(type,0,size);
			packet.setTimecode(timecode);
			byte[] p = new byte[size];
			in.readFully(p);
			packet.addData(p, 0, size);
			in.readFully(data, 0, 4);
		}
		catch(Exception e)
		{
			packet = null;
		}
		return packet;
	}
	
	/**
	 * Steps back one tag; the file pointer must sit just past a tag's trailing size. Example at
	 * pointer 1000 with trailer 111 (100 payload + 11): seek 996, read the size and return to
	 * 1000, seek 1000-115 = 885 (that tag's start), read 13 bytes to 898, then seek to 896 =
	 * 885+11, the payload start.
	 */
	public static void readPrevChunkHeader(RandomAccessFile rafile, byte[] bytes, int[] header)
	{
		// 0x7F marks that nothing was read. It stays when the file is null, the size is not
		// positive, or a failure comes before the type byte is stored.
		header[FLV_CHUNKHEADER_ITYPE] = 0x7F;
		
		if (rafile == null)
			return;
		
		try
		{
			rafile.seek(rafile.getFilePointer()-4);
			rafile.readFully(bytes, 0, 4);
			int size = BufferUtils.byteArrayToInt(bytes, 0, 4, false);
			// A zero size, such as the trailer right after the 13-byte file header, means there is
			// no earlier tag, and the pointer ends where it started.
			if (size > 0)
			{

				rafile.seek(rafile.getFilePointer()-(size+4));
				rafile.readFully(bytes, 0, FLV_CHUNKHEADER_BUFFERSIZE);
				header[FLV_CHUNKHEADER_ITYPE] = (bytes[0] & 0xff);
				header[FLV_CHUNKHEADER_ISIZE] = (bytes[1] & 0xFF); 
				header[FLV_CHUNKHEADER_ISIZE] <<= 8; header[FLV_CHUNKHEADER_ISIZE] |= (bytes[2] & 0xFF); 
				header[FLV_CHUNKHEADER_ISIZE] <<= 8; header[FLV_CHUNKHEADER_ISIZE] |= (bytes[3] & 0xFF); 
				// Byte 7 is the extended timecode and becomes the top byte: bytes 4-7 of 12 34 56
				// 01 give 0x01123456.
				header[FLV_CHUNKHEADER_ITIMECODE] = (bytes[7] & 0xFF); 
				header[FLV_CHUNKHEADER_ITIMECODE] <<= 8; header[FLV_CHUNKHEADER_ITIMECODE] |= (bytes[4] & 0xFF); 
				header[FLV_CHUNKHEADER_ITIMECODE] <<= 8; header[FLV_CHUNKHEADER_ITIMECODE] |= (bytes[5] & 0xFF); 
				header[FLV_CHUNKHEADER_ITIMECODE] <<= 8; header[FLV_CHUNKHEADER_ITIMECODE] |= (bytes[6] & 0xFF); 
				header[FLV_CHUNKHEADER_FIRSTBYTE] = (bytes[FLV_CHUNKHEADER_HEADERSIZE] & 0xFF);
				header[FLV_CHUNKHEADER_SECONDBYTE] = (bytes[FLV_CHUNKHEADER_HEADERSIZE+1] & 0xFF);
				
				// Backs up over the two payload bytes already read, so the pointer lands on the
				// payload start.
				rafile.seek(rafile.getFilePointer()-2);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.insert("",73+100)+e.toString());
		}
	}
	
	/**
	 * Reads 13 bytes at the file pointer into the header slots and leaves the pointer at the
	 * payload start (start + 11), so the caller can read ISIZE payload bytes next. On failure only
	 * the type is reset to 0x7F, and the other slots and the pointer may hold partial results.
	 */
	public static void readChunkHeader(RandomAccessFile rafile, byte[] bytes, int[] header)
	{
		long pos = 0;
		header[FLV_CHUNKHEADER_ITYPE] = 0x7F;
		
		if (rafile == null)
			return;
		
		try
		{
			pos = rafile.getFilePointer();
			rafile.readFully(bytes, 0, FLV_CHUNKHEADER_BUFFERSIZE);
			header[FLV_CHUNKHEADER_ITYPE] = (bytes[0] & 0xff);
			header[FLV_CHUNKHEADER_ISIZE] = (bytes[1] & 0xFF); 
			header[FLV_CHUNKHEADER_ISIZE] <<= 8; header[FLV_CHUNKHEADER_ISIZE] |= (bytes[2] & 0xFF); 
			header[FLV_CHUNKHEADER_ISIZE] <<= 8; header[FLV_CHUNKHEADER_ISIZE] |= (bytes[3] & 0xFF); 
			header[FLV_CHUNKHEADER_ITIMECODE] = (bytes[7] & 0xFF); 
			header[FLV_CHUNKHEADER_ITIMECODE] <<= 8; header[FLV_CHUNKHEADER_ITIMECODE] |= (bytes[4] & 0xFF); 
			header[FLV_CHUNKHEADER_ITIMECODE] <<= 8; header[FLV_CHUNKHEADER_ITIMECODE] |= (bytes[5] & 0xFF); 
			header[FLV_CHUNKHEADER_ITIMECODE] <<= 8; header[FLV_CHUNKHEADER_ITIMECODE] |= (bytes[6] & 0xFF); 
			// Unlike readPrevChunkHeader, these two bytes are stored without masking, so values of
			// 0x80 or more become negative. getFrameType, getVideoCodec and the 0xFF mask in
			// isVideoKeyFrame(int[]) give the same results either way.
			header[FLV_CHUNKHEADER_FIRSTBYTE] = (bytes[FLV_CHUNKHEADER_HEADERSIZE]);
			header[FLV_CHUNKHEADER_SECONDBYTE] = (bytes[FLV_CHUNKHEADER_HEADERSIZE+1]);
			
			rafile.seek(pos+FLV_CHUNKHEADER_HEADERSIZE);
		}
		catch(Exception e)
		{
			header[FLV_CHUNKHEADER_ITYPE] = 0x7F;
		}
	}
	
	/**
	 * Skips the 13-byte file header (signature with version, flags, header length, first trailing
	 * size) without checking its contents. Returns false if the stream ends before all 13 bytes
	 * are read.
	 */
	public static boolean readHeader(InputStream in)
	{
		byte[] data = new byte[4];
		if (in == null)
			return false;

		boolean ret = true;
		try
		{
			int len=0;
			len = readFully(in,data,0,4);
			if (len != -1)
			{
				len = readFully(in,data,0,1);
				if (len != -1)
				{
					len = readFully(in,data,0,4);
					if (len != -1)
					{
						len = readFully(in,data,0,4);
					}
				}
			}
			if (len == -1)
				ret = false;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.valueOf(501/159,"")+e.toString());
		}
		
		return ret;
	}
	
	/**
	 * DataInput variant: any exception, end of input included, is logged and gives false.
	 */
	public static boolean readHeader(DataInput in)
	{
		byte[] data = new byte[4];
		if (in == null)
			return false;

		boolean ret = true;
		try
		{
			in.readFully(data,0,4);
			in.readFully(data,0,1);
			in.readFully(data,0,4);
			in.readFully(data,0,4);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.valueOf(596/112,"")+e.toString());
			ret = false;
		}
		
		return ret;
	}
	
	/**
	 * Writes the 13-byte file header: signature with version 1, flags 0x05 (audio and video
	 * present under the FLV header flags), header length 9, and a zero first trailing size. Tags
	 * written by writeChunk follow directly.
	 */
	public static void writeShortHeader(OutputStream out)
	{
		byte[] data = new byte[4];
		if (out == null)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.insert("",616/95));
			return;
		}

		try
		{
			data[0]='F';
			data[1]='L';
			data[2]='V';
			data[3]=(byte)0x01;
			out.write(data);

			data[0]=(byte)0x05;
			out.write(data,0,1);
			
			data[0]= (byte)0x00;
			data[1]= (byte)0x00;
			data[2]= (byte)0x00;
			data[3]= (byte)0x09;
			out.write(data);
			
			data[0]= (byte)0x00;
			data[1]= (byte)0x00;
			data[2]= (byte)0x00;
			data[3]= (byte)0x00;
			out.write(data);

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.insert("",17+10)+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Same 13 bytes as the OutputStream variant, written to a DataOutput.
	 */
	public static void writeShortHeader(DataOutput out)
	{
		byte[] data = new byte[4];
		if (out == null)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.valueOf(55*23,""));
			return;
		}

		try
		{
			data[0]='F';
			data[1]='L';
			data[2]='V';
			data[3]=(byte)0x01;
			out.write(data);

			data[0]=(byte)0x05;
			out.write(data,0,1);
			
			data[0]= (byte)0x00;
			data[1]= (byte)0x00;
			data[2]= (byte)0x00;
			data[3]= (byte)0x09;
			out.write(data);
			
			data[0]= (byte)0x00;
			data[1]= (byte)0x00;
			data[2]= (byte)0x00;
			data[3]= (byte)0x00;
			out.write(data);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.insert("",48-(-56))+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Passes -1 codec ids and a null encoder, so those entries are left out of the metadata.
	 */
	public static void writeHeader(OutputStream out,double duration, Map map)
	{
		writeHeader(out,duration,-1,-1,null,map);
	}
	
	/**
	 * Writes the 13-byte file header, then one script-data tag (type 18) at timecode 0. Its body
	 * is an AMF list: a fixed string, then a mixed array holding the duration, the current time
	 * formatted in SystemUtils' default zone and locale, the codec ids when >= 0, the encoder when
	 * non-null, and every map entry.
	 */
	public static void writeHeader(OutputStream out,double duration, int videocodecid, int audiocodecid, String encoder, Map map)
	{
		byte[] data = new byte[4];
		if (out == null)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.insert("",-43-(-16)));
			return;
		}

		try
		{
			data[0]='F';
			data[1]='L';
			data[2]='V';
			data[3]=(byte)0x01;
			out.write(data);

			data[0]=(byte)0x05;
			out.write(data,0,1);
			
			data[0]= (byte)0x00;
			data[1]= (byte)0x00;
			data[2]= (byte)0x00;
			data[3]= (byte)0x09;
			out.write(data);
			
			data[0]= (byte)0x00;
			data[1]= (byte)0x00;
			data[2]= (byte)0x00;
			data[3]= (byte)0x00;
			out.write(data);
			
			int dataType = 18;
			String creationDate = FastDateFormat.getInstance(Base64.insert("",1183/195),SystemUtils.defaultTimeZone,SystemUtils.defaultLocale).format(new Date());
			AMFDataList dataList = new AMFDataList();
			AMFDataMixedArray mixedArray = new AMFDataMixedArray();
			mixedArray.put(Base64.insert("",31*31),new AMFDataItem(duration));
			mixedArray.put(FileChunk.valueOf(425/133,""),new AMFDataItem(creationDate));
			if (audiocodecid >= 0)
				mixedArray.put(Base64.insert("",9-47),new AMFDataItem(audiocodecid));
			if (videocodecid >= 0)
				mixedArray.put(Base64.insert("", -58-11),new AMFDataItem(videocodecid));
			if (encoder != null)
				mixedArray.put(FileChunk.valueOf(1066/200,""),new AMFDataItem(encoder));
			
			// Each value is converted on its own through AMFUtils.convertParams, and entries that
			// convert to null are skipped. Keys are cast to String, so a non-String key throws
			// inside the try, after the file header is written but before the metadata tag.
			if (map != null)
			{
				Object[] paramData = new Object[1];
				Set keySet = map.keySet();
				for(String key:(Set<String>)keySet)
				{
					paramData[0] = map.get(key);
					AMFData[] retVals = AMFUtils.convertParams(paramData);
					if (retVals != null)
						mixedArray.put(key,retVals[0]);
				}
			}
			
			dataList.add(new AMFDataItem(Base64.insert("",1101/228)));
			dataList.add(mixedArray);
			// The size field is the serialized length, so writeChunk writes exactly these bytes.
			byte[] ba = dataList.serialize();
			int size = ba.length;
			writeChunk(out,ByteBuffer.wrap(ba), size, 0,(byte)dataType);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.insert("",53*33)+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Writes one tag: type, 24-bit big-endian size, timecode with its low 24 bits big-endian and
	 * bits 24-31 in the extended byte, three zero stream-id bytes, the payload, and the trailing
	 * size. For size 100 and timecode 0x01234567 the timecode bytes are 23 45 67 01 and the
	 * trailer is 111 (0x0000006F).
	 */
	public static void writeChunk(OutputStream out, ByteBuffer buffer, int size, long timecode, byte type)
	{
		byte[] data = new byte[4]; 
		if (out == null)
			return;

		try
		{			
			data[0] = (byte)(0x00FF & type);
			out.write(data, 0, 1);
			
			// Only the low 24 bits of size fit in the header, while the trailer below carries the
			// full size + 11.
			data[0] = (byte) (0x00FF & (size >> 16));
			data[1] = (byte) (0x00FF & (size >> 8));
			data[2] = (byte) (0x00FF & size);
			out.write(data, 0, 3);

			data[0] = (byte) ((0x00FFL & (timecode >> 16)));
			data[1] = (byte) ((0x00FFL & (timecode >> 8)));
			data[2] = (byte) ((0x00FFL & timecode));
			data[3] = (byte) ((0x00FFL & (timecode >> 24)));
			out.write(data, 0, 4);
			
			data[0] = (byte)0;
			data[1] = (byte)0;
			data[2] = (byte)0;
			out.write(data, 0, 3);
			
			if (buffer != null)
			{
				// The payload is copied from the backing array at arrayOffset for size bytes,
				// whatever the buffer's position. A buffer without an accessible array makes
				// array() throw, which is logged after the header is already out. A null buffer
				// writes only the header and trailer.
				byte[] ba = buffer.array();
				int offset = buffer.arrayOffset();
				if (ba != null)
					out.write(ba,offset,size);
				else
					WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.valueOf(42+88,"")+size);
			}
			
			// readPrevChunkHeader and getLastTC read this value to step back to the tag's start.
			int tagSize = size + 11;
			data[0] = (byte) (0xFF & (tagSize >> 24));
			data[1] = (byte) (0xFF & (tagSize >> 16));
			data[2] = (byte) (0xFF & (tagSize >> 8));
			data[3] = (byte) (0xFF & tagSize);
			out.write(data);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.insert("",27*55)+e.toString());
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.insert("",45*3)+type);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.valueOf(-66-22,"")+buffer);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.valueOf(63-5,"")+timecode);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.valueOf(353/59,"")+size);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.valueOf(46-48,"")+data);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.insert("",-47-43)+out);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.valueOf(3*53,"")+e.toString());
			
			e.printStackTrace();
		}
	}

	/**
	 * Same byte layout as the OutputStream variant, written to a DataOutput.
	 */
	public static void writeChunk(DataOutput out, ByteBuffer buffer, int size, long timecode, byte type)
	{
		byte[] data = new byte[4]; 
		if (out == null)
			return;

		try
		{			
			data[0] = (byte)(0x00FF & type);
			out.write(data, 0, 1);
			
			data[0] = (byte) (0x00FF & (size >> 16));
			data[1] = (byte) (0x00FF & (size >> 8));
			data[2] = (byte) (0x00FF & size);
			out.write(data, 0, 3);

			data[0] = (byte) ((0x00FFL & (timecode >> 16)));
			data[1] = (byte) ((0x00FFL & (timecode >> 8)));
			data[2] = (byte) ((0x00FFL & timecode));
			data[3] = (byte) ((0x00FFL & (timecode >> 24)));
			out.write(data, 0, 4);
			
			data[0] = (byte)0;
			data[1] = (byte)0;
			data[2] = (byte)0;
			out.write(data, 0, 3);
			
			if (buffer != null)
			{
				byte[] ba = buffer.array();
				int offset = buffer.arrayOffset();
				if (ba != null)
					out.write(ba,offset,size);
				else
					WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.valueOf(31*45,"")+size);
			}
			
			int tagSize = size + 11;
			data[0] = (byte) (0xFF & (tagSize >> 24));
			data[1] = (byte) (0xFF & (tagSize >> 16));
			data[2] = (byte) (0xFF & (tagSize >> 8));
			data[3] = (byte) (0xFF & tagSize);
			out.write(data);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.valueOf(50-45,"")+e.toString());
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.valueOf(103+116,"")+type);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.insert("",-16-(-39))+buffer);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.valueOf(42-(-56),"")+timecode);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.insert("",26-10)+size);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.insert("",27*59)+data);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.valueOf(-71+120,"")+out);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.insert("",9-22)+e.toString());
			
			e.printStackTrace();
		}

	}
	
	/**
	 * No type list is passed, so every data packet gets type 18.
	 */
	public static List interleavePackets(List audioTimes, List audioData, List videoTimes, List videoData, List dataTimes, List dataData, long[] offsets)
	{
		return interleavePackets(audioTimes, audioData, videoTimes, videoData, dataTimes, dataData, null, offsets);
	}
	
	// return is a List containing AMFPacket objects
	public static List<AMFPacket> interleavePackets(List audioTimes, List audioData, List videoTimes, List videoData, List dataTimes, List dataData, List dataTypeList, long[] folderOffset)
	{
		// Merges the three streams into one time-ordered list without changing the input lists.
		// Each times list holds per-stream deltas: a packet's absolute time is its delta plus the
		// previous absolute time of the same stream, starting from folderOffset. The smallest
		// absolute time goes next, and ties prefer data, then video, then audio. With offsets
		// {1000,1000,0}, audio [0,23], video [0,40] and no data, the order is video 1000, audio
		// 1000, audio 1023, video 1040.
		ByteBuffer dAudio = null;
		long tAudio = 0;
		ByteBuffer dVideo = null;
		long tVideo = 0;
		long tData = 0;
		AMFPacket flvChunk = null;
				
		int iAudio = 0;
		int iVideo = 0;
		int iData = 0;

		List totalData = new ArrayList();
		
		try
		{
			// folderOffset is both input and output: after a full merge it holds each stream's
			// last absolute time, so a later call continues from there.
			long prevTimeAudio = folderOffset[0];
			long prevTimeVideo = folderOffset[1];
			long prevTimeData = folderOffset[2];
	
			long atime = Long.MAX_VALUE;
			long vtime = Long.MAX_VALUE;
			long dtime = Long.MAX_VALUE;
			
			while (true)
			{
				// Ends once every index reaches the end of its list. An exhausted stream keeps its
				// time at Long.MAX_VALUE and so is never chosen.
				if (audioTimes.size() == iAudio && videoTimes.size() == iVideo && dataTimes.size() == iData)
					break;

				atime = Long.MAX_VALUE;
				vtime = Long.MAX_VALUE;
				dtime = Long.MAX_VALUE;
				tAudio = 0;
				tVideo = 0;
				tData = 0;
				
				dAudio = null;
				dVideo = null;
				flvChunk = null;
								
				if (audioTimes.size() > iAudio)
				{
					tAudio = ((Long) (audioTimes.get(iAudio)));
					atime = tAudio + prevTimeAudio;
				}

				if (videoTimes.size() > iVideo)
				{
					tVideo = ((Long) (videoTimes.get(iVideo)));
					vtime = tVideo + prevTimeVideo;
				}

				if (dataTimes.size() > iData)
				{
					tData = ((Long) (dataTimes.get(iData)));
					dtime = tData + prevTimeData;
				}

				// dataTypeList, when given, must run parallel to dataTimes; without it data
				// packets get type 18.
				if (dtime <= vtime && dtime <= atime)
				{
					dAudio = ((ByteBuffer)(dataData.get(iData)));
					byte dataType = 18;
					if(dataTypeList != null)
					{
						int iDataType = ((Integer)(dataTypeList.get(iData))).intValue();
						dataType = (byte)iDataType;
					}
					
					flvChunk = new AMFPacket();
					flvChunk.setType(dataType);
					// The packet keeps the delta as timecode and the computed absolute time as
					// absTimecode.
					flvChunk.setTimecode(tData);
					flvChunk.setAbsTimecode(dtime);
					flvChunk.setDataBuffer(dAudio);
					prevTimeData = dtime;
					iData++;
				}
				else if (vtime <= atime && vtime <= dtime)
				{
					dVideo = ((ByteBuffer)(videoData.get(iVideo)));
					flvChunk = new AMFPacket();
					flvChunk.setType(9);
					flvChunk.setTimecode(tVideo);
					flvChunk.setAbsTimecode(vtime);
					flvChunk.setDataBuffer(dVideo);
					prevTimeVideo = vtime;
					iVideo++;
				}
				else
				{
					dAudio = ((ByteBuffer)(audioData.get(iAudio)));
					flvChunk = new AMFPacket();
					flvChunk.setType(8);
					flvChunk.setTimecode(tAudio);
					flvChunk.setAbsTimecode(atime);
					flvChunk.setDataBuffer(dAudio);
					prevTimeAudio = atime;
					iAudio++;
				}
				
				if (flvChunk != null)
					totalData.add(flvChunk);
			}

			// Reached only when the loop ends normally. After an exception the caller gets the
			// packets merged so far, and folderOffset is unchanged.
			folderOffset[0] = prevTimeAudio;
			folderOffset[1] = prevTimeVideo;
			folderOffset[2] = prevTimeData;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error((FileChunk.valueOf(49*55,""))+audioTimes.size()+(Base64.insert("",92+85))+videoTimes.size()+(FileChunk.valueOf(57*7,""))+dataTimes.size()+(Base64.insert("",17*35))+e.toString());
			e.printStackTrace();
		}
		
		return totalData;
	}
	
	/**
	 * Writes each packet at absTimecode - firstTimecode. A packet earlier than firstTimecode is
	 * logged and written at 0. The payload size is the buffer's limit, so every packet needs a
	 * non-null data buffer.
	 */
	public static void writePackets(OutputStream out, List packets, long firstTimecode)
	{
		ByteBuffer packetDataBuffer = null;
		long timecode = 0;
		
		try
		{
			for(AMFPacket packet:(List<AMFPacket>)packets)
			{
				packetDataBuffer = packet.getDataBuffer();
				timecode = packet.getAbsTimecode()-firstTimecode;

				if (timecode < 0)
				{
					WMSLoggerFactory.getLogger(FLVUtils.class).warn(FileChunk.valueOf(15-(-9),"")+(packet.getAbsTimecode())+""+firstTimecode);
					timecode = 0;
				}
				
				writeChunk(out,packetDataBuffer,packetDataBuffer.limit(),timecode,(byte)packet.getType());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.insert("",9*61)+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Forwards with no data type list, so data tags use type 18.
	 */
	public static void writePackets(OutputStream out, List audioTimes, List audioData, List videoTimes, List videoData, List dataTimes, List dataData, long[] folderOffset)
	{
		writePackets(out,audioTimes,audioData,videoTimes,videoData,dataTimes,dataData,null,folderOffset);
	}

	/**
	 * Forwards with no timecode adjuster.
	 */
	public static void writePackets(OutputStream out, List audioTimes, List audioData, List videoTimes, List videoData, List dataTimes, List dataData, List dataTypeList, long[] folderOffset)
	{
		writePackets(out,audioTimes,audioData,videoTimes,videoData,dataTimes,dataData,dataTypeList,folderOffset,null);
	}

	/**
	 * Uses the same merge rule as interleavePackets but writes each tag at once, at its absolute
	 * time, and consumes the lists. The head entry of the chosen stream is removed after writing,
	 * so on success all input lists end empty.
	 */
	public static void writePackets(OutputStream out, List audioTimes, List audioData, List videoTimes, List videoData, List dataTimes, List dataData, List dataTypeList, long[] folderOffset, IFLVWriterAdjustTimecode adjustTimecodeHandler)
	{
		ByteBuffer dAudio = null;
		ByteBuffer dVideo = null;
		ByteBuffer dData = null;
		
		try
		{
			long prevTimeAudio = folderOffset[0];
			long prevTimeVideo = folderOffset[1];
			long prevTimeData = folderOffset[2];
	
			long atime = Long.MAX_VALUE;
			long vtime = Long.MAX_VALUE;
			long dtime = Long.MAX_VALUE;

			byte dataType = 18;

			while (true)
			{
				if (audioTimes.size() == 0 && videoTimes.size() == 0 && dataTimes.size() == 0)
					break;

				atime = Long.MAX_VALUE;
				vtime = Long.MAX_VALUE;
				dtime = Long.MAX_VALUE;
	
				if (audioTimes.size() > 0)
					atime = ((Long) (audioTimes.get(0))) + prevTimeAudio;
	
				if (videoTimes.size() > 0)
					vtime = ((Long) (videoTimes.get(0))) + prevTimeVideo;
			
				if (dataTimes.size() > 0)
					dtime = ((Long) (dataTimes.get(0))) + prevTimeData;
				
				if (dtime <= vtime && dtime <= atime)
				{
					dData = ((ByteBuffer)(dataData.get(0)));
					dataType = 18;
					if(dataTypeList != null)
					{
						int iDataType = ((Integer)(dataTypeList.get(0))).intValue();
						dataType = (byte)iDataType;
					}
					
					// The handler receives the data buffer, its type and its absolute time, and
					// may return a replacement buffer; null keeps the original.
					if (adjustTimecodeHandler != null)
					{
						ByteBuffer newBuf = adjustTimecodeHandler.adjustDataTimecode(dData, dataType, dtime);
						if (newBuf != null)
							dData = newBuf;
					}
					
					writeChunk(out,dData,dData.limit(),dtime,dataType);
					prevTimeData = dtime;

					if(dataTypeList != null)
						dataTypeList.remove(0);
					dataData.remove(0);
					dataTimes.remove(0);
				}
				else if (vtime <= atime && vtime <= dtime)
				{
					dVideo = ((ByteBuffer)(videoData.get(0)));
					writeChunk(out, dVideo, dVideo.limit(), vtime, (byte)9);
					prevTimeVideo = vtime;

					videoData.remove(0);
					videoTimes.remove(0);
				}
				else
				{
					dAudio = ((ByteBuffer)(audioData.get(0)));
					writeChunk(out, dAudio, dAudio.limit(), atime, (byte)8);
					prevTimeAudio = atime;

					audioData.remove(0);
					audioTimes.remove(0);
				}
			}
			
			// On exception the lists keep their unwritten entries and folderOffset keeps the
			// values passed in.
			folderOffset[0] = prevTimeAudio;
			folderOffset[1] = prevTimeVideo;
			folderOffset[2] = prevTimeData;
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error((FileChunk.valueOf(29*51,""))+audioTimes.size()+(Base64.insert("",9*25))+videoTimes.size()+(Base64.insert("",953/143))+dataTimes.size()+(Base64.insert("",3*3))+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Rebases the three streams on the earliest first timestamp and returns it. Only the first
	 * entry of each list changes, which fits the delta layout the merge methods read. Example:
	 * audio head 500, video head 480, no data gives 480, with the audio head now 20 and the video
	 * head 0. With all lists empty it returns Long.MAX_VALUE and changes nothing.
	 */
	public static long adjustFirstPacketTCs(List audioTimes, List videoTimes, List dataTimes)
	{
		long newFirstTime = Long.MAX_VALUE;
		
		long firstAudioTime = (audioTimes.size() > 0)?(((Long) (audioTimes.get(0))).longValue()):Long.MAX_VALUE;
		long firstVideoTime = (videoTimes.size() > 0)?(((Long) (videoTimes.get(0))).longValue()):Long.MAX_VALUE;
		long firstDataTime = (dataTimes.size() > 0)?(((Long) (dataTimes.get(0))).longValue()):Long.MAX_VALUE;
		newFirstTime = Math.min(firstAudioTime,Math.min(firstVideoTime,firstDataTime));

		if (audioTimes.size() > 0)
		{
			long newTime = ((Long)(audioTimes.get(0))).longValue()-newFirstTime;
			audioTimes.set(0,new Long(newTime));
		}
		
		if (videoTimes.size() > 0)
		{
			long newTime = ((Long)(videoTimes.get(0))).longValue()-newFirstTime;
			videoTimes.set(0,new Long(newTime));
		}
		
		if (dataTimes.size() > 0)
		{
			long newTime = ((Long)(dataTimes.get(0))).longValue()-newFirstTime;
			dataTimes.set(0,new Long(newTime));
		}
		
		return newFirstTime;
	}
	
	/**
	 * Overwrites the duration in an existing file in place. If 8 bytes at offset 44 equal a fixed
	 * string, it writes the duration as an 8-byte big-endian double at offset 53. Otherwise it
	 * reads the first tag after the 13-byte header and, for types 18 or 15, patches the first
	 * matching key in its payload. The file is closed in every case, and errors are only logged.
	 */
	public static void writeDuration(File file, double duration)
	{
		RandomAccessFile rf = null;
		try
		{
			int headerSize = 13;
			int[] flvHeader = new int[5];
			
			rf = new WowzaRandomAccessFile(file.toString(), FileChunk.valueOf(109-17,""));
			rf.seek(44);
			
			byte[] buffer = new byte[8];
			rf.read(buffer);
			String seCheck = "";
			try 
			{							
				// Decoded with the platform default charset.
				seCheck = new String(buffer);
			}
			catch(Exception ee)
			{
			}
			
			boolean seFLVEncoder = false;
			if (!seFLVEncoder)
			{
				if (seCheck != null && seCheck.equals(FileChunk.valueOf(33*27,"")))
				{
					rf.seek(53);
					rf.writeDouble(duration);
					seFLVEncoder = true;
				}
			}
			
			if (!seFLVEncoder)
			{
				rf.seek(headerSize); 
				// Leaves the pointer at the payload start, offset 24.
				readChunkHeader(rf, new byte[headerSize], flvHeader);
				if (flvHeader[0] == 18 || flvHeader[0] == 15)
				{
					byte[] chunkData = new byte[flvHeader[1]];
					rf.read(chunkData,0,chunkData.length);

					// look for the key "duration" (length 8) followed by an AMF number marker
					for(int i=0; i<chunkData.length-10; i++)
					{
						if(	chunkData[i+0] == 0x08
									&& chunkData[i+1] == 0x64
									&& chunkData[i+2] == 0x75
									&& chunkData[i+3] == 0x72
									&& chunkData[i+4] == 0x61
									&& chunkData[i+5] == 0x74
									&& chunkData[i+6] == 0x69
									&& chunkData[i+7] == 0x6F
									&& chunkData[i+8] == 0x6E
									&& chunkData[i+9] == 0x00)
						{
							// After the read the pointer is at the payload end, so subtracting the
							// payload size gives the payload start. i+10 then skips the length
							// byte, the eight key characters and the 0x00 marker to reach the
							// double.
							rf.seek((rf.getFilePointer()-flvHeader[1])+i+10);
							rf.writeDouble(duration); // overwrite the duration value
							seFLVEncoder = true;
							break;
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.valueOf(37*19,"")+e.toString());
			e.printStackTrace();
		}
		
		try
		{
			if (rf != null)
				rf.close();
			rf = null;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.insert("",15-(-52))+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Returns the last timecode in milliseconds. It first reads the first tag; if that tag is type
	 * 18 with a mixed array as its second item holding a fixed key, a seconds value is taken and
	 * rounded, so 12.3456 gives 12346. Otherwise it reads the file's final trailing size and the
	 * header of the last tag.
	 */
	public static long getLastTC(File file)
	{
		long lastTC = 0;
		boolean dataRead = false;
		
		if (!dataRead)
		{
			InputStream audioIn = null;
			try
			{
				audioIn = new BufferedInputStream(new FileInputStream(file));
				FLVUtils.readHeader(audioIn);
				AMFPacket packet = FLVUtils.readChunk(audioIn);
				// A null packet, from an empty or short file, throws here; the exception is logged
				// and the fallback runs.
				if (packet.getType() == 18)
				{
					AMFDataList dataList = new AMFDataList(packet.getData());
					if (dataList.size() > 1 && dataList.get(1).getType() == 8)
					{
						AMFDataMixedArray mixedArray = (AMFDataMixedArray)dataList.get(1);
						if (mixedArray.containsKey(Base64.insert("",45*9)))
						{
							double lastTime = mixedArray.getDouble(Base64.insert("",17-39));
							lastTC = Math.round(lastTime*1000);
							dataRead = true;
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.insert("",-24-(-45))+e.toString());
			}
			
			try
			{
				if (audioIn != null)
					audioIn.close();
				audioIn = null;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.insert("",116+51)+e.toString());
			}
		}		
		
		if (!dataRead)
		{
			RandomAccessFile inFile = null;
			try
			{
				inFile = new WowzaRandomAccessFile(file.toString(),"");
				long len = inFile.length();
				// More than 17 bytes means the 13-byte file header plus at least one 4-byte
				// trailing size.
				if (len > 17)
				{
					inFile.seek(len-4);
					int size = inFile.readInt();
					if (size > 0)
					{
						int[] data = new int[5];
						// Example: file length 5000 and trailer 111 give a seek to 4885, the start
						// of the last tag.
						inFile.seek(len-(size+4));
						FLVUtils.readChunkHeader(inFile, new byte[FLVUtils.FLV_CHUNKHEADER_BUFFERSIZE],data);
						// The mask reads the 32-bit timecode as unsigned, so an extended byte of
						// 0x80 or more still gives a positive value.
						lastTC = 0xFFFFFFFFL & data[FLVUtils.FLV_CHUNKHEADER_ITIMECODE];
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.insert("",30+63)+e.toString());
			}
			
			try
			{
				if (inFile != null)
					inFile.close();
				inFile = null;
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.insert("",2-30)+e.toString());
			}
		}
		return lastTC;
	}

	/**
	 * helper method for determining if a packet is a video key frame when at least 2 bytes of the packet are available
	 */
	public static boolean isVideoKeyFrame(AMFPacket packet)
	{
		boolean ret = false;
		// Needs frame type 1 in the first byte. A codec 7 packet whose second byte is 0, the case
		// isVideoCodecConfig accepts, is therefore not counted as a key frame.
		if (packet.getType() == 9 && packet.getSize() >= 2)
		{
			int b0 = packet.getFirstByte();
			ret = (getFrameType(b0) == 1);
			if (ret)
			{
				int b1 = packet.getSecondByte();

				// avc is only key frame if packet type is also 0x01
				if (getVideoCodec(b0) == 7 && b1 != 0x01)
					ret = false;
			}
		}
		
		return ret;
	}

	/**
	 * helper method to determine if the packet contains the video codec configuration
	 */
	public static boolean isVideoCodecConfig(AMFPacket packet)
	{
		boolean ret = false;
		if (packet.getType() == 9 && packet.getSize() >= 2)
		{
			int b0 = packet.getFirstByte();
			int b1 = packet.getSecondByte();
			int vcodec = getVideoCodec(b0);
			// For codecs 7, 8, 10 and 11, a second byte of 0 marks configuration data, whatever
			// the frame type.
			if ((vcodec == 7 || vcodec == 10 || vcodec == 11 || vcodec == 8) && b1 == 0x00)
				ret = true;
		}

		return ret;
	}
	
	/**
	 * helper method to determine if the packet contains the audio codec configuration
	 */
	public static boolean isAudioCodecConfig(AMFPacket packet)
	{
		boolean ret = false;
		if (packet.getType() == 8 && packet.getSize() >= 2)
		{
			int b0 = packet.getFirstByte();
			int b1 = packet.getSecondByte();
			int acodec = getAudioCodec(b0);
			// Only codecs 10 and 9 are checked, again with a second byte of 0 as the marker.
			if ((acodec == 10 || acodec == 9) && b1 == 0x00)
				ret = true;
		}
		
		return ret;
	}

	/**
	 * helper method to determine the MP3 layer a packet contains 
	 */
	public static int getAudioMP3Layer(AMFPacket packet)
	{
		int mp3Layer = -1;
		if (packet.getType() == 8 && packet.getSize() >= 2)
		{
			int b0 = packet.getFirstByte();
			// For codec 2 packets of at least 5 bytes, the payload after the first byte goes to
			// MP3Utils.getLayer. Other codecs, non-audio packets and shorter packets give -1.
			if (getAudioCodec(b0) == 2 && packet.getSize() >= 5)
			{
				byte[] data = packet.getData();
				mp3Layer = MP3Utils.getLayer(data, 1, packet.getSize()-1);
			}
		}
		
		return mp3Layer;
	}
	
	/**
	 * helper method to determine the audio codec for packet
	 */
	public static int getAudioCodec(AMFPacket packet)
	{
		int ret = -1;
		if (packet.getType() == 8 && packet.getSize() >= 1)
		{
			// Non-audio or empty packets give -1.
			ret = getAudioCodec(packet.getFirstByte());
		}
		return ret;
	}

	/**
	 * helper method to determine the video codec for packet
	 */
	public static int getVideoCodec(AMFPacket packet)
	{
		int ret = -1;
		if (packet.getType() == 9 && packet.getSize() >= 1)
		{
			ret = getVideoCodec(packet.getFirstByte());
		}
		return ret;
	}

	/**
	 * helper method to determine the video frame type for packet
	 */
	public static int getVideoFrameType(AMFPacket packet)
	{
		// Non-video or empty packets report FLV_PFRAME rather than an error value.
		int frameType = FLVUtils.FLV_PFRAME;
		if (packet.getType() == 9 && packet.getSize() >= 1)
			frameType = getFrameType(packet.getFirstByte());
		return frameType;
	}
	
	/**
	 * Gives the signed composition time offset for codecs 7, 8, 10 and 11 in video packets of at
	 * least 5 bytes, and 0 otherwise.
	 */
	public static int getVideoTimecodeOffset(AMFPacket packet)
	{
		int offset = 0;
		if (packet.getType() == 9 && packet.getSize() >= 5)
		{
			byte[] data = packet.getData();
			int videoCodecId = getVideoCodec(data[0]);
			if (videoCodecId == 7 || videoCodecId == 11 || videoCodecId == 10 || videoCodecId == 8)
				offset = getVideoTimecodeOffset(data);
		}
		return offset;
	}

	public static int getVideoTimecodeOffset(byte[] data)
	{
		int offset = 0;
		if (data.length >= 5)
		{
			int videoCodecId = getVideoCodec(data[0]);
			if (videoCodecId == 7 || videoCodecId == 11 || videoCodecId == 10 || videoCodecId == 8)
			{
				// signed 24-bit composition time offset
				offset = BufferUtils.byteArrayToInt(data, 2, 3);
				// Sign-extends from bit 23: 0xFFFFF6 becomes 0xFFFFFFF6, i.e. -10, while 0x000021
				// stays 33.
				if ((offset & 0x800000) == 0x800000)
					offset |= 0xFF000000;
			}
		}
		
		return offset;
	}
	
	/**
	 * Reads bytes 0 and 1 by absolute index, so the buffer's position is ignored; needs a limit of
	 * at least 2.
	 */
	public static boolean isVideoKeyFrame(ByteBuffer buffer)
	{
		boolean ret = false;
		if (buffer.limit() >= 2)
		{
			int b0 = buffer.get(0)&0xFF;
			ret = (getFrameType(b0) == 1);
			if (ret)
			{
				int b1 = buffer.get(1)&0xFF;

				// avc is only key frame if packet type is also 0x01
				if (getVideoCodec(b0) == 7 && b1 != 0x01)
					ret = false;
			}
		}
		
		return ret;
	}

	/**
	 * Same test on a raw payload array of at least 2 bytes.
	 */
	public static boolean isVideoKeyFrame(byte[] data)
	{
		boolean ret = false;
		if (data.length >= 2)
		{
			int b0 = data[0]&0xFF;
			ret = (getFrameType(b0) == 1);
			if (ret)
			{
				int b1 = data[1]&0xFF;

				// avc is only key frame if packet type is also 0x01
				if (getVideoCodec(b0) == 7 && b1 != 0x01)
					ret = false;
			}
		}
		
		return ret;
	}
	
	/**
	 * Same test on a header array from readChunkHeader: slot 0 must be 9 (video), and slots 3 and
	 * 4 hold the first two payload bytes.
	 */
	public static boolean isVideoKeyFrame(int[] header)
	{
		boolean ret = false;
		if (header[0] == 9)
		{
			ret = (getFrameType(header[3]) == 1);
			if (ret)
			{
				int b1 = header[4]&0xFF;

				// avc is only key frame if packet type is also 0x01
				if (getVideoCodec(header[3]) == 7 && b1 != 0x01)
					ret = false;
			}
		}
		
		return ret;
	}

	/**
	 * Returns a new packet with the rewritten payload and the source's type, source, timecode and
	 * absTimecode. Returns null when the payload is empty, has no buffer, or needed no change.
	 */
	public static AMFPacket updateOnCuePointTimecode(AMFPacket rtmpPacket, long timecode)
	{
		AMFPacket newPacket = null;
		
		try
		{
			if (rtmpPacket.getSize() > 0)
			{
				ByteBuffer srcBuffer = rtmpPacket.getDataBuffer();
				if (srcBuffer != null)
				{
					ByteBuffer buffer = updateOnCuePointTimecode(srcBuffer,rtmpPacket.getType(),timecode);
					if (buffer != null)
					{
						// The copy reads from the buffer's position, which is 0 for the wrapped
						// array returned by the overload below, and restores that position
						// afterwards.
						byte[] data = new byte[buffer.limit()];
						int pos = buffer.position();
						buffer.get(data);
						buffer.position(pos);
						
						newPacket = new AMFPacket(rtmpPacket.getType(),rtmpPacket.getSrc(),data.length);
						newPacket.setTimecode(rtmpPacket.getTimecode());
						newPacket.setAbsTimecode(rtmpPacket.getAbsTimecode());
						newPacket.addData(data, 0, data.length);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.insert("",69+50)+e.toString());
		}
		
		return newPacket;
	}
	
	/**
	 * Parses the payload as an AMF list. If item 0 is a string equal to a fixed name and item 1 is
	 * an object (type 3) or mixed array (type 8) containing a fixed key, it stores the timecode in
	 * seconds (2500 ms becomes 2.5) and reserializes. Returns null when nothing was updated or
	 * parsing fails.
	 */
	public static ByteBuffer updateOnCuePointTimecode(ByteBuffer srcBuffer, int packetType, long timecode)
	{
		ByteBuffer buffer = null;
		
		try
		{
			if (srcBuffer != null && srcBuffer.limit() > 0)
			{
				boolean updated = false;
				AMFDataList dataList = new AMFDataList(srcBuffer);
				if (dataList != null && dataList.size() >= 2)
				{
					if (dataList.get(0).getType() == 2 && dataList.getString(0).equalsIgnoreCase(FileChunk.valueOf(39*57,"")))
					{
						AMFData eventData = dataList.get(1);
						int eventDataType = eventData.getType();
						
						if (eventDataType == 3 || eventDataType == 8)
						{
							switch(eventDataType)
							{
								case 3:		// object
								{
									AMFDataObj argArray = (AMFDataObj)eventData;
									if (argArray.containsKey(FileChunk.valueOf(119+39,"")))
									{
										argArray.put(FileChunk.valueOf(1047/253,""),new AMFDataItem(timecode/1000.0));
										updated = true;
									}
									break;
								}
								case 8:
								{
									AMFDataMixedArray argArray = (AMFDataMixedArray)eventData;
									if (argArray.containsKey(FileChunk.valueOf(673/184,"")))
									{
										argArray.put(Base64.insert("",386/99),new AMFDataItem(timecode/1000.0));
										updated = true;
									}
									break;
								}
							}
							
							if (updated)
							{
								// Type 0x0F packets are serialized with argument 3, every other
								// type with 0.
								byte[] data = dataList.serialize(packetType == 0x0F?3:0);
								if (data != null)
									buffer = ByteBuffer.wrap(data);
							}
						}
					}
				}
			}		
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.valueOf(73-42,"")+e.toString());
		}
		
		return buffer;
	}

	/**
	 * True for type 0x12 or 0x0F packets whose AMF list names a fixed handler, after skipping one
	 * leading 0x00 byte. If item 0 equals one fixed string, the name is sought in item 1 instead,
	 * and at least one item must follow the name. Example: [fixed string, name, array] uses offset
	 * 1 and needs size > 2.
	 */
	public static boolean isOnMetadataPacket(AMFPacket pkt)
	{
		boolean result = false;
		
		int pktType = pkt.getType();
		if (pktType == 0x12 || pktType == 0x0F)
		{
			byte[] data = pkt.getData();
			if (data != null && data.length > 0)
			{
				int offset = 0;
				if (data[0] == 0x00)
					offset++;
				
				AMFDataList dataList = new AMFDataList(data,offset,data.length-offset);
				if (dataList.size() > 1 && dataList.get(0).getType() == 2)
				{
					String strOnMetadata = dataList.getString(0);
					offset = 0;
					if (strOnMetadata.equals(Base64.insert("",-55-22)))
						offset++;
					
					if ((dataList.size() > offset+1) && dataList.get(offset).getType() == 2 && dataList.getString(offset).equalsIgnoreCase(Base64.insert("",1225/230)))
						result = true;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Applies the layout rules of isOnMetadataPacket but does not check the packet type. The keys
	 * of the second item, an object or mixed array, are copied into a map, and each known field is
	 * then read on its own. A missing key or wrong value type leaves that field at its default,
	 * and null is returned when the layout does not match.
	 */
	public static OnMetadataBasic getOnMetadataData(AMFPacket pkt)
	{
		OnMetadataBasic om = null;
		
		try
		{
			byte[] data = pkt.getData();
			if (data != null && data.length > 0)
			{
				int offset = 0;
				if (data[0] == 0x00)
					offset++;
				
				AMFDataList dataList = new AMFDataList(data,offset,data.length-offset);
				if (dataList != null && dataList.size() > 1 && dataList.get(0).getType() == 2)
				{
					// Removing the optional leading string puts the name at item 0 and the array
					// at item 1 in both layouts.
					if (dataList.getString(0).equals(FileChunk.valueOf(49-55,"")))
						dataList.remove(0);
		
					if ((dataList.size() > 1) && dataList.get(0).getType() == 2 && dataList.getString(0).equalsIgnoreCase(Base64.insert("",69-13)))
					{
						int arrayType = dataList.get(1).getType();
						if (arrayType == 3 || arrayType == 8)
						{
							Map mapArray = new HashMap();
							
							if (arrayType == 3) // object
							{
								AMFDataObj argArray = (AMFDataObj)dataList.get(1);
								for (String key:(List<String>)argArray.getKeys())
								{
									mapArray.put(key,argArray.get(key));
								}
							}
							else if (arrayType == 8)
							{
								AMFDataMixedArray argArray = (AMFDataMixedArray)dataList.get(1);
								for (String key:(List<String>)argArray.getKeys())
								{
									mapArray.put(key,argArray.get(key));
								}
							}
							
							// String fields use toString on the AMF value. Numeric fields need an
							// AMFDataItem, and any other value type's ClassCastException is
							// swallowed, leaving the default.
							om = new OnMetadataBasic();
							try { if (mapArray.containsKey(FileChunk.valueOf(478/127,""))) om.author = mapArray.get(Base64.insert("",1195/228)).toString(); } catch(Exception ee){}
							try { if (mapArray.containsKey(FileChunk.valueOf(15*31,""))) om.copyright = mapArray.get(Base64.insert("",1633/250)).toString(); } catch(Exception ee){}
							try { if (mapArray.containsKey(Base64.insert("",56-12))) om.description = mapArray.get(Base64.insert("",33*27)).toString(); } catch(Exception ee){}
							try { if (mapArray.containsKey(Base64.insert("",643/119))) om.keywords = mapArray.get(FileChunk.valueOf(772/140,"")).toString(); } catch(Exception ee){}
							try { if (mapArray.containsKey(Base64.insert("",1259/199))) om.rating = mapArray.get(Base64.insert("",34+33)).toString(); } catch(Exception ee){}
							try { if (mapArray.containsKey(FileChunk.valueOf(61*9,""))) om.title = mapArray.get(Base64.insert("",24-(-10))).toString(); }  catch(Exception ee){}
							try { if (mapArray.containsKey(Base64.insert("",1324/244))) om.presetname = mapArray.get(FileChunk.valueOf(-55-(-26),"")).toString(); } catch(Exception ee){}
							try { if (mapArray.containsKey(FileChunk.valueOf(1177/195,""))) om.creationdate = mapArray.get(FileChunk.valueOf(1616/254,"")).toString(); } catch(Exception ee){}
							try { if (mapArray.containsKey(FileChunk.valueOf(1280/214,""))) om.videodevice = mapArray.get(FileChunk.valueOf(-32+76,"")).toString(); }catch(Exception ee){}
							try { if (mapArray.containsKey(FileChunk.valueOf(586/97,""))) om.framerate = ((AMFDataItem)mapArray.get(FileChunk.valueOf(52-63,""))).doubleValue(); } catch(Exception ee){}
							try { if (mapArray.containsKey(FileChunk.valueOf(50-63,""))) om.width = ((AMFDataItem)mapArray.get(FileChunk.valueOf(15-4,""))).doubleValue(); } catch(Exception ee){}
							try { if (mapArray.containsKey(Base64.insert("",1543/241))) om.height = ((AMFDataItem)mapArray.get(Base64.insert("",39*49))).doubleValue(); } catch(Exception ee){}
							try { if (mapArray.containsKey(FileChunk.valueOf(54-39,""))) om.displayWidth = ((AMFDataItem)mapArray.get(FileChunk.valueOf(439/110,""))).doubleValue(); } catch(Exception ee){}
							try { if (mapArray.containsKey(FileChunk.valueOf(74+61,""))) om.displayHeight = ((AMFDataItem)mapArray.get(Base64.insert("",17*63))).doubleValue(); } catch(Exception ee){}
							try { if (mapArray.containsKey(FileChunk.valueOf(61+118,""))) om.frameWidth = ((AMFDataItem)mapArray.get(FileChunk.valueOf(57-10,""))).doubleValue(); } catch(Exception ee){}
							try { if (mapArray.containsKey(FileChunk.valueOf(1347/204,""))) om.frameHeight = ((AMFDataItem)mapArray.get(Base64.insert("",123-34))).doubleValue(); } catch(Exception ee){}
							try { if (mapArray.containsKey(FileChunk.valueOf(222/34,""))) om.videocodecid = mapArray.get(FileChunk.valueOf(76-41,"")).toString(); } catch(Exception ee){}
							try { if (mapArray.containsKey(FileChunk.valueOf(-39-20,""))) om.videodatarate = ((AMFDataItem)mapArray.get(Base64.insert("",57-(-14)))).doubleValue(); } catch(Exception ee){}
							try { if (mapArray.containsKey(FileChunk.valueOf(-10-(-48),""))) om.avclevel = ((AMFDataItem)mapArray.get(FileChunk.valueOf(-10-(-34),""))).doubleValue(); } catch(Exception ee){}
							try { if (mapArray.containsKey(FileChunk.valueOf(64-13,""))) om.avcprofile = ((AMFDataItem)mapArray.get(Base64.insert("",15*7))).doubleValue(); } catch(Exception ee){}
							try { if (mapArray.containsKey(Base64.insert("",41+18))) om.videokeyframe_frequency = ((AMFDataItem)mapArray.get(Base64.insert("",945/250))).doubleValue(); } catch(Exception ee){}
							try { if (mapArray.containsKey(FileChunk.valueOf(11*57,""))) om.audiodevice = mapArray.get(Base64.insert("",41*11)).toString(); } catch(Exception ee){}
							try { if (mapArray.containsKey(Base64.insert("",-12-43))) om.audiosamplerate = ((AMFDataItem)mapArray.get(Base64.insert("",86+23))).doubleValue(); } catch(Exception ee){}
							try { if (mapArray.containsKey(FileChunk.valueOf(-11+14,""))) om.audiochannels = ((AMFDataItem)mapArray.get(Base64.insert("",1047/194))).doubleValue(); } catch(Exception ee){}
							try { if (mapArray.containsKey(FileChunk.valueOf(16-12,""))) om.audioinputvolume = ((AMFDataItem)mapArray.get(FileChunk.valueOf(97+79,""))).doubleValue(); } catch(Exception ee){}
							try { if (mapArray.containsKey(FileChunk.valueOf(-50-(-1),""))) om.audiocodecid = mapArray.get(FileChunk.valueOf(53*27,"")).toString(); } catch(Exception ee){}
							try { if (mapArray.containsKey(FileChunk.valueOf(246/53,""))) om.audiodatarate = ((AMFDataItem)mapArray.get(FileChunk.valueOf(57-(-39),""))).doubleValue(); } catch(Exception ee){}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error((Base64.insert("",124/35))+e.toString());
			e.printStackTrace();
		}
		
		return om;
	}

}
