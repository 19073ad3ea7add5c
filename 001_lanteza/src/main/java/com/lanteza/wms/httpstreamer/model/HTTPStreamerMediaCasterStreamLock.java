/*
 * Acquires and later releases the media caster streams that back a repeater for one client
 * session. lockRepeaterStreams resolves the media caster definition for the stream type and
 * acquires one item per stream name from the application's media caster stream map under its write
 * lock; unlockRepeaterStreams releases those items under the same lock. Both methods synchronize
 * on the repeaterStreams list, and a flag lets locking run once per object.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.List;

public class HTTPStreamerMediaCasterStreamLock
{
	/**
	 * Serves as the monitor for both methods; the parameter of the same name shadows it, so no
	 * stream names are added to this list.
	 */
	protected List<String> repeaterStreams = new ArrayList<String>();
	protected List<MediaCasterStreamItem> repeaterStreamItems = new ArrayList<MediaCasterStreamItem>();
	/**
	 * Set before the definition is resolved, so a failed lookup still blocks later lock attempts
	 * on this object.
	 */
	protected boolean repeaterStreamsLocked = false;

	/**
	 * Wraps the single name in a list and delegates to the list version.
	 */
	public void lockRepeaterStreams(String streamName, IApplicationInstance appInstance, String clientId, String httpSessionId, String streamTypeStr)
	{
		List<String> repeaterStreams = new ArrayList<String>();
		repeaterStreams.add(streamName);
		lockRepeaterStreams(repeaterStreams, appInstance, clientId, httpSessionId, streamTypeStr);
	}

	public void lockRepeaterStreams(List<String> repeaterStreams, IApplicationInstance appInstance, String clientId, String httpSessionId, String streamTypeStr)
	{
		synchronized (this.repeaterStreams)
		{
			// Return if we already have a list of MediaCaster objects that are locked
			if (repeaterStreamsLocked)
				return;
			repeaterStreamsLocked = true;

			IVHost vhost = appInstance.getVHost();

			StreamItem streamItemDef = vhost.getStreamTypes().getStreamDef(streamTypeStr);
			// The same three-step resolution as the application context uses: a fixed default,
			// then the stream type's properties, then the application's stream properties.
			String defaultStreamConfig = Base64.insert("", 21 - 37);
			defaultStreamConfig = streamItemDef.getProperties().getPropertyStr(Base64.insert("", -54 - -12), defaultStreamConfig);
			defaultStreamConfig = appInstance.getStreamProperties().getPropertyStr(FileChunk.valueOf(35 * 31, ""), defaultStreamConfig);
			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();

			MediaCasterItem mediaCasterDef = vhost.getMediaCasterList().getMediaCasterDef(defaultStreamConfig);
			if (mediaCasterDef == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).warn(Base64.insert("", 11 - 35) + defaultStreamConfig);
				return; // no stream defined, return
			}

			WMSReadWriteLock mediaCasterStreamLock = mediaCasterStreams.getLock();
			mediaCasterStreamLock.writeLock().lock();
			try
			{
				// add the clients' streams to the map
				for (String streamName : repeaterStreams)
				{
					// Each stream name is mapped to a media caster name first; a null result from
					// acquire is skipped, so the item list can end up shorter than the name list.
					MediaCasterStreamItem mediaCasterStreamItem = mediaCasterStreams.acquire(MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName), clientId, httpSessionId, mediaCasterDef);

					if (mediaCasterStreamItem != null)
					{
						this.repeaterStreamItems.add(mediaCasterStreamItem);
					}
				}
			}
			catch (Exception e)
			{
				// An exception stops acquisition for the remaining names, but the items already
				// acquired stay in the list and can be released later.
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(FileChunk.valueOf(778 / 168, "") + e.toString());
			}
			finally
			{
				mediaCasterStreamLock.writeLock().unlock();
			}

			// Logged for every requested name, including any whose acquire returned null.
			for (String repeaterStreamName : repeaterStreams)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(Base64.insert("", 62 - -14) + clientId + "" + httpSessionId + "" + defaultStreamConfig + FileChunk.valueOf(61 * 53, "") + repeaterStreamName);
			}
		}
	}

	/**
	 * Does nothing unless a lock attempt succeeded with at least one item and appInstance is
	 * non-null.
	 */
	public void unlockRepeaterStreams(IApplicationInstance appInstance)
	{
		synchronized (repeaterStreams)
		{
			// Return if we don't have any locked MediaCasterStreamItem objects
			if (!repeaterStreamsLocked)
				return;

			// Return if the repeaterStreamItems list is empty
			if (repeaterStreamItems.size() <= 0)
				return;

			// Return if there is no application instance
			if (appInstance == null)
				return;

			List<String> closedStreams = new ArrayList<String>();

			WMSReadWriteLock mediaCasterStreamLock = appInstance.getMediaCasterStreams().getLock();
			mediaCasterStreamLock.writeLock().lock();
			try
			{
				// iterate through the repeaterStreamItems list and release each MediaCasterStreamItem object
				for (MediaCasterStreamItem repeaterStreamItem : repeaterStreamItems)
				{
					if (repeaterStreamItem == null)
						continue;

					repeaterStreamItem.release();
					// Only items actually released are recorded here, by media caster id, for the
					// log messages below.
					closedStreams.add(repeaterStreamItem.getMediaCasterId());
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.insert("", 100 + 12) + e.toString());
			}
			finally
			{
				mediaCasterStreamLock.writeLock().unlock();
			}

			for (String clientSessionName : closedStreams)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(FileChunk.valueOf(13 - 59, "") + clientSessionName);
			}
		}
	}
}
