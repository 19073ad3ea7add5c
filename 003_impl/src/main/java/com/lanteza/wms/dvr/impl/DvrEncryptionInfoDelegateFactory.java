/*
 * Builds the encryption info delegate named by a class name by reflection. It never returns null:
 * a class that cannot be loaded, built or cast is logged and replaced by a plain base delegate.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 *  Creates the {@link DvrBaseEncryptionInfoDelegate} named by a class name; the base delegate when that fails.
 */
public class DvrEncryptionInfoDelegateFactory
{
	private static final Class<DvrEncryptionInfoDelegateFactory> logClass = DvrEncryptionInfoDelegateFactory.class;

	public static DvrBaseEncryptionInfoDelegate createInstance(String className)
	{
		try
		{
			// Unlike the other DVR delegate factories, this one calls no init on the new instance.
			Object instance = Class.forName(className).newInstance();
			if (instance instanceof DvrBaseEncryptionInfoDelegate)
				return (DvrBaseEncryptionInfoDelegate)instance;
			WMSLoggerFactory.getLogger(logClass).error("DvrEncryptionInfoDelegateFactory.createInstance: " + className + " is not a DvrBaseEncryptionInfoDelegate");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("DvrEncryptionInfoDelegateFactory.createInstance: " + e.toString());
		}
		return new DvrBaseEncryptionInfoDelegate();
	}
}
