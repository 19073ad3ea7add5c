/*
 * Runs a periodic licence check against remote hosts over HTTP and enforces its outcome on the
 * running server. A check goes through three request exchanges per host (a nonce and realm
 * handshake, a key negotiation and a serial validation), then uploads a report of system and usage
 * data. If no host can be reached, the report is stored RC4-encrypted in a local file and resent
 * on a later successful check. Results are returned as small integer codes. cs drives the first
 * check and, on success, sets lastCheckTime; that enables pg to start background re-checks on an
 * MR thread at checkInterval. Several paths compare derived byte buffers or configuration markers
 * and call System.exit when they do not match.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RC4;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang.time.FastDateFormat;

public class SubCL
{
	/**
	 * Connect timeout in milliseconds applied to every request opened by sendRequest; 8000 means 8
	 * seconds.
	 */
	private int connectTimeout = 8000;
	/**
	 * The next three fields are filled by collectSystemInfo and copied into each new SubSes before
	 * a host is contacted.
	 */
	private String wowzaProVersion = null;
	private String macAddress = null;
	private String serialNumber = null;
	/**
	 * Both GUIDs are read from the Server singleton in collectSystemInfo and written into every
	 * report built by buildReport.
	 */
	private String serverGUID = null;
	private String sessionGUID = null;
	/**
	 * The value -1 means no successful check has finished yet, and while it holds pg does nothing;
	 * cs sets it on result 0 and pg moves it forward each time it starts a thread.
	 */
	private long lastCheckTime = -1;
	/**
	 * True while an MR thread is running, so pg cannot start a second one; reads and writes are
	 * synchronized on this instance.
	 */
	private boolean checking = false;
	/**
	 * Incremented once per report in buildReport, so each report carries the number of reports
	 * built before it.
	 */
	private int runCount = 0;
	/**
	 * Re-check period in milliseconds, one hour by default (1000 * 60 * 60 = 3,600,000); cs may
	 * replace it with a whole number of hours taken from the configuration.
	 */
	private int checkInterval = 1000 * 60 * 60;

	/**
	 * Mutable holder that checkHost fills so runLicenseCheck can read the stage at which a host
	 * attempt stopped, as well as the returned result code.
	 */
	class CSIResults
	{
		/**
		 * 0 when all exchanges succeeded or an exception came before a stage was set; 1 to 4 name
		 * the step that failed.
		 */
		int stage = 0;
	}

	/**
	 * HTTP proxy used by sendRequest when the constructor finds a host property; null means a
	 * direct connection.
	 */
	private Proxy proxy = null;
	private String proxyUser = null;
	private String proxyPassword = null;
	
	/**
	 * Reads the optional proxy settings from the server properties; with no host property no proxy
	 * is made, and the port defaults to 8080.
	 */
	public SubCL()
	{
		// Any failure here, including a missing Server instance or a bad port, is swallowed and
		// leaves the proxy fields at their defaults.
		try
		{
			IServer server = Server.getInstance();
			if (server != null)
			{
				String proxyHost = server.getProperties().getPropertyStr(FileChunk.valueOf(304 / 60, ""), null);
				if (proxyHost != null)
				{
					int proxyPort = server.getProperties().getPropertyInt(FileChunk.valueOf(914 / 153, ""), 8080);
					proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
				}
				// The user and password are read even when no proxy host is set, but sendRequest
				// uses them only when a proxy exists.
				proxyUser = server.getProperties().getPropertyStr(FileChunk.valueOf(17 * 57, ""), proxyUser);
				proxyPassword = server.getProperties().getPropertyStr(Base64.insert("", 11 * 59), proxyPassword);
			}
		}
		catch (Exception e)
		{
		}
	}
	
	public int gct()
	{
		return connectTimeout;
	}

	public void sct(int connectTimeout)
	{
		this.connectTimeout = connectTimeout;
	}

	/**
	 * Builds the single header value that carries the request parameters: key and value pairs
	 * joined by a separator, with a second separator between pairs. Pair order follows HashMap
	 * iteration, so it is not the insertion order and may differ between runs.
	 */
	private final String joinParams(Map<String, String> params)
	{
		Iterator<String> fi = params.keySet().iterator();
		StringBuffer paramsb = new StringBuffer();
		while (fi.hasNext())
		{
			String key = fi.next();
			String value = params.get(key);
			// The separator goes only between pairs, so one entry gives "key<sep>value" with no
			// leading separator.
			if (paramsb.length() > 0)
				paramsb.append(Base64.insert("", 1045 / 191));
			paramsb.append(key + Base64.insert("", 39 * 9) + value + "");
		}
		return paramsb.toString();
	}

	/**
	 * Opens one HTTP connection, sends the headers and the optional body, and returns the whole
	 * response body as bytes; any I/O failure propagates to the caller, where each exchange turns
	 * it into result 4. Response headers are copied into responseFields when a map is given.
	 */
	private final byte[] sendRequest(String urlStr, String method, byte[] data, Map<String, String> headerFields, Map<String, List<String>> responseFields) throws Exception
	{
		HttpURLConnection urlc = null;
		DataInputStream dis = null;
		DataOutputStream dos = null;

		URL url = new URL(urlStr);
		if (proxy != null)
		{
			urlc =  (HttpURLConnection) url.openConnection(proxy);
			// Credentials are sent only through a proxy and only when both user and password were
			// configured.
			if ((proxyUser != null) & (proxyPassword != null))
				urlc.setRequestProperty(FileChunk.valueOf(-33 - -5, ""), Base64.insert("", 86 + 123) + Base64.encodeBytes(new String(proxyUser + "" + proxyPassword).getBytes()));
		}
		else
			urlc = (HttpURLConnection) url.openConnection();
		// The timeout covers connecting only; no read timeout is set, so a stalled response can
		// block the calling thread.
		urlc.setConnectTimeout(gct());

		// A null method leaves HttpURLConnection's default; sendLogEntry is the only caller that
		// passes a method.
		if (method != null)
			urlc.setRequestMethod(method);

		urlc.setDoInput(true);
		urlc.setDoOutput(true);
		urlc.setUseCaches(false);
		urlc.setRequestProperty(Base64.insert("", 341 / 61), "");
		if (data != null)
			urlc.setRequestProperty(FileChunk.valueOf(2 - 43, ""), data.length + "");

		if (headerFields != null)
		{
			Iterator<String> i = headerFields.keySet().iterator();
			while (i.hasNext())
			{
				String fieldName = i.next();
				String value = headerFields.get(fieldName);
				urlc.setRequestProperty(fieldName, value);
			}
		}
		// The body is written before getInputStream, because HttpURLConnection sends the request
		// when the response is first read.
		if (data != null)
		{
			OutputStream os = urlc.getOutputStream();
			os.write(data);
			os.flush();
		}

		dis = new DataInputStream(urlc.getInputStream());
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		dos = new DataOutputStream(baos);
		int bufLen = 65536;
		byte[] b = new byte[bufLen];
		// Copies the response in 64 KiB reads until end of stream; the 1 ms sleep after each chunk
		// slows large transfers slightly.
		for (;;)
		{
			int bytesRead = dis.read(b, 0, bufLen);
			if (bytesRead == -1)
				break;
			dos.write(b, 0, bytesRead);
			Thread.sleep(1);
		}

		// Headers are copied only after the body has been read in full, and before the stream is
		// closed.
		if (responseFields != null)
			responseFields.putAll(urlc.getHeaderFields());

		dis.close();
		return baos.toByteArray();
	}

	/**
	 * First exchange: sends a client nonce and a fixed realm and expects the server to prove
	 * itself. Returns 0 on success, 2 when the server's authorization, nonce or realm is missing
	 * or wrong, 4 when the request fails, 5 when the status header has the wrong value, and 1 when
	 * anything throws.
	 */
	@SuppressWarnings("rawtypes")
	private final int checkStageOne(String urlStr, SubSes clmm)
	{
		int result = 1;
		try
		{
			Map<String, String> headerFields;
			Map<String, String> paramFields;
			headerFields = new HashMap<String, String>();
			Map<String, List<String>> responseFields = new HashMap<String, List<String>>();
			paramFields = new HashMap<String, String>();
			paramFields.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			paramFields.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(22)));
			// The session creates the client nonce, and the server's reply is checked against it
			// in authorize.
			paramFields.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(14)), clmm.generateNonce());
			paramFields.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(16)), RTMPRequestAdapter.fN(ModuleConnect.getNS(26)));
			headerFields.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), joinParams(paramFields));
			// Cookies held by the session are sent back on each exchange, which links the three
			// exchanges on one SubSes.
			headerFields.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), clmm.getCookieValues());

			try
			{
				sendRequest(urlStr, null, null, headerFields, responseFields);
			}
			catch (Exception e)
			{
				return 4;
			}

			// processHeaders turns the raw header lists into single values and may update session
			// state such as cookies and the last header date.
			Map respHeaders = clmm.processHeaders(responseFields);

			// A missing status header gives null here, which throws; the outer catch then leaves
			// result at 1.
			if (!((String) respHeaders.get(Base64.insert("", 57 - 35))).equals(FileChunk.valueOf(-52 - 34, "")))
			{
				result = 5;
			}
			else
			{
				String s = (String) respHeaders.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(15)));
				if (s == null)
				{
					result = 2;
				}
				else if (!clmm.authorize(s, RTMPRequestAdapter.fN(ModuleConnect.getNS(26))))
				{
					result = 2;
				}
				else
				{
					s = (String) respHeaders.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(14)));
					// The server nonce is stored before the null check, so a missing nonce also
					// clears any earlier value in the session.
					clmm.setServerNonce(s);
					if (s == null)
					{
						result = 2;
					}
					else
					{
						s = (String) respHeaders.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(16)));
						// The realm stored here and the nonce above are what negotiateKey needs to
						// build its authorization response.
						clmm.setServerRealm(s);
						if (s == null)
							result = 2;
						else
							result = 0;
					}
				}
			}
		}
		catch (Exception e)
		{
		}
		return result;
	}

	/**
	 * Second exchange: sends this side's key material and derives the session encryption key from
	 * the server's reply. Returns 0 on success, 6 when no reply key is present or the derived key
	 * is null, 4 on request failure, 5 on a wrong status, and 1 on any exception.
	 */
	@SuppressWarnings("rawtypes")
	private final int negotiateKey(String urlStr, SubSes clmm)
	{
		int result = 1;

		try
		{
			Map<String, String> headerFields;
			Map<String, String> paramFields;
			headerFields = new HashMap<String, String>();
			Map<String, List<String>> responseFields = new HashMap<String, List<String>>();
			paramFields = new HashMap<String, String>();
			paramFields.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			paramFields.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(23)));

			String serverNonce = clmm.getServerNonce();
			String serverRealm = null;
			String authResponse = null;

			// The authorization response is added only when both the nonce and the realm from
			// checkStageOne are present; otherwise the request goes without it.
			if (serverNonce != null)
			{
				serverRealm = clmm.getServerRealm();
				if (serverRealm != null)
				{
					authResponse = clmm.getAuhtorizeResponse(serverNonce, serverRealm);
					paramFields.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(15)), authResponse);
				}
			}
			paramFields.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(17)), clmm.getDHKey());
			headerFields.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), joinParams(paramFields));
			headerFields.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), clmm.getCookieValues());

			try
			{
				sendRequest(urlStr, null, null, headerFields, responseFields);
			}
			catch (Exception e)
			{
				return 4;
			}

			Map respHeaders = clmm.processHeaders(responseFields);
			if (!((String) respHeaders.get(Base64.insert("", 1135 / 186))).equals(FileChunk.valueOf(5 + 12, "")))
			{
				result = 5;
			}
			else
			{
				String s = (String) respHeaders.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(18)));
				if (s == null)
				{
					result = 6;
				}
				else
				{
					// calculateEncryptionKey combines the server value with this session's key
					// material; encodeToStr in validateSerial and sendLogEntry depends on the key
					// set here.
					clmm.calculateEncryptionKey(s);

					if (clmm.getEncKey() == null)
						result = 6;
					else
						result = 0;
				}
			}
		}
		catch (Exception e)
		{
		}

		return result;
	}

	/**
	 * Third exchange: sends the serial number, encoded with the negotiated session key, plus an
	 * edition parameter, and checks the server's response against the value computed locally.
	 * Returns 0 on a match, 3 when the main response is missing or differs, 7 when the optional
	 * second response is present but differs, 4 or 5 for request or status failures, and 1 on
	 * exceptions.
	 */
	@SuppressWarnings("rawtypes")
	private final int validateSerial(String urlStr, SubSes clmm)
	{
		int result = 1;
		try
		{
			Map<String, String> headerFields;
			Map<String, String> paramFields;
			headerFields = new HashMap<String, String>();
			Map<String, List<String>> responseFields = new HashMap<String, List<String>>();
			paramFields = new HashMap<String, String>();
			paramFields.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			paramFields.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(24)));
			byte[] serialNumberChars = clmm.getSerialNumber().getBytes();
			// encodeToStr relies on the key from negotiateKey, so this exchange must come after a
			// successful key negotiation on the same SubSes.
			String encodedSN = clmm.encodeToStr(serialNumberChars, 0, serialNumberChars.length);
			paramFields.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(20)), encodedSN);
			// A default edition value is set first and replaced below only when the decoded
			// configuration contains a given marker; the second put overwrites the first under the
			// same key.
			paramFields.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(96)), RTMPRequestAdapter.fN(ModuleConnect.getN(129)));

			// Decoding the stored configuration can fail; the empty catch then keeps the default
			// edition value.
			try
			{
				String encKey = (String) MediaStreamBase.sinfo.get("");
				String configData = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), encKey);
				if (configData.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(127))) >= 0)
					paramFields.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(96)), RTMPRequestAdapter.fN(ModuleConnect.getN(130)));
			}
			catch (Exception e)
			{

			}

			headerFields.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), joinParams(paramFields));
			headerFields.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), clmm.getCookieValues());

			try
			{
				sendRequest(urlStr, null, null, headerFields, responseFields);
			}
			catch (Exception e)
			{
				return 4;
			}

			Map respHeaders = clmm.processHeaders(responseFields);
			if (!((String) respHeaders.get(FileChunk.valueOf(622 / 206, ""))).equals(FileChunk.valueOf(-35 - -60, "")))
			{
				result = 5;
			}
			else
			{
				String s = (String) respHeaders.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(21)));
				if (s == null)
				{
					result = 3;
				}
				else if (!s.equals(clmm.getValidateResponse(clmm.getSerialNumber(), RTMPRequestAdapter.fN(ModuleConnect.getNS(36)))))
				{
					result = 3;
				}
				else
				{
					// The second response header is optional: if it is absent the result is 0, but
					// if it is present it must match the same computed value or the result is 7.
					s = (String) respHeaders.get(RTMPRequestAdapter.fN(ModuleConnect.getN(170)));
					if (s != null && !s.equals(clmm.getValidateResponse(clmm.getSerialNumber(), RTMPRequestAdapter.fN(ModuleConnect.getNS(36)))))
						result = 7;
					else
						result = 0;
				}
			}
		}
		catch (Exception e)
		{

		}

		return result;
	}

	/**
	 * Builds a plain-text report of key and value lines ending in newlines: product and version,
	 * MAC addresses, serial number, run count, GUIDs, several system properties, processor count,
	 * configuration names and, when available, usage counters. On an exception it returns whatever
	 * was appended so far, not null.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private final StringBuffer buildReport(SubSes subSes)
	{
		StringBuffer paramsb = new StringBuffer();
		try
		{
			paramsb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(27)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getNS(35)) + "\n");
			paramsb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(28)) + "" + subSes.getWowzaProVersion() + "\n");
			paramsb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(29)) + "" + subSes.getMacAddress() + "\n");
			paramsb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(30)) + "" + subSes.getSerialNumber() + "\n");
			paramsb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(70)) + "" + runCount + "\n");
			paramsb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(87)) + "" + serverGUID + "\n");
			paramsb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(94)) + "" + sessionGUID + "\n");

			String value = null;

			// Each system property is read in its own try block, so a SecurityException for one
			// property puts a fallback text in that line and the rest of the report is still
			// built.
			try
			{
				value = System.getProperty(Base64.insert("", 118 - 92));
			}
			catch (Exception e)
			{
				value = Base64.insert("", 27 - 19);
			}
			paramsb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(79)) + "" + value + "\n");

			try
			{
				value = System.getProperty(FileChunk.valueOf(45 * 57, ""));
			}
			catch (Exception e)
			{
				value = FileChunk.valueOf(10 + 97, "");
			}
			paramsb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(80)) + "" + value + "\n");

			try
			{
				value = System.getProperty(FileChunk.valueOf(33 + 84, ""));
			}
			catch (Exception e)
			{
				value = FileChunk.valueOf(11 * 29, "");
			}
			paramsb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(81)) + "" + value + "\n");

			try
			{
				value = Runtime.getRuntime().availableProcessors() + "";
			}
			catch (Exception e)
			{
				value = Base64.insert("", 7 * 3);
			}
			paramsb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(82)) + "" + value + "\n");

			try
			{
				value = System.getProperty(Base64.insert("", 967 / 177));
			}
			catch (Exception e)
			{
				value = FileChunk.valueOf(580 / 84, "");
			}
			paramsb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(83)) + "" + value + "\n");

			try
			{
				value = System.getProperty(Base64.insert("", -58 - -62));
			}
			catch (Exception e)
			{
				value = FileChunk.valueOf(280 / 66, "");
			}
			paramsb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(84)) + "" + value + "\n");

			try
			{
				value = System.getProperty(FileChunk.valueOf(37 * 13, ""));
			}
			catch (Exception e)
			{
				value = FileChunk.valueOf(84 + 91, "");
			}
			paramsb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(85)) + "" + value + "\n");

			try
			{
				value = System.getProperty(FileChunk.valueOf(45 * 63, ""));
			}
			catch (Exception e)
			{
				value = FileChunk.valueOf(954 / 140, "");
			}
			paramsb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(86)) + "" + value + "\n");

			// A null list here throws in the loop; the outer catch then returns the report built
			// so far without the later lines or the runCount increment.
			List<String> configNames = (List) MediaStreamBase.sinfo.get(Base64.insert("", 11 * 15));
			value = "";
			for (String name : configNames)
			{
				// Only the part of each configuration name before the separator is kept, and the
				// parts are joined into one value.
				String[] sa = name.split(Base64.insert("", -50 - -39));
				if (sa.length >= 1)
				{
					if (value.length() > 0)
						value += "";
					value += sa[0];
				}
			}

			paramsb.append(RTMPRequestAdapter.fN(ModuleConnect.getN(157)) + "" + value + "\n");
			// The usage line is added only when buildUsageReport returns a non-empty string.
			value = buildUsageReport();
			if (value.length() > 0)
				paramsb.append(RTMPRequestAdapter.fN(ModuleConnect.getN(158)) + "" + value + "\n");

			// runCount moves forward only when every step above succeeded, so a failed build does
			// not count.
			runCount++;
		}
		catch (Exception e)
		{
		}
		return paramsb;
	}

	/**
	 * Builds a compact usage summary from the decoded configuration and the server's protocol and
	 * licence trackers, whose counters are read and reset. Returns an empty string when the
	 * configuration lacks the enabling marker or when any step throws, including a number that
	 * fails to parse.
	 */
	private final String buildUsageReport()
	{
		String results = "";
		try
		{
			String encKey = (String) MediaStreamBase.sinfo.get("");
			String configData = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), encKey);
			if (configData.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(168))) >= 0)
			{
				int livePlayer = 0, livePublisher = 0, vodPlayer = 0, hdPlayer = 0, sessionCnt = 0;

				// Each counter goes up once per marker found at a position above 0, so a marker at
				// the very start of the string is not counted; two markers per counter mean a
				// value of 2 requires both.
				if (configData.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(134))) > 0)
					livePlayer++;
				if (configData.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(140))) > 0)
					livePlayer++;
				if (configData.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(136))) > 0)
					livePublisher++;
				if (configData.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(142))) > 0)
					livePublisher++;
				if (configData.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(138))) > 0)
					vodPlayer++;
				if (configData.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(144))) > 0)
					vodPlayer++;
				if (configData.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(148))) > 0)
					hdPlayer++;

				// The configuration is split into fields, and each field into exactly two parts; a
				// later matching field overwrites sessionCnt, and a value that is not a number
				// throws and empties the whole summary.
				String[] s1a = configData.split(Base64.insert("", 42 + 31));
				for (int x = 0; x < s1a.length; x++)
				{
					String[] s2a = s1a[x].split(Base64.insert("", 1027 / 161));
					if (s2a.length == 2)
					{
						if (s2a[0].equals(""))
							sessionCnt = Integer.parseInt(s2a[1]);
					}
				}

				Server server = Server.getInstance();

				int x;
				// lData is the value every tracker buffer is compared with: each byte of the
				// shared constant XORed with two stored keys at offsets 11 and 6. For example,
				// with 8-byte keys, byte 0 uses rders[3] and saOrders[6].
				byte lData[] = new byte[ModuleConnect.lc.length];
				byte rders[] = ((BigInteger) MediaStreamBase.sinfo.get(Base64.insert("", 31 * 15))).toByteArray();
				byte saOrders[] = ((BigInteger) MediaStreamBase.sinfo.get(Base64.insert("", 61 - -14))).toByteArray();
				boolean useActivity[][] = null;
				System.arraycopy(ModuleConnect.lc, 0, lData, 0, ModuleConnect.lc.length);
				// Expected tracker key: license data masked with both stored keys
				for (x = 0; x < lData.length; x++)
				{
					lData[x] ^= rders[(x + 11) % rders.length];
					lData[x] ^= saOrders[(x + 6) % saOrders.length];
				}
				Server.ProtocolUsageSessionTracker put1 = server.getProtocolUsageTracker();
				// lEx is the same constant masked with rders only; it is passed to the protocol
				// usage tracker, and afterwards it must equal lData byte for byte or the process
				// exits.
				byte lEx[] = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, lEx, 0, ModuleConnect.lc.length);
				for (x = 0; x < lEx.length; x++)
				{
					lEx[x] ^= rders[(x + 11) % rders.length];
				}
				// getAndClear returns the collected activity flags and resets them, so each report
				// covers the time since the previous call.
				useActivity = put1.getAndClear(lEx);
				for (x = 0; x < lEx.length; x++)
				{
					if (lEx[x] != lData[x])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.insert("", 5 - -20) + lEx[x] + "" + lData[x]);
						System.exit(1);
					}
				}
				// The blocks that follow repeat one pattern for each licence tracker id: refill
				// the shared licenseData buffer from the constant masked with rders, call
				// getAndClear, then require that the buffer equals lData, logging the two
				// differing bytes and exiting with status 1 otherwise. The refill is needed
				// because the buffer is reused for every tracker.
				Server.LicenseSessionTracker licTracker = server.getLicenseTracker(11);
				byte licenseData[] = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, licenseData, 0, ModuleConnect.lc.length);
				for (x = 0; x < licenseData.length; x++)
				{
					licenseData[x] ^= rders[(x + 11) % rders.length];
				}
				// Each tracker returns an array of counters, of which indexes 0 to 2 are read
				// below, or null, in which case its section is left out.
				long[] llpBandwidthCounts = licTracker.getAndClear(licenseData);
				for (x = 0; x < licenseData.length; x++)
				{
					if (licenseData[x] != lData[x])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.insert("", 9 * 25) + licenseData[x] + "" + lData[x]);
						System.exit(1);
					}
				}
				licTracker = server.getLicenseTracker(12);
				System.arraycopy(ModuleConnect.lc, 0, licenseData, 0, ModuleConnect.lc.length);
				for (x = 0; x < licenseData.length; x++)
				{
					licenseData[x] ^= rders[(x + 11) % rders.length];
				}
				long[] vodBandwidthCounts = licTracker.getAndClear(licenseData);
				for (x = 0; x < licenseData.length; x++)
				{
					if (licenseData[x] != lData[x])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.insert("", -21 - -31) + licenseData[x] + "" + lData[x]);
						System.exit(1);
					}
				}
				licTracker = server.getLicenseTracker(14);
				System.arraycopy(ModuleConnect.lc, 0, licenseData, 0, ModuleConnect.lc.length);
				for (x = 0; x < licenseData.length; x++)
				{
					licenseData[x] ^= rders[(x + 11) % rders.length];
				}
				long[] lrBandwidthCounts = licTracker.getAndClear(licenseData);
				for (x = 0; x < licenseData.length; x++)
				{
					if (licenseData[x] != lData[x])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.insert("", 95 + 99) + licenseData[x] + "" + lData[x]);
						System.exit(1);
					}
				}
				licTracker = server.getLicenseTracker(15);
				System.arraycopy(ModuleConnect.lc, 0, licenseData, 0, ModuleConnect.lc.length);
				for (x = 0; x < licenseData.length; x++)
				{
					licenseData[x] ^= rders[(x + 11) % rders.length];
				}
				long[] rpBandwidthCounts = licTracker.getAndClear(licenseData);
				for (x = 0; x < licenseData.length; x++)
				{
					if (licenseData[x] != lData[x])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.insert("", 59 - -7) + licenseData[x] + "" + lData[x]);
						System.exit(1);
					}
				}
				licTracker = server.getLicenseTracker(16);
				System.arraycopy(ModuleConnect.lc, 0, licenseData, 0, ModuleConnect.lc.length);
				for (x = 0; x < licenseData.length; x++)
				{
					licenseData[x] ^= rders[(x + 11) % rders.length];
				}
				long ssBandwidthCounts[] = licTracker.getAndClear(licenseData);
				for (x = 0; x < licenseData.length; x++)
				{
					if (licenseData[x] != lData[x])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.valueOf(15 * 27, "") + licenseData[x] + "" + lData[x]);
						System.exit(1);
					}
				}
				licTracker = server.getLicenseTracker(17);
				System.arraycopy(ModuleConnect.lc, 0, licenseData, 0, ModuleConnect.lc.length);
				for (x = 0; x < licenseData.length; x++)
				{
					licenseData[x] ^= rders[(x + 11) % rders.length];
				}
				long[] hlpBandwidthCounts = licTracker.getAndClear(licenseData);
				for (x = 0; x < licenseData.length; x++)
				{
					if (licenseData[x] != lData[x])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.insert("", 22 - -50) + licenseData[x] + "" + lData[x]);
						System.exit(1);
					}
				}
				licTracker = server.getLicenseTracker(18);
				System.arraycopy(ModuleConnect.lc, 0, licenseData, 0, ModuleConnect.lc.length);
				for (x = 0; x < licenseData.length; x++)
				{
					licenseData[x] ^= rders[(x + 11) % rders.length];
				}
				long[] hlrBandwidthCounts = licTracker.getAndClear(licenseData);
				for (x = 0; x < licenseData.length; x++)
				{
					if (licenseData[x] != lData[x])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.insert("", 19 * 31) + licenseData[x] + "" + lData[x]);
						System.exit(1);
					}
				}
				licTracker = server.getLicenseTracker(19);
				System.arraycopy(ModuleConnect.lc, 0, licenseData, 0, ModuleConnect.lc.length);
				for (x = 0; x < licenseData.length; x++)
				{
					licenseData[x] ^= rders[(x + 11) % rders.length];
				}
				long cplBandwidthCounts[] = licTracker.getAndClear(licenseData);
				for (x = 0; x < licenseData.length; x++)
				{
					if (licenseData[x] != lData[x])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.insert("", 34 + 121) + licenseData[x] + "" + lData[x]);
						System.exit(1);
					}
				}
				licTracker = server.getLicenseTracker(13);
				System.arraycopy(ModuleConnect.lc, 0, licenseData, 0, ModuleConnect.lc.length);
				for (x = 0; x < licenseData.length; x++)
				{
					licenseData[x] ^= rders[(x + 11) % rders.length];
				}
				long[] fpBandwidthCounts = licTracker.getAndClear(licenseData);
				for (x = 0; x < licenseData.length; x++)
				{
					if (licenseData[x] != lData[x])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.insert("", 33 - 15) + licenseData[x] + "" + lData[x]);
						System.exit(1);
					}
				}
				licTracker = server.getLicenseTracker(1);
				System.arraycopy(ModuleConnect.lc, 0, licenseData, 0, ModuleConnect.lc.length);
				for (x = 0; x < licenseData.length; x++)
				{
					licenseData[x] ^= rders[(x + 11) % rders.length];
				}
				long cBandwidthCounts[] = licTracker.getAndClear(licenseData);
				for (x = 0; x < licenseData.length; x++)
				{
					if (licenseData[x] != lData[x])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.insert("", 173 / 38) + licenseData[x] + "" + lData[x]);
						System.exit(1);
					}
				}
				licTracker = server.getLicenseTracker(2);
				System.arraycopy(ModuleConnect.lc, 0, licenseData, 0, ModuleConnect.lc.length);
				for (x = 0; x < licenseData.length; x++)
				{
					licenseData[x] ^= rders[(x + 11) % rders.length];
				}
				long transBandwidthCounts[] = licTracker.getAndClear(licenseData);
				for (x = 0; x < licenseData.length; x++)
				{
					if (licenseData[x] != lData[x])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.valueOf(746 / 116, "") + licenseData[x] + "" + lData[x]);
						System.exit(1);
					}
				}
				// The first section holds the feature flags derived above, the session count and,
				// for each tracker with data, its three counters.
				StringBuffer sb1 = new StringBuffer();
				sb1.append("");
				sb1.append(FileChunk.valueOf(-49 - 12, ""));
				sb1.append(FileChunk.valueOf(11 * 39, "") + (vodPlayer >= 2 ? FileChunk.valueOf(508 / 124, "") : FileChunk.valueOf(15 * 43, "")) + "");
				sb1.append(Base64.insert("", 13 + 70) + sessionCnt + "");
				sb1.append(FileChunk.valueOf(43 + 48, "") + (hdPlayer > 0 ? Base64.insert("", 515 / 159) : FileChunk.valueOf(8 - 61, "")) + "");
				if (cBandwidthCounts != null)
				{
					sb1.append(Base64.insert("", 987 / 200) + cBandwidthCounts[0] + "");
					sb1.append(Base64.insert("", 99 + 23) + cBandwidthCounts[1] + "");
					sb1.append(FileChunk.valueOf(3 * 47, "") + cBandwidthCounts[2] + "");
				}
				if (transBandwidthCounts != null)
				{
					sb1.append(Base64.insert("", 45 * 27) + transBandwidthCounts[0] + "");
					sb1.append(Base64.insert("", 55 * 47) + transBandwidthCounts[1] + "");
					sb1.append(FileChunk.valueOf(3 * 27, "") + transBandwidthCounts[2] + "");
				}
				if (llpBandwidthCounts != null)
				{
					sb1.append(Base64.insert("", 730 / 203) + llpBandwidthCounts[0] + "");
					sb1.append(FileChunk.valueOf(88 + 99, "") + llpBandwidthCounts[1] + "");
					sb1.append(Base64.insert("", -7 - 43) + llpBandwidthCounts[2] + "");
				}
				if (vodBandwidthCounts != null)
				{
					sb1.append(FileChunk.valueOf(-66 - 22, "") + vodBandwidthCounts[0] + "");
					sb1.append(FileChunk.valueOf(-29 - 10, "") + vodBandwidthCounts[1] + "");
					sb1.append(FileChunk.valueOf(97 - 7, "") + vodBandwidthCounts[2] + "");
				}
				if (fpBandwidthCounts != null)
				{
					sb1.append(Base64.insert("", 748 / 127) + fpBandwidthCounts[0] + "");
					sb1.append(Base64.insert("", 112 - 63) + fpBandwidthCounts[1] + "");
					sb1.append(Base64.insert("", 23 - 43) + fpBandwidthCounts[2] + "");
				}
				if (lrBandwidthCounts != null)
				{
					sb1.append(Base64.insert("", 27 - 54) + lrBandwidthCounts[0] + "");
					sb1.append(FileChunk.valueOf(-40 - -36, "") + lrBandwidthCounts[1] + "");
					sb1.append(Base64.insert("", 16 - 49) + lrBandwidthCounts[2] + "");
				}
				if (rpBandwidthCounts != null)
				{
					sb1.append(FileChunk.valueOf(344 / 114, "") + rpBandwidthCounts[0] + "");
					sb1.append(FileChunk.valueOf(880 / 151, "") + rpBandwidthCounts[1] + "");
					sb1.append(FileChunk.valueOf(47 * 63, "") + rpBandwidthCounts[2] + "");
				}
				if (ssBandwidthCounts != null)
				{
					sb1.append(Base64.insert("", 38 - -5) + ssBandwidthCounts[0] + "");
					sb1.append(Base64.insert("", 823 / 155) + ssBandwidthCounts[1] + "");
					sb1.append(FileChunk.valueOf(-41 - 1, "") + ssBandwidthCounts[2] + "");
				}
				if (hlpBandwidthCounts != null)
				{
					sb1.append(Base64.insert("", 84 - 63) + hlpBandwidthCounts[0] + "");
					sb1.append(Base64.insert("", 126 + 63) + hlpBandwidthCounts[1] + "");
					sb1.append(FileChunk.valueOf(93 + 22, "") + hlpBandwidthCounts[2] + "");
				}
				if (hlrBandwidthCounts != null)
				{
					sb1.append(Base64.insert("", -34 - -9) + hlrBandwidthCounts[0] + "");
					sb1.append(FileChunk.valueOf(9 * 31, "") + hlrBandwidthCounts[1] + "");
					sb1.append(FileChunk.valueOf(-16 - 4, "") + hlrBandwidthCounts[2] + "");
				}
				if (cplBandwidthCounts != null)
				{
					sb1.append(FileChunk.valueOf(1020 / 174, "") + cplBandwidthCounts[0] + "");
					sb1.append(Base64.insert("", -43 - 26) + cplBandwidthCounts[1] + "");
					sb1.append(FileChunk.valueOf(52 - 31, "") + cplBandwidthCounts[2] + "");
				}
				// Drops the last character, the trailing separator left by the final append; the
				// section is never empty because of the fixed appends above.
				sb1.setLength(sb1.length() - 1);
				sb1.append("");
				licTracker = server.getLicenseTracker(3);
				System.arraycopy(ModuleConnect.lc, 0, licenseData, 0, ModuleConnect.lc.length);
				for (x = 0; x < licenseData.length; x++)
				{
					licenseData[x] ^= rders[(x + 11) % rders.length];
				}
				long dvrBandwidthCounts[] = licTracker.getAndClear(licenseData);
				for (x = 0; x < licenseData.length; x++)
				{
					if (licenseData[x] != lData[x])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.insert("", 529 / 149) + licenseData[x] + "" + lData[x]);
						System.exit(1);
					}
				}
				StringBuffer sb2 = new StringBuffer();
				sb2.append("");
				sb2.append(Base64.insert("", -20 - 18));
				sb2.append(Base64.insert("", 49 * 61) + (livePublisher >= 2 ? Base64.insert("", -63 - -31) : Base64.insert("", 543 / 79)) + "");
				// Only index 1 of the counter array decides the flag, for example {0, 5, 0} gives
				// the set value and {0, 0, 0} the unset one.
				if (dvrBandwidthCounts != null)
					sb2.append(FileChunk.valueOf(51 * 5, "") + (dvrBandwidthCounts[1] > 0L ? FileChunk.valueOf(21 * 9, "") : Base64.insert("", 203 / 32)) + "");
				sb2.setLength(sb2.length() - 1);
				sb2.append("");
				licTracker = server.getLicenseTracker(4);
				System.arraycopy(ModuleConnect.lc, 0, licenseData, 0, ModuleConnect.lc.length);
				for (x = 0; x < licenseData.length; x++)
				{
					licenseData[x] ^= rders[(x + 11) % rders.length];
				}
				long mdBandwidthCounts[] = licTracker.getAndClear(licenseData);
				for (x = 0; x < licenseData.length; x++)
				{
					if (licenseData[x] != lData[x])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.valueOf(-56 - -48, "") + licenseData[x] + "" + lData[x]);
						System.exit(1);
					}
				}
				licTracker = server.getLicenseTracker(9);
				System.arraycopy(ModuleConnect.lc, 0, licenseData, 0, ModuleConnect.lc.length);
				for (x = 0; x < licenseData.length; x++)
				{
					licenseData[x] ^= rders[(x + 11) % rders.length];
				}
				long adpBandwidthCounts[] = licTracker.getAndClear(licenseData);
				for (x = 0; x < licenseData.length; x++)
				{
					if (licenseData[x] != lData[x])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.valueOf(9 + 16, "") + licenseData[x] + "" + lData[x]);
						System.exit(1);
					}
				}
				licTracker = server.getLicenseTracker(5);
				System.arraycopy(ModuleConnect.lc, 0, licenseData, 0, ModuleConnect.lc.length);
				for (x = 0; x < licenseData.length; x++)
				{
					licenseData[x] ^= rders[(x + 11) % rders.length];
				}
				long lTransBandwidthCounts[] = licTracker.getAndClear(licenseData);
				for (x = 0; x < licenseData.length; x++)
				{
					if (licenseData[x] != lData[x])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.insert("", 57 * 59) + licenseData[x] + "" + lData[x]);
						System.exit(1);
					}
				}
				licTracker = server.getLicenseTracker(10);
				System.arraycopy(ModuleConnect.lc, 0, licenseData, 0, ModuleConnect.lc.length);
				for (x = 0; x < licenseData.length; x++)
				{
					licenseData[x] ^= rders[(x + 11) % rders.length];
				}
				long lTransFullCPUFrames[] = licTracker.getAndClear(licenseData);
				for (x = 0; x < licenseData.length; x++)
				{
					if (licenseData[x] != lData[x])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.insert("", 69 + 118) + licenseData[x] + "" + lData[x]);
						System.exit(1);
					}
				}
				licTracker = server.getLicenseTracker(6);
				System.arraycopy(ModuleConnect.lc, 0, licenseData, 0, ModuleConnect.lc.length);
				for (x = 0; x < licenseData.length; x++)
				{
					licenseData[x] ^= rders[(x + 11) % rders.length];
				}
				long lTransHalfCPUFrames[] = licTracker.getAndClear(licenseData);
				for (x = 0; x < licenseData.length; x++)
				{
					if (licenseData[x] != lData[x])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.insert("", -65 - 22) + licenseData[x] + "" + lData[x]);
						System.exit(1);
					}
				}
				licTracker = server.getLicenseTracker(7);
				System.arraycopy(ModuleConnect.lc, 0, licenseData, 0, ModuleConnect.lc.length);
				for (x = 0; x < licenseData.length; x++)
				{
					licenseData[x] ^= rders[(x + 11) % rders.length];
				}
				long lTransQtrCPUFrames[] = licTracker.getAndClear(licenseData);
				for (x = 0; x < licenseData.length; x++)
				{
					if (licenseData[x] != lData[x])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.valueOf(1179 / 179, "") + licenseData[x] + "" + lData[x]);
						System.exit(1);
					}
				}
				StringBuffer sb3 = new StringBuffer();
				sb3.append("");
				sb3.append(FileChunk.valueOf(-32 - -42, ""));
				sb3.append(FileChunk.valueOf(905 / 254, "") + (livePlayer >= 2 ? Base64.insert("", 729 / 116) : Base64.insert("", 375 / 79)) + "");
				if (mdBandwidthCounts != null)
					sb3.append(FileChunk.valueOf(500 / 89, "") + (mdBandwidthCounts[1] > 0L ? Base64.insert("", 459 / 68) : FileChunk.valueOf(63 + 104, "")) + "");
				if (lTransBandwidthCounts != null)
					sb3.append(FileChunk.valueOf(993 / 228, "") + (lTransBandwidthCounts[1] > 0L ? FileChunk.valueOf(35 * 63, "") : FileChunk.valueOf(40 - 10, "")) + "");
				if (lTransHalfCPUFrames != null)
					sb3.append(FileChunk.valueOf(47 * 17, "") + (lTransHalfCPUFrames[1] > 0L ? FileChunk.valueOf(57 - -27, "") : FileChunk.valueOf(96 - 67, "")) + "");
				if (lTransQtrCPUFrames != null)
					sb3.append(FileChunk.valueOf(115 + 28, "") + (lTransQtrCPUFrames[1] > 0L ? Base64.insert("", -8 - -62) : Base64.insert("", 51 * 13)) + "");
				if (adpBandwidthCounts != null)
					sb3.append(FileChunk.valueOf(35 * 25, "") + (adpBandwidthCounts[1] > 0L ? FileChunk.valueOf(30 + 108, "") : Base64.insert("", 35 - -19)) + "");
				if (lTransFullCPUFrames != null)
					sb3.append(Base64.insert("", 1127 / 221) + (lTransFullCPUFrames[1] > 0L ? Base64.insert("", 37 - -38) : Base64.insert("", 108 + 25)) + "");
				sb3.setLength(sb3.length() - 1);
				sb3.append("");
				// The fourth section lists row 1 of the activity matrix, entries 0 to 10, so that
				// row needs at least 11 entries.
				StringBuffer sb4 = new StringBuffer();
				sb4.append("");
				sb4.append(Base64.insert("", -20 - 40));
				if (useActivity != null)
				{
					sb4.append(Base64.insert("", 43 * 33) + useActivity[1][0] + "");
					sb4.append(FileChunk.valueOf(-12 - -21, "") + useActivity[1][1] + "");
					sb4.append(FileChunk.valueOf(61 * 5, "") + useActivity[1][2] + "");
					sb4.append(Base64.insert("", 507 / 90) + useActivity[1][3] + "");
					sb4.append(FileChunk.valueOf(53 * 39, "") + useActivity[1][4] + "");
					sb4.append(FileChunk.valueOf(51 * 5, "") + useActivity[1][5] + "");
					sb4.append(FileChunk.valueOf(114 - 58, "") + useActivity[1][6] + "");
					sb4.append(Base64.insert("", 9 * 13) + useActivity[1][7] + "");
					sb4.append(Base64.insert("", 33 * 49) + useActivity[1][8] + "");
					sb4.append(Base64.insert("", 3 * 17) + useActivity[1][9] + "");
					sb4.append(FileChunk.valueOf(-53 - 53, "") + useActivity[1][10] + "");
					// The trailing separator is removed only when entries were appended, so a null
					// matrix leaves the fixed header of the section as it is.
					sb4.setLength(sb4.length() - 1);
				}
				sb4.append("");
				// The four sections are joined in a fixed order, which the receiving side needs in
				// order to parse them.
				results = "" + sb1.toString() + "" + sb2.toString() + "" + sb3.toString() + "" + sb4.toString() + "";
			}
		}
		catch (Exception e)
		{
		}
		return results;
	}

	/**
	 * Returns the delayed-report file under the server home directory, or null when the home path
	 * is not available; the file itself need not exist.
	 */
	private final File getLogFile()
	{
		File f = null;
		String es = Bootstrap.getServerHome(2);
		if (es != null)
		{
			String fn = es + FileChunk.valueOf(15 * 17, "");
			f = new File(fn);
		}
		return f;
	}

	// Appends a random marker line and checks that it can be read back
	private final boolean hasLogEntry()
	{
		boolean found = false;
		try
		{
			File f = getLogFile();
			if (f != null)
			{
				// The generator is seeded from the current time, so two calls in the same
				// millisecond produce the same marker.
				long marker = new Random(System.currentTimeMillis()).nextLong();
				String s = Base64.insert("", -9 - -58) + marker;

				BufferedWriter w = null;
				try
				{
					FileWriter fw = new FileWriter(f, true);
					w = new BufferedWriter(fw);
					w.write(s + "\n");
				}
				catch (Exception e)
				{
				}
				// The writer is closed in its own try block, so a failed write still closes the
				// file before the read-back.
				try
				{
					if (w != null)
						w.close();
				}
				catch (Exception e)
				{
				}

				List<String> entries = new ArrayList<String>();
				BufferedReader bufferedReader = null;
				try
				{
					bufferedReader = new BufferedReader(new FileReader(f));
					String line = null;
					while ((line = bufferedReader.readLine()) != null)
					{
						line = line.trim();
						if (line.length() <= 0)
							continue;
						if (!line.startsWith(""))
						{
							continue;
						}
						entries.add(line);
					}
				}
				catch (Exception e)
				{
				}
				try
				{
					if (bufferedReader != null)
						bufferedReader.close();
				}
				catch (Exception e)
				{
				}

				if (entries.contains(s))
					found = true;
			}
		}
		catch (Exception e)
		{
		}
		return found;
	}

	/**
	 * Reads the delayed-report file, deletes it, and decrypts each retained line into a
	 * DelayedLogLine with its time and text. Lines that fail to decrypt or parse are dropped. The
	 * delete means the caller owns these entries and must write back any that it does not deliver.
	 */
	private final List<DelayedLogLine> loadDelayedLogLines()
	{
		List<DelayedLogLine> lines = new ArrayList<DelayedLogLine>();
		try
		{
			File f = getLogFile();
			if (f != null && f.exists())
			{
				List<String> entries = new ArrayList<String>();
				BufferedReader bufferedReader = null;
				try
				{
					bufferedReader = new BufferedReader(new FileReader(f));
					String line = null;
					while ((line = bufferedReader.readLine()) != null)
					{
						line = line.trim();
						if (line.length() <= 0)
							continue;
						if (line.startsWith(""))
						{
							continue;
						}
						entries.add(line);
					}
				}
				catch (Exception e)
				{
				}
				try
				{
					if (bufferedReader != null)
						bufferedReader.close();
				}
				catch (Exception e)
				{
				}
				try
				{
					// The file is deleted even when reading failed partway, so unread entries are
					// lost; saveDelayedLogLines depends on this delete so that its append does not
					// duplicate entries.
					f.delete();
				}
				catch (Exception e)
				{
				}

				if (entries.size() > 0)
				{
					// The key depends on the admin GUID; with no GUID nothing is decrypted and an
					// empty list is returned, although the file has already been deleted.
					String guid = Server.getInstance().getAdminGUID();
					if (guid != null)
					{
						byte[] arrayOfByte = MD5DigestUtils.generateHashBytes(guid + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(169)));
						for (String s : entries)
						{
							try
							{
								// A new RC4 instance is keyed for each line because RC4 is a
								// stream cipher: each line was encrypted from the start of the
								// keystream, and the same call both encrypts and decrypts.
								RC4 r = new RC4();
								r.setKey(arrayOfByte, 0, 16);
								byte[] ba = BufferUtils.decodeHexString(s);
								r.encrypt(ba, 0, ba.length);
								s = new String(ba);
							}
							catch (Exception e)
							{
							}

							// The prefix and suffix checks reject lines that decrypted to garbage,
							// for example lines written under a different admin GUID.
							if (s == null || !s.startsWith(FileChunk.valueOf(34 - 33, "")) || !s.endsWith(Base64.insert("", 35 * 39)))
								continue;

							String[] sa = s.split(Base64.insert("", 31 * 53));
							if (sa.length >= 4)
							{
								// An unparsable time becomes 0, the epoch, rather than dropping
								// the line; only a failed Base64 decode of the text drops it.
								long millis = 0;
								try
								{
									millis = Long.parseLong(sa[2]);
								}
								catch (Exception e1)
								{
								}
								Date d = null;
								String s2 = null;
								try
								{
									d = new Date(millis);
									s2 = new String(Base64.decode(sa[3]));
								}
								catch (Exception e)
								{
								}

								if (d == null || s2 == null)
									continue;

								DelayedLogLine dll = new DelayedLogLine();
								// The display time is formatted in GMT, and timeText is what
								// sendLogEntry sends with each resent report.
								FastDateFormat dateFormat = FastDateFormat.getInstance(Base64.insert("", 35 * 49), SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);

								dll.time = d;
								dll.timeText = dateFormat.format(d) + FileChunk.valueOf(39 * 63, "");
								dll.text = s2;
								lines.add(dll);
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
		}
		return lines;
	}

	/**
	 * Merges the given lines with those already in the file, keeps the newest 10, and appends them
	 * encrypted and hex-encoded, one per line. Nothing is written when the file path or the admin
	 * GUID is missing.
	 */
	private final void saveDelayedLogLines(List<DelayedLogLine> lines)
	{
		try
		{
			File f = getLogFile();
			if (f != null)
			{
				String guid = Server.getInstance().getAdminGUID();
				if (guid != null)
				{
					// Loading first deletes the file, so the append below writes the merged list
					// into a fresh file instead of adding to old contents.
					List<DelayedLogLine> checkList = loadDelayedLogLines();
					if (checkList != null)
					{
						checkList.addAll(lines);
						// Entries are dropped from the front, the oldest first; for example, 9
						// stored plus 3 new leaves the last 10.
						while (checkList.size() > 10)
							checkList.remove(0);

						byte[] arrayOfByte = MD5DigestUtils.generateHashBytes(guid + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(169)));
						FileWriter fw = null;
						BufferedWriter w = null;
						try
						{
							fw = new FileWriter(f, true);
							w = new BufferedWriter(fw);
							for (DelayedLogLine dll : checkList)
							{
								if (dll.text == null || dll.time == null)
									continue;
								// The text is Base64-encoded before being framed, so newlines
								// inside a report cannot break the one-entry-per-line format.
								String s = Base64.encodeBytes(dll.text.getBytes(), 8);
								// The frame of prefix, millisecond time, separator, Base64 text
								// and suffix is what loadDelayedLogLines checks and splits.
								String s2 = Base64.insert("", 744 / 169) + dll.time.getTime() + "" + s + Base64.insert("", 121 - 39);
								RC4 r = new RC4();
								r.setKey(arrayOfByte, 0, 16);
								byte[] ba = s2.getBytes();
								r.encrypt(ba, 0, ba.length);
								s = BufferUtils.encodeHexString(ba);
								w.write(s + "\n");
							}
						}
						catch (Exception e)
						{
						}
						try
						{
							if (w != null)
								w.close();
						}
						catch (Exception e)
						{
						}
					}
				}
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Uploads one report, encoded with the session key, in the request body. When idata is true
	 * the report is marked as resent and its original time is appended. Returns 0 on the expected
	 * status, 5 on any other, 4 if sending fails and 1 on other exceptions. The caller's buffer is
	 * changed in place.
	 */
	@SuppressWarnings("rawtypes")
	private final int sendLogEntry(String urlStr, SubSes sesObj, StringBuffer sb, boolean idata, String sEntryTime)
	{
		int result = 1;
		try
		{
			Map<String, String> headerFields;
			Map<String, String> paramFields;
			headerFields = new HashMap<String, String>();
			Map<String, List<String>> responseFields = new HashMap<String, List<String>>();
			paramFields = new HashMap<String, String>();
			paramFields.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			paramFields.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(25)));

			headerFields.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), joinParams(paramFields));
			headerFields.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), sesObj.getCookieValues());

			// These lines are appended to the caller's StringBuffer before encoding, so the same
			// buffer should not be reused for a second send.
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getN(159)) + "" + (idata ? FileChunk.valueOf(17 * 55, "") : Base64.insert("", -47 - -59)) + "\n");
			if (idata)
				sb.append(RTMPRequestAdapter.fN(ModuleConnect.getN(160)) + "" + sEntryTime + "\n");

			byte[] sbba = sb.toString().getBytes();
			String esb = sesObj.encodeToStr(sbba, 0, sbba.length);
			try
			{
				sendRequest(urlStr, FileChunk.valueOf(9 * 51, ""), esb.getBytes(), headerFields, responseFields);
			}
			catch (Exception e)
			{
				return 4;
			}

			Map respHeaders = sesObj.processHeaders(responseFields);
			if (!((String) respHeaders.get(Base64.insert("", 59 * 53))).equals(Base64.insert("", 151 / 35)))
				result = 5;
			else
				result = 0;
		}
		catch (Exception e)
		{

		}

		return result;
	}

	/**
	 * Checks that the first lc.length bytes of hdata equal the shared constant masked with a
	 * stored key at offset 11; for example, with a 16-byte key, byte 0 uses key byte 11 and byte 5
	 * uses key byte 0. A shorter hdata throws out of this method. On a mismatch it logs a tamper
	 * message and exits with status 1 unless the decoded configuration contains a given marker.
	 */
	private final void verifyChecksum(byte[] hdata)
	{
		int d1;
		byte cveri[] = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, cveri, 0, ModuleConnect.lc.length);
		byte[] rders = ((BigInteger) MediaStreamBase.sinfo.get(Base64.insert("", 61 * 61))).toByteArray();
		for (d1 = 0; d1 < cveri.length; d1++)
		{
			cveri[d1] ^= rders[(d1 + 11) % rders.length];
		}
		for (d1 = 0; d1 < ModuleConnect.lc.length; d1++)
		{
			// The tamper message is reported for each differing byte, so when the marker allows it
			// to go on, several mismatches give several identical log entries.
			if (hdata[d1] != cveri[d1])
			{
				reportTamperError();
				String encKey = (String) MediaStreamBase.sinfo.get("");
				String configData = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), encKey);
				if (configData.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.insert("", -20 - 21));
					System.exit(1);
				}
			}
		}
	}

	/**
	 * Called repeatedly from elsewhere; starts a daemon MR thread when a first check has
	 * succeeded, no check is running and at least checkInterval has passed. lastCheckTime moves
	 * forward at start, so a failed re-check is not retried until the next interval.
	 */
	public void pg()
	{
		try
		{
			long currentTime = System.currentTimeMillis();
			synchronized (this)
			{
				if (lastCheckTime != -1)
				{
					if (!checking)
					{
						if ((currentTime - lastCheckTime) >= checkInterval)
						{
							lastCheckTime = currentTime;
							checking = true;
							checkThread = new MR(this);
							// Daemon status keeps a running check from holding the JVM open at
							// shutdown.
							checkThread.setDaemon(true);
							checkThread.start();
						}
					}
				}
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Builds an error message from a fixed range of stored message fragments, skipping blank ones
	 * and joining them with single spaces. Each fragment is also printed to standard output. The
	 * message is prefixed with the location when one is given, or otherwise with the numeric code.
	 */
	private final void reportError(int errorIndex, String location)
	{
		String desc = "";
		for (int x = 67; x <= 76; x++)
		{
			String s = RTMPRequestAdapter.fN(ModuleConnect.getN(x));
			if (s.trim().equals(""))
				continue;
			System.out.println(s);
			if (!s.endsWith(" "))
				s += " ";
			desc += s;
		}
		if (location == null)
			desc = "" + errorIndex + FileChunk.valueOf(50 - 19, "") + desc;
		else
			desc = "" + location + FileChunk.valueOf(15 - 42, "") + desc;
		// Only one trailing space is removed, the one added after the last fragment.
		if (desc.endsWith(" "))
			desc = desc.substring(0, desc.length() - 1);
		WMSLoggerFactory.getLogger(null).error(desc);
	}

	/**
	 * Same joining logic as reportError over a different fragment range, with no code or location
	 * prefix; used for tamper and serial mismatches.
	 */
	private final void reportTamperError()
	{
		String desc = "";
		for (int x = 86; x <= 94; x++)
		{
			String s = RTMPRequestAdapter.fN(ModuleConnect.getN(x));
			if (s.trim().equals(""))
				continue;
			System.out.println(s);
			if (!s.endsWith(" "))
				s += " ";
			desc += s;
		}
		if (desc.endsWith(" "))
			desc = desc.substring(0, desc.length() - 1);
		WMSLoggerFactory.getLogger(null).error(desc);
	}

	/**
	 * Same joining logic over a third fragment range; used for licence check failures other than
	 * codes 3 and 7.
	 */
	private final void reportLicenseError()
	{
		String desc = "";
		for (int x = 77; x <= 85; x++)
		{
			String s = RTMPRequestAdapter.fN(ModuleConnect.getN(x));
			if (s.trim().equals(""))
				continue;
			System.out.println(s);
			if (!s.endsWith(" "))
				s += " ";
			desc += s;
		}
		if (desc.endsWith(" "))
			desc = desc.substring(0, desc.length() - 1);
		WMSLoggerFactory.getLogger(null).error(desc);
	}

	/**
	 * Entry point for a full check: verifies hdata, collects system identity, contacts the licence
	 * hosts, and applies the result. On success it unmasks hdata in place, queues a copy with this
	 * instance for a matching consumer, and sets lastCheckTime so pg starts periodic checks. Codes
	 * 3 and 7 report tampering, and every other non-zero code reports a licence error.
	 */
	@SuppressWarnings(
	{ "rawtypes", "unchecked" })
	public void cs(byte[] hdata)
	{
		// verifyChecksum may end the process, and collectSystemInfo must run before
		// runLicenseCheck because checkHost copies its fields into each session.
		verifyChecksum(hdata);
		collectSystemInfo();
		int lsr = 0;
		lsr = runLicenseCheck();
		if (lsr != 0)
		{
			try
			{
				// Codes 3 and 7, a wrong serial response, are never excused; any other failure,
				// such as an unreachable host, is turned into success when the configuration
				// contains the marker.
				switch (lsr)
				{
					case 3:
					case 7:
					{
						break;
					}
					default:
						String encKey = (String) MediaStreamBase.sinfo.get("");
						String configData = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), encKey);
						if (configData.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) >= 0)
							lsr = 0;
						break;
				}
			}
			catch (Exception e)
			{
			}
		}

		try
		{
			String encKey = (String) MediaStreamBase.sinfo.get("");
			String configData = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), encKey);
			if (configData.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(128))) >= 0)
			{
				int nuip = configData.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(128)));
				// The interval is read as the two characters 8 to 9 past the marker; for example,
				// "12" gives 12 hours, 43,200,000 ms. A non-number falls back to 1 hour, and a
				// configuration too short for the substring throws and leaves checkInterval
				// unchanged.
				String uipv = configData.substring(nuip + 8, nuip + 10);
				int uip = 1;
				try
				{
					uip = Integer.parseInt(uipv);
				}
				catch (Exception e)
				{
				}
				checkInterval = 1000 * 60 * 60 * uip;
			}
		}
		catch (Exception e2)
		{
		}

		switch (lsr)
		{
			case 0:
			{
				byte[] erders = ((BigInteger) MediaStreamBase.sinfo.get(Base64.insert("", -41 + 88))).toByteArray();
				// hdata is unmasked in place with a key at offset 8, so the caller's array is
				// changed after this call.
				for (int d1 = 0; d1 < hdata.length; d1++)
				{
					hdata[d1] ^= erders[(d1 + 8) % erders.length];
				}
				Map mqcrd = (Map) MediaStreamBase.sinfo.get(FileChunk.valueOf(1713 / 247, ""));
				if (mqcrd != null)
				{
					Iterator mit = mqcrd.keySet().iterator();
					while (mit.hasNext())
					{
						String mpk = (String) mit.next();
						if (mpk.equals(RTMPRequestAdapter.fN(ModuleConnect.getN(115))))
						{
							List mqca = (List) mqcrd.get(mpk);
							byte[] mhd = new byte[hdata.length];
							// A copy is queued so that later changes to hdata by the caller do not
							// affect the queued bytes.
							System.arraycopy(hdata, 0, mhd, 0, hdata.length);
							// The list is locked while the pair is added, so a consumer always
							// sees the data followed by its owner; this runs once for each key
							// that matches.
							synchronized (mqca)
							{
								mqca.add(mhd);
								mqca.add(this);
							}
						}
					}
				}
				synchronized (this)
				{
					lastCheckTime = System.currentTimeMillis();
				}
				break;
			}
			case 3:
			case 7:
			{
				reportTamperError();
				break;
			}
			default:
				reportLicenseError();
				break;
		}
	}

	/**
	 * Records the version string, serial number, GUIDs and a sorted, de-duplicated list of
	 * non-zero MAC addresses joined together, with a fallback text when none are found. Unexpected
	 * failures log a coded error and exit with status 1 unless the configuration contains the
	 * marker.
	 */
	@SuppressWarnings("rawtypes")
	private final void collectSystemInfo()
	{
		String version = MediaStreamBase.p + " " + ReleaseInfo.getVersion() + Base64.insert("", 81 - 50) + ReleaseInfo.getBuildNumber();
		String macAddress = null;
		String serialNumber = (String) MediaStreamBase.sinfo.get(FileChunk.valueOf(502 / 113, ""));
		try
		{
			SortedSet<String> macEntries = new TreeSet<String>();
			Enumeration enumeration = NetworkInterface.getNetworkInterfaces();
			while (enumeration.hasMoreElements())
			{
				// Each interface is handled in its own try block, so an interface that throws is
				// skipped and the rest are still read.
				try
				{
					NetworkInterface netInt = (NetworkInterface) enumeration.nextElement();
					// When the marker allows it to go on after a null entry, the next call throws
					// and the inner catch skips that interface.
					if (netInt == null)
					{
						reportError(1, null);
						String encKey = (String) MediaStreamBase.sinfo.get("");
						String configData = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), encKey);
						if (configData.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
						{
							WMSLoggerFactory.getLogger(null).error(FileChunk.valueOf(-17 + 63, ""));
							System.exit(1);
						}
					}
					Class netIntClass = netInt.getClass();
					if (netIntClass == null)
					{
						reportError(2, null);
						String encKey = (String) MediaStreamBase.sinfo.get("");
						String configData = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), encKey);
						if (configData.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
						{
							WMSLoggerFactory.getLogger(null).error(FileChunk.valueOf(812 / 215, ""));
							System.exit(1);
						}
					}
					// MAC address is read reflectively through NetworkInterface
					Method macMethod = netIntClass.getMethod(FileChunk.valueOf(57 + 20, ""));
					if (macMethod == null)
					{
						reportError(3, null);
						String encKey = (String) MediaStreamBase.sinfo.get("");
						String configData = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), encKey);
						if (configData.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
						{
							WMSLoggerFactory.getLogger(null).error(FileChunk.valueOf(52 - 8, ""));
							System.exit(1);
						}
					}
					// Interfaces without a hardware address return null and are skipped, loopback
					// for example.
					byte[] macNums = (byte[]) macMethod.invoke(netInt);
					if (macNums == null)
						continue;
					String myMAC = null;
					boolean macEmpty = true;
					// Each byte is masked to 0 to 255 and written as uppercase hex; an address
					// made only of zero bytes is treated as empty and left out.
					for (int x = 0; x < macNums.length; x++)
					{
						int i = macNums[x] & 0xff;
						if (i > 0)
							macEmpty = false;
						String s = Integer.toHexString(i).toUpperCase();
						if (s.length() < 2)
							s = "" + s;
						myMAC = (x > 0 ? myMAC + "" : "") + s;
					}
					if (!macEmpty)
						macEntries.add(myMAC);
				}
				catch (Exception e)
				{
				}
			}
			// The TreeSet sorts the entries, so the joined value does not depend on the order in
			// which the interfaces were listed.
			for (String macEntry : macEntries)
			{
				if (macAddress == null)
					macAddress = "";
				else
					macAddress += "";
				macAddress += macEntry;
			}
			if (macAddress == null)
				macAddress = Base64.insert("", 644 / 94);
		}
		catch (Exception e)
		{
			reportError(6, null);
			String encKey = (String) MediaStreamBase.sinfo.get("");
			String configData = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), encKey);
			if (configData.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.valueOf(809 / 158, ""));
				System.exit(1);
			}
		}
		wowzaProVersion = version;
		this.macAddress = macAddress;
		this.serialNumber = serialNumber;
		serverGUID = Server.getInstance().getServerGUID();
		sessionGUID = Server.getInstance().getSessionGUID();
	}

	/**
	 * Tries each licence host in turn and returns the last result code. It stops at 0, or at 3 or
	 * 7, because a wrong serial response counts as final. When every host fails at stage 1 or 2
	 * and the delayed-report file works, it stores the current report for delivery by a later
	 * successful check.
	 */
	private final int runLicenseCheck()
	{
		int result = 1;
		String s = System.getProperty(RTMPRequestAdapter.fN(ModuleConnect.getN(99)));
		String hosts = RTMPRequestAdapter.fN(ModuleConnect.getN(65));
		String phosts = RTMPRequestAdapter.fN(ModuleConnect.getN(66));
		// A system property with a given value switches to a second pair of host lists.
		if (s != null && s.equalsIgnoreCase(RTMPRequestAdapter.fN(ModuleConnect.getN(100))))
		{
			hosts = RTMPRequestAdapter.fN(ModuleConnect.getN(97));
			phosts = RTMPRequestAdapter.fN(ModuleConnect.getN(98));
		}

		// The two arrays are parallel: when name lookup fails for an entry, the address at the
		// same index in phostsA is used instead.
		String[] hostsA = hosts.split(FileChunk.valueOf(126 - 39, ""));
		String[] phostsA = phosts.split(FileChunk.valueOf(1240 / 184, ""));
		boolean allFiles = true;
		int tries;
		for (tries = 0; tries < hostsA.length; tries++)
		{
			String hostName = null;
			try
			{
				hostName = Inet4Address.getByName(hostsA[tries]).getHostAddress();
			}
			catch (Exception e)
			{
			}
			if (hostName == null)
				hostName = phostsA[tries];

			CSIResults results = new CSIResults();
			result = checkHost(hostName, results);
			// allFiles stays true only while every attempt stopped in the handshake or key steps;
			// a later-stage failure, or a success, means the host was reached, so nothing is
			// stored.
			if (results.stage > 0 && results.stage <= 2)
			{

			}
			else
				allFiles = false;
			if (result == 0)
				break;
			if (result == 3)
				break;
			if (result == 7)
				break;

		}
		// No host answered and every attempt failed early: keep the report for later delivery
		if (tries == hostsA.length && allFiles)
		{
			// The report is stored only when the file passed the write and read-back test, so an
			// unwritable directory does not lose data without notice.
			if (hasLogEntry())
			{
				SubSes clm = new SubSes();
				clm.setSerialNumber(serialNumber);
				clm.setMacAddress(macAddress);
				clm.setWowzaProVersion(wowzaProVersion);
				StringBuffer dlls = buildReport(clm);
				if (dlls != null)
				{
					List<DelayedLogLine> dllList = new ArrayList<DelayedLogLine>();
					DelayedLogLine dll = new DelayedLogLine();
					dll.text = dlls.toString();
					dll.time = new Date();
					dllList.add(dll);
					saveDelayedLogLines(dllList);
				}
			}
		}

		return result;
	}

	/**
	 * Runs the three exchanges in order on a new session, then sends stored reports followed by
	 * the current one. It records in results the stage that failed and returns the last code.
	 * Afterwards it may enforce an allowed-hours window from the configuration whatever the
	 * result, exiting with status 0 when the server's reply time falls outside it.
	 */
	private final int checkHost(String host, CSIResults results)
	{
		int result = 1;

		SubSes clm = new SubSes();
		clm.setSerialNumber(serialNumber);
		clm.setMacAddress(macAddress);
		clm.setWowzaProVersion(wowzaProVersion);
		String urlStr = Base64.insert("", 1395 / 202) + host + RTMPRequestAdapter.fN(ModuleConnect.getN(95));

		int stage = 0;
		try
		{
			// Each step runs only when the one before returned 0; stage records which one failed,
			// so a serial mismatch returns 3 with stage 3.
			result = checkStageOne(urlStr, clm);
			if (result != 0)
			{
				stage = 1;
			}
			else
			{
				result = negotiateKey(urlStr, clm);
				if (result != 0)
				{
					stage = 2;
				}
				else
				{
					result = validateSerial(urlStr, clm);
					if (result != 0)
					{
						stage = 3;
					}
					else
					{
						// Loading deletes the file; stored reports that are not delivered here
						// must go into failedList or they are lost.
						List<DelayedLogLine> dllList = loadDelayedLogLines();
						List<DelayedLogLine> failedList = new ArrayList<DelayedLogLine>();
						StringBuffer sb = null;
						// Stored reports are sent in order, and once one send fails the rest are
						// kept for later instead of sent.
						for (DelayedLogLine dll : dllList)
						{
							sb = new StringBuffer(dll.text);
							if (result == 0)
							{
								result = sendLogEntry(urlStr, clm, sb, true, dll.timeText);
							}
							else
								failedList.add(dll);
						}

						// The current report is built in every case, so runCount moves forward
						// even when the report is only stored.
						sb = buildReport(clm);
						if (result == 0)
						{
							result = sendLogEntry(urlStr, clm, sb, false, null);
						}
						else
						{
							DelayedLogLine dll = new DelayedLogLine();
							dll.text = sb.toString();
							dll.time = new Date();
							failedList.add(dll);
						}
						// Anything undelivered is written back merged with whatever is in the
						// file, subject to the limit of 10 entries.
						if (failedList.size() > 0)
							saveDelayedLogLines(failedList);

						if (result != 0)
							stage = 4;
					}
				}
			}
		}
		catch (Exception e)
		{
		}

		results.stage = stage;

		// This block runs even after a failed exchange; decoding failures here are not caught
		// inside checkHost.
		String encKey = (String) MediaStreamBase.sinfo.get("");
		String configData = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), encKey);
		if (configData.indexOf(FileChunk.valueOf(106 - 61, "")) >= 0)
		{
			String[] sa = null;
			int y = 0;
			int minHour = 0;
			int maxHour = 0;

			// Matching fields give a min and max hour; a later match overwrites an earlier one,
			// and an unparsable hour throws out of checkHost.
			sa = configData.split(Base64.insert("", 286 / 44));
			for (y = 0; y < sa.length; y++)
			{
				String[] sb2 = sa[y].split(Base64.insert("", 534 / 122));
				if (sb2.length != 2)
					continue;
				if (!sb2[0].equals(""))
					continue;
				String[] hva = sb2[1].split(FileChunk.valueOf(1160 / 243, ""));
				if (hva.length != 2)
					continue;
				minHour = Integer.parseInt(FileChunk.valueOf(-28 - 2, "") + hva[0]);
				maxHour = Integer.parseInt(FileChunk.valueOf(-10 - -14, "") + hva[1]);
			}

			// The hour comes from the server's last response date, read in the local default time
			// zone; with no response date the window is not checked.
			Date hdate = clm.getLastHeaderDate();
			if (hdate != null)
			{
				FastDateFormat fdf = FastDateFormat.getInstance(Base64.insert("", 727 / 164), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
				String currentHour = fdf.format(hdate);
				int ich = Integer.parseInt(currentHour);
				// The bounds are inclusive; for example, with a window of 8 to 18, hour 18 passes
				// and hour 19 exits.
				if (ich < minHour || ich > maxHour)
				{
					WMSLoggerFactory.getLogger(ServerHandler.class).error(RTMPRequestAdapter.fN(ModuleConnect.getN(118)));
					System.exit(0);
				}
			}
		}
		return result;
	}

	/**
	 * One stored report: time is the original creation time, timeText its GMT display form used
	 * when resending, and text the report itself.
	 */
	class DelayedLogLine
	{
		Date time = null;
		String timeText = null;
		String text = null;
	}

	/**
	 * Background thread started by pg that runs one licence check and then clears the shared flags
	 * so pg can schedule the next one.
	 */
	class MR extends Thread
	{
		SubCL owner = null;

		public MR(SubCL owner)
		{
			this.owner = owner;
		}

		@Override
		public void run()
		{
			// Only the code is used; unlike cs, this path does not report errors or update
			// lastCheckTime.
			int lsr = owner.runLicenseCheck();
			// The flags are cleared under the same lock that pg uses to test and set them.
			synchronized (owner)
			{
				owner.checking = false;
				owner.checkThread = null;
			}
			// Only code 7 ends the process from a background check; any other failure is left for
			// the next interval.
			if (lsr == 7)
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.valueOf(556 / 93, ""));
				System.exit(1);
			}
		}
	}

	/**
	 * Reference to the running MR thread, set by pg and cleared by the thread itself; it is null
	 * when no check is running.
	 */
	private MR checkThread = null;
}
