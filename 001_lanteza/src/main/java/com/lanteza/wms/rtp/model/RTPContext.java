/*
 * Holds the RTP state for one virtual host: its sessions, cached streams by id, the de-packetizer
 * list, default packetizer items per codec, and RTSP tunneling sessions by id. UDP port and
 * socket-address calls pass straight to the server-wide port manager. Each packetizer lookup first
 * checks the application instance's RTP properties for a codec-specific id and falls back to the
 * defaults set in the constructor. The stream map and the tunneling map are each guarded by
 * synchronizing on the map itself, and doWatchdog periodically drops tunneling sessions that
 * closed more than ten seconds earlier.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerList;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.vhost.IVHost;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RTPContext
{
	private RTPSessions sessions = null;
	private IVHost vhost = null;
	/**
	 * Keyed by RTPStream.getStreamId(). Every access synchronizes on this map.
	 */
	private Map<String, RTPStream> streams = new HashMap<String, RTPStream>();
	private RTPDePacketizerList dePacketizerList = new RTPDePacketizerList();
	
	private UDPPortManager udpPortManager = null;
	/**
	 * The three packetizer maps are keyed by codec number and read without locking. They are the
	 * fallback when no property override is set.
	 */
	private Map<Integer,RTPPacketizerItem> audioPacketizerItems = new HashMap<Integer,RTPPacketizerItem>();
	private Map<Integer,RTPPacketizerItem> videoPacketizerItems = new HashMap<Integer,RTPPacketizerItem>();
	private Map<Integer,RTPPacketizerItem> streamPacketizerItems = new HashMap<Integer,RTPPacketizerItem>();	
	/**
	 * This map also serves as the lock handed out by getRTSPTunnelingLock.
	 */
	private Map<String, RTSPTunnelingSession> rtspTunnelingSessions = new HashMap<String, RTSPTunnelingSession>();
	

	public RTPContext(IVHost vhost)
	{
		this.vhost = vhost;
		
		this.sessions = new RTPSessions(this.vhost);	
		// The server singleton must already exist, since every port and socket-address method here
		// uses this manager.
		udpPortManager = Server.getInstance().getUDPPortManager();
		
		// The first argument matches the one each getter passes when it builds an override item: 8
		// for audio, 9 for video, 0 for stream.
		putAudioPacketizerItem(10, new RTPPacketizerItem(8, 10, Base64.insert("", -17 - 23)));
		putAudioPacketizerItem(2, new RTPPacketizerItem(8, 2, Base64.insert("", 47*41)));
		putAudioPacketizerItem(11, new RTPPacketizerItem(8, 11,FileChunk.valueOf(89 - 43, "")));

		putVideoPacketizerItem(7, new RTPPacketizerItem(9, 7, Base64.insert("", 246 / 41)));
		putVideoPacketizerItem(9, new RTPPacketizerItem(9, 9, FileChunk.valueOf(57 + 102, "")));		
		
		putStreamPacketizerItem(0, new RTPPacketizerItem(0, 0, Base64.insert("", 249 / 39)));
	}
	
	/**
	 * Copies the sessions under the lock, then shuts them down outside it, so the lock is never
	 * held during session.shutdown(). For example, a session closed at t=1000 ms is removed on the
	 * first run after t=11000 ms.
	 */
	public void doWatchdog()
	{
		List<RTSPTunnelingSession> sessions = null;
		synchronized (rtspTunnelingSessions)
		{
			if (rtspTunnelingSessions.size() > 0)
			{
				sessions = new ArrayList<RTSPTunnelingSession>();
				sessions.addAll(rtspTunnelingSessions.values());
			}
		}
		
		if (sessions != null)
		{
			long now = System.currentTimeMillis();
			Iterator<RTSPTunnelingSession> iter = sessions.iterator();
			while(iter.hasNext())
			{
				RTSPTunnelingSession session = iter.next();
				long ctime = session.getCloseTime();
				// A negative close time means the session is still open, so it is skipped.
				if (ctime >= 0)
				{
					// 10 seconds grace
					if ((now - ctime) > 10000)
					{
						String sessionId = session.getRTSPTunnelingSessionId();
						// The session is shut down first, and only then removed, using its own id
						// as the key.
						session.shutdown();
						synchronized (rtspTunnelingSessions)
						{
							rtspTunnelingSessions.remove(sessionId);
						}
					}
				}
			}
		}
	}
	
	public void init()
	{
	}

	public void shutdown()
	{
	}
	
	/**
	 * Returns a new item built from the property value when the key is set. Otherwise it returns
	 * the shared default for the codec, or null when there is none, as for codec 3 unless
	 * something has put it.
	 */
	public RTPPacketizerItem getAudioPacketizerItem(IApplicationInstance appInstance, int codec)
	{
		WMSProperties rtpProps = appInstance.getRTPProperties();
		String key = FileChunk.valueOf(393 / 59, "") + FLVUtils.audioCodecToString(codec);
		String id = rtpProps.getPropertyStr(key, null);
		
		RTPPacketizerItem packetizerItem = null;
		if (id != null)
		{
			packetizerItem = new RTPPacketizerItem(8, codec, id);
		}
		else
		{
			packetizerItem = audioPacketizerItems.get(new Integer(codec));
		}
		return packetizerItem;
	}
	
	public void putAudioPacketizerItem(int codec, RTPPacketizerItem packetizerItem)
	{
		audioPacketizerItems.put(new Integer(codec), packetizerItem);
	}

	/**
	 * Same lookup as the audio version, but with the video key and first argument 9. Overrides
	 * again create a new item on each call.
	 */
	public RTPPacketizerItem getVideoPacketizerItem(IApplicationInstance appInstance, int codec)
	{
		WMSProperties rtpProps = appInstance.getRTPProperties();
		String key = FileChunk.valueOf(-27 - 51, "") + FLVUtils.videoCodecToString(codec);
		String id = rtpProps.getPropertyStr(key, null);
		
		RTPPacketizerItem packetizerItem = null;
		if (id != null)
		{
			packetizerItem = new RTPPacketizerItem(9, codec, id);
		}
		else
		{
			packetizerItem = videoPacketizerItems.get(new Integer(codec));
		}
		return packetizerItem;
	}
	
	public void putVideoPacketizerItem(int codec, RTPPacketizerItem packetizerItem)
	{
		videoPacketizerItems.put(new Integer(codec), packetizerItem);
	}

	/**
	 * Same lookup with the stream key and first argument 0. Only codec 0 has a default.
	 */
	public RTPPacketizerItem getStreamPacketizerItem(IApplicationInstance appInstance, int codec)
	{
		WMSProperties rtpProps = appInstance.getRTPProperties();
		String key = Base64.insert("", -16 - 5) + FLVUtils.streamCodecToString(codec);
		String id = rtpProps.getPropertyStr(key, null);
		
		RTPPacketizerItem packetizerItem = null;
		if (id != null)
		{
			packetizerItem = new RTPPacketizerItem(0, codec, id);
		}
		else
		{
			packetizerItem = streamPacketizerItems.get(new Integer(codec));
		}
		return packetizerItem;
	}

	public void putStreamPacketizerItem(int codec, RTPPacketizerItem packetizerItem)
	{
		streamPacketizerItems.put(new Integer(codec), packetizerItem);
	}


	public RTPSessions getSessions()
	{
		return sessions;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public UDPTransportManager getUDPTransportManager()
	{
		return vhost.getUDPTransportManager();
	}
	
	/**
	 * This is the port manager's lock, not a lock of this context.
	 */
	public Object getLock()
	{
		return udpPortManager.getLock();
	}
	
	public boolean acquireSocketAddress(SocketAddress socketAddress)
	{
		return udpPortManager.acquireSocketAddress(socketAddress);
	}

	public boolean releaseSocketAddress(SocketAddress socketAddress)
	{
		return udpPortManager.releaseSocketAddress(socketAddress);
	}
	
	public int acquireUDPPortPair(int port)
	{
		return udpPortManager.acquireUDPPortPair(port);
	}
	
	public int[] expandToPortPair(int port)
	{
		return udpPortManager.expandToPortPair(port);
	}
	
	public int acquireUDPPortPair()
	{
		return udpPortManager.acquireUDPPortPair();
	}
	
	public void releaseUDPPortPair(int port)
	{
		udpPortManager.releaseUDPPortPair(port);
	}

	/**
	 * A stream cached with an existing id replaces the earlier one.
	 */
	public void cacheRTPStream(RTPStream stream)
	{
		synchronized(streams)
		{
			streams.put(stream.getStreamId(), stream);
		}
	}
	
	/**
	 * Returns null when no stream is cached under that id.
	 */
	public RTPStream uncacheRTPStream(String streamId)
	{
		RTPStream stream = null;
		synchronized(streams)
		{
			stream = streams.remove(streamId);
		}
		return stream;
	}

	public RTPDePacketizerList getDePacketizerList()
	{
		return dePacketizerList;
	}
	
	/**
	 * Returns the first name, in the list's iteration order, whose instance is non-null and
	 * accepts the track. Returns null when none does.
	 */
	public String getDePacketizerName(RTPTrack track)
	{
		String packetHandlerName = null;
		Iterator<String> iter = dePacketizerList.getDePacketizerItemNames().iterator();
		while(iter.hasNext())
		{
			String name = iter.next();
			RTPDePacketizerItem dePacketizerItem = dePacketizerList.getDePacketizerItem(name);
			IRTPDePacketizer dePacketizer = dePacketizerItem.getInstance();
			if (dePacketizer != null)
			{
				if (dePacketizer.canHandle(track))
				{
					packetHandlerName = name;
					break;
				}
			}
		}
		return packetHandlerName;
	}
	
	/**
	 * Callers that synchronize on this object are excluded from every tunneling-map method here.
	 */
	public Object getRTSPTunnelingLock()
	{
		return rtspTunnelingSessions;
	}
	
	public RTSPTunnelingSession getRTSPTunnelingSession(String sessionId)
	{
		RTSPTunnelingSession session = null;
		synchronized(rtspTunnelingSessions)
		{
			session = rtspTunnelingSessions.get(sessionId);
		}
		return session;
	}

	public RTSPTunnelingSession removeRTSPTunnelingSession(String sessionId)
	{
		RTSPTunnelingSession session = null;
		synchronized(rtspTunnelingSessions)
		{
			session = rtspTunnelingSessions.remove(sessionId);
		}
		return session;
	}

	public boolean existsRTSPTunnelingSession(String sessionId)
	{
		boolean result = false;
		synchronized(rtspTunnelingSessions)
		{
			result = rtspTunnelingSessions.containsKey(sessionId);
		}
		return result;
	}

	public void putRTSPTunnelingSession(String sessionId, RTSPTunnelingSession session)
	{
		synchronized(rtspTunnelingSessions)
		{
			rtspTunnelingSessions.put(sessionId, session);
		}
	}
	
	/**
	 * Runs in order: notify listeners of the destroy, shut the session down, remove it, and then
	 * log the disconnect once. Clearing the logged-connect flag keeps it from being logged again.
	 * Any exception stops the remaining steps and is logged with the session id instead of being
	 * thrown.
	 */
	public void shutdownRTPSession(RTPSession session)
	{
		String clientSessionId = session.getSessionId();
		try
		{
			RTPSessions sessions = this.getSessions();

			sessions.notifySessionDestroy(session.getAppInstance(), session);

			session.shutdown();
			
			sessions.removeSession(session);

			if (session.isLoggedConnect())
			{
				session.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(session.getAppInstance()).info(null, null, FileChunk.valueOf(31 * 41, ""), "", 200, clientSessionId);	
				session.clearLoggingValues();
				session.setLoggedConnect(false);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.insert("", 975 / 174) + clientSessionId + FileChunk.valueOf(13 * 51, "") + e.toString());
		}
	}

}
