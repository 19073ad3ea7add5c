/*
 * Serves one HTTP streaming protocol through the server's request pipeline. service gets every
 * message on a connection and passes real requests to serviceMsg, which sends each one by its path
 * to onPlaylist, onMediaFile or onCrossdomain. Each of those handlers finds the application
 * context and session, then writes a manifest, bootstrap bytes, a media fragment or the
 * cross-domain text. When a stream, packetizer or DVR store is not ready yet, the handler parks
 * the request on the connection's RtmpSessionInfo instead of answering, and later idle ticks
 * replay it through serviceMsg until it succeeds or requestTimeout passes. init must run first so
 * the configured values and the DVR player adapter are in place.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrStreamingURL;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.dvr.DvrPlayerAdapterSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.IoSession;

/**
 * Request adapter that is also its own session factory: the handlers pass this to
 * getOrCreateSession, and createHTTPSessionInstance returns HTTPStreamerSessionSanJose objects.
 * The handlers cast sessions to that type whenever they need index, bootstrap or chunk-logging
 * calls. Fields such as the cached cross-domain text are shared by every connection this adapter
 * serves.
 */
public class HTTPStreamerAdapterSanJoseStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
    /**
     * Logger key for almost every log call in this class. The live-fragment debug message in
     * onMediaFile logs under ModuleCore instead.
     */
    private static final Class<HTTPStreamerAdapterSanJoseStreamer> selfClass = HTTPStreamerAdapterSanJoseStreamer.class;
    
	/**
	 * Set in init from the logger's debug level. Guards the extra info logging of URIs, paths,
	 * session ids and payload heads.
	 */
	protected boolean debugLog = false;

	/**
	 * Minimum milliseconds between re-reads of the cross-domain file. onCrossdomain compares it
	 * with time minus lastCrossdomainRead.
	 */
	public static final int CROSSDOMAIN_READ_FREQUENCY = 5000;
    
    // request timeout
    protected int requestTimeout = 8000;
	
    /**
     * Idle milliseconds after which service closes a connection whose last request asked to be
     * closed on idle. With the default 500, a connection idle for 600 ms and with nothing queued
     * is closed.
     */
    protected int tcpTimeToLive = 500;
    /**
     * Idle limit for connections not flagged close-on-idle. It is also the stall limit when the
     * count of queued write bytes stays the same between ticks.
     */
    protected int tcpKeepAliveTimeout = 5000;
	
	/**
	 * Default MIME type values. init replaces each one with its adapter property when that
	 * property is set.
	 */
	protected String playlistMimeType = FileChunk.valueOf(-64 - 33, "");
    protected String videoMimeType = FileChunk.valueOf(851 / 140, "");
    protected String audioAACMimeType = Base64.insert("", 13 - -10);
    protected String audioMP3MimeType = FileChunk.valueOf(-51 - 56, "");
    protected String keyMimeType = FileChunk.valueOf(13 - -35, "");
	
	/**
	 * Path of the cross-domain file, which may contain variables. getCrossdomainFile expands them
	 * once and sets crossdomainResolved so the expansion is not repeated. lastCrossdomainRead and
	 * crossdomainStr hold the read time and the cached text.
	 */
	protected String crossdomainPath = FileChunk.valueOf(827 / 240, "");
	protected boolean crossdomainResolved = false;
	protected long lastCrossdomainRead = -1L;
    protected String crossdomainStr = null;

    /**
     * Names of the query parameters that onPlaylist reads to override the session's play start and
     * play duration.
     */
    protected String playStartQueryParameter = FileChunk.valueOf(63 - 28, "");
    protected String playDurationQueryParameter = FileChunk.valueOf(85 - 9, "");

	@Override
	public void init()
	{
		// Runs first so the base class loads the adapter properties before the lookups below read
		// them.
		super.init();
        setSessionProtocol(2);
        // Replaces the inherited DVR player adapter. Later code casts dvrPlayerAdapter to
        // DvrPlayerAdapterSanJose, so that cast works only after this line has run.
        super.dvrPlayerAdapter = new com.lanteza.wms.httpstreamer.sanjosestreaming.dvr.DvrPlayerAdapterSanJose(); 
        
		// Each lookup passes the field's current value as the fallback, so a missing property
		// keeps the default set in the field declaration.
		crossdomainPath = super.properties.getPropertyStr(Base64.insert("", 98 - 96), crossdomainPath);
		playlistMimeType = getProperties().getPropertyStr(Base64.insert("", 12 - -56), playlistMimeType);
        videoMimeType = getProperties().getPropertyStr(FileChunk.valueOf(43 + 112, ""), videoMimeType);
        audioAACMimeType = getProperties().getPropertyStr(FileChunk.valueOf(34 - -6, ""), audioAACMimeType);
        audioMP3MimeType = getProperties().getPropertyStr(Base64.insert("", 21 * 27), audioMP3MimeType);
        keyMimeType = getProperties().getPropertyStr(Base64.insert("", 29 - -57), keyMimeType);
        requestTimeout = getProperties().getPropertyInt(FileChunk.valueOf(49 * 45, ""), requestTimeout);
        tcpTimeToLive = getProperties().getPropertyInt(Base64.insert("", 11 * 21), tcpTimeToLive);
        tcpKeepAliveTimeout = getProperties().getPropertyInt(Base64.insert("", 391 / 94), tcpKeepAliveTimeout);

        playStartQueryParameter = getProperties().getPropertyStr(Base64.insert("", 47 * 51), playStartQueryParameter);
        playDurationQueryParameter = getProperties().getPropertyStr(Base64.insert("", 349 / 112), playDurationQueryParameter);

        // Read once here, so a later change of the logger level does not turn debugLog on or off.
        if (WMSLoggerFactory.getLogger(selfClass).isDebugEnabled()) {
            debugLog = true;
        }
	}

	@Override
	public boolean canHandle(String uri)
	{
		int pos = uri.indexOf("");
		if (pos >= 0)
			uri = uri.substring(0, pos);
        
        // Accepts the URI when the base adapter accepts it, and otherwise when the URI contains a
        // fixed marker substring.
        boolean handled = super.canHandle(uri);
        if (!handled)
            handled = uri.indexOf(FileChunk.valueOf(200 / 63, "")) >= 0;
        
        // When debug logging is on, logs the URI together with the accept decision.
        if (debugLog)
            WMSLoggerFactory.getLogger(selfClass).info(Base64.insert("", -11 - 24)+uri+FileChunk.valueOf(50 - 5, "")+handled);

		return handled;
	}

    /**
     * Entry point for every message on the connection. A message of type 3 carries no new request:
     * it either replays a parked request or, when none is parked, enforces the idle and stall
     * timeouts and touches the connection's HTTP sessions. Every other type goes straight to
     * serviceMsg.
     */
    public void service(IoSession ioSession, RtmpRequestMessage rtmpRequest, RtmpResponseMessage response)
    {
        // get the current system time
        long time = System.currentTimeMillis();

        // idle tick: retry a pending request or handle an idle connection
        if (rtmpRequest.getType() == 3)
        {
            // The connection's RtmpSessionInfo is read from an IoSession attribute and used
            // without a null check.
            RtmpSessionInfo sessionInfo = (RtmpSessionInfo)ioSession.getAttribute(Base64.insert("", 122 - 54));
            // The parked request is removed before replaying. If the handler still cannot answer,
            // it parks the request again, so isPendingRequest after serviceMsg tells whether this
            // retry also failed.
            RtmpRequestMessage pendingRequest = sessionInfo.getAndClearPendingRequest();

            if (pendingRequest != null)
            {
                serviceMsg(time, ioSession, pendingRequest, response);
                
                // did the current pending request expire?
                if (sessionInfo.isPendingRequest() && (time - pendingRequest.getCreateTime()) > requestTimeout)
                {
                    // Example: requestTimeout 8000, request created at t=1000 and still parked at
                    // t=9500; 8500 > 8000, so the request is given up and answered with 404.
                    WMSLoggerFactory.getLogger(selfClass).warn(Base64.insert("", 11 + 98) + requestTimeout);
                    // Clearing again discards the copy that serviceMsg just parked, so no further
                    // retries happen for it.
                    sessionInfo.getAndClearPendingRequest();
                    response.setResponseCode(404);
                }
            }
            else
            {
                // Only the keep-alive close and the stalled-write close set this flag. The
                // close-on-idle branch leaves it false, so sessions are still touched in that
                // case.
                boolean didClose = false;
                // Time since the last read or write on the socket, compared below with
                // tcpTimeToLive or tcpKeepAliveTimeout.
                long idleMillis = time - ioSession.getLastIoTime();
                long writeBytes = ioSession.getScheduledWriteBytes();
                // With nothing queued, the stall tracker is reset to -1 so that the next queued
                // write starts a fresh measurement.
                if (writeBytes <= 0)
                {
                    sessionInfo.setLastBytesToWriteBytes(-1L);
                    // serviceMsg sets this flag from a request header on every request, so the
                    // latest request decides which idle limit applies.
                    if (sessionInfo.isCloseOnIdle())
                    {
                        // close connection if idle for specified tcpTimeToLive
                        if (idleMillis >= tcpTimeToLive)
                        {
                            ioSession.close();
                        }                                                
                    }
                    else
                    {
                        // close connection if idle for specified tcpKeepAliveTimeout
                        if (idleMillis >= tcpKeepAliveTimeout)
                        {
                            ioSession.close();
                            didClose = true;
                        }
                    }
                }
                else
                {
                    // Queued bytes are waiting: the same count as on the previous tick means no
                    // progress since then. Example: 4096 bytes recorded at t=0 and still 4096 at
                    // t=6000; 6000 > 5000, so the connection is closed.
                    long lastBytesToWriteBytes = sessionInfo.getLastBytesToWriteBytes();
                    long lastBytesToWriteTimecode = sessionInfo.getLastBytesToWriteTimecode();

                    if (lastBytesToWriteBytes != -1L && lastBytesToWriteBytes == writeBytes)
                    {
                        if ((time - lastBytesToWriteTimecode) > tcpKeepAliveTimeout)
                        {
                            ioSession.close();
                            didClose = true;
                        }
                    }                        
                    else
                    {
                        // The count changed, or this is the first tick with queued bytes, so the
                        // count and time are recorded as the new measuring point.
                        sessionInfo.setLastBytesToWriteBytes(writeBytes);
                        sessionInfo.setLastBytesToWriteTimecode(time);
                    }
                }

                if (!didClose)
                {
                    // Raw cast from the connection's session set. Each HTTP session on a
                    // connection that is still open gets touch with the current time.
                    Set<IHTTPStreamerSession> sessionSet = (Set<IHTTPStreamerSession>)(Set)sessionInfo.getHTTPSession();
                    for (IHTTPStreamerSession httpSession : sessionSet)
                    {
                        httpSession.touch(time);
                    }
                }
            }
        }
        else
        {
            serviceMsg(time, ioSession, rtmpRequest, response);
        }
    }

    /**
     * Wraps the message for the handlers, records the close-on-idle choice and routes by path:
     * playlist suffixes go to onPlaylist, a path containing a fragment marker to onMediaFile, and
     * a cross-domain suffix to onCrossdomain. A path matching none of these gets no response code
     * here. Any exception is logged and swallowed, so that request's response code stays unset.
     */
    public void serviceMsg(long time, IoSession ioSession, RtmpRequestMessage rtmpRequest, RtmpResponseMessage response)
    {
        HTTPStreamerRequest httpRequest = null;
        HTTPStreamerResponse httpResponse = null;
        try
        {
            // Same connection attribute that service uses.
            RtmpSessionInfo sessionInfo = (RtmpSessionInfo)ioSession.getAttribute(Base64.insert("", 61 * 31));
            String uri = rtmpRequest.getPath();

            // Drops the last character when the path ends with the configured suffix, so the
            // suffix checks below see the path without it.
            if (uri.endsWith(FileChunk.valueOf(72 + 119, "")))
                uri = uri.substring(0, uri.length() - 1);
            
            if (debugLog)
                WMSLoggerFactory.getLogger(selfClass).info(FileChunk.valueOf(53 * 55, "")+uri);
        
            // The handlers work through the IHTTPRequest and IHTTPResponse interfaces. Before
            // parking, they cast the request back to HTTPStreamerRequest to get the original RTMP
            // request.
            httpRequest = new HTTPStreamerRequest(rtmpRequest);
            httpResponse = new HTTPStreamerResponse(response);
            IVHost vhost = rtmpRequest.getVHost();

            httpRequest.getHeader(FileChunk.valueOf(360 / 90, ""));
            String headerValue = httpRequest.getHeader(Base64.insert("", 45 - 17));
            
            // The flag is set again on every request, so it becomes true only when this request's
            // header equals the expected value (case-insensitively) and false otherwise.
            boolean closeOnIdle = false;
            if (headerValue != null && headerValue.equalsIgnoreCase(Base64.insert("", 63 + 90)))
                closeOnIdle = true;

            sessionInfo.setCloseOnIdle(closeOnIdle);

            int queryPos = uri.indexOf("");
            if (queryPos >= 0)
                uri = uri.substring(0, queryPos);
            
            // Playlist suffixes are checked first. The boolean passed is true when the path ends
            // with a given suffix, and onPlaylist uses it to choose a text manifest over binary
            // bootstrap bytes.
            if (uri.endsWith(FileChunk.valueOf(32 - -18, "")) || uri.endsWith(FileChunk.valueOf(-54 - -48, "")))
                onPlaylist(time, ioSession, vhost, httpRequest, httpResponse, uri.endsWith(FileChunk.valueOf(670 / 127, "")));
            else if (uri.indexOf(Base64.insert("", 32 - 13)) >= 0)
                onMediaFile(time, ioSession, vhost, httpRequest, httpResponse);
            else if (uri.endsWith(Base64.insert("", 37 - 61)))
                onCrossdomain(time, ioSession, vhost, httpRequest, httpResponse);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(selfClass).error(Base64.insert("", 11 * 33)+e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Returns the given session when there is one. Otherwise it builds a new
     * HTTPStreamerSessionSanJose and fills it from the request, so resolveStreamName always gets a
     * session object. The new object is not registered anywhere by this method.
     */
    public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession sessionIn, IHTTPRequest httpRequest)
    {
        IHTTPStreamerSession phantomSession = sessionIn;
        if (phantomSession == null)
        {
            phantomSession = new HTTPStreamerSessionSanJose();
            if (httpRequest != null)
                phantomSession.extractHTTPRequestInfo(httpRequest);
        }

        return phantomSession;
    }
    
    /**
     * The first call with a vhost set expands the path's variables with the vhost's name and home
     * path and keeps the result in crossdomainPath. While vhost is null, the path stays unexpanded
     * and the expansion is tried again on the next call.
     */
    public File getCrossdomainFile()
    {
        if (!crossdomainResolved && super.vhost != null)
        {
            Map<String, String> newContext = new HashMap<String, String>();
            newContext.put(FileChunk.valueOf(49 * 17, ""), super.vhost.getName());
            newContext.put(Base64.insert("", 61 - 8), super.vhost.getHomePath());
            crossdomainPath = SystemUtils.expandEnvironmentVariables(crossdomainPath, newContext);
            crossdomainResolved = true;
        }
        return new File(crossdomainPath);
    }
    
    /**
     * Serves the cross-domain file's text from a cache that is re-read at most every
     * CROSSDOMAIN_READ_FREQUENCY milliseconds. It answers 404 when no text has ever been read or
     * the text is empty.
     */
    public void onCrossdomain(long time, IoSession ioSession, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
    {
        try
        {
            // re-read the crossdomain file periodically
            if (crossdomainStr == null || (time - lastCrossdomainRead) > CROSSDOMAIN_READ_FREQUENCY) 
            {
                File crossdomainFile = getCrossdomainFile();
                
                // A missing file keeps any earlier text and leaves lastCrossdomainRead unchanged,
                // so the existence check repeats on each request.
                if (crossdomainFile.exists()) 
                {
                    FileReader fileReader = null;
                    BufferedReader textReader = null;
                    
                    try 
                    {
                        // Each line gets a newline appended, so the cached text always uses single
                        // newline endings and ends with one.
                        StringBuffer buf = new StringBuffer();
                        
                        fileReader = new FileReader(crossdomainFile);
                        textReader = new BufferedReader(fileReader);
                        
                        String line = null;
                        while ((line = textReader.readLine()) != null) 
                            buf.append(line+"\n");
                        
                        // The cache is replaced only after a complete read. A read error is
                        // swallowed and the earlier text stays.
                        crossdomainStr = buf.toString();
                    }
                    catch (Exception e) 
                    {
                    }
                    finally 
                    {
                        // Closing the BufferedReader also closes the FileReader it wraps.
                        if (textReader != null) 
                        {
                            try 
                            {
                                textReader.close();
                            }
                            catch (Exception e) 
                            {
                            }
                        }
                    }
                    
                    // Set whether or not the read succeeded, so a failed read is tried again only
                    // after the interval.
                    lastCrossdomainRead = time;
                }
            }
            
            boolean serveCrossdomain = true;
            
            // Both null and empty text end in 404 instead of an empty body.
            if (crossdomainStr == null)
            {
                serveCrossdomain = false;
            }
            else if (crossdomainStr.length() == 0)
            {
                serveCrossdomain = false;
            }            
            
            try {
                if (serveCrossdomain) 
                {
                    // Response headers come before the body is written.
                    httpResponse.setHeader(FileChunk.valueOf(22 - -28, ""), "");
                    httpResponse.setHeader(FileChunk.valueOf(55 * 39, ""), "");
                    httpResponse.setHeader(FileChunk.valueOf(5 * 51, ""), "");
                    
                    OutputStream out = httpResponse.getOutputStream();
                    // Encoded with the platform's default charset.
                    out.write(crossdomainStr.getBytes());
                }
                else {
                    httpResponse.setResponseCode(404);
                }
            }
            catch (Exception e) {
                // A failure while writing is logged here, and the response code is not changed.
                WMSLoggerFactory.getLogger(selfClass).error(FileChunk.valueOf(25 * 23, "")+e.toString());
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(selfClass).error(Base64.insert("", 566 / 129)+e.toString());
            e.printStackTrace();
        }
    }
	
	/**
	 * Answers a manifest or bootstrap request in two phases inside the labeled try. The readiness
	 * phase (DVR, live with repeater, or plain live) checks that managers, stores and packetizers
	 * exist and are ready; a miss sets pendingRequest and leaves through break playlist. The
	 * output phase validates the session, then builds playStr (a text manifest when
	 * useF4MPlaylistFormat is true) or playBuf (binary bootstrap), fills placeholders, sets
	 * headers and writes. If nothing was sent, the request is parked when pendingRequest is set
	 * and answered 404 otherwise.
	 */
	public void onPlaylist(long time, IoSession ioSession, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse, boolean useF4MPlaylistFormat)
	{
		// Tells the closing block whether a response code or body was already produced on some
		// path.
		boolean responseSent = false;

		boolean pendingRequest = false;
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)ioSession.getAttribute(FileChunk.valueOf(2 + 101, ""));
		String streamName = null;
		String sessionId = null;
        // Filled by determineDvrStreamVersion during the readiness phase. A new session stores it
        // in its DvrSessionInfo so that later requests reuse the same recorded versions.
        HashMap<String, String> dvrStreamVersions = new HashMap<String, String>();
        
        DvrPlaylistRequest dvrPlaylistRequest = null;
        
        IDvrMbrPlaylistAlignment dvrPlaylistAlignment = null;
        
		// Every break playlist jumps to the closing block after the try.
		playlist:
		try
		{
			// The path comes from a request header, not from the URI. Without that header nothing
			// is sent and the request ends in 404.
			String pathInc = httpRequest.getHeader(Base64.insert("", 91 - 84));
			if (pathInc != null)
			{
				pathInc = HTTPStreamerUtils.urlDecode(pathInc);
				// Drops a trailing character after URL decoding, before the path is split into
				// application, instance and stream.
				if (pathInc.endsWith(FileChunk.valueOf(-32 - 52, "")))
				{
                    pathInc = pathInc.substring(0, pathInc.length()-1);
				}
				
				// break up the path to get the streamName
				DvrStreamingURL uriUtil = new DvrStreamingURL(pathInc, 1);

				String appName = uriUtil.getAppName();
				String appInstanceName = uriUtil.getAppInstanceName();

				streamName = uriUtil.getStreamName();
                httpRequest.getHeader(FileChunk.valueOf(-42 - 54, ""));
				
				// playQueryStr is rebuilt from the parsed map here. The session id is put into
				// queryMap later, after this point, so it never appears in playQueryStr.
				String queryStr = uriUtil.getQueryStr();
				Map<String, String> queryMap = HTTPUtils.splitQueryStr(queryStr);
				String playQueryStr = HTTPUtils.assembleQueryStr(queryMap);

				String resolvedAbstStreamName = null;
				// Used only in the warning below when no application context is found.
				String uniqueId = "" + pathInc + Base64.insert("", 65 + 51) + appName + "" + appInstanceName;

				// The lookup may create the context (last argument true). A null result ends in
				// 404.
				IHTTPStreamerApplicationContext httpStreamerAppContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				
				if (httpStreamerAppContext == null)
				{
					WMSLoggerFactory.getLogger(selfClass).warn(Base64.insert("", 27 * 19) + uniqueId + Base64.insert("", 127 + 75) + appName + "" + appInstanceName);
					break playlist;
				}

				IApplicationInstance appInstance = httpStreamerAppContext.getAppInstance();
				// Binds the application instance to the thread before any stream or session call
				// that follows.
				setThreadContext(appInstance);

				// Compared later with the session's domain strings when stream domain protection
				// is active.
				String streamDomainStr = getStreamDomainStr(appInstance, streamName);
				String bitrateStr = null;
				
				vhost.getHTTPStreamerContext();

				// All three flags are worked out per request. The DVR decision here uses the query
				// map, while onMediaFile uses the path instead.
				boolean isLive = isLive(appInstance);
				boolean isRepeater = isRepeater(appInstance);
				boolean isDvr = isDvr(appInstance, queryMap);
				String dvrId = determineDvrId(isDvr, isRepeater);

                // Bootstrap requests carry the session id and bitrate in their path. Only a
                // positive bitrate is kept: bitrate 0 leaves bitrateStr null, and that null is
                // what bitrateStrToStreamName gets later.
                if (!useF4MPlaylistFormat) {
                    SanJoseFragmentId id = SanJoseFragmentId.parseURL(pathInc, false);
                    if (id != null) {
                        sessionId = id.getSessionId();
                        if (id.getBitrate() > 0)
                            bitrateStr = id.getBitrate() + "";
                    }                    
                }

				boolean isHttpOrigin = httpStreamerAppContext.isHTTPOriginOn();
				
	            if (isHttpOrigin)
	            {
	                // periodically verify the license while HTTP origin mode is on
	                if (super.lastHTTPOriginLicenseCheck < 0 || (time - super.lastHTTPOriginLicenseCheck) > 5000)
	                {
	                    super.lastHTTPOriginLicenseCheck = time;
	                    try
	                    {
	                        String licenseStr0 = (String)MediaStreamBase.sinfo.get("");
	                        String licenseStr = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), licenseStr0);
	                        if (licenseStr.indexOf(Base64.insert("", 1679 / 248) + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0
	                                && licenseStr.indexOf("" + (String)MediaStreamBase.sinfo.get(FileChunk.valueOf(774 / 159, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
	                        {
	                            throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
	                        }
	                    }
	                    catch (Exception e)
	                    {
	                        throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
	                    }
	                }
	            }

				// sessionId is null for manifest requests and for paths without an id. didCreate
				// tells whether the session was made just now, which decides below whether its
				// stream name and DVR info are set.
				HTTPSessionGetResponse httpSessionResponse = getOrCreateSession(httpRequest, this, httpStreamerAppContext, sessionId, streamDomainStr, isHttpOrigin, time);
			    IHTTPStreamerSession httpSession = httpSessionResponse.httpStreamerSession;
			    boolean createdNewSession = httpSessionResponse.didCreate;

				// Filled during the readiness phase and reused or refetched in the output phase.
				IHTTPStreamerSanJoseIndex indexLive = null;				
				LiveStreamPacketizerSanJose liveStreamPacketizerSanJose = null;
				ILiveStreamPacketizer liveStreamPacketizer = null;
				
				if (isDvr)
				{
					// Passing null always gives a fresh, unregistered session for name resolution
					// here, even when a real session exists.
					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), appInstance, isRepeater, streamName);
					if (streamNameParts.resolvedName == null)
						break playlist;

					// For content type 2, one name stands for several streams listed by an index,
					// and every listed stream must have a DVR manager and store.
					if (appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
					{
                        // An existing session supplies its own index. Without a session, the
                        // static factory builds one with no session attached.
                        if (httpSession != null)
                            indexLive = ((HTTPStreamerSessionSanJose)httpSession).getIndexLive(httpStreamerAppContext, httpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
                        else
                            indexLive = HTTPStreamerSessionSanJose.createIndexLive(httpStreamerAppContext, null, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);						    
                        // A missing index or one without bitrates gives 404, not a retry.
                        if (indexLive == null || indexLive.getBitrates().isEmpty())
					        break playlist;

                        Iterator<String> it = indexLive.getStreamNames().iterator();
                        List<IDvrStreamStore> dvrStores = new ArrayList<IDvrStreamStore>();
                        while (it.hasNext())
                        {
                           String dvrStreamName = it.next();
                           // For a repeater, the repeat for each mapped stream name starts before
                           // its manager is looked up, so a later retry may find the stream.
                           if (isRepeater)
                               startDvrRepeat(httpStreamerAppContext, MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, dvrStreamName));            
                           
                           // The last argument true allows the manager to be created here. The
                           // output phase looks managers up with false.
                           IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, dvrStreamName, true);
                           if (streamManager == null)
                           {
                               pendingRequest = true;
                               // continue instead of break, so every listed stream gets its repeat
                               // started before the request is parked.
                               continue;
                           }
                           
                           String dvrStreamName2 = null;
                           // An existing session reuses the version names and playlist request
                           // saved when it was created, so repeated requests read the same
                           // recorded versions. A new session picks versions with
                           // determineDvrStreamVersion, which records them in dvrStreamVersions.
                           if (!createdNewSession)
                           {
                               DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
                               if (dvrSessionInfo != null)
                               {
                                   dvrStreamName2 = dvrSessionInfo.getStreamVersionName(dvrStreamName, false);
                                   dvrPlaylistRequest = dvrSessionInfo.getPlaylistRequest();
                               }
                           }
                           
                           if (dvrStreamName2 == null)
                               dvrStreamName2 = determineDvrStreamVersion(dvrStreamVersions, streamManager, dvrStreamName);
                           
                           IDvrStreamStore dvrStore = streamManager.getStreamStore(dvrStreamName2);
                           if (dvrStore == null)
                           {
                               pendingRequest = true;
                               continue;
                           }
                           dvrStores.add(dvrStore);
                        }
                        
                        // Any missing manager or store parks the whole request. Nothing is served
                        // from a partial set of bitrates.
                        if (pendingRequest)
                            break playlist;

                        // Built from all collected stores and the query map only when the session
                        // did not supply one. A null result parks the request.
                        if (dvrPlaylistRequest == null)
                            dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(httpStreamerAppContext, dvrStores, queryMap);
                        if (dvrPlaylistRequest == null)
                        {
                            pendingRequest = true;
                            break playlist;
                        }
                        
                        // Aligns fragments across the index's bitrates and stores. Its id goes
                        // into a new session's DvrSessionInfo so that fragment requests can find
                        // the same alignment again.
                        if (dvrPlaylistAlignment == null)
                            dvrPlaylistAlignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(httpStreamerAppContext, indexLive.getBitrates(), dvrStores);
                        if (!super.dvrPlayerAdapter.isPlaylistReady(dvrStores, dvrPlaylistRequest))
                        {
                            pendingRequest = true;
                            break playlist;
                        }
					}
					else
					{
					    // Single-stream DVR: the same steps as above for one resolved name, with
					    // the repeat started under the repeater name. Every miss parks the
					    // request.
					    if (isRepeater)
	                        startDvrRepeat(httpStreamerAppContext, streamNameParts.repeaterName);			
	
	                    String dvrStreamName = streamNameParts.resolvedName;
                        
                        IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, dvrStreamName, true);
                        if (streamManager == null)
                        {
                            pendingRequest = true;
                            break playlist;
                        }
                        
                        String dvrStreamName2 = null;
                        if (!createdNewSession)
                        {
                            DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
                            if (dvrSessionInfo != null)
                            {
                                dvrStreamName2 = dvrSessionInfo.getStreamVersionName(dvrStreamName, false);
                                dvrPlaylistRequest = dvrSessionInfo.getPlaylistRequest();
                            }
                        }
                        
                        if (dvrStreamName2 == null)
                            dvrStreamName2 = determineDvrStreamVersion(dvrStreamVersions, streamManager, dvrStreamName);
                        
                        IDvrStreamStore dvrStore = streamManager.getStreamStore(dvrStreamName2);
                        if (dvrStore == null)
                        {
                            pendingRequest = true;
                            break playlist;
                        }
                        
                        if (dvrPlaylistRequest == null)
                        		dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(httpStreamerAppContext, dvrStore, queryMap);
                        if (!super.dvrPlayerAdapter.isPlaylistReady(dvrStore, dvrPlaylistRequest))
                        {
                        		pendingRequest = true;
                        		break playlist;
                        }
					}
				}
				else if (isRepeater && isLive == true)
				{
					MediaStreamMap streams = appInstance.getStreams();
					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), appInstance, isRepeater, streamName);
					if (streamNameParts.resolvedName == null)
					    break playlist;

					if (appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
					{
					    if (httpSession != null)
					        indexLive = ((HTTPStreamerSessionSanJose)httpSession).getIndexLive(httpStreamerAppContext, httpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
					    else
					        indexLive = HTTPStreamerSessionSanJose.createIndexLive(httpStreamerAppContext, null, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);						    
					    if (indexLive == null)
                            break playlist;
						List<String> streamNames = indexLive.getStreamNames();
						for (String strmName : streamNames)
						{
                            if (isRepeater)
                                startLiveStreamRepeat(httpStreamerAppContext, MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, strmName));            
                            // The last argument false only looks the packetizer up and does not
                            // create it.
                            liveStreamPacketizer = streams.getLiveStreamPacketizer(strmName, super.liveStreamPacketizer, false);
                            if (liveStreamPacketizer == null)
							{
                                pendingRequest = true;
							}
                            else
							{
								// The loop keeps going after a miss, so repeats are started for
								// every listed stream before the request is parked.
								liveStreamPacketizerSanJose = (LiveStreamPacketizerSanJose)liveStreamPacketizer;
								if (!liveStreamPacketizerSanJose.isPlaylistReady())
                                    pendingRequest = true;
							}
						}
                        if (pendingRequest)
                            break playlist;
					}
					else
					{
					    if (isRepeater)
	                        startLiveStreamRepeat(httpStreamerAppContext, streamNameParts.repeaterName);			
					    liveStreamPacketizer = streams.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
					    if (liveStreamPacketizer == null)
					    {
					        pendingRequest = true;
					        break playlist;
					    }	
					    liveStreamPacketizerSanJose = (LiveStreamPacketizerSanJose)liveStreamPacketizer;
					    if (!liveStreamPacketizerSanJose.isPlaylistReady())
					    {
					        pendingRequest = true;
					        break playlist;
					    }
					}
			    }
                else if (isLive == true)
                {
                    MediaStreamMap streams = appInstance.getStreams();

                    HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), appInstance, isRepeater, streamName);
                    if (streamNameParts.resolvedName == null)
                        break playlist;

                    if (appInstance.getMediaReaderContentType(streamNameParts.streamExt) != 2)
                    {
                        // Recorded so that after a bootstrap is written the session can note that
                        // the first request for this stream is done.
                        resolvedAbstStreamName = streamNameParts.resolvedName;
                        liveStreamPacketizer = streams.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
                        if (liveStreamPacketizer == null)
                        {
                            if (isRepeater)
                                pendingRequest = true;
                            break playlist;
                        }  
                        
                        liveStreamPacketizerSanJose = (LiveStreamPacketizerSanJose)liveStreamPacketizer;
                        if (!liveStreamPacketizerSanJose.isPlaylistReady())
                        {
                            pendingRequest = true;
                            break playlist;
                        }
                    }
                }

				if (debugLog)
					WMSLoggerFactory.getLogger(selfClass).info(Base64.insert("", 53 - 11)+sessionId);				

				// Resolves the name again, this time with the real session when there is one, for
				// the checks and output that follow.
				HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, isRepeater, streamName);
				if (streamNameParts.resolvedName != null)
				{
					if (httpSession == null)
					{
						// No session means no response is set here. The closing block then answers
						// 404 unless an earlier step set pendingRequest.
						WMSLoggerFactory.getLogger(selfClass).warn(Base64.insert("", 122 - 118) + pathInc + Base64.insert("", 105 - 18) + appName + "" + appInstanceName);
					}
					else
					{
						//first time session creation and stream name resolution -- set name and streamName in session here..
						if (createdNewSession) {
							httpSession.setStreamExt(streamNameParts.streamExt);
							httpSession.setStreamName(streamNameParts.resolvedName);
							
							if (isDvr)
                            {
							    String dvrAlignmentId = null;
							    if (dvrPlaylistAlignment != null)
							        dvrAlignmentId = dvrPlaylistAlignment.getId();
                                httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrId, dvrStreamVersions, dvrPlaylistRequest, dvrAlignmentId));
                            }
						}
						
						// Added after playQueryStr was assembled. It reaches the later
						// getDvrPlaylistRequest calls, which take queryMap.
						queryMap.put(FileChunk.valueOf(404 / 115, ""), httpSession.getSessionId());

						//add HTTP session on transition into playlist state			
						sessionInfo.addHTTPSession(httpSession);

						// The result fields are used by their names: isValidated false gives 403
						// with a warning, and isActive false gives 403 without one.
						boolean isSessionValid = false;
						boolean isSessionLimitExceeded = false;

						if (httpSession != null)
						{
		                    HTTPStreamerSessionValid httpSessionValidate = markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, FileChunk.valueOf(57 + 77, ""), httpSession, httpRequest.getRemoteAddr(), time, isDvr, isLive);
		                    isSessionValid = httpSessionValidate.isValidated;
		                    isSessionLimitExceeded = httpSessionValidate.isActive;
						}

						if (!isSessionValid)
						{
							WMSLoggerFactory.getLogger(selfClass).warn(FileChunk.valueOf(482 / 80, ""));
							httpResponse.setResponseCode(403);
							responseSent = true;
						}
						else if (!isSessionLimitExceeded)
						{
							httpResponse.setResponseCode(403);
							responseSent = true;
						}
						else
						{
						    // notifySessionCreate runs once for a new session, and only after
						    // validation passes.
						    if (createdNewSession)
							    notifySessionCreate(httpSession, appInstance);
							
							// Accept, redirect and domain checks run in this order, and the first
							// one that fails produces the response.
							if (!httpSession.isAcceptSession())
							{
								httpResponse.setResponseCode(403);
								responseSent = true;
							}
							else if (httpSession.isRedirectSession())
							{
								WMSLoggerFactory.getLogger(selfClass).info(Base64.insert("", 35 + 41) + pathInc + Base64.insert("", 394 / 113) + httpSession.getSessionId() + Base64.insert("", 466 / 114) + httpSession.getRedirectSessionURL());
								httpSession.doSessionRedirect(httpResponse);
								
								responseSent = true;
							}
							else if (!httpSession.isValidStreamDomainStr(streamDomainStr) && httpStreamerAppContext.isStreamDomainProtectionActive())
							{
								httpResponse.setResponseCode(403);
								responseSent = true;
							}
							else
							{
								// The session's stored user query is appended to the query string
								// that gets put into the manifest.
								String userQueryStr = httpSession.getUserQueryStr();
								if (userQueryStr != null)
								{
									if (playQueryStr.length() > 0)
										playQueryStr += ""; 
									playQueryStr += userQueryStr;	
								}
                                
                                // The play window starts from the session's values and is replaced
                                // by the query parameters when they parse. Example: a start value
                                // of 12000 sets playStart to 12000, while a value that does not
                                // parse is ignored and the session's value stays.
                                long playStart = httpSession == null ? 0L : httpSession.getPlayStart();
                                long playDuration = httpSession == null ? -1L : httpSession.getPlayDuration();
                                
                                String playStartStr = queryMap.get(playStartQueryParameter);
                                if (playStartStr != null) {
                                    try {
                                        playStart = Long.parseLong(playStartStr);
                                    }
                                    catch (Exception e) {
                                    }
                                }
                                
                                String playDurationStr = queryMap.get(playDurationQueryParameter);
                                if (playDurationStr != null) {
                                    try {
                                        playDuration = Long.parseLong(playDurationStr);
                                    }
                                    catch (Exception e) {
                                    }
                                }
                                
                                // playStr holds a text manifest and playBuf binary bootstrap
                                // bytes; at most one of them is filled by the branches below.
                                // boostrapVersion and chunkRange stay unset unless debug fragment
                                // errors are on, and then they become response headers.
                                IHTTPStreamerSanJoseIndex index = null;
                                String playStr = null;
                                byte[] playBuf = null;
                                int boostrapVersion = -1;
                                long[] chunkRange = null;
                                
                                if (isDvr) {
                                    if (appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2) {
                                        // The index is fetched again through the session, since
                                        // the readiness phase may have used one not tied to the
                                        // session.
                                        indexLive = ((HTTPStreamerSessionSanJose)httpSession).getIndexLive(httpStreamerAppContext, httpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
                                        if (indexLive == null) {
                                            break playlist;
                                        }
                                        
                                        // Every stream name from the index is added to the
                                        // session's domain strings, so fragment requests for any
                                        // bitrate pass the domain check. For a repeater, those
                                        // streams are also locked with the DVR packetizer and
                                        // repeater.
                                        if (httpSession != null)
                                        {
                                            List<String> streamNames = indexLive.getStreamNames();
                                            httpSession.addStreamDomainStrs(streamNames);
                                            if (isRepeater)
                                                httpSession.lockRepeaterStreams(streamNames, super.dvrPacketizer, super.dvrRepeater, httpStreamerAppContext.getStreamTypeStr());
                                        }
                                        
                                        // Multi-bitrate text manifest: managers are looked up
                                        // without creating them. A missing manager or store parks
                                        // the request for a repeater and only logs a warning
                                        // otherwise. The stores that were found go into the
                                        // playlist request and the readiness check.
                                        if (useF4MPlaylistFormat) {
                                            DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
                                            DvrPlaylistRequest playlistRequest = dvrSessionInfo.getPlaylistRequest();
                                            
                                            boolean dvrReady = true;
                                            Iterator<String> it = indexLive.getStreamNames().iterator();
                                            List<IDvrStreamStore> dvrStores = new ArrayList<IDvrStreamStore>();
                                            while (it.hasNext())
                                            {
                                                String dvrStreamName = it.next();
                                                IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, dvrStreamName, false);
                                                if (streamManager == null)
                                                {
                                                    dvrReady = false;
                                                    if (isRepeater)
                                                        pendingRequest = true;
                                                    else
                                                        WMSLoggerFactory.getLogger(selfClass).warn(String.format(FileChunk.valueOf(29 * 59, ""), Base64.insert("", 37 - -34), pathInc, dvrStreamName));
                                                    continue;
                                                }
                                                
                                                // Reads the version name saved on the session or
                                                // picks a new one, so manifest and fragments point
                                                // at the same recording.
                                                String dvrStreamName2 = getOrDetermineDvrStreamVersion(streamManager, httpSession, dvrStreamName);
                                                
                                                IDvrStreamStore dvrStore = streamManager.getStreamStore(dvrStreamName2);
                                                if (dvrStore == null)
                                                {
                                                    dvrReady = false;
                                                    if (isRepeater)
                                                        pendingRequest = true;
                                                    else
                                                        WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.insert("", 41 * 7), Base64.insert("", 61 + 37), pathInc, dvrStreamName2));
                                                    continue;
                                                }
                                                dvrStores.add(dvrStore);
                                            }
                                            
                                            if (!dvrReady)
                                                break playlist;
                                            
                                            // Uses the playlist request saved in the session's DVR
                                            // info, and builds one from the stores and query map
                                            // only when none was saved.
                                            if (playlistRequest == null)
                                                playlistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(httpStreamerAppContext, dvrStores, queryMap);
                                            if (!super.dvrPlayerAdapter.isPlaylistReady(dvrStores, playlistRequest))
                                            {
                                                dvrReady = false;
                                                pendingRequest = true;
                                            }
                                            
                                            if (!dvrReady)
                                                break playlist;
                                            
                                            // A null manifest is logged and ends in 404.
                                            playStr = ((com.lanteza.wms.httpstreamer.sanjosestreaming.dvr.DvrPlayerAdapterSanJose)dvrPlayerAdapter).getMultibitratePlaylistF4M(httpStreamerAppContext, pathInc, appInstance, dvrSessionInfo, streamNameParts.resolvedName, indexLive, playlistRequest, dvrPlaylistAlignment);
                                            if (playStr == null)
                                            {
                                                WMSLoggerFactory.getLogger(selfClass).warn(FileChunk.valueOf(9 * 17, "")+pathInc+FileChunk.valueOf(45 * 31, "")+streamNameParts.resolvedName);
                                                break playlist;
                                            }
                                        }
                                        else
                                        {
                                            // Binary bootstrap for one bitrate: the path's bitrate
                                            // picks the stream name. A null name leaves playBuf
                                            // null, which parks the request for a repeater and
                                            // gives 404 otherwise.
                                            String dvrStreamName = indexLive.bitrateStrToStreamName(bitrateStr);
                                            if (dvrStreamName != null) 
                                            {
                                                IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, dvrStreamName, false);
                                                if (streamManager == null)
                                                {
                                                    if (isRepeater)
                                                        pendingRequest = true;
                                                    else
                                                        WMSLoggerFactory.getLogger(selfClass).warn(String.format(FileChunk.valueOf(79 + 57, ""), Base64.insert("", 23 * 51), pathInc, dvrStreamName));
                                                    break playlist;
                                                }
                                                
                                                String dvrStreamName2 = getOrDetermineDvrStreamVersion(streamManager, httpSession, dvrStreamName);
                                                
                                                IDvrStreamStore dvrStore = streamManager.getStreamStore(dvrStreamName2);
                                                if (dvrStore == null)
                                                {
                                                    if (isRepeater)
                                                        pendingRequest = true;
                                                    else
                                                        WMSLoggerFactory.getLogger(selfClass).warn(String.format(FileChunk.valueOf(90 + 110, ""), Base64.insert("", 165 / 54), pathInc, dvrStreamName2));
                                                    break playlist;
                                                }
                                                
                                                // Uses dvrPlaylistRequest and the alignment from the
                                                // readiness phase, not the session's saved request
                                                // as the manifest branch does.
                                                playBuf = ((com.lanteza.wms.httpstreamer.sanjosestreaming.dvr.DvrPlayerAdapterSanJose)dvrPlayerAdapter).getMultiBitratePlaylistAbst(httpStreamerAppContext, dvrStore, dvrPlaylistRequest, dvrPlaylistAlignment);
                                            }
                                        }
                                    }
                                    else
                                    {                                       
                                        // Single-stream DVR output: manager, version and store are
                                        // looked up the same way. A miss parks the request for a
                                        // repeater and otherwise only logs.
                                        String dvrStreamName = streamNameParts.resolvedName;
                                        
                                        IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, dvrStreamName, false);
                                        if (streamManager == null)
                                        {
                                            if (isRepeater)
                                                pendingRequest = true;
                                            else
                                                WMSLoggerFactory.getLogger(selfClass).warn(String.format(FileChunk.valueOf(-49 - 19, ""), FileChunk.valueOf(107 - 96, ""), pathInc, dvrStreamName));
                                            break playlist;
                                        }
                                        
                                        String dvrStreamName2 = getOrDetermineDvrStreamVersion(streamManager, httpSession, dvrStreamName);
                                        
                                        IDvrStreamStore dvrStore = streamManager.getStreamStore(dvrStreamName2);
                                        if (dvrStore == null)
                                        {
                                            if (isRepeater)
                                                pendingRequest = true;
                                            else
                                                WMSLoggerFactory.getLogger(selfClass).warn(String.format(FileChunk.valueOf(83 + 44, ""), FileChunk.valueOf(10 + 91, ""), pathInc, dvrStreamName2));
                                            break playlist;
                                        }
                                        
                                        // Built again from this store only when the readiness
                                        // phase left no request, then checked before any output is
                                        // made.
                                        if (dvrPlaylistRequest == null)
                                            dvrPlaylistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(httpStreamerAppContext, dvrStore, queryMap);
                                        if (!super.dvrPlayerAdapter.isPlaylistReady(dvrStore, dvrPlaylistRequest))
                                        {
                                        	    pendingRequest = true;
                                        	    break playlist;
                                        }
                                        
                                        // The text manifest and binary bootstrap both come from
                                        // the same store and playlist request. A null result is
                                        // logged and ends in 404.
                                        if (useF4MPlaylistFormat)
                                        {
                                            playStr = ((com.lanteza.wms.httpstreamer.sanjosestreaming.dvr.DvrPlayerAdapterSanJose)dvrPlayerAdapter).getPlaylistF4M(httpStreamerAppContext, dvrStore, dvrPlaylistRequest);
                                            if (playStr == null)
                                            {
                                                WMSLoggerFactory.getLogger(selfClass).warn(FileChunk.valueOf(-62 - -11, "")+pathInc+Base64.insert("", 31 * 43)+dvrStreamName2);
                                                break playlist;
                                            }
                                        }
                                        else
                                        {
                                            playBuf = ((com.lanteza.wms.httpstreamer.sanjosestreaming.dvr.DvrPlayerAdapterSanJose)dvrPlayerAdapter).getPlaylistAbst(httpStreamerAppContext, dvrStore, dvrPlaylistRequest);
                                            if (playBuf == null)
                                            {
                                                WMSLoggerFactory.getLogger(selfClass).warn(Base64.insert("", 7 * 13)+pathInc+Base64.insert("", -12 + 56)+dvrStreamName2);
                                                break playlist;
                                            }
                                        }
                                    }
                                }
                                else if (isLive == true)
								{
								    MediaStreamMap streams = appInstance.getStreams();
								    if (appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
                                    {
                                        // The index again comes from the session, and a null index
                                        // ends in 404.
                                        indexLive = ((HTTPStreamerSessionSanJose)httpSession).getIndexLive(httpStreamerAppContext, httpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
                                        if (indexLive == null) {
                                            break playlist;
                                        }
                                        
                                        if (httpSession != null)
                                        {
                                            List<String> streamNames = indexLive.getStreamNames();
                                            httpSession.addStreamDomainStrs(streamNames);
                                            // Same domain registration as in the DVR case, but a
                                            // repeater's streams are locked with the live
                                            // packetizer and live repeater.
                                            if (isRepeater)
                                                httpSession.lockRepeaterStreams(streamNames, super.liveStreamPacketizer, super.liveStreamRepeater, httpStreamerAppContext.getStreamTypeStr());
                                        }
                                        if (useF4MPlaylistFormat)
                                        {
                                            // Raw map from stream name to ready packetizer. A
                                            // packetizer that is not ready parks the request even
                                            // when there is no repeater; a missing one parks only
                                            // for a repeater.
                                            Map streamMap = new HashMap();
                                            List<String> streamNames = new ArrayList<String>();
                                            
                                            boolean livePacketizersReady = true;
                                            Iterator<String> it = indexLive.getStreamNames().iterator();                                               
                                            while (it.hasNext())
                                            {
                                                String streamName2 = it.next();
                                                liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName2, super.liveStreamPacketizer, false);
                                                if (liveStreamPacketizer == null)
                                                {
                                                    livePacketizersReady = false;
                                                    if (isRepeater)
                                                        pendingRequest = true;
                                                    else
                                                        WMSLoggerFactory.getLogger(selfClass).warn(FileChunk.valueOf(35 * 41, "")+pathInc+Base64.insert("", 6 + 57)+streamNameParts.resolvedName);
                                                    continue;
                                                }
                                                
                                                liveStreamPacketizerSanJose = (LiveStreamPacketizerSanJose)liveStreamPacketizer;
                                                if (!liveStreamPacketizerSanJose.isPlaylistReady())
                                                {
                                                    livePacketizersReady = false;
                                                    pendingRequest = true;
                                                    continue;
                                                }
                                                streamMap.put(streamName2, liveStreamPacketizerSanJose);
                                                streamNames.add(streamName2);
                                            }
                                            if (!livePacketizersReady)
                                                break playlist;
                                            
                                            // A static builder makes the multi-bitrate manifest
                                            // from the ready streams only, after the loop has
                                            // confirmed that all of them are ready.
                                            playStr = LiveStreamPacketizerSanJose.getMultibitratePlaylistF4M(streamNameParts.resolvedName, indexLive, streamNames, streamMap);
                                        }
                                        else
                                        {
                                            // Bootstrap for the stream that matches the path's
                                            // bitrate. A null stream name leaves playBuf null.
                                            String liveStreamName = indexLive.bitrateStrToStreamName(bitrateStr);
                                            if (liveStreamName != null) 
                                            {
                                                resolvedAbstStreamName = liveStreamName;
                                                liveStreamPacketizer = streams.getLiveStreamPacketizer(liveStreamName, super.liveStreamPacketizer, false);
                                                if (liveStreamPacketizer == null)
                                                {
                                                    if (isRepeater)
                                                        pendingRequest = true;
                                                    else
                                                        WMSLoggerFactory.getLogger(selfClass).warn(FileChunk.valueOf(16 - 26, "")+pathInc+FileChunk.valueOf(112 + 92, "")+streamNameParts.resolvedName);
                                                    break playlist;
                                                }
                                                
                                                liveStreamPacketizerSanJose = (LiveStreamPacketizerSanJose)liveStreamPacketizer;
                                                Object lock = liveStreamPacketizerSanJose.getLock();
                                                
                                                // The first bootstrap request for a stream in a
                                                // session gets the start data and later ones get the
                                                // full data. Example: first fetch gives
                                                // getABSTStartData and the name is recorded after
                                                // the write; the second fetch gives getABSTFullData.
                                                boolean onFirstRequest = ((HTTPStreamerSessionSanJose)httpSession).isFirstABSTRequest(resolvedAbstStreamName);
                                                // read the bootstrap data while holding the packetizer lock
                                                synchronized(lock)
                                                {
                                                    // Bootstrap bytes, chunk range and bootstrap version
                                                    // are all read under the packetizer's lock, so they
                                                    // come from one packetizer state.
                                                    playBuf = onFirstRequest ? liveStreamPacketizerSanJose.getABSTStartData() : liveStreamPacketizerSanJose.getABSTFullData();
                                                    if (((HTTPStreamerApplicationContextSanJoseStreamer)httpStreamerAppContext).isSanjoseDebugFragmentRequestErrors())
                                                    {
                                                        chunkRange = liveStreamPacketizerSanJose.getChunkRange();
                                                        boostrapVersion = liveStreamPacketizerSanJose.getABSTBoostrapVersion();
                                                    }
                                                }
                                            }
                                        }
									}
									else
									{
										// Single live stream. A missing packetizer parks the
										// request only for a repeater, and one that is not ready
										// always parks it.
										resolvedAbstStreamName = streamNameParts.resolvedName;
                                        liveStreamPacketizer = streams.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
										if (liveStreamPacketizer == null)
                                        {
                                            if (isRepeater)
                                                pendingRequest = true;
                                            else
												WMSLoggerFactory.getLogger(selfClass).warn(Base64.insert("", 6 + 53)+pathInc+FileChunk.valueOf(92 + 94, "")+streamNameParts.resolvedName);
                                            break playlist;
                                        }
                                        
                                        liveStreamPacketizerSanJose = (LiveStreamPacketizerSanJose)liveStreamPacketizer;
                                        if (!liveStreamPacketizerSanJose.isPlaylistReady())
                                        {
                                            pendingRequest = true;
                                            break playlist;
                                        }
                                        
										if (useF4MPlaylistFormat)
										{
											// The text manifest comes straight from the
											// packetizer.
											playStr = liveStreamPacketizerSanJose.getPlaylistStr();
										}
										else
										{
										    // Same first-or-full bootstrap choice under the lock
										    // as in the index-based case.
										    Object lock = liveStreamPacketizerSanJose.getLock();
                                            boolean onFirstRequest = ((HTTPStreamerSessionSanJose)httpSession).isFirstABSTRequest(resolvedAbstStreamName);
                                            // read the bootstrap data while holding the packetizer lock
                                            synchronized(lock)
                                            {
                                                playBuf = onFirstRequest ? liveStreamPacketizerSanJose.getABSTStartData() : liveStreamPacketizerSanJose.getABSTFullData();
                                                if (((HTTPStreamerApplicationContextSanJoseStreamer)httpStreamerAppContext).isSanjoseDebugFragmentRequestErrors())
                                                {
                                                    chunkRange = liveStreamPacketizerSanJose.getChunkRange();
                                                    boostrapVersion = liveStreamPacketizerSanJose.getABSTBoostrapVersion();
                                                }
                                            }
										}
									}
								}
								else
								{
									// Non-live, non-DVR: the session's index is built with the
									// play window worked out above. A null index gives 404.
									// Otherwise it returns a text manifest or the bootstrap for
									// bitrateStr.
									index = ((HTTPStreamerSessionSanJose)httpSession).getIndex(httpStreamerAppContext, httpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration);
									if (index == null)
									    break playlist;
									
									if (useF4MPlaylistFormat) {
	                                    playStr = index.getPlaylistStr();
	                                }
	                                else {
	                                    playBuf = index.getABSTData(bitrateStr);
	                                }
								}

                                // Only text manifests get placeholders filled: first the prepared
                                // query string, then an encoded query parameter, then the session
                                // id.
                                if (playStr != null && true)
                                {
			                        String playBaseStr2 = playQueryStr.replace("", Base64.insert("", 356 / 83));
			                        String playBaseStr3 = playStr.replace(Base64.insert("", 33 * 39), (playBaseStr2.length() > 0) ? ""+playBaseStr2 : "");
                                    String playBaseStr4 = null;
			                        
			                        // Only send queryParamStr if there is anything in it
			                        if (playQueryStr.length() > 0)
			                        {
                                        // The query string's bytes are Base64 encoded with option
                                        // flag 8, then characters are replaced so the result can
                                        // sit inside the manifest.
                                        String queryParamStr = Base64.encodeBytes(playQueryStr.getBytes(FileChunk.valueOf(-44 - -46, "")), 8).replace("", "").replace("", "");
                                        playBaseStr4 = playBaseStr3.replace(FileChunk.valueOf(317 / 48, ""), FileChunk.valueOf(17 * 41, "")+queryParamStr);
			                        }
			                        else
			                        {
			                            // With no query, the placeholder for the encoded parameter
			                            // is removed completely.
			                            playBaseStr4 = playBaseStr3.replace(Base64.insert("", -29 - 47), "");
			                        }
			                        
			                        // In HTTP origin mode the session placeholder is removed;
			                        // otherwise the session id is put in its place.
			                        if (isHttpOrigin)
			                            playStr = playBaseStr4.replace(FileChunk.valueOf(55 * 35, ""), "");
			                        else
                                        playStr = playBaseStr4.replace(Base64.insert("", 95 + 11), httpSession.getSessionId());
                                }
								
								String mimeType = "";
								if (playStr != null)
								{
									// Text is turned into bytes with the platform default charset,
									// and its MIME type differs from the one used for binary
									// bootstrap.
									playBuf = playStr.getBytes();
									mimeType = FileChunk.valueOf(19 - -29, "");
								}
                                else
                                {
                                    mimeType = FileChunk.valueOf(126 - 68, "");
                                }
								// No bytes to send: a repeater parks the request and anything else
								// falls through to 404.
								if (playBuf == null) 
								{
								    if (isRepeater)
								    {
								        pendingRequest = true;
								    }
								}
								else
								{									
									if (debugLog)
										WMSLoggerFactory.getLogger(selfClass).info(mimeType + FileChunk.valueOf(337 / 104, "") + DebugUtils.formatBytes(playBuf, 0, 32));
									
									// The session's user headers are added before the content
									// type, cache control and date headers.
									if (httpSession != null)
										httpSession.addUserHTTPHeaders(httpResponse);
									
                                    httpResponse.setHeader(FileChunk.valueOf(1252 / 227, ""), mimeType);
                                    httpResponse.setHeader(FileChunk.valueOf(19 * 27, ""), ((HTTPStreamerApplicationContextSanJoseStreamer)httpStreamerAppContext).getCacheControlPlaylist());
                                    httpResponse.setHeader(Base64.insert("", 515 / 130), getHTTPDate());
                                    // These debug headers are set only when the debug fragment
                                    // errors setting filled them under the packetizer lock.
                                    if (boostrapVersion >= 0)
                                        httpResponse.setHeader(Base64.insert("", 39 * 53), boostrapVersion+"");
                                    if (chunkRange != null)
                                        httpResponse.setHeader(FileChunk.valueOf(-47 - -3, ""), chunkRange[0]+""+chunkRange[1]);
									
                                    OutputStream out = httpResponse.getOutputStream();
									out.write(playBuf);

									responseSent = true;
									// The first-bootstrap mark is recorded only after a successful
									// write and only for binary output, so a failed request still
									// gets the start data next time.
									if (!useF4MPlaylistFormat && resolvedAbstStreamName != null)
                                        ((HTTPStreamerSessionSanJose)httpSession).addFirstABSTRequest(resolvedAbstStreamName);
									
									if (playBuf != null && httpSession != null)
									{
										// One outgoing message, counted as body length plus header
										// size.
										httpSession.getIOPerformanceCounter().incrementMessagesOut(playBuf.length + httpResponse.getHeaderSize(), 1L);
									}
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Exceptions are logged and swallowed. The closing block still runs and answers 404
			// when nothing was sent and the request was not parked.
			WMSLoggerFactory.getLogger(selfClass).error(FileChunk.valueOf(655 / 146, "") + e.toString());
			e.printStackTrace();
		}

		// A parked request keeps the original RTMP message so that service can replay it on a
		// later idle tick.
		if (!responseSent) 
		{
			if (pendingRequest)
		    {
				sessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
            }
			else
			{
                httpResponse.setResponseCode(404);
			}
		}
	}
    
    /**
     * Serves one media fragment. It resolves context, session and stream the way onPlaylist does,
     * then picks the source by session type: 3 reads from a DVR store through getChunkFromStore, 2
     * reads from the session's index, and anything else reads from a live packetizer. A chunk that
     * is found has its blocks written in list order; in every other case the closing block answers
     * 404 unless pendingRequest is set.
     */
    public void onMediaFile(long time, IoSession ioSession, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
    {
        boolean responseSent = false;

        boolean pendingRequest = false;
        IDvrMbrPlaylistAlignment dvrPlaylistAlignment = null;
        RtmpSessionInfo sessionInfo = (RtmpSessionInfo)ioSession.getAttribute(Base64.insert("", 59 - 3));
        HashMap<String, String> dvrStreamVersions = new HashMap<String, String>();
        // Sum of the block lengths written, for the stream and session I/O counters.
        int dataSent = 0;
        
        mediaFile:
        try
        {

            // As in onPlaylist, the path comes from a request header. A missing header ends in
            // 404.
            String pathInc = httpRequest.getHeader(Base64.insert("", 48 - -34));
            if (pathInc != null)
            {
            	pathInc = HTTPStreamerUtils.urlDecode(pathInc);
                
            	if (debugLog)
                	WMSLoggerFactory.getLogger(selfClass).info(Base64.insert("", 745 / 120)+pathInc);
                
            	// Parsed in mode 2 here, where the playlist handler uses mode 1.
            	DvrStreamingURL sanjoseURL = new DvrStreamingURL(pathInc, 2);

                String appName = sanjoseURL.getAppName();
                String appInstanceName = sanjoseURL.getAppInstanceName();
                    
                String streamName = sanjoseURL.getStreamName();
                String queryStr = sanjoseURL.getQueryStr();
                
                IHTTPStreamerApplicationContext httpStreamerAppContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
                
                if (httpStreamerAppContext == null) 
                {
                    WMSLoggerFactory.getLogger(selfClass).warn(FileChunk.valueOf(-53 - 62, "")+pathInc+Base64.insert("", 83 - 47)+appName+""+appInstanceName);
                    break mediaFile;
                }

                IApplicationInstance appInstance = httpStreamerAppContext.getAppInstance();
                setThreadContext(appInstance);

                String streamDomainStr = getStreamDomainStr(appInstance, streamName);
                
                boolean isLive = isLive(appInstance);
                boolean isRepeater = isRepeater(appInstance);
                // For fragments, the DVR choice comes from the path, not from the query.
                boolean isDvr = isDvrRequestPath(pathInc);
                String dvrId = determineDvrId(isDvr, isRepeater);
                
                // Parsed with its second argument true, as a fragment path. It supplies the
                // session id, bitrate, fragment id, play window and an extra query string.
                SanJoseFragmentId id = SanJoseFragmentId.parseURL(pathInc, true);
                String sessionId = id.getSessionId();
                String bitrateStr = "";
                if (id.getBitrate() > 0)
                    bitrateStr = id.getBitrate() + "";

                // The fragment id's query string is merged into queryStr, which is then passed to
                // session validation.
                String queryStr2 = id.getQueryStr();
                if (queryStr2.length() > 0) 
                {
                    if (queryStr.length() > 0)
                        queryStr += "";
                    queryStr += queryStr2;
                }

                boolean isHttpOrigin = httpStreamerAppContext.isHTTPOriginOn();
                if (isHttpOrigin)
                {                 
                    // periodically verify the license while HTTP origin mode is on
                    if (super.lastHTTPOriginLicenseCheck < 0 || (time - super.lastHTTPOriginLicenseCheck) > 5000)
                    {
                        super.lastHTTPOriginLicenseCheck = time;
                        try
                        {
                            String licenseStr0 = (String)MediaStreamBase.sinfo.get("");
                            String licenseStr = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), licenseStr0);
                            if (licenseStr.indexOf(FileChunk.valueOf(102 - 96, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0
                                    && licenseStr.indexOf("" + (String)MediaStreamBase.sinfo.get(FileChunk.valueOf(525 / 78, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
                            {
                                throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
                            }
                        }
                        catch (Exception e)
                        {
                            throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
                        }
                    }
                }

                HTTPSessionGetResponse httpSessionResponse = getOrCreateSession(httpRequest, this, httpStreamerAppContext, sessionId, streamDomainStr, isHttpOrigin, time);
                IHTTPStreamerSession httpSession = httpSessionResponse.httpStreamerSession;
                boolean createdNewSession = httpSessionResponse.didCreate;

                // Resolves the name with the real session when there is one, otherwise with a
                // fresh request-filled one.
                HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, isRepeater, streamName);
                if (streamNameParts.resolvedName != null)
                {
                    // A new session made by a fragment request gets DvrSessionInfo with only the
                    // instance and DVR id. Version mappings and the alignment id are added lazily
                    // below.
                    if (createdNewSession) {
                        httpSession.setStreamExt(streamNameParts.streamExt);
                        httpSession.setStreamName(streamNameParts.resolvedName);
                        
                        if (isDvr)
                            httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrId));
                    }
                    
                    boolean isSessionValid = false;
                    boolean isSessionLimitExceeded = false;
                    int sessionType = 0;
                    

                    // Validation runs and the session is added to the connection only when a
                    // session exists. Without one both flags stay false and the result is 403.
                    if (httpSession != null)
                    {
                        HTTPStreamerSessionValid httpSessionValidate = markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, FileChunk.valueOf(61 * 9, ""), httpSession, httpRequest.getRemoteAddr(), time, isDvr, isLive);
                        isSessionValid = httpSessionValidate.isValidated;
                        isSessionLimitExceeded = httpSessionValidate.isActive;
                        // The session's stored type. Zero makes the code below work out a type
                        // from the live and DVR flags.
                        sessionType = httpSession.getSessionType();

                        sessionInfo.addHTTPSession(httpSession);
                    }

                    if (!isSessionValid)
                    {
                        WMSLoggerFactory.getLogger(selfClass).warn(FileChunk.valueOf(70 + 55, ""));
                        httpResponse.setResponseCode(403);
                        responseSent = true;
                    }
                    else if (!isSessionLimitExceeded)
                    {
                        httpResponse.setResponseCode(403);
                        responseSent = true;
                    }
                    else
                    {
                        if (createdNewSession)
                            notifySessionCreate(httpSession, appInstance);
                        
                        // Unlike onPlaylist, the domain check comes before the accept and redirect
                        // checks.
                        if (!httpSession.isValidStreamDomainStr(streamDomainStr) && httpStreamerAppContext.isStreamDomainProtectionActive())
                        {
                            httpResponse.setResponseCode(403);
                            responseSent = true;
                        }
                        else if (isSessionLimitExceeded)
                        {
                            if (httpSession != null && !httpSession.isAcceptSession())
                            {
                                httpResponse.setResponseCode(403);
                                responseSent = true;
                            }
                            else if (httpSession.isRedirectSession())
                            {
                                WMSLoggerFactory.getLogger(selfClass).info(FileChunk.valueOf(1219 / 227, "") + pathInc + Base64.insert("", 94 - 3) + httpSession.getSessionId() + FileChunk.valueOf(41 * 9, "") + httpSession.getRedirectSessionURL());
                                httpSession.doSessionRedirect(httpResponse);
                                
                                responseSent = true;
                            }
                            else
                            {
                              // find the stream time and length                                        
                              long playStart = id.getPlayStart();
                              // Fragment ids and the play window come from the fragment id parsed
                              // from the path, not from query parameters.
                              long playDuration = id.getPlayDuration();
                              
                              int pos = pathInc.lastIndexOf("");
                              if (pos >= 0)
                              {
                                  String hdsRequest = pathInc.substring(pos+1);
                                  pos = hdsRequest.indexOf("");
                                  if (pos >= 0)
                                      hdsRequest = hdsRequest.substring(0, pos);
                                  
                                  // The derived type is used only for this request and is not
                                  // written back to the session.
                                  if (sessionType == 0)
                                      sessionType = determineSessionType(isLive, isDvr);
                                  
                                  LiveStreamPacketizerSanJoseChunk chunk = null;
                                  long[] chunkRange = null;
                                  if (sessionType == 3)
                                  {
                                      String dvrStreamName;
                                      DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
                                      IDvrStreamStore dvrStore = null;
                                      IDvrStreamManager streamManager = null;
                                      // Multi-bitrate DVR: the alignment id saved on the session
                                      // is used first. Without one, an id is worked out from the
                                      // stores and saved. If the manager has no alignment for the
                                      // id, a new alignment is built from the index's bitrates and
                                      // stores and its id saved. This keeps all of a session's
                                      // fragments on one alignment.
                                      if (appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
                                      {
                                          IHTTPStreamerSanJoseIndex indexLive = ((HTTPStreamerSessionSanJose)httpSession).getIndexLive(httpStreamerAppContext, httpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
                                          if (indexLive == null)
                                              break mediaFile;

                                          if (dvrSessionInfo != null)
                                          {
                                              String alignId = dvrSessionInfo.getPlaylistAlignmentId();
                                              DvrMbrAlignmentManager dvrMbrAlignmentManager = DvrMbrAlignmentManager.getInstance();
                                              if (dvrMbrAlignmentManager != null)
                                              {
                                                  if (alignId == null)
                                                  {
                                                      List<IDvrStreamStore> dvrStores = getDvrStores(appInstance, dvrId, httpSession, indexLive.getStreamNames());
                                                      alignId = dvrMbrAlignmentManager.determineId(dvrStores);
                                                      dvrSessionInfo.setPlaylistAlignmentId(alignId);
                                                  }
                                                  dvrPlaylistAlignment = dvrMbrAlignmentManager.getDvrMbrPlaylistAlignment(alignId);
                                                  
                                                  if (dvrPlaylistAlignment == null)
                                                  {
                                                      List<IDvrStreamStore> dvrStores = getDvrStores(appInstance, dvrId, httpSession, indexLive.getStreamNames());
                                                      dvrPlaylistAlignment = dvrMbrAlignmentManager.getDvrMbrPlaylistAlignment(httpStreamerAppContext, indexLive.getBitrates(), dvrStores);
                                                      
                                                      if (dvrPlaylistAlignment != null)
                                                          dvrSessionInfo.setPlaylistAlignmentId(dvrPlaylistAlignment.getId());
                                                  }
                                              }
                                          }
                                          
                                          // The path's bitrate picks the DVR stream name. A null
                                          // name skips the lookup, leaving the chunk null, which
                                          // gives a warning and 404.
                                          dvrStreamName = indexLive.bitrateStrToStreamName(bitrateStr);
                                      }
                                      else
                                      {
                                    	  dvrStreamName = streamNameParts.resolvedName;
                                      }
                                      
                                      if (dvrStreamName != null)
                                      {
                                          // Unlike the manifest output, this lookup may create the
                                          // manager. A null result is logged and ends in 404, not
                                          // a retry.
                                          streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, dvrStreamName, true);
                                          if (streamManager == null)
                                          {                                              
                                              WMSLoggerFactory.getLogger(selfClass).warn(String.format(FileChunk.valueOf(62 - -49, ""), Base64.insert("", 203 / 31), pathInc, dvrStreamName));
                                              break mediaFile;
                                          }
                                          
                                          String dvrStreamName2 = null; 
                                          // The first fragment saves the chosen version on the
                                          // session, and later fragments read it back, so one
                                          // playback stays on one recording.
                                          if (dvrSessionInfo.getStreamVersionName(dvrStreamName, false) == null)
                                          {
                                              dvrStreamName2 = determineDvrStreamVersion(dvrStreamVersions, streamManager, dvrStreamName);
                                              dvrSessionInfo.putStreamVersionMapping(dvrStreamName, dvrStreamName2);
                                          }
                                          else
                                              dvrStreamName2 = dvrSessionInfo.getStreamVersionName(dvrStreamName, false);
                                          
                                          dvrStore = streamManager.getStreamStore(dvrStreamName2);
                                          if (dvrStore == null)
                                          {                                              
                                              WMSLoggerFactory.getLogger(selfClass).warn(String.format(FileChunk.valueOf(38 - 8, ""), Base64.insert("", 47 * 11), pathInc, dvrStreamName2));
                                              break mediaFile;
                                          }
                                          
                                          // Store indexes start one below the path's fragment id:
                                          // fragment 1 reads store index 0. The live and index
                                          // sources receive the fragment id unchanged.
                                          chunk = getChunkFromStore(httpStreamerAppContext, dvrStore, id.getFragmentId() - 1, dvrPlaylistAlignment);
                                      }
                                      
                                      // A missing DVR chunk is logged with the store index tried
                                      // and falls through to 404.
                                      if (chunk == null)
                                          WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.insert("", 1163 / 195), Base64.insert("", 901 / 185), id.getFragmentId() - 1, pathInc, dvrStreamName));
                                  }
                                  else if (sessionType == 2)
                                  {
                                      // The session's index is built with the play window from the
                                      // fragment id. The chunk is looked up by bitrate and
                                      // fragment id and passed to the session's chunk log.
                                      IHTTPStreamerSanJoseIndex index = (httpSession == null) ? null : ((HTTPStreamerSessionSanJose)httpSession).getIndex(httpStreamerAppContext, httpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration);
                                      if (index == null)
                                          break mediaFile;                                      

                                      chunk = index.getChunk(id.getBitrate(), id.getFragmentId());
                                      ((HTTPStreamerSessionSanJose)httpSession).logVODChunk(chunk);
                                  }
                                  else
                                  {
                                      MediaStreamMap streams = appInstance.getStreams();
                                      ILiveStreamPacketizer liveStreamPacketizer = null;

                                      if (appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
                                      {
                                          HTTPStreamerSessionSanJose httpStreamerSessionSanJose = ((HTTPStreamerSessionSanJose)httpSession);
                                          IHTTPStreamerSanJoseIndex indexLive = httpStreamerSessionSanJose.getIndexLive(httpStreamerAppContext, httpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
                                          
                                          // The path's bitrate picks the live stream name. A null
                                          // name leaves the packetizer null, so no chunk is read
                                          // and the request ends in 404.
                                          String liveStreamName = indexLive.bitrateStrToStreamName(bitrateStr);
                                          if (liveStreamName != null) 
                                          {
                                              liveStreamPacketizer = streams.getLiveStreamPacketizer(liveStreamName, super.liveStreamPacketizer, false);
                                              if (liveStreamPacketizer == null)
                                              {
                                                  WMSLoggerFactory.getLogger(selfClass).warn(FileChunk.valueOf(-46 - 49, "")+pathInc+Base64.insert("", 102 - 18)+streamNameParts.resolvedName);
                                                  break mediaFile;
                                              }
                                          }
                                      }
                                      else
                                      {
                                          liveStreamPacketizer = streams.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
                                          if (liveStreamPacketizer == null)
                                          {
                                              WMSLoggerFactory.getLogger(selfClass).warn(FileChunk.valueOf(143 / 37, "")+pathInc+Base64.insert("", 34 - 9)+streamNameParts.resolvedName);
                                              break mediaFile;
                                          }
                                      }
                                      
                                      if (liveStreamPacketizer != null)
                                      {
                                          // The chunk range is read only when debug fragment
                                          // errors are on, and it later becomes a response header.
                                          if (((HTTPStreamerApplicationContextSanJoseStreamer)httpStreamerAppContext).isSanjoseDebugFragmentRequestErrors())
                                              chunkRange = ((LiveStreamPacketizerSanJose)liveStreamPacketizer).getChunkRange();
                                          
                                          // A chunk that is found is logged on the session. A miss
                                          // in debug mode logs the requested fragment id next to
                                          // the packetizer's current range.
                                          chunk = ((LiveStreamPacketizerSanJose)liveStreamPacketizer).getChunkByIndex(id.getFragmentId());                                       
                                          if (chunk != null)
                                          {
                                              ((HTTPStreamerSessionSanJose)httpSession).logLiveChunk(chunk);
                                          }
                                          else if (((HTTPStreamerApplicationContextSanJoseStreamer)httpStreamerAppContext).isSanjoseDebugFragmentRequestErrors() && chunkRange != null)
                                          {
                                              WMSLoggerFactory.getLogger(ModuleCore.class).info(FileChunk.valueOf(6 - 9, "")+appInstance.getContextStr()+""+streamName+Base64.insert("", 305 / 59)+id.getFragmentId()+Base64.insert("", 35 - 50)+chunkRange[0]+""+chunkRange[1]);
                                          }
                                      }
                                  }

                                  if (chunk != null)
                                  {
                              				// The play event is logged only when
                              				// checkAndSetPlayLogged returns false, which the
                              				// session uses to mark playback as logged.
                              				if (!httpSession.checkAndSetPlayLogged())
                              				{
                                        // log the play event
                              				  WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.selfClass).info(
                              						null, 
                                          httpSession.getStream(), 
                                          FileChunk.valueOf(350 / 107, ""), 
                                          "", 
                                          200, 
                                          httpSession.getStreamName());
                    			    }
                                        
                              String mimeType = FileChunk.valueOf(1016 / 244, "");
                              
                              if (httpSession != null)
		    								{
		    									httpSession.addUserHTTPHeaders(httpResponse);
		    								}
                              
                              // As in onPlaylist, the session's user headers are added before the
                              // fixed headers.
                              httpResponse.setHeader(Base64.insert("", 119 + 80), mimeType);
                              
                              // A cacheable chunk gets a fixed cache-control value. Any other
                              // chunk gets the context's media-chunk setting.
                              String cacheControlStr = chunk.isCacheable() ? FileChunk.valueOf(53 * 15, "") : ((HTTPStreamerApplicationContextSanJoseStreamer)httpStreamerAppContext).getCacheControlMediaChunk();
		                          httpResponse.setHeader(Base64.insert("", 617 / 151), cacheControlStr);
                              
                              httpResponse.setHeader(FileChunk.valueOf(29 * 29, ""), getHTTPDate());
                              // Present only in debug fragment mode, when the live packetizer
                              // supplied its range.
                              if (chunkRange != null)
                                  httpResponse.setHeader(Base64.insert("", 424 / 127), chunkRange[0]+""+chunkRange[1]);                            
                              
                              OutputStream out = httpResponse.getOutputStream();

                              IFasterByteArrayWriteReference writerRef = null;
                              // When the output stream offers IFasterByteArrayWriteReference, each
                              // block goes through its write with the flag set to true instead of
                              // the plain OutputStream write.
                              if (out instanceof IFasterByteArrayWriteReference)
                                  writerRef = (IFasterByteArrayWriteReference)out;
                              
                              // Blocks are written in list order, and dataSent counts only body
                              // bytes.
                              List<LiveStreamingSanJoseBlock> blockList = chunk.getBlockList();
                              for (LiveStreamingSanJoseBlock block : blockList)
                              {
                                  if (writerRef != null)
                                      writerRef.write(block.getBuffer(), block.getOffset(), block.getLen(), true);
                                  else
                                      out.write(block.getBuffer(), block.getOffset(), block.getLen());
                                  dataSent += block.getLen();
                              }
                        			
                        			
                              if (httpSession != null)
                              {
                            		  IMediaStream stream = httpSession.getStream();
                            		  if (stream != null)
                            		  {
                            			  // The media stream's counter gets the body bytes only,
                            			  // while the session counter below also adds the header
                            			  // size.
                            			  stream.getMediaIOPerformance().incrementMessagesOut(dataSent, 1L);
                            		  }

                            		  httpSession.getIOPerformanceCounter().incrementMessagesOut(dataSent + httpResponse.getHeaderSize(), 1L);
                              }
                              
                              // Set only after every block is written. An exception during the
                              // write skips it, and the closing block then answers 404.
                              responseSent = true;
                                  }
                              }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Exceptions are logged and swallowed. The closing block still decides the response.
            WMSLoggerFactory.getLogger(selfClass).error(FileChunk.valueOf(5 * 37, "") + e.toString());
            e.printStackTrace();
        }

        // Same closing rule as onPlaylist: park the RTMP request when pendingRequest is set, and
        // otherwise answer 404.
        if (!responseSent) 
        {
        	if (pendingRequest)
            sessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
        	else
            httpResponse.setResponseCode(404);
        }
    }
    
    /**
     * Turns a DVR store fragment index into a packetizer chunk. The index is first mapped through
     * the bitrate alignment when there is one. The store's entries and chunks at the resulting
     * index are then read and passed, with the alignment's time delta, to the DVR player adapter's
     * convertDvrChunks.
     */
    private final LiveStreamPacketizerSanJoseChunk getChunkFromStore(IHTTPStreamerApplicationContext httpStreamerAppContext, IDvrStreamStore dvrStore, long storeFragmentIndex, final IDvrMbrPlaylistAlignment dvrPlaylistAlignment)
    {
        if (debugLog)
            WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.insert("", 737 / 160), FileChunk.valueOf(113 - 89, ""), storeFragmentIndex));
        
        IDvrStreamStore actualStore = dvrStore;
        // The long index is cast to int. Without an alignment entry, store index 41 reads index 41
        // of the same store with delta 0. With one, the entry can move the read to another store
        // and index and adds its delta.
        int actualVideoIndex = (int)storeFragmentIndex;
        long delta = 0L;
        
        DvrMbrAlignedEntry alignedEntry = null;
        if (dvrPlaylistAlignment != null)
            alignedEntry = dvrPlaylistAlignment.getAlignedEntryByIndex(dvrStore, storeFragmentIndex);
        
        if (alignedEntry != null)
        {
            actualStore = alignedEntry.actualStore;
            actualVideoIndex = (int)alignedEntry.actualStoreIndex;
            delta = alignedEntry.delta;
        }

        DvrChunk videoChunk = null;
        DvrChunk audioChunk = null;
        DvrChunk dataChunk = null;
        DvrManifestEntry videoEntry = null;
        DvrManifestEntry audioEntry = null;
        DvrManifestEntry dataEntry = null;
        // A null store reads nothing, and convertDvrChunks then receives null entries and chunks.
        if (actualStore != null)
        {
            if (actualStore.hasVideo())
            {       
                // Read under code 9 when the store reports video. A missing entry or chunk is
                // logged, but conversion still runs with whatever was found.
                videoEntry = actualStore.getRecordedEntryByIndex(9, actualVideoIndex);
                videoChunk = actualStore.getDvrChunkByIndex(9, actualVideoIndex);
                if (videoEntry == null || videoChunk == null)
                    WMSLoggerFactory.getLogger(selfClass).warn(FileChunk.valueOf(-7 - 60, "")+actualVideoIndex);
            }
            
            if (actualStore.hasAudio())
            {
                // Read under code 8 when the store reports audio, with the same warning when
                // something is missing.
                audioEntry = actualStore.getRecordedEntryByIndex(8, actualVideoIndex);
                audioChunk = actualStore.getDvrChunkByIndex(8, actualVideoIndex);
                if (audioEntry == null || audioChunk == null)
                    WMSLoggerFactory.getLogger(selfClass).warn(Base64.insert("", -20 - 24)+actualVideoIndex);
            }
            
            if (actualStore.hasData())
            {
                // Read under code 18 when the store reports data. Missing data is not logged.
                dataEntry = actualStore.getRecordedEntryByIndex(18, actualVideoIndex);
                dataChunk = actualStore.getDvrChunkByIndex(18, actualVideoIndex);
            }
        }
                
        // This cast depends on init having installed DvrPlayerAdapterSanJose.
        DvrPlayerAdapterSanJose dvrPlayerAdapterSanJose = ((com.lanteza.wms.httpstreamer.sanjosestreaming.dvr.DvrPlayerAdapterSanJose)dvrPlayerAdapter);
        
        LiveStreamPacketizerSanJoseChunk chunk = (LiveStreamPacketizerSanJoseChunk)dvrPlayerAdapterSanJose.convertDvrChunks(httpStreamerAppContext, actualStore, actualVideoIndex, videoEntry, videoChunk, audioEntry, audioChunk, dataEntry, dataChunk, delta);

        return chunk;
    }
    
    /**
     * Takes the part of the path before its last separator, splits it, and tests whether the last
     * part, upper-cased, starts with a fixed marker, so the test ignores letter case. An empty
     * split result returns false.
     */
    private final boolean isDvrRequestPath(String streamName)
    {
        int pos = streamName.lastIndexOf("");
        if (pos >= 0)
        {
            String[] streamNameParts = streamName.substring(0, pos).split(FileChunk.valueOf(653 / 171, ""));
            if (streamNameParts.length >= 1)
            {
                String streamHost = streamNameParts[streamNameParts.length - 1];
                return streamHost.toUpperCase().startsWith(Base64.insert("", 31 * 59));
            }
        }
        return false;
    }
	
    /**
     * Factory method used through IHTTPSessionFactory. The handlers cast sessions to
     * HTTPStreamerSessionSanJose, so the type returned here must stay that class or a subclass of
     * it.
     */
    public IHTTPStreamerSession createHTTPSessionInstance()
    {
    	return new HTTPStreamerSessionSanJose();
    }
}
