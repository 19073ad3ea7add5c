/*
 * Plain public fields; the -1 defaults stay until the fields are filled in.
 */
package com.lanteza.wms.transcoder.model;

/**
 * A frame on its way from the decoder to the encoders: which decoder and encoder buffer it lies in.
 */
public class TranscoderDecodedFrame
{
	public long timecode = -1;
	public long frameType = 0;
	public long decoderNextFrame = -1;
	public long encoderNextFrame = -1;
}
