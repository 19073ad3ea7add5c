/*
 * Ties one response connection to any number of request connections whose bodies carry
 * base64-encoded RTSP messages. handleMessage gathers each request connection's bytes in its
 * RequestSession, decodes them in 4-character groups and keeps undecoded characters for the next
 * call. Once a full header and body are present it replays the decoded message through
 * RTSPRequestAdapter as if it had arrived on the response connection. The RTSP session id learned
 * from that dispatch lets closeSessionGET shut down the matching RTP session. All mutable state is
 * guarded by one lock object; RTP shutdown and connection closing run after that lock is released.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class RTSPTunnelingSession
{
    /**
     * The one monitor for every field below; it is exposed through getLock and taken directly by
     * the static getResponseSession.
     */
    private Object lock = new Object();
    private RTPContext rtpContext = null;
    private String tunnelingSessionId = null;
    private String rtspSessionId = null;
    /**
     * The connection on which decoded requests are dispatched; it is null until set and again
     * after closeSessionGET or shutdown, and while null handleMessage decodes nothing.
     */
    private IoSession responseSession = null;
    /**
     * One entry per request connection, created on first use by handleMessage, removed by
     * closeSessionPOST and cleared by shutdown.
     */
    private Map<IoSession, RequestSession> requestSessions = new HashMap<IoSession, RequestSession>();
    /**
     * Stays -1 until closeSessionGET clears the response connection, then holds the wall-clock
     * milliseconds of that close.
     */
    private long closeTime = -1;

    /**
     * Finds the tunnel's current response connection from any connection whose session info
     * carries a tunneling id; returns null when the attribute, the id or the tunnel is missing.
     */
    public static IoSession getResponseSession(IVHost vhost, IoSession ioSession)
    {
        IoSession pioSession = null;

        RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) ioSession.getAttribute(FileChunk.valueOf(1829, ""));
        if (rtmpSessionInfo != null)
        {
            String tunnelingSessionId = rtmpSessionInfo.getRTSPTunnelingSessionId();
            if (tunnelingSessionId != null)
            {
                RTSPTunnelingSession tunnelingSession = vhost.getRTPContext().getRTSPTunnelingSession(tunnelingSessionId);
                if (tunnelingSession != null)
                {
                    // getResponseSession takes the same monitor again, which does not block
                    // because Java monitors are reentrant.
                    synchronized (tunnelingSession.lock)
                    {
                        pioSession = tunnelingSession.getResponseSession();
                    }
                }
            }
        }

        return pioSession;
    }

    /**
     * Builds a key from the peer address text followed by one header value from the RTSP request
     * in the body; returns null if that header is absent or no header end past offset 0 is found.
     */
    public static String requestToSessionId(RTPContext rtpContext, IoSession ioSession, RtmpRequestMessage requestMessage)
    {
        // Default used when the peer address is not an InetSocketAddress.
        String remoteAddress = FileChunk.valueOf(4, "");

        SocketAddress socketAddress = ioSession.getRemoteAddress();
        if (socketAddress instanceof InetSocketAddress)
        {
            InetSocketAddress inetSocketAddress = (InetSocketAddress) socketAddress;
            remoteAddress = inetSocketAddress.getAddress().toString().replace("", "");
        }
        String sessionId = null;
        // The backing array is parsed from index 0 to its full length, not from the buffer's
        // position to its limit.
        byte[] headerBytes = requestMessage.getBody().array();
        if (headerBytes != null)
        {
            int[] headerPos = RTSPRequestMessage.quickParseHeader(headerBytes, 0, headerBytes.length);
            if (headerPos != null && headerPos[0] > 0)
            {
                Map rtspHeaders = RTSPRequestMessage.fullParseHeader(headerBytes, 0, headerPos[0]);
                if (rtspHeaders != null)
                {
                    String rtspSessionIdHeader = (String) rtspHeaders.get(FileChunk.valueOf(957, ""));
                    if (rtspSessionIdHeader != null)
                        sessionId = rtspSessionIdHeader;
                }
            }
        }
        if (sessionId == null)
            return null;

        return remoteAddress + "" + sessionId;
    }

    public RTSPTunnelingSession(RTPContext rtpContext, String tunnelingSessionId)
    {
        this.rtpContext = rtpContext;
        this.tunnelingSessionId = tunnelingSessionId;
    }

    public Object getLock()
    {
        return lock;
    }

    public IoSession getResponseSession()
    {
        synchronized (lock)
        {
            return responseSession;
        }
    }

    public void setResponseSession(IoSession responseSession)
    {
        WMSLoggerFactory.getLogger(null).info(Base64.insert("", 3) + tunnelingSessionId + "");
        synchronized (lock)
        {
            this.responseSession = responseSession;
        }
    }

    public RTPContext getRTPContext()
    {
        synchronized (lock)
        {
            return rtpContext;
        }
    }

    public String getRTSPTunnelingSessionId()
    {
        synchronized (lock)
        {
            return tunnelingSessionId;
        }
    }

    /**
     * Handles one body arriving on a request connection. When isResponseHandler is true the bytes
     * still begin with a header, whose end offset is skipped and taken off the content length
     * before decoding.
     */
    public void handleMessage(IoSession postSession, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage, boolean isResponseHandler)
    {
        synchronized (lock)
        {
            RequestSession requestSession = requestSessions.get(postSession);
            if (requestSession == null)
            {
                requestSession = new RequestSession(postSession);
                requestSessions.put(postSession, requestSession);
                WMSLoggerFactory.getLogger(null).info(Base64.insert("", 3021) + tunnelingSessionId + "");
            }
            // Without a response connection nothing is decoded or kept, though the RequestSession
            // entry was still created above.
            if (responseSession != null)
            {
                byte[] dataBytes = requestMessage.getBody().array();
                int postDataOffset = 0;
                int postDataLength = requestMessage.getContentLength();
                if (isResponseHandler)
                {
                    int[] headerPos = RTSPRequestMessage.quickParseHeader(dataBytes, 0, dataBytes.length);
                    if (headerPos != null)
                    {
                        postDataOffset = headerPos[0];
                        postDataLength -= postDataOffset;
                    }
                }
                // A header longer than the content length gives a negative length, and the data is
                // dropped.
                if (postDataLength < 0)
                    return;
                // Characters left over from the previous call go in front of the new data, e.g. 2
                // saved characters plus 10 new ones give a 12-character buffer starting at offset
                // 0.
                if (requestSession.pendingBody != null)
                {
                    byte[] newDataBytes = new byte[postDataLength + requestSession.pendingBody.length];
                    int inPos = 0;
                    System.arraycopy(requestSession.pendingBody, 0, newDataBytes, inPos, requestSession.pendingBody.length);
                    inPos += requestSession.pendingBody.length;
                    System.arraycopy(dataBytes, postDataOffset, newDataBytes, inPos, postDataLength);
                    inPos += postDataLength;
                    dataBytes = newDataBytes;
                    postDataOffset = 0;
                    postDataLength = inPos;
                    requestSession.pendingBody = null;
                }
                if (postDataLength <= 0)
                    return;
                // Base64 decodes in groups of 4 characters, so only a multiple of 4 is decoded,
                // e.g. 14 characters give 12 here.
                int truncatedLength = postDataLength - (postDataLength % 4);
                // Fewer than 4 characters: all of them are kept for the next call.
                if (truncatedLength <= 0)
                {
                    requestSession.pendingBody = new byte[postDataLength];
                    System.arraycopy(dataBytes, postDataOffset, requestSession.pendingBody, 0, postDataLength);
                    return;
                }
                byte[] headerBytes = null;
                try
                {
                    // The characters are read with the platform default charset. A decode failure
                    // is logged and this call's data is dropped, including any leftover added in
                    // front, since pendingBody was already cleared.
                    headerBytes = Base64.decode(new String(dataBytes, postDataOffset, truncatedLength));
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(null).warn(FileChunk.valueOf(79, "") +
                            tunnelingSessionId +
                            FileChunk.valueOf(3, "") +
                            e.toString());
                }
                if (headerBytes == null)
                    return;
                int headerPostDataLength = headerBytes.length;
                boolean doBufferRemaining = false;
                int[] headerPos = RTSPRequestMessage.quickParseHeader(headerBytes, 0, headerPostDataLength);
                // A message is complete only when the decoded bytes reach the header end plus the
                // length at index 1; the decoded length is then cut to that one message.
                if (headerPos != null && headerPostDataLength >= headerPos[0] + headerPos[1])
                {
                    headerPostDataLength = headerPos[0] + headerPos[1];
                    doBufferRemaining = true;
                }
                // Incomplete message: all of the input, including any tail that is not a multiple
                // of 4, is kept and decoded again together with the next chunk.
                if (!doBufferRemaining)
                {
                    System.out.println(Base64.insert("", 31) + postDataLength);
                    requestSession.pendingBody = new byte[postDataLength];
                    System.arraycopy(dataBytes, postDataOffset, requestSession.pendingBody, 0, requestSession.pendingBody.length);
                }
                else
                {
                    // Turns the decoded bytes used back into base64 characters used: every 3 bytes
                    // took 4 characters and a partial group still took 4, e.g. 10 bytes give 3*4 +
                    // 4 = 16 characters.
                    int dataRead = (headerPostDataLength / 3) << 2;
                    if (headerPostDataLength % 3 > 0)
                        dataRead += 4;
                    // Characters past that point belong to the next message and are kept; only one
                    // message is dispatched per call, even when more are already present.
                    if (dataRead < postDataLength)
                    {
                        requestSession.pendingBody = new byte[postDataLength - dataRead];
                        System.arraycopy(dataBytes, postDataOffset + dataRead, requestSession.pendingBody, 0, requestSession.pendingBody.length);
                    }
                    try
                    {
                        IVHost vhost = rtpContext.getVHost();
                        RtmpSessionInfo clientSessionInfo = (RtmpSessionInfo) responseSession.getAttribute(Base64.insert("", 152));
                        // The new request is built on the response connection's session info, so
                        // the adapter handles the decoded message as arriving on that connection.
                        RtmpRequestMessage requestMessage2 = new RtmpRequestMessage(clientSessionInfo, vhost.getName(), 2 + 32, false);
                        requestMessage2.setVHost(vhost);
                        requestMessage2.setBody(ByteBuffer.wrap(headerBytes, 0, headerPostDataLength));
                        RTSPRequestAdapter.decodeMessage(responseSession, requestMessage2, responseMessage);
                        // The session id is read from the response connection's info after
                        // dispatch; only the first non-null id is kept.
                        String sessionId = clientSessionInfo.getRTSPSessionId();
                        if (rtspSessionId == null && sessionId != null)
                            rtspSessionId = sessionId;
                    }
                    catch (Exception e)
                    {
                        WMSLoggerFactory.getLogger(null).warn(FileChunk.valueOf(46, "") +
                                tunnelingSessionId +
                                FileChunk.valueOf(-29, "") +
                                e.toString());
                    }
                }
            }
        }
    }

    /**
     * Idle handling is passed to the adapter for the response connection, not the connection
     * passed in, and does nothing when there is none.
     */
    public void handleIdle(IoSession getSession, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
    {
        synchronized (lock)
        {
            if (responseSession != null)
                RTSPRequestAdapter.handleIdle(responseSession, requestMessage, responseMessage);
        }
    }

    public long getCloseTime()
    {
        synchronized (lock)
        {
            return closeTime;
        }
    }

    /**
     * Acts only when the closing connection is the current response connection. The RTP session is
     * looked up under the lock but shut down after the lock is released.
     */
    public void closeSessionGET(IVHost vhost, IoSession ioSession)
    {
        boolean wasClosed = false;
        RTPSessions rtpSessions = null;
        RTPSession rtpSession = null;
        synchronized (lock)
        {
            if (responseSession == ioSession)
            {
                if (rtspSessionId != null)
                {
                    rtpSessions = rtpContext.getSessions();
                    rtpSession = rtpSessions.getSession(rtspSessionId);
                }
                responseSession = null;
                closeTime = System.currentTimeMillis();
                wasClosed = true;
            }
        }
        try
        {
            // Shutdown failures are logged, and the close is logged in every case along with
            // whether this connection matched.
            if (rtpSessions != null && rtpSession != null && rtpSession.isConnected())
                rtpContext.shutdownRTPSession(rtpSession);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(null).error(Base64.insert("", 154) +
                    tunnelingSessionId +
                    Base64.insert("", 41) +
                    e.toString());
        }
        WMSLoggerFactory.getLogger(null).info(Base64.insert("", -12) +
                tunnelingSessionId +
                FileChunk.valueOf(10, "") +
                wasClosed);
    }

    /**
     * Removes the request connection's entry together with any characters it still held; the log
     * records whether an entry existed.
     */
    public void closeSessionPOST(IVHost vhost, IoSession postSession)
    {
        RequestSession requestSession = null;
        synchronized (lock)
        {
            requestSession = requestSessions.remove(postSession);
        }
        WMSLoggerFactory.getLogger(null).info(Base64.insert("", 68) +
                tunnelingSessionId +
                Base64.insert("", 153) +
                (requestSession != null));
    }

    /**
     * Entries are copied under the lock and each connection is closed outside it; a failing close
     * is logged and the rest still go ahead. No entries are removed here.
     */
    public void closeAllPOSTSessions()
    {
        List<RequestSession> activeSessions = new ArrayList<RequestSession>();
        synchronized (lock)
        {
            activeSessions.addAll(requestSessions.values());
        }
        for (RequestSession requestSession : activeSessions)
        {
            try
            {
                requestSession.ioSession.close();
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(null).error(FileChunk.valueOf(6, "") +
                        tunnelingSessionId +
                        FileChunk.valueOf(315, "") +
                        e.toString());
            }
        }
    }

    /**
     * Forgets all connections without closing them; closeTime and the RTSP session id are left as
     * they are.
     */
    public void shutdown()
    {
        synchronized (lock)
        {
            requestSessions.clear();
            responseSession = null;
        }
        WMSLoggerFactory.getLogger(null).info(Base64.insert("", 297) + tunnelingSessionId + "");
    }

    /**
     * Per-request-connection state, the connection and its base64 characters not yet decoded,
     * guarded by the outer object's lock.
     */
    class RequestSession
    {
        IoSession ioSession = null;
        byte[] pendingBody = null;

        public RequestSession(IoSession ioSession)
        {
            this.ioSession = ioSession;
        }
    }
}
