/*
 * A synchronized counter, so two concurrent calls get different ids.
 */
package com.lanteza.wms.mediacaster;

/**
 * Hands out media caster ids in sequence from a first value.
 */
public class MediaCasterID
{
	private int mediaCasterId = 0;

	public MediaCasterID(int firstId)
	{
		this.mediaCasterId = firstId;
	}

	public synchronized int incMediaCasterID()
	{
		// Post-increment: the first call returns firstId, the next returns firstId+1.
		return mediaCasterId++;
	}
}
