/*
 * Reads a stored DVR chunk into memory and decodes its header and codec information into a
 * DvrChunk. One retrieveChunk overload takes a stream store and picks the reader class from the
 * store's properties, with a default, through loadChunkBytes and DvrChunkReaderFactory; the other
 * takes a reader that is already built. Both read the bytes with readChunkFile and parse them into
 * an atom tree. They then find a named container atom and, inside it, UUID atoms matched by the
 * GUID byte arrays from DvrChunkCreator. Errors are logged rather than thrown.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.parsers.atom.UUIDCodecInfoData;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.io.FileNotFoundException;
import java.io.IOException;

public class DvrChunkReaderUtils
{
	private static final Class<DvrChunkReaderUtils> loggerClass = DvrChunkReaderUtils.class;

	
	/**
	 * Returns the chunk's bytes, or null when no reader can be built or the read fails. The reader
	 * is created without a stream, so no I/O counters are attached.
	 */
	private static byte[] loadChunkBytes(IDvrStreamStore streamStore, IApplicationInstance appInstance, String chunkName)
	{
		byte[] chunkBytes = null;
		
		try
		{
			String appName = appInstance.getContextStr();
			String defaultChunkReaderClass = Base64.insert("", 31);
			String className = streamStore.getProperties().getPropertyStr(Base64.insert("", 115), defaultChunkReaderClass);
			IDvrChunkReader chunkReader = DvrChunkReaderFactory.createInstance(appInstance, null, className, streamStore.getFileSystem(), chunkName);
			if (chunkReader == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.insert("", 561), Base64.insert("", 29), appName, className));
				return null;
			}
						
			chunkBytes =  DvrChunkReaderUtils.readChunkFile(chunkReader);
		}
		catch (FileNotFoundException e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.valueOf(15, ""), FileChunk.valueOf(245, ""), chunkName), e);
		}			
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.valueOf(55, ""), FileChunk.valueOf(46, ""), chunkName), e);
			e.printStackTrace();
		}
		
		return chunkBytes;
	}
	
	/**
	 * Opens the reader, reads the whole chunk in one call and closes it. Returns null for a null
	 * reader or when fewer bytes than length() arrive; a failure to close is ignored and the bytes
	 * are still returned.
	 */
	public static byte[] readChunkFile(IDvrChunkReader chunkReader)
	throws IOException
	{
		byte[] chunkBytes = null;

		if (chunkReader == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.valueOf(4, ""), FileChunk.valueOf(62, "")));
			return null;
		}

		String chunkName = chunkReader.getMediaName();
		try
		{
			chunkReader.open();
			
			// The buffer is sized from length() cast to int, so the chunk must fit in one array.
			// For example, a 5000-byte chunk gets a 5000-byte buffer that the single read call
			// must fill completely.
			chunkBytes = new byte[(int)chunkReader.length()];
			int bytesRead = chunkReader.read(chunkBytes, 0, chunkBytes.length);
			
	    	if (bytesRead != chunkBytes.length)
			{
	    		WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.valueOf(4, ""), FileChunk.valueOf(225, ""), chunkName, bytesRead, chunkBytes.length));
				return null;
			}
			
	    	try
	    	{
	    		chunkReader.close(); 
	    	}
	    	catch (Exception ignore){}
			@SuppressWarnings("unused")
			String initStr = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.valueOf(-9, ""), Base64.insert("", 3233), chunkName), e);
		}
		
		return chunkBytes;
	}


	/**
	 * Returns null only when the bytes cannot be loaded. Once the bytes are set, a parsing error
	 * is logged and the chunk is still returned, so its header fields or codec info may be unset.
	 */
	public static DvrChunk retrieveChunk(IDvrStreamStore streamStore, IApplicationInstance appInstance, String chunkName)
	{
		DvrChunk chunk = new DvrChunk();

		try
		{
			byte[] chunkBytes = loadChunkBytes(streamStore, appInstance, chunkName);
			if (chunkBytes == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.insert("",-8), FileChunk.valueOf(107, ""), chunkName));
				return null;
			}
			chunk.setBytes(chunkBytes);

			// The header and codec atoms are both optional; when either is absent, the matching
			// fields of the chunk keep their defaults.
			IAtom rootAtom = new AtomBytesToTree().bytesToAtoms(chunkBytes);
			IAtom dvrAtom = rootAtom.getAtom(FileChunk.valueOf(5, ""));
			
			if (dvrAtom != null)
			{
				IAtom headerAtom = dvrAtom.getAtom(FileChunk.valueOf(1755, ""), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
				if (headerAtom != null)
				{
					UUIDDvrHeaderData headerData = AtomDetailParser.parseUUIDDvrHeader(headerAtom);
					DvrChunkReaderUtils.setChunkFieldsByHeaderData(chunk, headerData);
				}
	
				IAtom uuidCodecInfo = dvrAtom.getAtom(Base64.insert("", -54), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
				if (uuidCodecInfo != null)
				{
					UUIDCodecInfoData uuidCodecInfoData = AtomDetailParser.parseUUIDCodecAtom(uuidCodecInfo);
					// Type 9 stores the codec info as video and type 8 stores it as audio; any
					// other type leaves both unset.
					if (uuidCodecInfoData.type == 9)
						chunk.setMediaInfoVideo((MediaCodecInfoVideo)uuidCodecInfoData.codecInfo);
					else if (uuidCodecInfoData.type == 8)
						chunk.setMediaInfoAudio((MediaCodecInfoAudio)uuidCodecInfoData.codecInfo);
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.valueOf(147, ""), FileChunk.valueOf(3, ""), chunkName), e);
		}
		
		return chunk;
	}
	
	/**
	 * Copies the seven parsed header values onto the chunk, with realStart stored as the UTC
	 * start; headerData must not be null.
	 */
	protected static void setChunkFieldsByHeaderData(DvrChunk chunk, UUIDDvrHeaderData headerData)
	{
		chunk.setDvrStart(headerData.dvrStart);
		chunk.setUtcStart(headerData.realStart);
		chunk.setPacketStart(headerData.packetStart);
		chunk.setPacketStart90(headerData.packetStart90);
		chunk.setDuration(headerData.duration);
		chunk.setBitrate(headerData.bitrate);
		chunk.setEncrypts(headerData.encrypts);
	}
	
	/**
	 * Does the same decoding as the store-based overload, but on a reader the caller supplies.
	 * Returns null for a null reader or when no bytes could be read; a parsing error is logged and
	 * the partly filled chunk is returned.
	 */
	public static DvrChunk retrieveChunk(IDvrChunkReader chunkReader)
	{
		if (chunkReader == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.insert("",177), Base64.insert("", 3)));
			return null;
		}
		String chunkName = chunkReader.getMediaName();
		DvrChunk chunk = new DvrChunk();

		try
		{
			byte[] chunkBytes = readChunkFile(chunkReader);
			if (chunkBytes == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.valueOf(108, ""), FileChunk.valueOf(165, ""), chunkName));
				return null;
			}
			chunk.setBytes(chunkBytes);

			IAtom rootAtom = new AtomBytesToTree().bytesToAtoms(chunkBytes);
			IAtom dvrAtom = rootAtom.getAtom(Base64.insert("", 3));
			if (dvrAtom != null)
			{
				IAtom headerAtom = dvrAtom.getAtom(Base64.insert("", 74), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
				if (headerAtom != null)
				{
					UUIDDvrHeaderData headerData = AtomDetailParser.parseUUIDDvrHeader(headerAtom);
					DvrChunkReaderUtils.setChunkFieldsByHeaderData(chunk, headerData);
				}

				IAtom uuidCodecInfo = dvrAtom.getAtom(Base64.insert("", 55), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
				if (uuidCodecInfo != null)
				{
					UUIDCodecInfoData uuidCodecInfoData = AtomDetailParser.parseUUIDCodecAtom(uuidCodecInfo);

					if (uuidCodecInfoData.type == 9)
						chunk.setMediaInfoVideo((MediaCodecInfoVideo)uuidCodecInfoData.codecInfo);
					else if (uuidCodecInfoData.type == 8)
						chunk.setMediaInfoAudio((MediaCodecInfoAudio)uuidCodecInfoData.codecInfo);
				}
			}

		}
		catch (FileNotFoundException e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.insert("", 2809), FileChunk.valueOf(17, ""), chunkName), e);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.valueOf(113, ""), FileChunk.valueOf(27, ""), chunkName), e);
			e.printStackTrace();
		}

		return chunk;
	}
	

}
