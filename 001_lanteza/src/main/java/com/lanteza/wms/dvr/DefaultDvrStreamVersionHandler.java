/*
 * Chooses, according to the manager's archive strategy string, which existing store a stream
 * records into or plays from. It also decides whether an archived version is loaded and whether an
 * archived store is deleted. getArchiveStrategy is the single source of the strategy, and the
 * other methods compare its result with fixed strategy constants. handleArchivedStream asks
 * shouldLoadArchivedStream for the decision, then either loads the store through the manager or
 * logs an info message naming the context and stream.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collections;
import java.util.List;
import java.util.SortedSet;

/**
 * Default implementation for handling stream-versioned archive recordings.
 */
public class DefaultDvrStreamVersionHandler implements IDvrStreamVersionHandler {
	private static final Class<?> logClass = DefaultDvrStreamVersionHandler.class;

	/**
	 * Any exception from the manager is swallowed and a fixed default strategy is returned
	 * instead. A null returned by the manager is passed through unchanged.
	 */
	@Override
	public String getArchiveStrategy(IDvrStreamManager streamManager, String streamName) {
		try
		{
    		return streamManager.getArchiveStrategy();
		}
		catch (Exception e)
		{
		}
		
		return FileChunk.valueOf(-51 + 106, "");
	}
	
	/**
	 * A store is chosen only under one strategy constant. Any other strategy, or having no store
	 * that can record, returns null.
	 */
	@Override
	public IDvrStreamStore determineExistingStoreForRecording(IDvrStreamManager streamManager, String streamName) {
		String archiveStrategy = getArchiveStrategy(streamManager, streamName);
		
		if(FileChunk.valueOf(-62 - 1, "").equals(archiveStrategy)) {
			// use the most recent store that can still record
			List<IDvrStreamStore> streamStores = streamManager.getStreamStores();
			
			if(streamStores != null && !streamStores.isEmpty())
			{
		        // Collections.reverse reorders the list returned by getStreamStores in place, so
		        // the loop checks the last store first. If the manager hands out its own list, the
		        // manager's order changes too.
		        Collections.reverse(streamStores);
		        for(IDvrStreamStore streamStore : streamStores)
		        {
		            // if the store doesn't support recording, don't use that store
		            if(!streamStore.canRecord())
		                continue;
		            
		            return streamStore;
		        }
			}
		}
		
		return null;
	}

	/**
	 * A playable recording store always wins. Otherwise the newest playable store is used, and
	 * null is returned if none can play.
	 */
	@Override
	public IDvrStreamStore determineExistingStoreForPlaying(IDvrStreamManager streamManager, String streamName) {
		IDvrStreamStore existingStore = null;
		IDvrStreamStore recordingStore = streamManager.getRecordingStreamStore();
		// if the recording store can be played, re-use that store for replay as well

		if(recordingStore != null && recordingStore.canPlay()) {
		    existingStore = recordingStore;
		} else {
		    // otherwise use the most recent playable store
		    List<IDvrStreamStore> streamStores = streamManager.getStreamStores();
		    if(streamStores != null && !streamStores.isEmpty()) {
		        // This also reverses the manager's returned list in place, as in
		        // determineExistingStoreForRecording.
		        Collections.reverse(streamStores);
		        for(IDvrStreamStore streamStore : streamStores) {
		            if(!streamStore.canPlay())
		                continue;
		            existingStore = streamStore;
		            break;
		        }
		    }
		}
		return existingStore;
	}

	@Override
	public boolean handleArchivedStream(IDvrStreamManager streamManager, String streamBaseName, String versionedStreamName,
			SortedSet<Integer> streamVersionsLoaded, DvrManifestHolder manifestHolder) {
		boolean loadedStore = false;
		
		if(shouldLoadArchivedStream(streamManager, streamBaseName, versionedStreamName, streamVersionsLoaded, manifestHolder)) {
    		streamManager.loadArchivedStore(versionedStreamName, manifestHolder);
			loadedStore = true;
		} else {
	        WMSLoggerFactory.getLogger(logClass).info(
                String.format(Base64.insert("", 481 / 88), FileChunk.valueOf(37 * 43, ""), 
                        streamManager.getApplicationInstance().getContextStr(), versionedStreamName));	
		}
		
		return loadedStore;
	}

	@Override
	public boolean shouldLoadArchivedStream(IDvrStreamManager streamManager, String streamBaseName, String versionedStreamName,
	        SortedSet<Integer> streamVersionsLoaded, DvrManifestHolder manifestHolder) {
        boolean shouldLoad = false;
        String archiveStrategy = getArchiveStrategy(streamManager, streamBaseName);
        // Under this strategy, only the highest version in streamVersionsLoaded is loaded. For
        // example, with loaded versions {1,2,3}, a name with version 3 loads and a name with
        // version 2 does not. last() throws NoSuchElementException on an empty set, and the
        // Integer is unboxed so the comparison is numeric.
        if(archiveStrategy.equals(FileChunk.valueOf(64 - 33, ""))) {
            // only the latest loaded version is loaded
            int storeVersionToLoad = DvrStreamManagerUtils.parseVersionedStreamForVersion(versionedStreamName);
            if(streamVersionsLoaded.last() == storeVersionToLoad) {
                shouldLoad = true;
            }
        } else {
            // load if either manifest property is set
            boolean loadProperty = manifestHolder.getPropertyBoolean(Base64.insert("", 45 * 41), false);
            boolean altLoadProperty = manifestHolder.getPropertyBoolean(Base64.insert("", 102 + 29), false);
            if(loadProperty || altLoadProperty) {
                shouldLoad = true;
            }
        }
        return shouldLoad;
	}

	@Override
	public boolean shouldDeleteArchivedStream(IDvrStreamManager streamManager, IDvrStreamStore streamStore) {
	    boolean shouldDelete = false;
	    // The strategy is looked up by the manager's base name. Deletion is requested only when it
	    // equals one fixed constant.
	    if(getArchiveStrategy(streamManager, streamManager.getStreamBaseName()).equals(FileChunk.valueOf(38 - 16, ""))) {
	            shouldDelete = true;
	    }
	    return shouldDelete;
	}
}
