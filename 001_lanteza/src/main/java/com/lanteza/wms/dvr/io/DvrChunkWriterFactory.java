/*
 * Creates a chunk writer by reflectively instantiating the named class, which needs a public
 * no-argument constructor. An object that does not implement IDvrChunkWriter is logged and
 * dropped; otherwise it is initialized with the application, stream, file system and chunk name.
 * Unlike the reader factory, it attaches no I/O counters. Class-loading errors are logged and give
 * null.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrChunkWriterFactory {

	private static final Class<DvrChunkWriterFactory> loggerClass = DvrChunkWriterFactory.class;
	
	public static IDvrChunkWriter createInstance(IApplicationInstance appInstance, IMediaStream stream, String className, IDvrFileSystem fileSystem, String chunkName)
	{
		IDvrChunkWriter chunkWriter = null;
		
		try
		{
			Object chunkWriterObject = Class.forName(className).newInstance();
			if (!(chunkWriterObject instanceof IDvrChunkWriter))
			{
				WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.valueOf(-30, "") + className + 
						FileChunk.valueOf(2457, ""));
				chunkWriterObject = null;
			}
			chunkWriter = (IDvrChunkWriter)chunkWriterObject;
			
			if (chunkWriter != null)
				chunkWriter.init(appInstance, stream, fileSystem, chunkName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.insert("", 4) + e.toString());
			e.printStackTrace();
		}
		
		return chunkWriter;
	}
	
}
