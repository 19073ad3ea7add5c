/*
 * Builds the default playlist request for one DVR stream store or for a list of them. It chooses a
 * time scale, then fills in times from each store's manifest: live content gets only a start, and
 * recorded content gets a start and an end. The single-store entry point always passes the DVR
 * time scale. A list uses packet time unless some store's packet times do not increase, in which
 * case it uses UTC time. A list counts as live only when every store is live. Info logging of the
 * result is switched by a boolean in the application's DVR properties.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrConstants.DvrTimeScale;
import com.lanteza.wms.dvr.mbr.DvrMbrUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.Map;

public class DvrBasePlaylistRequestDelegate
{

	private static final Class<DvrBasePlaylistRequestDelegate> logClass  = DvrBasePlaylistRequestDelegate.class;


	/**
	 * Returns null when the store or its manifest is null. The log line runs after the request is
	 * built, so it reports the final result.
	 */
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext ctx, IDvrStreamStore streamStore, Map<String, String> parameters)
	{
		DvrTimeScale defaultTimeScale = IDvrConstants.DvrTimeScale.DVR_TIME;	// DVR time scale is the default
		DvrPlaylistRequest res = getDefaultPlaylistRequest(defaultTimeScale, streamStore);
		if (isDvrLoggingEnabled(ctx))
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.valueOf(59 * 47, ""), Base64.insert("", 29 * 51), streamStore.getContextStr(), res));
		}
		
		return res;
	}
	
	/**
	 * The property defaults to false. getDvrProperties falls back to an empty property set, so a
	 * missing context, application instance or property set each turn logging off.
	 */
	private final boolean isDvrLoggingEnabled(IHTTPStreamerApplicationContext ctx)
	{
		WMSProperties props = getDvrProperties(ctx);
		return props.getPropertyBoolean(Base64.insert("", -41 - 45), false);
	}

	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext ctx, List<IDvrStreamStore> streamStores, Map<String, String> parameters)
	{
		// The scale is chosen once across all stores, so every store's times are read and compared
		// on the same scale.
		DvrTimeScale defaultTimeScale = chooseTimeScale(streamStores);
		DvrPlaylistRequest res = getDefaultPlaylistRequest(defaultTimeScale, streamStores);
		if (isDvrLoggingEnabled(ctx))
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.insert("", 39 + 80), Base64.insert("", 29 + 123), describeStores(streamStores), res));
		}
		
		return res;
	}

	/**
	 * Appends the same fixed text after each store's context string, so it also trails the last
	 * one; an empty list yields an empty string.
	 */
	private final Object describeStores(List<IDvrStreamStore> streamStores)
	{
		String res = "";
		for (IDvrStreamStore store : streamStores)
		{
			res += store.getContextStr() + Base64.insert("", 56 + 64);
		}
		return res + "";
	}

	/**
	 * A null store gives null; otherwise a live store gets an open-ended request and a recorded
	 * one a bounded request.
	 */
	protected DvrPlaylistRequest getDefaultPlaylistRequest(DvrTimeScale timeScale, IDvrStreamStore streamStore)
	{
		if (streamStore == null)
			return null;
		if (isStoreLive(streamStore))
			return getDefaultLivePlaylistRequest(timeScale, streamStore);
		return getDefaultRecordedPlaylistRequest(timeScale, streamStore);
	}

	protected DvrPlaylistRequest getDefaultLivePlaylistRequest(DvrTimeScale timeScale, IDvrStreamStore streamStore)
	{
		if (streamStore == null)
			return null;
		// The chosen manifest type selects which entries of the manifest are read for the start
		// time.
		int manifestType = chooseManifestType(streamStore);
		IDvrManifest manifest = streamStore.getManifest();
		if (manifest == null)
			return null;
		// -1 means there was no first entry, and the request is then returned without a start.
		long start = getFirstStartTime(timeScale, manifestType, manifest);
		DvrPlaylistRequest res = new DvrPlaylistRequest(timeScale);
		if (start != -1L)
			res.setPlaylistStart(start);
		return res;
	}

	/**
	 * The end comes from the last recorded entry. Each bound is set only when found, so a manifest
	 * with no entries yields a request with neither bound.
	 */
	protected DvrPlaylistRequest getDefaultRecordedPlaylistRequest(DvrTimeScale timeScale, IDvrStreamStore streamStore)
	{
		if (streamStore == null)
			return null;
		int manifestType = chooseManifestType(streamStore);
		IDvrManifest manifest = streamStore.getManifest();
		if (manifest == null)
			return null;
		DvrPlaylistRequest res = new DvrPlaylistRequest(timeScale);
		long start = getFirstStartTime(timeScale, manifestType, manifest);
		long end = getLastEndTime(timeScale, manifestType, manifest);
		if (start != -1L)
			res.setPlaylistStart(start);
		if (end != -1L)
			res.setPlaylistEnd(end);
		return res;
	}

	/**
	 * Gives 9 unless the store has audio but no video, which gives 8; a null store also gets 9.
	 */
	protected int chooseManifestType(IDvrStreamStore streamStore)
	{
		int manifestType = 9;
		if (streamStore != null)
		{
			if (!streamStore.hasVideo() && streamStore.hasAudio())
				manifestType = 8;
		}
		return manifestType;
	}

	/**
	 * A null store counts as live, so null elements do not make areStoresLive return false.
	 */
	protected boolean isStoreLive(IDvrStreamStore streamStore)
	{
		if (streamStore == null)
			return true;
		return streamStore.isLive();
	}

	protected DvrPlaylistRequest getDefaultPlaylistRequest(DvrTimeScale timeScale, List<IDvrStreamStore> streamStores)
	{
		// A null or empty list gives null before any store is read.
		if (CollectionUtils.isEmpty(streamStores))
			return null;
		else if (areStoresLive(streamStores))
			return getDefaultLivePlaylistRequest(timeScale, streamStores);
		else
			return getDefaultRecordedPlaylistRequest(timeScale, streamStores);
	}

	protected DvrPlaylistRequest getDefaultLivePlaylistRequest(DvrTimeScale timeScale, List<IDvrStreamStore> streamStores)
	{
		if (CollectionUtils.isEmpty(streamStores))
			return null;
		int manifestType = chooseManifestType(streamStores);
		// The start is the smallest first-entry start across stores. Stores with no manifest or no
		// first entry are skipped.
		long start = getEarliestStart(timeScale, streamStores, manifestType);
		DvrPlaylistRequest res = new DvrPlaylistRequest();
		res.setTimeScale(timeScale);
		if (start != -1L)
			res.setPlaylistStart(start);
		return res;
	}

	// All stores must have entries...othewise, PlaylistRequest cannot be satisfied completely
	protected DvrPlaylistRequest getDefaultRecordedPlaylistRequest(DvrTimeScale timeScale, List<IDvrStreamStore> streamStores)
	{
		if (CollectionUtils.isEmpty(streamStores))
			return null;
		if (!allStoresHaveEntries(streamStores))
			return null;		// if any store does not have entries, it will fail to satisfy playlist request
		int manifestType = chooseManifestType(streamStores);
		// Start is a minimum and end a maximum over all stores. For example, starts 100 and 40
		// with ends 500 and 700 give a window from 40 to 700.
		long start = getEarliestStart(timeScale, streamStores, manifestType);
		long end = getLatestEnd(timeScale, streamStores, manifestType);
		DvrPlaylistRequest res = new DvrPlaylistRequest();
		if (start != -1L)
			res.setPlaylistStart(start);
		if ( end != -1L)
			res.setPlaylistEnd(end);
		res.setTimeScale(timeScale);
		return res;
	}

	// If all stores handle packet time, then that is preferred
	protected DvrTimeScale chooseTimeScale(List<IDvrStreamStore> streamStores)
	{
		// Starts with packet time and switches to UTC as soon as any non-null store fails the
		// check. Later stores never switch it back. A list with no stores, or with only null
		// stores, keeps packet time.
		DvrTimeScale res = IDvrConstants.DvrTimeScale.PACKET_TIME;
		for (IDvrStreamStore store : streamStores)
		{
			if (store == null)
				continue;
			if (!DvrMbrUtils.arePacketTimesIncreasing(store))	// if not all increase, can't use packet time
			{
				res = IDvrConstants.DvrTimeScale.UTC_TIME;
			}
		}
		return res;
	}

	/**
	 * A null or empty list counts as lacking entries. Otherwise each store needs a manifest that
	 * reports more than zero live entries for that store's own manifest type.
	 */
	private final boolean allStoresHaveEntries(List<IDvrStreamStore> streamStores)
	{
		if (CollectionUtils.isEmpty(streamStores))
			return false;
		for (IDvrStreamStore store : streamStores)
		{
			if (!hasLiveEntries(store))
				return false;
		}
		return true;
	}

	private final boolean hasLiveEntries(IDvrStreamStore store)
	{
		if (store == null)
			return false;
		IDvrManifest manifest = store.getManifest();
		if (manifest == null)
			return false;
		int manifestType = chooseManifestType(store);
		return (manifest.getNumberLiveEntries(manifestType, 0L) > 0);
	}

	/**
	 * A null or empty list is reported as not live. Otherwise any single store that is not live
	 * makes the whole list count as recorded.
	 */
	protected boolean areStoresLive(List<IDvrStreamStore> streamStores)
	{
		if (CollectionUtils.isEmpty(streamStores))
			return false;
		for (IDvrStreamStore store : streamStores)
		{
			if (!isStoreLive(store))
				return false;
		}
		return true;
	}

	protected int chooseManifestType(List<IDvrStreamStore> streamStores)
	{
		// The loop overwrites the result for each store, so the last store decides.
		// Video-with-audio followed by audio-only yields 8, and the reverse order yields 9.
		int manifestType = 9;
		if (!CollectionUtils.isEmpty(streamStores))
		{
			for (IDvrStreamStore store : streamStores)
			{
				manifestType = chooseManifestType(store);
				if (!store.hasVideo() && store.hasAudio())
					manifestType = 8;
			}
		}
		return manifestType;
	}

	/**
	 * Never returns null: a null context, application instance or property set each yield a new
	 * empty WMSProperties, so callers can read it directly.
	 */
	protected WMSProperties getDvrProperties(IHTTPStreamerApplicationContext ctx)
	{
		WMSProperties res = new WMSProperties();	// empty properties
		if (ctx == null)
			return res;
		IApplicationInstance appInst = ctx.getAppInstance();
		if (appInst == null)
			return res;
		WMSProperties props = appInst.getDvrProperties();
		if (props == null)
			return res;
		return props;
	}

	/**
	 * Reads the first entry for the manifest type and takes its start on the chosen scale: start
	 * timecode for DVR time, packet start for packet time, UTC start for UTC time. -1 signals no
	 * manifest or no entry.
	 */
	private final long getFirstStartTime(DvrTimeScale timeScale, int manifestType, IDvrManifest manifest)
	{
		long res = -1L;
		if (manifest == null)
			return res;
		DvrManifestEntry entry = manifest.getFirstEntry(manifestType);
		if (entry == null)
			return res;
		switch (timeScale)
		{
		case DVR_TIME:
			res = entry.getStartTimecode();
			break;
		case PACKET_TIME:
			res = entry.getPacketStartTime();
			break;
		case UTC_TIME:
			res = entry.getUtcStartTime();
			break;
		}
		return res;
	}

	/**
	 * Uses the last recorded entry. DVR time takes its stop timecode directly, while packet and
	 * UTC time add the entry duration to the start; for example, packet start 9000 with duration
	 * 2000 gives 11000.
	 */
	private final long getLastEndTime(DvrTimeScale timeScale, int manifestType, IDvrManifest manifest)
	{
		long res = -1L;
		if (manifest == null)
			return res;
		DvrManifestEntry entry = manifest.getLastRecordedEntry(manifestType);
		if (entry == null)
			return res;
		switch (timeScale)
		{
		case DVR_TIME:
			res = entry.getStopTimecode();
			break;
		case PACKET_TIME:
			res = entry.getPacketStartTime() + entry.getDuration();
			break;
		case UTC_TIME:
			res = entry.getUtcStartTime() + entry.getDuration();
			break;
		}
		return res;
	}

	private final long getEarliestStart(DvrTimeScale timeScale,
			List<IDvrStreamStore> streamStores, int manifestType)
	{
		// -1 doubles as nothing-found-yet. The first valid start is taken as is and later ones can
		// only lower it; -1 is returned if no store yields a start.
		long res = -1L;
		for (IDvrStreamStore store : streamStores)
		{
			IDvrManifest manifest = store.getManifest();
			if (manifest == null)
				continue;
			long start = getFirstStartTime(timeScale, manifestType, manifest);
			if (start == -1L)
				continue;
			if (res == -1L)
				res = start;
			else
				res = Math.min(res, start);
		}
		return res;
	}

	private final long getLatestEnd(DvrTimeScale timeScale,
			List<IDvrStreamStore> streamStores, int manifestType)
	{
		// Mirrors getEarliestStart with Math.max, so later ends can only raise the result, and -1
		// is returned when no store has a last recorded entry.
		long res = -1L;
		for (IDvrStreamStore store : streamStores)
		{
			IDvrManifest manifest = store.getManifest();
			if (manifest == null)
				continue;
			long end = getLastEndTime(timeScale, manifestType, manifest);
			if (end == -1L)
				continue;
			if (res == -1L)
				res = end;
			else
				res = Math.max(res, end);
		}
		return res;
	}

}
