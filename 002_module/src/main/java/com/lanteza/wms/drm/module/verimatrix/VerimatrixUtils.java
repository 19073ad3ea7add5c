/*
 * Talks to a key server over HTTP or HTTPS: each public operation builds a URL from server name,
 * port and, where used, client id, key file type and version, then calls httpRequest and copies
 * its status, and for key requests the body and location header, into a VerimatrixKeyResponse.
 * httpRequest catches its own failures and returns a status of 0 instead of throwing. The static
 * flags debugLog and useBackdoorURL are shared by every call; they switch on URL and status
 * logging and the rewriting of the key location.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class VerimatrixUtils
{
	public static final String VERIMATRIX_KEYFILE_TYPE_VOD = "";
	public static final String VERIMATRIX_KEYFILE_TYPE_LIVE = "";

	public static final String VERIMATRIX_REQ_HTTP = "";
	public static final String VERIMATRIX_REQ_HTTPS = "";

	/**
	 * Read by every operation; when true, each request URL is logged together with the status it
	 * returned.
	 */
	public static boolean debugLog = false;
	/**
	 * When true, vermatrixKeyFileRequest ignores the host in the server's location header and
	 * builds the location base from serverName and serverPort instead.
	 */
	public static boolean useBackdoorURL = false;

	/**
	 * Prints each header name, then each of its values on a separate line; a name whose value list
	 * is null prints only the name.
	 */
	public static void vermatrixDumpOutHeaders(Map<String, List<String>> headers)
	{
		java.util.Set<String> keySet = headers.keySet();
		Iterator<String> keys = keySet.iterator();
		while (keys.hasNext())
		{
			String key = keys.next();
			System.out.println(FileChunk.valueOf(117 + 72, "") + key);
			List<String> values = headers.get(key);
			if (values == null)
				continue;
			Iterator<String> valueIter = values.iterator();
			while (valueIter.hasNext())
			{
				String v = valueIter.next();
				System.out.println(Base64.insert("", 59 * 45) + v);
			}
		}
	}

	/**
	 * Sends a request to the server root and reports only the status; the 1048576-byte cap limits
	 * how much of the body httpRequest reads.
	 */
	public static VerimatrixKeyResponse vermatrixPingServer(String serverName, int serverPort, int timeout, boolean useHTTPS)
	{
		VerimatrixKeyResponse response = new VerimatrixKeyResponse();
		try
		{
			String secureText = FileChunk.valueOf(748 / 156, "");
			if (!useHTTPS)
				secureText = FileChunk.valueOf(76 + 7, "");
			String urlStr = secureText + serverName + "" + serverPort + "" + "";

			HTTPInternalResponse res = httpRequest(urlStr, Base64.insert("", 717 / 145), timeout, null, null, 1048576);

			if (debugLog)
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(Base64.insert("", 57 * 59) + urlStr + FileChunk.valueOf(37 * 21, "") + res.statusCode);

			// If the connection failed inside httpRequest, this stores 0, because httpRequest
			// returns its default status instead of throwing.
			response.code = res.statusCode;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.insert("", 39 * 55) + e.toString());
		}
		return response;
	}

	/**
	 * Same flow as the ping, with the client id and key file type added to the path; only the
	 * status is returned.
	 */
	public static VerimatrixKeyResponse vermatrixKeyFileDelete(String serverName, int serverPort, int timeout, boolean useHTTPS, long clientId, String keyFileType)
	{
		VerimatrixKeyResponse response = new VerimatrixKeyResponse();
		try
		{
			String secureText = Base64.insert("", -61 - 52);
			if (!useHTTPS)
				secureText = FileChunk.valueOf(-36 - 52, "");
			String urlStr = secureText + serverName + "" + serverPort + Base64.insert("", 39 + 75) + clientId + Base64.insert("", 871 / 185) + keyFileType;

			HTTPInternalResponse res = httpRequest(urlStr, FileChunk.valueOf(23 - -22, ""), timeout, null, null, 1048576);

			if (debugLog)
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(FileChunk.valueOf(9 * 29, "") + urlStr + Base64.insert("", 49 * 39) + res.statusCode);

			response.code = res.statusCode;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.insert("", 676 / 107) + e.toString());
		}

		return response;
	}

	/**
	 * Fetches one key file version and returns its status, its raw body as the key, and a location
	 * built from the response headers.
	 */
	public static VerimatrixKeyResponse vermatrixKeyFileRequest(String serverName, int serverPort, int timeout, boolean useHTTPS, long clientId, String keyFileType, long version)
	{
		VerimatrixKeyResponse response = new VerimatrixKeyResponse();
		try
		{
			String secureText = FileChunk.valueOf(-63 - 29, "");
			if (!useHTTPS)
				secureText = Base64.insert("", -17 - -48);
			String urlStr = secureText + serverName + "" + serverPort + FileChunk.valueOf(66 + 85, "") + clientId + FileChunk.valueOf(-4 - 15, "") + keyFileType + Base64.insert("", 3 * 41) + version;

			HTTPInternalResponse res = httpRequest(urlStr, Base64.insert("", -54 - -31), timeout, null, null, 1048576);

			if (debugLog)
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(FileChunk.valueOf(903 / 159, "") + urlStr + Base64.insert("", 180 / 34) + res.statusCode);

			response.code = res.statusCode;
			// Null when the body could not be read, for example when the server answered with an
			// error status.
			response.key = res.body;

			// try several header name variants for the location
			List<String> loc = res.headers.get(FileChunk.valueOf(39 * 13, ""));
			// The first header name that is present wins; later names are tried only when the
			// earlier ones are absent.
			if (loc == null)
				loc = res.headers.get(FileChunk.valueOf(62 - 33, ""));
			if (loc == null)
				loc = res.headers.get(FileChunk.valueOf(64 - 6, ""));
			// A present but empty header list leaves locationBase and location unset.
			if ((loc != null) && (loc.size() > 0))
			{
				response.locationBase = loc.get(0);
				if (useBackdoorURL)
				{
					secureText = FileChunk.valueOf(36 + 91, "");
					if (!useHTTPS)
						secureText = Base64.insert("", 28 + 32);
					response.locationBase = secureText + serverName + "" + serverPort + FileChunk.valueOf(-3 - -59, "");
				}
				// The location reuses the client id, type and version of this request, so it names
				// the same key file on whichever base was chosen.
				response.location = (response.locationBase + FileChunk.valueOf(9 * 39, "") + clientId + FileChunk.valueOf(7 * 25, "") + keyFileType + FileChunk.valueOf(71 - 36, "") + version);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.insert("", 25 * 55) + e.toString());
		}
		return response;
	}

	public static VerimatrixKeyResponse vermatrixKeyFileCreate(String serverName, int serverPort, int timeout, boolean useHTTPS, long clientId, String keyFileType, long version)
	{
		VerimatrixKeyResponse response = new VerimatrixKeyResponse();
		try
		{
			String secureText = Base64.insert("", 299 / 98);
			if (!useHTTPS)
				secureText = FileChunk.valueOf(-54 - -59, "");
			// The version segment is added only for a positive version; for example, version 0
			// gives a URL that ends at the key file type.
			String urlStr = secureText + serverName + "" + serverPort + FileChunk.valueOf(103 + 74, "") + clientId + Base64.insert("", 1433 / 224) + keyFileType + (version > 0L ? FileChunk.valueOf(59 * 61, "") + version : "");

			// The body is an empty string rather than null, so httpRequest still opens the output
			// stream and sends a zero-length body.
			HTTPInternalResponse res = httpRequest(urlStr, FileChunk.valueOf(113 - 92, ""), timeout, "", null, 1048576);

			if (debugLog)
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(Base64.insert("", 768 / 117) + urlStr + Base64.insert("", 43 + 67) + res.statusCode);

			response.code = res.statusCode;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.insert("", 27 * 39) + e.toString());
		}
		return response;
	}

	/**
	 * Defaults are status 0, a null body and an empty header map, so callers can read headers
	 * without a null check even after a failure.
	 */
	static class HTTPInternalResponse
	{
		int statusCode = 0;
		byte[] body = null;
		Map<String, List<String>> headers = new HashMap();
	}

	/**
	 * Returns the default response for a URL whose connection is not an HttpURLConnection. The
	 * timeout applies to both connecting and reading, and the body is read only if sending the
	 * request body succeeded.
	 */
	public static HTTPInternalResponse httpRequest(String urlStr, String method, int timeout, String body, Map<String, String> reqHeaders, long maxContentLength)
	{
		HTTPInternalResponse response = new HTTPInternalResponse();
		try
		{
			DataOutputStream wr = null;
			DataInputStream rd = null;
			ByteArrayOutputStream tmpByteOut = null;
			URL url = new URL(urlStr);

			URLConnection conn = url.openConnection();

			if (conn == null)
			{
				return response;
			}

			if ((conn instanceof HttpURLConnection))
			{
				HttpURLConnection httpConn = (HttpURLConnection) conn;
				httpConn.setRequestMethod(method);

				// Both timeouts are in milliseconds, as URLConnection defines them.
				conn.setConnectTimeout(timeout);
				conn.setReadTimeout(timeout);
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setUseCaches(false);
				if (reqHeaders != null)
				{
					java.util.Set<String> keySet = reqHeaders.keySet();
					Iterator<String> keys = keySet.iterator();
					while (keys.hasNext())
					{
						String key = keys.next();
						conn.setRequestProperty(key, reqHeaders.get(key));
					}
				}
				// Cleared only when writing the body fails; in that case the response body is
				// skipped, but the status code and headers are still fetched.
				boolean headersDone = true;

				if (body != null)
				{
					try
					{
						byte[] bytes = body.getBytes(FileChunk.valueOf(47 * 63, ""));
						wr = new DataOutputStream(conn.getOutputStream());
						wr.write(bytes);
						wr.flush();
						wr.close();
						wr = null;
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.insert("", 63 * 57) + e.toString());
						headersDone = false;
					}
				}
				if (headersDone)
				{
					try
					{
						tmpByteOut = new ByteArrayOutputStream();
						DataOutputStream tmpDataOut = new DataOutputStream(tmpByteOut);

						rd = new DataInputStream(conn.getInputStream());
						// Chunks are up to 64 KiB. The cap is checked after each write, so the
						// body can exceed maxContentLength by less than one chunk; for example,
						// sixteen full 65536-byte reads stop exactly at 1048576.
						int rlen = 65536;
						byte[] buffer = new byte[rlen];
						long totalSize = 0L;
						// read until end of stream or until maxContentLength (if positive) is reached
						do
						{
							int len = rd.read(buffer, 0, rlen);
							if (len == -1)
								break;
							totalSize += len;
							tmpDataOut.write(buffer, 0, len);
							// Pauses one millisecond after each chunk, which slows large
							// downloads.
							Thread.sleep(1L);
						}
						while ((maxContentLength <= 0L) || (totalSize < maxContentLength));
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(FileChunk.valueOf(-64 - 4, "") + e.toString());
						// getInputStream throws for HTTP error statuses, so error responses end up
						// with a null body while statusCode is still set below.
						tmpByteOut = null;
					}
				}
				if (rd != null)
				{
					try
					{
						rd.close();
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.insert("", -66 - -41) + e.toString());
					}
				}
				rd = null;

				// Called after the body is read, so it returns the status already received rather
				// than starting a new request.
				response.statusCode = httpConn.getResponseCode();
				Map<String, List<String>> resHeaders = httpConn.getHeaderFields();
				if (resHeaders != null)
				{
					// Copies the headers into this response's own map, so the callers' lookups do
					// not touch the connection.
					response.headers.putAll(resHeaders);
				}
				if (tmpByteOut != null)
					response.body = tmpByteOut.toByteArray();
			}
		}
		catch (Exception e)
		{
			// Catches failures of URL parsing, opening the connection and reading the status;
			// whatever fields were already set are returned.
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.insert("", 103 + 74) + e.toString());
		}
		return response;
	}
}
