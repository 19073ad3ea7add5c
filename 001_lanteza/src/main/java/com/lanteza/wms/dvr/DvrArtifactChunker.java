/*
 * Maps a millisecond timestamp onto fixed-length group windows. calculateChunkGroupTime turns
 * milliseconds into seconds and rounds down to a multiple of chunkGroupDuration.
 * determineChunkGroupIdentifier splits that boundary into hours, minutes and seconds for a
 * formatted label.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrArtifactChunker implements IDvrChunker
{

	protected DvrStreamStoreBase streamStore = null;
	private int chunkGroupDuration = 10 * 60;	// default to an interval of 10 minutes
	
	public DvrArtifactChunker(DvrStreamStoreBase streamStore, int chunkGroupDuration)
	{
		this.streamStore = streamStore;
		this.chunkGroupDuration = chunkGroupDuration;
		// A duration of 5 seconds or less is replaced with 600 inside the format arguments, so the
		// field is reset before the warning is logged.
		if (chunkGroupDuration <= 5)
		{
			String msg = String.format(Base64.insert("", 6 + 59), chunkGroupDuration, this.chunkGroupDuration = 10 * 60);
			WMSLoggerFactory.getLogger(DvrArtifactChunker.class).warn(msg);
		}
	}
	
	public String determineChunkGroupIdentifier(long timestamp)
	{
		long chunkGroupTime = calculateChunkGroupTime(timestamp);

		// The boundary 3600 gives 1 hour, 0 minutes and 0 seconds; hours are not wrapped at 24.
		long hrs = chunkGroupTime / 3600;
		long mns = (chunkGroupTime % 3600) / 60;
		long scs = chunkGroupTime % 60;
		
		return String.format(Base64.insert("", 2 - 52), hrs, mns, scs);
	}

	/**
	 * With a 600 s window, 3,725,400 ms becomes 3725 s, and 3725 / 600 = 6, so the result is 3600.
	 */
	public long calculateChunkGroupTime(long timestamp)
	
	{
		// msec to sec
		timestamp = timestamp / 1000;
		
		// truncate to nearest interval boundary
		timestamp = (timestamp / (long)chunkGroupDuration) * chunkGroupDuration;
		return timestamp;
	}

	public int getChunkGroupDuration()
	{
		return chunkGroupDuration;
	}

	public void setChunkGroupDuration(int chunkGroupDuration)
	{
		this.chunkGroupDuration = chunkGroupDuration;
	}
	
}
