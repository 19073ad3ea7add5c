/*
 * Abstract base for audio packetizers; its constructor replaces the inherited baseType string.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;

public abstract class RTPPacketizerAudioBase extends RTPPacketizerBase
{
	public RTPPacketizerAudioBase()
	{
		baseType = FileChunk.valueOf(-7,"8/?");
	}
}
