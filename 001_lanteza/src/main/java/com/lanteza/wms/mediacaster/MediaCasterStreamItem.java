/*
 * Tracks one stream served by a media caster and notifies the owning application instance of
 * caster creation, player changes and destruction. The caster is created lazily through the
 * factory the first time a player registers or the item is acquired. Registered players and a lock
 * count keep the item in use. When both are zero and the keep-alive time has passed since the last
 * release or unregister, the watchdog shuts the caster down. Shared state is guarded by one
 * private lock, while application notifications run outside it.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.stream.IMediaStreamPlay;

import java.util.ArrayList;
import java.util.List;

public class MediaCasterStreamItem {
	private String mediaCasterId = "";
	private String streamExt = Base64.insert("",598/120);
	private String liveStreamPacketizer = null;
	private String liveStreamRepeater = null; 

	private MediaCasterItem mediaCasterItem = null;
	private MediaCasterStreamMap streamMap = null;
	private IMediaCaster mediaCaster = null;
	
	private boolean shutdownOnRelease = false;
	
	private boolean valid = true;
	private List<IMediaStreamPlay> players = new ArrayList<IMediaStreamPlay>();
	private int lockCount = 0;
	private long lastActivityTime = 0L;
	/**
	 * Guards valid, players, lockCount, lastActivityTime and the lazily created caster; getLock
	 * exposes it so callers can hold the same monitor.
	 */
	private Object lock = new Object();
	private long uniqueId = -1L;
	
	public MediaCasterStreamItem(long inUniqueId) {
		uniqueId = inUniqueId;
	}
	
	public Object getLock() {
		return lock;
	}
	
	public long getUniqueId() {
		return uniqueId;
	}
	
	public boolean isValid() {
		synchronized(lock) {
			return valid;
		}
	}
	
	public void setValid(boolean valid) {
		synchronized(lock) {
			this.valid = valid;
		}
	}
	
	public void init(String id, String defaultStreamExt, MediaCasterItem mediaCasterItem, MediaCasterStreamMap inStreamMap, String liveStreamPacketizer, String liveStreamRepeater) {
		this.mediaCasterId = id;
		this.streamExt = defaultStreamExt;
		this.mediaCasterItem = mediaCasterItem;
		this.streamMap = inStreamMap;
		this.liveStreamPacketizer = liveStreamPacketizer;
		this.liveStreamRepeater = liveStreamRepeater;
	}

	public String getMediaCasterId() {
		return mediaCasterId;
	}
	
	public IMediaCaster getMediaCaster() {
		synchronized (lock) {
			return mediaCaster;
		}
	}
	
	/**
	 * With create false this only reads the field, so unregisterPlayer, reset, shutdown and
	 * doWatchdog do nothing until the caster exists; creation and its notification run inside the
	 * lock, so at most one caster is created per item.
	 */
	private final IMediaCaster getOrCreateMediaCaster(boolean create) {
		synchronized (lock) {
			if (mediaCaster == null && create) {
				mediaCaster = MediaCasterFactory.createMediaCaster(this,mediaCasterItem,streamMap.getApplicationInstance(),mediaCasterId,streamExt);
				((ApplicationInstance)streamMap.getApplicationInstance()).notifyMediaCasterCreate(mediaCaster);
			}
			return mediaCaster;
		}
	}
	
	public void registerPlayer(IMediaStreamPlay play) {
		IMediaCaster mc = getOrCreateMediaCaster(true);
		if (mc == null)
			return;
		synchronized (lock) {
			// Duplicate registrations are ignored in the local list, but the caster and the
			// application are still notified each time.
			if (!players.contains(play))
				players.add(play);
		}
		mc.registerPlayer(play);
		((ApplicationInstance)streamMap.getApplicationInstance()).notifyMediaCasterRegisterPlayer(mc, play);
	}
	
	public void unregisterPlayer(IMediaStreamPlay play) {
		IMediaCaster mc = getOrCreateMediaCaster(false);
		if (mc == null)
			return;
		synchronized (lock) {
			if (players.contains(play))
				players.remove(play);
			// Stamping the time here starts the idle countdown that doWatchdog measures once no
			// players remain.
			lastActivityTime = System.currentTimeMillis();
		}
		mc.unregisterPlayer(play);
		((ApplicationInstance)streamMap.getApplicationInstance()).notifyMediaCasterUnRegisterPlayer(mc, play);
	}
	
	public boolean doWatchdog() {
		IMediaCaster mc = getOrCreateMediaCaster(false);
		if (mc==null)
			return false;
		
		boolean isIdleTimeout = false;
		long now = System.currentTimeMillis();
		int idleTime = mediaCasterItem.getKeepAliveTime();
		
		synchronized(lock) {
			// Example: keep-alive 10000 ms, last release 12000 ms ago, no players and lock count 0
			// give 12000 > 10000, so the item is invalidated and shut down; while lastActivityTime
			// is still 0 this timeout never fires.
			if (lockCount==0 && players.size()==0 && idleTime>0 && lastActivityTime>0 && (now-lastActivityTime)>idleTime) {
				isIdleTimeout = true;
				valid = false;
			}
		}
		
		// When the item is not idle, the caster's own watchdog decides the return value.
		if (isIdleTimeout)
			shutdown(false);
		else
			isIdleTimeout = mc.doWatchdog();
		return isIdleTimeout; 
	}
	
	public void reset() {
		IMediaCaster mc = getOrCreateMediaCaster(false);
		if (mc==null)
			return;
		mc.forceReset();
	}
	
	public void shutdown(boolean immediate) {
		IMediaCaster mc = getOrCreateMediaCaster(false);
		if (mc==null)
			return;
		synchronized(lock) {
			valid = false;
			players.clear();
		}
		// Each step swallows its exceptions, so the destroy notification is still sent if the
		// caster's shutdown throws.
		try {
			mc.shutdown(immediate);
		} catch (Exception e) {}
		try {
			((ApplicationInstance)streamMap.getApplicationInstance()).notifyMediaCasterDestroy(mc);
		} catch (Exception e) {}
	}
	
	public int getPlayerCount() {
		synchronized (lock) {
			return players.size();
		}
	}
	
	public int getLockCount() {
		synchronized (lock) {
			return lockCount;
		}
	}
	
	/**
	 * Refreshes the activity time and ensures the caster exists without taking a lock count, so
	 * the keep-alive countdown starts at once.
	 */
	public void acquireAndRelease() {
		synchronized (lock) {
			lastActivityTime = System.currentTimeMillis();
		}
		getOrCreateMediaCaster(true);
	}	
	
	public void acquire() {
		synchronized (lock) {
			lockCount++;
		}
		getOrCreateMediaCaster(true);
	}

	public void release() {
		synchronized (lock) {
			// Release only lowers the count and restarts the idle countdown; the actual shutdown
			// is left to doWatchdog.
			lockCount--;
			lastActivityTime = System.currentTimeMillis();
		}
	}
	
	public String getStreamExt() {
		return streamExt;
	}

	public void setStreamExt(String streamExt) {
		this.streamExt = streamExt;
	}

	public boolean isShutdownOnRelease() {
		return shutdownOnRelease;
	}

	public void setShutdownOnRelease(boolean shutdownOnRelease) {
		this.shutdownOnRelease = shutdownOnRelease;
	}

	public String getLiveStreamPacketizer() {
		return liveStreamPacketizer;
	}
	
	public void setLiveStreamPacketizer(String liveStreamPacketizer) {
		this.liveStreamPacketizer = liveStreamPacketizer;
	}
	
	public String getLiveStreamRepeater() {
		return liveStreamRepeater;
	}
	
	public void setLiveStreamRepeater(String liveStreamRepeater) {
		this.liveStreamRepeater = liveStreamRepeater;
	}
}
