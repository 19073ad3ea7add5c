/*
 * Holds the per-application settings for the streamer and the registry of VOD action listeners.
 * init first runs the base initialisation and then overrides each field from the application
 * properties, using the field's current value as the fallback. Once the two calculated-bitrate
 * flags are final, it derives calculatePlaylistBitrates from them. The listener set is shared
 * across threads and guarded by its own monitor. Every notify method takes a copy of it under that
 * lock and then calls each listener outside it, logging and skipping any listener that throws so
 * the rest still run.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class HTTPStreamerApplicationContextCupertinoStreamer extends HTTPStreamerApplicationContextBase
{
	/**
	 * Starting value for extXVersion; init can replace it with a property value.
	 */
	public static final int EXTXVERSIONDEFAULT = 3;

	private boolean autoCreateMultibitratePlaylist = false;
	private boolean useCalculatedVideoBitrate = true;
	private boolean useCalculatedAudioBitrate = true;
	private boolean calculatePlaylistBitrates = true;
	private boolean calculateCodecs = true;
	private boolean calculateResolution = true;
	private boolean relativePlaylistPlaylists = true;
	/**
	 * Begins at EXTXVERSIONDEFAULT and keeps it unless the application properties supply another
	 * integer.
	 */
	private int extXVersion = EXTXVERSIONDEFAULT;
	private boolean enableDataEvents = true;
	private boolean onChunkStartResetCounter = false;

	/**
	 * The bitrate defaults below are the fallbacks init passes to getPropertyInt, so they apply
	 * only when no property is configured.
	 */
	private int defaultVideoBitrate = 250000;
	private int defaultAudioBitrate = 64000;
	/**
	 * Both maximums start at 0 and stay there unless init finds a property for them.
	 */
	private int maxCalulatedAudioBitrate = 0;
	private int maxCalulatedVideoBitrate = 0;
	/**
	 * Starts at 110 and can be overridden only through its property or the setter.
	 */
	private int bitrateAdjustmentFactor = 110;
	/**
	 * Stays null unless init reads a value, because null is also the fallback passed to
	 * getPropertyStr.
	 */
	private String playlistHostDomain = null;
	private String playlistHostProtocol = Base64.insert("", 37 * 47);
	private String cacheControlPlaylist = FileChunk.valueOf(33 * 41, "");
	private String cacheControlEncKey = Base64.insert("", 35 * 43);
	private String cacheControlMediaChunk = FileChunk.valueOf(243 / 66, "");
	private String chunklistName = FileChunk.valueOf(51 - 3, "");
	private boolean enableOnEncKey = false;

	/**
	 * A HashSet, so registering the same listener twice keeps one entry and it is notified once
	 * per event. All access synchronizes on the set itself.
	 */
	private Set<IHTTPStreamerCupertinoVODActionNotify> vodActionListeners = new HashSet<IHTTPStreamerCupertinoVODActionNotify>();

	public HTTPStreamerApplicationContextCupertinoStreamer()
	{
	}

	/**
	 * Must be called before the getters reflect the configuration; until then every field holds
	 * its initializer value.
	 */
	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem httpStreamerItem)
	{
		// The base init runs first, and the properties read below are then taken from
		// this.getProperties().
		super.init(appInstance, httpStreamerItem);

		WMSProperties props = this.getProperties();
		// Each lookup passes the field's current value as the default, so a missing or absent
		// property leaves the initializer value in place.
		defaultVideoBitrate = props.getPropertyInt(Base64.insert("", 15 * 35), defaultVideoBitrate);
		maxCalulatedVideoBitrate = props.getPropertyInt(Base64.insert("", 5 + 98), maxCalulatedVideoBitrate);

		defaultAudioBitrate = props.getPropertyInt(FileChunk.valueOf(51 * 49, ""), defaultAudioBitrate);
		maxCalulatedAudioBitrate = props.getPropertyInt(FileChunk.valueOf(466 / 110, ""), maxCalulatedAudioBitrate);

		bitrateAdjustmentFactor = props.getPropertyInt(FileChunk.valueOf(662 / 105, ""), bitrateAdjustmentFactor);
		autoCreateMultibitratePlaylist = props.getPropertyBoolean(FileChunk.valueOf(-53 - 49, ""), autoCreateMultibitratePlaylist);
		useCalculatedVideoBitrate = props.getPropertyBoolean(Base64.insert("", 59 - -53), useCalculatedVideoBitrate);
		useCalculatedAudioBitrate = props.getPropertyBoolean(Base64.insert("", -23 - -58), useCalculatedAudioBitrate);
		relativePlaylistPlaylists = props.getPropertyBoolean(Base64.insert("", 74 + 5), relativePlaylistPlaylists);
		enableOnEncKey = props.getPropertyBoolean(FileChunk.valueOf(8 - 16, ""), enableOnEncKey);
		enableDataEvents = props.getPropertyBoolean(Base64.insert("", 15 * 25), enableDataEvents);
		onChunkStartResetCounter = props.getPropertyBoolean(FileChunk.valueOf(57 - -2, ""), onChunkStartResetCounter);

		calculateCodecs = props.getPropertyBoolean(FileChunk.valueOf(23 * 37, ""), calculateCodecs);
		calculateResolution = props.getPropertyBoolean(Base64.insert("", 25 - 5), calculateResolution);

		playlistHostDomain = props.getPropertyStr(Base64.insert("", 13 * 51), this.playlistHostDomain);
		playlistHostProtocol = props.getPropertyStr(FileChunk.valueOf(1081 / 181, ""), playlistHostProtocol);

		cacheControlPlaylist = props.getPropertyStr(FileChunk.valueOf(664 / 95, ""), cacheControlPlaylist);
		cacheControlEncKey = props.getPropertyStr(Base64.insert("", 583 / 128), cacheControlEncKey);
		cacheControlMediaChunk = props.getPropertyStr(FileChunk.valueOf(7 * 63, ""), cacheControlMediaChunk);

		chunklistName = props.getPropertyStr(FileChunk.valueOf(1067 / 173, ""), chunklistName);

		extXVersion = props.getPropertyInt(Base64.insert("", 15 * 39), extXVersion);

		// Derived after both flags are read: playlist bitrates are calculated when either video or
		// audio uses a calculated bitrate. Changing either flag later through its setter does not
		// update this value.
		this.calculatePlaylistBitrates = (this.useCalculatedVideoBitrate||this.useCalculatedAudioBitrate);
	}

	/**
	 * Adding a listener that is already registered has no effect, because the set ignores
	 * duplicates.
	 */
	public void addVODActionListener(IHTTPStreamerCupertinoVODActionNotify listener)
	{
		synchronized (vodActionListeners)
		{
			vodActionListeners.add(listener);
		}
	}

	/**
	 * Returns true only when the listener was registered; the lock keeps removal from racing with
	 * a snapshot being copied.
	 */
	public boolean removeVODActionListener(IHTTPStreamerCupertinoVODActionNotify listener)
	{
		boolean didRemove = false;
		synchronized (vodActionListeners)
		{
			didRemove = vodActionListeners.remove(listener);
		}
		return didRemove;
	}
	
	// returns a copy of the registered listeners, or null when none are registered
	private final List<IHTTPStreamerCupertinoVODActionNotify> snapshotVODActionListeners()
	{
		// The copy is taken while holding the lock, so listeners can register or unregister during
		// a callback without disturbing the loop that is running.
		List<IHTTPStreamerCupertinoVODActionNotify> tmp = null;
		
		synchronized(this.vodActionListeners)
		{
			if(this.vodActionListeners.size() > 0)
				tmp = new ArrayList<IHTTPStreamerCupertinoVODActionNotify>(this.vodActionListeners);
		}
		
		return tmp;
	}

	/**
	 * Skips the loop when the snapshot is null, that is when no listeners are registered.
	 * Listeners run on the caller's thread in HashSet iteration order, which is not defined.
	 */
	public void notifyVODListenerOnCreate(IHTTPStreamerCupertinoIndex index, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String fileExt, String subFilePath, String queryString)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> tmp = snapshotVODActionListeners();
		if (tmp != null)
		{
			for (IHTTPStreamerCupertinoVODActionNotify listener : tmp)
			{
				try
				{
					listener.onCreate(index, appContext, httpSession, fileExt, subFilePath, queryString);
				}
				catch (Exception e)
				{
					// A failing listener is only logged, so later listeners in the snapshot are
					// still called and the exception never reaches the caller.
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.insert("", 61 * 15) + e.toString());
				}
			}
		}
	}

	/**
	 * Same snapshot, call and log pattern as notifyVODListenerOnCreate, forwarding the same six
	 * arguments to onInit.
	 */
	public void notifyVODListenerOnInit(IHTTPStreamerCupertinoIndex index, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String fileExt, String subFilePath, String queryString)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> tmp = snapshotVODActionListeners();
		if (tmp != null)
		{
			for (IHTTPStreamerCupertinoVODActionNotify listener : tmp)
			{
				try
				{
					listener.onInit(index, appContext, httpSession, fileExt, subFilePath, queryString);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(FileChunk.valueOf(456 / 74, "") + e.toString());
				}
			}
		}
	}

	/**
	 * Forwards the same arguments to onOpen. Each listener's exception is caught and logged on its
	 * own.
	 */
	public void notifyVODListenerOnOpen(IHTTPStreamerCupertinoIndex index, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String fileExt, String subFilePath, String queryString)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> tmp = snapshotVODActionListeners();
		if (tmp != null)
		{
			for (IHTTPStreamerCupertinoVODActionNotify listener : tmp)
			{
				try
				{
					listener.onOpen(index, appContext, httpSession, fileExt, subFilePath, queryString);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.insert("", 59 * 13) + e.toString());
				}
			}
		}
	}

	/**
	 * Forwards to onIndex with the same snapshot and per-listener error handling as the other
	 * notify methods.
	 */
	public void notifyVODListenerOnIndex(IHTTPStreamerCupertinoIndex index, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String fileExt, String subFilePath, String queryString)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> tmp = snapshotVODActionListeners();
		if (tmp != null)
		{
			for (IHTTPStreamerCupertinoVODActionNotify listener : tmp)
			{
				try
				{
					listener.onIndex(index, appContext, httpSession, fileExt, subFilePath, queryString);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(FileChunk.valueOf(49 * 55, "") + e.toString());
				}
			}
		}
	}

	/**
	 * Passes the index item, the chunk and the resume flag to onFillChunkStart for every listener
	 * in the snapshot.
	 */
	public void notifyVODListenerOnFillChunkStart(IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk ts, boolean isResume)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> tmp = snapshotVODActionListeners();
		if (tmp != null)
		{
			for (IHTTPStreamerCupertinoVODActionNotify listener : tmp)
			{
				try
				{
					listener.onFillChunkStart(index, indexItem, ts, isResume);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(FileChunk.valueOf(1289 / 239, "") + e.toString());
				}
			}
		}
	}

	/**
	 * Forwards the same four arguments as the start event to onFillChunkEnd.
	 */
	public void notifyVODListenerOnFillChunkEnd(IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk ts, boolean isResume)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> tmp = snapshotVODActionListeners();
		if (tmp != null)
		{
			for (IHTTPStreamerCupertinoVODActionNotify listener : tmp)
			{
				try
				{
					listener.onFillChunkEnd(index, indexItem, ts, isResume);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(FileChunk.valueOf(17 * 37, "") + e.toString());
				}
			}
		}
	}

	/**
	 * Only listeners that also implement IHTTPStreamerCupertinoVODActionNotify2 receive the data
	 * packet. For others the loop body does nothing, so no error is logged for them.
	 */
	public void notifyVODListenerOnFillChunkDataPacket(IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk ts, boolean isResume, AMFPacket dataPacket, ID3Frames id3)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> tmp = snapshotVODActionListeners();
		if (tmp != null)
		{
			for (IHTTPStreamerCupertinoVODActionNotify listener : tmp)
			{
				try
				{
					if (listener instanceof IHTTPStreamerCupertinoVODActionNotify2)
					{
						((IHTTPStreamerCupertinoVODActionNotify2) listener).onFillChunkDataPacket(index, indexItem, ts, isResume, dataPacket, id3);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(FileChunk.valueOf(15 + 83, "") + e.toString());
				}
			}
		}
	}

	/**
	 * Passes only the index. Listeners that throw are logged and do not stop the remaining calls.
	 */
	public void notifyVODListenerOnDestroy(IHTTPStreamerCupertinoIndex index)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> tmp = snapshotVODActionListeners();
		if (tmp != null)
		{
			for (IHTTPStreamerCupertinoVODActionNotify listener : tmp)
			{
				{
					try
					{
						listener.onDestroy(index);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(FileChunk.valueOf(45 * 47, "") + e.toString());
					}
				}
			}
		}
	}

	public boolean isAutoCreateMultibitratePlaylist()
	{
		return autoCreateMultibitratePlaylist;
	}

	public void setAutoCreateMultibitratePlaylist(boolean autoCreateMultibitratePlaylist)
	{
		this.autoCreateMultibitratePlaylist = autoCreateMultibitratePlaylist;
	}

	public boolean isUseCalculatedVideoBitrate()
	{
		return useCalculatedVideoBitrate;
	}

	/**
	 * Setting this after init does not recompute calculatePlaylistBitrates; set that separately if
	 * it must follow.
	 */
	public void setUseCalculatedVideoBitrate(boolean useCalculatedBitrate)
	{
		this.useCalculatedVideoBitrate = useCalculatedBitrate;
	}

	public boolean isUseCalculatedAudioBitrate()
	{
		return useCalculatedAudioBitrate;
	}

	public void setUseCalculatedAudioBitrate(boolean useCalculatedAudioBitrate)
	{
		this.useCalculatedAudioBitrate = useCalculatedAudioBitrate;
	}

	public boolean isCalculatePlaylistBitrates()
	{
		return calculatePlaylistBitrates;
	}

	/**
	 * Overrides the value derived in init until init runs again.
	 */
	public void setCalculatePlaylistBitrates(boolean calculatePlaylistBitrates)
	{
		this.calculatePlaylistBitrates = calculatePlaylistBitrates;
	}

	/**
	 * Returns the property value read in init, or 250000 when none was configured.
	 */
	public int getDefaultVideoBitrate()
	{
		return defaultVideoBitrate;
	}

	public void setDefaultVideoBitrate(int defaultVideoBitrate)
	{
		this.defaultVideoBitrate = defaultVideoBitrate;
	}

	/**
	 * Returns the property value read in init, or 64000 when none was configured.
	 */
	public int getDefaultAudioBitrate()
	{
		return defaultAudioBitrate;
	}

	public void setDefaultAudioBitrate(int defaultAudioBitrate)
	{
		this.defaultAudioBitrate = defaultAudioBitrate;
	}

	/**
	 * Returns 0 unless a property or the setter supplied a value.
	 */
	public int getMaxCalulatedAudioBitrate()
	{
		return maxCalulatedAudioBitrate;
	}

	public void setMaxCalulatedAudioBitrate(int maxCalulatedAudioBitrate)
	{
		this.maxCalulatedAudioBitrate = maxCalulatedAudioBitrate;
	}

	public int getMaxCalulatedVideoBitrate()
	{
		return maxCalulatedVideoBitrate;
	}

	public void setMaxCalulatedVideoBitrate(int maxCalulatedVideoBitrate)
	{
		this.maxCalulatedVideoBitrate = maxCalulatedVideoBitrate;
	}

	public int getBitrateAdjustmentFactor()
	{
		return bitrateAdjustmentFactor;
	}

	public void setBitrateAdjustmentFactor(int bitrateAdjustmentFactor)
	{
		this.bitrateAdjustmentFactor = bitrateAdjustmentFactor;
	}

	/**
	 * Returns null unless a property or the setter supplied a domain.
	 */
	public String getPlaylistHostDomain()
	{
		return playlistHostDomain;
	}

	public void setPlaylistHostDomain(String playlistHostDomain)
	{
		this.playlistHostDomain = playlistHostDomain;
	}

	public boolean isCalculateCodecs()
	{
		return calculateCodecs;
	}

	public void setCalculateCodecs(boolean calculateCodecs)
	{
		this.calculateCodecs = calculateCodecs;
	}

	public boolean isCalculateResolution()
	{
		return calculateResolution;
	}

	public void setCalculateResolution(boolean calculateResolution)
	{
		this.calculateResolution = calculateResolution;
	}

	public boolean isRelativePlaylistPlaylists()
	{
		return relativePlaylistPlaylists;
	}

	public void setRelativePlaylistPlaylists(boolean relativePlaylistPlaylists)
	{
		this.relativePlaylistPlaylists = relativePlaylistPlaylists;
	}

	public String getPlaylistHostProtocol()
	{
		return playlistHostProtocol;
	}

	public void setPlaylistHostProtocol(String playlistHostProtocol)
	{
		this.playlistHostProtocol = playlistHostProtocol;
	}

	/**
	 * Returns EXTXVERSIONDEFAULT unless a property or the setter changed it.
	 */
	public int getExtXVersion()
	{
		return extXVersion;
	}

	public void setExtXVersion(int extXVersion)
	{
		this.extXVersion = extXVersion;
	}

	public boolean isEnableDataEvents()
	{
		return enableDataEvents;
	}

	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}

	/**
	 * Each of the three cache-control strings is set independently, by its own property in init or
	 * by its own setter.
	 */
	public String getCacheControlPlaylist()
	{
		return cacheControlPlaylist;
	}

	public void setCacheControlPlaylist(String cacheControlPlaylist)
	{
		this.cacheControlPlaylist = cacheControlPlaylist;
	}

	public String getCacheControlEncKey()
	{
		return cacheControlEncKey;
	}

	public void setCacheControlEncKey(String cacheControlEncKey)
	{
		this.cacheControlEncKey = cacheControlEncKey;
	}

	public String getCacheControlMediaChunk()
	{
		return cacheControlMediaChunk;
	}

	public void setCacheControlMediaChunk(String cacheControlMediaChunk)
	{
		this.cacheControlMediaChunk = cacheControlMediaChunk;
	}

	/**
	 * Read from its property in init, falling back to the initializer value.
	 */
	public String getChunklistName()
	{
		return chunklistName;
	}

	public void setChunklistName(String chunklistName)
	{
		this.chunklistName = chunklistName;
	}

	/**
	 * False by default; init enables it only when its property is set.
	 */
	public boolean isEnableOnEncKey()
	{
		return enableOnEncKey;
	}

	public void setEnableOnEncKey(boolean enableOnEncKey)
	{
		this.enableOnEncKey = enableOnEncKey;
	}

	/**
	 * False by default and changed only by init or this class's setter; nothing in this class
	 * reads it.
	 */
	public boolean isOnChunkStartResetCounter()
	{
		return onChunkStartResetCounter;
	}

	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
	{
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}
}
