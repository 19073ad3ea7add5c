/*
 * Holds one cached PlayReady key together with the content id and media id it belongs to. All
 * fields start empty and are filled through the setters.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;

public class BuyDRMKeyCacheEntry
{
	// last time the entry was used (millis): the cache drops it after its timeout
	long timecode = 0;
	private String contentId = null;
	private String mediaId = null;
	private PlayReadyKeyInfo keyInfo = null;

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public String getContentId()
	{
		return contentId;
	}

	public void setContentId(String contentId)
	{
		this.contentId = contentId;
	}

	public String getMediaId()
	{
		return mediaId;
	}

	public void setMediaId(String mediaId)
	{
		this.mediaId = mediaId;
	}

	public PlayReadyKeyInfo getKeyInfo()
	{
		return keyInfo;
	}

	public void setKeyInfo(PlayReadyKeyInfo keyInfo)
	{
		this.keyInfo = keyInfo;
	}
}
