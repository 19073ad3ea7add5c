/*
 * Declares a hook that may rewrite a data packet's timecode before the packet is written.
 */
package com.lanteza.util;

import java.nio.ByteBuffer;

public interface IFLVWriterAdjustTimecode
{
	/**
	 * Returns the data packet with its timecode adjusted, or null to keep it as is
	 */
	public ByteBuffer adjustDataTimecode(ByteBuffer frameBuffer, int dataType, long timecode);
}
