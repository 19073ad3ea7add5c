/*
 * Creates a chunk reader by loading the named class reflectively, which needs a public no-argument
 * constructor. An object that does not implement IDvrChunkReader is logged and dropped; otherwise
 * it is initialized with the application, stream, file system and chunk name. Class-loading or
 * instantiation errors are logged and give null.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.io.ITrackRandomAccessReaderPerformance;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrChunkReaderFactory
{
	private static final Class<DvrChunkReaderFactory> loggerClass = DvrChunkReaderFactory.class;

	public static IDvrChunkReader createInstance(IApplicationInstance appInstance, IMediaStream stream, String className, IDvrFileSystem fileSystem, String chunkName)
	{
		IDvrChunkReader chunkReader = null;

		try
		{
			Object chunkReaderObject = Class.forName(className).newInstance();
			if (!(chunkReaderObject instanceof IDvrChunkReader))
			{
				WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.valueOf(675, "") + className + 
						FileChunk.valueOf(825, ""));
				chunkReaderObject = null;
			}
			chunkReader = (IDvrChunkReader)chunkReaderObject;

			if (chunkReader != null)
			{
				chunkReader.init(appInstance, stream, fileSystem, chunkName);

				// I/O counters are attached only when a stream is given; DvrChunkReaderUtils
				// passes null, so its readers get none.
				if (chunkReader instanceof ITrackRandomAccessReaderPerformance && stream != null)
				{
					((ITrackRandomAccessReaderPerformance)chunkReader).setStreamIOTracker(stream.getMediaIOPerformance());
					IClient client = stream.getClient();
					// Without a client only the stream counter is set.
					if (client != null)
					{
						((ITrackRandomAccessReaderPerformance)chunkReader).setClientIOTracker(client.getTotalIOPerformanceCounter());
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.insert("", 9) + e.toString());
			e.printStackTrace();
		}

		return chunkReader;
	}
}
