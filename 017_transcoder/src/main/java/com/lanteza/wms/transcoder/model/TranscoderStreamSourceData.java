package com.lanteza.wms.transcoder.model;

/**
 * The data (metadata and other non-media packets) of the transcoder's source.
 */
public class TranscoderStreamSourceData extends TranscoderStreamSourceBase
{
}
