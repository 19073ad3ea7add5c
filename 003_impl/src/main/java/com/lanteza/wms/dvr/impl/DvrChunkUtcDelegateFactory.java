/*
 * Builds a UTC delegate by reflection: it loads the named class, creates it with its no-argument
 * constructor, checks its type and calls init with the store. Any failure is logged and yields
 * null.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.IDvrChunkUtcDelegate;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 *  Creates the {@link IDvrChunkUtcDelegate} named by a class name and initializes it against a store.
 */
public class DvrChunkUtcDelegateFactory
{
	private static final Class<DvrChunkUtcDelegateFactory> logClass = DvrChunkUtcDelegateFactory.class;

	public static IDvrChunkUtcDelegate createInstance(IDvrStreamStore store, String className)
	{
		IDvrChunkUtcDelegate delegate = null;
		try
		{
			Object instance = Class.forName(className).newInstance();
			if (instance instanceof IDvrChunkUtcDelegate)
			{
				delegate = (IDvrChunkUtcDelegate)instance;
				// If init throws, the catch logs the exception and the already assigned delegate
				// is returned anyway.
				delegate.init(store);
			}
			else
				WMSLoggerFactory.getLogger(logClass).error("DvrChunkUtcDelegateFactory.createInstance: " + className + " is not an IDvrChunkUtcDelegate");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("DvrChunkUtcDelegateFactory.createInstance: " + e.toString());
		}
		return delegate;
	}
}
