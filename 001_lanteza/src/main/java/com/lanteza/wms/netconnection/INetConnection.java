/*
 * Contract for an outgoing RTMP client connection, shared by the adapter that moves its bytes, the
 * chunk parsers and the code that issues calls. Outgoing commands go through callConnect and call,
 * which register their result callback in getCallResults under the id sent with the message.
 * Incoming chunk state is kept here: AMF objects per number, partial functions keyed by number,
 * leftover bytes and the receive chunk size. Pings are matched by id through handlePingResult and
 * expired by checkPingTimeout, while doIdle and checkLastIdlePing drive the idle handler.
 */
package com.lanteza.wms.netconnection;

import java.util.List;
import java.util.Map;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

public interface INetConnection
{
	public IApplicationInstance getAppInstance();
	public int getNetConnectionId();
	public int getClientId();
	public void setClientId(int clientId);
	public MediaStreamMap getStreams();
	public String getStreamType();
	public void registerStream(IMediaStream stream);
	public void unregisterStream(IMediaStream stream);
	public int getObjectEncoding();
	public AMFObj getResponseAMFObj(int amfNum);
	public List getReqAMFObjs();
	public ResponseFunctions getRespFunctions();
	public Map getPartialFunctions();
	public void clearPartialFunctions();
	public void addPartialFunction(Integer wmsNumber, RequestFunction function);
	public byte[] getLeftOverData();
	public void clearLeftOverData();
	/**
	 * Keeps a copy of len bytes from offset, to be read before the next incoming data.
	 */
	public void setLeftOverData(byte[] data, int offset, int len);
	public long getReceiveChunkSize();
	public void setReceiveChunkSize(int receiveChunkSize);
	public NetConnectionCallResults getCallResults();
	public void callConnect(INetConnectionCallResult callResult, AMFDataObj connectObj);
	public void call(String method, INetConnectionCallResult callResult, Object... params);
	public void call(String method, IMediaStream stream, INetConnectionCallResult callResult, Object... params);
	public void handleCallback(RequestFunction function);
	/**
	 * Returns the ping id, the same value that handlePingResult later receives.
	 */
	public int ping(INetConnectionPingResult pingResult);
	public void handlePingResult(int pingId, boolean success);
	public void checkPingTimeout();
	public void checkLastIdlePing();
	public INetConnectionIdle getIdleHandler();
	public int getIdleFrequency();
	public void doIdle();
	public long getLastValidateTime();
	public void setLastValidateTime(long lastValidateTime);
	public boolean isValidatingConnection();
	public void setValidatingConnection(boolean validatingConnection);
	public void close();
}
