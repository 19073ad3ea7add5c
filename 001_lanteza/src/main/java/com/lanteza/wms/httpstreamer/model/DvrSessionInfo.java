/*
 * Holds per-session DVR state: the DVR manager id, the requested playlist and its alignment id, a
 * first chunk index, and a map from base stream names to resolved stream version names. The
 * version map can be seeded at construction, filled by putStreamVersionMapping, or filled on
 * demand by getStreamVersionName, which asks the stream manager for its default streaming store
 * when a base name is unknown and caches the answer.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.HashMap;
import java.util.Map;

public class DvrSessionInfo
{
	protected IApplicationInstance appInstance;
	private String dvrManagerId;
	/**
	 * Keyed by base stream name; the values are version names, and hasStreamVersion searches these
	 * values directly.
	 */
	protected Map<String, String> baseToVersionMapping = new HashMap<String, String>();
	protected DvrPlaylistRequest playlistRequest;
	protected String playlistAlignmentId;
	private long firstChunkIndex = 0;

	public void setPlaylistAlignmentId(String playlistAlignmentId) {
		this.playlistAlignmentId = playlistAlignmentId;
	}

	public DvrPlaylistRequest getPlaylistRequest() {
		return playlistRequest;
	}
	
	public String getPlaylistAlignmentId() {
		return playlistAlignmentId;
	}

	public DvrSessionInfo(IApplicationInstance appInstance, String dvrManagerId)
	{
		this(appInstance, dvrManagerId, null);
	}

	public DvrSessionInfo(IApplicationInstance appInstance, String dvrManagerId, Map<String, String> streamBaseToVersionSeed)
	{
		this(appInstance, dvrManagerId, streamBaseToVersionSeed, null, null);
	}
	
	/**
	 * The seed's entries are copied into this session's own map, so later changes to the seed map
	 * do not reach it; a null seed leaves the map empty.
	 */
	public DvrSessionInfo(IApplicationInstance appInstance, String dvrManagerId, Map<String, String> streamBaseToVersionSeed, DvrPlaylistRequest playlistRequest, String playlistAlignmentId)
	{
		this.appInstance = appInstance;
		this.dvrManagerId = dvrManagerId;
		if (streamBaseToVersionSeed != null)
			baseToVersionMapping.putAll(streamBaseToVersionSeed);
		this.playlistRequest = playlistRequest;
		this.playlistAlignmentId = playlistAlignmentId;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	/**
	 * Searches values, not keys, so it answers whether a name is already the resolved version of
	 * some base name; this is a linear scan over the map.
	 */
	public boolean hasStreamVersion(String streamName)
	{
		return baseToVersionMapping.containsValue(streamName);
	}

	public String getDvrManagerId()
	{
		return dvrManagerId;
	}

	public void putStreamVersionMapping(String baseName, String streamVersionName)
	{
		baseToVersionMapping.put(baseName, streamVersionName);
	}

	/**
	 * With lookup false this only reads the cache and may return null. With lookup true and no
	 * cached entry, a found store's stream name is cached so later calls skip the manager; when no
	 * store is found, null is returned and nothing is cached, so the next call tries again.
	 */
	public String getStreamVersionName(String baseName, boolean lookup)
	{
		String streamVersion = baseToVersionMapping.get(baseName);

		if (lookup && streamVersion == null)
		{
			IDvrStreamStore streamStore = lookupStreamStore(baseName);
			if (streamStore != null)
			{
				streamVersion = streamStore.getStreamName();
				putStreamVersionMapping(baseName, streamVersion);
			}
		}

		return streamVersion;
	}

	private final IDvrStreamStore lookupStreamStore(String baseName)
	{
		// A null manager for this DVR manager id and base name yields null, which leaves the
		// caller's cache untouched.
		IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrManagerId, baseName, false);
		if (streamManager == null)
			return null;
		return streamManager.getDefaultStreamingStore();
	}
	
	public void setFirstChunkIndex(long firstChunkIndex)
	{
		this.firstChunkIndex = firstChunkIndex;
	}
	
	public long getFirstChunkIndex()
	{
		return firstChunkIndex;
	}

	@Override
	public String toString()
	{
		return String.format(FileChunk.valueOf(363 / 55, ""), dvrManagerId, playlistRequest, playlistAlignmentId, baseToVersionMapping, firstChunkIndex);
	}

}
