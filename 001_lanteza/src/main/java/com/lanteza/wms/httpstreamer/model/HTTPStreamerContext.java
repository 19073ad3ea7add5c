/*
 * Per-virtual-host state for HTTP streaming: it owns the session collection, a GUID used to derive
 * per-stream keys, and an idle callback. After init registers it with the vhost's idle workers,
 * onIdle schedules a session timeout check on the handler thread pool, at most one at a time and
 * no more often than idleInterval; shutdown unregisters it.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.IIdleNotify;
import com.lanteza.wms.vhost.IVHost;

import java.util.UUID;

public class HTTPStreamerContext implements IIdleNotify
{
	private IVHost vHost = null;
	private HTTPStreamerSessions sessions = null;
	/**
	 * Minimum gap between timeout checks, in the same units as the timer time passed to onIdle.
	 */
	private int idleInterval = 500;
	private long lastIdleTime = -1;
	private HTTPStreamerIdleWorker idleWorker = new HTTPStreamerIdleWorker();
	private Object idleLock = new Object();
	private String guid = null;

	@NoMBean
	public void doWatchdog()
	{
		// Reads the field once into a local so the null check and the call use the same reference.
		HTTPStreamerSessions sessions = this.sessions;
		if (sessions != null)
			sessions.doWatchdog();
	}

	public HTTPStreamerContext(IVHost vhost)
	{
		this.vHost = vhost;
		this.sessions = new HTTPStreamerSessions(vhost);
		guid = UUID.randomUUID().toString();
	}

	public void regenerateGuid()
	{
		synchronized (guid)
		{
			guid = UUID.randomUUID().toString();
		}
	}

	public String getGuid()
	{
		synchronized (guid)
		{
			return guid;
		}
	}

	/**
	 * Hashes the GUID together with the application name, instance name and stream name, and keeps
	 * the first 16 bytes of the hash. Regenerating the GUID changes every key derived afterwards.
	 * Returns null when hashing returns null.
	 */
	public byte[] getEncKey(IApplicationInstance appInstance, String streamName)
	{
		byte[] encKey = null;
		byte[] buff = MD5DigestUtils.generateHashBytes(getGuid() + "" + appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName);
		if (buff != null)
		{
			int encKeySize = 16;
			encKey = new byte[encKeySize];
			System.arraycopy(buff, 0, encKey, 0, encKey.length);
		}
		return encKey;
	}

	public HTTPStreamerSessions getSessions()
	{
		return sessions;
	}

	public IVHost getVHost()
	{
		return vHost;
	}

	/**
	 * Runs one timeout pass; running stays true from scheduling until the pass ends, even if
	 * checkTimeout throws, so a second pass cannot start while one is in progress.
	 */
	class HTTPStreamerIdleWorker implements Runnable
	{
		boolean running = false;
		long idleTime = -1;

		public void run()
		{
			try
			{
				sessions.checkTimeout(idleTime);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerContext.class).error(FileChunk.valueOf(81 + 69, "") + e.toString());
			}

			synchronized (idleLock)
			{
				running = false;
			}
		}
	}

	public void onIdle(long timerTime)
	{
		// With an interval of 500 and a last run at 1000, a call at 1400 does nothing and one at
		// 1500 may schedule; the first call always gets through.
		if (lastIdleTime == -1 || ((timerTime - lastIdleTime) >= idleInterval))
		{
			boolean run = false;
			synchronized (idleLock)
			{
				if (!idleWorker.running)
				{
					idleWorker.running = true;
					idleWorker.idleTime = timerTime;
					run = true;
				}
			}

			if (run)
			{
				// Updated only when a worker is actually queued, so a call skipped because the
				// worker was busy lets the next call try again.
				lastIdleTime = timerTime;
				vHost.getHandlerThreadPool().execute(idleWorker);
			}
		}
	}

	public void init()
	{
		vHost.getIdleWorkers().registerIdleClient(this);
	}

	public void shutdown()
	{
		vHost.getIdleWorkers().unregisterIdleClient(this);
	}
}
