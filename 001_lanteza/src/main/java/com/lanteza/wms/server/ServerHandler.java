/*
 * Handles Apache MINA events for the sessions of one virtual host and listener port, routing each
 * session's lifecycle events and messages to a request adapter chosen by the session's protocol
 * code. sessionCreated attaches a per-session info object and registers the session with the
 * vhost. sessionOpened records the local and remote IPs. messageReceived and sessionIdle serialize
 * work per session through an in-handler counter and a message queue, then call handleMessage or
 * handleIdle. Both build a request/response pair for dispatchRequest, which runs the adapter,
 * writes the response in the protocol's own way and acts on close or immediate-idle flags set by
 * the adapter.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.http.HTTPRequestAdapter;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.sip.SIPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.WriteListenerSupport;
import org.apache.mina.transport.socket.nio.FastMinaMessage;

public class ServerHandler extends IoHandlerAdapter
{

	public static final String WMSSESSIONINFO = "";

	/**
	 * The constructor always replaces this initial value with its own argument.
	 */
	private String vhostName = FileChunk.valueOf(5 * 13, "");
	private boolean secure = false;

	private IServer server = null;
	/**
	 * Counts incoming messages in handleMessage and outgoing ones in dispatchRequest, each with
	 * its content length; exposed through getIoPerformanceCounter.
	 */
	private IOPerformanceCounter ioCounter = new IOPerformanceCounter();

	private HostPort hostPort = null;
	/**
	 * Shared by every session of this handler: each sessionCreated overwrites it, and
	 * dispatchRequest puts it on each request.
	 */
	private IVHost vhost = null;

	/**
	 * These three flags stay false unless the constructor finds the vhost and reads them from its
	 * properties.
	 */
	private boolean logExceptions = false;
	private boolean suppressKnownErrors = false;
	private boolean debugLogging = false;

	/**
	 * Parses s in the given radix and right-aligns its bytes in a 15-byte buffer. It leaves the
	 * leading zero bytes and the first nonzero byte untouched, and runs the rest through a keyed
	 * RC4-style stream cipher. It returns all but the last byte as a signed BigInteger. An input
	 * whose byte form is longer than 15 bytes makes arraycopy throw.
	 */
	public static BigInteger sDecode2(String s, int radix) {
		
		s = s.replace("", "");
		s = s.replace("", "");
		s = s.replace("", "");
		s = s.replace("", "");
		s = s.replace("", "");
		s = s.replace("", "");
		s = s.replace("", "");

		while (s.startsWith(""))
			s = s.substring(1);
		
		// Throws NumberFormatException on a digit invalid for the radix; toByteArray may add a
		// leading zero sign byte.
		byte[] ba = new BigInteger(s, radix).toByteArray();
		
		byte[] ba2 = new byte[15];
		// Right-aligns the value, e.g. a 12-byte array lands at offsets 3 through 14 and offsets 0
		// to 2 stay zero.
		System.arraycopy(ba, 0, ba2, ba2.length - ba.length, ba.length);
			
		int p = 0;
		while (p < ba2.length && ba2[p] == 0)
			p++;

		// p now points one past the first nonzero byte, e.g. for 0,0,0,7,... p becomes 4, so index
		// 3 keeps its plain value and decryption starts at 4.
		p++;
		
		// The state permutation and the x and y indexes persist across process calls, so
		// successive calls continue one keystream rather than restarting it.
		class StreamCipher
		{
			private byte[] state = new byte[256];
			private int x = 0;
			private int y = 0;

			public void initState(byte[] key, int keyStart, int keyLen)
			{
				for (int i = 0; i < 256; i++)
					state[i] = (byte) i;

				int j = 0;
				for (int i = 0; i < 256; i++)
				{
					// The key byte is added as a signed int, but masking with 0xFF keeps j in 0 to
					// 255; keyLen must be above zero for the modulo.
					j = ((j + (int) (state[i] & 0xFF) + (int) key[keyStart + (i % keyLen)]) & 0xFF);
					byte swapByte = state[j];
					state[j] = state[i];
					state[i] = swapByte;
				}
			}

			/**
			 * XORs each byte with the next keystream byte in place; the do-while touches at least
			 * one byte, so len must be at least 1.
			 */
			public void process(byte[] bytes, int start, int len)
			{
				int xorIndex;
				byte swapByte;
				int end = start + len;
				do
				{
					x = (x + 1) & 0xFF;
					y = (y + (int) (state[x] & 0xFF)) & 0xFF;
					swapByte = state[y];
					state[y] = state[x];
					state[x] = swapByte;
					xorIndex = (((int) (state[x] & 0xFF)) + ((int) (state[y] & 0xFF))) & 0xFF;
					bytes[start] ^= (state[xorIndex]);
				} while (++start < end);
			}
		}

		StreamCipher crypt = new StreamCipher();

		byte[] ba3 = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(123)));
		byte[] ba4 = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(124)));

		crypt.initState(ba4, 0, ba4.length);
		// Keying comes first; processing ba3 then advances the keystream by ba3.length bytes, so
		// ba2 is XORed with the keystream from that offset on.
		crypt.process(ba3, 0, ba3.length);

		crypt.process(ba2, p, ba2.length -p);

		// Drops the final byte; BigInteger(byte[]) reads the 14 bytes as big-endian two's
		// complement, so a set high bit in byte 0 gives a negative result.
		byte[] ba5 = new byte[ba2.length - 1];
		System.arraycopy(ba2, 0, ba5, 0, ba5.length);		
		
		return new BigInteger(ba5);
	}
	
	/**
	 * After the replacements, Integer.parseInt throws NumberFormatException on a bad digit or a
	 * value outside the int range.
	 */
	public static int dDecode(String s, int radix) {
		
		s = s.replace("", "");
		s = s.replace("", "");
		s = s.replace("", "");
		s = s.replace("", "");
		s = s.replace("", "");
		s = s.replace("", "");
		s = s.replace("", "");
		return Integer.parseInt(s, radix);		
	}

	
	
	/**
	 * Stores the listener settings, then, if the named vhost exists, reads the three logging flags
	 * from its properties with the current false values as defaults. Each enabled flag is logged
	 * once with the vhost name and host port.
	 */
	public ServerHandler(String vhostName, boolean secure, HostPort hostPort, IServer server)
	{
		this.vhostName = vhostName;
		this.secure = secure;
		this.server = server;
		this.hostPort = hostPort;

		VHost vhost = (VHost) VHostSingleton.getInstance(vhostName);
		if (vhost != null)
		{
			logExceptions = vhost.getProperties().getPropertyBoolean(Base64.insert("", 25*61), logExceptions);
			suppressKnownErrors = vhost.getProperties().getPropertyBoolean(FileChunk.valueOf(41*29, ""), suppressKnownErrors);
			debugLogging = vhost.getProperties().getPropertyBoolean(Base64.insert("", 59+54), debugLogging);
			
			// A debug-enabled class logger forces debugLogging on regardless of the vhost
			// property.
			if (WMSLoggerFactory.getLogger(ServerHandler.class).isDebugEnabled())
				debugLogging = true;

			if (debugLogging)
				WMSLoggerFactory.getLogger(ServerHandler.class).info(Base64.insert("", 160/42) + vhostName + "" + hostPort.toString() + Base64.insert("", 114-26) + debugLogging);

			if (logExceptions)
				WMSLoggerFactory.getLogger(ServerHandler.class).info(Base64.insert("", -17- -31) + vhostName + "" + hostPort.toString() + Base64.insert("", 54-2) + logExceptions);

			if (suppressKnownErrors)
				WMSLoggerFactory.getLogger(ServerHandler.class).info(Base64.insert("", 21*21) + vhostName + "" + hostPort.toString() + FileChunk.valueOf(-96+123, "") + suppressKnownErrors);
		}
		
	}

	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioCounter;
	}

	// IoHandlerAdapter

	@Override
	public void sessionClosed(IoSession session)
	{
		// Depends on sessionCreated having attached the session info. An open protocol-1 session
		// first gets a type-4 request so its adapter can end the client; the session is then
		// removed from the vhost and RTSP (34, 38, 39) or SIP (40) state is released.
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(FileChunk.valueOf(50-19, ""));

		int protocol = rtmpSessionInfo.getProtocol();
		if (rtmpSessionInfo.isOpen() && protocol == 1)
		{
			RtmpResponseMessage rtmpResponseMessage = new RtmpResponseMessage(vhostName);
			RtmpRequestMessage rtmpRequestMessage = new RtmpRequestMessage(rtmpSessionInfo, vhostName, 1, secure);
			rtmpRequestMessage.setType(4);
			rtmpRequestMessage.setClientId(rtmpSessionInfo.getClientId());

			WMSLoggerFactory.getLogger(VHost.class).debug(Base64.insert("", 103+65));

			dispatchRequest(session, rtmpSessionInfo, rtmpRequestMessage, rtmpResponseMessage);
		}

		VHost vhostInstance = (VHost) VHostSingleton.getInstance(vhostName);
		vhostInstance.removeSession(session);

		if (protocol == 34 || protocol == 38 || protocol == 39)
		{
			RTSPRequestAdapter.closeSession(vhostInstance, session);
		}
		else if (protocol == 40)
		{
			SIPRequestAdapter.closeSession(vhostInstance, session);
		}
	}

	/**
	 * Copies the remote and local IP addresses into the session info; any exception is only
	 * logged, so a failure never stops the session from opening, and the addresses then stay as
	 * they were.
	 */
	@Override
	public void sessionOpened(IoSession session) throws Exception
	{
		try
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.insert("", 124+124));

			// These defaults remain when an address is not an InetSocketAddress.
			String ip = Base64.insert("", -17 - -30);
			String localIP = Base64.insert("", 15*43);

			SocketAddress remoteAddr = session.getRemoteAddress();
			if (remoteAddr instanceof InetSocketAddress)
			{
				ip = ((InetSocketAddress) remoteAddr).getAddress().toString().replace("", "");
			}

			SocketAddress localAddr = session.getLocalAddress();
			if (localAddr instanceof InetSocketAddress)
			{
				localIP = ((InetSocketAddress) localAddr).getAddress().toString().replace("", "");
			}

			rtmpSessionInfo.setIpAddress(ip);
			rtmpSessionInfo.setLocalIpAddress(localIP);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ServerHandler.class).error(Base64.insert("", 1497/226) + e.toString());
		}
	}

	/**
	 * Must run before the other callbacks, since they all read the info object attached here; the
	 * vhost lookup is not null-checked.
	 */
	@Override
	public void sessionCreated(IoSession session)
	{
		VHost vhostInstance = (VHost) VHostSingleton.getInstance(vhostName);
		RtmpSessionInfo rtmpSessionInfo = new RtmpSessionInfo(secure, Base64.insert("", -25-38));
		session.setAttribute(FileChunk.valueOf(821/138, ""), rtmpSessionInfo);
		rtmpSessionInfo.setServer(server);
		rtmpSessionInfo.setHostPort(hostPort);
		rtmpSessionInfo.setVHost(vhostInstance);
		vhostInstance.addSession(session);
		this.vhost = vhostInstance;
	}

	/**
	 * On a session's first message this arms the idle timer and runs a one-time open step, then
	 * dispatches the message as a normal request.
	 */
	private final void handleMessage(RtmpSessionInfo rtmpSessionInfo, IoSession session, Object message)
	{
		int protocol = rtmpSessionInfo.getProtocol();
		if (!rtmpSessionInfo.isIdleRunning())
		{
			// MINA takes whole seconds, so milliseconds are rounded up: (500+999)/1000 gives 1
			// second for protocol 1, and (10000+999)/1000 gives 10 for all others.
			if (protocol == 1)
				session.setIdleTime(IdleStatus.BOTH_IDLE, (int) ((500 + 999) / 1000));
			else
				session.setIdleTime(IdleStatus.BOTH_IDLE, (int) ((10000 + 999) / 1000));

			rtmpSessionInfo.setIdleRunning(true);
		}

		// The open step runs once: after it the session is marked open, and a session closed by
		// dispatchRequest never reopens.
		if (!rtmpSessionInfo.isOpen() && !rtmpSessionInfo.isClosed())
		{

			String info = (String) MediaStreamBase.sinfo.get("");
			String license = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), info);
			// When the decoded text holds a marker, the loop looks for a two-part field whose
			// value again splits in two; each half gets a fixed prefix and is parsed as a lower
			// and upper bound, and a non-numeric half throws NumberFormatException out of this
			// method.
			if (license.indexOf(Base64.insert("", 1040/223)) >= 0)
			{
				int minDate = 0;
				int maxDate = 0;
				String[] parts = license.split(Base64.insert("", 63*25));
				for (int i = 0; i < parts.length; i++)
				{
					String[] s = parts[i].split(FileChunk.valueOf(548/151, ""));
					if (s.length == 2)
					{
						if (s[0].equals(""))
						{
							s = s[1].split(Base64.insert("", 1162/182));
							if (s.length == 2)
							{
								minDate = Integer.parseInt(FileChunk.valueOf(-45+120, "") + s[0]);
								maxDate = Integer.parseInt(FileChunk.valueOf(-54-56, "") + s[1]);
							}
						}
					}
				}

				// The current date, formatted in the system default zone and locale, is parsed as
				// an int. If it falls outside the bounds, or ApplicationUtils.isGood() is false,
				// System.exit(0) ends the whole JVM. With no bounds found both stay 0, so any
				// positive date exits.
				String currentDateStr = FastDateFormat.getInstance(FileChunk.valueOf(-13-21, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(new Date());
				int currentDate = Integer.parseInt(currentDateStr);

				if (currentDate < minDate || currentDate > maxDate)
				{
					WMSLoggerFactory.getLogger(ServerHandler.class).error(RTMPRequestAdapter.fN(ModuleConnect.getN(118)));
					System.exit(0);
				}
				if (!ApplicationUtils.isGood())
				{
					WMSLoggerFactory.getLogger(ServerHandler.class).error(RTMPRequestAdapter.fN(ModuleConnect.getN(119)));
					System.exit(0);
				}
			}

			Client client = null;
			// For protocol 1 a type-1 request with client id -1 goes out first so the adapter can
			// create the client; the response carries the assigned id, which the real message and
			// the session info then take.
			if (protocol == 1)
			{
				RtmpResponseMessage rtmpResponseMessage = new RtmpResponseMessage(vhostName);
				RtmpRequestMessage rtmpRequestMessage = new RtmpRequestMessage(rtmpSessionInfo, vhostName, 1, secure);
				rtmpRequestMessage.setType(1);
				rtmpRequestMessage.setClientId(-1);

				dispatchRequest(session, rtmpSessionInfo, rtmpRequestMessage, rtmpResponseMessage);

				rtmpRequestMessage = (RtmpRequestMessage) message;

				// allow the adapter to set the clientID
				int clientId = rtmpResponseMessage.getClientId();
				rtmpSessionInfo.setClientId(clientId);
				rtmpRequestMessage.setClientId(clientId);

				VHost vhostInstance = (VHost) VHostSingleton.getInstance(vhostName);
				client = (Client) vhostInstance.getClient(clientId);
				// A found client gets this session and its write listener is attached to the
				// session.
				if (client != null)
				{
					client.setIoSession(session);
					ClientWriteListener writeListener = client.getWriteListener();
					WriteListenerSupport.addWriteListener(session, writeListener);
				}
			}

			VHost vhostInstance = (VHost) VHostSingleton.getInstance(vhostName);
			// Every protocol notifies the vhost; client is null unless protocol 1 found one.
			vhostInstance.notifySessionOpen(session, protocol, client);

			rtmpSessionInfo.setOpen(true);
		}

		// Each message is cast to RtmpRequestMessage, so any other type throws ClassCastException.
		RtmpRequestMessage rtmpRequestMessage = (RtmpRequestMessage) message;
		RtmpResponseMessage rtmpResponseMessage = new RtmpResponseMessage(vhostName);

		rtmpRequestMessage.setVHostName(vhostName);
		if (protocol == 1)
			rtmpRequestMessage.setClientId(rtmpSessionInfo.getClientId());

		rtmpResponseMessage.setProtocolStr(rtmpRequestMessage.getProtocolStr());

		ioCounter.incrementMessagesIn(rtmpRequestMessage.getContentLength());

		dispatchRequest(session, rtmpSessionInfo, rtmpRequestMessage, rtmpResponseMessage);
	}

	/**
	 * Open sessions of protocols 1, 34, 38, 40 and 37 get a type-3 request carrying the
	 * milliseconds since the last read; sessions of those protocols that are not open get nothing;
	 * any other protocol, including 39, is closed.
	 */
	private final void handleIdle(RtmpSessionInfo rtmpSessionInfo, IoSession session)
	{
		int protocol = rtmpSessionInfo.getProtocol();

		if (protocol == 1)
		{
			if (rtmpSessionInfo.isOpen())
			{
				RtmpResponseMessage rtmpResponseMessage = new RtmpResponseMessage(vhostName);
				RtmpRequestMessage rtmpRequestMessage = new RtmpRequestMessage(rtmpSessionInfo, vhostName, 1, secure);
				rtmpRequestMessage.setType(3);
				rtmpRequestMessage.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());
				rtmpRequestMessage.setClientId(rtmpSessionInfo.getClientId());

				dispatchRequest(session, rtmpSessionInfo, rtmpRequestMessage, rtmpResponseMessage);
			}
		}
		else if (protocol == 34 || protocol == 38)
		{
			if (rtmpSessionInfo.isOpen())
			{
				RtmpResponseMessage rtmpResponseMessage = new RtmpResponseMessage(vhostName);
				// Built as protocol 34, then set to the session's actual code, so 38 keeps its own
				// value.
				RtmpRequestMessage rtmpRequestMessage = new RtmpRequestMessage(rtmpSessionInfo, vhostName, 34, secure);
				rtmpRequestMessage.setProtocol(protocol);
				rtmpRequestMessage.setType(3);
				rtmpRequestMessage.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());

				dispatchRequest(session, rtmpSessionInfo, rtmpRequestMessage, rtmpResponseMessage);
			}

		}
		else if (protocol == 40)
		{
			if (rtmpSessionInfo.isOpen())
			{
				RtmpResponseMessage rtmpResponseMessage = new RtmpResponseMessage(vhostName);
				RtmpRequestMessage rtmpRequestMessage = new RtmpRequestMessage(rtmpSessionInfo, vhostName, 40, secure);
				rtmpRequestMessage.setProtocol(protocol);
				rtmpRequestMessage.setType(3);
				rtmpRequestMessage.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());

				dispatchRequest(session, rtmpSessionInfo, rtmpRequestMessage, rtmpResponseMessage);
			}
		}
		else if (protocol == 37)
		{
			if (rtmpSessionInfo.isOpen())
			{
				RtmpResponseMessage rtmpResponseMessage = new RtmpResponseMessage(vhostName);
				RtmpRequestMessage rtmpRequestMessage = new RtmpRequestMessage(rtmpSessionInfo, vhostName, 37, secure);
				rtmpRequestMessage.setType(3);
				rtmpRequestMessage.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());

				dispatchRequest(session, rtmpSessionInfo, rtmpRequestMessage, rtmpResponseMessage);
			}
		}
		else
		{
			WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 65-6) + protocol);
			session.close();
		}
	}

	@Override
	public void messageReceived(IoSession session, Object message)
	{
		// Only one thread at a time works on a session. The first caller raises the in-handler
		// count and handles messages; callers arriving meanwhile queue their message and return.
		// After each pass the active thread takes the next queued entry. For example, a queue
		// holding null then m2 after an idle pass skips the null and handles m2.
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.insert("", 412/60));

		Object newMessage = message;

		synchronized (session)
		{
			if (rtmpSessionInfo.getInHandler() > 0)
			{
				rtmpSessionInfo.addMessageQueue(newMessage);
				return;
			}
			rtmpSessionInfo.incInHandler();
		}

		for (;;)
		{
			boolean reachedIdleState = false;
			if (newMessage == null)
			{
				handleIdle(rtmpSessionInfo, session);
				reachedIdleState = true;
			}
			else
			{
				handleMessage(rtmpSessionInfo, session, newMessage);
			}

			synchronized (session)
			{
				if (!rtmpSessionInfo.isMessageQueueEmpty())
				{
					newMessage = rtmpSessionInfo.getFirstMessageQueue();
					// a queued idle entry right after an idle pass is skipped
					while (newMessage == null && reachedIdleState && !rtmpSessionInfo.isMessageQueueEmpty())
						newMessage = rtmpSessionInfo.getFirstMessageQueue();
					// A real message always gets another pass; a null idle entry gets one only
					// when the pass just run was not idle.
					if (newMessage != null || !reachedIdleState)
						continue;
				}

				// Reached when the queue is empty or held only idle entries right after an idle
				// pass; the count drops so the next caller becomes the handler.
				rtmpSessionInfo.decInHandler();
			}

			break;
		}
	}

	// This method will be called if the
	// session receives no activity in amount of time defined by
	// setIdleTimeInMillis in the handleMessage method above.
	@Override
	public void sessionIdle(IoSession session, IdleStatus status)
	{
		// Same serialization as messageReceived, but the first pass is idle; when another thread
		// is busy, a null entry is queued so that thread runs the idle pass later.
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(FileChunk.valueOf(90+7, ""));

		Object newMessage = null;

		synchronized (session)
		{
			if (rtmpSessionInfo.getInHandler() > 0)
			{
				rtmpSessionInfo.addMessageQueue(newMessage);
				return;
			}

			rtmpSessionInfo.incInHandler();
		}

		for (;;)
		{
			boolean reachedIdleState = false;
			if (newMessage == null)
			{
				handleIdle(rtmpSessionInfo, session);
				reachedIdleState = true;
			}
			else
			{
				handleMessage(rtmpSessionInfo, session, newMessage);
			}

			synchronized (session)
			{
				if (!rtmpSessionInfo.isMessageQueueEmpty())
				{
					newMessage = rtmpSessionInfo.getFirstMessageQueue();
					// a queued idle entry right after an idle pass is skipped
					while (newMessage == null && reachedIdleState && !rtmpSessionInfo.isMessageQueueEmpty())
						newMessage = rtmpSessionInfo.getFirstMessageQueue();
					if (newMessage != null || !reachedIdleState)
						continue;
				}

				rtmpSessionInfo.decInHandler();
			}

			break;
		}
	}

	@Override
	public void exceptionCaught(IoSession session, Throwable cause)
	{
		String message = cause.toString();
		if (message == null)
			message = Base64.insert("", 56-22);

		// Computed before any logging so the suppress and protocol-3 branches below agree.
		boolean isKnown = isIgnorableError(message);

		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(FileChunk.valueOf(23- -57, ""));

		WMSLogger logger = WMSLoggerFactory.getLogger(ServerHandler.class);

		// With debug logging, every exception is logged with host port, client IP and message.
		if (debugLogging)
			logger.info(Base64.insert("", 108+38) + this.hostPort.toString() + "" + rtmpSessionInfo.getIpAddress() + Base64.insert("", 49*37) + message);

		// A suppressed known error stops here: no close request is dispatched and the session
		// stays open.
		if (suppressKnownErrors && isKnown)
		{
			logger.info(Base64.insert("", 805/193) + this.hostPort.toString() + "" + rtmpSessionInfo.getIpAddress() + Base64.insert("", 54-9) + message);
			return;
		}

		int protocol = rtmpSessionInfo.getProtocol();
		// As in sessionClosed, an open protocol-1 session gets a type-4 request so its adapter can
		// end the client.
		if (rtmpSessionInfo.isOpen() && protocol == 1)
		{
			RtmpResponseMessage rtmpResponseMessage = new RtmpResponseMessage(vhostName);
			RtmpRequestMessage rtmpRequestMessage = new RtmpRequestMessage(rtmpSessionInfo, vhostName, 1, secure);
			rtmpRequestMessage.setType(4);
			rtmpRequestMessage.setClientId(rtmpSessionInfo.getClientId());

			dispatchRequest(session, rtmpSessionInfo, rtmpRequestMessage, rtmpResponseMessage);
		}

		// Only protocol 3 is handled further. A known error with logExceptions on is logged at
		// info and the session kept; anything else is logged at debug and the session closed.
		// Other protocols are not closed here.
		if (protocol == 3)
		{
			if (logExceptions && isKnown)
				logger.info(FileChunk.valueOf(45*15, "") + this.hostPort.toString() + "" + rtmpSessionInfo.getIpAddress() + Base64.insert("", 124/41) + message);
			else
			{
				logger.debug(FileChunk.valueOf(11*53, "") + this.hostPort.toString() + "" + rtmpSessionInfo.getIpAddress() + Base64.insert("", 295/50) + message);
				session.close();
			}
		}
	}

	/**
	 * Returns true only when the message contains both fixed substrings.
	 */
	private final boolean isIgnorableError(String msg)
	{
		if (msg.indexOf(FileChunk.valueOf(72+7, "")) >= 0)
		{
			if (msg.indexOf(FileChunk.valueOf(436/82, "")) >= 0)
				return true;
		}

		return false;
	}

	/**
	 * Attaches the vhost and host port, then picks the adapter by protocol: 32 and 33 HTTP, 34, 38
	 * and 39 RTSP, 37 the session's HTTP streamer adapter when set, 40 SIP, and every other code,
	 * including 1, 3, 16 and 17, RTMP.
	 */
	private final void dispatchRequest(IoSession session, RtmpSessionInfo rtmpSessionInfo, RtmpRequestMessage rtmpRequestMessage, RtmpResponseMessage rtmpResponseMessage)
	{
		rtmpRequestMessage.setVHost(vhost);
		rtmpRequestMessage.setHostPort(hostPort);

		// dispatch request to an adapter
		switch (rtmpSessionInfo.getProtocol())
		{
			case 32:
			case 33:
				HTTPRequestAdapter.service(rtmpRequestMessage, rtmpResponseMessage);
				break;
			case 34:
			case 38:
			case 39:
				RTSPRequestAdapter.service(session, rtmpRequestMessage, rtmpResponseMessage);
				break;
			case 37:
				IHTTPStreamerAdapter httpStreamerAdapter = rtmpSessionInfo.getHTTPStreamerAdapter();
				if (httpStreamerAdapter != null)
					httpStreamerAdapter.service(session, rtmpRequestMessage, rtmpResponseMessage);
				break;
			case 40:
				SIPRequestAdapter.service(session, rtmpRequestMessage, rtmpResponseMessage);
				break;
			default:
				RTMPRequestAdapter.service(rtmpRequestMessage, rtmpResponseMessage);
				break;
		}

		// send response
		int protocol = rtmpSessionInfo.getProtocol();
		// Protocols 32, 33, 37, 38 and 39 always pass, letting their write branch run even with an
		// empty body; the rest write only when the response has content.
		if (rtmpResponseMessage.getContentLength() > 0 || protocol == 32 || protocol == 38 || protocol == 39 || protocol == 33 || protocol == 37)
		{
			rtmpResponseMessage.notifyResponseStart();

			ioCounter.incrementMessagesOut(rtmpResponseMessage.getContentLength());

			switch (protocol)
			{
				case 1:
				case 16:
				case 17:
					// SSL sessions write the body directly; plain sessions write a 1-byte buffer
					// carrying a FastMinaMessage with the body list and length as extra data.
					if (rtmpSessionInfo.isSSL())
					{
						session.write(rtmpResponseMessage.getBody());
					}
					else
					{
						ByteBuffer out = ByteBuffer.allocate(1, false);
						FastMinaMessage fastMinaMessage = new FastMinaMessage(rtmpResponseMessage.getBodyList(), rtmpResponseMessage.getContentLength());
						WriteListenerSupport.setExtra(out, fastMinaMessage);

						session.write(out);
					}
					break;
				case 32:
				case 33:
				case 3:
					// For protocols 32, 33 and 3 a positive client id attaches that client's write
					// listener before the whole response object is written.
					int clientId = rtmpRequestMessage.getClientId();
					if (clientId > 0)
					{
						VHost vhostInstance = (VHost) VHostSingleton.getInstance(vhostName);
						if (vhostInstance != null)
						{
							Client client = (Client) vhostInstance.getClient(clientId);
							if (client != null)
							{
								ClientWriteListener writeListener = client.getWriteListener();
								if (writeListener != null)
									WriteListenerSupport.addWriteListener(session, writeListener);
							}
						}
					}
					rtmpResponseMessage.setClientId(clientId);

					IoFuture future = session.write(rtmpResponseMessage);

					// protocol 3 waits until the response is written
					if (future != null && protocol == 3)
						future.join();

					break;
				case 34:
					// RTSP protocols 34 and 38 and SIP protocol 40 write each body buffer in order
					// on the same session.
					for (ByteBuffer b : rtmpResponseMessage.getBodyList())
					{
						session.write(b);
					}
					break;
				case 38:
					for (ByteBuffer b : rtmpResponseMessage.getBodyList())
					{
						session.write(b);
					}
					break;
				case 39:
					// Tunneled RTSP answers on the paired response session; when none is found the
					// response is not written.
					IoSession responseSession = RTSPTunnelingSession.getResponseSession(vhost, session);
					if (responseSession != null)
					{
						for (ByteBuffer b : rtmpResponseMessage.getBodyList())
						{
							responseSession.write(b);
						}
					}
					break;
				case 40:
					for (ByteBuffer b : rtmpResponseMessage.getBodyList())
					{
						session.write(b);
					}
					break;
				case 37:

					// Protocol 37 writes only a response its adapter marked valid.
					if (rtmpResponseMessage.isResponseValid())
						session.write(rtmpResponseMessage);

					break;
			}

			// The body is cleared after the stop notice, so its buffers are not sent again with
			// this response.
			rtmpResponseMessage.notifyResponseStop();
			rtmpResponseMessage.clearBody();
		}

		// An adapter-requested close marks the info closed with client id -1, which also keeps
		// handleMessage from rerunning the open step.
		if (rtmpResponseMessage.isDidClose())
		{
			rtmpSessionInfo.setOpen(false);
			rtmpSessionInfo.setClosed(true);
			rtmpSessionInfo.setClientId(-1);

			WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 9-44));

			session.close();
		}

		// dispatchRequest runs inside the draining loop of messageReceived or sessionIdle, so this
		// queued entry yields an idle pass after the current one, except that an idle pass skips
		// it.
		if (rtmpResponseMessage.isImmediateIdle())
		{
			// a null entry on the message queue triggers an idle pass
			synchronized (session)
			{
				rtmpSessionInfo.addMessageQueue(null);
			}
		}
	}

}
