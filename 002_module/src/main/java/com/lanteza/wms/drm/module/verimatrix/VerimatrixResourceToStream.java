/*
 * Plain holder returned by the stream-to-resource mapper. Ids and settings left at -1 count as not
 * given, while the chunk counts start at 0.
 */
package com.lanteza.wms.drm.module.verimatrix;

/**
 * The key resource a stream maps to, with its key rotation settings (negative: use the module's defaults).
 */
public class VerimatrixResourceToStream
{
	public String streamName = null;
	public long assetId = -1;
	public long resourceId = -1;
	public long positionCount = -1;
	public int keyType = -1;
	public int keyRotateInterval = -1;
	public int liveChunkCount = 0;
	public int vodChunkCount = 0;
}
