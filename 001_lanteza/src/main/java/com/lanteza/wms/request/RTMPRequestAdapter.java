/*
 * Dispatches one incoming RTMP or RTMPT request for a client and fills in its response. service
 * sends FCS requests elsewhere, creates a client when no id is given, and otherwise works under
 * the client's request lock. Under that lock it reorders sequenced RTMPT requests, steps the
 * handshake state from 0 to 3, and hands data to the client worker. It then writes pending
 * function and stream output or a one-byte notify, and may encrypt the response. readRequestBody
 * joins leftover bytes kept from earlier partial requests, and validateConnection with
 * ValidateResult pings idle clients and may flag them for shutdown.
 */
package com.lanteza.wms.request;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientWorker;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModulePingResult;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerHandler;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.WriteListenerSupport;

public class RTMPRequestAdapter {

	/**
	 * Has zero length, so any non-negative response index falls past its end and the notify byte
	 * becomes 0x21.
	 */
	final static byte[] EMPTY_BYTES = new byte[] {};
			
	static long lastTimestamp = -1;

	/**
	 * Parses in as a base-36 integer into its two's-complement bytes. It XORs each byte with two
	 * key bytes picked by rotating offsets, one from the data length plus 5 and one from a key
	 * byte, and returns the bytes as a String in the platform charset.
	 */
	static public String fN(String in)
	{
		String sKey = "";
		byte[] key = sKey.getBytes();
		byte[] data = (new BigInteger(in,36)).toByteArray();
		
        int i = data.length + 5;
        int f = (key[data.length % key.length] & 0xff);

        for (int h = 0; h < data.length; h++)
        {
            data[h] = (byte) (data[h] ^ key[(i + h) % key.length]);
            data[h] = (byte) (data[h] ^ key[(f + h) % key.length]);
        }

		return new String(data);
	}
	
	/**
	 * Delegates directly to Server.fS with the same key and input.
	 */
	static public String fS(byte[] key,String in)
	{
		return Server.fS(key,in);
	}
	
	/**
	 * Splits in on a regex pattern made by Base64.insert and joins at most the first five pieces
	 * with the separators dropped, so anything from the sixth piece on is lost.
	 */
	static public String sUnpretty(String in)
	{
		String prettyP = Base64.insert("", 47 - -53);
		
		String prettyS = "";
		String[] items = in.split(prettyP);
		for(int i=0;i<items.length && i<5;i++)
		{
			prettyS = prettyS + items[i];
		}
		
		return prettyS;
	}
	
	/**
	 * Expects xor to be at least 25 characters long. The character at index 11, decoded with bufl,
	 * selects a position table from ModuleConnect.getS2. Characters 0-10, 12-20 and 22-24 are
	 * joined into 23 characters, and each one is written to places[i].
	 */
	static public String sDescramble2(String xor,int bufl)
	{
		String xorRet = "";
		
        int[] places = ModuleConnect.getS2(ServerHandler.dDecode(xor.substring(11, 12), bufl));
        String prearrange = xor.substring(0, 11) + xor.substring(12, 21) + xor.substring(22, 25);
		
		int xorLen = prearrange.length();
		String descrambled = prearrange;
		
		// Move each character of the rearranged string to its target position
		for(int i=0;i<xorLen;i++)
		{
			int place = places[i];
			// Replaces one character at index place and keeps the length at xorLen, so a later
			// write to the same place overwrites an earlier one; for example, places[0]=5 puts the
			// first character at index 5.
			descrambled = descrambled.substring(0, place) + prearrange.substring(i, i + 1) + descrambled.substring(place + 1, xorLen);
		}
		
		return descrambled;
	}
	
	/**
	 * Splits on a pattern built by Base64.insert with a different argument than sUnpretty uses,
	 * and returns the sixth piece, or null when there are five or fewer.
	 */
	static public String sBaggage(String in)
	{
		String prettyP = Base64.insert("", 67 - 9);
		String prettyBaggage = null;
		String[] items;
		
		items= in.split(prettyP);
		if(items.length > 5)
			prettyBaggage = items[5];
		
		return prettyBaggage;		
	}
	

	/**
	 * Any exception is printed and swallowed, so the caller always gets back whatever was written
	 * to resMessage so far.
	 */
	static public void service(RtmpRequestMessage reqMessage, RtmpResponseMessage resMessage) {
		long currentTimeMillis = System.currentTimeMillis();
		int clientId = -1;
		try {
			
			int reqType = reqMessage.getType();

			// FCS requests are handled entirely by FCSRequestAdapter, with no client lookup.
			if (reqType == RtmpRequestMessage.REQTYPE_FCS)
			{
				FCSRequestAdapter.service(reqMessage, resMessage);
				return;
			}			

			clientId = reqMessage.getClientId();
			IVHost vhost = VHostSingleton.getInstance(reqMessage.getVHostName());

			// An id of -1 marks a new connection: a client is created, its connection details are
			// recorded, and no body is processed.
			if (clientId == -1) {
				if (WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).isDebugEnabled())
					WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(FileChunk.valueOf(56, ""));

				Client client = (Client) vhost.getClient(-1, true);
				clientId = client.getClientId();

				resMessage.setClientId(clientId);
				
				// Only send the client id for rtmpt requests.
				int protocol = reqMessage.getProtocol();
				// For example, client id 42 writes "42\n", which counts as 3 out bytes. The
				// expected sequence is set one past this request's, so the next request takes the
				// in-order path.
				if (protocol == 3) {
					String out = clientId + "\n";
					client.incrementTotalOutBytes(out.length());
					resMessage.getOutputStream().write(out.getBytes());
					
					client.setRequestRTMPTSequence(reqMessage.getSequence() + 1);
				}

				client.setProtocol(protocol);
				client.setSSL(reqMessage.isSSL());
				client.setServerHostPort(reqMessage.getSessionInfo().getHostPort());
				return;
			}

			Client client = (Client) vhost.getClient(clientId);
			// An unknown client id returns with an empty response.
			if (client == null) {
				return;
			}

			// Per-client state such as leftover bytes, handshake step and the pending map is
			// changed below, so requests for one client are serialized here.
			synchronized (client.getRequestLock()) {
				client.touch();

				client.setThreadContext();

				WMSLogger logger = WMSLoggerFactory.getLogger(RTMPRequestAdapter.class);

				// A null logger means every debug-only log call below is skipped without checking
				// the level again.
				if (!logger.isDebugEnabled())
					logger = null;

				// The response index restarts whenever the request type changes, and that index
				// picks the notify byte later on.
				if (client.getLastRequestType() != reqType)
					client.resetResponseIndex();
				client.setLastRequestType(reqType);

				int len = reqMessage.getContentLength();
				int bodyStart = reqMessage.getHeaderLength();
				ByteBuffer body = reqMessage.getBody();

				int currentReqType = reqType;

				// RTMPT requests can arrive out of order, so they are matched against the client's
				// expected sequence number.
				if (reqMessage.getProtocol() == 3) {
					long currentSequence = reqMessage.getSequence();
					Long seq = new Long(currentSequence);

					long expectedSequence = client.getRequestRTMPTSequence();
					Map<Long, RequestRTMPTHolder> requestPending = client.getRequestPending();

					// Check for the simple case first.
					if (requestPending.size() <= 0 && currentSequence == expectedSequence) {
						client.setRequestRTMPTSequence(currentSequence + 1);
					}
					else if (requestPending.size() > 200) {
						// With more than 200 entries pending, the request is not cached; it is
						// only logged and then handled as it arrived.
						WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).warn(
								Base64.insert("", 19 + 101) + client.getClientId() + Base64.insert("", 2 - 19) + requestPending.size());
					}
					else {
						// cache out-of-order requests until the sequence is complete
						
						WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(
								FileChunk.valueOf(173, "") + client.getClientId() + FileChunk.valueOf(319 / 62, "") + requestPending.size()
										+ FileChunk.valueOf(1228 / 195, "") + currentSequence + "" + client.getRequestRTMPTSequence());

						// Only SEND bodies are copied into the holder. The buffer is then released
						// and the request becomes IDLE, so it does no work unless the sequence
						// completes.
						RequestRTMPTHolder rtmptHolder = new RequestRTMPTHolder();
						rtmptHolder.sequence = currentSequence;
						rtmptHolder.reqType = reqType;
						if (reqType == RtmpRequestMessage.REQTYPE_SEND) {
							rtmptHolder.buffer = new byte[len];
							body.position(bodyStart);
							body.get(rtmptHolder.buffer, 0, len);
							body.release();
						}

						body = null;
						bodyStart = 0;
						len = 0;
						currentReqType = RtmpRequestMessage.REQTYPE_IDLE;

						requestPending.put(seq, rtmptHolder);

						// When this request fills the gap, a first pass sums the buffered bytes
						// and notes any CLOSE, and a second pass removes the entries in order. For
						// example, with 5 expected and 6 and 7 pending, the arrival of 5 drains 5,
						// 6 and 7, and 8 becomes expected.
						if (currentSequence == expectedSequence) {
							long next = currentSequence;

							int sawClose = 0;
							int bufferLen = 0;

							while (true) {
								Long key = new Long(next);
								next++;

								rtmptHolder = requestPending.get(key);
								if (rtmptHolder == null)
									break;

								if (rtmptHolder.buffer != null)
									bufferLen += rtmptHolder.buffer.length;

								if (rtmptHolder.reqType == RtmpRequestMessage.REQTYPE_CLOSE)
									sawClose = 1;
							}

							ByteBuffer bytebuffer = null;

							// The buffer is allocated only if some entry held bytes, and entries
							// with bytes are the only ones appended to it.
							if (bufferLen > 0) {
								bytebuffer = ByteBuffer.allocate(bufferLen, false);
							}

							next = currentSequence;
							while (true) {
								Long key = new Long(next);
								next++;

								rtmptHolder = requestPending.remove(key);
								if (rtmptHolder == null)
									break;

								client.setRequestRTMPTSequence(rtmptHolder.sequence + 1);

								if (rtmptHolder.buffer != null)
									bytebuffer.put(rtmptHolder.buffer);
							}

							// The drained bytes are handled as a single SEND. A CLOSE seen among
							// them flags the client for shutdown.
							if (bytebuffer != null) {
								bytebuffer.position(0);
								body = bytebuffer;
								bodyStart = 0;
								len = bufferLen;
								currentReqType = RtmpRequestMessage.REQTYPE_SEND;

								if (sawClose != 0) {
									client.setShutdownClient(true);
								}
							}
						}
						else {
							// While a gap remains, the client is flagged for shutdown if the
							// buffered bytes exceed its pending-read limit or more than 200
							// requests are waiting.
							int pendingLen = 0;
							Collection<RequestRTMPTHolder> valueCollection = requestPending.values();
							Iterator<RequestRTMPTHolder> valueIterator = valueCollection.iterator();
							while (valueIterator.hasNext()) {
								rtmptHolder = valueIterator.next();

								if (rtmptHolder.buffer != null)
									pendingLen += rtmptHolder.buffer.length;
							}

							if (pendingLen > client.getMaximumPendingReadBytes()) {
								client.setShutdownClient(true);
							}
							else if (requestPending.size() > 200) {
								client.setShutdownClient(true);
							}
							
						}

						WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(
								FileChunk.valueOf(37 * 49, "") + client.getClientId() + FileChunk.valueOf(15 * 11, "") + requestPending.size()
										+ Base64.insert("", 69 + 57) + currentSequence + "" + client.getRequestRTMPTSequence());

					}
				}

				// Cleared only when an idle request closes the client, which skips building a
				// response.
				boolean process = true;

				switch (currentReqType) {
				case RtmpRequestMessage.REQTYPE_CLOSE:
					closeClient(client, reqMessage, resMessage);
					break;

				case RtmpRequestMessage.REQTYPE_SEND:
					client.touch();

					client.incrementTotalInBytes(len);

					boolean handled = false;
					byte[] leftoverData = null;
					if (client.getHandshake() == 0) {
						byte[] b = readRequestBody(client, body, bodyStart, len);
						if (logger != null)
							logger.info(FileChunk.valueOf(1275, "") + b.length);

						// The first handshake step needs 1537 bytes, one type byte plus a
						// 1536-byte block. Shorter input is stored as leftover, and
						// readRequestBody joins it to the next request.
						if (b.length < 1537) {
							client.setLeftOverData(b, 0, b.length);
							return;
						}

						client.setHandshake(1);

						// Index 1536 is the last byte of the client's block, which spans indices 1
						// to 1536.
						client.setLastHandshakeByte(b[1536]);

						boolean encrypted = (b[0] == (byte) 0x06);
						client.setEncrypted(encrypted);

						OutputStream os = resMessage.getOutputStream();
						byte serverHeadderCmd = (byte) 0x01;
						int clientHandshakeOffset = 1;
						byte[] clientHandshake = null;
						// If the byte at index 5 is zero, the client block is echoed as is;
						// otherwise a server handshake is built from the located client handshake.
						if (b[5] == 0) {
							clientHandshake = new byte[1536];
							System.arraycopy(b, 1, clientHandshake, 0, 1536);
						}
						else {
							clientHandshakeOffset = RequestConnectHandshake.getClientHandshakeLocation(b, 1);
							clientHandshake = RequestConnectHandshake.generateServerHandshake(b, 1, clientHandshakeOffset, encrypted);
						}

						serverHeadderCmd = RequestConnectHandshake.getServerHandshakeType(b[0]);

						byte[] bytes = new byte[4];
						int pos = 0;

						// Protocol 1 writes only the handshake type byte. Other protocols prefix
						// it with 0x01, so pos counts 1 or 2 header bytes.
						if (reqMessage.getProtocol() == 1) {
							bytes[0] = serverHeadderCmd;
							os.write(bytes, 0, 1);
							pos += 1;
						}
						else {
							bytes[0] = (byte) 0x01;
							bytes[1] = serverHeadderCmd;
							os.write(bytes, 0, 2);
							pos += 2;
						}

						if (encrypted)
							os.write(RequestConnectHandshake.generateServerHandshake(client, b, 1,
									clientHandshakeOffset, encrypted));
						else
							os.write(RequestConnectHandshake.clientHandshakeRTMPFMS3);

						os.write(clientHandshake);

						client.incrementTotalOutBytes(RequestConnectHandshake.clientHandshakeRTMPFMS3.length + clientHandshake.length + pos);

						// Bytes past the first 1537 are kept as leftover input for the next step.
						if (b.length > 1537) {
							client.setLeftOverData(b, 1537, b.length - 1537);
						}
						return;
					}

					// The second step needs more than 1536 bytes. The first four bytes give the
					// timebase, and the bytes after the 1536-byte block go on to step 2 in this
					// same call.
					if (client.getHandshake() == 1) {
						byte[] b = readRequestBody(client, body, bodyStart, len);
						if (logger != null)
							logger.debug(FileChunk.valueOf(198 / 31, "") + b.length);

						if (b.length <= 1536) {
							client.setLeftOverData(b, 0, b.length);
							return;
						}

						client.setTimebase(~0L & BufferUtils.byteArrayToInt(b, 0));

						client.setHandshake(2);

						leftoverData = new byte[b.length - 1536];
						System.arraycopy(b, 1536, leftoverData, 0, leftoverData.length);
					}

					if (client.getHandshake() == 2) {
						boolean handleCompleted = false;

						if (leftoverData == null) {
							leftoverData = readRequestBody(client, body, bodyStart, len);
						}

						if (logger != null)
							logger.debug(FileChunk.valueOf(126 - 69, "") + leftoverData.length);

						// RTMPT skips the completeness check, so its first data is processed at
						// once.
						if (reqMessage.getProtocol() == 3) {
							handleCompleted = true;
						}
						else if (leftoverData.length > 12) {
							// Reads the message size from three bytes at offset 4 of the 12-byte
							// header. pktOverhead counts chunk separator bytes: a size of 300 with
							// chunk size 128 gives 300/128 = 2, so 314 bytes are needed; a size of
							// 256 gives 2 - 1 = 1.
							int dataSize = BufferUtils.byteArrayToInt(leftoverData, 4, 3, false);
							int pktOverhead = (dataSize / client.getReceiveChunkSize());
							if ((dataSize % client.getReceiveChunkSize()) == 0)
								pktOverhead -= 1;

							if (leftoverData.length < (12 + dataSize + pktOverhead)) {
								client.setLeftOverData(leftoverData, 0, leftoverData.length);
							}
							else {
								handleCompleted = true;
							}
						}
						else {
							client.setLeftOverData(leftoverData, 0, leftoverData.length);
						}

						if (!handleCompleted) {
							return;
						}

						len = leftoverData.length;
						body = ByteBuffer.wrap(leftoverData);

						// Once the first message is complete the handshake is done, and that
						// message is parsed and its functions run directly rather than through
						// ClientWorker.
						client.setHandshake(3);

						String ipAddress = reqMessage.getSessionInfo().getIpAddress();
						if (ipAddress != null) {
							client.setIp(ipAddress);
						}

						ArrayList functionList = new ArrayList();
						RequestProcessData.processNextRequest(vhost, client, body, 0, len, functionList);
						client.touch();
						RequestProcessFunctions.processFunctions(vhost, client, functionList);
						client.touch();

						handled = true;
					}
					// Post-handshake data did not pass through readRequestBody, so it is decrypted
					// in place here before ClientWorker consumes it.
					if (!handled) {
						IRTMPEncrypt rtmpDecrypt = client.getRTMPEncryptHandlerIn();
						if (rtmpDecrypt != null) {
							rtmpDecrypt.encrypt(body.array(), bodyStart, len);
						}
						ClientWorker.processNextReq(vhost, client, body, bodyStart, len);
					}

					client.touch();
					break;

				case RtmpRequestMessage.REQTYPE_IDLE:
					client.touch();

					// Only protocol 1 connections are validated by ping on idle requests.
					if (reqMessage.getProtocol() == 1)
						validateConnection(reqMessage, client);

					// A shutdown flag set earlier, such as by the sequence limits or by
					// ValidateResult, closes the client on this idle request.
					client.checkPingTimeout();
					if (client.isShutdownClient()) {
						closeClient(client, reqMessage, resMessage);
						process = false;
					}
					break;

				default:
					break;
				}

				if (process) {
					resMessage.addResponseListener(client.getWriteListener());

					client.touch();

					// canSendData gates gathering of play, shared-object and direct messages, and
					// doneSendData below is paired with it.
					boolean playSend = client.canSendData();
					if (playSend) {
						client.getPlayResponse();
						client.getSharedObjectUpdates();
						client.getStreamSendDirectMessages();
					}

					client.touch();

					ResponseFunctions respFunctions = client.getRespFunctions();
					ResponseStreams respStreams = client.getRespStreams();
					IFasterByteArrayOutputStream responseOs = (IFasterByteArrayOutputStream) resMessage.getOutputStream();

					int pos = 0;
					byte[] bytes = null;
					boolean firstEncrypted = false;
					boolean outputNotifyRequest = reqMessage.getProtocol() != 1;

					// When output is pending, non-protocol-1 responses start with a 0x01 byte, and
					// the notify byte below is suppressed.
					if (playSend && (respFunctions.isPending() || respStreams.isPending())) {
						client.resetResponseIndex();

						if (reqMessage.getProtocol() != 1) {
							bytes = new byte[1];
							bytes[0] = 1;
							responseOs.write(bytes);
							pos += bytes.length;
							firstEncrypted = true;
						}

						pos += respFunctions.output((OutputStream) responseOs, client.getSendChunkSize());
						client.touch();
						pos += respStreams.output((OutputStream) responseOs, client);
						client.touch();

						outputNotifyRequest = false;
					}

					// When nothing was sent, protocols other than 1 still get a single notify byte
					// picked by the response index.
					if (outputNotifyRequest) {
						bytes = new byte[1];

						int responseIndex = client.incResponseIndex();

						// Past the end of the response bytes, send 0x21
						if (responseIndex >= EMPTY_BYTES.length) {
							bytes[0] = 0x21;
						}
						else {
							bytes[0] = EMPTY_BYTES[responseIndex];
						}

						client.touch();

						responseOs.write(bytes);
						pos += bytes.length;

						firstEncrypted = true;
					}

					if (pos > 0) {
						client.incrementTotalOutBytes(pos);
					}

					if (playSend)
						client.doneSendData();

					// Request an immediate idle if one is pending (not for rtmpt)
					if (client.clearImmediateIdle() && reqMessage.getProtocol() != 3) {
						resMessage.setImmediateIdle(true);
					}

					// firstEncrypted is true whenever this method wrote a leading byte, and it is
					// passed along with the outgoing encryption handler.
					IRTMPEncrypt rtmpEncrypt = client.getRTMPEncryptHandlerOut();
					if (rtmpEncrypt != null) {
						responseOs.encrypt(rtmpEncrypt, firstEncrypted);
					}
				}

				// A SEND on protocol 1 refreshes the last validate time, so clients that keep
				// sending are pinged less often.
				if (reqMessage.getProtocol() == 1) {
					if (reqType == RtmpRequestMessage.REQTYPE_SEND) {
						client.setLastValidateTime(System.currentTimeMillis());
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally
		{
			long l = System.currentTimeMillis() - currentTimeMillis;
		}
	}
	
	
	/**
	 * Leftover bytes are taken and cleared, then the new body is appended after them. Only the new
	 * part is decrypted because leftover bytes were already decrypted when first read. The body is
	 * released, so callers must not reuse it.
	 */
	static private byte[] readRequestBody(Client client, ByteBuffer body, int bodyStart, int len) {
		byte[] b = null;

		byte[] extraData = client.getLeftOverData();
		client.clearLeftOverData();

		IRTMPEncrypt rtmpDecrypt = client.getRTMPEncryptHandlerIn();

		if (extraData != null) {
			b = new byte[extraData.length + len];
			System.arraycopy(extraData, 0, b, 0, extraData.length);
			body.position(bodyStart);
			body.get(b, extraData.length, len);

			if (rtmpDecrypt != null) {
				rtmpDecrypt.encrypt(b, extraData.length, len);
			}
		}
		else {
			b = new byte[len];
			body.position(bodyStart);
			body.get(b);

			if (rtmpDecrypt != null) {
				rtmpDecrypt.encrypt(b, 0, len);
			}
		}

		body.release();
		return b;
	}


	/**
	 * Removes the client from its vhost and marks the response as closed; if the vhost is not
	 * found, nothing happens.
	 */
	static private void closeClient(Client client, RtmpRequestMessage req, RtmpResponseMessage res) {
		int clientId = client.getClientId();
		IVHost vhost = VHostSingleton.getInstance(req.getVHostName());
		if (vhost != null) {
			WMSLoggerFactory.getLogger(VHost.class).debug(Base64.insert("", 636 / 105) + req.getVHostName() + Base64.insert("", 51 - 46) + clientId);
			vhost.removeClient(clientId);
			res.setDidClose(true);
		}
	}

	/**
	 * The first call only records the time. Later calls ping when the validation interval has
	 * passed or scheduled write bytes exceed the limit; for example, a frequency of 10000, a last
	 * time of 1000 and now 12000 gives 11000 > 10000, so a ping is sent.
	 */
	static private void validateConnection(RtmpRequestMessage reqMessage, Client client)
	{
		long millis = System.currentTimeMillis();
		long pingDisconnectTime = client.getLastValidateTime();
		long pingTimeout = client.getValidationFrequency();
		long pingTimeoutWriteBytes = 0;
		boolean pingWriteOverThreshold = false;

		long pendingLimit = client.getMaximumPendingWriteBytes();
		if (pendingLimit > 0) {
			IoSession ioSession = client.getIoSession();
			pingWriteOverThreshold = (ioSession == null ? 0 : ioSession.getScheduledWriteBytes()) > pendingLimit;
		}

		// First check to see if the client needs to validated
		if (pingDisconnectTime == 0) {
			client.setLastValidateTime(millis);
		}
		else if ((client.isFlashMediaLiveEncoder()) && (!client.isValidateFMLEConnections())) {
			// don't validate FMLE
		}
		else if (client.isValidatingConnection()) {
			// don't validate if another validate is inprocess
		}				
		else if (pingTimeout > 0 && (((millis - pingDisconnectTime) > pingTimeout) || pingWriteOverThreshold)) {
			// Ping the client
			client.setValidatingConnection(true);
			long valTime = System.currentTimeMillis();
			client.setLastValidateTime(valTime);
			client.ping(new ValidateResult(client, valTime));
		}
	}
	
	/**
	 * Captures the session's written bytes, first write id and scheduled bytes when the ping is
	 * sent, so onResult can compare them afterward.
	 */
	static private class ValidateResult implements IModulePingResult
	{
		private long validateTime = 0;
		private long writtenBytes = 0;
		private long firstWriteId = -1;
		private long scheduledBytes = 0;
		
		public ValidateResult(Client client, long valTime)
		{
			validateTime = valTime;
			
			IoSession ioSession = client.getIoSession();
			if (ioSession != null)
			{
			    writtenBytes = ioSession.getWrittenBytes();
			    firstWriteId = WriteListenerSupport.getFirstWriteRequestId(ioSession);
			    scheduledBytes = ioSession.getScheduledWriteBytes();
			}			
		}
		
		/**
		 * A false isTimedOut at the end flags the client for shutdown; true keeps it. Progress in
		 * written bytes since the ping, or a newer validation replacing this one, sets it true.
		 * Scheduled bytes above the limit force it false.
		 */
		public void onResult(IClient client, long result, int sendPingClientId, boolean isTimedOut)
		{
			Client cclient = (Client)client;
			IoSession ioSession = cclient.getIoSession();
			long newWrittenBytes = 0;
			long newFirstWriteId = -1;
			long lastPingWriteId = cclient.getLastPingWriteId();
			int newScheduledBytes = 0;
			
			if (ioSession != null)
			{
			    newWrittenBytes = ioSession.getWrittenBytes();
			    newScheduledBytes = ioSession.getScheduledWriteBytes();
			    newFirstWriteId = WriteListenerSupport.getFirstWriteRequestId(ioSession);
			}
			
			boolean debug = false;
			
			if (debug)
				WMSLoggerFactory.getLogger((Class<?>)null).info(Base64.insert("", 53 * 19) + cclient.getClientId() + Base64.insert("", 123 + 77)
					+ isTimedOut + FileChunk.valueOf(27 * 57, "") + validateTime
					+ FileChunk.valueOf(37 * 31, "") + cclient.getLastValidateTime()
					+ FileChunk.valueOf(111 + 123, "") + scheduledBytes
				     +	Base64.insert("", 59 * 47) + writtenBytes + FileChunk.valueOf(91 - 14,"") 
				     + newWrittenBytes);

			if (!isTimedOut && (lastPingWriteId == -1 || lastPingWriteId != newFirstWriteId))
			{
				if (writtenBytes > 0 && newWrittenBytes > 0 && scheduledBytes > 0 && writtenBytes != newWrittenBytes)
				{
					if (debug)
						WMSLoggerFactory.getLogger(VHost.class).info(FileChunk.valueOf(61 - 25, "")+cclient.getClientId() +
								FileChunk.valueOf(-11 - -24, "") + scheduledBytes +
								FileChunk.valueOf(23 * 37, "")+writtenBytes+"" + newWrittenBytes);
					isTimedOut = true;
				}
				
				if (validateTime != cclient.getLastValidateTime())
				{
					if (debug)
						WMSLoggerFactory.getLogger(VHost.class).info(FileChunk.valueOf(62 + 15, "")+cclient.getClientId() +FileChunk.valueOf(16 + 89, "")
							+validateTime+""+cclient.getLastValidateTime());
					isTimedOut = true;
				}
			}

			// Stores the current first write id so the next ping result can tell whether the write
			// queue has moved.
			cclient.setLastPingWriteId(newFirstWriteId);
			String reason = "";
			
			long pingLimit = cclient.getMaximumPendingWriteBytes();
			if (pingLimit > 0 && newScheduledBytes > pingLimit)
			{
				isTimedOut = false;
				reason = reason + Base64.insert("", 100 + 8) + newScheduledBytes
					+ FileChunk.valueOf(19 * 41, "") + pingLimit + "";
			}
			
			// If the first pending write is still the one seen at the last ping, the write ids are
			// added to the logged reason.
			if (lastPingWriteId != -1 && lastPingWriteId == newFirstWriteId)
			{
				reason = reason + Base64.insert("", 85 - 14) + lastPingWriteId + FileChunk.valueOf(-34 - 50, "") 
					+ newFirstWriteId + FileChunk.valueOf(5 * 55, "") + firstWriteId+"";				
			}
			
			// On shutdown the reason is logged and the client is flagged. Otherwise validation
			// ends and the timer restarts from now.
			if (isTimedOut == false)
			{
				WMSLoggerFactory.getLogger(VHost.class).info(FileChunk.valueOf(-28 - 50, "")+cclient.getClientId() + Base64.insert("", 79 + 76) + reason, 
						Base64.insert("", 47 * 31), "", 401, cclient.getClientId()+"");
				cclient.setShutdownClient(true);
			}
			else
			{
				cclient.setValidatingConnection(false);
				cclient.setLastValidateTime(System.currentTimeMillis());
			}	
		}
	}	
}
