/*
 * Mutable per-connection record filled in while a connection's requests are decoded and handled:
 * flags for open, closed and idle handling, a FIFO message queue with a re-entry counter, the
 * current request header fields, RTSP session data, leftover bytes, interleaved RTP handlers per
 * channel, HTTP streamer sessions and one pending request. Most fields have plain getters and
 * setters with no locking; only the interleave handlers and the pending request are guarded by
 * this instance, and httpSessions is a concurrent set.
 */
package com.lanteza.wms.server;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * State of one connection: protocol, open/closed, the message queue of the handler, the request
 * header being decoded, RTSP/SIP/HTTP session ids and the objects the connection is bound to.
 */
public class RtmpSessionInfo
{
	private boolean ssl = false;
	/**
	 * 0 until setProtocol is called.
	 */
	private int protocol = 0;
	private boolean open = false;
	private boolean closed = false;
	private boolean idleRunning = false;
	private boolean didNotifySessionOpen = false;
	/**
	 * -1 until a client id is assigned.
	 */
	private int clientId = -1;

	/**
	 * Nesting count of handler entries, raised by incInHandler and lowered by decInHandler.
	 */
	private int inHandler = 0;
	/**
	 * FIFO: messages are added at the tail and taken from the head.
	 */
	private LinkedList<Object> messageQueue = new LinkedList<Object>();

	// request header
	private boolean gotHeader = false;
	private int headerLength = 0;
	private int contentLength = 0;
	private String path = null;
	private String method = null;
	private String protocolStr = null;
	private String userAgent = null;
	private String contentType = null;
	private String accept = null;
	private RtmpChunkedInfo chunkedInfo = null;
	private boolean chunkedMsgDone = false;

	private String ipAddress = null;
	private String localIpAddress = null;

	private String rtspSessionId = null;
	private String rtspTunnelingSessionId = null;
	/**
	 * 0 until set.
	 */
	private int rtspRequestTimeout = 0;

	/**
	 * Plain list with no locking; leftovers stay in the order added.
	 */
	private List<RtmpLeftover> leftovers = new ArrayList<RtmpLeftover>();
	private Map<Integer, IRTPMessageHandler> rtpInterleaveHandlers = new HashMap<Integer, IRTPMessageHandler>();

	private Set<IHTTPStreamerSession> httpSessions = new CopyOnWriteArraySet<IHTTPStreamerSession>();
	private IHTTPStreamerAdapter httpStreamerAdapter = null;
	/**
	 * Holds at most one request; setPendingRequest replaces any earlier one.
	 */
	private RtmpRequestMessage pendingRequest = null;
	private boolean closeOnIdle = false;
	/**
	 * Both start at -1 until a setter stores a value.
	 */
	private long lastBytesToWriteBytes = -1;
	private long lastBytesToWriteTimecode = -1;

	/**
	 * The server, vhost and host port this connection is bound to; null until set.
	 */
	private IServer server = null;
	private IVHost vhost = null;
	private HostPort hostPort = null;

	public RtmpSessionInfo(boolean ssl, String ipAddress)
	{
		this.ssl = ssl;
		this.ipAddress = ipAddress;
	}

	public boolean isSSL()
	{
		return ssl;
	}

	public int getProtocol()
	{
		return protocol;
	}

	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}

	public boolean isOpen()
	{
		return open;
	}

	public void setOpen(boolean open)
	{
		this.open = open;
	}

	public boolean isClosed()
	{
		return closed;
	}

	public void setClosed(boolean closed)
	{
		this.closed = closed;
	}

	public boolean isIdleRunning()
	{
		return idleRunning;
	}

	public void setIdleRunning(boolean idleRunning)
	{
		this.idleRunning = idleRunning;
	}

	public boolean isDidNotifySessionOpen()
	{
		return didNotifySessionOpen;
	}

	public void setDidNotifySessionOpen(boolean didNotifySessionOpen)
	{
		this.didNotifySessionOpen = didNotifySessionOpen;
	}

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	// handler re-entry count and queue (callers synchronize on the IoSession)
	public int getInHandler()
	{
		return inHandler;
	}

	public void incInHandler()
	{
		inHandler++;
	}

	public void decInHandler()
	{
		// Floored at 0, so an unmatched decrement cannot drive the count negative.
		if (inHandler > 0)
			inHandler--;
	}

	public void addMessageQueue(Object message)
	{
		messageQueue.add(message);
	}

	public boolean isMessageQueueEmpty()
	{
		return messageQueue.isEmpty();
	}

	public Object getFirstMessageQueue()
	{
		// Returns null on an empty queue rather than throwing NoSuchElementException as
		// removeFirst would.
		return messageQueue.isEmpty() ? null : messageQueue.removeFirst();
	}

	// request header
	public boolean gotHeader()
	{
		return gotHeader;
	}

	public int getHeaderLength()
	{
		return headerLength;
	}

	/**
	 * This is the only setter that marks the header as received; resetHeader unmarks it.
	 */
	public void setHeaderLength(int headerLength)
	{
		this.headerLength = headerLength;
		this.gotHeader = true;
	}

	public int getContentLength()
	{
		return contentLength;
	}

	public void setContentLength(int contentLength)
	{
		this.contentLength = contentLength;
	}

	// size of the whole request: header and body
	public int getReqSize()
	{
		// E.g. 120 header bytes and contentLength 300 give 420; with no content length set the
		// size is the header alone.
		return headerLength + contentLength;
	}

	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}

	public String getProtocolStr()
	{
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr)
	{
		this.protocolStr = protocolStr;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	public String getContentType()
	{
		return contentType;
	}

	public void setContentType(String contentType)
	{
		this.contentType = contentType;
	}

	public String getAccept()
	{
		return accept;
	}

	public void setAccept(String accept)
	{
		this.accept = accept;
	}

	public RtmpChunkedInfo getChunkedInfo()
	{
		return chunkedInfo;
	}

	public void setChunkedInfo(RtmpChunkedInfo chunkedInfo)
	{
		this.chunkedInfo = chunkedInfo;
		// A new chunked message starts unmarked, even if the previous one was marked done.
		this.chunkedMsgDone = false;
	}

	public boolean inChunkedMessage()
	{
		// True from setChunkedInfo until resetHeader runs after setChunkedMsgDone(true).
		return chunkedInfo != null;
	}

	public void setChunkedMsgDone(boolean chunkedMsgDone)
	{
		this.chunkedMsgDone = chunkedMsgDone;
	}

	// clears the header values after a request was decoded; a chunked message stays open until its last chunk
	public void resetHeader()
	{
		gotHeader = false;
		headerLength = 0;
		contentLength = 0;
		path = null;
		method = null;
		protocolStr = null;
		userAgent = null;
		contentType = null;
		accept = null;
		// Only the sequence setChunkedMsgDone(true) then resetHeader ends a chunked message;
		// clearing the flag too means the next chunked message starts unmarked.
		if (chunkedMsgDone)
		{
			chunkedInfo = null;
			chunkedMsgDone = false;
		}
	}

	public String getIpAddress()
	{
		return ipAddress;
	}

	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	public void setLocalIpAddress(String localIpAddress)
	{
		this.localIpAddress = localIpAddress;
	}

	public String getRTSPSessionId()
	{
		return rtspSessionId;
	}

	public void setRTSPSessionId(String rtspSessionId)
	{
		this.rtspSessionId = rtspSessionId;
	}

	public String getRTSPTunnelingSessionId()
	{
		return rtspTunnelingSessionId;
	}

	public void setRTSPTunnelingSessionId(String rtspTunnelingSessionId)
	{
		this.rtspTunnelingSessionId = rtspTunnelingSessionId;
	}

	public int getRTSPRequestTimeout()
	{
		return rtspRequestTimeout;
	}

	public void setRTSPRequestTimeout(int rtspRequestTimeout)
	{
		this.rtspRequestTimeout = rtspRequestTimeout;
	}

	// bytes left over from the last packet (RTSP/SIP interleaved data)
	public List<RtmpLeftover> getLeftovers()
	{
		return leftovers;
	}

	public boolean isLeftover()
	{
		return !leftovers.isEmpty();
	}

	public void addLeftover(RtmpLeftover leftover)
	{
		leftovers.add(leftover);
	}

	public void clearLeftover()
	{
		leftovers.clear();
	}

	public synchronized void addRTPInterleaveHandler(int channel, IRTPMessageHandler handler)
	{
		// The channel is boxed as the map key; a second handler for the same channel replaces the
		// first.
		rtpInterleaveHandlers.put(new Integer(channel), handler);
	}

	public synchronized IRTPMessageHandler getRTPInterleaveHandler(int channel)
	{
		// Null when no handler is registered for the channel.
		return rtpInterleaveHandlers.get(new Integer(channel));
	}

	public synchronized void clearRTPInterleaveHandler()
	{
		rtpInterleaveHandlers.clear();
	}

	public Set<IHTTPStreamerSession> getHTTPSession()
	{
		// Returns the live set, not a copy; its copy-on-write iteration tolerates changes made
		// during a loop.
		return httpSessions;
	}

	public void addHTTPSession(IHTTPStreamerSession httpSession)
	{
		// Nulls are skipped, and a session already present is not added twice.
		if (httpSession != null)
			httpSessions.add(httpSession);
	}

	public IHTTPStreamerAdapter getHTTPStreamerAdapter()
	{
		return httpStreamerAdapter;
	}

	public void setHTTPStreamerAdapter(IHTTPStreamerAdapter httpStreamerAdapter)
	{
		this.httpStreamerAdapter = httpStreamerAdapter;
	}

	public synchronized boolean isPendingRequest()
	{
		return pendingRequest != null;
	}

	public synchronized void setPendingRequest(RtmpRequestMessage pendingRequest)
	{
		this.pendingRequest = pendingRequest;
	}

	/**
	 * Read and clear happen under one lock, so of two concurrent callers only one gets the
	 * request.
	 */
	public synchronized RtmpRequestMessage getAndClearPendingRequest()
	{
		RtmpRequestMessage ret = pendingRequest;
		pendingRequest = null;
		return ret;
	}

	public boolean isCloseOnIdle()
	{
		return closeOnIdle;
	}

	public void setCloseOnIdle(boolean closeOnIdle)
	{
		this.closeOnIdle = closeOnIdle;
	}

	public long getLastBytesToWriteBytes()
	{
		return lastBytesToWriteBytes;
	}

	public void setLastBytesToWriteBytes(long lastBytesToWriteBytes)
	{
		this.lastBytesToWriteBytes = lastBytesToWriteBytes;
	}

	public long getLastBytesToWriteTimecode()
	{
		return lastBytesToWriteTimecode;
	}

	public void setLastBytesToWriteTimecode(long lastBytesToWriteTimecode)
	{
		this.lastBytesToWriteTimecode = lastBytesToWriteTimecode;
	}

	public IServer getServer()
	{
		return server;
	}

	public void setServer(IServer server)
	{
		this.server = server;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public HostPort getHostPort()
	{
		return hostPort;
	}

	public void setHostPort(HostPort hostPort)
	{
		this.hostPort = hostPort;
	}
}
