/*
 * Builds an interceptor delegate by reflection from a class name. It keeps the instance only if it
 * implements IDvrChunkInterceptorDelegate and then initializes it with the store; on failure it
 * logs an error and returns null.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 *  Creates the {@link IDvrChunkInterceptorDelegate} named by a class name and initializes it against a store.
 */
public class DvrChunkInterceptorFactory
{
	private static final Class<DvrChunkInterceptorFactory> logClass = DvrChunkInterceptorFactory.class;

	public static IDvrChunkInterceptorDelegate createInstance(IDvrStreamStore store, String className)
	{
		IDvrChunkInterceptorDelegate delegate = null;
		try
		{
			Object instance = Class.forName(className).newInstance();
			if (instance instanceof IDvrChunkInterceptorDelegate)
			{
				delegate = (IDvrChunkInterceptorDelegate)instance;
				// If init throws, the exception is caught below and the delegate, already
				// assigned, is still returned.
				delegate.init(store);
			}
			else
				WMSLoggerFactory.getLogger(logClass).error("DvrChunkInterceptorFactory.createInstance: " + className + " is not an IDvrChunkInterceptorDelegate");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("DvrChunkInterceptorFactory.createInstance: " + e.toString());
		}
		return delegate;
	}
}
