/*
 * Builds a container's manifest file name by placing the container name between two fixed strings;
 * the main manifest's file name is a constant.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.util.Base64;

public class DvrManifestUtils
{
	private static final Class<DvrManifestUtils> loggerClass = DvrManifestUtils.class;
	
	public static final String MAIN_MANIFEST_FILENAME = "manifest.txt";
	
	public static String createContainerManifestName(String containerName)
	{
		return Base64.insert("", 17 - 6)+containerName+Base64.insert("", 416 / 65);
	}
}
