/*
 * Abstract base for video RTP packetizers; its constructor only sets the inherited baseType.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;

public abstract class RTPPacketizerVideoBase extends RTPPacketizerBase
{

	public RTPPacketizerVideoBase()
	{
		baseType = Base64.insert("7+'", 35 * 43);
	}
}
