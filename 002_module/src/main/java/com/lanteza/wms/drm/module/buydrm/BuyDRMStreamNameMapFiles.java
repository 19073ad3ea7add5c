/*
 * Keeps one loaded stream name map file per absolute path in a process-wide, lazily created
 * singleton. Every caller asking for the same file shares one instance.
 */
package com.lanteza.wms.drm.module.buydrm;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The stream name map files in use, one loaded instance per file path (each reloads itself when its file changes).
 */
public class BuyDRMStreamNameMapFiles
{
	private static final Object lock = new Object();
	private static BuyDRMStreamNameMapFiles instance = null;
	private static String nameDelimeter = "";

	private Map<String, BuyDRMStreamNameMapFile> mapFiles = new HashMap<String, BuyDRMStreamNameMapFile>();

	public static BuyDRMStreamNameMapFiles getInstance()
	{
		synchronized(lock)
		{
			if (instance == null)
				instance = new BuyDRMStreamNameMapFiles();
			return instance;
		}
	}

	public static String getNameDelimeter()
	{
		return nameDelimeter;
	}

	public static void setNameDelimeter(String nameDelimeter)
	{
		BuyDRMStreamNameMapFiles.nameDelimeter = nameDelimeter;
	}

	/**
	 * Returns null for a null file, or for an uncached path whose file does not exist. A cached
	 * entry is returned even if its file has since gone.
	 */
	public BuyDRMStreamNameMapFile getMapFile(File file)
	{
		if (file == null)
			return null;

		String path = file.getAbsolutePath();
		// The look-up and the insert run under one lock, so two callers cannot each load the same
		// path.
		synchronized(this)
		{
			BuyDRMStreamNameMapFile mapFile = mapFiles.get(path);
			if (mapFile == null)
			{
				if (!file.exists())
					return null;
				mapFile = new BuyDRMStreamNameMapFile(file);
				mapFiles.put(path, mapFile);
			}
			return mapFile;
		}
	}
}
