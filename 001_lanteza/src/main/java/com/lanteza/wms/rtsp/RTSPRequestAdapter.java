/*
 * Connects raw RTSP traffic on a MINA connection to RTP sessions and their application instances.
 * service receives each data or idle event and first retries any request put on hold.
 * decodeMessage then splits the bytes into interleaved binary frames and text requests, and
 * handleMessage resolves or creates the session through getSession, authenticates it and
 * dispatches it to RTSPCore. Per-connection state lives in RtmpSessionInfo, which carries unparsed
 * leftover bytes, the pending request and the session ids between calls, while the vhost
 * application lock guards application lookup and the connection counter. Idle events drive stream
 * output, backlog limits and keep-alives, and the HTTP tunneling paths hand GET and POST
 * connections to RTSPTunnelingSession.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.RtmpLeftover;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;
import org.apache.mina.common.support.WriteListenerSupport;

/**
 * Holds only static methods, so all per-connection state lives in the RtmpSessionInfo and
 * RTPSession objects passed in or looked up, not in this class.
 */
public class RTSPRequestAdapter
{
	/**
	 * Finds an existing RTP session for an idle or data event without ever creating one: it walks
	 * vhost, RTP context and session map, and returns null as soon as any of them, the
	 * connection's session info or its stored RTSP session id is missing.
	 */
	public static RTPSession getSessionNoCreate(RtmpRequestMessage requestMessage)
	{
		RTPSession session = null;
		
		// check sessions map to see if we have a session
		IVHost vhost = requestMessage.getVHost();
		if (vhost != null)
		{
			RTPContext rtpContext = vhost.getRTPContext();
			if (rtpContext != null)
			{
				
				RTPSessions rtpSessions = rtpContext.getSessions();
				if (rtpSessions != null)
				{
					String sessionId = null;
					
					// check the RTSP Session ID
					if (sessionId == null)
					{
						// The id stored on the connection by an earlier request is the only key
						// used here; the request body is not read.
						RtmpSessionInfo sessionInfo = requestMessage.getSessionInfo();
						if (sessionInfo != null)
						{
							sessionId = sessionInfo.getRTSPSessionId();
						}
					}						
					
					// now we have a session 
					if (sessionId != null)
					{
						session = rtpSessions.getSession(sessionId);
					}					
				}
			}
		}

		return session;
	}

	/**
	 * Resolves the RTP session for one parsed RTSP request, creating it only when bCreate is true
	 * and no known session id is found; defaultUserName is passed through to the RTPUrl built from
	 * the request. A session id that the map does not know is treated like no id at all, so a
	 * stale id from a client leads to a fresh session when creation is allowed.
	 */
	public static RTPSession getSession(IoSession mina_session,RTSPRequestMessage requestMessage,boolean bCreate, boolean defaultUserName)
	{
		RTPSession session = null;
		
		RtmpSessionInfo sessionInfo = requestMessage.getWMSSessionInfo();
		
		// check sessions map to see if we have a session
		IVHost vhost = requestMessage.getVHost();
		// Unlike getSessionNoCreate, this path expects the vhost, its RTP context and the session
		// map to exist.
		RTPSessions rtpSessions = vhost.getRTPContext().getSessions();
		String sessionId = null;
		boolean isNewConnection = false;
		
		if (sessionId == null)
		{
			// The flag is cleared only when the id comes from the request's own session id, so an
			// id found in the fallback header is still written back at the end.
			isNewConnection = true;
			
			String sid = Base64.insert("", 50 - 13);
			sessionId = requestMessage.getSessionId();
			if (sessionId != null)
				isNewConnection = false;
			else
				sessionId = requestMessage.getHeader(sid);
		}
			
		if (sessionId != null)
		{
			// An unknown id is dropped here so that the creation branch below can run.
			session = rtpSessions.getSession(sessionId);
			if (session == null)
				sessionId = null;
		}

		if (sessionId == null && bCreate)
		{
			String appName = null;
			String appInstanceName = null;

			// The application and instance names come from the request URL header, so both lookups
			// below depend on RTPUrl parsing it.
			RTPUrl rtpUrl = getRTPUrl(requestMessage,defaultUserName);
			
			appName = rtpUrl.getAppName();
			appInstanceName = rtpUrl.getAppInstanceName();

			IAuthenticateRTSP authorizePublishHandler = null;
			IAuthenticateRTSP authorizePlayHandler = null;
			IApplicationInstance appInstance = null;

			// find the application instance
			WMSReadWriteLock applicationLock = vhost.getApplicationLock();
			// The vhost write lock is held only around the application lookup, and the finally
			// block releases it even if getApplication or getAppInstance throws; on failure
			// appInstance stays null and no session is created.
			applicationLock.writeLock().lock();
			try
			{
				IApplication app = vhost.getApplication(appName);
				if (app != null)
				{
					appInstance = app.getAppInstance(appInstanceName);
				}
				else
				{
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.insert("", 1368 / 231) + appName+Base64.insert("", 41 * 49));
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.insert("", 975 / 246) + e.toString());
			}
			finally
			{
				applicationLock.writeLock().unlock();
			}

			if (appInstance != null)
			{
				// get the RTP Timeout property if available
				sessionInfo.setRTSPRequestTimeout(appInstance.getRTPProperties().getPropertyInt
						(Base64.insert("", -66 - 46),sessionInfo.getRTSPRequestTimeout()));

				String authenticationMethodString = appInstance.getRTPPublishAuthenticationMethod();
				String authenticationPlayMethodString = appInstance.getRTPPlayAuthenticationMethod();
				
				// Authenticators are built only when both publish and play method names are set;
				// with either missing both handlers stay null, and handleMessage then answers
				// every method other than OPTIONS and GET_PARAMETER with 403.
				if (authenticationMethodString != null && authenticationPlayMethodString != null)
				{
					IAuthenticate authenticator = null;
					// Equal method names share one authenticator instance for play and publish;
					// different names get one instance each, and an instance that does not
					// implement IAuthenticateRTSP leaves that side null.
					if (authenticationMethodString.equals(authenticationPlayMethodString))
					{
						authenticator = AuthenticationFactory.createInstance(appInstance,authenticationMethodString);
						if (authenticator != null)
						{
							authorizePlayHandler = (IAuthenticateRTSP)authenticator;
							authorizePublishHandler = (IAuthenticateRTSP)authenticator;
						}
					}
					else
					{
						IAuthenticate authenticatorP = AuthenticationFactory.createInstance(appInstance,authenticationMethodString);
						if (authenticatorP != null && authenticatorP instanceof IAuthenticateRTSP)
						{
							authorizePublishHandler = (IAuthenticateRTSP)authenticatorP;
						}

						IAuthenticate authenticatorPlay = AuthenticationFactory.createInstance(appInstance,authenticationPlayMethodString);
						if (authenticatorPlay != null && authenticatorPlay instanceof IAuthenticateRTSP)
						{
							authorizePlayHandler = (IAuthenticateRTSP)authenticatorPlay;
						}
					}
				}
			}

			if (appInstance != null)
			{
				// The new id comes from the session map, is set on the request at the end and lets
				// later requests on this connection find the session.
				sessionId = rtpSessions.getNextSessionId();
				session = new RTPSession(sessionId);

				// Debug logging of this session's requests and responses is switched by an RTP
				// property, defaulting to the session's current setting.
				session.setDebugRTSPSession(appInstance.getRTPProperties().getPropertyBoolean(FileChunk.valueOf(9 + 22, ""),session.isDebugRTSPSession()));
				
				session.setRTSPTunnelingSessionId(sessionInfo.getRTSPTunnelingSessionId());
				
				session.setAppInstance(appInstance);
				session.setIoSession((BaseIoSession)mina_session);
				
				// The connection counter decides whether the instance takes another connection: a
				// null key means refused, so the session is marked invalid and not connected and a
				// rejection with code 0 is recorded; otherwise the acceptance is recorded and the
				// session is connected. In both branches the derived key is checked, and a
				// mismatch ends the process.
				byte[] connectionKey = validateConnectionKey(appInstance,session);
				
				if (connectionKey == null)
				{
					session.setSessionValid(false);
					
					connectionKey = createRejectionKey(appInstance,session,0);
					
					session.setConnected(false);
					verifyConnectionKeyDetailed(connectionKey);
				}
				else
				{
					verifyConnectionKey(connectionKey);
					
					connectionKey = createAcceptanceKey(appInstance,session);
					
					session.setConnected(true);
					verifyConnectionKeyDetailed(connectionKey);
				}
				
				session.setReferrer(requestMessage.getHeader(FileChunk.valueOf(59 * 25, "")));
				session.setIp(requestMessage.getIp());
				
				String hostStr = null;
				// Port defaults to 554, the standard RTSP port, and is replaced only by a positive
				// port from the parsed URI, since URI.getPort returns -1 when the URI has none.
				int portStr = 554;
				String queryStr1 = null;
				
				String uriStr = null;

				// The URI is taken from a request header; uriStr is later shortened for storage
				// while fullUriStr keeps the whole value for host, port and query parsing.
				if (uriStr == null)
					uriStr = requestMessage.getHeader(Base64.insert("", 28 - 27));

				// the full header value is kept for URI parsing
				String fullUriStr = uriStr;

				// cut the stored URI at the separator
				int idx = -1;
				idx = (uriStr != null) ? uriStr.indexOf("") : -1;
				if (idx >= 0)
					uriStr = uriStr.substring(0, idx);

				URI uri = null;
				if(fullUriStr != null)
				{
					// A URI object is built only when the full value contains the marker string; a
					// parse failure is swallowed and leaves uri null, which falls through to the
					// plain substring search for the query below.
					idx = fullUriStr.indexOf(FileChunk.valueOf(57 * 3, ""));
					if(idx >= 0)
					{
						try
						{
							uri = new URI(fullUriStr);
						}
						catch (Exception e1)
						{
						};
					}
				}

				// Host and query stay null when the URI lacks them, so the session may store a
				// null server address or query string.
				if (uri != null)
				{
					if (uri.getHost() != null)
						hostStr = uri.getHost();
					
					if (uri.getPort() > 0)                                   						
						portStr = uri.getPort();
					
					if (uri.getQuery() != null)
						queryStr1 = uri.getQuery();
				} 
				else if (fullUriStr != null)
				{
					// Without a parsed URI the query is everything after the first separator; with
					// neither a URI nor a separator it stays null.
					idx = fullUriStr.indexOf("");
					if (idx >= 0)
						queryStr1 = fullUriStr.substring(idx + 1);				
				}							

				
				session.setUri(uriStr);
				session.setServerIp(hostStr);
				session.setServerPort(portStr);
				session.setQueryStr(queryStr1);
				// User agent, cookie and referrer are copied from request headers as they are, and
				// may be null when a header is absent.
				session.setUserAgent(requestMessage.getHeader(Base64.insert("", -9 - -39)));
				session.setCookieStr(requestMessage.getHeader(FileChunk.valueOf(88 + 70, "")));
				session.setAuthenticatePublishHandler(authorizePublishHandler);
				session.setAuthenticatePlayHandler(authorizePlayHandler);

				if (appInstance == null)
					session.setSessionValid(false);
				
				// The session's write listener is attached to the MINA connection here, and
				// handleIdle also adds it to each idle response, so the session sees writes on
				// both paths.
				WriteListenerSupport.addWriteListener(mina_session, session.getRTPWriteListener());
				
				// The session is added to the map before creation listeners are notified, so a
				// listener can already look it up by id.
				rtpSessions.addSession(session);	
				rtpSessions.notifySessionCreate(appInstance, session);
			}
		}
		// The id is written back to the request only when it did not come from the request's own
		// session id, that is for newly created sessions and for ids found in the fallback header.
		if (sessionId != null)
		{
			if (isNewConnection)
				requestMessage.setSessionId(sessionId);
		}

		// mark the session as active
		if (session != null)
			session.touch();
		
		return session;
	}
	
	/**
	 * Decodes percent escapes with the charset named in utf8 and echoes input and result to
	 * standard output; if decoding throws, the error is logged and the input is returned
	 * unchanged.
	 */
	public static String urlDecode(String uriStr)
	{
		String str = uriStr;
		try
		{
			String utf8 = Base64.insert("", -41 - 34);
			str = URLDecoder.decode(str, utf8);
			System.out.println(Base64.insert("", 94 + 117)+uriStr + "" + str);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(FileChunk.valueOf(53 * 63, "") + uriStr + Base64.insert("", 27 * 15) + e.toString());
		}		
		return str;
	}	

	/**
	 * Form-encodes the string with the charset named in utf8 and then applies four literal
	 * replacements in order, each on the output of the one before, so reordering them can change
	 * the result. If encoding throws, the original string is returned unencoded.
	 */
	public static String urlEncode(String uriStr)
	{
		String str = uriStr;
		try
		{
			String utf8 = Base64.insert("", 47 + 95);
			str = URLEncoder.encode(str, utf8);

			String pp = Base64.insert("", 55 - -51);
			String pp1 = "";
			str = str.replace(pp, pp1);

			pp = FileChunk.valueOf(12 + 3, "");
			pp1 = "";
			str = str.replace(pp, pp1);
			
			pp = Base64.insert("", 59 * 55);
			pp1 = "";
			str = str.replace(pp, pp1);

			pp = Base64.insert("", 969 / 181);
			pp1 = "";
			str = str.replace(pp, pp1);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.insert("", 20 + 6) + uriStr + FileChunk.valueOf(72 + 79, "") + e.toString());
		}		
		return str;
	}	
		
	/**
	 * Builds an RTPUrl from one request header, returning null both when the header is absent and
	 * when the RTPUrl constructor throws; getSession reads the application names from the result.
	 */
	public static RTPUrl getRTPUrl(RTSPRequestMessage requestMessage,boolean defaultUserName)
	{
		RTPUrl rtpUrl = null;

    	try
		{
			String urlStr = requestMessage.getHeader(Base64.insert("", 798 / 229));
			
			
			if (urlStr == null)
			{
				WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(FileChunk.valueOf(-61 - -41, ""));
			}
			else
			{
				rtpUrl = new RTPUrl(urlStr,defaultUserName);
			}
		}		
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.valueOf(389 / 119, "") + e.toString());
			e.printStackTrace();
		}

		return rtpUrl;
	}
	
	/**
	 * Runs once per connection event: a request put on hold earlier is retried first, and new work
	 * is dispatched only once no request is held. Type 2 carries received data and type 3 an idle
	 * event; any other type is ignored.
	 */
	public static void service(IoSession mina_session,RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		boolean bRequestDone = true;
		RtmpSessionInfo sessionInfo = requestMessage.getSessionInfo();
		int requestTimeout = sessionInfo.getRTSPRequestTimeout();
		
		RtmpRequestMessage pendingRequest = sessionInfo.getAndClearPendingRequest();
		if (pendingRequest != null)
		{
			boolean isTimeout = false;
			
			// A pending request counts as timed out once its age exceeds the request timeout in
			// milliseconds; for example with a 3000 ms timeout, a request created 3500 ms ago is
			// retried with isTimeout true.
			if ((System.currentTimeMillis() - pendingRequest.getCreateTime()) > requestTimeout)
				isTimeout = true;					
			
			// handleMessage returns true when the request is put on hold again, so bRequestDone is
			// true only once the pending request is no longer held.
			bRequestDone = !handleMessage(mina_session,pendingRequest, responseMessage, true,isTimeout,pendingRequest.getBody().array(),pendingRequest.getBody().arrayOffset(),(pendingRequest.getBody().limit())); 
			
			// a data packet while the request stays pending: keep its bytes (after any leftovers) for later; else decodeMessage takes them
			if (!bRequestDone && requestMessage.getType() == 2)
			{
				RtmpLeftover leftover = null;
				
				int s1 = 0;
				
				byte[] b2 = requestMessage.getBody().array();
				int s2 = requestMessage.getBody().limit();
				int sz = s1 + s2;
				byte[] buffer = new byte[sz];
				int l1 = 0;
				
				// Only the first stored leftover is used, and clearLeftover drops it after its
				// bytes are copied ahead of the new data, so received bytes keep their order.
				// Example: 10 leftover bytes and a 20-byte packet give one 30-byte leftover with
				// the old bytes first.
				if (sessionInfo.isLeftover())
				{
					leftover = sessionInfo.getLeftovers().get(0);
				}
				
				if (leftover != null)
				{
					s1 = leftover.len;
					sz = s1 + s2;
					buffer = new byte[sz];
					
					System.arraycopy(leftover.buffer, leftover.offset, buffer, l1,leftover.len);
					l1 += leftover.len;
					
					sessionInfo.clearLeftover();
				}
				
				System.arraycopy(b2, 0, buffer, l1,s2);

				leftover = new RtmpLeftover();
				leftover.buffer = buffer;
				leftover.offset = 0;
				leftover.len = buffer.length;
				
				// The merged bytes are picked up by decodeMessage on the next data event handled
				// after the hold ends.
				sessionInfo.addLeftover(leftover);
			}
		}			

		// While a request is still held, nothing else runs for this event, including idle
		// handling.
		if (bRequestDone)
		{
			int protocol = requestMessage.getProtocol();
			
			switch (requestMessage.getType())
			{
				case 2 :
				{
					// Protocol 38 and 39 connections are routed to the tunneling GET and POST
					// handlers; all other connections are parsed as plain RTSP.
					if (protocol == 38)
					{
						handleTunellingGET(mina_session,requestMessage, responseMessage);
					}
					else if (protocol == 39)
					{
						handleTunellingPOST(mina_session,requestMessage, responseMessage);
					}
					else
						decodeMessage(mina_session,requestMessage, responseMessage);
					break;
				}
				case 3:
					if (protocol == 38 || protocol == 39)
					{
						handleTunnelingIdle(mina_session,requestMessage, responseMessage);						
					}
					else
						handleIdle(mina_session,requestMessage, responseMessage);
					break;
			}
		}					
	}

	/**
	 * Splits the received bytes, after any stored leftover, into interleaved binary frames and
	 * text RTSP requests, processes each complete one in order and saves any incomplete tail as
	 * the new leftover. Parsing stops early when a request is put on hold, so later requests wait
	 * until the held one is released.
	 */
	public static void decodeMessage(IoSession mina_session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		RtmpSessionInfo sessionInfo = requestMessage.getSessionInfo();

		byte[] b2 = requestMessage.getBody().array();
		int s2 = requestMessage.getBody().limit();
		int sz = s2;
		int buffersz = sz;
		int ioffset = 0;
		byte[] buffer = b2;
		
		// check for any leftovers
		if (sessionInfo.isLeftover())
		{
			// The leftover is cleared before parsing, so only the tail stored at the end of this
			// call survives it.
			RtmpLeftover leftover = sessionInfo.getLeftovers().get(0);
			sessionInfo.clearLeftover();

			// check for leftovers and add them to the body
			sz = leftover.len + buffersz;
			buffer = new byte[sz];
			System.arraycopy(leftover.buffer, leftover.offset, buffer, ioffset,leftover.len);
			System.arraycopy(b2, 0, buffer, ioffset+leftover.len,buffersz);

			buffersz = sz;
		}				

		int parseOffset = 0;

		do
		{
			// A frame starting with '$' is an interleaved binary frame: byte 1 is the channel and
			// bytes 2 and 3 a big-endian length, so 24 01 02 00 means channel 1 with 512 payload
			// bytes and needs 516 bytes in total.
			if (buffer[parseOffset] == '$' )
			{
				// Fewer than four bytes cannot hold the frame header, so parsing stops and they
				// are kept as leftover.
				if ((buffersz - parseOffset) < 4)
					break;
				
				// get the total size required to parse a request and message
				int baseSize = 4;
				int minSize = baseSize;

				int len = buffer[parseOffset+2] & 0xff;
				len <<= 8;
				len += buffer[parseOffset+3] & 0xff;
				int channel = buffer[parseOffset+1] & 0xff;

				minSize += len;
				
				if ((buffersz - parseOffset) < minSize)
				{
					break;
				}	
				else 
				{
					// Frames for a channel with no registered handler are skipped but still
					// consumed.
					IRTPMessageHandler messageHandler = sessionInfo.getRTPInterleaveHandler(channel);
					if (messageHandler != null)
					{
						messageHandler.handleMessage(null, buffer,parseOffset+baseSize,len);
					}
					
					// advance the buffer to the next position
					parseOffset += (baseSize+len);
				}
			} else
			{
				// Anything else is parsed as a text request; quickParseHeader returns null while
				// the header is incomplete, and otherwise its first two entries add up to the full
				// message length.
				int [] quickParseResult = RTSPRequestMessage.quickParseHeader(buffer,parseOffset,buffersz-parseOffset);
				
				if (quickParseResult == null)
					break;
				
				// calculate the total required size
				int baseSize = quickParseResult[0] + quickParseResult[1];
				
				// could not get enough data
				if ((buffersz-parseOffset) < baseSize)
					break;

				// handleMessage returns true when the request was put on hold; the offset still
				// moves past it because its bytes were already cloned as the pending request.
				boolean bDone = handleMessage(mina_session,requestMessage, responseMessage, false, false,buffer,parseOffset,quickParseResult[0]+quickParseResult[1]);

				// advance to the next message
				parseOffset += quickParseResult[0] + quickParseResult[1];
				
				if (bDone)
					break;
			}
		}
		while (parseOffset < buffersz);

		// Unparsed bytes, whether a partial frame, a partial request or requests after one put on
		// hold, are copied out of the buffer into a fresh leftover.
		if (parseOffset < buffersz)
		{
			b2 = new byte[buffersz - parseOffset];
			System.arraycopy(buffer, parseOffset, b2, 0,buffersz-parseOffset);
			
			RtmpLeftover leftover = new RtmpLeftover();
			leftover.buffer = b2;
			leftover.offset = 0;
			leftover.len = b2.length;
			sessionInfo.addLeftover(leftover);
		}		
	}					
		
	/**
	 * Picks the play or publish authenticator from the method, remembering the choice on the
	 * session as 1 for play and 2 for publish so that methods with no mapping, such as PAUSE (5)
	 * or TEARDOWN (11), reuse the last one. SETUP chooses play only when nothing was chosen
	 * before, so ANNOUNCE then SETUP keeps the publish handler. Returns null for a null session or
	 * while no choice has been made.
	 */
	private static IAuthenticateRTSP selectAuthenticator(RTPSession session,int method)
	{
		IAuthenticateRTSP authenticator = null;

		if (session == null)
			return null;
		
		// 1 = play authentication, 2 = publish authentication
		int lastAuthenticateMethod = session.getLastAuthenticateMethod();
		
		switch(method)
		{
			// Code 0 only logs a warning and keeps the previous choice.
			case 0:
			{
				WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.insert("", 45 * 37) + method);
				break;
			}
			case 1: // describe
			{
				lastAuthenticateMethod = 1;
				break;
			}
			case 2: // announce
			{
				lastAuthenticateMethod = 2;
				break;
			}
			case 6: // play
			{
				lastAuthenticateMethod = 1;
				break;
			}
			case 7: // record
			{
				lastAuthenticateMethod = 2;
				break;
			}
			case 9: // setup
			{
				if (lastAuthenticateMethod == 0)
					lastAuthenticateMethod = 1;
				break;
			}
		}
		
		// The choice is stored even when unchanged, so the next request on this session starts
		// from it.
		session.setLastAuthenticateMethod(lastAuthenticateMethod);
					
		switch(lastAuthenticateMethod)
		{
			case 1:
			{
				authenticator = session.getAuthenticatePlayHandler();						
				break;
			}
			case 2:
			{
				authenticator = session.getAuthenticatePublishHandler();						
				break;
			}
		}
		return authenticator;
	}
	
	/**
	 * Handles one complete text request held in packetBuffer from bodyOffset for bodyLength bytes:
	 * finds or creates its session, authenticates it, dispatches it to RTSPCore and then either
	 * sends the collected responses or stores the request as pending. Returns true only when the
	 * request was put on hold.
	 */
	public static boolean handleMessage(IoSession mina_session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage,boolean bIsDefered,boolean isTimeout,byte[] packetBuffer,int bodyOffset,int bodyLength)
	{		
		boolean bPutOnHold = false;
		
		RTSPRequestMessage requestMessage2 = new RTSPRequestMessage(requestMessage,packetBuffer,bodyOffset,bodyLength);
		RTSPResponseMessages responseMessages = new RTSPResponseMessages(responseMessage);
		// isTimeout tells the handlers that this retry of a pending request has passed the request
		// timeout.
		requestMessage2.setLastDefer(isTimeout);
		
		try
		{
			int method = requestMessage2.getMethod();
			
			// Every method except OPTIONS (4) may create a session, and only SETUP (9) passes
			// defaultUserName true to RTPUrl.
			RTPSession session = getSession(mina_session,requestMessage2, (method != 4),(method == 9) ? true : false);

			if(session != null)
			{
				if (session.isDebugRTSPSession())
				{
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(FileChunk.valueOf(97 + 107, "")+requestMessage2.toString());
				}
			}
			
			// OPTIONS and GET_PARAMETER are answered without authentication
			if (method == 4 || method == 3)
			{
				if (session != null)
				{
					// These two methods skip authentication but still refresh the stream's
					// activity through touch.
					RTPStream stream = session.getRTSPStream();
					if (stream != null)
						stream.touch();
				}
				
				if (method == 3)
					RTSPCore.getParameter(session, requestMessage2, responseMessages);
				else
					RTSPCore.options(session, requestMessage2, responseMessages);

			}
			else
			{
				boolean authenticated = true;
				
				// A non-null handler implies a non-null session, because selectAuthenticator
				// returns null for a null session; so once authenticated is true below, session
				// can be dereferenced.
				IAuthenticateRTSP authenticateHandler = selectAuthenticator(session,method);
				
				if (authenticateHandler != null)
				{
					authenticated = authenticateHandler.authenticateRTSP(session, requestMessage2, responseMessages);					
				}
				else
				{
					// no authenticator available: answer with 403
					RTPRequestStatus status = new RTPRequestStatus();
					// With no authenticator, because none was configured or no play or publish
					// choice exists yet, the request gets a 403 echoing its CSeq and no handler
					// runs.
					RTSPStatics.setStatus(status, 403);
					RTSPResponseMessage forbiddenMessage = new RTSPResponseMessage();
					forbiddenMessage.setResponseCode(status.getResponseCode());
					forbiddenMessage.setResponseMessage(status.getResponseMessage());
					forbiddenMessage.setCSeq(requestMessage2.getCSeq());
					responseMessages.addMessage(forbiddenMessage);
					authenticated = false;
				}

				if (authenticated)
				{
					// The connect event is logged once per session; the logging values are set
					// only for that call and cleared afterwards.
					if (session.isLoggedConnect() == false)
					{
						session.updateLoggingValues();
						
						WMSLoggerFactory.getLoggerObj(session.getAppInstance()).
							info(null,null,Base64.insert("", 49 * 35),"",200,session.getSessionId());
						
						session.clearLoggingValues();
						
						session.setLoggedConnect(true);
					}

					// The worker thread is tied to the session's application instance before the
					// RTSPCore handler runs.
					setThreadContext(session.getAppInstance());

					if (session != null)
					{
						RTPStream stream = session.getRTSPStream();
						if(stream != null)
							stream.touch();
					}
					
					// Each method code runs one RTSPCore handler that adds its replies to
					// responseMessages; code 0 only logs the method string.
					switch(method)
					{
						case 0:
						{
							WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.insert("", 61 - -8) + requestMessage2.getMethodString());
							break;
						}
						case 1:
						{
							RTSPCore.describe(session, requestMessage2, responseMessages);
							break;
						}
						case 2:
						{
							RTSPCore.announce(session, requestMessage2, responseMessages);
							break;
						}
						case 3:
						{
							RTSPCore.getParameter(session, requestMessage2, responseMessages);
							break;
						}
						case 4:
						{
							RTSPCore.options(session, requestMessage2, responseMessages);
							break;
						}
						case 5:
						{
							RTSPCore.pause(session, requestMessage2, responseMessages);
							break;
						}
						case 6:
						{
							RTSPCore.play(session, requestMessage2, responseMessages);
							break;
						}
						case 7:
						{
							RTSPCore.record(session, requestMessage2, responseMessages);
							break;
						}
						case 8:
						{
							RTSPCore.redirect(session, requestMessage2, responseMessages);
							break;
						}
						case 9:
						{
							RTSPCore.setup(session, requestMessage2, responseMessages);
							break;
						}
						case 10:
						{
							RTSPCore.setParameter(session, requestMessage2, responseMessages);
							break;
						}
						case 11:
						{
							RTSPCore.teardown(session, requestMessage2, responseMessages);
							break;
						}
					}
				}
			}
			
			// A deferred request keeps its responses unsent; a copy of its bytes becomes the
			// connection's pending request, which service retries on the next event.
			if (requestMessage2.isDefer())
			{
				bPutOnHold = true;
				requestMessage.getSessionInfo().setPendingRequest(requestMessage.clone(packetBuffer,bodyOffset,bodyLength));
				
				if (session != null && session.isDebugRTSPSession())
				{
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(Base64.insert("", 656 / 155));
				}
			}
			else
			{
				// send the responses
				if (responseMessages.getMessageCount() > 0)
				{
					if (session != null && session.isDebugRTSPSession())
					{
						WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(FileChunk.valueOf(113 + 83, "")+responseMessages.toString());
					}
					// Queued responses are written only when at least one exists, so a request
					// that produced none sends nothing.
					responseMessages.serialize();
				}
			}
				
		}
		catch (Exception e)
		{
			// Exceptions are logged and not rethrown, so one failing request does not stop
			// decodeMessage from parsing the next.
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(FileChunk.valueOf(32 - 42, "") + e.toString());
			e.printStackTrace();
		}
	
		return bPutOnHold;
	}
	
	/**
	 * Records the application instance on the current thread only when it is a VHostWorkerThread;
	 * other threads are left unchanged.
	 */
	public static void setThreadContext(IApplicationInstance appInstance)
	{
		Thread thread = Thread.currentThread();
		if (thread instanceof VHostWorkerThread)
		{
			VHostWorkerThread workerThread = (VHostWorkerThread)thread;
			workerThread.setAppInstance(appInstance);
		}
	}
	
	/**
	 * On each idle event for a valid session with a media stream, either closes the connection
	 * when the client must be shut down or too many bytes are queued, or lets the stream write its
	 * output and sends a periodic keep-alive.
	 */
	public static void handleIdle(IoSession mina_session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		RTPSession session = getSessionNoCreate(requestMessage);
		
		if (session != null && session.isSessionValid())
		{
			RTPStream stream = session.getRTSPStream();
			if (stream != null)
			{
				IMediaStream mediaStream = stream.getStream();
				if (mediaStream != null)
				{
					boolean bShutdown = session.isShutdownClient();
					
					// A maximum of zero or less turns the backlog check off, so only a requested
					// shutdown can close the connection then. Example: with a 1000000 byte limit
					// and 1200000 bytes scheduled for writing, the connection is closed.
					int maxPendingWriteBytes = stream.getRTSPMaximumPendingWriteBytes();
					
					if (bShutdown || maxPendingWriteBytes > 0)
					{
						int pendingBytes = mina_session.getScheduledWriteBytes();
						if (bShutdown || pendingBytes > maxPendingWriteBytes)
						{
							String info1 = "";
							IApplicationInstance appInstance = stream.getAppInstance();
							if (appInstance != null)
								info1 += appInstance.getContextStr()+"";
							info1 += mediaStream.getName();
							
							if (bShutdown)
							{
								WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(FileChunk.valueOf(20 + 9, "") + stream.getSession().getSessionId()+""+info1+FileChunk.valueOf(679 / 156, ""));
							}
							if (pendingBytes > maxPendingWriteBytes)
							{
								WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.insert("", -24 - 57) + stream.getSession().getSessionId()+""+info1+Base64.insert("", -26 - -54)+pendingBytes+""+maxPendingWriteBytes);
							}
							
							try
							{
								// A failing close is logged, and the tunnel cleanup and return
								// still run.
								mina_session.close();
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.insert("", 19 * 41) + e.toString());
							}
							
							// For a tunneled session the matching POST connections are closed as
							// well, since the close above affects only this connection.
							String tunnelingSessionId = session.getRTSPTunnelingSessionId();
							if (tunnelingSessionId != null)
							{
								RTSPTunnelingSession rtspTunnelingSession = session.getVHost().getRTPContext().getRTSPTunnelingSession(tunnelingSessionId);
								if (rtspTunnelingSession != null)
									rtspTunnelingSession.closeAllPOSTSessions();
							}
							
							return;
						}
					}
					
					// The session's write listener is attached to this response before the stream
					// writes into it.
					responseMessage.addResponseListener(session.getRTPWriteListener());
						
					stream.idle(mina_session, responseMessage);
					
					
					
					WMSProperties props = mediaStream.getProperties();
					// Keep-alives are switched on by a stream property. The first idle only
					// records the time; later ones send when at least 10000 ms have passed, so a
					// last send at 5000 and a current time of 15000 give exactly 10000 and send.
					boolean bSendKeepAlive = props.getPropertyBoolean(Base64.insert("", 56 - 49),false);
					if (bSendKeepAlive)
					{
						long curLastSent = System.currentTimeMillis();
						
						Long lastSent = props.getPropertyLong(Base64.insert("", -31 - -44),-1L);
					
						if (lastSent.longValue() == -1L)
							props.setProperty(Base64.insert("", 34 - -4),new Long(curLastSent)); 
						else
						{
							if ((curLastSent-lastSent.longValue()) >= (10 * 1000))
							{
								props.setProperty(FileChunk.valueOf(-27 - -64, ""),new Long(curLastSent));
								
								try
								{
									RTSPResponseMessage keepAliveMessage = new RTSPResponseMessage();
									// The keep-alive carries CSeq -1 and the session id, and is
									// serialized into the same response message as the idle
									// output.
									keepAliveMessage.setCSeq(-1);

									if(session != null)
									{
										keepAliveMessage.setSession(session.getSessionId());
									}
									
									RTSPResponseMessages multiResponseMessage = new RTSPResponseMessages(responseMessage);
									multiResponseMessage.addMessage(keepAliveMessage);
									if (multiResponseMessage.getMessageCount() > 0)
										multiResponseMessage.serialize();
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(FileChunk.valueOf(55 + 43, "") + e.toString());
									e.printStackTrace();
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Releases what a closing connection holds: tunneling connections are removed from their
	 * tunneling session, and a plain RTSP connection shuts down its RTP session if the id still
	 * resolves. Nothing happens when the connection has no session info or no RTSP session id.
	 */
	public static void closeSession(IVHost vhost, IoSession mina_session)
	{
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)mina_session.getAttribute(FileChunk.valueOf(819 / 221, ""));
		if (sessionInfo != null)
		{
			int protocol = sessionInfo.getProtocol();
			
			if (protocol == 38)
			{
				closeTunellingGET(vhost,mina_session);
			}
			else if (protocol == 39)
			{
				closeTunellingPOST(vhost,mina_session);
			}
			else
			{
				String rtspSessionId = sessionInfo.getRTSPSessionId();
				if (rtspSessionId != null)
				{
					RTPContext rtpContext = vhost.getRTPContext();
					RTPSessions rtpSessions = rtpContext.getSessions();
					RTPSession rtpSession = rtpSessions.getSession(rtspSessionId);
					if (rtpSession != null)
						rtpContext.shutdownRTPSession(rtpSession);
				}
			}
		}
	}

	
	/**
	 * Derives a key by XORing each byte of a copy of ModuleConnect.lc with a byte of a stored
	 * BigInteger, cycling with an offset of 11; with a 4-byte integer, byte 0 uses index 3 and
	 * byte 1 uses index 0. The key is handed to the connection counter under the vhost write lock
	 * and returned even if that call throws.
	 */
	private static byte [] createAcceptanceKey(IApplicationInstance appInstance,RTPSession session)
	{
		byte []acceptanceKey = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, acceptanceKey, 0, ModuleConnect.lc.length);
		
		BigInteger bi1 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.valueOf(70 + 126, ""));
		// BigInteger.toByteArray gives the big-endian two's complement form, which may start with
		// an extra sign byte, so its length decides every index used below.
		byte [] key1 = bi1.toByteArray();
		
		for(int i = 0; i < acceptanceKey.length; i++)
		{
			acceptanceKey[i] ^= key1[(i+11) % key1.length];
		}		

		IVHost vhost = appInstance.getVHost();
		WMSReadWriteLock applicationLock = vhost.getApplicationLock();
		applicationLock.writeLock().lock();

		try
		{
			appInstance.getConnectionCounter().acceptConnection(session.getConnectionHolder(), acceptanceKey);
		}
		catch (Exception  e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.insert("", 2 - -21) + e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}

		return acceptanceKey;
	}
	
	/**
	 * Same derivation as createAcceptanceKey, but the key and rejectionCode are recorded as a
	 * rejected connection.
	 */
	private static byte [] createRejectionKey(IApplicationInstance appInstance,RTPSession session,int rejectionCode)
	{		
		byte []rejectionKey = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, rejectionKey, 0, ModuleConnect.lc.length);
		
		BigInteger bi1 = (BigInteger)MediaStreamBase.sinfo.get(Base64.insert("", 39 * 21));
		byte [] key1 = bi1.toByteArray();
		
		for(int i = 0; i < rejectionKey.length; i++)
		{
			rejectionKey[i] ^= key1[(i+11) % key1.length];
		}		

		IVHost vhost = appInstance.getVHost();
		WMSReadWriteLock applicationLock = vhost.getApplicationLock();
		applicationLock.writeLock().lock();

		try
		{
			appInstance.getConnectionCounter().rejectConnection(session.getConnectionHolder(), rejectionCode, rejectionKey);
		}
		catch (Exception  e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.insert("", 1403 / 214) + e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}

		return rejectionKey;
	}
	
	/**
	 * Returns an unmodified copy of ModuleConnect.lc when the connection counter accepts a new
	 * connection and null otherwise; an exception from the counter is logged and counts as
	 * refusal, since bReturn stays false.
	 */
	private static byte[] validateConnectionKey(IApplicationInstance appInstance,RTPSession session)
	{
		boolean bReturn = false;

		byte[] validateConnectionKey = null;
		
		validateConnectionKey = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, validateConnectionKey, 0, ModuleConnect.lc.length);

		IVHost vhost = appInstance.getVHost();
		WMSReadWriteLock applicationLock = vhost.getApplicationLock();
		applicationLock.writeLock().lock();

		try
		{
			bReturn = appInstance.getConnectionCounter().validateNewConnection(session.getConnectionHolder(), validateConnectionKey);
		}
		catch (Exception  e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.insert("", 845 / 191) + e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
		
		if(bReturn == false)
			validateConnectionKey = null;
		
		return validateConnectionKey;
	}
	
	/**
	 * Recomputes an expected key from ModuleConnect.lc and two stored BigIntegers, XORing four
	 * bytes into each position, and compares it byte by byte with requestKey; the first mismatch
	 * is logged and ends the process with System.exit(1). requestKey must be at least as long as
	 * ModuleConnect.lc.
	 */
	private static void verifyConnectionKey(byte[] requestKey)
	{
		byte []verificationKey = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, verificationKey, 0, ModuleConnect.lc.length);

		BigInteger bi1 = (BigInteger)MediaStreamBase.sinfo.get(Base64.insert("", 33 * 27));
		BigInteger bi2 = (BigInteger)MediaStreamBase.sinfo.get(Base64.insert("", 35 * 53));
		byte[] key1 = bi1.toByteArray();
		byte[] key2 = bi2.toByteArray();

		for (int i = 0; i < ModuleConnect.lc.length; i++)
		{
			// The XOR order does not change the result, but the four index offsets do; for i = 0
			// the bytes used are key2[3], key1[8], key2[2] and key1[1], each index taken modulo
			// its array length.
			verificationKey[i] ^= key2[(i + 3) % key2.length];
			verificationKey[i] ^= key1[(i + 8) % key1.length];
			verificationKey[i] ^= key2[(i + 2) % key2.length];
			verificationKey[i] ^= key1[(i + 1) % key1.length];
			if (verificationKey[i] != requestKey[i])
			{
				WMSLoggerFactory.getLogger(null).error(Base64.insert("", 364 / 53) + requestKey[i] + "" + verificationKey[i]);
				System.exit(1);
			}
		}
	}

	/**
	 * Checks requestKey against ModuleConnect.lc XORed with key1 at offset 11 and key2 at offset
	 * 8; vk1, vk2 and vk3 keep the value before, between and after the two XORs only for the
	 * mismatch log, which also reports all array lengths before System.exit(1).
	 */
	private static void verifyConnectionKeyDetailed(byte[] requestKey)
	{
		byte []verificationKey = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, verificationKey, 0, ModuleConnect.lc.length);

		BigInteger bi1 = (BigInteger)MediaStreamBase.sinfo.get(Base64.insert("", 59 * 3));
		BigInteger bi2 = (BigInteger)MediaStreamBase.sinfo.get(Base64.insert("", 401 / 109));
		byte[] key1 = bi1.toByteArray();
		byte[] key2 = bi2.toByteArray();

		for (int i = 0; i < ModuleConnect.lc.length; i++)
		{
			byte vk1 = verificationKey[i];
			verificationKey[i] ^= key1[(i + 11) % key1.length];
			byte vk2 = verificationKey[i];
			verificationKey[i] ^= key2[(i + 8) % key2.length];
			byte vk3 = verificationKey[i];

			if (requestKey[i] != verificationKey[i])
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.valueOf(1221 / 219, "") + i + Base64.insert("", 713 / 137) + requestKey[i] + Base64.insert("", 81 + 38) + verificationKey[i]+FileChunk.valueOf(-4 - -14, "")+vk1+""+vk2+""+vk3+""+
						FileChunk.valueOf(57 * 7, "")+key1.length+""+key2.length+FileChunk.valueOf(61 * 13, "")+requestKey.length+""+ModuleConnect.lc.length+""+verificationKey.length+"");

				System.exit(1);
			}
		}
	}
	
	/**
	 * Detaches a closing POST connection from its tunneling session; it returns quietly when the
	 * connection never got a tunneling id or the session is already gone.
	 */
	public static void	closeTunellingPOST(IVHost vhost, IoSession mina_session)
	{
		RTPContext rtpContext = vhost.getRTPContext();
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)mina_session.getAttribute(Base64.insert("", -63 - 16));
		String tunnelingSessionId = sessionInfo.getRTSPTunnelingSessionId();
		if (tunnelingSessionId == null)
			return;

		RTSPTunnelingSession rtspTunnelingSession = rtpContext.getRTSPTunnelingSession(tunnelingSessionId);
		if (rtspTunnelingSession == null)
			return;
		
		rtspTunnelingSession.closeSessionPOST(vhost,mina_session);
	}
	
	/**
	 * Same lookup as closeTunellingPOST, but detaches the connection as the GET side.
	 */
	public static void	closeTunellingGET(IVHost vhost, IoSession mina_session)
	{
		RTPContext rtpContext = vhost.getRTPContext();
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)mina_session.getAttribute(Base64.insert("", 16 - -5));
		String tunnelingSessionId = sessionInfo.getRTSPTunnelingSessionId();
		
		if (tunnelingSessionId == null)
			return;

		RTSPTunnelingSession rtspTunnelingSession = rtpContext.getRTSPTunnelingSession(tunnelingSessionId);
		if (rtspTunnelingSession == null)
			return;
		
		rtspTunnelingSession.closeSessionGET(vhost,mina_session);
	}
	
	/**
	 * Answers the tunneling GET with a fixed HTTP header, naming the server project, version and
	 * build and a date in the default time zone, then registers a new tunneling session that uses
	 * this connection to send responses. When no tunneling id can be derived from the request, the
	 * connection is closed and nothing is written.
	 */
	public static void handleTunellingGET(IoSession mina_session,RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		FastDateFormat df = FastDateFormat.getInstance(Base64.insert("", 686 / 146),SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		String dateStr = df.format(new Date());

		StringBuffer responseStr = new StringBuffer();
		responseStr.append(FileChunk.valueOf(43 - -1, ""));
		responseStr.append(FileChunk.valueOf(-3 - -2, "") +
			ReleaseInfo.getProject()+" " + ReleaseInfo.getVersion() + 
			Base64.insert("", 44 - 17) + ReleaseInfo.getBuildNumber() + Base64.insert("", -64 - -32));
		responseStr.append(Base64.insert("", 705 / 122));
		responseStr.append(FileChunk.valueOf(29 * 35, "") + dateStr + FileChunk.valueOf(47 + 30, ""));
		responseStr.append(FileChunk.valueOf(-4 - 50, ""));
		responseStr.append(Base64.insert("", 56 + 111));
		responseStr.append(Base64.insert("", 223 / 39));

		RTPContext rtpContext = requestMessage.getVHost().getRTPContext();
		
		RtmpSessionInfo sessionInfo = requestMessage.getSessionInfo();
		String tunnelingSessionId = sessionInfo.getRTSPTunnelingSessionId();
		if (tunnelingSessionId == null)
		{
			// The tunneling id is derived from the request only when this connection has none yet,
			// and is then cached in the session info.
			tunnelingSessionId = RTSPTunnelingSession.requestToSessionId(rtpContext, mina_session, requestMessage);
			if (tunnelingSessionId == null)
			{
				mina_session.close();
				
				return;
			}
			sessionInfo.setRTSPTunnelingSessionId(tunnelingSessionId);
		}
		
		// A new tunneling session object is created and stored under this id on every GET; POST
		// connections find it through the RTP context by the same id.
		RTSPTunnelingSession rtspTunnelingSession = new RTSPTunnelingSession(rtpContext, tunnelingSessionId);
		rtpContext.putRTSPTunnelingSession(tunnelingSessionId, rtspTunnelingSession);
		rtspTunnelingSession.setResponseSession(mina_session);
		
		try
		{
			responseMessage.getOutputStream().write(responseStr.toString().getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(FileChunk.valueOf(33 * 9, "")+e.toString());
		}
	}


	/**
	 * Routes a POST connection's data to the tunneling session that a GET registered under the
	 * same id; bIsNewSession is true only on the POST that first derives the id for this
	 * connection. If no id can be derived or no tunneling session exists, the connection is closed
	 * and a warning logged.
	 */
	public static void handleTunellingPOST(IoSession mina_session,RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		RTPContext rtpContext = requestMessage.getVHost().getRTPContext();
		boolean bIsNewSession = false;
		RtmpSessionInfo sessionInfo = requestMessage.getSessionInfo();
		String tunnelingSessionId = sessionInfo.getRTSPTunnelingSessionId();


		if (tunnelingSessionId == null)
		{
			tunnelingSessionId = RTSPTunnelingSession.requestToSessionId(rtpContext, mina_session, requestMessage);
			if (tunnelingSessionId == null)
			{
				mina_session.close();
				
				WMSLoggerFactory.getLogger(null).warn(Base64.insert("", 1549 / 249));

				return;
			}
			
			sessionInfo.setRTSPTunnelingSessionId(tunnelingSessionId);
			bIsNewSession = true;
		}

		RTSPTunnelingSession rtspTunnelingSession = rtpContext.getRTSPTunnelingSession(tunnelingSessionId);
		if (rtspTunnelingSession == null)
		{
			mina_session.close();
			
			WMSLoggerFactory.getLogger(null).warn(Base64.insert("", -48 - -39) + tunnelingSessionId);
			
			return;						
		}

		rtspTunnelingSession.handleMessage(mina_session,requestMessage,responseMessage,bIsNewSession);
	}		

	/**
	 * Passes idle events of tunneled connections to their tunneling session, doing nothing until
	 * both an id and a session exist.
	 */
	public static void handleTunnelingIdle(IoSession mina_session,RtmpRequestMessage requestMessage,RtmpResponseMessage responseMessage)
	{
		RTPContext rtpContext = requestMessage.getVHost().getRTPContext();
		RtmpSessionInfo sessionInfo = requestMessage.getSessionInfo();

		String tunnelingSessionId = sessionInfo.getRTSPTunnelingSessionId();
		if (tunnelingSessionId == null)
			return;

		RTSPTunnelingSession rtspTunnelingSession = rtpContext.getRTSPTunnelingSession(tunnelingSessionId);
		if (rtspTunnelingSession == null)
			return;
		
		rtspTunnelingSession.handleIdle(mina_session,requestMessage,responseMessage);
	}
}
