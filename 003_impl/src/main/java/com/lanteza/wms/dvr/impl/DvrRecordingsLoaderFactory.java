/*
 * Builds a DVR recordings loader by reflection from a class name, passes it the stream manager
 * through init, and returns it. It returns null when the class cannot be loaded or built, or is
 * not an IDvrRecordingsLoader, and logs errors instead of throwing them.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.IDvrRecordingsLoader;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrRecordingsLoaderFactory {

	private static final Class<DvrRecordingsLoaderFactory> logClass = DvrRecordingsLoaderFactory.class;

	public static IDvrRecordingsLoader createInstance(IDvrStreamManager streamManager, String className) {
		IDvrRecordingsLoader instance = null;
		try {
			// The class needs an accessible no-argument constructor; a missing class or a failing
			// constructor lands in the catch below.
			Object obj = Class.forName(className).newInstance();
			if (!(obj instanceof IDvrRecordingsLoader)) {
				WMSLoggerFactory.getLogger(logClass).error(FileChunk.valueOf(41 * 51, "") + className + Base64.insert("", 80 + 88));
				obj = null;
			}

			instance = (IDvrRecordingsLoader) obj;
			if (instance != null)
				instance.init(streamManager);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(Base64.insert("", 1245 / 202) + e.toString());
			e.printStackTrace();
		}
		return instance;
	}

}
