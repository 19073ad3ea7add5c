/*
 * Declares a callback that marks the start and end of a stream's data, with its source, type and
 * payload.
 */
package com.lanteza.util;

/**
 * An output stream told where the data of a stream starts and ends
 */
public interface IFasterByteArrayWriteControl
{
	public void writeControl(int src, boolean isStart, int type, Object data);
}
