/*
 * Builds readers and read optimizers by reflection from class names, so the class used is chosen
 * at run time by name. Any failure, from a missing class to an exception thrown by init, is logged
 * and turned into a null result, so callers must check for null.
 */
package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class RandomAccessReaderFactory
{
	/**
	 * Creates and initializes the reader named by className
	 */
	public static IRandomAccessReader createInstance(IApplicationInstance appInstance, String className, String basePath, String mediaName, String mediaExtension, IMediaStream stream)
	{
		IRandomAccessReader reader = null;
		try
		{
			// Needs a public no-argument constructor; a class that does not implement the
			// interface fails the cast and ends up in the catch.
			reader = (IRandomAccessReader) Class.forName(className).getDeclaredConstructor().newInstance();
			reader.init(appInstance, stream, basePath, mediaName, mediaExtension);

			// Trackers are wired only when a stream is given, and the client counter is added only
			// when that stream has a client.
			if (reader instanceof ITrackRandomAccessReaderPerformance && stream != null)
			{
				((ITrackRandomAccessReaderPerformance) reader).setStreamIOTracker(stream.getMediaIOPerformance());
				IClient client = stream.getClient();
				if (client != null)
					((ITrackRandomAccessReaderPerformance) reader).setClientIOTracker(client.getTotalIOPerformanceCounter());
			}
		}
		catch (Throwable e)
		{
			// Catching Throwable also covers linkage errors raised while loading the class.
			WMSLoggerFactory.getLogger(RandomAccessReaderFactory.class).error("RandomAccessReaderFactory.createInstance[" + className + "]: " + e.toString());
			reader = null;
		}
		return reader;
	}

	/**
	 * Creates the read optimizer named by className over a reader
	 */
	public static IRandomAccessReadOptimizer createInstanceOptimizer(IApplicationInstance appInstance, String className, IRandomAccessReader reader)
	{
		IRandomAccessReadOptimizer optimizer = null;
		try
		{
			// Same reflective path as for readers; init runs only after construction succeeds.
			optimizer = (IRandomAccessReadOptimizer) Class.forName(className).getDeclaredConstructor().newInstance();
			optimizer.init(appInstance, reader);
		}
		catch (Throwable e)
		{
			WMSLoggerFactory.getLogger(RandomAccessReaderFactory.class).error("RandomAccessReaderFactory.createInstanceOptimizer[" + className + "]: " + e.toString());
			optimizer = null;
		}
		return optimizer;
	}
}
