/*
 * Receives a live stream from a remote server over a network connection and republishes it as a
 * clientless stream in the local application instance. init creates and opens the local stream,
 * then connect decodes one or more source URLs and starts a Reconnector on the virtual host's
 * thread pool, which retries through the URLs until openSession yields a session. The callbacks
 * HandshakeResult, ConnectResult and StreamCreateResult then chain the remote connect,
 * createStream and play calls, StreamOnStatus reacts to status codes, and IdleHandler, PingResult
 * and the watchdog detect dead connections or stalled data. URL state, the current index,
 * tryConnect and netConnection are guarded by the inherited lock, while the reconnector flags use
 * lockReconnector so at most one reconnector is started and the watchdog and reconnector step
 * around each other. Failures reset the connection, usually moving to the next URL modulo the URL
 * count so sources are tried round robin.
 */
package com.lanteza.wms.mediacaster.wowza;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCasterNetConnection;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.netconnection.INetConnectionCallResult;
import com.lanteza.wms.netconnection.INetConnectionIdle;
import com.lanteza.wms.netconnection.INetConnectionPingResult;
import com.lanteza.wms.netconnection.NetConnection;
import com.lanteza.wms.plugin.security.encryption.TEA;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamCallback;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;

import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.WriteListenerSupport;

public class LiveMediaStreamReceiver extends MediaCaster implements IMediaCasterNetConnection
{
	public static final String CLASSNAME = "";
	/**
	 * Logger key used by most log calls in this class.
	 */
	public static final Class<LiveMediaStreamReceiver> CLASS = LiveMediaStreamReceiver.class;
	
	/**
	 * While true, the reconnector keeps retrying and a closed current session restarts it;
	 * disconnect and a URL that fails to decode clear it.
	 */
	protected boolean tryConnect = false;
	/**
	 * URL index the next Reconnector run starts from; the reconnector reduces it modulo the URL
	 * count, so any non-negative value is accepted.
	 */
	protected int tryConnectStart = 0;
	
	/**
	 * Guarded by lockReconnector: startReconnector sets it, and the Reconnector clears it when it
	 * succeeds, gives up or throws, which is what lets a later call start a new one.
	 */
	protected boolean isReconnectorRunning = false;
	/**
	 * True while doWatchdog runs; the reconnector loop skips its attempt meanwhile so the
	 * watchdog's checks and resets do not race a connect.
	 */
	protected boolean isReconnectorWatchdog = false;
	protected Object lockReconnector = new Object();
	
	/**
	 * Decoded source URLs; null means disconnected or undecodable. Every read of an entry goes
	 * through liveMediaStreamURLIndex, so both must change under lock together.
	 */
	protected LiveMediaStreamURL liveMediaStreamURL[] = null;
	protected int liveMediaStreamURLIndex = 0;
	
	/**
	 * Replaced by a fresh NetConnection at the start of every Reconnector run, so callbacks must
	 * read it through the outer instance rather than caching it.
	 */
	protected NetConnection netConnection = null;
	/**
	 * Shared handshake callback registered on every new NetConnection the reconnector creates.
	 */
	protected HandshakeResult handshakeResult = new HandshakeResult(this);
	protected IdleHandler idleHandler = new IdleHandler(this);
	
	/**
	 * Start timecode taken from the remote publish status message, 0 when absent or unparsable;
	 * resetStream clears it.
	 */
	protected long streamTimecodeOffset = 0;
	
	/**
	 * Set after a play-publish notification so that exactly one matching unpublish notification
	 * follows, from a reset or an unpublish status.
	 */
	protected boolean notifyUnpublish = false;
	protected String setStreamType = null;
	
	protected boolean callFCSubscribe = false;
	protected boolean removeDefaultAppInstance = false;
	
	/**
	 * Application, instance and stream name of the current URL joined together; used only to tag
	 * log lines.
	 */
	protected String contextStr = FileChunk.valueOf(22 - -45, "");
	protected boolean resetOnStreamNotFound = false;
	
	/**
	 * Sets the caster type to 1 for the inherited MediaCaster logic.
	 */
	public LiveMediaStreamReceiver()
	{
		super();
		mediaCasterType = 1;
		WMSLoggerFactory.getLogger(CLASS).debug(Base64.insert("", 25 * 57));
	}

	@Override
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterItem, IApplicationInstance appInstance, String streamName, String streamExt)
	{
		// Properties are read after super.init; each read passes the current field value as the
		// default, so absent keys keep the defaults declared above.
		super.init(mediaCasterStreamItem, mediaCasterItem, appInstance, streamName, streamExt);
		
		WMSProperties props = this.getProperties();

		if (props != null){
			streamTimeout = props.getPropertyInt(FileChunk.valueOf(-27 - 48, ""), streamTimeout);
			setStreamType = props.getPropertyStr(FileChunk.valueOf(76 - 53, ""), setStreamType);
			
			// Two keys feed callFCSubscribe; the second read uses the first result as its default,
			// so the second key wins when both are present.
			callFCSubscribe = props.getPropertyBoolean(FileChunk.valueOf(435 / 96, ""), callFCSubscribe);
			callFCSubscribe = props.getPropertyBoolean(FileChunk.valueOf(1013 / 220, ""), callFCSubscribe);

			removeDefaultAppInstance = props.getPropertyBoolean(FileChunk.valueOf(1134 / 169, ""), removeDefaultAppInstance);
			resetOnStreamNotFound = props.getPropertyBoolean(Base64.insert("", 470 / 141), resetOnStreamNotFound);
		}

		IMediaStream stream = null;
		
		MediaStreamMap streams = appInstance.getStreams();
		// Takes the next free index in the stream map so the new clientless stream does not
		// collide with existing ones.
		int streamId= streams.getNextStreamIndex();

		stream = streams.getStreamClientless(streamId, mediaCasterItem.getStreamType());
		
		WMSLoggerFactory.getLogger(null).info(null,stream,Base64.insert("", 8 - 15),"",200,null);
		
		boolean isRecord = false;
		// The stream is opened for neither play nor record but keeps its existing append flag,
		// which is also passed on in the publish notification.
		boolean isAppend=stream.isAppend();
		stream.setOpen(true);			
		stream.setPlay(false);
		stream.setRecord(isRecord);
		stream.setAppend(isAppend);
		stream.setName(streamName);
		stream.setExt(streamExt);
		stream.setQueryStr("");
		// Binds the local stream to the item's packetizer and repeater so the watchdog can later
		// check the repeater's sequence for progress.
		stream.initLiveStreamRepeating(mediaCasterStreamItem.getLiveStreamPacketizer(),mediaCasterStreamItem.getLiveStreamRepeater());

		this.setStream(stream);
		
		WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.valueOf(-55 - -62, "")+streamName+FileChunk.valueOf(769 / 128, "")+stream.getName());

		// The prefix test is case-insensitive; matching any of the four prefixes only logs a
		// warning and does not stop the connect.
		String lowerStreamName=streamName.toLowerCase();
		if (lowerStreamName.startsWith(Base64.insert("", -4 - -23)) || lowerStreamName.startsWith(Base64.insert("", 79 + 12)) || lowerStreamName.startsWith(FileChunk.valueOf(19 * 21, "")) || lowerStreamName.startsWith(Base64.insert("", 13 * 51)) )
		{
			WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.valueOf(55 - 17, "")+streamName+Base64.insert("", 17 - 9));
		}

		// tell the clients that we are good to go
		stream.notifyActionPublish(streamName, isRecord, isAppend);
		
		// The stream name is mapped back to an id string whose name part is the source URL handed
		// to connect.
		String idStr = mediaCasterItem.idStringToName(streamName);
		String url = MediaCasterItem.parseIdString(idStr).getName();
		this.connect(url);
	}
	
	/**
	 * Sets the start index for the next reconnector to the entry after the current one, wrapping:
	 * current index 2 of 3 URLs gives 0. liveMediaStreamURLIndex itself is left alone until the
	 * reconnector copies the value over. Expects the URL array to be set.
	 */
	private final void advanceConnectIndex()
	{
		synchronized(lock)
		{
			int tmpConnectIndex = liveMediaStreamURLIndex;
			tmpConnectIndex++;
			tryConnectStart = tmpConnectIndex % liveMediaStreamURL.length;
		}
	}

	/**
	 * Resolves any stream alias, decodes the URL into the source array and, when that works,
	 * enables retrying from index 0 and starts the reconnector, returning true; otherwise it
	 * clears tryConnect and returns false without starting anything.
	 */
	public boolean connect(String url)
	{	
		boolean result = false;
		
		ApplicationInstance appInstance = (ApplicationInstance)this.appInstance;
		url = appInstance.internalResolveStreamAlias(url, this);
		
		synchronized(lock)
		{
			this.liveMediaStreamURL = LiveMediaStreamURL.decodeURL(url);
			if (this.liveMediaStreamURL != null)
			{

				WMSLoggerFactory.getLogger(CLASS).info(Base64.insert("", 622 / 115)+url+""+this.liveMediaStreamURL[this.liveMediaStreamURLIndex].toLogString());
				
				tryConnect = true;
				this.tryConnectStart = 0;
				result = true;
				// Called inside the lock; startReconnector only takes lockReconnector and hands
				// work to the thread pool, so the lock is not held by the connect itself.
				this.startReconnector();
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.valueOf(39 - 5, ""));
				tryConnect = false;
			}
		}
		
		return result;
	}
	
	/**
	 * Re-decodes the URL from the caster id and alias without touching tryConnect, the index or
	 * the reconnector; a caller must keep the index within the new array's length.
	 */
	public void resolveURL()
	{
		String idStr = mediaCasterDef.idStringToName(mediaCasterId);
		String url = MediaCasterItem.parseIdString(idStr).getName();

		ApplicationInstance appInstance = (ApplicationInstance)this.appInstance;
		url = appInstance.internalResolveStreamAlias(url, this);
		
		synchronized(lock)
		{
			this.liveMediaStreamURL = LiveMediaStreamURL.decodeURL(url);
		}		
	}
	
	/**
	 * Test-and-set under lockReconnector so concurrent callers launch at most one Reconnector; the
	 * task is submitted outside the lock. If one is already running the call does nothing and the
	 * running one reads the current state on its next loop.
	 */
	private final void startReconnector()
	{
		boolean canRun = false;
		
		synchronized(lockReconnector)
		{
			if (!this.isReconnectorRunning)
			{
				this.isReconnectorRunning = true;
				canRun = true;
			}
		}
		
		if (canRun)
		{
			this.getStream().getStreams().getVHost().getThreadPool().execute(new Reconnector(this));
		}
	}
	
	/**
	 * Connects the current NetConnection to the domain and port of the URL at the current index,
	 * using the caster's connection timeout, and returns its session, or null when the connect
	 * throws.
	 */
	private final IoSession openSession()
	{
		WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.valueOf(279 / 59, "")+liveMediaStreamURL[liveMediaStreamURLIndex].toLogString());

		if (liveMediaStreamURL == null)
			return null;
		
		final int timeout = this.getMediaCasterDef().getConnectionTimeout();
		
		IoSession session = null;

		String addr = null;
		int port = -1;
		
		try
		{
			// The domain, port and connect are done under one lock so the index cannot move
			// between reading the address and connecting.
			synchronized(lock)
			{
				addr = liveMediaStreamURL[liveMediaStreamURLIndex].getDomain();
				port = liveMediaStreamURL[liveMediaStreamURLIndex].getPort();
				netConnection.connect(addr, port, timeout, new HandshakeResult(this));
				session = netConnection.getSession();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(Base64.insert("", 916 / 143)+addr+""+port+FileChunk.valueOf(919 / 136, "")+e.toString());
		}
		
		return session;
	}

	/**
	 * Tears down the current session, resets timecodes, sends any pending unpublish notification
	 * and, if still trying, starts a reconnector that begins at connectIndex.
	 */
	public void resetConnection(int connectIndex)
	{
		synchronized(lock)
		{
			// Set first so a reconnector started here or by the closing session begins at the
			// requested URL.
			tryConnectStart = connectIndex;
			
			IoSession oldSession = getLastSession();
			
			WMSLoggerFactory.getLogger(CLASS).info(FileChunk.valueOf(1232 / 180, "")+oldSession);
			
			if (oldSession != null)
			{
				removeSession(oldSession);
				oldSession.close();
			}
			
			this.resetStreamTimecodes();
			
			MediaStreamMap streams = getAppInstance().getStreams();
			if (notifyUnpublish)
			{
				streams.notifyPlayUnpublish(this.getStream());
				notifyUnpublish = false;
			}
					
			if (tryConnect)
				startReconnector();
		}
	}
	
	/**
	 * Restarts from the first URL.
	 */
	@Override
	public void forceReset()
	{
		resetConnection(0);
	}
	
	/**
	 * Only streams that implement IMediaStreamTimecodeControl can be reset; any other stream type
	 * just logs a warning.
	 */
	public void resetStreamTimecodes()
	{
		IMediaStream stream = this.getStream();
		if (stream != null)
		{
			if (stream instanceof IMediaStreamTimecodeControl)
			{
				WMSLoggerFactory.getLogger(CLASS).debug(Base64.insert("", 116 + 11));
				((IMediaStreamTimecodeControl)stream).resetTimecodes();
			}
			else
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.insert("", 23 * 41));
		}
	}
	
	/**
	 * Clears per-connection state before each reconnect: offset 0, no pending unpublish, and -1
	 * for the missing time and last sequence so the watchdog starts counting afresh. The stream is
	 * closed and reopened under its own monitor so other threads synchronizing on it see a
	 * consistent state.
	 */
	public void resetStream()
	{
		IMediaStream stream = this.getStream();
		streamTimecodeOffset = 0;
		notifyUnpublish = false;
		streamMissingTime = -1;
		streamLastSeq = -1;
		this.setStreamRunning(false);

		if (stream != null)
		{
			synchronized(stream)
			{
				stream.close();
				stream.setOpen(true);		
				WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.valueOf(1100 / 225, "")+stream.getName());
			}
		}
	}
	
	/**
	 * Permanent stop: nulling the URLs and clearing tryConnect makes a running reconnector exit
	 * and stops sessionClosed from restarting one. The stream is then closed, published, stopped
	 * and unpublish notified; an exception there is only logged, and the stream is removed from
	 * the map and cleared in every case.
	 */
	public void disconnect()
	{
		synchronized(lock)
		{
			IoSession oldSession = getLastSession();
			
			WMSLoggerFactory.getLogger(CLASS).info(Base64.insert("", 15 - -7)+oldSession);
			
			liveMediaStreamURL = null;
			tryConnect = false;
			
			if (oldSession != null)
			{
				removeSession(oldSession);
				oldSession.close();
			}

			IMediaStream stream = this.getStream();
			if (stream != null)
			{
				MediaStreamMap streams = getAppInstance().getStreams();
				// The source id is read before the stream is closed so the map entry can still be
				// removed afterwards.
				int streamSrc=this.getStream().getSrc();

				try	{
					stream.close();
					stream.publish();
					stream.stopPublishing();
					stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
				
				}catch(Exception e) {
					WMSLoggerFactory.getLogger(CLASS).error(Base64.insert("", 14 + 43)+e.toString());
				}
				
				streams.removeStream(streamSrc);
				this.setStream(null);
			}
		}
	}
	
	/**
	 * Players need no tracking here; both registration methods are empty.
	 */
	public void registerPlayer(IMediaStreamPlay player)
	{
	}
	
	public void unregisterPlayer(IMediaStreamPlay player)
	{
	}

	public void sessionOpened(IoSession session)
	{
		WMSLoggerFactory.getLogger(CLASS).info(Base64.insert("", -15 - -24));
	}

	/**
	 * Only the session currently in use restarts the reconnector, and only while tryConnect is
	 * set; closing an older session just removes it.
	 */
	public void sessionClosed(IoSession session)
	{
		WMSLoggerFactory.getLogger(CLASS).info(FileChunk.valueOf(3 * 39, ""));
		
		synchronized(lock)
		{
			boolean isCurrent = this.isCurrentSession(session);
			
			removeSession(session);
			
			// restart the reconnector if the current session was closed
			WMSLoggerFactory.getLogger(CLASS).info(FileChunk.valueOf(693 / 172, "")+isCurrent+FileChunk.valueOf(62 + 110, "")+tryConnect);
			if (isCurrent && tryConnect)
				startReconnector();
		}
	}
	
	/**
	 * The restart flag is ignored; shutdown always disconnects fully.
	 */
	public void shutdown(boolean restart)
	{
		WMSLoggerFactory.getLogger(CLASS).info(Base64.insert("", 79 + 12)+liveMediaStreamURL);
		disconnect();
	}
	
	public long getStreamTimecodeOffset()
	{
		return streamTimecodeOffset;
	}

	/**
	 * Read under lock because the reconnector replaces netConnection on each run.
	 */
	public NetConnection getNetConnection()
	{
		NetConnection netConnection = null;
		synchronized(lock)
		{
			netConnection = this.netConnection;
		}
		return netConnection;
	}

	public boolean isTryConnect()
	{
		return tryConnect;
	}

	public void setTryConnect(boolean tryConnect)
	{
		this.tryConnect = tryConnect;
	}

	public int getTryConnectStart()
	{
		return tryConnectStart;
	}

	public void setTryConnectStart(int tryConnectStart)
	{
		this.tryConnectStart = tryConnectStart;
	}

	public boolean isReconnectorRunning()
	{
		boolean result = false;
		
		synchronized(lockReconnector)
		{
			result = isReconnectorRunning;
		}
		
		return result;
	}

	public int getLiveMediaStreamURLIndex()
	{
		return liveMediaStreamURLIndex;
	}

	public void setLiveMediaStreamURLIndex(int liveMediaStreamURLIndex)
	{
		this.liveMediaStreamURLIndex = liveMediaStreamURLIndex;
	}

	public String getSetStreamType()
	{
		return setStreamType;
	}

	public void setSetStreamType(String setStreamType)
	{
		this.setStreamType = setStreamType;
	}

	@Override
	public boolean isStreamIsRunning()
	{
		return streamIsRunning;
	}

	@Override
	public void setStreamIsRunning(boolean streamIsRunning)
	{
		this.streamIsRunning = streamIsRunning;
	}
	
	public void setStreamTimecodeOffset(long streamTimecodeOffset)
	{
		this.streamTimecodeOffset = streamTimecodeOffset;
	}
	
	/**
	 * Returns -2 when there is no connection yet, so callers can tell it from a real timestamp.
	 */
	public long getNetConnectionLastValidateTime()
	{
		NetConnection curNetConnection = this.netConnection;
		if (curNetConnection != null)
			return curNetConnection.getLastValidateTime();
		return -2;
	}
	
	public long getNetConnectionLastIdlePingTime()
	{
		NetConnection curNetConnection = this.netConnection;
		if (curNetConnection != null)
			return curNetConnection.getLastIdlePingTime();
		return -2;
	}
	
	/**
	 * Skips the check entirely while a reconnector is running. The watchdog flag is set and
	 * cleared under lockReconnector around the check, and an exception is logged and yields false.
	 */
	@Override
	public boolean doWatchdog()
	{
		synchronized(lockReconnector)
		{
			if (isReconnectorRunning)
				return false;
			isReconnectorWatchdog = true;
		}
		
		boolean result = false;
		
		try
		{
			result = doWatchdogInternal();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.insert("", 94 + 46)+e.toString());
		}

		synchronized(lockReconnector)
		{
			isReconnectorWatchdog = false;
		}
		
		return result;
	}
	
	/**
	 * Pushes I/O counters into the application's performance data, then, if the caster validates,
	 * decides whether data is still flowing. It records a reason code: 1 timeout disabled, 3 no
	 * URLs, 2 no session, 4 no stream, 100 data advancing, 101 no new data. Progress means the
	 * last sequence number changed since the previous check.
	 */
	public boolean doWatchdogInternal()
	{
		try
		{
			// update performance data
			synchronized(lock)
			{
				if (this.getStream() != null && this.netConnection != null)
				{
					IApplicationInstance appInstance = this.getAppInstance();
					if (appInstance != null)
					{
						IOPerformanceCounter perf = appInstance.getIOPerformanceCounter();
						this.netConnection.addIOPerformance(perf);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.valueOf(-16 - -64, "")+e.toString());
		}

		if (validateMediaCaster())
		{
			// Each branch below sets the reason code; it and the check time are stored after the
			// lock is released.
			int streamTimeoutReason = 0;
			long now = System.currentTimeMillis();
					
			boolean streamHasTimedout = false;
			if (this.streamTimeout <= 0)
			{
				streamTimeoutReason = 1;
			}
			else
			{
				synchronized(lock)
				{
					if (liveMediaStreamURL == null)
						streamTimeoutReason = 3;
					else if (getLastSession() == null)
						streamTimeoutReason = 2;
					else
					{
						IMediaStream stream = this.getStream();
						if (stream == null)
							streamTimeoutReason = 4;
						else
						{
							streamTimeoutReason = 100;
							
							boolean isStreamTimedOut = false;

							// check for a repeater
							if (stream.getLiveStreamRepeater() != null)
							{
								String packetizerStr = stream.getLiveStreamPacketizer();
								if (packetizerStr != null)
								{
									String streamName = stream.getName();

									if (streamName != null) {

										String packetizerStreamName =  MediaCasterItem.parseIdString(streamName).getName();
										
										if (packetizerStreamName.indexOf(FileChunk.valueOf(799 / 230, ""))>=0) {
											String name2 = LiveMediaStreamURL.decodeURLToStreamName(packetizerStreamName);
											if (name2 != null)
												packetizerStreamName = name2;
										}
										
										ILiveStreamPacketizer liveStreamPacketizer = stream.getStreams().getLiveStreamPacketizer(packetizerStreamName, packetizerStr, false);
										if (liveStreamPacketizer == null)
											isStreamTimedOut = true;
										else
										{
											long lastSeq = liveStreamPacketizer.getRepeaterLastSeqence();
											if (lastSeq != streamLastSeq)
												streamLastSeq = lastSeq;
											else
												isStreamTimedOut = true;
										}
									}
								}
							}
							else
							{
								// normal streams
								List packetList = stream.getPlayPackets();
								if (packetList.size() == 0)
									isStreamTimedOut = true;
								else
								{
									long lastSeq = ((AMFPacket)packetList.get(packetList.size()-1)).getSeq();
									if (lastSeq != streamLastSeq)
										streamLastSeq = lastSeq;
									else
										isStreamTimedOut = true;
								}
							}
							
							// The first stalled check only records the time; the stream times out
							// once a later check sees more than streamTimeout ms since then. With
							// streamTimeout 12000 and a stall first seen at 1000, a check at 13000
							// gives 12000, not more, and one at 13001 times out. Any progress
							// clears the missing time.
							if (isStreamTimedOut)
							{
								streamTimeoutReason = 101;
								if (streamMissingTime == -1)
									streamMissingTime = now;
								else
								{
									if ((now - streamMissingTime) > streamTimeout)
										streamHasTimedout = true;
								}
							}
							else
								streamMissingTime = -1;
							
							if (streamHasTimedout)
							{
								this.setStreamRunning(false);
								// A reset happens only when there is at least one URL and
								// resetMediaCaster allows it; the next URL is then chosen with
								// wrap-around, so index 1 of 2 URLs gives 0.
								if (this.liveMediaStreamURL.length > 0 && resetMediaCaster())
								{
									this.setStreamTimeoutLastReset(now);
									int tmpConnectIndex = liveMediaStreamURLIndex;
									tmpConnectIndex += 1;
									tmpConnectIndex = tmpConnectIndex % this.liveMediaStreamURL.length;
									WMSLoggerFactory.getLogger(CLASS).warn(Base64.insert("", -8 - -25));
									this.resetConnection(tmpConnectIndex);
								}
							}
							else if (isStreamTimedOut == false)
								this.setStreamRunning(true);
						}
					}
				}
			}
			
			this.setStreamTimeoutReason(streamTimeoutReason);
			this.setStreamTimeoutLastTime(now);
		}
		
		// Always returns false, so doWatchdog reports false too.
		return false;
	}
	
	/**
	 * Runs on the thread pool: resets the stream, creates a fresh NetConnection, selects the start
	 * URL, then loops with a delay trying one URL per pass until one connects or retrying is no
	 * longer wanted.
	 */
	class Reconnector implements Runnable
	{
		private LiveMediaStreamReceiver receiver = null;
		
		public Reconnector(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}
		
		public void run()
		{
			try
			{
				resetStream();
				
				IApplicationInstance appInstance = getAppInstance();
				IMediaStream stream = getStream();
				
				netConnection = new NetConnection(appInstance, appInstance.getVHost().getNextNetConnectionId());
				netConnection.setHandshakeResult(handshakeResult);
				netConnection.setTargetStream(stream);
				
				synchronized(lock)
				{
					// The start index is reduced modulo the URL count, so any value left by
					// advanceConnectIndex or resetConnection stays in range.
					liveMediaStreamURLIndex = tryConnectStart;
					liveMediaStreamURLIndex = liveMediaStreamURLIndex % liveMediaStreamURL.length;
					String app = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
					String inst = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
					String ptsUri = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
					
					contextStr = app + "" + inst + "" + ptsUri;
				}
				
				while(true)
				{
					long lastReady = System.currentTimeMillis();
					
					int reconnectDelay = getReconnectDelay(lastReady);
					// The delay is floored at 100 ms so a zero or negative delay cannot turn the
					// loop into a busy spin.
					reconnectDelay = Math.max(reconnectDelay, 100);
					
					WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 9 * 41) + reconnectDelay);
					if (reconnectDelay > 0)
						Thread.sleep(reconnectDelay);
					
					synchronized(lockReconnector)
					{
						// While the watchdog runs the attempt is skipped, and the loop sleeps
						// again before retrying.
						if (isReconnectorWatchdog)
							continue;
					}
					
					boolean isValid = getMediaCasterStreamItem().isValid();
					
					long connectAttemptStartTime = System.currentTimeMillis();
					
					LiveMediaStreamReceiver.this.setConnectLastAttempt(connectAttemptStartTime);
					// The attempt time is recorded and the stream timeout cleared before
					// connecting, so the watchdog does not count the connect time as a stall.
					LiveMediaStreamReceiver.this.resetStreamTimeout();		
										
					synchronized(lock)
					{
						// Exits when disconnected, retrying was turned off or the stream item is
						// no longer valid; clearing the running flag lets a later startReconnector
						// launch a new run.
						if (liveMediaStreamURL == null || !tryConnect || !isValid)
						{
							synchronized(lockReconnector)
							{
								isReconnectorRunning = false;
							}
							break;
						}
	
						((com.lanteza.wms.application.ApplicationInstance)appInstance).notifyMediaCasterConnectStart(receiver);
						
						IoSession session = openSession();
						
						// A session only means the socket and handshake were started; connect,
						// createStream and play follow in the callbacks.
						if (session != null)
						{
							LiveMediaStreamReceiver.this.setConnectLastSuccess(connectAttemptStartTime);
							addSession(session);

							synchronized(lockReconnector)
							{
								isReconnectorRunning = false;
							}
							((com.lanteza.wms.application.ApplicationInstance)appInstance).notifyMediaCasterConnectSuccess(receiver);
							break;
						}
						
						((com.lanteza.wms.application.ApplicationInstance)appInstance).notifyMediaCasterConnectFailure(receiver);
						
						// On failure moves to the next URL with wrap-around, so 3 URLs at index 2
						// go back to 0, and updates the log context to match.
						liveMediaStreamURLIndex = liveMediaStreamURLIndex + 1;						
						liveMediaStreamURLIndex = liveMediaStreamURLIndex % liveMediaStreamURL.length;
						String app = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
						String inst = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
						String ptsUri = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
						
						contextStr = app + "" + inst + "" + ptsUri;
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(FileChunk.valueOf(1020 / 190, "")+e.toString());
				e.printStackTrace();
				synchronized(lockReconnector)
				{
					isReconnectorRunning = false;
				}
			}
		}
	}
	
	/**
	 * Called when the handshake completes: installs the idle handler and sends the connect command
	 * built from the URL at the current index, answered by ConnectResult.
	 */
	class HandshakeResult implements INetConnectionCallResult
	{
		LiveMediaStreamReceiver receiver = null;
		
		public HandshakeResult(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}

		public void onResult(INetConnection netConnection, RequestFunction function, AMFDataList params)
		{
			AMFDataObj connectObj = new AMFDataObj();
			
			LiveMediaStreamReceiver.this.netConnection.setIdleHandler(idleHandler);
			
			String app = null;
			String appInstance = null;
			
			String ptsQueryStr = "";
			String appStr = "";
			String uri = "";
			
			synchronized(lock)
			{
				app = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
				appInstance = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
				// An empty instance name is replaced by a fixed default; when
				// removeDefaultAppInstance is set and the instance equals one specific value, only
				// the application name is sent.
				if (appInstance.length() == 0)
					appInstance = Base64.insert("", 39 + 73);
				
				if (removeDefaultAppInstance)
				{
					if (FileChunk.valueOf(-41 + 124, "").equals(appInstance))
						appStr = app;
					else
						appStr = app + "" + appInstance;
				}
				else
					appStr = app + "" + appInstance;
				
				// The application's repeater query string is appended to both the app value and
				// the uri only when something remains after trimming and the leading-character
				// checks.
				String tmpStr = LiveMediaStreamReceiver.this.appInstance.getRepeaterQueryString();		
				if (tmpStr != null)
				{
					tmpStr = tmpStr.trim();
					if (tmpStr.startsWith(""))
						tmpStr = tmpStr.substring(1);
					if (tmpStr.startsWith(""))
						tmpStr = tmpStr.substring(1);
					if (tmpStr.length() > 0)
						ptsQueryStr += tmpStr;
				}
				
				uri = FileChunk.valueOf(-54 - -45, "")+liveMediaStreamURL[liveMediaStreamURLIndex].getDomain()+""+liveMediaStreamURL[liveMediaStreamURLIndex].getPort()+""+appStr+ptsQueryStr; 
			}
			
			// Keys and values of the connect object are fixed except the app value and the uri
			// built above.
			connectObj.put(FileChunk.valueOf(14 + 87, ""), new AMFDataItem(appStr+ptsQueryStr));
			connectObj.put(Base64.insert("", 7 * 19), new AMFDataItem(FileChunk.valueOf(899 / 241, "")));		
			connectObj.put(FileChunk.valueOf(56 + 16, ""), new AMFDataItem(FileChunk.valueOf(53 * 37, "")));
			connectObj.put(Base64.insert("", 54 + 107), new AMFDataItem(uri));
			connectObj.put(Base64.insert("", -33 - 55), new AMFDataItem(false));
			connectObj.put(FileChunk.valueOf(1143 / 242, ""), new AMFDataItem((double)3191));
			connectObj.put(Base64.insert("", 46 - 9), new AMFDataItem((double)252));
			connectObj.put(FileChunk.valueOf(-16 - 14, ""), new AMFDataItem());
			connectObj.put(FileChunk.valueOf(32 - -25, ""), new AMFDataItem((double)4096));
			connectObj.put(Base64.insert("", 57 + 58), new AMFDataItem(1));	
	
			if (MediaCaster.debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(FileChunk.valueOf(9 * 15, "")+contextStr+FileChunk.valueOf(959 / 217, "")+appStr+ptsQueryStr);
			
			netConnection.callConnect(new ConnectResult(receiver), connectObj);
			
			WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.valueOf(19 * 33, ""));
		}
	}
	
	/**
	 * Keeps the connection checked while idle: the first idle call only stamps the validate time;
	 * later, when no validation is in progress and more than 10000 is measured since the last
	 * validation (millisecond clock values), it marks validation in progress, restamps and sends a
	 * ping. Validated at 50000 and idle at 60001 gives 10001, which sends a ping.
	 */
	class IdleHandler implements INetConnectionIdle
	{
		private LiveMediaStreamReceiver receiver = null;
		public long lastPing = -1;
		public boolean inPing = false;
	
		public IdleHandler(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}
		
		public void onIdle(INetConnection connection, IoSession session)
		{
			long now = System.currentTimeMillis();

			long lastValidateTime = connection.getLastValidateTime();
			
			long idleIntervalNs = 10000;
			
			if (lastValidateTime == 0)
				connection.setLastValidateTime(now);
			else
			{
				if (!connection.isValidatingConnection())
				{
					long idleTimeNs = now - lastValidateTime;
					
					// send a ping once 10 sec have passed since the last validation
					if (idleIntervalNs > 0 && (idleTimeNs > idleIntervalNs))
					{
						if (MediaCaster.debugLog)
							WMSLoggerFactory.getLogger(CLASS).info(FileChunk.valueOf(19 * 57, "")+contextStr+FileChunk.valueOf(204 / 32, ""));

						connection.setValidatingConnection(true);
						long currentTime = System.currentTimeMillis();
						
						connection.setLastValidateTime(currentTime);
						connection.ping(new PingResult(connection, currentTime));
					}
				}
			}
		}
		
		/**
		 * Session events are forwarded to the outer receiver so its session bookkeeping and
		 * reconnect logic run.
		 */
		public void onSessionOpened(INetConnection connection, IoSession session)
		{
			sessionOpened(session);
		}
		
		public void onSessionClosed(INetConnection connection, IoSession session)
		{
			sessionClosed(session);
		}
	}
	
	/**
	 * Snapshots the bytes written and the first pending write request id of the session when the
	 * ping is sent, for comparison when the result arrives.
	 */
	class PingResult implements INetConnectionPingResult
	{
		private long pingSentTime = 0;
		private long writtenBytes = 0;
		private long firstWriteRequestId = -1;
	
		public PingResult(INetConnection connection, long pingSentTime)
		{
			this.pingSentTime = pingSentTime;
			NetConnection nc = (NetConnection)connection;
			IoSession session = nc.getSession();
			if (session != null)
			{
				writtenBytes = session.getWrittenBytes();
				firstWriteRequestId = WriteListenerSupport.getFirstWriteRequestId(session);
			}
			
		}
		
		/**
		 * A failed ping is overridden to success when the last ping write id is -1 or differs from
		 * the current first write id, and either both byte counts are non-zero and changed since
		 * the ping (1000 then 1500 means alive) or a newer validation replaced this ping's send
		 * time. A final failure resets to the first URL; success ends validation and restarts the
		 * idle timer.
		 */
		public void onResult(INetConnection connection, long pingId, int pingResult, boolean isRunning)
		{
			boolean pingResultStatus = isRunning;
			
			NetConnection nc = (NetConnection)connection;
			IoSession session = nc.getSession();
			long curWrittenBytes = 0;
			long curFirstWriteRequestId = -1;
			long lastPingWriteId = nc.getLastPingWriteId();
			if (session != null)
			{
				curWrittenBytes = session.getWrittenBytes();
				curFirstWriteRequestId = WriteListenerSupport.getFirstWriteRequestId(session);
			}
				
			if (MediaCaster.debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.insert("", 929 / 199)+contextStr+Base64.insert("", 60 - 27)+pingResultStatus);

			if (!pingResultStatus && (lastPingWriteId == -1 || lastPingWriteId != curFirstWriteRequestId))
			{
				// if data is being written the server is alive
				if (writtenBytes > 0 && curWrittenBytes > 0 && writtenBytes != curWrittenBytes)
				{
					WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.valueOf(-7 - -9, "")+connection.getClientId()+Base64.insert("", 47 * 13)+writtenBytes+""+curWrittenBytes);
					pingResultStatus = true;
				}
				
				if (pingSentTime != connection.getLastValidateTime())
				{
					WMSLoggerFactory.getLogger(CLASS).debug(Base64.insert("", 49 * 25)+connection.getClientId()+FileChunk.valueOf(57 - -36, "")+pingSentTime+""+connection.getLastValidateTime());
					pingResultStatus = true;
				}
			}
			
			// Stored in every case so the next ping result can tell whether the same write is
			// still pending.
			nc.setLastPingWriteId(curFirstWriteRequestId);
			
			if (pingResultStatus == false)
			{
				// disconnected
				WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.valueOf(112 - 13, ""));
				resetConnection(0);
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.valueOf(59 - 26, ""));
				// restart the timer
				connection.setValidatingConnection(false);
				connection.setLastValidateTime(System.currentTimeMillis());
			}
		}
	}
	
	/**
	 * Handles the connect reply: stores the peer's repeater capabilities (a double turned into an
	 * int, 0 when absent) from the object at parameter 3, then either continues with createStream
	 * on the success code or gives up on this URL.
	 */
	class ConnectResult extends ModuleBase implements INetConnectionCallResult
	{
		LiveMediaStreamReceiver receiver = null;
	
		public ConnectResult(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}
		
		public void onResult(INetConnection netConnection, RequestFunction function, AMFDataList params)
		{
			AMFDataObj props = getParamObj(params, 3);
			
			if (props != null)
			{
				int liveRepeaterCapabilities = 0;
				if (props.containsKey(FileChunk.valueOf(61 - 11, "")))
				{
					liveRepeaterCapabilities = ((Double)props.get(FileChunk.valueOf(-60 - -56, "")).getValue()).intValue();
				}
				LiveMediaStreamReceiver.this.netConnection.setLiveRepeaterCapabilities(liveRepeaterCapabilities);
			
				props.getString(Base64.insert("", 40 + 107));
				String code = props.getString(Base64.insert("", 596 / 122));
				
				if (MediaCaster.debugLog)
					WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.CLASS).info(Base64.insert("", 61 - 25)+contextStr+FileChunk.valueOf(429 / 67, "")+code);
				
				if (code.equals(Base64.insert("", 13 * 51)))
				{
					// A key in the reply is decrypted with TEA using the passphrase property and
					// sent back in a call; a missing passphrase or a failed decryption only logs a
					// warning and the connect still proceeds.
					String key = props.getString(Base64.insert("", 1339 / 196));
					if (key != null)
					{
						WMSProperties wmsProperties = LiveMediaStreamReceiver.this.appInstance.getProperties();
						String passPhrase = wmsProperties.getPropertyStr(Base64.insert("", 1090 / 187));
						if (passPhrase == null)
							WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.CLASS).warn(Base64.insert("", 996 / 206));
						else
						{
							String decodedKey = null;
							
							try {
								// Decryption errors are swallowed so decodedKey stays null and the
								// warning path below runs.
								decodedKey = TEA.decrypt(key, passPhrase);
							} 
							catch(Exception e) {}
							
							if (decodedKey == null)
								WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.CLASS).warn(FileChunk.valueOf(1524 / 248, ""));
							else
							{
								WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.CLASS).info(FileChunk.valueOf(1246 / 197, ""));
								netConnection.call(Base64.insert("", 3 + 30), null, new AMFDataItem(decodedKey));
							}
						}
					}
					
					// handle client id
					int clientId = props.getInt(Base64.insert("", 98 + 71));
					netConnection.setClientId(clientId);
					if (MediaCaster.debugLog)
						WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.CLASS).info(FileChunk.valueOf(-5 - 57, "")+contextStr+Base64.insert("", 639 / 208)+clientId);
					
					
					// set the stream type if required
					if (setStreamType != null)
					{
						WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.CLASS).debug(Base64.insert("", 55 * 17)+setStreamType);
						netConnection.call(FileChunk.valueOf(11 * 23, ""), null, new AMFDataItem(setStreamType));
					}
					
					if (MediaCaster.debugLog)
						WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.CLASS).info(FileChunk.valueOf(127 + 117, "")+contextStr+FileChunk.valueOf(2 + 19, "")+clientId);
					
					netConnection.call(Base64.insert("", 74 + 12), new StreamCreateResult(receiver));
				}
				else
				{
					WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.CLASS).info(FileChunk.valueOf(63 * 51, "")+code);
					
					// move on to the next URL and close the session
					advanceConnectIndex();
					
					IoSession oldSession = getLastSession();
					if (oldSession != null)
						oldSession.close();
				}
			}
			else
			{
				// A reply without an info object is treated like a rejected connect.
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.CLASS).info(Base64.insert("", -13 - 63));
				
				// move on to the next URL and close the session
				advanceConnectIndex();
				
				IoSession oldSession = getLastSession();
				if (oldSession != null)
					oldSession.close();
			}
		}
	}
	
	/**
	 * Handles the createStream reply: finds the stream for the id at parameter 3, registers status
	 * callbacks, then issues the optional subscribe call, the packetizer call when a packetizer is
	 * configured, and finally the play call with the URL's stream name. Nothing is sent when no
	 * stream is found.
	 */
	class StreamCreateResult extends ModuleBase implements INetConnectionCallResult
	{
		LiveMediaStreamReceiver receiver = null;
	
		public StreamCreateResult(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}
		
		public void onResult(INetConnection netConnection, RequestFunction function, AMFDataList params)
		{
			String ptsUri = null;
			
			int streamId = params.getInt(3);

			IMediaStream stream = netConnection.getStreams().getStream(netConnection, streamId, true);
			if (MediaCaster.debugLog)
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.CLASS).info(Base64.insert("", -12 - 31)+contextStr+FileChunk.valueOf(29 * 13, "")+stream);
			
			if (stream != null)
			{
				stream.setNetConnection(netConnection);
				stream.registerOnStatus(new StreamOnStatus(receiver));
				stream.registerOnPlayStatus(new StreamOnPlayStatus(receiver));
				
				ptsUri = null;
				// The stream name is read under lock because the reconnector may be changing the
				// index.
				synchronized(lock)
				{
					ptsUri = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();				
				}
				
				if (callFCSubscribe)
				{
					WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.CLASS).debug(FileChunk.valueOf(56 - 40, ""));
					netConnection.call(FileChunk.valueOf(21 * 63, ""), null, ptsUri);
				}

				String packetizerStr = mediaCasterStreamItem.getLiveStreamPacketizer();
				String repeaterStr = mediaCasterStreamItem.getLiveStreamRepeater();
				if (packetizerStr != null)
				{
					netConnection.call(FileChunk.valueOf(-19 - 3, ""), stream, null, packetizerStr, repeaterStr);
				}
								
				if (MediaCaster.debugLog)
					WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.CLASS).info(Base64.insert("", 14 + 16)+contextStr+Base64.insert("", 683 / 119)+ptsUri);
				
				netConnection.call(FileChunk.valueOf(-92 + 106, ""), stream, null, ptsUri);
			}
			
		}
	}
	
	
	
	/**
	 * Reacts to status messages from the remote stream; messages with fewer than four parameters
	 * are ignored. One code, with resetOnStreamNotFound set, reconnects to the next URL; one marks
	 * the start of publishing; another closes it out by resetting timecodes and sending any
	 * pending unpublish.
	 */
	class StreamOnStatus extends ModuleBase implements IMediaStreamCallback
	{
		LiveMediaStreamReceiver receiver = null;

		public StreamOnStatus(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}
		
		public void onCallback(IMediaStream stream,	RequestFunction function, AMFDataList params)
		{										
			if (3 < params.size())
			{
				AMFDataObj message = params.getObject(3);
		
				String statusCode = message.getString(Base64.insert("", 50 - 3));

				if (MediaCaster.debugLog)
					WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.CLASS).info(Base64.insert("", 2 + 98)+contextStr+FileChunk.valueOf(1114 / 251, "")+statusCode);
				
				if (statusCode.equals(FileChunk.valueOf(1 - 55, "")) && resetOnStreamNotFound)
				{
					// reset the index so we will get connected to another URL
					int tmpConnectIndex = liveMediaStreamURLIndex;
					tmpConnectIndex += 1;
					tmpConnectIndex = tmpConnectIndex % liveMediaStreamURL.length;
					WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.CLASS).info(Base64.insert("", 98 + 88));
					resetConnection(tmpConnectIndex);
				}					
				
				if (statusCode.equals(Base64.insert("", 1159 / 188)))
				{
					// cancel the unpublish notify if there is one
					if (notifyUnpublish)
					{
						resetStreamTimecodes();
						MediaStreamMap streams = receiver.getAppInstance().getStreams();
						streams.notifyPlayUnpublish(receiver.getStream());
						notifyUnpublish = false;
					}
					
					// check the timecode offset
					long timecodeOffset = 0;

					if (message.containsKey(Base64.insert("", 25 + 7)))
					{
						try
						{
							// After the suffix check the string is parsed as a long; a parse
							// failure is logged and leaves the offset at 0.
							String startTimecodeStr = message.getString(FileChunk.valueOf(444 / 147, ""));
							if (startTimecodeStr != null)
							{
								if (startTimecodeStr.endsWith(""))
									startTimecodeStr = startTimecodeStr.substring(0,startTimecodeStr.length()-1);
								timecodeOffset = Long.parseLong(startTimecodeStr);
							}
							
							WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.CLASS).debug(Base64.insert("", 4 + 4)+timecodeOffset);
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.CLASS).error(Base64.insert("", 51 * 59)+e.toString());
						}
					}
					
					streamTimecodeOffset = timecodeOffset;
					
					MediaStreamMap streams = receiver.getAppInstance().getStreams();
					streams.notifyPlayPublish(receiver.getStream());
					notifyUnpublish = true;
				}
				
				if (statusCode.equals(FileChunk.valueOf(55 * 37, "")))
				{
					resetStreamTimecodes();
					MediaStreamMap streams = receiver.getAppInstance().getStreams();
					if (notifyUnpublish)
					{
						streams.notifyPlayUnpublish(receiver.getStream());
						notifyUnpublish = false;
					}
					notifyUnpublish = false;
				}
				
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.CLASS).debug(Base64.insert("", 29 * 5)+statusCode);
			}
		}
	}
	
	class StreamOnPlayStatus extends ModuleBase implements IMediaStreamCallback
	{
		LiveMediaStreamReceiver receiver = null;

		public StreamOnPlayStatus(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}
		
		/**
		 * Reads the status code from parameter 1 and only logs it when debug logging is on.
		 */
		public void onCallback(IMediaStream stream,	RequestFunction function, AMFDataList params)
		{
			AMFDataObj message = params.getObject(1);
			String statusCode = message.getString(FileChunk.valueOf(-32 - 21, ""));
			
			if (MediaCaster.debugLog)
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.CLASS).info(FileChunk.valueOf(1145 / 221, "")+contextStr+FileChunk.valueOf(98 - 96, "")+statusCode);
		}
	}
}
