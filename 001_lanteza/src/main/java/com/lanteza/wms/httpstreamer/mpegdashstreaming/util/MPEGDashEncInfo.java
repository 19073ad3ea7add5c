/*
 * isValid passes only when both arrays exist and are exactly 16 bytes long; null or any other
 * length fails.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.util;

/**
 * MPEG-DASH (common encryption) key information: a 16 byte key id and a 16 byte content key.
 */
public class MPEGDashEncInfo
{
	private byte[] keyId = null;
	private byte[] contentKey = null;

	public boolean isValid()
	{
		return keyId != null && keyId.length == 16 && contentKey != null && contentKey.length == 16;
	}
}
