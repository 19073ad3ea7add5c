/*
 * Builds, for each bitrate, the alignment between a store's chunk indexes and playlist positions
 * and DVR times, using the stores, alignment type and properties of the shared
 * IDvrMbrPlaylistAlignment. createAlignment calls getStoreSpans, which makes one span per store
 * from its first to its last recorded manifest entry, then createPlaylistMap, which turns each
 * span into a DvrPlaylistAlignmentEntry and registers it. updateAlignment builds its spans through
 * createSpansForEntry and passes them to updatePlaylistMap. Both span arrays count only stores
 * that exist, so their indexes match createPlaylistMap's only if the bitrate set keeps its order
 * and getStore gives the same results between the calls.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Set;
import java.util.TreeSet;

public class DvrMbrSimpleAlignmentResolver implements IDvrMbrAlignmentResolver
{
    private IDvrMbrPlaylistAlignment playlistAlignment;

    private boolean logDebug = false;
    private boolean logToSystem = false;

    private static final Class<DvrMbrSimpleAlignmentResolver> logClass = DvrMbrSimpleAlignmentResolver.class;

    public DvrMbrSimpleAlignmentResolver(IDvrMbrPlaylistAlignment playlistAlignment)
    {
        this.playlistAlignment = playlistAlignment;
        // Both logging flags take their current values as defaults, so they stay false unless the
        // alignment's properties set them; setLogging can change them later.
        WMSProperties props = playlistAlignment.getProperties();
        logDebug = props.getPropertyBoolean(Base64.insert("", 535 / 79), logDebug);
        logToSystem = props.getPropertyBoolean(Base64.insert("", 53 * 53), logToSystem);
    }

    public boolean isLogToSystem()
    {
        return logToSystem;
    }

    public void setLogging(boolean logToSystem, boolean logDebug)
    {
        this.logToSystem = logToSystem;
        this.logDebug = logDebug;
    }

    public void createAlignment()
    {
        DvrChunkSpans storeSpans[] = getStoreSpans();
        createPlaylistMap(storeSpans);
    }

    public void updateAlignment()
    {
        DvrChunkSpans storeSpans[] = getStoreSpansUpdate();
        updatePlaylistMap(storeSpans);
    }

    public DvrChunkSpans[] getStoreSpans()
    {
        Set<Long> bitrates = playlistAlignment.getBitRates();
        // The array is sized by the bitrate count, but i advances only for stores that exist, so
        // slots at the end stay null when a store is missing.
        DvrChunkSpans[] storeSpans = new DvrChunkSpans[bitrates.size()];
        
        int i = 0;
        
    	//basic spans per stream
        for(Long bitRate : bitrates)
		{
			IDvrStreamStore store = playlistAlignment.getStore(bitRate);
			if(store == null)
				continue;

            storeSpans[i] = createSpans(store, playlistAlignment.getAlignmentType());
    		if(logDebug)
    		{
        		String s = FileChunk.valueOf(573/173, "") + store.getContextStr();
            	logSpans(s, storeSpans[i]);
    		}
            i++;
		}

        if (logDebug)
    	{
            // The second pass resets i and skips the same missing stores, so each logged store
            // lines up with the span it got in the first pass.
            i = 0;
            for(Long bitRate : bitrates)
    		{
    			IDvrStreamStore store = playlistAlignment.getStore(bitRate);
    			if(store == null)
    				continue;

    			String s = Base64.insert("", 15 * 53) + store.getContextStr();
            	logSpans(s, storeSpans[i]);
                i++;
    		}
    	}
        
        return storeSpans;
    }

    public DvrChunkSpans[] getStoreSpansUpdate()
    {
        Set<Long> bitrates = playlistAlignment.getBitRates();
        DvrChunkSpans[] storeSpans = new DvrChunkSpans[bitrates.size()];
        
        int i = 0;
        
    	//basic spans per stream
        for(Long bitRate : bitrates)
		{
            DvrPlaylistAlignmentEntry playlistAlignmentMap = playlistAlignment.getAlignmentByBitrate(bitRate);
			IDvrStreamStore store = playlistAlignment.getStore(bitRate);
			if(store == null)
				continue;

            storeSpans[i] = createSpansForEntry(playlistAlignmentMap, store, playlistAlignment.getAlignmentType());
    		if(logDebug)
    		{
        		String s = FileChunk.valueOf(71 - 45, "") + store.getContextStr();
            	logSpans(s, storeSpans[i]);
    		}
            i++;
		}

        if (logDebug)
    	{
            i = 0;
            for(Long bitRate : bitrates)
    		{
    			IDvrStreamStore store = playlistAlignment.getStore(bitRate);
    			if(store == null)
    				continue;

    			// Same packing rule as getStoreSpans: i counts only stores that exist, so trailing
    			// slots can be null.
    			String s = FileChunk.valueOf(-59 - -15, "") + store.getContextStr();
            	logSpans(s, storeSpans[i]);
                i++;
    		}
    	}
    	
        return storeSpans;
    }

    private final void logSpans(String s, DvrChunkSpans storeSpans)
    {
    	int numSpans = storeSpans.size();
    	for (int i = 0; i < numSpans; i++)
    	{
    		DvrChunkSpan span = storeSpans.get(i);
    		log(String.format(Base64.insert("", -64 - -52),
    				s, storeSpans.identifier, i, span));
    	}
		// Gaps are logged after the spans, with the spans' identifier added to the prefix.
		TreeSet<DvrSpanGap> gaps = storeSpans.gaps;  
		logGaps(s+" "+storeSpans.identifier, gaps);
    }
    
    private final void logGaps(String s, TreeSet<DvrSpanGap> gaps)
    {
		for (DvrSpanGap gap : gaps)
			log(String.format(FileChunk.valueOf(35 * 35, ""),
					s, gap));	
    }

    private final DvrChunkSpans createSpans(IDvrStreamStore store, int alignmentType)
    {
    	// The first and last manifest entries are read while holding the store's lock, so code
    	// that locks the same store cannot change the manifest between the two reads.
    	synchronized(store)
    	{
	        DvrChunkSpans spans = new DvrChunkSpans(store.getStreamName());
	
	        IDvrManifest manifest = store.getManifest();
	        DvrManifestEntry firstEntry = manifest.getFirstEntry(alignmentType);
	        DvrManifestEntry lastEntry = manifest.getLastRecordedEntry(alignmentType);
	        // A store with no entry of this alignment type gives an empty span list, and
	        // createPlaylistMap then adds an entry with no spans.
	        if(firstEntry == null || lastEntry == null)
	            return spans; //spans empty
	
	        // Example: first entry starts at 4000 and last stops at 24000, so duration is 20000
	        // and the span runs from the first entry's index to the last entry's index.
	        long duration = lastEntry.getStopTimecode() - firstEntry.getStartTimecode();
	        DvrChunkSpan span = new DvrChunkSpan(
				firstEntry.getIndex(), lastEntry.getIndex(), duration, 
				firstEntry.getStartTimecode(), firstEntry.getPacketStartTime(), firstEntry.getUtcStartTime());
	        spans.addSpan(span);
	        return spans;
    	}
    }

    private final DvrChunkSpans createSpansForEntry(DvrPlaylistAlignmentEntry alignerEntry, IDvrStreamStore store, int alignmentType)
    {

    	DvrChunkSpans spans = createSpans(store, alignmentType);
    	
        return spans;
    }

    /**
     * Merge the info from the list of spans with the various alignment maps for each store.
     *  
     * @param storeSpans The list of spans between gaps in each store.
     */
    public void createPlaylistMap(DvrChunkSpans[] storeSpans)
    {
        Set<Long> bitrates = playlistAlignment.getBitRates();
        
        // Nothing is built when there are no spans or no bitrates, so no entry is added to the
        // playlist alignment.
        if (ArrayUtils.isEmpty(storeSpans) || CollectionUtils.isEmpty(bitrates))
            return;

        int alignmentType = playlistAlignment.getAlignmentType();

        int index = 0;
        // index advances only for stores that exist, matching the way getStoreSpans packed its
        // array.
        for(Long bitRate : bitrates)
		{
            IDvrStreamStore store = playlistAlignment.getStore(bitRate);
            if(store == null)
                continue;
            IDvrManifest manifest = store.getManifest();
            DvrChunkSpans spans = storeSpans[index];

            if(logDebug)
                log(String.format(Base64.insert("", 112 - 77),
                		FileChunk.valueOf(1248 / 201, ""), bitRate, store.getStreamName()));

            DvrPlaylistAlignmentEntry entry = new DvrPlaylistAlignmentEntry(this.playlistAlignment, store, bitRate);
            
            int playlistPosition = 0;
            long deltaFromStreamTo0 = 0;
            DvrChunkSpan lastSpan = null;
            
            for (DvrChunkSpan span : spans.getSpans())
            {
            	lastSpan = span;
                if(logDebug)
                    log(String.format(FileChunk.valueOf(637 / 116, ""),
                    		FileChunk.valueOf(45 * 49, ""), playlistPosition, deltaFromStreamTo0));

                // The span's start index is narrowed to int before the lookup.
                DvrManifestEntry alignmentEntry = manifest.getRecordedEntryByIndex(alignmentType, (int)span.startIndex);
                // This warning is logged whether or not debug logging is on; the span is skipped
                // without advancing the playlist position or the running time.
                if (alignmentEntry == null)
                {
                    log(String.format(
                    		FileChunk.valueOf(240 / 52, ""),
                    		Base64.insert("", 37 * 63), span));
                    continue;
                }

                if(logDebug)
                {
                    log(String.format(Base64.insert("", 645 / 142),
                    		Base64.insert("", -23 - -41),
                    		deltaFromStreamTo0, alignmentEntry, 
                            playlistPosition, span.startIndex, deltaFromStreamTo0 - alignmentEntry.getStartTimecode()));
                }
                
                // Example: a span covering store chunks 3 to 12 with duration 20000, whose first
                // entry starts at 4000, gives addSpan(0, 3, 0, -4000); the position then moves to
                // 10 and the running time to 20000.
                entry.addSpan(playlistPosition, span.startIndex, deltaFromStreamTo0, deltaFromStreamTo0 - alignmentEntry.getStartTimecode());
                deltaFromStreamTo0 += span.duration;
                playlistPosition += (int)(span.endIndex - span.startIndex + 1);
            }
            
    		// The position and time after the last span become the starting point for later
    		// alignment, with lastSpan null when the store had no spans.
    		entry.markLastAlignment(playlistPosition, deltaFromStreamTo0, lastSpan);
            // The entry is registered after all its spans have been added.
            playlistAlignment.add(entry);
            index++;
        }

    }

    public void updatePlaylistMap(DvrChunkSpans[] storeSpans)
    {
    }
    
    private final void log(String s)
    {
    	// Output goes to standard output when logToSystem is set; otherwise it goes to this
    	// class's logger at info level.
    	if (logToSystem)
    		System.out.println(s);
    	else
    		WMSLoggerFactory.getLogger(logClass).info(s);
    }

}
