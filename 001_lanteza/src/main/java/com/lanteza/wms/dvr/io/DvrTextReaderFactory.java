/*
 * Creates a DVR text reader by reflectively instantiating the named class, which needs a public
 * no-argument constructor. An object that does not implement IDvrTextReader is logged and dropped;
 * otherwise it is initialized before it is returned. Class-loading errors are logged and give
 * null.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrTextReaderFactory
{
	private static final Class<DvrTextReaderFactory> loggerClass = DvrTextReaderFactory.class;

	public static IDvrTextReader createInstance(IApplicationInstance appInstance, String className, IDvrFileSystem fileSystem, String chunkName, IMediaStream mediaStream)
	{
		IDvrTextReader chunkReader = null;
		
		try
		{
			Object chunkReaderObject = Class.forName(className).newInstance();
			if (!(chunkReaderObject instanceof IDvrTextReader))
			{
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.insert("", 185) + className + 
						FileChunk.valueOf(-93, ""));
				chunkReaderObject = null;
			}
			chunkReader = (IDvrTextReader)chunkReaderObject;
			
			if (chunkReader != null)
				chunkReader.init(appInstance, mediaStream, fileSystem, chunkName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.valueOf(5, "") + e.toString());
			e.printStackTrace();
		}
		
		return chunkReader;
	}
}
