/*
 * Plain public fields; level starts at 0, and contextType and contextIndex start at -1.
 */
package com.lanteza.wms.transcoder.model;

/**
 * A log line of the native engine: its level, text and the context (decoder/encoder type and index) it came from.
 */
public class TranscoderLogStatement
{
	public int level = 0;
	public String statement = null;
	public long contextType = -1;
	public long contextIndex = -1;
}
