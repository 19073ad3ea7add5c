/*
 * Contract that maps a timestamp to a chunk group identifier string and holds the group duration.
 */
package com.lanteza.wms.dvr;


public interface IDvrChunker
{
	public String determineChunkGroupIdentifier(long timestamp);
	public int getChunkGroupDuration();
	public void setChunkGroupDuration(int chunkGroupDuration);
}
