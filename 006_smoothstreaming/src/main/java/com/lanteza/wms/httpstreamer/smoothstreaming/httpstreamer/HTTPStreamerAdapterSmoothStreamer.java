/*
 * Serves Smooth Streaming over HTTP requests that arrive as RTMP-layer messages. service receives
 * every message and does idle and pending-request housekeeping; other messages go to serviceMsg,
 * which routes on the path suffix to the manifest, media fragment, data fragment, client access
 * policy and publish handlers. The manifest and fragment handlers share one shape: parse the URL,
 * find the application context, get or create an HTTP session, resolve the stream name and
 * validate the session, then build output from a VOD index, a DVR store or a live packetizer. When
 * content is not ready yet, a handler parks the raw request on the connection's RtmpSessionInfo
 * instead of answering; service retries it on later ticks and answers 404 once requestTimeout has
 * passed.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateHTTPProvider;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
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
import com.lanteza.wms.httpstreamer.smoothstreaming.dvr.DvrPlayerAdapterSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.IHTTPStreamerSmoothStreamerIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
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

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

/**
 * Acts as its own IHTTPSessionFactory: the handlers pass this to getOrCreateSession, and
 * createHTTPSessionInstance supplies HTTPStreamerSessionSmoothStreamer objects, which the handlers
 * later cast back to reach the index and the live playlist.
 */
public class HTTPStreamerAdapterSmoothStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	private static final Class<HTTPStreamerAdapterSmoothStreamer> logClass = HTTPStreamerAdapterSmoothStreamer.class;
	
	/**
	 * When true, the handlers print URLs, manifests and sent byte counts; it is static, so it
	 * affects every adapter instance.
	 */
	public static boolean doDebug = false;
	
	/**
	 * Milliseconds a cached client access policy is served before the file is read again; see
	 * onClientAccessPolicy.
	 */
	public static final int CLIENTACCESSPOLICY_READ_FREQUENCY = 5000;
	/**
	 * Path of the policy file; it may contain variables that getClientAccessPolicyFile expands
	 * once against the vhost.
	 */
	protected String clientAccessPolicyPath = FileChunk.valueOf(-14 - -24, "");
	/**
	 * Set once expansion has run, so the path is expanded at most one time per adapter.
	 */
	protected boolean clientAccessPolicyResolved = false;
	/**
	 * Time of the last read attempt on an existing policy file; -1 until the first one.
	 */
	protected long lastClientAccessPolicyRead = -1;

	/**
	 * Cached file contents; null means nothing has been read, and the policy request then answers
	 * 404.
	 */
	protected String clientAccessPolicyStr = null;

	/**
	 * Milliseconds a parked request may stay pending before service gives up with a 404, measured
	 * from the request's create time.
	 */
	protected int requestTimeout = 12000;   
	/**
	 * Idle milliseconds after which service closes a connection flagged close-on-idle.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Idle milliseconds after which service closes other connections, and also how long the count
	 * of queued outgoing bytes may stay unchanged before service closes the connection.
	 */
	protected int tcpKeepAliveTimeout = 5000;

	/**
	 * Per client session id, the fragment requests seen but not yet answered; while null, the
	 * fragment handlers skip all debug tracking.
	 */
	private Map<String, DebugSession> debugSessions = null;
	/**
	 * Thread that prints debugSessions once a second.
	 */
	private DebugThread debugThread = null;

	/**
	 * Name of the query parameter read for a play start offset; onManifest removes it from the
	 * query before echoing the query into manifest URLs and substitutes the name for a manifest
	 * placeholder.
	 */
	protected String playStartQueryParameter = FileChunk.valueOf(653 / 142, "");
	/**
	 * Same as playStartQueryParameter, for the play duration.
	 */
	protected String playDurationQueryParameter = FileChunk.valueOf(54 - -57, "");

	
	public HTTPStreamerAdapterSmoothStreamer()
	{
		if (debugSessions != null)
		{
			debugThread.start();
		}
	}

	/**
	 * super.init runs before the property reads below. Each getProperty call is given the field's
	 * current value as its default, so a missing property leaves the default above in place.
	 */
	@Override
	public void init()
	{
		super.init();
		
		setSessionProtocol(0);
		// The handlers later cast dvrPlayerAdapter to DvrPlayerAdapterSmoothStreaming, so it must
		// be of this type.
		super.dvrPlayerAdapter = new DvrPlayerAdapterSmoothStreaming();
		
		clientAccessPolicyPath =  super.properties.getPropertyStr(FileChunk.valueOf(1155 / 186, ""), clientAccessPolicyPath);
		requestTimeout = getProperties().getPropertyInt(Base64.insert("", 19 * 43), requestTimeout);
		tcpTimeToLive = getProperties().getPropertyInt(Base64.insert("", 10 - -29), tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(Base64.insert("", 50 - 48), tcpKeepAliveTimeout);

		// The play start and duration parameter names can be changed by configuration; the
		// manifest placeholders then carry the new names.
		playStartQueryParameter = getProperties().getPropertyStr(FileChunk.valueOf(4 - -12, ""), playStartQueryParameter);
		playDurationQueryParameter = getProperties().getPropertyStr(Base64.insert("", -27 - 33), playDurationQueryParameter);
	}

	/**
	 * Cuts the URI at the position indexOf reports, when it reports one, and lets the base class
	 * decide on the shortened path; with doDebug set, the outcome is logged.
	 */
	@Override
	public boolean canHandle(String uri)
	{
		int posExt = uri.indexOf("");
		if(posExt >= 0)
			uri = uri.substring(0, posExt);
		
		boolean canHandle = super.canHandle(uri);
		
		if(doDebug)
			WMSLoggerFactory.getLogger(logClass).info(FileChunk.valueOf(17 * 23, "")+uri+FileChunk.valueOf(119 + 112, "")+canHandle);
		
		return canHandle;
	}

	/**
	 * Prints one line per outstanding fragment request, grouped by client session id. It holds the
	 * lock on debugSessions so the fragment handlers cannot add or remove entries while it
	 * iterates. DebugThread calls it once a second.
	 */
	public void dumpDebugRequests()
	{
		StringBuffer buff = new StringBuffer();
		buff.append(FileChunk.valueOf(-51 - 41, ""));
		synchronized(debugSessions)
		{
			for(String sessionId :debugSessions.keySet())
			{
				DebugSession session = debugSessions.get(sessionId);
				if(session == null)
					continue;
				for(String id : session.requests.keySet())
				{
					DebugRequest request = session.requests.get(id);
					buff.append(FileChunk.valueOf(712 / 135, "") + sessionId + ""+ id + "" + request.fragmentType + "\n");
				}
			}
		}
		
		if(buff.length() >0)
			System.out.println(buff.toString());
	}

	/**
	 * Entry point for each message on a connection. A message of type 3 is not a client request:
	 * it either retries the request parked on the connection or, when none is parked, checks the
	 * idle and stalled-write timeouts and keeps the connection's HTTP sessions alive. Other types
	 * go straight to serviceMsg. tc is read once, so all timing in the call uses the same instant.
	 */
	public void service(IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{
		long tc = System.currentTimeMillis();

		if(rtmpRequest.getType() == 3)
		{
			// Per-connection state shared with the handlers: the parked request, the close-on-idle
			// flag and the write-progress tracker.
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.valueOf(225 / 33, ""));

			// Taking and clearing before the retry means a handler that still cannot answer parks
			// the request again, which isPendingRequest detects below.
			RtmpRequestMessage pendingRequest = rtmpSessionInfo.getAndClearPendingRequest();
			if(pendingRequest != null)
			{
				serviceMsg(tc, session, pendingRequest, rtmpResponse);

				// Still pending after the retry, so the wait of the original request is checked.
				if(rtmpSessionInfo.isPendingRequest())
				{
					// Example: created at t=1000 with requestTimeout 12000, a retry at t=13500
					// gives diff 12500, so the request is dropped and answered 404; at t=12000
					// diff is 11000 and it stays parked.
					long diff = tc - pendingRequest.getCreateTime();
					if(diff > requestTimeout)
					{
						WMSLoggerFactory.getLogger(logClass).warn(FileChunk.valueOf(-30 - -27, "")+requestTimeout);
						// Clears the re-parked request so it is not retried again.
						pendingRequest = rtmpSessionInfo.getAndClearPendingRequest();
						rtmpResponse.setResponseCode(404);
					}
				}
			}
			else
			{
				// Idle time since the last read or write on the connection.
				long diff = tc-session.getLastIoTime();
				
				boolean sessionClosed = false;
				
				// Bytes still queued for writing; zero or less means the output queue is empty.
				long bytesWritten = session.getScheduledWriteBytes();
				
				if(bytesWritten <= 0)
				{
					// -1 resets the stalled-write tracker, so the next time bytes are queued they
					// start a fresh measurement.
					rtmpSessionInfo.setLastBytesToWriteBytes(-1);
					
					// serviceMsg sets this flag from the header it reads into connectionHeader.
					// Flagged connections close after the shorter tcpTimeToLive, 500 ms by
					// default; others stay open until tcpKeepAliveTimeout, 5000 ms by default.
					if(rtmpSessionInfo.isCloseOnIdle())
					{
						if(diff >= tcpTimeToLive)
						{
							session.close();
						}
					}
					else
					{
						if(diff >= tcpKeepAliveTimeout)
						{
							session.close();
							sessionClosed = true;
						}
					}
				}
				else
				{
					long lastBytesToWriteBytes = rtmpSessionInfo.getLastBytesToWriteBytes();
					long lastBytesToWriteTimecode = rtmpSessionInfo.getLastBytesToWriteTimecode();
					
					// The queue size has changed or tracking has just started, so the count and
					// the time are recorded and the stall clock restarts.
					if(lastBytesToWriteBytes == -1 || lastBytesToWriteBytes != bytesWritten)
					{
						rtmpSessionInfo.setLastBytesToWriteBytes(bytesWritten);
						rtmpSessionInfo.setLastBytesToWriteTimecode(tc);
					}
					else
					{
						// Same count as at the last check, so the client has drained nothing since
						// lastBytesToWriteTimecode. Example: 8000 bytes queued at t=0 and still
						// 8000 at t=6000 give 6000 > 5000, so the connection is closed.
						long diff2 = tc - lastBytesToWriteTimecode;
						if (diff2 > tcpKeepAliveTimeout)
						{
							session.close();
							sessionClosed = true;
						}
					}
				}
				
				// Touching each HTTP session with tc keeps sessions on an open connection from
				// expiring between requests.
				if(!sessionClosed)
				{
					@SuppressWarnings("unchecked")
					Set<IHTTPStreamerSession> sessions = rtmpSessionInfo.getHTTPSession();
					for(IHTTPStreamerSession httpSession : sessions)
					{
						httpSession.touch(tc);
					}
				}
			}
		}
		else
			serviceMsg(tc, session, rtmpRequest, rtmpResponse);
	}

	/**
	 * Routes one request. Chunked bodies go to onPublishChunked with the raw messages; everything
	 * else is wrapped in HTTPStreamerRequest and HTTPStreamerResponse and dispatched on the suffix
	 * of the path. A path that matches no suffix reaches no handler, and nothing is written here.
	 * Exceptions are logged and not rethrown, so service carries on normally.
	 */
	public void serviceMsg(long tc, IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{
		try
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.insert("", 47 * 13));

			if(rtmpRequest.isChunkedMsg())
			{
				onPublishChunked(tc, session, rtmpRequest.getVHost(), rtmpRequest, rtmpResponse);
			}
			else
			{
				String rawPath = rtmpRequest.getPath();
					
				// The path is cut at the indexOf position before suffix matching, as in canHandle.
				int posExt = rawPath.indexOf("");
				if(posExt >= 0)
					rawPath =rawPath.substring(0, posExt);
				
				HTTPStreamerRequest req = new HTTPStreamerRequest(rtmpRequest);
				HTTPStreamerResponse resp = new HTTPStreamerResponse(rtmpResponse);

				IVHost vhost = rtmpRequest.getVHost();
				
				// Read on every non-chunked request, so the latest request decides how service
				// treats the connection when it goes idle.
				String connectionHeader = req.getHeader(FileChunk.valueOf(552 / 121, ""));
				boolean closeOnIdle = false;
				if(connectionHeader != null && connectionHeader.equalsIgnoreCase(FileChunk.valueOf(25 + 43, "")))
					closeOnIdle = true;
				rtmpSessionInfo.setCloseOnIdle(closeOnIdle);
				
				// The suffix tests run in this order and the first match wins.
				if(rawPath.endsWith(Base64.insert("", 25 * 13)))
				{
					onManifest(tc, session, vhost, req, resp);
				}
				else if(rawPath.endsWith(FileChunk.valueOf(64 + 125, "")) || rawPath.endsWith(Base64.insert("", 3 + 50)))
				{
					// Either of two suffixes leads to media fragments.
					onISMVData(tc, session, vhost, req, resp);
				}
				else if(rawPath.endsWith(Base64.insert("", 39 * 23)))
				{
					onISMDData(tc, session, vhost, req, resp);
				}
				else if(rawPath.endsWith(FileChunk.valueOf(25 * 59, "")))
				{
					onClientAccessPolicy(tc, session, vhost, req, resp);
				}
				else if(rawPath.endsWith(FileChunk.valueOf(59 * 23, "")) || rawPath.indexOf(FileChunk.valueOf(-5 + 121, "")) >= 0)
				{
					// Publish is chosen either by suffix or by a marker found anywhere in the
					// path.
					onPublish(tc, session, vhost, req, resp);
				}
			}
			
		}
		catch (Exception e)
		{ 
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.valueOf(33 - -6, "")+e.toString()); 
			e.printStackTrace();
		}
	}
	
	/**
	 * The first time a vhost is known, expands variables in clientAccessPolicyPath with the vhost
	 * name and home path, then reuses the expanded path. While super.vhost is null the raw path is
	 * returned, and expansion is tried again on the next call.
	 */
	public File getClientAccessPolicyFile()
	{
		if (!clientAccessPolicyResolved && super.vhost != null)
		{
			Map<String, String> props = new HashMap<String, String>();
			props.put(Base64.insert("", 12 + 112), super.vhost.getName());
			props.put(Base64.insert("", 15 * 9), super.vhost.getHomePath());
			clientAccessPolicyPath = SystemUtils.expandEnvironmentVariables(clientAccessPolicyPath, props);
			clientAccessPolicyResolved = true;
		}
		
		return new File(clientAccessPolicyPath);
	}
	
	
	/**
	 * Serves the client access policy from an in-memory copy that is refreshed at most every
	 * CLIENTACCESSPOLICY_READ_FREQUENCY ms. A file never read successfully, or one that is empty,
	 * gives 404. Once a copy is cached, it keeps being served even if the file later disappears.
	 */
	public void onClientAccessPolicy(long tc, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		try
		{
			// Example: after a read at tc=1000, a request at tc=5500 (4500 elapsed) uses the
			// cache, and one at tc=6001 (5001 elapsed) reads the file again.
			if(clientAccessPolicyStr == null || tc - lastClientAccessPolicyRead > CLIENTACCESSPOLICY_READ_FREQUENCY)
			{
				File clientAccessPolicyFile = getClientAccessPolicyFile();
				// If the file does not exist, lastClientAccessPolicyRead is not updated, so every
				// later request checks the disk again.
				if(clientAccessPolicyFile.exists())
				{
					BufferedReader br = null;
					try
					{
						String line = null;
						StringBuffer filebuff = new StringBuffer();
					    // Lines are rejoined with a newline, so CRLF line ends become LF and a
					    // final newline is always added.
					    br = new BufferedReader(new FileReader(clientAccessPolicyFile));
					    while ((line = br.readLine()) != null)
					    	filebuff.append(line+"\n");
					    
					    // Assigned only after the whole file has been read; a failure partway
					    // through leaves the previous cached copy in place.
					    clientAccessPolicyStr = filebuff.toString();
					}
					catch(Exception e){}
					finally
					{
						if(br != null)
						{
							try{br.close();}catch(Exception e2){}
						}
					}
					
					// Updated even when the read failed, so a failing file is retried only after
					// the next interval.
					lastClientAccessPolicyRead = tc;
				}
			}
			
			// A null or zero-length policy counts as absent.
			boolean valid = true;
			if(clientAccessPolicyStr == null)
				valid = false;
			else
			{
				if(clientAccessPolicyStr.length() == 0)
					valid = false;
			}
			

			try
			{
				if(valid)
				{

					resp.setHeader(FileChunk.valueOf(45 * 45, ""), "");
					resp.setHeader(FileChunk.valueOf(-22 - 51, ""), "");
					resp.setHeader(Base64.insert("", 186 / 35), "");

					// getBytes encodes with the platform default charset.
					resp.getOutputStream().write(clientAccessPolicyStr.getBytes());
				}
				else
				{
					resp.setResponseCode(404);
				}
			}
			catch(Exception e)
			{ 
				WMSLoggerFactory.getLogger(logClass).error(Base64.insert("", 19 * 43)+e.toString()); 
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.insert("", 45 * 41)+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Returns the given session or, when it is null, a new HTTPStreamerSessionSmoothStreamer
	 * filled from req, so that resolveStreamName always receives a session. This method does not
	 * store the new object anywhere.
	 */
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession session, IHTTPRequest req)
	{
		IHTTPStreamerSession phantomSession = session;
		if (phantomSession == null)
		{
			phantomSession = new HTTPStreamerSessionSmoothStreamer();
			if (req != null)
				phantomSession.extractHTTPRequestInfo(req);
		}
		
		return phantomSession;
	}
	
	/**
	 * Builds and sends the client manifest. The labelled block process lets any step give up with
	 * break process; after the block, a response that was not sent becomes either a parked request
	 * (pendingRequest, retried by service) or a 404. The early returns for 403 and redirect skip
	 * that tail entirely. The first half checks that every stream the manifest needs exists and
	 * has enough content; the second half, after the session checks, assembles the manifest text
	 * for VOD, DVR or live.
	 */
	public void onManifest(long tc, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean responseSent = false;
		boolean pendingRequest = false;

		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.valueOf(33 * 57, ""));
		process:
		{
		try
		{
			// The URL comes from a request header, not from rawPath; without that header nothing
			// runs and the tail answers 404.
			String rawUrl = req.getHeader(FileChunk.valueOf(5 * 25, ""));
			
			if(rawUrl != null)
			{
				String url = HTTPStreamerUtils.urlDecode(rawUrl);
				if(doDebug)
				{
					System.out.println(FileChunk.valueOf(-57 - -34, "")+url);
				}
				
				SmoothStreamingURL ssurl = new SmoothStreamingURL(url, true);
				
				String appName = ssurl.getAppName();
				String appInstanceName = ssurl.getAppInstanceName();
				String streamName = ssurl.getStreamName();
				
				String queryStr = ssurl.getQueryStr();
				
				Map<String, String> queryValues = HTTPUtils.splitQueryStr(queryStr);

				String adapterName = getAdapterName();
				
				// A null context means the application or instance could not be found, and the
				// request ends in 404.
				IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, adapterName, true);				
				if(appContext == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(FileChunk.valueOf(-26 - 29, "")+url+Base64.insert("", 502 / 89)+appName+""+appInstanceName);
					break process;
				}
				
				// Null when the context is of another type; the live branch then keeps the 20000
				// ms default for minStartDurationMS.
				HTTPStreamerApplicationContextSmoothStreamer httpstreamerAppContext = appContext instanceof HTTPStreamerApplicationContextSmoothStreamer ? (HTTPStreamerApplicationContextSmoothStreamer)appContext : null;
				
				IApplicationInstance appInstance = appContext.getAppInstance();
				setThreadContext(appInstance);
				
				String streamTxDomain = getStreamDomainStr(appInstance, streamName);
				
				boolean live = isLive(appInstance);
				boolean repeater = isRepeater(appInstance);
				boolean dvr = isDvr(appInstance, queryValues);
				
				String dvrIdentifier = null;
				Map<String, String> streamVersions = new HashMap<String, String>();
				List<IDvrStreamStore> dvrStreamStores = null;
				DvrPlaylistRequest dvrPlaylistRequest = null;
				IDvrMbrPlaylistAlignment mbrPlaylistAlignment = null;
				
				// Manifest requests pass a null client id to getOrCreateSession; the fragment
				// handlers pass the id parsed from the fragment URL.
				String clientId = null;
				dvrIdentifier = determineDvrId(dvr, repeater);

				boolean streamAccessEnabled = appContext.isHTTPOriginOn();
				
				// License check while HTTP origin mode is on. It runs at most once per 5000 ms
				// across all requests, because the inherited lastHTTPOriginLicenseCheck is updated
				// before checking, and it throws LicensingException when neither expected value is
				// found or any step fails. Example: requests at tc=0 and tc=3000 run it once;
				// tc=5001 runs it again.
				if(streamAccessEnabled)
				{
					if(lastHTTPOriginLicenseCheck < 0 || tc - lastHTTPOriginLicenseCheck > 5000L)
					{
			        	lastHTTPOriginLicenseCheck = tc;
			        	
			        	try
						{
				        	String lm = (String)MediaStreamBase.sinfo.get("");
				        	String verStr = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), lm);
				        	if(verStr.indexOf(Base64.insert("", 31 * 39)+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
				        	{
				        		if(verStr.indexOf(""+((String)MediaStreamBase.sinfo.get(Base64.insert("", 1115 / 182)))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
				        			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
				        	}
			        	}
						catch(Exception e)
			        	{
			        		throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			        	} 
					}
				}

				// Finds an existing session for the request or makes one, with this adapter as the
				// factory; didCreate tells the later steps to initialise the new session and call
				// notifySessionCreate.
				HTTPSessionGetResponse sessionResponse = getOrCreateSession(req, this, appContext, clientId, streamTxDomain, streamAccessEnabled, tc);
				IHTTPStreamerSession httpSession = sessionResponse.httpStreamerSession;
				boolean sessionCreated = sessionResponse.didCreate;
				
				// Resolution uses a fresh throwaway session built from the request, not
				// httpSession.
				HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(
						createPhantomSessionIfNeeded(null, req), appInstance, repeater, streamName);

				// An unresolved name skips the whole body and ends in 404.
				if (streamNameParts.resolvedName != null)
				{
					String resolvedStreamName = streamNameParts.resolvedName;
					ILiveStreamPacketizer liveStreamPacketizer = null;
					// Stays -1 unless the DVR or live branch asks the application for the reader
					// type of the extension.
					int readerContentType = -1;
					SmoothStreamingLivePlaylist livePlaylist = null;
					if(dvr)
					{
						readerContentType = appInstance.getMediaReaderContentType(streamNameParts.streamExt);
						// content type 2: the stream name refers to a playlist of streams
						if(readerContentType == 2)
						{
							// A playlist that cannot be parsed ends in 404.
							livePlaylist = LiveStreamPacketizerSmoothStreamerUtils.parseLivePlaylist(appContext, streamNameParts.resolvedName, streamNameParts.streamExt, createPhantomSessionIfNeeded(null, req));
							if(livePlaylist == null)
							{									
								WMSLoggerFactory.getLogger(logClass).warn(Base64.insert("", -13 - 57)+url);
								break process;
							}
							
							// Set when any bitrate entry is not ready. The loop keeps going, so
							// every entry's repeater is started before the request gives up.
							boolean waitingToStart = false;
							
							List<String> dvrPlaylistStreamNames = livePlaylist.getBitrates();
							Iterator<String> dvrPlaylistStreamNameItr = dvrPlaylistStreamNames.iterator();
							
							// The bitrate keys are converted to numbers for the MBR alignment
							// below.
							List<Long> bitrates = bitratesToLongs(dvrPlaylistStreamNames);

							dvrStreamStores = new ArrayList<IDvrStreamStore>();
							
							IDvrStreamManager streamManager = null;
							while(dvrPlaylistStreamNameItr.hasNext())
							{

								SmoothStreamingLivePlaylistEntry entry = livePlaylist.get(dvrPlaylistStreamNameItr.next());
								
								HTTPStreamerStreamNameParts entryNameParts = resolveStreamName(
										createPhantomSessionIfNeeded(null, req), appInstance, repeater, entry.getStreamName());
								// An unresolvable entry stops the loop; the entries before it are
								// still used.
								if (entryNameParts.resolvedName == null)
									break;
								
								if(repeater)
									startDvrRepeat(appContext, entryNameParts.repeaterName);
								
								resolvedStreamName = entryNameParts.resolvedName;
								
								streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrIdentifier, resolvedStreamName, true);
								// No DVR manager yet: on a repeater the request is parked for
								// retry; otherwise the miss is logged and the request ends in 404.
								if(streamManager == null)
								{
									if(repeater)
										pendingRequest = true;
									else
										WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", -19 + 33), 
												Base64.insert("", -54 - -13), 
												url, 
												resolvedStreamName));
										
									waitingToStart = true;
									continue;
								}

								// streamVersions is filled here and later stored in the session's
								// DvrSessionInfo.
								String streamVersionStr = determineDvrStreamVersion(streamVersions, streamManager, resolvedStreamName);
								IDvrStreamStore streamStore = streamManager.getStreamStore(streamVersionStr);
								if(streamStore == null)
								{
									if(repeater)
										pendingRequest = true;
									else
										WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.valueOf(-28 - 5, ""), 
												FileChunk.valueOf(12 + 5, ""), 
												url, 
												streamVersionStr != null ? streamVersionStr : resolvedStreamName));
										
									waitingToStart = true;
									continue;
								}

								dvrStreamStores.add(streamStore);
							}
														
							// Any missing entry stops processing; pendingRequest decides between
							// parking and 404.
							if(waitingToStart )
								break process;
							
							if(dvrPlaylistRequest == null)
								dvrPlaylistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(appContext, dvrStreamStores, queryValues);
							
							// A playlist that isPlaylistReady rejects parks the request for retry,
							// whether or not this is a repeater.
							if(!dvrPlayerAdapter.isPlaylistReady(dvrStreamStores, dvrPlaylistRequest))
							{
								pendingRequest = true;
								waitingToStart = true;
							}
							
							if(waitingToStart )
								break process;
							
							// The alignment across bitrates is built from the collected stores,
							// and its id is saved with a new session below.
							if(mbrPlaylistAlignment == null)
								mbrPlaylistAlignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(appContext, bitrates, dvrStreamStores);
							
						}
						else
						{
							if(streamNameParts.resolvedName == null)
								break process;

							if(repeater)
								startDvrRepeat(appContext, streamNameParts.repeaterName);
							
							resolvedStreamName = streamNameParts.resolvedName;
							
							// A single DVR stream follows the same rules as each playlist entry
							// above, but stops at the first problem.
							IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrIdentifier, resolvedStreamName, true);
							if(streamManager == null)
							{
								if(repeater)
									pendingRequest = true;
								else
									WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.valueOf(339 / 77, ""), 
											Base64.insert("", 526 / 118), 
											url, 
											resolvedStreamName));
									
								break process;
							}

							String streamVersionStr = determineDvrStreamVersion(streamVersions, streamManager, resolvedStreamName);
							IDvrStreamStore streamStore = streamManager.getStreamStore(streamVersionStr);
							if(streamStore == null)
							{
								if(repeater)
									pendingRequest = true;
								else
									WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", 53 * 63), 
											Base64.insert("", 940 / 204), 
											url, 
											streamVersionStr));
									
								break process;
							}
							
							if(dvrPlaylistRequest == null)
								dvrPlaylistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(appContext, streamStore, queryValues);
							
							if(!dvrPlayerAdapter.isPlaylistReady(streamStore, dvrPlaylistRequest))
							{
								pendingRequest = true;
								break process;
							}
						}
					}
					else if(live)
					{
						
						MediaStreamMap streams = appInstance.getStreams();
						readerContentType = appInstance.getMediaReaderContentType(streamNameParts.streamExt);
						
						// A live stream must have at least this many milliseconds in its playlist
						// before a manifest is served; a Smooth Streaming app context can change
						// the 20000 ms default.
						int minStartDurationMS = 20000;
						if(httpstreamerAppContext != null)
							minStartDurationMS = httpstreamerAppContext.getMinPlaylistStartDuration();
						
						if(readerContentType == 2)
						{
							livePlaylist = LiveStreamPacketizerSmoothStreamerUtils.parseLivePlaylist(appContext, streamNameParts.resolvedName, streamNameParts.streamExt, createPhantomSessionIfNeeded(null, req));
							if(livePlaylist == null)
							{									
								WMSLoggerFactory.getLogger(logClass).warn(FileChunk.valueOf(67 + 23, "")+url);
								break process;
							}
							
							boolean waitingToStart = false;
							
							List<String> liveStreamNames = livePlaylist.getBitrates();
							Iterator<String> liveStreamNameItr = liveStreamNames.iterator();
							// Same pattern as the DVR playlist loop: a missing packetizer parks
							// the request on a repeater and is logged otherwise, and all entries
							// are visited before giving up.
							while(liveStreamNameItr.hasNext())
							{

								SmoothStreamingLivePlaylistEntry entry = livePlaylist.get(liveStreamNameItr.next());
								
								HTTPStreamerStreamNameParts entryNameParts = resolveStreamName(
										createPhantomSessionIfNeeded(null, req), appInstance, repeater, entry.getStreamName());
								if (entryNameParts.resolvedName == null)
									break;
								
								if(repeater)
									startLiveStreamRepeat(appContext, entryNameParts.repeaterName);
								
								resolvedStreamName = entryNameParts.resolvedName;
								
								liveStreamPacketizer = streams.getLiveStreamPacketizer(resolvedStreamName, super.liveStreamPacketizer, false);
						        if (liveStreamPacketizer == null) 
						        {
									if(repeater)
										pendingRequest = true;
									else
										WMSLoggerFactory.getLogger(logClass).warn(
												FileChunk.valueOf(-5 - 37, "")+ resolvedStreamName + Base64.insert("", 873 / 177)+super.liveStreamPacketizer);
								
									waitingToStart = true;
									continue;
						        }
						        
						        LiveStreamPacketizerSmoothStreaming lsp = (LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer;
						        // Too little content parks the request whether or not this is a
						        // repeater.
						        if(!lsp.testPlaylistDuration(minStartDurationMS))
						        {
									waitingToStart = true;
									pendingRequest = true;
						        }
							}
																					
							if(waitingToStart )
								break process;
							
						}
						else
						{
							if(streamNameParts.resolvedName == null)
								break process;

							if(repeater)
								startLiveStreamRepeat(appContext, streamNameParts.repeaterName);

							liveStreamPacketizer = streams.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
					        if (liveStreamPacketizer == null) 
					        {
								if(repeater)
									pendingRequest = true;
								else
									WMSLoggerFactory.getLogger(logClass).warn(
											Base64.insert("", -41 - 3)+ url + FileChunk.valueOf(433 / 101, "")+super.liveStreamPacketizer);
							
								break process;
					        }
					        
					        LiveStreamPacketizerSmoothStreaming lsp = (LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer;
					        if(!lsp.testPlaylistDuration(minStartDurationMS))
					        {
					        	pendingRequest = true;
					        	break process;
					        }
						}
					}
					
					// A new session is given the stream it was created for and, for DVR, the
					// identifier, chosen versions, playlist request and alignment id gathered
					// above.
					if(sessionCreated)
					{
						httpSession.setStreamExt(streamNameParts.streamExt);
						httpSession.setStreamName(streamNameParts.resolvedName);
						if(dvr) 
						{
							String mbrPlaylistAlignmentId = null;
							if(mbrPlaylistAlignment != null)
								mbrPlaylistAlignmentId = mbrPlaylistAlignment.getId();
							httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrIdentifier, streamVersions, dvrPlaylistRequest, mbrPlaylistAlignmentId));
						}
					}

					if(httpSession == null)
					{
						WMSLoggerFactory.getLogger(logClass).warn(Base64.insert("", 320 / 55)+url+FileChunk.valueOf(116 + 42, "")+appName+""+appInstanceName);
						break process;
					}
					
					boolean isValid = false;
					boolean isSessionValid = false;
					if(httpSession != null)
					{
						// Validation yields two flags: isValidated false is logged and answered
						// 403, and isActive false is answered 403 without a log line. The session
						// is registered on the connection either way, so service keeps touching
						// it.
						HTTPStreamerSessionValid httpStreamerSessionValid = markSessionValid(
								appInstance,
								streamNameParts.resolvedName,
								streamNameParts.streamExt,
								queryStr,
								FileChunk.valueOf(1462 / 238, ""),
								httpSession,
								req.getRemoteAddr(),
								tc,
								dvr,
								live);
						isValid = httpStreamerSessionValid.isValidated;
						isSessionValid = httpStreamerSessionValid.isActive;

						rtmpSessionInfo.addHTTPSession(httpSession);
					}
					
					if(!isValid)
					{
						WMSLoggerFactory.getLogger(logClass).warn(FileChunk.valueOf(832 / 124, "")+url+FileChunk.valueOf(422 / 87, ""));
						resp.setResponseCode(403);
						responseSent = true;
						return;
					}
					
					if(!isSessionValid)
					{
						resp.setResponseCode(403);
						responseSent = true;
						return;
					}
					
					// notifySessionCreate runs only after both validation flags have passed.
					if (sessionCreated)
						notifySessionCreate(httpSession, appInstance);
					
					// Acceptance, then redirect, then stream domain protection are checked in this
					// order; each one ends the request without reaching the 404 tail.
					if (!httpSession.isAcceptSession())
					{
						resp.setResponseCode(403);
						responseSent = true;
						return;
					}
					
					if (httpSession.isRedirectSession())
					{
						WMSLoggerFactory.getLogger(logClass).info(Base64.insert("", 41 * 53)+url+FileChunk.valueOf(465 / 116, "")+httpSession.getSessionId()+FileChunk.valueOf(760 / 117, "") + httpSession.getRedirectSessionURL());
						httpSession.doSessionRedirect(resp);
						responseSent = true;
						return;					
					}

					// Refused only when the session does not hold the stream domain and protection
					// is active; the manifests below add their stream names to the session with
					// addStreamDomainStrs.
					if (!httpSession.isValidStreamDomainStr(streamTxDomain) && appContext.isStreamDomainProtectionActive())
					{
						resp.setResponseCode(403);
						responseSent = true;
						return;
					}
					
					httpSession.touch(tc);
					
					// onISMVData reads this playlist back from the session and ends in 404 without
					// it, so a playlist manifest has to be fetched before its fragments.
					if(readerContentType == 2)
						( (HTTPStreamerSessionSmoothStreamer)httpSession).setLivePlaylist(livePlaylist);

					if(isSessionValid)
					{
						// Session defaults are start 0 and duration -1; query values that parse as
						// long override them, and unparsable values are ignored.
						long playStart = httpSession == null ? 0 : httpSession.getPlayStart();
						long playDuration = httpSession == null ? -1 : httpSession.getPlayDuration();
						
						// remove rather than get, so the play parameters are not copied into
						// userQueryString; onISMVData uses get because it does not rebuild the
						// query.
						String strPlayStart = queryValues.remove(playStartQueryParameter);
						if(strPlayStart != null)
						{
							try
							{
								playStart = Long.parseLong(strPlayStart);
							}
							catch(Exception e){}
						}
	
						String strPlayDuration = queryValues.remove(playDurationQueryParameter);
						if(strPlayDuration != null)
						{
							try
							{
								playDuration = Long.parseLong(strPlayDuration);
							}
							catch(Exception e){}
						}
	
						String userQueryString = HTTPUtils.assembleQueryStr(queryValues);
	
						// The session's own query string is appended after the user's parameters.
						String sessionQueryStr = httpSession.getUserQueryStr();
						if(sessionQueryStr != null)
						{
							if(userQueryString.length() > 0)
								userQueryString += "";
							
							userQueryString += sessionQueryStr;
						}
	
						boolean replaceTokens = true;
						
						String manifest = "";
						
						// VOD: the session's index builds the manifest for the play window, and
						// its stream names become valid domains for the session.
						if (!live && !dvr) 
						{ 
							IHTTPStreamerSmoothStreamerIndex index = ((HTTPStreamerSessionSmoothStreamer)httpSession).getIndex(httpSession, appContext, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration);
							if(index == null)
								break process;
							
							httpSession.addStreamDomainStrs(index.getStreamNames());
							
							manifest = index.getPlaylistStr();
						}
						else if(dvr)
						{
						    // A single DVR stream fetches the store again with the session's
						    // version and asks the DVR adapter for an absolute playlist; empty
						    // bytes end in 404.
						    if (readerContentType != 2)
						    {
								resolvedStreamName = streamNameParts.resolvedName;
								
								IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrIdentifier, resolvedStreamName, true);
								if(streamManager == null)
								{
									break process;
								}
								
								String streamVersionStr = getOrDetermineDvrStreamVersion(streamManager, httpSession, resolvedStreamName);
								IDvrStreamStore streamStore = streamManager.getStreamStore(streamVersionStr);
								if(streamStore == null)
								{
									break process;
								}
								
								if(dvrPlaylistRequest == null)
									dvrPlaylistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(appContext, streamStore, queryValues);

								byte [] manifestBytes = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getAbsolutePlaylist(appContext, streamStore, dvrPlaylistRequest);
								
								if(ArrayUtils.isEmpty(manifestBytes))
									break process;
								
								manifest = new String(manifestBytes);
						    }
						    else
						    {
						    	if(livePlaylist != null)
						    	{
								    // Uses the DvrSessionInfo held by the session; for a session
								    // created by this request it holds the playlist request
								    // computed above.
								    DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
								    DvrPlaylistRequest playlistRequest = dvrSessionInfo.getPlaylistRequest();
								    // Recomputed for each store before its calcBitrate call; when
								    // a conversion returns null, the previous store's offset is
								    // kept.
								    long timeScaledOffset = 0;
								    
									Map<String, String> bitrateMap = new HashMap<String, String>();
									// Cleared when a label collides, which leaves the playlist's
									// own bitrate keys untouched.
									boolean remapBitrates = true;
									boolean smoothStreamingUseSMILBitrates = ((HTTPStreamerApplicationContextSmoothStreamer)appContext).isSmoothStreamingUseSMILBitrates();
									
									List<String> dvrPlaylistStreamNames = livePlaylist.getBitrates();
									Iterator<String> dvrPlaylistStreamNameItr = dvrPlaylistStreamNames.iterator();
									while(dvrPlaylistStreamNameItr.hasNext())
									{
										String dvrPlaylistStreamName = dvrPlaylistStreamNameItr.next();
										SmoothStreamingLivePlaylistEntry entry = livePlaylist.get(dvrPlaylistStreamName);
										
										HTTPStreamerStreamNameParts entryNameParts = resolveStreamName(
												createPhantomSessionIfNeeded(httpSession, req), appInstance, repeater, entry.getStreamName());
										if (entryNameParts.resolvedName == null)
											break;
										
										resolvedStreamName = entryNameParts.resolvedName;
										
										IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrIdentifier, resolvedStreamName, true);
										if(streamManager == null)
										{
											continue;
										}
										
										String streamVersionStr = getOrDetermineDvrStreamVersion(streamManager, httpSession, resolvedStreamName);
										IDvrStreamStore streamStore = streamManager.getStreamStore(streamVersionStr);
										if(streamStore == null)
										{
											continue;
										}
										
										
										// Label choice: the playlist key, replaced by the entry's
										// video bitrate when that is positive, and replaced again
										// by the video bitrate calcBitrate measures from the store
										// unless SMIL bitrates are configured. Example: key
										// 1500000 with entry bitrate 1200000 and SMIL bitrates on
										// gives 1200000.
										String remappedBitrateStr = dvrPlaylistStreamName;

										int bitrate = entry.getEntryBitrateVideo();
										if(bitrate > 0)
										{
											remappedBitrateStr = bitrate+"";
										}
										
										if(playlistRequest != null)
										{
											DvrPlaylistRequest scaledPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(streamStore, playlistRequest);
											if(scaledPlaylistRequest != null)
												timeScaledOffset = scaledPlaylistRequest.getPlaylistStart();
										}
									
										if(!smoothStreamingUseSMILBitrates)
											remappedBitrateStr = dvrPlayerAdapter.calcBitrate(streamStore, 9, timeScaledOffset)+"";
										
										
										// The test looks at keys, which are original playlist
										// names; if a new label equals one of them, remapping is
										// abandoned for the whole playlist.
										if(bitrateMap.containsKey(remappedBitrateStr))
										{
											remapBitrates = false;
											continue;
										}

										bitrateMap.put(dvrPlaylistStreamName, remappedBitrateStr);
									}
									
									if(remapBitrates)
										livePlaylist.remapBitrates(bitrateMap);

						    		manifest = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getMultibitratePlaylist(appContext, queryValues, appInstance, dvrSessionInfo, streamNameParts.resolvedName, !smoothStreamingUseSMILBitrates, livePlaylist, playlistRequest, mbrPlaylistAlignment);

						    		if(httpSession != null)
						    		{
										List<String> streamNames = livePlaylist.getStreamNames();
										
										httpSession.addStreamDomainStrs(streamNames);
										
										// On a repeater, the playlist's streams are also locked on
										// the session together with the DVR packetizer and
										// repeater.
										if(repeater)
											httpSession.lockRepeaterStreams(streamNames, super.dvrPacketizer, super.dvrRepeater, appContext.getStreamTypeStr());
						    		}
						    	}
						    }
						}
						else if(live)
						{
						    // A single live stream uses the packetizer's ISMC text, with its two
						    // bitrate placeholders filled with the packetizer's current video and
						    // audio bitrates.
						    if (readerContentType != 2)
						    {
								
								if(liveStreamPacketizer == null)
									break process;
								
								manifest = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getXMLISMC();
								int videoBitrate = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getVideoBitrate();
								int audioBitrate = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getAudioBitrate();
							
								manifest = manifest.replace(Base64.insert("", 107 + 121), videoBitrate+"");
								manifest = manifest.replace(Base64.insert("", -81 + 115), audioBitrate+"");
						    }
						    else
						    {
						    	if(livePlaylist != null)
						    	{
						    		// A multi-bitrate live manifest is assembled from pieces
						    		// supplied by the packetizers: entries contribute video
						    		// quality levels, and one chosen stream supplies the shared
						    		// header, stream indexes, samples, data and protection parts.
						    		String xmlSmoothMedia = ""; 

						    		boolean xmlIsVideo = false;
						    		String xmlStreamIndexVideo = "";
						    		String xmlQualityLevelVideoAll = "";
						    		String xmlSamplesVideo = "";
						    		
						    		boolean xmlIsAudio = false;
						    		String xmlStreamIndexAudio = "";
						    		String xmlQualityLevelAudioStream = "";
						    		String xmlSamplesAudio = "";
						    		
						    		boolean xmlIsData = false;
						    		String xmlData = "";
						    		
						    		boolean xmlIsProtection = false;
						    		String xmlProtection = "";

									MediaStreamMap streamMap = appInstance.getStreams();
									Map<String, String> bitrateMap = new HashMap<String, String>();
									boolean remapBitrates = true;
									boolean smoothStreamingUseSMILBitrates = ((HTTPStreamerApplicationContextSmoothStreamer)appContext).isSmoothStreamingUseSMILBitrates();
									
									// The shared parts come from the stream whose resolved name
									// equals the playlist's audio stream name, or else from the
									// first entry that has a packetizer.
									String firstResolvedStreamName = null;
									String audioResolvedStreamName = null;
									String audioStreamName = livePlaylist.getAudioStreamName();
									
									List<String> livePlaylistStreamNames = livePlaylist.getBitrates();
									Iterator<String> livePlaylistStreamNameItr = livePlaylistStreamNames.iterator();
									// First pass: label the bitrates and pick the audio stream;
									// entries without a packetizer are skipped.
									while(livePlaylistStreamNameItr.hasNext())
									{
										String liveStreamName = livePlaylistStreamNameItr.next();
										SmoothStreamingLivePlaylistEntry entry = livePlaylist.get(liveStreamName);
										
										HTTPStreamerStreamNameParts entryNameParts = resolveStreamName(
												createPhantomSessionIfNeeded(httpSession, req), appInstance, repeater, entry.getStreamName());
										if (entryNameParts.resolvedName == null)
											break;
										
										liveStreamPacketizer = streamMap.getLiveStreamPacketizer(entryNameParts.resolvedName, super.liveStreamPacketizer, false);
								        if (liveStreamPacketizer == null) 
								        {
								        	continue;
								        }
								        
								        LiveStreamPacketizerSmoothStreaming lsp = (LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer;

								        if(firstResolvedStreamName == null)
											firstResolvedStreamName = entryNameParts.resolvedName;
								        
								        if(entryNameParts.resolvedName.equals(audioStreamName))
								        	audioResolvedStreamName = entryNameParts.resolvedName;
								        
										String remappedBitrateStr = liveStreamName;

										int bitrate = entry.getEntryBitrateVideo();
										if(bitrate > 0)
										{
											remappedBitrateStr = bitrate+"";
										}
									
										// Without SMIL bitrates, the label is the packetizer's
										// current video bitrate.
										if(!smoothStreamingUseSMILBitrates)
											remappedBitrateStr = lsp.getVideoBitrate()+"";
										
										
										if(bitrateMap.containsKey(remappedBitrateStr))
										{
											remapBitrates = false;
											continue;
										}

										bitrateMap.put(liveStreamName, remappedBitrateStr);
									}
								        
									if(remapBitrates)
										livePlaylist.remapBitrates(bitrateMap);

									if(audioResolvedStreamName == null)
										audioResolvedStreamName = firstResolvedStreamName;

									// Second pass, after remapping: each entry's quality level
									// gets a running index. Example: three entries with
									// packetizers get indices 0, 1 and 2, and videoFragmentCount
									// ends at 3.
									int videoFragmentCount = 0;
									// Reread because remapBitrates may have changed the keys.
									livePlaylistStreamNames = livePlaylist.getBitrates();
									livePlaylistStreamNameItr = livePlaylistStreamNames.iterator();
									while(livePlaylistStreamNameItr.hasNext())
									{
										String liveStreamName = livePlaylistStreamNameItr.next();
										SmoothStreamingLivePlaylistEntry entry = livePlaylist.get(liveStreamName);
										
										HTTPStreamerStreamNameParts entryNameParts = resolveStreamName(
												createPhantomSessionIfNeeded(httpSession, req), appInstance, repeater, entry.getStreamName());
										if (entryNameParts.resolvedName == null)
											break;
										
										liveStreamPacketizer = streamMap.getLiveStreamPacketizer(entryNameParts.resolvedName, super.liveStreamPacketizer, false);
								        if (liveStreamPacketizer == null) 
								        	continue;
								        
								        LiveStreamPacketizerSmoothStreaming lsp = (LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer;
								        String xmlQualityLevelVideo = lsp.getXMLQualityLevelVideo();
								        // The entry's playlist key, remapped or not, is written
								        // into its quality level.
								        xmlQualityLevelVideo = xmlQualityLevelVideo.replace(Base64.insert("", 35 * 27), liveStreamName);
								        xmlQualityLevelVideo = xmlQualityLevelVideo.replace(FileChunk.valueOf(49 - -17, ""), FileChunk.valueOf(455 / 70, "")+videoFragmentCount+"");
								        videoFragmentCount++;
								        
								        // The chosen stream's packetizer decides which track
								        // sections appear and supplies the audio quality level
								        // with the label worked out below.
								        if(entryNameParts.resolvedName.equals(audioResolvedStreamName))
								        {
									        xmlIsVideo = lsp.isXMLIsVideo();
									        xmlIsAudio = lsp.isXMLIsAudio();
									        xmlIsData = lsp.isXMLIsData();
									        xmlIsProtection = lsp.isXMLIsProtection();
									        
									        String xmlQualityLevelAudio = lsp.getXMLQualityLevelAudio();
									        int audioBitrate = lsp.getAudioBitrate();
									        String audioBitrateStr = audioBitrate+"";
									        
									        String audioStreamBitrate = null;
									        // Audio label: the playlist's numeric audio bitrate
									        // when positive, else its audio bitrate string, used
									        // only with SMIL bitrates; otherwise the packetizer's
									        // measured audio bitrate.
									        if(livePlaylist.getEntryBitrateAudio() > 0)
									        	audioStreamBitrate = livePlaylist.getEntryBitrateAudio()+"";
									        else if(livePlaylist.getAudioBitrate() != null)
									        	audioStreamBitrate = livePlaylist.getAudioBitrate();
									        if(smoothStreamingUseSMILBitrates && audioStreamBitrate != null)
									        	audioBitrateStr = audioStreamBitrate;
									        
									        xmlQualityLevelAudio = xmlQualityLevelAudio.replace(Base64.insert("", 9 * 59), audioBitrateStr);

									        
									        xmlSmoothMedia = lsp.getXMLSmoothStreamingMedia();
										    xmlStreamIndexVideo = lsp.getXMLStreamIndexVideo();
										    xmlQualityLevelVideoAll = xmlQualityLevelVideo;
										    xmlSamplesVideo = lsp.getXMLSamplesVideo();
										    
										    xmlStreamIndexAudio = lsp.getXMLStreamIndexAudio();
										    xmlQualityLevelAudioStream = xmlQualityLevelAudio;
										    xmlSamplesAudio = lsp.getXMLSamplesAudio();
										    
										    xmlData = lsp.getXMLData();
										    
										    xmlProtection = lsp.getXMLProtection();
								        }
								        else
								        {
									        xmlQualityLevelVideoAll += xmlQualityLevelVideo;
								        }
									}

									// Order: media header, audio index with its quality level and
									// samples, video index with its quality levels and samples,
									// then data and protection; each section appears only when the
									// chosen stream reports that track.
									StringBuffer manifestBuff = new StringBuffer();
									manifestBuff.append(Base64.insert("", -46 - -51));
									manifestBuff.append(xmlSmoothMedia);
									if(xmlIsAudio)
									{
										manifestBuff.append(xmlStreamIndexAudio);
										manifestBuff.append(xmlQualityLevelAudioStream);
										manifestBuff.append(xmlSamplesAudio);
										manifestBuff.append(Base64.insert("", -45 - 21));
									}
									if(xmlIsVideo)
									{
										// The count placeholder becomes the number of quality
										// levels indexed in the second pass.
										xmlStreamIndexVideo = xmlStreamIndexVideo.replace(FileChunk.valueOf(43 * 43, ""), Integer.toString(videoFragmentCount));
										manifestBuff.append(xmlStreamIndexVideo);
										manifestBuff.append(xmlQualityLevelVideoAll);
										manifestBuff.append(xmlSamplesVideo);
										manifestBuff.append(Base64.insert("", -54 - -37));
									}
									if(xmlIsData)
										manifestBuff.append(xmlData);
									if(xmlIsProtection)
										manifestBuff.append(xmlProtection);
		
									manifestBuff.append(FileChunk.valueOf(127 - 116, ""));
									manifest = manifestBuff.toString();
						    	}
						    	
								// The stream names become valid domains for the session; on a
								// repeater they are also locked with the live packetizer and
								// repeater.
								if(httpSession != null)
								{
									List<String> streamNames = livePlaylist.getStreamNames();
									
									httpSession.addStreamDomainStrs(streamNames);

									if(repeater)
										httpSession.lockRepeaterStreams(streamNames, super.liveStreamPacketizer, super.liveStreamRepeater, appContext.getStreamTypeStr());
						    	}
								
						    }
						}
						
						httpSession.touch(tc);
	
						// Placeholders are replaced with the configured play parameter names, the
						// user query string and the session id.
						if(replaceTokens)
						{
							userQueryString = userQueryString.replace("", Base64.insert("", 3 - -62));
	
							manifest = manifest.replace(Base64.insert("", 1333 / 221), playStartQueryParameter);
							manifest = manifest.replace(Base64.insert("", 59 - 13), playDurationQueryParameter);
							manifest = manifest.replace(Base64.insert("", 1291 / 190), userQueryString.length() > 0 ?  "" + userQueryString : "");
							manifest = manifest.replace(FileChunk.valueOf(3 * 57, ""), userQueryString.length() > 0 ?  "" + userQueryString + FileChunk.valueOf(89 + 125, "") : "");
							
							// In HTTP origin mode the session-id placeholder is replaced with an
							// empty value; otherwise it carries this session's id.
							if(streamAccessEnabled)
								manifest = manifest.replace(Base64.insert("", 92 + 4), "");
							else
								manifest = manifest.replace(FileChunk.valueOf(697 / 224, ""), httpSession.getSessionId());
						}
						
						if(doDebug)
						{
							System.out.println(Base64.insert("", 62 + 73)+manifest);
						}
	
						if(httpSession != null)
						{
							httpSession.addUserHTTPHeaders(resp);
						}
	
						// Cache headers for playlists come from the app context, cast to the
						// Smooth Streaming type.
						resp.setHeader(FileChunk.valueOf(-40 - 52, ""), "");
						resp.setHeader(FileChunk.valueOf(1167 / 196, ""), ((HTTPStreamerApplicationContextSmoothStreamer)appContext).getCacheControlPlaylist());
						resp.setHeader(Base64.insert("", 29 + 72), ((HTTPStreamerApplicationContextSmoothStreamer)appContext).getCacheControlPlaylist());
						resp.setHeader(FileChunk.valueOf(336 / 93, ""), getHTTPDate());
						
						// getBytes uses the platform default charset; the length of these bytes
						// plus the header size goes into the session's IO counter.
						byte[] manifestByes = manifest.getBytes();
						resp.getOutputStream().write(manifestByes);
						responseSent = true;
						
						httpSession.touch(tc);
	
						if(manifestByes != null && httpSession != null)
						{
							httpSession.getIOPerformanceCounter().incrementMessagesOut(manifestByes.length+resp.getHeaderSize(), 1);
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.valueOf(237 / 44, "")+e.toString());
			e.printStackTrace();
		}
		}
		
		// Reached after break process, a caught exception or normal completion; only paths that
		// sent nothing act here.
		if(!responseSent)
		{
			if(pendingRequest)
			{
				// service later takes this stored RTMP request with getAndClearPendingRequest and
				// runs it through serviceMsg again.
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)(req)).getRTMPRequest());
			}
			else
				resp.setResponseCode(404);
		}
		
	}

	/**
	 * Serves one audio or video fragment. Like onManifest it validates the session, but the client
	 * id comes from the fragment URL, and the fragment is looked up by type, bitrate and start
	 * timecode in a DVR store, a VOD index or a live packetizer. A null fragment parks the request
	 * for retry by service; other failures end in 404.
	 */
	public void onISMVData(long tc, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean responseSent = false;
		boolean pendingRequest = false;

		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.insert("", 122 + 46));

		process:
		{
		try
		{
			String rawUrl = req.getHeader(Base64.insert("", 53 * 29));
			if(rawUrl != null)
			{
				String url = HTTPStreamerUtils.urlDecode(rawUrl);

				SmoothStreamingURL ssurl = new SmoothStreamingURL(url, true);
				
				String appName = ssurl.getAppName();
				String appInstanceName = ssurl.getAppInstanceName();
				String streamName = ssurl.getStreamName();
				
				String queryStr = ssurl.getQueryStr();
				Map<String, String> queryValues = HTTPUtils.splitQueryStr(queryStr);
				
				String adapterName = getAdapterName();

				IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, adapterName, true);				
				if(appContext == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(Base64.insert("", -15 + 54)+url+FileChunk.valueOf(464 / 134, "")+appName+""+appInstanceName);
					break process;
				}

				HTTPStreamerApplicationContextSmoothStreamer httpstreamerAppContext = appContext instanceof HTTPStreamerApplicationContextSmoothStreamer ? (HTTPStreamerApplicationContextSmoothStreamer)appContext : null;
				
				IApplicationInstance appInstance = appContext.getAppInstance();
				setThreadContext(appInstance);
				
				String streamTxDomain = getStreamDomainStr(appInstance, streamName);

				int readerContentType = -1;
				boolean live = isLive(appInstance);
				boolean repeater = isRepeater(appInstance);
				boolean dvr = isDvr(appInstance, queryValues);

				String dvrIdentifier = determineDvrId(dvr, repeater);

				// Parsed from the full URL; a null result ends in 404.
				SmoothStreamerFragmentId fragmentInfo = SmoothStreamerFragmentId.parseURL(url);
				if(fragmentInfo == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(Base64.insert("", 511 / 106)+url+"");
					break process;
				}
					
				DebugSession debugSession = null;
				DebugRequest thisDebugRequest = null;
				// Debug tracking records this fragment under its client session until it is sent,
				// so the dump thread shows which fragments are still outstanding.
				if(debugSessions != null)
				{
					synchronized(debugSessions)
					{
						debugSession = debugSessions.get(fragmentInfo.getSessionId());
						if(debugSession == null)
						{
							debugSession = new DebugSession();
							debugSession.sessionId = fragmentInfo.getSessionId();
							debugSessions.put(debugSession.sessionId, debugSession);
						}
						
						thisDebugRequest = debugSession.requests.get(fragmentInfo.getChunkId()+"");
						if(thisDebugRequest == null)
						{
							thisDebugRequest = new DebugRequest();
							thisDebugRequest.fragmentType = fragmentInfo.getFragmentType();
							thisDebugRequest.startTimecode = fragmentInfo.getStartTimecode()+"";
							debugSession.requests.put(thisDebugRequest.startTimecode, thisDebugRequest);
						}
					}
				}
				
				// Fragment URLs carry a session id, which is passed to getOrCreateSession as the
				// client id; manifests pass null instead.
				String clientId = fragmentInfo.getSessionId();
				
				boolean streamAccessEnabled = appContext.isHTTPOriginOn();

				if(streamAccessEnabled)
				{
					if(lastHTTPOriginLicenseCheck < 0 || tc - lastHTTPOriginLicenseCheck > 5000L)
					{
			        	lastHTTPOriginLicenseCheck = tc;
			        	
			        	try
						{
				        	String lm = (String)MediaStreamBase.sinfo.get("");
				        	String verStr = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), lm);
				        	if(verStr.indexOf(FileChunk.valueOf(43 * 45, "")+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
				        	{
				        		if(verStr.indexOf(""+((String)MediaStreamBase.sinfo.get(Base64.insert("", 53 + 9)))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
				        			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
				        	}
			        	}
						catch(Exception e)
			        	{
			        		throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			        	} 
					}
				}

				HTTPSessionGetResponse sessionResponse = getOrCreateSession(req, this, appContext, clientId, streamTxDomain, streamAccessEnabled, tc);
				IHTTPStreamerSession httpSession = sessionResponse.httpStreamerSession;
				boolean sessionCreated = sessionResponse.didCreate;
				
				HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(
						createPhantomSessionIfNeeded(httpSession, req), appInstance, repeater, streamName);
				if (streamNameParts.resolvedName == null)
					break process;
				
				if(sessionCreated)
				{
					httpSession.setStreamExt(streamNameParts.streamExt);
					httpSession.setStreamName(streamNameParts.resolvedName);
					// A session first created on a fragment request gets DVR info holding only the
					// app instance and identifier, with no versions or playlist request.
					if(dvr) 
						httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrIdentifier));
				}

				if(httpSession == null)
					break process;

				boolean isValid = false;
				boolean isSessionValid = false;
				if(httpSession != null)
				{
					HTTPStreamerSessionValid httpStreamerSessionValid = markSessionValid(
							appInstance,
							streamNameParts.resolvedName,
							streamNameParts.streamExt,
							queryStr,
							FileChunk.valueOf(63 * 61, ""),
							httpSession,
							req.getRemoteAddr(),
							tc,
							dvr,
							live);
					isValid = httpStreamerSessionValid.isValidated;
					isSessionValid = httpStreamerSessionValid.isActive;

					int sessionProtocol = httpSession.getSessionType();

					rtmpSessionInfo.addHTTPSession(httpSession);
				}
				
				if(!isValid)
				{
					WMSLoggerFactory.getLogger(logClass).warn(FileChunk.valueOf(19 - 55, "")+url+FileChunk.valueOf(36 - 39, ""));
					resp.setResponseCode(403);
					responseSent = true;
					return;
				}
				
				if(!isSessionValid)
				{
					resp.setResponseCode(403);
					responseSent = true;
					return;
				}
				
				if (sessionCreated)
					notifySessionCreate(httpSession, appInstance);
				
				if (!httpSession.isAcceptSession())
				{
					resp.setResponseCode(403);
					responseSent = true;
					return;
				}
				
				if (httpSession.isRedirectSession())
				{
					WMSLoggerFactory.getLogger(logClass).info(FileChunk.valueOf(448 / 77, "")+url+FileChunk.valueOf(377 / 77, "")+httpSession.getSessionId()+Base64.insert("", 351 / 73) + httpSession.getRedirectSessionURL());
					httpSession.doSessionRedirect(resp);
					responseSent = true;
					return;					
				}

				if (!httpSession.isValidStreamDomainStr(streamTxDomain) && appContext.isStreamDomainProtectionActive())
				{
					resp.setResponseCode(403);
					responseSent = true;
					return;
				}

				// Same defaults and parsing as in onManifest.
				long playStart = httpSession == null ? 0 : httpSession.getPlayStart();
				long playDuration = httpSession == null ? -1 : httpSession.getPlayDuration();
				
				// get rather than remove, because the values are only read here.
				String strPlayStart = queryValues.get(playStartQueryParameter);
				if(strPlayStart != null)
				{
					try
					{
						playStart = Long.parseLong(strPlayStart);
					}
					catch(Exception e){}
				}

				String strPlayDuration = queryValues.get(playDurationQueryParameter);
				if(strPlayDuration != null)
				{
					try
					{
						playDuration = Long.parseLong(strPlayDuration);
					}
					catch(Exception e){}
				}

				PacketFragmentList fragments = null;

				if(dvr)
				{
					readerContentType = appInstance.getMediaReaderContentType(streamNameParts.streamExt);
					
					// fragment types: 9 video, 8 audio
					int type = fragmentInfo.getFragmentType();
					// A DVR fragment request of any type other than 9 or 8 ends in 404.
					if(type != 9 && type != 8)
					{
						break process;
					}
					
					// Example: a start timecode of 20000000 becomes 2000 before the DVR lookup.
					long timescaledTimecode = fragmentInfo.getStartTimecode() / 10000;
					
					// content type 2: the stream name refers to a playlist of streams
					if(readerContentType != 2)
					{
						if(repeater)
							startDvrRepeat(httpstreamerAppContext, streamNameParts.repeaterName);
						
						String resolvedStreamName = streamNameParts.resolvedName;
						IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrIdentifier, resolvedStreamName, true);
						if(streamManager == null)
						{
							WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.valueOf(179 / 50, ""), 
									Base64.insert("", 5 * 43), 
									url, 
									resolvedStreamName));
								
							break process;
						}
						
						String streamVersionStr = getOrDetermineDvrStreamVersion(streamManager, httpSession, resolvedStreamName);
						IDvrStreamStore streamStore = streamManager.getStreamStore(streamVersionStr);
						if(streamStore == null)
						{
							WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", 772 / 242), 
									FileChunk.valueOf(-35 - -17, ""), 
									url, 
									streamVersionStr));
								
							break process;
						}
						fragments = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(appContext, streamStore, type, timescaledTimecode);
					}
					else
					{
						
						// Multi-bitrate DVR needs the playlist that the manifest stored on the
						// session; without it the request ends in 404.
						SmoothStreamingLivePlaylist livePlaylist = ((HTTPStreamerSessionSmoothStreamer)httpSession).getLivePlaylist();
						if(livePlaylist == null)
							break process;

						if(type == 8)
						{

							// Audio always comes from the first playlist entry.
							SmoothStreamingLivePlaylistEntry entry = livePlaylist.get(0);
							
							streamNameParts = resolveStreamName(
									createPhantomSessionIfNeeded(httpSession, req), appInstance, repeater, entry.getStreamName());
							if (streamNameParts.resolvedName == null)
								break process;

							if(repeater)
								startDvrRepeat(httpstreamerAppContext, streamNameParts.repeaterName);
						
							String resolvedStreamName = streamNameParts.resolvedName;
							
							IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrIdentifier, resolvedStreamName, true);
							if(streamManager == null)
								break process;
							
							String streamVersionStr = getOrDetermineDvrStreamVersion(streamManager, httpSession, resolvedStreamName);
							IDvrStreamStore streamStore = streamManager.getStreamStore(streamVersionStr);
							if(streamStore == null)
								break process;
							
							// When getPlaylistAlignment returns an alignment for the session, the
							// timecode is first mapped to a playlist index and the fragment is
							// fetched by index; otherwise the lookup is by time.
							IDvrMbrPlaylistAlignment mbrPlaylistAlignment = dvrPlayerAdapter.getPlaylistAlignment(httpSession);
							
							if(mbrPlaylistAlignment != null)
							{
								long adjustedTimecode = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).timeToPlaylistIndex(appContext, streamStore, type, timescaledTimecode, mbrPlaylistAlignment);
								fragments = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByIndex(appContext, streamStore, type, adjustedTimecode, mbrPlaylistAlignment);
							}
							else
							{
								fragments = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(appContext, streamStore, type, timescaledTimecode);
							}
						}
						else if(type == 9)
						{
							
							// Video uses the entry whose key equals the requested bitrate, and the
							// first entry when that bitrate is not in the playlist.
							SmoothStreamingLivePlaylistEntry entry = livePlaylist.get(fragmentInfo.getBitrate()+"");
							if(entry == null)
								entry = livePlaylist.get(0);
							
							streamNameParts = resolveStreamName(
									createPhantomSessionIfNeeded(httpSession, req), appInstance, repeater, entry.getStreamName());
							if (streamNameParts.resolvedName == null)
								break process;

							if(repeater)
								startDvrRepeat(httpstreamerAppContext, streamNameParts.repeaterName);
						
							String resolvedStreamName = streamNameParts.resolvedName;
							
							IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrIdentifier, resolvedStreamName, true);
							if(streamManager == null)
								break process;
							
							String streamVersionStr = getOrDetermineDvrStreamVersion(streamManager, httpSession, resolvedStreamName);
							IDvrStreamStore streamStore = streamManager.getStreamStore(streamVersionStr);
							if(streamStore == null)
								break process;
							
							IDvrMbrPlaylistAlignment mbrPlaylistAlignment = dvrPlayerAdapter.getPlaylistAlignment(httpSession);

							if(mbrPlaylistAlignment != null)
							{
								long adjustedTimecode = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).timeToPlaylistIndex(appContext, streamStore, type, timescaledTimecode, mbrPlaylistAlignment);
								fragments = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByIndex(appContext, streamStore, type, adjustedTimecode, mbrPlaylistAlignment);
							}
							else
							{
								fragments = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(appContext, streamStore, type, timescaledTimecode);
							}
							
							// An entry other than the first that has no fragment is retried once
							// with entry 0; a null result there still parks the request.
							if(fragments == null && entry.getIndex() > 0)
							{
								entry = livePlaylist.get(0);
								
								streamNameParts = resolveStreamName(
										createPhantomSessionIfNeeded(httpSession, req), appInstance, repeater, entry.getStreamName());
								if (streamNameParts.resolvedName == null)
									break process;
							
								resolvedStreamName = streamNameParts.resolvedName;
								
								streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrIdentifier, resolvedStreamName, true);
								if(streamManager == null)
									break process;
								
								streamVersionStr = getOrDetermineDvrStreamVersion(streamManager, httpSession, resolvedStreamName);
								streamStore = streamManager.getStreamStore(streamVersionStr);
								if(streamStore == null)
									break process;
								
								mbrPlaylistAlignment = dvrPlayerAdapter.getPlaylistAlignment(httpSession);

								if(mbrPlaylistAlignment != null)
								{
									long adjustedTimecode = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).timeToPlaylistIndex(appContext, streamStore, type, timescaledTimecode, mbrPlaylistAlignment);
									fragments = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByIndex(appContext, streamStore, type, adjustedTimecode, mbrPlaylistAlignment);
								}
								else
								{
									fragments = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(appContext, streamStore, type, timescaledTimecode);
								}
							}
							
						}
					
					}
					
				}
				else if(!live)
				{ 
					// VOD: the session's index returns the fragment for the type, bitrate,
					// timecode and info flag, and the result is logged on the session even when
					// null.
					IHTTPStreamerSmoothStreamerIndex index = ((HTTPStreamerSessionSmoothStreamer)httpSession).getIndex(httpSession, appContext, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration);
					if(index == null)
						break process;

					fragments = index.getFragment(fragmentInfo.getFragmentType(), fragmentInfo.getBitrate(), fragmentInfo.getStartTimecode(), fragmentInfo.isInfo());
					
					((HTTPStreamerSessionSmoothStreamer)httpSession).logVODFragment(fragmentInfo, fragments);
				}
				else
				{
					readerContentType = appInstance.getMediaReaderContentType(streamNameParts.streamExt);

					MediaStreamMap streamMap = appInstance.getStreams();
					ILiveStreamPacketizer liveStreamPacketizer = null;
					
					// Tolerance passed to every live video lookup.
					int MbrPlaylistAlignmentTolerance = httpstreamerAppContext.getKeyFrameAlignmentTolerance();
					
					if(readerContentType == 2)
					{
						SmoothStreamingLivePlaylist livePlaylist = ((HTTPStreamerSessionSmoothStreamer)httpSession).getLivePlaylist();
						if(livePlaylist == null)
							break process;

						// Live playlists take audio from entry 0 and video from the bitrate entry,
						// with the same fallbacks as the DVR path.
						if(fragmentInfo.getFragmentType() == 8)
						{
							
							SmoothStreamingLivePlaylistEntry entry = livePlaylist.get(0);
							
							streamNameParts = resolveStreamName(
									createPhantomSessionIfNeeded(httpSession, req), appInstance, repeater, entry.getStreamName());
							if (streamNameParts.resolvedName == null)
								break process;
						
							liveStreamPacketizer = streamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
					        if (liveStreamPacketizer == null) 
					        	break process;
					        
					        fragments = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getAudioPacket(fragmentInfo.getStartTimecode(), fragmentInfo.isInfo());
						}
						else if(fragmentInfo.getFragmentType() == 9)
						{
							
							SmoothStreamingLivePlaylistEntry entry = livePlaylist.get(fragmentInfo.getBitrate()+"");
							if(entry == null)
								entry = livePlaylist.get(0);
							
							streamNameParts = resolveStreamName(
									createPhantomSessionIfNeeded(httpSession, req), appInstance, repeater, entry.getStreamName());
							if (streamNameParts.resolvedName == null)
								break process;
						
							liveStreamPacketizer = streamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
					        if (liveStreamPacketizer == null) 
					        	break process;
					        
					        fragments = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getVideoPacket(fragmentInfo.getStartTimecode(), fragmentInfo.isInfo(), MbrPlaylistAlignmentTolerance);

							if(fragments == null && entry.getIndex() > 0)
							{
								entry = livePlaylist.get(0);
								
								streamNameParts = resolveStreamName(
										createPhantomSessionIfNeeded(httpSession, req), appInstance, repeater, entry.getStreamName());
								if (streamNameParts.resolvedName == null)
									break process;
							
								liveStreamPacketizer = streamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
						        if (liveStreamPacketizer == null) 
						        	break process;
						        
						        fragments = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getVideoPacket(fragmentInfo.getStartTimecode(), fragmentInfo.isInfo(), MbrPlaylistAlignmentTolerance);
							}
						}
					
					}
					else
					{
						liveStreamPacketizer = streamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
				        if (liveStreamPacketizer == null) 
				        {
				        	WMSLoggerFactory.getLogger(logClass).warn(FileChunk.valueOf(-26 - 46, "")+url+FileChunk.valueOf(518 / 106, "")+super.liveStreamPacketizer);
							break process;
				        }

						// A single live stream answers only types 9 and 8; any other type leaves
						// fragments null and parks the request.
						if(fragmentInfo.getFragmentType() == 9)
							fragments = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getVideoPacket(fragmentInfo.getStartTimecode(), fragmentInfo.isInfo(),MbrPlaylistAlignmentTolerance );
						else if(fragmentInfo.getFragmentType() == 8)
					        fragments = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getAudioPacket(fragmentInfo.getStartTimecode(), fragmentInfo.isInfo());
						
					}
					
					((HTTPStreamerSessionSmoothStreamer)httpSession).logLiveFragment(fragmentInfo, fragments);
				}
				
				// A null result always parks the request; service keeps retrying until
				// requestTimeout and then answers 404.
				if(fragments == null)
				{
					if(doDebug)
						System.out.println(FileChunk.valueOf(980 / 217, "")+url+"");
					
            		pendingRequest = true;
				}
				else
				{
					
					// checkAndSetPlayLogged limits the play log line to one per session.
					if(!httpSession.checkAndSetPlayLogged())
						WMSLoggerFactory.getLogger(logClass).info(null, httpSession.getStream(), Base64.insert("", 445 / 66), "", 200, httpSession.getStreamName());
					
					if(httpSession != null)
					{
						httpSession.addUserHTTPHeaders(resp);
					}
					
									            	     
					resp.setHeader(Base64.insert("", 36 - 1), "");
					resp.setHeader(FileChunk.valueOf(33 - 22, ""),((HTTPStreamerApplicationContextSmoothStreamer)appContext).getCacheControlMediaChunk());
					resp.setHeader(Base64.insert("", -39 - 34), ((HTTPStreamerApplicationContextSmoothStreamer)appContext).getCacheControlMediaChunk());
					resp.setHeader(FileChunk.valueOf(82 + 16, ""),getHTTPDate());
	
					OutputStream resopnseBody = resp.getOutputStream();
					
					// When the output stream implements IFasterByteArrayWriteReference, fragments
					// go through its four-argument write; otherwise they go through the plain
					// OutputStream.
					IFasterByteArrayWriteReference writeRef = null;
					if (resopnseBody instanceof IFasterByteArrayWriteReference)
						writeRef = (IFasterByteArrayWriteReference) resopnseBody;
					
					// The summed payload size is counted once on the stream's media IO and, with
					// the header size added, on the session's counter.
					int fragementLen = 0;
					List<IPacketFragment> fragmentsList = fragments.getFragments();
					
					for (IPacketFragment fragment : fragmentsList)
					{
						if (writeRef != null)
							writeRef.write(fragment.getBuffer(), fragment.getOffset(), fragment.getLen(), true);
						else
							resopnseBody.write(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
						
						fragementLen += fragment.getLen();
					}						
					
					if(httpSession != null)
					{
						IMediaStream stream = httpSession.getStream();
						if (stream != null)
							stream.getMediaIOPerformance().incrementMessagesOut(fragementLen, 1);

						httpSession.getIOPerformanceCounter().incrementMessagesOut(fragementLen + resp.getHeaderSize(), 1);
					}
					
					if(doDebug)
					{
						System.out.println(Base64.insert("", 69 + 20)+url+Base64.insert("", 11 - -63)+fragementLen);
					}
					
					responseSent = true;
					
					// The fragment is taken off the outstanding debug list once it has been sent.
					if(debugSessions != null)
					{
						synchronized(debugSessions)
						{
							if(thisDebugRequest != null)
							{
								debugSession.requests.remove(fragmentInfo.getStartTimecode()+"");
							}
						}
					}
				}
				
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.insert("", -58 - 26)+e.toString());
			e.printStackTrace();
		}
		}
		
		if(!responseSent)
		{
			if(pendingRequest)
			{
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)(req)).getRTMPRequest());
			}
			else
				resp.setResponseCode(404);
		}
	}
	
	/**
	 * Serves data-track fragments for live non-DVR streams only. It shares every session step with
	 * onISMVData; for DVR or non-live requests no branch runs, nothing is sent and the tail
	 * answers 404. A null data packet parks the request for retry.
	 */
	public void onISMDData(long tc, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean responseSent = false;
		boolean pendingRequest = false;

		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.insert("", -52 - 62));
		
		process:
		{
		try
		{
			String rawUrl = req.getHeader(Base64.insert("", 70 - 20));
			if(rawUrl != null)
			{
				String url = HTTPStreamerUtils.urlDecode(rawUrl);
				
				SmoothStreamingURL ssurl = new SmoothStreamingURL(url, true);
				
				String appName = ssurl.getAppName();
				String appInstanceName = ssurl.getAppInstanceName();
				String streamName = ssurl.getStreamName();
				
				String queryStr = ssurl.getQueryStr();
				Map<String, String> queryValues = HTTPUtils.splitQueryStr(queryStr);
				
				String adapterName = getAdapterName();
				
				IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, adapterName, true);
				if(appContext == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(Base64.insert("", 47 * 43)+url+FileChunk.valueOf(61 + 54, "")+appName+""+appInstanceName);
					break process;
				}

				HTTPStreamerApplicationContextSmoothStreamer httpstreamerAppContext = appContext instanceof HTTPStreamerApplicationContextSmoothStreamer ? (HTTPStreamerApplicationContextSmoothStreamer)appContext : null;
				
				IApplicationInstance appInstance = appContext.getAppInstance();
				setThreadContext(appInstance);
				
				String streamTxDomain = getStreamDomainStr(appInstance, streamName);

				int readerContentType = -1;
				boolean live = isLive(appInstance);
				boolean repeater = isRepeater(appInstance);
				boolean dvr = isDvr(appInstance, queryValues);

				String dvrIdentifier = determineDvrId(dvr, repeater);

				SmoothStreamerFragmentId fragmentInfo = SmoothStreamerFragmentId.parseURL(url);
				if(fragmentInfo == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(FileChunk.valueOf(-41 - 10, "")+url+"");
					break process;
				}
					
				DebugSession debugSession = null;
				DebugRequest thisDebugRequest = null;
				if(debugSessions != null)
				{
					synchronized(debugSessions)
					{
						debugSession = debugSessions.get(fragmentInfo.getSessionId());
						if(debugSession == null)
						{
							debugSession = new DebugSession();
							debugSession.sessionId = fragmentInfo.getSessionId();
							debugSessions.put(debugSession.sessionId, debugSession);
						}
						
						thisDebugRequest = debugSession.requests.get(fragmentInfo.getChunkId()+"");
						if(thisDebugRequest == null)
						{
							thisDebugRequest = new DebugRequest();
							thisDebugRequest.fragmentType = fragmentInfo.getFragmentType();
							thisDebugRequest.startTimecode = fragmentInfo.getStartTimecode()+"";
							debugSession.requests.put(thisDebugRequest.startTimecode, thisDebugRequest);
						}
					}
				}
				
				String clientId = fragmentInfo.getSessionId();
				
				boolean streamAccessEnabled = appContext.isHTTPOriginOn();

				if(streamAccessEnabled)
				{
					if(lastHTTPOriginLicenseCheck < 0 || tc - lastHTTPOriginLicenseCheck > 5000L)
					{
			        	lastHTTPOriginLicenseCheck = tc;
			        	
			        	try
						{
				        	String lm = (String)MediaStreamBase.sinfo.get("");
				        	String verStr = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), lm);
				        	if(verStr.indexOf(FileChunk.valueOf(88 - 4, "")+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
				        	{
				        		if(verStr.indexOf(""+((String)MediaStreamBase.sinfo.get(Base64.insert("", 49 * 53)))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
				        			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
				        	}
			        	}
						catch(Exception e)
			        	{
			        		throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			        	} 
					}
				}

				HTTPSessionGetResponse sessionResponse = getOrCreateSession(req, this, appContext, clientId, streamTxDomain, streamAccessEnabled, tc);
				IHTTPStreamerSession httpSession = sessionResponse.httpStreamerSession;
				boolean sessionCreated = sessionResponse.didCreate;
				
				HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(
						createPhantomSessionIfNeeded(httpSession, req), appInstance, repeater, streamName);
				if (streamNameParts.resolvedName == null)
					break process;
				
				if(sessionCreated)
				{
					httpSession.setStreamExt(streamNameParts.streamExt);
					httpSession.setStreamName(streamNameParts.resolvedName);
					if(dvr) 
						httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrIdentifier));
				}

				if(httpSession == null)
					break process;

				boolean isValid = false;
				boolean isSessionValid = false;
				if(httpSession != null)
				{
					HTTPStreamerSessionValid httpStreamerSessionValid = markSessionValid(
							appInstance,
							streamNameParts.resolvedName,
							streamNameParts.streamExt,
							queryStr,
							Base64.insert("", 1120 / 193),
							httpSession,
							req.getRemoteAddr(),
							tc,
							dvr,
							live);
					isValid = httpStreamerSessionValid.isValidated;
					isSessionValid = httpStreamerSessionValid.isActive;

					int sessionProtocol = httpSession.getSessionType();
					
					rtmpSessionInfo.addHTTPSession(httpSession);
				}
				
				if(!isValid)
				{
					WMSLoggerFactory.getLogger(logClass).warn(Base64.insert("", 62 + 122)+url+FileChunk.valueOf(507 / 117, ""));
					resp.setResponseCode(403);
					responseSent = true;
					return;
				}
				
				if(!isSessionValid)
				{
					resp.setResponseCode(403);
					responseSent = true;
					return;
				}
				
				if (sessionCreated)
					notifySessionCreate(httpSession, appInstance);
				
				if (!httpSession.isAcceptSession())
				{
					resp.setResponseCode(403);
					responseSent = true;
					return;
				}
				
				if (httpSession.isRedirectSession())
				{
					WMSLoggerFactory.getLogger(logClass).info(FileChunk.valueOf(46 + 41, "")+url+FileChunk.valueOf(17 - -9, "")+httpSession.getSessionId()+FileChunk.valueOf(-17 - -43, "") + httpSession.getRedirectSessionURL());
					httpSession.doSessionRedirect(resp);
					responseSent = true;
					return;					
				}

				if (!httpSession.isValidStreamDomainStr(streamTxDomain) && appContext.isStreamDomainProtectionActive())
				{
					resp.setResponseCode(403);
					responseSent = true;
					return;
				}

				// The packetizer returns the raw data packet for the start timecode and info flag.
				if(!dvr && live)
				{
			        ILiveStreamPacketizer liveStreamPacketizer = appInstance.getStreams().getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
			        if (liveStreamPacketizer == null) 
			        {
						WMSLoggerFactory.getLogger(logClass).warn(Base64.insert("", 26 - 50)+url+Base64.insert("", -4 - -45)+super.liveStreamPacketizer);
						break process;
			        }

					byte[] dataPacket = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getDataPacket(fragmentInfo.getStartTimecode(), fragmentInfo.isInfo());
				
					// Null parks the request; this is the only place this handler sets
					// pendingRequest.
					if(dataPacket == null)
					{
						if(doDebug)
							System.out.println(Base64.insert("", 27 * 21)+url+"");
	            		pendingRequest = true;
					}
					else
					{
						if(!httpSession.checkAndSetPlayLogged())
							WMSLoggerFactory.getLogger(logClass).info(null, httpSession.getStream(), FileChunk.valueOf(327 / 75, ""), "", 200, httpSession.getStreamName());
						
						if(httpSession != null)
						{
							httpSession.addUserHTTPHeaders(resp);
						}

						if(!httpSession.checkAndSetPlayLogged())
							WMSLoggerFactory.getLogger(logClass).info(null, httpSession.getStream(), FileChunk.valueOf(-6 - -27, ""), "", 200, httpSession.getStreamName());
						
						if(httpSession != null)
						{
							httpSession.addUserHTTPHeaders(resp);
						}
						
						resp.setHeader(FileChunk.valueOf(11 * 47, ""), "");
						resp.setHeader(Base64.insert("", -44 - 50),((HTTPStreamerApplicationContextSmoothStreamer)appContext).getCacheControlDataChunk());
						resp.setHeader(Base64.insert("", 1052 / 151), ((HTTPStreamerApplicationContextSmoothStreamer)appContext).getCacheControlDataChunk());
						resp.setHeader(FileChunk.valueOf(372 / 64, ""),getHTTPDate());

						resp.getOutputStream().write(dataPacket);
						responseSent = true;

						if(doDebug)
						{
							System.out.println(FileChunk.valueOf(-3 - 7, "")+url+Base64.insert("", 23 + 70)+dataPacket.length);
						}

						responseSent = true;

						// The fragment is taken off the outstanding debug list once it has been
						// sent.
						if(debugSessions != null)
						{
							synchronized(debugSessions)
							{
								if(thisDebugRequest != null)
								{
									debugSession.requests.remove(fragmentInfo.getStartTimecode()+"");
								}
							}
						}
					}
				}
				
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.insert("", 1671 / 246)+e.toString());
			e.printStackTrace();
		}
		}
		
		
		if(!responseSent)
		{
			if(pendingRequest)
			{
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)(req)).getRTMPRequest());
			}
			else
				resp.setResponseCode(404);
		}
	}
	
	/*
	 * Ingesting chunk encoded media post
	 */

	public void onPublishChunked(long tc, IoSession session, IVHost vhost, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{
		// Handles a publish body sent with chunked transfer encoding. When the message has
		// headers, it finds the application from the URL and runs the HTTP authentication handler,
		// and a rejected request gets its headers set before the method returns. It answers 200
		// only once the body ends with the zero-length last chunk.
		System.out.println(Base64.insert("", 122 + 92));
		
		int contentLen = rtmpRequest.getContentLength();
		int headerLen = rtmpRequest.getHeaderLength();
		ByteBuffer body = rtmpRequest.getBody();
	
		if(headerLen > 0)
		{	
			HTTPStreamerRequest req = new HTTPStreamerRequest(rtmpRequest);
			String headerURL = req.getHeader(FileChunk.valueOf(113 + 113, ""));
			if(headerURL != null)
			{
				System.out.println(FileChunk.valueOf(87 - 28, "")+headerURL);
				
				// The marker has to be in the URL: indexOf returns -1 otherwise, and substring
				// then throws.
				int posExt = headerURL.toLowerCase().indexOf(FileChunk.valueOf(7 * 9, ""));
				String baseUrl = headerURL.substring(0, posExt);

				SmoothStreamingURL ssurl = new SmoothStreamingURL(baseUrl, false);
				
				String appName = ssurl.getAppName();
				String appInstanceName = ssurl.getAppInstanceName();
				String streamName = ssurl.getStreamName();
				
				String queryStr = ssurl.getQueryStr();
				Map<String, String> queryValues = HTTPUtils.splitQueryStr(queryStr);

				System.out.println(Base64.insert("", 43 + 83)+appName+""+appInstanceName);
				
				String adapterName = getAdapterName();
				
				IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, adapterName, true);
				if(appContext == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(FileChunk.valueOf(33 * 25, "")+headerURL+FileChunk.valueOf(28 - 16, "")+appName+""+appInstanceName);
				}
				else
				{
					HTTPStreamerApplicationContextSmoothStreamer httpstreamerAppContext = appContext instanceof HTTPStreamerApplicationContextSmoothStreamer ? (HTTPStreamerApplicationContextSmoothStreamer)appContext : null;
					
					IApplicationInstance appInstance = appContext.getAppInstance();
					setThreadContext(appInstance);
					
					IAuthenticate authHandler = httpstreamerAppContext.getAuthenticateHandler();
					
					if(authHandler != null && !((IAuthenticateHTTPProvider)authHandler).authenticateHTTPProvider(vhost, req, new HTTPStreamerResponse(rtmpResponse)))
					{
						rtmpResponse.setHeader(FileChunk.valueOf(43 * 43, ""), "");
						rtmpResponse.setHeader(FileChunk.valueOf(27 * 27, ""), "");
						rtmpResponse.setHeader(Base64.insert("", 15 - -19), getHTTPDate());
		
						rtmpResponse.removeHeader(FileChunk.valueOf(83 + 90, ""));
						rtmpResponse.removeHeader(FileChunk.valueOf(449 / 82, ""));
						return;
					}
				}
				
			}
	
		}
		
		// The body bytes start at headerLen in the buffer, and contentLen of them are copied.
		if(contentLen > 0)
		{
			byte[] buff = new byte[contentLen];
	        
			body.position(headerLen);
			
			body.get(buff);
			
			System.out.println(Base64.insert("", 63 + 24)+buff.length);
			
			// The body must end with the five bytes '0', CR, LF, CR, LF, the zero-size last chunk
			// of HTTP/1.1 chunked encoding. Any other ending, or fewer than five bytes, returns
			// with no status set. Example: a body ending in "\r\n0\r\n\r\n" passes.
			if( buff.length < 5 || buff[buff.length-5] !=  '0' || buff[buff.length-4] != '\r' || buff[buff.length-3] != '\n' || buff[buff.length-2] != '\r' || buff[buff.length-1] != '\n')
				return;

			// The 200 is set only here; calls whose body lacks the terminator set no status in
			// this method.
			rtmpResponse.setResponseCode(200);
			rtmpResponse.setHeader(FileChunk.valueOf(5 + 35, ""), "");
			rtmpResponse.setHeader(FileChunk.valueOf(1073 / 165, ""), "");
			rtmpResponse.setHeader(FileChunk.valueOf(535 / 109, ""), getHTTPDate());
			rtmpResponse.removeHeader(FileChunk.valueOf(119 + 113, ""));
			rtmpResponse.removeHeader(FileChunk.valueOf(53 * 35, ""));
			rtmpResponse.removeHeader(Base64.insert("", 1096 / 210));

			System.out.println(Base64.insert("", 491 / 154));
		}
	}

	/**
	 * Handles publish requests that are not chunked. It prints the raw header and body bytes,
	 * resolves the application, then answers by URL suffix: one suffix runs authentication and
	 * returns 200, another returns 404, and anything else falls to the tail's 404. pendingRequest
	 * is never set here, so nothing is parked.
	 */
	public void onPublish(long tc, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean responseSent = false;
		boolean pendingRequest = false;

		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.insert("", 674 / 198));

		System.out.println(Base64.insert("", 87 - 40));
		
		byte[] reqHeaderBytes = req.getHeaderBytes();
		if(reqHeaderBytes != null)
			System.out.println(Base64.insert("", 126 - 19)+reqHeaderBytes.length+Base64.insert("", -40 - -56)+DebugUtils.formatBytes(reqHeaderBytes));
		
		byte[] reqContentBytes = req.getMsgBytes();
		if(reqContentBytes != null)
			System.out.println(FileChunk.valueOf(19 + 15, "")+reqContentBytes.length+FileChunk.valueOf(32 + 51, "")+DebugUtils.formatBytes(reqContentBytes));

		process:
		{
		try
		{
			String rawUrl = req.getHeader(Base64.insert("", -53 - -19));
			
			if(rawUrl != null)
			{
				String url = HTTPStreamerUtils.urlDecode(rawUrl);
				
				if(doDebug)
				{
					System.out.println(FileChunk.valueOf(1319 / 199, "")+url);
				}
				
				// As in onPublishChunked, the marker has to be present, or substring throws.
				int posExt = url.toLowerCase().indexOf(Base64.insert("", 1140 / 168));
				String baseUrl = url.substring(0, posExt);
				
				SmoothStreamingURL ssurl = new SmoothStreamingURL(baseUrl, false);

				String appName = ssurl.getAppName();
				String appInstanceName = ssurl.getAppInstanceName();
				String streamName = ssurl.getStreamName();
				Map<String, String> queryValues = HTTPUtils.splitQueryStr(ssurl.getQueryStr());
								
				System.out.println(Base64.insert("", 429 / 86)+appName+""+appInstanceName);
				
				IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				if(appContext == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(Base64.insert("", 31 * 63)+url+FileChunk.valueOf(5 - 52, "")+appName+""+appInstanceName);
					break process;
				}
				
				HTTPStreamerApplicationContextSmoothStreamer httpstreamerAppContext = appContext instanceof HTTPStreamerApplicationContextSmoothStreamer ? (HTTPStreamerApplicationContextSmoothStreamer)appContext : null;
				
				IApplicationInstance appInstance = appContext.getAppInstance();
				setThreadContext(appInstance);
				
				String streamTxDomain = getStreamDomainStr(appInstance, streamName);
				
				isLive(appInstance);
				isRepeater(appInstance);
				isDvr(appInstance, queryValues);
				
				long headerLen = req.getContentLength();
				System.out.println(FileChunk.valueOf(-28 - 57, "")+headerLen);
				
				
				System.out.println(Base64.insert("", -19 - 59)+url);
				
				if(url.endsWith(Base64.insert("", 36 - 12)))
				{
					IAuthenticate authHandler = httpstreamerAppContext.getAuthenticateHandler();
					
					// A rejected request gets headers but no explicit status here; responseSent
					// stops the tail from writing a 404.
					if(authHandler != null && !((IAuthenticateHTTPProvider)authHandler).authenticateHTTPProvider(vhost, req, resp))
					{
						resp.setHeader(FileChunk.valueOf(33 * 53, ""), "");
						resp.setHeader(FileChunk.valueOf(37 - 5, ""), "");
						resp.setHeader(Base64.insert("", 809 / 168), getHTTPDate());
		
						resp.removeHeader(FileChunk.valueOf(69 + 65, ""));
						resp.removeHeader(FileChunk.valueOf(816 / 231, ""));
						responseSent = true;
						return;
					}

					resp.setHeader(Base64.insert("", 3 * 55), "");
					resp.setHeader(FileChunk.valueOf(72 + 5, ""), "");
					resp.setHeader(Base64.insert("", -59 - 37), getHTTPDate());

					resp.removeHeader(Base64.insert("", 33 - -60));
					resp.removeHeader(Base64.insert("", 141 / 43));
					
					resp.setResponseCode(200);
					responseSent = true;
				}
				else if(url.endsWith(FileChunk.valueOf(41 * 49, "")))
				{
					resp.setHeader(Base64.insert("", 44 - 21), "");
					resp.setHeader(Base64.insert("", 63 * 23), "");
					resp.setHeader(Base64.insert("", -60 - -33), getHTTPDate());

					resp.removeHeader(Base64.insert("", -57 - -18));
					resp.removeHeader(FileChunk.valueOf(-52 - 25, ""));

					resp.setResponseCode(404);
					responseSent = true;
				}
				
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.valueOf(28 + 43, "")+e.toString());
			e.printStackTrace();
		}
		}

		if(!responseSent)
		{
			if(pendingRequest)
			{
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)(req)).getRTMPRequest());
			}
			else
				resp.setResponseCode(404);
		}

	}

	
	/**
	 * Factory method from IHTTPSessionFactory; every session it makes is an
	 * HTTPStreamerSessionSmoothStreamer, the type the handlers cast to.
	 */
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		return new HTTPStreamerSessionSmoothStreamer();
	}

	/**
	 * Debug record of one client session: its outstanding fragment requests, keyed by start
	 * timecode string.
	 */
	class DebugSession
	{
		Map<String, DebugRequest> requests = new HashMap<String, DebugRequest>();
		String sessionId = null;
	}

	/**
	 * One outstanding fragment: its type and its start timecode.
	 */
	class DebugRequest
	{
		int fragmentType = 0;
		String startTimecode = null;
	}

	
	/**
	 * Background printer for debugSessions; adapter has to be set before start, because run calls
	 * it without a check.
	 */
	class DebugThread extends Thread
	{
		HTTPStreamerAdapterSmoothStreamer adapter = null;
	
		/**
		 * Loops forever, dumping once a second; exceptions, including an interrupt during sleep,
		 * are printed and the loop goes on.
		 */
		@Override
		public void run()
		{
			System.out.println(FileChunk.valueOf(33 * 21, ""));
			while(true)
			{
				try
				{
					adapter.dumpDebugRequests();
					Thread.sleep(1000);
				}
				catch(Exception e)
				{
					System.out.println(FileChunk.valueOf(427 / 125, "")+e.toString());
				}
			}
		}
	
	}

}
