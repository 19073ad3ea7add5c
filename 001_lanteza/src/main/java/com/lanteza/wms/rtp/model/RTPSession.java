/*
 * Holds the state of one RTSP/RTP client session: its streams (by id and in the order added), the
 * owning virtual host and application instance, authentication handlers, request details, I/O
 * counters, packetizer overrides and redirect settings. setAppInstance registers the session with
 * an instance and arms shutdown, and shutdown later does its work at most once per arming: it
 * disconnects from the connection counter under the vhost's application write lock, removes the
 * session from the instance and shuts down each stream. RTSP method events are passed to
 * registered IRTSPActionNotify listeners over a snapshot of the listener list. updateLoggingValues
 * and clearLoggingValues publish and remove global log values through WMSLoggerFactory.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.support.BaseIoSession;

/**
 * Most fields are plain state read and written through accessors; the few that have rules of their
 * own are noted where they are declared.
 */
public class RTPSession
{
	/**
	 * Values for lastAuthenticateMethod, which starts at AUTHMETHOD_UNKNOWN and changes only
	 * through setLastAuthenticateMethod.
	 */
	public static final int AUTHMETHOD_UNKNOWN = 0;
	public static final int AUTHMETHOD_PLAY = 1;
	public static final int AUTHMETHOD_PUBLISH = 2;

	protected String sessionId = null;
	protected String rtspTunnelingSessionId = null;
	/**
	 * streams and streamsOrder hold the same RTPStream objects; addRTSPStream and removeRTSPStream
	 * update both, and the list's order is what lets the no-argument getRTSPStream pick the most
	 * recently added stream.
	 */
	protected Map<String, RTPStream> streams = new HashMap<String, RTPStream>();
	protected List<RTPStream> streamsOrder = new ArrayList<RTPStream>();

	protected IVHost vhost = null;
	protected String userAgent = FileChunk.valueOf(9 - 20, ">88/7");
	protected String cookieStr = null;
	protected String ip = FileChunk.valueOf(51 * 3, "((,2-0/.0");
	protected boolean isSessionValid = true;
	protected IAuthenticateRTSP authenticatePlayHandler = null;
	protected IAuthenticateRTSP authenticatePublishHandler = null;
	protected int lastAuthenticateMethod = AUTHMETHOD_UNKNOWN;
	protected IApplicationInstance appInstance = null;
	/**
	 * Marks the session as armed for shutdown; set by setAppInstance and cleared by shutdown under
	 * lock, so a second shutdown call finds it null and does nothing.
	 */
	protected IApplicationInstance appInstanceShutdown = null;
	protected boolean loggedConnect = false;
	protected WMSProperties properties = new WMSProperties();
	protected boolean isDescribe = false;
	protected boolean isAnnounce = false;

	/**
	 * Bound to this session at construction; shutdown unhooks it and sets it to null, so
	 * getRTPWriteListener returns null after shutdown.
	 */
	protected RTPWriteListener rtpWriteListener = new RTPWriteListener(this);
	protected long timeCreated = -1;

	protected IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	/**
	 * Snapshots of ioPerformanceCounter taken at the last addIOPerformance and addIOPerformance2
	 * calls respectively; keeping two separate baselines lets two callers each receive only what
	 * accumulated since their own previous call.
	 */
	protected IOPerformanceCounter totalIOPerformanceLast = new IOPerformanceCounter();
	protected IOPerformanceCounter totalIOPerformance2Last = new IOPerformanceCounter();
	/**
	 * Handed to the connection counter's disconnect during shutdown; the constructor sets its
	 * connection type to 1.
	 */
	protected ConnectionHolder connectionHolder = new ConnectionHolder(null);
	protected boolean isConnected = false;

	protected RTPIdleHandler idleHandler = null;

	protected String serverIp = null;
	protected int serverPort = 80;
	protected String uri = null;
	protected String referrer = null;
	protected String queryStr = null;
	protected List<IRTSPActionNotify> actionListeners = new ArrayList<IRTSPActionNotify>();
	protected ElapsedTimer elapsedTime = new ElapsedTimer();

	/**
	 * Stays at -1 until setAppInstance copies the instance's RTP idle frequency.
	 */
	protected int idleFrequency = -1;
	protected boolean debugRTSPSession = false;
	/**
	 * Play range bounds default to -1.0; nothing in this class reads them except the getters.
	 */
	protected double rtspPlayRangeStart = -1.0;
	protected double rtspPlayRangeStop = -1.0;

	protected boolean shutdownClient = false;

	/**
	 * Per-session packetizer overrides keyed by track id; each map stays null until its first put,
	 * and the getters fall back to the RTPContext when there is no entry.
	 */
	protected Map<Integer, RTPPacketizerItem> audioPacketizers = null;
	protected Map<Integer, RTPPacketizerItem> videoPacketizers = null;
	protected Map<Integer, RTPPacketizerItem> streamPacketizers = null;

	protected boolean redirectSession = false;
	protected int redirectSessionCode = 302;
	protected String redirectSessionMessage = FileChunk.valueOf(15 * 11, "WCCA[OHX");
	protected String redirectSessionURL = null;

	/**
	 * Guards only appInstanceShutdown, so the check-and-clear in shutdown and the store in
	 * setAppInstance do not interleave.
	 */
	protected Object lock = new Object();
	protected BaseIoSession ioSession = null;

	/**
	 * Records the creation time in milliseconds and sets the connection type on the holder before
	 * any other use of it.
	 */
	public RTPSession(String sessionId)
	{
		this.sessionId = sessionId;
		this.timeCreated = System.currentTimeMillis();
		connectionHolder.setConnectionType(1);
	}

	public void acceptSession()
	{
		isSessionValid = true;
	}

	public void rejectSession()
	{
		isSessionValid = false;
	}

	public String getSessionId()
	{
		return sessionId;
	}

	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}

	/**
	 * Sets the stream's back reference first, then stores it under its id and appends it to the
	 * order list. A second stream with an id already present replaces the map entry while the list
	 * keeps both, and the newer one is last.
	 */
	public void addRTSPStream(RTPStream stream)
	{
		stream.setSession(this);
		streams.put(stream.getStreamId(), stream);
		streamsOrder.add(stream);
	}

	/**
	 * Returns null and leaves the list untouched when no stream has this id; otherwise the same
	 * object is removed from both collections.
	 */
	public RTPStream removeRTSPStream(String stream_id)
	{
		RTPStream stream = streams.remove(stream_id);
		if (stream != null)
			streamsOrder.remove(stream);
		return stream;
	}

	public RTPStream getRTSPStream(String stream_id)
	{
		return streams.get(stream_id);
	}

	/**
	 * Returns the most recently added stream still present, or null when the session has no
	 * streams.
	 */
	public RTPStream getRTSPStream()
	{
		RTPStream stream = null;
		if (streamsOrder.size() > 0)
			stream = streamsOrder.get(streamsOrder.size() - 1);
		return stream;
	}

	public IVHost getVHost()
	{
		return vhost;
	}
	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public String getUserAgent()
	{
		return userAgent;
	}
	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	/**
	 * Forwards the touch to each stream in the map; with no streams it does nothing.
	 */
	public void touch()
	{
		for(RTPStream s : streams.values())
			s.touch();
	}

	public void shutdown()
	{
		shutdown(new RTPRequestStatus());
	}

	/**
	 * The real shutdown proceeds only for the caller that finds appInstanceShutdown non-null, so
	 * concurrent or repeated calls after one arming act once.
	 */
	public void shutdown(RTPRequestStatus rts)
	{
		boolean doShutdown = false;

		// The test and the clear happen together under lock; done separately, two threads could
		// both see a non-null value and both run the teardown.
		synchronized(lock)
		{
			if(appInstanceShutdown != null)
			{
				appInstanceShutdown = null;
				doShutdown = true;
			}
		}

		if(doShutdown)
		{
			// Disconnection from the connection counter happens only when the session is marked
			// connected, and the returned key is then checked before the connected flag is
			// cleared.
			if(isConnected())
			{
				IApplicationInstance appInstance = this.appInstance;
				if(appInstance != null)
				{
					byte[] key = disconnectFromInstance(appInstance);
					if(key != null)
						verifyDisconnectKey(key);
				}
				setConnected(false);
			}

			// The session is removed from the instance whether or not it was connected.
			this.appInstance.removeRTPSession(this);

			// Each stream is shut down in its own try block, so an exception from one is logged
			// and the remaining streams are still shut down.
			for(RTPStream stream : streams.values())
			{
				try
				{
					stream.shutdown(rts);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.insert("WRW[lyxeb`!cyggpzay\"9", 980 / 177)+e.toString());
				}
			}

			// Both collections are cleared after the loop so the map is not changed while it is
			// being iterated.
			streams.clear();
			streamsOrder.clear();

			if(rtpWriteListener != null)
				rtpWriteListener.unhook();
			rtpWriteListener = null;
		}
	}

	/**
	 * Builds a key by copying ModuleConnect.lc and XOR-ing each byte with a byte of a BigInteger
	 * taken from MediaStreamBase.sinfo, read cyclically from offset 11; with a 3-byte value, key
	 * bytes 0, 1, 2, 3 use value bytes 2, 0, 1, 2. It then calls the connection counter's
	 * disconnect with the holder and key, and returns the key for verifyDisconnectKey.
	 */
	final private byte[] disconnectFromInstance(IApplicationInstance appInstance)
	{
		byte[] key = null;
		key = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, key, 0, ModuleConnect.lc.length);
		byte[] bytes = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.valueOf(96 + 36, "v4"))).toByteArray();
		for (int i = 0; i < key.length; i++)
			key[i] ^= bytes[(i+11)%bytes.length];
		WMSReadWriteLock rwLock = appInstance.getVHost().getApplicationLock();
		// The vhost's application write lock is held around disconnect and released in finally; an
		// exception is logged, and the key is still returned.
		rwLock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().disconnect(getConnectionHolder(), key);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSession.class).error(FileChunk.valueOf(240 / 51, "VQVTmzybcc kybq|z{stlZuurx}kinlXmkrbzgkgQ7.")+e.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
		return key;
	}

	/**
	 * Rebuilds an expected key from ModuleConnect.lc by XOR-ing each byte with bytes of two sinfo
	 * values, read cyclically from offsets 11 and 8, and compares it byte by byte with verify,
	 * which must be at least as long as lc. At the first differing byte it logs both values and
	 * ends the JVM with status 1.
	 */
	final private void verifyDisconnectKey(byte[] verify)
	{
		byte[] disconnectKey = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, disconnectKey, 0, ModuleConnect.lc.length);
		BigInteger si1 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.valueOf(62 - -59, "+k"));
		BigInteger si2 = (BigInteger)MediaStreamBase.sinfo.get(Base64.insert("%j", -26 - 15));
		byte[] bytes1 = si1.toByteArray();
		byte[] bytes2 = si2.toByteArray();
		for (int i = 0; i < ModuleConnect.lc.length; i++)
		{
			disconnectKey[i] ^= bytes1[(i+11)%bytes1.length];
			disconnectKey[i] ^= bytes2[(i+8)%bytes2.length];
			if (verify[i] != disconnectKey[i])
			{
				WMSLoggerFactory.getLogger(null).error(Base64.insert("aelj6S{~{Q7", 511 / 170)+verify[i]+":"+disconnectKey[i]);
				System.exit(1);
			}
		}
	}

	public boolean isSessionValid()
	{
		return isSessionValid;
	}
	public void setSessionValid(boolean isSessionValid)
	{
		this.isSessionValid = isSessionValid;
	}
	public IAuthenticateRTSP getAuthenticatePublishHandler()
	{
		return authenticatePublishHandler;
	}
	public void setAuthenticatePublishHandler(IAuthenticateRTSP authenticatePublishHandler)
	{
		this.authenticatePublishHandler = authenticatePublishHandler;
	}
	public IAuthenticateRTSP getAuthenticatePlayHandler()
	{
		return authenticatePlayHandler;
	}
	public void setAuthenticatePlayHandler(IAuthenticateRTSP authenticatePlayHandler)
	{
		this.authenticatePlayHandler = authenticatePlayHandler;
	}
	public int getLastAuthenticateMethod()
	{
		return lastAuthenticateMethod;
	}
	public void setLastAuthenticateMethod(int lastAuthenticateMethod)
	{
		this.lastAuthenticateMethod = lastAuthenticateMethod;
	}
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	/**
	 * The session is added to the new instance before the field is set. A null argument leaves the
	 * idle frequency unchanged but clears appInstanceShutdown, so a later shutdown does nothing.
	 */
	public void setAppInstance(IApplicationInstance appInstance)
	{
		if(appInstance != null)
			appInstance.addRTPSession(this);

		this.appInstance = appInstance;
		synchronized(lock)
		{
			appInstanceShutdown = appInstance;
		}
		if(appInstance != null)
			setIdleFrequency(appInstance.getRTPIdleFrequency());
	}

	public boolean isLoggedConnect()
	{
		return loggedConnect;
	}
	public void setLoggedConnect(boolean loggedConnect)
	{
		this.loggedConnect = loggedConnect;
	}

	public String getIp()
	{
		return ip;
	}
	public void setIp(String ip)
	{
		this.ip = ip;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public boolean isDescribe()
	{
		return isDescribe;
	}
	public void setDescribe(boolean isDescribe)
	{
		this.isDescribe = isDescribe;
	}

	public boolean isAnnounce()
	{
		return isAnnounce;
	}
	public void setAnnounce(boolean isAnnounce)
	{
		this.isAnnounce = isAnnounce;
	}

	/**
	 * Non-short-circuit OR; both flags are plain booleans, so the result equals a logical OR.
	 */
	public boolean isAnnounceOrDescribe()
	{
		return isAnnounce | isDescribe;
	}

	public RTPWriteListener getRTPWriteListener()
	{
		return rtpWriteListener;
	}

	/**
	 * Does nothing unless the most recently added stream exists and has a non-null getStream.
	 * Otherwise it clones the live counter, passes the clone and the previous snapshot to
	 * ioCounter.addDifference, and keeps the clone as the new snapshot, so the snapshot keeps the
	 * values from this call.
	 */
	public void addIOPerformance(IOPerformanceCounter ioCounter)
	{
		RTPStream stream = getRTSPStream();
		if(stream == null)
			return;

		if(stream.getStream() != null)
		{
			IOPerformanceCounter ioPerfSession = getIOPerformanceCounter();
			ioPerfSession = ioPerfSession.clone();
			ioCounter.addDifference(ioPerfSession, totalIOPerformanceLast);
			totalIOPerformanceLast = ioPerfSession;
		}
	}

	/**
	 * Same steps as addIOPerformance but against totalIOPerformance2Last, so calls here do not
	 * move the baseline used there.
	 */
	public void addIOPerformance2(IOPerformanceCounter ioCounter)
	{
		RTPStream stream = getRTSPStream();
		if(stream == null)
			return;

		if(stream.getStream() != null)
		{
			IOPerformanceCounter ioPerfSession = getIOPerformanceCounter();
			ioPerfSession = ioPerfSession.clone();
			ioCounter.addDifference(ioPerfSession, totalIOPerformance2Last);
			totalIOPerformance2Last = ioPerfSession;
		}
	}

	public ConnectionHolder getConnectionHolder()
	{
		return connectionHolder;
	}

	public boolean isConnected()
	{
		return isConnected;
	}

	public void setConnected(boolean isConnected)
	{
		this.isConnected = isConnected;
	}

	public RTPIdleHandler getIdleHandler()
	{
		return idleHandler;
	}

	public void setIdleHandler(RTPIdleHandler idleHandler)
	{
		this.idleHandler = idleHandler;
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
	 * Requires a session id that Integer.parseInt accepts (a NumberFormatException is thrown
	 * otherwise) and non-null app instance and vhost, since their names are read without checks.
	 */
	public void updateLoggingValues()
	{
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("e*kecnby#ft", 1382 / 210), new Integer(Integer.parseInt(getSessionId())));
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("v;~h", 63 + 118), ip);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.valueOf(683 / 184, "`)uth|f"), "rtsp");
		WMSLoggerFactory.putGlobalLogValue(FileChunk.valueOf(-63 - -8, "1g*<="), getAppInstance().getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.valueOf(53 * 19, "7}0\"#=;%#"), getAppInstance().getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("w=gz|ga", 33 * 47), getVHost().getName());

		String uri = this.getUri();

		String queryStr = this.getQueryStr();
		// The query is appended with "?" only when it is non-empty, so the local uri can differ
		// from this.uri, and both forms are published below.
		if(queryStr != null && queryStr.length() > 0)
			uri += "?" + queryStr;

		String referrer = this.getReferrer();
		if(referrer == null)
			referrer = "";
		referrer.replace("|", Base64.insert("\"?j", -50 - 39));

		String baseURL = "";

		// A base made of a fixed prefix plus serverIp and serverPort is built only when uri is
		// non-null and, lower-cased, does not contain the string returned by Base64.insert;
		// otherwise the base stays empty and uri is published as is.
		if(uri != null && uri.toLowerCase().indexOf(Base64.insert("?)(", 366 / 71)) < 0)
		{
			baseURL = FileChunk.valueOf(-11 - -35, "jmik&21") + serverIp + ":" + serverPort;
			if(!uri.startsWith("/"))
				baseURL = "/" + baseURL;
		}

		String streamNameLogging = null;
		RTPStream rtspStream = getRTSPStream();
		if(rtspStream != null)
		{
			streamNameLogging = rtspStream.getStreamNameLogging();
		}

		// Two of these keys get the base plus the uri with its query, the other two the base plus
		// the bare this.uri.
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("r/vvl", 59 + 102), baseURL + uri);
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("fu*}{c&\u007fykb", 1088 / 205), baseURL + this.uri);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.valueOf(-10 - -59, "i?`ag\u007f"), baseURL + uri);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.valueOf(9 * 13, "-{$-+3v/);2"), baseURL + this.uri);
		// The stream name is removed when there is none, so a value left from an earlier call is
		// not published for this session.
		if(streamNameLogging != null)
		{
			WMSLoggerFactory.putGlobalLogValue(FileChunk.valueOf(53 * 39, "k9fxvu|"), streamNameLogging);
		}
		else
		{
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.valueOf(25 * 37, "e3ln`of"));
		}

		// Only a null query removes these values; an empty query is still published as an empty
		// string.
		if(queryStr != null)
		{
			WMSLoggerFactory.putGlobalLogValue(FileChunk.valueOf(34 - 20, "v\"cd`z9dcrj`"), queryStr);
			WMSLoggerFactory.putGlobalLogValue(FileChunk.valueOf(105 + 11, ",x%994?v-(;-y"), queryStr);
			WMSLoggerFactory.putGlobalLogValue(FileChunk.valueOf(56 + 6, "}lm40*i43\":0"), queryStr);
		}
		else
		{
			WMSLoggerFactory.removeGlobalLogValue(Base64.insert("a7hiow214'1=", 15 * 55));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.valueOf(122 - 92, "f2socna(wrm{s"));
			WMSLoggerFactory.removeGlobalLogValue(Base64.insert("pg8ceq4knyog", 46 + 5));
		}

		// Uses the field, not the local copy defaulted to "", so a null referrer is passed through
		// as null.
		WMSLoggerFactory.putGlobalLogValue(FileChunk.valueOf(56 - 43, "n#}uwwafpd"), this.referrer);
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("`)pubz$klicz", 27 * 25), userAgent);

		WMSLoggerFactory.putGlobalLogValue(Base64.insert("8a$>", 36 + 39), serverIp);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.valueOf(39 - 32, "t%yeyx"), serverPort);
		// Byte counts stay 0 when the session has no stream, even if the counter holds traffic.
		long outBytes = 0, inBytes = 0;
		if(rtspStream != null)
		{
			outBytes = getIOPerformanceCounter().getMessagesOutBytes();
			inBytes = getIOPerformanceCounter().getMessagesInBytes();
		}
		WMSLoggerFactory.putGlobalLogValue(FileChunk.valueOf(45 - 43, "q`)g\u007fsmz"), new Long(outBytes));
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("6%z: .>/", 7 * 35), new Long(inBytes));

		// The timer value is divided by 1000.0, so 2500 is published as 2.5.
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("i?wagwcqvt", 7 * 39), new Double(elapsedTime.getTime() / 1000.0));

		// Media values are published only when there is a stream with a media reader; duration is
		// divided by 1000.0 in the same way as the elapsed time.
		if(rtspStream != null)
		{
			IMediaReader mediaReader = rtspStream.getMediaReader();
			if(mediaReader != null)
			{
				WMSLoggerFactory.putGlobalLogValue(Base64.insert("u#iy}w>zt{r", 61 * 17), mediaReader.getPath());
				WMSLoggerFactory.putGlobalLogValue(Base64.insert("}+aaeo&iuz", 3 + 34), mediaReader.getMediaExtension());
				WMSLoggerFactory.putGlobalLogValue(FileChunk.valueOf(17 * 7, "/u?379p-6zd"), new Long(mediaReader.getLength()));
				WMSLoggerFactory.putGlobalLogValue(FileChunk.valueOf(38 + 108, "j>r|zr5u\u007fu{iv"), new Double(mediaReader.getDuration() / 1000.0));
				WMSLoggerFactory.putGlobalLogValue(FileChunk.valueOf(9 * 37, "5c< >!"), new Long(rtspStream.getVODLastTimeTC()));
			}
		}
	}

	/**
	 * Removes a fixed set of global log value keys, built through FileChunk.valueOf and
	 * Base64.insert as in updateLoggingValues.
	 */
	public void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("`)fjnmg~&ei", 705 / 209));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.valueOf(11 * 49, "x1tn"));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.valueOf(99 + 4, "$e98$8\""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("4`/? ", 14 - -62));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("}+fxyce\u007fy", -55 - -60));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.valueOf(40 + 14, "n:nquhh"));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("u*}{c", 1083 / 165));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.valueOf(46 - 16, "}l-tpj)vrbe"));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.valueOf(23 + 118, "n}\"ec{>e`sea"));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.valueOf(5 * 47, "(a?+)5# 6&"));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert(".c:#4 ~5239,", 27 * 55));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.valueOf(12 + 13, "j7rl"));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("p)uiu|", 455 / 145));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("k9s\u007f{}4tzqx", 47 * 61));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.valueOf(996 / 159, "~*n`fn!hv{"));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("c1{wse,qj~`", 3 * 9));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("8l$*( k+-'-?$", 31 + 65));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("<3|0* 0%", 63 + 16));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.valueOf(584 / 128, "gv+eq}ox"));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("r&\u007f}a|", 27 + 15));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.valueOf(9 + 85, "&r340*"));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.valueOf(41 * 43, ";i635!d9?) "));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.valueOf(49 * 43, "c1np~-$"));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("v\"cd`z9dcrj`", 95 + 47));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.valueOf(-24 - -41, "i?`zt{r5ho~nd"));
	}

	/**
	 * Adding and removing synchronize on the list itself, the same monitor copyActionListeners
	 * uses.
	 */
	public void addActionListener(IRTSPActionNotify listener)
	{
		synchronized(actionListeners)
		{
			actionListeners.add(listener);
		}
	}

	public void removeActionListener(IRTSPActionNotify listener)
	{
		synchronized(actionListeners)
		{
			actionListeners.remove(listener);
		}
	}

	/**
	 * Copies under the list's monitor and returns null when there are no listeners, so callers
	 * skip the loop without allocating. Listeners are then called outside the monitor, so a
	 * listener may add or remove listeners during its callback without changing the list being
	 * iterated.
	 */
	final private List<IRTSPActionNotify> copyActionListeners()
	{
		List<IRTSPActionNotify> currentListeners = null;

		synchronized(actionListeners)
		{
			if(actionListeners.size() > 0)
			{
				currentListeners = new ArrayList<IRTSPActionNotify>();
				currentListeners.addAll(actionListeners);
			}
		}

		return currentListeners;
	}

	/**
	 * Each on* method follows this pattern; there is no try block, so an exception from one
	 * listener propagates and the remaining listeners are not called.
	 */
	public void onDescribe(RTSPRequestMessage request, RTSPResponseMessages messages)
	{
		List<IRTSPActionNotify> currentListeners = copyActionListeners();
		if(currentListeners != null)
		{
			for(IRTSPActionNotify listener : currentListeners)
			{
				listener.onDescribe(this, request, messages);
			}
		}
	}

	public void onAnnounce(RTSPRequestMessage request, RTSPResponseMessages messages)
	{
		List<IRTSPActionNotify> currentListeners = copyActionListeners();
		if(currentListeners != null)
		{
			for(IRTSPActionNotify listener : currentListeners)
			{
				listener.onAnnounce(this, request, messages);
			}
		}
	}

	public void onGetParameter(RTSPRequestMessage request, RTSPResponseMessages messages)
	{
		List<IRTSPActionNotify> currentListeners = copyActionListeners();
		if(currentListeners != null)
		{
			for(IRTSPActionNotify listener : currentListeners)
			{
				listener.onGetParameter(this, request, messages);
			}
		}
	}

	public void onSetParameter(RTSPRequestMessage request, RTSPResponseMessages messages)
	{
		List<IRTSPActionNotify> currentListeners = copyActionListeners();
		if(currentListeners != null)
		{
			for(IRTSPActionNotify listener : currentListeners)
			{
				listener.onSetParameter(this, request, messages);
			}
		}
	}

	public void onOptions(RTSPRequestMessage request, RTSPResponseMessages messages)
	{
		List<IRTSPActionNotify> currentListeners = copyActionListeners();
		if(currentListeners != null)
		{
			for(IRTSPActionNotify listener : currentListeners)
			{
				listener.onOptions(this, request, messages);
			}
		}
	}

	public void onPause(RTSPRequestMessage request, RTSPResponseMessages messages)
	{
		List<IRTSPActionNotify> currentListeners = copyActionListeners();
		if(currentListeners != null)
		{
			for(IRTSPActionNotify listener : currentListeners)
			{
				listener.onPause(this, request, messages);
			}
		}
	}

	public void onPlay(RTSPRequestMessage request, RTSPResponseMessages messages)
	{
		List<IRTSPActionNotify> currentListeners = copyActionListeners();
		if(currentListeners != null)
		{
			for(IRTSPActionNotify listener : currentListeners)
			{
				listener.onPlay(this, request, messages);
			}
		}
	}

	public void onRecord(RTSPRequestMessage request, RTSPResponseMessages messages)
	{
		List<IRTSPActionNotify> currentListeners = copyActionListeners();
		if(currentListeners != null)
		{
			for(IRTSPActionNotify listener : currentListeners)
			{
				listener.onRecord(this, request, messages);
			}
		}
	}

	public void onRedirect(RTSPRequestMessage request, RTSPResponseMessages messages)
	{
		List<IRTSPActionNotify> currentListeners = copyActionListeners();
		if(currentListeners != null)
		{
			for(IRTSPActionNotify listener : currentListeners)
			{
				listener.onRedirect(this, request, messages);
			}
		}
	}

	public void onSetup(RTSPRequestMessage request, RTSPResponseMessages messages)
	{
		List<IRTSPActionNotify> currentListeners = copyActionListeners();
		if(currentListeners != null)
		{
			for(IRTSPActionNotify listener : currentListeners)
			{
				listener.onSetup(this, request, messages);
			}
		}
	}

	public void onTeardown(RTSPRequestMessage request, RTSPResponseMessages messages)
	{
		List<IRTSPActionNotify> currentListeners = copyActionListeners();
		if(currentListeners != null)
		{
			for(IRTSPActionNotify listener : currentListeners)
			{
				listener.onTeardown(this, request, messages);
			}
		}
	}

	public int getIdleFrequency()
	{
		return idleFrequency;
	}

	public void setIdleFrequency(int idleFrequency)
	{
		this.idleFrequency = idleFrequency;
	}

	public boolean isDebugRTSPSession()
	{
		return debugRTSPSession;
	}

	public void setDebugRTSPSession(boolean debugRTPSession)
	{
		this.debugRTSPSession = debugRTPSession;
	}

	public String getRTSPTunnelingSessionId()
	{
		return rtspTunnelingSessionId;
	}

	public void setRTSPTunnelingSessionId(String rtspTunnelingSessionId)
	{
		this.rtspTunnelingSessionId = rtspTunnelingSessionId;
	}

	public double getRTSPPlayRangeStart()
	{
		return rtspPlayRangeStart;
	}
	public void setRTSPPlayRangeStart(double rtspPlayRangeStart)
	{
		this.rtspPlayRangeStart = rtspPlayRangeStart;
	}
	public double getRTSPPlayRangeStop()
	{
		return rtspPlayRangeStop;
	}
	public void setRTSPPlayRangeStop(double rtspPlayRangeStop)
	{
		this.rtspPlayRangeStop = rtspPlayRangeStop;
	}

	public String getCookieStr()
	{
		return cookieStr;
	}

	public void setCookieStr(String cookieStr)
	{
		this.cookieStr = cookieStr;
	}

	public IOPerformanceCounter getIOPerformanceCounter()
	{
		return ioPerformanceCounter;
	}
	public void setIOPerformanceCounter(IOPerformanceCounter ioPerformanceCounter)
	{
		this.ioPerformanceCounter = ioPerformanceCounter;
	}

	public boolean isShutdownClient()
	{
		return shutdownClient;
	}

	public void setShutdownClient(boolean shutdownClient)
	{
		this.shutdownClient = shutdownClient;
	}

	/**
	 * Looks first in this session's audio overrides by track id and, if there is none (or the map
	 * was never created), asks the context with the given instance.
	 */
	public RTPPacketizerItem getAudioPacketizerItem(RTPContext context, IApplicationInstance appInstance, int trackId)
	{
		RTPPacketizerItem item = null;
		if (item == null)
			item = audioPacketizers != null ? audioPacketizers.get(new Integer(trackId)) : null;
		if (item == null)
			item = context.getAudioPacketizerItem(appInstance, trackId);
		return item;
	}

	/**
	 * Same lookup order as the audio method, using the video overrides.
	 */
	public RTPPacketizerItem getVideoPacketizerItem(RTPContext context, IApplicationInstance appInstance, int trackId)
	{
		RTPPacketizerItem item = null;
		if (item == null)
			item = videoPacketizers != null ? videoPacketizers.get(new Integer(trackId)) : null;
		if (item == null)
			item = context.getVideoPacketizerItem(appInstance, trackId);
		return item;
	}

	/**
	 * Same lookup order as the audio method, using the stream overrides.
	 */
	public RTPPacketizerItem getStreamPacketizerItem(RTPContext context, IApplicationInstance appInstance, int trackId)
	{
		RTPPacketizerItem item = null;
		if (item == null)
			item = streamPacketizers != null ? streamPacketizers.get(new Integer(trackId)) : null;
		if (item == null)
			item = context.getStreamPacketizerItem(appInstance, trackId);
		return item;
	}

	/**
	 * Creates the map on first use and replaces any earlier item for the same track id. The first
	 * constructor argument differs by kind: 8 here, 9 for video and 0 for stream.
	 */
	public void putAudioPacketizerItem(int trackId, String packetizer)
	{
		if(audioPacketizers == null)
			audioPacketizers = new HashMap<Integer, RTPPacketizerItem>();
		audioPacketizers.put(new Integer(trackId), new RTPPacketizerItem(8, trackId, packetizer));
	}

	public void putVideoPacketizerItem(int trackId, String packetizer)
	{
		if(videoPacketizers == null)
			videoPacketizers = new HashMap<Integer, RTPPacketizerItem>();
		videoPacketizers.put(new Integer(trackId), new RTPPacketizerItem(9, trackId, packetizer));
	}

	public void putStreamPacketizerItem(int trackId, String packetizer)
	{
		if(streamPacketizers == null)
			streamPacketizers = new HashMap<Integer, RTPPacketizerItem>();
		streamPacketizers.put(new Integer(trackId), new RTPPacketizerItem(0, trackId, packetizer));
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
	 * Leaves redirectSessionCode as it was, 302 unless changed; the two-argument form also sets
	 * the code.
	 */
	public void redirectSession(String url)
	{
		redirectSession = true;
		redirectSessionURL = url;
	}
	public void redirectSession(String url, int code)
	{
		redirectSession = true;
		redirectSessionURL = url;
		redirectSessionCode = code;
	}

	public String getRedirectSessionMessage()
	{
		return redirectSessionMessage;
	}
	public void setRedirectSessionMessage(String redirectSessionMessage)
	{
		this.redirectSessionMessage = redirectSessionMessage;
	}

	public BaseIoSession getIoSession()
	{
		return ioSession;
	}

	public void setIoSession(BaseIoSession ioSession)
	{
		this.ioSession = ioSession;
	}

	/**
	 * With an I/O session attached, increments its BOTH_IDLE count and fires sessionIdle through
	 * its MINA filter chain so filters and handler see an idle event; without one it does nothing.
	 */
	public void doIdle()
	{
		if(this.ioSession != null)
		{
			this.ioSession.increaseIdleCount(IdleStatus.BOTH_IDLE);
			this.ioSession.getFilterChain().fireSessionIdle(this.ioSession, IdleStatus.BOTH_IDLE);
		}
	}

}
