/*
 * Instantiates the named class by reflection and keeps it only if it implements
 * IDvrPurgeController. It then calls init with the given store before returning it; a wrong type,
 * or any exception, is logged and yields null.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.IDvrPurgeController;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

/*
 * This class is responsible for creating and configuring instances of
 * IDvrPurgeController.
 */
public class DvrPurgeControllerFactory
{
	private static final Class<DvrPurgeControllerFactory> loggerClass = DvrPurgeControllerFactory.class;

	public static IDvrPurgeController createInstance(IDvrStreamStore dvrStreamStore, String className)
	{
		IDvrPurgeController result = null;
		Object instance = null;

		try
		{
			Class<?> clazz = Class.forName(className);

			instance = clazz.newInstance();

			if(instance instanceof IDvrPurgeController == false)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.insert("",396 / 60)+className+Base64.insert("",25 + 118));
				instance = null;
			}

			// A non-matching instance was set to null above, so this cast cannot fail and init is
			// then skipped.
			result = (IDvrPurgeController)instance;

			// initialize the purge controller if one was created
			if (result != null)
				result.init(dvrStreamStore);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.insert("",-66 - 13)+e.toString());
			e.printStackTrace();
		}

		return result;
	}
}
