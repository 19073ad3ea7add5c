/*
 * Plain holder whose fields are public and set directly by its writer; specData is null until
 * something assigns it.
 */
package com.lanteza.wms.mediareader.h264.atom;

/**
 * The esds box of an MPEG-4 audio sample entry (ISO/IEC 14496-1 ES_Descriptor): the decoder config and its
 * DecoderSpecificInfo (for AAC the AudioSpecificConfig).
 */
public class ESDSData
{
	public int esId = 0;
	public int objectTypeIndication = 0;
	public int streamType = 0;
	public long maxBitrate = 0;
	public long avgBitrate = 0;
	public byte[] specData = null;

	public byte[] getSpecData()
	{
		return specData;
	}
}
