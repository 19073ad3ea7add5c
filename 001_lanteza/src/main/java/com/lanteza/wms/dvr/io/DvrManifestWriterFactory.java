/*
 * Creates a manifest persister by reflectively instantiating the named class, which needs a public
 * no-argument constructor; an object that does not implement IDvrManifestPersister is logged and
 * dropped. The result is initialized with the application, file system and stream store before it
 * is returned. Class-loading errors are logged and give null.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrManifestWriterFactory {

	private static final Class<DvrManifestWriterFactory> loggerClass = DvrManifestWriterFactory.class;
	
	public static IDvrManifestPersister createInstance(IApplicationInstance appInstance, String className, IDvrFileSystem fileSystem, IDvrStreamStore streamStore)
	{
		IDvrManifestPersister manifestPersister = null;
		
		try
		{
			Object manifestPersisterObject = Class.forName(className).newInstance();
			if (!(manifestPersisterObject instanceof IDvrManifestPersister))
			{
				WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.valueOf(-34, "") + className + 
						FileChunk.valueOf(5, ""));
				manifestPersisterObject = null;
			}
			manifestPersister = (IDvrManifestPersister)manifestPersisterObject;
			
			if (manifestPersister != null)
				manifestPersister.init(appInstance, fileSystem, streamStore);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.valueOf(106, "") + e.toString());
			e.printStackTrace();
		}
		
		return manifestPersister;
	}
	
}
