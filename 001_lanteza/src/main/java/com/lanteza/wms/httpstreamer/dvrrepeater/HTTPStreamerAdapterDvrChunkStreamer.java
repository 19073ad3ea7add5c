/*
 * Serves HTTP requests for ranges of DVR chunks from a stream's store, checking the HTTP streamer
 * session before writing the serialized chunk bytes to the response. service is the entry point:
 * messages of type 3 either replay a pending request or do idle and keep-alive housekeeping on the
 * connection and touch its HTTP sessions, while all other messages go straight to serviceMsg.
 * serviceMsg trims the path, records the close-on-idle flag from a request header and routes
 * matching paths to onDvrChunk. onDvrChunk resolves the application context, session, stream
 * manager and store, gates the load with canRepeat, collects chunks with loadChunks and writes
 * them out. Session ids are cached per application instance in sessionIdMap, which every request
 * to this adapter shares.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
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
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;

/**
 * Implements IHTTPSessionFactory so that getOrCreateSession, which receives this adapter, can
 * build sessions of the type createHTTPSessionInstance returns.
 */
public class HTTPStreamerAdapterDvrChunkStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	private static final Class<HTTPStreamerAdapterDvrChunkStreamer> loggerClass = HTTPStreamerAdapterDvrChunkStreamer.class;
	
	/**
	 * Set once in init from the logger's debug level and never changed afterwards; it gates every
	 * verbose info log in this class.
	 */
	protected boolean debugLog = false;
	/**
	 * Minimum number of milliseconds between two license checks in onDvrChunk. For example, after
	 * a check at timecode 10000, the next check runs only for a request whose timecode is above
	 * 15000.
	 */
	public static final int CROSSDOMAIN_READ_FREQUENCY = 5000;

	/**
	 * Age in milliseconds after which a pending request that is still pending after replay is
	 * dropped and answered with 404.
	 */
	protected int requestTimeout = 8000;
	/**
	 * Idle milliseconds before closing a connection whose client asked to close on idle.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Idle milliseconds before closing a keep-alive connection, and also how long queued write
	 * bytes may stay unchanged before the connection counts as stalled.
	 */
	protected int tcpKeepAliveTimeout = 5000;
	
	protected String chunkMimeType = FileChunk.valueOf(28 - 53, "");
	
	/**
	 * Maps an application instance context string to the id of the last session created for it.
	 * That id is offered to getOrCreateSession so that later requests can reuse the session.
	 */
	protected Map<String,String> sessionIdMap = new HashMap<String, String>();

	@Override
	public void init()
	{
		// Base initialisation runs before the properties are read. Each property read below falls
		// back to the field's current value when the property is absent.
		super.init();
		
		setSessionProtocol(5);
		
		chunkMimeType = getProperties().getPropertyStr(Base64.insert("", 9 * 57), chunkMimeType);
		
		requestTimeout = getProperties().getPropertyInt(Base64.insert("", 17 * 9), requestTimeout);
		tcpTimeToLive = getProperties().getPropertyInt(FileChunk.valueOf(17 * 41, ""), tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(FileChunk.valueOf(867 / 141, ""), tcpKeepAliveTimeout);
		
		// The debug level is sampled only here, so raising the logger level later does not enable
		// debugLog.
		if (WMSLoggerFactory.getLogger(loggerClass).isDebugEnabled())
			debugLog = true;
		
	}
	
	@Override
	public boolean canHandle(String uri)
	{
		int qsIndex = uri.indexOf("");
		if (qsIndex >= 0)
			uri = uri.substring(0, qsIndex);

		boolean canHandle = super.canHandle(uri);

		// When the base adapter rejects the URI, it is still accepted if it contains a fixed
		// substring.
		if (!canHandle)
		{
			canHandle = uri.indexOf(Base64.insert("", -35 - 27)) >= 0;
		}

		if (debugLog)
			WMSLoggerFactory.getLogger(loggerClass).info(Base64.insert("", 616 / 185) + uri + Base64.insert("", 846 / 151) + canHandle);

		return canHandle;
	}

	public void service(IoSession session, RtmpRequestMessage requestMsg, RtmpResponseMessage responseMsg)
	{
		// One timestamp is taken per call and shared by every timeout and touch decision below, so
		// they all agree on "now".
		long timecode = System.currentTimeMillis();
		
		if (requestMsg.getType() == 3)
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.valueOf(44 + 115, ""));
			// The pending request is removed before it is replayed, so serviceMsg can queue it
			// again. The isPendingRequest check below then tells whether that happened.
			RtmpRequestMessage pendingRequestMsg = rtmpSessionInfo.getAndClearPendingRequest();
			if (pendingRequestMsg != null)
			{
				serviceMsg(timecode, session, pendingRequestMsg, responseMsg);
				
				if (rtmpSessionInfo.isPendingRequest())
				{
					// Example: with a request created at 1000, timecode 9500 and requestTimeout
					// 8000, the age is 8500, which is above 8000, so the request is discarded and
					// a 404 is set.
					if (timecode - pendingRequestMsg.getCreateTime() > requestTimeout)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.valueOf(-65 - -56, "") + requestTimeout);
						
						rtmpSessionInfo.getAndClearPendingRequest();
						responseMsg.setResponseCode(404);
					}						
				}
			}
			else
			{
				
				// No pending request: this tick only decides whether to close the connection and
				// keeps its HTTP sessions alive.
				long timeSinceLastIO = timecode - session.getLastIoTime();
				
				long scheduledWriteBytes = session.getScheduledWriteBytes();
				boolean closed = false;
				if (scheduledWriteBytes <= 0)
				{
					// Nothing is queued to write, so stall tracking is reset. -1 marks that no
					// queued byte count has been recorded.
					rtmpSessionInfo.setLastBytesToWriteBytes(-1);
					
					
					if (rtmpSessionInfo.isCloseOnIdle())
					{
						// TCP Linger Compliance
						if (timeSinceLastIO >= tcpTimeToLive)
						{
							session.close();
						}
					}
					else
					{
						// Keep Alive
						if (timeSinceLastIO >= tcpKeepAliveTimeout)
						{
							session.close();
							closed = true;
						}
					}
				}
				else
				{
					// Bytes are still queued. The count and the time it was first seen are
					// compared across ticks to detect a write that is not progressing.
					long lastBytesToWriteBytes = rtmpSessionInfo.getLastBytesToWriteBytes();
					long lastBytesToWriteTimecode = rtmpSessionInfo.getLastBytesToWriteTimecode();
					
					// A new or changed queued byte count restarts the stall timer. Only an
					// unchanged count lets the timer run on.
					if (lastBytesToWriteBytes == -1 || lastBytesToWriteBytes != scheduledWriteBytes)
					{
						rtmpSessionInfo.setLastBytesToWriteBytes(scheduledWriteBytes);
						rtmpSessionInfo.setLastBytesToWriteTimecode(timecode);
					}
					else
					{
						
						// Example: 4096 bytes queued at 1000 and still 4096 at 6500 gives 5500 ms,
						// which is above the 5000 ms default, so the connection is closed.
						if (timecode - lastBytesToWriteTimecode > tcpKeepAliveTimeout)
						{
							session.close();
							closed = true;
						}
					}
				}
				
				if (!closed)
				{
					// The loop runs over a copy of the session info's HTTP sessions rather than
					// over that collection itself. Touching each session with the shared timecode
					// keeps it from expiring while the connection lives.
					List<IHTTPStreamerSession> httpSessionList = new ArrayList<IHTTPStreamerSession>(rtmpSessionInfo.getHTTPSession());

					for(int i=0;i<httpSessionList.size();i++)
					{
						IHTTPStreamerSession httpSession = httpSessionList.get(i);
						httpSession.touch(timecode);
					}
				}
			}
		}
		else
		{
			serviceMsg(timecode, session, requestMsg, responseMsg);			
		}
	}

	public void serviceMsg(long timecode, IoSession session, RtmpRequestMessage requestMsg, RtmpResponseMessage responseMsg)
	{
		// Every exception here is logged and swallowed, so a failure leaves the response code as
		// onDvrChunk or the caller set it.
		try
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.valueOf(29 * 35, ""));
			String path = requestMsg.getPath();
			// The last character is dropped when the path ends with this suffix, so the suffix
			// test below sees the trimmed form.
			if (path.endsWith(Base64.insert("", 13 * 5)))
				path = path.substring(0, path.length()-1);
	
			if (debugLog)
				WMSLoggerFactory.getLogger(loggerClass).info(Base64.insert("", 55 - 2) + path);
	
			HTTPStreamerRequest request = new HTTPStreamerRequest(requestMsg);
			HTTPStreamerResponse response = new HTTPStreamerResponse(responseMsg);
			
			IVHost vhost = requestMsg.getVHost();
	
			boolean bCloseOnIdle = false;
			String connectionHeader = request.getHeader(FileChunk.valueOf(23 - -26, ""));
			// Close-on-idle is true only when the header is present and matches ignoring case. It
			// is rewritten on every request, so the latest request decides how service treats the
			// idle connection.
			if (connectionHeader != null && connectionHeader.equalsIgnoreCase(FileChunk.valueOf(721 / 147, "")))
				bCloseOnIdle = true;
	
			rtmpSessionInfo.setCloseOnIdle(bCloseOnIdle);
			
			String localPath = path;
			int qsIndex = path.indexOf("");
			if (qsIndex >= 0)
				localPath = path.substring(0, qsIndex);
			
			// Only paths ending with the chunk suffix are handled. Any other path gets no response
			// code from this method.
			if (localPath.endsWith(FileChunk.valueOf(1069 / 161, "")))
			{
				onDvrChunk(timecode, session, vhost, request, response);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.valueOf(19 - -32, "") + e.toString());
	
			e.printStackTrace();
		}
	}

	/**
	 * wasLogicallyHandled records whether a response was decided. Any path that leaves it false,
	 * including a missing header, a missing application context or an exception, ends in the 404
	 * at the bottom.
	 */
	public void onDvrChunk(long timecode, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		String offerPath = "";
		boolean wasLogicallyHandled = false;
		
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.insert("", -61 - 44));

		int bytesWritten = 0;
		
		try
		{

			// The chunk path is read from a request header, not from the request line. It is
			// URL-decoded before parsing.
			offerPath = req.getHeader(FileChunk.valueOf(55 * 59, ""));
			if (offerPath != null)
			{

				offerPath = HTTPStreamerUtils.urlDecode(offerPath);
				if (debugLog)
				{
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.insert("", 19 + 59), Base64.insert("", 121 + 62), offerPath));
				}
				
				// parse app name, instance name & stream name from path
				DvrStreamingURL streamingUrl = new DvrStreamingURL(offerPath, 2);
				String appName = streamingUrl.getAppName();
				String instanceName = streamingUrl.getAppInstanceName();
				final String rawStreamName = streamingUrl.getStreamName();
				// The versioned raw name is used for stream manager and store lookups. The base
				// name is used for the domain string, name resolution and session validation.
				final String streamName = DvrStreamManagerUtils.parseVersionedStreamForBase(rawStreamName);
				String queryStr = streamingUrl.getQueryStr();
				
				String adapterName = getAdapterName();
				
				IHTTPStreamerApplicationContext httpStreamerAppCtx = getHTTPStreamerAppContext(vhost, appName, instanceName, adapterName, true);
				// With no application context, only a warning is logged; the request then falls
				// through to the final 404.
				if (httpStreamerAppCtx == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.insert("", 35 - 62), Base64.insert("", 47 * 11), offerPath, adapterName));
				}
				else
				{
					IApplicationInstance appInstance = httpStreamerAppCtx.getAppInstance();
					setThreadContext(appInstance);

					String streamDomainStr = getStreamDomainStr(appInstance, streamName);

					// This is always true here and is passed to both determineDvrId and
					// markSessionValid.
					boolean isistatus = true;
					
					boolean isRepeater = isRepeater(appInstance);
					
					String filePath = determineDvrId(isistatus, isRepeater);
					
					// The same header path also yields the chunk types and the inclusive index
					// range that are loaded later.
					DvrChunkFragmentId fragId = DvrChunkFragmentId.parseURL(offerPath);
					
					String appInstanceName = appInstance.getContextStr();
					String httpStreamerSessionId = sessionIdMap.get(appInstanceName);
					
					boolean isProcessIPLookup = httpStreamerAppCtx.isHTTPOriginOn();
					// The license check runs only when HTTP origin mode is on. It is throttled by
					// the shared timestamp and CROSSDOMAIN_READ_FREQUENCY, where a negative
					// timestamp means no check has run yet.
					if (isProcessIPLookup)
					{
						if (lastHTTPOriginLicenseCheck < 0 || timecode - lastHTTPOriginLicenseCheck > CROSSDOMAIN_READ_FREQUENCY)
						{
							lastHTTPOriginLicenseCheck = timecode;
							
							try
							{
								String s = (String)MediaStreamBase.sinfo.get("");
								s = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), s);
								if (s.indexOf(FileChunk.valueOf(39 - -31, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
								{
									if (s.indexOf((String)MediaStreamBase.sinfo.get(FileChunk.valueOf(162 / 38, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
									{
										throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
									}
								}
							}
							catch (Exception e)
							{
								throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							}
						}						
					}
					
					// The cached id for this instance is offered for reuse. The result carries the
					// session and whether it was newly created.
					HTTPSessionGetResponse httpSessionGetResp = getOrCreateSession(req, this, httpStreamerAppCtx, httpStreamerSessionId, streamDomainStr, isProcessIPLookup, timecode);
					IHTTPStreamerSession httpStreamerSession = httpSessionGetResp.httpStreamerSession;
					
					boolean createdSession = httpSessionGetResp.didCreate;
					
					// A new session replaces the cached id for this application instance.
					if (createdSession)
					{
						httpStreamerSessionId = httpStreamerSession.getSessionId();
						sessionIdMap.put(appInstanceName, httpStreamerSessionId);
					}
					
					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(httpStreamerSession, appInstance, isRepeater, streamName);
					
					boolean isValidSession = false;
					boolean isAcceptSession = false;

					// A null session leaves both flags false, which leads to the 403 below.
					if (httpStreamerSession != null)
					{
						HTTPStreamerSessionValid retVal = markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, FileChunk.valueOf(11 * 45, ""), httpStreamerSession, req.getRemoteAddr(), timecode, isistatus, false);
													
						isValidSession = retVal.isValidated;
						isAcceptSession = retVal.isActive;

						// The session is registered on the connection so that service's
						// housekeeping ticks touch it.
						rtmpSessionInfo.addHTTPSession(httpStreamerSession);
					}

					if (!isValidSession)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(Base64.insert("", 73 + 114));
						resp.setResponseCode(403);
						
						wasLogicallyHandled = true;		// we handled the request (albeit sending an error)
					}
					else if (!isAcceptSession)
					{
						resp.setResponseCode(403);
						
						wasLogicallyHandled = true;		// we handled the request (albeit sending an error)
					}
					else
					{
						if (createdSession)
						{
							// Creation listeners are notified only after the session has passed
							// validation and acceptance.
							notifySessionCreate(httpStreamerSession, appInstance);
						}						
						
						boolean isValidDomain = httpStreamerSession.isValidStreamDomainStr(streamDomainStr);
						
						// if we have a domain mismatch and it's enabled, then bail...
						if (!isValidDomain && httpStreamerAppCtx.isStreamDomainProtectionActive())
						{
							if (debugLog)
							{
								WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.valueOf(49 * 47, ""),
										Base64.insert("", 560 / 81),
										offerPath, streamDomainStr));
							}
							
							resp.setResponseCode(403);
							
							wasLogicallyHandled = true;		// we handled the request (albeit sending an error)
						}
						else if (isAcceptSession)
						{
							// This checks the session object's own accept state, which is separate
							// from the validation result above.
							if (httpStreamerSession != null && !httpStreamerSession.isAcceptSession())
							{
								if (debugLog)
								{
									WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.valueOf(11 * 37, ""),
											Base64.insert("", 125 - 8),
											offerPath));
								}

								resp.setResponseCode(403);
								
								wasLogicallyHandled = true;		// we handled the request (albeit sending an error)
							}
							else if (httpStreamerSession.isRedirectSession())
							{
								// note, we always log this event as it's relevant to anyone who is using redirection...
								WMSLoggerFactory.getLogger(loggerClass).info(Base64.insert("", -48 - -46) + offerPath + FileChunk.valueOf(-1 - -51, "") + httpStreamerSession.getSessionId() + FileChunk.valueOf(591 / 193, "")
												+ httpStreamerSession.getRedirectSessionURL());

								// The redirect is written to the response, and no chunk data
								// follows.
								httpStreamerSession.doSessionRedirect(resp);
								
								wasLogicallyHandled = true;		// we handled the request (albeit sending a redirect)
							}
							else
							{
								IDvrStreamManager streamManager = findStreamManager(appInstance, filePath, rawStreamName);
								if (streamManager == null)
								{
									// disallow requests for streams without a stream manager
									WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.insert("", 203 / 32),
											FileChunk.valueOf(384 / 95, ""), offerPath, rawStreamName));

									resp.setResponseCode(403);

									wasLogicallyHandled = true;		// we handled the request (albeit sending an error)
								}
								else
								{
									ArrayList<Integer> requestedTypes = fragId.getTypes();
									int startIndex = fragId.getStartIndex();
									int endIndex = fragId.getEndIndex();
									
									// canRepeat checks only that a store exists and that encrypted
									// stores have a shared secret. It does not check whether the
									// requested chunks exist.
									boolean isValidLoad = canRepeat(streamManager, rawStreamName, requestedTypes, startIndex, endIndex);
									
									if (!isValidLoad)
									{
										WMSLoggerFactory.getLogger(loggerClass).warn(String
												.format(Base64.insert("", 15 * 37),
														FileChunk.valueOf(7 * 51, ""), offerPath, rawStreamName));
										
										resp.setResponseCode(403);

										wasLogicallyHandled = true;				// we handled the request (albeit sending an error)
									}
									else
									{
										
										DvrRawChunksHolder rawChunks = loadChunks(streamManager, rawStreamName, requestedTypes, startIndex, endIndex);
										
										// loadChunks may return a partial set. Only a null or
										// empty holder is rejected.
										if (rawChunks == null || rawChunks.getNumberChunks() <= 0)
										{
											WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.insert("", 63 * 53),
													FileChunk.valueOf(119 + 32, ""),
													offerPath, rawStreamName, startIndex, endIndex));

											resp.setResponseCode(403);

											wasLogicallyHandled = true;				// we handled the request (albeit sending an error)
										}
										else
										{
										
											// checkAndSetPlayLogged returns the earlier state, so
											// the play event is logged once per session.
											boolean isPlayLogged = httpStreamerSession.checkAndSetPlayLogged();
											if (!isPlayLogged)
											{
												// note, we always log this event as it's relevant to anyone who is streaming...
												WMSLoggerFactory.getLogger(loggerClass).info(null, httpStreamerSession.getStream(),
														Base64.insert("", 40 - -44), "", 200,
														httpStreamerSession.getStreamName());
											}

											resp.setHeader(Base64.insert("", 35 + 41), chunkMimeType);
											// The application context must be the DVR chunk
											// streamer type. Otherwise the cast throws and the
											// outer catch turns the request into a 404.
											resp.setHeader(FileChunk.valueOf(978 / 217, ""), ((HTTPStreamerApplicationContextDvrChunkStreamer)httpStreamerAppCtx).getCacheControl());
											resp.setHeader(Base64.insert("", 72 + 30), getHTTPDate());

											// build the output stream and write it...
											OutputStream os = resp.getOutputStream();
											IFasterByteArrayWriteReference fbaos = null;
											// Output streams that offer the faster write interface
											// are written through it with the extra flag set.
											// Other streams get a plain write.
											if (os instanceof IFasterByteArrayWriteReference)
											{
												fbaos = (IFasterByteArrayWriteReference) os;
											}

											byte[] outputBytes = rawChunks.serialize();
											if (outputBytes == null)
											{
												WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.valueOf(21 * 5, ""),
																FileChunk.valueOf(547 / 133, ""), offerPath, rawStreamName, startIndex, endIndex));

												resp.setResponseCode(403);
												
												wasLogicallyHandled = true;		// we handled the request (albeit sending an error)
											}
											else
											{
												if (fbaos != null)
												{
													fbaos.write(outputBytes, 0, outputBytes.length, true);
												}
												else
												{
													os.write(outputBytes, 0, outputBytes.length);
												}
												
												// The media stream counter gets body bytes only,
												// while the session counter also adds the response
												// header size.
												bytesWritten += outputBytes.length;
												if (httpStreamerSession != null)
												{
													IMediaStream mediaStream = httpStreamerSession.getStream();
													if (mediaStream != null)
													{
														mediaStream.getMediaIOPerformance().incrementMessagesOut(bytesWritten, 1);
													}
													httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(bytesWritten + resp.getHeaderSize(), 1);
												}											
												
												wasLogicallyHandled = true;		// we handled the request properly

											}
										}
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
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.insert("", 1 + 63) + e.toString());
			e.printStackTrace();
		}
		
		// This is the single fallback for every unhandled outcome: it sets a 404 unless the
		// request is held as pending.
		if (!wasLogicallyHandled)
		{
			// holding the request as pending is not enabled
			boolean holdUntilTimeout = false;
			if (holdUntilTimeout)
			{
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
			}
			else
			{
				// the request was not logically handled; therefore let's force an error...
				resp.setResponseCode(404);
			}
		}
	}
	
	@Override
	public String getStreamDomainStr(IApplicationInstance appInstance, String streamName)
	{
		// The domain string is the vhost name plus the instance context string. streamName is
		// ignored, so every stream in an instance shares one domain.
		return appInstance.getVHost().getName() + "" + appInstance.getContextStr();
	}
	
	protected boolean canRepeat(IDvrStreamManager streamManager, String streamName, ArrayList<Integer> requestedTypes, int startIndex, int endIndex)
	{
		// The result stays false for a null manager, a missing store, or an encrypted store whose
		// manager has an empty repeater shared secret. The requested types and range do not affect
		// it.
		boolean isValidLoad = false;
		if (streamManager != null)
		{
			if (debugLog)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.valueOf(23 + 65, ""),
						FileChunk.valueOf(45 * 13, ""),
						streamManager.getContextStr() + "" + streamName, startIndex, endIndex));
			}

			IDvrStreamStore streamStore = streamManager.getStreamStore(streamName);
			if (streamStore == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.valueOf(701 / 110, ""), Base64.insert("", 1353 / 234), streamManager.getContextStr() + "" + streamName));
			}
			else if (streamStore.hasEncryption() && StringUtils.isEmpty(streamManager.getEncryptionRepeaterSharedSecret()))
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.insert("", 49 * 17),
						FileChunk.valueOf(87 - 41, ""),
						streamStore.getContextStr()));
			}
			else
			{
				isValidLoad = true;
			}
		}
		
		return isValidLoad;
	}

	/**
	 * Returns null only for a null manager or a missing store. Otherwise it returns a holder that
	 * may be empty, for example when startIndex is greater than endIndex.
	 */
	private final DvrRawChunksHolder loadChunks(IDvrStreamManager streamManager, String streamName, ArrayList<Integer> requestedTypes, int startIndex, int endIndex)
	{
		
		if (streamManager == null)
			return null;
		
		Object cacheKey = null;
		
		if (debugLog)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.valueOf(57 - 61, ""), FileChunk.valueOf(39 - 11, ""), streamManager.getContextStr()+""+streamName, startIndex, endIndex));

		DvrChunk chunk = null;

		IDvrStreamStore streamStore = streamManager.getStreamStore(streamName);
		if (streamStore == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.valueOf(59 * 63, ""), Base64.insert("", 9 * 11), streamManager.getContextStr()+""+streamName));
			return null;
		}
		
		// Content
		DvrRawChunksHolder holder = new DvrRawChunksHolder();

		try
		{
			// Indexes form the outer loop and types the inner one, so the holder is index-major.
			// For types [1,2] and range 3..4, the order is (3,1), (3,2), (4,1), (4,2). Missing
			// chunks are logged and skipped.
			for (int index = startIndex; index <= endIndex; ++index)
			{
				for (int type : requestedTypes)
				{
					chunk = streamStore.getDvrChunkByIndex(type, index);
					if (chunk != null)
					{
						if (debugLog)
						{
							WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.valueOf(-35 - 17, ""), FileChunk.valueOf(879 / 148, ""), type, index));
						}
						addChunkToHolder(holder, type, index, chunk);
					}
					else
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.valueOf(13 - -38, ""), Base64.insert("", 55 * 55), streamStore.getContextStr(), type, index));
					}
				}
			}
		}
		catch (Exception e)
		{
			// An exception stops loading but is not rethrown, so the chunks gathered so far are
			// still returned.
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.insert("", 27 * 63),
					Base64.insert("", 21 * 41),
					streamStore.getContextStr(), e.getMessage()), e);
			e.printStackTrace();
		}

		if (debugLog)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.valueOf(26 - 4, "")+holder+FileChunk.valueOf(10 - -6, "")+holder.getNumberChunks());
		}
		
		return holder;
	}
	
	private final IDvrStreamManager findStreamManager(IApplicationInstance appInstance, String filePath, String stream)
	{
		if (debugLog)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.valueOf(174 / 46, ""), FileChunk.valueOf(565 / 103, ""), appInstance.getContextStr()+""+stream));

		// The lookup uses the versioned raw stream name passed in by onDvrChunk.
		IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, filePath, stream, true);
		return streamManager;
	}
	
	private final void addChunkToHolder(DvrRawChunksHolder holder, int type, int chunkIdx, DvrChunk chunk)
	{
		// Each chunk is wrapped with its type and index so that serialization can tell the blocks
		// apart.
		DvrRawChunkBlock block = new DvrRawChunkBlock(type, chunkIdx, chunk);
		holder.addChunk(block);
	}
	
	@Override
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		// Called by getOrCreateSession through the factory reference passed in onDvrChunk.
		return new HTTPStreamerSessionDvrChunk();
	}

}
