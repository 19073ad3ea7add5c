/*
 * Contract between playback and stores. It picks a stream version for a manager and builds DVR
 * playlist requests from request parameters, for one store or a list of stores. It also tells
 * whether a playlist is ready for them, computes bitrates from a store or from raw entries, and
 * supplies an IDvrMbrPlaylistAlignment for a session.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import java.util.List;
import java.util.Map;

public interface IDvrPlayerAdapter
{
	public String determineStreamVersion(IDvrStreamManager manager, String streamName);
	public boolean isPlaylistReady(IDvrStreamStore dvrStreamStore, DvrPlaylistRequest playlistRequest);
	public boolean isPlaylistReady(List<IDvrStreamStore> dvrStreamStores, DvrPlaylistRequest playlistRequest);
	public int calcBitrate(IDvrStreamStore store, int eMediaLevel, long dt);
	public int calcBitrate(List<DvrManifestEntry> rawEntries);
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext , IDvrStreamStore primarySinglePlaylistStore, Map<String, String> requestParamsMap);
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, List<IDvrStreamStore> multiPlaylistSubStoreList, Map<String, String> requestParamsMap);
	public IDvrMbrPlaylistAlignment getPlaylistAlignment(IHTTPStreamerSession session);
}
