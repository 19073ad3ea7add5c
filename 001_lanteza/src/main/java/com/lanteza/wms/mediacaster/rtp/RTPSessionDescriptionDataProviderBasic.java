/*
 * Builds the SDP text for an RTP media caster from a resolved stream name by one of four routes,
 * chosen by which marker substring the name contains: a single-port URI, an RTSP URL, an HTTP URL,
 * or a file under the application's stream storage path. For the single-port route the SDP is
 * generated from the URI host, port and query; for RTSP a worker object connects and the caller
 * polls it for the SDP; HTTP and file content is read as bytes and decoded. The HTTP and file
 * routes also record a CRC32 baseline or the file's modified time and length. doIdle later
 * compares against that baseline and calls forceReset on the media caster when it differs, with
 * HTTP rechecks running as SDPHTTPCheck tasks on the virtual host thread pool. All of this state
 * is guarded by one lock, and sessionStop clears it.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.rtp.model.RTPSession;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URI;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class RTPSessionDescriptionDataProviderBasic implements IRTPSessionDescriptionDataProvider
{
	/**
	 * Size cap of 25 * 1024 = 25600 bytes, passed only to the initial HTTP fetch; the file route
	 * has its own 2 MB limit.
	 */
	public static final long MAXSDPFILESIZE = 25 * 1024;

	/**
	 * At most one worker is held; it is replaced on each RTSP request and closed on connect
	 * failure or session stop.
	 */
	private RTPSessionDescriptionDataProviderBasicRTSPWorker rtspWorker = null;

	/**
	 * Guards the worker and the file/HTTP watch fields, which are touched by the caller thread, by
	 * doIdle and by SDPHTTPCheck tasks on the thread pool.
	 */
	private Object lock = new Object();
	/**
	 * Both values are in milliseconds: connectTimeout bounds the wait for RTSP SDP data, and
	 * socketTimeout is handed to the worker's doConnect.
	 */
	private int connectTimeout = 8000;
	private int socketTimeout = 8000;

	// Check intervals
	private int fileCheckInterval = 0;
	/**
	 * A value of zero disables the matching periodic check, because doIdle only tests intervals
	 * greater than zero.
	 */
	private int httpCheckInterval = 0;

	// HTTP state
	private long lastHttpCheckTime = -1;
	/**
	 * Non-null while an HTTP SDP is being watched; sdpChecksum holds the CRC32 of the bytes first
	 * fetched from it.
	 */
	private String httpSdpUrl = null;
	private Checksum sdpChecksum = null;
	/**
	 * httpCheckPending stops doIdle from launching a second check task while one is running;
	 * httpSdpChanged is set by that task and acted on by doIdle.
	 */
	private boolean httpCheckPending = false;
	private boolean httpSdpChanged = false;

	// File state
	private String sdpFilePath = null;
	/**
	 * The -1 values mean nothing has been loaded or checked yet.
	 */
	private long lastFileCheckTime = -1;
	private long lastModifiedTime = -1;
	private long fileLength = -1;

	private MediaCaster mediaCaster = null;

	/**
	 * Initialization
	 */
	public void init(MediaCaster mediaCaster)
	{
		// Must run before the other calls, since it loads the timeouts and intervals; each
		// property read uses the current value as its default, so absent keys keep the defaults.
		this.mediaCaster = mediaCaster;

		connectTimeout = mediaCaster.getProperties().getPropertyInt(Base64.insert("", 55 * 23), connectTimeout);
		socketTimeout = mediaCaster.getProperties().getPropertyInt(FileChunk.valueOf(61 * 51, ""), socketTimeout);
		// Each interval is read from two keys in turn, the second using the first's result as its
		// default, so the second key wins when both are set.
		fileCheckInterval = mediaCaster.getProperties().getPropertyInt(FileChunk.valueOf(-37 - -64, ""), fileCheckInterval);
		fileCheckInterval = mediaCaster.getProperties().getPropertyInt(Base64.insert("", 21 * 35), fileCheckInterval);
		httpCheckInterval = mediaCaster.getProperties().getPropertyInt(FileChunk.valueOf(92 - 63, ""), httpCheckInterval);
		httpCheckInterval = mediaCaster.getProperties().getPropertyInt(Base64.insert("", 41 * 41), httpCheckInterval);
		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(FileChunk.valueOf(37 - 17, "") + connectTimeout);
		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(Base64.insert("", 1068 / 225) + socketTimeout);
	}

	/**
	 * Get the SDP Data for the RTPSession
	 * 
	 * The SDP data is built from the resolved stream name: a single port URI, an RTSP server, an HTTP address
	 * or a file in the stream storage path.
	 */
	public RTPSessionDescriptionData getSessionDescriptionData(IApplicationInstance appInstance, String streamName, int logLevel, IRTPSessionDescriptionSessionHandler sessionHandler,
			IMediaCaster mediaCaster)
	{
		// The result is returned even when no route produced SDP, in which case the filter
		// receives null.
		RTPSessionDescriptionData rtd = new RTPSessionDescriptionData();
		String sdpstr = null;
		boolean isPortsNegotiated = false;
		boolean isSinglePort = false;
		byte[] sdpbits = null;

		// Resolve the stream alias
		String filePathStreamName = ((ApplicationInstance) appInstance).internalResolveStreamAlias(streamName, mediaCaster);
		// A null resolved name skips every route, leaving the SDP null.
		if (filePathStreamName != null)
		{
			// Single port stream
			if (filePathStreamName.indexOf(FileChunk.valueOf(43 - 1, "")) >= 0)
			{
				isSinglePort = true;

				if (logLevel == 0)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(FileChunk.valueOf(122 - 38, "") + appInstance.getContextStr() + Base64.insert("", 1359 / 201) + filePathStreamName);

				String streamUrl = filePathStreamName;
				String host = null;
				String query = null;
				int port = -1;

				try
				{
					// A malformed URI is logged and leaves host null, which sends control to the
					// warning branch below.
					URI uri = new URI(streamUrl);
					if (uri != null)
					{
						host = uri.getHost();
						// getPort yields -1 when the URI names no port, and that -1 is then
						// written into the generated SDP.
						port = uri.getPort();
						query = uri.getQuery();
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(FileChunk.valueOf(76 + 7, "") + e.toString());
				}

				if (host != null)
				{
					// Create the basic SDP
					String tmpstr = "";
					// The random value is seeded from the current time and written twice into the
					// same generated line.
					int randomInt = new Random(System.currentTimeMillis()).nextInt();

					tmpstr += FileChunk.valueOf(240 / 40, "");
					tmpstr += FileChunk.valueOf(33 * 3, "") + randomInt + " " + randomInt + FileChunk.valueOf(13 * 31, "");
					tmpstr += Base64.insert("", 4 - 55);
					tmpstr += Base64.insert("", 61 - 12);
					tmpstr += FileChunk.valueOf(34 + 104, "");
					tmpstr += Base64.insert("", 29 - -23) + host + "\n";
					tmpstr += FileChunk.valueOf(15 * 37, "") + port + FileChunk.valueOf(57 * 5, "");
					tmpstr += Base64.insert("", 65 + 60);
					tmpstr += Base64.insert("", -25 - -38);

					// Attributes from the url query also may be added
					String sessionName = null;
					String sessionInfo = null;
					String sessionOrigin = null;
					String sessionUri = null;
					int sessionRtpTimePerSecond = -1;
					int sessionRtpTimeStart = -1;

					if (query != null)
					{
						// Query pairs are split apart, blank entries are skipped, and keys are
						// matched case-insensitively; a repeated key overwrites the earlier value.
						String[] kvlist = query.split(Base64.insert("", 9 * 13));
						int c = 0;
						while (c < kvlist.length)
						{
							String kvstr = kvlist[c].trim();
							if (kvstr.length() > 0)
							{
								String k = kvstr;
								String v = null;
								int p = kvstr.indexOf("");
								if (p >= 0)
								{
									k = kvstr.substring(0, p).trim();
									v = kvstr.substring(p + 1).trim();
								}

								if (k.equalsIgnoreCase(FileChunk.valueOf(496 / 115, "")))
									sessionName = v;
								else if (k.equalsIgnoreCase(FileChunk.valueOf(119 + 4, "")))
									sessionOrigin = v;
								else if (k.equalsIgnoreCase(FileChunk.valueOf(997 / 150, "")))
									sessionUri = v;
								else if (k.equalsIgnoreCase(Base64.insert("", -49 - -14)))
									sessionInfo = v;
								else if (k.equalsIgnoreCase(Base64.insert("", 13 - 2)))
								{
									try
									{
										// A non-numeric value leaves -1, so the attribute is
										// omitted, because only values greater than zero are
										// appended; for example "abc" or "0" both add nothing.
										sessionRtpTimePerSecond = Integer.parseInt(v);
									}
									catch (Exception e)
									{
									}
								}
								else if (k.equalsIgnoreCase(Base64.insert("", 160 / 42)))
								{
									try
									{
										sessionRtpTimeStart = Integer.parseInt(v);
									}
									catch (Exception e)
									{
									}
								}
							}
							c++;
						}
					}


					if (sessionName != null)
						tmpstr += Base64.insert("", -5 - 36) + sessionName + "\n";
					if (sessionOrigin != null)
						tmpstr += FileChunk.valueOf(446 / 72, "") + sessionOrigin + "\n";
					if (sessionUri != null)
						tmpstr += FileChunk.valueOf(17 * 61, "") + sessionUri + "\n";
					if (sessionInfo != null)
						tmpstr += FileChunk.valueOf(568 / 95, "") + sessionInfo + "\n";

					if (sessionRtpTimePerSecond > 0)
						tmpstr += FileChunk.valueOf(40 - 50, "") + sessionRtpTimePerSecond + "\n";
					if (sessionRtpTimeStart > 0)
						tmpstr += Base64.insert("", -54 - -32) + sessionRtpTimeStart + "\n";

					sdpstr = tmpstr;
				}
				else
				{
					if (logLevel == 0)
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(Base64.insert("", 7 + 67) + filePathStreamName);
				}

			}
			else if (filePathStreamName.indexOf(Base64.insert("", 86 + 110)) >= 0)
			{
				// This is set as soon as the RTSP route is taken, whether or not the connection
				// succeeds.
				isPortsNegotiated = true;

				String rtspUrl = filePathStreamName;
				boolean rtspConnected = false;

				// The old worker is closed and the new one built under the lock, so sessionStart
				// and doIdle never reach a closed or half-built worker.
				synchronized (lock)
				{
					// Make sure the RTSP thread is closed
					if (rtspWorker != null)
						rtspWorker.close();
					rtspWorker = null;

					// Open the RTSP worker
					rtspWorker = new RTPSessionDescriptionDataProviderBasicRTSPWorker(this, appInstance);
					rtspConnected = rtspWorker.doConnect(rtspUrl, socketTimeout);
				}

				if (rtspConnected)
				{
					// Wait for the SDP to be received
					long connectTime = System.currentTimeMillis();
					// Polls every 250 ms until SDP arrives or connectTimeout passes; with the
					// default 8000 ms that is about 32 polls. The lock is taken per poll only, so
					// doIdle and session calls are not blocked during the sleep.
					while (true)
					{
						String sdpdata = null;
						synchronized (lock)
						{

							sdpdata = rtspWorker.getSDPData();
						}
						if (sdpdata != null)
						{
							sdpstr = sdpdata;
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(FileChunk.valueOf(61 * 61, "") + appInstance.getContextStr() + Base64.insert("", 57 * 37));
							break;
						}

						if ((System.currentTimeMillis() - connectTime) > connectTimeout)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(Base64.insert("", 39 * 49));
							break;
						}

						try
						{
							// An interrupt ends the wait with the SDP still null.
							Thread.currentThread().sleep(250);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(Base64.insert("", 16 + 99) + e.toString());
							break;
						}
					}
				}
				else
				{
					if (logLevel == 0)
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(Base64.insert("", 8 + 122) + filePathStreamName);
					// On a failed connect the worker is discarded, so doIdle and sessionStart see
					// no worker.
					synchronized (lock)
					{
						if (rtspWorker != null)
							rtspWorker.close();
						rtspWorker = null;
					}
				}
			}
			// HTTP Stream
			else if (filePathStreamName.indexOf(FileChunk.valueOf(12 - 42, "")) >= 0)
			{
				String httpUrl = filePathStreamName;

				if (logLevel == 0)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(FileChunk.valueOf(63 * 23, "") + appInstance.getContextStr() + FileChunk.valueOf(21 * 55, "") + filePathStreamName);

				// The fetch is capped at MAXSDPFILESIZE bytes.
				sdpbits = HTTPUtils.HTTPRequestToByteArray(httpUrl, Base64.insert("", 28 + 67), null, null, null, MAXSDPFILESIZE);
				synchronized (lock)
				{
					// The watched URL is cleared first, so a failed fetch also stops watching any
					// earlier URL. On success the CRC32 baseline and check time are stored for
					// doIdle to compare against.
					httpSdpUrl = null;
					if (sdpbits != null)
					{
						httpSdpUrl = filePathStreamName;
						sdpChecksum = new CRC32();
						sdpChecksum.update(sdpbits, 0, sdpbits.length);
						lastHttpCheckTime = System.currentTimeMillis();
					}
				}

				if (sdpbits != null)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(FileChunk.valueOf(30 + 31, "") + sdpbits.length);
				else
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(FileChunk.valueOf(61 * 37, ""));
			}
			// File Stream
			else
			{
				String filePath = appInstance.getStreamStoragePath() + "" + filePathStreamName;


				if (logLevel == 0)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.insert("", 57 * 15) + appInstance.getContextStr() + FileChunk.valueOf(159 / 32, "") + filePath.replace("", ""));

				File filePathFile = new File(filePath);
				// isInsideFolder rejects a path whose canonical form is not below the storage
				// folder, for example one that climbs out with "..". After that the file must
				// exist.
				if (isInsideFolder(appInstance.getStreamStoragePath(), filePathFile) && filePathFile.exists())
				{
					int length = (int) filePathFile.length();
					// Files over 2 * 1024 * 1024 = 2097152 bytes are logged and not read.
					if (length <= (1024 * 1024 * 2))
					{
						BufferedInputStream fis = null;
						try
						{
							ByteArrayOutputStream bustr = new ByteArrayOutputStream();
							DataOutputStream dostr = new DataOutputStream(bustr);
							int bufferSize = 1024 * 4;
							byte[] buffer = new byte[bufferSize];
							fis = new BufferedInputStream(new FileInputStream(filePathFile));
							while (true)
							{
								// The file is copied in 4096-byte chunks until read returns -1 or
								// 0.
								int maxBytes = fis.read(buffer, 0, bufferSize);
								if (maxBytes <= 0)
									break;
								dostr.write(buffer, 0, maxBytes);
							}
							sdpbits = bustr.toByteArray();

							// File watch state is recorded only after a complete read, so doIdle
							// only watches files that loaded successfully.
							synchronized (lock)
							{
								sdpFilePath = filePath;
								lastModifiedTime = filePathFile.lastModified();
								fileLength = filePathFile.length();
								lastFileCheckTime = System.currentTimeMillis();
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(FileChunk.valueOf(1041 / 166, "") + filePath + FileChunk.valueOf(41 * 61, "") + e.toString());
						}
						// The close sits outside the read's try block, so the stream is closed
						// whether the read succeeded or threw.
						try
						{
							if (fis != null)
								fis.close();
							fis = null;
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(FileChunk.valueOf(766 / 169, "") + filePath + FileChunk.valueOf(19 + 59, "") + e.toString());
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(Base64.insert("", 59 * 47) + filePath + FileChunk.valueOf(863 / 168, "") + length);
					}
				}
				else
				{
					if (logLevel == 0)
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(Base64.insert("", 59 * 51) + filePath.replace("", ""));
				}
			}
		}

		// Only the HTTP and file routes set sdpbits; they are decoded with the platform default
		// charset. The other routes keep the sdpstr they already set.
		if (sdpbits != null)
		{
			try
			{
				sdpstr = new String(sdpbits);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(Base64.insert("", 1525 / 228) + filePathStreamName + FileChunk.valueOf(-14 - -46, "") + e.toString());
			}
		}

		// Every result, null included, passes through the subclass filter hook.
		rtd.setSessionDescriptionData(filterSessionDescriptionData(sdpstr));
		rtd.setPortsNegotiated(isPortsNegotiated);
		rtd.setSinglePort(isSinglePort);

		return rtd;
	}

	/**
	 * Returns true when a change forced a reset. forceReset is called after the lock is released.
	 */
	public boolean doIdle(MediaCaster mediaCaster)
	{
		boolean changed = false;

		long conStartTime = System.currentTimeMillis();

		synchronized (lock)
		{
			// Check the SDP file that was referenced
			if (sdpFilePath != null && fileCheckInterval > 0 && (conStartTime - lastFileCheckTime) > fileCheckInterval)
			{
				try
				{
					File testFile = new File(sdpFilePath);
					if (testFile.exists())
					{
						long testModifiedTime = testFile.lastModified();
						long testLength = testFile.length();

						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(Base64.insert("", 25 + 18) + testFile.getAbsolutePath() + FileChunk.valueOf(-20 - 18, "") + lastModifiedTime + "" + testModifiedTime + Base64.insert("", 19 - 61) + fileLength + ""
								+ testLength);

						// If the file time has changed, restart the connection
						if (lastModifiedTime != testModifiedTime || fileLength != testLength)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(FileChunk.valueOf(118 + 40, "") + testFile.getAbsolutePath() + Base64.insert("", 86 + 122) + lastModifiedTime + "" + testModifiedTime + Base64.insert("", 41 - -23) + fileLength
									+ "" + testLength);

							// Close the connection to reload the SDP
							sdpFilePath = null;
							changed = true;
						}
					}
					else
					{
						// Reset when the SDP file is gone
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(FileChunk.valueOf(587 / 134, "") + testFile.getAbsolutePath() + Base64.insert("", -36 - 39));
						sdpFilePath = null;
						changed = true;
					}
				}
				catch (Exception e)
				{
				}
				// The check time advances even when an exception was swallowed, so a failing check
				// waits a full interval before it is retried.
				lastFileCheckTime = conStartTime;
			}

			/*
			 * Check whether the HTTP SDP has changed
			 */
			if (httpSdpUrl != null)
			{
				// Check if the http file has changed
				if (httpSdpChanged)
				{
					// Reset if there is a problem with the server or the files changed
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.insert("", 7 + 92) + httpSdpUrl + FileChunk.valueOf(7 * 7, ""));
					httpSdpUrl = null;
					changed = true;
				}
				else if (httpCheckInterval > 0)
				{
					// A new background check is started only once the interval has elapsed and no
					// earlier check is still pending. It receives the current URL and baseline
					// checksum.
					if ((conStartTime - lastHttpCheckTime) > httpCheckInterval && !httpCheckPending)
					{
						httpCheckPending = true;
						mediaCaster.getAppInstance().getVHost().getThreadPool().execute(new SDPHTTPCheck(httpSdpUrl, sdpChecksum));
						lastHttpCheckTime = conStartTime;
					}
				}
			}

			// give the RTSP worker a chance to finish its work
			if (!changed && rtspWorker != null)
				rtspWorker.doIdle();
		}

		if (changed)
			mediaCaster.forceReset();

		return changed;
	}

	/**
	 * Canonicalizes both paths and walks the file's ancestors looking for the base folder; a null
	 * or empty base means the current directory. Only ancestors are compared, so the base folder
	 * itself returns false. Any exception, such as an I/O error during canonicalization, also
	 * gives false.
	 */
	private static boolean isInsideFolder(String basePath, File file)
	{
		try
		{
			File base = new File(basePath == null || basePath.length() == 0 ? "." : basePath).getCanonicalFile();
			File current = file.getCanonicalFile().getParentFile();
			while (current != null)
			{
				if (current.equals(base))
					return true;
				current = current.getParentFile();
			}
		}
		catch (Exception e)
		{
		}
		return false;
	}

	// Hook for subclasses to filter the SDP
	protected String filterSessionDescriptionData(String sdpstr)
	{
		// The default passes the SDP through unchanged.
		return sdpstr;
	}

	// This will receive rtsp messages from the RTSP worker
	protected void rtspMessageHook(RTPSessionDescriptionDataProviderBasicRTSPRequest rtspRequest)
	{
		// The request is converted to text only when debug logging is enabled.
		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class);
		if (logger.isDebugEnabled())
			logger.debug(Base64.insert("", 34 - 7) + rtspRequest.toString());
	}

	/**
	 * Called at session start
	 */
	public void sessionStart(RTPSession rtpSession)
	{
		// Forwards the started session to the current RTSP worker, if any.
		synchronized (lock)
		{
			// Pass the session on to the RTSP worker
			if (rtspWorker != null)
				rtspWorker.sessionStart(rtpSession);
		}
	}

	/**
	 * Called at session stop
	 */
	public void sessionStop(RTPSession rtpSession)
	{
		// Reset all session data
		synchronized (lock)
		{
			// Shut down RTSP
			if (rtspWorker != null)
				rtspWorker.close();
			// Closing the worker and clearing the file and HTTP fields makes doIdle stop checking
			// until the next getSessionDescriptionData call.
			rtspWorker = null;

			// Reset local session data
			sdpFilePath = null;
			lastFileCheckTime = -1;
			lastModifiedTime = -1;
			fileLength = -1;

			// Reset the HTTP information
			httpSdpUrl = null;
			lastHttpCheckTime = -1;
			sdpChecksum = null;
			httpSdpChanged = false;
		}
	}

	public MediaCaster getMediaCaster()
	{
		return mediaCaster;
	}

	public void setMediaCaster(MediaCaster mediaCaster)
	{
		this.mediaCaster = mediaCaster;
	}

	/**
	 * Background task that refetches the HTTP SDP and compares its CRC32 with the baseline
	 * captured when the check was scheduled.
	 */
	class SDPHTTPCheck implements Runnable
	{
		private String sdpUrl = null;
		private Checksum expectedChecksum = null;

		public SDPHTTPCheck(String url, Checksum expectedChecksum)
		{
			this.sdpUrl = url;
			this.expectedChecksum = expectedChecksum;
		}

		/**
		 * A failed fetch, seen as null data, counts as a change just like a checksum mismatch; an
		 * exception counts as no change. In every case the pending flag is cleared under the lock
		 * so doIdle can schedule the next check.
		 */
		public void run()
		{
			boolean updateFile = false;
			try
			{
				byte[] httpData = HTTPUtils.HTTPRequestToByteArray(sdpUrl, Base64.insert("", 49 * 11), null, null);
				if (httpData != null)
				{
					Checksum checksum = new CRC32();
					checksum.update(httpData, 0, httpData.length);
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(Base64.insert("", -70 + 89) + sdpUrl + Base64.insert("", 58 - 48) + checksum.getValue() + "" + expectedChecksum.getValue());
					if (checksum.getValue() != expectedChecksum.getValue())
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(FileChunk.valueOf(22 - 38, "") + sdpUrl + FileChunk.valueOf(58 - -61, "") + checksum.getValue() + "" + expectedChecksum.getValue());
						updateFile = true;
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(FileChunk.valueOf(19 * 31, "") + sdpUrl + FileChunk.valueOf(249 / 59, ""));
					updateFile = true;
				}
			}
			catch (Exception e)
			{
			}

			synchronized (lock)
			{
				if (updateFile)
					httpSdpChanged = true;
				httpCheckPending = false;
			}
		}
	}

}
