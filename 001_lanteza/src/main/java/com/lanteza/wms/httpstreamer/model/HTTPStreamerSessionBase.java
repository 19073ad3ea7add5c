/*
 * Holds the per-client state of an HTTP streaming session and the shared lifecycle logic that
 * subclasses build on. This state includes request details copied from the incoming request, the
 * bound media stream and application instance, timeout bookkeeping, redirect settings and the set
 * of stream domain strings the session may access. Most mutable flags, the file-info map and the
 * user-header map are guarded by the lock object, while the stream-name-part map and the
 * stream-domain set each synchronize on themselves. shutdownLocked deactivates the session,
 * notifies the adapter and deregisters it from the application instance. shutdown releases
 * repeater locks, writes a final play log entry and closes and unregisters the stream.
 * updateLoggingValues and clearLoggingValues bracket each log or stream-removal call with global
 * log values.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Declared abstract, so only subclasses are instantiated; they inherit the fields below as
 * protected state.
 */
public abstract class HTTPStreamerSessionBase implements IHTTPStreamerSession
{
/**
 * Formats in the GMT zone with the default locale; getHTTPDate uses it for the date header that
 * doSessionRedirect sets. FastDateFormat is thread-safe, so one instance can serve concurrent
 * calls.
 */
protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(FileChunk.valueOf(126 + 117, ""), SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);
	
	/**
	 * Private and read or written only under lock; only subclasses can change it, through
	 * setValidated.
	 */
	private boolean validated = false;
	protected String sessionId = null;
	protected int sessionType = 0;
	protected int sessionProtocol = -1;
	protected IVHost vhost = null;
	protected IApplicationInstance appInstance = null;
	/**
	 * While false, isTimeout reports no timeout no matter how much time has passed.
	 */
	protected boolean timeoutSession = false;
	/**
	 * Idle limit, in the same units as the nowTime values passed to touch and isTimeout; the
	 * session times out only when the gap strictly exceeds it.
	 */
	protected int sessionTimeout = 20000;
	/**
	 * A value of -1 means touch has never run, so isTimeout measures from firstCheck instead.
	 */
	protected long lastRequest = -1;
	/**
	 * Set by the first isTimeout call; this gives sessions that are never touched a starting point
	 * for their timeout clock.
	 */
	protected long firstCheck = -1;
	/**
	 * Monitor for the timeout fields, flags, user headers and file-info map; the stream and
	 * appInstance fields are read under it during shutdown.
	 */
	protected Object lock = new Object();
	protected boolean isActive = true;
	protected boolean acceptSession = true;
	protected IMediaStream stream = null;
	protected boolean isPlayLogged = false;
	/**
	 * Baselines holding the stream's I/O counters from the previous addIOPerformance and
	 * addIOPerformance2 calls. Keeping two baselines lets two separate totals each be fed from
	 * their own previous snapshot.
	 */
	protected IOPerformanceCounter totalIOPerformanceLast = new IOPerformanceCounter();
	protected IOPerformanceCounter totalIOPerformance2Last = new IOPerformanceCounter();
	protected ConnectionHolder connectionHolder = new ConnectionHolder(null);
	protected IHTTPStreamerAdapter httpStreamerAdapter = null;
	protected String liveStreamingPacketizer = null;
	protected String ipAddress = null;
	/**
	 * Guarded by synchronizing on the map itself, not on lock.
	 */
	protected Map<String, HTTPStreamerStreamNameParts> streamNamePartMap = new HashMap<String, HTTPStreamerStreamNameParts>();
	protected String streamName = null;
	protected String streamExt = null;
	protected String serverIp = null;
	protected int serverPort = 80;
	protected String userAgent = null;
	protected String uri = null;
	protected String referrer = null;
	protected String queryStr = null;
	protected String userQueryStr = null;
	/**
	 * Guarded by lock; addUserHTTPHeaders copies these entries into outgoing responses.
	 */
	protected Map<String,String> userHTTPHeaders = new HashMap<String,String>();
	protected String cookieStr = null;
	/**
	 * Filled from the request by extractHTTPRequestInfo and read without locking.
	 */
	protected Map<String,String> httpHeaders = new HashMap<String,String>();
	protected HTTPStreamerMediaCasterStreamLock	mediaCasterStreamLock = new HTTPStreamerMediaCasterStreamLock();
	protected long streamPosition = 0;
	protected IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	/**
	 * Guarded by synchronizing on the set itself; entries are usually built by getStreamDomainStr.
	 */
	protected Set<String> streamDomainStrSet = new HashSet<String>();
	protected WMSProperties properties = new WMSProperties();
	protected ElapsedTimer elapsedTime = new ElapsedTimer();
	/**
	 * Guarded by lock; updateLoggingValues looks entries up by the current stream name.
	 */
	protected Map<String, HTTPStreamerFileInfo> fileInfoMap = new HashMap<String, HTTPStreamerFileInfo>();
	protected long playStart = 0;
	protected long playDuration = -1;
	
	protected boolean redirectSession = false;
	/**
	 * Response code used by doSessionRedirect unless redirectSession(url, code) or the setter
	 * replaces it.
	 */
	protected int redirectSessionCode = 302;
	protected String redirectSessionURL = null;
	protected byte[] redirectSessionBody = null;
	protected String redirectSessionContentType = null;
	
	private DvrSessionInfo dvrSessionInfo;
	
	protected boolean isHTTPOrigin = false;
	
    public static final String DATEFORMAT = ""; 

	public String getStreamDomainStr(IApplicationInstance appInstance, String streamName)
	{
		// Joins vhost name, context string and stream name with fixed separators.
		// addStreamDomainStrs uses the same method, so stored entries and later lookups are built
		// alike. The appInstance passed in must be non-null and have a vhost.
		return appInstance.getVHost().getName() + "" + appInstance.getContextStr() + "" + streamName;
	}

	public void lockRepeaterStreams(List<String> streamNames, String rType, String distribution, String prefix)
	{
		// Delegates to the stream lock helper with this session's appInstance; shutdown later
		// releases the locks through unlockRepeaterStreams with the same instance.
		mediaCasterStreamLock.lockRepeaterStreams(streamNames, appInstance, rType, distribution, prefix);
	}

	private final void unlockRepeaterStreams()
	{
		mediaCasterStreamLock.unlockRepeaterStreams(appInstance);
	}
	
	public ConnectionHolder getConnectionHolder()
	{
		return connectionHolder;
	}

	public Object getLock()
	{
		return lock;
	}

	public String getSessionId()
	{
		return sessionId;
	}

	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}

	/**
	 * Records activity for isTimeout; once called, the firstCheck fallback no longer applies.
	 */
	public void touch(long nowTime)
	{
		synchronized (lock)
		{
			lastRequest = nowTime;
		}
	}

	public long getLastRequest()
	{
		return lastRequest;
	}

	/**
	 * Example with sessionTimeout 20000: after touch(1000), isTimeout(21000) gives a gap of 20000,
	 * which is not greater, so false; isTimeout(21001) gives true. With no touch, a first call at
	 * 5000 sets firstCheck, and a call at 25001 then times out.
	 */
	public boolean isTimeout(long nowTime)
	{
		synchronized (lock)
		{
			boolean isTimeout = false;
			// This runs even when timeoutSession is false, so the clock starts at the first poll
			// rather than when timeouts are enabled.
			if (firstCheck == -1)
				firstCheck = nowTime;
			if (timeoutSession)
			{
				if (lastRequest >= 0)
				{
					if ((nowTime - lastRequest) > sessionTimeout)
						isTimeout = true;
				}
				else
				{
					if ((nowTime - firstCheck) > sessionTimeout)
						isTimeout = true;
				}
			}
			return isTimeout;
		}
	}

	public void setActive(boolean isActive)
	{
		synchronized (lock)
		{
			this.isActive = isActive;
		}
	}

	public boolean isActive()
	{
		synchronized (lock)
		{
			return isActive;
		}
	}

	/**
	 * Threads that are not VHostWorkerThread instances are left untouched.
	 */
	public void setThreadContext(IApplicationInstance appInstance)
	{
		Thread currentThread = Thread.currentThread();
		if (currentThread instanceof VHostWorkerThread)
		{
			((VHostWorkerThread) currentThread).setAppInstance(appInstance);
		}
	}

	/**
	 * Reads appInstance under lock, then does the rest outside it, so the adapter and application
	 * callbacks never run while this session's lock is held. Each step catches its own exception,
	 * so a failing adapter still lets the session be removed from the application instance.
	 */
	public void shutdownLocked()
	{
		IApplicationInstance appInstance = null;

		synchronized (lock)
		{
			appInstance = this.appInstance;
		}

		if (appInstance != null)
			setThreadContext(appInstance);

		// Marked inactive before the adapter is told, so isActive already returns false during the
		// adapter's shutdown work.
		setActive(false);
		
		try
		{
			// The adapter receives appInstance even when it is null.
			if (httpStreamerAdapter != null)
				httpStreamerAdapter.shutdownSession(appInstance, this);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(FileChunk.valueOf(33 * 3, ""));
		}

		if (appInstance != null)
		{
			try
			{
				appInstance.removeHTTPStreamerSession(this);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.insert("", -47 - -41));
			}
		}
	}

	/**
	 * Runs its steps in a fixed order: release repeater locks, log the end of play, clear the
	 * stream field, close the stream, remove it from the application's stream map, and detach this
	 * session from it. Each step has its own try block so one failure does not skip the rest.
	 */
	public void shutdown()
	{
		IMediaStream stream = null;
		IApplicationInstance appInstance = null;
		MediaStreamMap streamMap = null;

		synchronized (lock)
		{
			stream = this.stream;
			appInstance = this.appInstance;
		}

		if (appInstance != null)
		{
			// The stream map is captured only when an application instance exists; otherwise the
			// removal step below is skipped.
			streamMap = appInstance.getStreams();
			setThreadContext(appInstance);
		}

		try
		{
			unlockRepeaterStreams();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(FileChunk.valueOf(45 * 63, ""));
		}

		try
		{
			// Logs only if a play was logged; resetting the flag afterwards means a second
			// shutdown call writes no second entry.
			if (stream != null && isPlayLogged())
			{
				// Global values are set just before the info call and removed just after it, so
				// they are present only while this entry is written.
				updateLoggingValues();
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(null, stream, FileChunk.valueOf(-28 - -27, ""), "",200,stream.getName());
				clearLoggingValues();
				setPlayLogged(false);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.insert("", 980 / 231));
		}

		// Cleared under lock before closing, so code reading the field under lock no longer finds
		// the stream once it is being closed.
		synchronized (lock)
		{
			this.stream = null;
		}

		if (stream != null)
		{
			try
			{
				stream.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.insert("", -41 + 82));
			}
		}

		if (stream != null)
		{
			if (streamMap != null)
			{
				try
				{
					// The same set-and-clear bracket surrounds stream removal, so logging
					// triggered by removeStream sees this session's values.
					updateLoggingValues();
					streamMap.removeStream(stream.getSrc());
					clearLoggingValues();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(FileChunk.valueOf(71 + 21, ""));
				}
			}

			// Breaks the stream's link back to this session, even when no stream map was
			// available.
			stream.setHTTPStreamerSession(null);
		}
	}

	public IMediaStream getStream()
	{
		return stream;
	}

	public void setStream(IMediaStream stream)
	{
		this.stream = stream;
	}

	/**
	 * @return the timeoutSession
	 */
	public boolean isTimeoutSession()
	{
		synchronized (lock)
		{
			return timeoutSession;
		}
	}

	/**
	 * @param timeoutSession the timeoutSession to set
	 */
	public void setTimeoutSession(boolean timeoutSession)
	{
		synchronized (lock)
		{
			this.timeoutSession = timeoutSession;
		}
	}

	public int getSessionTimeout()
	{
		synchronized (lock)
		{
			return sessionTimeout;
		}
	}

	public void setSessionTimeout(int sessionTimeout)
	{
		synchronized (lock)
		{
			this.sessionTimeout = sessionTimeout;
		}
	}

	public boolean isValidated()
	{
		synchronized (lock)
		{
			return validated;
		}
	}

	protected void setValidated(boolean validated)
	{
		synchronized (lock)
		{
			this.validated = validated;
		}
	}

	/**
	 * Test-and-set under lock: the first caller gets false and sets the flag, and every later
	 * caller gets true. This lets exactly one caller log the start of play until
	 * setPlayLogged(false) resets it.
	 */
	public boolean checkAndSetPlayLogged()
	{
		synchronized (lock)
		{
			boolean wasLogged = isPlayLogged;
			if (!wasLogged)
				isPlayLogged = true;
			return wasLogged;
		}
	}

	public boolean isPlayLogged()
	{
		synchronized (lock)
		{
			return isPlayLogged;
		}
	}

	public void setPlayLogged(boolean isPlayLogged)
	{
		synchronized (lock)
		{
			this.isPlayLogged = isPlayLogged;
		}
	}

	/**
	 * Does nothing without a stream. Otherwise it passes a clone of the stream's counter and the
	 * previous baseline to addDifference on the given total, then keeps that clone as the new
	 * baseline. The first baseline is a fresh counter.
	 */
	public void addIOPerformance(IOPerformanceCounter totalIOPerformance)
	{
		if (stream != null)
		{
			IOPerformanceCounter ioPerformance = stream.getMediaIOPerformance().clone();
			totalIOPerformance.addDifference(ioPerformance, totalIOPerformanceLast);
			totalIOPerformanceLast = ioPerformance;
		}
	}
	
	/**
	 * Same as addIOPerformance but with its own baseline, so calls here do not disturb the first
	 * total's baseline.
	 */
	public void addIOPerformance2(IOPerformanceCounter totalIOPerformance)
	{
		if (stream != null)
		{
			IOPerformanceCounter ioPerformance = stream.getMediaIOPerformance().clone();
			totalIOPerformance.addDifference(ioPerformance, totalIOPerformance2Last);
			totalIOPerformance2Last = ioPerformance;
		}
	}

	public IHTTPStreamerAdapter getHTTPStreamerAdapter()
	{
		return httpStreamerAdapter;
	}

	public void setHTTPStreamerAdapter(IHTTPStreamerAdapter httpStreamerAdapter)
	{
		this.httpStreamerAdapter = httpStreamerAdapter;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public int getSessionType()
	{
		return sessionType;
	}

	public void setSessionType(int sessionType)
	{
		this.sessionType = sessionType;
	}

	public String getLiveStreamingPacketizer()
	{
		return liveStreamingPacketizer;
	}

	public void setLiveStreamingPacketizer(String liveStreamingPacketizer)
	{
		this.liveStreamingPacketizer = liveStreamingPacketizer;
	}

	public String getIpAddress()
	{
		return ipAddress;
	}

	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	/**
	 * Publishes this session's request, stream, file and I/O details as global log values;
	 * clearLoggingValues undoes it. The session id is parsed as an int, so a non-numeric id throws
	 * NumberFormatException. appInstance and the vhost must be non-null.
	 */
	public void updateLoggingValues()
	{
		WMSLoggerFactory.putGlobalLogValue(FileChunk.valueOf(40 + 107, ""), new Integer(Integer.parseInt(getSessionId())));
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 427 / 133), getIpAddress());
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 13 * 25), "");
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 225 / 48), appInstance.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.valueOf(1028 / 216, ""), appInstance.getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 38 - 6), getVHost().getName());
		String requestFilePath = getUri();
		String queryStr = getQueryStr();
		// The query string is appended only when it is non-null and non-empty.
		if (queryStr != null && queryStr.length() > 0)
			requestFilePath += ("" + queryStr);
		String referrer = getReferrer();
		// A null referrer is replaced by an empty string so the replace call below has a string to
		// work on.
		if (referrer == null)
			referrer = "";
		referrer = referrer.replace("", FileChunk.valueOf(17 - -61, ""));
		// Base URL built from the server address and port taken from the request; two values below
		// carry the path with the query and two carry the bare URI.
		String fullURL = Base64.insert("", -41 - 8) + serverIp + "" + serverPort + "";
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", -48 - -60), fullURL + requestFilePath);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.valueOf(9 * 3, ""), fullURL + getUri());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.valueOf(1047 / 201, ""), fullURL + requestFilePath);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.valueOf(7 + 58, ""), fullURL + getUri());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.valueOf(31 * 19, ""), streamName);

		// A non-null query, even an empty one, is published; a null query removes the three values
		// so none remain from an earlier call.
		if (queryStr != null)
		{
			WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 297 / 90), queryStr);
			WMSLoggerFactory.putGlobalLogValue(FileChunk.valueOf(697 / 116, ""), queryStr);
			WMSLoggerFactory.putGlobalLogValue(FileChunk.valueOf(733 / 172, ""), queryStr);
		}
		else
		{
			WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", -29 - 15));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.valueOf(1544 / 250, ""));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.valueOf(282 / 53, ""));
		}

		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 80 + 90), referrer);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.valueOf(55 - -4, ""), userAgent);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.valueOf(-59 - -32, ""), serverIp);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.valueOf(519 / 147, ""), serverPort);
		HTTPStreamerFileInfo fileInfo = getFileInfo(streamName);
		// File values are set only when file info was stored under the current stream name.
		if (fileInfo != null)
		{
			WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 37 - 47), fileInfo.getFileName());
			WMSLoggerFactory.putGlobalLogValue(FileChunk.valueOf(300 / 74, ""), fileInfo.getFileExt());
			WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 6 + 4), new Long(fileInfo.getFileSize()));
			WMSLoggerFactory.putGlobalLogValue(FileChunk.valueOf(1449 / 237, ""), new Double(fileInfo.getFileLength()));
		}

		WMSLoggerFactory.putGlobalLogValue(FileChunk.valueOf(45 * 47, ""), new Long(ioPerformanceCounter.getMessagesOutBytes()));
		WMSLoggerFactory.putGlobalLogValue(FileChunk.valueOf(11 * 61, ""), new Long(ioPerformanceCounter.getMessagesInBytes()));
		// Divides the elapsed time by 1000.0 before logging it; 2500 becomes 2.5.
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 102 - 60), new Double((double) elapsedTime.getTime() / 1000.0));
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 45 * 35), new Long(streamPosition));
	}

	/**
	 * Removes the global values set by updateLoggingValues; call it after each use so they do not
	 * stay attached to unrelated log entries.
	 */
	public void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", -15 - -42));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 86 - 58));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 17 * 49));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.valueOf(658 / 216, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", -54 - 46));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 61 * 3));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.valueOf(-1 - -28, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.valueOf(-16 - -48, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.valueOf(-40 - 51, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 13 + 98));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", -53 - 8));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.valueOf(51 * 57, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.valueOf(766 / 208, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 57 * 15));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 490 / 94));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 282 / 77));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.valueOf(776 / 112, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.valueOf(-62 - -52, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 28 + 15));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 9 * 23));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", -50 - 52));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.valueOf(67 + 107, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 108 / 33));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 49 * 53));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 920 / 201));
	}

	public int getSessionProtocol()
	{
		return sessionProtocol;
	}
	
	public void setSessionProtocol(int sessionProtocol)
	{
		this.sessionProtocol = sessionProtocol;
	}

	public String getServerIp()
	{
		return serverIp;
	}

	public void setServerIp(String serverIp)
	{
		this.serverIp = serverIp;
	}

	public int getServerPort()
	{
		return serverPort;
	}

	public void setServerPort(int serverPort)
	{
		this.serverPort = serverPort;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	public String getUri()
	{
		return uri;
	}

	public void setUri(String uri)
	{
		this.uri = uri;
	}

	public String getReferrer()
	{
		return referrer;
	}

	public void setReferrer(String referrer)
	{
		this.referrer = referrer;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	/**
	 * Plain unsynchronized flag write, unlike the lock-guarded flags above.
	 */
	public void rejectSession()
	{
		acceptSession = false;
	}

	public void acceptSession()
	{
		acceptSession = true;
	}

	public boolean isAcceptSession()
	{
		return acceptSession;
	}

	public void setAcceptSession(boolean acceptSession)
	{
		this.acceptSession = acceptSession;
	}

	public String getCookieStr()
	{
		return cookieStr;
	}

	public void setCookieStr(String cookieStr)
	{
		this.cookieStr = cookieStr;
	}

	/**
	 * Copies referrer, host, port, URI, query, user agent, cookie and remote address from the
	 * request, then merges every request header into httpHeaders. A null host header leaves
	 * serverIp null and the port at the request's server port.
	 */
	public void extractHTTPRequestInfo(IHTTPRequest httpRequest)
	{
		setReferrer(httpRequest.getHeader(FileChunk.valueOf(-28 - -11, "")));

		String host = httpRequest.getHeader(FileChunk.valueOf(25 * 61, ""));
		int port = httpRequest.getServerPort();
		if (host != null)
		{
			// Any index of zero or more splits the host value: the part after it becomes the port
			// and the part before it the host.
			int ci = host.indexOf("");
			if (ci >= 0)
			{
				try
				{
					// A port that fails to parse is ignored, and the request's own server port is
					// kept.
					port = Integer.parseInt(host.substring(ci + 1));
				}
				catch (Exception e)
				{
				}

				host = host.substring(0, ci);
			}
		}
		setServerIp(host);
		setServerPort(port);

		String uri = httpRequest.getHeader(Base64.insert("", 38 - 58));
		String queryStr = null;
		if (uri != null)
		{
			// Decoded before splitting, so the split below works on the decoded text.
			uri = HTTPStreamerUtils.urlDecode(uri);
			int ci = uri.indexOf("");
			// Requires an index above zero, unlike the host split; a match at index 0 keeps the
			// whole URI and leaves the query null.
			if (ci > 0)
			{
				queryStr = uri.substring(ci + 1);
				uri = uri.substring(0, ci);
			}
		}
		setUri(uri);
		setQueryStr(queryStr);

		setUserAgent(httpRequest.getHeader(Base64.insert("", -3 - -60)));
		setCookieStr(httpRequest.getHeader(Base64.insert("", 35 * 5)));
		setIpAddress(httpRequest.getRemoteAddr());
		
		// putAll adds to the existing map and overwrites matching keys; headers from earlier calls
		// that are absent now are kept.
		httpHeaders.putAll(httpRequest.getHeaderMap());
	}

	/**
	 * Iterates under lock so a concurrent setUserHTTPHeader cannot change the map during the copy
	 * into the response.
	 */
	public void addUserHTTPHeaders(IHTTPResponse httpRes)
	{
		synchronized (lock)
		{
			if (userHTTPHeaders.size() > 0)
			{
				for (String key : userHTTPHeaders.keySet())
					httpRes.setHeader(key, userHTTPHeaders.get(key));
			}
		}
	}

	public void setUserHTTPHeader(String key, String value)
	{
		synchronized (lock)
		{
			userHTTPHeaders.put(key, value);
		}
	}

	/**
	 * Returns a copy made under lock, so callers can change it without touching the session's map.
	 */
	public Map<String, String> getUserHTTPHeaders()
	{
		synchronized (lock)
		{
			Map<String, String> headers = new HashMap<String, String>();
			headers.putAll(userHTTPHeaders);
			return headers;
		}
	}

	/**
	 * Returns a copy, so callers cannot change the stored headers; no lock is taken.
	 */
	public Map<String, String> getHTTPHeaderMap()
	{
		Map<String, String> m = new HashMap<String, String>();
		m.putAll(httpHeaders);
		return m;
	}

	public String getHTTPHeader(String key)
	{
		String value = httpHeaders.get(key);
		return value;
	}

	/**
	 * Lowercases the key first, unlike getHTTPHeader, which uses it as given. A missing header, a
	 * non-numeric value or a null key all yield 0; "42" yields 42 and "abc" yields 0.
	 */
	public int getHTTPIntHeader(String key)
	{
		try
		{
			String strValue = httpHeaders.get(key.toLowerCase());
			if (strValue == null)
				return 0;
			return Integer.parseInt(strValue);
		}
		catch (Exception e)
		{
			return 0;
		}
	}
	
	public Set<String> getHTTPHeaderNames()
	{
		Set<String> headerNames = new HashSet<String>();
		headerNames.addAll(httpHeaders.keySet());
		return headerNames;
	}
	
	/**
	 * Synchronizes on the map itself, matching containsStreamNameParts and putStreamNameParts.
	 */
	public HTTPStreamerStreamNameParts getStreamNameParts(String key)
	{
		synchronized (streamNamePartMap)
		{
			return streamNamePartMap.get(key);
		}
	}
	
	public boolean containsStreamNameParts(String key)
	{
		synchronized (streamNamePartMap)
		{
			return streamNamePartMap.containsKey(key);
		}
	}
	
	public void putStreamNameParts(String key, HTTPStreamerStreamNameParts value)
	{
		synchronized (streamNamePartMap)
		{
			streamNamePartMap.put(key, value);
		}
	}
	
	public long getStreamPosition()
	{
		return streamPosition;
	}

	public void setStreamPosition(long streamPosition)
	{
		this.streamPosition = streamPosition;
	}

	public IOPerformanceCounter getIOPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	/**
	 * File-info access shares the session lock with the timeout and flag fields.
	 */
	public HTTPStreamerFileInfo getFileInfo(String key)
	{
		synchronized (lock)
		{
			return fileInfoMap.get(key);
		}
	}

	public void putFileInfo(String key, HTTPStreamerFileInfo value)
	{
		synchronized (lock)
		{
			fileInfoMap.put(key, value);
		}
	}

	public boolean isFileInfo(String key)
	{
		synchronized (lock)
		{
			return fileInfoMap.containsKey(key);
		}
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	/**
	 * Same check as containsStreamDomainStr.
	 */
	public boolean isValidStreamDomainStr(String str)
	{
		synchronized (streamDomainStrSet)
		{
			return streamDomainStrSet.contains(str);
		}
	}
	
	/**
	 * Copies the set under its monitor and joins outside it, adding a separator only between
	 * entries. An empty set gives an empty string, and the order follows the set's iteration
	 * order, not insertion order.
	 */
	public String validStreamDomainToString()
	{
		List<String> list = new ArrayList<String>();
		synchronized (streamDomainStrSet)
		{
			list.addAll(streamDomainStrSet);
		}
		String str = "";
		for (String s : list)
		{
			if (str.length() > 0)
				str += "";
			str += s;
		}
		return str;
	}
	
	public boolean containsStreamDomainStr(String str)
	{
		synchronized (streamDomainStrSet)
		{
			return streamDomainStrSet.contains(str);
		}
	}
	
	public void removeStreamDomainStr(String streamDomainStr)
	{
		synchronized (streamDomainStrSet)
		{
			streamDomainStrSet.remove(streamDomainStr);
		}
	}
	
	public List<String> getStreamDomainStrList()
	{
		List<String> streamDomainStrList = new ArrayList<String>();
		synchronized (streamDomainStrSet)
		{
			streamDomainStrList.addAll(streamDomainStrSet);
		}
		return streamDomainStrList;
	}
	
	/**
	 * Converts each name with getStreamDomainStr and this session's appInstance; duplicates
	 * collapse because the target is a set. addStreamDomainStr, by contrast, takes an already
	 * built string.
	 */
	public void addStreamDomainStrs(List<String> streamNames)
	{
		synchronized (streamDomainStrSet)
		{
			for (String streamName : streamNames)
			{
				String streamDomainStr = getStreamDomainStr(appInstance, streamName);
				streamDomainStrSet.add(streamDomainStr);
			}
		}
	}
	
	public void addStreamDomainStr(String streamDomainStr)
	{
		synchronized (streamDomainStrSet)
		{
			streamDomainStrSet.add(streamDomainStr);
		}
	}
	
	public ElapsedTimer getElapsedTime()
	{
		return elapsedTime;
	}

	public String getTimeRunning()
	{
		return elapsedTime.getTimeString();
	}
	
	public double getTimeRunningSeconds()
	{
		return elapsedTime.getTimeSeconds();
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
	
	public String getUserQueryStr()
	{
		return userQueryStr;
	}

	public void setUserQueryStr(String userQueryStr)
	{
		this.userQueryStr = userQueryStr;
	}
	
	public void setDvrSessionInfo(DvrSessionInfo sessionInfo) {
		this.dvrSessionInfo = sessionInfo;
	}
	
	public DvrSessionInfo getDvrSessionInfo() {
		return this.dvrSessionInfo;
	}

	public long getPlayStart()
	{
		return playStart;
	}
	
	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}
	
	public long getPlayDuration()
	{
		return playDuration;
	}

	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}
	
	public boolean isRedirectSession()
	{
		return redirectSession;
	}
	
	public void setRedirectSession(boolean redirectSession)
	{
		this.redirectSession = redirectSession;
	}
	
	public int getRedirectSessionCode()
	{
		return redirectSessionCode;
	}

	public void setRedirectSessionCode(int redirectSessionCode)
	{
		this.redirectSessionCode = redirectSessionCode;
	}
	
	public String getRedirectSessionURL()
	{
		return redirectSessionURL;
	}
	
	public void setRedirectSessionURL(String redirectSessionURL)
	{
		this.redirectSessionURL = redirectSessionURL;
	}
	
	/**
	 * Leaves redirectSessionCode unchanged, so the default 302 applies unless it was set earlier.
	 */
	public void redirectSession(String url)
	{
		redirectSession = true;
		this.redirectSessionURL = url;
	}
	
	public void redirectSession(String url, int code)
	{
		redirectSession = true;
		redirectSessionURL = url;
		redirectSessionCode = code;
	}
	
	/**
	 * Formats the current time with the GMT formatter and appends a fixed suffix.
	 */
	public String getHTTPDate()
	{
		String value = fastDateFormat.format(new Date()) + FileChunk.valueOf(31 + 48, "");
		return value;
	}
	
	public byte[] getRedirectSessionBody()
	{
		return redirectSessionBody;
	}

	public void setRedirectSessionBody(byte[] redirectSessionBody)
	{
		this.redirectSessionBody = redirectSessionBody;
	}
	
	public String getRedirectSessionContentType()
	{
		return redirectSessionContentType;
	}
	
	public void setRedirectSessionContentType(String redirectSessionContentType)
	{
		this.redirectSessionContentType = redirectSessionContentType;
	}

	/**
	 * Sets the redirect URL header and the content type only when each is non-null, then the user
	 * headers, the date header and the response code. The body is written last and only when
	 * present. Any exception is logged with its text and swallowed, so headers set before the
	 * failure may remain on the response.
	 */
	public void doSessionRedirect(IHTTPResponse httpResp)
	{
		try
		{
			String sessionRedirectURL = getRedirectSessionURL();
			if (sessionRedirectURL != null)
				httpResp.setHeader(Base64.insert("", -5 - 24), sessionRedirectURL);

			String redirectContentType = getRedirectSessionContentType();
			if (redirectContentType != null)
				httpResp.setHeader(FileChunk.valueOf(53 - -47, ""), redirectContentType);

			// User headers are added after the built-in ones and before the body is written.
			addUserHTTPHeaders(httpResp);
			
			String date = getHTTPDate();
			httpResp.setHeader(FileChunk.valueOf(-33 - -60, ""), date);
			httpResp.setResponseCode(getRedirectSessionCode());
			if (redirectSessionBody != null)
				httpResp.getOutputStream().write(redirectSessionBody);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.insert("", -13 + 77) + e.toString());
		}
	}
	
	public boolean isHTTPOrigin()
	{
		return isHTTPOrigin;
	}

	public void setHTTPOrigin(boolean isHTTPOrigin)
	{
		this.isHTTPOrigin = isHTTPOrigin;
	}
}
