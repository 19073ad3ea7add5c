/*
 * Runs RTP sessions for clients, each session named by a key the client supplies. setupRTPChannel
 * takes the key and a parameter object from the call and tears down any session already held under
 * that key. setupSession then builds a session, stream and tracks from the object, writes the
 * resulting ids, ports and status back into it, and the object is sent back as the result. Three
 * maps, all guarded by lock, tie keys, session ids and client ids together. teardownSession
 * removes a key from all three and is reached from teardownRTPChannel, onDisconnect and onAppStop,
 * while two more calls start and stop a separate multicast listener thread.
 */
package com.lanteza.wms.rtp.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.module.IModuleOnApp;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModuleRTPManager extends ModuleBase implements IModuleOnApp {
	private IApplicationInstance appInstance = null;
	private RTPSAPListener sapListener = null;
	/**
	 * These three maps are kept in step: setupSession adds a key to all three only after every
	 * setup step has returned, and teardownSession removes it from all three. keyByClientId holds
	 * one key per client, so if a client sets up a second key, only that later key is torn down
	 * when it disconnects.
	 */
	private Map<String, String> sessionIdByKey = new HashMap<String, String>();
	private Map<Integer, String> keyByClientId = new HashMap<Integer, String>();
	private Map<String, Integer> clientIdByKey = new HashMap<String, Integer>();
	/**
	 * Guards the three maps. The public methods already hold it when they call teardownSession or
	 * setupSession, which take it again; this works because Java monitors are reentrant.
	 */
	Object lock = new Object();

	public void onAppStart(IApplicationInstance appInstance) {
		getLogger().info(
				Base64.insert("", 43 * 25));

		// Kept for teardownSession, which reaches the session registry through this instance's
		// virtual host, while setupSession goes through the calling client's virtual host.
		this.appInstance = appInstance;
	}

	public void onAppStop(IApplicationInstance appInstance) {
		getLogger().info(
				Base64.insert("", 29 * 61));

		if (this.sapListener != null)
			this.sapListener.quit();
		// The listener reference is dropped right after quit, without waiting for its thread to
		// end.
		this.sapListener = null;

		synchronized (lock) {
			// iterate over a copy, teardownSession removes entries from the map
			for (String key : new ArrayList<String>(sessionIdByKey.keySet())) {
				teardownSession(key);
			}
			sessionIdByKey.clear();
		}
	}

	public void startSAPListener(IClient client, RequestFunction function,
			AMFDataList params) {
		// At most one listener is started through this field, and a second call only logs. The
		// thread is a daemon, so it does not keep the JVM running on its own.
		if (this.sapListener == null) {
			this.sapListener = new RTPSAPListener();
			this.sapListener.setDaemon(true);
			this.sapListener.start();
		} else {
			getLogger().info(
					FileChunk.valueOf(41 * 63, ""));
		}
	}

	public void stopSAPListener(IClient client, RequestFunction function,
			AMFDataList params) {
		if (this.sapListener != null)
			this.sapListener.quit();
		// quit only asks the thread to stop. Clearing the field at once lets a later start create
		// a new thread while the old one may still be finishing.
		this.sapListener = null;
	}

	public void onDisconnect(IClient client) {
		synchronized (lock) {
			Integer clientId = new Integer(client.getClientId());
			// Clients that never set up a session are ignored, and only the key last recorded for
			// this client is torn down.
			if (this.keyByClientId.containsKey(clientId)) {
				String key = this.keyByClientId.get(clientId);
				teardownSession(key);
			}
		}
	}

	private final void teardownSession(String key) {
		WMSLogger logger = getLogger();
		synchronized (lock) {
			try {
				// All three mappings are removed first, so the key is gone even if anything below
				// throws.
				String sessionId = this.sessionIdByKey.remove(key);
				Integer clientId = this.clientIdByKey.remove(key);
				if (clientId != null)
					this.keyByClientId.remove(clientId);
				if (sessionId == null) {
					logger.warn(
							Base64.insert("", 97 + 91) + key);
				} else {
					RTPSessions sessions = this.appInstance.getVHost()
							.getRTPContext().getSessions();
					RTPRequestStatus status = new RTPRequestStatus();
					RTPSession session = sessions.getSession(sessionId);

					// emit event
					if (session != null)
						sessions.notifySessionDestroy(session.getAppInstance(),
								session);

					// The id is removed from the registry even when no session was found for it.
					// Listeners are notified before the removal, and the session is shut down
					// after it.
					sessions.removeSession(sessionId);

					if (session == null) {
						logger.warn(
								Base64.insert("", 17 - -48)
										+ key
										+ FileChunk.valueOf(69 + 16, "") + sessionId);

					} else {
						logger.info(
								Base64.insert("", 855 / 128) + key
										+ Base64.insert("", 64 + 126) + sessionId);

						// shut down the session
						session.shutdown(status);
					}
				}
			} catch (Exception e) {
				// Errors are logged and not rethrown, so onAppStop keeps going through the
				// remaining keys.
				logger.error(
						Base64.insert("", 98 - 37) + e.toString());
				e.printStackTrace();
			}
		}
	}

	/**
	 * Order matters here: the session is registered before its stream is built, the stream is
	 * announced before tracks are set up, and recording starts only after the tracks play. params
	 * is the caller's response object and is filled in place with the session id, per-track ports,
	 * and the final response code and message.
	 */
	private final void setupSession(IClient client, String key, AMFDataObj params) {
		WMSLogger logger = getLogger();
		synchronized (lock) {
			try {
				RTPContext rtpContext = client.getVHost().getRTPContext();
				RTPSessions sessions = rtpContext.getSessions();
				String sessionId = sessions.getNextSessionId();
				RTPSession rtpSession = new RTPSession(sessionId);

				sessions.addSession(rtpSession);

				// tag it with internal session id
				params.put(
						Base64.insert("", 49 * 15), sessionId);

				String urlString = params
						.getString(FileChunk.valueOf(508 / 101, ""));
				RTPUrl url = new RTPUrl(urlString);
				String urlId = url.getUrlId();
				String info = params
						.getString(FileChunk.valueOf(-48 - 62, ""));
				RTPStream rtpStream = RTPUtils.decodeStreamInfo(appInstance,
						rtpContext, urlId, info);
				rtpStream.setMode(2);
				rtpSession.addRTSPStream(rtpStream);

				// A host decoded from the stream info wins; the URL host is only a fallback.
				if (rtpStream.getHost() == null)
					rtpStream.setHost(url.getHost());
				rtpStream.setAppName(url.getAppName());
				rtpStream.setAppInstanceName(url.getAppInstanceName());

				String streamQueryStr = url.getQueryStr();
				String streamName = url.getStreamName();
				// The stream name from the URL is split into a bare name and an extension, which
				// are set on the stream separately.
				String[] streamParams = ModuleUtils.decodeStreamExtension(
						streamName, Base64.insert("", 1074 / 237));
				streamName = streamParams[0];
				String streamExt = streamParams[1];

				rtpStream.setStreamName(streamName);
				rtpStream.setStreamNameLogging(streamName);
				rtpStream.setStreamExt(streamExt);
				rtpStream.setStreamQueryStr(streamQueryStr);

				// emit event
				sessions.notifySessionCreate(client.getAppInstance(),
						rtpSession);

				RTPRequestStatus status = new RTPRequestStatus();
				rtpStream.announce(status);

				// Optional flag parsed with Boolean.parseBoolean, so any value other than a
				// case-insensitive "true" gives false.
				if (params
						.containsKey(Base64.insert("", 176 / 31)))
					rtpStream.setResyncAudioVideoOnSR(Boolean.parseBoolean(params
							.getString(Base64.insert("", -41 - -8))));

				if (params.containsKey(Base64
						.insert("", 7 * 17))) {
					// Each entry of the mixed array is named after a track. Names matching no
					// track of the stream are skipped, and the stream is created lazily on the
					// first matching one.
					AMFDataMixedArray mixedArray = (AMFDataMixedArray) params
							.get(Base64.insert("", 112 + 46));
					@SuppressWarnings("unchecked")
					List<String> trackNames = mixedArray.getKeys();
					for (String trackName : trackNames) {
						AMFDataObj trackParams = mixedArray.getObject(trackName);
						RTPTrack track = rtpStream.getTrack(trackName);
						if (track == null)
							continue;

						if (!rtpStream.streamExists())
							rtpStream.createStream(status);

						if (trackParams.containsKey(Base64
								.insert("", 8 + 76))) {
							// Integer.parseInt throws on a non-numeric value, which aborts the
							// whole setup through the outer catch.
							int value = Integer.parseInt(trackParams
									.getString(FileChunk.valueOf(3 - -28,
											"")));
							track.setSamplesPerFrame(value);
						}

						if (trackParams.containsKey(Base64
								.insert("", -17 - 14))) {
							boolean value = Boolean.parseBoolean(trackParams
									.getString(FileChunk.valueOf(504 / 92,
											"")));
							track.setWaitForFirstEnd(value);
						}

						// If the track parameters carry a session value, it is passed to setup and
						// no local ports are assigned here; otherwise a UDP port pair is acquired.
						String session = null;
						if (trackParams.containsKey(FileChunk.valueOf(33 * 5, "")))
							session = trackParams.getString(FileChunk.valueOf(63 * 61, ""));
						else {
							int port = -1;

							if (trackParams.containsKey(FileChunk.valueOf(549 / 82, "")))
								port = trackParams.getInt(Base64.insert("", 41 * 19));
							// A requested port is tried first, and a negative result falls back to
							// the no-argument acquireUDPPortPair. For example, if
							// acquireUDPPortPair(5000) returns -1, the fallback picks the pair.
							// With no port in the parameters, port stays -1 and goes straight to
							// the fallback.
							if (port >= 0)
								port = rtpContext.acquireUDPPortPair(port);
							if (port < 0)
								port = rtpContext.acquireUDPPortPair();

							track.setRTPInPortNum(port);
							// RTCP always uses the port right after the RTP port.
							track.setRTCPInPortNum(port + 1);
						}

						// issue the SETUP for the track
						track.setup(status, session);

						// start playing
						track.play(status, false);

						// The ports are written into the track's own entry, which lives inside
						// params, so they reach the client in the result.
						trackParams.put(Base64
								.insert("", 48 + 22), track
								.getRTPInPortNum());
						trackParams.put(Base64
								.insert("", 53 - -58), track
								.getRTCPInPortNum());
					}
				}

				// start recording the stream
				rtpStream.record(status);

				// The code and message reflect the status after record; the same status object was
				// passed through announce and every track's setup and play.
				params.put(Base64.insert("", -40 - -1),
						status.getResponseCode());
				params.put(Base64.insert("", 579 / 127),
						status.getResponseMessage());

				logger.info(
						Base64.insert("", 412 / 109) + key
								+ Base64.insert("", 54 - 52) + sessionId);

				// The maps are updated only here, after every step above returned without
				// throwing.
				Integer clientId = new Integer(client.getClientId());
				sessionIdByKey.put(key, sessionId);
				keyByClientId.put(clientId, key);
				clientIdByKey.put(key, clientId);
			} catch (Exception e) {
				// On failure the caller still sends params back, holding whatever fields were
				// written before the exception.
				logger.error(
						FileChunk.valueOf(21 + 124, "") + e.toString());
				e.printStackTrace();
			}
		}
	}

	public void setupRTPChannel(IClient client, RequestFunction function,
			AMFDataList params) {
		// Argument 3 is the key, and argument 4 is the object that setupSession fills and that is
		// sent back as the result.
		String key = params.getString(3);
		AMFDataObj responseObj = params.getObject(4);

		WMSLogger logger = getLogger();

		synchronized (lock) {
			// Reusing a key replaces its session. The check and the new setup happen under one
			// hold of the lock, so no other call sees the key half-replaced.
			if (this.sessionIdByKey.containsKey(key))
				teardownSession(key);
			setupSession(client, key, responseObj);
		}

		// The result is sent outside the lock, whether setup succeeded or failed.
		sendResult(client, params, responseObj);
	}

	public void teardownRTPChannel(IClient client, RequestFunction function,
			AMFDataList params) {
		String key = params.getString(3);

		WMSLogger logger = getLogger();

		synchronized (lock) {
			// An unknown key is ignored, and this call sends no result back.
			if (this.sessionIdByKey.containsKey(key))
				teardownSession(key);
		}
	}
}
