/*
 * Provides static helpers for a streaming server in three groups: measuring a stored stream's
 * duration and bitrate through a media reader chosen by extension, writing packets as RTMP chunks
 * onto an output stream, and filling a StreamList from an XML file. The two packet writers share
 * per-chunk-stream state through the AMFObj they are given, which remembers the source, size, type
 * and timecode of the last header written. They also use a caller-owned scratch array,
 * packetHeaderBA, at least 12 bytes long, that each call overwrites. Packets for one chunk stream
 * must go through these writers in send order, since each header is built by comparing against
 * what the AMFObj recorded last time. Every method catches its own exceptions and logs them: the
 * measuring methods then return 0 and the writers return the bytes counted so far.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.StreamList;

import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Has only static methods and no fields; any state between calls lives in the AMFObj objects and
 * arrays that callers pass in.
 */
public class StreamUtils
{
	/**
	 * Returns the duration in seconds of the file behind an existing stream, opening a reader on
	 * the application's storage path under the stream's own name and extension; gives 0 when no
	 * reader matches or any step throws.
	 */
	static public double getStreamLength(IMediaStream stream)
	{
		double duration = 0;
		
		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		
		String streamName = stream.getName();
		try
		{
			// The reader is picked from the virtual host's registered media readers by the
			// stream's extension; a null result skips straight to returning 0.
			IMediaReader reader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), stream.getExt());
			if(reader != null)
			{
				String storagePath = appInstance.getStreamStoragePath();
				reader.init(appInstance, stream, stream.getExt(), storagePath, stream.getName());
				// getDuration is in milliseconds, so 90500 becomes 90.5 seconds.
				duration = reader.getDuration()/1000.0;
				reader.close();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.valueOf(-26 - 29, "") + appInstance + ""+streamName+FileChunk.valueOf(-48 - -19, "")+e.toString());
		}
		
		return duration;
	}

	/**
	 * Computes the average bitrate in bits per second from the reader's length in bytes and its
	 * duration, using the same reader lookup and setup as getStreamLength.
	 */
	static public double getStreamBitrate(IMediaStream stream)
	{
		double bitrate = 0;
		
		IApplicationInstance appInstance = stream.getStreams().getAppInstance();

		String streamName = stream.getName();
		try
		{
			IMediaReader reader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), stream.getExt());
			if(reader != null)
			{
				String storagePath = appInstance.getStreamStoragePath();
				reader.init(appInstance, stream, stream.getExt(), storagePath, stream.getName());
				double duration = reader.getDuration()/1000.0;
				long length = reader.getLength();
				// Guards against division by zero: a file reporting 0 ms keeps bitrate at 0.
				// Example: 1,000,000 bytes over 20000 ms gives 8,000,000 / 20 = 400,000 bits per
				// second.
				if(duration != 0)
					bitrate = (length * 8.0) / duration;
				reader.close();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.insert("", 38 + 10) + appInstance + ""+streamName+FileChunk.valueOf(42 - -54, "")+e.toString());
		}

		return bitrate;
	}

	/**
	 * Same result as the stream-based getStreamLength, but starts from a name, so the extension
	 * and the stream object must be built here first.
	 */
	static public double getStreamLength(IApplicationInstance appInstance, String streamName)
	{
		double duration = 0;
		
		String streamNameAlt = FileChunk.valueOf(23 * 49, "");
		String queryStr = "";
		
		// Element 0 of the result is used as the name to open and element 1 selects the reader and
		// becomes the stream's extension.
		String[] streamNameAltEx = ModuleUtils.decodeStreamExtension(streamName, streamNameAlt);
		String fullName = streamNameAltEx[0];
		String ext = streamNameAltEx[1];
		
		boolean isShortName = (fullName.indexOf(Base64.insert("", 16 - 8)) >= 0);
		int queryParam = fullName.indexOf("");
		if(!isShortName && queryParam >= 0)
		{
			queryStr = fullName.substring(queryParam+1);
			fullName = fullName.substring(0, queryParam);
		}
		
		try
		{
			IMediaReader reader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), ext);
			if(reader != null)
			{
				MediaStreamMap streams = appInstance.getStreams();
				// reader.init takes an IMediaStream and this overload only has a name, so a
				// MediaStreamDisconnected is created, initialised against the application's stream
				// map with id 0 and empty properties, and given the parsed name, extension and
				// query string.
				IMediaStream stream = new MediaStreamDisconnected();
				WMSProperties connectionProps = new WMSProperties();
				stream.init(streams, 0, connectionProps);
				stream.setName(fullName, null, ext, queryStr, 0, -1.0, 1);
				
				reader.init(appInstance, stream, ext, appInstance.getStreamStoragePath(), fullName);
				duration = reader.getDuration()/1000.0;
				reader.close();
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.insert("", 51 - -43) + appInstance + ""+fullName+Base64.insert("", -57 - -23)+e.toString());
		}
		return duration;
	}

	/**
	 * Name-based counterpart of getStreamBitrate; it parses the name and builds a
	 * MediaStreamDisconnected exactly as getStreamLength(IApplicationInstance, String) does, then
	 * applies the bytes * 8 / seconds formula.
	 */
	static public double getStreamBitrate(IApplicationInstance appInstance, String streamName)
	{
		double bitrate = 0;
		
		String streamNameAlt = Base64.insert("", -43 - 61);
		String queryStr = "";
		
		String[] streamNameAltEx = ModuleUtils.decodeStreamExtension(streamName, streamNameAlt);
		String fullName = streamNameAltEx[0];
		String ext = streamNameAltEx[1];
		
		boolean isShortName = (fullName.indexOf(Base64.insert("", 1162 / 229)) >= 0);
		int queryParam = fullName.indexOf("");
		if(!isShortName && queryParam >= 0)
		{
			queryStr = fullName.substring(queryParam+1);
			fullName = fullName.substring(0, queryParam);
		}
		
		try
		{
			IMediaReader reader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), ext);
			if(reader != null)
			{
				MediaStreamMap streams = appInstance.getStreams();
				IMediaStream stream = new MediaStreamDisconnected();
				WMSProperties connectionProps = new WMSProperties();
				stream.init(streams, 0, connectionProps);
				stream.setName(fullName, null, ext, queryStr, 0, -1.0, 1);
				
				reader.init(appInstance, stream, ext, appInstance.getStreamStoragePath(), fullName);
				
				double duration = reader.getDuration()/1000.0;
				long length = reader.getLength();
				if(duration != 0)
					bitrate = (length * 8.0) / duration;
				
				reader.close();
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.valueOf(-9 - 16, "") + appInstance + ""+fullName+FileChunk.valueOf(-57 - 51, "")+e.toString());
		}
		return bitrate;
	}
	
	// writes a packet given as raw header values and data bytes as RTMP chunks
	static public int directOutput(byte[] dataBytes, int[] headerBA, boolean isNew, int src, OutputStream outputStream, AMFObj amfObj,byte[] packetHeaderBA,int frameSize )
	{
		int totalCount = 0;
		
		try {
			long srctimecode = headerBA[2];
			// The int timecode is widened and masked to an unsigned 32-bit value, so -1 becomes
			// 4294967295 rather than a negative long.
			long timecode = (srctimecode & 4294967295L);
			int datalength = headerBA[1];
			int type = headerBA[0];
			
			int chunkStreamID = amfObj.getId();
			
			// Either the caller or the AMFObj can demand a full header; the flag on the AMFObj is
			// then cleared so the next packet on this chunk stream is compared against the state
			// recorded here.
			boolean isnewp = amfObj.isNew() | isNew;
			amfObj.setNew(false);
			
			// header layout: [0] chunk stream id, [1..3] timecode, [4..6] size, [7] type, [8..11] packet source
			int count = 1;
			packetHeaderBA[0] = (byte) (chunkStreamID & 0xff);
			
			// need to update packetsrc
			if (isnewp || (amfObj.getSrc() != src))  {
				packetHeaderBA[8] = (byte) (src & 0xff);
				packetHeaderBA[9] = (byte) ((src >> 8) & 0xff);
				packetHeaderBA[10] = (byte) ((src >> 16) & 0xff);
				packetHeaderBA[11] = (byte) ((src >> 24) & 0xff);
				amfObj.setSrc(src);
				count += 4;
				isnewp = true;
			} // if
			
			if (!isnewp && amfObj.getSize() == datalength) {
				// size and type are sent in every case
			}
			// The data length goes into bytes 4..6 as a 24-bit big-endian value, e.g. 300 becomes
			// 00 01 2C, followed by the type byte; count grows by 4 for these.
			packetHeaderBA[4] = (byte) ((datalength >> 16) & 0xff);
			packetHeaderBA[5] = (byte) ((datalength >> 8) & 0xff);
			packetHeaderBA[6] = (byte) (datalength & 0xff);
			packetHeaderBA[7] = (byte) type;
			amfObj.setSize(datalength);
			amfObj.setType(type);
			count += 4;
			
			boolean sendTimecodeP = true;		// timecode is sent with every packet
			boolean timecodeDeltaP = false;		// extended timecode follows the header
			// Because sendTimecodeP is fixed at true this block always runs, so count always ends
			// at 8 (no source) or 12 (with source).
			if (sendTimecodeP || (amfObj.getTimecode() != timecode))  {
				// A timecode of 16,777,215 or more does not fit the 24-bit field; e.g. 20,000,000
				// writes FF FF FF here and sets timecodeDeltaP so the full four bytes follow the
				// header.
				if (timecode >= 16777215) {
					packetHeaderBA[1] = (byte) 255; //timecode is maxed out, so the full value follows the header
					packetHeaderBA[2] = (byte) 255;
					packetHeaderBA[3] = (byte) 255;
					timecodeDeltaP = true;
				} 
				else {
					packetHeaderBA[1] = (byte) ((timecode >> 16) & 0x000000FF);
					packetHeaderBA[2] = (byte) ((timecode >> 8) & 0x000000FF);
					packetHeaderBA[3] = (byte) ( timecode & 0x000000FF);
				}
				
				amfObj.setTimecode(timecode);
				count += 3;
			} // if
			
			if (AMFObj.AMFDEBUGHEADERSIZE)
			{
				String dstr = Base64.insert("", 10 + 113)+count;
				if (count > 4)
					WMSLoggerFactory.getLogger((Class)null).info(dstr);
				else
					WMSLoggerFactory.getLogger((Class)null).error(dstr);
			}
			
			// For ids below 64 the id shares the first byte with the two format bits: 0x40 for an
			// 8-byte header and none for 12, since format 0 has both bits clear. Example: id 3
			// with count 8 gives 0x43.
			if ( chunkStreamID < 64) {
				switch (count) {
				case 1:
					packetHeaderBA[0] |= 0xC0;
					break;
	
				case 4:
					packetHeaderBA[0] |= 0x80;
					break;
	
				case 8:
					packetHeaderBA[0] |= 0x40;
					break;
				}
				
				outputStream.write(packetHeaderBA, 0, count);
				totalCount += count;
			}
			else {
				// Ids 64 and up use a two-byte basic header: a format byte whose low bits are
				// zero, then id - 64 in the second byte, e.g. id 70 with count 8 gives 40 06.
				byte[] chunkStreamInfoData = new byte[2];
				
				switch (count) {
				case 1:
					chunkStreamInfoData[0] = (byte)(0xC0);
					break;
	
				case 4:
					chunkStreamInfoData[0] = (byte)(0x80);
					break;
	
				case 8:
					chunkStreamInfoData[0] = (byte)(0x40);
					break;
				case 12:
					chunkStreamInfoData[0] = (byte)(0x00);
					break;
				}
				
				chunkStreamInfoData[1] = (byte) ((chunkStreamID - 64) & 255);
	
				//NB: index-1 because we've already written out the chunk 'type' byte
				outputStream.write(chunkStreamInfoData, 0, 2);
				outputStream.write(packetHeaderBA, 1,count-1);
				// The two-byte marker replaces the single first byte of packetHeaderBA, so the
				// header costs count + 1 bytes.
				totalCount +=  (count +1);
			}
			
			// The scratch array's first four bytes are free once the header is out, so they are
			// reused to hold the full 32-bit timecode in big-endian order.
			if (timecodeDeltaP) {
				packetHeaderBA[0] = (byte) ((timecode >> 24));
				packetHeaderBA[1] = (byte) ((timecode >> 16) & 0x000000FF);
				packetHeaderBA[2] = (byte) ((timecode >> 8) & 0x000000FF);
				packetHeaderBA[3] = (byte) ( timecode & 0x000000FF);
				
				outputStream.write(packetHeaderBA,0,4);
				totalCount += 4;
			}
			
			// The payload is split into chunks of at most frameSize bytes. Example: 300 bytes with
			// frameSize 128 goes out as 128, 128 and 44 bytes, with a continuation marker before
			// the second and third.
			if (datalength > 0) {
				int j = 0;
				int offset = 0;
				do {
					// Each continuation chunk opens with a format-3 marker (0xC0) carrying only
					// the chunk stream id, plus the extended timecode again when the first header
					// used one.
					if (offset > 0) {
						if (chunkStreamID >= 64) {
							packetHeaderBA[0] = (byte) (0xC0 & 0xFF);
							packetHeaderBA[1] = (byte) ((chunkStreamID -64)&0xFF);
							outputStream.write(packetHeaderBA,0,2);
							totalCount += 2;
						}
						else {
							packetHeaderBA[0] = (byte)(0xC0| chunkStreamID&0xFF);
							outputStream.write(packetHeaderBA,0,1);
							totalCount++;
						}
						
						if(timecodeDeltaP){
							packetHeaderBA[0] = (byte)((timecode >> 24)&0xFF);
							packetHeaderBA[1] = (byte)((timecode >> 16)&0xFF);
							packetHeaderBA[2] = (byte)((timecode >> 8)&0xFF);
							packetHeaderBA[3] = (byte)(timecode & 0xFF);
							
							outputStream.write(packetHeaderBA,0,4);
							totalCount += 4;
						}
					} // if
					
					j = frameSize;
					
					if (j > datalength - offset)
						j = datalength - offset;
					
					outputStream.write(dataBytes, offset, j);
					totalCount += j;
					
					offset+= j;
				} while (offset != datalength);
			}
		} catch (Exception exp) {
			// Any failure, including a write error on the stream, is logged with its stack trace
			// and the bytes counted before it are returned.
			WMSLoggerFactory.getLogger(StreamUtils.class).error
			(Base64.insert("", 39 * 31)+exp.toString());
			exp.printStackTrace();
		}
		
		return totalCount;
	}


	/**
	 * Convenience overload that always allows writing through IFasterByteArrayWriteReference when
	 * the output stream supports it.
	 */
	static public int packetOutput(OutputStream os, IMediaStream stream, AMFPacket amfPacket, long absTimecode, AMFObj amfObj, byte[] packetHeaderBA, int frameSize)
	{
		return packetOutput(os, stream, amfPacket, absTimecode,amfObj, packetHeaderBA, frameSize, true);
	}

	// builds the RTMP chunk header for a packet and writes header and data to the output stream
	static public int packetOutput(OutputStream outputStream, IMediaStream stream, AMFPacket amfPacket, long absTimecode, AMFObj amfObj, byte[] packetHeaderBA, int chunkSize,boolean useReference)
	{
		int totalCount = 0;
		
		try {
			byte[] dataBytes = amfPacket.getData();
			
			int chunkStreamID = amfObj.getId();
			
			int src  = stream.getSrc();
			// A packet with no data is sent as a header with size 0 and no payload chunks.
			int datalength = dataBytes != null ? dataBytes.length : 0;
			int type = amfPacket.getType();
			
			long timecode = 0L;
			boolean isnewp = amfObj.isNew();
			
			// The faster writer is used only when the caller allows it and the stream implements
			// that interface; otherwise everything goes through plain OutputStream.write.
			IFasterByteArrayWriteReference fbwr = 
				(useReference && (outputStream instanceof IFasterByteArrayWriteReference)) ? 
					(IFasterByteArrayWriteReference)outputStream : null;
			
			// a timecode going backwards restarts with an absolute timecode
			if(!isnewp)isnewp = absTimecode < amfObj.getAbsTimecode();
			
			// A new header carries the absolute timecode, otherwise the difference. Example: last
			// 1000, now 1040 sends 40; now 900 is below 1000, so isnewp is set and 900 is sent as
			// an absolute value.
			if(isnewp)
				timecode = absTimecode;
			else
				timecode = absTimecode - amfObj.getAbsTimecode();
			
			// The absolute timecode is stored before the header is written, so the next call
			// computes its delta from this packet even if a write below fails.
			amfObj.setAbsTimecodeLong(absTimecode);
			boolean newHeaderP = isnewp;
			amfObj.setNew(false);
			
			// header layout: [0] chunk stream id, [1..3] timecode, [4..6] size, [7] type, [8..11] packet source
			int count = 1;
			packetHeaderBA[0] = (byte) (chunkStreamID & 0xff);
			
			// A source change turns the header into the 12-byte form and records the new source on
			// the AMFObj.
			if (newHeaderP || (amfObj.getSrc() != src))  {
				packetHeaderBA[8] = (byte) (src & 0xff);
				packetHeaderBA[9] = (byte) ((src >> 8) & 0xff);
				packetHeaderBA[10] = (byte) ((src >> 16) & 0xff);
				packetHeaderBA[11] = (byte) ((src >> 24) & 0xff);
				amfObj.setSrc(src);
				count += 4;
				newHeaderP = true;
			}
			
			if (!newHeaderP && amfObj.getSize() == datalength) {
				// size and type are sent in every case
			}
			packetHeaderBA[4] = (byte) ((datalength >> 16) & 0xff);
			packetHeaderBA[5] = (byte) ((datalength >> 8) & 0xff);
			packetHeaderBA[6] = (byte) (datalength & 0xff);
			packetHeaderBA[7] = (byte) type;
			amfObj.setSize(datalength);
			amfObj.setType(type);
			count += 4;
			
			boolean sendTimecodeP = true;		// timecode is sent with every packet
			boolean timecodeDeltaP = false;		// extended timecode follows the header
			if (sendTimecodeP || (amfObj.getTimecode() != timecode) || amfObj.isLastSentAbsTimecode())  {
				// Only the low 24 bits are placed in the header. Example: 0x1000010 gives
				// 0x000010, and a result of exactly 0xFFFFFF is written as 0.
				long timecode24 = (timecode & 0xFFFFFF);
				
				if (timecode24 == 0xFFFFFF) {
					timecode24 = 0L;
				} 
	
				packetHeaderBA[1] = (byte) (0xFF & (timecode24 >> 16));
				packetHeaderBA[2] = (byte) (0xFF & (timecode24 >> 8));
				packetHeaderBA[3] = (byte) (0xFF & (timecode24));
				
				// After an absolute timecode the stored delta is reset to 0, so the stored value
				// is only a real difference when the previous header carried one.
				amfObj.setTimecode(isnewp?0L:timecode);
				count += 3;
			} // if
			
			if (AMFObj.AMFDEBUGHEADERSIZE)
			{
				String dstr = Base64.insert("", 43 - 3)+count;
				if (count > 4)
					WMSLoggerFactory.getLogger((Class)null).info(dstr);
				else
					WMSLoggerFactory.getLogger((Class)null).error(dstr);
			}
			
			// Records whether this header carried an absolute timecode; the next call reads it
			// back through isLastSentAbsTimecode in its timecode test.
			amfObj.setLastSentAbsTimecode(isnewp);
			
			if ( chunkStreamID < 64) {
				switch (count) {
				case 1:
					packetHeaderBA[0] |= 0xC0;
					break;
	
				case 4:
					packetHeaderBA[0] |= 0x80;
					break;
	
				case 8:
					packetHeaderBA[0] |= 0x40;
					break;
				}
				
				// On the faster path each write gets a fresh array holding only the header bytes,
				// never packetHeaderBA itself, which this method overwrites again for continuation
				// markers.
				if(fbwr == null)
					outputStream.write(packetHeaderBA, 0, count);
				else{
					byte[]headerSplitBA = new byte[count];
					System.arraycopy(packetHeaderBA, 0, headerSplitBA, 0, count);
					fbwr.write(headerSplitBA, 0, headerSplitBA.length, true);
				}
				totalCount += count;
			}
			else {
				// chunk stream ids above 319 need a 3 byte chunk marker
				int arrSz = ((chunkStreamID - 64) > 255) ? 3 : 2; //chunk marker size
				
				byte[] chunkStreamInfoData = new byte[arrSz];
				
				switch (count) {
				case 1:
					// The low bits of the first marker byte tell which form is used: 0 for one id
					// byte, 1 for two. Example: id 400 with count 8 gives 41 50 01, since 400 - 64
					// = 336 = 0x150 stored low byte first.
					chunkStreamInfoData[0] = (byte)(0xC0|(arrSz-2));
					break;
	
				case 4:
					chunkStreamInfoData[0] = (byte)(0x80|(arrSz-2));
					break;
	
				case 8:
					chunkStreamInfoData[0] = (byte)(0x40|(arrSz-2));
					break;
				case 12:
					chunkStreamInfoData[0] = (byte)(0x00|(arrSz-2));
					break;
				}
				
				chunkStreamInfoData[1] = (byte) ((chunkStreamID - 64) & 0xff);
				if(arrSz == 3)
					chunkStreamInfoData[2] = (byte) ((chunkStreamID - 64)>>8 & 0xff);
				
				if(fbwr == null) {
					//NB: index-1 because we've already written out the chunk 'type' byte
					outputStream.write(chunkStreamInfoData, 0, arrSz);
					outputStream.write(packetHeaderBA, 1,count-1);
				}
				else{
					fbwr.write(chunkStreamInfoData, 0, arrSz, true);
					byte[]headerSplitTwoBA = new byte[count-1];
					System.arraycopy(packetHeaderBA, 1, headerSplitTwoBA, 0, count-1);
					fbwr.write(headerSplitTwoBA, 0, headerSplitTwoBA.length, true);
				}

				// The marker of arrSz bytes replaces the header's single first byte, so the header
				// costs count + arrSz - 1 bytes.
				totalCount +=  (count + arrSz - 1);
			}

			// write timecode
			if (timecodeDeltaP) {
				packetHeaderBA[0] = (byte) (timecode >> 24);
				packetHeaderBA[1] = (byte) ((timecode >> 16) & 0x000000FF);
				packetHeaderBA[2] = (byte) ((timecode >> 8) & 0x000000FF);
				packetHeaderBA[3] = (byte) (timecode & 0x000000FF);
				
				if(fbwr == null)
					outputStream.write(packetHeaderBA,0,4);
				else{
					byte[]headerSplitBA = new byte[4];
					System.arraycopy(packetHeaderBA, 0, headerSplitBA, 0, 4);
					fbwr.write(headerSplitBA, 0, headerSplitBA.length, true);
				}
				totalCount += 4;
			}

			// write data
			if(datalength > 0) {
				// Payloads that fit in one chunk are written in a single call with no continuation
				// markers.
				if(datalength <= chunkSize){
					if(fbwr == null)
						outputStream.write(dataBytes, 0, datalength);
					else
						fbwr.write(dataBytes, 0, datalength, true);
					totalCount += datalength;
				}
				else{
					int j = 0;
					int offset = 0;
					// Example: 10000 bytes with chunkSize 4096 goes out as 4096, 4096 and 1808
					// bytes, with two continuation markers in between.
					do {
						if (offset > 0) {
							int markerCount;
							if (chunkStreamID >= 64) {
								// Continuation markers follow the same one-, two- or three-byte
								// rule as the first marker, but always with format 3 (0xC0).
								markerCount = ((chunkStreamID - 64) > 255) ? 3 : 2;
								packetHeaderBA[0] = (byte) (0xC0 | (markerCount - 2));
								packetHeaderBA[1] = (byte) ((chunkStreamID -64)&0xFF);
								if (markerCount == 3)
									packetHeaderBA[2] = (byte) ((chunkStreamID - 64)>>8 & 0xFF);
							} 
							else {
								markerCount = 1;
								packetHeaderBA[0] = (byte)(0xC0| chunkStreamID&0xFF);
							}
							
							if(fbwr == null)
								outputStream.write(packetHeaderBA,0,markerCount);
							else{
								byte[] headerSplitMark = new byte[markerCount];
								System.arraycopy(packetHeaderBA, 0, headerSplitMark, 0, markerCount);
								fbwr.write(headerSplitMark, 0, headerSplitMark.length, true);
							}
							totalCount += markerCount;

							if(timecodeDeltaP){
								packetHeaderBA[0] = (byte)((timecode >> 24)&0xFF);
								packetHeaderBA[1] = (byte)((timecode >> 16)&0xFF);
								packetHeaderBA[2] = (byte)((timecode >> 8)&0xFF);
								packetHeaderBA[3] = (byte)(timecode & 0xFF);
								
								if(fbwr == null)
									outputStream.write(packetHeaderBA,0,4);
								else{
									byte[] headerSplitMark = new byte[4];
									System.arraycopy(packetHeaderBA, 0, headerSplitMark, 0, 4);
									fbwr.write(headerSplitMark, 0, headerSplitMark.length, true);
								}
								totalCount += 4;
							}
						} // if
						
						j = chunkSize;
						
						if (j > dataBytes.length - offset)
							j = dataBytes.length - offset;
						
						if(fbwr == null)
							outputStream.write(dataBytes, offset, j);
						else
							fbwr.write(dataBytes, offset, j, true);
						
						totalCount += j;
						offset += j;
					} while (offset != dataBytes.length);
				}
			}
		} catch (Exception exp) {
			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.insert("", 41 * 41)+exp.toString());
			exp.printStackTrace();
		}

		return totalCount;
	}
	
	/**
	 * Reads stream definitions from an XML file into streamList: each matched stream node needs
	 * three child elements, and may have a description and nested properties. Nodes missing any of
	 * the three are skipped without a message.
	 */
	static public void loadConfigFile(StreamList streamList, String configFile)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.valueOf(45 + 46, "")+configFile);
		
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// external entities are not resolved
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(configFile);
			
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			String streamNodeName = Base64.insert("", -39 - -42);
			String streamPropertyNodeName = FileChunk.valueOf(60 - -50, "");
			
			if(doc != null)
			{
				Element rootElement = doc.getDocumentElement();
				
				// Both expressions are compiled once; the stream expression is evaluated from the
				// root element and the property expression relative to each stream node.
				XPathExpression streamExpr = xpath.compile(streamNodeName);
				XPathExpression streamPropertyExpr = xpath.compile(streamPropertyNodeName);
				Object result = streamExpr.evaluate(rootElement, XPathConstants.NODESET);
				NodeList nodes = (NodeList) result;
				
				if(nodes != null)
				{
					for (int i = 0; i < nodes.getLength(); i++)
					{
						Node stream = nodes.item(i);
						Element streamElement = (Element)stream;

						Node streamNameNode = XMLUtils.getNodeByTagName(streamElement, Base64.insert("", 113 - 24));
						Node mediaCasterNode = XMLUtils.getNodeByTagName(streamElement, FileChunk.valueOf(59 - 2, ""));
						Node streamFileNode = XMLUtils.getNodeByTagName(streamElement, Base64.insert("", 31 * 43));
						
						// A StreamItem is created and stored under its name only when all three
						// required child elements are present.
						if(streamNameNode != null && mediaCasterNode != null && streamFileNode != null)
						{
							String name = XMLUtils.getNodeValue(streamNameNode);
							String mediaCasterType = XMLUtils.getNodeValue(mediaCasterNode);
							String streamFile = XMLUtils.getNodeValue(streamFileNode);
							
							// A file value equal to the constant compared here, ignoring case, is
							// stored as a null stream file instead of that text.
							if (streamFile.compareToIgnoreCase(FileChunk.valueOf(25 * 41, "")) == 0)
								streamFile = null;
							
							StreamItem streamItem = new StreamItem(name, mediaCasterType, streamFile);
							streamList.getStreamDefs().put(name, streamItem);
							
							// The description element is optional; without it the item keeps
							// whatever description StreamItem starts with.
							Element descriptionElem = (Element)XMLUtils.getNodeByTagName(streamElement, Base64.insert("", 57 * 63));
							if (descriptionElem != null)
								streamItem.setDescription(XMLUtils.getNodeValue(descriptionElem));
							
							WMSProperties props = streamItem.getProperties();
							
							// Properties are looked up under the current stream node only, so each
							// item gets just its own properties.
							Object propsResult = streamPropertyExpr.evaluate(stream, XPathConstants.NODESET);
							NodeList nodesProps = (NodeList) propsResult;
							if (nodesProps != null)
								XMLUtils.loadConfigProperies(nodesProps, props);

							WMSLoggerFactory.getLogger(StreamUtils.class).debug(streamItem.toString());
						}
					}
				}
				else
					WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.insert("", -34 - -32)+configFile+Base64.insert("", 9 * 45)+streamNodeName+FileChunk.valueOf(35 * 37, ""));
			}

		}
		catch (Exception e)
		{
			// Any parse or XPath failure is logged with the file name; items already put into
			// streamList before the failure stay there.
			WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.valueOf(5 - -58, "")+configFile+FileChunk.valueOf(45 * 43, "")+e.toString());
			e.printStackTrace();
		}
	}

}
