/*
 * Pulls a live RTP stream into an application instance and keeps it connected. `init` reads the
 * transport mode, stream timeout and provider class from properties, loads the provider
 * reflectively, then calls `connect`. `connect` schedules a `Reconnector` on the vhost thread
 * pool. The `Reconnector` sleeps, asks the provider for session description data and opens an RTP
 * session, looping until a session opens or connecting is no longer wanted. The watchdog tracks
 * whether the stream's last packet sequence keeps changing; once it has not changed for longer
 * than `streamTimeout` ms, it closes the session and schedules a new `Reconnector`. `lock` guards
 * the session and connect state, while `stateLock` guards the two flags that keep the watchdog and
 * the `Reconnector` from working at the same time.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.util.Iterator;
import java.util.List;

import org.apache.mina.common.IoSession;

public class RTPMediaCaster extends MediaCaster
{
	/**
	 * Transport mode values; `rtpRequestTransportMode` starts at the UDP value and `init` replaces
	 * it with the application instance's setting.
	 */
	public static final int RTSPTRANSPORTMODE_UNKNOWN = 0;
	public static final int RTSPTRANSPORTMODE_INTERLEAVE = 1;
	public static final int RTSPTRANSPORTMODE_UDP = 2;
	public static final int RTSPTRANSPORTMODE_TUNNEL = 3;

	// set while a Reconnector is scheduled or running; the watchdog is skipped meanwhile
	private boolean reconnectScheduled = false;
	/**
	 * True only while `doWatchdog` runs `doWatchdogInternal`; a `Reconnector` that wakes during
	 * that pass sleeps again instead of trying to connect.
	 */
	private boolean watchdogActive = false;
	/**
	 * Kept apart from `lock` so the flags can be tested and set without waiting on `lock`, which
	 * is held for a whole session open or close.
	 */
	private Object stateLock = new Object();

	// stream name
	private String streamName = null;
	
	// set when the mediacaster is started, and flipped when it is stopped
	private boolean connectRequested = false;
	
	/**
	 * The currently open session; a non-null value after `openRTPSession` is how the `Reconnector`
	 * tells that a connect succeeded.
	 */
	private RTPSession rtpSession = null;
	
	// provider tasked with providing valid SessionDescription for MediaCaster connection 
	private IRTPSessionDescriptionDataProvider dataProvider = null;
	/**
	 * Handed to the provider on every `getSessionDescriptionData` call so the provider can report
	 * a disconnect back to this caster.
	 */
	private IRTPSessionDescriptionSessionHandler sessionHandler = new RTPSessionDescriptionSessionHandler();
	
	// reflexively loaded dataProviderClass
	private String providerClassName = Base64.insert("", 120 + 88);
	
	/**
	 * Cleared after a failed port check so retries do not log the same warnings again; set back to
	 * true after a successful connect.
	 */
	private boolean logPortWarnings = true;
	
	/**
	 * Incremented under `lock` by each `Reconnector` run and used only to number its start and end
	 * log lines.
	 */
	private int reconnectCount = 0;

	private int rtpRequestTransportMode = RTSPTRANSPORTMODE_UDP;

	
	/**
	 * Sets the caster type to 3 and logs this instance's hash code.
	 */
	public RTPMediaCaster()
	{
		super();
		mediaCasterType = 3;
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.valueOf(35 * 21, "") + hashCode() + "");
	}
	
	/**
	 * `super.init` must run first so that `getProperties` and the app instance are available;
	 * `streamName` and the provider are set before `connect` because the `Reconnector` it
	 * schedules reads both.
	 */
	@Override
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterItem, IApplicationInstance appInstance, String streamName, String uniqueStreamId)
	{
		super.init(mediaCasterStreamItem, mediaCasterItem, appInstance, streamName, uniqueStreamId);
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.insert("", 1276 / 237) + hashCode() + "");

		rtpRequestTransportMode = appInstance.getMediacasterRTPRTSPRTPTransportMode();
		
		streamTimeout = getProperties().getPropertyInt(Base64.insert("", 45 + 51), streamTimeout);
		providerClassName = getProperties().getPropertyStr(FileChunk.valueOf(23 - -23, ""), providerClassName);
		
		loadDataProvider();
		this.streamName = streamName;
		this.connect();
	}
	
	/**
	 * Any failure to find, instantiate or cast the class is only logged and leaves `dataProvider`
	 * null, in which case `getStreamInfo` returns null.
	 */
	private final void loadDataProvider()
	{
		try
		{
			// reflexively load provider
			Class providerClass = Class.forName(providerClassName);
			if (providerClass != null)
			{
				synchronized(lock)
				{
					dataProvider = (IRTPSessionDescriptionDataProvider) providerClass.newInstance();
					dataProvider.init(this);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).error(FileChunk.valueOf(298 / 78, "") + providerClassName + Base64.insert("", -62 - -4) + e.toString());
		}
	}
	
    /**
     * `attempt` counts tries within one `Reconnector` run, starting at 0, so the provider can vary
     * its answer per retry.
     */
    public RTPSessionDescriptionData getStreamInfo(String streamName, int attempt)
    {
    	if (dataProvider != null)
    	{
   			return dataProvider.getSessionDescriptionData(getAppInstance(), streamName, attempt, sessionHandler, this);
   		}
    	return null;
    }

    public void onSessionStart(RTPSession rtpSession)
    {
    	if (dataProvider != null)
    	{
    		dataProvider.sessionStart(rtpSession);
    	}    	
    }

	/**
	 * Replaces any open session with one built from the SDP text. It creates the `RTPStream`,
	 * checks and reserves UDP ports unless the ports were negotiated, registers the session, then
	 * announces, creates and records the stream. `this.rtpSession` is set only if a stream exists
	 * at the end, so a caller detects success by checking that field.
	 */
	public void openRTPSession(RTPSessionDescriptionData sessionDescriptionData)
	{
		synchronized(lock)
		{
			if (rtpSession != null)
			{
				closeRTPSession();
			}

			String sdpData = sessionDescriptionData.getSessionDescriptionData();
			IApplicationInstance appInstance = getAppInstance();
			RTPContext rtpContext = appInstance.getVHost().getRTPContext();
			RTPSessions rtpSessions = rtpContext.getSessions();
			String sessionId = rtpSessions.getNextSessionId();
	
			// Parts are joined with empty separators, e.g. app "live", instance "_definst_" and
			// stream "cam1" give "live_definst_cam1".
			String sessionName = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;
	
			RTPStream rtpStream = RTPUtils.decodeStreamInfo(appInstance, rtpContext, sessionName, sdpData);
			// Negotiated ports mark the stream as an RTSP pull and skip the local UDP port checks
			// below.
			rtpStream.setRTSPPull(sessionDescriptionData.isPortsNegotiated());
			
			// validate the UDP ports are correctly configured
			if (!sessionDescriptionData.isPortsNegotiated())
			{
				// Every track is checked before deciding, so each bad port gets its own warning,
				// and a single invalid port rejects the whole session.
				boolean validatePorts = true;
				List rtpTrackNames = rtpStream.getTrackNames();
				Iterator<String> rtpTrackIterator = rtpTrackNames.iterator();
				while(rtpTrackIterator.hasNext())
				{
					String rtpTrackName = rtpTrackIterator.next();
		
					RTPTrack rtpTrack = rtpStream.getTrack(rtpTrackName);
					if (rtpTrack == null)
						continue;
					
					int rtpInPortNum = rtpTrack.getRTPInPortNum();
					int rtcpInPortNum = rtpTrack.getRTCPInPortNum();
					boolean isRTPInValid = true;
					boolean isRTCPInValid = true;
		
					// A port number of 0 or less is not checked and counts as valid; the RTCP port
					// is checked only for tracks that use RTCP.
					if (rtpInPortNum > 0)
						isRTPInValid = appInstance.isRTPIncomingDatagramPortValid(rtpInPortNum);
					
					if (rtpTrack.isRTCP() && rtcpInPortNum > 0)
						isRTCPInValid = appInstance.isRTPIncomingDatagramPortValid(rtcpInPortNum);
		
					if (!isRTPInValid) 
					{
						if (logPortWarnings)
						{
							WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(FileChunk.valueOf(226 / 44, "") + sessionName + FileChunk.valueOf(63 * 9, "") + rtpInPortNum);
						}
						validatePorts = false;
					}
					if (!isRTCPInValid)
					{
						if (logPortWarnings)
						{
							WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(Base64.insert("", 33 * 35) + sessionName + Base64.insert("", 57 - -60) + rtcpInPortNum);
						}
						validatePorts = false;
					}
				}
		
				if (!validatePorts)
				{
					logPortWarnings = false;
					// The session id is dropped and `this.rtpSession` stays null (it was closed
					// above), so the `Reconnector` counts this as a failure and retries.
					rtpSessions.removeSession(sessionId);
					return;
				}
				
				// reserve the UDP ports for this session
				Iterator rtpTrackIter2 = rtpTrackNames.iterator();
				while(rtpTrackIter2.hasNext())
				{
					String rtpTrackName = (String) rtpTrackIter2.next();
					
					RTPTrack rtpTrack = rtpStream.getTrack(rtpTrackName);
					if (rtpTrack == null)
						continue;
					
					int rtpInPortNum = rtpTrack.getRTPInPortNum();
					// Only tracks with a positive RTP port reserve a pair, keyed by the RTP port
					// number.
					if (rtpInPortNum > 0)
						rtpContext.acquireUDPPortPair(rtpInPortNum);
				}
			}
			
			// This local variable shadows the field; the field is assigned only once the stream is
			// confirmed to exist.
			RTPSession rtpSession = new RTPSession(sessionId);
			rtpSessions.addSession(rtpSession);
			
			rtpStream.setMode(2);
			rtpSession.addRTSPStream(rtpStream);

			rtpSession.setAppInstance(appInstance);
			rtpStream.setAppName(appInstance.getApplication().getName());
			rtpStream.setAppInstanceName(appInstance.getName());

			// strip the file extension from the stream name
			String[] seedStreamNameArr = ModuleUtils.decodeStreamExtension(streamName, mediaCasterStreamItem.getStreamExt());
			// Index 0 holds the name without its extension and index 1 holds the extension.
			String seedStreamName = seedStreamNameArr[0];
			String streamExt = seedStreamNameArr[1];
			
			rtpStream.setStreamName(seedStreamName);
			rtpStream.setStreamNameLogging(seedStreamName);
			rtpStream.setStreamExt(streamExt);
			rtpStream.setStreamType(mediaCasterDef.getStreamType());
			rtpStream.setCheckSSRC(false);
			rtpStream.setCheckIpAddr(true);
			
			rtpSessions.notifySessionCreate(appInstance, rtpSession);
			
			RTPRequestStatus rtpRequest = new RTPRequestStatus();

			// announce the stream
			rtpStream.announce(rtpRequest);
			
			// create the stream, if it isn't already created
			if (!rtpStream.streamExists())
			{
				rtpStream.createStream(rtpRequest);
			}
				
			// Creation may still leave no stream; in that case the field stays null and the
			// registered session is removed below.
			if (rtpStream.streamExists())
			{
				setStream(rtpStream.getStream());

				// setup the tracks
				List rtpTrackNames = rtpStream.getTrackNames();
				Iterator<String> rtpTrackIter3 = rtpTrackNames.iterator();
				while(rtpTrackIter3.hasNext())
				{
					String rtpTrackName = rtpTrackIter3.next();
					
					RTPTrack rtpTrack = rtpStream.getTrack(rtpTrackName);
					if (rtpTrack == null)
						continue;
					
					rtpTrack.setup(rtpRequest, null);
					rtpTrack.play(rtpRequest, false);
				}
				
				// start recording the stream
				rtpStream.record(rtpRequest);
				
				rtpStream.getMetadataPacket();
				
				this.rtpSession = rtpSession;
				onSessionStart(rtpSession);
			}

			// Undoes the `addSession` above whenever no stream came up, so failed attempts do not
			// leave sessions registered.
			if (this.rtpSession == null)
				rtpSessions.removeSession(sessionId);
		}
	}
	
	/**
	 * Tells the provider of the stop, shuts the session down in the RTP context and drops the live
	 * stream packetizer. Resetting `streamMissingTime` and `streamLastSeq` to -1 makes the
	 * watchdog start fresh timing for the next session.
	 */
	public void closeRTPSession()
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.insert("", 3 * 5) + hashCode() + "" + this.appInstance.getContextStr() + "" + streamName + "");

		synchronized(lock)
		{
			if (dataProvider != null)
				dataProvider.sessionStop(rtpSession);
			
			if (rtpSession != null)
			{
				IApplicationInstance appInstance = getAppInstance();
				RTPContext rtpContext = appInstance.getVHost().getRTPContext();
				rtpContext.shutdownRTPSession(rtpSession);
				
				IMediaStream stream = getStream();
				if (stream != null)
				{
					appInstance.getStreams().removeLiveStreamPacketizer(stream.getName());
				}
				setStream(null);
			}
			rtpSession = null;
	
			streamMissingTime = -1;
			streamLastSeq = -1;
		}
	}
	
	/**
	 * Returns true immediately; the actual connecting happens later on a pool thread.
	 */
	public boolean connect()
	{
		synchronized(lock)
		{
			connectRequested = true;
			scheduleReconnect();
		}
		
		return true;
	}


	/**
	 * The test-and-set under `stateLock` allows at most one `Reconnector` to be queued or running
	 * at a time; the pool call is made after the lock is released.
	 */
	private final void scheduleReconnect()
	{
		boolean doReconnect = false;
		synchronized(stateLock)
		{
			if (!reconnectScheduled)
			{
				reconnectScheduled = true;
				doReconnect = true;
			}
		}
		
		if (doReconnect)
			getAppInstance().getVHost().getThreadPool().execute(new Reconnector(this));
	}
	
	public void registerPlayer(IMediaStreamPlay player)
	{
		// stub
	}
	
	public void unregisterPlayer(IMediaStreamPlay player)
	{
		// stub
	}

	/**
	 * Runs on the vhost thread pool and loops until a session opens, a stop condition holds or an
	 * exception ends it; every exit clears `reconnectScheduled`.
	 */
	class Reconnector implements Runnable
	{
		private RTPMediaCaster mediaCaster = null;
		public Reconnector(RTPMediaCaster mediaCaster)
		{
			this.mediaCaster = mediaCaster;
		}
		
		public void run()
		{
			int delay = 0;
			
			int reconnectAttempt = 0;
			synchronized(lock)
			{
				reconnectCount++;
				reconnectAttempt = reconnectCount;
			}
			
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.valueOf(866 / 153, "") + mediaCaster.hashCode() + "" + appInstance.getContextStr() + "" + streamName + FileChunk.valueOf(27 - 15, "") + reconnectAttempt);
			
			try
			{
				int attempt = 0;
				// Timecodes are reset and the stream is marked not running once per run, before
				// the first attempt.
				resetStreamTimecodes();
				setStreamRunning(false);
									
				while (true)
				{
					long time = System.currentTimeMillis();
					delay = getReconnectDelay(time);
					// Keeps at least 100 ms between attempts so the loop never spins, e.g. a delay
					// of 0 becomes 100.
					delay = Math.max(delay, 100);
					WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 692 / 99) + delay);
					if (delay > 0)
						Thread.sleep(delay);
					
					// wait while the watchdog is running
					synchronized(stateLock)
					{
						// `continue` goes back to the sleep. The watchdog returns early while
						// `reconnectScheduled` is set, so this only waits out a watchdog pass that
						// was already in progress.
						if (watchdogActive)
							continue;
					}
				
					MediaCasterStreamItem mediaCasterStreamItem = getMediaCasterStreamItem();
					boolean isCasterEnabled = mediaCasterStreamItem.isValid();
	
					long nowTime = System.currentTimeMillis();
					setConnectLastAttempt(nowTime);
					resetStreamTimeout();

					synchronized(lock)
					{
						// check for stop conditions
						if (mediaCaster == null || !connectRequested || !isCasterEnabled)
						{
							synchronized(stateLock)
							{
								// Clearing the flag before leaving lets a later `connect` or
								// `forceReset` schedule a new run.
								reconnectScheduled = false;
							}
							break;
						}
					
						// open the new source
						((ApplicationInstance) appInstance).notifyMediaCasterConnectStart(mediaCaster);
						// `attempt` rises by one on each pass, whether or not the data was valid.
						RTPSessionDescriptionData sessionDescriptionData = getStreamInfo(streamName, attempt);
						boolean isStreamInfoValid = sessionDescriptionData.isValid();
						if (isStreamInfoValid)
						{
							openRTPSession(sessionDescriptionData);
						}
						attempt++;
					
						// check whether a session was opened
						if (rtpSession != null)
						{
							setConnectLastSuccess(nowTime);
							// disable the reconnector
							synchronized(stateLock)
							{
								// Clearing the flag lets the watchdog resume checking the stream.
								reconnectScheduled = false;
							}
							((ApplicationInstance) appInstance).notifyMediaCasterConnectSuccess(mediaCaster);
							logPortWarnings = true;
							break;
						}
						else
						{
							// we didn't connect, so retry on the next loop
							((ApplicationInstance) appInstance).notifyMediaCasterConnectFailure(mediaCaster);						
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPMediaCaster.class).error(FileChunk.valueOf(666 / 109, "") + e.toString());
				e.printStackTrace();
				// An exception ends this run without scheduling another; clearing the flag lets
				// the next `connect` or `forceReset` start one.
				synchronized(stateLock)
				{
					reconnectScheduled = false;
				}
			}
		
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.insert("", 3 * 21) + mediaCaster.hashCode() + "" + appInstance.getContextStr() + "" + streamName + Base64.insert("", 27 + 122) + reconnectAttempt);
		}
	}
	

	public void sessionOpened(IoSession session)
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.valueOf(103 + 63, ""));
	}

	public void sessionClosed(IoSession session)
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.insert("", 55 * 47));
	}
	
	/**
	 * The provider calls `onDisconnect` when its source drops; this reconnects only while a
	 * connection is still requested, so it does nothing after `disconnect`.
	 */
	class RTPSessionDescriptionSessionHandler implements IRTPSessionDescriptionSessionHandler
	{
		public void onDisconnect()
		{
			synchronized(lock)
			{
		   		if (connectRequested)
	    				forceReset();
			}
		}	
	}
	
	/**
	 * `connectRequested` is cleared before closing, so a running `Reconnector` stops at its next
	 * stop check and `onDisconnect` no longer reconnects.
	 */
	public void disconnect()
	{
		synchronized(lock)
		{
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.insert("", 731 / 131) + hashCode() + "" + appInstance.getContextStr() + "" + streamName + "");
			connectRequested = false;
			closeRTPSession();
		}
	}
	
	@Override
	public void forceReset()
	{
		// `scheduleReconnect` does nothing if a `Reconnector` is already pending, so repeated
		// resets close the session but start only one reconnect.
		synchronized(lock)
		{
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.valueOf(35 + 45, "") + hashCode() + "" + appInstance.getContextStr() + "" + streamName + Base64.insert("", 165 / 37));
			closeRTPSession();
			
			scheduleReconnect();
		}
	}
	
	/**
	 * Timecodes are reset only on streams that support timecode control; any other stream type
	 * just logs a warning.
	 */
	public void resetStreamTimecodes()
	{
		IMediaStream stream = getStream();
		if (stream != null)
		{
			if (stream instanceof IMediaStreamTimecodeControl)
			{
				WMSLoggerFactory.getLogger(RTPMediaCaster.class).debug(Base64.insert("", 39 * 3));
				((IMediaStreamTimecodeControl)stream).resetTimecodes();
			}
			else
				WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(Base64.insert("", 10 - 20));
		}
	}

	/**
	 * Stops the caster by delegating to `disconnect`.
	 */
	public void shutdown(boolean clean)
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.valueOf(9 + 79, "") + hashCode() + "" + appInstance.getContextStr() + "" + streamName + FileChunk.valueOf(7 - 61, "") + streamName);
		disconnect();
	}
	
	/**
	 * Returns false without checking while a reconnect is scheduled, and marks `watchdogActive`
	 * for the length of the check; exceptions are logged and leave the result false.
	 */
	@Override
	public boolean doWatchdog()
	{
		boolean result = false;
		synchronized(stateLock)
		{
			if (reconnectScheduled)
				return result;
			watchdogActive = true;
		}
		
		try
		{
			result = doWatchdogInternal();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCaster.class).error(FileChunk.valueOf(-59 - 17, "") + e.toString());
		}
		
		synchronized(stateLock)
		{
			watchdogActive = false;
		}
	
		return result;
	}	
	
	/**
	 * First asks the provider's `doIdle`; if it returns true, the stream checks are skipped and
	 * the timeout reason is recorded as 0. Otherwise the reason records which branch was reached:
	 * 1 when no timeout is set, 6 when there is no session, 4 when there is no stream, 100 when
	 * the stream is active and 101 when it is stuck.
	 */
	public boolean doWatchdogInternal()
	{
		boolean restartMediaCaster = false;
		
		synchronized(lock)
		{
			if (dataProvider != null)
				restartMediaCaster = dataProvider.doIdle(this);
		}
		
		boolean isEnabled = validateMediaCaster();
		
		if (isEnabled)
		{
			boolean forceReset = false;
			boolean isStuck = false;
			int timeoutReason = 0;
			long resetTime = 0;
			long nowTime = System.currentTimeMillis();
			
			
			IMediaStream stream = null;
			
			// only check the stream when the data provider's idle handling returned false
			if (!restartMediaCaster)
			{
				if (streamTimeout <= 0)
				{
					timeoutReason = 1;
				}
				else
				{
					// check if the stream is still changing
					synchronized(lock)
					{
						if (rtpSession == null)
						{
							// no session is open
							timeoutReason = 6;
						}
						else
						{
							// session is open, check that its stream exists
							stream = getStream();
							if (stream == null)
							{
								timeoutReason = 4;
							}
							else
							{
								// we have a stream, so we need to see if it's still changing
								timeoutReason = 100;
								
								List streamOutPacketList = stream.getPlayPackets();
								// The stream is stuck when it has no play packets or when its last
								// packet's sequence equals the one seen on the previous pass.
								if (streamOutPacketList.size() == 0)
								{
									// no packets
									isStuck = true;
								}
								else
								{
									// stream has packets, so get the last packet to check for if the seq has changed 
									AMFPacket lastPacket = (AMFPacket)streamOutPacketList.get(streamOutPacketList.size() - 1);
									long lastSeq = lastPacket.getSeq();
									if (lastSeq != streamLastSeq)
									{
										// stream is still active
										streamLastSeq = lastSeq;
									}
									else
									{
										// stream isn't active
										isStuck = true;
									}
								}
							
								if (isStuck)
								{
									timeoutReason = 101;
									// The first stuck pass only records the time; a reset needs
									// strictly more than `streamTimeout` elapsed, e.g. timeout
									// 12000, first stuck at 1000 and now 13500 gives 12500, which
									// forces a reset.
									if (streamMissingTime == -1)
									{
										streamMissingTime = nowTime;
									}
									else
									{
										resetTime = nowTime - streamMissingTime;
										forceReset = resetTime > streamTimeout;
									}
								}
								else
								{
									// Any sequence change clears the stuck timer.
									streamMissingTime = -1;
								}
				
								if (forceReset)
								{
									// media caster is running, but not writing
									if (resetMediaCaster())
									{
										WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.insert("", 1 - -60) + hashCode() + "" + appInstance.getContextStr() + "" + streamName + FileChunk.valueOf(-36 - 9, "") + streamTimeout + Base64.insert("", 815 / 153) + resetTime + Base64.insert("", -26 - 9) + timeoutReason);
										setStreamRunning(false);
										setStreamTimeoutLastReset(nowTime);
										forceReset();
									}
								}
								else if (!isStuck)
								{
									setStreamRunning(true);
								}
							}
						}
					}
				}
			}
			
			// Recorded on every enabled pass, including passes where the provider's idle check
			// skipped the stream checks.
			setStreamTimeoutReason(timeoutReason);
			setStreamTimeoutLastTime(nowTime);
		}

		return false;
	}

	public int getRTPRequestTransportMode()
	{
		return rtpRequestTransportMode;
	}
	
	public void setRTPRequestTransportMode(int rtpRequestTransportMode)
	{
		this.rtpRequestTransportMode = rtpRequestTransportMode;
	}

}
