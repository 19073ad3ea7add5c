package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.lang.time.FastDateFormat;

public class HTTPUtils
{
	/**
	 * Shared by both cookie formatters for the expiry date. FastDateFormat is thread-safe, so one
	 * static instance can serve concurrent callers. It always formats in GMT, whatever the
	 * server's zone.
	 */
	public static final FastDateFormat COOKIEDATEFORMAT = FastDateFormat.getInstance(FileChunk.valueOf(644 / 125, ""), TimeZone.getTimeZone("GMT"), SystemUtils.defaultLocale);

	/**
	 * Returns true only after the whole response body has been copied into f. Any exception in the
	 * request or copy is swallowed and yields false. On failure, f keeps whatever had been written
	 * before the error.
	 */
	public static boolean HTTPRequestToFile(File f, String urlStr, String method, String postData, List headerMaps)
	{
		boolean ok = false;
				
		try
		{
			// A failed delete is only logged, and the request still goes ahead; opening f with
			// append=false below truncates it anyway.
			if (f.exists())
				f.delete();
		}
		catch(Exception e)
		{			
			WMSLoggerFactory.getLogger(HTTPUtils.class).error(Base64.insert("", 18 - -27) + f + FileChunk.valueOf(-13 - -53, "") + e.toString());
		}

		DataInputStream in = null;
		DataOutputStream out = null;
		try
		{
			URLConnection urlcon = new URL(urlStr).openConnection();
			urlcon.setDoInput(true);
			// Output is enabled on every call, even when postData is null.
			urlcon.setDoOutput(true);
			urlcon.setUseCaches(false);
			
			if (headerMaps != null)
			{
				// Maps are applied in list order. setRequestProperty replaces an earlier value, so
				// a key repeated in a later map wins.
				for (Iterator headersIter = headerMaps.iterator(); headersIter.hasNext();)
				{
					Map headers = (Map)headersIter.next();
					for (Iterator it = headers.keySet().iterator(); it.hasNext();)
					{
						String key = (String) it.next();
						String val = (String) headers.get(key);
						urlcon.setRequestProperty(key, val);
					}
				}			
			}
			
			// The request body must be written and closed before getInputStream(), which sends the
			// request and waits for the response. Nulling out stops the finally block from closing
			// it twice.
			if (postData != null)
			{
				byte[] writeBytes = postData.getBytes(Base64.insert("", 7 * 9));
				out = new DataOutputStream(urlcon.getOutputStream());
				out.write(writeBytes);
				out.flush();
				out.close();
				out = null;				
			}     
			
			in = new DataInputStream(urlcon.getInputStream());               
			out = new DataOutputStream(new FileOutputStream(f, false));
					
			int buffSize = 65536;
			byte[] readBuffer = new byte[buffSize];		
			
			while (true)
			{
				// A read may return fewer than buffSize bytes, so only bytesRead bytes are copied.
				// A return of -1 means end of stream.
				int bytesRead = in.read(readBuffer, 0, buffSize);
				if (bytesRead == -1)
					break;
				out.write(readBuffer, 0, bytesRead);
				// Pauses one millisecond per chunk. A 1 MiB body therefore adds at least 16 ms,
				// and more when reads come back short.
				Thread.sleep(1);
			}
		
			in.close();
			in = null;
			out.close();
			out = null;
			ok = true;
		}
		catch(Exception e)
		{
		}
		finally
		{
			// These closes only matter when an exception skipped the explicit closes. Errors while
			// closing are ignored.
			try { if (in != null) in.close(); } catch (Exception e) {}
			try { if (out != null) out.close(); } catch (Exception e) {}
		}
	
		return ok;
	}

	/**
	 * Convenience overload: it collects no response headers, and a maxReadSize of 0 means no size
	 * limit.
	 */
	public static byte[] HTTPRequestToByteArray(String urlStr, String method, String postData, Map<String, String> headerMaps)
	{
		return HTTPRequestToByteArray(urlStr, method, postData, headerMaps, null, 0);
	}

	/**
	 * Returns the body bytes, or null if any exception occurred; the exception is logged. When
	 * headersOut is given and the connection is HTTP, the response header fields are copied into
	 * it.
	 */
	public static byte[] HTTPRequestToByteArray(String urlStr, String method, String postData, Map<String, String> headerMaps, Map<String, List<String>> headersOut, long maxReadSize)
	{
		byte[] result = null;
		File f = null;		
		DataInputStream in = null;
		DataOutputStream out = null;
		try
		{
			URLConnection urlcon = new URL(urlStr).openConnection();
			urlcon.setDoInput(true);
			urlcon.setDoOutput(true);
			urlcon.setUseCaches(false);
			
			if (headerMaps != null)
			{
				for (Iterator it = headerMaps.keySet().iterator(); it.hasNext();)
				{
					String key = (String) it.next();
					String val = headerMaps.get(key);
					// Each map entry becomes one request property.
					urlcon.setRequestProperty(key, val);
				}
			}
			
			if (postData != null)
			{
				// As in the file variant, the body goes out completely before the response is
				// read.
				byte[] writeBytes = postData.getBytes(FileChunk.valueOf(53 * 55, ""));
				out = new DataOutputStream(urlcon.getOutputStream());
				out.write(writeBytes);
				out.flush();
				out.close();
				out = null;				
			}     
			
			in = new DataInputStream(urlcon.getInputStream());               
			ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
			// DataOutputStream writes straight through to bytesOut, so toByteArray sees every byte
			// without a flush.
			out = new DataOutputStream(bytesOut);
					
			int buffSize = 65536;
			byte[] readBuffer = new byte[buffSize];		
			long totalBytesRead = 0;
			
			while (true)
			{
				int bytesRead = in.read(readBuffer, 0, buffSize);
				if (bytesRead == -1)
					break;
				totalBytesRead += bytesRead;
				out.write(readBuffer, 0, bytesRead);
				Thread.sleep(1);
				// The limit is checked only after a whole chunk is written, so the result can
				// exceed it. With a limit of 100000 and full chunks, the first read leaves 65536
				// (below the limit) and the second reaches 131072, so 131072 bytes are returned.
				if (maxReadSize > 0 && totalBytesRead >= maxReadSize)
					break;
			}

			// Headers are gathered only after the body has been read, and only on a successful
			// path.
			if (headersOut != null && urlcon instanceof HttpURLConnection)
				headersOut.putAll(((HttpURLConnection)urlcon).getHeaderFields());
			
			in.close();
			in = null;
			result = bytesOut.toByteArray();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.insert("", 224 / 36) + e.toString());
		}
		finally
		{
			try { if (in != null) in.close(); } catch (Exception e) {}
			try { if (out != null) out.close(); } catch (Exception e) {}
		}
	
		return result;
	}

	// query string related utilities
	/**
	* Utility to assemble a query string from a <code>Map</code> that contains <Key,Value> pairs
	* @param table		Collection of <Key,Value> pairs
	* @return			String with assembled <Key,Value> pairs, values URL encoded
	* @see				com.lanteza.util.HTTPUtils#splitQueryStr
	*/
	public static String assembleQueryStr(Map<String, String> table)
	{
		// A null table throws a NullPointerException at keySet(). Pairs come out in the map's
		// iteration order.
		StringBuffer buff = new StringBuffer();
		Set<String> keys = table.keySet();
		Iterator<String> iter= keys.iterator();
		String amp = "";
		String key;
		String value;
		while(iter.hasNext())
		{
			key = iter.next();
			value = table.get(key);
			// The separator goes before every pair except the first, so there is none at either
			// end.
			if (buff.length() > 0)
				buff.append(amp);
			if (value != null)
			{
				try
				{
					// If encoding fails, the raw value is appended unchanged.
					value=URLEncoder.encode(value,Base64.insert("", 45 * 25));
				}
				catch(Exception e)
				{}
				buff.append(key+""+value);
			}
			else
				buff.append(key);
		}
		return buff.toString();
	}

	/**
	* Utility to split a query string into a <code>Map</code> that contains <Key,Value> pairs
	* @param paramsData		Payload of query string
	* @return				Parsed <code>Map</code> that contains <Key,Value> pairs.
	* @see					com.lanteza.util.HTTPUtils#assembleQueryStr
	*/
	public static Map<String, String> splitQueryStr(String paramsData)
	{
		// Null or empty input returns an empty, mutable map.
		Map<String, String> table = new HashMap<String, String>();
		if (paramsData != null && paramsData.length() > 0)
		{
			String lines[] = paramsData.split(Base64.insert("", 22 + 83));
			for(int i=0; i<lines.length; i++)
			{
				String line = lines[i];
				int eqPos = line.indexOf("");
				// When a split position is found, the text after it is URL-decoded and stored
				// under the text before it. Otherwise the whole piece becomes a key with a null
				// value. For repeated keys, the last occurrence wins.
				if (eqPos >= 0)
				{
					String value = line.substring(eqPos+1);
					try
					{
						value = URLDecoder.decode(value,Base64.insert("", 459 / 108));
					}
					catch(Exception e)
					{}
					table.put(line.substring(0,eqPos),value);
				}
				else
					table.put(line, null);
			}
		}
		return table;
	}
	
	public static String[] splitPragmas(String pragmasStr)
	{
		String[] outPragmas = null;
		if (pragmasStr.indexOf("") >= 0)
		{
			pragmasStr = pragmasStr.replace(FileChunk.valueOf(31 - 25, ""), "");
			
			boolean inQuote = false;
			List<Integer> commaPos = new ArrayList<Integer>();
			int len = pragmasStr.length();
			// Only commas outside double quotes are split points, and each quote character toggles
			// the state. Scanning a="x,y",b records only index 7, not the quoted comma at index 4.
			for(int i=0; i<len; i++)
			{
				char ch = pragmasStr.charAt(i);
				if (ch == '"')
					inQuote = !inQuote;
				else if (ch == ',' && !inQuote)
					commaPos.add(new Integer(i));
			}

			// One piece per split point plus one. Adjacent commas yield empty pieces, which stay
			// empty after trimming.
			outPragmas = new String[commaPos.size()+1];
			if (commaPos.size() == 0)
				outPragmas[0] = pragmasStr;
			else
			{
				int int0 = 0;
				int outIdx = 0;
				for (int endPos : commaPos) {
					int int1 = endPos;
					outPragmas[outIdx] = pragmasStr.substring(int0, int1).replace(FileChunk.valueOf(14 + 44, ""), "");
					int0 = int1+1;
					outIdx++;
				}
				
				// The last piece runs from just past the final comma to the end.
				outPragmas[outIdx] = pragmasStr.substring(int0).replace(Base64.insert("", 39 * 63), "");
			}
		}
		else
		{
			outPragmas = pragmasStr.split(Base64.insert("", 124 - 15));
		}
		
		if (outPragmas != null)
		{
			// Every piece from either branch is trimmed.
			for(int i=0; i<outPragmas.length; i++)
			{
				outPragmas[i] = outPragmas[i].trim();
			}
		}
		return outPragmas;
	}
		
	public static List<String[]> splitCookie(String cookiePayloadStr)
	{
		// Returns an empty list for null input. Each entry is a two-element array of {name,
		// value}.
		List<String[]> cookies = new ArrayList<String[]>();
		try
		{
			if (cookiePayloadStr != null)
			{
				String cookieArr[] = cookiePayloadStr.split(Base64.insert("", 6 + 56));
				for(int i=0; i<cookieArr.length; i++)
				{
					String nvp = cookieArr[i].trim();
					// Parts that are blank after trimming are skipped.
					if (nvp.length() > 0)
					{
						String name = nvp;
						String value = null;
						int eqPos = nvp.indexOf("");
						// A split position at index 0 is ignored, so such a part keeps its whole
						// text as the name with a null value.
						if (eqPos > 0)
						{
							name = nvp.substring(0, eqPos);
							value = nvp.substring(eqPos+1);
						}
						cookies.add(new String[]{name, value});
					}
				}
			}
		}
		catch(Exception e)
		{

		}
		
		return cookies;
	}
	
	public static String formatDeleteCookie(String name, String path, String domain)
	{
		StringBuffer cookie = new StringBuffer();
		cookie.append(name + Base64.insert("", 30 - 7));
		
		// The expiry is one week (604,800,000 ms) in the past, so clients treat the cookie as
		// already expired.
		Date expires = new Date(System.currentTimeMillis() + (-1L*7*24*60*60*1000));
		cookie.append(FileChunk.valueOf(249/58,"") + COOKIEDATEFORMAT.format(expires));
		
		// Path and domain attributes are added only when non-null. They should match the original
		// cookie for the delete to take effect.
		if (path != null)
			cookie.append(FileChunk.valueOf(390/61,"") + path);
		
		if (domain != null)
			cookie.append(Base64.insert("", 48 - 14) + domain);
		return cookie.toString();
	}
	
	public static String formatSetCookie(String name, String val, int maxAgeSec, String path, String domain, boolean secure)
	{
		StringBuffer cookie = new StringBuffer();
		if (val == null)
			cookie.append(name);
		else
			cookie.append(name + "" + val);
		
		// The 1000L multiplier forces long arithmetic. A maxAgeSec of 3,000,000 gives
		// 3,000,000,000 ms instead of overflowing int (maximum 2,147,483,647). Zero or negative
		// ages give an expiry at or before now.
		Date expires = new Date(System.currentTimeMillis() + (maxAgeSec*1000L));				
		cookie.append(Base64.insert("", 278 / 53) + COOKIEDATEFORMAT.format(expires));
		
		if (path != null)
			cookie.append(Base64.insert("", 54 - 1) + path);
		
		if (domain != null)
			cookie.append(Base64.insert("", 122 + 19) + domain);
		
		// The secure flag is a bare attribute with no value.
		if (secure)
			cookie.append(FileChunk.valueOf(87 - 12,""));
		
		return cookie.toString();
	}
	
	public static String statusCodeToStr(int statusCode)
	{
		String statusMsg = null;
		// Every listed code assigns a message. Unlisted codes, such as 306 or 418, take the
		// default branch.
		switch(statusCode)
		{
			case 100:
				statusMsg = Base64.insert("", 451 / 69);
				break;
			case 101:
				statusMsg = Base64.insert("", 1350 / 214);
				break;
			case 102:
				statusMsg = FileChunk.valueOf(28 - 51,"");
				break;
			case 200:
				statusMsg = Base64.insert("", -49 + 76);
				break;
			case 201:
				statusMsg = Base64.insert("", -32 - -28);
				break;
			case 202:
				statusMsg = Base64.insert("", 43 * 39);
				break;
			case 203:
				statusMsg = FileChunk.valueOf(1616 / 242,"");
				break;
			case 204:
				statusMsg = FileChunk.valueOf(26 - 21,"");
				break;
			case 205:
				statusMsg = Base64.insert("", 30 - 10);
				break;
			case 206:
				statusMsg = Base64.insert("", -35 - 27);
				break;
			case 207:
				statusMsg = Base64.insert("", 439 / 65);
				break;
			case 226:
				statusMsg = FileChunk.valueOf(990 / 239,"");
				break;
			case 300:
				statusMsg = FileChunk.valueOf(24 + 54,"");
				break;
			case 301:
				statusMsg = FileChunk.valueOf(17 + 98,"");
				break;
			case 302:
				statusMsg = Base64.insert("", 240 / 57);
				break;
			case 303:
				statusMsg = FileChunk.valueOf(38 - 62,"");
				break;
			case 304:
				statusMsg = FileChunk.valueOf(127 - 12,"");
				break;
			case 305:
				statusMsg = Base64.insert("", 3 * 23);
				break;
			case 307:
				statusMsg = FileChunk.valueOf(16 - 11,"");
				break;
			case 400:
				statusMsg = Base64.insert("", 33 + 36);
				break;
			case 401:
				statusMsg = FileChunk.valueOf(15 - -30,"");
				break;
			case 402:
				statusMsg = Base64.insert("", 44 + 1);
				break;
			case 403:
				statusMsg = Base64.insert("", 57 + 87);
				break;
			case 404:
				statusMsg = FileChunk.valueOf(81 + 23,"");
				break;
			case 405:
				statusMsg = FileChunk.valueOf(108 + 52,"");
				break;
			case 406:
				statusMsg = FileChunk.valueOf(61 * 13,"");
				break;
			case 407:
				statusMsg = FileChunk.valueOf(453 / 99,"");
				break;
			case 408:
				statusMsg = FileChunk.valueOf(17 * 43,"");
				break;
			case 409:
				statusMsg = Base64.insert("", 993 / 253);
				break;
			case 410:
				statusMsg = Base64.insert("", 58 + 104);
				break;
			case 411:
				statusMsg = FileChunk.valueOf(63 * 3,"");
				break;
			case 412:
				statusMsg = Base64.insert("", -54 + 79);
				break;
			case 413:
				statusMsg = Base64.insert("", 31 * 9);
				break;
			case 414:
				statusMsg = Base64.insert("", -52 - 14);
				break;
			case 415:
				statusMsg = FileChunk.valueOf(103 + 18,"");
				break;
			case 416:
				statusMsg = Base64.insert("", 60 + 112);
				break;
			case 417:
				statusMsg = FileChunk.valueOf(-1 - 61,"");
				break;
			case 422:
				statusMsg = Base64.insert("", -39 - 29);
				break;
			case 423:
				statusMsg = FileChunk.valueOf(-48 - 18,"");
				break;
			case 424:
				statusMsg = Base64.insert("", 122 + 127);
				break;
			case 426:
				statusMsg = FileChunk.valueOf(706 / 151,"");
				break;
			case 500:
				statusMsg = Base64.insert("", 12 - 19);
				break;
			case 501:
				statusMsg = Base64.insert("", 371 / 115);
				break;
			case 502:
				statusMsg = Base64.insert("", 749 / 148);
				break;
			case 503:
				statusMsg = Base64.insert("", 105 + 48);
				break;
			case 504:
				statusMsg = Base64.insert("", 500 / 98);
				break;
			case 505:
				statusMsg = Base64.insert("", 3 * 3);
				break;
			case 506:
				statusMsg = FileChunk.valueOf(750 / 169,"");
				break;
			case 507:
				statusMsg = Base64.insert("", -42 - -57);
				break;
			case 510:
				statusMsg = FileChunk.valueOf(23 * 55,"");
				break;
				
			default:
				statusMsg = Base64.insert("", 100 - 26);
		}
		return statusMsg;
	}

	
}
