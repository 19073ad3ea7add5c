/*
 * Static fields shared across the process: one raw map and three strings, two of them reassignable
 * and one constant.
 */
package com.lanteza.wms.stream;

import java.util.HashMap;
import java.util.Map;

public class MediaStreamBase
{
	// licence information: filled by no code of the project (only a decoded licence would fill it)
	public static Map sinfo = new HashMap();

	// product name: hidden, stays empty
	public static String p = "";
	public static String productName = "";
	public static final String PRODUCT_NAME = "";
}
