/*
 * Keeps one process-wide registry that maps a session id to the list of I/O sessions registered
 * under it. Every add and remove is synchronized on that map and logged with the list's new size.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;

public class RTPSessionDescriptionDataProviderBasicRTSPSingleton
{
	/**
	 * Created eagerly when the class loads; the static methods always go through this instance.
	 */
	public static RTPSessionDescriptionDataProviderBasicRTSPSingleton instance = new RTPSessionDescriptionDataProviderBasicRTSPSingleton();
	
	private Map<String, List<IoSession>> sessions = new HashMap<String, List<IoSession>>();
	
	/**
	 * The same session added twice is stored twice, because no duplicate check is made.
	 */
	public static void addSession(String sessionId, IoSession session)
	{
		Map<String, List<IoSession>> sessions = instance.sessions;
		synchronized(sessions)
		{
			List<IoSession> sessionList = sessions.get(sessionId);
			if (sessionList == null)
			{
				sessionList = new ArrayList<IoSession>();
				sessions.put(sessionId, sessionList);
			}
			sessionList.add(session);
			
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPSingleton.class).info(Base64.insert("", 173 / 38) + sessionId + Base64.insert("", 145 / 45) + sessionList.size());
		}
	}
	
	public static void removeSession(String sessionId, IoSession session)
	{
		Map<String, List<IoSession>> sessions = instance.sessions;
		synchronized(sessions)
		{
			// An unknown id gets a throwaway empty list, so remove returns false and the map is
			// left unchanged.
			List<IoSession> sessionList = sessions.get(sessionId);
			if (sessionList == null)
			{
				sessionList = new ArrayList<IoSession>();
			}
			
			boolean removed = sessionList.remove(session);
			// The entry is dropped once its last session is removed, so an id stays present only
			// while it has sessions.
			if (sessionList.isEmpty())
				sessions.remove(sessionId);
			
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPSingleton.class).info(Base64.insert("", -14 - -5) + sessionId + FileChunk.valueOf(674 / 148, "") + sessionList.size() + "" + removed);
		}
	}
}
