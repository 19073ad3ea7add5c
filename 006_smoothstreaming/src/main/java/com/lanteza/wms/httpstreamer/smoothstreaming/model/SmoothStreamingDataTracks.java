/*
 * Has only a constructor taking a lock object, and keeps no fields.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.model;

/**
 * The data tracks of a live Smooth stream, held by its packetizer (the manifest asks each data track handler for its track).
 */
public class SmoothStreamingDataTracks
{
	public SmoothStreamingDataTracks(Object lock)
	{
	}
}
