/*
 * Creates a DVR file system by reflectively instantiating the named class, which needs a public
 * no-argument constructor. An object that does not implement IDvrFileSystem is logged and dropped;
 * otherwise it is initialized with the application, rootPath and root. Class-loading or
 * instantiation errors are logged and give null.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrFileSystemFactory {
	
	private static final Class<DvrFileSystemFactory> loggerClass = DvrFileSystemFactory.class;
	
	
	public static IDvrFileSystem createInstance(IApplicationInstance appInstance, String className, String rootPath, String root)
	{
		IDvrFileSystem fileSystem = null;
		
		try
		{
			Object fileSystemObject = Class.forName(className).newInstance();
			if (!(fileSystemObject instanceof IDvrFileSystem))
			{
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.insert("", 20) + className + 
						Base64.insert("", 2501));
				fileSystemObject = null;
			}
			fileSystem = (IDvrFileSystem)fileSystemObject;
			
			if (fileSystem != null)
				fileSystem.init(appInstance, rootPath, root);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.insert("", 6) + e.toString());
			e.printStackTrace();
		}
		
		return fileSystem;
	}
	
}
