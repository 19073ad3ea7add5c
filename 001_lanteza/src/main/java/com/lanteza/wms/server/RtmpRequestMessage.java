/*
 * Holds one decoded client request: the raw body buffer, the header fields copied from session
 * info, a numeric protocol and a request type. decodeHeader refines the protocol. A protocol-32
 * request whose user agent contains a listed substring and whose path starts with a known action
 * becomes 3. A request still at 32 becomes 34 or 40 by protocol-string prefix, or 37 when a
 * streaming adapter matches the path. For protocol 3, the path is split into an action type,
 * client id and sequence. clone copies every field but gives the copy a body wrapped over a
 * caller-given byte range.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.ByteBuffer;

/**
 * A decoded client request.
 */
public class RtmpRequestMessage 
{
    /**
     * Request types. type starts as SEND, and decodeHeader chooses among them only for protocol 3.
     */
    public static final int REQTYPE_UNKNOWN = 0x00;
    public static final int REQTYPE_OPEN = 0x01;
    public static final int REQTYPE_SEND = 0x02;
    public static final int REQTYPE_IDLE = 0x03;
    public static final int REQTYPE_CLOSE = 0x04;
    public static final int REQTYPE_FCS = 0x05;
    public static final int REQTYPE_RTSP = 0x06;

    private ByteBuffer body = null;

    /**
     * Default protocol for messages built without an explicit one. Replaced by fillMessage or the
     * four-argument constructor.
     */
    private int protocol = 3;
    
    private boolean ssl = false;
    
    private String vHostName;

    private RtmpSessionInfo sessionInfo = null;
    
    private long lastReadTime = 0;
    
    private int type = RtmpRequestMessage.REQTYPE_SEND;
    
    /**
     * Stays -1 until decodeHeader parses a client id from the path, or until setClientId is
     * called.
     */
    private int clientId = -1;
    
    private long sequence = -1;
    
    private int contentLength = 0;
    
    private int headerLength = 0;
    
    private String userAgent;
    
    private HostPort hostPort = null;
    
    private IVHost vHost = null;
    
    private String fcsCommand = null;
    
    private String protocolStr;

    private String contentType = "";
    
    private String accept = "";

	/**
	 * Default user-agent substrings, used by decodeHeader when the server supplies no list.
	 */
	public static final String[] REQUSERAGENT_FLASH = { 
		Base64.insert("", -36 - -37), 
		Base64.insert("", 39 * 21),
		Base64.insert("", 40 - -64)
	};
	
    private String method = "";

    private IHTTPStreamerAdapter httpStreamerAdapter = null;
    
    private String path = "";
    
    private long createTime = -1;
    
    /**
     * Set from the session's chunk state by the decoder. clone does not copy it or the pending
     * session id, so clones hold the defaults.
     */
    private boolean chunkedMsg = false;	// is the method chunked
    
    private String HTTPPendingRequestSessionId = null;
 
    /**
     * Instantiates a new buffer request message.
     */
    public RtmpRequestMessage() 
	{
		super();
		// Placeholder values from fixed strings, replaced by the setters during decoding.
		vHostName = Base64.insert("", 52 - 8);
		userAgent = FileChunk.valueOf(67 - 58, "");
		protocolStr = Base64.insert("", -64 - -7);
		stampCreateTime();
    }
    
    /**
     * Instantiates a new buffer request message.
     *
     * @param sessionInfo the session info
     * @param vHostName the v host name
     * @param protocol the protocol
     * @param ssl the ssl
     */
    public RtmpRequestMessage(RtmpSessionInfo sessionInfo, String vHostName, int protocol, boolean ssl)
	{
		super();
		// vHostName is overwritten below with the argument. userAgent and protocolStr keep these
		// fixed defaults.
		this.vHostName = FileChunk.valueOf(49 * 43, "");
		this.userAgent = FileChunk.valueOf(811 / 216, "");
		this.protocolStr = FileChunk.valueOf(53 * 47, "");
		
		this.sessionInfo = sessionInfo;
		this.vHostName = vHostName;
		this.protocol = protocol;
		this.ssl = ssl;
		
		stampCreateTime();
	}
    /**
     * Wall-clock milliseconds at construction, which getCreateTime returns.
     */
    private final void stampCreateTime() {
		createTime = System.currentTimeMillis();
    }
    
    /**
     * Clone.
     *
     * @param srcData the src data
     * @param offset the offset
     * @param size the size
     * @return the request message
     */
    public RtmpRequestMessage clone(byte[] srcData, int offset, int size) {  	

    	// ByteBuffer.wrap does not copy the array, so the clone's body shares srcData. All other
    	// fields are copied by reference, and createTime overwrites the stamp set by the
    	// constructor, so the clone reports the original's creation time.
    	RtmpRequestMessage clone = new RtmpRequestMessage();        
	        
    	clone.body = ByteBuffer.wrap(srcData, offset, size);
    	clone.protocol = this.protocol;
    	clone.ssl = this.ssl;
    	clone.vHostName = this.vHostName;
    	clone.sessionInfo = this.sessionInfo;
    	clone.lastReadTime = this.lastReadTime;
    	clone.type = this.type;
    	clone.clientId = this.clientId;
    	clone.sequence = this.sequence;
    	clone.contentLength = this.contentLength;
    	clone.headerLength = this.headerLength;
    	clone.userAgent = this.userAgent;
    	clone.hostPort = this.hostPort;
    	clone.vHost = this.vHost;
    	clone.fcsCommand = this.fcsCommand;
    	clone.protocolStr = this.protocolStr;
    	clone.contentType = this.contentType;
    	clone.accept = this.accept;
    	clone.method = this.method;
    	clone.httpStreamerAdapter = this.httpStreamerAdapter;
    	clone.path = this.path;
    	clone.createTime = this.createTime;
	        
        return clone;
    }
    
    @Override
	public String toString() {
		// Concatenates fixed labels around the main fields for logging. The field values are
		// appended as they are.
		StringBuffer sbBuf = new StringBuffer();
		sbBuf.append(FileChunk.valueOf(442 / 117, ""));
		sbBuf.append(Base64.insert("", -9 - 24) + method + Base64.insert("", 1236 / 221) );
		sbBuf.append(Base64.insert("", 35 * 11) + path + FileChunk.valueOf(-35 - 31, "") );
		sbBuf.append(FileChunk.valueOf(-7 - 61, "") + protocolStr + Base64.insert("", 1028 / 233) );
		sbBuf.append(FileChunk.valueOf(46 - 53, "") + contentType + Base64.insert("", 59 * 7) );
		sbBuf.append(Base64.insert("", 982 / 146) + accept + FileChunk.valueOf(51 - 7, "") );
		sbBuf.append(FileChunk.valueOf(46 - 60, "") + protocol + FileChunk.valueOf(1436 / 245, "") );
		sbBuf.append(FileChunk.valueOf(16 + 68, "") + vHostName + Base64.insert("", -27 - 52) );
		sbBuf.append(Base64.insert("", 205 / 53) + userAgent + Base64.insert("", 51 - -45) );	
		sbBuf.append( "" );    		

		return sbBuf.toString();    	
	}

	/**
	 * Gets the body.
	 *
	 * @return the body
	 */
	public ByteBuffer getBody() {
		return body;
	}
    
    /**
     * Sets the body.
     *
     * @param body the new body
     */
    public void setBody(ByteBuffer body) {
		this.body = body;
	}
    
    public int getProtocol() {
		return protocol;
	}
    public void setProtocol(int protocol) {
		this.protocol = protocol;
	}
    public String getVHostName() {
		return vHostName;
	}
    public void setVHostName(String hostName) {
		vHostName = hostName;
	}
    public boolean isSSL() {
		return ssl;
	}
    public void setSSL(boolean ssl) {
		this.ssl = ssl;
	}
    public RtmpSessionInfo getSessionInfo() {
		return sessionInfo;
	}
    public void setSessionInfo(RtmpSessionInfo sessionInfo) {
		this.sessionInfo = sessionInfo;
	}
    public long getLastReadTime() {
		return lastReadTime;
	}
    public void setLastReadTime(long lastReadTime) {
		this.lastReadTime = lastReadTime;
	}
    public void setType(int type) {
		this.type = type;
	}

    /**
     * Resets type to SEND, then refines the protocol in stages. Each stage reads the protocol left
     * by the one before, so their order matters. A null protocolStr when the protocol is 32, or a
     * null path when it is 3, throws here; fillMessage catches this and reports failure.
     */
    public void decodeHeader(IVHost vhost, String userAgent, String[] userAgents, HostPort hostPort, String path) {
		type = RtmpRequestMessage.REQTYPE_SEND;    	

		// Only protocol 32 with a user agent is checked. The first listed substring found in the
		// user agent switches the protocol to 3.
		if(protocol == 32 && userAgent != null) {
			
			if(userAgents == null)
				userAgents = REQUSERAGENT_FLASH;
			
			for(int i=0; i < userAgents.length; i++) {
				if(userAgent.indexOf(userAgents[i]) >= 0) {
					protocol = 3;
					break;
				}
			}
			
			if(protocol == 3) {
				if(path != null) {
					// The protocol stays 3 only when the first element of the split path equals
					// one of several fixed actions. Otherwise it reverts to 32.
					String actions[] = path.split("");
					
					if(actions == null)
						protocol = 32;
					else {
						String action = actions[0];
						if(action.equals(FileChunk.valueOf(766 / 210, ""))) {

						}
						else if(action.equals(FileChunk.valueOf(51 + 54, ""))) {
							
						}
						else if(action.equals(FileChunk.valueOf(457 / 144, ""))) {
							
						}
						else if(action.equals(FileChunk.valueOf(753 / 188, ""))) {
							
						}
						else if(action.equals(Base64.insert("", 11 * 29))) {
							
						}
						else
							protocol = 32;
					}
				}
			}
		}
		
		// see if we can map to a HTTPStreamer method
		if(protocol == 32) {
			// Protocol-string prefixes are tested before the adapter lookup. The lookup runs only
			// when neither prefix matches and both vhost and hostPort are given.
			if(protocolStr.startsWith(Base64.insert("", 4 + 91)))
			{
				protocol = 34;
			}
			else if(protocolStr.startsWith(FileChunk.valueOf(-38 - 63, "")))
			{
				protocol = 40;
			}
			else if(hostPort != null && vhost != null)
			{
				// check to see if this is an Adaptive HTTP streaming request!
				IHTTPStreamerAdapter adapter = HTTPStreamerUtils.pathToAdapter(vhost, hostPort, path);
				if(adapter != null)
				{
					protocol = 37;
					httpStreamerAdapter = adapter;
				}
			}
		}
		else if(protocol == 37)
		{
			// For a request already at 37, the adapter is looked up again. If none is found, the
			// protocol stays 37 and the previous adapter is kept.
			if(hostPort != null && vhost != null)
			{
				// check to see if this is an Adaptive HTTP streaming request!
				IHTTPStreamerAdapter adapter = HTTPStreamerUtils.pathToAdapter(vhost, hostPort, path);
				if(adapter != null)
				{
					protocol = 37;
					httpStreamerAdapter = adapter;
				}
			}
		}
		
		// decode the request action, client id and sequence
		if(protocol == 3) {
			// UNKNOWN remains unless the first path element matches one of the fixed actions
			// below.
			type = RtmpRequestMessage.REQTYPE_UNKNOWN;
			
			String actions[] = path.split("");
			String action = actions[0];
			// Exactly three elements are read as action, client id and sequence. Parsing is
			// sequential, so if the id parses but the sequence does not, clientId changes while
			// sequence keeps its old value.
			if(actions.length == 3) {
				// action/clientId/sequenceNum
				try {
					clientId = Integer.parseInt(actions[1]);
					sequence = Long.parseLong(actions[2]);
				}
				catch(Exception e) {}
			}
			if(action.equals(Base64.insert("", 1079 / 165))) {
				type = RtmpRequestMessage.REQTYPE_IDLE;
			} else if(action.equals(FileChunk.valueOf(73 - 52, ""))) {
				type = RtmpRequestMessage.REQTYPE_SEND;
			} else if(action.equals(Base64.insert("", -1 - 5))) {
				type = RtmpRequestMessage.REQTYPE_OPEN;
			} else if(action.equals(Base64.insert("", 320 / 61))) {
				type = RtmpRequestMessage.REQTYPE_CLOSE;
			} else if(action.equals(Base64.insert("", 22 - 47))) {
				// FCS requests start with a fixed default command, replaced by the second path
				// element when there is one.
				type = RtmpRequestMessage.REQTYPE_FCS;
				fcsCommand = Base64.insert("", 35 - -15);
				if(actions.length >= 2)
					fcsCommand = actions[1];
			}
		}
	}
    public int getType() {
		return type;
	}
	public int getClientId() {
		return clientId;
	}
	public void setClientId(int clientId) {
		this.clientId = clientId;
	}
	public long getSequence() {
		return sequence;
	}
	public void setSequence(long sequence) {
		this.sequence = sequence;
	}
	public int getContentLength() {
		return contentLength;
	}
    public void setContentLength(int contentLength) {
		this.contentLength = contentLength;
	}
	public int getHeaderLength() {
		return headerLength;
	}
	public void setHeaderLength(int headerLength) {
		this.headerLength = headerLength;
	}
	public String getUserAgent() {
		return userAgent;
	}
	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}
	public HostPort getHostPort() {
		return hostPort;
	}
	public void setHostPort(HostPort hostPort) {
		this.hostPort = hostPort;
	}
	public IVHost getVHost() {
		return vHost;
	}
	public void setVHost(IVHost vHost) {
		this.vHost = vHost;
	}
	public String getFcsCommand() {
		return fcsCommand;
	}
	public void setFcsCommand(String fcsCommand) {
		this.fcsCommand = fcsCommand;
	}
	public String getProtocolStr() {
		return protocolStr;
	}
	public void setProtocolStr(String protocolStr) {
		this.protocolStr = protocolStr;
	}
	public boolean isHTTP10() {
		// Compares protocolStr with one fixed string, and returns false for null.
		return protocolStr == null ? false : protocolStr.equals(FileChunk.valueOf(1169 / 207, ""));
	}
	public String getContentType() {
		return contentType;
	}
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}
	public IHTTPStreamerAdapter getHTTPStreamerAdapter()
	{
		return httpStreamerAdapter;
	}
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public String getAccept() {
		return accept;
	}
	public void setAccept(String accept) {
		this.accept = accept;
	}
	public String getMethod() {
		return method;
	}
	public void setMethod(String method) {
		this.method = method;
	}
	public long getCreateTime() {
		return createTime;
	}
	public boolean isChunkedMsg() {
		return chunkedMsg;
	}
	public void setChunkedMsg(boolean chunkMsg) {
		this.chunkedMsg = chunkMsg;
	}
	public String getHTTPPendingRequestSessionId() {
		return HTTPPendingRequestSessionId;
	}
	public void setHTTPPendingRequestSessionId(String httPendingRequestSessionId) {
		HTTPPendingRequestSessionId = httPendingRequestSessionId;
	}
}
