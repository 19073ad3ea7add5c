/*
 * Holds a byte array set by setMessage, stored as given and not copied.
 */
package com.lanteza.wms.mediacaster;

/**
 * The bytes of one decoded media caster message
 */
public class MediaCasterMessage
{
	private byte[] message = null;

	public void setMessage(byte[] message)
	{
		this.message = message;
	}
}
