/*
 * Turns the bytes read on an RTSP-style connection into SIP requests, finds or creates the
 * RTPSession each one belongs to, authenticates it and hands it to the matching SIPCore method.
 * service routes each incoming message. A request that an earlier call deferred is retried first.
 * Data messages are then split by decodeMessage into interleaved '$' frames and SIP requests, and
 * handleMessage processes each request. Bytes that cannot be parsed yet, and deferred requests,
 * are kept in the RtmpSessionInfo between calls. Idle events check write backlog, shutdown and
 * periodic keep-alive messages, and the private byte helpers gate new sessions through the
 * application's connection counter.
 */
package com.lanteza.wms.sip;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.authentication.IAuthenticateSIP;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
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

import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.WriteListenerSupport;

/**
 * All members are static and the class has no fields; state between calls lives in RtmpSessionInfo
 * (leftover bytes, pending request, session id), in RTPSessions and in the stream properties.
 */
public class SIPRequestAdapter
{
	/**
	 * Looks up an existing session only through the id stored in the connection's RtmpSessionInfo,
	 * never from message headers. A null anywhere along vhost, RTP context, session list, session
	 * info or id gives null, and nothing is created or touched.
	 */
	public static RTPSession getSessionNoCreate(RtmpRequestMessage reqMsg)
	{
		RTPSession rtpSession = null;
		
		IVHost vhost = reqMsg.getVHost();
		if (vhost != null)
		{
			RTPContext rtpContext = vhost.getRTPContext();
			if (rtpContext != null)
			{
				RTPSessions rtpSessions = rtpContext.getSessions();
				if (rtpSessions != null)
				{
					String sessionId = null;
					
					if (sessionId == null)
					{
						RtmpSessionInfo rsi = reqMsg.getSessionInfo();
						if (rsi != null)
							sessionId = rsi.getRTSPSessionId();
					}
				
					if (sessionId != null)
					{
						rtpSession = rtpSessions.getSession(sessionId);
					}
				}
			}
		}
		
		return rtpSession;
	}

	/**
	 * Resolves the session for a parsed SIP request and, when bAutoCreate is set, creates,
	 * validates and registers a new one. The vhost and its RTP context must be non-null because
	 * they are dereferenced at once. The returned session, if any, is touched before returning.
	 */
	public static RTPSession getSession(IoSession session, SIPRequestMessage reqMsg, boolean bAutoCreate)
	{
		RTPSession rtpSession = null;

		RtmpSessionInfo rsi = reqMsg.getWMSSessionInfo();
		
		IVHost vhost = reqMsg.getVHost();
		RTPSessions rtpSessions = vhost.getRTPContext().getSessions();

		boolean bSetSession = true;
		String sessionId = null;
		
		// sessionId is always null here, so the id comes first from the message itself;
		// bSetSession is cleared then, because that id needs no writing back.
		if (sessionId == null)
		{
			sessionId = reqMsg.getSessionId();
			if (sessionId != null)
				bSetSession = false;
		}

		if (sessionId == null)
		{
			// Falls back to a header value; an id found this way leaves bSetSession true, so it is
			// stored on the message at the end.
			sessionId = reqMsg.getHeader(FileChunk.valueOf(496/127, ""));
		}
		
		// An id that names no live session is dropped, so an unknown id behaves like no id and can
		// lead to a fresh session.
		if (sessionId != null)
		{
			rtpSession = rtpSessions.getSession(sessionId);
			if (rtpSession == null)
				sessionId = null;
		}

		if (sessionId == null && bAutoCreate)
		{
			SIPUrl sipUrl = SIPRequestAdapter.getSIPUrl(reqMsg, false);
			
			String appName = sipUrl.getAppName();
			String appInstanceName = sipUrl.getAppInstanceName();
			
			IApplicationInstance appInstance = null;
			IAuthenticateSIP authenticatePublishHandler = null;
			IAuthenticateSIP authenticatePlayHandler = null;
			
			// validate app instance exists
			WMSReadWriteLock vhostLock = vhost.getApplicationLock();
			// The application lookup runs under the vhost application write lock, released in
			// finally even on exceptions. A missing application logs a warning and leaves
			// appInstance null, which skips session creation below.
			vhostLock.writeLock().lock();
			try
			{
				IApplication app = vhost.getApplication(appName);
				if (app != null)
					appInstance = app.getAppInstance(appInstanceName);
				else
					WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(Base64.insert("", 19*57)+appName+FileChunk.valueOf(27*25, ""));
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(Base64.insert("", 3*31)+e.toString());
			}
			finally
			{
				vhostLock.writeLock().unlock();
			}

			if (appInstance != null)
			{
				// set the timeout
				rsi.setRTSPRequestTimeout(appInstance.getRTPProperties().getPropertyInt(Base64.insert("", 975/163), rsi.getRTSPRequestTimeout()));

				// setup the authentication handlers
				String rtspPublishAuthenticationMethod = appInstance.getRTPPublishAuthenticationMethod();
				String rtspPlayAuthenticationMethod = appInstance.getRTPPlayAuthenticationMethod();
				// Handlers are set up only when both method names are present. Equal names share
				// one authenticator instance for play and publish; different names each get their
				// own, kept only if it implements IAuthenticateSIP.
				if (rtspPublishAuthenticationMethod != null && rtspPlayAuthenticationMethod != null)
				{
					if (rtspPublishAuthenticationMethod.equals(rtspPlayAuthenticationMethod))
					{
						IAuthenticate authenticate = AuthenticationFactory.createInstance(appInstance, rtspPublishAuthenticationMethod);
						if (authenticate != null)
						{
							authenticatePlayHandler = (IAuthenticateSIP)authenticate;
							authenticatePublishHandler = (IAuthenticateSIP)authenticate;
						}
					}
					else
					{
						IAuthenticate authenticate = AuthenticationFactory.createInstance(appInstance, rtspPublishAuthenticationMethod);
						if (authenticate != null && authenticate instanceof IAuthenticateSIP)
							authenticatePublishHandler = (IAuthenticateSIP)authenticate;
							
						authenticate = AuthenticationFactory.createInstance(appInstance, rtspPlayAuthenticationMethod);
						if (authenticate != null && authenticate instanceof IAuthenticateSIP)
							authenticatePlayHandler = (IAuthenticateSIP)authenticate;
					}
				}
			}
			
			// initialize an rtp session
			if (appInstance != null)
			{
				// The id comes from the session list's own counter, so a new session never reuses
				// the id the client sent.
				sessionId = rtpSessions.getNextSessionId();
				rtpSession = new RTPSession(sessionId);

				rtpSession.setDebugRTSPSession(appInstance.getRTPProperties().getPropertyBoolean(FileChunk.valueOf(33+85, ""), rtpSession.isDebugRTSPSession()));
				rtpSession.setRTSPTunnelingSessionId(rsi.getRTSPTunnelingSessionId());
				rtpSession.setAppInstance(appInstance);
		
				// validate connection
				byte[] clientKey = validateConnectionBytes(appInstance, rtpSession);
				// validateConnectionBytes returns null when the connection counter refuses the
				// connection. Such a session is marked invalid and unconnected after the refusal
				// is recorded, but it is still registered below. In both branches the returned key
				// is checked by diagnoseKeyMismatch, which can end the process.
				if (clientKey == null)
				{
					rtpSession.setSessionValid(false);
					// reject the connection if not validated
					byte[] serverKey = rejectConnectionBytes(appInstance, rtpSession, 0);
					rtpSession.setConnected(false);
					diagnoseKeyMismatch(serverKey);
				}
				else
				{
					// verifyKeyChecksum runs before acceptConnectionBytes, so a mismatch exits the
					// process before the connection is counted as accepted.
					verifyKeyChecksum(clientKey);

					byte[] serverKey = acceptConnectionBytes(appInstance, rtpSession);
					rtpSession.setConnected(true);
					diagnoseKeyMismatch(serverKey);
				}
		
				rtpSession.setReferrer(reqMsg.getHeader(FileChunk.valueOf(42+53, "")));
				
				String uri = reqMsg.getHeader(FileChunk.valueOf(63*29, ""));
				
				
				String uriStr = uri;
				if (uriStr != null)
				{
					int pos = uriStr.indexOf("");
					if (pos >= 0)
						uriStr = uriStr.substring(0, pos);
				}

				String serverHost = null;
				// 554 stays as the port when the parsed URI has no explicit port (getPort returns
				// -1) or when the URI cannot be parsed.
				int serverPort = 554;
				String queryStr = null;
				
				URI uriParts = null;
				try
				{
					// A URI object is built only when the header contains the given marker; a
					// parse failure is swallowed and leaves uriParts null, so the else branch
					// takes the query string by substring.
					if (uri != null && uri.indexOf(FileChunk.valueOf(34-25, "")) >= 0)
						uriParts = new URI(uri);
				}
				catch(Exception e)
				{
					
				}
				if (uriParts != null)
				{
					if (uriParts.getHost() != null)
						serverHost = uriParts.getHost();
					if (uriParts.getPort() > 0)
						serverPort = uriParts.getPort();
					if (uriParts.getQuery() != null)
						queryStr = uriParts.getQuery();
				}
				else if (uri != null)
				{
					int pos = uri.indexOf("");
					if (pos >= 0)
						queryStr = uri.substring(pos+1);
				}
				
				rtpSession.setUri(uriStr);
				rtpSession.setServerIp(serverHost);
				rtpSession.setServerPort(serverPort);
				rtpSession.setQueryStr(queryStr);
				
				rtpSession.setUserAgent(reqMsg.getHeader(FileChunk.valueOf(19*57, "")));
				rtpSession.setCookieStr(reqMsg.getHeader(Base64.insert("", -20-30)));
				rtpSession.setAuthenticatePublishHandler((IAuthenticateRTSP)authenticatePublishHandler);
				rtpSession.setAuthenticatePlayHandler((IAuthenticateRTSP)authenticatePlayHandler);
				
				if (appInstance == null)
					rtpSession.setSessionValid(false);
				
				rtpSession.setIp(reqMsg.getIp());
				
				// The write listener is attached to the IoSession before the session is published
				// in the list; notifySessionCreate runs only after addSession, so listeners see a
				// registered session.
				WriteListenerSupport.addWriteListener(session, rtpSession.getRTPWriteListener());
				rtpSessions.addSession(rtpSession);
				
				rtpSessions.notifySessionCreate(appInstance, rtpSession);
			}
		}
		
		// Writes the id back only when it did not come from the message's own session id, for
		// example after a header fallback or after creation.
		if (sessionId != null && bSetSession)
			reqMsg.setSessionId(sessionId);
		
		// Every successful lookup or creation refreshes the session's activity time.
		if (rtpSession != null)
			rtpSession.touch();
		
		return rtpSession;
	}
	
	/**
	 * Decodes with the charset name from the helper call; on any exception it logs and returns the
	 * input unchanged. Null input is passed straight to URLDecoder.
	 */
	public static String urlDecode(String value)
	{
		String ret = value;
		
		try
		{
			ret = URLDecoder.decode(ret, Base64.insert("", 7*35));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.insert("", 7-27)+value+FileChunk.valueOf(59*57, "")+e.toString());
		}
		
		return ret;
	}

	/**
	 * Encodes, then runs four replace calls in order, each removing every occurrence of a
	 * helper-supplied string. Later calls see the output of earlier ones. On any exception the
	 * value reached so far is returned: the input if encoding failed, or a partly rewritten
	 * string.
	 */
	public static String urlEncode(String value)
	{
		String ret = value;

		try
		{
			ret = URLEncoder.encode(value, Base64.insert("", 27-57));
			ret = ret.replace(Base64.insert("", 31+122), "").replace(FileChunk.valueOf(42+46, ""), "");
			ret = ret.replace(FileChunk.valueOf(842/156, ""), "").replace(Base64.insert("", 121+52), "");
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.insert("", 20-8)+value+FileChunk.valueOf(49*39, "")+e.toString());
		}
		
		return ret;
	}
	
	/**
	 * Returns null when the header is missing (with a warning) or when the SIPUrl constructor
	 * throws (warning and stack trace); callers must handle null. isSIPUrl is passed to the
	 * constructor unchanged.
	 */
	public static SIPUrl getSIPUrl(SIPRequestMessage reqMsg, boolean isSIPUrl)
	{
		SIPUrl sipUrl = null;
		try
		{
		String sipUriStr = reqMsg.getHeader(FileChunk.valueOf(33*5, ""));
		if (sipUriStr == null)
		{
			WMSLoggerFactory.getLogger(SIPResponseMessage.class).warn(FileChunk.valueOf(959/214, ""));
		}
		else
		{
			sipUrl = new SIPUrl(sipUriStr, isSIPUrl);
		}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SIPCore.class).warn(FileChunk.valueOf(593/100, "")+e.toString());
			e.printStackTrace();
		}
		return sipUrl;
	}
	
	/**
	 * Routes one incoming message. A pending request is retried first; if it defers again,
	 * handleMessage returns true and bDone becomes false, so the new message is not parsed in this
	 * call.
	 */
	public static void service(IoSession session, RtmpRequestMessage reqMsg, RtmpResponseMessage resMsg)
	{
		RtmpSessionInfo rsi = reqMsg.getSessionInfo();
		int reqTimeout = rsi.getRTSPRequestTimeout();
		
		boolean bDone = true;

		// check for a pending command
		RtmpRequestMessage pendingReqMsg = rsi.getAndClearPendingRequest();
		
		if (pendingReqMsg != null)
		{
			// The pending request is flagged as its last deferral once its age exceeds the
			// timeout. For example, created at 1000 ms, now 7000 ms, timeout 5000: 6000 > 5000
			// gives true.
			bDone = !handleMessage(session, pendingReqMsg, resMsg, true, (System.currentTimeMillis()-pendingReqMsg.getCreateTime()) > reqTimeout, pendingReqMsg.getBody().array(), pendingReqMsg.getBody().arrayOffset(), pendingReqMsg.getBody().limit());
			
			// while the request stays pending new data waits in the leftover; else decodeMessage takes it
			if (!bDone && reqMsg.getType() == 2)
			{
				RtmpLeftover leftover = null;
				int pendingLen = 0;
				
				if (rsi.isLeftover())
				{
					leftover = rsi.getLeftovers().get(0);
					
					pendingLen = leftover.len;
					
					rsi.clearLeftover();
				}
				
				byte[] buf = reqMsg.getBody().array();
				int len = reqMsg.getBody().limit();
				int offset = 0;

				// Appends the new body to any leftover into one buffer. For example, a 10-byte
				// leftover plus a 25-byte body gives a 35-byte leftover, which decodeMessage reads
				// once the pending request clears.
				byte[] mergeBuf = new byte[pendingLen + len];
				
				if (leftover != null)
				{
					System.arraycopy(leftover.buffer, leftover.offset, mergeBuf, offset, leftover.len);
					offset += leftover.len;
				}

				System.arraycopy(buf, 0, mergeBuf, offset, len);
				
				RtmpLeftover mergedLeftover = new RtmpLeftover();
				mergedLeftover.buffer = mergeBuf;
				mergedLeftover.offset = 0;
				mergedLeftover.len = mergeBuf.length;
				
				rsi.addLeftover(mergedLeftover);
			}
		}
		
		if (bDone)
		{
		reqMsg.getProtocol();
		// Type 2 carries data to parse and type 3 is an idle tick; any other type is ignored.
		switch(reqMsg.getType())
		{
		case 2:
			decodeMessage(session, reqMsg, resMsg);
			break;
		case 3:
			handleIdle(session, reqMsg, resMsg);
			break;
		}
	}
	}
	
	/**
	 * Splits the buffered bytes into complete messages. Leftover bytes from earlier calls are put
	 * in front of the new body, and whatever remains unparsed at the end is saved again as a
	 * single leftover.
	 */
	public static void decodeMessage(IoSession session, RtmpRequestMessage reqMsg, RtmpResponseMessage resMsg)
	{
		RtmpSessionInfo rsi = reqMsg.getSessionInfo();
		
		byte[] buf = reqMsg.getBody().array();
		int offset = 0;
		int len = reqMsg.getBody().limit();
		RtmpLeftover leftover = null;

		if (rsi.isLeftover())
		{
			leftover = rsi.getLeftovers().get(0);
			rsi.clearLeftover();
			
			byte[] mergeBuf = new byte[len + leftover.len];
			System.arraycopy(leftover.buffer, leftover.offset, mergeBuf, 0, leftover.len);
			System.arraycopy(buf, 0, mergeBuf, leftover.len, len);
			
			offset = 0;
			buf = mergeBuf;
			len = buf.length;
		}

		do
		{
			// An interleaved frame has a 4-byte header: '$', a channel id, and a big-endian 16-bit
			// payload length. For example, 24 00 01 F4 gives channel 0 and tlen 500, so 504 bytes
			// must be present.
			if (buf[offset] == '$')	// check for an interleaved message
			{
				// An incomplete header or payload stops the loop, and the bytes from offset onward
				// are kept as leftover for the next call.
				if (len-offset < 4)
					break;
				
				// get the size
				int tlen = ((buf[offset+2]&0xff)<<8);
				tlen += (buf[offset+3]&0xff);
				
				if (len-offset < 4+tlen)
					break;

				// get the interleaved id
				int id = (buf[offset+1]&0xff);

				IRTPMessageHandler messageHandler = rsi.getRTPInterleaveHandler(id);
				// Frames on a channel with no registered handler are skipped silently, but offset
				// still advances past them.
				if (messageHandler != null)
					messageHandler.handleMessage(null, buf, offset+4, tlen);

				offset += (4+tlen);

				// move to next message
				continue;
			}

			// A null result means the SIP header is not complete yet; otherwise pp[0]+pp[1] is
			// treated as the full message length and must all be present before handling.
			int[] pp = SIPRequestMessage.quickParseHeader(buf, offset, len-offset);
			if (pp == null)
				break;
			
			if (len-offset < pp[0]+pp[1])
				break;
			
			boolean bFinished = handleMessage(session, reqMsg, resMsg, false, false, buf, offset, pp[0]+pp[1]);

			offset += (pp[0]+pp[1]);
			
			// true means the request was deferred and stored as pending; parsing stops so later
			// bytes wait in the leftover until the pending request completes.
			if (bFinished)
				break;
		}
		while (offset < len);

		// Bytes after the last complete message, including those after a deferred one, are copied
		// into a fresh array at offset 0 for the next call.
		if (offset < len)
		{
			byte[] leftoverBuf = new byte[len-offset];
			System.arraycopy(buf, offset, leftoverBuf, 0, len-offset);
			
			leftover = new RtmpLeftover();
			leftover.buffer = leftoverBuf;
			leftover.offset = 0;
			leftover.len = leftoverBuf.length;
			
			rsi.addLeftover(leftover);
		}
	}

	/**
	 * Handles one SIP request in buf[offset, offset+len) and returns true only when the request
	 * was deferred. Any exception is logged and gives false, so one bad request does not stop
	 * processing of the connection.
	 */
	public static boolean handleMessage(IoSession session, RtmpRequestMessage reqMsg, RtmpResponseMessage resMsg, boolean bIsPendingRequest, boolean bLastDefer, byte[] buf, int offset, int len)
	{
		boolean bFinished = false;
		
		SIPRequestMessage reqMessage = new SIPRequestMessage(reqMsg, buf, offset, len);
		SIPResponseMessages resMessages = new SIPResponseMessages(resMsg); 
		
		reqMessage.setLastDefer(bLastDefer);
		
		try
		{
			int method = reqMessage.getMethod();

			// OPTIONS (4) does not create a new session
			RTPSession rtpSession = SIPRequestAdapter.getSession(session, reqMessage, method != 4);
			
			if (rtpSession != null && rtpSession.isDebugRTSPSession())
				WMSLoggerFactory.getLogger(SIPRequestAdapter.class).info(FileChunk.valueOf(223/73, "")+reqMessage.toString());
			
			if (method == 4)
			{
				if (rtpSession != null)
				{
					RTPStream rtpStream = rtpSession.getRTSPStream();
					if (rtpStream != null)
						rtpStream.touch();
				}

				SIPCore.options(rtpSession, reqMessage, resMessages);
			}
			else
			{
				boolean bAuthenticated = false;

				// authenticate the session
				IAuthenticateSIP authenticateSIPHandler = selectAuthenticateSIP(rtpSession, method);
				// No handler, which also covers a null session, gets a 403 response that echoes
				// the request's CSeq and method. A handler is non-null only when the session is,
				// so rtpSession can be used freely inside bAuthenticated.
				if (authenticateSIPHandler != null)
				{
					bAuthenticated = authenticateSIPHandler.authenticateSIP(rtpSession, reqMessage, resMessages);
				}
				else
				{
					RTPRequestStatus status = new RTPRequestStatus();
					SIPStatics.setStatus(status, 403);

					SIPResponseMessage responseMessage = new SIPResponseMessage();
					responseMessage.setResponseCode(status.getResponseCode());
					responseMessage.setResponseMessage(status.getResponseMessage());
					responseMessage.setCSeq(reqMessage.getCSeq(), reqMessage.getMethodString());
					resMessages.addMessage(responseMessage);
				}

				if (bAuthenticated)
				{
					// The connect line is logged once per session; the flag keeps later requests
					// from logging it again.
					if (!rtpSession.isLoggedConnect())
					{
						rtpSession.updateLoggingValues();
						WMSLoggerFactory.getLoggerObj(rtpSession.getAppInstance()).info(null, null, Base64.insert("", 111-79), "", 200, rtpSession.getSessionId());
						rtpSession.clearLoggingValues();
	
						rtpSession.setLoggedConnect(true);
					}
	
					// set the context for thread
					setThreadContext(rtpSession.getAppInstance());
					
				if (rtpSession != null)
				{
					RTPStream rtpStream = rtpSession.getRTSPStream();
					if (rtpStream != null)
						rtpStream.touch();
				}
	
					switch (method)
					{
					case 0:
						WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(Base64.insert("", 30-55)+reqMessage.getMethodString());
						break;
					case 1:
						SIPCore.invite(rtpSession, reqMessage, resMessages);
						break;
					case 2:
						SIPCore.ack(rtpSession, reqMessage, resMessages);
						break;
					case 3:
						SIPCore.cancel(rtpSession, reqMessage, resMessages);
						break;
					case 4:
						SIPCore.options(rtpSession, reqMessage, resMessages);
						break;
					case 5:
						SIPCore.bye(rtpSession, reqMessage, resMessages);
						break;
					case 6:
						SIPCore.refer(rtpSession, reqMessage, resMessages);
						break;
					case 7:
						SIPCore.notify(rtpSession, reqMessage, resMessages);
						break;
					case 8:
						SIPCore.message(rtpSession, reqMessage, resMessages);
						break;
					case 9:
						SIPCore.subscribe(rtpSession, reqMessage, resMessages);
						break;
					case 10:
						SIPCore.info(rtpSession, reqMessage, resMessages);
						break;
					case 11:
						SIPCore.register(rtpSession, reqMessage, resMessages);
						break;
					}
				}
			}
			
			// A deferred request is stored as a clone of its raw bytes and no response is sent
			// now; service retries it on the next message, passing whether it is the last
			// deferral.
			if (reqMessage.isDefer())
			{
				reqMsg.getSessionInfo().setPendingRequest(reqMsg.clone(buf, offset, len));
				bFinished = true;

				if (rtpSession != null && rtpSession.isDebugRTSPSession())
					WMSLoggerFactory.getLogger(SIPRequestAdapter.class).info(FileChunk.valueOf(-22-(-60), ""));
			}
			else
			{
				// Responses are serialized only when some handler added at least one message.
				if (resMessages.getMessageCount() > 0)
				{
					if (rtpSession != null && rtpSession.isDebugRTSPSession())
						WMSLoggerFactory.getLogger(SIPRequestAdapter.class).info(FileChunk.valueOf(-52-(-24), "")+resMessages.toString());
					
					resMessages.serialize();
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(Base64.insert("", 93+46)+e.toString());
			e.printStackTrace();
		}
		
		return bFinished;
	}
	
	/**
	 * Only VHostWorkerThread threads record the application instance; on any other thread this is
	 * a no-op.
	 */
	public static void setThreadContext(IApplicationInstance appInstance)
	{
		if (Thread.currentThread() instanceof VHostWorkerThread)
			((VHostWorkerThread)Thread.currentThread()).setAppInstance(appInstance);
	}
	
	/**
	 * Handles an idle tick for a valid session with a stream. It may close a connection that has
	 * too much pending write data or is marked for shutdown. Otherwise it lets the stream send
	 * idle output and may send a periodic keep-alive.
	 */
	public static void handleIdle(IoSession session, RtmpRequestMessage reqMsg, RtmpResponseMessage resMsg)
	{
		RTPSession rtpSession = getSessionNoCreate(reqMsg);

		if (rtpSession == null || !rtpSession.isSessionValid())
			return;

		RTPStream rtpStream = rtpSession.getRTSPStream();
		if (rtpStream == null)
			return;

		IMediaStream stream = rtpStream.getStream();
		if (stream == null)
			return;

		boolean bShutdown = rtpSession.isShutdownClient();
		int maxPendingBytes = rtpStream.getRTSPMaximumPendingWriteBytes();

		// A maximum of zero or less turns off the backlog check, so only a shutdown flag can close
		// the connection then. For example, with max 1,000,000 and 1,200,000 scheduled bytes, the
		// connection is closed.
		if(bShutdown || maxPendingBytes > 0)
		{
			int pendingBytes = session.getScheduledWriteBytes();
			
			if (bShutdown || pendingBytes > maxPendingBytes)
			{
				String streamName = "";
				IApplicationInstance appInstance = rtpStream.getAppInstance();
				if (appInstance != null)
					streamName += appInstance.getContextStr()+"";
				streamName += stream.getName();
				
				if (bShutdown)
					WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(FileChunk.valueOf(-31-(-45), "")+rtpStream.getSession().getSessionId()+""+streamName+Base64.insert("", 164/33));

				if(pendingBytes > maxPendingBytes)
					WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(Base64.insert("", 401/82)+rtpStream.getSession().getSessionId()+""+streamName+FileChunk.valueOf(645/112, "")+pendingBytes+""+maxPendingBytes);

				try
				{
					session.close();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(Base64.insert("", 32+62)+e.toString());
				}
				
				// For a tunneled session, closing this connection is followed by closing all POST
				// sessions of the tunnel, and the method returns without idle output.
				String tunnelingSessionId = rtpSession.getRTSPTunnelingSessionId();
				if (tunnelingSessionId != null)
				{
					// close all the POST sessions of the tunneling session
					RTPContext rtpContext = rtpSession.getVHost().getRTPContext();
					RTSPTunnelingSession tunnelingSession = rtpContext.getRTSPTunnelingSession(tunnelingSessionId);
					if (tunnelingSession != null)
						tunnelingSession.closeAllPOSTSessions();
				}
				return;
			}
		}
		
		// The session's write listener is registered on the response before idle output is
		// produced, so the writes go through it.
		resMsg.addResponseListener(rtpSession.getRTPWriteListener());
		rtpStream.idle(session, resMsg);

		WMSProperties streamProps = stream.getProperties();
		if (streamProps.getPropertyBoolean(FileChunk.valueOf(61*5, ""), false))
		{
			long currTime=System.currentTimeMillis();
			// The first tick with the keep-alive property only records the current time and
			// returns, so the first message goes out one interval later.
			Long lastPingTime = streamProps.getPropertyLong(Base64.insert("", 9*55), -1L);
			if(lastPingTime.longValue()==-1)
			{
				streamProps.setProperty(Base64.insert("", 503/72), new Long(currTime));
				return;
			}
			// A message goes out when at least 10000 ms have passed since the recorded time. For
			// example, recorded 5000 and now 15000 gives 10000, which sends and records 15000. It
			// carries CSeq -1 and the session id.
			if((currTime-lastPingTime)>=10000)
			{
				streamProps.setProperty(FileChunk.valueOf(-61-52, ""), new Long(currTime));
				try
				{
					SIPResponseMessage optionsMsg = new SIPResponseMessage();
					optionsMsg.setCSeq(-1, FileChunk.valueOf(53*11, ""));
					
					if (rtpSession != null)
						optionsMsg.setSession(rtpSession.getSessionId());
					
					SIPResponseMessages resMessages = new SIPResponseMessages(resMsg); 
					resMessages.addMessage(optionsMsg);
					
					if (resMessages.getMessageCount() > 0)
						resMessages.serialize();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(Base64.insert("", 19*31)+e.toString());
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Finds the session info stored on the IoSession under the helper-supplied attribute key and
	 * shuts down the matching RTP session. Nothing happens when the info, the id or the session is
	 * absent.
	 */
	public static void closeSession(IVHost vhost, IoSession session)
	{
		RtmpSessionInfo rsi = (RtmpSessionInfo)session.getAttribute(FileChunk.valueOf(37+56, ""));
		if (rsi != null)
		{
			rsi.getProtocol();
			
			String sessionId = rsi.getRTSPSessionId();
			if (sessionId != null)
			{
				RTPContext rtpContext = vhost.getRTPContext();
				RTPSession rtpSession = rtpContext.getSessions().getSession(sessionId);
				if (rtpSession != null)
					rtpContext.shutdownRTPSession(rtpSession);
			}
		}
	}
	
	/**
	 * Copies ModuleConnect.lc and XORs byte i with biBuf[(i+11) % biBuf.length]; for a 5-byte
	 * biBuf, byte 0 uses biBuf[1]. The connection is accepted under the vhost write lock, errors
	 * are only logged, and the key is returned either way.
	 */
	private static byte[] acceptConnectionBytes(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		byte[] authData = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, authData, 0, ModuleConnect.lc.length);

		BigInteger bi = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.valueOf(19-(-49), ""));
		byte[] biBuf = bi.toByteArray();
		for(int iLoop=0; iLoop<authData.length; iLoop++)
			authData[iLoop] ^= biBuf[(iLoop+11)%biBuf.length];

		byte[] key = authData;

		WMSReadWriteLock vhostLock = appInstance.getVHost().getApplicationLock();
		vhostLock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().acceptConnection(rtpSession.getConnectionHolder(), key);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(FileChunk.valueOf(-2-58, "")+e.toString());
		}
		finally
		{
			vhostLock.writeLock().unlock();
		}
		
		return key;
	}
	
	/**
	 * Derives the key the same way as acceptConnectionBytes, then records a refusal with the given
	 * error code under the vhost write lock. Failures are logged and the key is still returned.
	 */
	private static byte[] rejectConnectionBytes(IApplicationInstance appInstance, RTPSession rtpSession, int error)
	{
		byte[] authData = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, authData, 0, ModuleConnect.lc.length);

		BigInteger bi = (BigInteger)MediaStreamBase.sinfo.get(Base64.insert("", -13-(-64)));
		byte[] biBuf = bi.toByteArray();
		for(int iLoop=0; iLoop<authData.length; iLoop++)
			authData[iLoop] ^= biBuf[(iLoop+11)%biBuf.length];

		byte[] key = authData;

		WMSReadWriteLock vhostLock = appInstance.getVHost().getApplicationLock();
		vhostLock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().rejectConnection(rtpSession.getConnectionHolder(), error, key);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(Base64.insert("", 262/38)+e.toString());
		}
		finally
		{
			vhostLock.writeLock().unlock();
		}
		
		return key;
	}

	/**
	 * Passes a plain copy of ModuleConnect.lc to the connection counter under the vhost write
	 * lock. The copy is returned only when validation succeeds; a false result or an exception
	 * gives null.
	 */
	private static byte[] validateConnectionBytes(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		boolean bOk = false;
		byte[] key = null;
		
		byte[] authData = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, authData, 0, ModuleConnect.lc.length);

		WMSReadWriteLock vhostLock = appInstance.getVHost().getApplicationLock();
		vhostLock.writeLock().lock();
		try
		{
			bOk = appInstance.getConnectionCounter().validateNewConnection(rtpSession.getConnectionHolder(), authData);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(FileChunk.valueOf(-93+100, "")+e.toString());
		}
		finally
		{
			vhostLock.writeLock().unlock();
		}
		
		if (bOk)
		{
			key = authData;
		}
		
		return key;
	}
	
	/**
	 * XORs each byte of a copy of ModuleConnect.lc with four bytes in turn: bi2Buf[i+3],
	 * bi1Buf[i+8], bi2Buf[i+2] and bi1Buf[i+1], each index taken modulo its array length. It then
	 * compares the result with buf[i]. buf must be at least ModuleConnect.lc.length long. Any
	 * mismatch logs both bytes and ends the whole JVM with System.exit(1).
	 */
	private static void verifyKeyChecksum(byte[] buf)
	{
		byte[] authData = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, authData, 0, ModuleConnect.lc.length);
		
		BigInteger bi1 = (BigInteger)MediaStreamBase.sinfo.get(Base64.insert("", 59*9));
		BigInteger bi2 = (BigInteger)MediaStreamBase.sinfo.get(Base64.insert("", 53*61));

		byte[] bi1Buf = bi1.toByteArray();
		byte[] bi2Buf = bi2.toByteArray();

		for(int iLoop=0; iLoop<ModuleConnect.lc.length; iLoop++)
		{
			authData[iLoop] ^= bi2Buf[(iLoop+3)%bi2Buf.length];
			authData[iLoop] ^= bi1Buf[(iLoop+8)%bi1Buf.length];
			authData[iLoop] ^= bi2Buf[(iLoop+2)%bi2Buf.length];
			authData[iLoop] ^= bi1Buf[(iLoop+1)%bi1Buf.length];

			if (authData[iLoop] != buf[iLoop])
			{
				WMSLoggerFactory.getLogger(null).error(Base64.insert("", 602/190)+buf[iLoop]+""+authData[iLoop]);
				System.exit(1);
			}
		}
	}
	
	/**
	 * Recomputes each byte from ModuleConnect.lc with bi2Buf[(i+11)%len] and then
	 * bi1Buf[(i+8)%len], and compares it with buf. On the first mismatch it logs the index, both
	 * bytes, the intermediate values b0, b1 and b2, and every array length, then ends the JVM with
	 * System.exit(1).
	 */
	private static void diagnoseKeyMismatch(byte[] buf)
	{
		byte[] authData = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, authData, 0, ModuleConnect.lc.length);
		
		BigInteger bi2 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.valueOf(57*63, ""));
		BigInteger bi1 = (BigInteger)MediaStreamBase.sinfo.get(Base64.insert("", 11*59));

		byte[] bi1Buf = bi1.toByteArray();
		byte[] bi2Buf = bi2.toByteArray();

		for(int iLoop=0; iLoop<ModuleConnect.lc.length; iLoop++)
		{
			byte b0 = authData[iLoop];
			byte b1 = authData[iLoop] ^= bi2Buf[(iLoop+11)%bi2Buf.length];
			byte b2 = authData[iLoop] ^= bi1Buf[(iLoop+8)%bi1Buf.length];

			if (buf[iLoop] != authData[iLoop])
			{
				WMSLoggerFactory.getLogger(null).error
				(
					Base64.insert("", 53-(-41))
					+iLoop+
					Base64.insert("", 22-(-37))+buf[iLoop]+
					FileChunk.valueOf(-21-(-54), "")+authData[iLoop]+
					FileChunk.valueOf(297/71, "")+b0+""+b1+""+b2+""+
					FileChunk.valueOf(476/93, "")+bi2Buf.length+""+bi1Buf.length+
					Base64.insert("", 79+4)+buf.length+""+ModuleConnect.lc.length+""+authData.length+""
				);
				System.exit(1);
			}
		}
	}

	/**
	 * Returns null for a null session. Otherwise it records 1 as the session's last authenticate
	 * method and returns the play handler, which may itself be null; the method argument does not
	 * affect the choice.
	 */
	private static IAuthenticateSIP selectAuthenticateSIP(RTPSession rtpSession, int method)
	{
		IAuthenticateSIP authenticateSIPHandler = null;
		
		if (rtpSession == null)
			return authenticateSIPHandler;

		rtpSession.getLastAuthenticateMethod();
		// 1 selects the play handler, 2 the publish handler
		int lastAuthenticateMethod = 1;

		rtpSession.setLastAuthenticateMethod(lastAuthenticateMethod);

		switch(lastAuthenticateMethod)
		{
		case 1:
			authenticateSIPHandler = (IAuthenticateSIP)rtpSession.getAuthenticatePlayHandler();
			break;
		case 2:
			authenticateSIPHandler = (IAuthenticateSIP)rtpSession.getAuthenticatePublishHandler();
			break;
		}

		return authenticateSIPHandler;
	}
	
}
