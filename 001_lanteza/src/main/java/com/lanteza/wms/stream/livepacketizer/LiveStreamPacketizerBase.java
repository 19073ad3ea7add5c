/*
 * Common base of live stream packetizers. init merges the definition's properties, takes its
 * repeater flag and registers with the virtual host's idle workers, which then call onIdle.
 * startStream and handlePacket record timing before delegating to the internal methods that
 * subclasses implement, while resetStream only delegates. All timing and shutdown state is guarded
 * by timeoutLock, so idle and packet threads see one consistent view. shutdown marks the
 * packetizer and unregisters it; a timeout instead asks the application instance's stream map to
 * remove it.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.IIdleNotify;
import com.lanteza.wms.vhost.IVHost;

public abstract class LiveStreamPacketizerBase implements ILiveStreamPacketizer, IIdleNotify
{
	protected IApplicationInstance appInstance = null;
	protected String streamName = null;
	protected String packetizerName = null;
	protected LiveStreamPacketizerItem liveStreamPacketizerItem = null;
	protected WMSProperties properties = new WMSProperties();
	/**
	 * Stays -1 until setLiveStreamPacketizerId assigns an id.
	 */
	protected int liveStreamPacketizerId = -1;
	protected boolean isRepeater = false;
	protected boolean isRepeaterEdge = false;

	protected Object timeoutLock = new Object();
	/**
	 * -1 means no packet has arrived yet. In that case checkTimeout applies the startup timeout
	 * instead of the packet timeout.
	 */
	protected long lastStreamUpdate = -1L;
	/**
	 * -1 until startStream runs or the first idle check fills it in.
	 */
	protected long lastStreamStartTime = -1L;
	/**
	 * The two timeouts are in milliseconds: 12 seconds without a packet, and 30 seconds to get the
	 * first packet after start.
	 */
	protected long streamTimeout = 12000;
	protected long streamStartupTimeout = 30000;
	protected boolean isShutdown = false;

	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem liveStreamPacketizerItem)
	{
		this.streamName = streamName;
		this.packetizerName = packetizerName;
		this.appInstance = appInstance;
		this.liveStreamPacketizerItem = liveStreamPacketizerItem;

		if (liveStreamPacketizerItem != null)
		{
			// Entries go into this packetizer's own properties object; the definition's object is
			// not shared.
			properties.putAll(liveStreamPacketizerItem.getProperties());
			isRepeater = liveStreamPacketizerItem.isRepeater();
		}

		IVHost vhost = appInstance == null ? null : appInstance.getVHost();
		// Without a virtual host or idle workers, onIdle is never called, so the packetizer never
		// times out by itself.
		if (vhost != null && vhost.getIdleWorkers() != null)
			vhost.getIdleWorkers().registerIdleClient(this);
	}

	public void startStream(IMediaStream stream)
	{
		synchronized(timeoutLock)
		{
			// The startup timeout is measured from this moment until the first packet.
			lastStreamStartTime = System.currentTimeMillis();
		}
		internalStartStream(stream);
	}

	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		// lastStreamUpdate is refreshed before the subclass runs. A handler that throws has
		// therefore still counted as activity.
		touch();
		internalHandlePacket(stream, packet);
	}

	public void resetStream(IMediaStream stream)
	{
		internalResetStream(stream);
	}

	public abstract void internalStartStream(IMediaStream stream);

	public abstract void internalHandlePacket(IMediaStream stream, AMFPacket packet);

	public abstract void internalResetStream(IMediaStream stream);

	public void shutdown()
	{
		synchronized(timeoutLock)
		{
			// Set under the lock, so any later checkTimeout sees it and skips removal.
			isShutdown = true;
		}
		IVHost vhost = appInstance == null ? null : appInstance.getVHost();
		if (vhost != null && vhost.getIdleWorkers() != null)
			vhost.getIdleWorkers().unregisterIdleClient(this);
	}

	/**
	 * True until shutdown; checkTimeout itself never clears it.
	 */
	public boolean isActive()
	{
		synchronized(timeoutLock)
		{
			return !isShutdown;
		}
	}

	protected void touch()
	{
		touch(System.currentTimeMillis());
	}

	/**
	 * Also lets a caller keep the packetizer alive without sending a packet, using its own clock
	 * value.
	 */
	public void touch(long currentTime)
	{
		synchronized(timeoutLock)
		{
			lastStreamUpdate = currentTime;
		}
	}

	public void onIdle(long currentTime)
	{
		checkTimeout(currentTime);
	}

	/**
	 * Removes the packetizer from its application instance when no packet came for streamTimeout ms,
	 * or, before the first packet, when the stream did not start within streamStartupTimeout ms.
	 * A repeater packetizer lives as long as the repeater stream that feeds it.
	 */
	protected void checkTimeout(long currentTimeMillis)
	{
		// Read outside the lock. For repeater packetizers this method never removes anything.
		if (isRepeater || isRepeaterEdge)
			return;

		boolean doShutdown = false;
		synchronized(timeoutLock)
		{
			if (isShutdown)
				return;

			// Example: startStream at 1000 with no packet by a check at 31001 gives 30001 > 30000,
			// so the packetizer is removed. Example: a last packet at 5000 and a check at 17001
			// gives 12001 > 12000, so it is removed; at 17000 it stays.
			if (lastStreamUpdate == -1L)
			{
				// If startStream never ran, the first idle check starts the startup clock instead
				// of timing out.
				if (lastStreamStartTime == -1L)
					lastStreamStartTime = currentTimeMillis;
				else if (currentTimeMillis - lastStreamStartTime > streamStartupTimeout)
					doShutdown = true;
			}
			else if (currentTimeMillis - lastStreamUpdate > streamTimeout)
				doShutdown = true;
		}

		// Removal happens after the lock is released, so timeoutLock is not held while the stream
		// map is called. With no application instance, nothing is removed even after a timeout.
		if (doShutdown && appInstance != null)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerBase.class).info("LiveStreamPacketizerBase.checkTimeout: timed out: " + getContextStr());
			appInstance.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
		}
	}

	public String getContextStr()
	{
		// Example: instance context "live/inst", stream "s1" and packetizer "p1" give
		// "live/inst/s1[p1]". A null instance gives "/s1[p1]".
		String appStr = appInstance == null ? "" : appInstance.getContextStr();
		return appStr + "/" + streamName + "[" + packetizerName + "]";
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public IApplicationInstance getApplicationInstance()
	{
		return appInstance;
	}

	public int getLiveStreamPacketizerId()
	{
		return liveStreamPacketizerId;
	}

	public void setLiveStreamPacketizerId(int liveStreamPacketizerId)
	{
		this.liveStreamPacketizerId = liveStreamPacketizerId;
	}

	public boolean isRepeater()
	{
		return isRepeater;
	}

	public boolean isRepeaterEdge()
	{
		return isRepeaterEdge;
	}

	public void setRepeaterEdge(boolean isRepeaterEdge)
	{
		this.isRepeaterEdge = isRepeaterEdge;
	}

	public long getRepeaterLastSeqence()
	{
		// The base tracks no sequence, so this always returns -1 here.
		return -1;
	}
}
