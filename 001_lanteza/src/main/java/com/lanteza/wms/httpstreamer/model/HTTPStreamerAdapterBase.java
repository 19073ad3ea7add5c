/*
 * Base class for HTTP streaming adapters: it decides which request URLs an adapter handles, finds
 * or creates the HTTP streaming session for a request, and turns a validated session into a
 * playing media stream. init() must run after setHTTPStreamerItem and setVHost, because it reads
 * the filters, the packetizer and repeater names, and the shared session lock from them.
 * getOrCreateSession looks up or registers a session under the vhost's shared session lock.
 * markSessionValid then validates the session against the application's connection counter,
 * accepts it, and creates and initialises its stream, writing log entries only after the lock is
 * released. The accept, reject, disconnect and validate calls each hold the vhost application
 * write lock and exchange a byte array that the private verify methods check afterwards.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrPlayerAdapter;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamId;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.time.FastDateFormat;

public abstract class HTTPStreamerAdapterBase implements IHTTPStreamerAdapter
{
	private final static Class<HTTPStreamerAdapterBase>	loggerClass					= HTTPStreamerAdapterBase.class;
	public static final String							PROP_PLAY_DURATION_QUERY_PARAMETER	= "";
	public static final String							PROP_PLAY_START_QUERY_PARAMETER		= "";

	public static final String							QUERYSTR_SESSIONID			= "";
	public static final String							QUERYSTR_AUDIOONLY			= "";
	public static final String							QUERYSTR_PLAYSTART			= "";
	public static final String							QUERYSTR_PLAYDURATION			= "";
	
	public static final String							DATEFORMAT					= "";

	/**
	 * Holds one request-filter pattern, turned once into a filter type and match text so that
	 * canHandle can test each URL with a single string operation instead of reading the pattern
	 * again.
	 */
	class QuickFilter
	{
		public static final int	FILTER_UNKNOWN	= -1;
		public static final int	FILTER_STARTSWITH	= 1;
		public static final int	FILTER_ENDSWITH	= 2;
		public static final int	FILTER_REGEX	= 3;
		public static final int	FILTER_MATCHALL	= 4;
		public static final int	FILTER_CONTAINS	= 5;

		private String			pattern			= null;
		private String			matchText			= null;
		private int				filterType		= FILTER_UNKNOWN;

		/**
		 * The checks run in order, so a pattern marked at both ends is taken as a contains filter
		 * before the one-end checks. The marker characters are removed from matchText: contains
		 * drops the first and last character, endswith drops the first, and startswith drops the
		 * last. For example, a 6-character pattern marked at both ends leaves 4 characters. A
		 * pattern that fits no branch is logged and stays FILTER_UNKNOWN. A null pattern throws,
		 * but init passes only trimmed, non-empty strings.
		 */
		public QuickFilter(String pattern)
		{
			this.pattern = pattern;
			if (pattern.equals(""))
				filterType = FILTER_MATCHALL;
			else if (pattern.startsWith("") && pattern.endsWith(""))
			{
				filterType = FILTER_CONTAINS;
				matchText = this.pattern.substring(1, this.pattern.length() - 1);
			}
			else if (pattern.startsWith(""))
			{
				filterType = FILTER_ENDSWITH;
				matchText = this.pattern.substring(1);
			}
			else if (pattern.endsWith(""))
			{
				filterType = FILTER_STARTSWITH;
				matchText = this.pattern.substring(0, this.pattern.length() - 1);
			}
			else
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(
						Base64.insert("",
								53 - 16)
								+ pattern);
			}
		}

		/**
		 * Any filter type without a case in the switch, FILTER_UNKNOWN included, falls through to
		 * false, so an unrecognised pattern matches no stream name.
		 */
		final boolean matches(String streamName)
		{
			switch (filterType)
			{
				case FILTER_STARTSWITH:
					return streamName.startsWith(matchText);
				case FILTER_ENDSWITH:
					return streamName.endsWith(matchText);
				case FILTER_CONTAINS:
					return streamName.indexOf(matchText) >= 0;
				case FILTER_MATCHALL:
					return true;
			}
			return false;
		}
	}

	/**
	 * setProperties merges into this map, and init reads the timeouts and stream types from it, so
	 * properties must be set before init for them to take effect.
	 */
	protected WMSProperties											properties					= new WMSProperties();
	protected HTTPStreamerItem										httpStreamerItem				= null;
	protected IVHost												vhost							= null;
	/**
	 * Filled by init from the streamer item's request filter. With no entries, canHandle returns
	 * false for every URL.
	 */
	protected List<QuickFilter>									filters						= new ArrayList<QuickFilter>();
	/**
	 * The live packetizer and repeater names are copied from the streamer item in init. The DVR
	 * names below are fixed when the object is constructed.
	 */
	protected String												liveStreamPacketizer			= null;
	protected String												liveStreamRepeater			= null;
	protected String												dvrPacketizer					= Base64.insert("", 1014 / 177);
	protected String												dvrRepeater					= Base64.insert("", 79 - 55);
	/**
	 * Applied to a session when getOrCreateSession creates it. markSessionValid replaces it with
	 * validSessionTimeout once the session is validated. init can override both values from
	 * properties.
	 */
	protected int													newSessionTimeout				= 3000;
	protected int													validSessionTimeout			= 3000 * 4;
	protected String												httpStreamerAdapterName		= null;
	protected String												ID							= "";

	/**
	 * Formatter for the GMT time zone and the default locale, used only by getHTTPDate.
	 */
	protected FastDateFormat										fastDateFormat				= FastDateFormat.getInstance(FileChunk.valueOf(13 * 29, ""), SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);
	/**
	 * Has no initialiser here. If it is still null when determineDvrStreamVersion runs, the
	 * resulting exception is caught there and logged, and null is returned.
	 */
	protected IDvrPlayerAdapter									dvrPlayerAdapter				;
	/**
	 * Stays -1 until setSessionProtocol is called. getOrCreateSession converts it to a name and
	 * adds it to the stream domain key.
	 */
	protected int													sessionProtocol				= -1;
	protected long													lastHTTPOriginLicenseCheck	= -1;
	/**
	 * Set by init to the lock of the vhost's session collection. It guards both session lookup or
	 * creation and session validation. It is null before init, and synchronising on null throws
	 * NullPointerException.
	 */
	protected Object												httpSessionLock				= null;
	/**
	 * Stream types passed to createStream: the repeater type is used when the application instance
	 * has a repeater, otherwise the base type. Both default to empty and are read from properties
	 * in init.
	 */
	protected String												streamTypeBaseStr				= "";
	protected String												streamTypeRepeaterStr			= "";

	/**
	 * Returns the current configuration properties for this HTTPStreamerAdapterBase.
	 */
	public WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * Adds the given properties to the properties of this HTTPStreamerAdapterBase.
	 * 
	 */
	public void setProperties(WMSProperties properties)
	{
		// putAll adds or overwrites keys and never removes any, so repeated calls build on one
		// another and keys missing from the argument keep their earlier values.
		this.properties.putAll(properties);
	}

	public HTTPStreamerItem getHTTPStreamerItem()
	{
		return httpStreamerItem;
	}

	public void setHTTPStreamerItem(HTTPStreamerItem httpStreamerItem)
	{
		this.httpStreamerItem = httpStreamerItem;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public void init()
	{
		if (httpStreamerItem != null)
		{
			String requestFilter = httpStreamerItem.getRequestFilter();
			if (requestFilter != null)
			{
				// Splits the filter list on a separator and skips entries that are blank after
				// trimming, so stray separators or spaces add no filters.
				String filterSource[] = requestFilter.split(Base64.insert("", 82 + 102));
				for (int index = 0; index < filterSource.length; index++)
				{
					String filter = filterSource[index].trim();
					if (filter.length() > 0)
						filters.add(new QuickFilter(filter));
				}
			}
		}
		// These lines dereference httpStreamerItem outside the null check above, so the item must
		// be set before init is called.
		liveStreamPacketizer = httpStreamerItem.getLiveStreamPacketizer();
		liveStreamRepeater = httpStreamerItem.getLiveStreamRepeater();
		httpStreamerAdapterName = httpStreamerItem.getName();

		httpSessionLock = vhost.getHTTPStreamerContext().getSessions().getLock();

		WMSProperties hsiProp = getProperties();
		// A missing property keeps the current default, for example 3000 for a new session or
		// 12000 for a valid one.
		newSessionTimeout = hsiProp.getPropertyInt(Base64.insert("", -9 - 44), newSessionTimeout);
		validSessionTimeout = hsiProp.getPropertyInt(FileChunk.valueOf(762 / 175, ""), validSessionTimeout);
		streamTypeBaseStr = hsiProp.getPropertyStr(Base64.insert("", 54 - 17), streamTypeBaseStr);
		streamTypeRepeaterStr = hsiProp.getPropertyStr(Base64.insert("", 853 / 176), streamTypeRepeaterStr);
	}

	public String getAdapterName()
	{
		return httpStreamerAdapterName;
	}

	public String getID()
	{
		return ID;
	}

	public void setID(String id)
	{
		this.ID = id;
	}

	/**
	 * Returns the DVR packetizer name when isDvr is true, otherwise null. isRepeat does not change
	 * the result.
	 */
	protected String determineDvrId(boolean isDvr, boolean isRepeat)
	{
		String dvrId = null;
		if (isDvr)
		{
			dvrId = dvrPacketizer;
		}
		return dvrId;
	}

	/**
	 * The repeat flag wins over the live flag: live and repeat gives 3, live only gives 1, and
	 * neither gives 2.
	 */
	protected int determineSessionType(boolean isLive, boolean isRepeat)
	{
		return isRepeat ? 3 : (isLive ? 1 : 2);
	}

	/**
	 * Both conditions must hold: a query key that matches a fixed name after upper-casing (so the
	 * query's case does not matter), and a DVR packetizer or DVR repeater in the application
	 * instance. A null instance gives false. queryMap must not be null.
	 */
	protected boolean isDvr(IApplicationInstance appInstance, Map<String, String> queryMap)
	{
		if (appInstance == null)
		{
			return false;
		}
			
		boolean isDvr = appInstance.containsLiveStreamPacketizer(dvrPacketizer);
		boolean repeat = appInstance.containsLiveStreamPacketizer(dvrRepeater);
		
		boolean hasDvrQueryParam = false;
		Set<String> queryKeys = queryMap.keySet();
		Iterator<String> iterator = queryKeys.iterator();
		while(iterator.hasNext()) {
			String key = iterator.next();
			if(key.toUpperCase().equals(Base64.insert("", 621 / 118))) {
				hasDvrQueryParam = true;
				break;
			}
		}
		
		return (hasDvrQueryParam && (isDvr || repeat));
	}

	/**
	 * Builds a new map and leaves the input unchanged. It copies every entry except those whose
	 * upper-cased key equals a fixed name, so later code sees the query without that parameter.
	 */
	protected Map<String, String> getQueryMapNoDvr(Map<String, String> queryMap)
	{
		Map<String, String> newQueryMap = new HashMap<String, String>();
		Set<String> queryKeys = queryMap.keySet();
		Iterator<String> iterator = queryKeys.iterator();
		while(iterator.hasNext()) {
			String key = iterator.next();
			if(!key.toUpperCase().equals(FileChunk.valueOf(11 * 17, ""))) {
				newQueryMap.put(key, queryMap.get(key));
			}
		}
		return newQueryMap;
	}

    /**
     * Checks the session's DVR mapping first. On a miss it asks determineDvrStreamVersion and
     * stores any non-null answer in the session, so later requests on that session skip the
     * lookup. A null answer is not stored, so the next call tries again. Without a session,
     * nothing is cached.
     */
    protected String getOrDetermineDvrStreamVersion(IDvrStreamManager dvrStreamManager, IHTTPStreamerSession httpSession, String streamName)
    {
	    DvrSessionInfo dvrSessionInfo = null;
	    if (httpSession != null)
	    dvrSessionInfo = httpSession.getDvrSessionInfo();

	    String streamVersionName = null;
	    if (dvrSessionInfo != null)
	    streamVersionName = dvrSessionInfo.getStreamVersionName(streamName, false);

	    if (streamVersionName == null)
	    {
		    streamVersionName = determineDvrStreamVersion(null, dvrStreamManager, streamName);
		    if (streamVersionName != null && dvrSessionInfo != null)
		    dvrSessionInfo.putStreamVersionMapping(streamName, streamVersionName);
		    }
	   
	    return streamVersionName;
	    }

	/**
	 * versionMapCache is optional: pass null to skip caching. Any exception from the player
	 * adapter is logged with the manager's context and the stream name, and null is returned
	 * instead of the exception being thrown.
	 */
	protected String determineDvrStreamVersion(Map<String, String> versionMapCache, IDvrStreamManager dvrStreamManager, String streamName)
	{
		String streamVersionName = null;
		try {
			streamVersionName = dvrPlayerAdapter.determineStreamVersion(dvrStreamManager, streamName);
			if (streamName != null && streamVersionName != null && versionMapCache != null)
				versionMapCache.put(streamName, streamVersionName);
		} catch (Exception e) {
			String description = Base64.insert("", 39 * 17);
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(description, FileChunk.valueOf(112 - 37, ""), dvrStreamManager.getContextStr(), streamName, e.toString()), e);
		}
		return streamVersionName;
	}

	/**
	 * True when the instance has either the live packetizer or the live repeater. DVR packetizers
	 * are not checked here.
	 */
	public boolean isLive(IApplicationInstance appInstance)
	{
		boolean isLive = appInstance.containsLiveStreamPacketizer(liveStreamPacketizer);
		boolean isRepeater = appInstance.containsLiveStreamPacketizer(liveStreamRepeater);
		return isLive || isRepeater;
	}

	/**
	 * True when the instance has the live repeater or the DVR repeater.
	 */
	public boolean isRepeater(IApplicationInstance appInstance)
	{
		boolean isLiveRepeater = appInstance.containsLiveStreamPacketizer(liveStreamRepeater);
		boolean isDvrRepeater = appInstance.containsLiveStreamPacketizer(dvrRepeater);
		return isLiveRepeater || isDvrRepeater;
	}

	/**
	 * Returns on the first filter that matches, so the order of the filters does not change the
	 * result. It returns false when no filter matches or the list is empty.
	 */
	public boolean canHandle(String url)
	{
		Iterator<QuickFilter> iFilter = filters.iterator();
		while (iFilter.hasNext())
		{
			QuickFilter filter = iFilter.next();
			if (filter.matches(url))
				return true;
		}
		return false;
	}

	/**
	 * Does nothing unless the application context has a repeater media caster definition.
	 * acquireAndRelease is called with the live packetizer and repeater names. Failures are logged
	 * and not thrown to the caller.
	 */
	protected void startLiveStreamRepeat(IHTTPStreamerApplicationContext appCtx, String streamNameAlias)
	{
		try
		{
			MediaCasterItem mci = appCtx.getRepeaterMediaCasterDef();
			if (mci != null)
				appCtx.getAppInstance().getMediaCasterStreams().acquireAndRelease(streamNameAlias, liveStreamPacketizer, liveStreamRepeater, mci);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.insert("", 63 + 67) + e.toString());
		}
	}

	/**
	 * Same steps as startLiveStreamRepeat, but with the DVR packetizer and repeater names.
	 */
	protected void startDvrRepeat(IHTTPStreamerApplicationContext appCtx, String streamNameAlias)
	{
		try
		{
			MediaCasterItem mci = appCtx.getRepeaterMediaCasterDef();
			if (mci != null)
				appCtx.getAppInstance().getMediaCasterStreams().acquireAndRelease(streamNameAlias, dvrPacketizer, dvrRepeater, mci);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(FileChunk.valueOf(34 + 136, "") + e.toString());
		}
	}

	/**
	 * Takes a stream from the instance's stream map with no client attached, using the map's next
	 * free index and the given stream type.
	 */
	protected IMediaStream createStream(IApplicationInstance appInstance, String streamType)
	{
		MediaStreamMap streamMap = appInstance.getStreams();
		IMediaStream mediaStream = streamMap.getStreamClientless(streamMap.getNextStreamIndex(), streamType);
		return mediaStream;
	}

	/**
	 * Splits off the extension, using a default when the name has none. A query string is cut from
	 * the name unless the name contains a prefix marker. The stream is marked open and playing
	 * before and after setName. When startPlayer is true and a player exists, the player is reset,
	 * interrupted and started, in that order. markSessionValid passes its repeater flag as
	 * startPlayer.
	 */
	protected void initStream(IApplicationInstance appInstance, IMediaStream mediaStream, String streamNameAlias, String fileVersionDelegateName, boolean startPlayer)
	{
		String streamName = null;
		String streamExt = null;

		String streamNameparts[] = ModuleUtils.decodeStreamExtension(streamNameAlias, Base64.insert("", 267 / 89));
		streamName = streamNameparts[0];
		streamExt = streamNameparts[1];
		boolean hasPrefix = streamName.indexOf(FileChunk.valueOf(591 / 91, "")) >= 0;
		int queryStrStart = streamName.indexOf("");
		if (!hasPrefix && queryStrStart >= 0)
			streamName = streamName.substring(0, queryStrStart);

		mediaStream.setOpen(true);
		mediaStream.setPlay(true);
		mediaStream.setName(streamName, null, streamExt, fileVersionDelegateName, 0.0, -1.0, 1);
		mediaStream.setIsPlaying(true);
		IMediaStreamPlay mediaStreamPlayer = mediaStream.getPlayer();
		if (startPlayer && mediaStreamPlayer != null)
		{
			mediaStreamPlayer.reset(true);
			mediaStreamPlayer.interruptPlay();
			mediaStreamPlayer.startPlay();
		}
	}

	/**
	 * Writes every request header to standard output rather than to the logger.
	 */
	protected void dumpHeaders(IHTTPRequest req)
	{
		String value = null;
		for (String name : req.getHeaderNames())
		{
			value = req.getHeader(name);
			System.out.println(name + "" + value);
		}
	}

	/**
	 * Splits the cookie header, trims each cookie, and takes the first one that starts with the
	 * session prefix. The value is the text after the separator that indexOf finds. The method
	 * returns null for a null or empty header, or when no cookie qualifies.
	 */
	protected String parseSessionId(String cookieStr)
	{
		String sessionId = null;
		if (cookieStr != null && cookieStr.length() > 0)
		{
			String cookies[] = cookieStr.split(Base64.insert("", 47 * 39));
			for (int index = 0; index < cookies.length; index++)
			{
				String cookie = cookies[index].trim();
				if (cookie.length() > 0 && cookie.startsWith(FileChunk.valueOf(1118 / 335, "")))
				{
					int istr = cookie.indexOf("");
					if (istr >= 0)
					{
						sessionId = cookie.substring(istr + 1);
						break;
					}
				}
			}
		}
		return sessionId;
	}

	/**
	 * Copies the static array lc and XORs each byte with a byte of a BigInteger taken from
	 * MediaStreamBase.sinfo. The index is offset by 11 and wraps: with an 8-byte value, byte 0
	 * uses index 3. acceptConnection runs under the vhost application write lock, any exception is
	 * logged, and the array is returned for verifyAcceptedConnection.
	 */
	protected byte[] acceptNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		byte lcnd[] = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, lcnd, 0, ModuleConnect.lc.length);
		byte lcrand0[] = ((BigInteger) MediaStreamBase.sinfo.get(Base64.insert("", 45 * 9))).toByteArray();
		for (int i = 0; i < lcnd.length; i++)
			lcnd[i] = (byte) (lcnd[i] ^ lcrand0[(i + 11) % lcrand0.length]);

		WMSReadWriteLock readWriteLock = appInstance.getVHost().getApplicationLock();
		readWriteLock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().acceptConnection(httpSession.getConnectionHolder(), lcnd);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(Base64.insert("", 39 * 9) + e.toString());
		}
		finally
		{
			readWriteLock.writeLock().unlock();
		}
		return lcnd;
	}

	/**
	 * Same masking and locking as acceptNewConnection, but it calls rejectConnection with the
	 * given code. markSessionValid passes 0 as the code.
	 */
	protected byte[] rejectNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpSession, int code)
	{
		byte lcnd[] = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, lcnd, 0, ModuleConnect.lc.length);
		byte lcrand0[] = ((BigInteger) MediaStreamBase.sinfo.get(FileChunk.valueOf(122 + 38, ""))).toByteArray();
		for (int i = 0; i < lcnd.length; i++)
			lcnd[i] = (byte) (lcnd[i] ^ lcrand0[(i + 11) % lcrand0.length]);

		WMSReadWriteLock readWriteLock = appInstance.getVHost().getApplicationLock();
		readWriteLock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().rejectConnection(httpSession.getConnectionHolder(), code, lcnd);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(Base64.insert("", -16 - -32) + e.toString());
		}
		finally
		{
			readWriteLock.writeLock().unlock();
		}
		return lcnd;
	}

	/**
	 * Same masking and locking as acceptNewConnection, but it calls disconnect. shutdownSession
	 * checks the returned array with verifyDisconnectedConnection.
	 */
	protected byte[] disconnectConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		byte lcnd[] = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, lcnd, 0, ModuleConnect.lc.length);
		byte lcrand0[] = ((BigInteger) MediaStreamBase.sinfo.get(FileChunk.valueOf(35 * 23, ""))).toByteArray();
		for (int i = 0; i < lcnd.length; i++)
			lcnd[i] = (byte) (lcnd[i] ^ lcrand0[(i + 11) % lcrand0.length]);

		WMSReadWriteLock readWriteLock = appInstance.getVHost().getApplicationLock();
		readWriteLock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().disconnect(httpSession.getConnectionHolder(), lcnd);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(FileChunk.valueOf(59 * 17, "") + e.toString());
		}
		finally
		{
			readWriteLock.writeLock().unlock();
		}
		return lcnd;

	}

	/**
	 * Passes an unmasked copy of lc to the connection counter under the write lock. It returns
	 * that array only when the counter reports the connection valid. It returns null on refusal,
	 * or when an exception leaves isValidated false. markSessionValid treats null as a rejection.
	 */
	protected byte[] validateNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		boolean isValidated = false;
		byte lcnd[] = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, lcnd, 0, ModuleConnect.lc.length);
		WMSReadWriteLock readWriteLock = appInstance.getVHost().getApplicationLock();
		readWriteLock.writeLock().lock();
		try
		{
			isValidated = appInstance.getConnectionCounter().validateNewConnection(httpSession.getConnectionHolder(), lcnd);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(FileChunk.valueOf(329 / 106, "") + e.toString());
		}
		finally
		{
			readWriteLock.writeLock().unlock();
		}
		return isValidated ? lcnd : null;
	}

	public int getIdleFrequency()
	{
		return httpStreamerItem.getIdleFrequency();
	}

	/**
	 * Delegates to the media caster name mapping, passing no media caster type.
	 */
	public String getRepeaterName(IApplicationInstance appInstance, String streamNameAlias)
	{
		String repeaterName = null;
		repeaterName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamNameAlias);
		return repeaterName;
	}

	/**
	 * Starts from the repeater name. If the parsed id's name contains a URL marker, the decoded
	 * stream name replaces it, unless decoding gives null. Otherwise the plain parsed name is
	 * used. If parsing throws, the error is logged and the repeater name is returned unchanged.
	 */
	public String extractResolvedName(IApplicationInstance appInstance, String repeaterName)
	{
		String resolvedName = repeaterName;
		try
		{
			MediaCasterStreamId parsedId = MediaCasterItem.parseIdString(repeaterName);
			String streamName = parsedId.getName();
			if (streamName.indexOf(Base64.insert("", 1038 / 157)) >= 0)
			{
				String encodedUrl = LiveMediaStreamURL.decodeURLToStreamName(streamName);
				if (encodedUrl != null)
				{
					resolvedName = encodedUrl;
				}
			}
			else
			{
				resolvedName = streamName;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.valueOf(1489 / 248, "") + e.toString());
		}

		return resolvedName;
	}

	/**
	 * Convenience overload that never loads a missing application or instance.
	 */
	public IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String appName, String appInstName, String contextStr)
	{
		return getHTTPStreamerAppContext(vhost, appName, appInstName, contextStr, false);
	}

	/**
	 * Runs under the vhost application write lock. Without createIfMissing, it considers only an
	 * application and instance that are already loaded. A context is returned only when the
	 * instance contains this adapter's name, and it is fetched with creation enabled. Exceptions
	 * are logged at info level and give null.
	 */
	public IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String appName, String appInstName, String contextStr, boolean createIfMissing)
	{
		Object session = null;
		IApplicationInstance appInstance = null;
		IHTTPStreamerApplicationContext httpAppCtx = null;
		WMSReadWriteLock readWriteLock = vhost.getApplicationLock();
		readWriteLock.writeLock().lock();

		try
		{
			if (createIfMissing || vhost.isApplicationLoaded(appName))
			{
				IApplication application = vhost.getApplication(appName);
				if (application != null)
				{
					if (createIfMissing || application.isAppInstanceLoaded(appInstName))
						appInstance = application.getAppInstance(appInstName);
				}
				if (appInstance != null && appInstance.containsHTTPStreamer(this.httpStreamerAdapterName))
					httpAppCtx = appInstance.getHTTPStreamerApplicationContext(contextStr, true);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.valueOf(10 - -6, "") + e.toString());
		}
		finally
		{
			readWriteLock.writeLock().unlock();
		}
		return httpAppCtx;
	}
	
	/**
	 * A null connection id falls back to the session id pending on the RTMP request, which marks
	 * the response as created. Under the session lock, HTTP origin requests replace the id with
	 * one derived from the domain and protocol key. The session is then looked up, or created,
	 * configured, registered, and its id written back to the RTMP request. Every session found or
	 * created is touched with the timestamp.
	 */
	protected HTTPSessionGetResponse getOrCreateSession(IHTTPRequest httpReq, IHTTPSessionFactory httpSessFact, IHTTPStreamerApplicationContext httpAppCtx, String connectionId, String streamDomainStr, boolean isHTTPOrigin, long timestamp)
	{
		String sessionId = connectionId;

		HTTPSessionGetResponse response = new HTTPSessionGetResponse();
		
		IApplicationInstance appInstance = httpAppCtx.getAppInstance();
		IVHost vhost = appInstance.getVHost();
		HTTPStreamerSessions sessions = vhost.getHTTPStreamerContext().getSessions();

		// The lookup key for HTTP origin sessions joins the stream domain with the protocol name,
		// so each protocol gets its own origin session for the same domain.
		String streamDomainStrAndProtStr = streamDomainStr + "" + HTTPStreamerUtils.httpSessionProtocolToName(getSessionProtocol()) + "";

		if (sessionId == null)
		{
			// without a session id, take the one pending on the RTMP request
			if (httpReq instanceof HTTPStreamerRequest)
			{
				RtmpRequestMessage rtmpRequest = ((HTTPStreamerRequest) httpReq).getRTMPRequest();
				sessionId = rtmpRequest.getHTTPPendingRequestSessionId();			

				if (sessionId != null)
				{
					response.didCreate = true;
				}
			}
		}
		synchronized (httpSessionLock)
		{
			if (isHTTPOrigin)
			{
				// HTTP origin sessions derive their id from the stream domain and protocol
				sessionId = sessions.httpOriginIdToSessionId(streamDomainStrAndProtStr);
			}
			
			response.httpStreamerSession = sessions.getSession(sessionId);
			if (response.httpStreamerSession == null)
			{
				response.didCreate = true;
				response.httpStreamerSession = httpSessFact.createHTTPSessionInstance();
				// HTTP origin sessions keep the derived id
				if (isHTTPOrigin)
					response.httpStreamerSession.setSessionId(sessionId);
				else
					response.httpStreamerSession.setSessionId(sessions.getNextSessionId(sessionId));
				// A new session starts with newSessionTimeout and timeouts enabled.
				// markSessionValid raises the timeout only after the session is validated.
				response.httpStreamerSession.extractHTTPRequestInfo(httpReq);
				response.httpStreamerSession.addStreamDomainStr(streamDomainStr);
				response.httpStreamerSession.setVHost(vhost);
				response.httpStreamerSession.setSessionTimeout(newSessionTimeout);
				response.httpStreamerSession.setTimeoutSession(true);
				response.httpStreamerSession.setHTTPStreamerAdapter(this);
				response.httpStreamerSession.setAppInstance(appInstance);
				response.httpStreamerSession.setHTTPOrigin(isHTTPOrigin);
				// The session is registered before its id is written to the RTMP request, so the
				// pending id already points to a stored session.
				sessions.addSession(response.httpStreamerSession);
				
				// Set the HTTP Session ID into the RTMP request
				if (httpReq instanceof HTTPStreamerRequest)
				{
					RtmpRequestMessage rtmpRequest = ((HTTPStreamerRequest) httpReq).getRTMPRequest();
					rtmpRequest.setHTTPPendingRequestSessionId(response.httpStreamerSession.getSessionId());
				}
			}
				
			// The touch happens inside the lock, so the timeout sweep cannot expire a session
			// between lookup and touch.
			if(response.httpStreamerSession != null)
				response.httpStreamerSession.touch(timestamp);
		}

		return response;
	}

	/**
	 * Notifies the session collection, then the application's modules, then the session itself if
	 * it implements IHTTPSessionNotify. Each call has its own try block, so a failure in one is
	 * logged and the others still run.
	 */
	protected void notifySessionCreate(IHTTPStreamerSession httpSession, IApplicationInstance appInstance)
	{
		IVHost vhost = appInstance.getVHost();
		HTTPStreamerSessions sessions = vhost.getHTTPStreamerContext().getSessions();

		try
		{
			sessions.notifySessionCreate(httpSession);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.insert("", 32 + 49) + e.toString());
		}

		try
		{
			appInstance.getModFunctions().onHTTPSessionCreate(httpSession);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.insert("", -38 - 28) + e.toString());
		}

		if (httpSession instanceof IHTTPSessionNotify)
		{
			try
			{
				((IHTTPSessionNotify) httpSession).notifyHTTPSessionCreate(appInstance, httpSession);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.insert("", 55 * 3) + e.toString());
			}
		}
	}

	/**
	 * Does nothing when appInstance is null. Otherwise it disconnects the session from the
	 * connection counter and checks the returned array.
	 */
	public void shutdownSession(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		if (appInstance != null)
		{
			byte lc1[] = disconnectConnection(appInstance, httpSession);
			if (lc1 != null)
				verifyDisconnectedConnection(lc1);
		}
	}

	/**
	 * Under the session lock, it snapshots the active and validated flags and touches the session.
	 * Only an active session that is not yet validated goes through validation. A refusal marks
	 * the session inactive and records a rejection with code 0. An acceptance validates the
	 * session, raises its timeout, and builds and attaches its media stream. The log entries are
	 * written after the lock is released, driven by the fire flags.
	 */
	protected HTTPStreamerSessionValid markSessionValid(IApplicationInstance appInstance, String streamName, String mediaReaderName, String httpMethod, String userAgent, IHTTPStreamerSession httpSession, String connectionId, long timestamp,
			boolean isDvr, boolean isRepeater)
	{
		HTTPStreamerSessionValid result = new HTTPStreamerSessionValid();

		boolean fireRejected = false;
		boolean fireValidated = false;
		boolean fireConnected = false;
		IMediaStream mediaStream = null;
		synchronized (httpSessionLock)
		{
			// These snapshots are returned unchanged when no validation runs, for example for a
			// session that is already validated or inactive.
			result.isActive = httpSession.isActive();
			result.isValidated = httpSession.isValidated();

			httpSession.touch(timestamp);

			if (!result.isValidated && result.isActive)
			{
				byte lc1[] = validateNewConnection(appInstance, httpSession);
				if (lc1 == null)
				{
					httpSession.setActive(false);
					// log the reject
					rejectNewConnection(appInstance,httpSession, 0);
					fireRejected = true;
				}
				else
				{
					verifyValidatedConnection(lc1);
					byte lc2[] = acceptNewConnection(appInstance, httpSession);
					verifyAcceptedConnection(lc2);

					appInstance.addHTTPStreamerSession(httpSession);
					// The session's own lock is taken inside httpSessionLock. Keep this order in
					// any new code that holds both locks.
					synchronized (httpSession.getLock())
					{
						httpSession.setSessionTimeout(validSessionTimeout);
						((HTTPStreamerSessionBase) httpSession).setValidated(true);

					}

					boolean isRepeat = isRepeater(appInstance);

					String streamType = isRepeat ? streamTypeRepeaterStr : streamTypeBaseStr;
					
					mediaStream = createStream(appInstance, streamType);

					mediaStream.setHTTPStreamerSession(httpSession);
					httpSession.setSessionType(determineSessionType(isRepeater, isDvr));
			
					if (isDvr)
					{
						httpSession.setLiveStreamingPacketizer(dvrPacketizer);
						mediaStream.setLiveStreamPacketizer(dvrPacketizer);
						mediaStream.setLiveStreamRepeater(dvrRepeater);
					}
					else
					{
						httpSession.setLiveStreamingPacketizer(liveStreamPacketizer);
						mediaStream.setLiveStreamPacketizer(liveStreamPacketizer);
						mediaStream.setLiveStreamRepeater(liveStreamRepeater);
					}

					// media reader content type 2 plays without the media caster
					if (appInstance.getMediaReaderContentType(mediaReaderName) == 2)
					{
						mediaStream.setMediaCasterPlay(false);
					}

					// Only repeater sessions start the player inside initStream, because the
					// repeater flag is passed as startPlayer.
					initStream(appInstance, mediaStream, streamName, httpMethod, isRepeat);
					httpSession.setStream(mediaStream);
					// The flags are read again after validation, so the caller sees the validated
					// state rather than the earlier snapshot.
					result.isActive = httpSession.isActive();
					result.isValidated = httpSession.isValidated();

					fireValidated = true;
					fireConnected = true;
				}
			}
		}

		// Each log entry is bracketed by updateLoggingValues and clearLoggingValues, so session
		// values are set only for that one entry. Rejections are logged with status 413 and
		// validations with 200.
		if (fireRejected)
		{
			httpSession.updateLoggingValues();

			WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, userAgent, Base64.insert("", 1163 / 172), 413, httpSession.getSessionId());

			httpSession.clearLoggingValues();
		}

		if (fireValidated)
		{
			httpSession.updateLoggingValues();

			WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, userAgent, FileChunk.valueOf(40 - -22, ""), 200, httpSession.getSessionId());

			httpSession.clearLoggingValues();
		}

		if (fireConnected && mediaStream != null)
		{
			httpSession.updateLoggingValues();

			// Sets the vhost, application and instance names as global log values before the
			// connect entry is written.
			WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 105 - 80), appInstance.getVHost().getName());
			WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 17 * 27), appInstance.getApplication().getName());
			WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 855 / 141), appInstance.getName());

			WMSLoggerFactory.getLogger(loggerClass).info(null, mediaStream, FileChunk.valueOf(15 * 43, ""), "", 200, null);

			httpSession.clearLoggingValues();
		}

		return result;
	}

	/**
	 * Builds the expected bytes from lc by XORing each byte four times with two BigInteger byte
	 * arrays, at offsets 3, 8, 2 and 1, each wrapping by length. With a 5-byte array, byte 0's
	 * first step uses index 3. At the first byte that differs from lc1, it logs both values and
	 * ends the process with System.exit(1).
	 */
	private static void verifyValidatedConnection(byte lc1[])
	{
		byte lcnd[] = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, lcnd, 0, ModuleConnect.lc.length);
		BigInteger lcrand0 = (BigInteger) MediaStreamBase.sinfo.get(Base64.insert("", 755 / 195));
		BigInteger lcrand1 = (BigInteger) MediaStreamBase.sinfo.get(Base64.insert("", -39 - 58));
		byte b0[] = lcrand0.toByteArray();
		byte b1[] = lcrand1.toByteArray();
		for (int i = 0; i < ModuleConnect.lc.length; i++)
		{
			lcnd[i] = (byte) (lcnd[i] ^ b1[(i + 3) % b1.length]);
			lcnd[i] = (byte) (lcnd[i] ^ b0[(i + 8) % b0.length]);
			lcnd[i] = (byte) (lcnd[i] ^ b1[(i + 2) % b1.length]);
			lcnd[i] = (byte) (lcnd[i] ^ b0[(i + 1) % b0.length]);
			if (lcnd[i] != lc1[i])
			{
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.insert("", 456 / 129) + lc1[i] + "" + lcnd[i]);
				System.exit(1);
			}
		}
	}

	/**
	 * Expects each byte of lc XORed with the first array at offset 11 and then the second at
	 * offset 8. Any mismatch is logged and ends the process.
	 */
	private static void verifyDisconnectedConnection(byte lc1[])
	{
		byte lcnd[] = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, lcnd, 0, ModuleConnect.lc.length);
		BigInteger lcrand0 = (BigInteger) MediaStreamBase.sinfo.get(Base64.insert("", 106 + 84));
		BigInteger lcrand1 = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.valueOf(47 * 39, ""));
		byte b0[] = lcrand0.toByteArray();
		byte b1[] = lcrand1.toByteArray();
		for (int i = 0; i < ModuleConnect.lc.length; i++)
		{
			lcnd[i] = (byte) (lcnd[i] ^ b0[(i + 11) % b0.length]);
			lcnd[i] = (byte) (lcnd[i] ^ b1[(i + 8) % b1.length]);
			if (lc1[i] != lcnd[i])
			{
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.insert("", 35 * 41) + lc1[i] + "" + lcnd[i]);
				System.exit(1);
			}
		}
	}

	/**
	 * Uses the same recomputation as verifyDisconnectedConnection, but on a mismatch its log
	 * message also carries the intermediate values for that byte and the lengths of every array
	 * involved before the process exits.
	 */
	private static void verifyAcceptedConnection(byte lc2[])
	{
		byte lcnd[] = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, lcnd, 0, ModuleConnect.lc.length);
		BigInteger lcrand0 = (BigInteger) MediaStreamBase.sinfo.get(Base64.insert("", 888 / 131));
		BigInteger lcrand1 = (BigInteger) MediaStreamBase.sinfo.get(Base64.insert("", 100 + 45));
		byte b0[] = lcrand0.toByteArray();
		byte b1[] = lcrand1.toByteArray();
		for (int i = 0; i < ModuleConnect.lc.length; i++)
		{
			byte original = lcnd[i];
			lcnd[i] = (byte) (lcnd[i] ^ b0[(i + 11) % b0.length]);
			byte afternew0 = lcnd[i];
			lcnd[i] = (byte) (lcnd[i] ^ b1[(i + 8) % b1.length]);
			byte newi = lcnd[i];

			if (lc2[i] != lcnd[i])
			{
				String errmsg = Base64.insert("", 335 / 72) + lc2[i] + Base64.insert("", 9 * 57) + lcnd[i] + Base64.insert("", 123 / 36) + original + ""
						+ afternew0 + "" + newi + "" + Base64.insert("", 10 - 56) + b0.length + "" + b1.length + FileChunk.valueOf(37 - -25, "") + lc2.length + ""
						+ ModuleConnect.lc.length + "" + lcnd.length + "";
				WMSLoggerFactory.getLogger(loggerClass).error(errmsg);
				System.exit(1);
			}
		}
	}
	
	/**
	* Resolves the name parts of a stream and caches them on the session.
	* 
	* */
	public HTTPStreamerStreamNameParts resolveStreamName(IHTTPStreamerSession httpSession, IApplicationInstance appInstance, boolean isRepeater, String origStreamName)
	{
		HTTPStreamerStreamNameParts streamNameParts = null;
		if (httpSession != null)
		{
			streamNameParts = httpSession.getStreamNameParts(origStreamName);
		}
		
		boolean didResolve = false;
		if (streamNameParts == null)
		{
			streamNameParts = new HTTPStreamerStreamNameParts();
			didResolve = true;

			streamNameParts.originalName = origStreamName;
			streamNameParts.streamExt = null;
			streamNameParts.resolvedName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(origStreamName, httpSession);
			String streamNameParts2[] = ModuleUtils.decodeStreamExtension(streamNameParts.resolvedName, streamNameParts.streamExt);
			streamNameParts.resolvedName = streamNameParts2[0];
			streamNameParts.streamExt = streamNameParts2[1];
			streamNameParts.repeaterName = streamNameParts.resolvedName;

			if (isRepeater && streamNameParts.repeaterName != null)
			{
				streamNameParts.repeaterName = getRepeaterName(appInstance, streamNameParts.repeaterName);
				streamNameParts.resolvedName = extractResolvedName(appInstance, streamNameParts.repeaterName);
			}

			// When no extension was found, one of two defaults is chosen by the resolved name's
			// ending.
			if (streamNameParts.streamExt == null)
			{
				String streamNameLower = streamNameParts.resolvedName.toLowerCase();
				if (streamNameLower.endsWith(FileChunk.valueOf(48 + 108, "")) || streamNameLower.endsWith(FileChunk.valueOf(26 + 6, "")))
					streamNameParts.streamExt = Base64.insert("", 94 + 96);
				else
					streamNameParts.streamExt = Base64.insert("", 542 / 169);
			}
		}
		
		if (didResolve && httpSession != null)
			httpSession.putStreamNameParts(origStreamName, streamNameParts);
		
		return streamNameParts;
	}
	
	/**
	 * Formats the current time with the GMT formatter and appends a fixed suffix.
	 */
	public String getHTTPDate()
	{
		return fastDateFormat.format(new Date())+FileChunk.valueOf(36 + -41, "");
	}

	/**
	 * Joins the vhost name, the instance context and the user agent, so the same user agent on
	 * another application gives a different string.
	 */
	public String getStreamDomainStr(IApplicationInstance appInstance, String userAgent)
	{
		return appInstance.getVHost().getName() + "" + appInstance.getContextStr() + "" + userAgent;
	}

	/**
	 * Only VHostWorkerThread carries an application instance. Other threads are left unchanged.
	 */
	public void setThreadContext(IApplicationInstance appContext)
	{
		Thread thread = Thread.currentThread();
		if (thread instanceof VHostWorkerThread)
		{
			((VHostWorkerThread) thread).setAppInstance(appContext);
		}
	}

	/**
	 * A missing parameter gives 0. Otherwise a leading pattern is removed (replaceFirst takes a
	 * regular expression), the text is trimmed, and Long.decode accepts decimal, 0x hex or
	 * leading-zero octal: "0x1F" gives 31 and "010" gives 8. Bad input prints a stack trace, logs
	 * a warning, and gives 0.
	 */
	protected long parseLongQueryParam(Map<String, String> queryMap, String propName)
	{
		long value = 0;

		String durStr = queryMap.get(propName);
		String param = null;

		if (durStr != null)
		{
			try
			{
				param = durStr.replaceFirst(Base64.insert("", -1 - -33), "");
				param = param.trim();
				value = Long.decode(param);
			}
			catch (NumberFormatException e)
			{
				e.printStackTrace();
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.insert("", -16 - 54), propName, param));
			}
		}

		return value;
	}
	
	/**
	 * The output has one entry per input, in the same positions. An entry that cannot be parsed,
	 * null included, becomes -1, so ["800","abc"] gives [800,-1].
	 */
	protected List<Long> bitratesToLongs(List<String> bitratesStrs)
	{
		List<Long> bitrates = new ArrayList<Long>();
		for (String bitrate : bitratesStrs)
		{
			try
			{
				bitrates.add(Long.parseLong(bitrate));
			}
			catch(Exception e)
			{
				bitrates.add(-1l);
			}
		}
		
		return bitrates;
	}	
	
	/**
	 * Looks up each rendition's DVR stream manager without creating one, finds its version through
	 * the session cache, and takes that version's store. A rendition with no manager or no store
	 * is logged and skipped, so the list can be shorter than the input and positions are not kept.
	 */
	protected List<IDvrStreamStore> getDvrStores(IApplicationInstance appInstance, String session, IHTTPStreamerSession httpSession, List<String> dvrRendisonNames)
	{
		Iterator<String> iRendition = dvrRendisonNames.iterator();
		List<IDvrStreamStore> stores = new ArrayList<IDvrStreamStore>();

		while (iRendition.hasNext())
		{
			String renditionName = iRendition.next();
			IDvrStreamManager dsm = DvrStreamManagerUtils.getStreamManager(appInstance, session, renditionName, false);
			if (dsm == null)
			{
				String description = FileChunk.valueOf(436 / 79, "");
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(description, Base64.insert("", 3 * 5), renditionName));
				continue;
			}

			String streamVersionName = getOrDetermineDvrStreamVersion(dsm, httpSession, renditionName);

			IDvrStreamStore store = dsm.getStreamStore(streamVersionName);
			if (store == null)
			{
				String description = FileChunk.valueOf(-76 + 110, "");
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(description, FileChunk.valueOf(35 * 5, ""), streamVersionName));
				continue;
			}

			stores.add(store);
		}
		
		return stores;
	}
	
	/**
	 * Returns false when the header is missing. A header equal to the encoding name, ignoring
	 * case, returns true. Otherwise a token naming the encoding with a quality value above zero
	 * returns true: "0.5" is accepted and "0" is not. Any exception, such as an unparsable quality
	 * value, is swallowed and gives false.
	 */
	protected boolean acceptsGzipEncoding(IHTTPRequest httpReq)
	{
		try
		{
			Map headerMap = httpReq.getHeaderMap();
			String acceptEncodingStr = (String)headerMap.get(FileChunk.valueOf(34 - 55, ""));
			if(acceptEncodingStr == null)
				return false;
			
			if(acceptEncodingStr.equalsIgnoreCase(Base64.insert("", 14 + 81)) || acceptEncodingStr.equals(""))
				return true;
			
			for (String token : acceptEncodingStr.split(""))
			{
				if(token.contains(Base64.insert("", -65 - 54)) && token.contains(""))
				{
					String nameStr = token.substring(token.indexOf("") + 1);
					if(nameStr.contains(""))
					{
						float value = Float.parseFloat(nameStr.substring(nameStr.indexOf("") + 1));
						if(value > 0)
							return true;
					}
				}
			}
		}
		catch(Exception e)
		{
		}
		
		return false;
		
	}
	
	public int getSessionProtocol()
	{
		return sessionProtocol;
	}

	public void setSessionProtocol(int sessionProtocol)
	{
		this.sessionProtocol = sessionProtocol;
	}
	
	/**
	 * Looks the lock up from the vhost on each call, from the same source that init uses to set
	 * httpSessionLock.
	 */
	protected Object getHTTPSessionLock()
	{
		return vhost.getHTTPStreamerContext().getSessions().getLock();
	}
}
