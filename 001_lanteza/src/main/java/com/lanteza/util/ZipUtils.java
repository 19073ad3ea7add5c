/*
 * Gzip-compresses a byte array in memory, and returns the input unchanged if compression throws.
 */
package com.lanteza.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPOutputStream;

public class ZipUtils
{
	public static byte[] toGzip(byte[] data)
	{
		try
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			GZIPOutputStream gz = new GZIPOutputStream(bos);
			gz.write(data);
			// close writes the gzip trailer, which must happen before the bytes are taken from
			// bos.
			gz.close();
			return bos.toByteArray();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ZipUtils.class).error("ZipUtils.toGzip: " + e.toString());
		}
		return data;
	}
}
