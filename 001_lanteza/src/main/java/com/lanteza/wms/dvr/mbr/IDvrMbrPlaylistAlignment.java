/*
 * Groups per-stream alignment entries of a multi-bitrate DVR set, found by stream name or by
 * bitrate, with each bitrate tied to its own stream store. Lookups map an index or a time in a
 * store to an aligned entry or to a playlist index. The bitrate set can be narrowed to the rates
 * below or above a given one.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamStore;
import java.util.Set;

public interface IDvrMbrPlaylistAlignment
{
	public WMSProperties getProperties();
	public void add(DvrPlaylistAlignmentEntry entry);
	public DvrPlaylistAlignmentEntry get(String streamName);
	public int size();
	public long getPlaylistIndexByStoreIndex(IDvrStreamStore store, long idx);
	public DvrMbrAlignedEntry getAlignedEntryByIndex(IDvrStreamStore store, long idx);
	public DvrMbrAlignedEntry getAlignedEntryByTime(IDvrStreamStore store, long time);
	public String getId();
	public int getAlignmentType();
	public Set<Long> getBitRates();
	public Set<Long> getLowerBitRates(Long playlistBitRate);
	public Set<Long> getHigherBitRates(Long playlistBitRate);
	public IDvrStreamStore getStore(Long bitRate);
	public DvrPlaylistAlignmentEntry getAlignmentByBitrate(Long bitRate);
	public IDvrConstants.DvrTimeScale getTimeScale();
	public int getMinimumGapSize();
}
