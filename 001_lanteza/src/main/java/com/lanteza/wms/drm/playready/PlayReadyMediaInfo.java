/*
 * Holds a DRM system id with its data, and formats the id for display.
 */
package com.lanteza.wms.drm.playready;

/**
 * The protection box of an MP4 file: the DRM system id and its data.
 */
public class PlayReadyMediaInfo
{
	private byte[] systemId = null;
	private byte[] extraData = null;

	public void setSystemId(byte[] systemId)
	{
		this.systemId = systemId;
	}

	// the system id as a GUID string (8-4-4-4-12 hex digits)
	public String getSystemIdAsString()
	{
		// Anything other than 16 bytes gives null. Example: bytes 00 to 0F give
		// 00010203-0405-0607-0809-0A0B0C0D0E0F, with a dash before bytes 4, 6, 8 and 10.
		if (systemId == null || systemId.length != 16)
			return null;
		StringBuilder str = new StringBuilder();
		for (int i = 0; i < systemId.length; i++)
		{
			if (i == 4 || i == 6 || i == 8 || i == 10)
				str.append('-');
			str.append(String.format("%02X", systemId[i] & 0xff));
		}
		return str.toString();
	}

	public byte[] getExtraData()
	{
		return extraData;
	}

	public void setExtraData(byte[] extraData)
	{
		this.extraData = extraData;
	}
}
