/*
 * Holds one SPS and any number of PPSs, and formats them as the profile-level-id and
 * sprop-parameter-sets values of RFC 6184.
 */
package com.lanteza.wms.media.h264;

import java.util.ArrayList;
import java.util.List;

/**
 * The parameter sets of an AVCDecoderConfigurationRecord, each without length prefix.
 */
public class H264CodecConfigParts
{
	public byte[] sps = null;
	public List<byte[]> ppss = new ArrayList<byte[]>();

	/**
	 * profile-level-id of RFC 6184: profile_idc, constraint flags and level_idc of the SPS as 6 hex digits.
	 */
	public String getProfileLevelIdStr()
	{
		// Fewer than 4 bytes yields an empty string rather than a partial id.
		if (sps == null || sps.length < 4)
			return "";
		StringBuffer sb = new StringBuffer();
		// Bytes 1 to 3 follow the NAL header byte: 67 42 C0 1E gives 42c01e.
		for(int i=1;i<4;i++)
		{
			String hex = Integer.toHexString(sps[i] & 0xFF);
			// Pads single digits, so 0x0A becomes 0a.
			if (hex.length() < 2)
				sb.append('0');
			sb.append(hex);
		}
		return sb.toString();
	}

	/**
	 * sprop-parameter-sets of RFC 6184: the SPS and then the PPSs, Base64 encoded, comma separated.
	 */
	public String getSpropParameterSetsStr()
	{
		StringBuffer sb = new StringBuffer();
		// java.util.Base64.getEncoder gives the basic alphabet with = padding.
		if (sps != null)
			sb.append(java.util.Base64.getEncoder().encodeToString(sps));
		if (ppss != null)
		{
			for(byte[] pps : ppss)
			{
				// A comma goes before a PPS only when text precedes it, so without an SPS the list
				// starts with the first PPS.
				if (sb.length() > 0)
					sb.append(',');
				sb.append(java.util.Base64.getEncoder().encodeToString(pps));
			}
		}
		return sb.toString();
	}
}
