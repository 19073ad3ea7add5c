package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.IDvrTimeMap;
import com.lanteza.wms.dvr.TimeMapRecord;

import java.util.List;

public class DvrMbrUtils 
{
	/**
	 * 
	 * @param stores The list of IDvrStreamStores to check
	 * @return Should be DvrTimeScale.PACKET_TIME or DvrTimeScale.UTC_TIME
	 */
	public static IDvrConstants.DvrTimeScale chooseAlignmentTimeScale(List<IDvrStreamStore> stores)
	{
		IDvrConstants.DvrTimeScale ret = IDvrConstants.DvrTimeScale.PACKET_TIME;
		for(IDvrStreamStore store : stores)
		{
			if (store == null)
				continue;
			
			if (arePacketTimesIncreasing(store) == false)
				ret = IDvrConstants.DvrTimeScale.UTC_TIME;
		}
		
		return ret;
	}
	
	/**
	 * 
	 * @param stores The list of IDvrStreamStores to check
	 * @return The IDvrStreamStore with the earliest start time. Null if none has started recording
	 */
	public static IDvrStreamStore getEarliestStore(IDvrConstants.DvrTimeScale timeScale, List<IDvrStreamStore> stores )
	{
		IDvrStreamStore earliestStore = null;
		long earliestTimecode = -1;
		
		for(IDvrStreamStore store : stores)
		{
			if(store == null)
				continue;
			
			long timecode = getEarliestStartTime(timeScale, store);
			
			if (timecode == -1)
				continue;
			
			if(earliestStore == null || timecode < earliestTimecode)
			{
				earliestTimecode = timecode;
				earliestStore = store;
			}
		}
		
		return earliestStore;
	}
	
	/**
	 * 
	 * @param timeScale
	 * @param store
	 * @return The earliest start time in given timeScale or -1 if store has not started recording in this time scale
	 */
	public static long getEarliestStartTime(IDvrConstants.DvrTimeScale timeScale, IDvrStreamStore store)
	{
        DvrManifestEntry firstEntry = getEarliestEntry(timeScale, store);
		if (firstEntry == null)
			return -1;

		return getTimeForScale(timeScale, firstEntry); 	
	}
	
	/**
	 * 
	 * @param timeScale
	 * @param store
	 * @return The earliest manifest entry for this store given timeScale, null if no video or audio
	 */
	public static DvrManifestEntry getEarliestEntry(IDvrConstants.DvrTimeScale timeScale, IDvrStreamStore store)
	{
		if (store == null)
			return null;
		
    	IDvrManifest manifest = store.getManifest();

    	if (manifest == null)
    		return null;
    	
    	DvrManifestEntry firstEntry = null;
    	long firstTimecode = -1;

        if (manifest.hasAudio())
        {	
	        firstEntry = manifest.getFirstEntry(8);
	        if (firstEntry != null)
	        {
				long timecode = getTimeForScale(timeScale, firstEntry);
				if(timecode != -1)
				{	
					firstTimecode = timecode;
				}
				else
				{
					firstEntry = null;
				}
	        }
        }
        if (manifest.hasVideo())
        {	
	        DvrManifestEntry firstVideoEntry = manifest.getFirstEntry(9);
	        if (firstVideoEntry != null)
	        {
				long timecode = getTimeForScale(timeScale, firstVideoEntry);
				if(timecode != -1 && (firstTimecode == -1 || timecode < firstTimecode))
				{
					firstTimecode = timecode;	
					firstEntry = firstVideoEntry;
				}
	        }
        }
        
        return firstEntry;
	}
	
	
	/**
	 * 
	 * @param timeScale
	 * @param entry
	 * @return Start time of given entry in given timeScale, -1 on fail.
	 */
	private static long getTimeForScale(IDvrConstants.DvrTimeScale timeScale, DvrManifestEntry entry)
	{
		if (entry == null)
			return -1;

		switch(timeScale)
		{
			case DVR_TIME :
				return entry.getStartTimecode();
			case PACKET_TIME:
				return entry.getPacketStartTime();
			case UTC_TIME:
				return entry.getUtcStartTime();
		}
		
		return -1;
	}

	/**
	 * 
	 * @param store
	 * @return true if the packet times for this store are increasing or the store is empty, false if they are not
	 */
	public static boolean arePacketTimesIncreasing(IDvrStreamStore store)
	{
		if (store == null)
			return true;
		
    	IDvrManifest manifest = store.getManifest();

    	if (manifest == null)
    		return true;

    	return isTimeMapIncreasing(manifest.getTimeMap());
	}
	

	private static boolean isTimeMapIncreasing(IDvrTimeMap timeMap )
	{
		if (timeMap == null)
			return true;

		List<TimeMapRecord> timeMapRecords = timeMap.getTimeMap(); 
		
		if(CollectionUtils.isEmpty(timeMapRecords))
			return true;

		if (timeMapRecords.size() < 2)
			return true;

		long lastPacketTimecode;
		long currPacketTimecode;
		
		lastPacketTimecode = timeMapRecords.get(0).packetTimecode;
		
		for (int i = 1; i < timeMapRecords.size(); i++)
		{
			currPacketTimecode = timeMapRecords.get(i).packetTimecode;
			
			if (currPacketTimecode <= lastPacketTimecode)
				return false;
			
			lastPacketTimecode = currPacketTimecode;
		}

		return true;
	}
}
