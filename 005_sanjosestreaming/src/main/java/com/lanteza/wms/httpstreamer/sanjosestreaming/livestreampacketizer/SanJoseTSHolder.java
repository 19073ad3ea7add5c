/*
 * Reuses CupertinoTSHolder for fragment pieces, passing 0 for its last constructor argument. All
 * accessors, including key flag, data length, block, offset and length, are inherited unchanged.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoTSHolder;

/**
 * A piece of a fragment: the FLV tag bytes of one packet of type 8 (audio), 9 (video) or 18 (data, headers).
 * The same piece as a Cupertino chunk's, without the 90 kHz timecode.
 */
public class SanJoseTSHolder extends CupertinoTSHolder
{
	public SanJoseTSHolder(int type, int codec, byte[] block, int offset, int len, long timecode)
	{
		super(type, codec, block, offset, len, timecode, 0);
	}
}
