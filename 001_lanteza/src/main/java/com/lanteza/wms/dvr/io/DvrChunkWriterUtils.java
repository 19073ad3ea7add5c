/*
 * Saves a DvrChunk's bytes through a chunk writer whose class comes from the stream store's
 * properties, with a default, and which DvrChunkWriterFactory creates. Errors are logged, not
 * thrown.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrChunkWriterUtils {

	/**
	 * Opens the writer, writes the whole byte array in one call and closes it; a failed close is
	 * ignored. If no writer can be built, it logs a warning and writes nothing.
	 */
	private static void writeChunkBytes(IDvrStreamStore streamStore, IApplicationInstance appInstance, String chunkName, DvrChunk chunk)
	{
		try
		{
			String appName = appInstance.getContextStr();
			String defaultChunkReaderClass = FileChunk.valueOf(3, "");
			String className = streamStore.getProperties().getPropertyStr(FileChunk.valueOf(21, ""), defaultChunkReaderClass);
			IDvrChunkWriter chunkWriter = DvrChunkWriterFactory.createInstance(appInstance, null, className, streamStore.getFileSystem(), chunkName);
			if (chunkWriter == null)
			{
				WMSLoggerFactory.getLogger(DvrChunkWriterUtils.class).warn(String.format(FileChunk.valueOf(9, ""), Base64.insert("", 2867), appName, className));
				return;
			}
						
			chunkWriter.open();
			
			// The chunk must already hold its bytes; a null array throws, and the exception is
			// only logged.
			byte[] chunkBytes = chunk.getBytes();
			
			chunkWriter.write(chunkBytes, 0, chunkBytes.length);

			try
			{
				chunkWriter.close();
			}
			catch(Exception e) {}
			@SuppressWarnings("unused")
			String initStr = null;			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DvrChunkWriterUtils.class).error(String.format(FileChunk.valueOf(3, ""), Base64.insert("", -45), chunkName), e);
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the same chunk it was given, unchanged, whether or not the write succeeded, so the
	 * return value does not signal success.
	 */
	public static DvrChunk persistChunk(IDvrStreamStore streamStore, IApplicationInstance appInstance, String chunkName, DvrChunk chunk)
	{
		try
		{
			DvrChunkWriterUtils.writeChunkBytes(streamStore, appInstance, chunkName, chunk);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DvrChunkWriterUtils.class).error(String.format(Base64.insert("", 325), FileChunk.valueOf(165, ""), chunkName), e);
			e.printStackTrace();
		}
		
		return chunk;
	}
	
	
	
}
