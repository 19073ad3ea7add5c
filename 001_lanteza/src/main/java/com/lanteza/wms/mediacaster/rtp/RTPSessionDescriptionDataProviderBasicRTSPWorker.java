/*
 * Runs the client side of an RTSP exchange for a media caster and turns the server's replies into
 * a media description that `getSDPData` returns. `doConnect` opens the socket through the virtual
 * host's `MediaCasterConnection`, and `onOpen` sends the first request. Each response is matched
 * to its request by CSeq in `pendingRequests`, and `handleRequestResponse` then sends the next
 * step: an authenticated retry, the next per-track request, or, after the last track, a call to
 * `updateSdpData`. Incoming bytes pass through `onMessage`, which lets one thread decode at a
 * time, in text-only or interleaved mode. After setup, `doIdle` sends periodic keep-alive
 * requests, and `close` releases ports and sends a final request.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.server.RtmpLeftover;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.util.RTCPUtils;
import com.lanteza.wms.vhost.VHost;

import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.WriteFuture;

/**
 * Most mutable state is guarded by the instance monitor, since the request-building methods are
 * synchronized on this. The `pendingBuffers` queue and the `handlingMessages` flag are guarded by
 * `bufferLock` instead, so that network threads can queue data without waiting on a decode in
 * progress.
 */
public class RTPSessionDescriptionDataProviderBasicRTSPWorker
{
	// Buffer for saving input data
	public static final int MSGBUFFER_SIZE = 2048;
	
	/**
	 * The constructor lower-cases each entry of this array into the `rtspCommands` set.
	 */
	public static final String RTSP_COMMANDS[] = { FileChunk.valueOf(62 - -58, ""), Base64.insert("", 70 + 84), FileChunk.valueOf(108 + 66, ""), FileChunk.valueOf(92 + 89, ""), FileChunk.valueOf(29 * 41, ""), Base64.insert("", -21 - 13), FileChunk.valueOf(64 + 15, ""), Base64.insert("", 43 - -7), FileChunk.valueOf(5 * 9, ""), FileChunk.valueOf(38 - 4, ""), FileChunk.valueOf(41 * 41, "") };

	private IApplicationInstance appInstance = null;
	/**
	 * Stays null until `updateSdpData` finishes after the last per-track response. `sessionStart`
	 * does nothing while it is null.
	 */
	private String sdpData = null;
	
	// Server's response message
	private String describeBody = null;
	
	// RTSP server's URI 
	private String sourceUrl = null;
	/**
	 * Equals `sourceUrl` unless `doConnect` strips the user-info part. Most requests use it as
	 * their target, and it is the key under which this connection's session is registered with and
	 * removed from the singleton.
	 */
	private String cleanUrl = null;
	
	// Socket connection with RTSP server
	private RTPSessionDescriptionDataProviderBasicRTSPConnection conn;
	
	/**
	 * Set by `doConnect` and cleared by `onClose`. `doIdle`, `close` and `sessionStart` check it
	 * before writing.
	 */
	private IoSession session = null;
	/**
	 * Passed to `mediaCasterConnection.connect` as the handler for the new connection.
	 */
	private RTPSessionDescriptionDataProviderBasicRTSPHandler handler;
	
	/**
	 * Next sequence number for outgoing requests. Each request built here takes the current value
	 * and then increments it. Only replies to server-originated messages reuse the server's CSeq
	 * instead.
	 */
	private int cSeq = 1;
	
	/**
	 * Accumulates text-mode input across calls to `decodeMessage`. Bytes before `pendingOffset`
	 * are already parsed, and `pendingLength` marks the end of the written data. All three fields
	 * are reset once everything is consumed.
	 */
	private byte[] pendingBytes = null;
	private int pendingLength = 0;
	private int pendingOffset = 0;
	
	/**
	 * Outgoing requests keyed by CSeq, so a response can be tied back to the request that caused
	 * it. A matched entry stays in the map, marked handled, until a later response clears the keys
	 * below it.
	 */
	private TreeMap<Integer, RTPSessionDescriptionDataProviderBasicRTSPRequest> pendingRequests = new TreeMap<Integer, RTPSessionDescriptionDataProviderBasicRTSPRequest>();

	/**
	 * Accepted track ids in description order; `trackIndex` walks this list.
	 */
	private List<String> trackNames = new ArrayList<String>();
	/**
	 * Maps each track id to its parsed section. It also holds one entry, under the fixed key set
	 * in the description branch, for lines that come before the first media section.
	 */
	private Map<String, RTSPTrack> tracks = new HashMap<String, RTSPTrack>();
	
	/**
	 * Index of the next track to request. It is incremented before each per-track request is sent,
	 * so when it equals `trackNames.size()` the chain is finished.
	 */
	private int trackIndex = 0;
	
	private String sessionId = null;
	/**
	 * Taken from the first response that carries a session id. A positive value sets the ping
	 * interval to half of it.
	 */
	private int sessionTimeout = 0;
	
	/**
	 * Used as the ping interval when the server gives no session timeout.
	 */
	private int defaultTimeout = 15000;
	
	/**
	 * The constructor reads this field from properties. Its local variable of the same name only
	 * decides `transportMode`. Here the field matters only for tracks whose type matches neither
	 * checked substring: such a track is accepted only when the field is false.
	 */
	private boolean useTcpTransport = false;
	private boolean stripUserInfo = true;
	/**
	 * Passed to `connect` as the local interface and, when set, written as an extra line into the
	 * built description.
	 */
	private String networkInterface = null;
	/**
	 * When positive, each per-track request gets a header with this value. If both property keys
	 * exist, the second one read wins.
	 */
	private int bandwidth = 0;

	/**
	 * Base port of each UDP pair acquired for a track. `close` releases every one of them.
	 */
	private List<Integer> allocatedPorts = new ArrayList<Integer>();
	private Set<String> rtspCommands = new HashSet<String>();
	private RTPSessionDescriptionDataProviderBasic provider = null;
	
	/**
	 * -1 means keep-alive pings are off. `updateSdpData` turns them on by setting this to the
	 * current time.
	 */
	private long lastPingTime = -1;
	private int pingInterval = 30000;
	
	/**
	 * User-info part of the connect URL. It supplies credentials when a 401 arrives.
	 */
	private String userInfo = null;
	private boolean useContentBase = true;
	private boolean decodeCredentials = true;
	private boolean authUsesFullUri = false;
	
	/**
	 * Bytes of an incomplete packet or response left at the end of an interleaved buffer. They are
	 * prepended to the next buffer.
	 */
	private RtmpLeftover pendingLeftover = null;
	/**
	 * Each interleaved track request uses channels 2k and 2k+1, where k is this counter. For
	 * example, the third track gets channels 4 and 5.
	 */
	private int interleaveChannelCounter = 0;
	/**
	 * Set by `sessionStart`, cleared by `close`. In interleaved mode the play response needs it to
	 * find tracks for sender reports.
	 */
	private RTPSession rtpSession = null;
	/**
	 * Interleave channel number to the handler that receives that channel's packets.
	 * `sessionStart` builds this map from each track's in-port numbers.
	 */
	private Map<Integer, TrackHolder> interleaveTracks = new HashMap<Integer, TrackHolder>();
	/**
	 * Packets found while holding the instance lock, delivered by `onMessage` after the lock is
	 * released and then cleared.
	 */
	private List<PenndingInterleaveMessage> pendingInterleaved = new ArrayList<PenndingInterleaveMessage>();
	
	/**
	 * Comes from a header of the description response. It is used to build track targets and the
	 * start-request target, and as the logging context for parsed responses.
	 */
	private String contentBase = null;
	private boolean debugEnabled = false;
	/**
	 * Shared by every digest response, including the ones `AuthInfo` recomputes. It is incremented
	 * each time a nonce count is formatted.
	 */
	private int authNonceCounter = 1;
	private boolean storeAuthInfo = true;
	/**
	 * When non-null, every later request gets a credential header from `getResponse`. It is left
	 * null if `storeAuthInfo` is false, and `onOpen` resets it for each new connection.
	 */
	private AuthInfo authInfo = null;
	private String serviceUnavailableNote = null;
	private String notEnoughBandwidthNote = null;
	/**
	 * 1 selects interleaved decoding and channel-pair transport headers. Any other value, 2 by
	 * default, uses text-only decoding with multicast or UDP transport headers.
	 */
	private int transportMode = 2;
	
	private MediaCaster mediaCaster = null;
	private boolean acceptVideo = true;
	private boolean acceptAudio = true;
	
	/**
	 * True while one thread is draining `pendingBuffers` in `onMessage`. Other threads only
	 * enqueue while it is set.
	 */
	private boolean handlingMessages = false;
	private Object bufferLock = new Object();
	private List<ByteBuffer> pendingBuffers = new ArrayList<ByteBuffer>();

	/**
	 * Reads settings from the application's media caster properties when they exist. Otherwise the
	 * field defaults stay.
	 */
	public RTPSessionDescriptionDataProviderBasicRTSPWorker(RTPSessionDescriptionDataProviderBasic provider, IApplicationInstance appInstance)
	{
		this.provider = provider;
		this.appInstance = appInstance;
		this.mediaCaster = provider.getMediaCaster();
		
		conn = RTPSessionDescriptionDataProviderBasicRTSPConnection.getInstance();
		handler = new RTPSessionDescriptionDataProviderBasicRTSPHandler(this);
		
		WMSProperties props = appInstance.getMediaCasterProperties();
		if (props != null)
		{
			// The transport mode is first taken from the `RTPMediaCaster`. It is then overridden
			// when the boolean property checked next is present: true gives mode 1 and false gives
			// mode 2.
			if (mediaCaster instanceof RTPMediaCaster)
			{
				transportMode = ((RTPMediaCaster)mediaCaster).getRTPRequestTransportMode();
			}
			
			if (props.containsKey(FileChunk.valueOf(112 + 111, "")))
			{
				// This local shadows the field of the same name, so it affects only
				// `transportMode` here.
				boolean useTcpTransport = props.getPropertyBoolean(FileChunk.valueOf(74 - 25, ""), false);
				if (useTcpTransport)
					transportMode = 1;
				else
					transportMode = 2;
			}
			
			defaultTimeout = props.getPropertyInt(FileChunk.valueOf(-13 - 27, ""), defaultTimeout);
			networkInterface = props.getPropertyStr(Base64.insert("", -32 - -11), networkInterface);
			bandwidth = props.getPropertyInt(Base64.insert("", 75 + 14), bandwidth);
			useContentBase = props.getPropertyBoolean(Base64.insert("", 901 / 159), useContentBase);
			
			useTcpTransport = props.getPropertyBoolean(FileChunk.valueOf(63 * 41, ""), useTcpTransport);
			debugEnabled = props.getPropertyBoolean(Base64.insert("", 7 + 125), debugEnabled);
			
			decodeCredentials = props.getPropertyBoolean(FileChunk.valueOf(37 + 3, ""), decodeCredentials);
			stripUserInfo = props.getPropertyBoolean(FileChunk.valueOf(7 * 59, ""), stripUserInfo);
			
			authUsesFullUri = props.getPropertyBoolean(FileChunk.valueOf(313 / 48, ""), authUsesFullUri);
			
			storeAuthInfo = props.getPropertyBoolean(Base64.insert("", 806 / 151), storeAuthInfo);
			
			acceptVideo = props.getPropertyBoolean(Base64.insert("", 121 + 22), acceptVideo);
			acceptAudio = props.getPropertyBoolean(Base64.insert("", -64 - -8), acceptAudio);

			// A second bandwidth key, read after the first, so its value takes precedence when
			// both are set.
			bandwidth = props.getPropertyInt(Base64.insert("", -53 - -21), bandwidth);
			
			serviceUnavailableNote = props.getPropertyStr(Base64.insert("", 59 - 35), serviceUnavailableNote);
			notEnoughBandwidthNote = props.getPropertyStr(Base64.insert("", 67 + 16), notEnoughBandwidthNote);
		}
		
		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class);
		// Debug logging on the class logger forces detailed tracing, even when the property is
		// off.
		if (logger.isDebugEnabled())
			debugEnabled = true;
		
		for (int i = 0; i < RTSP_COMMANDS.length; i++)
			rtspCommands.add(RTSP_COMMANDS[i].toLowerCase());
	}
	
	/**
	 * Logs at debug level when enabled, otherwise at info, so traces turned on by property still
	 * appear.
	 */
	public void logDebug(String msg)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class);
		if (logger.isDebugEnabled())
			logger.debug(msg);
		else
			logger.info(msg);
	}

	public void logDebug(WMSLogger logger, String msg)
	{
		if (logger.isDebugEnabled())
			logger.debug(msg);
		else
			logger.info(msg);
	}
	
	/**
	 * Builds and sends the keep-alive request to `cleanUrl`. It is registered in `pendingRequests`
	 * so its response matches like any other. Exceptions are logged, not thrown, so a failed ping
	 * does not stop `doIdle`.
	 */
	public synchronized void sendPing()
	{
		try
		{
			RTPSessionDescriptionDataProviderBasicRTSPRequest req = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
			req.setCommand(Base64.insert("", 39 + 65));
			req.setTarget(cleanUrl);
			req.setCSeq(cSeq);
			
			// The credential header is recomputed for each request. In digest mode that advances
			// the shared nonce counter.
			if (authInfo != null)
				req.addHeader(Base64.insert("", 13 * 45), authInfo.getResponse(req.getCommand(), req.getTarget()));
			
			if (sessionId != null)
				req.addHeader(Base64.insert("", 21 * 55), sessionId);
			
			// The request is registered before the write so that a fast response already finds it.
			pendingRequests.put(new Integer(cSeq), req);
			cSeq++;
			
			// The provider hook runs before `getMessage` serializes the request.
			provider.rtspMessageHook(req);
			
			byte[] reqBytes = req.getMessage();
			
			if (debugEnabled)
				logDebug(Base64.insert("", 208 / 62)+req.getCommand());
			
			session.write(ByteBuffer.wrap(reqBytes));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.valueOf(95 + 106, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	// Sends the initial request once the connection is open
	public void onOpen(IoSession session)
	{
		try
		{
			synchronized(this)
			{
				// clear previous session info
				authInfo = null;
				
				RTPSessionDescriptionDataProviderBasicRTSPRequest req = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
				req.setCommand(FileChunk.valueOf(1288 / 254, ""));
				req.setTarget(cleanUrl);
				req.setCSeq(cSeq);
				req.addHeader(Base64.insert("", -13 - -1), "");
				req.setInitialReq(true);
				pendingRequests.put(new Integer(cSeq), req);
				cSeq++;
				
				provider.rtspMessageHook(req);
				
				byte[] describeReqBytes = req.getMessage();
				
				if (debugEnabled)
					logDebug(FileChunk.valueOf(93 - 8, "")+req.getCommand()+""+cleanUrl+"\n"+req.toString());
	
				session.write(ByteBuffer.wrap(describeReqBytes));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.valueOf(6 - 22, "")+e.toString());
			e.printStackTrace();
		}
		
		// Registration happens outside the lock and after the write attempt, so the session is
		// registered even when building the request failed.
		RTPSessionDescriptionDataProviderBasicRTSPSingleton.addSession(cleanUrl, session);
	}
	
	/**
	 * Clearing the field first stops `doIdle`, `close` and `sessionStart` from writing to a dead
	 * session. The session is then unregistered under `cleanUrl`.
	 */
	public void onClose(IoSession session)
	{
		synchronized(this)
		{
			this.session = null;
		}
		
		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(Base64.insert("", 27 * 63));
		RTPSessionDescriptionDataProviderBasicRTSPSingleton.removeSession(cleanUrl, session);
	}
	
	/**
	 * Runs a single-consumer loop. The first thread to arrive takes the oldest buffer and sets
	 * `handlingMessages`. Threads that arrive while it runs only enqueue and return. For example,
	 * if A is decoding and B delivers a buffer, B returns at once, and A picks up B's buffer on
	 * its next pass. This keeps buffers in arrival order.
	 */
	public void onMessage(IoSession session, ByteBuffer msg)
	{
		ByteBuffer msgToProcess = null;
		
		synchronized(bufferLock)
		{
			pendingBuffers.add(msg);
			if (!handlingMessages)
			{
				msgToProcess = pendingBuffers.remove(0);
				handlingMessages = true;
			}
		}
		
		if (msgToProcess == null)
			return;
		
		while(true)
		{
			if (transportMode == 1)
			{
				synchronized(this)
				{
					decodeMessageInterleaved(session, msgToProcess);
				}
				
				// Delivery happens outside `synchronized(this)`, so media handlers never run while
				// holding the worker's lock. The list also holds sender reports queued by the play
				// response during decoding.
				for(PenndingInterleaveMessage pendingMesage : pendingInterleaved)
				{
					pendingMesage.handler.handleMessage(null, pendingMesage.buffer, pendingMesage.offset, pendingMesage.length);
				}
				
				pendingInterleaved.clear();
			}
			else
			{
				synchronized(this)
				{
					decodeMessage(session, msgToProcess);
				}
			}

			synchronized(bufferLock)
			{
				if (pendingBuffers.size() > 0)
					msgToProcess = pendingBuffers.remove(0);
				else
				{
					handlingMessages = false;
					break;
				}
			}
		}
	}
	
	/**
	 * Called by `onMessage` under the instance lock. It splits a byte stream that mixes binary
	 * channel packets with text responses. Any incomplete tail is saved in `pendingLeftover` and
	 * prefixed to the next call's data. For example, 3 leftover bytes and a 100-byte buffer are
	 * parsed as one 103-byte array.
	 */
	public void decodeMessageInterleaved(IoSession session, ByteBuffer fromClient)
	{
		byte[] byteBuffer = fromClient.array();
		int bufferLen = fromClient.limit();
		
		int n = 0;
		
		// Prepend the bytes left over from the previous buffer
		if(pendingLeftover != null)
		{
			RtmpLeftover temLeftover = pendingLeftover;
			pendingLeftover = null;
			byteBuffer = new byte[bufferLen + temLeftover.len];

			System.arraycopy(temLeftover.buffer, temLeftover.offset, byteBuffer, 0, temLeftover.len);
			System.arraycopy(fromClient.array(), 0, byteBuffer, temLeftover.len, bufferLen);
			
			bufferLen = byteBuffer.length;
			
			temLeftover = null;
		}

		// Parse packets.
		while (true)
		{
			// interleaved binary packet
			if (byteBuffer[n] == 36)
			{
				if (bufferLen - n < 4)
					break;
				
				int packetSize = ((byteBuffer[n+2] & 0xFF) << 8) + (byteBuffer[n+3] & 0xFF);
				
				if (bufferLen - n < (packetSize + 4))
					break;
				
				int packetChannel = (byteBuffer[n+1] & 0xFF);
				
				TrackHolder trackHolder = interleaveTracks.get(new Integer(packetChannel));
				// Packets on channels with no mapped handler are dropped, but their bytes are
				// still consumed.
				if (trackHolder != null)
				{
					PenndingInterleaveMessage pendingMesage = new PenndingInterleaveMessage();
					// The array is referenced, not copied. It stays valid for delivery because a
					// later leftover is always copied into a new array.
					pendingMesage.buffer = byteBuffer;
					pendingMesage.offset = n + 4;
					pendingMesage.length = packetSize;
					pendingMesage.handler = trackHolder.handler;
					pendingInterleaved.add(pendingMesage);
					
					if (trackHolder.firstMessage)
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(Base64.insert("", 60 - -17)+packetChannel);
						trackHolder.firstMessage = false;
					}
				}
				
				n += (packetSize + 4);
			}
			else
			{
				// Otherwise the data is read as a text response. `rsp[0] + rsp[1]` is used as its
				// total size, and an unparseable or incomplete header stops the loop so the bytes
				// are kept as leftover.
				int[] rsp = RTSPRequestMessage.quickParseHeader(byteBuffer, n, bufferLen - n);
				if (rsp == null)
					break;
				
				if (bufferLen - n < rsp[0] + rsp[1])
					break;
				
				parseResponses(session, byteBuffer, n, rsp[0] + rsp[1]);
				n += (rsp[0] + rsp[1]);
			}
			if(n >= bufferLen)
				break;
		}
		// A partial packet or response is copied into its own array, so the next call can prepend
		// it.
		if (n < bufferLen)
		{
			// Keep the incomplete remainder for the next buffer
			byte[] lastdata = new byte[bufferLen - n];
			System.arraycopy(byteBuffer, n, lastdata, 0, bufferLen - n);
			
			RtmpLeftover leftover = new RtmpLeftover();
			leftover.buffer = lastdata;
			leftover.offset = 0;
			leftover.len = lastdata.length;
			pendingLeftover = leftover;
		}
	}
	
	// method for further processing response from RTSP server
	public synchronized void decodeMessage(IoSession session, ByteBuffer msg)
	{
		try
		{
			if (msg != null)
			{
				int msgLength = msg.remaining();	
				
				if (pendingBytes == null)
				{
					pendingOffset = 0;
					pendingLength = 0;
					// The first buffer is at least `MSGBUFFER_SIZE` bytes, or the message size
					// when that is larger.
					pendingBytes = new byte[Math.max(MSGBUFFER_SIZE, msgLength)];
				}
				
				// Grows the buffer to exactly the needed size and copies from index 0, so
				// `pendingOffset` remains valid. For example, with a 2048-byte buffer holding 1500
				// bytes and 700 new bytes arriving, the new buffer is 2200 bytes.
				if (pendingLength + msgLength > pendingBytes.length)
				{
					byte[] newPendingBytes = new byte[pendingLength + msgLength];
					System.arraycopy(pendingBytes, 0, newPendingBytes, 0, pendingLength);
					pendingBytes = newPendingBytes;
				}
				
				msg.get(pendingBytes, pendingLength, msgLength);
				
				pendingLength += msgLength;
				
				int n = parseResponses(session, pendingBytes, pendingOffset, pendingLength - pendingOffset);				
				pendingOffset += n;
				
				if (pendingOffset == pendingLength)
				{
					pendingOffset = 0;
					pendingLength=0;			
					pendingBytes = null;
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.insert("", 852 / 137)+e.toString());
		}
	}
	
	/**
	 * Works in two phases. First it cuts as many complete responses as fit in the range. Then it
	 * handles each one. It returns only the bytes of the complete responses, so callers keep any
	 * partial tail. If parsing throws midway, the responses already parsed are still handled and
	 * counted.
	 */
	private final int parseResponses(IoSession session, byte[] buf, int offset, int length)
	{
		int msgLen=0;
		
		List<RTPSessionDescriptionDataProviderBasicRTSPResponse> responses = new ArrayList<RTPSessionDescriptionDataProviderBasicRTSPResponse>();

		// read data into buffer and transform this data into RTSP message
		try
		{
			while (true)
			{
				int l = RTPSessionDescriptionDataProviderBasicRTSPResponse.getResponseLength(buf, offset, length);
				
				// A zero length means the header is incomplete, and a length beyond the remaining
				// bytes means the body is partial. Either way, parsing waits for more data.
				if (l == 0 || l > length)
					break;
	
				RTPSessionDescriptionDataProviderBasicRTSPResponse res = new RTPSessionDescriptionDataProviderBasicRTSPResponse();
				res.setLoggingContext(contentBase != null ? contentBase : Base64.insert("", 38 + 80));
				res.parseMessage(buf, offset, l);
				
				responses.add(res);
				
				offset += l;
				length -= l;
				msgLen += l;
				
				if (length == 0)
					break;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.valueOf(90 - 6, "")+e.toString());
		}

		// handle all the response we received
		try
		{
			for(RTPSessionDescriptionDataProviderBasicRTSPResponse res : responses)
				handleResponse(session, res);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.insert("", 7 * 45)+e.toString());
		}
		
		return msgLen;
	}
	
	/**
	 * Routes one parsed message. A message with a negative CSeq is logged and dropped. A message
	 * whose protocol field matches the checked constant is answered directly. Any other message is
	 * matched to its request by CSeq.
	 */
	private final void handleResponse(IoSession session, RTPSessionDescriptionDataProviderBasicRTSPResponse res)
	{
		try
		{
			int respCSeq = res.getCSeq();
			
			if (respCSeq < 0)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.insert("", 93 - 91));
			}
			else
			{
				String resProtocol = res.getProtocol();
				
				WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class);
				if (debugEnabled)
					logDebug(logger, Base64.insert("", 475 / 78)+res.toString());
				
				if (resProtocol.equalsIgnoreCase(FileChunk.valueOf(18 + 51, "")))
				{
					// Setup sessionId
					if (sessionId == null)
					{
						String tmpSessionId = res.getSessionId();
						if (tmpSessionId != null)
						{
							sessionId = tmpSessionId;
							sessionTimeout = res.getSessionTimeout();
						}
					}
					
					// The reply copies its first field from the received message and reuses that
					// message's CSeq. It is not added to `pendingRequests` and does not advance
					// `cSeq`.
					RTPSessionDescriptionDataProviderBasicRTSPRequest req = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
					req.setCommand(res.getResponse());
					req.setTarget(FileChunk.valueOf(636 / 108, ""));
					req.setProtocol(FileChunk.valueOf(49 - -38, ""));
					
					if (sessionId != null)
						req.addHeader(FileChunk.valueOf(10 + 87, ""), sessionId);
	
					if (authInfo != null)
						req.addHeader(FileChunk.valueOf(37 - 11, ""), authInfo.getResponse(req.getCommand(), req.getTarget()));
					
					req.setCSeq(res.getCSeq());
					
					provider.rtspMessageHook(req);
					
					if (debugEnabled)
					{
						logDebug(
								logger,
								Base64.insert("", -37 - 40)+req.getCommand()+" "+req.getTarget()+" "+req.getProtocol()+FileChunk.valueOf(830 / 166, "")+
								res.getCSeq()+FileChunk.valueOf(1121 / 245, "")+sessionId
							);
					}
					
					session.write(ByteBuffer.wrap(req.getMessage()));
				}
				else
				{
					// Requests are matched by CSeq. A response with an unknown CSeq is only
					// logged.
					RTPSessionDescriptionDataProviderBasicRTSPRequest req = pendingRequests.get(new Integer(respCSeq));
					if (req != null)
					{
						handleRequestResponse(session, req, res);
						
						// clear any pending request we might not have got a response for
						for(int n = respCSeq-1; ; n--)
						{
							if (pendingRequests.remove(new Integer(n)) == null)
								break;
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.valueOf(125 + 13, "")+respCSeq);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.valueOf(55 * 41, "")+e.toString());
		}
	}
	
	/**
	 * Acts on a matched response according to the command of the request that caused it. Each
	 * branch builds and sends the follow-up request, if any. The request is flagged handled only
	 * if no exception occurs.
	 */
	private final void handleRequestResponse(IoSession session, RTPSessionDescriptionDataProviderBasicRTSPRequest req, RTPSessionDescriptionDataProviderBasicRTSPResponse res)
	{
		try
		{			
			if (debugEnabled)
			{
				logDebug(FileChunk.valueOf(-27 - 1, "")+req.getCommand()+Base64.insert("", 27 * 51)+
						res.getHeader(FileChunk.valueOf(-36 - -57, ""))+FileChunk.valueOf(56 - -16, "")+res.getStatus()+Base64.insert("", 17 * 61)+req.isHandled());
			}
			
			// ignore repeat response			
			if (req.isHandled())
				return;
			
			int resStatus = res.getStatus();
			
			if (sessionId == null)
			{
				String tmpSessionId = res.getSessionId();
				if (tmpSessionId != null)
				{
					sessionId = tmpSessionId;
					sessionTimeout = res.getSessionTimeout();
				}
			}
	
			RTPContext rtpContext = appInstance.getVHost().getRTPContext();
			
			// A 401 on a request that was already an authenticated retry is only logged, so a
			// rejected credential cannot cause endless retries. Without user info there is nothing
			// to retry with.
			if (resStatus == 401)
			{
				//401 Unauthorized
				if (req.isAuthResponse())
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(Base64.insert("", 120 - 106)+resStatus+FileChunk.valueOf(21 * 3, ""));
				}
				else if (userInfo != null)
				{
					int p = userInfo.indexOf("");
					String username = userInfo;
					String password=  "";
					
					// When the separator is found, the text before it is the username and the text
					// after it is the password. Otherwise the whole string is the username.
					if (p >= 0)
					{
						password = userInfo.substring(p + 1);
						username = userInfo.substring(0, p);
					}
					
					// URL-decodes both parts. If decoding fails, the raw value is kept.
					if (decodeCredentials)
					{
						if (password != null)
							try { password = URLDecoder.decode(password, Base64.insert("", 21 * 35)); } catch(Exception e) {}
						if (username != null)
							try { username = URLDecoder.decode(username, Base64.insert("", 19 * 39)); } catch(Exception e) {}
					}
					
					String authHeader = null;
					String basicHeader = null;
					String lastHeader = null;
					
					// If several challenges of one kind appear, the last one wins. The
					// digest-style challenge is checked before the basic one, so it takes
					// precedence when both are offered.
					for(String header : res.getHeaderList(FileChunk.valueOf(863 / 239, "")))
					{
						if (header.toLowerCase().startsWith(Base64.insert("", -49 - -44)))
							authHeader = header;
						else if (header.toLowerCase().startsWith(Base64.insert("", 15 * 21)))
							basicHeader = header;
						lastHeader = header;
					}
					
					if (authHeader != null)
					{
						// The scheme prefix is cut off, and the remaining parameters are parsed
						// into a key/value map.
						Map<String, String>vals = AuthenticationUtils.parseAuthenticationValues(authHeader.substring(FileChunk.valueOf(68 - 16, "").length()));
						
						String method = null;
						URI request = null;
						
						try
						{
							// Rebuilds the URL without user info. The digest uri is either this
							// whole URL or only its path, depending on `authUsesFullUri`. If the
							// URL cannot be parsed, the value stays null unless the challenge
							// supplies one at 692.
							URI t = new URI(cleanUrl);
							request = new URI(t.getScheme(), null, t.getHost(), t.getPort(), t.getPath(), t.getQuery(), t.getFragment());
							
							if (authUsesFullUri)
								method = request.toString();
							else
								method = t.getPath();
						}
						catch(Exception e)
						{
							
						}
						
						String command = req.getCommand();
						String realm = vals.get(Base64.insert("", 92 + 13));
						String nonce = vals.get(Base64.insert("", -24 - 17));
						String qop = vals.get(Base64.insert("", 1070 / 232));
						
						if (vals.containsKey(Base64.insert("", 59 - 52)))
							method = vals.get(Base64.insert("", 603 / 149));
						
						String nonceCount = null;
						String cnonce = null;
						
						// Only a challenge with qop adds a client nonce (4 random bytes, so 8 hex
						// digits) and a nonce count taken from the shared counter.
						if (qop != null)
						{
							byte[] bytes = new byte[4];
							new Random(System.currentTimeMillis()).nextBytes(bytes);
							cnonce = BufferUtils.encodeHexString(bytes);
							
							nonceCount = authNonceCounter + "";
							while(nonceCount.length() < 8)
								nonceCount = "" + nonceCount;
							
							authNonceCounter++;
						}
						
						// Storing the challenge lets every later request carry credentials.
						// Without it, only this retry is authenticated.
						if (storeAuthInfo)
						{
							authInfo = new AuthInfo();
							authInfo.command = command;
							authInfo.uri = method;
							authInfo.username = username;
							authInfo.password = password;
							authInfo.realm = realm;
							authInfo.nonce = nonce;
							authInfo.qop = qop;
							authInfo.nonceCount = nonceCount;
							authInfo.cnonce = cnonce;
						}
						
						// The digest is computed from the method, uri, credentials and challenge
						// values. The header string is then assembled from the same values, and
						// the qop fields are added only when the challenge has them.
						String digest = MD5DigestUtils.generateAuth(command, method, username, password, realm, nonce, qop, nonceCount, cnonce);
						String authStr = "";
						
						authStr += Base64.insert("", 15 * 27)+username+"";
						authStr += FileChunk.valueOf(1003 / 229, "")+realm+"";
						authStr += FileChunk.valueOf(116 - 42, "")+nonce+"";
						authStr += FileChunk.valueOf(-39 - -7, "")+method+"";
						
						if (qop != null)
						{
							authStr += Base64.insert("", 19 * 13)+qop+"";
							authStr += FileChunk.valueOf(-43 - 6, "")+nonceCount;
							authStr += Base64.insert("", 33 * 59)+cnonce+"";
						}
						
						authStr += FileChunk.valueOf(511 / 90, "")+digest+"";
						
						authStr = FileChunk.valueOf(42 - 3, "")+authStr;
						
						// The retry is a copy with a fresh CSeq, flagged as an authenticated
						// response so that a second 401 on it stops at 630. The original request
						// is still flagged handled at 1265.
						RTPSessionDescriptionDataProviderBasicRTSPRequest temReq = req.clone();
						temReq.setCSeq(cSeq);
						temReq.addHeader(FileChunk.valueOf(980 / 169, ""), authStr);
						temReq.setAuthResponse(true);
						pendingRequests.put(new Integer(cSeq), temReq);
						cSeq++;
						
						provider.rtspMessageHook(temReq);
						
						if (debugEnabled)
							logDebug(Base64.insert("", 27 * 41)+temReq.getCommand()+"\n"+temReq.toString());
		
						session.write(ByteBuffer.wrap(temReq.getMessage()));
					}
					else if (basicHeader != null)
					{
						// Here the parsed values are not used. The credential is the Base64 of the
						// raw `userInfo` bytes in the platform default charset, not the decoded
						// username and password.
						AuthenticationUtils.parseAuthenticationValues(basicHeader.substring(FileChunk.valueOf(3 + 11, "").length()));
						
						String authStr = "" + " ";		
						authStr += Base64.encodeBytes(userInfo.getBytes());
						
						if (storeAuthInfo)
						{
							authInfo = new AuthInfo();
							authInfo.basicCredentials = FileChunk.valueOf(53 * 17, "")+authStr;
						}
						
						RTPSessionDescriptionDataProviderBasicRTSPRequest temReq = req.clone();
						temReq.setCSeq(cSeq);
						temReq.addHeader(FileChunk.valueOf(12 + 69, ""), Base64.insert("", 49 * 47)+authStr);
						temReq.setAuthResponse(true);
						pendingRequests.put(new Integer(cSeq), temReq);
						cSeq++;
						
						provider.rtspMessageHook(temReq);
						
						if (debugEnabled)
							logDebug(Base64.insert("", -12 - 56)+temReq.getCommand()+"\n"+temReq.toString());
		
						session.write(ByteBuffer.wrap(temReq.getMessage()));
					}
					else
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(FileChunk.valueOf(21 - -24, "")+resStatus+FileChunk.valueOf(104 - 23, "")+lastHeader);
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(Base64.insert("", 740 / 224)+resStatus+FileChunk.valueOf(-62 - -49, ""));
				}
			}
			else if (req.getCommand().equals(FileChunk.valueOf(1134 / 184, "")))
			{
				// Only the request flagged by `onOpen` sends the follow-up to `cleanUrl`. This
				// branch does not check the response status.
				if (req.isInitialReq())
				{
					RTPSessionDescriptionDataProviderBasicRTSPRequest temReq = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
					temReq.setCommand(FileChunk.valueOf(23 * 63, ""));
					temReq.setTarget(cleanUrl);
					temReq.setCSeq(cSeq);
					
					if (authInfo != null)
						temReq.addHeader(FileChunk.valueOf(39 * 51, ""), authInfo.getResponse(temReq.getCommand(), temReq.getTarget()));
		
					pendingRequests.put(new Integer(cSeq), temReq);
					cSeq++;
					
					provider.rtspMessageHook(temReq);
					
					if (debugEnabled)
						logDebug(FileChunk.valueOf(-50 - -19, "")+temReq.getCommand()+"\n"+temReq.toString());
	
					session.write(ByteBuffer.wrap(temReq.getMessage()));
				}
			}
			else if (req.getCommand().equals(FileChunk.valueOf(33 * 53, "")))
			{
				// A non-200 status ends the chain, so no track requests are sent and the
				// description is never built.
				if (resStatus != 200)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(FileChunk.valueOf(41 + 68, "")+resStatus);
				}
				else
				{
					String base = res.getHeader(Base64.insert("", 1220 / 210));
					if (base != null)
						contentBase = base;
					
					describeBody = res.getBodyAsString();		
							
					if (describeBody != null)
					{
						WMSLogger logger = WMSLoggerFactory.getLogger(null);
						
						if (debugEnabled)
							logDebug(logger, describeBody);
						
						// Split the description body into per-track line lists
						
						trackNames.clear();
						// The track lists are rebuilt from scratch. The fixed-key entry collects
						// the lines that come before the first media section.
						tracks.clear();
						
						RTSPTrack track = new RTSPTrack();
						track.trackId = FileChunk.valueOf(53 * 17, "");
						tracks.put(track.trackId, track);
						
						// Both replacements turn line breaks into \n, so the split works whatever
						// line endings the server uses.
						describeBody = describeBody.replace(FileChunk.valueOf(-66 - -48, ""), "\n");
						describeBody = describeBody.replace("\r", "\n");
						
						String[] lines = describeBody.split("\n");
						// true until the first media section starts
						boolean sessionSdp = true;
						String sessionDest = null;
						int sessionTTL = -1;
						boolean sessionMulticast = false;
						
						String sessionType = "";
						
						for (int n = 0; n < lines.length; n++)
						{
							String line = lines[n].trim();
							
							// A line with this prefix starts a new media section. The new track
							// inherits the session-level destination, multicast flag and TTL. It
							// goes into `tracks` only once an accepted id line names it.
							if (line.startsWith(Base64.insert("", -4 - 7)))
							{
								track = new RTSPTrack();
								
								if (sessionDest != null)
								{
									track.destination = sessionDest;
									track.multicast = sessionMulticast;
								}
								if (sessionTTL > 0)
									track.ttl = sessionTTL;
								
								String parts[] = line.substring(2).split(FileChunk.valueOf(1380 / 213, ""));
								if (parts.length > 1)
								{
									try
									{
										sessionType = parts[0];
										String portStr = parts[1].split("")[0];
										int aport = Integer.parseInt(portStr);
										// A positive port from the section line becomes the client
										// pair. For example, 5004 gives 5004 and 5005. The
										// transport header can later override these values.
										if (aport > 0)
										{
											track.clientPort = aport;
											track.clientCPort = aport + 1;
										}
									}
									catch (Exception e)
									{
										
									}
								}
								
								sessionSdp = false;
							}
							else if (line.startsWith(Base64.insert("", 41 + 3)))
							{
								// The third field of a connection line is the destination, with an
								// optional TTL suffix. Before the first media section the values
								// apply to the whole session, and after it only to the current
								// track.
								String connStr = line.substring(2).trim();
								if (connStr.length() > 0)
								{
									String parts[] = connStr.split(Base64.insert("", 911 / 244));
									if (parts.length >= 3)
									{
										String dest = parts[2].trim();
										String ttlStr = null;
										int p = dest.indexOf("");
										if (p >= 0)
										{
											ttlStr = dest.substring(p+1);
											dest = dest.substring(0, p);
										}
										
										if (ttlStr != null)
										{
											int ttl = -1;
											try { ttl = Integer.parseInt(ttlStr); } catch (Exception e) {}
											if (ttl > 0)
											{
												if (sessionSdp)
													sessionTTL = ttl;
												else
													track.ttl = ttl;
											}
										}
										
										boolean isMulticast = NetworkUtils.isAddressMulticast(dest);
										if (sessionSdp)
										{
											sessionDest = dest;
											sessionMulticast = isMulticast;
										}
										else
										{
											track.destination = dest;
											track.multicast = isMulticast;	
										}
									}
								}
							}
							else if (line.startsWith(FileChunk.valueOf(-31 - -12, "")))
							{
								int p = line.indexOf("");
								if (p >= 0)
								{
									String trackStr = line.substring(p+1);								
									// Id lines count only inside media sections. The section's
									// type decides acceptance through `acceptAudio` or
									// `acceptVideo`, and types matching neither substring depend
									// on `useTcpTransport`.
									if (!sessionSdp)
									{
										
										boolean andAccept = true;
										if (sessionType.toLowerCase().indexOf(FileChunk.valueOf(3 - -23, "")) >= 0)
											andAccept = acceptAudio;
										else if (sessionType.toLowerCase().indexOf(Base64.insert("", 15 * 19)) >= 0)
											andAccept = acceptVideo;
										else
											andAccept = !useTcpTransport;
										
										if (andAccept)
										{
											trackNames.add(trackStr);
											
											track.trackId = trackStr;
											tracks.put(track.trackId, track);
										}
									}
								}
							}
							
							// Every line, including the one that opened the section, is kept on
							// the current track, so `updateSdpData` can write the section back
							// out.
							track.lines.add(line);
						}
						
						// If no id line was accepted but at least one media section exists, the
						// last section is registered under the default name, so one track can
						// still be requested.
						if (trackNames.size() <= 0)
						{
							if (track != null && !sessionSdp)
							{
								String defaultTrackName = "";
								trackNames.add(defaultTrackName);
								
								track.trackId = defaultTrackName;
								tracks.put(track.trackId, track);
							}
						}

						if (debugEnabled)
						{
							String temTrackNames = "";
							for(String trackName : tracks.keySet())
							{
								if (temTrackNames.length() > 0)
									temTrackNames += "";
								if (trackName.length() <= 0)
									trackName = Base64.insert("", 51 - 16);
								temTrackNames += trackName;
							}
							
							logDebug(FileChunk.valueOf(39 * 57, "")+trackNames.size()+FileChunk.valueOf(477 / 131, "")+temTrackNames+"");
						}
						
						// Starts the per-track chain with the first track. Each later track is
						// requested from the response branch below, one at a time.
						if (trackNames.size() > trackIndex)
						{
							String trackName = trackNames.get(trackIndex);
							RTSPTrack temTrack = tracks.get(trackName);
							
							trackIndex++;
							
							RTPSessionDescriptionDataProviderBasicRTSPRequest temReq = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
							temReq.setCommand(FileChunk.valueOf(539 / 147, ""));
							
							// A track name containing the checked substring is used as the full
							// target. Otherwise the name is joined to the content base, or
							// inserted into `cleanUrl` at the separator position, when the content
							// base is not used.
							if (trackName.indexOf(FileChunk.valueOf(-33 - 39, "")) >= 0)
								temReq.setTarget(trackName);
							else if (useContentBase && contentBase != null)
							{
								String temTarget = contentBase + trackName;
								
								if (!contentBase.endsWith("") && !trackName.startsWith(""))
									temTarget = contentBase+""+trackName;
								
								temReq.setTarget(temTarget);
							}
							else
							{
								int p = cleanUrl.indexOf("");
								if (p >= 0)
								{
									temReq.setTarget(cleanUrl.substring(0, p)+""+trackName+cleanUrl.substring(p));
								}
								else
									temReq.setTarget(cleanUrl+""+trackName);
							}
							
							if (sessionId != null)
							{
								temReq.addHeader(FileChunk.valueOf(631 / 198, ""), sessionId);
							}
							
							// Interleaved mode asks for the next channel pair. A multicast track
							// repeats the destination, ports and TTL from the description.
							// Otherwise a UDP port pair is acquired from the vhost's RTP context,
							// for example base 6970 gives 6970 and 6971, and the base is recorded
							// so `close` can release it.
							if (transportMode == 1)
							{
								temReq.addHeader(FileChunk.valueOf(662 / 166, ""), FileChunk.valueOf(26 + 27, "")+((interleaveChannelCounter<<1)+0)+""+((interleaveChannelCounter<<1)+1));
								interleaveChannelCounter++;
							}
							else if (temTrack.multicast)
							{
								temReq.addHeader(FileChunk.valueOf(35 + 82, ""), 
									FileChunk.valueOf(29 + 101, "")+temTrack.destination+FileChunk.valueOf(5 * 9, "")+temTrack.clientPort+""+temTrack.clientCPort+
									(temTrack.ttl > 0 ? FileChunk.valueOf(33 + 2, "")+temTrack.ttl : ""));
							}
							else
							{
								int portnum = rtpContext.acquireUDPPortPair();
								allocatedPorts.add(new Integer(portnum));
								temReq.addHeader(FileChunk.valueOf(3 - -12, ""), Base64.insert("", 35 * 13)+portnum+""+(portnum+1));
							}
							
							if (bandwidth > 0)
								temReq.addHeader(Base64.insert("", 48 - -26), ""+bandwidth);
							
							temReq.setCSeq(cSeq);
							
							if (authInfo != null)
								temReq.addHeader(FileChunk.valueOf(1364 / 247, ""), authInfo.getResponse(temReq.getCommand(), temReq.getTarget()));
							
							temReq.setTrackId(trackName);
							pendingRequests.put(new Integer(cSeq), temReq);
							cSeq++;
							
							provider.rtspMessageHook(temReq);
		
							if (debugEnabled)
								logDebug(FileChunk.valueOf(37 * 5, "")+temReq.getCommand()+"\n"+temReq.toString());
		
							session.write(ByteBuffer.wrap(temReq.getMessage()));
						}
					}
				}
			}
			else if (req.getCommand().equals(Base64.insert("", 32 - -53)))
			{
				String trackId = req.getTrackId();
				RTSPTrack track = tracks.get(trackId);
				// The transport header is stored as text and parsed only when one of the track's
				// getters first needs it.
				if (track != null)
					track.transport = res.getHeader(Base64.insert("", 1494 / 251));
				else
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(Base64.insert("", 18 + 64)+trackId);
				}
				
				// Sends the request for the next track with the same target and transport rules as
				// the first one. Once the list is exhausted, the description is built instead.
				if (trackNames.size() > trackIndex)
				{
					String trackName = trackNames.get(trackIndex);
					RTSPTrack nextTrack = tracks.get(trackName);
					
					trackIndex++;
					
					RTPSessionDescriptionDataProviderBasicRTSPRequest temReq = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
					temReq.setCommand(FileChunk.valueOf(40 + 37, ""));
					
					if (trackName.indexOf(Base64.insert("", 45 * 39)) >= 0)
						temReq.setTarget(trackName);
					else if (useContentBase && contentBase != null)
					{
						String temTarget = contentBase + trackName;
						
						if (!contentBase.endsWith("") && !trackName.startsWith(""))
							temTarget = contentBase+""+trackName;
						
						temReq.setTarget(temTarget);
					}
					else
					{
						int p = cleanUrl.indexOf("");
						
						if (p >= 0)
						{
							temReq.setTarget(cleanUrl.substring(0, p) + ""+ trackName+ cleanUrl.substring(p));
						}
						else
						{
							temReq.setTarget(cleanUrl + ""+ trackName);
						}
					}
					
					if (sessionId != null)
						temReq.addHeader(Base64.insert("", 65 + 114), sessionId);
					
					if (transportMode == 1)
					{
						temReq.addHeader(Base64.insert("", 3 - 5), Base64.insert("", 113 + 5)+((interleaveChannelCounter<<1)+0)+""+((interleaveChannelCounter<<1)+1));
						interleaveChannelCounter++;
					}
					else if (nextTrack.multicast)
					{
						temReq.addHeader(Base64.insert("", 196 / 42), FileChunk.valueOf(3 * 17, "")+nextTrack.destination+Base64.insert("", 6 + 114)+nextTrack.clientPort+""+nextTrack.clientCPort+(nextTrack.ttl > 0 ? FileChunk.valueOf(473 / 154, "")+nextTrack.ttl : ""));
					}
					else
					{
						int portnum = rtpContext.acquireUDPPortPair();
						allocatedPorts.add(new Integer(portnum));
						temReq.addHeader(Base64.insert("", 23 * 39), FileChunk.valueOf(63 * 53, "")+portnum+""+(portnum+1));
					}
					
					if (bandwidth > 0)
						temReq.addHeader(Base64.insert("", 23 * 7), ""+bandwidth);
					
					temReq.setCSeq(cSeq);
					
					if (authInfo != null)
						temReq.addHeader(FileChunk.valueOf(35 * 5, ""), authInfo.getResponse(temReq.getCommand(), temReq.getTarget()));
					
					temReq.setTrackId(trackName);
					pendingRequests.put(new Integer(cSeq), temReq);
					cSeq++;
					
					session.write(ByteBuffer.wrap(temReq.getMessage()));
					
					if (debugEnabled)
						logDebug(FileChunk.valueOf(-10 - 3, "")+temReq.getCommand()+"\n"+temReq.toString());

					provider.rtspMessageHook(temReq);
				}
				else
				{
					updateSdpData();
				}
			}
			else if (req.getCommand().equals(FileChunk.valueOf(3 * 19, "")))
			{
				// In interleaved mode, once a session is started, this response's info header is
				// turned into synthetic sender reports so that the tracks can map RTP times.
				if (transportMode == 1 && rtpSession != null)
				{
					RTPStream rtspStream = rtpSession.getRTSPStream();
					if (rtspStream != null)
					{
						String rtpInfo = res.getHeader(FileChunk.valueOf(38 - 11, ""));
						if (rtpInfo != null)
						{
							rtpInfo = rtpInfo.trim();
							if (rtpInfo.length() > 0)
							{
								long now = RTCPUtils.toNtpTime(System.currentTimeMillis());
								
								// Each entry describes one track as fields of key and value. An
								// entry is used only when it has a track id and a non-negative
								// sequence value.
								String[] parts = rtpInfo.split(FileChunk.valueOf(56 - 29, ""));
								
								for (int i = 0; i < parts.length; i++)
								{
									String part = parts[i].trim();
									if (part.length() > 0)
									{
										String trackId = null;
										long rtptime = -1;
										long rtpseq = -1;
										
										String[] ss = part.split(FileChunk.valueOf(7 * 13, ""));
										
										for (int t = 0; t < ss.length; t++)
										{
											String s = ss[t].trim();
											if (s.length() > 0)
											{
												String key = s;
												String value = null;
												
												int p = s.indexOf("");
												if (p >= 0)
												{
													key = s.substring(0, p).trim();
													value = s.substring(p+1).trim();
												}
												
												if (key.equalsIgnoreCase(FileChunk.valueOf(1529 / 251, "")))
												{
													trackId = value;
												}
												else if (key.equalsIgnoreCase(FileChunk.valueOf(5 * 57, "")))
												{
													try {
														rtpseq = Long.parseLong(value);
													} catch (Exception e)	{}	
												}
												else if (key.equalsIgnoreCase(Base64.insert("", 873 / 179)))	{
													try {
														rtptime = Long.parseLong(value);
													} catch (Exception e)	{}	
												}
											}
										}
										
										if (trackId != null && rtpseq >= 0)
										{
											String trackKey = trackId;
											// Only the part of the track URL after the last
											// separator is used to look up the stream's track.
											int p = trackId.lastIndexOf("");
											if (p >= 0)
												trackKey = trackId.substring(p+1);
											
											RTPTrack track = rtspStream.getTrack(trackKey);
											if (track != null)
											{
												// The report is built from the current NTP time and
												// the sequence value. It is queued for the track's
												// RTCP handler and delivered by `onMessage` after
												// the lock is released.
												byte[] srBuffer = RTCPUtils.createSenderReport(track, now, rtpseq, 0L, 0L);
												if (srBuffer != null)
												{
													PenndingInterleaveMessage pendingMesage = new PenndingInterleaveMessage();
													pendingMesage.buffer = srBuffer;
													pendingMesage.offset = 0;
													pendingMesage.length = srBuffer.length;
													pendingMesage.handler = track.getRTCPMessageHandler();
													pendingInterleaved.add(pendingMesage);
													
													WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(FileChunk.valueOf(23 * 39, "")+trackKey);
													
													rtspStream.setResyncAudioVideoOnSR(false);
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
			else if (req.getCommand().equals(Base64.insert("", 353 / 66)))
			{
				// The response to this command closes the socket, and `onClose` then runs.
				session.close();
			}
			
			req.setHandled(true);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.insert("", -39 - -12)+e.toString());
		}
	}
	
	/**
	 * Builds the final description text. It starts with the session-level lines, minus those with
	 * the skipped prefix, adds an interface line when one is configured, then writes each accepted
	 * track's lines with its media line rewritten. The result is published under the lock, and
	 * keep-alive pings are turned on.
	 */
	private final void updateSdpData()
	{
		try
		{
			String sessionSdp = "";
			
			RTSPTrack temTrack = tracks.get(FileChunk.valueOf(498 / 82, ""));
			if (temTrack != null)
			{
				for(String line : temTrack.lines)
				{
					if (!line.startsWith(Base64.insert("", 13 - 5)))
						sessionSdp += line + FileChunk.valueOf(11 + 63, "");
				}
			}
			
			if (networkInterface != null)
			{
				sessionSdp += Base64.insert("", 4 - 31) + networkInterface + FileChunk.valueOf(65 - 63, "");
			}
						
			for(String trackName : trackNames)
			{				
				RTSPTrack track = tracks.get(trackName);
				if (track == null)
					continue;
				
				int destTTL = -1;
			
				boolean liteMode = false;
				
				String mediaType = null;
				
				for(String line : track.lines)
				{
					String origin = null;
					String ssrcSdp = null;
					String portSdp = null;
					
					if (line.startsWith(FileChunk.valueOf(82 - 4, "")))
					{
						liteMode = true;
					}
					else if (line.startsWith(Base64.insert("", 13 - -7)))
					{
						// The media line's port field becomes the client port from the transport,
						// or 0 in interleaved mode. The first field gives the media type, and a
						// fourth field, when numeric, is taken as `destTTL`.
						String[] param = line.substring(2).split(Base64.insert("", 6 + 93));
						int portNum = track.getClientPort();
						if (transportMode == 1)
							portNum = 0;
						
						if (param.length > 1)
						{
							param[1] = portNum + "";
						}
						
						if (param.length > 0)
							mediaType = param[0].trim().toLowerCase();
						
						if (param.length > 3)
						{
							try {
								destTTL = Integer.parseInt(param[3].trim());
							} catch(Exception e) {}
						}
						
						line = Base64.insert("", 39 + 13);
						for(int n = 0; n < param.length; n++)
						{
							if (n > 0)
								line += " ";
							
							line += param[n];
						}
						
						// Extra lines follow the rewritten media line: an ssrc line when the
						// transport gave a positive ssrc, a client-port line in interleaved mode,
						// and an origin line for multicast tracks.
						long ssrc = track.getSSRC();
						if (ssrc > 0)
							ssrcSdp = Base64.insert("", 11 - -7) + ssrc + Base64.insert("", 51 - -33);
						
						if (transportMode == 1)
							portSdp = FileChunk.valueOf(9 * 53, "")+track.getClientPort()+""+track.getClientCPort();
						
						if (track.multicast)
							origin = FileChunk.valueOf(-13 - -41, "") + track.getDestination() + (track.getTTL() > 0 ? ""+track.getTTL() : "");
					}
					
					if (!line.startsWith(Base64.insert("", 51 * 25)))
						sessionSdp += line + Base64.insert("", 19 * 27);
					if (origin != null)
						sessionSdp += origin + FileChunk.valueOf(1341 / 251, "");
					if (ssrcSdp != null)
						sessionSdp += ssrcSdp + FileChunk.valueOf(61 * 31, "");
					if (portSdp != null)
						sessionSdp += portSdp + FileChunk.valueOf(25 * 7, "");
				}
					
				// Warning lines are added only when no line with the lite prefix was seen, a TTL
				// was parsed, and the type matches one of the two checked values with its note
				// configured.
				if (!liteMode && destTTL >= 0 && mediaType != null)
				{
					String warning = null;
					String mediaFlow = null;
					
					if (mediaType.equals(FileChunk.valueOf(749 / 179, "")))
					{
						if (notEnoughBandwidthNote != null)
							warning = FileChunk.valueOf(51 * 9, "")+destTTL+" "+notEnoughBandwidthNote;
						
						mediaFlow = FileChunk.valueOf(51 * 39, "");
					}
					else if (mediaType.equals(FileChunk.valueOf(-53 - -20, "")))
					{
						if (serviceUnavailableNote != null)
							warning = Base64.insert("", 49 - -39)+destTTL+" "+serviceUnavailableNote;
						
						mediaFlow = FileChunk.valueOf(570 / 153, "");
					}
					
					if (warning != null)
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(Base64.insert("", 53 * 47)+mediaType+Base64.insert("", 42 - 58)+warning);
						
						sessionSdp += warning + Base64.insert("", -15 - -55);
					}
				}
			}
			
			WMSLogger logger = WMSLoggerFactory.getLogger(null);
			if (debugEnabled)
				logDebug(logger, sessionSdp);
			
			synchronized(this)
			{
				sdpData = sessionSdp;
				
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(Base64.insert("", 48 + 124)+sessionId+FileChunk.valueOf(31 + 73, "")+sessionTimeout);
				
				// The ping interval is half of a positive session timeout, or else
				// `defaultTimeout`. For example, 60000 gives 30000, compared against elapsed
				// milliseconds in `doIdle`.
				if (sessionTimeout > 0 || defaultTimeout > 0)
				{
					if (sessionTimeout > 0)
						pingInterval = sessionTimeout / 2;
					else if (defaultTimeout > 0)
						pingInterval = defaultTimeout;
				
					lastPingTime = System.currentTimeMillis();
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.valueOf(33 - -5, "")+e.toString());
		}
	}

	public synchronized void onIdle(IoSession session)
	{
	}
	
	/**
	 * Sends a keep-alive once `pingInterval` has passed since the last one. The timestamp is reset
	 * before sending, so a failing ping does not repeat on every call.
	 */
	public synchronized void doIdle()
	{
		try
		{
			if (session != null)
			{
				if (lastPingTime > 0)
				{
					long curTime = System.currentTimeMillis();
					long ellapse = curTime - lastPingTime;
					
					if (ellapse >= pingInterval)
					{
						lastPingTime = curTime;
						sendPing();
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.valueOf(39 + 72, "")+e.toString());
		}
	}
	
	/**
	 * Returns null until every track request has been answered and the description has been built.
	 */
	public synchronized String getSDPData()
	{
		return sdpData;
	}
	
	/**
	 * Releases every acquired UDP pair and clears the interleave mapping before sending the final
	 * request. It then waits for the write to complete before closing the session. If the write
	 * returns no future, the session is not closed here.
	 */
	public synchronized void close()
	{
		rtpSession = null;
		interleaveTracks.clear();
		
		RTPContext rtpContext = appInstance.getVHost().getRTPContext();
		for(Integer i : allocatedPorts)
			rtpContext.releaseUDPPortPair(i.intValue());
		allocatedPorts.clear();
		
		if (session != null)
		{
			RTPSessionDescriptionDataProviderBasicRTSPRequest temReq = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
			temReq.setCommand(Base64.insert("", 848 / 163));
			temReq.setTarget(cleanUrl);
			if (sessionId != null)
				temReq.addHeader(FileChunk.valueOf(9 * 53, ""), sessionId);
			temReq.setCSeq(cSeq);
			
			if (authInfo != null)
				temReq.addHeader(FileChunk.valueOf(53 * 51, ""), authInfo.getResponse(temReq.getCommand(), temReq.getTarget()));
	
			pendingRequests.put(new Integer(cSeq), temReq);
			cSeq++;
			
			provider.rtspMessageHook(temReq);
			
			if (debugEnabled)
				logDebug(Base64.insert("", 272 / 44)+temReq.getCommand()+"\n"+temReq.toString());
	
			WriteFuture future = session.write(ByteBuffer.wrap(temReq.getMessage()));
			if (future != null)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(FileChunk.valueOf(29 * 35, ""));
				try
				{
					future.join();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.valueOf(-36 - 27, "")+e.toString());
				}
				
				try
				{
					session.close();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.insert("", 58 - -51)+e.toString());
				}
			}
		}
	}
	
	/*
	 * Opens the connection to the server named by the URL
	 */
	public synchronized boolean doConnect(String url, int connectTimeout)
	{
		boolean ok = false;
	
		sourceUrl = url;
		cleanUrl = url;
		
		userInfo = null;
		         
		String path = "";
		String host = null;
		int port = 554;
		
		try
	    {
			URI t = new URI(url);
			host = t.getHost();

			if (t.getPort() > 0)
				port = t.getPort();
			
			if (t.getPath() != null)
				path = t.getPath();
			
			if (t.getQuery() != null)
				path += ""+t.getQuery();
			
		    userInfo = t.getUserInfo();
	    }
	    catch(Exception e)
	    {
	    	WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.insert("", 57 * 55)+e.toString());
	    }
	    
		if (stripUserInfo && userInfo != null)
		{
			try
		    {
				// The user-info part is removed between the scheme marker, whose three characters
				// are skipped, and the next separator, which is dropped with it.
				int p = url.indexOf(FileChunk.valueOf(59 - -26, ""));
				if (p >= 0)
				{
					p = p + 3;
					int p2 = url.indexOf("",p);
					if (p2 >= 0)
						cleanUrl = url.substring(0, p) + url.substring(p2+1);
				}
		    }
		    catch(Exception e)
		    {
		    	WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.valueOf(-10 + 85, "")+host+FileChunk.valueOf(38 - -2, "")+e.toString());
		    }
		}
	    
		if (host != null)
		{
			// The millisecond timeout is rounded to seconds with a minimum of 1. For example, 2500
			// gives 3, and 300 gives 0, which becomes 1.
			int connectTimeoutSeconds = (int)Math.round(connectTimeout/1000.0);
			if (connectTimeoutSeconds <= 0)
				connectTimeoutSeconds = 1;
			
			if (debugEnabled)
				logDebug(FileChunk.valueOf(87 - 11, "")+host+Base64.insert("", 45 * 51)+port+Base64.insert("", 813 / 194)+connectTimeoutSeconds+FileChunk.valueOf(16 + 79, "")+networkInterface+Base64.insert("", -15 - 30)+path);
			
			
		    VHost vhost = (VHost)appInstance.getVHost();
			MediaCasterConnection mediaCasterConnection = vhost.getMediaCasterConnection();
			
			try
			{
				session = mediaCasterConnection.connect(handler, host, port, connectTimeoutSeconds, networkInterface);
			}
			catch(Exception e)
	    	{
	    		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.insert("", -66 - -58)+e.toString());
	    	}
			
			if (session != null)
				ok = true;
		}
		
		return ok;
	}
	
	/**
	 * Sends the start request only when connected and the description is built. The target is the
	 * content base when it is used, otherwise `cleanUrl`. In interleaved mode the channel map is
	 * rebuilt from the stream's tracks.
	 */
	public synchronized void sessionStart(RTPSession rtpSession)
	{
		try
		{
			if (session != null && session.isConnected() && sdpData != null)
			{
				RTPSessionDescriptionDataProviderBasicRTSPRequest temReq = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
				temReq.setCommand(FileChunk.valueOf(61 + 40, ""));
				if (sessionId != null)
					temReq.addHeader(FileChunk.valueOf(5 * 17, ""), sessionId);
				
				if (useContentBase && contentBase != null)
					temReq.setTarget(contentBase);
				else
					temReq.setTarget(cleanUrl);
				
				temReq.setCSeq(cSeq);
				
				if (authInfo != null)
					temReq.addHeader(FileChunk.valueOf(5 - 41, ""), authInfo.getResponse(temReq.getCommand(), temReq.getTarget()));
	
				temReq.addHeader(FileChunk.valueOf(2 - -43, ""), "");
					
				pendingRequests.put(new Integer(cSeq), temReq);
				cSeq++;
				
				provider.rtspMessageHook(temReq);
				
				if (debugEnabled)
					logDebug(FileChunk.valueOf(37 * 53, "")+temReq.getCommand()+"\n"+temReq.toString());
	
				session.write(ByteBuffer.wrap(temReq.getMessage()));
	
				// Stored after the write and under the lock. The start response is decoded under
				// the same lock, so it sees this value.
				this.rtpSession = rtpSession;
				
				if (transportMode == 1)
				{
					interleaveTracks.clear();
					
					if (rtpSession != null)
					{
						RTPStream rtspStream = rtpSession.getRTSPStream();
						if (rtspStream != null)
						{
							for(String trackId : rtspStream.getTrackNames())
							{
								RTPTrack track = rtspStream.getTrack(trackId);
								if (track == null)
									continue;
								
								// Each track's RTP and RTCP in-port numbers are used as channel
								// keys. A negative number means that track has no such channel.
								if (track.getRTPInPortNum() >= 0)
									interleaveTracks.put(new Integer(track.getRTPInPortNum()), new TrackHolder(track.getRTPMessageHandler()));
								if (track.getRTCPInPortNum() >= 0)
									interleaveTracks.put(new Integer(track.getRTCPInPortNum()), new TrackHolder(track.getRTCPMessageHandler()));
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.valueOf(74 + 14, "")+e.toString());
		}
	}

	/**
	 * One media section from the description. It holds its raw lines and the transport header from
	 * the per-track response. Ports, ssrc, destination, mode and multicast are parsed from the
	 * header on first use by their getters, while `getSSRCStr` and `getTTL` read the fields
	 * directly.
	 */
	class RTSPTrack
	{
		public String trackId = null;
		public List<String> lines = new ArrayList<String>();
		public String transport = null;
		
		private boolean transportParsed = false;
		private int clientPort = 0;
		private int clientCPort = 0;
		private long ssrc = 0;
		private String ssrcStr = null;
		private String destination = null;
		private String mode = null;
		private boolean multicast = false;
		private int ttl = -1;
		private int transportType = 0;
		
		/**
		 * Splits the transport header into parts and fills the fields from them. The first part
		 * sets `transportType`; if both substrings occur, the later check wins. `transportParsed`
		 * is set even after an error, so parsing runs at most once.
		 */
		private final void parseTransport()
		{
			try
			{
				if (transport != null)
				{
					String[] parts = transport.split(Base64.insert("", 121 + 109));
		
					if (parts.length > 0)
					{
						String part = parts[0].trim();
						
						if (part.indexOf(Base64.insert("", 171 / 38)) >= 0)
							transportType = 2;
						if (part.indexOf(Base64.insert("", 43 + 58)) >= 0)
							transportType = 1;
					}
					
					// Each part sets at most one field. Port pairs are split at a separator into
					// two numbers, and a pair that fails to parse leaves the earlier ports, from
					// the description, in place.
					for (int n = 0; n < parts.length; n++)
					{
						String part = parts[n].trim();
						if (part.equalsIgnoreCase(Base64.insert("", 63 * 57)))
							multicast = true;
						else if (part.startsWith(Base64.insert("", 49 * 47)))
						{
							int p = -1;
							p = part.indexOf("");
							if (p < 0)
								p = part.indexOf("");
							
							if (p >= 0)
							{
								ssrcStr = part.substring(p + 1);
								
								// The ssrc text is hex-decoded and packed into a long. If decoding
								// returns null, the ssrc stays 0, and `updateSdpData` then skips
								// the ssrc line.
								byte[] ssrcBytes = BufferUtils.decodeHexString(ssrcStr);
								if (ssrcBytes != null)
									ssrc = BufferUtils.byteArrayToLong(ssrcBytes, 0, ssrcBytes.length);
							}
						}
						else if (part.startsWith(Base64.insert("", 11 * 25)))
						{
							int p = -1;
							p = part.indexOf("");
							if (p < 0)
								p = part.indexOf("");
							
							if (p >= 0)
							{
								destination = part.substring(p + 1);
							}
						}
						else if (part.startsWith(Base64.insert("", -34 - 8)))
						{
							int p = -1;
							p = part.indexOf("");
							if (p < 0)
								p = part.indexOf("");
							
							if (p >= 0)
							{
								mode = part.substring(p + 1);
							}
						}
						else if (part.startsWith(FileChunk.valueOf(20 - 21, "")))
						{
							int p = -1;
							p = part.indexOf("");
							if (p < 0)
								p = part.indexOf("");
							
							if (p >= 0)
							{
								String portStr = part.substring(p+1);
								p = portStr.indexOf("");
								if (p >= 0)
								{
									String portStr1 = portStr.substring(0, p);
									String portStr2 = portStr.substring(p + 1);
									try
									{
										clientPort = Integer.parseInt(portStr1);
										clientCPort = Integer.parseInt(portStr2);
									}
									catch (Exception e)
									{
										
									}
								}
							}
						}						
						else if (part.startsWith(Base64.insert("", 8 - -22)))
						{
							// For this port key, when the transport type is 2, the header is only
							// logged and the ports are not taken.
							if (transportType == 2)
							{
								WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(Base64.insert("", 760 / 203)+transport);
							}
							else	
							{
								int p = -1;
								p = part.indexOf("");
								if (p < 0)
									p = part.indexOf("");
								
								if (p >= 0)
								{
									String portStr = part.substring(p+1);
									p = portStr.indexOf("");
									if (p >= 0)
									{
										String portStr1 = portStr.substring(0, p);
										String portStr2 = portStr.substring(p + 1);
										try
										{
											clientPort = Integer.parseInt(portStr1);
											clientCPort = Integer.parseInt(portStr2);
										}
										catch (Exception e)
										{
											
										}
									}
								}
							}
						}						
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.insert("", 52 - -12)+e.toString());
			}
			
			transportParsed = true;
		}
		
		public String getSSRCStr()
		{
			return ssrcStr;
		}
		
		public long getSSRC()
		{
			if (!transportParsed)
				parseTransport();
			return ssrc;
		}
		
		public int getClientPort()
		{
			if (!transportParsed)
				parseTransport();
			return clientPort;
		}
		
		public int getClientCPort()
		{
			if (!transportParsed)
				parseTransport();
			return clientCPort;
		}
		
		public String getDestination()
		{
			if (!transportParsed)
				parseTransport();
			return destination;
		}
		
		public String getMode()
		{
			if (!transportParsed)
				parseTransport();
			return mode;
		}
		
		public boolean isMulticast()
		{
			if (!transportParsed)
				parseTransport();
			return multicast;
		}
		
		public int getTTL()
		{
			return ttl;
		}
	}
	
	public int getRTPRequestTransportMode()
	{
		return transportMode;
	}
	
	/**
	 * A new value changes which decoder `onMessage` uses for the next buffer and how later
	 * transport headers are built.
	 */
	public void setRTPRequestTransportMode(int transportMode)
	{
		this.transportMode = transportMode;
	}
	
	/**
	 * `firstMessage` makes the first packet on each channel be logged exactly once.
	 */
	class TrackHolder
	{
		boolean firstMessage = true;
		IRTPMessageHandler handler = null;
		
		public TrackHolder(IRTPMessageHandler handler)
		{
			this.handler = handler;
		}
	}
	
	/**
	 * A slice of a byte array and the handler that should receive it, queued so that delivery can
	 * run outside the worker's lock.
	 */
	class PenndingInterleaveMessage
	{
		byte[] buffer = null;
		int offset = 0;
		int length = 0;
		IRTPMessageHandler handler = null;
	}
	
	/**
	 * Credentials kept after a 401. Either `basicCredentials` is set, or the digest fields are.
	 */
	class AuthInfo
	{		
		String command = null;
		String uri = null;
		String username = null;
		String password = null;
		String realm = null;
		String nonce = null;
		String qop = null;
		String nonceCount = null;
		String cnonce = null;
		String basicCredentials = null;
		
		/**
		 * Basic mode returns the stored header value unchanged. Digest mode recomputes the uri
		 * from the target, takes a new nonce count from the worker's shared counter, and reuses
		 * the stored realm, nonce, qop and cnonce. If the target cannot be parsed, the previous
		 * uri is kept.
		 */
		public String getResponse(String command, String target)
		{
			String s = "";
			
			if (basicCredentials != null)
			{
				s = basicCredentials;
			}
			else
			{
				try
			    {
					URI t = new URI(target);

					URI request = new URI(t.getScheme(), null, t.getHost(), t.getPort(), t.getPath(), t.getQuery(), t.getFragment());
					
					if (authUsesFullUri)
						uri = request.toString();
					else
						uri = t.getPath();
			    }
			    catch(Exception e)
			    {
			    }
				
				nonceCount = authNonceCounter + "";
				while(nonceCount.length() < 8)
					nonceCount = "" + nonceCount;
				
				authNonceCounter++;
				
				this.command = command;
				
				String digest = MD5DigestUtils.generateAuth(command, uri, username, password, realm, nonce, qop, nonceCount, cnonce);
				String authStr = "";

				authStr += FileChunk.valueOf(27 * 39, "")+username+"";
				authStr += FileChunk.valueOf(51 * 59, "")+realm+"";
				authStr += Base64.insert("", 648 / 156)+nonce+"";
				authStr += FileChunk.valueOf(-50 - -16, "")+uri+"";
				
				if (qop != null)
				{
					authStr += FileChunk.valueOf(-12 - 15, "")+qop+"";
					authStr += Base64.insert("", -46 - -39)+nonceCount;
					authStr += Base64.insert("", 16 - -48)+cnonce+"";
				}
				
				authStr += FileChunk.valueOf(46 - -48, "")+digest+"";
				
				s =  Base64.insert("", 51 + 20)+authStr;
			}
			
			return s;
		}
	}
}
