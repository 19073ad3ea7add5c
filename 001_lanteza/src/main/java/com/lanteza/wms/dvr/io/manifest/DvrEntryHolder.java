/*
 * Holds the raw attribute values of one entry read from a container manifest:
 * DvrManifestContainerParser fills it, and DvrManifestReader picks fields by type to build
 * manifest entries.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.io.FileChunk;

public class DvrEntryHolder
{
	public int index;
	public int type;
	public long start;
	public long stop;
	public int size;
	public String path;

	public String audioCodec;
	public String videoCodec;

	public String metadata;

	public long dvrTime;
	public long packetTime;
	public int chunkIndex;
	public long utcTime;
	public String name;
	
	public String encBase64;
	
	/**
	 * Arguments are positional, so the parser's call must pass its fifteen values in this same
	 * order.
	 */
	public DvrEntryHolder(int index, int type, long start, long stop, int size, String path, String audioCodec, String videoCodec, String metadata, long dvrTime, long packetTime, int chunkIndex, long utcTime, String name, String encBase64)
	{
		this.index = index;
		this.type = type;
		this.start = start;
		this.stop = stop;
		this.size = size;
		this.path = path;
		this.audioCodec = audioCodec;
		this.videoCodec = videoCodec;
		this.metadata = metadata;
		this.dvrTime = dvrTime;
		this.packetTime = packetTime;
		this.chunkIndex = chunkIndex;
		this.utcTime = utcTime;
		this.name = name;
		this.encBase64 = encBase64;
	}
	
	/**
	 * Arguments follow the format string's placeholders in order, so adding a field means changing
	 * both together.
	 */
	@Override
	public String toString()
	{		return String.format(FileChunk.valueOf(594 / 117, ""), 
				index, type, start, stop, 
				size, path, 
				dvrTime, packetTime, utcTime, chunkIndex, 
				name, 
				audioCodec, videoCodec, metadata, encBase64);
	}
}
