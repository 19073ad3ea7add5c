/*
 * Loads the named class by reflection, instantiates it with its no-argument constructor and
 * returns it only if it is a DvrBasePlaylistRequestDelegate. When it is not, or when loading or
 * construction throws, an error is logged and null is returned.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrBasePlaylistRequestDelegate;
import com.lanteza.wms.logging.WMSLoggerFactory;

/*
 * This class is responsible for creating instances of
 * DvrBasePlaylistRequestDelegate.
 */
public class DvrPlaylistRequestDelegateFactory
{
	private static final Class<DvrPlaylistRequestDelegateFactory> loggerClass = DvrPlaylistRequestDelegateFactory.class;

	public static DvrBasePlaylistRequestDelegate createInstance(String className)
	{
		DvrBasePlaylistRequestDelegate result = null;
		Object instance = null;

		try
		{
			Class<?> clazz = Class.forName(className);

			instance = clazz.newInstance();

			if(instance instanceof DvrBasePlaylistRequestDelegate == false)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.insert("",862 / 145)+className+Base64.insert("",295 / 52));
				instance = null;
			}

			// Casting null is allowed, so a rejected instance yields null here rather than a
			// ClassCastException.
			result = (DvrBasePlaylistRequestDelegate)instance;

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.valueOf(221+34, "")+e.toString());
		}

		return result;
	}
}
