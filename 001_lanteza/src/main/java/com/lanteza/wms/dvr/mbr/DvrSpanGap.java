/*
 * Holds one time span, a start and an end value tagged with a time scale, and orders spans by
 * their start so that a list of spans can be sorted.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.dvr.IDvrConstants;

public class DvrSpanGap implements Comparable<DvrSpanGap>
{
	public IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.PACKET_TIME;
	public long startTime = 0;
	public long endTime = 0;
	
	public DvrSpanGap(IDvrConstants.DvrTimeScale timeScale, long startTime, long endTime)
	{
		this.timeScale = timeScale;
		this.startTime = startTime;
		this.endTime = endTime;
	}
	
	public int compareTo(DvrSpanGap spanGap)
	{
		// Only the start value decides the order. The end and the scale are ignored, so start 5
		// against start 2 yields 3, and equal starts compare as 0.
		return (int)(this.startTime - spanGap.startTime);
	}
	
	@Override
	public String toString()
	{
		return String.format(FileChunk.valueOf(1196 / 237, ""), this.startTime, this.endTime, this.timeScale);
	}
}
