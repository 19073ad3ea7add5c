/*
 * Mutable holder whose frameType stays 2, inter, unless a header decoder sets it.
 */
package com.lanteza.wms.media.h263;

/**
 * What the picture header of an H.263 picture tells: the FLV frame type (1 key, 2 inter, 3 disposable).
 */
public class H263Frame
{
	public int frameType = 2;
}
