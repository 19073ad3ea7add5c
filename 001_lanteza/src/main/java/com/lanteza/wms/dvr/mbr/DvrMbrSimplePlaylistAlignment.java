/*
 * Sets up alignment over several bitrate stores. The constructor merges the first store's
 * application DVR properties into the inherited properties, reads gap sizes and debug flags from
 * them, and picks the time scale. recalculateAlignment builds a new resolver on each call and runs
 * its updateAlignment.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrRecordingListener;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.List;

public class DvrMbrSimplePlaylistAlignment extends DvrMbrPlaylistAlignmentBase implements IDvrRecordingListener,IDvrMbrPlaylistAlignment
{

    public DvrMbrSimplePlaylistAlignment(List<Long> bitrateList, List<IDvrStreamStore> storeList)
    {
    	super(bitrateList, storeList);
    	
    	IApplicationInstance appInst = null; 		
    	for(IDvrStreamStore store : storeList)
    	{
    		// Properties come from the first store that reports an application instance.
    		if(appInst == null)
    			appInst = store.getAppInstance();

    		// If any store lacks video, the alignment type becomes 8, the type DvrMbrUtils uses
    		// for audio entries.
    		if(store.hasVideo() == false)
    			alignmentType = 8;
    	}
    
    	if (appInst != null)
    	{
    		WMSProperties prop = appInst.getDvrProperties();
    		properties.putAll(prop);
    	}
    	
    	// Each gap size keeps its inherited value unless the merged properties override it.
    	minimumPacketTimeGapSize = properties.getPropertyInt(FileChunk.valueOf(2 - -3, ""), minimumPacketTimeGapSize);
    	minimumUtcTimeGapSize = properties.getPropertyInt(FileChunk.valueOf(21 - -64, ""), minimumUtcTimeGapSize);
    	
    	
    	// The resolution debug flag defaults to doDebug before doDebug itself is reread on the
    	// next line.
    	doAlignmentResolutionDebug = properties.getPropertyBoolean(Base64.insert("", 36 + 9), doDebug);
    	doDebug = properties.getPropertyBoolean(FileChunk.valueOf(47 * 39, ""), doDebug);

    	//Packet time or Utc Time?
    	if (properties.getPropertyBoolean(Base64.insert("", 9 * 21), false) == false)
    		timeScale = DvrMbrUtils.chooseAlignmentTimeScale(storeList);
    	else
    		timeScale = IDvrConstants.DvrTimeScale.UTC_TIME;
    }
    
	@Override
	public void recalculateAlignment()
	{
    	DvrMbrSimpleAlignmentResolver mbrAlignmentResolver = new DvrMbrSimpleAlignmentResolver(this);
    	mbrAlignmentResolver.updateAlignment();         
	}
    
 
}
