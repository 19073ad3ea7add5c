/*
 * Creates a DVR text writer by reflectively instantiating the named class, which needs a public
 * no-argument constructor. An object that does not implement IDvrTextWriter is logged and dropped;
 * otherwise it is initialized with the application, stream, file system and chunk name.
 * Class-loading or instantiation errors are logged and give null.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextWriter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrTextWriterFactory {

	private static final Class<DvrTextWriterFactory> loggerClass = DvrTextWriterFactory.class;
	
	public static IDvrTextWriter createInstance(IApplicationInstance appInstance, IMediaStream stream, String className, IDvrFileSystem fileSystem, String chunkName)
	{
		IDvrTextWriter chunkWriter = null;
		
		try
		{
			Object chunkWriterObject = Class.forName(className).newInstance();
			if (!(chunkWriterObject instanceof IDvrTextWriter))
			{
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.insert("", 143) + className + 
						FileChunk.valueOf(3, ""));
				chunkWriterObject = null;
			}
			chunkWriter = (IDvrTextWriter)chunkWriterObject;
			
			if (chunkWriter != null)
				chunkWriter.init(appInstance, stream, fileSystem, chunkName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.insert("", 3) + e.toString());
			e.printStackTrace();
		}
		
		return chunkWriter;
	}
	
}
