/*
 * Holds the state of one outgoing RTMP connection and turns calls and pings into queued
 * ResponseFunctions. Every send path adds to respFunctions and then calls flush, which writes
 * directly only once handshakeState is 3. Before that, the queue waits until
 * NetConnectionAdapter.service outputs it after C2. The session, the handshake progress and the
 * output are guarded by this object's monitor, which the adapter also takes. Ping ids and ping
 * timeouts count milliseconds from connectTime.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.VHost;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

/**
 * An outgoing RTMP connection from this server to another one (the live repeater's edge
 * side): it keeps the chunk state of both directions, the streams it plays, the calls that
 * wait for results and the pings that wait for answers. NetConnectionAdapter does its
 * handshake and moves its bytes.
 */
public class NetConnection implements INetConnection
{
	public static final int DEFAULT_CHUNK_SIZE = 128;

	private IApplicationInstance appInstance = null;
	private int netConnectionId = 0;
	/**
	 * -1 until setClientId is called; nothing else in this class assigns it.
	 */
	private int clientId = -1;
	private IoSession session = null;
	private String streamType = null;
	private int objectEncoding = 0;

	/**
	 * Filled by registerStream and guarded by its own monitor, separate from the one on this
	 * object.
	 */
	private List<IMediaStream> streams = new ArrayList<IMediaStream>();
	private IMediaStream targetStream = null;

	private List<AMFObj> reqAMFObjs = new ArrayList<AMFObj>();
	private List<AMFObj> respAMFObjs = new ArrayList<AMFObj>();
	private ResponseFunctions respFunctions = new ResponseFunctions();
	private Map<Integer, RequestFunction> partialFunctions = new HashMap<Integer, RequestFunction>();
	/**
	 * Bytes received but not yet used, such as a partial handshake; readHandshake reads them
	 * before the next body.
	 */
	private byte[] leftOverData = null;
	/**
	 * Long here but set through an int. Both chunk sizes start at 128, and this class never
	 * changes sendChunkSize.
	 */
	private long receiveChunkSize = DEFAULT_CHUNK_SIZE;
	private int sendChunkSize = DEFAULT_CHUNK_SIZE;

	private NetConnectionCallResults callResults = new NetConnectionCallResults(NetConnectionCallResults.RESULTINDEX_CLIENT2SERVER);
	private NetConnectionPingResult pingResults = new NetConnectionPingResult();
	private INetConnectionCallResult handshakeResult = null;
	private INetConnectionIdle idleHandler = null;

	private int handshakeState = 0;
	/**
	 * Reset by connect. Ping ids and the elapsed time given to the timeout check are measured from
	 * it.
	 */
	private long connectTime = System.currentTimeMillis();
	private long lastValidateTime = 0;
	private boolean validatingConnection = false;
	/**
	 * 0 until setIdleHandler or doIdle stamps it, which keeps checkLastIdlePing from firing
	 * earlier.
	 */
	private long lastIdlePingTime = 0;
	private long lastPingWriteId = -1;
	private int liveRepeaterCapabilities = 0;

	private IOPerformanceCounter totalIOPerformance = new IOPerformanceCounter();
	private IOPerformanceCounter ioSnapshot = new IOPerformanceCounter();

	public NetConnection(IApplicationInstance appInstance, int netConnectionId)
	{
		this.appInstance = appInstance;
		this.netConnectionId = netConnectionId;
	}

	/**
	 * Opens the TCP connection; the handshake follows and handshakeResult hears when it is done.
	 */
	public void connect(String host, int port, int connectTimeout, INetConnectionCallResult handshakeResult)
	{
		// A null argument keeps any handler set earlier, for example through setHandshakeResult.
		if (handshakeResult != null)
			this.handshakeResult = handshakeResult;
		this.connectTime = System.currentTimeMillis();
		// The connector call runs outside the lock. Only storing the session is synchronized,
		// matching the synchronized getSession.
		IoSession newSession = ((VHost) appInstance.getVHost()).getNetConnectionConnection().connect(this, host, port, connectTimeout);
		synchronized (this)
		{
			this.session = newSession;
		}
	}

	/**
	 * Sends the connect command with its command object.
	 */
	public void callConnect(INetConnectionCallResult callResult, AMFDataObj connectObj)
	{
		// Id 0 means no callback. Otherwise the id from callResults is sent, so the reply can be
		// matched to callResult.
		double resultId = callResult == null ? 0.0 : callResults.add(callResult);
		ResponseFunction rf = new ResponseFunction(this);
		rf.createConnectMessage("connect", resultId);
		rf.addBody(connectObj);
		rf.setRetAMFNumber(3);
		rf.setSrc(0);
		rf.setTimecode(0);
		respFunctions.add(rf);
		// Before handshake state 3, flush returns without writing. The connect message then waits
		// in respFunctions until NetConnectionAdapter.service outputs it after C2.
		flush();
	}

	public void call(String method, INetConnectionCallResult callResult, Object... params)
	{
		call(method, null, callResult, params);
	}

	public void call(String method, IMediaStream stream, INetConnectionCallResult callResult, Object... params)
	{
		double resultId = callResult == null ? 0.0 : callResults.add(callResult);
		ResponseFunction rf = new ResponseFunction(this);
		rf.createDefaultMessage(method, resultId);
		// With a stream, the message uses AMF number 8 and the stream's source id; without one, it
		// uses 3 and source 0, as callConnect does.
		rf.setRetAMFNumber(stream == null ? 3 : 8);
		rf.setSrc(stream == null ? 0 : stream.getSrc());
		rf.setTimecode(0);
		// AMFUtils converts the Java values to AMF data, and each becomes one body item. A null
		// params adds nothing.
		AMFData[] sendParams = params == null ? null : AMFUtils.convertParams(params);
		if (sendParams != null)
		{
			for (int i = 0; i < sendParams.length; i++)
				rf.addBody(sendParams[i]);
		}
		respFunctions.add(rf);
		flush();
	}

	/**
	 * Sends a ping request (user control event 6) carrying the ping id as its time stamp.
	 */
	public int ping(INetConnectionPingResult pingResult)
	{
		// Example: 5000 ms after connect the id is 5000. If 5000 still waits for an answer, 5001
		// is tried, and so on until a free id is found. The mask keeps only the low 32 bits.
		long pingTimeStamp = System.currentTimeMillis() - connectTime;
		int pingId = (int) (pingTimeStamp & 0xFFFFFFFFL);
		while (pingResults.exists(pingId))
		{
			pingTimeStamp++;
			pingId = (int) (pingTimeStamp & 0xFFFFFFFFL);
		}

		// The timestamp (bytes 1 to 3), the upper length bytes (4 and 5), the message stream id (8
		// to 11) and byte 12 stay 0. The id goes big-endian into bytes 14 to 17.
		byte[] msg = new byte[18];
		msg[0] = 0x02; // chunk stream 2, full header
		msg[6] = 6; // body length
		msg[7] = 0x04; // user control message
		msg[13] = 0x06; // ping request
		msg[14] = (byte) (pingId >> 24);
		msg[15] = (byte) (pingId >> 16);
		msg[16] = (byte) (pingId >> 8);
		msg[17] = (byte) pingId;

		// The unmasked time stamp is stored beside the id. checkPingTimeout later passes the
		// elapsed time in the same units.
		pingResults.add(pingTimeStamp, pingId, pingResult);

		ResponseFunction rf = new ResponseFunction(this);
		rf.addBytes(msg);
		respFunctions.add(rf);
		flush();
		return pingId;
	}

	public void handlePingResult(int pingId, boolean success)
	{
		pingResults.handleResult(this, pingId, success);
	}

	public void checkPingTimeout()
	{
		long bytesWaiting = 0;
		IoSession s = getSession();
		if (s != null)
			bytesWaiting = s.getScheduledWriteBytes();
		// The timeout check is skipped while the session still has bytes scheduled for writing. It
		// runs when there is no session at all.
		if (bytesWaiting == 0)
			pingResults.checkPingTimeout(this, System.currentTimeMillis() - connectTime);
	}

	/**
	 * Runs the idle handler when the session has not been idle for long (data kept it busy),
	 * so that its pings still go out.
	 */
	public void checkLastIdlePing()
	{
		if (idleHandler == null || handshakeState < 2)
			return;
		long idleFrequency = getIdleFrequency();
		// Example: with an idle frequency of 1000 ms, doIdle runs once 2000 ms or more have passed
		// since the last idle ping. A frequency of 0, or no earlier ping, disables this.
		if (idleFrequency > 0 && lastIdlePingTime > 0 && System.currentTimeMillis() - lastIdlePingTime >= 2 * idleFrequency)
			doIdle();
	}

	public void doIdle()
	{
		// Read once into a local, so a concurrent setIdleHandler cannot change the handler between
		// the null check and the call. The time is stamped even when there is no handler.
		INetConnectionIdle handler = idleHandler;
		lastIdlePingTime = System.currentTimeMillis();
		if (handler != null)
			handler.onIdle(this, getSession());
	}

	public void handleCallback(RequestFunction function)
	{
		AMFDataList message = function.getMessage();
		WMSLoggerFactory.getLogger(NetConnection.class).debug("NetConnection.handleCallback[" + netConnectionId + "]: " + (message == null || message.size() == 0 ? null : message.get(0)));
	}

	/**
	 * Writes the queued messages straight to the session.
	 */
	public void flush()
	{
		IoSession s = getSession();
		if (s == null || handshakeState < 3 || !respFunctions.isPending())
			return;
		synchronized (this)
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The queued messages are cut into chunks of sendChunkSize and collected in memory, so
			// the session receives one buffer per flush. Nothing is written when output yields no
			// bytes.
			int len = respFunctions.output(out, sendChunkSize);
			if (len > 0)
			{
				totalIOPerformance.incrementMessagesOut(len);
				s.write(ByteBuffer.wrap(out.toByteArray()));
			}
		}
	}

	public void close()
	{
		IoSession s = null;
		synchronized (this)
		{
			// The session is read under the lock but closed outside it, so closing never runs
			// while this monitor is held.
			s = session;
		}
		if (s != null)
			s.close();
	}

	public void addIOPerformance(IOPerformanceCounter sample)
	{
		// The clone taken here becomes the base for the next call, so each call measures only
		// against the totals at the previous one.
		IOPerformanceCounter newSnapshot = totalIOPerformance.clone();
		sample.addDifference(newSnapshot, ioSnapshot);
		ioSnapshot = newSnapshot;
	}

	public long incrementMediaInBytes(long size)
	{
		return totalIOPerformance.incrementMessagesIn(size);
	}

	public long incrementTotalInBytes(long size)
	{
		return totalIOPerformance.incrementBytesIn(size);
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public int getNetConnectionId()
	{
		return netConnectionId;
	}

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public synchronized IoSession getSession()
	{
		return session;
	}

	public MediaStreamMap getStreams()
	{
		// Returns the application instance's stream map, not the list that registerStream fills.
		return appInstance.getStreams();
	}

	public String getStreamType()
	{
		return streamType;
	}

	public void registerStream(IMediaStream stream)
	{
		synchronized (streams)
		{
			streams.add(stream);
		}
	}

	public void unregisterStream(IMediaStream stream)
	{
		synchronized (streams)
		{
			streams.remove(stream);
		}
	}

	public IMediaStream getTargetStream()
	{
		return targetStream;
	}

	public void setTargetStream(IMediaStream targetStream)
	{
		this.targetStream = targetStream;
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	public synchronized AMFObj getResponseAMFObj(int amfNum)
	{
		// Pads the list with nulls up to amfNum, then creates the object on first use. Example:
		// with 4 slots and amfNum 8, five nulls are added and slot 8 is filled; later calls return
		// that same object.
		while (respAMFObjs.size() <= amfNum)
			respAMFObjs.add(null);
		AMFObj amfObj = respAMFObjs.get(amfNum);
		if (amfObj == null)
		{
			amfObj = new AMFObj(amfNum, objectEncoding);
			respAMFObjs.set(amfNum, amfObj);
		}
		return amfObj;
	}

	public List getReqAMFObjs()
	{
		return reqAMFObjs;
	}

	public ResponseFunctions getRespFunctions()
	{
		return respFunctions;
	}

	public Map getPartialFunctions()
	{
		return partialFunctions;
	}

	public void clearPartialFunctions()
	{
		partialFunctions.clear();
	}

	public void addPartialFunction(Integer wmsNumber, RequestFunction function)
	{
		partialFunctions.put(wmsNumber, function);
	}

	public byte[] getLeftOverData()
	{
		return leftOverData;
	}

	public void clearLeftOverData()
	{
		leftOverData = null;
	}

	public void setLeftOverData(byte[] data, int offset, int len)
	{
		// Copies the range, so the caller's buffer may be reused. Any earlier leftover is
		// replaced, not appended to.
		leftOverData = new byte[len];
		System.arraycopy(data, offset, leftOverData, 0, len);
	}

	public long getReceiveChunkSize()
	{
		return receiveChunkSize;
	}

	public void setReceiveChunkSize(int receiveChunkSize)
	{
		this.receiveChunkSize = receiveChunkSize;
	}

	public int getSendChunkSize()
	{
		return sendChunkSize;
	}

	public NetConnectionCallResults getCallResults()
	{
		return callResults;
	}

	public INetConnectionCallResult getHandshakeResult()
	{
		return handshakeResult;
	}

	public void setHandshakeResult(INetConnectionCallResult handshakeResult)
	{
		this.handshakeResult = handshakeResult;
	}

	public int getHandshakeState()
	{
		return handshakeState;
	}

	public void setHandshakeState(int handshakeState)
	{
		this.handshakeState = handshakeState;
	}

	public INetConnectionIdle getIdleHandler()
	{
		return idleHandler;
	}

	public void setIdleHandler(INetConnectionIdle idleHandler)
	{
		this.idleHandler = idleHandler;
		// Restarts the idle clock, so checkLastIdlePing waits two full periods from now.
		this.lastIdlePingTime = System.currentTimeMillis();
	}

	public int getIdleFrequency()
	{
		return appInstance.getVHost().getNetConnectionIdleFrequency();
	}

	public long getLastIdlePingTime()
	{
		return lastIdlePingTime;
	}

	public long getLastValidateTime()
	{
		return lastValidateTime;
	}

	public void setLastValidateTime(long lastValidateTime)
	{
		this.lastValidateTime = lastValidateTime;
	}

	public boolean isValidatingConnection()
	{
		return validatingConnection;
	}

	public void setValidatingConnection(boolean validatingConnection)
	{
		this.validatingConnection = validatingConnection;
	}

	public long getLastPingWriteId()
	{
		return lastPingWriteId;
	}

	public void setLastPingWriteId(long lastPingWriteId)
	{
		this.lastPingWriteId = lastPingWriteId;
	}

	public void setLiveRepeaterCapabilities(int liveRepeaterCapabilities)
	{
		this.liveRepeaterCapabilities = liveRepeaterCapabilities;
	}
}
