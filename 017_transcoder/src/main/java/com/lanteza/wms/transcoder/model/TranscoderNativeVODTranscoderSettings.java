/*
 * Public fields; videoCodec and videoGPUID start at -1, sizes and bitrate at 0, and videoHeader
 * stays null until set.
 */
package com.lanteza.wms.transcoder.model;

/**
 * The video settings of one VOD rendition as handed to the native engine.
 */
public class TranscoderNativeVODTranscoderSettings
{
	public int videoCodec = -1;
	public int videoImplementation = 0;
	public int videoGPUID = -1;
	public int videoProfile = 0;
	public int videoFitMode = 5;
	public int videoWidth = 0;
	public int videoHeight = 0;
	public int videoBitrate = 0;
	// SPS and PPS with start codes
	public byte[] videoHeader = null;
}
