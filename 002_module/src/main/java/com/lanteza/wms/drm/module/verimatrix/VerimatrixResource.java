/*
 * Identifies a cached key by asset id, position count and stream name. It keeps the key server's
 * answer next to the fields the key requests read, which keyFetched fills from that answer.
 */
package com.lanteza.wms.drm.module.verimatrix;

/**
 * One key of a resource at a position, as fetched from the key server and cached.
 */
public class VerimatrixResource
{
	public long assetId = -1;
	public long resourcePositionCount = -1;
	public String resourceStreamName = null;

	// as the key server answered
	public byte[] key = null;
	public String location = null;
	public String locationBase = null;
	public long lastAccessTime = 0;

	// as the key requests use it
	public String keyId = null;
	public byte[] keyBytes = null;
	public String url = null;

	public VerimatrixResource(long assetId, long positionCount, String streamName)
	{
		this.assetId = assetId;
		this.resourcePositionCount = positionCount;
		this.resourceStreamName = streamName;
	}

	public static String getPositionId(long assetId, long positionCount, String streamName)
	{
		// For example, asset 12, position 3 and stream "cam" give "12/3/cam"; a null stream name
		// becomes "null".
		return assetId + "/" + positionCount + "/" + streamName;
	}

	public String getPositionId()
	{
		return getPositionId(assetId, resourcePositionCount, resourceStreamName);
	}

	// the key answer as read by the key requests: the key bytes, the key's URL and the base the key URLs are built on
	public void keyFetched()
	{
		// keyBytes refers to the same array as key; it is not a copy.
		keyBytes = key;
		url = location;
		keyId = locationBase;
	}

	/**
	 * Equality and hash follow the position id, so the three id fields must not change while the
	 * resource is a key in a hash set or map.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (!(obj instanceof VerimatrixResource))
			return false;
		return getPositionId().equals(((VerimatrixResource)obj).getPositionId());
	}

	@Override
	public int hashCode()
	{
		return getPositionId().hashCode();
	}
}
