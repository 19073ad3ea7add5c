/*
 * A mutable box through whose value field a call can hand a long back.
 */
package com.lanteza.wms.transcoder.model;

/**
 * A long the native engine writes back (an out parameter).
 */
public class TranscoderLongByReference
{
	public long value = 0;
}
