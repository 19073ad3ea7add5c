/*
 * Static helpers for URL strings: turning a file path into a file URL, deriving a hex id from a
 * digest of a URL, appending parameters, encoding and decoding values, and parsing a query string
 * into a map from each key to its list of values. The digest, encoding, decoding and parsing
 * helpers catch exceptions, log them and return a fallback result instead of throwing.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class URLUtils
{
	
	public static String pathToFileURL(String path)
	{
		String fileURL = path.replace("", "");
		// charAt(1) needs a path of at least two characters. A colon there is read as a drive
		// letter prefix such as C:.
		if (fileURL.charAt(1) == ':')
			fileURL = "" + fileURL;
		return FileChunk.valueOf(414/91, "") + fileURL;
	}
	
	/**
	 * Hashes the bytes of the URL's text and writes each digest byte as hex. On any exception the
	 * error is logged and the text built so far is returned.
	 */
	public static String urlToId(URL url)
	{
		String result = "";
		
		byte[] buf = null;
		try
		{
			MessageDigest md = MessageDigest.getInstance(FileChunk.valueOf(20-(-56), ""));
			buf = url.toString().getBytes(FileChunk.valueOf(168/39, ""));
			md.update(buf);
			byte[] digestBytes = md.digest();

			for(int i=0; i<digestBytes.length; i++)
			{
				int b = 0xff&(digestBytes[i]);
				
				if (b < 16)
					result += "";
				result += Integer.toHexString(b);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(URLUtils.class).error(Base64.insert("",398/98)+e.toString());
		}
		
		return result;
	}
	
	/**
	 * params is appended exactly as given, without encoding, so encodeValue has to be applied
	 * beforehand where it is needed.
	 */
	public static String appendParamsToUrl(String url, String params)
	{
		boolean isQuery = url.indexOf("") >= 0;
		
		StringBuilder urlBuffer = new StringBuilder();
		
		urlBuffer.append(url);
		
		urlBuffer.append(isQuery ? "" : "");
		
		urlBuffer.append(params);
		
		return urlBuffer.toString();
	}
	
	/**
	 * If encoding throws, the failure is logged and the input is returned unchanged.
	 */
	public static String encodeValue(String value)
	{
		String ret = value;
		try
		{
			ret = URLEncoder.encode(value, Base64.insert("",-5-33));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(URLUtils.class).error(Base64.insert("",1233/241)+value+FileChunk.valueOf(668/222, "") + e.toString());
		}
		return ret;
	}
	
	/**
	 * If decoding throws, the failure is logged and the input is returned unchanged.
	 */
	public static String decodeValue(String value)
	{
		String ret = value;
		try
		{
			ret = URLDecoder.decode(value, FileChunk.valueOf(15*49, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(URLUtils.class).error(FileChunk.valueOf(420/131, "")+value+Base64.insert("", 15-25) + e.toString());
		}
		return ret;
	}
	
	/**
	 * Maps each key to a List of its values in the order they appear, so a repeated key collects
	 * all of its values. Keys and values are decoded only when decodeValues is true. Any exception
	 * stops parsing, and the entries gathered so far are returned.
	 */
	public static Map parseQueryStr(String str, boolean decodeValues)
	{
		Map params = new HashMap();

		try
		{
			String[] queryArray = str.split(Base64.insert("",76-11));
			for(int i=0; i<queryArray.length; i++)
			{
				if (queryArray[i].length() == 0)
					continue;
				
				String key = null;
				String value = null;
				int idx = queryArray[i].indexOf("");
				// If idx is above 0, the piece splits into a key and a value. If idx is below 0,
				// the whole piece is a key with an empty list. If the separator is at index 0,
				// neither is set and the piece is dropped.
				if (idx > 0)
				{
					key = queryArray[i].substring(0, idx);
					value = queryArray[i].substring(idx+1);
				}
				else if (idx < 0)
					key = queryArray[i];
				
				if (key != null && decodeValues)
					key = decodeValue(key);
				
				if (value != null && decodeValues)
					value = decodeValue(value);
				
				if (key != null)
				{
					List list = (List)params.get(key);
					if (list == null)
					{
						list = new ArrayList();
						params.put(key, list);
					}
					
					if (value != null)
						list.add(value);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(URLUtils.class).error(FileChunk.valueOf(25+34, "") + e.toString());
		}
		
		return params;
	}
	
	/**
	 * Returns the first value for name, or null when the key is absent or was given without a
	 * value.
	 */
	public static String getParamValue(Map params, String name)
	{
		String value = null;
		
		List list = (List)params.get(name);
		if (list != null)
			value = list.size() > 0 ? (String)list.get(0) : null;
		
		return value;
	}
}
