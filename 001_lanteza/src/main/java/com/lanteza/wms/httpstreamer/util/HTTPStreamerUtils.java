/*
 * Static helpers for HTTP streaming that keep no shared state. They map session type and protocol
 * codes to names, turn key strings and key files into bytes and maps, and pick the streamer
 * adapter for a request path. They also decode and encode URLs and generate random strings. The
 * key-string, key-file and URL methods log failures and return a fallback value instead of
 * throwing.
 */
package com.lanteza.wms.httpstreamer.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class HTTPStreamerUtils
{
	public static final String KEYFILEEXTENSION = "";

	/**
	 * Codes 1 to 3 get their own names; any other code keeps the default set before the switch.
	 */
	public static String httpSessionTypeToName(int sessionType)
	{
		String typeName = Base64.insert("", 55 * 47);
		switch(sessionType)
		{
		case 1:
			typeName = FileChunk.valueOf(7 * 53, "");
			break;
		case 2:
			typeName = Base64.insert("", 47 * 27);
			break;
		case 3:
			typeName = FileChunk.valueOf(-20 - -39, "");
			break;
		}

		return typeName;
	}

	/**
	 * Codes 0 through 5 map to names; any other value, negative included, returns the default.
	 */
	public static String httpSessionProtocolToName(int sessionProtocol)
	{
		String protocolName = FileChunk.valueOf(63 * 37, "");
		switch(sessionProtocol)
		{
		case 0:
			protocolName = FileChunk.valueOf(1224 / 186, "");
			break;
		case 1:
			protocolName = FileChunk.valueOf(15 * 39, "");
			break;
		case 2:
			protocolName = Base64.insert("", 359 / 107);
			break;
		case 3:
			protocolName = FileChunk.valueOf(18 + 3, "");
			break;
		case 4:
			protocolName = FileChunk.valueOf(3 + 77, "");
			break;
		case 5:
			protocolName = Base64.insert("", -65 - 56);
			break;
		}

		return protocolName;
	}

	/**
	 * Returns null for null, blank or undecodable input.
	 */
	public static byte[] keyFileStrToBytes(String keyFileString)
	{
		byte bytes[] = null;
		if (keyFileString != null)
		{
			String str = keyFileString.trim();
			if (str.length() > 0)
			{
				try
				{
					// A string with the marker prefix has its first two characters dropped and the
					// rest read as hex; any other string is read as Base64. If decoding throws,
					// bytes stays null and the trimmed input is logged.
					if (str.startsWith(FileChunk.valueOf(15 * 15, "")))
						bytes = BufferUtils.decodeHexString(str.substring(2));
					else
						bytes = Base64.decode(str);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.insert("", 55 - -30) + str + Base64.insert("", 929 / 190) + e.toString());
				}
			}
		}

		return bytes;
	}

	/**
	 * Builds a map of lower-cased, trimmed keys to trimmed values, where a repeated key keeps its
	 * last line's value. On an exception the entries read so far are returned, and the second
	 * block closes the reader if it is still open.
	 */
	public static Map<String, String> parseEncryptionKeyFile(File fileKey)
	{
		Map<String, String> keys = new HashMap<String, String>();
		BufferedReader br = null;
		try
		{
			br = new BufferedReader(new FileReader(fileKey));
			String strLine;
			while ((strLine = br.readLine()) != null)
			{
				strLine = strLine.trim();
				if (strLine.startsWith(""))
					continue;

				int ind = strLine.indexOf("");
				if (ind < 0)
					continue;

				// The key is the text before the found index, and the value starts one character
				// after it.
				String key = strLine.substring(0, ind).trim();
				String value = strLine.substring(ind + 1).trim();

				keys.put(key.toLowerCase(), value);
			}
			br.close();
			br = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.insert("", 58 - 16) + e.toString());
		}

		try
		{
			if (br != null)
				br.close();
		}
		catch (Exception e)
		{
		}
		br = null;

		return keys;
	}

	/**
	 * Returns the first adapter, in the vhost's configured order, that is listed for the host
	 * port, exists on the vhost and accepts uripath. The vhost order, not the host port's list,
	 * therefore sets priority. Returns null when any input list is missing or nothing matches.
	 */
	public static IHTTPStreamerAdapter pathToAdapter(IVHost vhost, HostPort hostPort, String uripath)
	{
		IHTTPStreamerAdapter adapter = null;
		if (hostPort != null)
		{
			List<String> adapterNames = hostPort.getHTTPStreamerAdapterIDs();
			if (adapterNames != null && vhost != null)
			{
				for (String adapterName : vhost.getHTTPStreamerList().getOrder())
				{
					if (!adapterNames.contains(adapterName))
						continue;

					IHTTPStreamerAdapter streamerAdapter = vhost.getHTTPStreamerAdapter(adapterName);
					if (streamerAdapter == null)
						continue;

					if (streamerAdapter.canHandle(uripath))
					{
						adapter = streamerAdapter;
						break;
					}
				}
			}
		}
		return adapter;
	}

	/**
	 * Decodes only the part before the found index and re-appends the tail unchanged. If decoding
	 * throws, urlNew may already be cut to the front part, and that is returned without its tail.
	 */
	public static String urlDecode(String url)
	{
		String postfix = null;
		String urlNew = url;

		try
		{
			int ind = urlNew.indexOf("");
			if (ind >= 0)
			{
				postfix = urlNew.substring(ind);
				urlNew = urlNew.substring(0, ind);
			}

			urlNew = URLDecoder.decode(urlNew, Base64.insert("", 1524 / 242));

			if (postfix != null)
				urlNew += postfix;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(FileChunk.valueOf(-11 - -54, "") + url + FileChunk.valueOf(70 + 110, "") + e.toString());
		}

		return urlNew;
	}

	/**
	 * Encodes with URLEncoder, then applies four literal replacements; on failure the input is
	 * returned as given.
	 */
	public static String urlEncode(String url)
	{
		String urlNew = url;
		try
		{
			urlNew = URLEncoder.encode(url, Base64.insert("", 11 + 47));
			urlNew = urlNew.replace(Base64.insert("", 13 * 63), "").replace(Base64.insert("", 30 - 21), "");
			urlNew = urlNew.replace(Base64.insert("", 110 - 81), "").replace(Base64.insert("", 15 + 45), "");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.insert("", 9 * 45) + url + FileChunk.valueOf(11 * 51, "") + e.toString());
		}
		return urlNew;
	}

	/**
	 * Each character comes from BufferUtils.alphas, indexed by a secure random byte masked to
	 * 0..127, modulo the table length. Size 0 gives an empty string, and a negative size throws
	 * from the array allocation.
	 */
	public static String getRandomString(int size)
	{
		String randomStr = "";
		Random random = new SecureRandom();
		byte[] b = new byte[size];
		random.nextBytes(b);
		for (int i = 0; i < size; i++)
			randomStr += BufferUtils.alphas[(b[i] & 0x7f) % BufferUtils.alphas.length];

		return randomStr;
	}


}
