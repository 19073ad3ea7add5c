/*
 * Keeps one anchor pair under the object's lock and turns packet time codes into DVR time by their
 * offset from it. A packetTime of -1 means there is no anchor yet, and the next call to
 * getDvrTime(long) fixes one.
 */
package com.lanteza.wms.dvr;

/**
 * Maps the packet time codes a store receives onto its DVR time line. A mapping pairs one DVR time with
 * one packet time code; a packet time code maps to the DVR time at the same distance from that pair.
 */
public class DvrTimeMapper
{
	private long dvrTime = 0;
	private long packetTime = -1;

	/**
	 * @param nextDvrTime DVR time the first mapped packet time code gets
	 */
	public DvrTimeMapper(long nextDvrTime)
	{
		this.dvrTime = nextDvrTime;
	}

	public synchronized void setMapping(long dvrTime, long packetTime)
	{
		this.dvrTime = dvrTime;
		this.packetTime = packetTime;
	}

	/**
	 * Drops the mapping: the next packet time code asked for is mapped to nextDvrTime.
	 */
	public synchronized void resetNextDvrTime(long nextDvrTime)
	{
		this.dvrTime = nextDvrTime;
		this.packetTime = -1;
	}

	public synchronized long getDvrTime(long packetTimecode)
	{
		if (packetTime < 0)
		{
			packetTime = packetTimecode;
			return dvrTime;
		}
		// Example: after new DvrTimeMapper(5000), getDvrTime(120000) returns 5000 and anchors
		// there. getDvrTime(120400) then returns 5400, and getDvrTime(119000) returns 4000.
		return dvrTime + (packetTimecode - packetTime);
	}

	/**
	 * @return the DVR time of the current mapping
	 */
	public synchronized long getDvrTime()
	{
		return dvrTime;
	}

	/**
	 * @return the packet time code of the current mapping (-1 if none)
	 */
	public synchronized long getPacketTime()
	{
		return packetTime;
	}

	@Override
	public String toString()
	{
		return "DvrTimeMapper[dvrTime:" + dvrTime + " packetTime:" + packetTime + "]";
	}
}
