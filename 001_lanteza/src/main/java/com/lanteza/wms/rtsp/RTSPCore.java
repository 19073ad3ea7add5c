/*
 * Handles each RTSP request method for a session by driving the RTP stream model and queuing a
 * reply into the shared response list. Every public handler follows one shape. It calls the
 * session's matching on-hook, stops with 403 if the hook invalidated the session, and acts on the
 * session's RTSP stream. It then builds an RTSPResponseMessage that echoes the request CSeq and
 * adds it to msgs. An RTPRequestStatus threads through the stream calls to collect the result
 * code, and a bad status shuts the session down and marks the message batch closed. Streams are
 * created by prepareStream from DESCRIBE, ANNOUNCE or SETUP, and a stream announced without a
 * session is parked in the RTPContext cache for SETUP to pick up.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPStreamPlayResult;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Holds only static methods and constants, so callers pass the session, request and response list
 * on every call and no state is kept between calls.
 */
public class RTSPCore {
	///////////////////////////////////////////////////////////////////////
	//
	//	STATICS
	//
	///////////////////////////////////////////////////////////////////////
	
	public static final String HEADER_SESSION="";
	public static final String HEADER_CONTEXT="";
	public static final String HEADER_PUBLIC="";
	public static final String HEADER_USERAGENT="";
	public static final String HEADER_TRANSPORT="";

	/**
	 * Builds the RTPStream for the request URL and registers it with the session before naming it,
	 * so the session holds it even when name resolution fails. With no SDP an empty stream is
	 * made; with SDP the stream description is decoded from it, as ANNOUNCE does. mode is 1 for
	 * play and 2 for record, matching parseTransferMode. Any exception is logged and swallowed, so
	 * the caller may get null or a stream whose name was never set.
	 */
	private static RTPStream prepareStream(RTPRequestStatus status, RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages msgs, int mode, String sdp, boolean isSetup)
	{
		// Stays null if the URL lookup or stream construction throws, and the caller then receives
		// that null.
		RTPStream rtpStream=null;
		
		try
		{
			RTPUrl rtpUrl=RTSPRequestAdapter.getRTPUrl(req, isSetup);						
			String urlId=rtpUrl.getUrlId();
			RTPContext rtpContext=req.getVHost().getRTPContext();
			
			if (sdp==null)
			{
				rtpStream=new RTPStream(rtpContext,urlId);
			}
			else
			{
				rtpStream=RTPUtils.decodeStreamInfo(rtpSession.getAppInstance(), rtpContext, urlId, sdp);
			}
			
			// The client IP from the connection's session info becomes the stream's outgoing host.
			String host=req.getWMSSessionInfo().getIpAddress();
			rtpStream.setRTSP(true);
			rtpStream.setMode(mode);
			rtpStream.setOutHost(host);
			rtpSession.addRTSPStream(rtpStream);
			
			// A host already set from decoded SDP is kept; only a missing host falls back to the
			// URL host.
			if (rtpStream.getHost()==null)
				rtpStream.setHost(rtpUrl.getHost());
			
			rtpStream.setAppName(rtpUrl.getAppName());
			rtpStream.setAppInstanceName(rtpUrl.getAppInstanceName());						
			
			String qStr=rtpUrl.getQueryStr();
			String streamName=rtpUrl.getStreamName();
						
			String streamExtSeperator = FileChunk.valueOf(775/144, "");
			
			// The requested name goes through the application's play alias resolution. A null
			// result rejects the request with 404 and invalidates the session, and createStream is
			// then never called.
			String playAlias=((ApplicationInstance)rtpSession.getAppInstance()).internalResolvePlayAlias(streamName, rtpSession);
			
			if (playAlias==null)
			{
				RTSPStatics.setStatus(status, 404);
				rtpSession.setSessionValid(false);
			}								
			else
			{
				// The resolved alias is split into a base name and an extension with the separator
				// built above: index 0 is the name and index 1 the extension. The stream is named
				// only after this split.
				String[] streamFileParts = ModuleUtils.decodeStreamExtension(playAlias, streamExtSeperator);
				streamName = streamFileParts[0];
				String streamExt = streamFileParts[1];
				rtpStream.setStreamName(streamName);
				rtpStream.setStreamNameLogging(streamName);
				rtpStream.setStreamExt(streamExt);
				rtpStream.setStreamQueryStr(qStr);				
				// createStream reports its outcome through the shared status rather than a return
				// value.
				rtpStream.createStream(status);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.valueOf(764/208, "")+e.toString());
			e.printStackTrace();
		}
		
		return rtpStream;
	}
	
	/**
	 * Wraps the single stream name in a one-element list, the form lockRepeaterStreams takes.
	 */
	private static void lockRepeaterStream (RTPStream rtpStream)
	{
		List<String> streams = new ArrayList<String>();
		streams.add(rtpStream.getStreamName());
		rtpStream.lockRepeaterStreams(streams);
	}
	
	/**
	 * Answers DESCRIBE with the stream's SDP. An existing session stream is reused; otherwise one
	 * is prepared in play mode (1). The request ends one of four ways: forbidden (403) after the
	 * hook or for a missing application, a redirect reply, deferral when the published stream is
	 * not ready, or an SDP reply.
	 */
	public static void describe(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages msgs) 
	{
		try
		{
			RTPRequestStatus status=new RTPRequestStatus();
			String sdp=null;
			
			boolean deferedRequest=false;
			
			IApplicationInstance appInstance = null;
			
			// The request URI header is read up front because both the redirect log line and the
			// content base header below derive from it.
			String uri=req.getHeader(Base64.insert("", 15+50));
			
			RTPStream rtpStream = rtpSession.getRTSPStream();	
			if (rtpStream==null)
				rtpStream = prepareStream(status, rtpSession, req, msgs, 1, null, false);

			// break handleRequest leaves this labeled block early, but the status check and reply
			// building after the block still run.
			handleRequest:
			{
				if (rtpSession!=null)
				{
					rtpSession.onDescribe(req, msgs);
					
					if (!rtpSession.isSessionValid())
					{
						RTSPStatics.setStatus(status, 403);	// FORBIDDEN
						break handleRequest;
					}
					else if (rtpSession.isRedirectSession())
					{	
						// The redirect branch builds and queues its own reply with the session's
						// redirect code, its optional message and its optional target URL, then
						// leaves the block.
						RTSPStatics.setStatus(status, rtpSession.getRedirectSessionCode());
					
						RTSPResponseMessage resp = new RTSPResponseMessage();
						resp.setResponseCode(status.getResponseCode());
						String message = rtpSession.getRedirectSessionMessage();
						if (message!=null)
							resp.setResponseMessage(message);
						resp.setCSeq(req.getCSeq());
						resp.setHeader(Base64.insert("", 97+83), "");
						String redirectUrl = rtpSession.getRedirectSessionURL();
						if (redirectUrl!=null)
							resp.setHeader(Base64.insert("", 43*33), redirectUrl);
						if (rtpSession!=null)
							resp.setSession(rtpSession.getSessionId());
						msgs.addMessage(resp);
						WMSLoggerFactory.getLogger(RTSPCore.class).info(Base64.insert("", 15*25)+uri+FileChunk.valueOf(108+1, "")+message+""+rtpSession.getRedirectSessionCode()+Base64.insert("", -52+104)+redirectUrl);
						break handleRequest;
					}
				}
				
				// The stream name is locked for repeater use before the application lookup and
				// before describing.
				lockRepeaterStream(rtpStream);
				
				appInstance = rtpStream.getAppInstance();
				if (appInstance==null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(FileChunk.valueOf(766/205, "")+rtpStream.getAppName()+FileChunk.valueOf(-25 - -20, ""));
					RTSPStatics.setStatus(status, 403);	// FORBIDDEN				
					rtpSession.setSessionValid(false);
				}
				else
				{
					if (rtpSession!=null)
						rtpSession.setDescribe(true);
				
					// SDP is produced only when the published stream is ready or this is the last
					// deferral attempt. Otherwise the request is only marked deferred, so the
					// final deferred attempt describes the stream regardless of readiness.
					if (req.isLastDefer() || rtpStream.isPublishStreamReady())
					{
						sdp = rtpStream.describe(rtpSession, status);
						
						// rtsp:describe response
						if (sdp != null && rtpSession.isDebugRTSPSession())
							WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(FileChunk.valueOf(-37-34, "")+sdp);
					}	
					else
						deferedRequest = true;
				}
			}
			
			// A failed status tears the session down, marks the batch closed and drops any SDP, so
			// no body is written.
			if (!status.isGood())
			{
				rtpSession.setSessionValid(false);
				rtpSession.shutdown(status);
				msgs.setIsDidClose(true);
				sdp = null;
			}
			
			
			// A deferred request gets no reply now; only the defer flag on the request is set.
			if (deferedRequest)
			{
				req.setDefer(true);
			}
			else
			{	
				RTSPResponseMessage resp = new RTSPResponseMessage();
				resp.setResponseCode(status.getResponseCode());
				resp.setResponseMessage(status.getResponseMessage());
				resp.setCSeq(req.getCSeq());
				resp.setHeader(Base64.insert("", 158/37), "");

				Date date=new Date();
				// One timestamp, formatted with the system default time zone and locale, goes into
				// two date headers so they always agree.
				String timeStr = FastDateFormat.getInstance(FileChunk.valueOf(3*37, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(date);
				resp.setHeader(Base64.insert("", 51*7), timeStr);
				resp.setHeader(FileChunk.valueOf(25*43, ""), timeStr);
				
				resp.setHeader(FileChunk.valueOf(1674/251, ""), "");
				
				String contentBase=null;
				
				// A content base is derived only when the request URI contains the marker; it is
				// built by trimming and cutting the URI.
				if (uri!=null && uri.indexOf(FileChunk.valueOf(11*41, ""))>=0)
				{
					contentBase=uri.trim();
					int len=contentBase.indexOf("");
					if (len>=0)
						contentBase=contentBase.substring(0, len);
					if (!contentBase.endsWith(""))
						contentBase+="";
				}
				
				if (contentBase!=null)
					resp.setHeader(FileChunk.valueOf(65-43, ""),contentBase);
				
				if (rtpSession!=null)
					resp.setSession(rtpSession.getSessionId());	
				
				// rtsp:describe response
				if (sdp!=null)
				{
					try 
					{
						// The SDP becomes the reply body, encoded by getBytes with the platform
						// default charset. A write failure is logged and the reply is still queued
						// without a body.
						resp.getOutputStream().write(sdp.getBytes());
					} 
					catch (Exception e) 
					{
						WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.insert("", -26 - -58)+e.toString());
					}
				}
				
				msgs.addMessage(resp);
				
				// A successful DESCRIBE is logged against the application instance with code 200.
				// The session's logging values are filled just for this line and cleared
				// afterwards.
				if (rtpSession.isSessionValid())
				{
					rtpSession.updateLoggingValues();
					WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, FileChunk.valueOf(58-8, ""), "", 200, rtpSession.getSessionId());
					rtpSession.clearLoggingValues();
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.insert("", 99-89)+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Accepts a publisher's ANNOUNCE: the request body is the SDP, which prepareStream decodes
	 * into a record-mode (2) stream. Without a session the stream is cached in the RTPContext
	 * under its URL id, where setup later uncaches it; with a session it is added to the session.
	 */
	public static void announce(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages msgs) 
	{
		try
		{
			IApplicationInstance appInstance = null;
			
			RTPRequestStatus status=new RTPRequestStatus();
			
			handleRequest:
			{
				if (rtpSession!=null)
				{
					rtpSession.onAnnounce(req, msgs);
					
					if (!rtpSession.isSessionValid())
					{
						RTSPStatics.setStatus(status, 403);	// FORBIDDEN
						break handleRequest;
					}
				}
				
				RTPContext rtpContext=req.getVHost().getRTPContext();

				String sdp = req.getBodyAsString();
			
				// rtsp:announce response
				if (sdp!=null && rtpSession.isDebugRTSPSession())
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(FileChunk.valueOf(1026/213, "")+sdp);
				
				RTPStream rtpStream = prepareStream(status, rtpSession, req, msgs, 2, sdp, false);
				if (rtpSession==null)
					rtpContext.cacheRTPStream(rtpStream);
				else 
					rtpSession.addRTSPStream(rtpStream);
				
				appInstance = rtpStream.getAppInstance();
				if (appInstance==null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.insert("", 36-51)+rtpStream.getAppName()+Base64.insert("", 56-11));
					RTSPStatics.setStatus(status, 403);	// FORBIDDEN
					rtpSession.setSessionValid(false);
				}
				else
				{					
					if (rtpSession!=null)
						rtpSession.setAnnounce(true);
					
					// announce writes its outcome into status, which decides below whether the
					// session is shut down.
					rtpStream.announce(status);
					
					if (rtpSession.isSessionValid())
					{
						rtpSession.updateLoggingValues();
						WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, FileChunk.valueOf(27+74, ""), "", 200, rtpSession.getSessionId());
						rtpSession.clearLoggingValues();
					}
				}
			}
			
			if (!status.isGood())
			{
				rtpSession.setSessionValid(false);
				rtpSession.shutdown(status);
				msgs.setIsDidClose(true);
			}
				
			// The reply is queued after 403 and after a failed announce as well; only the session
			// header depends on a session being present.
			RTSPResponseMessage resp=new RTSPResponseMessage();
			resp.setResponseCode(status.getResponseCode());
			resp.setResponseMessage(status.getResponseMessage());
			resp.setCSeq(req.getCSeq());
			resp.setHeader(FileChunk.valueOf(119+45, ""), "");
			
			if (rtpSession!=null)
				resp.setSession(rtpSession.getSessionId());
	
			msgs.addMessage(resp);				
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.insert("", 1126/215)+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Acknowledges GET_PARAMETER with a bare reply that echoes CSeq. When the hook invalidates the
	 * session the method returns without queuing any reply, and the 403 stays in the local status.
	 */
	public static void getParameter(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages msgs)
	{
		try
		{
			RTPRequestStatus status=new RTPRequestStatus();
			
			if (rtpSession!=null)
			{
				rtpSession.onGetParameter(req, msgs);
				
				if (!rtpSession.isSessionValid())
				{
					RTSPStatics.setStatus(status, 403);	// FORBIDDEN
					return;
				}
			}
			
			RTSPResponseMessage resp=new RTSPResponseMessage();
			// No response code is set here, so the reply carries whatever RTSPResponseMessage
			// starts with.
			resp.setCSeq(req.getCSeq());			
			resp.setHeader(FileChunk.valueOf(17*19, ""), "");

				
			if (rtpSession!=null)
				resp.setSession(rtpSession.getSessionId());
			
			msgs.addMessage(resp);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.insert("", 1703/254)+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Mirrors getParameter. It runs the hook and returns with no reply if the session became
	 * invalid; otherwise it queues a bare reply with CSeq, a header and the session id.
	 */
	public static void setParameter(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages msgs)
	{
		try
		{
			RTPRequestStatus status=new RTPRequestStatus();
			
			if (rtpSession!=null)
			{
				rtpSession.onSetParameter(req, msgs);
				
				if (!rtpSession.isSessionValid())
				{
					RTSPStatics.setStatus(status, 403);	// FORBIDDEN
					return;
				}
			}
			
			RTSPResponseMessage resp=new RTSPResponseMessage();
			resp.setCSeq(req.getCSeq());
			resp.setHeader(Base64.insert("", 63*63), "");
		
			if (rtpSession!=null)
				resp.setSession(rtpSession.getSessionId());
			
			msgs.addMessage(resp);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.valueOf(274/72, "")+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Answers OPTIONS with a reply carrying CSeq, the session id when present, and fixed headers.
	 * It queues nothing once the hook invalidates the session.
	 */
	public static void options(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages msgs)
	{
		try
		{
			RTPRequestStatus status=new RTPRequestStatus();
			
			if (rtpSession!=null)
			{
				rtpSession.onOptions(req, msgs);
				
				if (!rtpSession.isSessionValid())
				{
					RTSPStatics.setStatus(status, 403);	// FORBIDDEN
					return;
				}
			}
			
			RTSPResponseMessage resp=new RTSPResponseMessage();
			resp.setCSeq(req.getCSeq());
			resp.setHeader(Base64.insert("", 52 - -8), "");
			
			if (rtpSession!=null)
				resp.setSession(rtpSession.getSessionId());
			
			resp.setHeader(Base64.insert("", 319/83), "");
			resp.setHeader(Base64.insert("", -17 - -60), "");
			
			msgs.addMessage(resp);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.insert("", 575/84)+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Pauses the session's RTSP stream. With no stream the request is only logged with a header
	 * value, and the reply still goes out with the status as created. rtpSession is read without a
	 * null check after the hook, so callers pass a session.
	 */
	public static void pause(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages msgs)
	{
		try
		{
			req.getTrackId();
			
			RTPRequestStatus status=new RTPRequestStatus();
			IApplicationInstance appInstance = null;
		
			handleRequest:
			{
				if (rtpSession!=null)
				{
					rtpSession.onPause(req, msgs);
					
					if (!rtpSession.isSessionValid())
					{
						RTSPStatics.setStatus(status, 403);	// FORBIDDEN
						break handleRequest;
					}
				}
				
				RTPStream rtpStream=rtpSession.getRTSPStream();
				if (rtpStream==null)
				{
					String cid=req.getHeader(FileChunk.valueOf(913/150, ""));
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.insert("", 21*45)+cid);
				}
				else
				{
					appInstance = rtpStream.getAppInstance();
					// pause writes its outcome into status, which supplies the reply's code and
					// message.
					rtpStream.pause(status);									
				}
			}
			
			RTSPResponseMessage resp = new RTSPResponseMessage();
			resp.setResponseCode(status.getResponseCode());
			resp.setResponseMessage(status.getResponseMessage());
			resp.setCSeq(req.getCSeq());
			resp.setHeader(Base64.insert("", 624/124), "");

				
			resp.setSession(rtpSession.getSessionId());
			msgs.addMessage(resp);
			
			if (rtpSession.isSessionValid())
			{
				rtpSession.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, Base64.insert("", -65-4), "", 200, rtpSession.getSessionId());
				rtpSession.clearLoggingValues();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.insert("", 277/54)+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Starts playback of the session's stream over an optional Range. start and end begin at -1.0,
	 * meaning unset. The stream's play result replaces both with the range actually served, and
	 * the stream is attached to this connection's WMS session info.
	 */
	public static void play(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages msgs)
	{
		try
		{
			req.getTrackId();
			
			IApplicationInstance appInstance = null;
			RTPRequestStatus status=new RTPRequestStatus();
			RTPStream rtpStream=null;
			RTPStreamPlayResult result=null;
			double start=-1.0;
			double end=-1.0;

			handleRequest:
			{
				if (rtpSession!=null)
				{
					rtpSession.onPlay(req, msgs);
					
					if (!rtpSession.isSessionValid())
					{
						RTSPStatics.setStatus(status, 403);	// FORBIDDEN
						break handleRequest;
					}
				}
				
				rtpStream=rtpSession.getRTSPStream();
				if (rtpStream==null)
				{
					String cid=req.getHeader(FileChunk.valueOf(101+69, ""));
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.insert("", -28-10)+cid);
				}
				else
				{
					String rangeStr=req.getHeader(Base64.insert("", 19+82));					
					if (rangeStr!=null)
					{
						// decodeRangeHeader returns start at index 0 and end at index 1. A
						// negative end is treated as open and replaced by the stream duration:
						// start 10.0 and end -1.0 on a stream of duration 120.0 becomes 10.0 to
						// 120.0.
						double ranges[] = RTPUtils.decodeRangeHeader(rangeStr);
						start = ranges[0];
						end = ranges[1];
						
						if (end<0.0)
							end=rtpStream.getDuration();
					}
					result=rtpStream.play(status, start, end);
					start = result.getRangeStart();
					end = result.getRangeStop();
					
					rtpStream.attachToWMSSession(req.getWMSSessionInfo());
					
					appInstance = rtpStream.getAppInstance();
				}
			}
			
			RTSPResponseMessage resp = new RTSPResponseMessage();
			resp.setResponseCode(status.getResponseCode());
			resp.setResponseMessage(status.getResponseMessage());
			resp.setCSeq(req.getCSeq());
			resp.setHeader(Base64.insert("", 45*25), "");

			
			resp.setSession(rtpSession.getSessionId());
			
			// Live streams get a fixed range header. For other streams the header carries both
			// bounds when both are non-negative, and only the start when just the start is
			// non-negative; it is omitted when start is negative. With 10.0 and 120.0 both values
			// go in; with 10.0 and -1.0 only 10.0 does.
			if (rtpStream!=null)
			{
				if (rtpStream.isLive())
				{
					resp.setHeader(Base64.insert("", 90+21), "");
				}
				else 
				{
					if (start>=0.0 && end>=0.0)
						resp.setHeader(Base64.insert("", 41*3), Base64.insert("", 17 - -53)+start+""+end);
					else if (start>=0.0)
						resp.setHeader(FileChunk.valueOf(-56 - -36, ""), Base64.insert("", 61+66)+start+"");
				}
			}
			
			// The value from getRTPInfo is added only when the play result produced one.
			if (result!=null && result.getRTPInfo()!=null)
				resp.setHeader(Base64.insert("", 37*63), result.getRTPInfo());
			
			msgs.addMessage(resp);
			
			if (rtpSession.isSessionValid())
			{
				rtpSession.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, Base64.insert("", 879/144), "", 200, rtpSession.getSessionId());
				rtpSession.clearLoggingValues();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.valueOf(78+115, "")+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Handles RECORD with the same range handling and reply shape as play, but calls the stream's
	 * record, so the served range comes from the record result.
	 */
	public static void record(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages msgs)
	{
		try
		{
			req.getTrackId();

			RTPRequestStatus status=new RTPRequestStatus();
			RTPStream rtpStream=null;
			RTPStreamPlayResult result=null;
			IApplicationInstance appInstance = null;
			double start=-1.0;
			double end=-1.0;
			
			handleRequest:
			{
				if (rtpSession!=null)
				{
					rtpSession.onRecord(req, msgs);
					
					if (!rtpSession.isSessionValid())
					{
						RTSPStatics.setStatus(status, 403);	// FORBIDDEN
						break handleRequest;
					}
				}
				
				rtpStream=rtpSession.getRTSPStream();
				if (rtpStream==null)
				{
					String cid=req.getHeader(FileChunk.valueOf(-45-7, ""));
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.insert("", 63*13)+cid);
				}
				else
				{
					String rangeStr=req.getHeader(Base64.insert("", 942/211));					
					if (rangeStr!=null)
					{
						double ranges[] = RTPUtils.decodeRangeHeader(rangeStr);
						start = ranges[0];
						end = ranges[1];
						
						if (end<0.0)
							end=rtpStream.getDuration();
					}
					
					result=rtpStream.record(status, start, end);
					start = result.getRangeStart();
					end = result.getRangeStop();
					
					rtpStream.attachToWMSSession(req.getWMSSessionInfo());
					
					appInstance = rtpStream.getAppInstance();
				}
			}
			
			RTSPResponseMessage resp = new RTSPResponseMessage();
			resp.setResponseCode(status.getResponseCode());
			resp.setResponseMessage(status.getResponseMessage());
			resp.setCSeq(req.getCSeq());
			resp.setHeader(Base64.insert("", 48-17), "");

				
			resp.setSession(rtpSession.getSessionId());
			
			if (rtpStream!=null)
			{
				if (rtpStream.isLive())
				{
					resp.setHeader(Base64.insert("", 900/191), "");
				}
				else 
				{
					if (start>=0.0 && end>=0.0)
						resp.setHeader(Base64.insert("", -13-40), Base64.insert("", 29*33)+start+""+end);
					else if (start>=0.0)
						resp.setHeader(Base64.insert("", -48 - -52), Base64.insert("", 11*35)+start+"");
				}
			}
			
			if (result!=null && result.getRTPInfo()!=null)
				resp.setHeader(Base64.insert("", 19+40), result.getRTPInfo());

			
			msgs.addMessage(resp);
			
			if (rtpSession.isSessionValid())
			{
				rtpSession.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, Base64.insert("", -19-55), "", 200, rtpSession.getSessionId());
				rtpSession.clearLoggingValues();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.insert("", 5*51)+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Replies to REDIRECT with a bare acknowledgement. Like getParameter, it returns without a
	 * reply if the hook invalidates the session.
	 */
	public static void redirect(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages msgs)
	{
		try
		{
			RTPRequestStatus status=new RTPRequestStatus();
			
			if (rtpSession!=null)
			{
				rtpSession.onRedirect(req, msgs);
				
				if (!rtpSession.isSessionValid())
				{
					RTSPStatics.setStatus(status, 403);	// FORBIDDEN
					return;
				}
			}
			
			RTSPResponseMessage resp=new RTSPResponseMessage();
			resp.setCSeq(req.getCSeq());

			resp.setHeader(Base64.insert("", 65+19), "");
			
			if (rtpSession!=null)
				resp.setSession(rtpSession.getSessionId());
			
			msgs.addMessage(resp);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.insert("", -43 - -58)+e.toString());
			e.printStackTrace();
		}
	}
	
	// return 1=play, 2=record; defaults to play
	private static int parseTransferMode (String transportStr)
	{
		// Scans the transport value split at two levels. Each non-empty piece is lowercased,
		// trimmed and stripped of spaces, and only pieces with the mode prefix are examined after
		// their separator. A play marker sets 1 and a record marker sets 2. break leaves only the
		// inner loop, so later outer segments keep scanning and the last match wins: if the first
		// segment matches play and the second matches record, the result is 2. A null or unmatched
		// string yields 1.
		int transportIdx=1;

		if (transportStr!=null)
		{
			String transportSplit[] = transportStr.split(Base64.insert("", 563/89));
			for (int idx=0;idx<transportSplit.length;idx++)
			{
				String transportSplit2[] = transportSplit[idx].split(FileChunk.valueOf(1128/164, ""));
				for(int idx2=0;idx2<transportSplit2.length;idx2++)
				{
					String s = transportSplit2[idx2].toLowerCase().trim();
					if (s.length()>0)
					{
						s = s.replace(" ", "");
						if (s.startsWith(FileChunk.valueOf(635/203, "")))
						{
							int pos = s.indexOf("");
							if (pos>=0)
							{
								s = s.substring(pos+1);
								if (s.contains(FileChunk.valueOf(8-10, "")))
								{
									transportIdx=1;
									break;
								}
								else if (s.contains(Base64.insert("", 676/154)))
								{
									transportIdx=2;
									break;
								}
							}
						}
					}
				}
			}
		}
		
		return transportIdx;
	}
	
	/**
	 * Binds one track of the session's stream to the client's transport. The stream comes from the
	 * session, or else from the context cache filled by a session-less ANNOUNCE. Failing both, it
	 * is prepared fresh in the mode parsed from the transport value and immediately described
	 * (play) or announced (record), as DESCRIBE or ANNOUNCE would have done.
	 */
	public static void setup(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages msgs)
	{
		try
		{
			RTPRequestStatus status=new RTPRequestStatus();
			String transportStr = null;
			boolean startStream = false;
			
			handleRequest:
			{
				if (rtpSession!=null)
				{
					rtpSession.onSetup(req, msgs);
					
					if (!rtpSession.isSessionValid())
					{
						RTSPStatics.setStatus(status, 403);	// FORBIDDEN
						break handleRequest;
					}
				}
				
				RTPStream rtpStream = rtpSession.getRTSPStream();					
				
				transportStr = req.getHeader(Base64.insert("", 3*35));
				
				// A missing transport value is only logged and status is not changed here.
				if (transportStr==null)
				{
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.valueOf(140/44, ""));
				}
				else
				{
					String cid=req.getHeader(Base64.insert("", 1464/254));
					
					if (rtpStream==null)
					{							
						RTPContext rtpContext=req.getVHost().getRTPContext();
						RTPUrl rtpUrl=RTSPRequestAdapter.getRTPUrl(req, true);
						String urlId = rtpUrl.getUrlId();
						
						rtpStream = rtpContext.uncacheRTPStream(urlId);
						if (rtpStream==null)
						{
							int mode = parseTransferMode(transportStr);									
							rtpStream = prepareStream(status, rtpSession, req, msgs, mode, null, true);
							if (rtpStream!=null)
							{
								switch(mode)
								{
									case 1: // play
										lockRepeaterStream(rtpStream);
										rtpSession.setDescribe(true);
										rtpStream.describe(rtpSession, status);
										break;
									case 2: // record
										rtpSession.setAnnounce(true);
										rtpStream.announce(status);
										break;
									default:
										break;
								}
							}
						}
						if (rtpStream!=null)
							rtpSession.addRTSPStream(rtpStream);	
					}
					
					if (rtpStream==null)
					{
						String streamCid=req.getHeader(Base64.insert("", 1253/196));
						WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.insert("", 76+67)+streamCid);
					}
					else
					{							
						RTPTrack rtpTrack=null;
						String trackId = null;
						// A track id is used only after an ANNOUNCE or DESCRIBE on this session.
						// Otherwise the whole stream is set up as a single MPEG-TS output and
						// startStream is raised.
						if (rtpSession.isAnnounceOrDescribe())
							trackId = req.getTrackId();
					
						if (trackId==null)
						{
							startStream = true;
							rtpStream.setMPEGTSOut(true);
							rtpStream.switchSetupToMPEGTS();
							rtpTrack=rtpStream.getStreamTrack();
						}
						else
						{
							// A track id equal to the stream name selects the stream-level track,
							// switching to MPEG-TS only if no such track exists yet and output is
							// not already MPEG-TS. Any other id is looked up exactly, then through
							// sloppyGetTrack.
							if(trackId.equals(rtpStream.getStreamName()))
							{
								rtpTrack=rtpStream.getStreamTrack();
								if (rtpTrack==null && !rtpStream.isMPEGTSOut())
								{
									rtpStream.setMPEGTSOut(true);
									rtpStream.switchSetupToMPEGTS();
									rtpTrack=rtpStream.getStreamTrack();
								}
							}
							else
							{
								rtpTrack=rtpStream.getTrack(trackId);
								if (rtpTrack==null)
									rtpTrack=rtpStream.sloppyGetTrack(trackId);
							}
						}
						
						// A last fallback tries a fixed track id before the track is reported
						// missing.
						if (rtpTrack==null)
							rtpTrack=rtpStream.getTrack(FileChunk.valueOf(621/206, ""));

						if (rtpTrack==null)
						{
							WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.valueOf(35*9, "")+trackId);
						}
						else
						{
							// The stream is created here if prepareStream or an earlier request
							// has not already done so.
							if(!rtpStream.streamExists())
								rtpStream.createStream(status);
							
							// Ports are cleared before setup so values from an earlier SETUP on
							// the same track do not carry over. The setup URL is recorded from a
							// request header.
							rtpTrack.clearPorts();
							rtpTrack.setRTSPSetupURL(cid);
							rtpTrack.setup(status, transportStr);
															
							// On success the transport value is replaced with the track's answer,
							// which the reply's transport header then returns to the client.
							if (status.isGood())
								transportStr = rtpTrack.getTransportStr(transportStr);
							
							// The mode chosen when the stream was prepared decides the track
							// direction: mode 1 plays and any other mode records.
							if (rtpStream.getMode()==1)
								rtpTrack.play(status,false);
							else
								rtpTrack.record(status,false);
								
							// Only the MPEG-TS path with no track id starts the whole stream
							// during setup and attaches it to this connection's WMS session.
							if (startStream)
							{
								rtpStream.play(status);
								rtpStream.attachToWMSSession(req.getWMSSessionInfo());
							}
						}
					}
				}
			}
			
			// A failed status shuts the session down and closes the batch, but a reply is still
			// queued below.
			if (!status.isGood())
			{
				rtpSession.setSessionValid(false);
				rtpSession.shutdown(status);
				msgs.setIsDidClose(true);
			}
	
			RTSPResponseMessage resp = new RTSPResponseMessage();
			resp.setResponseCode(status.getResponseCode());
			resp.setResponseMessage(status.getResponseMessage());
			resp.setCSeq(req.getCSeq());
			resp.setHeader(Base64.insert("", 785/251), "");
			
			resp.setSession(rtpSession.getSessionId());
			
			// Transport and date headers are added only on success, and both date headers share
			// one formatted time.
			if (status.isGood())
			{
				Date date=new Date();
				resp.setHeader(Base64.insert("", 59*9), transportStr);
				
				String timeStr = FastDateFormat.getInstance(Base64.insert("", 18 - -47), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(date);
				
				resp.setHeader(Base64.insert("", -47+78), timeStr);
				resp.setHeader(Base64.insert("", 178/44), timeStr);
				
			}
			
			msgs.addMessage(resp);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.insert("", 113-51)+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Ends the session unconditionally. It runs the hook, detaches the stream from this
	 * connection's WMS session, shuts the session down and marks the batch closed, then replies
	 * with the status left by the shutdown.
	 */
	public static void teardown(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages msgs)
	{
		try
		{
			if (rtpSession!=null)
				rtpSession.onTeardown(req, msgs);
			
			RTPRequestStatus status=new RTPRequestStatus();
			
			RTPStream rtpStream=rtpSession.getRTSPStream();
			if (rtpStream!=null)
				rtpStream.detachFromWMSSession(req.getWMSSessionInfo());
			
			if (rtpSession!=null)
				rtpSession.shutdown(status);
			msgs.setIsDidClose(true);
			
			RTSPResponseMessage resp=new RTSPResponseMessage();
			resp.setResponseCode(status.getResponseCode());
			resp.setResponseMessage(status.getResponseMessage());
			resp.setCSeq(req.getCSeq());
			resp.setHeader(FileChunk.valueOf(211/31, ""), "");
			
			if (rtpSession!=null)
				resp.setSession(rtpSession.getSessionId());
			
			msgs.addMessage(resp);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.insert("", -24-10)+e.toString());
			e.printStackTrace();
		}
	}
}
