/*
 * Writes ISO base media file structure (atoms, also called boxes) into a RandomAccessFile, and
 * reads an existing file's metadata back so that recording can resume on it. startAtom writes each
 * atom's 8-byte placeholder header, the payload follows, and stopAtom seeks back to fill in the
 * size and type. Container atoms keep their start positions on a stack in QTWriterContext through
 * pushStartLoc and popStartLoc, so every Start call must be matched by its Stop call in nested
 * order. writeNewFileHeader opens the media data atom, writeMOOVAtom emits the whole metadata tree
 * from the per-track tables, and flush closes or patches the media data atom. For appending,
 * loadForAppend copies the old metadata atom into a temp file and parses it top-down with
 * PARSETEMP_OPEN; flushForAppend parses each loaded track again with PARSETEMP_CLOSE. Most methods
 * catch and log exceptions rather than throw them, and the loaders return false when they fail.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.util.QTUtils;
import com.lanteza.wms.stream.IMediaStream;

import java.io.RandomAccessFile;
import java.util.Iterator;

/**
 * Holds only static helpers; all shared state lives in QTWriterContext and its tracks, and each
 * call passes that state in.
 */
public class QTWriterUtils
{
	
	/**
	 * Selects the parse pass. OPEN is used by loadForAppend to read timing, handler, dimensions,
	 * sample descriptions, time-to-sample and sample-to-chunk data. CLOSE is used by
	 * flushForAppend to read the remaining sample tables.
	 */
	public static final int PARSETEMP_OPEN = 0;
	public static final int PARSETEMP_CLOSE = 1;
	
	/**
	 * Chunk size for copying the old metadata atom into the temp file. A 102,400-byte atom is
	 * copied as reads of 49,152, 49,152 and 4,096 bytes.
	 */
	public static final int MOOVCOPYBUFFERSIZE = 48 * 1024;
	
	/**
	 * Finishes an atom that startAtom began. atomStart is the payload start that startAtom
	 * returned, and the file pointer must sit at the payload end. The method writes the total size
	 * and the first four bytes of type into the 8 bytes before atomStart, then moves the pointer
	 * back to the payload end so writing can continue. context.getWorkBuffer() must hold at least
	 * 16 bytes.
	 */
	public static void stopAtom(RandomAccessFile out, QTWriterContext context, String type, long atomStart)
	{
		try
		{
			// This counts only the payload; the header's bytes are added when the size is written.
			long atomSize = out.getFilePointer() - atomStart;
			byte[] buff = context.getWorkBuffer();
			// A 32-bit size field can hold at most 4294967295, so a larger total needs the
			// extended form: size field 1, the type, then a 64-bit size, 16 bytes in all.
			if (atomSize + 8 > 4294967295L)
			{
				// This lands 12 bytes before atomStart, on the type field of the 8-byte atom
				// expected directly before the placeholder. writeNewFileHeader places the atom
				// from writeAtomWIDE there, in front of the media data atom.
				out.seek(out.getFilePointer() - atomSize - 16 + 4);
				byte[] outBytes = new byte[4];
				out.read(outBytes, 0, 4);
				String atomTag = Base64.insert("",122+70);
				// The bytes are decoded as a string; if decoding throws, the preset value stays
				// and is what gets compared below.
				try{atomTag=new String(outBytes,FileChunk.valueOf(-3-(-43),""));}
				catch(Exception e1){}
				// After the 4-byte read the pointer is at atomStart-8, so backing up 8 more
				// reaches atomStart-16, the start of that preceding atom.
				out.seek(out.getFilePointer() - 8);
				
				// The preceding atom is overwritten only when its tag is one of two accepted
				// values. Its 8 bytes plus the 8-byte placeholder make room for the 16-byte header
				// without moving the payload.
				if(atomTag.equals(Base64.insert("",622/176))
						|| atomTag.equals(FileChunk.valueOf(50+57, "")))
				{
					BufferUtils.intToByteArray(1, buff, 0, 4);
					System.arraycopy(type.getBytes(), 0, buff, 4, 4);
					// The total now includes the 16-byte header: a 5,000,000,000-byte payload is
					// written as 5,000,000,016.
					BufferUtils.longToByteArray(atomSize + 16, buff, 8, 8);
					out.write(buff,0,16);
					// The 16-byte write leaves the pointer at atomStart, so skipping atomSize
					// returns it to the payload end.
					out.seek(out.getFilePointer() + atomSize);
				}
				else
				{
					// Skipping from atomStart-16 by atomSize+16 also reaches the payload end. The
					// placeholder stays zeroed, and the warning names the tag that was found.
					out.seek(out.getFilePointer() + atomSize + 16);
					WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.valueOf(23*33, "")+context.getOutPath()+Base64.insert("",15*3)+atomTag);					
				}
			}
			else
			{
				// Back to the placeholder, 8 bytes before atomStart.
				out.seek(out.getFilePointer() - atomSize - 8);
				// A 20-byte payload gets size 28. Totals above 2147483647 become negative ints but
				// keep the same four bytes.
				BufferUtils.intToByteArray((int) (atomSize + 8), buff, 0, 4);
				System.arraycopy(type.getBytes(), 0, buff, 4, 4);
				out.write(buff, 0, 8);
				// Returns to the payload end so the next atom follows this one.
				out.seek(out.getFilePointer() + atomSize);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.valueOf(-60-(-37), "")+context.getOutPath()+Base64.insert("",7*41)+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes an 8-byte zero placeholder at the current position and returns the position just
	 * after it, which the caller later passes to stopAtom. Returns 0 if the write fails.
	 */
	public static long startAtom(RandomAccessFile out, QTWriterContext context)
	{
		long newLocation = 0;
		try
		{
			out.writeLong((long) 0);
			newLocation = out.getFilePointer();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.valueOf(-5-2, "")+context.getOutPath()+FileChunk.valueOf(3+41, "")+e.toString());
			e.printStackTrace();
		}
		return newLocation;
	}
	
	/**
	 * Writes the file-type atom from context values: the major brand's bytes, the brand version as
	 * a 4-byte integer, then each compatible brand's bytes in array order.
	 */
	public static void writeAtomFTYP(RandomAccessFile out, QTWriterContext context)
	{
		
		try
		{
			long startLoc = startAtom(out, context);
			
			out.write(context.getMajorBrand().getBytes());
			out.write(BufferUtils.intToByteArray(context.getMajorBrandVersion()));
			String[] compatibleBrands = context.getCompatibleBrands();
			for (int i = 0; i < compatibleBrands.length; i++)
			{
				out.write(compatibleBrands[i].getBytes());
			}
			
			stopAtom(out, context, FileChunk.valueOf(-25-33, ""), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.valueOf(38+119, "")+context.getOutPath()+Base64.insert("",183/43)+e.toString());
		}
	}
	
	/**
	 * Writes an atom with no payload, so stopAtom gives it size 8. If its tag is one stopAtom
	 * accepts, stopAtom can later overwrite these 8 bytes to widen the media data header that
	 * follows.
	 */
	public static void writeAtomWIDE(RandomAccessFile out, QTWriterContext context)
	{
		try
		{
    		 long startLoc = startAtom(out, context);			
    		 stopAtom(out, context, FileChunk.valueOf(25+99, ""), startLoc);			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.insert("",31-(-29))+context.getOutPath()+FileChunk.valueOf(53*27, "")+e.toString());
		}
	}
	
	/**
	 * Opens the media data atom. Its start is pushed for writeStopMDAT, and the payload start is
	 * also recorded as the mdat location.
	 */
	public static void writeStartMDAT(RandomAccessFile out, QTWriterContext context)
	{
		try
		{
			context.pushStartLoc(startAtom(out, context));
			// This equals the position startAtom returned, since nothing is written in between.
			context.setMdatLocation(out.getFilePointer());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.insert("",35+2)+context.getOutPath()+FileChunk.valueOf(60-(-29), "")+e.toString());
		}
	}
	
	/**
	 * Resizes the media data atom found by loadForAppend so that it covers everything written up
	 * to the current position. It picks one of three header layouts, then restores the file
	 * pointer. Nothing is patched when no such atom was recorded.
	 */
	public static void writeAppendMDAT(RandomAccessFile out, QTWriterContext context)
	{
		try
		{
			long newLoc = out.getFilePointer();
			QTAtom mdatAppendAtom = context.getMdatAppendAtom();
			if (mdatAppendAtom != null)
			{
				// getOffset is the atom's header start here, so atomSize is the whole atom
				// including its header.
				long atomSize = newLoc - mdatAppendAtom.getOffset();
				// The header is already in the extended form, so only the 8-byte size after the
				// size field and type is replaced.
				if (mdatAppendAtom.getHeaderSize() > 8)
				{
					out.seek(mdatAppendAtom.getOffset() + 8);
					byte[] buff = new byte[8];
					BufferUtils.longToByteArray(atomSize, buff, 0, 8);
					out.write(buff);
				}
				else if (atomSize > 4294967295L)
				{
					// The 4-byte field cannot hold the size. As in stopAtom, this reads the type
					// field of the 8-byte atom expected just before the media data atom, 4 bytes
					// before its start.
					out.seek(mdatAppendAtom.getOffset() - 4);
					byte[] outBytes = new byte[4];
					out.read(outBytes, 0, 4);
					String atomTag = FileChunk.valueOf(-21-(-54),"");
					try{atomTag=new String(outBytes,FileChunk.valueOf(-10-(-21), ""));}
					catch(Exception e1){}
					// header is rewritten as size=1, type, 64-bit size
					byte[] buff = new byte[16];
					// The pointer moves back to offset-8, the start of that preceding atom, where
					// the 16-byte header will go.
					out.seek(out.getFilePointer() - 8);
					
					if(atomTag.equals(FileChunk.valueOf(529/84, ""))
							|| atomTag.equals(FileChunk.valueOf(1074/167, "")))
					{
						BufferUtils.intToByteArray(1, buff, 0, 4);
						System.arraycopy(Base64.insert("",1090/236).getBytes(), 0, buff, 4, 4);
						// The header now starts 8 bytes earlier, so the total grows by 8.
						BufferUtils.longToByteArray(atomSize + 8, buff, 8, 8);
						out.write(buff,0,16);
					}
					else
					{
						// The header is left unchanged, and the warning names the unexpected tag.
						WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.insert("",228/39)+context.getOutPath()+FileChunk.valueOf(59*23, "")+atomTag);					
					}
				}
				else
				{
					// The size fits in 32 bits, so only the 4-byte size field is overwritten;
					// longToByteArray with length 4 writes the low four bytes.
					out.seek(mdatAppendAtom.getOffset());
					byte[] buff = new byte[4];
					BufferUtils.longToByteArray(atomSize, buff, 0, 4);
					out.write(buff);
				}
			}
			// Back to the end of the data, so later writes append instead of landing in the header
			// region.
			out.seek(newLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.insert("",-6-23)+context.getOutPath()+Base64.insert("",101+113)+e.toString());
		}
	}
	
	/**
	 * Closes the media data atom with the start pushed by writeStartMDAT, so every atom opened
	 * after it must already be closed.
	 */
	public static void writeStopMDAT(RandomAccessFile out, QTWriterContext context)
	{
		try
		{
			stopAtom(out, context, FileChunk.valueOf(1164/218, ""), context.popStartLoc());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.valueOf(31*33, "")+context.getOutPath()+FileChunk.valueOf(3*57, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Opens the metadata container; writeStopMOOV pops this start after all tracks are closed.
	 */
	public static void writeStartMOOV(RandomAccessFile out, QTWriterContext context)
	{
		try
		{
			context.pushStartLoc(startAtom(out, context));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.valueOf(25*13,"")+context.getOutPath()+FileChunk.valueOf(415/136, "")+e.toString());
		}
	}
	
	public static void writeStopMOOV(RandomAccessFile out, QTWriterContext context)
	{
		try
		{
			stopAtom(out, context, Base64.insert("",57*61), context.popStartLoc());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.valueOf(43*53, "")+context.getOutPath()+FileChunk.valueOf(56-(-61), "")+e.toString());
		}
	}
	
	/**
	 * Writes the movie header: version and flags, creation and modification times (both
	 * context.getTime()), the movie timescale, the movie duration, fixed defaults, and the next
	 * track ID.
	 */
	public static void writeAtomMVHD(RandomAccessFile out, QTWriterContext context)
	{
		try
		{
			long startLoc = startAtom(out, context);
			long createTime = context.getTime();
			long duration = context.getDuration();
			
			// durations that do not fit in 32 bits need a version 1 atom
			int version = duration >= 4294967296L ? 1 : 0;
			
			// Records the version so that writeMOOVAtom can warn when any header needed 64-bit
			// times.
			context.updateHighestAtomVersion(version);
			
			// One version byte, then three zero flag bytes.
			out.write((byte) version);
			out.write(BufferUtils.intToByteArray(0, 3));
			
			// Version 1 writes both times and the duration as 8 bytes; version 0 writes only the
			// low 4 bytes of each.
			if (version > 0)
			{
				out.write(BufferUtils.longToByteArray(createTime));
				out.write(BufferUtils.longToByteArray(createTime));
			}
			else
			{
				out.write(BufferUtils.longToByteArray(createTime, 4));
				out.write(BufferUtils.longToByteArray(createTime, 4));
			}
			
			// The timescale field is 32 bits wide; the cast truncates the long.
			out.write(BufferUtils.intToByteArray((int) context.getTimescale()));
			
			if (version > 0)
			{
				out.write(BufferUtils.longToByteArray(duration));
			}
			else
			{
				out.write(BufferUtils.longToByteArray(duration, 4));
			}
			
			// Preferred rate 1.0 in 16.16 fixed point and volume 1.0 in 8.8, followed by two
			// reserved bytes.
			out.write(BufferUtils.intToByteArray(0x00010000));
			out.write(BufferUtils.intToByteArray(0x0100, 2));
			out.write(BufferUtils.intToByteArray(0x0000, 2));
			
			// Two reserved ints, then the 3x3 matrix as identity: 0x00010000 (1.0 in 16.16) on the
			// first two diagonal slots and 0x40000000 (1.0 in 2.30) in the last.
			out.write(BufferUtils.intToByteArray(0));
			out.write(BufferUtils.intToByteArray(0));
			out.write(BufferUtils.intToByteArray(0x00010000));
			out.write(BufferUtils.intToByteArray(0));
			out.write(BufferUtils.intToByteArray(0));
			out.write(BufferUtils.intToByteArray(0));
			out.write(BufferUtils.intToByteArray(0x00010000));
			out.write(BufferUtils.intToByteArray(0));
			out.write(BufferUtils.intToByteArray(0));
			out.write(BufferUtils.intToByteArray(0));
			out.write(BufferUtils.intToByteArray(0x40000000));
			
			// Six zero ints for the pre-defined fields.
			out.write(BufferUtils.intToByteArray(0));
			out.write(BufferUtils.intToByteArray(0));
			out.write(BufferUtils.intToByteArray(0));
			out.write(BufferUtils.intToByteArray(0));
			out.write(BufferUtils.intToByteArray(0));
			out.write(BufferUtils.intToByteArray(0));
			
			// The next track ID comes from the context; writeAtomTKHD numbers tracks as trackIndex
			// + 1.
			out.write(BufferUtils.intToByteArray(context.getNextTrackId()));
			
			stopAtom(out, context, Base64.insert("",251/36), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.valueOf(242/51, "")+context.getOutPath()+FileChunk.valueOf(45*37, "")+e.toString());
		}
	}
	
	/**
	 * Pushes the track's start so writeStopTRAK can close it once all its nested atoms are
	 * written.
	 */
	public static void writeStartTRAK(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			context.pushStartLoc(startAtom(out, context));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.insert("",9-(-21))+context.getOutPath()+Base64.insert("",59*55)+e.toString());
		}
	}
	
	public static void writeStopTRAK(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			stopAtom(out, context, Base64.insert("",92+64), context.popStartLoc());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.insert("",51*49)+context.getOutPath()+Base64.insert("",101-55)+e.toString());
		}
	}
	
	/**
	 * Writes the track header. The duration is expressed in the movie timescale through
	 * track.getDuration(context.getTimescale()), while writeAtomMDHD uses the track's own
	 * timescale. The version rule and time layout match writeAtomMVHD.
	 */
	public static void writeAtomTKHD(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack track, int trackIndex)
	{
		try
		{
			long startLoc = startAtom(out, context);
			long createTime = context.getTime();
			long duration = track.getDuration(context.getTimescale());
			
			// durations that do not fit in 32 bits need a version 1 atom
			int version = duration >= 4294967296L ? 1 : 0;
			
			context.updateHighestAtomVersion(version);
			
			out.write((byte) version);
			
			// Flag bit 1 is always set. Tracks of type 0 or 1 also get bits 2 and 4, giving flags
			// 7; other types keep 1.
			int trackFlags = 0x00000001;
			if (track.getTrackType() == 0 || track.getTrackType() == 1)
			{
				trackFlags |= 0x00000002 | 0x00000004;
			}
			out.write(BufferUtils.intToByteArray(trackFlags, 3));
			
			if (version > 0)
			{
				out.write(BufferUtils.longToByteArray(createTime));
				out.write(BufferUtils.longToByteArray(createTime));
			}
			else
			{
				out.write(BufferUtils.longToByteArray(createTime, 4));
				out.write(BufferUtils.longToByteArray(createTime, 4));
			}
			
			// The track ID is trackIndex + 1, so the first written track is 1; a reserved zero int
			// follows.
			out.write(BufferUtils.intToByteArray(trackIndex + 1));
			out.write(BufferUtils.intToByteArray(0));
			
			if (version > 0)
			{
				out.write(BufferUtils.longToByteArray(duration));
			}
			else
			{
				out.write(BufferUtils.longToByteArray(duration, 4));
			}
			
			// Three zero ints cover the reserved bytes and the layer and alternate group, followed
			// by volume 1.0 in 8.8 and two reserved bytes.
			out.write(BufferUtils.intToByteArray(0));
			out.write(BufferUtils.intToByteArray(0));
			out.write(BufferUtils.intToByteArray(0));
			out.write(BufferUtils.intToByteArray(0x0100, 2));
			out.write(BufferUtils.intToByteArray(0x0000, 2));
			
			// Identity matrix, encoded as in writeAtomMVHD.
			out.write(BufferUtils.intToByteArray(0x00010000));
			out.write(BufferUtils.intToByteArray(0));
			out.write(BufferUtils.intToByteArray(0));
			out.write(BufferUtils.intToByteArray(0));
			out.write(BufferUtils.intToByteArray(0x00010000));
			out.write(BufferUtils.intToByteArray(0));
			out.write(BufferUtils.intToByteArray(0));
			out.write(BufferUtils.intToByteArray(0));
			out.write(BufferUtils.intToByteArray(0x40000000));
			
			// Only type 0 tracks get real dimensions, written as 16.16 fixed point: a width of
			// 1280 becomes 0x05000000. Other types write zeros, which loadForAppendParseTRAK
			// ignores.
			if (track.getTrackType() == 0)
			{
				int width = track.getWidth();
				int height = track.getHeight();
				out.write(BufferUtils.intToByteArray(width << 16));
				out.write(BufferUtils.intToByteArray(height << 16));
			}
			else
			{
				out.write(BufferUtils.intToByteArray(0));
				out.write(BufferUtils.intToByteArray(0));
			}
			
			stopAtom(out, context, Base64.insert("",353/82), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.insert("",39*17)+context.getOutPath()+Base64.insert("",832/233)+e.toString());
		}
	}
	
	/**
	 * Pushes the media atom's start for writeStopMDIA.
	 */
	public static void writeStartMDIA(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			context.pushStartLoc(startAtom(out, context));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.insert("",-18-(-42))+context.getOutPath()+FileChunk.valueOf(125+26, "")+e.toString());
		}
	}
	
	public static void writeStopMDIA(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			stopAtom(out, context, Base64.insert("",17-53), context.popStartLoc());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.valueOf(91-52, "")+context.getOutPath()+Base64.insert("",22+49)+e.toString());
		}
	}
	
	/**
	 * Writes the media header in the track's own time base: the duration from track.getDuration()
	 * and the timescale from track.getTimescale(). The version rule and time layout match
	 * writeAtomMVHD.
	 */
	public static void writeAtomMDHD(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = startAtom(out, context);
			long createTime = context.getTime();
			long duration = track.getDuration();
			
			// durations that do not fit in 32 bits need a version 1 atom
			int version = duration >= 4294967296L ? 1 : 0;
			
			context.updateHighestAtomVersion(version);
			
			out.write((byte) version);
			out.write(BufferUtils.intToByteArray(0, 3));
			
			if (version > 0)
			{
				out.write(BufferUtils.longToByteArray(createTime));
				out.write(BufferUtils.longToByteArray(createTime));
			}
			else
			{
				out.write(BufferUtils.longToByteArray(createTime, 4));
				out.write(BufferUtils.longToByteArray(createTime, 4));
			}
			
			// The timescale is truncated to 32 bits.
			out.write(BufferUtils.intToByteArray((int) track.getTimescale()));
			
			if (version > 0)
			{
				out.write(BufferUtils.longToByteArray(duration));
			}
			else
			{
				out.write(BufferUtils.longToByteArray(duration, 4));
			}
			
			// A packed language code, then a zero quality field.
			out.write(BufferUtils.intToByteArray(0x15c7, 2));
			out.write(BufferUtils.intToByteArray(0x0000, 2));
			
			stopAtom(out, context, Base64.insert("",218/56), startLoc);
		}
		catch (Exception e)
		{
			
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.insert("",55*33)+context.getOutPath()+Base64.insert("",82+92)+e.toString());
		}
	}
	
	/**
	 * Writes the handler reference: version and flags, a zero pre-defined int, a 4-byte handler
	 * type chosen by track type, three reserved ints, a name string and its terminating zero byte.
	 * loadForAppendParseMDIA reads the handler type back at payload offset 8 to restore the track
	 * type.
	 */
	public static void writeAtomMDIAHDLR(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = startAtom(out, context);
			
			out.write((byte) 0);
			out.write(BufferUtils.intToByteArray(0, 3));
			
			out.write(BufferUtils.intToByteArray(0));
			
			// Track types 0 and 1 get their own handler types; every other type, including 2, gets
			// the default one.
			switch (track.getTrackType())
			{
				case 0:
					out.write(FileChunk.valueOf(-23-(-31), "").getBytes());
					break;
				case 1:
					out.write(Base64.insert("",41*27).getBytes());
					break;
				default:
					out.write(Base64.insert("",-1-36).getBytes());
			}
			
			out.write(BufferUtils.intToByteArray(0));
			out.write(BufferUtils.intToByteArray(0));
			out.write(BufferUtils.intToByteArray(0));
			
			out.write(Base64.insert("",29+101).getBytes());
			
			out.write((byte) 0x00);
			
			stopAtom(out, context, FileChunk.valueOf(18-47,""), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.valueOf(-29-44, "")+context.getOutPath()+FileChunk.valueOf(-21-40, "")+e.toString());
		}
	}
	
	/**
	 * Pushes the media information atom's start for writeStopMINF.
	 */
	public static void writeStartMINF(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			context.pushStartLoc(startAtom(out, context));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.insert("",59*51)+context.getOutPath()+FileChunk.valueOf(31*43, "")+e.toString());
		}
	}
	
	public static void writeStopMINF(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			stopAtom(out, context, Base64.insert("",67+23), context.popStartLoc());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.insert("",-27-(-29))+context.getOutPath()+FileChunk.valueOf(59*37,"")+e.toString());
		}
	}
	
	/**
	 * Sound media header: version and flags, a zero balance, and two reserved bytes.
	 */
	public static void writeAtomMINFSMHD(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = startAtom(out, context);
			
			out.write((byte) 0);
			out.write(BufferUtils.intToByteArray(0, 3));
			
			out.write(BufferUtils.intToByteArray(0, 2));
			out.write(BufferUtils.intToByteArray(0, 2));
			
			stopAtom(out, context, Base64.insert("",98+6), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.valueOf(217/41, "")+context.getOutPath()+Base64.insert("",33*63)+e.toString());
		}
	}
	
	/**
	 * Video media header: its flags are 1, unlike the other headers here, and the graphics mode
	 * and three color components follow as zero shorts.
	 */
	public static void writeAtomMINFVMHD(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = startAtom(out, context);
			
			out.write((byte) 0);
			out.write(BufferUtils.intToByteArray(1, 3));
			
			out.write(BufferUtils.intToByteArray(0, 2));
			out.write(BufferUtils.intToByteArray(0, 2));
			out.write(BufferUtils.intToByteArray(0, 2));
			out.write(BufferUtils.intToByteArray(0, 2));
			
			stopAtom(out, context, FileChunk.valueOf(13+72, ""), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.valueOf(23*47,"")+context.getOutPath()+FileChunk.valueOf(1209/179, "")+e.toString());
		}
	}
	
	/**
	 * Header with no fields beyond version and flags; writeMOOVAtom uses it for type 2 tracks.
	 */
	public static void writeAtomMINFNMHD(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = startAtom(out, context);
			
			out.write((byte) 0);
			out.write(BufferUtils.intToByteArray(0, 3));
			
			stopAtom(out, context, Base64.insert("",-20-(-48)), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.insert("",33*47)+context.getOutPath()+FileChunk.valueOf(85-10,"")+e.toString());
		}
	}
	
	/**
	 * Writes three nested atoms: an outer container, a reference table with version, flags and
	 * entry count 1, and that single entry, which has flags 1 and no payload.
	 */
	public static void writeAtomMINFDINF(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = startAtom(out, context);
			long startLoc2 = startAtom(out, context);
			
			out.write((byte) 0);
			out.write(BufferUtils.intToByteArray(0, 3));
			
			out.write(BufferUtils.intToByteArray(1));
			
			long startLoc3 = startAtom(out, context);
			
			out.write((byte) 0);
			out.write(BufferUtils.intToByteArray(1, 3));
			
			// Each stopAtom leaves the pointer at the shared end, so all three closes measure from
			// the same position: the entry is 12 bytes, the table 28, and the container 36.
			stopAtom(out, context, FileChunk.valueOf(233/77,""), startLoc3);
			stopAtom(out, context, Base64.insert("",-18-(-62)), startLoc2);
			stopAtom(out, context, FileChunk.valueOf(17*55,""), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.insert("",15*49)+context.getOutPath()+FileChunk.valueOf(38-36, "")+e.toString());
		}
	}
	
	/**
	 * Pushes the sample table's start; writeStopSTBL closes it after all tables are written.
	 */
	public static void writeStartSTBL(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			context.pushStartLoc(startAtom(out, context));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.insert("",-34-(-63))+context.getOutPath()+FileChunk.valueOf(-9+118, "")+e.toString());
		}
	}
	
	public static void writeStopSTBL(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			stopAtom(out, context, Base64.insert("",-63-8), context.popStartLoc());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.valueOf(25+25, "")+context.getOutPath()+Base64.insert("",-46-(-54))+e.toString());
		}
	}
	
	/**
	 * Writes the sample description atom: version and flags, an entry count from
	 * track.getCodecConfigCount(), then one entry per codec config. Configs loaded from an
	 * existing file are written from their stored bytes, and the rest are built according to the
	 * track's sample type. index2 counts the configs built here and becomes each entry's 1-based
	 * data reference index.
	 */
	public static void writeAtomSTSD(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack track, int trackIndex)
	{
		try
		{
			long startLoc = startAtom(out, context);
			
			out.write((byte) 0);
			out.write(BufferUtils.intToByteArray(0, 3));
			
			out.write(BufferUtils.intToByteArray(track.getCodecConfigCount()));
			
			int index2 = 0;
			Iterator<QTWriterContextTrackCodecConfig> i2 = track.getCodecConfigs().iterator();
			while (i2.hasNext())
			{
				QTWriterContextTrackCodecConfig config = i2.next();
				if (config == null)
					continue;
				// Stored bytes already include their own 8-byte header, built by
				// loadForAppendParseSTBL. The continue also skips the index2 increment.
				if (config.isPreFormatted())
				{
					out.write(config.getBytes());
					continue;
				}
				else
				{
					// Sample types 3 and 4 write one minimal entry per data type in the config:
					// six reserved bytes and the data reference index. Each entry's atom type is
					// that data type, which must be at least four bytes long.
					if (track.getSampleType() == 3 || track.getSampleType() == 4)
					{
						for (String atomType : config.getDataTypes())
						{
							long lastLoc = startAtom(out, context);
							
							out.write(BufferUtils.intToByteArray(0)); // reserved
							out.write(BufferUtils.intToByteArray(0, 2)); // reserved
							
							out.write(BufferUtils.intToByteArray(index2 + 1, 2));
							
							stopAtom(out, context, atomType, lastLoc);
						}
					}
					else if (track.getSampleType() == 0)
					{
						// Visual sample entry: fixed fields followed by a nested decoder
						// configuration atom.
						String videoAtom = Base64.insert("",1027/211);
						long videoLoc = startAtom(out, context);
						out.write(BufferUtils.intToByteArray(0)); // reserved
						out.write(BufferUtils.intToByteArray(0, 2)); // reserved
						out.write(BufferUtils.intToByteArray(index2 + 1, 2));
						out.write(BufferUtils.intToByteArray(0, 2)); // codec stream version
						out.write(BufferUtils.intToByteArray(0, 2)); // codec stream revision level
						out.write(BufferUtils.intToByteArray(0)); // data vendor
						out.write(BufferUtils.intToByteArray(0)); // temporal quality
						out.write(BufferUtils.intToByteArray(0)); // spatial quality
						out.write(BufferUtils.intToByteArray(config.getVideoWidth(), 2));
						out.write(BufferUtils.intToByteArray(config.getVideoHeight(), 2));
						out.write(BufferUtils.intToByteArray(0x00480000)); // horiz res
																					// (72x72)
						out.write(BufferUtils.intToByteArray(0x00480000)); // vert res
																					// (72x72)
						out.write(BufferUtils.intToByteArray(0x00000000)); // data size
						out.write(BufferUtils.intToByteArray(0x0001, 2)); // frames per
																				// sample
						
						String codecName = FileChunk.valueOf(524/118,"");
						// The compressor name field is 32 bytes: a length byte, the name, then
						// zero padding. A name longer than 31 bytes makes arraycopy throw, and the
						// catch abandons the whole atom.
						byte[] codecNamePacked = new byte[32];
						codecNamePacked[0] = (byte) (codecName.length() & 0xff);
						System.arraycopy(codecName.getBytes(), 0, codecNamePacked, 1, codecName.length());
						out.write(codecNamePacked);
						
						out.write(BufferUtils.intToByteArray(0x0018, 2)); // depth
						out.write(BufferUtils.intToByteArray(0xffff, 2)); // color table id
						
						// Child atom holding the config's raw H.264 decoder configuration. It is
						// closed first, then the entry; both are measured to the same end.
						long avccLoc = startAtom(out, context);
						out.write(config.getH264CodecConfig());
						stopAtom(out, context, Base64.insert("",48+66), avccLoc);
						
						stopAtom(out, context, videoAtom, videoLoc);
					}
					else if (track.getSampleType() == 1)
					{
						// Audio sample entry with a child atom of MPEG-4 descriptors.
						String seAtom = FileChunk.valueOf(37*9,"");
						long seLoc = startAtom(out, context);
						
						out.write(BufferUtils.intToByteArray(0)); // reserved
						out.write(BufferUtils.intToByteArray(0, 2)); // reserved
						out.write(BufferUtils.intToByteArray(index2 + 1, 2)); // dref
																					// index
						
						out.write(BufferUtils.intToByteArray(0, 2)); // codec stream
																			// version
						out.write(BufferUtils.intToByteArray(0, 2)); // codec stream
																			// revision
																			// level
						out.write(BufferUtils.intToByteArray(0)); // data vendor
						// Two bytes each: the channel count, a 16-bit sample size, the config's
						// sample rate, a zero, the track timescale, and a zero.
						out.write(BufferUtils.intToByteArray(config.getAudioChannelCount(), 2));
						out.write(BufferUtils.intToByteArray(16, 2));
						out.write(BufferUtils.intToByteArray(config.getAudioSampleRate(), 2));
						
						out.write(BufferUtils.intToByteArray(0, 2));
						
						out.write(BufferUtils.intToByteArray((int) track.getTimescale(), 2));
						out.write(BufferUtils.intToByteArray(0, 2));
																			
						// The nested descriptor lengths all come from getDescriptorSize, so each
						// outer length matches the inner bytes written.
						long esdsLoc = startAtom(out, context);
						
						out.write(BufferUtils.intToByteArray(0)); // version and flags
						
						byte[] aacData = config.getAACCodecConfig();
						// aacDataSize is the full size of the decoder-specific descriptor (tag,
						// length bytes and data). It is 0 when there is no AAC config, in which
						// case that descriptor is left out.
						int aacDataSize = 0;
						if (aacData != null)
							aacDataSize = getDescriptorSize(aacData.length);
						// The ES descriptor length is 3 bytes of ID and flags, plus the full
						// decoder-config descriptor, plus the 3-byte SL descriptor. With 2 bytes
						// of AAC config: aacDataSize is 4, the decoder config's 17-byte payload
						// makes it 19 bytes in all, so the total is 3+19+3=25.
						writeDescriptor(out, 3, 3 + getDescriptorSize(13 + aacDataSize) + getDescriptorSize(1));
						// The 16-bit stream ID is the track index plus one.
						out.write(BufferUtils.intToByteArray(trackIndex + 1, 2));
						out.write((byte) 0); // flags
						
						// 13 fixed bytes: object type, stream type byte, a 3-byte buffer size, and
						// 4-byte maximum and average bitrates.
						writeDescriptor(out, 4, 13 + aacDataSize);
						out.write((byte) 0x40);
						out.write((byte) 0x15);
						out.write(BufferUtils.intToByteArray((int) track.getAudESDSBufferSize(), 3));
						out.write(BufferUtils.intToByteArray((int) track.getAudESDSMaxRate()));
						out.write(BufferUtils.intToByteArray((int) track.getAudESDSAvgRate()));
						
						if (aacData != null)
						{
							writeDescriptor(out, 5, aacData.length);
							out.write(aacData);
						}
						
						// SL config descriptor with its single byte.
						writeDescriptor(out, 6, 1);
						out.write((byte) 0x02);
						
						stopAtom(out, context, FileChunk.valueOf(11*57,""), esdsLoc);
						
						stopAtom(out, context, seAtom, seLoc);
					}
					else if (track.getSampleType() == 2)
					{
						// Sound entry with no child atoms, used for sample type 2, which
						// extractMP3CodecInfoFromPacket sets.
						String seAtom = Base64.insert("",843/173);
						long seLoc = startAtom(out, context);
						
						out.write(BufferUtils.intToByteArray(0)); // reserved
						out.write(BufferUtils.intToByteArray(0, 2)); // reserved
						out.write(BufferUtils.intToByteArray(index2 + 1, 2)); // dref
																					// index
						
						out.write(BufferUtils.intToByteArray(0, 2)); // version 0 or 1
						out.write(BufferUtils.intToByteArray(0, 2)); // revision level
						out.write(BufferUtils.intToByteArray(0)); // vendor
						
						out.write(BufferUtils.intToByteArray(config.getAudioChannelCount(), 2));// number
																										// of
																										// audio
																										// channels
						out.write(BufferUtils.intToByteArray(0, 2));// sample size in
																			// bits
						out.write(BufferUtils.intToByteArray(0, 2));// compression id
																			// (=0)
						out.write(BufferUtils.intToByteArray(0, 2));// packet size
																			// (=0)
						
						out.write(BufferUtils.intToByteArray(config.getAudioSampleRate(), 2));
						
						out.write(BufferUtils.intToByteArray(0, 2)); // reserved
																			
						stopAtom(out, context, seAtom, seLoc);
					}
				}
				// Reached only by configs built above, not by null or stored ones.
				index2++;
			}
			
			stopAtom(out, context, Base64.insert("",837/133), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.insert("",456/98)+context.getOutPath()+FileChunk.valueOf(57*49, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the full size of a descriptor with length payload bytes: one tag byte, the length
	 * field in 7-bit groups (at least one), and the payload. Length 2 gives 1+1+2=4. Length 200
	 * needs two groups because 200>>7 is 1, giving 203.
	 */
	static int getDescriptorSize(int length)
	{
		int extraSize = 1;
		while ((length >> (7 * extraSize)) > 0)
			extraSize++;
		return length + 1 + extraSize;
	}
	
	/**
	 * Writes a descriptor tag and its length as big-endian 7-bit groups; every group except the
	 * last carries the 0x80 continuation bit. extraEncodingLength is the number of groups before
	 * the last one; for 200 it is 1, giving bytes 0x81 then 0x48. The caller writes the payload
	 * afterwards.
	 */
	static void writeDescriptor(RandomAccessFile out, int desHeaderTag, int encodedLength)
	{
		try
		{
			int i = getDescriptorSize(encodedLength);
			int extraEncodingLength = i - encodedLength - 2;
			
			out.write(desHeaderTag);
			while (extraEncodingLength > 0)
			{
				// RandomAccessFile.write(int) keeps only the low 8 bits and bit 7 is forced on, so
				// the higher bits of the shifted value need no mask.
				out.write(0x80 | (encodedLength >> (7 * extraEncodingLength)));
				extraEncodingLength--;
			}
			out.write(encodedLength & 0x7F);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.valueOf(595/145, "")+e.toString());
		}
	}
	
	/**
	 * Writes time-to-sample entries (8 bytes each: sample count, then sample delta) from the
	 * track's blocks. When appending to a loaded file whose samples last less than the earlier
	 * movie duration, the last loaded entry is stretched so their total reaches that duration.
	 */
	public static void writeAtomSTTS(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = startAtom(out, context);
			
			out.write((byte) 0);
			out.write(BufferUtils.intToByteArray(0, 3));
			
			QTWriterContextTrackSTTS sttsData = track.getSTTS();
			
			byte[] mergeBuff = null;
			
			int appendExtraCount = 0;
			// This requires append mode, old samples, and at least one loaded block; the loaded
			// blocks come first in the table.
			if(context.isAppend() && track.getAppendSampleCount()>0 && sttsData.getAppendBlockCount()>0)
			{
				long curDuration = track.getAppendDuration();
				// The movie duration read by loadForAppendParseMOOV is converted to the track
				// timescale: 10,000 at movie timescale 1000 becomes 900,000 at track timescale
				// 90,000.
				long desireDuration = context.getAppendDuration() * track.getTimescale() / context.getTimescale();
				long missingTime = desireDuration - curDuration;
				// A track that is already long enough gets nothing added.
				if(missingTime<0L)
					missingTime=0;
				
				if(missingTime>0L)
				{
					// This is the last loaded block; its final 8 bytes are the entry that absorbs
					// the gap.
					mergeBuff = sttsData.getBlock(sttsData.getAppendBlockCount()-1);
					int items = mergeBuff.length/8;
					long sampleCount = BufferUtils.byteArrayToLong(mergeBuff, (items-1)*8, 4);
					long sampleDuration = BufferUtils.byteArrayToLong(mergeBuff, (items-1)*8+4, 4);
					// When the run has several samples, the last one is split off so only it takes
					// the extra time: (100, 1000) with 300 missing becomes (99, 1000) and (1,
					// 1300), one more entry than was loaded.
					if(sampleCount>1L)
					{
						appendExtraCount++;
						int newSize = mergeBuff.length+8;
						byte[] tmp1 = new byte[newSize];
						System.arraycopy(mergeBuff, 0, tmp1, 0, mergeBuff.length);
						mergeBuff=tmp1;
						BufferUtils.longToByteArray(sampleCount-1, mergeBuff,(items-1)*8+0, 4);
						BufferUtils.longToByteArray(1, mergeBuff,(items)*8+0, 4);
						BufferUtils.longToByteArray(sampleDuration+missingTime, mergeBuff,(items)*8+4, 4);
					}
					else
					{
						// A single-sample run is lengthened in place: (1, 1000) becomes (1, 1300).
						BufferUtils.longToByteArray(sampleDuration+missingTime, mergeBuff,(items-1)*8+4, 4);
					}
				}
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.valueOf(43*33,"")+context.getOutPath()+FileChunk.valueOf(788/149, "")+curDuration+""+desireDuration+""+missingTime+""+track.getTrackType());
			}
			
			// The count covers new entries, loaded entries, and any split-off entry.
			int itemsToWrite = sttsData.getItemCount() + sttsData.getAppendCount()+appendExtraCount;
			if (itemsToWrite > 0)
			{
				out.write(BufferUtils.intToByteArray(itemsToWrite));
				int blockCount = sttsData.getBlockCount();
				int appendBlockCount = sttsData.getAppendBlockCount();
				
				for (int blockIndex = 0; blockIndex < blockCount; blockIndex++)
				{
					byte[] block = sttsData.getBlock(blockIndex);
					if (block != null)
					{
						// The stretched copy is written in place of the last loaded block.
						if(mergeBuff!=null && blockIndex==appendBlockCount-1)
							out.write(mergeBuff);
						else
							out.write(block);
					}
				}
			}
			else
			{
				// An empty table writes a zero count and no entries.
				out.write(BufferUtils.intToByteArray(0));
			}
			
			stopAtom(out, context, Base64.insert("",57*61), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.insert("",420/114)+context.getOutPath()+FileChunk.valueOf(864/134, "")+e.toString());
		}		
	}
	
	/**
	 * Writes the sample-to-chunk table: version and flags, the combined count of new and loaded
	 * entries, then every non-null block in order.
	 */
	public static void writeAtomSTSC(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = startAtom(out, context);
			
			out.write((byte) 0);
			out.write(BufferUtils.intToByteArray(0, 3));
			
			QTWriterContextTrackSTSC stscData = track.getSTSC();
			
			int itemsToWrite = stscData.getItemCount() + stscData.getAppendCount();
			out.write(BufferUtils.intToByteArray(itemsToWrite));
			if (itemsToWrite > 0)
			{
				int blockCount = stscData.getBlockCount();
				for (int blockIndex = 0; blockIndex < blockCount; blockIndex++)
				{
					byte[] block = stscData.getBlock(blockIndex);
					if (block != null)
						out.write(block);
				}
			}
			
			stopAtom(out, context, FileChunk.valueOf(8+79,""), startLoc);			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.insert("",57*5)+context.getOutPath()+FileChunk.valueOf(31*27, "")+e.toString());
		}
	}
	
	/**
	 * Writes the sample size table. When the loader found that the old file's uniform size cannot
	 * carry over, the table is expanded: a zero fixed size, a count covering old and new samples,
	 * the old size repeated once per old sample, then the new per-sample blocks. Otherwise it
	 * writes a zero fixed size, the combined entry count and the blocks.
	 */
	public static void writeAtomSTSZ(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = startAtom(out, context);
			
			out.write((byte) 0);
			out.write(BufferUtils.intToByteArray(0, 3));
			
			QTWriterContextTrackSTSZ stszData = track.getSTSZ();
			
			if (stszData.isAppendNeedToExpand())
			{
				track.getSTTS();

				long fixedSize = 0;
				int itemCount = (int) (stszData.getItemCount() + track.getAppendSampleCount());

				out.write(BufferUtils.intToByteArray((int) fixedSize));
				out.write(BufferUtils.intToByteArray(itemCount));
				
				long appendSize = stszData.getAppendSampleSize();
				// A 16 KB buffer is prefilled with 4096 copies of the old size and written in
				// runs; 10,000 old samples take runs of 4096, 4096 and 1808 entries.
				int chunkCount = 4096;
				byte[] buff = new byte[4 * chunkCount];
				for (int i = 0; i < chunkCount; i++)
				{
					BufferUtils.longToByteArray(appendSize, buff, i << 2, 4);
				}
				long appendCount = track.getAppendSampleCount();
				long cursorIndex = 0;
				
				// The loop body runs once even with zero old samples; that pass writes nothing.
				do
				{
					long writeCount = appendCount;
					if (writeCount > chunkCount)
						writeCount = chunkCount;
					out.write(buff, 0, (int) (writeCount * 4));
					cursorIndex += writeCount;
					appendCount -= writeCount;
				} while (appendCount > 0L);

				int blockCount = stszData.getBlockCount();
				for (int blockIndex = 0; blockIndex < blockCount; blockIndex++)
				{
					byte[] block = stszData.getBlock(blockIndex);
					if (block != null)
						out.write(block);
				}
			}
			else
			{
				boolean useFixedSize = false;
				int itemsToWrite = stszData.getItemCount() + stszData.getAppendCount();
				long fixedSize = 0;

				if (useFixedSize)
				{
					fixedSize = stszData.getFixedSize();
					itemsToWrite = 0;
				}
				
				out.write(BufferUtils.intToByteArray((int) fixedSize));
				out.write(BufferUtils.intToByteArray(itemsToWrite));
				
				if (itemsToWrite > 0)
				{
					int blockCount = stszData.getBlockCount();
					for (int blockIndex = 0; blockIndex < blockCount; blockIndex++)
					{
						byte[] block = stszData.getBlock(blockIndex);
						if (block != null)
							out.write(block);
					}
				}
			}
			
			stopAtom(out, context, FileChunk.valueOf(59*41, ""), startLoc);			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.insert("",15*39)+context.getOutPath()+Base64.insert("",33*21)+e.toString());
		}
	}
	
	/**
	 * Writes chunk offsets: version and flags, the combined count, then the blocks. In append
	 * mode, when the loaded table was not the 64-bit kind, each loaded block's 4-byte entries are
	 * widened to 8-byte big-endian values; new blocks go out unchanged.
	 */
	public static void writeAtomSTCO(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			boolean use32Bit = true;
			long startLoc = startAtom(out, context);
			
			out.write((byte) 0);
			out.write(BufferUtils.intToByteArray(0, 3));
			
			QTWriterContextTrackSTCO stcoData = track.getSTCO();
			
			boolean add64Bit = context.isAppend() && stcoData.isAppend64Bit()!=true;
			
			int itemsToWrite = stcoData.getItemCount() + stcoData.getAppendCount();
			out.write(BufferUtils.intToByteArray(itemsToWrite));
			if (itemsToWrite > 0)
			{
				int blockCount = stcoData.getBlockCount();
				for (int blockIndex = 0; blockIndex < blockCount; blockIndex++)
				{
					byte[] block = stcoData.getBlock(blockIndex);
					if (block != null)
					{
						if(add64Bit && blockIndex<stcoData.getAppendBlockCount())
						{
							// A 16-byte block of four 32-bit offsets becomes 32 bytes, each offset
							// zero-extended.
							int size = block.length/4;
							byte[] mergeData = new byte[size*8];
							for(int i=0;i<size;i++)
							{
								long data = BufferUtils.byteArrayToLong(block, i*4,4);
								BufferUtils.longToByteArray(data, mergeData, i*8,8);
							}
							out.write(mergeData);
						}
						else
						{
							out.write(block);
						}
					}
				}
			}
			
			stopAtom(out, context, use32Bit ? FileChunk.valueOf(27*11, "") : Base64.insert("",25-45), startLoc);			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.valueOf(-28-(-4), "")+context.getOutPath()+Base64.insert("",-17-52)+e.toString());
		}
	}
	
	/**
	 * Writes the sync sample table: version and flags, the combined count, and every non-null
	 * block; writeMOOVAtom calls it only for tracks reporting isVideo.
	 */
	public static void writeAtomSTSS(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = startAtom(out, context);
			
			out.write((byte) 0);
			out.write(BufferUtils.intToByteArray(0, 3));
			
			QTWriterContextTrackSTSS stssData = track.getSTSS();
			
			int itemsToWrite = stssData.getItemCount() + stssData.getAppendCount();
			out.write(BufferUtils.intToByteArray(itemsToWrite));
			
			if (itemsToWrite > 0)
			{
				int blockCount = stssData.getBlockCount();
				for (int blockIndex = 0; blockIndex < blockCount; blockIndex++)
				{
					byte[] block = stssData.getBlock(blockIndex);
					if (block != null)
						out.write(block);
				}
			}
			
			stopAtom(out, context, FileChunk.valueOf(25*23,""), startLoc);			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.valueOf(-13-60,"")+context.getOutPath()+FileChunk.valueOf(38-40, "")+e.toString());
		}
	}
	
	/**
	 * Writes the composition offset table only when entries were loaded or some offset is
	 * non-zero; otherwise the atom is left out entirely.
	 */
	public static void writeAtomCTTS(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			QTWriterContextTrackCTTS cttsData = track.getCTTS();
			
			if (cttsData.getAppendCount() != 0 || cttsData.isAllZero() != true)
			{
				long startLoc = startAtom(out, context);
				
				int itemsToWrite = cttsData.getItemCount() + cttsData.getAppendCount();
				track.getSTTS();
				// A loaded file that had none of these entries needs coverage for its old samples
				// once new ones carry offsets, so one run with offset zero spans them all. For
				// example, 500 old samples give the entry (500, 0), placed before the new entries.
				boolean addBlankEntry = context.isAppend() && cttsData.getAppendCount()==0 && track.getAppendSampleCount()>0L;
				if(addBlankEntry)
					itemsToWrite++;
				// version, flags and entry count in one 8-byte write
				out.write(BufferUtils.longToByteArray((long) itemsToWrite));
				if (itemsToWrite > 0)
				{
					if(addBlankEntry)
					{
						byte[] item = new byte[8];
						BufferUtils.longToByteArray(track.getAppendSampleCount(),item,0,4);
						out.write(item);
					}
					
					int blockCount = cttsData.getBlockCount();
					for (int blockIndex = 0; blockIndex < blockCount; blockIndex++)
					{
						byte[] block = cttsData.getBlock(blockIndex);
						if (block != null)
							out.write(block);
					}
				}
				
				stopAtom(out, context, FileChunk.valueOf(52+18, ""), startLoc);			
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.insert("",104-92)+context.getOutPath()+Base64.insert("",63*43)+e.toString());
		}		
	}
	
	/**
	 * Walks the child atoms of a sample table, starting from a file positioned at the first child,
	 * and handles only the tables that belong to parseType's pass. Each table is passed to the
	 * track's insertBlock in blocks of up to 4096 entries, given by file position and byte length,
	 * and the counts go to setAppendCount and setAppendBlockCount. The walk stops when the summed
	 * sizes reach atomSize or no header can be read, and returns false on an exception.
	 */
	public static boolean loadForAppendParseSTBL(int parseType, RandomAccessFile rawFile, long atomSize, QTWriterContextTrack track)
	{
		boolean result = true;
		
		try
		{
			long totalAtomSize = 0;
			
			while(true)
			{
				QTAtom stblAtom = QTUtils.readAtomHeader(rawFile);
				if(stblAtom==null)
					break;
				
				// Header and data sizes are both summed, so atomSize, the parent's payload length,
				// can end the loop.
				totalAtomSize += stblAtom.getHeaderSize();
								
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.insert("",379/105)+track.getContext().getOutPath()+FileChunk.valueOf(267/60, "")+stblAtom.toString());
				
				if(stblAtom.getType().equals(Base64.insert("",59*45)))
				{
					if(parseType == PARSETEMP_OPEN)
					{
						// The pointer sits just after the child header; skipping 4 bytes of
						// version and flags reaches the entry count.
						long startLoc = rawFile.getFilePointer();
						rawFile.seek(startLoc+4);
						byte[] data = new byte[4];
						rawFile.readFully(data);
						long itemCount = BufferUtils.byteArrayToLong(data, 0, 4);
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.insert("",110+122)+track.getContext().getOutPath()+Base64.insert("",-15+24)+itemCount);
						
						int block = 0;
						long pos = 0;
						long toRead = itemCount;
						long seekPos = rawFile.getFilePointer();
						long sampleCount = 0;
						// Entries here are 8 bytes. Each block is registered and also read, so the
						// first field of every entry, the sample count, can be summed.
						byte[] t = new byte[4096*8];
						// With zero entries the loop still runs once and registers an empty block,
						// so the block count becomes 1.
						do 
						{
							int chunkSize = 4096;
							long readSize = toRead;
							if(readSize > chunkSize)
								readSize = chunkSize;
							track.getSTTS().insertBlock(block, FileChunk.valueOf(9+3,""), seekPos+pos*8, (int) (readSize*8));
							
	                		rawFile.readFully(t,0,(int) (readSize*8));
	                		for(int i=0;i<readSize;i++)
	                		{
	                			// Entries (100, 1000) and (1, 1300) total 101 samples; the sum
	                			// becomes the track's append sample count, which the other table
	                			// writers rely on.
	                			sampleCount += BufferUtils.byteArrayToLong(t, i*8,  4);
	                		}
							
							pos += readSize;
							toRead -= readSize;
							block++;
						} while (toRead > 0);
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.valueOf(25+53,"")+track.getContext().getOutPath()+Base64.insert("",120+101)+sampleCount);
						
						track.setAppendSampleCount(sampleCount);
						track.getSTTS().setAppendCount((int) pos);
						track.getSTTS().setAppendBlockCount(block);
						
						// Returns to just after the header, so the shared skip at the bottom lands
						// on the next sibling.
						rawFile.seek(startLoc);
					}
				}
				else if(stblAtom.getType().equals(FileChunk.valueOf(2-(-35),"")))
				{
					// 4-byte entries, read in the CLOSE pass.
					if(parseType == PARSETEMP_CLOSE)
					{
						long startLoc = rawFile.getFilePointer();
						rawFile.seek(startLoc+4);
						byte[] data = new byte[4];
						rawFile.readFully(data);
						long itemCount = BufferUtils.byteArrayToLong(data, 0, 4);
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.insert("",37*49)+track.getContext().getOutPath()+FileChunk.valueOf(109+80, "")+itemCount);
						
						int block = 0;
						long pos = 0;
						long toRead = itemCount;
						long seekPos = rawFile.getFilePointer();
						do 
						{
							int chunkSize = 4096;
							long readSize = toRead;
							if(readSize > chunkSize)
								readSize = chunkSize;
							track.getSTSS().insertBlock(block, FileChunk.valueOf(39*21,""), seekPos+pos*4, (int) (readSize*4));
							
							pos += readSize;
							toRead -= readSize;
							block++;
						} while (toRead > 0);
						track.getSTSS().setAppendCount((int) pos);
						track.getSTSS().setAppendBlockCount(block);
						
						rawFile.seek(startLoc);
					}
				}
				else if(stblAtom.getType().equals(Base64.insert("",335/60)))
				{
					// Copies each sample entry into a stored codec config for writeAtomSTSD. The
					// first entry's type sets the track's sample type to 0 through 4; an unknown
					// type only logs a warning.
					if(parseType == PARSETEMP_OPEN)
					{
						long startLoc = rawFile.getFilePointer();
						int readBytes=0;
						rawFile.seek(startLoc+4);
						readBytes+=4;
						byte[] data = new byte[4];
						rawFile.readFully(data);
						readBytes+=4;
						// readBytes counts from the payload start, beginning with the version,
						// flags and count already passed.
						int itemCount = BufferUtils.byteArrayToInt(data);
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.valueOf(-30-38,"")+track.getContext().getOutPath()+FileChunk.valueOf(55*23, "")+itemCount);
						
						for(int i=0;i<itemCount;i++)
						{
							QTAtom subAtom = QTUtils.readAtomHeader(rawFile);
							if(subAtom==null)
								break;
							readBytes += subAtom.getHeaderSize();
							
							if(i==0)
							{
								String subType = subAtom.getType();
								WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.insert("",50-36)+track.getContext().getOutPath()+Base64.insert("",7-(-18))+subType);
								if(subType.equals(FileChunk.valueOf(63*19, "")))
								{
									track.setSampleType(0);
								}
								else if(subType.equals(FileChunk.valueOf(37+124,"")))
								{
									track.setSampleType(1);
								}
								else if(subType.equals(Base64.insert("",1002/169)))
								{
									track.setSampleType(2);
								}
								else if(subType.equals(Base64.insert("",578/168)))
								{
									track.setSampleType(3);
								}
								else if(subType.equals(FileChunk.valueOf(49+76,"")))
								{
									track.setSampleType(4);
								}
								else
								{
									WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.insert("",-58-44)+track.getContext().getOutPath()+FileChunk.valueOf(526/123, "")+subType);
								}
							}
							
							int dataSize = (int) subAtom.getDataSize();
							// An entry claiming more data than its whole parent ends the copy.
							if(dataSize > stblAtom.getDataSize())
								break;
							
							// The stored copy always gets a fresh 8-byte header with size dataSize
							// + 8, whatever header form the original used.
							byte[] newData = new byte[dataSize+8];
							
							BufferUtils.longToByteArray(dataSize+8, newData, 0, 4);
							System.arraycopy(subAtom.getType().getBytes(), 0, newData, 4, 4);
							rawFile.readFully(newData,8,dataSize);
														
							readBytes += newData.length;
							
							QTWriterContextTrackCodecConfig codecConfig = new QTWriterContextTrackCodecConfig();
							codecConfig.setBytes(newData);
							track.addCodecConfig(codecConfig);
							
							// Stops once the bytes consumed reach the parent's data size.
							if(readBytes >= stblAtom.getDataSize())
								break;
						}
						
						rawFile.seek(startLoc);
					}
				}
				else if(stblAtom.getType().equals(FileChunk.valueOf(636/119,"")))
				{
					if(parseType == PARSETEMP_CLOSE)
					{
						long startLoc = rawFile.getFilePointer();
						rawFile.seek(startLoc+4);
						byte[] data = new byte[4];
						rawFile.readFully(data);
						// The first field after version and flags goes into itemCount. When it is
						// zero, the next field goes into sampleSize and gives how many 4-byte
						// entries follow.
						long itemCount = BufferUtils.byteArrayToLong(data, 0, 4);
						long sampleSize = 0;
						if(itemCount==0)
						{
							rawFile.readFully(data);
							sampleSize = BufferUtils.byteArrayToLong(data, 0, 4);
						}
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.valueOf(110-54,"")+track.getContext().getOutPath()+Base64.insert("",81+45)+sampleSize+""+itemCount);
						
						QTWriterContextTrackSTSZ stszData = track.getSTSZ();
						
						// For a non-zero first field, nothing needs copying only if the track's
						// own table is uniform with the same value; in every other case
						// writeAtomSTSZ is told to expand.
						if(itemCount!=0)
						{
							if(stszData.isAllSameSize())
							{
								if(stszData.getFixedSize() != itemCount)
								{
									stszData.setAppendNeedToExpand(true);
									stszData.setIsAllSameSize(false);
								}
							}
							else
							{
								stszData.setAppendNeedToExpand(true);
							}
						}
						else
						{
							// A per-entry table is registered in blocks, like the other tables.
							stszData.setIsAllSameSize(false);
							
							int block = 0;
							long pos = 0;
							long toRead = sampleSize;
							long seekPos = rawFile.getFilePointer();
							do 
							{
								int chunkSize = 4096;
								long readSize = toRead;
								if(readSize > chunkSize)
									readSize = chunkSize;
								track.getSTSZ().insertBlock(block, FileChunk.valueOf(-47-13,""), seekPos+pos*4, (int) (readSize*4));
								
								pos += readSize;
								toRead -= readSize;
								block++;
							} while (toRead > 0);
							stszData.setAppendCount((int) pos);
							stszData.setAppendBlockCount(block);							
						}
						
						rawFile.seek(startLoc);
					}
				}
				else if(stblAtom.getType().equals(Base64.insert("",49*29)))
				{
					// 8-byte entries, read in the CLOSE pass.
					if(parseType == PARSETEMP_CLOSE)
					{
						long startLoc = rawFile.getFilePointer();
						rawFile.seek(startLoc+4);
						byte[] data = new byte[4];
						rawFile.readFully(data);
						long itemCount = BufferUtils.byteArrayToLong(data, 0, 4);
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.insert("",448/76)+track.getContext().getOutPath()+Base64.insert("",33*13)+itemCount);
						
						int block = 0;
						long pos = 0;
						long toRead = itemCount;
						long seekPos = rawFile.getFilePointer();
						do 
						{
							int chunkSize = 4096;
							long readSize = toRead;
							if(readSize > chunkSize)
								readSize = chunkSize;
							track.getCTTS().insertBlock(block, Base64.insert("",62-(-34)), seekPos+pos*8, (int) (readSize*8));
							
							pos += readSize;
							toRead -= readSize;
							block++;
						} while (toRead > 0);
						track.getCTTS().setAppendCount((int) pos);
						track.getCTTS().setAppendBlockCount(block);
						
						rawFile.seek(startLoc);
					}
				}
				else if(stblAtom.getType().equals(Base64.insert("",117+33)))
				{
					// Sample-to-chunk entries are 12 bytes (first chunk, samples per chunk,
					// description index), read in the OPEN pass.
					if(parseType == PARSETEMP_OPEN)
					{
						long startLoc = rawFile.getFilePointer();
						rawFile.seek(startLoc+4);
						byte[] data = new byte[4];
						rawFile.readFully(data);
						long itemCount = BufferUtils.byteArrayToLong(data, 0, 4);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.insert("",12-23)+track.getContext().getOutPath()+FileChunk.valueOf(7+15, "")+itemCount);
						
						int block = 0;
						long pos = 0;
						long toRead = itemCount;
						long seekPos = rawFile.getFilePointer();
						byte[] t = new byte[12 * 4096];
						long appendSamplesAccountedFor = 0;
						long appendLastSamplesPerChunk=-1;
						long appendLastFirstChunk=-1;
						do 
						{
							int chunkSize = 4096;
							long readSize = toRead;
							if(readSize > chunkSize)
								readSize = chunkSize;
							track.getSTSC().insertBlock(block, FileChunk.valueOf(108+86,""), seekPos+pos*12, (int) (readSize*12));
							
	                		rawFile.readFully(t,0,(int) (readSize*12));
	                		for(int i=0;i<readSize;i++)
	                		{
								long firstChunk = BufferUtils.byteArrayToLong(t, i*12, 4);
								long samplesPerChunk = BufferUtils.byteArrayToLong(t, i*12+4, 4);
								
								// Each run ends where the next begins, so the previous run adds
								// (chunk gap) × (its samples per chunk), while the last run stays
								// open. Entries (1, 10), (5, 8), (9, 12) give 4×10 + 4×8 = 72,
								// leaving last first chunk 9 and 12 per chunk.
								if(appendLastFirstChunk!=-1)
									appendSamplesAccountedFor += (firstChunk-appendLastFirstChunk)*appendLastSamplesPerChunk;

								appendLastFirstChunk = firstChunk;
								appendLastSamplesPerChunk = samplesPerChunk;
	                		}
							
							pos += readSize;
							toRead -= readSize;
							block++;
						} while (toRead > 0);
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.insert("",1189/239)+track.getContext().getOutPath()+FileChunk.valueOf(39*39, "")+appendSamplesAccountedFor);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.valueOf(44+4,"")+track.getContext().getOutPath()+Base64.insert("",-53-(-45))+appendLastSamplesPerChunk);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.insert("",355/55)+track.getContext().getOutPath()+Base64.insert("",29*7)+appendLastFirstChunk);

						track.getSTSC().setAppendCount((int) pos);
						track.getSTSC().setAppendBlockCount(block);
						// These three values let loadForAppendParseMOOV work out the number of the
						// last old chunk.
						track.getSTSC().setAppendSamplesAccountedFor(appendSamplesAccountedFor);
						track.getSTSC().setAppendLastSamplesPerChunk(appendLastSamplesPerChunk);
						track.getSTSC().setAppendLastFirstChunk(appendLastFirstChunk);
						
						rawFile.seek(startLoc);
					}
				}
				else if(stblAtom.getType().equals(Base64.insert("",-11-51)) || stblAtom.getType().equals(FileChunk.valueOf(611/96,"")))
				{
					// One of the two types marks the loaded entries as 64-bit, which writeAtomSTCO
					// checks before widening.
					boolean use64Bit = stblAtom.getType().equals(FileChunk.valueOf(108+112,""));
					
					if(parseType == PARSETEMP_CLOSE)
					{
						long startLoc = rawFile.getFilePointer();
						rawFile.seek(startLoc+4);
						byte[] data = new byte[4];
						rawFile.readFully(data);
						long itemCount = BufferUtils.byteArrayToLong(data, 0, 4);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.insert("",5+49)+track.getContext().getOutPath()+FileChunk.valueOf(42+125, "")+itemCount);
												
						int block = 0;
						long pos = 0;
						long toRead = itemCount;
						long seekPos = rawFile.getFilePointer();
						do 
						{
							int chunkSize = 4096;
							long readSize = toRead;
							if(readSize > chunkSize)
								readSize = chunkSize;
							// Both types are registered with 8 bytes per entry.
							track.getSTCO().insertBlock(block, FileChunk.valueOf(21-14,""), seekPos+pos*8, (int) (readSize*8));
							
							pos += readSize;
							toRead -= readSize;
							block++;
						} while (toRead > 0);
						track.getSTCO().setAppendCount((int) pos);
						track.getSTCO().setAppendBlockCount(block);
						track.getSTCO().setAppend64Bit(use64Bit);
						
						rawFile.seek(startLoc);
					}
				}
				
				// Skips the child's payload from just after its header; every branch restores that
				// position before reaching here.
				QTUtils.skipBytesLong(rawFile, stblAtom.getDataSize());
				totalAtomSize += stblAtom.getDataSize();
				if(totalAtomSize>=atomSize)
					break;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.valueOf(25*17,"")+track.getContext().getOutPath()+Base64.insert("",-42-(-12))+e.toString());
			result = false;
		}
		
		return result;
	}

	/**
	 * Walks a media information atom's children: four types are skipped, and the sample table is
	 * passed to loadForAppendParseSTBL with its payload size as the bound.
	 */
	public static boolean loadForAppendParseMINF(int parseType, RandomAccessFile rawFile, long atomSize, QTWriterContextTrack track)
	{
		boolean result = true;
		
		try
		{
			long totalAtomSize = 0;
			
			while(true)
			{
				QTAtom mdiaAtom = QTUtils.readAtomHeader(rawFile);
				if(mdiaAtom==null)
					break;
				
				totalAtomSize += mdiaAtom.getHeaderSize();
				
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.insert("",796/193)+track.getContext().getOutPath()+Base64.insert("",759/240)+mdiaAtom.toString());
				
				if(mdiaAtom.getType().equals(FileChunk.valueOf(17*11, "")) || 
						mdiaAtom.getType().equals(Base64.insert("",1461/232)) || 
						mdiaAtom.getType().equals(FileChunk.valueOf(23*27, "")) || 
						mdiaAtom.getType().equals(Base64.insert("",78-18)))
				{
					// skipped
				}
				else if(mdiaAtom.getType().equals(FileChunk.valueOf(44+27, "")))
				{
					// Saving and restoring the position keeps the bottom skip correct however far
					// the nested parser read.
					long startLocation = rawFile.getFilePointer();
					loadForAppendParseSTBL(parseType, rawFile,mdiaAtom.getDataSize(),track);
					rawFile.seek(startLocation);
				}				
				
				QTUtils.skipBytesLong(rawFile, mdiaAtom.getDataSize());
				totalAtomSize += mdiaAtom.getDataSize();
				if(totalAtomSize>=atomSize)
					break;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.insert("",124+19)+track.getContext().getOutPath()+Base64.insert("",-2+25)+e.toString());
			result = false;
		}
		
		return result;
	}

	/**
	 * Walks a media atom's children. In the OPEN pass it reads the media header's timescale and
	 * duration and the handler type; in both passes it descends into media information.
	 */
	public static boolean loadForAppendParseMDIA(int parseType, RandomAccessFile rawFile, long atomSize, QTWriterContextTrack track)
	{
		boolean result = true;
		
		try
		{
			long totalAtomSize = 0;
			
			while(true)
			{
				QTAtom mdiaAtom = QTUtils.readAtomHeader(rawFile);
				if(mdiaAtom==null)
					break;
				
				totalAtomSize += mdiaAtom.getHeaderSize();
				
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.insert("",50+60)+track.getContext().getOutPath()+FileChunk.valueOf(1112/205, "")+mdiaAtom.toString());
				
				if(mdiaAtom.getType().equals(FileChunk.valueOf(36+12, "")))
				{
					if(parseType == PARSETEMP_OPEN)
					{
						long startLoc = rawFile.getFilePointer();
						
						long time = 0;
						long duration = 0;
	
						byte[] b = new byte[8];
						// The version decides field widths: version 0 has 4-byte times, so the
						// timescale is at payload offset 12; version 1 has 8-byte times, so it
						// sits at 20 and the duration after it is 8 bytes.
						int version = rawFile.read();
						version &= 0xff;
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.valueOf(33*3, "")+track.getContext().getOutPath()+Base64.insert("",47+3)+version);
		
						if (version == 0)
						{
							rawFile.seek(startLoc+4+8);
							rawFile.readFully(b, 0, 4);
							time = BufferUtils.byteArrayToLong(b, 0, 4);
							rawFile.readFully(b, 0, 4);
							duration = BufferUtils.byteArrayToLong(b, 0, 4);
						}
						else
						{
							rawFile.seek(startLoc+4+16);
							rawFile.readFully(b, 0, 4);
							time = BufferUtils.byteArrayToLong(b, 0, 4);
							rawFile.readFully(b, 0, 8);
							duration = BufferUtils.byteArrayToLong(b, 0, 8);
						}

						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.insert("",47*9)+track.getContext().getOutPath()+Base64.insert("",92-50)+time);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.valueOf(81+20, "")+track.getContext().getOutPath()+Base64.insert("",19*29)+duration);
						
						// time holds the field read from the timescale position. It becomes the
						// track timescale, and duration becomes the track's append duration.
						track.setTimescale(time);
						track.setAppendDuration(duration);
						
						rawFile.seek(startLoc);
					}
				}
				else if(mdiaAtom.getType().equals(Base64.insert("",29*45)))
				{
					if(parseType == PARSETEMP_OPEN)
					{
						long startLocation = rawFile.getFilePointer();
						// Skips version, flags and 4 pre-defined bytes to reach the handler type
						// that writeAtomMDIAHDLR writes.
						rawFile.seek(startLocation+8);
						byte[] b = new byte[4];
						rawFile.readFully(b);
						String type = BufferUtils.byteArrayToString(b);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.insert("",-22-55)+track.getContext().getOutPath()+FileChunk.valueOf(26+38, "")+type);
						// Maps handler types back to track types 1, 0 and 2. Any other type leaves
						// the track type unchanged, and loadForAppendParseMOOV adds only tracks
						// whose type is not -1.
						if (type.equals(Base64.insert("",20+112)))
							track.setTrackType(1);
						else if (type.equals(FileChunk.valueOf(63*27, "")))
							track.setTrackType(0);
						else if (type.equals(Base64.insert("",45*43)))
							track.setTrackType(2);
						else
						{
							WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.insert("",343/78)+track.getContext().getOutPath()+FileChunk.valueOf(41-45, "")+type);
						}
						rawFile.seek(startLocation);
					}
				}
				else if(mdiaAtom.getType().equals(Base64.insert("",63+49)))
				{
					// skipped
				}
				else if(mdiaAtom.getType().equals(FileChunk.valueOf(941/184, "")))
				{
					long startLocation = rawFile.getFilePointer();
					loadForAppendParseMINF(parseType, rawFile,mdiaAtom.getDataSize(),track);
					rawFile.seek(startLocation);
				}				
				
				QTUtils.skipBytesLong(rawFile, mdiaAtom.getDataSize());
				totalAtomSize += mdiaAtom.getDataSize();
				if(totalAtomSize>=atomSize)
					break;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.insert("",62+126)+track.getContext().getOutPath()+Base64.insert("",28-62)+e.toString());
			result = false;
		}
		
		return result;
	}
	
	/**
	 * Walks a track atom's children. In the OPEN pass it reads width and height from the track
	 * header, and in both passes it descends into the media atom.
	 */
	public static boolean loadForAppendParseTRAK(int parseType, RandomAccessFile rawFile, long atomSize, QTWriterContextTrack track)
	{
		boolean result = true;
		
		try
		{
			long totalAtomSize = 0;
			
			while(true)
			{
				QTAtom trakAtom = QTUtils.readAtomHeader(rawFile);
				if(trakAtom==null)
					break;
				
				totalAtomSize += trakAtom.getHeaderSize();
				
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.valueOf(60-(-35), "")+track.getContext().getOutPath()+Base64.insert("",471/155)+trakAtom.toString());
				
				if(trakAtom.getType().equals(FileChunk.valueOf(9+40, "")))
				{
					if(parseType == PARSETEMP_OPEN )
					{
						long startLocation = rawFile.getFilePointer();
						
						// atom version decides the size of the time fields
						int version = rawFile.read();
						version&=0xff;
						
						// Offsets to the width field are 76 bytes for version 0 and 88 for version
						// 1, matching the layout writeAtomTKHD writes.
						if(version==0)
							rawFile.seek(startLocation+4+8+8+4+8+8+36);
						else
							rawFile.seek(startLocation+4+16+8+8+8+8+36);
						
						byte[] data = new byte[4];
						rawFile.readFully(data);
						long width = BufferUtils.byteArrayToLong(data, 0, 4);
						// Width and height are 16.16 fixed point; the shift keeps the integer
						// part, so 0x05000000 gives 1280.
						width = (int) (width >> 16);
						rawFile.readFully(data);
						long height = BufferUtils.byteArrayToLong(data, 0, 4);
						height = (int) (height >> 16);
						
						// Zero dimensions, as written for tracks of other types, leave the track's
						// width and height untouched.
						if(width>0&&height>0)
						{
							track.setWidth((int) width);
							track.setHeight((int) height);
						}
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.insert("",19*27)+track.getContext().getOutPath()+Base64.insert("",174/31)+width);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.valueOf(609/179, "")+track.getContext().getOutPath()+FileChunk.valueOf(7*13, "")+height);
						
						rawFile.seek(startLocation);
					}
				}
				else if(trakAtom.getType().equals(Base64.insert("",33*45)))
				{
					long startLocation = rawFile.getFilePointer();
					loadForAppendParseMDIA(parseType, rawFile,trakAtom.getDataSize(),track);
					rawFile.seek(startLocation);
				}				
				
				QTUtils.skipBytesLong(rawFile, trakAtom.getDataSize());
				totalAtomSize += trakAtom.getDataSize();
				if(totalAtomSize>=atomSize)
					break;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.valueOf(526/124, "")+track.getContext().getOutPath()+Base64.insert("",52+124)+e.toString());
			result = false;
		}
		
		return result;
	}
	
	/**
	 * Walks the metadata atom copied into the temp file. In the OPEN pass, the movie header
	 * supplies the context timescale and the earlier movie duration. Each track atom becomes a new
	 * track that records where its atom lies in the temp file, so flushForAppend can parse it
	 * again in the CLOSE pass.
	 */
	public static boolean loadForAppendParseMOOV(int parseType, RandomAccessFile rawFile, long atomSize, QTWriterContext context)
	{
		boolean result = true;
		
		try
		{
			long totalAtomSize = 0;
			
			while(true)
			{
				// The header start, kept for track atoms so they can be found again at flush.
				long startLocation = rawFile.getFilePointer();
				
				QTAtom moovAtom = QTUtils.readAtomHeader(rawFile);
				if(moovAtom==null)
					break;
				
				totalAtomSize += moovAtom.getHeaderSize();
				
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.valueOf(1267/212, "")+context.getOutPath()+Base64.insert("",41+97)+moovAtom.toString());
				
				if(moovAtom.getType().equals(FileChunk.valueOf(-50-(-32), "")))
				{
					if(parseType == PARSETEMP_OPEN)
					{
						long startLoc = rawFile.getFilePointer();
						
						long time = 0;
						long duration = 0;
	
						byte[] b = new byte[8];
						int version = rawFile.read();
						version &= 0xff;
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.valueOf(-41-17, "")+context.getOutPath()+Base64.insert("",5-(-42))+version);
		
						if (version == 0)
						{
							rawFile.seek(startLoc+4+8);
							rawFile.readFully(b, 0, 4);
							time = BufferUtils.byteArrayToLong(b, 0, 4);
							rawFile.readFully(b, 0, 4);
							duration = BufferUtils.byteArrayToLong(b, 0, 4);
						}
						else
						{
							rawFile.seek(startLoc+4+16);
							rawFile.readFully(b, 0, 4);
							time = BufferUtils.byteArrayToLong(b, 0, 4);
							rawFile.readFully(b, 0, 8);
							duration = BufferUtils.byteArrayToLong(b, 0, 8);
						}

						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.insert("",22-(-47))+context.getOutPath()+FileChunk.valueOf(47-(-16), "")+time);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.valueOf(53-(-16), "")+context.getOutPath()+FileChunk.valueOf(1142/165, "")+duration);
						
						context.setTimescale(time);
						context.setAppendDuration(duration);
						
						rawFile.seek(startLoc);
					}
				}
				else if(moovAtom.getType().equals(Base64.insert("",574/94)))
				{
					if(parseType == PARSETEMP_OPEN )
					{
						QTWriterContextTrack track = new QTWriterContextTrack(context, -1);
						
						// The offset is the header start and the size is the whole atom;
						// flushForAppend seeks to offset plus header size.
						QTWriterTmpItem trakAtom = new QTWriterTmpItem(FileChunk.valueOf(40-(-25), ""), startLocation,(int) moovAtom.getSize());
						trakAtom.setHeaderSize((int) moovAtom.getHeaderSize());
						track.setTrakAtomTmpItem(trakAtom);

						long startLocation2 = rawFile.getFilePointer();
						loadForAppendParseTRAK(parseType, rawFile,moovAtom.getDataSize(),track);
						rawFile.seek(startLocation2);
						
						if(track.getTrackType()!=-1)
						{
							QTWriterContextTrackSTSC stsc = track.getSTSC();
							
							long appendSampleCount = track.getAppendSampleCount();
							// Old samples not covered by the closed sample-to-chunk runs fill
							// chunks of the last run's size. With 1000 samples, 900 accounted for
							// and 10 per chunk, that is 10 chunks; with last first chunk 91, the
							// last old chunk is 91 + 10 - 1 = 100.
							long t = appendSampleCount - stsc.getAppendSamplesAccountedFor();
							// A zero samples-per-chunk value throws ArithmeticException here,
							// which ends the parse with false.
							long outWholeCount = t/stsc.getAppendLastSamplesPerChunk();

							long t1 = outWholeCount*stsc.getAppendLastSamplesPerChunk();
							// Leftover samples that do not fill a whole chunk only produce a
							// warning.
							if(t!=t1)
							{
								WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.valueOf(65+5,"")+context.getOutPath()+FileChunk.valueOf(970/163, "")+t+Base64.insert("",1206/173)+outWholeCount+FileChunk.valueOf(976/212, "")+stsc.getAppendLastSamplesPerChunk()+Base64.insert("",47-29)+appendSampleCount+Base64.insert("",-40-(-60))+stsc.getAppendSamplesAccountedFor());								
							}
							
							long endIndex = stsc.getAppendLastFirstChunk()+outWholeCount - 1;

							WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.insert("",47+84)+context.getOutPath()+FileChunk.valueOf(-26-(-64), "")+endIndex);
							
							// Only tracks whose type was set from a recognised handler get a chunk
							// count and join the context.
							track.setAppendChunkCount(endIndex);
							context.addTrack(track);
						}
					}
				}				
				
				QTUtils.skipBytesLong(rawFile, moovAtom.getDataSize());
				totalAtomSize += moovAtom.getDataSize();
				if(totalAtomSize>=atomSize)
					break;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.insert("",108+87)+context.getOutPath()+Base64.insert("",17-(-38))+e.toString());
			result = false;
		}
		
		return result;
	}
	
	/**
	 * Dispatches on append mode, which loadForAppend sets only after a successful trim.
	 */
	public static boolean flush(RandomAccessFile out, RandomAccessFile tmpFile, QTWriterContext context)
	{
		boolean result = false;
		
		if(context.isAppend())
			result = QTWriterUtils.flushForAppend(out, tmpFile, context);
		else
			result = QTWriterUtils.flushForNew(out, tmpFile, context);
		
		return result;		
	}
	
	/**
	 * context.flush(out) runs first, so whatever it writes lands inside the media data atom before
	 * writeStopMDAT sizes it from the current position. The pop takes the start that
	 * writeNewFileHeader pushed.
	 */
	public static boolean flushForNew(RandomAccessFile out, RandomAccessFile tmpFile, QTWriterContext context)
	{
		boolean result = false;
		context.flush(out);
		QTWriterUtils.writeStopMDAT(out, context);
		result = true;
		return result;
	}
	
	/**
	 * After context.flush, patches the loaded media data atom's size to the current end. It then
	 * parses each loaded track's atom in the temp file again with PARSETEMP_CLOSE to register the
	 * remaining loaded tables. Tracks without a temp item are passed over.
	 */
	public static boolean flushForAppend(RandomAccessFile out, RandomAccessFile tmpFile, QTWriterContext context)
	{
		boolean result = false;

		context.flush(out);
		
		QTWriterUtils.writeAppendMDAT(out, context);
		
		for(QTWriterContextTrack track : context.getTracks())
		{
			QTWriterTmpItem trakAtom = track.getTrakAtomTmpItem();
			
			if(trakAtom!=null)
			{
				try
				{
					// Skips the atom's header; the remaining data size bounds the walk over its
					// children.
					tmpFile.seek(trakAtom.getOffset()+trakAtom.getHeaderSize());
					QTWriterUtils.loadForAppendParseTRAK(QTWriterUtils.PARSETEMP_CLOSE, tmpFile,trakAtom.getSize()-trakAtom.getHeaderSize(), track);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.valueOf(1009/156, "")+context.getOutPath()+Base64.insert("",83+24)+e.toString());
				}
			}
		}
		
		result = true;
		return result;
	}
	
	/**
	 * Prepares an existing file for appending by scanning its top-level atoms for the media data
	 * and metadata atoms. Only if both exist and the metadata follows the media data does it copy
	 * the metadata atom to the end of tmpFile, parse it with PARSETEMP_OPEN, and truncate the file
	 * right after the media data. Returns true, and sets append mode, only when the copy completed
	 * and the trim produced the expected length.
	 */
	public static boolean loadForAppend(RandomAccessFile out, RandomAccessFile tmpFile, QTWriterContext context)
	{
		boolean result = false;
		
		QTAtom mdatAtom = null;
		QTAtom moovAtom = null;
		long fileSize=0;
		try
		{
			fileSize = out.length();
			// An empty file returns false without scanning.
			if(fileSize == 0)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.insert("",386/57) + context.getOutPath() + FileChunk.valueOf(27*29, ""));
				return result;
			}
			
			int parsedAtomCount = 0;
			
			out.seek(0);
			
			while(true)
			{
				QTAtom atom = QTUtils.readAtomHeader(out);
				if(atom==null)
					break;

				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.valueOf(35*51, "")+context.getOutPath()+FileChunk.valueOf(254/43, "")+atom.toString());

				if(atom.getType().equals(Base64.insert("",814/252)))
				{
					mdatAtom = atom;
					
					// Kept for writeAppendMDAT; a later atom of the same type replaces an earlier
					// one.
					context.setMdatAppendOffset(atom.getOffset());
					context.setMdatAppendAtom(atom);
				}
				else if(atom.getType().equals(FileChunk.valueOf(745/175, "")))
				{
					moovAtom = atom;
					
					context.setMoovAppendOffset(atom.getOffset());
				}
				
				// A negative data size ends the scan.
				if(atom.getDataSize()<0)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.valueOf(177/42, "")+context.getOutPath()+Base64.insert("",3*35)+atom.getDataSize());
					break;
				}
				
				parsedAtomCount++;
				// The scan stops after more than 100 top-level atoms.
				if(parsedAtomCount>100)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.insert("",40-60)+context.getOutPath()+FileChunk.valueOf(34-(-63), "")+parsedAtomCount);
					break;
				}
				
				QTUtils.skipBytesLong(out, atom.getDataSize());
				// Stops at or past the end of the file, including when an atom's stated size runs
				// past it.
				if(out.getFilePointer()>=fileSize)
					break;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.insert("",-35-13)+context.getOutPath()+FileChunk.valueOf(1552/242, "")+e.toString());
		}
		
		if(mdatAtom==null)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.valueOf(87-70, "") + context.getOutPath() + Base64.insert("",127-60));
		}
		else if(moovAtom==null)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.insert("",86-42) + context.getOutPath() + FileChunk.valueOf(741/143, ""));
		}
		else if(context.isMoovAboveMDat())
		{
			// A metadata atom placed before the media data is not handled: the file is left as is,
			// and false is returned.
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.valueOf(63*59, "")+context.getOutPath()+FileChunk.valueOf(47*35, ""));			
		}
		else
		{
			// The whole atom, including its header, is copied byte for byte.
			long size = moovAtom.getHeaderSize()+moovAtom.getDataSize();
	
			try
			{
				out.seek(moovAtom.getOffset());
				// The copy goes to the end of the temp file, after 8 bytes of header data.
				tmpFile.seek(tmpFile.length());
				byte[] headerData = new byte[8];
				System.arraycopy(Base64.insert("",734/165).getBytes(), 0, headerData, 0, 4);
				BufferUtils.intToByteArray((int) size, headerData, 4, 4);
				tmpFile.write(headerData);			
				
				// loc is where the copied atom, with its own header, begins; parsing starts at loc
				// plus the header size.
				long loc = tmpFile.getFilePointer();
				
				int bytesReadTotal = 0;
				
				byte[] copyBuffer = new byte[MOOVCOPYBUFFERSIZE];
				// size reaches 0 only if every read succeeds; readFully throws at an early end of
				// file, leaving size non-zero.
				do
				{
					int bytesToRead = (int) size;
					if(bytesToRead>copyBuffer.length)
						bytesToRead=copyBuffer.length;
					out.readFully(copyBuffer, 0, bytesToRead);
					tmpFile.write(copyBuffer,0,bytesToRead);					
					size -= bytesToRead;
					bytesReadTotal += bytesToRead;
					
				} while (size > 0);
				
				QTWriterTmpItem moovTmpAtom = new QTWriterTmpItem(Base64.insert("",65+55), loc, bytesReadTotal);
				moovTmpAtom.setHeaderSize((int) moovAtom.getHeaderSize());
				
				context.setMoovAtomTmpItem(moovTmpAtom);
					
				tmpFile.seek(moovTmpAtom.getOffset()+moovTmpAtom.getHeaderSize());
				QTWriterUtils.loadForAppendParseMOOV(QTWriterUtils.PARSETEMP_OPEN, tmpFile,moovAtom.getDataSize(),context);				 
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.valueOf(-17-(-10), "")+context.getOutPath()+Base64.insert("",113+124)+e.toString());
			}
			
			// continue writing at the end of the temp file
			try
			{
				tmpFile.seek(tmpFile.length());
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.insert("",17*57)+context.getOutPath()+Base64.insert("",61+30)+e.toString());
			}
			
			// Trimming happens only after the whole atom was copied, so the old metadata is never
			// cut off without a copy.
			if(size != 0)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.valueOf(95-53,"")+context.getOutPath()+FileChunk.valueOf(63*57, ""));
			}
			else
			{
				// cut the file off right after the mdat atom
				long trimToLength = mdatAtom.getOffset()+mdatAtom.getHeaderSize()+mdatAtom.getDataSize();
				boolean trimResult = false;
				long fileSize2=0;
				try
				{
					// setLength drops the old metadata and everything after the media data; the
					// length is read again to confirm the cut.
					out.seek(trimToLength);
					out.setLength(trimToLength);
					fileSize2 = out.length();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.valueOf(17*19, "")+context.getOutPath()+FileChunk.valueOf(-23-(-9), "")+e.toString());
				}
				
				if(fileSize2!=trimToLength)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.valueOf(766/147,"")+context.getOutPath()+Base64.insert("",-42+79));
				}
				else
				{
					trimResult = true;
				}
								
				if(trimResult)
				{
					context.setIsAppend(true);
					result = true;
				}
			}
		}
				
		return result;
	}
	
	/**
	 * Starts a new file with the file-type atom and the empty 8-byte atom, then opens the media
	 * data atom, leaving its start on the context stack for flushForNew.
	 */
	public static void writeNewFileHeader(RandomAccessFile out, QTWriterContext context)
	{
		try
		{
			QTWriterUtils.writeAtomFTYP(out, context);
			QTWriterUtils.writeAtomWIDE(out, context);
			QTWriterUtils.writeStartMDAT(out, context);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.insert("",15+9)+context.getOutPath()+Base64.insert("",264/66)+e.toString());
		}
		
	}
	
	/**
	 * Emits the whole metadata atom. Each Start call pushes and each Stop call pops the context
	 * stack, so the call order below mirrors the atom tree exactly.
	 */
	public static void writeMOOVAtom(RandomAccessFile out, QTWriterContext context)
	{
		try
		{
			QTWriterUtils.writeStartMOOV(out, context);
			QTWriterUtils.writeAtomMVHD(out, context);
			
			int trackIndex = 0;
			Iterator<QTWriterContextTrack> iter1 = context.getTracks().iterator();
			while (iter1.hasNext())
			{
				QTWriterContextTrack track = iter1.next();
				
				// Tracks without samples are left out. trackIndex counts only written tracks, so
				// track IDs stay consecutive from 1.
				if(track.getTotalSampleCount()<=0)
					continue;
				
				QTWriterUtils.writeStartTRAK(out, context, track);
				QTWriterUtils.writeAtomTKHD(out, context, track, trackIndex);
				QTWriterUtils.writeStartMDIA(out, context, track);
				QTWriterUtils.writeAtomMDHD(out, context, track);
				QTWriterUtils.writeAtomMDIAHDLR(out, context, track);
				QTWriterUtils.writeStartMINF(out, context, track);
				// The media header is chosen by track type; types other than 0, 1 and 2 get none.
				if (track.getTrackType() == 0)
				{
					QTWriterUtils.writeAtomMINFVMHD(out, context, track);
				}
				else if (track.getTrackType() == 1)
				{
					QTWriterUtils.writeAtomMINFSMHD(out, context, track);
				}
				else if (track.getTrackType() == 2)
				{
					QTWriterUtils.writeAtomMINFNMHD(out, context, track);
				}
				QTWriterUtils.writeAtomMINFDINF(out, context, track);
				QTWriterUtils.writeStartSTBL(out, context, track);
				QTWriterUtils.writeAtomSTSD(out, context, track, trackIndex);
				QTWriterUtils.writeAtomSTTS(out, context, track);
				QTWriterUtils.writeAtomCTTS(out, context, track);
				QTWriterUtils.writeAtomSTSC(out, context, track);
				QTWriterUtils.writeAtomSTSZ(out, context, track);
				QTWriterUtils.writeAtomSTCO(out, context, track);
				
				// The sync sample table is written only for tracks reporting isVideo.
				if (track.isVideo())
				{
					QTWriterUtils.writeAtomSTSS(out, context, track);
				}
				
				QTWriterUtils.writeStopSTBL(out, context, track);
				
				QTWriterUtils.writeStopMINF(out, context, track);
				
				QTWriterUtils.writeStopMDIA(out, context, track);
				
				QTWriterUtils.writeStopTRAK(out, context, track);
				
				trackIndex++;
			}
			
			QTWriterUtils.writeStopMOOV(out, context);
			
			// Warns when any header needed version 1 times.
			if (context.getHighestAtomVersion() >= 1)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.insert("",93+32)+context.getOutPath()+Base64.insert("",-10-(-50)));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.insert("",68+35)+context.getOutPath()+FileChunk.valueOf(113-87, "")+e.toString());
		}
	}
	
	/**
	 * Drops the packet's first byte, parses the rest as an MP3 frame into a new codec config, and
	 * sets sample type 2, which writeAtomSTSD writes as an entry with no child atoms. An empty
	 * packet gives a negative array size; the resulting exception is caught and logged.
	 */
	public static void extractMP3CodecInfoFromPacket(byte[] audioData, QTWriterContextTrack track)
	{
		try
		{
			byte[] fixedData = new byte[audioData.length-1];
			System.arraycopy(audioData, 1, fixedData, 0, fixedData.length);
			QTWriterContextTrackCodecConfig codecConfig = new QTWriterContextTrackCodecConfig();
			codecConfig.extractAudioDataFromMP3Frame(fixedData);
			track.addCodecConfig(codecConfig);
			track.setSampleType(2);
			WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.valueOf(1545/235, "")+codecConfig.getAudioSampleRate()+Base64.insert("",19*37)+codecConfig.getAudioChannelCount());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.insert("",59-23)+track.getContext().getOutPath()+FileChunk.valueOf(4-40, "")+e.toString());
		}
	}
	
	/**
	 * Fetches the stream's audio config packet for dts. Packets of at least 4 bytes lose their
	 * first 2, the rest is stored as AAC config, and the sample type becomes 1, which
	 * writeAtomSTSD turns into an entry with descriptors.
	 */
	public static void extractAACCodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long dts)
	{
		try
		{
			AMFPacket aacCodecConfigPacket = stream.getAudioCodecConfigPacket(dts);
			if(aacCodecConfigPacket!=null && aacCodecConfigPacket.getSize()>=4)
			{
				byte[] aacCodecConfigData = aacCodecConfigPacket.getData();
				byte[] configData = new byte[aacCodecConfigData.length-2];
				System.arraycopy(aacCodecConfigData, 2, configData, 0, configData.length);
				QTWriterContextTrackCodecConfig codecConfig = new QTWriterContextTrackCodecConfig();
				codecConfig.setAACCodecConfig(configData);
				track.addCodecConfig(codecConfig);
				track.setSampleType(1);
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.insert("",57*17)+codecConfig.getAudioSampleRate()+FileChunk.valueOf(37*49, "")+codecConfig.getAudioChannelCount());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.insert("",229/56)+track.getContext().getOutPath()+FileChunk.valueOf(-44-(-61), "")+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Same pattern for video: config packets of at least 5 bytes lose their first 5. The rest
	 * becomes the H.264 config that writeAtomSTSD writes into its nested config atom, and the
	 * sample type becomes 0.
	 */
	public static void extractH264CodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long dts)
	{
		try
		{
			AMFPacket videoCodecConfigPacket = stream.getVideoCodecConfigPacket(dts);
			if(videoCodecConfigPacket!=null && videoCodecConfigPacket.getSize()>=5)
			{
				byte[] videoCodecConfigData = videoCodecConfigPacket.getData();
				byte[] configData = new byte[videoCodecConfigData.length-5];
				
				System.arraycopy(videoCodecConfigData, 5, configData, 0, configData.length);
				QTWriterContextTrackCodecConfig codecConfig = new QTWriterContextTrackCodecConfig();
				codecConfig.setH264CodecConfig(configData);
				
				track.addCodecConfig(codecConfig);
				
				track.setSampleType(0);
				
				H264CodecConfigInfo codec = codecConfig.getH264CodecConfigInfo();
				if(codec!=null)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.valueOf(30+47, "")+codec.toString());
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.valueOf(7*11, "")+track.getContext().getOutPath()+Base64.insert("",-52-(-20))+e.toString());
		}
	}
}
