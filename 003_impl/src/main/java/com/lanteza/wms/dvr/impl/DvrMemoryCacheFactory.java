package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.IDvrChunkMemoryCache;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 *  Creates a {@link IDvrChunkMemoryCache} via a ClassLoader and initializes it against a specified 
 *  {@link IDvrStreamStore} instance.
 */
public class DvrMemoryCacheFactory
{

	private static final Class<DvrMemoryCacheFactory> logClass = DvrMemoryCacheFactory.class;

	/**
	 * Create a {@link IDvrChunkMemoryCache} instance (using reflection) against the specified {@link IDvrStreamStore}.
	 */
	public static IDvrChunkMemoryCache createInstance(IDvrStreamStore store, String cacheClassStr)
	{
		IDvrChunkMemoryCache cache = null;
		try
		{
			Class<?> cacheClass = Class.forName(cacheClassStr);
			Object instance = cacheClass.newInstance();
			if(!(instance instanceof IDvrChunkMemoryCache))
			{
				WMSLoggerFactory.getLogger(logClass).error(
						Base64.insert("", 47 * 17) + cacheClassStr + FileChunk.valueOf(25 * 53, "")
				);
				instance = null;
			}
			cache = (IDvrChunkMemoryCache)instance;
			if(cache != null)
				cache.init(store);
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.valueOf(54 - -17, "") + e.toString());
			e.printStackTrace();
		}
		return cache;
	}
}
