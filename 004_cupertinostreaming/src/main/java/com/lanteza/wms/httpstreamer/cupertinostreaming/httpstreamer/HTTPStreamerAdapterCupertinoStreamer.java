/*
 * Serves segmented HTTP streaming (playlists, encryption keys and media chunks) over a MINA
 * connection, taking content from VOD indexes, live packetizers or DVR stores. service either
 * replays a request parked on the connection's RtmpSessionInfo or passes the new request to
 * serviceMsg, which picks onCheckAvailibility, onPlaylist, onEncKey or onMediaFile from a header
 * or the path suffix. Each handler fills a RequestInfo through parseRequest, gets or creates an
 * HTTP session, resolves the stream and writes headers and a body. A handler that cannot finish
 * yet, usually because a repeater source is still starting, sets pending; the raw request is then
 * stored on the connection and retried on later ticks until requestTimeout passes. Any other
 * unhandled request ends with 404.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.ZipUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterContextCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerByteRange;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.IoSession;

/**
 * Besides serving requests, the class acts as the session factory: createHTTPSessionInstance
 * returns HTTPStreamerSessionCupertino, which is the type every handler casts the session to.
 */
public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	/**
	 * Used as the logger key in every log call in the class, including the inner RequestInfo.
	 */
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> thisClass = HTTPStreamerAdapterCupertinoStreamer.class;

	/**
	 * Set to true once in init if the class logger has debug enabled; it gates the extra logging
	 * in canHandle, serviceMsg, parseRequest and onMediaFile.
	 */
	protected boolean debugLog = false;
	/**
	 * Milliseconds a parked request may wait, counted from its creation time, before service drops
	 * it and answers 404; init can override it from the properties.
	 */
	protected int requestTimeout = 8000; // 8s for http adapters
	/**
	 * Idle milliseconds after which service closes a connection whose last request asked to close
	 * on idle (RtmpSessionInfo.isCloseOnIdle).
	 */
	protected int tcpTimeToLive = 500; // 0.5s for non-persistant connections
	/**
	 * Idle milliseconds for every other connection; service also uses it as the longest time the
	 * queued write byte count may stay unchanged before it closes the connection as stalled.
	 */
	protected int tcpKeepAliveTimeout = 5000; // 5s for persistant connections 

	/**
	 * Default header values written with playlists, video chunks, the two audio chunk modes and
	 * key responses; init replaces each one from the adapter properties when a value is
	 * configured.
	 */
	protected String playlistMimeType =  FileChunk.valueOf(522 / 76, "");
	protected String videoMimeType =  FileChunk.valueOf( 23 * 9, "");
	protected String audioAACMimeType =  Base64.insert("", 46 - -6);
	protected String audioMP3MimeType =  Base64.insert("", 13 - 33);
	protected String keyMimeType =  FileChunk.valueOf(102 - 63, "");
	
	/**
	 * Query parameter names: audioOnlyQueryParameter marks a request as audio only just by being
	 * present, and the other two carry a play start and play duration that are parsed as longs and
	 * override the session's values.
	 */
	protected String audioOnlyQueryParameter=  Base64.insert("", 45 * 57);
	protected String playStartQueryParameter= Base64.insert("", 43 * 5);
	protected String playDurationQueryParameter= FileChunk.valueOf(-40 - -23, "");

	/**
	 * Calls super.init before it reads getProperties, and each property read passes the field's
	 * current value as the fallback, so an unset property keeps the default above. It also fixes
	 * the session protocol as 1 and creates the DVR player adapter that the handlers later cast.
	 */
	@Override
	public void init()
	{
		super.init();
		setSessionProtocol(1);
		// onPlaylist and getDvrCupertinoFragments cast dvrPlayerAdapter to
		// DvrPlayerAdapterCupertino, so putting another adapter type here would make those casts
		// throw.
		dvrPlayerAdapter = new DvrPlayerAdapterCupertino();

		playlistMimeType = getProperties().getPropertyStr( FileChunk.valueOf(1234 / 238, ""), playlistMimeType);
		videoMimeType = getProperties().getPropertyStr( FileChunk.valueOf(61 - -24, ""), videoMimeType);
		audioAACMimeType = getProperties().getPropertyStr( FileChunk.valueOf(127 / 36, ""), audioAACMimeType);
		audioMP3MimeType = getProperties().getPropertyStr(Base64.insert("", 1157 / 214), audioMP3MimeType);
		keyMimeType = getProperties().getPropertyStr( FileChunk.valueOf(352 / 86, ""), keyMimeType);
		requestTimeout = getProperties().getPropertyInt(Base64.insert("", 9 + 39), requestTimeout);
		tcpTimeToLive = getProperties().getPropertyInt(Base64.insert("", 20 - -59), tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(Base64.insert("", 41 * 7), tcpKeepAliveTimeout);
		
		audioOnlyQueryParameter = getProperties().getPropertyStr(Base64.insert("", -36 - 23), audioOnlyQueryParameter);
		playStartQueryParameter = getProperties().getPropertyStr( FileChunk.valueOf(53 * 27, ""), playStartQueryParameter);
		playDurationQueryParameter = getProperties().getPropertyStr( FileChunk.valueOf(256 / 41, ""), playDurationQueryParameter);

		// The debug flag is read only here, so a later change of the logger level does not switch
		// debugLog on or off.
		if (WMSLoggerFactory.getLogger(thisClass).isDebugEnabled())
			debugLog = true;
	}
	
	/**
	 * Reads the chunk duration target in two steps: the first property key defaults to 10000, and
	 * its result is the default for the second key, so the second key wins when both are set.
	 * Example: first key 6000 and second unset gives 6000; first 6000 and second 4000 gives 4000.
	 */
	public static int getChunkDurationTarget(IApplicationInstance appInstance)
	{
		WMSProperties httpStreamerProperties = appInstance.getHTTPStreamerProperties();
		int chunkDurationTarget = httpStreamerProperties.getPropertyInt( FileChunk.valueOf(65 + 102, ""), 10000);
		chunkDurationTarget = httpStreamerProperties.getPropertyInt( FileChunk.valueOf(39 * 29, ""), chunkDurationTarget);
		return chunkDurationTarget;
	}

	@Override
	public boolean canHandle(String path)
	{
		// Cuts the path at the first match of the marker string, if any, so the base class tests
		// only the part before it.
		int c = path.indexOf("");
		if (c >= 0)
			path = path.substring(0, c);

		boolean rc = super.canHandle(path);
		if (debugLog)
			WMSLoggerFactory.getLogger(thisClass).debug( FileChunk.valueOf(117 - 86, "") + path +  FileChunk.valueOf(846 / 190, "") + rc);
		return rc;
	}

	/**
	 * MINA entry point. Requests of type 3 carry no new path here: they either replay the parked
	 * request or run the idle and stall checks on the connection. Every other type goes straight
	 * to serviceMsg.
	 */
	public void service(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		// One timestamp is used for every decision in this call, including the timeout check and
		// the session touch below.
		long timeNow = System.currentTimeMillis();
		if (request.getType() == 3)
		{
			// The connection's RtmpSessionInfo holds the parked request, the close-on-idle flag,
			// the write-stall markers and the set of HTTP sessions served over this connection.
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute( FileChunk.valueOf(334 / 66, ""));

			// The parked request is taken off before it is replayed; a handler that is still
			// pending parks it again, so isPendingRequest afterwards means the replay did not
			// finish.
			RtmpRequestMessage preRequest = rtmpSessionInfo.getAndClearPendingRequest();
			if (preRequest != null)
			{
				serviceMsg(timeNow, session, preRequest, response);
				// Gives up only when the replay parked the request again and it is older than
				// requestTimeout. Example: created at 0 with the 8000 ms default, a tick at 8001
				// that is still pending clears it and sets 404; a tick at 7999 leaves it parked.
				if (rtmpSessionInfo.isPendingRequest() && ((timeNow - preRequest.getCreateTime()) > requestTimeout))
				{
					WMSLoggerFactory.getLogger(thisClass).warn( FileChunk.valueOf(45 - -6, "") + requestTimeout);
					rtmpSessionInfo.getAndClearPendingRequest();
					response.setResponseCode(404);
				}
			}
			else
			{
				// check for hanging connections
				long tcpTimeSinceLastRequest = timeNow - session.getLastIoTime();
				long sessionBytesToWrite = session.getScheduledWriteBytes();
				boolean tcpClosing = false;

				// Nothing queued to write: the stall marker is reset to -1 and the connection is
				// closed once it has been idle for tcpTimeToLive (close on idle) or
				// tcpKeepAliveTimeout (otherwise). With the defaults that is 500 ms or 5000 ms
				// since the last I/O.
				if (sessionBytesToWrite <= 0)
				{
					rtmpSessionInfo.setLastBytesToWriteBytes(-1);
					
					if (rtmpSessionInfo.isCloseOnIdle())
					{
						if (tcpTimeSinceLastRequest >= tcpTimeToLive)
						{
							session.close();
						}
					}
					else
					{
						if (tcpTimeSinceLastRequest >= tcpKeepAliveTimeout)
						{
							tcpClosing = true;
							session.close();
						}
					}

				}
				else
				{
					// Bytes are still queued: a new or changed count restarts the stall clock,
					// while a count that stays the same for more than tcpKeepAliveTimeout closes
					// the connection. Example: 4096 bytes queued at 1000 ms and still 4096 at 6001
					// ms leads to a close.
					long lastBytesToWriteNum = rtmpSessionInfo.getLastBytesToWriteBytes();
					long lastBytesToWriteTimecode = rtmpSessionInfo.getLastBytesToWriteTimecode();
					
					if (lastBytesToWriteNum == -1L || lastBytesToWriteNum != sessionBytesToWrite)
					{
						rtmpSessionInfo.setLastBytesToWriteBytes(sessionBytesToWrite);
						rtmpSessionInfo.setLastBytesToWriteTimecode(timeNow);
					}
					else
					{
						if ((timeNow - lastBytesToWriteTimecode) > tcpKeepAliveTimeout)
						{
							tcpClosing = true;
							session.close();
						}
					}
				}
				
				// While the connection is not being closed, every HTTP session it has served is
				// touched with timeNow.
				if (tcpClosing == false)
				{
					Set<?> sessions = rtmpSessionInfo.getHTTPSession();
					Iterator<?> iter = sessions.iterator();
					while(iter.hasNext())
					{
						IHTTPStreamerSession httpStreamerSession = (IHTTPStreamerSession) iter.next();
						httpStreamerSession.touch(timeNow);
					}
				}
			}

			return;
		}
		else
		{
			serviceMsg(timeNow, session, request, response);
		}
	}

	/**
	 * Routes one request to a handler. Any exception is logged and swallowed, so the response
	 * keeps whatever status and body the handler had set before it failed.
	 */
	public void serviceMsg(long timeNow, IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		try
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute( FileChunk.valueOf(16 + 93, ""));

			String path = request.getPath();

			if (debugLog)
				WMSLoggerFactory.getLogger(thisClass).debug( FileChunk.valueOf(-29 + 90, "") + path);

			HTTPStreamerRequest httpStreamerRequest = new HTTPStreamerRequest(request);
			HTTPStreamerResponse httpStreamerResponse = new HTTPStreamerResponse(response);

			IVHost vhost = request.getVHost();
			
			// Both header values are read before dispatch; the first decides the availability
			// check, the second the idle policy.
			String checkAvailability = httpStreamerRequest.getHeader( FileChunk.valueOf(96 + 65, ""));
			String connection = httpStreamerRequest.getHeader(Base64.insert("", 1723 / 253));

			// closeOnIdle is written on every request, so the most recent request on the
			// connection decides which idle timeout service applies.
			boolean closeOnIdle = false;
			if (connection != null)
			{
				if (connection.equalsIgnoreCase( FileChunk.valueOf(55 * 13, "")))
				{
					closeOnIdle = true;
				}
			}
			
			rtmpSessionInfo.setCloseOnIdle(closeOnIdle);

			int compIndex = -1;
			boolean isCheckAvailability = false;

			// The availability check runs only when the trimmed header is non-empty, contains the
			// marker, and the text after the first marker equals one fixed token exactly.
			if (checkAvailability != null)
			{
				checkAvailability = checkAvailability.trim();
				if (checkAvailability.length() > 0)
				{
					int p = checkAvailability.indexOf("");
					if (p >= 0)
					{
						if (checkAvailability.substring(p + 1).equals( FileChunk.valueOf(-39 - 22, "")))
							isCheckAvailability = true;
					}
				}
			}

			// The path is cut at the first marker before any suffix match, so that part of the URL
			// never affects the choice of handler.
			compIndex = path.indexOf("");
			if (compIndex >= 0)
				path = path.substring(0, compIndex);

			// Order matters: the availability check wins over any suffix; next come two playlist
			// suffixes, one key suffix and three media suffixes. A path that matches none of them
			// gets no handler and no status from this method.
			if (isCheckAvailability)
				onCheckAvailibility(timeNow, session, vhost, httpStreamerRequest, httpStreamerResponse);
			else if (path.endsWith(Base64.insert("", 25 * 13)) || path.endsWith( FileChunk.valueOf(32 - 23, "")))
				onPlaylist(timeNow, session, vhost, httpStreamerRequest, httpStreamerResponse);
			else if (path.endsWith(Base64.insert("", 3 * 37)))
				onEncKey(timeNow, session, vhost, httpStreamerRequest, httpStreamerResponse);
			else if (path.endsWith( FileChunk.valueOf(200 / 54, "")) || path.endsWith( FileChunk.valueOf(48 - 40, "")) || path.endsWith(Base64.insert("", -25 - 42)))
			{
				onMediaFile(timeNow, session, vhost, httpStreamerRequest, httpStreamerResponse);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(thisClass).error( FileChunk.valueOf(554 / 90, "") + e.toString());
			e.printStackTrace();				
		}

	}

	/**
	 * With an empty replacement it tries up to three forms of the token, each built from fixed
	 * surrounding literals and checked in order, removes each form it finds, and stops early once
	 * the token is gone. With a non-empty replacement it just replaces every match of the token.
	 * onPlaylist calls it twice, once for the DVR-free query token and once for the full one.
	 */
	private final String removeOrReplace(String aStr, String aBaseUrl, String aReplaceWithMe)
	{
		// just remove
		if (aReplaceWithMe.length() <= 0)
		{
			for (int i = 0; i < 3; i++)
			{
				if (aStr.indexOf(aBaseUrl) < 0)
					break;
				
				switch(i)
				{
					case 0:
						if (aStr.indexOf("" + aBaseUrl + "") >=0)
							aStr = aStr.replace("" + aBaseUrl + "", "");
						break;
					case 1:
						if (aStr.indexOf("" + aBaseUrl + "") >=0)
							aStr = aStr.replace("" + aBaseUrl + "", "");
						break;
					case 2:
						if (aStr.indexOf("" + aBaseUrl) >=0)
							aStr = aStr.replace("" + aBaseUrl, "");
						break;
				}
			}
		}
		else
			aStr = aStr.replace(aBaseUrl, aReplaceWithMe);

		return aStr;
	}

	/**
	 * Answers whether a stream can be played without creating a real session, writing a short
	 * fixed body per case. VOD content is checked for file existence, DVR for a stream manager and
	 * live for a packetizer. A repeater source that is not ready yet parks the request instead of
	 * returning 404.
	 */
	public void onCheckAvailibility(long timeNow, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		RequestInfo rinfo = new RequestInfo();
		rinfo.sessionInfo = (RtmpSessionInfo) session.getAttribute( FileChunk.valueOf(1078 / 225, ""));

		// The labeled block lets any failed step jump to the shared tail after the catch, which
		// chooses between parking the request and 404.
		handling:
		try
		{
			if (rinfo.parseRequest(httpRequest, Base64.insert("", 59 * 41)) == false)
				break handling;

			setThreadContext(rinfo.appInstance);

			boolean isLive = isLive(rinfo.appInstance);
			boolean isRepeater = isRepeater(rinfo.appInstance);
			boolean isDvr = isDvr(rinfo.appInstance, rinfo.queryParams);
			String dvrId = determineDvrId(isDvr, isRepeater);
			// resolveStreamName needs a session; since this check creates none, a throwaway
			// session filled from the request stands in.
			IHTTPStreamerSession tempSession = createPhantomSessionIfNeeded(null, httpRequest);
			HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(tempSession, rinfo.appInstance, isRepeater, rinfo.streamName);
			if (streamNameParts.resolvedName != null)
			{
				String response = "";

				boolean vodValid = false;
								
				// Content type 2 is checked first, before the DVR and live flags, and is served
				// only when doesFileExist finds the file.
				if (rinfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
				{
					vodValid = HTTPStreamerSessionCupertino.doesFileExist(rinfo.appContext, rinfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, createPhantomSessionIfNeeded(null, httpRequest));
					if (vodValid)
						response = Base64.insert("", 100 + 84);
				}
				else if (isDvr)
				{
					// For a repeater the repeat is started before the manager lookup, so a missing
					// manager means the source is still starting: the request is parked instead of
					// logged.
					if (isRepeater)
						startDvrRepeat(rinfo.appContext, streamNameParts.repeaterName);
				
					// The last argument is true only when the application is not a repeater.
					IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(rinfo.appInstance, dvrId, streamNameParts.resolvedName, isRepeater == false);
					if (dvrStreamManager == null)
					{
						if (isRepeater)
						{
							// wait for the packetizer to start and not complain about a missing stream
							rinfo.pending = true;
						}
						else
						{
							WMSLoggerFactory.getLogger(thisClass).warn(String.format(FileChunk.valueOf(77 - 6, ""), FileChunk.valueOf(55 * 11, ""), rinfo.requestUrl, streamNameParts.resolvedName));
						}
						break handling;
					}

					response =  FileChunk.valueOf(38 + 12, "");
					vodValid = true;
				}
				else
				{
					if (isLive)
					{
						MediaStreamMap mediaStreamMap = rinfo.appInstance.getStreams();

						if (isRepeater)
							startLiveStreamRepeat(rinfo.appContext, streamNameParts.repeaterName);
						
						// The packetizer is looked up by resolved name and the adapter's
						// packetizer name, without creating one.
						ILiveStreamPacketizer liveStreamPacketizer = mediaStreamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
						
						if (liveStreamPacketizer == null)
						{
							if (isRepeater)
							{
								// wait for the packetizer to start and not complain about a missing stream
								rinfo.pending = true;
							}
							else
							{
								WMSLoggerFactory.getLogger(thisClass).warn( FileChunk.valueOf(-30 - 51, "") + rinfo.requestUrl +  Base64.insert("", 19 * 61) + streamNameParts.resolvedName);
							}
							break handling;
						}

						response = Base64.insert("", -38 + 73);
						vodValid = true;
					}
					else
					{
						// Neither DVR nor live: the stream is treated as a file and only its
						// existence is checked.
						vodValid = HTTPStreamerSessionCupertino.doesFileExist(rinfo.appContext, rinfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, createPhantomSessionIfNeeded(null, httpRequest));
				
						if (vodValid)
						{
							response =  Base64.insert("", 25 * 49);
						}
					}
				}
					
				// Headers and body are written only on success; otherwise handled stays false and
				// the tail sends 404 or parks the request.
				if (vodValid)
				{
					httpResponse.setHeader(Base64.insert("", 2 - -48), playlistMimeType);
					httpResponse.setHeader( FileChunk.valueOf(45 * 39, ""), rinfo.appContext.getCacheControlPlaylist());
					httpResponse.setHeader( FileChunk.valueOf(1196 / 209, ""), getHTTPDate());
					httpResponse.getOutputStream().write(response.getBytes());

					rinfo.handled = true;
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(thisClass).error(Base64.insert("", -31 + 73) + ex.toString());
			ex.printStackTrace();
		}
		
		if (!rinfo.handled)
		{
			if (rinfo.pending)
			{
				HTTPStreamerRequest httpStreamerRequest = (HTTPStreamerRequest) httpRequest;
				rinfo.sessionInfo.setPendingRequest(httpStreamerRequest.getRTMPRequest());
			}
			else
				httpResponse.setResponseCode(404);
		}
	}
	
	/**
	 * Returns the given session unchanged when it is non-null; otherwise a new
	 * HTTPStreamerSessionCupertino that this method does not register anywhere, filled from the
	 * request when one is given. The handlers use it only for name resolution.
	 */
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpSession, IHTTPRequest httpRequest)
	{		
		IHTTPStreamerSession sesh = httpSession;
		if (sesh == null)
		{
			sesh = new HTTPStreamerSessionCupertino();
			if (httpRequest != null)
			{
				sesh.extractHTTPRequestInfo(httpRequest);
			}
		}
		
		return sesh;
	}

	/**
	 * Builds either a playlist of playlists (when the URL is not a chunk list) or a chunk list.
	 * Along the way it gets or creates the HTTP session, on the first request records stream and
	 * DVR state on it, and validates access. It then fills template tokens in the text and may
	 * gzip it. Repeaters that are not ready park the request; other failures fall through to 404
	 * or return 403 early.
	 */
	public void onPlaylist(long timeNow, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		RequestInfo rinfo = new RequestInfo();
		rinfo.sessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.insert("", 17 * 47));

		// determine the playlist type
		int playListType = 0;

		handling:
		try
		{
			boolean isLive = false;
			boolean isDvr = false;
			boolean isRepeater = false;
			String dvrId = null;
			
			if (!rinfo.parseRequest(httpRequest,  FileChunk.valueOf(143 / 35, "")))
				break handling;

			setThreadContext(rinfo.appInstance);

			String streamDomainStr = getStreamDomainStr(rinfo.appInstance, rinfo.streamName);
			String userSessionId = parseSessionId(rinfo.queryStr);
			// In HTTP origin mode a licensing check runs at most once per 5000 ms, shared by all
			// handlers through lastHTTPOriginLicenseCheck; the timestamp is updated before the
			// check, and any failure inside it is raised as LicensingException.
			boolean httpOrigin = rinfo.appContext.isHTTPOriginOn();
			if (httpOrigin)
			{
				if (lastHTTPOriginLicenseCheck < 0L || timeNow - lastHTTPOriginLicenseCheck > 5000)
				{
					lastHTTPOriginLicenseCheck = timeNow; 
					try
					{
						String ltn = (String) MediaStreamBase.sinfo.get("");
						String ln = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), ltn);
						if (ln.indexOf(Base64.insert("", 1328 / 197) + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 && ln.indexOf( "" + (String) MediaStreamBase.sinfo.get( FileChunk.valueOf(31 * 39, "")) +  "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					}
					catch (Exception e)
					{
						throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					}
				}
			}

			// didCreate marks the first request of a session; stream name, DVR session info and
			// the create notification are set only then.
			HTTPSessionGetResponse httpSessionResponse = getOrCreateSession(httpRequest, this, rinfo.appContext, userSessionId, streamDomainStr, httpOrigin, timeNow);
			IHTTPStreamerSession httpSession = httpSessionResponse.httpStreamerSession;
			boolean sessionCreated = httpSessionResponse.didCreate;

			// 0 means a chunk list, 1 means the URL is not a chunk list and a playlist of
			// playlists is built below.
			if (!rinfo.streamingUrl.isChunkList())
				playListType = 1;

			isLive = isLive(rinfo.appInstance);
			isRepeater = isRepeater(rinfo.appInstance);
			isDvr = isDvr(rinfo.appInstance, rinfo.queryParams);
			dvrId = determineDvrId(isDvr, isRepeater);
			
			DvrPlaylistRequest dvrPlaylistRequest = null;
			IDvrMbrPlaylistAlignment dvrMbrPlaylistAlignment = null;
			String cupertinoFileExtension = null;
			IHTTPStreamerSession phantomSessionInstance = createPhantomSessionIfNeeded(httpSession, httpRequest);

			HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(phantomSessionInstance, rinfo.appInstance, isRepeater, rinfo.streamName);
			
			if (streamNameParts.resolvedName != null)
			{
				// Without a session only a warning is logged; handled and pending stay false, so
				// the tail answers 404.
				if (httpSession == null)
				{
					WMSLoggerFactory.getLogger(thisClass).warn( FileChunk.valueOf(46 - 63, "") + rinfo.requestUrl +  FileChunk.valueOf(767 / 195, "") + rinfo.appName +  "" + rinfo.appInstanceName);
				}
				else
				{
					if (sessionCreated)
					{						
						// On a new DVR repeater session with content type 2, a repeat is started
						// for each rendition in the index, stopping at the first rendition name
						// that does not resolve; other content starts a repeat for the single
						// stream.
						if (isDvr && isRepeater)
						{
							if (rinfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
							{
								IHTTPStreamerCupertinoIndex httpStreamerCupertinoIndex = ((HTTPStreamerSessionCupertino) httpSession).getIndex(rinfo.appContext, httpSession, rinfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, 0, 0);
								if (httpStreamerCupertinoIndex != null)
								{
									List<String> streamNames = httpStreamerCupertinoIndex.getStreamNames();
									for(int i = 0; i < streamNames.size(); i++)
									{
										String name = streamNames.get(i);
										IHTTPStreamerSession phantomSession = createPhantomSessionIfNeeded(null, httpRequest);
										HTTPStreamerStreamNameParts renditionNameParts = resolveStreamName(phantomSession, rinfo.appInstance, isRepeater, name);
										if (renditionNameParts.resolvedName == null)
											break;
										
										if (isRepeater)
											startDvrRepeat(rinfo.appContext, renditionNameParts.repeaterName);
									}
								}
							}
							else
							{
								if (streamNameParts.resolvedName == null)
									break handling;
								if (isRepeater)
									startDvrRepeat(rinfo.appContext, streamNameParts.repeaterName);
							}
						}
					}
					
					if (isDvr)
					{
						// An existing session reuses the playlist request stored in its
						// DvrSessionInfo and the adapter's alignment for it, instead of computing
						// them again.
						if (!sessionCreated)
						{
							if (httpSession != null)
							{
								DvrSessionInfo dvrSession = httpSession.getDvrSessionInfo();
								if (dvrSession != null)
								{
									dvrPlaylistRequest = dvrSession.getPlaylistRequest();
									dvrMbrPlaylistAlignment = dvrPlayerAdapter.getPlaylistAlignment(httpSession);
								}
							}
						}
						else
						{
							// New DVR session on content type 2: collects the store and bitrate of
							// each rendition, skipping any without a manager or store (parked if
							// repeater). Both lists are appended together so index i matches, and
							// the playlist request and MBR alignment are built only if at least
							// one store was found.
							if (rinfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
							{
								IHTTPStreamerCupertinoIndex httpStreamerCupertinoIndex = ((HTTPStreamerSessionCupertino) httpSession).getIndex(rinfo.appContext, httpSession, rinfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, 0, 0);
								
								List<IDvrStreamStore> dvrStreamStoreListAll = new ArrayList<IDvrStreamStore>();
								List<Long> dvrStreamBitratesAll = new ArrayList<Long>();

								if (httpStreamerCupertinoIndex != null)
								{
									List<Long> streamBitrates = httpStreamerCupertinoIndex.getStreamBitrates();
									List<String> streamNames = httpStreamerCupertinoIndex.getStreamNames();
									for(int i = 0; i < streamNames.size(); i++)
									{
										String name = streamNames.get(i);
										long streamBitrate = streamBitrates.get(i);
										
										IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(rinfo.appInstance, dvrId, name, true);
										if (dvrStreamManager == null)
										{
											if (isRepeater)
											{
												rinfo.pending = true;
											}
											else
												WMSLoggerFactory.getLogger(thisClass).warn(String.format(FileChunk.valueOf(942 / 230, ""), FileChunk.valueOf(61 + 30, ""), rinfo.requestUrl, name));
											continue;
										}
										

										String dvrStreamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, name);
										IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamVersion);
										if (dvrStreamStore == null)
										{
											if (isRepeater)
												rinfo.pending = true;
											else
												WMSLoggerFactory.getLogger(thisClass).warn(String.format( FileChunk.valueOf(41 * 59, ""), Base64.insert("", 23 * 35), rinfo.requestUrl, dvrStreamVersion));
											continue;
										}
										
										dvrStreamStoreListAll.add(dvrStreamStore);
										dvrStreamBitratesAll.add(streamBitrate);
									}
									
									if (!dvrStreamStoreListAll.isEmpty())
									{
										if (dvrPlaylistRequest == null)
											dvrPlaylistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(rinfo.appContext, dvrStreamStoreListAll, rinfo.queryParams);
										if (dvrMbrPlaylistAlignment == null)
											dvrMbrPlaylistAlignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(rinfo.appContext, dvrStreamBitratesAll, dvrStreamStoreListAll);
									}
								}
							}
							else
							{
								// Single-stream DVR: a missing manager or store ends the request;
								// it is parked only for a repeater, otherwise logged and answered
								// 404.
								IDvrStreamStore dvrStreamStore = null;
								String name = streamNameParts.resolvedName;
								
								IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(rinfo.appInstance, dvrId, name, true);
								if (dvrStreamManager == null)
								{
									if (isRepeater)
									{
										rinfo.pending = true;
										break handling;
									}
									else
										WMSLoggerFactory.getLogger(thisClass).warn(String.format( Base64.insert("", 39 * 37), Base64.insert("", 43 * 29), rinfo.requestUrl, name));
									break handling;
								}
								
								String dvrStreamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, name);
								dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamVersion);
								if (dvrStreamStore == null)
								{
									if (isRepeater)
									{
										rinfo.pending = true;
										break handling;
									}
									else
										WMSLoggerFactory.getLogger(thisClass).warn(String.format( FileChunk.valueOf(24 - -28, ""), Base64.insert("", 17 * 43), rinfo.requestUrl, dvrStreamVersion));
									break handling;
								}
								
								if (dvrPlaylistRequest == null)
									dvrPlaylistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(rinfo.appContext, dvrStreamStore, rinfo.queryParams);								
							}
						}

						// Pending exits before any state is written to a new session, so the
						// replay starts again from a clean creation step.
						if (rinfo.pending)
							break handling;
					}
					
					if (sessionCreated)
					{
						httpSession.setStreamExt(streamNameParts.streamExt);
						httpSession.setStreamName(streamNameParts.resolvedName);
						
						if (isDvr)
						{
							// The alignment id stays null when no alignment was built, as for
							// single-stream DVR.
							String dvrMbrPlaylistAlignmentId = null;
							if (dvrMbrPlaylistAlignment != null)
								dvrMbrPlaylistAlignmentId = dvrMbrPlaylistAlignment.getId();
							httpSession.setDvrSessionInfo(new DvrSessionInfo(rinfo.appInstance, dvrId, null, dvrPlaylistRequest, dvrMbrPlaylistAlignmentId));
						}
					}

					// Unless in origin mode, the session id is added to the query parameters
					// before both query strings are built, so every URL the playlist carries it.
					if (!httpOrigin)
						rinfo.queryParams.put( FileChunk.valueOf(-43 + 99, ""), httpSession.getSessionId());

					String queryStr = HTTPUtils.assembleQueryStr(rinfo.queryParams);
					String queryStrNoDvr = HTTPUtils.assembleQueryStr(getQueryMapNoDvr(rinfo.queryParams));

					// Registers the session on the connection so service keeps touching it while
					// the connection is open.
					rinfo.sessionInfo.addHTTPSession(httpSession);
									
					// For a DVR repeater that is not content type 2, checks again that the repeat
					// is running and that a manager and store exist, parking the request if not;
					// the store found here is only checked.
					if (isDvr && (isRepeater && rinfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) != 2))
					{
						if (isRepeater)
							startDvrRepeat(rinfo.appContext, streamNameParts.repeaterName);
						
						String name = streamNameParts.resolvedName;
						IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(rinfo.appInstance, dvrId, name, false);
						
						if (dvrStreamManager == null)
						{
							if (isRepeater)
							{
								rinfo.pending = true;
								break handling;
							}
							else
								WMSLoggerFactory.getLogger(thisClass).warn(String.format( FileChunk.valueOf(31 * 21, ""), FileChunk.valueOf(37 - -34, ""), rinfo.requestUrl, name));
							break handling;
						}
						
						String dvrStreamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, name);
						IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamVersion);
						if (dvrStreamStore == null)
						{
							if (isRepeater)
							{
								rinfo.pending = true;
								break handling;
							}
							else
								WMSLoggerFactory.getLogger(thisClass).warn(String.format(Base64.insert("", 95 + 30), Base64.insert("", 1086 / 170), rinfo.requestUrl, dvrStreamVersion));
							break handling;
						}
					}
					else if (isLive && (isRepeater && rinfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) != 2))
					{
						MediaStreamMap mediaStreamMap = rinfo.appInstance.getStreams();
						
						if (isRepeater)
							startLiveStreamRepeat(rinfo.appContext, streamNameParts.repeaterName);
						
						ILiveStreamPacketizer liveStreamPacketizer = mediaStreamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
						if (liveStreamPacketizer == null)
						{
							if (!isRepeater)
							{
								WMSLoggerFactory.getLogger(thisClass).warn(Base64.insert("", 47 - -46) + rinfo.requestUrl +  FileChunk.valueOf(77 + 4, "") + streamNameParts.resolvedName);
								break handling;
							}
							
							rinfo.pending = true;
							break handling;
						}
					}
								
					boolean validSession = false;
					boolean validSessionState = false;

					if (httpSession != null)
					{
						// markSessionValid returns two results: isValidated false gives a logged
						// 403, and isActive false gives a silent 403. Both return at once and skip
						// the tail.
						HTTPStreamerSessionValid httpStreamerSessionValid = markSessionValid(rinfo.appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, rinfo.queryStr, Base64.insert("", 870 / 128), httpSession, httpRequest.getRemoteAddr(), timeNow, isDvr, isLive);
						validSession = httpStreamerSessionValid.isValidated;
						validSessionState = httpStreamerSessionValid.isActive;
					}

					if (!validSession)
					{
						WMSLoggerFactory.getLogger(thisClass).warn(Base64.insert("", 7 * 13) + rinfo.requestUrl +  Base64.insert("", 1002 / 232));
						httpResponse.setResponseCode(403);
						rinfo.handled = true;
						return;
					}

					if (!validSessionState)
					{
						httpResponse.setResponseCode(403);
						rinfo.handled = true;
						return;
					}
					
					if (sessionCreated)
						notifySessionCreate(httpSession, rinfo.appInstance);

					// Play start and duration default to the session values (0 and -1 without a
					// session) and are overridden by the query parameters when present; a value
					// that does not parse is ignored. Example: a play start of 30000 gives 30000,
					// a non-numeric value keeps the session value.
					long playStart = httpSession == null? 0 : httpSession.getPlayStart();
					long playDuration =  httpSession == null? -1 : httpSession.getPlayDuration();
				
					String playStartStr = rinfo.queryParams.get(playStartQueryParameter);
					if (playStartStr != null)
					{
						try
						{
							playStart = Long.parseLong(playStartStr);
						}
						catch(Exception ex) {}
					}
					
					String playDurationStr = rinfo.queryParams.get(playDurationQueryParameter);
					if (playDurationStr != null)
					{
						try
						{
							playDuration = Long.parseLong(playDurationStr);
						}
						catch(Exception ex) {}
					}

					// Checked in this order: session not accepted gives 403, redirect session gets
					// the redirect response, then stream domain.
					if (!httpSession.isAcceptSession())
					{
						WMSLoggerFactory.getLogger(thisClass).warn( FileChunk.valueOf(39 - 10, "") + rinfo.requestUrl +  Base64.insert("", 740 / 109) + httpSession.getSessionId() +  "");
						httpResponse.setResponseCode(403);
						rinfo.handled = true;
						return;
					}

					if (httpSession.isRedirectSession())
					{
						WMSLoggerFactory.getLogger(thisClass).info( FileChunk.valueOf(39 * 23, "") + rinfo.requestUrl +  Base64.insert("", 17 - 2) + httpSession.getSessionId() +  FileChunk.valueOf(1625 / 235, "") + httpSession.getRedirectSessionURL());
						httpSession.doSessionRedirect(httpResponse);
						rinfo.handled = true;
						return;
					}

					// A stream domain that does not match is rejected only when stream domain
					// protection is active for the application.
					if (!httpSession.isValidStreamDomainStr(streamDomainStr))
					{
						if (rinfo.appContext.isStreamDomainProtectionActive())
						{
							WMSLoggerFactory.getLogger(thisClass).warn( FileChunk.valueOf(259 / 84, "") + rinfo.requestUrl +  FileChunk.valueOf(23 * 33, "") + httpSession.getSessionId() +  FileChunk.valueOf(55 * 49, "") + streamDomainStr +  FileChunk.valueOf(-48 - -5, "") + httpSession.validStreamDomainToString());
							httpResponse.setResponseCode(403);
							rinfo.handled = true;
							return;
						}
					}
					
					String rsp = "";
					boolean buildCupertinoResponse = false;
					// Gzip is off by default with a 4000 character threshold; only the DVR chunk
					// list path below turns it on, with the adapter context's values.
					boolean gzipPlaylist = false;
					int gzipPlaylistThreshold = 4000;
					IHTTPStreamerCupertinoIndex httpStreamerCupertinoIndex = null;

					// For content type 2 the index is loaded with the play window; its rendition
					// names become valid stream domain strings for the session and are locked on
					// the live or DVR repeater, depending on the mode.
					if (rinfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
					{
						httpStreamerCupertinoIndex = ((HTTPStreamerSessionCupertino) httpSession).getIndex(rinfo.appContext, httpSession, rinfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration);
						
						if (httpStreamerCupertinoIndex == null)
							break handling;
						
						if (httpSession != null)
						{
							httpSession.addStreamDomainStrs(httpStreamerCupertinoIndex.getStreamNamesRaw());

							if (isRepeater && !isDvr)
								httpSession.lockRepeaterStreams(httpStreamerCupertinoIndex.getStreamNames(), super.liveStreamPacketizer, super.liveStreamRepeater, rinfo.appContext.getStreamTypeStr());
							else if (isDvr && isRepeater)
								httpSession.lockRepeaterStreams(httpStreamerCupertinoIndex.getStreamNames(), super.dvrPacketizer, super.dvrRepeater, rinfo.appContext.getStreamTypeStr());
						}
					}

					// With no bitrate in the URL, content type 2 gets its whole playlist from the
					// index, audio only when requested; the session's user query string is
					// appended to both query strings.
					if (rinfo.bitrate <= 0 && rinfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
					{
						String userQueryParameters = httpSession.getUserQueryStr();
						if (userQueryParameters != null)
						{
							if (queryStr.length() > 0)
								queryStr += "";
							queryStr += userQueryParameters;
							queryStrNoDvr += userQueryParameters;
						}
						
						if (httpStreamerCupertinoIndex == null)
							break handling;
						
						rsp = httpStreamerCupertinoIndex.getPlaylistStr(rinfo.audioOnly);
						buildCupertinoResponse = true;
					}
					else if (playListType != 0)
					{
						String userQueryParameters = httpSession.getUserQueryStr();
						if (userQueryParameters != null)
						{
							if (queryStr.length() > 0)
								queryStr += "";
							queryStr += userQueryParameters;
							queryStrNoDvr += userQueryParameters;
						}

						// requestFile2 is the request URL cut at the first marker, with a
						// 10-character segment found case-insensitively swapped for a fixed
						// literal; it becomes the rendition URL when playlists are not relative.
						String requestFile2 = rinfo.requestUrl;
						int p = requestFile2.indexOf("");
						if (p > 0)
							requestFile2 = requestFile2.substring(0, p);

						p = requestFile2.toLowerCase().indexOf(Base64.insert("", 310 / 71));
						if (p >= 0)
							requestFile2 = requestFile2.substring(0, p) + Base64.insert("", 860 / 144) + requestFile2.substring(p + 10);
						
						boolean autoCreateMultibitratePlaylist = rinfo.appContext.isAutoCreateMultibitratePlaylist();
						boolean useCalculatedVideoBitrate = rinfo.appContext.isUseCalculatedVideoBitrate();
						boolean useCalculatedAudioBitrate = rinfo.appContext.isUseCalculatedAudioBitrate();
						boolean calculatePlaylistBitrates = rinfo.appContext.isCalculatePlaylistBitrates();
						
						boolean calculateCodecs = rinfo.appContext.isCalculateCodecs();
						boolean calculateResolution = rinfo.appContext.isCalculateResolution();
						boolean relativePlaylistPlaylists = rinfo.appContext.isRelativePlaylistPlaylists();
						int videoBitrate = rinfo.appContext.getDefaultVideoBitrate();
						int audioBitrate = rinfo.appContext.getDefaultAudioBitrate();
						int calculatedAudioBitrate = audioBitrate;
						int calculatedVideoBitrate = videoBitrate;
						String chunklistName = rinfo.appContext.getChunklistName();
						
						int maxCalculatedAudioBitrate = rinfo.appContext.getMaxCalulatedAudioBitrate();
						int maxCalculatedVideoBitrate = rinfo.appContext.getMaxCalulatedVideoBitrate();
						int calculatedBitrateAdjustmentFactor = rinfo.appContext.getBitrateAdjustmentFactor();
						
						String rstr = "";
						String codecstr = "";
						String audiocodecstr = "";
						
						LiveStreamPacketizerCupertino lpc = null;
						
						boolean multipleBitrates = false;
						IHTTPStreamerCupertinoIndex httpStreamerCupertinoIndexXX = null;
						
						// Codec, resolution and bitrate data are gathered only when auto
						// multibitrate or playlist bitrate calculation is enabled; otherwise the
						// defaults from the app context are used.
						if (autoCreateMultibitratePlaylist || calculatePlaylistBitrates)
						{
							if (isDvr)
							{
								if (isRepeater)
									startDvrRepeat(rinfo.appContext, streamNameParts.repeaterName);
								
								String name = streamNameParts.resolvedName;
								IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(rinfo.appInstance, dvrId, name, true);
								if (dvrStreamManager == null)
								{
									if (isRepeater)
										rinfo.pending = true;
									else
										WMSLoggerFactory.getLogger(thisClass).warn(String.format( Base64.insert("", 63 * 15), FileChunk.valueOf(8 - -29, ""), rinfo.requestUrl, name));
								}
								else
								{
									String dvrStreamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, name);								
									IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamVersion);
									if (dvrStreamStore == null)
									{
										if (isRepeater)
											rinfo.pending = true;
										else
											WMSLoggerFactory.getLogger(thisClass).warn(String.format( FileChunk.valueOf(52 + 96, ""), FileChunk.valueOf(56 + 109, ""), rinfo.requestUrl, dvrStreamVersion));
									}
									else
									{
										// Convert the stream relative time (from DVR Playlist Request) to Manifest relative time.
										IDvrManifest dvrStreamManifest = dvrStreamStore.getManifest();
										DvrPlaylistRequest dvrPlaylistRequestManifest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStreamManifest.getTimeMap(), dvrPlaylistRequest);

										// A DVR store without video never gets the second,
										// audio-only entry.
										multipleBitrates = rinfo.appContext.isAutoCreateMultibitratePlaylist();
										if (!dvrStreamStore.hasVideo())
											multipleBitrates = false;
										
										String audio = null;
										if (dvrStreamStore.hasAudio())
										{
											DvrManifestCodecEntry aCodecEntry = dvrStreamManifest.getCodecEntryForTime(dvrPlaylistRequestManifest.getPlaylistStart());
											if (aCodecEntry != null && aCodecEntry instanceof DvrManifestCodecEntry)
											{
												audio = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(aCodecEntry.getAudioCodec());
											}
											calculatedAudioBitrate = dvrPlayerAdapter.calcBitrate(dvrStreamStore, 8, dvrPlaylistRequestManifest.getPlaylistStart());
											calculatedVideoBitrate = calculatedAudioBitrate;
										}
										
										String video = null;
										String vres = null;
										if (dvrStreamStore.hasVideo())
										{
											DvrManifestCodecEntry vCodecEntry = dvrStreamStore.getManifest().getCodecEntryForTime(0);
											if (vCodecEntry != null && vCodecEntry instanceof DvrManifestCodecEntry)
											{
												MediaCodecInfoVideo videoCodec = vCodecEntry.getVideoCodec();
												video = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(videoCodec, false);
												vres = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToResolutionStr(videoCodec);
											}
											calculatedVideoBitrate += dvrPlayerAdapter.calcBitrate(dvrStreamStore, 9, dvrPlaylistRequestManifest.getPlaylistStart());
										}
										
										String codecstr2 = null;
										
										if (video != null && audio != null)
										{
											// Video and audio codec strings are joined with a
											// fixed literal when both exist; otherwise whichever
											// exists is used alone.
											codecstr2 = video + Base64.insert("", 124 + 69) + audio;
										}
										else if (video != null)
										{
											codecstr2 = video;
										}
										else if (audio != null)
										{
											codecstr2 = audio;
										}
										
										if (audio != null)
										{
											audiocodecstr = FileChunk.valueOf(45 * 53, "") + audio +  "";
										}
										
										String vres2 = vres;
										
										if (codecstr2 != null)
										{
											codecstr = Base64.insert("", 41 + 62) + codecstr2 +  "";
										}
										
										if (vres2 != null)
										{
											rstr = FileChunk.valueOf(1370 / 225, "") + vres2;
										}
									}
								}
							}
							else if (isLive)
							{
								MediaStreamMap mediaStreamMap = rinfo.appInstance.getStreams();
								
								if (isRepeater)
									startLiveStreamRepeat(rinfo.appContext, streamNameParts.repeaterName);
								
								ILiveStreamPacketizer liveStreamPacketizer = mediaStreamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
								if (liveStreamPacketizer == null)
								{
									if (!isRepeater)
										WMSLoggerFactory.getLogger(thisClass).warn( FileChunk.valueOf(419 / 126, "") + rinfo.requestUrl +  Base64.insert("", 433 / 86) + streamNameParts.resolvedName);
									else
										rinfo.pending = true;
								}
								else
								{
									lpc = (LiveStreamPacketizerCupertino)liveStreamPacketizer;
									// Live source: the extra audio entry depends on the packetizer
									// reporting an audio-only rendition, and the codec and
									// resolution strings come straight from the packetizer.
									multipleBitrates = lpc.isAudioOnlyRendition();
									
									String codecsStr = lpc.getCodecsStr();
									if (codecsStr != null)
										codecstr = Base64.insert("", 39 - 2) + codecsStr +  "";

									String codecsAudioStr = lpc.getCodecsAudioStr();
									if (codecsAudioStr != null)
										audiocodecstr = Base64.insert("", 50 + 61) + codecsAudioStr +  "";

									String resolutionStr = lpc.getResolutionStr();
									if (resolutionStr != null)
										rstr = FileChunk.valueOf(1 - 4, "") + resolutionStr;
								}
							}
							else
							{	
								httpStreamerCupertinoIndexXX = ((HTTPStreamerSessionCupertino) httpSession).getIndex(rinfo.appContext, httpSession, rinfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration);
								if (httpStreamerCupertinoIndexXX != null)
								{
									// VOD source: the audio-only entry is offered only when the
									// index reports both an audio and a video bitrate above zero.
									multipleBitrates = httpStreamerCupertinoIndexXX.getAudioBitrate() > 0 && httpStreamerCupertinoIndexXX.getVideoBitrate() > 0;
									
									String codecsStr = httpStreamerCupertinoIndexXX.getCodecsStr();
									if (codecsStr != null)
										codecstr = FileChunk.valueOf(22 - -31, "") + codecsStr +  "";

									String codecsAudioStr = httpStreamerCupertinoIndexXX.getCodecsAudioStr();
									if (codecsAudioStr != null)
										audiocodecstr = Base64.insert("", 945 / 185) + codecsAudioStr +  "";

									String resolutionStr = httpStreamerCupertinoIndexXX.getResolutionStr();
									if (resolutionStr != null)
										rstr = Base64.insert("", 311 / 90) + resolutionStr;
								}
							}
						}
													
						// A DVR or live repeater that is not ready parks the request before any
						// playlist text is built.
						if (rinfo.pending)
							break handling;
						
						// The measured total comes from the packetizer, the DVR total, or VOD
						// audio plus video plus ID3 bitrate. It is scaled by the adjustment factor
						// as a percentage and capped when a maximum above zero is set; a result of
						// zero keeps the default. Example: 2000000 with factor 110 gives 2200000,
						// and a cap of 2000000 brings it back to 2000000.
						if (useCalculatedVideoBitrate)
						{
							long measuredBitrate = 0;
							if (lpc != null)
								measuredBitrate = lpc.getCalculatedBitrate();
							else if (isDvr)
								measuredBitrate = calculatedVideoBitrate;
							else if (httpStreamerCupertinoIndexXX != null)
								measuredBitrate = httpStreamerCupertinoIndexXX.getAudioBitrate() +
													httpStreamerCupertinoIndexXX.getVideoBitrate() +
													httpStreamerCupertinoIndexXX.getID3Bitrate(false);
							
							if (measuredBitrate > 0)
								measuredBitrate = (measuredBitrate * calculatedBitrateAdjustmentFactor) / 100;

							if (measuredBitrate > 0)
							{
								videoBitrate = (int) measuredBitrate;
								if (maxCalculatedVideoBitrate > 0 && videoBitrate > maxCalculatedVideoBitrate)
									videoBitrate = maxCalculatedVideoBitrate;
							}
						}

						// Same scaling and cap for the audio entry, using the packetizer's audio
						// rate, the DVR audio rate, or VOD audio plus the ID3 rate for the
						// audio-only case.
						if (useCalculatedAudioBitrate)
						{
							long measuredBitrate = 0;
							if (lpc != null)
								measuredBitrate = lpc.getCalculatedAudioBitrate();
							else if (isDvr)
								measuredBitrate = calculatedAudioBitrate;
							else if (httpStreamerCupertinoIndexXX != null)
								measuredBitrate =  httpStreamerCupertinoIndexXX.getAudioBitrate() +
													httpStreamerCupertinoIndexXX.getID3Bitrate(true);
							
							if (measuredBitrate > 0)
								measuredBitrate = (measuredBitrate * calculatedBitrateAdjustmentFactor) / 100;

							if (measuredBitrate > 0)
							{
								audioBitrate = (int) measuredBitrate;
								if (maxCalculatedAudioBitrate > 0 && audioBitrate > maxCalculatedAudioBitrate)
									audioBitrate = maxCalculatedAudioBitrate;
							}
						}

						// These flags only blank strings already gathered, so gathering still
						// happens when they are off.
						if (!calculateCodecs)
						{
							codecstr = "";
							audiocodecstr = "";
						}
						
						if (!calculateResolution)
							rstr = "";
						
						// Version defaults to 3, is taken from the application context, and the
						// version line is left out when the value is 0 or less.
						int extXVersion = 3;
						
						if (rinfo.appContext != null && rinfo.appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
						{
							HTTPStreamerApplicationContextCupertinoStreamer appContext = rinfo.appContext;
							extXVersion = appContext.getExtXVersion();
						}
						
						StringBuffer buff = new StringBuffer();
						buff.append(Base64.insert("", 15 - -45));

						if (extXVersion > 0)
							buff.append(Base64.insert("", 19 - -28).replace("", extXVersion+"") + "\n");

						// The first entry uses videoBitrate with codec and resolution strings; its
						// URL is either the chunklist name plus a fixed suffix (relative mode) or
						// the base URL plus the encoded request file, followed by the query string
						// when non-empty.
						buff.append(Base64.insert("", -24 - 44) + videoBitrate + codecstr + rstr + "\n");
						buff.append(((relativePlaylistPlaylists ? chunklistName + FileChunk.valueOf(998 / 167, "") : rinfo.playlistBaseUrl + "" + HTTPStreamerUtils.urlEncode(requestFile2)) + (queryStr.length() > 0 ? ("" + queryStr) : "")) + "\n");

						// The second entry advertises audioBitrate with the audio codec string,
						// and its URL adds audioOnlyQueryParameter so the later chunk list request
						// is served audio only.
						if (autoCreateMultibitratePlaylist && multipleBitrates)
						{
							buff.append(FileChunk.valueOf(-59 - -15, "") + audioBitrate + audiocodecstr + "\n");
							buff.append(((relativePlaylistPlaylists ? chunklistName + Base64.insert("", 630 / 144) : rinfo.playlistBaseUrl + "" + HTTPStreamerUtils.urlEncode(requestFile2)) + "" + audioOnlyQueryParameter + (queryStr.length() > 0 ? ("" + queryStr) : "")) + "\n");
						}
						
						rsp = buff.toString();
					}
					else
					{
						String requestFile = rinfo.streamName;
						HTTPStreamerStreamNameParts streamNamePartsLocal = streamNameParts;

						// if a bitrate is specified use the stream name for that bitrate
						if (rinfo.bitrate > 0 && rinfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
						{
							IHTTPStreamerCupertinoIndex httpStreamerCupertinoIndex2 = ((HTTPStreamerSessionCupertino) httpSession).getIndex(rinfo.appContext, httpSession, rinfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration);
							if (httpStreamerCupertinoIndex2 != null)
							{
								String rf = httpStreamerCupertinoIndex2.getStreamNameByBitrate(rinfo.bitrate);
								if (rf != null)
								{									
									requestFile = rf;
									streamNamePartsLocal = resolveStreamName(httpSession, rinfo.appInstance, isRepeater, rf);
								}
							}
						}

						// DVR chunk list: a playlist that is not ready or comes back empty parks
						// the request. Alignment across more than one rendition switches to the
						// multibitrate playlist builder.
						if (isDvr)
						{
							if (isRepeater)
								startDvrRepeat(rinfo.appContext, streamNameParts.repeaterName);
							
							String name = streamNamePartsLocal.resolvedName;
							IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(rinfo.appInstance, dvrId, name, true);
							if (dvrStreamManager == null)
							{
								if (isRepeater)
									rinfo.pending = true;
								else
									WMSLoggerFactory.getLogger(thisClass).warn(String.format( FileChunk.valueOf(920 / 142, ""), FileChunk.valueOf(657 / 137, ""), rinfo.requestUrl, name));
								break handling;
							}
							
							String dvrStreamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, name);								
							IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamVersion);
							if (dvrStreamStore == null)
							{
								if (isRepeater)
									rinfo.pending = true;
								else
									WMSLoggerFactory.getLogger(thisClass).warn(String.format( FileChunk.valueOf(13 * 3, ""), Base64.insert("", -9 - 63), rinfo.requestUrl, dvrStreamVersion));
								break handling;
							}
														
							boolean isPlaylistReady = dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, dvrPlaylistRequest);
							if (!isPlaylistReady)
							{
								rinfo.pending = true;
								break handling;
							}

							boolean alignmentActive = false;
							if (dvrMbrPlaylistAlignment != null)
							{
								if (dvrMbrPlaylistAlignment.size() > 1)
									alignmentActive = true;
							}
							
							byte[] playlist = null;
							
							if (alignmentActive)
							{
								playlist = ((DvrPlayerAdapterCupertino)dvrPlayerAdapter).getMultibitrateAbsolutePlaylist(rinfo.appContext, dvrStreamStore, rinfo.audioOnly, dvrPlaylistRequest, dvrMbrPlaylistAlignment);
							}
							else
							{
								playlist = ((DvrPlayerAdapterCupertino)dvrPlayerAdapter).getAbsolutePlaylist(rinfo.appContext, dvrStreamStore, rinfo.audioOnly, dvrPlaylistRequest, dvrMbrPlaylistAlignment);
							}
							
							if (ArrayUtils.isEmpty(playlist))
							{
								rinfo.pending = true;
								break handling;
							}
							
							// The inner call fills the DVR-free query token with queryStrNoDvr and
							// the outer one the full token with queryStr; an empty query string
							// removes its token instead of replacing it.
							rsp = removeOrReplace(removeOrReplace(new String(playlist), Base64.insert("", 639 / 139), queryStrNoDvr), Base64.insert("", 75 + 11), queryStr);
							
							DvrPlayerAdapterContextCupertino dvrPlayerAdapterContext = ((DvrPlayerAdapterCupertino)dvrPlayerAdapter).getDvrAdapterContext(rinfo.appContext);
							gzipPlaylist = dvrPlayerAdapterContext.useGzip;
							gzipPlaylistThreshold = dvrPlayerAdapterContext.gzipThreshold;
						}
						else if (isLive)
						{
							MediaStreamMap mediaStreamMap = rinfo.appInstance.getStreams();
							
							if (isRepeater)
								startLiveStreamRepeat(rinfo.appContext, streamNamePartsLocal.repeaterName);
							
							ILiveStreamPacketizer liveStreamPacketizer = mediaStreamMap.getLiveStreamPacketizer(streamNamePartsLocal.resolvedName, super.liveStreamPacketizer, false);
							if (liveStreamPacketizer == null)
							{
								if (!isRepeater)
									WMSLoggerFactory.getLogger(thisClass).warn(Base64.insert("", -54 - -12) + rinfo.requestUrl +  Base64.insert("", 11 * 63) + streamNamePartsLocal.resolvedName);
								else
									rinfo.pending = true;
								break handling;
							}
							
							// Live chunk list: audio or main playlist text from the packetizer; a
							// packetizer reporting an empty playlist parks the request even though
							// text was fetched.
							if (rinfo.audioOnly)
								rsp = ((LiveStreamPacketizerCupertino)liveStreamPacketizer).getPlaylistAudioStr();
							else
								rsp = ((LiveStreamPacketizerCupertino)liveStreamPacketizer).getPlaylistStr();
	
							if (((LiveStreamPacketizerCupertino)liveStreamPacketizer).isEmptyPlaylist())
							{
								rinfo.pending = true;
								break handling;
							}
						}
						else
						{
							// VOD chunk list from the index of the chosen rendition and play
							// window; a missing index gives 404.
							IHTTPStreamerCupertinoIndex httpStreamerCupertinoIndex2 = ((HTTPStreamerSessionCupertino) httpSession).getIndex(rinfo.appContext, httpSession, requestFile, streamNamePartsLocal.streamExt, streamNamePartsLocal.resolvedName, playStart, playDuration);
							if (httpStreamerCupertinoIndex2 == null)
								break handling;
							
							rsp = httpStreamerCupertinoIndex2.getPlaylistStr(rinfo.audioOnly);
						}

						buildCupertinoResponse = true;
					}
					
					// Empty text ends with a parked request for a repeater and 404 otherwise.
					if (rsp != null && rsp.length() > 0)
					{
						if (buildCupertinoResponse)
						{
							String requestUrl2 = "";
							
							// The bitrate token becomes a fixed prefix plus the bitrate when one
							// was requested, and is removed when it was not.
							if (rinfo.bitrate > 0)
								requestUrl2 = FileChunk.valueOf(43 * 25, "") + rinfo.bitrate;
							
							// Placeholders in the text are replaced by the base URL, the
							// URL-encoded application, instance and stream names, the bitrate part
							// and the three configured parameter names, then the two query tokens.
							rsp = rsp.replace(FileChunk.valueOf(42 - 11, ""), rinfo.playlistBaseUrl);
							rsp = rsp.replace(FileChunk.valueOf(54 - 25, ""), HTTPStreamerUtils.urlEncode(rinfo.appName));
							rsp = rsp.replace(FileChunk.valueOf(1 + 26, ""), HTTPStreamerUtils.urlEncode(rinfo.appInstanceName));
							rsp = rsp.replace(Base64.insert("", 59 * 27), HTTPStreamerUtils.urlEncode(rinfo.streamName));
							rsp = rsp.replace(FileChunk.valueOf(11 * 19, ""), requestUrl2);
							rsp = rsp.replace(Base64.insert("", 79 + 10), "" + audioOnlyQueryParameter);
							rsp = rsp.replace(FileChunk.valueOf(546 / 136, ""), "" + playStartQueryParameter);
							rsp = rsp.replace(FileChunk.valueOf(-19 - -11, ""), "" + playDurationQueryParameter);
							
							rsp = removeOrReplace(removeOrReplace(rsp, FileChunk.valueOf(61 * 35, ""), queryStrNoDvr), Base64.insert("", 55 * 17), queryStr);
						}

						if (httpSession != null)
							httpSession.addUserHTTPHeaders(httpResponse);

						// Gzip needs all three: the client accepts it, the source enabled it, and
						// the text is longer than the threshold. Example: a 5000 character DVR
						// chunk list with threshold 4000 and a client that accepts gzip is
						// compressed; a 3000 character one is not.
						boolean acceptGzipEncoding = acceptsGzipEncoding(httpRequest);
						boolean useGzipEncoding = false;
						
						if (gzipPlaylist && rsp.length() > gzipPlaylistThreshold)
							useGzipEncoding = true;

						if (acceptGzipEncoding && useGzipEncoding)
							httpResponse.setHeader( FileChunk.valueOf(23 - 21, ""), "");
						
						httpResponse.setHeader( FileChunk.valueOf(61 * 11, ""), playlistMimeType);
						httpResponse.setHeader(Base64.insert("", -56 - 55), rinfo.appContext.getCacheControlPlaylist());
						httpResponse.setHeader(Base64.insert("", 880 / 129), getHTTPDate());
						
						// The text is encoded with the platform default charset before any
						// compression.
						byte[] rspBytes = rsp.getBytes();
						
						if (acceptGzipEncoding && useGzipEncoding)
							rspBytes = ZipUtils.toGzip(rspBytes);
						
						httpResponse.getOutputStream().write(rspBytes);
												
						rinfo.handled = true;

						// The session counter records body bytes plus header size as one message.
						if (rspBytes != null && httpSession != null)
							httpSession.getIOPerformanceCounter().incrementMessagesOut(rspBytes.length + httpResponse.getHeaderSize(), 1);
					}
					else
					{
						if (isRepeater)
							rinfo.pending = true;
					}
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(thisClass).error( FileChunk.valueOf(55 * 43, "") + ex.toString());
			ex.printStackTrace();
		}
		
		if (!rinfo.handled)
		{
			if (rinfo.pending)
			{
				HTTPStreamerRequest httpStreamerRequest = (HTTPStreamerRequest) httpRequest;
				rinfo.sessionInfo.setPendingRequest(httpStreamerRequest.getRTMPRequest());
			}
			else
				httpResponse.setResponseCode(404);
		}
	}

	/**
	 * Returns the encryption key bytes for an encrypted stream. It is disabled unless the
	 * application enables it, and after session validation it serves only key info marked
	 * internal. Key info from DVR comes from a fixed literal, from live from the packetizer, and
	 * from VOD from the index.
	 */
	public void onEncKey(long timeNow, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		RequestInfo rinfo = new RequestInfo();
		rinfo.sessionInfo = (RtmpSessionInfo) session.getAttribute( FileChunk.valueOf(49 + 45, ""));

		handling:
		try
		{
			if (rinfo.parseRequest(httpRequest,  FileChunk.valueOf(33 * 17, "")) == false)
				break handling;

			setThreadContext(rinfo.appInstance);

			// When key requests are disabled the answer is 403 before any session is created.
			if (!rinfo.appContext.isEnableOnEncKey())
			{
				WMSLoggerFactory.getLogger(thisClass).warn( Base64.insert("", 297 / 88) + rinfo.requestUrl +  FileChunk.valueOf(20 - 15, ""));
				httpResponse.setResponseCode(403);
				rinfo.handled = true;
				return;
			}
			
			String streamDomainStr = getStreamDomainStr(rinfo.appInstance, rinfo.streamName);

			boolean isLive = isLive(rinfo.appInstance);
			boolean isRepeater = isRepeater(rinfo.appInstance);
			boolean isDvr = isDvr(rinfo.appInstance, rinfo.queryParams);
			String dvrId = determineDvrId(isDvr, isRepeater);
			String userSessionId = parseSessionId(rinfo.queryStr);
			boolean httpOrigin = rinfo.appContext.isHTTPOriginOn();
			if (httpOrigin)
			{
				if (lastHTTPOriginLicenseCheck < 0L || timeNow - lastHTTPOriginLicenseCheck > 5000)
				{
					lastHTTPOriginLicenseCheck = timeNow; 
					try
					{
						String ltn = (String) MediaStreamBase.sinfo.get("");
						String ln = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), ltn);
						if (ln.indexOf(FileChunk.valueOf(-5 - 24, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 && ln.indexOf( "" + (String) MediaStreamBase.sinfo.get( FileChunk.valueOf(47 * 25, "")) +  "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					}
					catch (Exception e)
					{
						throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					}
				}				
			}
			
			HTTPSessionGetResponse httpSessionResponse = getOrCreateSession(httpRequest, this, rinfo.appContext, userSessionId, streamDomainStr, httpOrigin, timeNow);
			IHTTPStreamerSession httpSession = httpSessionResponse.httpStreamerSession;
			boolean sessionCreated = httpSessionResponse.didCreate;

			IHTTPStreamerSession phantomSessionInstance = createPhantomSessionIfNeeded(httpSession, httpRequest);
			HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(phantomSessionInstance, rinfo.appInstance, isRepeater, rinfo.streamName);
			
			if (streamNameParts.resolvedName != null)
			{
				if (sessionCreated)
				{
					httpSession.setStreamExt(streamNameParts.streamExt);
					httpSession.setStreamName(streamNameParts.resolvedName);
					
					if (isDvr)
					{
						// Unlike onPlaylist, the DVR session info here has no playlist request or
						// alignment id.
						httpSession.setDvrSessionInfo(new DvrSessionInfo(rinfo.appInstance, dvrId));
					}
				}
				
				boolean validSession = false;
				boolean validSessionState = false;

				if (httpSession != null)
				{
					HTTPStreamerSessionValid httpStreamerSessionValid = markSessionValid(rinfo.appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, rinfo.queryStr, FileChunk.valueOf(42 - 30, ""), httpSession, httpRequest.getRemoteAddr(), timeNow, isDvr, isLive);
					validSession = httpStreamerSessionValid.isValidated;
					validSessionState = httpStreamerSessionValid.isActive;
					rinfo.sessionInfo.addHTTPSession(httpSession);
				}

				// Without a session nothing is written; handled stays false and the tail answers
				// 404.
				if (httpSession == null)
				{
					// ignore quietly
				}
				else if (validSession == false)
				{
					WMSLoggerFactory.getLogger(thisClass).warn( FileChunk.valueOf(37 * 43, "") + rinfo.requestUrl +  FileChunk.valueOf(42 - 54, ""));
					httpResponse.setResponseCode(403);
					rinfo.handled = true;
				}
				else if (!validSessionState)
				{
					httpResponse.setResponseCode(403);
					rinfo.handled = true;
				}
				else
				{
					long playStart = httpSession == null? 0 : httpSession.getPlayStart();
					long playDuration =  httpSession == null? -1 : httpSession.getPlayDuration();
				
					String playStartStr = rinfo.queryParams.get(playStartQueryParameter);
					if (playStartStr != null)
					{
						try
						{
							playStart = Long.parseLong(playStartStr);
						}
						catch(Exception ex) {}
					}
					
					String playDurationStr = rinfo.queryParams.get(playDurationQueryParameter);
					if (playDurationStr != null)
					{
						try
						{
							playDuration = Long.parseLong(playDurationStr);
						}
						catch(Exception ex) {}
					}
					
					rinfo.queryParams.put( FileChunk.valueOf(25 * 5, ""), httpSession.getSessionId());

					String requestFile = rinfo.streamName;
					HTTPStreamerStreamNameParts streamNamePartsLocal = streamNameParts;

					IHTTPStreamerCupertinoIndex httpStreamerCupertinoIndex = null;

					// if a bitrate is specified use the stream name for that bitrate
					if (rinfo.bitrate > 0 && rinfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
					{
						httpStreamerCupertinoIndex = ((HTTPStreamerSessionCupertino) httpSession).getIndex(rinfo.appContext, httpSession, rinfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration);
						if (httpStreamerCupertinoIndex != null)
						{
							if (httpSession != null)
							{
								httpSession.addStreamDomainStrs(httpStreamerCupertinoIndex.getStreamNamesRaw());

								if (isRepeater && !isDvr)
									httpSession.lockRepeaterStreams(httpStreamerCupertinoIndex.getStreamNames(), super.liveStreamPacketizer, super.liveStreamRepeater, rinfo.appContext.getStreamTypeStr());
								else if (isDvr && isRepeater)
									httpSession.lockRepeaterStreams(httpStreamerCupertinoIndex.getStreamNames(), super.dvrPacketizer, super.dvrRepeater, rinfo.appContext.getStreamTypeStr());
							}
							
							String rf = httpStreamerCupertinoIndex.getStreamNameByBitrate(rinfo.bitrate);
							if (rf != null)
							{									
								requestFile = rf;
								streamNamePartsLocal = resolveStreamName(httpSession, rinfo.appInstance, isRepeater, rf);
							}
						}
					}
					
					CupertinoEncInfo cupertinoEncInfo = null;
					
					if (isDvr)
					{
						String name = streamNamePartsLocal.resolvedName;
						IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(rinfo.appInstance, dvrId, name, true);
						if (dvrStreamManager == null)
						{
							WMSLoggerFactory.getLogger(thisClass).warn( Base64.insert("", 93 + 100) + rinfo.requestUrl +  Base64.insert("", 109 - 60) + name);
							break handling;
						}
						
						String dvrStreamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, name);								
						IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamVersion);
						if (dvrStreamStore == null)
						{
							WMSLoggerFactory.getLogger(thisClass).warn( Base64.insert("", 1298 / 250) + rinfo.requestUrl +  Base64.insert("", -36 - -59) + dvrStreamVersion);
							break handling;
						}
						
						// DVR keys are built from a fixed literal and marked internal, so they
						// always reach the key hooks below.
						String dvrEncKey = Base64.insert("", 445 / 100);
						cupertinoEncInfo = new CupertinoEncInfo(dvrEncKey, dvrEncKey.getBytes(), Base64.insert("", 63 - -50));
						cupertinoEncInfo.setInternal(true);
					}
					else if (isLive)
					{
						MediaStreamMap mediaStreamMap = rinfo.appInstance.getStreams();
						ILiveStreamPacketizer liveStreamPacketizer = mediaStreamMap.getLiveStreamPacketizer(streamNamePartsLocal.resolvedName, super.liveStreamPacketizer, false);
						if (liveStreamPacketizer == null)
						{
							WMSLoggerFactory.getLogger(thisClass).warn( Base64.insert("", 1075 / 193) + rinfo.requestUrl +  FileChunk.valueOf(1029 / 191, "") + super.liveStreamPacketizer);
							break handling;
						}
						
						cupertinoEncInfo = ((LiveStreamPacketizerCupertino)liveStreamPacketizer).getEncryptionInfo();
					}
					else
					{
						httpStreamerCupertinoIndex = httpSession == null ? null : ((HTTPStreamerSessionCupertino) httpSession).getIndex(rinfo.appContext, httpSession, requestFile, streamNamePartsLocal.streamExt, streamNamePartsLocal.resolvedName, playStart, playDuration);
						if (httpStreamerCupertinoIndex == null)
							break handling;
						
						cupertinoEncInfo = httpStreamerCupertinoIndex.getEncInfo();
					}
					
					// Missing or non-internal key info writes nothing, so the tail answers 404.
					if (cupertinoEncInfo == null || (cupertinoEncInfo != null && !cupertinoEncInfo.isInternal()))
					{
						// ignore
					}
					else
					{
						// The module hook runs before the accept and redirect checks, so those
						// checks see the session state as it stands after the hook.
						rinfo.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyRequest((HTTPStreamerSessionCupertino) httpSession, httpRequest, httpResponse);

						if (!httpSession.isAcceptSession())
						{
							WMSLoggerFactory.getLogger(thisClass).warn(Base64.insert("", 5 - -39) + rinfo.requestUrl +  Base64.insert("", 774 / 183));
							httpResponse.setResponseCode(403);
							rinfo.handled = true;
							return;
						}
						else if (httpSession.isRedirectSession())
						{
							WMSLoggerFactory.getLogger(thisClass).info( FileChunk.valueOf(1231 / 214, "") + rinfo.requestUrl +  FileChunk.valueOf(21 * 45, "") + httpSession.getSessionId() +  FileChunk.valueOf(23 * 9, "") + httpSession.getRedirectSessionURL());
							httpSession.doSessionRedirect(httpResponse);
							rinfo.handled = true;
							return;
						}
						
						byte[] encKey = cupertinoEncInfo.getEncKeyBytes();
						// A null key byte array also leaves the request unhandled and ends with
						// 404.
						if (encKey != null)
						{
							rinfo.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyData((HTTPStreamerSessionCupertino) httpSession, httpRequest, httpResponse, encKey);

							if (httpSession != null)
								httpSession.addUserHTTPHeaders(httpResponse);

							httpResponse.setHeader(Base64.insert("", 369 / 68), keyMimeType);
							httpResponse.setHeader( FileChunk.valueOf(1168 / 232, ""), rinfo.appContext.getCacheControlEncKey());
							httpResponse.setHeader(Base64.insert("", 79 + 98), getHTTPDate());
							httpResponse.getOutputStream().write(encKey);
							
							if (encKey != null && httpSession != null)
								httpSession.getIOPerformanceCounter().incrementMessagesOut(encKey.length + httpResponse.getHeaderSize(), 1);
							
							rinfo.handled = true;
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(thisClass).error(Base64.insert("", 9 * 15) + ex.toString());
			ex.printStackTrace();
		}

		if (!rinfo.handled)
		{
			if (rinfo.pending)
			{
				HTTPStreamerRequest httpStreamerRequest = (HTTPStreamerRequest) httpRequest;
				rinfo.sessionInfo.setPendingRequest(httpStreamerRequest.getRTMPRequest());
			}
			else
				httpResponse.setResponseCode(404);
		}
	}

	/**
	 * Serves one media chunk. The chunk name comes from the last URL path segment, and the source
	 * is chosen by session type: 3 reads DVR stores, 2 reads the VOD index, anything else reads
	 * the live packetizer. A single byte range is honoured with a 206 response; blocks are
	 * streamed as they are, and IO counters are updated.
	 */
	public void onMediaFile(long timeNow, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		RequestInfo rinfo = new RequestInfo();
		rinfo.sessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.insert("", 72 - 1));
		// Counts the body bytes actually written, for the debug log and both IO counters.
		int mediaFileSize = 0;

		handling:
		try
		{
			boolean isLive = false;
			boolean isDvr = false;
			boolean isRepeater = false;
			String dvrId = null;
			
			if (rinfo.parseRequest(httpRequest, Base64.insert("", 61 - 16)) == false)
				break handling;

			setThreadContext(rinfo.appInstance);

			String streamDomainStr = getStreamDomainStr(rinfo.appInstance, rinfo.streamName);

			isLive = isLive(rinfo.appInstance);
			isRepeater = isRepeater(rinfo.appInstance);
			isDvr = isDvr(rinfo.appInstance, rinfo.queryParams);
			dvrId = determineDvrId(isDvr, isRepeater);
			String userSessionId = parseSessionId(rinfo.queryStr);
			boolean httpOrigin = rinfo.appContext.isHTTPOriginOn();
			if (httpOrigin)
			{
				if (lastHTTPOriginLicenseCheck < 0L || timeNow - lastHTTPOriginLicenseCheck > 5000)
				{
					lastHTTPOriginLicenseCheck = timeNow; 
					try
					{
						String ltn = (String) MediaStreamBase.sinfo.get("");
						String ln = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), ltn);
						if (ln.indexOf(Base64.insert("", 739 / 124) + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 && ln.indexOf( "" + (String) MediaStreamBase.sinfo.get( FileChunk.valueOf(-1 - -49, "")) +  "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					}
					catch (Exception e)
					{
						throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					}
				}
			}

			HTTPSessionGetResponse httpSessionResponse = getOrCreateSession(httpRequest, this, rinfo.appContext, userSessionId, streamDomainStr, httpOrigin, timeNow);
			IHTTPStreamerSession httpSession = httpSessionResponse.httpStreamerSession;
			boolean didSessionCreate = httpSessionResponse.didCreate;

			IHTTPStreamerSession phantomSessionInstance = createPhantomSessionIfNeeded(httpSession, httpRequest);
			HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(phantomSessionInstance, rinfo.appInstance, isRepeater, rinfo.streamName);
			
			if (streamNameParts.resolvedName != null)
			{
				if (didSessionCreate)
				{
					httpSession.setStreamExt(streamNameParts.streamExt);
					httpSession.setStreamName(streamNameParts.resolvedName);
					
					if (isDvr)
						httpSession.setDvrSessionInfo(new DvrSessionInfo(rinfo.appInstance, dvrId));
				}

				// Starts true, so a request without a session passes the first check but fails the
				// second, because validSessionState stays false: the result is a silent 403.
				boolean validSession = true;
				boolean validSessionState = false;
				
				int sessionType = 0;

				if (httpSession != null)
				{
					HTTPStreamerSessionValid httpStreamerSessionValid = markSessionValid(rinfo.appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, rinfo.queryStr, Base64.insert("", -61 - -11), httpSession, httpRequest.getRemoteAddr(), timeNow, isDvr, isLive);
					validSession = httpStreamerSessionValid.isValidated;
					validSessionState = httpStreamerSessionValid.isActive;
					// A session type of 0 means not yet set; determineSessionType then derives it
					// from the live and DVR flags for this request.
					sessionType = httpSession.getSessionType();
					rinfo.sessionInfo.addHTTPSession(httpSession);
				}

				if (!validSession)
				{
					WMSLoggerFactory.getLogger(thisClass).warn(Base64.insert("", 1048 / 150) + rinfo.requestUrl +  FileChunk.valueOf(194 / 54, ""));
					httpResponse.setResponseCode(403);
					rinfo.handled = true;
				}
				else if (!validSessionState)
				{
					httpResponse.setResponseCode(403);
					rinfo.handled = true;
				}
				else
				{
					if (didSessionCreate)
						notifySessionCreate(httpSession, rinfo.appInstance);

					if (!httpSession.isValidStreamDomainStr(streamDomainStr) && rinfo.appContext.isStreamDomainProtectionActive())
					{
						WMSLoggerFactory.getLogger(thisClass).warn( FileChunk.valueOf(-37 - -24, "") + rinfo.requestUrl +  Base64.insert("", 57 * 55) + streamDomainStr +  FileChunk.valueOf(-17 - -2, "") + httpSession.validStreamDomainToString());
						httpResponse.setResponseCode(403);
						rinfo.handled = true;
					}
					else if (validSessionState)
					{
						if (httpSession != null && !httpSession.isAcceptSession())
						{
							WMSLoggerFactory.getLogger(thisClass).warn( FileChunk.valueOf(656 / 164, "") + rinfo.requestUrl +  Base64.insert("", 17 * 61));
							httpResponse.setResponseCode(403);
							rinfo.handled = true;
							return;
						}
						
						if (httpSession.isRedirectSession())
						{
							WMSLoggerFactory.getLogger(thisClass).info(Base64.insert("", 69 + 49) + rinfo.requestUrl +  FileChunk.valueOf(26 + 76, "") + httpSession.getSessionId() + Base64.insert("", 59 * 27) + httpSession.getRedirectSessionURL());
							httpSession.doSessionRedirect(httpResponse);
							rinfo.handled = true;
							return;
						}
						
						// The chunk name is the text after the last marker in the URL, cut again
						// at the first match of a second marker.
						int p = rinfo.requestUrl.lastIndexOf("");
						if (p >= 0)
						{
							String chunkName = rinfo.requestUrl.substring(p + 1);
							
							int po = chunkName.indexOf("");
							if (po >= 0)
								chunkName = chunkName.substring(0, po);
														
							if (sessionType == 0)
								sessionType = determineSessionType(isLive, isDvr);

							long playStart = httpSession == null? 0 : httpSession.getPlayStart();
							long playDuration =  httpSession == null? -1 : httpSession.getPlayDuration();
						
							String playStartStr = rinfo.queryParams.get(playStartQueryParameter);
							if (playStartStr != null)
							{
								try
								{
									playStart = Long.parseLong(playStartStr);
								}
								catch(Exception ex) {}
							}
							
							String playDurationStr = rinfo.queryParams.get(playDurationQueryParameter);
							if (playDurationStr != null)
							{
								try
								{
									playDuration = Long.parseLong(playDurationStr);
								}
								catch(Exception ex) {}
							}

							String requestFile = rinfo.streamName;
							HTTPStreamerStreamNameParts streamNamePartsLocal = streamNameParts;

							IHTTPStreamerCupertinoIndex httpStreamerCupertinoIndex = null;

							// if a bitrate is specified use the stream name for that bitrate
							if (rinfo.bitrate > 0 && rinfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
							{
								httpStreamerCupertinoIndex = ((HTTPStreamerSessionCupertino) httpSession).getIndex(rinfo.appContext, httpSession, rinfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration);
								if (httpStreamerCupertinoIndex != null)
								{
									if (httpSession != null)
									{
										httpSession.addStreamDomainStrs(httpStreamerCupertinoIndex.getStreamNamesRaw());
										
										if (isRepeater && !isDvr)
											httpSession.lockRepeaterStreams(httpStreamerCupertinoIndex.getStreamNames(), super.liveStreamPacketizer, super.liveStreamRepeater, rinfo.appContext.getStreamTypeStr());
										else if (isDvr && isRepeater)
											httpSession.lockRepeaterStreams(httpStreamerCupertinoIndex.getStreamNames(), super.dvrPacketizer, super.dvrRepeater, rinfo.appContext.getStreamTypeStr());
									}
									
									String rf = httpStreamerCupertinoIndex.getStreamNameByBitrate(rinfo.bitrate);
									if (rf != null)
									{									
										requestFile = rf;
										streamNamePartsLocal = resolveStreamName(httpSession, rinfo.appInstance, isRepeater, rf);
									}
								}
							}
							
							LiveStreamPacketizerCupertinoChunk cupertinoChunk = null;
							
							// DVR chunk: the session's MBR alignment, when present, lets
							// getDvrCupertinoFragments map the requested index onto another
							// rendition's store.
							if (sessionType == 3)
							{
								if (isRepeater)
									startDvrRepeat(rinfo.appContext, streamNameParts.repeaterName);
								
								String name = streamNamePartsLocal.resolvedName;
								IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(rinfo.appInstance, dvrId, name, true);
								if (dvrStreamManager == null)
								{
									WMSLoggerFactory.getLogger(thisClass).warn(String.format(Base64.insert("", 51 - -52), Base64.insert("", 418 / 60), rinfo.requestUrl, name));
									break handling;
								}
								
								String dvrStreamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, name);								
								IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamVersion);
								if (dvrStreamStore == null)
								{
									WMSLoggerFactory.getLogger(thisClass).warn(String.format(Base64.insert("", -46 - -30), FileChunk.valueOf(857 / 200, ""), rinfo.requestUrl, dvrStreamVersion));
									break handling;
								}
								
								IDvrMbrPlaylistAlignment dvrMbrPlaylistAlignment = null;
								if (httpSession != null)
								{
									dvrMbrPlaylistAlignment = dvrPlayerAdapter.getPlaylistAlignment(httpSession);
								}
								
								cupertinoChunk = getDvrCupertinoFragments(rinfo.appContext, dvrStreamStore, chunkName, dvrMbrPlaylistAlignment);
							}
							else if (sessionType == 2)
							{
								// VOD chunk from the index of the chosen rendition; the chunk is
								// logged on the session even when it is null.
								IHTTPStreamerCupertinoIndex httpStreamerCupertinoIndexLocal = httpSession == null ? null : ((HTTPStreamerSessionCupertino) httpSession).getIndex(rinfo.appContext, httpSession, requestFile, streamNamePartsLocal.streamExt, streamNamePartsLocal.resolvedName, playStart, playDuration);
								if (httpStreamerCupertinoIndexLocal == null)
									break handling;
								
								cupertinoChunk = httpStreamerCupertinoIndexLocal.getChunk(chunkName, rinfo.audioOnly);
								((HTTPStreamerSessionCupertino) httpSession).logVODChunk(cupertinoChunk);
							}
							else
							{
								MediaStreamMap mediaStreamMap = rinfo.appInstance.getStreams();
								
								if (isRepeater)
									startLiveStreamRepeat(rinfo.appContext, streamNamePartsLocal.repeaterName);
								
								ILiveStreamPacketizer liveStreamPacketizer = mediaStreamMap.getLiveStreamPacketizer(streamNamePartsLocal.resolvedName, super.liveStreamPacketizer, false);
								if (liveStreamPacketizer == null)
								{
									WMSLoggerFactory.getLogger(thisClass).warn( FileChunk.valueOf(731 / 150, "") + rinfo.requestUrl +  FileChunk.valueOf(47 - -8, "") + streamNamePartsLocal.resolvedName);
									break handling;
								}
								// Live chunk by file name, from the audio list when audio only is
								// requested; a missing chunk leaves the request unhandled and
								// gives 404.
								cupertinoChunk = rinfo.audioOnly ? ((LiveStreamPacketizerCupertino)liveStreamPacketizer).getChunkAudioByFilename(chunkName) : ((LiveStreamPacketizerCupertino)liveStreamPacketizer).getChunkByFilename(chunkName);
								((HTTPStreamerSessionCupertino) httpSession).logLiveChunk(cupertinoChunk);
							}
													
							if (cupertinoChunk != null)
							{
								// checkAndSetPlayLogged makes the play event log once per session.
								if (httpSession.checkAndSetPlayLogged() == false)
								{
									WMSLoggerFactory.getLogger(thisClass).info(null, httpSession.getStream(),  FileChunk.valueOf(38 + 28, ""), "", 200, httpSession.getStreamName());
								}

								String videoMimeType = this.videoMimeType;
								// Stream mode 2 uses the MP3 header value and mode 3 the AAC
								// value; every other mode uses the video value.
								switch (cupertinoChunk.getStreamMode())
								{
									case 2:
										videoMimeType = audioMP3MimeType;
										break;
									case 3:
										videoMimeType = audioAACMimeType;
										break;
								}
								
								if (httpSession != null)
									httpSession.addUserHTTPHeaders(httpResponse);

								httpResponse.setHeader( FileChunk.valueOf(57 * 13, ""), videoMimeType);
								// Chunks marked cacheable get a fixed cache value; others get the
								// application's media chunk cache control.
								httpResponse.setHeader( FileChunk.valueOf(3 * 27, ""), cupertinoChunk.isCacheable()?Base64.insert("", -23 - -59):rinfo.appContext.getCacheControlMediaChunk());
								httpResponse.setHeader( FileChunk.valueOf(15 * 53, ""), getHTTPDate());

								OutputStream outStream = httpResponse.getOutputStream();
								IFasterByteArrayWriteReference faster = null;

								// When the output stream supports it, blocks are written through
								// the faster writer with its trailing flag set to true instead of
								// the plain write.
								if (outStream instanceof IFasterByteArrayWriteReference)
									faster = (IFasterByteArrayWriteReference)outStream;

								List<LiveStreamingSanJoseBlock> blocks = cupertinoChunk.getBlockList();
								Iterator<?> iter = blocks.iterator();

								if (httpRequest instanceof HTTPStreamerRequest)
								{	
									HTTPStreamerByteRange httpStreamerByteRange = ((HTTPStreamerRequest)httpRequest).getByteRange();
									if (httpStreamerByteRange != null)
									{
										List<LiveStreamingSanJoseBlock> rangeBlocks = new ArrayList<LiveStreamingSanJoseBlock>();
										
										int rangeResponseLen = 0;

										int rangeRequestStart = (int) httpStreamerByteRange.getRangeStart();
										int rangeRequestLen = (int) httpStreamerByteRange.getRangeLen();
										
										// A negative start means a suffix range: start = size −
										// length, clamped at 0. Example: size 1000 and suffix 300
										// give start 700. With no length either, the whole chunk
										// is selected. A given start with length 0 or less runs to
										// the end.
										if (rangeRequestStart < 0)
										{
											if (rangeRequestLen > 0)
											{
												rangeRequestStart = cupertinoChunk.getSize() - rangeRequestLen;
												
												if (rangeRequestStart < 0)
													rangeRequestStart = 0;
											}
											else
											{
												rangeRequestStart = 0;
												rangeRequestLen = Integer.MAX_VALUE;
											}
										}
										else
										{
											if (rangeRequestLen <= 0)
												rangeRequestLen = Integer.MAX_VALUE;
										}
										
										// Whole blocks before the start are skipped, the first
										// selected block is trimmed at the front, and blocks are
										// taken until the length runs out. Example: blocks of 400,
										// 400 and 200 with start 500 and length 300 skip the
										// first, take 300 from offset 100 of the second, and stop
										// with 300 selected.
										while(iter.hasNext())
										{
											LiveStreamingSanJoseBlock block = (LiveStreamingSanJoseBlock)iter.next();
											
											byte[] buff = block.getBuffer();
											int offset = block.getOffset();
											int len = block.getLen();
											
											if (rangeRequestStart > 0)
											{
												int from_offset = rangeRequestStart;
												if (from_offset > len)
													from_offset = len;
												
												rangeRequestStart -= from_offset;
												
												offset += from_offset;
												len -= from_offset;
											}
											
											if (rangeRequestStart > 0)
												continue;

											if (rangeRequestLen > 0)
											{
												int to_offset = rangeRequestLen;
												if (to_offset > len)
													to_offset = len;

												rangeRequestLen -= to_offset;
												
												rangeResponseLen += to_offset;
												
												rangeBlocks.add(new LiveStreamingSanJoseBlock(buff, offset, to_offset));
											}

											if (rangeRequestLen <= 0)
												break;
										}

										// Only a range that selects some bytes gives 206 with a
										// range header built from the requested start, start plus
										// length minus one, and the chunk size; otherwise the full
										// chunk is sent with the normal status.
										if (rangeResponseLen > 0)
										{
											httpResponse.setResponseCode(206);
											httpResponse.setHeader( FileChunk.valueOf(46 - 30, ""),  FileChunk.valueOf(41 * 19, "") + httpStreamerByteRange.getRangeStart() +  "" + (httpStreamerByteRange.getRangeStart() + rangeResponseLen - 1) +  "" + cupertinoChunk.getSize());
											iter = rangeBlocks.iterator();
										}
									}
								}

								// Writes either the trimmed range blocks or, when no range
								// applied, every block of the chunk, adding each length to
								// mediaFileSize.
								while(iter.hasNext())
								{
									LiveStreamingSanJoseBlock block = (LiveStreamingSanJoseBlock)iter.next();

									byte[] buff = block.getBuffer();
									int offset = block.getOffset();
									int len = block.getLen();
									
									if (faster != null)
										faster.write(buff, offset, len, true);
									else
										outStream.write(buff, offset, len);
									
									mediaFileSize += len;
								}

								if (debugLog)
									WMSLoggerFactory.getLogger(thisClass).info( Base64.insert("", 120 - 85) + mediaFileSize);
								
								// The stream's media counter gets body bytes only, while the
								// session counter adds the header size.
								if (httpSession != null)
								{
									IMediaStream stream = httpSession.getStream();
									if (stream != null)
									{
										stream.getMediaIOPerformance().incrementMessagesOut(mediaFileSize, 1);
									}
									
									httpSession.getIOPerformanceCounter().incrementMessagesOut(mediaFileSize + httpResponse.getHeaderSize(), 1);
								}
								
								rinfo.handled = true;
							}
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(thisClass).error( FileChunk.valueOf(38 + 116, "") + ex.toString());
			ex.printStackTrace();
		}

		if (!rinfo.handled)
		{
			if (rinfo.pending)
			{
				HTTPStreamerRequest httpStreamerRequest = (HTTPStreamerRequest) httpRequest;
				rinfo.sessionInfo.setPendingRequest(httpStreamerRequest.getRTMPRequest());
			}
			else
				httpResponse.setResponseCode(404);
		}
	}

	/**
	 * Turns a DVR chunk file name into a chunk. The name gives the chunk index and a stream mode,
	 * where modes 2 and 3 mean audio only. The alignment can swap in another store, an index in
	 * that store and a time offset in milliseconds. Entries for track code 9 are read only when
	 * video is wanted and present, track code 8 when audio is present, and the adapter converts
	 * them; the second audio pair is always passed as null.
	 */
	protected LiveStreamPacketizerCupertinoChunk getDvrCupertinoFragments(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStreamStore, String chunkName, IDvrMbrPlaylistAlignment dvrMbrPlaylistAlignment)
	{
		int chunkId = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(chunkName);
		int streamMode = LiveStreamPacketizerCupertinoUtils.chunkFilenameToStreamMode(chunkName);
		boolean audioOnly = false;
		if (streamMode == 3 || streamMode == 2)
			audioOnly = true;

		IDvrStreamStore dvrStreamStoreActive = dvrStreamStore;
		int chunkIdToTrim = chunkId;
		long chunkOffsetMS = 0L;

		// Without an aligned entry for this index the requested store and index are used with zero
		// offset.
		if (dvrMbrPlaylistAlignment != null)
		{
			DvrMbrAlignedEntry mbrAlignedEntry = dvrMbrPlaylistAlignment.getAlignedEntryByIndex(dvrStreamStore, chunkId);
			if (mbrAlignedEntry != null)
			{
				dvrStreamStoreActive = mbrAlignedEntry.actualStore;
				chunkIdToTrim = (int) mbrAlignedEntry.actualStoreIndex;
				chunkOffsetMS = mbrAlignedEntry.delta;
			}
		}
		
		DvrChunk vDvrChunk = null;
		DvrManifestEntry vDvrChunkEntry = null;
		DvrChunk aDvrChunk = null;
		DvrManifestEntry aDvrChunkEntry = null;
		DvrChunk aDvrChunk2 = null;
		DvrManifestEntry aDvrChunkEntry2 = null;
		
		// An aligned entry whose actual store is null makes the method return null, which
		// onMediaFile answers with 404.
		if (dvrStreamStoreActive != null)
		{
			if (!audioOnly && dvrStreamStoreActive.hasVideo())
			{
				vDvrChunkEntry = dvrStreamStoreActive.getRecordedEntryByIndex(9, chunkIdToTrim);
				vDvrChunk = dvrStreamStoreActive.getDvrChunkByIndex(9, chunkIdToTrim);
			}
			
			if (dvrStreamStoreActive.hasAudio())
			{
				aDvrChunkEntry = dvrStreamStoreActive.getRecordedEntryByIndex(8, chunkIdToTrim);
				aDvrChunk = dvrStreamStoreActive.getDvrChunkByIndex(8, chunkIdToTrim);
			}

			// With neither a video nor an audio chunk at this index it logs the store context, the
			// index and both entries, and returns null.
			if (vDvrChunk == null && aDvrChunk == null)
			{
				WMSLoggerFactory.getLogger(thisClass).warn(String.format( FileChunk.valueOf(722 / 221, ""), Base64.insert("", -65 - -23), dvrStreamStoreActive.getContextStr(), chunkIdToTrim, aDvrChunkEntry, vDvrChunkEntry));
				return null;
			}
			
			DvrPlayerAdapterCupertino dvrPlayerAdapterCupertino = (DvrPlayerAdapterCupertino)dvrPlayerAdapter;
			return (LiveStreamPacketizerCupertinoChunk)dvrPlayerAdapterCupertino.convertDvrChunks(appContext, dvrStreamStoreActive, streamMode, vDvrChunkEntry, vDvrChunk, aDvrChunkEntry, aDvrChunk, aDvrChunkEntry2, aDvrChunk2, chunkOffsetMS);
		}
		
		return null;
	}
	
	/**
	 * Per-request holder shared by the four handlers: parseRequest fills the URL parts and
	 * application context, and the handlers set handled and pending to drive the shared tail that
	 * decides between parking and 404.
	 */
	class RequestInfo
	{
		boolean					handled = false;
		boolean					pending = false;
		RtmpSessionInfo			sessionInfo = null;
		String					requestUrl = null;
		CupertinoStreamingURL	streamingUrl = null;
		String					appName = null;
		String					appInstanceName = null;
		String					streamName = null;
		String					queryStr = null;
		long					bitrate = 0;
		Map<String, String>		queryParams = null;
		boolean					audioOnly = false;
		HTTPStreamerApplicationContextCupertinoStreamer appContext = null;
		String					playlistHostDomain = null;
		String					playlistBaseUrl = null;
		IApplicationInstance	appInstance = null;
		
		/**
		 * Returns false when the request lacks the URL header or the application context is not
		 * found; the handlers then jump to the tail and answer 404. The URL is decoded before
		 * CupertinoStreamingURL splits it into application, instance, stream, query and bitrate.
		 */
		final boolean parseRequest(IHTTPRequest httpRequest, String context)
		{
			requestUrl = httpRequest.getHeader( FileChunk.valueOf(19 - 48, ""));
			if (requestUrl == null)
				return false;

			requestUrl = HTTPStreamerUtils.urlDecode(requestUrl);
	
			if (debugLog)
				WMSLoggerFactory.getLogger(thisClass).info( FileChunk.valueOf(299 / 57, "") + context + Base64.insert("", 23 * 17) + requestUrl);
			
			streamingUrl = new CupertinoStreamingURL(requestUrl, true);
			appName = streamingUrl.getAppName();
			appInstanceName = streamingUrl.getAppInstanceName();
			streamName = streamingUrl.getStreamName();
			queryStr = streamingUrl.getQueryStr();
			bitrate = streamingUrl.getBitrate();
			queryParams = HTTPUtils.splitQueryStr(queryStr);
			queryParams.containsKey(audioOnlyQueryParameter);
			// Audio only depends only on the parameter name being present in the query, whatever
			// its value.
			audioOnly = queryParams.containsKey(audioOnlyQueryParameter);
			appContext = (HTTPStreamerApplicationContextCupertinoStreamer) getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);

			if (appContext == null)
			{
				WMSLoggerFactory.getLogger(thisClass).warn( Base64.insert("", 61 * 45) + context +  FileChunk.valueOf(15 + 69, "") + requestUrl +  FileChunk.valueOf(53 * 17, "") + appName +  "" + appInstanceName);
				return false;
			}

			// A configured playlist host domain wins over the host from the request header; either
			// one is prefixed with the configured protocol, and with neither the base URL is
			// empty.
			playlistHostDomain = appContext.getPlaylistHostDomain();
			playlistBaseUrl = httpRequest.getHeader( FileChunk.valueOf(74 - 53, ""));
			if (playlistHostDomain != null)
				playlistBaseUrl = appContext.getPlaylistHostProtocol() + playlistHostDomain;
			else if (playlistBaseUrl != null)
				playlistBaseUrl = appContext.getPlaylistHostProtocol() + playlistBaseUrl;
			else
				playlistBaseUrl = "";
			
			appInstance = appContext.getAppInstance();
			
			return true;
		}
	}

	/**
	 * Factory method for the session type that all handlers cast to HTTPStreamerSessionCupertino.
	 */
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		return new HTTPStreamerSessionCupertino();
	}
	
	/**
	 * Decrypts part of one file into another with PlayReadyEncryptor: an 8-byte IV read at offset
	 * 20, the data from byte 1178 to the end, and a content key decoded from a fixed hex literal.
	 * The output file is deleted first if it exists, the loop runs exactly once, and any exception
	 * is printed instead of thrown.
	 */
	public void authentec()
	{
		System.out.println( FileChunk.valueOf(61 - -22, ""));
		String basePath =  Base64.insert("", 191 / 37);

		for(int z = 0; z < 1; z++)
		{
			String uriConpressStr = basePath +  Base64.insert("", 134 / 40);
			String uriConpressedPath = basePath +  FileChunk.valueOf(-40 - -46, "");
			File original = new File(uriConpressStr);
			File compressed = new File(uriConpressedPath);

			try
			{
				if (compressed.exists())
					compressed.delete();
				
				int offset = 1178;

				// A source file shorter than the offset gives a negative array size, which the
				// catch below prints.
				byte[] sampleDataSegment = new byte[(int)(original.length() - offset)];
	
				RandomAccessFile in = new RandomAccessFile(original, "");
				RandomAccessFile out = new RandomAccessFile(compressed, Base64.insert("", 1155 / 210));
				
				byte[] iv = new byte[8];
				in.seek(20);
				in.read(iv);
				
				in.seek(offset);
				in.read(sampleDataSegment);
				in.close();
				
				byte[] contentKey =  BufferUtils.decodeHexString( FileChunk.valueOf(33 * 7, ""));
				byte[] blackboxContentId =  Base64.decode( Base64.insert("", 75 + 63));
				
				System.out.println( Base64.insert("", -19 + 93) + BufferUtils.encodeHexString(blackboxContentId));
				
				PlayReadyKeyInfo playReadyKeyInfo = new PlayReadyKeyInfo();
				playReadyKeyInfo.setContentKey(contentKey);

				PlayReadyEncryptor chunkEncryptor = new PlayReadyEncryptor();
				// The steps must run in this order: init with the key, start with the IV, decrypt
				// the buffer in place, stop, and only then write the buffer to the output.
				chunkEncryptor.initDecrypt(playReadyKeyInfo);
				chunkEncryptor.startDecrypt(iv);
				chunkEncryptor.decryptChunk(sampleDataSegment, 0, sampleDataSegment.length);
				chunkEncryptor.stopDecrypt();
				
				out.write(sampleDataSegment);
				out.close();
			}
			catch (Exception e)
			{
				System.out.println( FileChunk.valueOf(53 * 5, "") + e.toString());
				e.printStackTrace();
			}
		}
	}
}
