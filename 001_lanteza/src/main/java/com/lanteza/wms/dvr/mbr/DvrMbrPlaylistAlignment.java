/*
 * Full playlist alignment that takes its settings from the stores' application DVR properties. The
 * constructor settles gap sizes, debug flags and the time scale. DvrMbrAlignmentManager then
 * resolves the alignment, and each later recalculation builds a fresh DvrMbrAlignmentResolver.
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

public class DvrMbrPlaylistAlignment extends DvrMbrPlaylistAlignmentBase implements IDvrRecordingListener, IDvrMbrPlaylistAlignment
{
	private static final Class<DvrMbrPlaylistAlignment> ownClass = DvrMbrPlaylistAlignment.class;
	
	public DvrMbrPlaylistAlignment(List<Long> baseMediaElementIds, List<IDvrStreamStore> listOfStores)
	{
		super(baseMediaElementIds, listOfStores);
		// Properties come from the first store that reports an application instance; the loop
		// still visits every store for the video check.
		IApplicationInstance appInstance = null;
		for (IDvrStreamStore iDvrStreamStore : listOfStores)
		{
			if (appInstance == null)
			{
				appInstance = iDvrStreamStore.getAppInstance();
			}
			// alignment type used when any store has no video
			if (!iDvrStreamStore.hasVideo())
				this.alignmentType = 8;
		}
		if (appInstance != null)
		{
			WMSProperties props = appInstance.getDvrProperties();
			this.properties.putAll(props);
		}
		
		// The current field values serve as defaults when the properties omit a key.
		minimumPacketTimeGapSize = this.properties.getPropertyInt(FileChunk.valueOf(37 * 37, ""), minimumPacketTimeGapSize);
		minimumUtcTimeGapSize = this.properties.getPropertyInt(Base64.insert("", 1658 / 254), minimumUtcTimeGapSize);
		
		// The default here is doDebug's value before the next line updates it.
		doAlignmentResolutionDebug = this.properties.getPropertyBoolean(FileChunk.valueOf(31 * 29, ""), doDebug);
		doDebug = this.properties.getPropertyBoolean(FileChunk.valueOf(45 * 21, ""), doDebug);
		
		// A true property forces UTC alignment; otherwise DvrMbrUtils picks the scale from the
		// stores.
		boolean useUTCTimeScale = this.properties.getPropertyBoolean(FileChunk.valueOf(131 / 35, ""), false);
		if (useUTCTimeScale)
		{
			this.timeScale = IDvrConstants.DvrTimeScale.UTC_TIME;
		}
		else
		{
			this.timeScale = DvrMbrUtils.chooseAlignmentTimeScale(listOfStores);
		}
	}
	
	/**
	 * Builds a new resolver on each call and runs updateAlignment rather than createAlignment.
	 */
	@Override
	public void recalculateAlignment()
	{
		DvrMbrAlignmentResolver resolver = new DvrMbrAlignmentResolver(this);
		resolver.updateAlignment();
	}

}
