/*
 * Keeps one process-wide cache of playlist alignments, each built for a particular set of stream
 * stores. A request derives a key from the stores' context strings that does not depend on their
 * order. On first use it builds and resolves an alignment, and it registers a listener on each
 * store's DVR manager. A later destroy event from any of those stores evicts the cached entry. The
 * shown reads and writes of the cache map, including the listener's eviction, hold the manager's
 * monitor.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrStoreListener;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

/**
 * Manages the timeline alignments of multiple IDvrStreamStore entities
 * 
 *
 */
public class DvrMbrAlignmentManager
{
	/**
	 * volatile is needed by the double-checked locking in getInstance so that other threads see a
	 * fully constructed instance.
	 */
	private static volatile DvrMbrAlignmentManager instance = null;	
	private final HashMap<String, IDvrMbrPlaylistAlignment> playlistAlignments = new HashMap<String, IDvrMbrPlaylistAlignment>();
	
	private DvrMbrAlignmentManager()
	{
		
	}
	
	
	public static DvrMbrAlignmentManager getInstance()
	{
		if (instance == null)
		{
			synchronized (DvrMbrAlignmentManager.class)
			{
				if (instance == null)
				{
					instance = new DvrMbrAlignmentManager();
				}
			}
		}
		return instance;
	}


	public synchronized IDvrMbrPlaylistAlignment getDvrMbrPlaylistAlignment(String identifier)
	{
		return playlistAlignments.get(identifier);
	}


	/**
	 * Returns null for a null or empty store list. When the key is already cached, the existing
	 * alignment is returned and the given base media element indexes are not used.
	 */
	public synchronized IDvrMbrPlaylistAlignment getDvrMbrPlaylistAlignment(IHTTPStreamerApplicationContext httpStreamerCtx, List<Long> baseMediaElementIndexes, List<IDvrStreamStore> listOfStores)
	{
		IDvrMbrPlaylistAlignment result;
		if (CollectionUtils.isEmpty(listOfStores))
			return null;
			
		String identifier = determineId(listOfStores);
		
		if (!playlistAlignments.containsKey(identifier))
		{
			result = createPlaylistAlignment(httpStreamerCtx, identifier, baseMediaElementIndexes, listOfStores);
			playlistAlignments.put(identifier, result);

			for (IDvrStreamStore store : listOfStores)
			{
				// Each listener carries the cache key, so one store's destruction removes exactly
				// this alignment.
				store.getDvrManager().addDvrStoreListener(new AlignmentStoreListener(identifier));
			}
		}
		else
		{
			result = playlistAlignments.get(identifier);
		}
		return result;
	}

	
	public class AlignmentStoreListener implements IDvrStoreListener
	{

		private String streamId;

		public AlignmentStoreListener(String streamId)
		{
			this.streamId = streamId;
		}

		@Override
		public void dvrStreamStoreCreate(IDvrStreamStore streamStore)
		{

		}

		@Override
		public void dvrStreamStoreInit(IDvrStreamStore streamStore)
		{

		}

		/**
		 * Locks the outer manager, the same monitor its synchronized methods use, so eviction
		 * cannot interleave with lookup or creation.
		 */
		@Override
		public void dvrStreamStoreDestroy(IDvrStreamStore streamStore)
		{
			synchronized (DvrMbrAlignmentManager.this)
			{
				IDvrMbrPlaylistAlignment removal = playlistAlignments.remove(streamId);
			}
		}

		@Override
		public void dvrStreamStorageLoaded(IDvrStreamManager dvrManager, IDvrStreamStore streamStore)
		{
			// Nothing needed here
			
		}

		@Override
		public void dvrStreamStorageDeleted(IDvrStreamStore streamStore, IDvrFileSystem fileSystemBase, boolean fileDeleteSucceeded)
		{
			// Nothing needed here
			
		}
	}


	/**
	 * A boolean property from the streamer context selects the simple alignment and its resolver.
	 * Without a context, or when the property is false, the full variant is used. createAlignment
	 * runs before returning, so the cached alignment is already populated on first use; the
	 * resolver itself is not kept.
	 */
	private IDvrMbrPlaylistAlignment createPlaylistAlignment(IHTTPStreamerApplicationContext httpStreamerCtx, String identifier, List<Long> baseMediaElementIndexes, List<IDvrStreamStore> listOfStores)
	{
		IDvrMbrPlaylistAlignment result = null;
		IDvrMbrAlignmentResolver resolver = null;
		
		boolean useSimpleResolver = false;
		WMSProperties props = null;
		if (httpStreamerCtx != null)
		{
			props = httpStreamerCtx.getProperties();
			useSimpleResolver = props.getPropertyBoolean(Base64.insert("", 25 + 86), useSimpleResolver);
		}
		
		if (useSimpleResolver)
		{
			// Simple alignment with its matching resolver
			DvrMbrPlaylistAlignmentBase simpleResult = new DvrMbrSimplePlaylistAlignment(baseMediaElementIndexes, listOfStores);
			result = simpleResult;
			resolver = new DvrMbrSimpleAlignmentResolver(simpleResult);
		}
		else
		{
			// Full alignment with its matching resolver
			DvrMbrPlaylistAlignmentBase advancedResult = new DvrMbrPlaylistAlignment(baseMediaElementIndexes, listOfStores);
			result = advancedResult;
			resolver = new DvrMbrAlignmentResolver(advancedResult);
		}
		resolver.createAlignment();
			
		return result;
	}


	/**
	 * Context strings go into a TreeSet, so the key is the same whatever the order of the stores,
	 * and a repeated context string counts only once.
	 */
	public String determineId(Collection<IDvrStreamStore> listOfStores)
	{
		String result = null;
		
		TreeSet<String> idSorter = new TreeSet<String>();
		
		for (IDvrStreamStore store : listOfStores)
		{
			String id = store.getContextStr();
			idSorter.add(id);
		}
		
		String postfixFormat = "%s";
		StringBuilder sb = new StringBuilder();
		for (String idFromSorter : idSorter)
		{
			String formatted = String.format(postfixFormat, idFromSorter);
			if (sb.length() > 0)
				sb.append("");
			sb.append(formatted);
		}
		
		result = sb.toString();

		return result;
	}

}
