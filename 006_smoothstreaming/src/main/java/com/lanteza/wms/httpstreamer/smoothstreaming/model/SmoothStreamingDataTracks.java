package com.lanteza.wms.httpstreamer.smoothstreaming.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The data tracks of a live Smooth stream, guarded by the packetizer's manifest lock.
 */
public class SmoothStreamingDataTracks
{
	private Object lock = null;
	private List<SmoothStreamingDataTrack> tracks = new ArrayList<SmoothStreamingDataTrack>();

	public SmoothStreamingDataTracks(Object lock)
	{
		this.lock = lock;
	}

	public void addDataTrack(SmoothStreamingDataTrack track)
	{
		synchronized (lock)
		{
			tracks.add(track);
		}
	}

	public List<SmoothStreamingDataTrack> getDataTracks()
	{
		synchronized (lock)
		{
			return new ArrayList<SmoothStreamingDataTrack>(tracks);
		}
	}
}
