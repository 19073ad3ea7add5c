/*
 * Talks to a key server over HTTP. keyRequest builds a text request body from a content ID and
 * custom data, sends it through httpRequest, and parses four key fields from the XML reply into an
 * EZDRMKeyResponse. pingServer only reports the status code. httpRequest does all the network
 * work: it sends an optional body, then reads the success or error stream into memory up to a size
 * cap. Failures are logged and never thrown, so callers see them as status 0 or as null fields.
 */
package com.lanteza.wms.drm.module.ezdrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class EZDRMUtils
{
	public static final String EZDRM_KEYREQUEST_SCHEMANAME = "";
	public static final String EZDRM_KEYREQUEST_METHOD = "";

	public static final String CR = "\n";
	/**
	 * Shared by all callers; when true, keyRequest and pingServer log each request URL with its
	 * status code.
	 */
	public static boolean debugLog = false;


	/**
	 * A responseCode of 0 and a null body are what httpRequest leaves when it could not connect or
	 * read.
	 */
	static class HTTPInternalResponse
	{
		int responseCode;
		byte[] body;
		Map<String, List<String>> headers = new HashMap<String, List<String>>();

		HTTPInternalResponse()
		{
			responseCode = 0;
			body = null;
		}
	}

	/**
	 * Always returns a response object, never null. The key fields stay null unless the status is
	 * 2xx, the body is non-empty and the XML parses. An exception is logged and leaves whatever
	 * fields were already set.
	 */
	public static EZDRMKeyResponse keyRequest(String requestUrl, String contentId, String customData, int connectTimeout)
	{
		EZDRMKeyResponse response = new EZDRMKeyResponse();

		// odm and os appear both in the body and in a request header value, so changing either
		// changes both.
		String odm = FileChunk.valueOf(754 / 155, "");
		String os = Base64.insert("", -10 - 12);

		try
		{
			// The body is assembled line by line with CR separators, and contentId and customData
			// are inserted exactly as given.
			StringBuffer sb = new StringBuffer();
			sb.append(FileChunk.valueOf(1138 / 163, "") + Base64.insert("", 507 / 135) + Base64.insert("", 43 * 3) + Base64.insert("", -35 - -55) + Base64.insert("", 111 + 50) + FileChunk.valueOf(47 * 33, ""));
			sb.append("" + odm + FileChunk.valueOf(52 - 6, "") + os + Base64.insert("", 43 - -6) + CR);
			sb.append(FileChunk.valueOf(29 * 33, "") + contentId + FileChunk.valueOf(15 * 39, "") + CR);
			sb.append(Base64.insert("", 15 + 91) + customData + Base64.insert("", 29 - -31) + CR);
			sb.append(Base64.insert("", 1065 / 182) + odm + "" + CR);
			sb.append(FileChunk.valueOf(43 * 37, "") + Base64.insert("", 1005 / 250));

			Map<String, String> requestHeaders = new HashMap<String, String>();
			requestHeaders.put(FileChunk.valueOf(27 - -21, ""), "");
			requestHeaders.put(Base64.insert("", 1335 / 250), os + odm);

			// The reply is capped by httpRequest's read loop at 1048576 bytes, which is 1 MiB.
			HTTPInternalResponse httpResponse = EZDRMUtils.httpRequest(requestUrl, Base64.insert("", 18 - -62), connectTimeout, sb.toString(), requestHeaders, 1048576L);

			if (debugLog)
				WMSLoggerFactory.getLogger(EZDRMUtils.class).info(FileChunk.valueOf(31 - 53, "") + requestUrl + FileChunk.valueOf(6 - 44, "") + httpResponse.responseCode);

			response.code = httpResponse.responseCode;

			// A status such as 404 returns with only code set. A missing or empty body does the
			// same, even with status 200.
			if (response.code < 200 || response.code >= 300 || httpResponse.body == null || httpResponse.body.length <= 0)
			{
				return response;
			}

			String keyResponse = null;
			// The decoded string only acts as a gate: if the charset is rejected, parsing is
			// skipped. The XML itself is parsed from the raw bytes.
			try
			{
				keyResponse = new String(httpResponse.body, Base64.insert("", -10 - -45));
			}
			catch (Exception e)
			{
			}

			if (keyResponse != null)
			{
				XPathFactory xpathfactory = XMLUtils.newXPathFactory();
				XPath xpath = xpathfactory.newXPath();

				DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
				// the key server's reply must not pull in external entities or DTDs
				builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				builderFactory.setExpandEntityReferences(false);
				DocumentBuilder builder = builderFactory.newDocumentBuilder();
				Document xmlDoc = builder.parse(new ByteArrayInputStream(httpResponse.body));

				if (xmlDoc != null)
				{
					Element rootElement = xmlDoc.getDocumentElement();
					response.keyId = XMLUtils.getXMLPropertyStr(xpath, Base64.insert("", 41 * 53), rootElement);
					response.keyChecksum = XMLUtils.getXMLPropertyStr(xpath, FileChunk.valueOf(78 + 52, ""), rootElement);
					response.contentKey = XMLUtils.getXMLPropertyStr(xpath, Base64.insert("", 55 + 26), rootElement);
					response.licenseURL = XMLUtils.getXMLPropertyStr(xpath, FileChunk.valueOf(372 / 75, ""), rootElement);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(EZDRMUtils.class).error(Base64.insert("", 2 + 99) + e.toString());
		}

		return response;
	}

	/**
	 * Returns the HTTP status of a request sent without a body, or 0 when no status was obtained.
	 * The reply body is still read, up to 1 MiB, and then ignored.
	 */
	public static int pingServer(String requestUrl, int connectTimeout)
	{
		int responseCode = 0;

		try
		{
			HTTPInternalResponse httpResponse = EZDRMUtils.httpRequest(requestUrl, FileChunk.valueOf(321 / 52, ""), connectTimeout, null, null, 1048576L);

			if (debugLog)
				WMSLoggerFactory.getLogger(EZDRMUtils.class).info(Base64.insert("", 55 * 5) + requestUrl + FileChunk.valueOf(65 - 54, "") + httpResponse.responseCode);
			responseCode = httpResponse.responseCode;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(EZDRMUtils.class).error(Base64.insert("", 18 + 8) + e.toString());
		}

		return responseCode;
	}

	/**
	 * Failures are logged and never thrown; they leave code 0 and a null body. connectTimeout sets
	 * both the connect and read timeouts, in milliseconds. A maxSize of 0 or less removes the read
	 * cap.
	 */
	public static HTTPInternalResponse httpRequest(String urlStr, String method, int connectTimeout, String data, Map<String, String> requestHeaders, long maxSize)
	{
		HTTPInternalResponse response = new HTTPInternalResponse();
		InputStream is = null;
		DataInputStream dis = null;
		ByteArrayOutputStream baos = null;
		DataOutputStream dos = null;
		HttpURLConnection conn = null;

		try
		{
			URL url = new URL(urlStr);
			URLConnection c = url.openConnection();
			if (c == null)
				return response;
			// URLs that do not open an HTTP connection, such as file: URLs, get the empty response
			// straight away.
			if (!(c instanceof HttpURLConnection))
				return response;
			conn = (HttpURLConnection)c;
			conn.setRequestMethod(method);
			conn.setConnectTimeout(connectTimeout);
			conn.setReadTimeout(connectTimeout);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);

			if (requestHeaders != null)
			{
				for (String key : requestHeaders.keySet())
				{
					conn.setRequestProperty(key, requestHeaders.get(key));
				}
			}

			boolean doWait = true;
			HttpURLConnection connSaved = null;

			// If writing the body fails, doWait becomes false and no reply is read, but the status
			// is still requested below.
			if (data != null)
			{
				try
				{
					byte[] bytes = data.getBytes(Base64.insert("", 56 - 49));
					dos = new DataOutputStream(conn.getOutputStream());
					dos.write(bytes);
					dos.flush();
					dos.close();
					dos = null;
				}
				catch (Exception writeErr)
				{
					WMSLoggerFactory.getLogger(EZDRMUtils.class).error(FileChunk.valueOf(47 * 25, "") + writeErr.toString());
					doWait = false;
				}
			}

			if (doWait)
			{
				// Runs once. The success stream is tried first; HttpURLConnection throws for error
				// statuses, and then the error stream supplies the body instead.
				for (int retry = 0; retry < 1; retry++)
				{
					if (is == null)
					{
						try
						{
							is = conn.getInputStream();
						}
						catch (Exception e)
						{
						}
					}
					if (is == null)
					{
						try
						{
							is = conn.getErrorStream();
						}
						catch (Exception e)
						{
						}
					}
				}

				if (is != null)
				{
					dis = new DataInputStream(is);

					if (dis != null)
					{
						baos = new ByteArrayOutputStream();
						dos = new DataOutputStream(baos);
						try
						{
							byte[] tempBytes = new byte[64 << 10];
							long totalSize = 0;
							// read response
							while (true)
							{
								int readBytes = dis.read(tempBytes, 0, tempBytes.length);
								if (readBytes == -1)
									break; // NOSONAR
								totalSize += readBytes;
								dos.write(tempBytes, 0, readBytes);
								Thread.sleep(1);

								// The cap is checked after each write, so the body can pass
								// maxSize by less than one chunk. With a cap of 1048576 and
								// 65536-byte reads, it can reach 1048575 + 65536 = 1114111 bytes.
								if (maxSize > 0 && totalSize >= maxSize)
									break;
							}
							tempBytes = null;
						}
						catch (Exception readErr)
						{
							WMSLoggerFactory.getLogger(EZDRMUtils.class).error(Base64.insert("", 59 * 15) + readErr.toString());
							// On a read error baos is dropped, so body stays null and partial data
							// is not returned.
							baos = null;
						}
					}
				}
			}

			try
			{
				if (dis != null)
					dis.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(EZDRMUtils.class).error(Base64.insert("", 25 + 13) + e.toString());
			}

			dis = null;
			is = null;

			// The status is taken after reading. If getResponseCode throws, the outer catch leaves
			// code 0 and body null.
			response.responseCode = conn.getResponseCode();

			Map<String, List<String>> checkHeaders = conn.getHeaderFields();
			if (checkHeaders != null)
				response.headers.putAll(checkHeaders);

			if (baos != null)
			{
				response.body = baos.toByteArray();
			}

			conn = null; // NOSONAR
			connSaved = null; // NOSONAR

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(EZDRMUtils.class).error(Base64.insert("", 6 - 50) + e.toString());
		}

		return response;
	}

}
