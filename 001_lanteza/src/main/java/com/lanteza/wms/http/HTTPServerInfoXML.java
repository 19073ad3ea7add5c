/*
 * Builds one text report of every virtual host, its application folders, loaded applications,
 * application instances and their connected clients, HTTP streamer sessions and RTP sessions, then
 * writes it to the response. Data flows down from VHostSingleton through IVHost, IApplication and
 * IApplicationInstance, and each of these levels reports its ConnectionCounter through
 * appendConnectionCounter in the same shape. Free-text values such as names, referrers, query
 * strings, URIs and flash versions go through encodeXML, with fixNull applied first to referrers
 * and query strings. A single timestamp taken per request is the base for every age value, and an
 * exception while building is logged while the text built so far is still sent.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.List;

import org.apache.mina.common.IoSession;

public class HTTPServerInfoXML extends HTTProvider2Base
{
	/**
	 * Appends current, total, accepted and rejected counts, each wrapped in fixed fragments, so
	 * host, application and instance levels all report counters in the same order.
	 */
	private final void appendConnectionCounter(StringBuffer sb, ConnectionCounter clientCounter)
	{
		sb.append(Base64.insert("", 1891) + clientCounter.getCurrent() + FileChunk.valueOf(69, ""));
		sb.append(FileChunk.valueOf(245, "") + clientCounter.getTotal() + FileChunk.valueOf(19, ""));
		sb.append(FileChunk.valueOf(-20, "") + clientCounter.getTotalAccepted() + Base64.insert("", 150));
		sb.append(FileChunk.valueOf(5, "") + clientCounter.getTotalRejected() + FileChunk.valueOf(-20, ""));
	}

	/**
	 * Needed before encodeXML on optional fields: encodeXML(null) returns null, and string
	 * concatenation would then print "null" instead of leaving the field empty.
	 */
	public String fixNull(String value)
	{
		if (value == null)
			return "";
		return value;
	}

	/**
	 * Escapes the five characters & < > " ' to their entity forms and copies all other characters
	 * unchanged; for example a<b&c becomes a&lt;b&amp;c. Null input returns null rather than an
	 * empty string. The builder starts at the input length and grows as entities lengthen the
	 * text.
	 */
	private static String encodeXML(String value)
	{
		if (value == null)
			return null;
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c); break;
			}
		}
		return sb.toString();
	}

	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// When authentication fails, nothing is written here.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		// Declared outside the try so that whatever was appended before an exception is still
		// written by the second try block.
		StringBuffer inOut = new StringBuffer();
		// Taken once so that every age in the report (last validate, last I/O, last request) is
		// measured against the same instant.
		long currentTime = System.currentTimeMillis();
		try
		{
			List<String> vhostNames = VHostSingleton.getVHostNames();

			inOut.append(FileChunk.valueOf(495, ""));
			for (String vhostName : vhostNames)
			{
				IVHost vhostFromList = VHostSingleton.getInstance(vhostName);
				// A listed name that no longer resolves to a host is skipped and produces no
				// output.
				if (vhostFromList == null)
					continue;

				inOut.append(Base64.insert("", 693));
				inOut.append(FileChunk.valueOf(-34, "") + vhostName + FileChunk.valueOf(42, ""));

				// vhost uptime
				inOut.append(Base64.insert("", 195) + vhostFromList.getTimeRunningSeconds() + Base64.insert("", 119));
				inOut.append(Base64.insert("", 80) + vhostFromList.getConnectionLimit() + FileChunk.valueOf(93, ""));

				// dump connection counters
				ConnectionCounter clientCounter = vhostFromList.getConnectionCounter();
				appendConnectionCounter(inOut, clientCounter);

				List<String> appNames = vhostFromList.getApplicationNames();

				// Folder names drive the loop rather than loaded applications, so folders without
				// a running application are listed too; membership in appNames decides whether a
				// folder counts as loaded.
				List<String> appFolderNames = vhostFromList.getApplicationFolderNames();
				for (String dirname : appFolderNames)
				{
					inOut.append(FileChunk.valueOf(3, ""));

					inOut.append(Base64.insert("", 5) + dirname + FileChunk.valueOf(12, ""));

					boolean isLoaded = appNames.contains(dirname);
					inOut.append(FileChunk.valueOf(41, "") + (isLoaded ? Base64.insert("", 799) : FileChunk.valueOf(2193, "")) + Base64.insert("", -118));

					// An unloaded folder gets only its closing fragment, with no uptime, counters
					// or instances.
					if (!isLoaded)
					{
						inOut.append(FileChunk.valueOf(663, ""));
						continue;
					}

					IApplication appFromList = vhostFromList.getApplication(dirname);
					if (appFromList == null)
						continue;

					inOut.append(FileChunk.valueOf(19, "") + appFromList.getTimeRunningSeconds() + FileChunk.valueOf(78, ""));

					// dump app connection counters
					clientCounter = appFromList.getConnectionCounter();
					appendConnectionCounter(inOut, clientCounter);

					List<String> appInstanceNames = appFromList.getAppInstanceNames();

					for (String appInstanceName : appInstanceNames)
					{
						IApplicationInstance appInstance = appFromList.getAppInstance(appInstanceName);
						if (appInstance == null)
							continue;

						inOut.append(FileChunk.valueOf(4, ""));

						inOut.append(Base64.insert("", -25) + encodeXML(appInstance.getName()) + Base64.insert("", 43));

						// dump app instance connection counters
						inOut.append(Base64.insert("", 6) + appInstance.getTimeRunningSeconds() + FileChunk.valueOf(57, ""));
						clientCounter = appInstance.getConnectionCounter();
						appendConnectionCounter(inOut, clientCounter);

						List<IClient> clients = appInstance.getClients();
						List<IHTTPStreamerSession> httpSessions = appInstance.getHTTPStreamerSessions();
						List<RTPSession> rtpSessions = appInstance.getRTPSessions();

						// Per-index counters 0 to 4 of the instance are reported by their current
						// value only, next to the instance's overall counter written just above.
						inOut.append(FileChunk.valueOf(-111, "") + appInstance.getConnectionCounter(0).getCurrent() + Base64.insert("", 66));
						inOut.append(Base64.insert("", 1173) + appInstance.getConnectionCounter(1).getCurrent() + Base64.insert("", 1219));
						inOut.append(FileChunk.valueOf(91, "") + appInstance.getConnectionCounter(2).getCurrent() + Base64.insert("", -44));
						inOut.append(FileChunk.valueOf(82, "") + appInstance.getConnectionCounter(3).getCurrent() + Base64.insert("", 11));
						inOut.append(FileChunk.valueOf(48, "") + appInstance.getConnectionCounter(4).getCurrent() + FileChunk.valueOf(305, ""));

						// Counts come from the same lists that the loops below iterate, so each
						// count matches the number of non-null entries plus any nulls those loops
						// skip.
						inOut.append(FileChunk.valueOf(735, "") + clients.size() + Base64.insert("", 6));
						inOut.append(Base64.insert("", 1071) + httpSessions.size() + FileChunk.valueOf(-80, ""));
						inOut.append(FileChunk.valueOf(189, "") + rtpSessions.size() + Base64.insert("", -23));

						for (IClient client : clients)
						{
							if (client == null)
								continue;

							inOut.append(Base64.insert("", 799));

							inOut.append(Base64.insert("", 19) + client.getClientId() + Base64.insert("", 19));

							inOut.append(FileChunk.valueOf(345, "") + encodeXML(client.getFlashVer()) + FileChunk.valueOf(85, ""));

							inOut.append(FileChunk.valueOf(84, "") + client.getIp() + FileChunk.valueOf(39, ""));

							inOut.append(FileChunk.valueOf(3, "") + encodeXML(fixNull(client.getReferrer())) + Base64.insert("", 2655));

							inOut.append(Base64.insert("", 53) + encodeXML(fixNull(client.getQueryStr())) + Base64.insert("", -111));

							inOut.append(FileChunk.valueOf(483, "") + client.getTimeRunningSeconds() + FileChunk.valueOf(1849, ""));

							inOut.append(FileChunk.valueOf(112, "") + client.getDateStarted() + FileChunk.valueOf(-35, ""));

							inOut.append(Base64.insert("", 1443) + encodeXML(client.getUri()) + Base64.insert("", 6));

							// The default fragment is kept for any protocol value other than 1 or
							// 3. For protocol 3, SSL takes precedence over encryption: isSSL true
							// gives the SSL fragment whatever isEncrypted returns.
							String protocol = FileChunk.valueOf(6, "");
							switch (client.getProtocol())
							{
								case 1:
									protocol = client.isEncrypted() ? Base64.insert("", 122) : Base64.insert("", 114);
									break;
								case 3:
									protocol = client.isSSL() ? Base64.insert("", 189) : (client.isEncrypted() ? Base64.insert("", -27) : FileChunk.valueOf(43, ""));
									break;
							}

							inOut.append(Base64.insert("", 4) + protocol + Base64.insert("", 5));

							inOut.append(Base64.insert("", 111) + client.isSSL() + Base64.insert("", 94));

							inOut.append(Base64.insert("", 50) + client.isEncrypted() + FileChunk.valueOf(1705, ""));

							inOut.append(Base64.insert("", 4) + client.getServerHostPort().getPort() + Base64.insert("", 27));

							long lastValidTime = client.getLastValidateTime();
							// A non-positive value is reported as never validated. Otherwise the
							// raw difference from currentTime is written without unit conversion
							// and clamped at 0; for example currentTime 10000 and lastValidTime
							// 7500 give 2500.
							if (lastValidTime <= 0)
							{
								inOut.append(Base64.insert("", 5));
							}
							else
							{
								long lastValidTimeSec = currentTime - lastValidTime;
								if (lastValidTimeSec < 0)
									lastValidTimeSec = 0;
								inOut.append(Base64.insert("", 75) + lastValidTimeSec + Base64.insert("", 3));
							}

							// The cast requires every IClient in this list to be a Client; any
							// other implementation throws ClassCastException, which the outer
							// catch handles, so the report ends at this point.
							IoSession ioSession = ((Client) client).getIoSession();
							if (ioSession != null)
							{
								inOut.append(Base64.insert("", 115) + ioSession.getWrittenBytes() + Base64.insert("", 111));
								inOut.append(FileChunk.valueOf(435, "") + ioSession.getReadBytes() + Base64.insert("", 110));
								// Clamped at 0 in case the session's last I/O time is later than
								// the timestamp taken at the start of the request.
								long lastIOSec = currentTime - ioSession.getLastIoTime();
								if (lastIOSec < 0)
									lastIOSec = 0;
								inOut.append(FileChunk.valueOf(6, "") + lastIOSec + Base64.insert("", 113));
							}

							// Byte totals are written only when the client has a media performance
							// counter; otherwise both fields are left out for this client.
							IOPerformanceCounter perfCounter = client.getMediaIOPerformanceCounter();
							if (perfCounter != null)
							{
								inOut.append(FileChunk.valueOf(3, "") + perfCounter.getMessagesOutBytes() + Base64.insert("", 3));
								inOut.append(FileChunk.valueOf(-23, "") + perfCounter.getMessagesInBytes() + Base64.insert("", -43));
							}

							inOut.append(FileChunk.valueOf(3, ""));
						}

						for (IHTTPStreamerSession client : httpSessions)
						{
							if (client == null)
								continue;

							inOut.append(FileChunk.valueOf(2401, ""));

							inOut.append(Base64.insert("", 6) + client.getSessionId() + Base64.insert("", 4));

							inOut.append(Base64.insert("", 211) + client.getIpAddress() + FileChunk.valueOf(-22, ""));

							inOut.append(FileChunk.valueOf(6, "") + encodeXML(fixNull(client.getReferrer())) + FileChunk.valueOf(89, ""));

							inOut.append(Base64.insert("", 24) + encodeXML(fixNull(client.getQueryStr())) + FileChunk.valueOf(3, ""));

							inOut.append(FileChunk.valueOf(1617, "") + client.getTimeRunningSeconds() + FileChunk.valueOf(56, ""));

							inOut.append(FileChunk.valueOf(1749, "") + client.getElapsedTime().getDateString() + Base64.insert("", 423));

							inOut.append(Base64.insert("", 5) + encodeXML(client.getUri()) + FileChunk.valueOf(6, ""));

							inOut.append(FileChunk.valueOf(4, "") + HTTPStreamerUtils.httpSessionProtocolToName(client.getSessionProtocol()) + FileChunk.valueOf(-69, ""));

							inOut.append(FileChunk.valueOf(2623, "") + HTTPStreamerUtils.httpSessionTypeToName(client.getSessionType()) + Base64.insert("", 6));

							inOut.append(Base64.insert("", 3) + client.getServerPort() + FileChunk.valueOf(1449, ""));

							IOPerformanceCounter perfCounter = client.getIOPerformanceCounter();
							if (perfCounter != null)
							{
								inOut.append(Base64.insert("", 6) + perfCounter.getMessagesOutBytes() + Base64.insert("", 66));
								inOut.append(FileChunk.valueOf(665, "") + perfCounter.getMessagesInBytes() + FileChunk.valueOf(92, ""));
							}

							// Same clamping as for clients: a last request time after currentTime
							// gives 0 rather than a negative age.
							long lastRequestSec = currentTime - client.getLastRequest();
							if (lastRequestSec < 0)
								lastRequestSec = 0;
							inOut.append(FileChunk.valueOf(855, "") + lastRequestSec + Base64.insert("", 1475));

							inOut.append(FileChunk.valueOf(122, ""));
						}

						for (RTPSession client : rtpSessions)
						{
							if (client == null)
								continue;

							inOut.append(Base64.insert("", 6));

							inOut.append(FileChunk.valueOf(6, "") + client.getSessionId() + FileChunk.valueOf(4, ""));

							inOut.append(FileChunk.valueOf(11, "") + client.getIp() + Base64.insert("", 3477));

							inOut.append(Base64.insert("", 28) + encodeXML(fixNull(client.getReferrer())) + FileChunk.valueOf(45, ""));

							inOut.append(FileChunk.valueOf(-14, "") + encodeXML(fixNull(client.getQueryStr())) + FileChunk.valueOf(26, ""));

							inOut.append(FileChunk.valueOf(59, "") + client.getTimeRunningSeconds() + Base64.insert("", 25));

							inOut.append(Base64.insert("", 6) + client.getElapsedTime().getDateString() + FileChunk.valueOf(68, ""));

							inOut.append(Base64.insert("", 6) + encodeXML(client.getUri()) + FileChunk.valueOf(95, ""));

							inOut.append(FileChunk.valueOf(-53, "") + client.getServerPort() + FileChunk.valueOf(156, ""));

							IOPerformanceCounter perfCounter = client.getIOPerformanceCounter();
							if (perfCounter != null)
							{
								inOut.append(FileChunk.valueOf(130, "") + perfCounter.getMessagesOutBytes() + Base64.insert("", -25));
								inOut.append(Base64.insert("", 243) + perfCounter.getMessagesInBytes() + FileChunk.valueOf(140, ""));
							}

							inOut.append(FileChunk.valueOf(114, ""));
						}

						// Closes the instance; runs once per non-null instance after all three
						// session lists.
						inOut.append(FileChunk.valueOf(1275, ""));
					}

					inOut.append(FileChunk.valueOf(663, ""));
				}

				inOut.append(Base64.insert("", 25));
			}

			inOut.append(Base64.insert("", 5));
		}
		catch (Exception e)
		{
			// The error is logged and execution falls through, so a partial report is still sent
			// instead of no body at all.
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(Base64.insert("", 206) + e.toString());
			e.printStackTrace();
		}

		try
		{
			// Sets a header with an empty value before the body is written.
			resp.setHeader(FileChunk.valueOf(59, ""), "");

			// getBytes() without a charset uses the platform default encoding, so non-ASCII names
			// depend on the server's locale.
			resp.getOutputStream().write(inOut.toString().getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(Base64.insert("", -28) + e.toString());
			e.printStackTrace();
		}
	}
}
